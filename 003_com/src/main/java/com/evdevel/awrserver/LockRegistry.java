package com.evdevel.awrserver;

import com.evdevel.util.IntHashTable;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Tracks clients that want to hold a lock on a shared resource.
 */
public class LockRegistry
{
	/**
	 * When a client no longer updates the timestamp for this interval in milliseconds, its 
	 * registration is removed automatically. 
	 */
	private static final long ENTRY_TIMEOUT_MS = 10 * 1000;
	
	/**
	 * Keeps client identifiers and their activity timestamps. 
	 */
	private Hashtable timestamps = new Hashtable ();
	
	/**
	 * States if the locked resource must be used exclusively or if it supports concurrency. 
	 */
	private boolean exclusive;
	
	/**
	 * Keeps the order in which clients asked to use the resource.
	 */
	private Vector queue = new Vector ();
	
	/**
	 * Marks for how long a client can wait in queue without renewing its request before it is dropped.
	 */
	private static final long LEASE_TIMEOUT_MS = 30 * 1000;
	
	/**
	 * Keeps track of the leases for each client.
	 */
	private IntHashTable leases = new IntHashTable ();
	
	/**
	 * The manager argument is not stored. A new registry starts non-exclusive with no entries, no
	 * queue and no leases.
	 */
	public LockRegistry (ThreadLockManager manager)
	{
		exclusive = false;
	}
	
	/**
	 * Registering again only refreshes the client's timestamp. The exclusive flag takes the value
	 * from the latest call, even when other clients are still registered.
	 */
	public void register (Integer identifier, boolean isExclusive)
	{
		timestamps.put (identifier, System.currentTimeMillis ());
		exclusive = isExclusive;
	}
	
	/**
	 * Returns false and leaves the flag unchanged for a client that was not registered. Removing
	 * any one registered client clears exclusivity for the whole registry.
	 */
	public boolean unregister (Integer identifier)
	{
		if (timestamps.remove (identifier) != null)
		{
			exclusive = false;
			return true;
		}
		
		return false;
	}
	
	/**
	 * An unknown client reports the current time, so elapsed-time checks against it come out near
	 * zero rather than failing on null.
	 */
	public long getTimestamp (Integer identifier)
	{
		Long l = (Long)timestamps.get (identifier);
		if (l == null)
		{
			return System.currentTimeMillis ();
		}
		
		return l.longValue ();
	}
	
	/**
	 * Refreshing an unknown client does nothing, so a refresh cannot register a client.
	 */
	public void refresh (Integer identifier)
	{
		if (!timestamps.containsKey (identifier)) return;
		
		timestamps.put (identifier, System.currentTimeMillis ());
	}
	
	public boolean hasEntries () {return timestamps.size () > 0;}
	
	public boolean isExclusive () {return exclusive;}
	
	public boolean isRegistered (Integer identifier){return timestamps.containsKey (identifier);}
	
	/**
	 * Drops clients idle for ten seconds or more. A 10000 ms gap already counts as stale, because
	 * the check uses >=.
	 */
	public void expireStale ()
	{
		/**
		 * Not applicable if the object is locked for exclusive use
		 */
		if (exclusive) return;
		
		long now = System.currentTimeMillis ();
		// iterate over a copy, since unregister modifies the table
		for (Iterator identifiers = new Vector (timestamps.keySet ()).iterator (); identifiers.hasNext ();)
		{
			Integer identifier = (Integer)identifiers.next ();
			// Example: a client stamped at 1000 and checked at 11000 gives a gap of 10000, which
			// is removed.
			if (now - ((Long)timestamps.get (identifier)).longValue () >= ENTRY_TIMEOUT_MS)
			{
				unregister (identifier);
			}
		}
	}
	
	/**
	 * Tries to acquire the lease for a given client. If the queue is empty, or the client is first in the queue, the lease is
	 * granted; otherwise the client is placed in the queue automatically.
	 */
	public synchronized boolean tryAcquire (Integer identifier)
	{
		/**
		 * Remove all clients which have not refreshed within lease interval
		 */
		dropReleasable ();
		
		// An empty queue grants the lease at once, without queuing the caller.
		if (queue.size () == 0)
		{
			return true;			
		}			
		else if (((Integer)queue.get (0)).equals (identifier))
		{
			// The head of the queue wins and is removed along with its lease, so the next client
			// in line moves to the front.
			dequeue (identifier);
			return true;
		}
		
		// Any other caller is queued, or has its existing lease renewed, and is refused for now.
		enqueue (identifier);
		return false;
	}
	
	private synchronized void dropReleasable ()
	{
		// Every queued client has a lease, because enqueue adds both together and dequeue removes
		// both; the lease lookup below relies on that pairing.
		if (queue.size () == 0) return;
		
		// Iterates over a copy, since dequeue changes the queue while the loop runs.
		Vector vector = new Vector (queue);
		for (Iterator queueIterator = vector.iterator (); queueIterator.hasNext ();)
		{
			Integer identifier = (Integer)queueIterator.next ();
			Lease lease = (Lease)leases.get (identifier);
			if (lease.isExpired ())
			{
				dequeue (identifier);
			}
		}
	}
	
	/**
	 * Registers a new request for the lease, or renews the timestamp for a client that is waiting for an open lease.
	 */
	public synchronized void enqueue (Integer identifier)
	{
		// A known client keeps its place in the queue; only its lease time moves forward.
		if (leases.containsKey (identifier))
		{
			((Lease)leases.get (identifier)).renew ();
		}
		else
		{
			queue.add (identifier);
			leases.put (identifier, new Lease (identifier));
		}
	}
	
	/**
	 * Removes a client from the queue and drops its lease.
	 */
	private synchronized void dequeue (Integer identifier)
	{
		queue.remove (identifier);
		leases.remove (identifier);
	}
	
	/**
	 * Keeps the time a client last renewed its request for the shared resource.
	 */
	class Lease
	{
		
		private long renewedAt;
		public Lease (Integer identifier)
		{
			renew ();
		}
		
		/**
		 * Strictly greater than 30000 ms: a lease renewed exactly 30 seconds ago is still live.
		 */
		public boolean isExpired ()
		{
			return System.currentTimeMillis () - renewedAt > LEASE_TIMEOUT_MS;
		}
		
		public void renew ()
		{
			renewedAt = System.currentTimeMillis ();
		}
	}
}
