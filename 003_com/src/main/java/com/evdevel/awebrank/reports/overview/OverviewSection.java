/*
 * Represents one block of the overview report, holding a row source and two row lists. When
 * prepared, it hands them to the owning OverviewReport, which fills the result rows itself. It
 * runs no query of its own, so its query, result set, dates, date mode and target are empty or
 * zero. A row id of -1 marks an item that gets neither a title nor a column heading.
 */
package com.evdevel.awebrank.reports.overview;

import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.reports.overview.rows.RowSource;
import com.evdevel.reports.AbstractReportGenerator;
import com.evdevel.reports.ReportSection;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.util.JulianDay;

import java.util.ArrayList;

public class OverviewSection extends ReportSection {
    private RowSource item;
    private ArrayList rows;
    private ArrayList otherRows;

    public OverviewSection(AbstractReportGenerator generator, RowSource item, ArrayList rows, ArrayList otherRows) {
        super(generator);
        this.item = item;
        this.rows = rows;
        this.otherRows = otherRows;
    }

    @Override
    public String getTitle() {
        // A row id of -1 means the section has no heading, so no title key is returned.
        if (item.getRowId().intValue() == -1)
            return null;

        return "report.generating.note1";
    }

    @Override
    public String[] getColumnTitles() {
        if (item == null || item.getRowId().intValue() == -1) {
            return null;
        }

        // The single heading cell is the item's display text, fetched with the helper's flag set
        // to false.
        String text = ReportUtils.getItemDisplayText(item, false);
        return new String[]{text};
    }

    @Override
    public void prepare() {
        // The inherited report must be an OverviewReport, or this cast throws.
        OverviewReport report = (OverviewReport) this.report;
        report.fillResultRows(this, item, rows, otherRows);
    }

    @Override
    public void beforeQuery() {
    }

    @Override
    public String getQuery() {
        return null;
    }

    @Override
    public String getLogName() {
        return "Overview Report Section";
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
}
