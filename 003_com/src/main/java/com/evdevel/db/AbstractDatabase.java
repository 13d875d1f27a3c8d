package com.evdevel.db;

import SQLite.Callback;
import SQLite.Database;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.db.schema.DbSchemaUpgradeTool;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.util.FileUtils;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;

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
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.zip.ZipOutputStream;

abstract class AbstractDatabase implements DatabaseOperations {

    /**
     * Database schema upgrade tool instance
     */
    protected DbSchemaUpgradeTool schemaUpgradeTool;
    
    public DbSchemaUpgradeTool getUpgradeTool() {
        return schemaUpgradeTool;
    }

    /**
     * Open Database Extension
     */
    public static final String DB_EXTENSION = ".db";
    public static final String NOT_A_DATABASE_MESSAGE = "file is encrypted or is not a database";
    public static final String SCHEMA_QUERY = "select type,name,sql from sqlite_master where tbl_name!='sqlite_sequence' and not (name like 'sqlite_autoindex_%');";
    private static final String JOURNAL_SUFFIX = "-journal";
    private static final String ROLLBACK_DIRECTORY = "Rollback";
    protected String folderName;
    private String baseDirectory;
    /**
     * File Name
     */
    protected String fileName;
    /**
     * Internal Database object
     */
    protected Database database;
    /**
     * Database file mode
     */
    protected int fileMode = 0666;
    protected boolean dirty = false;
    /**
     * <p>
     * Specifies if database is closed
     * </p>
     */
    protected boolean closed = false;
    /**
     * <p>
     * Specifies if database must be open in read-only mode
     * </p>
     */
    protected boolean readOnly = false;
    /**
     * <p>
     * Specifies if database is corrupted
     * </p>
     */
    private boolean corrupted = false;
    protected boolean locked = false;
    /**
     * <P>
     * Default msecs to sleep when locked exception is trapped
     * </P>
     */
    private static final int DEFAULT_SLEEP_MILLIS = 100;
    /**
     * <p>
     * Msecs to sleep when locked exception is trapped
     * </p>
     */
    private int sleepMillis = DEFAULT_SLEEP_MILLIS;
    /**
     * <P>
     * Maximum number of retries when exception is trapped
     * </P>
     */
    private static final int DEFAULT_MAX_RETRIES = 30;
    /**
     * <p>
     * Maximum number of retries when exception is trapped
     * </p>
     */
    private int maxRetries = DEFAULT_MAX_RETRIES;
    private static int lockAcquireCount = 0;
    private static int lockReleaseCount = 0;
    /**
     * <p>
     * <code>FileLock</code> object created from this output stream.
     * </p>
     */
    private FileLock fileLock = null;
    /**
     * <p>
     * Output stream associated with the lock.
     * </p>
     */
    private FileOutputStream lockStream = null;
    /**
     * Set while the lock on the lock file is held.
     */
    private boolean lockHeld = false;
    private boolean exclusiveLock = false;
    private static int gcCounter = 0;

    /**
     * <p>
     * Creates an instance of the database object.
     * </p>
     *
     * @param baseDirectory directory for database files
     */
    protected AbstractDatabase(final String baseDirectory) {
        this.baseDirectory = baseDirectory;
        dirty = false;
        locked = false;
        closed = false;
        readOnly = false;
    }

    /**
     * <p>
     * Creates an instance of the database object.
     * </p>
     *
     */
    protected AbstractDatabase(final String folderName,
            final String baseDirectory) {
        this.baseDirectory = baseDirectory;
        this.folderName = folderName;
        this.fileName = resolveDatabaseFile(baseDirectory);
        dirty = false;
        locked = false;
        closed = false;
        readOnly = false;
    }

    /**
     * <p>
     * Protected constructor for special cases
     * </p>
     *
     */
    protected AbstractDatabase(final String folderName, final String fileName, final String baseDirectory) {
        this.baseDirectory = baseDirectory;
        this.folderName = folderName;
        this.fileName = fileName;
        this.dirty = false;
        this.locked = false;
        this.readOnly = false;
    }

    /**
     *
     * @param folderName Project name
     * @param date
     */
    protected AbstractDatabase(final String folderName, final Date date, final String baseDirectory) {
        this.baseDirectory = baseDirectory;
        this.folderName = folderName;
        this.fileName = dateToFileName(date);
        dirty = false;
        locked = false;
        closed = false;
        readOnly = false;
    }

    /**
     * <p>
     * Opens the database. If a hot journal is found, the database and journal
     * are first saved to a rollback zip and the database integrity is checked.
     * </p>
     *
     * @throws SQLite.Exception
     */
    protected synchronized void openWithRecovery(String databaseFolder) throws SQLite.Exception {
        // The database path is the folder plus fileName. The journal is detected beside it as
        // "<path>-journal".
        String databaseFileName = databaseFolder + File.separator + fileName;

        File databaseFile = new File(databaseFolder + File.separator + fileName);
        boolean requiresRecovery = false;
        File tempZipFile = null;

        if (databaseFile.exists()) {
            File journalFile = new File(databaseFileName + JOURNAL_SUFFIX);

            // A journal counts as hot only when the lock file cannot be locked. If the lock is
            // obtainable or already held by this process, the journal is only logged.
            if (journalFile.exists() && !canLockFile()) {
                AbstractApplication.log(Level.INFO, "Hot journal file detected: " + journalFile.getAbsolutePath());
                tempZipFile = createRollbackZip(databaseFolder, databaseFile, journalFile);
                AbstractApplication.log(Level.INFO, "Created rollback zip file: " + tempZipFile.getName());
                requiresRecovery = true;
            } else if (journalFile.exists()) {
                AbstractApplication.log(Level.INFO, "Journal file in use detected: " + journalFile.getAbsolutePath());
            }
        }
        // The database is opened only after the rollback zip is written, so the zip captures the
        // files before SQLite rolls the hot journal back.
        database.open(databaseFileName, fileMode);
        if (requiresRecovery) {
            AbstractDatabase.PragmaCallback integrityCheck = new AbstractDatabase.PragmaCallback();

            database.exec("pragma integrity_check;", integrityCheck);
            if (integrityCheck.GetMessage().compareTo("ok") != 0) {
                AbstractApplication.log(Level.INFO, "Integrity check failed for " + databaseFileName + ": " + integrityCheck.GetMessage());
                corrupted = true;
            } else {
                // On a passing check, the timestamped zip is copied to "<Rollback>/<db name>.zip",
                // which overwrites the previous copy, and the temp zip is deleted.
                File rollbackZipFile = new File(getRollbackZipPath(databaseFolder, databaseFile));
            
                try {
                    FileUtils.copyFile(tempZipFile, rollbackZipFile);
                    if (tempZipFile.delete()) {
              AbstractApplication.log(Level.INFO, "Renamed rollback zip file: " + tempZipFile.getName() + " to: " + rollbackZipFile.getName());
            } else {
              AbstractApplication.log(Level.INFO, "Failed to delete temp zip file: " + tempZipFile.getName());
            }
                } catch (IOException e) {
            AbstractApplication.log(Level.INFO, "Failed to rename rollback zip file: " + tempZipFile.getName() + " to: " + rollbackZipFile.getName(), e);
                }
            }
        }
    }
    
    public boolean isCorrupted() {
        return corrupted;
    }
    
    /**
     * Returns <code>false</code> when the lock file could be locked or is
     * already locked by this process, <code>true</code> when it is held by
     * another process or cannot be opened.
     */
    public boolean canLockFile() {
        File proxyFile = new File(getLockFilePath());

        FileOutputStream lockStream = null;
        FileLock fileLock = null;

        try {
            lockStream = new FileOutputStream(proxyFile);
            fileLock = lockStream.getChannel().tryLock();
            if (fileLock == null) {
                return true;
            } else {
                return false;
            }
        } catch (OverlappingFileLockException e) {
            return false;
        } catch (FileNotFoundException e) {
            return true;
        } catch (IOException e) {
            return true;
        } finally {
            if (fileLock != null) {
                try {
                    fileLock.release();
                } catch (IOException e) {
                }
            }

            if (lockStream != null) {
                try {
                    lockStream.close();
                } catch (IOException e) {
                    AbstractApplication.log(Level.INFO, "Failed to close database lock file: " + getLockFilePath());
                }
            }
        }
    }
    
    private File createRollbackZip(String databaseFolder, File databaseFile, File journalFile) {
        File zipFile = null;
        ZipOutputStream zipStream = null;
        FileOutputStream fileStream = null;

        try {
            // "hh" is the 12-hour clock with no AM/PM, so zips from 01:00 and 13:00 on the same
            // day share a name and the later one overwrites the earlier.
            String datePart = (new SimpleDateFormat("yyyy-MM-dd-hhmmss")).format(new Date());
            File rollbackDirectory = new File(databaseFolder + File.separator + ROLLBACK_DIRECTORY);

            rollbackDirectory.mkdirs();
            zipFile = new File(rollbackDirectory, databaseFile.getName() + "-" + datePart + ".zip");
            fileStream = new FileOutputStream(zipFile);
            // The zip is written through a second stream on the same file. fileStream receives no
            // data and is only closed.
            zipStream = new ZipOutputStream(new FileOutputStream(zipFile));
            FileUtils.addFileToZip(zipStream, databaseFile, databaseFolder);
            FileUtils.addFileToZip(zipStream, journalFile, databaseFolder);
        } catch (IOException e) {
            AbstractApplication.log(Level.INFO, "Failed creating rollback zip file for " + databaseFolder, e);
        } finally {
            if (zipStream != null) {
                try {
                    zipStream.close();
                } catch (IOException e) {
                    AbstractApplication.log(Level.INFO, "Failed to close rollback zip stream for " + databaseFolder, e);
                }
            }
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException e) {
                    AbstractApplication.log(Level.INFO, "Failed to close rollback zip file for " + databaseFolder, e);
                }
            }
        }
        // If an IOException occurs, the returned file may be partial, or null if the failure came
        // before it was named.
        return zipFile;
    }
    
    private String getRollbackZipPath(String databaseFolder, File databaseFile) {
        return databaseFolder + File.separator + ROLLBACK_DIRECTORY + File.separator + databaseFile.getName() + ".zip";
    }
    
    /**
     * <p>
     * This method tests whether database is opened
     * </p>
     *
     * @return <code>true</code> if opened <code>false</code> otherwise
     */
    public final boolean isOpen() {
        return dirty;
    }

    /**
     * <p>
     * This method tests whether database is connected
     * </p>
     *
     * @return <code>true</code> if connected <code>false</code> otherwise
     */
    public final boolean isConnected() {
        return locked;
    }

    /**
     * <p>
     * Used to set if database has to be opened in read-only mode
     * </p>
     *
     * @param readOnly <code>true</code> if database is read-only
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * <p>
     * This method tests whether database is read-only
     * </p>
     *
     * @return <code>true</code> if read-only <code>false</code> otherwise
     */
    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Sleep timeout
     */
    public void setSleepMillis(int sleepMillis) {
        this.sleepMillis = sleepMillis;
    }

    /**
     * Max retries when querying
     */
    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    /**
     * <p>
     * Creates all tables in the database. Version and type of the database is
     * already set.
     * </p>
     *
     * @throws SQLite.Exception
     */
    protected abstract void createTables() throws SQLite.Exception;

    /**
     * <p>
     * Upgrades schema to the latest version. Version and type of the database
     * must be set.
     * </p>
     *
     * @exception SQLite.Exception
     * @exception ConfigurationException
     */
    protected abstract void upgradeSchema() throws SQLite.Exception, ConfigurationException;

    /**
     * <p>
     * Locks database to prevent it's opening.
     * </p>
     * <p>
     * This is a non-blocking call; <code>null</code> is returned if the lock
     * cannot be immediately obtained.
     * </p>
     *
     * @return locked database lock.
     */
    public FileLock tryLockExclusive() throws FileNotFoundException, IOException {
        FileLock locked = null;
        File proxyFile = new File(getLockFilePath());

        // On Linux, every 201st lock attempt across all instances triggers System.gc().
        periodicGc();

        lockStream = null;

        try {
            lockStream = new FileOutputStream(proxyFile);
            locked = lockStream.getChannel().tryLock();

            // The result may be null when another process holds the lock. In that case fileLock is
            // overwritten with null.
            return fileLock = locked;
        } catch (OverlappingFileLockException e) {
            return fileLock;
        }
    }

    public boolean isFileMissing() {
        return lockHeld;
    }

    public boolean isDirty() {
        return exclusiveLock;
    }

    /**
     * This blocks until the lock file is exclusively locked. If the lock is already held
     * in-process, the overlap is swallowed, but the acquire counter still increments.
     */
    public void reconnect(boolean DbLock) throws FileNotFoundException, IOException {
        File proxyFile = new File(getLockFilePath());

        periodicGc();

        lockStream = null;

        try {
            lockStream = new FileOutputStream(proxyFile);
            fileLock = lockStream.getChannel().lock();
            lockHeld = true;
            exclusiveLock = DbLock;
        } catch (OverlappingFileLockException e) {
        } catch (ClosedChannelException e) {
            logLockStatistics();
            throw e;
        } catch (IOException e) {
            logLockStatistics();
            throw e;
        }
        lockAcquireCount++;
    }

    /**
     * This releases the lock taken by reconnect or tryLockExclusive and clears both flags. Paired
     * counters let the statistics log show unbalanced acquire and release calls.
     */
    public void createFile() throws IOException {
        try {
            if (fileLock != null) {
                fileLock.release();
            }
            if (lockStream != null) {
                lockStream.close();
            }
            lockHeld = false;
            exclusiveLock = false;
        } catch (IOException e) {
            logLockStatistics();
            throw e;
        }
        lockReleaseCount++;
    }

    private synchronized static void periodicGc() {
        if (!OsDetector.isLinux()) {
            return;
        }
        
        gcCounter++;
        if (gcCounter > 200) {
            System.gc();
            gcCounter = 0;
        }
    }

    private void logLockStatistics() {
        AbstractApplication.log(Level.FINEST, "Database file lock statistics: acquired = " + lockAcquireCount + " released = " + lockReleaseCount);
    }

    /**
     * If no earlier month files exist, or this month's file exists, this month's name is used.
     * Otherwise the last sorted earlier file is used.
     */
    private String resolveDatabaseFile(String baseDirectory) {
        ArrayList existingFiles = listAllDatabaseFiles();
        String currentFileName = dateToFileName(new Date());

        if (existingFiles.size() == 0) { // No files scanned
            return currentFileName;
        }

        // baseDirectory is expected to end with a separator, because folderName is appended
        // directly.
        File currentDBFile = new File(baseDirectory + folderName + "/" + currentFileName);

        if (currentDBFile.exists()) {
            return currentFileName;
        }

        return (String) existingFiles.get(existingFiles.size() - 1); //return latest file
    }

    /**
     * <p>
     * This method returns the database file name to be used for a specified
     * date. A new database file name is used for each month of activity.
     * </p>
     *
     * @param date Specifies the date for which a database is needed.
     * @return <code>String</code> containing the name of the database file.
     */
    public static final String dateToFileName(Date date) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        int julianDay = new JulianDay(year, month + 1, 1).GetJulianDay();
        String julian = String.valueOf(julianDay);
        julian = julian + DB_EXTENSION;
        return(julian);
    }

    public final ArrayList listAllDatabaseFiles() {
        return listDatabaseFilesBefore(null);
    }

    public final ArrayList listBetween(JulianDay from, JulianDay to) {
        if (from == null || to == null) {
            return null;
        }
        if (from.GetJulianDay() > to.GetJulianDay()) {
            return null;
        }
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(from.GetGregorianDate());
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        // from is rounded down to the first day of its month, so the file for from's month is
        // included even when from falls mid-month.
        JulianDay fromJulianDay = new JulianDay(year, month + 1, 1);
        ArrayList excluded = new ArrayList();
        String strDirName;

        strDirName = baseDirectory + folderName;
        File excludedList = new File(strDirName);

        if (excludedList.exists()) {
            File[] dbFiles = excludedList.listFiles();

            for (int i = 0; (dbFiles != null) && (i < dbFiles.length); i++) {
                String currentFile = dbFiles[i].getName();

                if (!dbFiles[i].isFile()) {
                    continue;
                }
                if (currentFile.compareTo("project.db") == 0) {
                    continue;
                }

                // skip if it is not a "xxxx.db" file
                if (!currentFile.endsWith(DB_EXTENSION)) {
                    continue;
                }

                try {
                    Integer v;
                    int index = currentFile.indexOf(DB_EXTENSION);

                    if (index != -1) {
                        v = Integer.valueOf(currentFile.substring(0, index));
                    } else {
                        v = Integer.valueOf(currentFile);
                    }

                    // Both bounds are inclusive. to is not rounded, so a month's file is included
                    // only if to is on or after that month's first day.
                    if ((to.GetJulianDay() >= v.intValue())
                            && (fromJulianDay.GetJulianDay() <= v.intValue())) {
                        excluded.add(currentFile);
                    }
                } catch (NumberFormatException e) {
                    // if this is not a name of type "[JULIANDATE][DB_EXTENSION]" just skip the file
                }
            }
        }
        // Names are compared as strings. Julian day numbers of equal digit count sort
        // chronologically.
        java.util.Collections.sort(excluded);
        return excluded;
    }

    /**
     * <p>List database files before this date.</p>
     *
     * @param skipfrom The date before which files are listed; the current month if <code>null</code>
     * @return <code>ArrayList</code> containing the file names
     */
    protected ArrayList listDatabaseFilesBefore(JulianDay skipfrom) {
        int skipfromJulianDay;
        ArrayList excluded = new ArrayList();
        String strDirName;

        if (skipfrom == null) {
            Calendar calendar = new GregorianCalendar();
            int month = calendar.get(Calendar.MONTH);
            int year = calendar.get(Calendar.YEAR);
            skipfromJulianDay = new JulianDay(year, month + 1, 1).GetJulianDay();
        } else {
            skipfromJulianDay = skipfrom.GetJulianDay();
        }

        strDirName = baseDirectory + folderName;
        File excludedList = new File(strDirName);

        if (excludedList.exists()) {
            File[] dbFiles = excludedList.listFiles();

            for (int i = 0; (dbFiles != null) && (i < dbFiles.length); i++) {
                String currentFile = dbFiles[i].getName();

                if (!dbFiles[i].isFile()) {
                    continue;
                }
                if (currentFile.compareTo("project.db") == 0) {
                    continue;
                }
                if (fileName != null) {
                    if (currentFile.compareTo(fileName) == 0) {
                        continue;
                    }
                }

                // skip if it is not a "xxxx.db" file
                if (!currentFile.endsWith(DB_EXTENSION)) {
                    continue;
                }

                try {
                    int index = currentFile.indexOf(DB_EXTENSION);

                    if (index != -1) {
                        int v = Integer.valueOf(currentFile.substring(0, index)).intValue();

                        if (skipfromJulianDay <= v) {
                            continue;
                        }
                    } else {
                        int v = Integer.valueOf(currentFile).intValue();

                        if (skipfromJulianDay <= v) {
                            continue;
                        }
                    }

                    excluded.add(currentFile);
                } catch (NumberFormatException e) {
                    // if this is not a name of type "[JULIANDATE][DB_EXTENSION]" just skip the file
                }
            }
        }
        java.util.Collections.sort(excluded);
        return excluded;
    }

    /**
     * <p>
     * Executes one query on the database without returning any data
     * </p>
     *
     * @param sql SQL statement to execute.
     * @throws SQLite.Exception
     */
    final synchronized void execute3(String sql) throws SQLite.Exception {
        executeWithRetry(sql, (Callback) null);
    }

    /**
     * <p>
     * Executes one statement that returns no rows (retrying while the database is busy).
     * </p>
     *
     * @param sql SQL statement to execute.
     * @throws SQLite.Exception
     */
    public final void executeUpdate(String sql) throws SQLite.Exception {
        execute3(sql);
    }

    /**
     * <p>
     * Runs a query, adding the rows it returns to the given result set.
     * </p>
     *
     * @param sql Query to execute
     * @param result Result set receiving the rows
     * @throws SQLite.Exception
     */
    public final void insert(String sql, AbstractResultSet result) throws SQLite.Exception {
        executeWithRetry(sql, result);
    }

    /**
     * <p>
     * Executes one query on the database getting only the result of the
     * callback and releases it. Retry several times if database is busy.
     * </p>
     *
     * @param sql Query to execute
     * @param callback <code>Callback</code> for the query result.
     * @throws SQLite.Exception
     */
    final synchronized void executeWithRetry(String sql, Callback callback) throws SQLite.Exception {
        // On busy, locked, cannot-open or protocol errors (SQLite codes 5, 6, 14, 15), the
        // statement is retried up to maxRetries attempts in total, sleeping sleepMillis between
        // them. Any other code is rethrown at once.
        boolean retry = false;
        int retries = 0;
        // A closed database is only logged. Execution is still attempted and usually fails through
        // the generic branch.
        if (closed) {
            AbstractApplication.log(Level.INFO, "Database was closed");
        }

        do {
            retries++;
            try {
                database.exec(sql, callback);
                retry = false;
            } catch (SQLite.Exception e) {
                int last_error = database.last_error();
                switch(last_error) {
                    // busy, locked, cannot open, protocol error
                    case 5:
                    case 6:
                    case 14:
                    case 15:
                        AbstractApplication.log(Level.INFO, "Execution failed due to database lock for statement: " + sql, e);
                        retry = true;

                        if (retries >= maxRetries) {
                            AbstractApplication.log(Level.INFO, "Reached maximum allowed number of retries executing statement: " + sql, e);
                            throw e;
                        }

                        AbstractApplication.log(Level.INFO, "Retry # " + retries + " execution for statement: " + sql, e);

                        try {
                            Thread.sleep(sleepMillis);
                        } catch (InterruptedException x) {
                            AbstractApplication.log(Level.INFO, "Failed to sleep before retrying to execute statement : " + sql, e);
                        }
                        break;
                    default:
                        AbstractApplication.log(Level.INFO, "Execution failed due to error code " + last_error + " for statement '" + sql + "'");
                        throw e;
                }
            } catch (Exception e) {
                AbstractApplication.log(Level.INFO, "Database possibly not initialized", e);
                retry = false;
                throw new SQLite.Exception("Database possibly not initialized");
            }
        } while (retry && (retries < maxRetries));
    }

    /**
     * <p>
     * Method for explicitly closing the database.
     * </p>
     * @return <code>true</code> if database was closed successfully
     */
    public synchronized boolean close() {
        // The open and connected flags are cleared even if closing fails. database is always
        // nulled, so later calls fail until it is re-created.
        dirty = false;
        locked = false;
        boolean success = false;

        if (database != null) {
            try {
                if (!closed) {
                    database.close();
                    success = true;
                }
            } catch (SQLite.Exception e) {
                AbstractApplication.log(Level.SEVERE, LocalizedStrings.format(AbstractApplication.getResourceBundle(), "error.db.cannot.close", folderName), e);
            } finally {
                database = null;
                closed = success;
            }
        }
        return success;
    }

    /**
     * <p>
     * Invokes low level method to get rowid of last statement
     * </p>
     *
     * @return Row id
     */
    final int getLastInsertRowId() {
        // The 64-bit rowid is narrowed to int and wraps above Integer.MAX_VALUE.
        return(int) database.last_insert_rowid();
    }

    /**
     * <p>
     * Returns the path of the lock file for this database.
     * </p>
     *
     * @return String containing the lock file path
     */
    protected abstract String getLockFilePath();

    /**
     * <p>
     * Returns the base directory from where databases are loaded
     * </p>
     *
     * @return <code>String</code> with the base directory
     */
    protected String getBaseDirectory() {
        return baseDirectory;
    }

    public static void setSchemaChange(com.evdevel.db.schema.SchemaSource aSchemaSource) {
    }

    public static com.evdevel.db.schema.SchemaSource getSchemaChange() {
        return null;
    }

    /**
     * <p>
     * Rolls back the current transaction, ignoring any error.
     * </p>
     *
     */
    public void commit() {
        try {
            database.exec("rollback; ", null);
        } catch (Throwable t) {
        }
    }

    static class PragmaCallback extends AbstractResultSet {

        private StringBuffer mMessage = new StringBuffer();

        public String GetMessage() {
            return mMessage.toString();
        }

        public void columns(String args[]) {
        }

        public boolean newrow(String args[]) {
            for (int i = 0; args != null && i < args.length; i++) {
                mMessage.append(args[i]);
            }

            return false;
        }

        public void types(String args[]) {
        }

        public void CleanupAll() {
      // empty implementation
        }

        public void ShallowCopy(AbstractResultSet data) {
      // empty implementation
        }
  }
}
