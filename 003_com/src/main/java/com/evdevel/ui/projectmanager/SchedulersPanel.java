package com.evdevel.ui.projectmanager;

import com.evdevel.ConfigurationException;
import com.evdevel.event.InputChangedEvent;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectInformation;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.SchedulerDialog;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class SchedulersPanel extends ProjectInfoPanel
{
	private AbstractProject _project;
	private JPanel _panel;
	private SchedulerDialog _dialog;
	
	/**
	 * Create a new SchedulersPanel instance
	 * @param manager the manager for this panel
	 */
	public SchedulersPanel(ProjectPanelManager manager, AbstractProject project)
	{
		super(manager);
		_project = project;
	}

	/**
	 * Override the super method to create the content of the panel
	 */
	protected Component createComponent()
	{
		_panel = new JPanel(new BorderLayout());
		// The table pane comes from a SchedulerDialog built here, so _dialog is null until
		// getComponent() has run once.
		_dialog = new SchedulerDialog(_project, AbstractUserInterface.getInstance(), false, manager.getUI().getProjectResultSet());

		_panel.add(_dialog.createTablePane(), BorderLayout.CENTER);
		
		return _panel;
	}
	
	/** 
	 * Return the title for this panel
	 * @see com.evdevel.ui.projectmanager.ProjectInfoPanel#getTitle()
	 */
	public String getTitle()
	{
		return LocalizedStrings.getString(resources, "all.schedulers.dialog.title");
	}

	/**
	 * Update the UI and refresh it with the most recent project information
	 * @see com.evdevel.ui.projectmanager.ProjectInfoPanel#refreshUI()
	 */
	public void refreshUI() throws ConfigurationException
	{
		// The row is read before the table data is replaced, so the user's selection can be
		// restored after the reload.
		int selectedRow = _dialog.getTable().getSelectedRow();
		ProjectInformation projectInfo = getProjectInformation(8);
		
		if ( projectInfo != null && !projectInfo.IsReset() && !projectInfo.HasDBVersionChanged() )
		{
			_dialog.setTemplates(projectInfo.GetSchedulers());
			selectRow(selectedRow);
		}
		else
		{
			// A missing, reset or DB-version-changed project empties the table instead of showing
			// stale schedulers.
			_dialog.setTemplates(null);
			selectRow(selectedRow);
		}
	}
	
	private void selectRow(final int row)
	{
		// Table selection must happen on the event dispatch thread; off it, the call is queued
		// with invokeLater.
		if ( EventQueue.isDispatchThread() )
			_dialog.selectRow(row);
		
		else {
			Runnable refresh = new Runnable() {
				public void run()
				{
					_dialog.selectRow(row);
				}
			};
			
			SwingUtilities.invokeLater(refresh);
		}
	}
	
	/**
	 * Unlike the base class, this stores every event, including those whose project id is -2.
	 */
	public void inputChanged(InputChangedEvent event)
	{
		pendingEvent = event;
		
		if (isCurrent())
			refreshProjectInfo();
	}
}
