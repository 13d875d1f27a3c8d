/*
 * Swing action whose name is the localized top-date text followed by a formatted date; running it
 * moves a DateRangePanel's selection to that Julian day.
 */
package com.evdevel.awebrank.ui.reports;

import com.evdevel.awebrank.Application;
import com.evdevel.data.DateEntry;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;

import java.awt.event.ActionEvent;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class TopDateAction  extends AbstractAction {

	private int mDay;
	private DateRangePanel mDatePanel;

	public TopDateAction(int day, DateRangePanel datePanel) {
		mDatePanel = datePanel;
		SetDate(day);
	}
	
	/**
	 * Also relabels the action, so its displayed name always matches mDay.
	 */
	public void SetDate(int day) {
		mDay = day;
		Date d = new JulianDay(mDay).GetGregorianDate();
		StringBuffer txt = new StringBuffer();
		txt.append(LocalizedStrings.getString(Application.getResourceBundle(), "cr.topdate"));
		txt.append(" (");
		txt.append(Application.GetDateFormatter().formatWithDateFormat(d));
		txt.append(")");

		putValue(Action.NAME, txt.toString());
	}
	
	public void actionPerformed(ActionEvent event) {
		// Does nothing when the day is already selected, which skips the reselection, the combo
		// update and the repaint.
		if(mDatePanel.getSelectedDate().getJulianDay().GetJulianDay() == mDay) {
			return;
		}
		// Selects the day, then updates the compare combo and repaints so the panel shows the new
		// date.
		mDatePanel.setSelectedDate(new DateEntry(mDay, false),true);
		mDatePanel.updateCompareCombo();
		mDatePanel.getPanel().repaint();		
	}
}
