/*
 * Writes the visibility report as XML to the output file. When the report is e-mailed unzipped and
 * built from a template file, it also writes a secondary file that is deleted at JVM exit.
 * AddHeader, populate, AddNoDataMessage, AddFooter and Close each write to the main file and then,
 * if enabled, to the secondary one, so both files hold the same table. The two headers differ only
 * in legend icon XML and company details. Domain reports put domains in the columns and the
 * selected metrics in the rows; page reports reverse this.
 */
package com.evdevel.awebrank.reports.excel;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainRow;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.AbstractReportWriter;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.reports.visibility.VisibilityTableOutputPanel;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ReportHtmlHelper;
import com.evdevel.util.TextEscaper;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.ResourceBundle;

/**
 * Writes a visibility report as XML.<br>
 * Columns are supplied through the associated VisibilityReport.
 */
public class XmlReportWriter extends AbstractReportWriter {

  /**
   * The owning report, which supplies the settings, project, column ids and the
   * save-without-prompt flag.
   */
  private VisibilityReport writer;

  /** Indicates that a secondary xml file should also be written **/
  private boolean writeSecondary;

  /** The writer for the main xml file **/
  private PrintWriter mainWriter;

  /** The writer for the secondary xml file, deleted on exit **/
  private PrintWriter secondaryWriter;

  /**
   * Localized strings for column labels, the page column heading and the compare-to text.
   */
  private static final ResourceBundle messages = Application.getResourceBundle();

  /**
   * Opens the output file and, for e-mailed template reports, a secondary xml file.
   */
  public XmlReportWriter(VisibilityReport writer) throws Exception {
    this.writer = writer;
    ReportTemplate settings = getReportSettings();
    // The owning report prepares the output file before any writer opens. The secondary file needs
    // e-mail, no zip and a template file all together.
    File outputFile = this.writer.prepareOutputFile();
    writeSecondary = settings.isEmail() && !settings.isZip() && settings.isTemplateFileUsed();
    // The charset for this extension encodes the secondary file only; the main writer is opened by
    // openReportWriter from the settings.
    String charset = ReportUtils.getReportCharset(settings.getExtension());
    mainWriter = ReportUtils.openReportWriter(outputFile, settings);
    writeSecondary = settings.isEmail() && !settings.isZip() && settings.isTemplateFileUsed();
    if (writeSecondary) {
      String noImgFile = ReportUtils.getSecondaryXmlPath(settings);
      secondaryWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(noImgFile), charset)));
      // The secondary file is registered for deletion when the JVM exits.
      new File(noImgFile).deleteOnExit();
    }
    // For e-mailed reports, the ReportUtils caches and the image cache are cleared before anything
    // is written.
    if (settings.isEmail()) {
      ReportUtils.clearCaches();
      ReportUtils.clearImageCache();
    }
  }

  /**
   * Writes the full header to the main file and, when enabled, to the secondary file;
   * writeReportHeader picks the image and company variants by comparing the given writer with
   * mainWriter.
   */
  public void AddHeader() {
    writeReportHeader(mainWriter);
    if (writeSecondary) {
      writeReportHeader(secondaryWriter);
    }
  }

  @Override
  public void populate(Collection rows, ArrayList items) {
    // Both files receive the same rows and the same selected columns; only the header parts
    // differ. With hidden data there are no rows, only charts, and no table is written.
    if (rows == null) {
      return;
    }
    // Column ids come from the owning report, which read them from the template's selected
    // columns.
    writeTable(getReportSettings(), mainWriter, rows, writer.getColumnIndexes());
    if (writeSecondary) {
      writeTable(getReportSettings(), secondaryWriter, rows, writer.getColumnIndexes());
    }
  }

  /**
   * The same no-data XML string is written to both files.
   */
  public void AddNoDataMessage() {
    String msg = ReportUtils.noDataMessageXml(getReportSettings());
    mainWriter.println(msg);
    if (writeSecondary) {
      secondaryWriter.println(msg);
    }
  }

  /**
   * If the owning report still has save-without-prompt set because writeReport found no rows or
   * charts, the no-data message is added before the footer. In each file the closing report tag
   * comes last, after the footer.
   */
  public void AddFooter() {
    ReportTemplate settings = getReportSettings();
    if (writer.isSaveWithoutPrompt()) {
      ReportUtils.addNoDataMessage(this);
    }
    ReportUtils.writeReportFooter(mainWriter, settings);
    mainWriter.println("</report>");
    if (writeSecondary) {
      ReportUtils.writeReportFooter(secondaryWriter, settings);
      secondaryWriter.println("</report>");
    }
  }

  /**
   * The main writer is closed first, then the secondary one, but only if it was opened.
   */
  public void Close() {
    mainWriter.close();
    if (writeSecondary) {
      secondaryWriter.close();
    }
  }

  /**
   * Writes a report table to given PrintWriter, without indentation
   */
  public static void writeTable(ReportTemplate settings, PrintWriter writer, Collection table, int columns[]) {
    writeTableIndented(settings, writer, table, columns, "");
  }

  /** Writes a report table to given PrintWriter, indented to the specified level */
  public static void writeTableIndented(ReportTemplate settings, PrintWriter writer, Collection table, int columns[], String indent) {
    // The columns are declared before the rows; the report kind decides whether the metrics or the
    // domains run down the rows.
    writer.println(buildColumns(settings, table, columns, indent));
    writer.println(indent + "\t<rows>");
    if (!VisibilityReport2.isPageReport(settings)) {
      writeRowsPlain(writer, table, columns, indent);
    } else {
      writeRowsByDomain(settings, writer, table, columns, indent);
    }
    writer.println(indent + "\t</rows>");
  }

  /** Writes one row per selected column, with a cell for each domain row */
  private static void writeRowsPlain(PrintWriter writer, Collection table, int columns[], String indent) {
    // Transposed layout: each selected column becomes one row. The row starts with a cell holding
    // the localized label, followed by one cell per domain row in table order. Example: columns
    // {3,20} and domain rows A and B give two rows, each with a label cell and then cells for A
    // and B.
    for (int i = 0; i < columns.length; i++) {
      writer.println(indent + "\t\t<row>");
      writer.println(indent + "\t\t\t<cell>");
      writer.print(indent + "\t\t\t\t<value>");
      writer.print(TextEscaper.escape(LocalizedStrings.getString(messages, VisibilityTableOutputPanel.labelKeys[columns[i]])));
      writer.println("</value>");
      writer.println(indent + "\t\t\t</cell>");
      for (Iterator it = table.iterator(); it.hasNext();) {
        DomainRow row = (DomainRow) it.next();
        // Rows without a domain page are skipped here just as in buildColumns, so the cells stay
        // aligned with the declared domain columns.
        if (row.getDomainPage() == null) {
          continue;
        }
        // ranks[0] is written as pos and ranks[1] as prevpos; i is the position of the column
        // within columns, not the column id.
        float[] ranks = ReportUtils.getRankValues(row, i, columns);
        writer.println(indent + "\t\t\t<cell>");
        // gain and loss columns
        if (columns[i] == 16 || columns[i] == 17) {
          writer.print(indent + "\t\t\t\t<value>");
          writer.print("gainlosscell");
          writer.println("</value>");
        }
        writer.print(indent + "\t\t\t\t<pos>");
        // columns 20 and 21 hold decimal values
        if (columns[i] == 20 || columns[i] == 21) {
          writer.print(ReportUtils.twoDecimalFormat.format(ranks[0]));
        } else {
          // Every other column is cast to int, which truncates, so 3.7 is written as 3.
          writer.print((int) ranks[0]);
        }
        writer.println("</pos>");
        writer.print(indent + "\t\t\t\t<prevpos>");
        if (columns[i] == 20 || columns[i] == 21) {
          writer.print(ReportUtils.twoDecimalFormat.format(ranks[1]));
        } else {
          writer.print((int) ranks[1]);
        }
        writer.println("</prevpos>");
        writer.println(indent + "\t\t\t</cell>");
      }
      writer.println(indent + "\t\t</row>");
    }
    writer.println();
  }

  /**
   * Writes one row per domain row, prefixed by the page color and URL (from DR.getPage().toString()), with a cell for
   * each selected column
   */
  private static void writeRowsByDomain(ReportTemplate settings, PrintWriter writer, Collection table, int columns[],
      String indent) {
    // Each domain row that has a page gives one row: the domain color, a cell with the escaped
    // page text, and then one cell per selected column in column order.
    for (Iterator it = table.iterator(); it.hasNext();) {
      DomainRow row = (DomainRow) it.next();
      DomainPage page = row.getDomainPage();
      if (page == null) {
        continue;
      }
      writer.println(indent + "\t\t<row>");
      writer.print(indent + "\t\t\t<color>");
      // Here the color comes from the page's domain, while buildColumns takes it from
      // ReportUtils.getPageColor with the settings.
      writer.print(ReportUtils.toHexString(page.GetDomain().GetColor()));
      writer.println("</color>");
      writer.println(indent + "\t\t\t<cell>");
      writer.print(indent + "\t\t\t\t<value>");
      writer.print(TextEscaper.escapeXml(page.toString()));
      writer.println("</value>");
      writer.println(indent + "\t\t\t</cell>");
      for (int i = 0; i < columns.length; i++) {
        float[] ranks = ReportUtils.getRankValues(row, i, columns);
        writer.println(indent + "\t\t\t<cell>");
        // gain and loss columns
        if (columns[i] == 16 || columns[i] == 17) {
          writer.print(indent + "\t\t\t\t<value>");
          writer.print("gainlosscell");
          writer.println("</value>");
        }
        writer.print(indent + "\t\t\t\t<pos>");
        // columns 20 and 21 hold decimal values
        if (columns[i] == 20 || columns[i] == 21) {
          writer.print(ReportUtils.twoDecimalFormat.format(ranks[0]));
        } else {
          writer.print((int) ranks[0]);
        }
        writer.println("</pos>");
        writer.print(indent + "\t\t\t\t<prevpos>");
        if (columns[i] == 20 || columns[i] == 21) {
          writer.print(ReportUtils.twoDecimalFormat.format(ranks[1]));
        } else {
          writer.print((int) ranks[1]);
        }
        writer.println("</prevpos>");
        writer.println(indent + "\t\t\t</cell>");
      }
      writer.println(indent + "\t\t</row>");
    }
    writer.println();
  }

  /** Builds the XML for table columns declaration */
  private static String buildColumns(ReportTemplate settings, Collection table, int columns[], String indent) {
    // A domain report declares an empty corner column and then one column per domain page, each
    // with its color and escaped page text. A page report declares a localized page column and
    // then one labelled column per selected id. Example: a domain report with pages A and B gives
    // three columns: blank, A and B.
    boolean domains = !VisibilityReport2.isPageReport(settings);
    StringBuffer colsTxt = new StringBuffer();
    colsTxt.append(indent + "\t<columns>");
    colsTxt.append(ReportHtmlHelper.LINE_SEPARATOR);
    if (domains) {
      colsTxt.append(indent + "\t\t<column>");
      colsTxt.append(ReportHtmlHelper.LINE_SEPARATOR);
      colsTxt.append(indent + "\t\t\t<value></value>");
      colsTxt.append(ReportHtmlHelper.LINE_SEPARATOR);
      colsTxt.append(indent + "\t\t</column>");
      colsTxt.append(ReportHtmlHelper.LINE_SEPARATOR);
      for (Iterator it = table.iterator(); it.hasNext();) {
        DomainRow row = (DomainRow) it.next();
        DomainPage page = row.getDomainPage();
        if (page == null) {
          continue;
        }
        colsTxt.append(indent + "\t\t<column>");
        colsTxt.append(ReportHtmlHelper.LINE_SEPARATOR);
        colsTxt.append(indent + "\t\t\t<color>");
        colsTxt.append(ReportUtils.toHexString(ReportUtils.getPageColor(settings, page)));
        colsTxt.append("</color>");
        colsTxt.append(ReportHtmlHelper.LINE_SEPARATOR);
        colsTxt.append(indent + "\t\t\t<value>");
        colsTxt.append(TextEscaper.escapeXml(page.toString()));
        colsTxt.append("</value>");
        colsTxt.append(ReportHtmlHelper.LINE_SEPARATOR);
        colsTxt.append(indent + "\t\t</column>");
        colsTxt.append(ReportHtmlHelper.LINE_SEPARATOR);
      }
    } else {
      colsTxt.append(indent + "\t\t<column>");
      colsTxt.append(ReportHtmlHelper.LINE_SEPARATOR);
      colsTxt.append(indent + "\t\t\t<value>" + TextEscaper.escape(LocalizedStrings.getString(messages, "domain.page")) + "</value>");
      colsTxt.append(ReportHtmlHelper.LINE_SEPARATOR);
      colsTxt.append(indent + "\t\t</column>");
      colsTxt.append(ReportHtmlHelper.LINE_SEPARATOR);
      for (int i = 0; i < columns.length; i++) {
        colsTxt.append(indent + "\t\t<column>");
        colsTxt.append(ReportHtmlHelper.LINE_SEPARATOR);
        colsTxt.append(indent + "\t\t\t<value>");
        colsTxt.append(TextEscaper.escape(LocalizedStrings.getString(messages, VisibilityTableOutputPanel.labelKeys[columns[i]])));
        colsTxt.append("</value>");
        colsTxt.append(ReportHtmlHelper.LINE_SEPARATOR);
        colsTxt.append(indent + "\t\t</column>");
        colsTxt.append(ReportHtmlHelper.LINE_SEPARATOR);
      }
    }
    colsTxt.append(ReportHtmlHelper.LINE_SEPARATOR);
    colsTxt.append(indent + "\t</columns>");
    return colsTxt.toString();
  }

  /**
   * Writes the XML header, the local data (legend, icons, alternate color, change highlighting),
   * the report header and then the input filters. The main writer gets image link XML and company
   * details with false; any other writer gets CID image XML and company details with true.
   */
  private void writeReportHeader(PrintWriter writer) {
    ReportTemplate settings = getReportSettings();
    writer.println(ReportUtils.buildReportXmlHeader(settings));
    writer.println("\t<reportlocaldata>");
    if (getReportSettings().isShowLegend()) {
      ReportUtils.writeLegend(writer, settings);
    }
    writer.println("\t\t<legendicons>");
    if (writer.equals(mainWriter)) {
      writer.print(ReportUtils.buildImageLinksXml(settings));
    } else {
      writer.print(ReportUtils.buildCidImageXml(settings.getImagesPath(), settings));
    }
    writer.println("\t\t</legendicons>");
    if (settings.isComparisonEnabled()) {
      writer.println("\t\t<comparetotext>" + TextEscaper.escape(LocalizedStrings.getString(messages, "compare.to")) + "</comparetotext>");
    }
    // When the alternate color preference is off, white is used instead; the color is written as
    // hex with a leading #.
    Color fillColor = ReportPreferencesPanel.getReportAlternateColor();
    if (!ReportPreferencesPanel.isUseReportAlternateColor()) {
      fillColor = Color.WHITE;
    }
    writer.println("\t\t<alternate_color>#" + ReportUtils.toHexString(fillColor) + "</alternate_color>");
    if (ReportPreferencesPanel.isUseColorChanges()) {
      writer.println("\t\t<highlightcolorchange/>");
    }

    writer.println("\t</reportlocaldata>");
    writer.println("\t<reportheader>");
    if (writer.equals(mainWriter)) {
      ReportUtils.writeCompanyDetails(writer, settings, false);
    } else {
      ReportUtils.writeCompanyDetails(writer, settings, true);
    }
    // Title and project name are escaped for XML like the other fields.
    writer.println("\t\t<title>" + TextEscaper.escapeXml(settings.getTitle()) + "</title>");
    writer.println("\t\t<project>" + TextEscaper.escapeXml(getProject().getProjectName()) + "</project>");
    // The report date is converted from its Julian day id to a Gregorian date and formatted with
    // the application's date format.
    writer.println("\t\t<date>" + Application.GetDateFormatter().formatWithDateFormat((new JulianDay(settings.getDateId())).GetGregorianDate()) + "</date>");
    if (settings.isComparisonEnabled()) {
      // A previous day id of zero or less is written as None instead of a date.
      int notZeroPrevDayId = settings.getPrevDayRef();
      writer.println("\t\t<previousdate>"
          + (notZeroPrevDayId > 0 ? Application.GetDateFormatter().formatWithDateFormat((new JulianDay(notZeroPrevDayId)).GetGregorianDate()) : "None")
          + "</previousdate>");
    }
    writer.println("\t</reportheader>");
    writer.println(buildInputs());
  }

  /**
   * Settings are read from the owning report on each call rather than cached in this writer.
   */
  private ReportTemplate getReportSettings() {
    return (ReportTemplate) writer.getReportSettings();
  }

  private Project getProject() {
    return (Project) writer.getProject();
  }

  /**
   * Lists only the narrowed filters: queries, engines and websites each appear only when the
   * template does not select all of them. Null queries, engine ids with no display name, and null
   * pages are skipped.
   */
  private String buildInputs() {
    ReportTemplate settings = getReportSettings();
    SearchEngineRegistry reg = SearchEngineRegistry.getInstance();
    StringBuffer txt = new StringBuffer();
    txt.append("\t<inputs>");
    txt.append(ReportUtils.LINE_SEPARATOR);
    if (!settings.isAllQueries()) {
      txt.append("\t\t<queries>");
      txt.append(ReportUtils.LINE_SEPARATOR);
      for (Iterator it = settings.getFilteredQueries().iterator(); it.hasNext();) {
        Query q = (Query) it.next();
        if (q != null) {
          txt.append("\t\t\t<query>");
          txt.append(TextEscaper.escape(Application.GetQueryPrintableDisplay(q)));
          txt.append("</query>");
          txt.append(ReportUtils.LINE_SEPARATOR);
        }
      }
      // A blank line separates the last entry from its closing tag, and the same is done for the
      // engines and websites below.
      txt.append(ReportUtils.LINE_SEPARATOR);
      txt.append("\t\t</queries>");
      txt.append(ReportUtils.LINE_SEPARATOR);
    }
    if (!settings.isAllSes()) {
      txt.append("\t\t<searchEngines>");
      txt.append(ReportUtils.LINE_SEPARATOR);
      for (Iterator it = settings.getSelectedSes().iterator(); it.hasNext();) {
        Integer id = (Integer) it.next();
        String name = reg.getDisplayNameById(id);
        if (name != null) {
          txt.append("\t\t\t<se>");
          txt.append(TextEscaper.escape(name));
          txt.append("</se>");
          txt.append(ReportUtils.LINE_SEPARATOR);
        }
      }
      txt.append(ReportUtils.LINE_SEPARATOR);
      txt.append("\t\t</searchEngines>");
      txt.append(ReportUtils.LINE_SEPARATOR);
    }
    if (!settings.isAllUrls()) {
      txt.append("\t\t<websites>");
      txt.append(ReportUtils.LINE_SEPARATOR);
      for (Iterator it = settings.getSelectedPages().iterator(); it.hasNext();) {
        DomainPage page = (DomainPage) it.next();
        if (page != null) {
          txt.append("\t\t\t<url>");
          txt.append(TextEscaper.escapeXml(page.toString()));
          txt.append("</url>");
          txt.append(ReportUtils.LINE_SEPARATOR);
        }
      }
      txt.append(ReportUtils.LINE_SEPARATOR);
      txt.append("\t\t</websites>");
      txt.append(ReportUtils.LINE_SEPARATOR);
    }
    txt.append("\t</inputs>");
    return txt.toString();
  }
}
