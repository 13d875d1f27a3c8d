/*
 * Drives the current-rank report. The constructor picks one output writer from the template's
 * extension code. writeRankRows handles a single page/query pair: it loads, reuses or filters rank
 * rows, sorts them, optionally builds a chart, and passes both to the writer's addChart. State
 * shared across calls includes items (visibility rows, built once), reportData (preloaded rows),
 * the reused rankComparator, and saveWithoutPrompt, which is cleared once a section is written.
 * initialize resets withOptions and recomputes it only for templated HTML output.
 */
package com.evdevel.awebrank.reports.currentrank;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.RankComparator;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.reports.ReportBase2;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.reports.TriggerReportTemplate;
import com.evdevel.awebrank.reports.AbstractReportWriter;
import com.evdevel.awebrank.reports.excel.VisibilityReport;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.reports.currentrank.CurrentRankChart;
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
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.logging.Level;

public class CurrentRankReportSection extends ReportBase2
{
    /**
     * Used only for the localized error messages logged in createReportWriter.
     */
    private ResourceBundle            bundle         = Application
                                                             .getResourceBundle();
    /**
     * One comparator instance is reused for every pair; writeRankRows resets its project and
     * report model before each sort.
     */
    private RankComparator            rankComparator = new RankComparator();

    /**
     * Writer fields are created on demand in createReportWriter, and their null checks make
     * repeated calls for the same extension reuse one instance.
     */
    private RankPdfReport             tableWriter;
    private CurrentRankHtmlSection       htmlWriter;
    private XlsReport                 textWriter;
    private CurrentRankTextSection plainTextWriter;
    private TextReport              xmlWriter;

    /**
     * chartWriter serves extension 2 when a template file is used, and gets true only for email
     * output that is not zipped. chartHtmlWriter serves extension 5 and always gets false.
     */
    private XmlReportWriter           chartWriter;
    private XmlReportWriter           chartHtmlWriter;
    /**
     * Holds whatever createReportWriter returned, which is null for an unknown extension code or
     * after a logged creation error.
     */
    private IReportWriter             reportWriter;

    public CurrentRankReportSection(AbstractProject project,
            AbstractReportTemplate settings, boolean saveWithoutPrompt)
            throws IOException, DocumentException
    {
        super(project, settings, saveWithoutPrompt);

        // Runs after super so the report settings are already available to getReport inside
        // createReportWriter.
        reportWriter = createReportWriter();
    }

    public String getSectionName()
    {
        return "Current Rank Report Section";
    }

    @Override
    public ReportSection buildReport()
    {
        return null;
    }

    @Override
    public String getReportName()
    {

        return LocalizedStrings.format(
                AbstractApplication.getResourceBundle(),
                "report.current.rank");
    }

    @Override
    public void onStart()
    {

        // Applies only to unattended saves; trigger-based templates skip this logging call.
        if (isSaveWithoutPrompt() && !(getReportSettings() instanceof TriggerReportTemplate))
        {
            ReportUtils.logNoDataReport((Project) getProject(),
                    (ReportTemplate) getReportSettings());
        }
    }

    @Override
    public IReportWriter getReportWriter()
    {

        return reportWriter;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.evdevel.awebrank.reports.ReportBase2#createTable(java.lang.
     * Object, java.lang.Object)
     */
    @Override
    public ReportSection createTable(Object pageKey, Object queryKey)
    {

        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.evdevel.awebrank.reports.ReportBase2#createRecordSection(java.lang
     * .Object, java.lang.Object)
     */
    @Override
    public ReportSection createRecordSection(Object pageKey, Object queryKey)
    {

        // The key roles swap with grouping, so RankReportSection always receives the Integer key
        // first and the query ID second. Example: grouping 1, pageKey = Query q, queryKey = 3
        // gives new RankReportSection(this, 3, q.GetID(), tabs). The cast requires
        // getSelectedPages to return an ArrayList.
        ArrayList tabs = (ArrayList) getReport().getSelectedPages();
        if (getReport().getGrouping() == 0)
            return new RankReportSection(this, (Integer) pageKey,
                    ((Query) queryKey).GetID(), tabs);
        else
            return new RankReportSection(this, (Integer) queryKey,
                    ((Query) pageKey).GetID(), tabs);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.evdevel.awebrank.reports.ReportBase2#createCrossTab(java.lang.
     * Object, java.lang.Object, java.lang.Object, java.lang.Object)
     */
    @Override
    public ReportSection createCrossTab(Object colKey, Object rowKey, Object from, Object to)
    {

        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.evdevel.awebrank.reports.ReportBase2#createMatrix(java.util.
     * Collection, java.util.Collection)
     */
    @Override
    public ReportSection createMatrix(Collection s1, Collection s2)
    {

        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.evdevel.awebrank.reports.ReportBase2#createFilteredSection(java.
     * util.Collection, java.lang.Object)
     */
    @Override
    public ReportSection createFilteredSection(Collection coll, Object key)
    {

        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.evdevel.awebrank.reports.ReportBase2#createGroupSection(java.lang
     * .Object, java.util.Collection)
     */
    @Override
    public ReportSection createGroupSection(Object key, Collection collection)
    {

        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.evdevel.awebrank.reports.ReportBase2#createListSection(java.lang.Object
     * , java.lang.Object, java.util.Collection)
     */
    @Override
    public ReportSection createListSection(Object itemName, Object elemName, Collection collection)
    {

        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.evdevel.awebrank.reports.ReportBase2#needsSummaryStep()
     */
    @Override
    public boolean needsSummaryStep()
    {

        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.evdevel.awebrank.reports.ReportBase2#hasFinalStep()
     */
    @Override
    public boolean hasFinalStep()
    {

        return false;
    }

    public ReportSection createSection(Object root, Object a, Object b)
    {

        return null;
    }

    /*
     * Loads, filters and sorts the rank data of one page/query pair and
     * writes it, together with its chart, through the report writer.
     */
    void writeRankRows(ReportSection creator, Integer pageID, Integer queryID, ArrayList seNames)
    {
        // Visibility rows are built at most once per section and are cached in items. This happens
        // before the argument checks, so even a skipped pair can trigger it.
        if (getReport().isVisibility() && items == null)
            items = VisibilityReport.buildRows((Project) getProject(),
                    getReport(), creator);

        // A missing page or query id, or an empty engine list, writes nothing for this pair.
        if (pageID == null || queryID == null || seNames == null
                || seNames.size() == 0)
            return;

        ReportTemplate settings = getReport();
        Project projectSettings = (Project) getProject();
        rankComparator.setProject(projectSettings);

        // The comparator keeps its default order (RankComparator's default sort column) and
        // takes the template's keyword and engine ordering from the report model.
        rankComparator.setReportModel(settings);

        // filterData is false only when hide-data is enabled and the extension is 0, 2 or 5. In
        // that case no rank rows are loaded and data stays null. Example: hide-data on with
        // extension 1 still gives filterData true.
        boolean filterData = !((getReport().isHideDataEnabled() && (getReport().getExtension() == 2 || getReport().getExtension() == 0 || getReport().getExtension() == 5)));
        AbstractList data = null;
        if (filterData)
        {
            // Preloaded reportData is either one list, used as-is for every pair and not sorted
            // here, or a HashMap keyed by SEKeywordUrlDay(true, page, query). A missing map key
            // yields null and ends the pair below.
            if (reportData != null)
            {
                if (reportData instanceof AbstractList)
                {
                    data = (AbstractList) reportData;
                }
                else
                {
                    data = (ArrayList) ((HashMap) reportData)
                            .get(new ProjectStorage.SEKeywordUrlDay(true, pageID.intValue(),
                                    queryID.intValue()));
                }
            }
            else
            {
                // -1 is passed as the previous day when comparison is disabled.
                int prevDay = -1;
                if (getReport().isComparisonEnabled())
                    prevDay = getReport().getPrevDayRef();
                // Passing null instead of seNames asks for rows of all URLs when the template
                // requests them.
                ArrayList history = ((Project) getProject())
                        .GetRankData(creator, pageID.intValue(),
                                queryID.intValue(), getReport().isAllUrls() ? null
                                        : seNames,
                                getReport().getDateId(), prevDay,
                                getReport().isBestPosWebsite(), true, true);

                // Trigger templates filter by their own conditions; other templates filter through
                // the template's filter object.
                if (settings instanceof TriggerReportTemplate)
                    data = ReportUtils.filterRankList((Project) getProject(),
                            ((TriggerReportTemplate) settings).getConditions(),
                            history, creator);
                else
                    data = ReportUtils.filterList(settings.getFilterObject(), history,
                            (Project) getProject(), false);
                // Only freshly loaded and filtered rows are sorted here.
                if (data != null)
                    Collections.sort(data, rankComparator);
            }
            // With filtering on, a null list stops the pair entirely, so neither a chart nor a
            // no-data entry is written.
            if (data == null)
                return; // no data
        }
        boolean shouldAddChart = false;

        // A chart needs charts enabled, extension 0, 2 or 5, and either hide-data on or non-empty
        // rows. Inside that, filtered output still requires non-empty data, while unfiltered
        // output always charts. Example: extension 2 with hide-data on gives filterData false, so
        // shouldAddChart is true with data null.
        if (getReport().isCharts()
                && (getReport().getExtension() == 0
                        || getReport().getExtension() == 2 || getReport()
                        .getExtension() == 5)
                && ((getReport().isHideDataEnabled())
                        || (!getReport().isHideDataEnabled()
                                && data != null && data.size() != 0)))
        {
            if (filterData)
            {
                shouldAddChart = (data != null && data.size() != 0);
            }
            else
                shouldAddChart = true;
        }

        CurrentRankChart rankChart = null;
        if (shouldAddChart)
        {

            rankChart = new CurrentRankChart(
                    (Project) getProject(),
                    pageID.intValue(), queryID.intValue(), seNames, getReport()
                            .getChartFromDate(),
                    getReport().getChartToDate(),
                    getReport().getChartMin(),
                    getReport().getChartMax(),
                    getReport().isLegend(), creator);

            // A chart whose domain is unbounded is dropped, and the pair continues as if no chart
            // existed.
            if (rankChart.isDomainUnbounded())
                rankChart = null;
        }
        // The writer is called only when ReportUtils.shouldShowNoData accepts the data/chart
        // combination. The writer must be a non-null AbstractReportWriter for the cast and call to
        // succeed.
        if (ReportUtils.shouldShowNoData(getReport(), data,
                rankChart == null ? null : rankChart.getChart()))
        {
            saveWithoutPrompt = false;
            ((AbstractReportWriter) getReportWriter()).addChart(
                    pageID, queryID, data,
                    rankChart == null ? null : rankChart.getChart());
        }
    }

    public IReportWriter createReportWriter() throws IOException,
            DocumentException
    {

        IReportWriter documentWriter = null;

        try
        {
            // Maps extension codes to writers. Any code outside 0 to 5 leaves documentWriter null.
            switch (getReport().getExtension())
            {
                case 0:
                    if (tableWriter == null)
                        tableWriter = new RankPdfReport(this);
                    documentWriter = tableWriter;
                    break;
                case 1:
                    if (textWriter == null)
                        textWriter = new XlsReport(this);
                    documentWriter = textWriter;
                    break;
                case 2:
                    // Extension 2 uses the XML writer when a template file is configured;
                    // otherwise it uses the HTML section writer.
                    if (getReport().isTemplateFileUsed())
                    {
                        if (chartWriter == null)
                            chartWriter = new XmlReportWriter(this, getReport()
                                    .isEmail() && !getReport().isZip());
                        documentWriter = chartWriter;
                    }
                    else
                    {
                        if (htmlWriter == null)
                            htmlWriter = new CurrentRankHtmlSection(this);
                        documentWriter = htmlWriter;
                    }
                    break;
                case 3:
                    if (plainTextWriter == null)
                        plainTextWriter = new CurrentRankTextSection(this);
                    documentWriter = plainTextWriter;
                    break;
                case 4:
                    if (xmlWriter == null)
                        xmlWriter = new TextReport(this);
                    documentWriter = xmlWriter;
                    break;
                case 5:
                    if (chartHtmlWriter == null)
                        chartHtmlWriter = new XmlReportWriter(this, false);
                    documentWriter = chartHtmlWriter;
                    break;
            }
        }
        catch (IOException ioe)
        {
            throw ioe;
        }
        catch (DocumentException in)
        {
            throw in;
        }
        catch (ReportUtils.ColumnWidthException ex)
        {
            AbstractApplication.log(Level.SEVERE,
                    LocalizedStrings.format(bundle, "text.column.error"));
            completeGeneration();
            return null;
        }
        catch (Exception ex)
        {
            AbstractApplication.log(Level.SEVERE,
                    LocalizedStrings.format(bundle, "report.error") + " "
                            + getReportSettings().getOutputFilePath(), ex);
            completeGeneration();
            return null;
        }

        return documentWriter;
    }

    @Override
    public void initialize()
    {

        // withOptions starts false on every call. Only extension 2 with a template file recomputes
        // it, and a failed generateReportFile is logged and leaves it false.
        withOptions = false;

        ReportTemplate settings = getReport();

        if (settings.getExtension() != 2)
            return;

        if (settings.isTemplateFileUsed())
        {
            try
            {
                withOptions = ReportUtils.generateReportFile(settings);
            }
            catch (Exception e)
            {
                AbstractApplication.log(Level.SEVERE, "Transformation error", e);
            }
        }
    }

}
