/*
 * Stand-in for the default look of a commercial date combo library (com.imagine.component.calendar),
 * which no package registry serves: it gives the button that drops the calendar down.
 */
package com.imagine.component.calendar.data;

import javax.swing.JButton;

public class CalendarComboBoxViewDefault {

    private final JButton buttonDown;

    public CalendarComboBoxViewDefault(JButton buttonDown) {
        this.buttonDown = buttonDown;
    }

    public JButton getButtonDown() {
        return buttonDown;
    }
}
