package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.LocalizedStrings;

import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

/**
 * A question the user can turn off: it shows the messages with a "don't show again" box and
 * runs onConfirmed when the user answers OK. Once turned off (the choice is stored in the
 * application settings under the dialog's key), or when the question does not apply, show()
 * runs onSkipped instead.
 */
public abstract class DontShowAgainDialog {

	/**
	 * Read once, when the class loads.
	 */
	protected static ResourceBundle bundle = AbstractApplication.getResourceBundle();

	private boolean needed;

	private String key;

	private Component parent;

	private Object[] messages;

	/**
	 * @param needed false when the question does not apply this time
	 * @param key the settings key of the "don't show again" choice
	 * @param parent the window the dialog is centered on, null for the main window
	 * @param messages the lines of the question
	 */
	public DontShowAgainDialog(boolean needed, String key, Component parent, Object[] messages) {
		this.needed = needed;
		this.key = key;
		this.parent = parent;
		this.messages = messages;
	}

	public void show() {
		// A missing key counts as true, so the question shows until the user ticks the box; a
		// stored false turns it off.
		if (!needed || !AbstractApplication.GetApplicationStorage().getBoolean(key, true)) {
			onSkipped();
			return;
		}
		JCheckBox dontShow = new JCheckBox(LocalizedStrings.getString(bundle, "dont.show.again"));
		// The check box goes after the messages as the last entry, and JOptionPane shows it below
		// them.
		Object[] content = new Object[messages.length + 1];
		System.arraycopy(messages, 0, content, 0, messages.length);
		content[messages.length] = dontShow;

		int answer = JOptionPane.showConfirmDialog(parent != null ? parent : AbstractUserInterface.getParentFrame(),
				content, AbstractUserInterface.getProductName(), JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE);
		// Cancel or closing the dialog runs neither onConfirmed nor onSkipped, and a ticked box is
		// stored only on OK.
		if (answer == JOptionPane.OK_OPTION) {
			if (dontShow.isSelected()) {
				AbstractApplication.GetApplicationStorage().setBoolean(key, false);
			}
			onConfirmed();
		}
	}

	protected abstract void onConfirmed();

	/**
	 * Runs instead of the question when it is turned off or does not apply.
	 */
	protected void onSkipped() {
	}
}
