/*
 * Represents one section of a keyword rank report: a single search engine id (rankType) and domain
 * page index with its rank rows. prepare hands these rows to the owning RankReport to load. The
 * section has no result set, log name or date range of its own, so those overrides return null or
 * 0.
 */
package com.evdevel.awebrank.reports.keywordrank;

import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.reports.AbstractReportGenerator;
import com.evdevel.reports.ReportSection;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.util.JulianDay;

import java.util.ArrayList;

public class KeywordRankReportSection extends ReportSection
{
	private Integer rankType;
	private Integer pageIndex;
	private ArrayList rankData;
		
	public KeywordRankReportSection(AbstractReportGenerator report, Integer rankType, Integer pageIndex, ArrayList rankData)
	{
		super(report);
		
		this.rankType = rankType;
		this.pageIndex = pageIndex;
		this.rankData = rankData;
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
	public String getLogName()
	{
		return null;
	}

	@Override
	public String getQuery()
	{
		return "Keyword Rank Report Section";
	}

	@Override
	public String getTitle()
	{
		// A page index of -1 marks a section with no title.
		if (pageIndex.intValue() == -1)
		{
			return null;
		}
		
		return "report.generating.note";
	}

	@Override
	public String[] getColumnTitles()
	{
		// Returns two titles, the engine display name and the domain page text. A null page index,
		// an index of -1 or a null engine id gives no titles.
		if (pageIndex == null
				|| pageIndex.intValue() == -1
				|| rankType == null)
		{
			return null;
		}
			
		String[] result = new String[2];
		
		result[0] = SearchEngineRegistry.getInstance().getDisplayNameById(rankType);
		ReportTemplate rs = (ReportTemplate) report.getReportSettings();
		
		DomainPage p = rs.getDomainPage(pageIndex);
		
		result[1] = p.toString();
		
		return result;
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
	public void prepare()
	{
		((RankReport) report).loadRankData(this, rankData, rankType, pageIndex);
	}	

	@Override
	public void beforeQuery()
	{		
	}
}
