package com.evdevel.ui.treetable;

/**
 * Told of the clicks on the header of a fixed-columns table.
 */
public interface HeaderClickListener
{
	/**
	 * Takes the HeaderEvent base type, so any of its subclasses can be passed.
	 */
	void headerClicked(HeaderEvent e);
}
