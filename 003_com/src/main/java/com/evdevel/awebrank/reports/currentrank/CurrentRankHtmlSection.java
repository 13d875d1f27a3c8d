package com.evdevel.awebrank.reports.currentrank;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.reports.AbstractReportPage;
import com.evdevel.awebrank.reports.HtmlReportUtils;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.ISearchEngine4;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.htmlgenerator.Tag;
import com.evdevel.util.LocalizedStrings;

import java.net.URL;
import java.util.AbstractList;
import java.util.Iterator;
import java.util.logging.Level;

import org.jfree.chart.JFreeChart;

/**
 * HTML writer for the current rank report; each section adds a query header, a rank table with its
 * summary, a top link and an optional chart.
 */
public class CurrentRankHtmlSection extends AbstractReportPage
{
    /** style which distinguishes the query cell */
    public static final String queryStyle                  = "current_rank_query";
    /** style which distinguishes the query link */
    public static final String queryLinkStyle              = "current_rank_query_link";
    /** style used for the header row of the rank table */
    public static final String headerStyle                 = "current_rank_content_section_table_header";
    /** style used for a header table cell */
    public static final String headerCellStyle             = "current_rank_content_section_table_cell_header";
    /** style used for a cell which contains rank values */
    public static final String cellValueStyle              = "current_rank_section_cell_value";
    /** style used for the rank table */
    public static final String tableStyle                  = "current_rank_section_table";
    /** style used for the cell which contain url link */
    public static final String websiteColumnStyle          = "current_rank_website_column";
    /** style used for the url column when title or description columns are shown */
    public static final String websiteColumnTitleStyle     = "current_rank_website_column_title_description";
    /** style used for the first part of the header table */
    public static final String firstHeaderLeftStyle        = "current_rank_content_section_table_first_header_l";
    /** style used for the second part of the header table */
    public static final String firstHeaderRightStyle       = "current_rank_content_section_table_first_header_r";
    /** style used for a row in the rank table */
    public static final String rowStyle                    = "current_rank_content_section_table_row";
    /** style used in the first cells of the row in the rank table */
    public static final String websiteStyle                = "current_rank_website";
    /** style used in search engine cell */
    public static final String searchEngineStyle           = "current_rank_searchengine";
    /** style used for the search engine link */
    public static final String searchEngineLinkStyle       = "current_rank_searchengine_link";
    /** style used for the change column header */
    public static final String changeColumnStyle           = "current_rank_change_column";
    /** style used for the query header table */
    public static final String sectionTableHeaderStyle     = "current_rank_section_table_header";
    /** style used for the first cell of the row in the rank table */
    public static final String firstCellWebsiteDivStyle    = "current_rank_section_table_first_cell_website_value_div";

    /**
     * @param section reports construction unit
     */
    public CurrentRankHtmlSection(CurrentRankReportSection section)
    {
        super(section);
    }

    /**
     * Writes the query header, the rank table with its summary and the chart of one section.
     * 
     * @see com.evdevel.awebrank.reports.AbstractReportPage#addChart(java.lang.Integer,
     *      java.lang.Integer, AbstractList, org.jfree.chart.JFreeChart)
     */
    @Override
    public void addChart(Integer engineId, Integer queryIndex, AbstractList list, JFreeChart chart)
    {
        ReportTemplate main = getSettings();
        Tag content = Tag.CreateDivTag("content_section");
        // The content div is attached before it is filled, so the header and top link are kept
        // even when the table or chart is missing.
        contentMain.add(content);

        String seName = SearchEngineRegistry.getInstance().getSubEngineName(engineId);

        Query query = main.getQuery(queryIndex.intValue());

        Tag queryHeader = createQueryHeader(seName, query);
        content.add(queryHeader);

        Tag table = createRankTable(list);
        if ( table != null)
        {           
            // The id adds the table count, so that several sections on one page keep distinct ids.
            table.addAttribute("id", "section_table" + getTableCount());
            content.add(table);
            content.add(createSummaryTable(main, list, false));
        }       

        content.add(createTopLink(main));

        try
        {
            // A chart failure is logged at INFO and leaves the section without a chart instead of
            // stopping the report.
            if ( chart != null)
            {
                content.add(createChart(main, chart, Application.GetQueryPrintableDisplay(query), seName, true, false));
            }
        }
        catch( Exception e)
        {
            String message = LocalizedStrings.format(resources, "html.chart.error",
                    seName, Application.GetQueryPrintableDisplay(query), 
                    getSettings().getOutputFilePath());

            AbstractApplication.log(Level.INFO, message, e);
        }

        // Clears floats so that the next section starts below this one.
        contentMain.add(Tag.GetDivClearTag());
    }

    @Override
    protected Tag createPositionTag(int pos)
    {
        return null;
    }

    @Override
    protected Tag createChangeTag(int value)
    {
        return null;
    }

    /**
     * @param list data for current section
     * @return rank section table tag
     */
    private Tag createRankTable( AbstractList list)
    {
        // A null list gives no table and no summary, so the header and top link are all that is
        // written.
        if ( list == null)
        {
            return null;
        }

        Tag table = Tag.CreateTableTag(tableStyle);

        // The header row comes from getRoot and must lead the table, ahead of the data rows.
        table.add(getRoot());   

        fillRankRows( table, list);

        return table;
    }

    private void fillRankRows( Tag table, AbstractList list )
    {
        if (list == null)
        {
            return;
        }
        int count = 0;
        ReportTemplate main = getSettings();
        int preRankColumns = 0;

        for (Iterator iter = list.iterator(); iter.hasNext(); )
        {

            // used to distinguish the odd rows.
            String cssRow = rowStyle;

            // count is raised only while alternate colors are on, so the odd style falls on rows
            // 0, 2, 4 and so on.
            if (ReportPreferencesPanel.isUseReportAlternateColor() && count++ % 2 == 0)

                cssRow = getOddRowStyle(cssRow);

            RankData data = (RankData) iter.next();

            // put a different css class to the row if it is highlighted
            if ( ReportUtils.isOverviewHighlighted( data, main))
            {
                cssRow += " high_light_style";
            }
            Tag row = Tag.CreateTableRowTag(cssRow);

            HtmlReportUtils.applyColor(data.GetURLColor(), row, main, this);

            table.add(row);

            // offset used for a website column (1st column)
            int offset = 0;

            // -- URL column

            row.add(getLinkCell(data.GetDisplayString(), data.GetURLColor(),
                    cellValueStyle, websiteStyle, firstCellWebsiteDivStyle));          

            // The URL cell is added separately, so with offset 0 every selected column index
            // follows it; this has to match buildRoot, which puts header 7 before the same
            // indexes.
            for (int i = offset; i < columnIndexes.length; i++)
            {
                Tag cell = createRankCell(columnIndexes[i], data);
                row.add(cell);
            }
        }
    }

    /**
     * @param column indicates which column to be added
     * @param data that is used to get data from
     * @return newly created rank cell
     */
    private Tag createRankCell( int column, RankData data)
    {
        // Column indexes map to cells: 0 position, 1 previous position, 2 change, 3 page, 4 best,
        // 5, 6, 13 and 14 the page rank slots 0 to 3, 11 title, 12 description. Any other index
        // returns null.
        switch (column)
        {
            case 0:
                return  createColumn(data.GetPosition());

            case 1:
                return createColumn( data.GetPrevPosition());

            case 2:

                Tag cell = Tag.CreateTableColumnTag();
                cell.add(createRankChangeCell(data));
                return cell;

            case 3:
                return createColumn(data.GetPage());

            case 4:
                return createColumn(data.GetBest());

            case 5:
                cell = Tag.CreateTableColumnTag();
                cell.add(createRankDetailTable( getSettings(), data.GetURLColor(), 
                        data.GetPageRank(0)));
                return cell;

            case 6:
                cell = Tag.CreateTableColumnTag();
                cell.add(createRankDetailTable( getSettings(), data.GetURLColor(), 
                        data.GetPageRank(1)));
                return cell;

            case 11:
                return getCachedTextCell(data.GetURLTitle(), cellValueStyle);

            case 12:
                return createTextCell(data.GetURLDescription(), cellValueStyle);

            case 13:
                cell = Tag.CreateTableColumnTag();
                cell.add(createRankDetailTable( getSettings(), data.GetURLColor(), 
                        data.GetPageRank(2)));
                return cell;

            case 14:
                cell = Tag.CreateTableColumnTag();
                cell.add(createRankDetailTable( getSettings(), data.GetURLColor(), 
                        data.GetPageRank(3)));
                return cell;

            default:
                break;
        }

        return null;
    }

    /**
     * @see com.evdevel.awebrank.reports.AbstractReportPage#buildRoot()
     */
    @Override
    protected Tag buildRoot()
    {
        Tag headerRow = Tag.CreateTableRowTag(headerStyle);

        // Title or description columns switch every site-related header to the wider title style.
        boolean multiColumnSite = ReportUtils.contains( columnIndexes, 11) ||
                ReportUtils.contains( columnIndexes, 12);         

        // Header 7 is the URL column, which always comes first, matching the link cell written in
        // fillRankRows.
        headerRow.add(createHeaderCell(7, multiColumnSite));

        for (int i = 0; i < columnIndexes.length; i++)
        {               
            Tag headerCell = createHeaderCell(columnIndexes[i], multiColumnSite);
            headerRow.add(headerCell);
        }
        return headerRow;
    }

    /**
     * Creates the header cell of a column.
     * 
     * @param n the column number
     * @param multicolumnSite whether title or description columns are shown
     * @return cell Tag of that column
     */
    private Tag createHeaderCell(int n, boolean multicolumnSite)
    {
        Tag thCell = Tag.CreateTableColumnTag();

        switch (n)
        {
            case 0:
                thCell.add(LocalizedStrings.format(resources, "cr.pos"));
                thCell.SetStyle(headerCellStyle);
                break;

            case 1:
                thCell.add(LocalizedStrings.format(resources, "cr.lpos"));
                thCell.SetStyle(headerCellStyle);
                break;

            case 2:
                thCell.add(LocalizedStrings.format(resources, "cr.changes"));
                thCell.SetStyle(headerCellStyle + " " + changeColumnStyle);
                break;

            case 3:
                thCell.add(LocalizedStrings.format(resources, "cr.pg"));
                thCell.SetStyle(headerCellStyle);
                break;

            case 4:
                thCell.add(LocalizedStrings.format(resources, "cr.best"));
                thCell.SetStyle(headerCellStyle);
                break;

            case 5:
                thCell.add(LocalizedStrings.format(resources, "filter.rank"));
                thCell.SetStyle(headerCellStyle + " rank_column");
                break;

            case 6:
                thCell.add(LocalizedStrings.format(resources, "alexarank"));
                thCell.SetStyle(headerCellStyle + " alexa_column");
                break;

            case 7:
                thCell.add(LocalizedStrings.format(resources, "cr.url"));
                thCell.SetStyle(headerCellStyle + " " +
                        (multicolumnSite ? websiteColumnTitleStyle : websiteColumnStyle));
                break;

            case 11:
                thCell.add(LocalizedStrings.format( resources, "kw.tab.title"));
                thCell.SetStyle(headerCellStyle + " " + 
                        (multicolumnSite ? websiteColumnTitleStyle : websiteColumnStyle));
                break;

            case 12:
                thCell.add(LocalizedStrings.format( resources, "event.description"));
                thCell.SetStyle(headerCellStyle + " " + 
                        (multicolumnSite ? websiteColumnTitleStyle : websiteColumnStyle));
                break;

            case 13:
                thCell.add("mozRank");
                thCell.SetStyle(headerCellStyle + " moz_column");
                break;

            case 14:
                thCell.add("Domain mozRank");
                thCell.SetStyle(headerCellStyle + " moz_column");
                break;

            // An unknown column index gives an empty header cell, which keeps the header aligned
            // with the row cells.
            default:
                break;
        }

        return thCell;
    }

    private Tag createQueryHeader( String seName, Query query)
    {       
        ISearchEngine engine = SearchEngineRegistry.getInstance().getEngineBySubName(seName);
        String display = SearchEngineRegistry.getInstance().getDisplayName(seName);
        ReportTemplate main = getSettings();
        URL queryURL = null;
        try
        {

            // Engines that implement ISearchEngine4 build the query URL with their own method; on
            // any failure the URL stays null and the link falls back to an empty string.
            if( engine instanceof ISearchEngine4)
            {
                queryURL = ((ISearchEngine4) engine).GetQueryURL1( query, 0, seName);
            }
            else
            {
                queryURL = engine.GetQueryURL( query, 0, seName);
            }          
        }
        catch ( Exception e)
        {
        }       

        String count = null;

        if ( main.isNoResults())
        {
            try
            {
                // The competition count is keyed by the hash of the sub engine name; it is shown
                // only when positive, in grouped form, so 1234567 appears as " (1,234,567)", and
                // lookup errors leave it out.
                Long val = main.getCompetition(seName.hashCode(), query.GetID() );

                if ( val > 0)
                {
                    count = " (" + ReportUtils.formatNumber(val, ",") + ")";
                }
            }
            catch( Exception e)
            {
            }
        }

        String btn = null;  

        String linkURL = (queryURL != null) ?  queryURL.toString() : "";

        Tag table = Tag.CreateDivTag(firstHeaderLeftStyle);
        Tag table1 = Tag.CreateDivTag(firstHeaderRightStyle);
        table.add(table1);      

        table1.add(HtmlReportUtils.buildQueryCell(queryStyle, queryLinkStyle, query, 
                linkURL, count, main.getColorMode(), this));

        table1.add(createTableButtons());

        // A jump list entry is added only when there is a content index and a side bar;
        // otherwise btn stays null.
        if (contentIndex != null && hasSideBar())
            btn = addJumpList(display, Application.GetQueryPrintableDisplay(query));

        table1.add( createSearchEngineLink( seName, queryURL, btn, searchEngineStyle, searchEngineLinkStyle));          

        table1.add(Tag.GetDivClearTag());

        Tag headerTable = Tag.CreateTableTag(sectionTableHeaderStyle);
        Tag row = Tag.CreateTableRowTag();
        Tag cell = Tag.CreateTableColumnTag();
        headerTable.add( row);
        row.add( cell);
        cell.add(table);        
        return headerTable;
    }

    @Override
    protected String getTableClassName()
    {
        return tableStyle;
    }

}
