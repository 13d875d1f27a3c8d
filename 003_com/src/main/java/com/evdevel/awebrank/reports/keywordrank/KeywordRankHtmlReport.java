/*
 * Builds the HTML body of a keyword rank report, adding one content section to contentMain for
 * each addChart call, where a call covers one engine and one domain page. A section has a header
 * bar (jump anchor, table buttons, engine link and domain cell), then the rank rows, then a
 * summary table, a top link and an optional chart. The rows go either into one table or into one
 * captioned table per query category. Each table starts with the row from getRoot, and each data
 * row holds a query cell followed by one cell per code in columnIndexes. Query cells are cached
 * per query and engine in queryCellCache and reused across rows.
 */
package com.evdevel.awebrank.reports.keywordrank;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.RankData;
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
import com.evdevel.awebrank.ui.reports.keywords.KeywordRankReport;
import com.evdevel.htmlgenerator.Tag;
import com.evdevel.util.LocalizedStrings;

import java.net.URL;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

import org.jfree.chart.JFreeChart;

/**
 * the report ganeration class for HTML reporting
 *
 */
public class KeywordRankHtmlReport extends AbstractReportPage 
{
  /** cache of query cells */
  private HashMap queryCellCache;

  /*******************************
   * sylesheet table definition ***
  ********************************/
  /** query column style */
  public static final String     QUERY_COLUMN = "query_column";
  /** text cell style */
  public static final String     QUERY_CELL = "keyword_rank_query_cell";
  /** query style */
  public static final String     QUERY = "keyword_rank_query";

  /** table header style */
  public static final String     CONTENT_SECTION_TABLE_HEADER = "keyword_rank_content_section_table_header";
  /** first cell in header style */
  public static final String     CONTENT_SECTION_TABLE_CELL_HEADER = "keyword_rank_content_section_table_cell_header";
  /** value of the cell in the grid style */
  public static final String     SECTION_CELL_VALUE = "keyword_rank_section_cell_value";
  /** section table style */
  public static final String     SECTION_TABLE = "keyword_rank_section_table";
  /** caption for a section table */
  public static final String     CONTENT_SECTION_TABLE_CAPTION = "keyword_rank_content_section_table_caption";
  /** website column style */
  public static final String     WEBSITE_COLUMN = "keyword_rank_website_column";
  /** website style with title/description columns */
  public static final String     WEBSITE_COLUMN_TITLE_DESCRIPTION = "keyword_rank_website_column_title_description";
  /** first header column style */
  public static final String     CONTENT_SECTION_TABLE_FIRST_HEADER = "keyword_rank_content_section_table_first_header";
  /** table row style */
  public static final String     CONTENT_SECTION_TABLE_ROW = "keyword_rank_content_section_table_row";
  /** url style */
  public static final String     FIRST_ROW_SECTION_URL = "keyword_rank_first_row_section_url";
  /** url link */
  public static final String     FIRST_ROW_SECTION_URL_LINK = "keyword_rank_first_row_section_url_link";
  /** website style */
  public static final String     WEBSITE = "keyword_rank_website";
  /** title description */
  public static final String     TITLE_DESCRIPTION = "keyword_rank_title_description";
  /** search engine */
  public static final String     SEARCHENGINE = "keyword_rank_searchengine";
  /** search engine */
  public static final String     SEARCHENGINE_LINK = "keyword_rank_searchengine_link";
  /** change column style */
  public static final String     CHANGE_COLUMN = "keyword_rank_change_column";
  /** first header style */
  public static final String     CONTENT_SECTION_TABLE_FIRST_HEADER_L = "keyword_rank_content_section_table_first_header_l";
  /** first header style */
  public static final String     CONTENT_SECTION_TABLE_FIRST_HEADER_R = "keyword_rank_content_section_table_first_header_r";
  /** section table header style */
  public static final String     SECTION_TABLE_HEADER = "keyword_rank_section_table_header";
  /** first Cell Website Value Div style */
  public static final String     SECTION_TABLE_FIRST_CELL_WEBSITE_VALUE_DIV = "keyword_rank_section_table_first_cell_website_value_div";

  /**
   * creates a new instance of <code>KeywordRankHtmlReport</code>
   * @param context report context
   */
  public KeywordRankHtmlReport(final RankReport context)
         throws Exception
  {
    super(context);
  }

  /**
   * adds the content to the report body
   * @param engineId search engine id
   * @param domainPageId domain page id
   * @param rankData data items
   * @param chart chart to add, may be null
   */
  @Override
  public void addChart(Integer engineId, Integer domainPageId, AbstractList rankData, JFreeChart chart)
  {
    // The section is attached to contentMain before it is filled, and later adds go into the same
    // Tag. Its children are added in this order: header, table, summary, top link, then chart.
    Tag section = Tag.CreateDivTag("content_section");
    contentMain.add(section);
    ReportTemplate report = getSettings();
    DomainPage domainPage = report.getDomainPage(domainPageId);
    // An unknown domain page leaves webURL empty; the URL is then used only in the chart call and
    // in its error message.
    String webURL = (domainPage != null) ? domainPage.toURL() : "";

    section.add(createSectionHeader(engineId.intValue(),domainPage));

    String engine = SearchEngineRegistry.getInstance().getSubEngineName(engineId);
    // The result is null only when grouping is off and rankData is null. With grouping on, an
    // empty wrapper div is returned even for empty data, so the summary table is still added.
    Tag table = createTableOrGroups(rankData, report.isOrganizeByCategories());

    if(table != null)
    {
      // Gives each table an id such as "section_table3" when getTableCount returns 3.
      table.addAttribute("id","section_table" + getTableCount());
      section.add(table);
      section.add(createSummaryTable(report, rankData, false /*standAlone*/));
    }   
    section.add(createTopLink(report));

    try
    {
      // A failure while building the chart is logged at INFO level and skipped, so the section
      // keeps its table and top link, and the clear div below is still added.
      if(chart != null)
        section.add(createChart(getSettings(),
                                        chart,
                                        webURL,
                                        engine,
                                        true,
                                        false));
    }
    catch(Exception ex){
      String msg = LocalizedStrings.format(resources, "html.chart.error", engine, webURL, getSettings().getOutputFilePath());
      AbstractApplication.log(Level.INFO, msg, ex);
    }

    // The clear div goes into contentMain after the section, not inside it.
    contentMain.add(Tag.GetDivClearTag());
  }

  @Override
  protected Tag buildRoot()
  {
	// The header row starts with the query column (code 6) and then follows columnIndexes in
	// order. This is the same order addRows uses for data cells, so headers line up with values.
	Tag tr = Tag.CreateTableRowTag(CONTENT_SECTION_TABLE_HEADER);

    // When the title (10) or description (11) column is selected, the website-type headers get the
    // title/description variant of the website style instead of the plain one.
    boolean createColspan1 = ReportUtils.contains(columnIndexes, 10) ||
                       ReportUtils.contains(columnIndexes,  11);
    //query column
	tr.add(createColumnHeader(6, createColspan1));

	for(int i = 0; i < columnIndexes.length; i++)
	{
	  tr.add(createColumnHeader(columnIndexes[i], createColspan1));
	}
    return tr;
  }

  @Override
  protected Tag createPositionTag(int engineId)
  {
    // Links to the engine's results URL for an empty query at offset 0, labelled with the
    // sub-engine name. Engines implementing ISearchEngine4 use GetQueryURL1. If the lookup throws,
    // url stays null and the link is built without a URL.
    ISearchEngine se = SearchEngineRegistry.getInstance().getEngineById(engineId);
    URL url = null;
    try
    {
      if (se instanceof ISearchEngine4)
        url = ((ISearchEngine4)se).GetQueryURL1(new Query(""),0,SearchEngineRegistry.getInstance().getSubEngineName(engineId));
      else
        url = se.GetQueryURL(new Query(""), 0, SearchEngineRegistry.getInstance().getSubEngineName(engineId));
    }catch(Exception e){}
    return createSearchEngineLink(SearchEngineRegistry.getInstance().getSubEngineName(engineId),
                                  url, null, SEARCHENGINE, SEARCHENGINE_LINK);
   
  }

  @Override
  protected Tag createChangeTag(int domainPageId){
    // Builds the domain cell for the section header from the domain page and the report's colour
    // mode.
    return HtmlReportUtils.buildDomainCell( FIRST_ROW_SECTION_URL,
                                        FIRST_ROW_SECTION_URL_LINK,
                                        getSettings().getDomainPage(domainPageId),
                                        getSettings().getColorMode(),
                                        (AbstractReportPage)this);
  }

  /**
   * The header text comes from the resource bundle key that KeywordRankReport.getColumnKey gives
   * for the code. Codes missing from the switch get text but no style class.
   */
  private Tag createColumnHeader( int htmlConst,  boolean createColspan1)
  {
    Tag column = Tag.CreateTableColumnTag();

    column.add(LocalizedStrings.format(Application.getResourceBundle(),
                                        KeywordRankReport.getColumnKey(htmlConst)));

    switch (htmlConst)
    {
      case 6:
        column.SetStyle(CONTENT_SECTION_TABLE_CELL_HEADER +" "+ QUERY_COLUMN);
        break;

      case 9:
      case 0:
      case 1:
      case 3:
      case 4:
        column.SetStyle(CONTENT_SECTION_TABLE_CELL_HEADER);
        break;      
      case 2:
        column.SetStyle(CONTENT_SECTION_TABLE_CELL_HEADER +" "+ CHANGE_COLUMN);
        break;        
      case 5:
      case 10:
      case 11:
                    column.SetStyle(CONTENT_SECTION_TABLE_CELL_HEADER +" "+
                (createColspan1?WEBSITE_COLUMN_TITLE_DESCRIPTION:WEBSITE_COLUMN));
        break;
    }
    return column;
  }

  private Tag createCell(int columnIndex, RankData data)
  {
    // Maps a column code to its cell. Title (10) uses the cached text cell and description (11) a
    // plain text cell. A code with no case returns null.
    switch (columnIndex)
    {
      case 0:
        return createColumn(data.GetPosition());
      case 1:
        return createColumn(data.GetPrevPosition());
      case 2:
      {
        Tag td = Tag.CreateTableColumnTag();
        td.add(createRankChangeCell(data));
        return td;

      }case 3:
        return createColumn(data.GetPage());
      case 5:
        return getLinkCell(data.GetDisplayString(), data.GetURLColor(), SECTION_CELL_VALUE, WEBSITE,
                           SECTION_TABLE_FIRST_CELL_WEBSITE_VALUE_DIV);
      case 4:
        return createColumn(data.GetBest());
      case 10:
        return getCachedTextCell(data.GetURLTitle(), TITLE_DESCRIPTION);
      case 11:
        return createTextCell(data.GetURLDescription(), TITLE_DESCRIPTION);
      // For example, a priority of 3 is written as 2.
      case 9 :
        // 1 will be added because the category field start from one, the intern start from zero
        return  createColumn(data.GetAttachedQuery().GetPriority() - 1) ;
     }
    return null;
  }

  /**
   * generates rows for content section
   * @param table table tag
   */
  private void addRows(Tag table, AbstractList rankData)
  {
    // A null list adds no rows, so the table keeps only its header row.
    if (rankData == null)
      return;
    //------------------
    int rowIndex = 0;
    ReportTemplate report = getSettings();

    for (int i=0; i< rankData.size(); i++)
    {
      RankData data = (RankData) rankData.get(i);
      // The query for the row's key id must be found, since its colour and ID are read below.
      Query query = report.getQueryById(data.GetKeyId());

      String rowClass = CONTENT_SECTION_TABLE_ROW;
      // rowIndex advances only when alternate colouring is on, because && skips the increment
      // otherwise. The rows at index 0, 2, 4 and so on get the odd-row style.
      if (ReportPreferencesPanel.isUseReportAlternateColor() && (rowIndex++%2 == 0))
              rowClass = getOddRowStyle(rowClass);

      // Appends the highlight class when the current and previous positions meet the report's
      // highlight rule.
      if (ReportUtils.isPositionHighlighted(data.GetPosition(), data.GetPrevPosition(), report))
      {
        rowClass += " high_light_style";
      }

      Tag tr = Tag.CreateTableRowTag(rowClass);
      HtmlReportUtils.applyColor(query.GetColor(), tr, report, (AbstractReportPage)this);

      table.add(tr);
      // The query cell uses the row's own engine id (GetSEId), so cache lookups key on that
      // engine.
      tr.add(createQueryCell(query, data.GetSEId()));


      for(int j = 0; j < columnIndexes.length; j++)
        tr.add(createCell(columnIndexes[j], data));
    }
  }

  /**
   * creates a table with sections based on the items categories
   * @param rankData data items
   * @param catalog if the data should be cataloged by categories
   * @return table tag
   */
  private Tag createTableOrGroups(AbstractList rankData, boolean catalog)
  {
    // Without grouping, a single table is returned, which is null for null data.
    if(catalog == false)
      return createSimpleTable(rankData);

    Tag wrapper = Tag.CreateDivTag();

    if (rankData == null || rankData.size() <= 0)
      return wrapper;

    // Maps each category to its list of rows. Both casts need ArrayList instances.
    HashMap groups = CategoryManager.groupByCategory((ArrayList) getSettings().getCategories(), (ArrayList) rankData);
    ArrayList categories = new ArrayList(groups.keySet());
    // Categories are sorted first, and groups are emitted in that order. A null category key or an
    // empty group produces no table.
    CategoryManager.sortCategories(categories);

    for (Iterator it = categories.iterator(); it.hasNext();)
    {
      QueryCategory category = (QueryCategory) it.next();
      if (category == null)
          continue;

      ArrayList group = (ArrayList) groups.get(category);
      if (group == null || group.size() <= 0)
        continue;

      //group
      wrapper.add(createSectionTable(group, category.GetName()));
    }
    return wrapper;
  }

  /**
   * creates a simple table with no category grouping
   * @param rankData data items
   * @return table tag
   */
  private Tag createSimpleTable(AbstractList rankData)
  {
    return createSectionTable(rankData,  null);
  }

  /**
   * creates a table tag with category caption
   * @param rankData data items
   * @param title category name
   * @return table tag
   */
  private Tag createSectionTable(AbstractList rankData, String title)
  {
    // Null data yields no table at all.
    if (rankData == null)
    {
      return null;
    }

    Tag table, caption = null;

    // A caption is added only for a category title, and both branches use the same table style.
    if (title != null){
      table = Tag.CreateTableTag(SECTION_TABLE);
      caption = Tag.CreateTableCaptionTag(CONTENT_SECTION_TABLE_CAPTION);
      caption.add(title);
      table.add(caption);
    }else
      table = Tag.CreateTableTag(SECTION_TABLE);

    // The header row goes in before the data rows so it renders first.
    table.add(getRoot());
    addRows(table, rankData);
    return table;
  }

  /**
   * Nests the header as a table holding a row, a cell, a left div and a right div. The right div
   * holds the anchor, the buttons, the engine link, the domain cell and a clear div. Here the
   * engine's display name labels the jump list, while addChart uses the sub-engine name.
   */
  private Tag createSectionHeader(int engineId,DomainPage dPage){

    String engine = SearchEngineRegistry.getInstance().getDisplayNameById(engineId);
    String webURL = (dPage != null) ? dPage.toDisplayURL() : "";
    Tag dropDownText = Tag.CreateDivTag(CONTENT_SECTION_TABLE_FIRST_HEADER_L);

    Tag header = Tag.CreateDivTag(CONTENT_SECTION_TABLE_FIRST_HEADER_R);
    dropDownText.add(header);

    String jump = null;
    // A jump list entry is made only when there is a content index and a sidebar. Otherwise
    // createAnchor gets null.
    if(contentIndex != null && hasSideBar())    
      jump = addJumpList(engine, webURL);
     
    header.add(HtmlReportUtils.createAnchor(jump));

    header.add(createTableButtons());
    header.add( getPositionTag(engineId));
    // The domain cell is added only for a known domain page.
    if( dPage != null)
      header.add(getChangeTag(dPage.GetId()));

    header.add(Tag.GetDivClearTag());
    Tag tagTable = Tag.CreateTableTag(SECTION_TABLE_HEADER);
    Tag row = Tag.CreateTableRowTag();
    Tag column = Tag.CreateTableColumnTag();
    tagTable.add(row);
    row.add(column);
    column.add(dropDownText);

    return tagTable;
  }

  /**
   * The link points at the engine's results URL for this query at offset 0. Its caption is the
   * printable query plus the position label for the query and engine. A failed URL lookup gives an
   * empty href.
   */
  private Tag createQueryLink(Query query, int engineId)
  {
    ISearchEngine se = SearchEngineRegistry.getInstance().getEngineById(engineId);
    String subEngine = SearchEngineRegistry.getInstance().getSubEngineName(engineId);
    URL url = null; 
    try
    {
      if (se instanceof ISearchEngine4)
        url = ((ISearchEngine4)se).GetQueryURL1(query, 0, subEngine);
      else
        url = se.GetQueryURL(query, 0, subEngine);
    }
    catch(Exception e){}

    String title = null; 
    String caption = Application.GetQueryPrintableDisplay(query);
    ReportTemplate report = getSettings();
    caption += ReportUtils.getPositionLabel(report, engineId, query.GetID());

    return Tag.CreateExternalLinkTag(((url != null) ? url.toString() : ""),
                                     QUERY,
                                     caption);
  }

  private Tag createQueryCell(Query query, int engineId)
  {
    if (queryCellCache == null)
    {
      queryCellCache = new HashMap();
    }

    // The key joins the query ID and engine id with a space, e.g. query 12 on engine 3 gives "12
    // 3".
    String lookupKey = query.GetID() + " " + engineId;
    Tag tdQueryCell = (Tag) queryCellCache.get(lookupKey);


    // On a cache hit the same Tag object is returned and added to each row that asks for it. Its
    // background and link colour come from the first call, because entries stay for the life of
    // this object.
    if (tdQueryCell == null)
    {
      tdQueryCell = Tag.CreateTableColumnTag(QUERY_CELL);
      HtmlReportUtils.setBackgroundColor(query.GetColor(), tdQueryCell, getSettings().isColor());

      Tag link = createQueryLink(query, engineId);
      // Only colour mode 1 also applies the query colour to the link itself.
      if(getSettings().getColorMode()==  1)
        HtmlReportUtils.applyColor(query.GetColor(), link, getSettings(), (AbstractReportPage)this);

      tdQueryCell.add(link);
      queryCellCache.put(lookupKey, tdQueryCell);
    }
    return tdQueryCell;
  }
  
  @Override
  protected String getTableClassName()
  {
    // All section tables, captioned or not, use this class.
    return SECTION_TABLE;
  }

}
