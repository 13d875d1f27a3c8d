/*
 * Builds a single-sheet .xls workbook for a visibility report using Apache POI HSSF. The
 * constructor creates the workbook and sheet and empties the static style caches. AddHeader,
 * populate, AddNoDataMessage and AddFooter each continue from the row index the previous step
 * returned, and Close writes the file. populate picks one of two layouts: one row per page with
 * value/change column pairs per metric, or a transposed table with one row per metric and a
 * value/change pair per page. The transposed table is split into stacked blocks when there are too
 * many pages to fit across. Cell styles are cached per font palette index in static maps shared by
 * every instance.
 */
package com.evdevel.awebrank.reports.excel;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainRow;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.AbstractReportWriter;
import com.evdevel.awebrank.reports.NormalizedCellRange;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.reports.visibility.VisibilityTableOutputPanel;
import com.evdevel.util.LocalizedStrings;

import java.awt.Color;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Provides formatted Excel output for the Visibility Report component
 */
public class VisibilityExcelReport extends AbstractReportWriter {
    // The report to provide output for
    private VisibilityReport report;

	/**
	 * Centered value/change styles for unshaded cells, keyed by the font's palette index; static,
	 * so it outlives one report until resetCaches runs.
	 */
	private static HashMap cellStyleCache;
	private static HashMap filledCellStyleCache;

	/**
	 * Left-aligned label-cell styles keyed by palette index: plain ones here, shaded alternate-row
	 * ones in the next map.
	 */
	private static HashMap plainCellStyleCache;
	private static HashMap shadedCellStyleCache;

	private HSSFWorkbook workbook;

	/**
	 * Centered, double-bordered header styles keyed by font palette index; null until
	 * getCenteredStyle first runs.
	 */
	private static HashMap headerStyleCache;

	private HSSFSheet sheet;
	
	/**
	 * Next free row on the sheet, threaded through every writer; -1 until AddHeader sets it from
	 * the header rows it writes.
	 */
	private int rowIndex;

	private static final ResourceBundle messages = Application.getResourceBundle();

	/**
	 * -1 means the alternate-row fill color has not been looked up yet; populate resolves it once
	 * from the preferences.
	 */
	private short fillColorIndex = -1;

	/**
	 * Number of pages per block in the transposed table; -1 (unpaged) after resetCaches, set to
	 * maxBlockSize once a report has more pages than that.
	 */
	private static int blockSize;

	/**
	 * 127 pages take one label column plus 2 × 127 value/change columns, 255 in all, which fits
	 * the 256-column limit of the .xls format.
	 */
	private static final int maxBlockSize = 127;

    /**
     * Starts a new workbook whose only sheet is named after the report.
     */
    public VisibilityExcelReport(VisibilityReport report) {
        this.report = report;
        workbook = new HSSFWorkbook();
        sheet = this.workbook.createSheet(this.report.getReportName());
        // HSSF cell styles and fonts belong to one workbook, so styles cached for an earlier
        // report must not be reused here.
        resetCaches();
        // populate and the footer writers continue from the row AddHeader leaves, so AddHeader is
        // expected to run first.
        rowIndex = -1;
    }

	/**
	 * Drops every static style cache and the font caches in ReportUtils, and returns blockSize to
	 * unpaged, so the next styles are created in the current workbook.
	 */
	public static void resetCaches() {
		shadedCellStyleCache = null;
		plainCellStyleCache = null;
		filledCellStyleCache = null;
		headerStyleCache = null;
	    cellStyleCache = null;    	
	    blockSize = -1;  
		ReportUtils.clearFontCaches();
	}

	/**
	 * The header spans twice the visibility column count because each metric takes a value column
	 * and a change column.
	 */
	public void AddHeader() {
		rowIndex = ReportUtils.writeHeaderRows(workbook, sheet, getReportData(), getProject(),	getReportData().getVisibilityColumnCount() * 2);			
	}

	/**
	 * Writes the filter summary below the header and moves rowIndex past it.
	 */
	public void AddNoDataMessage() {
		rowIndex = ReportUtils.writeFilterSummary(workbook, sheet, getReportData(), rowIndex);
	}

	/**
	 * Appends the description rows at the current rowIndex; when the report saves without
	 * prompting, the no-data handling in ReportUtils runs first.
	 */
	public void AddFooter() {
		if(report.isSaveWithoutPrompt()) {
			ReportUtils.addNoDataMessage(this);
		}
		ReportUtils.writeDescriptionRows(this.sheet, getReportData(), rowIndex, this.workbook);
	}
	
	public void Close() {
		FileOutputStream fileOut = null;
		ReportTemplate rd = getReportData();
		try {
			 // clearSheet runs in finally whether or not the write succeeds. A failed write is
			 // logged and set as the report's error, and errors while closing the stream are ignored.
			 fileOut = new FileOutputStream(this.report.prepareOutputFile());
			 workbook.write(fileOut);
		} catch(IOException e) {
			String errorMessage = LocalizedStrings.format(messages, "xls.document.error", rd.getOutputFilePath());
			AbstractApplication.log(Level.INFO, errorMessage, e);
			this.report.setErrorMessage(errorMessage);
			// A failed write also stops the report from being emailed.
			this.report.setEmailReport(false);
		}
		finally{
            try {
            	if(fileOut != null)
            		fileOut.close();
            } catch(IOException ex) {
            }
            clearSheet(this.sheet);
		}	
	}
	
	/**
	 * Resolves the alternate fill color once, then writes either the per-page row layout or the
	 * transposed table, storing the returned next free row.
	 */
	@Override
	public void populate(Collection beanCollection, ArrayList paramList) {
		if(fillColorIndex == -1) {
			fillColorIndex = ReportUtils.getPaletteIndex(ReportPreferencesPanel.getReportAlternateColor());
		}
		// For page reports each page becomes a row; otherwise pages become column pairs via
		// writeValueTable.
		if(VisibilityReport2.isPageReport(getReportData())) {
			rowIndex = writeValueRows(getReportData(), beanCollection, report.getColumnIndexes(), workbook, sheet, rowIndex, fillColorIndex);
		} else {
			rowIndex = writeValueTable(getReportData(), beanCollection, report.getColumnIndexes(), workbook, sheet, rowIndex, fillColorIndex);
		}		
	}

	/**
     * Writes one row per page with the value and the change of each column.
     * 
     * @return the next free row index
     */
    static public int writeValueRows(ReportTemplate rd, Collection beanCollection, int[] columnIndexes, HSSFWorkbook workbook, HSSFSheet sheet, int rowIndex, short fillColorIndex) {
    	Iterator iterator;
		int headerRow;
		DomainPage pn;
		DomainValue domainValue;
		int valColumn;
		Color color;
		float[] rankVals;
		float[] deltaVals;
		float diff1;
		float diff2;
		HSSFCell cell;
		HSSFRow row = null;
		// Two header rows come first, so data starts two rows below the incoming rowIndex.
		headerRow = rowIndex;
		rowIndex = writeHeaderRows(rd, workbook, columnIndexes, sheet, headerRow);

        // rowIndex advances once per bean, so the row number stays in step with the bean being
        // written.
        for (iterator = beanCollection.iterator(); iterator.hasNext(); rowIndex++) {
            DomainRow domainRow = (DomainRow) iterator.next();
            pn = domainRow.getDomainPage();
            // Reuses a row if one already exists at this index, so cells are added to it rather
            // than replacing it.
            row = sheet.getRow(rowIndex);
            if (row == null) {
            	row = sheet.createRow(rowIndex);
            }
            cell = ReportUtils.getOrCreateCell(row, 0);
            cell.setCellValue(pn.toString());
            // The page name is black unless the report uses color and the page has a domain, in
            // which case the domain's color is used.
            color = Color.BLACK;
            if (rd.isColor()) {
                domainValue = pn.GetDomain();
                if (domainValue != null) {
                    color = domainValue.GetColor();
                }
            }
            // Even rows get the shaded label style when alternate row coloring is on, so shading
            // alternates with the sheet row number.
            cell.setCellStyle(getValueCellStyle(workbook, Short.valueOf(ReportUtils.getPaletteIndex(color)), (rowIndex % 2 == 0), fillColorIndex));
            for (valColumn = 0; valColumn < columnIndexes.length; valColumn++) {
            	// Metric n occupies columns 2n+1 (value) and 2n+2 (change); for example, metric 2
            	// goes to columns 5 and 6, column 0 being the page name.
            	cell = ReportUtils.getOrCreateCell(row, valColumn * 2 + 1);
                rankVals = ReportUtils.getRankChange(domainRow, valColumn, columnIndexes);
                // Column indexes 20 and 21 keep fractional values; every other metric is truncated
                // to an int.
                if (columnIndexes[valColumn] == 20 || columnIndexes[valColumn] == 21) {
                	cell.setCellValue(rankVals[0]);
                } else {
                	cell.setCellValue((int) rankVals[0]);
                }
                color = Color.BLACK;
                // Without color changes enabled the value and change stay black.
                if (ReportPreferencesPanel.isUseColorChanges()) {
                    deltaVals = ReportUtils.getRankValues(domainRow, valColumn, columnIndexes);
                    // Both values are offset by one before getDeltaColor picks the color from
                    // them.
                    diff1 = deltaVals[0] - 1;
                    diff2 = deltaVals[1] - 1;
                    // For column indexes 16 and 17 only the sign of the first value matters:
                    // positive gives blue, negative red, zero stays black.
                    if (columnIndexes[valColumn] == 16 || columnIndexes[valColumn] == 17) {
                        if (deltaVals[0] > 0) {
                            color = Color.BLUE;
                        } else if (deltaVals[0] < 0) {
                            color = Color.RED;
                        }
                    } else {
                    	color = ReportUtils.getDeltaColor(diff1, diff2);
                    }
                }
                // The value and change cells share one style, so both carry the same color and
                // shading.
                HSSFCellStyle style = getCellStyle2(workbook, Short.valueOf(ReportUtils.getPaletteIndex(color)), (rowIndex % 2 == 0), fillColorIndex);
                cell.setCellStyle(style);
                cell = ReportUtils.getOrCreateCell(row, valColumn * 2 + 2);
                cell.setCellStyle(style);
                if (columnIndexes[valColumn] == 20 || columnIndexes[valColumn] == 21) {
                	cell.setCellValue(rankVals[1]);
                } else {
                	cell.setCellValue((int) rankVals[1]);
                }
            }
        }
        
        return rowIndex;
    }

	/**
	 * Writes one column pair per page and one row per value column; with more
	 * than maxBlockSize pages the table is split into blocks written one below the other.
	 */
	public static int writeValueTable(ReportTemplate rd,
			Collection beanCollection, int[] columnIndexes,
			HSSFWorkbook workbook, HSSFSheet sheet, int rowIndex,
			short fillColorIndex) {
		int pageCount;
		int count;
		int pageStart;
		// Paging is switched on only when the collection exceeds 127 pages, for example 128 or
		// more; once set, blockSize stays until resetCaches.
		count = beanCollection.size();
        if(count > maxBlockSize) {
        	blockSize = maxBlockSize;
        }
        // Unpaged, every page is written in one block (pageStart -1), followed by a blank spacer
        // row.
        if(!isPaged()) {
        	rowIndex = writePageHeaderRows(rd, beanCollection, -1, workbook, sheet, rowIndex);
    		rowIndex = writeChangeRows(workbook, columnIndexes, beanCollection, -1, sheet, rowIndex, fillColorIndex);
        	// The spacer row is created fresh and only its first cell is set.
        	HSSFRow r = sheet.createRow(rowIndex);
        	r.createCell(0).setCellValue("");
        	r.getCell(0).getCellStyle().setBorderBottom(HSSFCellStyle.BORDER_NONE);        	
        	rowIndex++;
        } else {
        	// Ceiling division: 300 pages at 127 per block gives 300/127 = 2 with a remainder, so
        	// 3 blocks starting at pages 0, 127 and 254.
        	pageCount = count / blockSize;
        	if(((float) count) / blockSize - pageCount > 0) {
        		pageCount++;
        	}
        	// Each block writes its own two header rows and metric rows below the previous block.
        	for(int i=0; i<pageCount; i++) {
        		pageStart = i * blockSize;
        		rowIndex = writePageHeaderRows(rd, beanCollection, pageStart, workbook, sheet, rowIndex);
        		rowIndex = writeChangeRows(workbook, columnIndexes, beanCollection, pageStart, sheet, rowIndex, fillColorIndex);
        	}
        }
		return rowIndex;
	}

	/**
     * Writes the two header rows of the table: the column labels and the
     * value/change captions below them.
     * 
     * @return the next free row index
     */
    static private int writeHeaderRows(ReportTemplate rd, HSSFWorkbook workbook, int[] columnIndexes, HSSFSheet sheet, int rowIndex) {
        String labels[] = VisibilityTableOutputPanel.labelKeys;

        Color color;
        
        HSSFRow headerRow = null, valueRow = null;
        headerRow = sheet.getRow(rowIndex);
        if (headerRow == null) {
        	headerRow = sheet.createRow(rowIndex);
        }
        String text = null;
        // Report types 2 and 5 label the first column with the domain.page text; all others use
        // report.visibility.
        if (rd.getType() == 2 ||
        		rd.getType() == 5) {
    		text = LocalizedStrings.getString(messages, "domain.page");
    	} else {
    		text = LocalizedStrings.getString(messages, "report.visibility");
    	}
		color = Color.BLACK;
		writeCell(workbook, headerRow, text, 0, color, false);    	
		sheet.setColumnWidth(0, 4000);
        // Metric labels are written spanning, so metric n lands merged over columns 2n+1 and 2n+2,
        // above its value/change pair.
        for (int index2 = 0; index2 < columnIndexes.length; index2++) {
        	sheet.setColumnWidth(index2 + 1, 4000);
            int ind = columnIndexes[index2];
			color = Color.BLACK;
			writeCell(workbook, headerRow, LocalizedStrings.getString(messages, labels[ind]), index2 + 1, color, true);
        }
        rowIndex++;
        valueRow = sheet.getRow(rowIndex);
        if (valueRow == null) {
        	valueRow = sheet.createRow(rowIndex);
        }
        writeCell(workbook, valueRow, "", 0, Color.BLACK, false);
        // The second header row puts the value and changes captions under each merged metric
        // label.
        for (int col = 0; col < columnIndexes.length; col++) {
        	sheet.setColumnWidth(col * 2 + 1, 4000);
            writeCell(workbook, valueRow, LocalizedStrings.getString(messages, "value"), col * 2 + 1, Color.BLACK, false);
            writeCell(workbook, valueRow, LocalizedStrings.getString(messages, "cr.changes"), col * 2 + 2, Color.BLACK, false);
        }
        rowIndex++;
				
        return rowIndex;    
    }
    
    /**
     * Writes the two header rows of one block of the transposed table: page names merged over
     * value/change pairs, then the captions under them. A pageStart of -1 writes all pages;
     * otherwise only pages pageStart to pageStart + blockSize - 1 are written. Returns the row
     * after the captions.
     */
    private static int writePageHeaderRows(ReportTemplate rd,
			Collection beanCollection, int pageStart,
			HSSFWorkbook workbook, HSSFSheet sheet, int rowIndex) {
		int colIndex;
		Color backgroundColor;
        Iterator iterator;
        String label;
        DomainPage pn;
        HSSFRow headerRow = sheet.getRow(rowIndex);
        if (headerRow == null) {
        	headerRow = sheet.createRow(rowIndex);
        }
        // rowIndex is advanced here, so the caption row below uses the next row.
        rowIndex++;
        label = null;
        // Report types 2 and 5 leave the top-left cell empty.
        if (rd.getType() == 2 || rd.getType() == 5) {
        	label = "";
		} else {
    		label = LocalizedStrings.getString(messages, "report.visibility");
    	}
		
		backgroundColor = Color.BLACK;
		writeCell(workbook, headerRow, label, 0, backgroundColor, false);
		sheet.setColumnWidth(0, 4000);
		colIndex = 1;
		// colIndex starts at 1 and counts every page, including skipped ones, so colIndex - 1 is
		// the page's position in the collection.
		for (iterator = beanCollection.iterator(); iterator.hasNext();) {
			DomainRow domainRow = (DomainRow) iterator.next();
			pn = domainRow.getDomainPage();
			int col = colIndex;
			// In paged mode, pages outside the current block are skipped but still counted.
			if(pageStart >= 0 ) {
				if(!(colIndex -1  < pageStart + blockSize &&  pageStart <=  colIndex -1)) {
					colIndex++;
					continue;
				}
				// Folds the page number into 1..127 within its block: colIndex 128 gives column 1,
				// and colIndex 127 gives 0, which is replaced by 127.
				col = colIndex % maxBlockSize;
				if(col == 0) {
					col = maxBlockSize;
				}
			}
			backgroundColor = java.awt.Color.BLACK;			
			if (rd.isColor()) {
				DomainValue value = pn.GetDomain();
				if (value != null) {
					backgroundColor = value.GetColor();
				}
			}
			// The header is then written spanning, so header column c is merged over sheet columns
			// 2c-1 and 2c.
			sheet.setColumnWidth(col, 6000);
			writeCell(workbook, headerRow, pn.toString(), col, backgroundColor, true);
			colIndex++;			
		}
		
		HSSFRow valueRow = sheet.getRow(rowIndex);
        if (valueRow == null) {
        	valueRow = sheet.createRow(rowIndex);
        }
        rowIndex++;
        writeCell(workbook, valueRow, "", 0, Color.BLACK, false);
        colIndex = 0;
        // Writes the value and changes captions row; unpaged, page n gets columns 2n+1 and 2n+2,
        // matching its merged header.
        for (iterator = beanCollection.iterator(); iterator.hasNext(); colIndex++) {
        	iterator.next();
        	int col = colIndex;
        	if(pageStart >= 0 ) {
				if(!(colIndex -1  < pageStart + blockSize &&  pageStart <=  colIndex -1)) {
					continue;
				}
				col = colIndex % maxBlockSize;
				if(col == 0) {
					col = maxBlockSize;
				}
				col--;
			}
        	sheet.setColumnWidth(col * 2 + 1, 4000);
        	writeCell(workbook, valueRow, LocalizedStrings.getString(messages, "value"), col * 2 + 1, Color.BLACK, false);
            writeCell(workbook, valueRow, LocalizedStrings.getString(messages, "cr.changes"), col * 2 + 2, Color.BLACK, false);        	
        }
        return rowIndex;
	}


    /**
     * Writes one row per metric for one block of pages: the metric label in column 0, then each
     * page's value and change. Rows are always created anew at rowIndex. A pageStart of -1 covers
     * every page. Returns the row after the last metric.
     */
    private static int writeChangeRows( HSSFWorkbook workbook, int[] columnIndexes,
			Collection beanCollection, int pageStart, HSSFSheet sheet, int rowIndex, short fillColorIndex) {
		int index;
		String labels[] = VisibilityTableOutputPanel.labelKeys;		
        Iterator iterator;
        HSSFRow valueRow;
        float rankValues[];
        float deltaValues[];
        float diff1;
        float diff2;
        String text;
        HSSFCellStyle style;
        for (int currentIndex = 0; currentIndex < columnIndexes.length; currentIndex++) {
            // Shading follows the metric index, not the sheet row, so the first metric of each
            // block is always a shaded one.
            valueRow = sheet.createRow(rowIndex);
            text = LocalizedStrings.getString(messages, labels[columnIndexes[currentIndex]]);
            HSSFCell cell = ReportUtils.getOrCreateCell(valueRow, 0);
            style = getValueCellStyle(workbook, Short.valueOf(ReportUtils.getPaletteIndex(Color.BLACK)), (currentIndex % 2 == 0), fillColorIndex);
            cell.setCellValue(text);   
            valueRow.getCell(0).setCellStyle(style);
            index = 0;
            for (iterator = beanCollection.iterator(); iterator.hasNext(); index++) {
            	DomainRow domainRow = (DomainRow) iterator.next();
            	int valColumn = index;
            	// In paged mode only pages from pageStart to pageStart + blockSize - 1 are
            	// written; index still counts every page.
            	if (pageStart >= 0) {
            		if (!(index < pageStart + blockSize && pageStart <= index)) {
            			continue;
            		}
            		// Page position within the block picks the column pair: page 130 in the block
            		// starting at 127 gives 130 % 127 = 3, so columns 7 and 8.
            		valColumn = index % maxBlockSize;
            	}
                cell = ReportUtils.getOrCreateCell(valueRow, valColumn * 2 + 1);
                rankValues = ReportUtils.getRankChange(domainRow, currentIndex, columnIndexes);
                // As in writeValueRows: indexes 20 and 21 keep fractions, other metrics are
                // truncated, and 16/17 are colored by sign.
                if (columnIndexes[currentIndex] == 20 || columnIndexes[currentIndex] == 21) {
                	cell.setCellValue(rankValues[0]);
                } else {
                	cell.setCellValue((int) rankValues[0]);
                }
                Color color = Color.BLACK;
                if (ReportPreferencesPanel.isUseColorChanges()) {
                    deltaValues = ReportUtils.getRankValues(domainRow, currentIndex, columnIndexes);
                    diff1 = deltaValues[0] - 1;
                    diff2 = deltaValues[1] - 1;
                    if (columnIndexes[currentIndex] == 16 || columnIndexes[currentIndex] == 17) {
                        if (deltaValues[0] > 0) {
                            color = Color.BLUE;
                        } else if (deltaValues[0] < 0) {
                            color = Color.RED;
                        }
                    } else {
                    	color = ReportUtils.getDeltaColor(diff1, diff2);
                    }
                }
                HSSFCellStyle style2 = getCellStyle2(workbook, Short.valueOf(ReportUtils.getPaletteIndex(color)), (currentIndex % 2 == 0), fillColorIndex);
                cell.setCellStyle(style2);
                cell = ReportUtils.getOrCreateCell(valueRow, valColumn * 2 + 2);
                if (columnIndexes[currentIndex] == 20 || columnIndexes[currentIndex] == 21) {
                	cell.setCellValue(rankValues[1]);
                } else {
                	cell.setCellValue((int) rankValues[1]);
                }                	
                cell.setCellStyle(style2);
            }
            rowIndex++;
        }
        return rowIndex;
	}

	/**
     * Writes a text cell, or with spanning a cell merged over two columns
     * starting at column * 2 - 1. Text containing "://" becomes a hyperlink.
     */
    static public void writeCell(HSSFWorkbook workbook, HSSFRow row, String stringValue, int column, Color color, boolean spanning) {
    	// Non-spanning text goes into exactly the given column with a centered style colored by
    	// color.
    	if(spanning == false) {
	    	HSSFCell cell = ReportUtils.getOrCreateCell(row, column);
	    	cell.setCellValue(stringValue);
	    	if(stringValue.indexOf("://")!=-1) {
	    		cell.setHyperlink(ReportUtils.createHyperlink(stringValue));
	    	}
	    	HSSFCellStyle style = getCenteredStyle(Short.valueOf(ReportUtils.getPaletteIndex(color)), workbook);
	    	row.getCell(column).setCellStyle(style);
    	} else {
    		// Spanning maps column c to sheet columns 2c-1 and 2c, for example 3 to 5 and 6, and
    		// both cells are created before merging.
    		column = column * 2 - 1;
    		HSSFCell cell = ReportUtils.getOrCreateCell(row, column);
    		ReportUtils.getOrCreateCell(row, column + 1);
    		cell.setCellValue(stringValue);
    		if(stringValue.indexOf("://")!=-1) {
	    		cell.setHyperlink(ReportUtils.createHyperlink(stringValue));
	    	}
    		HSSFCellStyle style = getCenteredStyle(Short.valueOf(ReportUtils.getPaletteIndex(color)), workbook);
    		// The merged region is added to the workbook's first sheet, not to the row's own
    		// sheet.
    		workbook.getSheetAt(0).addMergedRegion(new NormalizedCellRange(row.getRowNum(), column, row.getRowNum(), column+1));
    		row.getCell(column).setCellStyle(style);
    		row.getCell(column + 1).setCellStyle(style);
    	}
    }
    

    /**
     * Gets the centered style for the header cells, with double top and bottom borders.
     * 
     * @param color1
     *            the palette index of the font color
     * @return the CellStyle to apply
     */
    static public HSSFCellStyle getCenteredStyle(Short color1, HSSFWorkbook workbook) {
    	HSSFCellStyle cs = null;
        // The cache is created lazily; a miss builds a double-bordered style with a font of the
        // requested palette color and stores it.
        if (headerStyleCache != null) {
        	cs = (HSSFCellStyle) headerStyleCache.get(color1);
        } else {
        	headerStyleCache = new HashMap();
        }
        if (cs == null) {
        	cs = workbook.createCellStyle();
        	cs.setBorderBottom(HSSFCellStyle.BORDER_DOUBLE);
			cs.setBorderTop(HSSFCellStyle.BORDER_DOUBLE);
			cs.setFont(ReportUtils.getCachedFont(workbook, color1.shortValue(), false));
            headerStyleCache.put(color1, cs);
        }
        // Alignment is set on every call, cached or new.
        cs.setAlignment(HSSFCellStyle.ALIGN_CENTER);
        return cs;        	
    }

	/**
	 * The report settings are cast to ReportTemplate, which every writer in this class reads.
	 */
	private ReportTemplate getReportData() {
		return (ReportTemplate) report.getReportSettings();
	}
	
	private Project getProject() {
		return (Project) report.getProject();
	}
	
	/**
	 * True only after writeValueTable has set blockSize to a positive value.
	 */
	private static boolean isPaged() {
		return blockSize > 0;
	}

    /**
     * Returns the centered style for a value or change cell. Shaded styles are used only for even
     * rows when alternate coloring is on, and unshaded ones otherwise. Both caches are keyed only
     * by font color, so the fillColorIndex passed on the first miss for a color is the one the
     * cached style keeps.
     */
    public static HSSFCellStyle getCellStyle2(HSSFWorkbook workbook, Short color1, boolean isEven, short fillColorIndex) {
    	HSSFCellStyle cs = null;
        if (ReportPreferencesPanel.isUseReportAlternateColor() && isEven) {
        	if (filledCellStyleCache != null) {
        		cs = (HSSFCellStyle) filledCellStyleCache.get(color1);
            }
            if (cs == null) {
                // createStyle is given isEven here, which makes it apply the solid fill.
                cs = createStyle(workbook, HSSFCellStyle.ALIGN_CENTER, color1.shortValue(), isEven, fillColorIndex);
                if (filledCellStyleCache == null) {
                	filledCellStyleCache = new HashMap();
                }
                filledCellStyleCache.put(color1, cs);
            }
        } else {
            if (cellStyleCache != null) {
            	cs = (HSSFCellStyle) cellStyleCache.get(color1);
            }
            // Unshaded styles are built with isEven false and no fill, so odd rows and the
            // no-alternate-color case share one style per color.
            if (cs == null) {
                cs = createStyle(workbook, HSSFCellStyle.ALIGN_CENTER, color1.shortValue(), false, (short) -1);
				cs.setFont(ReportUtils.getCachedFont(workbook, color1.shortValue(), false));
                if (cellStyleCache == null) {
                	cellStyleCache = new HashMap();
                }
                cellStyleCache.put(color1, cs);
            }
        }
        return cs;
    }

	/**
	 * Creates an uncached style with the given font color and alignment. With alternate coloring
	 * off it draws grid borders; with it on, only even rows get a fill.
	 */
	public static HSSFCellStyle createStyle(HSSFWorkbook workbook,
			short alignment, short colorIndex, boolean isEven, short fillColorIndex) {
		HSSFCellStyle cs = workbook.createCellStyle();
		cs.setFont(ReportUtils.getCachedFont(workbook, colorIndex, false));
		cs.setAlignment(alignment);
		// Border width is 1 when Excel borders are enabled and 0 otherwise, always in black.
		if(!ReportPreferencesPanel.isUseReportAlternateColor()) {
			short gridColor = ReportUtils.getPaletteIndex(Color.black);
			short gridWidth = (short) (ReportPreferencesPanel.isExcelBorder() ? 1 : 0);
			cs.setBorderTop(gridWidth);
			cs.setBorderBottom(gridWidth);
			cs.setBorderLeft(gridWidth);
			cs.setBorderRight(gridWidth);
			cs.setTopBorderColor(gridColor);
			cs.setBottomBorderColor(gridColor);
			cs.setLeftBorderColor(gridColor);
			cs.setRightBorderColor(gridColor);
		} else if(isEven) {
			// A fill index of -1 is resolved from the preference color here.
			if(fillColorIndex == -1) {
				fillColorIndex = ReportUtils.getPaletteIndex(ReportPreferencesPanel.getReportAlternateColor());
			}
			cs.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
			cs.setFillForegroundColor(fillColorIndex);
		}
		return cs;
	}
	
    /**
     * Same caching scheme as getCellStyle2 but left aligned, for the label cells in column 0:
     * shaded styles for even rows when alternate coloring is on, plain ones otherwise, keyed by
     * font palette index.
     */
    static public HSSFCellStyle getValueCellStyle(HSSFWorkbook workbook, Short color1, boolean isEven, short fillColorIndex) {
    	HSSFCellStyle cs = null;
		if (ReportPreferencesPanel.isUseReportAlternateColor() && isEven) {
			if (shadedCellStyleCache != null) {
				cs = (HSSFCellStyle) shadedCellStyleCache.get(color1);
            }
            if (cs == null) {
                cs = createStyle(workbook, HSSFCellStyle.ALIGN_LEFT, color1.shortValue(), isEven, fillColorIndex);
                if (shadedCellStyleCache == null) {
                	shadedCellStyleCache = new HashMap();
                }
                shadedCellStyleCache.put(color1, cs);
            }
        } else {
            if (plainCellStyleCache != null) {
            	cs = (HSSFCellStyle) plainCellStyleCache.get(color1);
            }
            if (cs == null) {
                cs = createStyle(workbook, HSSFCellStyle.ALIGN_LEFT, color1.shortValue(), false, (short) -1);
                if (plainCellStyleCache == null) {
                	plainCellStyleCache = new HashMap();
                }
                plainCellStyleCache.put(color1, cs);
            }
        }
        return cs;
    }


}
