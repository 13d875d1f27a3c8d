/*
 * Builds JFreeReport reports of rank data from XML definitions on the classpath, then previews
 * them, writes them to disk as PDF, Excel, HTML, CSV, plain text or XML, and mails a saved file.
 * Data starts as a table model, taken from the user interface or built by ReportModelBuilder,
 * TopSitesPanel or TopSitesTable. It then passes through createReport, which parses the
 * definition, sets the data and properties and adds the chart, the colour-change function and one
 * column per search engine. Save then picks a synchronous writer or a background export task shown
 * in a progress dialog. EmailReports and EmailCustomReports call Save and fill the shared mailer;
 * sendQueuedEmail sends it, either at once or from a timer that polls a running export task. SetUI
 * must be called before previewing or saving through the interface, and mailer and exportTimer are
 * shared state that is cleared after each send.
 */
package com.evdevel.awebrank.report;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.listeners.QueryDatabase;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.ui.AboutDialogManager;
import com.evdevel.awebrank.ui.PreferencesDialog;
import com.evdevel.awebrank.ui.ReportModelBuilder;
import com.evdevel.awebrank.ui.TopSitesPanel;
import com.evdevel.awebrank.ui.TopSitesTable;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.DesCipher;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.JulianDay;
import com.evdevel.util.mail.Mailer;
import com.jrefinery.report.DrawableElement;
import com.jrefinery.report.Element;
import com.jrefinery.report.ElementAlignment;
import com.jrefinery.report.ItemFactory;
import com.jrefinery.report.JFreeReport;
import com.jrefinery.report.TextElement;
import com.jrefinery.report.filter.DataRowDataSource;
import com.jrefinery.report.filter.DrawableFilter;
import com.jrefinery.report.io.ReportGenerator;
import com.jrefinery.report.preview.CSVTableExportTask;
import com.jrefinery.report.preview.ExcelExportTask;
import com.jrefinery.report.preview.ExportTask;
import com.jrefinery.report.preview.HtmlDirExportTask;
import com.jrefinery.report.preview.HtmlExportDialog;
import com.jrefinery.report.preview.HtmlStreamExportTask;
import com.jrefinery.report.preview.HtmlZipExportTask;
import com.jrefinery.report.preview.PDFExportTask;
import com.jrefinery.report.preview.PlainTextExportDialog;
import com.jrefinery.report.preview.PlainTextExportTask;
import com.jrefinery.report.preview.PreviewDialog;
import com.jrefinery.report.preview.ReportProgressDialog;
import com.jrefinery.report.targets.base.bandlayout.StaticLayoutManager;
import com.jrefinery.report.targets.pageable.PageableReportProcessor;
import com.jrefinery.report.targets.pageable.output.PDFOutputTarget;
import com.jrefinery.report.targets.pageable.output.PlainTextOutputTarget;
import com.jrefinery.report.targets.pageable.output.PrinterCommandSet;
import com.jrefinery.report.targets.style.BandStyleSheet;
import com.jrefinery.report.targets.style.ElementStyleSheet;
import com.jrefinery.report.targets.table.csv.CSVTableProcessor;
import com.jrefinery.report.targets.table.excel.ExcelProcessor;
import com.jrefinery.report.targets.table.html.HtmlProcessor;
import com.jrefinery.report.targets.table.html.StreamHtmlFilesystem;
import com.jrefinery.report.targets.xml.XMLProcessor;
import com.jrefinery.report.util.ReportConfiguration;
import com.jrefinery.report.util.Worker;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.table.TableModel;

import org.jfree.chart.JFreeChart;
import org.jfree.ui.RefineryUtilities;

/**
 * Holds the project and query database given at construction and the user interface given later
 * through SetUI. It also holds one mailer and one polling timer at a time, so only one mailed
 * export is tracked at any moment.
 */
public class Reporter {

    /**
     * Preference keys. Title, chart, colour, save and SMTP settings are read from this class's
     * package node. emailAsKey, emailTypeKey and reportsSendEmailKey are read from a child of the
     * Project package node named after the project.
     */
    public static final String reportsTitleKey = "ReportsTitle";
    public static final String reportsChartKey = "ReportsChart";
    public static final String reportsCustomChartKey = "ReportsCustomChart";
    public static final String reportsColorKey = "ReportsColor";
    public static final String reportsSaveDirKey = "ReportsSaveDir";
    public static final String reportsSaveKey = "ReportsSave";
    public static final String saveAsKey = "SaveAs";
    public static final String saveTypeKey = "SaveType";
    public static final String emailAsKey = "EmailAs";
    public static final String emailTypeKey = "EmailType";
    public static final String reportsChoiceKey = "ReportsChoice";
    public static final String reportsSendEmailKey = "ReportsSendEmail";
    public static final String smtpServerKey = "SMTPServer";
    public static final String smtpSenderKey = "SMTPSender";
    public static final String smtpPortKey = "SMTPPort";
    /**
     * Output format codes that Save switches on. SAVE_TYPE_DEFAULT (4) equals TXT_TYPE, so a
     * missing format preference produces plain text.
     */
    public static final int PDF_TYPE = 0;
    public static final int EXCEL_TYPE = 1;
    public static final int HTML_TYPE = 2;
    public static final int CSV_TYPE = 3;
    public static final int TXT_TYPE = 4;
    public static final int XML_TYPE = 5;
    /**
     * These codes serve both as a search scope and as the kind of report: 0 is current rank, 1 is
     * top sites and 2 is URLs. getReportFileBase and getReportTitle map the kind to a definition
     * file and a title.
     */
    public static final int SCOPE_CURRENT = 0;
    public static final int SCOPE_TOP = 1;
    public static final int SCOPE_URL = 2;
    /**
     * Fixed report name taken from this class's bundle. It is also the default for the user's
     * title preference, which only custom reports use.
     */
    public static final String reportTitle = ResourceBundle.getBundle(Reporter.class.getName()).getString("report.title");
    public static final boolean useDefaultChart = true;
    public static final boolean useDefaultTitle = true;
    public static final boolean useDefaultFooter = true;
    public static final boolean useDefaultSort = true;
    /**
     * Fallback save directory when no save directory is stored in preferences.
     */
    public static final String userHome = System.getProperty("user.home");
    /**
     * With SCOPE_ALL, GetReportSEList and GetReportQueryList return every engine and every query
     * of the project.
     */
    public static final int SCOPE_ALL = 3;
    public static final boolean includeHeader = false;
    /**
     * GetReportParameters marks this scope with report.custom. createReport then uses the user's
     * title and honours the chart and colour preferences.
     */
    public static final int SCOPE_CUSTOM = 4;
    public static final int SAVE_AS_DEFAULT = 0;
    public static final int SAVE_TYPE_DEFAULT = 4;
    /**
     * SaveReports passes this as the options argument of Save, which reaches
     * ReportModelBuilder.getColumnSelection for non-current scopes.
     */
    public static final int NO_DATE = 0;
    /**
     * SMTP port used when no port is stored in preferences.
     */
    public static final int DEFAULT_SMTP_PORT = 25;
    public static final boolean autoSendEmail = true;
    private Logger logger;
    private ResourceBundle bundle;
    private Project project;
    private UserInterface userInterface;
    /**
     * Query database passed on to every model builder and top-sites panel that this class creates.
     */
    private QueryDatabase appContext;
    /**
     * Absolute classpath prefix for report definitions. Callers append a base from
     * getReportFileBase and a suffix: ".xml", "-all.xml", "-txt.xml" or "-txt-all.xml".
     */
    private final String reportPath = "/com/evdevel/awebrank/report/";
//Email vars
    private Timer exportTimer = null;
    /**
     * Created on demand by the email methods and set to null by sendQueuedEmail, so each send
     * builds a mailer from the SMTP preferences current at that time.
     */
    private Mailer mailer = null;

    /**
     * The logger is created with a resource bundle of the same name, so log keys can be localized.
     * The JFreeReport log level is set on the global configuration, so it affects every report in
     * the JVM.
     */
    public Reporter(Project project, QueryDatabase appContext) {
        this.project = project;
        this.appContext = appContext;
        String name = getClass().getName();
        logger = Logger.getLogger(name, name);
        bundle = ResourceBundle.getBundle(name);
        ReportConfiguration.getGlobalConfig().setLogLevel("error");
    }

    /**
     * Builds the report and shows it in a preview dialog over the main frame, so SetUI must have
     * been called first. searchScope, reportType, the lists and options are only stored in the
     * extra export menu actions, which rebuild the report from them. Any exception is logged as a
     * definition failure instead of being thrown.
     */
    public void ReportPreview(String reportDefFile, int searchScope, int reportType, TableModel model, Hashtable params, boolean useChart, boolean isTopSitesReport, ArrayList seList, ArrayList queryList, ArrayList urls, int options) {
        try {
            JFreeReport report = createReport(reportDefFile, model, params, useChart, isTopSitesReport, seList);
            PreviewDialog dialog = new PreviewDialog(report, userInterface.getFrame(), true);
            // Lets the Escape key close the preview.
            EscapeDialog.installEscapeToClose(dialog);
            configurePreviewDialog(dialog, report, searchScope, reportType, model, params, seList, queryList, urls, options);
            dialog.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
            dialog.pack();
            RefineryUtilities.positionFrameRandomly(dialog);
            dialog.setVisible(true);
            dialog.requestFocus();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, LocalizedStrings.format(bundle, "rep.definitionfailure"), ex);
        }
    }

    /**
     * Builds a current-scope report for Save and for the preview's export actions. A date of -1
     * means today; any other value is a Julian day number that JulianDay turns into a calendar
     * date for the header. Returns null when the table has no rows, so callers write nothing.
     */
    public JFreeReport GetExportableReport(String reportDefFile, int reportType, boolean useChart, JFreeChart chart, TableModel model, long date) {
        String dateStr = null;
        if (date != -1) {
            dateStr = DateFormat.getDateInstance().format(new JulianDay(date).toDate());
        } else {
            dateStr = DateFormat.getDateInstance().format(new java.util.Date());
        }

        JFreeReport report = null;
        // For URL reports the model argument is ignored. The table is rebuilt for the selected
        // engine and selected query only, across all client URLs of the project, and is laid out
        // with one column per engine.
        if (reportType == SCOPE_URL) {
            ArrayList seNames = new ArrayList();
            String selSE = this.project.GetSelectedSearchEngineName();
            seNames.add(selSE);
            ReportModelBuilder mb = new ReportModelBuilder(this.project, this.appContext, bundle, logger, seNames, this.GetReportQueryList(SCOPE_CURRENT), null, date, false, false, true);
            TopSitesTable tst = new TopSitesTable(this.project, mb.getResultModel(), bundle, logger, seNames, this.project.GetClientURLs());
            TableModel m = tst.getModel();
            if (m.getRowCount() != 0) {
                report = createReport(reportDefFile, m, this.GetReportParameters(SCOPE_CURRENT, chart, dateStr), useChart, true, seNames);
            }
        } else {
            if (model.getRowCount() != 0) {
                // Only a current-rank report keeps the requested date. Other kinds pass null, so
                // GetReportParameters stamps today's date. With date -1 both paths give today.
                if (reportType == 0) {
                    report = createReport(reportDefFile, model, this.GetReportParameters(SCOPE_CURRENT, chart, dateStr), useChart, false, null);
                } else {
                    report = createReport(reportDefFile, model, this.GetReportParameters(SCOPE_CURRENT, chart, null), useChart, false, null);
                }
            }
        }

        return report;
    }

    /**
     * Builds reports for scopes other than current. It is called by Save and by the preview's
     * export actions. The date rule is the same as in GetExportableReport. Null seList or
     * queryList fall back to the project lists chosen by searchScope. Returns null for an empty
     * table or for a reportType outside 0–2. No chart object is passed, so a chart element reads
     * the Chart field instead.
     */
    public JFreeReport GetExtendedExportableReport(int searchScope, int reportType, String reportDefFile, boolean useChart, ArrayList seList, ArrayList queryList, ArrayList clientUrls, long date, int options) {
        String dateStr = null;
        if (date != -1) {
            dateStr = DateFormat.getDateInstance().format(new JulianDay(date).toDate());
        } else {
            dateStr = DateFormat.getDateInstance().format(new java.util.Date());
        }

        ArrayList searchEngineNames = null;
        // A caller-supplied engine list wins. Otherwise, for example, SCOPE_ALL yields every
        // engine and SCOPE_TOP only the selected one.
        if (seList != null) {
            searchEngineNames = seList;
        } else {
            searchEngineNames = this.GetReportSEList(searchScope);
        }

        ArrayList querySet = null;
        if (queryList != null) {
            querySet = queryList;
        } else {
            querySet = this.GetReportQueryList(searchScope);
        }

        JFreeReport report = null;
        TableModel m = null;
        ReportModelBuilder mb = null;
        switch (reportType) {
            case SCOPE_CURRENT:
                // The model is narrowed to the given client URLs and to the columns that
                // getColumnSelection derives from options.
                mb = new ReportModelBuilder(this.project, appContext, this.bundle, this.logger, searchEngineNames, querySet, clientUrls, date, true, true, false);
                m = mb.getFilteredModel(clientUrls, mb.getColumnSelection(options));
                if (m.getRowCount() != 0) {
                    report = createReport(reportDefFile, m, this.GetReportParameters(searchScope, null, dateStr), useChart, false, null);
                }
                break;
            case SCOPE_TOP:
                // Top-sites data comes from the panel's table model. The header date is null, so
                // the report always shows today's date.
                TopSitesPanel tsp = new TopSitesPanel(this.project, appContext, bundle, logger, searchEngineNames, querySet, clientUrls);
                m = tsp.getTableModel();
                if (m.getRowCount() != 0) {
                    report = createReport(reportDefFile, m, this.GetReportParameters(searchScope, null, null), useChart, false, null);
                }
                break;
            case SCOPE_URL:
                mb = new ReportModelBuilder(this.project, appContext, this.bundle, this.logger, searchEngineNames, querySet, clientUrls, date, false, false, true);
                m = mb.getFilteredModel(clientUrls, mb.getColumnSelection(options));
                // TopSitesTable rearranges the filtered rows into one column per engine.
                // createReport then adds a matching header and value element for each name in
                // searchEngineNames.
                TopSitesTable tst = new TopSitesTable(this.project, m, bundle, logger, searchEngineNames, clientUrls);
                TableModel tm = tst.getModel();
                if (tm.getRowCount() != 0) {
                    report = createReport(reportDefFile, tm, this.GetReportParameters(searchScope, null, dateStr), useChart, true, searchEngineNames);
                }
                break;
        }
        return report;
    }

    /**
     * Decides whether to save, to mail, or both, using the save flags from this package's node and
     * the email settings from the project's node. Mailing defaults to on when no setting is
     * stored. Example: if saving is on, mailing is on, and both formats are 4 and both kinds are
     * 0, one EmailReports call writes into the save directory and mails that file. If the formats
     * or kinds differ, the file is saved, and a separate copy is written to the application folder
     * and mailed. If neither flag is set, nothing happens.
     */
    public void SaveEmailReports(boolean showDialog, int searchScope) {
        Preferences prefPackageNode = Preferences.userNodeForPackage(this.getClass());
        boolean isSaveNow = prefPackageNode.getBoolean(reportsSaveKey, false);
        int saveType = prefPackageNode.getInt(saveAsKey, SAVE_TYPE_DEFAULT);
        int typeOfReport = prefPackageNode.getInt(saveTypeKey, SCOPE_CURRENT);

        Preferences prefProjectNode = Preferences.userNodeForPackage(Project.class).node(this.project.GetName());
        int sendType = prefProjectNode.getInt(emailAsKey, SAVE_TYPE_DEFAULT);
        int reportType = prefProjectNode.getInt(emailTypeKey, SCOPE_CURRENT);
        boolean isSend = prefProjectNode.getBoolean(reportsSendEmailKey, true);

        if (isSaveNow || isSend) {
            if (isSend) {
                if (isSaveNow) {
                    if (sendType == saveType && reportType == typeOfReport) {
                        // useDefaultPath true makes EmailReports write into the save directory, so
                        // the mailed file also serves as the saved report. If it returns false
                        // (missing SMTP settings, no recipients or no report), a normal save
                        // follows so the report is still written.
                        boolean sent = this.EmailReports(showDialog, true, this.project.GetEmails(), reportType, searchScope, null, null, null, -1L);
                        if (sent == false) {
                            this.SaveReports(showDialog, typeOfReport, searchScope, -1L);
                        }
                    } else {
                        this.SaveReports(showDialog, typeOfReport, searchScope, -1L);
                        this.EmailReports(showDialog, false, this.project.GetEmails(), reportType, searchScope, null, null, null, -1L);
                    }
                } else {
                    this.EmailReports(showDialog, false, this.project.GetEmails(), reportType, searchScope, null, null, null, -1L);
                }
            } else {
                if (isSaveNow) {
                    this.SaveReports(showDialog, typeOfReport, searchScope, -1L);
                }
            }
        }
    }

    /**
     * Returns false, without writing anything, when the SMTP server, the sender or the recipient
     * list is empty. The file format comes from the project's email preference, and reportT
     * selects the report kind. Save receives 0 as its options argument. The method returns true
     * once the mail is queued, whether or not sending later succeeds, because send errors are
     * handled in sendQueuedEmail.
     */
    public boolean EmailReports(boolean showDialog, boolean useDefaultPath, ArrayList recipients, int reportT, int searchScope, ArrayList seList, ArrayList queryList, ArrayList selected, long date) {
        Preferences prefPackageNode = Preferences.userNodeForPackage(this.getClass());
        String server = prefPackageNode.get(smtpServerKey, "");
        int port = prefPackageNode.getInt(smtpPortKey, DEFAULT_SMTP_PORT);
        String sender = prefPackageNode.get(smtpSenderKey, "");
        if (server.length() == 0 || sender.length() == 0 || recipients.size() == 0) {
            return false;
        }

        String path = null;
        // The save directory is used when the mailed file doubles as the saved report. Otherwise
        // the file goes to the application folder.
        if (useDefaultPath) {
            path = prefPackageNode.get(reportsSaveDirKey, userHome);
        } else {
            path = Application.GetApplicationFolder() + "/";
        }

        // A mailer still waiting on a polled export is reused rather than replaced.
        if (mailer == null) {
            mailer = new Mailer(server, port, sender, useDefaultPath);
        }

        int reportType = 0;
        int typeOfReport = Preferences.userNodeForPackage(Project.class).node(this.project.GetName()).getInt(emailAsKey, SAVE_TYPE_DEFAULT);
        // Save returns null when the table is empty or the definition is missing. In that case
        // nothing is attached and the method reports failure.
        String reportName = this.Save(typeOfReport, path, true, showDialog, reportT, searchScope, seList, queryList, selected, date, reportType);
        if (reportName == null) {
            return false;
        }
        File file = new File(reportName);

        // set parameters to mailer
        mailer.setRecipients(recipients);
        mailer.setAttachment(file);
        mailer.setFromName("");
        mailer.setSubject(LocalizedStrings.format(bundle, "report.title"));
        // Adds login settings from the user-interface preferences only when authentication is
        // enabled there.
        applyEmailEncryption();

        // mail the queued reports
        if (showDialog == false || typeOfReport == XML_TYPE) {
            sendQueuedEmail();
        }
        return true;
    }

    /**
     * Differs from EmailReports in that the caller chooses the format, the output directory (used
     * when useDefaultPath is true) and the column options passed as report. The file is saved
     * before the SMTP settings are checked, so with no server, sender or recipients the file
     * remains on disk while false is returned.
     */
    public boolean EmailCustomReports(boolean showDialog, boolean useDefaultPath, ArrayList recipients, int typeOfReport, int reportT, int searchScope, ArrayList seList, ArrayList queryList, ArrayList selected, long date, String path, int report) {
        Preferences prefPackageNode = Preferences.userNodeForPackage(this.getClass());
        String server = prefPackageNode.get(smtpServerKey, "");
        int port = prefPackageNode.getInt(smtpPortKey, DEFAULT_SMTP_PORT);
        String sender = prefPackageNode.get(smtpSenderKey, "");
        String toTB = null;
        if (useDefaultPath) {
            toTB = path;
        } else {
            toTB = Application.GetApplicationFolder() + "/";
        }

        String reportName = this.Save(typeOfReport, toTB, true, showDialog, reportT, searchScope, seList, queryList, selected, date, report);
        if (reportName == null) {
            return false;
        }
        File file = new File(reportName);

        int reportType = typeOfReport;
        if (server.length() == 0 || sender.length() == 0 || recipients.size() == 0) {
            return false;
        }
        if (mailer == null) {
            mailer = new Mailer(server, port, sender, useDefaultPath);
        }

        // set parameters to mailer
        mailer.setRecipients(recipients);
        mailer.setAttachment(file);
        mailer.setFromName("");
        mailer.setSubject(LocalizedStrings.format(bundle, "report.title"));
        applyEmailEncryption();

        // mail the queued reports
        if (showDialog == false || reportType == XML_TYPE) {
            sendQueuedEmail();
        }
        return true;
    }

    /**
     * Must be called before ReportPreview, or before Save runs with a dialog or the current scope,
     * because those read the frame, the chart and the table data from it.
     */
    public void SetUI(UserInterface userInterface) {
        this.userInterface = userInterface;
    }

    /**
     * SCOPE_ALL and SCOPE_URL cover every engine of the project. Any other scope gets a new
     * one-element list holding the selected engine.
     */
    public ArrayList GetReportSEList(int searchScope) {
        if (searchScope == SCOPE_ALL || searchScope == SCOPE_URL) {
            return this.project.GetSearchEngineNames();
        } else {
            ArrayList selectedSE = new ArrayList();
            selectedSE.add(this.project.GetSelectedSearchEngineName());
            return selectedSE;
        }
    }

    /**
     * The query rule is the reverse of the engine rule for URL and top scopes. SCOPE_ALL and
     * SCOPE_TOP take every query, while current, URL and custom scopes take only the selected
     * query.
     */
    public ArrayList GetReportQueryList(int searchScope) {
        if (searchScope == SCOPE_ALL || searchScope == SCOPE_TOP) {
            return this.project.GetQueries();
        } else {
            ArrayList queries = new ArrayList();
            queries.add(this.project.GetSelectedQuery());
            return queries;
        }
    }

    /**
     * Builds the report properties: the page.header text, updated.date, an optional chart and the
     * report.custom flag. Example: SCOPE_TOP for project Demo with engine display name EngineA
     * gives "Project: Demo,  Search Engine: EngineA,  Keywords: All", with the double space coming
     * from ", " followed by " Search". SCOPE_CURRENT and SCOPE_TOP need a selected engine and
     * SCOPE_CURRENT needs a selected query. SCOPE_CUSTOM gets only the project name.
     */
    public Hashtable GetReportParameters(int searchScope, JFreeChart chart, String date) {
        Hashtable parameters = new Hashtable();
        StringBuffer message = new StringBuffer();
        message.append("Project: " + this.project.GetName());
        String seUsed = this.project.GetSelectedSearchEngineName();
        ISearchEngine se = null;
        if (seUsed != null) {
            se = this.project.GetSearchEngineManager().getSearchEngine(seUsed);
        }
        switch (searchScope) {
            case SCOPE_ALL:
                message.append(", " + " Search Engine: All");
                message.append(", " + " Keywords: All");
                break;
            case SCOPE_CURRENT:
                message.append(", " + " Search Engine: ");
                message.append(se.GetDisplayName(seUsed));
                message.append(", " + " Keywords: ");
                message.append(this.project.GetSelectedQuery().GetName());
                // The chart is kept only for the current scope. createReport then binds the chart
                // element to parameter.chart instead of the Chart field.
                if (chart != null) {
                    parameters.put("parameter.chart", chart);
                }
                break;
            case SCOPE_TOP:
                message.append(", " + " Search Engine: ");
                message.append(se.GetDisplayName(seUsed));
                message.append(", " + " Keywords: All");
                break;
            case SCOPE_URL:
                message.append(", " + " Search Engine: All");
                message.append(", " + " Keywords: ");
                message.append(this.project.GetSelectedQuery().GetName());
                break;
        }
        parameters.put("page.header", message.toString());
        if (searchScope == SCOPE_CUSTOM) {
            parameters.put("report.custom", new Boolean(true));
        }
        // A null date is replaced by today, formatted with the default locale. The preview's
        // export actions parse this string back with the same format.
        if (date != null) {
            parameters.put("updated.date", date);
        } else {
            parameters.put("updated.date", DateFormat.getDateInstance().format(new java.util.Date()));
        }
        return parameters;
    }

    /**
     * Writes the report into the directory stored in preferences (the home folder by default), in
     * the stored format. Because && binds tighter than ||, mkdir is only attempted when the path
     * is not already a directory. mkdir creates a single level, so a missing parent directory
     * leads to the logged error and no file.
     */
    public void SaveReports(boolean showDialog, int reportType, int searchScope, long reportDate) {
        Preferences prefPackageNode = Preferences.userNodeForPackage(this.getClass());
        String path = prefPackageNode.get(reportsSaveDirKey, userHome);
        int typeOfReport = prefPackageNode.getInt(saveAsKey, SAVE_TYPE_DEFAULT);
        File saveDir = new File(path);
        if (saveDir.exists() && saveDir.isDirectory() || saveDir.mkdir()) {
            this.Save(typeOfReport, path, false, showDialog, reportType, searchScope, null, null, null, reportDate, NO_DATE);
        } else {
            String msg = bundle.getString("rep.makesavedirfailtext");
            logger.log(Level.SEVERE, msg);
        }
    }

    /**
     * Builds one report in the requested format and writes it under path. It returns the full file
     * name, for example path + "/" + label + ".pdf", or null when no report could be built. With a
     * dialog the file may still be being written when this returns. A typeOfReport outside 0–5
     * matches no case and returns the bare label without writing anything.
     */
    public String Save(int typeOfReport, String path, boolean forMail, boolean showDialog, int reportType, int searchScope, ArrayList seSelected, ArrayList querySelected, ArrayList selected, long date, int options) {
        String fileName = null;
        ReportProgressDialog dialog = null;
        fileName = this.buildFileLabel(searchScope, reportType, date);
        TableModel model = null;
        if (showDialog) {
            dialog = new ReportProgressDialog();
        }
        // The user-interface table is read only when a dialog is shown or the scope is current.
        // Otherwise model stays null, which the non-current branches never use because they build
        // their own models.
        if (showDialog || searchScope == SCOPE_CURRENT) {
            if (reportType == SCOPE_CURRENT) {
                model = this.userInterface.GetCurrentRankData();
            } else {
                model = this.userInterface.GetTopSitesReportData();
            }
        }

        switch (typeOfReport) {
            case PDF_TYPE: {
                JFreeReport report = null;
                // Example: PDF, a top-sites kind and SCOPE_ALL resolve to
                // /com/evdevel/awebrank/report/report-top-all.xml. Only the PDF case asks for the
                // chart.
                if (searchScope != SCOPE_CURRENT) {
                    // Scopes other than current use the "-all" definitions and build their own
                    // models. The current scope uses the table shown in the UI.
                    report = this.GetExtendedExportableReport(searchScope, reportType, reportPath + "" + getReportFileBase(reportType) + "-all.xml", true, seSelected, querySelected, selected, date, options);
                } else {
                    report = this.GetExportableReport(reportPath + "" + getReportFileBase(reportType) + ".xml", reportType, true, this.userInterface.GetChart(), model, date);
                }
                if (report == null) {
                    return null;
                }
                fileName = path + "/" + fileName + ".pdf";
                // With a dialog the export runs on a background worker behind a progress dialog.
                // Without one it is written synchronously on the calling thread.
                if (dialog != null) {
                    PDFExportTask pdfExportTask = new PDFExportTask(fileName, dialog, report);
                    dialog.setTitle(LocalizedStrings.format(bundle, "pdf-export.progressdialog.title"));
                    dialog.setMessage(LocalizedStrings.format(bundle, "pdf-export.progressdialog.message"));
                    this.runExportTask(dialog, report, pdfExportTask, forMail);
                } else {
                    writePdf(report, fileName);
                }
                break;
            } //PDF_TYPE
            case EXCEL_TYPE: {
                JFreeReport report = null;
                if (searchScope != SCOPE_CURRENT) {
                    report = this.GetExtendedExportableReport(searchScope, reportType, reportPath + "" + getReportFileBase(reportType) + "-all.xml", false, seSelected, querySelected, selected, date, options);
                } else {
                    report = this.GetExportableReport(reportPath + "" + getReportFileBase(reportType) + ".xml", reportType, false, this.userInterface.GetChart(), model, date);
                }
                if (report == null) {
                    return null;
                }
                fileName = path + "/" + fileName + ".xls";
                if (dialog != null) {
                    ExcelExportTask excelExportTask = new ExcelExportTask(fileName, dialog, report);
                    dialog.setTitle(LocalizedStrings.format(bundle, "excel-export.progressdialog.title"));
                    dialog.setMessage(LocalizedStrings.format(bundle, "excel-export.progressdialog.message"));
                    this.runExportTask(dialog, report, excelExportTask, forMail);
                } else {
                    writeExcel(report, fileName);
                }
                break;
            }//EXCEL_TYPE
            case HTML_TYPE: {
                JFreeReport report = null;
                if (searchScope != SCOPE_CURRENT) {
                    report = this.GetExtendedExportableReport(searchScope, reportType, reportPath + "" + getReportFileBase(reportType) + "-all.xml", false, seSelected, querySelected, selected, date, options);
                } else {
                    report = this.GetExportableReport(reportPath + "" + getReportFileBase(reportType) + ".xml", reportType, false, this.userInterface.GetChart(), model, date);
                }
                if (report == null) {
                    return null;
                }
                fileName = path + "/" + fileName + ".html";
                if (dialog != null) {
                    HtmlStreamExportTask htmlStreamExportTask = new HtmlStreamExportTask(fileName, dialog, report);
                    dialog.setTitle(LocalizedStrings.format(bundle, "html-export.progressdialog.title"));
                    dialog.setMessage(LocalizedStrings.format(bundle, "html-export.progressdialog.message"));
                    this.runExportTask(dialog, report, htmlStreamExportTask, forMail);
                } else {
                    writeHtml(report, fileName);
                }
                break;
            }//HTML_TYPE
            case CSV_TYPE: {
                JFreeReport report = null;
                if (searchScope != SCOPE_CURRENT) {
                    report = this.GetExtendedExportableReport(searchScope, reportType, reportPath + "" + getReportFileBase(reportType) + "-all.xml", false, seSelected, querySelected, selected, date, options);
                } else {
                    report = this.GetExportableReport(reportPath + "" + getReportFileBase(reportType) + ".xml", reportType, false, this.userInterface.GetChart(), model, date);
                }
                if (report == null) {
                    return null;
                }
                fileName = path + "/" + fileName + ".csv";
                if (dialog != null) {
                    // The export task writes the CSV as UTF-8, while writeCsv uses FileWriter and
                    // therefore the platform default encoding.
                    CSVTableExportTask csvTableExportTask = new CSVTableExportTask(fileName, "UTF-8", dialog, report);
                    dialog.setTitle(LocalizedStrings.format(bundle, "csv-export.progressdialog.title"));
                    dialog.setMessage(LocalizedStrings.format(bundle, "csv-export.progressdialog.message"));
                    this.runExportTask(dialog, report, csvTableExportTask, forMail);
                } else {
                    writeCsv(report, fileName);
                }
                break;
            }//CSV_TYPE
            case TXT_TYPE: {
                JFreeReport report = null;
                if (searchScope != SCOPE_CURRENT) {
                    // Plain text uses its own "-txt" definitions in both branches.
                    report = this.GetExtendedExportableReport(searchScope, reportType, reportPath + "" + getReportFileBase(reportType) + "-txt-all.xml", false, seSelected, querySelected, selected, date, options);
                } else {
                    report = this.GetExportableReport(reportPath + "" + getReportFileBase(reportType) + "-txt.xml", reportType, false, this.userInterface.GetChart(), model, date);
                }
                if (report == null) {
                    return null;
                }
                fileName = path + "/" + fileName + ".txt";
                if (dialog != null) {
                    PlainTextExportTask plainTextExportTask = new PlainTextExportTask(fileName, dialog, 0, report);
                    dialog.setTitle(LocalizedStrings.format(bundle, "plaintext-export.progressdialog.title"));
                    dialog.setMessage(LocalizedStrings.format(bundle, "plaintext-export.progressdialog.message"));
                    this.runExportTask(dialog, report, plainTextExportTask, forMail);
                } else {
                    writePlainText(report, fileName);
                }
                break;
            }//TXT_TYPE
            case XML_TYPE: {
                JFreeReport report = null;
                if (searchScope != SCOPE_CURRENT) {
                    report = this.GetExtendedExportableReport(searchScope, reportType, reportPath + "" + getReportFileBase(reportType) + "-all.xml", false, seSelected, querySelected, selected, date, options);
                } else {
                    report = this.GetExportableReport(reportPath + "" + getReportFileBase(reportType) + ".xml", reportType, false, this.userInterface.GetChart(), model, date);
                }
                if (report == null) {
                    return null;
                }
                fileName = path + "/" + fileName + ".xml";
                // XML is always written directly, even when showDialog is set. This is why the
                // email methods send XML without waiting for a poll.
                writeXml(report, fileName);
                break;
            }//XML_TYPE
        }//switch
        return fileName;
    }

    /**
     * Runs an export task on a JFreeReport Worker thread while showing its progress dialog. When
     * mailing, and only if no timer is already active, a Swing timer polls the task every 500 ms,
     * starting immediately, and sends the mail once it finishes. If a timer already exists, this
     * task is not polled.
     */
    private void runExportTask(ReportProgressDialog dialog, JFreeReport report, ExportTask task, boolean forMail) {
        // when mailing, poll the task and send the mail once the export is done
        if (forMail && exportTimer == null) {
            exportTimer = new Timer(500, new TaskPollListener(task));
            exportTimer.setInitialDelay(0);
            if (!exportTimer.isRunning()) {
                exportTimer.start();
            }
        }
        // Closing is disabled so the user cannot dismiss the progress dialog while the export is
        // still writing.
        dialog.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.pack();
        RefineryUtilities.positionFrameRandomly(dialog);

        Worker worker = new Worker();
        worker.setName("export-worker: report: " + report.getName());
        if (worker != null) {
            // Waits on the worker's monitor until it is free, re-checking after each wake-up or
            // interruption, then hands over the task while still holding the lock.
            synchronized (worker) {
                boolean available = worker.isAvailable();
                while (available == false) {
                    try {
                        worker.wait();
                    } catch (InterruptedException ie) {
                    }
                    available = worker.isAvailable();
                }
                worker.setWorkload(task);
            }
        } else {
            task.run();
        }
        // The task is checked under its own lock, so a task that finished very quickly does not
        // leave a dialog open with nothing left to report.
        synchronized (task) {
            if (task.isTaskDone() == false) {
                dialog.setVisible(true);
            }
        }
    }

    /**
     * Login settings are read from the UserInterface package node, not from this class's node. The
     * stored password is decrypted with DesCipher before it is given to the mailer. If decryption
     * fails, a warning is logged and the mailer is left without a password.
     */
    private void applyEmailEncryption() {
        Preferences p = Preferences.userNodeForPackage(UserInterface.class);
        boolean useAuth = p.getBoolean(PreferencesDialog.useEmailAuthKey, false);
        if (useAuth == false) {
            return;
        }
        mailer.setAuth(useAuth);
        String user = p.get(PreferencesDialog.emailUserKey, "");
        mailer.setUser(user);
        String pass = p.get(PreferencesDialog.emailPassKey, "");
        try {
            DesCipher crypter = new DesCipher();
            String decpass = crypter.decrypt(pass);
            mailer.setPassword(decpass);
        } catch (Exception ex) {
            ResourceBundle bundle = ResourceBundle.getBundle(UserInterface.class.getName());
            logger.log(Level.WARNING, LocalizedStrings.format(bundle, "encryption.error"), ex);
        }
    }

    /**
     * Maps a report kind to the base name of its definition file. Any other kind returns null,
     * which produces a path containing "null"; createReport then fails to find it, shows an error
     * and returns null.
     */
    private String getReportFileBase(int reportType) {
        switch (reportType) {
            case SCOPE_CURRENT:
                return "report";
            case SCOPE_TOP:
                return "report-top";
            case SCOPE_URL:
                return "report-url";
            default:
                return null;
        }
    }

    /**
     * Localized title used at the start of saved file names. Kinds outside 0–2 yield null, which
     * appears as "null" in the label.
     */
    private String getReportTitle(int reportType) {
        switch (reportType) {
            case SCOPE_CURRENT:
                return LocalizedStrings.format(bundle, "report.current.rank");
            case SCOPE_TOP:
                return LocalizedStrings.format(bundle, "report.top.sites");
            case SCOPE_URL:
                return LocalizedStrings.format(bundle, "report.urls");
            default:
                return null;
        }
    }

    /**
     * Builds the file name without directory or extension. The given date is used unless it is -1
     * or the report is a top-sites report, which is always dated today. Example: SCOPE_TOP gives
     * "<title> - Demo - EngineA - <date>". SCOPE_CURRENT also adds the query name. ALL, URL and
     * CUSTOM scopes give only the title, project and date.
     */
    private String buildFileLabel(int searchScope, int reportType, long date) {
        java.util.Date d = null;
        if (date != -1 && reportType != SCOPE_TOP) {
            d = new JulianDay(date).toDate();
        } else {
            d = new java.util.Date();
        }
        String fileName = getReportTitle(reportType) + " - " + this.project.GetName() + " - ";
        switch (searchScope) {
            case SCOPE_CURRENT:
                fileName = fileName + this.project.GetSelectedSearchEngineName() + " - " + this.project.GetSelectedQuery().GetName() + " - ";
                break;
            case SCOPE_TOP:
                fileName = fileName + this.project.GetSelectedSearchEngineName() + " - ";
        }
        fileName = fileName + DateFormat.getDateInstance().format(d);
        return fileName;
    }

    // Creates a report from an XML report definition
    private JFreeReport createReport(String reportDefFile, TableModel model, Hashtable parameters, boolean useChart, boolean isTopReport, ArrayList seList) {
        // The leading slash in reportPath makes getResource treat the definition as an absolute
        // classpath path. A missing definition shows an error dialog and returns null instead of
        // throwing.
        java.net.URL reportDefinitionSource = getClass().getResource(reportDefFile);
        if (reportDefinitionSource == null) {
            JOptionPane.showMessageDialog(null, LocalizedStrings.format(bundle, "rep.definitionnotfound") + "\n" + reportDefFile, LocalizedStrings.format(bundle, "rep.error"), JOptionPane.OK_OPTION);
            return null;
        }

        ReportGenerator generator = ReportGenerator.getInstance();
        try {
            // The definition URL is passed as both source and content base, so references inside
            // the definition resolve relative to its own location.
            JFreeReport report = generator.parseReport(reportDefinitionSource, reportDefinitionSource);
            if (report != null) {
                report.setData(model);

                // user defined report title, defaults to the bundle title
                String titleStr = Preferences.userNodeForPackage(Reporter.class).get(Reporter.reportsTitleKey, Reporter.reportTitle);

                // Only custom reports take the user's stored title. All others use the fixed
                // bundle title.
                if (parameters.containsKey("report.custom")) {
                    report.setName(titleStr);
                } else {
                    report.setName(reportTitle);
                }

                // Every parameter becomes a report property under the same key, for example
                // page.header, updated.date, parameter.chart and report.custom.
                Enumeration keyEnum = parameters.keys();
                while (keyEnum.hasMoreElements()) {
                    String key = (String) keyEnum.nextElement();
                    report.setProperty(key, parameters.get(key));
                }
                if (useChart) {
                    boolean showCustomChart = Preferences.userNodeForPackage(this.getClass()).getBoolean(reportsCustomChartKey, true);
                    //if the pref node does not yet exist, then we have a
                    //default true (ON).
                    //if it does exist, then this will load what the user actually has.

                    if ((parameters.containsKey("report.custom")) && (parameters.containsKey("report.custom")) && (showCustomChart == false)) {
                    } //skip if for custom report you don't want chart
                    else {
                        DataRowDataSource chartDS = null;
                        // When a chart object was passed in, the element draws that property.
                        // Otherwise it draws the data field named Chart.
                        if (parameters.containsKey("parameter.chart")) {
                            chartDS = new DataRowDataSource("parameter.chart");
                        } else {
                            chartDS = new DataRowDataSource("Chart");
                        }
                        DrawableFilter chartFilter = new DrawableFilter();
                        chartFilter.setDataSource(chartDS);

                        Element chartElement = new DrawableElement();
                        chartElement.setDataSource(chartFilter);
                        ElementStyleSheet style = chartElement.getStyle();

                        // The chart is pinned to the top left of the band, and the band may grow
                        // in height so the chart is not clipped.
                        style.setStyleProperty(StaticLayoutManager.ABSOLUTE_POS, new Point2D.Double(0,0));
                        style.setBooleanStyleProperty(BandStyleSheet.DYNAMIC_HEIGHT, true);

                        // The chart goes into the footer of the innermost group, so it appears
                        // after that group's rows. The definition therefore needs at least one
                        // group.
                        com.jrefinery.report.Band footerBand = report.getGroup(report.getGroupCount() - 1).getFooter();
                        footerBand.addElement(chartElement);
                        chartElement.setVisible(true);
                    }
                }

                // The colour-change function is skipped only when the report is custom and the
                // user has turned the colour option off.
                boolean colorChange = Preferences.userNodeForPackage(this.getClass()).getBoolean(reportsColorKey, true);
                //if node doesn't exist, it still returns default true (ON).
                if ((parameters.containsKey("report.custom")) && (parameters.containsKey("report.custom")) && (colorChange == false)) {
                } //skip - for custom report definition

                else // set color change as default
                {
                    // The function receives the localized report.url string as its element
                    // property and is registered as colorchange.
                    ColorChangeFunction colorChangeDefault = new ColorChangeFunction(this.bundle);
                    colorChangeDefault.setProperty("element", LocalizedStrings.format(bundle, "report.url"));
                    colorChangeDefault.setName("colorchange");
                    report.addFunction(colorChangeDefault);
                }

                // Dynamic columns, one per search engine
                if (isTopReport) {
                    // Landscape orientation gives the per-engine columns more width.
                    report.getDefaultPageFormat().setOrientation(PageFormat.LANDSCAPE);
                    // Engine columns start 200 units from the left edge.
                    int deltaX = 200;
                    Font smallFont = new Font("Arial", Font.PLAIN, 10);

                    // Each engine gets an equal share of the page width minus 300, truncated to an
                    // integer. Example: width 842 with 3 engines gives (842 − 300) / 3 = 180,
                    // placing columns at x 200, 380 and 560. An empty seList divides by zero, and
                    // the catch below logs that and returns null.
                    int size = (int) (report.getDefaultPageFormat().getWidth() - (double) 300) / seList.size();

                    for (Iterator it = seList.iterator(); it.hasNext(); ) {
                        String e = (String) it.next();
                        //the header
                        String seName = this.project.GetSearchEngineManager().getSearchEngine(e).GetDisplayName(e);

                        // The header label uses the engine's display name and sits at y 35 in the
                        // innermost group header.
                        TextElement header = ItemFactory.createLabelElement(seName, new Rectangle2D.Double(deltaX, 35, size, 12), Color.BLACK, ElementAlignment.CENTER.getOldAlignment(),
                                ElementAlignment.TOP.getOldAlignment(), smallFont, seName);

                        report.getGroup(report.getGroupCount() - 1).getHeader().addElement(header);

                        // The value element reads the field named after the engine and prints "-"
                        // when the field is null. It goes into the item band at the same x as its
                        // header.
                        TextElement value = ItemFactory.createStringElement(e, new Rectangle2D.Double(deltaX, 0, size, 12), Color.BLACK, ElementAlignment.CENTER.getOldAlignment(), ElementAlignment.TOP.getOldAlignment(),
                                smallFont, "-", e);
                        deltaX += size;

                        report.getItemBand().addElement(value);
                    }

                }
            } else {
                // A parse that yields no report is reported in a dialog and returns null.
                JOptionPane.showMessageDialog(null, LocalizedStrings.format(bundle, "rep.definitionnull"), LocalizedStrings.format(bundle, "rep.error"), JOptionPane.OK_OPTION);
                return null;
            }

            return report;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, LocalizedStrings.format(bundle, "rep.definitionfailure"), ex);
            return null;
        }
    }

    /**
     * Writes a PDF synchronously using the report's default page format. The target must be
     * configured and opened before processing, and closed afterwards so the document is finished.
     * Returns false after printing to standard error. A partly written file is not removed.
     */
    private boolean writePdf(JFreeReport report, String fileName) {
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(new File(fileName)));
            PageFormat pf = report.getDefaultPageFormat();

            PDFOutputTarget target = new PDFOutputTarget(out, pf, true);
            target.configure(report.getReportConfiguration());
            target.open();
            PageableReportProcessor proc = new PageableReportProcessor(report);
            proc.setOutputTarget(target);
            proc.processReport();
            target.close();
        } catch (Exception ex) {
            System.err.println(bundle.getString("rep.writefilefailed"));
            System.err.println(ex.toString());
            return false;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception ex) {
                System.err.println(bundle.getString("rep.writefilefailed"));
                System.err.println(ex.toString());
            }
        }
        return true;
    }

    /**
     * Writes an Excel file synchronously through ExcelProcessor. The stream is closed in the
     * finally block as well, whatever the outcome.
     */
    private boolean writeExcel(JFreeReport report, String fileName) {
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(new File(fileName)));
            ExcelProcessor processor = new ExcelProcessor(report);
            processor.setOutputStream(out);
            processor.processReport();
            //end export report
            out.close();
        } catch (Exception ex) {
            System.err.println(bundle.getString("rep.writefilefailed"));
            System.err.println(ex.toString());
            return false;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception ex) {
                System.err.println(bundle.getString("rep.writefilefailed"));
                System.err.println(ex.toString());
            }
        }
        return true;
    }

    /**
     * Writes CSV synchronously through CSVTableProcessor into a buffered FileWriter. Returns false
     * after printing any failure to standard error.
     */
    private boolean writeCsv(JFreeReport report, String fileName) {
        // perform the export ...
        Writer wr = null;
        try {
            wr = new BufferedWriter(new FileWriter(new File(fileName)));
            CSVTableProcessor processor = new CSVTableProcessor(report);
            processor.setWriter(wr);
            processor.processReport();
            //end export report
            wr.close();
        } catch (Exception ex) {
            System.err.println(bundle.getString("rep.writefilefailed"));
            System.err.println(ex.toString());
            return false;
        } finally {
            try {
                if (wr != null) {
                    wr.close();
                }
            } catch (Exception ex) {
                System.err.println(bundle.getString("rep.writefilefailed"));
                System.err.println(ex.toString());
            }
        }
        return true;
    }

    /**
     * Writes plain text synchronously. A PrinterCommandSet built from the default page format
     * renders the pages to the stream, and the order is configure, attach, open, process, close.
     */
    private boolean writePlainText(JFreeReport report, String fileName) {
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(new File(fileName)));

            PrinterCommandSet printerCommandSet = new PrinterCommandSet(out,
                    report.getDefaultPageFormat(),
                    10,
                    6);
            PlainTextOutputTarget target = new PlainTextOutputTarget(report.getDefaultPageFormat(), printerCommandSet);
            target.configure(report.getReportConfiguration());

            PageableReportProcessor proc = new PageableReportProcessor(report);
            proc.setHandleInterruptedState(false);

            proc.setOutputTarget(target);
            target.open();
            proc.processReport();
            target.close();
        } catch (Exception ex) {
            System.err.println(bundle.getString("rep.writefilefailed"));
            System.err.println(ex.toString());
            return false;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception ex) {
                System.err.println(bundle.getString("rep.writefilefailed"));
                System.err.println(ex.toString());
            }
        }
        return true;
    }

    /**
     * Writes a single HTML stream synchronously. StreamHtmlFilesystem sends all output into the
     * one file, and XHTML generation is turned off.
     */
    private boolean writeHtml(JFreeReport report, String fileName) {
        OutputStream out = null;
        try {
            // perform the export ...
            out = new BufferedOutputStream(new FileOutputStream(new File(fileName)));
            HtmlProcessor processor = new HtmlProcessor(report);
            processor.setFilesystem(new StreamHtmlFilesystem(out));
            processor.setGenerateXHTML(false);
            processor.processReport();
            //end export report
            out.close();
        } catch (Exception ex) {
            System.err.println(bundle.getString("rep.writefilefailed"));
            System.err.println(ex.toString());
            return false;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception ex) {
                System.err.println(bundle.getString("rep.writefilefailed"));
                System.err.println(ex.toString());
            }
        }
        return true;
    }

    /**
     * Writes the report as XML through XMLProcessor. This is the direct path that Save and the
     * email methods use for XML_TYPE.
     */
    private boolean writeXml(JFreeReport report, String fileName) {
        // perform the export ...
        Writer wr = null;
        try {
            wr = new BufferedWriter(new FileWriter(new File(fileName)));
            XMLProcessor processor = new XMLProcessor(report);
            processor.setWriter(wr);
            processor.processReport();
            //end export report
            wr.close();
        } catch (Exception ex) {
            System.err.println(bundle.getString("rep.writefilefailed"));
            System.err.println(ex.toString());
            return false;
        } finally {
            try {
                if (wr != null) {
                    wr.close();
                }
            } catch (Exception ex) {
                System.err.println(bundle.getString("rep.writefilefailed"));
                System.err.println(ex.toString());
            }
        }
        return true;
    }

    /**
     * Changes the preview dialog's menus by position, so it depends on the layout of JFreeReport's
     * PreviewDialog. The File menu's export entries are replaced with actions that rebuild the
     * report from the stored scope, kind, model, parameters, lists and options. Icons are then
     * swapped for the application's own, and the About action is replaced.
     */
    private void configurePreviewDialog(PreviewDialog dialog, JFreeReport report, int searchScope, int reportType, TableModel model, Hashtable parameters, ArrayList seList, ArrayList queryList, ArrayList selected, int options) {

        AboutDialogManager adm = new AboutDialogManager(userInterface, userInterface.getFrame(), ResourceBundle.getBundle(UserInterface.class.getName()));
        JMenu menuFile = (JMenu) dialog.getJMenuBar().getComponent(0);

        //Remove the unwanted functions off the menu first:
        menuFile.remove(menuFile.getMenuComponent(1));
        // Each removal shifts later items up one place. Starting from items a0 to a5, removing
        // index 1, then 2, then 3 takes out a1, a3 and a5, leaving a0, a2 and a4.
        menuFile.remove(menuFile.getMenuComponent(2));
        menuFile.remove(menuFile.getMenuComponent(3));

        // The new HTML, text and XML entries are inserted at positions 2, 4 and 5 of the shortened
        // menu.
        JMenuItem htmlExport = new JMenuItem(new HtmlExportAction(this, searchScope, reportType, model, parameters, seList, queryList, selected, options));
        menuFile.add(htmlExport, 2);

        JMenuItem txtExport = new JMenuItem(new TextExportAction(this, searchScope, reportType, model, parameters, seList, queryList, selected, options));
        menuFile.add(txtExport, 4);

        JMenuItem xmlExport = new JMenuItem(new XmlExportAction(this, report));
        menuFile.add(xmlExport, 5);

        // The first six File items get the save icon on their action and no icon on the menu item
        // itself. Item 0 is relabelled as the PDF export.
        for (int i = 0; i < 6; i++) {
            //pdf export is i=0

            JMenu menuFile2 = (JMenu) dialog.getJMenuBar().getComponent(0);

            JMenuItem item = (JMenuItem) menuFile2.getMenuComponent(i);
            Action action = item.getAction();
            setActionIcon(action, "com/evdevel/awebrank/ui/save.png");
            this.setMenuItemIcon(item, null);
            if (i == 0) {
                item.setText(LocalizedStrings.format(bundle, "pdf.export"));
            }
        }

        // Items 7 and 8 get the page-setup and print icons.
        JMenuItem item = (JMenuItem) menuFile.getMenuComponent(7);
        Action action = item.getAction();
        setMenuItemIcon(item, "com/evdevel/awebrank/ui/pagesetup16.png");

        item = (JMenuItem) menuFile.getMenuComponent(8);
        action = item.getAction();

        setActionIcon(action, "com/evdevel/awebrank/ui/print.png");
        setMenuItemIcon(item, "com/evdevel/awebrank/ui/print16.png");

        // Navigation items 2 to 5 (first, previous, next and last page) get icons both on the
        // dialog's actions and on their menu items.
        JMenu menuNavigate = (JMenu) dialog.getJMenuBar().getComponent(1);

        action = dialog.getBase().getFirstPageAction();
        setActionIcon(action, "com/evdevel/awebrank/ui/home.png");
        setMenuItemIcon((JMenuItem) menuNavigate.getMenuComponent(2), "com/evdevel/awebrank/ui/home16.png");

        action = dialog.getBase().getPreviousPageAction();
        setActionIcon(action, "com/evdevel/awebrank/ui/prev.png");
        setMenuItemIcon((JMenuItem) menuNavigate.getMenuComponent(3), "com/evdevel/awebrank/ui/prev16.png");

        action = dialog.getBase().getNextPageAction();
        setActionIcon(action, "com/evdevel/awebrank/ui/next.png");
        setMenuItemIcon((JMenuItem) menuNavigate.getMenuComponent(4), "com/evdevel/awebrank/ui/next16.png");

        action = dialog.getBase().getLastPageAction();
        setActionIcon(action, "com/evdevel/awebrank/ui/end.png");
        setMenuItemIcon((JMenuItem) menuNavigate.getMenuComponent(5), "com/evdevel/awebrank/ui/end16.png");

        JMenu menuZoom = (JMenu) dialog.getJMenuBar().getComponent(2);

        action = dialog.getBase().getZoomInAction();
        setActionIcon(action, "com/evdevel/awebrank/ui/zoomout.png");
        setMenuItemIcon((JMenuItem) menuZoom.getMenuComponent(0), "com/evdevel/awebrank/ui/zoomout16.png");

        action = dialog.getBase().getZoomOutAction();
        setActionIcon(action, "com/evdevel/awebrank/ui/zoomin.png");
        setMenuItemIcon((JMenuItem) menuZoom.getMenuComponent(1), "com/evdevel/awebrank/ui/zoomin16.png");

        JMenu menuHelp = (JMenu) dialog.getJMenuBar().getComponent(3);
        action = dialog.getBase().getAboutAction();
        setActionIcon(action, "com/evdevel/awebrank/ui/about.png");
        setMenuItemIcon((JMenuItem) menuHelp.getMenuComponent(0), "com/evdevel/awebrank/ui/about16.png");

        // The About entry of the preview opens the application's about dialog instead of the
        // library's.
        dialog.getBase().setAboutAction(adm.getAboutAction());
    }

    /**
     * Loads the icon through the system class loader, so the path has no leading slash.
     */
    private void setActionIcon(Action a, String p) {
        URL url = ClassLoader.getSystemResource(p);
        a.putValue(Action.SMALL_ICON, new ImageIcon(url));
    }

    /**
     * A null path clears the item's own icon, so the menu shows text only while the action keeps
     * its icon for other components.
     */
    private void setMenuItemIcon(JMenuItem item, String p) {
        if (p == null) {
            item.setIcon(null);
            return;
        }

        URL url = ClassLoader.getSystemResource(p);
        item.setIcon(new ImageIcon(url));
    }

    /**
     * Menu action that exports the already built preview report, with its chart, as XML through
     * XmlExportDialog. It is bound to Ctrl+M.
     */
    static class XmlExportAction extends AbstractAction {

        JFreeReport report;
        private final Reporter reporter;

        public XmlExportAction(Reporter rep, JFreeReport report) {
            this.reporter = rep;
            this.report = report;
            URL resource = ClassLoader.getSystemResource("com/jrefinery/report/resources/SaveAs16.gif");
            this.putValue(Action.SMALL_ICON, new ImageIcon(resource));

            resource = ClassLoader.getSystemResource("com/jrefinery/report/resources/SaveAs16.gif");
            this.putValue("TINY_ICON", new ImageIcon(resource));
            this.putValue(Action.NAME, LocalizedStrings.format(rep.bundle, "xml.export"));
            this.putValue(Action.SHORT_DESCRIPTION,
                    LocalizedStrings.format(rep.bundle, "xml.export"));
            this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_M,
                    KeyEvent.CTRL_MASK));
            this.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_S));
        }

        public void actionPerformed(ActionEvent evt) {
            XmlExportDialog dialog = new XmlExportDialog();
            dialog.pack();
            RefineryUtilities.positionFrameRandomly(dialog);
            dialog.exportReport(report);
        }
    }

    /**
     * Menu action for HTML export. Unlike the XML action, it rebuilds the report without a chart
     * from the stored arguments, using the HTML definitions.
     */
    static class HtmlExportAction extends AbstractAction {

        TableModel model;
        int reportScope;
        int reportType;
        int exportFlags;
        Hashtable parameters;
        private final Reporter reporter;

        ArrayList engineNames;
        ArrayList queryNames;
        ArrayList clientUrls;

        public HtmlExportAction(Reporter rep, int searchScope, int reportTp, TableModel model, Hashtable params, ArrayList seList, ArrayList queryList, ArrayList selected, int options) {
            this.reporter = rep;
            this.parameters = params;
            this.reportScope = searchScope;
            this.reportType = reportTp;
            this.model = model;
            this.engineNames = seList;
            this.queryNames = queryList;
            this.clientUrls = selected;
            this.exportFlags = options;
            URL resource = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/save.png");
            this.putValue(Action.SMALL_ICON, new ImageIcon(resource));
            this.putValue(Action.NAME,
                    LocalizedStrings.format(rep.bundle, "html.export"));
            this.putValue(Action.SHORT_DESCRIPTION,
                    LocalizedStrings.format(rep.bundle, "html.export"));
            this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_H,
                    KeyEvent.CTRL_MASK));
            this.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_S));
        }

        public void actionPerformed(ActionEvent evt) {
            // The header date was formatted with the default DateFormat, so parsing it with the
            // same format recovers the day, which is then turned into a Julian day. If parsing
            // fails, a warning is logged and -1 is used, meaning today.
            String dstr = (String) parameters.get("updated.date");
            Date date = null;
            long timestamp = -1;
            try {
                date = DateFormat.getDateInstance().parse(dstr);
                timestamp = (new JulianDay(date)).getJulianDay();
            } catch (ParseException pe) {
                reporter.logger.log(Level.WARNING, LocalizedStrings.format(reporter.bundle, "date.parse.error"));
            }

            JFreeReport report = null;
            // For the current scope the stored table model is reused. Other scopes rebuild their
            // model.
            if (reportScope == SCOPE_CURRENT) {
                report = reporter.GetExportableReport(reporter.reportPath + "" + reporter.getReportFileBase(reportType) + ".xml", reportType, false, null, model, timestamp);
            } else {
                report = reporter.GetExtendedExportableReport(reportScope, reportType, reporter.reportPath + "" + reporter.getReportFileBase(reportType) + "-all.xml", false, engineNames, queryNames, clientUrls, timestamp, exportFlags);
            }
            if (report == null) {
                return;
            }

            // Asks the user for the targets. Nothing is exported unless the dialog is confirmed.
            HtmlExportDialog dialog = new HtmlExportDialog();
            dialog.pack();
            RefineryUtilities.positionFrameRandomly(dialog);
            dialog.performQueryForExport(report);

            if (dialog.isConfirmed() == false) {
                return;
            }

            String streamFilename = dialog.getStreamFilename();
            String zipFilename = dialog.getZipFilename();
            String dirFilename = dialog.getDirFilename();

            // Each non-empty target (single stream, zip archive or directory) starts its own
            // export task with its own progress dialog. Passing false means none of them triggers
            // a mail.
            if (streamFilename.length() != 0) {
                ReportProgressDialog progressDialog1 = reporter.createProgressDialog(LocalizedStrings.format(reporter.bundle, "html-export.progressdialog.title"), LocalizedStrings.format(reporter.bundle, "html-export.progressdialog.message"));
                HtmlStreamExportTask task = new HtmlStreamExportTask(dialog.getStreamFilename(), progressDialog1, report);
                reporter.runExportTask(progressDialog1, report, task, false);
            }
            if (zipFilename.length() != 0) {
                ReportProgressDialog progressDialog2 = reporter.createProgressDialog(LocalizedStrings.format(reporter.bundle, "html-export.progressdialog.title"), LocalizedStrings.format(reporter.bundle, "html-export.progressdialog.message"));
                HtmlZipExportTask task = new HtmlZipExportTask(dialog.getZipFilename(), dialog.getZipDataFilename(), progressDialog2, report);
                reporter.runExportTask(progressDialog2, report, task, false);
            }
            if (dirFilename.length() != 0) {
                ReportProgressDialog progressDialog2 = reporter.createProgressDialog(LocalizedStrings.format(reporter.bundle, "html-export.progressdialog.title"), LocalizedStrings.format(reporter.bundle, "html-export.progressdialog.message"));
                HtmlDirExportTask task = new HtmlDirExportTask(dialog.getDirFilename(), dialog.getDirDataFilename(), progressDialog2, report);
                reporter.runExportTask(progressDialog2, report, task, false);
            }
        }
    }

    /**
     * Menu action for plain-text export. It rebuilds the report from the "-txt" definitions,
     * following the same rules as the HTML action, and writes to the single file the user chose.
     */
    static class TextExportAction extends AbstractAction {

        private final Reporter reporter;

        TableModel model;
        int reportScope;
        int reportType;
        int exportFlags;
        Hashtable parameters;

        ArrayList engineNames;
        ArrayList queryNames;
        ArrayList clientUrls;

        public TextExportAction(Reporter rep, int searchScope, int reportTp, TableModel model, Hashtable params, ArrayList seList, ArrayList queryList, ArrayList selected, int options) {
            this.reporter = rep;
            this.parameters = params;
            this.reportScope = searchScope;
            this.reportType = reportTp;
            this.model = model;
            this.engineNames = seList;
            this.queryNames = queryList;
            this.clientUrls = selected;
            this.exportFlags = options;

            URL resource = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/save.png");
            this.putValue(Action.SMALL_ICON, new ImageIcon(resource));
            this.putValue(Action.NAME,
                    LocalizedStrings.format(rep.bundle, "txt.export"));
            this.putValue(Action.SHORT_DESCRIPTION,
                    LocalizedStrings.format(rep.bundle, "txt.export"));
            this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_T,
                    KeyEvent.CTRL_MASK));
            this.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_S));

        }

        public void actionPerformed(ActionEvent evt) {
            String dstr = (String) parameters.get("updated.date");
            Date date = null;
            long timestamp = -1;
            try {
                date = DateFormat.getDateInstance().parse(dstr);
                timestamp = (new JulianDay(date)).getJulianDay();
            } catch (ParseException pe) {
                reporter.logger.log(Level.WARNING, LocalizedStrings.format(reporter.bundle, "date.parse.error"));
            }

            JFreeReport report = null;
            if (reportScope == SCOPE_CURRENT) {
                report = reporter.GetExportableReport(reporter.reportPath + "" + reporter.getReportFileBase(reportType) + "-txt.xml", reportType, false, null, model, timestamp);
            } else {
                report = reporter.GetExtendedExportableReport(reportScope, reportType, reporter.reportPath + "" + reporter.getReportFileBase(reportType) + "-txt-all.xml", false, engineNames, queryNames, clientUrls, timestamp, exportFlags);
            }
            if (report == null) {
                return;
            }

            PlainTextExportDialog dialog = new PlainTextExportDialog();
            dialog.pack();
            RefineryUtilities.positionFrameRandomly(dialog);

            dialog.performQueryForExport(report);
            if (dialog.isConfirmed()) {
                ReportProgressDialog progressDialog = new ReportProgressDialog();
                PlainTextExportTask task = new PlainTextExportTask(dialog.getFilename(), progressDialog, 0, report);
                progressDialog.setTitle(LocalizedStrings.format(reporter.bundle, "plaintext-export.progressdialog.title"));
                progressDialog.setMessage(LocalizedStrings.format(reporter.bundle, "plaintext-export.progressdialog.message"));
                reporter.runExportTask(progressDialog, report, task, false);
            }
        }
    }

    /**
     * Builds a progress dialog whose title and message are each passed through
     * LocalizedStrings.format with this class's bundle.
     */
    private ReportProgressDialog createProgressDialog(String title, String message)
    {
        ReportProgressDialog dialog = new ReportProgressDialog();
        dialog.setTitle(LocalizedStrings.format(bundle, title));
        dialog.setMessage(LocalizedStrings.format(bundle, message));
        return dialog;
    }

    /**
     * A non-static inner class, so it can stop and clear the enclosing exportTimer and call
     * sendQueuedEmail. The timer is cleared before sending, so a later mailed export can start a
     * new one.
     */
    class TaskPollListener implements ActionListener {

        ExportTask task;

        TaskPollListener(ExportTask task) {
            this.task = task;
        }

        public void actionPerformed(ActionEvent evt) {
            if (task.isTaskDone()) {
                exportTimer.stop();
                exportTimer = null;
                sendQueuedEmail();
            }
        }
    }

    /**
     * Sends the prepared mail. AuthenticationFailedException is a subclass of MessagingException,
     * so it must be caught first to get its own message. On either failure, if a user interface is
     * set, the preferences dialog opens so the settings can be changed. Encoding errors are only
     * logged. In every caught case the mailer is then discarded, so the next mail is built from
     * fresh preferences.
     */
    private void sendQueuedEmail() {
        try {
            mailer.send();
        } catch (AuthenticationFailedException ex) {
            logger.log(Level.SEVERE, LocalizedStrings.format(bundle, "email.auth.error.text"), ex);
            if (userInterface != null) {
                ResourceBundle bundle = ResourceBundle.getBundle(UserInterface.class.getName());
                PreferencesDialog preferencesDialog =
                        new PreferencesDialog(project, userInterface, bundle, logger);
                preferencesDialog.showDialog(userInterface.getFrame(), 1);
            }
        } catch (MessagingException ex) {
            logger.log(Level.SEVERE, LocalizedStrings.format(bundle, "email.error.text"), ex);
            if (userInterface != null) {
                ResourceBundle bundle = ResourceBundle.getBundle(UserInterface.class.getName());
                PreferencesDialog preferencesDialog =
                        new PreferencesDialog(project, userInterface, bundle, logger);
                preferencesDialog.showDialog(userInterface.getFrame(), 1);
            }
        } catch (UnsupportedEncodingException ex) {
            logger.log(Level.SEVERE, LocalizedStrings.format(bundle, "email.encoding.error.text"), ex);
        }
        mailer = null;
    }
}
