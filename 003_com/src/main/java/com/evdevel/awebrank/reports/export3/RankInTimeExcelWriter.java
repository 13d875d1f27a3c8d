/*
 * Builds an Excel (HSSF) sheet of ranking positions over a series of dates, with one block per
 * search engine and query. setRows must run before addChart, because it stores the date list and
 * turns on paging when there are more than 254 dates. AddHeader sets the row cursor, and each
 * addChart call then writes a two-row query header and one row per item, repeating both for each
 * 254-column page. Close writes the workbook to the report's output file. Every writer shares the
 * currentRow cursor, and cell styles are cached by colour and kind so that each combination gets a
 * single workbook style.
 */
package com.evdevel.awebrank.reports.export3;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.AbstractReportWriter;
import com.evdevel.awebrank.reports.NormalizedCellRange;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.reports.RowsReceiver;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.MultipleDateOutputPanel;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;

import java.awt.Color;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.AbstractList;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.jfree.chart.JFreeChart;

public class RankInTimeExcelWriter extends AbstractReportWriter
   implements RowsReceiver
{
   /**
    * The report supplies the settings, project and output file, and receives any error message
    * from Close.
    */
   private RankInTimeReport2 report;
   private ResourceBundle bundle;
   private HSSFSheet sheet;
   /**
    * Index of the next free sheet row; each write method creates rows here and advances it, and
    * the header methods replace it with the row returned by ReportUtils.
    */
   private int currentRow;
   private HSSFCellStyle textStyle;
   private HSSFCellStyle rightStyle;
   private HSSFWorkbook workbook;
   /**
    * The style caches are created lazily and keyed by palette index, so every row with the same
    * colour reuses one workbook style.
    */
   private HashMap plainRowRightStyles;
   /**
    * -1 means the alternate fill colour has not been resolved yet; createStyle looks it up once
    * and keeps it.
    */
   private short fillColor = -1;
   private HashMap plainRowStyles;
   private HashMap alternateRowStyles;
   private HashMap alternateRowRightStyles;
   /**
    * JulianDay values, one per date column, set by setRows and read by both the header writer and
    * the row writer.
    */
   private Vector dateList;
   /**
    * Stays 0 unless setRows finds too many dates; any positive value switches every writer to
    * paged output.
    */
   private int columnsPerPage;
   /**
    * Index into dateList of the first date on the page being written; addChart sets it before
    * writing each page.
    */
   private int pageStartColumn;
   private HashMap plainCellStyles;
   private HashMap plainChangedCellStyles;
   private HashMap queryStyles;
   private HashMap engineStyles;
   private HashMap alternateCellStyles;
   private HashMap alternateChangedCellStyles;

   /**
    * Number of dates on the final page, from 1 to 254.
    */
   private int lastPageColumns;
   
   RankInTimeExcelWriter(RankInTimeReport2 report)
   {
      this.report = report;
      this.workbook = new HSSFWorkbook();
      this.sheet = this.workbook.createSheet(this.report.getReportName());
      this.bundle = Application.getResourceBundle();
      // The font caches are cleared because this writer starts a new workbook, so later
      // getCachedFont calls build fonts for it.
      ReportUtils.clearFontCaches();
   }

   @Override
   public void addChart(Integer searchEngine, Integer queryId,
      AbstractList items, JFreeChart chartImage)
   {
      ReportTemplate settings = getSettings();
      boolean hasDataRows = (items != null && items.size() != 0);
      if (! hasDataRows)
      {
         return;
      }
      else
      {
         //write the query rows
         Query query = settings.getQuery(queryId.intValue());

         if (!isPaged())
         {
            writeQueryHeader(searchEngine.intValue(), query);
            writeDataRows(items);
         }
         else
         {
            // This is a ceiling division. With 600 dates and 254 per page, 600/254 is 2 and the
            // remainder gives 2.36, so there are 3 pages, starting at dates 0, 254 and 508.
            int numColumns = this.dateList.size();
            int numPages = numColumns / this.columnsPerPage;
            float modulo = (float) numColumns/ (float) this.columnsPerPage;
            if (modulo - (float) numPages > 0.0f)
            {
               numPages++;
            }
            // The pages are stacked down the sheet, and each one repeats the query header and
            // every item row for its own slice of dates.
            for (int i = 0; i < numPages; i++)
            {
               this.pageStartColumn = i * this.columnsPerPage;
               writeQueryHeader(searchEngine.intValue(), query, (i == numPages - 1));
               writeDataRows(items, (i == numPages - 1));
            }
         }
      }
   }

   private void writeDataRows(AbstractList items)
   {
      writeDataRows(items, false);
   }

   /**
    * Row parity i % 2 drives the alternate shading, and a blank row after the items separates this
    * block from the next.
    */
   private void writeDataRows(AbstractList items, boolean isLastPage)
   {
      for (int i = 0; i < items.size(); i++)
      {
         MultipleDateOutputPanel.MultipleDateRow dateRow = (MultipleDateOutputPanel.MultipleDateRow)
            items.get(i);
         HSSFRow row = this.sheet.createRow(this.currentRow);
         writeRowValues(dateRow, row, isLastPage, i);
         applyRowLabelStyle(dateRow, row, (i % 2 == 0));
         // POI column widths are in 1/256ths of a character, so the label column is about 31
         // characters wide.
         sheet.setColumnWidth(0, 8000);
         currentRow++;
      }

      HSSFRow row = this.sheet.createRow(this.currentRow);
      row.createCell(0).setCellValue("");
      row.getCell(0).getCellStyle().setBorderBottom(
         HSSFCellStyle.BORDER_NONE);
      this.currentRow++;
   }

   /**
    * Must run before any addChart call, because it moves currentRow below the sheet header.
    */
   public void AddHeader()
   {
      ReportTemplate settings = getSettings();
      currentRow = ReportUtils.writeSheetHeader(workbook, sheet, settings,
         getProject());
   }

   public void AddNoDataMessage()
   {
      // The filter summary starts at the current cursor, and the cursor moves past it.
      this.currentRow = ReportUtils.writeFilterSummary(workbook, sheet,
         getSettings(), this.currentRow);
   }

   public void AddFooter()
   {
      // Description rows start at currentRow, but the cursor is not advanced afterwards.
      ReportTemplate settings = getSettings();
      if (this.report.isSaveWithoutPrompt())
      {
         ReportUtils.addNoDataMessage(this);
      }
      ReportUtils.writeDescriptionRows(sheet, settings,
         currentRow, workbook);
   }

   /**
    * A failure while closing the stream is ignored, and clearSheet runs whether or not the write
    * succeeded.
    */
   public void Close()
   {
      FileOutputStream fos = null;
      try
      {
         fos = new FileOutputStream(this.report.prepareOutputFile());
         // Any IOException while writing is logged and set as the report's error, so the caller
         // can tell that the report file is incomplete.
         workbook.write(fos);
      }
      catch (IOException ioe)
      {
         String message = LocalizedStrings.format(this.bundle,
            "xls.document.error", getSettings().getOutputFilePath());
         AbstractApplication.log(Level.INFO, message, ioe);
         report.setErrorMessage(message);
         // A failed write also stops the report from being emailed.
         report.setEmailReport(false);
      }
      finally
      {
         if (fos != null)
         {
            try
            {
               fos.close();
            }
            catch (IOException ioe)
            {
            }
         }
         clearSheet(sheet);
      }
   }

   private ReportTemplate getSettings()
   {
      return (ReportTemplate) this.report.getReportSettings();
   }

   private Project getProject()
   {
      return (Project) this.report.getProject();
   }

   private void writeQueryHeader(int searchEngine, Query query)
   {
      writeQueryHeader(searchEngine, query, false);
   }

   /**
    * Writes two rows. The first holds the keyword on the left half and the engine name on the
    * right half, each merged. The second holds a label cell and then one date cell per column of
    * the current page.
    */
   private void writeQueryHeader(int searchEngine, Query query,
      boolean isLastPage)
   {
      String prefix = "";
      ReportTemplate settings = getSettings();
      // When isNoResults is set, the competition count is added to the keyword in parentheses, but
      // only when it is positive.
      if (settings.isNoResults())
      {
         try
         {
            Long value = getSettings().getCompetition(searchEngine,
               query.GetID());

            if (value > 0)
            {
               prefix = " (" + ReportUtils.formatNumber(value, ",") +
                    ")";
            }
         }
         catch (Exception e)
         {
            prefix = "";
         }
      }
      HSSFRow row = this.sheet.createRow(this.currentRow);
      Color color = Color.BLACK;
      if (settings.isColor())
      {
         color = query.GetColor();
      }

      // The label column is added to the date count to give the block width. With 5 dates,
      // row1Total is 6 and row1Cells is 3, so the keyword spans columns 0 to 2 and the engine
      // spans columns 3 to 5.
      int numPerPage = isPaged() ?
         (isLastPage ? this.lastPageColumns : this.columnsPerPage)
        : (this.dateList.size());
      int row1Total = numPerPage + 1;
      int row1Cells = row1Total / 2;

      String keyword = Application.GetQueryPrintableDisplay(query);

      //write query phrase and merge cells
      writeColoredCell(row, (keyword + prefix), 0,
         HSSFCellStyle.ALIGN_LEFT, color);
      this.sheet.addMergedRegion(new NormalizedCellRange(
         this.currentRow, 0, this.currentRow, row1Cells - 1));

      //write search engine name and merge cells
      String searchEngineName = SearchEngineRegistry.getInstance()
         .getDisplayNameById(searchEngine);
      writeColoredCell(row, searchEngineName, row1Cells,
         HSSFCellStyle.ALIGN_RIGHT, Color.BLACK);
      this.sheet.addMergedRegion(new NormalizedCellRange(currentRow,
         row1Cells, this.currentRow, row1Total - 1));
      currentRow++;


      HSSFRow row2 = this.sheet.createRow(this.currentRow);
      writeTextCell(row2, LocalizedStrings.getString(bundle, "cr.url"), 0,
         HSSFCellStyle.ALIGN_LEFT);
      int startIndex = isPaged() ? this.pageStartColumn : 0;
      int endIndex = isPaged() ?
         Math.min((this.pageStartColumn + (isLastPage ? this.lastPageColumns : this.columnsPerPage)),
         this.dateList.size())
         : this.dateList.size();

      // The dates are written relative to the page, so the first date of every page lands in
      // column 1.
      for (int i = startIndex; i < endIndex; i++)
      {
         String date = ReportUtils.formatDate(settings,
            (JulianDay) this.dateList.get(i));
         writeTextCell(row2, date, (i - startIndex + 1),
            HSSFCellStyle.ALIGN_CENTER);
      }

      currentRow++;
   }

   /**
    * Text containing "://" also becomes a hyperlink. Styles are created with forQueryHeader set,
    * so createStyle adds neither borders nor a fill.
    */
   private void writeColoredCell(HSSFRow row, String text, int column,
      short alignment, Color color)
   {
      HSSFCell cell = ReportUtils.getOrCreateCell(row, column);
      cell.setCellValue(text);
      if (text.indexOf("://") != (-1))
      {
         cell.setHyperlink(ReportUtils.createHyperlink(text));
      }
      Integer key = new Integer(ReportUtils.getPaletteIndex(color));
      HSSFCellStyle style = null;
      // Only left-aligned cells look in the cache; they check queryStyles, and check engineStyles
      // only when queryStyles has not been created yet.
      if (alignment == HSSFCellStyle.ALIGN_LEFT)
      {
         if (this.queryStyles != null)
         {
            style = (HSSFCellStyle) this.queryStyles.get(key);
         }
         else if (this.engineStyles != null)
         {
            style = (HSSFCellStyle) this.engineStyles.get(key);
         }
      }
      if (style == null)
      {
         if (alignment == HSSFCellStyle.ALIGN_LEFT)
         {
            style = createStyle(HSSFCellStyle.ALIGN_LEFT,
               ReportUtils.getPaletteIndex(color), false, false, true);
            if (this.queryStyles == null)
            {
               this.queryStyles = new HashMap();
            }
            this.queryStyles.put(key, style);
         }
         else
         {
            style = createStyle(HSSFCellStyle.ALIGN_RIGHT,
               ReportUtils.getPaletteIndex(color), false, false, true);
            if (this.engineStyles == null)
            {
               this.engineStyles = new HashMap();
            }
            this.engineStyles.put(key, style);
         }
      }
      row.getCell(column).setCellStyle(style);
   }

   /**
    * All cells share just two styles, one for right alignment and one for everything else, each
    * with double top and bottom borders.
    */
   private void writeTextCell(HSSFRow row, String text, int column,
      short alignment)
   {
      HSSFCell cell = ReportUtils.getOrCreateCell(row, column);
      cell.setCellValue(text);
      if (text.indexOf("://") != (-1))
      {
         cell.setHyperlink(ReportUtils.createHyperlink(text));
      }

      HSSFCellStyle style = null;
      if (alignment == HSSFCellStyle.ALIGN_RIGHT)
      {
         if (this.rightStyle == null)
         {
            this.rightStyle = this.workbook.createCellStyle();
            this.rightStyle.setAlignment(alignment);
            this.rightStyle.setBorderBottom(HSSFCellStyle.BORDER_DOUBLE);
            this.rightStyle.setBorderTop(HSSFCellStyle.BORDER_DOUBLE);
         }
         style = this.rightStyle;
      }
      else
      {
         if (this.textStyle == null)
         {
            this.textStyle = this.workbook.createCellStyle();
            this.textStyle.setAlignment(alignment);
            this.textStyle.setBorderBottom(HSSFCellStyle.BORDER_DOUBLE);
            this.textStyle.setBorderTop(HSSFCellStyle.BORDER_DOUBLE);
         }
         style = this.textStyle;
      }
      // The font is reassigned to the cached non-bold font for palette index 0 on every call, on a
      // style shared by many cells.
      style.setFont(
         ReportUtils.getCachedFont(this.workbook, (short) 0, false));
      row.getCell(column).setCellStyle(style);
   }

   /**
    * bold is used for the font only. The border and fill rules depend on the alternate-colour
    * preference, the alternate flag and forQueryHeader.
    */
   private HSSFCellStyle createStyle(short alignment, short color,
      boolean bold, boolean alternate, boolean forQueryHeader)
   {
      HSSFCellStyle style = this.workbook.createCellStyle();
      style.setFont(ReportUtils.getCachedFont(this.workbook, color, bold));
      style.setAlignment(alignment);

      // With alternate colouring off, body cells get thin black borders when the Excel border
      // preference is on and no border otherwise. With alternate colouring on, only alternate rows
      // get a fill, and the others get neither a border nor a fill.
      if (!ReportPreferencesPanel.isUseReportAlternateColor() &&
         !forQueryHeader)
      {
         short color1 = ReportUtils.getPaletteIndex(Color.BLACK);
         short border = ReportPreferencesPanel.isExcelBorder() ?
            HSSFCellStyle.BORDER_THIN : HSSFCellStyle.BORDER_NONE;

         style.setBorderTop(border);
         style.setBorderBottom(border);
         style.setBorderLeft(border);
         style.setBorderRight(border);

         style.setTopBorderColor(color1);
         style.setBottomBorderColor(color1);
         style.setLeftBorderColor(color1);
         style.setRightBorderColor(color1);
      }

      else if (alternate)
      {
         // The alternate colour is looked up once per writer, so a preference change after the
         // first lookup does not affect this workbook.
         if (fillColor == (-1))
         {
            fillColor = ReportUtils.getPaletteIndex(
               ReportPreferencesPanel.getReportAlternateColor());
         }
         style.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
         style.setFillForegroundColor(fillColor);
      }
      return style;
   }

   /**
    * currentRow here is the item index within the block, not the sheet row, and it only chooses
    * the alternate style.
    */
   private void writeRowValues(MultipleDateOutputPanel.MultipleDateRow dateRow,
      HSSFRow row, boolean isLastPage, int currentRow)
   {
      HSSFCell cell = ReportUtils.getOrCreateCell(row, 0);
      cell.setCellValue(dateRow.name);
      if (dateRow.name.indexOf("://") != (-1))
      {
         cell.setHyperlink(ReportUtils.createHyperlink(dateRow.name));
      }

      int startIndex = isPaged() ? this.pageStartColumn : 0;
      int endIndex = isPaged() ?
         Math.min(this.pageStartColumn + (isLastPage ? this.lastPageColumns : this.columnsPerPage),
         this.dateList.size()) : this.dateList.size();

      for (int i = startIndex; i < endIndex; i++)
      {
         // The data cell goes to column i - startIndex + 1, relative to the page, matching the
         // date header.
         HSSFCell posCell = ReportUtils.getOrCreateCell(row, i - startIndex + 1);
         int pos = dateRow.positions[i];
         // previous is -2 only for the very first date. On later pages it is the date just before
         // the page start, so change highlighting continues across page boundaries.
         int previous = (i == 0) ? -2 : dateRow.positions[i - 1];
         boolean changed = ReportUtils.isPositionHighlighted(
            pos, previous, getSettings());
         // Every value cell uses palette index 0, so caching by colour in getValueStyle only
         // separates changed cells from unchanged ones.
         HSSFCellStyle style = getValueStyle((short) 0, changed,
            (currentRow % 2 == 0));
         posCell.setCellStyle(style);

         int flag = dateRow.getPosition(i);
         // -3 marks a date without a match
         if (!ReportPreferencesPanel.isMultipleDateNotMatch() ||
            (flag != -3))
         {
            // The printable option chooses between showing the raw position and showing its change
            // from the previous date.
            if (!AbstractApplication.ShowChangeInMultipleDatePrintable())
            {
               String posValue = ReportUtils.formatIndex(
                  dateRow.positions[i]);
               posCell.setCellValue(posValue);
            }
            else
            {
               posCell.setCellValue(ReportUtils.formatPositionChange(
                  pos, previous, getSettings()));
            }
         }
      }

   }

   /**
    * Styles the label cell by the row's text colour, which is black unless colour output is on. A
    * right-aligned style is also built and cached, but only the left-aligned one is applied.
    */
   private void applyRowLabelStyle(MultipleDateOutputPanel.MultipleDateRow dateRow,
      HSSFRow row, boolean alternateColor)
   {
      HSSFCellStyle style = null;
      HSSFCellStyle rightStyle = null;
      HSSFCellStyle centerStyle = null;
      Color color = Color.BLACK;
      if (getSettings().isColor())
      {
         color = dateRow.textColor;
      }

      short paletteIndex = ReportUtils.getPaletteIndex(color);
      Integer key = new Integer(paletteIndex);
      if (ReportPreferencesPanel.isUseReportAlternateColor() &&
         alternateColor)
      {
         if (this.alternateRowStyles != null)
         {
            style = (HSSFCellStyle) this.alternateRowStyles.get(key);
         }
         if (this.alternateRowRightStyles != null)
         {
            rightStyle = (HSSFCellStyle)
               this.alternateRowRightStyles.get(key);
         }

         // A cache miss on either style rebuilds and stores both, so the two maps stay in step for
         // each colour key.
         if (style == null || rightStyle == null)
         {
            style = createStyle(HSSFCellStyle.ALIGN_LEFT, paletteIndex,
               false, alternateColor, false);
            if (this.alternateRowStyles == null)
            {
               this.alternateRowStyles = new HashMap();
            }
            this.alternateRowStyles.put(key, style);

            rightStyle = createStyle(HSSFCellStyle.ALIGN_RIGHT,
               paletteIndex, false, alternateColor, false);
            if (this.alternateRowRightStyles == null)
            {
               this.alternateRowRightStyles = new HashMap();
            }
            this.alternateRowRightStyles.put(key, rightStyle);
         }
      }

      else
      {
         if (this.plainRowStyles != null)
         {
            style = (HSSFCellStyle)this.plainRowStyles.get(key);
         }
         if (this.plainRowRightStyles != null)
         {
            rightStyle = (HSSFCellStyle)this.plainRowRightStyles.get(key);
         }

         if (style == null || rightStyle == null)
         {
            style = createStyle(HSSFCellStyle.ALIGN_LEFT,
               paletteIndex, false, false, false);
            if (this.plainRowStyles == null)
            {
               this.plainRowStyles = new HashMap();
            }
            this.plainRowStyles.put(key, style);

            rightStyle = createStyle(HSSFCellStyle.ALIGN_RIGHT,
               paletteIndex, false, false, false);
            if (this.plainRowRightStyles == null)
            {
               this.plainRowRightStyles = new HashMap();
            }
            this.plainRowRightStyles.put(key, rightStyle);
         }
      }
      row.getCell(0).setCellStyle(style);
   }

   /**
    * Paging starts when the dates plus the label column would exceed 255 columns. For 300 dates,
    * columnsPerPage is 254 and lastPageColumns is 299 % 254 + 1, which is 46, and 254 plus 46 is
    * 300. With 254 dates or fewer, both fields stay 0.
    */
   public void setRows(Vector rows)
   {
      this.dateList = rows;
      if ((this.dateList.size() + 1) > 255)
      {
         this.columnsPerPage = 254;
         this.lastPageColumns = (this.dateList.size() - 1) % 254 + 1;
      }
   }

   private boolean isPaged()
   {
      return (this.columnsPerPage > 0);
   }

   /**
    * Value styles are cached in four maps, split by alternate or plain and by changed or
    * unchanged, each keyed by colour. Changed positions get a bold font.
    */
   private HSSFCellStyle getValueStyle(Short color, boolean changed,
      boolean alternateColor)
   {
      HSSFCellStyle style = null;
      if (ReportPreferencesPanel.isUseReportAlternateColor() &&
         alternateColor)
      {
         if (!changed)
         {
            if (this.alternateCellStyles != null)
            {
               style = (HSSFCellStyle) this.alternateCellStyles.get(color);
            }
         }
         else
         {
            if (this.alternateChangedCellStyles != null)
            {
               style = (HSSFCellStyle)
                  this.alternateChangedCellStyles.get(color);
            }
         }
         if (style == null)
         {
            style = createStyle(HSSFCellStyle.ALIGN_CENTER, color, changed,
               alternateColor, false);
            if (!changed)
            {
               if (this.alternateCellStyles == null)
               {
                  this.alternateCellStyles = new HashMap();
               }
               this.alternateCellStyles.put(color, style);
            }
            else
            {
               if (this.alternateChangedCellStyles == null)
               {
                  this.alternateChangedCellStyles = new HashMap();
               }
               this.alternateChangedCellStyles.put(color, style);
            }
         }
      }

      else
      {
         if (!changed)
         {
            if (this.plainCellStyles != null)
            {
               style = (HSSFCellStyle) this.plainCellStyles.get(color);
            }
         }
         else
         {
            if (this.plainChangedCellStyles != null)
            {
               style = (HSSFCellStyle) this.plainChangedCellStyles.get(color);
            }
         }
         if (style == null)
         {
            // In the plain branch the font is set again after createStyle, with the same colour
            // and bold flag.
            style = createStyle(HSSFCellStyle.ALIGN_CENTER, color, changed,
               false, false);
            style.setFont(ReportUtils.getCachedFont(this.workbook,
               color.shortValue(), changed));
            if (!changed)
            {
               if (this.plainCellStyles == null)
               {
                  this.plainCellStyles = new HashMap();
               }
               this.plainCellStyles.put(color, style);
            }
            else
            {
               if (this.plainChangedCellStyles == null)
               {
                  this.plainChangedCellStyles = new HashMap();
               }
               this.plainChangedCellStyles.put(color, style);
            }
         }
      }
      return style;
   }

}
