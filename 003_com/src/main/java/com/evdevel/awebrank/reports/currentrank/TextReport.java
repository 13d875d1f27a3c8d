/*
 * Writes the current-rank report as fixed-width plain text and handles its own page breaks.
 * AddHeader prints the header and sets lineCount. Each addChart call prints one query's block of
 * ranked URLs. AddFooter pads the last page and prints its page number, and Close ends the output.
 * lineCount and pageNumber are shared by these methods and by writeQueryHeader, so lines printed
 * here outside ReportUtils helpers are counted by hand for page breaks to land where intended. The
 * visibility section goes either before the first query or into the footer, depending on the
 * template's visibility position.
 */
package com.evdevel.awebrank.reports.currentrank;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.AbstractReportWriter;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.reports.TriggerReportTemplate;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ReportHtmlHelper;

import java.io.PrintWriter;
import java.util.AbstractList;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;

import org.jfree.chart.JFreeChart;

public class TextReport extends AbstractReportWriter {
    /**
     * Set once the visibility section has been printed above the first query, so later addChart
     * calls skip it.
     */
    private boolean visibilityWritten;
    private ResourceBundle bundle;
    private PrintWriter writer;
    /**
     * Characters per line; a value below minPageWidth makes the constructor throw.
     */
    private final int pageWidth;
    /**
     * Fixed width of the right-hand block that holds all selected data columns; the URL column
     * gets the rest of the line.
     */
    private static final int DATA_COLUMN_WIDTH = 60;
    private final int urlWidth;
    /**
     * Lines per page; page-number lines are printed when lineCount reaches pageLength - 2.
     */
    private final int pageLength;
    /**
     * Lines used so far on the current page, updated by hand next to the println calls in this
     * class.
     */
    private int lineCount;
    /**
     * Number of the last page-number line printed; it is incremented just before each one is
     * written.
     */
    private int pageNumber;
    private int minPageWidth;
    private CurrentRankReportSection report;
    /**
     * Set together with visibilityWritten in addChart.
     */
    private boolean headerWritten;

    /**
     * Reads the width of a line of text and the number of lines per page and
     * opens the writer for the report's output file.
     */
    TextReport(CurrentRankReportSection report) throws Exception {
        bundle = Application.getResourceBundle();
        lineCount = 0;
        pageNumber = 0;
        minPageWidth = 30;
        this.report = report;
        pageWidth = ReportUtils.charactersPerLine(0);
        // Example: with 100 characters per line the URL column is 40 wide and the data block 60.
        urlWidth = pageWidth - DATA_COLUMN_WIDTH;
        pageLength = ReportUtils.linesPerPage(0);
        // A line narrower than 30 characters is rejected before the output file is opened.
        if (pageWidth < minPageWidth) {
            throw new ReportUtils.ColumnWidthException();
        }
        writer = ReportUtils.openReportWriter(this.report.prepareOutputFile(), getReportOptions());
    }

    @Override
    public void addChart(Integer engineId, Integer queryId, AbstractList rankList, JFreeChart chart) {
        ReportTemplate reportSettings = getReportOptions();
        // The visibility section is printed only once, only when the template places it at the top
        // (position 0), and only when the report has items. It is printed even for a first query
        // with no rows, because the empty-list return comes after this block.
        if (!headerWritten && report.getItems() != null &&
                reportSettings.getVisibilityPosition() == 0 && !visibilityWritten) {
            visibilityWritten = true;
            writer.println();
            headerWritten = true;
            try {
            ReportUtils.writeTextReport(report.getItems(), reportSettings, writer);
            } catch (ReportUtils.ColumnWidthException e) {
                AbstractApplication.log(Level.INFO, "Failed to add visibility " + e, e);
            }
            writer.println();
        }
        // A query without rows prints nothing, not even its header.
        if (rankList == null || rankList.size() == 0) {
            return;
        }
        Query query = reportSettings.getQuery(queryId.intValue());
        writeQueryHeader(engineId, query);
        for (Iterator iterator = rankList.iterator(); iterator.hasNext();) {
            RankData oneRankData = (RankData)iterator.next();
            // Each row is counted before it is printed. When the count hits pageLength - 2, a page
            // break is written: a blank line, the page number, a blank line and the project/date
            // line. lineCount then restarts at 2, for the project line and the current row, and
            // the query header is repeated so the new page has column titles. Example: with 60
            // lines per page, the break comes when the count reaches 58.
            lineCount++;
            if (lineCount == pageLength - 2) {
                pageNumber++;
                writer.println();
                writer.println(ReportUtils.padString(LocalizedStrings.format(bundle, "cr.pg") + " " + pageNumber, pageWidth, 2));
                writer.println();
                writer.println(ReportUtils.formatPaddedValue(pageWidth, LocalizedStrings.format(bundle, "prj.project") + " " + getProject().getName(), 50F, 0) + ReportUtils.formatPaddedValue(pageWidth, Application.GetDateFormatter().format(new JulianDay(getReportOptions().getDateId()).GetGregorianDate()), 50F, 1));
                lineCount = 2;
                writeQueryHeader(engineId, query);
            }
            // The data cells are collected in dataRow and padded as one 60-character block after
            // the URL, which is why the URL is written with print rather than println.
            StringBuffer dataRow = new StringBuffer();
            String url = oneRankData.GetDisplayString();
            writer.print(ReportUtils.padString(url, urlWidth, 0));
            // Each column type has a fixed width that matches its header width in
            // writeQueryHeader; a type with no case adds nothing.
            int[] columns = reportSettings.getSelectedColumns();
            if (columns != null) {
                for (int index = 0; index < columns.length; index++) {
                    int colType = columns[index];
                    switch(colType){
                        case 0:
                            dataRow.append(ReportUtils.padString(" " + ReportUtils.formatIndex(oneRankData.GetPosition()), 9, 1));
                            break;
                        case 1:
                            dataRow.append(ReportUtils.padString(" " + ReportUtils.formatIndex(oneRankData.GetPrevPosition()), 9, 1));
                            break;
                        case 2:
                            dataRow.append(ReportUtils.padString(" " + ReportUtils.rankChangeSymbol(oneRankData.GetPrevPosition(), oneRankData.GetPosition()), 8, 1));
                            break;
                        case 3:
                            dataRow.append(ReportUtils.padString(" " + ReportUtils.formatIndex(oneRankData.GetPage()), 5, 1));
                            break;
                        case 4:
                            dataRow.append(ReportUtils.padString(" " + ReportUtils.formatIndex(oneRankData.GetBest()), 5, 1));
                            break;
                        case 5:
                            String grank = ReportUtils.formatRankValue(getReportOptions(), colType, oneRankData);
                            dataRow.append(ReportUtils.padString(" " + grank, 10, 1));
                            break;
                        case 6:
                            String arank = ReportUtils.formatRankValue(getReportOptions(), colType, oneRankData);
                            dataRow.append(ReportUtils.padString(" " + arank, 11, 1));
                            break;
                        case 11:
                            String title = ReportUtils.formatRankValue(getReportOptions(), colType, oneRankData);
                            // A null title or description gives an empty string to pad instead of
                            // the word null.
                            dataRow.append(ReportUtils.padString(title != null ? " " + title : "", 20, 0));
                            break;
                        case 12:
                            String description = ReportUtils.formatRankValue(getReportOptions(), colType, oneRankData);
                            dataRow.append(ReportUtils.padString(description != null ? " " + description : "", 20, 0));
                            break;
                        case 13:
                        case 14:
                            String mRank = ReportUtils.formatRankValue(getReportOptions(), colType, oneRankData);
                            dataRow.append(ReportUtils.padString(" " + mRank, 12, 1));
                            break;
                    }
                }
            }
            writer.println(ReportUtils.padString(dataRow.toString(), DATA_COLUMN_WIDTH, 1));
        }
        // The summary follows each query's rows; its lines are not added to lineCount, since
        // ReportUtils has no access to it.
        ReportUtils.writeSummaryText(getReportOptions(), rankList, pageWidth, writer, false);
    }

    /**
     * Writes the report's header.
     */
    public void AddHeader() {
        // lineCount is set outright, not added to. It is 3 after the header, or 4 when a trigger
        // template adds its filter summary line; the lines printed by writeCompanyHeader and
        // printHeader are covered only by these fixed values.
        ReportTemplate reportSettings = getReportOptions();
        ReportUtils.writeCompanyHeader(writer, reportSettings, pageWidth);
        ReportUtils.printHeader(reportSettings, writer, pageWidth);
        String reportInfo = ReportHtmlHelper.buildDateComparisonHtml(reportSettings);
        writer.println(ReportUtils.padString(reportInfo, pageWidth, 2));
    // write optional filter summary after the report header
        if (reportSettings instanceof TriggerReportTemplate) {
            String summary = ReportUtils.getFilterDescription((TriggerReportTemplate)reportSettings);
            writer.println(ReportUtils.padString(summary, pageWidth, 2));
            lineCount = 4;
        } else {
            lineCount = 3;
        }
    }

    public void AddNoDataMessage() {
        writer.println();
        String filterSummary = "";
        // Prints the template's filter summary between two blank lines; none of these lines is
        // added to lineCount.
        String msg = ReportUtils.filterSummaryText(getReportOptions());
        writer.println(msg);
        writer.println();
    }

    /**
     * Writes the report's footer.
     */
    public void AddFooter() {
        ReportTemplate reportSettings = getReportOptions();
        // When saving without a prompt, this writer is handed to ReportUtils.addNoDataMessage. The
        // bottom visibility section (position 1) is printed only in the other case.
        if (report.isSaveWithoutPrompt()) {
            ReportUtils.addNoDataMessage(this);
        }
        if (!report.isSaveWithoutPrompt() && report.getItems() != null &&
                reportSettings.getVisibilityPosition() == 1) {
            writer.println();
            try {
                ReportUtils.writeTextReport(report.getItems(), reportSettings, writer);
            } catch (ReportUtils.ColumnWidthException e) {
                AbstractApplication.log(Level.INFO, "Failed to add visibility " + e, e);
            }
            writer.println();
        }
        ReportUtils.writeSignatureLines(writer, reportSettings, pageWidth);
        // Pads with blank lines until lineCount passes pageLength - 2, then prints the final page
        // number. Example: with pageLength 60 and lineCount 50, 8 blank lines are printed and
        // lineCount ends at 59. If lineCount is already at or past 58, no padding is printed.
        for (; lineCount++ < pageLength - 2; writer.println()) {
            ;
        }
        writer.println(ReportUtils.padString(LocalizedStrings.format(bundle, "cr.pg") + " " + ++pageNumber, pageWidth, 2));
        writer.println();
    }

    public void Close() {
        writer.close();
    }

    /**
     * Starts a new page when the query would not fit, then writes the query
     * title line and the column header line.
     */
    private void writeQueryHeader(int engineId, Query query) {
        // A new page is started when the title, the blank lines and the column header would not
        // fit before the page-number line. Example: with pageLength 60 and lineCount 55, 61 >= 59,
        // so 3 blank lines are printed, then the page number, a blank line and the project/date
        // line, and lineCount restarts at 1. If lineCount already exceeds pageLength - 2, lineCnt
        // is negative and no break is made.
        if (lineCount + 6 >= pageLength - 1) {
            int lineCnt = pageLength - lineCount - 2;
            if (lineCnt >= 0) {
                for (int i = 0; i < lineCnt; i++) {
                    writer.println();
                }
                pageNumber++;
                writer.println(ReportUtils.padString(LocalizedStrings.format(bundle, "cr.pg") + " " + pageNumber, pageWidth, 2));
                writer.println();
                writer.println(ReportUtils.formatPaddedValue(pageWidth, LocalizedStrings.format(bundle, "prj.project") + " " + getProject().getName(), 50F, 0) + ReportUtils.formatPaddedValue(pageWidth, Application.GetDateFormatter().format(new JulianDay(getReportOptions().getDateId()).GetGregorianDate()), 50F, 1));
                lineCount = 1;
            }
        }
        // add the number of competing pages (if that option is set)
        String nrOfPages = "";
        ReportTemplate reportSettings = getReportOptions();
        // With the no-results option, a positive competing-page count is appended to the title in
        // parentheses, formatted with formatNumber and ','. A zero or negative count, or any
        // exception (a null count included), leaves it off.
        if(reportSettings.isNoResults()){
            try {
                Long noPages = reportSettings.getCompetition(engineId, query.GetID());
                if(noPages.longValue() > 0){
                    nrOfPages = " (" + ReportUtils.formatNumber(noPages, ",") + ")";
                } else {
                    nrOfPages = "";
                }
            }
            catch (Exception p) {
                nrOfPages = "";
            }
        }
        writer.println();
        String queryTitle = Application.GetQueryPrintableDisplay(query);
        writer.println(ReportUtils.formatPaddedValue(pageWidth, queryTitle + nrOfPages, 50F, 0) + ReportUtils.formatPaddedValue(pageWidth, SearchEngineRegistry.getInstance().getDisplayNameById(engineId), 50F, 1));
        writer.println();
        // Header cells use the same widths as the data cells in addChart, so the two have to
        // change together.
        writer.print(ReportUtils.padString(LocalizedStrings.format(bundle, "cr.url"), urlWidth, 0));
        StringBuffer secondRow = new StringBuffer();
        int[] columns = reportSettings.getSelectedColumns();
        if (columns != null) {
            for (int index = 0; index < columns.length; index++) {
                int colType = columns[index];
                String header = ReportUtils.getColumnHeader(colType, reportSettings);
                switch(colType) {
                    case 0:
                    case 1:
                        secondRow.append(ReportUtils.padString(header, 9, 1));
                        break;
                    case 2:
                        secondRow.append(ReportUtils.padString(header, 8, 1));
                        break;
                    case 3:
                        secondRow.append(ReportUtils.padString(header, 5, 1));
                        break;
                    case 4:
                        secondRow.append(ReportUtils.padString(header, 5, 1));
                        break;
                    case 5:
                        secondRow.append(ReportUtils.padString(header, 10, 1));
                        break;
                    case 6:
                        secondRow.append(ReportUtils.padString(header, 11, 1));
                        break;
                    case 11:
                        secondRow.append(ReportUtils.padString(header, 20, 0));
                        break;
                    case 12:
                        secondRow.append(ReportUtils.padString(header, 20, 0));
                        break;
                    case 13:
                    case 14:
                        secondRow.append(ReportUtils.padString(header, 12, 1));
                        break;
               }
            }
        }
        writer.println(ReportUtils.padString(secondRow.toString(), DATA_COLUMN_WIDTH, 1));
        // Counts the four lines just printed: blank, title, blank and column header.
        lineCount += 4;
    }
    /**
     * Read from the report section on every call rather than cached.
     */
    private ReportTemplate getReportOptions() {
        return (ReportTemplate)report.getReportSettings();
    }

    private Project getProject() {
        return (Project) report.getProject();
    }

}
