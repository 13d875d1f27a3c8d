/*
 * Drives the rank-in-time report. It creates the output writer for the template's extension and
 * builds one RankInTimeReport section per engine and query pair. Through writeRankRows, it loads
 * each section's rank rows into a DailyRankChart and hands the dates, rows and chart to the
 * writer. For every section, setRows is called on the writer before addChart; the HTML and text
 * writers rely on this because they read the dates while writing rows. One DailyRankChart, built
 * on first use or taken from reportData, serves all sections.
 */
package com.evdevel.awebrank.reports.export3;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.AbstractReportWriter;
import com.evdevel.awebrank.reports.ReportBase2;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.reports.RowsReceiver;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.MultipleDateOutputPanel;
import com.evdevel.awebrank.db.DailyRankChart;
import com.evdevel.project.AbstractProject;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.reports.IReportWriter;
import com.evdevel.reports.ReportSection;
import com.evdevel.util.LocalizedStrings;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Level;

import org.jfree.chart.JFreeChart;

public class RankInTimeReport2 extends ReportBase2 {

    /**
     * Created during instance initialization, after the superclass constructor has run; the
     * constructor's throws clause is what lets this initializer call createWriter. The writer
     * fields below have no initializers, so the instance that createWriter stores in one of them
     * is not reset when their declarations are reached.
     */
    private IReportWriter writer = createWriter();

    private RankInTimeHtmlWriter htmlWriter;
    private RankInTimeTextWriter textWriter;
    private XmlReport listWriter;
    private XmlReport groupedWriter;
    private PdfDocumentWriter tableWriter;
    private RankInTimeExcelWriter summaryWriter;
    private ChartWriter chartWriter;

    private DailyRankChart dataSet;


	public RankInTimeReport2(AbstractProject project, AbstractReportTemplate settings,
			boolean showDialog) throws IOException, DocumentException {
		super(project, settings, showDialog);
	}

	/**
	 * Maps the template's extension to a writer, creating each writer at most once and caching it
	 * in its field. 0 gives PdfDocumentWriter and 1 gives RankInTimeExcelWriter. 2 gives
	 * RankInTimeHtmlWriter, or an XmlReport when a template file is used. 3 gives
	 * RankInTimeTextWriter, 4 gives ChartWriter and 5 gives XmlReport; any other value gives null.
	 * On failure it logs, calls completeGeneration and returns null.
	 */
	public IReportWriter createWriter()  throws IOException, DocumentException{

         XmlReport writer;
        try {
            switch (getReport().getExtension()) {
            case 0:
                if (tableWriter == null) {
                	tableWriter = new PdfDocumentWriter(this);
                }
                return tableWriter;
            case 1:
            	if(summaryWriter == null) {
            		summaryWriter = new RankInTimeExcelWriter(this);
            	}
            	return summaryWriter;
            case 2:
                if (!getReport().isTemplateFileUsed()) {
                	if (htmlWriter == null) {
                		htmlWriter = new RankInTimeHtmlWriter(this);
                	}
                	return htmlWriter;
                }
                if (groupedWriter == null) {
                    // The flag is true only for an email report that is not zipped.
                    groupedWriter = new XmlReport(this,
                            getReport().isEmail() && !getReport().isZip());
                }

                return groupedWriter;
            case 3:
            	if (textWriter == null) {
            		textWriter = new RankInTimeTextWriter(this);
            	}
                return textWriter;
            case 4:
                if (chartWriter == null) {
                	chartWriter = new ChartWriter(this);
                }

                return chartWriter;
            case 5:
                if (listWriter == null) {
                    listWriter = new XmlReport(this, false);
                }
                // Unlike the other cases, extension 5 leaves the switch and returns through writer
                // below.
                writer = listWriter;
                break;
            default:
                return null;
            }
            return writer;
        } catch (ReportUtils.ColumnWidthException ex) {
            AbstractApplication.log(Level.SEVERE,
                new StringBuilder(LocalizedStrings.getString(
                        AbstractApplication.getResourceBundle(),
                        "text.column.error")).toString());
            completeGeneration();
            return null;
        } catch (Exception ex) {
            AbstractApplication.log(Level.SEVERE,
                    LocalizedStrings.getString(
                    AbstractApplication.getResourceBundle(),
                    "report.error") + " " + getReportSettings().getOutputFilePath(), ex);
            completeGeneration();
            return null;
        }
    }

	/**
	 * Of the section hooks in this class, only createRecordSection builds a section; the matrix,
	 * group, filtered, cross-tab, list, table and buildReport hooks return null.
	 */
	@Override
	public ReportSection createMatrix(Collection cols, Collection rows) {
		return null;
	}

	@Override
	public ReportSection createGroupSection(Object o, Collection colls) {
		return null;
	}

	@Override
	public ReportSection createFilteredSection(Collection colls, Object o) {
		return null;
	}

	@Override
	public ReportSection createCrossTab(Object rowGroup,
			Object colGroup, Object col1, Object col2ToBeIgnored) {
		return null;
	}

	@Override
	public ReportSection createListSection(Object colls, Object rows,
			Collection filtered) {
		return null;
	}

	/**
	 * The argument order depends on grouping. With grouping 0, o1 is the engine id and o2 the
	 * Query; otherwise the two are swapped. Both branches pass the selected pages, which
	 * writeRankRows uses as the row filter.
	 */
	@Override
	public ReportSection createRecordSection(Object o1, Object o2) {
		ArrayList pages = (ArrayList) getReport().getSelectedPages();
		if (getReport().getGrouping() == 0) {
            return new RankInTimeReport(this, (Integer)o1,
                    ((Query)o2).GetID(),
                    pages);
        } else {
            return new RankInTimeReport(this, (Integer)o2,
                    ((Query)o1).GetID(),
                    pages);

        }
	}

	@Override
	public ReportSection createTable(Object rows, Object cols) {
		return null;
	}

	@Override
	public ReportSection buildReport() {
		return null;
	}

    @Override
    public String getReportName() {
        return "Current Rank Report In Time";
    }

    @Override
    public IReportWriter getReportWriter() {
        return writer;
    }

    @Override
    public boolean needsSummaryStep() {
        return false;
    }

    @Override
    public boolean hasFinalStep() {
        return false;
    }

	@Override
	public void initialize() {
		// withOptions is reset on each initialization and set only for an HTML report that uses a
		// template file, from generateReportFile. A transformation failure is logged and leaves it
		// false.
		withOptions = false;

        ReportTemplate settings = getReport();
        if (settings.getExtension() == 2
                && settings.isTemplateFileUsed()) {
            try {
                withOptions = ReportUtils.generateReportFile(settings);
            } catch (Exception ex) {
                AbstractApplication.log(Level.SEVERE,
                        "Transformation error", ex);
            }
        }
	}


	/**
	 * Loads the rank rows for an engine and a query and writes them.
	 *
	 * @param report section being written
     * @param engine search engine id
	 * @param query query id
	 * @param rowFilter rows to include, unless all URLs are reported
	 */
	public void writeRankRows(RankInTimeReport report,
                              Integer engine,
                              Integer query,
                              ArrayList rowFilter) {
        // dataSet is set once and reused for later sections. When reportData is present it
        // supplies the chart, and the loading below is skipped.
        if (dataSet == null) {
            if (reportData == null) {
            	// created only once for each report
            	dataSet = new DailyRankChart((Project)getProject());
                dataSet.createChart(false, "cr.pos",
                        true, getReport().isLegend(),
                        AbstractApplication.getResourceBundle());

                // Rows are ordered by column 0 when sortRows runs.
                MultipleDateOutputPanel.RowComparator comp = new MultipleDateOutputPanel.RowComparator(1);
                comp.setSortColumn(0);
                dataSet.setRowComparator(comp);
            } else {
            	dataSet = (DailyRankChart)reportData;
            }
        }

        if (reportData == null) {
            // A null filter keeps all URLs; otherwise only rows in rowFilter are loaded.
            dataSet.setFiltersWithFilteredRows(query,
            		engine,
                    getReport().isAllUrls()? null : rowFilter);

            dataSet.setConfig(getReport().getMultipleDateTemplate());
            dataSet.load(report);

            dataSet.fillRows(report);

            // The writer must take the dates before addChart below. On a column-width error the
            // section is skipped after logging.
            try {
                ((RowsReceiver)writer).setRows(dataSet.getDays());

            } catch (ReportUtils.ColumnWidthException e) {
                AbstractApplication.log(Level.SEVERE,
                    new StringBuilder(LocalizedStrings.getString(
                            AbstractApplication.getResourceBundle(),
                                                               "text.column.error")).toString());
                return;
            }

            // Sorting and the second filter run after the dates are handed over and before rows
            // are read by addChart.
            dataSet.sortRows();
            dataSet.applyFilter((ReportTemplate)getReportSettings());

            if (getReport().isEnabled()) {
            	dataSet.redrawChart();
            }
        } else {
            // With preloaded reportData, only the dates are handed over; its rows and chart are
            // used as already prepared.
            try {
                ((RowsReceiver)writer).setRows(dataSet.getDays());
            } catch (ReportUtils.ColumnWidthException e) {
                AbstractApplication.log(Level.SEVERE,
                    new StringBuilder(LocalizedStrings.getString(
                            AbstractApplication.getResourceBundle(),
                                                               "text.column.error")).toString());
                return;
            }

        }

        // A section is written only when shouldShowNoData accepts the rows and chart.
        if (ReportUtils.shouldShowNoData(getReport(), dataSet.getFilteredRows(),
                dataSet.getChart().getChart()))
        {
            // The chart is passed only when charts are enabled and it is not empty. The rows
            // become null when hide-data is enabled, which makes the HTML writer add no tables.
            JFreeChart chart = getReport().isCharts() ? dataSet.getChart().
                    getChart() : null;
            // do not draw empty charts
            if (chart != null && ReportUtils.isChartEmpty(chart)) {
                chart = null;
            }
            ((AbstractReportWriter)writer).addChart(engine,
                                                        query,
                                                        getReport().isHideDataEnabled()
                                                          ? null : dataSet.getFilteredRows(),
                                                        chart);
            // Clearing saveWithoutPrompt records that a section was written; the text writer's
            // AddFooter adds its no-data message only when report.isSaveWithoutPrompt() is true.
            saveWithoutPrompt = false;
        }

	}
}
