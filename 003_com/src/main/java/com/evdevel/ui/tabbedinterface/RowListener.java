package com.evdevel.ui.tabbedinterface;

/*
 * Mouse listener interface for table row
 */
public interface RowListener {
	/**
	 * Event fired when a row is clicked
	 * @param row
	 */
	void rowClicked(int row);

	/**
	 * Event fired when a row is double clicked
	 * @param row
	 */
	void rowDoubleClicked(int row);
}
