/*
 * Report section for one query/page pair. It holds the ids and rank rows, and prepare() hands them
 * to the owning SeRankReport via writeRankRows, which does the actual output. The data-query hooks
 * return null, 0 or nothing because this section runs no query of its own. A page id of -1
 * suppresses both the title and the column titles.
 */
package com.evdevel.awebrank.reports.html;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.reports.AbstractReportGenerator;
import com.evdevel.reports.ReportSection;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.util.JulianDay;

import java.util.ArrayList;

public class SearchEngineRankSection extends ReportSection
{
	private Integer queryId;
	private Integer pageId;
	private ArrayList rankData;

	public SearchEngineRankSection(AbstractReportGenerator parent, Integer queryId, Integer pageId, ArrayList rankData)
	{
		super(parent);
		this.queryId = queryId;
		this.pageId = pageId;
		this.rankData = rankData;
	}

	@Override
	public String getTitle()
	{
		// Page id -1 yields no title; any other id yields a localization key rather than display
		// text.
		if (pageId.intValue() == -1)
			return null;
		return "report.generating.note"; //$NON-NLS-1$
	}

	@Override
	public String [] getColumnTitles()
	{
		// Column titles are the query's printable form and the page name, and they are given only
		// when both ids are present and the page id is not -1.
		if (pageId != null && pageId.intValue() != -1 && queryId != null)
		{
			String[] result = new String [2];
			ReportTemplate rs = (ReportTemplate) report.getReportSettings();
			result[0] = Application.GetQueryPrintableDisplay(rs.getQuery(queryId.intValue()));
			result[1] = rs.getDomainPage(pageId).toString();

			return result;
		}
		return null;
	}

	@Override
	public String getQuery()
	{
		return null;
	}

	@Override
	public String getLogName()
	{
		return "Search Engine Rank Report Section"; //$NON-NLS-1$
	}

	@Override
	public AbstractResultSet getResultSet()
	{
		return null;
	}

	@Override
	public int getDateRangeMode()
	{
		return 0;
	}

	@Override
	public JulianDay getStartDay()
	{
		return null;
	}

	@Override
	public JulianDay getEndDay()
	{
		return null;
	}

	@Override
	public int getQueryTarget()
	{
		return 0;
	}

	@Override
	public void beforeQuery()
	{
	}

	@Override
	public void prepare()
	{
		// The owning generator must be an SeRankReport, since the rows are written through its
		// writeRankRows.
		SeRankReport rankReport = (SeRankReport)report;
		rankReport.writeRankRows(this, queryId, pageId, rankData);
	}

}
