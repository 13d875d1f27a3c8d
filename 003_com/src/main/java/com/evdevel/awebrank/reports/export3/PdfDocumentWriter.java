/*
 * Builds a rank-over-time PDF report with iText. The constructor creates and opens the document,
 * and AddHeader writes the report header and the top bookmark. Each addChart call takes one engine
 * and query and adds a table with one rank row per list entry and one column per date, then an
 * optional chart. AddFooter and Close finish the file. Once addColumns has set a column split,
 * each table is cut into several narrower tables, using pageOffset, columnsPerPage and
 * lastPageColumns. Bookmarks nest as header, title, entry and chart through the outline fields, so
 * title bookmarks get the header as parent only if AddHeader ran before the first addChart.
 */
package com.evdevel.awebrank.reports.export3;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.prefs.PageSetupPrefs;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.AbstractColumnTable;
import com.evdevel.awebrank.reports.PageNumberFooter;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.ISearchEngine2;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.MultipleDateOutputPanel;
import com.evdevel.awebrank.ui.reports.overview.OverviewRankReport;
import com.evdevel.util.JulianDay;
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
import java.util.ResourceBundle;
import java.util.logging.Level;

import org.jfree.chart.JFreeChart;

public class PdfDocumentWriter extends AbstractColumnTable
{
	/**
	 * Width of the first (URL) column as a percentage of the usable page width. The value -1 means
	 * not yet computed; see getMinColumnWidth.
	 */
	private float minColumnWidth = -1;
	/**
	 * Columns in each full page table, URL column included. It stays 0 until addColumns runs, and
	 * isPaged treats 0 as unpaged.
	 */
	private int columnsPerPage;
	/**
	 * Number of tables that each addChart call splits the date columns into.
	 */
	private int pageCount;
	/**
	 * Column count of the final table, URL column included; it can be smaller than columnsPerPage.
	 */
	private int lastPageColumns;
	private RankInTimeReport2 reportJob;// current report
	private static final ResourceBundle bundle = Application.getResourceBundle();
	/**
	 * When true, the page break before the next chart is skipped; addChart clears it after
	 * handling each chart.
	 */
	private boolean skipNextPage = false;
	/**
	 * Bookmark levels: the header sits under the root, a title sits under the header for each
	 * first grouping value, and an entry for the second grouping value sits under the current
	 * title. Chart bookmarks hang under dateOutline.
	 */
	private PdfOutline headerOutline = null;
	private PdfOutline titleOutline = null;
	private PdfOutline dateOutline = null;
	/**
	 * First grouping label of the last title bookmark, so consecutive tables with the same label
	 * share one title.
	 */
	private String currentTitle;
	/**
	 * True when the template grouping is 0. Queries then form the title level and engines the
	 * entry level; otherwise it is the reverse.
	 */
	private boolean dateFirst;
	/**
	 * Set once addQueryCells has inserted its one-time new page for reports without page breaks.
	 */
	private boolean pageBreakDone;
	/**
	 * Source of the usable width in computeWidths and getMinColumnWidth; it is set in the
	 * constructor before any width is computed.
	 */
	private Rectangle pageArea;
	/**
	 * Index of the first date column of the page table being built; addChart sets it to i *
	 * (columnsPerPage - 1).
	 */
	private int pageOffset;

	public PdfDocumentWriter(RankInTimeReport2 job) throws Exception
	{
		//we need number columns plus one for first description column (defaultPlainColumns = 1)
		super(1, ReportUtils.getHeaderText(job.getReport()));
		reportJob = job;
		ReportTemplate settings = getSettings();
		document = ReportUtils.createDocument(settings);
		writer = ReportUtils.createPdfWriter(document, reportJob);
		// With the legend on each page, a PageNumberFooter handles page events; otherwise the
		// superclass events are installed. Either way they are set before document.open, so they
		// are in place from the first page.
		if (settings.isShowLegendOnEachPage())
		{
			footer = new PageNumberFooter(ReportUtils.getHeaderText(reportJob
					.getReport()));
			writer.setPageEvent(footer);
		} else
			initPageEvents();
		pageArea = ReportUtils.pageRectangle(0);
		document.open();
		dateFirst = settings.getGrouping() == 0;
	}

	@Override
	public void addChart(Integer engineId, Integer queryIndex, AbstractList list,
			JFreeChart chart)
	{
		try
		{
			// hasData decides whether bookmarks and header rows are built. It is true for a
			// non-empty list, or for an empty or null list when the chart exists and has content;
			// showList covers the list alone.
			boolean hasData = (list != null && list.size() != 0) ? true : false;
			// this condition checks if the entire area_adv_date_query is empty to decide if we add it
			if (list == null || list.size() == 0)
				hasData = (chart != null && !ReportUtils.isChartEmpty(chart)) ? true : false;
			boolean showList = list != null && list.size() != 0;
			// engineId is held as date and passed to the outline and header helpers, which look it
			// up in the search engine registry.
			int date = engineId;
			int query = queryIndex;
			// Unpaged: one table with the URL column plus a column per date, so 6 dates give 7
			// columns.
			if (!isPaged())
			{
				PdfPTable table = null;
				if (hasData)
				{
					addDateOutline(date, query);
					//number of columns and width
					table = new PdfPTable(rows.size() + 1);
					setColumnWidths(table, rows.size());
					//first rows -> is for urls
					addQueryRow(table, date, query);
					//second row -> date field
					addUrlRow(table);
				}
				//now packaging data list into table
				addListCells(showList, table, list);

				if (table != null)
				{
					table.getDefaultCell().setBorder(PdfPCell.NO_BORDER);
					document.add(table);
				}
			} else
			{
				// Paged: all page tables are built first, then added in order, each followed by a
				// 10-point separator paragraph.
				PdfPTable pageTable[] = new PdfPTable[pageCount];
				// +1 because of the plain URL column
				int columns = rows.size() + 1;
				for (int i = 0; i < pageCount; i++)
				{
					// +1 because of the plain URL columns
					int pageColumns = columnsPerPage;// +1 it is already
																					// summed
					boolean addOutline = true;
					boolean reduceWidths = false;
					boolean lastPage = false;
					// Only the final table can be narrower. With listSize 8 and maxColumns 4,
					// addColumns gives columnsPerPage 5 and lastPageColumns 5, so lastPage stays
					// false and the last table is full width.
					if (i == pageCount - 1)
						//supposes that pagecount is greater than 0
						//also, +1 is already summed to columnsPerPage
						if (lastPageColumns != columnsPerPage)
						{
							pageColumns = lastPageColumns;
							lastPage = true;
						}
					PdfPTable table = null;
					table = new PdfPTable(pageColumns);
					setColumnWidths(table, pageColumns - 1);
					if (hasData)
					{
						// Page i starts at date index i * (columnsPerPage - 1); with
						// columnsPerPage 5, page 2 starts at date 8.
						pageOffset = i * (columnsPerPage - 1);
						if (addOutline)
						{
							// Each page table gets its own entry bookmark, while the title
							// bookmark is reused as long as the first grouping label is unchanged.
							addDateOutline(date, query);
						}
						addQueryCells(table, date, query, lastPage);
						addUrlCells(table, lastPage);
					}
					addListCellsOnPage(showList, table, list, lastPage);
					table.getDefaultCell().setBorder(PdfPCell.NO_BORDER);
					pageTable[i] = table;
				}
				for (int i = 0; i < pageCount; i++)
				{
					document.add(pageTable[i]);
					Paragraph p = new Paragraph(Application.LINE_SEPARATOR);
					p.setLeading(10f);
					document.add(p);
				}
			}
			if (showList)
			{
				Paragraph p = new Paragraph(Application.LINE_SEPARATOR);
				p.setLeading(10f);
				document.add(p);
			}
			// A chart gets a page break before it when page breaks are on and not skipped. A
			// non-empty chart also gets a break after it, so the next table starts on a new page.
			// An empty chart adds no bookmark or drawing, but the break before it still happens.
			if (chart != null)
			{
				if (!skipNextPage && getSettings().isInsertPageBreak())
				{
					document.newPage();
				}
				if (!ReportUtils.isChartEmpty(chart))
				{
					addChartOutline();
					ReportUtils.drawChart(document, writer, chart, getSettings());
					document.newPage();
				}
				skipNextPage = false;
			}
		} catch (Exception e)
		{
			// Errors for this engine and query are logged at INFO level with the template name,
			// engine name and query index; they are not rethrown.
			String engineName = SearchEngineRegistry.getInstance().getDisplayNameById(engineId);
			String msg = LocalizedStrings.format(bundle, "pdf.document.error", getSettings().getTemplateName(), engineName, queryIndex);
			AbstractApplication.log(Level.INFO, msg, e);
		}
	}

	private void addListCells(boolean showList, PdfPTable table,
			AbstractList list) throws Exception
	{
		addListCellsOnPage(showList, table, list, false);
	}

	/**
	 * Adds one row per MultipleDateRow: a linked URL cell, then one data cell per date in this
	 * table's range. Nothing is added when showList is false.
	 */
	private void addListCellsOnPage(boolean showList, PdfPTable table,
			AbstractList list, boolean lastPage) throws Exception
	{
		int index = 0;
		boolean useAlternateColor = ReportPreferencesPanel
				.isUseReportAlternateColor();
		if (showList)
		{
			Iterator iterator = list.iterator();
			while (iterator.hasNext())
			{
				MultipleDateOutputPanel.MultipleDateRow dr = (MultipleDateOutputPanel.MultipleDateRow) iterator.next();
				//add cell to table
				boolean isEvenRow = index++ % 2 == 0;
				boolean useGrayBackground = useAlternateColor && isEvenRow;
				Color color = null;
				if (getSettings().isColor())
				{
					//the color is stored into URL
					color = dr.textColor;
				} else
				{
					//standard text color
					color = Color.BLACK;
				}
				table.addCell(createUrlCell(dr.name, useGrayBackground, color,
						PdfPCell.ALIGN_LEFT, false));
				// Date range: all dates when unpaged; otherwise it starts at pageOffset and spans
				// columnsPerPage - 1 dates (lastPageColumns - 1 on the last page), capped at
				// rows.size(). With pageOffset 8, lastPageColumns 3 and 10 dates, this gives
				// indices 8 and 9.
				int minPos = isPaged() ? pageOffset : 0;
				int maxPos;
				if (isPaged())
				{
					maxPos = pageOffset
							+ (lastPage ? lastPageColumns - 1 : columnsPerPage
									- 1);
					maxPos = Math.min(maxPos, rows.size());
				} else
				{
					maxPos = rows.size();
				}
				for (int i = minPos; i < maxPos; i++)
				{
					// Passed as false; addDataCell recomputes it when rank changes are shown.
					boolean hightLighted = false;
					addDataCell(i, useGrayBackground, Color.BLACK, hightLighted,
							dr, table);
				}
			}
		}
	}

	/**
	 * Creates the header bookmark that later title bookmarks hang under, then writes the report
	 * header. Errors are logged, not thrown.
	 */
	public void AddHeader()
	{
		try
		{
			ReportTemplate settings = getSettings();
			addHeaderOutline(ReportUtils.getHeaderText(settings));
			ReportUtils.addReportHeader(document, settings, getProject());
		} catch (Exception e)
		{
		    String msg = LocalizedStrings.format(bundle, "pdf.document.error.header", getSettings().getTemplateName());
			AbstractApplication.log(Level.INFO, msg, e);
		}
	}

	public void AddNoDataMessage()
	{
		try
		{
			document.add(ReportUtils.createFilterParagraph(getSettings()));
		} catch (DocumentException de)
		{
			AbstractApplication.log(Level.INFO, de.getMessage(), de);
		} catch (Exception e)
		{
			AbstractApplication.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * When saving without a prompt, the no-data message is added first. The description table
	 * follows and also receives that flag.
	 */
	public void AddFooter()
	{
		ReportTemplate settings = getSettings();
		try
		{
			if(reportJob.isSaveWithoutPrompt())
			{
				ReportUtils.addNoDataMessage(this);
			}
			ReportUtils.addDescriptionTable(document, writer, settings, reportJob.isSaveWithoutPrompt());
		} catch (Exception e)
		{
            String msg = LocalizedStrings.format(bundle, "pdf.document.error.header", settings.getTemplateName());
            AbstractApplication.log(Level.INFO, msg, e);
		}
	}

	/**
	 * Closing the document writes out the PDF; any exception from close is discarded.
	 */
	public void Close()
	{
		try
		{
			document.close();
		} catch (Exception e)
		{
		}
	}
	private Project getProject()
	{
		return (Project) reportJob.getProject();
	}

	/**
	 * Picks the two grouping labels (engine name and query text) according to dateFirst. A new
	 * title bookmark starts only when the first label changes, and then an entry bookmark is added
	 * under the current title.
	 */
	private void addDateOutline(int date, int query)
	{
		String group1 = null;
		String group2 = null;
		if (!dateFirst)
		{
			group1 = SearchEngineRegistry.getInstance().getDisplayNameById(date);
			group2 = Application.GetQueryPrintableDisplay(getSettings()
					.getQuery(query));
		} else
		{
			group1 = Application.GetQueryPrintableDisplay(getSettings().getQuery(
					query));
			group2 = SearchEngineRegistry.getInstance().getDisplayNameById(date);
		}
		if (currentTitle == null)
		{
			addTitleOutline(group1);
		} else
		{
			if (!currentTitle.equals(group1))
				addTitleOutline(group1);
		}
		PdfDestination dest = new PdfDestination(PdfDestination.XYZ, document
				.getPageSize().getHeight());
		PdfContentByte cb = writer.getDirectContent();
		dateOutline = new PdfOutline(titleOutline, dest, group2);
		cb.addOutline(dateOutline, group2);
	}

	private void addTitleOutline(String title)
	{
		currentTitle = title;
		PdfDestination dest = new PdfDestination(PdfDestination.XYZ, document
				.getPageSize().getHeight());
		PdfContentByte cb = writer.getDirectContent();
		titleOutline = new PdfOutline(headerOutline, dest, currentTitle);
		cb.addOutline(titleOutline, currentTitle);
	}

	private void addHeaderOutline(String headerName) throws Exception
	{
		PdfDestination dest = new PdfDestination(PdfDestination.XYZ, document
				.getPageSize().getHeight());
		PdfContentByte cb = writer.getDirectContent();
		headerOutline = new PdfOutline(cb.getRootOutline(), dest, headerName);
		cb.addOutline(headerOutline, headerName);
	}

    private PdfPCell createUrlCell(String text, boolean inverse, Color color, int hAlign, boolean highlightCell) throws Exception
    {
        String url = text;
        if (text.indexOf("://") == -1) // prefix a scheme so the anchor gets a valid URL
        {
            url = "http://" + text;
        }
        int style = Font.NORMAL;
        if (highlightCell)
        {
            style = Font.BOLDITALIC;
        }
        Font font = ReportUtils.getCachedFont(ReportPreferencesPanel.getPdfFontSize(), style, color);
        Chunk dateChunk = new Chunk(text, font);
        // If the text holds a scheme with no JDK handler, new URL throws MalformedURLException.
        // That reaches addChart's catch, and the table in progress is not added.
        dateChunk.setAnchor(new URL(url));
        PdfPCell cell = new PdfPCell(new Phrase(20, dateChunk));
        cell.setLeading(ReportUtils.getAdjustedMargin(ReportPreferencesPanel.getPdfFontSize()),0);
        cell.setBorder(PdfPCell.NO_BORDER);
        cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
        cell.setHorizontalAlignment(hAlign);
        cell.setNoWrap(false);
        if (inverse)
        {
            cell.setBackgroundColor(new BaseColor(ReportPreferencesPanel.getReportAlternateColor()));
        }
        return cell;
    }

	private void addDataCell(int aDate, boolean invertColor, Color rankColor,
			boolean highLighted, MultipleDateOutputPanel.MultipleDateRow dr, PdfPTable table)
			throws Exception
	{
		int position = dr.getPosition(aDate);
		// When the non-match preference is on, a getPosition value of -3 produces an empty cell.
		if (ReportPreferencesPanel.isMultipleDateNotMatch()
				&& position
						== -3)
		{
			table.addCell(createTextCell("", invertColor,
					rankColor, PdfPCell.ALIGN_CENTER, highLighted));
			return;
		}
		// Without change display, the cell shows only the formatted position in the given color.
		if (!AbstractApplication.ShowChangeInMultipleDatePrintable())
		{
			String positionText = ReportUtils.formatIndex(dr.positions[aDate]);
			table.addCell(createTextCell(positionText, invertColor, rankColor,
					PdfPCell.ALIGN_CENTER, highLighted));
			return;
		}
		// aDate indexes all dates, not page columns. So on a later page the first column's delta
		// is computed against the last date of the previous page.
		int rankPosition = dr.positions[aDate];
		// the first column has no previous position
		int lastColumnPosition = aDate > 0 ? dr.positions[aDate - 1]
				: -2;
		highLighted = ReportUtils.isPositionHighlighted(rankPosition,
				lastColumnPosition, getSettings());
		// Change cells always use black text, whatever rankColor holds.
		final Color color = Color.BLACK;
		String positionName = ReportUtils.formatRankPosition(rankPosition);
		String positionDelta = ReportUtils.formatPositionDelta(
				lastColumnPosition, rankPosition);
		int changeType = OverviewRankReport.getRankChangeType(rankPosition,
				lastColumnPosition);
		Image changeImage = ReportUtils.getChangeImage(changeType);
		table.addCell(createDateChangeCell(positionName, positionDelta,
				changeImage, invertColor, color, PdfPCell.ALIGN_CENTER,
				highLighted));
	}

	/**
	 * Builds a nested 50/50 two-column table. The position goes right-aligned in the left half,
	 * and the arrow plus delta go left-aligned in the right half, so the two meet at the centre of
	 * the outer cell.
	 */
	private PdfPCell createDateChangeCell(String text, String delta,
			Image arrow, boolean inverse, Color color, int hAlign,
			boolean highLighted) throws Exception
	{
		int style = Font.NORMAL;
		if (highLighted)
			style = Font.BOLDITALIC;
		Font font = ReportUtils.getCachedFont(ReportPreferencesPanel.getPdfFontSize(), style, color);
		Chunk chunk = new Chunk(text, font);
		//now creating a cell to hold these chunks one aside the other
		PdfPTable dateTable = new PdfPTable(2);
		dateTable.setWidths(new float[] { 50f, 50f });
		dateTable.setWidthPercentage(100);
		PdfPCell cc = new PdfPCell(new Phrase(chunk));
		cc.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
		cc.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
		cc.setBorder(PdfPCell.NO_BORDER);
		float leading = ReportUtils.getAdjustedMargin(ReportPreferencesPanel.getPdfFontSize()); 
		cc.setLeading(leading,0f);
		dateTable.addCell(cc);
		// now creating second cell
		Phrase deltaPar = new Phrase();
		if (arrow != null)
			deltaPar.add(new Chunk(arrow, 0f, -5));
		deltaPar.add(new Chunk(delta, font));
		PdfPCell ccd = new PdfPCell(deltaPar);
		ccd.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
		ccd.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
		ccd.setBorder(PdfPCell.NO_BORDER);
		ccd.setLeading(leading,0f);
		dateTable.addCell(ccd);
		PdfPCell cell = new PdfPCell(dateTable);
		cell.setBorder(PdfPCell.NO_BORDER);
		cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
		cell.setHorizontalAlignment(hAlign);
		cell.setNoWrap(false);
		// Unlike createTextCell and createUrlCell, shading here also requires the alternate-color
		// preference.
		if (inverse && ReportPreferencesPanel.isUseReportAlternateColor())
		{
			cell.setBackgroundColor(new BaseColor(ReportPreferencesPanel
					.getReportAlternateColor()));
		}
		return cell;
	}

	/**
	 * Same layout as createUrlCell but without a link: bold italic when highlighted, shaded when
	 * inverse.
	 */
	private PdfPCell createTextCell(String text, boolean inverse, Color color,
			int hAlign, boolean highLighted) throws Exception
	{
		int style = Font.NORMAL;
		if (highLighted)
			style = Font.BOLDITALIC;
		Font font = ReportUtils.getCachedFont(ReportPreferencesPanel.getPdfFontSize(), style, color);
		Chunk dailyChunk = new Chunk(text, font);
		PdfPCell cell = new PdfPCell(new Phrase(20, dailyChunk));
		cell.setLeading(ReportUtils.getAdjustedMargin(ReportPreferencesPanel.getPdfFontSize()),0);
		cell.setBorder(PdfPCell.NO_BORDER);
		cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
		cell.setHorizontalAlignment(hAlign);
		cell.setNoWrap(false);
		if (inverse)
		{
			cell.setBackgroundColor(new BaseColor(ReportPreferencesPanel.getReportAlternateColor()));
		}
		return cell;
	}

	private void addDateCell(int date, PdfPTable table) throws Exception
	{
		// date is an index into rows, whose entries are JulianDay values formatted according to
		// the template.
		JulianDay aDate = (JulianDay) rows.get(date);
		String cellText = ReportUtils.formatDate(getSettings(), aDate);
		table.addCell(createHeaderCell(cellText, PdfPCell.ALIGN_CENTER));
	}

	private void addChartOutline()
	{
		PdfDestination dest = new PdfDestination(PdfDestination.XYZ, document
				.getPageSize().getHeight());
		PdfContentByte cb = writer.getDirectContent();
		String chartString = bundle.getString("cr.chart");
		// The chart bookmark hangs under the most recent entry bookmark, which is the last page
		// table of the same engine and query.
		PdfOutline chartOutline = new PdfOutline(dateOutline, dest, chartString);
		cb.addOutline(chartOutline, chartString);
	}

	private void setColumnWidths(PdfPTable table, int numberColumns)
			throws Exception
	{
		// Widths are computed for numberColumns date columns plus the URL column.
		float widths[] = this.computeWidths(numberColumns);
		applyColumnWidths(table, widths);
	}

	private void applyColumnWidths(PdfPTable table, float[] widths)
			throws Exception
	{
		table.setWidths(widths);
		table.setWidthPercentage(100);
		// Header rows repeat on each page a table spans. Normally that is the query row alone;
		// with page breaks on it is the query row plus the date row, which addUrlCells only writes
		// in that case.
		table.setHeaderRows(1);
		if (getSettings().isInsertPageBreak())
		{
			table.setHeaderRows(2);
		}
	}

	private ReportTemplate getSettings()
	{
		return (ReportTemplate) reportJob.getReportSettings();
	}
	private void addUrlRow(PdfPTable table) throws Exception
	{
		this.addUrlCells(table, false);
	}

	private void addUrlCells(PdfPTable table, boolean lastPage) throws Exception
	{
		// Without page breaks, no URL and date header row is written.
		if (!getSettings().isInsertPageBreak())
		{
			return;
		}
		String urlString = LocalizedStrings.format(bundle, "cr.url");
		table.addCell(createHeaderCell(urlString, PdfPCell.ALIGN_LEFT));
		int minPos = isPaged() ? pageOffset : 0;
		int maxPos;
		if (isPaged())
		{
			maxPos = pageOffset
					+ (lastPage ? lastPageColumns - 1 : columnsPerPage - 1);
			maxPos = Math.min(maxPos, rows.size());
		} else
		{
			maxPos = rows.size();
		}
		for (int i = minPos; i < maxPos; i++)
		{
			this.addDateCell(i, table);
		}
	}

	private PdfPCell createHeaderCell(String text, int hAlign) throws Exception
	{
		Font tableFont = ReportUtils.getCachedFont(ReportPreferencesPanel.getPdfFontSize(), Font.NORMAL,
				Color.BLACK);
		Chunk dailyChunk = new Chunk(text, tableFont);
		PdfPCell cell = new PdfPCell(new Phrase(20, dailyChunk));
		cell.setLeading(ReportUtils.subtractFloat(ReportPreferencesPanel.getPdfFontSize(), -5),0);
		cell.setBorder(PdfPCell.BOTTOM);
		cell.setBorderWidth(1);
		cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
		cell.setNoWrap(true);
		cell.setHorizontalAlignment(hAlign);
		return cell;
	}

	private void addQueryRow(PdfPTable table, int date, int query)
			throws Exception
	{
		addQueryCells(table, date, query, false);
	}

	private void addQueryCells(PdfPTable table, int date, int query,
			boolean lastPage) throws Exception
	{
		// For reports without page breaks, the first query header forces one new page, so the
		// first table starts on a fresh page; pageBreakDone limits this to once.
		if (!pageBreakDone && !getSettings().isInsertPageBreak())
		{
			pageBreakDone = true;
			document.newPage();
		}
		String optionName = SearchEngineRegistry.getInstance().getSubEngineName(date);
		Query q = getSettings().getQuery(query);
		URL engineUrl = ReportUtils.getSearchEngineUrl(getSettings(), date, query);
		PdfPCell cell = ReportUtils.createLinkCell(ReportUtils.getCountSuffix(getSettings(), date, query),
				Application.GetQueryPrintableDisplay(q), ReportUtils.getQueryColor(getSettings(), q), engineUrl, false);
		// Leading stays 0 (only the 0.2 multiplier applies) unless page breaks are on, in which
		// case it is derived from the PDF font size.
		float cellLeading = 0;
		if (getSettings().isInsertPageBreak())
		{
			cellLeading = ReportUtils.subtractFloat(ReportPreferencesPanel.getPdfFontSize(),-2);
		}
		cell.setLeading(cellLeading,(float)0.2); // use the leading for cells without padding.
		cell.setBorder(PdfPCell.BOTTOM);
		cell.setBorderWidth(1);
		cell.setUseAscender(true);
		cell.setUseDescender(true);
		cell.setUseBorderPadding(true);
		cell.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
		// The header row spans the whole table. The query link cell gets half the columns rounded
		// down and the engine cell gets the rest, so 5 columns split into 2 and 3.
		int currentColumnNumber = isPaged() ? (lastPage ? lastPageColumns
				: columnsPerPage) : rows.size() + 1;
		int second = currentColumnNumber / 2;
		int first = second;
		if (currentColumnNumber % 2 != 0)
		{
			first++; // odd column count: the engine cell takes the extra column
		}
		cell.setColspan(second);
		table.addCell(cell);//add query cell
		//add optional picture
		Phrase par = null;
		par = new Phrase(20);
		if (ReportPreferencesPanel.isInsertSearchEnginesPictures())
		{
			// A MalformedURLException for the engine image leaves the cell with just the engine
			// name.
			try
			{
				ISearchEngine2 se = (ISearchEngine2)SearchEngineRegistry.getInstance().getEngineById(date);
				java.net.URL filename = Application.GetURLOfImageFromJar(se.GetImageName(optionName), true, "awr.jar", SearchEngineRegistry.getJarFileName(), "awrse.jar");
				Image image = Image.getInstance(filename);
				image.scalePercent(70);
				par.add(new Chunk(image, (float)0, (float)0));
			} catch (MalformedURLException exc) {
				//no picture available
			}
		}
//			add search engine title
		Font tableFont = ReportUtils.getCachedFont(ReportPreferencesPanel.getPdfFontSize(), Font.NORMAL, Color.BLACK);
		String name = SearchEngineRegistry.getInstance().getDisplayName(optionName);
		Chunk share = new Chunk( " " + name, tableFont);
//			add link to search engine name
		share.setAnchor(engineUrl);
		par.add(share);
		PdfPCell cell2 = new PdfPCell(par);
		cell2.setUseAscender(true);
		cell2.setUseDescender(true);
		cell2.setUseBorderPadding(true);
		cell2.setLeading(cellLeading, (float)0.2);
		cell2.setBorder(PdfPCell.BOTTOM);
		cell2.setBorderWidth(1);
		cell2.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
		cell2.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
		cell2.setColspan(first);
		table.addCell(cell2);
	}

	@Override
	protected float[] computeWidths(int columns)
	{
		// Returns relative widths, URL column first. The date share is 100 / (columns + 1) in
		// integer arithmetic, so 6 date columns get 14 each, not 14.29. Below the minimum URL
		// width, the URL column takes the minimum and the dates split the rest: with a usable
		// width of 540, that is 55.56 and 7.41 each.
		float widths[] = new float[columns + 1];
		int defaultPlainColumns = 1;
		int colNum = columns + (defaultPlainColumns - 1);
		//-1 because we already have added 1 for plain text
		//this variable holds number of columns that have to share 100%
		float colWidth = 100 / (colNum + 1);
		if (colWidth < getMinColumnWidth())
		{
			//reajust here
			colWidth = (100 - getMinColumnWidth()) / (colNum);
			widths[0] = getMinColumnWidth();
		} else
		{
			widths[0] = colWidth;
		}
		for (int i = 1; i < widths.length; i++)
		{
			widths[i] = colWidth;
		}
		// Usable width is the page rectangle minus the left and right margins from the page setup
		// preferences.
		float width = pageArea.getWidth()
				- (float) PageSetupPrefs.getPageLeft() - (float) PageSetupPrefs.getPageRight();
		int index = 1;
		if (widths.length <= index)
		{
			index = 0;
		}
		// Width of one date column: the usable width times its percentage divided by 7200, that is
		// by 100 and then by 72. This is the same scaling reqNum uses, so both are compared with
		// getChangeColumnWidth in one unit. With no date columns, widths[0] is used.
		float cWidth = (width * widths[index]) / 7200;
		float reducedCWidth = 0;
		float fixedColWidth = ReportUtils.getChangeColumnWidth();
		// When the columns are too narrow, the array is rebuilt for as many fixed-width date
		// columns as fit beside the URL column. That count can differ from the requested one.
		if (cWidth < fixedColWidth)
		{
			//if less than minimum, reduce number of columns per page
			int reqNum = (int) ((100 - getMinColumnWidth()) / 100 * width / 72 / fixedColWidth);
			colWidth = (100 - getMinColumnWidth()) / (reqNum);
			widths = null;
			widths = new float[reqNum + 1];
			widths[0] = getMinColumnWidth();
			// Every entry after the first gets the reduced column width.
			for (int i = 1; i < widths.length; i++)
			{
				widths[i] = colWidth;
			}
		}
		return widths;
	}

	@Override
	protected void addColumns(int listSize, int maxColumns)
	{
		// Splits listSize columns into pages of near-equal width; with listSize 10 and maxColumns
		// 4 this gives pageCount 3, columnsPerPage 5 and lastPageColumns 3, both counting the URL
		// column of each page. A maxColumns of zero throws ArithmeticException.
		pageCount = (listSize / maxColumns) + ((listSize % maxColumns == 0) ? 0 : 1);
		float div = ((float) listSize) / pageCount;
		int intDiv = Math.round(div);
		// Rounds div up: with 10/3 = 3.33, intDiv is 3 and the positive remainder adds one, giving
		// 4 dates, plus 1 for the URL column.
		columnsPerPage = intDiv + ((div - intDiv > 0) ? 1 : 0) + 1;
		// The last page gets the dates the full pages leave, plus the URL column, so the date
		// columns of all pages add up to listSize.
		lastPageColumns = listSize - (columnsPerPage - 1) * (pageCount - 1) + 1;
	}

	private boolean isPaged()
	{
		// Paging is on once addColumns has set a positive columnsPerPage; before that, addChart
		// builds one table.
		return columnsPerPage > 0;
	}

	private float getMinColumnWidth()
	{
		// Computed on first use and cached. It expresses defaultWidth (300) as a percentage of the
		// usable width, so a usable width of 540 gives 55.56.
		if (minColumnWidth == -1f)
		{
			// percentage of the usable page width taken by the first column
			float width = pageArea.getWidth()
					- (float) PageSetupPrefs.getPageLeft() - (float) PageSetupPrefs.getPageRight();
			minColumnWidth = (100 * defaultWidth) / width;
			return minColumnWidth;
		}
		return minColumnWidth;
	}
	private final static float defaultWidth = 300f;
}
