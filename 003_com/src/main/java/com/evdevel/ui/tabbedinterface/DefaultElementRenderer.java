package com.evdevel.ui.tabbedinterface;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.Icon;

/**
 * Paints a WTable cell as a label with the value's text (or icon), on alternating row colours,
 * aligned as the model says; every line but the last gets a separator below it.
 */
public class DefaultElementRenderer implements ElementRenderer {

	private static final Color SEPARATOR_COLOR = new Color(0xDD, 0xDD, 0xDD);

	public WPanel renderCell(int line, int col, boolean selected, Object value, WTable table, boolean lastLine,
			int leftAligment) {
		WPanel panel = new WPanel(new BorderLayout());
		WLabel label = new WLabel();
		if (value instanceof Icon) {
			label.setIcon((Icon) value);
		} else {
			label.setText(value == null ? "" : value.toString());
		}
		// Any alignment other than LEFT or RIGHT is centred.
		String position = BorderLayout.CENTER;
		if (leftAligment == LEFT) {
			position = BorderLayout.WEST;
		} else if (leftAligment == RIGHT) {
			position = BorderLayout.EAST;
		}
		panel.add(label, position);
		panel.setOpaque(true);
		panel.setBackground(selected || line % 2 == 1 ? WTable.kAlternateColor : Color.WHITE);
		// The last line's 2-pixel bottom padding equals the other lines' 1-pixel separator plus
		// 1-pixel padding, so all lines are the same height.
		panel.setBorder(lastLine ? BorderFactory.createEmptyBorder(2, 4, 2, 4)
				: BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, SEPARATOR_COLOR),
						BorderFactory.createEmptyBorder(2, 4, 1, 4)));
		return panel;
	}
}
