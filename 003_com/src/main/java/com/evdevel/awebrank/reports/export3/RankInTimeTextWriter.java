/*
 * Writes the rank-in-time report as delimited text. Each data row holds the query, a cell from
 * ReportUtils.printCell, the engine display name, the URL and one position per date. The date
 * header row is written once, before the first section that has rows, from the dates given to
 * setRows, so setRows must run before that first addChart. AddHeader, AddFooter and Close write
 * the surrounding text and release the PrintWriter.
 */
package com.evdevel.awebrank.reports.export3;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.AbstractReportWriter;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.reports.RowsReceiver;
import com.evdevel.awebrank.ui.MultipleDateOutputPanel;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ReportHtmlHelper;

import java.io.PrintWriter;
import java.util.AbstractList;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import org.jfree.chart.JFreeChart;

public class RankInTimeTextWriter extends AbstractReportWriter
	implements RowsReceiver {
    private RankInTimeReport2 report;
    private PrintWriter writer;
    private boolean headerWritten = false;
    /**
     * Holds ReportUtils.csvSeparator(), which is printed after every cell; rows end with println.
     */
    private final String newline;
    private static final ResourceBundle resources =
        Application.getResourceBundle();

    private Vector dates;

    /**
     * Opens the output file prepared by the parent report. A failure propagates to createWriter,
     * which logs it and returns null.
     */
    RankInTimeTextWriter(RankInTimeReport2 parent) throws Exception {
        report = parent;
        writer = ReportUtils.openReportWriter(
        		report.prepareOutputFile(), getRankReport());
        newline = ReportUtils.csvSeparator();
    }

    @Override
    public void addChart(Integer engine,  Integer query,
            AbstractList pages, JFreeChart chart)
    {
        // A section without rows writes nothing, not even the date header.
        if (pages == null || pages.size() == 0) {
        	 return;
        }

        ReportTemplate rankReport = getRankReport();
        int engineId = engine.intValue();
        int queryId = query.intValue();

        String url = Application.GetQueryPrintableDisplay(rankReport.getQuery(queryId));
        String engineUID = SearchEngineRegistry.getInstance().
                getDisplayNameById(engineId);

        if (!headerWritten) {
            ReportUtils.writeHeaderRowWithDates(writer, rankReport, newline,
                    dates);
            headerWritten = true;
        }

        // Every row repeats the query, engine and URL columns, then writes all of the row's
        // positions; no column paging applies here.
        for (Iterator iter = pages.iterator(); iter.hasNext();) {
            writer.print(ReportHtmlHelper.csvEscape(url) + newline);
            ReportUtils.printCell(writer, rankReport, engineId, queryId, newline);
            writer.print(ReportHtmlHelper.csvEscape(engineUID) + newline);
            MultipleDateOutputPanel.MultipleDateRow row =
                (MultipleDateOutputPanel.MultipleDateRow)iter.next();
            writer.print(ReportHtmlHelper.csvEscape(row.name) + newline);
            for (int i = 0; i < row.positions.length; i++) {
                int pos = row.getPosition(i);
                // When the MultipleDateNotMatch preference is set, a getPosition result of -3
                // leaves an empty cell. Otherwise the raw value from row.positions is formatted
                // and escaped.
                if (ReportPreferencesPanel
                        .isMultipleDateNotMatch()
                        && pos == -3) {
                    writer.print(newline);
                } else {
                    writer.print(ReportHtmlHelper.csvEscape(ReportUtils.formatIndex(row.positions[i])) +
                                       newline);
                }
            }

            writer.println();
        }
    }



    public void AddHeader() {
        ReportTemplate report = getRankReport();
        ReportUtils.writeHeaderText(writer, report, newline);
        if (Application.IncludeProjectNameInReportHeader()){
            writer.println(
                report.getTitle() + newline +
                LocalizedStrings.getString(resources,
                                           "prj.project") +
                " " + getProject().getProjectName());
        }
    }

    public void AddNoDataMessage() {
        writer.println();
        String text = "";

        // Without report settings the message is an empty line between two blank lines.
        if (getRankReport() != null) {
            text = LocalizedStrings.format(resources,
                    "report.nodata",
                    getRankReport().getDateString(),
                    getRankReport().getPrevDateString(),
                    getRankReport().getFilterName(),
                    getRankReport().getAllVisibleJoined(),
                    getRankReport().getSelectedSeNames(),
                    getRankReport().getAllUrlsJoined());
        }
        writer.println(text);
        writer.println();
    }

    public void AddFooter() {
        // The no-data message precedes the footer only while report.isSaveWithoutPrompt() is true;
        // writeRankRows clears saveWithoutPrompt whenever it writes a section.
        if (report.isSaveWithoutPrompt()) {
            ReportUtils.addNoDataMessage(this);
        }
        ReportTemplate report = getRankReport();
        ReportUtils.writeFooterText(writer, (AbstractReportTemplate) report, newline);
    }

    public void Close() {
        writer.close();
    }

    private ReportTemplate getRankReport() {
        return (ReportTemplate)report.getReportSettings();
    }

    private Project getProject() {
        return (Project)report.getProject();
    }

	/**
	 * The stored dates feed only the header row written by the first addChart that has rows.
	 */
	public void setRows(Vector dates) {
        this.dates = dates;
	}
}
