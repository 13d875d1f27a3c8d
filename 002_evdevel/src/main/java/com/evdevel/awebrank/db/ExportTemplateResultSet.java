/*
 * Supplies report templates for the export feature, built by the base result set through the
 * overridden factory methods. Each template returned is an ExportReportUITemplate, whose display
 * name carries a localized export suffix while its menu name stays plain.
 */
package com.evdevel.awebrank.db;

import com.evdevel.AbstractApplication;
import com.evdevel.resultset.ReportTemplatesResultSet;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.util.Messages;

/**
 * Powers template management for report exporting. Functions like
 * the ReportTemplateResultSet with the only difference
 * that it has another, custom display name.
 */
public class ExportTemplateResultSet extends 
	ReportTemplatesResultSet
{
   public static final long serialVersionUID = 1111111L;
   
   public ReportUITemplate GetReportUITemplateObject(final int rank, 
   											final String templateID, 
   											final boolean isCustom,
   											final String displayName)
   {
   	return new ExportReportUITemplate(rank, templateID, isCustom, displayName);	
   }
   
   @Override
   public ReportUITemplate GetReportUITemplateObject(final int rank, 
			final String templateID, 
			final boolean isCustom,
			final String displayName,
           final int orgOrder)
   {
	// orgOrder is dropped here, so the export template is built from the same four values as the
	// other overload.
	return new ExportReportUITemplate(rank, templateID, isCustom, displayName);	
   }
   
   /**
    * Class that provides a custom display name.
    */
   public static class ExportReportUITemplate extends ReportUITemplate
   {
	   public static final long serialVersionUID = 1111111L;
	   
		public ExportReportUITemplate(final int rank, final String templateID, 
	  									final boolean isCustom, 
	  									final String displayName)
	   {
		   super(rank, templateID, isCustom, displayName);
	   }
	   
	   @Override
	   public String GetDisplayName()
	   {
	   	// The suffix text is looked up from the resource key "button.export"; for example,
	   	// "Summary" with that key resolving to "Export" becomes "Summary (Export)".
	   	return super.GetDisplayName() + " (" + 
	   	Messages.getString(AbstractApplication.GetResourceBundle(), 
	   						"button.export") + ")";

	   }
	   
	   @Override
	   public String GetMenuDisplayName()
	   {
		   // Calls the base GetDisplayName, not this class's override, so menu entries never get
		   // the export suffix.
		   return super.GetDisplayName();
	   }
   }
   
   
}
