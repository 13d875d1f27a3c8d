/*
 * Shows the selected project's backups in a table that is borrowed from a RestoreDialog and placed
 * in a scroll pane, which is built once and then reused. refreshUI asks the manager for project
 * information of type 5. If it gets valid data, the backup list either fills the table for the
 * first time or replaces the rows of the existing model. Otherwise the table is emptied.
 */
package com.evdevel.ui.projectmanager;

import com.evdevel.ConfigurationException;
import com.evdevel.project.ProjectInformation;
import com.evdevel.ui.RestoreDialog;
import com.evdevel.util.LocalizedStrings;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JScrollPane;

public class BackupPanel extends ProjectInfoPanel
{
	/**
	 * The dialog is created without an owner and serves only as the source of the table pane and
	 * its data model.
	 */
	private RestoreDialog restoreDialog = new RestoreDialog(null);
	private JScrollPane scrollPane;
	
	/**
	 * Create a new BackupPanel instance
	 * @param manager the manager for this panel
	 */
	public BackupPanel(ProjectPanelManager manager)
	{
		super(manager);
	}

	/** 
	 * Override "super method" to populate the Component produced by this panel
	 */
	protected Component createComponent()
	{
		if (scrollPane == null)
			scrollPane = restoreDialog.createTablePane();
		return scrollPane;
	}
	
	/** 
	 * @see com.evdevel.ui.projectmanager.ProjectInfoPanel#getTitle()
	 */
	
	public String getTitle()
	{
		return LocalizedStrings.getString(resources, "backup.information");
	}

	/** 
	 * @see com.evdevel.ui.projectmanager.ProjectInfoPanel#refreshUI()
	 */	
	public void refreshUI() throws ConfigurationException
	{
		RestoreDialog.TableData tableData = restoreDialog.getTableData();
		
		ProjectInformation projectInfo = getProjectInformation(5);
		// A reset project or a changed database version is handled like missing data: the rows are
		// cleared rather than showing a stale list.
		if ( projectInfo != null && !projectInfo.IsReset() && !projectInfo.HasDBVersionChanged() )
		{
			ArrayList backupsList = projectInfo.GetBackups();
			// The first fill goes through populateTable. Later refreshes swap the data in place
			// and fire a change event so the visible table redraws.
			if (!restoreDialog.isLoaded())
				restoreDialog.populateTable(backupsList);
			else
			{
			    tableData.SetData(backupsList);				
				tableData.fireTableDataChanged();
			}
		}
		else
		{
			tableData.SetData(null);				
			tableData.fireTableDataChanged();
		}
	}
}
