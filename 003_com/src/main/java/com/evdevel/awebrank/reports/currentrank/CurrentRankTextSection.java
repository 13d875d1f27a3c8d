/*
 * Writes current-rank rows as separator-delimited text lines. The constructor opens the output
 * writer from the owning section and reads the separator. Each addChart call for an engine/query
 * pair writes, once only, the visibility records at the top (position 0) and the legend, then one
 * line per rank row in the template's selected column order; the chart argument is ignored.
 * AddHeader, AddNoDataMessage and AddFooter add surrounding text, AddFooter printing the
 * visibility records at the bottom for position 1, and Close ends the output.
 */
package com.evdevel.awebrank.reports.currentrank;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.reports.AbstractReportWriter;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.reports.TriggerReportTemplate;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ReportHtmlHelper;

import java.io.PrintWriter;
import java.util.AbstractList;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.jfree.chart.JFreeChart;

public class CurrentRankTextSection extends AbstractReportWriter
{
    /**
     * The owning section supplies the output file, the settings, the visibility items and the
     * save-without-prompt flag.
     */
    private CurrentRankReportSection section;
    private PrintWriter        printWriter;
    /**
     * headerWritten is set only when top visibility records are printed. Otherwise the check
     * simply repeats on each call without printing anything.
     */
    private boolean             headerWritten;
    private boolean             rowsStarted    = false;
    /**
     * Appended after every cell, including a row's last cell; println ends each row.
     */
    private final String        lineSeparator;

    /** localization string table */
    private static final ResourceBundle bundle         = Application
            .getResourceBundle();

    /**
     * @param baseReportSection the first section in the sequence
     * @throws Exception any error on file handling
     */
    CurrentRankTextSection(CurrentRankReportSection baseReportSection)
                            throws Exception
    {

        this.section = baseReportSection;
        ReportTemplate report = getReport();

        // Any failure while preparing or opening the output file is thrown out of the constructor.
        printWriter = ReportUtils.openReportWriter(this.section.prepareOutputFile(), report);
        this.lineSeparator = ReportUtils.csvSeparator();
    }

    /**
     * @see com.evdevel.awebrank.reports.AbstractReportWriter#addChart(java.lang.Integer,
     *      java.lang.Integer, AbstractList, org.jfree.chart.JFreeChart)
     */
    @Override
    public void addChart(Integer engine, Integer query, AbstractList data,
                             JFreeChart chart)
    {
        // An empty or null list writes nothing for this pair, not even the legend or top
        // visibility records.
        if (data == null || data.size() == 0)
            return;

        ReportTemplate report = getReport();

        if (!headerWritten)
        {

            if (this.section.getItems() != null)
            {
                if (report.getVisibilityPosition() == 0)
                {
                    printWriter.println();
                    headerWritten = true;
                    ReportUtils.writeRecords(this.section.getItems(), report,
                            printWriter, lineSeparator);
                    printWriter.println();
                }
            }

        }

        // The engine Integer is used as an engine id for the display name and competition lookup;
        // the query Integer indexes the template's queries.
        int seNameIdx = engine.intValue();
        int queryIdx = query.intValue();
        String queryVal = Application.GetQueryPrintableDisplay(report.getQuery(queryIdx));
        String seName = SearchEngineRegistry.getInstance()
                .getDisplayNameById(seNameIdx);

        if (!this.rowsStarted)
        {

            ReportUtils.writeLegend(printWriter, report, lineSeparator);
            this.rowsStarted = true;
        }

        for (Iterator ite = data.iterator(); ite.hasNext();)
        {
            String competitionVal = null;

            // The competition value depends only on engine and query, so every row of this pair
            // gets the same string.
            if (report.isNoResults())
            {
                competitionVal = report.getCompetition(seNameIdx, queryIdx).toString();
            }

            RankData rank = (RankData) ite.next();
            // Cells follow the selected column order, and a null cell is printed as an empty
            // string. Example: three columns a, b, c with separator s print "a s b s c s" without
            // spaces, then a line break.
            int[] columns = report.getSelectedColumns();

            for (int col = 0; col < columns.length; col++)
            {
                String cell = ReportUtils.formatRankCellWithPrefix(report,
                        columns[col], rank, queryVal, seName, competitionVal);

                printWriter.print(ReportHtmlHelper.csvEscape(cell == null ? "" : cell) + lineSeparator);
            }

            printWriter.println();
        }
    }

    /**
     * @see com.evdevel.awebrank.reports.AbstractReportWriter#AddHeader()
     */
    public void AddHeader()
    {
        ReportTemplate report = getReport();
        ReportUtils.writeHeaderText(printWriter, report, lineSeparator);
        printWriter.println(ReportUtils.getHeaderLine(report, lineSeparator));
        // Trigger templates get an extra line describing their filter conditions.
        if (report instanceof TriggerReportTemplate)
            printWriter.println(ReportUtils
                    .getFilterDescription((TriggerReportTemplate) report));

    }

    /**
     * @see com.evdevel.awebrank.reports.AbstractReportWriter#AddNoDataMessage()
     */
    public void AddNoDataMessage()
    {
        printWriter.println();
        // Without settings, an empty message is printed between blank lines.
        String noData = "";
        if (getReport() != null)
        {
            noData = LocalizedStrings.format(bundle,
                    "report.nodata", getReport().getDateString(), getReport()
                            .getPrevDateString(),
                    getReport().getFilterName(), getReport().getAllVisibleJoined(),
                    getReport().getSelectedSeNames(), getReport().getAllUrlsJoined());
        }
        printWriter.println(noData);
        printWriter.println();
    }

    /**
     * @see com.evdevel.awebrank.reports.AbstractReportWriter#AddFooter()
     */
    public void AddFooter()
    {
        // For unattended saves, the no-data message goes through ReportUtils. Bottom visibility
        // records are printed only when not saving without prompt, items exist and the position is
        // 1.
        if (this.section.isSaveWithoutPrompt())
            ReportUtils.addNoDataMessage(this);

        ReportTemplate report = getReport();
        if (!this.section.isSaveWithoutPrompt())
        {
            if (this.section.getItems() != null)
            {
                if (report.getVisibilityPosition() == 1)
                {
                    printWriter.println();
                    ReportUtils.writeRecords(this.section.getItems(), report,
                            printWriter, lineSeparator);
                    printWriter.println();
                }
            }
        }

        ReportUtils.writeFooterText(printWriter, (AbstractReportTemplate) report,
                lineSeparator);
    }

    /**
     * @see com.evdevel.awebrank.reports.AbstractReportWriter#Close()
     */
    public void Close()
    {

        printWriter.close();
    }

    /**
     * @return the report settings associated
     */
    private ReportTemplate getReport()
    {

        // The section's settings must be a ReportTemplate for this cast to succeed.
        return (ReportTemplate) this.section.getReportSettings();
    }

}
