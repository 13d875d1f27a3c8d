/*
 * Renders a rank-over-time report as a PDF with iText: for each search engine and domain page it
 * writes ranking tables with a query column, a URL column and one column per report date, then an
 * optional chart, and builds a bookmark tree as it goes. The constructor opens the document, and
 * AddHeader creates the root bookmark that every later bookmark hangs under, so it has to run
 * before the first addChart; AddFooter and Close finish the file. setRows fixes the column layout:
 * when the dates do not fit across one page, addColumns splits them into several tables, and
 * columnsPerPage, pageCount, lastPageColumns and rowOffset then steer every heading, header and
 * data-row method. The last category and page bookmark titles are kept across addChart calls, so
 * consecutive sections with the same title share one bookmark.
 */
package com.evdevel.awebrank.reports.export4;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.prefs.PageSetupPrefs;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.CategoryManager;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.QueryCategory;
import com.evdevel.awebrank.reports.AbstractColumnTable;
import com.evdevel.awebrank.reports.PageNumberFooter;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.ISearchEngine2;
import com.evdevel.awebrank.searchengine.ISearchEngine4;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.MultipleDateOutputPanel;
import com.evdevel.awebrank.ui.reports.overview.OverviewRankReport;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfDestination;
import com.itextpdf.text.pdf.PdfOutline;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;

import java.awt.Color;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;

import org.jfree.chart.JFreeChart;

public class PdfReport extends AbstractColumnTable {
  /**
   * Percent width of the second (URL) column; -1 means not yet computed, see getWideColumnWidth.
   */
  private float wideColumnWidth = -1f; // percent of the printable width
  /**
   * Percent width of the first (query name) column; -1 means not yet computed, see
   * getNarrowColumnWidth.
   */
  private float narrowColumnWidth = -1f; // percent of the printable width
  private static final float imageMaxWidth  = 250f;
  private static final float imageMaxHeight = 150f;
  /**
   * Number of date columns per table when the dates are split; 0 means every date fits in one
   * table, which isPaginated relies on.
   */
  private int columnsPerPage;
  private int pageCount; // this is only used if columnsPerPage > 0
  private int lastPageColumns; // only used if columnsPerPage > 0
  private RankInTimeReport reportParams;
  /**
   * When true, addChart does not start a new page before the chart; it is reset after every chart.
   */
  private boolean skipNewPage = false;
  private PdfOutline rootBookmark = null; //report title
  private PdfOutline categoryBookmark = null; //engine or page name, depending on grouping
  private PdfOutline pageBookmark = null; //page or engine name, depending on grouping
  /**
   * Titles of the most recent category and page bookmarks, compared in updateBookmarks so that
   * consecutive sections with the same title reuse one bookmark.
   */
  private String lastCategoryName;
  private String lastPageName;
  /**
   * True for grouping 0: engine names then form the category level of the bookmarks and domain
   * pages the level below; otherwise the two levels swap.
   */
  private boolean pageNameFirst;
  /**
   * Set after the first engine heading row, so later headings may start a new page while the first
   * one does not.
   */
  private boolean hasPrintedRow;
  /**
   * Page rectangle whose width, less the page margins, is the printable width used by
   * computeWidths and the column width getters.
   */
  private Rectangle pageSize;
  /**
   * Index into this.rows of the first date column of the table being written in paginated mode;
   * set by writeCategoryTable and read by addCategoryHeader and addDataRowsPaged.
   */
  private int rowOffset;
  
  public PdfReport(RankInTimeReport reportParams) throws Exception {
    super(2, ReportUtils.getHeaderText(reportParams.getReport()));
    this.reportParams = reportParams;
    
    ReportTemplate settings = this.getSettings();
    document = ReportUtils.createDocument(settings);
    this.writer = ReportUtils.createPdfWriter(this.document, this.reportParams);
    
    // With a legend on each page the page number footer handles page events; otherwise the
    // inherited initPageEvents sets them up.
    if (settings.isShowLegendOnEachPage()) {
      this.footer = new PageNumberFooter(ReportUtils.getHeaderText(reportParams.getReport()));
      this.writer.setPageEvent(this.footer);
    }
    else initPageEvents();
    
    this.pageSize = ReportUtils.pageRectangle(0);
    // The document has to be open before any content or bookmark is added.
    this.document.open();
    this.pageNameFirst = settings.getGrouping() == 0; 
  }
  
  /**
   * Writes one engine/page section: its ranking tables (or a heading-only table), a spacer, then
   * the chart on a page of its own. Any failure is logged at INFO with the template, engine and
   * page, and the report carries on with the next call.
   */
  @Override
  public void addChart(Integer searchEngineId, Integer currentPage, AbstractList rows, JFreeChart chart) {
    try {
      boolean chartHasData = chart != null && !ReportUtils.isChartEmpty(chart);
      this.writeDataSection(searchEngineId, currentPage, rows, chartHasData);

      // The spacer paragraph only follows a section that had rows.
      if (rows != null && rows.size() != 0) {
        Paragraph p = new Paragraph(Application.LINE_SEPARATOR);
        p.setLeading(10);
        this.document.add(p);
      }
      
      if (chart != null) {
        // A chart normally starts a fresh page; with data hidden the heading and the chart share
        // the page.
        if (!this.skipNewPage && !this.getSettings().isHideDataEnabled())
          this.document.newPage();
        
        // An empty chart gets neither a bookmark nor a drawing; after a drawn chart, newPage keeps
        // the next section off the chart's page.
        if (!ReportUtils.isChartEmpty(chart)) {
          this.addChartBookmark();
          ReportUtils.drawChart(this.document, this.writer, chart, this.getSettings());
          this.document.newPage();
        }
        this.skipNewPage = false;
      }
    }
    catch(Exception ex) {
      String engineName = SearchEngineRegistry.getInstance().getDisplayNameById(searchEngineId);
      String message = LocalizedStrings.format(this.bundle, "pdf.document.error1", this.getSettings().getTemplateName(), engineName, currentPage);
      AbstractApplication.log(Level.INFO, message, ex);
    }
  }
  
  /**
   * Writes the ranking tables for one section, one table per query category when the template
   * organises by categories. A summary table over all of the section's rows follows only if some
   * table was written; with no rows but a chart that has data, a heading-only table is written so
   * that the chart still gets its engine/page heading and bookmark.
   */
  private void writeDataSection(Integer searchEngineId, Integer currentPage, AbstractList rows, boolean chartHasData) throws Exception {
    boolean wroteRows = false;
    ReportTemplate settings = this.getSettings();
    
    if (rows != null && rows.size() > 0) {
      //use HashMap to store the category as key and the data for that category as value
      if (!this.getSettings().isOrganizeByCategories()) {
        this.writeCategoryTable(searchEngineId, currentPage, null, rows);
        wroteRows = true;
      }
      else {
        // groupByCategory maps each category to its rows; sortCategories then fixes the output
        // order, since HashMap key order is undefined.
        HashMap categoryDataMap = CategoryManager.groupByCategory((ArrayList)settings.getCategories(), rows, settings.getQueryResultSet());
        ArrayList categories = new ArrayList(categoryDataMap.keySet());
        CategoryManager.sortCategories(categories);
        
        for(QueryCategory category : (ArrayList<QueryCategory>)categories) {
          // A null category key, or a category without rows, produces no table, so no empty
          // heading or bookmark appears.
          if (category == null) continue;
          
          AbstractList categoryData = (AbstractList)categoryDataMap.get(category);
          if (categoryData != null && categoryData.size() > 0) {
            this.writeCategoryTable(searchEngineId, currentPage, category.GetName(), categoryData);
            wroteRows = true;
          }
        }
      }
    }
    
    if (wroteRows)
      ReportUtils.addSummaryTable(this.getSettings(), rows, this.document, false);
    else if (chartHasData)
      this.writeEmptyTable(searchEngineId, currentPage);
  }
  
  /**
   * Builds a single-column table holding only the engine/page heading and registers the page
   * bookmark for it.
   */
  private void writeEmptyTable(Integer searchEngineId, Integer currentPage) throws Exception {
    PdfPTable table = new PdfPTable(1);
    float[] widths = new float[] {100};
    this.configureTable(table, widths);
    this.addPageHeaderRow(table, searchEngineId, currentPage);
    this.addPageBookmark(searchEngineId, currentPage);
    this.document.add(table);
  }
  
  /**
   * Writes one category's rows; the rows parameter holds the query rows, while this.rows holds the
   * report dates. Unpaginated, one table holds the name, URL and every date column. Paginated,
   * pageCount tables are written one after another, each covering columnsPerPage dates from
   * rowOffset, and the last table is narrowed to lastPageColumns when the dates do not divide
   * evenly.
   */
  private void writeCategoryTable(Integer searchEngineId, Integer currentPage, String categoryName, AbstractList rows) throws Exception {
    if (this.isPaginated() == false) {
      PdfPTable table = null;
      this.updateBookmarks(searchEngineId, currentPage, categoryName);
      // Two extra columns for the query name and URL; for example 6 dates give 8 columns.
      int colCount = this.rows.size() + 2;
      table = new PdfPTable(colCount);
      this.setupColumns(table, this.rows.size());
      this.addPageHeaderRow(table, searchEngineId, currentPage);
      this.addCategoryHeader(table, colCount, categoryName);
      this.addDataRows(table, rows, searchEngineId);
      
      if (table != null) {
        table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
        this.document.add(table);
      }
    }
    else {
      int rowColumnCount = this.rows.size();
      int tableCount = 0;
      boolean firstRun = true;

      for (int cc = 0; cc < this.pageCount; cc++) {
        int tableColumnCount = 0;
        boolean isLastTable = false;
        // Example: 23 dates at 10 per table give tables of 10, 10 and 3 dates; with 20 dates the
        // remainder is 0, so the last table keeps the full 10 columns.
        if (cc == (this.pageCount - 1) && rowColumnCount % this.columnsPerPage != 0) {
          tableColumnCount = this.lastPageColumns;
          isLastTable = true;
        }
        else
          tableColumnCount = this.columnsPerPage;
        
        // rowOffset selects this table's dates for the header and row builders: 0, 10 and 20 in
        // the example above.
        this.rowOffset = tableCount * this.columnsPerPage;
        PdfPTable table = null;
        table = new PdfPTable(tableColumnCount + 2); // the data columns + name + link columns
        this.setupColumns(table, tableColumnCount);
        this.addEngineRow(table, searchEngineId, currentPage, isLastTable);
        
        // Only the first of the split tables is bookmarked, so they share one entry.
        if (firstRun) {
          this.updateBookmarks(searchEngineId, currentPage, categoryName);
          firstRun = false;
        }
        
        this.addCategoryHeader(table, isLastTable, tableColumnCount + 2, categoryName);
        this.addDataRowsPaged(table, rows, isLastTable, searchEngineId);
        table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
        this.document.add(table);
        
        Paragraph p = new Paragraph(Application.LINE_SEPARATOR);
        p.setLeading(10);
        this.document.add(p);
        tableCount++;
      }
    }
  }

  private void addDataRows(PdfPTable table, AbstractList rows, int searchEngineId) throws Exception {
    this.addDataRowsPaged(table, rows, false, searchEngineId);
  }
  
  /**
   * Adds one table row per query row: a query cell, a URL cell, then one position cell for each
   * date column in this table's range.
   */
  private void addDataRowsPaged(PdfPTable table, AbstractList rows, boolean isLastTable, int searchEngineId) throws Exception {
    int rowCount = 0;
    boolean altColorsOn = ReportPreferencesPanel.isUseReportAlternateColor() ;
    for(MultipleDateOutputPanel.MultipleDateRow row : (AbstractList<MultipleDateOutputPanel.MultipleDateRow>)rows) {
      // Shading falls on the 1st, 3rd, 5th and later odd-numbered rows, and only when the
      // alternate colour preference is on.
      boolean useShading = (rowCount++) % 2 == 0 && altColorsOn ;
      Color color = null;
      
      //the query name
      if(getSettings().isColor()) color = row.textColor;
      else color = Color.BLACK;
      
      PdfPCell nameCell = this.createQueryCell(row.name, useShading, color, false, searchEngineId);
      table.addCell(nameCell);
      
      //the link cell
      if(getSettings().isColor()) color = row.backgroundColor;
      else color = Color.BLACK;
      // In colour mode the row's background colour is used as the text colour of the link.
      PdfPCell urlCell = this.createUrlCell(row.prefix, useShading, color, Element.ALIGN_LEFT, false);
      table.addCell(urlCell);

      //the date columns
      int startPos = this.isPaginated() ? this.rowOffset : 0;
      // Example: rowOffset 20 on the last table with 3 columns and 23 dates covers columns 20 to
      // 22; Math.min keeps the range inside the date vector. Unpaginated the range is every date.
      int endPos = this.isPaginated() ? Math.min(this.rowOffset + (isLastTable ? this.lastPageColumns : this.columnsPerPage), this.rows.size()) : this.rows.size();
            
      for(int cc = startPos; cc < endPos; cc++) {
          this.addDateCells(cc, useShading, Color.BLACK, false, row, table);
        }
    }
  }
  
  //=============================================================================
  public void AddHeader() {
    // Creates the root bookmark titled with the header text, then writes the report header.
    // Category bookmarks use this root as their parent, so it has to run before the first
    // addChart; failures are logged, not thrown.
    try {
      ReportTemplate settings = this.getSettings();
      this.addRootOutline(ReportUtils.getHeaderText(settings));
      ReportUtils.addReportHeader(this.document, settings, this.getProject());
    }
    catch(Exception ex) {
      String message = LocalizedStrings.format(this.bundle, "pdf.document.error.header", this.getSettings().getTemplateName());
      AbstractApplication.log(Level.INFO, message, ex);
    }
  }
  
  public void AddNoDataMessage() {
    // Adds the paragraph built by createFilterParagraph; any exception is logged with its own
    // message.
    try {
      Paragraph p = ReportUtils.createFilterParagraph(this.getSettings());
      this.document.add(p);
    }
    catch(DocumentException ex) {
      AbstractApplication.log(Level.INFO, ex.getMessage(), ex);
    }
    catch(Exception ex) {
      AbstractApplication.log(Level.INFO, ex.getMessage(), ex);
    }
  }
  
  public void AddFooter() {
    ReportTemplate settings = this.getSettings();

    // In save-without-prompt mode the no-data message is added first, then the description table;
    // failures are logged under the header error key.
    try {
      if (this.reportParams.isSaveWithoutPrompt())
        ReportUtils.addNoDataMessage(this);
      
      ReportUtils.addDescriptionTable(this.document, this.writer, settings, this.reportParams.isSaveWithoutPrompt());
    }
    catch(Exception ex) {
      String message = LocalizedStrings.format(this.bundle, "pdf.document.error.header", settings.getTemplateName());
      AbstractApplication.log(Level.INFO, message, ex);
    }
  }
  
  public void Close() {
    // Closing writes out the PDF; any exception from close is discarded.
    try {
      this.document.close();
    }
    catch(Exception ex) {  }
  }
  
  //=============================================================================
  private Project getProject() {
    return (Project)this.reportParams.getProject();
  }
  
  /**
   * Bookmarks an engine/page section that has no query category.
   */
  private void addPageBookmark(int searchEngineId, int currentPage) {
    this.updateBookmarks(searchEngineId, currentPage, null);
  }
  
  /**
   * Keeps a three-level bookmark tree under the root: the category level, the page level and, when
   * organising by categories, a leaf named after the query category. With pageNameFirst the
   * category level is the engine display name and the page level the domain page text; otherwise
   * the two swap. A category or page bookmark is only added when its title differs from the
   * previous one.
   */
  private void updateBookmarks(int searchEngineId, int currentPage, String categoryName) {
    String categoryText = null;
    String pageText = null;
    DomainPage domainPage = this.getSettings().getDomainPage(currentPage);
    
    if (this.pageNameFirst) {
      categoryText = SearchEngineRegistry.getInstance().getDisplayNameById(searchEngineId);
      pageText = domainPage != null ? domainPage.toString() : "";
    }
    else {
      pageText = SearchEngineRegistry.getInstance().getDisplayNameById(searchEngineId);
      categoryText = domainPage != null ? domainPage.toString() : "";
    }
    // Adding a category bookmark clears lastPageName, which forces a fresh page bookmark under the
    // new category.
    if (this.lastCategoryName == null)
      this.addCategoryOutline(categoryText);
    else if (this.lastCategoryName.equals(categoryText) == false) 
      this.addCategoryOutline(categoryText);
    
    // Without categories, or with data hidden, a page bookmark is added on every call, with no
    // check against the previous title.
    if (this.getSettings().isOrganizeByCategories() && !this.getSettings().isHideDataEnabled()) {
      if (this.lastPageName == null)
        this.addPageOutline(pageText);
      else if (this.lastPageName.equals(pageText) == false)
        this.addPageOutline(pageText);
      
      this.addChartOutline(categoryName);
    }
    else this.addPageOutline(pageText);
  }
  
  /**
   * Adds a category-level bookmark under the root and makes it the parent of the page bookmarks
   * that follow.
   */
  private void addCategoryOutline(String name) {
    this.lastCategoryName = name;
    this.lastPageName = null;
    
    // FITH with the full page height opens the target fitted to the page width, scrolled to the
    // top of the page.
    PdfDestination pdfDest = new PdfDestination(PdfDestination.FITH, this.document.getPageSize().getHeight());
    PdfContentByte pcb = this.writer.getDirectContent();
    this.categoryBookmark = new PdfOutline(this.rootBookmark, pdfDest, this.lastCategoryName);
    pcb.addOutline(this.categoryBookmark, this.lastCategoryName);
  }
  
  /**
   * Adds a page-level bookmark under the current category bookmark and records its title for the
   * duplicate check.
   */
  private void addPageOutline(String name) {
    this.lastPageName = name;
    
    PdfDestination pdfDest = new PdfDestination(PdfDestination.FITH, this.document.getPageSize().getHeight());
    PdfContentByte pcb = this.writer.getDirectContent();
    this.pageBookmark = new PdfOutline(this.categoryBookmark, pdfDest, this.lastPageName);
    pcb.addOutline(this.pageBookmark, this.lastPageName);
  }
  
  private void addChartOutline(String name) {
    // A leaf is only added once a page bookmark exists to hold it.
    if (this.pageBookmark == null) return;
    
    PdfDestination pdfDest = new PdfDestination(PdfDestination.FITH, this.document.getPageSize().getHeight());
    PdfContentByte pcb = this.writer.getDirectContent();
    PdfOutline chartBookmark = new PdfOutline(this.pageBookmark, pdfDest, name);
    pcb.addOutline(chartBookmark, name);
  }
  
  private void addOutline2(String name) {
    this.addChartOutline(name);
  }
  
  /**
   * A leaf titled with the localised "cr.chart" string, placed under the current page bookmark
   * just before the chart is drawn.
   */
  private void addChartBookmark() {
    this.addChartOutline(this.bundle.getString("cr.chart"));
  }

  /**
   * Creates the top bookmark directly under the PDF's outline root; every other bookmark descends
   * from it.
   */
  private void addRootOutline(String templateName) throws Exception {
    PdfDestination pdfDest = new PdfDestination(PdfDestination.FITH, this.document.getPageSize().getHeight());
    PdfContentByte pcb = this.writer.getDirectContent();
    this.rootBookmark = new PdfOutline(pcb.getRootOutline(), pdfDest, templateName);
    pcb.addOutline(this.rootBookmark, templateName);
  }
  
  private PdfPCell createUrlCell(String textDisplay, boolean isAltColor, Color color, int align, boolean isBold) throws Exception {
    String url = textDisplay;
    if(textDisplay.indexOf("://") == -1) url = "http://"+textDisplay;
    
    int fontStyle = Font.NORMAL;
    if (isBold) fontStyle = Font.BOLD | Font.ITALIC;
    Font font = ReportUtils.getCachedFont(ReportPreferencesPanel.getPdfFontSize(), fontStyle, color);
    Chunk text = new Chunk(textDisplay, font);
    text.setAnchor(new URL(url));
    
    PdfPCell cell = new PdfPCell(new Phrase(20f, text));
    cell.setLeading(ReportUtils.getAdjustedMargin(ReportPreferencesPanel.getPdfFontSize()), 0);
    cell.setBorder(Rectangle.NO_BORDER);
    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
    cell.setHorizontalAlignment(align);
    cell.setNoWrap(false);
    
    if (isAltColor)
      cell.setBackgroundColor(new BaseColor(ReportPreferencesPanel.getReportAlternateColor()));
    
    return cell;
  }
  
  /**
   * Builds the query-name cell: the query is looked up by name, and its display text, colour,
   * count suffix and search engine link all come from ReportUtils, so the text colour is the
   * query's own and not the color argument.
   */
  private PdfPCell createQueryCell(String keywords, boolean isAltColor, Color color, boolean isBold, int searchEngineId) throws Exception {
    Query query = this.getSettings().getQueryByName(keywords);
    Color queryColor = ReportUtils.getQueryColor(this.getSettings(), query);
    String queryDisplay = Application.GetQueryPrintableDisplay(query);
    
    PdfPCell cell = ReportUtils.createLinkCell(ReportUtils.getCountSuffix(this.getSettings(), searchEngineId, query.GetID()), 
        queryDisplay, queryColor, ReportUtils.getSearchEngineUrl(this.getSettings(), searchEngineId, query.GetID()), isBold);
    cell.setLeading(ReportUtils.getAdjustedMargin(ReportPreferencesPanel.getPdfFontSize()), 0);
    cell.setBorder(Rectangle.NO_BORDER);
    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
    cell.setNoWrap(false);

    if (isAltColor)
      cell.setBackgroundColor(new BaseColor(ReportPreferencesPanel.getReportAlternateColor()));
    
    return cell;
  }
  
  /**
   * Adds the cell for date column colIndex of one row. A position of -3 gives a blank cell when
   * the mismatch preference is on; otherwise the cell shows either the plain formatted position
   * or, when changes are shown, the position with the change from the previous date and a change
   * image.
   */
  private void addDateCells(int colIndex, boolean isAltColor, Color color, boolean isBold, MultipleDateOutputPanel.MultipleDateRow row, PdfPTable table) throws Exception {
      int pos = row.getPosition(colIndex);
      
      // -3 marks a position that is not displayed
      if (ReportPreferencesPanel.isMultipleDateNotMatch() && pos == -3) {
        PdfPCell emptyCell = this.createTextCell("", isAltColor, color, Element.ALIGN_CENTER, isBold);
        table.addCell(emptyCell);
      }
      else {
        if(!AbstractApplication.ShowChangeInMultipleDatePrintable()){
          PdfPCell dateCell = this.createTextCell(ReportUtils.formatIndex(row.positions[colIndex]), isAltColor, color, Element.ALIGN_CENTER, isBold);
          table.addCell(dateCell);
        }
        else{
          int index = row.positions[colIndex];
          // -2 stands in as the previous position for the first date column, which has no earlier
          // date to compare with.
          int prevIndex = -2;
          if (colIndex > 0) prevIndex = row.positions[colIndex - 1];
          // In this branch bold and the text colour are recomputed, so the caller's isBold and
          // color are not used.
          isBold = ReportUtils.isPositionHighlighted(index, prevIndex, this.getSettings());
  
          int changeIn = OverviewRankReport.getRankChangeType(index, prevIndex);
          Color textColor = Color.BLACK;
          PdfPCell dateCell = this.createImageCell(ReportUtils.formatRankPosition(index),
                  ReportUtils.formatPositionDelta(prevIndex, index), ReportUtils.getChangeImage(changeIn),
                  isAltColor, textColor, Element.ALIGN_CENTER, isBold);
          table.addCell(dateCell);
        }
      }
  }
  
  /**
   * Builds a two-part cell: a nested 50/50 table with the position right-aligned in the left half
   * and the change image plus delta text left-aligned in the right half, so the two meet in the
   * middle. Unlike the other cell builders, shading here also needs the alternate colour
   * preference.
   */
  private PdfPCell createImageCell(String positionText, String changeText, Image image,
                                   boolean isAltColor, Color color, int align, boolean isBold) throws Exception {
    int fontStyle = Font.NORMAL;
    if (isBold) fontStyle = Font.BOLD | Font.ITALIC;
    Font font = ReportUtils.getCachedFont(ReportPreferencesPanel.getPdfFontSize(), fontStyle, color);
    Chunk chunk = new Chunk(positionText, font);
    
    PdfPTable nestedTable = new PdfPTable(2);
    nestedTable.setWidths(new float[] {50, 50});
    nestedTable.setWidthPercentage(100);
    
    PdfPCell positionCell = new PdfPCell(new Phrase(chunk));
    positionCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
    positionCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
    positionCell.setBorder(Rectangle.NO_BORDER);
    float leading = ReportUtils.getAdjustedMargin(ReportPreferencesPanel.getPdfFontSize());
    positionCell.setLeading(leading, 0);
    nestedTable.addCell(positionCell);
    
    Phrase p = new Phrase();
    
    // The image chunk is shifted 5 points down relative to the text.
    if (image != null) p.add(new Chunk(image, 0, -5));
    p.add(new Chunk(changeText, font));
    PdfPCell deltaCell = new PdfPCell(p);
    deltaCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
    deltaCell.setHorizontalAlignment(Element.ALIGN_LEFT);
    deltaCell.setBorder(Rectangle.NO_BORDER);
    deltaCell.setLeading(leading, 0);
    nestedTable.addCell(deltaCell);
    
    
    PdfPCell nestedCell = new PdfPCell(nestedTable);
    nestedCell.setBorder(Rectangle.NO_BORDER);
    nestedCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
    nestedCell.setHorizontalAlignment(align);
    nestedCell.setNoWrap(false);
    
    if (isAltColor && ReportPreferencesPanel.isUseReportAlternateColor())
      nestedCell.setBackgroundColor(new BaseColor(ReportPreferencesPanel.getReportAlternateColor()));
    
    return nestedCell;
  }
  
  /**
   * Builds a borderless text cell with the shared PDF font size and leading; bold means bold
   * italic, and shaded cells take the alternate report colour.
   */
  private PdfPCell createTextCell(String textDisplay, boolean isAltColor, Color color, int align, boolean isBold) throws Exception {
    int fontStyle = Font.NORMAL;
    if (isBold) fontStyle = Font.BOLD | Font.ITALIC;
    Font font = ReportUtils.getCachedFont(ReportPreferencesPanel.getPdfFontSize(), fontStyle, color);
    Chunk text = new Chunk(textDisplay, font);
    PdfPCell cell = new PdfPCell(new Phrase(20f, text));
    cell.setLeading(ReportUtils.getAdjustedMargin(ReportPreferencesPanel.getPdfFontSize()), 0);
    cell.setBorder(Rectangle.NO_BORDER);
    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
    cell.setHorizontalAlignment(align);
    cell.setNoWrap(false);
    
    if (isAltColor)
      cell.setBackgroundColor(new BaseColor(ReportPreferencesPanel.getReportAlternateColor()));
    
    return cell;
  }
  
  /**
   * Adds the header cell for date column colIndex, showing the date of the JulianDay stored at
   * that index of this.rows.
   */
  private void addUrlRow(int colIndex, PdfPTable table) throws Exception {
    PdfPCell cell = this.createHeaderCell(ReportUtils.formatDate(this.getSettings(), (JulianDay)this.rows.get(colIndex)), Element.ALIGN_CENTER);
    table.addCell(cell);
  }
  
  private void setupColumns(PdfPTable table, int colCount) throws Exception {
    float[] widths = this.computeWidths(colCount);
    this.configureTable(table, widths);
  }
  
  /**
   * Sets the widths, the full printable width, and how many leading rows iText repeats on each new
   * page: 1 (the engine row alone) when data is hidden, 2 (engine row and column titles) normally,
   * and 4 when a spacer and a category title sit between them.
   */
  private void configureTable(PdfPTable table, float[] widths) throws Exception {
    table.setWidths(widths);
    table.setWidthPercentage(100);
    table.setHeaderRows(1);
    
    if (!this.getSettings().isHideDataEnabled()) {
      //the extra rows hold the category title when the report is organized by categories
      table.setHeaderRows(this.getSettings().isOrganizeByCategories() ? 4 : 2);
    }
  }
  
  private ReportTemplate getSettings() {
    return (ReportTemplate)this.reportParams.getReportSettings();
  }
  
  private void addCategoryHeader(PdfPTable table, int colspan, String categoryName) throws Exception {
    this.addCategoryHeader(table, false, colspan, categoryName);
  }
  
  /**
   * Writes the column header rows: when a category name is given, a blank spacer row and the name
   * centred across all columns, then the query and URL titles and one date title per column in
   * this table's range. Nothing is written when data is hidden.
   */
  private void addCategoryHeader(PdfPTable table, boolean isLastTable, int colspan, String categoryName) throws Exception {
    if (this.getSettings().isHideDataEnabled()) return;
    
    if (categoryName != null) {
      PdfPCell topRow = this.createSpacerCell(false, colspan);
      table.addCell(topRow);
      
      Font font = ReportUtils.getCachedFont(ReportPreferencesPanel.getPdfFontSize(), Font.NORMAL, Color.BLACK);
      Chunk text = new Chunk(categoryName, font);
      PdfPCell cell = new PdfPCell(new Phrase(20f, text));
      cell.setBorder(Rectangle.NO_BORDER);
      cell.setColspan(colspan);
      cell.setHorizontalAlignment(Element.ALIGN_CENTER);
      table.addCell(cell);
    }
    //the query/url header
    table.addCell(this.createHeaderCell(LocalizedStrings.getString(this.bundle, "query.title"), Element.ALIGN_LEFT));
    table.addCell(this.createHeaderCell(LocalizedStrings.getString(this.bundle, "cr.url"), Element.ALIGN_LEFT));
    //the date columns
    
    int startPos = this.isPaginated() ? this.rowOffset : 0;
    int endPos = this.isPaginated() ? Math.min(this.rowOffset + (isLastTable ? this.lastPageColumns : this.columnsPerPage), this.rows.size()) : this.rows.size();
    
    for(int cc = startPos; cc < endPos ; cc++)
      this.addUrlRow(cc, table);
  }
  
  /**
   * A blank cell spanning colspan columns, with a 1-point top rule when border is true.
   */
  private PdfPCell createSpacerCell(boolean border, int colspan) {
    Chunk text = new Chunk(" ");
    PdfPCell cell = new PdfPCell(new Phrase(10f, text));
    
    if (border) {
      cell.setBorder(Rectangle.TOP);
      cell.setBorderWidth(1f);
    }
    else cell.setBorder(Rectangle.NO_BORDER);
    
    cell.setColspan(colspan);
    return cell;
  }
  
  /**
   * Column title cell with a 1-point bottom rule; wrapping is off, so titles stay on one line.
   */
  private PdfPCell createHeaderCell(String textDisplay, int align) throws Exception {
    Font font = ReportUtils.getCachedFont(ReportPreferencesPanel.getPdfFontSize(), Font.NORMAL, Color.BLACK);
    Chunk text = new Chunk(textDisplay, font);
    PdfPCell cell = new PdfPCell(new Phrase(20f, text));
    cell.setLeading(ReportUtils.subtractFloat(ReportPreferencesPanel.getPdfFontSize(), -5f), 0);
    cell.setBorder(Rectangle.BOTTOM);
    cell.setBorderWidth(1f);
    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
    cell.setNoWrap(true);
    cell.setHorizontalAlignment(align);
    return cell;
  }
  
  private void addPageHeaderRow(PdfPTable table, int searchEngineId, int currentPage) throws Exception {
    this.addEngineRow(table, searchEngineId, currentPage, false);
  }
  
  /**
   * Writes the section heading row: the domain page text on the left, and on the right the
   * optional engine picture and the engine name, linked to the engine's URL for an empty query. If
   * a row was already written and data is hidden or page breaks are on, a new page starts first,
   * so each section after the first begins on its own page.
   */
  private void addEngineRow(PdfPTable table, int searchEngineId, int currentPage, boolean isLastTable) throws Exception {
    ReportTemplate settings = this.getSettings();
    
    String engineName = SearchEngineRegistry.getInstance().getSubEngineName(searchEngineId);
    
    DomainPage dp = this.getSettings().getDomainPage(currentPage);
    String textDisplay = dp == null ? "" : dp.toString();
    
    if (this.hasPrintedRow && (this.getSettings().isHideDataEnabled() || this.getSettings().isInsertPageBreak())) 
      this.document.newPage();
    
    this.hasPrintedRow = true;
    
    String indent = "";
    Color pageColor = ReportUtils.getPageColor(settings, dp);
    Font font = ReportUtils.getCachedFont(ReportPreferencesPanel.getPdfFontSize(), Font.NORMAL, pageColor);

    Chunk text = new Chunk(textDisplay, font);
    // The page text also serves as its own link target.
    text.setAnchor(textDisplay);
    Phrase phrase = new Phrase(20f, text);
    
    font = ReportUtils.getCachedFont(ReportPreferencesPanel.getPdfFontSize(), Font.NORMAL, Color.BLACK);
    phrase.add(new Chunk(indent, font));
    PdfPCell nameCell = new PdfPCell(phrase);
    // With data hidden the leading is 0; otherwise it is derived from the PDF font size.
    float cellLeading = this.getSettings().isHideDataEnabled() ? 0 : ReportUtils.subtractFloat(ReportPreferencesPanel.getPdfFontSize(), -2f);
    nameCell.setLeading(cellLeading, 0.2f);
    nameCell.setBorder(Rectangle.BOTTOM);
    nameCell.setBorderWidth(1f);
    nameCell.setUseAscender(true);
    nameCell.setUseDescender(true);
    nameCell.setUseBorderPadding(true);
    nameCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
    nameCell.setHorizontalAlignment(Element.ALIGN_LEFT);
    
    //we want the cells spanned equally across the page
    //the +2 is for the name and link columns
    int totalPageColumns = this.isPaginated() ? (isLastTable ? this.lastPageColumns + 2 : this.columnsPerPage + 2) : 
        this.rows.size() + 2;
    // Example: 7 date columns give 9 columns in all; halfWay is 4 and the total is odd, so the
    // page text spans 5 and the engine 4. With 8 in all both span 4.
    int halfWay = totalPageColumns / 2;
    int colspan1 = 0;
    int colspan2 = 0;
    
    if (totalPageColumns % 2 != 0)
      colspan1 = (halfWay + 1);
    else
      colspan1 = halfWay;
    
    colspan2 = halfWay;
    nameCell.setColspan(colspan1);
    table.addCell(nameCell);
    
    Phrase p = new Phrase(20f);
    
    if (ReportPreferencesPanel.isInsertSearchEnginesPictures()) {
      Image img = null;
      
      // A malformed image URL only drops the picture; the heading row is still written.
      try {
        ISearchEngine2 engine = (ISearchEngine2)SearchEngineRegistry.getInstance().getEngineBySubName(engineName);
        img = Image.getInstance(
            Application.GetURLOfImageFromJar(engine.GetImageName(engineName), true, "awr.jar", SearchEngineRegistry.getJarFileName(), "awrse.jar"));
        img.scalePercent(70);
        p.add(new Chunk(img, 0, 0));
      }
      catch(MalformedURLException ex) { }
    }
    
    font = ReportUtils.getCachedFont(ReportPreferencesPanel.getPdfFontSize(), Font.NORMAL, Color.BLACK);
    ISearchEngine engine = SearchEngineRegistry.getInstance().getEngineBySubName(engineName);
    URL engineUrl = null;
    
    // Engines implementing ISearchEngine4 build the link with GetQueryURL1; all others use
    // GetQueryURL, in both cases with an empty query.
    if (engine instanceof ISearchEngine4)
      engineUrl = ((ISearchEngine4)engine).GetQueryURL1(new Query(""), 0, engineName);
    else engineUrl = engine.GetQueryURL(new Query(""), 0, engineName);

    String engineDisplay = SearchEngineRegistry.getInstance().getDisplayNameById(searchEngineId);
    text = new Chunk(" "+engineDisplay, font);
    text.setAnchor(engineUrl.toString());
    p.add(text);
    PdfPCell engineCell = new PdfPCell(p);

    engineCell.setUseAscender(true);
    engineCell.setUseDescender(true);
    engineCell.setUseBorderPadding(true);
    engineCell.setLeading(cellLeading, 0.2f);
    engineCell.setBorder(Rectangle.BOTTOM);
    engineCell.setBorderWidth(1f);
    engineCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
    engineCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
    engineCell.setColspan(colspan2);
    table.addCell(engineCell);
  }
  
  /**
   * Stores the date vector and decides whether to split it. computeWidths returns fewer than dates
   * + 2 entries when the date columns would be too narrow, and that shorter length minus 2 becomes
   * the number of dates per table; for example 23 dates and a 12-entry result give 10 dates per
   * table.
   */
  @Override
  public void setRows(Vector rows) {
    this.rows = rows;
    int columnCount = this.rows.size();
    float[] columnWidths = this.computeWidths(columnCount);

    if (columnWidths.length < (columnCount + 2))
      this.addColumns(columnCount, columnWidths.length - 2);
  }
  
  /**
   * Returns percent widths for the name column, the URL column and colCount date columns. It first
   * splits 100 evenly; if that share is below the larger fixed width, the first two columns get
   * their narrow and wide widths and the dates share the rest. It then measures the first date
   * column in inches against getChangeColumnWidth and, if it is too narrow, returns a shorter
   * array sized to the dates that fit.
   */
  @Override
  protected float[] computeWidths(int colCount) {
    int total = colCount + 2; // the name and url columns come first
    float[] widths = new float[total];
    // Integer division: 12 columns give 8, not 8.33.
    float width = 100 / total;
    int startIndex = 2;
    
    if ((width) < Math.max(this.getNarrowColumnWidth(), this.getWideColumnWidth())) {
      // Example: a 500-point printable width gives narrow 30 and wide 50, so 10 dates share the
      // remaining 20 percent, 2 each.
      width = (100.0f - (this.getNarrowColumnWidth() + this.getWideColumnWidth()) ) / (colCount);
      
      widths[0] = this.getNarrowColumnWidth();
      widths[1] = this.getWideColumnWidth();
      
      for(int cc = 0; cc < colCount; cc++)
        widths[cc + 2] = width;
    }
    else {
      for(int cc = 0; cc < total; cc++) widths[cc] = width;
    }
    
    //enforce total page width
    float pageWidth = pageSize.getWidth() - (float) PageSetupPrefs.getPageLeft() - (float) PageSetupPrefs.getPageRight();
    //take the first date column as reference
    if (widths.length <= (startIndex))
      startIndex = 0;
    // A percent of the printable width in points, divided by 100 and then by 72, gives inches: 500
    // * 2 / 7200 is about 0.14 inch.
    float urlColumnWidthInch = (pageWidth * widths[startIndex])/7200;
    float reductionFactor = 0;
    float changeColumnWidth = ReportUtils.getChangeColumnWidth();
    
    // The dates that fit are the remaining share of the width in inches divided by the change
    // column width, truncated; if that width were 0.5 inch, 20 / 100 * 500 / 72 / 0.5 is about
    // 2.78, so 2.
    if (urlColumnWidthInch < changeColumnWidth) {
      //reverse engineer the column count on size
      colCount = (int)((100.0f - (this.getNarrowColumnWidth() + this.getWideColumnWidth()) ) / 100 * pageWidth / 72/ changeColumnWidth);
      //reverse engineer new width of columns
      width = (100.0f - (this.getNarrowColumnWidth() + this.getWideColumnWidth()) ) / colCount;
      
      // The array has colCount + 2 entries, fewer than requested, which is how setRows detects
      // that the dates must be split.
      float[] fixedWidths = new float[colCount + 2];
      fixedWidths[0] = this.getNarrowColumnWidth();
      fixedWidths[1] = this.getWideColumnWidth();
      
      for(int cc = 0; cc < colCount; cc++)
        fixedWidths[cc + 2] = width;
      return fixedWidths;
    }

    return widths;
  }
  
  /**
   * Splits rowCount dates into tables of columnCount: pageCount is the quotient rounded up and
   * lastPageColumns the remainder, so 23 and 10 give 3 tables with 3 dates left over, and 20 and
   * 10 give 2 tables and 0. columnCount must be above zero, since it divides rowCount.
   */
  @Override
  protected void addColumns(int rowCount, int columnCount) {
    this.pageCount = rowCount / columnCount + (rowCount % columnCount == 0 ? 0 : 1);
    this.lastPageColumns = rowCount % columnCount;
    this.columnsPerPage = columnCount; //this must be set in the end as it is used to check for pagination
  }
  
  private boolean isPaginated() {
    return this.columnsPerPage > 0;
  }
  
  /**
   * Percent of the printable width that equals 250 points, computed once as 25000 / width, for
   * example 50 for a 500-point printable width; pageSize and the margins are read on the first
   * call only.
   */
  private float getWideColumnWidth() {
    if (this.wideColumnWidth == -1) {
      this.wideColumnWidth = (25000f / (this.pageSize.getWidth() - (float)PageSetupPrefs.getPageLeft() - (float)PageSetupPrefs.getPageRight()));
      return this.wideColumnWidth;
    }
    return this.wideColumnWidth;
  }
  
  /**
   * Percent of the printable width that equals 150 points, computed once; 15000 / 500 gives 30.
   */
  private float getNarrowColumnWidth() {
    if (this.narrowColumnWidth == -1) {
      this.narrowColumnWidth = (15000f / (this.pageSize.getWidth() - (float)PageSetupPrefs.getPageLeft() - (float)PageSetupPrefs.getPageRight()));
      return this.narrowColumnWidth;
    }
    return this.narrowColumnWidth;
  }
}
