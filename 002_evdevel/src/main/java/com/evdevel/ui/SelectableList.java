package com.evdevel.ui;

import javax.swing.JTable;

/**
 * A view that lists its rows in a table; the main window's select-all button selects them.
 */
public interface SelectableList
{
    /**
     * The table whose rows the select-all button selects.
     */
    public JTable getTable();
}
