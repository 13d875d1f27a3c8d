package com.evdevel.event;

/**
 * Implemented by views that can reload their data on demand.
 */
public interface Refreshable
{

    /**
     * Load data into view and refresh.
     */
    public abstract void refresh();
}
