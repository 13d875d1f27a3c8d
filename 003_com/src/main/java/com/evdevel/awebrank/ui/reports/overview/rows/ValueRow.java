/*
 * Row source for one search engine in the overview report, known only by its id, which serves as
 * both row id and source. Filtering checks only the filter text against the engine's display name
 * from SearchEngineRegistry. The filter, rank data, engine list and database arguments are
 * ignored.
 */
package com.evdevel.awebrank.ui.reports.overview.rows;

import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.OverviewRankData;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.project.Project;
import com.evdevel.ui.DatabaseDelegate;
import com.evdevel.util.FilterMatcher;

import java.util.ArrayList;

public class ValueRow extends RowSource
{
	private long value;
	
	public ValueRow(Project project, Integer rank)
	{
		// The source is passed as null because getSource is overridden to return the row id.
		super( project, rank,  null, 0);
	}

	public Object getSource(){
		return rowId;
	}
	
	/**
	 * Checks to see if search engine satisfies filter criteria
	 */
	public boolean matchesFilter(int operation, String filterString, Filter filter, OverviewRankData rankData,  ArrayList searchEngines, DatabaseDelegate db)
	{
		// Starts true, so a null or empty filter string lets every search engine through.
		boolean flag = true;
		
		if(filterString !=null && filterString.length() != 0)
		{
			String match = SearchEngineRegistry.getInstance().getDisplayNameById( getRowId().intValue());
			// The text match runs on the registry display name for this id, not on the id itself.
			flag &= FilterMatcher.matchesText(operation, filterString, match);
		}

		return flag;
	}

	public String toString()
	{
		Object o = getRowId();
		return o.toString();
	}
	
	public void setValue(long value)
	{
		this.value = value;
	}
	
	public long getValue()
	{
		return value;
	}

}
