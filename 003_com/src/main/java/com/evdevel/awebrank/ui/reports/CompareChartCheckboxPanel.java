/*
 * Compare-to-previous-period controls: a checkbox, plus a button that opens a modal dialog for
 * picking the comparison period, with all days kept as Julian day numbers. SetDefaultCompareDates
 * derives a default previous period of the same length that ends the day before the current range.
 * It falls back to that default when the custom period is unset or invalid. SetValues restores
 * stored state without checking it, so callers run it before SetDefaultCompareDates. Subclasses
 * decide what the checkbox and button clicks do.
 */
package com.evdevel.awebrank.ui.reports;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.ui.DatePanel;
import com.evdevel.ui.WrapLayout;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedDateFormats;
import com.evdevel.util.LocalizedStrings;
import com.imagine.component.calendar.CalendarComboBox;
import com.imagine.component.calendar.DateListener;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public abstract class CompareChartCheckboxPanel extends JPanel
{
	private JCheckBox mCompare = new JCheckBox();
	private JButton mSelectPrevious = new JButton(LocalizedStrings.getString(Application.getResourceBundle(), "button.select"));
	
	/**
	 * When true, the compare getters and the checkbox label use the derived default period instead
	 * of the custom one.
	 */
	private boolean mDefaultTimeRange;
	/**
	 * Custom comparison period; 0 means unset, and SetDefaultCompareDates replaces it with the
	 * default.
	 */
	private int mCompareTimeRangeStart;
	private int mCompareTimeRangeStop;
	/**
	 * Default period derived from the current range; both are 0 when the range start is 0.
	 */
	private int mDefaultCompareTimeRangeStart;
	private int mDefaultCompareTimeRangeStop;
	
	/**
	 * Dialog that keeps a working copy of the start and stop days and checks each pick as it is
	 * made.
	 */
	private static class SelectPreviousTimeRange extends EscapeDialog
	{
		/**
		 * ShowDialog returns this only after OK; otherwise mAction keeps its initial 0.
		 */
		private static final int kOKPressed = 1;
		
		private int mAction;
		private JCheckBox mDefault;
		private CalendarComboBox mCalendarStartComboBox;
		private CalendarComboBox mCalendarStopComboBox;
		
		/**
		 * Last accepted days; the date listeners check new picks against them and restore them on
		 * rejection.
		 */
		private int mStartDate;
		private int mStopDate;

		/**
		 * maxDay is an exclusive upper bound: start and stop must both fall strictly before it.
		 */
		public SelectPreviousTimeRange(boolean pDefaultTimeRange,
									   int pTimeRangeStart,
									   int pTimeRangeStop,
									   int defaultStart,
									   int defaultStop,
									   final int maxDay)
		{
			super(UserInterface.getMainFrame(), LocalizedStrings.getString(Application.getResourceBundle(), "select.previous.period"), true);
			mStartDate = pTimeRangeStart;
			mStopDate = pTimeRangeStop;
			
			JPanel panel = new JPanel();
			GridBagLayout layout = new GridBagLayout();
			panel.setLayout(layout);
			// The checkbox label shows the default period so the user sees what choosing the
			// default means.
			mDefault = new JCheckBox(LocalizedStrings.format(Application.getResourceBundle(), "set.default.time", Application.GetDateFormatter().formatWithDateFormat(new JulianDay(defaultStart).GetGregorianDate())
					+ " - " + Application.GetDateFormatter().formatWithDateFormat(new JulianDay(defaultStop).GetGregorianDate())));
			mDefault.setSelected(pDefaultTimeRange);
			panel.add(mDefault);
			
			final JLabel startLabel = new JLabel(LocalizedStrings.getString(Application.getResourceBundle(), "backup.timerangestart") + ":");
			panel.add(startLabel);
			mCalendarStartComboBox = new CalendarComboBox();
			panel.add(mCalendarStartComboBox);
			mCalendarStartComboBox.setDate(new JulianDay(pTimeRangeStart).GetGregorianDate());
			
			final JLabel stopLabel = new JLabel(LocalizedStrings.getString(Application.getResourceBundle(), "backup.timerangestop") + ":");
			panel.add(stopLabel);
			mCalendarStopComboBox = new CalendarComboBox();
			panel.add(mCalendarStopComboBox);
			mCalendarStopComboBox.setDate(new JulianDay(pTimeRangeStop).GetGregorianDate());
			
			// The initial enabled state mirrors the checkbox, the same as its action listener does
			// later.
			startLabel.setEnabled(!pDefaultTimeRange);
			stopLabel.setEnabled(!pDefaultTimeRange);
			DatePanel.setCalendarEnabled(mCalendarStartComboBox, !pDefaultTimeRange);
			DatePanel.setCalendarEnabled(mCalendarStopComboBox, !pDefaultTimeRange);
			
			// The checkbox spans both columns in row 0; labels go in column 0 and combos in column
			// 1 of rows 1 and 2. The insets set below carry over to later components because one
			// constraints object is reused.
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 0; constraints.gridy = 0; constraints.gridwidth=2;
			constraints.anchor = GridBagConstraints.WEST;
			layout.addLayoutComponent(mDefault, constraints);
			constraints.gridx = 0; constraints.gridy = 1; constraints.gridwidth=1;
			constraints.insets = new Insets(2,10,2,2);
			layout.addLayoutComponent(startLabel, constraints);
			constraints.gridx = 1; constraints.gridy = 1;
			layout.addLayoutComponent(mCalendarStartComboBox, constraints);
			constraints.gridx = 0; constraints.gridy = 2; constraints.gridwidth=1;
			layout.addLayoutComponent(stopLabel, constraints);
			constraints.gridx = 1; constraints.gridy = 2;
			layout.addLayoutComponent(mCalendarStopComboBox, constraints);

			mCalendarStartComboBox.getCalendarComponent().addDateListener(new DateListener()
			{
				public void dateChanged(Date date)
				{
					int day = new JulianDay(date).mDay;
					// A start is accepted only if it is strictly before both maxDay and the
					// current stop; picking a start equal to the stop day is rejected.
					if(day < maxDay && day < mStopDate)
						mStartDate = day;
					else
					{
						LocalizedDateFormats lDF = Application.GetDateFormatter();
						JOptionPane.showMessageDialog(SelectPreviousTimeRange.this,
								LocalizedStrings.format(Application.getResourceBundle(),
										"invalid.start.date",
										lDF.formatWithDateFormat(date),
										lDF.formatWithDateFormat(new JulianDay(mStopDate).GetGregorianDate()),
										lDF.formatWithDateFormat(new JulianDay(maxDay).GetGregorianDate())));
						// Puts the last accepted start back into the combo, so a rejected date is
						// not left on display.
						mCalendarStartComboBox.setDate(new JulianDay(mStartDate).GetGregorianDate());
						mCalendarStartComboBox.revalidate();
						mCalendarStartComboBox.repaint();
					}
				}
			});

			mCalendarStopComboBox.getCalendarComponent().addDateListener(new DateListener()
			{
				public void dateChanged(java.util.Date date)
				{
					int day = new JulianDay(date).mDay;
					// A stop must be strictly after the current start and strictly before maxDay.
					if(day < maxDay && day > mStartDate)
						mStopDate = day;
					else
					{
						LocalizedDateFormats lDF = Application.GetDateFormatter();
						JOptionPane.showMessageDialog(SelectPreviousTimeRange.this,
								LocalizedStrings.format(Application.getResourceBundle(),
										"invalid.stop.date",
										lDF.formatWithDateFormat(date),
										lDF.formatWithDateFormat(new JulianDay(mStartDate).GetGregorianDate()),
										lDF.formatWithDateFormat(new JulianDay(maxDay).GetGregorianDate())));
						mCalendarStopComboBox.setDate(new JulianDay(mStopDate).GetGregorianDate());
						mCalendarStopComboBox.revalidate();
						mCalendarStopComboBox.repaint();
					}
				}				
			});


			// Checking the default option disables the custom date fields, and unchecking it
			// enables them.
			mDefault.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						boolean defaultChecked = mDefault.isSelected();
						startLabel.setEnabled(!defaultChecked);
						stopLabel.setEnabled(!defaultChecked);
						
						DatePanel.setCalendarEnabled(mCalendarStartComboBox, !defaultChecked);
						DatePanel.setCalendarEnabled(mCalendarStopComboBox, !defaultChecked);					
					}
				});

			JPanel buttonPanel = new JPanel();
			JButton okButton = new JButton(LocalizedStrings.getString(Application.getResourceBundle(), "button.ok"));
			okButton.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						// OK is recorded before hiding, because ShowDialog reads mAction as soon
						// as the dialog is hidden.
						mAction = kOKPressed;
						setVisible(false);
					}
				});
			buttonPanel.add(okButton);
			
			JButton cancelButton = new JButton(LocalizedStrings.getString(Application.getResourceBundle(), "button.cancel"));
			cancelButton.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						setVisible(false);
					}
				});
			buttonPanel.add(cancelButton);
			
			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(panel, BorderLayout.CENTER);
			getContentPane().add(buttonPanel, BorderLayout.SOUTH);

			setSize(400, 200);
			setLocationRelativeTo(UserInterface.getMainFrame());
		}
		
		public int ShowDialog()
		{
			// mAction is read right after setVisible, so this relies on the dialog blocking here
			// until OK or Cancel hides it.
			setVisible(true);
			return mAction;
		}
		
		public boolean GetDefaulTimeRange()
		{
			return mDefault.isSelected();
		}
		
		/**
		 * Reads the combo box date and converts it to a Julian day number; it does not return the
		 * cached mStartDate.
		 */
		public int GetTimeRangeStart() {
			return new JulianDay(mCalendarStartComboBox.getDate()).mDay;
		}
		
		public int GetTimeRangeStop() {
			return new JulianDay(mCalendarStopComboBox.getDate()).mDay;
		}
		
	}
	
	public CompareChartCheckboxPanel()
	{
		// Right-aligned layout that wraps the checkbox and button onto a new line when space runs
		// out.
		super(new WrapLayout(FlowLayout.RIGHT));
		add(mCompare);
		add(mSelectPrevious);
		mCompare.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					CompareCheckBoxAction();
				}
			});
		mSelectPrevious.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					SelectPreviousTimeRangeAction();
				}
			});
	}

	public void SetDefaultCompareDates(int rangeStart, int rangeStop)
	{
		// A range start of 0 means there is no current range: both controls are disabled, the
		// defaults are zeroed and the label shows the not-updated text. The custom values are left
		// unchanged.
		if (rangeStart == 0)
		{
			mCompare.setEnabled(false);
			mSelectPrevious.setEnabled(false);
			
			mDefaultCompareTimeRangeStart = 0;
			mDefaultCompareTimeRangeStop = 0;
		}
		else
		{
			mCompare.setEnabled(true);
			mSelectPrevious.setEnabled(true);
			
			// Example: range 100..109 gives stop 99 and start 99 - 9 = 90, so the default is
			// 90..99. It has the same day span and ends just before the range.
			mDefaultCompareTimeRangeStart = (rangeStart - 1 - (rangeStop - rangeStart));
			mDefaultCompareTimeRangeStop = rangeStart - 1;
			
			//cached compare dates not found OR
			//cached compare dates aren't within the range
			mCompareTimeRangeStart = (mCompareTimeRangeStart == 0) ? mDefaultCompareTimeRangeStart : mCompareTimeRangeStart;
			mCompareTimeRangeStop = (mCompareTimeRangeStop == 0) ? mDefaultCompareTimeRangeStop : mCompareTimeRangeStop;
			// The custom period is reset when it reaches into the current range or is not strictly
			// increasing; with range 100..109, a custom 95..102 becomes 90..99.
			if ((mCompareTimeRangeStop >= rangeStart) || (mCompareTimeRangeStart >= mCompareTimeRangeStop))
			{
				mCompareTimeRangeStart = mDefaultCompareTimeRangeStart;
				mCompareTimeRangeStop = mDefaultCompareTimeRangeStop;
			}
		}
		SetCompareBoxLabel(rangeStart != 0);
	}
	
	/**
	 * The custom getters ignore mDefaultTimeRange and return the stored custom period, which is
	 * what gets persisted.
	 */
	public int GetCustomCompareTimeRangeStart()
	{
		return mCompareTimeRangeStart;
	}
	
	public int GetCustomCompareTimeRangeStop()
	{
		return mCompareTimeRangeStop;
	}

	/**
	 * Effective comparison start: the default period or the custom one, depending on
	 * mDefaultTimeRange.
	 */
	public int GetCompareTimeRangeStart()
	{
		return mDefaultTimeRange ? mDefaultCompareTimeRangeStart : mCompareTimeRangeStart; 
	}
	
	public int GetCompareTimeRangeStop()
	{
		return mDefaultTimeRange ? mDefaultCompareTimeRangeStop : mCompareTimeRangeStop; 
	}
	
	public boolean GetCompare()
	{
		return mCompare.isSelected();
	}
	
	public boolean GetDefaultCompare()
	{
		return mDefaultTimeRange;
	}
	
	/**
	 * Stores the values unchecked; a later SetDefaultCompareDates fills any zero values and checks
	 * them against the current range.
	 */
	public void SetValues(boolean compare,
						  boolean pDefaultTimeRange,
						  int pTimeRangeStart,
						  int pTimeRangeStop)
	{
		mDefaultTimeRange = pDefaultTimeRange;
		mCompareTimeRangeStart = pTimeRangeStart;
		mCompareTimeRangeStop = pTimeRangeStop;
		
		mCompare.setSelected(compare);
	}

	/**
	 * endDate becomes the dialog's exclusive maxDay. Returns false on Cancel with no state
	 * changed, and true on OK even when nothing changed. The label is refreshed only if a value
	 * changed.
	 */
	public boolean ShowCompareSelectTimeRangeDialog(int endDate)
	{
		SelectPreviousTimeRange compareTimeRange = new SelectPreviousTimeRange(mDefaultTimeRange, 
																				mCompareTimeRangeStart,
																				mCompareTimeRangeStop,
																				mDefaultCompareTimeRangeStart,
																				mDefaultCompareTimeRangeStop,
																				endDate); 
		if (compareTimeRange.ShowDialog() != SelectPreviousTimeRange.kOKPressed)
			return false;
		
		boolean needUpdate = false;
		if (mDefaultTimeRange != compareTimeRange.GetDefaulTimeRange())
		{
			mDefaultTimeRange = compareTimeRange.GetDefaulTimeRange();
			needUpdate = true;
		}
		if (mCompareTimeRangeStart != compareTimeRange.GetTimeRangeStart())
		{
			mCompareTimeRangeStart = compareTimeRange.GetTimeRangeStart();
			needUpdate = true;
		}
		if (mCompareTimeRangeStop != compareTimeRange.GetTimeRangeStop())
		{
			
			mCompareTimeRangeStop = compareTimeRange.GetTimeRangeStop();
			needUpdate = true;
		}

		if (needUpdate)
			SetCompareBoxLabel(true);
		
		return true;
	}

	protected abstract void CompareCheckBoxAction();
	protected abstract void SelectPreviousTimeRangeAction();
	
	/**
	 * false shows the not-updated text; true shows the effective period formatted as dates.
	 */
	private void SetCompareBoxLabel(boolean enabled)
	{
		if (!enabled) {
			mCompare.setText(LocalizedStrings.getString(Application.getResourceBundle(), "compare.to.previous") + " (" + LocalizedStrings.getString(Application.getResourceBundle(), "not.updated") + ")" );
		} else {
			
			mCompare.setText(LocalizedStrings.getString(Application.getResourceBundle(), "compare.to.previous") + " (" + Application.GetDateFormatter().formatWithDateFormat((new JulianDay(mDefaultTimeRange ? mDefaultCompareTimeRangeStart : mCompareTimeRangeStart)).GetGregorianDate()) +
								" - " + Application.GetDateFormatter().formatWithDateFormat((new JulianDay(mDefaultTimeRange ? mDefaultCompareTimeRangeStop : mCompareTimeRangeStop)).GetGregorianDate()) + ")" );
		}
	}
}
