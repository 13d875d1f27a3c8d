/*
 * Builds named project lists from rows of list id, list name, project id and order index, keyed by
 * list id. Each row adds one project to its list and creates the list the first time its id
 * appears. The project details come from the ProjectResultSet passed to SetProjectResultSet.
 * ClearMissingProjects later drops elements whose names that set no longer holds.
 */
package com.evdevel.resultset;

import com.evdevel.AbstractApplication;
import com.evdevel.data.ProjectList;
import com.evdevel.project.ProjectInformation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;

public class ProjectListResultSet extends HashtableResultSet
{
	public static final long serialVersionUID = 1111111L;
	private static final int kDefaultProjectListIdColumnIndex = 0;
	private static final int kDefaultProjectListNameColumnIndex = 1;
	private static final int kDefaultProjectIdColumnIndex = 2;
	private static final int kDefaultIndexOrderIndex = 3;
	
	/**
	 * Source of project details for AddNewRow and of current names for ClearMissingProjects; it is
	 * null until SetProjectResultSet is called.
	 */
	private ProjectResultSet mProjectResultSet;
	
	public ProjectListResultSet()
	{
		super(new int[] {kDefaultProjectListIdColumnIndex, -1, kDefaultProjectListNameColumnIndex});
	}

	public void SetProjectResultSet(ProjectResultSet projectResultSet)
	{
		mProjectResultSet = projectResultSet;
	}
	
	protected boolean AddNewRow(String[] inRowValues)
	{
		ProjectList list = null;
		Integer listId = null;
		try
		{
			listId = Integer.valueOf(inRowValues[kDefaultProjectListIdColumnIndex]);
		}
		catch (Exception ex)
		{
			// Ignore it
			AbstractApplication.log(Level.INFO, "Could not retrieve projectlistid", ex);
			return false;
		}
		
		// look for the project list
		list = (ProjectList) GetValue(listId);
		// The list is created and stored before the project is checked, so a list whose rows all
		// name project -1 or unknown ids still appears, empty.
		if (list == null)
		{
			list = new ProjectList(inRowValues[kDefaultProjectListNameColumnIndex], listId, new HashSet());
			PutKeyValue(listId, list);
		}
		Integer projectId = Integer.valueOf(inRowValues[kDefaultProjectIdColumnIndex]);
		ProjectInformation projectInformation = null;
		// A project id of -1 means the row carries no project, so the lookup is skipped.
		if (projectId.intValue() != -1)
			projectInformation = mProjectResultSet.GetProjectInfo(projectId.intValue());
		if (projectInformation == null)
			return false;
		
		Integer indexOrder = Integer.valueOf( inRowValues[kDefaultIndexOrderIndex] );
		list.AddProject( new ProjectListElement(projectInformation, indexOrder.intValue()) );

		return false;
	}
	
	public void ClearMissingProjects()
	{
		Set keys = GetKeys();
		Iterator itKeys = keys.iterator();
		while (itKeys.hasNext())
		{
			Integer key = (Integer) itKeys.next();
			ProjectList list = (ProjectList) GetValue(key);
			ArrayList list2 = list.GetProjects();
			
			// Looping over a copy keeps indices stable while elements are removed from the live
			// list, which would otherwise shift later elements down and skip them.
			ArrayList stableList = new ArrayList();
			if (list2 != null)
				stableList.addAll(list2);
			
			for (int iter=0; iter<stableList.size(); iter++)
			{
				ProjectListElement element = (ProjectListElement) stableList.get(iter);
				// The match ignores case, so an element named "alpha" stays when the set holds
				// "Alpha".
				boolean isProjectAlive = mProjectResultSet.ContainsProjectName(element.GetProjectInformation().GetProjectName());
				
				if (isProjectAlive == false)
				{
					list2.remove(element);
				}
			}
		}
	}
}
