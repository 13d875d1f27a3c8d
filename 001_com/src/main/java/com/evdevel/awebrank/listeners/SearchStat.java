package com.evdevel.awebrank.listeners;

import java.util.StringTokenizer;
import java.util.logging.Logger;

/**
 * Instances of this class represent search statistics for a particular
 * search engine.
 */
public class SearchStat 
{
    /**
     * Marker for rank, hits and pages when no value is known.
     */
    public static final int NONE = -1;
    private String name;
    private int rank;
    private int hits;
    private int pages;
    private int clicks;
    private final Logger logger = Logger.getLogger(getClass().getName(), null);

    /**
     * Constructs a <code>SearchStat</code> object, with the specified
     * parameters.
     */
    public SearchStat(String name, int rank, int hits, int pages, int clicks) 
    {
        this.name = name;
        this.rank = rank;
        this.hits = hits;
        this.pages = pages;
        this.clicks = clicks;
    }

    public SearchStat(String name, int rank, int hits, int pages) 
    {
        this(name, rank, hits, pages, 0);
    }

    /**
     * The boolean is ignored. It only tells this constructor apart from the others and gives rank,
     * hits and pages the value NONE with clicks at 0.
     */
    public SearchStat(String name, boolean ignore) 
    {
        this(name, NONE, NONE, NONE);
    }

    /**
     * Constructs a <code>SearchStat</code> object, with parameters read from
     * the specified <code>String</code> representation.
     */
    public SearchStat(String str) throws Exception {

        StringTokenizer tok = new StringTokenizer(str, " ");

        name = tok.nextToken();
        rank = Integer.valueOf(tok.nextToken()).intValue();
        hits = Integer.valueOf(tok.nextToken()).intValue();
        pages = Integer.valueOf(tok.nextToken()).intValue();
        clicks = Integer.valueOf(tok.nextToken()).intValue();
    }

    /**
     * Returns a <code>String</code> representation of this object.
     */
    public String toString() 
    {
        StringBuffer desc = new StringBuffer();
        desc.append(name);
        desc.append(" ");
        desc.append(rank);
        desc.append(" ");
        desc.append(hits);
        desc.append(" ");
        desc.append(pages);
        desc.append(" ");
        desc.append(clicks);
        return desc.toString();
    }

    /**
     * Returns the name of the search engine associated with this object.
     */
    public String getName() 
    {
        return name;
    }

    /**
     * Returns the rank associated with this object.
     */
    public int getRank() 
    {
        return rank;
    }

    /**
     * Returns the number of hits associated with this object.
     */
    public int getHits() 
    {
        return hits;
    }

    /**
     * Returns the number of pages associated with this object.
     */
    public int getPages() 
    {
        return pages;
    }

    /**
     * Returns the number of clicks associated with this object.
     */
    public int getClicks() 
    {
        return clicks;
    }

    /**
     * Increments the number of clicks associated with this object.
     */
    public void incrementClicks() 
    {
        clicks++;
    }
}
