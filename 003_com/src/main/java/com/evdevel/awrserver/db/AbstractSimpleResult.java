package com.evdevel.awrserver.db;

/**
 * This class provides stubs for the three methods specified by
 * SQLite.Callback interface.
 *
 */
public abstract class AbstractSimpleResult extends AbstractDatabaseResult {

    /**
     * Rows are ignored; subclasses hold values passed to their constructors instead.
     */
    public boolean newrow( String[] values ){
        return false;
    }

    public void columns( String[] columns ){
    }

    public void types( String[] types ){
    }

}
