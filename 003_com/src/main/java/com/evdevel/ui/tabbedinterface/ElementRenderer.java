package com.evdevel.ui.tabbedinterface;

/**
 * Renderer interface for the elements in the wtable
 */
public interface ElementRenderer extends Alignment {
	/**
	 * Renders the cell from the table
	 * @param line
	 * @param col
	 * @param selected
	 * @param value
	 * @param table
	 * @param lastLine
	 * @param leftAligment
	 * @return	The WPanel on that cell
	 */
	WPanel renderCell(int line, int col, boolean selected, Object value, WTable table, boolean lastLine, int leftAligment);

}
