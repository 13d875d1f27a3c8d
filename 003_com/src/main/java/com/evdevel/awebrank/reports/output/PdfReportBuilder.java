package com.evdevel.awebrank.reports.output;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.prefs.PageSetupPrefs;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.AbstractColumnTable;
import com.evdevel.awebrank.reports.PageNumberFooter;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.MultipleDateOutputPanel;
import com.evdevel.awebrank.ui.reports.overview.OverviewRankReport;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfDestination;
import com.itextpdf.text.pdf.PdfOutline;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;

import java.awt.Color;
import java.net.URL;
import java.util.AbstractList;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;

import org.jfree.chart.JFreeChart;

public class PdfReportBuilder extends AbstractColumnTable{
	
	private float maxColumnWidth = -1;

	private float minColumnWidth = -1;

	private static final float DEFAULT_WIDTH = 250f;

	private static final float FULL_PERCENT = 100f;
	
	private int rowsPerPage;
	
	private int pageCount;
	
	private int lastPageRows;
	
	private SearchEngineRankTimeReport reportSettings;
	
	private static final ResourceBundle resourceBundle = Application.getResourceBundle();
	
	private boolean pendingChart = false;
	
	/**
	 * This is for creating the table of contents when exporting the report.
	 */
	
	private PdfOutline rootOutline = null;
	
	/**
	 * This is for creating the table of contents when exporting the report.
	 */
	private PdfOutline queryOutline = null;
	
	/**
	 * This is for creating the table of contents when exporting the report.
	 */
	private PdfOutline detailOutline = null;
		
	/**
	 * This will represent the flag for adding new page for each query heading.
	 * The variable has the following states:
	 * - initially set to false;
	 * - set to true after the first new page is set;
	 * - it's value will be checked if no more new pages are needed
	 */
	private boolean newPageStarted;

	private Rectangle pageArea;
	
	private int pageOffset;
	
	private boolean ascendingOrder;
	
	private String currentTitle;
	
	/**
	 * This class represents the main controller of the PDF report element. It has an
	 * iText document already opened, ready to receive table and images.
	 *
	 * @param reportSettings the report to be written
	 */
	public PdfReportBuilder(SearchEngineRankTimeReport reportSettings) throws Exception {
		// The header text is built once for the table base class and again for the page-number
		// footer, so both show the same report title.
		super(2, ReportUtils.getHeaderText(reportSettings.getReport()));
		this.reportSettings = reportSettings;
		ReportTemplate settings = getReportConfig();
		//initialise page setup.
		this.document = ReportUtils.createDocument(settings);
		this.writer = ReportUtils.createPdfWriter(document, this.reportSettings);		
		if (settings.isShowLegendOnEachPage()) {
			this.footer = new PageNumberFooter(ReportUtils.getHeaderText(reportSettings.getReport()));
			this.writer.setPageEvent(this.footer);
		}
		else {
			initPageEvents();
		}
		pageArea = ReportUtils.pageRectangle(0);
		// The document is opened only after the page event is registered, so the footer or other
		// page events also apply to the first page.
		this.document.open();//open document after header/footer added
		// A grouping of 0 makes the domain page the top bookmark level with queries under it; any
		// other grouping swaps the two levels in addQueryOutline.
		ascendingOrder = settings.getGrouping() == 0;
	}		
	
	/** Adds one domainPage set with its associated keywords to the output report.
	 * This method overrides the abstract addChart() of the parent class.
	 */
	@Override
	public void addChart(Integer queryIndex, Integer pageIndex, AbstractList rowList, JFreeChart chart) {
		try {
			// A report section counts as having data when it has rows or a non-empty chart; a
			// chart alone still gets a bookmark and query heading, but no value rows.
			boolean hasData = (rowList!= null && rowList.size() != 0) ||
			(chart != null && ! ReportUtils.isChartEmpty(chart));
			boolean hasRows = rowList!= null && rowList.size() != 0;
			Query query = getReportConfig().getQuery(queryIndex.intValue());
			Color fontColor = null;
			DomainPage page = getReportConfig().getDomainPage(pageIndex);
			String pageTitle = page != null ? page.toString() : "";			
			// Without paging, all date columns go into one table; with paging, the date columns
			// are split across pageCount tables of at most rowsPerPage columns each.
			if (!isPaged()) {
				PdfPTable table = null;
				//process header and data in this method.
				if (hasData) {
					//document will have no sub-tables
					addQueryOutline(Application.GetQueryPrintableDisplay(query), pageTitle);
					table = new PdfPTable(this.rows.size() + 2);
					setupColumns(table, this.rows.size());
					addQueryRows(table, query, page);
					addHeaderRows(table);
				}
				addRows(hasRows, table, rowList);
				if (table != null) {
					table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
					this.document.add(table);
				}				
			}
			else {				
				// All page tables are built before any is added to the document, so the shared
				// pageOffset is only used while building; adding tables in a second loop keeps the
				// pages in order.
				PdfPTable[] tables = new PdfPTable[this.pageCount];
				boolean lastPage;
				int numberOfRows = this.rows.size();
				boolean firstPaged = true;
				//store here table references and
				//create the tables in this loop
				for (int q = 0; q < this.pageCount; q ++) {
					int mCols = 0;
					lastPage = false;
					//add text for which query and page
					if (q == this.pageCount - 1 && numberOfRows % rowsPerPage != 0) {
						mCols = this.lastPageRows;
						lastPage = true;						
					}
					else {
						mCols = rowsPerPage;
					}	
					Color textColor = null;
					PdfPTable table = new PdfPTable(mCols + 2);//2 represents the TITLE/URL columns
				    setupColumns(table, mCols);
				    //page number to be calculated as offset
					if (hasData) {
						//for multiple paged tables to be added to one document.	
						this.pageOffset = q * rowsPerPage;
						// Only the first page table gets a bookmark, so one query and page pair
						// gives a single outline entry, not one per table.
						if (firstPaged) {
							addQueryOutline(Application.GetQueryPrintableDisplay(query), pageTitle);
							firstPaged = false;
						}
						addQueryRow(table, query, page, lastPage);
						addTitleRows(table, lastPage);
					}
					addRows(hasRows, table, rowList, lastPage);
					table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
					tables[q] = table;
				}
				//now add tables to document
				for (int a  = 0; a < this.pageCount; a ++) {
					this.document.add(tables[a]);
					//add a hard line break.
					Paragraph para = new Paragraph(Application.LINE_SEPARATOR);
					para.setLeading(10f);
					this.document.add(para);
				}
			}			
			
			if (hasRows) {
				//add a hard line break.
				Paragraph para = new Paragraph(Application.LINE_SEPARATOR);
				para.setLeading(10f);
				this.document.add(para);
			}
			
			//chart to be written to a new page
			JFreeChart xChart = chart;
			if (xChart != null) {
				// A chart normally starts on a fresh page after the table, but when data is hidden
				// no table precedes it and a new page would leave a blank one.
				if (!this.pendingChart && !getReportConfig().isHideDataEnabled()) {
					//start the chart on a new page unless the data is hidden
					this.document.newPage();
				}
				if (!ReportUtils.isChartEmpty(chart)) {
					//add the chart bookmark, draw the chart and then start a new page
					addChartOutline();
					ReportUtils.drawChart(this.document, this.writer, xChart, getReportConfig());				
					// A new page follows every drawn chart, so the next query's table never shares
					// the chart's page.
					this.startNewPage();
				}
				//chart was consumed here, reset
				this.pendingChart = false;
			}			
		}
		catch(Exception ee) {
			String errMsg = LocalizedStrings.format(resourceBundle, "pdf.document.error2", getReportConfig().getOutputFilePath(), queryIndex, pageIndex);			
			AbstractApplication.log(Level.INFO, errMsg, ee);
		} 
	}
	
	/**
	 * @param hasRows whether there are rows to be added
	 * @param table
	 * @param rowList
	 * @throws Exception
	 */
	private void addRows(boolean hasRows, PdfPTable table, AbstractList rowList) throws Exception {
		addRows(hasRows, table, rowList, false);
	}

	private void addRows(boolean hasRows, PdfPTable table, AbstractList rowList,
			boolean lastPage) throws Exception {
		int step = 0;//row counter used to alternate the row color
		boolean shade = false;//alternate row color 
		boolean useColor = ReportPreferencesPanel.isUseReportAlternateColor();
		if (hasRows) {
			//process all rows.
			MultipleDateOutputPanel.MultipleDateRow row;
			for (Iterator <MultipleDateOutputPanel.MultipleDateRow> iter = rowList.iterator(); iter.hasNext(); ) {
				row = iter.next();
				// Even-numbered rows are shaded (0, 2, 4...), and only when the alternate color
				// preference is on.
				shade = ((step ++) % 2 == 0) && useColor;
						
				//add URL/title of row
				Color textColor = null;
				if (getReportConfig().isColor()) {
					textColor = row.textColor;
				}
				else {
					textColor = Color.BLACK;//for non-color printing
				}
				table.addCell(createLinkCell(row.name, shade, 
						textColor, Rectangle.NO_BORDER, false));
										
				//add keywords prefix
				Color backgColor = null;
				if (getReportConfig().isColor()) {
					backgColor = row.backgroundColor;
				}
				else {
					backgColor = Color.BLACK;//for non-color printing
				}
				table.addCell(createLinkCell(row.prefix, shade, backgColor, Rectangle.NO_BORDER, false));
				
				// Only the date columns of the current page table are written: from pageOffset up
				// to one page width, clamped to the total column count; e.g. offset 20, 10 per
				// page, 25 columns gives 20 to 24.
				int startPos = isPaged() ? pageOffset : 0; 
				int endPos = isPaged() ? Math.min(pageOffset + (lastPage ? lastPageRows : rowsPerPage), rows.size()) : this.rows.size(); 
				for (int z = startPos; z < endPos; z ++) {
					//add single set of cells
					addValueCells(z, shade, Color.BLACK, false, row, table);
				}//end of adding a rank
			}//end of row iteration
		}//end of table
	}
	
	
	public void AddHeader() {
		try {
			ReportTemplate settings = getReportConfig();// uses only working settings
			// page title
			String headerText = ReportUtils.getHeaderText(settings);
			addRootOutline(headerText);
			ReportUtils.addReportHeader(document, settings, getProject());
		} catch (Exception ee) {
			String msg = LocalizedStrings.format(resourceBundle, "pdf.document.error.header", getReportConfig().getOutputFilePath());
			AbstractApplication.log(Level.INFO, msg, ee);
		}
	}

	public void AddNoDataMessage() {
		try {
			this.document.add(ReportUtils.createFilterParagraph(this.getReportConfig()));
		}
		catch (DocumentException de) {
			AbstractApplication.log(Level.INFO, de.getMessage(), de);
		} catch (Exception e) {
			AbstractApplication.log(Level.INFO, e.getMessage(), e);
		}
	}

	public void AddFooter() {
		ReportTemplate settings = getReportConfig();
		try {
			//add page summary
			if (this.reportSettings.isSaveWithoutPrompt()) {
				ReportUtils.addNoDataMessage(this);
			}
			ReportUtils.addDescriptionTable(this.document, this.writer, settings, this.reportSettings.isSaveWithoutPrompt());
		}
		catch (Exception ee) {
			String msg = LocalizedStrings.format(resourceBundle, "pdf.document.error.header",
					settings.getOutputFilePath());
			AbstractApplication.log(Level.INFO, msg, ee);
		}
	}
	
	public void Close() {
		try {
			// Errors on close are deliberately dropped; nothing useful can be written to the
			// document at this point.
			this.document.close();
		}
		catch (Exception ee) {
			//ignore this error
		}
	}
	
	/** The function returns the current selected project
	 * 
	 * @return The current project
	 */
	private Project getProject(){
		return (Project) this.reportSettings.getProject();
	}

	/**
	 * Adds the outline to bookmarks.
	 * 
	 * @param heading the query name
	 * @param pageName the page name
	 */
	private void addQueryOutline(String heading, String pageName) {
		// addData always passes a non-null title ("" when the domain page is missing), so this
		// return only stops direct null callers.
		if (pageName == null) {
			return;
		}
		Color domainColor = null;
		String queryName = heading;
		if (ascendingOrder) {
			heading = pageName;
		} else {
			queryName = pageName;
		}
		
		// A new group bookmark is created only when the group heading changes, so consecutive
		// sections with the same heading nest under one entry; this relies on sections arriving
		// sorted by that heading.
		if(currentTitle == null){
			addTitleOutline(heading);
		}else if(!currentTitle.equals(heading))
			addTitleOutline(heading);
		
		PdfDestination dest = new PdfDestination(PdfDestination.FITH, document.getPageSize().getHeight());
		PdfContentByte cb = writer.getDirectContent();		
		// The detail bookmark hangs under the current group bookmark; addChartOutline later
		// attaches the chart bookmark under this detail entry, so this must run before the chart
		// is drawn.
		detailOutline = new PdfOutline(queryOutline, dest, queryName);//highlight query
		cb.addOutline(detailOutline, queryName);
	}

	private void addTitleOutline(String heading){
		this.currentTitle = heading;
		PdfDestination dest = new PdfDestination(PdfDestination.FITH, document.getPageSize().getHeight());
		PdfContentByte cb = writer.getDirectContent();
		// Group bookmarks hang under rootOutline, which is only set by AddHeader; the header must
		// therefore be written before any data.
		queryOutline = new PdfOutline(rootOutline, dest, this.currentTitle);//highlight query
		cb.addOutline(queryOutline, this.currentTitle);
	}
	
	private void addRootOutline(String heading) throws Exception {
		PdfDestination dest = new PdfDestination(PdfDestination.FITH, document.getPageSize().getHeight());
		PdfContentByte cb = writer.getDirectContent();
		rootOutline = new PdfOutline(cb.getRootOutline(), dest, heading);//root outline
		 cb.addOutline(rootOutline, heading);
	}

	private PdfPCell createLinkCell(String title, boolean shade, 
			Color textColor, int align, boolean bold) throws Exception {

		String link = title;
		// Cell text without a scheme is linked as an http address; text that still cannot form a
		// URL throws, and addData logs and skips the whole section.
		if (title.indexOf("://") == -1) {
			// no protocol given, assume http.
			link = "http://" + title;
		}
		int fontType = Font.NORMAL;
		if (bold) {
			fontType = Font.BOLDITALIC;
		}

		Font fnt = ReportUtils.getCachedFont(ReportPreferencesPanel.getPdfFontSize(), fontType, textColor);
		Chunk cnkText = new Chunk(title, fnt);
		cnkText.setAnchor(new URL(link));
		PdfPCell cell = new PdfPCell(new Phrase(	
				20f, cnkText));
		
		cell.setLeading(ReportUtils.getAdjustedMargin(ReportPreferencesPanel.getPdfFontSize()), 0);
		cell.setBorder(Rectangle.NO_BORDER);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setHorizontalAlignment(align);
		cell.setNoWrap(false);
		if (shade) {
			cell.setBackgroundColor(new BaseColor(ReportPreferencesPanel
					.getReportAlternateColor()));
		}
		return cell;
	}

	private void addValueCells(int mm, boolean shade, Color textColor, 
		boolean bold, MultipleDateOutputPanel.MultipleDateRow row, PdfPTable table) 
		throws Exception {
		// The value -3 marks a date where the entry did not match; it is shown as an empty cell
		// only when that display preference is on.
		int intValue = row.getPosition(mm);//single rank
		//add cell for non-ranked values
		if (ReportPreferencesPanel.isMultipleDateNotMatch() &&
				intValue == -3) {
			PdfPCell cell = createTextCell("", shade, textColor, Element.ALIGN_CENTER, bold);
			table.addCell(cell);
		}
		else if (! AbstractApplication.ShowChangeInMultipleDatePrintable()) {
			PdfPCell cell = createTextCell(ReportUtils.formatIndex(
					row.positions[mm]), shade, textColor, Element.ALIGN_CENTER, bold);
			table.addCell(cell);
		}
		else {
			int rank = row.positions[mm];
			// The first date column has no predecessor, so -2 is passed as the previous rank for
			// change type and delta.
			int previousRank = mm > 0 ? row.positions[mm - 1] : -2;
			boolean enhancedCell = ReportUtils.isPositionHighlighted(rank, previousRank, getReportConfig());
			Color cellColor = Color.BLACK;
			int changeType = OverviewRankReport.getRankChangeType(rank, previousRank); 			
			PdfPCell cell = createImageCell(ReportUtils.formatRankPosition(
					rank), ReportUtils.formatPositionDelta(previousRank, rank),
					ReportUtils.getChangeImage(changeType), shade, cellColor, Element.ALIGN_CENTER, enhancedCell);
			table.addCell(cell);
		}
	}
	
	
	private PdfPCell createImageCell(String position, String indexChange, Image img,
			boolean shade, Color textColor, int align, boolean bold)
			throws Exception {
		int fontType = Font.NORMAL;
		if (bold) {
			fontType = Font.BOLDITALIC;
		}
		Font fnt = ReportUtils.getCachedFont(ReportPreferencesPanel.getPdfFontSize(), fontType, textColor);
		//position text cell first
		Chunk cnkText = new Chunk(position, fnt);
		//use an inner table for this cell
		PdfPTable innerTbl = new PdfPTable(2);
		innerTbl.setWidths(new float [] {50.0f, 50.0f});//equal widths
		innerTbl.setWidthPercentage(FULL_PERCENT);
		PdfPCell textCell = new PdfPCell(new Phrase(cnkText));
		textCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		textCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
		textCell.setBorder(Rectangle.NO_BORDER);
		float cellLeading = ReportUtils.getAdjustedMargin(ReportPreferencesPanel.getPdfFontSize()); 
		textCell.setLeading(cellLeading, 0);
		//image text cell then
		innerTbl.addCell(textCell);
		Phrase imagePhrase = new Phrase();
		if (img != null) {
			// The change icon is lowered 5 points so it sits level with the delta text next to it.
			imagePhrase.add(new Chunk(img, 0, -5));
		}
		imagePhrase.add(new Chunk(indexChange, fnt));
		textCell = new PdfPCell(imagePhrase);
		textCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		textCell.setHorizontalAlignment(Element.ALIGN_LEFT);
		textCell.setBorder(Rectangle.NO_BORDER);
		textCell.setLeading(cellLeading, 0);
		//add a cell now to the inner table
		innerTbl.addCell(textCell);
		//wrap everything within the default cell
		PdfPCell cell = new PdfPCell(innerTbl);
		cell.setBorder(Rectangle.NO_BORDER);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setHorizontalAlignment(align);
		cell.setNoWrap(false);
		// Unlike the other cell builders, this one also checks the alternate-color preference
		// itself before shading.
		if (shade && ReportPreferencesPanel.isUseReportAlternateColor())
			cell.setBackgroundColor(new BaseColor(
					ReportPreferencesPanel.getReportAlternateColor()));
		return cell;
	}	
	
	
	
	private PdfPCell createTextCell(String title, boolean shade, 
			Color textColor, int align, boolean bold) throws Exception {

		int fontType = Font.NORMAL;
		if (bold) {
			fontType = Font.BOLDITALIC;
		}
		Font fnt = ReportUtils.getCachedFont(ReportPreferencesPanel.getPdfFontSize(), fontType, textColor);
		Chunk cnkText = new Chunk(title, fnt);
		PdfPCell cell = new PdfPCell(new Phrase(	
				20f, cnkText));
		cell.setLeading(ReportUtils.getAdjustedMargin(ReportPreferencesPanel.getPdfFontSize()), 0);
		cell.setBorder(Rectangle.NO_BORDER);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setHorizontalAlignment(align);
		cell.setNoWrap(false);
		if (shade) {
			cell.setBackgroundColor(new BaseColor(ReportPreferencesPanel
					.getReportAlternateColor()));
		}
		return cell;
	}
	
	/**
	 * Adds the given date info as a table cell of date header type.
	 * iText element is a PdfTable.
	 * @param index
	 * @param table - parent table
	 */
	private void addDateCell(int index, PdfPTable table) throws Exception {
		String text = com.evdevel.awebrank.reports.ReportUtils
				.formatDate(getReportConfig(), (JulianDay) this.rows.get(index));
		PdfPCell cell = createHeaderCell(text, Element.ALIGN_CENTER);
		table.addCell(cell);
	}
	
	private void addChartOutline() {
		PdfDestination dest = new PdfDestination(PdfDestination.FITH, document.getPageSize().getHeight());
		PdfContentByte cb = writer.getDirectContent();		
		String chart = resourceBundle.getString("cr.chart");
		PdfOutline childOutline = new PdfOutline(detailOutline, dest, chart); 
		cb.addOutline(childOutline, chart);
	}

	
	
	/**
	 * Writes all the details required for the column table including
	 * column widths.
	 * 
	 * @param table2
	 * @param nrQueries
	 */
	private void setupColumns(PdfPTable table2, int nrQueries) throws Exception {
		float[] colWidths = this.computeWidths(nrQueries);
		this.applyWidths(table2, colWidths);
	}
	
	
	/**
	 * Applies the given column widths to the table and sets up its header rows.
	 * 
	 * @param columnWidths the relative widths of the columns
	 */
	private void applyWidths(PdfPTable table2, float[] columnWidths)
	throws Exception {
		table2.setWidths(columnWidths);
		table2.setWidthPercentage(FULL_PERCENT);
		//header rows
		table2.setHeaderRows(1);
		if (! this.getReportConfig().isHideDataEnabled()) {
			table2.setHeaderRows(2);
		}
	}
	
	private ReportTemplate getReportConfig() {
		return (ReportTemplate)this.reportSettings.getReportSettings();
	}
	
	private void addHeaderRows(PdfPTable table2) throws Exception {
		addTitleRows(table2, false);
	}
	
	private void addTitleRows(PdfPTable table2, boolean lastPage) throws Exception {
		// With hidden data there are no title or date header cells, matching the single header row
		// set in applyWidths.
		if (getReportConfig().isHideDataEnabled()) {
			return; //data is hidden.
		}
		//add titleCells
		table2.addCell(createHeaderCell(LocalizedStrings.format(this.resourceBundle, "query.title"), Element.ALIGN_LEFT));//header cell
		table2.addCell(createHeaderCell(LocalizedStrings.format(this.resourceBundle, "cr.url"), Element.ALIGN_LEFT));//header cell
		int pos1 = isPaged() ? pageOffset: 0; 
		int pos2 = isPaged() ? Math.min(pageOffset + (lastPage ? lastPageRows : rowsPerPage), rows.size()) : this.rows.size(); 
		for (int c = pos1; c<pos2; c++) {
			this.addDateCell(c, table2);
		}
	}
	
	 /** Create a header cell for a query.
	  * 
	  * @param text the text to add to the table.
	  * @param align the alignment of a cell.
	  * 
	  * @return the PDF cell to be added.
	  */
	private PdfPCell createHeaderCell(String text, int align) throws Exception {
		Color textColor = Color.black;//for non-color printing
		Font fnt = ReportUtils.getCachedFont(ReportPreferencesPanel.getPdfFontSize(), Font.NORMAL, textColor);
		Chunk cnkText = new Chunk(text, fnt);
		PdfPCell cell = new PdfPCell(new Phrase(
				20f, cnkText));
		cell.setLeading(ReportUtils.subtractFloat(ReportPreferencesPanel
				.getPdfFontSize(), -5f), 0);
		cell.setBorder(Rectangle.BOTTOM);
		cell.setBorderWidth(1);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setNoWrap(true);
		cell.setHorizontalAlignment(align);				
		return cell;
	}
	
	private void addQueryRows(PdfPTable table2, Query query,
			DomainPage domainPage) throws Exception {
		addQueryRow(table2, query, domainPage, false);
	}
	
	/**
	 * Adds a cell for query. 
	 * @param table2
	 * @param query
	 */
	private void addQueryRow(PdfPTable table2, Query query,
			DomainPage domainPage, boolean lastPage) throws Exception {

		Color textColor = null;
		String pageName = domainPage != null ? 
				domainPage.toString() : "";
		
		//add extra page if need to start new page
		ReportTemplate settings = getReportConfig();
		// With hidden data, a page break is inserted only before the first query heading;
		// newPageStarted stays true afterwards.
		if (!this.newPageStarted && settings.isHideDataEnabled()) {
			this.newPageStarted = true;//new page started now
			this.document.newPage();
		}		
		
		textColor =	ReportUtils.getQueryColor(this.getReportConfig(), query);
		PdfPCell cell = ReportUtils.createLinkCell(null, Application.GetQueryPrintableDisplay(query),
				textColor, null, false);		
		float leading = this.getReportConfig().isHideDataEnabled() ? 0 : 
			ReportUtils.subtractFloat(ReportPreferencesPanel
				.getPdfFontSize(), - 2f);
		cell.setLeading(leading, 0.2f);
		cell.setBorder(Rectangle.BOTTOM);
		cell.setBorderWidth(1);
		cell.setUseAscender(true);
		cell.setUseDescender(true);
		cell.setUseBorderPadding(true);
		cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
		// The heading row spans every column of this table: the two name columns plus the date
		// columns on this page.
		int colSpan = isPaged() ? (lastPage ? lastPageRows + 2 : rowsPerPage + 2) : this.rows.size() + 2;
		// The span is split between the query cell and the page cell, with the odd column going to
		// the query; e.g. 7 columns gives 4 and 3, 6 gives 3 and 3.
		int sp = (colSpan / 2);
		
		int sp1 = sp;
		int sp2 = sp;
		if (colSpan %2 != 0) {
			sp1 = sp + 1;
		}
		cell.setColspan(sp1);
		table2.addCell(cell);
		
		// add a page cell.
		cell = createAnchorCell(pageName, 
				ReportUtils.getPageColor(settings, domainPage),
				Element.ALIGN_RIGHT, false);
		cell.setUseAscender(true);
		cell.setUseDescender(true);
		cell.setUseBorderPadding(true);
		cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
		cell.setColspan(sp2);
		table2.addCell(cell);
	}	
	
	 /** Create a anchor cell for a query.
	 * 
	 * @param text the text to add to the table.
	 * @param textColor the color for the text.
	 * @param align the alignment of a cell.
	 * @param bold whether the text should be emphasized or not.
	 * @return the PDF cell to be added.
	 */
	private PdfPCell createAnchorCell(String text, Color textColor,
			int align, boolean bold) throws Exception {
		int fontType = Font.NORMAL;
		if (bold) {
			fontType = Font.BOLDITALIC;
		}
		Font fnt = ReportUtils.getCachedFont(ReportPreferencesPanel.getPdfFontSize(), fontType, textColor);
		Chunk cnkText = new Chunk(text, fnt);
		// An empty page name gets no link anchor.
		if (ReportUtils.isNotEmpty(text)) {
			cnkText.setAnchor(text);
		}
		PdfPCell cell = new PdfPCell(new Phrase(
				20, cnkText));
		cell.setLeading(ReportUtils.getAdjustedMargin(ReportPreferencesPanel
				.getPdfFontSize()), 0.2f);
		cell.setBorder(Rectangle.BOTTOM);
		cell.setBorderWidth(1);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setHorizontalAlignment(align);
		cell.setNoWrap(false);
		return cell;
	}
	
	/**
	 * Computes the relative widths of all columns: the two row header columns
	 * followed by one column per date.
	 * 
	 * @param nrQueries the total number of date columns to be included.
	 * @return the widths of all columns included in report
	 */
	@Override
	protected float[] computeWidths(int nrQueries) {
		//two columns added by default for row header
		int a = 0;
		int length = nrQueries + 2;
		float[] widthArray = new float[length];
		// compute query column - provided that row is not hidden
		float defaultColWidth = 100 / length;
		// When an even share would be narrower than the fixed columns need, those two get their
		// fixed percentages and the date columns split what is left.
		if (defaultColWidth < Math.max(this.getMinColumnWidth(), this.getMaxColumnWidth())) {
			//special predefined columns where not enough space is available
			float wA = (FULL_PERCENT - (this.getMinColumnWidth() + this.getMaxColumnWidth())) / nrQueries; //width for regular date columns
			widthArray[a++] = this.getMinColumnWidth();
			widthArray[a++] = this.getMaxColumnWidth();
			for (int k = 0; k < nrQueries; k ++) {
				widthArray[a++] = wA;
			}
		}
		else {
			for (int i = 0; i < length; i++) {
				widthArray[i] = defaultColWidth;
			}
		}
		// Printable width in points, page width minus left and right margins.
		float width = pageArea.getWidth() - (float) PageSetupPrefs.getPageLeft() - (float) PageSetupPrefs.getPageRight();
		// check the column with.
		
		int index = widthArray.length > 2 ? 2 : 0;
		// column width in inches: widths are percentages, 72 points per inch
		float a1 = (width * widthArray[index]) / 7200f;
		float dWidth = 0f;
		float minVal = ReportUtils.getChangeColumnWidth();
		// When a date column would be narrower than the change column minimum, the column count is
		// recomputed to what fits, so the returned array may hold fewer date columns than
		// requested; e.g. 60% remaining of 540 points with a 0.75 inch minimum gives 6 columns.
		if (a1 < minVal) {
			a = 0;//reset counter
			//re-compute columns according to the width
			length = (int) (((FULL_PERCENT - (this.getMinColumnWidth() + this.getMaxColumnWidth())) / FULL_PERCENT) * width / 72f / minVal) ;
			defaultColWidth = ((FULL_PERCENT - (this.getMinColumnWidth() + this.getMaxColumnWidth())) / length);
			widthArray = null; //new array needed
			widthArray = new float[2 + length];	
			widthArray[a ++] = this.getMinColumnWidth();
			widthArray[a ++] = this.getMaxColumnWidth();
			for (int i = 0; i < length; i++) {
				widthArray[2 + i] = defaultColWidth;
			}
		}
		return widthArray;
	}


	/** Splits the columns into pages of at most maxLen columns.
	 * 
	 * @param nrQueries the number of columns to add.
	 * @param maxLen the maximum number of columns on a page.
	 */
	@Override
	protected void addColumns(int nrQueries, int maxLen) {
		
		// pageCount rounds up; e.g. 25 columns with 10 per page gives 3 pages and lastPageRows 5.
		// When the count divides evenly, lastPageRows is 0 and addData uses full pages throughout.
		this.pageCount = (nrQueries / maxLen) + (nrQueries % maxLen == 0? 0 : 1);
		this.lastPageRows = (nrQueries % maxLen);
		this.rowsPerPage = maxLen;
	}
	
	private boolean isPaged() {
		// rowsPerPage stays 0 until addColumns runs, so without that call the report is written as
		// one unpaged table.
		return this.rowsPerPage > 0;
	}
	
	private float getMaxColumnWidth() {
		// if max value not set, compute it.
		if (this.maxColumnWidth == -1) {
			float pageWidth = pageArea.getWidth();
			pageWidth -= PageSetupPrefs.getPageLeft();
			pageWidth -= PageSetupPrefs.getPageRight();

			// The percentage of the printable width that 250 points takes; e.g. 500 points
			// printable gives 50.
			this.maxColumnWidth = (FULL_PERCENT * DEFAULT_WIDTH) / pageWidth;
			return this.maxColumnWidth;
		} 
		else {
			return this.maxColumnWidth;
		}
	}
	
	private float getMinColumnWidth() {
		if (this.minColumnWidth == -1) {
			// minimum value not set. compute it.
			float pageWidth = pageArea.getWidth();

			pageWidth -= PageSetupPrefs.getPageLeft();
			pageWidth -= PageSetupPrefs.getPageRight();

			// The percentage of the printable width that 100 points takes; e.g. 500 points
			// printable gives 20.
			this.minColumnWidth = (FULL_PERCENT * FULL_PERCENT)
					/ pageWidth;
			return this.minColumnWidth;
		} 
		else {
			return this.minColumnWidth;
		}
	}

}
