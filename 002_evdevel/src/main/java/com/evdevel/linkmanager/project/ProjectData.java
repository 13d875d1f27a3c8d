package com.evdevel.linkmanager.project;

import com.evdevel.AbstractApplication;

import java.util.Iterator;
import com.evdevel.util.SqlEscaper;

import java.util.Vector;
import java.util.logging.Level;

/**
 * What the project's dialogs edit besides its settings: its link categories (the Category
 * table of the project database).
 */
public class ProjectData {

	private final ProjectSettings db;

	ProjectData(ProjectSettings db) {
		this.db = db;
	}

	/**
	 * The names of the project's link categories, in the order they were added.
	 */
	public Vector getCategories() {
		Vector names = new Vector();
		try {
			Vector rows = db.query("SELECT Name FROM Category ORDER BY ID;");
			for (Iterator it = rows.iterator(); it.hasNext();) {
				names.add(((String[]) it.next())[0]);
			}
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "Cannot read the link categories: " + e.getMessage());
		}
		return names;
	}

	/**
	 * Makes the project's link categories exactly these names; a name kept keeps its id (and its
	 * place), so the link partners filed under it stay there.
	 *
	 * @return false when they could not be stored
	 */
	public boolean saveCategories(Vector names) {
		// One transaction, so on failure the rollback leaves the categories as they were.
		StringBuffer sql = new StringBuffer("BEGIN; ");
		StringBuffer kept = new StringBuffer();
		for (int i = 0; i < names.size(); i++) {
			String name = SqlEscaper.escapeSql(String.valueOf(names.get(i)));
			kept.append(i == 0 ? "" : ", ").append('\'').append(name).append('\'');
		}
		// Partners of dropped categories go to -1 before the delete, while the subquery can still
		// see those categories; an empty list empties every category.
		sql.append("UPDATE GatheredReferrerURL SET CategoryID = -1 WHERE CategoryID IN (SELECT ID FROM Category")
				.append(names.isEmpty() ? "" : " WHERE Name NOT IN (" + kept + ")").append("); ");
		sql.append("DELETE FROM Category").append(names.isEmpty() ? "" : " WHERE Name NOT IN (" + kept + ")").append("; ");
		for (int i = 0; i < names.size(); i++) {
			// Kept names already have rows; new names get later ids and so list last.
			sql.append("INSERT OR IGNORE INTO Category (Name) VALUES ('")
					.append(SqlEscaper.escapeSql(String.valueOf(names.get(i)))).append("'); ");
		}
		try {
			db.execute(sql.append("COMMIT;").toString());
			return true;
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.WARNING, "Cannot store the link categories: " + e.getMessage());
			try {
				// If the transaction already ended, the rollback's error is ignored.
				db.execute("ROLLBACK;");
			} catch (SQLite.Exception e2) {
				// no transaction left open
			}
			return false;
		}
	}

	/**
	 * Renames a link category; it keeps its id, so the link partners filed under it stay there.
	 *
	 * @return false when it could not be stored (no such category, or the new name is taken)
	 */
	public boolean renameCategory(String oldName, String newName) {
		try {
			// Checked first, as an update of an absent name changes nothing and gives no error.
			if (db.queryValue("SELECT ID FROM Category WHERE Name = '" + SqlEscaper.escapeSql(oldName) + "';") == null) {
				return false;
			}
			db.execute("UPDATE Category SET Name = '" + SqlEscaper.escapeSql(newName) + "' WHERE Name = '"
					+ SqlEscaper.escapeSql(oldName) + "';");
			return true;
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "Cannot rename the link category " + oldName + ": " + e.getMessage());
			return false;
		}
	}
}
