/*
 * Writes multiple-date rank rows as fixed-width text pages through a PrintWriter opened on the
 * report's output file. linesOnPage and pageNumber hold the page state across all methods. Query
 * headers, data rows and the footer check them to add blank padding, a page-number line and a
 * project/date line when a page fills. setRows must run before addChart. When there are too many
 * dates, they are split into groups, and each group gets its own headings and a repeat of every
 * row.
 */
package com.evdevel.awebrank.reports.output;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.AbstractReportWriter;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.reports.RowsReceiver;
import com.evdevel.awebrank.reports.TriggerReportTemplate;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.MultipleDateOutputPanel.MultipleDateRow;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;

import java.io.PrintWriter;
import java.util.AbstractList;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import org.jfree.chart.JFreeChart;

public class TextReport extends AbstractReportWriter implements RowsReceiver {

	private ResourceBundle bundle = Application.getResourceBundle();
	private PrintWriter writer;

	private final int lineWidth;

	private static final int COLUMN_WIDTH = 50;

	private final int dataWidth;

	private final int linesPerPage;

	/**
	 * Lines used so far on the current page, compared with linesPerPage to decide when a page
	 * breaks.
	 */
	private int linesOnPage = 0;

	private int pageNumber = 0;

	private int minLineWidth = 30;

	private SearchEngineRankTimeReport reportContext;
	private Vector rows;
	private int columnsPerPage;
	private int lastPageColumns;
	private int pageOffset;

	/**
	 * Throws ColumnWidthException when a line is shorter than minLineWidth characters. The name
	 * and prefix columns each get half of dataWidth, which is the line width left after the
	 * COLUMN_WIDTH given to the date string.
	 */
	TextReport(SearchEngineRankTimeReport r) throws Exception {
		reportContext = r;
		lineWidth = ReportUtils.charactersPerLine(0);
		dataWidth = lineWidth - COLUMN_WIDTH;
		linesPerPage = ReportUtils.linesPerPage(0);
		if (lineWidth < minLineWidth)
			throw new ReportUtils.ColumnWidthException();
		writer = ReportUtils.openReportWriter(reportContext
				.prepareOutputFile(), getReport());
	}

	@Override
	public void addChart(Integer queryId, Integer domainPageId,
			AbstractList data, JFreeChart graph) {
		// Empty data writes nothing at all.
		if (data != null && data.size() != 0) {
			Query q = getReport().getQuery(queryId.intValue());
			DomainPage page = null;

			page = getReport().getDomainPage(domainPageId);
			String pageStr;

			pageStr = (page != null ? page.toString() : "");
			if (isPaginated() == false) {
				writeQueryHeader(pageStr, Application.GetQueryPrintableDisplay(q));
				writeRows(data, pageStr, Application.GetQueryPrintableDisplay(q));
			} else {
				// Ceiling division. For example, 7 dates at 3 per page gives 2 with a remainder,
				// so there are 3 groups at offsets 0, 3 and 6.
				int pages = rows.size() / columnsPerPage;
				if(((float)rows.size()/columnsPerPage) - pages > 0)
					pages++;
				
				for (int j = 0; j < pages; j++) {
					pageOffset = j * columnsPerPage;
					writeQueryTitle(pageStr, Application.GetQueryPrintableDisplay(q), j == (pages - 1));
					writeRowsOnPage(data, pageStr, Application.GetQueryPrintableDisplay(q), j == (pages - 1));
				}
			}

		}
	}

	private void writeRows(AbstractList data, String pageStr, String title) {
		writeRowsOnPage(data, pageStr, title, false);
	}

	private void writeRowsOnPage(AbstractList data, String pageStr, String title, boolean lastPage) {
		for (Iterator i = data.iterator(); i.hasNext();) {
			MultipleDateRow row = (MultipleDateRow) i.next();
			linesOnPage++;
			// Two lines are kept free for the footer. At linesPerPage - 2 the page is closed with
			// its number and a project/date line. The count then restarts at 2, and the repeated
			// query headings add 4 more.
			if (linesOnPage == linesPerPage - 2) {
				pageNumber++;
				writer.println();
				writer.println(ReportUtils.padString(LocalizedStrings.getString(bundle,
						"cr.pg") + " " + pageNumber, lineWidth,
						2));
				writer.println();
				writer.println(ReportUtils.formatPaddedValue(
						lineWidth,
						LocalizedStrings.getString(bundle, "prj.project") + " "
								+ getProject().getProjectName(),
						COLUMN_WIDTH, 0)
						+ ReportUtils
								.formatPaddedValue(
										lineWidth,
										Application
												.GetDateFormatter()
												.formatWithDateFormat(
														new JulianDay(
																getReport()
																		.getDateId())
																.GetGregorianDate()),
										COLUMN_WIDTH, 1));

				linesOnPage = 2;
				writeQueryHeader(pageStr, title);
			}
			writer.print(ReportUtils.padString(row.name, dataWidth / 2,
					0));
			writer.print(ReportUtils.padString(row.prefix, dataWidth / 2,
					0));
			StringBuffer sb = new StringBuffer();
			int start = 0;
			int end = 0;
			if (isPaginated()) {
				start = pageOffset;
				if(lastPage) 
					end = Math.min(pageOffset + lastPageColumns, rows.size());
				else 
					end = Math.min(pageOffset + columnsPerPage, rows.size());
			}
			else {
				start = 0;
				end = rows.size();
			}
			for (int j = start; j < end; j++) {
				float width = 0f;
				// Width per date is COLUMN_WIDTH as a share of lineWidth, times 100, split over
				// this group's columns. For example, lineWidth 100 with 3 columns gives 50 / 100 *
				// 100 / 3 ≈ 16.7.
				width = ((float) COLUMN_WIDTH / lineWidth) * 100
						/ (isPaginated() == false ? rows.size() : (lastPage ? lastPageColumns : columnsPerPage));

				int position = row.getPosition(j);
				// With isMultipleDateNotMatch set, a position of -3 prints as blank padding of the
				// same width.
				boolean hideIndex = ReportPreferencesPanel
						.isMultipleDateNotMatch()
						&& position == -3;
				if (AbstractApplication.ShowChangeInMultipleDatePrintable() == false) {
					sb.append(ReportUtils
							.formatPaddedValue(lineWidth, hideIndex ? "" : ReportUtils
									.formatIndex(row.positions[j]), width,
									2));
				} else {
					int currentPosition = row.positions[j];
					// -2 means there is no earlier date. After a page split, j - 1 still points to
					// the previous date in the full list.
					int previousPosition = j > 0 ? row.positions[j - 1] : -2;
					sb
							.append(ReportUtils
									.formatPaddedValue(lineWidth, hideIndex ? "" : ReportUtils
											.formatPositionChange(
													currentPosition,
													previousPosition,
													getReport()), width,
											2));
				}

			}
			writer.println(ReportUtils.padString(sb.toString(), COLUMN_WIDTH,
					1));
		}

	}

	public void AddHeader() {
		ReportTemplate report = getReport();
		ReportUtils.writeCompanyHeader(writer, report, lineWidth);
		ReportUtils.printHeader(report, writer, lineWidth);
		// The filter description adds one more line to the page count.
		if (report instanceof TriggerReportTemplate) {
			writer.println(ReportUtils.padString(ReportUtils
					.getFilterDescription((TriggerReportTemplate) report),
					lineWidth, 2));
			linesOnPage = 4;
		} else
			linesOnPage = 3;

	}

	public void AddNoDataMessage() {
		writer.println();
		String header = "";
		String filterMessage = ReportUtils
				.filterSummaryText(getReport());
		writer.println(filterMessage);
		writer.println();
	}

	public void AddFooter() {
		ReportTemplate report = getReport();

		if (reportContext.isSaveWithoutPrompt()) {
			ReportUtils.addNoDataMessage(this);
		}
		
		ReportUtils.writeSignatureLines(writer, report, lineWidth);

		// The post-increment pads blank lines until only the footer's two lines remain on the
		// page.
		while (linesOnPage++ < linesPerPage - 2)
			writer.println();

		writer.println(ReportUtils.padString(LocalizedStrings.getString(bundle,
				"cr.pg") + " " + ++pageNumber, lineWidth,
				2));

		writer.println();
	}

	public void Close() {
		writer.close();
	}

	private void writeQueryHeader(String pageStr, String title) {
		writeQueryTitle(pageStr, title, false);

	}

	private void writeQueryTitle(String pageStr, String title, boolean lastPage) {
		// When the 4 header lines plus a few rows would not fit, the page is finished first. For
		// example, linesPerPage 60 with linesOnPage 53 gives 59 >= 59, so 5 blank lines, the page
		// number and the project/date line follow, and the count restarts at 1.
		if (linesOnPage + 6 >= linesPerPage - 1) {
			// write some empty lines
			int toWrite = linesPerPage - linesOnPage - 2;
			if (toWrite >= 0) {
				int i = 0;
				while (i < toWrite) {
					writer.println();
					i++;
				}
				// write footer
				pageNumber++;
				writer.println(ReportUtils.padString(LocalizedStrings.getString(
						bundle, "cr.pg")
						+ " " + pageNumber, lineWidth,
						2));
				writer.println();
				writer.println(ReportUtils
						.formatPaddedValue(lineWidth, LocalizedStrings.getString(
								bundle, "prj.project")
								+ " " + getProject().getProjectName(),
								COLUMN_WIDTH, 0)
						+ ReportUtils
								.formatPaddedValue(
										lineWidth,
										Application
												.GetDateFormatter()
												.formatWithDateFormat(
														new JulianDay(
																getReport()
																		.getDateId())
																.GetGregorianDate()),
										COLUMN_WIDTH, 1));
				linesOnPage = 1;
			}
		}

		/* write the query header */
		writer.println();
		writer.println(ReportUtils.formatPaddedValue(lineWidth, pageStr,
				COLUMN_WIDTH, 0)
				+ ReportUtils.formatPaddedValue(lineWidth, title,
						COLUMN_WIDTH, 1));
		writer.println();

		/* write the column headings */
		writer.print(ReportUtils.padString(LocalizedStrings.getString(bundle,
				"query.title"), dataWidth / 2, 0));
		writer.print(ReportUtils.padString(LocalizedStrings.getString(bundle,
				"cr.url"), dataWidth / 2, 0));
		StringBuffer sb = new StringBuffer();
		int start = 0;
		int end = 0;
		if (isPaginated()) {
			start = pageOffset;
			if(lastPage) 
				end = Math.min(pageOffset + lastPageColumns, rows.size());
			else 
				end = Math.min(pageOffset + columnsPerPage, rows.size());
		}
		else {
			start = 0;
			end = rows.size();
		}
		for (int j = start; j < end; j++) {
			float width = 0f;
			width = ((float) COLUMN_WIDTH / lineWidth) * 100;

			int columns = isPaginated() == false ? rows.size() : (lastPage  ? lastPageColumns : columnsPerPage);
			sb.append(ReportUtils.formatPaddedValue(lineWidth, ReportUtils
					.formatDate(getReport(), (JulianDay) rows.get(j)),
					width / columns, 2));
		}
		writer.println(ReportUtils.padString(sb.toString(), COLUMN_WIDTH,
				1));
		// Counts four lines: blank, title, blank and headings.
		linesOnPage += 4;
	}

	private ReportTemplate getReport() {
		return (ReportTemplate) reportContext.getReportSettings();
	}

	private Project getProject() {
		return (Project) reportContext.getProject();
	}

	private boolean isPaginated() {
		return columnsPerPage > 0;
	}

	/**
	 * Paginates once 50 / dates is 14 or less, that is from 4 dates, at 50 / 14 = 3 per page.
	 * lastPageColumns = (n - 1) % 3 + 1, so 7 dates gives 1 and 6 gives 3. An empty list divides
	 * to infinity and stays unpaginated.
	 */
	public void setRows(Vector rows) {
		this.rows = rows;
		
		int pageWidth = COLUMN_WIDTH;
		int minColumnWidth = 14;
		if (pageWidth < minColumnWidth) {
			throw new ReportUtils.ColumnWidthException();
		}
		if(pageWidth /(float)this.rows.size() <= minColumnWidth)
			columnsPerPage = pageWidth / minColumnWidth;

		if(columnsPerPage != 0)
			lastPageColumns = (this.rows.size() - 1) % columnsPerPage + 1;
		else
			lastPageColumns = this.rows.size();
	}

}
