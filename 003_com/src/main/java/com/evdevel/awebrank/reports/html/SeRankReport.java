/*
 * Builds a search-engine rank report from a project and report template. The constructor turns the
 * template's sort setting into a RankComparator key and direction, then picks and caches an output
 * writer by the template's extension code. createRecordSection pairs a query with a domain page as
 * a SearchEngineRankSection; every other section factory here returns null. writeRankRows fetches
 * or reuses rank rows, filters and sorts them, may build a chart, and passes both to the writer
 * chosen in createWriter.
 */
package com.evdevel.awebrank.reports.html;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.RankComparator;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.AbstractReportWriter;
import com.evdevel.awebrank.reports.ReportBase2;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.reports.TriggerReportTemplate;
import com.evdevel.awebrank.reports.excel.VisibilityReport;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.reports.serank.SERankChart;
import com.evdevel.project.AbstractProject;
import com.evdevel.reports.IReportWriter;
import com.evdevel.reports.ReportSection;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.util.LocalizedStrings;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ResourceBundle;
import java.util.logging.Level;

public class SeRankReport extends ReportBase2 {
	/**
	 * Resolved once at class load from the AbstractApplication bundle, while runtime messages
	 * below come from the Application bundle.
	 */
	private static final String reportName = LocalizedStrings.format(
		AbstractApplication.getResourceBundle(), "report.se.rank");
	private ResourceBundle messages =
		Application.getResourceBundle();
	/**
	 * Sort key and direction are fixed in the constructor; the project is set only in
	 * writeRankRows, just before sorting.
	 */
	private RankComparator dataSorter = new RankComparator();
	private IReportWriter writer;
	private SearchEngineRankSection2 pdfWriter;
	private PdfRankSection summaryWriter;
	/**
	 * Each cached writer is created at most once per instance by createWriter and then returned
	 * again on later calls.
	 */
	private ExcelReport chartWriter;
	private TextRankSection htmlWriter;
	private TextReport csvWriter;
	private HtmlReportWriter transformWriter;

	public SeRankReport(AbstractProject p, AbstractReportTemplate settings, boolean runNow)
		throws IOException, DocumentException {
		super(p, settings, runNow);
		// The cast assumes the settings are a ReportTemplate; any other template type throws
		// ClassCastException here.
		int order = ((ReportTemplate) settings).getSeSort();
		// orders 0/1 sort by best domain rank, the others by rank
		if (order != 0 && order != 1) {
			// Example: order 2 pushes key 1 with ascending false, order 3 pushes key 1 ascending;
			// order 0 pushes key 6 descending, order 1 key 6 ascending.
			dataSorter.push(1);
			dataSorter.setAscending(!(order == 2));
		}
		else {
			dataSorter.push(6);
			dataSorter.setAscending(!(order == 0));
		}
		// Runs after super so getReport is available; the writer may be null if createWriter
		// logged an error.
		writer = createWriter();
	}

	@Override
	public String getReportName() {
		return reportName;
	}

	@Override
	public boolean needsSummaryStep() {
		return false;
	}

	@Override
	public void onStart() {
		// The no-data entry is logged for saved-without-prompt runs only, never for trigger
		// templates.
		if (isSaveWithoutPrompt() && !(getReportSettings() instanceof TriggerReportTemplate)) {
			ReportUtils.logNoDataReport((Project) getProject(), (ReportTemplate) getReportSettings());
		}
	}

	@Override
	public ReportSection buildReport() {
		return null;
	}

	@Override
	public boolean hasFinalStep() {
		return false;
	}

	@Override
	public ReportSection createTable(Object param1, Object param2) {
		return null;
	}

	@Override
	public ReportSection createRecordSection(Object first, Object second) {
		// Grouping 1 means first is the Query and second the DomainPage; any other grouping
		// expects them swapped, otherwise the casts fail.
		ArrayList domains = (ArrayList) getReport().getSelectedPages();
		if (getReport().getGrouping() == 1)
			return new SearchEngineRankSection(this,
				((Query) first).GetID(), ((DomainPage) second).GetId(), domains);
		else
			return new SearchEngineRankSection(this,
				((Query) second).GetID(), ((DomainPage) first).GetId(), domains);
	}

	@Override
	public ReportSection createCrossTab(Object rowsCondition,
		Object columnsCondition, Object valueType, Object evaluationExpr) {
		return null;
	}

	@Override
	public ReportSection createMatrix(Collection rows, Collection columns) {
		return null;
	}

	@Override
	public ReportSection createFilteredSection(Collection data,
											   Object expressions) {
		return null;
	}

	@Override
	public ReportSection createGroupSection(Object location, Collection data) {
		return null;
	}

	@Override
	public ReportSection createListSection(Object detailLocation,
		Object attributeLocation, Collection data) {
		return null;
	}

	@Override
	public IReportWriter getReportWriter() {
		return writer;
	}

	/**
	 * Maps extension codes 0 to 5 to writers; an unknown code falls through and returns null. IO
	 * and document errors propagate to the caller, while column width and other errors are logged,
	 * end generation and return null.
	 */
	public IReportWriter createWriter() throws IOException,
		DocumentException {
		try {
			switch (getReport().getExtension()) {
				case 0:
					if (summaryWriter == null) {
						summaryWriter = new PdfRankSection(this);
					}
					return summaryWriter;
				case 1:
					if (chartWriter == null) {
						chartWriter = new ExcelReport(this);
					}
					return chartWriter;
				case 2:
					if (!getReport().isTemplateFileUsed()) {
						if (pdfWriter == null) {
							pdfWriter = new SearchEngineRankSection2(this);
						}
						return pdfWriter;
					}
					// Codes 2 and 5 share transformWriter, so whichever creates it first fixes its
					// email flag for later calls.
					if (transformWriter == null) {
						transformWriter = new HtmlReportWriter(this,
							getReport().isEmail() && !getReport().isZip());
					}
					return transformWriter;
				case 3:
					if (htmlWriter == null) {
						htmlWriter = new TextRankSection(this);
					}
					return htmlWriter;
				case 4:
					if (csvWriter == null) {
						csvWriter = new TextReport(this);
					}
					return csvWriter;
				case 5:
					if (transformWriter == null) {
						transformWriter = new HtmlReportWriter(this, false);
					}
					return transformWriter;
			}
		} catch (IOException ioe) {
			throw ioe;
		} catch (DocumentException de) {
			throw de;
		} catch (ReportUtils.ColumnWidthException cwe) {
			AbstractApplication.log(Level.SEVERE,
				LocalizedStrings.format(messages, "text.column.error"));
			completeGeneration();
			return null;
		} catch (Exception ex) {
			AbstractApplication.log(Level.SEVERE,
				LocalizedStrings.format(messages, "report.error")
					+ " " + getReportSettings().getOutputFilePath(), ex);
			completeGeneration();
			return null;
		}
		return null;
	}

	@Override
	public void initialize() {
		// Reset first so a failed or skipped template generation leaves options off.
		withOptions = false;
		ReportTemplate settings = getReport();
		if (settings.getExtension() == 2 && settings.isTemplateFileUsed()) {
			try {
				withOptions = ReportUtils.generateReportFile(settings);
			} catch (Exception ex) {
				AbstractApplication.log(Level.SEVERE, "Transformation error", ex);
			}
		}
	}
	void writeRankRows(ReportSection section, Integer dateId, Integer websiteId, ArrayList queries) {
		// Colour rows are built once and before the argument checks, so they exist even when this
		// call writes nothing.
		if (getReport().isColor() && items == null)
			items = VisibilityReport.buildRows((Project) getProject(), getReport(), section);
		// Without a date, a website or any query there is nothing to fetch or chart.
		if (dateId == null || websiteId == null || queries == null || queries.size() == 0)
			return;
		ReportTemplate report = getReport();
		Project project = (Project) getProject();
        dataSorter.setProject(project);

		AbstractList dataList = null;
		int reportWebsiteId = websiteId.intValue();
		int reportVersionId = dateId.intValue();
		int reportPrevVersionId = report.getDateId();
		// -1 tells GetSERankData that no comparison date is used.
		int comparisonDateId = -1;
		if (getReport().isComparisonEnabled())
			comparisonDateId = report.getPrevDayRef();
		// When all engines are shown, a null query list is passed instead of the given queries.
		boolean showAllQueries = report.isAllSes();
		boolean applyFilter = true;
		// Hidden data with extension 0, 2 or 5 skips fetching, so dataList stays null and only the
		// chart can be written.
		if (getReport().isHideDataEnabled() &&
			(getReport().getExtension() == 2 ||
			getReport().getExtension() == 0 ||
			getReport().getExtension() == 5))
			applyFilter = false;
		if (applyFilter) {
			// Precomputed report data is used as is; fresh data is fetched and filtered only when
			// there is none.
			if (reportData == null) {
				ArrayList list = project.GetSERankData(
					section, showAllQueries ? null : queries,
					reportVersionId,
					reportWebsiteId, reportPrevVersionId, comparisonDateId, getReport().isBestPosWebsite());
				// Trigger templates filter by their own conditions; other templates use the
				// template's filter object.
				if (report instanceof TriggerReportTemplate)
					dataList = ReportUtils.filterRankList((Project) getProject(),
						((TriggerReportTemplate) report).getConditions(), list, section);
				else {
					dataList = ReportUtils.filterList(
						((ReportTemplate) getReportSettings()).getFilterObject(),
						list, project, false);
				}
			}
			else
				dataList = (AbstractList) reportData;
			// A null result from filtering ends the call without writing rows or a chart.
			if (dataList == null) return;
		}
		boolean applyChart = false;
		// Charts apply only to extensions 0, 2 and 5; with hidden data the chart is always built,
		// otherwise the filtered list must be non-empty.
		if (getReport().isCharts() &&
			(getReport().getExtension() == 0 ||
			getReport().getExtension() == 2 ||
			getReport().getExtension() == 5)) {
			if (getReport().isHideDataEnabled())
				applyChart = true;
			else {
				if (applyFilter) {
					if (dataList != null && dataList.size() != 0)
						applyChart = true;
				}
				else
					applyChart = true;
			}
		}
		SERankChart sechart = null;
		if (applyChart) {
			// With report data the chart covers all selected URLs, otherwise only this website.
			if (reportData != null) {
				sechart = new SERankChart((Project) getProject(),
					dateId.intValue(),
					project.GetSelectedURLIds(),
					queries, getReport().getChartFromDate(),
					getReport().getChartToDate(),
					getReport().getChartMin(),
					getReport().getChartMax(),
					getReport().isLegend(), section);
			} else {
				sechart = new SERankChart((Project) getProject(), dateId.intValue(),
					websiteId.intValue(), queries,
					getReport().getChartFromDate(), getReport().getChartToDate(),
					getReport().getChartMin(), getReport().getChartMax(),
					getReport().isLegend(), section);
			}
			// A chart with an unbounded domain is dropped, so the writer receives a null chart.
			if (sechart.isDomainUnbounded())
				sechart = null;
		}
		// Rows and chart are written only when shouldShowNoData returns true for this list and
		// chart.
		if (ReportUtils.shouldShowNoData(getReport(), dataList,
			sechart == null ? null : sechart.getChart())) {
			// Only freshly fetched data is sorted; report data keeps its given order.
			if (dataList != null && reportData == null) {
				// Sorting uses the comparator keys from the constructor and the project set above.
				Collections.sort(dataList, dataSorter);
			}
			// Once content is written, saveWithoutPrompt is cleared before the rows and chart go
			// to the current writer.
			saveWithoutPrompt = false;

			((AbstractReportWriter) getReportWriter()).addChart(
				dateId, websiteId, dataList, sechart == null ? null : sechart.getChart());
		}
	}
}
