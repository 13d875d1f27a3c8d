package com.evdevel.db;

import com.evdevel.awrserver.db.ProjectOperationFailed;

/**
 * Project database with access to the last operation error.
 */
public interface ProjectDatabase3 extends DatabaseOperations
{   
	public static final String DB_FILE_NAME = "project.db";	

	ProjectOperationFailed getLastError();

	boolean hasError();

	/** Whether the database must be opened again before use (closed, or its file gone). */
	boolean needsReopen();

	/** Whether the file's schema differs from the program's project schema (it needs an upgrade). */
	boolean hasVersionChanged();
}
