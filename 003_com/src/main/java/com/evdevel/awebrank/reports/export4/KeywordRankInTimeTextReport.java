/*
 * Writes the keyword-ranking-over-time report as separator-delimited text to the file that the
 * rank-in-time report prepares. The dates from setRows feed a column header line, which is written
 * once, just before the first data row. Each addChart call writes rows for one search engine and
 * domain page, grouped by category when the template asks for it, and ignores the chart.
 * AddHeader, AddFooter and AddNoDataMessage write framing text, and Close closes the writer.
 */
package com.evdevel.awebrank.reports.export4;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.CategoryManager;
import com.evdevel.awebrank.project.QueryCategory;
import com.evdevel.awebrank.reports.AbstractReportWriter;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.reports.RowsReceiver;
import com.evdevel.awebrank.ui.MultipleDateOutputPanel;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ReportHtmlHelper;

import java.io.PrintWriter;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import org.jfree.chart.JFreeChart;

public class KeywordRankInTimeTextReport extends AbstractReportWriter implements RowsReceiver
{
	private RankInTimeReport reportSource;
	private PrintWriter writer;
	private boolean headerWritten = false;
	private final String separator;
	private static final ResourceBundle bundle = Application.getResourceBundle();
	/**
	 * Must be set through setRows before the first non-empty addChart, because the date header is
	 * written from it on first use.
	 */
	private Vector dates;

	/**
	 * Opens the output writer at once, so a failure to open the file surfaces as the constructor's
	 * exception.
	 */
	KeywordRankInTimeTextReport(RankInTimeReport ri) throws Exception
	{
		reportSource = ri;
		writer = ReportUtils.openReportWriter(reportSource.prepareOutputFile(), getReport());
		separator = ReportUtils.csvSeparator();
	}

	@Override
	public void addChart(Integer searchEngineId, Integer domainPageId, AbstractList rows, JFreeChart chart)
	{
		// Empty or null row lists write nothing, not even the date header.
		if (rows == null || rows.size() == 0)
		{
			return;
		}
		writeByCategory(searchEngineId, domainPageId, rows);
	}

	private void writeByCategory(Integer searchEngineId, Integer domainPageId, AbstractList rows)
	{
		if (!getReport().isOrganizeByCategories())
		{
			writeRows(searchEngineId, domainPageId, rows);
			return;
		}

		// Rows are grouped by the template's categories, and the categories are sorted before
		// writing; null category keys are skipped.
		HashMap map = CategoryManager.groupByCategory((ArrayList) getReport().getCategories(), rows, getReport().getQueryResultSet());

		ArrayList categories = new ArrayList(map.keySet());

		CategoryManager.sortCategories(categories);
		for (Iterator catIt = categories.iterator(); catIt.hasNext();)
		{
			QueryCategory category = (QueryCategory) catIt.next();
			if (category != null)
			{
				writeRowsForCategory(searchEngineId, domainPageId, category.GetName(), (AbstractList) map.get(category));
			}
		}
	}

	private void writeRows(Integer searchEngineId, Integer domainPageId, AbstractList rows)
	{
		writeRowsForCategory(searchEngineId, domainPageId, null, rows);
	}

	private void writeRowsForCategory(Integer searchEngineId, Integer domainPageId, String category, AbstractList rows)
	{
		ReportTemplate template = getReport();

		String seName = SearchEngineRegistry.getInstance().getDisplayNameById(searchEngineId);

		// The headerWritten flag keeps the date header to a single line for the whole file,
		// however many engines and categories follow.
		if (!headerWritten)
		{
			ReportUtils.writeCsvRowWithDates(writer, template, separator, dates);
			headerWritten = true;
		}

		for (Iterator it = rows.iterator(); it.hasNext();)
		{
			MultipleDateOutputPanel.MultipleDateRow row = (MultipleDateOutputPanel.MultipleDateRow) it.next();
			writer.print(ReportHtmlHelper.csvEscape(seName) + separator);
			writer.print(ReportHtmlHelper.csvEscape(row.prefix) + separator);
			// When rows are not grouped, the category is null and is passed to csvEscape as such.
			writer.print(ReportHtmlHelper.csvEscape(category) + separator);
			writer.print(ReportHtmlHelper.csvEscape(row.name) + separator);

			// A per-engine, per-query cell comes between the name columns and the positions.
			ReportUtils.printCell(writer, template, searchEngineId.intValue(), getReport().getQueryIdByName(row.name), separator);

			for (int i = 0; i < row.positions.length; i++)
			{
				int rank = row.getPosition(i);
				// A rank of -3 gives an empty field when the not-match preference is set; every
				// field, including the last, is followed by the separator.
				if (ReportPreferencesPanel.isMultipleDateNotMatch() && rank == -3)
				{
					writer.print(separator);
				}
				else
				{
					writer.print(ReportHtmlHelper.csvEscape(ReportUtils.formatIndex(row.positions[i])) + separator);
				}
			}

			writer.println();
		}
	}

	public void AddHeader()
	{
		ReportTemplate template = getReport();
		ReportUtils.writeHeaderText(writer, template, separator);
		writer.println(ReportUtils.getHeaderLine(template, separator));
	}

	public void AddNoDataMessage()
	{
		// The message sits between blank lines and is an empty line when there are no report
		// settings.
		writer.println();

		String res = "";

		if (getReport() != null)
			res = LocalizedStrings.format(bundle, "report.nodata", getReport().getDateString(), getReport().getPrevDateString(), getReport().getFilterName(), getReport()
					.getAllVisibleJoined(), getReport().getSelectedSeNames(), getReport().getAllUrlsJoined());

		writer.println(res);

		writer.println();
	}

	public void AddFooter()
	{
		// When the report is saved without a prompt, the footer first goes through
		// ReportUtils.addNoDataMessage.
		if (reportSource.isSaveWithoutPrompt())
			ReportUtils.addNoDataMessage(this);

		ReportTemplate template = getReport();
		ReportUtils.writeFooterText(writer, (AbstractReportTemplate) template, separator);
	}

	public void Close()
	{
		writer.close();
	}

	/**
	 * The report source's settings are cast to ReportTemplate on each call.
	 */
	private ReportTemplate getReport()
	{
		return (ReportTemplate) reportSource.getReportSettings();

	}

	public void setRows(Vector dates)
	{

		this.dates = dates;
	}

}
