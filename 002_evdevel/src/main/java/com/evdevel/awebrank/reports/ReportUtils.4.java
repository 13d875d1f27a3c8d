/*
 * Builds HTML summaries of a report or trigger template's settings for display, plus a table-line
 * toggle and a small holder for rank arrays. buildReportSummary is the entry point. It writes a
 * styled header, then a trigger block when the settings are chart settings, then the rows every
 * report has. Those rows are name, type, title, description, dates, an optional value range,
 * input, output, triggers and optional deploy options. Each helper builds its own fragment in a
 * fresh StringBuffer and returns it to the caller, which appends it in a fixed order. The helpers
 * share no state beyond the resource bundles they read localized labels from. The output section
 * takes one of two layouts, chosen by isExport: an export layout or a chart/table layout.
 */
package com.evdevel.awebrank.reports;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.db.TriggerConditionsResultSet;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.filters.FilterComboBinder;
import com.evdevel.awebrank.project.AWRProjectInformation;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.reporting.RecipientSource;
import com.evdevel.project.ProjectInformation;
import com.evdevel.project.ProjectStorage2;
import com.evdevel.resultset.ProjectListElement;
import com.evdevel.util.ColorUtil;
import com.evdevel.util.Messages;
import com.evdevel.util.UrlUtils;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.ResourceBundle;
import javax.swing.JTable;

/**
 * All members are static. Label text comes from Messages lookups against either
 * Application.GetResourceBundle() or the inherited resources bundle, and the two are mixed even
 * within one row.
 */
public class ReportUtils extends ColorUtil {
	
	/**
	 * Returns a complete HTML document as a string. project may be null, in which case project
	 * names and URLs come from the settings themselves. When deploy is true, the deployment
	 * options are appended after the trigger section.
	 */
	public static String buildReportSummary(AWRProjectInformation project, ReportSettings reportSettings, boolean deploy) {
		StringBuffer html = new StringBuffer();
		html.append("<html>");
		// The inline stylesheet sets Verdana and the heading sizes. The h1 opened on the next line
		// is left open here and closed in whichever branch below runs, after that branch writes
		// its own heading text.
		html.append("<head><STYLE type=\"text/css\">h2 {font-size:14px; border-width: 0; text-align: left; text-width:bold;font-family: Verdana; margin-top:10px; margin-bottom: 2px} div {font-family:Verdana} h1 {text-align: left; text-width:bold;font-family:Verdana; font-size:16px; margin-top:0px;} body {font-family:Verdana}</STYLE></head>");
		html.append("<body><table><tr><td nowrap><h1>");

		// Chart settings describe a trigger template. They get a "trigger.summary" heading and the
		// enabled, global, projects and conditions rows. These end with a section header so that
		// the shared rows after it appear under "trigger.report.settings".
		if (reportSettings instanceof ChartReportSettings) {
			html.append(Messages.getMessage(Application.GetResourceBundle(), "trigger.summary"));
			html.append("</h1>");
			html.append(paragraph(Messages.getMessage(Application.GetResourceBundle(), "item.enabled") + ": " + ((((ChartReportSettings) reportSettings).isEnabled()) ? Messages.getMessage(resources, "yes") : Messages.getMessage(resources, "no"))));
			html.append(paragraph(Messages.getMessage(Application.GetResourceBundle(), "global.template") + ": " + (reportSettings.isGlobal() ? Messages.getMessage(resources, "yes") : Messages.getMessage(resources, "no"))));
			StringBuffer projectList = new StringBuffer(Messages.getMessage(resources, "trigger.projects") + ": ");
	        // A global template lists the name of each of its projects, separated by ", ". A
	        // non-global one shows the given project's name, or the name stored in the settings
	        // when project is null.
	        if(reportSettings.isGlobal())
	        {
	        	Collection projects = ((ChartReportSettings)reportSettings).getProjects();
	        	if (projects != null) {
	        		ArrayList list = new ArrayList();
	        		list.addAll(projects);
	        		for(Iterator it = list.iterator(); it.hasNext();){
	        			Object temp = it.next();
	        			ProjectInformation projectInfo = null;
						// Elements may be ProjectListElement wrappers or ProjectInformation
						// objects; any other type fails the cast. A wrapper that yields null is
						// skipped and adds no name.
						if(temp instanceof ProjectListElement)
							projectInfo = ((ProjectListElement)temp).GetProjectInformation();
						else
							projectInfo = (ProjectInformation)temp;
	        			
	        			if (projectInfo == null) continue;
	        			projectList.append(projectInfo.GetProjectName());
	        			if(it.hasNext())
	        				projectList.append(", ");
	        		}
	        	}
	        }
	        else if(project != null)
	        	projectList.append(project.GetProjectName());
	        else
	        	projectList.append(reportSettings.getProjectName());
	        html.append(paragraph(projectList.toString()));
			// The project is passed through so condition queries and URLs can be resolved against
			// it.
			html.append(buildTriggerConditionsSummary((ChartReportSettings)reportSettings, project));
			html.append(sectionHeader(Messages.getMessage(Application.GetResourceBundle(), "trigger.report.settings")));
		}
		else {
			html.append(Messages.getMessage(Application.GetResourceBundle(), "report.summary"));
			html.append("</h1>");
		}

		// From here on, the rows are written for both chart and non-chart settings.
		html.append(paragraph(Messages.getMessage(Application.GetResourceBundle(), "customreport.customname") + " " + reportSettings.getCustomName(project)));
		html.append(paragraph(Messages.getMessage(Application.GetResourceBundle(), "rep.type") + ": " + reportSettings.getTypeName()));
		html.append(paragraph(Messages.getMessage(Application.GetResourceBundle(), "report.title.lbl") + " " + reportSettings.getTitle()));
		
		String desc = reportSettings.getDescription();
		// The description row appears only for a non-null, non-empty description, and its text
		// goes through UrlUtils.escape before it is placed in the HTML.
		if(desc != null && desc.length() > 0)
			html.append(paragraph(Messages.getMessage(Application.GetResourceBundle(), "event.description") + ": " + UrlUtils.escape(reportSettings.getDescription())));

		//dates
		html.append(paragraph(describeReportDates(project, reportSettings)));
		
		// values
		if(reportSettings.isExport())
			html.append(paragraph(describeValueRange(reportSettings)));
		
		// input section
		html.append(buildInputSection(project, reportSettings));

		// output section
		html.append(buildOutputSection(reportSettings));

		// The project and settings are passed as their ProjectInformation and RecipientSource
		// types for the trigger section.
		html.append(buildTriggerSection((ProjectInformation)project, (RecipientSource)reportSettings));
		
		// Deploy options are included only when the caller asks for them.
		if(deploy)
		{
			//deploy options
			html.append(buildDeploySummary(reportSettings));
		}
		
		html.append("</font></td></tr></table></body></html>");		
		
		return html.toString();
	}

	/**
	 * Writes a section header, then one entry per condition. Each entry is a bold line with the
	 * filter's name, followed by the condition's engines, queries and URLs from
	 * buildConditionSummary. A null or empty list yields only the label for filter index 0,
	 * without the indent.
	 */
	private static String buildTriggerConditionsSummary(ChartReportSettings chartSettings, AWRProjectInformation project) {
		StringBuffer conds = new StringBuffer();
		conds.append(sectionHeader(Messages.getMessage(resources, "trigger.conditions.summary")));
	
		String indent = "&nbsp;&nbsp;";

		ArrayList conditions = chartSettings.getConditions();
		if (conditions != null && conditions.size() > 0) {
			TriggerConditionsResultSet.Condition condition;
			Filter filter;
			Iterator it = conditions.iterator();
			while (it.hasNext()) {
				// Every element must be a TriggerConditionsResultSet.Condition, and its
				// GetCondition value must be a Filter or null. A null filter is shown with the
				// same index-0 label used for an empty list.
				condition = (TriggerConditionsResultSet.Condition)it.next();
				conds.append("<b>");
				filter = (Filter)condition.GetCondition();
				if (null == filter) {
					conds.append(indent).append(FilterComboBinder.getFilterLabel(0, null));
				} else {
					conds.append(indent).append(filter.GetName());
				}
				conds.append("</b>");
				
				conds.append("<br>");
				conds.append(ReportUtils.buildConditionSummary(project, condition, chartSettings));
			}
		} else {
			conds.append(FilterComboBinder.getFilterLabel(0, null));
		}
		
		return conds.toString();
	}
	
	/**
	 * Carries a RankData array together with an index and an optional limit. The two-argument
	 * constructor leaves limit null, so readers must allow for that.
	 */
	public static class RankBundle
	{
		public RankData rankData[];
		public Integer limit;
		public int index;
		
		public RankBundle(RankData rank[], int i)
		{
			rankData = rank;
			index = i;
		}
		
		public RankBundle(RankData rank[], Integer limit, int i)
		{
			rankData = rank;
			index = i;
			this.limit = limit;
		}
	}

	/**
	 * Hides the horizontal lines between the table rows when add is set,
	 * and shows them when it is not
	 * @param table
	 * @param add
	 */
	public static void toggleHorizontalLines(javax.swing.JTable table, boolean add)
	{
		// A null table is ignored. With add true, lines are hidden only if they are currently
		// shown; if they are already hidden, nothing is called. With add false, lines are always
		// switched on.
		if (table == null) return;
		if (table.getShowHorizontalLines() && add)
			table.setShowHorizontalLines(false);
		else
		if (!add)
			table.setShowHorizontalLines(true);
	}
	
	/**
	 * Returns an empty string for null settings. Otherwise it writes a "summary.template.deploy"
	 * header and the open-report row.
	 */
	private static String buildDeploySummary(ReportSettings reportSettings) {
		StringBuffer html = new StringBuffer();
		if(reportSettings == null) return html.toString();

		String indent = "&nbsp;&nbsp;&nbsp;&nbsp;";

		html.append(sectionHeader(Messages.getMessage(resources, "summary.template.deploy")));
		html.append(buildYesNoRow(Messages.getMessage(resources, "open.report"), reportSettings.isOpenReport(), indent));
		
		// The update-selection row appears for every non-chart setting and for chart settings that
		// are not global. For those, ProjectStorage2.isUpdateSelected is asked using the settings'
		// project key and report key.
		if(!(reportSettings instanceof ChartReportSettings) || !((ChartReportSettings)reportSettings).isGlobal())
		{
			boolean showReportCommand = ProjectStorage2.isUpdateSelected(reportSettings.getProjectKey(), reportSettings.getReportKey());
			html.append(buildYesNoRow(Messages.getMessage(resources, "sel.reps.get.upd"), showReportCommand, indent));
		}	
		return html.toString();
	};

	/**
	 * Produces one div: the indent, then the bold name with a colon, then a localized "yes" or
	 * "no" taken from AbstractApplication's bundle.
	 */
	private static String buildYesNoRow(String name, boolean yesNoValue, String indent) {
		StringBuffer html = new StringBuffer();
		html.append("<div>");
		html.append(indent);
		html.append("<b>");
		html.append(name);
		html.append(": ");
		html.append("</b>");
		html.append(Messages.getMessage(AbstractApplication.GetResourceBundle(), yesNoValue ? "yes" : "no"));
		html.append("</div>");
		return html.toString();
	}

	/**
	 * Returns null when the input has no items. Otherwise it writes an input header, then three
	 * labelled lists: search engines, queries and URLs. Each list shows either an "all" message or
	 * one indented entry per item.
	 */
	private static String buildInputSection(AWRProjectInformation project, RecipientSource recipientSource) {
		if(recipientSource.getInput().getItemCount() == 0) return null;
		
		String indent = "&nbsp;&nbsp;&nbsp;&nbsp;";
		StringBuffer html = new StringBuffer();

		html.append(sectionHeader(Messages.getMessage(Application.GetResourceBundle(), "input")));
		
		// Non-chart settings also get a global yes/no row. Report type 2 adds a grouping row as
		// well: grouping 0 shows the search-engine title, 1 shows the query title, and any other
		// value shows the URL title.
		if (!(recipientSource instanceof ChartReportSettings)) {
			html.append("<div>");
			html.append(indent);
			html.append("<b>");
			html.append(Messages.getMessage(Application.GetResourceBundle(), "global") + ": ");
			html.append("</b>");
			html.append((Messages.getMessage(Application.GetResourceBundle(), (recipientSource.isGlobal()) ? "yes" : "no")));
			html.append("</div>");
			
			if (recipientSource.getReportType() == 2) {
				html.append("<div>");
				html.append(indent);
				html.append("<b>");
				html.append(Messages.getMessage(Application.GetResourceBundle(), "extcr.grouping") + ": ");
				html.append("</b>");
				String elem = null;
				recipientSource = (ReportSettings)recipientSource;
				switch(((ReportSettings)recipientSource).getGrouping()){
				case 0: elem = Messages.getMessage(resources, "se.title"); break;
				case 1: elem = Messages.getMessage(resources, "query.title");break;
				default: elem = Messages.getMessage(resources, "url.title");break;
				}
				html.append(elem);
				html.append("</div>");
			}
		}

		String desc;
		StringBuffer ses= new StringBuffer();
		desc = Messages.getMessage(resources, "se.title");
		
		html.append(indent);
    	html.append("<b>");
		html.append(itemHtml(desc));
    	html.append("</b>");
    	
    	// From here, the source is cast to ReportSettings, so every caller must pass a
    	// ReportSettings instance.
    	if (!((ReportSettings)recipientSource).isAllSearchEngines())
		{
			Collection coll = ((ReportSettings)recipientSource).getSearchEngines();
			if(coll != null)
			for(Iterator it = coll.iterator(); it.hasNext();)
			{
				ses.append(indent).append(indent);
				// Engine ids are resolved through SearchEngineRegistry. A null id or an unknown
				// name still produces an empty entry, so each id keeps its line.
				Integer id = (Integer)it.next();
				String seStr=null;
				if (id != null) seStr = SearchEngineRegistry.getInstance().getName(id);
				ses.append(itemHtml((seStr != null) ? seStr : ""));
				// A <br> goes only between items, whereas the "all" branch ends with one. Example:
				// two engines give "A<br>B", while all engines give "all<br>".
				if(it.hasNext())
					ses.append("<br>");
			}
		}
		else
		{
			ses.append(indent).append(indent);
			ses.append(Messages.getMessage(resources, "all.ses")).append("<br>");
		}
		html.append("<div>");
		html.append(ses.toString());
		html.append("</div>");

    	StringBuffer queries= new StringBuffer();
    	desc = Messages.getMessage(resources, "query.title");
		
		html.append(indent);
    	html.append("<b>");
		html.append(itemHtml(desc));
    	html.append("</b>");
		if (!((ReportSettings)recipientSource).isAllQueries())
		{
			Query query;
			// Queries are fetched with the project so they can be resolved in its context. A null
			// entry becomes an empty line.
			Collection coll = ((ReportSettings)recipientSource).getQueries(project);
			if(coll != null)
			for(Iterator it = coll.iterator(); it.hasNext();)
			{
				queries.append(indent).append(indent);
				query = (Query) it.next();
				queries.append(itemHtml((query != null) ? query.toString() : ""));
				if(it.hasNext())
					queries.append("<br>");
			}
		}
		else
		{
			queries.append(indent).append(indent);
			queries.append(Messages.getMessage(resources, "all.queries")).append("<br>");
		}
		html.append("<div>");
		html.append(queries.toString());
		html.append("</div>");
		
		StringBuffer urls= new StringBuffer();
		desc = Messages.getMessage(resources, "url.title");
		
		html.append(indent);
		html.append("<b>");
		html.append(itemHtml(desc));
		html.append("</b>");
		if (!((ReportSettings)recipientSource).isAllUrls())
		{
			DomainPage rec;
			Collection coll;
			// Without a project, URLs come from the settings alone; with one, they are resolved
			// through getUrls(project).
			if (project == null)
				coll = ((ReportSettings)recipientSource).getUrls();
			else
				coll = ((ReportSettings)recipientSource).getUrls(project);
			if(coll != null)
			for(Iterator it = coll.iterator(); it.hasNext();)
			{
				urls.append(indent).append(indent);
				rec = (DomainPage) it.next();
				urls.append(itemHtml(rec != null ? rec.toString() : ""));
				if(it.hasNext())
					urls.append("<br>");
			}
		}
		else
		{
			urls.append(indent).append(indent);
			urls.append(Messages.getMessage(resources, "all.project.urls")).append("<br>");
		}
		html.append("<div>");
		html.append(urls.toString());
		html.append("</div>");

		return html.toString();
	}

	/**
	 * Returns "" for a null condition. Otherwise it builds the same three-list layout as the input
	 * section, but from the condition's own "all" flags and its sorted lists. The labels are not
	 * bolded here.
	 */
	public static String buildConditionSummary(AWRProjectInformation project, TriggerConditionsResultSet.Condition condition, ChartReportSettings chartSettings) {
		if (condition == null) return "";
		
		String indent = "&nbsp;&nbsp;&nbsp;&nbsp;";
		StringBuffer html = new StringBuffer();

    	StringBuffer ses= new StringBuffer();
    	String desc = Messages.getMessage(resources, "se.title");
		
		html.append(indent);
		html.append(itemHtml(desc));

		if (!condition.GetAllSes())
		{
			// The engine list is sorted by the condition, using the chart settings.
			Collection ids = condition.GetSortedSEs(chartSettings);
			if(ids != null)
			for(Iterator it = ids.iterator(); it.hasNext();)
			{
				ses.append(indent).append(indent);
				Integer id = (Integer)it.next();
				String seStr=null;
				if (id != null) seStr = SearchEngineRegistry.getInstance().getName(id);
				ses.append(itemHtml((seStr != null) ? seStr : ""));
				if(it.hasNext())
					ses.append("<br>");
			}
		}
		else
		{
			ses.append(indent).append(indent);
			ses.append(Messages.getMessage(resources, "all.ses")).append("<br>");
		}
		html.append("<div>");
		html.append(ses.toString());
		html.append("</div>");

    	StringBuffer queries= new StringBuffer();
    	desc = Messages.getMessage(resources, "query.title");
		
		html.append(indent);
		html.append(itemHtml(desc));
		if (!condition.GetAllKeys())
		{
			Query query;
			Collection coll = condition.GetSortedQueries(project, chartSettings);
			if(coll != null)
			for(Iterator it = coll.iterator(); it.hasNext();)
			{
				queries.append(indent).append(indent);
				query = (Query) it.next();
				queries.append(itemHtml((query != null) ? query.toString() : ""));
				if(it.hasNext())
					queries.append("<br>");
			}
		}
		else
		{
			queries.append(indent).append(indent);
			queries.append(Messages.getMessage(resources, "all.queries")).append("<br>");
		}
		html.append("<div>");
		html.append(queries.toString());
		html.append("</div>");
		
		StringBuffer urls= new StringBuffer();
		desc = Messages.getMessage(resources, "url.title");
		
		html.append(indent);
		html.append(itemHtml(desc));
		if (!condition.GetAllURLs())
		{
			DomainPage domainPage;
			Collection coll = condition.GetSortedWebSites(project, chartSettings);

			if(coll != null)
			for(Iterator it = coll.iterator(); it.hasNext();)
			{
				urls.append(indent).append(indent);

				// URL entries may be Integer ids or DomainPage objects. Ids are resolved through
				// the chart settings when project is null, and through the project otherwise.
				// Entries of any other type are skipped with no text, though their indent was
				// already appended above. An id that resolves to null gives an empty entry.
				Object obj = it.next();
				domainPage = null;
				if(obj instanceof Integer)
				{
					Integer id = (Integer)obj;
					if (project == null)
						domainPage = (DomainPage)chartSettings.getDomainPage(id);
					else
						domainPage = project.GetDomainPage(id);
				}
				else if(obj instanceof DomainPage)
					domainPage = (DomainPage)obj;
				else continue;

				urls.append(itemHtml((domainPage != null) ? domainPage.toString() : ""));
				if(it.hasNext())
					urls.append("<br>");
			}
		}
		else
		{
			urls.append(indent).append(indent);
			urls.append(Messages.getMessage(resources, "all.project.urls")).append("<br>");
		}
		html.append("<div>");
		html.append(urls.toString());
		html.append("</div>");

		return html.toString();
	}
	
	/**
	 * Output section for export reports, in this order: type, selected columns, filter, CSV
	 * separator (only when the format is 3), the exec-command flag, and the command line.
	 */
	private static String buildExportSection(ReportSettings reportSettings) {
	   StringBuffer html = new StringBuffer();
	    ResourceBundle rb = Application.GetResourceBundle();
	    
	    String indent = "&nbsp;&nbsp;&nbsp;&nbsp;";
	    html.append(sectionHeader(Messages.getMessage(rb, "output")));

		html.append(buildTypeRow(reportSettings, indent));
		html.append(buildSelectedColumnsRow(reportSettings, indent));
		html.append(filterHtml(reportSettings, indent));
		if(reportSettings.getFormat() == 3)
			html.append(buildCsvSeparatorRow(reportSettings, indent));
		html.append(buildExecCommandRow(reportSettings, indent));
		html.append(buildRankExecCommandRow(reportSettings, indent));
		return html.toString();
	}

	private static String buildExecCommandRow(ReportSettings reportSettings, String indent) {
		ResourceBundle rb = Application.GetResourceBundle();
		StringBuffer html = new StringBuffer();

		html.append("<br>");
		html.append(indent);	    
		html.append("<b>");
		html.append(Messages.getMessage(rb, "export.report.exec.command") + ": ");
		html.append("</b>");
		html.append("&nbsp;&nbsp;");

		// The flag is shown as a localized yes or no from the inherited bundle, while the label
		// comes from the application bundle.
		String execString = (reportSettings.isExecCommand()) ? Messages.getMessage(resources, "yes") : Messages.getMessage(resources, "no");
		html.append(execString);
		html.append("<br>");
		return html.toString();
	}
	
	private static String buildRankExecCommandRow(ReportSettings reportSettings, String indent) {
		ResourceBundle rb = Application.GetResourceBundle();
		StringBuffer html = new StringBuffer();

		html.append("<br>");
		html.append(indent);	    
		html.append("<b>");
		html.append(Messages.getMessage(rb, "export.rank.exec.command.summary") + ": ");
		html.append("</b>");
		html.append("<br>");
	    html.append(indent);
	    // The command and its arguments are joined with a single space on their own indented line.
	    html.append(reportSettings.getExecCommand() + " " + reportSettings.getExecArguments());
		return html.toString();
	}

	private static String buildCsvSeparatorRow(ReportSettings reportSettings, String indent) {
		StringBuffer html = new StringBuffer();
		ResourceBundle rb = Application.GetResourceBundle();

		html.append("<br>");
		html.append(indent);	    
		html.append("<b>");
		html.append(Messages.getMessage(rb, "pref.report.csv.separator") + ": ");
		html.append("</b>");
		html.append("&nbsp;&nbsp;");

		html.append(reportSettings.getCsvSeparator());
		html.append("<br>");	
		return html.toString();
	}

	/**
	 * Each selected index is looked up in RankColumns.NAMES and written as a list item. For
	 * example, {0, 2} yields NAMES[0] and NAMES[2]. An index outside NAMES throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static String buildSelectedColumnsRow(ReportSettings reportSettings, String indent) {
		ResourceBundle rb = Application.GetResourceBundle();
		StringBuffer html = new StringBuffer();

		html.append("<br>");
		html.append(indent);	    
		html.append("<b>");
		html.append(Messages.getMessage(rb, "export.rank.selected.columns") + ":");
		html.append("</b>");
		
		int[] colIndexes = reportSettings.getSelectedColumns();
		String[] colNames = com.evdevel.awebrank.reports.columns.RankColumns.NAMES;
		
		for(int i = 0; i < colIndexes.length; i++)
		{
			html.append("<li>");
			html.append(colNames[colIndexes[i]]);
			html.append("</li>");			
		}
		
		return html.toString();
	}

	/**
	 * The source must be a ReportSettings. Export settings are handed entirely to
	 * buildExportSection. All others get the chart/table layout, with fragments appended in the
	 * order a reader sees them.
	 */
	private static String buildOutputSection(RecipientSource recipientSource) {
		ReportSettings reportSettings = (ReportSettings) recipientSource;
	
	    if(reportSettings.isExport()) 
	    	return buildExportSection((ReportSettings)recipientSource);

	    String indent = "&nbsp;&nbsp;&nbsp;&nbsp;";
	    StringBuffer html = new StringBuffer();

		html.append(sectionHeader(Messages.getMessage(Application.GetResourceBundle(), "output")));

		html.append(buildTypeRow(recipientSource, indent));
		html.append(chartSettingsHtml(recipientSource, indent));
		html.append(filterHtml(recipientSource, indent));
		html.append(buildDisplayHtml(recipientSource, indent));
		html.append(sortHtml(recipientSource, indent));
		html.append(selectedColumnsHtml(recipientSource, indent));

		// The color section is added only when the settings report that they use colors.
		if(reportSettings.usesColors()) 
			html.append(reportColorHtml(recipientSource, indent));
		html.append(legendHtml(recipientSource, indent));
		// Both checks read the report type of the same object, so exactly one of the no-results
		// row and the visibility row is added. The visibility row is added for type 2, and the
		// no-results row for every other type.
		if(reportSettings.getReportType() != 2) 
			html.append(noResultsHtml(recipientSource, indent));
		if(recipientSource.getReportType() == 2) 
			html.append(visibilityHtml(recipientSource, indent));

		return html.toString();
	}

}
