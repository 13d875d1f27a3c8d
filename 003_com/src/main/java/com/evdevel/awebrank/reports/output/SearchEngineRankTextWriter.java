/*
 * Writes the search engine rank-over-time report as delimited text to the report's output file,
 * which the constructor opens. setRows supplies the dates, and the first non-empty addChart writes
 * the date header row from them. Each row then becomes one line: query, cell value, prefix, name
 * and one field per date. The chart argument is ignored. AddHeader, AddNoDataMessage and AddFooter
 * write the framing text, and Close closes the writer.
 */
package com.evdevel.awebrank.reports.output;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.AbstractReportWriter;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.reports.RowsReceiver;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.MultipleDateOutputPanel;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ReportHtmlHelper;

import java.io.PrintWriter;
import java.util.AbstractList;
import java.util.ResourceBundle;
import java.util.Vector;

import org.jfree.chart.JFreeChart;

public class SearchEngineRankTextWriter extends AbstractReportWriter implements RowsReceiver
{
	private SearchEngineRankTimeReport parentReport;
	private PrintWriter writer;
	/**
	 * Ensures the date header row is written once, before the first data row.
	 */
	private boolean headerWritten = false;
	/**
	 * Field separator from ReportUtils.csvSeparator; every field, the last one included, is
	 * followed by it.
	 */
	private final String lineSeparator;
	private final static ResourceBundle bundle = Application.getResourceBundle();
	private Vector columnDates;

	
	SearchEngineRankTextWriter(SearchEngineRankTimeReport report) throws Exception
	{
		parentReport = report;
		writer = ReportUtils.openReportWriter(parentReport.prepareOutputFile(), getReport());
		lineSeparator = ReportUtils.csvSeparator();
	}

	public void setRows(Vector columnDates)
	{
		this.columnDates = columnDates;
	}

	@Override
	public void addChart(Integer queryId, Integer seId, AbstractList rows, JFreeChart chart)
	{
		// Null or empty rows write nothing, not even the header row.
		if (rows == null || rows.size() == 0)
			return;

		ReportTemplate rep = getReport();
		Query query = getReport().getQuery(queryId);

		if (!headerWritten)
		{
			ReportUtils.writeReportDataRow(writer, rep, lineSeparator, columnDates);
			headerWritten = true;
		}

		for (MultipleDateOutputPanel.MultipleDateRow row : (AbstractList<MultipleDateOutputPanel.MultipleDateRow>) rows)
		{				
			writer.print(ReportHtmlHelper.csvEscape(Application.GetQueryPrintableDisplay(query)) + lineSeparator);

			ReportUtils.printCell(writer, rep, row.rowIndex, query.GetID(), lineSeparator);
			writer.print(ReportHtmlHelper.csvEscape(row.prefix) + lineSeparator);
			writer.print(ReportHtmlHelper.csvEscape(row.name) + lineSeparator);

			// One field per stored position; with the not-match option, a -3 position leaves the
			// field empty so later dates keep their columns.
			for (int i = 0; i < row.positions.length; i++)
			{
				int pos = row.getPosition(i);
				// -3 marks a date without a match
				if(ReportPreferencesPanel.isMultipleDateNotMatch() && pos == -3)
					writer.print(lineSeparator);
				else 
					writer.print(ReportHtmlHelper.csvEscape(ReportUtils.formatIndex(row.positions[i])) + lineSeparator);
			}
			writer.println();
		}
	}

	public void AddHeader()
	{
		ReportTemplate rep = getReport();
		ReportUtils.writeHeaderText(writer, rep, lineSeparator);
		writer.print(rep.getTitle());
		if(Application.IncludeProjectNameInReportHeader())
			writer.println(lineSeparator + LocalizedStrings.format(bundle, "prj.project") + " " + getProject().getName());
		else
			writer.println();
	}

	public void AddNoDataMessage()
	{
		writer.println();
		// Without report settings the message line is left empty.
		String noDataMsg = "";

		if (getReport() != null)
			noDataMsg = LocalizedStrings.format(bundle, "report.nodata", getReport().getDateString(), getReport().getPrevDateString(), getReport().getFilterName(), getReport().getAllVisibleJoined(), getReport().getSelectedSeNames(), getReport().getAllUrlsJoined());

		writer.println(noDataMsg);
		writer.println();
	}

	public void AddFooter()
	{
		// When saving without a prompt, the no-data message is written through ReportUtils before
		// the footer text.
		if (parentReport.isSaveWithoutPrompt())
			ReportUtils.addNoDataMessage(this);

		ReportTemplate rep = getReport();
		ReportUtils.writeFooterText(writer, rep, lineSeparator);
	}

	/**
	 * Closes the output file; nothing here reopens it, so this must be the last call.
	 */
	public void Close()
	{
		writer.close();
	}

	private ReportTemplate getReport()
	{
		return (ReportTemplate)parentReport.getReportSettings();
	}

	private Project getProject()
	{
		return (Project)parentReport.getProject();
	}
}
