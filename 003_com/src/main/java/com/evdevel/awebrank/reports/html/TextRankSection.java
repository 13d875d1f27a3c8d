/*
 * Writes the ranking report as separator-delimited text, the plain counterpart of the PDF section.
 * The constructor opens a writer on the file the owner prepares and fetches the separator.
 * AddHeader, one addChart call per query/page pair, AddFooter and Close then write to that writer
 * in turn. Charts are ignored; only rank rows are written, one line per entry with one field per
 * selected column. The legend line and a top-positioned visibility block are each written once,
 * before the first output that needs them.
 */
package com.evdevel.awebrank.reports.html;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.reports.AbstractReportWriter;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.reports.TriggerReportTemplate;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ReportHtmlHelper;

import java.io.PrintWriter;
import java.util.AbstractList;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.jfree.chart.JFreeChart;

public class TextRankSection extends AbstractReportWriter
{
	/**
	 * Makes the legend line appear once, just before the first non-empty rank list.
	 */
	private boolean headerWritten = false;

	private SeRankReport owner;

	private ResourceBundle bundle = Application.getResourceBundle();

	private PrintWriter writer;

	private String separator;

	/**
	 * Makes the top-positioned visibility block appear only once, framed by blank lines.
	 */
	private boolean visibilityWritten;

	TextRankSection(SeRankReport owner) throws Exception
	{
		this.owner = owner;

		ReportTemplate settings = getReportSettings();

		// The owner prepares the output file when this section is constructed, before any header
		// is written.
		writer = ReportUtils.openReportWriter(this.owner.prepareOutputFile(), settings);
		this.separator = ReportUtils.csvSeparator();
	}

	/*
	 * Write rank items.
	 */
	@Override
	public void addChart(Integer queryId, Integer pageId, AbstractList rankList, JFreeChart chart)
	{
		ReportTemplate settings = getReportSettings();

		if (!visibilityWritten && owner.getItems() != null &&
				settings.getVisibilityPosition() == 0)
		{
			visibilityWritten = true;
			writer.println();
			ReportUtils.writeRecords(owner.getItems(), settings, writer, separator);
			writer.println();
		}

		boolean hasRows = ((rankList != null) && (rankList.size() != 0));

		Query query = getReportSettings().getQuery(queryId.intValue());
		String queryStr = Application.GetQueryPrintableDisplay(query);
		// A null or empty list writes nothing for the pair: no legend, no query line and no blank
		// line.
		if (hasRows)
		{
			if (!headerWritten)
			{
				ReportUtils.writeLegend(writer, getReportSettings(), separator);
				headerWritten = true;
			}

			String engine;
			String rowStr;
			RankData rankData;
			String comp = null;

			SearchEngineRegistry reg = SearchEngineRegistry.getInstance();

			for(Iterator<RankData> it = rankList.iterator(); it.hasNext(); )
			{
				rankData = it.next();
				engine = reg.getDisplayNameById(rankData.GetSEId());

				// The competition text is computed only in no-results mode; otherwise comp stays
				// null for every row.
				if (settings.isNoResults())
					comp = settings.getCompetition(rankData.GetSEId(), queryId.intValue()).toString();

				int [] columns = settings.getSelectedColumns();
				// Each field is CSV-escaped and followed by the separator, so every line ends with
				// one. With separator s, three columns give a s b s c s.
				for (int i=0; i < columns.length; i++)
				{
					rowStr = ReportUtils.formatRankCellWithPrefix(settings, columns[i], rankData, queryStr, engine, comp);
					writer.print(ReportHtmlHelper.csvEscape(rowStr) + separator);
				}
				writer.println();
			}
		}
	}

	/*
	 * Add header.
	 */
	public void AddHeader()
	{
		ReportTemplate settings = getReportSettings();

		ReportUtils.writeHeaderText(writer, settings, separator);
		writer.println(ReportUtils.getHeaderLine(settings, separator));

		if (settings instanceof TriggerReportTemplate)
			writer.println(ReportUtils.getFilterDescription((TriggerReportTemplate) settings));

		writer.println();
	}

	/**
	 * Write no data message
	 */
	public void AddNoDataMessage()
	{
		writer.println();
		String strs = ""; //$NON-NLS-1$
		ReportTemplate t = getReportSettings();
		// Without a template the no-data line is empty, framed by blank lines.
		if (t != null)
		{
			strs =
				LocalizedStrings.format(bundle, "report.nodata", t.getDateString(), t.getPrevDateString(), t.getFilterName(), t //$NON-NLS-1$
					.getAllVisibleJoined(), t.getSelectedSeNames(), t.getAllUrlsJoined());
		}

		writer.println(strs);
		writer.println();
	}

	/*
	 * Add footer.
	 */
	public void AddFooter()
	{
		if(owner.isSaveWithoutPrompt())
			ReportUtils.addNoDataMessage(this);

		ReportTemplate settings = getReportSettings();

		// As in the PDF section, the bottom visibility block is skipped in save-without-prompt
		// mode.
		if (!owner.isSaveWithoutPrompt() && owner.getItems() != null &&
				settings.getVisibilityPosition() == 1)
		{
			writer.println();
			ReportUtils.writeRecords(owner.getItems(), settings, writer, separator);
			writer.println();
		}

		ReportUtils.writeFooterText(writer, getReportSettings(), this.separator);
	}

	/*
	 * Close report.
	 */
	public void Close()
	{
		// Closing the writer writes out the remaining text; no section method writes after this.
		writer.close();
	}

	private ReportTemplate getReportSettings()
	{
		return (ReportTemplate) this.owner.getReportSettings();
	}
}
