package com.evdevel.linkmanager.project;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.db.OvertureRequestConfigurer;
import com.evdevel.linkmanager.db.TargetDomainList;
import com.evdevel.linkmanager.db.schema.ProjectDefaultsSchema;
import com.evdevel.settings.Settings;
import com.evdevel.util.SqlEscaper;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

/**
 * The settings of one project (its ProjectPreferences table: key and value), which the views keep
 * their choices in, and the project's target domains, and target URLs as they read them. A new project database starts with the rows of the defaults schema set at start.
 */
public class ProjectDefaults implements Settings {

	/**
	 * Shared by all projects; while it is null, new databases get no default rows.
	 */
	private static ProjectDefaultsSchema schema;

	private final ProjectSettings db;

	private final Hashtable values = new Hashtable();

	public static void setSchema(ProjectDefaultsSchema defaultsSchema) {
		schema = defaultsSchema;
	}

	public static ProjectDefaultsSchema getSchema() {
		return schema;
	}

	public ProjectDefaults(ProjectSettings db) {
		this.db = db;
	}

	/**
	 * Fills a newly created project database with the default rows.
	 */
	void applyDefaults() throws SQLite.Exception {
		if (schema == null) {
			return;
		}
		String[] statements = schema.getInitStatements();
		// One transaction, so a new database gets all default rows or none.
		StringBuffer sql = new StringBuffer("BEGIN; ");
		for (int i = 0; i < statements.length; i++) {
			sql.append(statements[i]).append(' ');
		}
		db.execute(sql.append("COMMIT;").toString());
	}

	/**
	 * Reads the stored settings.
	 */
	void load() throws SQLite.Exception {
		// Cleared, so keys removed from the table do not linger.
		values.clear();
		Vector rows = db.query("SELECT Key, Value FROM ProjectPreferences;");
		for (Iterator it = rows.iterator(); it.hasNext();) {
			String[] row = (String[]) it.next();
			// Null values are left out, so their getters give the default.
			if (row[1] != null) {
				values.put(row[0], row[1]);
			}
		}
	}

	public String getString(String key, String defaultValue) {
		String value = (String) values.get(key);
		return value == null ? defaultValue : value;
	}

	public boolean setString(String key, String value) {
		if (value == null) {
			// Null is refused, as load() would skip it.
			return false;
		}
		try {
			db.execute("INSERT OR REPLACE INTO ProjectPreferences (Key, Value) VALUES ('" + SqlEscaper.escapeSql(key)
					+ "', '" + SqlEscaper.escapeSql(value) + "');");
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "Cannot store the project setting " + key + ": " + e.getMessage());
			return false;
		}
		// Cached only after the row is stored, so a failed write leaves both unchanged.
		values.put(key, value);
		return true;
	}

	public int getInt(String key, int defaultValue) {
		try {
			// A stored value that is no number gives the default.
			return Integer.parseInt(getString(key, String.valueOf(defaultValue)));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public boolean setInt(String key, int value) {
		return setString(key, String.valueOf(value));
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		String value = getString(key, null);
		// Anything but "true" in any case reads as false.
		return value == null ? defaultValue : Boolean.valueOf(value).booleanValue();
	}

	public boolean setBoolean(String key, boolean value) {
		return setString(key, String.valueOf(value));
	}

	public float getFloat(String key, float defaultValue) {
		try {
			return Float.parseFloat(getString(key, String.valueOf(defaultValue)));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public boolean setFloat(String key, float value) {
		return setString(key, String.valueOf(value));
	}

	public boolean setLong(String key, long value) {
		return setString(key, String.valueOf(value));
	}

	public double getDouble(String key, double defaultValue) {
		try {
			return Double.parseDouble(getString(key, String.valueOf(defaultValue)));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public boolean setDouble(String key, double value) {
		return setString(key, String.valueOf(value));
	}

	/**
	 * The project's target domains, read for the given view; an empty list when they cannot be
	 * read.
	 */
	public TargetDomainList getTargetDomains(Object reader) {
		try {
			// Read from the database on each call, not cached.
			return TargetDomainList.load(db);
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "Cannot read the target domains for " + reader + ": " + e.getMessage());
			return new TargetDomainList();
		}
	}

	/**
	 * The target URLs of the project's domains, read for the given view.
	 */
	public OvertureRequestConfigurer getRequestConfigurer(Object reader) {
		try {
			// The domains are read again for each call.
			return OvertureRequestConfigurer.load(db, TargetDomainList.load(db));
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "Cannot read the target URLs for " + reader + ": " + e.getMessage());
			return new OvertureRequestConfigurer();
		}
	}
}
