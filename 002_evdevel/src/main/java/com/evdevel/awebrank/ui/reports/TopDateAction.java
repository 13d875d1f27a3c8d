/*
 * An action that moves a report context to one fixed Julian day, labelled with the localized
 * "cr.topdate" text followed by the formatted date in parentheses.
 */
package com.evdevel.awebrank.ui.reports;

import com.evdevel.awebrank.Application;
import com.evdevel.data.DateEntry;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Messages;

import java.awt.event.ActionEvent;
import java.util.Date;

import javax.swing.AbstractAction;

public class TopDateAction extends AbstractAction
{
  private ReportContext mDatePanel;
  private int mDay;  // julian day

  public TopDateAction(int day, ReportContext datePanel)
  {
    mDatePanel = datePanel;
    SetDate(day);
  }

  /**
   * Set the date represented by the julian day
   */
  public void SetDate(int day)
  {
    mDay = day;
    JulianDay jday = new JulianDay(mDay);
    Date date = jday.GetGregorianDate();
    StringBuffer sb = new StringBuffer();
    sb.append(Messages.getString(Application.GetResourceBundle(), "cr.topdate"));
    sb.append(" (");
    sb.append(Application.GetDateFormatter().formatDate(date));
    sb.append(")");
    putValue(NAME, sb.toString());
  }

  public void actionPerformed(ActionEvent e)
  {
    // Choosing the date that is already selected skips the refresh and repaint.
    if (mDatePanel.getDateModel().getSelectedDate().GetJulianDay() == mDay)
    {
      // If this date is already selected then do nothing
      return;
    }
    // The date is set first, then the context is refreshed and its view repainted, so the repaint
    // shows the refreshed data.
    mDatePanel.setSelectedDate(new DateEntry(mDay, false), true);
    mDatePanel.refresh();
    mDatePanel.getView().repaint();
  }

}
