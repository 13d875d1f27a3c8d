/*
 * Opens one fixed SQLite file under a folder, with no date-based switching, and meets ProjectDbApi
 * mostly through methods that return false or do nothing. connect builds the folder and file when
 * allowed. It then runs createTables on a new file or upgradeSchema on an existing one. Both need
 * a schema, set once through setSchemaChange and stored apart from MonthlyDatabase's.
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
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.util.LocalizedStrings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;

/**
 * Single-file database without date based file switching.
 */
public class SimpleDatabase extends AbstractDatabase implements ProjectDbApi {

	private static SchemaSource schema;

	public SimpleDatabase(String folder, String file) {
		super(folder, file);
	}

	public SimpleDatabase(String rootFolder, String folder, String file) {
		super(rootFolder, folder, file);
	}

	public String getFilePath() {
		return (getBaseDirectory() + folderName + "/" + fileName);
	}

	public void connectWithoutCreate() throws ConfigurationException{
		
		connect(false);
	}

	@Override
	protected void upgradeSchema() throws SQLite.Exception, ConfigurationException {

		if (schema == null) {
			throw new SQLite.Exception(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "error.db.schema.not.specified"));
		}

		final HashtableResultSet sqliteMasterResalt = new HashtableResultSet(new int[] { 0, 1, 2 });

		insert(SCHEMA_QUERY, sqliteMasterResalt);

		// Only a read-only connection compares schemas. It hands the diff, the folder, the file
		// and all database file names to an upgrade tool that is created on first need.
		if (readOnly) {
			SchemaDiff diff = SchemaReader.compareSchemas(sqliteMasterResalt, schema, false);

			if (schemaUpgradeTool == null)
				schemaUpgradeTool = DbSchemaUpgradeTool.create();

			schemaUpgradeTool.setProjectSchemas(schema, diff, folderName, fileName, listAllDatabaseFiles());

		}

	}
	
	@Override
	protected void createTables() throws SQLite.Exception {

		// All statements run inside one transaction, tables before triggers before indexes. Each
		// of the three collections must be non-null, because they are iterated without a check.
		executeUpdate("begin; ");
		
		Collection tableDefinitions = schema.getTableDefinitions();
		
		for (Iterator tables = tableDefinitions.iterator(); tables.hasNext(); ) {

			String tableCreate = (String) tables.next();

			executeUpdate(tableCreate);
		}

		Collection triggerDefinitions = schema.getTriggerDefinitions();
		
		for (Iterator triggers = triggerDefinitions.iterator(); triggers.hasNext(); ) {

			String tableCreate = (String) triggers.next();
			
			executeUpdate(tableCreate);
		}

		Collection indexDefinitions = schema.getIndexDefinitions();
		
		for (Iterator indexes = indexDefinitions.iterator(); indexes.hasNext(); ) {

			String indexCreate = (String) indexes.next();
			
			executeUpdate(indexCreate);
		}

		executeUpdate("commit; ");
	}


	public synchronized void connect(boolean create) throws ConfigurationException {
		if (dirty)
			throw new ConfigurationException(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "error.db.in.use"));

        AbstractApplication.log(Level.FINEST, "LIB version: " + Database.version());

		String code = getBaseDirectory() + folderName;
		File dir = new File(code);
		boolean createFile = false;

		// With create true, a missing folder is made and the file is created; an existing folder
		// with a missing file also leads to creation.
		if (create && !dir.exists()) {
			dir.mkdirs();
			createFile = true;
		} else {
			File ff = new File(code + "/" + fileName);
			createFile = !ff.exists();
			
			// With create false, a missing file is always an error here, whatever the application
			// type, and zero-length files get no special handling.
			if (!create && createFile) {
			
				close();
				
				throw new ConfigurationException(LocalizedStrings.format(AbstractApplication.getResourceBundle(), "error.db.file.missing", ff.getAbsolutePath()));
			}
		}

		database = new Database();
		
		try {
			
			openWithRecovery (code);

            AbstractApplication.log(Level.FINEST, "Connected to DB");

            AbstractApplication.log(Level.FINEST, "DB version: " + database.dbversion());

			if (createFile) {
				createTables();
				
			} else {// this must be a normal file
				upgradeSchema();// check if the database needs upgrade
			}

			// Sets dirty, so a later connect refuses until dirty is cleared; the closed flag is
			// left unchanged.
			dirty = true;
			
		} catch (SQLite.Exception ex) {
			
			// locked is set only for that exact SQLite message; any error becomes a
			// ConfigurationException that names the file.
			locked = (ex.getMessage().compareTo ("file is encrypted or is not a database") == 0);
			
            AbstractApplication.log(Level.INFO, "Cannot initialize database  " + code + System.getProperty("file.separator")
                    + fileName + ": ", ex);	        
			
			throw new ConfigurationException(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "error.db.cannot.init") + " Location:" + code
					+ System.getProperty("file.separator") + fileName);
		}
	}

	@Override
	protected String getLockFilePath() {
		return (getBaseDirectory() + folderName + "/db.lock");
	}

	public void flush() throws IOException {
	}

	public boolean isReady() {
		return false;
	}


	/**
	 * Only the first non-null schema is kept. This field is separate from MonthlyDatabase's, so
	 * each class needs its own call.
	 */
	public static void setSchemaChange(SchemaSource schema) {
		if (SimpleDatabase.schema != null)
			return;

		SimpleDatabase.schema = schema;
	}


	public static SchemaSource getSchemaChange() {
		return schema;
	}

	/*implementing ProjectDbApi */
	
	public boolean hasTable(String files) {		
		return false;
	}

	public boolean isClosed() {
		return false;
	}

	public void execute(String table){

	}

	public void acquireLock() throws IOException, FileNotFoundException {

	}

	public boolean isLocked() {
		return false;
	}

	public void save() throws IOException {

	}

	public String getActiveFileName() {
		return fileName;
	}

	public void deletePreviousDatabases() {
		
	}
	
	public void setUpgradeTool(DbSchemaUpgradeTool uo){ 
    	this.schemaUpgradeTool = uo;
    }

	public void sync() throws FileNotFoundException, IOException {}


	public void addListener(DatabaseChangedListener listener) {
	
		
	}

}
