/*
 * Builds a two-row panel where the user picks an export date range and a value range, writing each
 * choice straight into the preferences of the wizard given to the constructor. The date combo
 * stores its selected index as the chart time range, and its custom entry opens a time range
 * dialog. The value combo stores its index as the chart position range and turns the chosen entry
 * into a chart minimum and maximum. Both combos start from the stored preferences. Each shows a
 * tooltip with its bounds only while its custom entry is selected.
 */
package com.evdevel.awebrank.ui.reportmanager.exportrank;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reportmanager.FilterComboRenderer;
import com.evdevel.awebrank.ui.reportmanager.ReportTypeItem;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.LongRangeDialog;
import com.evdevel.ui.SimpleTimeRangeDialog;
import com.evdevel.ui.wizard.ReportWizardBase;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;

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
	private JComboBox		  			mPositionRange;
	private JComboBox		  			mDateRange;
	private ResourceBundle				mStrBundle = Application.getResourceBundle();
	private ReportWizardBase			mStartWizard;
	private Project                     mProject;
	public ExportRangePanel(Project project, ReportWizardBase wizardBase)
	{
      mProject = project;
      mStartWizard = wizardBase;
	  // Runs after both fields are set, since building the combos reads the wizard's preferences
	  // and the project is later passed to the time range dialog.
	  BuildRangePanel();
	}

	private  JPanel BuildRangePanel()
	{
		JPanel rangePanel = this;
		rangePanel.setLayout(new GridBagLayout());
		rangePanel.setBorder(BorderFactory.createEmptyBorder());

		// Two constraint objects share one Insets instance. The first places labels in column 0,
		// and the second places combos in column 1 with horizontal weight so they take the spare
		// width. Each row raises both gridy values together.
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridy = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = gridBagConstraints1.insets = new Insets(4, 4, 4, 4);
		gridBagConstraints1.anchor = GridBagConstraints.WEST;
		gridBagConstraints1.weightx = 2;
		gridBagConstraints1.gridx = 1;

		rangePanel.add(new JLabel(LocalizedStrings.getString(mStrBundle, "pref.tab.timerange") + ":"), gridBagConstraints);
		// mDateRange stays null until this call, so it must come before the add.
		BuildDateRangeCombo();
		rangePanel.add(mDateRange, gridBagConstraints1);
		gridBagConstraints.gridy++;
		gridBagConstraints1.gridy++;

		rangePanel.add(new JLabel(LocalizedStrings.getString(mStrBundle, "maximum.value") + ":"), gridBagConstraints);
		BuildPositionRangeCombo();
		rangePanel.add(mPositionRange, gridBagConstraints1);
		rangePanel.setBorder(BorderFactory.createTitledBorder(LocalizedStrings.getString(mStrBundle, "date")));
		return rangePanel;
	}


	/**
	 * Shows a min/max dialog prefilled with the given bounds and stores the entered pair as chart
	 * min and max; cancel leaves the preferences as they were. If a text fails to parse, it and
	 * any value after it keep their prefilled numbers. An invalid pair reopens the dialog through
	 * recursion, prefilled with what was entered. For example, entering 10 and 5 fails min < max
	 * and reopens with 10 and 5, and equal values are rejected the same way.
	 */
	private void InputCustomValues(int minValue, int maxValue)
	{
	 LongRangeDialog longRangeDialog = new LongRangeDialog(minValue, maxValue, AbstractUserInterface.getMainFrame());
	 if(longRangeDialog.getResult() == JOptionPane.CANCEL_OPTION)
	   return;
	 int minVal = minValue;
	 int maxVal = maxValue;
	 String minStr = longRangeDialog.getMinValue();
	 String maxStr = longRangeDialog.getMaxValue();
	 try
	 {
	  minVal = Integer.parseInt(minStr);
	  maxVal = Integer.parseInt(maxStr);
	 }
	 catch (Exception exception){}

	 if(minVal >=  maxVal )
	 {
	  JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(), LocalizedStrings.getString(Application.getResourceBundle(),"min.max.constraint"));
	  InputCustomValues(minVal, maxVal);
	  return;
	 }
	 if(minVal < 0  || maxVal < 0)
	 {
	  JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(), LocalizedStrings.getString(Application.getResourceBundle(),"min.max.constraint1"));  
	  InputCustomValues(minVal, maxVal);
      return;
	 }

	 mStartWizard.getPreferences().setChartMin(minVal);
	 mStartWizard.getPreferences().setChartMax(maxVal);
	 SetValueRangeTooltip(minVal, maxVal);
	}

   /**
    * Adds one entry per selected id in the preferences, each labelled by its display label and
    * typed by the id. A custom entry typed -1 goes last.
    */
   private void BuildPositionRangeCombo()
   {
	mPositionRange = new JCombo();
	ReportTypeItem reportTypeItem;
	int[] selectedIds = mStartWizard.getPreferences().getSelectedIds();
	for(int i=0; i<selectedIds.length; i++)
	{
	   reportTypeItem = new ReportTypeItem(selectedIds[i], mStartWizard.getPreferences().getDisplayLabel(selectedIds[i]), null);
	   mPositionRange.addItem(reportTypeItem);
	}

	reportTypeItem =  new ReportTypeItem(-1, LocalizedStrings.getString(Application.getResourceBundle(),"timerange.custom"), null);
    mPositionRange.addItem(reportTypeItem);                
    // The stored index is applied before the listener is attached, so building the panel neither
    // rewrites preferences nor opens the custom dialog. The tooltip comes after because it reads
    // the selected item.
    mPositionRange.setSelectedIndex(mStartWizard.getPreferences().getChartPosRange());
	SetValueRangeTooltip(mStartWizard.getPreferences().getChartMin(), mStartWizard.getPreferences().getChartMax());
	mPositionRange.addActionListener(new ActionListener()
	{
	  public void actionPerformed(ActionEvent e)
	  {
		// The index is stored first, so it is kept even when the custom dialog is then cancelled.
		mStartWizard.getPreferences().setChartPosRange(mPositionRange.getSelectedIndex());
		int selectedId = ((ReportTypeItem)mPositionRange.getSelectedItem()).getType();
		// The item's type decides the bounds. -1 asks for custom values, 0 stores 0 and 0, and any
		// other id n stores 1 to n, so an entry typed 50 gives min 1 and max 50.
		switch(selectedId)
		{
		case (-1):{
				   InputCustomValues(mStartWizard.getPreferences().getChartMin(), mStartWizard.getPreferences().getChartMax());
		}break;
		case 0: {
				  mStartWizard.getPreferences().setChartMin(0);
				  mStartWizard.getPreferences().setChartMax(0);
		}break;
		 default:{
					mStartWizard.getPreferences().setChartMin(1);
					mStartWizard.getPreferences().setChartMax(selectedId);
		}break;
		}
		
	  }
	});
	mPositionRange.setRenderer(new FilterComboRenderer());
   }

   private void SetValueRangeTooltip(int minValue, int maxValue)
   {
	  if(((ReportTypeItem)mPositionRange.getSelectedItem()).getType() != -1)
	  {
		mPositionRange.setToolTipText(null);
	  }
	  else
	  mPositionRange.setToolTipText(minValue + " - " + maxValue);
   }

   /**
    * The selected index is what goes into the preferences, so this fixed order defines stored
    * values, with index 6 meaning the custom range. Reordering entries changes what saved indexes
    * mean.
    */
   private void BuildDateRangeCombo()
   {
	mDateRange = new JCombo();
	mDateRange.addItem(LocalizedStrings.getString(Application.getResourceBundle(), "timerange.all"));
	mDateRange.addItem(LocalizedStrings.getString(Application.getResourceBundle(), "timerange.week"));
	mDateRange.addItem(LocalizedStrings.getString(Application.getResourceBundle(), "timerange.month"));
	mDateRange.addItem(LocalizedStrings.getString(Application.getResourceBundle(), "timerange.3month"));
	mDateRange.addItem(LocalizedStrings.getString(Application.getResourceBundle(), "timerange.6month"));
	mDateRange.addItem(LocalizedStrings.getString(Application.getResourceBundle(), "timerange.year"));
	mDateRange.addItem(LocalizedStrings.getString(Application.getResourceBundle(), "timerange.custom"));
	mDateRange.addItem(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "last.upd"));

	mDateRange.setSelectedIndex(mStartWizard.getPreferences().getChartTimeRange());

	int fromDate = mStartWizard.getPreferences().getChartFromDate();
	int toDate = mStartWizard.getPreferences().getChartToDate();
	// A stored -1 for either bound becomes 0, which the tooltip shows as the localized beginning
	// or today text.
	SetRangeTooltip(mDateRange.getSelectedIndex() == 6, fromDate == -1 ? 0 : fromDate, toDate == -1 ? 0 : toDate );


	mDateRange.addActionListener(new ActionListener()
	{
	 public void actionPerformed(ActionEvent e)
	 {
	  mStartWizard.getPreferences().setChartTimeRange(mDateRange.getSelectedIndex());
	  // Only the custom entry opens the dialog, prefilled with the stored chart start and stop.
	  // Its results are written back after it closes.
	  if (mDateRange.getSelectedIndex() == 6)
	  {
		int startDay = mStartWizard.getPreferences().getChartStart();
		int endDay = mStartWizard.getPreferences().getChartStop();
		SimpleTimeRangeDialog simpleTimeRangeDialog = new SimpleTimeRangeDialog(mProject, UserInterface.getMainFrame(),
																AbstractApplication.getResourceBundle(),
																UserInterface.getHelpDialog(),
																startDay, endDay);
		simpleTimeRangeDialog.ShowDialog(UserInterface.getMainFrame());
		mStartWizard.getPreferences().setChartStart(simpleTimeRangeDialog.GetStart());
		mStartWizard.getPreferences().setChartStop(simpleTimeRangeDialog.GetStop());
	  }

	  // Rebuilt after every selection, so picking a preset clears the tooltip.
	  int fromDate = mStartWizard.getPreferences().getChartFromDate();
	  int toDate = mStartWizard.getPreferences().getChartToDate();
	  SetRangeTooltip(mDateRange.getSelectedIndex() == 6, fromDate == -1 ? 0 : fromDate, toDate == -1 ? 0 : toDate);
	 }
   });
  }

  /**
   * Turns each Julian day number into a formatted Gregorian date. A bound of 0 or less shows the
   * localized beginning text for the start and today text for the end.
   */
  private void SetRangeTooltip(boolean enableTooltip, int startDay, int endDay)
  {
   if(enableTooltip)
   {
	String sTimeRangeMin = startDay <= 0 ? LocalizedStrings.getString(Application.getResourceBundle(), "backup.beginning") :
	Application.GetDateFormatter().formatDate(new JulianDay(startDay).GetGregorianDate());
    String sTimeRangeMax = endDay <=0 ? LocalizedStrings.getString(Application.getResourceBundle(), "backup.today") :
	Application.GetDateFormatter().formatDate(new JulianDay(endDay).GetGregorianDate());
	mDateRange.setToolTipText(sTimeRangeMin + " - " +  sTimeRangeMax);
   }
   else mDateRange.setToolTipText(null);
  }


}
