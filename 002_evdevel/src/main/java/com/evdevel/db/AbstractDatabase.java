package com.evdevel.db;

import SQLite.Callback;
import SQLite.Database;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.db.listener.StatementListener;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.util.DisplayUtil;
import com.evdevel.util.FileUtil;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Messages;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.zip.ZipOutputStream;

/**
 * An abstract class that represents an internal database
 */

abstract class AbstractDatabase implements DatabaseInterface {

    public static final String encryptedFileMessage = "file is encrypted or is not a database";
    // filter database files
    public static final String dbSuffix = ".db";		// filter for database inside a project
    private static final String journalSuffix = "-journal";
    private static final String rollbackDirName = "Rollback";
    /**
     *  <b>masterSchemaQuery:</b><br>
     * The query listing the schema entries of the database, excluding
     * sqlite_sequence and the automatic indexes.
     * <br>
     */
    public static final String masterSchemaQuery =
            "select type,name,sql from sqlite_master where tbl_name!='sqlite_sequence'" +
                    " and not (name like 'sqlite_autoindex_%');";

    // the database's subdirectory
    protected String subdirectory;
    // the base path where all project info is held
    private String basePath;

    // the SQLite database we draw our data from
    protected Database database;
    // the default file permission under unix
    protected int filePermissions = 0666;
    // the name of the file we're reading data from
    protected String fileName;
    // are we created
    protected boolean created = false;
    // are we closed
    protected boolean closed = false;
    // are we read only?
    protected boolean readOnly = false;
    // did the integrity check fail after a hot journal was found?
    private boolean integrityFailed = false;
    // are we opened?
    protected boolean opened = false;
    // the interval (in milliseconds) between retries to execute an SQL statement that returned an error - default delay is .1 seconds
    private static final int defaultRetryDelay = 100;
    // the interval (in milliseconds) between retries to execute an SQL statement that returned an error - default delay is .1 seconds
    private int retryDelay = defaultRetryDelay;
    // maximum number of retries when executing a sql statement - default to 30 (3 seconds in total)
    private static final int defaultMaxRetries = 30;
    // maximum number of retries when executing a sql statement - default to 30 (3 seconds in total)
    private int maxRetries = defaultMaxRetries;

    // Statistics for database lock
    private static int lockAcquireCount = 0;
    private static int lockReleaseCount = 0;

    // a handle on the lock file
    private FileLock fileLock = null;
    // a handle on the lock stream
    private FileOutputStream lockStream = null;

    // used for gargage collect in Linux
    private static int gcCounter = 0;

    /**
     * Creates a new AbstractDatabase with the given path name but with no date.
     *
     * @param basePath the path to the database root directory
     */
    protected AbstractDatabase(String basePath) {
        this.basePath = basePath;
        created = false;
        opened = false;
        closed = false;
        readOnly = false;
    }

    /**
     * Creates a new AbstractDatabase with the given subdirectory and path name.
     *
     * @param subDir the subdirectory to contain this database
     * @param basePath the path to the database root directory
     */
    protected AbstractDatabase(String subDir, String basePath) {
        this.basePath = basePath;
        subdirectory = subDir;

        // look for database files in the directory supplied
        fileName = selectDatabaseFile(basePath);

        created = false;
        opened = false;
        closed = false;
        readOnly = false;
    }

    /**
     * Creates a new AbstractDatabase with given subdirectory, file name, and path name.
     *
     * @param subDir the subdirectory to contain this database
     * @param fileName the name of the file to store this data
     * @param basePath the path to the database root directory
     */
    protected AbstractDatabase(String subDir, String fileName, String basePath) {
        this.basePath = basePath;
        subdirectory = subDir;
        this.fileName = fileName;

        created = false;
        opened = false;
        readOnly = false;
    }

    /**
     * Creates a new AbstractDatabase with the given subdirectory, the date to be
     * used in the database name and the pathname.
     *
     * @param subDir the subdirectory to contain this database
     * @param date the date to be used in the filename
     * @param basePath the path to the database root directory
     */
    protected AbstractDatabase(String subDir, Date date, String basePath) {
        this.basePath = basePath;
        subdirectory = subDir;
        fileName = AbstractDatabase.fileNameForDate(date);

        created = false;
        opened = false;
        closed = false;
        readOnly = false;
    }

    /**
     * Recover the database if there is a journal file.
     *
     * @param dbPath where the database is located
     *
     * @exception SQLite.Exception thrown if there's database trouble
     */
    synchronized protected void recoverJournal(String dbPath) throws SQLite.Exception {
        String dbFilename = dbPath + File.separator + fileName;
        File dbFile = new File(dbPath + File.separator + fileName);

        boolean hotJournalExists = false;
        File tempZipFile = null;
        if (dbFile.exists()) {
            File dbJournalFile = new File(dbFilename + journalSuffix);
            if (dbJournalFile.exists()) {
                // try to lock the file. if we can't lock it, then the journal belongs to this process, else it is hot
                if (!tryLockFile()) {
                    // the journal exists and is hot, i.e. it is not locked by anyone, archive the database and journal together
                    AbstractApplication.log(Level.INFO, "Hot journal file detected: " + dbJournalFile.getAbsolutePath());
                    // The archive is written before database.open, because opening the database
                    // lets SQLite replay the hot journal and rewrite the file. After that, the
                    // pre-recovery bytes would be lost.
                    tempZipFile = createRollbackZip(dbPath, dbFile, dbJournalFile);
                    AbstractApplication.log(Level.INFO, "Created rollback zip file: " + tempZipFile.getName());
                    hotJournalExists = true;
                } else {
                    // journal is in use - do nothing
                    AbstractApplication.log(Level.INFO, "Journal file in use detected: " + dbJournalFile.getAbsolutePath());
                }
            }
        }

        // The database is opened on every path, whether or not a journal was found or archived.
        database.open(dbFilename, filePermissions);

        if (hotJournalExists) {
            // check database integrity
            AbstractDatabase.PragmaCallback callback = new AbstractDatabase.PragmaCallback();
            database.exec("pragma integrity_check;", callback);
            if (callback.GetMessage().compareTo("ok") != 0) {
                AbstractApplication.log(Level.INFO, "Integrity check failed for " + dbFilename + ": " + callback.GetMessage());
                // The temporary zip with the timestamp in its name is left in the Rollback
                // directory, and the flag stays set for isIntegrityFailed.
                integrityFailed = true;
            } else {
                // if the integrity check was ok, then archive the rollback zip file with the rest of the rollback zip files
                // if the integrity check failed then nothing is done with the rollback zip file
                File rollbackFile = new File(rollbackZipPath(dbPath, dbFile));
                try {
                    // The zip is copied and then deleted rather than renamed. If the delete fails,
                    // both the timestamped copy and the archived copy remain.
                    FileUtil.copyFile(tempZipFile, rollbackFile);
                    if (tempZipFile.delete()) {
                        AbstractApplication.log(Level.INFO, "Renamed rollback zip file: " + tempZipFile.getName() + " to: " + rollbackFile.getName());
                    } else {
                        AbstractApplication.log(Level.INFO, "Failed to delete temp zip file: " + tempZipFile.getName());
                    }
                } catch (IOException ex) {
                    AbstractApplication.log(Level.INFO, "Failed to rename rollback zip file: " + tempZipFile.getName() +
                            " to: " + rollbackFile.getName(), ex);
                }
            }
        }

    }

    /**
     * @return true if the integrity check failed for the database file
     */
    public boolean isIntegrityFailed() {
        return integrityFailed;
    }

    /**
     * Check whether the database lock file is in use by trying to lock it.
     * Any lock acquired here is released before returning.
     *
     * @return true if the file is locked by someone else or can't be accessed,
     *         false if the lock could be acquired
     */
    public boolean tryLockFile() {
        // get access to the lock file
        File dbJournalFile = new File(getPath());

        // get a lock on the lock file
        lockStream = null;
        boolean locked = false;

        try {
            lockStream = new java.io.FileOutputStream(dbJournalFile);
            // tryLock returns null without blocking when another process holds the lock. Any lock
            // taken here is released in the finally block, so this method only probes and never
            // leaves the file locked.
            fileLock = lockStream.getChannel().tryLock();
            if (fileLock != null) {
                locked = false;
                // lock acquired, so nobody else holds it
            } else
            // file is already locked
            {
                locked = true;
            }
        } catch (FileNotFoundException ex) {
            // A lock file that cannot be opened or created is treated as locked, so the caller
            // assumes the journal is in use and leaves it alone.
            locked = true;
        } // file can't be locked
        catch (OverlappingFileLockException ex) {
            // An overlapping lock means this JVM already holds the file, so it counts as not
            // locked by someone else.
            locked = false;
        } catch (IOException ex) {
            locked = true;
        } finally {
            // release lock and close file
            if (fileLock != null) {
                try {
                    fileLock.release();
                } catch (IOException e) {
                } // ignored
            }

            if (lockStream != null) {
                try {
                    lockStream.close();
                } catch (IOException e) {
                    AbstractApplication.log(Level.INFO, "Failed to close database lock file: " + getPath());
                }
            }

        }

        return locked;
    }

    /**
     * Creates a rollback file containing a database and its journal.
     *
     * @param dbPath where the database is located
     *
     * @return the created zip file
     */
    private File createRollbackZip(String dbPath, File dbFile, File journalFile) {
        File zipFile = null;
        FileOutputStream outStream = null;
        ZipOutputStream zipStream = null;
        try {
            // The format uses "hh", a 12-hour clock with no AM/PM marker. Archives taken twelve
            // hours apart in one day get the same name, and the later one overwrites the earlier.
            String timestamp = (new SimpleDateFormat("yyyy-MM-dd-hhmmss")).format(new Date());
            File rollbackDir = new File(dbPath + File.separator + rollbackDirName);
            // The result of mkdirs is ignored. If the directory cannot be made, the
            // FileOutputStream below throws, the IOException is logged, and the unwritten File is
            // still returned.
            rollbackDir.mkdirs();

            zipFile = new File(rollbackDir, dbFile.getName() + "-" + timestamp + ".zip");
            outStream = new FileOutputStream(zipFile);
            zipStream = new ZipOutputStream(new FileOutputStream(zipFile));

            FileUtil.addToZip(zipStream, dbFile, dbPath);
            FileUtil.addToZip(zipStream, journalFile, dbPath);
        } catch (IOException ex) {
            AbstractApplication.log(Level.INFO, "Failed creating rollback zip file for " + dbPath, ex);
        } finally {
            if (zipStream != null) {
                try {
                    zipStream.close();
                } catch (IOException e) {
                    AbstractApplication.log(Level.INFO, "Failed to close rollback zip stream for " + dbPath, e);
                }
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    AbstractApplication.log(Level.INFO, "Failed to close rollback zip file for " + dbPath, e);
                }
            }
        }

        // This may be a File whose contents are empty or partial if writing failed, because
        // exceptions are only logged here.
        return zipFile;
    }

    /**
     * Returns the path of the archived rollback zip file for a database.
     *
     * @param dbPath where the database is located
     */
    private String rollbackZipPath(String dbPath, File dbFile) {
        return dbPath + File.separator + rollbackDirName + File.separator + dbFile.getName() + ".zip";
    }

    /**
     * Accessor method - is this database created yet?
     */
    public final boolean isCreated() {
        return created;
    }

    /**
     * Accessor method - is this database open yet?
     */
    public final boolean isOpened() {
        return opened;
    }

    /**
     * Set the read-only mode for this instance
     */
    public void setReadOnly(boolean mode) {
        readOnly = mode;
    }

    /**
     * Is this instance in read-only mode?
     */
    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Sets the interval (in milliseconds) to wait between an sql statement fails
     * and a retry is made.
     */
    public void setRetryDelay(int value) {
        retryDelay = value;
    }

    /**
     * Sets the maximum number of retries when an sql statement fails.
     */
    public void setMaxRetries(int value) {
        maxRetries = value;
    }

    /**
     * Performs actions required to open this object,
     * setting it to be ready for reading and writing.
     *
     * @exception SQLite.Exception thrown if there's database trouble
     */
    protected abstract void open() throws SQLite.Exception;

    /**
     * Performs actions required to configure this object,
     * setting it to be ready for project related information.
     *
     * @exception SQLite.Exception thrown if there's database trouble
     * @exception ConfigurationException thrown if there's a problem with the
     *		      configuration information
     */
    protected abstract void configure() throws SQLite.Exception, ConfigurationException;

    /**
     * Set an exclusive lock on the database's file without waiting.
     *
     * @return the acquired lock, or null if the file is locked by someone else
     */
    public FileLock tryLock2() throws FileNotFoundException, IOException {
        File dbFile = new File(getPath());

        // for Linux only
        maybeGc();

        // Each call replaces lockStream and fileLock, so unlock releases only the lock taken most
        // recently.
        lockStream = null;

        try {
            lockStream = new java.io.FileOutputStream(dbFile);
            fileLock = lockStream.getChannel().tryLock();
            return fileLock;
        } // file already locked
        catch (OverlappingFileLockException ex) {
            // When this JVM already holds an overlapping lock, the fileLock field from an earlier
            // call is returned. It may be null.
            return fileLock;
        }
    }

    /**
     *  This function will call the Garbage Collector after
     *  "gcWatch" calls of the function in Linux OS.
     */
    private synchronized static void maybeGc() {
        final int gcWatch = 200;
        if (!DisplayUtil.isLinux())
            return;
        gcCounter++;
        // The collector runs on the 201st Linux call, after which the counter restarts. The method
        // is static and synchronized, so the count is shared by all instances.
        if (gcCounter > gcWatch) {
            System.gc();
            gcCounter = 0;
        }
    }

    /**
     * Set an exclusive lock on the database's file, waiting until it is available.
     *
     * @param trace not used
     */
    public void lock2(boolean trace) throws FileNotFoundException, IOException {
        File dbFile = new File(getPath());

        // for Linux only
        maybeGc();

        lockStream = null;

        try {
            lockStream = new java.io.FileOutputStream(dbFile);
            fileLock = lockStream.getChannel().lock();
        } // file already locked
        catch (OverlappingFileLockException ex) {
        } catch (ClosedChannelException ex) {
            logLockStatistics();
            throw ex;
        } catch (IOException ex) {
            logLockStatistics();
            throw ex;
        }

        // These counters are static, are not synchronized, and are used only for log output. They
        // count calls, not the locks that are currently held.
        lockAcquireCount++;
    }

    public void unlock() throws IOException {
        try {
            if (fileLock != null)
                fileLock.release();
            if (lockStream != null)
                lockStream.close();
        } catch (IOException ex) {
            logLockStatistics();
            throw ex;
        }
        // The release count goes up even when there was no lock or stream to release.
        lockReleaseCount++;
    }

    private void logLockStatistics() {
        AbstractApplication.log(Level.FINEST,
                "Database file lock statistics: acquired = " + lockAcquireCount + " released = " + lockReleaseCount);
    }

    /**
     * This method tries to find which is the correct database in which to
     * add records. It is used when trying to determine which is the most
     * recent.
     *
     * @param	basePath		full path to the databases
     *
     * @return	a String containing the fileName of the database
     */
    private String selectDatabaseFile(String basePath) {
        // first determine if there's any database files in the directory
        ArrayList databaseList = listPastDatabases();
        // get the current date's database type
        String currentDb = AbstractDatabase.fileNameForDate(new Date());

        // easy case is there's no databases in there yet
        if (databaseList.size() == 0)
            return currentDb;

        // determine if the current month's database exists
        File f = new File(basePath + subdirectory + "/" + currentDb);
        if (f.exists())
            // it's here
            return currentDb;
        else
            // it's not there yet, pass back the most recent one
            return (String) databaseList.get(databaseList.size() - 1);
    }

    /**
     * This method returns the correct name for a database based upon the
     * given date.
     *
     * @param	date			the date of the records in the database
     *
     * @return	the fileName as a String for the given date
     */
    public final static String fileNameForDate(Date date) {
        // determine the start of the month for the given date
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(date);

        // determine the month for this date
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
        // The name is the Julian day number of the first day of the date's month. Every date in a
        // month therefore maps to the same file, and Calendar months are zero-based, hence the +1.
        int monthsJulianDate = new JulianDay(year, month + 1, 1).GetJulianDay();

        return String.valueOf(monthsJulianDate) + dbSuffix;
    }

    /**
     * Provide a list of past (not current) databases in archive
     *
     * @return an ArrayList of database fileNames
     */
    public final ArrayList listPastDatabases() {
        return listDatabasesBefore((JulianDay) null);
    }

    /**
     * Provide a list of the database fileNames whose month lies between
     * the month of the start date and the end date.
     */
    public final ArrayList listDatabasesInRange(JulianDay startDate,
                                                JulianDay endDate) {
        // sanity checks first
        if (startDate == null || endDate == null)
            return null;
        // A null or reversed range gives null rather than an empty list, so callers must check for
        // null.
        if (startDate.GetJulianDay() > endDate.GetJulianDay())
            return null;

        Calendar cal = GregorianCalendar.getInstance();
        // set the date
        cal.setTime(startDate.GetGregorianDate());
        // use the Julian Date of the first day of the start month
        JulianDay markDate = new JulianDay(cal.get(Calendar.YEAR), (cal.get(Calendar.MONTH) + 1), 1);
        ArrayList a = new ArrayList();

        String dbPath = basePath + subdirectory;
        File folder = new File(dbPath);

        if (folder.exists()) {
            File[] files = folder.listFiles();
            for (int count = 0; files != null && count < files.length; ++count) {
                String name = files[count].getName();

                if (files[count].isFile() &&
                        name.compareTo("project.db") != 0 &&
                        name.endsWith(dbSuffix)) {
                    try {
                        // strip off the suffix
                        int suffixInd = name.indexOf(dbSuffix);
                        // The suffix is always found here because of the endsWith check. Names
                        // without a numeric prefix throw and are skipped.
                        int julian = (suffixInd != -1) ? (new Integer(name.substring(0, suffixInd))).intValue() : (new Integer(name)).intValue();

                        // Both bounds are inclusive. The end is not rounded to a month, so a file
                        // is included only if its month starts on or before endDate.
                        if (endDate.GetJulianDay() >= julian &&
                                markDate.GetJulianDay() <= julian) {
                            a.add(name);
                        }
                    } catch (NumberFormatException e) {
                    } // ignore obviously misnamed file
                } // else ignore directory // end if
            } // end for
        }

        // sort the databases
        Collections.sort(a);
        return a;
    }


    /**
     * Provide a list of "before" database files in archive
     *
     * @return an ArrayList of database fileNames
     */
    protected ArrayList listDatabasesBefore(JulianDay beforeDate) {
        int markDate;
        ArrayList a = new ArrayList();
        if (beforeDate == null) {
            Calendar cal = GregorianCalendar.getInstance();
            // determine the month for this date
            int month = cal.get(Calendar.MONTH);
            int year = cal.get(Calendar.YEAR);
            markDate = new JulianDay(year, month + 1, 1).GetJulianDay();
        } else {
            markDate = beforeDate.GetJulianDay();
        }

        String dbPath = basePath + subdirectory;
        File folder = new File(dbPath);

        if (folder.exists()) {
            File[] files = folder.listFiles();
            for (int count = 0; files != null && count < files.length; ++count) {
                String name = files[count].getName();

                if (files[count].isFile() &&
                        name.compareTo("project.db") != 0 &&
                        (fileName == null || name.compareTo(fileName) != 0) &&
                        name.endsWith(dbSuffix)) {
                    try {
                        // strip off the suffix
                        int suffixInd = name.indexOf(dbSuffix);
                        int julian = (suffixInd != -1) ? (new Integer(name.substring(0, suffixInd))).intValue() : (new Integer(name)).intValue();

                        // The comparison is strict, so the file for markDate's own month is left
                        // out.
                        if (markDate > julian) {
                            a.add(name);
                        }
                    } catch (NumberFormatException e) {
                    } // ignore obviously misnamed file
                } // else ignore directory // end if
            } // end for
        }

        // sort the databases
        Collections.sort(a);
        return a;
    }

    /**
     * Execute a statement without providing any callback information.
     * This method <b>will</b> fail for statements that return a result.
     */
    final synchronized void execute(String statement) throws SQLite.Exception {
        executeWithRetry(statement, null);
    }

    /**
     * Execute a statement with callback information. If the statement execution
     * fails, the statement will be retried for a number of times (<code>maxRetries</code>).
     * The delay between retries can be set.
     */
    final synchronized void executeWithRetry(String statement, Callback cb) throws SQLite.Exception {
        boolean shouldRetry = false;
        int numberOfRetries = 0;
        do {
            // The counter goes up before the attempt, so numberOfRetries is the number of exec
            // calls made so far, including the one about to run.
            numberOfRetries++;
            shouldRetry = false;
            try {
                database.exec(statement, cb);
            }
            catch (SQLite.Exception e) {
                int errorCode = database.last_error();
                switch (errorCode) {
                    case SQLite.Constants.SQLITE_BUSY: // database file locked
                    case SQLite.Constants.SQLITE_LOCKED: // database table locked
                    case SQLite.Constants.SQLITE_CANTOPEN: // unable to open database file
                    case SQLite.Constants.SQLITE_PROTOCOL: // database lock protocol error
                        shouldRetry = true;
                        AbstractApplication.log(Level.INFO, "Execution failed due to database lock for statement: " + statement, e);
                        break;
                    default:
                        // Any error code other than the four lock-related ones ends the loop at
                        // once: it is logged and rethrown on the first attempt, with no delay.
                        AbstractApplication.log(Level.INFO, "Execution failed due to error code " + errorCode + " for statement '" + statement + "'");
                        throw e;
                }
                // The attempt just made counts as a retry, so at most maxRetries executions happen
                // in total. With the defaults of 30 attempts and a 100 ms delay, that is 29
                // sleeps, or about 2.9 seconds of waiting before the last exception is rethrown.
                if (shouldRetry && numberOfRetries < maxRetries) {
                    AbstractApplication.log(Level.INFO, "Retry # " + numberOfRetries + " execution for statement: " + statement, e);
                    try {
                        Thread.sleep(retryDelay);
                    } catch (InterruptedException ex) {
                        AbstractApplication.log(Level.INFO, "Failed to sleep before retrying to execute statement : "
                                + statement, e);
                    }
                } else if (numberOfRetries >= maxRetries) {
                    AbstractApplication.log(Level.INFO, "Reached maximum allowed number of retries executing statement: " +
                            statement, e);
                    throw e;
                }
            } // end catch
        } while (shouldRetry && numberOfRetries < maxRetries);
    }

    /**
     * Closes the database by closing subobjects in a try-catch block.
     */
    public synchronized boolean close() {
        // The flags are cleared and database is set to null even when the close fails. A later
        // close then returns false without calling SQLite.
        created = false;
        opened = false;
        boolean closedDb = false;

        if (database != null)
            try {
                // don't attempt to close a database twice!
                if (!closed) {
                    database.close();
                    closedDb = true;
                }
            } catch (SQLite.Exception e) {
                AbstractApplication.log(Level.SEVERE, Messages.format(AbstractApplication.GetResourceBundle(),
                        "error.db.cannot.close", subdirectory), e);
            } finally {
                database = null;
                // closed is true only when this call actually closed the database. A failed close
                // leaves it false.
                closed = closedDb;
            }

        return closedDb;
    }

    /**
     * Returns the SQLite row id of the last inserted row.
     */
    final int lastInsertRowId() {
        // The rowid is a long, and the cast keeps only its low 32 bits.
        return (int) database.last_insert_rowid();
    }

    /**
     * Return the full path to the database lock file.
     */
    protected abstract String getPath();

    /**
     * @return the base path for this database
     */
    protected String getBasePath() {
        return this.basePath;
    }

    public static void register(StatementListener stl) {
    }

    public static StatementListener getRegistered() {
        return null;
    }

    public void rollback() {
        try {
            // Any failure is ignored, including the case where database is null or no transaction
            // is open.
            database.exec("rollback; ", null);
        } catch (Throwable e) {
        } // ignore
    }

    static class PragmaCallback extends AbstractResultSet {

        // the string buffer holding the result message
        private StringBuffer mMessage = new StringBuffer();

        @Override
        public void CleanupAll() {
        }

        @Override
        public void ShallowCopy(AbstractResultSet toRes) {
        }

        public void columns(String[] cols) {
        }

        public void types(String[] types) {
        }

        public boolean newrow(String[] args) {
            for (int i = 0; args != null && i < args.length; i++)
                mMessage.append(args[i]);
            // Returning false lets SQLite go on delivering rows, so every row is added to the
            // message.
            return false;
        }

        public String GetMessage() {
            return mMessage.toString();
        }
    }

}
