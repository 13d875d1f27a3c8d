/*
 * Manages one shared backup SQLite database, replaced on each call to the static open methods, and
 * connects it by checking its folder and file before opening. On a new file it builds every table,
 * trigger and index from the static schema source. On an existing file it reads the live schema
 * and, in read-only mode, passes a schema diff to the upgrade tool. setSchemaChange must supply a
 * schema before connecting.
 */
package com.evdevel.db;

import SQLite.Database;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.db.schema.DbSchemaUpgradeTool;
import com.evdevel.db.schema.SchemaReader;
import com.evdevel.db.schema.SchemaDiff;
import com.evdevel.db.schema.SchemaSource;
import com.evdevel.event.DatabaseChangedListener;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectUpdater;
import com.evdevel.project.ProjectDataAccess;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.util.LocalizedStrings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;

public class BackupDatabase extends AbstractDatabase implements
		ProjectDbApi {
	

	/**
	 * Shared by both open methods, so at most one instance is held at a time.
	 */
	private static BackupDatabase instance = null;
	private static SchemaSource schema = null;
	


	/**
	 * Closes any earlier instance before replacing it, so a caller still holding the old reference
	 * holds a closed object.
	 */
	public static BackupDatabase open(String baseDir, String dbName) {
		if (instance == null) {
			instance = new BackupDatabase(baseDir, dbName);
		} else {
			instance.close();
			instance = new BackupDatabase(baseDir, dbName);
		}
		return instance;
	}
	
	
	public static BackupDatabase openWithPath(String baseDir,String location, String dbName) {
		if (instance == null) {
			instance = new BackupDatabase(baseDir, location,dbName);
		} else {
			instance.close();
			instance = new BackupDatabase(baseDir,location, dbName);
		}
		return instance;
	}
	

	private BackupDatabase(String baseDirectory, String fileName) {
		super(baseDirectory,fileName);
	}
	
	private BackupDatabase(String baseDirectory,String location, String fileName) {
		super(baseDirectory,location,fileName);
	}


	public String getFilePath() {
		// No separator is added between the base directory and folderName, so the base directory
		// string must end with one.
		return getBaseDirectory() + folderName+ "/" + fileName;
	}
	
	/**
	 * Connecting without creation throws a ConfigurationException when the file is missing.
	 */
	public void connect() throws ConfigurationException {
		connect(false);
	}
	
	
	/**
	 * Verifies the existing tables if are matching in properties with required.
	 * 
	 * @throws SQLite.Exception
	 */
	@Override
	protected void upgradeSchema() throws SQLite.Exception, ConfigurationException {

		final HashtableResultSet resultSet;
		ProjectDataAccess reader;
		
		// Without a registered schema there is nothing to compare against, so the connect fails
		// here.
		if (schema == null) {
			throw new SQLite.Exception(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "error.db.schema.not.specified"));
		}
		resultSet = new HashtableResultSet(new int[] { 0, 1, 2 });
		reader = new ProjectDataAccess() {

			@Override
			public void execute()
					throws SQLite.Exception {
				executeQuery(SCHEMA_QUERY, resultSet);
			}

			@Override
			public String getTitle() {
				return "BackupDbSchemaReader";
			}
		};		
		// The reader records failures instead of throwing them, so the recorded error is checked
		// and rethrown to make connect() fail.
		AbstractProject.readDatabases(this, null, reader);
		SQLite.Exception error = reader.getLastError();
		if ( error != null) {
			throw error;			
		}		
		// The diff and upgrade tool are set up only in read-only mode; otherwise the rows read are
		// not used further here.
		if (readOnly) {
			SchemaDiff diff = SchemaReader.compareSchemas(resultSet, schema, false);
			if (schemaUpgradeTool == null) {
				schemaUpgradeTool =  DbSchemaUpgradeTool.create();
			}
			schemaUpgradeTool.setProjectSchemas(schema, diff,
					this.folderName, this.fileName, listAllDatabaseFiles());
		}
	}

	

	@Override
	protected void createTables() throws SQLite.Exception {

		// All statements run between one begin and commit, tables first so the triggers and
		// indices that follow have tables to refer to; if a statement throws, the commit is never
		// reached.
		AbstractProject.updateDatabase(this, null,
				new ProjectUpdater() {
					@Override
					public void performUpdate()
							throws SQLite.Exception {
						execute("begin; ");

						// create tables
						for (Iterator iter = schema.getTableDefinitions()
								.iterator(); iter.hasNext();) {
							execute((String) iter.next());
						}
						// create triggers
						for (String trigger : (Collection<String>) schema
								.getTriggerDefinitions()) {
							execute(trigger);
						}
						// create indices
						for (String index : (Collection<String>) schema
								.getIndexDefinitions()) {
							execute(index);
						}

						execute("commit; ");
					}

					@Override
					public String getUpdaterName() {
						return "CreateBackupSchemaUpdater";
					}
				}

		);
	}
	

	public synchronized void connect(boolean allowCreate) throws ConfigurationException {
		File f;
		// dirty is set after a successful connect, so a second connect on the same instance is
		// refused as in use.
		if (dirty) {
			ConfigurationException e;
			e = new ConfigurationException(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "error.db.in.use"));
			throw e;
		}

		AbstractApplication.log(Level.FINEST, "LIB version: "
				+ Database.version());
		boolean dbExists = true;
		String path = getBaseDirectory() + folderName ;
		f = new File(path);
		// Without allowCreate the file must exist. With allowCreate and an existing folder,
		// dbExists follows the file. With allowCreate and no folder, the folder is made and the
		// database is treated as new.
		if (!allowCreate || f.exists()) {
			f = new File(path + "/" + fileName);
			dbExists = f.exists();
			if (!allowCreate && !dbExists) {
				close();
				ConfigurationException e;
				e = new ConfigurationException(LocalizedStrings.format(AbstractApplication.getResourceBundle(), "error.db.file.missing", f.getAbsolutePath()));
				throw e;
			}
		} else {
			f.mkdirs();
			// This branch runs only when allowCreate is true, so dbExists always becomes false
			// here.
			dbExists = !allowCreate;
		}

		database = new Database();
		try {
			openWithRecovery(path);
			AbstractApplication.log(Level.FINEST, "Connected to DB");
			AbstractApplication.log(Level.FINEST, "DB version: "
					+ database.dbversion());
			// A new file gets the full schema; an existing one only gets its schema checked.
			if (!dbExists) {
				createTables();
			} else {
				upgradeSchema();
			}
			dirty = true;
		} catch (SQLite.Exception e) {
			// locked is true only when the SQLite message matches that text exactly; every SQLite
			// failure is then turned into a ConfigurationException naming the path.
			locked = e.getMessage().compareTo(
					"file is encrypted or is not a database") == 0;
			AbstractApplication.log(Level.INFO,
					"Cannot initialize database  "
							+ path + System.getProperty("file.separator") + fileName + ": ",
					e);
			ConfigurationException ce;
			ce = new ConfigurationException(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "error.db.cannot.init")
					+ " Location:"
					+ path + System.getProperty("file.separator") + fileName);
			throw ce;
		}
	}

	@Override
	protected String getLockFilePath() {
		// The lock file lives in the same folder as the database file.
		return getBaseDirectory() + folderName + "/db.lock";
	}
	
	public boolean isReady() {
		return false;
	}

	/**
	 * Only the first call takes effect, and the schema is static, so it applies to every later
	 * instance.
	 */
	public static void setSchemaChange(SchemaSource sc) {
		if (schema == null)
			schema = sc;
	}

	public static SchemaSource getSchemaChange() {
		return schema;
	}
	
	public void flushData() throws FileNotFoundException, IOException {
		
	}

	public void addListener(DatabaseChangedListener listener) {
		
	}

	public String getFileName() {		
		return fileName;
	}

	public boolean isReadOnlyMode() {
		return false;
	}

	public void compact() throws IOException {
		
	}

	public boolean hasTable(String name) {
		return false;
	}

	public void execute(String sql) {
		
	}

	public void deletePreviousDatabases() {
		
	}

	/**
	 * upgradeSchema creates a tool only when none is set, so a tool given here before connecting
	 * is the one used.
	 */
	public void setUpgradeTool(DbSchemaUpgradeTool tool) {
		this.schemaUpgradeTool = tool;

	}


}
