/*
 * Makes a report-templates result set build ExportReportUITemplate objects. Each template's
 * display name gets a localized export label appended, while its menu name stays plain. Both
 * factory overloads pass the same four arguments to the constructor.
 */
package com.evdevel.awebrank.db;

import com.evdevel.AbstractApplication;
import com.evdevel.resultset.ReportTemplatesResultSet;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.util.LocalizedStrings;

/**
 * Result set of report templates used for export.
 */
public class ExportTemplateResultSet extends ReportTemplatesResultSet
{
	public static final long serialVersionUID = 1111111L;

	public ReportUITemplate GetReportUITemplateObject(int templateID, String repTemplateName, boolean isFactoryTemplate, String uiTemplateName)
	{
		return new ExportReportUITemplate(templateID, repTemplateName, isFactoryTemplate, uiTemplateName);
	}
	
	@Override
	public ReportUITemplate GetReportUITemplateObject(int templateID, String repTemplateName, boolean isFactoryTemplate, String uiTemplateName, int versionRep)
	{
		// The version argument is ignored, so this returns the same kind of object as the
		// four-argument overload.
		return new ExportReportUITemplate(templateID, repTemplateName, isFactoryTemplate, uiTemplateName);
	}
	
	public static class ExportReportUITemplate extends ReportUITemplate
	{
		public ExportReportUITemplate(int templateID, String repTemplateName, boolean isFactoryTemplate, String uiTemplateName)
		{
			super(templateID, repTemplateName,  isFactoryTemplate, uiTemplateName);
		}
		
		public static final long serialVersionUID = 1111111L;
		
		@Override
		public String GetDisplayName()
		{
			// Wraps the localized label in brackets after the base name. For example, the base
			// name "Sales" with the label text "Export" becomes "Sales (Export)".
			return super.GetDisplayName() + " (" + LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "button.export") + ")"; //add the export label
		}
		
		@Override
		public String GetMenuDisplayName()
		{
			// Uses the base class's display name, so menus show the name without the export label.
			return super.GetDisplayName();
		}		
	}
}
