/*
 * Builds a current-rank report as XML, writing the same document to a main file and, when enabled,
 * to a second temporary XML file whose image references are content IDs for embedding instead of
 * paths. The caller drives it in order: AddHeader opens the document and a reportheader element
 * that stays open, each addChart call adds one subgroup of rank items and an optional chart, and
 * AddNoDataMessage, AddFooter and Close finish it. Each public step handles the main writer first
 * and then the secondary one. The two writers share one currentGroup field that records which
 * group element is open, so that state is only advanced on the writer handled last. Groups are
 * keyed by search engine or by query, depending on the template's grouping setting.
 */
package com.evdevel.awebrank.reports.currentrank;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.prefs.AppPreferences;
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
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;

import org.jfree.chart.JFreeChart;

public class XmlReportWriter extends AbstractReportWriter
{
    /**
     * Source of the template settings, project, output file, optional items block and save mode;
     * getReport reads the settings through it on each call.
     */
    private CurrentRankReportSection report;

    private ResourceBundle messages = Application.getResourceBundle();

    /**
     * Receives file paths and image URLs for pictures; opened in the constructor.
     */
    private PrintWriter mainWriter;
    /**
     * Null unless XML output was enabled. Where mainWriter gets paths, this writer gets content-ID
     * references, and each public method handles it after mainWriter so shared state can be
     * updated on this pass.
     */
    private PrintWriter xmlWriter;

    private boolean groupBySearchEngine;
    /**
     * Engine id or query id of the group element open in the output, or -1 when none is open. When
     * both writers are active, only the xmlWriter pass changes it. For engines 3 then 5, the main
     * pass sees 3, closes that group and opens a new one; the xml pass does the same and then
     * stores 5.
     */
    private int currentGroup = -1;
    private boolean xmlEnabled;

    /**
     * Set on the first addChart so each writer's reportheader is closed, and the header items
     * written, only once.
     */
    private boolean mainHeaderWritten;
    private boolean xmlHeaderWritten;

    /**
     * Opens the output writers immediately; a failure opening either file propagates as an
     * exception out of the constructor.
     */
    XmlReportWriter(CurrentRankReportSection report, boolean xmlEnabled) throws Exception
    {
        this.report = report;
        ReportTemplate settings = getReport();

        // The secondary file uses the charset chosen for the template's extension; the main
        // writer's charset is left to ReportUtils.openReportWriter.
        File repFile = this.report.prepareOutputFile();
        String encoding = ReportUtils.getReportCharset(settings.getExtension());
        mainWriter = ReportUtils.openReportWriter(repFile, settings);

        //opens a PrintWriter for xmle file
        if (xmlEnabled)
        {
            // A template report named "r.html" and a plain "r.xml" both give "re.xml".
            String fileName = ReportUtils.getSecondaryXmlPath(settings);

            // Buffered and explicitly encoded; the file is scheduled for deletion when the JVM
            // exits, so it only lives for the current session.
            xmlWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), encoding)));
            (new File(fileName)).deleteOnExit();
        }

        // grouping 0 means the sections are grouped by search engine
        groupBySearchEngine = (getReport().getGrouping() == 0);
        this.xmlEnabled = xmlEnabled;
        // For email reports the ReportUtils caches and image cache are cleared before any output
        // is written.
        if (getReport().isEmail())
        {
            ReportUtils.clearCaches();
            ReportUtils.clearImageCache();
        }
    }

    /**
     * Must be called first; leaves the reportheader element open for addChart or AddFooter to
     * close.
     */
    public void AddHeader()
    {
        writeHeader(mainWriter);
        if (xmlEnabled)
            writeHeader(xmlWriter);
    }

    /**
     * Writes the XML header line, the localized labels block (reportlocaldata) and the start of
     * reportheader. Which writer is passed decides the form of image references: the main writer
     * gets links, and any other writer gets content IDs.
     */
    private void writeHeader(PrintWriter writer)
    {
        ReportTemplate settings = getReport();
        writer.println(ReportUtils.buildReportXmlHeader(settings));

        writer.println("\t<reportlocaldata>");

        if (getReport().isShowLegend())
            ReportUtils.writeLegend(writer, settings);

        // Legend icons are written as links in the main file, and as content-ID references built
        // from the template's images path in the secondary one.
        writer.println("\t\t<legendicons>");
        if (writer.equals(mainWriter))
            writer.print(ReportUtils.buildImageLinksXml(settings));
        else
            writer.print(ReportUtils.buildCidImageXml(getReport().getImagesPath(), getReport()));
        writer.println("\t\t</legendicons>");

        writer.println("\t\t<itemheader>");
        writer.println("\t\t\t<url>" +
                       TextEscaper.escapeXml(LocalizedStrings.getString(messages, "cr.url")) +
                       "</url>");

        // Header labels follow the template's column order. With no selected columns only the url
        // label is written, and column codes without a case fall to the default and write nothing.
        int[] columns = settings.getSelectedColumns();
        if (columns != null && columns.length > 0)
        {
            for (int i = 0; i < columns.length; i++)
            {
                int col = columns[i];
                String header = ReportUtils.getColumnHeader(col, settings);

                switch (col)
                {
                case 0:
                    writer.println("\t\t\t<position>" +
                                   TextEscaper.escapeXml(LocalizedStrings.getString(messages, "cr.pos")) +
                                   "</position>");
                    break;

                case 1:
                    writer.println("\t\t\t<previous>" +
                                   TextEscaper.escapeXml(LocalizedStrings.getString(messages, "cr.lpos")) +
                                   "</previous>");
                    break;

                case 2:
                    writer.println("\t\t\t<change>" +
                                   TextEscaper.escapeXml(LocalizedStrings.getString(messages, "cr.changes")) +
                                   "</change>");
                    break;

                case 3:
                    writer.println("\t\t\t<page>" +
                                   TextEscaper.escapeXml(LocalizedStrings.getString(messages, "cr.pg")) +
                                   "</page>");
                    break;

                case 4:
                    writer.println("\t\t\t<best>" +
                                   TextEscaper.escapeXml(LocalizedStrings.getString(messages, "cr.best")) +
                                   "</best>");
                    break;

                // Rank-column headers come from ReportUtils.getColumnHeader and are inserted as
                // given, while the fixed labels in the other cases are escaped.
                case 5:
                    writer.println("\t\t\t<googleranktext>" + header + "</googleranktext>");
                    break;

                case 6:
                    writer.println("\t\t\t<alexaranktext>" + header + "</alexaranktext>");
                    break;

                case 11:
                    writer.println("\t\t\t<urltitle>" +
                                   TextEscaper.escapeXml(LocalizedStrings.getString(messages, "kw.tab.title")) +
                                   "</urltitle>");
                    break;

                case 12:
                    writer.println("\t\t\t<urldescription>" +
                                   TextEscaper.escapeXml(LocalizedStrings.getString(messages, "event.description")) +
                                   "</urldescription>");
                    break;

                case 13:
                    writer.println("\t\t\t<mozranktext>" + header + "</mozranktext>");
                    break;

                case 14:
                    writer.println("\t\t\t<domainmozranktext>" + header + "</domainmozranktext>");
                    break;

                default:
                    break;
                }
            }
        }
        writer.println("\t\t</itemheader>");
        writer.println("\t\t<top>" +
                       TextEscaper.escapeXml(LocalizedStrings.getString(messages, "report.gotop")) +
                       "</top>");

        // Uses the same main-versus-secondary split as the legend icons.
        if (writer.equals(mainWriter))
            writer.println("\t\t<topicon>" + ReportUtils.getToTopImageUrl(settings) + "</topicon>");
        else
            writer.println("\t\t<topicon>" + ReportUtils.getToTopImageCid(getReport()) + "</topicon>");

        // Comparison mode adds the compare-to label here and the previousdate element in the
        // report header below.
        boolean comparison = settings.isComparisonEnabled();
        if (comparison)
            writer.println("\t\t<comparetotext>" + TextEscaper.escapeXml(LocalizedStrings.getString(messages, "compare.to")) + "</comparetotext>");

        // With alternate coloring switched off the alternate color is white; either way it is
        // written as # followed by ReportUtils.toHexString.
        Color alternateColor = AppPreferences.getReportAlternateColor();
        if (!AppPreferences.isUseReportAlternateColor())
            alternateColor = Color.WHITE;
        writer.println("\t\t<alternate_color>#" +
                       ReportUtils.toHexString(alternateColor) +
                       "</alternate_color>");

        writer.println("\t\t<filter>" +
                       TextEscaper.escapeXml(LocalizedStrings.getString(messages, "filter.label")) +
                       "</filter>");
        writer.println("\t\t<searchEngines_text>" +
                       TextEscaper.escapeXml(LocalizedStrings.getString(messages, "se.title")) +
                       ":</searchEngines_text>");
        writer.println("\t\t<keywords_text>" +
                       TextEscaper.escapeXml(LocalizedStrings.getString(messages, "query.title")) +
                       ":</keywords_text>");
        writer.println("\t\t<urls_text>" +
                       TextEscaper.escapeXml(LocalizedStrings.getString(messages, "url.title")) +
                       ":</urls_text>");
        writer.println("\t</reportlocaldata>");

        // Opened but not closed here: the first addChart call, or AddFooter when saving without a
        // prompt, writes the closing tag.
        writer.println("\t<reportheader>");

        // The last argument tells writeCompanyDetails whether it is writing the secondary XML
        // file.
        ReportUtils.writeCompanyDetails(writer, getReport(), writer.equals(xmlWriter));

        // Title and project name are escaped for XML like the other fields; only "&" is escaped
        // in the conditions.
        writer.println("\t\t<title>" + TextEscaper.escapeXml(getReport().getTitle()) + "</title>");
        writer.println("\t\t<project>" + TextEscaper.escapeXml(getProject().getProjectName()) +
                       "</project>");
        // The report date id is a Julian day number; it is converted to a Gregorian date and
        // formatted with the application's date format.
        writer.println("\t\t<date>" +
                       Application.GetDateFormatter().formatWithDateFormat(new JulianDay(getReport().getDateId()).GetGregorianDate()) +
                       "</date>");

        if (comparison)
        {
            // A previous-day reference of zero or less prints the literal None instead of a date.
            int prevDay = settings.getPrevDayRef();
            String prevDate = prevDay > 0 ?
                Application.GetDateFormatter().formatWithDateFormat(new JulianDay(prevDay).GetGregorianDate()) : "None";
            writer.println("\t\t<previousdate>" + prevDate + "</previousdate>");
        }

        if (settings instanceof TriggerReportTemplate)
            writer.println("\t\t<conditions>" +
                           ((TriggerReportTemplate) settings).describeConditions().replaceAll("&", "&amp;") +
                           "</conditions>");

        // the remaining report information is written out when adding a section group
    }

    /**
     * Writes the no-data message to both outputs, closing any open group first.
     */
    public void AddNoDataMessage()
    {
        writeNoData(mainWriter);
        if (xmlEnabled)
            writeNoData(xmlWriter);
    }

    /**
     * The message built by ReportUtils from the template is written after the closing tag of an
     * open group, not inside it.
     */
    private void writeNoData(PrintWriter writer)
    {
        String noDataMessageXml = ReportUtils.noDataMessageXml(getReport());

        if (currentGroup != -1)
            writer.println("\t</group>");
        writer.println(noDataMessageXml);
        // Reset only on the last writer handled: with XML enabled, the main pass must still see
        // the open group so it writes the closing tag too.
        if (!xmlEnabled || writer.equals(xmlWriter))
            currentGroup = -1;
    }

    /**
     * Finishes both documents; after it only Close remains.
     */
    public void AddFooter()
    {
        writeFooter(mainWriter);
        if (xmlEnabled)
            writeFooter(xmlWriter);
    }

    /**
     * When saving without a prompt, both writers' headers are closed here once and output is
     * finished before the footer; otherwise any open group is closed first.
     */
    private void writeFooter(PrintWriter writer)
    {
        ReportTemplate settings = getReport();

        // The secondary pass does nothing in this branch, because the main pass has already
        // written the closing reportheader tag to both writers.
        if (report.isSaveWithoutPrompt())
        {
            if (writer.equals(mainWriter))
            {
                mainWriter.println("\t</reportheader>");
                if (xmlEnabled)
                    xmlWriter.println("\t</reportheader>");
                ReportUtils.addNoDataMessage(this);
            }
        }
        else if (currentGroup != -1)
            writer.println("\t</group>");

        // visibility position 1: items are written at the end of the report
        if (!report.isSaveWithoutPrompt() && report.getItems() != null &&
            settings.getVisibilityPosition() == 1)
        {
            // The items block for visibility position 1 goes at the document end, indented one
            // tab, and is skipped when saving without a prompt.
            ReportUtils.writeXml(report.getItems(), settings, writer, "\t");
        }

        // The root report element is closed last, after the footer from ReportUtils.
        ReportUtils.writeReportFooter(writer, settings);
        writer.println("</report>");
    }

    /**
     * Closing flushes the buffered output; the secondary file is still deleted when the JVM exits.
     */
    public void Close()
    {
        closeWriter(mainWriter);
        if (xmlEnabled)
            closeWriter(xmlWriter);
    }

    /**
     * PrintWriter.close also closes the wrapped streams and does not throw; I/O errors only show
     * through checkError.
     */
    public void closeWriter(PrintWriter writer)
    {
        writer.close();
    }

    /**
     * Adds one engine-and-query subgroup, holding the ranked URLs in list and an optional chart,
     * to both outputs. Calls with the same grouping key must be consecutive: isNewGroup only
     * compares with the last open group, so a key that reappears after another gets a second group
     * element. A null engineId or queryIndex fails on unboxing.
     */
    @Override
    public void addChart(Integer engineId, Integer queryIndex,
                             AbstractList list, JFreeChart chart)
    {
        // visibility position 0: items are written inside the report header
        if (!mainHeaderWritten && mainWriter != null)
        {
            // Items for visibility position 0 go inside reportheader, indented two tabs, just
            // before it is closed on the first call.
            mainHeaderWritten = true;
            if (report.getItems() != null &&
                getReport().getVisibilityPosition() == 0)
                {
                    ReportUtils.writeXml(report.getItems(), getReport(), mainWriter, "\t\t");
                }
            mainWriter.println("\t</reportheader>");
        }

        if (!xmlHeaderWritten && xmlWriter != null)
        {
            xmlHeaderWritten = true;
            if (report.getItems() != null &&
                getReport().getVisibilityPosition() == 0)
                {
                    ReportUtils.writeXml(report.getItems(), getReport(), xmlWriter, "\t\t");
                }
            xmlWriter.println("\t</reportheader>");
        }

        // queryIndex is a position in the template's query list, while grouping uses the query's
        // own id from GetID.
        Query query = getReport().getQuery(queryIndex.intValue());

        if (groupBySearchEngine)
            writeEngineGroups(mainWriter, engineId, query, list, chart);
        else
            writeQueryGroups(mainWriter, engineId, query, list, chart);

        // The secondary pass runs after the main one, and that is where currentGroup gets updated.
        if (xmlEnabled)
            if (groupBySearchEngine)
                writeEngineGroups(xmlWriter, engineId, query, list, chart);
            else
                writeQueryGroups(xmlWriter, engineId, query, list, chart);
    }

    /**
     * Query-keyed layout: one group per query holds its name and color, and inside it one subgroup
     * per engine holds the engine name, search URL, engine image, chart, competition and items.
     */
    private void writeQueryGroups(PrintWriter writer,
                                  int engineId, Query query, AbstractList list, JFreeChart chart)
    {
        ISearchEngine engine;
        boolean hasItems = (list != null && list.size() != 0);

        // With nothing to add and nothing to close, the call leaves the output unchanged.
        if (!hasItems && chart == null && currentGroup == -1)
            return;

        SearchEngineRegistry registry = SearchEngineRegistry.getInstance();
        String displayName = registry.getDisplayNameById(engineId);
        // A call with a new query closes the open group; if that call has no items and no chart,
        // no new group is opened.
        if (isNewGroup(engineId, query.GetID()))
        {
            if (currentGroup != -1)
                writer.println("\t</group>");
            if (!hasItems && chart == null)
            {
                // Cleared on the last writer only, or on the main writer when it is the only one.
                if (xmlWriter == null || writer.equals(xmlWriter))
                    currentGroup = -1;
                return;
            }

            writer.println("\t<group>");
            String queryName = Application.GetQueryPrintableDisplay(query);
            writer.println("\t\t<name>" +
                           TextEscaper.escapeXml(queryName) +
                           "</name>");

            // With both writers active, the main pass leaves currentGroup alone so the secondary
            // pass still sees the old group when it runs.
            if (writer.equals(mainWriter))
            {
                if (xmlWriter == null)
                    currentGroup = query.GetID();
            }
            else
                currentGroup = query.GetID();

            // Colored reports use the query's own color here; the engine-keyed layout asks
            // ReportUtils.getQueryColor instead.
            if (getReport().isColor())
                writer.println("\t\t<color>#" +
                               ReportUtils.toHexString(query.GetColor()) +
                               "</color>");
        }

        // A call for the already open group that has no items and no chart adds no subgroup.
        if (!hasItems && chart == null)
            return;

        writer.println("\t\t<subgroup>");
        writer.println("\t\t\t<name>" +
                       TextEscaper.escapeXml(displayName) +
                       "</name>");
        try
        {
            // Builds the search URL for the first result page (offset 0) with the engine variant's
            // name, through GetQueryURL1 for ISearchEngine4 engines. Any exception in this block
            // is logged at INFO, and the subgroup goes on without the remaining parts of the
            // block.
            engine = registry.getEngineById(engineId);
            String engineName  = registry.getSubEngineName(engineId);

            URL keyUrl = null;
            if (engine instanceof com.evdevel.awebrank.searchengine.ISearchEngine4)
                keyUrl =
                    ((ISearchEngine4) engine).GetQueryURL1(
                        query, 0, engineName);
            else
                keyUrl = engine.GetQueryURL(
                    query, 0, engineName);

            writer.println("\t\t\t<sekeyurl>" +
                           TextEscaper.escapeUrl(keyUrl.toString()) +
                           "</sekeyurl>");

            writer.print("\t\t\t<seimagepath>");
            // The main file gets the engine image path; the secondary file gets a content-ID
            // reference for that engine.
            if (writer.equals(mainWriter))
                writer.print(ReportUtils.getImagePath(getReport(), engineId));
            else
                writer.print(ReportUtils.getEngineImageCid(engine, getReport(), engineId));
            writer.println("</seimagepath>");
        }
        catch (Exception ex)
        {
            AbstractApplication.log(Level.INFO, ex.getMessage(), ex);
        }

        // Charts that ReportUtils reports as empty are neither saved nor referenced.
        if (chart != null && !ReportUtils.isChartEmpty(chart))
            try
            {
                String fullPath = ReportUtils.saveChartAsPng(
                    chart, registry.getSubEngineName(engineId),
                    query.GetName(), getReport().getTemplateFilePath());

                writer.print("\t\t\t<chartimagepath>");
                // The main file gets the full path returned by saveChartAsPng as is.
                if (!writer.equals(xmlWriter))
                    writer.print(fullPath);
                else // temporarily write the href as path to the image
                     // contents (to be embedded later on)
                    writer.print(ReportUtils.addEmbeddedImageRef(fullPath));
                writer.println("</chartimagepath>");
            }
            catch (IOException ex)
            {
                // A failed save is logged with the engine, query and output path, and the
                // chartimagepath element is left out, because nothing is printed before the save.
                String errorMsg =
                    LocalizedStrings.format(messages, "html.chart.error",
                                            displayName,
                                            query.GetName(),
                                            getReport().getOutputFilePath());
                AbstractApplication.log(Level.INFO, errorMsg, ex);
            }

        try
        {
            // The competition count for the engine and query appears only in no-results reports;
            // any exception, including toString on a null count, just drops the element.
            if (getReport().isNoResults())
            {
                Long competition = getReport().getCompetition(engineId, query.GetID());
                writer.println("\t\t\t<competition>" + competition.toString() + "</competition>");
            }
        }
        catch (Exception e)
        {
        }

        // A non-null but empty list adds no item elements, so the subgroup holds only what the
        // chart and URL parts wrote.
        if (list != null)
            writeItems(writer, list);

        writer.println("\t\t</subgroup>");
    }

    /**
     * Engine-keyed layout: one group per engine holds its name and image, and one subgroup per
     * query holds the query name, color, search URL, chart, competition and items. Group opening,
     * closing and currentGroup handling match writeQueryGroups, with the engine id as the key.
     */
    private void writeEngineGroups(PrintWriter writer, int engineId, Query query, AbstractList list, JFreeChart chart)
    {
        boolean hasData = (list != null && list.size() != 0);

        if (!hasData && chart == null && currentGroup == -1)
            return;

        // write the group header
        SearchEngineRegistry registry = SearchEngineRegistry.getInstance();
        String groupName = registry.getDisplayNameById(engineId);
        // Looked up before any try block, so a failure here propagates to addChart instead of
        // being logged.
        ISearchEngine group = registry.getEngineById(engineId);

        if (isNewGroup(engineId, query.GetID()))
        {
            if (currentGroup != -1)
                writer.println("\t</group>");

            if (!hasData && chart == null)
            {
                if (xmlWriter == null || writer.equals(xmlWriter))
                    currentGroup = -1;
                return;
            }

            writer.println("\t<group>");
            writer.println("\t\t<name>" + TextEscaper.escapeXml(groupName) + "</name>");

            // Same deferral as in writeQueryGroups: only the last writer stores the engine id.
            if (writer.equals(mainWriter))
            {
                if (xmlWriter == null)
                    currentGroup = engineId;
            }
            else
                currentGroup = engineId;

            // In this layout the engine image belongs to the group rather than to each subgroup.
            writer.print("\t\t<seimagepath>");
            if (!writer.equals(xmlWriter))
                writer.print(ReportUtils.getImagePath(getReport(), engineId));
            else
                writer.print(ReportUtils.getEngineImageCid(group, getReport(), engineId));

            writer.println("</seimagepath>");
        }

        if (!hasData && chart == null)
            return;

        writer.println("\t\t<subgroup>");

        String queryName = Application.GetQueryPrintableDisplay(query);
        writer.println("\t\t\t<name>" + TextEscaper.escapeXml(queryName)  + "</name>");
        if (getReport().isColor())
            writer.println("\t\t\t<color>#" +
                           ReportUtils.toHexString(ReportUtils.getQueryColor(getReport(), query)) +
                           "</color>");

        try
        {
            String engineName  = registry.getSubEngineName(engineId);

            URL keyUrl = null;
            // ISearchEngine4 engines build the first-page search URL through GetQueryURL1, others
            // through GetQueryURL; a failure is logged and the subgroup goes on without sekeyurl.
            if (group instanceof ISearchEngine4)
                keyUrl =
                    ((ISearchEngine4) group).GetQueryURL1(
                        query, 0, engineName);
            else
                keyUrl = group.GetQueryURL(
                    query, 0, engineName);

            writer.println("\t\t\t<sekeyurl>" +
                           TextEscaper.escapeUrl(keyUrl.toString()) +
                           "</sekeyurl>");
        }
        catch (Exception ex)
        {
            AbstractApplication.log(Level.INFO, ex.getMessage(), ex);
        }

        // Chart handling matches writeQueryGroups; a failed save is logged with the engine's
        // display name.
        if (chart != null && !ReportUtils.isChartEmpty(chart))
            try
            {
                String fullPath = ReportUtils.saveChartAsPng(
                    chart, registry.getSubEngineName(engineId),query.GetName(),
                    getReport().getTemplateFilePath());

                writer.print("\t\t\t<chartimagepath>");
                if (!writer.equals(xmlWriter))
                    writer.print(fullPath);
                else // temporarily write the href as path to the image
                     // contents (to be embedded later on)
                    writer.print(ReportUtils.addEmbeddedImageRef(fullPath));
                writer.println("</chartimagepath>");
            }
            catch (IOException ex)
            {
                String errorMsg =
                    LocalizedStrings.format(messages, "html.chart.error",
                                            groupName,
                                            query.GetName(),
                                            getReport().getOutputFilePath());
                AbstractApplication.log(Level.INFO, errorMsg, ex);
            }

        try
        {
            if (getReport().isNoResults())
            {
                Long competition = getReport().getCompetition(engineId, query.GetID());
                writer.println("\t\t\t<competition>" + competition.toString() + "</competition>");
            }
        }
        catch (Exception e)
        {
        }
        if (hasData)
            writeItems(writer, list);

        writer.println("\t\t</subgroup>");

    }

    /**
     * Writes one item element per list entry in list order, each with url, optional color,
     * highlight flag and one child per selected column in the template's column order. Entries are
     * read as RankData without a check, so an entry of another type fails with ClassCastException.
     */
    private void writeItems(PrintWriter writer, AbstractList list)
    {
        Iterator<RankData> it = list.iterator();
        while (it.hasNext())
        {
            RankData item = it.next();

            writer.println("\t\t\t<item>");
            writer.println("\t\t\t\t<url>" +
                           TextEscaper.escapeUrl(item.GetDisplayString()) +
                           "</url>");
            if (getReport().isColor())
                writer.println("\t\t\t\t<urlcolor>#" +
                               ReportUtils.toHexString(item.GetURLColor()) +
                               "</urlcolor>");

            // The highlight value is the boolean from ReportUtils.isOverviewHighlighted, printed
            // as true or false.
            writer.println("\t\t\t\t<highlight>" +
                           ReportUtils.isOverviewHighlighted(item, getReport()) +
                           "</highlight>");
            // Column codes are the same as in writeHeader; cell text comes from
            // ReportUtils.getRankCellValue.
            int[] columns = getReport().getSelectedColumns();
            if (columns != null && columns.length > 0)
            {
                for (int i = 0; i < columns.length; i++)
                {
                    int col = columns[i];
                    String cellText = ReportUtils.getRankCellValue(getReport(), col, item);

                    switch (col)
                    {
                    case 0:
                        writer.println("\t\t\t\t<position>" + cellText + "</position>");
                        break;

                    case 1:
                        writer.println("\t\t\t\t<previous>" + cellText + "</previous>");
                        break;

                    case 3:
                        writer.println("\t\t\t\t<page>" + cellText + "</page>");
                        break;

                    case 4:
                        writer.println("\t\t\t\t<best>" + cellText + "</best>");
                        break;

                    // Rank columns are built whole by ReportUtils.toXmlRank, with the last
                    // argument selecting the rank kind: 0 for the Google rank, 1 for Alexa, 2 for
                    // Moz and 3 for domain Moz, matching the getters passed.
                    case 5:
                        writer.println(ReportUtils.toXmlRank(item.GetGooglePageRank(),
                                                             "\t\t\t\t", 0));
                        break;

                    case 6:
                        writer.println(ReportUtils.toXmlRank(item.GetAlexaPageRank(),
                                                             "\t\t\t\t", 1));
                        break;

                    case 11:
                        // A null title or description gives an empty element rather than leaving
                        // the element out.
                        String urlTitle = item.GetURLTitle();
                        writer.println("\t\t\t\t<urltitle>" +
                                       (urlTitle == null ? "" : TextEscaper.escapeXml(urlTitle)) +
                                       "</urltitle>");
                        break;

                    case 12:
                        String urlDescription = item.GetURLDescription();
                        writer.println("\t\t\t\t<urldescription>" +
                                       (urlDescription == null ? "" :
                                        TextEscaper.escapeXml(urlDescription)) +
                                       "</urldescription>");
                        break;

                    case 13:
                        writer.println(ReportUtils.toXmlRank(item.GetMozPageRank(),
                                                             "\t\t\t\t", 2));
                        break;

                    case 14:
                        writer.println(ReportUtils.toXmlRank(item.GetDomainMozRank(),
                                                             "\t\t\t\t", 3));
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
     * True when no group is open; otherwise true only when the key for the active grouping differs
     * from the open one. For example, grouping by query with currentGroup 7 and queryId 7 gives
     * false whatever the engine.
     */
    private boolean isNewGroup(int engineId, int queryId)
    {
        if (currentGroup == -1)
            return true;

        if (groupBySearchEngine)
            return (currentGroup != engineId);
        else
            return (currentGroup != queryId);
    }


    /**
     * Settings are read through the section on each call and cast to ReportTemplate; the
     * TriggerReportTemplate test in writeHeader depends on the runtime type.
     */
    private ReportTemplate getReport()
    {
        return (ReportTemplate) report.getReportSettings();
    }

    /**
     * Used only for the project name in the report header.
     */
    private Project getProject()
    {
        return (Project) report.getProject();
    }
}
