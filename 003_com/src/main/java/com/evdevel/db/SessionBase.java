package com.evdevel.db;

import com.evdevel.ConfigurationException;

import java.util.logging.Level;

/**
 * Base class holding the standard and the exclusive server sessions.
 * 
 */
abstract class SessionBase implements DatabaseOperations
{    
    /** Session used by non-exclusive instances. */
    private static RemoteClient standardSession;
    /** Session used by exclusive instances. */
    private static RemoteClient exclusiveSession;
    
    /** Whether this instance uses the exclusive session */
    private boolean exclusive;
    
    /**
     * Sets whether this instance uses the exclusive session or the standard one.
     * @param exclusive
     */
    protected SessionBase(boolean exclusive)
    {
        this.exclusive = exclusive;
    }
    
    /**
     * Creates the session used by this instance.
     */
    protected final void register()
    {
        if (this.exclusive) {
            exclusiveSession = RemoteClient.getInstance(this, this.exclusive, true);
        } else {
            standardSession = RemoteClient.getInstance(this, this.exclusive, true);
        }
    }
    
    /**
     * Returns the exclusive or the standard session, depending on this instance.
     */
    protected final RemoteClient getSession()
    {
        // Get the default one or the exclusive one.
        return this.exclusive ? exclusiveSession : standardSession;
    }
    
    protected final boolean isSessionActive()
    {
        if (this.exclusive) {
            return (exclusiveSession == null) ? false : exclusiveSession.isLoggedIn(this);
        }
        return (standardSession == null) ? false : standardSession.isLoggedIn(this);
    }
    
    /**
     * Needs register to have run for this mode first, otherwise the session is null.
     */
    protected final void detach(boolean activate)
    {
        if (this.exclusive) {
            exclusiveSession.setLoggedIn(this, activate);
        } else {
            standardSession.setLoggedIn(this, activate);
            // A login or logout of the standard session starts or ends its server session, which
            // has no project open.
            RemoteMonthDatabase.openProject = null;
            
            // Deactivating the standard session also disconnects an active exclusive session.
            if (!activate && (exclusiveSession != null) && exclusiveSession.isLoggedIn(this))
            {
                exclusiveSession.disconnect();
                exclusiveSession.setLoggedIn(this, false);
            }
        }
    }
    
    protected final boolean isExclusive()
    {
        return exclusive;
    }
    
    protected final Level getLogLevel()
    {
        return Level.INFO;
    }
    
    /**
     * Respond to errors related to sessions.
     */
    public final void handleError(ConfigurationException e)
    {
        if (e == null)
            return;
        
        // Only status 4 on an exclusive instance with a disconnected exclusive session disables
        // the standard session. All other errors are ignored here.
        if (exclusive && e.GetStatus() == 4) 
        {
            if (exclusiveSession != null && !exclusiveSession.isConnected()) 
            {
                // Exclusive session is disconnected; notify the standard one
                if (standardSession != null)
                    standardSession.setDisabled(this);
            }
        }
    }
}
