package com.evdevel.awebrank.ui.reports;

import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.ui.reports.inputpanels.TreeSelectionInputPanel;
import com.evdevel.event.ChangeFlags;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.ui.AbstractViewPanel;
import com.evdevel.ui.DateComparePanel;
import com.evdevel.ui.DateSelectionPanel;

import java.util.Collections;
import java.util.Vector;

/**
 * Single-date header of a chart view (the overview spider chart): a combo with the days the
 * project holds rank data for, newest first, whose selection the view's output panel shows.
 */
public class ResultsPanel extends DateSelectionPanel
{
	public ResultsPanel(AbstractSettingsPanel report, TreeSelectionInputPanel inputPanel, AbstractViewPanel view)
	{
		super(report, inputPanel, view);
	}

	/**
	 * Fills the date combo with the project's days.
	 */
	@Override
	public void refresh3()
	{
		// read through this panel's own connection: the refresh running it holds the project lock
		Vector days = ((Project) getOwner().getProject()).GetAllDays(this);
		// A null day list becomes empty, so the combo is cleared instead of failing.
		if (days == null)
			days = new Vector();
		// The list is sorted in place, newest first, so the first combo entry is the latest day.
		Collections.sort(days, new DateComparePanel.DescendingComparator());
		setDates(days);
	}

	/**
	 * The panel runs no statement of its own: nothing to prepare.
	 */
	@Override
	public void beforeQuery()
	{
	}

	/**
	 * Called by the refresh of the report: the days are loaded again.
	 */
	@Override
	public void showResults()
	{
		refresh3();
	}

	/**
	 * A change of the project's data may add or remove days: they are loaded again.
	 */
	@Override
	public void addEventListener(ChangeFlags flags)
	{
		// The flags are not examined: every change reloads the days.
		refresh3();
	}
}
