package com.evdevel.awebrank.reports.export;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.AbstractReportWriter;
import com.evdevel.awebrank.reports.ReportBase2;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.reports.TriggerReportTemplate;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.reports.topsites.CellData;
import com.evdevel.project.AbstractProject;
import com.evdevel.reports.IReportWriter;
import com.evdevel.reports.ReportSection;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.util.LocalizedStrings;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.logging.Level;

/**
 * Generator of the top sites report (report type 1): one section per search engine and keyword,
 * holding the sites stored as the engine's top results for that keyword, written by the writer
 * that the report's extension chooses.
 */
public class TopSitesReport2 extends ReportBase2
{
    private PdfTopSitesReport pdfWriter;
    private XlsReportWriter excelWriter;
    private XmlReportWriter xmlWriter;
    private TextReportWriter textWriter;
    private CsvReportWriter csvWriter;
    private IReportWriter reportWriter;

    public TopSitesReport2(AbstractProject project, AbstractReportTemplate settings, boolean saveWithoutPrompt)
            throws IOException, DocumentException
    {
        super(project, settings, saveWithoutPrompt);
        // reportWriter is null when the extension is not 0 to 5, or when creating the writer
        // failed with an error other than an I/O or document error.
        reportWriter = createReportWriter();
    }

    /**
     * Extensions: 0 PDF, 1 Excel, 2 HTML (through the XML data and the template, with the
     * extended copy for e-mailed reports), 3 CSV, 4 text (plain text pages), 5 XML.
     * A failing writer is logged, generation is completed and null is returned.
     */
    private IReportWriter createReportWriter() throws IOException, DocumentException
    {
        try
        {
            // This is called only from the constructor, so every writer field is still null here
            // and at most one writer is created.
            switch (getReport().getExtension())
            {
            case 0:
                if (pdfWriter == null)
                    pdfWriter = new PdfTopSitesReport(this);
                return pdfWriter;
            case 1:
                if (excelWriter == null)
                    excelWriter = new XlsReportWriter(this);
                return excelWriter;
            case 2:
                if (xmlWriter == null)
                    xmlWriter = new XmlReportWriter(this);
                return xmlWriter;
            case 3:
                if (csvWriter == null)
                    csvWriter = new CsvReportWriter(this);
                return csvWriter;
            case 4:
                if (textWriter == null)
                    textWriter = new TextReportWriter(this);
                return textWriter;
            // Extensions 2 and 5 both use the XML writer. For 2, the HTML comes from transforming
            // its data in initialize.
            case 5:
                if (xmlWriter == null)
                    xmlWriter = new XmlReportWriter(this);
                return xmlWriter;
            default:
                return null;
            }
        }
        catch (ReportUtils.ColumnWidthException ex)
        {
            AbstractApplication.log(Level.SEVERE,
                    LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "text.column.error"));
            completeGeneration();
        }
        catch (IOException ex)
        {
            throw ex;
        }
        catch (DocumentException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            AbstractApplication.log(Level.SEVERE,
                    LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "report.error") + " "
                            + getReportSettings().getOutputFilePath(), ex);
            completeGeneration();
        }
        return null;
    }

    /**
     * HTML from a template is written as XML data and then transformed; the transform runs here,
     * after the data.
     */
    @Override
    public void initialize()
    {
        // Reset on every call, so it stays false for other extensions, without a template file, or
        // when the transform throws.
        withOptions = false;
        ReportTemplate report = getReport();
        if (report.getExtension() == 2 && report.isTemplateFileUsed())
        {
            try
            {
                withOptions = ReportUtils.generateReportFile(report);
            }
            catch (Exception ex)
            {
                AbstractApplication.log(Level.SEVERE, "Transformation error", ex);
            }
        }
    }

    @Override
    public String getReportName()
    {
        return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "report.top.sites");
    }

    @Override
    public void onStart()
    {
        // Reports run by a trigger are not logged here.
        if (isSaveWithoutPrompt() && !(getReportSettings() instanceof TriggerReportTemplate))
        {
            ReportUtils.logNoDataReport((Project) getProject(), (ReportTemplate) getReportSettings());
        }
    }

    @Override
    public IReportWriter getReportWriter()
    {
        return reportWriter;
    }

    /**
     * With grouping 0 the first value is the search engine id and the second the keyword;
     * otherwise the two are swapped.
     */
    @Override
    public ReportSection createRecordSection(Object first, Object second)
    {
        // The Query must be on the query side of the pair, or the cast throws. The section gets
        // only its ID and no rows, so writeTopSites reads them.
        if (getReport().getGrouping() == 0)
            return new TopSitesReportSection(this, (Integer) first, Integer.valueOf(((Query) second).GetID()), null);
        return new TopSitesReportSection(this, (Integer) second, Integer.valueOf(((Query) first).GetID()), null);
    }

    /**
     * Only record sections are produced; the other section kinds and buildReport return null.
     */
    @Override
    public ReportSection createTable(Object first, Object second)
    {
        return null;
    }

    @Override
    public ReportSection createCrossTab(Object row, Object column, Object value, Object value2)
    {
        return null;
    }

    @Override
    public ReportSection createGroupSection(Object value, Collection rows)
    {
        return null;
    }

    @Override
    public ReportSection createListSection(Object value, Object value2, Collection rows)
    {
        return null;
    }

    @Override
    public ReportSection createMatrix(Collection rows, Collection columns)
    {
        return null;
    }

    @Override
    public ReportSection createFilteredSection(Collection rows, Object value)
    {
        return null;
    }

    @Override
    public ReportSection buildReport()
    {
        return null;
    }

    @Override
    public boolean needsSummaryStep()
    {
        return false;
    }

    @Override
    public boolean hasFinalStep()
    {
        return false;
    }

    /**
     * Writes the top sites of one search engine and keyword. Without rows handed in by the
     * section, they are read through the section: the stored top sites of the selected report
     * day, or the latest ones when the report has no day selected.
     */
    public void writeTopSites(ReportSection section, Integer searchEngineId, Integer queryId, ArrayList rows)
    {
        ArrayList sites = rows;
        if (sites == null)
        {
            Project project = (Project) getProject();
            ReportTemplate report = getReport();
            // A negative report id reads the latest stored top sites; otherwise the sites stored
            // for the report's date id are read.
            if (report.getReportId() < 0)
                sites = project.GetTopSites(searchEngineId.intValue(), queryId.intValue(), section);
            else
                sites = project.GetTopSitesInTime(section, searchEngineId.intValue(), queryId.intValue(), report.getDateId());
        }
        // Without sites nothing is written and saveWithoutPrompt keeps its value, so the footer
        // can still write the no-data message.
        if (sites == null || sites.size() == 0)
            return;
        // the stored top sites come in the order of their ids; the report lists them by position
        if (rows == null)
            Collections.sort(sites, new Comparator() {
                public int compare(Object a, Object b)
                {
                    return ((CellData) a).mPosition - ((CellData) b).mPosition;
                }
            });
        // Once a section has rows, the footer no longer writes the no-data message.
        saveWithoutPrompt = false;
        ((AbstractReportWriter) reportWriter).addChart(searchEngineId, queryId,
                getReport().isHideDataEnabled() ? null : sites, null);
    }
}
