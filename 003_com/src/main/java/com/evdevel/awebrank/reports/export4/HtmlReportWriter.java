/*
 * Writes a rank-in-time report as XML elements, closed by `</report>`, to a main output file. When
 * extended XML is requested, it also writes a second XML file that refers to images by embedded
 * content IDs instead of file paths. The caller runs `AddHeader`, then `setRows` and `addChart`
 * for each engine/page section, then `AddFooter` and `Close`; `AddNoDataMessage` can stand in for
 * section output. `addChart` sends each section to `writeGroup` (grouping 0: a group per engine, a
 * subgroup per page) or `writeSubgroup` (a group per page, a subgroup per engine), once for each
 * open writer. The shared `currentEngine` field records which group is open, so a new group first
 * closes the previous one.
 */
package com.evdevel.awebrank.reports.export4;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.CategoryManager;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.QueryCategory;
import com.evdevel.awebrank.reports.AbstractReportWriter;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.reports.RowsReceiver;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.ISearchEngine4;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.MultipleDateOutputPanel;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.TextEscaper;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;

import org.jfree.chart.JFreeChart;

public class HtmlReportWriter
    extends AbstractReportWriter implements RowsReceiver {
  private RankInTimeReport            report;
  private ResourceBundle          resourceBundle =
      Application.getResourceBundle();
  private PrintWriter writer;
  private PrintWriter xmlWriter;
  private boolean byPage;
  /**
   * Key of the currently open group: an engine name when `byPage` is set, otherwise a page name.
   * It is null while no group is open, as at the start and after `AddNoDataMessage`.
   */
  private String currentEngine;
  /**
   * True only when the second XML writer exists; every output method repeats its work on
   * `xmlWriter` just when this is set.
   */
  private boolean withXml;
  /**
   * Day columns (`JulianDay` values) for the item tables, supplied through `setRows`. It must be
   * set before any section with rows is written, because `writeItems` iterates it.
   */
  private Vector columnDates;

  HtmlReportWriter(RankInTimeReport report, boolean extendedXml) throws Exception {
    this.report = report;
    ReportTemplate reportSettings = getReport();
    File file = this.report.prepareOutputFile();

    // The charset is used only for the second XML file; the main writer gets its encoding inside
    // `ReportUtils.openReportWriter`.
    String charsetName = ReportUtils.getReportCharset(reportSettings.getExtension());
        writer = ReportUtils.openReportWriter(file, reportSettings);
    if (extendedXml) {
      String xmlFilePath = ReportUtils.getSecondaryXmlPath(reportSettings);
      xmlWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
          new FileOutputStream(xmlFilePath), charsetName)));
      // The second XML file is removed when the JVM exits, so it exists only for the current run.
      new File(xmlFilePath).deleteOnExit();
    }
    this.withXml = extendedXml;
    // Grouping 0 keys groups by engine; any other value keys them by page, which changes both the
    // write method chosen in `addChart` and the comparison in `isNewGroup`.
    byPage = reportSettings.getGrouping() == 0;
    this.withXml = extendedXml;

    // For templates sent by email, cached data and images are cleared before any output is
    // produced.
    if (reportSettings.isEmail()){
      ReportUtils.clearCaches();
      ReportUtils.clearImageCache();
    }
  }

  @Override
  public void addChart(Integer engineId, Integer pageId, AbstractList
                           rows, JFreeChart chart) {
    // Resolves the page and sub-engine name from their ids. `rows` may be null (data hidden) and
    // `chart` may be null (charts off or empty).
    DomainPage page = getReport().getDomainPage(pageId);
    String engineName = SearchEngineRegistry.getInstance().getSubEngineName(engineId);
    if (byPage) {
      writeGroupToAll(engineName, page, rows, chart);
    }
    else {
      writeSubgroupToAll(engineName, page, rows, chart);
    }
  }

  public void AddHeader() {
    writeReportHeader(writer);
    if (withXml) {
      writeReportHeader(xmlWriter);
    }
  }

  /**
   * Closes any open group on each writer before the message and resets `currentEngine`, so the
   * next section opens a fresh group.
   */
  public void AddNoDataMessage() {
    String noDataMessage = ReportUtils.noDataMessageXml(getReport());
    if (currentEngine != null) {
      writer.println("\t</group>");
    }
    writer.println(noDataMessage);
    if (withXml) {
      if (currentEngine != null) {
        xmlWriter.println("\t</group>");
      }
      xmlWriter.println(noDataMessage);
    }
    currentEngine = null;
  }

  /**
   * Ends one writer's document. Outside save-without-prompt mode, it closes an open group and may
   * append the item list before the shared footer and the closing root tag.
   */
  private void writeFooter(PrintWriter writer) {
    ReportTemplate report = getReport();
    // In this mode the header element is already closed and the no-data message is written to
    // this file.
    if (this.report.isSaveWithoutPrompt()) {
      writer.println(ReportUtils.noDataMessageXml(getReport()));
    }
    else if (currentEngine != null) {
      writer.println("\t</group>");
    }
    // The item list is written only when its visibility position is 1, and never in
    // save-without-prompt mode.
    if (!this.report.isSaveWithoutPrompt() && this.report.getItems() != null
        && report.getVisibilityPosition() == 1) {
        ReportUtils.writeXml(this.report.getItems(), report, writer, "\t");
    }
    ReportUtils.writeReportFooter(writer, report);
    writer.println("</report>");
  }

  public void AddFooter() {
    writeFooter(writer);
    if (withXml) {
      writeFooter(xmlWriter);
    }
  }

  public void Close() {
    writer.close();
    // `xmlWriter` is null when extended XML was not requested, so it is closed only if it was
    // opened.
    if (xmlWriter != null) {
      xmlWriter.close();
    }
  }

  private ReportTemplate getReport() {
    return (ReportTemplate)report.getReportSettings();
  }

  private Project getProject() {
    return (Project)report.getProject();
  }

  private void writeGroup(PrintWriter writer, String engineName,
                          DomainPage page, AbstractList rows, JFreeChart chart) {
    String pageName = null;
    if (page != null) {
      pageName = page.toString();
    }
    else {
        pageName = "";
    }
    // A section with no rows and no chart is skipped only while no group is open. Once a group is
    // open, even an empty section still gets its subgroup element.
    boolean hasRows = rows != null && rows.size() != 0;
    if (!hasRows && chart == null && currentEngine == null) {
      return;
    }
    String seName = SearchEngineRegistry.getInstance().getDisplayName(engineName);
    ReportTemplate report = getReport();
    // A group element is opened when nothing is open yet or the engine changed. The previous group
    // is closed first, so groups never nest.
    if (isNewGroup(engineName, pageName)) {
      if (currentEngine != null) {
        writer.println("\t</group>");
      }
      writer.println("\t<group>");
      writer.println("\t\t<name>" + TextEscaper.escapeXml(seName) + "</name>");
      // When both writers are active, the main pass leaves `currentEngine` unchanged so that the
      // XML pass makes the same new-group decision. For example, engine A arriving with nothing
      // open makes both passes see null and open a group, and only the XML pass then stores A.
      // Calling the writers in the other order would break this.
      if (!writer.equals(this.writer) && withXml) {
        currentEngine = engineName;
      }
      else if (!withXml) {
        currentEngine = engineName;
      }
      // The main file points to the engine image by path, while the second file uses the engine's
      // content ID for embedding.
      if (writer.equals(this.writer)){
         writer.println("\t\t<seimagepath>" + ReportUtils.getImagePath(report, engineName.hashCode()) +
                     "</seimagepath>");
      } else {
         ISearchEngine subEngine = SearchEngineRegistry.getInstance().getEngineBySubName(engineName);
         writer.println("\t\t<seimagepath>" + ReportUtils.getEngineImageCid(subEngine,
              report, engineName.hashCode()) +
                     "</seimagepath>");
      }

      writer.print("\t\t<seurl>");
      // Any failure while building the engine URL is ignored, leaving an empty `seurl` element.
      try {
        writer.print(getSearchUrl(engineName));
      }
      catch (Exception ex) {
      }
      writer.println("</seurl>");
    }

    writer.println("\t\t<subgroup>");
    writer.println("\t\t\t<name>" + TextEscaper.escapeUrl(pageName) +
                   "</name>");
    if (report.isColor()) {
      writer.println("\t\t\t<color>#" +
                     ReportUtils.toHexString(ReportUtils.getPageColor(report, page)) +
                     "</color>");
    }
    // The chart is saved as a PNG. The main file links the saved path, and the second file gets an
    // embedded-image reference to it. If saving fails, the error is logged and no `chartimagepath`
    // element is written.
    if (chart != null && !ReportUtils.isChartEmpty(chart)) {
      try {
        String chartPath = ReportUtils.saveChartAsPng(chart,
            engineName, pageName, report.getTemplateFilePath());
        writer.print("\t\t\t<chartimagepath>");
        if (writer.equals(this.writer)){
          writer.print(chartPath);
        } else {
          writer.print(ReportUtils.addEmbeddedImageRef(chartPath));
        }
        writer.println("</chartimagepath>");
      }
      catch (IOException ex1) {
          String title = LocalizedStrings.format(resourceBundle,
              "html.chart.error",
              seName, pageName,
              report.getOutputFilePath());
          AbstractApplication.log(Level.INFO, title, ex1);
      }
    }
    if (hasRows) {
      writeKeywordItems(writer, engineName, rows, report.isOrganizeByCategories());
    }
    writer.println("\t\t</subgroup>");
  }

  private void writeGroupToAll(String engineName, DomainPage page,
                                   AbstractList rows, JFreeChart chart) {
    writeGroup(this.writer, engineName, page, rows, chart);
    if (this.withXml) {
      writeGroup(this.xmlWriter, engineName, page, rows, chart);
    }
  }

  private void writeSubgroupToAll(String engineName, DomainPage page,
                                   AbstractList rows, JFreeChart chart) {
    writeSubgroup(this.writer, engineName, page, rows, chart);
    if (this.withXml) {
      writeSubgroup(this.xmlWriter, engineName, page, rows, chart);
    }
  }


  /**
   * Compares the open group's key with the engine name (`byPage`) or with the page name. A null
   * key always starts a new group.
   */
  private boolean isNewGroup(String engineName, String pageName) {
    if (currentEngine == null) {
      return true;
    }
    if (byPage) {
      return !currentEngine.equals(engineName);
    }
    return !currentEngine.equals(pageName);
  }

  /**
   * Builds the engine's result-page URL for an empty query at offset 0, escaped for output.
   * Engines implementing `ISearchEngine4` use `GetQueryURL1`, and others use `GetQueryURL`.
   */
  private String getSearchUrl(String engineName) throws
      MalformedURLException, UnsupportedEncodingException {
    ISearchEngine engine = SearchEngineRegistry.getInstance().getEngineBySubName(engineName);
    ISearchEngine4 searchEngine4 = null;
    URL myURL;
    if (engine instanceof ISearchEngine4) {
           myURL = ((ISearchEngine4) engine).GetQueryURL1(new Query(""), 0, engineName);
    }
    else {
      myURL = engine.GetQueryURL(new Query(""), 0, engineName);
    }
    String url = myURL.toString();
    return TextEscaper.escapeUrl(url);
  }

  private void writeKeywordItems(PrintWriter writer, String engineName,
                          AbstractList rows, boolean writeCategories) {
    // Without categories, one flat item table is written. Otherwise the rows are grouped by
    // category, categories are sorted, and each non-null category with rows gets its own table
    // wrapped in a `category` element, indented one extra tab.
    if (!writeCategories) {
      writeItems(writer, engineName, rows, "");
    }
    else {
      HashMap categoryMap = CategoryManager.groupByCategory(
          (ArrayList)getReport().getCategories(), rows,
          getReport().getQueryResultSet());
      ArrayList categories = new ArrayList(categoryMap.keySet());
      CategoryManager.sortCategories(categories);
      Iterator iterator = categories.iterator();
      while (iterator.hasNext()) {
        QueryCategory category = (QueryCategory) iterator.next();
        if (category != null) {
          AbstractList categoryRows = (AbstractList)categoryMap.get(category);
          if (categoryRows != null && categoryRows.size() > 0){
            writer.println("\t\t\t<category>");
            writer.println("\t\t\t\t<name>" + TextEscaper.escapeXml(category.GetName()) +
                           "</name>");
            writeItems(writer, engineName, categoryRows, "\t");
            writer.println("\t\t\t</category>");
          }
        }
      }
    }
  }

  /**
   * Writes a header listing one column per entry in `columnDates`, then one `item` per row, with a
   * keyword, optional competition, search URL, colours, the URL prefix and one `value` per
   * position.
   */
  private void writeItems(PrintWriter writer, String engineName, AbstractList rows,      String indent) {

    ReportTemplate report = getReport();

    writer.println(indent + "\t\t\t<itemheader>");
    writer.println(indent + "\t\t\t\t<keyword>" +
                   TextEscaper.escapeXml(
                       LocalizedStrings.getString(resourceBundle, "query.title")) +
                   "</keyword>");
    writer.println(indent + "\t\t\t\t<url>" +
                   TextEscaper.escapeXml(
                       LocalizedStrings.getString(resourceBundle, "cr.url")) +
                   "</url>");
    writer.println(indent + "\t\t\t\t<columns>");
    Iterator iterator = columnDates.iterator();
    while (iterator.hasNext()) {
      JulianDay column = (JulianDay) iterator.next();
      writer.println(indent + "\t\t\t\t\t<column>" +
                     AbstractApplication.GetDateFormatter().
                     format(column) + "</column>");
    }
    writer.println(indent + "\t\t\t\t</columns>");
    writer.println(indent + "\t\t\t</itemheader>");

    MultipleDateOutputPanel.MultipleDateRow row;
    iterator = rows.iterator();
    while (iterator.hasNext()) {
      row = (MultipleDateOutputPanel.MultipleDateRow) iterator.next();
      writer.println(indent + "\t\t\t<item>");

      String keyword = Application.GetQueryPrintableDisplay(
          getReport().getQuery(row.rowIndex));

      writer.println(indent + "\t\t\t\t<keyword>" +
                     TextEscaper.escapeXml(keyword) +
                     "</keyword>");

      try {
        // Competition is written only when `isNoResults` is set. Any exception, such as a null
        // competition value, leaves the element out.
        if (report.isNoResults()) {
          Long competition = getReport().getCompetition(engineName.hashCode(),
              row.rowIndex);
          writer.println(indent + "\t\t\t\t<competition>" +
                         competition.toString() + "</competition>");
        }
      } catch (Exception ex1) {
      }

      // Builds the search URL for this row's query. A failure is logged and only the `sekeyurl`
      // element is omitted; the item is still written.
      try {
        ISearchEngine engine = SearchEngineRegistry.getInstance().getEngineBySubName(engineName);
        URL myURL = null;
        ISearchEngine4 searchEngine4 = null;
        if (engine instanceof ISearchEngine4) {
              myURL = ((ISearchEngine4) engine).GetQueryURL1(getReport().getQuery(row.rowIndex), 0, engineName);
        }
        else {
          myURL = engine.GetQueryURL(getReport().getQuery(row.rowIndex), 0, engineName);
        }
        writer.println(indent + "\t\t\t\t<sekeyurl>" +
                       TextEscaper.escapeUrl(myURL.toString()) +
                       "</sekeyurl>");
      } catch (Exception ex2) {
        AbstractApplication.log(Level.INFO, ex2.getMessage(), ex2);
      }
      if (report.isColor() && report.isColor()) {
        writer.println(indent + "\t\t\t\t<keycolor>#" +
                       ReportUtils.toHexString(ReportUtils.getQueryColor(
                           getReport(),
                           getReport().getQuery(row.rowIndex))) + "</keycolor>");
      }
      writer.println(indent + "\t\t\t\t<url>" + TextEscaper.escapeUrl(row.prefix) + "</url>");

      if (report.isColor()) {
        writer.println(indent + "\t\t\t\t<urlcolor>#" +
                         ReportUtils.toHexString(row.backgroundColor) + "</urlcolor>");
      }

      for (int j=0; j<row.positions.length; j++){
          String strPos = null;
          boolean isHighlighted = false;
          int pos = row.getPosition(j);

          // a position marked -3 is left empty when the preference is set
          if (!ReportPreferencesPanel.isMultipleDateNotMatch() ||
              pos != -3
              )
          {
              // Stored positions are 0-based, so 4 is printed as "5", while -2 is printed as "0".
              strPos = row.positions[j] == -2?"0":Integer.toString(row.positions[j]+1);
              // Highlighting compares each position with the one in the previous date column; the
              // first column has no predecessor and compares with -2.
              isHighlighted = ReportUtils.isPositionHighlighted(row.positions[j],
                  j==0?-2:row.positions[j-1], getReport());
          }
          writer.println(indent + "\t\t\t\t<value>");
          writer.println(indent + "\t\t\t\t\t<position>" +
                           (strPos==null?"":strPos) + "</position>");
          writer.println(indent + "\t\t\t\t\t<highlight>" + isHighlighted +
                           "</highlight>");
          writer.println(indent + "\t\t\t\t</value>");
      } // multiple dates (row) cycle
      writer.println(indent + "\t\t\t</item>");
    }
  }

  /**
   * Mirror of `writeGroup` for grouping by page: the group is named and coloured by page, and each
   * subgroup names the engine with its image and search URL. The same early return and
   * writer-order rule for `currentEngine` apply, with the page name as the key.
   */
  private void writeSubgroup(PrintWriter writer, String engineName, DomainPage page,
                          AbstractList rows, JFreeChart chart) {
    String pageName = null;
    if (page != null) {
      pageName = page.toString();
    } else {
        pageName = "";
    }
    boolean hasRows = rows != null && rows.size() != 0;
    if (!hasRows && chart == null && currentEngine == null) {
      return;
    }
    String seName = SearchEngineRegistry.getInstance().getDisplayName(engineName);
    ReportTemplate report = getReport();
    if (isNewGroup(engineName, pageName)) {
      if (currentEngine != null) {
        writer.println("\t</group>");
      }
      writer.println("\t<group>");
      writer.println("\t\t<name>" + TextEscaper.escapeUrl(pageName) +
                     "</name>");
      if (!writer.equals(this.writer) && withXml) {
        currentEngine = pageName;
      }
      else if (!withXml) {
        currentEngine = pageName;
      }
      if (report.isColor()) {
        writer.println("\t\t<color>#" +
                       ReportUtils.toHexString(ReportUtils.getPageColor(report, page)) +
                       "</color>");
      }
    }

    writer.println("\t\t<subgroup>");
    writer.println("\t\t\t<name>" + TextEscaper.escapeXml(seName) + "</name>");

    if (writer.equals(this.writer)) {
      writer.println("\t\t\t<seimagepath>" +
                     ReportUtils.getImagePath(report, engineName.hashCode()) +
                     "</seimagepath>");
    } else {
      ISearchEngine subEngine = SearchEngineRegistry.getInstance().getEngineBySubName(engineName);
      writer.println("\t\t\t<seimagepath>" +
                     ReportUtils.getEngineImageCid(subEngine, report,
                                                   engineName.hashCode()) +
                     "</seimagepath>");
    }
    writer.print("\t\t\t<seurl>");
    try {
      writer.print(getSearchUrl(engineName));
    }
    catch (Exception ex) {
    }
    writer.println("</seurl>");
    // Unlike `writeGroup`, this path also checks the template's chart setting before saving a
    // chart image.
    if (report.isCharts() && chart != null && !ReportUtils.isChartEmpty(chart)) {
      try {
        String chartPath = ReportUtils.saveChartAsPng(chart,
            engineName, pageName, report.getTemplateFilePath());
        writer.print("\t\t\t<chartimagepath>");
        if (writer.equals(this.writer)){
          writer.print(chartPath);
        }
        else {
          writer.print(ReportUtils.addEmbeddedImageRef(chartPath));
        }
        writer.println("</chartimagepath>");
      }
      catch (IOException ex1) {
        String title = LocalizedStrings.format(resourceBundle,
              "html.chart.error",
              seName, pageName,
              report.getOutputFilePath());
          AbstractApplication.log(Level.INFO, title, ex1);
      }
    }
    if (hasRows) {
      writeKeywordItems(writer, engineName, rows, getReport().isOrganizeByCategories());
    }
    writer.println("\t\t</subgroup>");
 }

  /**
   * Writes the localized labels, legend and icons in `reportlocaldata`, then the company details,
   * title and project in `reportheader`. Image references are URLs for the main file and content
   * IDs for the second file.
   */
  private void writeReportHeader(PrintWriter writer) {
      ReportTemplate report = getReport();
      writer.println(ReportUtils.buildReportXmlHeader(report));
      writer.println("\t<reportlocaldata>");
      if (report.isShowLegend()) {
          ReportUtils.writeLegend(writer, report);
      }
      writer.println("\t\t<legendicons>");
      if (writer.equals(this.writer)) {
          writer.print(ReportUtils.buildImageLinksXml(report));
      } else {
        writer.print(ReportUtils.buildCidImageXml(report.getImagesPath(), report));
      }
      writer.println("\t\t</legendicons>");
      writer.println("\t\t<top>" +
                     TextEscaper.escapeXml(
                         LocalizedStrings.getString(
                             resourceBundle, "report.gotop")) +
                     "</top>");
    if (writer.equals(this.writer)) {
      writer.println("\t\t<topicon>" + ReportUtils.getToTopImageUrl(report) +
                     "</topicon>");
    }
    else {
      writer.println("\t\t<topicon>" + ReportUtils.getToTopImageCid(report) +
                     "</topicon>");
    }

    if (report.isComparisonEnabled()) {
      writer.println("\t\t<comparetotext>" +
                     TextEscaper.escapeXml(
                         LocalizedStrings.getString(
                             resourceBundle, "compare.to")) +
                     "</comparetotext>");
    }
    // With the alternate-colour preference off, the alternate row colour is written as white.
    Color alternateColor = ReportPreferencesPanel.getReportAlternateColor();
    if (!ReportPreferencesPanel.isUseReportAlternateColor()) {
        alternateColor = Color.WHITE;
    }
    writer.println("\t\t<alternate_color>#" +
                   ReportUtils.toHexString(alternateColor) +
                   "</alternate_color>");
    writer.println("\t\t<filter>" +
                   TextEscaper.escapeXml(
                       LocalizedStrings.getString(
                           resourceBundle, "filter.label")) +
                   "</filter>");
    writer.println("\t\t<searchEngines_text>" +
                   TextEscaper.escapeXml(
                       LocalizedStrings.getString(
                           resourceBundle, "se.title")) +
                   ":</searchEngines_text>");
    writer.println("\t\t<keywords_text>" +
                   TextEscaper.escapeXml(
                       LocalizedStrings.getString(
                           resourceBundle, "query.title")) +
                   ":</keywords_text>");
    writer.println("\t\t<urls_text>" +
                   TextEscaper.escapeXml(
                       LocalizedStrings.getString(
                           resourceBundle, "url.title")) +
                   ":</urls_text>");
    writer.println("\t</reportlocaldata>");
    writer.println("\t<reportheader>");
    if (writer.equals(this.writer)) {
        // The last argument is false for the main file and true for the second XML file.
        ReportUtils.writeCompanyDetails(writer, report, false);
    } else {
        ReportUtils.writeCompanyDetails(writer, report, true);
    }
    // Only ampersands are escaped in the title and project name, not other markup characters.
    writer.println("\t\t<title>" + report.getTitle().replaceAll("&", "&amp;") + "</title>");
    writer.println("\t\t<project>" + getProject().getProjectName().replaceAll("&", "&amp;") + "</project>");
    // The header is closed on the writer this method is called for.
    writer.println("\t</reportheader>");
  }

  /**
   * The "rows" received are the day columns of the current section;
   * `RankInTimeReport.writeSection` calls this before each `addChart`.
   */
  @Override
  public void setRows(Vector rows) {
    this.columnDates = rows;
  }
}
