package com.evdevel.awebrank.listeners;

import java.util.StringTokenizer;
import java.util.logging.Logger;

/**
 * Instances of this class represent a named hit count with a timestamp.
 */
public class HitCount 
{
    private String name;
    private int count;
    private long timestamp;
    private final Logger logger = Logger.getLogger(getClass().getName(), null);

    /**
     * Constructs a <code>HitCount</code> object, with the specified parameters.
     */
    public HitCount(String name, int count, long timestamp) 
    {
        this.name = name;
        this.count = count;
        this.timestamp = timestamp;
    }

    /**
     * Constructs a <code>HitCount</code> object, with parameters read from
     * the specified <code>String</code> representation.
     */
    public HitCount(String str) throws Exception 
    {
        StringTokenizer tok = new StringTokenizer(str, " ");

        name = tok.nextToken();
        count = Integer.valueOf(tok.nextToken()).intValue();
        timestamp = Long.valueOf(tok.nextToken()).longValue();
    }

    /**
     * Returns a <code>String</code> representation of this object.
     */
    public String toString() {

        StringBuffer desc = new StringBuffer();

        desc.append(name);
        desc.append(" ");
        desc.append(Integer.toString(count));
        desc.append(" ");
        desc.append(Long.toString(timestamp));

        return desc.toString();
    }

    /**
     * Returns the name associated with this object.
     */
    public String getName() 
    {
        return name;
    }

    /**
     * Returns the timestamp associated with this object.
     */
    public long getTimestamp() 
    {
        return timestamp;
    }

    /**
     * Returns the hit count associated with this object.
     */
    public int getCount() 
    {
        return count;
    }

    /**
     * Sets the hit count associated with this object.
     */
    public void setCount(int count) 
    {
        this.count = count;
    }

    /**
     * Sets the timestamp associated with this object.
     */
    public void setTimestamp(long timestamp) 
    {
        this.timestamp = timestamp;
    }
}
