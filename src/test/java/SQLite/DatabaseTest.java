/*
 * Exercises the Database wrapper against a file in a fresh temporary folder; each test gets a
 * connection opened before it and closed after it. One test runs a script with a trigger and reads
 * rows into ResultSet and HashtableResultSet. The others check the message and error code left by
 * a missing table, by a write lock held on another connection, and by a file that is not a
 * database.
 */
package SQLite;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.ResultSet;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program's result sets filled from a real database file through the wrapper API.
 */
class DatabaseTest {

    @TempDir
    File folder;

    private Database db;

    private String path;

    @BeforeEach
    void open() throws java.lang.Exception {
        // The path is kept so that a second connection can open the same file.
        path = new File(folder, "project.db").getPath();
        db = new Database();
        db.open(path, 0666);
    }

    @AfterEach
    void close() throws java.lang.Exception {
        db.close();
    }

    @Test
    void scriptWithTriggerFillsResultSets() throws java.lang.Exception {
        // The whole script runs in one exec with a null result set, and the semicolons inside
        // 'heavy;' and 'seo; tools' must not split statements. The trigger logs 'light' for weight
        // 1.0, which is not above 1, and 'heavy;' for 2.5.
        db.exec("begin; create table Queries(ID integer primary key, Name text, Weight real);"
                + " create table Log(Text);"
                + " create trigger QueryAdded after insert on Queries begin"
                + " insert into Log values (case when new.Weight > 1 then 'heavy;' else 'light' end); end;"
                + " insert into Queries(Name, Weight) values ('seo; tools', 1.0);"
                + " insert into Queries(Name, Weight) values (null, 2.5); commit;", null);
        // The two inserts into an integer primary key get row ids 1 and 2.
        assertEquals(2, db.last_insert_rowid());

        ResultSet rows = new ResultSet();
        // The comment after the last statement must be ignored, not run as a statement.
        db.exec("select ID, Name, Weight from Queries order by ID; -- trailing comment", rows);
        assertArrayEquals(new String[] { "ID", "Name", "Weight" }, rows.GetColumns());
        assertEquals(2, rows.GetRowCount());
        // Every value comes back as a string, so the real 1.0 reads "1.0".
        assertArrayEquals(new String[] { "1", "seo; tools", "1.0" }, (String[]) rows.GetRows().get(0));
        // A SQL null stays a Java null and is not turned into text.
        assertNull(((String[]) rows.GetRows().get(1))[1]);

        HashtableResultSet log = new HashtableResultSet(new int[] { 0, -1, 0 });
        db.exec("select Text from Log;", log);
        // The rows are compared as sets because the select has no order by.
        assertEquals(new HashSet(Arrays.asList("light", "heavy;")), new HashSet(log.GetKeys()));
    }

    @Test
    void errorsCarrySqliteMessageAndCode() throws java.lang.Exception {
        Exception missing = assertThrows(Exception.class, new org.junit.jupiter.api.function.Executable() {
            public void execute() throws Throwable {
                db.exec("select * from Missing;", new ResultSet());
            }
        });
        // The message is SQLite's own text, with no prefix added.
        assertEquals("no such table: Missing", missing.getMessage());
        assertEquals(Constants.SQLITE_ERROR, db.last_error());

        // a second connection waits on nobody: a held write lock gives SQLITE_BUSY at once,
        // which the program's retry loop looks for
        db.exec("create table T(X); begin exclusive;", null);
        final Database other = new Database();
        other.open(path, 0666);
        try {
            assertThrows(Exception.class, new org.junit.jupiter.api.function.Executable() {
                public void execute() throws Throwable {
                    other.exec("insert into T values (1);", null);
                }
            });
            // The busy code is read from the connection that failed, not from db.
            assertEquals(Constants.SQLITE_BUSY, other.last_error());
        } finally {
            // Both cleanup steps are in finally, so a failed assertion still releases the
            // exclusive lock and the second connection.
            db.exec("rollback;", null);
            other.close();
        }
    }

    @Test
    void fileThatIsNoDatabaseGivesTheMessageTheCallersCompare() throws java.lang.Exception {
        File junk = new File(folder, "junk.db");
        FileOutputStream out = new FileOutputStream(junk);
        // 200 copies of a 28-byte phrase give 5600 bytes, none of them a database header.
        for (int i = 0; i < 200; i++) {
            out.write("this is not a database file ".getBytes("US-ASCII"));
        }
        out.close();
        final Database other = new Database();
        // Opening succeeds; the error shows only once a statement reads the file.
        other.open(junk.getPath(), 0666);
        Exception e = assertThrows(Exception.class, new org.junit.jupiter.api.function.Executable() {
            public void execute() throws Throwable {
                other.exec("pragma integrity_check;", new ResultSet());
            }
        });
        // The connection is closed before the message check, so a mismatch still releases the
        // file.
        other.close();
        assertEquals("file is encrypted or is not a database", e.getMessage());
    }
}
