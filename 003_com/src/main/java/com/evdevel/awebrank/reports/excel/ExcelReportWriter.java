/*
 * Writes a visibility report as separator-delimited text to the report's output file. The
 * constructor opens one PrintWriter, and every instance method appends to it, so the output
 * follows call order: header text, then the table written by populate, then the footer, with Close
 * releasing the file. populate chooses one of two static layouts using the template's page-report
 * flag. Both layouts take their labels from the shared resource bundle and end every cell, the
 * last one included, with the separator.
 */
package com.evdevel.awebrank.reports.excel;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.DomainRow;
import com.evdevel.awebrank.reports.AbstractReportWriter;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.reports.visibility.VisibilityTableOutputPanel;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ReportHtmlHelper;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.ResourceBundle;

/**
 * Class responsible for writing report data to excel
 */
public class ExcelReportWriter extends AbstractReportWriter
{
    private VisibilityReport report;
    private final String separator;
    /**
     * Loaded once when the class initializes and shared by the static table writers, which have no
     * instance to read settings from.
     */
    private static final ResourceBundle resourceBundle = Application.getResourceBundle();
    private PrintWriter writer;

    public ExcelReportWriter(VisibilityReport report) throws Exception {
        this.report = report;
        // The writer is opened on the report's prepared output file with the template's settings,
        // and every later method assumes it is still open.
        writer = ReportUtils.openReportWriter(report.prepareOutputFile(), getSettings());
        separator = ReportUtils.csvSeparator();
    }

    /**
     * Sections are ignored, and data must hold only DomainRow elements because both table writers
     * cast each element.
     */
    @Override
    public void populate(Collection data, ArrayList sections) {
            //report type page
            if(VisibilityReport2.isPageReport(getSettings()) == true)
                writePageTable(getSettings(), report.getColumnIndexes(), data, writer, separator);
            else
                writeVisibilityTable(report.getColumnIndexes(), data, writer, separator, getSettings());
    }

    /**
     * Header text and header line use the same separator as the table cells, so they line up with
     * the table's columns.
     */
    public void AddHeader() {
        ReportUtils.writeHeaderText(writer, getSettings(), separator);
        writer.println(ReportUtils.getHeaderLine(getSettings(), separator));
    }
    
    public void AddNoDataMessage() {
        writer.println();
        // Stays empty when there are no settings, so the message reduces to a blank line between
        // two other blank lines.
        String noDataText = "";
        if(getSettings() != null)
            noDataText = LocalizedStrings.format(resourceBundle, "report.nodata",
                    getSettings().getDateString(), getSettings().getPrevDateString(),
                        getSettings().getFilterName(),getSettings().getAllVisibleJoined(),
                            getSettings().getSelectedSeNames(),getSettings().getAllUrlsJoined());
         writer.println(noDataText);
         writer.println();
    }
    
    public void AddFooter() {        
        // Only reports saved without a prompt go through ReportUtils.addNoDataMessage before the
        // footer is written.
        if (report.isSaveWithoutPrompt())
            ReportUtils.addNoDataMessage(this);
        ReportUtils.writeFooterText(writer, (AbstractReportTemplate)getSettings(), separator);
    }
    
    /**
     * The only place in this class that closes the writer, so call it after AddFooter.
     */
    public void Close() {
        writer.close();
    }

    public static void writeVisibilityTable(int[] columnIndexes, Collection data, PrintWriter writer,
                                            String separator, ReportTemplate theReportSettings)
    {
        String visibilityStr = null;
        // For template types 2 and 5 the top-left cell is left empty instead of showing the
        // localized visibility label.
        if(theReportSettings.getType() != 2 &&
                theReportSettings.getType() != 5)
            visibilityStr = LocalizedStrings.format(resourceBundle, "report.visibility");
        else
            visibilityStr = "";
        
        writer.print(visibilityStr + separator);
        // The layout is transposed. With separator ";", rows A and B and two selected columns, it
        // writes three lines: "<visibility>;A;B;", then "<label of column 0>;<A value>;<B
        // value>;", then the same for column 1.
        Iterator itr = data.iterator();
        while (itr.hasNext())
        {
            DomainRow info = (DomainRow) itr.next();
            writer.print(info.getDomainPage().toString());
            writer.print(separator);
        }
        writer.println();
        for (int i = 0; i < columnIndexes.length; i++)
        {
            String columnHeader = LocalizedStrings.format(resourceBundle, VisibilityTableOutputPanel.labelKeys[columnIndexes[i]]);
            writer.print(columnHeader);
            writer.print(separator);
            // A fresh iterator is needed for each column because the previous one is exhausted, so
            // the collection is walked once per column plus once for the name line.
            itr = data.iterator();
            while (itr.hasNext())
            {
                DomainRow info = (DomainRow) itr.next();
                // Passes the position i together with the whole array, not columnIndexes[i], and
                // leaves the lookup to formatRankValue.
                String rank = ReportUtils.formatRankValue(info, i, columnIndexes);
                writer.print(rank);
                writer.print(separator);
            }
            writer.println();
        }
    }

    /**
     * Unlike the visibility table this keeps one line per RankInfo and one column per selected
     * index, and every cell goes through csvEscape.
     */
    public static void writePageTable(ReportTemplate theReportSettings, int[] columnIndexes, Collection data, PrintWriter writer, String separator)
    {
        String visibilityStr = null;
        if(theReportSettings.getType() != 2 &&
                theReportSettings.getType() != 5)
            visibilityStr = LocalizedStrings.format(resourceBundle, "report.visibility");
        else
            visibilityStr = LocalizedStrings.format(resourceBundle, "domain.page");
        
        // Unlike the visibility table, types 2 and 5 get the localized page label in this corner
        // cell.
        visibilityStr = ReportHtmlHelper.csvEscape(visibilityStr);

        writer.print(visibilityStr + separator);

        for (int i = 0; i < columnIndexes.length; i++)
        {
            String columnHeader = ReportHtmlHelper.csvEscape(LocalizedStrings.format(resourceBundle, VisibilityTableOutputPanel.labelKeys[columnIndexes[i]]));
            writer.print(columnHeader + separator);
        }
        writer.println();

        // Each data line has one cell plus one per selected column, which matches the header line
        // written above.
        Iterator itr = data.iterator();
        while (itr.hasNext())
        {
            DomainRow info = (DomainRow) itr.next();
            writer.print(ReportHtmlHelper.csvEscape(info.getDomainPage().toString()) + separator);
            for (int i = 0; i < columnIndexes.length; i++)
            {
                String rank = ReportHtmlHelper.csvEscape(ReportUtils.formatRankValue(info, i, columnIndexes));
                writer.print(rank + separator);
            }
            writer.println();
        }
    }

    /**
     * The cast assumes the report's settings object is a ReportTemplate, and AddFooter casts it
     * further to AbstractReportTemplate.
     */
    private ReportTemplate getSettings() {
        return (ReportTemplate)report.getReportSettings();
    }
}
