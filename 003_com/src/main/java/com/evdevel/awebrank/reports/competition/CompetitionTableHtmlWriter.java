/*
 * Renders the competition table as HTML pages. addPagesAndSummary splits the header columns into
 * pages of at most columnsPerPage data columns and calls createPage for each one. Each page
 * repeats the row-label column and fills every cell from a PositionChange with a rank link, a
 * change icon and a difference. buildRoot and createHeaderCell build a separate header row from
 * column codes, and addLegend adds icon explanations. Settings read in the constructor (column
 * limit, summary flag, square-printable mode) and the swapped flag set by addPagesAndSummary steer
 * how createPage lays out and colors cells.
 */
package com.evdevel.awebrank.reports.competition;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.reports.HtmlReportUtils;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.AbstractReportPage;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.reports.competition.summary.CompetitionSummaryTable;
import com.evdevel.awebrank.ui.reports.competition.table.PositionChange;
import com.evdevel.htmlgenerator.Tag;
import com.evdevel.util.LocalizedStrings;

import java.awt.Color;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Vector;

/**
 * @see AbstractReportPage
 */
public class CompetitionTableHtmlWriter extends AbstractReportPage {

    /**
     * Template of the owning report, read once in the constructor. Its color flag decides whether
     * query text uses the query's color or black.
     */
    private ReportTemplate reportSettings;

    private static final String changeIconCellStyle = "competition_table_change_icon_cell";
    private static final String positionCellStyle = "competition_position_cell";
    private static final String positionCellNotComparedStyle = "competition_position_cell_not_compared";

    private static final String firstCellValueStyle = "competition_section_table_first_cell_value";
    private static final String searchEngineHeaderStyle = "competition_section_table_header_se";
    private static final String searchEngineHeaderLinkStyle = "competition_section_table_header_se_link";

    private static final String tableLegendStyle = "competition_table_legend";
    private static final String cellLegendStyle = "competition_cell_table_legend";

    private static final String contentHeaderRowStyle = "competition_content_section_table_header";
    private static final String sectionTableStyle = "competition_section_table";

    private static final String firstHeaderStyle = "competition_content_section_table_first_header";

    private static final String tableRowStyle = "competition_content_section_table_row";
    private static final String websiteStyle = "competition_website";
    private static final String searchEngineLinkStyle = "competition_searchengine_link";
    private static final String openInBrowserLinkStyle = "competition_open_in_browser_link";

    private static final String columnDivStyle = "competition_table_column_div";

    private static final String firstHeaderLeftStyle = "competition_content_section_table_first_header_l";
    private static final String firstHeaderRightStyle = "competition_content_section_table_first_header_r";

    private static final String cellHeaderStyle = "competition_content_section_table_cell_header";
    private static final String websiteColumnStyle = "competition_website_column";
    private static final String websiteColumnTitleStyle = "competition_website_column_title_description";
    private static final String changeColumnStyle = "competition_change_column";

    /**
     * Taken from the template's display-table-summary flag. When true, addPagesAndSummary appends
     * a two-row summary table after the pages.
     */
    private boolean showSummary = false;

    /**
     * Shared formatter from ReportUtils, used only for ranks and differences of 1000 or more;
     * smaller values are written as they are.
     */
    private static NumberFormat numberFormat = ReportUtils.numberFormat;

    /**
     * Percent threshold for column widths. When an equal split would give columns less than this,
     * the first column is fixed at 25% and the data columns share the remaining 75%.
     */
    private static final int minColumnWidth = 25;
    /**
     * Percent widths, recomputed by every createPage call from that page's column count.
     */
    private int columnWidth;
    private int firstColumnWidth;

    private boolean limitColumns;
    /**
     * After the constructor, this counts the label column too. addPagesAndSummary caps it at the
     * header count and subtracts one, so createPage sees data columns per page.
     */
    private int columnsPerPage;
    /**
     * Set by addPagesAndSummary. True means row labels are IdentifiedLabel objects and headers are
     * Query objects; false means the reverse. The casts that build search-page links depend on it.
     */
    private boolean swapped;

    /**
     * When true, query labels get a colored square next to plain text, and rank and change links
     * are not colored.
     */
    private boolean squarePrintable;

    /**
     * Constructor for CompetitionTableHtmlWriter.
     *
     * @param report the competition report
     */
    public CompetitionTableHtmlWriter(CompetitionReport2 report) {
        super(report);
        reportSettings = getSettings();
        com.evdevel.ApplicationBase2 storage = Application.GetStorage();
        // Defaults apply when the stored values are absent: columns are limited and four data
        // columns are shown per page.
        limitColumns = storage.getBoolean("CompetitionLimitHtmlColumnNumber", true);//limit column number
        columnsPerPage = storage.getInt("kCompetitionHTMLColumnNumber", 4);
        if (columnsPerPage <= 0)
            columnsPerPage = 4;
        // Adds one for the row-label column, so the stored default of 4 becomes 5 here.
        columnsPerPage++;
        squarePrintable = AbstractApplication.ShowSquarePrintable();
        showSummary = report.getReport().isDisplayTableSummary() ? true : false;
    }

    @Override
    protected Tag createPositionTag(int column) {
        return null;
    }

    @Override
    protected Tag createChangeTag(int column) {
        return null;
    }

    @SuppressWarnings("unchecked")
    public Tag createPage(Vector headers, Vector rows, int pageNr) {
        // Expects addPagesAndSummary to have reduced columnsPerPage to data columns. With 4 per
        // page and 10 headers, page 0 covers indices 1 to 4 and page 2 starts at 9 with endPos
        // capped at 10, giving one column.
        int startPos = pageNr * columnsPerPage;
        startPos++; // the first column holds the row labels
        int endPos = startPos + columnsPerPage;
        if (endPos > headers.size())
            endPos = headers.size();
        int columnsForHeader = endPos - startPos;

        // With 4 columns, 100/5 = 20 is below 25, so the first column gets 25% and each data
        // column gets 75/4 = 18%. With 1 column, 100/2 = 50, and both columns get 50%.
        columnWidth = 100 / (columnsForHeader + 1);
        if (columnWidth < minColumnWidth) {
            firstColumnWidth = minColumnWidth;
            columnWidth = 75 / columnsForHeader;
        } else {
            firstColumnWidth = columnWidth;
        }

        //add left/right divs for the table header
        Tag pageTag = Tag.CreateDivTag("content_section");
        // Nested left and right divs wrap the first-header div, which holds the table buttons
        // followed by a clearing div.
        Tag leftTag = Tag.CreateDivTag(firstHeaderLeftStyle);
        Tag rightTag = Tag.CreateDivTag(firstHeaderRightStyle);

        //add right div into left div
        leftTag.add(rightTag);

        Tag firstHeaderTag = Tag.CreateDivTag(firstHeaderStyle);
        rightTag.add(firstHeaderTag);

        firstHeaderTag.add(createTableButtons());

        firstHeaderTag.add(Tag.GetDivClearTag());

        pageTag.add(leftTag);

        Tag tableTag = Tag.CreateTableTag(sectionTableStyle);
        // The table count makes the id unique when several page tables land in one document.
        tableTag.addAttribute("id", "section_table" + getTableCount());
        pageTag.add(tableTag);
        pageTag.add(createTopLink(reportSettings));
        //create headers
        Tag headerRow = Tag.CreateTableRowTag(contentHeaderRowStyle);
        // Index 0 is always emitted as the label-column header, whatever the page number; the data
        // headers follow for this page's range only.
        if (headers.size() > 0) {
            Tag headerTag = Tag.CreateTableColumnTag();
            headerTag.SetStyle(websiteStyle);
            HtmlReportUtils.setWidth(headerTag, firstColumnWidth);
            headerTag.add(headers.get(0));
            headerRow.add(headerTag);
            for (int i = startPos; i < endPos; i++) {
                headerTag = Tag.CreateTableColumnTag(searchEngineHeaderStyle);
                String widthStyle = "width: " + columnWidth + "%; ";
                headerTag.AddCustomStyleAttribute(widthStyle);

                Tag tableColumnDiv = Tag.CreateDivTag(columnDivStyle);
                // IdentifiedLabel headers become links to their registry query URL, with an empty
                // href when none is found. Query headers become colored text. Other header types
                // leave an empty div.
                if (headers.get(i) instanceof IdentifiedLabel) {
                    URL link = SearchEngineRegistry.getQueryUrl(((IdentifiedLabel) headers.get(i)).getId());
                    tableColumnDiv.add(Tag.CreateExternalLinkTag(link != null ? link.toString() : "", searchEngineHeaderLinkStyle, headers.get(i).toString()));
                } else if (headers.get(i) instanceof Query) {
                    // Black unless the template enables color, in which case the query's own color
                    // is used.
                    Color color;
                    if (!reportSettings.isColor())
                        color = Color.black;
                    else
                        color = ((Query) headers.get(i)).GetColor();
                    String textColorStyle = "color:rgb(" + color.getRed() + "," + color.getGreen() + ","
                            + color.getBlue() + ");";
                    tableColumnDiv.AddCustomStyleAttribute(textColorStyle);
                    tableColumnDiv.add(headers.get(i));
                }

                headerTag.add(tableColumnDiv);
                headerRow.add(headerTag);
            }
            tableTag.add(headerRow);
        }

        //create content
        if (rows.size() > 0) {
            int nr = 0;
            // foreach row
            if (((Vector) rows.get(0)).size() > 0) {
                for (int i = 0; i < rows.size(); i++) {
                    // Stays black for IdentifiedLabel rows, so in swapped mode all rank links are
                    // black. Only Query labels with color enabled get their own color.
                    Color color = Color.black;
                    if (((Vector) rows.get(i)).get(0) instanceof Query) {
                        if (!reportSettings.isColor())
                            color = Color.black;
                        else
                            color = ((Query) ((Vector) rows.get(i)).get(0)).GetColor();
                    }
                    String style = tableRowStyle;
                    // nr counts rendered rows from 0, so with alternate colors on, the second,
                    // fourth and later rows get the odd-row style.
                    if (ReportPreferencesPanel.isUseReportAlternateColor()) {
                        if (nr % 2 == 1)
                            style = this.getOddRowStyle(style);
                    }
                    Tag rowTag = Tag.CreateTableRowTag(style);
                    //first cell
                    Tag cellTag = Tag.CreateTableColumnTag(firstCellValueStyle);
                    Tag tableColumnDiv = Tag.CreateDivTag(columnDivStyle);
                    if (((Vector) rows.get(i)).get(0) instanceof IdentifiedLabel) {
                        URL link = SearchEngineRegistry.getQueryUrl(((IdentifiedLabel) ((Vector) rows.get(i)).get(0)).getId());
                        tableColumnDiv.add(Tag.CreateExternalLinkTag(link != null ? link.toString() : "", searchEngineLinkStyle, ((Vector) rows.get(i)).get(0).toString()));
                    } else if (((Vector) rows.get(i)).get(0) instanceof Query) {
                        // In square-printable mode, the color goes into a square added before the
                        // label, and the label text is left uncolored.
                        if (!squarePrintable) {
                            String textColorStyle = "color:rgb(" + color.getRed() + "," + color.getGreen() + ","
                                    + color.getBlue() + ");";
                            tableColumnDiv.AddCustomStyleAttribute(textColorStyle);
                            tableColumnDiv.add(((Vector) rows.get(i)).get(0));
                        } else {
                            Tag innerDivTag = Tag.CreateDivTag();
                            HtmlReportUtils.addColorSquare(reportSettings, color, innerDivTag);
                            tableColumnDiv.add(innerDivTag);
                            tableColumnDiv.add(((Vector) rows.get(i)).get(0));
                        }
                    }

                    cellTag.add(tableColumnDiv);
                    rowTag.add(cellTag);
                    // foreach column
                    for (int j = startPos; j < endPos; j++) {
                        // The cell is added before any skip so that a null or hidden
                        // PositionChange still keeps the columns aligned with the headers.
                        cellTag = Tag.CreateTableColumnTag();
                        // every column gets a cell, even an empty one
                        rowTag.add(cellTag);
                        PositionChange pc = (PositionChange) ((Vector) rows.get(i)).get(j);
                        if (pc == null)
                            continue;

                        // Disabled entries are hidden unless the not-match preference is on.
                        if (!ReportPreferencesPanel.isCompetitionNotMatch() && !pc.getEnabled())
                            continue;

                        Tag tableTag2 = Tag.CreateTableTag("table_change");
                        Tag rowTag2 = Tag.CreateTableRowTag();
                        tableTag2.add(rowTag2);
                        Tag position_cell = null;
                        Tag change_cell = null;

                        // Only the position cell's style depends on the previous rank. The change
                        // cell is attached to the inner row only when a previous rank exists.
                        if (pc.hasPreviousRank()) {
                            position_cell = Tag.CreateTableColumnTag(positionCellStyle);
                            change_cell = Tag.CreateTableColumnTag(changeIconCellStyle + " table_change_text_cell");
                        } else {
                            position_cell = Tag.CreateTableColumnTag(positionCellNotComparedStyle);
                            change_cell = Tag.CreateTableColumnTag(changeIconCellStyle + " table_change_text_cell");
                        }
                        rowTag2.add(position_cell);
                        if (pc.hasPreviousRank())
                            rowTag2.add(change_cell);

                        Tag linkh = null;
                        String val = null;
                        // The link always pairs an IdentifiedLabel id with a Query, taken from the
                        // row or the header according to swapped, and always targets result page
                        // 1. A missing URL gives an empty href.
                        if (swapped) {
                            URL url = ReportUtils.getSearchPageUrl(((IdentifiedLabel) ((Vector) rows.get(i)).get(0)).getId().intValue(), (Query) headers.get(j), 1);
                            val = url == null ? "" : url.toString();
                        } else {
                            URL url = ReportUtils.getSearchPageUrl(((IdentifiedLabel) headers.get(j)).getId().intValue(), (Query) ((Vector) rows.get(i)).get(0), 1);
                            val = url == null ? "" : url.toString();
                        }
                        linkh = Tag.CreateExternalLinkTag(val, openInBrowserLinkStyle, null
                        );
                        if (!squarePrintable) {
                            String textColorStyle = "color:rgb(" + color.getRed() + "," + color.getGreen() + ","
                                    + color.getBlue() + ");";
                            linkh.AddCustomStyleAttribute(textColorStyle);
                        }
                        position_cell.add(linkh);
                        // Only positive Long ranks are shown, for example 7 as is and 1500 through
                        // numberFormat. A null or non-positive rank shows a non-breaking space
                        // only when a previous rank exists. Non-Long values show nothing.
                        Object value = pc.getCurrentRank();
                        if (value == null) {
                            if (pc.hasPreviousRank())
                                linkh.AddHtmlCode("&nbsp;");
                        } else {
                            if (value instanceof Long) {
                                if ((Long) value > 0) {
                                    if ((Long) value >= 1000L) {
                                        value = numberFormat.format(value);
                                    }
                                    linkh.add(value);
                                } else {
                                    if (pc.hasPreviousRank())
                                        linkh.AddHtmlCode("&nbsp;");
                                }
                            }
                        }

                        // This second link carries the change icon and difference. With no
                        // previous rank, the change cell is not in the row, so the link is also
                        // placed in the position cell to stay visible.
                        Tag linkTag = Tag.CreateExternalLinkTag(val, openInBrowserLinkStyle, null);
                        if (!pc.hasPreviousRank()) {
                            position_cell.add(linkTag);
                        }

                        if (!squarePrintable) {
                            String textColorStyle = "color:rgb(" + color.getRed() + "," + color.getGreen() + ","
                                    + color.getBlue() + ");";
                            linkTag.AddCustomStyleAttribute(textColorStyle);
                        }
                        change_cell.add(linkTag);
                        // The state selects the icon. State 0 shows its icon only with a previous
                        // rank, and any state not listed shows no icon.
                        switch (pc.getChangeState()) {
                            default:
                                break;
                            case -2: // not updated
                                String toolTip = LocalizedStrings.getString(resources, "not.updated");
                                linkTag.add(createIconCell(reportSettings, "com/evdevel/ui/images/notupdated.png", toolTip));
                                break;
                            case -3: // not found
                                // The not-found icon is used only when the current rank is a Long
                                // equal to 0; otherwise only a spacer is added, and only with a
                                // previous rank.
                                if (value instanceof Long && ((Long) value).longValue() == 0) {
                                    toolTip = LocalizedStrings.getString(resources, "not.updated");
                                    linkTag.add(createIconCell(reportSettings,
                                            "com/evdevel/ui/images/notfound.png", toolTip));
                                    break;
                                } else {
                                    if (pc.hasPreviousRank()) {
                                        linkTag.AddHtmlCode("&nbsp;");
                                    }
                                }
                                break;
                            case -1:
                                toolTip = LocalizedStrings.getString(resources, "reports.competition.table.tooltip.moveddown");
                                linkTag.add(createIconCell(reportSettings, "com/evdevel/ui/images/moved-down.png", toolTip));
                                break;
                            case 0:
                                toolTip = LocalizedStrings.getString(resources, "reports.competition.table.tooltip.nochange");
                                if (pc.hasPreviousRank())
                                    linkTag.add(createIconCell(reportSettings, "com/evdevel/ui/images/notchanged.png", toolTip));
                                break;
                            case 1:
                                toolTip = LocalizedStrings.getString(resources, "reports.competition.table.tooltip.movedup");
                                linkTag.add(createIconCell(reportSettings, "com/evdevel/ui/images/moved-up.png", toolTip));
                                break;
                            case 2: // added
                                toolTip = LocalizedStrings.getString(resources, "reports.competition.table.tooltip.added");
                                linkTag.add(createIconCell(reportSettings, "com/evdevel/ui/images/added.png", toolTip));
                                break;
                        }

                        // A null or non-positive difference adds nothing; 1 to 999 is written
                        // plainly, and 1000 or more uses numberFormat.
                        Long results = pc.getDifference();

                        if (results != null) {
                            if (results >= 1000L) {
                                linkTag.add(numberFormat.format(results));
                            } else {
                                if (results > 0)
                                    linkTag.add(results.toString());
                            }

                        }

                        cellTag.add(tableTag2);
                    }
                    tableTag.add(rowTag);
                    nr++;
                }
            }

        }
        return pageTag;
    }

    public void addPagesAndSummary(Vector headers, Vector rows, boolean swapped, CompetitionSummaryTable competitionSummaryTable) {
        this.swapped = swapped;
        // Without the limit, all columns go on one page: the header count, minus one after the
        // decrement below.
        if (!limitColumns)
            columnsPerPage = headers.size();
        if (columnsPerPage > headers.size())
            columnsPerPage = headers.size();
        // From here the value counts data columns. Example: 10 headers with 5 per page gives 4,
        // and 9/4 = 2 pages, but 2*4 = 8 < 9, so a third page holds the last column.
        columnsPerPage--; // number of column displayed after the search engine name
        int pagesNr = (headers.size() - 1) / columnsPerPage;
        // Rounds the page count up, and guarantees at least one page when there are fewer data
        // columns than per-page slots.
        if (pagesNr == 0 || pagesNr * columnsPerPage < headers.size() - 1)
            pagesNr++;
        for (int i = 0; i < pagesNr; i++) {
            contentMain.add(createPage(headers, rows, i));
        }
        // The summary table has one column per summary column: row 0 values on top, row 1 values
        // underneath, each converted with toString.
        if (showSummary) {
            Tag tableTag = Tag.CreateTableTag("table_summary");
            Tag firstRowTag = Tag.CreateTableRowTag();
            Tag secondRowTag = Tag.CreateTableRowTag();
            tableTag.add(firstRowTag);
            tableTag.add(secondRowTag);
            for (int i = 0; i < competitionSummaryTable.getColumnCount(); i++) {
                Tag tag = Tag.CreateTableColumnTag("table_summary_cell_top");
                Tag tag2 = Tag.CreateTableColumnTag("table_summary_cell_bottom");
                tag.add(competitionSummaryTable.getValueAt(0, i).toString());
                tag2.add(competitionSummaryTable.getValueAt(1, i).toString());
                firstRowTag.add(tag);
                secondRowTag.add(tag2);
            }
            contentMain.add(tableTag);
            Tag paragraph = Tag.CreateParagraphTag();
            // A paragraph holding only a non-breaking space adds spacing after the summary.
            paragraph.AddHtmlCode("&nbsp;");
            contentMain.add(paragraph);
        }

    }

    @Override
    protected Tag buildRoot() {
        Tag headerRow = Tag.CreateTableRowTag(contentHeaderRowStyle);
        // If either code 11 or code 12 is selected, the website, title and description headers all
        // switch to the title-description style.
        boolean showDescription = ReportUtils.contains(columnIndexes, 11) || ReportUtils.contains(columnIndexes, 12);
        // Code 7 is always the first header cell, even when columnIndexes does not contain it.
        headerRow.add(createHeaderCell(7, showDescription));
        for (int i = 0; i < columnIndexes.length; i++) {
            headerRow.add(createHeaderCell(columnIndexes[i], showDescription));
        }
        return headerRow;
    }

    private Tag createHeaderCell(int column, boolean showDescription) {
        Tag tag = Tag.CreateTableColumnTag();
        // Any code not listed yields an empty, unstyled cell, so unknown indexes still take up a
        // column.
        switch (column) {
            case 7:
                tag.add(LocalizedStrings.getString(resources, "cr.url"));
                tag.SetStyle(cellHeaderStyle + " " + (showDescription ? websiteColumnTitleStyle : websiteColumnStyle));
                break;
            case 0:
                tag.add(LocalizedStrings.getString(resources, "cr.pos"));
                tag.SetStyle(cellHeaderStyle);
                break;
            case 1:
                tag.add(LocalizedStrings.getString(resources, "cr.lpos"));
                tag.SetStyle(cellHeaderStyle);
                break;
            case 2:
                tag.add(LocalizedStrings.getString(resources, "cr.changes"));
                tag.SetStyle(cellHeaderStyle + " " + changeColumnStyle);
                break;
            case 3:
                tag.add(LocalizedStrings.getString(resources, "cr.pg"));
                tag.SetStyle(cellHeaderStyle);
                break;
            case 4:
                tag.add(LocalizedStrings.getString(resources, "cr.best"));
                tag.SetStyle(cellHeaderStyle);
                break;
            case 5:
                tag.add(LocalizedStrings.getString(resources, "filter.rank"));
                tag.SetStyle(cellHeaderStyle + " " + "rank_column");
                break;
            case 6:
                tag.add(LocalizedStrings.getString(resources, "alexarank"));
                tag.SetStyle(cellHeaderStyle + " " + "alexa_column");
                break;
            case 11:
                tag.add(LocalizedStrings.getString(resources, "kw.tab.title"));
                tag.SetStyle(cellHeaderStyle + " " + (showDescription ? websiteColumnTitleStyle : websiteColumnStyle));
                break;
            case 12:
                tag.add(LocalizedStrings.getString(resources, "event.description"));
                tag.SetStyle(cellHeaderStyle + " " + (showDescription ? websiteColumnTitleStyle : websiteColumnStyle));
                break;
            case 13:
                // Codes 13 and 14 use fixed English labels instead of localized resources.
                tag.add("mozRank");
                tag.SetStyle(cellHeaderStyle + " " + "moz_column");
                break;
            case 14:
                tag.add("Domain mozRank");
                tag.SetStyle(cellHeaderStyle + " " + "moz_column");
                break;
        }
        return tag;
    }

    @Override
    protected void addLegend() {
        // Does nothing unless the template enables the legend. Otherwise it assigns the inherited
        // legendTable and adds it to the main content.
        if (!getSettings().isShowLegend())
            return;
        legendTable = Tag.CreateTableTag(tableLegendStyle);
        contentMain.add(legendTable);
        legendTable.add(createLegendTable());
    }

    /**
     * Builds one nested row with five icon-and-text cells: added, moved up, moved down, no change
     * and not updated. The not-found icon used in cells has no legend entry.
     */
    private Tag createLegendTable() {
        ReportTemplate settings = getSettings();
        Tag rowTag = Tag.CreateTableRowTag();
        Tag tableLegendTag2 = Tag.CreateTableTag();
        Tag columnCell = Tag.CreateTableColumnTag();
        columnCell.add(tableLegendTag2);
        rowTag.add(columnCell);
        Tag rowTag2 = Tag.CreateTableRowTag();
        tableLegendTag2.add(rowTag2);
        Tag cellTag = Tag.CreateTableColumnTag(cellLegendStyle);
        rowTag2.add(cellTag);

        String toolTip = LocalizedStrings.getString(resources, "reports.competition.table.tooltip.added");
        cellTag.add(createIconCell(settings, "com/evdevel/ui/images/added.png", toolTip));
        cellTag.add(toolTip);

        cellTag = Tag.CreateTableColumnTag(cellLegendStyle);
        rowTag2.add(cellTag);
        toolTip = LocalizedStrings.getString(resources, "reports.competition.table.tooltip.movedup");
        cellTag.add(createIconCell(settings, "com/evdevel/ui/images/moved-up.png", toolTip));
        cellTag.add(toolTip);

        cellTag = Tag.CreateTableColumnTag(cellLegendStyle);
        rowTag2.add(cellTag);
        toolTip = LocalizedStrings.getString(resources, "reports.competition.table.tooltip.moveddown");
        cellTag.add(createIconCell(settings, "com/evdevel/ui/images/moved-down.png", toolTip));
        cellTag.add(toolTip);

        cellTag = Tag.CreateTableColumnTag(cellLegendStyle);
        rowTag2.add(cellTag);
        toolTip = LocalizedStrings.getString(resources, "reports.competition.table.tooltip.nochange");
        cellTag.add(createIconCell(settings, "com/evdevel/ui/images/notchanged.png", toolTip));
        cellTag.add(toolTip);

        cellTag = Tag.CreateTableColumnTag(cellLegendStyle);
        rowTag2.add(cellTag);
        toolTip = LocalizedStrings.getString(resources, "not.updated");
        cellTag.add(createIconCell(settings, "com/evdevel/ui/images/notupdated.png", toolTip));
        cellTag.add(toolTip);

        return rowTag;
    }

    @Override
    protected String getTableClassName() {
        // Same class name as the page tables created in createPage.
        return sectionTableStyle;
    }

}
