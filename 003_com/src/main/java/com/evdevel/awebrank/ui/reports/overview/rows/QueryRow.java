/*
 * Row source for one search query in the overview report, tagged with kind 1. Filtering matches
 * the filter text against the query's UI display string and then applies the chosen filter by its
 * id. A long value can also be kept on the row.
 */
package com.evdevel.awebrank.ui.reports.overview.rows;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.OverviewRankData;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.ui.DatabaseDelegate;
import com.evdevel.util.FilterMatcher;

import java.awt.Color;
import java.util.ArrayList;

public class QueryRow extends RowSource
{
	/**
	 * The constructor does not set this, so it stays 0 until setValue is called.
	 */
	private long value;

	public QueryRow(Project project, Integer rowId, Query source)
	{
		super(project, rowId, source, 1);
	}

	public boolean matchesFilter(int operation, String filterString, Filter filter, OverviewRankData rankData, ArrayList searchEngines, DatabaseDelegate db)
	{
		Query query = (Query)getSource();
		// A null query fails every filter before the text check.
		if( query == null) return false;
		
		Project prj = project;
		
		if(filterString !=null && filterString.length() > 0)
		{
			String match = Application.GetQueryUIDisplay(query);
			if( !FilterMatcher.matchesText(operation, filterString, match))
				return false;
		}
		
		if(filter == null) return ReportUtils.matchesFilter(filter, rankData, prj, searchEngines, db);

		boolean flag = false;
				
		switch(filter.GetID())
		{
			case -1: flag = true;
								 break;
				
			// Id 17 keeps only queries whose color is not black.
			case 17: flag = query.GetColor().equals(Color.BLACK) == false;
								break;
				
			default:
					// Any other id defers to ReportUtils, and the row passes only when ReportUtils
					// passes it.
					if(ReportUtils.matchesFilter(filter, rankData, prj, searchEngines, db) == false) return false;
				flag = true;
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
