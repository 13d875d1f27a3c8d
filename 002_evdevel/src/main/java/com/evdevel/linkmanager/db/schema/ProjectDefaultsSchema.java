package com.evdevel.linkmanager.db.schema;

import com.evdevel.util.SqlEscaper;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The rows a new link manager project database starts with (after the tables of
 * ProjectSettingsSchema are created): its storage version and its default link category, named
 * from the message bundle.
 */
public class ProjectDefaultsSchema {

	public static final String VERSION_KEY = "StorageVersion";

	public static final String DEFAULT_CATEGORY_KEY = "default.category";

	private final int version;

	private final String defaultCategory;

	private ProjectDefaultsSchema(int version, String defaultCategory) {
		this.version = version;
		this.defaultCategory = defaultCategory;
	}

	/**
	 * Falls back to "Default" when the bundle is null or lacks default.category. Any other bundle
	 * error, such as a non-string value, propagates.
	 */
	public static ProjectDefaultsSchema create(int version, ResourceBundle bundle) {
		String category = "Default";
		if (bundle != null) {
			try {
				category = bundle.getString(DEFAULT_CATEGORY_KEY);
			} catch (MissingResourceException e) {
				// keep the plain name
			}
		}
		return new ProjectDefaultsSchema(version, category);
	}

	public int getVersion() {
		return version;
	}

	public String getDefaultCategory() {
		return defaultCategory;
	}

	/**
	 * The statements that fill a newly created project database.
	 */
	public String[] getInitStatements() {
		// INSERT OR REPLACE sets the version even when a row exists. INSERT OR IGNORE relies on
		// Category.Name being UNIQUE, so running these twice adds nothing. The name comes from the
		// bundle and may hold a quote, so it is escaped. The version is an int and needs no
		// escaping.
		return new String[] {
				"INSERT OR REPLACE INTO ProjectPreferences (Key, Value) VALUES ('" + VERSION_KEY + "', '" + version + "');",
				"INSERT OR IGNORE INTO Category (Name) VALUES ('" + SqlEscaper.escapeSql(defaultCategory) + "');" };
	}
}
