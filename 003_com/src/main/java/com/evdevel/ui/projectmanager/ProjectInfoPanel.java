package com.evdevel.ui.projectmanager;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.event.InputChangedEvent;
import com.evdevel.event.InputChangedListener;
import com.evdevel.project.ProjectInformation;

import java.awt.Component;
import java.awt.EventQueue;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.SwingUtilities;

public abstract class ProjectInfoPanel implements InputChangedListener
{
	private Component _component;
	protected ProjectPanelManager manager;
	protected static final ResourceBundle resources = AbstractApplication.getResourceBundle();
	protected InputChangedEvent pendingEvent;
	
	/**
	 * Create a new ProjectInfoPanel based on a manager (supplied to provide
	 * access to UI components and project information)
	 * @param manager the manager that creates this panel
	 */
	public ProjectInfoPanel(ProjectPanelManager manager)
	{
		this.manager = manager;
	}

	/**
	 * Return the Component that represents the content of this panel
	 * (creates it if necessary)
	 * @return the content of this panel saved in a Component
	 */
	public Component getComponent()
	{
		if ( _component == null )
		{
			_component = createComponent();
		}
		
		return _component;
	}
	
	/**
	 * Return true if this panel is the currently visible panel
	 * (use the manager to determine this)
	 * @return true if this panel is the currently visible panel 
	 */
	public boolean isCurrent()
	{
		// Identity with the manager's selected panel decides whether events refresh now or wait in
		// pendingEvent.
		return this.equals(manager.getSelectedPanel());
	}
	
	/**
	 * Call refresh if the event is "relevant"
	 * @param event input changed event 
	 * @see com.evdevel.event.InputChangedListener#inputChanged(InputChangedEvent)
	 */
	public void inputChanged(InputChangedEvent event)
	{
	    // -2 marks an event that must not trigger a refresh
	    if(getProjectId(event) == -2)
			return;
		
		// Events for hidden panels are kept; only the latest survives, and it is applied when
		// refreshProjectInfo runs on selection.
		pendingEvent = event;
		if ( isCurrent() )
			refreshProjectInfo();
	}

	public void refreshProjectInfo()
	{
		if ( pendingEvent == null )
			return;
		
		// The project info is reloaded with flag 0 before the UI refresh, so the cache holds fresh
		// data for refreshUI.
		int projectID = getProjectId(pendingEvent); 
		
		try
		{
			manager.getProjectInformation(projectID, 0);
		}
		catch (ConfigurationException ex)
		{
			manager.getUI().reportError(ex, "Failed getting project information for project ID: " + projectID + " when refreshing: ");
			// pendingEvent stays set on failure, so a later refreshProjectInfo call retries the
			// same event.
			return ;
		}
		
		// Cleared only after a successful load, so a failed refresh is not lost.
		pendingEvent = null;
		
		// Swing components may only be touched on the dispatch thread; other callers post the
		// refresh there.
		if ( EventQueue.isDispatchThread() )
		{
			try
			{
				refreshUI();
			}
			catch (ConfigurationException ex)
			{
				manager.getUI().reportError(ex, "Failed refreshing UI: ");
				return ;
			}
		}
		else
		{
			Runnable refresh = new Runnable() {
				public void run()
				{
					try
					{
						refreshUI();
					}
					catch (ConfigurationException ex)
					{
						manager.getUI().reportError(ex, "Failed refreshing UI: ");
						return ;
					}
				}
			};
			
			SwingUtilities.invokeLater(refresh);
		}
	}
	
	/**
	 * Return up-to-date project information of the type
	 * specified by infoType 
	 * @param infoType the type of the information required
	 * @return the current project information of type infoType
	 */
	public ProjectInformation getProjectInformation(int infoType) throws ConfigurationException
	{
		int projectID = manager.getUI().getSelectedId();
		return manager.getProjectInformation(projectID, infoType);
	}
	
	/** 
	 * Update the UI with the most recent information on the project (so that the panel will reflect the
	 * current status of the project)
	 * @throws ConfigurationException 
	 */	
	public abstract void refreshUI() throws ConfigurationException;
	
	/**
	 * Return the title for this panel 
	 * @return the title for this panel
	 */
	public abstract String getTitle();
	
	/**
	 * Subclasses should override this method to produce the Component to be displayed by this panel
	 * @return the Component containing the UI data for this panel
	 */
	protected abstract Component createComponent();

	/**
	 * Find the id of the project for this call
	 * @return the id of the project taken from the event, or -1 if there is none
	 */
	protected int getProjectId(InputChangedEvent event)
	{
	    if(event == null)
	        return -1;
		// Only the first value of the input is used, parsed as a decimal project id; a non-numeric
		// value throws NumberFormatException.
		Set set = event.GetInput().getKeys();
		int projectID = -1;
		if ( set != null && set.size() > 0 )
			projectID = Integer.parseInt((String)set.iterator().next());
		
		return projectID;
	}
}
