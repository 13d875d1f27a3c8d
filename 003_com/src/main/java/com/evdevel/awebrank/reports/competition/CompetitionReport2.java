/*
 * Builds the competition report within the ReportBase2 flow. The constructor picks one output
 * writer from the template's extension code and its template-file flag. buildReport returns a
 * single reused CompetitionReport section. initialize may run a template transformation, and
 * writeContent passes the result to ReportUtils for sending and then exporting. The transformed
 * flag links the two steps, so initialize has to run before writeContent in each generation for
 * the flag to describe the current run.
 */
package com.evdevel.awebrank.reports.competition;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.ReportBase2;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.project.AbstractProject;
import com.evdevel.reports.IReportWriter;
import com.evdevel.reports.ReportSection;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.util.LocalizedStrings;

import java.io.IOException;
import java.util.Collection;
import java.util.ResourceBundle;
import java.util.logging.Level;

/**
 * @see ReportBase2
 */
public class CompetitionReport2 extends ReportBase2 {

    /**
     * Created on the first buildReport call and reused afterwards, so every build returns the same
     * section object.
     */
    private CompetitionReport renderer;

    /**
     * Writers cached by createWriter; go by the declared types, for example xmlWriter holds the
     * CsvReportWriter and pdfWriter the TextReportWriter. summaryWriter is shared by extension
     * code 5 and by code 2 when a template file is used.
     */
    private CsvReportWriter xmlWriter;
    private TextReportWriter pdfWriter;
    private XmlReportWriter summaryWriter;
    private CompetitionTableHtmlWriter htmlWriter;
    private ExcelReportWriter excelWriter;
    private PdfReportBuilder textWriter;

    private static final ResourceBundle messages = Application.getResourceBundle();

    /**
     * True only when initialize ran the transformation for extension code 2 with a template file
     * and ReportUtils.generateReportFile returned true.
     */
    private boolean transformed;

    /**
     * Chosen once in the constructor. It stays null when createWriter hits a column-width error,
     * another non-IO exception, or an extension code outside 0 to 5.
     */
    private IReportWriter writer;

    public CompetitionReport2(AbstractProject project, AbstractReportTemplate report, boolean loadFromSettings) throws IOException {
        super(project, report, loadFromSettings);
        // The choice reads the template stored by super(...), so it has to follow that call.
        writer = createWriter();
    }

    @Override
    public String getReportName() {
        return LocalizedStrings.getString(messages, "reports.competition.name");
    }

    @Override
    public boolean needsSummaryStep() {
        return true;
    }

    @Override
    public ReportSection buildReport() {
        if (renderer == null) {
            renderer = new CompetitionReport(this);
        }
        // Applied on every call, so the returned section is always disabled and selected, whatever
        // state it was left in earlier.
        renderer.setEnabled(false);
        renderer.setSelected(true);
        return renderer;
    }

    @Override
    public boolean hasFinalStep() {
        return false;
    }

    @Override
    public ReportSection createTable(Object reportSection, Object element) {
        return null;
    }

    @Override
    public ReportSection createRecordSection(Object reportSection, Object element) {
        return null;
    }

    @Override
    public ReportSection createCrossTab(Object criterias, Object phrases, Object resultSets, Object reportSection) {
        return null;
    }

    @Override
    public ReportSection createGroupSection(Object section, Collection subsections) {
        return null;
    }

    @Override
    public ReportSection createListSection(Object section, Object params, Collection items) {
        return null;
    }

    @Override
    public ReportSection createMatrix(Collection collection, Collection collection2) {
        return null;
    }

    @Override
    public ReportSection createFilteredSection(Collection rows, Object sectionName) {
        return null;
    }

    @Override
    public IReportWriter getReportWriter() {
        return writer;
    }

    @Override
    public void initialize() {
        // Reset first so that a skipped or failed transformation never leaves a true from an
        // earlier run.
        transformed = false;
        ReportTemplate settings = (ReportTemplate) getReportSettings();
        // Only extension code 2 combined with a template file is transformed; every other
        // combination sends with transformed false.
        if (settings.getExtension() == 2 && settings.isTemplateFileUsed()) {
            try {
                transformed = ReportUtils.generateReportFile(settings);
            } catch (Exception ex) {
                // The failure is only logged; generation continues with transformed still false.
                AbstractApplication.log(Level.SEVERE, "Transformation error", ex);
            }
        }
    }

    @Override
    public void writeContent() {
        // When confirmEmptyReport returns false, nothing is sent or exported.
        if (!confirmEmptyReport()) {
            return;
        }
        ReportTemplate settings = getReport();
        Project project = (Project) getProject();

        // Sending runs before exporting and receives the flag set by initialize for this run.
        ReportUtils.sendReport(project, settings, transformed);
        ReportUtils.exportReport(project, settings);
    }

    private IReportWriter createWriter() throws IOException {
        try {
            // Each extension code maps to one writer class: 0 PdfReportBuilder, 1
            // ExcelReportWriter, 2 HTML table or XML writer, 3 CsvReportWriter, 4
            // TextReportWriter, 5 XmlReportWriter.
            switch (getReport().getExtension()) {
                case 0:
                    if (textWriter == null)
                        textWriter = new PdfReportBuilder(this);
                    return textWriter;
                case 1:
                    if (excelWriter == null)
                        excelWriter = new ExcelReportWriter(this);
                    return excelWriter;
                case 2:
                    // no template file
                    if (!getReport().isTemplateFileUsed()) {
                        if (htmlWriter == null) {
                            htmlWriter = new CompetitionTableHtmlWriter(this);
                        }
                        return htmlWriter;
                    } else {
                        if (summaryWriter == null)
                            // create xml writer
                            summaryWriter = new XmlReportWriter(this, getReport().isEmail() && !getReport().isZip());
                        return summaryWriter;
                    }
                case 3:
                    if (xmlWriter == null)
                        xmlWriter = new CsvReportWriter(this);
                    return xmlWriter;
                case 4:
                    if (pdfWriter == null) {
                        pdfWriter = new TextReportWriter(this);
                    }
                    return pdfWriter;
                case 5:
                    if (summaryWriter == null)
                        summaryWriter = new XmlReportWriter(this, getReport().isEmail() && !getReport().isZip());
                    return summaryWriter;
            }
        } catch (IOException ex) {
            // IO failures propagate to the constructor's caller instead of being logged here.
            throw ex;
        } catch (ReportUtils.ColumnWidthException ex2) {
            // Column-width errors are logged with a localized message and the generation is marked
            // complete before returning null.
            AbstractApplication.log(Level.SEVERE, LocalizedStrings.getString(messages, "text.column.error"));
            completeGeneration();  // failed report
            return null;
        } catch (Exception ex) { // report error
            AbstractApplication.log(Level.SEVERE, LocalizedStrings.getString(messages, "report.error") + " " + getReportSettings().getOutputFilePath(), ex);
            completeGeneration();  // failed report
            return null;
        }
        // Reached for any extension code other than 0 to 5; this leaves the writer null without
        // logging anything.
        return null;

    }

    protected void setHeaderVisible(boolean showHeader) {
        saveWithoutPrompt = showHeader;
    }
}
