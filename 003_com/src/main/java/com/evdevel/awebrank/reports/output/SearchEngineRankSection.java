/*
 * Report section that carries one query id, search engine page id and row list, and hands them
 * back to the owning SearchEngineRankTimeReport in prepare. It runs no query of its own, so its
 * result set, query and date range members return null or 0.
 */
package com.evdevel.awebrank.reports.output;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.reports.AbstractReportGenerator;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.util.JulianDay;

import java.util.ArrayList;

public class SearchEngineRankSection extends com.evdevel.reports.ReportSection
{
	private Integer queryId;
	private Integer seId;
	private ArrayList rows;

	public SearchEngineRankSection(AbstractReportGenerator report, Integer queryId, Integer seId, ArrayList rows)
	{
		super(report);
		this.queryId = queryId;
		this.seId = seId;
		this.rows = rows;
	}

	@Override
	public String getTitle()
	{
		// A page id of -1 gives no title; any other id returns the resource key as the title.
		if (seId.intValue() != -1)
			return "report.generating.note";

		return null;
	}

	@Override
	public String[] getColumnTitles()
	{
		// Titles are the query's printable display and the domain page text, returned only when
		// both ids are present and the page id is not -1.
		if ((seId == null || seId.intValue() == -1) || queryId == null)
			return null;

		String[] defaultResult = new String[2];
		ReportTemplate template = (ReportTemplate) report.getReportSettings();

		defaultResult[0] = Application.GetQueryPrintableDisplay(template.getQueryById(queryId.intValue()));
		defaultResult[1] = template.getDomainPage(seId).toString();

		return defaultResult;
	}

	@Override
	public String getQuery()
	{
		return null;
	}

	@Override
	public String getLogName()
	{
		return "Search Engine Rank Report Section";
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

	/**
	 * The report passed to the constructor must be a SearchEngineRankTimeReport, or this cast
	 * fails.
	 */
	@Override
	public void prepare()
	{
		((SearchEngineRankTimeReport)report).fillReport(this, queryId, seId, rows);
	}

}
