package com.evdevel.awebrank.reports.html;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.AbstractReportWriter;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.reports.TriggerReportTemplate;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ReportHtmlHelper;

import java.io.PrintWriter;
import java.util.AbstractList;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;

import org.jfree.chart.JFreeChart;

/**
 * Text Report Writer.
 * This plugs into the framework provided by AbstractReportWriter and implements the
 * creation of a Text report.
 */
public class TextReport extends AbstractReportWriter {

    private SeRankReport report;
    private ResourceBundle messages = Application.getResourceBundle();
    private PrintWriter writer;
    private final int pageWidth;
    /**
     * Use 60 characters for report - rest is for keyword.
     */
    private static final int DEFAULT_LINE_WIDTH = 60;
    private final int contentWidth;
    private final int pageLength;
    private int linesOnPage = 0;
    private int pageNumber = 0;
    private int minPageWidth = 30;

    /**
     * Make sure that visibility is only written once to the document.
     */
    private boolean visibilityWritten;


    /**
     * Construct the report writer.
     * @param report parent report object that creates and feeds the writer.
     */
    TextReport(SeRankReport report) throws Exception {
        this.report = report;

        // Width and length come from the text-report preferences; contentWidth is what remains
        // left of the 60-character data area for the engine name.
        pageWidth = ReportUtils.charactersPerLine(3);
        pageLength = ReportUtils.linesPerPage(3);
        contentWidth = pageWidth - DEFAULT_LINE_WIDTH;
        // Checked before opening the output file, so a too-narrow page leaves no file behind.
        if (pageWidth < minPageWidth){
            throw new ReportUtils.ColumnWidthException();
        }
        writer = ReportUtils.openReportWriter(this.report.prepareOutputFile(), getSettings());
    }

    /**
     * Write the rank data of a single query and page.
     */
    @Override
    public void addChart(Integer queryId, Integer pageId,
                          AbstractList data, JFreeChart chart) {
        ReportTemplate settings = getSettings();
        final String queryStr = 
        	Application.GetQueryPrintableDisplay(settings.getQuery(queryId.intValue()));
        final DomainPage page = getSettings().getDomainPage(pageId);
        final String pageLabel = 
        		page != null ? page.toString() : "";

        // visibility position 0: at the start of the report
        if (settings.isVisibility() &&
                settings.getVisibilityPosition() == 0 && !visibilityWritten) {
            visibilityWritten = true;
            writer.println();
            try {
                ReportUtils.writeTextReport(report.getItems(),
                        settings, writer);
            } catch (ReportUtils.ColumnWidthException e) {
                AbstractApplication.log(Level.INFO, "Failed to add visibility " +  e, e);
            }
            writer.println();
        }

        if (data == null || data.size() == 0){
            return;
        }
        writeRankHeader(pageLabel, queryStr);

        final Project projectObj = getProject();
        int  nLinesPerPage = pageLength; //page length!
        SearchEngineRegistry engines = SearchEngineRegistry.getInstance();
        for (Iterator iterator = data.iterator(); iterator.hasNext();) {
            RankData rk = (RankData)iterator.next();
            linesOnPage++;

            // start a new page before the last two lines of the page
            if (linesOnPage == nLinesPerPage - 2) {
                pageNumber++;

                // set to next page and write out page heading
                writer.println();
                writer.println(ReportUtils.padString(LocalizedStrings.getString(messages, "cr.pg") + " " + pageNumber, pageWidth, 2));
                writer.println();

                // print the project and date line so each page of the table has the header
                String projectName = ReportUtils.formatPaddedValue(pageWidth, LocalizedStrings.getString(messages, "prj.project") + " " + projectObj.getName(), 50.0F, 0);
                String dateRange = ReportUtils.formatPaddedValue(pageWidth, Application.GetDateFormatter().formatWithDateFormat(new JulianDay(settings.getDateId()).GetGregorianDate()), 50.0F, 1);
                writer.println(projectName + dateRange);
                linesOnPage = 2;

                writeRankHeader(pageLabel, queryStr);
            }

            final StringBuffer buff = new StringBuffer();
            String seName = engines.getSubEngineName(rk.GetSEId());

            writer.print(ReportUtils.padString(SearchEngineRegistry.getInstance().getDisplayName(seName) +
                    ReportUtils.getKeywordPositionLabel(settings, seName, queryStr),
                                        contentWidth, 0));

            final int[] columns = settings.getSelectedColumns();
            if (columns != null) {
                for (int i = 0; i < columns.length; i++) {
                    final int col = columns[i];
                    String value = ReportUtils.formatRankValue(settings, col, rk);
                    int width = -1;
                    int alignment = 1;
                    switch (col) {
                    case 5: { // URL
                        width = 20;
                        alignment = 0;
                        break;
                    }
                    case 9: // URL title
                        width = 20;
                        alignment = 0;
                        break;
                    case 10: // URL description
                        width = 20;
                        alignment = 0;
                        break;
                    case 0: // position
                        width = 9;
                        break;
                    case 4: // best
                        width = 5;
                        break;
                    case 1: // previous position
                        width = 9;
                        break;
                    case 2: // change
                        width = 8;
                        break;
                    case 3: // page
                        width = 5;
                        break;
                    default:
                    } // each column type
                    // leave at least one space between columns
                    buff.append(ReportUtils.padString(value != null ? " " + value : "", width, alignment));
                }
            } // make sure there are columns to process
            // Data columns are padded to the fixed 60-character area to the right of contentWidth.
            writer.println(ReportUtils.padString(buff.toString(), 60, 1));
        }

        ReportUtils.writeSummaryText(settings, data,  pageWidth, writer, false);
    }

    public void AddHeader() {
        ReportTemplate settings = getSettings();

        ReportUtils.writeCompanyHeader(writer, settings, pageWidth);
        ReportUtils.printHeader(settings, writer, pageWidth);
        writer.println(ReportUtils.padString(ReportHtmlHelper.buildDateComparisonHtml(settings), pageWidth, 2));
        if (settings instanceof TriggerReportTemplate) {
            writer.println(ReportUtils.padString(
                    ReportUtils.getFilterDescription((TriggerReportTemplate)settings), pageWidth, 2));
            // Counts the lines written above: three, plus one for the filter description of
            // trigger reports.
            linesOnPage = 4;
        } else {
            linesOnPage = 3;
        }
    }


    public void AddNoDataMessage() {
        writer.println();
        String message = "";
        writer.println(ReportUtils.filterSummaryText(
                getSettings()));
        writer.println();
    }


    public void AddFooter() {
        // write out a 'no data' message if needed
        if (report.isSaveWithoutPrompt()){
            ReportUtils.addNoDataMessage(this);
        }

        ReportUtils.writeSignatureLines(writer, getSettings(), pageWidth);

        ReportTemplate settings = getSettings();

        // visibility position 1: at the end of the report
        if (!report.isSaveWithoutPrompt() &&
                settings.isVisibility() &&
                settings.getVisibilityPosition() == 1) {
            writer.println();
            try {
                ReportUtils.writeTextReport(report.getItems(), settings, writer);
            } catch (ReportUtils.ColumnWidthException e) {
                AbstractApplication.log(Level.INFO, "Failed to add visibility " +  e, e);
            }
            writer.println();
        }

        // leave the rest of the page empty with a page number at the bottom
        while (linesOnPage++ < pageLength - 2) {
            writer.println();
        }
        writer.println(ReportUtils.padString(LocalizedStrings.getString(messages, "cr.pg") +
                                    " " + ++pageNumber, pageWidth, 2));
        writer.println();
    }


    public void Close() {
        writer.close();
    }


    /**
     * Return the settings of the parent report.
     *
     * @return the report settings.
     */
    private ReportTemplate getSettings() {
        return (ReportTemplate)report.getReportSettings();
    }


    /**
     * Return the current project associated with the report.
     * @return Return the current project associated with the report.
     */
    private Project getProject(){
        return (Project)report.getProject();
    }


    /**
     * Write the header for the results of a single query.
     * @param pageLabel URL for the domain page for which the report
     *   is writen
     * @param queryStr the query content
     */
    private void writeRankHeader(String pageLabel, String queryStr) {
        // the minimum guaranteeed number of lines
        final int MIN_TABLE_LINES = 6;
        final String tabSpace = "";

        // start a new page if writing out header would overflow the page
        if (linesOnPage + MIN_TABLE_LINES >= pageLength - 1) {
            final int count = pageLength - linesOnPage - 2;
            if (count >= 0) {
                for (int i = 0; i < count; i++) {
                    writer.println();
                }
                pageNumber++;
                writer.println(ReportUtils.padString(LocalizedStrings.getString(messages, "cr.pg") + " " + pageNumber, pageWidth, 2));
                writer.println();
                // print the project and date line so each page of the table has the header
                String projectLabel = ReportUtils.formatPaddedValue(pageWidth, LocalizedStrings.getString(messages, "prj.project") + " " + getProject().getName(), 50.0F, 0);
                String dateLabel = ReportUtils.formatPaddedValue(pageWidth, Application.GetDateFormatter().formatWithDateFormat(
                        new JulianDay(getSettings().getDateId()).GetGregorianDate()), 50.0F, 1);
                writer.println(projectLabel + dateLabel);
                // Only the project line counts on the new page; the page-number lines belong to
                // the previous page's tail.
                linesOnPage = 1;
            }
        }

        // put the page name on the right side of the keyword
        writer.println();
        writer.println(ReportUtils.formatPaddedValue(pageWidth, queryStr + tabSpace, 50.0F, 0) +
                ReportUtils.formatPaddedValue(pageWidth, pageLabel, 50.0F, 1));
        writer.println();

        writer.print(ReportUtils.padString(LocalizedStrings.getString(messages, "cr.se"), contentWidth, 0));

        int alignment = 1;
        StringBuffer reportHeader = new StringBuffer();
        final ReportTemplate settings = getSettings();
        final int[] columns = settings.getSelectedColumns();
        if (columns != null) {
            for (int i = 0; i < columns.length; i++) {
                final int col = columns[i];
                String label = ReportUtils.getColumnHeader(col, settings);
                alignment = 1;

                int width = -1;
                switch (col) {
                case 9: { // URL title
                    width = 20;
                    alignment = 0;
                    break;
                }
                case 10: { // URL description
                    width = 20;
                    alignment = 0;
                    break;
                }
                case 5: { // URL
                    width = 20;
                    alignment = 0;
                    break;
                }

                case 0: width = 9; break; // position
                case 4: width = 5; break; // best
                case 1: width = 9; break; // previous position
                case 2: width = 8; break; // change
                case 3: width = 5; break; // page
                default:
                } // each column type
                reportHeader.append(ReportUtils.padString(label, width, alignment));
            }
        } // make sure there are columns to process
        writer.println(ReportUtils.padString(reportHeader.toString(), 60, 1));
        // Counts the blank line, keyword line, blank line and column heading line.
        linesOnPage += 4;
    }
}
