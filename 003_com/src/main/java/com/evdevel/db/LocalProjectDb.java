package com.evdevel.db;

import SQLite.Database;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.awrserver.db.ProjectOperationFailed;
import com.evdevel.db.schema.DbSchemaUpgradeTool;
import com.evdevel.db.schema.SchemaDiff;
import com.evdevel.db.schema.SchemaReader;
import com.evdevel.db.schema.SchemaSource;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.util.LocalizedStrings;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;

/**
 * The project database: one SQLite file (project.db) in the project's folder under the data
 * folder, with the project's settings, search engines, keywords, URLs and preferences.
 * The project database schema is set once at start (ProjectBase.setSchema).
 */
public class LocalProjectDb extends AbstractDatabase implements ProjectDatabase3 {

	private static SchemaSource schema;

	private ProjectOperationFailed lastError;

	/**
	 * @param baseDirectory the data folder (ends with a separator)
	 * @param projectName the project's folder in it
	 */
	protected LocalProjectDb(String baseDirectory, String projectName) {
		// The other constructor takes the project name first and the data folder last.
		this(projectName, DB_FILE_NAME, baseDirectory);
	}

	protected LocalProjectDb(String projectName, String fileName, String baseDirectory) {
		super(projectName, fileName, baseDirectory);
	}

	public static void setSchema(SchemaSource source) {
		schema = source;
	}

	public static SchemaSource getSchema() {
		return schema;
	}

	public String getFilePath() {
		// Nothing is inserted between base and folder. With base "/data/" and folder "shop", the
		// path is "/data/shop/" plus a separator and the file name.
		return getBaseDirectory() + folderName + File.separator + fileName;
	}

	public String getProjectName() {
		return folderName;
	}

	/** The SQLite open mode: read-only databases are opened without write permission. */
	protected int getOpenMode() {
		// 0444 is octal: read permission for owner, group and others, with no write permission.
		return readOnly ? 0444 : fileMode;
	}

	public void connect(boolean create) throws ConfigurationException {
		openDatabase(create, getOpenMode(), true);
	}

	protected void open(boolean create, int mode) throws ConfigurationException {
		openDatabase(create, mode, true);
	}

	/**
	 * Opens the file, creating the folder and the tables when it is new and create is set
	 * (the indexes only with createIndexes) and its version row, otherwise checking its schema against the
	 * project schema.
	 */
	protected synchronized void openDatabase(boolean create, int mode, boolean createIndexes)
			throws ConfigurationException {
		// A database already open (dirty set) is left as it is, and the mode passed in is ignored.
		if (dirty) {
			return;
		}
		String folder = getBaseDirectory() + folderName;
		File file = new File(folder, fileName);
		boolean newFile = !file.exists();
		// A missing file is an error unless create is set.
		if (newFile && !create) {
			throw new ConfigurationException(LocalizedStrings.format(AbstractApplication.getResourceBundle(),
					"error.db.file.missing", file.getAbsolutePath()));
		}
		if (newFile) {
			new File(folder).mkdirs();
		}
		// The mode applies only during the open and is restored in finally, so fileMode is
		// unchanged after a read-only or failed open.
		int previousMode = fileMode;
		fileMode = mode;
		database = new Database();
		try {
			openWithRecovery(folder);
			if (newFile) {
				createTables(createIndexes);
			} else {
				upgradeSchema();
			}
			// dirty is set only after table creation or the schema check succeeds, so
			// checkConnected refuses a half-opened file.
			dirty = true;
			closed = false;
			lastError = null;
		} catch (SQLite.Exception ex) {
			// locked is true only when SQLite reports the file is not a database. Any other
			// failure clears it.
			locked = NOT_A_DATABASE_MESSAGE.equals(ex.getMessage());
			AbstractApplication.log(Level.INFO, "Cannot initialize database " + file.getPath() + ": ", ex);
			// The file is closed before the ConfigurationException, so a failed open leaves no
			// handle open.
			close();
			throw new ConfigurationException(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
					"error.db.cannot.init") + " Location:" + file.getPath());
		} finally {
			fileMode = previousMode;
		}
	}

	@Override
	protected void createTables() throws SQLite.Exception {
		createTables(true);
	}

	private void createTables(boolean createIndexes) throws SQLite.Exception {
		if (schema == null) {
			throw new SQLite.Exception(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
					"error.db.schema.not.specified"));
		}
		// All creation statements run in one transaction. A failure throws before commit, and
		// openDatabase then closes the file with the transaction uncommitted.
		executeUpdate("begin;");
		runAll(schema.getTableDefinitions());
		runAll(schema.getTriggerDefinitions());
		if (createIndexes) {
			runAll(schema.getIndexDefinitions());
		}
		runAll(schema.getAllColumnNames());
		// the version row of the schema the file was created with
		runAll(schema.getInitStatements(schema.getVersion()));
		executeUpdate("commit;");
	}

	private void runAll(Collection statements) throws SQLite.Exception {
		// A null collection or array is skipped, so a schema without triggers or indexes needs no
		// empty list.
		if (statements == null) {
			return;
		}
		for (Iterator it = statements.iterator(); it.hasNext();) {
			executeUpdate((String) it.next());
		}
	}

	private void runAll(String[] statements) throws SQLite.Exception {
		if (statements != null) {
			runAll(Arrays.asList(statements));
		}
	}

	/**
	 * Reads the file's schema; a read-only open hands its difference from the project schema to
	 * the schema upgrade tool, as the month and simple databases do.
	 */
	@Override
	protected void upgradeSchema() throws SQLite.Exception, ConfigurationException {
		if (schema == null) {
			throw new SQLite.Exception(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
					"error.db.schema.not.specified"));
		}
		HashtableResultSet master = new HashtableResultSet(new int[] { 0, 1, 2 });
		insert(SCHEMA_QUERY, master);
		// Only a read-only open compares schemas. A writable open reads the schema and changes
		// nothing here.
		if (readOnly) {
			SchemaDiff diff = SchemaReader.compareSchemas(master, schema, false);
			// The tool is created once and reused by later opens of this object.
			if (schemaUpgradeTool == null) {
				schemaUpgradeTool = DbSchemaUpgradeTool.create();
			}
			schemaUpgradeTool.setProjectSchemas(schema, diff, folderName, fileName, listAllDatabaseFiles());
		}
	}

	@Override
	protected String getLockFilePath() {
		return getBaseDirectory() + folderName + File.separator + "project.lock";
	}

	/** Runs a statement that returns no rows. */
	public void execute(String sql) throws SQLite.Exception, ConfigurationException {
		checkConnected();
		executeUpdate(sql);
	}

	/** Runs a query, adding its rows to the result set. */
	public void executeSql(String sql, AbstractResultSet resultSet) throws SQLite.Exception, ConfigurationException {
		checkConnected();
		insert(sql, resultSet);
	}

	public int getLastInsertedId() throws ConfigurationException {
		checkConnected();
		return getLastInsertRowId();
	}

	private void checkConnected() throws ConfigurationException {
		// The database must be set and open (dirty); a closed or never opened file throws.
		if (database == null || !dirty) {
			throw new ConfigurationException(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
					"error.db.cannot.init") + " Location:" + getFilePath());
		}
	}

	/** Releases the database: the job is over (closes the file). */
	public void execute() {
		close();
	}

	public boolean isClosed() {
		return !dirty;
	}

	/** Whether the file must be opened again: it was closed or its file has gone. */
	public boolean needsReopen() {
		// The file is checked on disk at each call, so a deleted file asks for a reopen even while
		// open.
		return !dirty || !new File(getFilePath()).exists();
	}

	/** Whether the project database holds no tables yet. */
	public boolean isEmpty() {
		// A closed database, or a schema query that fails, counts as empty.
		if (!dirty) {
			return true;
		}
		HashtableResultSet master = new HashtableResultSet(new int[] { 0, 1, 2 });
		try {
			insert(SCHEMA_QUERY, master);
		} catch (SQLite.Exception e) {
			return true;
		}
		return master.GetKeys().isEmpty();
	}

	public boolean hasVersionChanged() {
		// This is false until upgradeSchema has created the tool, which only a read-only open of
		// an existing file does.
		return schemaUpgradeTool != null && schemaUpgradeTool.needsUpgrade();
	}

	public DbSchemaUpgradeTool getUpgradeTool() {
		return schemaUpgradeTool;
	}

	protected void setLastError(ProjectOperationFailed error) {
		lastError = error;
	}

	public ProjectOperationFailed getLastError() {
		return lastError;
	}

	public boolean hasError() {
		return lastError != null;
	}
}
