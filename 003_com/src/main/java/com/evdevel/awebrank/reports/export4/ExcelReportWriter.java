/*
 * Builds the rank in time report as a single-sheet XLS workbook in memory and writes it to the
 * report's output file on Close. setRows must set the dates before each addChart call. Each
 * addChart call writes one block per category, or one block without categories, through
 * writeBlock, which emits header rows, a date row and keyword rows while advancing the shared
 * currentRow counter. AddHeader must run first because it moves currentRow past the sheet header;
 * AddNoDataMessage and AddFooter continue from wherever currentRow stands. Cell styles are shared
 * through a cache keyed by their look.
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
import com.evdevel.awebrank.reports.NormalizedCellRange;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.reports.RowsReceiver;
import com.evdevel.awebrank.ui.MultipleDateOutputPanel;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;

import java.awt.Color;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.jfree.chart.JFreeChart;

/**
 * Writes the keyword rank in time report as an XLS workbook with one sheet: for each search engine
 * and page a header row (page and engine), a row of dates, then one row per keyword with its
 * position on each date. A sheet holds at most 255 columns, so longer date lists are written as
 * horizontal pages of 254 dates.
 */
public class ExcelReportWriter extends AbstractReportWriter implements RowsReceiver
{
   /**
    * 254 dates plus the keyword column make 255 columns, the most setRows lets one block use.
    */
   private static final int MAX_DATES_PER_PAGE = 254;

   private final RankInTimeReport report;
   private final ResourceBundle bundle = Application.getResourceBundle();
   private final HSSFWorkbook workbook;
   private final HSSFSheet sheet;
   /**
    * Index of the next sheet row to create; each write method advances it, so rows of successive
    * blocks do not overlap.
    */
   private int currentRow;
   private Vector dates;
   /**
    * Dates per horizontal page, or 0 when all dates fit in one block; set by setRows.
    */
   private int columnsPerPage;
   /**
    * Index in dates of the first date on the page being written; that date goes to column 1.
    */
   private int pageStartColumn;

   /** Styles by key, so equal cells share one style: a workbook holds a limited number of them. */
   private final HashMap styles = new HashMap();
   /**
    * Palette index of the alternate row fill, looked up when the first striped style is made; -1
    * until then.
    */
   private short fillColor = -1;

   ExcelReportWriter(RankInTimeReport report)
   {
      this.report = report;
      workbook = new HSSFWorkbook();
      sheet = workbook.createSheet(report.getReportName());
      // Cached fonts belong to the workbook that made them.
      ReportUtils.clearFontCaches();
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
      // Each category gets its own block; rows grouped under a null key fail the null check below
      // and are not written. The keys are sorted so blocks come out in category order.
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
      // Ceiling division: 600 dates at 254 per page give (600 + 253) / 254 = 3 pages, covering
      // dates 0–253, 254–507 and 508–599. An unpaged section is one page with all dates.
      int pages = columnsPerPage > 0 ? (dates.size() + columnsPerPage - 1) / columnsPerPage : 1;
      for (int p = 0; p < pages; p++)
      {
         pageStartColumn = p * columnsPerPage;
         // end is exclusive; on the last page it is cut to the number of dates, so with 600 dates
         // the third page ends at 600.
         int end = columnsPerPage > 0 ? Math.min(pageStartColumn + columnsPerPage, dates.size()) : dates.size();
         writeSectionHeader(searchEngineId, domainPageId, category, end);
         for (int i = 0; i < rows.size(); i++)
         {
            // Striping restarts on each page, and the first keyword row counts as alternate
            // because i = 0.
            writeKeywordRow((MultipleDateOutputPanel.MultipleDateRow) rows.get(i), end, i % 2 == 0);
         }
         // A blank row separates the blocks.
         sheet.createRow(currentRow++);
      }
   }

   private void writeSectionHeader(int searchEngineId, int domainPageId, String category, int end)
   {
      ReportTemplate settings = getSettings();
      DomainPage page = settings.getDomainPage(domainPageId);
      String pageText = page == null ? "" : page.toString();
      Color pageColor = ReportUtils.getPageColor(settings, page);
      // Width of the block in columns: the dates of this page plus the keyword column.
      int columns = end - pageStartColumn + 1;
      // Splits the header row into page text on the left and engine name on the right. With 10
      // dates, columns = 11 and half = 5, so the page merges columns 0–4 and the engine 5–10; with
      // one date, columns = 2 and half = 1, and no merge is made.
      int half = Math.max(1, columns / 2);

      HSSFRow row = sheet.createRow(currentRow);
      writeCell(row, 0, pageText, style(HSSFCellStyle.ALIGN_LEFT, ReportUtils.getPaletteIndex(pageColor), false, false));
      if (half > 1)
      {
         sheet.addMergedRegion(new NormalizedCellRange(currentRow, 0, currentRow, half - 1));
      }
      String engineName = SearchEngineRegistry.getInstance().getDisplayNameById(searchEngineId);
      writeCell(row, half, engineName, style(HSSFCellStyle.ALIGN_RIGHT, (short) 0, false, false));
      if (columns - 1 > half)
      {
         sheet.addMergedRegion(new NormalizedCellRange(currentRow, half, currentRow, columns - 1));
      }
      currentRow++;

      if (category != null)
      {
         // The category line is bold and only written for categorized blocks.
         writeCell(sheet.createRow(currentRow++), 0, category, style(HSSFCellStyle.ALIGN_LEFT, (short) 0, true, false));
      }

      HSSFRow dateRow = sheet.createRow(currentRow++);
      writeCell(dateRow, 0, LocalizedStrings.getString(bundle, "query.title"), style(HSSFCellStyle.ALIGN_LEFT, (short) 0, false, false));
      for (int i = pageStartColumn; i < end; i++)
      {
         writeCell(dateRow, i - pageStartColumn + 1, ReportUtils.formatDate(settings, (JulianDay) dates.get(i)),
            style(HSSFCellStyle.ALIGN_CENTER, (short) 0, false, false));
      }
   }

   private void writeKeywordRow(MultipleDateOutputPanel.MultipleDateRow keyword, int end, boolean alternate)
   {
      ReportTemplate settings = getSettings();
      HSSFRow row = sheet.createRow(currentRow++);
      // The keyword's own colour is used only with colour output on and a colour set on the row;
      // otherwise black.
      Color color = settings.isColor() && keyword.textColor != null ? keyword.textColor : Color.BLACK;
      writeCell(row, 0, keyword.name, style(HSSFCellStyle.ALIGN_LEFT, ReportUtils.getPaletteIndex(color), false, alternate));
      sheet.setColumnWidth(0, 8000);
      for (int i = pageStartColumn; i < end; i++)
      {
         int position = keyword.positions[i];
         // The first date has no earlier date, so -2 is passed as the previous position; later
         // dates compare with the date before, even when that date sits on the previous page.
         int previous = (i == 0) ? -2 : keyword.positions[i - 1];
         boolean changed = ReportUtils.isPositionHighlighted(position, previous, settings);
         String value = "";
         // -3 marks a date without a match.
         if (!ReportPreferencesPanel.isMultipleDateNotMatch() || keyword.getPosition(i) != -3)
         {
            // The application setting chooses between the change against the previous date and the
            // plain position.
            value = AbstractApplication.ShowChangeInMultipleDatePrintable()
               ? ReportUtils.formatPositionChange(position, previous, settings)
               : ReportUtils.formatIndex(position);
         }
         HSSFCell cell = ReportUtils.getOrCreateCell(row, i - pageStartColumn + 1);
         cell.setCellValue(value);
         // A highlighted change is passed as the bold flag, so changed positions appear in bold.
         cell.setCellStyle(style(HSSFCellStyle.ALIGN_CENTER, (short) 0, changed, alternate));
      }
   }

   private void writeCell(HSSFRow row, int column, String text, HSSFCellStyle style)
   {
      HSSFCell cell = ReportUtils.getOrCreateCell(row, column);
      cell.setCellValue(text);
      // Text containing "://" also gets a hyperlink built from the same text.
      if (text != null && text.indexOf("://") != -1)
      {
         cell.setHyperlink(ReportUtils.createHyperlink(text));
      }
      cell.setCellStyle(style);
   }

   /**
    * A style per alignment, font colour, bold flag and row striping: with alternate row colours
    * the striped rows get the alternate fill, without them every cell gets a border.
    */
   private HSSFCellStyle style(short alignment, short color, boolean bold, boolean alternate)
   {
      boolean striped = alternate && ReportPreferencesPanel.isUseReportAlternateColor();
      // The key joins every parameter that shapes the style with slashes, so repeated calls with
      // the same look return one shared style object instead of adding a new one per cell.
      String key = alignment + "/" + color + "/" + bold + "/" + striped;
      HSSFCellStyle style = (HSSFCellStyle) styles.get(key);
      if (style != null)
      {
         return style;
      }
      style = workbook.createCellStyle();
      style.setFont(ReportUtils.getCachedFont(workbook, color, bold));
      style.setAlignment(alignment);
      // Borders and fill exclude each other: without alternate colours every style gets a border,
      // thin or none by the Excel border preference; with them only striped styles get the solid
      // fill and the others get neither.
      if (!ReportPreferencesPanel.isUseReportAlternateColor())
      {
         short border = ReportPreferencesPanel.isExcelBorder() ? HSSFCellStyle.BORDER_THIN : HSSFCellStyle.BORDER_NONE;
         style.setBorderTop(border);
         style.setBorderBottom(border);
         style.setBorderLeft(border);
         style.setBorderRight(border);
      }
      else if (striped)
      {
         if (fillColor == -1)
         {
            fillColor = ReportUtils.getPaletteIndex(ReportPreferencesPanel.getReportAlternateColor());
         }
         style.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
         style.setFillForegroundColor(fillColor);
      }
      styles.put(key, style);
      return style;
   }

   public void AddHeader()
   {
      // The returned row index becomes the first row available to the sections.
      currentRow = ReportUtils.writeSheetHeader(workbook, sheet, getSettings(), getProject());
   }

   public void AddNoDataMessage()
   {
      // Writes the filter summary from currentRow and continues after the returned row.
      currentRow = ReportUtils.writeFilterSummary(workbook, sheet, getSettings(), currentRow);
   }

   public void AddFooter()
   {
      if (report.isSaveWithoutPrompt())
      {
         ReportUtils.addNoDataMessage(this);
      }
      ReportUtils.writeDescriptionRows(sheet, getSettings(), currentRow, workbook);
   }

   public void Close()
   {
      FileOutputStream out = null;
      try
      {
         // The workbook is held only in memory until this point; nothing reaches the file before
         // Close.
         out = new FileOutputStream(report.prepareOutputFile());
         workbook.write(out);
      }
      catch (IOException ex)
      {
         // On a write failure the report keeps the message and is not e-mailed; the exception is
         // not rethrown.
         String message = LocalizedStrings.format(bundle, "xls.document.error", getSettings().getOutputFilePath());
         AbstractApplication.log(Level.SEVERE, message, ex);
         report.setErrorMessage(message);
         report.setEmailReport(false);
      }
      finally
      {
         if (out != null)
         {
            try
            {
               out.close();
            }
            catch (IOException ex)
            {
            }
         }
         // Runs in finally, so the sheet is cleared whether the write succeeded or not.
         clearSheet(sheet);
      }
   }

   /** Takes the dates of the next section; more than a sheet holds are split into pages. */
   public void setRows(Vector dates)
   {
      this.dates = dates;
      // More than 254 dates switch to pages: 254 dates plus the keyword column fill 255 columns
      // and stay unpaged, while 255 dates give pages of 254 and 1.
      columnsPerPage = dates.size() + 1 > 255 ? MAX_DATES_PER_PAGE : 0;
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
