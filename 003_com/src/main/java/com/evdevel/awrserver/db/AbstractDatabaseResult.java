package com.evdevel.awrserver.db;

import SQLite.Callback;

import com.evdevel.awrserver.server.ServerApplication;

import java.io.Serializable;
import java.util.logging.Level;

/**
 * This abstract class specifies the minimum requirement for the result that must
 * be sent from the server to the client new classes meant for such a network
 * exchange must inherit from this class for easier identification and to
 * provide common debugging help, such as printing a string representation or
 * tracking the number of instances while debugging
 *
 */
public abstract class AbstractDatabaseResult implements Serializable, Callback {

    public static final long serialVersionUID = 1111111L;

    /**
     * Shared by every subclass, so the totals mix all result types.
     */
    private static int mInstancesCreated = 0;

    private static int mInstancesGarbageCollected = 0;

    /**
     * Deserialized copies skip this constructor because the class is Serializable, so they are not
     * counted as created but are counted when finalized.
     */
    protected AbstractDatabaseResult(){
        mInstancesCreated++;
    }

    /**
     * Overriding the finalize() method to count the number of instances that
     * will be garbage collected
     * 
     * @see Object#finalize()
     */
    @Override
    protected void finalize() throws Throwable{
        // Runs only if the collector finalizes the object, so this total can stay below the
        // created count.
        mInstancesGarbageCollected++;
        super.finalize();
    }

    public static final void PrintStats(){
        ServerApplication.log( Level.INFO, "Database result objects usage stats: "
                                           + mInstancesCreated + " instances created "
                                           + mInstancesGarbageCollected
                                           + " garbage collected" );
    }

    /**
     * Each derived class must implement this method which returns a string
     * representation of the database result
     */
    public abstract String AsString();

}
