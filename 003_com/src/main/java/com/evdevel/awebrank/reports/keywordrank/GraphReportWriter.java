/*
 * Builds the keyword rank report as an Excel workbook with Apache POI and saves it to the report's
 * output file. Every writing method appends at the shared rowIndex, so the order in which
 * AddHeader, addChart, AddFooter and Close are called sets the order of blocks on the sheet; Close
 * saves the workbook and then clears the sheet, so it has to come last. Each addChart call writes
 * one section per category, or a single section, made of a header block and one row per RankData.
 * In each row the query sits in column 0, an optional competition value in column 1, and the
 * selected columns follow. Cell styles are created lazily and kept in maps keyed by palette index,
 * so rows with the same look share one workbook style.
 */
package com.evdevel.awebrank.reports.keywordrank;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.CategoryManager;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.QueryCategory;
import com.evdevel.awebrank.reports.AbstractReportWriter;
import com.evdevel.awebrank.reports.NormalizedCellRange;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.util.LocalizedStrings;

import java.awt.Color;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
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

public class GraphReportWriter extends AbstractReportWriter
{
	/**
	 * Sheet column of the link, URL title or URL description column. Header layout sets it for
	 * codes 5, 10 and 11, and data rows set it for code 5. It stays -1 until one is seen, and
	 * getLinkColumn then answers 1.
	 */
	private int linkColumn;
	private RankReport rankReport;
	/**
	 * Row style caches keyed by a Short palette index. Plain, highlighted, shaded and
	 * shadedHighlighted pick the row look, and each Position variant holds the right-aligned
	 * styles for value cells. Each map is created on its first put.
	 */
	private HashMap plainStyleCache;
	private HashMap plainPositionStyleCache;
	private HashMap highlightedStyleCache;
	private HashMap highlightedPositionStyleCache;
	private HashMap shadedStyleCache;
	private HashMap shadedPositionStyleCache;
	private HashMap shadedHighlightedStyleCache;
	private HashMap shadedHighlightedPositionStyleCache;
	/**
	 * Header-row styles shared by every writeTextCell call: one for right-aligned cells and one
	 * for all other cells. Each is created once per workbook.
	 */
	private HSSFCellStyle generalCellStyle;
	private HSSFCellStyle rightCellStyle;
	private HSSFWorkbook workbook;
	private HSSFSheet sheet;
	/**
	 * Next free row on the sheet; every write step starts here and moves it forward.
	 */
	private int rowIndex;
	private ResourceBundle bundle;
	/**
	 * Makes sure the top items section is written only once, even though addChart runs for each
	 * engine and page pair.
	 */
	private boolean itemsWritten;
	/**
	 * -1 means the palette index for the alternate color has not been looked up yet.
	 */
	private short alternateColorIndex = -1;
	/**
	 * Styles for colored section header cells, keyed by palette index and split by alignment.
	 */
	private HashMap leftStyleCache;
	private HashMap rightStyleCache;

	/* constructors */
	GraphReportWriter(RankReport pRankReport) throws Exception
	{
		this.rankReport = pRankReport;
		this.workbook = new HSSFWorkbook();
		this.sheet = workbook.createSheet(this.rankReport.getReportName());
		this.bundle = Application.getResourceBundle();		
		linkColumn = -1;
	
		// POI fonts belong to a single workbook, so ReportUtils' font caches are emptied before
		// this new workbook requests fonts through getCachedFont.
		ReportUtils.clearFontCaches();
		
	}
	
	/**
	 * Appends one block for a search engine and domain page pair. The items section is written
	 * before the empty-data check, so it appears at the top (visibility position 0) even when
	 * pReportData is empty. That only happens on the first call.
	 */
	@Override
	public void addChart(Integer pSearchEngineId, Integer pDomainPageId,AbstractList pReportData,JFreeChart pChart)
	{
	    ReportTemplate settings=getSettings();
		// write optionsTable (visibility position 0 = top)
		   
		if(!itemsWritten && (rankReport.getItems() != null)  && (settings.getVisibilityPosition() == 0))
		{
			itemsWritten = true;
			rowIndex = ReportUtils.writeExcelSection(rankReport.getItems(), settings,workbook,sheet, rowIndex, getAlternateColorIndex());
		}
		if (pReportData == null || pReportData.size() == 0)
			return;

		// POI widths are in 1/256 of a character, so 8000 is about 31 characters. Until a link
		// column is known, getLinkColumn widens column 1.
		sheet.setColumnWidth(0, 8000);
		sheet.setColumnWidth(getLinkColumn(), 8000);

		writeRows(pSearchEngineId, pDomainPageId, pReportData, getSettings().isOrganizeByCategories());
			
		if(settings.isDisplayTableSummary())
		{
			// writeSummarySheet returns no row index. rowIndex only moves past the summary through
			// the two increments below.
			ReportUtils.writeSummarySheet(getSettings(), pReportData,rowIndex,sheet,workbook,false);
			rowIndex++;
			rowIndex++;
		}

		// The break goes after the last written row (rowIndex-1), so the next block starts on a
		// new page.
		if(settings.isInsertPageBreak())
			sheet.setRowBreak(rowIndex-1);
		
	}
	
	/**
	 * Looks up the palette index for the alternate color preference once, then reuses it for later
	 * row fills and items sections.
	 */
	private short getAlternateColorIndex()
	{
		if(alternateColorIndex == -1)			
			alternateColorIndex = ReportUtils.getPaletteIndex(ReportPreferencesPanel.getReportAlternateColor());
		
		return alternateColorIndex;
	}

	/**
	 * Sets rowIndex to the row after the sheet header instead of adding to it, so it belongs
	 * before any other write.
	 */
	public void AddHeader() {
		rowIndex = ReportUtils.writeSheetHeader(workbook, sheet, getSettings(), getReportProject());
		
	}

	public void AddNoDataMessage()
	{
    		// The filter summary is appended at the current row, and rowIndex moves past it.
    		rowIndex = ReportUtils.writeFilterSummary(workbook, sheet, getSettings(), rowIndex);
	}

	/**
	 * When the report saves without a prompt, this writer is handed to
	 * ReportUtils.addNoDataMessage, and the bottom items section is skipped. Otherwise the items
	 * go at the bottom only for visibility position 1. Description rows always come last.
	 */
	public void AddFooter()
	{
	    ReportTemplate settings=getSettings();
	    if( rankReport.isSaveWithoutPrompt())
	        ReportUtils.addNoDataMessage(this);
        
		// visibility position 1 = bottom
		if(!rankReport.isSaveWithoutPrompt() && rankReport.getItems() != null && settings.getVisibilityPosition() == 1)
		{
			rowIndex = ReportUtils.writeExcelSection(rankReport.getItems(), settings,workbook,sheet, rowIndex, getAlternateColorIndex());
		}
		
		// rowIndex is not advanced after the description rows, so nothing is written after this
		// call.
		ReportUtils.writeDescriptionRows(sheet,settings,rowIndex,workbook);
		
	}

	public void Close()
	{	
		// The output file comes from rankReport.prepareOutputFile, not straight from the settings
		// path used in the error text.
		FileOutputStream out = null;
		try
		{
			// Any IOException is logged and passed on to the report, which then shows the error.
			out = new FileOutputStream(rankReport.prepareOutputFile());
 			(workbook).write(out);
		}
		catch (IOException ioex)
		{
			String errMsg = LocalizedStrings.format(bundle,"xls.document.error",getSettings().getOutputFilePath());
			AbstractApplication.log(Level.SEVERE,errMsg,ioex);
			rankReport.setErrorMessage(errMsg);
			// After a failed write, the report is also marked not to be emailed.
			rankReport.setEmailReport(false);
		}
		finally
		{
			// The stream is closed and the sheet cleared whether or not the write succeeded. A
			// failure while closing is ignored.
			if (out != null)
			{
				try{out.close();}catch (IOException ioex){}
			}

			clearSheet(sheet);
		}
	}

	/* private methods */
	private ReportTemplate getSettings()
	{
	    return (ReportTemplate)rankReport.getReportSettings();
	}
	
	private Project getReportProject()
	{
		return (Project) rankReport.getProject();
	}


	/**
	 * Falls back to column 1 before any link column has been laid out. Column 1 is the first
	 * selected column when no competition column is shown.
	 */
	private int getLinkColumn() {
		if(linkColumn == -1)
			return 1;
		else 
			return linkColumn;
	}	


	
	/**
	 * With categories on, groupByCategory maps each category to its report items. The keys are
	 * sorted by sortCategories, and each category gets its own section headed by its name.
	 */
	private void writeRows(Integer pSearchEngineId, Integer pDomainPageId, AbstractList pReportItems,boolean organizeByCategory)
	{
		if(!organizeByCategory)
			writeUngrouped(pSearchEngineId, pDomainPageId, pReportItems);
		else
		{
			HashMap categoryGroups = CategoryManager.groupByCategory((ArrayList)getSettings().getCategories(), (ArrayList)pReportItems);
			ArrayList categories = new ArrayList(categoryGroups.keySet());
			CategoryManager.sortCategories(categories);
			
			for (Iterator it = categories.iterator();it.hasNext();)
			{
				QueryCategory category = (QueryCategory)it.next();
				// A null category key is skipped, so items grouped under it get no section.
				if (category != null)
					writeSection(pSearchEngineId,pDomainPageId,category.GetName(),(AbstractList)categoryGroups.get(category));
			}
		}
	}
	
	private void writeUngrouped(Integer pSearchEngineId, Integer pDomainPageId, AbstractList pReportData)
	{
		writeSection(pSearchEngineId,pDomainPageId,null,pReportData);
	}
	
	/**
	 * Looks up the domain page and the engine's display and sub-engine names once per section. The
	 * shading counter starts at 0 in every section, so the 1st, 3rd and 5th rows (indexes 0, 2, 4)
	 * are shaded.
	 */
	private void writeSection(Integer pSearchEngineId, Integer pDomainPageId, String pCategory, AbstractList pReportData)
	{
		int dataItemIndex=0;
		
		DomainPage domainPage = getSettings().getDomainPage(pDomainPageId);
		String searchEngineName = SearchEngineRegistry.getInstance().getDisplayNameById(pSearchEngineId);
		String subEngineName = SearchEngineRegistry.getInstance().getSubEngineName(pSearchEngineId);
		
		writeSectionHeader(domainPage, searchEngineName, pCategory);
		
		for (Iterator it=pReportData.iterator();it.hasNext();)
		{			
			RankData rankData = (RankData)it.next();
			
			HSSFRow row = sheet.createRow(rowIndex);
			writeDataCells(rankData,row, subEngineName);
			writeRowStyles(rankData, row, (dataItemIndex++%2)==0); // shade even rows
			rowIndex++;
		}
	}
	
	/**
	 * Writes a blank spacer row, then the engine name (merged over columns 0-2) with the domain
	 * page label at column 4, then an optional category row, then the column title row. rowIndex
	 * ends on the first data row.
	 */
	private void writeSectionHeader(DomainPage pDomainPage, String pSearchEngineName, String pCategory)
	{
		Color colorObj = null;
		HSSFRow row = null;
		short alignment = HSSFCellStyle.ALIGN_LEFT;
		String domainPageLabel;

		if (pDomainPage==null)
		    domainPageLabel="";
		else
		    domainPageLabel=pDomainPage.toString();
		
		ReportTemplate settings=getSettings();
		
		// leave 1 row vertical free space between data sections
		row = sheet.createRow(rowIndex);
		HSSFCell emptyCell = row.createCell(0);
		emptyCell.setCellValue("");
	    emptyCell.getCellStyle().setBorderBottom(HSSFCellStyle.BORDER_NONE);
		
		rowIndex++;
		row = sheet.createRow(rowIndex);
		colorObj = Color.BLACK;
		writeColoredCell(row,pSearchEngineName,0,alignment,colorObj);
		
		sheet.addMergedRegion(new NormalizedCellRange(rowIndex,0,rowIndex,2));
		
		alignment = HSSFCellStyle.ALIGN_RIGHT;
		// The page label takes the page's color from the settings, while the engine name stays
		// black.
		colorObj = ReportUtils.getPageColor(settings, pDomainPage);
		writeColoredCell(row,domainPageLabel,4,alignment,colorObj);

		// isNoResults switches on the competition column at index 1, which moves every selected
		// column one place to the right.
		boolean showCompetition=settings.isNoResults();
		
		if (pCategory != null)	
		{
			rowIndex++;
			alignment = HSSFCellStyle.ALIGN_LEFT;
			colorObj = Color.BLACK;
			row = sheet.createRow(rowIndex);
			writeColoredCell(row,LocalizedStrings.getString(bundle,"selectse.cat")+": "+pCategory,0,alignment,colorObj);
		}
		
		int[] selectedColumns = settings.getSelectedColumns();
		
        // +1 for the first column
        final int columns = (selectedColumns==null?0:selectedColumns.length)+(showCompetition?1:0);
        // rowIndex is the category row if there is one, otherwise the engine row. With 3 selected
        // columns and no competition, columns is 3 and the merged range covers columns 4 and 3.
        // With 2 columns and no category there is no merge.
        if (pCategory != null || columns >= 3)
            sheet.addMergedRegion(new NormalizedCellRange(rowIndex,4,rowIndex, columns));
		
		rowIndex++;
		row = sheet.createRow(rowIndex);
		alignment =  HSSFCellStyle.ALIGN_LEFT;
		writeTextCell(row,LocalizedStrings.getString(bundle,"query.title"),0,alignment);
		
		if (showCompetition)
		{
		    writeTextCell(row,LocalizedStrings.getString(bundle,"googleimport.competition"),1,alignment);
		}
		int rightCorrection=0;
		if (selectedColumns != null)
		{
			// Titles are placed right to left, starting at index columns. For codes {0,1,5}
			// without competition, columns is 3: code 5 goes to column 3 (and linkColumn becomes
			// 3), code 1 to column 2 and code 0 to column 1. With competition, each one moves
			// right by one.
			for (int i=selectedColumns.length-1;i>=0;i--)
			{ 	
				int b = selectedColumns[i];
				
				alignment =  HSSFCellStyle.ALIGN_RIGHT;
				// link, URL title and URL description columns are left aligned
				if (b == 5 || b == 10 || b == 11)
				{
					alignment = HSSFCellStyle.ALIGN_LEFT;
					linkColumn = columns-rightCorrection;
				}
				
				writeTextCell(row,ReportUtils.getColumnHeader(b, settings),(columns-rightCorrection),alignment);
				rightCorrection++;
			}
		}
		// Every code got a title here, so rightCorrection equals the count and no empty cells are
		// written. The call matters only in writeDataCells.
		writeEmptyCells(row,rightCorrection,columns,(showCompetition?1:0));
		
		rowIndex++;
	}
	
	/**
	 * Fills columns pTotal-pSkip down to pStart+1 with empty right-aligned cells. For example,
	 * pSkip 2, pTotal 3, pStart 0 gives remaining 3: column 1 is written, then skip reaches 3 and
	 * the loop stops.
	 */
	private void writeEmptyCells(HSSFRow pRow, int pSkip, int pTotal, int pStart)
	{
		int skip=pSkip;
		final int remaining=pTotal-pStart;
		while (remaining-skip>0)
		  writeTextCell(pRow,"",pTotal-(skip++),HSSFCellStyle.ALIGN_RIGHT);
	}
	
	private void writeTextCell(HSSFRow pRow,String pCellValue, int pCellIndex,short pAlignment)
	{
		final HSSFCell cell = ReportUtils.getOrCreateCell(pRow,pCellIndex);
		cell.setCellValue(pCellValue);

		// Any value containing "://" is also turned into a clickable hyperlink.
		if (pCellValue.indexOf("://") != -1)
		{
			cell.setHyperlink(ReportUtils.createHyperlink(pCellValue));
		}

		HSSFCellStyle cellStyle=null;
		if (pAlignment==HSSFCellStyle.ALIGN_RIGHT)
		{
			if (rightCellStyle==null)
			{			    
				rightCellStyle =  workbook.createCellStyle();
				rightCellStyle.setAlignment(pAlignment);

				rightCellStyle.setBorderBottom(HSSFCellStyle.BORDER_DOUBLE);
				rightCellStyle.setBorderTop(HSSFCellStyle.BORDER_DOUBLE);
			}
			cellStyle=rightCellStyle;
		}
		else
		{
			if (generalCellStyle==null)
			{			    
				generalCellStyle =  workbook.createCellStyle();
				// This style's alignment comes from the first non-right call. The callers here
				// pass only ALIGN_LEFT or ALIGN_RIGHT.
				generalCellStyle.setAlignment(pAlignment);
				
				generalCellStyle.setBorderBottom(HSSFCellStyle.BORDER_DOUBLE);
				generalCellStyle.setBorderTop(HSSFCellStyle.BORDER_DOUBLE);
			}
			cellStyle=generalCellStyle;
		}
				
		pRow.getCell(pCellIndex).setCellStyle(cellStyle);
	}
	
	/**
	 * Writes a section header cell in a given font color. The style is chosen by the color's
	 * palette index and the alignment, and text containing "://" is turned into a hyperlink.
	 */
	private void writeColoredCell(HSSFRow pRow, String pCellValue, int pCellIndex, short pAlignment, Color pColorObj)
	{
		HSSFCell cell = ReportUtils.getOrCreateCell(pRow,pCellIndex);
		cell.setCellValue(pCellValue);

		if (pCellValue.indexOf("://") != -1)
		{
			cell.setHyperlink(ReportUtils.createHyperlink(pCellValue));
		}

		HSSFCellStyle cellStyle = null;
		final Short colorIndex = new Short(ReportUtils.getPaletteIndex(pColorObj));
		
		if (pAlignment == HSSFCellStyle.ALIGN_LEFT)
		{			
			if (leftStyleCache != null)
				cellStyle = (HSSFCellStyle) leftStyleCache.get(colorIndex);
			else 
			{
				if (rightStyleCache != null)
					cellStyle = (HSSFCellStyle) rightStyleCache.get(colorIndex);
			}
		}
									
		if (cellStyle == null)
		{				
			if (pAlignment == HSSFCellStyle.ALIGN_LEFT)
			{
				// With hideUsingAlternate true, createCellStyle skips the border branch, and with
				// shaded false it adds no fill. Header cells therefore get only font color and
				// alignment.
				cellStyle = createCellStyle(HSSFCellStyle.ALIGN_LEFT, colorIndex.shortValue(), false, false, true);
								
				if (leftStyleCache == null)
					leftStyleCache = new HashMap();
				
				leftStyleCache.put(colorIndex, cellStyle);
			}
			else
			{
				cellStyle = createCellStyle(HSSFCellStyle.ALIGN_RIGHT, colorIndex.shortValue(), false, false, true);
				
				if (rightStyleCache == null)
				{
					rightStyleCache = new HashMap();
				}
				rightStyleCache.put(colorIndex, cellStyle);
			}
		}
		pRow.getCell(pCellIndex).setCellStyle(cellStyle);
	}
	
	/**
	 * Builds a new workbook style from a cached font for the color and highlight flag, plus the
	 * alignment. It then adds either borders or an alternate-color fill.
	 */
	private HSSFCellStyle createCellStyle(short alignment, short color, boolean highlight, boolean shaded, boolean hideUsingAlternate)
	{
		HSSFCellStyle cellStyle = workbook.createCellStyle();
		cellStyle.setFont(ReportUtils.getCachedFont(workbook,color,highlight));
		cellStyle.setAlignment(alignment);

		// Borders are used only when the alternate color preference is off and hideUsingAlternate
		// is false. In every other case the style gets a solid fill if shaded is true, and nothing
		// more if it is false.
		boolean skipAlternate  = ! (ReportPreferencesPanel.isUseReportAlternateColor() ||  hideUsingAlternate);
				
		if (skipAlternate)
		{
			final short blackColorIndex = ReportUtils.getPaletteIndex(Color.BLACK);	
			// Edges are thin when the Excel border preference is on, and none otherwise. The edge
			// colors are set to black either way.
			final short singleEdges = ReportPreferencesPanel.isExcelBorder() ? HSSFCellStyle.BORDER_THIN : HSSFCellStyle.BORDER_NONE;
			cellStyle.setBorderTop(singleEdges);
			cellStyle.setBorderBottom(singleEdges);
			cellStyle.setBorderLeft(singleEdges);
			cellStyle.setBorderRight(singleEdges);
			cellStyle.setTopBorderColor(blackColorIndex);
			cellStyle.setBottomBorderColor(blackColorIndex);
			cellStyle.setLeftBorderColor(blackColorIndex);
			cellStyle.setRightBorderColor(blackColorIndex);			
		}		
		else
		{
			if (shaded)
			{
				cellStyle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
				cellStyle.setFillForegroundColor(getAlternateColorIndex());
			}
		}
		
		return cellStyle;
	}
	
	/**
	 * Fills one data row: query text, optional competition label, then values for the selected
	 * columns. It uses the same right-to-left positions as the header so values line up under
	 * their titles.
	 */
	private void writeDataCells(RankData pRankData, HSSFRow pRow, String subEngineName)
	{
	    ReportTemplate settings=getSettings();
		HSSFCell cell = ReportUtils.getOrCreateCell(pRow,0);
		cell.setCellValue(Application.GetQueryPrintableDisplay(pRankData.GetAttachedQuery()));

		boolean showCompetition=settings.isNoResults();
		if (showCompetition)
		{		
		    cell = ReportUtils.getOrCreateCell(pRow,1);
		    // The competition label is looked up from the hash of the sub-engine name and the
		    // attached query's ID.
		    String competitionLabel=ReportUtils.formatPositionLabel(getSettings(),subEngineName.hashCode(),pRankData.GetAttachedQuery().GetID(),false);
		    cell.setCellValue(competitionLabel);
		}

		int[] selectedColumns = settings.getSelectedColumns();
		// With no selected columns, the row holds only the query cell and the optional competition
		// cell, and no empty cells are added.
		if (selectedColumns == null || selectedColumns.length == 0)
			return;

		// +1 for the first column
		int columns = selectedColumns.length+(showCompetition?1:0);
		
		int rightCorrection=0;
		// Codes without a case here leave rightCorrection unchanged. The next code then takes the
		// same slot, and the slots left over at the left end are blanked by writeEmptyCells.
		for (int k=selectedColumns.length-1;k>=0;k--)
		{		    	    
			int b = selectedColumns[k];
			
			switch (b)
			{
				case 4 : { // best position
					cell = ReportUtils.getOrCreateCell(pRow,columns-rightCorrection);
					cell.setCellValue(ReportUtils.formatIndex(pRankData.GetBest()));
					rightCorrection++;
					break;
				}
				case 0 : { // current position
					cell = ReportUtils.getOrCreateCell(pRow,columns-rightCorrection);
					cell.setCellValue(ReportUtils.formatIndex(pRankData.GetPosition()));
					rightCorrection++;
					break;
				}
				case 1 : { // previous position
					cell = ReportUtils.getOrCreateCell(pRow,(columns-rightCorrection));		
					cell.setCellValue(ReportUtils.formatIndex(pRankData.GetPrevPosition()));								
					rightCorrection++;
					break;
				}
				case 3 : { // page
					cell = ReportUtils.getOrCreateCell(pRow,(columns-rightCorrection));
					cell.setCellValue(ReportUtils.formatIndex(pRankData.GetPage()));
					rightCorrection++;
					break;
				}
				case 2 : { // change
					cell = ReportUtils.getOrCreateCell(pRow,(columns-rightCorrection));
					cell.setCellValue(ReportUtils.rankChangeSymbol(pRankData.GetPrevPosition(), pRankData.GetPosition()));
					rightCorrection++;
					break;
				}
				case 9: { // priority
					cell = ReportUtils.getOrCreateCell(pRow,(columns-rightCorrection));
					cell.setCellValue(ReportUtils.numberOrDash(pRankData.GetAttachedQuery().GetPriority(),false));
					rightCorrection++;
					break;
				}
				case 5 : { // name with link
					cell = ReportUtils.getOrCreateCell(pRow,(columns-rightCorrection));		
					// Data rows update linkColumn too, but only for the link column (code 5).
					linkColumn = columns - rightCorrection;
					cell.setCellValue(pRankData.GetDisplayString());
					cell.setHyperlink(ReportUtils.createHyperlink(pRankData.GetURL()));
					rightCorrection++;
					break;
				}		
				case 10 : { // URL title
					cell = ReportUtils.getOrCreateCell(pRow,(columns-rightCorrection));		
					cell.setCellValue(pRankData.GetURLTitle());
					rightCorrection++;
					break;
				}
				case 11 : { // URL description
					cell = ReportUtils.getOrCreateCell(pRow,(columns-rightCorrection));		
					cell.setCellValue(pRankData.GetURLDescription());
					rightCorrection++;
					break;
				}
			}
			
		}
								
		writeEmptyCells(pRow,rightCorrection,columns,(showCompetition?1:0));
	}
	
	/**
	 * Picks text, URL and value styles for one row from the caches that match its shading and
	 * highlight, creating any that are missing. Text style goes on the query and competition
	 * cells, URL style on codes 5, 10 and 11, and value style on everything else.
	 */
	private void writeRowStyles(RankData pRankData, HSSFRow pRow, boolean shaded)
	{
		Color colorObj = null;
		HSSFCellStyle cellStyle = null;
		HSSFCellStyle urlCellStyle = null;
		HSSFCellStyle numericCellStyle = null;
		
        ReportTemplate settings=getSettings();
        final short color=ReportUtils.getPaletteIndex(ReportUtils.getQueryColor(settings, pRankData.GetAttachedQuery()));
		final Short colorIndex = new Short(color);
		
		final Color urlColor;
		
		// URL cells use the result's own color only when color output is enabled, and black
		// otherwise.
		if(settings.isColor())
		    urlColor = pRankData.GetURLColor();
		else
		    urlColor = Color.BLACK;
		
		final short color2 = ReportUtils.getPaletteIndex(urlColor);		
		final Short urlColorIndex = new Short(color2);

		boolean overviewHighlighted = ReportUtils.isOverviewHighlighted(pRankData, settings);
		
		// The shaded caches are used only when the alternate color preference is on and the row is
		// shaded. Unshaded rows, and every row when the preference is off, use the plain caches.
		if(ReportPreferencesPanel.isUseReportAlternateColor() && shaded)
		{
			if(!overviewHighlighted)
			{	
				// Text and URL styles share one map keyed by palette index, so a query color and a
				// URL color with the same index share one style.
				if (shadedStyleCache != null)
					cellStyle = (HSSFCellStyle) shadedStyleCache.get(colorIndex);
				
				if(shadedStyleCache != null)
						urlCellStyle = (HSSFCellStyle) shadedStyleCache.get(urlColorIndex);
				
				if (shadedPositionStyleCache != null)
					numericCellStyle = (HSSFCellStyle) shadedPositionStyleCache.get(colorIndex);
					
				if(cellStyle == null || numericCellStyle == null)
				{
					cellStyle = createCellStyle(HSSFCellStyle.ALIGN_LEFT, color, false, shaded, false);
								
					if (shadedStyleCache == null)
						shadedStyleCache = new HashMap();
					
					shadedStyleCache.put(colorIndex, cellStyle);
				}
								
				if(urlCellStyle == null)
				{
					urlCellStyle = createCellStyle(HSSFCellStyle.ALIGN_LEFT, color2, false, shaded, false);
					if (shadedStyleCache == null)
						shadedStyleCache = new HashMap();
					shadedStyleCache.put(urlColorIndex, urlCellStyle);
				}
									
				if(numericCellStyle == null)
				{
					numericCellStyle = createCellStyle(HSSFCellStyle.ALIGN_RIGHT, color, false, shaded, false);
					if (shadedPositionStyleCache == null)
						shadedPositionStyleCache = new HashMap();
					shadedPositionStyleCache.put(colorIndex, numericCellStyle);
				}
									
			}
			else
			{
				if (shadedHighlightedStyleCache != null)
					cellStyle = (HSSFCellStyle) shadedHighlightedStyleCache.get(colorIndex);
				
				if(shadedHighlightedStyleCache != null)
					urlCellStyle = (HSSFCellStyle) shadedHighlightedStyleCache.get(urlColorIndex);
									
				if (shadedHighlightedPositionStyleCache != null)
					numericCellStyle = (HSSFCellStyle) shadedHighlightedPositionStyleCache.get(colorIndex);
									
				if(cellStyle == null )
				{
					cellStyle = createCellStyle(HSSFCellStyle.ALIGN_LEFT, color, true, shaded, false);
								
					if (shadedHighlightedStyleCache == null)
						shadedHighlightedStyleCache = new HashMap();
					
					shadedHighlightedStyleCache.put(colorIndex, cellStyle);
				}
								
				if(urlCellStyle == null)
				{
					urlCellStyle = createCellStyle(HSSFCellStyle.ALIGN_LEFT, color2, true, shaded, false);
					if (shadedHighlightedStyleCache == null)
						shadedHighlightedStyleCache = new HashMap();
					shadedHighlightedStyleCache.put(urlColorIndex, urlCellStyle);
				}
									
				if(numericCellStyle == null)
				{
					numericCellStyle = createCellStyle(HSSFCellStyle.ALIGN_RIGHT, color, true, shaded, false);
					if (shadedHighlightedPositionStyleCache == null)
						shadedHighlightedPositionStyleCache = new HashMap();
					shadedHighlightedPositionStyleCache.put(colorIndex, numericCellStyle);
				}
			}
		}
		else
		{
			if(!overviewHighlighted)
			{	
				if (plainStyleCache != null)
					cellStyle = (HSSFCellStyle) plainStyleCache.get(colorIndex);
				
				if(plainStyleCache != null)
						urlCellStyle = (HSSFCellStyle) plainStyleCache.get(urlColorIndex);
				
				if (plainPositionStyleCache != null)
					numericCellStyle = (HSSFCellStyle) plainPositionStyleCache.get(colorIndex);
					
				if(cellStyle == null || numericCellStyle == null)
				{
					cellStyle = createCellStyle(HSSFCellStyle.ALIGN_LEFT, color, false, false, false);
								
					if (plainStyleCache == null)
						plainStyleCache = new HashMap();
					
					plainStyleCache.put(colorIndex, cellStyle);
				}
								
				if(urlCellStyle == null)
				{
					urlCellStyle = createCellStyle(HSSFCellStyle.ALIGN_LEFT, color2, false, false, false);
					if (plainStyleCache == null)
						plainStyleCache = new HashMap();
					plainStyleCache.put(urlColorIndex, urlCellStyle);
				}
									
				if(numericCellStyle == null)
				{
					numericCellStyle = createCellStyle(HSSFCellStyle.ALIGN_RIGHT, color, false, false, false);
					if (plainPositionStyleCache == null)
						plainPositionStyleCache = new HashMap();
					plainPositionStyleCache.put(colorIndex, numericCellStyle);
				}
									
			}
			else
			{
				if (highlightedStyleCache != null)
					cellStyle = (HSSFCellStyle) highlightedStyleCache.get(colorIndex);
				
				if(highlightedStyleCache != null)
					urlCellStyle = (HSSFCellStyle) highlightedStyleCache.get(urlColorIndex);
									
				if (highlightedPositionStyleCache != null)
					numericCellStyle = (HSSFCellStyle) highlightedPositionStyleCache.get(colorIndex);
									
				if(cellStyle == null )
				{
					cellStyle = createCellStyle(HSSFCellStyle.ALIGN_LEFT, color, true, false, false);
								
					if (highlightedStyleCache == null)
						highlightedStyleCache = new HashMap();
					
					highlightedStyleCache.put(colorIndex, cellStyle);
				}
								
				if(urlCellStyle == null)
				{
					urlCellStyle = createCellStyle(HSSFCellStyle.ALIGN_LEFT, color2, true, false, false);
					if (highlightedStyleCache == null)
						highlightedStyleCache = new HashMap();
					highlightedStyleCache.put(urlColorIndex, urlCellStyle);
				}
									
				if(numericCellStyle == null)
				{
					numericCellStyle = createCellStyle(HSSFCellStyle.ALIGN_RIGHT, color, true, false, false);
					if (highlightedPositionStyleCache == null)
						highlightedPositionStyleCache = new HashMap();
					highlightedPositionStyleCache.put(colorIndex, numericCellStyle);
				}
			}	
		}
		
		pRow.getCell(0).setCellStyle(cellStyle);
		int corr=0;
		boolean showCompetition=settings.isNoResults();
		if (showCompetition)
		{
		    corr=1;
		    pRow.getCell(1).setCellStyle(cellStyle);
		}
		
		// getLastCellNum is one past the last cell index, so columns is the last index. For 3
		// selected columns without competition, cells run 0 to 3, columns is 3 and first is 1, so
		// cells 3, 2 and 1 map to selectedColumns[2], [1] and [0].
		final int columns= pRow.getLastCellNum()-1;
		final int[] selectedColumns=settings.getSelectedColumns();
		final int first= columns-(selectedColumns==null?0:selectedColumns.length)+1;
		
		// The loop stops above corr, so the query cell and the competition cell keep the text
		// style set above.
		for (int i=columns;i>corr;i--)
		{
			int index = i-first;

			if(selectedColumns != null && index >= 0 && index<selectedColumns.length)	// condition won't work properly if there are empty columns
			{
				final int columnCode=selectedColumns[index];
				// link, URL title and URL description columns use the URL style
				if ((columnCode == 5) || (columnCode == 10) || (columnCode == 11))
				{
					pRow.getCell(i).setCellStyle(urlCellStyle);
					continue;
				}
			}
			
			pRow.getCell(i).setCellStyle(numericCellStyle);
		}
	}
}
