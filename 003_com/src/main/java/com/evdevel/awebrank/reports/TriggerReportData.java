/*
 * Holds the data for one trigger report: its id, three lists of sessions, key triggers and URL
 * triggers, and an enabled flag, each with a plain getter and setter.
 */
package com.evdevel.awebrank.reports;

import java.util.AbstractList;

/**
 * Represents the data for trigger templates
 *
 */
public class TriggerReportData
{
    /**
     * report id
     */
    private int id;

    /**
     * sessions
     */
    private AbstractList sessions;

    /**
     * key triggers
     */
    private AbstractList keys;

    /**
     * URL triggers
     */
    private AbstractList urls;

    /**
     * Not set by the constructor, so every new instance starts disabled until setEnabled(true) is
     * called.
     */
    private boolean enabled;

    /**
     * Trigger data constructor
     */
    public TriggerReportData(int id, AbstractList sessions, AbstractList keys, AbstractList urls)
    {
        super();
        // The constructor keeps the list references it is given, so callers that change those
        // lists change this object's data too.
        this.id = id;
        this.sessions = sessions;
        this.keys = keys;
        this.urls = urls;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public AbstractList getSessions()
    {
        return sessions;
    }

    public void setSessions(AbstractList sessions)
    {
        this.sessions = sessions;
    }

    public AbstractList getKeys()
    {
        return keys;
    }

    public void setKeys(AbstractList keys)
    {
        this.keys = keys;
    }

    public AbstractList getUrls()
    {
        return urls;
    }

    public void setUrls(AbstractList urls)
    {
        this.urls = urls;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

}
