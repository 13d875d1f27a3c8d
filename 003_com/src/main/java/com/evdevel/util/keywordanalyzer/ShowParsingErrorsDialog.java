/*
 * Shows, in a read-only scrolling text area, the lines a keyword import collected for pages it
 * could not read, in the "url: message" form that KeywordAnalyzer.getErrors() holds. Callers fill
 * the area with DisplayErrorList and then call ShowDialog. The close button only hides the dialog,
 * so the same instance can be filled and shown again.
 */
package com.evdevel.util.keywordanalyzer;

import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Lists the pages a keyword import could not read.
 */
public class ShowParsingErrorsDialog extends EscapeDialog {

	private final JTextArea errorArea = new JTextArea(12, 50);

	public ShowParsingErrorsDialog(Dialog owner, ResourceBundle bundle) {
		super(owner, true);
		setTitle(LocalizedStrings.getString(bundle, "keyimport.errors.title"));
		errorArea.setEditable(false);
		JPanel content = new JPanel(new BorderLayout(4, 4));
		content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		content.add(new JLabel(LocalizedStrings.getString(bundle, "keyimport.errors.message")), BorderLayout.NORTH);
		content.add(new JScrollPane(errorArea), BorderLayout.CENTER);
		JButton close = new JButton(LocalizedStrings.getString(bundle, "button.close"));
		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(close);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		// Packing sizes the window around the 12-row, 50-column area before it is centred on the
		// owner, so the centring uses the final size.
		pack();
		setLocationRelativeTo(owner);
	}

	/** Shows one line per error. */
	public void DisplayErrorList(ArrayList errors) {
		StringBuffer text = new StringBuffer();
		for (Iterator it = errors.iterator(); it.hasNext();) {
			text.append(it.next()).append('\n');
		}
		errorArea.setText(text.toString());
		// Putting the caret back at 0 makes the list open at its first line rather than wherever
		// setText left the caret.
		errorArea.setCaretPosition(0);
	}

	public void ShowDialog() {
		setVisible(true);
	}
}
