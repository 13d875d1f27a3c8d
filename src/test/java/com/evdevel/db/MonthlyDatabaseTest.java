/*
 * Creates a project's month database file from the rank schema, writes two rows to it with an
 * updater job and reads them back with a reader job. Both the plain query path and the applySort
 * path are used. The file is then closed and reopened by name to show the rows were kept on disk.
 * Folder and schema are static settings and must be set before getInstance and connect.
 */
package com.evdevel.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdevel.awebrank.db.schema.RankSchema;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectDataAccess;
import com.evdevel.project.ProjectUpdater;
import com.evdevel.resultset.ResultSet;

import java.io.File;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The month database of a project: created from its schema in the data folder, written by an
 * updater job and read back by a reader job, through the project worker and the database
 * routing (plain and sorted reads), with the rows kept in the SQLite file across a reopen.
 */
class MonthlyDatabaseTest {

    @TempDir
    File dataFolder;

    @Test
    void createsMonthDatabaseWritesAndReadsRowsBack() throws Exception {
        // The folder is passed as a path ending in the separator, not as a bare directory path.
        MonthlyDatabase.setFolder(dataFolder.getPath() + File.separator);
        MonthlyDatabase.setSchemaChange(RankSchema.getInstance(1));

        MonthlyDatabase db = MonthlyDatabase.getInstance("Project1");
        // The file assertion that follows shows that connect(true) leaves a database file in the
        // folder.
        db.connect(true);
        assertTrue(new File(db.getFilePath()).isFile());
        // The expected file name is built from the current date with the same helper, so it
        // matches this month's database.
        assertEquals(AbstractDatabase.dateToFileName(new Date()), db.getFileName());

        AbstractProject.updateDatabase(db, null, new ProjectUpdater() {
            @Override
            public void performUpdate() throws SQLite.Exception {
                // The two inserts run inside one begin/commit pair, so they are written as a
                // single transaction.
                execute("begin; ");
                execute("insert into RankData (SEKeyURLID, Date, Position, Page) values (7, 2455000, 3, 1);");
                execute("insert into RankData (SEKeyURLID, Date, Position, Page) values (8, 2455000, 12, 2);");
                execute("commit; ");
            }
        });
        // Both read paths must return the same two rows: once through executeQuery and once
        // through applySort.
        assertEquals(2, readPositions(db).GetRows().size());
        assertEquals(2, readPositions(db, true).GetRows().size());

        db.close();
        // The file is reopened by its stored name on a new instance after close, so the rows can
        // only come from the file.
        MonthlyDatabase reopened = MonthlyDatabase.getInstanceForName("Project1", db.getFileName(), null);
        reopened.connect(false);
        ResultSet rows = readPositions(reopened);
        assertEquals(2, rows.GetRows().size());
        // Rows come back as string arrays in the select's column order; ordering by SEKeyURLID
        // makes the first row the one with id 7 and position 3.
        String[] first = (String[]) rows.GetRows().get(0);
        assertEquals("7", first[0]);
        assertEquals("3", first[1]);
        reopened.close();
    }

    private static ResultSet readPositions(MonthlyDatabase db) {
        return readPositions(db, false);
    }

    /** Reads through applySort when sorted, else through executeQuery. */
    private static ResultSet readPositions(MonthlyDatabase db, final boolean sorted) {
        // Rows is filled inside the reader, and the test relies on readDatabases having run the
        // reader by the time it returns.
        final ResultSet rows = new ResultSet();
        ProjectDataAccess reader = new ProjectDataAccess() {
            @Override
            public void execute() throws SQLite.Exception {
                String sql = "select SEKeyURLID, Position from RankData order by SEKeyURLID;";
                if (sorted) {
                    applySort(rows, sql, true);
                } else {
                    executeQuery(sql, rows);
                }
            }

            @Override
            public String getTitle() {
                return "RankDataReader";
            }
        };
        // The second argument is null, as in the updater call above.
        AbstractProject.readDatabases(db, null, reader);
        return rows;
    }
}
