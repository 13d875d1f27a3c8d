/*
 * Renders the rank-in-time report as HTML. For each engine and query section, addChart adds a
 * header block, a table of URLs by date, a top link and an optional chart to contentMain; each
 * table cell holds a rank, or a rank with its change. setRows must be called first for every
 * section, because it stores the date list and derives the column count and percentage widths that
 * buildRoot, headerCell and fillRows read. When column limiting is on and there are more dates
 * than columnsPerPage, addChart splits the dates into pages. Before each table it sets pageStart,
 * so the header row and every data row show the same window of dates.
 */
package com.evdevel.awebrank.reports.export3;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.AwebrankApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.reports.AbstractReportPage;
import com.evdevel.awebrank.reports.HtmlReportUtils;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.reports.RowsReceiver;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.ISearchEngine4;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.MultipleDateOutputPanel;
import com.evdevel.awebrank.ui.reports.overview.OverviewRankReport;
import com.evdevel.htmlgenerator.Tag;
import com.evdevel.reports.AbstractReportGenerator;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;

import java.net.URL;
import java.util.AbstractList;
import java.util.Vector;
import java.util.logging.Level;

import org.jfree.chart.JFreeChart;

public class RankInTimeHtmlWriter extends AbstractReportPage
    implements RowsReceiver {

    /**
     * Dates of the current section, read as JulianDay by the header cells; replaced on every
     * setRows call.
     */
    private Vector dates;
    private static final String positionCellStyle =
        "current_rank_position_cell";

    public static final String timeHeaderCellStyle =
        "current_rank_in_time_content_section_table_cell_header";

    /**
     * Read from application storage in the constructor; together with columnsPerPage it decides
     * isPaged.
     */
    private boolean limitColumns;
    private int columnsPerPage;
    /**
     * Smallest percentage an evenly shared column may get before setRows switches to a fixed 40%
     * URL column.
     */
    private static final int minColumnWidth = 40;
    private int columnCount; // includes the first cell (urls)
    private int columnWidth;
    private int firstColumnWidth;
    /**
     * Index into dates of the first date shown in the table being built. addChart sets it to i *
     * columnsPerPage for each page, or to -1 when not paged, where the index windows ignore it.
     */
    private int pageStart;

    public RankInTimeHtmlWriter(AbstractReportGenerator generator) {
        super(generator);

        AwebrankApplication storage = Application.GetStorage();
        limitColumns = storage.getBoolean("RankInTimeLimitHtmlColumnNumber",
                                                true);
        columnsPerPage = storage.getInt(
                "kRankInTimeHtmlColumnNumber", 10);
        // A zero or negative stored value falls back to 10, which keeps the page-count division in
        // addChart from dividing by zero.
        if (columnsPerPage <= 0) {
            columnsPerPage = 10;
        }
    }

    @Override
    protected Tag buildRoot() {
        // Builds the header row: the URL cell, then one date cell for each date in the current
        // window. For 25 dates with 10 per page and pageStart 20, the window is dates 20 to 24.
        Tag root = Tag.CreateTableRowTag(
                "current_rank_content_section_table_header");

        root.add(headerCell(0));

        int startIndex = isPaged() ? pageStart : 0;
        int endIndex = isPaged() ? Math.min(pageStart + columnsPerPage,
                                                dates.size()) : dates.size();

        for (int i = startIndex; i < endIndex; i++) {
            // headerCell subtracts one again, so index i + 1 selects dates.get(i); index 0 is
            // reserved for the URL column.
            root.add(headerCell(i + 1));
        }

        return root;
    }

    private Tag headerCell(int idx) {
        Tag cell = Tag.CreateTableColumnTag();
        // Every header cell first gets the shared date width; the URL cell then has its width set
        // again to firstColumnWidth.
        HtmlReportUtils.setWidth(cell, columnWidth);

        if (idx == 0) {
            cell.add(LocalizedStrings.getString(resources,
                                                "cr.url"));
            cell.SetStyle(
                    "current_rank_content_section_table_cell_header " +
                    "current_rank_website_column");
            HtmlReportUtils.setWidth(cell, firstColumnWidth);
        } else {
            // The formatted date string is itself passed through LocalizedStrings before it is
            // shown.
            cell.add(
                LocalizedStrings.getString(resources,
                ReportUtils.formatDate(this.getSettings(),
                                       (JulianDay)dates.get(idx - 1))));
            cell.SetStyle(timeHeaderCellStyle);
        }

        return cell;
    }

    /**
     * Returns null; this report builds its position and change markup in createValueCell and
     * createChangeCell.
     */
    @Override
    protected Tag createPositionTag(int pos) {
        return null;
    }

    @Override
    protected Tag createChangeTag(int position) {
        return null;
    }

    /**
     * Returns css class for the table
     */
    @Override
    protected String getTableClassName() {
        return "current_rank_section_table";
    }

    @Override
    public void addChart(Integer engine, Integer query, AbstractList pages, JFreeChart chart) {
        ReportTemplate rankReport = getSettings();
        Tag column = Tag.CreateDivTag("content_section");
        contentMain.add(column);

        String engineUID = SearchEngineRegistry.getInstance().
                getSubEngineName(engine);
        Query q = rankReport.getQuery(query.intValue());

        if (!isPaged()) {
            // Not paged: one table covers all dates.
            pageStart = -1;
            column.add(createSearchEngineHeader(engineUID, q));
            Tag table = createTable(pages);
            if (table != null) {
                table.addAttribute("id", "section_table" + getTableCount());
                column.add(table);
            }
            column.add(createTopLink(rankReport));
        } else {
            // This is the ceiling of dates / columnsPerPage. For 25 dates and 10 per page, 25 / 10
            // is 2 and the remainder 0.5 is positive, so pageCount becomes 3 and the pages start
            // at 0, 10 and 20.
            int pageCount = (columnCount - 1) / columnsPerPage;
            if ((float) (columnCount - 1) / columnsPerPage - pageCount > 0) {
                pageCount++;
            }
            int lastPage = pageCount - 1;

            // Each page repeats the query header and the top link. Only the last page asks
            // createListTable to pad its header row.
            for (int i = 0; i <= lastPage; i++) {
                pageStart = i * columnsPerPage;
                column.add(createSearchEngineHeader(engineUID, q));
                Tag table = createListTable(pages, i == lastPage);
                if (table != null) {
                    table.addAttribute("id", "section_table" + getTableCount());
                    column.add(table);
                }
                column.add(createTopLink(rankReport));
            }
        }

        // The chart is added once, after all tables. A failure while creating it is logged at INFO
        // level with the engine, query and output path, and the tables already added stay in
        // place.
        try {
            if (chart != null) {
                column.add(createChart(rankReport,
                                   chart,
                                   q.GetName(),
                                   engineUID,
                                   true,
                                   false));
            }
        } catch (Exception e) {
            String message = LocalizedStrings.format(resources,
                    "html.chart.error", engineUID,
                    q.GetName(), getSettings().getOutputFilePath());
            AbstractApplication.log(Level.INFO, message, e);
        }

        contentMain.add(Tag.GetDivClearTag());
    }

    /**
     * Builds a one-cell table holding the section header: the query cell with its search URL and
     * optional result count, the table buttons, and the search-engine link. In paged mode addChart
     * calls it once per page.
     */
    private Tag createSearchEngineHeader(String engineUID, Query q) {
        ISearchEngine engine =
            SearchEngineRegistry.getInstance().getEngineBySubName(engineUID);
        String engineName =
            SearchEngineRegistry.getInstance().getDisplayName(engineUID);
        ReportTemplate rankReport = getSettings();

        URL queryURL = null;

        // Engines implementing ISearchEngine4 build the URL with GetQueryURL1. Any exception
        // leaves queryURL null, and the query cell then gets an empty string as its link.
        try {
            if (engine instanceof ISearchEngine4) {
                queryURL = ((ISearchEngine4) engine).GetQueryURL1(q, 0,
                    engineUID);
            } else {
                queryURL = engine.GetQueryURL(q, 0, engineUID);
            }
        } catch (Exception e) { }

        String results = null;
        // The count is looked up by the hash of the engine sub-name and the query ID, and is
        // appended only when positive. A null value fails on unboxing and, like any other
        // exception here, leaves results null.
        if (rankReport.isNoResults()) {
            try {
                Long val = rankReport.getCompetition(engineUID.hashCode(),
                                                     q.GetID());
                if (val > 0) {
                    results =  " (" + ReportUtils.formatLong(val, ",") + ")";
                }
            } catch (Exception e) { }
        }

        // Table header
        Tag headerTable = null;
        String pageUrl = null;
        Tag div = Tag.CreateDivTag(
                "current_rank_content_section_table_first_header_l");
        Tag right = Tag.CreateDivTag(
                "current_rank_content_section_table_first_header_r");
        div.add(right);

        right.add(
                HtmlReportUtils.buildQueryCell(
                        "current_rank_query",
                        "current_rank_query_link",
                        q,
                        queryURL != null? queryURL.toString() : "",
                        results,
                        rankReport.getColorMode(), this));

        right.add(createTableButtons());
        
        // The jump-list entry, and the page URL passed to the engine link, exist only when there
        // is a content index and a side bar. In paged mode an entry is added for every page.
        if ((contentIndex != null) && hasSideBar()) {
            pageUrl = addJumpList(engineName, Application.GetQueryPrintableDisplay(q));
        }

        right.add(createSearchEngineLink(engineUID, queryURL, pageUrl,
                                        "current_rank_searchengine",
                                        "current_rank_searchengine_link"));
        right.add(Tag.GetDivClearTag());

        headerTable = Tag.CreateTableTag(
            "current_rank_section_table_header");
        Tag row = Tag.CreateTableRowTag();
        Tag headerCell = Tag.CreateTableColumnTag();
        headerTable.add(row);
        row.add(headerCell);

        headerCell.add(div);
        return headerTable;
    }

    /**
     * Creates a table for a given query
     *
     * @param pages rows to display for the query
     * @return Tag table, or null if there are no rows
     */
    private Tag createTable(AbstractList pages) {
        return  createListTable(pages, false);
    }

    /**
     * Returns null for null pages; otherwise a table with the header row followed by one row per
     * entry in pages.
     */
    private Tag createListTable(AbstractList pages, boolean fillEmptyColumns) {
        if (pages == null) {
            return null;
        }

        Tag table = Tag.CreateTableTag("current_rank_section_table");

        Tag root = buildRoot();

        table.add(root);

        // On the last page of a paged section, blank cells pad the header row up to columnsPerPage
        // dates. With 25 dates, pageStart 20 and 10 per page, that is 20 + 10 - 25 = 5 blanks.
        // Only the header row is padded.
        if (fillEmptyColumns) {
            int startIndex = 0;
            int endIndex = pageStart +  columnsPerPage - dates.size();
            for (int i = startIndex; i < endIndex; i++) {
                Tag cell = Tag.CreateTableColumnTag();
                HtmlReportUtils.setWidth(cell, columnWidth);
                root.add(cell);
            }
        }

        fillRows(table, pages);

        return table;
    }

    private void fillRows(Tag table, AbstractList list) {
        if (list == null) {
            return;
        }

        int counter = 0;
        for (MultipleDateOutputPanel.MultipleDateRow r :
                (AbstractList<MultipleDateOutputPanel.MultipleDateRow>) list) {

            String rowClass = "current_rank_content_section_table_row";

            // Because of short-circuit evaluation, counter advances only when alternate colouring
            // is on. Rows 0, 2, 4 and so on then get the odd-row style.
            if (ReportPreferencesPanel.isUseReportAlternateColor()
                && (counter++ % 2) == 0)
            {
                rowClass = getOddRowStyle(rowClass);
            }

            Tag row = Tag.CreateTableRowTag(rowClass);
            table.add(row);

            row.add(getLinkCell(r.name, r.textColor,
                "current_rank_section_cell_value",
                "current_rank_website",
                "current_rank_section_table_first_cell_website_value_div"));


            // Uses the same window as buildRoot, so each value cell sits under its own date
            // header.
            int startIndex = isPaged() ? pageStart : 0;
            int endIndex = isPaged() ? Math.min(pageStart + columnsPerPage,
                                                    dates.size()) : dates.size();

            for (int i = startIndex; i < endIndex; i++) {
                Tag cell = createValueCell(i, r);
                row.add(cell);
            }
        }
    }

    /**
     * Creates a cell wrapping position & change, if any
     */
    private Tag createValueCell(int idx , MultipleDateOutputPanel.MultipleDateRow row) {
        // With change display off, the cell shows only the position. When the MultipleDateNotMatch
        // preference is set, a getPosition result of -3 yields an empty cell. The -3 test reads
        // getPosition, while the shown value comes from row.positions.
        if (!AbstractApplication.ShowChangeInMultipleDatePrintable()) {
            int pos = row.getPosition(idx);
            if (ReportPreferencesPanel.isMultipleDateNotMatch() &&
                 pos == -3) {
                return Tag.CreateTableColumnTag();
            }
            return createColumn(row.positions[idx]);
        } else {
            return createChangeCell(idx, row);
        }
    }

    /**
     * Creates content for a cell that shows the rank position and a change
     * indicator.
     *
     * @param idx index of the date column
     * @param row row holding the positions
     * @return the wrapping cell
     */
    private Tag createChangeCell(int idx , MultipleDateOutputPanel.MultipleDateRow row) {
        int currentRank = row.getPosition(idx);
        if (ReportPreferencesPanel.isMultipleDateNotMatch() &&
            currentRank == -3) {
            return Tag.CreateTableColumnTag();
        }

        Tag table = Tag.CreateTableTag("table_change");
        Tag tr = Tag.CreateTableRowTag();
        table.add(tr);

        Tag position, change;

        int rank = row.positions[idx];
        // idx is an absolute date index, so on a later page the first column still compares with
        // the previous page's last date. Only the very first date uses -2 as its predecessor.
        int previousRank = (idx == 0) ? -2 : row.positions[idx - 1];
        boolean highLightPosition = ReportUtils.isPositionHighlighted(rank, previousRank, getSettings());
        String posClass = positionCellStyle;
        if (highLightPosition) {
            posClass += " high_light_style";
        }

        position = Tag.CreateTableColumnTag(posClass);

        // A negative rank shows a non-breaking space instead of a number, but can still get a
        // change icon.
        boolean isValid = rank >= 0;

        if (isValid) {
            position.add(ReportUtils.formatIndex(rank));
        } else {
            position.AddHtmlCode("&nbsp;");
        }

        tr.add(position);

        String changeClass = "table_change_icon_cell table_change_text_cell";
        if (highLightPosition) {
            changeClass += " high_light_style";
        }
        change = Tag.CreateTableColumnTag(changeClass);

        int type = OverviewRankReport.getRankChangeType(rank, previousRank);
        Tag img = createChangeIcon(getSettings(), type);

        if (img != null) {
            change.add(img);
        }

        // A change figure follows only a valid previous rank. With both ranks valid it is the
        // absolute difference, so 4 then 7 gives 3. When the current rank is negative it is
        // previousRank + 1, so 4 gives 5. A zero difference prints nothing.
        if (previousRank >= 0) {
            int diff = -1;
            if (rank >= 0) {
                diff = Math.abs(rank - previousRank);
            } else {
                diff = previousRank + 1;
            }
            if (diff > 0) {
                change.AddHtmlCode(String.valueOf(diff));
            }
        }

        tr.add(change);
        // The two-cell change table is wrapped in one outer cell so it fills a single date column.
        Tag wrap = Tag.CreateTableColumnTag();
        wrap.add(table);
        return wrap;
    }

	/**
	 * Stores the section's dates and sizes the columns in percent. count is all columns, or
	 * columnsPerPage + 1 when paging will apply. If an even share is below 40, the URL column gets
	 * 40 and the date columns split 60. With 10 dates, 100 / 11 is 9, so each date gets 60 / 10 =
	 * 6. With 1 date, 100 / 2 = 50 and both columns get 50. No dates gives count 1 and a share of
	 * 100, so 60 / (count - 1) is never reached with zero.
	 */
	public void setRows(Vector dates) {
        this.dates = dates;
        this.columnCount = this.dates.size() + 1; // includes the urls cell
        int count = columnCount;
        // limit the output only if there are too many columns and the option is
        // enabled.
        if (limitColumns && (columnCount -1 > columnsPerPage)) {
            count = columnsPerPage + 1;
        }

        columnWidth = 100 / count;
        if (columnWidth < minColumnWidth) {
            columnWidth = 60 / (count - 1);
            firstColumnWidth = minColumnWidth;
        } else {
            firstColumnWidth = columnWidth;
        }

    }

    /**
     * True only when limiting is on and there are more dates than columnsPerPage. It reads
     * columnCount, so it is meaningful only after setRows.
     */
    private boolean isPaged() {
        if (!limitColumns) {
            return false;
        } else {
            if (columnCount -1 > columnsPerPage) {
                return true;
            }
        }

        return false;
    }
}
