/*
 * Runs one database reader as a unit of project work. run() reconnects up to three database
 * handles, retrying while the lock-error handlers ask for it. It then binds the handles and the
 * worker manager into the reader and executes it. Afterwards it always releases the reader, calls
 * createFile on each handle and removes the reader from the manager. The whole sequence happens
 * while holding the shared ProjectItem.LOCK, and any of the three handles may be null, in which
 * case it is skipped at every step.
 */
package com.evdevel.project;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.awrserver.LockException;
import com.evdevel.db.DatabaseOperations;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.logging.Level;

/**
 * Descrie un task de citire a bazei de date. Permite gestiunea
 * lock-urilor pentru bazele de date.
 */
class DatabaseReadTask implements ProjectItem {

    /** numarul de ordine al task-ului */
    private int taskId;

    /** 1-st db operator */
    private DatabaseOperations primaryDb;
    /**
     * Reconnected in the same retry loop as primaryDb, so a lock error on this one reconnects
     * primaryDb again on the next pass.
     */
    private DatabaseOperations secondaryDb;
    /**
     * Reconnected in its own loop after the first two, with lock errors passed to
     * handleLocalLockError instead of handleDbLockError.
     */
    private DatabaseOperations tertiaryDb;

    /** cititor de baze de date */
    private ProjectDataAccess reader;

    /** instanta optiunii */
    private ProjectWorkerManager pool;

    /** numar incrementat la fiecare instanta */
    private static int instanceCount = 0;

    /** nume interior -- pentru info/debug */
    private String name;

    /** nume de afisare */
    private String tag;

    private static final String LABEL_PREFIX = "DatabaseReadTask #";

    /**
     * Creator
     *
     * @param db1    db 1
     * @param db2    db 2
     * @param db3    db 3
     * @param reader db reader
     * @param match  match option
     */
    DatabaseReadTask(DatabaseOperations db1, DatabaseOperations db2, DatabaseOperations db3, ProjectDataAccess reader,
                     ProjectWorkerManager match) {
        this.primaryDb = db1;
        this.secondaryDb = db2;
        this.tertiaryDb = db3;
        this.reader = reader;
        this.pool = match;
        // Pre-increment on the class-wide counter, so the first task created gets id 1, the second
        // 2, and so on.
        this.taskId = ++instanceCount;
        // Debug name with no separator between id and title: id 3 with reader title "Sales" gives
        // "DatabaseReadTask #3Sales", which is what getDescription returns.
        this.name = LABEL_PREFIX + taskId + this.reader.getTitle();
        AbstractApplication.log(Level.FINER, "*********** Created DatabaseReadTask instance #" + taskId + " for DB reader " + this.reader.getTitle());
    }

    /**
     * @inheritDoc
     */
    public void run() throws ConfigurationException, LockException {
        // Taken before entering the synchronized block, so the reported time includes any wait for
        // ProjectItem.LOCK as well as the work.
        long startRunCall = System.currentTimeMillis();
        AbstractApplication.log(Level.FINER, "[DatabaseReadTask] run() begin for DB reader " + reader.getTitle());
        // Held for the whole reconnect, execute and cleanup sequence, so runs of code that
        // synchronizes on ProjectItem.LOCK never overlap.
        synchronized (ProjectItem.LOCK) {
            boolean retry;
            try {
                try {
                    retry = true;
                    // Loops only while handleDbLockError returns 0; any other result ends the
                    // loop, and the run still goes on to the third handle, bind and execute.
                    while (retry) {
                        try {
                            if (primaryDb != null) {
                                primaryDb.reconnect(false);
                            }
                            if (secondaryDb != null) {
                                secondaryDb.reconnect(false);
                            }
                            retry = false;
                        } catch (LockException x) {
                            retry = AbstractProject.handleDbLockError(x) == 0;
                        }
                    }
                    retry = true;
                    // Same retry rule for the third handle, decided by the local lock handler.
                    while (retry) {
                        try {
                            if (tertiaryDb != null) {
                                tertiaryDb.reconnect(false);
                            }
                            retry = false;
                        } catch (LockException x) {
                            retry = AbstractProject.handleLocalLockError(x) == 0;
                        }
                    }

                    // pregateste executia
                    reader.bind(pool, primaryDb, secondaryDb, tertiaryDb);
                    // A SQLite.Exception from execute is handed to the reader's handleError
                    // together with the manager and then logged, so it does not skip the cleanup.
                    try {
                        reader.execute();
                    } catch (SQLite.Exception x) {
                        reader.handleError(pool, x);
                        AbstractApplication.log(Level.INFO, "Error when executing DB reader ", x);
                    }
                } catch (FileNotFoundException x) {
                    // FileNotFoundException is caught before its superclass IOException; both
                    // paths only log, so run returns normally after the finally block has cleaned
                    // up.
                    AbstractApplication.log(Level.INFO, "Failed to acquire database file lock for database reader ", x);
                } catch (IOException x) {
                    AbstractApplication.log(Level.INFO, "Failed to acquire database file lock for database reader ", x);
                }
            } finally {
                // termina executia
                reader.release(pool);

                // Runs whether or not execute succeeded; the log below treats a failure here as a
                // failure to release the database file lock, and an exception skips createFile on
                // the remaining handles.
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
                    AbstractApplication.log(Level.FINE, "Failed to release database file lock for database reader ", x);
                } finally {
                    // In a nested finally so the reader is removed from the manager even when
                    // createFile throws.
                    pool.removeReader(reader);
                }
            }
        }
        long finishedRunCall = System.currentTimeMillis();
        AbstractApplication.log(Level.FINER, "[DatabaseReadTask] run() end for DB reader " + reader.getTitle() + ".");
        AbstractApplication.log(Level.FINER, "[DatabaseReadTask] run() execution time for DB reader " + reader.getTitle() +
                " is " + (finishedRunCall - startRunCall) + " ms.");
    }

    /**
     * Only logs the task id when the garbage collector finalizes the instance.
     */
    @Override
    protected void finalize() {
        AbstractApplication.log(Level.FINER, "*********** Finalized DatabaseReadTask instance #" + taskId);
    }

    /**
     * @inheritDoc
     */
    public int getType() {
        return 2;
    }

    /**
     * @inheritDoc
     */
    public String getDescription() {
        return name;
    }

    /**
     * @inheritDoc
     */
    public String getName() {
        // Returns the display name stored by setName, which stays null until setName is called and
        // is separate from the description built in the constructor.
        return tag;
    }

    /**
     * @inheritDoc
     */
    public void setName(String name) {
        this.tag = name;
    }

}
