/*
 * Writes the rank-in-time report as paginated plain text. For each engine and query it prints a
 * header line with the keyword and engine, a line of date headings, then one line per item with
 * its position on each date. setRows must run before addChart: it stores the dates and decides
 * whether they fit on one line or must be split into blocks of columns. When they are split, each
 * block is printed with the same items. lineCount and pageNumber are shared by the header, row and
 * footer methods, which use them to insert the page-number line and the project and date line
 * whenever a page fills.
 */
package com.evdevel.awebrank.reports.export3;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.AbstractReportWriter;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.reports.RowsReceiver;
import com.evdevel.awebrank.reports.TriggerReportTemplate;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.MultipleDateOutputPanel;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;

import java.io.PrintWriter;
import java.util.AbstractList;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import org.jfree.chart.JFreeChart;

/**
 * This class is responsible for writing RankInTime reports in text format.
 * This class implements RowsReceiver to get the updated rows of data.
 */
public class ChartWriter extends AbstractReportWriter
   implements RowsReceiver
{
   private ResourceBundle bundle = Application.getResourceBundle();

   private PrintWriter writer;

   /**
    * Characters per line from the print settings; the constructor throws if this is below
    * minTextWidth.
    */
   private final int textWidth;
   /**
    * Characters reserved for the date columns; the item name gets the rest of the line.
    */
   private static final int BASE_WIDTH = 60;
   private final int nameWidth;
   private final int linesPerPage;

   /**
    * Lines written on the current page; each page break resets it.
    */
   private int lineCount = 0;
   private int pageNumber = 0;
   private int minTextWidth = 30;
   private RankInTimeReport2 report;
   private Vector dateList;
   /**
    * Date columns per block; zero means all dates fit on one line and nothing is paged.
    */
   private int columnsPerPage;
   /**
    * Columns shown in the final block, from 1 up to columnsPerPage.
    */
   private int lastPageColumns;
   /**
    * Index of the first date in the block being written.
    */
   private int pageStartColumn;

   ChartWriter(RankInTimeReport2 report) throws Exception
   {
      this.report = report;
      textWidth = ReportUtils.charactersPerLine(0);
      // Example: 100 characters per line leave a 40-character name column next to the 60-character
      // date area.
      nameWidth = textWidth - BASE_WIDTH;
      linesPerPage = ReportUtils.linesPerPage(0);

      // Lines narrower than minTextWidth are refused before the output file is opened.
      if (textWidth < minTextWidth)
      {
         throw (new ReportUtils.ColumnWidthException());
      }
      else
      {
         writer = ReportUtils.openReportWriter(
            this.report.prepareOutputFile(), getSettings());
      }
   }

   /** Writes the rows of one query section.
    *
    *  @param searchEngine current search engine
    *  @param queryId current query ID
    *  @param items current items list
    *  @param chartImage section chart
    */
   @Override
   public void addChart(Integer searchEngine, Integer queryId,
      AbstractList items, JFreeChart chartImage)
   {
      // A section without items writes nothing, not even its header.
      boolean hasDataRows = (items != null && items.size() != 0);
      if (! hasDataRows)
      {
         return;
      }
      else
      {
         //write the query rows
         Query query = getSettings().getQuery(queryId.intValue());
         //write query header

         if (!isPaged())
         {
            // All dates fit, so one header and one pass over the items are enough.
            writeQueryHeader(searchEngine, query);
            writeRows(items, searchEngine.intValue(), query);
         }
         else
         {
            // In paged mode the block count is the number of dates divided by columnsPerPage,
            // rounded up. Example: 10 dates with 4 per block give 10 / 4 = 2, and the leftover .5
            // adds one, so 3 blocks start at columns 0, 4 and 8, the last one showing
            // lastPageColumns = 2 dates.
            int numColumns = this.dateList.size();
            int numPages = numColumns / this.columnsPerPage;
            float modulo = (float) numColumns/ (float) this.columnsPerPage;
            if (modulo - (float) numPages > 0.0f)
            {
               numPages++;
            }
            for (int i = 0; i < numPages; i++)
            {
               this.pageStartColumn = i * this.columnsPerPage;
               // Each block repeats the query header and every item, showing only that block's
               // date columns.
               writeQueryHeader(searchEngine, query, (i == numPages - 1));
               writeRows(items, searchEngine.intValue(), query,
                  (i == numPages - 1));
            }
         }
      }
   }

   private void writeRows(AbstractList items, int searchEngine, Query query)
   {
      writeRows(items, searchEngine, query, false);
   }

   private void writeRows(AbstractList items, int searchEngine, Query query,
      boolean isLastPage)
   {
      Iterator iterator = items.iterator();
      while (iterator.hasNext())
      {
         MultipleDateOutputPanel.MultipleDateRow dateRow = (MultipleDateOutputPanel.MultipleDateRow)
            iterator.next();
         // Each item line counts toward the page. At linesPerPage - 2 the method writes a
         // page-number line, a blank line and the project and report-date line, restarts the count
         // at 2 and repeats the query header on the new page.
         lineCount++;
         if (lineCount == (linesPerPage - 2))
         {
            pageNumber++;
            writer.println();
            writer.println(ReportUtils.padString(
               LocalizedStrings.getString(bundle, "cr.pg") + " " + pageNumber,
               textWidth, 2));
            writer.println();
            writer.println(
               ReportUtils.formatPaddedValue(textWidth,
                  LocalizedStrings.getString(bundle, "prj.project") + " " +
                  getProject().getName(), 50f, 0) +
               ReportUtils.formatPaddedValue(textWidth,
               Application.GetDateFormatter().formatWithDateFormat(
                  new JulianDay(getSettings().getDateId()).GetGregorianDate()),
               50f, 1));
            //reset lineCount to 2 and write the header lines
            lineCount =  2;
            writeQueryHeader(searchEngine, query, isLastPage);
         }
         StringBuffer buffer;
         // The item name fills the left nameWidth characters.
         writer.print(ReportUtils.padString(dateRow.name, nameWidth, 0));
         buffer = new StringBuffer();

         // Columns run from pageStartColumn, or over all dates when not paged. The final block
         // stops after lastPageColumns, and the end index never passes the date count.
         int startIndex = isPaged() ? this.pageStartColumn : 0;
         int endIndex = isPaged() ?
            Math.min((this.pageStartColumn + (isLastPage ? this.lastPageColumns : this.columnsPerPage)),
            this.dateList.size())
            : this.dateList.size();

         for (int i = startIndex; i < endIndex; i++)
         {
            float charsPerCol = 0.0f;

            // The cell width is (60 / textWidth) * 100, shared evenly among the columns shown.
            // Example: textWidth 100 gives 60, and 4 columns give 15 each.
            charsPerCol = (
               (float) BASE_WIDTH / (float) this.textWidth) * 100.0f;
            float width = charsPerCol /
               (isPaged() ? (isLastPage ? this.lastPageColumns : this.columnsPerPage ) : this.dateList.size());

            int flag = 0;
            int dateIndex = dateRow.getPosition(i);
            // -3 marks a date without a match
            if (ReportPreferencesPanel.isMultipleDateNotMatch() &&
                  (dateIndex == -3))
            {
                  // When this preference is on, a date where the item had no match is printed as
                  // an empty cell instead of a position.
                  flag = 1;
            }

            // The change display compares each date's position with the one before it; the first
            // date is compared with -2.
            if (AbstractApplication.ShowChangeInMultipleDatePrintable())
            {
               int current = dateRow.positions[i];
               int previous = (i > 0) ? dateRow.positions[i - 1] : -2;
               buffer.append(ReportUtils.formatPaddedValue(textWidth,
                  (flag ==  1) ? "" :
                  ReportUtils.formatPositionChange(
                     current, previous, getSettings()),
                  width, 2));
            }
            else
            {
               buffer.append(ReportUtils.formatPaddedValue(textWidth,
                  (flag ==  1) ? "" :
                  ReportUtils.formatIndex(dateRow.positions[i]), width,
                  2));
            }
         }
         // The date cells are padded to the 60-character date area.
         writer.println(ReportUtils.padString(buffer.toString(), 60, 1));
      }
   }

   public void AddHeader()
   {
      ReportTemplate settings = getSettings();
      ReportUtils.writeCompanyHeader(writer, settings, textWidth);
      ReportUtils.printHeader(settings, writer, textWidth);
      // Header lines set the page's starting line count: 3 normally, or 4 when a trigger template
      // adds its filter description line.
      if (settings instanceof TriggerReportTemplate)
      {
         writer.println(ReportUtils.padString(
            ReportUtils.getFilterDescription((TriggerReportTemplate) settings),
            textWidth, 2));
         this.lineCount = 4;
      }
      else
      {
         this.lineCount = 3;
      }
   }

   public void AddNoDataMessage()
   {
      // The no-data message is the template's filter summary between blank lines.
      writer.println();
      String linkDescription = "";
      String filterSummary = ReportUtils.filterSummaryText(
         getSettings());
      writer.println(filterSummary);
      writer.println();

   }

   public void AddFooter()
   {
      ReportTemplate settings = getSettings();
      // When saving without a prompt, the no-data message is also written through ReportUtils
      // before the signature lines.
      if (this.report.isSaveWithoutPrompt())
      {
         ReportUtils.addNoDataMessage(this);
      }

      ReportUtils.writeSignatureLines(writer, settings, textWidth);
      // Blank lines fill the page up to linesPerPage - 2, so the final page number sits at the
      // bottom as it does on full pages.
      while (lineCount++ < (linesPerPage - 2))
      {
         writer.println();
      }
      writer.println(
         ReportUtils.padString(
            LocalizedStrings.getString(bundle, "cr.pg") +
            " " + ++pageNumber, textWidth, 2));
      writer.println();
   }

   public void Close()
   {
      writer.close();
   }

   private void writeQueryHeader(int searchEngine, Query query)
   {
      writeQueryHeader(searchEngine, query, false);
   }

   private void writeQueryHeader(int searchEngine, Query query,
      boolean isLastPage)
   {
      // A query header needs about six lines, so a page close to its end is finished first.
      // Example: linesPerPage 60 and lineCount 54 give 60 >= 59, so 60 - 54 - 2 = 4 blank lines,
      // the page number, a blank line and the project and date line are written, and lineCount
      // restarts at 1.
      if ((lineCount + 6) >= (linesPerPage - 1))
      {
         int linesLeft = (linesPerPage - lineCount) - 2;
         // If the count is negative the page is already past its end, and no break is written.
         if (linesLeft >= 0)
         {
            //fill the rest of the page with empty lines
            for (int i = 0; i < linesLeft; i++)
            {
               writer.println();
            }
            //write page number, project display name and date at the end of the page
            pageNumber++;
            writer.println(ReportUtils.padString(
               LocalizedStrings.getString(bundle, "cr.pg") + " " + pageNumber,
               textWidth, 2));
            writer.println();
            writer.println(
               ReportUtils.formatPaddedValue(textWidth,
                  LocalizedStrings.getString(bundle, "prj.project") + " " +
                  getProject().getName(),
                  50f, 0) +
               ReportUtils.formatPaddedValue(textWidth,
               Application.GetDateFormatter().formatWithDateFormat(
                  new JulianDay(getSettings().getDateId()).GetGregorianDate()),
               50f, 1));
            //reset lineCount to 1
            lineCount = 1;
         }
      }

      // With the result-count option on, the engine's competition count for the query is added in
      // parentheses; a zero, negative or missing count, or a failed lookup, adds nothing.
      boolean showNumberResults =
         getSettings().isNoResults();
      String prefix = "";
      if (showNumberResults)
      {
         try
         {
            Long value = getSettings().getCompetition(searchEngine,
               query.GetID());
            if (value > 0)
            {
               prefix = " (" +  ReportUtils.formatNumber(value, ",") + ")";
            }
            else
            {
               prefix = "";
            }
         }
         catch (Exception e)
         {
            prefix = "";
         }
      }
      writer.println();

      //write column names: query display name - search engine name
      String keyword = Application.GetQueryPrintableDisplay(query);

      // The keyword and its count fill one 50 cell and the engine's display name fills the other.
      writer.println(
         ReportUtils.formatPaddedValue(textWidth,
         (keyword + prefix), 50f, 0)
         +
         ReportUtils.formatPaddedValue(textWidth,
         SearchEngineRegistry.getInstance().getDisplayNameById(searchEngine),
         50f, 1)
      );

      writer.println();

      // The URL heading sits over the item-name column, followed by one date heading per column of
      // the current block, sized as in writeRows so the headings line up with the cells.
      writer.print(ReportUtils.padString(
         LocalizedStrings.getString(bundle, "cr.url"), nameWidth, 0));

      StringBuffer buffer = new StringBuffer();
      int startIndex = isPaged() ? this.pageStartColumn : 0;
      int endIndex = isPaged() ?
         Math.min((this.pageStartColumn + (isLastPage ? this.lastPageColumns : this.columnsPerPage)),
         this.dateList.size())
         : this.dateList.size();

      for (int i = startIndex; i < endIndex; i++)
      {
         float charsPerCol = 0.0f;

         charsPerCol = (
            (float) BASE_WIDTH / (float) this.textWidth) * 100.0f;
         float width = charsPerCol /
            (isPaged() ? (isLastPage ? this.lastPageColumns : this.columnsPerPage) : this.dateList.size());
         buffer.append(ReportUtils.formatPaddedValue(
            textWidth, ReportUtils.formatDate(
               getSettings(), (JulianDay) this.dateList.get(i)),
            width,
            2));
      }
      writer.println(ReportUtils.padString(buffer.toString(), 60, 1));

      // Counts the four lines written here: a blank line, the title, another blank line and the
      // date headings.
      lineCount += 4;
   }

   private ReportTemplate getSettings()
   {
      return (ReportTemplate) this.report.getReportSettings();
   }

   private Project getProject()
   {
      return (Project) this.report.getProject();
   }

   private boolean isPaged()
   {
      // Paged once setRows has set a positive columnsPerPage.
      return (this.columnsPerPage > 0);
   }

   public void setRows(Vector rows)
   {
      this.dateList = rows;
      // Columns narrower than 14 characters force paging. 60 / count <= 14 holds from 5 dates up
      // (60 / 4 = 15), and then 60 / 14 = 4 columns go in each block.
      int minColWidth = 14;
      if (this.BASE_WIDTH < minColWidth)
      {
         throw (new ReportUtils.ColumnWidthException());
      }
      else if ((((float) this.BASE_WIDTH) / ( (float) this.dateList.size()))
         <= (float) minColWidth)
      {
         this.columnsPerPage = this.BASE_WIDTH / minColWidth;
      }

      if (this.columnsPerPage != 0)
      {
         // The final block takes the remainder, or a full block when the count divides evenly: 10
         // dates give 2, and 8 give 4.
         this.lastPageColumns = this.dateList.size() % this.columnsPerPage;
         // a full last page
         if (this.lastPageColumns == 0)
         {
            this.lastPageColumns = this.columnsPerPage;
         }
      }
      else
      {
         // When not paged, the single block holds every date.
         this.lastPageColumns = this.dateList.size();
      }

   }

}
