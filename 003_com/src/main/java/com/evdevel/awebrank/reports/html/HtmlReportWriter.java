/*
 * Writes a rank report as XML-tagged text to the report output file and, when asked, to a second
 * XML copy. Rank items are grouped either by page, with one subgroup per query, or by query, with
 * one subgroup per page. The expected call order is AddHeader, then addChart once per page and
 * query pair, optionally AddNoDataMessage, then AddFooter and Close. The reportheader element
 * opened by writeHeader is closed by the first addChart call or, in save-without-prompt mode, by
 * the footer. Each write goes to the main writer first and then to the copy, and the two differ in
 * how images and company details are written. The open group name in currentGroup is shared by
 * both writers, so only whichever writer runs last updates it.
 */
package com.evdevel.awebrank.reports.html;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.AbstractReportWriter;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.reports.TriggerReportTemplate;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.ISearchEngine4;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.TextEscaper;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.util.AbstractList;
import java.util.ResourceBundle;
import java.util.logging.Level;

import org.jfree.chart.JFreeChart;

public class HtmlReportWriter extends AbstractReportWriter {

    /**
     * Set on the first addChart call so the report header is closed at most once on the main
     * writer; xmlHeaderWritten does the same for the copy.
     */
    private boolean htmlHeaderWritten;
    private boolean xmlHeaderWritten;
    /**
     * Supplies the report settings, project, output file, visibility items and save-without-prompt
     * flag read throughout the writer.
     */
    private SeRankReport source;
    private ResourceBundle messages = Application.getResourceBundle();

    private PrintWriter htmlWriter, xmlWriter;
    /**
     * True when the template's grouping is 0: groups are then pages and subgroups are queries,
     * otherwise the reverse.
     */
    private boolean groupByPage;
    //name of current group: representing either page URL or query name;
    //null means the group is closed, start a new group before adding rank items of a new (sub)group
    private String currentGroup;
    /**
     * True only when the constructor was asked for the XML copy; xmlWriter is non-null only then,
     * and this flag decides which writer updates currentGroup.
     */
    private boolean withXml;


    /**
     * Writes only the main output, without the XML copy.
     */
    HtmlReportWriter(SeRankReport source) throws Exception {
        this(source, false);
    }

    HtmlReportWriter(SeRankReport source, boolean xml) throws Exception {
        this.source = source;

        ReportTemplate report = getReport();

        File outFile = this.source.prepareOutputFile();
        // The charset looked up for the template's extension is used here only for the XML copy;
        // the main writer is opened by ReportUtils.
        String encoding = ReportUtils.getReportCharset(report.getExtension());
        htmlWriter = ReportUtils.openReportWriter(outFile, report);
        withXml = xml;
        if (withXml) {
            // The xml copy gets an "e" before the extension, for example "rank.html" becomes
            // "ranke.xml".
            String xmlFile = ReportUtils.getSecondaryXmlPath(report);
            xmlWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(xmlFile), encoding)));
            // The copy is marked for deletion when the JVM exits, so it lasts only for the running
            // session.
            new File(xmlFile).deleteOnExit();
        }

        // Done only for email reports; other report kinds keep whatever is cached.
        if (report.isEmail()) {
            //clear font and image caches
            ReportUtils.clearFontCaches();
            ReportUtils.clearImageCache();
        }

        // Any other grouping value, for example 1, selects grouping by query.
        groupByPage = report.getGrouping() == 0;
    }

    @Override
    public void addChart(Integer queryId, Integer pageId, AbstractList rankData, JFreeChart jFreeChart) {
        ReportTemplate report = getReport();

        // Runs once per writer; later calls skip straight to the grouping.
        if (!htmlHeaderWritten && htmlWriter != null) {
            htmlHeaderWritten = true;

            if (report.isVisibility() && (report.getVisibilityPosition() == 0)) {
                ReportUtils.writeXml(source.getItems(), report, htmlWriter, "\t\t");
            }
            htmlWriter.println("\t</reportheader>");
        }

        if (!xmlHeaderWritten && xmlWriter != null) {
            xmlHeaderWritten = true;

            if (report.isVisibility() && (report.getVisibilityPosition() == 0)) {
                ReportUtils.writeXml(source.getItems(), report, xmlWriter, "\t\t");
            }
            xmlWriter.println("\t</reportheader>");
        }

        Query query = report.getQuery(queryId);
        DomainPage page = report.getDomainPage(pageId);
        if (groupByPage) {
            // outer grouping is by page
            writeAllByPage(page, query, rankData, jFreeChart);
        } else {
            // outer grouping is by query
            writeAllByQuery(page, query, rankData, jFreeChart);
        }
    }

    /**
     * Must come before any addChart call, because addChart closes the reportheader element that
     * writeHeader opens.
     */
    public void AddHeader() {
        writeHeader(htmlWriter);
        if (withXml) writeHeader(xmlWriter);
    }


    /**
     * Closes the open group on each writer so the message lands outside any group, then marks the
     * group closed so that a later addChart starts a new one.
     */
    public void AddNoDataMessage() {
        String msg = ReportUtils.noDataMessageXml(getReport());
        if (currentGroup != null) htmlWriter.println("\t</group>");
        htmlWriter.println(msg);
        if (withXml) {
            if (currentGroup != null) xmlWriter.println("\t</group>");
            xmlWriter.println(msg);
        }
        currentGroup = null;
    }

    /**
     * In save-without-prompt mode the report header is closed here and the no-data message written
     * in place of closing a group; otherwise any open group is closed. Visibility items at
     * position 1 then follow all groups, and the template's footer and closing report tag come
     * last.
     */
    private void writeFooter(PrintWriter writer) {
        if (source.isSaveWithoutPrompt()) {
            writer.println("\t</reportheader>");
            writer.println(ReportUtils.noDataMessageXml(getReport()));
        } else if (currentGroup != null) writer.println("\t</group>");

        ReportTemplate report = getReport();
        if (!source.isSaveWithoutPrompt() && (source.getItems() != null) &&
                (report.getVisibilityPosition() == 1)) {
            ReportUtils.writeXml(source.getItems(), report, writer, "\t");
        }

        ReportUtils.writeReportFooter(writer, report);
        writer.println("</report>");
    }

    /**
     * Both writers read the same currentGroup, which writeFooter leaves unchanged, so an open
     * group is closed on each.
     */
    public void AddFooter() {
        writeFooter(htmlWriter);
        if (withXml) writeFooter(xmlWriter);
    }

    /**
     * The copy is closed only when it was created; PrintWriter.close flushes buffered text to the
     * files.
     */
    public void Close() {
        htmlWriter.close();
        if (xmlWriter != null) {
            xmlWriter.close();
        }
    }

    /**
     * Casts the source's settings; a settings object of any other type raises ClassCastException.
     */
    private ReportTemplate getReport() {
        return (ReportTemplate) source.getReportSettings();
    }

    private Project getProject() {
        return (Project) source.getProject();
    }

    /**
     * Writes one page and query pair to one writer, with the page as the group and the query as
     * the subgroup; a missing page counts as the empty URL. A pair with neither rows nor chart
     * writes nothing, though it still closes the previous group if the page changed. Otherwise a
     * new group is opened when the page differs from currentGroup, and a subgroup holding the
     * chart path and rank items is appended.
     */
    private void writeByPage(PrintWriter writer, DomainPage page, Query query, final AbstractList<RankData> rankData, JFreeChart jFreeChart) {
        String pageUrl = null;
        if (page != null) {
            pageUrl = page.toString();
        } else {
            pageUrl = "";
        }
        boolean hasRankData = rankData != null && rankData.size() != 0;
        // Nothing to write and no group open: return before touching the output.
        if (!hasRankData && jFreeChart == null && currentGroup == null) return;

        ReportTemplate report = getReport();
        // Only the page URL decides the change on this path, because groupByPage is true here.
        if (isGroupChanged(pageUrl, Application.GetQueryPrintableDisplay(query))) {
            if (currentGroup != null) writer.println("\t</group>");

            if (!hasRankData && (jFreeChart == null)) {
                //the group is marked closed by the last writer that closes it
                if (!writer.equals(htmlWriter) || !withXml) currentGroup = null;
                return;
            }

            writer.println("\t<group>");
            writer.println("\t\t<name>" + TextEscaper.escapeXml(pageUrl) + "</name>");

            //the current group is tracked by the last writer that writes it
            if (!writer.equals(htmlWriter) && withXml) {
                currentGroup = pageUrl;
            } else if (!withXml) {
                currentGroup = pageUrl;
            }

            if (report.isColor()) {
                writer.println("\t\t<color>#" + ReportUtils.toHexString(ReportUtils.getPageColor(report, page)) + "</color>");
            }

            writer.println("\t\t<url>" + TextEscaper.escapeXml(pageUrl) + "</url>");
        }

        // Reached when the group is unchanged and there is nothing new, so the open group stays
        // open for later pairs.
        if (!hasRankData && (jFreeChart == null)) return;

        writer.println("\t\t<subgroup>");
        final String queryName = Application.GetQueryPrintableDisplay(query);
        writer.println("\t\t\t<name>" + TextEscaper.escapeText(queryName) + "</name>");
        if (report.isColor()) {
            writer.println("\t\t\t<color>#" + ReportUtils.toHexString(ReportUtils.getQueryColor(report, query)) + "</color>");
        }
        if (jFreeChart != null && !ReportUtils.isChartEmpty(jFreeChart)) {
            try {
                // The MD5 of the query's name is passed with the page URL and template path to
                // saveChartAsPng; this runs once per writer, so with the copy the chart is saved
                // twice.
                final String name = AbstractApplication.getStringMD5(query.GetName());
                String chartImagePath = ReportUtils.saveChartAsPng(jFreeChart, name, pageUrl,
                        getReport().getTemplateFilePath());
                // The main output gets the saved path as is; the copy gets the reference returned
                // by addEmbeddedImageRef.
                if (writer.equals(htmlWriter)) {
                    writer.println("\t\t\t<chartimagepath>" + chartImagePath + "</chartimagepath>");
                } else {
                    writer.println("\t\t\t<chartimagepath>" + ReportUtils.addEmbeddedImageRef(chartImagePath) + "</chartimagepath>");
                }
            } catch (IOException e) {
                final String msg = LocalizedStrings.format(messages, "html.chart.error", pageUrl, query, report.getOutputFilePath());
                AbstractApplication.log(java.util.logging.Level.INFO, msg, e);
            }
        }

        if (hasRankData) {
            writeRankItems(writer, pageUrl, query, rankData);
        }
        writer.println("\t\t</subgroup>");
    }

    /**
     * Main writer first, then the copy; this order is what lets the copy alone update
     * currentGroup.
     */
    private void writeAllByQuery(DomainPage page, Query query, final AbstractList<RankData> rankData, JFreeChart jFreeChart) {
        writeByQuery(htmlWriter, page, query, rankData, jFreeChart);
        if (withXml) writeByQuery(xmlWriter, page, query, rankData, jFreeChart);
    }

    /**
     * Mirrors writeByPage with the roles swapped: the group is the query's printable display name,
     * escaped with escapeText, and each subgroup is a page with its name, color and URL. The same
     * early returns, group closing and currentGroup rules apply.
     */
    private void writeByQuery(PrintWriter writer, DomainPage page, Query query, final AbstractList<RankData> rankData, JFreeChart jFreeChart) {
        String pageUrl = null;
        if (page != null) {
            pageUrl = page.toString();
        } else {
            pageUrl = "";
        }
        boolean hasRankData = rankData != null && rankData.size() != 0;
        if (!hasRankData && jFreeChart == null && currentGroup == null) return;

        ReportTemplate report = getReport();
        if (isGroupChanged(pageUrl, Application.GetQueryPrintableDisplay(query))) {
            if (currentGroup != null) {
                writer.println("\t</group>");
            }

            if (!hasRankData && (jFreeChart == null)) {
                //the group is marked closed by the last writer that closes it
                if (!writer.equals(htmlWriter) || !withXml) currentGroup = null;
                return;
            }

            writer.println("\t<group>");
            writer.println("\t\t<name>" + TextEscaper.escapeText(Application.GetQueryPrintableDisplay(query)) + "</name>");

            //the current group is tracked by the last writer that writes it
            if (!writer.equals(htmlWriter) && withXml) {
                currentGroup = Application.GetQueryPrintableDisplay(query);
            } else if (!withXml) {
                currentGroup = Application.GetQueryPrintableDisplay(query);
            }

            if (report.isColor()) {
                writer.println("\t\t<color>#" + ReportUtils.toHexString(ReportUtils.getQueryColor(report, query)) + "</color>");
            }
        }

        if (!hasRankData && (jFreeChart == null)) return;

        writer.println("\t\t<subgroup>");
        writer.println("\t\t\t<name>" + TextEscaper.escapeXml(pageUrl) + "</name>");
        if (report.isColor()) {
            writer.println("\t\t\t<color>#" + ReportUtils.toHexString(ReportUtils.getPageColor(report, page)) + "</color>");
        }
        writer.println("\t\t\t<url>" + TextEscaper.escapeXml(pageUrl) + "</url>");

        if (jFreeChart != null && !ReportUtils.isChartEmpty(jFreeChart)) {
            try {
                final String name = AbstractApplication.getStringMD5(query.GetName());

                String chartImagePath = ReportUtils.saveChartAsPng(jFreeChart, name, pageUrl,
                        getReport().getTemplateFilePath());

                if (writer.equals(htmlWriter)) {
                    writer.println("\t\t\t<chartimagepath>" + chartImagePath + "</chartimagepath>");
                } else {
                    writer.println("\t\t\t<chartimagepath>" + ReportUtils.addEmbeddedImageRef(chartImagePath) + "</chartimagepath>");
                }
            } catch (IOException e) {
                final String msg = LocalizedStrings.format(messages, "html.chart.error", query, pageUrl, report.getOutputFilePath());
                AbstractApplication.log(java.util.logging.Level.INFO, msg, e);
                // Unlike the by-page path, this also prints the stack trace to standard error.
                e.printStackTrace();
            }
        }

        if (hasRankData) {
            writeRankItems(writer, pageUrl, query, rankData);
        }
        writer.println("\t\t</subgroup>");
    }

    /**
     * Same order as writeAllByQuery: main writer, then copy.
     */
    private void writeAllByPage(DomainPage page, Query query, final AbstractList<RankData> rankData, JFreeChart jFreeChart) {
        writeByPage(htmlWriter, page, query, rankData, jFreeChart);
        if (withXml) writeByPage(xmlWriter, page, query, rankData, jFreeChart);
    }

    /**
     * A null currentGroup always counts as a change, so the first pair opens a group. Otherwise
     * only the value that matches the grouping is compared: when grouping by page with
     * currentGroup set to a.com, a pair for a.com under a different query is no change and becomes
     * another subgroup.
     */
    private boolean isGroupChanged(String pageUrl, String queryDisplay) {
        if (currentGroup == null) return true;

        if (groupByPage) {
            return !currentGroup.equals(pageUrl);
        }

        return !currentGroup.equals(queryDisplay);
    }

    /**
     * Writes one item element per rank row, in list order, holding the engine name, an optional
     * competition count, the search URL, colors, the highlight flag and the selected columns in
     * the template's column order. A failure in the competition or search URL lookup drops only
     * that element.
     */
    private void writeRankItems(PrintWriter writer, String url, Query query, final AbstractList<RankData> rankData) {
        ReportTemplate report = getReport();
        SearchEngineRegistry mgr = SearchEngineRegistry.getInstance();

        for (RankData data : rankData) {
            writer.println("\t\t\t<item>");
            String subEngineName = mgr.getSubEngineName(data.GetSEId());
            String name = SearchEngineRegistry.getInstance().getDisplayName(subEngineName);
            // Only ampersands are escaped in the engine display name.
            writer.println("\t\t\t\t<searchengine>" + name.replaceAll("&", "&amp;") + "</searchengine>");
            try {
                // Competition is written only when isNoResults is set; any exception, including a
                // null count, drops the element silently.
                if (report.isNoResults()) {
                    Long comp = getReport().getCompetition(data.GetSEId(), query.GetID());
                    writer.println("\t\t\t\t<competition>" + comp.toString() + "</competition>");
                }
            } catch (Exception e) {
                //ok, no competition to write then
            }

            try {
                ISearchEngine se = SearchEngineRegistry.getInstance().getEngineBySubName(subEngineName);
                // With no engine for this sub-engine name, the search URL element is left out and
                // the rest of this item is still written.
                if (se != null) {
                    URL qurl = null;
                    // Engines implementing ISearchEngine4 build the URL with GetQueryURL1 and
                    // others with GetQueryURL; both get a new Query built from the current one, 0
                    // and the sub-engine name.
                    if (se instanceof ISearchEngine4) {
                        qurl = ((ISearchEngine4) se).GetQueryURL1(new Query(query), 0, subEngineName);
                    } else {
                        qurl = se.GetQueryURL(new Query(query), 0, subEngineName);
                    }
                    writer.println("\t\t\t\t<sekeyurl>" + TextEscaper.escapeXml(qurl.toString()) + "</sekeyurl>");
                }
            } catch (Exception e) {
                // Any exception while looking up the engine or building or printing the URL is
                // logged at INFO, and the item carries on.
                AbstractApplication.log(Level.INFO, e.getMessage(), e);
            }

            if (report.isColor()) {
                writer.println("\t\t\t\t<urlcolor>#" + ReportUtils.toHexString(data.GetURLColor()) + "</urlcolor>");
            }

            writer.println("\t\t\t\t<highlight>" + ReportUtils.isOverviewHighlighted(data, report) + "</highlight>");

            // Each selected id maps to one element: 0 position, 1 previous, 3 page and 4 best use
            // getRankCellValue, while 5, 9 and 10 read the row's display string, title and
            // description, with a null title or description written as empty. Column 2 and unknown
            // ids produce no element, though getRankCellValue is still computed for them.
            int[] selectedColumns = report.getSelectedColumns();
            if (selectedColumns != null && selectedColumns.length > 0) {

                for (int i = 0; i < selectedColumns.length; i++) {
                    int columnId = selectedColumns[i];
                    String value = ReportUtils.getRankCellValue(report, columnId, data);

                    switch (columnId) {
                        case 0:
                            writer.println("\t\t\t\t<position>" + value + "</position>");
                            break;
                        case 1:
                            writer.println("\t\t\t\t<previous>" + value + "</previous>");
                            break;
                        case 3:
                            writer.println("\t\t\t\t<page>" + value + "</page>");
                            break;
                        case 4:
                            writer.println("\t\t\t\t<best>" + value + "</best>");
                            break;
                        case 5:
                            writer.println("\t\t\t\t<url>" + TextEscaper.escapeXml(data.GetDisplayString()) + "</url>");
                            break;
                        case 9:
                            String title = data.GetURLTitle();
                            writer.println("\t\t\t\t<urltitle>" + (title == null ? "" : TextEscaper.escapeXml(title)) + "</urltitle>");
                            break;
                        case 10:
                            String desc = data.GetURLDescription();
                            writer.println("\t\t\t\t<urldescription>" + (desc == null ? "" : TextEscaper.escapeXml(desc)) + "</urldescription>");
                            break;
                        default:
                            break;
                    }
                }
            }

            writer.println("\t\t\t</item>");
        }
    }

    /**
     * Writes the XML header, then the reportlocaldata block of legend, icons, localized column
     * labels and display settings, then opens reportheader with the company details, title,
     * project and dates. The reportheader element is left open for addChart or writeFooter to
     * close; AddHeader calls this for both writers.
     */
    public void writeHeader(PrintWriter writer) {
        ReportTemplate report = getReport();

        //write the xml header
        writer.println(ReportUtils.buildReportXmlHeader(report));

        //write report settings
        writer.println("\t<reportlocaldata>");
        if (report.isShowLegend()) {
            ReportUtils.writeLegend(writer, report);
        }
        writer.println("\t\t<legendicons>");
        // The main output gets image links, and the copy gets CID image entries built from the
        // template's images path.
        if (writer.equals(htmlWriter)) {
            writer.print(ReportUtils.buildImageLinksXml(report));
        } else {
            writer.print(ReportUtils.buildCidImageXml(getReport().getImagesPath(), report));
        }
        writer.println("\t\t</legendicons>");
        writer.println("\t\t<itemheader>");
        writer.println("\t\t\t<searchengine>" + TextEscaper.escapeText(LocalizedStrings.format(messages, "cr.se")) + "</searchengine>");
        // Labels follow the selected column order so the header lines up with each item's
        // elements; column 2 gets a change label here.
        int[] selectedColumns = report.getSelectedColumns();
        if (selectedColumns != null && selectedColumns.length > 0) {
            for (int i = 0; i < selectedColumns.length; i++) {
                int column = selectedColumns[i];

                switch (column) {
                    case 0:
                        writer.println("\t\t\t<position>" + TextEscaper.escapeText(LocalizedStrings.format(messages, "cr.pos")) + "</position>");
                        break;
                    case 1:
                        writer.println("\t\t\t<previous>" + TextEscaper.escapeText(LocalizedStrings.format(messages, "cr.lpos")) + "</previous>");
                        break;
                    case 2:
                        writer.println("\t\t\t<change>" + TextEscaper.escapeText(LocalizedStrings.format(messages, "cr.changes")) + "</change>");
                        break;
                    case 3:
                        writer.println("\t\t\t<page>" + TextEscaper.escapeText(LocalizedStrings.format(messages, "cr.pg")) + "</page>");
                        break;
                    case 4:
                        writer.println("\t\t\t<best>" + TextEscaper.escapeText(LocalizedStrings.format(messages, "cr.best")) + "</best>");
                        break;
                    case 5:
                        writer.println("\t\t\t<url>" + TextEscaper.escapeText(LocalizedStrings.format(messages, "cr.url")) + "</url>");
                        break;
                    case 9:
                        writer.println("\t\t\t<urltitle>" + TextEscaper.escapeText(LocalizedStrings.format(messages, "kw.tab.title")) + "</urltitle>");
                        break;
                    case 10:
                        writer.println("\t\t\t<urldescription>" + TextEscaper.escapeText(LocalizedStrings.format(messages, "event.description")) + "</urldescription>");
                        break;
                    default:
                        break;
                }
            }
        }

        writer.println("\t\t</itemheader>");
        writer.println("\t\t<top>" + TextEscaper.escapeText(LocalizedStrings.format(messages, "report.gotop")) + "</top>");
        // Same split as the legend icons: a URL for the main output, a CID for the copy.
        if (writer.equals(htmlWriter)) {
            writer.println("\t\t<topicon>" + ReportUtils.getToTopImageUrl(report) + "</topicon>");
        } else {
            writer.println("\t\t<topicon>" + ReportUtils.getToTopImageCid(report) + "</topicon>");
        }
        final boolean comparisonEnabled = report.isComparisonEnabled();
        if (comparisonEnabled) {
            writer.println("\t\t<comparetotext>" + TextEscaper.escapeText(LocalizedStrings.format(messages, "compare.to")) + "</comparetotext>");
        }
        // The preference color is used only when alternate coloring is switched on; otherwise
        // white is written, as a hex string.
        Color altColor = ReportPreferencesPanel.getReportAlternateColor();
        if (!ReportPreferencesPanel.isUseReportAlternateColor()) altColor = Color.WHITE;
        writer.println("\t\t<alternate_color>#" + ReportUtils.toHexString(altColor) + "</alternate_color>");
        writer.println("\t\t<filter>" + TextEscaper.escapeText(LocalizedStrings.format(messages, "filter.label")) + "</filter>");
        writer.println("\t\t<searchEngines_text>" + TextEscaper.escapeText(LocalizedStrings.format(messages, "se.title")) + ":</searchEngines_text>");
        writer.println("\t\t<keywords_text>" + TextEscaper.escapeText(LocalizedStrings.format(messages, "query.title")) + ":</keywords_text>");
        writer.println("\t\t<urls_text>" + TextEscaper.escapeText(LocalizedStrings.format(messages, "url.title")) + ":</urls_text>");
        writer.println("\t</reportlocaldata>");

        //write the initial xml tags
        writer.println("\t<reportheader>");
        // The boolean is true only for the copy.
        if (writer.equals(htmlWriter)) {
            ReportUtils.writeCompanyDetails(writer, report, false);
        } else {
            ReportUtils.writeCompanyDetails(writer, report, true);
        }
        // Title and project name escape only ampersands.
        writer.println("\t\t<title>" + report.getTitle().replaceAll("&", "&amp;") + "</title>");
        writer.println("\t\t<project>" + getProject().getName().replaceAll("&", "&amp;") + "</project>");
        // The report date id is a Julian day number, converted to a Gregorian date and formatted
        // with the application's date formatter.
        writer.println("\t\t<date>" + Application.GetDateFormatter().formatWithDateFormat(new JulianDay(report.getDateId()).GetGregorianDate()) + "</date>");
        if (comparisonEnabled) {
            final int prevDay = report.getPrevDayRef();
            // A previous day reference of 0 or less prints None.
            writer.println("\t\t<previousdate>" +
                    (prevDay > 0 ? Application.GetDateFormatter().formatWithDateFormat(new JulianDay(prevDay).GetGregorianDate()) : "None") +
                    "</previousdate>");
        }

        // Trigger reports also list their conditions, with only ampersands escaped.
        if (report instanceof TriggerReportTemplate) {
            String desc = ((TriggerReportTemplate) report).describeConditions();
            writer.println("\t\t<conditions>" + desc.replaceAll("&", "&amp;") + "</conditions>");
        }
    }


}
