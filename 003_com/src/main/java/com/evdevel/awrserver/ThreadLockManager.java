package com.evdevel.awrserver;

import com.evdevel.ConfigurationException;
import com.evdevel.Marker;
import com.evdevel.awrserver.server.ServerApplication;
import com.evdevel.db.ApplicationDatabase;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.db.DatabaseOperations;
import com.evdevel.db.ProjectDatabase3;
import com.evdevel.db.ProjectDbApi;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.resultset.DoubleHashtableResultSet;
import com.evdevel.util.JulianDay;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;

/**
 * Tracks which server threads hold the database lock and forwards the database API
 * to a wrapped {@link DatabaseAccess} instance.
 */
public abstract class ThreadLockManager extends DatabaseAccess implements Marker {
	
	// threads registered for the database lock
	private LockRegistry threadLocks = new LockRegistry(this);
	private DatabaseAccess database;

	protected ThreadLockManager(){
		super();
		// The database calls below are all passed on to this instance, which create() builds
		// during construction.
		database = create();
		
	}
	
	/**
	 * Acquires the lock for the specified thread id. If the thread is already registered, returns
	 * true immediately. The database file locks are taken when no other thread holds the lock.
	 * 
	 * @param threadId id of the server thread that wants to acquire the lock
	 * @param appDb application database (to lock as well)
	 * @param projectDb the project database
	 * @param dbApi database handle
	 * @param exclusive whether an exclusive lock is requested
	 * @return true if the lock was acquired, false otherwise
	 */
	protected final boolean acquireLock(Integer threadId, 
			ApplicationDatabase appDb, ProjectDatabase3 projectDb, 
			ProjectDbApi dbApi, 
			boolean exclusive){		
		
		// All of the lock state is changed only while holding threadLocks, so that checking and
		// registering happen as one step.
		synchronized (threadLocks) {
			
			if (threadLocks.isRegistered(threadId)){
				// Asking again from a thread that already holds the lock succeeds and does not
				// take the file locks a second time.
				return true; 
			}
			else if (threadLocks.tryAcquire(threadId)){
				
				if(threadLocks.hasEntries()){
					// Stale entries are dropped first; when that leaves no holders, the file locks
					// they held are released before the new thread continues.
					threadLocks.expireStale();
					if(!threadLocks.hasEntries()){
						try {
							releaseFileLocks(appDb, projectDb, dbApi); 
						}
						catch (FileNotFoundException e) {
							ServerApplication.log(Level.INFO, "Failed to release " +
									"the database file lock(s) (inactivity time-out reached) when trying to acquire the lock for the server thread ID " + threadId, e);
							// When that release fails, the request is refused and the thread is
							// not registered.
							return false;
						}
						catch (IOException e) {
							ServerApplication.log(Level.FINE, "Failed to release " +
									"the database file lock(s) (inactivity time-out reached) when trying to acquire the lock for the server thread ID " + threadId, e);
							return false;
						}
					}
					else if(exclusive || threadLocks.isExclusive()){
						threadLocks.enqueue(threadId);
						return false;
					}
				}
				
				try {					
					// Only the first holder takes the file locks. Later shared holders join on the
					// locks already held, so their exclusive flag does not change those locks.
					if(!threadLocks.hasEntries())
						acquireFileLocks(appDb, projectDb, dbApi, exclusive);
					threadLocks.register(threadId, exclusive);
					return true;
				}
				catch (FileNotFoundException e) {
					ServerApplication.log(Level.INFO, "Failed to acquire database " +
							"file locks for the server thread ID : " + threadId, e);
					return false;
				}
				catch (IOException e) {
					ServerApplication.log(Level.INFO, "Failed to acquire database " +
							"file locks for the server thread ID : " + threadId, e);
					return false;
				}							
			}
			else{
				return false;
			}
		}
	}
	
	/**
	* Locks the database files.
	* 
	* @param appDb The application database.
	* @param projectDb The Project database.
	* @param dbApi Database handle associated with the current instance.
	* @param isExclusive whether an exclusive lock is requested
	* @throws IOException 
	* @throws FileNotFoundException 
	*/
	private void acquireFileLocks(ApplicationDatabase appDb, ProjectDatabase3 projectDb, 
			ProjectDbApi dbApi, boolean isExclusive) throws FileNotFoundException, IOException {
		// Configuration and lock errors are passed on as IOExceptions, so the caller does not
		// register the thread when a file did not lock.
		try{
			if(appDb != null)
				appDb.reconnect(isExclusive);
			if(projectDb != null)
				projectDb.reconnect(isExclusive);
			if(dbApi != null)
				dbApi.reconnect(isExclusive);
		}
		catch(ConfigurationException e){ throw new IOException(e); }
		catch(LockException e){ throw new IOException(e); }
	}

	/**
	 * Checks whether the specified thread holds the lock.
	 * @param threadId the id of the thread to check
	 * @return true if specified thread id is registered, false otherwise
	 */
	public final boolean hasLock(Integer threadId){
		boolean result;
		synchronized (threadLocks) {
			result = threadLocks.isRegistered(threadId);
		}	
		return result;
	}
	
	public final void registerThread(Integer threadId){
		synchronized (threadLocks) {
			// Refreshes the thread's entry, which keeps expireStale from treating an active thread
			// as stale.
			threadLocks.refresh(threadId);
		}
	}

	/**
	 * Releases the lock of the specified thread id. The database file locks are released when
	 * no other thread holds the lock.
	 * @param threadId the id of the thread releasing the lock
	 * @param appDb the application database
	 * @param projectDb the project database
	 * @param dbApi database handle
	 * @return false if it was unable to release the lock on the files, true otherwise
	 */
	protected final boolean releaseLock(Integer threadId, ApplicationDatabase appDb, 
			ProjectDatabase3 projectDb, ProjectDbApi dbApi){
		synchronized (threadLocks) {

			// Unknown thread ids are ignored and return true; the files are unlocked only when the
			// last holder leaves.
			if (threadLocks.unregister(threadId)){
				try {
					if(!threadLocks.hasEntries())
						releaseFileLocks(appDb, projectDb, dbApi);
				}
				catch (FileNotFoundException e) {
					ServerApplication.log(Level.INFO, "Failed to release the " +
							"database file lock(s) for the server thread ID : " + threadId + " when trying to release the lock : ", e);
					return false;
				}
				catch (IOException e) {
					ServerApplication.log(Level.FINE, "Failed to release the " +
							"database file lock(s) for the server thread ID : " + threadId + " when trying to release the lock : ", e);
					return false;
				}
			}							
			return true;
		}
	}
	
	/**
	 * Removes the lock of the specified thread and notifies the implementation.
	 * @param threadId the id of the thread to remove
	 * @param appDb the application database handle
	 * @param projectDb the project database handle
	 * @param dbApi database handle
	 */
	protected void removeThread(Integer threadId, ApplicationDatabase appDb, 
			ProjectDatabase3 projectDb, ProjectDbApi dbApi){
		synchronized (threadLocks) {
			try {
				// The file locks are released when this thread was registered and no other
				// thread still holds the lock.
				if (threadLocks.unregister(threadId) && !threadLocks.hasEntries())
					releaseFileLocks(appDb, projectDb, dbApi);
				
				// This hook is not called when releasing the file locks throws.
				onThreadRemoved(threadId);
			}
			catch (FileNotFoundException e) {
				ServerApplication.log(Level.INFO, "Failed to release the " +
						"database file lock(s) for the server thread ID : " + threadId + " when trying to remove the server thread : ", e);
			}
			catch (IOException e) {
				ServerApplication.log(Level.FINE, "Failed to release the " +
						"database file lock(s) for the server thread ID : " + threadId + " when trying to remove the server thread : ", e);
			}
		}		
	}	
	
	/**
	 * Unlocks the database files.
	 * 
	 * @param appDb The application database.
	 * @param projectDb The project database.
	 * @param dbApi Database handle associated with the current instance.
	 * @throws IOException 
	 */
	private void releaseFileLocks(ApplicationDatabase appDb, ProjectDatabase3 projectDb, ProjectDbApi dbApi) throws IOException{
		// ConfigurationException is ignored; an IOException stops the loop, so the databases after
		// the failing one stay locked.
		try{
			if (appDb != null) {
				appDb.createFile();
			}
			if (projectDb != null) {
				projectDb.createFile();
			}
			if (dbApi != null) {
				dbApi.createFile();
			}
		}
		catch(ConfigurationException e){}
	}
	
	/**
	 * Called after the specified thread was removed.
	 * @param threadId the id of the removed thread
	 */
	protected abstract void onThreadRemoved(Integer threadId);

	protected abstract void onThreadAdded(Integer threadId);
	
	
	/**
	 * From here on every DatabaseAccess method just forwards to the wrapped instance, without
	 * taking the thread lock.
	 */
	@Override
	public void bind(Object st, DatabaseOperations op1, DatabaseOperations op2,
			DatabaseOperations op3) {
		database.bind(st, op1, op2, op3);

	}

	@Override
	public void release(Object st) {
		database.release(st);

	}

	@Override
	public void execute(String query) throws SQLite.Exception {
		database.execute(query);

	}

	@Override
	public void executeQuery(String query, AbstractResultSet rs) throws SQLite.Exception {
		database.executeQuery(query, rs);

	}

	@Override
	public void prepare(String query) throws SQLite.Exception {
		database.prepare(query);

	}

	@Override
	public void queryInto(String query, AbstractResultSet rs) throws SQLite.Exception {
		database.queryInto(query, rs);

	}

	@Override
	public void drop(String what) throws SQLite.Exception {
		database.drop(what);

	}

	@Override
	public void insert(String to, AbstractResultSet from) throws SQLite.Exception {
		database.insert(to, from);

	}

	@Override
	public int getPrimaryLastInsertId() throws SQLite.Exception {
		return database.getPrimaryLastInsertId();
	}

	@Override
	public int getSecondaryLastInsertId() throws SQLite.Exception {
		return database.getSecondaryLastInsertId();
	}

	@Override
	public int getTertiaryLastInsertId() throws SQLite.Exception {
		return database.getTertiaryLastInsertId();
	}

	@Override
	public void queryBetween(String table, AbstractResultSet rsSeg,
			JulianDay from, JulianDay to, boolean isHeadColumn) throws SQLite.Exception, ConfigurationException {
		database.queryBetween(table, rsSeg, from, to, isHeadColumn);

	}

	@Override
	public void queryBefore(String table, AbstractResultSet rsSeg, JulianDay date,
			boolean isHeadColumn) throws SQLite.Exception, ConfigurationException {
		database.queryBefore(table, rsSeg, date, isHeadColumn);

	}

	@Override
	public void queryAt(String table, AbstractResultSet rsSeg, JulianDay date, boolean isHeadColumn) throws SQLite.Exception, ConfigurationException {
		database.queryAt(table, rsSeg, date, isHeadColumn);

	}

	@Override
	public void queryRange(String table, AbstractResultSet rsSeg,
			JulianDay from, JulianDay to, boolean isHeadColumn) throws SQLite.Exception, ConfigurationException {
		database.queryRange(table, rsSeg, from, to, isHeadColumn);

	}

	@Override
	public void filterByList(String table, AbstractResultSet dst, ArrayList src,
			boolean isTextMatch) throws SQLite.Exception, ConfigurationException {
		database.filterByList(table, dst, src, isTextMatch);

	}

	@Override
	public AbstractResultSet applyFilter(AbstractResultSet rset,
			String schemeName, boolean isHashtableFinalized)
			throws SQLite.Exception {
		return database.applyFilter(rset, schemeName, isHashtableFinalized);
	}

	@Override
	public AbstractResultSet applyGroup(AbstractResultSet rset, String schemeName,
			boolean isHashtableFinalized) throws SQLite.Exception {
		return database.applyGroup(rset, schemeName, isHashtableFinalized);
	}

	@Override
	public AbstractResultSet applyLimit(AbstractResultSet rset, String schemeName,
			boolean isHashtableFinalized) throws SQLite.Exception {
		return database.applyLimit(rset, schemeName, isHashtableFinalized);
	}

	@Override
	public DoubleHashtableResultSet mergeInto(DoubleHashtableResultSet dest, String fromTable) throws SQLite.Exception {
		return database.mergeInto(dest, fromTable);
	}

	@Override
	public DoubleHashtableResultSet mergeFrom(DoubleHashtableResultSet src,
			String intoTable) throws SQLite.Exception {
		return database.mergeFrom(src, intoTable);
	}

	@Override
	public void handleError(Object action, SQLite.Exception error) {
		database.handleError(action, error);
	}

	@Override
	public SQLite.Exception getLastError() {
		return database.getLastError();
	}

	@Override
	public void deleteTable(String name) throws SQLite.Exception {
		database.deleteTable(name);
	}

	@Override
	public void updateRecord(String tableName, AbstractResultSet record)
			throws SQLite.Exception {
		database.updateRecord(tableName, record);

	}

	@Override
	public AbstractResultSet applySort(AbstractResultSet rset, String schemeName,
			boolean isHashtableFinalized) throws SQLite.Exception {
		return database.applySort(rset, schemeName, isHashtableFinalized);
	}
}
