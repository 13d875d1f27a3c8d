/*
 * Tests ProjectSession, which opens and creates a project's project.db in its own folder under a
 * base path. The first test creates the database and writes preferences through an updater. It
 * then closes and reopens the database and reads the values back with ProjectBase's getters,
 * defaults included. The second test shows that connecting without create refuses a missing
 * project and leaves no file behind. needsReopen is false only while a session is connected.
 */
package com.evdevel.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdevel.ConfigurationException;
import com.evdevel.awebrank.db.schema.DatabaseSchema;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectBase;
import com.evdevel.project.ProjectUpdater;
import com.evdevel.resultset.HashtableResultSet;

import java.io.File;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * The project database of a project (project.db): created from the project schema in the
 * project's folder, its preferences written by an updater job and read back through ProjectBase
 * after a reopen, as a project's storage does.
 */
class ProjectSessionTest {

    @TempDir
    File dataFolder;

    @BeforeEach
    void setSchema() {
        // The schema is set before each test, ahead of any open, and the databases the sessions
        // create take their tables from it.
        ProjectBase.setSchema(DatabaseSchema.getInstance(1));
    }

    @Test
    void createsProjectDatabaseAndKeepsPreferencesAcrossReopen() throws Exception {
        String base = dataFolder.getPath() + File.separator;
        // open only prepares the session; the database file appears when connect(true) runs.
        ProjectSession db = ProjectSession.open("Project1", ProjectDatabase3.DB_FILE_NAME, base);
        db.connect(true);
        assertTrue(ProjectSession.isInitialized());
        assertTrue(new File(base + "Project1", "project.db").isFile());
        assertFalse(db.needsReopen());

        AbstractProject.updateDatabase(db, new ProjectUpdater() {
            @Override
            public void performUpdate() throws SQLite.Exception {
                prepare(SqlQueries.insertOrReplaceProjectPreference("urls.crit", "3"));
                prepare(SqlQueries.insertOrReplaceProjectPreference("urls.order", "false"));
                // The same key is written twice; as an insert-or-replace, the later 4 replaces 3,
                // which the reopened read expects.
                prepare(SqlQueries.insertOrReplaceProjectPreference("urls.crit", "4"));
            }
        });
        db.close();
        assertTrue(db.needsReopen());

        ProjectSession reopened = ProjectSession.open("Project1", ProjectDatabase3.DB_FILE_NAME, base);
        reopened.connect(false);
        HashtableResultSet prefs = ProjectBase.loadPreferences(reopened);
        assertEquals(4, ProjectBase.getIntValue("urls.crit", 0, prefs));
        assertFalse(ProjectBase.getBooleanValue("urls.order", true, prefs));
        assertNull(ProjectBase.getStoredValue("keywords.crit", prefs));
        // With no stored key, getStoredValue gives null and getIntValue falls back to the default,
        // here 7.
        assertEquals(7, ProjectBase.getIntValue("keywords.crit", 7, prefs));
        reopened.close();
    }

    @Test
    void refusesToOpenAMissingProjectWithoutCreate() {
        String base = dataFolder.getPath() + File.separator;
        final ProjectSession db = ProjectSession.open("Missing", ProjectDatabase3.DB_FILE_NAME, base);
        assertThrows(ConfigurationException.class, new Executable() {
            public void execute() throws Throwable {
                // Without create, a project folder that does not exist makes connect throw
                // ConfigurationException.
                db.connect(false);
            }
        });
        assertFalse(new File(base + "Missing", "project.db").exists());
        // A failed connect leaves the session needing a reopen, the same state as after close.
        assertTrue(db.needsReopen());
    }
}
