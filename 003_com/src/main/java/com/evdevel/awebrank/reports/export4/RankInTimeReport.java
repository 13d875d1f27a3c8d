/*
 * Drives the keyword rank-in-time report. It picks one output writer from the template's extension
 * code, builds `RankInTimeSection` objects from engine/page pairs, and for each section fills a
 * `KeywordRankChart` with rank history before passing rows and chart to the writer. Sections call
 * back into `writeSection` from their `prepare` method. `writeSection` always passes the day
 * columns through `RowsReceiver.setRows` before calling `addChart`, which `HtmlReportWriter` needs
 * for its column headers. When preloaded `reportData` exists, that chart object is reused instead
 * of being loaded per section.
 */
package com.evdevel.awebrank.reports.export4;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.KeywordRankChart;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.AbstractReportWriter;
import com.evdevel.awebrank.reports.ReportBase2;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.reports.RowsReceiver;
import com.evdevel.awebrank.ui.MultipleDateOutputPanel;
import com.evdevel.awebrank.ui.QueryRankOutputPanel;
import com.evdevel.project.AbstractProject;
import com.evdevel.reports.IReportWriter;
import com.evdevel.reports.ReportSection;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.util.LocalizedStrings;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;
import java.util.logging.Level;

import org.jfree.chart.JFreeChart;

public class RankInTimeReport extends ReportBase2 {

    /**
     * Created once in the constructor and returned by `getReportWriter`; it is null if creation
     * failed or the extension code is unknown.
     */
    private IReportWriter reportWriter;

    /**
     * Each format's writer is cached in its own field, so repeated calls to `createReportWriter`
     * return the same instance.
     */
    private KeywordRankInTimeHtmlReport textWriter;
    private ExcelReportWriter gridWriter;
    private PdfReport csvWriter;
    private KeywordRankInTimeTextReport pdfWriter;
    private HtmlReportWriter xmlReportWriter;
    private TextReportWriter excelWriter;
    private HtmlReportWriter htmlXmlWriter;
    /**
     * Created on the first `writeSection` call and then reused for every later section.
     */
    private KeywordRankChart rankData;
    private QueryRankOutputPanel.QueryOrderEntry summaryOptions;

    public RankInTimeReport(AbstractProject project,
                            AbstractReportTemplate settings,
                            boolean withOptions)
        throws IOException, DocumentException {

        super(project, settings, withOptions);

        reportWriter = createReportWriter();
    }

    public IReportWriter createReportWriter() throws
        IOException, DocumentException {
        try {
            // Extension codes: 0 `PdfReport`, 1 `ExcelReportWriter`, 2 HTML, 3
            // `KeywordRankInTimeTextReport`, 4 `TextReportWriter`, 5 `HtmlReportWriter` without
            // extended XML.
            switch ( getReport().getExtension() ) {
            case 0:
                if (csvWriter == null) {
                    csvWriter = new PdfReport(this);
                }
                return csvWriter;
            case 1:
                if (gridWriter == null) {
                    gridWriter = new ExcelReportWriter(this);
                }
                return gridWriter;
            case 2:
                // HTML without a template file uses `KeywordRankInTimeHtmlReport`. With a template
                // file, it uses `HtmlReportWriter`, whose second XML file is enabled only for
                // emailed, unzipped reports.
                if (!getReport().isTemplateFileUsed()) {
                    if (textWriter == null) {
                        textWriter = new KeywordRankInTimeHtmlReport(this);
                    }
                    return textWriter;
                } else {
                    if (htmlXmlWriter == null) {
                        htmlXmlWriter = new HtmlReportWriter(this, getReport().isEmail() && !getReport().isZip());
                    }
                    return htmlXmlWriter;
                }
            case 3:
                if (pdfWriter == null) {
                    pdfWriter = new KeywordRankInTimeTextReport(this);
                }
                return pdfWriter;
            case 4:
                if (excelWriter == null) {
                    excelWriter = new TextReportWriter(this);
                }
                return excelWriter;
            case 5:
                if (xmlReportWriter == null) {
                    xmlReportWriter = new HtmlReportWriter(this, false);
                }
                return xmlReportWriter;
            }
        } catch (ReportUtils.ColumnWidthException wex) {
            AbstractApplication.log(Level.SEVERE,
                                     LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                                                              "text.column.error"));
            completeGeneration();
        } catch (Exception ex) {
            AbstractApplication.log(Level.SEVERE,
                                     LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                                                              "report.error") +
                                     " " +
                                     getReportSettings().getOutputFilePath(),
                                     ex);
            completeGeneration();
        }

        return null;
    }

    @Override
    public ReportSection createGroupSection(Object val, Collection colDefs) {
        return null;
    }

    @Override
    public ReportSection createListSection(Object val1, Object val2,
                                           Collection colDefs) {
        return null;
    }

    @Override
    public ReportSection createMatrix(Collection definitionSets,
                                      Collection columnDefs) {
        return null;
    }

    @Override
    public ReportSection createFilteredSection(Collection groupings,
                                               Object tableDef) {
        return null;
    }

    @Override
    public ReportSection buildReport() {
        return null;
    }

    @Override
    public ReportSection createRecordSection(Object first, Object second) {
        // Grouping 0 passes the engine id first and the page second; other groupings swap them.
        // Either way, the section receives the engine id and the page's id in fixed order.
        ArrayList keywordList = (ArrayList)getReport().getFilteredQueries();
        if (getReport().getGrouping() == 0) {
            return new RankInTimeSection(this, (Integer)first,
                                         ( (DomainPage)second).GetId(), 
                                         keywordList);
        }
        else {
            return new RankInTimeSection(this, (Integer)second,
                                         ( (DomainPage)first).GetId(),
                                         keywordList);
        }
    }

    @Override
    public ReportSection createCrossTab(Object query, Object engine,
                                        Object option, Object initData) {
        return null;
    }

    @Override
    public ReportSection createTable(Object reportData, Object initData) {
        return null;
    }

    @Override
    public void initialize() {
        // `withOptions` stays false unless a template-based HTML report successfully produces its
        // report file. A transformation error is logged and leaves it false.
        withOptions = false;
        ReportTemplate report = getReport();
        if (report.getExtension() == 2 &&
            report.isTemplateFileUsed()) {
            try {
                withOptions = ReportUtils.generateReportFile(report);
            } catch (Exception ex) {
                AbstractApplication.log(Level.SEVERE, "Transformation error", ex);
            }
        }
    }

    @Override
    public String getReportName() {
        return "Keyword Rank Report In Time";
    }

    @Override
    public IReportWriter getReportWriter() {
        return reportWriter;
    }

    @Override
    public boolean needsSummaryStep() {
        return false;
    }

    @Override
    public boolean hasFinalStep() {
        return false;
    }

    /**
     * Loads or reuses the rank data for one engine/page section and sends it to the writer; rows
     * and chart are written only when `ReportUtils.shouldShowNoData` returns true.
     */
    public void writeSection(RankInTimeSection section, ArrayList keywordList,
                             Integer engineId, Integer pageId){
        if (rankData == null) {
            if (reportData == null) {
                rankData = new KeywordRankChart( (Project) getProject());

                // The new chart starts with a row comparator on column 0; this comparator is
                // replaced by `summaryOptions` once the data is filtered.
                rankData.createChart(false, "cr.pos", true,
                                     getReport().isLegend(), AbstractApplication.getResourceBundle());
                MultipleDateOutputPanel.RowComparator rowComparator =
                    new MultipleDateOutputPanel.RowComparator(2);
                rowComparator.setSortColumn(0);
                rankData.setRowComparator(rowComparator);
            }
            else {
                rankData = (KeywordRankChart) reportData;
            }
        }
        if (reportData == null) {
            Vector definitions  = new Vector();
            definitions.add(pageId);
            // Without preloaded data, filters are set for this engine and a single page, and
            // keywords are limited to the section's list unless all queries are selected.
            rankData.setLeadingAndTrailingFiltersFromLists( getReport().isAllQueries() ?
                                                           null :
                                                           keywordList,
                                                           engineId.intValue(),
                                                           definitions);
            rankData.setConfig(getReport().getMultipleDateTemplate());
            rankData.load(section);
            rankData.fillRows(section);
            ((RowsReceiver)reportWriter).setRows(rankData.getDays());
            // The filtered rows and series copy are rebuilt from the full data before
            // `applyFilter`, so each section filters from its own complete rows rather than a
            // previous section's result.
            rankData.getFilteredRows().clear();
            rankData.getSeriesCopy().clear();
            rankData.getFilteredRows().addAll(rankData.getRows());
            rankData.getSeriesCopy().putAll(rankData.getSeriesByName());

            rankData.applyFilter( (ReportTemplate) getReportSettings());
            // The sort comparator is built once and reused for every section.
            if (summaryOptions == null) {
                summaryOptions = new QueryRankOutputPanel.QueryOrderEntry(2,
                    (Project) getProject());
            }
            rankData.setRowComparator(summaryOptions);
            rankData.sortRows();
            if (getReport().isEnabled()) {
                rankData.redrawChart();
            }
        } else {
            ((RowsReceiver)reportWriter).setRows(rankData.getDays());
        }
        if (ReportUtils.shouldShowNoData(getReport(),
                rankData.getFilteredRows(),
                rankData.getChart().getChart())) {

            // The chart is dropped when charts are disabled or the chart is empty. Rows are passed
            // as null when data hiding is enabled, which makes the writer skip the item tables.
            JFreeChart chart = getReport().isCharts() ? rankData.getChart().getChart() : null;
            if (chart != null && ReportUtils.isChartEmpty(chart)) {
                chart = null;
            }
            ((AbstractReportWriter)reportWriter).addChart(
                                engineId,
                                pageId,
                                getReport().isHideDataEnabled() ? null : rankData.getFilteredRows(),
                                chart);
            // Once a section has been written, `saveWithoutPrompt` is false, so the HTML footer
            // closes the open group instead of writing the no-data message.
            this.saveWithoutPrompt = false;
       }


    }

}
