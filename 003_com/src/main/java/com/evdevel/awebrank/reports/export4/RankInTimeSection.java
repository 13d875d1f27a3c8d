/*
 * Describes one engine/page slice of the rank-in-time report and, when prepared, asks the owning
 * `RankInTimeReport` to write it; the generator passed in must be a `RankInTimeReport`, because
 * `prepare` casts to it. The query, result set and date-range methods return null or 0, since the
 * report loads its own data.
 */
package com.evdevel.awebrank.reports.export4;

import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.reports.AbstractReportGenerator;
import com.evdevel.reports.ReportSection;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.util.JulianDay;

import java.util.ArrayList;

public class RankInTimeSection extends ReportSection{

    private Integer engineId;
    private Integer pageId;
    private ArrayList keywordList;

    public RankInTimeSection(AbstractReportGenerator reportGenerator, Integer engineId,
                                Integer pageId, ArrayList keywordList) {
        super(reportGenerator);
        this.engineId = engineId;
        this.pageId = pageId;
        this.keywordList = keywordList;
    }

    @Override
    public String getTitle() {
        // A page id of -1 gives no title, and the title is otherwise a resource key rather than
        // display text.
        return pageId.intValue() == -1 ?
            null :
            "report.generating.note";
    }

    @Override
    public String[] getColumnTitles(){
        // Titles are the engine's display name and the page's text. They are omitted when either
        // id is null or the page id is -1.
        if (pageId == null ||
            pageId.intValue() == -1 ||
            engineId == null) {
            return null;
        }
        String [] result = new String[2];
        result[0] = SearchEngineRegistry.getInstance().getDisplayNameById(engineId);
        result[1] = ((ReportTemplate)report.getReportSettings()).getDomainPage(pageId).toString();
        return result;
    }



                @Override
                public void prepare() {
        ((RankInTimeReport)report).writeSection(this, keywordList, engineId,
                                                pageId);
    }

    @Override
    public String getQuery() {
        return null;
    }

    @Override
    public String getLogName() {
        return "Keyword Rank In Time Report Section";
    }

    @Override
    public AbstractResultSet getResultSet() {
        return null;
    }

    @Override
    public int getDateRangeMode() {
        return 0;
    }

    @Override
    public JulianDay getStartDay() {
        return null;
    }

    @Override
    public JulianDay getEndDay() {
        return null;
    }

    @Override
    public int getQueryTarget() {
        return 0;
    }

    @Override
    public void beforeQuery() {

    }
}
