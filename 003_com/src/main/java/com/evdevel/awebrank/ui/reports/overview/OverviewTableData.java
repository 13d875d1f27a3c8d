/*
 * Declares read access to overview table content, giving data columns and their values apart from
 * the full table's cells and dimensions.
 */
package com.evdevel.awebrank.ui.reports.overview;

public interface OverviewTableData {
    public int getDataColumnCount();

    public Object getDataValue(int row, int column);

    public Object getValueAt(int row, int column);

    public int getColumnCount();

    public int getRowCount();
}
