/*
 * Renders the overview rank report as HTML: each section built by addRow holds a visibility
 * summary table, a header row of ranking columns and one data row per input set, plus optional net
 * gain/loss rows. The constructor fixes the column widths in percent and whether wide sections are
 * split into pages of at most maxHtmlColumns ranking columns. addRow sets the shared columnOffset
 * before each page, and buildRoot, createDataRow and buildNetGainLossRows all read it to keep only
 * that page's columns, so header and data cells stay aligned. AddFooter adds the combined
 * one-table section when that setting is on, then the visibility content, the legend and the
 * footer. Each rank cell pairs a position link with a change icon and, when comparison data exist,
 * the move distance.
 */
package com.evdevel.awebrank.reports.overview;

import com.evdevel.ApplicationBase2;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainRow;
import com.evdevel.awebrank.db.OverviewRankData;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.CategoryManager;
import com.evdevel.awebrank.project.QueryCategory;
import com.evdevel.awebrank.reports.AbstractReportPage;
import com.evdevel.awebrank.reports.HtmlReportUtils;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.ISearchEngine4;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.reports.overview.OverviewRankReport;
import com.evdevel.awebrank.ui.reports.overview.rows.InputSet;
import com.evdevel.awebrank.ui.reports.overview.rows.QueryRow;
import com.evdevel.awebrank.ui.reports.overview.rows.RowSource;
import com.evdevel.awebrank.ui.reports.overview.rows.ValueRow;
import com.evdevel.htmlgenerator.Tag;
import com.evdevel.util.LocalizedStrings;

import java.awt.Color;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class OverviewHtmlReport extends AbstractReportPage
{
    // ----------------------------------------
    // Declaration of css classes
    // ----------------------------------------		

    private static final String POSITION_CELL = "overview_position_cell";
    private static final String FIRST_CELL_VALUE = "overview_section_table_first_cell_value";
    private static final String EXTRA_COLUMN = "overview_section_extra_column";
    private static final String EXTRA_VALUE = "overview_section_extra_value";
    private static final String VISIBILITY_TABLE = "overview_old_visibility_table";
    private static final String VISIBILITY_TABLE_FIRST_ROW = "overview_old_visibility_table_first_row";
    private static final String VISIBILITY_TABLE_FIRST_SE_ROW = "overview_old_visibility_table_first_se_row";
    private static final String HEADER_KEYWORD = "overview_section_table_header_keyword";
    private static final String HEADER_SE = "overview_section_table_header_se";
    private static final String HEADER_SE_LINK = "overview_section_table_header_se_link";
    private static final String HEADER_WEBSITE = "overview_section_table_header_website";
    private static final String HEADER_WEBSITE_LINK = "overview_section_table_header_website_link";
    private static final String VISIBILITY_TABLE_ROW = "overview_old_visibility_table_row";
    private static final String VISIBILITY_TABLE_CELL = "overview_old_visibility_table_cell";
    private static final String EMPTY_COLUMN = "overview_section_table_empty_column";
    private static final String PAGE_RANK_COLUMNS = "overview_page_rank_columns";
    private static final String TABLE_LEGEND = "overview_table_legend";
    private static final String CELL_TABLE_LEGEND = "overview_cell_table_legend";
    private static final String SECOND_ROW_CELL_LEGEND = "overview_second_row_cell_legend";
    private static final String SECOND_ROW_CELL_TABLE_LEGEND = "overview_second_row_cell_table_legend";
    private static final String NET_GAIN_LOSS_ROW = "overview_net_gain_loss_row";
    private static final String NET_GAIN_LOSS_FIRST_CELL = "overview_net_gain_loss_first_cell";
    protected static final String FIRST_SINGLE_HEADER = "overview_content_section_table_first_single_header";
    protected static final String SECTION_TABLE_HEADER = "overview_content_section_table_header";
    protected static final String SECTION_TABLE = "overview_section_table";
    protected static final String SECTION_TABLE_CAPTION = "overview_content_section_table_caption";
    protected static final String FIRST_HEADER = "overview_content_section_table_first_header";
    protected static final String SECTION_TABLE_ROW = "overview_content_section_table_row";
    protected static final String FIRST_ROW_SECTION_URL = "overview_first_row_section_url";
    protected static final String FIRST_ROW_SECTION_URL_LINK = "overview_first_row_section_url_link";
    protected static final String WEBSITE = "overview_website";
    protected static final String SEARCHENGINE = "overview_searchengine";
    protected static final String SEARCHENGINE_LINK = "overview_searchengine_link";
    protected static final String CONTENT_MAIN = "overview_content_main";
    protected static final String OPEN_IN_BROWSER_LINK = "overview_open_in_browser_link";

    /**
     * Resolved once, at class initialization, rather than per report; the trailing non-breaking
     * space separates it from the item name or link that createVisibilityFirstRow appends after
     * it.
     */
    private static final String VISIBILITY_FOR = LocalizedStrings.getString(resources, "visibility.for") + "&nbsp;";
    protected static final String TABLE_COLUMN_DIV = "overview_table_column_div";
    protected static final String FIRST_HEADER_LEFT = "overview_content_section_table_first_header_l";
    protected static final String FIRST_HEADER_RIGHT = "overview_content_section_table_first_header_r";
    protected static final String INPUT = "overview_input";
    protected static final String WEBSITE_VALUE_DIV = "overview_section_table_first_cell_website_value_div";

    // minimum column width, in percent
    private static final int MIN_COLUMN_WIDTH = 30;
    /**
     * Width in percent of the leading label column: 30 when the even share would fall below
     * MIN_COLUMN_WIDTH, otherwise equal to columnWidth. buildRoot halves it in one-table mode to
     * make room for the extra column.
     */
    private int firstColumnWidth;

    /**
     * columnCount is the label column plus every ranking column plus the selected extra columns;
     * columnWidth is the percent width given to each header cell after the first.
     */
    private int columnCount, columnWidth;

    /**
     * When true, createRankCell shows a change icon for every cell that has one, followed by the
     * move distance; when false, only unranked cells get an icon.
     */
    private boolean hasRankChange;

    // html columns
    private boolean limitHtmlColumns;
    /**
     * Read from application storage in the constructor; zero or negative stored values fall back
     * to 10 ranking columns per page.
     */
    private int maxHtmlColumns;
    /**
     * Index of the first ranking column of the page being built, or -1 for an unpaged section.
     * Column i is kept only when columnOffset <= i < columnOffset + maxHtmlColumns, so this must
     * be set before buildRoot, createDataRow or buildNetGainLossRows runs for a section.
     */
    private int columnOffset;
    /**
     * Shared by createCachedUrlCell, which keys it by search engine id, and createQueryCell, which
     * looks up by query display text; it is created lazily and never cleared, so cached cells
     * persist for the life of this report object.
     */
    private HashMap cellCache;

    /**
     * Static and lazily created by getPercentFormat, so one instance serves every report of this
     * class.
     */
    private static NumberFormat percentFormat;

    public OverviewHtmlReport(OverviewReport report) throws Exception
    {
        super(report);
        // One slot for the label column plus one per secondary item; each secondary item becomes a
        // ranking column.
        columnCount = ((OverviewReport) this.report).getSecondaryItems().size() + 1;
        int secondaryCount = getSettings().getSelectedColumnCount();
        // Selected extra columns also take a share of the width split.
        columnCount += secondaryCount;

        ApplicationBase2 storage = Application.GetStorage();
        // Paging is on by default and caps the ranking columns per section at maxHtmlColumns.
        limitHtmlColumns = storage.getBoolean("OverviewLimitHtmlColumnNumber", true);
        maxHtmlColumns = storage.getInt("OverviewHtmlColumnNumber", 10);
        if (maxHtmlColumns <= 0)
        {
            maxHtmlColumns = 10;
        }

        // When paging will apply, widths are computed for one page: its ranking columns, the label
        // column and the selected columns. With 10 per page, 15 ranking columns and 2 selected
        // columns, columnCount is 18, 17 > 10, so columns becomes 13.
        int columns = columnCount;
        if (limitHtmlColumns && (columnCount - 1) > maxHtmlColumns)
        {
            columns = maxHtmlColumns + 1 + secondaryCount;
        }

        // Integer percent split; with 13 columns this gives 7, below the 30 percent minimum, so
        // the branch below applies.
        columnWidth = 100 / columns;
        // Under the minimum, the first column is fixed at 30 and the remaining 70 is split among
        // the others, 70 / 12 = 5 for 13 columns. The branch needs at least 4 columns, since 100 /
        // 3 is 33, so columns - 1 is never zero here.
        if (columnWidth < MIN_COLUMN_WIDTH)
        {
            columnWidth = 70 / (columns - 1);
            firstColumnWidth = 30;
        } else
        {
            firstColumnWidth = columnWidth;
        }
        ReportTemplate settings = getSettings();
        hasRankChange = settings.isComparisonEnabled()
                && settings.getPrevDayRef() != -1;
    }

    //--------------------------------------------
    // Add<TargetOutput>Section methods
    //--------------------------------------------

    @Override
    public void addRow(RowSource input, DomainRow row, AbstractList rows)
    {
        // Nothing is emitted in save-without-prompt mode or for a null row list; in that mode
        // AddFooter adds the no-data message.
        if (!report.isSaveWithoutPrompt() && rows != null)
        {
            Tag sectionDiv = Tag.CreateDivTag("content_section");

            // adds the section title for organize by search engine/sites + site data
            if (row != null)
            {
                // In one-table mode input is null here because AddFooter passes null; the
                // visibility table then uses the generic selected-items row, which does not read
                // input.
                Tag visibilityTable = createVisibilityTable(input, row);
                if (visibilityTable != null)
                {
                    sectionDiv.add(visibilityTable);
                }
            }
            boolean organizeByCategories = getSettings().isOrganizeByCategories();

            // An unpaged section gets one header and one table holding every ranking column.
            if (!isSectionPaged())
            {
                // -1 turns off the column filter in buildRoot, createDataRow and
                // buildNetGainLossRows.
                columnOffset = -1;
                // hasLink true lets createSectionHeader add a sidebar jump anchor for this
                // section.
                Tag header = createSectionHeader(input, false, true, getRoot());
                if (header != null)
                {
                    sectionDiv.add(header);
                }

                // createTableForRows passes no padding flag, because an unpaged table already has
                // all its columns.
                Tag table = createTableForRows(rows, organizeByCategories);
                sectionDiv.add(table);
                sectionDiv.add(createTopLink(getSettings()));
            } else
            {
                // This is the page count, computed as the ceiling of the ranking column count /
                // maxHtmlColumns. With 23 ranking columns and 10 per page, m starts at 2 and the
                // nonzero fraction raises it to 3.
                int rankColumns = ((OverviewReport) report).getSecondaryItems().size();
                int m = rankColumns / maxHtmlColumns;
                // The float comparison detects a remainder; with 20 columns and 10 per page the
                // fraction is 0 and m stays 2.
                if ((float) rankColumns / maxHtmlColumns - m > 0)
                {
                    m++;
                }

                // If rankColumns is 0, m is 0 and the loop adds nothing, leaving sectionDiv with
                // only the visibility table.
                int maxI = m - 1;

                for (int i = 0; i <= maxI; i++)
                {
                    // Page i covers ranking columns i * max through i * max + max - 1, for example
                    // 10 to 19 for i = 1 with 10 per page.
                    columnOffset = i * maxHtmlColumns;
                    // Only the first page gets the single-header style and the jump anchor, so the
                    // sidebar lists each section once.
                    Tag header = createSectionHeader(input, i == 0, i == 0, getRoot());
                    if (header != null)
                    {
                        sectionDiv.add(header);
                    }
                    // The last-page flag reaches buildSectionTable as hasPageRank, which adds
                    // padding cells there; earlier pages are full and need none.
                    Tag table = createCategorizedTable(rows, organizeByCategories,
                            i == maxI);
                    sectionDiv.add(table);
                    sectionDiv.add(createTopLink(getSettings()));

                    header = null;
                }
            }
            // contentMain is created in initLayout, which must have run before the first addRow.
            contentMain.add(sectionDiv);
        }
    }

    @Override
    public void AddFooter()
    {
        ReportTemplate settings = getSettings();
        // In one-table mode every input set is rendered as one final section built from the
        // report's combined result table and sorted rows, with no single input item.
        if (settings.isOverviewOneTable())
        {
            OverviewReport report = (OverviewReport) this.report;
            addRow(null, report.getResultTable(), report.getSortedRows());
        }
        // Save-without-prompt mode shows only the no-data message and skips the visibility content
        // and legend; the footer is added in both cases.
        if (this.report.isSaveWithoutPrompt())
        {
            ReportUtils.addNoDataMessage(this);
        } else
        {
            Collection collectionItems = this.report.getItems();
            if (collectionItems != null)
            {
                Tag collectionSection = HtmlReportUtils.buildVisibilityContent(this, collectionItems,
                        settings);
                // Position 0 places the visibility block inside mainContainer; any other value
                // hands it to the document body directly.
                if (settings.getVisibilityPosition() == 0)
                {
                    mainContainer.add(collectionSection);
                } else
                {
                    htmlDocument.addBodyObject(collectionSection);
                }
            }
            addLegend();
        }
        HtmlReportUtils.addFooter(htmlDocument, settings);
    }

    @Override
    protected void addLegend()
    {
        // With the legend setting off, nothing is added and legendTable is not assigned here.
        if (!getSettings().isShowLegend())
        {
            return;
        }
        // add report legend
        legendTable = Tag.CreateTableTag(TABLE_LEGEND);
        contentMain.add(legendTable);
        // add icon legend
        legendTable.add(createIconLegendRow());
        // add second row legend
        legendTable.add(createSecondRowLegend());
    }

    @Override
    public void AddNoDataMessage()
    {
        Tag noDataTag = HtmlReportUtils.buildNoDataMessage(getSettings());
        htmlDocument.addBodyObject(noDataTag);
    }

    //--------------------------------------------
    // Layout methods
    //--------------------------------------------

    // builds the html structure, initializing main editable tags.
    @Override
    protected void initLayout()
    {
        // Builds the content div, an optional sidebar with a content index for jump links, then
        // the main content div and a clearing div; the sidebar is added before contentMain.
        contentDiv = Tag.CreateDivTag("content");
        htmlDocument.addBodyObject(contentDiv);

        boolean hasSideBar = hasSideBar();
        // One-table mode has a single section, so it gets no sidebar even when hasSideBar() is
        // true; createSectionHeader also makes no anchors in that mode.
        if (!hasSideBar || getSettings().isOverviewOneTable())
        {
            contentMain = Tag.CreateDivTag("content_main_nosidebar");
        } else
        {
            sideBar = Tag.CreateDivTag("side_bar");
            contentDiv.add(sideBar);

            // create content index where headings will be listed
            if (hasSideBar)
            {
                contentIndex = Tag.CreateDivTag("content_index");
                contentIndex.add(" ");
                sideBar.add(contentIndex);
            }
            contentMain = Tag.CreateDivTag("content_main");
        }
        contentDiv.add(contentMain);
        contentDiv.add(Tag.GetDivClearTag());
    }

    @Override
    protected Tag buildRoot()
    {
        // Builds one header row: a blank label column, the extra-column title in one-table mode,
        // one header per selected extra column, then one header per secondary item kept by the
        // columnOffset filter. Paged tables call this again so the filter reflects the current
        // page.
        Tag root = Tag.CreateTableRowTag(SECTION_TABLE_HEADER);

        ReportTemplate settings = getSettings();
        boolean hasExtraColumn = settings.isOverviewOneTable();

        Tag emptyCol = Tag.CreateTableColumnTag(EMPTY_COLUMN);
        // In one-table mode the label width is split evenly with the extra column; with
        // firstColumnWidth 30 each gets 15.
        if (!hasExtraColumn)
        {
            HtmlReportUtils.setWidth(emptyCol, firstColumnWidth);
        } else
        {
            HtmlReportUtils.setWidth(emptyCol, firstColumnWidth / 2);
        }
        root.add(emptyCol);
        if (hasExtraColumn)
        {
            Tag extraColumn = Tag.CreateTableColumnTag(EXTRA_COLUMN);
            String title = "";
            // The title names what the extra column lists: input types 0, 1 and 2 pick the search
            // engine, query and URL resource strings; any other type leaves the title empty.
            switch (settings.getOverviewInputType())
            {
                case 0:
                {
                    title = resources.getString("cr.se");
                    break;
                }
                case 1:
                {
                    title = resources.getString("query.title");
                    break;
                }
                case 2:
                {
                    title = resources.getString("cr.url");
                    break;
                }
            }
            extraColumn.add(title);
            HtmlReportUtils.setWidth(extraColumn, firstColumnWidth / 2);
            root.add(extraColumn);
        }
        // columnIndexes comes from the base class; for indexes 0 to 5 each gives one header cell
        // here and one matching value cell in createDataRow, in the same order.
        if (columnIndexes != null && columnIndexes.length > 0)
        {
            Tag pageRankCell = null;
            for (int i = 0; i < columnIndexes.length; i++)
            {
                pageRankCell = createPageRankHeader(columnIndexes[i]);
                root.add(pageRankCell);
            }
        }

        ArrayList secondaryItems = ((OverviewReport) report).getSecondaryItems();
        // A null list yields a header with only the leading columns.
        if (secondaryItems == null)
        {
            return root;
        }

        Tag headerCell;
        boolean headerCellFirst = settings.isOverviewOneTable();
        int i = 0;
        int maxI = columnOffset + maxHtmlColumns;
        for (
                Iterator it = secondaryItems.iterator(); it.hasNext();)
        {
            RowSource item = (RowSource) it.next();
            // Skips items outside the current page; with columnOffset 10 and 10 per page, items 10
            // through 19 are kept. i still advances on skipped items so positions match the rank
            // data indexes used in createDataRow.
            if (columnOffset >= 0 && !(i < maxI && columnOffset <= i))
            {
                i++;
                continue;
            }
            headerCell = createHeaderCell(item, headerCellFirst);
            if (headerCell != null)
            {
                root.add(headerCell);
            }
            i++;
        }

        return root;
    }

    @Override
    protected Tag createPositionTag(int posIndex)
    {
        // Returns no tag; position and change are drawn together by createRankCell for each
        // ranking cell.
        return null;
    }

    @Override
    protected Tag createChangeTag(int posIndex)
    {
        // Returns no tag, for the same reason as createPositionTag: the change is part of the cell
        // that createRankCell builds.
        return null;
    }

    private ArrayList addNetGainLossRows(ArrayList target, AbstractList inputSets)
    {
        // Net rows are added only when the gain/loss setting is on; otherwise target is returned
        // unchanged, possibly null.
        if (getSettings().isShowGainLoss())
        {
            if (target == null)
            {
                target = new ArrayList();
            }
            // buildNetGainLossRows appends to the list it receives, so a non-null target from the
            // caller is filled in place.
            target = buildNetGainLossRows(target, inputSets);
        }
        return target;
    }

    private ArrayList buildNetGainLossRows(ArrayList target, AbstractList inputSets)
    {
        ReportTemplate settings = getSettings();
        // inputSets must be non-empty. The first set fixes how many ranking columns are summed,
        // and every set's rank data is indexed up to that count, so all sets need at least that
        // many entries.
        InputSet first = (InputSet) inputSets.get(0);
        if (first == null)
        {
            return target;
        }
        OverviewRankData[] firstRankData = first.getRankData();
        if (firstRankData == null)
        {
            return target;
        }
        int rankDataCount = firstRankData.length;

        // Three rows are built: a blank spacer row, a row summing position changes, and a row
        // giving improved minus worsened entries; each gets cells in the same column order as the
        // data rows.
        Tag currRow = Tag.CreateTableRowTag();
        Tag emptyCell = Tag.CreateTableColumnTag();
        // One spacer tag is reused for every empty cell in all three rows.
        emptyCell.AddHtmlCode("&nbsp;");

        Tag netGainRow = Tag.CreateTableRowTag(NET_GAIN_LOSS_ROW);
        Tag netLossRow = Tag.CreateTableRowTag(NET_GAIN_LOSS_ROW);

        currRow.add(Tag.CreateTableColumnTag());

        Tag netGainCell = Tag.CreateTableColumnTag(NET_GAIN_LOSS_FIRST_CELL);
        netGainRow.add(netGainCell);
        // The labels come from ReportUtils.overviewLabel, selected by row index 0 or 1, by whether
        // grouping is 0, and by the input type.
        netGainCell.add(ReportUtils.overviewLabel(0, settings.getGrouping() == 0, settings.getOverviewInputType()));

        Tag netLossCell = Tag.CreateTableColumnTag(NET_GAIN_LOSS_FIRST_CELL);
        netLossRow.add(netLossCell);
        netLossCell.add(ReportUtils.overviewLabel(1, settings.getGrouping() == 0, settings.getOverviewInputType()));

        // Spacers fill the extra column and every selected extra column so the sums sit under
        // their ranking columns.
        if (settings.isOverviewOneTable())
        {
            currRow.add(emptyCell);
            netGainRow.add(emptyCell);
            netLossRow.add(emptyCell);
        }

        if (columnIndexes != null && columnIndexes.length > 0)
        {
            for (int i = 0; i < columnIndexes.length; i++)
            {
                currRow.add(emptyCell);
                netGainRow.add(emptyCell);
                netLossRow.add(emptyCell);
            }
        }

        int i = 0;
        int maxI = columnOffset + maxHtmlColumns;
        for (i = 0; i < rankDataCount; i++)
        {
            // Same page filter as buildRoot; the spacer row gains one cell for each kept column.
            if (columnOffset >= 0 && !(i < maxI && columnOffset <= i))
            {
                continue;
            }
            int gain = 0;
            int loss = 0;
            int netGainLoss = 0;
            int change = 0, currPos, prevPos;
            Iterator it = inputSets.iterator();
            InputSet currList = null;
            while (it.hasNext())
            {
                currList = (InputSet) it.next();
                OverviewRankData data = currList.getRankData()[i];
                // Null entries and entries with a negative current or previous position are left
                // out of both the sum and the counts.
                if (data == null)
                {
                    continue;
                }
                currPos = data.GetPosition();
                prevPos = data.GetPrevPosition();
                if (currPos < 0 || prevPos < 0)
                {
                    continue;
                }
                // The sign is flipped so a move to a smaller position number counts as positive: 8
                // to 5 gives +3. Two sets moving 8 to 5 and 10 to 12 sum to +1, with gain 1 and
                // loss 1.
                change = -1 * (currPos - prevPos);
                netGainLoss += change;
                // An unchanged entry adds 0 to the sum and counts as neither gain nor loss.
                if (change == 0)
                {
                    continue;
                }
                if (change > 0)
                    gain++;
                else
                    loss++;
            }

            currRow.add(emptyCell);

            Tag rankCell = Tag.CreateTableColumnTag();
            netGainRow.add(rankCell);
            rankCell.add(ReportUtils.formatSignedCount(netGainLoss));

            rankCell = Tag.CreateTableColumnTag();
            netLossRow.add(rankCell);
            // For the two-set example this cell shows the formatted value of 0, while the first
            // summary row shows that of 1.
            rankCell.add(ReportUtils.formatSignedCount(gain - loss));
        }

        // The spacer goes first, so the summary rows follow the data rows after a blank row.
        target.add(currRow);
        target.add(netGainRow);
        target.add(netLossRow);
        return target;
    }

    /**
     * Builds one legend row holding a nested table with six cells, each a classpath icon image
     * followed by its localized label.
     */
    private Tag createIconLegendRow()
    {
        ReportTemplate settings = getSettings();
        Tag row = Tag.CreateTableRowTag();

        Tag iconTable = Tag.CreateTableTag();
        Tag cell = Tag.CreateTableColumnTag();
        cell.add(iconTable);
        row.add(cell);

        Tag iconRow = Tag.CreateTableRowTag();
        iconTable.add(iconRow);

        cell = Tag.CreateTableColumnTag(CELL_TABLE_LEGEND);
        iconRow.add(cell);
        String addedLabel = LocalizedStrings.getString(resources, "kw.analysis.added");
        cell.add(createIconCell(settings, "com/evdevel/ui/images/added.png", addedLabel));
        cell.add(addedLabel);

        cell = Tag.CreateTableColumnTag(CELL_TABLE_LEGEND);
        iconRow.add(cell);
        String dropLabel = LocalizedStrings.getString(resources, "current.filter.dropped");
        cell.add(createIconCell(settings, "com/evdevel/ui/images/dropped.png", dropLabel));
        cell.add(dropLabel);

        cell = Tag.CreateTableColumnTag(CELL_TABLE_LEGEND);
        iconRow.add(cell);
        String upLabel = LocalizedStrings.getString(resources, "current.filter.up");
        cell.add(createIconCell(settings, "com/evdevel/ui/images/moved-up.png", upLabel));
        cell.add(upLabel);

        cell = Tag.CreateTableColumnTag(CELL_TABLE_LEGEND);
        iconRow.add(cell);
        String downLabel = LocalizedStrings.getString(resources, "current.filter.down");
        cell.add(createIconCell(settings, "com/evdevel/ui/images/moved-down.png", downLabel));
        cell.add(downLabel);

        cell = Tag.CreateTableColumnTag(CELL_TABLE_LEGEND);
        iconRow.add(cell);
        String neutralLabel = LocalizedStrings.getString(resources, "not.changed");
        cell.add(createIconCell(settings, "com/evdevel/ui/images/notchanged.png", neutralLabel));
        cell.add(neutralLabel);

        cell = Tag.CreateTableColumnTag(CELL_TABLE_LEGEND);
        iconRow.add(cell);
        String notUpdatedLabel = LocalizedStrings.getString(resources, "not.updated");
        cell.add(createIconCell(settings, "com/evdevel/ui/images/notupdated.png", notUpdatedLabel));
        cell.add(notUpdatedLabel);

        return row;
    }

    /**
     * Shows a worked sample in the layout createRankCell produces: position 10, the moved-down
     * icon and distance 2, followed by the explanatory legend text.
     */
    private Tag createSecondRowLegend()
    {
        Tag row = Tag.CreateTableRowTag(SECOND_ROW_CELL_LEGEND);

        Tag parentCell = Tag.CreateTableColumnTag(CELL_TABLE_LEGEND);
        row.add(parentCell);

        Tag cellsTable = Tag.CreateTableTag(SECOND_ROW_CELL_TABLE_LEGEND);
        parentCell.add(cellsTable);

        Tag cellsTableRow = Tag.CreateTableRowTag();
        cellsTable.add(cellsTableRow);

        Tag cell = Tag.CreateTableColumnTag(CELL_TABLE_LEGEND);
        cellsTableRow.add(cell);
        cell.add("10");
        cell.add(createIconCell(getSettings(), "com/evdevel/ui/images/moved-down.png", null));
        cell.add("2");
        cell.AddHtmlCode("&nbsp;");
        cell.add(LocalizedStrings.getString(resources, "legend.message"));

        return row;
    }

    // checks if the current section needs to be splitted in multiple sections
    // with a limited number of columns
    private boolean isSectionPaged()
    {
        // With paging on and 10 per page, 11 ranking columns and no selected columns give
        // columnCount 12, and 11 > 10 makes the section paged; selected extra columns count too,
        // since columnCount includes them.
        if (!limitHtmlColumns)
        {
            return false;
        }
        if (columnCount - 1 > maxHtmlColumns)
        {
            return true;
        }
        return false;
    }

    /**
     * Builds one data row: the row item's label cell, the extra-column cell in one-table mode, a
     * cell for each selected extra column, then one rank cell per ranking column on the current
     * page.
     */
    private Tag createDataRow(InputSet input, String rowClass)
    {
        Tag row = Tag.CreateTableRowTag(rowClass);
        ReportTemplate settings = getSettings();

        // add first column cell
        RowSource rowInput = input.getRowInput();
        String content = ReportUtils.getItemDisplayText(rowInput, false);
        Tag inputCell = null;
        // Kind 0 cells come from the per-id cache, so rows with the same search engine id share
        // one cell tag; kind 1 gives a query cell and kind 2 a website link cell. Any other kind
        // leaves inputCell null.
        switch (rowInput.getKind())
        {
            case 0:
            {
                inputCell = createCachedUrlCell(rowInput.getRowId(),
                        FIRST_CELL_VALUE, FIRST_CELL_VALUE);
                break;
            }
            case 1:
            {
                inputCell = createQueryCell((Query) rowInput.getSource(),
                        FIRST_CELL_VALUE);
                break;
            }
            case 2:
            {
                inputCell = getLinkCell(content,
                        ReportUtils.getItemColor(rowInput), FIRST_CELL_VALUE, WEBSITE, WEBSITE_VALUE_DIV);
                break;
            }
        }
        row.add(inputCell);

        // this is secondary -> add extra column
        if (settings.isOverviewOneTable())
        {
            row.add(createExtraCell(input));
        }

        if (columnIndexes != null && columnIndexes.length > 0)
        {
            DomainPage domainPage = null;
            Tag header = null;
            for (int i = 0; i < columnIndexes.length; i++)
            {
                // Indexes 0 to 3 give domain rank cells, 4 a value count and 5 a query priority,
                // matching the headers createPageRankHeader made for the same indexes in
                // buildRoot.
                switch (columnIndexes[i])
                {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    {
                        domainPage = null;
                        // The domain page comes from the row item when that is a DomainPage,
                        // otherwise from the column item's source, which must then be a DomainPage
                        // or the cast fails.
                        if (rowInput.getSource() instanceof DomainPage)
                        {
                            domainPage = (DomainPage) rowInput.getSource();
                        } else
                        {
                            domainPage = (DomainPage) input.getInput().getSource();
                        }
                        header = null;
                        // Each of the four indexes is also passed as the last argument, so the
                        // index and the rank type always match.
                        if (columnIndexes[i] == 0)
                        {
                            header = createDomainRankColumn(settings, columnIndexes[i],
                                    domainPage, 0);
                        } else if (columnIndexes[i] == 1)
                        {
                            header = createDomainRankColumn(settings, columnIndexes[i],
                                    domainPage, 1);
                        } else if (columnIndexes[i] == 2)
                        {
                            header = createDomainRankColumn(settings, columnIndexes[i],
                                    domainPage, 2);
                        } else if (columnIndexes[i] == 3)
                        {
                            header = createDomainRankColumn(settings, columnIndexes[i],
                                    domainPage, 3);
                        }
                        row.add(header);
                        break;
                    }
                    case 4:
                    {
                        Tag impCell = Tag.CreateTableColumnTag();
                        long impValue = 0;
                        // Input type 0 rows are read as QueryRow and every other type as ValueRow;
                        // a row of another class fails the cast.
                        if (settings.getOverviewInputType() == 0)
                        {
                            impValue = ((QueryRow) rowInput).getValue();
                        } else
                        {
                            impValue = ((ValueRow) rowInput).getValue();
                        }
                        impCell.add(Long.toString(impValue));
                        row.add(impCell);
                        break;
                    }
                    case 5:
                    {
                        Tag priorityCell = Tag.CreateTableColumnTag();
                        int priorityValue = 0;
                        Query query = null;
                        // For input types 0 and 2 the row item is the QueryRow that holds the
                        // query; otherwise the column item is.
                        if (settings.getOverviewInputType() == 2
                                || settings.getOverviewInputType() == 0)
                        {
                            query = (Query) ((QueryRow) rowInput).getSource();
                        } else
                        {
                            query = (Query) ((QueryRow) input.getInput()).getSource();
                        }
                        priorityValue = query.GetPriority();
                        priorityCell.add(Integer.toString(priorityValue));
                        row.add(priorityCell);
                        break;
                    }
                }
            }
        }

        // add ranking cells
        OverviewRankData[] rankData = input.getRankData();
        Tag rankCell;

        // Same page filter as buildRoot, applied to rank data positions, so each kept cell lines
        // up with its header.
        int maxI = columnOffset + maxHtmlColumns;

        for (int j = 0; j < rankData.length; j++)
        {
            if (columnOffset >= 0 && !(j < maxI && columnOffset <= j))
            {
                continue;
            }
            rankCell = createRankCell(rankData[j]);

            row.add(rankCell);
        }
        return row;
    }

    /**
     * Returns a wrapper column holding a one-row table with a position cell and a change cell;
     * their links point to the search results page for the entry when rank data are present.
     */
    private Tag createRankCell(OverviewRankData serpData)
    {
        Tag posAndChangeTable = Tag.CreateTableTag("table_change");
        Tag row = Tag.CreateTableRowTag();
        posAndChangeTable.add(row);

        boolean isHighlighted = ReportUtils.isOverviewHighlighted(serpData,
                getSettings());
        // build position cell

        URL url = null;
        if (serpData != null)
        {
            url = ReportUtils.getSearchPageUrl(serpData.GetSEId(), serpData.GetAttachedQuery(),
                    serpData.GetPage() + 1);
        }

        // A missing search page address becomes an empty href for every link in this cell.
        String linkURL = (url == null ? "" : url.toString());

        Color changeColor = null;
        // Change colors apply only when the preference is on; black is treated as no color, so no
        // color style is added.
        if (ReportPreferencesPanel.isUseColorChanges())
        {
            changeColor = ReportUtils.getOverviewColor(serpData);
            if (changeColor.equals(Color.BLACK))
            {
                changeColor = null;
            }
        }

        String cellClass = POSITION_CELL;
        if (isHighlighted)
        {
            cellClass = cellClass + " high_light_style";
        }
        Tag posCell = Tag.CreateTableColumnTag(cellClass);
        // A negative position means the entry is not ranked, and the position cell then holds only
        // a non-breaking space.
        boolean hasRank = serpData != null && serpData.GetPosition() >= 0;
        if (hasRank)
        {
            Tag link = Tag.CreateExternalLinkTag(linkURL, OPEN_IN_BROWSER_LINK, null);
            link.add(ReportUtils.formatIndex(serpData.GetPosition()));
            if (changeColor != null)
            {
                HtmlReportUtils.applyColor(changeColor, link, null, this);
            }
            posCell.add(link);
        } else
        {
            posCell.AddHtmlCode("&nbsp;");
        }
        row.add(posCell);

        String changeClass = "overview_table_change_icon_cell table_change_text_cell"
                + (isHighlighted ? " high_light_style" : "");
        Tag changeCell = Tag.CreateTableColumnTag(changeClass);
        // Without comparison data, only unranked cells get a change icon, so an unranked entry
        // still shows its status; ranked cells show their position alone.
        if (!hasRankChange)
        {
            Tag actualChangeCell = Tag.CreateTableColumnTag();
            actualChangeCell.add(posAndChangeTable);

            if (!hasRank)
            {
                int rowChangeType = OverviewRankReport.getRowChangeType(serpData);
                Tag imgWrapper = createChangeIcon(getSettings(), rowChangeType);
                if (imgWrapper != null)
                {
                    Tag link = Tag.CreateExternalLinkTag(linkURL, OPEN_IN_BROWSER_LINK, null);
                    link.add(imgWrapper);
                    changeCell.add(link);
                } else
                {
                    changeCell.AddHtmlCode("&nbsp;");
                }
            } else
            {
                changeCell.AddHtmlCode("&nbsp;");
            }
            row.add(changeCell);
            // This branch also wraps the table in a column so both branches return the same shape.
            return actualChangeCell;
        }

        // add change icon
        int rowChangeType = OverviewRankReport.getRowChangeType(serpData);
        Tag imgWrapper = createChangeIcon(getSettings(), rowChangeType);
        Tag link = null;
        if (imgWrapper != null)
        {
            link = Tag.CreateExternalLinkTag(linkURL, OPEN_IN_BROWSER_LINK, null);
            link.add(imgWrapper);
        }

        if (serpData != null && serpData.GetPrevPosition() >= 0)
        {
            // A link is created even without an icon so the distance still links to the search
            // page.
            if (link == null)
            {
                link = Tag.CreateExternalLinkTag(linkURL, OPEN_IN_BROWSER_LINK, null);
            }
            int distance;
            if (serpData.GetPosition() >= 0)// this is changed or up, down
            {
                // The distance is the absolute move: from 9 to 4 gives 5.
                distance = Math.abs(serpData.GetPosition() - serpData.GetPrevPosition());
            } else// this is dropped
            {
                // An entry with no current position counts its previous position plus one:
                // previously 6 gives 7.
                distance = serpData.GetPrevPosition() + 1;
            }
            // A zero distance prints no number, leaving only the icon if there is one.
            if (distance > 0)
            {
                link.add(String.valueOf(distance));
            }
            if (changeColor != null)
            {
                HtmlReportUtils.applyColor(changeColor, link, null, this);
            }
        }
        if (link != null)
        {
            changeCell.add(link);
        } else
        {
            changeCell.AddHtmlCode("&nbsp;");
        }
        row.add(changeCell);
        Tag actualChangeCell = Tag.CreateTableColumnTag();
        actualChangeCell.add(posAndChangeTable);

        return actualChangeCell;
    }

    //--------------------------------------------
    // Tag factories
    //--------------------------------------------
    private Tag createHeaderCell(RowSource input, boolean first)
    {
        // Builds one ranking column header sized to columnWidth: kind 0 links the engine name to
        // its query address, kind 1 shows the query text, and kind 2 links the website.
        Tag cell = Tag.CreateTableColumnTag();
        HtmlReportUtils.setWidth(cell, columnWidth);

        String content = ReportUtils.getItemDisplayText(input, false);
        switch (input.getKind())
        {
            case 0:
            {
                // An engine without a query address gets an empty href.
                URL engineUrl = SearchEngineRegistry.getQueryUrl(input.getRowId());
                cell.SetStyle(HEADER_SE);
                Tag seLink = Tag.CreateExternalLinkTag(engineUrl == null ? "" : engineUrl.toString(),
                        HEADER_SE_LINK, content);
                Tag container = Tag.CreateDivTag(TABLE_COLUMN_DIV);
                container.add(seLink);
                cell.add(container);
                break;
            }
            case 1:
            {
                cell.SetStyle(HEADER_KEYWORD);
                Tag container = Tag.CreateDivTag(TABLE_COLUMN_DIV);
                container.add(content);
                cell.add(container);
                break;
            }
            case 2:
            {
                // webSite stays null when the item has no DomainPage source.
                String webSite = null;
                DomainPage page = (DomainPage) input.getSource();
                if (page != null)
                {
                    webSite = page.toURLWithoutProtocol();
                }
                Tag url = Tag.CreateExternalLinkTag(content, HEADER_WEBSITE_LINK, webSite);
                Tag container = Tag.CreateDivTag(TABLE_COLUMN_DIV);
                container.add(url);
                cell.SetStyle(HEADER_WEBSITE);
                cell.add(container);
                break;
            }
        }

        return cell;
    }

    /**
     * Header for a selected extra column; the label resource key comes from OverviewRankReport for
     * that column index.
     */
    private Tag createPageRankHeader(int index)
    {
        Tag cell = Tag.CreateTableColumnTag(PAGE_RANK_COLUMNS);
        HtmlReportUtils.setWidth(cell, columnWidth);
        cell.add(LocalizedStrings.getString(resources, OverviewRankReport.getLabelKey(index)));
        return cell;
    }

    /**
     * Returns null in save-without-prompt mode or without a DomainRow. The stat rows are added in
     * a fixed order that alternates styling: top positions and source counts take the odd-row
     * style, while the change summary and score rows are plain.
     */
    private Tag createVisibilityTable(RowSource input, DomainRow row)
    {
        if (report.isSaveWithoutPrompt() || row == null)
        {
            return null;
        }

        Tag result = Tag.CreateTableTag(VISIBILITY_TABLE);

        ReportTemplate settings = getSettings();
        if (settings.isOverviewOneTable())
        {
            result.add(createSelectedRow());
        } else
        {
            Tag row1 = createVisibilityFirstRow(input);
            if (row1 != null)
            {
                result.add(row1);
            }
        }

        result.add(createTopPositionsRow(row));
        result.add(createChangeSummaryRow(row));
        result.add(createSourceCountsRow(row));
        result.add(createScoreRow(row));

        return result;
    }

    /**
     * Rises are shown in blue and drops in red; the net value is blue above zero, red below zero
     * and uncolored at zero.
     */
    private Tag createChangeSummaryRow(DomainRow row)
    {
        Tag result = Tag.CreateTableRowTag(VISIBILITY_TABLE_ROW);

        Tag cell;
        String separator = ":";
        cell = Tag.CreateTableColumnTag(VISIBILITY_TABLE_CELL);
        result.add(cell);
        cell.add(LocalizedStrings.getString(resources, "current.filter.up"));
        cell.add(separator);
        Tag span = Tag.CreateSpanTag();
        cell.add(span);
        span.add(String.valueOf(row.getRaiseCount()));
        HtmlReportUtils.applyColor(Color.BLUE, span, null, this);

        cell = Tag.CreateTableColumnTag();
        result.add(cell);
        cell.add(LocalizedStrings.getString(resources, "current.filter.down"));
        cell.add(separator);
        span = Tag.CreateSpanTag();
        cell.add(span);
        span.add(String.valueOf(row.getDropCount()));
        HtmlReportUtils.applyColor(Color.RED, span, null, this);

        cell = Tag.CreateTableColumnTag();
        result.add(cell);
        cell.add(LocalizedStrings.getString(resources, "gain.loss"));
        cell.add(separator);
        int gainLoss = row.getNetDropDistance();
        span = Tag.CreateSpanTag();
        cell.add(span);
        span.add(String.valueOf(gainLoss));
        if (gainLoss > 0)
        {
            HtmlReportUtils.applyColor(Color.BLUE, span, null, this);
        } else if (gainLoss < 0)
        {
            HtmlReportUtils.applyColor(Color.RED, span, null, this);
        }

        cell = Tag.CreateTableColumnTag();
        result.add(cell);
        cell.add(LocalizedStrings.getString(resources, "not.changed"));
        cell.add(separator);
        cell.add(String.valueOf(row.getSameCount()));

        return result;
    }

    /**
     * Counts of first places and of top 10, 20 and 30 entries, in four cells that match the
     * four-column span of the first row.
     */
    private Tag createTopPositionsRow(DomainRow row)
    {
        Tag result = Tag.CreateTableRowTag(getOddRowStyle(VISIBILITY_TABLE_ROW));
        Tag cell;
        String separator = ":";
        cell = Tag.CreateTableColumnTag(VISIBILITY_TABLE_CELL);
        result.add(cell);
        cell.add(LocalizedStrings.getString(resources, "first.place"));
        cell.add(separator);
        cell.add(String.valueOf(row.getFirstPlaceCount()));
        cell = Tag.CreateTableColumnTag(VISIBILITY_TABLE_CELL);
        result.add(cell);
        cell.add(LocalizedStrings.getString(resources, "current.filter.top10"));
        cell.add(separator);
        cell.add(String.valueOf(row.getTop10Count()));
        cell = Tag.CreateTableColumnTag(VISIBILITY_TABLE_CELL);
        result.add(cell);
        cell.add(LocalizedStrings.getString(resources, "current.filter.top20"));
        cell.add(separator);
        cell.add(String.valueOf(row.getTop20Count()));
        cell = Tag.CreateTableColumnTag(VISIBILITY_TABLE_CELL);
        result.add(cell);
        cell.add(LocalizedStrings.getString(resources, "current.filter.top30"));
        cell.add(separator);
        cell.add(String.valueOf(row.getTop30Count()));

        return result;
    }

    /**
     * Counts of added, dropped, ranked and not-ranked entries taken from the DomainRow.
     */
    private Tag createSourceCountsRow(DomainRow row)
    {
        Tag result = Tag.CreateTableRowTag(getOddRowStyle(VISIBILITY_TABLE_ROW));

        Tag cell;
        String separator = ":";

        cell = Tag.CreateTableColumnTag(VISIBILITY_TABLE_CELL);
        result.add(cell);
        cell.add(LocalizedStrings.getString(resources, "kw.analysis.added"));
        cell.add(separator);
        cell.add(String.valueOf(row.getNewCount()));

        cell = Tag.CreateTableColumnTag(VISIBILITY_TABLE_CELL);
        result.add(cell);
        cell.add(LocalizedStrings.getString(resources, "current.filter.dropped"));
        cell.add(separator);
        cell.add(String.valueOf(row.getLostCount()));

        cell = Tag.CreateTableColumnTag(VISIBILITY_TABLE_CELL);
        result.add(cell);
        cell.add(LocalizedStrings.getString(resources, "current.filter.ranked"));
        cell.add(separator);
        cell.add(String.valueOf(row.getFoundCount()));

        cell = Tag.CreateTableColumnTag(VISIBILITY_TABLE_CELL);
        result.add(cell);
        cell.add(LocalizedStrings.getString(resources, "current.filter.notranked"));
        cell.add(separator);
        cell.add(String.valueOf(row.getNotFoundCount()));

        return result;
    }

    private Tag createScoreRow(DomainRow row)
    {
        Tag result = Tag.CreateTableRowTag(VISIBILITY_TABLE_ROW);
        Tag cell;
        String sep = ":";

        cell = Tag.CreateTableColumnTag(VISIBILITY_TABLE_CELL);
        result.add(cell);
        cell.add(LocalizedStrings.getString(resources, "visibility.score"));
        cell.add(sep);
        cell.add(String.valueOf(row.getPositionScoreSum()));

        cell = Tag.CreateTableColumnTag(VISIBILITY_TABLE_CELL);
        result.add(cell);
        cell.add(LocalizedStrings.getString(resources, "visibility.percent"));
        cell.add(sep);
        float percent = row.getVisibilityPercent();
        // The #.## pattern keeps at most two decimals and drops trailing zeros: 33.333 becomes
        // 33.33 and 40.0 becomes 40, then the percent sign is appended.
        String percentVal = getPercentFormat().format(percent);
        cell.add(percentVal + "%");

        ReportTemplate settings = getSettings();
        cell = Tag.CreateTableColumnTag(VISIBILITY_TABLE_CELL);
        result.add(cell);
        // columnTitle with true labels the count of sorted source B and with false the count of
        // source A, so the last two cells give the size of each sorted source.
        cell.add(ReportUtils.columnTitle(settings, true));
        cell.add(sep);
        cell.add(String.valueOf(settings.getSortedSourceB().size()));

        cell = Tag.CreateTableColumnTag(VISIBILITY_TABLE_CELL);
        result.add(cell);
        cell.add(ReportUtils.columnTitle(getSettings(), false));
        cell.add(sep);
        cell.add(String.valueOf(settings.getSortedSourceA().size()));

        return result;
    }

    private Tag createVisibilityFirstRow(RowSource input)
    {
        if (input == null)
        {
            return null;
        }

        Tag result = Tag.CreateTableRowTag(VISIBILITY_TABLE_FIRST_ROW);

        Tag column = Tag.CreateTableColumnTag(VISIBILITY_TABLE_FIRST_ROW);
        // A colspan of 4 makes the heading span the four cells of each stat row.
        column.addAttribute("colspan", "4");
        result.add(column);

        Tag span = Tag.CreateSpanTag();
        column.add(span);
        span.AddHtmlCode(VISIBILITY_FOR);
        switch (input.getKind())
        {
            case 0:
            {
                // this is the selected search engine
                column.add(createSearchEngineLink(input.getRowId().intValue(), VISIBILITY_TABLE_FIRST_SE_ROW));
                break;
            }
            case 1:
            {
                // this is the selected query
                Query query = (Query) input.getSource();
                span = Tag.CreateSpanTag();
                span.add(Application.GetQueryPrintableDisplay(query));
                column.add(span);
                // The query text is colored only when color mode is 1.
                if (getSettings().getColorMode() == 1)
                {
                    HtmlReportUtils.applyColor(query.GetColor(), span, null, this);
                }
                break;
            }
            case 2:
            {
                // this is the selected url
                column.add(createUrlLink(input.getRowId().intValue()));
                break;
            }
        }

        return result;
    }

    /**
     * Used in one-table mode, where no single item owns the section; the label names the kind of
     * selected items by overview input type, and any other type leaves the cell empty.
     */
    private Tag createSelectedRow()
    {
        Tag result = Tag.CreateTableRowTag(VISIBILITY_TABLE_FIRST_ROW);
        Tag column = Tag.CreateTableColumnTag(VISIBILITY_TABLE_FIRST_ROW);
        column.addAttribute("colspan", "4");
        result.add(column);
        switch (getSettings().getOverviewInputType())
        {
            case 0:
            {
                column.add(LocalizedStrings.getString(resources, "visibility.selected.ses"));
                break;
            }
            case 1:
            {
                column.add(LocalizedStrings.getString(resources, "visibility.selected.keywords"));
                break;
            }
            case 2:
            {
                column.add(LocalizedStrings.getString(resources, "visibility.selected.urls"));
                break;
            }
        }
        return result;
    }

    //--------------------------------------------
    // Helper methods
    //--------------------------------------------
    private void addDataRows(AbstractList rows, Tag target)
    {
        String rowClass;
        int i = 0;
        ArrayList dataRows = null;
        for (
                Iterator it = rows.iterator(); it.hasNext();)
        {
            InputSet input = (InputSet) it.next();
            rowClass = SECTION_TABLE_ROW;
            if (ReportPreferencesPanel.isUseReportAlternateColor())
            {
                // Striping is counted only while the alternate-color preference is on; the first
                // row and every second row after it get the odd style.
                if (i++ % 2 == 0)
                {
                    rowClass = getOddRowStyle(rowClass);
                }
            }
            if (dataRows == null)
            {
                dataRows = new ArrayList();
            }
            dataRows.add(createDataRow(input, rowClass));
        }
        // Net rows are appended to dataRows in place; the return value is not used here, so only
        // an existing dataRows list receives them.
        addNetGainLossRows(dataRows, rows);
        target.addAll(dataRows);
    }

    /**
     * Fills the extra column from the column item, input.getInput(), not the row item: kind 0
     * links the engine, kind 1 shows the query text on its item color, and kind 2 links the
     * website; other kinds return null.
     */
    private Tag createExtraCell(InputSet input)
    {
        Tag cell = null;

        RowSource in = input.getInput();
        String content = ReportUtils.getItemDisplayText(input.getInput(), false);
        switch (in.getKind())
        {
            case 0:
            {
                cell = Tag.CreateTableColumnTag(EXTRA_VALUE);
                cell.add(createSearchEngineLink(in.getRowId().intValue(),
                        EXTRA_VALUE));
                break;
            }
            case 1:
            {
                cell = Tag.CreateTableColumnTag(EXTRA_VALUE);
                Color bgColor = ReportUtils.getItemColor(in);
                // The background follows the item color only when color output is on; the
                // foreground color is added only in color mode 1.
                HtmlReportUtils.setBackgroundColor(bgColor, cell, getSettings().isColor());
                cell.add(content);
                if (getSettings().getColorMode() == 1)
                {
                    HtmlReportUtils.applyColor(bgColor, cell, getSettings(), this);
                }
                break;
            }
            case 2:
            {
                cell = getLinkCell(content, ReportUtils.getItemColor(in), EXTRA_VALUE,
                        WEBSITE, WEBSITE_VALUE_DIV);
                break;
            }
        }
        return cell;
    }

    private Tag createTableForRows(AbstractList rows, boolean byCategory)
    {
        return createCategorizedTable(rows, byCategory, false);
    }

    private Tag createCategorizedTable(AbstractList rows, boolean byCategory,
            boolean hasPageRank)
    {
        if (byCategory == false)
        {
            return createPlainTable(rows, hasPageRank);
        }

        Tag result = Tag.CreateDivTag();
        // A null or empty row list yields an empty div. Otherwise there is one titled table per
        // non-empty category, in sorted order, and every table gets the same hasPageRank flag, so
        // each category table on the last page is padded.
        if (rows != null && rows.size() > 0)
        {
            ArrayList categories = (ArrayList) getSettings().getCategories();
            HashMap categorizedRows = CategoryManager.groupByCategory(categories,
                    new Vector(rows), true);

            ArrayList sortedCategories = new ArrayList(categorizedRows.keySet());
            CategoryManager.sortCategories(sortedCategories);
            ArrayList sectionRows;
            QueryCategory currentCategory;
            for (
                    Iterator it = sortedCategories.iterator(); it.hasNext();)
            {
                currentCategory = (QueryCategory) it.next();
                // Null keys and empty groups are skipped, so no empty tables are emitted.
                if (currentCategory == null)
                {
                    continue;
                }
                sectionRows = (ArrayList) categorizedRows.get(currentCategory);
                if (sectionRows == null || sectionRows.size() <= 0)
                {
                    continue;
                }
                result.add(buildSectionTable(sectionRows, currentCategory.GetName(), hasPageRank));
            }
        }

        return result;
    }

    private Tag createTableNoHeader(AbstractList rows)
    {
        return buildSectionTable(rows, null, false);
    }

    private Tag createPlainTable(AbstractList rows, boolean hasPageRank)
    {
        return buildSectionTable(rows, null, hasPageRank);
    }

    private Tag createTitledTable(AbstractList rows, String title)
    {
        return buildSectionTable(rows, title, false);
    }

    /**
     * Builds one section table: optional caption, a header row, then the data rows plus any net
     * gain/loss rows. Paged sections rebuild the header through buildRoot so it reflects the
     * current columnOffset, while unpaged sections reuse the cached root row (getRoot).
     */
    private Tag buildSectionTable(AbstractList rows, String title, boolean hasPageRank)
    {
        Tag table = null;
        Tag caption;
        Tag root = null;
        if (title != null)
        {
            table = Tag.CreateTableTag(SECTION_TABLE);
            caption = Tag.CreateTableCaptionTag(SECTION_TABLE_CAPTION);
            caption.add(title);
            table.add(caption);
        } else
        {
            table = Tag.CreateTableTag(SECTION_TABLE);
        }

        // getTableCount supplies the numeric suffix of each table id.
        table.addAttribute("id", "section_table" + getTableCount());
        Tag headerRow;
        if (!isSectionPaged())
            headerRow = getRoot();
        else
            headerRow = buildRoot();
        if (hasPageRank)
        {
            // pad the last page so its columns line up with the previous pages
            int l = (columnOffset + maxHtmlColumns)
                    - ((OverviewReport) report).getSecondaryItems().size();
            // With 23 ranking columns and 10 per page, the last page has offset 20, so l is 7 and
            // seven empty cells of columnWidth fill the header; for a full page l is zero or
            // negative and nothing is added.
            for (int j = 0; j < l; j++)
            {
                Tag empty = Tag.CreateTableColumnTag();
                HtmlReportUtils.setWidth(empty, columnWidth);
                headerRow.add(empty);
            }
        }
        table.add(headerRow);
        // Data rows and any net gain/loss rows follow the header, filtered by the same
        // columnOffset.
        addDataRows(rows, table);
        return table;
    }

    /**
     * Outside one-table mode, builds a header div with the item's name or link and places the
     * given header row inside it; in one-table mode it returns a styled paragraph holding only a
     * non-breaking space.
     */
    private Tag createSectionHeader(RowSource input, boolean isSingle, boolean hasLink,
            Tag initialRootElement)
    {
        ReportTemplate settings = getSettings();
        Tag hd = null;
        Tag tableHeaderRow = null;
        if (!settings.isOverviewOneTable())
        {
            hd = Tag.CreateDivTag(FIRST_HEADER_LEFT);
            tableHeaderRow = initialRootElement;
            Tag rightSideCell = Tag.CreateDivTag(FIRST_HEADER_RIGHT);
            hd.add(rightSideCell);
            int type = input.getKind();
            Tag hdContent = null;
            // Anchors are made only with a sidebar, outside one-table mode, and when the caller
            // asks; addRow asks only for the first or only table of a section.
            boolean createHeaderLink = (hasSideBar() && !settings.isOverviewOneTable() && hasLink);
            Tag aName = null;
            if (createHeaderLink)
            {
                aName = Tag.CreateInternalLinkTag(null, null, null);
                rightSideCell.add(aName);
            }
            String aId = null;
            switch (type)
            {
                case 0:
                {
                    int se = input.getRowId().intValue();
                    hdContent = Tag.CreateDivTag(isSingle ? FIRST_SINGLE_HEADER
                            : FIRST_HEADER);
                    rightSideCell.add(hdContent);

                    hdContent.add(createSearchEngineCell(se, INPUT));
                    if (createHeaderLink)
                    {
                        // The anchor id is the visible item name: the engine display name, the
                        // printable query, or the page's display URL.
                        aId = SearchEngineRegistry.getInstance().getDisplayNameById(se);
                    }
                    break;
                }
                case 1:
                {
                    Query query = (Query) input.getSource();
                    hdContent = Tag.CreateDivTag(isSingle ? FIRST_SINGLE_HEADER
                            : FIRST_HEADER);
                    Tag cell = Tag.CreateDivTag(INPUT);
                    cell.add(Application.GetQueryPrintableDisplay(query));
                    hdContent.add(cell);
                    rightSideCell.add(hdContent);
                    // The query color is applied to the whole header div, not just the name cell.
                    HtmlReportUtils.applyColor(query.GetColor(), hd,
                            settings, this);
                    if (createHeaderLink)
                    {
                        aId = Application.GetQueryPrintableDisplay(query);
                    }
                    break;
                }
                case 2:
                {
                    Tag tabHdContent = Tag.CreateDivTag(INPUT);
                    Tag urlLink = createUrlLink(input.getRowId());
                    hdContent = Tag.CreateDivTag(isSingle ? FIRST_SINGLE_HEADER
                            : FIRST_HEADER);
                    tabHdContent.add(urlLink);
                    hdContent.add(tabHdContent);
                    rightSideCell.add(hdContent);
                    if (createHeaderLink)
                        aId = settings.getDomainPage(input.getRowId()).toDisplayURL();
                    break;
                }
            }
            if (createHeaderLink)
            {
                // The same text serves as the anchor's name and id and is passed to addJumpList
                // for the sidebar index.
                aName.addAttribute("name", aId);
                aName.addAttribute("id", aId);
                addJumpList(aId, null);
            }
            if (hdContent != null)
            {
                // The header row is placed inside the header div, followed by a clearing div.
                hdContent.add(tableHeaderRow);
                hdContent.add(Tag.GetDivClearTag());
            }
        } else
        {
            hd = Tag.CreateParagraphTag();
            if (isSingle)
            {
                hd.SetStyle(FIRST_SINGLE_HEADER);
            } else
            {
                hd.SetStyle(FIRST_HEADER);
            }
            hd.AddHtmlCode("&nbsp;");
        }
        return hd;
    }

    /**
     * Looks up the DomainPage for the id in the settings and builds its link in the current color
     * mode.
     */
    private Tag createUrlLink(int id)
    {
        return HtmlReportUtils.buildDomainLink(FIRST_ROW_SECTION_URL_LINK,
                getSettings().getDomainPage(Integer.valueOf(id)), getSettings().getColorMode(),
                this);
    }

    /**
     * The visible text is the sub-engine name, whereas createSearchEngineLink shows the display
     * name.
     */
    private Tag createSearchEngineCell(int seId, String className)
    {
        URL url = SearchEngineRegistry.getQueryUrl(seId);
        Tag content = Tag.CreateDivTag(INPUT);

        Tag engineLink = createSearchEngineLink(SearchEngineRegistry.getInstance().getSubEngineName(seId),
                url, null, className, SEARCHENGINE_LINK);
        content.add(engineLink);
        return content;
    }

    /**
     * Links an engine's display name to the address of an empty query on page 0; ISearchEngine4
     * engines build it with GetQueryURL1. Any exception while building it leaves url null, which
     * gives an empty href.
     */
    private Tag createSearchEngineLink(int seId, String className)
    {
        ISearchEngine se = SearchEngineRegistry.getInstance().getEngineById(seId);
        String displayName = SearchEngineRegistry.getInstance().getDisplayNameById(seId);
        String subEngineName = SearchEngineRegistry.getInstance().getSubEngineName(seId);
        URL url = null;
        try
        {
            if (se instanceof ISearchEngine4)
                url = ((ISearchEngine4) se).GetQueryURL1(new Query(""), 0, subEngineName);
            else
                url = se.GetQueryURL(new Query(""), 0, subEngineName);
        } catch (Exception e)
        {
            //use empty URL
        }

        return Tag.CreateExternalLinkTag((url != null ? url.toString() : ""),
                className, displayName);
    }

    /**
     * Returns the same cell tag for every call with the same id, so rows that share an engine
     * reuse one cell object; the id is both the cache key and the key for the address and name
     * lookups.
     */
    private Tag createCachedUrlCell(Integer seId, String className,
            String linkClass)
    {
        if (cellCache == null)
        {
            cellCache = new HashMap();
        }
        Tag result = (Tag) cellCache.get(seId);
        if (result != null)
        {
            return result;
        }
        result = Tag.CreateTableColumnTag(className);
        URL url = SearchEngineRegistry.getQueryUrl(seId);
        String displayName = SearchEngineRegistry.getInstance().getDisplayNameById(seId);
        result.add(Tag.CreateExternalLinkTag((url != null ? url.toString() : ""),
                linkClass, displayName));
        cellCache.put(seId, result);
        return result;
    }

    private Tag createQueryCell(Query query, String className)
    {
        if (cellCache == null)
        {
            cellCache = new HashMap();
        }
        String queryDisplayName = Application.GetQueryPrintableDisplay(query);
        Tag result = (Tag) cellCache.get(queryDisplayName);
        if (result != null)
        {
            return result;
        }
        result = Tag.CreateTableColumnTag(className);
        // The background follows the query color when color output is on; color mode 1 also
        // applies it as the foreground.
        HtmlReportUtils.setBackgroundColor(query.GetColor(), result, getSettings().isColor());
        result.add(queryDisplayName);

        if (getSettings().getColorMode() == 1)
        {
            HtmlReportUtils.applyColor(query.GetColor(), result, getSettings(), this);
        }
        return result;
    }

    private NumberFormat getPercentFormat()
    {
        // Created on first use; the pattern keeps up to two decimals and no trailing zeros.
        if (percentFormat == null)
        {
            percentFormat = new DecimalFormat("#.##");
        }
        return percentFormat;
    }

    @Override
    protected String getTableClassName()
    {
        return SECTION_TABLE;
    }
}
