/*
 * Stand-in for the calendar view of a commercial date combo library (com.imagine.component.calendar),
 * which no package registry serves: a JCalendar (com.toedter:jcalendar) that also keeps the
 * DateListeners of the CalendarComboBox it belongs to.
 */
package com.imagine.component.calendar;

import com.imagine.component.calendar.renderers.CalendarRendererProviderRoundRect;
import com.toedter.calendar.JCalendar;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CalendarComponent extends JCalendar {

    private static final long serialVersionUID = 1L;

    private final List dateListeners = new ArrayList();

    public void addDateListener(DateListener listener) {
        if (listener != null && !dateListeners.contains(listener)) {
            dateListeners.add(listener);
        }
    }

    public void removeDateListener(DateListener listener) {
        dateListeners.remove(listener);
    }

    public void setCalendarRendererProvider(CalendarRendererProviderRoundRect provider) {
        provider.install(this);
    }

    void fireDateChanged(Date date) {
        DateListener[] listeners = (DateListener[]) dateListeners.toArray(new DateListener[dateListeners.size()]);

        for (int i = 0; i < listeners.length; i++) {
            listeners[i].dateChanged(date);
        }
    }
}
