package com.evdevel.awebrank.reports;

import java.util.Vector;

/**
 * Receives the rows to be shown.
 */
public interface RowsReceiver {
	/**
	 * Replaces the rows to show. Implementations may adjust their layout to the new row count.
	 */
	public void setRows(Vector rows);
}
