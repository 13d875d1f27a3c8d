/*
 * Base class for database result objects, which also act as SQLite callbacks. The constructor
 * raises a static count of created instances and finalize raises a count of reclaimed ones, so
 * PrintStats can log both.
 */
package com.evdevel.awrserver.db;

import SQLite.Callback;

import com.evdevel.awrserver.logging.Logger2;

import java.io.Serializable;
import java.util.logging.Level;

public abstract class AbstractDatabaseResult implements Serializable, Callback
{   
    public static final long serialVersionUID = 1111111L;
    
    private static int instanceCount = 0;
    private static int garbageCollectedCount = 0;

    protected AbstractDatabaseResult()
    {
        instanceCount++;
    }
    
    /** 
     * Counts the instances reclaimed by the garbage collector.
     */ 
    protected void finalize() throws Throwable 
    {
        garbageCollectedCount++;
        super.finalize();
    }
    
    public abstract String AsString();
    
    public static final void PrintStats() {
        // Logs both counters at INFO level; subtracting the second from the first gives the
        // results not yet finalized.
        Logger2.Log(Level.INFO, "Database result objects usage stats: "+instanceCount+" instances created "+garbageCollectedCount+" garbage collected");
    }
}
