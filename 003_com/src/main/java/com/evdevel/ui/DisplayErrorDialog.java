/*
 * Shows a modal error window with red read-only text. When the user interface supplies a default
 * action, it also adds a button that hands off to that action. All the work happens in the
 * constructor, which ends with setVisible(true), so creating the dialog displays it and returns
 * only after the window closes.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class DisplayErrorDialog extends EscapeDialog {

	/**
	 * The window title is always the localized error string; the title argument becomes the
	 * heading label above the text.
	 */
	public DisplayErrorDialog (String text, String title) {
		super (AbstractUserInterface.getMainFrame (), LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "error"), true);

		JTextArea textArea = new JTextArea ();
		textArea.setText (text);
		textArea.setEditable (false);
		// Putting the caret at 0 keeps the scroll pane at the top of long text.
		textArea.setCaretPosition (0);
		textArea.setForeground (Color.red);

		getContentPane ().setLayout (new BorderLayout (3, 3));

		JLabel label = new JLabel (AbstractUserInterface.wrapHtmlParagraph (title, true));

		JButton cancelButton = new JButton (LocalizedStrings.getString(AbstractApplication.getResourceBundle(), AbstractUserInterface.cancelLabel));
		cancelButton.addActionListener (new ActionListener() {
			public void actionPerformed (ActionEvent e) {
				DisplayErrorDialog.this.setVisible (false);
			}
		});

		JPanel buttonsPanel = new JPanel (new FlowLayout ());
		buttonsPanel.add (cancelButton);

		final Action action = AbstractUserInterface.getDefaultAction ();
		if (action != null) {
			JButton reportButton = new JButton (LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "error.reporting"));
			reportButton.addActionListener (new ActionListener() {
				public void actionPerformed (ActionEvent e) {
					// The dialog hides first, and then the default action runs with the same
					// event.
					DisplayErrorDialog.this.setVisible (false);
					action.actionPerformed(e);
				}
			});
			buttonsPanel.add (reportButton);
		}

		getContentPane ().add (label, BorderLayout.NORTH);
		getContentPane ().add (new JScrollPane (textArea), BorderLayout.CENTER);
		getContentPane ().add (buttonsPanel, BorderLayout.SOUTH);
		((JPanel)getContentPane ()).setBorder (BorderFactory.createEmptyBorder(5, 5, 5, 5));

		setSize (700, 500);
		setLocationRelativeTo (AbstractUserInterface.getMainFrame ());
		setVisible (true);
	}
}
