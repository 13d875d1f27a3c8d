/*
 * Stand-in for the date listener of a commercial date combo library (com.imagine.component.calendar),
 * which no package registry serves; the combo itself hands on to JCalendar (com.toedter:jcalendar).
 */
package com.imagine.component.calendar;

import java.util.Date;

public interface DateListener {

    /** Called with the new date each time the date of the combo changes. */
    void dateChanged(Date date);
}
