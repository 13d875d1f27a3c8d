/*
 * Receives a toggled state and a request to refresh.
 */
package com.evdevel.ui;

public interface ToggleHandler {
    public void setToggled(boolean toggle);
    public void refresh();
}
