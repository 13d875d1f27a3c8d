/*
 * Renders multiple-date rank rows into one HSSF worksheet and saves the workbook to the report's
 * output file. setRows must supply the date columns before any addChart call. AddHeader sets
 * rowIndex. Each addChart then appends a title row, a heading row and one row per item, and
 * AddFooter and Close finish and save the sheet. When the dates plus the leading columns exceed
 * 255, the dates are split into column pages stacked down the same sheet, and each page repeats
 * its title and heading rows. Cell styles are created lazily and cached in maps keyed by palette
 * index.
 */
package com.evdevel.awebrank.reports.output;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.AbstractReportWriter;
import com.evdevel.awebrank.reports.NormalizedCellRange;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.reports.RowsReceiver;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.MultipleDateOutputPanel.MultipleDateRow;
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
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.jfree.chart.JFreeChart;

public class ExcelReport extends AbstractReportWriter implements
		RowsReceiver {

	private ResourceBundle bundle;
	/**
	 * Supplies the report settings, the project and the output file, and receives the error
	 * message and email flag when saving fails.
	 */
	private SearchEngineRankTimeReport reportContext;
	/**
	 * The workbook and its one sheet are created in the constructor, and every block in this
	 * report is written to that sheet.
	 */
	private HSSFWorkbook workbook;
	/*
	 * The index of the next row to be written on the sheet
	 */
	private int rowIndex;
	private HSSFSheet sheet;

	/**
	 * Title-row cell styles, keyed by palette index, with one map for each alignment.
	 */
	private HashMap colorRightStyles;
	private HashMap colorLeftStyles;
	private HashMap highlightRightStyles;
	private HashMap highlightLeftStyles;
	private HSSFCellStyle leftCellStyle;
	private HSSFCellStyle rightCellStyle;
	private HashMap markedDataStyles;

	/**
	 * Palette index of the alternate-row fill, read from preferences on first use; -1 means it has
	 * not been read yet.
	 */
	private short fillColor = -1;
	private HashMap rightStyles;
	private HashMap leftStyles;

	/**
	 * The date columns as JulianDay values; each data row's positions array is indexed in this
	 * same order.
	 */
	private Vector rows;
	/**
	 * Date columns per page when paginated; it stays 0 otherwise, and isPaginated tests exactly
	 * that.
	 */
	private int columnsPerSheet;
	/**
	 * Index in rows of the first date column on the page being written.
	 */
	private int pageOffset;
	/**
	 * Date columns on the final page, from 1 up to columnsPerSheet.
	 */
	private int lastSheetColumns;
	/**
	 * Query id of the block being written, passed to formatPositionLabel for each data row.
	 */
	private int queryIndex;
	/**
	 * Centred data-cell styles keyed by font palette index. dataStyles and markedDataStyles serve
	 * alternate-colour rows, and plainDataStyles and plainMarkedStyles serve the rest.
	 */
	private HashMap dataStyles;
	private HashMap plainMarkedStyles;
	private HashMap plainDataStyles;

	/**
	 * Fonts belong to a workbook in POI, so the shared font caches are cleared before this new
	 * workbook is styled.
	 */
	ExcelReport(SearchEngineRankTimeReport r) {
		reportContext = r;
		workbook = new HSSFWorkbook();
		sheet = workbook.createSheet(reportContext.getReportName());
		bundle = Application.getResourceBundle();
		ReportUtils.clearFontCaches();
	}

	@Override
	public void addChart(Integer queryId, Integer domainPageId,
			AbstractList data, JFreeChart graph) {
		// Empty data writes nothing, not even the title and heading rows.
		if (data == null || data.size() == 0)
			return;
		Query q = getReport().getQuery(queryId.intValue());
		DomainPage page = getReport().getDomainPage(domainPageId);
		queryIndex = queryId.intValue();
		if (this.isPaginated() == false) {
			writeQueryHeader(page, q);
			writeAllRows(data);
		} else {
			// Ceiling division of dates by columnsPerSheet. For example, 600 dates at 253 per
			// sheet gives 2 with a remainder, so there are 3 pages at offsets 0, 253 and 506.
			int pages = rows.size() / columnsPerSheet;
			if(((float)rows.size()/columnsPerSheet) - pages > 0)
				pages++;
			for (int p = 0; p < pages; p++) {
				pageOffset = p * columnsPerSheet;
				// Each page writes its own title and heading rows, then every data row again but
				// only for that page's date columns.
				writeQueryBlock(page, q, p == (pages - 1));
				writeRows(data, p == (pages - 1));
			}
		}
	}

	private void writeAllRows(AbstractList data) {
		writeRows(data, false);
	}

	/**
	 * Writes one sheet row per item starting at rowIndex, passing the item index so even items get
	 * alternate shading. It then adds a blank spacer row and leaves rowIndex just past it.
	 */
	private void writeRows(AbstractList data, boolean isLastPage) {
		for (int i = 0; i < data.size(); i++) {
			writeDataRow((MultipleDateRow) data.get(i), sheet
					.createRow(rowIndex), isLastPage, i);
			// Column widths are in 1/256ths of a character, so 8000 makes the name column about 31
			// characters wide.
			sheet.setColumnWidth(0, 8000);
			rowIndex++;
		}

		HSSFRow row = sheet.createRow(rowIndex);
		// An empty value creates the spacer cell so that its style can be reached and its bottom
		// border set to none.
		row.createCell(0).setCellValue("");
		row.getCell(0).getCellStyle().setBorderBottom(HSSFCellStyle.BORDER_NONE);
		rowIndex++;
	}

	/**
	 * writeSheetHeader returns the next free row, and every later write starts from there.
	 */
	public void AddHeader() {
		ReportTemplate report = getReport();
		rowIndex = ReportUtils.writeSheetHeader(workbook, sheet, report,
				getProject());
	}

	public void AddNoDataMessage() {
		// rowIndex moves past the filter summary rows that were just written.
		rowIndex = ReportUtils
				.writeFilterSummary(workbook, sheet, getReport(),rowIndex);
	}

	public void AddFooter() {
		ReportTemplate report = getReport();

		// With isSaveWithoutPrompt set, this writer is handed to ReportUtils.addNoDataMessage
		// before the description rows are written at rowIndex.
		if (reportContext.isSaveWithoutPrompt()) {
			ReportUtils.addNoDataMessage(this);
		}
		ReportUtils.writeDescriptionRows(sheet, report, rowIndex, workbook);

	}

	/**
	 * Saves the workbook to the file from prepareOutputFile. A write failure is logged, stored as
	 * the report's error message, and turns off emailing. A failure while closing the stream is
	 * ignored, and clearSheet runs in every case.
	 */
	public void Close() {

		FileOutputStream fout = null;
		try {
			fout = new FileOutputStream(reportContext.prepareOutputFile());
			workbook.write(fout);
		} catch (IOException e) {

			String message = LocalizedStrings.format(bundle,
					"xls.document.error", getReport().getOutputFilePath());
			AbstractApplication.log(Level.SEVERE, message, e);
			reportContext.setErrorMessage(message);
			reportContext.setEmailReport(false);
		} finally {
			if (fout != null) {
				try {
					fout.close();
				} catch (IOException ex) {
				}
			}
			// close the sheet used
			clearSheet(sheet);
		}

	}

	private ReportTemplate getReport() {
		return (ReportTemplate) reportContext.getReportSettings();
	}

	private Project getProject() {
		return (Project) reportContext.getProject();
	}

	private void writeQueryHeader(DomainPage page, Query q) {
		writeQueryBlock(page, q, false);

	}

	/**
	 * Counts the leading non-date columns: query and URL, plus competition when isNoResults is
	 * set. This count drives pagination, the title merges and the data-row layout alike.
	 */
	private int getHeaderColumnCount() {
		boolean showCompetition = getReport().isNoResults();

		return (showCompetition ? 3 : 2);
	}

	/**
	 * Writes the two rows that open a block: a title row split between query and page, and a
	 * heading row for the current page's dates.
	 */
	private void writeQueryBlock(DomainPage page, Query q, boolean lastPage) {
		String pageStr = null;
		pageStr = (page == null ? "" : page.toString());
		// Total columns in the block. For example, 10 dates with 2 leading columns gives 12 and
		// midPoint 6, so the query merges columns 0-5 and the page text merges 6-11.
		int pageColumns = (isPaginated() == false ? rows.size()
				: (lastPage ? lastSheetColumns : columnsPerSheet))
				+ getHeaderColumnCount();

		int midPoint = pageColumns / 2;
		HSSFRow titleRow = sheet.createRow(rowIndex);
		writeColoredCell(titleRow, Application.GetQueryPrintableDisplay(q), 0,
				HSSFCellStyle.ALIGN_LEFT, q.GetColor());
		sheet.addMergedRegion(new NormalizedCellRange(rowIndex, 0, rowIndex,
				midPoint - 1));
		ReportTemplate report = getReport();
		Color color = ReportUtils.getPageColor(report, page);
		writeColoredCell(titleRow, pageStr, midPoint,
				HSSFCellStyle.ALIGN_RIGHT, color);
		boolean showCompetition = report.isNoResults();

		sheet.addMergedRegion(new NormalizedCellRange(rowIndex, midPoint,
				rowIndex, pageColumns - 1));
		rowIndex++;

		/* write the headings */
		HSSFRow headerRow = sheet.createRow(rowIndex);
		writeTextCell(headerRow, LocalizedStrings.getString(bundle, "query.title"),
				0, HSSFCellStyle.ALIGN_LEFT);
		int col = 1;

		if (showCompetition)
			writeTextCell(
					headerRow,
					LocalizedStrings.getString(bundle, "googleimport.competition"),
					col++, HSSFCellStyle.ALIGN_LEFT);
		writeTextCell(headerRow, LocalizedStrings.getString(bundle, "cr.url"), col++,
				HSSFCellStyle.ALIGN_LEFT);
		// This uses the same start and end rule as writeDataRow, so heading dates line up with the
		// data cells below them.
		int start = 0;
		int end = 0;
		if (isPaginated()) {
			start = pageOffset;

			if (lastPage) {
				end = Math.min(pageOffset + lastSheetColumns, rows.size());
			}
			else {
				end = Math.min(pageOffset + columnsPerSheet, rows.size());
			}
		}
		else {
			start = 0;
			end = rows.size();
		}
		for (int j = start; j < end; j++) {
			// Date j goes in column j - start + col, so each page's dates start right after the
			// leading columns.
			writeTextCell(headerRow, ReportUtils.formatDate(getReport(),
					(JulianDay) rows.get(j)), j - start + col,
					HSSFCellStyle.ALIGN_CENTER);
		}
		rowIndex++;

	}

	/**
	 * Text containing "://" also gets a hyperlink. Left-aligned calls look up a cached style by
	 * palette index, and a newly created style is stored in the map for its alignment. These
	 * styles pass isHeader true, so they get neither borders nor fill.
	 */
	private void writeColoredCell(HSSFRow row, String s, int column,
			short alignment, Color color) {

		HSSFCell cell = ReportUtils.getOrCreateCell(row, column);
		cell.setCellValue(s);
		if(s.indexOf("://") != -1){
			cell.setHyperlink(ReportUtils.createHyperlink(s));
		}
			

		Short shortColor = ReportUtils.getPaletteIndex(color);
		HSSFCellStyle st = null;
		if (alignment == HSSFCellStyle.ALIGN_LEFT) {
			if (colorLeftStyles != null)
				st = (HSSFCellStyle) colorLeftStyles.get(shortColor);
			else if (colorRightStyles != null)
				st = (HSSFCellStyle) colorRightStyles.get(shortColor);
		} 
		if (st == null) {
			if (alignment == HSSFCellStyle.ALIGN_LEFT) {
				st = createCellStyle(HSSFCellStyle.ALIGN_LEFT,
						ReportUtils.getPaletteIndex(color), false, false, true);
				if (colorLeftStyles == null)
					colorLeftStyles = new HashMap();
				colorLeftStyles.put(shortColor, st);
			} else {
				st = createCellStyle(HSSFCellStyle.ALIGN_RIGHT, ReportUtils
						.getPaletteIndex(color), false, false, true);
				if (colorRightStyles == null)
					colorRightStyles = new HashMap();
				colorRightStyles.put(shortColor, st);
			}
		}
		row.getCell(column).setCellStyle(st);
	}

	/**
	 * Writes heading cells with double top and bottom borders. Right alignment uses one shared
	 * style, and every other alignment, centre included, shares a second style whose alignment is
	 * set by whichever call creates it first.
	 */
	private void writeTextCell(HSSFRow row, String s, int column,
			short alignment) {
		/* create the cell if needed */
		HSSFCell cell = ReportUtils.getOrCreateCell(row, column);
		cell.setCellValue(s);
		if(s.indexOf("://") != -1){
			cell.setHyperlink(ReportUtils.createHyperlink(s));
		}
		HSSFCellStyle style = null;

		if (alignment == HSSFCellStyle.ALIGN_RIGHT) {
			if (rightCellStyle == null) {
				rightCellStyle = workbook.createCellStyle();
				rightCellStyle.setAlignment(alignment);
				// This style is created once per alignment and shared by all heading cells.
				rightCellStyle.setBorderBottom(HSSFCellStyle.BORDER_DOUBLE);
				rightCellStyle.setBorderTop(HSSFCellStyle.BORDER_DOUBLE);
			}
			style = rightCellStyle;
		} else {
			if (leftCellStyle == null) {
				leftCellStyle = workbook.createCellStyle();
				leftCellStyle.setAlignment(alignment);
				leftCellStyle.setBorderBottom(HSSFCellStyle.BORDER_DOUBLE);
				leftCellStyle.setBorderTop(HSSFCellStyle.BORDER_DOUBLE);
			}
			style = leftCellStyle;
		}

        // Every call resets the font to the cached font for palette index 0, not italic.
        style.setFont(ReportUtils.getCachedFont(workbook, (short) 0, false));
		row.getCell(column).setCellStyle(style);

	}

	/**
	 * Creates a new workbook style on each call, and callers cache the result. When alternate row
	 * colours are off, non-header styles get black borders, thin or none depending on
	 * isExcelBorder. Otherwise only isAlternateColor styles get the solid fill, and header styles
	 * get neither borders nor fill.
	 */
	private HSSFCellStyle createCellStyle(short alignment,
			short fontColorIndex, boolean isItalic, boolean isAlternateColor,
			boolean isHeader) {
		HSSFCellStyle style = workbook.createCellStyle();
        HSSFFont font = ReportUtils.getCachedFont(workbook, fontColorIndex, isItalic);
		style.setFont(font);
		style.setAlignment(alignment);
		if (ReportPreferencesPanel.isUseReportAlternateColor() == false
				&& !isHeader) {
			// use borders when alternate row colors are off
			short lineColor = ReportUtils.getPaletteIndex(Color.BLACK);
			// line type
			short lineType = ReportPreferencesPanel
					.isExcelBorder() ? HSSFCellStyle.BORDER_THIN
					: HSSFCellStyle.BORDER_NONE;
			// set the border properties
			style.setBorderTop(lineType);
			style.setBorderBottom(lineType);
			style.setBorderLeft(lineType);
			style.setBorderRight(lineType);
			// set the border color to black
			style.setTopBorderColor(lineColor);
			style.setBottomBorderColor(lineColor);
			style.setLeftBorderColor(lineColor);
			style.setRightBorderColor(lineColor);
		} else if (isAlternateColor) {
			// The fill colour is read from preferences only once per report.
			if (fillColor == -1) {
				fillColor = ReportUtils
						.getPaletteIndex(ReportPreferencesPanel
								.getReportAlternateColor());
			}
			style.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
			style.setFillForegroundColor(fillColor);
		}
		return style;
	}

	/**
	 * Fills one sheet row in this order: name (linked when it contains "://"), an optional
	 * position label, the prefix coloured by the row's background colour, then one position cell
	 * per date on the current page. Even rowNumber values count as alternate-colour rows.
	 */
	private void writeDataRow(MultipleDateRow row, HSSFRow excelRow,
			boolean isLastPage, int rowNumber) {
		HSSFCell cell = ReportUtils.getOrCreateCell(excelRow, 0);
		cell.setCellValue(row.name);
		if(row.name.indexOf("://")!= -1){
			cell.setHyperlink(ReportUtils.createHyperlink(row.name));
		}
		setRowCellStyle(row, excelRow, rowNumber % 2 == 0, Color.BLACK, 0);
		// write Position Label
		int col = 1;
		if (getReport().isNoResults()) {
			String positionLabel = ReportUtils.formatPositionLabel(getReport(),
					row.rowIndex, queryIndex, false);
			ReportUtils.getOrCreateCell(excelRow, col).setCellValue(
					positionLabel);
			setRowCellStyle(row, excelRow, rowNumber % 2 == 0, Color.BLACK,
					col++);
		}

		ReportUtils.getOrCreateCell(excelRow, col).setCellValue(row.prefix);
		setRowCellStyle(row, excelRow, rowNumber % 2 == 0, row.backgroundColor,
				col++);
		int start = 0;
		int end = 0;
		if (isPaginated()) {
			start = pageOffset;

			if (isLastPage) {
				end = Math.min(pageOffset + lastSheetColumns, rows.size());
			}
			else {
				end = Math.min(pageOffset + columnsPerSheet, rows.size());
			}
		}
		else {
			start = 0;
			end = rows.size();
		}
		for (int j = start; j < end; j++) {
			HSSFCell positionCell = ReportUtils.getOrCreateCell(excelRow, j
					- start + col);
			int currentPosition = row.positions[j];
			// -2 means there is no earlier date. At the start of a later page, j - 1 is the last
			// date of the previous page, so changes always compare consecutive dates.
			int previousPosition = j == 0 ? -2 : row.positions[j - 1];
			boolean highlight = ReportUtils.isPositionHighlighted(
					currentPosition, previousPosition, getReport());

			// Data cells always use font colour index 0; only the highlight flag and the row
			// parity change the style.
			HSSFCellStyle dataStyle = getDataStyle((short) 0, highlight,
					rowNumber % 2 == 0);

			positionCell.setCellStyle(dataStyle);
			int position = row.getPosition(j);


			// With isMultipleDateNotMatch set, a position of -3 leaves the cell styled but empty.
			if (ReportPreferencesPanel.isMultipleDateNotMatch()
					&& position == -3)

				continue;

			if (AbstractApplication.ShowChangeInMultipleDatePrintable() == false) {
				positionCell.setCellValue(ReportUtils
						.formatIndex(row.positions[j]));
			} else {

				positionCell.setCellValue(ReportUtils.formatPositionChange(
						currentPosition, previousPosition, getReport()));
			}
		}

	}

	/**
	 * The colour is rowColor only when the report's isColor is set, and black otherwise. Left and
	 * right styles are cached per palette index, in separate maps for alternate and plain rows,
	 * and both are rebuilt when either is missing. Only the left style is applied, to the cell at
	 * col, which the caller must already have created.
	 */
	private void setRowCellStyle(MultipleDateRow row, HSSFRow excelRow,
			boolean isAltColorRow, Color rowColor, int col) {

		HSSFCellStyle leftStyle = null;
		HSSFCellStyle rightStyle = null;
		Color color = Color.BLACK;
		
		if(getReport().isColor()){
			
			color = rowColor;
		}
		Short shortColor = ReportUtils.getPaletteIndex(color);
		Short fontColor = shortColor;
		if (ReportPreferencesPanel.isUseReportAlternateColor()
				&& isAltColorRow) {
			if (highlightLeftStyles != null)
				leftStyle = (HSSFCellStyle) highlightLeftStyles.get(fontColor);
			if (highlightRightStyles != null)
				rightStyle = (HSSFCellStyle) highlightRightStyles
						.get(fontColor);
			if (leftStyle == null || rightStyle == null) {
				leftStyle = createCellStyle(HSSFCellStyle.ALIGN_LEFT,
						shortColor, false, isAltColorRow, false);
				if (highlightLeftStyles == null)
					highlightLeftStyles = new HashMap();
				highlightLeftStyles.put(fontColor, leftStyle);

				rightStyle = createCellStyle(HSSFCellStyle.ALIGN_RIGHT,
						shortColor, false, isAltColorRow, false);
				if (highlightRightStyles == null)
					highlightRightStyles = new HashMap();
				highlightRightStyles.put(fontColor, rightStyle);
			}
		} else {
			if (leftStyles != null)
				leftStyle = (HSSFCellStyle) leftStyles.get(fontColor);
			if (rightStyles != null)
				rightStyle = (HSSFCellStyle) rightStyles.get(fontColor);
			if (leftStyle == null || rightStyle == null) {
				leftStyle = createCellStyle(HSSFCellStyle.ALIGN_LEFT,
						shortColor, false, false, false);
				if (leftStyles == null)
					leftStyles = new HashMap();
				leftStyles.put(fontColor, leftStyle);

				rightStyle = createCellStyle(HSSFCellStyle.ALIGN_RIGHT,
						shortColor, false, false, false);
				if (rightStyles == null)
					rightStyles = new HashMap();
				rightStyles.put(fontColor, rightStyle);
			}
		}

		HSSFCell leftCell = excelRow.getCell(col);
		leftCell.setCellStyle(leftStyle);
	}

	/**
	 * Decides pagination against the 255-column limit. With 2 leading columns, 600 dates gives 253
	 * per sheet and 600 % 253 = 94 on the last. 506 dates leaves remainder 0, so the last sheet
	 * gets a full 253. With 253 dates or fewer nothing is set, and the report is not paginated.
	 */
	public void setRows(Vector rows) {
		this.rows = rows;
		int maxColumns = 255;
		if (this.rows.size() + getHeaderColumnCount() >  maxColumns) {
            columnsPerSheet = maxColumns - getHeaderColumnCount();
			lastSheetColumns = this.rows.size()
					% (maxColumns - getHeaderColumnCount());
			if (lastSheetColumns == 0)
				lastSheetColumns = columnsPerSheet;
			}

	}

	private boolean isPaginated() {
		return columnsPerSheet > 0;
	}

	/**
	 * Picks a centred style by row kind (an alternate-colour row when that preference is on,
	 * otherwise plain) and by the changed mark, keyed by font colour. Marked styles use an italic
	 * font, and a missing style is created and cached on first use.
	 */
	private HSSFCellStyle getDataStyle(Short fontColor, boolean markedForChanged,
			boolean isAltColorRow) {
		HSSFCellStyle dataStyle = null;
		if (ReportPreferencesPanel.isUseReportAlternateColor()
				&& isAltColorRow) {
			if (markedForChanged == false) { // unmarked
				if (dataStyles != null)
					dataStyle = (HSSFCellStyle) dataStyles.get(fontColor);
			} else {
				if (markedDataStyles != null)
					dataStyle = (HSSFCellStyle) markedDataStyles.get(fontColor);
			}
			if (dataStyle == null) {
				dataStyle = createCellStyle(HSSFCellStyle.ALIGN_CENTER,
						fontColor.shortValue(), markedForChanged, isAltColorRow, false);
				if (markedForChanged == false) {
					if (dataStyles == null)
						dataStyles = new HashMap();
					dataStyles.put(fontColor, dataStyle);
				} else {
					if (markedDataStyles == null)
						markedDataStyles = new HashMap();
					markedDataStyles.put(fontColor, dataStyle);
				}
			}
		} else {
			if (markedForChanged == false) { // unmarked
				if (plainDataStyles != null)
					dataStyle = (HSSFCellStyle) plainDataStyles.get(fontColor);
			} else {
				if (plainMarkedStyles != null)
					dataStyle = (HSSFCellStyle) plainMarkedStyles
							.get(fontColor);
			}
			if (dataStyle == null) {
				dataStyle = createCellStyle(HSSFCellStyle.ALIGN_CENTER,
						fontColor.shortValue(), markedForChanged, false, false);
				dataStyle.setFont(ReportUtils.getCachedFont(workbook,
						fontColor, markedForChanged));
				if (markedForChanged == false) {
					if (plainDataStyles == null)
						plainDataStyles = new HashMap();
					plainDataStyles.put(fontColor, dataStyle);
				} else {
					if (plainMarkedStyles == null)
						plainMarkedStyles = new HashMap();
					plainMarkedStyles.put(fontColor, dataStyle);
				}
			}
		}

		return dataStyle;
	}

}
