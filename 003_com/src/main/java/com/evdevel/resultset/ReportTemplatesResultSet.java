/*
 * Turns report template rows into ReportUITemplate objects held in a two-level table keyed by
 * project id, then template id. GetReportTemplate searches every project for a template id, and
 * Add copies all of one project's templates into a caller's list. A template whose project id is
 * -1 is marked global.
 */
package com.evdevel.resultset;

import com.evdevel.ui.ReportUITemplate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ReportTemplatesResultSet extends HashtableResultSet
{
	public static final long serialVersionUID = 1111111L;
	private static final int kDefaultIDColumnIndex = 0;
	private static final int kDefaultNameColumnIndex = 1;
	private static final int kDefaultProjectIDColumnIndex = 2;
	private static final int kDefaultDescriptionColumnIndex = 3;
	private static final int kDefaultTypeColumnIndex = 4;

	/**
	 * Column positions read by AddNewRow; setting one to -1 makes it skip that column and keep the
	 * default value.
	 */
	private int mIDColumnIndex = kDefaultIDColumnIndex;
	private int mNameColumnIndex = kDefaultNameColumnIndex;
	private int mProjectIDColumnIndex = kDefaultProjectIDColumnIndex;
	private int mDescriptionColumnIndex = kDefaultDescriptionColumnIndex;
	private int mTypeColumnIndex = kDefaultTypeColumnIndex;
	
	public ReportTemplatesResultSet()
	{
		super(new int[] {kDefaultProjectIDColumnIndex, kDefaultIDColumnIndex, kDefaultNameColumnIndex});
	}
	
	protected boolean AddNewRow(String[] inRowValues)
	{
		Integer projectID = null;
		Integer templateID = null;
		String templateName = null;
		String templateDescription = null;
		int templateType = 0;
		
		if (mProjectIDColumnIndex != -1)
		{
			// A null project id, template id, name or description rejects the row outright. A
			// non-numeric id leaves its value null, which the check before storing also rejects.
			if (inRowValues[mProjectIDColumnIndex] == null)
				return false;
			try
			{
				projectID = Integer.valueOf(inRowValues[mProjectIDColumnIndex]);
			}
			catch (NumberFormatException ex)
			{
			}
		}
		if (mIDColumnIndex != -1)
		{
			if (inRowValues[mIDColumnIndex] == null)
				return false;
			try
			{
				templateID = Integer.valueOf(inRowValues[mIDColumnIndex]);
			}
			catch (NumberFormatException ex)
			{
			}
		}
		if (mNameColumnIndex != -1)
		{
			if (inRowValues[mNameColumnIndex] == null)
				return false;
			templateName = inRowValues[mNameColumnIndex];
		}
		if (mDescriptionColumnIndex != -1)
		{
			if (inRowValues[mDescriptionColumnIndex] == null)
				return false;
			templateDescription = inRowValues[mDescriptionColumnIndex];
		}
		if (mTypeColumnIndex != -1)
		{
			// The type is optional: a null or non-numeric value leaves it at 0.
			if (inRowValues[mTypeColumnIndex] != null)
			{
				try
				{
					templateType = Integer.parseInt(inRowValues[mTypeColumnIndex]);
				}
				catch (NumberFormatException ex)
				{
				}
			}
		}
		// Example: project "-1", id "5", name "Sales" stores a global template 5 under primary key
		// -1 and secondary key 5.
		if ((projectID != null) && (templateID != null))
			PutKeyValue( projectID, templateID, 
						GetReportUITemplateObject(templateID.intValue(), templateName, (projectID.intValue() == -1), templateDescription, templateType),
						true);
		
		return false;
	}
	
	public ReportUITemplate GetReportTemplate(int inReportId)
	{
		// Boxing lets contains match the int against the Integer secondary keys.
		Integer reportId = inReportId;
		Collection keys = GetKeys();
		Iterator itKeys = keys.iterator();
		// This scans every project in turn; the first project whose secondary keys include the id
		// wins, and null means no project has it.
		while (itKeys.hasNext())
		{
			Object key = itKeys.next();
			Collection secondaryKeys = GetSecondaryKeys(key);
			if (secondaryKeys.contains(reportId) == false)
				continue;
			
			return (ReportUITemplate) GetValue(key, reportId);
		}
		return null;
	}
	
	public ReportUITemplate GetReportUITemplateObject(int inReportId, String inReportName, boolean isGlobal, String inDescription, int inType)
	{
		return new ReportUITemplate(inReportId, inReportName, isGlobal, inDescription, inType);
	}
	
	public void Add(Integer inPrimaryKey, ArrayList inList)
	{
		Collection secondaryKeys = GetSecondaryKeys(inPrimaryKey);
		// An unknown project adds nothing; otherwise its templates are appended in the order of
		// its secondary key collection.
		if (secondaryKeys == null)
			return;
		
		Iterator itSecondaryKey = secondaryKeys.iterator();
		while (itSecondaryKey.hasNext())
		{
			Object secondaryKey = itSecondaryKey.next();
			inList.add( GetValue(inPrimaryKey, secondaryKey) );
		}
	}
}
