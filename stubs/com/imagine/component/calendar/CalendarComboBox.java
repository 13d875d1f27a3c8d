/*
 * Stand-in for the date combo box of a commercial date combo library (com.imagine.component.calendar),
 * which no package registry serves. It hands on to JCalendar's JDateChooser (com.toedter:jcalendar):
 * a date field with a button that drops down a CalendarComponent; each change of its date, picked,
 * typed or set, goes to the DateListeners of getCalendarComponent().
 */
package com.imagine.component.calendar;

import com.imagine.component.calendar.data.CalendarComboBoxViewDefault;
import com.toedter.calendar.JDateChooser;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CalendarComboBox extends JDateChooser {

    private static final long serialVersionUID = 1L;

    private final CalendarComponent calendarComponent;

    private final CalendarComboBoxViewDefault view;

    public CalendarComboBox() {
        this(new CalendarComponent());
    }

    private CalendarComboBox(CalendarComponent calendar) {
        super(calendar, new Date(), null, null);
        calendarComponent = calendar;
        view = new CalendarComboBoxViewDefault(getCalendarButton());
        addPropertyChangeListener("date", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                if (event.getNewValue() instanceof Date) {
                    calendarComponent.fireDateChanged((Date) event.getNewValue());
                }
            }
        });
    }

    public CalendarComponent getCalendarComponent() {
        return calendarComponent;
    }

    public CalendarComboBoxViewDefault getCalendarComboBoxView() {
        return view;
    }

    /**
     * Shows the date with the pattern of the given format (a format without a pattern keeps
     * the current one).
     */
    public void setDateFormat(DateFormat format) {
        if (format instanceof SimpleDateFormat) {
            setDateFormatString(((SimpleDateFormat) format).toPattern());
        }
    }
}
