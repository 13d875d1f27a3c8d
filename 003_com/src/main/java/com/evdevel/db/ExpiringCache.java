package com.evdevel.db;

import com.evdevel.ConfigurationException;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Maintains a list of open databases belonging to a project. The purpose of this class is to avoid having to close the connection  
 * to a database each time it is not used. The connections are made and released when requested by a database session. 
 * This class is a singleton. It is permanently active and releases connections to the databases it manages	 
 * after a specified time (defaultTimeout) in msec. 
 */
public final class ExpiringCache extends Thread
{
/**
 * An unused entry is closed on the first sweep after it ages past the timeout. With the 1000 msec
 * sweep, that is roughly 10 to 11 seconds after its last access.
 */
static final int defaultTimeout = 10000;  // default timeout in msec after which an unused entry is removed

private static final int sweepInterval = 1000;  // interval between two sweeps of this thread in msec

private int timeout = defaultTimeout;     // timeout in msec after which deleting each entry 

private boolean stopped;              // set to true when the thread should be stopped 

/**
 * Maps a group ID to a table from key to LocalDatabase. Every read or change at either level holds
 * the lock on this outer table.
 */
private Hashtable entriesByKey = new Hashtable( ); // hashtable for the entries, firts level for group, second level for key   

private static ExpiringCache instance;

/**
 * Returns the singleton instance.
 * @return
 */
static ExpiringCache getInstance() 
{ 
	if (instance==null)
		instance = new ExpiringCache( defaultTimeout );

	return instance;
}

/**
 * Class constuctor. 
 * @param theTimeout
 */
private ExpiringCache( int theTimeout )
{
	timeout = theTimeout;
	stopped = false;
	// The sweeping thread starts as soon as the singleton exists.
	start();
}

/**
 * Returns an entry, by group and key. If the entry does not exist yet, it is created, opened and stored.
 */
final LocalDatabase get( String theGroupID, String theKey ) throws ConfigurationException
{
	LocalDatabase result = null;

	synchronized ( entriesByKey ) 
	{
		// Get (or create) the second-level hashtable (the first level for
		// this entry
		Hashtable secondLevel = ( Hashtable ) entriesByKey.get( theGroupID );

		if ( secondLevel == null )
		{
			secondLevel = new Hashtable();

			entriesByKey.put( theGroupID, secondLevel );
		}

		result = ( LocalDatabase ) secondLevel.get( theKey );

		if ( result == null )
		{
			result = new LocalDatabase( theGroupID, theKey );

			if ( !result.isOpen( ) )
				result.open( );

			// The entry is stored under result.getKey() but looked up by theKey, so the two must
			// be equal for a later call to find it. If open() throws, nothing is stored, but the
			// group table created above is kept.
			secondLevel.put( result.getKey( ), result );
		}
	}

	return result;
}

/**
 * Removes an entry
 */
private final void evict( LocalDatabase theEntry )
{
	synchronized ( entriesByKey )
	{
		// First-level hashtable
		Hashtable secondLevel = ( Hashtable ) entriesByKey.get( theEntry.getGroupId() );

		if ( secondLevel != null )
		{
			LocalDatabase deleted = ( LocalDatabase ) secondLevel.remove( theEntry.getKey() );

			// Only the caller that actually removed the entry closes it. A sweep and evictGroup
			// working on the same entry therefore close it once.
			if ( deleted != null )
			{
				theEntry.close();
			}
		}
	}
}

/**
 * This method is run once each sweepInterval msec from the cache thread and removes from cache any entry
 * that was last accessed more than timeout msec ago, or all entries if theDeleteAll is true.
 * @param theDeleteAll true if all entries should be removed false othervise
 * 
 */
private void purge( boolean theDeleteAll )
{
	// Get a vector containing all of the LocalDatabases we control
	Vector caches = null;

	// Entries are copied under the lock and evicted afterwards, each eviction taking the lock on
	// its own. This way get() is not blocked for a whole sweep.
	synchronized( entriesByKey )
	{
		caches = new Vector();

		// First level			
		for( Iterator i = entriesByKey.values().iterator(); i.hasNext(); )
		{
			// Second level
			Hashtable secondLevel = ( Hashtable ) i.next();

			caches.addAll( secondLevel.values() );
		}
	}

	long currentMsec = System.currentTimeMillis();
	int i;

	for( i = 0; i < caches.size(); i++ )
	{
		LocalDatabase d = ( LocalDatabase ) caches.get( i );

		// Ask for the cache to be evicted if it is very old or we are clearing the entire cache
		if ( theDeleteAll || ( currentMsec - d.getLastAccessTime() ) > timeout )
		{
			evict( d );
		}
	}
}

/**
 * Stops the thread and marks instance as invalid
 */
public static void shutdown()
{
	if ( instance==null )
		return;

	// stop the thread, instance will be deleted when thread stops
	instance.stopped = true;

	// The interrupt cuts the current sleep short. The finally in run() still does a normal sweep
	// before the final full purge.
	instance.interrupt();

	while ( instance.isAlive() ) 
		Thread.yield(); 

	instance = null;
}

/** Remove all entries in a group
 * 
 * @param theGroupID
 */
public void evictGroup( String theGroupID )
{
	Vector caches = null;

	synchronized( entriesByKey )
	{
		caches = new Vector();

		// First level			
		Hashtable secondLevel = ( Hashtable ) entriesByKey.get( theGroupID );

		// Empty group tables are never removed from the first level, here or in evict().
		if ( secondLevel == null )
			return;

		caches.addAll( secondLevel.values() );
	}

	int i;

	for( i = 0; i < caches.size(); i++ )
	{
		LocalDatabase d = ( LocalDatabase ) caches.get( i );
		evict( d );
	}
}

public static void evictGroupFor( String theProjectName )
{
	// When no instance exists, nothing is cached and none is created.
	if ( instance == null )
		return;

	// Clean up caches for the project
	instance.evictGroup( theProjectName );
}

/**
 * Body of the thread. Removes expired entries each sweepInterval msec; when stopped, removes all entries.
 */
@Override
public void run()
{
	while( !stopped )
	{
		try
		{
			Thread.sleep( sweepInterval );
		}
		catch ( InterruptedException ex )
		{
		}
		finally
		{
			purge( false );
		}
	}
	// purge remaining entries
	purge( true );
}
}
