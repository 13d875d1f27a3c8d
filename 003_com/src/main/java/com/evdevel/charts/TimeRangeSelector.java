/*
 * Shows a labeled combo of seven time ranges and turns the chosen entry into start and end day
 * values for the AbstractRangeFilterPanel controller. Entries 0 to 5 map to fixed values, while
 * entry 6 (custom) reads both values from the controller after handing it a TimeRangeDialog that
 * the constructor builds once. Each user choice calls setDayRange and then onRangeReset.
 * setSelectionFromDays maps day values back to an entry without notifying the controller.
 */
package com.evdevel.charts;

import com.evdevel.AbstractApplication;
import com.evdevel.project.AbstractProject;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.TimeRangeDialog;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedDateFormats;
import com.evdevel.util.LocalizedStrings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
*  Class implements a panel with UI which controls displayed report time range.
 */
public class TimeRangeSelector implements ActionListener
{
	private final AbstractRangeFilterPanel controller;
	private final ResourceBundle bundle;
	private JComboBox rangeCombo;
	private JPanel panel;
	private TimeRangeDialog rangeDialog;
	private AbstractProject project;
	/**
	 * Last entry applied to the controller; a canceled custom choice falls back to it.
	 */
	private int lastIndex = 0;
	
	/**
	 * startDays is used as the initial combo index (0 to 6), and it is set before the listener is
	 * attached, so construction applies no range.
	 */
	public TimeRangeSelector(AbstractProject project, AbstractRangeFilterPanel controller, int startDays)
	{
		this.project = project;
		this.controller = controller;

		bundle = AbstractApplication.getResourceBundle();

		rangeCombo = new JCombo();

	  panel = new JPanel(new GridBagLayout());
	  GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(1, 2, 2, 2);

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.NONE;
	  panel.add(new JLabel(LocalizedStrings.getString(bundle, "pref.tab.timerange") + ":"), gbc);
	  gbc.gridx = 1;
	  panel.add(rangeCombo, gbc);

	  // Item order is the index scheme shared by getStartDays, getEndDays, setSelectionFromDays
	  // and the tooltip code.
	  rangeCombo.addItem(LocalizedStrings.getString(bundle, "timerange.all"));
	  rangeCombo.addItem(LocalizedStrings.getString(bundle, "timerange.week"));
	  rangeCombo.addItem(LocalizedStrings.getString(bundle, "timerange.month"));
	  rangeCombo.addItem(LocalizedStrings.getString(bundle, "timerange.3month"));
	  rangeCombo.addItem(LocalizedStrings.getString(bundle, "timerange.6month"));
	  rangeCombo.addItem(LocalizedStrings.getString(bundle, "timerange.year"));
	  rangeCombo.addItem(LocalizedStrings.getString(bundle, "timerange.custom"));
	  rangeCombo.setSelectedIndex(startDays);
	  rangeCombo.addActionListener(this);
	  panel.addMouseMotionListener(new MouseMotionListener()
	  {
		  public void mouseDragged(MouseEvent e)
		  {
		  }
 		  // Rebuilds the combo tooltip on every mouse move over the panel; for presets 1 to 5, s
 		  // stays null, so no tooltip is shown.
 		  public void mouseMoved(MouseEvent e)
 		  {
 			String s = null;
 			if(rangeCombo.getSelectedIndex() == 0)
 				s = LocalizedStrings.getString(bundle, "timerange.all");
 			else if(rangeCombo.getSelectedIndex() == 6)
 		  	{
				String sBegin = null;
				// Custom values are read as Julian day numbers with 0 meaning an open start or
				// end, so a start and an end that are both set give "start - end".
				if(getStartDays() == 0)
					sBegin = LocalizedStrings.getString(bundle, "backup.beginning");
				else
				{
					LocalizedDateFormats formatter = new LocalizedDateFormats(AbstractApplication.GetApplicationStorage());
					s = formatter.formatWithDateFormat(new JulianDay(getStartDays()).GetGregorianDate());
					sBegin = s + " - ";
				}
				if(getEndDays() == 0)
 				{
					s = LocalizedStrings.getString(bundle, "backup.today");
					s = sBegin + s;
 				}
 				else
 				{
					LocalizedDateFormats formatter = new LocalizedDateFormats(AbstractApplication.GetApplicationStorage());
					s = formatter.formatWithDateFormat(new JulianDay(getEndDays()).GetGregorianDate());
					s = sBegin + s;
 				}
 			}
 			rangeCombo.setToolTipText(s);
		  }
	  });

		rangeDialog = new TimeRangeDialog(project, AbstractUserInterface.getMainFrame(), 
			AbstractApplication.getResourceBundle(), null, controller);
	}

    public void actionPerformed(ActionEvent e)
    {
	    int index = rangeCombo.getSelectedIndex();
	    if(index == 6)
	    {
		    controller.setTimeRangeDialog(rangeDialog);
		    // On cancel the combo returns to the previously applied entry and the custom range is
		    // not applied.
		    if(rangeDialog.IsCanceled())
		    {
			    rangeCombo.setSelectedIndex(lastIndex);
			    return;
		    }
	    }
	    controller.setDayRange(getStartDays(), getEndDays(), true, true);
	    lastIndex = index;
	    controller.onRangeReset();
    }

	public JPanel getPanel()
	{
		return panel;
	}

	/**
	 * Only the start value identifies a preset, so (-90, anything) selects entry 3; start 0 with
	 * end -1 or 0 selects all; any other pair selects custom.
	 */
	public void setSelectionFromDays(int startDay, int endDay)
	{
		if(startDay == -7)
		    lastIndex = 1;
		else if(startDay == -30)
		    lastIndex = 2;
		else if(startDay == -90)
		    lastIndex = 3;
		else if(startDay == -180)
		    lastIndex = 4;
		else if(startDay == -365)
		    lastIndex = 5;
		else if(startDay == 0 && (endDay == -1 || endDay == 0))
			lastIndex = 0;
		else
		    lastIndex = 6;
		// Detached so the programmatic selection fires no action event that would push the range
		// back to the controller.
		rangeCombo.removeActionListener(this);
		rangeCombo.setSelectedIndex(lastIndex);
		rangeCombo.addActionListener(this);
	}

	/**
	 * Example: the month entry gives -30 here and 0 from getEndDays; an unexpected index such as
	 * -1 falls back to 0.
	 */
	public int getStartDays()
	{
		int index = rangeCombo.getSelectedIndex();
		switch (index)
		{
			case 0:		return 0;
		    case 1:		return -7;
		    case 2:		return -30;
		    case 3:		return -90;
		    case 4:		return -180;
			case 5:		return -365;
		    case 6:		return controller.getStartDate();
		}

		return 0;
	}

	public int getEndDays()
	{
		int index = rangeCombo.getSelectedIndex();
		switch (index)
		{
			case 0:		return -1;
		    case 1:
		    case 2:
		    case 3:
		    case 4:
		    case 5:		return 0;
		    case 6:		return controller.getEndDate();
		}
		return -1;
	}

	public int getSelectedIndex()
	{
		return rangeCombo.getSelectedIndex();
	}

	/**
	 * The argument is a combo index despite its name, and the listener stays attached, so this
	 * applies the range like a user selection.
	 */
	public void setSelectedIndex(int startDays)
	{
		rangeCombo.setSelectedIndex(startDays);
	}

	public int getItemCount()
	{
		return rangeCombo.getItemCount();
	}

}
