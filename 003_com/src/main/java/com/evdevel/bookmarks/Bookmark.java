/*
 * Holds one bookmark: a name, a database id, a list position, a deleted flag and a table of string
 * properties. Every constructor leaves properties non-null, creating an empty table when none is
 * given, so putProperty and getPropertyKeys can always use it. The id comes from the first
 * constructor or from setId, which BookmarkStore calls once the bookmark's row has been inserted.
 */
package com.evdevel.bookmarks;

import java.util.Hashtable;
import java.util.Vector;

/**
 * class which represents a bookmark
 */
public class Bookmark {

    /**
     * Bookmark name
     */
    protected String name;
    /**
     * Bookmark id
     */
    protected int id;
    /**
     * Bookmark properties (key - value pairs)
     */
    protected Hashtable properties;
    /**
     * Bookmark position
     */
    protected int position;
    /**
     * Deleted
     */
    private boolean deleted;

    public Bookmark(int id, String name, Hashtable properties, int pos) {
        this.id = id;
        this.position = pos;
        this.name = name;
        if (properties == null) {
            this.properties = new Hashtable();
        } else {
            // The given table is kept, not copied, so two bookmarks built from one table share and
            // change the same properties.
            this.properties = properties;
        }
    }

    /**
     * The id stays 0 here until setId is called.
     */
    public Bookmark(String name, Hashtable properties, int pos) {
        this.position = pos;
        this.name = name;
        if (properties == null) {
            this.properties = new Hashtable();
        } else {
            this.properties = properties;
        }
    }
    
    public Bookmark(Hashtable properties, int pos) {
        this.position = pos;
        if (properties == null) {
            this.properties = new Hashtable();
        } else {
            this.properties = properties;
        }
    }

    public Bookmark(int pos) {
        this.position = pos;
        properties = new Hashtable();
    }

    public int getId() {
        return id;
    }

    public int getPosition() {
        return position;
    }

    public String getName() {
        return name;
    }

    public Hashtable getProperties() {
        return properties;
    }

    public Vector getPropertyKeys() {
        // Returns a new Vector of the keys, so changing it leaves the table alone.
        return new Vector(properties.keySet());
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void putProperty(String key, String value) {
        properties.put(key, value);
    }

    void setId(int id) {
        this.id = id;
    }
}
