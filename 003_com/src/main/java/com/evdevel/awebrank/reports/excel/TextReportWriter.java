/*
 * Writes a visibility report as fixed-width plain text through a PrintWriter, with pagination done
 * by counting lines. The line and page counters are static, so they are shared by every writer and
 * every static helper; the constructor resets them. Whenever a helper finds the page full, it
 * writes the page-number footer and a project and date line, and usually repeats the column
 * headers. populate picks the layout: page reports print one line per item with the selected
 * columns across, and other reports print one line per selected column with the items across. When
 * the columns do not fit, they are written in chunks of h columns starting at index i, where a
 * negative i means all.
 */
package com.evdevel.awebrank.reports.excel;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.DomainRow;
import com.evdevel.awebrank.reports.AbstractReportWriter;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.reports.visibility.VisibilityTableOutputPanel;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ReportHtmlHelper;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ResourceBundle;

public class TextReportWriter extends AbstractReportWriter {
  private VisibilityReport context;
  private static final ResourceBundle bundle = Application.getResourceBundle();
  private PrintWriter writer;
  /**
   * Width of type 5, which AddHeader and AddFooter use as the line width whatever the report type.
   */
  private static final int columnWidth = ReportUtils.charactersPerLine(5);
  private static final int linesPerPage = ReportUtils.linesPerPage(5);
  public static final int wideLabelWidth = 40;
  public static final int labelWidth = 30;
  /**
   * Static, so two writers open at once would share and disturb each other's page position.
   */
  private static int lineCount = 0;
  private static int pageNumber = 0;

  public TextReportWriter(VisibilityReport report) throws Exception {
    context = report;
    // The output stream is opened here and stays open until Close.
    writer = ReportUtils.openReportWriter(context.prepareOutputFile(), getReport());
    resetCounters();
  }

  public static void resetCounters() {
    lineCount = 0;
    pageNumber = 0;
  }

  public static int getPageWidth(ReportTemplate e) {
    int type = 0;
    // Maps report types 0 to 5 to a line width in characters; any other type leaves the width at
    // 0.
    switch (e.getType()) {
    case 0:
      type = ReportUtils.charactersPerLine(0);
      break;
    case 1:
      type = ReportUtils.charactersPerLine(1);
      break;
    case 2:
      type = ReportUtils.charactersPerLine(2);
      break;
    case 3:
      type = ReportUtils.charactersPerLine(3);
      break;
    case 4:
      type = ReportUtils.charactersPerLine(4);
      break;
    case 5:
      type = columnWidth;
      break;
    }
    return type;
  }

  public static int getColumnWidth(ReportTemplate e, int f) {
    // The usable width is the page width minus the label column, 40 for page reports and 30
    // otherwise, split over f columns with a floor of 14. With a page width of 130 in a non-page
    // report, 100 remain: five columns get 20 each, ten get 10, raised to 14. Under 14 usable
    // characters throws ColumnWidthException.
    int g = getPageWidth(e) - (VisibilityReport2.isPageReport(e) ? wideLabelWidth : labelWidth);
    if (g < 14)
      throw new ReportUtils.ColumnWidthException();
    float h = (float) g / f;
    if (h <= 14)
      return 14;
    else
      return (int) h;
  }

  public static int getColumnsPerPage(ReportTemplate e, int f) {
    int g = getPageWidth(e) - (VisibilityReport2.isPageReport(e) ? wideLabelWidth : labelWidth);
    if (g < 14)
      throw new ReportUtils.ColumnWidthException();
    // Returns 0 when all f columns fit at more than 14 characters each; otherwise returns how many
    // 14-character columns fit. For example, 100 usable characters and ten columns give 7.
    float h = (float) g / f;
    if (h <= 14)
      return g / 14;
    else
      return 0;
  }

  public void AddHeader() {
    ReportTemplate e = getReport();
    ReportUtils.writeCompanyHeader(writer, e, columnWidth);
    ReportUtils.printHeader(e, writer, columnWidth);
    writer.println(ReportUtils.padString(ReportHtmlHelper.buildDateComparisonHtml(e), columnWidth,
        2));
    // The count is set to 3 whatever number of lines the header helpers actually printed.
    lineCount = 3;
  }

  public void AddNoDataMessage() {
    writer.println();
    String keyword = "";
    String noMatches = (ReportUtils.noDataMessageXml(getReport()));
    writer.println(noMatches);
    writer.println();
  }

  public void AddFooter() {
    if (context.isSaveWithoutPrompt())
      ReportUtils.addNoDataMessage(this);
    ReportUtils.writeSignatureLines(writer, getReport(), columnWidth);
    // Pads with blank lines until the count passes linesPerPage - 2, then prints the next page
    // number. With 60 lines per page and a count of 50, eight blank lines are printed.
    while (lineCount++ < linesPerPage - 2) {
      writer.println();
    }
    writer.println(ReportUtils.padString(LocalizedStrings.getString(bundle, "cr.pg") +
        " " + ++pageNumber, columnWidth, 2));
    writer.println();
  }

  public void Close() {
    writer.close();
  }

  @Override
  public void populate(Collection from, ArrayList columns) {
    // In page reports the selected columns run across, so their number drives width and chunking.
    if (VisibilityReport2.isPageReport(getReport())) {
      int len = getColumnWidth(getReport(), context.getColumnIndexes().length);
      int page = getColumnsPerPage(getReport(), context.getColumnIndexes().length);
      if (page == 0) {
        writeRecordsAll(getReport(), from, writer, context.getColumnIndexes(), len, page);
      } else {
        // The chunk count is the column count divided by the per-page figure, rounded up. Ten
        // columns at 7 per chunk give two chunks, starting at 0 and 7.
        int n = context.getColumnIndexes().length / page;
        if ((float) context.getColumnIndexes().length / page - n > 0)
          n = n + 1;
        for (int i = 0; i < n; i++)
          writeRecords(getReport(), from, writer, context.getColumnIndexes(), len, page, i * page);
      }
    } else {
      // In other reports the items run across, so the item count drives width and chunking.
      int len = getColumnWidth(getReport(), from.size());
      int page = getColumnsPerPage(getReport(), from.size());
      if (page == 0) {
        writeVisibleColumnsAll(getReport(), from, writer, context.getColumnIndexes(), len, page);
      } else {
        int n = from.size() / page;
        if ((float) from.size() / page - n > 0)
          n = n + 1;
        for (int i = 0; i < n; i++)
          writeVisibleColumns(getReport(), from, writer, context.getColumnIndexes(), len, page, i
              * page);
      }
    }
  }

  private ReportTemplate getReport() {
    return (ReportTemplate) context.getReportSettings();
  }

  // Writes the label column title followed by the names of the columns in f.
  public static void writeColumnHeaders(ReportTemplate e, PrintWriter writer, int f[], int g, int h, int i) {
    if (lineCount + 6 >= linesPerPage - 1) // not enough room left: finish the page
      if ((linesPerPage - lineCount - 2) >= 0) {
        for (int j = 0; j < (linesPerPage - lineCount - 2); j++)
          writer.println();
        pageNumber++;
        writer.println(ReportUtils.padString(
            LocalizedStrings.getString(bundle, "cr.pg") + " " + pageNumber, getPageWidth(e),
            2));
        writer.println();
        writer.println(ReportUtils.formatPaddedValue(getPageWidth(e),
            LocalizedStrings.getString(bundle, "prj.project") + " " + e.getProjectName(), 50,
            0) +
            ReportUtils.formatPaddedValue(getPageWidth(e),
                Application.GetDateFormatter()
                    .formatWithDateFormat(new JulianDay(e.getDateId()).GetGregorianDate()), 50, 1));
        lineCount = 1;
      }
    writer.println();
    String textUrlCol = null;
    // Types 2 and 5 title the label column with the page label, other types with the visibility
    // label.
    String s = (e.getType() == 2 || e.getType() == 5) ? LocalizedStrings.getString(bundle,
        "domain.page") : LocalizedStrings.getString(bundle, "report.visibility");
    writer.print(ReportUtils.padString(s, wideLabelWidth, 0));
    for (int j = 0, k = 0; j < f.length; j++, k++)
      if (i < 0 || (k < h + i && i <= k)) {
        writer.print(ReportUtils.padString(
            LocalizedStrings.getString(bundle, VisibilityTableOutputPanel.labelKeys[f[j]]), g,
            1));
      }
    // The count is set to 2 here rather than increased, so a page break above followed by headers
    // still leaves 2.
    lineCount = 2;
    writer.println();
  }

  // Writes one line per visibility column in f, with a value for each item
  // of the collection.
  public static void writeVisibleColumnsAll(ReportTemplate e, Collection from, PrintWriter writer,
      int f[], int g, int h) throws ReportUtils.ColumnWidthException {
    writeVisibleColumns(e, from, writer, f, g, h, -1);
  }

  // Writes one line per visibility column in f, with a value for each item
  // of the collection starting at index i (all items when i is negative).
  public static void writeVisibleColumns(ReportTemplate e, Collection from, PrintWriter writer,
      int f[], int g, int h, int i) throws ReportUtils.ColumnWidthException {

    // Prints the heading line of item names and returns the width that the value columns must use
    // so they line up under it.
    int j = computeColumnWidth(e, from, writer, g, h, i);

    for (int k = 0; k < f.length; k++) {
      // The line is counted before it is printed. Reaching linesPerPage - 2 triggers a footer, the
      // project and date line and repeated headers before the row.
      lineCount += 1;
      if (lineCount == linesPerPage - 2) {
        pageNumber++;
        writer.println();
        writer.println(ReportUtils.padString(
            LocalizedStrings.getString(bundle, "cr.pg") + " " + pageNumber, getPageWidth(e),
            2));
        writer.println();
        writer.println(ReportUtils.formatPaddedValue(getPageWidth(e),
            LocalizedStrings.getString(bundle, "prj.project") + " " + e.getProjectName(), 50,
            0) +
            ReportUtils.formatPaddedValue(getPageWidth(e),
                Application.GetDateFormatter()
                    .formatWithDateFormat(new JulianDay(e.getDateId()).GetGregorianDate()), 50, 1));
        lineCount = 2;
        writeColumnHeaders(e, writer, f, j, h, i);
      }
      // Labels are padded to 30 characters, the same as labelWidth in computeColumnWidth's
      // heading, so the values sit under the item names.
      writer.print(ReportUtils.padString(
          LocalizedStrings.getString(bundle, VisibilityTableOutputPanel.labelKeys[f[k]]),
          wideLabelWidth - 10, 0));
      int l = 0;
      for (DomainRow domainRow : (Collection<DomainRow>) from) {
        // Item positions are filtered with the same i to i + h - 1 window as the heading.
        if (i < 0 || (l < h + i && i <= l)) {
          writer.print(ReportUtils.padString(
              ReportUtils.formatRankValue(domainRow, k, f), j,
              1));
        }
        l++;
      }
      writer.println();
    }
  }

  // Writes a full record for each item in from, with only the columns
  // specified in f to be listed, a column width of g.
  public static void writeRecordsAll(ReportTemplate e, Collection from, PrintWriter writer, int f[],
      int g, int h) {
    writeRecords(e, from, writer, f, g, h, -1);
  }

  // Writes a full record for each item in from, with only the columns
  // specified in f to be listed, a column width of g.
  public static void writeRecords(ReportTemplate e, Collection from, PrintWriter writer, int f[],
      int g, int h, int i) {

    // Headers are written once before the first record and again after each page break below.
    writeColumnHeaders(e, writer, f, g, h, i);

    for (DomainRow row : (Collection<DomainRow>) from) {
      lineCount += 1;
      if (lineCount == linesPerPage - 2) {
        pageNumber++;
        writer.println();
        writer.println(ReportUtils.padString(
            LocalizedStrings.getString(bundle, "cr.pg") + " " + pageNumber, getPageWidth(e),
            2));
        writer.println();
        writer.println(ReportUtils.formatPaddedValue(getPageWidth(e),
            LocalizedStrings.getString(bundle, "prj.project") + " " + e.getProjectName(), 50,
            0) +
            ReportUtils.formatPaddedValue(getPageWidth(e),
                Application.GetDateFormatter()
                    .formatWithDateFormat(new JulianDay(e.getDateId()).GetGregorianDate()), 50, 1));
        lineCount = 2;
        writeColumnHeaders(e, writer, f, g, h, i);
      }

      writer.print(ReportUtils.padString(row.getDomainPage().toString(),
          wideLabelWidth, 0));

      for (int j = 0, k = 0; j < f.length; j++) {

        // k counts columns only when i is non-negative, and the post-increment compares the old k,
        // so this keeps the same i to i + h - 1 window as writeColumnHeaders.
        if (i < 0 || (i >= 0 && k++ < h + i && i <= k - 1))
          writer.print(ReportUtils.padString(
              ReportUtils.formatRankValue(row, j, f),
              g, 1));
      }
      writer.println();
    }
  }

  // Writes the heading line with one column per item of c and returns
  // the column width used.
  public static int computeColumnWidth(ReportTemplate e, Collection c, PrintWriter writer,
      int width, int height) throws ReportUtils.ColumnWidthException {
    return computeColumnWidth(e, c, writer, width, height, -1);
  }

  public static int computeColumnWidth(ReportTemplate e, Collection c, PrintWriter writer,
      int width, int height, int startRecord) throws ReportUtils.ColumnWidthException {
    String s = null;
    int colWidth = width;
    // A width of 0 or less is replaced by the page width minus 30, split over the item count.
    // Unlike getColumnWidth, a result of 14 or less throws instead of being raised to 14.
    if (colWidth <= 0) {
      float computedWidth = (float) (getPageWidth(e) - labelWidth) / c.size();
      if (computedWidth <= 14)
        throw new ReportUtils.ColumnWidthException();
      colWidth = (int) computedWidth;
    }

    // Uses the same rule as writeColumnHeaders: fewer than seven lines left closes the page,
    // unless the count is already past linesPerPage - 2.
    if (lineCount + 6 >= linesPerPage - 1) /* not enough room left: finish the page */
      if ((linesPerPage - lineCount - 2) >= 0) {
        for (int j = 0; j < (linesPerPage - lineCount - 2); j++)
          writer.println();
        pageNumber++;
        writer.println(ReportUtils.padString(
            LocalizedStrings.getString(bundle, "cr.pg") + " " + pageNumber, getPageWidth(e),
            2));
        writer.println();
        writer.println(ReportUtils.formatPaddedValue(getPageWidth(e),
            LocalizedStrings.getString(bundle, "prj.project") + " " + e.getProjectName(), 50,
            0) +
            ReportUtils.formatPaddedValue(getPageWidth(e),
                Application.GetDateFormatter()
                    .formatWithDateFormat(new JulianDay(e.getDateId()).GetGregorianDate()), 50, 1));
        lineCount = 1;
      }
    writer.println();
    // Types 2 and 5 leave the label title blank; other types use the visibility label.
    s = (e.getType() == 2 ||
        e.getType() == 5) ? "" :
        LocalizedStrings.getString(bundle, "report.visibility");
    writer.print(ReportUtils.padString(s, labelWidth, 0));

    int i = 0;
    for (DomainRow row : (Collection<DomainRow>) c) {
      if (startRecord < 0 || (i < height + startRecord && startRecord <= i)) {
        writer.print(ReportUtils.padString(row.getDomainPage().toString(),
            colWidth, 1));
      }
      i++;
    }
    // After the heading line the count is set to 2, as writeColumnHeaders also does.
    lineCount = 2;
    writer.println();
    return colWidth;
  }
}
