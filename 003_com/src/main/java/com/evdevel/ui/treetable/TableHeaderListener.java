/*
 * Callback that gets a TableHeaderEvent through onHeaderClick for each header click.
 */
package com.evdevel.ui.treetable;

public interface TableHeaderListener
{
	void onHeaderClick(TableHeaderEvent e);
}
