/*
 * Builds the current-rank report as an Excel workbook with Apache POI's HSSF classes and keeps it
 * in memory until Close writes it to the report's output file. rowIndex is the shared cursor.
 * AddHeader sets it past the sheet header. Each addChart call appends a query title row, a column
 * header row, one row per ranked URL and an optional summary, and AddFooter adds the bottom
 * visibility section and the description rows. Because AddHeader sets rowIndex outright and only
 * Close writes the file, the header has to come first and Close last. Cell styles are created on
 * demand and cached per palette color, so repeated rows reuse them.
 */
package com.evdevel.awebrank.reports.currentrank;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.AlexaRank;
import com.evdevel.awebrank.db.GoogleRank;
import com.evdevel.awebrank.db.MozRank;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.AbstractReportWriter;
import com.evdevel.awebrank.reports.NormalizedCellRange;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.util.LocalizedStrings;

import java.awt.Color;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.AbstractList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.jfree.chart.JFreeChart;

public class XlsReport extends AbstractReportWriter {

    private CurrentRankReportSection report;
    private ResourceBundle bundle;
    private HSSFSheet sheet;
    /**
     * Next free row on the sheet; the methods that write rows leave it pointing past them, and
     * ReportUtils helpers return the new value.
     */
    private int rowIndex;
    /**
     * One shared left-aligned and one shared right-aligned style for column header cells, each
     * created on first use by writeTextCell.
     */
    private HSSFCellStyle leftStyle;
    private HSSFCellStyle rightStyle;
    private HSSFWorkbook workbook;
    /**
     * The style maps are keyed by the Short palette index of the text color. Caching keeps the
     * number of cell styles in the workbook small, and the .xls format limits that number.
     */
    private HashMap plainLabelStyles;
    private HashMap linkStyles;
    private HashMap textStyles;
    /**
     * Stays -1 until getBorderColorIndex first resolves the alternate report color to a palette
     * index.
     */
    private short borderColor = -1;
    private HashMap plainStyles;
    /**
     * Bold styles are for highlighted rows; each Label map holds the right-aligned counterpart
     * used for non-text columns.
     */
    private HashMap boldStyles;
    private HashMap boldLabelStyles;
    /**
     * Alternate and highlight maps hold filled styles used on alternating rows when the alternate
     * color preference is on.
     */
    private HashMap alternateStyles;
    private HashMap alternateLabelStyles;
    private HashMap highlightStyles;
    private HashMap highlightLabelStyles;
    /**
     * Set once the visibility section has been written above the first query.
     */
    private boolean visibilityWritten;

    XlsReport(CurrentRankReportSection report) {
        this.report = report;
        workbook = new HSSFWorkbook();
        sheet = workbook.createSheet(this.report.getReportName());
        bundle = Application.getResourceBundle();
        // ReportUtils' font caches are cleared before any font is requested for this new workbook.
        ReportUtils.clearFontCaches();
    }

    @Override
    public void addChart(Integer engineId, Integer queryIndex, AbstractList rankList, JFreeChart chart) {
        ReportTemplate reportSettings = getReportOptions();
        // The visibility section goes at the top, once, when its position is 0, and rowIndex moves
        // past it. It is written even if the first query has no rows, because the empty-list
        // return comes after this block.
        if (!visibilityWritten && report.getItems() != null && reportSettings.getVisibilityPosition() == 0) {
            visibilityWritten = true;
            rowIndex = ReportUtils.writeExcelSection(report.getItems(), reportSettings, workbook, sheet, rowIndex, getBorderColorIndex());
        }
        // No title or header rows are written for a query without results.
        if (rankList == null || rankList.size() == 0) {
            return;
        }
        Query query = reportSettings.getQuery(queryIndex.intValue());
        writeQueryTitle(engineId, query);
        // write result records
        int num = 0;
        // num counts data rows, so rows 0, 2, 4 and so on are the ones eligible for the alternate
        // style.
        for (Iterator iterator = rankList.iterator(); iterator.hasNext();) {
            RankData rankData = (RankData)iterator.next();
            HSSFRow dataRow = sheet.createRow(rowIndex);
            // Values are written before styling because styleDataRow fetches the cells created
            // here with row.getCell and styles them.
            writeRankCells(rankData, dataRow);
            styleDataRow(rankData, dataRow, num++ % 2 == 0);
            // Column width is in units of 1/256 of a character, so 8000 is about 31 characters; it
            // is set again on every row.
            sheet.setColumnWidth((short)0, (short)8000);
            rowIndex++;
        }
        // create some space after the result
        HSSFRow dataRow = sheet.createRow(rowIndex);
        dataRow.createCell((short)0).setCellValue("");
        dataRow.getCell((short)0).getCellStyle().setBorderBottom(HSSFCellStyle.BORDER_NONE);
        rowIndex++;
        // write summary section
        if (reportSettings.isDisplayTableSummary()) {
            // The summary starts at rowIndex, and the cursor is then moved on by two rows.
            ReportUtils.writeSummarySheet(getReportOptions(), rankList, rowIndex, sheet, workbook, false);
            rowIndex++;
            rowIndex++;
        }
        // The row break goes after the last row written, so the next query starts on a new printed
        // page.
        if (reportSettings.isInsertPageBreak()) {
            sheet.setRowBreak(rowIndex - 1);
        }
    }

    private short getBorderColorIndex() {
        // The alternate color is read from the preferences once per writer; later changes are not
        // picked up.
        if (borderColor == -1) {
            borderColor = ReportUtils.getPaletteIndex(ReportPreferencesPanel.getReportAlternateColor());
        }
        return borderColor;
    }


    public void AddHeader() {
        ReportTemplate reportSettings = getReportOptions();
        // Sets rowIndex to the row after the sheet header, replacing any earlier position.
        rowIndex = ReportUtils.writeSheetHeader(workbook, sheet, reportSettings, getProject());
    }

    public void AddNoDataMessage() {
        // Filter summary rows are added at the cursor, which then moves past them.
        rowIndex = ReportUtils.writeFilterSummary(workbook, sheet, getReportOptions(), rowIndex);
    }

    public void AddFooter() {
        ReportTemplate reportSettings = getReportOptions();
        // Same choice as the text report: the no-data hook when saving without a prompt, otherwise
        // the bottom visibility section if its position is 1.
        if (report.isSaveWithoutPrompt()) {
            ReportUtils.addNoDataMessage(this);
        }
        if (!report.isSaveWithoutPrompt() && report.getItems() != null &&
                reportSettings.getVisibilityPosition() == 1) {
            rowIndex = ReportUtils.writeExcelSection(report.getItems(), reportSettings, workbook, sheet, rowIndex, getBorderColorIndex());
        }
        // Description rows are written last, starting at rowIndex; the cursor is not advanced
        // afterwards.
        ReportUtils.writeDescriptionRows(sheet, reportSettings, rowIndex, workbook);
    }

    /**
     * The workbook is built in memory and only goes to disk here. A write failure is logged and
     * set as the report's error, and the sheet is cleared in every case.
     */
    public void Close() {
        FileOutputStream outFileStream = null;
        try {
            // prepareOutputFile is called only here, after all rows have been built in memory.
            outFileStream = new FileOutputStream(report.prepareOutputFile());
            workbook.write(outFileStream);
        } catch (IOException ex) {
            String msg = LocalizedStrings.format(bundle, "xls.document.error", getReportOptions().getOutputFilePath());
            AbstractApplication.log(Level.INFO, msg, ex);
            report.setErrorMessage(msg);
            // The report is not e-mailed after a failed write.
            report.setEmailReport(false);
        } finally {
            if(outFileStream != null) {
                try {
                    // A failure while closing is ignored; any write error has already been
                    // recorded.
                    outFileStream.close();
                } catch (IOException e) { }
            }
            clearSheet(sheet);
        }
    }

    private ReportTemplate getReportOptions() {
        return (ReportTemplate) report.getReportSettings();
    }

    private Project getProject() {
        return (Project) report.getProject();
    }

    /**
     * Writes the query title row followed by the column header row.
     */
    private void writeQueryTitle(int engineId, Query query) {
        // add the number of competing pages (if that option is set)
        String nrOfPages = "";
        ReportTemplate reportSettings = getReportOptions();
        // With the no-results option, a positive competing-page count is appended to the title in
        // parentheses. A zero count or any exception, such as a null count, leaves it off.
        if(reportSettings.isNoResults()){
            try {
                Long noPages = getReportOptions().getCompetition(engineId, query.GetID());
            if(noPages.longValue() > 0){
                nrOfPages = " (" + ReportUtils.formatNumber(noPages, ",") + ")";
            }
        }
            catch (Exception p) {
                nrOfPages = "";
            }
        }
        HSSFRow row = sheet.createRow(rowIndex);
        // The query title uses the query's own color only in a color report; otherwise it is
        // black.
        Color queryColor = Color.BLACK;
        if (reportSettings.isColor()) {
            queryColor = query.GetColor();
        }
        String queryString = Application.GetQueryPrintableDisplay(query);
        writeTitleCell(row, queryString + nrOfPages, (short)0, HSSFCellStyle.ALIGN_LEFT, queryColor);
        // The title spans cells 0 to 2. The engine name starts at cell 3 and spans to cell n for n
        // selected columns, which is the last data column; for example, 5 columns merge cells 3 to
        // 5.
        sheet.addMergedRegion(new NormalizedCellRange(rowIndex, (short)0, rowIndex, (short)2));

        writeTitleCell(row, SearchEngineRegistry.getInstance().getDisplayNameById(engineId), (short)3, HSSFCellStyle.ALIGN_RIGHT, Color.BLACK);
        int [] clNo = getReportOptions().getSelectedColumns();
        sheet.addMergedRegion(new NormalizedCellRange(rowIndex, (short)3, rowIndex, (short)clNo.length));
        // fill in blank cells
        for (int cellIndex = 1; cellIndex < clNo.length; cellIndex ++) {
            if (cellIndex == 3) {
                continue;
            }
            writeTitleCell(row, "", (short)cellIndex, HSSFCellStyle.ALIGN_LEFT, Color.BLACK);
        }
        rowIndex++;
        row = sheet.createRow(rowIndex);
        writeTextCell(row, LocalizedStrings.format(bundle, "cr.url"), (short)0, HSSFCellStyle.ALIGN_LEFT);
        if (clNo.length>0) {
            int num = 0;
            // Headers are placed right to left, in the same way as the data cells in
            // writeRankCells, so selected column i lands in cell i+1. Title and description (types
            // 11 and 12) are left aligned and the others right aligned.
            for (int columnIndex = clNo.length - 1; columnIndex >= 0; columnIndex--) {
                int colType = clNo[columnIndex];
                writeTextCell(row, ReportUtils.getColumnHeader(colType, reportSettings), (short)(clNo.length-num), colType==11 || colType ==12?HSSFCellStyle.ALIGN_LEFT : HSSFCellStyle.ALIGN_RIGHT);
                num++;
            }
        }
        rowIndex++;
    }

    /**
     * Writes a title cell in the given color and turns it into a hyperlink when its text contains
     * "://".
     */
    private void writeTitleCell(HSSFRow row, String value, short cellNo, short alignment, Color color) {
        HSSFCell cellItem = ReportUtils.getOrCreateCell(row, cellNo);
        cellItem.setCellValue(value);
        if (value.indexOf("://") != -1) {
            cellItem.setHyperlink(ReportUtils.createHyperlink(value));
        }
        Short paletteIndex = ReportUtils.getPaletteIndex(color);
        HSSFCellStyle style = null;
        // Left-aligned styles are looked up by palette index in linkStyles, or in textStyles when
        // linkStyles does not exist yet. When no style is found, a new one is built and cached.
        if (alignment == HSSFCellStyle.ALIGN_LEFT) {
            if (linkStyles != null) {
                style = (HSSFCellStyle)linkStyles.get(paletteIndex);
            } else if (textStyles != null) {
                style = (HSSFCellStyle)textStyles.get(paletteIndex);
            }
        }
        if (style == null) {
            if (alignment == HSSFCellStyle.ALIGN_LEFT) {
                // Title styles pass transparent as true and applyFill as false, so createStyle
                // gives them neither borders nor a fill.
                style = createStyle(HSSFCellStyle.ALIGN_LEFT, ReportUtils.getPaletteIndex(color), false, false, true);
                if (linkStyles == null) {
                    linkStyles = new HashMap();
                }
                linkStyles.put(paletteIndex, style);
            } else {
                style = createStyle(HSSFCellStyle.ALIGN_RIGHT, ReportUtils.getPaletteIndex(color), false, false, true);
                if (textStyles == null) {
                    textStyles = new HashMap();
                }
                textStyles.put(paletteIndex, style);
            }
        }
        row.getCell(cellNo).setCellStyle(style);
    }

    /**
     * Writes a column header cell; its value becomes a hyperlink when it contains "://".
     */
    private void writeTextCell(HSSFRow row, String value, short cellNo, short alignment) {
        HSSFCell cellItem = ReportUtils.getOrCreateCell(row, cellNo);
        cellItem.setCellValue(value);
        if (value.indexOf("://") != -1) {
            cellItem.setHyperlink(ReportUtils.createHyperlink(value));
        }
        HSSFCellStyle style = null;
        if (alignment == HSSFCellStyle.ALIGN_RIGHT) {
            if (rightStyle == null) {
                rightStyle = workbook.createCellStyle();
                rightStyle.setAlignment(alignment);
                // A double border on top and bottom frames the column header row. Only one left
                // and one right style exist, shared by every header cell.
                rightStyle.setBorderBottom(HSSFCellStyle.BORDER_DOUBLE);
                rightStyle.setBorderTop(HSSFCellStyle.BORDER_DOUBLE);
            }
            style = rightStyle;
        } else {
            if (leftStyle == null) {
                leftStyle = workbook.createCellStyle();
                leftStyle.setAlignment(alignment);
                leftStyle.setBorderBottom(HSSFCellStyle.BORDER_DOUBLE);
                leftStyle.setBorderTop(HSSFCellStyle.BORDER_DOUBLE);
            }
            style = leftStyle;
        }
        // The shared style is given the cached non-bold font for palette index 0 on every call.
        HSSFFont font = ReportUtils.getCachedFont(workbook, (short)0, false);
        style.setFont(font);
        
        row.getCell(cellNo).setCellStyle(style);
    }

    /**
     * Builds a new workbook style with a cached font in the given color and weight.
     */
    private HSSFCellStyle createStyle(short alignment, short color, boolean bold, boolean applyFill, boolean transparent) {
        HSSFCellStyle cellStyle = workbook.createCellStyle();
        cellStyle.setFont(ReportUtils.getCachedFont(workbook, color, bold));
        cellStyle.setAlignment(alignment);
        // Without the alternate color preference, non-transparent styles get black borders on all
        // four sides: thin when the Excel border preference is on, none otherwise. In every other
        // case only applyFill adds anything: a solid fill in the alternate color.
        boolean outlineReport = !ReportPreferencesPanel.isUseReportAlternateColor();
        if (outlineReport && !transparent) {
            short blackIndex = ReportUtils.getPaletteIndex(Color.BLACK);
            short style = ReportPreferencesPanel.isExcelBorder() ? HSSFCellStyle.BORDER_THIN : HSSFCellStyle.BORDER_NONE;
            cellStyle.setBorderTop(style);
            cellStyle.setBorderBottom(style);
            cellStyle.setBorderLeft(style);
            cellStyle.setBorderRight(style);
            cellStyle.setTopBorderColor(blackIndex);
            cellStyle.setBottomBorderColor(blackIndex);
            cellStyle.setLeftBorderColor(blackIndex);
            cellStyle.setRightBorderColor(blackIndex);
        } else {
            if (applyFill) {
                cellStyle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
                cellStyle.setFillForegroundColor(getBorderColorIndex());
            }
        }
        return cellStyle;
    }

    /**
     * Writes the URL and the values of the selected columns into the row,
     * filling the columns from right to left.
     */
    private void writeRankCells(RankData rankData, HSSFRow row) {
        // Cell 0 shows the display string but links to the rank's URL.
        HSSFCell cellItem = ReportUtils.getOrCreateCell(row, (short)0);
        cellItem.setCellValue(rankData.GetDisplayString());
        cellItem.setHyperlink(ReportUtils.createHyperlink(rankData.GetURL()));
        int num = 0;
        int[] selectedColumns = getReportOptions().getSelectedColumns();
        // With no selected columns, only the URL cell is written.
        if (selectedColumns == null || selectedColumns.length == 0) {
            return;
        }
        // index = n - num, where num counts the cells already written from the right. Example:
        // columns {0, 5, 11} put type 11 in cell 3, type 5 in cell 2 and type 0 in cell 1, so
        // column i lands in cell i+1.
        for (int iColumn = selectedColumns.length - 1; iColumn >= 0; iColumn--) {
            int colType = selectedColumns[iColumn];
            int index = selectedColumns.length - num;
            switch(colType){
                case 0:
                    ReportUtils.getOrCreateCell(row, (short)index).setCellValue(ReportUtils.formatIndex(rankData.GetPosition()));
                    num++;
                    break;
                case 1:
                    ReportUtils.getOrCreateCell(row, (short)index).setCellValue(ReportUtils.formatIndex(rankData.GetPrevPosition()));
                    num++;
                    break;
                case 2:
                    ReportUtils.getOrCreateCell(row, (short)index).setCellValue(ReportUtils.rankChangeSymbol(
                            rankData.GetPrevPosition(), rankData.GetPosition()));
                    num++;
                    break;
                case 3:
                    ReportUtils.getOrCreateCell(row, (short)index).setCellValue(ReportUtils.formatIndex(rankData.GetPage()));
                    num++;
                    break;
                case 4:
                    ReportUtils.getOrCreateCell(row, (short)index).setCellValue(ReportUtils.formatIndex(rankData.GetBest()));
                    num++;
                    break;
                case 5:
                    // Rank types 5, 6, 13 and 14 are formatted from their rank objects with
                    // formatPageRank2.
                    GoogleRank googleRank = rankData.GetGooglePageRank();
                    ReportUtils.getOrCreateCell(row, (short)index).setCellValue(ReportUtils.formatPageRank2(googleRank));
                    num++;
                    break;
                case 6:
                    AlexaRank alexaRank = rankData.GetAlexaPageRank();
                    ReportUtils.getOrCreateCell(row, (short)index).setCellValue(ReportUtils.formatPageRank2(alexaRank));
                    num++;
                    break;
                case 11:
                    ReportUtils.getOrCreateCell(row, (short)(selectedColumns.length - num)).setCellValue(rankData.GetURLTitle());
                    num++;
                    break;
                case 12:
                    ReportUtils.getOrCreateCell(row, (short)index).setCellValue(rankData.GetURLDescription());
                    num++;
                    break;
                case 13:
                    MozRank mozRank = rankData.GetMozPageRank();
                    ReportUtils.getOrCreateCell(row, (short)index).setCellValue(ReportUtils.formatPageRank2(mozRank));
                    num++;
                    break;
                case 14:
                    MozRank domainRank = rankData.GetDomainMozRank();
                    ReportUtils.getOrCreateCell(row, (short)index).setCellValue(ReportUtils.formatPageRank2(domainRank));
                    num++;
                    break;
            }
        }
    }

    /**
     * Picks a left-aligned and a right-aligned style from one of four cache pairs and applies them
     * to the row's cells.
     */
    private void styleDataRow(RankData rankData, HSSFRow row, boolean alternateRow) {
        HSSFCellStyle style = null;
        HSSFCellStyle labelStyle = null;
        Color color = null;
        // The text color is the URL's own color in a color report and black otherwise.
        if (getReportOptions().isColor()) {
            color = rankData.GetURLColor();
        } else {
            color = Color.BLACK;
        }
        short colorPaletteIndex = ReportUtils.getPaletteIndex(color);
        Short key = new Short(colorPaletteIndex);
        // Highlighted rows get the bold variants.
        boolean isHighlighted = ReportUtils.isOverviewHighlighted(rankData, getReportOptions());
        // Filled alternate styles are used only when the preference is on and the row is number 0,
        // 2, 4 and so on; all other rows get unfilled plain or bold styles.
        if (ReportPreferencesPanel.isUseReportAlternateColor() && alternateRow) {
            // use report alternate color for every other result
            if (!isHighlighted) {
                if (alternateStyles != null) {
                    style = (HSSFCellStyle)alternateStyles.get(key);
                }
                if (alternateLabelStyles != null) {
                    labelStyle = (HSSFCellStyle)alternateLabelStyles.get(key);
                }
                // Both styles are rebuilt and replaced when either one is missing from its map.
                if (style == null || labelStyle == null) {
                    style = createStyle(HSSFCellStyle.ALIGN_LEFT, colorPaletteIndex, false, alternateRow, false);
                    if (alternateStyles == null) {
                        alternateStyles = new HashMap();
                    }
                    alternateStyles.put(key, style);

                    labelStyle = createStyle(HSSFCellStyle.ALIGN_RIGHT, colorPaletteIndex, false, alternateRow, false);
                    if (alternateLabelStyles == null) {
                        alternateLabelStyles = new HashMap();
                    }
                    alternateLabelStyles.put(key, labelStyle);
                }
            } else {
                if (highlightStyles != null) {
                    style = (HSSFCellStyle)highlightStyles.get(key);
                }
                if (highlightLabelStyles != null) {
                    labelStyle = (HSSFCellStyle)highlightLabelStyles.get(key);
                }
                if (style == null || labelStyle == null) {
                    style = createStyle(HSSFCellStyle.ALIGN_LEFT, colorPaletteIndex, true, alternateRow, false);
                    if (highlightStyles == null) {
                        highlightStyles = new HashMap();
                    }
                    highlightStyles.put(key, style);

                    labelStyle = createStyle(HSSFCellStyle.ALIGN_RIGHT, colorPaletteIndex, true, alternateRow, false);
                    if (highlightLabelStyles == null) {
                        highlightLabelStyles = new HashMap();
                    }
                    highlightLabelStyles.put(key, labelStyle);
                }
            }
        } else {
            if (!isHighlighted) {
                if (plainStyles != null) {
                    style = (HSSFCellStyle)plainStyles.get(key);
                }
                if (plainLabelStyles != null) {
                    labelStyle = (HSSFCellStyle)plainLabelStyles.get(key);
                }
                if (style == null || labelStyle == null) {
                    style = createStyle(HSSFCellStyle.ALIGN_LEFT, colorPaletteIndex, false, false, false);
                    if (plainStyles == null) {
                        plainStyles = new HashMap();
                    }
                    plainStyles.put(key, style);

                    labelStyle = createStyle(HSSFCellStyle.ALIGN_RIGHT, colorPaletteIndex, false, false, false);
                    if (plainLabelStyles == null) {
                        plainLabelStyles = new HashMap();
                    }
                    plainLabelStyles.put(key, labelStyle);
                }
            } else {
                if (boldStyles != null) {
                    style = (HSSFCellStyle)boldStyles.get(key);
                }
                if (boldLabelStyles != null) {
                    labelStyle = (HSSFCellStyle)boldLabelStyles.get(key);
                }
                if (style == null || labelStyle == null) {
                    style = createStyle(HSSFCellStyle.ALIGN_LEFT, colorPaletteIndex, true, false, false);
                    if (boldStyles == null) {
                        boldStyles = new HashMap();
                    }
                    boldStyles.put(key, style);
                    labelStyle = createStyle(HSSFCellStyle.ALIGN_RIGHT, colorPaletteIndex, true, false, false);
                    if (boldLabelStyles == null) {
                        boldLabelStyles = new HashMap();
                    }
                    boldLabelStyles.put(key, labelStyle);
                }
            }
        }
        // Cell 0 and the title or description cells take the left style, and every other data cell
        // takes the right-aligned label style. Cell c holds selected column c-1.
        row.getCell(0).setCellStyle(style);
        int clNo = getReportOptions().getSelectedColumns().length + 1;
        int []clTypes = getReportOptions().getSelectedColumns();
        for (int cellIndex = 1; cellIndex < clNo; cellIndex ++) {
            if (clTypes[cellIndex - 1] == 11 || clTypes[cellIndex - 1] == 12) {
                row.getCell((short)cellIndex).setCellStyle(style);
            } else {
                row.getCell((short)cellIndex).setCellStyle(labelStyle);
            }
        }
    }


}
