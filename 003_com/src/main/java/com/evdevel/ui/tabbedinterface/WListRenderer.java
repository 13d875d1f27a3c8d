package com.evdevel.ui.tabbedinterface;

import javax.swing.JLabel;

/**
 * Builds the rows of a WCombo's popup list (see DefaultWListRenderer).
 */
public interface WListRenderer {

	/**
	 * Shows the entry's text on the label.
	 */
	void setLabelText(JLabel label, Object o);

	/**
	 * The row for the entry at the index; clicking it selects the entry in the combo.
	 */
	WPanel createItemPanel(AbstractWCombo source, Object o, int index, boolean selected);
}
