/*
 * Exports a competition report to a single-sheet Excel workbook built with Apache POI HSSF. The
 * constructor creates the workbook and a sheet named after the report. AddHeader, writeTable,
 * AddNoDataMessage and AddFooter then fill the sheet from the shared rowIndex cursor, each
 * starting where the previous call left it, and Close writes the workbook to the report's output
 * file. Every cell style comes from buildCellStyle, which caches styles by argument combination so
 * that cells with equal arguments share one workbook style. Header and first-column cells hold
 * IdentifiedLabel or Query objects, and the invert flag decides which of the two runs down the
 * rows.
 */
package com.evdevel.awebrank.reports.competition;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.AbstractReportWriter;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.reports.competition.summary.CompetitionSummaryTable;
import com.evdevel.awebrank.ui.reports.competition.table.PositionChange;
import com.evdevel.util.LocalizedStrings;

import java.awt.Color;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class ExcelReportWriter extends AbstractReportWriter {

  /**
   * Set from the report's table-summary setting in the constructor; when true, writeTable adds the
   * summary heading and value rows after the data.
   */
  private boolean showSummary = false;
  /**
   * Read once when the writer is created and applied to every header, label and data cell link.
   */
  private boolean hyperlinksEnabled = ReportUtils.isUseHyperlinksXls();
  private static NumberFormat numberFormat = ReportUtils.numberFormat;
  private CompetitionReport2 report;
  private ResourceBundle bundle;
  private HSSFSheet sheet;
  /**
   * Index of the next sheet row to create; taken from the row numbers returned by the ReportUtils
   * header and filter-summary writers and advanced by writeTable.
   */
  private int rowIndex;
  private HSSFWorkbook workbook;
  /**
   * Maps a list of buildCellStyle's arguments to the style made for them, so each distinct
   * combination creates one workbook style rather than one per cell.
   */
  private Map styleCache = new HashMap();

  /**
   * Creates a writer for a Competition Report exported as an Excel workbook.
   * 
   * @param report
   *          the component that generated this writer
   */
  ExcelReportWriter(CompetitionReport2 report) {
    super();
    this.report = report;
    workbook = new HSSFWorkbook();
    sheet = workbook.createSheet(report.getReportName());
    bundle = Application.getResourceBundle();
    // Fonts are fetched from ReportUtils together with a workbook, so the cache is cleared before
    // this new workbook builds its first style.
    ReportUtils.clearFontCaches();

    showSummary = report.getReport().isDisplayTableSummary();
  }

  /**
   * Builds a style once per distinct combination of arguments and reuses it on later calls. When
   * colors are off, the text color is forced to black.
   */
  private HSSFCellStyle buildCellStyle(Color color, Color bkColor, boolean numeric,
      boolean header) {
    if (!getReport().isColor()) {
      color = Color.black;
    }
    // The key uses the color after the black override, so uncolored reports share styles across
    // query colors. The white-identity flag is part of the key because the fill decision below
    // compares with ==, so a Color equal to white but a different instance gets its own filled
    // style.
    Object key = Arrays.asList(new Object[] {color, bkColor, Boolean.valueOf(bkColor == Color.white),
        Boolean.valueOf(numeric), Boolean.valueOf(header)});
    HSSFCellStyle cached = (HSSFCellStyle) styleCache.get(key);
    if (cached != null) {
      return cached;
    }
    Short c = ReportUtils.getPaletteIndex(color);
    HSSFCellStyle s = workbook.createCellStyle();

    s.setFont(ReportUtils.getCachedFont(workbook, c.shortValue(), false));

    if (numeric) {
      s.setAlignment(HSSFCellStyle.ALIGN_CENTER);
    } else {
      s.setAlignment(HSSFCellStyle.ALIGN_LEFT);
    }

    // With alternate row colors on, only a background other than the Color.white instance gets a
    // solid fill, and no borders are set. Otherwise cells get black borders, thin or none
    // depending on the Excel border preference.
    if (ReportPreferencesPanel.isUseReportAlternateColor()) {
      if (bkColor != Color.white) {
        s.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
        s.setFillForegroundColor(ReportUtils.getPaletteIndex(bkColor));
      }
    } else {
      short borderColor = ReportUtils.getPaletteIndex(Color.BLACK);
      short borderType = ReportPreferencesPanel.isExcelBorder() ? HSSFCellStyle.BORDER_THIN
          : HSSFCellStyle.BORDER_NONE;

      s.setBorderTop(borderType);
      s.setBorderBottom(borderType);
      s.setBorderLeft(borderType);
      s.setBorderRight(borderType);

      s.setTopBorderColor(borderColor);
      s.setBottomBorderColor(borderColor);
      s.setLeftBorderColor(borderColor);
      s.setRightBorderColor(borderColor);
    }

    s.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);

    // Header cells get double top and bottom borders over whatever was set above; the left and
    // right borders stay as they were.
    if (header) {
      s.setBorderBottom(HSSFCellStyle.BORDER_DOUBLE);
      s.setBorderTop(HSSFCellStyle.BORDER_DOUBLE);
    }
    styleCache.put(key, s);
    return s;
  }

  public void writeTable(Vector header, Vector tableData, boolean invert, CompetitionSummaryTable summary) {
    boolean alternateColor = ReportPreferencesPanel.isUseReportAlternateColor();

    if (header.size() > 0) {
      HSSFRow row = sheet.createRow(rowIndex++);
      row.createCell(0);
      row.getCell(0).setCellValue(header.get(0).toString());
      row.getCell(0).setCellStyle(buildCellStyle(Color.black, Color.white, false, true));
      // POI column widths are in 1/256ths of a character, so the label column is about 31
      // characters wide and each later column, set to 4000, about 15.
      sheet.setColumnWidth(0, 8000);

      for (int i = 1; i < header.size(); i++) {
        Color colColor = Color.black;
        row.createCell(i);

        // An IdentifiedLabel header links to its query URL and keeps black text. A Query header
        // takes the query's own color. Any other object leaves the cell with no value but still
        // gives it a style.
        if (header.get(i) instanceof IdentifiedLabel) {
          URL cellLink = SearchEngineRegistry.getQueryUrl(
              ((IdentifiedLabel) header.get(i)).getId());
          row.getCell(i).setCellValue(header.get(i).toString());
          if (hyperlinksEnabled) {
            row.getCell(i).setHyperlink(ReportUtils.createHyperlink(cellLink.toString()));
          }
        } else if (header.get(i) instanceof Query) {
          row.getCell(i).setCellValue(header.get(i).toString());
          colColor = ((Query) header.get(i)).GetColor();
        }
        row.getCell(i).setCellStyle(buildCellStyle(colColor, Color.white, true, true));
        sheet.setColumnWidth(i, 4000);
      }
    }

    // Data rows are written only when the first row has at least one cell, and that row's size
    // sets the column count for every row.
    if (tableData.size() > 0 && ((Vector) tableData.get(0)).size() > 0) {
      for (int i = 0; i < tableData.size(); i++) {
        HSSFRow row = sheet.createRow(rowIndex++);
        row.createCell(0);

        // Shading falls on odd indices. With four rows and the preference on, rows 1 and 3 get the
        // alternate color and rows 0 and 2 stay white.
        boolean hasAlternateColor = alternateColor && ((i % 2) == 1);
        Color alternateBackgroundColor = Color.white;

        if (hasAlternateColor) {
          alternateBackgroundColor = ReportPreferencesPanel.getReportAlternateColor();
        }
        // The row label is written left-aligned and linked when it is an IdentifiedLabel, or
        // centered in the query's color when it is a Query.
        if (((Vector) tableData.get(i)).get(0) instanceof IdentifiedLabel) {
          URL cellLink = SearchEngineRegistry.getQueryUrl(
              ((IdentifiedLabel) ((Vector) tableData.get(i)).get(0)).getId());
          row.getCell(0).setCellValue(((Vector) tableData.get(i)).get(0).toString());

          if (hyperlinksEnabled) {
            row.getCell(0).setHyperlink(ReportUtils.createHyperlink(cellLink.toString()));
          }
          row.getCell(0).setCellStyle(
              buildCellStyle(Color.black, alternateBackgroundColor, false, false));
        } else if (((Vector) tableData.get(i)).get(0) instanceof Query) {
          Color colColor = ((Query) ((Vector) tableData.get(i)).get(0)).GetColor();

          row.getCell(0).setCellValue(((Vector) tableData.get(i)).get(0).toString());
          row.getCell(0).setCellStyle(
              buildCellStyle(colColor, alternateBackgroundColor, true, false));
        }

        for (int j = 1; j < ((Vector) tableData.get(0)).size(); j++) {
          row.createCell(j);
          Color c = Color.black;

          // In invert mode rows carry IdentifiedLabels and columns Queries, so text stays black.
          // Otherwise the row's Query color is used, which requires every row label to be a Query.
          if (invert) {
            c = Color.black;
          } else {
            c = ((Query) ((Vector) tableData.get(i)).get(0)).GetColor();
          }
          PositionChange pos = (PositionChange) ((Vector) tableData.get(i)).get(j);
          Object rank = (pos == null) ? null : pos.getCurrentRank();

          if (rank != null) {
            if (((Long) rank).longValue() >= 1000) {
              rank = numberFormat.format(rank);
            }
          }
          Object delta = (pos == null) ? null : pos.getDifference();
          if (delta != null) {
            if (((Long) delta).longValue() >= 1000) {
              delta = numberFormat.format(delta);
            }
          }

          URL cellSearchPageLink = null;
          // The search-page link pairs the label id with the query, taking each from whichever
          // side holds it in the current layout, and always targets page 1.
          if (invert) {
            cellSearchPageLink = ReportUtils.getSearchPageUrl(
                ((IdentifiedLabel) ((Vector) tableData.get(i)).get(0)).getId().intValue(),
                (Query) header.get(j), 1);
          } else {
            cellSearchPageLink = ReportUtils.getSearchPageUrl(
                ((IdentifiedLabel) header.get(j)).getId().intValue(),
                (Query) ((Vector) tableData.get(i)).get(0), 1);
          }
          rank = (rank == null) ? " " : rank;
          delta = (delta == null) ? " " : delta;

          // The cell is filled when its PositionChange exists and is enabled, or exists and is
          // disabled while the competition-not-match preference is on. A null entry always gives
          // an empty cell.
          if (pos != null
              && ((ReportPreferencesPanel.isCompetitionNotMatch() && !pos.getEnabled()) || (pos
                  .getEnabled()))) {
            row.getCell(j).setCellValue(((Vector) tableData.get(i)).get(j).toString());
            if (hyperlinksEnabled) {
              row.getCell(j).setHyperlink(ReportUtils.createHyperlink(cellSearchPageLink.toString()));
            }
          } else {
            row.getCell(j).setCellValue("");
          }

          row.getCell(j).setCellStyle(
              buildCellStyle(c, alternateBackgroundColor, true, false));
        }
      }
    }
    // Skips one blank row, then writes the summary table's rows 0 and 1 as a heading row and a
    // value row. If rowIndex is 10 after the data, they go to rows 11 and 12 and the cursor moves
    // to 14, leaving row 13 blank.
    if (showSummary) {
      rowIndex = rowIndex + 1;
      HSSFRow row = sheet.createRow(rowIndex);
      HSSFRow row1 = sheet.createRow(++rowIndex);

      for (int i = 0; i < summary.getColumnCount(); i++) {
        row.createCell(i).setCellValue(summary.getValueAt(0, i).toString()); // headers
        row1.createCell(i).setCellValue(summary.getValueAt(1, i).toString());// data

        HSSFCellStyle s = row.getCell(i).getCellStyle();
        HSSFCellStyle s1 = row1.getCell(i).getCellStyle();

        s.setBorderBottom(HSSFCellStyle.BORDER_NONE);
        s.setBorderBottom(HSSFCellStyle.BORDER_NONE);
        s.setBorderBottom(HSSFCellStyle.BORDER_NONE);
        s.setBorderBottom(HSSFCellStyle.BORDER_NONE);
        s1.setBorderBottom(HSSFCellStyle.BORDER_NONE);
        s1.setBorderBottom(HSSFCellStyle.BORDER_NONE);
        s1.setBorderBottom(HSSFCellStyle.BORDER_NONE);
        s1.setBorderBottom(HSSFCellStyle.BORDER_NONE);

        s1.setAlignment(HSSFCellStyle.ALIGN_CENTER);
        s1.setAlignment(HSSFCellStyle.ALIGN_CENTER);

        s.setFont(ReportUtils.getCachedFont(workbook, (short) 0, false));
        s1.setFont(ReportUtils.getCachedFont(workbook, (short) 0, false));
      }
      rowIndex = rowIndex + 2;
    }
  }

  public void AddHeader() {
    ReportTemplate report = getReport();
    // Assigns the cursor rather than advancing it, so the row returned after the report header
    // becomes the starting point for writeTable and the footer.
    rowIndex = ReportUtils.writeSheetHeader(workbook, sheet, report, getProject());
  }

  public void AddNoDataMessage() {
    // Writes the filter summary from the current cursor and takes the returned row as the new
    // cursor.
    rowIndex = ReportUtils.writeFilterSummary(workbook, sheet, getReport(), rowIndex);
  }

  public void AddFooter() {
    ReportTemplate report = getReport();

    // When the report is saved without a prompt, ReportUtils.addNoDataMessage receives this writer
    // before the description rows are written.
    if (this.report.isSaveWithoutPrompt()) {
      ReportUtils.addNoDataMessage(this);
    }
    // Description rows start at the current cursor, which is not advanced afterwards.
    ReportUtils.writeDescriptionRows(sheet, report, rowIndex, workbook);
  }

  /**
   * A write failure is logged and set as the report's error. The sheet is cleared whether or not the write
   * succeeded.
   */
  public void Close() {
    FileOutputStream fileOut = null;
    try {
      fileOut = new FileOutputStream(report.prepareOutputFile());
      workbook.write(fileOut);
    } catch (IOException e) {
      String text = LocalizedStrings.format(bundle, "xls.document.error",
          getReport().getOutputFilePath());
      AbstractApplication.log(Level.INFO, text, e);
      report.setErrorMessage(text);
      report.setEmailReport(false);
    } finally {
      if (fileOut != null) {
        try {
          // A failure while closing is ignored, so it cannot hide a write error or stop the sheet
          // from being cleared.
          fileOut.close();
        } catch (IOException e) {
        }
      }
      clearSheet(sheet);
    }
  }

  private ReportTemplate getReport() {
    return (ReportTemplate) report.getReportSettings();
  }

  private Project getProject() {
    return (Project) report.getProject();
  }
}
