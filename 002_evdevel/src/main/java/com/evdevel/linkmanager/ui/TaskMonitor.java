package com.evdevel.linkmanager.ui;

/**
 * Follows a project update: silent when nobody watches it (a scheduled run), forced when the
 * links are checked again even where they were checked today.
 */
public class TaskMonitor
{
    /**
     * Both flags start false, so a new monitor is a watched, unforced run.
     */
    private boolean silent;
    private boolean forced;

    public void setSilent(boolean silent)
    {
        this.silent = silent;
    }

    public boolean isSilent()
    {
        return silent;
    }

    public void setForced(boolean forced)
    {
        this.forced = forced;
    }

    public boolean isForced()
    {
        return forced;
    }
}
