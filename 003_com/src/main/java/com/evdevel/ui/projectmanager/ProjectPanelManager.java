package com.evdevel.ui.projectmanager;

import com.evdevel.ConfigurationException;
import com.evdevel.project.ProjectInformation;

import java.awt.Cursor;
import java.util.HashMap;
import java.util.Vector;

/**
 * Project Panel manager is responsible for all "panels" containing project-related info
 * and caches the project information they display.
 */

public class ProjectPanelManager
{
	private ProjectManagerUI ui;
	/**
	 * Created lazily on the first getProjectInformation call, so every cache method must accept
	 * null.
	 */
	private HashMap cache;
	private Vector panels = new Vector();
	private int selectedIndex = -1;
	
	/**
	 * Create a new ProjectPanelManager instance based around the given UI
	 * @param ui the UI for this manager
	 */
	public ProjectPanelManager(ProjectManagerUI ui)
	{
		this.ui = ui;
	}
	
	/**
	 * Select a specified ProjectInfoPanel in this manager
	 * @param panel the panel to select
	 */
	public void selectPanel(ProjectInfoPanel panel)
	{
		selectIndex(panels.indexOf(panel));
	}
	
	/**
	 * Return the number of project info panels maintained by this manager
	 * @return the number of project info panels maintained by this manager
	 */
	public int getPanelCount()
	{
		return panels.size();
	}
	
	/**
	 * Return the panel at specified index in the list of project information panels 
	 * maintained by this manager
	 * @param index location of desired panel;
	 * @return the panel at location index
	 */
	public ProjectInfoPanel getPanel(int index)
	{
		// Vector.get signals a bad index with ArrayIndexOutOfBoundsException, mapped here to null,
		// so -1 or out-of-range gives no panel.
		try
		{
			return (ProjectInfoPanel)panels.get(index);
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
			return null;
		}
	}
	
	/**
	 * Select panel with number "index" among the panels in this manager,
	 * and display it   
	 * @param index number of panel to be selected
	 */
	public void selectIndex(int index)
	{
		// Out-of-range indexes, including -1 from selectPanel with an unknown panel, leave the
		// selection unchanged.
		if ( index < 0 || index >= panels.size() )
			return ;
        
		selectedIndex = index;
		
		ProjectInfoPanel panel = getSelectedPanel();
		if ( panel != null )
			ui.setTabComponent(selectedIndex, panel.getComponent());
	}
	
	/**
	 * Return the index of the currently selected panel in the manager
	 * @return the index of the currently selected panel in the manager
	 */
	public int getSelectedIndex()
	{
		return selectedIndex;
	}
	
	/**
	 * Return the currently selected panel in this manager
	 * @return the currently selected panel in this manager, or
	 * 	null if no panel selected
	 */
	public ProjectInfoPanel getSelectedPanel()
	{
		try
		{
			return (ProjectInfoPanel)panels.get(getSelectedIndex());
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
			return null;
		}
	}
	
	/**
	 * Clear the cached project information of this manager
	 */
	public void clearCache()
	{
		if ( cache != null )
			cache.clear();
	}

	/**
	 * Remove selected project information from the memory
	 */
	public void removeCachedIfPresent(Integer projectID)
	{
		// Both null ids and a missing cache are ignored.
		if ((projectID == null) || (cache == null))
			return;
		
		cache.remove(projectID);
	}
	
	/**
	 * Remove selected project information from the memory, if present
	 */
	public void removeCached(Integer projectID)
	{
		// A null id is passed to HashMap.remove, which accepts it as a key.
		if (cache == null)
			return;
		
		cache.remove(projectID);
	}
	
	/**
	 * Return a (refreshed) ProjectInformation instance representing the most recent information
	 * related to the project with ID projectID
	 * @param projectID the id of the project for which project info is required
	 * @param flag flag that specifies the type of project information
	 * @return an up-to-date ProjectInformation for project projectID
	 */
	public ProjectInformation getProjectInformation(int projectID, int flag) throws ConfigurationException
	{
		if ( cache == null )
			cache = new HashMap();
		
		Integer pID = new Integer(projectID);
		ProjectInformation projectInfo = (ProjectInformation)cache.get(pID);

		// A miss asks the UI to load from scratch; a hit passes the cached instance for the UI to
		// update.
		if ( projectInfo == null )
		{
			ui.getWindow().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			projectInfo = ui.getProjectInformation(projectID, flag, null);
			// Not reached if the load throws, so the wait cursor stays on after a
			// ConfigurationException.
			ui.getWindow().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			
			// A null result is never cached, so the next call retries the full load.
			if ( projectInfo == null )
				return null;
			cache.put(pID, projectInfo);
			return projectInfo;
		}
		else
		{
			ui.getWindow().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			projectInfo = ui.getProjectInformation(projectID, flag, projectInfo);
			cache.put(pID, projectInfo);
			ui.getWindow().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			return projectInfo;
		}
	}
	
	/**
	 * Add ProjectInfoPanel panel to the manager
	 * @param panel the panel to add to the manager
	 */
	public void addPanel(ProjectInfoPanel panel)
	{
		if ( panel == null )
			return ;
		
		panels.add(panel);
	}
	
	/**
	 * Remove ProjectInfoPanel panel from the manager (if present)
	 * @param panel the panel to remove from the manager
	 */
	public void removePanel(ProjectInfoPanel panel)
	{
		if ( panel == null )
			return ;
		
		panels.remove(panel);
	}
	
	public ProjectManagerUI getUI()
	{
		return ui;
	}
}
