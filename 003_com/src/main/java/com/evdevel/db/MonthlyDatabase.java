/*
 * Holds one shared SQLite database per process, its file chosen by folder plus a name, a date or
 * the current month. Static setup comes first: useDefaultFolder or initFolder fix the base folder
 * once, setFolder overrides it, and setSchemaChange fixes the schema once; the constructors read
 * that folder. connect opens the file, creating tables for a new file or checking an existing
 * one's schema. switchToMonth closes and reconnects when the month's file name changes, and
 * listeners are notified from a snapshot.
 */
package com.evdevel.db;

import SQLite.Database;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.db.schema.DbSchemaUpgradeTool;
import com.evdevel.db.schema.SchemaReader;
import com.evdevel.db.schema.SchemaDiff;
import com.evdevel.db.schema.SchemaSource;
import com.evdevel.event.DatabaseChangedEvent;
import com.evdevel.event.DatabaseChangedListener;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectDataAccess;
import com.evdevel.project.ProjectUpdater;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.ResultSet;
import com.evdevel.util.LocalizedStrings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

public class MonthlyDatabase
	extends AbstractDatabase
	implements ProjectDbApi
	{

	private Vector listeners = new Vector();
	
	private static MonthlyDatabase instance;

	public static String folder;
        
	static boolean folderSet = false;

	static boolean initialized = false;
	
	private static SchemaSource schema;
	
	/**
	 * An existing instance is kept only while initialized is false, its folder name matches and
	 * its connection is open; in every other case it is closed and rebuilt. Because this method
	 * then sets initialized, once that flag is true every call replaces the instance.
	 */
	public static MonthlyDatabase getInstance(String folder)
	{
		if (instance == null){
			instance = new MonthlyDatabase(folder);
		}
		else if (initialized == false && isSameName(folder) && !instance.isConnectionClosed()){
		}
		else{
			instance.close();
			instance = new MonthlyDatabase (folder);	
		}
		
		initialized = true;
		return instance;
	}


	/**
	 * Gets the database singleton for the given date.
	 * @param folder Folder name
	 * @param date Start date
	 * @return An instance of the active database
	 */
	public static MonthlyDatabase getInstanceForDate(String folder, Date date){
		if (instance == null){
			instance = new MonthlyDatabase(folder, date);
		}
		else if (initialized == false && isSameName(folder) && !instance.isConnectionClosed()){
		}
		else{
			instance.close();
			instance = new MonthlyDatabase (folder, date);
		}
		
		initialized = true;
		return instance;
	}
	
	/**
	 * Only the first call among useDefaultFolder and initFolder takes effect, because both return
	 * once folderSet is true; setFolder ignores the flag. With an application folder of /app, the
	 * result is /app/data/ using the platform separator.
	 */
	public static void useDefaultFolder() {
    	if (folderSet) {
    		return;
    	}
		
		folder = AbstractApplication.GetApplicationFolder() + File.separator + "data" + File.separator;
	
		folderSet = true;
	}
	

	public static void initFolder(String folderName) {
    	if (folderSet)
    		return;
    	
		folder = AbstractApplication.GetApplicationFolder() + File.separator + folderName + File.separator;

		folderSet = true;
	}
	

	/**
	 * Reuses the instance only when both the folder and the file name match; this path neither
	 * reads nor sets initialized.
	 */
	public static MonthlyDatabase getInstanceForName(String folder, String name, Object key){
		if (instance == null){
			instance = new MonthlyDatabase (folder, name);
		}
		else
		{
			if (instance.folderName.equals(folder) && instance.getFileName().compareTo(name) == 0){
				// nothing to do
			}
			else {
				instance.close();
				instance = new MonthlyDatabase (folder, name);				
			}
		}
		
		return instance;
	}
	
	public static final void setFolder(String fn)
	{
		folder = fn;
		initialized = true;
	}
	
	protected MonthlyDatabase(String folder, Date date) {
		super(folder, date, MonthlyDatabase.folder);
	}

	protected MonthlyDatabase() {
		super(MonthlyDatabase.folder);
	}


	protected MonthlyDatabase(String folder) {
		super(folder, MonthlyDatabase.folder);
	}

	protected MonthlyDatabase(String folder, String file) {
		super(folder, file, MonthlyDatabase.folder);
	}

	protected MonthlyDatabase(String directory, String file, String folder) {
		super(directory, file, folder);
	}

	final String getDatabaseName() {
		return folderName;
	}

	public String getFileName()
	{
		return fileName;
	}
	
	/**
	 * Reads the text before the first .db as a decimal number, or the whole name when .db is
	 * absent. For example, 12.db and 12.db-journal give 12, and 7 gives 7; a null or non-numeric
	 * name throws.
	 */
	public static int parseVersion(String fileName) {
		String filePath = fileName;
		int nPosD = filePath.indexOf(".db");
		int version = 0;
		if (nPosD != -1) {
			filePath = filePath.substring(0, nPosD);
			version = Integer.parseInt(filePath);

		} else {
			version = Integer.parseInt(fileName);
		}
		return version;
	}

	public String getFilePath() {
		return (getBaseDirectory() + folderName + File.separator + fileName);
	}

	public void open() throws ConfigurationException {
		connect(true);
	}

	// this method needs to check for a project schema change
	@Override
	protected void upgradeSchema() throws SQLite.Exception, ConfigurationException {
		
		// Without a schema stored by setSchemaChange, the method fails before reading the file.
		if (schema == null) {
			throw new SQLite.Exception(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "error.db.schema.not.specified"));
		}
		
		final HashtableResultSet sqliteMasterResalt = new HashtableResultSet(new int[] { 0, 1, 2 });

		ProjectDataAccess sqliteMasterReader = new ProjectDataAccess() {

			@Override
			public void execute() throws SQLite.Exception {

				// Reads every schema object except the sequence table and autoindexes.
				executeQuery(SCHEMA_QUERY, sqliteMasterResalt);
			}

			@Override
			public String getTitle() {
				return "MonthDbSchemaReader";
			}
		};
		
		// The reader keeps any SQLite error it hits; that error is fetched and rethrown here, so a
		// failed read aborts connect.
		AbstractProject.readDatabases(this, null, sqliteMasterReader);
		
		SQLite.Exception ex = sqliteMasterReader.getLastError();
		
		if (ex != null)
			throw ex;
		
		// Only a read-only connection compares the file's schema with the expected one. It passes
		// the diff, the folder, the file and all database file names to an upgrade tool that is
		// created on first need.
		if (this.readOnly) {
			
			SchemaDiff diff = SchemaReader.compareSchemas(sqliteMasterResalt, schema, false);
			
			if (schemaUpgradeTool == null)
				schemaUpgradeTool = DbSchemaUpgradeTool.create();
			
			schemaUpgradeTool.setProjectSchemas(schema, diff, folderName, fileName, listAllDatabaseFiles());
		}

	}
	
	@Override
	protected void createTables() throws SQLite.Exception {

		ProjectUpdater tablesUpdater = new ProjectUpdater() {

			@Override
			public void performUpdate() throws SQLite.Exception {

				// Tables, then triggers, then indexes run inside one transaction, so triggers and
				// indexes find their tables already in place; a null collection is skipped.
				execute("begin; ");

				Collection tableDefinitions = schema.getTableDefinitions();

				if (tableDefinitions != null) {
					for (Object t : tableDefinitions) {
						String createStatment = (String) t;
						execute(createStatment);
					}
				}

				Collection triggerDefinitions = schema.getTriggerDefinitions();

				if (triggerDefinitions != null) {

					for (Object t : triggerDefinitions) {
						String createStatment = (String) t;
						execute(createStatment);
					}
				}

				Collection indexDefinitions = schema.getIndexDefinitions();

				if (indexDefinitions != null) {

					for (Object t : indexDefinitions) {
						String indexStatment = (String) t;
						execute(indexStatment);
					}
				}

				execute("commit; ");
			}

			@Override
			public String getUpdaterName() {
				return "CreateMonthDbSchemaUpdater";
			}
		};
		
		AbstractProject.updateDatabase(this, null, tablesUpdater);
	}

	public synchronized void connect(boolean create) throws ConfigurationException {
		// A successful connect sets dirty, so any further connect throws until dirty is cleared.
		if (dirty)
			throw new ConfigurationException(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "error.db.in.use"));

        AbstractApplication.log(Level.FINEST, "LIB version: " + Database.version());

		String code = getBaseDirectory() + folderName;
		File dir = new File(code);
		boolean createFile = false;

		// A missing folder is created only when create is true, and the file then counts as new
		// without further checks.
		if (create && !dir.exists())
		{
			dir.mkdirs();			
			createFile = true;
		}
		else
		{
			File ff = new File(code + "/" + fileName);			
			
			// A zero-length file is deleted and then counted as missing, so it receives fresh
			// tables.
			if (ff.exists() && ff.length()==0)
			{
				ff.delete();
				
				AbstractApplication.log(Level.INFO, "0 KB file encountered. " + ff.getAbsolutePath());
			}
							
			createFile = !ff.exists();
			
			// For application type 1 with create false, a missing file closes the connection and
			// throws; other types go on to create it.
			if (AbstractApplication.GetApplicationType() == 1 && !create)
			{				
				if (createFile)
				{					
					close();
					
					throw new ConfigurationException(LocalizedStrings.format(AbstractApplication.getResourceBundle(), "error.db.file.missing", ff.getAbsolutePath()));
				}				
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

			dirty = true;
			closed = false;
			
		} catch (SQLite.Exception ex) {
			
			// locked becomes true only for that exact message; every SQLite error is rethrown as a
			// ConfigurationException that names the file location.
			locked = (ex.getMessage().compareTo ("file is encrypted or is not a database") == 0);
			
            	AbstractApplication.log(Level.INFO, "Cannot initialize database  " + code + System.getProperty("file.separator") + fileName + ": ", ex);               
			
			throw new ConfigurationException(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "error.db.cannot.init") + " Location:" + code + System.getProperty("file.separator") + fileName);
		}
	}

	//------------------------------------------------------
	// date range queries
	//------------------------------------------------------
	public boolean isReady() {
		return switchToMonth(new Date());
	}

	/**
	 * Returns true only when it switched files and reconnected. If the date's file is absent, it
	 * always reconnects with create true; if the file exists under a different name, it reconnects
	 * with create false. If the file exists and is already current, it returns false without
	 * touching the connection. A failed connect is logged, closed and reported as false.
	 */
	private boolean switchToMonth(Date date){

		String fn = dateToFileName(date);
		
		String file = getBaseDirectory() + folderName + "/" + fn;
		
		if (!new File(file).exists()) {
			close();
			fileName = fn;
			try{
				connect(true);
			}
			catch (ConfigurationException ex){
                AbstractApplication.log(Level.INFO, "Failed switching databases. Could not initialize database " + fileName, ex);
				close();
				return false;
			}

			return true;
		}
        else if (fileName.compareTo(fn) != 0){

			close();

			fileName = fn;
			
			try{
				connect(false);
			}
			catch (ConfigurationException ex){
                AbstractApplication.log(Level.INFO, "Failed switching databases. Could not initialize database " + fileName, ex);
				close();
				return false;
			}

			return true;
		}

		return false;
	}

	public final void setDatabaseName(String databaseName) throws ConfigurationException
	{
		if (this.folderName != null)
			throw new ConfigurationException(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "error.db.cannot.set.name"));
		
		this.folderName = databaseName;
	}	

	public final synchronized void addListener(DatabaseChangedListener listener)
	{
		if (listeners.contains(listener) ) {
			return;
		}
		listeners.add(listener);
	}

	public final synchronized void removeListener(DatabaseChangedListener listener) {
		listeners.remove(listener);
	}

	public final void notifyListeners(DatabaseChangedEvent event)
	{
		Object[] toNotify;
		
		// The listeners are copied under the monitor and called outside it, so a listener may add
		// or remove listeners without affecting the current round.
		synchronized (this) {
			toNotify = listeners.toArray();			
		}
		
		for (int i = 0; i < toNotify.length; i++) {
	        DatabaseChangedListener listener = (DatabaseChangedListener) toNotify[i];
	        listener.databaseChanged(event);
	    }	
	}
	
	private boolean isConnectionClosed()
	{
		return this.closed;
	}

	@Override
	protected String getLockFilePath() {
		return (getBaseDirectory() + folderName + "/db.lock");
	}

	/**
	 * Returns true when no instance exists; otherwise returns whether the instance's db.lock file
	 * was deleted, and logs a failure.
	 */
	public static boolean deleteLock()
	{
		if (instance == null)
			return true;
		
		boolean b = (new File(instance.getLockFilePath())).delete();
		
		if (!b)
            AbstractApplication.log(Level.INFO, "Failed to delete database file lock: " + instance.getLockFilePath());
		
		return b;
	}
	
	private static boolean isSameName(String folder) {
		
		if (instance == null)
			return false;
		
		String n = instance.folderName;
		
		if (n == null) {
			if (folder == null)
				return true;
			else 
				return false;
		}
		else {
			return n.equals(folder);
		}
	}

	public Set getTableNames() {
		return schema == null ? null : schema.getTableNames();
	}
	
	protected int readVersion(ResultSet result) {

		int dbport = -1;

		// No rows means version 1, a single row is parsed from its first column, and a non-numeric
		// value or more than one row leaves -1. For example, a single row "3" gives 3.
		if (result.GetRowCount() == 0)// if there is nothing then it must be a 1
										// version
			dbport = 1;
		else if (result.GetRowCount() == 1) {
			String rows[] = (String[]) result.GetRows().get(0);
			try {
				dbport = Integer.parseInt(rows[0]);
			} catch (NumberFormatException ex) {
			}
		}

		return dbport;
	}
	
	
	/**
	 * The first non-null schema is stored and forwarded to BackupDatabase, and later calls are
	 * ignored while a schema is set.
	 */
	public static void setSchemaChange(SchemaSource schemaChange) {
		if (schema != null)
			return;
		
		schema = schemaChange;
		
		BackupDatabase.setSchemaChange(schemaChange);
	}
	
    public static SchemaSource getSchemaChange() {
    	return schema;
    }
    
	/**
	 * Checks whether the given file is the current database file.
	 */
    public boolean hasTable(String table) {
    	return getFileName().equals(table);
    }
    
   /**
    * Deletes "database file".
    */
    	    
    public void execute(String table) {
    	// The current file is never deleted here. For any other file, the folder's cache group is
    	// evicted and the named file in the current file's directory is removed: with a path
    	// ending proj/a.db, table b.db deletes proj/b.db.
    	if (hasTable (table))
    		return;
    	
		// remove from the cache
    	ExpiringCache.evictGroupFor(this.folderName);
		
		String path = getFilePath();		

		int s = path.lastIndexOf(File.separatorChar);
		
		String pp = path.substring(0, s);
		
		File ff = new File(pp, table);
		
		ff.delete();
    }
      
    // deletes every database file listed before the current one
    public void deletePreviousDatabases()
    {
 		// remove from the cache
    	ExpiringCache.evictGroupFor(this.folderName);
    	
    	ArrayList files = listAllDatabaseFiles();		

		String path = (new File(getFilePath())).getParentFile().getPath();
		
		Iterator i = files.iterator();
		
		String current = null;
		
		current = getFileName();
		
		// Every listed file is deleted except the first match of the current name, whether the
		// others come before or after it. With no current name, all listed files are deleted.
		boolean deleteOthers = (current == null);
		
		while (i.hasNext()) {
		    
			String s = (String) i.next();

		    if (!deleteOthers && current.equals(s)) {

		    	deleteOthers = true;
		    	
		    	continue;
		    }
		
		    File f = new File(path + File.separator + s);
		    
		    f.delete();
		}
		
    }

    public void setUpgradeTool(DbSchemaUpgradeTool uo) {    	
    	this.schemaUpgradeTool = uo;
    }
}
