/*
 * Chart range panel that adds a toggle button to show or hide a CompareChartCheckboxPanel. It
 * keeps that panel's expanded state and compare settings in project storage. onRefresh loads the
 * stored values into the checkbox panel and then recomputes the defaults from the current range.
 * onDataChanged writes the values back, and onRangeReset recomputes the defaults. Ticking the
 * checkbox, or confirming the period dialog, calls changeDateInput with a new two-slot
 * TypedValues.
 */
package com.evdevel.awebrank.ui.reports;

import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.visibility.VisibilityOutputView;
import com.evdevel.data.TypedValues;
import com.evdevel.project.ProjectBase;
import com.evdevel.ui.AbstractInputPanel;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.ui.AbstractViewPanel;
import com.evdevel.ui.quickaction.QuickActionsPanel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

public abstract class CompareChartRangePanel extends ChartReportPanel {
	
	private CompareChartCheckboxPanel checkboxPanel;
	
	private boolean optionsExpanded;
	private static final String chartOptionsMoreKey = "ChartOptionsMore";
	private static final String compareRangeKey = "CompareRange";
	private static final String defaultCompareRangeKey = "DefaultCompareRange";
	private static final String compareChartStartKey = "CompareChartStart";
	private static final String compareChartStopKey = "CompareChartStop";
	
	private JButton toggleButton; 
	
	public CompareChartRangePanel(AbstractSettingsPanel settings,
			AbstractInputPanel inputPanel, AbstractViewPanel viewPanel) {
		super(settings, inputPanel, viewPanel);
	}
	
	@Override
	protected void buildPanel() {
		// super.buildPanel must run first so that panel exists before the toggle button is added
		// to it.
		super.buildPanel();		
		toggleButton = new JButton();
		UserInterface.setBorder(toggleButton , true);
		panel.add(toggleButton);
		JPanel wrapper = new JPanel(new BorderLayout());
		checkboxPanel = new CompareChartCheckboxPanel(){
			@Override
			protected void SelectPreviousTimeRangeAction() {
				// The current range's start is the exclusive limit, so the chosen comparison
				// period must lie before it.
				int endDate = getStartDate();
				if(ShowCompareSelectTimeRangeDialog(endDate)) {
					TypedValues tv = new TypedValues(2);
					changeDateInput(tv);
				}
			}

			@Override
			protected void CompareCheckBoxAction() {
				TypedValues tv = new TypedValues(2);
				changeDateInput(tv);
			}
		};
		wrapper.add(panel, BorderLayout.NORTH);
		wrapper.add(checkboxPanel, BorderLayout.SOUTH);
		checkboxPanel.setVisible(false);
		// After this, the panel field refers to the wrapper holding both the range controls and
		// the compare options.
		panel = wrapper;
		
		toggleButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				// The expanded state changes only in memory here; onDataChanged stores it.
				optionsExpanded = !optionsExpanded;
				checkboxPanel.setVisible(optionsExpanded);
				toggleButton.setIcon(optionsExpanded ? QuickActionsPanel.kUpArrow : QuickActionsPanel.kDownArrow);
			}			
		});
	}
	
	public boolean isCompareEnabled() {
		return checkboxPanel.GetCompare();
	}
	
	@Override
	public void onRefresh() {
		super.onRefresh();
		ProjectBase storage = getOwner().getProject().GetProjectStorage();
		optionsExpanded = storage.getBooleanPreference(getStorageKey(chartOptionsMoreKey), false);
		checkboxPanel.setVisible(optionsExpanded);
		toggleButton.setIcon(optionsExpanded ? QuickActionsPanel.kUpArrow : QuickActionsPanel.kDownArrow);
		boolean compare = storage.getBooleanPreference(getStorageKey(compareRangeKey), false);
		// Defaults to the default period when nothing is stored; start and stop default to 0,
		// meaning unset.
		boolean defaultTimeRange = storage.getBooleanPreference(getStorageKey(defaultCompareRangeKey), true);
		int start = storage.getIntPreference(getStorageKey(compareChartStartKey), 0);
		int stop = storage.getIntPreference(getStorageKey(compareChartStopKey), 0);
		// SetValues must come before SetDefaultCompareDates so the stored custom dates are filled
		// or checked against the current range.
		checkboxPanel.SetValues(compare, defaultTimeRange, start, stop);
		checkboxPanel.SetDefaultCompareDates(getStartDate(), getEndDate());
	}
	
	@Override
	public void onDataChanged() {
		super.onDataChanged();
		ProjectBase storage = getOwner().getProject().GetProjectStorage();
		storage.setBooleanPreference(getStorageKey(chartOptionsMoreKey), optionsExpanded);
		storage.setBooleanPreference(getStorageKey(compareRangeKey), checkboxPanel.GetCompare() );
		storage.setBooleanPreference(getStorageKey(defaultCompareRangeKey), checkboxPanel.GetDefaultCompare() );
		// The custom values are stored rather than the effective ones, so a custom period is kept
		// even while default mode is on.
		storage.setIntPreference(getStorageKey(compareChartStartKey), checkboxPanel.GetCustomCompareTimeRangeStart());
		storage.setIntPreference(getStorageKey(compareChartStopKey), checkboxPanel.GetCustomCompareTimeRangeStop());
	}
	
	//creates separate value for settings for detailed or compact view 
	private String getStorageKey(String keyName) {
		// Requires parentSource to be a VisibilityOutputView; in detailed view, "CompareRange"
		// becomes "CompareRangeseview", so each view keeps its own settings.
		return keyName + (((VisibilityOutputView)parentSource).isDetailed() ? "seview" : ""); 
	}
	
	@Override
	public void onRangeReset() {
		super.onRangeReset();
		int start = getStartDate();
		int stop = getEndDate();
		checkboxPanel.SetDefaultCompareDates(start, stop);
	}
	
	public int getCompareTimeRangeStart() {
		return checkboxPanel.GetCompareTimeRangeStart();
	}
	
	public int getCompareTimeRangeStop()
	{
		return checkboxPanel.GetCompareTimeRangeStop();
	}
}
