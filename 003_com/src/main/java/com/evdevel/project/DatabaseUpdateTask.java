/*
 * Runs one project database update while holding the shared ProjectItem.LOCK. It first reconnects
 * up to three optional databases, retrying when they are locked. It then binds the updater to them
 * and to the worker pool, passes the marker to argument updaters and performs the update. Whatever
 * the outcome, the updater is released, createFile is called on each present database, and the
 * updater is removed from the pool.
 */
package com.evdevel.project;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.awrserver.LockException;
import com.evdevel.db.DatabaseOperations;
import com.evdevel.marker.Tagged;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.logging.Level;

/**
 * A database update job: takes the file locks of its databases, binds the updater to them,
 * runs its update and releases everything again (the writing counterpart of DatabaseReadTask).
 */
class DatabaseUpdateTask implements ProjectItem {

    /**
     * Sequence number taken from instanceCount at construction; the first task gets 1.
     */
    private int taskId;

    /**
     * Any of the three databases may be null; every step below skips a null one.
     */
    private DatabaseOperations primaryDb;
    private DatabaseOperations secondaryDb;
    private DatabaseOperations tertiaryDb;

    private ProjectUpdater updater;

    private ProjectWorkerManager pool;

    /**
     * Shared by all instances; each constructor pre-increments it to number its task.
     */
    private static int instanceCount = 0;

    private String name;

    /**
     * Set only through setName and null until then; kept apart from the numbered label in name.
     */
    private String tag;

    private static final String LABEL_PREFIX = "DatabaseUpdateTask #";

    DatabaseUpdateTask(DatabaseOperations db1, DatabaseOperations db2, DatabaseOperations db3, ProjectUpdater updater,
                       ProjectWorkerManager pool) {
        this.primaryDb = db1;
        this.secondaryDb = db2;
        this.tertiaryDb = db3;
        this.updater = updater;
        this.pool = pool;
        this.taskId = ++instanceCount;
        // The parts are joined without a separator, so task 3 with updater name "X" is labelled
        // "DatabaseUpdateTask #3X".
        this.name = LABEL_PREFIX + taskId + this.updater.getUpdaterName();
        AbstractApplication.log(Level.FINER, "*********** Created DatabaseUpdateTask instance #" + taskId + " for DB updater " + updater.getUpdaterName());
    }

    /**
     * Runs the update; an argument updater first receives the marker.
     */
    public void execute(Tagged marker) throws ConfigurationException, LockException {
        AbstractApplication.log(Level.FINER, "[DatabaseUpdateTask] run() begin for DB updater " + updater.getUpdaterName());
        // Holding this lock means no other code synchronized on ProjectItem.LOCK runs during the
        // whole update and cleanup.
        synchronized (ProjectItem.LOCK) {
            boolean retry;
            try {
                try {
                    retry = true;
                    while (retry) {
                        try {
                            if (primaryDb != null) {
                                primaryDb.reconnect(true);
                            }
                            if (secondaryDb != null) {
                                secondaryDb.reconnect(true);
                            }
                            retry = false;
                        } catch (LockException x) {
                            // The handler's result decides the loop: 0 retries both reconnects,
                            // and any other value ends the loop while the steps below still run.
                            retry = AbstractProject.handleDbLockError(x) == 0;
                        }
                    }
                    retry = true;
                    while (retry) {
                        try {
                            if (tertiaryDb != null) {
                                tertiaryDb.reconnect(true);
                            }
                            retry = false;
                        } catch (LockException x) {
                            // The tertiary database uses the local lock handler, with the same
                            // retry-on-0 rule as above.
                            retry = AbstractProject.handleLocalLockError(x) == 0;
                        }
                    }

                    updater.bind(pool, primaryDb, secondaryDb, tertiaryDb);
                    if (updater instanceof ArgumentProjectUpdater) {
                        ((ArgumentProjectUpdater) updater).apply(marker);
                    }
                    // SQL errors from the update go to the updater's own handler and are logged;
                    // they do not reach the cleanup as exceptions.
                    try {
                        updater.performUpdate();
                    } catch (SQLite.Exception x) {
                        updater.handleError(pool, x);
                        AbstractApplication.log(Level.INFO, "Error when executing DB updater ", x);
                    }
                } catch (FileNotFoundException x) {
                    AbstractApplication.log(Level.INFO, "Failed to acquire database file lock for database updater ", x);
                } catch (IOException x) {
                    AbstractApplication.log(Level.INFO, "Failed to acquire database file lock for database updater ", x);
                }
            } finally {
                // Cleanup order: release the updater from the pool, call createFile on each
                // database, then remove the updater.
                updater.release(pool);
                try {
                    if (primaryDb != null) {
                        primaryDb.createFile();
                    }
                    if (secondaryDb != null) {
                        secondaryDb.createFile();
                    }
                    if (tertiaryDb != null) {
                        tertiaryDb.createFile();
                    }
                } catch (IOException x) {
                    AbstractApplication.log(Level.FINE, "Failed to release database file lock for database updater ", x);
                } finally {
                    // In a nested finally, so the updater leaves the pool even when createFile
                    // fails.
                    pool.removeUpdater(updater);
                }
            }
        }
        AbstractApplication.log(Level.FINER, "[DatabaseUpdateTask] run() end for DB updater " + updater.getUpdaterName() + ".");
    }

    public int getType() {
        return TYPE_NONE;
    }

    public String getDescription() {
        return name;
    }

    public String getName() {
        return tag;
    }

    public void setName(String name) {
        this.tag = name;
    }
}
