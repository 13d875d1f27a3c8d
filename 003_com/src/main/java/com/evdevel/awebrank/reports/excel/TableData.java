/*
 * Acts as a report section with no query of its own. Its metadata accessors return empty strings,
 * null or zero. prepare hands the section back to its report, which must be a VisibilityReport,
 * and that report writes the output. The section also carries a row list that callers set and
 * read.
 */
package com.evdevel.awebrank.reports.excel;

import com.evdevel.reports.AbstractReportGenerator;
import com.evdevel.reports.ReportSection;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.util.JulianDay;

import java.util.ArrayList;

/**
 * Report section holding the rows of a visibility report table; its content
 * is written by the owning report when the section is prepared.
 */
public class TableData extends ReportSection
{

    /**
     * Null until setRows is called, and setRows stores the given list itself, not a copy.
     */
    private ArrayList rows;

    public TableData(AbstractReportGenerator report)
    {
        super(report);
    }

    @Override
    public String getTitle()
    {
        return "";
    }

    @Override
    public String[] getColumnTitles()
    {
        return null;
    }

    /**
     * Throws ClassCastException if the section was built for any other report type.
     */
    @Override
    public void prepare()
    {
        ((VisibilityReport)report).writeReport(this);
    }

    @Override
    public String getQuery()
    {
        return "";
    }

    @Override
    public String getLogName()
    {
        return "";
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

    /**
     * Left empty, matching the empty text returned by getQuery.
     */
    @Override
    public void beforeQuery()
    {
    }

    public ArrayList getRows()
    {
        return rows;
    }

    public void setRows(ArrayList rows)
    {
        this.rows = rows;

    }

}
