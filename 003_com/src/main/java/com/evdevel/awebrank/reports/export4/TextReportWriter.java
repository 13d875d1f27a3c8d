/*
 * Lays out the rank in time report as fixed-width text pages printed straight to a writer opened
 * in the constructor. setRows must come before each addChart: it decides whether the dates share
 * one line or are split into pages of columns, and columnWidth and endColumn read that split.
 * addChart writes a block per category, or one without categories; for each page of dates a block
 * writes a section header and then the keyword rows. lineCount tracks the lines used on the
 * current printed page, so writeRows and writeSectionHeader can close the page with
 * writePageFooter before it overflows, and AddFooter pads the last page.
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
import com.evdevel.awebrank.reports.TriggerReportTemplate;
import com.evdevel.awebrank.ui.MultipleDateOutputPanel;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;

import java.io.PrintWriter;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import org.jfree.chart.JFreeChart;

/**
 * Writes the keyword rank in time report as fixed-width text pages: one block per search engine
 * and page, one line per keyword with its position on each date. The layout is the one of the
 * other text reports: a name column and a 60-character date block, split into pages of dates when
 * the dates do not fit.
 */
public class TextReportWriter extends AbstractReportWriter implements RowsReceiver
{
   private static final ResourceBundle bundle = Application.getResourceBundle();

   /** Width of the date block at the end of each line. */
   private static final int BASE_WIDTH = 60;

   /** Narrowest line the report accepts. */
   private static final int MIN_TEXT_WIDTH = 30;

   /** Narrowest date column before the dates are split into pages. */
   private static final int MIN_COLUMN_WIDTH = 14;

   private final RankInTimeReport report;
   private final PrintWriter writer;
   /**
    * Characters per line in the report's page setup.
    */
   private final int textWidth;
   /**
    * Width of the keyword name column: what remains of the line after the 60-character date block.
    */
   private final int nameWidth;
   private final int linesPerPage;

   /**
    * Lines used on the current printed page; the write methods add to it and page breaks reset it.
    */
   private int lineCount = 0;
   private int pageNumber = 0;
   private Vector dates;
   /**
    * Dates per page of columns, or 0 when all dates share one line.
    */
   private int columnsPerPage;
   /**
    * Dates on the last page of columns, so that page's columns can widen to fill the block.
    */
   private int lastPageColumns;
   /**
    * Index in dates of the first date shown on the page being written.
    */
   private int pageStartColumn;

   TextReportWriter(RankInTimeReport report) throws Exception
   {
      this.report = report;
      textWidth = ReportUtils.charactersPerLine(4);
      nameWidth = textWidth - BASE_WIDTH;
      linesPerPage = ReportUtils.linesPerPage(4);
      // The width is checked before the output file is prepared, so a too narrow setup throws
      // without opening a writer.
      if (textWidth < MIN_TEXT_WIDTH)
      {
         throw new ReportUtils.ColumnWidthException();
      }
      writer = ReportUtils.openReportWriter(report.prepareOutputFile(), getSettings());
   }

   @Override
   public void addChart(Integer searchEngineId, Integer domainPageId, AbstractList rows, JFreeChart chart)
   {
      // A section without rows writes nothing, not even its header.
      if (rows == null || rows.size() == 0)
      {
         return;
      }
      ReportTemplate settings = getSettings();
      if (!settings.isOrganizeByCategories())
      {
         writeBlock(searchEngineId.intValue(), domainPageId.intValue(), null, rows);
         return;
      }
      // Rows of no category are left out, as in the other keyword rank in time writers.
      HashMap map = CategoryManager.groupByCategory((ArrayList) settings.getCategories(), rows, settings.getQueryResultSet());
      ArrayList categories = new ArrayList(map.keySet());
      CategoryManager.sortCategories(categories);
      for (Iterator it = categories.iterator(); it.hasNext();)
      {
         QueryCategory category = (QueryCategory) it.next();
         if (category != null)
         {
            writeBlock(searchEngineId.intValue(), domainPageId.intValue(), category.GetName(), (AbstractList) map.get(category));
         }
      }
   }

   private void writeBlock(int searchEngineId, int domainPageId, String category, AbstractList rows)
   {
      if (!isPaged())
      {
         pageStartColumn = 0;
         writeSectionHeader(searchEngineId, domainPageId, category, false);
         writeRows(rows, searchEngineId, domainPageId, category, false);
         return;
      }
      // Ceiling division: 10 dates at 4 per page give (10 + 3) / 4 = 3 pages, with dates 0–3, 4–7
      // and 8–9.
      int pages = (dates.size() + columnsPerPage - 1) / columnsPerPage;
      for (int i = 0; i < pages; i++)
      {
         pageStartColumn = i * columnsPerPage;
         // Only the last page uses lastPageColumns, both for its column width and for its end.
         boolean last = (i == pages - 1);
         writeSectionHeader(searchEngineId, domainPageId, category, last);
         writeRows(rows, searchEngineId, domainPageId, category, last);
      }
   }

   private void writeRows(AbstractList rows, int searchEngineId, int domainPageId, String category, boolean lastPage)
   {
      for (Iterator it = rows.iterator(); it.hasNext();)
      {
         MultipleDateOutputPanel.MultipleDateRow row = (MultipleDateOutputPanel.MultipleDateRow) it.next();
         // The row is counted before the check, so the footer comes when this row would land on
         // line linesPerPage - 2; lineCount then restarts at 2 before the repeated header adds its
         // own lines.
         lineCount++;
         // Two lines stay free at the bottom of each page for the page footer.
         if (lineCount == linesPerPage - 2)
         {
            writePageFooter();
            lineCount = 2;
            // The section header is repeated at the top of the new page, for the same page of
            // dates.
            writeSectionHeader(searchEngineId, domainPageId, category, lastPage);
         }
         writer.print(ReportUtils.padString(row.name, nameWidth, 0));
         StringBuffer buffer = new StringBuffer();
         float width = columnWidth(lastPage);
         for (int i = pageStartColumn; i < endColumn(lastPage); i++)
         {
            int position = row.getPosition(i);
            String value;
            if (ReportPreferencesPanel.isMultipleDateNotMatch() && position == -3)
            {
               value = "";
            }
            else if (AbstractApplication.ShowChangeInMultipleDatePrintable())
            {
               // The first date has no earlier date, so -2 is passed as the previous position;
               // other dates compare with the date before, also across a page of dates.
               int previous = (i > 0) ? row.positions[i - 1] : -2;
               value = ReportUtils.formatPositionChange(row.positions[i], previous, getSettings());
            }
            else
            {
               value = ReportUtils.formatIndex(row.positions[i]);
            }
            // Each value is padded to width, a percentage of the line, and the joined block is
            // then padded to 60 characters.
            buffer.append(ReportUtils.formatPaddedValue(textWidth, value, width, 2));
         }
         writer.println(ReportUtils.padString(buffer.toString(), BASE_WIDTH, 1));
      }
   }

   /**
    * Writes the page and engine line and the dates line; when the rest of the page cannot hold the
    * header and a few rows, the page is closed first.
    */
   private void writeSectionHeader(int searchEngineId, int domainPageId, String category, boolean lastPage)
   {
      // Closes the page when six more lines would not fit: with 60 lines per page and lineCount
      // 53, 53 + 6 ≥ 59, so 60 - 53 - 2 = 5 blank lines fill the page before the footer and
      // lineCount restarts at 1.
      if (lineCount + 6 >= linesPerPage - 1)
      {
         int linesLeft = linesPerPage - lineCount - 2;
         // When lineCount is already past linesPerPage - 2, linesLeft is negative and no page
         // break is made here.
         if (linesLeft >= 0)
         {
            for (int i = 0; i < linesLeft; i++)
            {
               writer.println();
            }
            writePageFooter();
            lineCount = 1;
         }
      }
      DomainPage page = getSettings().getDomainPage(domainPageId);
      String pageText = page == null ? "" : page.toString();
      writer.println();
      // Page label and engine name each take half of the line, the first left aligned, the second
      // right aligned.
      writer.println(ReportUtils.formatPaddedValue(textWidth, pageText, 50f, 0)
         + ReportUtils.formatPaddedValue(textWidth,
            SearchEngineRegistry.getInstance().getDisplayNameById(searchEngineId), 50f, 1));
      if (category != null)
      {
         writer.println(ReportUtils.padString(category, textWidth, 0));
         lineCount++;
      }
      writer.println();
      writer.print(ReportUtils.padString(LocalizedStrings.getString(bundle, "query.title"), nameWidth, 0));
      StringBuffer buffer = new StringBuffer();
      float width = columnWidth(lastPage);
      for (int i = pageStartColumn; i < endColumn(lastPage); i++)
      {
         buffer.append(ReportUtils.formatPaddedValue(textWidth,
            ReportUtils.formatDate(getSettings(), (JulianDay) dates.get(i)), width, 2));
      }
      writer.println(ReportUtils.padString(buffer.toString(), BASE_WIDTH, 1));
      // Counts the blank line, the page and engine line, the second blank line and the date line;
      // the category line was counted above.
      lineCount += 4;
   }

   private void writePageFooter()
   {
      // The footer lines are not added to lineCount; callers set it after calling this.
      pageNumber++;
      writer.println();
      writer.println(ReportUtils.padString(LocalizedStrings.getString(bundle, "cr.pg") + " " + pageNumber, textWidth, 2));
      writer.println();
      // Project name on the left half, the report date on the right half.
      writer.println(ReportUtils.formatPaddedValue(textWidth,
            LocalizedStrings.getString(bundle, "prj.project") + " " + getProject().getName(), 50f, 0)
         + ReportUtils.formatPaddedValue(textWidth,
            Application.GetDateFormatter().formatWithDateFormat(new JulianDay(getSettings().getDateId()).GetGregorianDate()), 50f, 1));
   }

   /** Share of the line, in percent, that one date column takes. */
   private float columnWidth(boolean lastPage)
   {
      // The date block as a percentage of the whole line, shared among the columns of this page.
      // With textWidth 100 the block is 60 %; 4 columns get 15 % each, and a last page of 2
      // columns gets 30 % each.
      float block = ((float) BASE_WIDTH / (float) textWidth) * 100.0f;
      int columns = isPaged() ? (lastPage ? lastPageColumns : columnsPerPage) : dates.size();
      return block / columns;
   }

   private int endColumn(boolean lastPage)
   {
      if (!isPaged())
      {
         return dates.size();
      }
      // Exclusive end index of the dates on the current page.
      return Math.min(pageStartColumn + (lastPage ? lastPageColumns : columnsPerPage), dates.size());
   }

   private boolean isPaged()
   {
      return columnsPerPage > 0;
   }

   public void AddHeader()
   {
      ReportTemplate settings = getSettings();
      ReportUtils.writeCompanyHeader(writer, settings, textWidth);
      ReportUtils.printHeader(settings, writer, textWidth);
      // Line count the pages start from after the company header and report header.
      lineCount = 3;
      if (settings instanceof TriggerReportTemplate)
      {
         // Trigger templates add a line with their filter description.
         writer.println(ReportUtils.padString(ReportUtils.getFilterDescription((TriggerReportTemplate) settings), textWidth, 2));
         lineCount++;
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
      ReportUtils.writeSignatureLines(writer, getSettings(), textWidth);
      // The last page is filled so its number stands where it stands on the other pages.
      while (lineCount++ < linesPerPage - 2)
      {
         // With 60 lines per page and lineCount 50, the loop runs while lineCount goes from 50 to
         // 57, adding eight blank lines.
         writer.println();
      }
      // pageNumber is incremented before printing, continuing the numbering of writePageFooter.
      writer.println(ReportUtils.padString(LocalizedStrings.getString(bundle, "cr.pg") + " " + ++pageNumber, textWidth, 2));
      writer.println();
   }

   public void Close()
   {
      // The text was printed as it went, so closing is all that remains.
      writer.close();
   }

   /**
    * Takes the dates of the next section; they are split into pages when a date column would get
    * MIN_COLUMN_WIDTH characters or fewer.
    */
   public void setRows(Vector dates)
   {
      this.dates = dates;
      columnsPerPage = 0;
      // Dates are paged when 60 characters divided among them give MIN_COLUMN_WIDTH or less: 4
      // dates get 15 characters and share one line, 5 dates get 12 and are paged.
      if ((float) BASE_WIDTH / (float) dates.size() <= (float) MIN_COLUMN_WIDTH)
      {
         // Integer division gives 60 / 14 = 4 dates per page.
         columnsPerPage = BASE_WIDTH / MIN_COLUMN_WIDTH;
      }
      if (columnsPerPage != 0)
      {
         // The remainder is the last page's count, or a full page when it divides evenly: 10 dates
         // leave 2, 8 dates leave 4.
         lastPageColumns = dates.size() % columnsPerPage;
         if (lastPageColumns == 0)
         {
            lastPageColumns = columnsPerPage;
         }
      }
      else
      {
         // Unpaged, the single page holds every date.
         lastPageColumns = dates.size();
      }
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
