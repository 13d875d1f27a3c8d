/*
 * Runs authentication and simple statements against an application database under a per-thread
 * lock inherited from ThreadLockManager. Each statement method binds this object to the target
 * database, does its work through the inherited drop, insert or getTertiaryLastInsertId call, then
 * releases the binding, so the work must sit between bind and release. authenticate also takes the
 * application lock for the calling thread, checks the credentials, loads the profile and access
 * group through two helper queries, and then gives the lock back. ApplicationManager synchronizes
 * on its instance of this class around most of these calls.
 */
package com.evdevel.awrserver.application;

import com.evdevel.awrserver.LockException;
import com.evdevel.awrserver.ThreadLockManager;
import com.evdevel.awrserver.server.ServerApplication;
import com.evdevel.db.ApplicationDatabase;
import com.evdevel.db.SqlQueries;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.resultset.ResultSet;
import com.evdevel.util.AccessGroup;
import com.evdevel.util.ServerAccessData;
import com.evdevel.util.UserProfile;

import java.util.HashSet;
import java.util.Vector;
import java.util.logging.Level;

/**
 * Wrapper class for user authentication and management. Offers methods for
 * handling thread locking in the application database
 *
 */
class Application extends ThreadLockManager {

    // nothing to do when a thread is added or removed
    @Override
    protected void onThreadAdded( Integer tid ){
    }

    @Override
    protected void onThreadRemoved( Integer tid  ){
    }

    /**
     * throwException is handed to acquireLock unchanged.
     */
    boolean tryLock( Integer tid, ApplicationDatabase dbDestination, boolean throwException ){
        //No login details therefore username is null, password is null
        return acquireLock( tid, dbDestination, null, null, throwException );

    }

    boolean releaseLock( Integer tid, ApplicationDatabase dbDestination ){
        //No login details therefore username is null, password is null
        return releaseLock( tid, dbDestination, null, null );
    }

    final void execute( ApplicationDatabase dbDestination, String sql )
        throws SQLite.Exception {
        bind( this, null, null, dbDestination );
        // The statement goes through the inherited drop call while the binding is held, and
        // release follows it.
        drop( sql );
        release( this );
    }

    final void executeQuery( ApplicationDatabase dbDestination, String sql,
            AbstractResultSet callback ) throws SQLite.Exception {
        bind( this, null, null, dbDestination );
        insert( sql, callback );
        release( this );
    }

    final int executeCount( ApplicationDatabase dbDestination )
        throws SQLite.Exception {
        bind( this, null, null, dbDestination );
        // The value is read from the bound database before the binding is released.
        int result = getTertiaryLastInsertId();
        release( this );
        return result;
    }

    /**
     * Authenticate the current user against the app database
     *
     */
    ServerAccessData authenticate( Integer tid, ApplicationDatabase dbDestination,
                                  String username, String pass, String userIP )
        throws LockException {
        ServerAccessData sad = null;
        // A missing username or password returns null without touching the lock or the database.
        if( null == username || null == pass ){
            return sad;
        }

        // A false result is turned into a LockException here after logging.
        if( !acquireLock( tid, dbDestination, null, null, true ) ){
            ServerApplication.log( Level.INFO, "Failed authenticating user '"
                                               + username + "@" + userIP
                                               + " : cannot acquire the application lock" );
            throw new LockException(
                                     "Authentication failed : cannot acquire the application lock" );
        }

        // Binding happens only once the lock is held.
        bind( this, null, null, dbDestination );

        SerializableResultSet rs = new SerializableResultSet();
        try{
            String q = SqlQueries.selectUserProfileByCredentials( username, pass );
            insert( q, rs );
            // Any row from the credentials query counts as a match, and the profile is then loaded
            // again by username alone.
            if( rs.GetRowCount() > 0 ){
                sad = loadUserAccessData( username );
            } else{
                ServerApplication.log( Level.INFO, "Failed authenticating user " + username
                                                   + "@" + userIP
                                                   + " : invalid user name or password" );
            }
        } catch( SQLite.Exception e ){
            // A database error is logged and sad stays null, but control still falls through to
            // release the binding and the lock.
            ServerApplication.log( Level.INFO,
                "Failed reading user " + username + "@" + userIP
                                                   + " right from the application storage database: ",
                e );
        }

        release( this );
        // If the lock cannot be given back, the result is dropped, so the caller gets null even
        // for valid credentials.
        if( !releaseLock( tid, dbDestination, null, null ) ){
            ServerApplication.log( Level.FINE,
                "Failed authenticating user " + username + "@" + userIP
                                                   + " : cannot release the application lock" );
            sad = null;
        }
        return sad;
    }

    private ServerAccessData loadUserAccessData( String username )
        throws SQLite.Exception {
        ResultSet rs = new ResultSet();
        String query = SqlQueries.selectUserProfileByUsername( username );
        insert( query, rs );
        // At least one row is expected, since this runs only after the credentials query matched.
        // Columns are the user code, login, display name and access group code, with the first and
        // last parsed as ints.
        String[] row = (String[]) rs.GetRows().get( 0 ); // only one row

        int id = Integer.parseInt( row[0] ); // userCode
        String logn = row[1]; // userName
        String dsn = row[2]; // note :DisplayUserName
        int agId = Integer.parseInt( row[3] ); // accessGroup code
        UserProfile up = new UserProfile( id, logn, dsn, agId );

        // The group id is read back from the new profile, not from the parsed agId.
        AccessGroup ag = loadAccessGroup( up.GetAccessGroupLevelId() );

        return new ServerAccessData( up, ag, null );
    }

    private AccessGroup loadAccessGroup( int agId )
        throws SQLite.Exception {
        ResultSet rs;
        rs = new ResultSet();
        String qag = SqlQueries.selectAccessGroupName( agId );
        insert( qag, rs );
        String agName = ( (String[]) rs.GetRows().get( 0 ) )[0];

        HashSet ars = new HashSet();
        // Group code 0 skips the rights query and gets every code from
        // AccessGroup.GetAllAccessRights.
        if( 0 == agId ){ // admin user -- has all rights
            int[] all_ac = AccessGroup.GetAllAccessRights();
            for( int i = 0; i < all_ac.length; i++ ){
                ars.add( all_ac[i] );
            }
        } else{
            // A fresh result set keeps the group-name row out of the rights rows.
            rs = new ResultSet(); // reset
            String arq = SqlQueries.selectAccessGroupRights( agId );
            insert( arq, rs );
            Vector rows = rs.GetRows();
            for( int i = 0; i < rows.size(); i++ ){
                String[] row = (String[]) rows.get( i );
                // Only column 0 is read. The HashSet drops repeated codes, so rows "3", "3", "7"
                // give {3, 7}.
                int val = Integer.valueOf( row[0] ); // only access right code
                ars.add( val );
            }
        }
        return new AccessGroup( agName, ars, agId );
    }

    /**
     * Collects rows for the credentials check. authenticate reads only the row count, and column
     * names and types are ignored.
     */
    private static class SerializableResultSet extends AbstractResultSet {

        public static final long serialVersionUID = 1111111L;

        private Vector mRows;

        public void columns( String[] colNames ){
        }

        public void types( String[] types ){
        }

        public SerializableResultSet(){
            mRows = new Vector();
            mInSync = false;
        }

        public boolean newrow( String[] fields ){
            mRows.add( fields );
            // The inherited mInSync flag turns true on the first row and is cleared again by
            // CleanupAll.
            if( mInSync == false ){
                mInSync = true;
            }
            // Returning false tells the SQLite callback loop not to abort, so every row is
            // collected.
            return false;
        }

        public int GetRowCount(){
            // A null list counts as zero rows.
            return ( ( mRows == null ) ? 0 : mRows.size() );
        }

        @Override
        public void ShallowCopy( AbstractResultSet toCopy ){
        }

        @Override
        public void CleanupAll(){
            mRows.clear();
            mInSync = false;
        }

        @Override
        public String AsString(){
            StringBuffer strbuf = new StringBuffer();
            for( int i = 0; mRows != null && i < mRows.size(); i++ ){
                String[] s = (String[]) mRows.get( i );
                // Each row prints as "row#N : " with N counted from 1, then its fields each
                // followed by a space, e.g. "row#1 : a b ".
                strbuf.append( "row#" ).append( i + 1 ).append( " : " );
                for( int j = 0; j < s.length; j++ ){
                    strbuf.append( s[j] ).append( " " );
                }
                strbuf.append( "\n" );
            }
            return strbuf.toString();
        }

    }

}
