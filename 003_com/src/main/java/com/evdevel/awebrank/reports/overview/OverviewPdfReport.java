/*
 * Builds the PDF version of the overview ranking report with iText, one section per row source.
 * The constructor chooses rotated or flat column headers and works out column widths. When the
 * secondary items do not fit across the page, it splits each row's data over several side-by-side
 * tables using rowsPerPage, tableCount and lastTableRows. AddHeader must run before addRow,
 * because every section bookmark nests under the outline AddHeader creates. After that, addRow
 * runs per row source, and AddFooter and Close finish the document. Each addRow writes a bookmark,
 * a summary table, and rank tables whose rows may be grouped by category and followed by gain/loss
 * rows.
 */
package com.evdevel.awebrank.reports.overview;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationBase2;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainRow;
import com.evdevel.awebrank.db.OverviewRankData;
import com.evdevel.awebrank.prefs.PageSetupPrefs;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.CategoryManager;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.QueryCategory;
import com.evdevel.awebrank.reports.PageNumberFooter;
import com.evdevel.awebrank.reports.ReportBase;
import com.evdevel.awebrank.reports.ReportTableModel;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.ISearchEngine2;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.reports.overview.OverviewRankReport;
import com.evdevel.awebrank.ui.reports.overview.rows.InputSet;
import com.evdevel.awebrank.ui.reports.overview.rows.QueryRow;
import com.evdevel.awebrank.ui.reports.overview.rows.RowSource;
import com.evdevel.awebrank.ui.reports.overview.rows.ValueRow;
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
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfDestination;
import com.itextpdf.text.pdf.PdfOutline;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPCellEvent;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.awt.Color;
import java.net.MalformedURLException;
import java.text.DecimalFormat;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

/**
 * Writes into the document, writer and bundle inherited from ReportBase. Errors inside the public
 * add methods are logged at INFO level and are not rethrown, so one failing section does not stop
 * the rest of the report.
 */
@SuppressWarnings("nls")
public class OverviewPdfReport extends ReportBase{
	
	/**
	 * Count of the selected extra columns, such as page ranks, value and priority.
	 * Integer.MIN_VALUE means it has not been computed yet. getColumnCount fills it on first use,
	 * and addGainLossRows reads it afterwards.
	 */
	private int extraColumnCount = Integer.MIN_VALUE;
	
	/**
	 * Supplies the report settings, project, secondary items, visibility items and result rows
	 * that every section reads.
	 */
	private OverviewReport reportContext;
	
	/**
	 * Bookmarks form a tree: the header outline is at the root, each section nests under it, and
	 * sub-sections nest under the latest section.
	 */
	private PdfOutline headerOutline = null;
	private PdfOutline sectionOutline = null;
	private PdfOutline subSectionOutline = null; // for detail page
	
	/**
	 * Minimum share of the table width, in percent, kept for each name column when the data
	 * columns are crowded.
	 */
	private static final float minColumnWidth = 15;
	
	/**
	 * Set only by computePageLayout. A rowsPerPage of 0 means the data columns fit in one table.
	 * tableCount is the number of tables per row, and lastTableRows is the number of data columns
	 * in the last table.
	 */
	private int rowsPerPage;
	private int tableCount;
	private int lastTableRows;
	
	/**
	 * Page size used to convert width percentages into points. It must be set before
	 * computeColumnWidths is called.
	 */
	private Rectangle pageRect;
	/**
	 * When true, column header labels are drawn rotated 90 degrees by RotatedTextCellEvent.
	 */
	private boolean verticalLayout;

	/**
	 * Header labels longer than this are shortened in createLabelCell.
	 */
	private static final int MAX_TEXT_LENGTH = 50;
	/**
	 * Minimum width, in inches, that the first data column must reach. The larger value applies to
	 * flat headers, and to rotated headers when a comparison is shown.
	 */
	private float primaryColumnRatio = 0.93f;
	private float secondaryColumnRatio = 0.33f;
	/**
	 * firstPage suppresses the page break before the first section. visibilityWritten makes the
	 * leading visibility table appear only once.
	 */
	private boolean firstPage = true;
	private boolean pageBreakBetween;
	private boolean visibilityWritten;
	
	/**
	 * Lays out the report before any content is written. It counts the columns, picks the header
	 * orientation, computes the widths, and sets up pagination when the widths array is shorter
	 * than the columns. Then it creates the document and writer, registers page events and opens
	 * the document.
	 */
	OverviewPdfReport(OverviewReport reportContext) throws Exception
	{
		super(ReportUtils.getHeaderText(reportContext.getReport()));
		this.reportContext = reportContext;
		
		// verticalLayout and pageRect are both read by computeColumnWidths, so they must be
		// assigned before it runs below.
		pageRect = ReportUtils.pageRectangle(2);
		ReportTemplate template = getReportConfig();
		((ReportTableModel) template.getTemplateHandler()).setProject((Project) this.reportContext.getProject());
		
		// Total column count is the secondary items plus the selected extra columns, for example
		// 10 secondary items and 2 extra columns give 12.
		int columnCount = 0;
		Collection secondaryColumns = this.reportContext.getSecondaryItems();
		if (secondaryColumns != null)
		{
			columnCount = secondaryColumns.size();
		}
		int[] selectedColumns = template.getSelectedColumns();
		columnCount += selectedColumns == null ? 0 : selectedColumns.length;
		
		ApplicationBase2 storage = Application.GetStorage();
		// Stored mode 0 forces flat headers and 1 forces rotated ones. Mode 2 (the default)
		// rotates only when there are more columns than the stored threshold, which defaults to 8,
		// so 12 columns against a threshold of 8 rotates them.
		switch (storage.getInt("PdfSesVertical", 2)){
			case 0:
				verticalLayout = false; break;
				
			case 1:
				verticalLayout = true; break;
				
			case 2:
				if (storage.getInt("PdfSesVerticalNumber", 8) < columnCount)
				{
					verticalLayout = true;
				}
				else
				{
					verticalLayout = false;
				}
				break;
		}		
		
		// May return fewer widths than columns, which is the signal that the data columns must be
		// split across several tables.
		float[] widths = computeColumnWidths(columnCount);
		
		// check if we must paginate the results
		if (!template.isOverviewOneTable()){
			// The first argument is the number of data columns and the second is how many fit per
			// table. For example, 20 secondary items, no extra columns and 9 returned widths give
			// 8 per table.
			if (widths.length < columnCount + 1)
			{
				computePageLayout(columnCount - (selectedColumns == null ? 0 : selectedColumns.length), widths.length - 1 - (selectedColumns == null ? 0 : selectedColumns.length));
			}
		}
		else{
			if (widths.length < columnCount + 2)
			{
				computePageLayout(columnCount - (selectedColumns == null ? 0 : selectedColumns.length), widths.length - 2 - (selectedColumns == null ? 0 : selectedColumns.length));
			}
		}
		// Created only after the layout is known. Page events must be attached before
		// document.open, so that the first page also gets them.
		document = ReportUtils.createDocument(template);
		writer = ReportUtils.createPdfWriter(document, this.reportContext);
		// setup event listener for page numbers
		if (template.isShowLegendOnEachPage())
		{
			// With the legend on each page, a footer carrying the header text replaces the
			// inherited page events.
			writer.setPageEvent(new PageNumberFooter(true, ReportUtils.getHeaderText(reportContext.getReport())));
		}
		else
		{
			initPageEvents();
		}	
		document.open();
		// Read once here and used by addRow to decide whether each section after the first starts
		// on a new page.
		pageBreakBetween = template.isInsertPageBreak();
	}
	
	
	/**
	 * Writes one section for a row source: optional visibility table, page break, bookmark,
	 * summary table, and then one rank table or several split tables. AddFooter calls it with a
	 * null row source to write the single combined table. Any exception is logged with the output
	 * path and row name, and the rest of the section is skipped.
	 */
	@Override
	public void addRow(RowSource rowSource, DomainRow summary, AbstractList inputSets)
	{
		// With no input sets nothing is written, not even the bookmark or the summary.
		if (inputSets == null)
			return;
		
		boolean separateSource = getReportConfig().isOverviewOneTable();

		// create a display name for the row
		String rowDisplayName = ReportUtils.getItemDisplayText(rowSource, false);

		boolean showRows = !getReportConfig().isHideDataEnabled();

		try
		{
			ReportTemplate template = getReportConfig();

			// When the visibility table belongs at the top, it is written once, before the first
			// section, on its own page.
			if (!visibilityWritten && reportContext.getItems() != null &&
				!template.isOverviewVisibility() &&
				template.getVisibilityPosition() == 0)
			{
				visibilityWritten = true;
				addSectionOutline(LocalizedStrings.getString(bundle, "report.visibility"));
				ReportUtils.addToPdf(reportContext.getItems(), template, document);
				document.newPage();
			}
			// Sections after the first start on a new page only when page breaks between sections
			// are enabled.
			if (!firstPage)
			{
				if (pageBreakBetween)
				{
					document.newPage();
				}
			}
			else
			{
				firstPage = false;
			}

			// Nests under the header outline, so AddHeader must have run before this.
			addSectionOutline(rowDisplayName);

			// Also initialises extraColumnCount, which addGainLossRows later reads while the rows
			// are added.
			int entryCount = getColumnCount();

			// no pagination is required, one table for each entry
			if (!isPaginated())
			{
				// Unpaginated case: all data columns go in one table. One more column is added for
				// the row name, or two more when rowDisplayName is null.
				PdfPTable rankTable = null;

				// create the actual table
				if (rowDisplayName != null)
				{
					rankTable = new PdfPTable(entryCount + 1);
					applyColumnWidths(rankTable, entryCount);
				}
				else
				{
					rankTable = new PdfPTable(entryCount + 2);
					applyColumnWidths(rankTable, entryCount);
				}

				if (showRows)
				{
					// add the column headers for page ranks
					addRowHeaders(rankTable, rowSource, -1);

					// add new rank data
					addRows(rankTable, rowSource, inputSets, -1, false);
				}

				// add the summary
				addSummaryTable(summary, getReportConfig().getSortedSourceA().size(),  getReportConfig().getSortedSourceB().size(), rowSource);

				rankTable.getDefaultCell().setBorder(PdfPCell.NO_BORDER);

				// addSummaryTable has already added its table to the document, so the summary
				// appears above this rank table.
				document.add(rankTable);

				// Spacer paragraph with a 10-point leading between consecutive tables.
				Paragraph par = new Paragraph(Application.LINE_SEPARATOR);
				par.setLeading(10);
				document.add(par);
			}
			else  // the table is paginated
			{
				// Paginated case: builds tableCount tables, each holding a window of rowsPerPage
				// data columns. The last table holds lastTableRows when the data columns do not
				// divide evenly.
				PdfPTable[] tables = new PdfPTable[tableCount];
				int[] selectedColumns = template.getSelectedColumns();

				// create the tables that will be displayed on this page
				for (int i=0; i< tableCount; i++)
				{
					int realCount = 0;
					boolean isLastTable = false;

					// With 20 data columns and 7 per table, 20 % 7 is 6, so the third table is the
					// short last one with lastTableRows of 6.
					if ((i == tableCount - 1) &&
						((entryCount - (selectedColumns == null ? 0 : selectedColumns.length)) % rowsPerPage != 0))
					{
						realCount = separateSource ? lastTableRows : lastTableRows + 1;
						isLastTable = true;
					}
					else
					{
						// When the overview is one table, no extra column is added here. Otherwise
						// one column is added for the row name.
						realCount = separateSource ? rowsPerPage : rowsPerPage + 1;
					}

					// Every split table repeats the selected extra columns, so they are added to
					// each table's column count.
					realCount = realCount + (selectedColumns == null ? 0 : selectedColumns.length);

					PdfPTable rankTable = null;

					// create the actual table
					if (rowDisplayName != null)
					{
						// The named case builds the width array from realCount - 1 data columns,
						// so that computeColumnWidths adds back the name column and the lengths
						// match.
						rankTable = new PdfPTable(realCount);
						applyColumnWidths(rankTable, realCount - 1);
					}
					else
					{
						// Without a row display name, computeColumnWidths chooses the total column
						// count, including the one or two name columns.
						float[] columnWidths = computeColumnWidths(realCount);
						rankTable = new PdfPTable(columnWidths.length);
						applyWidths(rankTable, columnWidths);
					}

					if (showRows)
					{
						// The offset is the first data column index of this table, for example 0,
						// 7 and 14 with rowsPerPage 7. addRowHeaders and addRows use it to pick
						// their window of cells.
						int offset = i * rowsPerPage;

						// add the column headers for page ranks
						addRowHeaders(rankTable, rowSource, offset);

						// add new rank data
						addRows(rankTable, rowSource, inputSets, offset, isLastTable);
					}

					rankTable.getDefaultCell().setBorder(PdfPCell.NO_BORDER);
					tables[i] = rankTable;
				}

				// The summary is written once per section, ahead of all the split tables.
				addSummaryTable(summary, getReportConfig().getSortedSourceA().size(),  getReportConfig().getSortedSourceB().size(), rowSource);

				// add all tables to the document
				Paragraph par;
				for (int i=0; i< tableCount; i++)
				{
					document.add(tables[i]);
						
					par = new Paragraph(Application.LINE_SEPARATOR);
					par.setLeading(10);
					document.add(par);
				}
			}
		}
		catch (Exception ex)
		{
			// Logs and continues, so a failure leaves this section partly written while later
			// sections are still attempted.
			String error = LocalizedStrings.format(bundle,
					"pdf.document.error.url",
					getReportConfig().getOutputFilePath(), rowDisplayName);
			AbstractApplication.log(Level.INFO, error, ex);
		}
	}
	
	
	/**
	 * Adds the root bookmark and the report settings header. It must precede addRow, because
	 * section bookmarks are children of headerOutline.
	 */
	public void AddHeader()
	{		
		ReportTemplate template = getReportConfig();
		Project project = getProject();
		
		try{
			addHeaderOutline(ReportUtils.getHeaderText(template));

			// add wizard settings for the entry
			ReportUtils.addReportHeader(document,template, project);

		}
		catch (Exception ex) {
			String error = LocalizedStrings.format(bundle, "pdf.document.error.header",
					template.getOutputFilePath());
			AbstractApplication.log(Level.INFO, error, ex);
		}
	}

	
	/**
	 * Writes the filter description paragraph. Failures are only logged.
	 */
	public void AddNoDataMessage()
	{
		try {
			document.add(ReportUtils.createFilterParagraph(getReportConfig()));
		}
		catch (DocumentException dex) {	
			AbstractApplication.log(Level.INFO, dex.getMessage(), dex);
		} catch (Exception e) {
			AbstractApplication.log(Level.INFO, e.getMessage(), e);
		}
	}
	
	/**
	 * Finishes the body: the combined table in one-table mode, the no-data message, the visibility
	 * table placed at the end, and the description table.
	 */
	public void AddFooter()
	{
		ReportTemplate template = getReportConfig();

		// In one-table mode all sorted rows go in a single section with a null row source, which
		// gives the generic visibility label and no entry name cell.
		if (template.isOverviewOneTable())
		{
			ArrayList secItems = reportContext.getSortedRows();
			addRow(null, reportContext.getResultTable(), secItems);
		}

		// When saving without a prompt, the summary tables and the trailing visibility table are
		// skipped as well.
		if (reportContext.isSaveWithoutPrompt())
		{
			ReportUtils.addNoDataMessage(this);
		}

		try {
			// add the visibility at the end, if it was not written
			if (!reportContext.isSaveWithoutPrompt() && reportContext.getItems() != null &&
				!template.isOverviewVisibility() &&
				template.getVisibilityPosition() == 1)
			{
				// Visibility position 1 puts the table on its own page at the end. Position 0 is
				// handled at the first addRow.
				document.newPage();
				addSectionOutline(LocalizedStrings.getString(bundle, "report.visibility"));
				ReportUtils.addToPdf(reportContext.getItems(), template, document);
			}
			ReportUtils.addDescriptionTable(document, writer, template, reportContext.isSaveWithoutPrompt());

		}
		catch (Exception ex)
		{
			String error = LocalizedStrings.format(bundle, "pdf.document.error.header",
					template.getOutputFilePath());
			AbstractApplication.log(Level.INFO, error, ex);
		}
	}

	/**
	 * Closing finalises the PDF. Any exception is deliberately ignored.
	 */
	public void Close(){
		try
		{
			document.close();
		}
		catch (Exception ex)
		{
			// proceed further
		}
	}	
		
	/**
	 * Returns the largest font size among the phrase's chunks, or 0 for a phrase with no chunks.
	 * RotatedTextCellEvent uses it to centre the rotated text.
	 */
	protected static float maxFontSize(Phrase para) {
		
		float size = 0.0f;
		
		ArrayList chunks = para.getChunks();
		int n = chunks.size();
		for (int i = 0; i < n; i++) {
			
			size = Math.max(size, ((Chunk)chunks.get(i)).getFont().getSize());
		}
		return size;
	}

	/**
	 * Adds a four-column summary: an entry label spanning the full width, sixteen counters in four
	 * rows, and a spacer row with a top border. The caller passes the sorted source A size as
	 * numColumns and the sorted source B size as stringCount. It does nothing when the summary is
	 * null or the report is saved without a prompt.
	 */
	private void addSummaryTable(DomainRow summary, int numColumns, int stringCount, RowSource rs) throws Exception
	{
		// we don't add the summary in case of save without prompting
		if (summary == null || reportContext.isSaveWithoutPrompt())
			return;
		
		// Every cell except the spanning first and last ones fills one of four columns, so the
		// counters wrap after each group of four.
		PdfPTable summaryTable = new PdfPTable(4);
		
		// add the entry and main visibility score
		addEntryLabelCell(summaryTable, rs);
		
		ResourceBundle bundle = Application.getResourceBundle();
		
		// add top information
		summaryTable.addCell(createCell(
				bundle.getString("first.place")	+ ": " + summary.getFirstPlaceCount(),
				true, Color.BLACK, PdfPCell.ALIGN_LEFT, false));
		
		summaryTable.addCell(createCell(bundle.getString("current.filter.top10") + ": " +					
				summary.getTop10Count(), 
				true, Color.BLACK, PdfPCell.ALIGN_LEFT, false));
		summaryTable.addCell(createCell(bundle.getString("current.filter.top20") + ": " +
				summary.getTop20Count(), 
				true, Color.BLACK, PdfPCell.ALIGN_LEFT, false));
		summaryTable.addCell(createCell(bundle.getString("current.filter.top30") + ": " +
				summary.getTop30Count(), 
				true, Color.BLACK, PdfPCell.ALIGN_LEFT, false));
		
		summaryTable.addCell(
				createValueCell(bundle.getString("current.filter.up") + ": ", 
				Integer.toString(summary.getRaiseCount()), 
				false, Color.BLUE, PdfPCell.ALIGN_LEFT, false));
		summaryTable.addCell(
				createValueCell(bundle.getString("current.filter.down") + ": ", 
				Integer.toString(summary.getDropCount()), 
				false, Color.RED, PdfPCell.ALIGN_LEFT, false));
		
		// Net movement is blue when positive, red when negative and black at zero.
		Color gainLossColor = Color.BLACK;
		if (summary.getNetMoveCount() > 0){
			gainLossColor = Color.BLUE;
		}
		else if (summary.getNetMoveCount() < 0){
			gainLossColor = Color.RED;
		}
		summaryTable.addCell(
				createValueCell(bundle.getString("gain.loss") + ": ",
						Integer.toString(summary.getNetMoveCount()), 
						false, 
						gainLossColor, PdfPCell.ALIGN_LEFT,
						false));
		
		summaryTable.addCell(
			createCell(
				bundle.getString("not.changed") + ": " +
				summary.getSameCount(), 
				false, Color.BLACK, PdfPCell.ALIGN_LEFT, false));		
		
		summaryTable.addCell(
				createCell(
					bundle.getString("kw.analysis.added")	+ ": " + summary.getNewCount(),
					true, Color.BLACK, PdfPCell.ALIGN_LEFT, false));
		
		summaryTable.addCell(
				createCell(
					bundle.getString("current.filter.dropped") + ": " +
					summary.getLostCount(),
					true, Color.BLACK, PdfPCell.ALIGN_LEFT, false));
		
		
		summaryTable.addCell(createCell(bundle.getString("current.filter.ranked") + ": " + summary.getFoundCount(), 
				true, Color.BLACK, PdfPCell.ALIGN_LEFT, false));
		
		summaryTable.addCell(
				createCell(bundle.getString("current.filter.notranked") + ": " + summary.getNotFoundCount(), 
				true, Color.BLACK, PdfPCell.ALIGN_LEFT, false));
		
		summaryTable.addCell(
				createCell(bundle.getString("visibility.score") + ": " + summary.getPositionScoreSum(), 
				false, Color.BLACK, PdfPCell.ALIGN_LEFT, false));
		
		// Keeps at most two decimals and drops trailing zeros, so 12.5 prints as 12.5 and 7.0
		// prints as 7.
		DecimalFormat df = new DecimalFormat("#.##");
		summaryTable.addCell(
				createCell(bundle.getString("visibility.percent") + ": " + df.format(summary.getVisibilityPercent()) + "%", 
				false, Color.BLACK, PdfPCell.ALIGN_LEFT, false));
		
		// stringCount is paired with the column title for true, and numColumns with the title for
		// false.
		summaryTable.addCell(
				createCell(ReportUtils.columnTitle(getReportConfig(), true) + ": " + stringCount, 
				false, Color.BLACK, PdfPCell.ALIGN_LEFT, false));
		
		summaryTable.addCell(
				createCell(ReportUtils.columnTitle(getReportConfig(), false) + ": " + numColumns, 
				false, Color.BLACK, PdfPCell.ALIGN_LEFT, false));

		// add a space row
		PdfPCell cell = new PdfPCell(new Phrase(" "));
		// Spans all four columns to close the summary with a top rule and some space before the
		// rank table.
		cell.setColspan(4);
		cell.setBorder(PdfPCell.TOP);
		summaryTable.addCell(cell);
		
		
		summaryTable.getDefaultCell().setBorder(PdfPCell.NO_BORDER);
		
		setEqualColumnWidths(summaryTable);
		
		document.add(summaryTable);
	}
	
	/**
	 * Builds a cell whose label is always black and whose value uses the given color. A null value
	 * leaves only the label. The bold flag selects bold italic.
	 */
	private PdfPCell createValueCell(String cellLabel, String value, boolean alternateColor, Color color, int align, boolean bold) throws Exception
	{
		int fontStyle = Font.NORMAL;
		if (bold)
			fontStyle = Font.BOLDITALIC;

		// create the text chunk and the phrase
		Font font = ReportUtils.getCachedFont(ReportPreferencesPanel.getPdfFontSize(), fontStyle, Color.BLACK);
		Chunk ch = new Chunk(cellLabel, font);
		Phrase phrase = new Phrase(20f, ch);

		font = ReportUtils.getCachedFont(ReportPreferencesPanel.getPdfFontSize(), fontStyle, color);
		if (value != null){
			ch = new Chunk(value, font);
			phrase.add(new Phrase(20f, ch));
		}

		PdfPCell cell = new PdfPCell(phrase);
		
		// set border, leading, and alignment
		cell.setLeading(ReportUtils.getAdjustedMargin(ReportPreferencesPanel.getPdfFontSize()), 0);
		cell.setBorder(PdfPCell.NO_BORDER);
		cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
		cell.setHorizontalAlignment(align);
		cell.setNoWrap(false);

		// set alternate background color
		if(alternateColor &&
		   ReportPreferencesPanel.isUseReportAlternateColor())
		{
			cell.setBackgroundColor(new BaseColor(ReportPreferencesPanel.getReportAlternateColor()));
		}

		return cell;		
	}
	
	/**
	 * Adds the full-width first cell of the summary. For a row source it reads "Visibility for"
	 * followed by the colored, optionally linked entry name. For a null source it shows only the
	 * label for the overview input type.
	 */
	private void addEntryLabelCell(PdfPTable table, RowSource rs) throws Exception
	{
		ReportTemplate template = getReportConfig();
		Font font = null;
		Chunk chunk = null;

		// create the "Visibility for: " part
		font = ReportUtils.getCachedFont(ReportPreferencesPanel.getPdfFontSize(), Font.NORMAL, Color.BLACK);
		// A null row source means the combined one-table section, so the label depends only on the
		// input type.
		if (rs != null){
			chunk = new Chunk(bundle.getString("visibility.for") + " ", font);
		}
		else{
			chunk = new Chunk(ReportUtils.visibilityLabel(template.getOverviewInputType()) + " ", font);
		}

		Phrase phrase = new Phrase(20f, chunk);

		// create the actual entry label
		if (rs != null)
		{
			Color entryColor = null;
				
			if (getReportConfig().isColor())
			{
				entryColor = ReportUtils.getItemColor(rs);
			}
			else
			{
				entryColor = Color.BLACK;
			}
			font = ReportUtils.getCachedFont(ReportPreferencesPanel.getPdfFontSize(), Font.NORMAL, entryColor);
			String entryLabel = ReportUtils.getItemDisplayText(rs, true);
			chunk = new Chunk(entryLabel, font);
			
			String entryUrl = ReportUtils.getRankUrl(rs);
			if (entryUrl != null){
				chunk.setAnchor(entryUrl);
			}
			phrase.add(new Phrase(20f, chunk));
		}

		// create the cell
		PdfPCell cell = new PdfPCell(phrase);
		
		cell.setLeading(ReportUtils.getAdjustedMargin(ReportPreferencesPanel.getPdfFontSize()), 0);
		cell.setBorder(PdfPCell.BOTTOM);
		cell.setColspan(4);
		cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
		
		// Only kind 1 row sources are laid out right to left, and only when the right-to-left
		// preference is set.
		if (rs != null &&
			rs.getKind() == 1 &&
			ReportPreferencesPanel.isPdfRightToLeft())
		{
			cell.setRunDirection(PdfWriter.RUN_DIRECTION_RTL);
			cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
		}
		else
		{
			cell.setRunDirection(PdfWriter.RUN_DIRECTION_DEFAULT);
			cell.setHorizontalAlignment(Paragraph.ALIGN_LEFT);
		}

		table.addCell(cell);
	}
	
	/**
	 * Gives the four summary columns equal relative weights across the full width.
	 */
	private void setEqualColumnWidths(PdfPTable table)
		throws Exception
	{
		int[] widths = new int[] {25,25,25,25};
		table.setWidths(widths);
		table.setWidthPercentage(100f);
	}

	private ReportTemplate getReportConfig()
	{
		return (ReportTemplate)reportContext.getReportSettings();
	}

	private Project getProject()
	{
		return (Project)reportContext.getProject();
	}

	// compute the column widths
	private float[] computeColumnWidths(int dataColumns)
	{
		// Returns relative column widths for dataColumns data columns plus one name column, or two
		// in one-table mode. It returns a shorter array when the first data column would be too
		// narrow or the columns exceed the page size. The constructor reads the shorter length as
		// the number of columns that fit, and the same call during table building gives the
		// matching widths.
		int fixedColumns = 0;
		
		ReportTemplate template = getReportConfig();
		int totalColumns;
		if (!template.isOverviewOneTable()){
			totalColumns = dataColumns + 1;
		}
		else{
			totalColumns = dataColumns + 2;
		}
		float[] retVal = new float[totalColumns];
		
		// Integer division, so 9 columns give 11, not 11.11. The value is below 15 once there are
		// 7 or more columns.
		float value = 100 / totalColumns;
		fixedColumns = 1;
		// check if we must paginate the columns
		if (value < minColumnWidth)
		{
			// on separate name columns, we must make columns 1 and 2 wider
			if (!template.isOverviewOneTable())
			{
				// we can mantain two columns on the first width, and equally
				// divide the rest of the columns
				value = (100 - minColumnWidth) / dataColumns;

				// Crowded case: the name column keeps 15 percent and the data columns share the
				// rest. For example, 8 data columns get 85 / 8 = 10.625 each.
				retVal[0] = minColumnWidth;
				for (int i=0; i<dataColumns; i++)
				{
					retVal[i + 1] = value;
				}
			}
			else
			{
				// In one-table mode two name columns keep 15 percent each, and the first data
				// column is at index 2.
				fixedColumns = 2;

				// we can mantain two columns on the first two widths, and equally
				// divide the rest of the columns
				value = (100 - 2 * minColumnWidth) / dataColumns;

				retVal[0] = minColumnWidth;
				retVal[1] = minColumnWidth;
				for (int i=0; i<dataColumns; i++)
				{
					retVal[i + 2] = value;
				}
			}
		}
		else
		{
			// Uncrowded case: all columns get the same truncated share.
			for (int i=0; i < totalColumns; i++)
			{
				retVal[i] = value;
			}
		}
		
		// check the first column width
		float pageWidth = pageRect.getWidth() - (float) PageSetupPrefs.getPageLeft() - (float) PageSetupPrefs.getPageRight();
		// If the array has no column past the name columns, the width checked below is the first
		// column itself.
		if (retVal.length <= fixedColumns)
		{
			fixedColumns = 0;
		}
		// Converts the first data column's percentage into inches. A 720-point content width with
		// a 10.625 percent column gives 720 × 10.625 / 7200 = 1.0625 inches.
		float firstColPointWidth = pageWidth * retVal[fixedColumns] / 7200;
		
		// Rotated headers without a comparison allow narrower columns, 0.33 inch instead of 0.93
		// inch.
		float minWidth = 0;
		if (!verticalLayout)
		{
			minWidth = primaryColumnRatio;
		}
		else
		{
			if (template.isComparisonEnabled() && template.getPrevDayRef() != -1)
			{
				minWidth = primaryColumnRatio;
			}
			else
			{
				minWidth = secondaryColumnRatio;
			}
		}
		boolean paginate = false;
		// Columns beyond the configured page size plus the name and extra columns force splitting,
		// however wide they would be.
		int maxColumnCount = ReportUtils.getPageSize();
		if (!template.isOverviewOneTable()){
			maxColumnCount += 1;
		}
		else{
			maxColumnCount += 2;
		}
		int columnCount = maxColumnCount + ((template.getSelectedColumns() == null) ? 0 : template.getSelectedColumns().length);
		if (columnCount < retVal.length)
		{
			paginate = true;
		}
		
		// Returns a reduced layout: a 15 percent first column followed by columns of 85 /
		// largeColCount each. Because setWidths treats the entries as relative weights, they need
		// not sum to 100.
		if (firstColPointWidth < minWidth || paginate)
		{
			// we must make the first column wider
			int largeColCount = 0;
			if (!template.isOverviewOneTable()){
				// The number of columns that fit at the minimum width. A 720-point width with flat
				// headers gives 0.85 × 10 / 0.93 ≈ 9.14, truncated to 9.
				largeColCount = (int) (0.85f * pageWidth / 72 / minWidth);
			}
			else{
				largeColCount = (int) (0.7f * pageWidth / 72 / minWidth);
			}
			
			// Never returns more widths than the allowed column count.
			if (columnCount < largeColCount)
			{
				largeColCount = columnCount;
			}
			float smallColWidth = 85f / largeColCount;

			float[] realWidths = new float[largeColCount];
			realWidths[0] = 15f;
			for (int i=1; i<largeColCount; i++)
			{
				realWidths[i] = smallColWidth;
			}

			return realWidths;
		}

		return retVal;
	}
	
	
	/**
	 * Splits dataColumns into tables of at most colPerPage, balancing their sizes. For 20 columns
	 * at 8 per table: tableCount = 3 and 20 / 3 ≈ 6.67 rounds up to 7, so rowsPerPage = 7, and 21
	 * - 20 = 1 gives lastTableRows = 6. The tables then hold 7, 7 and 6 columns.
	 */
	private void computePageLayout(int dataColumns, int colPerPage)
	{
		tableCount = dataColumns / colPerPage + ((dataColumns % colPerPage == 0) ? 0 : 1);
		float floatValue = ((float)dataColumns / tableCount);
		int intValue = Math.round(floatValue);
		// Math.round can round down, for example 6.4 to 6, so one is added back when rounding lost
		// a fraction. This makes rowsPerPage × tableCount at least dataColumns.
		intValue  += ((floatValue - intValue) > 0) ? 1 : 0;
		int deltaRows = intValue * tableCount - dataColumns;
		// Subtracts the surplus from a full table. For 16 columns in 2 tables there is no surplus,
		// so lastTableRows equals rowsPerPage at 8.
		lastTableRows = intValue - deltaRows;
		rowsPerPage = intValue;
	}

	/**
	 * True only after computePageLayout has run in the constructor.
	 */
	private boolean isPaginated()
	{
		return rowsPerPage > 0;
	}

	/**
	 * Takes the width array from computeColumnWidths, so the table's column count must match the
	 * length that method returns for dataColumns.
	 */
	private void applyColumnWidths(PdfPTable table, int dataColumns) throws Exception
	{
		float[] widths = computeColumnWidths(dataColumns);
		applyWidths(table,widths);
	}

	private void applyWidths(PdfPTable table, float[] widths) throws Exception
	{
		// apply width which can be computed
		table.setWidths(widths);
		table.setWidthPercentage(100f);
		// Marks the first row as a header, so it repeats when iText continues the table on a new
		// page.
		table.setHeaderRows(1);
	}

	
	/**
	 * Adds one rank cell for an extra column. Types 0 to 3 pick which rank of the domain page is
	 * shown. Any other type adds no cell, which would leave the table row short.
	 */
	private void addPageRankCell(int rType, DomainPage item,
								 boolean alternate, Color color, boolean bold,
								 PdfPTable table) throws Exception
	{
		PdfPCell cell;
		
		if (rType == 1)
		{
			cell = ReportUtils.createRankCell(rType, alternate, color, bold,
					                          1,
					                          item.GetAlexaPageRank());
			table.addCell(cell);
		}
		else if (rType == 0)
		{
			cell = ReportUtils.createRankCell(rType, alternate, color, bold,
					                          0,
					                          item.GetGooglePageRank());
			table.addCell(cell);
		}
		else if (rType == 2)
		{
			cell = ReportUtils.createRankCell(rType, alternate, color, bold,
					                          2,
					                          item.GetMozPageRank());
			table.addCell(cell);
		}
		else if (rType == 3)
		{
			cell = ReportUtils.createRankCell(rType, alternate, color, bold,
					                          3,
					                          item.GetDomainMozRank());
			table.addCell(cell);
		}

	}
	
	/**
	 * Adds a centred header for an extra column, using the localized label for its type. A null
	 * table is ignored.
	 */
	private void addColumnHeader(int rType, PdfPTable table) throws Exception
	{
		if (table == null)
			return;
		
		Color color = Color.BLACK;
		int align = PdfPCell.ALIGN_CENTER;
		PdfPCell cell = createLabelCell(null, LocalizedStrings.getString(bundle, OverviewRankReport.getLabelKey(rType)), align, color);
		table.addCell(cell);
	}


	/**
	 * Writes the header row: one name cell, or an empty cell plus the section title in one-table
	 * mode, then the extra column headers, then one header per secondary item. A negative row
	 * writes every item. Otherwise only items with index from row to row + rowsPerPage - 1 are
	 * written, matching addSectionRows.
	 */
	private void addRowHeaders(PdfPTable table, RowSource rowSource, int row) throws Exception
	{
		// create the entry
		ReportTemplate template = getReportConfig();

		// The names of the columns shown in this row depend on the overview mode.
		if (!template.isOverviewOneTable())
		{
			table.addCell(createNameCell(rowSource));
		}
		else
		{
			// create the empty name cell
			table.addCell(createNameCell(null));

			// add the section title
			String sectionTitle = ReportUtils.getSectionTitle(template.getOverviewInputType());
			table.addCell(createLabelCell(null, sectionTitle, PdfPCell.ALIGN_LEFT, Color.BLACK));
		}

		// Extra column headers come before the item headers, in the same order as the data cells
		// in addSectionRows.
		int[] selectedColumns = template.getSelectedColumns();
		if (selectedColumns != null && selectedColumns.length > 0)
		{
			for (int i=0; i<selectedColumns.length; i++)
			{
				addColumnHeader(selectedColumns[i], table);
			}
		}
		
		// add hostname cells
		int count = 0;
		// Items outside the window are still counted, so count stays the item's absolute index.
		// With row 7 and rowsPerPage 7, only indexes 7 to 13 get cells.
		ArrayList secondaryItems = reportContext.getSecondaryItems();
		for(Iterator it = secondaryItems.iterator(); it.hasNext(); )
		{
			RowSource rs = (RowSource)it.next();
			String label = ReportUtils.getItemDisplayText(rs, true);

			// create the cell if it should be there
			if (!(row < 0) && !(count < row + rowsPerPage && row <= count))
			{
				// Skipped item, counted so that later indexes stay aligned.
				count++;
				continue;
			}

			// Item headers use the item's own color only when colored output is enabled.
			Color color = null;
				
			if (template.isColor())
			{
				color = ReportUtils.getItemColor(rs);
			}
			else
			{
				color = Color.BLACK;
			}
			int align = PdfPCell.ALIGN_CENTER;
			PdfPCell cell = createLabelCell(rs, label, align, color);
			table.addCell(cell);

			count++;
		}
	}

	/**
	 * Builds the top-left header cell. Outside one-table mode it holds the row source name,
	 * optionally prefixed by a 12×12 search engine icon. In one-table mode it is an empty cell,
	 * and the row names appear in each data row instead.
	 */
	private PdfPCell createNameCell(RowSource rowSource) throws Exception
	{
		PdfPCell cell = null;
		Chunk ch = null;
		Phrase phrase = null;
		String rowText = null;
		ReportTemplate rep = getReportConfig();
		boolean separateName = rep.isOverviewOneTable();
		rowText = ReportUtils.getItemDisplayText(rowSource, true);
		
		// create cell
		if (!separateName)
		{
			// A leading of 20 points, matching the other header and data cells.
			phrase = new Phrase(20f);			
			String spaces = "";
			// Icons are only for kind 0 row sources and only when the pictures preference is set.
			if (rowSource != null &&
				rowSource.getKind() == 0 &&
				ReportPreferencesPanel.isInsertSearchEnginesPictures())
			{
				try
				{
					// add search engine image
					SearchEngineRegistry registry = SearchEngineRegistry.getInstance();
					// The row id serves both to look up the engine and to pick the sub-engine
					// image name. The engine must implement ISearchEngine2 for the cast below.
					int rowId = rowSource.getRowId();					
					ISearchEngine se = registry.getEngineById(rowId);
					String imageName = registry.getSubEngineName(rowId);			
					Image image = Image.getInstance(Application.GetURLOfImageFromJar(
							((ISearchEngine2)se).GetImageName(imageName), true,
							"awr.jar",
							SearchEngineRegistry.getJarFileName(),							
							"awrse.jar"));
					// Scaled to 12×12 points to sit inline with the text.
					image.scaleAbsolute(12, 12);
					
					ch = new Chunk(image, 0, 0);				
					phrase.add(ch);
					spaces = " ";
				}
				catch (MalformedURLException ex)
				{
					// do nothing
				}

			}
			Color color = null;
			if (rep.isColor())
			{
				color = ReportUtils.getItemColor(rowSource);
			}
			else
			{
				color = Color.BLACK;
			}
			Font itemFont = ReportUtils.getCachedFont(ReportPreferencesPanel.getPdfFontSize(), Font.NORMAL, color);

			// The space separates the icon from the name. It stays empty when no icon was added,
			// including when the image URL was malformed.
			ch = new Chunk(spaces + rowText, itemFont);
			phrase.add(ch);
			cell = new PdfPCell(phrase);
			
			if (rowSource != null &&
				rowSource.getKind() == 1 &&
				ReportPreferencesPanel.isPdfRightToLeft())
			{
				cell.setRunDirection(PdfWriter.RUN_DIRECTION_RTL);
				cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
			}
			else
			{
				cell.setRunDirection(PdfWriter.RUN_DIRECTION_DEFAULT);
				cell.setHorizontalAlignment(Paragraph.ALIGN_LEFT);
			}
		}
		else
		{
			// One-table mode: empty name cell, with row names placed in each data row instead.
			cell = new PdfPCell(new Phrase());
			cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
		}


		
		// A bottom border and bottom alignment line this cell up with the other header labels.
		cell.setLeading(ReportUtils.getAdjustedMargin(ReportPreferencesPanel.getPdfFontSize()), 0);
		cell.setBorder(PdfPCell.BOTTOM);
		cell.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
		
		return cell;
	}

	/**
	 * Adds the data rows for one table, either all together or grouped under category titles.
	 * Nothing is added for a null or empty list.
	 */
	private void addRows(PdfPTable table, RowSource rs,
			AbstractList inputSets, int row, boolean isLastTable) throws Exception
	{
		if ((inputSets == null) ||
		    (inputSets.size() <= 0))
		{
			return;
		}

		// With category grouping, rows are grouped per category and the categories are sorted
		// before being written.
		if (!getReportConfig().isOrganizeByCategories())
		{
			addSectionRows(table, rs, inputSets, null, row, isLastTable);
		}
		else
		{
			// create HashMap of rows grouped by category
			HashMap categoryRows = CategoryManager.groupByCategory(
											(ArrayList)getReportConfig().getCategories(),
											new Vector(inputSets), true);
			
			// create a list of categories
			Set keys = categoryRows.keySet();
			// The keys are copied into a list so they can be sorted, since the map has no usable
			// order.
			ArrayList categories = new ArrayList(keys);
			CategoryManager.sortCategories(categories);
			
			// take each category and display it
			for (Iterator cit = categories.iterator(); cit.hasNext();)
			{
				// add the section header
				QueryCategory qc = (QueryCategory) cit.next();
				// Null categories are skipped, and so are rows grouped under a null key.
				if (qc == null)
				{
					continue;
				}				
				
				// add the query datas which grouped together under qc
				ArrayList items = (ArrayList)categoryRows.get(qc);
				// Categories without rows get no title.
				if (items != null && items.size() > 0)
				{
					String sectionTitle = qc.GetName();
					addSectionRows(table, rs, items, sectionTitle, row, isLastTable);			
				}
			}
		}
	}

	
	
	// add the row cells
	
	
	private void addSectionRows(PdfPTable table, RowSource rs, AbstractList inputSets, String sectionTitle, int row, boolean isLastTable) throws Exception
	{
		// Adds one table row per input set: its name, an entry cell in one-table mode, the extra
		// columns, and the rank cells within the column window. Gain/loss rows can follow. The row
		// and isLastTable arguments must match those given to addRowHeaders, so that each row has
		// as many cells as the header.
		int rowIndex = 0;
		boolean alternate = ReportPreferencesPanel.isUseReportAlternateColor();
		ReportTemplate template = getReportConfig();
		// A comparison is shown only when it is enabled and a previous day is referenced
		// (prevDayRef not -1).
		boolean comparison = template.isComparisonEnabled() && template.getPrevDayRef() != -1 ? true : false;
		boolean separateName = template.isOverviewOneTable();
		
		// add the section header
		if (sectionTitle != null)
		{
			// The title is preceded by a blank spacer row, and both span all columns of the table.
			Chunk ch = new Chunk(" ");
			PdfPCell cell = new PdfPCell(new Phrase(10f, ch));
			cell.setBorder(PdfPCell.NO_BORDER);
			cell.setColspan(table.getNumberOfColumns());
			table.addCell(cell);
			
			Font font = ReportUtils.getCachedFont(ReportPreferencesPanel.getPdfFontSize(), Font.NORMAL, Color.BLACK);
			ch = new Chunk(sectionTitle, font);
			cell = new PdfPCell(new Phrase(20f, ch));
			cell.setBorder(PdfPCell.NO_BORDER);
			cell.setColspan(table.getNumberOfColumns());
			cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
			table.addCell(cell);
		}
		
		for (Iterator it = inputSets.iterator(); it.hasNext();)
		{
			// Shades rows 0, 2, 4 and so on, counted within this section, and only when alternate
			// colors are enabled.
			boolean rowAlternate =  ((rowIndex++ % 2 == 0) && alternate);

			// create the query row
			Color color = null;
			InputSet inputSet = (InputSet)it.next();
			
			// The row input names the row. In one-table mode, getInput gives the entry shown in
			// the second column.
			RowSource rowSource = inputSet.getRowInput();
			
			if (template.isColor())
			{
				color = ReportUtils.getItemColor(rowSource);
			}
			else
			{
				color = Color.BLACK;
			}
			// Kind 1 rows are set right to left when the preference is on. Other rows stay left to
			// right.
			PdfPCell cell = createCell(ReportUtils.getItemDisplayText(rowSource, false), rowAlternate, color, PdfPCell.ALIGN_LEFT, false);
			if (rowSource != null &&
				rowSource.getKind() == 1 &&
				ReportPreferencesPanel.isPdfRightToLeft())
			{
				cell.setRunDirection(PdfWriter.RUN_DIRECTION_RTL);
				cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
			}
			else
			{
				cell.setRunDirection(PdfWriter.RUN_DIRECTION_DEFAULT);
				cell.setHorizontalAlignment(Paragraph.ALIGN_LEFT);
			}
			table.addCell(cell);
						
			// add name column
			if (separateName)
			{
				// In one-table mode the entry for this row gets its own linked cell after the row
				// name.
				RowSource source = inputSet.getInput();
				table.addCell(createEntryCell(source, rowAlternate));
			}
			
			// add the additional data columns

			int[] selectedColumns = template.getSelectedColumns();
			if (selectedColumns != null && selectedColumns.length > 0)
			{
				for (int i=0; i<selectedColumns.length; i++)
				{
					int rType = selectedColumns[i];
					switch (rType)
					{
					case 0:
					case 1:
					case 2:
					case 3:
						// Page ranks come from the row's own DomainPage if it has one, otherwise
						// from the input's source, which is cast to DomainPage.
						DomainPage rankPage = null;
						if (rowSource.getSource() instanceof DomainPage)
						{
							rankPage = (DomainPage)(rowSource.getSource());
						}
						else
						{
							rankPage = (DomainPage)inputSet.getInput().getSource();
						}
						addPageRankCell(rType, rankPage, rowAlternate, color,false, table);
						break;
					case 4:
						// Input type 0 rows are QueryRow values. Other types are cast to ValueRow.
						long value = 0;
						if (template.getOverviewInputType() == 0)
						{
							QueryRow queryRow = (QueryRow)rowSource;
							value = queryRow.getValue();
						}
						else
						{
							ValueRow valueRow = (ValueRow)rowSource;
							value = valueRow.getValue();
						}
						cell = createValueCell(Long.toString(value), null, rowAlternate, color, PdfPCell.ALIGN_CENTER, false);
						table.addCell(cell);
						break;
					case 5:
						// Input types 0 and 2 take the priority from the row's query, and other
						// types from the input's query.
						int priority = 0;
						if (template.getOverviewInputType() == 2 ||
							template.getOverviewInputType() == 0)
						{
							QueryRow queryRow = (QueryRow)rowSource;
							Query query = (Query)queryRow.getSource();
							priority = query.GetPriority();
						}
						else
						{
							QueryRow queryRow = (QueryRow)inputSet.getInput();
							Query query = (Query)queryRow.getSource();
							priority = query.GetPriority();
						}
						cell = createValueCell(Integer.toString(priority), null, rowAlternate, color, PdfPCell.ALIGN_CENTER, false);
						table.addCell(cell);
						break;
					}
				}
			}

			// add the requested datas
			OverviewRankData rankDatas[] = inputSet.getRankData();
			// One cell per secondary item, filtered by the same window as the header row.
			for (int i=0; i<rankDatas.length; i++)
			{
				// create the cell if it should be there
				boolean createCell = false;
				// A negative row means unpaginated, so all cells are written. Otherwise the index
				// must be from row to row + rowsPerPage - 1.
				if ((row < 0) || (i < row + rowsPerPage && row <= i))
				{
					createCell = true;
				}

				if (!createCell)
				{
					continue;
				}

				// determine if the cell must be bolded
				boolean bold = ReportUtils.isOverviewHighlighted(rankDatas[i], template);

				// -1 is the default, and -2 marks a missing rank data entry.
				int rank = -1;
				int prevRank = -1;
				if (rankDatas[i] != null)
				{
					rank = rankDatas[i].GetPosition();
					if (comparison)
					{
						prevRank = rankDatas[i].GetPrevPosition();
					}
				}
				else
				{
					rank = -2;
					prevRank = -2;
				}

				// The item color is replaced for rank cells: black, or the change color when color
				// changes are enabled.
				color = Color.BLACK;
				// get the proper color for the cell
				if (ReportPreferencesPanel.isUseColorChanges())
				{
					color = ReportUtils.getOverviewColor(rankDatas[i]);
				}
				
				// Comparison cells show the formatted rank with the delta from the previous rank
				// and a change icon.
				if (comparison)
				{
					int rowChange = OverviewRankReport.getRowChangeType(rankDatas[i]);
					cell = createImageTextCell(ReportUtils.formatRankPosition(rank),
											   ReportUtils.formatPositionDelta(prevRank, rank),
											   ReportUtils.getChangeImage(rowChange),
											   rowAlternate, color,
											   PdfPCell.ALIGN_CENTER, bold);
				}
				else
				{
					// Ranks below 0 show a change cell instead of a number. It is grayed when
					// there is no rank data at all.
					if (rank <= -1)
					{
						// boolean to show that positive number would come
						boolean showIncreasing = (prevRank >= 0);
						boolean gray = (rankDatas[i] == null);
						cell = ReportUtils.createChangeCell(rowAlternate, PdfPCell.ALIGN_CENTER, showIncreasing, gray);
					}
					else // write the positive rank
					{
						cell = createCell(ReportUtils.formatIndex(rank), rowAlternate, Color.BLACK, PdfPCell.ALIGN_CENTER, bold);
					}
				}

				table.addCell(cell);
			}
		}
		
		// allow report to show daily gain / loss
		if (template.isShowGainLoss())
		{
			// The last split table uses the shorter column window, so the gain/loss rows have the
			// same cell count as the data rows.
			int endRow = isLastTable ? lastTableRows : rowsPerPage;
			addGainLossRows(template, inputSets, row, endRow, table);
		}
	}
	
	/**
	 * Builds a plain single-chunk text cell with a 20-point leading. It has no border and is
	 * shaded only when alternateColor is set and the preference is on. The bold flag selects bold
	 * italic.
	 */
	private PdfPCell createCell(String text, boolean alternateColor, Color color, int align, boolean bold)
		throws Exception
	{
		Chunk ch = null;
		Font font = null;

		// create the text chunk
		int fontStyle = Font.NORMAL;
		if (bold)
		{
			fontStyle = Font.BOLDITALIC;
		}

		font = ReportUtils.getCachedFont(ReportPreferencesPanel.getPdfFontSize(), fontStyle, color);
		ch = new Chunk(text, font);

		PdfPCell cell = new PdfPCell(new Phrase(20f, ch));
		
		// set border, leading, and alignment
		cell.setLeading(ReportUtils.getAdjustedMargin(ReportPreferencesPanel.getPdfFontSize()), 0);
		cell.setBorder(PdfPCell.NO_BORDER);
		cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
		cell.setHorizontalAlignment(align);
		cell.setNoWrap(false);

		// set alternate background color
		if(alternateColor &&
			ReportPreferencesPanel.isUseReportAlternateColor())
		{
			cell.setBackgroundColor(new BaseColor(ReportPreferencesPanel.getReportAlternateColor()));
		}

		return cell;
	}

	/**
	 * Builds the one-table entry name cell in the item color, or black, and links it to the rank
	 * URL when there is one.
	 */
	private PdfPCell createEntryCell(RowSource rs, boolean alternate)
		throws Exception
	{
		Chunk ch = null;
		Color fontColor = null;
		Font font = null;
		String label = null;

		label = ReportUtils.getItemDisplayText(rs, false);
		
		if (getReportConfig().isColor())
		{
			fontColor = ReportUtils.getItemColor(rs);
		}
		else
		{
			fontColor = Color.BLACK;
		}
		
		font = ReportUtils.getCachedFont(ReportPreferencesPanel.getPdfFontSize(), Font.NORMAL, fontColor);
		ch = new Chunk(label, font);
		
		// we must include rank URL here if applicable
		String rankUrl = ReportUtils.getRankUrl(rs);
		// A null URL leaves the name as plain text.
		if (rankUrl != null)
		{
			ch.setAnchor(rankUrl);
		}

		PdfPCell cell = new PdfPCell(new Phrase(20f, ch));
		
		cell.setLeading(ReportUtils.getAdjustedMargin(ReportPreferencesPanel.getPdfFontSize()), 0);
		cell.setBorder(PdfPCell.NO_BORDER);
		cell.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
		cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);

		// set alternate background color
		if(alternate &&
			ReportPreferencesPanel.isUseReportAlternateColor())
		{
			cell.setBackgroundColor(new BaseColor(ReportPreferencesPanel.getReportAlternateColor()));
		}

		return cell;
	}
	
	
	/**
	 * Builds a cell holding a nested two-column table. The left half holds the right-aligned main
	 * text, and the right half holds the optional image followed by the sub-text, in the same
	 * font. Used for comparison ranks and gain/loss values.
	 */
	private PdfPCell createImageTextCell(String text, String subText, Image image,
										 boolean alternateColor, Color color,
										 int align, boolean bold) throws Exception
	{
		Chunk ch = null;
		Font font = null;


		// create the text chunk
		int fontStyle = Font.NORMAL;
		if (bold)
		{
			fontStyle = Font.BOLDITALIC;
		}
		font = ReportUtils.getCachedFont(ReportPreferencesPanel.getPdfFontSize(), fontStyle, color);
		ch = new Chunk(text,font);

		// create a table in order to fit the sub-text
		PdfPTable rankTable = new PdfPTable(2);
		// Equal halves, so the main text and the delta meet at the centre of the outer cell.
		float[] columnWidths = new float [] {50,50};
		rankTable.setWidths(columnWidths);
		rankTable.setWidthPercentage(100f);

		PdfPCell cell = new PdfPCell(new Phrase(ch));
		cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
		cell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
		cell.setBorder(PdfPCell.NO_BORDER);
		float leading = ReportUtils.getAdjustedMargin(ReportPreferencesPanel.getPdfFontSize());
		cell.setLeading(leading, 0);

		rankTable.addCell(cell);

		Phrase phrase = new Phrase();
		// The image is lowered by 2 points to line up with the text baseline.
		if (image != null){
			phrase.add(new Chunk(image, 0, -2));
		}
		ch = new Chunk(subText, font);
		phrase.add(ch);
		cell = new PdfPCell(phrase);
		cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
		cell.setHorizontalAlignment(Paragraph.ALIGN_LEFT);
		cell.setBorder(PdfPCell.NO_BORDER);
		cell.setLeading(leading, 0);

		rankTable.addCell(cell);

		// create the table cell
		cell = new PdfPCell(rankTable);
		// The outer cell carries the alignment and the alternate shading, and the inner cells stay
		// borderless.
		cell.setBorder(PdfPCell.NO_BORDER);
		cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
		cell.setHorizontalAlignment(align);
		cell.setNoWrap(false);

		// set alternate background color
		if(alternateColor &&
		   ReportPreferencesPanel.isUseReportAlternateColor())
		{
			cell.setBackgroundColor(new BaseColor(ReportPreferencesPanel.getReportAlternateColor()));
		}

		return cell;
	}

	/**
	 * Builds a column header label. It shortens long labels, links the label to the rank URL, and
	 * in vertical layout defers drawing to RotatedTextCellEvent.
	 */
	private PdfPCell createLabelCell(RowSource rs, String label,
									 int align, Color color) throws Exception
	{
		// shorten the label if too long
		if (label != null && label.length() > MAX_TEXT_LENGTH)
		{
			// Keeps 49 characters and appends an ellipsis, so a 60-character label becomes 52
			// characters.
			String temp = label.substring(0, MAX_TEXT_LENGTH - 1);
			label = temp + "...";
		}
		Font font = ReportUtils.getCachedFont(ReportPreferencesPanel.getPdfFontSize(), Font.NORMAL, color);
		Chunk ch = new Chunk(label, font);
		String rankUrl = ReportUtils.getRankUrl(rs);
		if (rankUrl != null)
		{			
			ch.setAnchor(rankUrl);
		}
		Phrase phrase = new Phrase(20f, ch);
		PdfPCell cell = new PdfPCell(phrase);
		int runDirection = PdfWriter.RUN_DIRECTION_DEFAULT;
	
		// Right to left only for kind 1 sources with the preference on. The same direction is
		// passed to the rotated drawing.
		if (rs != null &&
			rs.getKind() == 1 &&
			ReportPreferencesPanel.isPdfRightToLeft())
		{
			runDirection = PdfWriter.RUN_DIRECTION_RTL;
		}
		cell.setRunDirection(runDirection);
		cell.setBorder(PdfPCell.BOTTOM);
		cell.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
		cell.setHorizontalAlignment(align);
		
		// in vertical layout the label is drawn rotated by the cell event
		if (verticalLayout)
		{
			// Once rotated, the text runs vertically, so the cell needs a height equal to the
			// phrase's horizontal width.
			cell.setFixedHeight(phraseWidth(phrase));
			cell.setCellEvent(new RotatedTextCellEvent(runDirection));
		}
		return cell;
	}


	/**
	 * Cell event that draws a cell's phrase rotated 90 degrees, reading from bottom to top, in the
	 * given run direction.
	 */
	public static class RotatedTextCellEvent implements PdfPCellEvent 
	{
		private int runDirection;
	  
		public RotatedTextCellEvent()
		{	
			this(PdfWriter.RUN_DIRECTION_DEFAULT);
		}
	
		public RotatedTextCellEvent(int runDirection)
		{	
			this.runDirection = runDirection;
		}
		
	        /**
	         * Called by iText with the cell's final rectangle. It paints the cell area white on
	         * the text canvas and then draws the phrase rotated at the bottom of the cell.
	         */
	        public void cellLayout(PdfPCell cell, Rectangle rect, PdfContentByte[] canvases) {
	            PdfContentByte cb = canvases[PdfPTable.TEXTCANVAS];
	            Phrase p = cell.getPhrase();
	            float fontSize = maxFontSize(p);

	            // The rotated baseline runs vertically, so it is moved half the font size right of
	            // the cell centre to centre the glyphs across the column.
	            float width = rect.getWidth() / 2 + fontSize / 2 - 1;
	            float height = rect.getTop() - rect.getHeight();	            
           
	            // The white rectangle starts 1 point above the bottom, so the bottom border stays
	            // visible.
	            cb.setColorFill(new BaseColor(java.awt.Color.WHITE));	            
	            cb.rectangle(rect.getLeft(), height + 1, rect.getWidth(), rect.getHeight() - 1);	            
	            cb.fill();	            
	            
	            // Drawn 2 points above the cell bottom at 90 degrees, so the text grows upward
	            // within the fixed height set by createLabelCell.
	            ColumnText.showTextAligned(
	            		cb,
	                    Element.ALIGN_LEFT, p,
	                    rect.getLeft() + width, height + 2,
	                    90f, runDirection, 0);
	        }
	}	
	
	/**
	 * Sums the horizontal width of a phrase in points. Image chunks add the image width, and text
	 * chunks add the width measured with their base font.
	 */
	public static float phraseWidth(Phrase p) {
		float retVal = 0;		
		ArrayList chunks = p.getChunks();
		int n = chunks.size();
		for (int i = 0; i < n; i++) {
			Chunk chunk = (Chunk)chunks.get(i);
			Map attr = chunk.getAttributes();			
			Object[] imageData;
			// Image chunks keep the image as the first element of their IMAGE attribute.
			if (attr != null &&
			((imageData = (Object[])attr.get(Chunk.IMAGE)) != null)){
				retVal += ((Image)imageData[0]).getWidth();				
			}
			else{
				Font font = chunk.getFont();				
				BaseFont baseFont = font.getBaseFont();
				String text = chunk.getContent();				
				// Chunks whose font has no base font add nothing to the width.
				if (baseFont != null){
					retVal += baseFont.getWidthPoint(text, font.getSize());					
				}
			}	        
		}		
		return retVal;
	}	

	/**
	 * Creates the root bookmark. FITH at the page height shows the current page from its top.
	 */
	private void addHeaderOutline(String title) throws Exception
	{		
		// retrieve the height of the document from the
		// writer's content byte object
		PdfDestination dest = new PdfDestination(PdfDestination.FITH, document.getPageSize().getHeight());
		
		// Outlines are attached through the writer's direct content. Sections later hang under
		// headerOutline.
		PdfContentByte cb = writer.getDirectContent();
		headerOutline = new PdfOutline(cb.getRootOutline(), dest, title);
		cb.addOutline(headerOutline, title);
	}
	
	/**
	 * Appends three rows under a table's rank data: a blank row, the summed position change per
	 * column, and the count of improved minus worsened rows per column. Only columns in the window
	 * from row to row + rowCount - 1 are written. The number of columns comes from the first input
	 * set.
	 */
	private void addGainLossRows(ReportTemplate template, AbstractList inputSets, int row, int rowCount, PdfPTable rankTable) throws Exception
	{
		if ((template == null) ||
		    (inputSets == null) ||
		    (inputSets.size() == 0))
		{
			return;
		}

		// get the rank data to know how many row increment cells to make
		InputSet input = (InputSet)inputSets.get(0);
		// A null first input set or a null rank data array ends the method without adding rows.
		if (input == null)
		{
			return;
		}
		OverviewRankData[] rankDatas = input.getRankData();
		if (rankDatas == null)
		{
			return;
		}

		// The leading cell spans the name columns (one, or two in one-table mode) plus the extra
		// columns. This relies on getColumnCount having set extraColumnCount earlier in addRow.
		int colspan = 1;
		int cellCount = rankDatas.length;
		int[] allChanges = new int[cellCount];

		// get the number of cells to skip before the data cells
		if (template.isOverviewOneTable())
		{
			colspan = 2;
		}
		colspan += extraColumnCount;
		
		// add empty row - blank cells
		PdfPCell cell = createCell("\n", false, Color.WHITE, PdfPCell.ALIGN_LEFT, false);
		// The blank row is made of white newline cells, so it only adds vertical space.
		cell.setColspan(colspan);
		rankTable.addCell(cell);
		
		// Same window test as the data cells, so each gain/loss row has the same width as the
		// table.
		for (int i=0; i<cellCount; i++)
		{
			// create the empty cell if it should be there
			if ((row < 0) || (i < row + rowCount && row <= i))
			{
				cell = createCell("\n", false, Color.WHITE, PdfPCell.ALIGN_LEFT, false);
				rankTable.addCell(cell);
			}
		}
		
		// label cell for the summed position changes
		cell = createCell(ReportUtils.overviewLabel(0, getReportConfig().getGrouping() == 0, getReportConfig().getOverviewInputType()),
						  false, Color.BLACK, PdfPCell.ALIGN_LEFT, true);
		// The label for the summed changes depends on whether grouping is 0 and on the input type.
		cell.setColspan(colspan);
		rankTable.addCell(cell);
		
		for (int cellIndex=0; cellIndex<cellCount; cellIndex++)
		{
			// create the cell if it should be there
			if ((row < 0) || (cellIndex < row + rowCount && row <= cellIndex))
			{
				// add the gain - find all increments
				int allChange = 0;
				int positiveChanges = 0;
				int negativeChanges = 0;
				int overallChange = 0;
				// Sums changes over every input set in this column, and counts how many rose and
				// how many fell.
				for (Iterator it = inputSets.iterator(); it.hasNext();)
				{
					InputSet inputSet = (InputSet)it.next();
					OverviewRankData rankData  = inputSet.getRankData()[cellIndex];
					if (rankData == null)
					{
						continue;
					}
					int rank = rankData.GetPosition();
					int prevRank = rankData.GetPrevPosition();
					
					// Rows without a current or previous rank add nothing to the sum or the
					// counts.
					if ((rank < 0) || (prevRank < 0))
					{
						continue;
					}
					// Negated so that moving up is positive. For example, rank 3 after 7 gives -(3
					// - 7) = 4.
					int change = rank - prevRank;
					change = -1 * change;
					allChange += change;
					if (change == 0)
					{
						continue;
					}
					else if (change > 0)
					{
						positiveChanges += 1;
					}
					else
					{
						negativeChanges += 1;
					}
				}
				// figure the majority type to be used
				rankTable.addCell(createGainLossCell(allChange));
				// For example, 5 rows improved and 2 worsened gives a net count of 3, stored for
				// the next row.
				overallChange = positiveChanges - negativeChanges;
				allChanges[cellIndex] = overallChange;
			}
		}
		
		// label cell for the improved minus worsened counts
		cell = createCell(ReportUtils.overviewLabel(1, getReportConfig().getGrouping() == 0, getReportConfig().getOverviewInputType()),
						  false, Color.BLACK, PdfPCell.ALIGN_LEFT, true);
		// Second summary row, holding the net count of improved minus worsened rows per column.
		cell.setColspan(colspan);
		rankTable.addCell(cell);
		
		// add cells with accumulated gains / losses
		for (int i=0; i<allChanges.length; i++)
		{
			// create the cell if it should be there
			if ((row < 0) || (i < row + rowCount && row <= i))
			{
				rankTable.addCell(createGainLossCell(allChanges[i]));
			}
		}
	}
	
	/**
	 * Builds a centred bold cell with an up, flat or down icon and the absolute change, leaving
	 * the text empty at zero. For example, -3 shows the down icon with "3". If building the cell
	 * fails, the error is logged and an empty cell is returned.
	 */
	private PdfPCell createGainLossCell(int change)
	{
		PdfPCell cell = new PdfPCell();
		try
		{
			Image image = null;
			String text = null;
			String subText = null;
			if (change > 0)
			{
				image = ReportUtils.createChangeImage(1, 0);				
			}
			else if (change == 0)
			{
				image = ReportUtils.createChangeImage(0, 0);				
			}
			else
			{
				image = ReportUtils.createChangeImage(0, 1);				
			}
			// The sign is already shown by the icon, so only the magnitude is printed.
			change = Math.abs(change);
			text = change == 0 ? "" : String.valueOf(change);
			subText = "";
			cell = createImageTextCell(text, subText, image, false, Color.BLACK, PdfPCell.ALIGN_CENTER, true); 
		}
		catch (Exception ex)
		{
			AbstractApplication.log(Level.INFO, "Failed to add gain/loss cell", ex);
		}
		return cell;
	}

	/**
	 * Adds a section bookmark under headerOutline, pointing at the top of the current page. A null
	 * title adds nothing. Each call replaces sectionOutline, so sub-sections attach to the latest
	 * section.
	 */
	private void addSectionOutline(String title)
	{
		if (title == null)
		{
			return;
		}

		// retrieve the height of the document from the
		// writer's content byte object
		PdfDestination dest = new PdfDestination(PdfDestination.FITH, document.getPageSize().getHeight());
		
		PdfContentByte cb = writer.getDirectContent();
		sectionOutline = new PdfOutline(headerOutline, dest, title);
		cb.addOutline(sectionOutline, title);
	}

	/**
	 * Adds a bookmark under the latest section outline. A null title adds nothing.
	 */
	private void addSubSectionOutline(String title)
	{
		if (title == null)
		{
			return;
		}

		// retrieve the height of the document from the
		// writer's content byte object
		PdfDestination dest = new PdfDestination(PdfDestination.FITH, document.getPageSize().getHeight());
		
		PdfContentByte cb = writer.getDirectContent();
		subSectionOutline = new PdfOutline(sectionOutline, dest, title);
		cb.addOutline(subSectionOutline, title);
	}
	
	private void addDetailOutline(String title)
	{
		addSubSectionOutline(title);
	}

	/**
	 * Returns the number of secondary items plus the number of extra columns. The extra column
	 * count is read from the template only on the first call and cached after that.
	 */
	private int getColumnCount()
	{
		int count = reportContext.getSecondaryItems().size();
		if (extraColumnCount == Integer.MIN_VALUE)
		{
			extraColumnCount = getReportConfig().getSelectedColumns() == null ?
								0 : getReportConfig().getSelectedColumns().length;
		}
		return count + extraColumnCount;
	}
}
