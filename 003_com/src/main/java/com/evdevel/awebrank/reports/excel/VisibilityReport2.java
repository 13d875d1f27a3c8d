/*
 * Renders a visibility report as HTML tables of rank values, either in one table or in a run of
 * tables capped at a set number of columns, followed by charts and a clearing div. There are two
 * layouts. When isPageReport is true, each item's page is a row and each selected metric column is
 * a table column; otherwise each metric is a row and each item is a column. buildVisibilityTag
 * first sets the static columnCount, then loadSettings derives maxColumns and columnWidth from it
 * and from stored preferences, and the header and row builders read those values. Because this
 * state is static, every build overwrites what all instances share. Each value cell is a small
 * table from buildPositionChange, buildPlaceholderChange, buildFilterChange or the base page's
 * rank tables, chosen by metric column code and by whether a comparison day is set.
 */
package com.evdevel.awebrank.reports.excel;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.AwebrankApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.AlexaRank;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainRow;
import com.evdevel.awebrank.db.GoogleRank;
import com.evdevel.awebrank.db.MozRank;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.reports.AbstractReportPage;
import com.evdevel.awebrank.reports.HtmlReportUtils;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.reports.visibility.VisibilityChart;
import com.evdevel.awebrank.ui.reports.visibility.VisibilityTableOutputPanel;
import com.evdevel.htmlgenerator.Tag;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.Md5Util;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.logging.Level;

/**
 * An HTML report page whose content is filled by populate and whose legend explains the change
 * icons. Most of the building is done in public or private static methods, so buildVisibilityTag
 * can also be driven with any other AbstractReportPage and target tag.
 */
public class VisibilityReport2 extends AbstractReportPage
{
  private static final String positionCellStyle = "position_cell";
  
  /**
   * Layout state computed by loadSettings for the current build: whether columns are capped, the
   * cap, the width out of 100 given to each column, and the number of data columns. These fields
   * are static, so they are shared by all instances and overwritten by each build.
   */
  private static boolean limitHtmlColumns;
  private static int maxColumns;
  private static int columnWidth;
  /**
   * Floor for columnWidth; loadSettings and buildHeaderRow use the same value 20 as a literal.
   */
  private static final int minColumnWidth = 20;
  private static int columnCount;
  private static HashMap cachedTags;
  
  private static final String legendTableStyle = "visibility_table_legend";
  private static final String legendCellStyle = "visibility_cell_table_legend";
  private static final String contentStyle = "visbility_content";
  private static final String sectionHeaderStyle = "visibility_section_table_header";
  private static final String sectionHeaderFirstCellStyle = "visibility_section_table_header_first_cell";
  private static final String sectionTableStyle = "visibility_section_table";
  private static final String sectionHeaderCellStyle = "visibility_section_table_header_cell";
  private static final String sectionFirstCellValueStyle = "visibility_section_table_first_cell_value";
  protected static final String websiteStyle = "visibility_website";
  protected static final String websiteColumnStyle = "visibility_website_column";
  protected static final String tableColumnDivStyle = "visibility_table_column_div";
  protected static final String sectionFirstCellWebsiteValueDivStyle = "visibility_section_table_first_cell_website_value_div";

  /**
   * Passes the report to the base page; populate later casts the inherited report field to
   * VisibilityReport to read its column indexes.
   */
  public VisibilityReport2(VisibilityReport report)
    throws Exception
  {
    super(report);
  }
  
  /**
   * Takes the report's selected metric column codes and has the static builder append the tables
   * and charts straight into this page's contentMain.
   */
  @Override
  public void populate(Collection items, ArrayList charts)
  {
    int[] columnIndexes = ((VisibilityReport)report).getColumnIndexes();
    buildVisibilityTag(this, getSettings(), items, columnIndexes, contentMain, charts);
  }
  
  /**
   * A report is a page report when its grouping is 0. Type 5 reads the general grouping and every
   * other type reads the visibility grouping, so type 5 with grouping 1 gives false whatever the
   * visibility grouping is.
   */
  public static boolean isPageReport(ReportTemplate settings)
  {
    if (settings.getType() == 5) {
      return settings.getGrouping() == 0;
    }
    return settings.getVisibilityGrouping() == 0;
  }
  
  /**
   * Puts the shared layout fields back to unset values (-1, false, null); columnWidth stays -1
   * until loadSettings runs again during the next buildVisibilityTag.
   */
  public static void resetState()
  {
    columnCount = -1;
    maxColumns = -1;
    limitHtmlColumns = false;
    
    cachedTags = null;
    
    columnWidth = -1;
  }
  
  /**
   * Appends the report tables, then the charts, then a clearing div to contentMainTag and returns
   * that same tag. A null settings returns null with nothing added. Null or empty items add no
   * tables, but the charts and the clearing div are still added. A firstSectionIndex of -1 tells
   * the header and row builders to include every column.
   */
  public static Tag buildVisibilityTag(AbstractReportPage reportPage, ReportTemplate settings, Collection items, int[] columnIndexes, Tag contentMainTag, ArrayList charts)
  {
    if (settings == null) {
      return null;
    }
    if ((items != null) && (items.size() > 0))
    {
      boolean isPageReport = isPageReport(settings);
      // Page reports have one column per metric and metric reports one per item. columnCount must
      // be set before loadSettings, which derives the column width and the pagination test from
      // it.
      if (isPageReport)
      {
        columnCount = columnIndexes.length;
        loadSettings();
      }
      else
      {
        columnCount = items.size();
        loadSettings();
      }
      // With the cap off, or with no more columns than the cap, a single table holds every column.
      if (!needsPagination())
      {
        Tag tableTag = Tag.CreateTableTag("visibility_section_table");
        Tag headerRow = buildHeaderRow(settings, items, -1, columnIndexes, reportPage);
        tableTag.add(headerRow);
        if (isPageReport)
        {
          ArrayList rows = buildPageRows(reportPage, settings, items, columnIndexes, -1);
          if (rows != null) {
            tableTag.addAll(rows);
          }
        }
        else
        {
          ArrayList rows = buildMetricRows(reportPage, settings, items, columnIndexes, -1);
          if (rows != null) {
            tableTag.addAll(rows);
          }
        }
        contentMainTag.add(tableTag);
        
        // Each table, paged or not, is followed by its own top link.
        contentMainTag.add(reportPage.createTopLink(settings));
      }
      else
      {
        // split the columns into several tables of at most maxColumns columns each
        int pagesNo = columnCount / maxColumns;
        // Rounds the table count up. For example, columnCount 23 with maxColumns 10 gives 23 / 10
        // = 2, and 2.3 - 2 > 0 makes it 3 tables, starting at columns 0, 10 and 20.
        if ((float) columnCount / maxColumns - pagesNo > 0.0F) {
          pagesNo++;
        }
        int pageWebsites = maxColumns;
        int lastPageIndex = pagesNo - 1;
        for (int pageIndex = 0; pageIndex <= lastPageIndex; pageIndex++)
        {
          int firstSectionIndex = pageIndex * pageWebsites;
         
          Tag tableTag = Tag.CreateTableTag("visibility_section_table");
          
          Tag headerRow = buildHeaderRow(settings, items, firstSectionIndex, columnIndexes, reportPage);
          if (pageIndex == lastPageIndex)
          {
            // pad the last table so its columns keep the same width
            int emptyColumnsNo = firstSectionIndex + pageWebsites - columnCount;
            // In that example the last table starts at 20, so 20 + 10 - 23 = 7 empty cells are
            // added. Only the header row gets them; the data rows stop after their last real cell.
            for (int e = 0; e < emptyColumnsNo; e++)
            {
              Tag emptyColumn = Tag.CreateTableColumnTag();
              HtmlReportUtils.setWidth(emptyColumn, columnWidth);
              headerRow.add(emptyColumn);
            }
          }
          tableTag.add(headerRow);
          if (isPageReport)
          {
            // Passing firstSectionIndex makes the builders keep only columns from
            // firstSectionIndex up to, but not including, firstSectionIndex + maxColumns.
            ArrayList rows = buildPageRows(reportPage, settings, items, columnIndexes, firstSectionIndex);
            if (rows != null) {
              tableTag.addAll(rows);
            }
          }
          else
          {
            ArrayList rows = buildMetricRows(reportPage, settings, items, columnIndexes, firstSectionIndex);
            if (rows != null) {
              tableTag.addAll(rows);
            }
          }
          contentMainTag.add(tableTag);
          
          contentMainTag.add(reportPage.createTopLink(settings));
        }
      }
    }
    // Every entry must be a VisibilityChart, because the cast happens in the loop outside the try
    // block.
    if (charts != null) {
      for (VisibilityChart chart : (ArrayList<VisibilityChart>) charts) {
        try
        {
          // The MD5 of the chart title is computed twice and passed in two argument positions of
          // createChart, so the strings that identify each chart follow from its title.
          contentMainTag.add(reportPage.createChart(settings, chart.getChart(), "visibility", Md5Util.md5(chart.buildTitle()), false, false, Md5Util.md5(chart.buildTitle())));
        }
        catch (Exception ex)
        {
          // A chart that throws is logged at INFO level with its title and the output file path;
          // the loop goes on with the remaining charts.
          String text = LocalizedStrings.format(resources, "html.visibility.chart.error", new Object[] { chart.buildTitle(), settings.getOutputFilePath() });
          AbstractApplication.log(Level.INFO, text, ex);
        }
      }
    }
    // The clearing div always comes last, after the tables and the charts.
    contentMainTag.add(Tag.GetDivClearTag());
    
    return contentMainTag;
  }
  
  /**
   * Does nothing when the template hides the legend. Otherwise it stores the legend table in the
   * inherited legendTable field and appends it to contentMain, which initLayout must already have
   * created, with the icon row first and the help row second.
   */
  @Override
  protected void addLegend()
  {
    ReportTemplate settings = getSettings();
    if (!settings.isShowLegend()) {
      return;
    }
    legendTable = Tag.CreateTableTag("visibility_table_legend");
    contentMain.add(legendTable);
    legendTable.add(buildLegendColors());
    legendTable.add(buildLegendHelp());
  }
  
  @Override
  protected void initLayout()
  {
    // Nests contentMain inside contentDiv and adds contentDiv to the document body; populate and
    // addLegend both append to contentMain.
    contentDiv = Tag.CreateDivTag("visbility_content");
    htmlDocument.addBodyObject(contentDiv);
    contentMain = Tag.CreateDivTag("visibility_content_main");
    contentDiv.add(contentMain);
  }
  
  /**
   * Returns null; this page's tables are added to contentMain by populate instead.
   */
  @Override
  protected Tag buildRoot()
  {
    return null;
  }
  
  /**
   * Returns null; position cells on this page come from buildPositionChange.
   */
  @Override
  protected Tag createPositionTag(int position)
  {
    return null;
  }
  
  @Override
  protected Tag createChangeTag(int position)
  {
    return null;
  }
  
  /**
   * Builds one outer row whose single cell holds a nested one-row table of five legend cells:
   * added, dropped, moved up, moved down and not changed. Each cell is an icon followed by its
   * localized name, and the same name is also passed to createIconCell along with the icon path.
   */
  private Tag buildLegendColors()
  {
    ReportTemplate settings = getSettings();
    Tag helpTableRowTag = Tag.CreateTableRowTag();
    Tag legendTableTag = Tag.CreateTableTag();
    Tag helpTableColumnTag = Tag.CreateTableColumnTag();
    helpTableColumnTag.add(legendTableTag);
    helpTableRowTag.add(helpTableColumnTag);
    Tag tableRowTag = Tag.CreateTableRowTag();
    legendTableTag.add(tableRowTag);
    Tag addedCell = Tag.CreateTableColumnTag("visibility_cell_table_legend");
    tableRowTag.add(addedCell);
    String addedNamePrint = LocalizedStrings.getString(resources, "kw.analysis.added");
    addedCell.add(createIconCell(settings, "com/evdevel/ui/images/added.png", addedNamePrint));
    addedCell.add(addedNamePrint);
    Tag droppedCell = Tag.CreateTableColumnTag("visibility_cell_table_legend");
    tableRowTag.add(droppedCell);
    String droppedNamePrint = LocalizedStrings.getString(resources, "current.filter.dropped");
    droppedCell.add(createIconCell(settings, "com/evdevel/ui/images/dropped.png", droppedNamePrint));
    droppedCell.add(droppedNamePrint);
    Tag upCell = Tag.CreateTableColumnTag("visibility_cell_table_legend");
    tableRowTag.add(upCell);
    String upNamePrint = LocalizedStrings.getString(resources, "current.filter.up");
    upCell.add(createIconCell(settings, "com/evdevel/ui/images/moved-up.png", upNamePrint));
    upCell.add(upNamePrint);
    Tag downCell = Tag.CreateTableColumnTag("visibility_cell_table_legend");
    tableRowTag.add(downCell);
    String downNamePrint = LocalizedStrings.getString(resources, "current.filter.down");
    downCell.add(createIconCell(settings, "com/evdevel/ui/images/moved-down.png", downNamePrint));
    downCell.add(downNamePrint);
    Tag notChangedCell = Tag.CreateTableColumnTag("visibility_cell_table_legend");
    tableRowTag.add(notChangedCell);
    String notChangedNamePrint = LocalizedStrings.getString(resources, "not.changed");
    notChangedCell.add(createIconCell(settings, "com/evdevel/ui/images/notchanged.png", notChangedNamePrint));
    notChangedCell.add(notChangedNamePrint);
    return helpTableRowTag;
  }
  
  /**
   * Builds a row holding a sample made of the literal text 10, the moved-down icon and the literal
   * text 2, followed by the localized legend message. The sample mirrors the position, icon and
   * difference that buildPositionChange puts in a value cell; the icon here gets null instead of a
   * label.
   */
  private Tag buildLegendHelp()
  {
    Tag tableRowTag = Tag.CreateTableRowTag();
    Tag helpTableColumnTag = Tag.CreateTableColumnTag("visibility_cell_table_legend");
    tableRowTag.add(helpTableColumnTag);
    Tag helpTableTag = Tag.CreateTableTag();
    helpTableColumnTag.add(helpTableTag);
    Tag helpTableRowTag = Tag.CreateTableRowTag();
    helpTableTag.add(helpTableRowTag);
    Tag helpTableColumn1Tag = Tag.CreateTableColumnTag("visibility_cell_table_legend");
    helpTableRowTag.add(helpTableColumn1Tag);
    helpTableColumn1Tag.add("10");
    helpTableColumn1Tag.add(createIconCell(getSettings(), "com/evdevel/ui/images/moved-down.png", null));
    helpTableColumn1Tag.add("2");
    helpTableColumn1Tag.AddHtmlCode("&nbsp;");
    helpTableColumn1Tag.add(LocalizedStrings.getString(resources, "legend.message"));
    return tableRowTag;
  }
  
  /**
   * Reads the cap from stored preferences: capping is on by default, the cap defaults to 10, and
   * any stored value of 0 or less is replaced by 10. It then sets columnWidth for columnCount data
   * columns plus one label column. For example, 3 columns give 100 / 4 = 25.
   */
  private static void loadSettings()
  {
    AwebrankApplication storage = Application.GetStorage();
    
    limitHtmlColumns = storage.getBoolean("kVisibilityLimitHtmlColumnNumber", true);
    maxColumns = storage.getInt("kVisibilityHtmlColumnNumber", 10);
    if (maxColumns <= 0) {
      maxColumns = 10;
    }
    // one extra column for the row labels
    int columnsNo = columnCount + 1;
    // When the table will be paged, each table holds maxColumns data columns, so the width is
    // computed for that count. For example, 23 columns capped at 10 give columnsNo 11, the same as
    // 10 uncapped columns.
    if ((limitHtmlColumns) && 
      (columnCount > maxColumns)) {
      columnsNo = maxColumns + 1;
    }
    if (columnsNo != 0) {
      columnWidth = (100 / columnsNo);
    } else {
      columnWidth = 0;
    }
    // Below the 20 floor, the width is recomputed over the data columns only by dividing 80
    // instead of 100. For example, 100 / 11 = 9 is too small, so the width becomes 80 / 10 = 8.
    if (columnWidth < 20) {
      columnWidth = (80 / (columnsNo - 1));
    }
  }
  
  /**
   * True only when capping is on and columnCount exceeds maxColumns; it relies on loadSettings
   * having just run for the current build.
   */
  private static boolean needsPagination()
  {
    if (!limitHtmlColumns) {
      return false;
    }
    if (columnCount > maxColumns) {
      return true;
    }
    return false;
  }
  
  /**
   * Builds a header row: a first cell with a label, then one cell per shown column from
   * buildHeaderCells. firstWebsiteIndex selects one page of columns, or -1 for all of them.
   */
  private static Tag buildHeaderRow(ReportTemplate settings, Collection items, int firstWebsiteIndex, int[] columnIndexes, AbstractReportPage reportPage)
  {
    if (cachedTags == null) {
      cachedTags = new HashMap();
    }
    boolean isPageReport = isPageReport(settings);
    
    Tag tableRowTag = Tag.CreateTableRowTag("visibility_section_table_header");
    String labelName = "&nbsp;";
    // Page reports label the first cell domain.page for type 5 and report.visibility otherwise.
    // Metric reports use report.visibility except for type 5, which keeps the non-breaking space.
    if (isPageReport)
    {
      if (settings.getType() == 5) {
        labelName = resources.getString("domain.page");
      } else {
        labelName = resources.getString("report.visibility");
      }
    }
    else if (settings.getType() != 5) {
      labelName = resources.getString("report.visibility");
    }
    Tag firstCell = Tag.CreateTableColumnTag("visibility_section_table_header_first_cell");
    // The placeholder is HTML markup, so it goes in through AddHtmlCode, while real labels are
    // added as text.
    if (labelName.equals("&nbsp;")) {
      firstCell.AddHtmlCode(labelName);
    } else {
      firstCell.add(labelName);
    }
    // The label column is never narrower than 20, even when columnWidth fell below that.
    HtmlReportUtils.setWidth(firstCell, columnWidth > 20 ? columnWidth : 20);
    tableRowTag.add(firstCell);
    ArrayList cells = buildHeaderCells(items, firstWebsiteIndex, isPageReport, columnIndexes, settings, reportPage); tableRowTag.addAll(cells);
    return tableRowTag;
  }
  
  /**
   * Builds one row per metric code in columnIndexes, labelled from
   * VisibilityTableOutputPanel.labelKeys, with one value cell per item in the current page of
   * columns. It returns null rather than an empty list when columnIndexes is empty, which is why
   * the callers check for null. Items without a page still get cells here, matching the blank
   * header cells that buildHeaderCells gives them.
   */
  private static ArrayList buildMetricRows(AbstractReportPage reportPage, ReportTemplate settings, Collection items, int[] columnIndexes, int firstWebsiteIndex)
  {
    int rowNo = 0;
    boolean addBkg = ReportPreferencesPanel.isUseReportAlternateColor();
    // Previous values are read only when comparison is on and a previous day is selected;
    // otherwise prevDayValueSecond stays -1.
    boolean includePrevDay = (settings.isComparisonEnabled()) && (settings.getPrevDayRef() != -1);
    ArrayList mainTags = null;
    for (int i = 0; i < columnIndexes.length; i++)
    {
      // rowNo still equals i at this point, because it is incremented on the next line.
      String rowName = LocalizedStrings.getString(resources, VisibilityTableOutputPanel.labelKeys[columnIndexes[rowNo]]);
      
      // The post-increment gives the first row (rowNo 0), and every second row after it, the
      // alternate style when alternate colours are enabled.
      boolean offset = rowNo++ % 2 == 0;
      boolean applyOdd = (offset) && (addBkg);
      
      String rowStyle = "";
      if (applyOdd) {
        rowStyle = reportPage.getOddRowStyle(rowStyle);
      }
      Tag tableRowTag = Tag.CreateTableRowTag(rowStyle);
      if (mainTags == null) {
        mainTags = new ArrayList();
      }
      mainTags.add(tableRowTag);
      
      Color defaultKeywordColor = Color.BLACK;
      
      String firstNamePrint = rowName;
      firstNamePrint = ReportUtils.wrapLongText(firstNamePrint);
      Tag seFirstCellTag = Tag.CreateTableColumnTag("visibility_section_table_first_cell_value");
      seFirstCellTag.add(firstNamePrint);
      tableRowTag.add(seFirstCellTag);
      
      int index = 0;
      for (DomainRow row : (Collection<DomainRow>) items)
      {
        // An index of -1 keeps every item. Otherwise only items whose index lies from
        // firstWebsiteIndex up to firstWebsiteIndex + maxColumns - 1 get a cell, for example items
        // 10 to 19 in the second table with a cap of 10. index still advances for skipped items.
        if ((firstWebsiteIndex < 0) || ((index < firstWebsiteIndex + maxColumns) && (firstWebsiteIndex <= index)))
        {
          String cellClass = "";
          if (applyOdd) {
            cellClass = reportPage.getOddRowStyle(cellClass);
          }
          Tag sevTag = Tag.CreateTableColumnTag(cellClass);
          tableRowTag.add(sevTag);
          
          // Element 0 holds the current value and element 1 the previous value for metric i.
          float[] newOldValues = ReportUtils.getRankValues(row, i, columnIndexes);
          
          float dayValueSecond = newOldValues[0];
          float prevDayValueSecond = -1.0F;
          if (includePrevDay) {
            prevDayValueSecond = newOldValues[1];
          }
          int column = columnIndexes[i];
          if (includePrevDay)
          {
            Color domainColor = Color.BLACK;
            if (ReportPreferencesPanel.isUseColorChanges()) {
              // The delta colour replaces black only when colour changes are switched on in the
              // report preferences.
              domainColor = ReportUtils.getDeltaColor(dayValueSecond, prevDayValueSecond);
            }
            // Codes 16 and 17 show a rank change table built from the current value. Codes 18, 19
            // and 20 or 21 show Google, Alexa and Moz rank detail tables with the current and
            // previous values, and only the Moz values stay floats. Every other code gets a
            // position cell with a change icon.
            if ((column == 16) || (column == 17)) {
              int posAtDate = (int)newOldValues[0];
              Tag changeTag = reportPage.createRankChangeTable(settings, posAtDate);
              sevTag.add(changeTag);
            }
            else if (column == 18)
            {
              Tag gpTag = reportPage.createRankDetailTable(settings, domainColor, new GoogleRank((int)dayValueSecond, (int)prevDayValueSecond, -1, false));
              sevTag.add(gpTag);
            }
            else if (column == 19)
            {
              Tag alexaTag = reportPage.createRankDetailTable(settings, domainColor, new AlexaRank((int)dayValueSecond, (int)prevDayValueSecond, -1, false));
              sevTag.add(alexaTag);
            }
            else if ((column == 20) || (column == 21))
            {
              Tag mozTag = reportPage.createRankDetailTable(settings, domainColor, new MozRank(dayValueSecond, prevDayValueSecond, -1, false));
              sevTag.add(mozTag);
            }
            else
            {
              Tag positionTag = null;
              
              int value = (int)dayValueSecond;
              int oldValue = (int)prevDayValueSecond;
              positionTag = buildPositionChange(reportPage, settings, value, oldValue);
              sevTag.add(positionTag);
            }
          }
          else if (dayValueSecond <= 0.0F)
          {
            // Without comparison, a value of 0 or less shows a dash for rank codes 18 to 21 and an
            // icon for every other code.
            if ((column == 18) || (column == 19) || (column == 20) || (column == 21))
            {
              Tag placeholderTag = buildPlaceholderChange("-");
              sevTag.add(placeholderTag);
            }
            else
            {
              // prevDayValueSecond is still -1 on this path, so the argument is false and
              // buildFilterChange shows the not-found icon.
              Tag changeTag = buildFilterChange(reportPage, settings, prevDayValueSecond > 0.0F);
              sevTag.add(changeTag);
            }
          }
          else if ((column == 20) || (column == 21))
          {
            // Moz values keep their fraction, so 4.5 prints as 4.5, while the other codes are
            // truncated to int, so 12.0 prints as 12.
            Tag placeholderTag = buildPlaceholderChange(String.valueOf(dayValueSecond));
            sevTag.add(placeholderTag);
          }
          else
          {
            Tag placeholderTag = buildPlaceholderChange(String.valueOf((int)dayValueSecond));
            sevTag.add(placeholderTag);
          }
        }
        index++;
      }
    }
    return mainTags;
  }
  
  /**
   * Builds one row per item that has a page: a linked page name first, then one value cell per
   * metric in the current page of columns. Items whose getDomainPage is null are skipped and do
   * not count toward the alternate-row striping. Cell contents follow the same column-code rules
   * as buildMetricRows. Returns null when no item has a page.
   */
  private static ArrayList buildPageRows(AbstractReportPage reportPage, ReportTemplate settings, Collection items, int[] columnIndexes, int firstWebsiteIndex)
  {
    int rowNo = 0;
    boolean addBkg = ReportPreferencesPanel.isUseReportAlternateColor();
    boolean includePrevDay = (settings.isComparisonEnabled()) && (settings.getPrevDayRef() != -1);
    ArrayList mainTags = null;
    for (DomainRow row : (Collection<DomainRow>) items)
    {
      DomainPage page = row.getDomainPage();
      if (page == null) {
        continue;
      }
      boolean offset = rowNo++ % 2 == 0;
      boolean applyOdd = (offset) && (addBkg);
      
      String rowStyle = "";
      if (applyOdd) {
        rowStyle = reportPage.getOddRowStyle(rowStyle);
      }
      Tag tableRowTag = Tag.CreateTableRowTag(rowStyle);
      if (mainTags == null) {
        mainTags = new ArrayList();
      }
      mainTags.add(tableRowTag);
      
      Color defaultKeywordColor = Color.BLACK;
      String pageStr = page.toString();
      // The page colour fills the first cell's background, subject to the template's colour flag,
      // and in colour mode 1 it also colours the link text.
      Color pageColor = ReportUtils.getPageColor(settings, page);
      
      Tag seFirstCellTag = Tag.CreateTableColumnTag("visibility_section_table_first_cell_value");
      tableRowTag.add(seFirstCellTag);
      HtmlReportUtils.setBackgroundColor(pageColor, seFirstCellTag, settings.isColor());
      
      String firstNamePrint = pageStr;
      firstNamePrint = ReportUtils.wrapLongText(firstNamePrint);
      Tag siteTag = Tag.CreateExternalLinkTag(page.toURL(), "visibility_website", firstNamePrint);
      if (settings.getColorMode() == 1) {
        HtmlReportUtils.applyColor(pageColor, siteTag, settings, reportPage);
      }
      Tag divTag = Tag.CreateDivTag("visibility_section_table_first_cell_website_value_div");
      seFirstCellTag.add(divTag);
      divTag.add(siteTag);
      for (int i = 0; i < columnIndexes.length; i++) {
        // Here the columns being paged are metric positions i, not items, because columnCount was
        // set from columnIndexes.length.
        if ((firstWebsiteIndex < 0) || ((i < firstWebsiteIndex + maxColumns) && (firstWebsiteIndex <= i)))
        {
          String cellClass = "";
          if (applyOdd) {
            cellClass = reportPage.getOddRowStyle(cellClass);
          }
          Tag sevTag = Tag.CreateTableColumnTag(cellClass);
          tableRowTag.add(sevTag);
          
          float[] newOldValues = ReportUtils.getRankValues(row, i, columnIndexes);
          
          float dayValueSecond = newOldValues[0];
          float prevDayValueSecond = -1.0F;
          if (includePrevDay) {
            prevDayValueSecond = newOldValues[1];
          }
          int column = columnIndexes[i];
          if (includePrevDay)
          {
            Color domainColor = Color.BLACK;
            if (ReportPreferencesPanel.isUseColorChanges()) {
              domainColor = ReportUtils.getDeltaColor(dayValueSecond, prevDayValueSecond);
            }
            if ((column == 16) || (column == 17)) {
              int posAtDate = (int)newOldValues[0];
              Tag changeTag = reportPage.createRankChangeTable(settings, posAtDate);
              sevTag.add(changeTag);
            }
            else if (column == 18)
            {
              Tag gpTag = reportPage.createRankDetailTable(settings, domainColor, new GoogleRank((int)dayValueSecond, (int)prevDayValueSecond, -1, false));
              sevTag.add(gpTag);
            }
            else if (column == 19)
            {
              Tag alexaTag = reportPage.createRankDetailTable(settings, domainColor, new AlexaRank((int)dayValueSecond, (int)prevDayValueSecond, -1, false));
              sevTag.add(alexaTag);
            }
            else if ((column == 20) || (column == 21))
            {
              Tag mozTag = reportPage.createRankDetailTable(settings, domainColor, new MozRank(dayValueSecond, prevDayValueSecond, -1, false));
              sevTag.add(mozTag);
            }
            else
            {
              Tag positionTag = null;
              
              int value = (int)dayValueSecond;
              int oldValue = (int)prevDayValueSecond;
              positionTag = buildPositionChange(reportPage, settings, value, oldValue);
              sevTag.add(positionTag);
            }
          }
          else if (dayValueSecond <= 0.0F)
          {
            if ((column == 18) || (column == 19) || (column == 20) || (column == 21))
            {
              Tag placeholderTag = buildPlaceholderChange("-");
              sevTag.add(placeholderTag);
            }
            else
            {
              // As in buildMetricRows, prevDayValueSecond is -1 here, so the test is false and the
              // not-found icon is used.
              Tag changeTag = buildFilterChange(reportPage, settings, prevDayValueSecond >= 0.0F);
              sevTag.add(changeTag);
            }
          }
          else if ((column == 20) || (column == 21))
          {
            Tag placeholderTag = buildPlaceholderChange(String.valueOf(dayValueSecond));
            sevTag.add(placeholderTag);
          }
          else
          {
            Tag placeholderTag = buildPlaceholderChange(String.valueOf((int)dayValueSecond));
            sevTag.add(placeholderTag);
          }
        }
      }
    }
    return mainTags;
  }
  
  /**
   * Returns the header cells for the shown columns, each set to columnWidth: metric labels for
   * page reports and linked item pages for metric reports. The list is empty, never null, when no
   * column falls in the range.
   */
  private static ArrayList buildHeaderCells(Collection items, int firstWebsiteIndex, boolean isPageReport, int[] col, ReportTemplate settings, AbstractReportPage reportPage)
  {
    ArrayList cells = new ArrayList();
    Tag tag = null;
    if (isPageReport)
    {
      for (int i = 0; i < col.length; i++)
      {
        // The label is looked up for every metric, including those outside the current page, and
        // is used only when the column is in range.
        String name = LocalizedStrings.getString(resources, VisibilityTableOutputPanel.labelKeys[col[i]]);
        if ((firstWebsiteIndex < 0) || ((i < firstWebsiteIndex + maxColumns) && (firstWebsiteIndex <= i)))
        {
          tag = Tag.CreateTableColumnTag("visibility_section_table_header_cell");
          tag.add(name);
          HtmlReportUtils.setWidth(tag, columnWidth);
          cells.add(tag);
        }
      }
    }
    else
    {
      int index = 0;
      Color domainColor = Color.BLACK;
      for (DomainRow row : (Collection<DomainRow>) items)
      {
        DomainPage page = row.getDomainPage();
        // Items without a page get a blank header cell, and they still advance the index, exactly
        // as they do in buildMetricRows.
        if ((page != null) && ((firstWebsiteIndex < 0) || ((index < firstWebsiteIndex + maxColumns) && (firstWebsiteIndex <= index))))
        {
          String pageStr = page.toString();
          
          Tag pageTag = Tag.CreateExternalLinkTag(page.toURL(), "visibility_website_column", pageStr);
          
          Color pageColor = ReportUtils.getPageColor(settings, page);
          // Colour mode 1 colours the header link with the page colour, just as buildPageRows does
          // for its first cells.
          if (settings.getColorMode() == 1) {
            HtmlReportUtils.applyColor(pageColor, pageTag, settings, reportPage);
          }
          tag = Tag.CreateTableColumnTag("visibility_section_table_header_cell");
          Tag divTag = Tag.CreateDivTag("visibility_table_column_div");
          divTag.add(pageTag);
          tag.add(divTag);
          HtmlReportUtils.setWidth(tag, columnWidth);
          cells.add(tag);
        }
        else if ((page == null) && ((firstWebsiteIndex < 0) || ((index < firstWebsiteIndex + maxColumns) && (firstWebsiteIndex <= index))))
        {
          tag = Tag.CreateTableColumnTag("visibility_section_table_header_cell");
          tag.AddHtmlCode("&nbsp;");
          HtmlReportUtils.setWidth(tag, columnWidth);
          cells.add(tag);
        }
        index++;
      }
    }
    return cells;
  }
  
  // maps the current and previous values to a change icon type
  private static int getChangeType(int dayValue, int prevDayValue)
  {
    // When both values are 0 or less the type is 1; when only the previous value is 0 or less it
    // is 4; when only the current one is, it is 5. Otherwise the sign of current minus previous
    // decides: previous 5 and current 3 give -2 and type 7, previous 3 and current 5 give 6, and
    // equal values give 3.
    int result = -1;
    int startValue = prevDayValue;
    int endValue = dayValue;
    if (startValue <= 0)
    {
      if (endValue <= 0) {
        result = 1;
      } else {
        result = 4;
      }
    }
    else if (endValue <= 0) {
      result = 5;
    }
    // A type chosen by the tests above is final; a result of -1 means both values are positive.
    if (result >= 0) {
      return result;
    }
    float change = endValue - startValue;
    if (change > 0.0F) {
      result = 6;
    } else if (change < 0.0F) {
      result = 7;
    } else {
      result = 3;
    }
    return result;
  }
  
  /**
   * Builds a one-row table with a position cell for the current value, then a cell holding the
   * icon from getChangeType and the size of the move, both using the same change colour.
   */
  private static Tag buildPositionChange(AbstractReportPage reportPage, ReportTemplate settings, int value, int oldValue)
  {
    Tag changeTableTag = Tag.CreateTableTag("table_change");
    
    Tag changeTableRowTag = Tag.CreateTableRowTag();
    changeTableTag.add(changeTableRowTag);
    
    Color changeColor = null;
    if (ReportPreferencesPanel.isUseColorChanges())
    {
      // Both values are lowered by one before getRankChangeColor. A black result is treated as no
      // colour, so applyColor is skipped for unchanged ranks.
      changeColor = ReportUtils.getRankChangeColor(value - 1, oldValue - 1);
      if (changeColor.equals(Color.BLACK)) {
        changeColor = null;
      }
    }
    Tag firstCell = Tag.CreateTableColumnTag("position_cell");
    // Only a positive value is printed; 0 and negative values both leave a non-breaking space.
    if (value >= 0)
    {
      if (value != 0)
      {
        firstCell.add(String.valueOf(value));
        if (changeColor != null) {
          HtmlReportUtils.applyColor(changeColor, firstCell, null, reportPage);
        }
      }
      else
      {
        firstCell.AddHtmlCode("&nbsp;");
      }
    }
    else {
      firstCell.AddHtmlCode("&nbsp;");
    }
    changeTableRowTag.add(firstCell);
    
    int posit = value;
    int prevPosit = oldValue;
    
    Tag changeColumn = Tag.CreateTableColumnTag("visibility_table_change_icon_cell table_change_text_cell");
    Tag changeTableColumnImage = reportPage.createChangeIcon(settings, getChangeType(value, oldValue));
    // The icon and the difference share one cell, and a null icon is replaced by a space placed
    // before the difference.
    if (changeTableColumnImage != null) {
      changeColumn.add(changeTableColumnImage);
    } else {
      changeColumn.AddHtmlCode("&nbsp;");
    }
    // The difference shows only when a previous value exists. Current 3 with previous 7 gives 4; a
    // current value of 0 or less with previous 7 gives the full 7; equal values give 0, which
    // leaves a space.
    if (oldValue > 0)
    {
      int diff = -1;
      if (value > 0) {
        diff = Math.abs(posit - prevPosit);
      } else {
        diff = prevPosit;
      }
      if (diff > 0)
      {
        changeColumn.add(String.valueOf(diff));
        if (changeColor != null) {
          HtmlReportUtils.applyColor(changeColor, changeColumn, null, reportPage);
        }
      }
      else
      {
        changeColumn.AddHtmlCode("&nbsp;");
      }
    }
    else {
      changeColumn.AddHtmlCode("&nbsp;");
    }
    changeTableRowTag.add(changeColumn);
    
    return changeTableTag;
  }
  
  /**
   * Builds the same two-cell table as buildPositionChange, with fixed text in the first cell and
   * an empty change cell, so every value cell has the same structure.
   */
  private static Tag buildPlaceholderChange(String firstColumnValue)
  {
    Tag changeTableTag = Tag.CreateTableTag("table_change");
    
    Tag changeTableRowTag = Tag.CreateTableRowTag();
    changeTableTag.add(changeTableRowTag);
    
    Tag firstCell = Tag.CreateTableColumnTag("position_cell");
    changeTableRowTag.add(firstCell);
    firstCell.add(firstColumnValue);
    
    Tag changeColumn = Tag.CreateTableColumnTag("visibility_table_change_icon_cell table_change_text_cell");
    changeTableRowTag.add(changeColumn);
    
    changeColumn.AddHtmlCode("&nbsp;");
    
    return changeTableTag;
  }
  
  /**
   * Builds the same two-cell table with an icon instead of a number: the dropped icon when
   * dropFilter is true, otherwise the not-found icon paired with the not.changed string.
   */
  private static Tag buildFilterChange(AbstractReportPage reportPage, ReportTemplate settings, boolean dropFilter)
  {
    Tag changeTableTag = Tag.CreateTableTag("table_change");
    
    Tag changeTableRowTag = Tag.CreateTableRowTag();
    changeTableTag.add(changeTableRowTag);
    
    Tag firstCell = Tag.CreateTableColumnTag("position_cell");
    changeTableRowTag.add(firstCell);
    if (dropFilter) {
      firstCell.add(reportPage.createIconCell(settings, "com/evdevel/ui/images/dropped.png", LocalizedStrings.getString(resources, "current.filter.dropped")));
    } else {
      firstCell.add(reportPage.createIconCell(settings, "com/evdevel/ui/images/notfound.png", LocalizedStrings.getString(resources, "not.changed")));
    }
    Tag changeColumn = Tag.CreateTableColumnTag("visibility_table_change_icon_cell table_change_text_cell");
    changeTableRowTag.add(changeColumn);
    
    changeColumn.AddHtmlCode("&nbsp;");
    
    return changeTableTag;
  }
  
  /**
   * This page adds no extra class to its tables.
   */
  @Override
  protected String getTableClassName()
  {
    return "";
  }
}
