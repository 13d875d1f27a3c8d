/*
 * Lays out the keyword rank report as fixed-width text pages printed to a writer opened in the
 * constructor. Each addChart call writes one section per category, or one without categories, with
 * a header and a line per keyword whose rank columns come from the template's selected columns.
 * linesOnPage counts the lines of the current printed page, so writeSection and writeSectionHeader
 * break pages with writePageEnd, and AddFooter pads the last page to set the page number at its
 * bottom. The visibility table is written before the first section or after the signature lines,
 * as the template's visibility position says.
 */
package com.evdevel.awebrank.reports.keywordrank;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.project.CategoryManager;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.QueryCategory;
import com.evdevel.awebrank.reports.AbstractReportWriter;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.reports.TriggerReportTemplate;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ReportHtmlHelper;

import java.io.PrintWriter;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;

import org.jfree.chart.JFreeChart;

/**
 * Writes the keyword rank report as fixed-width text pages: for each search engine and page a
 * header line, then one line per keyword with the selected rank columns in a 60-character block.
 */
public class TextReportWriter extends AbstractReportWriter
{
  /** Width of the block of rank columns at the end of each line. */
  private static final int DATA_WIDTH = 60;
  /**
   * Narrowest page width accepted; a narrower setup makes the constructor throw.
   */
  private static final int MIN_PAGE_WIDTH = 30;
  /** Page setup of the keyword rank report. */
  private static final int LAYOUT = 4;

  private final RankReport report;
  private final ResourceBundle messages = Application.getResourceBundle();
  private final PrintWriter writer;
  private final int pageWidth;
  private final int pageLength;
  /**
   * Width of the keyword column: the line less the 60-character column block.
   */
  private final int labelWidth;
  /**
   * Lines used on the current printed page; page breaks reset it.
   */
  private int linesOnPage = 0;
  private int pageNumber = 0;
  /**
   * Set once the visibility table has been written before the sections, so later calls skip it.
   */
  private boolean visibilityWritten;

  TextReportWriter(RankReport report) throws Exception
  {
    this.report = report;
    pageWidth = ReportUtils.charactersPerLine(LAYOUT);
    pageLength = ReportUtils.linesPerPage(LAYOUT);
    labelWidth = pageWidth - DATA_WIDTH;
    // Checked before the output file is prepared, so a too narrow layout throws without opening a
    // writer.
    if (pageWidth < MIN_PAGE_WIDTH)
    {
      throw new ReportUtils.ColumnWidthException();
    }
    writer = ReportUtils.openReportWriter(report.prepareOutputFile(), getSettings());
  }

  @Override
  public void addChart(Integer engineId, Integer domainPageId, AbstractList rankData, JFreeChart chart)
  {
    ReportTemplate settings = getSettings();
    // Visibility position 0 puts the visibility table before the first section.
    if (settings.isVisibility() && settings.getVisibilityPosition() == 0 && !visibilityWritten)
    {
      visibilityWritten = true;
      writeVisibility();
    }
    // Empty data returns only after the visibility check, so the table still appears when the
    // first call has no rows.
    if (rankData == null || rankData.size() == 0)
    {
      return;
    }
    if (!settings.isOrganizeByCategories())
    {
      writeSection(engineId.intValue(), domainPageId.intValue(), null, rankData);
      return;
    }
    // Groups without a category or without rows are skipped below.
    HashMap groups = CategoryManager.groupByCategory((ArrayList) settings.getCategories(), (ArrayList) rankData);
    ArrayList categories = new ArrayList(groups.keySet());
    CategoryManager.sortCategories(categories);
    for (Iterator it = categories.iterator(); it.hasNext();)
    {
      QueryCategory category = (QueryCategory) it.next();
      ArrayList group = category == null ? null : (ArrayList) groups.get(category);
      if (group != null && group.size() > 0)
      {
        writeSection(engineId.intValue(), domainPageId.intValue(), category.GetName(), group);
      }
    }
  }

  private void writeSection(int engineId, int domainPageId, String category, AbstractList rankData)
  {
    ReportTemplate settings = getSettings();
    DomainPage page = settings.getDomainPage(domainPageId);
    String pageLabel = page != null ? page.toString() : "";
    String engine = SearchEngineRegistry.getInstance().getDisplayNameById(engineId);
    writeSectionHeader(pageLabel, engine, category);

    for (Iterator it = rankData.iterator(); it.hasNext();)
    {
      RankData rank = (RankData) it.next();
      // The row is counted before the check, so when it would fall on line pageLength - 2 the page
      // ends first, linesOnPage restarts at 2 and the header is repeated on the new page.
      linesOnPage++;
      // The last two lines of a page hold the page number.
      if (linesOnPage == pageLength - 2)
      {
        writePageEnd();
        linesOnPage = 2;
        writeSectionHeader(pageLabel, engine, category);
      }
      String keyword = Application.GetQueryPrintableDisplay(rank.GetAttachedQuery());
      writer.print(ReportUtils.padString(keyword, labelWidth, 0));
      StringBuffer columns = new StringBuffer();
      // With no selected columns only the keyword is printed, followed by a blank 60-character
      // block.
      int[] selected = settings.getSelectedColumns();
      if (selected != null)
      {
        for (int i = 0; i < selected.length; i++)
        {
          String value = ReportUtils.formatRankValue(settings, selected[i], rank);
          // A null value leaves the column blank; otherwise a space separates it from the column
          // before.
          columns.append(ReportUtils.padString(value != null ? " " + value : "", columnWidth(selected[i]), columnAlignment(selected[i])));
        }
      }
      writer.println(ReportUtils.padString(columns.toString(), DATA_WIDTH, 1));
    }
    ReportUtils.writeSummaryText(settings, rankData, pageWidth, writer, false);
  }

  /** Widths of the rank columns, as in the other fixed-width rank reports; -1 lets the value decide. */
  private static int columnWidth(int column)
  {
    switch (column)
    {
      case 0: // position
      case 1: // previous position
        return 9;
      case 2: // change
        return 8;
      case 3: // page
      case 4: // best
        return 5;
      case 5: // URL
      case 9: // URL title
      case 10: // URL description
        return 20;
      default:
        return -1;
    }
  }

  /** Texts are left aligned, numbers right aligned. */
  private static int columnAlignment(int column)
  {
    return (column == 5 || column == 9 || column == 10) ? 0 : 1;
  }

  /**
   * Closes the page first when the header and a few rows would not fit, then writes the page and
   * engine line (and the category line, when there is one).
   */
  private void writeSectionHeader(String pageLabel, String engine, String category)
  {
    // Closes the page when six more lines would not fit: with 60 lines per page and linesOnPage
    // 54, 54 + 6 ≥ 59, so 60 - 54 - 2 = 4 blank lines fill the page before the page end, and
    // linesOnPage restarts at 1; a negative count skips the break.
    if (linesOnPage + 6 >= pageLength - 1)
    {
      int count = pageLength - linesOnPage - 2;
      if (count >= 0)
      {
        for (int i = 0; i < count; i++)
        {
          writer.println();
        }
        writePageEnd();
        linesOnPage = 1;
      }
    }
    writer.println();
    writer.println(ReportUtils.formatPaddedValue(pageWidth, pageLabel, 50.0F, 0)
        + ReportUtils.formatPaddedValue(pageWidth, engine, 50.0F, 1));
    // Counts the blank line and the page and engine line.
    linesOnPage += 2;
    if (category != null)
    {
      writer.println(ReportUtils.padString(category, pageWidth, 0));
      linesOnPage++;
    }
    writer.println();
    linesOnPage++;
  }

  private void writePageEnd()
  {
    // The page-end lines are not counted here; callers set linesOnPage after calling this.
    pageNumber++;
    writer.println();
    writer.println(ReportUtils.padString(LocalizedStrings.getString(messages, "cr.pg") + " " + pageNumber, pageWidth, 2));
    writer.println();
    writer.println(ReportUtils.formatPaddedValue(pageWidth,
        LocalizedStrings.getString(messages, "prj.project") + " " + getProject().getName(), 50.0F, 0)
        + ReportUtils.formatPaddedValue(pageWidth,
        Application.GetDateFormatter().formatWithDateFormat(new JulianDay(getSettings().getDateId()).GetGregorianDate()), 50.0F, 1));
  }

  private void writeVisibility()
  {
    writer.println();
    try
    {
      // A ColumnWidthException from the visibility table is logged and the report goes on without
      // the table.
      ReportUtils.writeTextReport(report.getItems(), getSettings(), writer);
    }
    catch (ReportUtils.ColumnWidthException e)
    {
      AbstractApplication.log(Level.INFO, "Failed to add visibility " + e, e);
    }
    writer.println();
  }

  public void AddHeader()
  {
    ReportTemplate settings = getSettings();
    ReportUtils.writeCompanyHeader(writer, settings, pageWidth);
    ReportUtils.printHeader(settings, writer, pageWidth);
    writer.println(ReportUtils.padString(ReportHtmlHelper.buildDateComparisonHtml(settings), pageWidth, 2));
    // Line count the pages start from after the header lines.
    linesOnPage = 3;
    if (settings instanceof TriggerReportTemplate)
    {
      writer.println(ReportUtils.padString(ReportUtils.getFilterDescription((TriggerReportTemplate) settings), pageWidth, 2));
      linesOnPage++;
    }
  }

  public void AddNoDataMessage()
  {
    writer.println();
    writer.println(ReportUtils.filterSummaryText(getSettings()));
    writer.println();
  }

  public void AddFooter()
  {
    if (report.isSaveWithoutPrompt())
    {
      ReportUtils.addNoDataMessage(this);
    }
    ReportUtils.writeSignatureLines(writer, getSettings(), pageWidth);
    // Visibility position 1 puts the visibility table at the end.
    ReportTemplate settings = getSettings();
    // The table is left out when the report is saved without a prompt.
    if (!report.isSaveWithoutPrompt() && settings.isVisibility() && settings.getVisibilityPosition() == 1)
    {
      writeVisibility();
    }
    // Pads the page so the page number sits where writePageEnd puts it; with 60 lines per page and
    // linesOnPage 50, eight blank lines are added.
    while (linesOnPage++ < pageLength - 2)
    {
      writer.println();
    }
    // pageNumber is incremented before printing, continuing the numbering of writePageEnd.
    writer.println(ReportUtils.padString(LocalizedStrings.getString(messages, "cr.pg") + " " + ++pageNumber, pageWidth, 2));
    writer.println();
  }

  public void Close()
  {
    writer.close();
  }

  private ReportTemplate getSettings()
  {
    return (ReportTemplate) report.getReportSettings();
  }

  private Project getProject()
  {
    return (Project) report.getProject();
  }
}
