package com.evdevel.linkmanager.project;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.db.schema.SchemaSource;
import com.evdevel.resultset.ResultSet;

import SQLite.Database;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

/**
 * The SQLite database of one link manager project: the file project.db in the project's folder
 * (its location). The tables are those of the schema set at start (ProjectSettingsSchema); a new
 * file gets them, an older file gets the tables it lacks. The project folders live in the data
 * folder set at start (setDataFolder: the program's "data" folder).
 */
public class ProjectSettings {

	public static final String DATABASE_FILE = "project.db";

	/**
	 * Set at start; open() fails while it is null.
	 */
	private static SchemaSource schema;

	private static String dataFolder;

	private final String location;

	private Database database;

	public static void setSchema(SchemaSource source) {
		schema = source;
	}

	public static SchemaSource getSchema() {
		return schema;
	}

	public static void setDataFolder(String folder) {
		dataFolder = folder;
	}

	public static String getDataFolder() {
		return dataFolder;
	}

	/**
	 * The folder the projects are kept in: the data folder (the program's "data" folder), one
	 * folder a project.
	 */
	public static File getProjectsFolder() {
		return new File(dataFolder);
	}

	/**
	 * Makes sure the folder of the projects exists (called once the data folder is set).
	 */
	public static void init() {
		if (dataFolder == null) {
			return;
		}
		File folder = getProjectsFolder();
		if (!folder.exists() && !folder.mkdirs()) {
			AbstractApplication.log(Level.WARNING, "Cannot create the projects folder " + folder);
		}
	}

	/**
	 * The folder of a project: a location that is not an absolute path names a folder under the
	 * projects folder.
	 */
	public static File resolveLocation(String location) {
		File f = new File(location);
		// With no data folder, a relative location is relative to the working directory.
		if (f.isAbsolute() || dataFolder == null) {
			return f;
		}
		return new File(getProjectsFolder(), location);
	}

	public ProjectSettings(String location) {
		this.location = location;
	}

	public String getLocation() {
		return location;
	}

	public File getDatabaseFile() {
		return new File(resolveLocation(location), DATABASE_FILE);
	}

	public synchronized boolean isOpen() {
		return database != null;
	}

	/**
	 * Opens the project database; with create, a missing folder and file are created.
	 *
	 * @return true when the file was created by this call
	 */
	public synchronized boolean open(boolean create) throws ConfigurationException {
		// Already open: nothing is done and false is returned.
		if (database != null) {
			return false;
		}
		File file = getDatabaseFile();
		// Decided before opening, since opening creates the file.
		boolean created = !file.exists();
		if (created && !create) {
			throw new ConfigurationException("The project database " + file.getAbsolutePath() + " does not exist");
		}
		if (created) {
			// A folder that cannot be made shows up as an open failure below.
			file.getParentFile().mkdirs();
		}
		database = new Database();
		try {
			// 0666 is the file mode.
			database.open(file.getAbsolutePath(), 0666);
			createMissingTables();
		} catch (SQLite.Exception e) {
			// Reset, so isOpen() stays false and a later open() tries again.
			database = null;
			throw new ConfigurationException("Cannot open the project database " + file.getAbsolutePath() + ": "
					+ e.getMessage());
		}
		return created;
	}

	private void createMissingTables() throws SQLite.Exception {
		if (schema == null) {
			throw new SQLite.Exception("The schema of the project database was not set");
		}
		Vector existing = new Vector();
		// sqlite_master names every table, index and trigger in the file.
		database.exec("SELECT name FROM sqlite_master;", rowsInto(existing));
		Vector names = new Vector();
		for (Iterator it = existing.iterator(); it.hasNext();) {
			names.add(((String[]) it.next())[0]);
		}
		StringBuffer sql = new StringBuffer();
		// Tables come before triggers and indexes, which refer to them. Kind 0 is table, 1
		// trigger, 2 index.
		addMissing(sql, names, schema.getTableNames(), 0);
		addMissing(sql, names, schema.getTriggerNames(), 1);
		addMissing(sql, names, schema.getIndexNames(), 2);
		if (sql.length() > 0) {
			// One transaction, so a failure creates none of them.
			database.exec("BEGIN; " + sql + " COMMIT;", null);
		}
	}

	private static void addMissing(StringBuffer sql, Vector existing, Collection names, int kind) {
		for (Iterator it = names.iterator(); it.hasNext();) {
			String name = (String) it.next();
			// Only absent names are added; an existing table keeps its columns.
			if (existing.contains(name)) {
				continue;
			}
			String definition = kind == 0 ? schema.getTableDefinition(name)
					: kind == 1 ? schema.getTriggerDefinition(name) : schema.getIndexDefinition(name);
			sql.append(definition).append(' ');
		}
	}

	public synchronized void close() {
		if (database == null) {
			return;
		}
		try {
			database.close();
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "Cannot close the project database " + getDatabaseFile() + ": "
					+ e.getMessage());
		}
		// Cleared even when close fails, so the object counts as closed.
		database = null;
	}

	private Database checkOpen() throws SQLite.Exception {
		if (database == null) {
			throw new SQLite.Exception("The project database " + location + " is not open");
		}
		return database;
	}

	/**
	 * Runs statements that return no rows.
	 */
	public synchronized void execute(String sql) throws SQLite.Exception {
		checkOpen().exec(sql, null);
	}

	/**
	 * Runs an insert and returns the row id it gave.
	 */
	public synchronized int insert(String sql) throws SQLite.Exception {
		checkOpen().exec(sql, null);
		// Read under the same lock, so no other insert through this object comes between; ids
		// above Integer.MAX_VALUE wrap.
		return (int) database.last_insert_rowid();
	}

	/**
	 * Runs a query and returns its rows (String[] each).
	 */
	public synchronized Vector query(String sql) throws SQLite.Exception {
		Vector rows = new Vector();
		checkOpen().exec(sql, rowsInto(rows));
		return rows;
	}

	/**
	 * A callback that adds each row to the given list (not a ResultSet, whose finalizer clears its
	 * rows once it is unreachable, while a caller may still read them).
	 */
	private static SQLite.Callback rowsInto(final Vector rows) {
		return new SQLite.Callback() {
			public void columns(String[] names) {
			}

			public void types(String[] types) {
			}

			public boolean newrow(String[] row) {
				rows.add(row);
				// False lets the query go on to the next row.
				return false;
			}
		};
	}

	/**
	 * Runs a query, handing its rows to the callback.
	 */
	public synchronized void query(String sql, SQLite.Callback into) throws SQLite.Exception {
		checkOpen().exec(sql, into);
	}

	/**
	 * The first column of the first row of a query, or null when it gives no row.
	 */
	public String queryValue(String sql) throws SQLite.Exception {
		// Not synchronized itself; query() takes the lock.
		Vector rows = query(sql);
		return rows.isEmpty() ? null : ((String[]) rows.get(0))[0];
	}
}
