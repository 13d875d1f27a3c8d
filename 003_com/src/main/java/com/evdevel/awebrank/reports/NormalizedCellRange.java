package com.evdevel.awebrank.reports;

import org.apache.poi.ss.util.CellRangeAddress;

/**
 * A {@link CellRangeAddress} whose first row and column are never greater than its last row and column.
 */
public class NormalizedCellRange extends CellRangeAddress {
	
	public NormalizedCellRange(int firstRow, int firstCol, int lastRow, int lastCol) {
		// CellRangeAddress takes (firstRow, lastRow, firstCol, lastCol), so the arguments are
		// reordered and sorted. For example (5, 2, 1, 0) gives rows 1 to 5 and columns 0 to 2.
		super(Math.min(firstRow, lastRow), Math.max(firstRow, lastRow), Math.min(firstCol, lastCol), Math.max(firstCol, lastCol));
	}
}
