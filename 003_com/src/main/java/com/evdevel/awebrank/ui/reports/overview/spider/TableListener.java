package com.evdevel.awebrank.ui.reports.overview.spider;

/**
 * Notified by a LegendTable when its selection changes.
 */
public interface TableListener
{

    /**
     * called when the table's selection changes
     *
     */
    public void onTableChanged(LegendTable pTable);
}
