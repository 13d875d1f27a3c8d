package com.evdevel.ui.util;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The content of a confirmation dialog: the question, and below it a note in a smaller italic
 * font (for example what else a project rename changes).
 */
public class DisplayMessagePanel extends JPanel
{
	public DisplayMessagePanel(String message, String note)
	{
		super(new BorderLayout(0, 8));
		add(new JLabel(message), BorderLayout.NORTH);
		// A null or empty note adds nothing below the question.
		if (note != null && note.length() > 0)
		{
			// The html wrapper makes the label render the note as HTML, so markup in the note
			// takes effect.
			JLabel noteLabel = new JLabel("<html>" + note + "</html>");
			Font font = noteLabel.getFont();
			// One point smaller than the label font, e.g. 12 becomes 11, and italic.
			noteLabel.setFont(font.deriveFont(Font.ITALIC, font.getSize2D() - 1f));
			noteLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 4, 0));
			add(noteLabel, BorderLayout.CENTER);
		}
	}
}
