/*
 * Forwards month and project database work to a server through the session inherited from
 * SessionBase, either as text commands or as query objects, and reads the replies. Almost every
 * operation returns silently when the session is unavailable. A reply of the expected type, or a
 * String of OK, counts as success; anything else is logged with a localized message naming the
 * server, shown as a server error, and turned into null, false or -1 rather than thrown. Callers
 * must use connect before month commands, because the server only takes them for the project
 * opened there, tracked in the static openProject. The project lock is taken by reconnect and
 * given back by createFile. Query methods fill static query objects that every instance shares
 * before sending them.
 */
package com.evdevel.db;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.awrserver.LockException;
import com.evdevel.awrserver.db.BooleanResult;
import com.evdevel.awrserver.db.LastInsertedRowID;
import com.evdevel.awrserver.db.SQLCrossMonthQuery;
import com.evdevel.awrserver.db.SQLQuery;
import com.evdevel.data.DateEntry;
import com.evdevel.db.schema.DbSchemaUpgradeTool;
import com.evdevel.event.DatabaseChangedListener;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

public class RemoteMonthDatabase extends SessionBase implements ProjectDbApi {
    /**
     * Set by connect and cleared by close, and reported by isOpen, not by isDirty. connect sets it
     * even when the session is unavailable or the server refuses the open.
     */
    private boolean dirty;
    private String serverName;
    /**
     * Registered listeners; addListener keeps each at most once, comparing with equals through
     * Vector.contains.
     */
    private Vector listeners;
    /**
     * Becomes true once the server accepts a begin prj command in reconnect, and false again once
     * end prj succeeds in createFile; isFileMissing returns it.
     */
    private boolean locked;
    /**
     * Prefixes for plain SQL sent as text; executeSql uses sqlPrefix4 when its flag is true and
     * sqlPrefix3 otherwise, then appends the statement.
     */
    private static String sqlPrefix3;
    private static String sqlPrefix4;
    /**
     * Full command sent by getLastInsertedId, built in the static block from sqlPrefix3.
     */
    private static String lastInsertedIdSql;
    /**
     * Shared by every instance; executeSql fills one of them per call and resets it in its finally
     * block.
     */
    private static SQLQuery selectQuery3;
    private static SQLQuery selectQuery4;
    /**
     * Shared by every instance; each query method below sets SQL, result set and dates on its own
     * object before executeCrossMonth sends it.
     */
    private static SQLCrossMonthQuery crossMonthQueryRange;
    private static SQLCrossMonthQuery crossMonthQueryFrom;
    private static SQLCrossMonthQuery crossMonthQueryFromLimit;
    private static SQLCrossMonthQuery crossMonthQueryRangeLimit;
    /**
     * Whether the held lock was taken with the exclusive variant. It is set only when reconnect
     * succeeds, cleared by createFile, and returned by isDirty.
     */
    private boolean exclusive4;
    private static RemoteMonthDatabase instance;
    /**
     * The project this client has open on the server (connect); a login or logout of the session
     * clears it (SessionBase.detach).
     */
    static String openProject;
    
    /**
     * Makes a fresh instance on every call, even for the same server name, so references from an
     * earlier call still point at the replaced object. The old one is closed first, which only
     * clears its open flag. No command goes to the server and openProject is left as it was, so a
     * later connect for the same name sends nothing.
     */
    public static RemoteMonthDatabase getInstance(final String serverName) {
        if (RemoteMonthDatabase.instance == null) {
            RemoteMonthDatabase.instance = new RemoteMonthDatabase(serverName);
        }
        else {
            RemoteMonthDatabase.instance.close();
            RemoteMonthDatabase.instance = new RemoteMonthDatabase(serverName);
        }
        return RemoteMonthDatabase.instance;
    }
    
    /**
     * Private, so instances come only from getInstance; all flags start false, meaning not open
     * and no lock held.
     */
    private RemoteMonthDatabase(final String serverName) {
        super(false);
        this.dirty = false;
        this.listeners = new Vector();
        this.locked = false;
        this.exclusive4 = false;
        this.serverName = serverName;
    }
    
    /**
     * A listener already present, by equals, is not added again.
     */
    public void addListener(final DatabaseChangedListener listener) {
        if (this.listeners.contains(listener)) {
            return;
        }
        this.listeners.add(listener);
    }
    
    /**
     * The remote form produces no list; callers get null.
     */
    public ArrayList listAllDatabaseFiles() {
        return null;
    }
    
    public String getFilePath() {
        return String.valueOf(String.valueOf(this.serverName)).concat(String.valueOf("/".concat(String.valueOf((Object)null))));
    }
    
    /**
     * Asks the server with tryChangeMonth and is true only for a String reply starting with OK,
     * such as OK alone or OK followed by text. Any other reply, and each of the four caught
     * exception types, gives false after one log entry and one error display. Runtime exceptions
     * pass through unlogged.
     */
    public boolean isReady() {
        if (!this.getSession().isAvailable()) {
            return false;
        }
        // The catch blocks store the exception and return, and the finally block logs it
        // afterwards. The plain bad-reply path has already logged and leaves failure null, so
        // nothing is logged twice.
        Exception failure = null;
        try {
            final Object result = this.getSession().sendCommand("tryChangeMonth", false, this);
            if (result instanceof String && ((String)result).startsWith("OK")) {
                return true;
            }
            AbstractApplication.log(this.getLogLevel(),
                    LocalizedStrings.format(AbstractApplication.getResourceBundle(), "remote.month.db.err.change", this.serverName)
                    + (result != null ? " : " + result : ""));
            AbstractApplication.DisplayServerErrorMessage(this.serverName);
        }
        catch (ClassNotFoundException ex) {
            failure = ex;
            return false;
        }
        catch (LockException ex) {
            failure = ex;
            return false;
        }
        catch (IOException ex) {
            failure = ex;
            return false;
        }
        catch (ConfigurationException ex) {
            failure = ex;
            return false;
        }
        finally {
            if (failure != null) {
                final String msg = failure.getMessage();
                AbstractApplication.log(this.getLogLevel(),
                        LocalizedStrings.format(AbstractApplication.getResourceBundle(), "remote.month.db.err.change", this.serverName)
                        + (msg != null ? " : " + msg : ""));
                AbstractApplication.DisplayServerErrorMessage(this.serverName);
            }
        }
        return false;
    }
    
    /**
     * Has no effect; isReadOnly reports false regardless.
     */
    public void setReadOnly(final boolean b) {
    }
    
    /**
     * Returns the lock flag, which is true while a lock taken by reconnect is held.
     */
    public boolean isFileMissing() {
        return this.locked;
    }
    
    /**
     * Reports whether the held lock is exclusive, not whether data changed.
     */
    public boolean isDirty() {
        return this.exclusive4;
    }
    
    /**
     * Takes the project lock on the server, sending begin prj exclusive when the argument is true
     * and begin prj otherwise. Only a String reply starting with OK sets the flags; after a bad
     * reply or a ClassNotFoundException they keep their earlier values. IOException,
     * ConfigurationException and LockException are not caught and reach the caller without being
     * logged here.
     */
    public void reconnect(final boolean exclusive4) throws FileNotFoundException, IOException, ConfigurationException, LockException {
        if (!this.getSession().isAvailable()) {
            return;
        }
        Exception failure = null;
        try {
            final Object result = this.getSession().sendCommand(exclusive4 ? "begin prj exclusive" : "begin prj", true, this);
            if (result instanceof String && ((String)result).startsWith("OK")) {
                this.locked = true;
                this.exclusive4 = exclusive4;
                return;
            }
            AbstractApplication.log(this.getLogLevel(),
                    LocalizedStrings.format(AbstractApplication.getResourceBundle(), "remote.month.db.err.acqlock", this.serverName)
                    + (result != null ? " : " + result : ""));
            AbstractApplication.DisplayServerErrorMessage(this.serverName);
        }
        catch (ClassNotFoundException ex) {
            failure = ex;
            return;
        }
        finally {
            if (failure != null) {
                final String msg = failure.getMessage();
                AbstractApplication.log(this.getLogLevel(),
                        LocalizedStrings.format(AbstractApplication.getResourceBundle(), "remote.month.db.err.acqlock", this.serverName)
                        + (msg != null ? " : " + msg : ""));
                AbstractApplication.DisplayServerErrorMessage(this.serverName);
            }
        }
    }
    
    /** Releases the project lock taken by reconnect (DatabaseOperations.createFile). */
    public void createFile() throws IOException, ConfigurationException {
        // Sends end prj, and an OK-prefixed reply drops both lock flags. Unlike reconnect it also
        // catches LockException, while IOException and ConfigurationException still reach the
        // caller unlogged.
        if (!this.getSession().isAvailable()) {
            return;
        }
        Exception failure = null;
        try {
            final Object result = this.getSession().sendCommand("end prj", false, this);
            if (result instanceof String && ((String)result).startsWith("OK")) {
                // Chained assignment: locked becomes false and that same value goes into
                // exclusive4.
                this.exclusive4 = (this.locked = false);
                return;
            }
            AbstractApplication.log(this.getLogLevel(),
                    LocalizedStrings.format(AbstractApplication.getResourceBundle(), "remote.month.db.err.rlslock", this.serverName)
                    + (result != null ? " : " + result : ""));
            AbstractApplication.DisplayServerErrorMessage(this.serverName);
        }
        catch (ClassNotFoundException ex) {
            failure = ex;
            return;
        }
        catch (LockException ex) {
            failure = ex;
            return;
        }
        finally {
            if (failure != null) {
                final String msg = failure.getMessage();
                AbstractApplication.log(this.getLogLevel(),
                        LocalizedStrings.format(AbstractApplication.getResourceBundle(), "remote.month.db.err.rlslock", this.serverName)
                        + (msg != null ? " : " + msg : ""));
                AbstractApplication.DisplayServerErrorMessage(this.serverName);
            }
        }
    }
    
    /**
     * Only clears the open flag and always reports success. No command is sent, so the server
     * keeps the project open and openProject still names it.
     */
    public boolean close() {
        this.dirty = false;
        return true;
    }
    
    /**
     * Sends getDbNamesInInterval with the two Julian day numbers separated by a tab; days 2459000
     * and 2459030 give getDbNamesInInterval 2459000\t2459030. Only an ArrayList reply is returned.
     * An unavailable session, any other reply or any exception gives null, so callers must test
     * for null.
     */
    public ArrayList listBetween(final JulianDay startDay, final JulianDay endDay) {
        if (!this.getSession().isAvailable()) {
            return null;
        }
        try {
            final Object result = this.getSession().sendCommand("getDbNamesInInterval " + startDay.GetJulianDay() + '\t' + endDay.GetJulianDay(), false, this);
            if (result instanceof ArrayList) {
                return (ArrayList)result;
            }
            final String msg = LocalizedStrings.format(AbstractApplication.getResourceBundle(), "remote.month.db.err.getdbnames",
                    new Object[]{String.valueOf(startDay.GetJulianDay()), String.valueOf(endDay.GetJulianDay()), this.serverName}) + " : " + result;
            AbstractApplication.log(this.getLogLevel(), msg);
            AbstractApplication.DisplayServerErrorMessage(this.serverName);
        }
        catch (Exception ex) {
            final String msg2 = LocalizedStrings.format(AbstractApplication.getResourceBundle(), "remote.month.db.err.getdbnames",
                    new Object[]{String.valueOf(startDay.GetJulianDay()), String.valueOf(endDay.GetJulianDay()), this.serverName}) + " : " + ex.getMessage();
            AbstractApplication.log(this.getLogLevel(), msg2);
            AbstractApplication.DisplayServerErrorMessage(this.serverName);
        }
        return null;
    }
    
    /**
     * Marks the proxy open and opens its project on the server, which takes the month database
     * commands only for the project the client has open there, one at a time: the one open before
     * is closed first, and nothing is sent for the project already open. The argument is ignored.
     */
    public void connect(final boolean b) throws ConfigurationException {
        // Set before any check, so isOpen reports true even when nothing reaches the server.
        this.dirty = true;
        // Comparing with the static openProject lets a new instance for the same name skip the
        // round trip.
        if (this.serverName.equals(RemoteMonthDatabase.openProject) || !this.getSession().isAvailable()) {
            return;
        }
        Object result = null;
        try {
            if (RemoteMonthDatabase.openProject != null) {
                // The reply to close is not checked. If this call throws, the catch below runs and
                // openProject keeps the old name, so the next connect sends close again.
                this.getSession().sendCommand("close", false, this);
            }
            // Cleared before open so that a refused open leaves no project recorded and the next
            // connect skips the close.
            RemoteMonthDatabase.openProject = null;
            result = this.getSession().sendCommand("open " + this.serverName, false, this);
            // Needs exactly OK here, unlike the prefix test used in isReady, reconnect and
            // createFile.
            if (result instanceof String && ((String)result).equals("OK")) {
                RemoteMonthDatabase.openProject = this.serverName;
                return;
            }
        }
        catch (Exception ex) {
            // Any exception, checked or runtime, ends in the same log line and error display as a
            // bad reply.
            result = ex.getMessage();
        }
        AbstractApplication.log(this.getLogLevel(), "Error running open project command: open " + this.serverName + " : " + result);
        AbstractApplication.DisplayServerErrorMessage(this.serverName);
    }
    
    public boolean isOpen() {
        return this.dirty;
    }
    
    /**
     * Always false, whatever connect or the lock flags say.
     */
    public boolean isConnected() {
        return false;
    }
    
    public boolean isReadOnly() {
        return false;
    }
    
    /**
     * Fills the shared range query with the SQL, the result set and both Julian day numbers, then
     * hands it to executeCrossMonth.
     */
    void queryInterval(final String sqlSelect, final AbstractResultSet resultSet, final JulianDay startDay, final JulianDay endDay, final boolean b) throws SQLite.Exception, ConfigurationException {
        RemoteMonthDatabase.crossMonthQueryRange.SetSqlSelect(sqlSelect);
        RemoteMonthDatabase.crossMonthQueryRange.SetResultSet(resultSet);
        RemoteMonthDatabase.crossMonthQueryRange.SetStartDate(startDay.GetJulianDay());
        RemoteMonthDatabase.crossMonthQueryRange.SetEndDate(endDay.GetJulianDay());
        this.executeCrossMonth(RemoteMonthDatabase.crossMonthQueryRange, resultSet, b);
    }
    
    /**
     * Works like queryInterval but uses the from-date query object, with -1 as the end date in
     * place of a second day.
     */
    void queryFromDate(final String sqlSelect, final AbstractResultSet resultSet, final JulianDay startDay, final boolean b) throws SQLite.Exception, ConfigurationException {
        RemoteMonthDatabase.crossMonthQueryFrom.SetSqlSelect(sqlSelect);
        RemoteMonthDatabase.crossMonthQueryFrom.SetResultSet(resultSet);
        RemoteMonthDatabase.crossMonthQueryFrom.SetStartDate(startDay.GetJulianDay());
        RemoteMonthDatabase.crossMonthQueryFrom.SetEndDate(-1);
        this.executeCrossMonth(RemoteMonthDatabase.crossMonthQueryFrom, resultSet, b);
    }
    
    /**
     * Also passes -1 as the end date, but on its own query object, which the static block builds
     * with a different second constructor argument.
     */
    void queryFromDateOnly(final String sqlSelect, final AbstractResultSet resultSet, final JulianDay startDay, final boolean b) throws SQLite.Exception, ConfigurationException {
        RemoteMonthDatabase.crossMonthQueryFromLimit.SetSqlSelect(sqlSelect);
        RemoteMonthDatabase.crossMonthQueryFromLimit.SetResultSet(resultSet);
        RemoteMonthDatabase.crossMonthQueryFromLimit.SetStartDate(startDay.GetJulianDay());
        RemoteMonthDatabase.crossMonthQueryFromLimit.SetEndDate(-1);
        this.executeCrossMonth(RemoteMonthDatabase.crossMonthQueryFromLimit, resultSet, b);
    }
    
    /**
     * Range form on the fourth query object; queryForDates reaches the server through this method.
     */
    void queryCrossMonth(final String sqlSelect, final AbstractResultSet resultSet, final JulianDay startDay, final JulianDay endDay, final boolean b) throws SQLite.Exception, ConfigurationException {
        RemoteMonthDatabase.crossMonthQueryRangeLimit.SetSqlSelect(sqlSelect);
        RemoteMonthDatabase.crossMonthQueryRangeLimit.SetResultSet(resultSet);
        RemoteMonthDatabase.crossMonthQueryRangeLimit.SetStartDate(startDay.GetJulianDay());
        RemoteMonthDatabase.crossMonthQueryRangeLimit.SetEndDate(endDay.GetJulianDay());
        this.executeCrossMonth(RemoteMonthDatabase.crossMonthQueryRangeLimit, resultSet, b);
    }
    
    // Runs the query over the range spanned by the earliest and latest dates in the list.
    void queryForDates(final String s, final AbstractResultSet set, final ArrayList list, final boolean b) throws SQLite.Exception, ConfigurationException {
        JulianDay earliest = null;
        JulianDay latest = null;
        // Each element is either a DateEntry, whose julianDay is used, or is cast to JulianDay, so
        // any other type throws ClassCastException. A null element passes the cast and then throws
        // NullPointerException at the first mDay comparison.
        for (final Object next : list) {
            JulianDay day = null;
            if (next instanceof DateEntry) {
                day = ((DateEntry)next).julianDay;
            }
            else {
                day = (JulianDay)next;
            }
            // The first element seeds both bounds, and later ones only move earliest down or
            // latest up by mDay. For mDay values 2459010, 2459000 and 2459020 the bounds end as
            // 2459000 and 2459020. On equal days the element seen first stays.
            if (earliest == null) {
                earliest = day;
            }
            if (latest == null) {
                latest = day;
            }
            if (day.mDay < earliest.mDay) {
                earliest = day;
            }
            if (day.mDay <= latest.mDay) {
                continue;
            }
            latest = day;
        }
        // An empty list leaves both bounds null, so no query is sent.
        if (earliest == null) {
            return;
        }
        // Only the two extremes are sent, so days between them that are not in the list are
        // queried too.
        this.queryCrossMonth(s, set, earliest, latest, b);
    }
    
    /**
     * Sends the filled query object and counts only an AbstractResultSet reply as success; the
     * reply object is not passed back to the caller. A ConfigurationException from the session is
     * not caught and reaches the caller.
     */
    private void executeCrossMonth(final SQLCrossMonthQuery sqlCrossMonthQuery, final AbstractResultSet set, final boolean b) throws ConfigurationException {
        if (!this.getSession().isAvailable()) {
            return;
        }
        Exception failure = null;
        try {
            final Object result = this.getSession().executeQuery(sqlCrossMonthQuery, this);
            if (result instanceof AbstractResultSet) {
                return;
            }
            AbstractApplication.log(this.getLogLevel(),
                    LocalizedStrings.format(AbstractApplication.getResourceBundle(), "remote.month.db.err.crossmonth", this.serverName)
                    + (result != null ? " : " + result : ""));
            AbstractApplication.DisplayServerErrorMessage(this.serverName);
        }
        catch (IOException ex) {
            failure = ex;
            return;
        }
        catch (ClassNotFoundException ex) {
            failure = ex;
            return;
        }
        catch (LockException ex) {
            failure = ex;
            return;
        }
        finally {
            if (failure != null) {
                final String msg = failure.getMessage();
                AbstractApplication.log(this.getLogLevel(),
                        LocalizedStrings.format(AbstractApplication.getResourceBundle(), "remote.month.db.err.crossmonth", this.serverName)
                        + (msg != null ? " : " + msg : ""));
                AbstractApplication.DisplayServerErrorMessage(this.serverName);
            }
        }
    }
    
    /**
     * Passes no result set, so executeSql sends the statement as a prefixed text command.
     */
    void execute(final String s, final boolean b) throws SQLite.Exception, ConfigurationException {
        this.executeSql(s, null, b);
    }
    
    /**
     * Null or empty SQL is ignored before the session is even checked. With a result set the
     * statement goes through selectQuery4 when the flag is true, else selectQuery3. Without one it
     * is sent as text, so execute("DELETE FROM t", false) sends sql 3\tDELETE FROM t. Success is
     * an AbstractResultSet reply when a set was given, or exactly OK in either case.
     * ConfigurationException is not caught.
     */
    void executeSql(final String sqlSelect, final AbstractResultSet set, final boolean b) throws SQLite.Exception, ConfigurationException {
        if (sqlSelect == null || sqlSelect.length() == 0) {
            return;
        }
        if (!this.getSession().isAvailable()) {
            return;
        }
        Exception failure = null;
        SQLQuery obj = null;
        if (set != null) {
            obj = (b ? RemoteMonthDatabase.selectQuery4 : RemoteMonthDatabase.selectQuery3);
        }
        try {
            if (set != null) {
                obj.SetSqlSelect(sqlSelect);
                obj.SetResultSet(set);
            }
            // Statements without a result set are sent as plain commands
            final Object result = obj != null
                    ? this.getSession().executeQuery(obj, this)
                    : this.getSession().sendCommand((b ? RemoteMonthDatabase.sqlPrefix4 : RemoteMonthDatabase.sqlPrefix3) + sqlSelect, false, this);
            if (set != null && result instanceof AbstractResultSet) {
                return;
            }
            if (result instanceof String && ((String)result).equals("OK")) {
                return;
            }
            AbstractApplication.log(this.getLogLevel(),
                    LocalizedStrings.format(AbstractApplication.getResourceBundle(), "remote.month.db.err.sql", this.serverName)
                    + (result != null ? " : " + result : ""));
            AbstractApplication.DisplayServerErrorMessage(this.serverName);
        }
        catch (IOException ex) {
            failure = ex;
            return;
        }
        catch (ClassNotFoundException ex) {
            failure = ex;
            return;
        }
        catch (LockException ex) {
            failure = ex;
            return;
        }
        finally {
            // Runs on every exit, including the success returns and exceptions, so the shared
            // query object is reset after each use; obj is never null when set is not.
            if (set != null) {
                obj.Reset();
            }
            if (failure != null) {
                final String msg = failure.getMessage();
                AbstractApplication.log(this.getLogLevel(),
                        LocalizedStrings.format(AbstractApplication.getResourceBundle(), "remote.month.db.err.sql", this.serverName)
                        + (msg != null ? " : " + msg : ""));
                AbstractApplication.DisplayServerErrorMessage(this.serverName);
            }
        }
    }
    
    /**
     * Sends sql 3\tlastInsertedID and returns the number from a LastInsertedRowID reply. The
     * result is -1 for an unavailable session, any other reply or one of the caught exceptions.
     * ConfigurationException is not caught.
     */
    int getLastInsertedId() throws ConfigurationException {
        if (!this.getSession().isAvailable()) {
            return -1;
        }
        Exception failure = null;
        try {
            final Object result = this.getSession().sendCommand(RemoteMonthDatabase.lastInsertedIdSql, false, this);
            if (result instanceof LastInsertedRowID) {
                return ((LastInsertedRowID)result).GetID();
            }
            AbstractApplication.log(this.getLogLevel(),
                    LocalizedStrings.format(AbstractApplication.getResourceBundle(), "remote.month.db.err.lastinsertid", this.serverName)
                    + (result != null ? " : " + result : ""));
            AbstractApplication.DisplayServerErrorMessage(this.serverName);
        }
        catch (IOException ex) {
            failure = ex;
            return -1;
        }
        catch (ClassNotFoundException ex) {
            failure = ex;
            return -1;
        }
        catch (LockException ex) {
            failure = ex;
            return -1;
        }
        finally {
            if (failure != null) {
                final String msg = failure.getMessage();
                AbstractApplication.log(this.getLogLevel(),
                        LocalizedStrings.format(AbstractApplication.getResourceBundle(), "remote.month.db.err.lastinsertid", this.serverName)
                        + (msg != null ? " : " + msg : ""));
                AbstractApplication.DisplayServerErrorMessage(this.serverName);
            }
        }
        return -1;
    }
    
    /**
     * Sends isCurrentDbName with the argument and returns the value of a BooleanResult reply. An
     * unavailable session gives false. Every other failure, an unexpected reply included, is
     * logged, shown and thrown as a RuntimeException, so false comes only from the server or from
     * the unavailable case.
     */
    public boolean hasTable(final String s) {
        if (!this.getSession().isAvailable()) {
            return false;
        }
        try {
            final Object result = this.getSession().sendCommand("isCurrentDbName " + s, false, this);
            if (result instanceof BooleanResult) {
                return ((BooleanResult)result).GetValue();
            }
            final String msg = LocalizedStrings.format(AbstractApplication.getResourceBundle(), "remote.month.db.err.crtmonthchk", this.serverName) + ": " + result;
            AbstractApplication.log(this.getLogLevel(), msg);
            AbstractApplication.DisplayServerErrorMessage(this.serverName);
            throw new RuntimeException("Unable to test current file name: " + result);
        }
        catch (Exception ex) {
            final String msg2 = LocalizedStrings.format(AbstractApplication.getResourceBundle(), "remote.month.db.err.crtmonthchk", this.serverName) + ": " + ex.getMessage();
            AbstractApplication.log(this.getLogLevel(), msg2);
            AbstractApplication.DisplayServerErrorMessage(this.serverName);
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * Sends removeDbData with the three arguments separated by tabs, so ("m", 1, 5) gives
     * removeDbData m\t1\t5. Success needs exactly OK. Each of the four checked failures is logged
     * with str and the server name and shown, and nothing is thrown.
     */
    public void removeDbData(final String str, final int i, final int j) {
        if (!this.getSession().isAvailable()) {
            return;
        }
        Exception failure = null;
        try {
            final Object result = this.getSession().sendCommand("removeDbData " + str + '\t' + i + '\t' + j, false, this);
            if (result instanceof String && ((String)result).equals("OK")) {
                return;
            }
            AbstractApplication.log(this.getLogLevel(),
                    LocalizedStrings.format(AbstractApplication.getResourceBundle(), "remote.month.db.err.delmonthdata", str, this.serverName)
                    + (result != null ? " : " + result : ""));
            AbstractApplication.DisplayServerErrorMessage(this.serverName);
        }
        catch (IOException ex) {
            failure = ex;
            return;
        }
        catch (ClassNotFoundException ex) {
            failure = ex;
            return;
        }
        catch (LockException ex) {
            failure = ex;
            return;
        }
        catch (ConfigurationException ex) {
            failure = ex;
            return;
        }
        finally {
            if (failure != null) {
                final String msg = failure.getMessage();
                AbstractApplication.log(this.getLogLevel(),
                        LocalizedStrings.format(AbstractApplication.getResourceBundle(), "remote.month.db.err.delmonthdata", str, this.serverName)
                        + (msg != null ? " : " + msg : ""));
                AbstractApplication.DisplayServerErrorMessage(this.serverName);
            }
        }
    }
    
    /**
     * Although it shares its name with execute(String, boolean), this method sends removeDbFile
     * followed by the argument, not SQL. Success needs exactly OK, and the four checked failure
     * types are logged and shown rather than thrown.
     */
    public void execute(final String str) {
        if (!this.getSession().isAvailable()) {
            return;
        }
        Exception failure = null;
        try {
            final Object result = this.getSession().sendCommand("removeDbFile " + str, false, this);
            if (result instanceof String && ((String)result).equals("OK")) {
                return;
            }
            AbstractApplication.log(this.getLogLevel(),
                    LocalizedStrings.format(AbstractApplication.getResourceBundle(), "remote.month.db.err.delmonth", str, this.serverName)
                    + (result != null ? " : " + result : ""));
            AbstractApplication.DisplayServerErrorMessage(this.serverName);
        }
        catch (IOException ex) {
            failure = ex;
            return;
        }
        catch (ClassNotFoundException ex) {
            failure = ex;
            return;
        }
        catch (LockException ex) {
            failure = ex;
            return;
        }
        catch (ConfigurationException ex) {
            failure = ex;
            return;
        }
        finally {
            if (failure != null) {
                final String msg = failure.getMessage();
                AbstractApplication.log(this.getLogLevel(),
                        LocalizedStrings.format(AbstractApplication.getResourceBundle(), "remote.month.db.err.delmonth", str, this.serverName)
                        + (msg != null ? " : " + msg : ""));
                AbstractApplication.DisplayServerErrorMessage(this.serverName);
            }
        }
    }
    
    /**
     * Sends deletePreviousDatabases with no argument and handles the reply the same way as
     * removeDbData.
     */
    public void deletePreviousDatabases() {
        if (!this.getSession().isAvailable()) {
            return;
        }
        Exception failure = null;
        try {
            final Object result = this.getSession().sendCommand("deletePreviousDatabases", false, this);
            if (result instanceof String && ((String)result).equals("OK")) {
                return;
            }
            AbstractApplication.log(this.getLogLevel(),
                    LocalizedStrings.format(AbstractApplication.getResourceBundle(), "remote.prev.month.db.err.delete", this.serverName)
                    + (result != null ? " : " + result : ""));
            AbstractApplication.DisplayServerErrorMessage(this.serverName);
        }
        catch (IOException ex) {
            failure = ex;
            return;
        }
        catch (ClassNotFoundException ex) {
            failure = ex;
            return;
        }
        catch (LockException ex) {
            failure = ex;
            return;
        }
        catch (ConfigurationException ex) {
            failure = ex;
            return;
        }
        finally {
            if (failure != null) {
                final String msg = failure.getMessage();
                AbstractApplication.log(this.getLogLevel(),
                        LocalizedStrings.format(AbstractApplication.getResourceBundle(), "remote.prev.month.db.err.delete", this.serverName)
                        + (msg != null ? " : " + msg : ""));
                AbstractApplication.DisplayServerErrorMessage(this.serverName);
            }
        }
    }
    
    /**
     * Empty: no command goes to the server.
     */
    public void commit() {
    }
    
    /**
     * Ignores the tool; getUpgradeTool returns null in every case.
     */
    public void setUpgradeTool(final DbSchemaUpgradeTool dbSchemaUpgradeTool) {
    }
    
    public DbSchemaUpgradeTool getUpgradeTool() {
        return null;
    }
    
    /**
     * Sends openPreviousDatabase followed by the number in decimal, so 2 gives
     * openPreviousDatabase 2. The number also appears in the failure message. Success needs
     * exactly OK.
     */
    public void openPreviousDatabase(final int i) {
        if (!this.getSession().isAvailable()) {
            return;
        }
        Exception failure = null;
        try {
            final Object result = this.getSession().sendCommand("openPreviousDatabase " + Integer.toString(i), false, this);
            if (result instanceof String && ((String)result).equals("OK")) {
                return;
            }
            AbstractApplication.log(this.getLogLevel(),
                    LocalizedStrings.format(AbstractApplication.getResourceBundle(), "remote.prev.month.db.err.open",
                    new Object[]{String.valueOf(i), this.serverName})
                    + (result != null ? " : " + result : ""));
            AbstractApplication.DisplayServerErrorMessage(this.serverName);
        }
        catch (IOException ex) {
            failure = ex;
            return;
        }
        catch (ClassNotFoundException ex) {
            failure = ex;
            return;
        }
        catch (LockException ex) {
            failure = ex;
            return;
        }
        catch (ConfigurationException ex) {
            failure = ex;
            return;
        }
        finally {
            if (failure != null) {
                final String msg = failure.getMessage();
                AbstractApplication.log(this.getLogLevel(),
                        LocalizedStrings.format(AbstractApplication.getResourceBundle(), "remote.prev.month.db.err.open",
                        new Object[]{String.valueOf(i), this.serverName})
                        + (msg != null ? " : " + msg : ""));
                AbstractApplication.DisplayServerErrorMessage(this.serverName);
            }
        }
    }
    
    /**
     * Sends closePreviousDatabase with no argument. Exactly OK is success, and failures are only
     * logged and shown.
     */
    public void closePreviousDatabase() {
        if (!this.getSession().isAvailable()) {
            return;
        }
        Exception failure = null;
        try {
            final Object result = this.getSession().sendCommand("closePreviousDatabase", false, this);
            if (result instanceof String && ((String)result).equals("OK")) {
                return;
            }
            AbstractApplication.log(this.getLogLevel(),
                    LocalizedStrings.format(AbstractApplication.getResourceBundle(), "remote.prev.month.db.err.close", this.serverName)
                    + (result != null ? " : " + result : ""));
            AbstractApplication.DisplayServerErrorMessage(this.serverName);
        }
        catch (IOException ex) {
            failure = ex;
            return;
        }
        catch (ClassNotFoundException ex) {
            failure = ex;
            return;
        }
        catch (LockException ex) {
            failure = ex;
            return;
        }
        catch (ConfigurationException ex) {
            failure = ex;
            return;
        }
        finally {
            if (failure != null) {
                final String msg = failure.getMessage();
                AbstractApplication.log(this.getLogLevel(),
                        LocalizedStrings.format(AbstractApplication.getResourceBundle(), "remote.prev.month.db.err.close", this.serverName)
                        + (msg != null ? " : " + msg : ""));
                AbstractApplication.DisplayServerErrorMessage(this.serverName);
            }
        }
    }
    
    static {
        // Runs once when the class loads. lastInsertedIdSql is built from sqlPrefix3, so the
        // prefixes must be assigned first. Each query object gets fixed constructor arguments
        // here, so every query method always sends the same kind of query.
        RemoteMonthDatabase.sqlPrefix3 = "sql 3\t";
        RemoteMonthDatabase.sqlPrefix4 = "sql 4\t";
        RemoteMonthDatabase.lastInsertedIdSql = RemoteMonthDatabase.sqlPrefix3 + "lastInsertedID";
        RemoteMonthDatabase.selectQuery3 = new SQLQuery(3);
        RemoteMonthDatabase.selectQuery4 = new SQLQuery(4);
        RemoteMonthDatabase.crossMonthQueryRange = new SQLCrossMonthQuery(3, 1);
        RemoteMonthDatabase.crossMonthQueryFrom = new SQLCrossMonthQuery(3, 2);
        RemoteMonthDatabase.crossMonthQueryFromLimit = new SQLCrossMonthQuery(3, 3);
        RemoteMonthDatabase.crossMonthQueryRangeLimit = new SQLCrossMonthQuery(3, 4);
        RemoteMonthDatabase.instance = null;
    }
}
