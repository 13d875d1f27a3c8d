/*
 * Builds a search engine rank report over time, with one output writer whose format is chosen from
 * the report's extension code when the report is constructed. Record sections are built for each
 * query and page pair, and each section feeds fillReport. fillReport keeps a single chart data set
 * in a field and reuses it on later calls, or adopts reportData when that is set. Each call
 * filters and sorts the set's rows, gives the set's days to the writer, and adds the chart and
 * rows to the writer. Most other section factory methods return null.
 */
package com.evdevel.awebrank.reports.output;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.SearchEngineRankChart;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.AbstractReportWriter;
import com.evdevel.awebrank.reports.ReportBase2;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.reports.RowsReceiver;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.MultipleDateOutputPanel;
import com.evdevel.awebrank.ui.SearchEngineReportPanel;
import com.evdevel.project.AbstractProject;
import com.evdevel.reports.IReportWriter;
import com.evdevel.reports.ReportSection;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.util.LocalizedStrings;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Level;

import org.jfree.chart.JFreeChart;

public class SearchEngineRankTimeReport extends ReportBase2 {

	/**
	 * Set once by the constructor. fillReport casts it to RowsReceiver and to
	 * AbstractReportWriter, so the chosen writer must support both.
	 */
	private IReportWriter reportWriter;

	private SearchEngineRankHtmlSection tableWriter;

	private SearchEngineRankTextWriter pieWriter;

	private ReportWriter chartWriter;

	private PdfReportBuilder chartWriterB;

	private ExcelReport gridWriter;

	private TextReport textWriter;

	private ReportWriter summaryWriter;

	/**
	 * Created on the first fillReport call, or taken from reportData, and then shared by every
	 * later section.
	 */
	private SearchEngineRankChart dataSet;

	/**
	 * Built on the first filled section and reused after that, so every section is sorted with the
	 * same comparator.
	 */
	private SearchEngineReportPanel.SortByEngineEntry outputOptions;

	public SearchEngineRankTimeReport(AbstractProject project,
			AbstractReportTemplate reportSettings, boolean setAsAbstractProjectDefault) throws IOException,
			DocumentException {
		super(project, reportSettings, setAsAbstractProjectDefault);
		// May be null when the extension code is unknown or when writer creation throws.
		reportWriter = createReportWriter();
	}

	public IReportWriter createReportWriter() throws IOException,
			DocumentException {
		// Each extension code maps to its own lazily created writer, so repeated calls return the
		// same instance. For example, code 2 without a template file gives the HTML section
		// writer, and with a template file it gives a ReportWriter.
		try {
			// one writer per output format, created on first use
			switch (this.getReport().getExtension()) {
			case 0: {
				if (chartWriterB == null) {
					chartWriterB = new PdfReportBuilder(this);
				}
				return chartWriterB;
			}
			case 1: {
				if (gridWriter == null) {
					gridWriter = new ExcelReport(this);
				}
				return gridWriter;
			}
			case 2: {
				if (!this.getReport().isTemplateFileUsed()) {
					if (tableWriter == null) {
						tableWriter = new SearchEngineRankHtmlSection(this);
					}
					return tableWriter;
				}
				if (summaryWriter == null) {
					// The flag is true only when the report is emailed and not zipped.
					summaryWriter = new ReportWriter(this, this.getReport()
							.isEmail() && !this.getReport().isZip());
				}
				return summaryWriter;
			}
			case 5: {
				if (chartWriter == null) {
					chartWriter = new ReportWriter(this, false);
				}
				return chartWriter;
			}
			case 3: {
				if (pieWriter == null) {
					pieWriter = new SearchEngineRankTextWriter(this);
				}
				return pieWriter;
			}
			case 4: {
				if (textWriter == null) {
					textWriter = new TextReport(this);
				}
				return textWriter;
			}
			// Any code other than 0 to 5 yields no writer.
			default:
				return null;
			}
		} catch (ReportUtils.ColumnWidthException e) {
			AbstractApplication.log(Level.SEVERE, LocalizedStrings.getString(
					AbstractApplication.getResourceBundle(), "text.column.error"));
			completeGeneration();
			return null;
		} catch (Exception e) {
			AbstractApplication.log(Level.SEVERE, LocalizedStrings.getString(
					AbstractApplication.getResourceBundle(), "report.error") + " "
					+ getReportSettings().getTemplateName(), e);
			completeGeneration();
			return null;
		}
	}

	@Override
	public ReportSection createGroupSection(Object filterId, Collection row) {
		return null;
	}

	@Override
	public ReportSection createListSection(Object filter, Object section,
			Collection row) {
		return null;
	}

	@Override
	public ReportSection createMatrix(Collection dataMatrix,
			Collection fullMatrix) {
		return null;
	}

	@Override
	public ReportSection createFilteredSection(Collection row, Object filter) {
		return null;
	}

	@Override
	public ReportSection buildReport() {
		return null;
	}

	@Override
	public ReportSection createRecordSection(Object section1, Object section2) {
		// The cast assumes the selected engines are held in an ArrayList.
		ArrayList engines = (ArrayList) getReport().getSelectedSes();

		// the order of query and page depends on the report grouping
		if (getReport().getGrouping() == 1) {
			// With grouping 1, section1 is the Query and section2 is the DomainPage. Any other
			// grouping swaps them.
			return new SearchEngineRankSection(this, ((Query) section1).GetID(),
					((DomainPage) section2).GetId(), engines);
		} else {
			return new SearchEngineRankSection(this, ((Query) section2).GetID(),
					((DomainPage) section1).GetId(), engines);
		}
	}

	@Override
	public ReportSection createCrossTab(Object section1, Object section2,
			Object section3, Object section4) {
		return null;
	}

	@Override
	public ReportSection createTable(Object section1, Object section2) {
		return null;
	}

	@Override
	public void initialize() {
		// Reset on every initialize call. It becomes true only for code 2 with a template file and
		// only if generateReportFile returns true; an exception leaves it false.
		withOptions = false;
		ReportTemplate settings = getReport();
		if (settings.getExtension() == 2
				&& settings.isTemplateFileUsed()) {
			try {
				withOptions = ReportUtils.generateReportFile(settings);
			} catch (Exception e) {
				AbstractApplication.log(Level.SEVERE, "Transformation error", e);
			}
		}
	}

	@Override
	public String getReportName() {
		return "Search Engine Rank Report In Time";
	}

	@Override
	public IReportWriter getReportWriter() {
		return this.reportWriter;
	}

	@Override
	public boolean needsSummaryStep() {
		// No summary pass and, below, no final pass are requested for this report.
		return false;
	}

	@Override
	public boolean hasFinalStep() {
		return false;
	}

	public void fillReport(SearchEngineRankSection referenceTable, Integer keywordsEntry,
			Integer query, ArrayList engines) {
		// On the first call, a new chart is built and sorted on column 0, unless reportData
		// already holds a prepared set.
		if (dataSet == null) {
			if (reportData == null) {
				dataSet = new SearchEngineRankChart((Project) getProject());
				dataSet.createChart(false, "cr.pos", true, getReport()
						.isLegend(),
						AbstractApplication.getResourceBundle());
				MultipleDateOutputPanel.RowComparator cmp = new MultipleDateOutputPanel.RowComparator(2);
				cmp.setSortColumn(0);
				dataSet.setRowComparator(cmp);
			} else {
				dataSet = (SearchEngineRankChart) reportData;
			}
		}
		// Only freshly built data is loaded, filtered and sorted here. Prepared reportData skips
		// straight to handing its days to the writer.
		if (reportData == null) {
			dataSet.setLeadingAndTrailingFilters(keywordsEntry.intValue(),
					getReport().isAllSes() ? null : engines, query.intValue());

			dataSet.setConfig(getReport().getMultipleDateTemplate());
			dataSet.load(referenceTable);
			dataSet.fillRows(referenceTable);
			((RowsReceiver) reportWriter).setRows(dataSet.getDays());
			// Filtered rows and the series copy are reset to the full data before applyFilter, so
			// each section is filtered from unfiltered rows and not from the previous section's
			// result.
			dataSet.getFilteredRows().clear();
			dataSet.getSeriesCopy().clear();
			dataSet.getFilteredRows().addAll(dataSet.getRows());
			dataSet.getSeriesCopy().putAll(dataSet.getSeriesByName());
			dataSet.applyFilter((ReportTemplate) getReportSettings());

			if (outputOptions == null) {
				outputOptions = new SearchEngineReportPanel.SortByEngineEntry(
						2,
						(Project) getProject());
			}
			// This comparator replaces the one set when the chart was built, just before sorting.
			dataSet.setRowComparator(outputOptions);
			dataSet.sortRows();
			if (getReport().isEnabled()) {
				dataSet.redrawChart();
			}
		} else {
			((RowsReceiver) reportWriter).setRows(dataSet.getDays());
		}
		// Output is added only when shouldShowNoData returns true. The chart is dropped when
		// charts are off or it is empty, and the rows are dropped when data hiding is enabled.
		if (ReportUtils.shouldShowNoData(getReport(),
				dataSet.getFilteredRows(), dataSet.getChart().getChart())) {
			JFreeChart currentChart = getReport().isCharts() ? dataSet.getChart()
					.getChart() : null;
			if (currentChart != null && ReportUtils.isChartEmpty(currentChart)) {
				currentChart = null;
			}
			((AbstractReportWriter) reportWriter).addChart(keywordsEntry,
					query, getReport().isHideDataEnabled() ? null : dataSet
							.getFilteredRows(), currentChart);
			// Cleared once content has been added to the writer.
			this.saveWithoutPrompt = false;
		}
	}
}
