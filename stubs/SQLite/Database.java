/*
 * Stand-in for the database class of the SQLite JNI wrapper (package SQLite), which no package
 * registry serves. It keeps the wrapper's API as the program calls it (open, exec with a
 * Callback, close, last_error, last_insert_rowid, version, dbversion) and does the real work
 * through sqlite-jdbc (org.xerial:sqlite-jdbc): it opens or creates the database file, runs every
 * statement of the SQL string it is given in turn, hands the rows of each statement to the
 * Callback as text (column names and declared types before the first row, as sqlite3_exec does)
 * and throws SQLite.Exception with SQLite's error message. SQLITE_NOTADB is reported with the
 * message text of the SQLite generation the program was written against ("file is encrypted or
 * is not a database"), which the program compares against.
 */
package SQLite;

import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteErrorCode;
import org.sqlite.SQLiteException;

public class Database {

    private static final String NOT_A_DATABASE_MESSAGE = "file is encrypted or is not a database";

    private static String libraryVersion;

    private Connection connection;

    private int lastError = Constants.SQLITE_OK;

    /**
     * Opens (and creates when missing) the database file. A mode without the owner write bit
     * opens it read-only.
     */
    public synchronized void open(String filename, int mode) throws Exception {
        if (connection != null) {
            close();
        }
        SQLiteConfig config = new SQLiteConfig();
        // like the wrapper, no busy wait: a locked database fails at once with SQLITE_BUSY
        config.setBusyTimeout(0);
        if ((mode & 0200) == 0) {
            config.setReadOnly(true);
        }
        try {
            connection = config.createConnection("jdbc:sqlite:" + filename);
            lastError = Constants.SQLITE_OK;
        } catch (SQLException e) {
            throw toException(e, Constants.SQLITE_CANTOPEN);
        }
    }

    /**
     * Runs each statement of <code>sql</code> in turn; the rows of each go to
     * <code>cb</code> (when not null). Stops at the first error.
     */
    public synchronized void exec(String sql, Callback cb) throws Exception {
        if (connection == null) {
            lastError = Constants.SQLITE_MISUSE;
            throw new Exception("database not open");
        }
        // sqlite3_exec lets SQLite's parser find where each statement ends. Here the text is split
        // beforehand, so a wrong split runs the wrong pieces.
        List statements = splitStatements(sql);

        for (int s = 0; s < statements.size(); s++) {
            Statement statement = null;
            java.sql.ResultSet rows = null;

            try {
                statement = connection.createStatement();
                if (statement.execute((String) statements.get(s)) && cb != null) {
                    rows = statement.getResultSet();
                    if (!deliverRows(rows, cb)) {
                        lastError = Constants.SQLITE_ABORT;
                        throw new Exception("query aborted");
                    }
                }
            } catch (SQLException e) {
                throw toException(e, Constants.SQLITE_ERROR);
            } finally {
                closeQuietly(rows, statement);
            }
        }
        lastError = Constants.SQLITE_OK;
    }

    /**
     * @return false when the callback asked to abort
     */
    private static boolean deliverRows(java.sql.ResultSet rows, Callback cb) throws SQLException {
        ResultSetMetaData meta = rows.getMetaData();
        int count = meta.getColumnCount();
        boolean first = true;

        while (rows.next()) {
            if (first) {
                String[] names = new String[count];
                String[] types = new String[count];

                for (int i = 0; i < count; i++) {
                    names[i] = meta.getColumnLabel(i + 1);
                    types[i] = meta.getColumnTypeName(i + 1);
                }
                cb.columns(names);
                cb.types(types);
                first = false;
            }
            String[] row = new String[count];

            for (int i = 0; i < count; i++) {
                row[i] = rows.getString(i + 1);
            }
            if (cb.newrow(row)) {
                return false;
            }
        }
        return true;
    }

    public synchronized void close() throws Exception {
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (SQLException e) {
            throw toException(e, Constants.SQLITE_ERROR);
        } finally {
            connection = null;
        }
    }

    /**
     * @return SQLite's primary result code of the last call
     */
    public synchronized int last_error() {
        return lastError;
    }

    public synchronized long last_insert_rowid() {
        String value = connection == null ? null : queryValue(connection, "select last_insert_rowid()");

        return value == null ? 0 : Long.parseLong(value);
    }

    /**
     * @return version of the SQLite library of the open database
     */
    public synchronized String dbversion() {
        String value = connection == null ? null : queryValue(connection, "select sqlite_version()");

        return value == null ? "unknown" : value;
    }

    /**
     * @return version of the SQLite library
     */
    public static synchronized String version() {
        if (libraryVersion == null) {
            Connection memory = null;

            try {
                memory = new SQLiteConfig().createConnection("jdbc:sqlite::memory:");
                libraryVersion = queryValue(memory, "select sqlite_version()");
            } catch (SQLException e) {
                return "unknown";
            } finally {
                if (memory != null) {
                    try {
                        memory.close();
                    } catch (SQLException e) {
                    }
                }
            }
        }
        return libraryVersion;
    }

    private static String queryValue(Connection conn, String sql) {
        Statement statement = null;
        java.sql.ResultSet rows = null;

        try {
            statement = conn.createStatement();
            rows = statement.executeQuery(sql);
            return rows.next() ? rows.getString(1) : null;
        } catch (SQLException e) {
            return null;
        } finally {
            closeQuietly(rows, statement);
        }
    }

    private static void closeQuietly(java.sql.ResultSet rows, Statement statement) {
        try {
            if (rows != null) {
                rows.close();
            }
        } catch (SQLException e) {
        }
        try {
            if (statement != null) {
                statement.close();
            }
        } catch (SQLException e) {
        }
    }

    /**
     * Turns a driver error into SQLite.Exception with SQLite's own message and keeps the result
     * code for last_error().
     */
    private Exception toException(SQLException e, int fallbackCode) {
        String message = e.getMessage();

        lastError = fallbackCode;
        if (e instanceof SQLiteException) {
            SQLiteErrorCode code = ((SQLiteException) e).getResultCode();

            if (code != null && code.code >= 0) {
                lastError = code.code & 0xff;
                // the driver's text is "[NAME] description (sqlite message)"
                String prefix = code.toString() + " (";

                if (message != null && message.startsWith(prefix) && message.endsWith(")")) {
                    message = message.substring(prefix.length(), message.length() - 1);
                }
            }
        }
        if (lastError == Constants.SQLITE_NOTADB) {
            message = NOT_A_DATABASE_MESSAGE;
        }
        return new Exception(message);
    }

    /**
     * Splits a string of SQL into its statements (each with its closing ';'), the way
     * sqlite3_complete sees their ends: semicolons in quotes, identifiers in brackets and
     * comments don't count, and a CREATE TRIGGER statement ends only at the ';' after the END of
     * its body. Pieces holding nothing but blanks and comments are dropped.
     */
    static List splitStatements(String sql) {
        List statements = new ArrayList();
        int length = sql.length();
        int start = 0;
        int i = 0;
        boolean hasToken = false;
        int wordIndex = 0;
        String firstWord = null;
        String secondWord = null;
        boolean trigger = false;
        int caseDepth = 0;
        boolean afterEnd = false;

        while (i < length) {
            char c = sql.charAt(i);
            char next = i + 1 < length ? sql.charAt(i + 1) : '\0';

            if (c == '-' && next == '-') {
                int end = sql.indexOf('\n', i);
                i = end < 0 ? length : end + 1;
            } else if (c == '/' && next == '*') {
                int end = sql.indexOf("*/", i + 2);
                i = end < 0 ? length : end + 2;
            } else if (c == '\'' || c == '"' || c == '`' || c == '[') {
                char close = c == '[' ? ']' : c;
                int j = i + 1;

                while (j < length) {
                    if (sql.charAt(j) == close) {
                        if (close != ']' && j + 1 < length && sql.charAt(j + 1) == close) {
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    j++;
                }
                i = j + 1;
                hasToken = true;
                afterEnd = false;
                wordIndex++;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i;

                while (j < length && (Character.isLetterOrDigit(sql.charAt(j)) || sql.charAt(j) == '_' || sql.charAt(j) == '$')) {
                    j++;
                }
                String word = sql.substring(i, j).toUpperCase();

                if (wordIndex == 0) {
                    firstWord = word;
                } else if (wordIndex == 1) {
                    secondWord = word;
                }
                // Only CREATE, TEMP or TEMPORARY, then TRIGGER opens a trigger body here.
                // sqlite3_complete also accepts it after EXPLAIN.
                if ("CREATE".equals(firstWord) && "TRIGGER".equals(word)
                        && (wordIndex == 1 || (wordIndex == 2 && ("TEMP".equals(secondWord) || "TEMPORARY".equals(secondWord))))) {
                    trigger = true;
                }
                afterEnd = false;
                if (trigger) {
                    // CASE … END pairs are counted, so "END;" closing a CASE inside a trigger body
                    // does not end the trigger, unlike sqlite3_complete, which counts no CASE.
                    if ("CASE".equals(word)) {
                        caseDepth++;
                    } else if ("END".equals(word)) {
                        if (caseDepth > 0) {
                            caseDepth--;
                        } else {
                            afterEnd = true;
                        }
                    }
                }
                hasToken = true;
                wordIndex++;
                i = j;
            } else if (c == ';') {
                i++;
                if (!trigger || afterEnd) {
                    if (hasToken) {
                        statements.add(sql.substring(start, i));
                    }
                    start = i;
                    hasToken = false;
                    wordIndex = 0;
                    firstWord = null;
                    secondWord = null;
                    trigger = false;
                    caseDepth = 0;
                }
                afterEnd = false;
            } else {
                if (!Character.isWhitespace(c)) {
                    hasToken = true;
                    afterEnd = false;
                    wordIndex++;
                }
                i++;
            }
        }
        if (hasToken) {
            statements.add(sql.substring(start));
        }
        return statements;
    }
}
