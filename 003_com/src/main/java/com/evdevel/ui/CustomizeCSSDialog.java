package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Dialog that edits the global CSS style of the HTML reports (see CSSStylePanel).
 * <p>
 * OK only confirms the choice; the caller writes it with saveSettings() when its own settings are
 * saved, and reset() drops a confirmed choice that was not written.
 */
public class CustomizeCSSDialog
{
	private JDialog owner;
	private EscapeDialog dialog;
	private CSSStylePanel stylePanel;
	private boolean confirmed;

	public CustomizeCSSDialog(JDialog owner)
	{
		this.owner = owner;
	}

	/**
	 * Shows the dialog modally; the controls keep a confirmed, not yet saved choice.
	 */
	public void showDialog()
	{
		// Built and loaded only on the first show; later shows keep the controls as they were
		// left, so a confirmed but unsaved choice is shown again.
		if (dialog == null)
		{
			buildDialog();
			stylePanel.loadSettings();
		}
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
	}

	public boolean isConfirmed()
	{
		return confirmed;
	}

	/**
	 * Writes the confirmed choice as the global style.
	 */
	public void saveSettings()
	{
		if (stylePanel != null)
			stylePanel.saveSettings();
		// Clears the pending flag, so the next Cancel goes back to what was just stored.
		confirmed = false;
	}

	/**
	 * Drops the edits: the controls show the stored global style again.
	 */
	public void reset()
	{
		// Cleared before reloading, so a later Cancel also drops its edits.
		confirmed = false;
		if (stylePanel != null)
			stylePanel.loadSettings();
	}

	private void buildDialog()
	{
		// Modal: setVisible(true) in showDialog blocks until OK or Cancel hides the dialog.
		dialog = new EscapeDialog(owner, LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
				"global.settings"), true);
		stylePanel = new CSSStylePanel(dialog);

		JButton okButton = new JButton(AbstractUserInterface.OK_LABEL);
		okButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Nothing is stored here; the caller writes the choice through saveSettings().
				confirmed = true;
				dialog.setVisible(false);
			}
		});
		JButton cancelButton = new JButton(AbstractUserInterface.CANCEL_LABEL);
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// without a confirmed choice pending, the edits are dropped
				if (!confirmed)
					stylePanel.loadSettings();
				dialog.setVisible(false);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(okButton);
		buttons.add(cancelButton);

		JPanel content = new JPanel(new BorderLayout());
		content.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		content.add(stylePanel.getPanel(), BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		dialog.setContentPane(content);
		// Enter in the dialog acts as OK.
		dialog.getRootPane().setDefaultButton(okButton);
		dialog.pack();
	}
}
