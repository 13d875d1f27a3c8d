package com.evdevel.awebrank.ui.reportmanager;

/**
 * One input list of the report wizard's input step (keywords, keyword categories, search
 * engines, websites).
 */
public interface ReportInputSection
{
	/**
	 * The localized title of the list.
	 */
	public String GetName();

	/**
	 * True when every item of the list is taken, whatever is checked.
	 */
	public boolean GetSelectAll();

	/**
	 * Warns the user and returns true when nothing is selected in the list.
	 */
	public boolean CheckData();
}
