package com.evdevel.util;

import java.awt.Frame;

import javax.swing.JOptionPane;

/**
 * A message dialog that closes on Escape, whose content the caller lays out; and a question
 * with buttons of the caller's own labels.
 */
public class MessageDialog extends EscapeDialog {

	public MessageDialog(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
	}

	/**
	 * Shows the message with one button per label and waits for the answer.
	 *
	 * @param results the value returned for each button
	 * @param defaultIndex the button that has the focus
	 * @param messageType a JOptionPane message type
	 * @return the value of the button pressed, -1 when the dialog was closed
	 */
	public static int ShowConfirmationMessage(String message, String title, String[] labels, int[] results,
			int defaultIndex, int messageType) {
		// The text is wrapped in html so the option pane renders markup. A message that already
		// starts with "<html>" is passed through unchanged.
		String text = message.startsWith("<html>") ? message : "<html>" + message + "</html>";
		int index = JOptionPane.showOptionDialog(null, text, title, JOptionPane.DEFAULT_OPTION, messageType, null,
				labels, labels[defaultIndex]);
		// showOptionDialog returns CLOSED_OPTION (-1) when the dialog is closed. Any other return
		// is a label index mapped through results, so results needs at least as many entries as
		// labels.
		return index < 0 ? -1 : results[index];
	}
}
