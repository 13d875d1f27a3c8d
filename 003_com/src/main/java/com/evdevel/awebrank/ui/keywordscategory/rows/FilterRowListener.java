/*
 * Callbacks for adding a filter row or removing a given one.
 */
package com.evdevel.awebrank.ui.keywordscategory.rows;

public interface FilterRowListener {
	public void onAddRequested();

	public void onRemoveRequested (FilterRow row);
}
