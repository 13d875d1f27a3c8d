/*
 * Base for a server project that owns a session store and a month store, tracks which server
 * threads use it, and guards project, update and backup access with locks. Both stores start null,
 * so initStores must run before any method that dereferences them. Each database helper binds one
 * store into the inherited ThreadLockManager slots, runs one statement or query, then releases the
 * binding. Public maintenance operations take the project lock, do their work and release the lock
 * in a finally block; a failed acquire throws LockException, while a failed release is only
 * logged. Update and backup locks pair an in-memory registry of the owning thread with a file lock
 * taken through the application storage, keyed by project name.
 */
package com.evdevel.awrserver.registry;

import com.evdevel.ConfigurationException;
import com.evdevel.awrserver.LockException;
import com.evdevel.awrserver.LockRegistry;
import com.evdevel.awrserver.ThreadLockManager;
import com.evdevel.awrserver.db.BooleanResult;
import com.evdevel.awrserver.server.ServerApplication;
import com.evdevel.db.ExpiringCache;
import com.evdevel.db.SimpleDatabase;
import com.evdevel.db.schema.DbSchemaUpgradeTool;
import com.evdevel.project.MigrateFileLock;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.util.JulianDay;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;
import java.util.logging.Level;

public abstract class AbstractProject extends ThreadLockManager {

	/**
	 * Key shared by the cache eviction group, the update and backup file locks, and the month
	 * store connection.
	 */
	private String projectName;
	/**
	 * Ids of threads using this project; every access synchronizes on this Vector itself.
	 */
	private Vector threadIds;
	/**
	 * Registry of the thread holding the update file lock; acquireUpdateLock refuses while any
	 * entry exists, so at most one thread is registered through it at a time.
	 */
	private LockRegistry updateLock;
	/**
	 * Registry of the thread holding the backup/restore file lock, with the same single-holder
	 * rule as updateLock.
	 */
	private LockRegistry backupLock;
	/**
	 * Created lazily by the first upgradeSchema call and reused for later upgrades.
	 */
	private MigrateFileLock upgrader;
	private ProjectConnection monthStore;
	private ProjectSession projectState;
	private boolean ready;
	/**
	 * Only reset sets this in the shown code; subclasses may write it directly because it is
	 * protected.
	 */
	protected boolean busy;

    protected AbstractProject(final String projectName) {
        this.projectName = projectName;
        threadIds = new Vector();
        updateLock = new LockRegistry(this);
        backupLock = new LockRegistry(this);
        busy = false;
        ready = true;
    }

    public abstract void configure(boolean reconfigure) throws ConfigurationException;

    protected final ProjectConnection getMonthStore() {
    	return monthStore;
    }
    
    protected final ProjectSession getProjectState() {
    	return projectState;
    }

    protected final void setReady(boolean ready) {
    	this.ready = ready;
    }
    
    protected final boolean isReady() {
    	return ready;
    }

    /**
     * Creates each store only when it is still null, so repeated calls keep the existing instances
     * and their open databases.
     */
    protected final void initStores() {
    	if (projectState == null) {
    		projectState = new ProjectSession();
    	}
        if (monthStore == null) {
        	monthStore = new ProjectConnection(getProjectName());
        }
    }
    
    final boolean isBusy() {
    	return busy;
    }

    /**
     * Drops this project's cached entries before calling execute on each existing store, then
     * returns the flags to their constructor state (not busy, ready). Null stores are skipped, so
     * it is safe to call before initStores.
     */
    protected final void reset() {
    	ExpiringCache.evictGroupFor(projectName);
        if (projectState != null) {
        	projectState.execute();
        }
        if (monthStore != null) {
        	monthStore.execute();
        }
        busy = false;
        ready = true;
    }

    protected String getProjectName() {
        return projectName;
    }

    /**
     * Adds a thread to the list of threads that use this project.
     *
     * @param threadId The id of the thread in the list.
     */
	@Override
	protected void onThreadAdded(Integer threadId) {
		// Duplicates are not checked, so a thread added twice appears twice.
		synchronized (threadIds) {
			threadIds.add(threadId);
		}
    }

    /**
     * Removes a thread from the list of threads that use this project.
     *
     * @param threadId The id of the thread removed.
     */
	@Override
	protected void onThreadRemoved(Integer threadId) {
		// The Integer argument selects Vector.remove(Object), which drops only the first matching
		// occurrence; an id added twice must be removed twice before hasThreads reports it gone.
		synchronized (threadIds) {
			threadIds.remove(threadId);
		}
    }

	final boolean hasThreads() {
		synchronized (threadIds) {
			return threadIds != null && threadIds.size() > 0;
		}
	}

	/**
	 * Returns a snapshot so callers can iterate without holding the threadIds monitor or seeing
	 * later changes.
	 */
	final Vector copyThreadIds() {
		synchronized (threadIds) {
			return (threadIds == null) ? null : new Vector(threadIds);
		}
	}

	/**
	 * Connects the month store under the project name only when it is not already open, so calling
	 * it again is a no-op.
	 */
	final void ensureConfigured() throws ConfigurationException {
		if (!getMonthStore().isOpen()) {
			getMonthStore().connect(projectName);
		}
	}
	
    /**
     * Passes null in the first database slot, with the session and month databases after it;
     * forceReopen is forwarded unchanged to acquireLock.
     */
    final boolean acquireProjectLock(Integer threadId, boolean forceReopen) {
    	return acquireLock(threadId, null, getProjectState().getDatabase(), getMonthStore().getDatabase(), forceReopen);
    }

    final boolean releaseProjectLock(Integer threadId) {
    	return releaseLock(threadId, null, getProjectState().getDatabase(), getMonthStore().getDatabase());
    }
    
    /**
     * Commits are made only when this thread holds the project lock, month store first and then
     * session. The update and backup releases return false for a thread that never registered, so
     * they can run unconditionally here; removeThread then gets null for any store not yet
     * created.
     */
    final void releaseAllLocks(Integer threadId) {
        if (hasLock(threadId)) {
        	monthStore.getDatabase().commit();
        	projectState.getDatabase().commit();
    	}
        releaseUpdateLock(threadId);
        releaseBackupLock(threadId);
        
        removeThread(threadId, null,
                projectState == null ? null : projectState.getDatabase(),
                monthStore == null ? null : monthStore.getDatabase());
    }
    
	/**
	 * The session database is bound in the second slot, and release(this) follows the statement to
	 * drop the binding.
	 */
	final void executeOnSession(String sql) throws SQLite.Exception {
		bind(this, null, getProjectState().getDatabase(), null);
		prepare(sql);
		release(this);
	}

	final void runQueryWithResult(String sql, AbstractResultSet results) throws SQLite.Exception {
		bind(this, null, getProjectState().getDatabase(), null);
		queryInto(sql, results);
		release(this);
	}
	
	/**
	 * Reads the secondary-slot value, matching the session database bound in the second argument.
	 */
	final int countSessionRows() throws SQLite.Exception {
		bind(this, null, getProjectState().getDatabase(), null);
		int rows = getSecondaryLastInsertId();
		release(this);
		return rows;
	}
	
	/**
	 * The month store is bound in the first slot; this and the three query helpers below differ
	 * only in which inherited day-based query they call, all with false as the last argument.
	 */
	final void queryRange(String sql, AbstractResultSet results, JulianDay startDay, JulianDay endDay) throws SQLite.Exception, ConfigurationException {
    	bind(this, getMonthStore().getDatabase(), null, null);
    	queryBetween(sql, results, startDay, endDay, false);
		release(this);
	}
	
	final void queryDay(String sql, AbstractResultSet results, JulianDay atDay) throws SQLite.Exception, ConfigurationException {
        bind(this, getMonthStore().getDatabase(), null, null);
        queryBefore(sql, results, atDay, false);
		release(this);
	}
	
    final void queryDayFiltered(String sql, AbstractResultSet results, JulianDay atDay) throws SQLite.Exception, ConfigurationException {
        bind(this, getMonthStore().getDatabase(), null, null);
        queryAt(sql, results, atDay, false);
        release(this);
    }

    final void queryRangeFiltered(String sql, AbstractResultSet results, JulianDay start, JulianDay end) throws SQLite.Exception, ConfigurationException {
    	bind(this, getMonthStore().getDatabase(), null, null);
    	queryRange(sql, results, start, end, false);
        release(this);
    }

	final void executeOnMonthStore(String sql) throws SQLite.Exception {
		bind(this, getMonthStore().getDatabase(), null, null);
		execute(sql);
		release(this);
	}

	final void executeQueryOnMonthStore(String sql, AbstractResultSet results) throws SQLite.Exception {
		bind(this, getMonthStore().getDatabase(), null, null);
		executeQuery(sql, results);
		release(this);
	}

	/**
	 * Unlike executeOnMonthStore, this binds the month store's active database instead of
	 * getDatabase(), and reads the field directly rather than through the getter.
	 */
	final void executeBackup(String sql) throws SQLite.Exception {
		bind(this, monthStore.getActiveDatabase(), null, null);
		execute(sql);
		release(this);
	}

    final void queryBackup(String sqlFilters, AbstractResultSet results) throws SQLite.Exception {
        bind(this, monthStore.getActiveDatabase(), null, null);
        executeQuery(sqlFilters, results);
        release(this);
    }

    /**
     * Returns getPrimaryLastInsertId for the month store bound in the first slot.
     */
    final int countRows() throws SQLite.Exception {
		bind(this, getMonthStore().getDatabase(), null, null);
		int columns = getPrimaryLastInsertId();
		release(this);
		return columns;
	}
	
    /**
     * Hands both stores to the MigrateFileLock, which performs the upgrade from fromVersion to
     * toVersion and returns its result.
     */
    public boolean upgradeSchema(DbSchemaUpgradeTool tool, String schemaName, String fromVersion, String toVersion)
            throws ConfigurationException {
        if (upgrader == null) {
            upgrader = new MigrateFileLock();
        }
        return upgrader.upgradeWithLock(tool, schemaName, fromVersion, toVersion, getProjectState(), getMonthStore());
    }

    /**
     * Reentrant per thread: if thread 5 holds the lock, a second call from 5 returns true without
     * relocking the file, while thread 7 gets false. The thread is registered only after
     * lockUpdateFile succeeds, so the registry never names a holder whose file lock failed.
     */
    final boolean acquireUpdateLock(Integer threadId) {
    	synchronized (updateLock) {
            if (updateLock.isRegistered(threadId)) {
    			return true;
    		} else if (updateLock.hasEntries()) {
                return false;
            }
        	try {
        		ServerApplication.GetApplicationStorage().lockUpdateFile(projectName);
                updateLock.register(threadId, true);
        		return true;
            } catch (FileNotFoundException ex) {
                ServerApplication.log(Level.INFO, "Failed to acquire the update file lock for the server thread ID : " + threadId, ex);
        		return false;
            } catch (IOException ex) {
				ServerApplication.log(Level.INFO, "Failed to acquire the update file lock for the server thread ID : " + threadId, ex);
        		return false;
            }
    	}
    }
    
    /**
     * Same protocol as acquireUpdateLock, applied to the backup/restore file lock and backupLock.
     */
    final boolean acquireBackupLock(Integer threadId) {
    	synchronized (backupLock) {
            if (backupLock.isRegistered(threadId)) {
    			return true;
    		} else if (backupLock.hasEntries()) {
                return false;
            }
        	try {
        		ServerApplication.GetApplicationStorage().lockBackupFile(projectName);
                backupLock.register(threadId, true);
        		return true;
            } catch (FileNotFoundException ex) {
                ServerApplication.log(Level.INFO, "Failed to acquire the backup/restore file lock for the server thread ID : " + threadId, ex);
        		return false;
            } catch (IOException ex) {
				ServerApplication.log(Level.INFO, "Failed to acquire the backup/restore file lock for the server thread ID : " + threadId, ex);
        		return false;
            }
    	}
    }
    
    /**
     * Reports whether the lock is held by someone other than the caller: false when the caller is
     * registered, otherwise true if another thread is registered or the storage reports the update
     * file locked without a registry entry.
     */
    final boolean isUpdateLockHeld(Integer threadId) {
    	synchronized (updateLock) {
            if (updateLock.isRegistered(threadId)) {
    			return false;
    		}
            return updateLock.hasEntries() || ServerApplication.GetApplicationStorage().isUpdateFileLocked(projectName);
    	}
    }
    
	/**
	 * Same check as isUpdateLockHeld for the backup/restore lock.
	 */
	final boolean isBackupLockHeld(Integer threadId) {
		synchronized (backupLock) {
            if (backupLock.isRegistered(threadId)) {
				return false;
			}
            return backupLock.hasEntries() || ServerApplication.GetApplicationStorage().isBackupFileLocked(projectName);
		}
    }
    
    /**
     * Returns true whenever the thread was registered, even if unlocking the file then fails; the
     * entry is already gone, so the failure is only logged. Returns false for a thread that held
     * nothing.
     */
    final boolean releaseUpdateLock(Integer threadId) {
    	synchronized (updateLock) {
    		if (updateLock.unregister(threadId)) {
        		try {
					ServerApplication.GetApplicationStorage().unlockUpdateFile(projectName);
                } catch (FileNotFoundException ex) {
                    ServerApplication.log(Level.INFO, "Failed to release the update file lock for the server thread ID : "
						+ threadId + " when trying to release the lock : ", ex);
                } catch (IOException ex) {
                    ServerApplication.log(Level.INFO, "Failed to release the update file lock for the server thread ID : "
						+ threadId + " when trying to release the lock : ", ex);
                }
        		return true;
    		} else {
    			return false;
    		}
    	}
    }
    
    /**
     * Backup counterpart of releaseUpdateLock with the same return rules.
     */
    final boolean releaseBackupLock(Integer threadId) {
    	synchronized (backupLock) {
    		if (backupLock.unregister(threadId)) {
        		try {
					ServerApplication.GetApplicationStorage().unlockBackupFile(projectName);
                } catch (FileNotFoundException ex) {
                    ServerApplication.log(Level.INFO, "Failed to release the backup/retore file lock for the server thread ID : "
						+ threadId + " when trying to release the lock : ", ex);
                } catch (IOException ex) {
                    ServerApplication.log(Level.INFO, "Failed to release the bacup/restore file lock for the server thread ID : "
						+ threadId + " when trying to release the lock : ", ex);
                }
        		return true;
    		} else {
    			return false;
    		}
    	}
    }
    
    /**
     * @return The names of the monthly databases in the interval.
     * @throws LockException if the project lock could not be acquired.
     */
    public ArrayList getDatabaseNamesInInterval(Integer threadId, int startDay, int endDay) throws LockException {
    	// Acquired with forceReopen false; the int days are wrapped in JulianDay before the month
    	// store lists the databases between them.
    	if (!acquireProjectLock(threadId, false)) {
            ServerApplication.log(Level.INFO, "Failed retrieving the database names in interval for  project '"
                    + getProjectName() + "' for server thread ID : " + threadId + " : cannot acquire the project lock");
            throw new LockException("Failed retrieving the database names : cannot acquire the project lock");
    	}
    	try {
    		return monthStore.listBetween(new JulianDay(startDay), new JulianDay(endDay));
    	} finally {
    		// Runs after the list is built, so a failed release is logged without hiding the
    		// returned list or any exception from listBetween.
    		if (!releaseProjectLock(threadId)) {
                ServerApplication.log(Level.INFO, "Failed retrieving the database names in interval for  project '"
                        + getProjectName() + "' for server thread ID : " + threadId + " : cannot release the project lock");
    		}
    	}
    }
    
    /**
     * @param databaseName The name of the database to check.
     * @return A BooleanResult wrapping the month store's check of this database.
     */
    public BooleanResult checkMonthDatabase(String databaseName) {
    	// Takes no project lock, so the answer reflects the month store at the moment of the call.
    	return new BooleanResult(monthStore.isCurrentFile(databaseName));
    }
    
    public void deleteMonthDatabase(Integer threadId, String databaseName) throws LockException {
    	// Acquired with forceReopen true before the file is deleted.
    	if (!acquireProjectLock(threadId, true)) {
            ServerApplication.log(Level.INFO, "Failed deleting project '" + getProjectName()
            	+ "' month database file '" + databaseName  + "' for server thread ID : " + threadId
            	+ " : cannot acquire the project lock");
            throw new LockException("Failed deleting project month database file : cannot acquire the project lock");
    	}
        try {
        	monthStore.deleteFile(databaseName);
        } finally {
    		if (!releaseProjectLock(threadId)) {
                ServerApplication.log(Level.INFO, "Failed deleting project '" + getProjectName()
                	+ "' month database file '" + databaseName  + "' for server thread ID : " + threadId
                	+ " : cannot release the project lock");
    		}
        }
    }

    /**
     * Returns the data folder path, creating the folder if it does not exist.
     */
    public static String getDataFolder() throws ConfigurationException {
    	// The path ends with a separator, so callers can append a file name directly.
    	String dataFolder = ServerApplication.GetApplicationFolder() + File.separator + "data" + File.separator;
    	File dataFolderFile = new File(dataFolder);
    	if (dataFolderFile.exists() == false) {
    		// mkdir creates only the last level, so the application folder must already exist; its
    		// boolean result is ignored.
    		dataFolderFile.mkdir();
    	}
    	return dataFolder;
    }

    /**
     * Deletes all data between the given boundaries from the given monthly database file.
     */
	public void deleteMonthlyData(Integer threadId, String monthName, int startDay, int endDay)
            throws ConfigurationException, SQLite.Exception, LockException {
		SimpleDatabase monthDb = null;
		try {
			// Constructed before the project lock is taken; a ConfigurationException here is
			// logged and rethrown with no lock held.
			monthDb = new SimpleDatabase(getProjectName(), monthName, getDataFolder());
		} catch (ConfigurationException ex) {
			ServerApplication.log(Level.INFO, "Error opening month database " + monthName + " ", ex);
			throw ex;
		}
		if (!acquireProjectLock(threadId, true)) {
            ServerApplication.log(Level.INFO, "Failed deleting project '" + getProjectName()
            	+ "' monthly data for server thread ID : " + threadId + " : cannot acquire the project lock");
            throw new LockException("Failed deleting project monthly data : cannot acquire the project lock");
    	}
        try {
    		bind(this, monthDb, null, null);
    		try {
    			// Connects without creating the file; if the database is still not open, the
    			// method returns with nothing deleted, and both finally blocks still release the
    			// binding, close the database and drop the project lock.
    			monthDb.connectWithoutCreate();
    			if (!monthDb.isOpen()) {
    				return;
    			}
    			// Runs while monthDb is bound in the first slot, so the subclass implementation
    			// works on this month file rather than the project's current month store.
    			deleteDataInRange(startDay, endDay);
    		} catch (SQLite.Exception ex) {
    			ServerApplication.log(Level.INFO, "Error removing data", ex);
    			throw ex;
    		} finally {
    			// Drops the binding before closing, so the ThreadLockManager no longer refers to
    			// this database once it is closed.
    			release(this);
				monthDb.close();
    		}
        } finally {
    		if (!releaseProjectLock(threadId)) {
                ServerApplication.log(Level.INFO, "Failed deleting project '" + getProjectName()
                	+ "' monthly data for server thread ID : " + threadId + " : cannot release the project lock");
    		}
        }
    }

    /**
     * Deletes the project's previous month databases.
     */
    public void deletePreviousMonthDatabases(Integer threadId) throws ConfigurationException, LockException {
        // The previous databases are removed through the month store's database while the project
        // lock is held with forceReopen true.
        if (!acquireProjectLock(threadId, true)) {
            ServerApplication.log(Level.INFO, "Failed deleting project '" + getProjectName()
        		+ "' previous month databases for server thread ID : " + threadId + " : cannot acquire the project lock");
        	throw new LockException("Failed deleting project '" + getProjectName()
        		+ "' previous month databases : cannot acquire the project lock");
        }
        try {
        	getMonthStore().getDatabase().deletePreviousDatabases();
    	} finally {
			if (!releaseProjectLock(threadId)) {
                ServerApplication.log(Level.INFO, "Failed deleting project '" + getProjectName()
            		+ "' previous month databases for server thread ID : " + threadId + " : cannot release the project lock");
			}
    	}
    }
    
	/**
	 * Removes the data in the given range from the currently bound database.
	 */
    public abstract void deleteDataInRange(int startDay, int endDay) throws SQLite.Exception;

}
