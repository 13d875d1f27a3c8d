/*
 * Exposes only the selected entries of a private copy of column descriptors as table columns,
 * matching a visible column index to a descriptor's position field. getValueAt passes the matched
 * descriptor's translation value to the subclass's GetValueAt; column names and classes come from
 * the same descriptor. BuildColumns can be called again to replace the whole column set.
 */
package com.evdevel.ui;

import javax.swing.table.AbstractTableModel;

/**
 * 
 * Base class for table models that select columns to display
 * 
 */
public abstract class SelectableTableModel extends AbstractTableModel {

	private ColumnItem[] mColumns;

	/**
	 * Selected descriptors in array order; only its length is used, as the column count.
	 */
	private ColumnItem[] mSelectedColumns;

	public SelectableTableModel(ColumnItem[] columns) {
		BuildColumns(columns);
	}

	/**
	 * Two passes: the first counts the selected columns to size the array, the second fills it.
	 */
	public void BuildColumns(ColumnItem[] columns) {
		mColumns = CloneColumns(columns);
		int colCount = 0;
		for (int i = 0; i < mColumns.length; i++) {
			if (mColumns[i].isSelected()) {
				colCount++;
			}
		}
		int curCol = 0;
		mSelectedColumns = new ColumnItem[colCount];
		for (int i = 0; i < mColumns.length; i++) {
			if (mColumns[i].isSelected()) {
				mSelectedColumns[curCol++] = mColumns[i];
			}
		}
	}

	@Override
    public final int getColumnCount() {
		return mSelectedColumns.length;
	}

	@Override
	public final Object getValueAt(int rowIndex, int columnIndex) {
		ColumnItem item = GetTranslationForIndex(columnIndex);
		if (item == null) {
            System.out.println(columnIndex);
            return null;
        }
		return GetValueAt(rowIndex, item.getTranslation());
	}

	public abstract Object GetValueAt(int row, int translation);

	@Override
	public final String getColumnName(int column) {
		ColumnItem item = GetTranslationForIndex(column);
		if (item != null) {
            return item.getName();
        }
		return null;
	}

	@Override
	public final Class getColumnClass(int column) {
		ColumnItem item = GetTranslationForIndex(column);
		if (item != null) {
            return item.getType();
        }
		return null;
	}

	/**
	 * Matches on the position field, not on the array index, so the selected columns need
	 * positions 0 to count-1; when none matches, every column is printed and null is returned.
	 */
	private ColumnItem GetTranslationForIndex(int index) {
		for (int i = 0; i < mColumns.length; i++) {
			if (mColumns[i].getPosition() == index && mColumns[i].isSelected()) {
                return mColumns[i];
            }
		}
		for (int i = 0; i < mColumns.length; i++) {
            System.out.println("Sel " + i + "=" + mColumns[i]);
        }
		return null;
	}

	/**
	 * Builds a new ColumnItem for each entry, so later changes to the caller's items do not reach
	 * this model.
	 */
	private ColumnItem[] CloneColumns(ColumnItem[] columns) {
		ColumnItem[] newList = new ColumnItem[columns.length];
		for (int i = 0; i < columns.length; i++) {
			ColumnItem item = columns[i];
			newList[i] = new ColumnItem(item.getName(), item.getType(), item
					.getTranslation(), item.getPosition(), item.isSelected(),
					item.getWidth());
		}
		return newList;
	}

}
