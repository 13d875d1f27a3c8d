/*
 * Callback that WTable invokes with a column's zero-based index when that column's header is
 * left-clicked.
 */
package com.evdevel.ui.tabbedinterface;

public interface HeaderClickListener {
	/**
	 * Once this returns, WTable re-reads every header text and icon from its model.
	 */
	void headerClicked(int column);
}
