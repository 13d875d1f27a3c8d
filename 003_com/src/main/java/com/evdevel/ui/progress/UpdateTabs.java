/*
 * Puts the project update, multiple update and history panels into one tabbed pane, at indexes 0,
 * 1 and 2, and routes refresh and preference calls to them. refresh reloads only what the selected
 * tab needs, and the busy flag records a tab change until a caller clears it.
 */
package com.evdevel.ui.progress;

import com.evdevel.AbstractApplication;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.project.AbstractProject;
import com.evdevel.util.LocalizedStrings;

import java.util.ArrayList;

import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class UpdateTabs
{
	/**
	 * Set on any tab change and by setBusy, and cleared only by clearBusy; this class never reads
	 * it itself.
	 */
	private boolean busy = false;
	private JTabbedPane tabbedPane;
	private ProjectUpdate projectTab;
	private MultiUpdate multiTab;
	private UpdateHistory historyTab;

	public UpdateTabs(AbstractProject project)
	{
		tabbedPane = new JTabbedPane();

		tabbedPane.add(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "prj.update"), projectTab = new ProjectUpdate(project));
		tabbedPane.add(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "multi.update"), multiTab = new MultiUpdate(project));
		tabbedPane.add(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "history"), historyTab = new UpdateHistory(project));

		tabbedPane.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				setBusy();
			}
		});
	}

	public JTabbedPane getTabbedPane()
	{
		return tabbedPane;
	}

	/**
	 * Synchronized so that two calls never run the project tab's merge at the same time. Tabs 0
	 * and 1 both refresh the project tab, since the multiple update tab is built from the list it
	 * returns; tab 2 reloads only the history.
	 */
	public synchronized void refresh(DatabaseAccess db)
	{
		int selected = tabbedPane.getSelectedIndex();
		if (selected != 2)
		{
			ArrayList updates = projectTab.Refresh(db);
			if (selected == 1)
			{
				multiTab.Refresh(db, updates);
			}
		}
		else
		{
			historyTab.Refresh(db);
		}
	}

	public void savePrefs()
	{
		projectTab.SavePrefs();
		multiTab.SavePrefs();
		historyTab.SavePrefs();
	}

	public void loadPrefs()
	{
		projectTab.LoadPrefs();
		multiTab.LoadPrefs();
		historyTab.LoadPrefs();
	}

	public boolean isBusy()
	{
		return busy;
	}

	public void clearBusy()
	{
		busy = false;
	}

	public void setBusy()
	{
		busy = true;
	}

	public int getSelectedTab()
	{
		return tabbedPane.getSelectedIndex();
	}

	/**
	 * Indexes outside 0 to 2 are ignored rather than passed to the tabbed pane.
	 */
	public void selectTab(int tabIndex)
	{
		if (tabIndex < 0 || tabIndex > 2)
		{
			return;
		}

		tabbedPane.setSelectedIndex(tabIndex);
	}
}
