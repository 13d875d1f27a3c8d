package com.evdevel.awebrank.listeners;

import java.util.StringTokenizer;
import java.util.logging.Logger;

/**
 * Instances of this class represent keyword search hits.
 */
public class SearchHit 
{

    /**
     * Value for priority, weight or limit that indicates no value is set.
     */
    public static final int UNSET = -1;
    private String label;
    private String description;
    private String category;
    private int priority;
    private int weight;
    private int limit;
    private int hits;
    private final Logger logger = Logger.getLogger(getClass().getName(), null);

    /**
     * Constructs a <code>SearchHit</code> object, with the specified
     * parameters.
     */
    public SearchHit(String label, String description, String category,
                     int priority, int weight, int limit, int hits) 
    {
        this.label = label;
        this.description = description;
        this.category = category;
        this.priority = priority;
        this.weight = weight;
        this.limit = limit;
        this.hits = hits;
    }

    public SearchHit(String label, String description, String category,
                     int priority, int weight, int limit) 
    {
        this(label, description, category, priority, weight, limit, 0);
    }

    /**
     * Constructs a <code>SearchHit</code> object, with default parameter
     * values.
     */
    public SearchHit(String label, String description, String category,
                     boolean ignore) 
    {
        this(label, description, category, UNSET, UNSET, UNSET);
    }

    /**
     * Constructs a <code>SearchHit</code> object, with parameters read from
     * the specified <code>String</code> representation.
     */
    public SearchHit(String str) throws Exception {

        StringTokenizer tok = new StringTokenizer(str, " ");

        category = tok.nextToken();
        priority = Integer.valueOf(tok.nextToken()).intValue();
        weight = Integer.valueOf(tok.nextToken()).intValue();
        limit = Integer.valueOf(tok.nextToken()).intValue();
        hits = Integer.valueOf(tok.nextToken()).intValue();
        label = tok.nextToken();
        description = tok.nextToken();

        // Runs of spaces in the original description collapse to a single space.
        while(tok.hasMoreTokens()) {
            this.description = this.description + " "
                + tok.nextToken();
        }
    }

    /**
     * Returns a <code>String</code> representation of this object.
     */
    public String toString() 
    {

        // The field order is the one the string constructor reads: category, priority, weight,
        // limit, hits, label, description. The description comes last, so it may hold spaces.
        StringBuffer desc = new StringBuffer();
        desc.append(category);
        desc.append(" ");
        desc.append(priority);
        desc.append(" ");
        desc.append(weight);
        desc.append(" ");
        desc.append(limit);
        desc.append(" ");
        desc.append(hits);
        desc.append(" ");
        desc.append(label);
        desc.append(" ");
        desc.append(description);
        return desc.toString();
    }

    /**
     * Returns the category associated with this object.
     */
    public String getCategory() 
    {
        return category;
    }

    /**
     * Returns the priority associated with this object.
     */
    public int getPriority() 
    {
        return priority;
    }

    /**
     * Returns the weight associated with this object.
     */
    public int getWeight() 
    {
        return weight;
    }

    /**
     * Returns the maximum number of hits associated with this object.
     */
    public int getLimit() 
    {
        return limit;
    }

    /**
     * Returns the number of hits associated with this object.
     */
    public int getHits() 
    {
        return hits;
    }

    /**
     * Increments the number of hits associated with this object.
     */
    public void incrementHits() 
    {
        hits++;
    }

    /**
     * Returns the label associated with this object.
     */
    public String getLabel() 
    {
        return label;
    }

    /**
     * Returns the description associated with this object.
     */
    public String getDescription() 
    {
        return description;
    }
}
