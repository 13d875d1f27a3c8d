/*
 * Renders the search-engine ranking report as a PDF with iText. The constructor sizes the table
 * columns, creates and opens the document, and derives the bookmark grouping from the template.
 * AddHeader, then one addChart call per query/page pair, then AddFooter and Close build the
 * document in that order. Each addChart writes one table: a query/page row, column headers, one
 * row per rank entry, a summary table and an optional chart. Bookmarks form a tree of root, group
 * title, per-table entry and chart, and the group titles hang under the root that AddHeader
 * creates. Errors are logged at INFO and never thrown, so one failed pair does not stop the
 * report.
 */
package com.evdevel.awebrank.reports.html;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.PageNumberFooter;
import com.evdevel.awebrank.reports.ReportBase;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.ISearchEngine2;
import com.evdevel.awebrank.searchengine.ISearchEngine4;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.util.LocalizedStrings;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.DocumentException;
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
import java.net.MalformedURLException;
import java.net.URL;
import java.util.AbstractList;
import java.util.Iterator;
import java.util.logging.Level;

import org.jfree.chart.JFreeChart;

public class PdfRankSection extends ReportBase
{
	/**
	 * Owning report; supplies the template, the project, the visibility items and the
	 * save-without-prompt flag.
	 */
	private SeRankReport report;

	/**
	 * Relative widths: slot 0 is the search engine column, then one slot per selected column. Set
	 * once by computeColumnWidths before any table is built.
	 */
	private float columnWidths [];
	private int columnCount;
	/**
	 * While false and hide-data mode is off, addChart starts a new page before drawing a chart.
	 */
	private boolean pageBreakPending = false;

	/**
	 * True if pages are used as outline titles and queries as outline entries.
	 */
	private boolean swapped;

	/**
	 * Label of the latest group title bookmark; addOutlineEntry compares against it to decide
	 * whether a new group is needed.
	 */
	private String currentTitle;

	/**
	 * Top bookmark created by AddHeader; every group title is attached under it.
	 */
	private PdfOutline rootOutline = null;
	/**
	 * Current group bookmark; per-table entries are attached under it.
	 */
	private PdfOutline titleOutline = null;
	/**
	 * Bookmark of the most recent table; addChartOutline attaches the chart bookmark under it.
	 */
	private PdfOutline chartParentOutline = null;

	/**
	 * False until the first table's query row is written; addQueryRow uses it so the first table
	 * does not start with an extra page break.
	 */
	private boolean pageStarted;
	/**
	 * Makes the top-positioned visibility block appear only once, before the first table.
	 */
	private boolean visibilityShown;

	PdfRankSection(SeRankReport report) throws Exception
	{
		super(ReportUtils.getHeaderText(report.getReport()));

		this.report = report;

		ReportTemplate settings = getReportSettings();

		// Widths must exist before any table is built, because configureTable and the colspan
		// split in addQueryRow read them.
		computeColumnWidths();
		document = ReportUtils.createDocument(settings);

		writer = ReportUtils.createPdfWriter(document, this.report);

		// Page events are registered before document.open(), so they are already in place when the
		// first page begins.
		if(settings.isUseHeaderFooter())
		{
			footer = new PageNumberFooter(ReportUtils.getHeaderText(report.getReport()));
			writer.setPageEvent(footer);
		}
		else
		{
			initPageEvents();
		}
		
		document.open();

		// Grouping 0 makes pages the group titles and queries the entries beneath them; any other
		// value does the reverse.
		swapped = (settings.getGrouping() == 0);
	}

	/*
	 * Write rank items.
	 */
	@Override
	public void addChart(Integer queryId, Integer pageId,
			AbstractList rankList, JFreeChart chart)
	{
		ReportTemplate settings = getReportSettings();
		Query query = getReportSettings().getQuery(queryId.intValue());
		DomainPage page = getReportSettings().getDomainPage(pageId);

		try
		{
			// With visibility position 0 (top), the visibility items get their own group bookmark
			// and their own page before the first rank table.
			if (!visibilityShown && report.getItems() != null &&
					settings.getVisibilityPosition() == 0)
			{
				visibilityShown = true;
				addTitleOutline(LocalizedStrings.format(bundle, "report.visibility")); //$NON-NLS-1$
				ReportUtils.addToPdf(report.getItems(), settings, document);
				document.newPage();
			}

			PdfPTable table = null;
			// Something is rendered when there are rank rows or a non-empty chart. For example, an
			// empty list with a null chart adds nothing, not even a page break.
			boolean hasContent = !((rankList == null || rankList.size() == 0) && (chart == null || ReportUtils.isChartEmpty(chart)));
			boolean hasRows = ((rankList != null) && (rankList.size() != 0));
			if (hasContent)
			{
				// Table layout: row one holds the query and page, row two holds the column
				// headers, and each rank entry then fills one row of columnCount cells.
				table = new PdfPTable(columnCount);
				configureTable(table);
				addQueryRow(table, query, page);
				addHeaderRow(table);
			}

			int rowNum = 0;
			Color rowColor;
			RankData rankData;

			boolean insertGrayLines = ReportPreferencesPanel.isUseReportAlternateColor();

			// add rank items if not empty
			if (hasRows)
			{
				for(Iterator<RankData> it = rankList.iterator(); it.hasNext(); )
				{
					rankData = it.next();
					// rowNum is post-incremented, so the 1st, 3rd, 5th… data rows are shaded when
					// the alternate-colour preference is on.
					boolean addGrayLineAs = ((((rowNum++) % 2) == 0) && insertGrayLines);
					// Highlighted rows are rendered in bold italic across every cell of the row.
					boolean isOverview = ReportUtils.isOverviewHighlighted(rankData, settings);
					// The engine cell comes first, then one cell per selected column, which
					// matches the columnCount = selected + 1 layout.
					table.addCell(createEngineCell(rankData.GetSEId(), Application.GetQueryPrintableDisplay(query), addGrayLineAs, PdfPCell.ALIGN_LEFT, isOverview));

					// The URL colour applies only to the text columns (5, 9, 10). Numeric columns
					// are always black.
					rowColor = Color.BLACK;
					if(settings.isColor())
						rowColor = rankData.GetURLColor();

					int [] columns = settings.getSelectedColumns();
					if (columns != null && columns.length > 0)
					{
						for (int i = 0; i < columns.length; i++)
						{
							addRankCell(columns[i], addGrayLineAs, isOverview, rowColor, rankData, table);
						}
					}
				}
			}

			// add table into document
			if (table != null)
			{
				table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
				document.add(table);
				// The summary table follows the rank table and is built from the same rankList.
				ReportUtils.addSummaryTable(getReportSettings(), rankList, document, false);
			}

			if (hasRows)
			{
				// A short spacer paragraph (leading 10) is added only after tables that had rows.
				Paragraph p = new Paragraph(Application.LINE_SEPARATOR);
				p.setLeading(10);
				document.add(p);
			}

			// add chart if available
			if (chart != null)
			{
				// The chart normally starts on a fresh page. In hide-data mode all content stays
				// in one flow, so no break is made.
				if (!pageBreakPending && !settings.isHideDataEnabled())
					document.newPage();

				// A non-null but empty chart still gets the page break above, but no bookmark and
				// no drawing.
				if (!ReportUtils.isChartEmpty(chart))
				{
					// A non-empty chart implies hasContent, so addQueryRow has just refreshed
					// chartParentOutline and the chart bookmark lands under this pair's entry.
					addChartOutline();
					ReportUtils.drawChart(document, writer, chart, settings);
					startNewPage();
				}

				pageBreakPending = false;
			}
		}
		catch (Exception e)
		{
			// Content already added for this pair stays in the document. The error is logged with
			// the output path and both ids, and the next pair still runs.
			String message = LocalizedStrings.format(bundle, "pdf.document.error2", //$NON-NLS-1$
					settings.getOutputFilePath(),
					queryId,
					pageId);
			AbstractApplication.log(Level.INFO, message, e);
		}
	}

	/*
	 * Add header.
	 */
	public void AddHeader()
	{
		ReportTemplate settings = getReportSettings();

		try
		{
			// The root bookmark must exist before any addChart call, since group titles are
			// attached under it.
			addRootOutline(ReportUtils.getHeaderText(settings));
			ReportUtils.addReportHeader(document, settings, getProject());
		}
		catch(Exception e)
		{
			String message = LocalizedStrings.format(bundle, "pdf.document.error.header", settings.getOutputFilePath());
			AbstractApplication.log(Level.INFO, message, e);
		}
	}

	/**
	 * No data message code
	 */
	public void AddNoDataMessage()
	{
		Paragraph p;
		try
		{
			 p = ReportUtils.createFilterParagraph(getReportSettings());
			document.add(p);
		}
		catch (DocumentException e)
		{
			AbstractApplication.log(Level.INFO, e.getMessage(), e);
		}
		catch (Exception e)
		{
			AbstractApplication.log(Level.INFO, e.getMessage(), e);
		}
	}

	/*
	 * Add footer.
	 */
	public void AddFooter()
	{
		ReportTemplate settings = getReportSettings();
		try
		{
			// The visibility block at the bottom (position 1) is only written outside
			// save-without-prompt mode, and it gets a page break and its own group bookmark.
			if(report.isSaveWithoutPrompt())
				ReportUtils.addNoDataMessage(this);

			if (!report.isSaveWithoutPrompt() && report.getItems() != null &&
					settings.getVisibilityPosition() == 1)
			{
				document.newPage();
				addTitleOutline(LocalizedStrings.format(bundle, "report.visibility")); //$NON-NLS-1$
				ReportUtils.addToPdf(report.getItems(), settings, document);
			}
			// The description table is always the last content, whether or not the report was
			// saved without a prompt.
			ReportUtils.addDescriptionTable(document, writer, settings, report.isSaveWithoutPrompt());
		}
		catch(Exception e)
		{
			String message = LocalizedStrings.format(bundle, "pdf.document.error.header", settings.getOutputFilePath());
			AbstractApplication.log(Level.INFO, message, e);
		}
	}

	/*
	 * Close report.
	 */
	public void Close()
	{
		try
		{
			// Closing writes out the PDF. Any failure here is swallowed without logging.
			document.close();
		}
		catch(Exception ignore)
		{
			;
		}
	}

	/**
	 * Adds table row columns
	 * @param tableColumn
	 * @param addGrayLineAs
	 * @param isOverview
	 * @param rowColor
	 * @param rankData
	 * @param table
	 * @throws Exception
	 */
	private void addRankCell(int tableColumn, boolean addGrayLineAs, boolean isOverview,
		Color rowColor, RankData rankData, PdfPTable table) throws Exception
	{
		// Column codes: 0 position, 1 previous position, 2 change, 3 result page, 4 best, 5 URL
		// display, 9 URL title, 10 URL description. Any other code adds no cell.
		switch (tableColumn)
		{
			case 0 :
				table.addCell(createPositionCell(ReportUtils.formatIndex(rankData.GetPosition()),
					addGrayLineAs,
					Color.BLACK, PdfPCell.ALIGN_RIGHT, isOverview));
				break;

			case 1 :
				table.addCell(createPositionCell(ReportUtils.formatIndex(rankData.GetPrevPosition()),
					addGrayLineAs,
					Color.BLACK, PdfPCell.ALIGN_RIGHT, isOverview));
				break;

			case 2 :

				// The change column combines a formatted delta text with a change image, both
				// computed from the previous and current positions.
				String change = ReportUtils.formatPositionDelta(rankData.GetPrevPosition(),
					rankData.GetPosition());
				Image img = ReportUtils.createChangeImage(rankData.GetPrevPosition(),
					rankData.GetPosition());
				table.addCell(ReportUtils.buildLabelCell(change,
					img,
					addGrayLineAs, Color.BLACK, isOverview));
				break;

			case 3 :
				table.addCell(createPositionCell(ReportUtils.formatIndex(rankData.GetPage()),
					addGrayLineAs, Color.BLACK,
					PdfPCell.ALIGN_RIGHT, isOverview));
				break;

			case 4 :
				table.addCell(createPositionCell(ReportUtils.formatIndex(rankData.GetBest()),
					addGrayLineAs, Color.BLACK,
					PdfPCell.ALIGN_RIGHT, isOverview));
				break;

			case 5 :
				table.addCell(createTextCell(rankData.GetDisplayString(),
					addGrayLineAs, rowColor,
					PdfPCell.ALIGN_LEFT, isOverview));
				break;

			case 9:
				table.addCell(createTextCell(rankData.GetURLTitle(), addGrayLineAs, rowColor, PdfPCell.ALIGN_LEFT, isOverview));
				break;
			case 10:
				table.addCell(createTextCell(rankData.GetURLDescription(), addGrayLineAs, rowColor, PdfPCell.ALIGN_LEFT, isOverview));
				break;
			default :
				break;
		}
	}

	private ReportTemplate getReportSettings()
	{
		return (ReportTemplate) this.report.getReportSettings();
	}

	private Project getProject()
	{
		return (Project)this.report.getProject();
	}

	/**
	 * Example: selected {0,1,5} gives colCnt 3 and width 50/3≈16.67, so widths are
	 * [25,16.67,16.67,25]. Only the proportions matter, because configureTable stretches the table
	 * to 100% of the page width. With no selected columns the array is just [25] and the division
	 * result is never used.
	 */
	private void computeColumnWidths()
	{
		int [] selectedColumns = getReportSettings().getSelectedColumns();
		int colCnt = (selectedColumns == null ? 0 : selectedColumns.length);

		// the remaining columns share 50 percent
		float width = 50/(float) colCnt;

		this.columnWidths = new float[colCnt + 1]; // + one for search engine name

		// search engine name column gets 25 percent;
		this.columnWidths[0] = 25;

		for(int i = 1; i < this.columnWidths.length; i++)
		{
			// text columns get 25 percent as well
			if((i - 1) < colCnt &&
				 ((selectedColumns[i - 1] == 5) ||
                  (selectedColumns[i - 1] == 9) ||
					(selectedColumns[i - 1] == 10)))
				this.columnWidths[i] = 25;
			else
				this.columnWidths[i] = width;
		}

		// This count drives the PdfPTable size and the colspan split in addQueryRow.
		this.columnCount = this.columnWidths.length;
	}

	/**
	 * Groups bookmarks according to `swapped`. A new group title is created only when the title
	 * differs from the previous one. Example, query grouping with calls (q1,p1),(q1,p2),(q2,p1):
	 * group q1 gets entries p1 and p2, and group q2 gets p1. A title that returns after a
	 * different one gets a second group bookmark.
	 */
	private void addOutlineEntry(String queryText, String pageName)
	{
		// A null page name adds no bookmark and leaves chartParentOutline pointing at the previous
		// entry.
		if(pageName == null)
			return;

		String title = null;
		String outline = null;

		if(this.swapped)
		{
			title = pageName;
			outline = queryText;
		}
		else
		{
			title = queryText;
			outline = pageName;
		}

		if(this.currentTitle == null)
			this.addTitleOutline(title);
		else if(!this.currentTitle.equals(title))
			this.addTitleOutline(title);


		// FITH at the page height targets the top of the current page, fitted to its width.
		PdfDestination dest = new PdfDestination(PdfDestination.FITH,
			document.getPageSize().getHeight());
		PdfContentByte cb = writer.getDirectContent();

		// Replaced on every call, so the next chart bookmark attaches to this latest entry.
		this.chartParentOutline = new PdfOutline(this.titleOutline, dest, outline);
		cb.addOutline(this.chartParentOutline, outline);

	}

	/**
	 * Also used for the visibility section. Because currentTitle then holds the visibility label,
	 * the next rank entry always opens a fresh group.
	 */
	private void addTitleOutline(String title)
	{
		currentTitle = title;

		PdfDestination dest = new PdfDestination(PdfDestination.FITH,
			document.getPageSize().getHeight());
		PdfContentByte cb = writer.getDirectContent();
		this.titleOutline = new PdfOutline(this.rootOutline, dest, this.currentTitle);
		cb.addOutline(this.titleOutline, this.currentTitle);
	}

	private void configureTable(PdfPTable table) throws Exception
	{
		table.setWidths(this.columnWidths);
		table.setWidthPercentage(100);

		// make the header and second row repeatable
		if (!getReportSettings().isHideDataEnabled())
			table.setHeaderRows(2);
	}

	private void addQueryRow(PdfPTable table, Query query, DomainPage page) throws Exception
	{
		PdfPCell cell = null;
		String pageName = (page != null) ? page.toString() : ""; //$NON-NLS-1$
		ReportTemplate settings = getReportSettings();

		// Hide-data mode breaks the page once, before the first table, and keeps every later table
		// on the same flow. Otherwise the first table uses the current page, and later tables
		// break only when the insert-page-break setting is on.
		if (getReportSettings().isHideDataEnabled())
		{
			// shouldn't use a new page for each table
			// anyway so only one page for all contents
			if (!pageStarted)
			{
				pageStarted = true;
				document.newPage();
			}
		}
		else
		{
			if (pageStarted)
			{
				if (getReportSettings().isInsertPageBreak())
				{
					document.newPage();
				}
			}
			else
				pageStarted = true;
		}
		if (page != null)
			pageName = page.toString();
		else
			pageName = "";

		addOutlineEntry(Application.GetQueryPrintableDisplay(query), pageName);

		Color pageColor = ReportUtils.getQueryColor(getReportSettings(), query);
		cell = ReportUtils.createLinkCell(null, Application.GetQueryPrintableDisplay(query), pageColor, null, false);

		float leading = 0;

		// In hide-data mode the leading is 0; otherwise it is derived from the PDF font size.
		if (!getReportSettings().isHideDataEnabled())
			leading = ReportUtils.subtractFloat(ReportPreferencesPanel.getPdfFontSize(), -2);
		cell.setUseAscender(true);
		cell.setUseDescender(true);
		cell.setUseBorderPadding(true);
		cell.setLeading(leading, 0.2f);
		cell.setBorder(Rectangle.BOTTOM);
		cell.setBorderWidth(1);
		cell.setVerticalAlignment(Rectangle.ALIGN_BOTTOM);

		// The query cell takes the larger half on an odd count, so the two cells fill exactly one
		// row. Example: 5 columns gives 3 + 2, and 4 columns gives 2 + 2.
		int endCount = this.columnCount / 2;
		int firstCount = ((this.columnCount % 2) != 0) ? endCount + 1 : endCount;

		cell.setColspan(firstCount);

		table.addCell(cell);

		// The page name is right-aligned, coloured per page, and never highlighted.
		cell = createLabelCell(pageName, ReportUtils.getPageColor(settings, page),
			PdfPCell.ALIGN_RIGHT, false);
		cell.setVerticalAlignment(Rectangle.ALIGN_BOTTOM);
		cell.setUseAscender(true);
		cell.setUseDescender(true);
		cell.setUseBorderPadding(true);

		cell.setColspan(endCount);
		table.addCell(cell);
	}

	/**
	 * Utility method to create a cell with a text content
	 * @param engineDisplayName
	 *            the string to be added as text into the cell
	 * @param background
	 *            true if the cell background should be colored
	 *            (this value is used to add a background color
	 *            every second line)
	 * @return the new created cell
	 * @throws Exception
	 */
	private PdfPCell createTextCell(String engineDisplayName, boolean background,
			Color pageColor, int align, boolean isOverview) throws Exception
	{
		PdfPCell cell = null;
		Phrase phrase;
		Chunk chunk;

		int fontEffect = Font.NORMAL;
		if(isOverview)
			fontEffect = Font.BOLDITALIC;

		Font font = ReportUtils.getCachedFont(ReportPreferencesPanel.getPdfFontSize(), fontEffect, pageColor);
		chunk = new Chunk((engineDisplayName != null ? engineDisplayName : ""), font); //$NON-NLS-1$
		// Anchoring the chunk to its own text makes a URL cell a link to that same text.
		chunk.setAnchor(engineDisplayName);
		phrase = new Phrase(20, chunk);
		cell = new PdfPCell(phrase);

		cell.setLeading( ReportUtils.getAdjustedMargin( ReportPreferencesPanel.getPdfFontSize()), 0);
		cell.setBorder(Rectangle.NO_BORDER);
		cell.setVerticalAlignment(Rectangle.ALIGN_MIDDLE);
		cell.setHorizontalAlignment(align);
		cell.setNoWrap(false);
		// Shading uses the alternate colour from the report preferences.
		if(background)
			cell.setBackgroundColor(new BaseColor(ReportPreferencesPanel.getReportAlternateColor()));

		return cell;
	}

	/**
	 * Creates a cell with a text content and a bottom border
	 */
	private PdfPCell createLabelCell(String info, Color pageColor, int align, boolean isOverview) throws Exception
	{
		PdfPCell cell = null;
		Chunk chunk;
		Phrase phrase;
		int fontEffect = Font.NORMAL;
		if(isOverview)
			fontEffect = Font.BOLDITALIC;

		Font font = ReportUtils.getCachedFont(ReportPreferencesPanel.getPdfFontSize(), fontEffect, pageColor);
		chunk = new Chunk(info, font);
		// Only non-empty text becomes a link, so a blank page name produces no anchor.
		if (ReportUtils.isNotEmpty(info))
		  chunk.setAnchor(info);
		phrase = new Phrase(20, chunk);
		cell = new PdfPCell(phrase);
		cell.setLeading(ReportUtils.getAdjustedMargin(ReportPreferencesPanel.getPdfFontSize()), 0.2f);
		cell.setBorder(Rectangle.BOTTOM);
		cell.setBorderWidth(1);
		cell.setVerticalAlignment(Rectangle.ALIGN_MIDDLE);
		cell.setHorizontalAlignment(align);
		cell.setNoWrap(false);

		return cell;
	}

	/**
	 * The codes here mirror addRankCell, so each header cell sits above the data cells of the same
	 * column.
	 */
	private void addHeaderCell(int tableColumn, PdfPTable table) throws Exception
	{
		PdfPCell cell = null;

		switch (tableColumn)
		{
			case 0 :
				cell = makeHeaderCell(LocalizedStrings.format(bundle, "cr.pos"), PdfPCell.ALIGN_RIGHT); //$NON-NLS-1$
				break;
			case 1 :
				cell = makeHeaderCell(LocalizedStrings.format(bundle, "cr.lpos.short"),
					PdfPCell.ALIGN_RIGHT); //$NON-NLS-1$
				break;
			case 2 :
				cell = makeHeaderCell(LocalizedStrings.format(bundle, "cr.changes"),
					PdfPCell.ALIGN_RIGHT); //$NON-NLS-1$
				break;
			case 3 :
				cell = makeHeaderCell(LocalizedStrings.format(bundle, "cr.pg"), PdfPCell.ALIGN_RIGHT); //$NON-NLS-1$
				break;
			case 4 :
				cell = makeHeaderCell(LocalizedStrings.format(bundle, "cr.best"),
					PdfPCell.ALIGN_RIGHT); //$NON-NLS-1$
				break;
			case 5 :
				cell = makeHeaderCell(LocalizedStrings.format(bundle, "cr.url"), PdfPCell.ALIGN_LEFT); //$NON-NLS-1$
				break;
			case 9:
				cell = makeHeaderCell(LocalizedStrings.format(bundle, "kw.tab.title"), PdfPCell.ALIGN_LEFT);
				break;
			case 10:
				cell = makeHeaderCell(LocalizedStrings.format(bundle, "event.description"), PdfPCell.ALIGN_LEFT);
				break;
		}

		table.addCell(cell);
	}

	/**
	 * Adds the column header row.
	 */
	private void addHeaderRow(PdfPTable table) throws Exception
	{
		ReportTemplate settings = getReportSettings();

		// Hide-data mode writes no header row, which matches configureTable declaring no header
		// rows in that mode.
		if (settings.isHideDataEnabled())
			return;
		PdfPCell cell = makeHeaderCell(LocalizedStrings.format(bundle, "cr.se"),
			PdfPCell.ALIGN_LEFT); //$NON-NLS-1$
		table.addCell(cell);

		int [] selectedColumns = settings.getSelectedColumns();
		if (selectedColumns != null && selectedColumns.length > 0)
		{
			for (int i = 0; i < selectedColumns.length; i++)
			{
				addHeaderCell(selectedColumns[i], table);
			}
		}
	}

	private PdfPCell makeHeaderCell(String text, int align) throws Exception
	{
		Font font = ReportUtils.getCachedFont(ReportPreferencesPanel.getPdfFontSize(),
			Font.NORMAL,
			Color.BLACK);
		Chunk chunk = new Chunk(text, font);
		PdfPCell cell = new PdfPCell(new Phrase(20, chunk));
		cell.setLeading(
			ReportUtils.subtractFloat(ReportPreferencesPanel.getPdfFontSize(), -5),
			0);
		cell.setBorder(Rectangle.BOTTOM);
		cell.setBorderWidth(1);
		cell.setVerticalAlignment(Rectangle.ALIGN_MIDDLE);
		cell.setHorizontalAlignment(align);
		return cell;
	}

	/**
	 * Utility method to create a cell with the search engine name
	 *
	 * @param engineId
	 *            ID of the search engine
	 * @param background
	 *            true if the cell background should be colored (this value is
	 *            used to add a background color every second line)
	 * @return the new created cell
	 * @throws Exception
	 */
	private PdfPCell createEngineCell(int engineId, String queryDisplayString,
			boolean background, int align, boolean end) throws Exception
	{
		PdfPCell cell = null;
		Phrase phrase;
		Chunk chunk;
		ReportTemplate settings = getReportSettings();

		// The engine id yields the display name, the sub-engine name and the engine used to build
		// the results-page link.
		String engineName = SearchEngineRegistry.getInstance().getDisplayNameById(engineId);
		String subEngineName = SearchEngineRegistry.getInstance().getSubEngineName(engineId);
		ISearchEngine engine = SearchEngineRegistry.getInstance().getEngineById(engineId);

		Image img = null;
		URL queryURL = null;
		// Engines of type ISearchEngine4 build the link with GetQueryURL1; all others use
		// GetQueryURL. Both receive a new Query made from the display string, result index 0, and
		// the sub-engine name.
		if (engine instanceof ISearchEngine4)
			queryURL = ((ISearchEngine4) engine).GetQueryURL1(new Query(queryDisplayString), 0, subEngineName);
		else
			queryURL = engine.GetQueryURL(new Query(queryDisplayString), 0,	subEngineName);
		phrase = new Phrase(20);

		// When engine pictures are enabled, a 10×10 icon is placed before the name. A malformed
		// icon URL just drops the icon.
		if (ReportPreferencesPanel.isInsertSearchEnginesPictures())
		{
			try
			{
			img = Image.getInstance(Application.GetURLOfImageFromJar(
					((ISearchEngine2) engine).GetImageName(subEngineName), true, "awr.jar", SearchEngineRegistry.getJarFileName(), "awrse.jar"));
			img.scaleAbsolute(10, 10);

				phrase.add(new Chunk(img, 0, 0));
			}
			catch (MalformedURLException ignore)
			{
				;
			}
		}

		int fontEffect = Font.NORMAL;
		if(end)
			fontEffect = Font.BOLDITALIC;
		Font font = ReportUtils.getCachedFont(ReportPreferencesPanel.getPdfFontSize(), fontEffect, Color.BLACK);

		// The leading space separates the icon from the name. In no-results mode a keyword
		// position label is appended when one exists.
		String displayStr = " " + engineName;
		if (settings.isNoResults())
		{
			String comp = ReportUtils.getKeywordPositionLabel(settings, subEngineName, queryDisplayString);

			if (comp != null)
				displayStr += comp;
		}

		chunk = new Chunk(displayStr, font);

		// The whole engine label links to that engine's results page for the query.
		chunk.setAnchor(queryURL);

		phrase.add(chunk);

		cell = new PdfPCell(phrase);

		cell.setLeading( ReportUtils.getAdjustedMargin( ReportPreferencesPanel.getPdfFontSize()), 0);
		cell.setBorder(Rectangle.NO_BORDER);
		cell.setVerticalAlignment(Rectangle.ALIGN_MIDDLE);
		cell.setHorizontalAlignment(align);
		cell.setNoWrap(false);
		if(background)
			cell.setBackgroundColor(new BaseColor(ReportPreferencesPanel.getReportAlternateColor()));

		return cell;
	}

	/**
	 * Creates a cell with a colored text content
	 * @param info
	 *            string used as text content
	 * @param pageColor
	 *            Color used to display the content text
	 * @return the new created cell
	 * @throws Exception
	 */
	private PdfPCell createPositionCell(String info, boolean background, Color pageColor, int align, boolean isOverview) throws Exception
	{
		PdfPCell cell = null;
		Phrase phrase;
		Chunk chunk;

		int fontEffect = Font.NORMAL;
		if(isOverview)
			fontEffect = Font.BOLDITALIC;
		Font font = ReportUtils.getCachedFont(ReportPreferencesPanel.getPdfFontSize(), fontEffect, pageColor);
		chunk = new Chunk(info, font);

		phrase = new Phrase(20, chunk);

		cell = new PdfPCell(phrase);

		cell.setLeading( ReportUtils.getAdjustedMargin( ReportPreferencesPanel.getPdfFontSize()), 0);
		cell.setBorder(Rectangle.NO_BORDER);
		cell.setVerticalAlignment(Rectangle.ALIGN_MIDDLE);
		cell.setHorizontalAlignment(align);
		cell.setNoWrap(false);
		if(background)
			cell.setBackgroundColor(new BaseColor(ReportPreferencesPanel.getReportAlternateColor()));

		return cell;
	}

	private void addChartOutline()
	{
		PdfDestination dest = new PdfDestination(PdfDestination.FITH,
			document.getPageSize().getHeight());
		PdfContentByte cb = writer.getDirectContent();
		// The chart bookmark uses the localized "cr.chart" label and sits under the current
		// table's entry.
		String title = bundle.getString("cr.chart");
		PdfOutline chartOutline = new PdfOutline(chartParentOutline, dest, title);
		cb.addOutline(chartOutline, title);
	}

	/**
	 * Add root outline.
	 * @param title
	 * @throws Exception
	 */
	private void addRootOutline(String title) throws Exception
	{
		PdfDestination dest = new PdfDestination(PdfDestination.FITH,
			document.getPageSize().getHeight());
		PdfContentByte cb = writer.getDirectContent();
		// Attached to the document's top-level outline, so it becomes the single top bookmark of
		// the report.
		this.rootOutline = new PdfOutline(cb.getRootOutline(), dest, title);
		cb.addOutline(this.rootOutline, title);
	}

}
