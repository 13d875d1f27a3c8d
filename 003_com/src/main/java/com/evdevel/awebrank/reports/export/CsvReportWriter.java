/*
 * Writes the top sites report as delimited text for TopSitesReport2. The constructor opens the
 * output file and reads the separator. addChart prints one column-name row before the first
 * non-empty batch, then one row per site. AddHeader, AddNoDataMessage and AddFooter add the text
 * around the rows, and Close must come last because it closes the writer.
 */
package com.evdevel.awebrank.reports.export;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.reports.AbstractReportWriter;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.reports.topsites.CellData;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ReportHtmlHelper;

import java.io.PrintWriter;
import java.util.AbstractList;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.jfree.chart.JFreeChart;

/**
 * Writes the top sites as separator-delimited text: the search engine, keyword, position and URL of
 * each site, every cell followed by the separator.
 */
public class CsvReportWriter extends AbstractReportWriter
{
    /**
     * The order matches the four cells that addChart prints for each row, so a key added here
     * needs a matching cell there.
     */
    private static final String[] COLUMN_KEYS = { "cr.se", "query.title", "cr.pos", "cr.url" };

    private TopSitesReport2 context;
    private PrintWriter writer;
    private final String separator;
    /**
     * Set by the first addChart call that has sites, so the column row appears at most once, and a
     * report with no sites gets none.
     */
    private boolean columnsWritten = false;

    public CsvReportWriter(TopSitesReport2 context) throws Exception
    {
        this.context = context;
        writer = ReportUtils.openReportWriter(context.prepareOutputFile(), getReport());
        separator = ReportUtils.csvSeparator();
    }

    @Override
    public void addChart(Integer searchEngineId, Integer queryIndex, AbstractList searchResults, JFreeChart chart)
    {
        // TopSitesReport2 passes null when hide-data is enabled, so such a report prints neither
        // rows nor the column row.
        if (searchResults == null || searchResults.size() == 0)
            return;
        // the column names once, before the first row
        if (!columnsWritten)
        {
            ResourceBundle resources = Application.getResourceBundle();
            for (int i = 0; i < COLUMN_KEYS.length; i++)
                writer.print(ReportHtmlHelper.csvEscape(LocalizedStrings.format(resources, COLUMN_KEYS[i])) + separator);
            writer.println();
            columnsWritten = true;
        }
        // Looked up once per call because every row in the batch shares the same engine and
        // keyword.
        String searchEngine = SearchEngineRegistry.getInstance().getSubEngineName(searchEngineId.intValue());
        String query = Application.GetQueryPrintableDisplay(getReport().getQuery(queryIndex.intValue()));
        for (Iterator i = searchResults.iterator(); i.hasNext();)
        {
            CellData site = (CellData) i.next();
            writer.print(ReportHtmlHelper.csvEscape(searchEngine) + separator);
            writer.print(ReportHtmlHelper.csvEscape(query) + separator);
            writer.print(ReportHtmlHelper.csvEscape(ReportUtils.formatIndex(site.mPosition)) + separator);
            writer.print(ReportHtmlHelper.csvEscape(site.mURL) + separator);
            writer.println();
        }
    }

    public void AddHeader()
    {
        ReportTemplate report = getReport();
        ReportUtils.writeHeaderText(writer, report, separator);
        writer.println(ReportUtils.getHeaderLine(report, separator));
    }

    public void AddNoDataMessage()
    {
        writer.println();
        writer.println(ReportUtils.filterSummaryText(getReport()));
        writer.println();
    }

    public void AddFooter()
    {
        // TopSitesReport2 clears this flag once any section has rows, so only an unattended save
        // with no sites at all gets the no-data message before the footer.
        if (context.isSaveWithoutPrompt())
            ReportUtils.addNoDataMessage(this);
        ReportUtils.writeFooterText(writer, getReport(), separator);
    }

    public void Close()
    {
        writer.close();
    }

    /**
     * The settings are read from the context on each call and are never cached.
     */
    private ReportTemplate getReport()
    {
        return (ReportTemplate) context.getReportSettings();
    }
}
