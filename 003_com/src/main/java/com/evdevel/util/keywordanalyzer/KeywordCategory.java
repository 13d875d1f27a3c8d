/*
 * Holds a named category of KeywordDetail entries and sums their counts and weights on demand;
 * entries are appended in order, and totals are recomputed from the list on each call.
 */
package com.evdevel.util.keywordanalyzer;

import java.util.ArrayList;
import java.util.Iterator;

public class KeywordCategory {
    private String name;
    private ArrayList entries;

    /**
     * Each constant is an index into CATEGORY_NAMES, so DOMAIN (0) gives "domain.url.category" and
     * ON_PAGE_KEYWORD (7) gives "on.page.keyword"; keep the two in the same order.
     */
    public static final int DOMAIN = 0;
    public static final int TITLE = 1;
    public static final int META = 2;
    public static final int BODY = 3;
    public static final int LINKS = 4;
    public static final int OTHERS = 5;
    public static final int RANKINGS = 6;
    public static final int ON_PAGE_KEYWORD = 7;

    public static final String[] CATEGORY_NAMES = {
            "domain.url.category",
            "title.category",
            "meta.category",
            "body.category",
            "links.category",
            "others.category",
            "rankings.category",
            "on.page.keyword"
    };
    
    public KeywordCategory(String name) {
        this.name=name;
        entries=new ArrayList();
    }

    /**
     * The category must be between 0 and 7; any other value throws ArrayIndexOutOfBoundsException
     * from the array lookup.
     */
    public KeywordCategory(int category) {
        this(CATEGORY_NAMES[category]);
    }

    public void addEntry(KeywordDetail detail) {
        entries.add(detail);
    }
    
    /**
     * Returns the internal list itself, so entries added through it change later totals.
     */
    public ArrayList getEntries() {
        return entries;
    }
    
    public String getName() {
        return name;
    }
    
    /**
     * An empty category gives 0; for entries with counts 2 and 3 the result is 5.
     */
    public int getTotalCount() {
        int count=0;
        
        for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
            KeywordDetail kd = (KeywordDetail) iterator.next();
            count+=kd.getCount();
        }
        
        return count;
    }

    public int getTotalWeight() {
        int weight=0;
        
        for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
            KeywordDetail kd = (KeywordDetail) iterator.next();
            weight+=kd.getWeight();
        }
        
        return weight;
    }
}
