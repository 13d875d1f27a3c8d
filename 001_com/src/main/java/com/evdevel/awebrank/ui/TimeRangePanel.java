/*
 * Offers a combo box of time ranges (all, week, month, year, custom) that drives the project's
 * time range. Presets are encoded as a start value of 0, -7, -30 or -365 with a stop of 0, and the
 * custom entry reads its start and stop from user preferences. Every selection change writes the
 * range to the project and refreshes the time rank report. onProjectClosed restores the range
 * saved for the project and selects the matching entry.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectListener;
import com.evdevel.awebrank.searchengine.Query;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class TimeRangePanel implements ProjectListener, ItemListener
{
    private final Project project;
    private final UserInterface ui;
    
    private final ResourceBundle bundle;

    private JComboBox rangeCombo;
    private JPanel panel;

    public TimeRangePanel(UserInterface ui, Project project, ResourceBundle bundle)
    {
        this.project = project;
        this.ui = ui;
        this.bundle = bundle;
        
        rangeCombo = new JComboBox();
        panel = new JPanel();
        
        rangeCombo = new JComboBox();
        panel = new JPanel(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.gridx = 0;
        gc.gridy = 0;
        gc.insets = new Insets(2,2,2,2);
        
        JLabel label = new JLabel(this.bundle.getString("timerange.title"));
        panel.add(label, gc);
        
        gc.gridx = 1;
        panel.add(rangeCombo, gc);

        // The listener is added before the items, so adding the first item, which selects it,
        // already fires itemStateChanged and sets the project to the "all" range.
        rangeCombo.addItemListener(this);
        rangeCombo.addItem(this.bundle.getString("timerange.all"));
        rangeCombo.addItem(this.bundle.getString("timerange.week"));
        rangeCombo.addItem(this.bundle.getString("timerange.month"));
        rangeCombo.addItem(this.bundle.getString("timerange.year"));
        rangeCombo.addItem(this.bundle.getString("timerange.custom"));
        
        onProjectClosed(project);
        this.project.AddProjectObserver(this);
    }

    public void itemStateChanged(ItemEvent e)
    {
        // A combo change fires one event for the deselected item and one for the selected item, so
        // each change sets the range and refreshes the report twice.
        project.SetTimeRange(getTimeRangeStart(), getTimeRangeStop());
        ui.RefreshTimeRankReport();
    }

    public JPanel getPanel()
    {
        return panel;
    }

    /**
     * Maps a start value back to a row. 0, -7, -30 and -365 pick the presets and any positive
     * start picks custom. Other non-positive values leave the selection unchanged, and endDate is
     * not consulted.
     */
    public void selectTimeRange(long beginDate, long endDate)
    {
        if (beginDate <= 0)
        {
            switch ((int) beginDate)
            {
                case 0:
                    rangeCombo.setSelectedIndex(0);
                    return;
                case -7:
                    rangeCombo.setSelectedIndex(1);
                    return;
                case -30:
                    rangeCombo.setSelectedIndex(2);
                    return;
                case -365:
                    rangeCombo.setSelectedIndex(3);
                    return;
            }
        }
        else
        {
            rangeCombo.setSelectedIndex(4);
        }
    }

    public long getTimeRangeStart()
    {
        // The row index order must match the addItem order in the constructor.
        switch (rangeCombo.getSelectedIndex())
        {
            case 0:
                return 0;
            case 1:
                return -7;
            case 2:
                return -30;
            case 3:
                return -365;
            case 4:
                // Custom bounds come from the UserInterface package node under their own keys,
                // with -7 and 0 as defaults.
                Preferences prefs = Preferences.userNodeForPackage(UserInterface.class);
                return prefs.getLong("CustomTimeRangeStart", -7);
        }
        return 0;
    }

    public long getTimeRangeStop()
    {
        switch (rangeCombo.getSelectedIndex())
        {
            case 0:
                return 0;
            case 1:
                return 0;
            case 2:
                return 0;
            case 3:
                return 0;
            case 4:
                Preferences prefs = Preferences.userNodeForPackage(UserInterface.class);
                return prefs.getLong("CustomTimeRangeStop", 0);
        }
        return 0;
    }

	public void onProjectCreated(Project project) 
	{		
	}

	public void onProjectClosed(Project project)
	{
		// Reads TimeRangeStart and TimeRangeStop from the project's own preference node,
		// defaulting both to 0. node() creates that node if it does not exist.
		Preferences prefs = Preferences.userNodeForPackage(this.project.getClass()).node(this.project.GetName());	            	
    	long timeRangeStart = prefs.getLong("TimeRangeStart", 0);
    	long timeRangeStop = prefs.getLong("TimeRangeStop", 0);
    	// Set explicitly because selecting a row that is already selected fires no item event, so
    	// selectTimeRange alone would not update the project.
    	this.project.SetTimeRange(timeRangeStart, timeRangeStop);
    	selectTimeRange(timeRangeStart, timeRangeStop);
	}

	public void onProjectChanged(Project project)
	{		
	}

	public void onProjectPathChanged(Project project, String path) 
	{		
	}
	
	public void onQueryChanged(Project project, Query query)
	{		
	}
	
	public void onListChanged(Project project, ArrayList lst)
	{		
	}
}
