/*
 * Combo panel base; DefaultWListRenderer calls SetSelectedIndex when a rendered item is clicked.
 */
package com.evdevel.ui.tabbedinterface;

public abstract class AbstractWCombo extends WPanel {

    public abstract void SetSelectedIndex(int index);
}
