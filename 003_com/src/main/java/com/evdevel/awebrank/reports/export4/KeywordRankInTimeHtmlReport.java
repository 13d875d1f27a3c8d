/*
 * Renders a keyword-ranking-over-time report as HTML tags, with one table row per keyword and one
 * column per monitored date. setRows must run first: it stores the dates and derives the column
 * count and percentage widths. addChart is then called once per search engine and domain page and
 * appends sections, a summary table and an optional chart to contentMain. When column limiting is
 * on and there are more dates than maxColumns, each section is split into several tables. The
 * shared field firstColumnIndex tells buildRoot and fillRows which slice of dates the current
 * table shows.
 */
package com.evdevel.awebrank.reports.export4;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationBase2;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.CategoryManager;
import com.evdevel.awebrank.project.QueryCategory;
import com.evdevel.awebrank.reports.AbstractReportPage;
import com.evdevel.awebrank.reports.HtmlReportUtils;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.reports.RowsReceiver;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.ISearchEngine4;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.MultipleDateOutputPanel;
import com.evdevel.awebrank.ui.reports.overview.OverviewRankReport;
import com.evdevel.htmlgenerator.Tag;
import com.evdevel.reports.AbstractReportGenerator;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;

import java.net.URL;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import org.jfree.chart.JFreeChart;

public class KeywordRankInTimeHtmlReport extends AbstractReportPage implements RowsReceiver
{

	/**
	 * Dates in column order, set by setRows; buildRoot, createColumn2, createTable and fillRows
	 * index into it, so it must be set before addChart.
	 */
	private Vector<JulianDay> dates;
	private static final String positionCellStyle = "keyword_rank_position_cell";
	public static final String headerCellStyle = "keyword_rank_in_time_content_section_table_cell_header";

	private static final int MIN_CELL_WIDTH = 40;
	private boolean limitColumns; //should we limit the number of columns
	private int maxColumns; // maximum number of columns if limit is on
	private int columnCount; //The number of columns in the report
	private int cellWidth; //the cell width for all columns except first two
	private int headerWidth; //the cell width for columns 1, 2
	/**
	 * Only meaningful while isColumnLimited() is true; when limiting is off, the column loops
	 * start at 0 instead.
	 */
	private int firstColumnIndex; //index of first column in current page

	/**
	 * Limiting defaults to on, with 10 date columns per table.
	 */
	public KeywordRankInTimeHtmlReport(AbstractReportGenerator rg)
	{
		super(rg);
		ApplicationBase2 storage = Application.GetStorage();
		limitColumns = storage.getBoolean("RankInTimeLimitHtmlColumnNumber", true);
		maxColumns = storage.getInt("kRankInTimeHtmlColumnNumber", 10);
		// A zero or negative value falls back to 10, which keeps the page-count division in
		// buildSection off zero.
		if (maxColumns <= 0)
			maxColumns = 10;

	}

	@Override
	protected Tag buildRoot()
	{
		Tag headerRow = Tag.CreateTableRowTag("keyword_rank_content_section_table_header");
		headerRow.add(createColumn2(0));
		headerRow.add(createColumn2(1));

		// Picks the slice of dates for the current table, for example 23 dates with maxColumns 10
		// and firstColumnIndex 20 gives k1 20 and k2 23; fillRows uses the same bounds so header
		// and data cells line up.
		int k1 = isColumnLimited() ? firstColumnIndex : 0;
		int k2 = isColumnLimited() ? Math.min(firstColumnIndex + maxColumns, dates.size()) : dates.size();

		for (int k = k1; k < k2; k++)
		{
			headerRow.add(createColumn2(k + 2));
		}

		return headerRow;
	}

	/**
	 * Index 0 is the query header, 1 the URL header, and 2 and up map to dates.get(idx - 2).
	 */
	private Tag createColumn2(int idx)
	{
		Tag res = Tag.CreateTableColumnTag();
		HtmlReportUtils.setWidth(res, cellWidth);

		if (idx == 0)
		{
			res.add(LocalizedStrings.getString(resources, "query.title"));
			res.SetStyle("keyword_rank_content_section_table_cell_header query_column");
			// The query and URL columns split headerWidth between them, so together they take the
			// width setRows reserved for the leading columns.
			HtmlReportUtils.setWidth(res, headerWidth / 2);
		}
		else if (idx == 1)
		{
			res.add(LocalizedStrings.getString(resources, "cr.url"));
			res.SetStyle("keyword_rank_content_section_table_cell_header keyword_rank_website_column");
			HtmlReportUtils.setWidth(res, headerWidth / 2);
		}
		else
		{
			int k = idx - 2;
			res.add(ReportUtils.formatDate(getSettings(), dates.get(k)));
			res.SetStyle(headerCellStyle);
		}
		return res;
	}

	@Override
	protected Tag createPositionTag(int seIdx)
	{
		ISearchEngine se = SearchEngineRegistry.getInstance().getEngineById(seIdx);
		URL url = null;
		// A failure while building the engine's query URL is ignored; the link is then built with
		// a null URL.
		try
		{
			if (se instanceof ISearchEngine4)
			{
				// Builds the search URL for an empty query at result offset 0, naming the
				// sub-engine.
				url = ((ISearchEngine4) se).GetQueryURL1(new Query(""), 0, SearchEngineRegistry.getInstance().getSubEngineName(seIdx));
			}
			else
			{
				url = se.GetQueryURL(new Query(""), 0, SearchEngineRegistry.getInstance().getSubEngineName(seIdx));
			}
		}
		catch (Exception ex)
		{
		}
		return createSearchEngineLink(SearchEngineRegistry.getInstance().getSubEngineName(seIdx), url, null, "keyword_rank_searchengine", "keyword_rank_searchengine_link");
	}

	@Override
	protected Tag createChangeTag(int pageId)
	{
		return HtmlReportUtils.buildDomainCell("keyword_rank_first_row_section_url", "keyword_rank_first_row_section_url_link", getSettings().getDomainPage(Integer.valueOf(pageId)),
				getSettings().getColorMode(), this);

	}

	@Override
	protected String getTableClassName()
	{
		return "keyword_rank_section_table";
	}

	/**
	 * The chart argument may be null; the rows are MultipleDateRow objects, one per keyword.
	 */
	@Override
	public void addChart(Integer searchEngineId, Integer domainPageId, final AbstractList rows, JFreeChart chart)
	{
		ReportTemplate template = getSettings();

		Tag contentSectionDiv = Tag.CreateDivTag("content_section");
		contentMain.add(contentSectionDiv);

		String seName = SearchEngineRegistry.getInstance().getSubEngineName(searchEngineId);
		DomainPage dp = template.getDomainPage(domainPageId);
		String dpName = (dp != null) ? dp.toURL() : "";

		// The summary table is added only when buildSections returned a tag.
		Tag sections = buildSections(rows, searchEngineId.intValue(), dp);
		if (sections != null)
		{
			contentSectionDiv.add(sections);
			contentSectionDiv.add(createSummaryTable(template, rows, false));
		}

		try
		{
			// A chart failure is logged at INFO with the engine, page and output path, and the
			// tables already added stay in the report.
			if (chart != null)
			{
				contentSectionDiv.add(createChart(getSettings(), chart, dpName, seName, true, false));
			}
		}
		catch (Exception e)
		{
			String logMessage = LocalizedStrings.format(resources, "html.chart.error", seName, dpName, getSettings().getOutputFilePath());
			AbstractApplication.log(Level.INFO, logMessage, e);
		}

		// Clears floats so the next section starts below this one.
		contentMain.add(Tag.GetDivClearTag());
	}

	/**
	 * Without category grouping the rows form one unnamed section; otherwise each category gets
	 * its own section with the category name as the table caption.
	 */
	private Tag buildSections(AbstractList rows, int seIndex, DomainPage dp)
	{
		if (!getSettings().isOrganizeByCategories())
		{
			return buildSection(rows, seIndex, dp, null);
		}

		Tag rootDiv = Tag.CreateDivTag();
		// Grouping is skipped for null or empty rows, and an empty div is returned.
		if (rows == null || rows.size() <= 0)
			return rootDiv;

		HashMap map = CategoryManager.groupByCategory((ArrayList) getSettings().getCategories(), rows, getSettings().getQueryResultSet());

		ArrayList categories = new ArrayList(map.keySet());
		CategoryManager.sortCategories(categories);

		for (Iterator categoryIt = categories.iterator(); categoryIt.hasNext();)
		{
			QueryCategory category = (QueryCategory) categoryIt.next();
			// Null category keys and categories with no rows produce no section.
			if (category != null)
			{
				AbstractList categoryRows = (AbstractList) map.get(category);
				if (categoryRows != null && categoryRows.size() > 0)
					rootDiv.add(buildSection(categoryRows, seIndex, dp, category.GetName()));
			}
		}

		return rootDiv;
	}

	private Tag buildSection(AbstractList rows, int seIndex, DomainPage dp, String categoryName)
	{
		Tag div = Tag.CreateDivTag();
		if (!isColumnLimited())
		{
			firstColumnIndex = -1;
			div.add(createSectionHeader(seIndex, dp));
			Tag table = createSectionTable(rows, categoryName);
			if (table != null)
			{
				table.addAttribute("id", "section_table" + getTableCount());
				div.add(table);
			}
			div.add(createTopLink(getSettings()));
		}
		else
		{
			// Page count is the ceiling of dates / maxColumns, for example 23 dates and maxColumns
			// 10 gives 2, then 2.3 - 2 > 0 raises it to 3.
			int pageCount = (columnCount - 2) / maxColumns;
			//need another extra page if there are some columns left.
			if ((float) (columnCount - 2) / maxColumns - pageCount > 0)
			{
				pageCount++;
			}

			for (int i = 0; i < pageCount; i++)
			{
				// Must be set before createTable, because buildRoot and fillRows read it; pages
				// start at dates 0, 10, 20 and so on.
				firstColumnIndex = i * maxColumns;

				div.add(createSectionHeader(seIndex, dp));
				// Only the last page is padded with empty header cells.
				Tag table = createTable(rows, categoryName, i == pageCount - 1);
				if (table != null)
				{
					table.addAttribute("id", "section_table" + getTableCount());
					div.add(table);
				}
				div.add(createTopLink(getSettings()));

			}
		}
		return div;
	}

	private Tag createSectionHeader(int seIndex, DomainPage dp)
	{
		String seName = SearchEngineRegistry.getInstance().getDisplayNameById(seIndex);
		String pageURL = (dp != null) ? dp.toDisplayURL() : "";
		String jumpName = null;

		Tag headerDiv = Tag.CreateDivTag("keyword_rank_content_section_table_first_header_l");

		Tag headerRDiv = Tag.CreateDivTag("keyword_rank_content_section_table_first_header_r");
		headerDiv.add(headerRDiv);

		// A jump-list entry is added only when there is a content index and a sidebar; otherwise
		// the anchor gets a null name.
		if (contentIndex != null && hasSideBar())
			jumpName = addJumpList(seName, pageURL);

		headerRDiv.add(HtmlReportUtils.createAnchor(jumpName));
		headerRDiv.add(createTableButtons());
		headerRDiv.add(getPositionTag(seIndex));
		if (dp != null)
			headerRDiv.add(getChangeTag(dp.GetId()));
		headerRDiv.add(Tag.GetDivClearTag());

		// The header div is wrapped in a one-cell table.
		Tag res = Tag.CreateTableTag("keyword_rank_section_table_header");
		Tag row1 = Tag.CreateTableRowTag();
		Tag cell1 = Tag.CreateTableColumnTag();
		res.add(row1);
		row1.add(cell1);
		cell1.add(headerDiv);
		return res;
	}

	private Tag createSectionTable(AbstractList rows, String category)
	{
		return createTable(rows, category, false);
	}

	private Tag createTable(AbstractList rows, String category, boolean last)
	{
		if (rows == null)
			return null;
		Tag table = null;

		if (category != null)
		{
			table = Tag.CreateTableTag("keyword_rank_section_table");
			Tag caption = Tag.CreateTableCaptionTag("keyword_rank_content_section_table_caption");
			caption.add(category);
			table.add(caption);
		}
		else
		{
			table = Tag.CreateTableTag("keyword_rank_section_table");
		}

		Tag rootRow = buildRoot();
		table.add(rootRow);

		if (last)
		{
			// Pads the last page's header row to maxColumns date cells so every page keeps the
			// same layout, for example 20 + 10 - 23 = 7 empty cells.
			int countToFill = firstColumnIndex + maxColumns - dates.size();
			for (int i = 0; i < countToFill; i++)
			{
				Tag column = Tag.CreateTableColumnTag();
				HtmlReportUtils.setWidth(column, cellWidth);
				rootRow.add(column);
			}
		}

		fillRows(table, rows);
		return table;

	}

	private void fillRows(Tag table, AbstractList rows)
	{
		if (rows == null)
		{
			return;
		}

		int rowNumber = 0;

		for (Iterator iter = rows.iterator(); iter.hasNext();)
		{
			MultipleDateOutputPanel.MultipleDateRow genericRow = (MultipleDateOutputPanel.MultipleDateRow) iter.next();

			String tableRowStyle = "keyword_rank_content_section_table_row";
			// With alternate coloring on, the counter advances only here, so rows 0, 2, 4 and so
			// on get the odd-row style.
			if (ReportPreferencesPanel.isUseReportAlternateColor())
			{
				if (rowNumber++ % 2 == 0)
					tableRowStyle = getOddRowStyle(tableRowStyle);
			}

			Tag tableRow = Tag.CreateTableRowTag(tableRowStyle);
			table.add(tableRow);

			// The first cell shows row.name colored with textColor and the second shows row.prefix
			// with backgroundColor.
			tableRow.add(getLinkCell(genericRow.name, genericRow.textColor, "keyword_rank_section_cell_value", "keyword_rank_website",
					"keyword_rank_section_table_first_cell_website_value_div"));
			tableRow.add(getLinkCell(genericRow.prefix, genericRow.backgroundColor, "keyword_rank_section_cell_value", "keyword_rank_website",
					"keyword_rank_section_table_first_cell_website_value_div"));

			// Same date slice as buildRoot, so each data row matches its header.
			int k1 = isColumnLimited() ? firstColumnIndex : 0;
			int k2 = isColumnLimited() ? Math.min(firstColumnIndex + maxColumns, dates.size()) : dates.size();

			for (int i = k1; i < k2; i++)
			{
				Tag valueCell = createValueCell(i, genericRow);
				tableRow.add(valueCell);
			}

		}
	}

	private Tag createValueCell(int idx, MultipleDateOutputPanel.MultipleDateRow row)
	{
		// Plain position cells are used unless the change display is enabled for multiple-date
		// printables.
		if (!AbstractApplication.ShowChangeInMultipleDatePrintable())
		{
			int rank = row.getPosition(idx);
			// A rank of -3 gives an empty cell when the not-match preference is set.
			if (ReportPreferencesPanel.isMultipleDateNotMatch() && rank == -3)
			{
				return Tag.CreateTableColumnTag();
			}
			return createColumn(row.positions[idx]);
		}
		return createChangeCell(idx, row);
	}

	private Tag createChangeCell(int idx, MultipleDateOutputPanel.MultipleDateRow row)
	{
		int rank = row.getPosition(idx);
		if (ReportPreferencesPanel.isMultipleDateNotMatch() && rank == -3)
		{
			return Tag.CreateTableColumnTag();
		}
		Tag table = Tag.CreateTableTag("table_change");
		Tag row1 = Tag.CreateTableRowTag();
		table.add(row1);

		int value = row.positions[idx];
		// idx is an absolute date index, so the first column of a later page is still compared
		// with the last date of the previous page; only the very first date uses -2 as "no
		// previous".
		int prevValue = (idx == 0) ? -2 : row.positions[idx - 1];

		// Highlighting and the change icon both depend on the current and previous positions.
		boolean highlight = ReportUtils.isPositionHighlighted(value, prevValue, getSettings());

		String positionCellStyle = KeywordRankInTimeHtmlReport.positionCellStyle;
		if (highlight)
			positionCellStyle = positionCellStyle + " high_light_style";

		Tag cell1 = Tag.CreateTableColumnTag(positionCellStyle);
		// Negative positions count as not found and show a non-breaking space.
		boolean valueFound = value >= 0;
		if (valueFound)
			cell1.add(ReportUtils.formatIndex(value));
		else
			cell1.AddHtmlCode("&nbsp;");
		row1.add(cell1);

		String style = "table_change_icon_cell table_change_text_cell";
		if (highlight)
			style += " high_light_style";

		Tag cell2 = Tag.CreateTableColumnTag(style);

		int changeType = OverviewRankReport.getRankChangeType(value, prevValue);

		Tag changeIcon = createChangeIcon(getSettings(), changeType);

		if (changeIcon != null)
		{
			cell2.add(changeIcon);
		}

		// With a previous position, the number shown is the distance moved, for example 5 to 8
		// gives 3, or prevValue + 1 when the keyword dropped out, so 5 then missing gives 6; a
		// change of 0 prints nothing.
		if (prevValue >= 0) // previous value is found
		{
			int absoluteChangeValue = -1;
			if (valueFound)
				absoluteChangeValue = Math.abs(value - prevValue);
			else
				absoluteChangeValue = prevValue + 1;
			if (absoluteChangeValue > 0)
				cell2.AddHtmlCode(String.valueOf(absoluteChangeValue));
		}

		row1.add(cell2);

		Tag cell = Tag.CreateTableColumnTag();
		cell.add(table);
		return cell;
	}

	/**
	 * Worked widths: 10 dates with limiting gives k = 12 and 100 / 12 = 8, which is under 40, so
	 * cellWidth = 60 / 10 = 6 and headerWidth = 40; with 0 dates k = 2 gives 50, so the second
	 * division by k - 2 is not reached.
	 */
	public void setRows(Vector dates)
	{
		this.dates = dates;
		this.columnCount = this.dates.size() + 2;

		int k = columnCount;
		// Limited tables size their columns for maxColumns dates plus the two leading columns.
		if (limitColumns && columnCount - 1 > maxColumns)
			k = maxColumns + 2;

		cellWidth = 100 / (k);
		if (cellWidth < MIN_CELL_WIDTH)
		{
			cellWidth = (100 - MIN_CELL_WIDTH) / (k - 2);
			headerWidth = MIN_CELL_WIDTH;
		}
		else
		{
			headerWidth = cellWidth;
		}

	}

	/**
	 * Limiting applies only when it is enabled and the dates exceed maxColumns; exactly maxColumns
	 * dates still fit in one table.
	 */
	private boolean isColumnLimited()
	{
		if (!limitColumns)
			return false;

		int monitoredDates = columnCount - 2; //first two columns are for query term and URL
		if (monitoredDates > maxColumns)
			return true;
		return false;

	}
}
