/*
 * Renders a top-sites report as paginated plain text, one block of result rows per search engine
 * and query. The constructor fixes the line width and page length and opens the output file.
 * AddHeader starts the line count, each addChart call writes one group through writeGroup,
 * AddFooter pads and numbers the last page, and Close closes the writer. Pagination is tracked by
 * hand in linesOnPage and pageNumber. When a group header or a result row reaches the bottom of a
 * page, the code prints the page number and a project/date line and resets the count. Charts
 * passed in are ignored.
 */
package com.evdevel.awebrank.reports.export;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.AbstractReportWriter;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.reports.topsites.CellData;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ReportHtmlHelper;

import java.io.PrintWriter;
import java.util.AbstractList;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.jfree.chart.JFreeChart;

/**
 * Writes results as text into a file.
 */
public class TextReportWriter extends AbstractReportWriter
{
    /**
     * Supplies the report settings, the project, the output file and the save-without-prompt flag
     * that the methods below read.
     */
    private TopSitesReport2 context;
    private ResourceBundle resources;

    /**
     * The writer used to output the report
     */
    private PrintWriter writer;

    /**
     * Both limits are fixed at construction. Every padded column width below is derived from
     * lineWidth, and every page break is measured against pageLength.
     */
    private final int lineWidth;
    private final int pageLength;

    /**
     * linesOnPage counts the lines already used on the current page. pageNumber counts finished
     * pages and is incremented before it is printed, so the first page is numbered 1.
     */
    private int linesOnPage = 0;
    private int pageNumber = 0;
    /**
     * The constructor rejects narrower lines. The URL column takes lineWidth - 16 characters, so
     * at the minimum of 30 it is 14 wide.
     */
    private int minWidth = 30;

    /**
     * Create a new writer to generate TXT document
     */
    public TextReportWriter(TopSitesReport2 context) throws Exception
    {
        this.resources = Application.getResourceBundle();
        this.context = context;

        lineWidth = ReportUtils.charactersPerLine(1);
        pageLength = ReportUtils.linesPerPage(1);
        // The width check runs before the file is opened, so a too-narrow setting throws before
        // any output file is prepared.
        if (lineWidth < minWidth)
            throw new ReportUtils.ColumnWidthException();

        writer = ReportUtils.openReportWriter(context.prepareOutputFile(), getReport());
    }

    @Override
    public void addChart(Integer searchEngineId,
                           Integer queryIndex,
                           AbstractList searchResults,
                           JFreeChart case_changesComp)
    {
        // The chart argument is not used; only the engine name and the printable query are
        // resolved and passed on.
        String searchEngine =
                SearchEngineRegistry.getInstance().getSubEngineName(searchEngineId.intValue());
        String query =
                Application.GetQueryPrintableDisplay(getReport().getQuery(queryIndex.intValue()));

        writeGroup(searchEngine, query, searchResults, case_changesComp);
    }

    /**
     * Report header.
     */
    public void AddHeader()
    {
        ReportTemplate report = getReport();
        // Company Header
        ReportUtils.writeCompanyHeader(writer, report, lineWidth);

        // Report print header
        ReportUtils.printHeader(report, writer, lineWidth);

        // Report name
        writer.println(
                ReportUtils.padString(ReportHtmlHelper.buildDateComparisonHtml(report), lineWidth,
                        2));

        // Assigned rather than counted, so whatever the three header helpers print is treated as
        // three lines of the first page.
        linesOnPage = 3;
    }

    public void AddNoDataMessage()
    {
        String message = "";

        // The three lines printed here are not added to linesOnPage, so later page breaks do not
        // account for them.
        writer.println();
        message = ReportUtils.filterSummaryText(getReport());
        writer.println(message);
        writer.println();
    }

    /**
     * Report footer.
     */
    public void AddFooter()
    {
        // When saving without a prompt, the no-data message is routed through ReportUtils before
        // the signature lines are written.
        if (context.isSaveWithoutPrompt())
        {
            ReportUtils.addNoDataMessage(this);
        }

        // Draw signature lines
        ReportUtils.writeSignatureLines(writer, getReport(), lineWidth);

        // Fill the rest of the page with blank lines
        while (linesOnPage++ < pageLength - 2)
            writer.println();

        // Page Number
        writer.println(
                ReportUtils.padString((LocalizedStrings.format(resources, "cr.pg") + " " +
                        ++pageNumber), lineWidth, 2));
        writer.println();
    }

    /**
     * Release all resources
     */
    public void Close()
    {
        writer.close();
    }

    private ReportTemplate getReport()
    {
        return (ReportTemplate) context.getReportSettings();
    }

    private Project getProject()
    {
        return (Project) context.getProject();
    }

    private void writeGroup(String searchEngine,
                            String query,
                            AbstractList searchResults,
                            JFreeChart case_changesComp)
    {
        // An empty or null group writes nothing, not even its header, and leaves the line count
        // untouched.
        if (searchResults == null || searchResults.size() == 0)
            return;

        writeGroupHeader(
                searchEngine, query);

        ReportTemplate report = getReport();
        CellData sr;
        RankData rd;
        String headValue;
        int i;
        for (Iterator iterator = searchResults.iterator(); iterator.hasNext();)
        {
            sr = (CellData) iterator.next();
            // The row is counted before the test. The break fires only when the count equals
            // pageLength - 2 exactly.
            linesOnPage++;
            // For example, with pageLength 60, the row that brings the count to 58 first closes
            // the page (blank line, page number, blank line) and opens the next one with the
            // project/date line and the group header. The row is then printed below them.
            if (linesOnPage == pageLength - 2)
            {
                pageNumber++;
                // Page Number
                writer.println();
                writer.println(ReportUtils.padString(
                        (LocalizedStrings.format(resources, "cr.pg") + " " + pageNumber),
                        lineWidth, 2));
                writer.println();
                writer.println(
                        ReportUtils.formatPaddedValue(lineWidth,
                                (LocalizedStrings.format(resources, "prj.project") + " " +
                                getProject().getProjectName()), 50, 0) +
                        ReportUtils.formatPaddedValue(lineWidth,
                                Application.GetDateFormatter().formatWithDateFormat(new JulianDay(
                                        getReport().getDateId()).GetGregorianDate()), 50,
                        1));
                // The 2 counts the project/date line and the row about to be printed. The repeated
                // group header then adds its own 4.
                linesOnPage = 2;
                //print table header also
                writeGroupHeader(
                        searchEngine, query);
            }

            StringBuffer sb = new StringBuffer();
            // The position column is 8 characters wide and the URL column is lineWidth - 16. With
            // a lineWidth of 80, the URL column is 64 characters.
            sb.append(ReportUtils.padString((" " + ReportUtils.formatIndex(sr.mPosition)), 8,
                    2));

            sb.append(ReportUtils.padString((" " + sr.mURL), lineWidth - 16, 0));

            int[] selCol = report.getSelectedColumns();
            if (selCol != null && selCol.length > 0)
            {
                for (i = 0; i < selCol.length; i++)
                {
                    int option = selCol[i];

                    // A RankData is rebuilt for each selected column from the row's positions and
                    // rank values. formatRankValue then picks the text for that option.
                    rd = new RankData(sr.mURL, -1, sr.mPosition);
                    rd.SetPrevPosition(sr.mPrevPosition);
                    rd.SetAlexaPageRank(sr.GetAlexaPageRank());
                    rd.SetGooglePageRank(sr.GetGooglePageRank());
                    rd.SetMozPageRank(sr.GetMozPageRank());
                    rd.SetDomainMozRank(sr.GetDomainMozRank());

                    headValue = ReportUtils.formatRankValue(report, option, rd);

                    // These widths must match the ones in writeGroupHeader so values sit under
                    // their titles. Options other than 0, 1, 2, 5 and 6 add no text.
                    switch (option)
                    {
                        case 0: // cr.changes
                            // The change column ignores headValue and shows rankChangeSymbol
                            // computed from the previous and current positions.
                            sb.append(ReportUtils.padString(ReportUtils
                                    .rankChangeSymbol(sr.mPrevPosition, sr.mPosition), 8,
                                    2));
                            break;                                                                       

                        case 2: // alexarank
                            sb.append(ReportUtils.padString(headValue, 11, 2));
                            break;

                        case 5: // mozRank
                            sb.append(ReportUtils.padString(headValue, 12, 2));
                            break;

                        case 6: // mozDomain
                            sb.append(ReportUtils.padString(headValue, 12, 2));
                            break;

                        case 1: // filter.rank
                            sb.append(ReportUtils.padString(headValue, 10, 2));
                    }
                }
            }

            writer.println(sb);
        }

        // The summary text follows the rows, and its lines are not added to linesOnPage.
        ReportUtils.writeSummaryText(getReport(), searchResults, lineWidth, writer, true);
    }

    /**
     * Write group header.
     *
     * @param searchEngine search engine name.
     * @param query        search query.
     */
    private void writeGroupHeader(String searchEngine, String query)
    {
        ReportTemplate report = getReport();

        // The header block needs about six lines, so a page break comes first when they would not
        // fit. With pageLength 60, a count of 53 gives 59 >= 59 and breaks, while 52 gives 58 and
        // does not.
        if ((linesOnPage + 6) >= (pageLength - 1))
        {
            // Pads the page to the same pageLength - 2 point that AddFooter uses, so the page
            // number lands in the same place. With 53 lines used, 5 blank lines are printed. If
            // the count is already past that point, rmLines is negative, and the header is printed
            // on the current page without a break.
            int rmLines = pageLength - linesOnPage - 2;
            if (rmLines >= 0)
            {
                for (int i = 0; i < rmLines; i++)
                    writer.println();

                pageNumber++;
                // Page Number
                writer.println(ReportUtils.padString(
                        (LocalizedStrings.format(resources, "cr.pg") + " " + pageNumber),
                        lineWidth, 2));
                writer.println();
                writer.println(
                        ReportUtils.formatPaddedValue(lineWidth, LocalizedStrings
                                .format(resources,
                                        "prj.project")
                                + " " +
                                getProject().getProjectName(), 50, 0) +
                        ReportUtils.formatPaddedValue(lineWidth,
                                Application.GetDateFormatter().formatWithDateFormat(new JulianDay(
                                        report.getDateId()).GetGregorianDate()), 50,
                        1));
                // Set to 1 for the project/date line just printed on the new page.
                linesOnPage = 1;
            }
        }

        writer.println();

        // query on the left, search engine on the right
        String messageLeft = "", messageRight = "";
        messageLeft = query;
        if (report.isNoResults())
        {
            try
            {
                // Competition is looked up by the hash code of the engine name and the query's id.
                // Any exception, including unboxing a null Long, leaves the title without a count,
                // as does a value of zero or less.
                Long competition = getReport().getCompetition(searchEngine.hashCode(),
                        getReport().getQueryIdByName(query));
                if (competition > 0)
                    messageLeft += " (" + ReportUtils.formatNumber(competition, ",") + ")";
            } catch (Exception e)
            {
                messageLeft += "";
            }
        }
        messageRight = SearchEngineRegistry.getInstance().getDisplayName(searchEngine);
        writer.println(
                ReportUtils.formatPaddedValue(lineWidth, messageLeft, 50, 0) +
                ReportUtils.formatPaddedValue(lineWidth, messageRight, 50, 1));
        writer.println();

        String headValue;
        StringBuffer sb = new StringBuffer();
        // Same widths as the data rows in writeGroup: 8 for the position and lineWidth - 16 for
        // the URL.
        sb.append(ReportUtils.padString(LocalizedStrings.format(resources, "cr.pos"), 8,
                2));
        sb.append(ReportUtils.padString((" " + LocalizedStrings.format(resources, "cr.url")),
                lineWidth - 16, 0));

        int[] selCol = report.getSelectedColumns();
        if (selCol != null && selCol.length > 0)
        {
            for (int i = 0; i < selCol.length; i++)
            {
                int option = selCol[i];

                headValue = ReportUtils.getColumnHeader(option, report);

                switch (option)
                {
                    case 0: // cr.changes
                        sb.append(ReportUtils.padString(headValue, 8, 2));
                        break;

                    case 2: // alexarank
                        sb.append(ReportUtils.padString(headValue, 11, 2));
                        break;

                    case 5: // mozRank
                        sb.append(ReportUtils.padString(headValue, 12, 2));
                        break;

                    case 6:// mozDomain
                        sb.append(ReportUtils.padString(headValue, 12, 2));
                        break;

                    case 1: // filter.rank
                        sb.append(ReportUtils.padString(headValue, 10, 2));
                }
            }
        }
        writer.println(sb);
        // The 4 counts the blank line, the title line, the second blank line and the column header
        // row. Lines printed for a page break are covered by the reset above.
        linesOnPage += 4;
    }


}
