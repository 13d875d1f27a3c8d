/*
 * Represents one search engine/query pair of the current-rank report, holding the already loaded
 * rank rows. When prepared, it hands them to the owning CurrentRankReportSection's writeRankRows.
 * It supplies the engine name and query text as column titles. It carries no query, result set or
 * date range, so those overrides return null, 0 or do nothing.
 */
package com.evdevel.awebrank.reports.currentrank;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.reports.AbstractReportGenerator;
import com.evdevel.reports.ReportSection;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.util.JulianDay;

import java.util.ArrayList;

/**
 * Report section for a search engine and a query of the current rank report.
 *
 * @see com.evdevel.awebrank.reports.currentrank.CurrentRankReportSection
 */
public class RankReportSection extends ReportSection
{
    /**
     * Engine id and query index identify the block; both must be non-null for getColumnTitles to
     * resolve names.
     */
    private Integer engineId;
    private Integer queryIndex;
    private ArrayList rankData;

    /**
     * The main constructor. Prepares the section to generate a report, for
     * a particular search engine and a particular query.
     *
     * @param report The report that writes this section.
     */
    
    public RankReportSection(AbstractReportGenerator report, 
                                 Integer engineId, Integer queryIndex, ArrayList rankData)
    {
        super(report);
        this.engineId = engineId;
        this.queryIndex = queryIndex;
        this.rankData = rankData;
    }

    @Override
    public String getTitle()
    {
	// Returns a resource key rather than displayed text.
	return "report.generating.note";
    }

    @Override
    public String[] getColumnTitles() {
    	String[] searchEngineColumnTitle = new String[2];
    	// The engine display name goes first and the printable query text second; the query is
    	// looked up by index in the report's settings.
    	if (engineId != null && queryIndex != null) {
    	searchEngineColumnTitle[0] = SearchEngineRegistry.
    						getInstance().
    						getDisplayNameById(engineId);
    	searchEngineColumnTitle[1] = Application.
    				GetQueryPrintableDisplay(((ReportTemplate)report.getReportSettings()).
    										 	getQuery(queryIndex.intValue()));
    	} else {
    		// If either id is missing, both titles are the literal text "null" instead of null
    		// references.
    		searchEngineColumnTitle[1] = "null";
    		searchEngineColumnTitle[0] = "null";
    	}

    	return searchEngineColumnTitle;
    }
    /**
     * Casts the owning report to CurrentRankReportSection and passes along the stored rows; any
     * other report type fails the cast.
     */
    @Override
    public void prepare() {  ((CurrentRankReportSection)report).writeRankRows(this, engineId, queryIndex, rankData);  }
    /**
     * The rows are supplied through the constructor, so no SQL, result set or date range is used.
     */
    @Override
    public String getQuery() { return null;  }
    @Override
    public String getLogName() {	return "Current Rank Report Section";  }
    @Override
    public AbstractResultSet getResultSet() { return null;  }
    @Override
    public int getDateRangeMode() { return 0;  }
    @Override
    public JulianDay getStartDay() {  return null; }
    @Override
    public JulianDay getEndDay() { return null; }
    @Override
    public int getQueryTarget() {  return 0;  }
    @Override
    public void beforeQuery() { }
}
