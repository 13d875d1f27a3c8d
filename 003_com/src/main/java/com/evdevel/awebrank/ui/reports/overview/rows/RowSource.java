/*
 * Abstract base for a row of the overview report. It holds the project, a row id, the object the
 * row stands for and a kind code that RowComparator uses to pick its comparator. Subclasses supply
 * matchesFilter, which decides whether the row is shown for a given filter text and filter.
 */
package com.evdevel.awebrank.ui.reports.overview.rows;

import com.evdevel.awebrank.db.OverviewRankData;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.project.Project;
import com.evdevel.ui.DatabaseDelegate;

import java.util.ArrayList;

public abstract class RowSource
{	
	protected Project project;
	protected Integer rowId;
	protected Object source;
	// 0 = value row, 1 = query row, 2 = domain row
	private int kind;
	
	public RowSource(Project project, Integer rowId, Object source, int kind)
	{	
		this.rowId = rowId;
		this.source = source;
		this.kind = kind;
		this.project = project;
	}
	
	public Integer getRowId()
	{
		return rowId;
	}
	
	public Object getSource()
	{
		return source;
	}
	
	public int getKind()
	{
		return kind;
	}
	
	public abstract boolean matchesFilter(int operation, String filterString, Filter filter, OverviewRankData rankData,  ArrayList searchEngines,
			 DatabaseDelegate db);
}
