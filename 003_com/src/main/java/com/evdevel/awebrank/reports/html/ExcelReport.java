package com.evdevel.awebrank.reports.html;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.DomainPage;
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
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.jfree.chart.JFreeChart;

/**
 * Excel Report Writer that uses the Apache POI Excel API library.
 * This plugs into the framework provided by AbstractReportWriter and implements the
 * creation of an Excel based report in 2003 format.
 */
public class ExcelReport extends AbstractReportWriter {

    private SeRankReport report;
    private HSSFWorkbook workbook;
    private HSSFSheet sheet;
    private int currentRow;
    /**
     * Hold HSSFCellStyle objects in a "cache" for each type of cell
     * style needed by the report -> no need to re-create them.
     */

    private HashMap plainStyles;
    private HashMap plainBorderStyles;
    private HashMap boldStyles;
    private HashMap boldBorderStyles;
    private HashMap highlightStyles;
    private HashMap highlightBorderStyles;
    private HashMap boldHighlightStyles;
    private HashMap boldHighlightBorderStyles;
    private HSSFCellStyle leftLabelStyle;
    private HSSFCellStyle rightLabelStyle;
    private ResourceBundle messages;
    private int urlColumn;;

    /**
     * Make sure that visibility is only written once to the document.
     */
    private boolean visibilityWritten;


    /**
     * Construct the report writer.
     * @param report parent report object that creates and feeds the writer.
     */
    ExcelReport(SeRankReport report) {
        this.report = report;
        workbook = new HSSFWorkbook();
        sheet = workbook.createSheet(this.report.getReportName());
        messages = Application.getResourceBundle();
        urlColumn = -1;
        ReportUtils.clearFontCaches(); // ensure fresh font cache

    }


    @Override
    public void addChart(Integer queryId, Integer pageId, AbstractList data, JFreeChart chart) {
        ReportTemplate settings = getSettings();
        // visibility position 0: at the start of the report
        if (!visibilityWritten &&
                report.getItems() != null &&
                settings.getVisibilityPosition() == 0) {
            visibilityWritten = true;

            // insert visibility section first
            currentRow = ReportUtils.writeExcelSection(report.getItems(), settings,
                    workbook, sheet, currentRow, getFillColor());
        }

        if (data == null || data.size() == 0){
            return;
        }
               
        Query query = getSettings().getQuery(queryId.intValue());
        
        writeQueryHeader(getSettings().getDomainPage(pageId), query);

        int recordNo = 0;

        // Widths are in 1/256 of a character, so 8000 is about 31 characters for the engine name
        // and text column.
        sheet.setColumnWidth(0, 8000);
        // Before any header sets urlColumn this falls back to column 1; later calls use the column
        // found by the previous header or row.
        sheet.setColumnWidth(getUrlColumn(), 8000);
        for (Iterator i = data.iterator(); i.hasNext();) {
            RankData rk = (RankData)i.next();
            
            // write out the actual row data
            HSSFRow row = sheet.createRow(currentRow);
            // write out data for a single row
            writeRankRow(rk, row);            
            // Alternates rows by position in this query's list: even rows (0, 2, ...) get the fill
            // color when the alternate-color preference is on.
            styleRankRow(rk, row, recordNo++ % 2 == 0);
            currentRow++;
        }

        // write a row without the bottom border
        HSSFRow row = sheet.createRow(currentRow);
        row.createCell(0).setCellValue("");
        // Uses the style set on the empty cell; getOrCreateCell is not used here, so this relies
        // on the row's cell 0 having a style.
        row.getCell(0).getCellStyle().setBorderBottom(HSSFCellStyle.BORDER_NONE);
        currentRow++;

        if (settings.isDisplayTableSummary()){
            ReportUtils.writeSummarySheet(settings, data,
                    currentRow, sheet, workbook, false);
            this.currentRow++;  // add some spaces after summary
            this.currentRow++;
        }

        if (settings.isInsertPageBreak()){
            // Breaks after the last row written, which is the blank spacing row when a summary was
            // written.
            sheet.setRowBreak(currentRow - 1);
        }
    }


    public void AddHeader() {
        currentRow = ReportUtils.writeSheetHeader(workbook, sheet, getSettings(), getProject());
    }


    public void AddNoDataMessage() {
        // write out a no data message
        currentRow = ReportUtils.writeFilterSummary(workbook, sheet, getSettings(), currentRow);
    }


    public void AddFooter() {
        ReportTemplate settings = getSettings();

        // write out a 'no data' message if needed
        if (report.isSaveWithoutPrompt()){
            ReportUtils.addNoDataMessage(this);
        }

        // visibility position 1: at the end of the report
        if (!report.isSaveWithoutPrompt() &&
                report.getItems() != null &&
                settings.getVisibilityPosition() == 1) {
            currentRow = ReportUtils.writeExcelSection(report.getItems(), settings,
                    workbook, sheet, currentRow, getFillColor());
        }
        ReportUtils.writeDescriptionRows(sheet, settings, currentRow, workbook);
    }


    public void Close() {
        ReportTemplate settings = getSettings();
        FileOutputStream fis = null;
        try {
            fis = new FileOutputStream(report.prepareOutputFile());
            workbook.write(fis);
        } catch (IOException e) {
            // A write failure is logged and passed on to the report, which then shows the error.
            String message = LocalizedStrings.format(messages,
                    "xls.document.error",  settings.getOutputFilePath());
            AbstractApplication.log(Level.SEVERE, message, e);
            report.setErrorMessage(message);
            report.setEmailReport(false);
        } finally {
            if (fis != null){
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
            // clear the current worksheet to be ready to create a new one
            clearSheet(sheet);
        }
    }

    /**
     * Return the settings of the parent report.
     *
     * @return the report settings.
     */
    private ReportTemplate getSettings() {
        return (ReportTemplate)report.getReportSettings();
    }


    private int getUrlColumn() {
        // -1 means no URL column has been placed yet.
        if (urlColumn == -1){
            return 1;
        }
        return urlColumn;
    }


    /**
     * Palette index of the report alternate color used as fill color,
     * looked up once and cached.
     */
    private short fillColorIndex = -1;
    private short getFillColor(){
        // -1 marks that the palette index has not been looked up; the preference color is read
        // only once per writer.
        if (fillColorIndex == -1){
            fillColorIndex = ReportUtils.getPaletteIndex(ReportPreferencesPanel.getReportAlternateColor());
        }
        return fillColorIndex;
    }


    /**
     * Return the current project associated with the report. 
     * @return Return the current project associated with the report.
     */
    private Project getProject(){
        return (Project)report.getProject();
    }


    /**
     * Write out the query header of the report.
     * 2 rows, 1st row holds the query keyword and the page;  2nd row holds
     * the search engine names and column heading (rank, change etc).
     */
    private void writeQueryHeader(DomainPage page, Query query) {
        String queryLabel = Application.GetQueryPrintableDisplay(query);
        String pageLabel = (page != null) ? page.toString() : "";

        // create the row that will contain the Seach engine and query
        // keyword information - labels for the query content
        HSSFRow row = sheet.createRow(currentRow);
        ReportTemplate settings = getSettings();
        Color queryColor = ReportUtils.getQueryColor(settings, query);
        Color pageColor = ReportUtils.getPageColor(settings, page);

        writeCell(row, queryLabel, 0, HSSFCellStyle.ALIGN_LEFT, queryColor);

        // now merge the 3 cells under the query keyword column
        sheet.addMergedRegion(new NormalizedCellRange(currentRow, 0, currentRow, 2));

        // write out the page header label
        writeCell(row, pageLabel, 4, HSSFCellStyle.ALIGN_RIGHT, pageColor);

        boolean bIncludeSEPosition = settings.isNoResults();

        // now span the page cell across all remaining columns ...
        int[] columns = settings.getSelectedColumns();
        // Total data column count; the last selected column lands at index nCols, so with 3
        // columns and the position column on, data occupies 2..4 (3 at nCols - 1 down to nCols - 3
        // is written as 4, 3, 2).
        int nCols = (columns == null ? 0 : columns.length) + ((bIncludeSEPosition) ? 1 : 0);

        // Spans the page label from column 4 to nCols; when nCols is below 4 the range is
        // reversed, and NormalizedCellRange is given the corners as they are.
        sheet.addMergedRegion(new NormalizedCellRange(currentRow, 4, currentRow, nCols));

        currentRow++;

        // create the row that will contain the column headings (labels for the data columns)
        row = sheet.createRow(currentRow);

        writeLabelCell(row, LocalizedStrings.getString(messages, "cr.se"), 0, HSSFCellStyle.ALIGN_LEFT);

        // if we need to write out the search engine position add its header
        int nColIndex = 0;
        if (bIncludeSEPosition) {
            String sePositionHeading = LocalizedStrings.getString(messages, "googleimport.competition");
            writeLabelCell(row, sePositionHeading, 1, HSSFCellStyle.ALIGN_LEFT);
        }

        if (columns != null) {
            // Columns are walked from last to first and placed from nCols leftwards, so the first
            // selected column ends up nearest the label column; writeRankRow uses the same order
            // so headers and values line up.
            for (int i = columns.length - 1; i >= 0; i--) {
                int col = columns[i];
                int alignment;
                alignment = HSSFCellStyle.ALIGN_RIGHT;

                // URL (5), URL title (9) and URL description (10) are left aligned
                if (col == 5 || 
                    col == 9 || 
                    col == 10) {
                    alignment = HSSFCellStyle.ALIGN_LEFT;
                    // Remembers the highest-index text column in the header so the second
                    // column-width setting in writeData lands on it; it is overwritten again by
                    // writeRankRow for the URL column.
                    urlColumn = nCols - nColIndex;
                }

                String label = ReportUtils.getColumnHeader(col, settings);
                writeLabelCell(row, label, nCols - nColIndex, (short)alignment);
                nColIndex++;
            }
        }
        // Fills any columns between the label area and the first written header with empty
        // bordered cells; nEnd keeps index 1 free when the position column holds its own heading.
        padRow(row, nColIndex, nCols, bIncludeSEPosition ? 1 : 0);
        currentRow++;
    }


    /**
     * Write out a query header cell. Apply the headerColor.
     * @param row row to where the cell will be writen.
     * @param text String to be written in the new cell.
     * @param nColumnIndex column index where the cell is to be written.
     * @param alignment text alignment for the cell contents - the cell border is taken care of by this method.
     * @param headerColor highlight color of the cell
     */
    private void writeCell(HSSFRow row, String text, int nColumnIndex, short alignment, Color headerColor) {
        final HSSFCell cell = ReportUtils.getOrCreateCell(row, nColumnIndex);
        cell.setCellValue(text);
        // if url then make hyperlink
        if (text.indexOf("://") != -1) {
            cell.setHyperlink(ReportUtils.createHyperlink(text));
        }

        //---------- writing cell label & style
        final short fontColor = ReportUtils.getPaletteIndex(headerColor);

        HSSFCellStyle style = null;
        Short key = new Short(fontColor);

        // Left-aligned headers look first in the label cache and, only if that map is missing, in
        // the value cache; right-aligned headers always get a new style created and put in the
        // value cache.
        if (alignment == HSSFCellStyle.ALIGN_LEFT) {
            // look at the "query key" based style cache
            // query label boxes have no border -> use
            //    special query label table
            if (colorLabelStyles != null) {
                style = (HSSFCellStyle)colorLabelStyles.get(key);
            }else if (colorValueStyles != null) {
                style = (HSSFCellStyle)colorValueStyles.get(key);
            }
        }

        if (style == null) {
            if (alignment == HSSFCellStyle.ALIGN_LEFT) {
                style = createStyle(HSSFCellStyle.ALIGN_LEFT, fontColor, false, false, true);
                if (colorLabelStyles == null) {
                    colorLabelStyles = new HashMap();
                }
                colorLabelStyles.put(key, style);
            } else {
                style = createStyle(HSSFCellStyle.ALIGN_RIGHT, fontColor, false, false, true);
                if (colorValueStyles == null) {
                    colorValueStyles = new HashMap();
                }
                colorValueStyles.put(key, style);
            }
        }
        row.getCell(nColumnIndex).setCellStyle(style);     // assumes that the cell was already written before
    }

    /**
     * Write out a column header cell.
     * @param row row to where the cell will be writen.
     * @param text String to be written in the new cell.
     * @param nColumnIndex column index where the cell is to be written.
     * @param alignment text alignment for the cell contents - the cell border is taken care of by this method.
     */
    private void writeLabelCell(HSSFRow row, String text, int nColumnIndex, short alignment) {
        ReportUtils.getOrCreateCell(row, nColumnIndex).setCellValue(text);

        HSSFCellStyle style = null;

        // column heading boxes have a border ->
        //    use the generic label table
        if (alignment == HSSFCellStyle.ALIGN_RIGHT) {
            // the query header may be right aligned so use a different style
            if (rightLabelStyle == null) {
                rightLabelStyle = workbook.createCellStyle();
                rightLabelStyle.setAlignment(alignment);
                rightLabelStyle.setBorderBottom(HSSFCellStyle.BORDER_DOUBLE);
                rightLabelStyle.setBorderTop(HSSFCellStyle.BORDER_DOUBLE);
            }
            style = rightLabelStyle;
        } else {
            if (leftLabelStyle == null) {
                leftLabelStyle = workbook.createCellStyle();
                leftLabelStyle.setAlignment(alignment);
                leftLabelStyle.setBorderBottom(HSSFCellStyle.BORDER_DOUBLE);
                leftLabelStyle.setBorderTop(HSSFCellStyle.BORDER_DOUBLE);
            }
            style = leftLabelStyle;
        }
        row.getCell(nColumnIndex).setCellStyle(style);     // assumes that the cell was already written before
    }


    /**
     * Create and return a cell style with the desired characteristics
     * @param alignment horizontal alignment for the new style.
     * @param fontColor font color index (palette position)
     * @param bBold flag to indicate that the style must have bold emphasis.
     * @param bHighlight flag to signal if this is a highlighted cell
     * @param bLabel flag signalling that the style is for a label cell style
     * @return a new cell style object
     */
    private HSSFCellStyle createStyle(short alignment, short fontColor, boolean bBold, boolean bHighlight, boolean bLabel) {
        final HSSFCellStyle style = workbook.createCellStyle();
        style.setFont(ReportUtils.getCachedFont(workbook, fontColor, bBold));
        style.setAlignment(alignment);
        // Borders and fill are exclusive: with the alternate color off, non-label cells get black
        // borders (width from the border preference) and no fill; otherwise only highlighted cells
        // get the solid fill.
        final boolean useNoFillColor = !ReportPreferencesPanel.isUseReportAlternateColor();
        // borders are only used when the alternate color is off and
        // the style is not for a label cell
        if (useNoFillColor && !bLabel) {
            final short borderColor = ReportUtils.getPaletteIndex(Color.BLACK);
            // force Document border on or off depending on the display
            //     preference
            final short border = (short)(ReportPreferencesPanel.isExcelBorder() ? 1 : 0);
            style.setBorderTop(border);
            style.setBorderBottom(border);
            style.setBorderLeft(border);
            style.setBorderRight(border);

            style.setTopBorderColor(borderColor);
            style.setBottomBorderColor(borderColor);
            style.setLeftBorderColor(borderColor);
            style.setRightBorderColor(borderColor);
        } else {
            if (bHighlight) {
                style.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
                style.setFillForegroundColor(getFillColor());
            }
        }
        return style;
    }


    private HashMap colorLabelStyles;
    private HashMap colorValueStyles;

    /**
     * Write out a rank data row
     * @param rk
     * @param row HSSFRow to receive the cells
     */
    private void writeRankRow(RankData rk, HSSFRow row) {
        String seName = SearchEngineRegistry.getInstance().getSubEngineName(rk.GetSEId());
        final ReportTemplate settings = getSettings();

        ReportUtils.getOrCreateCell(row, 0).setCellValue(SearchEngineRegistry.getInstance().getDisplayName(seName));

        // is a separate cell needed for the position ?
        final boolean seParam = settings.isNoResults();

        if (seParam) {
            ReportUtils.getOrCreateCell(row, 1).setCellValue(ReportUtils.formatPositionLabel(settings, rk.GetSEId(), rk.GetAttachedQuery()
                .GetID(), false));
        }

        // position to write the next cell (going from right to left)
        int colPosition = 0;
        int[] columns = settings.getSelectedColumns();
        // Must match the nCols computed in writeQueryHeader so values fall under their headers.
        final int nCols = (columns == null ? 0 : columns.length) + ((seParam) ? 1 : 0);
        if (columns != null) {
            for (int i = columns.length - 1; i >= 0; i--) {
                switch (columns[i]) {
                case 0: { // position
                    ReportUtils.getOrCreateCell(row, nCols - colPosition).setCellValue(ReportUtils.formatIndex(rk.GetPosition()));
                    colPosition++;
                    break;
                }
                case 4: { // best
                    ReportUtils.getOrCreateCell(row, nCols - colPosition).setCellValue(ReportUtils.formatIndex(rk.GetBest()));
                    colPosition++;
                    break;
                }
                case 1: { // previous position
                    ReportUtils.getOrCreateCell(row, nCols - colPosition).setCellValue(ReportUtils.formatIndex(rk.GetPrevPosition()));
                    colPosition++;
                    break;
                }
                case 2: { // change
                    ReportUtils.getOrCreateCell(row, nCols - colPosition).setCellValue(ReportUtils.rankChangeSymbol(rk.GetPrevPosition(), rk
                            .GetPosition()));
                    colPosition++;
                    break;
                }
                case 3: { // page
                    ReportUtils.getOrCreateCell(row, nCols - colPosition).setCellValue(ReportUtils.formatIndex(rk.GetPage()));
                    colPosition++;
                    break;
                }
                case 9: { // URL title
                    ReportUtils.getOrCreateCell(row, nCols - colPosition).setCellValue(rk.GetURLTitle());
                    colPosition++;
                    break;
                }
                case 10: { // URL description
                    ReportUtils.getOrCreateCell(row, nCols - colPosition).setCellValue(rk.GetURLDescription());
                    colPosition++;
                    break;
                }
                case 5: { // URL
                    final HSSFCell cell = ReportUtils.getOrCreateCell(row, nCols - colPosition);
                    cell.setCellValue(rk.GetDisplayString());
                    cell.setHyperlink(ReportUtils.createHyperlink(rk.GetURL()));
                    // Records where the URL landed so the next table gives that column its width.
                    urlColumn = nCols - colPosition;
                    colPosition++;
                    break;
                }

                    default:
                    } // switch
                }
        }
        padRow(row, colPosition, nCols, (seParam ? 1 : 0));
    }


    /**
     * Write out empty cells  till one before the first data cell (leaves
     * space for SE position if enabled).
     * Used to place data right aligned when there are fewer cells than
     * columns in the report.
     * @param row   Row to pad data cells in
     * @param colPosition  Amount of data cells written
     * @param nCols  Total number of cells in row
     * @param nEnd   The column index of the last preceding col written to row.
     */
    private void padRow(HSSFRow row, int colPosition, int nCols, int nEnd) {
        // Writes bordered empty cells from the next free column down to just above nEnd; with
        // nCols 4, 2 written and nEnd 1, this fills column 2 only.
        while (nCols - colPosition > nEnd) {
            writeLabelCell(row, "", nCols - colPosition, HSSFCellStyle.ALIGN_RIGHT);
            colPosition++;
        }
    }


    /**
     * Apply cell style for the rank data row
     * @param rk RankData rank object that provides the data for the cells
     * @param row row which styles are used
     * @param bDoStyle flag signalling that the row gets the alternate fill color
     */
    private void styleRankRow(RankData rk, HSSFRow row, boolean bDoStyle) {
        HSSFCellStyle url = null;
        HSSFCellStyle label = null;
        HSSFCellStyle regular = null;

        final short blackIndex = ReportUtils.getPaletteIndex(Color.BLACK);
        final Short  colorIndex = new Short(blackIndex);
        Short urlColorIndex = colorIndex;
        Color pageColor = null;

        final ReportTemplate settings = getSettings();
        // With color output off every URL cell is black, so the URL style and the label style
        // share one cache entry.
        pageColor = settings.isColor() ? rk.GetURLColor() : Color.BLACK;

        urlColorIndex = new Short(ReportUtils.getPaletteIndex(pageColor));

        boolean bBoldLabel = ReportUtils.isOverviewHighlighted(rk, settings);

        // handle the case when the report outputs rows filled with the alternate color
        if (ReportPreferencesPanel.isUseReportAlternateColor() && bDoStyle) {
            if (!bBoldLabel) {
                if (highlightStyles != null) {
                    label = (HSSFCellStyle)highlightStyles.get(colorIndex);
                }
                if (highlightStyles != null) {
                    url = (HSSFCellStyle)highlightStyles.get(urlColorIndex);
                }
                if (highlightBorderStyles != null) {
                    regular = (HSSFCellStyle)highlightBorderStyles.get(colorIndex);
                }
                // The label style is recreated when either label or regular is missing, so both
                // caches are refilled together; the bold branches only check label.
                if (label == null || regular == null) {
                    label = createStyle(HSSFCellStyle.ALIGN_LEFT, blackIndex, false, bDoStyle, false);
                    if (highlightStyles == null) {
                        highlightStyles = new HashMap();
                    }
                    highlightStyles.put(colorIndex, label);
                }
                if (url == null) {
                    url = createStyle(HSSFCellStyle.ALIGN_LEFT, urlColorIndex.shortValue(), false, bDoStyle, false);
                    if (highlightStyles == null) {
                        highlightStyles = new HashMap();
                    }
                    highlightStyles.put(urlColorIndex, url);
                }
                if (regular == null) {
                    regular = createStyle(HSSFCellStyle.ALIGN_RIGHT, blackIndex, false, bDoStyle, false);
                    if (highlightBorderStyles == null) {
                        highlightBorderStyles = new HashMap();
                    }
                    highlightBorderStyles.put(colorIndex, regular);
                }
            } else {
                if (boldHighlightStyles != null) {
                    label = (HSSFCellStyle)boldHighlightStyles.get(colorIndex);
                }
                if (boldHighlightStyles != null) {
                    url = (HSSFCellStyle)boldHighlightStyles.get(urlColorIndex);
                }
                if (boldHighlightBorderStyles != null) {
                    regular = (HSSFCellStyle)boldHighlightBorderStyles.get(colorIndex);
                }
                if (label == null) {
                    label = createStyle(HSSFCellStyle.ALIGN_LEFT, blackIndex, true, bDoStyle, false);
                    if (boldHighlightStyles == null) {
                        boldHighlightStyles = new HashMap();
                    }
                    boldHighlightStyles.put(colorIndex, label);
                }
                if (url == null) {
                    url = createStyle(HSSFCellStyle.ALIGN_LEFT, urlColorIndex.shortValue(), true, bDoStyle, false);
                    if (boldHighlightStyles == null) {
                        boldHighlightStyles = new HashMap();
                    }
                    boldHighlightStyles.put(urlColorIndex, url);
                }
                if (regular == null) {
                    regular = createStyle(HSSFCellStyle.ALIGN_RIGHT, blackIndex, true, bDoStyle, false);
                    if (boldHighlightBorderStyles == null) {
                        boldHighlightBorderStyles = new HashMap();
                    }
                    boldHighlightBorderStyles.put(colorIndex, regular);
                }
            }
        } else {
            // handle the case when the row is not filled with the alternate color
            if (!bBoldLabel) {
                if (plainStyles != null) {
                    label = (HSSFCellStyle)plainStyles.get(colorIndex);
                }
                if (plainStyles != null) {
                    url = (HSSFCellStyle)plainStyles.get(urlColorIndex);
                }
                if (plainBorderStyles != null) {
                    regular = (HSSFCellStyle)plainBorderStyles.get(colorIndex);
                }
                if (label == null || regular == null) {
                    label = createStyle(HSSFCellStyle.ALIGN_LEFT, blackIndex, false, false, false);
                    if (plainStyles == null) {
                        plainStyles = new HashMap();
                    }
                    plainStyles.put(colorIndex, label);
                }

                if (url == null) {
                    url = createStyle(HSSFCellStyle.ALIGN_LEFT, urlColorIndex.shortValue(), false, false, false);
                    if (plainStyles == null) {
                        plainStyles = new HashMap();
                    }
                    plainStyles.put(urlColorIndex, url);
                }
                if (regular == null) {
                    regular = createStyle(HSSFCellStyle.ALIGN_RIGHT, blackIndex, false, false, false);
                    if (plainBorderStyles == null) {
                        plainBorderStyles = new HashMap();
                    }
                    plainBorderStyles.put(colorIndex, regular);
                }
            } else {
                // this is the case when bold label font is needed
                if (boldStyles != null) {
                    label = (HSSFCellStyle)boldStyles.get(colorIndex);
                }
                if (boldStyles != null) {
                    url = (HSSFCellStyle)boldStyles.get(urlColorIndex);
                }
                if (boldBorderStyles != null) {
                    regular = (HSSFCellStyle)boldBorderStyles.get(colorIndex);
                }
                if (label == null) {
                    label = createStyle(HSSFCellStyle.ALIGN_LEFT, blackIndex, true, false, false);
                    if (boldStyles == null) {
                        boldStyles = new HashMap();
                    }
                    boldStyles.put(colorIndex, label);
                }

                if (url == null) {
                    url = createStyle(HSSFCellStyle.ALIGN_LEFT, urlColorIndex.shortValue(), true, false, false);
                    if (boldStyles == null) {
                        boldStyles = new HashMap();
                    }
                    boldStyles.put(urlColorIndex, url);
                }
                if (regular == null) {
                    regular = createStyle(HSSFCellStyle.ALIGN_RIGHT, blackIndex, true, false, false);
                    if (boldBorderStyles == null) {
                        boldBorderStyles = new HashMap();
                    }
                    boldBorderStyles.put(colorIndex, regular);
                }
            } // bolding style
        } // regular rows handling

        row.getCell(0).setCellStyle(label);
        boolean bIncludeSEPosition = settings.isNoResults();
        if (bIncludeSEPosition) {
            row.getCell(1).setCellStyle(label);
        }

        int nEndCellIndex = row.getLastCellNum() - 1;
        int[] columns = settings.getSelectedColumns();
        // Index of the first selected column in the row: with 5 cells (last index 4) and 3 columns
        // this is 4 - 3 + 1 = 2, so colIndex maps cell i back to its entry in columns.
        int nUrlColumn = nEndCellIndex - (columns == null ? 0 : columns.length ) + 1;

        final int nStartIndex = bIncludeSEPosition ? 1 : 0;
        // set "regular cell style" for almost all cells
        for (int i = nEndCellIndex; i > nStartIndex; i--) {
            int colIndex = i - nUrlColumn;
            // URL (5), URL title (9) and URL description (10) cells use the url style
            if (columns == null || colIndex < 0 || colIndex >= columns.length || 
                    !(columns[colIndex] == 5 
                            || columns[colIndex] == 9 ||
                            columns[colIndex] == 10)) {
                row.getCell(i).setCellStyle(regular);
            } else {
                row.getCell(i).setCellStyle(url);
            }
        }
    }

}
