package com.evdevel.awebrank.reports;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.db.TriggerConditionsResultSet;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.filters.FilterRegistry;
import com.evdevel.awebrank.prefs.ApplicationOption;
import com.evdevel.awebrank.project.AWRProjectInformation;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.project.ProjectBase;
import com.evdevel.project.ProjectInformation;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.ProjectListElement;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ReportHtmlHelper;
import com.evdevel.util.TextEscaper;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import javax.swing.JTable;

public class ReportUtils extends ReportHtmlHelper
{

    public static class RankSlice
    {

        public RankData rankData[];
        public int index;
        public Integer total;

        public RankSlice(RankData rDatas[], int index)
        {
            rankData = rDatas;
            this.index = index;
        }

        public RankSlice(RankData rDatas[], Integer total, int index)
        {
            rankData = rDatas;
            this.index = index;
            this.total = total;
        }
    }


    /**
     * Builds the detailed project information page as HTML. Returns an empty string for a null
     * project. Each list section is written only when its list is non-null.
     */
    public static String projectInfoHtml(AWRProjectInformation projInfo)
    {
        if(projInfo == null)
            return "";
        StringBuffer buffer = new StringBuffer();
        buffer.append("<html>");
        buffer.append(buildStyleHeadHtml());
        String styleFont = "font-family:'Verdana'; font-size:14pt; font-weight:normal; " + "color:black; vertical-align:middle; text-align:left;";
        buffer.append("<h1>");
        buffer.append(LocalizedStrings.format7(resourceBundle, "detailed.info"));
        buffer.append("</h1>");
        buffer.append("<body>");
        buffer.append("<table>");
        buffer.append("<tr><td class=\"style-2\">");
        buffer.append("<b>" + LocalizedStrings.format7(resourceBundle, "project.name") + ":</b> ");
        buffer.append(projInfo.GetProjectName());
        buffer.append("</td></tr>");
        buffer.append("<tr><td class=\"style-2\">");
        buffer.append("<b>" + LocalizedStrings.format7(resourceBundle, "event.description") + ":</b> ");
        buffer.append(TextEscaper.escapeHtml(projInfo.GetProjectDescription()));
        buffer.append("</td></tr>");
        buffer.append("<tr><td class=\"style-0\">");
        buffer.append(wrapInDivPlain(LocalizedStrings.format7(resourceBundle, "input") + ":"));
        buffer.append("</td></tr>");
        ArrayList queries = projInfo.GetKeywords();
        if(queries != null)
        {
            buffer.append("<tr><td class=\"style-1\">&nbsp;&nbsp;");
            buffer.append(LocalizedStrings.format7(resourceBundle, "option.active") + "&nbsp;&nbsp;" + LocalizedStrings.format7(resourceBundle, "query.title"));
            buffer.append("</td></tr>");
            // Only the first entries are listed; any remainder is summarized as "and more".
            int iterCnt = 0;
            Iterator it = AWRProjectInformation.SortKeywords(queries, projInfo.GetPreferences()).iterator();
            // The post-increment tests the count before adding one, so up to 102 entries pass the
            // check (0 through 101), not 100; the "and more" row after the loop appears only when
            // entries remain beyond that.
            while(it.hasNext() && iterCnt++ <= 100)
            {
                Query query = (Query)it.next();
                Color color = query.GetColor();
                // The colour is written as "color:#" plus the hex string, replacing the black
                // default in the shared style; only the first "color:black" is replaced.
                buffer.append(buildTableRowColored(styleFont.replaceFirst("color:black", "color:#" + toHexString(color)), query.GetName(), color));
            }

            // Reached only when the cap stopped the loop; an exhausted list leaves hasNext false
            // and adds no summary row.
            if(it.hasNext())
                buffer.append(buildTableRowColored(styleFont, LocalizedStrings.format7(Application.getResourceBundle(), "and.more"), Color.black));
        }
        ArrayList inactiveKeywords = projInfo.GetInactiveKeywords();
        if(inactiveKeywords != null)
        {
            buffer.append("<tr><td class=\"style-1\">&nbsp;&nbsp;");
            buffer.append(LocalizedStrings.format7(resourceBundle, "keywords.inactive"));
            buffer.append("</td></tr>");
            int iterCnt = 0;
            Iterator it = AWRProjectInformation.SortKeywords(inactiveKeywords, projInfo.GetPreferences()).iterator();
            // Same cap as the active keyword list: the count is checked before incrementing, so at
            // most 102 rows are written.
            while(it.hasNext() && iterCnt++ <= 100)
            {
                Query query = (Query)it.next();
                Color color = query.GetColor();
                // Here the hex string is appended after "color:" with no "#" prefix, unlike the
                // active keyword rows above.
                buffer.append(buildTableRowColored(styleFont.replaceFirst("color:black", "color:" + toHexString(color)), query.GetName(), color));
            }

            if(it.hasNext())
                buffer.append(buildTableRowColored(styleFont, LocalizedStrings.format7(Application.getResourceBundle(), "and.more"), Color.black));
        }
        ArrayList searchEngines = projInfo.GetSearchEngines();
        if(searchEngines != null)
        {
            buffer.append("<tr><td class=\"style-1\">&nbsp;&nbsp;");
            buffer.append(LocalizedStrings.format7(resourceBundle, "option.active") + "&nbsp;&nbsp;" + LocalizedStrings.format7(resourceBundle, "se.title"));
            buffer.append("</td></tr>");
            int iterCnt = 0;
            Iterator it = AWRProjectInformation.SortSearchEngines(searchEngines).iterator();
            while(it.hasNext() && iterCnt++ <= 100)
            {
                String searchEngineId = (String)it.next();
                // Search engine ids are stored as strings; a non-numeric id makes Integer.parseInt
                // throw NumberFormatException and aborts the whole page.
                buffer.append(buildTableRowPlain("style-2", SearchEngineRegistry.getInstance().getDisplayNameById(Integer.parseInt(searchEngineId))));
            }

            if(it.hasNext())
                buffer.append(buildTableRowColored(styleFont, LocalizedStrings.format7(Application.getResourceBundle(), "and.more"), Color.black));
        }
        ArrayList inactiveSEs = projInfo.GetInactiveSEs();
        if(inactiveSEs != null)
        {
            buffer.append("<tr><td class=\"style-1\">&nbsp;&nbsp;");
            buffer.append(LocalizedStrings.format7(resourceBundle, "option.inactive") + "&nbsp;&nbsp;" + LocalizedStrings.format7(resourceBundle, "se.title"));
            buffer.append("</td></tr>");
            int iterCnt = 0;
            Iterator it = AWRProjectInformation.SortSearchEngines(inactiveSEs).iterator();
            while(it.hasNext() && iterCnt++ <= 100)
            {
                String searchEngineId = (String)it.next();
                buffer.append(buildTableRowPlain("style-2", SearchEngineRegistry.getInstance().getDisplayNameById(Integer.parseInt(searchEngineId))));
            }

            if(it.hasNext())
                buffer.append(buildTableRowColored(styleFont, LocalizedStrings.format7(Application.getResourceBundle(), "and.more"), Color.black));
        }
        ArrayList domains = projInfo.GetURLs();
        if(domains != null)
        {
            buffer.append("<tr><td class=\"style-1\">&nbsp;&nbsp;");
            buffer.append(LocalizedStrings.format7(resourceBundle, "url.title"));
            buffer.append("</td></tr>");
            DomainValue domain;
            for(Iterator it = AWRProjectInformation.SortWebsites(domains, projInfo.GetPreferences()).iterator(); it.hasNext();)
            {
                domain = (DomainValue)it.next();
                Color color = domain.GetColor();
                ArrayList pages = domain.GetPages();
                if(pages == null)
                    continue;
                DomainPage page;
                // The row is appended in the loop's update clause, so each page is read in the
                // body and written once before the next check; domains whose page list is null are
                // skipped entirely.
                for(Iterator it1 = pages.iterator(); it1.hasNext(); buffer.append(buildTableRowColored(styleFont.replaceFirst("color:black", "color:" + toHexString(color)), page.toDisplayURL(), color)))
                    page = (DomainPage)it1.next();

            }

        }
        HashtableResultSet rs = projInfo.GetPreferences();
        buffer.append("<tr><td class=\"style-0\">");
        buffer.append(wrapInDivPlain(LocalizedStrings.format7(resourceBundle, "prj.prefs.db")));
        buffer.append("</td></tr>");
        buffer.append("<tr><td class=\"style-2\">&nbsp;&nbsp;");
        // Each preference falls back to a default when the project has no stored value, e.g. the
        // application's search depth, 20 for time depth, and 3 months for page rank.
        String prefVal = ProjectStorage.getPreference("NumberOfResults", rs);
        buffer.append("<b>" + LocalizedStrings.format7(resourceBundle, "pref.tab.srcdepth") + "</b> " + (prefVal != null ? prefVal : Integer.toString(Application.GetSearchDepth())));
        buffer.append("</td></tr>");
        buffer.append("<tr><td class=\"style-2\">&nbsp;&nbsp;");
        prefVal = ProjectStorage.getPreference("TopSitesInTimeDepth", rs);
        buffer.append("<b>" + LocalizedStrings.format7(resourceBundle, "top.sites.time.depth") + "</b> " + (prefVal != null ? prefVal : Integer.toString(20)));
        buffer.append("</td></tr>");
        buffer.append("<tr><td class=\"style-2\">&nbsp;&nbsp;");
        String item = "<b>" + LocalizedStrings.format7(resourceBundle, "get.page.rank") + ":</b>&nbsp;";
        prefVal = ProjectStorage.getPreference("GetPageRankMonths", rs);
        item += prefVal != null ? prefVal : Integer.toString(3);
        item = item + "&nbsp;" + LocalizedStrings.format7(resourceBundle, "months");
        item = item + "&nbsp;";
        item = item + "<b>" + LocalizedStrings.format7(resourceBundle, "last.upd") + ":</b>&nbsp;";
        prefVal = ProjectStorage.getPreference("PageRankLastUpdated", rs);
        // A stored -1 means no update was recorded and is shown as "never"; any other number is
        // read as a Julian day number and formatted as a date.
        if(prefVal != null && Integer.parseInt(prefVal) != -1)
        {
            JulianDay rankDate = new JulianDay(Integer.parseInt(prefVal));
            item += "&nbsp;" + AbstractApplication.GetDateFormatter().formatDate(rankDate.GetGregorianDate());
        } else
        {
            item += "&nbsp;" + LocalizedStrings.format7(resourceBundle, "never");
        }
        buffer.append(item);
        buffer.append("</td></tr>");
        buffer.append("<tr><td class=\"style-2\">&nbsp;&nbsp;");
        item = "<b>" + LocalizedStrings.format7(resourceBundle, "report.location.pref") + ":</b>&nbsp;";
        // Report folder rule: no stored flag gives the global reports path as is; flag 1 gives the
        // global path plus a subfolder named after the project; any other value uses the project's
        // own folder, defaulting to reports/<project name> under the application folder.
        prefVal = ProjectStorage.getPreference("kUseGlobalReportsSaveFolder", rs);
        if(prefVal == null)
            item += ApplicationOption.GetGlobalReportsPath();
        else
        if(Integer.parseInt(prefVal) == 1)
            item += ApplicationOption.GetGlobalReportsPath() + File.separator + projInfo.GetProjectName();
        else
        {
            prefVal = ProjectStorage.getPreference("ReportsSaveFolder", rs);
            if(prefVal == null)
                prefVal = AbstractApplication.GetApplicationFolder() + File.separator + "reports" + File.separator + projInfo.GetProjectName();
            item += prefVal;
        }
        buffer.append(item);
        buffer.append("</td></tr>");
        // The list is created lazily, so the heading below is written only when at least one
        // template is generated after update.
        List genAfterUpdate = null;
        Collection reports = projInfo.GetReportTemplates();
        if(reports != null)
        {
            for(Iterator iter = reports.iterator(); iter.hasNext();)
            {
                ReportSettings rep = (ReportSettings)iter.next();
                if(!rep.isGeneratedAfterUpdate())
                    continue;
                if(genAfterUpdate == null)
                    genAfterUpdate = new ArrayList();
                genAfterUpdate.add(rep.getTemplateName());
            }

        }
        if(genAfterUpdate != null)
        {
            // Template names are sorted so the listing order does not depend on the collection's
            // iteration order.
            Collections.sort(genAfterUpdate);
            buffer.append("<tr><td class=\"style-2\">&nbsp;&nbsp;");
            buffer.append("<b>" + LocalizedStrings.format7(resourceBundle, "prj.reports.generate.after.update") + ":</b></td></tr>");
            // Rows are appended in the loop's update clause; each iteration consumes one name.
            for(Iterator iter = genAfterUpdate.iterator(); iter.hasNext(); buffer.append(buildTableRow("style-2", (String)iter.next(), (Color)null, "&nbsp;&nbsp;&nbsp;")));
        }
        buffer.append(proxySettingsHtml(projInfo));
        buffer.append("</table>");
        buffer.append("</body>");
        buffer.append("</html>");
        return buffer.toString();
    }

    /**
     * Builds the proxy rows for the project. When the project uses the global proxy (the default
     * when no value is stored), only that row is written and the project's own proxy fields are
     * skipped.
     */
    protected static String proxySettingsHtml(AWRProjectInformation projInfo)
    {
        StringBuffer buffer = new StringBuffer();
        HashtableResultSet rs = projInfo.GetPreferences();
        buffer.append("<tr><td class=\"style-0\">");
        buffer.append(wrapInDivPlain(LocalizedStrings.format7(resourceBundle, "pref.tab.proxy")));
        buffer.append("</td></tr>");
        boolean boolValue = true;
        String prefVal = ProjectStorage.getPreference("AbstractProject.kUseGlobalProxy", rs);
        // Boolean preferences are stored as integers; only 1 counts as true, and a non-numeric
        // value throws NumberFormatException.
        if(prefVal != null)
            boolValue = Integer.parseInt(prefVal) == 1;
        buffer.append("<tr><td class=\"style-2\">&nbsp;&nbsp;");
        buffer.append("<b>" + LocalizedStrings.format7(resourceBundle, "use.global.proxy") + ": </b> " + yesNo(boolValue));
        buffer.append("<td></tr>");
        if(boolValue)
            return buffer.toString();
        boolValue = false;
        prefVal = ProjectStorage.getPreference("UseProxy", rs);
        if(prefVal != null)
            boolValue = Integer.parseInt(prefVal) == 1;
        buffer.append("<tr><td class=\"style-2\">&nbsp;&nbsp;");
        buffer.append("<b>" + LocalizedStrings.format7(resourceBundle, "pref.tab.proxy.use") + ": </b> " + yesNo(boolValue));
        buffer.append("<td></tr>");
        String stringValue = ProjectStorage.getPreference("ProxyServer", rs);
        if(stringValue == null)
            stringValue = "";
        buffer.append("<tr><td class=\"style-2\">&nbsp;&nbsp;");
        buffer.append("<b>" + LocalizedStrings.format7(resourceBundle, "pref.tab.proxy.server") + " </b> " + stringValue);
        buffer.append("<td></tr>");
        stringValue = ProjectStorage.getPreference("ProxyPort", rs);
        // An unset port is shown as 8080.
        if(stringValue == null)
            stringValue = "8080";
        buffer.append("<tr><td class=\"style-2\">&nbsp;&nbsp;");
        buffer.append("<b>" + LocalizedStrings.format7(resourceBundle, "pref.tab.proxy.port") + " </b> " + stringValue);
        buffer.append("<td></tr>");
        boolValue = false;
        prefVal = ProjectStorage.getPreference("UseProxyAuth", rs);
        if(prefVal != null)
            boolValue = Integer.parseInt(prefVal) == 1;
        buffer.append("<tr><td class=\"style-2\">&nbsp;&nbsp;");
        buffer.append("<b>" + LocalizedStrings.format7(resourceBundle, "pref.tab.proxy.useauth") + ": </b> " + yesNo(boolValue));
        buffer.append("<td></tr>");
        stringValue = ProjectStorage.getPreference("ProxyUser", rs);
        if(stringValue == null)
            stringValue = "";
        buffer.append("<tr><td class=\"style-2\">&nbsp;&nbsp;");
        buffer.append("<b>" + LocalizedStrings.format7(resourceBundle, "pref.tab.proxy.user") + " </b> " + stringValue);
        buffer.append("<td></tr>");
        boolValue = false;
        prefVal = ProjectStorage.getPreference("ProxyNtlm", rs);
        if(prefVal != null)
            boolValue = Integer.parseInt(prefVal) == 1;
        buffer.append("<tr><td class=\"style-2\">&nbsp;&nbsp;");
        buffer.append("<b>" + LocalizedStrings.format7(resourceBundle, "ntlm.proxy.auth") + ": </b>" + yesNo(boolValue));
        buffer.append("<td></tr>");
        return buffer.toString();
    }

    /**
     * Summary without a project; reportHtml then falls back to the values stored in the settings.
     */
    public static String reportSummaryHtml(ReportSettings settings, boolean includeDeployment)
    {
        return reportHtml((AWRProjectInformation)null, settings, includeDeployment);
    }

    /**
     * Builds the report summary page. Trigger templates get an extra header block with their
     * enabled state, projects and conditions before the common report fields. The project may be
     * null.
     */
    public static String reportHtml(AWRProjectInformation project, ReportSettings report, boolean displayDeploymentSettings)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<html>");
        buffer.append("<head><STYLE type=\"text/css\">h2 {font-size:14px; border-width: 0; text-align: left; text-width:bold;font-family: Verdana; margin-top:10px; margin-bottom: 2px} div {font-family:Verdana} h1 {text-align: left; text-width:bold;font-family:Verdana; font-size:16px; margin-top:0px;} body {font-family:Verdana}</STYLE></head>");
        buffer.append("<body><table><tr><td nowrap><h1>");
        if(report instanceof TriggerReportTemplate)
        {
            buffer.append(LocalizedStrings.format7(Application.getResourceBundle(), "trigger.summary"));
            buffer.append("</h1>");
            buffer.append(wrapInDivPlain(LocalizedStrings.format7(Application.getResourceBundle(), "item.enabled") + ": " + (((TriggerReportTemplate)report).getAllProjects() ? LocalizedStrings.format7(resourceBundle, "yes") : LocalizedStrings.format7(resourceBundle, "no"))));
            buffer.append(wrapInDivPlain(LocalizedStrings.format7(Application.getResourceBundle(), "global.template") + ": " + (report.isTempletizedFlag() ? LocalizedStrings.format7(resourceBundle, "yes") : LocalizedStrings.format7(resourceBundle, "no"))));
            StringBuffer sbProjects = new StringBuffer(LocalizedStrings.format7(resourceBundle, "trigger.projects") + ": ");
            // Templetized triggers list all their projects; otherwise the single project name
            // comes from the given project, or from the report when no project is given.
            if(report.isTempletizedFlag())
            {
                Collection projects = ((TriggerReportTemplate)report).getProjects();
                if(projects != null)
                {
                    // The projects are copied into a local list before iterating.
                    List localProjects = new ArrayList();
                    localProjects.addAll(projects);
                    for(Iterator iterator = localProjects.iterator(); iterator.hasNext();)
                    {
                        Object o = iterator.next();
                        ProjectInformation p = null;
                        // Entries may be either list elements wrapping project information or
                        // project information itself; entries resolving to null are skipped.
                        if(o instanceof ProjectListElement)
                            p = ((ProjectListElement)o).GetProjectInformation();
                        else
                            p = (ProjectInformation)o;
                        if(p == null)
                            continue;
                        sbProjects.append(p.GetProjectName());
                        // The separator is added only when another entry follows, so a skipped
                        // trailing null entry can leave a trailing ", ".
                        if(iterator.hasNext())
                            sbProjects.append(", ");
                    }

                }
            } else
            if(project != null)
                sbProjects.append(project.GetProjectName());
            else
                sbProjects.append(report.getProjectName());
            buffer.append(wrapInDivPlain(sbProjects.toString()));
            buffer.append(triggerConditionsHtml((TriggerReportTemplate)report, project));
            buffer.append(wrapInH2Plain(LocalizedStrings.format7(Application.getResourceBundle(), "trigger.report.settings")));
        } else
        {
            buffer.append(LocalizedStrings.format7(Application.getResourceBundle(), "report.summary"));
            buffer.append("</h1>");
        }
        buffer.append(wrapInDivPlain(LocalizedStrings.format7(Application.getResourceBundle(), "customreport.customname") + " " + report.buildReportTitle(project)));
        buffer.append(wrapInDivPlain(LocalizedStrings.format7(Application.getResourceBundle(), "rep.type") + ": " + report.getReportTitle()));
        buffer.append(wrapInDivPlain(LocalizedStrings.format7(Application.getResourceBundle(), "report.title.lbl") + " " + report.getTitle()));
        String basePath = report.getBasePath();
        // The base path is shown under the description label only when non-empty, and is
        // HTML-escaped.
        if(basePath != null && basePath.length() > 0)
            buffer.append(wrapInDivPlain(LocalizedStrings.format7(Application.getResourceBundle(), "event.description") + ": " + TextEscaper.escapeHtml(report.getBasePath())));
        buffer.append(wrapInDivPlain(describeReportDate(project, report)));
        if(report.isOverviewOrVisibility())
            buffer.append(wrapInDivPlain(describeValueRange(report)));
        buffer.append(buildSettingsSummary(project, report));
        String summary = buildReportHtml(report);
        buffer.append(summary);
        buffer.append(buildDestinationSummaryHtml(project, report));
        if(displayDeploymentSettings)
            buffer.append(deploySettingsHtml(report));
        buffer.append("</font></td></tr></table></body></html>");
        return buffer.toString();
    }

    /**
     * Lists each trigger condition by its filter name followed by its summary. A condition without
     * a filter, or an empty or null condition list, is shown with the name registered for filter
     * id 0.
     */
    private static String triggerConditionsHtml(TriggerReportTemplate triggerRep, AWRProjectInformation project)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(wrapInH2Plain(LocalizedStrings.format7(resourceBundle, "trigger.conditions.summary")));
        String indent = "&nbsp;&nbsp;";
        ArrayList triggerConditionsTable = triggerRep.getConditions();
        if(triggerConditionsTable != null && triggerConditionsTable.size() > 0)
        {
            for(Iterator it = triggerConditionsTable.iterator(); it.hasNext();)
            {
                TriggerConditionsResultSet.Condition condition = (TriggerConditionsResultSet.Condition)it.next();
                buffer.append("<b>");
                Filter filter = condition.GetCondition();
                if(filter == null)
                    buffer.append(indent).append(FilterRegistry.getFilterName(0, null));
                else
                    buffer.append(indent).append(filter.GetName());
                buffer.append("</b>");
                buffer.append("<br>");
                buffer.append(buildConditionSummary(project, condition, triggerRep));
            }

        } else
        {
            buffer.append(FilterRegistry.getFilterName(0, null));
        }
        return buffer.toString();
    }

    /**
     * Toggles horizontal grid lines in an inverted way: show=true turns lines off when they are
     * on, show=false turns them on; show=true with lines already off changes nothing. A null table
     * is ignored.
     */
    public static void setHorizontalLines(JTable jTable, boolean show)
    {
        if(jTable == null)
            return;
        if(jTable.getShowHorizontalLines() && show)
            jTable.setShowHorizontalLines(false);
        else
        if(!show)
            jTable.setShowHorizontalLines(true);
    }

    /**
     * Builds the deployment section; a null settings object yields an empty string.
     */
    private static String deploySettingsHtml(ReportSettings settings)
    {
        StringBuffer buffer = new StringBuffer();
        if(settings == null)
            return buffer.toString();
        String indent = "&nbsp;&nbsp;&nbsp;&nbsp;";
        buffer.append(wrapInH2Plain(LocalizedStrings.format7(resourceBundle, "summary.template.deploy")));
        buffer.append(yesNoRowHtml(LocalizedStrings.format7(resourceBundle, "open.report"), settings.isOpen(), indent));
        // The generate-after-update rows apply only to non-trigger reports and to triggers that
        // are not templetized.
        if(!(settings instanceof TriggerReportTemplate) || !((TriggerReportTemplate)settings).isTempletizedFlag())
        {
            // Project id -1 is checked first; the per-project row is added only when that lookup
            // finds nothing.
            boolean genAfterUpdate = ProjectBase.containsStorageValue(-1, settings.getTemplateId());
            buffer.append(yesNoRowHtml(LocalizedStrings.format7(resourceBundle, "global.generate.after.update"), genAfterUpdate, indent));
            if(!genAfterUpdate)
            {
                genAfterUpdate = ProjectBase.containsStorageValue(settings.getProjectId(), settings.getTemplateId());
                buffer.append(yesNoRowHtml(LocalizedStrings.format6(resourceBundle, "sel.reps.get.upd.project", settings.getProjectName()), genAfterUpdate, indent));
            }
        }
        return buffer.toString();
    }

    /**
     * One bold label with a localized yes/no value inside a div, preceded by the given indent.
     */
    private static String yesNoRowHtml(String property, boolean value, String indent)
    {
        StringBuffer buff = new StringBuffer();
        buff.append("<div>");
        buff.append(indent);
        buff.append("<b>");
        buff.append(property);
        buff.append(": </b>");
        buff.append(LocalizedStrings.format7(AbstractApplication.getResourceBundle(), value ? "yes" : "no"));
        buff.append("</div>");
        return buff.toString();
    }
}
