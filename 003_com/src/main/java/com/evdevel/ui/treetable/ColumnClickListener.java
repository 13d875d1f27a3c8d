/*
 * Callback that gets a ColumnClickEvent through columnClicked for each column click.
 */
package com.evdevel.ui.treetable;

public interface ColumnClickListener
{
	void columnClicked(ColumnClickEvent e);
}
