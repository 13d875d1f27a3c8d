/*
 * Builds a two-row form that picks a date range and a position range for a ranking export and
 * writes each choice straight into the wizard's shared config. Each combo first restores its index
 * from the config, then gets its listener. Choosing the "custom" entry of either combo opens a
 * dialog: a time-range dialog for dates, or a low/high value dialog for positions. Each combo's
 * tooltip shows the custom range only while its custom entry is selected.
 */
package com.evdevel.awebrank.ui.reportmanager.exportrank;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reportmanager.FilterComboRenderer;
import com.evdevel.awebrank.ui.reportmanager.FormatOption;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.SimpleTimeRangeDialog;
import com.evdevel.ui.ValueInputDialog;
import com.evdevel.ui.wizard.WizardHost;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Messages;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class ExportRangePanel extends JPanel
{
	private JComboBox mPositionRange;
	private JComboBox mDateRange;
	private ResourceBundle mStrBundle = Application.GetResourceBundle();
	private WizardHost mStartWizard;
	private Project mProject;
	
	public ExportRangePanel(Project mProject, WizardHost mStartWizard)
	{
		this.mProject = mProject;
		this.mStartWizard = mStartWizard;
		BuildRangePanel();
	}
	
	/**
	 * Labels go in column 0 through g1 and combos in column 1 through g2. The weightx on g2 lets
	 * the combo column take the spare width. Both gridy values advance together so each label
	 * shares a row with its combo.
	 */
	private JPanel BuildRangePanel()
	{
		JPanel timePanel = this;
		timePanel.setLayout(new GridBagLayout());
		timePanel.setBorder(BorderFactory.createEmptyBorder());
		GridBagConstraints g1 = new GridBagConstraints();
		GridBagConstraints g2 = new GridBagConstraints();
		g2.gridy = 0;
		g1.gridy = 0;
		g1.gridx = 0;
		g1.anchor = GridBagConstraints.WEST;
		g1.insets = g2.insets = new Insets(4, 4, 4, 4);
		g2.anchor = GridBagConstraints.WEST;
		g2.weightx = 2;
		g2.gridx = 1;
		timePanel.add(new JLabel(Messages.getString(mStrBundle,"pref.tab.timerange") + ":"),g1);
		BuildDateRangeCombo();	
		timePanel.add(mDateRange, g2);
		g1.gridy++;
		g2.gridy++;
		timePanel.add(new JLabel(Messages.getString(mStrBundle,"maximum.value") + ":"),g1);
		BuildPositionRangeCombo();	
		timePanel.add(mPositionRange, g2);		
		// Replaces the empty border set above, so the titled border is the one shown.
		timePanel.setBorder(BorderFactory.createTitledBorder(Messages.getString(mStrBundle, "chart.date")));
		return timePanel;
	}	
	
	
    private void InputCustomValues(int low,int high)
    {
    	int newLow = low;
    	int newHigh = high;
    	
    	ValueInputDialog dlg = new ValueInputDialog(low,high,AbstractUserInterface.getMainFrame());
    	// A result code of 2 leaves the config and tooltip unchanged.
    	if (dlg.getResult() == 2)
    	{
	    	return;	    		    	
    	}
    	String lowString = dlg.getLowValue();
    	String highString = dlg.getHighValue();
    	try
    	{
	    	// Low is parsed first, so if only the high text fails, the new low is kept with the
	    	// previous high.
	    	newLow = Integer.parseInt(lowString);
	    	newHigh = Integer.parseInt(highString);
    	}
    	catch (Exception ex)
    	{
    		//unparsable input keeps the previous values
    	}

    	// Equal values fail as well; for example 5 and 5 triggers the warning. The dialog then
    	// reopens, seeded with the rejected values, until valid input or a result code of 2 ends
    	// it.
    	if (!(newLow < newHigh))
    	{
    		JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(), Messages.getString(Application.GetResourceBundle(),"min.max.constraint"));
    		InputCustomValues(newLow,newHigh);
    		return;
    	}
    	
    	// Because low < high holds here, this check can only fail when low is negative.
    	if ((newLow < 0) || (newHigh < 0))
    	{
    		JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(), Messages.getString(Application.GetResourceBundle(),"min.max.constraint1"));
    		InputCustomValues(newLow,newHigh);
    		return;    		
    	}
    	
    	mStartWizard.getConfig().setLowerBound(newLow);
    	mStartWizard.getConfig().setUpperBound(newHigh);
    	SetValueRangeTooltip(newLow,newHigh);
    }
    
	private void BuildPositionRangeCombo()
	{
		mPositionRange = new JComboBox();
		int ranges[] = mStartWizard.getConfig().getPositionRanges(); 
		
		// Each configured range becomes an option whose value is the range itself and whose label
		// comes from the config.
		for (int i=0;i<ranges.length;i++)
		{
			FormatOption option = new FormatOption(ranges[i],mStartWizard.getConfig().getPositionRangeName(ranges[i]),null);
			mPositionRange.addItem(option);
		}
		// The custom entry is always last and carries the value -1 that the listener and tooltip
		// check for.
		FormatOption custom = new FormatOption(-1,Messages.getString(Application.GetResourceBundle(),"timerange.custom"),null);
		mPositionRange.addItem(custom);
		// The index is restored before the listener is attached, so restoring it opens no dialog
		// and does not change the bounds. The tooltip is set after it because SetValueRangeTooltip
		// reads the selected item.
		mPositionRange.setSelectedIndex(mStartWizard.getConfig().getPositionRangeIndex());
		SetValueRangeTooltip(mStartWizard.getConfig().getLowerBound(), mStartWizard.getConfig().getUpperBound());
		mPositionRange.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				mStartWizard.getConfig().setPositionRangeIndex(mPositionRange.getSelectedIndex());
				int selectedValue = ((FormatOption)mPositionRange.getSelectedItem()).getValue();
				switch(selectedValue)
				{
					case -1:
						InputCustomValues(mStartWizard.getConfig().getLowerBound(),mStartWizard.getConfig().getUpperBound());
						break;
					// A value of 0 stores bounds 0..0. Any other value v stores 1..v; for example
					// 10 gives bounds 1 to 10.
					case 0:
						mStartWizard.getConfig().setLowerBound(0);
						mStartWizard.getConfig().setUpperBound(0);				
						break;
					default:
						mStartWizard.getConfig().setLowerBound(1);
						mStartWizard.getConfig().setUpperBound(selectedValue);	
						break;
				}
			}
		});
		mPositionRange.setRenderer(new FilterComboRenderer());		
	}
	
	private void SetValueRangeTooltip(int low, int high)
	{
		// Only the custom entry gets a tooltip, such as "1 - 50" for bounds 1 and 50.
		if (((FormatOption)mPositionRange.getSelectedItem()).getValue() != -1)
		{
			mPositionRange.setToolTipText(null);			
		}
		else
		{
			mPositionRange.setToolTipText(low + " - " + high);
		}		
	}
	
	private void BuildDateRangeCombo()
	{
		mDateRange = new JComboBox();
		// The order of these entries matters: the stored config index maps to them by position,
		// and index 6 must stay the custom entry.
		mDateRange.addItem(Messages.getString(Application.GetResourceBundle(), "timerange.all"));
		mDateRange.addItem(Messages.getString(Application.GetResourceBundle(), "timerange.week"));
		mDateRange.addItem(Messages.getString(Application.GetResourceBundle(), "timerange.month"));
		mDateRange.addItem(Messages.getString(Application.GetResourceBundle(), "timerange.3month"));
		mDateRange.addItem(Messages.getString(Application.GetResourceBundle(), "timerange.6month"));
		mDateRange.addItem(Messages.getString(Application.GetResourceBundle(), "timerange.year"));
		mDateRange.addItem(Messages.getString(Application.GetResourceBundle(), "timerange.custom"));
		mDateRange.addItem(Messages.getString("last.upd"));
		mDateRange.setSelectedIndex(mStartWizard.getConfig().getDateRangeIndex());
		int start = mStartWizard.getConfig().getRangeStart();
		int stop = mStartWizard.getConfig().getRangeStop();
		// index 6 is the custom time range entry
		SetRangeTooltip(mDateRange.getSelectedIndex() == 6, start==-1?0:start, stop==-1?0:stop);
		mDateRange.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The index is stored before the range is re-read below, so the tooltip reflects
				// the new choice.
				mStartWizard.getConfig().setDateRangeIndex(mDateRange.getSelectedIndex());
				if (mDateRange.getSelectedIndex() == 6)
				{
					int start = mStartWizard.getConfig().getCustomStart();
					int stop = mStartWizard.getConfig().getCustomStop();
					SimpleTimeRangeDialog dlg = new SimpleTimeRangeDialog(mProject,UserInterface.getMainFrame(), AbstractApplication.GetResourceBundle(),UserInterface.getHelpDialog(), start, stop);
					dlg.ShowDialog(UserInterface.getMainFrame());
					// The dialog's start and stop are stored whenever the custom entry is chosen,
					// whatever way the dialog was closed.
					mStartWizard.getConfig().setCustomStart(dlg.GetStart());
					mStartWizard.getConfig().setCustomStop(dlg.GetStop());
				} 
				int start = mStartWizard.getConfig().getRangeStart();
				int stop = mStartWizard.getConfig().getRangeStop();				
				SetRangeTooltip(mDateRange.getSelectedIndex() == 6,start==-1?0:start, stop==-1?0:stop);
			}			
		});
	}
	
	private void SetRangeTooltip(boolean isVisible, int start, int stop)
	{
		if ( isVisible )
		{
			// Values of 0 or less show the localized beginning and today texts. Positive values
			// are read as Julian day numbers, converted to Gregorian dates and formatted with the
			// application's date formatter.
			String start_d = (start <=0) ? Messages.getString(Application.GetResourceBundle(), "backup.beginning") : Application.GetDateFormatter().formatDate(new JulianDay(start).GetGregorianDate());
			String stop_d = (stop <=0) ? Messages.getString(Application.GetResourceBundle(), "backup.today") : Application.GetDateFormatter().formatDate(new JulianDay(stop).GetGregorianDate());
			mDateRange.setToolTipText( start_d + " - " + stop_d);
		}
		else
		{
			mDateRange.setToolTipText(null);
		}
	}
	
	
	
}
