/*
 * Writes the current-rank report to a PDF with iText. The constructor sizes the columns, then
 * creates and opens the document. Each addChart call adds one engine/query block: a table whose
 * first row names the engine and query, whose second row holds column titles, and whose remaining
 * rows each hold one RankData. The chart for that block follows on its own page. A bookmark tree
 * is built in fields: AddHeader creates the root, addGroupOutline hangs group entries under it,
 * and each engine/query entry and its chart bookmark sit below the current group. Errors inside
 * the add methods are logged rather than thrown.
 */
package com.evdevel.awebrank.reports.currentrank;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.PageNumberFooter;
import com.evdevel.awebrank.reports.ReportBase;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.ISearchEngine2;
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
import java.util.logging.Level;

import org.jfree.chart.JFreeChart;

public class RankPdfReport extends ReportBase 
{
	/**
	 * Source of the settings, the project, the visibility items and the save-without-prompt flag
	 * used throughout the report.
	 */
	private CurrentRankReportSection section;
	/**
	 * While false, a chart starts on a new page unless hide-data mode is on; the shown code resets
	 * it to false after each chart.
	 */
	private boolean chartPending = false;

	/**
	 * Root bookmark created by AddHeader; every group bookmark is attached to it, so AddHeader has
	 * to run before addChart or AddFooter add groups.
	 */
	private PdfOutline headerOutline = null;
	/**
	 * Current group bookmark, parent of the engine/query entries created after it.
	 */
	private PdfOutline groupOutline = null;
	/**
	 * Most recent engine/query bookmark; addChartOutline nests the chart bookmark under it.
	 */
	private PdfOutline chartOutline = null;
	/**
	 * Title of the current group, compared by addQueryOutline to decide whether a new group
	 * bookmark is needed.
	 */
	private String groupTitle;
	/**
	 * True when grouping is 0; addQueryOutline then groups by query and lists engines under each
	 * query instead of the reverse.
	 */
	private boolean reverseOrder;

	RankPdfReport(CurrentRankReportSection section) throws Exception
	{
		super(ReportUtils.getHeaderText(section.getReport()));
		this.section = section;

		// Column widths come first because they depend only on the selected columns, and the
		// columnCount they set is used by every table built later.
		ReportTemplate settings = getSettings();

		// calculate column widths
		computeColumnWidths();

		// create document and PDF writer
		document = ReportUtils.createDocument( settings);
		writer = ReportUtils.createPdfWriter(document, this.section);

		// With the legend on each page, a page-number footer is registered as the writer's page
		// event; otherwise the base class installs its own page events.
		if (settings.isShowLegendOnEachPage())
		{
			// add page footer
			footer = new PageNumberFooter(ReportUtils.getHeaderText(section.getReport()));
			writer.setPageEvent(footer);

		} else super.initPageEvents();

		// open the document
		document.open();
		reverseOrder = (settings.getGrouping()) == 0;

	}

	/**
	 * Ensures the visibility block at the top of the report is inserted only once, on the first
	 * addChart call that finds visibility items.
	 */
	private boolean visibilityShown; 
	
	/**
	 * Adds the rank rows and the chart of a search engine and a query to the report.
	 * 
	 * @param engineId the search engine id.
	 * @param queryIndex the index of the query.
	 * @param rankDataList the rank data to be added to the report.
	 * @param chart the chart to be added to the report.
	 */
	@Override
	public void addChart(Integer engineId, Integer queryIndex, AbstractList rankDataList, JFreeChart chart)
	{
		try
		{
			// Visibility position 0 puts the visibility block before the first engine/query block,
			// followed by a page break; position 1 is handled in AddFooter.
			ReportTemplate settings = getSettings();
			// insert the visibility report at the beginning when needed
			if (! visibilityShown)
				if (section.getItems() != null)
					if (settings.getVisibilityPosition() == 0)
					{
						visibilityShown = true;
						addGroupOutline(LocalizedStrings.getString(bundle, "report.visibility"));
						ReportUtils.addToPdf(section.getItems(), settings, document);
						document.newPage();
					}
			
			// add table
			PdfPTable table = null;
			// A block is produced when there are rank rows or a chart that is not empty, e.g. an
			// empty list with a non-empty chart still gets its title rows and bookmark.
			boolean hasDataToDisplay = ((rankDataList != null) && (rankDataList.size() != 0)) || ((chart != null) && (!ReportUtils.isChartEmpty(chart)));

			// Rank rows exist only when the list is non-null and non-empty; this implies
			// hasDataToDisplay, so the table below is never null when rows are added.
			boolean hasRankData = (rankDataList == null || rankDataList.size() == 0) 
					? false
							: true;

			int engineIndex = engineId.intValue();
			int queryIndex2 = queryIndex.intValue();		

			if (hasDataToDisplay) // hide content if empty
			{
				// create the table
				table = new PdfPTable(columnCount);
				setupTable(table);
				addEntryRow(table, engineIndex, queryIndex2);
				addHeaderRow(table);
			}

			int i = 0;
			// The alternate-color preference is read once per block, so every row of a table uses
			// the same setting.
			boolean alternateColor = ReportPreferencesPanel.isUseReportAlternateColor();
			// add data rows
			if (hasRankData)
			{
				for (Object rData : rankDataList)
				{
					RankData data = (RankData)rData;
					// Rows with even index are shaded: i = 0 and 2 are highlighted, i = 1 is not,
					// so the first, third, … rows get the alternate background.
					boolean highlightRow = ((i++ % 2 == 0)) 
							&& (alternateColor);
					Color fontColor = null;
					// In color mode each URL uses the color stored with its rank data; otherwise
					// all text is black.
					if (getSettings().isColor() ) 
					{
						fontColor = data.GetURLColor();
					}
					else
						fontColor = Color.BLACK;

					boolean highlightOverviewRow = ReportUtils.isOverviewHighlighted(data, getSettings());

					// The URL cell always fills the first column, so the selected columns follow
					// in the order the header row uses.
					table.addCell(createUrlCell(data.GetDisplayString(), highlightRow, fontColor, PdfPCell.ALIGN_LEFT, highlightOverviewRow));

					// add checked columns
					int[] selectedColumns = settings.getSelectedColumns();
					// One cell per selected column, in the same order as the header row and the
					// column widths.
					if (selectedColumns != null && selectedColumns.length > 0)
						for (int j = 0; j < selectedColumns.length; j++) 
							addRankCell(selectedColumns[j], highlightRow, fontColor, highlightOverviewRow, data, table);
				}
			}

			// The summary table receives the raw list, which can be null or empty when only a
			// chart produced the block.
			if (table != null)
			{
				table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
				document.add(table);

				ReportUtils.addSummaryTable(getSettings(), rankDataList, document, false);
			}

			// A separator line follows the data only when rank rows were written.
			if (hasRankData)
			{
				Paragraph separator = new Paragraph(Application.LINE_SEPARATOR);
				separator.setLeading(10);
				document.add(separator);
			}


			// In hide-data mode the chart stays on the current page, right after the title row;
			// otherwise it begins a new page.
			if (chart != null)
			{
				// start the chart on a new page
				if (! chartPending)
					if (! getSettings().isHideDataEnabled())
						document.newPage();

				// insert the chart on the page
				if (! ReportUtils.isChartEmpty(chart))
				{
					// A non-empty chart makes hasDataToDisplay true, so addEntryRow has already
					// run and chartOutline points at this engine/query's bookmark.
					addChartOutline();
					ReportUtils.drawChart(document, writer, chart,getSettings());
					startNewPage();
				}
				chartPending = false;
			}
		}

		catch (Exception e)
		{
			// The failure is logged with the output path, the engine's display name and the query
			// index. The document stays open, so later calls can still add blocks.
			String searchEngineDisplayName = SearchEngineRegistry.
			getInstance().getDisplayNameById(engineId);
			String message = LocalizedStrings.format(bundle, "pdf.document.error",
					getSettings().getOutputFilePath(), searchEngineDisplayName,
					queryIndex);
			AbstractApplication.log(Level.INFO, message, e);
		}
	}

	/**
	 * Creates the root bookmark first, at the current page, then writes the report header from the
	 * settings and project.
	 */
	public void AddHeader()
	{
		try
		{
			ReportTemplate settings = getSettings();
			addHeaderOutline(ReportUtils.getHeaderText(settings));
			ReportUtils.addReportHeader(document, settings, getProject());
		}
		catch (Exception e)
		{
			String message = LocalizedStrings.format(bundle, "pdf.document.error.header", getSettings().getOutputFilePath());
			AbstractApplication.log(Level.INFO, message, e);
		}
	}

	/**
	 * Writes the filter paragraph built from the current settings; any failure is only logged.
	 */
	public void AddNoDataMessage()
	{
		try
		{
			document.add(ReportUtils.createFilterParagraph(getSettings()));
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

	public void AddFooter()
	{
		// Settings are read before the try block so the catch can still report the output path.
		ReportTemplate settings = getSettings();
		try 
		{
			// With save-without-prompt, the no-data message is added and the end-of-report
			// visibility block is skipped. Otherwise the visibility block (position 1) starts on a
			// fresh page with its own group bookmark. The description table is added in both
			// cases.
			if (section.isSaveWithoutPrompt())
				ReportUtils.addNoDataMessage(this);
			
			// insert the visibility report at the end when needed
			if (! section.isSaveWithoutPrompt())
				if (section.getItems() != null)
					if (settings.getVisibilityPosition() == 1)
					{
						document.newPage();
						addGroupOutline(LocalizedStrings.getString(bundle, "report.visibility"));
						ReportUtils.addToPdf(section.getItems(), settings,  document);
					}

			ReportUtils.addDescriptionTable(document, writer, settings, section.isSaveWithoutPrompt());

		}
		catch (Exception e)
		{
			String message = LocalizedStrings.format(bundle, "pdf.document.error.header",	settings.getOutputFilePath());
			AbstractApplication.log(Level.INFO, message, e);
		}
	}

	/**
	 * Closes the PDF.
	 */
	public void Close()
	{
		// Closing lets iText finish writing the file. Any exception here is discarded, so callers
		// cannot tell whether closing failed.
		try
		{
			document.close();
		}
		catch (Exception e) {}
	}

	/**
	 * Adds the cell of a selected column to a data row.
	 * 
	 * @param columnOrd The column index.
	 * @param highlight If true, the cell gets the alternate background color.
	 * @param fontColor
	 * @param highlightOverviewRow If true, the text is bold italic.
	 * @param row The rank data of the row.
	 * @param table
	 * @throws Exception
	 */
	private void addRankCell(int columnOrd, boolean highlight, Color fontColor,boolean highlightOverviewRow,
			RankData row, PdfPTable table) throws Exception
	{
		// Column ordinals match those in addHeaderCell, so data cells line up under their titles.
		// The four rank columns 5, 6, 13 and 14 pass rank kinds 0, 1, 2 and 3 to createRankCell.
		switch (columnOrd)
		{
		case 0:
		{
			table.addCell(createTextCell(
					ReportUtils.formatIndex(row.GetPosition()), highlight, fontColor, PdfPCell.ALIGN_RIGHT, highlightOverviewRow));
			break;
		}
		case 1:
		{
			table.addCell(createTextCell(
					ReportUtils.formatIndex(row.GetPrevPosition()), highlight, fontColor, PdfPCell.ALIGN_RIGHT, highlightOverviewRow));
			break;
		}
		case 2:
		{
			table.addCell(ReportUtils.buildLabelCell(
					ReportUtils.formatPositionDelta(row.GetPrevPosition(), row.GetPosition()), 
					ReportUtils.createChangeImage(row.GetPrevPosition(), row.GetPosition()),
					highlight, fontColor, highlightOverviewRow));
			break;
		}
		case 3:
		{
			table.addCell(createTextCell(
					ReportUtils.formatIndex(row.GetPage()), highlight, fontColor, PdfPCell.ALIGN_RIGHT, highlightOverviewRow));
			break;
		}
		case 4:
		{
			table.addCell(createTextCell(
					ReportUtils.formatIndex(row.GetBest()), highlight, fontColor, PdfPCell.ALIGN_RIGHT, highlightOverviewRow));
			break;
		}
		case 6:
		{
			table.addCell(ReportUtils.createRankCell(columnOrd,
					highlight, fontColor, highlightOverviewRow, 1, row.GetAlexaPageRank()));
			break;
		}
		case 5:
		{
			table.addCell(ReportUtils.createRankCell(columnOrd, highlight, fontColor, highlightOverviewRow,
					0, row.GetGooglePageRank()));
			break;
		}
		case 11:
		{
			table.addCell(createTextCell(row.GetURLTitle(), highlight, fontColor, PdfPCell.ALIGN_LEFT, highlightOverviewRow));
			break;
		}
		case 12:
		{
			table.addCell(createTextCell(row.GetURLDescription(), highlight, fontColor, PdfPCell.ALIGN_LEFT, highlightOverviewRow));
			break;

		}
		case 13:
		{
			table.addCell(ReportUtils.createRankCell(columnOrd,	highlight, fontColor, highlightOverviewRow,
					2, row.GetMozPageRank()));
			break;
		}
		case 14:
		{
			table.addCell(ReportUtils.createRankCell(columnOrd,	highlight, fontColor, highlightOverviewRow,
					3, row.GetDomainMozRank()));
			break;
		}
		}
	}


	private ReportTemplate getSettings()
	{
		// The section's settings object is treated as a ReportTemplate; the cast fails if it is
		// any other type.
		return (ReportTemplate)section.getReportSettings();
	}

	private Project getProject()
	{
		return (Project) section.getProject();
	}




	/**
	 * Relative widths: the URL column first, then one entry per selected column, passed to each
	 * table by setupTable.
	 */
	private float columnWidths[];
	/** Number of columns in the report. */
	private int columnCount;

	/**
	 * Computes the width of the columns of the report, and also the number of 
	 * columns in the report.
	 */
	private void computeColumnWidths() 
	{
		// For example, columns {0, 1, 11} give fixedRowSize 50/3 ≈ 16.67 and widths {20, 18.67,
		// 18.67, 20}. iText then scales these relative values to the full table width.
		int[] columns = getSettings().getSelectedColumns();


		boolean displayUrlText = ReportUtils.contains(columns, 11) || ReportUtils.contains(columns, 12);			
		int variableColumnsCount = (columns == null) ? 0 : columns.length;
		int fixedColumnsCount = 1;
		int adjust = 2; // adjastment for margin

		// With no selected columns this float division yields Infinity rather than an exception,
		// but the array then has length 1 and the loop never reads it.
		float fixedRowSize = 50.0f / variableColumnsCount;	
		columnWidths = new float[fixedColumnsCount + variableColumnsCount];
		// The URL column narrows from 30 to 20 when a title or description column (11 or 12) also
		// takes text space.
		columnWidths[0] = displayUrlText ? 20.0f : 30.0f;	
		for (int i = 1; i < columnWidths.length; i++)
		{
			if (i - 1 < variableColumnsCount) 
			{
				switch (columns[i - 1])
				{
				case 11:
				case 12:
					columnWidths[i] = 20.0f;
					break;

				default:
					columnWidths[i] = fixedRowSize + adjust;
				}
			}
			else 
				columnWidths[i - fixedColumnsCount] = fixedRowSize + adjust;
		}
		// One fixed URL column plus the selected columns; tables and the entry-row colspans depend
		// on this count.
		columnCount= fixedColumnsCount + variableColumnsCount;		
	}

	/**
	 * Adds the top level outline entry of the report, at the current page.
	 * 
	 * @param title
	 * @throws Exception
	 */
	private void addHeaderOutline(String title) throws Exception
	{
		// FITH at the page height makes the bookmark jump to the top of the current page.
		PdfDestination pageBegin = new PdfDestination(PdfDestination.FITH, document.getPageSize().getHeight());
		PdfContentByte cb = writer.getDirectContent();
		headerOutline = new PdfOutline(
				cb.getRootOutline(),
				pageBegin,
				title);
		cb.addOutline(headerOutline, title);
	}


	private void addChartOutline()
	{
		PdfDestination pageBegin = new PdfDestination(PdfDestination.FITH, document.getPageSize().getHeight());
		PdfContentByte cb = writer.getDirectContent();
		// The chart bookmark's label comes from the resource bundle and is nested under the latest
		// engine/query bookmark.
		String chart = bundle.getString("cr.chart");
		cb.addOutline(new PdfOutline(chartOutline, pageBegin, chart), chart);
	}

	private void addQueryOutline(int searchEngineIndex, int queryIndex)
	{
		String searchEngine = null;
		String query = null;
		// Normally engines form the groups and queries the entries; with reverseOrder the query
		// text becomes the group title and the engine name the entry.
		if (! reverseOrder)
		{
			searchEngine = SearchEngineRegistry.getInstance().getDisplayNameById(searchEngineIndex);
			query = Application.GetQueryPrintableDisplay(getSettings().getQuery(queryIndex));
		}else
		{
			searchEngine = Application.GetQueryPrintableDisplay(getSettings().getQuery(queryIndex));
			query = SearchEngineRegistry.getInstance().getDisplayNameById(searchEngineIndex);
		}
		// A new group is opened only when the title changes. For engines A, A, B in sequence,
		// group A is created once with two entries, then group B. A visibility group also replaces
		// groupTitle, so the next block always opens a new group.
		if (groupTitle == null)
		{
			// create group outline
			addGroupOutline(searchEngine);
		}else
			if (! groupTitle.equals(searchEngine))
			{
				// create new group outline
				addGroupOutline(searchEngine);
			}


		PdfDestination pageBegin = new PdfDestination(PdfDestination.FITH, document.getPageSize().getHeight());
		PdfContentByte cb = writer.getDirectContent();
		// Stored so that a chart drawn for this block is bookmarked under this entry.
		chartOutline = new PdfOutline(
				groupOutline,
				pageBegin,
				query);
		cb.addOutline(chartOutline, query);

	}

	private void addGroupOutline(String groupTitle)
	{
		// Remembers the title so addQueryOutline can detect the next change of group.
		this.groupTitle = groupTitle;
		PdfDestination pageBegin = new PdfDestination(PdfDestination.FITH, document.getPageSize().getHeight());
		PdfContentByte cb = writer.getDirectContent();
		groupOutline = new PdfOutline(headerOutline, pageBegin, this.groupTitle);

		cb.addOutline(groupOutline, this.groupTitle);
	}

	private void setupTable(PdfPTable table) throws Exception
	{
		// Uses the widths from computeColumnWidths; their count must equal columnCount given to
		// the PdfPTable constructor.
		table.setWidths(columnWidths);
		table.setWidthPercentage(100);
		// Two header rows, the engine/query row and the column-title row, repeat on every page the
		// table spans. In hide-data mode no title row is added, so none are declared.
		if (! getSettings().isHideDataEnabled())
			table.setHeaderRows(2);
	}

	private boolean pageStarted;

	/**
	 * Adds a row to the table containing the name of the search engine and the 
	 * query.
	 * 
	 * @param table
	 * @param searchEngineIndex The index of the search engine (Google, Yahoo, etc).
	 * @param queryIndex The index of the query.
	 * @throws Exception
	 */
	private void addEntryRow(PdfPTable table, int searchEngineIndex, int queryIndex) throws Exception
	{
		// create a new page before adding this row
		if (getSettings().isHideDataEnabled())
		{  
			// only first engine/query starts on a new page (overview)
			if (! pageStarted)
			{
				// In hide-data (overview) mode only the first block forces a new page, and the
				// remaining blocks follow on the same pages.
				pageStarted = true;
				document.newPage();
			}
		}else
			if (pageStarted)
			{
				// each engine/query starts on a new page (detailed)
				if (getSettings().isInsertPageBreak())
					document.newPage();
			}else
				pageStarted = true;


		// By now the page-break rule has run: in detailed mode the first block stays on the
		// current page and later ones break only when insertPageBreak is set. The bookmark
		// therefore points at the page where this block starts.
		addQueryOutline(searchEngineIndex, queryIndex);
		URL url = ReportUtils.getSearchEngineUrl(getSettings(), searchEngineIndex, queryIndex);
		String searchEngineName = (SearchEngineRegistry.
				getInstance().getSubEngineName(searchEngineIndex));

		Query query = getSettings().getQuery(queryIndex);
		// Left cell: the query text with its count suffix and query color, linked to the search
		// engine URL.
		PdfPCell c1 = ReportUtils.createLinkCell(
				ReportUtils.getCountSuffix(getSettings(), searchEngineIndex, queryIndex),
				Application.GetQueryPrintableDisplay(query), 
				ReportUtils.getQueryColor(getSettings(), query), url, false);

		// Hide-data mode keeps a line spacing of 0; otherwise the spacing is derived from the PDF
		// font size through subtractFloat.
		float lineSpacing = 0;

		if ( ! getSettings().isHideDataEnabled())
			lineSpacing = ReportUtils.subtractFloat(ReportPreferencesPanel.getPdfFontSize(), -2);

		c1.setUseAscender(true);
		c1.setUseDescender(true);
		c1.setUseBorderPadding(true);
		c1.setLeading(lineSpacing, 0.2f);
		c1.setBorder(PdfPCell.BOTTOM);
		c1.setBorderWidth(1f);
		c1.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
		c1.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);

		// The two cells together fill exactly one row. For columnCount 5: colSpan1 = 2, colSpan2 =
		// 3; for 4: 2 and 2.
		int colSpan1 = columnCount / 2;
		int colSpan2 = columnCount % 2 == 0 ? colSpan1 : colSpan1 + 1;
		c1.setColspan(colSpan1);
		table.addCell(c1);

		// image of the search engine, shown before its name
		Image searchEngineImage = null;

		// The engine icon is looked up by the sub-engine name across the listed jar files and
		// scaled to 70 %. A MalformedURLException leaves the image null, so only the name is
		// shown; other exceptions reach addChart's catch.
		if (ReportPreferencesPanel.isInsertSearchEnginesPictures())
		{
			try 
			{
				ISearchEngine2 engine = (ISearchEngine2) SearchEngineRegistry.
				getInstance().
				getEngineById(searchEngineIndex);
				String imageName = engine.GetImageName(searchEngineName);

				URL smallImage = Application.GetURLOfImageFromJar(imageName, true,"awr.jar", 
						SearchEngineRegistry.getJarFileName(),
						"awrse.jar");

				searchEngineImage = Image.getInstance(smallImage);
				searchEngineImage.scalePercent(70);

			} 
			catch (MalformedURLException e1) 
			{

			}   
		}

		Chunk link = null;
		// Right cell: the optional icon followed by the sub-engine display name, with the name
		// linked to the same URL as the query cell.
		Phrase phrase = new Phrase(20.0f);		
		Font font = ReportUtils.getCachedFont(ReportPreferencesPanel.getPdfFontSize(), Font.NORMAL, Color.BLACK);
		String subSeName = SearchEngineRegistry.getInstance().getDisplayName(searchEngineName);
		link = new Chunk(" " + subSeName, font);

		link.setAnchor(url);
		if (searchEngineImage!=null)
			phrase.add(new Chunk(searchEngineImage,0,0));
		phrase.add(link);

		c1 = new PdfPCell(phrase);
		c1.setUseAscender(true);
		c1.setUseDescender(true);
		c1.setUseBorderPadding(true);
		c1.setLeading(lineSpacing, 0.2f);
		c1.setBorder(PdfPCell.BOTTOM);
		c1.setBorderWidth(1f);
		c1.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
		c1.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
		c1.setColspan(colSpan2);
		table.addCell(c1);
	}

	/**
	 * Ordinals match addRankCell. The header cell's no-wrap flag is turned off here, so only the
	 * URL title keeps the no-wrap setting from createHeaderCell.
	 */
	private void addHeaderCell(int columnOrd, PdfPTable table) throws Exception
	{
		PdfPCell cell = null;
		switch (columnOrd)
		{
		case 0:
		{
			cell = createHeaderCell(LocalizedStrings.getString(bundle, "cr.pos"), Phrase.ALIGN_RIGHT);
			break;
		}
		case 1:
		{
			cell = createHeaderCell(LocalizedStrings.getString(bundle, "cr.lpos.short"), Phrase.ALIGN_RIGHT);
			break;
		}
		case 2:
		{
			cell = createHeaderCell(LocalizedStrings.getString(bundle, "cr.changes"), Phrase.ALIGN_RIGHT);
			break;
		}
		case 3:
		{
			cell = createHeaderCell(LocalizedStrings.getString(bundle, "cr.pg"), Phrase.ALIGN_RIGHT);
			break;
		}
		case 4:
		{
			cell = createHeaderCell(LocalizedStrings.getString(bundle, "cr.best"), Phrase.ALIGN_RIGHT);
			break;
		}
		case 5:
		{
			cell = createHeaderCell(LocalizedStrings.getString(bundle, "filter.rank"), Phrase.ALIGN_CENTER);
			break;
		}
		case 6:
		{
			cell = createHeaderCell(LocalizedStrings.getString(bundle, "alexarank"), Phrase.ALIGN_CENTER);
			break;
		}
		case 11:
		{
			cell = createHeaderCell(LocalizedStrings.getString(bundle, "kw.tab.title"), Phrase.ALIGN_LEFT);
			break;
		}
		case 12:
		{
			cell = createHeaderCell(LocalizedStrings.getString(bundle, "event.description"), Phrase.ALIGN_LEFT);
			break;
		}
		case 13:
		{
			cell = createHeaderCell("mozRank", Phrase.ALIGN_CENTER);
			break;
		}
		case 14:
		{
			cell = createHeaderCell("Domain mozRank", Phrase.ALIGN_CENTER);
			break;
		}
		}
		cell.setNoWrap(false);
		table.addCell(cell);
	}

	/**
	 * Adds a header row to the table.
	 * 
	 * @param table
	 * @throws Exception
	 */
	private void addHeaderRow(PdfPTable table) throws Exception	{

		// In hide-data mode the table has no column-title row, consistent with setupTable not
		// declaring header rows.
		ReportTemplate settings = getSettings();
		if (settings.isHideDataEnabled())
			return;

		// The URL title always comes first, matching the URL cell that starts every data row.
		table.addCell(createHeaderCell(LocalizedStrings.getString(bundle, "cr.url"), Phrase.ALIGN_LEFT));

		// add checked columns
		int[] columns =  settings.getSelectedColumns();
		if (columns != null && columns.length > 0)
			for (int i = 0; i < columns.length; i++) {
				addHeaderCell(columns[i], table);
			}
	}

	/**
	 * Create a column header for a table.
	 * 
	 * @param columnTitle
	 * @return the header cell
	 * @throws Exception
	 */
	private PdfPCell createHeaderCell(String columnTitle, int horizontalAlignment) throws Exception {
		// All header titles use the normal black cached font at the preferred PDF size, with a
		// bottom border separating them from the data.
		Font font = ReportUtils.getCachedFont(ReportPreferencesPanel.getPdfFontSize(), Font.NORMAL, Color.black);
		Chunk last = new Chunk((columnTitle), font);
		PdfPCell cell = new PdfPCell(new Phrase(20.0f, last));
		cell.setLeading(ReportUtils.subtractFloat(ReportPreferencesPanel.getPdfFontSize(), -5), 0);
		cell.setBorder(PdfPCell.BOTTOM);
		cell.setBorderWidth(1);
		cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
		cell.setNoWrap(true);
		cell.setHorizontalAlignment(horizontalAlignment);
		return cell;
	}

	private PdfPCell createUrlCell(String url,	boolean lighter, Color fontColor, int horizontalAlignment, boolean highlight) throws Exception
	{
		int style = Font.NORMAL;
		if (highlight)
			style = Font.BOLD | Font.ITALIC;
		// Overview-highlighted rows are bold italic; the shading flag only sets the background
		// color.
		Font font = ReportUtils.getCachedFont(ReportPreferencesPanel.getPdfFontSize(), style, fontColor);

		Chunk c = new Chunk(url, font);
		// The display string must parse as a URL. If it does not, MalformedURLException ends this
		// block in addChart's catch, and the table is never added.
		c.setAnchor(new URL(url));
		PdfPCell cell = new PdfPCell(new Phrase(20.0f, c));
		cell.setLeading(ReportUtils.getAdjustedMargin(ReportPreferencesPanel.getPdfFontSize()), 0);
		cell.setBorder(Rectangle.NO_BORDER);
		cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
		cell.setHorizontalAlignment(horizontalAlignment);
		cell.setNoWrap(false);
		if (lighter)
			cell.setBackgroundColor(new BaseColor(ReportPreferencesPanel.getReportAlternateColor()));
		return cell;
	}

	private PdfPCell createTextCell(String timeString, boolean rowOdd,
			Color fontColor, int horizontalAlignment
			, boolean highlight) throws Exception
			{
		int style = Font.NORMAL;


		if (highlight)
			style = Font.BOLD | Font.ITALIC; 	
		Font textFont = ReportUtils.getCachedFont(ReportPreferencesPanel.getPdfFontSize(), style, fontColor);

		// A null value prints as an empty cell, so missing titles or descriptions still keep the
		// row's column count.
		Chunk c = new Chunk((timeString != null) ? timeString : "", textFont);

		PdfPCell cell = new PdfPCell(new Phrase(20.0f, c));
		cell.setLeading(ReportUtils.getAdjustedMargin(ReportPreferencesPanel.getPdfFontSize()), 0);
		cell.setBorder(Rectangle.NO_BORDER);
		cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
		cell.setHorizontalAlignment(horizontalAlignment);
		cell.setNoWrap(false);
		// Shading uses the alternate-color preference, and the background is set only for
		// highlighted rows.
		if (rowOdd)
			cell.setBackgroundColor(new BaseColor(ReportPreferencesPanel.getReportAlternateColor()));
		return cell;
			}
}
