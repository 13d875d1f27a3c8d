/*
 * Shows a modal dialog with a localized HTML text and Accept and Cancel buttons, and reports
 * whether the user accepted. DisplayDisclaimer builds the content, then sizes and shows the
 * dialog. Because the dialog is modal, setVisible(true) returns only after a button hides it, and
 * the flag set by that button becomes the result.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class DisclaimerDialog extends EscapeDialog {

	private String mResourcesString;
	private String mPrefsKey;
	private JButton mAccept;
	private JButton mCancel;
	private JEditorPane mDisplayText;

	private boolean mAcceptPressed = false;


	public DisclaimerDialog (String textKey, String prefsKey) {
		super (AbstractUserInterface.getMainFrame (), LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "disclaimer.title"), true);
		mResourcesString = textKey;
		mPrefsKey = prefsKey;
	}

	/**
	 * Accept stores true under mPrefsKey in the application preferences before hiding the dialog,
	 * while Cancel only hides it. The text looked up by mResourcesString is wrapped in html and
	 * body tags so that the read-only JEditorPane renders it as HTML.
	 */
	private void BuildDialog () {

		mAccept = new JButton (LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "button.accept"));
		mCancel = new JButton (AbstractUserInterface.cancelLabel);

		mAccept.addActionListener (new ActionListener() {
				public void actionPerformed (ActionEvent e) {

					mAcceptPressed = true;
					AbstractApplication.getPreferences ().putBoolean (mPrefsKey, true);
					DisclaimerDialog.this.setVisible (false);
				}
		});

		mCancel.addActionListener (new ActionListener() {
				public void actionPerformed (ActionEvent e) {

					mAcceptPressed = false;
					DisclaimerDialog.this.setVisible (false);
				}
		});

		String htmlText =
			"<html><body>" +
			LocalizedStrings.getString(AbstractApplication.getResourceBundle(), mResourcesString) +
			"</body></html>";

		mDisplayText = new JEditorPane ("text/html", htmlText);
		mDisplayText.setEditable (false);

		JPanel mainPanel = (JPanel)getContentPane ();
		mainPanel.setLayout (new BorderLayout (0, 5));

		JPanel disclaimerPanel = new JPanel (new BorderLayout ());
		disclaimerPanel.add (new JScrollPane (mDisplayText), BorderLayout.CENTER);
		disclaimerPanel.setBorder (BorderFactory.createCompoundBorder (BorderFactory.createEmptyBorder(5, 5, 5, 5), BorderFactory.createTitledBorder (LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "disclaimer.title"))));

		JPanel buttonPanel = new JPanel (new FlowLayout (FlowLayout.CENTER, 5, 5));
		buttonPanel.add (mAccept);
		buttonPanel.add (mCancel);

		mainPanel.add (disclaimerPanel, BorderLayout.CENTER);
		mainPanel.add (buttonPanel, BorderLayout.SOUTH);
	}

	public boolean DisplayDisclaimer (Dimension dialogSize) {
		BuildDialog ();
		// A null size falls back to 410 by 300 pixels.
		if (dialogSize == null)
			dialogSize = new Dimension (410, 300);
		setSize (dialogSize);
		setLocationRelativeTo (AbstractUserInterface.getMainFrame ());
		setVisible (true);

		// This stays false unless Accept was pressed, since the field starts false and only the
		// Accept handler sets it to true.
		return mAcceptPressed;
	}
}
