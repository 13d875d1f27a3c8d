/*
 * Renders style entries in a list or combo box. It shows each entry's name with its first letter
 * capitalised, uses its description as the tooltip, applies the list's selection colours, and
 * leaves a null entry blank.
 */
package com.evdevel.ui;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

public class CSSStyleComboRender extends DefaultListCellRenderer {

	public Component getListCellRendererComponent(JList list, Object value,
			int index, boolean isSelected, boolean cellHasFocus) {
		JLabel label = (JLabel) super.getListCellRendererComponent(list, value,
				index, cellHasFocus, cellHasFocus);

		StyleBase s = (StyleBase) value;
		if (s == null) {
			label.setText(null);
			label.setToolTipText(null);
			return label;
		}

		label.setText(GetElementName(s));
		label.setToolTipText(s.getDescription());

		if (isSelected) {
			label.setBackground(list.getSelectionBackground());
			label.setForeground(list.getSelectionForeground());
		} else {
			label.setBackground(list.getBackground());
			label.setForeground(list.getForeground());
		}

		return label;
	}

	/**
	 * Returns null for a null or empty name, so the label shows no text. For example, "heading"
	 * becomes "Heading", and a name that already starts in upper case is returned unchanged.
	 */
	private String GetElementName(StyleBase element) {
		if (element == null) {
			return "";
		}

		String name = element.getName();
		if ((name == null) || (name.length() == 0)) {
			return null;
		}

		if (Character.isUpperCase(name.charAt(0))) {
			return name;
		}

		return "" + Character.toUpperCase(name.charAt(0))
				+ name.substring(1);
	}
}
