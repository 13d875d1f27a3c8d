package com.evdevel.ui.tabbedinterface;

import javax.swing.Icon;

/**
 * The rows and columns a WTable shows, page by page.
 */
public interface WTableModel extends Alignment {

	int getRowCount();

	int getColumnCount();

	String getHeaderText(int column);

	Icon getHeaderIcon(int column);

	/**
	 * LEFT, RIGHT or CENTER (see Alignment).
	 */
	int getColumnAlignment(int column);

	int getCellAlignment(int row, int column);

	/**
	 * Whether the column takes the width left over; the others keep their preferred width.
	 */
	boolean isColumnExpandable(int column);

	/**
	 * DefaultElementRenderer shows an Icon as an image, any other value through toString(), and
	 * null as empty text.
	 */
	Object getValue(int row, int column);
}
