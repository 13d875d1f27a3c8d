/*
 * Stand-in for a day renderer of a commercial date combo library (com.imagine.component.calendar),
 * which no package registry serves: it draws the days of a JCalendar (com.toedter:jcalendar) in
 * rounded rectangles.
 */
package com.imagine.component.calendar.renderers;

import com.toedter.calendar.JCalendar;

import java.awt.Color;
import java.awt.Component;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;

public class CalendarRendererProviderRoundRect {

    public void install(JCalendar calendar) {
        calendar.getDayChooser().setDayBordersVisible(true);
        Component[] days = calendar.getDayChooser().getDayPanel().getComponents();

        for (int i = 0; i < days.length; i++) {
            if (days[i] instanceof AbstractButton) {
                AbstractButton day = (AbstractButton) days[i];

                day.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1, true));
                day.setBorderPainted(true);
            }
        }
    }
}
