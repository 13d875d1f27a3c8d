/*
 * Builds the overview report as an Excel workbook with Apache POI HSSF. One sheet fills up row by
 * row: a header, then per group a title row, a caption row and one data row per input set, then
 * optional gain/loss rows, a filter summary block and closing description rows. Close writes the
 * workbook to the output file. Every writer method moves the shared cursor currentRow, so calls
 * follow a fixed order: AddHeader, addRow per group, AddFooter, then Close. When there are more
 * than 250 columns, each group is written again for each 250-column slice on the same sheet. Cell
 * styles are created on first use and cached per palette color.
 */
package com.evdevel.awebrank.reports.overview;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainRow;
import com.evdevel.awebrank.db.OverviewRankData;
import com.evdevel.awebrank.db.PageRank;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.CategoryManager;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.QueryCategory;
import com.evdevel.awebrank.reports.AbstractReportWriter;
import com.evdevel.awebrank.reports.NormalizedCellRange;
import com.evdevel.awebrank.reports.ReportTableModel;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.reports.overview.rows.InputSet;
import com.evdevel.awebrank.ui.reports.overview.rows.QueryRow;
import com.evdevel.awebrank.ui.reports.overview.rows.RowSource;
import com.evdevel.awebrank.ui.reports.overview.rows.ValueRow;
import com.evdevel.util.LocalizedStrings;

import java.awt.Color;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Writes the overview report as an Excel (XLS) workbook.
 * 
 */
public class ColumnValue extends AbstractReportWriter {

    /**
     * Internal report data.
     */
    private OverviewReport reportModel;

    /**
     * XLS styling. 
     */
    private HashMap textStyles;
    
    /**
     * Cache of palette color to style. getDataStyle reads it for bold cells when alternate
     * coloring is off, and getLabelStyle reads it for labels that ask for a background.
     */
    private HashMap textStylesFilled;

    /**
     * Non-bold data styles with a solid fill. getDataStyle uses this cache only when alternate
     * coloring is on and a background is requested.
     */
    private HashMap numberStyles;
    
    /**
     * Bold data styles for the same alternate-color, background-requested case as numberStyles.
     */
    private HashMap numberStylesFilled;

    /**
     * Styles from getRankStyle when no filled variant applies, keyed by palette color.
     */
    private HashMap rankStyles;
    
    /**
     * Filled rank styles, used only when the alternate-color preference is on and a background is
     * requested.
     */
    private HashMap rankStylesFilled;

    /**
     * Left-aligned row-caption styles from getStripedStyle for rows that get no fill.
     */
    private HashMap stripedStyles;
    
    /**
     * Filled row-caption styles, used on even data rows when alternate coloring is on.
     */
    private HashMap stripedStylesFilled;

    /**
     * Built on the first uncolored group title. It is left-aligned with a double bottom border and
     * is then reused for every later uncolored title.
     */
    private HSSFCellStyle centeredStyle;
    
    private HSSFCellStyle titleStyle;

    /**
     * The value -1 means the palette index has not been looked up yet. getFillColor resolves it
     * once and keeps it for the life of this writer.
     */
    private short fillColor = -1;
    
    private HSSFWorkbook workbook;
    
    /**
     * Caption-cell styles keyed by palette color, filled by getHeaderStyle.
     */
    private HashMap headerStyles;
    
    private HSSFSheet sheet;

    /**
     * Index of the next sheet row to write. Each writer method either increments it or replaces it
     * with the row index a ReportUtils helper returns.
     */
    private int currentRow;
    
    private ResourceBundle messages;
        
    /**
     * Makes sure the items section above the tables is written only before the first group, even
     * though addRow runs once per group.
     */
    private boolean rankingWritten;
    
    /**
     * Zero means the tables are not paged. The constructor sets it to 250 when the column count is
     * too wide, and isPaged checks it.
     */
    private int pageSize;

    /**
     * Binds the template handler to the report's project and creates the workbook with one sheet
     * named after the report.
     */
    ColumnValue(OverviewReport rm) throws Exception {
        reportModel = rm;
        
        ((ReportTableModel)getReportOptions().getTemplateHandler()).setProject((Project)reportModel.getProject());
        
        this.workbook = new HSSFWorkbook();        
        this.sheet = this.workbook.createSheet(reportModel.getReportName());
        this.messages = Application.getResourceBundle();
        
        // getCachedFont is used by every style factory below, so its font cache is cleared before
        // this workbook creates any styles.
        ReportUtils.clearFontCaches();

        // Counts the secondary items plus the selected extra columns. For example, 240 items and
        // 12 columns give 252, which is over 250, so paging turns on. 240 items and 5 columns give
        // 245, so pageSize stays 0.
        int nbrCols = reportModel.getSecondaryItems().size() + ((getReportOptions().getSelectedColumns() == null) ? 0 : getReportOptions().getSelectedColumns().length);

        if (nbrCols > 250)
            pageSize = 250;
    }

    /**
     * Writes one group block: its caption and rows (once, or once per page), a blank spacer row,
     * the summary figures for dr and an optional page break. A null itemList writes nothing at
     * all.
     */
    @Override
    public void addRow(RowSource rs, DomainRow dr, AbstractList itemList) {
        if (itemList == null) return;
        ReportTemplate settings = getReportOptions();
        
        // The items section is placed above the first group only when overview visibility is off
        // and the position is 0. AddFooter handles position 1 at the bottom.
        if (!this.rankingWritten && reportModel.getItems() != null && !settings.isOverviewVisibility() &&
                settings.getVisibilityPosition() == 0) {
            this.rankingWritten = true;
            this.currentRow = ReportUtils.writeExcelSection(reportModel.getItems(), settings,
                    workbook, sheet, currentRow, getFillColor());
        }

        // When hide-data is enabled, only the group captions are written and no data rows.
        boolean displayRanks = !settings.isHideDataEnabled();
        
        if (!isPaged()) {
            writeGroupHeader(rs, -1);
            if (displayRanks)
                writeRowsGrouped(itemList, rs, settings.isOrganizeByCategories(), -1);
            // add empty row
            HSSFRow emptyRow = this.sheet.createRow(currentRow);
            // A blank row separates this group from whatever is written next.
            emptyRow.createCell(0).setCellValue("");
            emptyRow.getCell(0).getCellStyle().setBorderBottom(HSSFCellStyle.BORDER_NONE);
            currentRow++;
        }
        else {
            // paged by columns
            int nbrCols = reportModel.getSecondaryItems().size();
            // This is a ceiling division over the secondary items alone. For example, 600 items
            // with a page size of 250 give 2 with a remainder fraction of 0.4, so 3 pages cover
            // items 0–249, 250–499 and 500–599.
            int nbrSheets = nbrCols / pageSize;
            if ((float)nbrCols / pageSize - nbrSheets > 0)
                nbrSheets++;
            
            for (int i = 0; i < nbrSheets; i++) {
                int startIndex = i * pageSize;
                // startIndex limits both the caption row and the data rows to items startIndex
                // through startIndex + pageSize - 1.
                writeGroupHeader(rs, startIndex);
                if (displayRanks)
                    writeRowsGrouped(itemList, rs, settings.isOrganizeByCategories(), startIndex);
                // add empty row
                HSSFRow emptyRow = this.sheet.createRow(currentRow);
                emptyRow.createCell(0).setCellValue("");
                emptyRow.getCell(0).getCellStyle().setBorderBottom(HSSFCellStyle.BORDER_NONE);
                currentRow++;
            }
        }

        // The sizes of sorted sources A and B are passed as the engine count and the keyword
        // count, in that order.
        writeFilterSummary(dr, settings.getSortedSourceA().size(), settings.getSortedSourceB().size());
        
        if (settings.isInsertPageBreak()) {
            // currentRow - 1 is the last row just written, which here is the blank spacer, so the
            // break falls after it.
            sheet.setRowBreak(currentRow-1);
        }
    }
    
    /**
     * Converts the alternate-color preference to a palette index on first use only. A later change
     * to the preference does not affect this writer.
     */
    private short getFillColor() {
    	if (fillColor == -1)
    		fillColor = ReportUtils.getPaletteIndex(ReportPreferencesPanel.getReportAlternateColor());
    	return fillColor;
    }
    
    
    /**
     * Add page header to the generated report.
     */
    public void AddHeader() {
        // currentRow is set to the helper's return value rather than advanced, so the header must
        // be written before any group.
        ReportTemplate settings = getReportOptions();
        currentRow = ReportUtils.writeSheetHeader(workbook, sheet, settings, getProject());
    }

    public void AddNoDataMessage() {
        // Replaces currentRow with the row after the helper's filter-summary text.
        currentRow = ReportUtils.writeFilterSummary(workbook, sheet, getReportOptions(), currentRow);
    }
    /**
     * Add page footer to the generated report.
     */
    public void AddFooter() {
        // In one-table mode, all sorted rows go through a single addRow call. Its RowSource is
        // null, so the title cell stays empty, and the whole result table supplies the summary
        // figures.
        ReportTemplate settings = getReportOptions();
        if (settings.isOverviewOneTable()) {
	        ArrayList sortedRows = reportModel.getSortedRows();
	        addRow(null, reportModel.getResultTable(), sortedRows);
        }

        if (reportModel.isSaveWithoutPrompt())
        	ReportUtils.addNoDataMessage(this);

        // Writes the items section at the bottom when the visibility position is 1, except when
        // saving without a prompt.
        if (!reportModel.isSaveWithoutPrompt() && reportModel.getItems() != null && !settings.isOverviewVisibility() &&
                settings.getVisibilityPosition() == 1)
            currentRow = ReportUtils.writeExcelSection(reportModel.getItems(), settings, workbook, sheet, currentRow, getFillColor());

        // The helper's result is not stored, so currentRow does not move past the description
        // rows.
        ReportUtils.writeDescriptionRows(sheet, settings, currentRow, workbook);                
    }

    /**
     * Finalizes and writes the report to a file.
     */
    public void Close() {
        // Saves the workbook to the prepared output file. An IOException is logged, recorded as
        // the report's error message and turns off emailing of the report. The stream is closed
        // quietly and the sheet is cleared whether or not the write succeeded.
        FileOutputStream out = null;
        ReportTemplate reportOptions = getReportOptions();

        try {
            out = new FileOutputStream(reportModel.prepareOutputFile());
            workbook.write(out);           
        } catch (IOException ioe) {
            final String message = LocalizedStrings.format(messages, "xls.document.error", reportOptions.getOutputFilePath());
            AbstractApplication.log(Level.SEVERE, message, ioe);
            // The failure is passed on to the report, which then shows the error.
            reportModel.setErrorMessage(message);
            reportModel.setEmailReport(false);
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (IOException ioe) {
            }
            // Runs inside finally, so the sheet is cleared even after a failed write.
            clearSheet(sheet);
        }
    }
    
    /**
     * Writes the data gathered from the database as an aggregated summary of results.
     */
    private void writeFilterSummary(DomainRow dr, int nbrEngines, int nbrKeywords) {
        // Writes one labeled row per counter from dr, then the visibility percentage and the two
        // counts, and then a blank row. It does nothing when dr is null or the report is saved
        // without a prompt.
        if (dr == null || reportModel.isSaveWithoutPrompt()) return;
        
        ResourceBundle messages = Application.getResourceBundle();

        writeIntRow(messages.getString("first.place"), dr.getFirstPlaceCount(), (short) 0);
        writeIntRow(messages.getString("current.filter.top10"), dr.getTop10Count(), (short) 0);
        writeIntRow(messages.getString("current.filter.top20"), dr.getTop20Count(), (short) 0);
        writeIntRow(messages.getString("current.filter.top30"), dr.getTop30Count(), (short) 0);
        writeIntRow(messages.getString("current.filter.up"), dr.getRaiseCount(), ReportUtils.getPaletteIndex(Color.BLUE));
        writeIntRow(messages.getString("current.filter.down"), dr.getDropCount(), ReportUtils.getPaletteIndex(Color.RED));
        
        // Palette index 0 is used when the net move is zero. A net move of +3 is shown in blue and
        // -2 in red.
        short color = 0;
        if (dr.getNetMoveCount() > 0)
            color = ReportUtils.getPaletteIndex(Color.BLUE);
        else if (dr.getNetMoveCount() < 0)
            color = ReportUtils.getPaletteIndex(Color.RED);
        writeIntRow(messages.getString("gain.loss"), dr.getNetMoveCount(), color);

        writeIntRow(messages.getString("not.changed"), dr.getSameCount(), (short) 0);
        writeIntRow(messages.getString("kw.analysis.added"), dr.getNewCount(), (short) 0);
        writeIntRow(messages.getString("current.filter.dropped"), dr.getLostCount(), (short) 0);
        writeIntRow(messages.getString("current.filter.ranked"), dr.getFoundCount(), (short) 0);
        writeIntRow(messages.getString("current.filter.notranked"), dr.getNotFoundCount(), (short) 0);
        writeIntRow(messages.getString("visibility.score"), dr.getPositionScoreSum(), (short) 0);

        // write visibility %
        NumberFormat nf = new DecimalFormat("#.##");
        HSSFRow row = sheet.createRow(currentRow);
        row.createCell(0).setCellValue(messages.getString("visibility.percent"));
        row.getCell(0).setCellStyle(getTitleStyle());
        // "#.##" drops trailing zeros, so 12.5 becomes "12.5%" and 7.0 becomes "7%". The result is
        // stored as text, not as a number.
        row.createCell(1).setCellValue(nf.format(dr.getVisibilityPercent()) + "%");
        row.getCell(1).setCellStyle(getLabelStyle((short) 0, false));
        currentRow++;

        writeIntRow(messages.getString("query.title"), nbrKeywords, (short) 0);
        writeIntRow(messages.getString("se.title"), nbrEngines, (short) 0);
        
        // add one empty line
        row = this.sheet.createRow(currentRow);
        // A blank row separates this summary from the next block.
        row.createCell(0).setCellValue("");
        row.getCell(0).getCellStyle().setBorderBottom(HSSFCellStyle.BORDER_NONE);
        currentRow++;
    }
    
    /**
     * Puts the title in column 0 and the number in column 1, with the number's font colored by the
     * given palette index, then moves the cursor down one row.
     */
    private void writeIntRow(String title, int intValue, short color) {
        HSSFRow row = sheet.createRow(currentRow);
        row.createCell(0).setCellValue(title);
        row.getCell(0).setCellStyle(getTitleStyle());
        row.createCell(1).setCellValue(intValue);
        row.getCell(1).setCellStyle(getLabelStyle(color, false));
        currentRow++;
    }

    private ReportTemplate getReportOptions() {
        return ((ReportTemplate)reportModel.getReportSettings());
    }
    
    private Project getProject() {
        return (Project)reportModel.getProject();
    }

    private boolean isPaged() {
        return pageSize > 0;
    }
    
    /**
     * Writes the group title row and the table header row with the column captions.
     */
    private void writeGroupHeader(RowSource rs, int startIndex) {
        // Reuses an existing row at the cursor if there is one, so cells already there are kept.
        HSSFRow headerRow = this.sheet.getRow(currentRow);
        if (headerRow == null)
            headerRow = this.sheet.createRow(currentRow);
                
        int colOffset = 0;
        
        String text = ReportUtils.getItemDisplayText(rs, true);
        HSSFCell hc = ReportUtils.getOrCreateCell(headerRow, colOffset++);
        // With a null RowSource (one-table mode), the cell is still created and styled but left
        // without a value.
        if (rs != null)
        		hc.setCellValue(text);

        ReportTemplate settings = getReportOptions();
        // Sets the merge width. Unpaged with 30 items and 2 columns, the width stays 32. Paged
        // with 600 items, 2 columns and pageSize 250, startIndex 0 gives 250, while startIndex 500
        // gives 602 - 500 = 102 because 750 exceeds 602.
        int nbrCols = reportModel.getSecondaryItems().size() + ((settings.getSelectedColumns() == null) ? 0 : settings.getSelectedColumns().length); 
        if (startIndex < 0) {
        	// do nothing, this is not a paged table
        }
        else if (startIndex + pageSize > nbrCols)
        	nbrCols -= startIndex;
        else
        	nbrCols = pageSize;

        // Merges the title row across the width computed above.
        sheet.addMergedRegion(new NormalizedCellRange(currentRow, 0, currentRow, nbrCols));

        HSSFCellStyle style = null;
        // In color mode, the title uses the group item's own color through an unfilled rank style.
        if (settings.isColor() && rs != null) {
        	style = getRankStyle(ReportUtils.getPaletteIndex(ReportUtils.getItemColor(rs)), false);
        }
        else {
            if (this.centeredStyle == null) {
                centeredStyle = this.workbook.createCellStyle();
                centeredStyle.setAlignment(HSSFCellStyle.ALIGN_LEFT);
                centeredStyle.setBorderBottom(HSSFCellStyle.BORDER_DOUBLE);
            }
            style = this.centeredStyle;
        }
        
        headerRow.getCell(0).setCellStyle(style);
        
        // second row (table header)
        currentRow++;
        
        headerRow = this.sheet.getRow(currentRow);
        if (headerRow == null)
            headerRow = this.sheet.createRow(currentRow);
        colOffset = 0;

        // The first caption cell stays blank above the row-caption column.
        writeCell(headerRow, "", colOffset++, Color.BLACK);
        
        AbstractList secondaryItems = reportModel.getSecondaryItems();
        // In one-table mode, column 1 names the second dimension chosen by the input type 0, 1 or
        // 2. Any other type leaves the key empty.
        if (settings.isOverviewOneTable()) {
	        String typeName = "";
	        switch(settings.getOverviewInputType()) {
	        	case 0: typeName = "cr.se"; break;
	        	case 1: typeName = "query.title"; break;
	        	case 2: typeName = "cr.url"; break;
	        }
	        writeCell(headerRow, LocalizedStrings.getString(messages, typeName), colOffset++, Color.BLACK);
        }

        boolean displayRanks = !settings.isHideDataEnabled();
        // With data hidden, no column captions are written and the cursor is not advanced past
        // this caption row.
        if (!displayRanks) return;
        
        int[] columns = settings.getSelectedColumns();

        // Extra column captions follow the fixed columns, in the same order writeGroup fills their
        // values.
        if (columns != null && columns.length > 0) {           
            for (int i = 0; i <= columns.length - 1; i++) {
                String title = ReportUtils.getColumnHeader(columns[i], settings);
                writeCell(headerRow, title, colOffset++, Color.BLACK);
            }
        }

        int index = 0;
        for (Iterator iter = secondaryItems.iterator(); iter.hasNext(); index++) {
            RowSource item = (RowSource) iter.next();
            text = ReportUtils.getItemDisplayText(item, true);
            // Unpaged, an item's column is its index plus colOffset.
            int curCol = colOffset + index;
            // Paged, only items on the current page get a caption. For example, with pageSize 250,
            // colOffset 1 and startIndex 250, item 260 goes to column 260 % 250 + 1 = 11.
            if (startIndex >= 0) {
            	// skip the columns outside of the current page
            	if (index >= startIndex + pageSize || startIndex > index)
            		continue;
            	curCol = index % pageSize + colOffset;
            	if (curCol == 0)
            		curCol = pageSize;
            }
            
            Color color = Color.BLACK;
        	if (settings.isColor())
            	color = ReportUtils.getItemColor(item);
            writeCell(headerRow, text, curCol, color);
        }
        
        // Moves past the caption row so data rows start directly below it.
        currentRow++;
    }
    
    /**
     * Picks the filled cache only when the alternate-color preference is on and a background is
     * requested. Otherwise it uses the plain cache. Each style is built once per palette color in
     * each cache.
     */
    private HSSFCellStyle getRankStyle(Short color, boolean paintBackground) {
    	HSSFCellStyle style = null;
		if (ReportPreferencesPanel.isUseReportAlternateColor() && paintBackground) {
			if (this.rankStylesFilled != null) 
	    		style = (HSSFCellStyle)this.rankStylesFilled.get(color);
	    	if (style == null) {
	    		style = createStyle(HSSFCellStyle.ALIGN_LEFT, color.shortValue(), false, paintBackground);
	    		if (this.rankStylesFilled == null) 
	    			this.rankStylesFilled = new HashMap();
	    		this.rankStylesFilled.put(color, style);
	    	}
		}
		else {
	    	if (this.rankStyles != null) 
	    		style = (HSSFCellStyle)this.rankStyles.get(color);
	    	if (style == null) {
	    		style = createStyle(HSSFCellStyle.ALIGN_LEFT, color.shortValue(), false, paintBackground);
	    		if (this.rankStyles == null) 
	    			this.rankStyles = new HashMap();
	    		this.rankStyles.put(color, style);
	    	}
		}
		return style;
    }
    
    /**
     * Text containing "://" also gets a hyperlink. The cell style comes from the per-color caption
     * cache.
     */
    private void writeCell(HSSFRow row, final String text,
            int curCol, java.awt.Color color) {
        HSSFCell captionCell = ReportUtils.getOrCreateCell(row, curCol);
        captionCell.setCellValue(text);
        if (text.indexOf("://") != -1)
        	captionCell.setHyperlink(ReportUtils.createHyperlink(text));
        HSSFCellStyle style = getHeaderStyle(ReportUtils.getPaletteIndex(color));
        row.getCell(curCol).setCellStyle(style);        
    }
    
    /**
     * Caption styles have double top and bottom borders and a non-bold font in the given color.
     * They are rotated 90 degrees when overview columns are shown vertically.
     */
    private HSSFCellStyle getHeaderStyle(Short color) {
    	HSSFCellStyle style = null;
		if (this.headerStyles != null) 
    		style = (HSSFCellStyle)this.headerStyles.get(color);
		else
			this.headerStyles = new HashMap();

		if (style == null) {
    		style = workbook.createCellStyle();
    		style.setBorderBottom(HSSFCellStyle.BORDER_DOUBLE);
            style.setBorderTop(HSSFCellStyle.BORDER_DOUBLE);
            style.setFont(ReportUtils.getCachedFont(workbook, color.shortValue(), false));
            if (ReportUtils.isDisplayOverviewColumnsVertical())
            	style.setRotation((short)90);

    		this.headerStyles.put(color, style);
    	}
    	// Alignment is set on every call, cached styles included.
    	style.setAlignment(HSSFCellStyle.ALIGN_CENTER);
    	
    	return style;
    }
    
    /**
     * Chooses among four caches by two tests: alternate coloring on with a background requested,
     * and bold. The cache key is the palette color.
     */
    private HSSFCellStyle getDataStyle(Short color, boolean bold, boolean paintBackground) {
    	HSSFCellStyle style = null;
		if (ReportPreferencesPanel.isUseReportAlternateColor() && paintBackground) {
			if (bold == false) {
				if (this.numberStyles != null) 
		    		style = (HSSFCellStyle)this.numberStyles.get(color);
			}
			else {
				if (this.numberStylesFilled != null) 
		    		style = (HSSFCellStyle)this.numberStylesFilled.get(color);				
			}
	    	if (style == null) {
	    		style = createStyle(HSSFCellStyle.ALIGN_CENTER, color.shortValue(), bold, paintBackground);
	    		if (bold == false) {
		    		if (this.numberStyles == null) 
		    			this.numberStyles = new HashMap();
		    		numberStyles.put(color, style);
	    		}
	    		else {
		    		if (this.numberStylesFilled == null) 
		    			this.numberStylesFilled = new HashMap();
		    		numberStylesFilled.put(color, style);
	    		}
	    	}
		}
		else {
			if (bold == false) {
		    	if (this.textStyles != null) 
		    		style = (HSSFCellStyle)this.textStyles.get(color);
			}
			else {
				if (this.textStylesFilled != null) 
		    		style = (HSSFCellStyle)this.textStylesFilled.get(color);
			}
	    	if (style == null) {
	    		// In this branch no fill is ever applied, and the font is set again with the same
	    		// color and bold flag.
	    		style = createStyle(HSSFCellStyle.ALIGN_CENTER, color.shortValue(), bold, false);
	    		style.setFont(ReportUtils.getCachedFont(workbook, color.shortValue(), bold));
	    		if (bold == false) {
		    		if (this.textStyles == null) 
		    			this.textStyles = new HashMap();
		    		this.textStyles.put(color, style);
	    		}
	    		else {
		    		if (this.textStylesFilled == null) 
		    			this.textStylesFilled = new HashMap();
		    		textStylesFilled.put(color, style);
		    	}
	    	}
		}
    	return style;
    }
    
    /**
     * One shared style for all summary titles: left-aligned with the font for palette index 0, not
     * bold.
     */
    private HSSFCellStyle getTitleStyle() {
    	if (this.titleStyle == null) {
    		this.titleStyle = workbook.createCellStyle();
    		HSSFFont f = ReportUtils.getCachedFont(workbook, (short) 0, false);
    		this.titleStyle.setFont(f);
    		this.titleStyle.setAlignment(HSSFCellStyle.ALIGN_LEFT);
    	}
    	return this.titleStyle;
    }
    
    
    /**
     * Each call adds a new style to the workbook. The getters above cache results, but
     * writeGroup's title and the gain/loss rows call this directly on every use.
     */
    private HSSFCellStyle createStyle(short alignment, short color, boolean bold, boolean paintBackground) {
    	HSSFCellStyle style = workbook.createCellStyle();
        style.setFont(ReportUtils.getCachedFont(workbook, color, bold));
		style.setAlignment(alignment);
		
		// With alternate coloring off, all four borders are black. Their width is 1 when the
		// Excel-border preference is set and 0 (none) when it is not. With alternate coloring on,
		// the cell gets a solid alternate-color fill only if a background is requested, and no
		// border in either case.
		boolean noColor = !ReportPreferencesPanel.isUseReportAlternateColor();
		if (noColor) {
			short black = ReportUtils.getPaletteIndex(Color.BLACK);
            short border = (short)(ReportPreferencesPanel.isExcelBorder() ? 1 : 0);
            style.setBorderTop(border);
            style.setBorderBottom(border);
            style.setBorderLeft(border);
            style.setBorderRight(border);
            style.setTopBorderColor(black);
            style.setBottomBorderColor(black);
            style.setLeftBorderColor(black);
            style.setRightBorderColor(black);
		}
		else if (paintBackground) {
			style.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
            style.setFillForegroundColor(this.getFillColor());
		}
		return style;
    }
    
    /**
     * The paintBackground flag also selects a bold font. The caches are shared with getDataStyle's
     * non-alternate branch, so whichever method first creates a style for a color decides it for
     * both.
     */
    private HSSFCellStyle getLabelStyle(Short color, boolean paintBackground) {
    	HSSFCellStyle style = null;
    	if (paintBackground == false) {
    		if (this.textStyles != null) 
        		style = (HSSFCellStyle)this.textStyles.get(color);
    	}
    	else {
    		if (this.textStylesFilled != null) 
        		style = (HSSFCellStyle)this.textStylesFilled.get(color);  			
    	}
    	if (style == null) {
    		style = this.workbook.createCellStyle();
    		style.setAlignment(HSSFCellStyle.ALIGN_CENTER);
    		style.setFont(ReportUtils.getCachedFont(workbook, color.shortValue(), paintBackground));
    		if (paintBackground == false) {
	    		if (this.textStyles == null)
	    			this.textStyles = new HashMap();
	    		this.textStyles.put(color, style);
    		}
    		else {
	    		if (this.textStylesFilled == null)
	    			this.textStylesFilled = new HashMap();
	    		this.textStylesFilled.put(color, style);    			
    		}
    	}
    	return style;
    }
    
    private void writeRowsGrouped(AbstractList itemList, RowSource rs, boolean grouped, int startIndex) {
        if (grouped) {
            // Splits the rows by the template's categories and writes the categories in sorted
            // order, one titled sub-table each. Rows grouped under a null category are not
            // written.
            HashMap groups = CategoryManager.groupByCategory((ArrayList)getReportOptions().getCategories(), new Vector(itemList), true);
            ArrayList categories = new ArrayList(groups.keySet());
            CategoryManager.sortCategories(categories);
            
            for (Iterator iter = categories.iterator(); iter.hasNext(); ) {
                QueryCategory category = (QueryCategory) iter.next();
                if (category == null) continue;
                writeGroup(category.GetName(), (AbstractList) groups.get(category), rs, startIndex);
            }
        } else
            writeRows(itemList, rs, startIndex);
    }
    
    /**
     * Writes the rows data without a group title.
     * 
     * @param cols list of InputSet
     */
    private void writeRows(AbstractList cols, RowSource rs, int startIndex) {
        writeGroup(null, cols, rs, startIndex);
    }

    /**
     * Writes an optional title row, then one row per InputSet. The columns are: the row caption,
     * the second input in one-table mode, the selected extra columns, and then the rank cells for
     * the page. offset counts rows within this group, so striping restarts at each group.
     */
    private void writeGroup(String title, AbstractList cols, RowSource rs, int startIndex) {
    	
        Iterator rows;
        int offset = 0;

        ReportTemplate settings = getReportOptions();
        boolean showSecond = settings.isOverviewOneTable();
                
        if (title != null) {
            HSSFRow hr = this.sheet.createRow(currentRow);
            currentRow++;
            HSSFCell cell = ReportUtils.getOrCreateCell(hr, 0);
            cell.setCellValue(title);        
            cell.setCellStyle(this.createStyle(HSSFCellStyle.ALIGN_LEFT, 
            		ReportUtils.getPaletteIndex(Color.BLACK), false, false));
        }
        
        // offset % 2 == 0 marks rows 0, 2, 4 and so on as the ones that request a background.
        for (rows = cols.iterator(); rows.hasNext(); offset++) {
            HSSFRow row = sheet.createRow(currentRow);

            /* row captions: keywords */

            InputSet currentRowInput = (InputSet) rows.next();
            int curCol = 0;

            RowSource rsInput = currentRowInput.getRowInput();
            String itemDisplayTextQ = ReportUtils.getItemDisplayText(rsInput, false);
            
            Color color = Color.BLACK;
            if (settings.isColor()) {
	            color = ReportUtils.getItemColor(rsInput);
            }            
            
            HSSFCellStyle style = getStripedStyle(ReportUtils.getPaletteIndex(color), offset % 2 == 0);
            
            HSSFCell cell = ReportUtils.getOrCreateCell(row, curCol++);
            cell.setCellValue(itemDisplayTextQ);
            if (itemDisplayTextQ.indexOf("://") != -1)
            	cell.setHyperlink(ReportUtils.createHyperlink(itemDisplayTextQ));
            row.getCell(0).setCellStyle(style);
            
            // curCol is moved past column 1 so the extra columns start at column 2 in one-table
            // mode.
            if (showSecond) {
            	curCol++;
                cell = ReportUtils.getOrCreateCell(row, 1);
                RowSource secondInput = currentRowInput.getInput();
                String itemDisplayTextSE = ReportUtils.getItemDisplayText(secondInput, false);
                cell.setCellValue(itemDisplayTextSE);
                if (itemDisplayTextSE.indexOf("://") != -1)
                	cell.setHyperlink(ReportUtils.createHyperlink(itemDisplayTextSE));
                style = getRankStyle(ReportUtils.getPaletteIndex( settings.isColor() ? ReportUtils.getItemColor(secondInput) : Color.BLACK), offset % 2 == 0);
                row.getCell(1).setCellStyle(style); 
            }

            // The cells for these columns always use black text. Each one's value is chosen by the
            // column code.
            int[] columns = settings.getSelectedColumns();

            if (columns != null && columns.length > 0) {
                for (int i = 0; i < columns.length; i++) {
                    Short cellColor = ReportUtils.getPaletteIndex(Color.BLACK);
                    int val = columns[i];
                    cell = ReportUtils.getOrCreateCell(row, curCol++);
                    
                    // Codes 0 to 3 read one of four page-rank values from a DomainPage. That page
                    // is the row input's source if it is one, and otherwise the second input's
                    // source. Codes 4 and 5 read a value and a priority. Any other code leaves the
                    // cell empty but still styled.
                    switch (val) {
                    	case 0 :
                    	case 1 :
                    	case 2 :
                    	case 3 :
                          DomainPage page;
                    		if (rsInput.getSource() instanceof DomainPage)
                              page = (DomainPage) rsInput.getSource();
                    		else
                              page = (DomainPage) currentRowInput.getInput().getSource();

                          PageRank number = (val == 0? 
                              page.GetGooglePageRank() : 
                              val == 1? 
                                  page.GetAlexaPageRank() : 
                          		 val == 2?
                     		      page.GetMozPageRank() : page.GetDomainMozRank());
                          String sVal = ReportUtils.formatPageRank2(number);
                          cell.setCellValue(sVal);
                        break;
                    	case 4 :
                    		// For input type 0 the row input is treated as a QueryRow, and for any
                    		// other type as a ValueRow.
                    		long value = 0;
                            if (settings.getOverviewInputType() == 0)
                            	value = ((QueryRow)rsInput).getValue();
                            else {
                            	value = ((ValueRow)rsInput).getValue();
                            }
                            cell.setCellValue(value);
                    		break;
                    	case 5: 
                    		// For input types 0 and 2 the priority comes from the row input's
                    		// Query. For other types it comes from the second input's Query.
                    		int priority = 0;
                    		if (settings.getOverviewInputType() == 2 || 
                    				settings.getOverviewInputType() == 0)
                    			priority = ((Query)((QueryRow)rsInput).getSource()).GetPriority();
                    		else
                    			priority = ((Query)((QueryRow)currentRowInput.getInput()).getSource()).GetPriority();
                    		cell.setCellValue(priority);
                	}
                    
                    cell.setCellStyle(getDataStyle(cellColor, false, offset % 2 == 0));
                }
            }

            /* output the rankings */

            OverviewRankData[] rankData = currentRowInput.getRankData();

            // Rank cells start at curCol, which matches the caption layout's column offset, so
            // data lines up under its caption.
            for (int i = 0; i < rankData.length; i++) {                
                int curRank = i;
                if (startIndex >= 0) {
                	if (i >= startIndex + pageSize || startIndex > i)
                		continue;
                	// Paged, item 260 on the page that starts at 250 lands at curCol + 10.
                	curRank = i % pageSize;	
                }
                cell = ReportUtils.getOrCreateCell(row, curRank + curCol);
                cell.setCellValue(ReportUtils.formatOverviewPosition(rankData[i], settings));
                color = Color.BLACK;
                // When the color-changes preference is set, the font color comes from the rank
                // data. Highlighted ranks get a bold style.
                if (ReportPreferencesPanel.isUseColorChanges())
                    color = ReportUtils.getOverviewColor(rankData[i]);
	            
	            style = getDataStyle(ReportUtils.getPaletteIndex(color), 
	            				ReportUtils.isOverviewHighlighted(rankData[i], settings), offset % 2 == 0);
	            
	            row.getCell(curRank + curCol).setCellStyle(style);
            }

            // Column widths are in 1/256 of a character, so 8000 is about 31 characters.
            sheet.setColumnWidth(0, 8000);            

            currentRow++;
        }
        
        // computePositionChanges writes the totals row and returns per-column counts, which
        // writeTrends then writes on the next row.
        if (getReportOptions().isShowGainLoss()) {
        	// compute overview gain/loss for this group
        	int[] groupRanks = computePositionChanges(cols, startIndex);
        	// write group overview gain/loss
        	writeTrends(cols, startIndex, groupRanks);	        	
        }
    }
    
    /**
     * Computes the rank changes made to the group. These changes can be grouped or not in categories.
     */
    private int[] computePositionChanges(AbstractList itemList, int startIndex) {
    	ReportTemplate settings = getReportOptions();
    	// Returns null only for empty input, a null first InputSet or a null rank array.
    	// writeTrends returns early on these same conditions, so it never uses a null array.
    	if (settings == null || itemList == null || itemList.size() == 0)
    		return null; 
    	
        // Leaves one blank row between the data rows and the totals row.
        currentRow++;

        // initialization
		InputSet iSet = (InputSet)itemList.get(0);
		if (iSet == null) 
			return null;
		OverviewRankData[] overviewRanks = iSet.getRankData();
		
		if (overviewRanks == null) 
			return null;
		
		// The column count comes from the first row, and every row is indexed with it, so all rows
		// must have at least that many rank entries.
		int ranksNumber = overviewRanks.length;
		boolean showSecond = settings.isOverviewOneTable();
    	
		// Indexed by absolute column. In paged mode, entries outside the page stay 0.
		int[] globalRank = new int[ranksNumber];
		
    	int curCol = 1;
    	 
        HSSFCellStyle dataStyle = createStyle(HSSFCellStyle.ALIGN_CENTER, (short) -1, true, false);

        HSSFRow row = sheet.createRow(currentRow);
		HSSFCellStyle labelStyle = createStyle(HSSFCellStyle.ALIGN_LEFT, (short) -1, true, false);

    	HSSFCell cell = ReportUtils.getOrCreateCell(row, 0);
        // Label variant 0 names the totals row. The label also depends on whether grouping is 0
        // and on the input type.
        cell.setCellValue(ReportUtils.overviewLabel(0, settings.getGrouping() == 0, settings.getOverviewInputType()));
        cell.setCellStyle(labelStyle);

        if (showSecond) {
        	curCol++;
        	cell = ReportUtils.getOrCreateCell(row, 1);
        	cell.setCellValue("");
        }
        
        // add empty cells for selected columns to fill up space
		int[] columns = settings.getSelectedColumns();
        if (columns != null && columns.length > 0) {            
            for (int i = 0; i < columns.length; i++) {
            	cell = ReportUtils.getOrCreateCell(row, curCol++);
            	cell.setCellValue("");
            }
        }
        
        // format for table data cells
    	for (int j = 0; j < ranksNumber; j++) {
    		// The same page filter and column mapping as the data rows keep the totals aligned
    		// with their columns.
    		int curRank = j;
        	if (startIndex >= 0) {
            	if (j >= startIndex + pageSize || startIndex > j)
            		continue;
            	curRank = j % pageSize;	
            }
    		InputSet set = null;
    		
    		int total = 0;
    		int previous = 0;
    		int current = 0;
    		int positiveSum = 0;
    		int negativeSum = 0;
    		OverviewRankData rData = null;

			for (Iterator iter = itemList.iterator(); iter.hasNext();) {
	    		set = (InputSet)iter.next();
	    		rData = set.getRankData()[j];
	    		if (rData == null)
	    			continue;
	    		// An entry is skipped if its rank data is null or either position is negative.
	    		current = rData.GetPosition();
	    		previous = rData.GetPrevPosition();
	    		
	    		if (current < 0 || previous < 0)
	    			continue;
	    		
	    		// Subtracting current from previous makes an improvement positive. For example,
	    		// moving from 8 to 3 gives +5.
	    		int dif = current - previous;
	    		// positive when the position improved
	    		dif = -1 * dif;
	    		
	    		// total adds the movement sizes, while the counters only count direction. For
	    		// differences +5, -2 and 0, total is +3 and the returned net is 1 - 1 = 0.
	    		total += dif;
	    		if (dif == 0)
	    			continue;
	    		if (dif > 0)
	    			positiveSum++;
	    		else
	    			negativeSum++;
			}
    		cell = ReportUtils.getOrCreateCell(row, curRank + curCol);
            cell.setCellValue(ReportUtils.formatSignedCount(total));
            cell.setCellStyle(dataStyle);
    		// Net count of rows that rose minus rows that fell, which writeTrends shows.
    		globalRank[j] = positiveSum-negativeSum;   		
    	}
		
    	// currentRow still points at the totals row. writeTrends advances before writing its own
    	// row.
    	return globalRank;
    }
    
    private void writeTrends(AbstractList itemList, int startIndex, int[] globalRank) {
		ReportTemplate settings = getReportOptions();
		// Writes the row of net rise-minus-fall counts, using label variant 1, below the totals
		// row.
		if (settings == null || itemList == null || itemList.size() == 0)
			return;
		
        // Moves below the totals row left by computePositionChanges.
        currentRow++;
        
        // initialization
        InputSet iSet = (InputSet)itemList.get(0);
        if (iSet == null) 
        	return;
        OverviewRankData[] overviewRanks = iSet.getRankData();
        if (overviewRanks == null) 
        	return;
        
        boolean showSecond = settings.isOverviewOneTable();
    	int curCol = 1;
    	
        HSSFRow row = sheet.createRow(currentRow);
        HSSFCellStyle dataStyle = createStyle(HSSFCellStyle.ALIGN_CENTER, (short) -1, true, false);
		HSSFCellStyle labelStyle = createStyle(HSSFCellStyle.ALIGN_LEFT, (short) -1, true, false);

        // this row replaces the one above and holds the trend values
        HSSFRow row2 = sheet.createRow(currentRow);

        // The label cell goes to row2, the row that holds the trend values.
        HSSFCell cell2 = ReportUtils.getOrCreateCell(row2, 0);
        
        cell2.setCellValue(ReportUtils.overviewLabel(1, settings.getGrouping() == 0, settings.getOverviewInputType()));
        cell2.setCellStyle(labelStyle);

        HSSFCell cell;
        if (showSecond) {
        	curCol++;
        	cell2 = ReportUtils.getOrCreateCell(row2, 1);
        	cell2.setCellValue("");
        }
        
        // add empty cells for selected columns to fill up space
		int[] columns = settings.getSelectedColumns();
        if (columns != null && columns.length > 0) {            
            for (int i = 0; i < columns.length; i++) {
            	cell = ReportUtils.getOrCreateCell(row, curCol++);
            	cell.setCellValue("");
            }
        }
        
        // format for table data cells
    	for (int j = 0; j < globalRank.length; j++) {    		
    		// Uses the same page filter and column mapping as the totals row.
    		int curRank = j;
        	if (startIndex >= 0) {
            	if (j >= startIndex + pageSize || startIndex > j)
            		continue;
            	curRank = j % pageSize;	
            }
    		// Columns outside the page are skipped, so their 0 entries are never written.
    		cell2 = ReportUtils.getOrCreateCell(row2, curRank + curCol);
    		cell2.setCellValue(ReportUtils.formatSignedCount(globalRank[j]));
    		cell2.setCellStyle(dataStyle);
    	}

        currentRow++;
    }
    
    /**
     * Selects the filled cache only when alternate coloring is on and a background is requested.
     * The plain branch always builds unfilled styles.
     */
    private HSSFCellStyle getStripedStyle(Short color, boolean paintBackground) {
    	HSSFCellStyle style = null;
		if (ReportPreferencesPanel.isUseReportAlternateColor() && paintBackground) {
			if (this.stripedStylesFilled != null) 
	    		style = (HSSFCellStyle)this.stripedStylesFilled.get(color);
	    	if (style == null) {
	    		style = createStyle(HSSFCellStyle.ALIGN_LEFT, color.shortValue(), false, paintBackground);
	    		if (this.stripedStylesFilled == null) 
	    			this.stripedStylesFilled = new HashMap();
	    		this.stripedStylesFilled.put(color, style);
	    	}
		}
		else {
	    	if (this.stripedStyles != null) 
	    		style = (HSSFCellStyle)this.stripedStyles.get(color);
	    	if (style == null) {
	    		style = createStyle(HSSFCellStyle.ALIGN_LEFT, color.shortValue(), false, false);
	    		if (this.stripedStyles == null) 
	    			this.stripedStyles = new HashMap();
	    		this.stripedStyles.put(color, style);
	    	}
		}
		return style;
    }
    
}
