package com.evdevel.awrserver.application;

import com.evdevel.awrserver.LockException;
import com.evdevel.awrserver.server.ServerApplication;
import com.evdevel.db.ApplicationDatabase;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.util.ServerAccessData;

import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;

/**
 * Singleton Wrapper class for user authentication, also keeps track of
 * the IP addresses each user is connected from and of the number of
 * connections per user and IP
 *
 */
public class ApplicationManager {

    /**
     * Single shared instance, created on the first getInstance call and never replaced.
     */
    private static ApplicationManager ave;

    private Application application;

    /** Hashtable <String, Vector> = username -> IP addresses of the user */
    private Hashtable userInstances = new Hashtable();

    /** Hashtable <String, Integer> = "ip\tusername" -> number of connections */
    private Hashtable connectionCounts = new Hashtable();

    /**
     * @param arg
     * @return always ApplicationManager instance
     */
    public synchronized static ApplicationManager getInstance( Object arg ){
        // arg is only type-checked and never stored; anything but a ServerApplication is logged
        // and rejected.
        if( !( arg instanceof ServerApplication ) ){
            final IllegalArgumentException e = new IllegalArgumentException(
                "Invalid argument type :" + arg.getClass() + "." );
            ServerApplication.log( Level.SEVERE, "Failed creating the application manager : "
                                                 + e.getMessage() );
            throw e;
        }
        if( ave == null ){
            ave = new ApplicationManager();
        }
        return ave;
    }

    /**
     * Checks username and password against application storage
     * 
     * @param tid
     * @param dbDestination
     * @param username
     * @param pass
     * @param userIP
     * @return accces data of the use
     * @throws LockException
     */
    public ServerAccessData authenticate( Integer tid, ApplicationDatabase dbDestination,
                                         String username, String pass, String userIP )
        throws LockException {
        final Application app = getApplication();
        if( app != null ){
            // Holding the Application monitor serializes authentication with execute, executeQuery
            // and executeCount, which share the same bind and release steps. tryLock, isLocked and
            // releaseLock do not take it.
            synchronized( app ){
                return app.authenticate( tid, dbDestination, username, pass, userIP );
            }
        }
        return null;
    }

    /**
     * Checks if it can be locked or not
     * 
     * @param tid
     * @param dbDestination
     * @param throwException
     * @return true if the lock can be done
     */
    public boolean tryLock( Integer tid, ApplicationDatabase dbDestination,
                           boolean throwException ){
        final Application app = getApplication();
        if( app != null ){
            return app.tryLock( tid, dbDestination, throwException );
        }
        return false;
    }

    public boolean isLocked( Integer tid ){
        final Application app = getApplication();
        if( app != null ){
            return app.hasLock( tid );
        }
        return false;
    }

    public void unlock( Integer tid ){
        final Application app = getApplication();
        if( app != null ){
            app.registerThread( tid );
        }
    }

    public boolean releaseLock( Integer tid ){
        final Application app = getApplication();
        if( app != null ){
            // The lock is released against the application storage database, not one chosen by the
            // caller.
            return app.releaseLock( tid, ServerApplication.GetApplicationStorage().getStorage() );
        }
        return false;
    }

    public void execute( ApplicationDatabase dbDestination, String sql )
        throws SQLite.Exception {
        final Application app = getApplication();
        if( app != null ){
            synchronized( app ){
                app.execute( dbDestination, sql );
            }
        }
    }

    public void executeQuery( ApplicationDatabase destDb, String sql,
            AbstractResultSet callback ) throws SQLite.Exception {
        final Application app = getApplication();
        if( app != null ){
            synchronized( app ){
                app.executeQuery( destDb, sql, callback );
            }
        }
    }

    public int executeCount( ApplicationDatabase dbDestination )
        throws SQLite.Exception {
        final Application app = getApplication();
        if( app != null ){
            synchronized( app ){
                return app.executeCount( dbDestination );
            }
        }
        return -1;
    }

    /**
     * Created lazily under the manager's monitor, so all callers share one Application.
     */
    private synchronized Application getApplication(){
        if( application == null ){
            application = new Application();
        }
        return application;
    }

    /**
     * @param username
     * @return number of IP addresses the user is connected from
     */
    public int getUserInstanceCount( String username ){
        // An entry can hold an empty Vector after the last disconnect, which still reads as 0.
        Object o = userInstances.get( username );
        if( o == null ){
            return 0;
        } else{
            return ( (Vector) o ).size();
        }
    }

    /**
     * This method is synchronized - only one thread at a time may
     * call it
     * 
     * @param username
     * @param userIP
     */
    public synchronized void userConnect( String username, String userIP ){

        final Object o = userInstances.get( username );

        ServerApplication.log( Level.INFO, "user connect " + username + "/" + userIP );

        Vector t = null;

        if( o == null ){
            t = new Vector();
        } else{
            t = (Vector) o;
        }

        // Counts are keyed per user and IP as "ip\tusername", so one IP used by two users is
        // counted separately.
        String keyIP = userIP + "\t" + username;
        Integer value = 1;

        // A first connection from this IP starts the count at 1 and overwrites any stale count.
        if( !t.contains( userIP ) ){

            t.add( userIP );
            userInstances.put( username, t );
            connectionCounts.put( keyIP, value );
        } else{

            Integer y = (Integer) connectionCounts.get( keyIP );

            // The IP was listed without a count; this is logged and the count restarts at 1.
            if( y == null ){
                connectionCounts.put( keyIP, value );
                ServerApplication.log( Level.INFO, "IP to instances value for : " + keyIP
                                                   + " was null" );
            } else{
                connectionCounts.put( keyIP, y.intValue() + 1 );
            }

        }

    }

    /**
     * This method is synchronized - only one thread at a time may
     * call it
     * 
     * @param username
     * @param userIP
     */
    public synchronized void userDisconnect( String username, String userIP ){
        // A null user or IP is ignored.
        if( username == null || userIP == null ){
            return;
        }
        ServerApplication.log( Level.INFO, "user disconnect " + username + "/" + userIP );
        Object o = userInstances.get( username );
        Vector t = null;

        if( o == null ){
            t = new Vector();
        } else{
            t = (Vector) o;
        }

        // A disconnect from an IP never registered for this user changes nothing.
        if( !t.contains( userIP ) ){

            return;
        }

        String keyUserIP = userIP + "\t" + username;
        Integer y = (Integer) connectionCounts.get( keyUserIP );

        if( y != null ){
            final int ycount = y.intValue();
            if( ycount > 1 ){
                // decrement to y-1 since it is >1
                y = new Integer( ycount - 1 );
                connectionCounts.put( keyUserIP, y );

            } else{
                // must remove because it was 1 (or less)
                connectionCounts.remove( keyUserIP );
                // The IP leaves the user's list only when its last connection closes; the user's
                // entry stays in userInstances.
                t.remove( userIP );
            }

        } else{
            // A listed IP with no count is only logged, and the IP stays in the user's list.
            ServerApplication.log( Level.INFO, "IP to instances value for : " + keyUserIP
                                               + " was null" );
        }

    }

}
