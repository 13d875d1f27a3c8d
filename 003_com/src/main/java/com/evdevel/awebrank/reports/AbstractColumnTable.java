package com.evdevel.awebrank.reports;

import java.util.Vector;

/**
 * Base for PDF tables with one column per row plus a fixed number of extra columns. Subclasses
 * size the columns and add any that are missing.
 */
public abstract class AbstractColumnTable extends ReportBase implements RowsReceiver {
	/**
	 * The rows to display.
	 */
	protected Vector rows;

	/**
	 * The number of extra columns of the table
	 */
	protected int extraColumns;

	public AbstractColumnTable(int extraColumns, String title) {
		super(title);
		this.extraColumns = extraColumns;
	}

	/**
	 * When setting new rows, adds columns if the computed widths do not cover every row plus the extra columns.
	 */
	@Override
	public void setRows(Vector rows) {
		// The rows are stored before computeWidths and addColumns run, so both can read them. A
		// null Vector throws on size().
		this.rows = rows;
		int rowCount = this.rows.size();
		float[] widths = computeWidths(rowCount);
		//Add the missing columns when the widths do not cover all rows
		if (widths.length < rowCount + extraColumns) {
			// Example: with 2 extra columns, 5 rows and 4 widths, 4 < 7, so addColumns(5, 2) is
			// called: 2 row columns are covered and 3 are missing.
			addColumns(rowCount, widths.length - extraColumns);
		}
	}

	/**
	 * Add some more columns to the table
	 * @param noOfRows
	 *            number of rows
	 * @param difference
	 *            the number of row columns already covered by the widths
	 */
	protected abstract void addColumns(int noOfRows, int difference);

	/**
	 * Find out what width each column should have
	 * @param countEngines
	 *            the number of rows
	 * @return a float array with the width of each column
	 */
	protected abstract float[] computeWidths(int countEngines);
}
