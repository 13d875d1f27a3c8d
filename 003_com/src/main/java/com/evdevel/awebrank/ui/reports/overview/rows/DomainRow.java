/*
 * Row source for one domain page in the overview report, tagged with kind 2 so that RowComparator
 * orders it among other domain rows. Filtering first matches the filter text against the page's
 * display URL and then applies the chosen filter by its id.
 */
package com.evdevel.awebrank.ui.reports.overview.rows;

import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.OverviewRankData;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.ui.DatabaseDelegate;
import com.evdevel.util.FilterMatcher;

import java.awt.Color;
import java.util.ArrayList;

public class DomainRow extends RowSource
{
	public DomainRow(Project project, Integer rowId, DomainPage source)
	{
		super(project, rowId, source, 2);
	}

	public boolean matchesFilter(int operation, String filterString, Filter filter, OverviewRankData rankData, ArrayList searchEngines,
			DatabaseDelegate db)
	{
		// A row with no domain page fails every filter.
		if(source == null) return false;
		
		Project prj = project;
		
		if(filterString !=null && filterString.length() > 0)
		{
			String match = ((DomainPage)source).toDisplayURL();
			if(!FilterMatcher.matchesText(operation, filterString, match)) return false;
		}
		
		// With no filter, ReportUtils makes the whole decision and receives the null filter.
		if(filter == null) return ReportUtils.matchesFilter(filter, rankData, prj, searchEngines, db);

		boolean flag = false;
				
		switch(filter.GetID())
		{
			case -1: flag = true;
								 break;
				
			// Id 17 keeps only pages whose color is not black. Id -1 keeps every row that passed
			// the text check.
			case 17: flag = ((DomainPage)source).GetColor().equals(Color.BLACK) == false;
								break;
				
			default:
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
}
