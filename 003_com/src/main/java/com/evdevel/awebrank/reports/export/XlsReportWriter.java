/*
 * Builds the top-sites report in memory as a one-sheet Excel workbook using Apache POI, and writes
 * it to the output file only in Close. rowIndex is the shared cursor for the sheet. AddHeader sets
 * it below the sheet header. Each addChart call appends a group (title row, column header row, one
 * row per result, a spacer and an optional summary). AddNoDataMessage and AddFooter write at the
 * current row. Cell styles are created lazily and cached in fields, and in maps keyed by palette
 * index, so rows with the same look reuse one style object. getRowStyle and getColoredStyle choose
 * among these styles by highlight, custom URL color, even or odd row, and the report preferences.
 */
package com.evdevel.awebrank.reports.export;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.AbstractReportWriter;
import com.evdevel.awebrank.reports.NormalizedCellRange;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.reports.topsites.CellData;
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

public class XlsReportWriter extends AbstractReportWriter
{
    /**
     * A single right-aligned style, shared by every cell written through writeCell.
     */
    private HSSFCellStyle headerStyle;
    /**
     * The four maps hold styles keyed by a Short palette index of the font color. colorStyles
     * serves unhighlighted rows and group titles, the Alt maps serve rows that take the alternate
     * fill, and the merged maps serve highlighted rows.
     */
    private HashMap colorStyles;
    private HashMap colorStylesAlt;
    private HashMap mergedColorStyles;
    private HashMap mergedColorStylesAlt;
    /**
     * Single styles for rows without a custom color, split by fill (fillStyle, mergedFillStyle)
     * and by highlight (plainStyleAlt, mergedFillStyle use a bold font).
     */
    private HSSFCellStyle plainStyle;
    private HSSFCellStyle fillStyle;
    private HSSFCellStyle plainStyleAlt;
    private HSSFCellStyle mergedFillStyle;
    /**
     * Styles with double top and bottom borders for column header cells: one right-aligned, and
     * one for any other alignment.
     */
    private HSSFCellStyle borderStyle;
    private HSSFCellStyle rightBorderStyle;
    private HSSFWorkbook workbook;
    private HSSFSheet sheet;
    /**
     * The next sheet row to write. It stays 0 until AddHeader assigns it, so groups written before
     * the header would start at the top.
     */
    private int rowIndex;
    private ResourceBundle resources;
    private TopSitesReport2 context;

    /**
     * Constructs a new object responsible for generating XLS/Excel documents
     * <p/>
     * The workbook is initialized and any cached values are cleared.
     */
    XlsReportWriter(TopSitesReport2 context)
    {
        this.context = context;
        workbook = new HSSFWorkbook();
        sheet = workbook.createSheet(this.context.getReportName());

        resources = Application.getResourceBundle();
        // Empties the shared font cache before any style is built against this new workbook.
        ReportUtils.clearFontCaches();
    }

    /**
     * Write a single group of search results
     *
     * @param searchEngineId   the ID of the search engine for this group
     * @param queryIndex       the index of the query in the report settings for this group
     * @param searchResults    the search results that form this group
     * @param case_changesComp the chart for this group, not used here
     */
    @Override
    public void addChart(Integer searchEngineId,
                           Integer queryIndex,
                           AbstractList searchResults,
                           JFreeChart case_changesComp)
    {
        // An empty group writes nothing, leaves rowIndex unchanged and adds no page break.
        if (searchResults == null || searchResults.size() == 0)
            return;

        ReportTemplate report = getReport();
        String searchEngine =
                SearchEngineRegistry.getInstance().getSubEngineName(searchEngineId.intValue());
        String query =
                Application.GetQueryPrintableDisplay(report.getQuery(queryIndex.intValue()));

        writeGroupHeader(
                searchEngine, query);

        boolean highlighted = false;
        int count = 0;

        // The negated preference goes only to getOrCreateStyledCell. Cells 0 through 5 and the
        // option cells have their style replaced by urlStyle afterwards.
        boolean useAltColor = !ReportPreferencesPanel.isUseReportAlternateColor();
        for (Iterator iterator = searchResults.iterator(); iterator.hasNext(); highlighted = false)
        {
            HSSFRow row = sheet.createRow(rowIndex);
            CellData sr = (CellData) iterator.next();
            // This reassignment makes the loop's own reset of highlighted redundant; each row gets
            // a fresh value here.
            highlighted = ReportUtils.isHighlighted(sr, report);
            HSSFCell cellPos = ReportUtils.getOrCreateStyledCell(row, 0, useAltColor);
            cellPos.setCellValue(ReportUtils.formatIndex(sr.mPosition));

            HSSFCell ce = ReportUtils.getOrCreateStyledCell(row, 1, useAltColor);
            ce.setCellValue(sr.mURL);

            int col;
            for (col = 2; col < 6; col++)
                ReportUtils.getOrCreateStyledCell(row, col, useAltColor);

            HSSFCellStyle urlStyle = null;
            // count alternates the flag: the first row of each group gets alt=true, the second
            // false, the third true, and so on. Highlighted rows also get a bold font through
            // getRowStyle.
            urlStyle = getRowStyle(sr, ((count++) % 2 == 0), highlighted, false);
            for (col = 0; col < 6; col++)
                row.getCell(col).setCellStyle(urlStyle);

            // The URL spans columns 1 through 5, which is why option values start at column 6.
            sheet.addMergedRegion(new NormalizedCellRange(rowIndex, 1, rowIndex, 5));

            int[] columns = report.getSelectedColumns();
            if (columns != null && columns.length > 0)
            {
                // Each selected option takes the next column in order. An option outside the five
                // cases still gets a styled, empty cell and still advances col.
                col = 6;
                for (int i = 0; i < columns.length; i++)
                {
                    int option = columns[i];
                    HSSFCell cellOption = ReportUtils.getOrCreateStyledCell(row, col, useAltColor);
                    switch (option)
                    {
                        case 0: // cr.changes
                            cellOption.setCellValue(ReportUtils.rankChangeSymbol(sr.mPrevPosition, sr.mPosition));
                            break;

                        case 2:  // alexarank
                            // The four rank options show their value as formatted by
                            // formatPageRank2. Only the change option shows a symbol derived from
                            // positions.
                            cellOption.setCellValue(ReportUtils.formatPageRank2(sr.GetAlexaPageRank()));
                            break;

                        case 5:    // mozRank
                            cellOption.setCellValue(ReportUtils.formatPageRank2(sr.GetMozPageRank()));
                            break;

                        case 6: // domain mozRank
                            cellOption.setCellValue(ReportUtils.formatPageRank2(sr.GetDomainMozRank()));
                            break;

                        case 1: // filter.rank
                            cellOption.setCellValue(ReportUtils.formatPageRank2(sr.GetGooglePageRank()));
                            break;
                    }
                    row.getCell(col).setCellStyle(urlStyle);
                    col++;
                }
            }
            // POI measures column width in 1/256 of a character, so 16000 is about 62 characters.
            // The call is repeated for every row.
            sheet.setColumnWidth(1, 16000);
            rowIndex++;
        }

        // A spacer row separates this group from whatever follows it.
        HSSFRow spaceBar = sheet.createRow(rowIndex);
        spaceBar.createCell(0).setCellValue("");
        spaceBar.getCell(0).getCellStyle().setBorderBottom(HSSFCellStyle.BORDER_NONE);
        rowIndex++;

        if (report.isDisplayTableSummary())
        {
            // The summary starts at the current row. The cursor is then moved two rows past it.
            ReportUtils.writeSummarySheet(getReport(), searchResults, rowIndex, sheet, workbook, true);
            rowIndex++;
            rowIndex++;
        }

        if (report.isInsertPageBreak())
            sheet.setRowBreak(rowIndex - 1);
    }


    /**
     * Write the report header into the document
     */
    public void AddHeader()
    {
        // Must run before any addChart call, because the returned row is where the first group
        // begins.
        rowIndex = ReportUtils.writeSheetHeader(workbook, sheet, getReport(), getProject());
    }

    /**
     * Notify the writer that there are no data to be written
     */
    public void AddNoDataMessage()
    {
        // Continues from the current cursor and takes the row after the filter summary as the new
        // cursor.
        rowIndex = ReportUtils.writeFilterSummary(workbook, sheet, getReport(), rowIndex);
    }

    /**
     * Write the report footer into the document
     */
    public void AddFooter()
    {
        if (context.isSaveWithoutPrompt())
        {
            ReportUtils.addNoDataMessage(this);
        }
        // Descriptions are written at rowIndex and the cursor is not advanced, so nothing should
        // be added to the sheet after the footer.
        ReportUtils.writeDescriptionRows(sheet, getReport(), rowIndex, workbook);
    }

    /**
     * Ends the writing of the document
     */
    public void Close()
    {
        FileOutputStream fos = null;
        try
        {
            // If the stream cannot be opened, FileNotFoundException is an IOException, so it is
            // caught below and fos stays null.
            fos = new FileOutputStream(context.prepareOutputFile());
            workbook.write(fos);
        } catch (IOException ioex)
        {
            String message = "";
            message = LocalizedStrings.format(resources,
                    "xls.document.error",

                    getReport().getOutputFilePath()
            );
            // A write failure is logged and marked as the report's error, so the caller learns
            // that the file is missing or incomplete.
            AbstractApplication.log(Level.SEVERE, message, ioex);
            context.setErrorMessage(message);
            context.setEmailReport(false);
        } finally
        {
            try
            {
                // A failure while closing is swallowed, so Close never throws an IOException to
                // its caller.
                if (fos != null)
                    fos.close();
            }
            catch (IOException e)
            {
                // ignore error
            }
            // Runs whether the write succeeded or failed.
            clearSheet(sheet);
        }
    }

    private ReportTemplate getReport()
    {
        return (ReportTemplate) context.getReportSettings();
    }

    private Project getProject()
    {
        return (Project) context.getProject();
    }

    private void writeGroupHeader(String engineName, String query)
    {
        String suffix = "";

        ReportTemplate report = getReport();
        if (report.isNoResults())
        {
            try
            {
                // Same competition lookup as in the text report: the engine name's hash code plus
                // the query id. Any exception, or a value of zero or less, leaves the title
                // without a suffix.
                Long competition = getReport().getCompetition(engineName.hashCode(),
                        getReport().getQueryIdByName(query));
                if (competition > 0)
                    suffix = " (" + ReportUtils.formatNumber(competition, ",") + ")";
            } catch (Exception e)
            {
                suffix = "";
            }
        }

        HSSFRow rowTitle = sheet.createRow(rowIndex);

        // The title cell takes the query's configured color as its font color.
        Color color = ReportUtils.getQueryColor(report, getReport().getQueryByName(query));
        // the query with the color of the query
        writeColoredCell(rowTitle, query + suffix, 0, HSSFCellStyle.ALIGN_LEFT, color);

        // name of the search engine
        int indx = 5 + getReport().getSelectedColumnCount();
        String engine = SearchEngineRegistry.getInstance().getDisplayName(engineName);
        writeCell(rowTitle, engine, indx);
        rowIndex++;

        // Header line
        HSSFRow rowHead = sheet.createRow(rowIndex);
        writeBorderedCell(rowHead, LocalizedStrings.format(resources, "cr.pos"), 0, HSSFCellStyle.ALIGN_LEFT);
        writeBorderedCell(rowHead, LocalizedStrings.format(resources, "cr.url"), 1, HSSFCellStyle.ALIGN_LEFT);
        // Empty bordered cells fill columns 2 through 5, so the merged URL header shows borders
        // across its whole width.
        for (int col = 2; col < 6; col++)
            writeBorderedCell(rowHead, "", col, HSSFCellStyle.ALIGN_LEFT);

        sheet.addMergedRegion(new NormalizedCellRange(rowIndex, 1, rowIndex, 5));

        int[] selCol = report.getSelectedColumns();
        if (selCol != null && selCol.length > 0)
        {
            // Option headers start at column 6, as the option values do in addChart. Only the five
            // known options write a header and advance indx.
            indx = 6;
            for (int i = 0; i < selCol.length; i++)
            {
                int option = selCol[i];
                switch (option)
                {
                    case 0: // cr.changes
                        writeBorderedCell(rowHead, LocalizedStrings.format(resources,
                                "cr.changes"), 
                                indx++, HSSFCellStyle.ALIGN_LEFT);
                        break;

                    case 2:// alexarank
                        writeBorderedCell(rowHead, LocalizedStrings.format(resources,
                                "alexarank"), 
                                indx++, HSSFCellStyle.ALIGN_LEFT);
                        break;

                    case 5:// mozRank
                        // These two headers are literal text, not looked up in the resource
                        // bundle.
                        writeBorderedCell(rowHead, "mozRank", indx++, HSSFCellStyle.ALIGN_LEFT);
                        break;

                    case 6:// domain mozRank
                        writeBorderedCell(rowHead, "Domain mozRank", indx++, HSSFCellStyle.ALIGN_LEFT);
                        break;

                    case 1: // filter.rank
                        writeBorderedCell(rowHead, LocalizedStrings.format(resources,
                                "filter.rank"), 
                                indx++, HSSFCellStyle.ALIGN_LEFT);
                        break;
                }
            }
        }
        rowIndex++;
    }

    /**
     * Write a right-aligned text into a cell
     */
    private void writeCell(HSSFRow rowHead, String text, int col)
    {
        ReportUtils.getOrCreateCell(rowHead, col).setCellValue(text);

        HSSFCellStyle style = null;
        // A single style is shared by every engine-name cell. An .xls workbook limits how many
        // cell styles it can hold, so creating one per cell would grow that table.
        if (headerStyle == null)
        {
            headerStyle = workbook.createCellStyle();
            headerStyle.setAlignment(HSSFCellStyle.ALIGN_RIGHT);
        }
        style = headerStyle;

        HSSFCell cell = rowHead.getCell(col);
        cell.setCellStyle(style);
    }

    /**
     * Write a text into a cell aligned and with color
     */
    private void writeColoredCell(HSSFRow rowTitle,
                                  String text,
                                  int col,
                                  short align,
                                  Color color)
    {
        HSSFCell cellDescription = ReportUtils.getOrCreateCell(rowTitle, col);
        cellDescription.setCellValue(text);
        // Text containing "://" is also made a hyperlink.
        if (text.indexOf("://") != -1)
            cellDescription.setHyperlink(ReportUtils.createHyperlink(text));

        HSSFCellStyle style = null;
        Short colorIdx = ReportUtils.getPaletteIndex(color);
        if (colorStyles != null)
            style = (HSSFCellStyle) colorStyles.get(colorIdx);
        if (style == null)
        {
            // Title styles are built with no fill, no bold and noBorder true. They are cached in
            // the same colorStyles map that getRowStyle passes to getColoredStyle, so a title and
            // an unhighlighted row whose colors map to the same palette index share one style
            // object.
            style = createCellStyle(colorIdx, align, false, false, true);

            if (colorStyles == null)
                colorStyles = new HashMap();
            colorStyles.put(colorIdx, style);
        }

        HSSFCell cell = rowTitle.getCell(col);
        cell.setCellStyle(style);
    }

    /**
     * Create a cell style with the given font color and alignment, and either
     * a border or an alternate fill color depending on the preferences.
     *
     * @param font     palette index of the font color
     * @param align    alignment
     * @param fill     use the alternate fill color
     * @param bold     bold font
     * @param noBorder draw no border
     * @return the new cell style
     */
    private HSSFCellStyle createCellStyle(short font,
                                          short align,
                                          boolean fill,
                                          boolean bold,
                                          boolean noBorder)
    {
        HSSFCellStyle style = workbook.createCellStyle();
        style.setFont(ReportUtils.getCachedFont(workbook, font, bold));
        style.setAlignment(align);
        // A border is applied only when the alternate-color preference is off and the caller
        // allows borders. isExcelBorder chooses between thin black lines and BORDER_NONE.
        // Otherwise, a fill is applied only if requested.
        if (!ReportPreferencesPanel.isUseReportAlternateColor() && !noBorder)
        {
            short color = ReportUtils.getPaletteIndex(Color.BLACK);
            short borderStyle =
                    ReportPreferencesPanel.isExcelBorder() ? HSSFCellStyle.BORDER_THIN :
                            HSSFCellStyle.BORDER_NONE;
            style.setBorderTop(borderStyle);
            style.setBorderBottom(borderStyle);
            style.setBorderLeft(borderStyle);
            style.setBorderRight(borderStyle);
            style.setTopBorderColor(color);
            style.setBottomBorderColor(color);
            style.setLeftBorderColor(color);
            style.setRightBorderColor(color);
        } else if (fill)
        {
            style.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
            // The alternate color is converted to a palette index once and then reused for every
            // later fill style.
            if (fillColor == -1)
                fillColor = ReportUtils.getPaletteIndex(ReportPreferencesPanel.getReportAlternateColor());
            style.setFillForegroundColor(fillColor);
        }
        return style;
    }

    /**
     * -1 marks that the alternate fill color has not been resolved yet; createCellStyle replaces
     * it on first use.
     */
    private short fillColor = -1;

    /**
     * Get a HSSFCellStyle object from a custom color
     *
     * @param colorStyles    colors applied
     * @param colorStylesAlt color applied with alternate style
     * @param alternate      signals if the alternate style is on
     * @param exists         signals if the entry is highlighted
     * @param custom         custom color, or null
     * @param noBorder       signals that no border is drawn
     * @return cell style
     */
    private HSSFCellStyle getColoredStyle(HashMap colorStyles,
                                          HashMap colorStylesAlt,
                                          boolean alternate,
                                          boolean exists,
                                          Color custom,
                                          boolean noBorder)
    {
        HSSFCellStyle style = null;
        // The map parameters shadow the fields of the same name, so getRowStyle decides which maps
        // are used. The fill branch applies only when the preference is on and this row is an
        // alternate one; the merged and plain single styles are shared no matter which map is
        // passed.
        if (ReportPreferencesPanel.isUseReportAlternateColor() && alternate)
        {
            if (custom != null)
            {
                Short colorIdx = ReportUtils.getPaletteIndex(custom);
                if (colorStylesAlt != null)
                    style = (HSSFCellStyle) colorStylesAlt.get(colorIdx);
                if (style == null)
                {
                    // The exists flag is passed as the bold argument, so highlighted rows with a
                    // custom color get a bold, filled style.
                    style = createCellStyle(colorIdx, HSSFCellStyle.ALIGN_LEFT, alternate, exists, noBorder);

                    if (colorStylesAlt == null)
                        colorStylesAlt = new HashMap();
                    colorStylesAlt.put(colorIdx, style);
                }
            } else if (exists)
            {
                if (mergedFillStyle == null)
                    mergedFillStyle = createCellStyle((short) 0, HSSFCellStyle.ALIGN_LEFT, alternate, exists, noBorder);
                style = mergedFillStyle;
            } else
            {
                if (fillStyle == null)
                    fillStyle = createCellStyle((short) 0, HSSFCellStyle.ALIGN_LEFT, alternate, exists, noBorder);
                style = fillStyle;
            }
        } else if (custom != null)
        {
            Short colorIdx = ReportUtils.getPaletteIndex(custom);
            if (colorStyles != null)
                style = (HSSFCellStyle) colorStyles.get(colorIdx);
            if (style == null)
            {
                style = createCellStyle(colorIdx, HSSFCellStyle.ALIGN_LEFT, false, exists, noBorder);
                if (colorStyles == null)
                    colorStyles = new HashMap();
                colorStyles.put(colorIdx, style);
            }
            // With the alternate-color preference off, the border settings are reapplied to the
            // cached style on every call, including a style first created by writeColoredCell.
            if (!ReportPreferencesPanel.isUseReportAlternateColor())
            {
                short color = ReportUtils.getPaletteIndex(Color.BLACK);
                short borderStyle =
                        ReportPreferencesPanel.isExcelBorder() ? HSSFCellStyle.BORDER_THIN :
                                HSSFCellStyle.BORDER_NONE;
                style.setBorderTop(borderStyle);
                style.setBorderBottom(borderStyle);
                style.setBorderLeft(borderStyle);
                style.setBorderRight(borderStyle);
                style.setTopBorderColor(color);
                style.setBottomBorderColor(color);
                style.setLeftBorderColor(color);
                style.setRightBorderColor(color);
            }
        } else if (exists)
        {
            // Highlighted rows without a custom color share one bold style; other rows share
            // plainStyle. Both use palette index 0 for the font.
            if (plainStyleAlt == null)
                plainStyleAlt = createCellStyle((short) 0, HSSFCellStyle.ALIGN_LEFT, false, exists, noBorder);
            style = plainStyleAlt;
        } else
        {
            if (plainStyle == null)
                plainStyle = createCellStyle((short) 0, HSSFCellStyle.ALIGN_LEFT, false, exists, noBorder);
            style = plainStyle;
        }
        return style;
    }

    /**
     * Return HSSFCellStyle object of the cell
     *
     * @param sr       result entry
     * @param alt      signals if the alternate style is on
     * @param exists   signals if the entry is highlighted
     * @param noBorder signals that no border is drawn
     * @return HSSFCellStyle object of the cell
     */
    private HSSFCellStyle getRowStyle(CellData sr, boolean alt, boolean exists, boolean noBorder)
    {
        HSSFCellStyle style = null;
        Color custom = null;
        ReportTemplate report = getReport();
        // A custom URL color is used only when the report has color turned on; otherwise the
        // plain, fill or merged single styles are chosen.
        if (report.isColor())
            custom = sr.GetURLColor();

        // Creating the maps here means getColoredStyle adds new styles to a map that the field
        // keeps between rows. For example, an even, unhighlighted row with a colored URL and the
        // preference on is cached in colorStylesAlt under that color's palette index.
        if (!exists)
        {
            if (alt && colorStylesAlt == null)
                colorStylesAlt = new HashMap();
            style = getColoredStyle(colorStyles, colorStylesAlt, alt, exists, custom, noBorder);
        } else
        {
            if (alt && mergedColorStylesAlt == null)
                mergedColorStylesAlt = new HashMap();
            if (mergedColorStyles == null)
                mergedColorStyles = new HashMap();

            style = getColoredStyle(mergedColorStyles, mergedColorStylesAlt, alt, exists, custom, noBorder);
        }

        return style;
    }

    /**
     * Write a text into a cell with border
     */
    private void writeBorderedCell(HSSFRow row, String text, int col, short align)
    {
        HSSFCell cell = ReportUtils.getOrCreateCell(row, col);
        cell.setCellValue(text);
        if (text.indexOf("://") != -1)
            cell.setHyperlink(ReportUtils.createHyperlink(text));

        HSSFCellStyle style = null;
        // Only two bordered styles exist. The non-right style keeps the alignment of whichever
        // call created it first, and every later call with a non-right alignment reuses it.
        if (align == HSSFCellStyle.ALIGN_RIGHT)
        {
            if (rightBorderStyle == null)
            {
                rightBorderStyle = workbook.createCellStyle();
                rightBorderStyle.setAlignment(align);
                rightBorderStyle.setBorderBottom(HSSFCellStyle.BORDER_DOUBLE);
                rightBorderStyle.setBorderTop(HSSFCellStyle.BORDER_DOUBLE);
            }
            style = rightBorderStyle;
        } else
        {
            if (borderStyle == null)
            {
                borderStyle = workbook.createCellStyle();
                borderStyle.setAlignment(align);
                borderStyle.setBorderBottom(HSSFCellStyle.BORDER_DOUBLE);
                borderStyle.setBorderTop(HSSFCellStyle.BORDER_DOUBLE);
            }
            style = borderStyle;
        }
        cell = row.getCell(col);
        cell.setCellStyle(style);
    }
}
