/*
 * Loads project rows into ProjectInformation records indexed both by numeric id and by name, so
 * callers can look a project up either way. SetupAvailableNames, when called before rows arrive,
 * limits loading to names in the given collection. Unparseable dates and sizes become -1 rather
 * than rejecting the row; only a non-numeric id drops it. The getters map between ids, names,
 * descriptions and whole records, returning null or -1 for unknown entries.
 */
package com.evdevel.resultset;

import com.evdevel.AbstractApplication;
import com.evdevel.project.ProjectInformation;
import com.evdevel.util.JulianDay;
import com.evdevel.util.JulianDayCache;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;

public class ProjectResultSet extends DoubleHashtableResultSet
{
	public static final long serialVersionUID = 1111111L;
	
	private static final int kDefaultIdColumnIndex          = 0;
	private static final int kDefaultNameColumnIndex        = 1;
	private static final int kDefaultDescriptionColumnIndex = 2;
	private static final int kDefaultCreationDate			= 3;
	private static final int kDefaultLastBackupDate			= 4;
	private static final int kDefaultLastUpdateDate			= 5;
	private static final int kDefaultProjectSize		    = 6;
	
	/**
	 * Optional set of allowed project names; null accepts every row.
	 */
	private Collection mAvailableNames;
	
	public ProjectResultSet()
	{
		super(new int[]{kDefaultIdColumnIndex, -1, kDefaultNameColumnIndex, kDefaultNameColumnIndex, kDefaultIdColumnIndex});
	}

	public void SetupAvailableNames(Collection inAvailableNames)
	{
		mAvailableNames = inAvailableNames;
	}
	
	protected boolean AddNewRow(String[] inRowValues)
	{
		Integer id = null;
		try
		{
			id = Integer.valueOf(inRowValues[kDefaultIdColumnIndex]);
		}
		catch (Exception ex)
		{
			AbstractApplication.log(Level.INFO, "Could not retrieve project Id : "+ex.getMessage(), ex);
			return false;
		}
		String name = inRowValues[kDefaultNameColumnIndex];
		String description = inRowValues[kDefaultDescriptionColumnIndex];
		
		// Filtering happens after the id parses but before any record is built, so a rejected row
		// leaves nothing behind.
		if ((mAvailableNames != null) && (mAvailableNames.contains(name) == false))
			return false;
		
		
		ProjectInformation info = new ProjectInformation();
		info.SetProjectId(id);
		info.SetProjectName(name);
		info.SetProjectDescription(description);
		
		String creationDate = inRowValues[kDefaultCreationDate];
		// Each date column holds an integer day number; an empty or non-numeric value falls back
		// to -1 before being wrapped in a JulianDay.
		int creationValue = -1;
		try
		{
			creationValue = Integer.parseInt(creationDate);
		}
		catch (NumberFormatException ex1)
		{
		}
		info.SetCreationDate(new JulianDay(creationValue));
		
		String backupDate = inRowValues[kDefaultLastBackupDate];
		int backupValue = -1;
		try
		{
			backupValue = Integer.parseInt(backupDate);
		}
		catch (NumberFormatException ex1)
		{
		}
		info.SetLastBackupDate(new JulianDay(backupValue));
		
		String updateDate = inRowValues[kDefaultLastUpdateDate];
		int updateValue = -1;
		try
		{
			updateValue = Integer.parseInt(updateDate);
		}
		catch (NumberFormatException ex1)
		{
		}
		info.SetLastUpdateDate(new JulianDay(updateValue));
		
		
		String size = inRowValues[kDefaultProjectSize];
		long sizevalue = -1;
		try
		{
			sizevalue = Long.parseLong(size);
		}
		catch (NumberFormatException ex)
		{
		}
		info.SetSize( JulianDayCache.cachedLong(sizevalue) );
		
		// The same record is stored under its id as the forward key and under its name as the
		// reversed key, which lets both GetValue and GetValueReversed return it.
		PutKeyValue(id, info, name, info, true);
		
		return false;
	}
	
	public boolean IsValidProjectId(int inProjectId)
	{
		// True only for ids that map to a stored record; -1 always yields false through the check
		// in GetProjectName.
		return ( GetProjectName(inProjectId) != null );
	}
	public int GetProjectId(String name)
	{
		return GetIdForProjectName( name );
	}
	public Collection GetProjectsNames()
	{
		// Names are the reversed keys and ids the forward keys of the double table.
		return GetKeysReversed();
	}
	public Collection GetProjectsIds()
	{
		return GetKeys();
	}

	public String GetProjectDescription(int inId)
	{
		ProjectInformation info = (ProjectInformation) GetValue(Integer.valueOf(inId));
		if (info == null)
			return null;
		else
			return info.GetProjectDescription();
	}
	
	public String GetProjectName(int inId)
	{
		if (inId == -1) // inexistent project
			return null;
		ProjectInformation info = (ProjectInformation) GetValue(Integer.valueOf(inId));
		if (info == null)
			return null;
		else
			return info.GetProjectName();
	}
	
	public ProjectInformation GetProjectInfo(int inId)
	{
		return (ProjectInformation) GetValue(Integer.valueOf(inId));
	}
	
	public ProjectInformation GetProjectInfo(Integer inId)
	{
		return (ProjectInformation) GetValue(inId);
	}
	
	public int GetIdForProjectName(String inName)
	{
		ProjectInformation info = (ProjectInformation) GetValueReversed(inName);
		// -1 marks an unknown name, the same value used elsewhere for "no project".
		if (info == null)
			return -1;
		else
			return info.GetProjectId();
	}
	
	public boolean ContainsProjectName(String inProjectName)
	{
		if (inProjectName == null)
			return false;
		
		// A linear scan with equalsIgnoreCase, unlike GetIdForProjectName, which hands the name
		// straight to the reversed lookup; here "PROJ" matches a stored "Proj".
		Set keys = GetKeysReversed();
		Iterator it = keys.iterator();
		while (it.hasNext()) {
			String curProjectName = (String)it.next(); 
			if (inProjectName.equalsIgnoreCase(curProjectName))
				return true;
		}
		
		return false;
	}
	
}
