/*
 * Renders a search engine rank-over-time report as HTML. setRows stores the date list and derives
 * column widths. Each addChart call then appends a section to contentMain: a header, one or more
 * rank tables and an optional chart. Each table has a search engine column, a URL column and one
 * column per date, filled from MultipleDateRow positions either as a plain rank or as a rank with
 * its change. When column limiting is on and there are more dates than htmlColumnNumber, addChart
 * splits the dates into pages and sets columnOffset before each table; buildRoot and addRows read
 * it to pick their date range, and setRows must run before addChart.
 */
package com.evdevel.awebrank.reports.output;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationBase2;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.reports.AbstractReportPage;
import com.evdevel.awebrank.reports.HtmlReportUtils;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.reports.RowsReceiver;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.MultipleDateOutputPanel;
import com.evdevel.awebrank.ui.reports.overview.OverviewRankReport;
import com.evdevel.htmlgenerator.Tag;
import com.evdevel.reports.AbstractReportGenerator;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;

import java.util.AbstractList;
import java.util.Vector;
import java.util.logging.Level;

import org.jfree.chart.JFreeChart;

public class SearchEngineRankHtmlSection extends AbstractReportPage implements RowsReceiver
{
	/**
	 * Dates of the report columns, set by setRows; header and value columns index into this list
	 * starting at columnOffset.
	 */
	private Vector dates;

	private static final String POSITION_CELL_STYLE = "search_engine_rank_position_cell";
	public static final String KEYWORD_HEADER_CELL_STYLE = "keyword_rank_in_time_content_section_table_cell_header";

	/**
	 * Preference read in the constructor; together with htmlColumnNumber it decides isPaginated
	 * and the width split in setRows.
	 */
	private boolean limitColumns;
	/**
	 * Date columns per table when paginated; the constructor keeps it at 1 or more.
	 */
	private int htmlColumnNumber;	
	private static final int MIN_CELL_WIDTH = 40;
	/**
	 * Date count plus the search engine and URL columns, set by setRows.
	 */
	private int totalColumns;
	private int cellWidth;
	private int headerWidth;
	/**
	 * Index into dates of the first date column of the table being built; addChart sets it before
	 * each table.
	 */
	private int columnOffset;
		
	public SearchEngineRankHtmlSection(AbstractReportGenerator report)
	{
		super(report);

		ApplicationBase2 storage = com.evdevel.awebrank.Application.GetStorage();
		limitColumns = storage.getBoolean("RankInTimeLimitHtmlColumnNumber", true);
		htmlColumnNumber = storage.getInt("kRankInTimeHtmlColumnNumber", 10);
		
		// A stored value of zero or less falls back to 10, which keeps the page-count division in
		// addChart from dividing by zero.
		if (htmlColumnNumber <= 0)
			htmlColumnNumber = 10;		
	}

	@Override
	protected Tag buildRoot()
	{
		Tag row = Tag.CreateTableRowTag("search_engine_content_section_table_header");

		row.add(createHeaderColumn(0));
		row.add(createHeaderColumn(1));
		
		// Paginated tables show dates from columnOffset up to htmlColumnNumber more, capped at the
		// list end; e.g. offset 20 with 10 per page and 25 dates covers indexes 20 to 24.
		int start = isPaginated() ? columnOffset : 0;
		int end = isPaginated() ? Math.min(columnOffset+htmlColumnNumber, dates.size()) : dates.size();

		for (int i = start; i < end; i++)
			row.add(createHeaderColumn(i+2));
		
		return row;
	}	

	/**
	 * Every column first gets cellWidth; the two fixed columns are then reset to half of
	 * headerWidth each, so together they take headerWidth.
	 */
	private Tag createHeaderColumn(int i) 
	{
		Tag column = Tag.CreateTableColumnTag();
		HtmlReportUtils.setWidth(column, cellWidth);
		
		if (i == 0) 
		{
			column.add(LocalizedStrings.format(resources, "cr.se"));			
			column.SetStyle("search_engine_content_section_table_cell_header se_column");
			HtmlReportUtils.setWidth(column, headerWidth/2);
		}
		else if (i == 1) 
		{
			column.add(LocalizedStrings.format(resources, "cr.url"));
			column.SetStyle("search_engine_content_section_table_cell_header search_engine_rank_website_column");
			HtmlReportUtils.setWidth(column, headerWidth/2);
		}
		else
		{
			column.add(LocalizedStrings.format(resources, ReportUtils.formatDate(getSettings(), (JulianDay) dates.get(i - 2))));
			column.SetStyle(KEYWORD_HEADER_CELL_STYLE);
		}
		
		return column;
	}

	/**
	 * Builds the query cell for the section header from the query looked up by id, in the
	 * template's color mode.
	 */
	@Override
	protected Tag createPositionTag(int queryID) 
	{
		ReportTemplate settings = getSettings();
		return HtmlReportUtils.buildQueryCell(
						"search_engine_rank_query",
						null,
						getSettings().getQueryById(queryID),
						null,
						null,
						settings.getColorMode(),
						this);
	}

	/**
	 * Builds the URL cell for the section header from the domain page with this id, in the
	 * template's color mode.
	 */
	@Override
	protected Tag createChangeTag(int seID) 
	{
		ReportTemplate templ = getSettings();
		return HtmlReportUtils.buildDomainCell(
						"search_engine_rank_first_row_section_url",
						"search_engine_rank_first_row_section_url_link",
						templ.getDomainPage(seID),
						templ.getColorMode(),
						this);
	}

	@Override
	protected String getTableClassName()
	{
		return "search_engine_rank_section_table";
	}

	@Override
	public void addChart(Integer queryID, Integer pageID, AbstractList rows, JFreeChart chart)
	{
		ReportTemplate settings = getSettings();

		Tag sectionDiv = Tag.CreateDivTag("content_section");
		contentMain.add(sectionDiv);

		Query query = settings.getQuery(queryID);
		DomainPage page = settings.getDomainPage(pageID);
		String url = page != null ? page.toURL() : "";

		// Unpaginated sections get a single table over all dates; ranges then start at 0, so the
		// -1 offset is not used to index dates.
		if (!isPaginated())
		{
			columnOffset = -1;
			sectionDiv.add(createSectionHeader(query, page));
			
			Tag table = createTable(rows);

			if (table != null)
			{
				table.addAttribute("id", "section_table" + getTableCount());
				sectionDiv.add(table);
			}
			sectionDiv.add(createTopLink(settings));
		}
		else
		{
			// one table per page of date columns
			int noLinks = ((totalColumns - 2) / htmlColumnNumber);
			// Rounds the page count up: 25 dates at 10 per page give 2 plus a remainder of 0.5, so
			// 3 tables, while 20 dates give exactly 2.
			if (((float)(totalColumns - 2)/htmlColumnNumber - noLinks) > 0)
				noLinks++;
			
			int i = 0, cnt = noLinks;
			while (i++ < cnt)
			{
				// The loop test has already incremented i, so offsets run 0, 10, 20 for 10 columns
				// per page; only the last table (i == cnt) is padded.
				columnOffset = (i - 1) * htmlColumnNumber;
				sectionDiv.add(createSectionHeader(query, page));
					Tag table = createPaddedTable(rows, i == cnt); 	
					if (table != null)
					{
						table.addAttribute("id", "section_table" + getTableCount());
						sectionDiv.add(table);
					}
				sectionDiv.add(createTopLink(settings));
			}
		}

		// A chart failure is logged at INFO with the query, URL and output path, and the section
		// is still closed with the clear div.
		try
		{
			if (chart != null)
				sectionDiv.add(createChart(settings, chart, Application.GetQueryPrintableDisplay(query), url, true, true));
		}
		catch (Exception e)
		{
			String log = LocalizedStrings.format(resources, "html.chart.error", query.GetName(), url, settings.getOutputFilePath());
			AbstractApplication.log(Level.INFO, log, e);
		}

		contentMain.add(Tag.GetDivClearTag());
	}

	/**
	 * Builds the section title as a one-cell table wrapping two nested divs that hold the table
	 * buttons, the query cell and, when a page exists, the URL cell; paginated sections rebuild it
	 * for every table.
	 */
	private Tag createSectionHeader(Query query, DomainPage page)
	{
		String uniqueUrl = page != null ? page.toDisplayURL() : "";
		String chartLink = null;

		Tag highHeaderDiv = Tag.CreateDivTag("search_engine_rank_content_section_table_first_header_l");
		Tag lowHeaderDiv = Tag.CreateDivTag("search_engine_rank_content_section_table_first_header_r");
		highHeaderDiv.add(lowHeaderDiv);

		// A jump-list entry and its anchor name are made only when there is a content index and a
		// side bar; otherwise createAnchor gets null.
		if (contentIndex != null && hasSideBar())
			chartLink = addJumpList(uniqueUrl, Application.GetQueryPrintableDisplay(query));
		lowHeaderDiv.add(HtmlReportUtils.createAnchor(chartLink));

		lowHeaderDiv.add(createTableButtons());

		lowHeaderDiv.add(getPositionTag(query.GetID()));
		if (page != null)
			lowHeaderDiv.add(getChangeTag(page.GetId()));

		lowHeaderDiv.add(Tag.GetDivClearTag());

		Tag headerTable = Tag.CreateTableTag("search_engine_rank_section_table_header");
		Tag headerRow = Tag.CreateTableRowTag();
		Tag headerDescCol = Tag.CreateTableColumnTag();

		headerTable.add(headerRow);
		headerRow.add(headerDescCol);

		headerDescCol.add(highHeaderDiv);

		return headerTable;
	}

	private Tag createTable(AbstractList rows)
	{
		return createPaddedTable(rows, false);
	}

	/**
	 * Returns null for null rows, and callers then skip the table. With padCells the header row
	 * gets empty cells so the last page still has htmlColumnNumber date headers: offset 20, 10 per
	 * page and 25 dates give 5 extra cells. Data rows get no padding.
	 */
	private Tag createPaddedTable(AbstractList rows, boolean padCells)
	{
		if (rows == null)
			return null;

		Tag table = Tag.CreateTableTag("search_engine_rank_section_table");

		Tag root = buildRoot();
		table.add(root);
		
		if (padCells)
		{
			int diff = (columnOffset + htmlColumnNumber) - dates.size();
			int i = 0;
			while (i++ < diff)
			{
				Tag column = Tag.CreateTableColumnTag();
				HtmlReportUtils.setWidth(column, cellWidth);
				root.add(column);
			}
				
		}

		addRows(table, rows);

		return table;
	}

	private void addRows(Tag mainTable, AbstractList rows)
	{
		if (rows == null)
			return;

		int tableRow = 0;

		for (MultipleDateOutputPanel.MultipleDateRow row : (AbstractList<MultipleDateOutputPanel.MultipleDateRow>) rows)
		{
			String sheetClass = "search_engine_rank_content_section_table_row";
			// The counter advances only when alternate color is on, so the first, third and later
			// odd-numbered rows get the odd-row style.
			if (ReportPreferencesPanel.isUseReportAlternateColor() && tableRow++ % 2 == 0)
				sheetClass = getOddRowStyle(sheetClass);

			Tag row1 = Tag.CreateTableRowTag(sheetClass);
			mainTable.add(row1);
			
			//TR Cell: SE
			Tag desc = getLinkCell(row.name, row.textColor, "search_engine_rank_section_cell_value", "search_engine_rank_website", "search_engine_rank_section_table_first_cell_website_value_div");
			row1.add(desc);
			
			//TR Cell: URL
			desc = getLinkCell(row.prefix, row.backgroundColor, "search_engine_rank_section_cell_value", "search_engine_rank_website", "search_engine_rank_section_table_first_cell_website_value_div");
			row1.add(desc);

			// Same date range as buildRoot, so the value cells line up with the header's date
			// columns.
			int start = isPaginated() ? columnOffset : 0;
			int end = isPaginated() ? Math.min(columnOffset + htmlColumnNumber, dates.size()) : dates.size();
			
			for (int d = start; d < end; d++)
				row1.add(createValueCell(d, row));
		}
	}
	
	/**
	 * Chooses between a plain rank cell and a rank-with-change cell from the application setting;
	 * with the not-match option, a position of -3 yields an empty cell in either form.
	 */
	private Tag createValueCell(int iDate, MultipleDateOutputPanel.MultipleDateRow row)
	{
		if(!AbstractApplication.ShowChangeInMultipleDatePrintable())
		{
			int pos = row.getPosition(iDate);
			// -3 marks a date without a match
			if(ReportPreferencesPanel.isMultipleDateNotMatch() && pos == -3)
				return Tag.CreateTableColumnTag();
			else
				return createColumn(row.positions[iDate]);
		}
		else
		{
			return createChangeCell(iDate, row);
		}
	}

	/**
	 * Create a cell which will include the rank and its change from the previous date
	 */
	private Tag createChangeCell(int iDate, MultipleDateOutputPanel.MultipleDateRow row)
	{
		int pos = row.getPosition(iDate);
		if(ReportPreferencesPanel.isMultipleDateNotMatch() && pos == -3)
			return Tag.CreateTableColumnTag();
		
		Tag table = Tag.CreateTableTag("table_change");
		Tag row1 = Tag.CreateTableRowTag();
		table.add(row1);
		
		//Add the rank cell
		int rank = row.positions[iDate];
		// The first date has no predecessor and gets -2 as its previous rank. Positions are
		// indexed over all dates, so on a later page the previous date can come from the page
		// before.
		int prevRank = iDate==0?-2:row.positions[iDate-1];
		boolean highlight = ReportUtils.isPositionHighlighted(rank, prevRank, getSettings());
		String rankStyle = POSITION_CELL_STYLE;
		if(highlight)
			rankStyle = rankStyle + " high_light_style";
		Tag rankCol = Tag.CreateTableColumnTag(rankStyle);
		// Negative ranks mean no rank; they print a non-breaking space so the cell still renders.
		boolean validRank = rank >= 0;
		if(validRank)
		{
			String sRank = ReportUtils.formatIndex(rank);
			rankCol.add(sRank);
		}
		else//add an empty space to force an empty cell
		{
			rankCol.AddHtmlCode("&nbsp;");
		}
		row1.add(rankCol);
		
		int rankChange = OverviewRankReport.getRankChangeType(rank, prevRank);
		String changeStyle = "table_change_icon_cell table_change_text_cell";
		if(highlight)
			changeStyle = changeStyle + " high_light_style";
		Tag changeCol = Tag.CreateTableColumnTag(changeStyle);
		row1.add(changeCol);
		Tag icon = createChangeIcon(getSettings(), rankChange);
		if(icon!= null)
			changeCol.add(icon);
		// add the change value
		if(prevRank >= 0) //we have a value in the previous date
		{
			// The change is the rank distance, e.g. 4 to 7 gives 3, and a lost rank counts as
			// prevRank+1, e.g. 5 from rank 4. The icon shows the direction, and a change of 0
			// prints no number.
			int change = -1;	
			if(validRank)
				change = Math.abs(rank-prevRank);
			else //since current rank is no rank, everything is a down
				change = prevRank + 1;
			if(change > 0)
			{
				String sChange = String.valueOf(change);
				changeCol.AddHtmlCode(sChange);
			}
		}
		//wrap the table change in a td and return
		Tag result = Tag.CreateTableColumnTag();
		result.add(table);
		return result;
	}
		
	/**
	 * Stores the dates and derives the widths. cols is one table's column count, which becomes
	 * htmlColumnNumber+2 when limiting is on and there are at least that many dates. 100/cols
	 * falls below MIN_CELL_WIDTH once cols reaches 3; the fixed columns then take 40 and the date
	 * columns split 60, e.g. 12 dates at 10 per page give cols 12, cellWidth 6 and headerWidth 40.
	 * In that branch cols-2 is at least 1.
	 */
	public void setRows(Vector dates)
	{
		this.dates = dates;
		
		totalColumns = this.dates.size() + 2; //plus se and url columns
		
		int cols = totalColumns;
		if (limitColumns && (totalColumns - 1) > htmlColumnNumber)
			cols = htmlColumnNumber + 2;
		
		cellWidth = 100 / (cols); 
		
		if (cellWidth < MIN_CELL_WIDTH)
		{
			cellWidth = 60 / (cols-2);
			headerWidth = MIN_CELL_WIDTH;
		}
		else 
			headerWidth = cellWidth;
	}

	/**
	 * True only when limiting is on and the date count exceeds htmlColumnNumber; exactly
	 * htmlColumnNumber dates stay in one table.
	 */
	private boolean isPaginated()
	{
		if (!limitColumns)
			return false;

		if (totalColumns - 2 > htmlColumnNumber)
			return true;
		
		return false;
	}
	
}
