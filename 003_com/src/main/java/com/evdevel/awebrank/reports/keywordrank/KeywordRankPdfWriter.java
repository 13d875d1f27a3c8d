/*
 * Writes a keyword-rank report to a PDF with iText. The constructor opens the document. The host
 * then calls AddHeader, addChart once per search-engine/domain-page section, AddFooter and Close.
 * Each addChart call turns one list of rank rows into tables, with one table per query category
 * when organizing by categories, followed by a summary table and an optional chart on its own
 * page. A three-level bookmark tree (root, category, page) lives in fields and changes as sections
 * arrive, so sections must come grouped in the report's order. The visibility table goes before
 * the first section or at the end, depending on the template's visibility position.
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
import com.evdevel.awebrank.reports.PageNumberFooter;
import com.evdevel.awebrank.reports.ReportBase;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.ISearchEngine2;
import com.evdevel.awebrank.searchengine.ISearchEngine4;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.reports.keywords.KeywordRankReport;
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
import java.net.MalformedURLException;
import java.net.URL;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

import org.jfree.chart.JFreeChart;

public class KeywordRankPdfWriter extends ReportBase
{
	/**
	 * Source of the report settings, the project, the visibility items and the save-without-prompt
	 * flag.
	 */
	private RankReport host;
	/**
	 * Relative column widths: index 0 is the query column, then one entry per selected column.
	 */
	private float[] columnWeights;
	private int columnCount;
	/**
	 * True when the template's grouping is 0. It decides whether the search engine or the domain
	 * page names the category level of the bookmarks.
	 */
	private boolean queryFirst;
	private PdfOutline rootOutline = null;
	private PdfOutline categoryOutline = null;
	private PdfOutline pageOutline = null;
	/**
	 * Titles of the current category and page bookmarks. updateOutlines compares them to spot a
	 * new section, and null means none has been made yet.
	 */
	private String categoryName;
	private String pageName;
	/**
	 * Becomes true after the first keyword row, so the optional page break is never emitted before
	 * the first table.
	 */
	private boolean tableStarted;
	private boolean skipPageBreak = false;
	/**
	 * Makes sure the visibility table is written only once, before the first section.
	 */
	private boolean visibilityWritten;

	KeywordRankPdfWriter(RankReport host) throws Exception
	{
		super(ReportUtils.getHeaderText(host.getReport()));
		
		this.host = host;
		
		ReportTemplate settings = getReportSettings();		
		// Must run before any table is built, since every PdfPTable is sized by columnCount and
		// columnWeights.
		computeColumnWeights();
		
		document = ReportUtils.createDocument(settings);
		writer = ReportUtils.createPdfWriter(document, this.host);
		
		// Either a page-number footer is registered as the page event, or the base class installs
		// its own page events.
		if (settings.isUseHeaderFooter())
		{
			footer = new PageNumberFooter(ReportUtils.getHeaderText(host.getReport()));
			writer.setPageEvent(footer);
		}
		else
		{
			initPageEvents();
		}
		
		// The document must be open before AddHeader or addChart add content.
		document.open();	
		
		queryFirst = settings.getGrouping() == 0;
	}

	/**
	 * Writes, in order: the visibility table (first call only, when its position is 0), the rank
	 * tables and summary, a spacer paragraph if there were rows, and the chart on a fresh page.
	 * hasChart is true only for a non-empty chart, so addRanks emits an empty header section only
	 * when a chart will follow.
	 */
	@Override
	public void addChart(Integer seType, Integer page, AbstractList ranks, JFreeChart chart)
	{
		ReportTemplate settings = getReportSettings();
		
		try
		{
			if (! visibilityWritten
					&& host.getItems() != null
					&& settings.getVisibilityPosition() == 0)
			{
				visibilityWritten = true;
				
				addCategoryOutline(LocalizedStrings.format(bundle, "report.visibility"));
				
				ReportUtils.addToPdf(host.getItems(), settings, document);
				
				document.newPage();
			}
			
			addRanks(seType, page, ranks, chart != null && ! ReportUtils.isChartEmpty(chart));			

			if (ranks != null && ranks.size() != 0)
			{
				Paragraph p = new Paragraph(Application.LINE_SEPARATOR);
				p.setLeading(10);
				
				document.add(p);
			}		
	
			if (chart != null)
			{
				// With hide-data enabled, the chart follows the tables on the same page instead of
				// starting a new one.
				if (! skipPageBreak && ! settings.isHideDataEnabled())
				{
					document.newPage();
				}
				
				// An empty chart gets no bookmark and no drawing, yet it still cleared the page
				// above.
				if (! ReportUtils.isChartEmpty(chart))
				{
					addChartBookmark();
					
					ReportUtils.drawChart(document, writer, chart, settings);
					
					startNewPage();
				}
				
				skipPageBreak = false;
			}
		}		
		catch (Exception ex)
		{			
			String name = SearchEngineRegistry.getInstance().getDisplayNameById(seType);
			String msg = LocalizedStrings.format(bundle, "pdf.document.error1", settings.getOutputFilePath(), name, page);
			
			AbstractApplication.log(Level.INFO, msg, ex);
		}
	}
	
	/**
	 * Creates the root bookmark before the header is written. Every category bookmark is later
	 * attached under this root, so this runs ahead of the first addChart.
	 */
	public void AddHeader()
	{
		try
		{
			Project project = getProject();
			ReportTemplate settings = getReportSettings();
			
			addRootOutline(ReportUtils.getHeaderText(settings));			
			
			ReportUtils.addReportHeader(document, settings, project);
		}
		catch (Exception ex)
		{
			String msg = LocalizedStrings.format(bundle, "pdf.document.error.header", getReportSettings().getOutputFilePath());
			AbstractApplication.log(Level.INFO, msg, ex);
		}
	}

	public void AddNoDataMessage()
	{
		try
		{
			document.add(ReportUtils.createFilterParagraph(getReportSettings()));
		}
		catch (DocumentException ex)
		{			
			AbstractApplication.log(Level.INFO, ex.getMessage(), ex);
		}
		catch (Exception ex)
		{			
			AbstractApplication.log(Level.INFO, ex.getMessage(), ex);
		}
	}

	/**
	 * When saving without a prompt, the no-data message is added and the trailing visibility table
	 * is skipped. Otherwise the visibility table is written on a new page when its position is 1.
	 * The description table is added in both cases.
	 */
	public void AddFooter()
	{
		ReportTemplate settings = getReportSettings();
		
		try
		{
			if (host.isSaveWithoutPrompt())
			{
				ReportUtils.addNoDataMessage(this);
			}
			
			if (! host.isSaveWithoutPrompt()
					&& host.getItems() != null
					&& settings.getVisibilityPosition() == 1)
			{
				document.newPage();
				
				addCategoryOutline(LocalizedStrings.format(bundle, "report.visibility"));
				
				ReportUtils.addToPdf(host.getItems(), settings, document);
			}

			ReportUtils.addDescriptionTable(document, writer, getReportSettings(), host.isSaveWithoutPrompt());
		}
		catch (Exception ex)
		{			
			String msg = LocalizedStrings.format(bundle, "pdf.document.error.header", settings.getOutputFilePath());			
			AbstractApplication.log(Level.INFO, msg, ex);
		}
	}

	/**
	 * Any exception from closing the document is swallowed.
	 */
	public void Close()
	{
		try
		{
			document.close();
		}
		catch (Exception ex) {}
	}

	private ReportTemplate getReportSettings()
	{
		return (ReportTemplate) host.getReportSettings();
	}

	private Project getProject()
	{
		return (Project) host.getProject();
	}

	/**
	 * Gives the query column and columns 5, 10 and 11 a weight of 25 each. Every other selected
	 * column shares 50 equally. Example: columns {0,5,2} give num 3 and share 16.67, so the
	 * weights are [25, 16.67, 25, 16.67]. setWidths treats these as relative weights. With no
	 * selected columns, num is 0, the array holds only the query weight 25, and share is never
	 * read.
	 */
	private void computeColumnWeights()
	{
		int[] cols = getReportSettings().getSelectedColumns();
		int num = cols == null ? 0 : cols.length;
		float share = 50.0f / num;

		columnWeights = new float[num + 1];
		columnWeights[0] = 25;
		for (int i = 1; i < columnWeights.length; ++i)
		{
			if (i - 1 < num
					&& (cols[i - 1] == 5 // these columns are given more space in the table
							|| cols[i - 1] == 10
							|| cols[i - 1] == 11))
			{
				columnWeights[i] = 25;
				continue;
			}
			
			columnWeights[i] = share;
		}
		
		columnCount = num + 1;		
	}

	private void addRootOutline(String title) throws Exception
	{
		// FITH at the page height points the bookmark at the top of the current page.
		PdfDestination dest = new PdfDestination(PdfDestination.FITH, document.getPageSize().getHeight());		
		PdfContentByte cb = writer.getDirectContent();
		
		this.rootOutline = new PdfOutline(cb.getRootOutline(), dest, title);		
		cb.addOutline(this.rootOutline, title);
	}	

	/**
	 * A category bookmark is added only when its title differs from the current one. Adding it
	 * resets pageName, so a new category always gets a new page bookmark. Example with queryFirst:
	 * engine A/page X, then engine A/page Y, keeps category A and adds page bookmarks X and Y.
	 */
	private void updateOutlines(int seType, int page)
	{
		// The pdf outline relies on the order of the report:
		// - either by search engine/query or by query/search engine.
		String categoryName = null;
		String pageName = null;
		
		DomainPage p = getReportSettings().getDomainPage(page);
		
		if (queryFirst)
		{
			categoryName = SearchEngineRegistry.getInstance().getDisplayNameById(seType);
			pageName = p != null ? p.toString() : "";
		}
		else
		{
			pageName = SearchEngineRegistry.getInstance().getDisplayNameById(seType);
			categoryName = p != null ? p.toString() : "";			
		}
		
		if (this.categoryName == null) // first call
		{
			addCategoryOutline(categoryName);
		}
		else
		{
			if (! this.categoryName.equals(categoryName)) // we switched to a different section 
			{
				addCategoryOutline(categoryName);
			}
		}

		// With categories shown, addKeywordRow runs once per category table for the same section.
		// Comparing titles here stops duplicate page bookmarks. Otherwise there is one table per
		// section, and each call adds a page bookmark.
		if (getReportSettings().isOrganizeByCategories() && ! getReportSettings().isHideDataEnabled())
		{
			if (this.pageName == null) // first call
			{
				addPageOutline(pageName);
			}
			else
			{
				if (! this.pageName.equals(pageName)) // we switched to a different section 
				{
					addPageOutline(pageName);
				}
			}
		}
		else
		{
			addPageOutline(pageName);
		}
	}

	private void addCategoryOutline(String title)
	{
		this.categoryName = title;
		this.pageName = null;
		
		PdfDestination dest = new PdfDestination(PdfDestination.FITH, document.getPageSize().getHeight());
		PdfContentByte cb = writer.getDirectContent();
		
		this.categoryOutline = new PdfOutline(rootOutline, dest, this.categoryName);			
		cb.addOutline(this.categoryOutline, this.categoryName);
	}

	private void addPageOutline(String title)
	{
		this.pageName = title;
		
		PdfDestination dest = new PdfDestination(PdfDestination.FITH, document.getPageSize().getHeight());
		PdfContentByte cb = writer.getDirectContent();
		
		this.pageOutline = new PdfOutline(categoryOutline, dest, this.pageName);	
		cb.addOutline(this.pageOutline, this.pageName);
	}
	
	/**
	 * Adds a leaf under the current page bookmark, and does nothing until a page bookmark exists.
	 */
	private void addBookmark(String title)
	{
		if (pageOutline == null)
		{
			return;
		}
		
		PdfDestination dest = new PdfDestination(PdfDestination.FITH, document.getPageSize().getHeight());				
		PdfOutline o = new PdfOutline(pageOutline, dest, title);
		
		PdfContentByte cb = writer.getDirectContent();		
		cb.addOutline(o, title);
	}

	private void addCategoryBookmark(String title)
	{
		addBookmark(title);
	}	
	
	private void addChartBookmark()
	{
		addBookmark(bundle.getString("cr.chart"));
	}	
	
	/**
	 * The repeated header rows count the keyword row plus the column-title row (2). With
	 * categories, the spacer row and the category-title row are added (4). These match what
	 * addKeywordRow and addTableHeader put into the table. With hide-data enabled, no header rows
	 * are set and addTableHeader adds none.
	 */
	private void configureTable(PdfPTable table) throws Exception
	{
		table.setWidths(columnWeights);
		table.setWidthPercentage(100.0f);
		
		if (! getReportSettings().isHideDataEnabled())
		{
			table.setHeaderRows(getReportSettings().isOrganizeByCategories() ? 4 : 2);
		}	
	}

	/**
	 * Builds the first table row, which holds the domain page text on the left and the engine icon
	 * and linked name on the right. The two colspans add up to columnCount. Example: 4 columns
	 * give 2+2, and 5 columns give 2+3.
	 */
	private void addKeywordRow(PdfPTable table, int seType, int page) throws Exception
	{
		ReportTemplate settings = getReportSettings();
		
		String text = SearchEngineRegistry.getInstance().getSubEngineName(seType);
		
		DomainPage p = getReportSettings().getDomainPage(page);
		String categoryString = p == null ? "" : p.toString();
		
		// The page break comes before updateOutlines, so the new bookmarks point at the page the
		// table starts on.
		if (tableStarted && (getReportSettings().isHideDataEnabled() || getReportSettings().isInsertPageBreak()))
		{
			document.newPage();
		}
		tableStarted = true;
		
		updateOutlines(seType, page);
		
		String comment = "";
		Color c = ReportUtils.getPageColor(settings, p); 
		
		Font f = ReportUtils.getCachedFont(ReportPreferencesPanel.getPdfFontSize(), Font.NORMAL, c);
		
		Chunk chunk = new Chunk(categoryString, f);
		chunk.setAnchor(categoryString);
		
		Phrase phrase = new Phrase(20, chunk);
		f = ReportUtils.getCachedFont(ReportPreferencesPanel.getPdfFontSize(), Font.NORMAL, java.awt.Color.BLACK);
			
		chunk = new Chunk(comment, f);
		phrase.add(chunk);
		
		PdfPCell cell = new PdfPCell(phrase);
		float leading = 0;
		
		// With hide-data enabled, the leading stays 0.
		if (! getReportSettings().isHideDataEnabled())
		{
			leading = ReportUtils.subtractFloat(ReportPreferencesPanel.getPdfFontSize(), -2);
		}	
		
		cell.setUseAscender(true);
		cell.setUseDescender(true);		
		cell.setUseBorderPadding(true);
		cell.setLeading(leading, 0.2f);
		cell.setBorder(Rectangle.BOTTOM);
		cell.setBorderWidth(1.0f);
		cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
		cell.setHorizontalAlignment(Element.ALIGN_LEFT);
		
		int colspan = columnCount / 2;
		int colspanImage = colspan;
		if (columnCount % 2 != 0)
		{
			++colspanImage;
		}
		
		cell.setColspan(colspan);
		
		table.addCell(cell);
		
		// Search engine icon and name.
		phrase = new Phrase(20);			
		// A malformed icon URL is ignored, and the cell still shows the engine name.
		if (ReportPreferencesPanel.isInsertSearchEnginesPictures())
		{
			// Insert the image if the option was enabled.
			try
			{
				String imageName = ((ISearchEngine2)SearchEngineRegistry.getInstance().getEngineBySubName(text)).GetImageName(text);
													
				URL imageJarUrl = Application.GetURLOfImageFromJar(imageName, true, "awr.jar",
						SearchEngineRegistry.getJarFileName(), "awrse.jar");
				
				Image image = Image.getInstance(imageJarUrl);
				image.scalePercent(70.0f);
				
				chunk = new Chunk(image, 0, 0);
				phrase.add(chunk);
			}
			catch(MalformedURLException ex) {}
		}
		
		f = ReportUtils.getCachedFont(ReportPreferencesPanel.getPdfFontSize(), Font.NORMAL, java.awt.Color.BLACK);					
		URL link = null;
		
		// Engines implementing ISearchEngine4 build the link with GetQueryURL1. Others use
		// GetQueryURL. Both get an empty query, so the name links to the engine rather than to a
		// search.
		ISearchEngine se = SearchEngineRegistry.getInstance().getEngineBySubName(text);
		
		if (se instanceof ISearchEngine4)
		{
			link = ((ISearchEngine4)se).GetQueryURL1(new Query(""), (short) 0, text);
		}
		else
		{			
			link = se.GetQueryURL(new Query(""), (short) 0, text);
		}

		String display = SearchEngineRegistry.getInstance().getDisplayNameById(seType);
		chunk = new Chunk(" " + display, f);
		chunk.setAnchor(link.toString());
		
		phrase.add(chunk);			
		cell = new PdfPCell(phrase);
		
		cell.setUseAscender(true);
		cell.setUseDescender(true);
		cell.setUseBorderPadding(true);
		cell.setLeading(leading, 0.2f);
		cell.setBorder(Rectangle.BOTTOM);
		cell.setBorderWidth(1.0f);
		cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
		cell.setHorizontalAlignment(Element.ALIGN_RIGHT);

		cell.setColspan(colspanImage);
		
		table.addCell(cell);
	}
	
	/**
	 * Column ids match those in addMetricCell. Column 1 takes its title from the alternate key
	 * form. Ids without a case keep left alignment.
	 */
	private void addColumnHeader(int column, PdfPTable table) throws Exception
	{
		int align = Element.ALIGN_LEFT;
		
		String title = LocalizedStrings.format(Application.getResourceBundle(), KeywordRankReport.getColumnKey(column));
		
		switch (column)
		{
			case 0:
			case 2:
			case 3:
			case 4:
			case 9:
				align = Element.ALIGN_RIGHT;
				break;
				
			case 1:
				align = Element.ALIGN_RIGHT;
				title = LocalizedStrings.format(Application.getResourceBundle(), KeywordRankReport.getColumnKeyForm(column, true));
				break;
				
			case 5:
			case 10:
			case 11:
				align = Element.ALIGN_LEFT;
				break;
		}
		
		table.addCell(createHeaderCell(title, align));
	}
	
	/**
	 * The query-title header always comes first, so header cells line up with the query cell and
	 * metric cells of each data row. A non-null seName is the category name, shown centred across
	 * the full width after a spacer.
	 */
	private void addTableHeader(PdfPTable table, String seName) throws Exception
	{
		ReportTemplate settings = getReportSettings();
		
		if (settings.isHideDataEnabled())
		{
			return;
		}
		
		if (seName != null)
		{
			table.addCell(createSpacerCell());
			
			Font f = ReportUtils.getCachedFont(ReportPreferencesPanel.getPdfFontSize(), Font.NORMAL, java.awt.Color.BLACK);		
			Chunk chunk = new Chunk(seName, f);		
			PdfPCell cell = new PdfPCell(new Phrase(20, chunk));
			
			cell.setBorder(Rectangle.NO_BORDER);
			cell.setColspan(columnCount);
			cell.setHorizontalAlignment(Element.ALIGN_CENTER);
			
			table.addCell(cell);
		}
		
		table.addCell(createHeaderCell(LocalizedStrings.format(bundle, "query.title"), Element.ALIGN_LEFT));

		// Add the column headers.
		int[] cols = settings.getSelectedColumns();
		
		if (cols != null && cols.length > 0)
		{
			for (int i = 0; i < cols.length; ++i)
			{				
				addColumnHeader(cols[i], table);
			}
		}
	}

	private PdfPCell createHeaderCell(String title, int align) throws Exception
	{
		Font f = ReportUtils.getCachedFont(ReportPreferencesPanel.getPdfFontSize(), Font.NORMAL, java.awt.Color.BLACK);		
		Chunk chunk = new Chunk(title, f);		
		PdfPCell cell = new PdfPCell(new Phrase(20, chunk));
		float leading = ReportUtils.subtractFloat(ReportPreferencesPanel.getPdfFontSize(), -5);
		
		cell.setLeading(leading, 0);
		cell.setBorder(Rectangle.BOTTOM);
		cell.setBorderWidth(1.0f);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setHorizontalAlignment(align);
		
		return cell;
	}
	
	private PdfPCell createSpacerCell()
	{
		Chunk chunk = new Chunk(" ");
		PdfPCell cell = new PdfPCell(new Phrase(10, chunk));
		
		cell.setBorder(Rectangle.NO_BORDER);
		cell.setColspan(columnCount);
		
		return cell;
	}

	/**
	 * Without categories, all rows form one table. With categories, CategoryManager groups the
	 * rows, the categories are sorted, and each non-empty category gets its own table followed by
	 * a bookmark under the page bookmark. The summary always covers the full ranks list. A section
	 * with no rows but a chart still runs addKeywordRow through addEmptyTable, which makes its
	 * page break and bookmarks.
	 */
	private void addRanks(Integer seType, Integer page, AbstractList ranks, boolean hasChart) throws Exception
	{
		boolean summary = false;
		
		if (ranks != null && ranks.size() > 0)
		{
			if (! getReportSettings().isOrganizeByCategories())
			{
				addCategoryTable(seType, page, null, ranks);
				
				summary = true;
			}
			else
			{
				HashMap map = CategoryManager.groupByCategory((ArrayList) getReportSettings().getCategories(), (ArrayList) ranks);
				ArrayList list = new ArrayList(map.keySet());
				
				CategoryManager.sortCategories(list);
				
				for (QueryCategory item : (ArrayList<QueryCategory>) list)
				{					
					if (item != null)
					{
						ArrayList categoryRanks = (ArrayList) map.get(item);
						
						if (categoryRanks != null && categoryRanks.size() > 0)
						{
							addCategoryTable(seType, page, item.GetName(), categoryRanks);
							addCategoryBookmark(item.GetName());
							
							summary = true;
						}
					}
				}
			}
		}
		
		if (summary)
		{
			ReportUtils.addSummaryTable(getReportSettings(), ranks, document, false);
		}
		else if (hasChart)
		{
			addEmptyTable(seType, page);
		}
	}
	
	/**
	 * The order matters: widths and header rows first, then the keyword row (page break and
	 * bookmarks), then the column headers and data rows.
	 */
	private void addCategoryTable(Integer seType, Integer page, String categoryName, AbstractList ranks) throws Exception
	{
		PdfPTable table = new PdfPTable(columnCount);		
		
		configureTable(table);		
		addKeywordRow(table, seType, page);		
		addRankRows(table, seType, page, ranks, categoryName);
		
		table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
		
		document.add(table);
	}
	
	private void addEmptyTable(Integer seType, Integer page) throws Exception
	{
		PdfPTable table = new PdfPTable(columnCount);		
		
		configureTable(table);		
		addKeywordRow(table, seType, page);
	}	
	
	/**
	 * Each row is the query cell followed by one cell per selected column. When alternate
	 * colouring is on, rows at even indices (the 1st, 3rd, ...) get the background colour. Metric
	 * text uses the row's URL colour when the template's colour option is set, and black
	 * otherwise. A full-width spacer row closes the table.
	 */
	private void addRankRows(PdfPTable table, Integer seType, Integer page, AbstractList ranks, String categoryName) throws Exception
	{
		ReportTemplate settings = getReportSettings();		
		RankData rd = null;
		PdfPCell cell = null;
		boolean isAlternate = false;
		int index = 0;
		boolean useAlternateColor = ReportPreferencesPanel.isUseReportAlternateColor();
		
		addTableHeader(table, categoryName);
		
		for (Iterator iterator = ranks.iterator(); iterator.hasNext();)
		{			
			rd = (RankData) iterator.next();			
			isAlternate = index++ % 2 == 0 && useAlternateColor;
			boolean isHighlighted = ReportUtils.isOverviewHighlighted(rd, settings);
			
			cell = createQueryCell(rd.GetAttachedQuery(), seType, isAlternate, isHighlighted);							
			table.addCell(cell);
			
			Color c = null;
			
			if (settings.isColor())
			{
				c = rd.GetURLColor();
			}
			else
			{
				c = Color.BLACK;
			}
			
			// Get the selected columns.
			int[] cols = settings.getSelectedColumns();
			
			if (cols != null && cols.length > 0)
			{
				for (int i = 0; i < cols.length; ++i)
				{					
					addMetricCell(cols[i], isAlternate, isHighlighted, c, rd, table);
				}
			}
		}
		
		table.addCell(createSpacerCell());
	}
	
	/**
	 * The query cell takes its colour, link and count suffix from the template for this engine and
	 * query id.
	 */
	private PdfPCell createQueryCell(Query query, int seType, boolean alternate, boolean highlighted) throws Exception
	{
		Color c = ReportUtils.getQueryColor(getReportSettings(), query);		
		String text = Application.GetQueryPrintableDisplay(query);
		URL link = ReportUtils.getSearchEngineUrl(getReportSettings(), seType, query.GetID());
		String imageFilename = ReportUtils.getCountSuffix(getReportSettings(), seType, query.GetID());
		
		PdfPCell cell = ReportUtils.createLinkCell(imageFilename, text, c, link, highlighted);
		
		cell.setLeading(ReportUtils.getAdjustedMargin(ReportPreferencesPanel.getPdfFontSize()), 0);
		cell.setBorder(Rectangle.NO_BORDER);
		cell.setNoWrap(false);
		
		if (alternate)
		{
			cell.setBackgroundColor(new BaseColor(ReportPreferencesPanel.getReportAlternateColor()));
		}	
		
		return cell;
	}
	
	/**
	 * Non-empty text also becomes its own anchor. Highlighted rows use bold italic.
	 */
	private PdfPCell createLinkCell(String text, boolean alternate, Color c, int align, boolean highlighted) throws Exception
	{
		int style = 0;
		
		if (highlighted)
		{
			style = Font.BOLD | Font.ITALIC;
		}
		
		Font f = ReportUtils.getCachedFont(ReportPreferencesPanel.getPdfFontSize(), style, c);
		
		Chunk chunk = new Chunk(text, f);
		
		if (ReportUtils.isNotEmpty(text))
		{
			chunk.setAnchor(text);
		}
		
		PdfPCell cell = new PdfPCell(new Phrase(20, chunk));
		
		cell.setLeading(ReportUtils.getAdjustedMargin(ReportPreferencesPanel.getPdfFontSize()), 0);
		cell.setBorder(Rectangle.NO_BORDER);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setHorizontalAlignment(align);
		cell.setNoWrap(false);
		
		if (alternate)
		{
			cell.setBackgroundColor(new BaseColor(ReportPreferencesPanel.getReportAlternateColor()));
		}	
		
		return cell;
	}
	
	/**
	 * Null text is shown as an empty cell. Highlighted rows use bold italic.
	 */
	private PdfPCell createTextCell(String text, boolean alternate, Color c, int align, boolean highlighted) throws Exception
	{
		int style = 0;
		
		if (highlighted)
		{
			style = Font.BOLD | Font.ITALIC;
		}
		
		Font f = ReportUtils.getCachedFont(ReportPreferencesPanel.getPdfFontSize(), style, c);		
		
		Chunk chunk = new Chunk(text == null ? "" : text, f);
		
		PdfPCell cell = new PdfPCell(new Phrase(20, chunk));
		
		cell.setLeading(ReportUtils.getAdjustedMargin(ReportPreferencesPanel.getPdfFontSize()), 0);
		cell.setBorder(Rectangle.NO_BORDER);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setHorizontalAlignment(align);
		cell.setNoWrap(false);
		
		if (alternate)
		{
			cell.setBackgroundColor(new BaseColor(ReportPreferencesPanel.getReportAlternateColor()));
		}		
		
		return cell;
	}
	
	/**
	 * Column ids 0–5 and 9–11 each add one cell. Other ids add none.
	 */
	private void addMetricCell(int column, boolean alternate, boolean highlighted, Color c, RankData rd, PdfPTable table) throws Exception
	{
		switch (column)
		{			
			case 0:
				table.addCell(createTextCell(ReportUtils.formatIndex(rd.GetPosition()), alternate, c, Element.ALIGN_RIGHT, highlighted));
				break;
			
			case 1:
				table.addCell(createTextCell(ReportUtils.formatIndex(rd.GetPrevPosition()), alternate, c, Element.ALIGN_RIGHT, highlighted));
				break;
				
			case 2:
				// The position-change cell shows both the formatted delta and a change image built
				// from the previous and current positions.
				table.addCell(ReportUtils.buildLabelCell(ReportUtils.formatPositionDelta(rd.GetPrevPosition(), rd.GetPosition()),
						ReportUtils.createChangeImage(rd.GetPrevPosition(), rd.GetPosition()), alternate, c, highlighted));
				break;
						
			case 3:
				table.addCell(createTextCell(ReportUtils.formatIndex(rd.GetPage()), alternate, c, Element.ALIGN_RIGHT, highlighted));
				break;
				
			case 4:
				table.addCell(createTextCell(ReportUtils.formatIndex(rd.GetBest()), alternate, c, Element.ALIGN_RIGHT, highlighted));
				break;
			
			case 5:
				table.addCell(createLinkCell(rd.GetDisplayString(), alternate, c, Element.ALIGN_LEFT, highlighted));
				break;
				
			case 9:
				table.addCell(createTextCell(ReportUtils.numberOrDash(rd.GetAttachedQuery().GetPriority(), false), alternate, c, Element.ALIGN_RIGHT, highlighted));
				break;
			
			case 10:
				table.addCell(createTextCell(rd.GetURLTitle(), alternate, c, Element.ALIGN_LEFT, highlighted));
				break;
			
			case 11:
				table.addCell(createTextCell(rd.GetURLDescription(), alternate, c, Element.ALIGN_RIGHT, highlighted));
				break;
			
			default:
				break;
		}
	}	
}
