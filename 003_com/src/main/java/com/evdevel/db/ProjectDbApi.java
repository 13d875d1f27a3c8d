package com.evdevel.db;

import com.evdevel.db.schema.DbSchemaUpgradeTool;
import com.evdevel.event.DatabaseChangedListener;

/**
 * The project's event (monthly) database: one database file a month, of which one is current.
 */
public interface ProjectDbApi extends DatabaseOperations {

	/** Switches to the current month's file when needed; true when it switched. */
	boolean isReady();

	/** Whether the given database file is the one in use. */
	boolean hasTable(String fileName);

	/** Deletes the given database file, unless it is the one in use. */
	void execute(String fileName);

	/** Deletes the database files listed before the one in use. */
	void deletePreviousDatabases();

	/**
	 * The tool given here replaces any tool set before.
	 */
	void setUpgradeTool(DbSchemaUpgradeTool upgradeTool);

	/**
	 * Listeners are told of changes to the database.
	 */
	void addListener(DatabaseChangedListener listener);
}
