package com.evdevel.db.schema;

import SQLite.Callback;
import SQLite.Database;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.GroupThread;
import com.evdevel.db.SqlQueries;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.ResultSet;
import com.evdevel.util.FileUtils;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.IntHashTable;
import com.evdevel.util.LocalizedStrings;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.SwingUtilities;

/**
 * DbSchemaUpgradeTool encapsulates the functionality required to upgrade
 * the schema of the application, project and project monthly databases.
 */
public class DbSchemaUpgradeTool extends DatabaseMigrator
{
	public static final int MODE_APPLICATION = 0;
	public static final int MODE_PROJECT = 1;

	// encoding used when reading the dumped SQL statements
	public static final String ENCODING = "UTF-8"; //$NON-NLS-1$

	// name of the SQLite executable
	private static final String SQLITE_MODULE = "sqlite3"; //$NON-NLS-1$
	private static final String INSERT_PREFIX = "INSERT INTO ";
	private static final String STATEMENT_END = ");\n";

	private ClassLoader classLoader;

	/*
	 * Schema source and differences for preferences database.
	 */
	private SchemaSource oldSchema = null;
	private SchemaDiff oldPrefs = null;

	private SchemaSource newSchema = null;
	private SchemaDiff newPrefs = null;

	/*
	 * Used when migrating the current project.
	 */
	private SchemaSource oldProjectSchema = null;
	private SchemaDiff oldProjectPrefs = null;
	private String projectName = null;
	private String currentMonthDb = null;
	private ArrayList previousMonthDbs = null;
	private int oldVersion = -1;
	private int newVersion = -1;

	private static SchemaVersionComparator KEY_COMPARATOR = new SchemaVersionComparator();

	private static Object LOCK = new Object();


	/**
	 * Creates DbSchemaUpgradeTool for the current running application.
	 */
	public static DbSchemaUpgradeTool create()
	{
		Class clz = AbstractApplication.getAppClass();
		return new DbSchemaUpgradeTool(clz.getClassLoader(), clz.getName());
	}

	/**
	 * Constructs a schema upgrade tool.
	 */
	private DbSchemaUpgradeTool(ClassLoader loader, String appClass)
	{
		super(appClass);
		classLoader = loader;
	}

	/**
	 * Sets the old (current) version of the schema.
	 */
	public void setOldSchemas(SchemaSource schema, SchemaDiff prefs, int oldVersion)
	{
		this.oldSchema = schema;
		this.oldPrefs = prefs;
		this.oldVersion = oldVersion;
	}

	/**
	 * Returns true if an upgrade is necessary (i.e. old schemas have been set and have changes).
	 */
	public boolean needsUpgrade()
	{
		return oldSchema != null && oldPrefs != null &&
			(oldPrefs.isStrict() || oldPrefs.hasTableChanges() || oldPrefs.hasTriggerChanges() || oldPrefs.hasIndexChanges());

	}

	public boolean hasNewSchemas()
	{
		return newSchema != null && newPrefs != null;
	}

	/**
	 * Clears information about old schemas.
	 */
	public void clearOldSchemas()
	{
		oldSchema = null;
		oldPrefs = null;
		oldVersion = -1;

		resetState();
	}

	/**
	 * Clears information about all schemas.
	 */
	public void clearAll()
	{
		newSchema = null;
		newPrefs = null;
		oldProjectSchema = null;
		oldProjectPrefs = null;
		projectName = null;
		currentMonthDb = null;
		previousMonthDbs = null;
		newVersion = -1;
		resetState();
	}

	/**
	 * Sets the current (new) version of the schema, meant for
	 * facilitating project migration.
	 */
	public void setNewSchemas(SchemaSource schema, SchemaDiff prefs, String projectName, int newVersion)
	{
		this.newSchema = schema;
		this.newPrefs = prefs;
		this.newVersion = newVersion;
		this.projectName = projectName;
	}

	public int getOldVersion()
	{
		return oldVersion;
	}

	public int getNewVersion()
	{
		return newVersion;
	}


	/**
	 * Gives the upgrade tool information about the project
	 * that is migrated (schemas, project name, monthly databases).
	 */
	public void setProjectSchemas(SchemaSource schema, SchemaDiff prefs,
		String project, String currentMonthDb, ArrayList previousMonthDbs)
	{
		this.oldProjectSchema = schema;
		this.oldProjectPrefs = prefs;
		this.projectName = project;
		this.currentMonthDb = currentMonthDb;
		this.previousMonthDbs = previousMonthDbs;
	}

	/**
	 * Returns the name of the sqlite3 executable.
	 */
	@Override
	protected String getExecutableName()
	{
		return SQLITE_MODULE;
	}

	/**
	 * Returns the classloader from the current running application.
	 */
	@Override
	protected ClassLoader getResourceClassLoader()
	{
		return classLoader;
	}

	/**
	 * Upgrades the database schema.
	 *
	 * @param mode whether the application preferences (0) or the project (1)
	 * 	is to be upgraded
	 * @param folder the folder where the db is found
	 * @param tempFolder the temporary folder
	 * @return true if the upgrade was successful
	 */
	public synchronized boolean upgrade(int mode, String folder, String tempFolder)
		throws ConfigurationException
	{
		// Unknown modes are treated as nothing to do and report success.
		if (mode != MODE_APPLICATION && mode != MODE_PROJECT)
		{
			return true;
		}

		prepareProgress(mode);

		if (mode == MODE_PROJECT)
		{
			boolean oldUnchanged = isSchemaUnchanged(oldProjectSchema, oldProjectPrefs);
			boolean newUnchanged = isSchemaUnchanged(newSchema, newPrefs);

			// With no schema changes on either side only init scripts run, so no progress thread
			// or dialog is needed.
			if (oldUnchanged && newUnchanged)
			{
				// no schema changes to old/new schema, we can do upgrade on this thread
				return upgradeProject(folder, tempFolder);
			}
		}

		UpgradeTask task = new UpgradeTask(mode, folder, tempFolder);

		// With a UI the task runs on its own thread while the modal dialog below blocks this one
		// until the task hides it.
		if (AbstractApplication.ShowUI())
		{
			task.start();
		}
		else
		{
			// run on the current thread when no UI is shown
			task.run();
		}

		// setVisible on a modal dialog blocks here until the task hides it, so the task's results
		// are read only after it has finished.
		if (progressDialog != null)
		{
			// modal dialog, hidden by the upgrade task when it is done
			progressDialog.setVisible(true);
		}

		ConfigurationException err = task.getError();
		if (err != null)
		{
			throw err;
		}

		return task.getSucceeded();
	}

	/**
	 * Sets the total number of progress steps for the given upgrade mode.
	 */
	private void prepareProgress(int mode)
	{
		if (mode == MODE_APPLICATION)
		{
			stepCount = 3;
		}
		else if (mode == MODE_PROJECT)
		{
			int projectDbCounter = 0;
			boolean oldUnchanged = isSchemaUnchanged(oldProjectSchema, oldProjectPrefs);
			boolean newUnchanged = isSchemaUnchanged(newSchema, newPrefs);

			// Monthly databases are counted only when the old project schema changed, because only
			// then are they upgraded.
			if (!oldUnchanged)
			{
				//also set the progreses for upgrades on monthly databases
				projectDbCounter += 1 + (this.previousMonthDbs == null ? 0 : previousMonthDbs.size());
			}
			projectDbCounter++; //project db itself

			// each db file has three steps
			stepCount = (oldUnchanged && newUnchanged) ? 1 : 3 * projectDbCounter;
		}

		progressCount = 0;
		if (progressDialog != null)
		{
			progressDialog.setProgress(0);
			progressDialog.SetMaxProgress(stepCount);
			progressDialog.setModal(true);
		}
	}

	private boolean isSchemaUnchanged(SchemaSource src, SchemaDiff diff)
	{
		// A missing schema or diff counts as unchanged.
		return src == null || diff == null || (
			!diff.isStrict() &&
			!diff.hasTableChanges() &&
			!diff.hasIndexChanges() &&
			!diff.hasTriggerChanges());
	}

	/**
	 * Upgrades the application database.
	 *
	 * @param appFolder the folder where the current application.db is found
	 * @param tmpFolder performs the actual changes on the database in the
	 * 	given temporary directory
	 */
	private boolean upgradePreferences(String appFolder, String tmpFolder)
	{
		// if there's no schema change, no upgrade is necessary
		if (isSchemaUnchanged(oldSchema, oldPrefs))
		{
			return true;
		}

		AbstractApplication.log(Level.INFO, "Started upgrading application preferences database schema");

		String dbFile = appFolder + "application.db"; // the application database file //$NON-NLS-1$
		String batchFile = tmpFolder + "app.in";
		String sqlFile = tmpFolder + "app.sql";
		String tmpDb = tmpFolder + "application.db";

		// create temporary folder
		File dir = new File(tmpFolder);
		if (!dir.exists())
		{
			if (!dir.mkdir())
			{
				AbstractApplication.log(Level.INFO, "Failed to create temporary folder '" + tmpFolder + "'");
				return false;
			}

			AbstractApplication.log(Level.INFO, "Created temporary folder '" + tmpFolder + "'");
		}
		else
		{
			AbstractApplication.log(Level.INFO, "Temporary folder '" + tmpFolder + "' found, deleting.");

			// delete any previous files
			if (!FileUtils.deleteRecursive(dir))
			{
				AbstractApplication.log(Level.INFO, "Could not delete temporary folder '" + tmpFolder +
					"'. Need access rights here in order to migrate");
				return false;
			}

			if (!dir.mkdir())
			{
				AbstractApplication.log(Level.INFO, "Failed to create temporary folder '" + tmpFolder + "'");
				return false;
			}

			AbstractApplication.log(Level.INFO, "Created temporary folder '" + tmpFolder + "'");
		}

		// copy application database to temporary folder
		File file = new File(appFolder +File.separator + "application.db");
		try
		{
			if (!FileUtils.copyFile(file, new File(tmpFolder + File.separator + "application.db")))
			{
				AbstractApplication.log(Level.INFO,
					"Failed to copy 'application.db' to project folder '" + appFolder + "'");
				return false;
			}

			AbstractApplication.log(Level.INFO, "Copied 'application.db' to project folder '" + appFolder + "'");
		}
		catch (IOException err)
		{
			showErrorMessageWithArgs("failed.copy.tmp.app.db", //$NON-NLS-1$
				new String[] { "application.db", appFolder }); //$NON-NLS-1$

			AbstractApplication.log(Level.INFO, //$NON-NLS-1$
				"Failed to copy 'application.db' to project folder '" + appFolder + "': ", err);

			return false;
		}

		// A size mismatch after copying is treated as a failed copy.
		if (file.length() !=
			new File(tmpFolder + File.separator + "application.db").length())
		{
			showErrorMessageWithArgs("failed.copy.tmp.app.db", //$NON-NLS-1$
				new String[] { "application.db", tmpFolder });

			AbstractApplication.log(Level.INFO, "Invalid file size for '" + tmpFolder + "'");

			return false;
		}

		// generate SQLite3 batch commands for data extract
		Hashtable prefs = oldPrefs.getChangedTables();
		try
		{
			generateSqliteCommands(prefs, batchFile, sqlFile, "app.prefs.db");
			AbstractApplication.log(Level.INFO, "Generated SQLite commands when upgrading application's preferences database ");
		}
		catch (IOException err)
		{
			showErrorMessage("failed.gen.sqlite.commands", "app.prefs.db"); //$NON-NLS-1$
			AbstractApplication.log(Level.INFO, "Failed to generate SQLite commands when upgrading application's preferences database: ", err); //$NON-NLS-1$

			return false;
		}

		// run SQLite3 to dump data to SQL statements
		try
		{
			runSqliteModule(dbFile, batchFile, "app.prefs.db");
			AbstractApplication.log(Level.INFO, "Generated SQL statements when upgrading application's preferences database ");
		}
		catch (IOException err)
		{
			showErrorMessage("failed.gen.sqlite.statements", "app.prefs.db"); //$NON-NLS-1$
			AbstractApplication.log(Level.INFO, "Failed to generate SQL statements when upgrading application's preferences database: ", err); //$NON-NLS-1$

			return false;
		}
		catch (ConfigurationException err)
		{
			showMessage("failed.locate.sqlite.module");
			AbstractApplication.log(Level.INFO, "Failed to generate SQL statements when upgrading application's preferences database: ", err); //$NON-NLS-1$
			return false;
		}

		// execute SQL statements to upgrade database
		try
		{
			executeSqlStatements(tmpDb, oldSchema, oldPrefs, sqlFile, "app.prefs.db", true);
			AbstractApplication.log(Level.INFO, "Executed SQL statements when upgrading application's preferences database ");
		}
		catch (java.io.FileNotFoundException err)
		{
			showErrorMessage("failed.exec.sqlite.statements", "app.prefs.db"); //$NON-NLS-1$
			AbstractApplication.log(Level.INFO, "Failed to execute SQL statements when upgrading application's preferences database: ", err); //$NON-NLS-1$

			return false;
		}
		catch (java.io.IOException err)
		{
			showErrorMessage("failed.exec.sqlite.statements", "app.prefs.db"); //$NON-NLS-1$
			AbstractApplication.log(Level.INFO, "Failed to execute SQL statements when upgrading application's preferences database: ", err); //$NON-NLS-1$

			return false;
		}
		catch (SQLite.Exception err)
		{
			showErrorMessage("failed.exec.sqlite.statements", "app.prefs.db"); //$NON-NLS-1$
			AbstractApplication.log(Level.INFO, "Failed to execute SQL statements when upgrading application's preferences database: ", err); //$NON-NLS-1$

			return false;
		}

		// do clean-up here
		File tmp = new File(batchFile);
		if (!tmp.delete())
		{
			AbstractApplication.log(Level.INFO, "Failed to delete SQLite batch command file '" + batchFile +
				"' when upgrading application's preferences database.");
		}
		else
		{
			AbstractApplication.log(Level.INFO, "Deleted SQLite batch command file '" + batchFile +
				"' when upgrading application's preferences database.");
		}


		tmp = new File(sqlFile);
		if (!tmp.delete())
		{
			AbstractApplication.log(Level.INFO, "Failed to delete SQL statements file '" + sqlFile +
				"' when upgrading application's preferences database.");
		}
		else
		{
			AbstractApplication.log(Level.INFO, "Deleted SQL statements file '" + sqlFile +
				"' when upgrading application's preferences database.");
		}

		// delete existent database and replace it with the migrated one
		tmp = new File(dbFile);
		// The original database is deleted before the migrated copy is put back; a failure here
		// aborts and leaves the original in place.
		if (!tmp.delete())
		{
			showMessage("failed.delete.old.app.db"); //$NON-NLS-1$
			AbstractApplication.log(Level.INFO, "Failed to delete old '" + dbFile +
				"' file when upgrading application's preferences database");
			return false;
		}
		else
		{
			AbstractApplication.log(Level.INFO, "Deleted old '" + dbFile +
				"' file when upgrading application's preferences database");
		}


		try
		{
			if (!FileUtils.copyFile(new File(tmpFolder + File.separator + "application.db"), //$NON-NLS-1$
				new File(appFolder + File.separator + "application.db"))) //$NON-NLS-1$
			{
				AbstractApplication.log(Level.INFO, "Failed to copy 'application.db' to project folder '" + appFolder + "'");
				return false;
			}

			AbstractApplication.log(Level.INFO, "Copied 'application.db' to project folder '" + appFolder + "'");
		}
		catch (IOException err)
		{
			showErrorMessageWithArgs("failed.copy.new.app.db", //$NON-NLS-1$
				new String[] { "application.db", appFolder }); //$NON-NLS-1$

			AbstractApplication.log(Level.INFO, "Failed to copy 'application.db' to project folder '" + appFolder + "': ", err); //$NON-NLS-1$

			return false;
		}

		FileUtils.deleteRecursive(new File(tmpFolder));
		return true;
	}

	/**
	 * Backs up the current project into the backup/oldversion folder.
	 *
	 * @param folder the directory where the project folder is found
	 * @param oldver the version of the old project database
	 */
	private void backupOldProject(String folder, int oldver)
	{
		// The backup is skipped when the version is already at or above the client database
		// version.
		if (oldver >= AbstractApplication.GetClientDbVersion())
		{
			return;
		}
		File baseDir = new File(folder);
		File projectFolder = new File(baseDir, projectName);
		if (!projectFolder.exists())
		{
			return;
		}

		File oldversionDir = new File(new File(baseDir.getParent(), "backup"), "oldversion");
		if (!oldversionDir.exists())
		{
			oldversionDir.mkdirs();
		}

		if (!oldversionDir.exists())
		{
			AbstractApplication.log(Level.INFO, "Could not create backup folder for project " + projectName);
			return;
		}

		// The backup goes ahead only when application.db is present in the backup folder.
		File file = new File(oldversionDir, "application.db");
		if (!file.exists())
		{
			AbstractApplication.log(Level.INFO,
					"Could not backup old project " + projectName + " because the application.db file does not exist");
			return;
		}

		if (progressDialog != null)
		{
			progressDialog.setMessage(LocalizedStrings.format(AbstractApplication.getResourceBundle(),
					"backingup.project", projectName));
		}

		AbstractApplication.GetApplicationStorage().saveSerializedEntry(projectName, oldversionDir.getAbsolutePath(),
			 null, file.getAbsolutePath());
	}

	/**
	 * Upgrades the project database.
	 *
	 * @param projectFolder the folder where the current project.db is found
	 * @param tmpFolder performs the actual changes on the database in the
	 * 	given temporary directory
	 */
	private boolean upgradeProject(String projectFolder, String tmpFolder)
		throws ConfigurationException
	{
		boolean oldUnchanged = isSchemaUnchanged(oldProjectSchema, oldProjectPrefs);
		boolean newUnchanged = isSchemaUnchanged(newSchema, newPrefs);

		if (!oldUnchanged || !newUnchanged)
		{
			// A backup is made only when the project lives at the base location, backup on
			// migration is enabled and at least one schema changed.
			if (AbstractApplication.GetBaseLocation().equals(projectFolder) &&
				AbstractApplication.GetMigrateBackup(false))
			{
				// backup project first
				backupOldProject(projectFolder, getNewVersion());
			}
		}
		AbstractApplication.log(Level.INFO, "Start upgrade project '" +
			projectName + "' database schema.");

		//start upgrading
		String dstFolder = tmpFolder + projectName;
		String srcFolder = projectFolder + projectName;

		// Folder where the upgraded files will be temporary stored.
		File dir = new File(dstFolder);
		if (dir.exists())
		{
			FileUtils.deleteRecursive(dir);
		}

		// The destination folder is cleared and recreated, so files from an earlier attempt cannot
		// be mixed in.
		dir.mkdirs();

		// Monthly databases are upgraded before project.db; either failure stops the upgrade
		// before files are copied.
		if (!oldUnchanged)
		{
			if (!upgradeMonthlyDbs(srcFolder, dstFolder))
			{
				return false;
			}
		}

		if (!upgradeProjectDb(srcFolder, dstFolder))
		{
			return false;
		}

		copyProjectFilesTo(srcFolder, dstFolder, this.currentMonthDb,
				this.previousMonthDbs, false, oldUnchanged);

		return true;
	}

	/**
	 * Upgrades the project preferences database.
	 *
	 * @param srcFolder the folder where the current project.db is found
	 * @param dstFolder upgraded files will be moved to this folder
	 */
	private boolean upgradeProjectDb(String srcFolder, String dstFolder)
		throws ConfigurationException
	{
		// copy project database to temporary folder
		if (!copyDbFile(srcFolder, dstFolder, "project.db")) //$NON-NLS-1$
		{
			return false;
		}

		String batchFile = dstFolder + File.separator + "prj.in"; //$NON-NLS-1$
		String sqlFile = dstFolder + File.separator + "prj.sql"; //$NON-NLS-1$

		if (isSchemaUnchanged(newSchema, newPrefs))
		{
			try
			{
				runScriptsOnFile(dstFolder + File.separator + "project.db", newSchema);
				AbstractApplication.log(Level.INFO,
					"Updated version when upgrading project '" +
					projectName + "' preferences database");
				return true;
			}
			catch (java.io.FileNotFoundException err)
			{
				showErrorMessage("failed.gen.sqlite.commands", "prj.prefs.db"); //$NON-NLS-1$
				AbstractApplication.log(Level.INFO, "Failed to update version when upgrading project '" +
					projectName + "' preferences database: ", err);
				// A FileNotFoundException here still returns true, while other I/O or SQLite
				// errors return false.
				return true;
			}
			catch (java.io.IOException err)
			{
				showErrorMessage("failed.gen.sqlite.commands", "prj.prefs.db"); //$NON-NLS-1$
				AbstractApplication.log(Level.INFO, "Failed to update version when upgrading project '" +
					projectName + "' preferences database: ", err);
				return false;
			}
			catch (SQLite.Exception err)
			{
				showErrorMessage("failed.gen.sqlite.commands", "prj.prefs.db"); //$NON-NLS-1$
				AbstractApplication.log(Level.INFO, "Failed to update version when upgrading project '" +
					projectName + "' preferences database: ", err);
				return false;
			}
		}

		// generate SQLite3 batch commands for data extract
		Hashtable prefs = newPrefs.getChangedTables();
		try
		{
			generateSqliteCommands(prefs, batchFile, sqlFile, "prj.prefs.db");
			AbstractApplication.log(Level.INFO,
				"Generated database SQLite commands when upgrading project '" +
				projectName + "' preferences database");
		}
		catch (IOException err)
		{
			showErrorMessage("failed.gen.sqlite.commands", "prj.prefs.db"); //$NON-NLS-1$
			AbstractApplication.log(Level.INFO, "Failed to generate database SQLite commands when upgrading project '" +
				projectName + "' preferences database: ", err); //$NON-NLS-1$

			return false;
		}

		// run SQLite3 to dump data to SQL statements
		try
		{
			// Data is dumped from the original project.db in srcFolder, and the rebuild runs on
			// the copy in dstFolder.
			runSqliteModule(srcFolder + File.separator + "project.db", batchFile, "prj.prefs.db");
			AbstractApplication.log(Level.INFO,
				"Generated SQL statements when upgrading project '" +
				projectName + "' preferences database");
		}
		catch (IOException err)
		{
			showErrorMessage("failed.gen.sqlite.statements", "prj.prefs.db"); //$NON-NLS-1$
			AbstractApplication.log(Level.INFO, "Failed to generate SQL statements when upgrading project '" +
				projectName + "' preferences database:", err); //$NON-NLS-1$
			return false;
		}
		catch (ConfigurationException err)
		{
			showMessage("failed.locate.sqlite.module");
			AbstractApplication.log(Level.INFO, "Failed to generate SQL statements when upgrading project '" +
				projectName + "' preferences database:", err); //$NON-NLS-1$
			// A missing sqlite3 executable is rethrown for the project database, whereas the other
			// paths only return false.
			throw err;
		}

		// execute SQL statements to upgrade database
		try
		{
			executeSqlStatements(dstFolder + File.separator + "project.db", newSchema, newPrefs, sqlFile, "prj.prefs.db", true);
			AbstractApplication.log(Level.INFO,
				"Executed SQL statements when upgrading '" + projectName + "' preferences database ");
			return true;
		}
		catch (java.io.FileNotFoundException err)
		{
			showErrorMessage("failed.exec.sqlite.statements", "prj.prefs.db"); //$NON-NLS-1$
			AbstractApplication.log(Level.INFO, "Failed to execute SQL statements when upgrading '" +
				projectName + "' preferences database: ", err); //$NON-NLS-1$
			return false;
		}
		catch (java.io.IOException err)
		{
			showErrorMessage("failed.exec.sqlite.statements", "prj.prefs.db"); //$NON-NLS-1$
			AbstractApplication.log(Level.INFO, "Failed to execute SQL statements when upgrading '" +
				projectName + "' preferences database: ", err); //$NON-NLS-1$

			return false;
		}
		catch (SQLite.Exception err)
		{
			showErrorMessage("failed.exec.sqlite.statements", "prj.prefs.db"); //$NON-NLS-1$
			AbstractApplication.log(Level.INFO, "Failed to execute SQL statements when upgrading '" +
				projectName + "' preferences database: ", err); //$NON-NLS-1$

			return false;
		}

	}

	/**
	 * Copies a database file from the source folder to the destination, under
	 * the same name. The function also checks if the copy has the same size.
	 *
	 * @param srcFolder the folder where the file is located
	 * @param dstFolder the folder where the file will be copied
	 */
	private boolean copyDbFile(String srcFolder, String dstFolder, String dbName)
	{
		File dbFile = new File(srcFolder + File.separator + dbName);
		File tmpFile = new File(dstFolder + File.separator + dbName);
		try
		{
			if (!FileUtils.copyFile(dbFile, tmpFile))
			{
				AbstractApplication.log(Level.INFO,
					"Failed to copy '" + dbName + "' to project folder '" +
					srcFolder + "'");
				return false;
			}

			AbstractApplication.log(Level.INFO, "Copied '" + dbName + "' to project folder '" + srcFolder + "'");
		}
		catch (IOException err)
		{
			showErrorMessageWithArgs("failed.copy.tmp.prj.db", //$NON-NLS-1$
				new String[] { dbName, srcFolder});

			AbstractApplication.log(Level.INFO,
				"Failed to copy '" + dbName + "' to project folder '" + srcFolder + "': ", err);

			return false;
		}

		// finally check the file copy
		if (dbFile.length() != tmpFile.length())
		{
			showErrorMessageWithArgs("failed.copy.tmp.prj.db", //$NON-NLS-1$
				new String[] { dbName, dstFolder});

			AbstractApplication.log(Level.INFO, "Invalid file size for '" + dstFolder + File.separator + dbName + "'");
			return false;
		}

		return true;
	}

	/**
	 * Copies the project monthly database files from the source folder to the destination, under
	 * the same names. The function also checks if the copies have the same size.
	 *
	 * @param srcFolder the folder where the file is located
	 * @param dstFolder the folder where the file will be copied
	 */
	private boolean copyDbFiles(String srcFolder, String dstFolder, ArrayList dbNames)
	{
		if (dbNames == null || dbNames.size() == 0)
		{
			return true;
		}
		for (int i = 0; i < dbNames.size(); i++)
		{
			if (!copyDbFile(srcFolder, dstFolder, (String)dbNames.get(i)))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Upgrades the project monthly databases.
	 *
	 * @param srcFolder the folder where the current project.db is found
	 * @param dstFolder performs the actual changes in the given temporary folder
	 */
	private boolean upgradeMonthlyDbs(String srcFolder, String dstFolder)
	{
		//copy the current db file
		String batchFile = dstFolder + File.separator + "db.in"; //$NON-NLS-1$
		// Monthly databases are dumped from srcFolder but rebuilt on the copies in dstFolder, so
		// the originals stay untouched until the files are copied back.
		String sqlFile = "";

		if (copyDbFile(srcFolder, dstFolder, currentMonthDb) &&
			copyDbFiles(srcFolder, dstFolder, previousMonthDbs))
		{
			AbstractApplication.log(Level.INFO,
				"Generated database SQLite commands for project '" +
				projectName + "' current month database");

			// generate SQLite3 batch commands for data extract
			Hashtable prefs = oldProjectPrefs.getChangedTables();
			sqlFile = dstFolder + File.separator +	currentMonthDb+ ".sql"; //$NON-NLS-1$

			try
			{
				generateSqliteCommands(prefs, batchFile, sqlFile, LocalizedStrings.getString(messages, "project.db"));
				AbstractApplication.log(Level.INFO,
					"Generated database SQLite commands for project '" +
					projectName + "' current month database");
			}
			catch (IOException err)
			{
				showErrorMessage("failed.gen.sqlite.commands", "project.db"); //$NON-NLS-1$
				AbstractApplication.log(Level.INFO, "Failed to generate database SQLite commands when upgrading project '" +
					projectName + "' current month database: ", err);  //$NON-NLS-1$
				return false;
			}

			// run SQLite3 to dump data to SQL statements
			try
			{
				runSqliteModule(srcFolder + File.separator + currentMonthDb, batchFile, "project.db");
				AbstractApplication.log(Level.INFO, "Generated SQL statements when upgrading project '" +
					projectName + "' current month database '" + currentMonthDb + "' ");
			}
			catch (IOException err)
			{
				showErrorMessage("failed.gen.sqlite.statements", "project.db"); //$NON-NLS-1$
				AbstractApplication.log(Level.INFO, "Failed to generate SQL statements when upgrading project '" +
					projectName + "' current month database '" + currentMonthDb + "': ", err); //$NON-NLS-1$
				return false;
			}
			catch (ConfigurationException err)
			{
				showMessage("failed.locate.sqlite.module");
				AbstractApplication.log(Level.INFO, "Failed to generate SQL statements when upgrading project '" +
					projectName + "' current month database '" + currentMonthDb + "': ", err); //$NON-NLS-1$
				return false;
			}

			HashMap previousSchemaDiffMap = new HashMap();
			for (int i = 0; previousMonthDbs != null && i < previousMonthDbs.size(); i++)
			{
				String dbName = (String) previousMonthDbs.get(i);

				String pathBatch = dstFolder + File.separator + "db.in" + dbName; //$NON-NLS-1$
				prefs = oldProjectPrefs.getChangedTables();

				try
				{
					// Each previous-month database gets its own diff, because its schema may
					// differ from the current month's; if reading it fails, the shared
					// oldProjectPrefs diff is used.
					SchemaDiff oldSchemaDiff = readDbSchema(dstFolder + File.separator + dbName, oldProjectSchema, oldProjectPrefs);
					previousSchemaDiffMap.put(dbName, oldSchemaDiff);

					prefs = oldSchemaDiff.getChangedTables();
				}
				catch(Exception err)
				{
					AbstractApplication.log(Level.INFO, "Failed get previous month meta data for project '" +
						projectName + "' current month database: " + dbName, err);
				}

				try
				{
					generateSqliteCommands(prefs, pathBatch, dstFolder + File.separator + dbName + ".sql", LocalizedStrings.getString(messages, "project.db")); //$NON-NLS-1$
					AbstractApplication.log(Level.INFO,
						"Generated database SQLite commands for project '" +
						projectName + "' current month database");
				}
				catch (IOException err)
				{
					showErrorMessage("failed.gen.sqlite.commands", "project.db"); //$NON-NLS-1$
					AbstractApplication.log(Level.INFO, "Failed to generate database SQLite commands when upgrading project '" +
						projectName + "' current month database: ", err); //$NON-NLS-1$

					return false;
				}

				// run SQLite3 to dump data to SQL statements
				try
				{
					runSqliteModule(srcFolder + File.separator + dbName, pathBatch, "project.db");
					AbstractApplication.log(Level.INFO, "Generated SQL statements when upgrading project '" +
						projectName + "' previous month database '" + dbName + "' ");
				}
				catch (IOException err)
				{
					showErrorMessage("failed.gen.sqlite.statements", "project.db"); //$NON-NLS-1$
					AbstractApplication.log(Level.INFO, "Failed to generate SQL statements when upgrading project '" +
						projectName + "' previous month database '" + dbName + "': ", err); //$NON-NLS-1$
					return false;
				}
				catch (ConfigurationException err)
				{
					showMessage("failed.locate.sqlite.module");
					AbstractApplication.log(Level.INFO, "Failed to generate SQL statements when upgrading project '" +
						projectName + "' previous month database '" + dbName + "': ", err); //$NON-NLS-1$
					return false;
				}

			}

			// execute SQL statements to upgrade database
			try
			{
				executeSqlStatements(dstFolder + File.separator + currentMonthDb, oldProjectSchema,
					oldProjectPrefs, dstFolder + File.separator + currentMonthDb + ".sql",
					"project.db", false);
				AbstractApplication.log(Level.INFO,
					"Executed SQL statements when upgrading project '" +
					projectName + "' current month database '" + currentMonthDb + "' ");
			}
			catch (java.io.FileNotFoundException err)
			{
				showErrorMessage("failed.exec.sqlite.statements", "project.db"); //$NON-NLS-1$
				AbstractApplication.log(Level.INFO, "Failed to execute SQL statements when upgrading project '" +
					projectName + "' current month database '" + currentMonthDb + "': ", err); //$NON-NLS-1$
				return false;
			}
			catch (java.io.IOException err)
			{
				showErrorMessage("failed.exec.sqlite.statements", "project.db"); //$NON-NLS-1$
				AbstractApplication.log(Level.INFO, "Failed to execute SQL statements when upgrading project '" +
					projectName + "' current month database '" + currentMonthDb + "': ", err); //$NON-NLS-1$
				return false;
			}
			catch (SQLite.Exception err)
			{
				showErrorMessage("failed.exec.sqlite.statements", "project.db"); //$NON-NLS-1$
				AbstractApplication.log(Level.INFO, "Failed to execute SQL statements when upgrading project '" +
					projectName + "' current month database '" + currentMonthDb + "': ", err); //$NON-NLS-1$
				return false;
			}

			for (int i = 0; previousMonthDbs != null && i < previousMonthDbs.size(); i++)
			{
				String dbName = (String) previousMonthDbs.get(i);

				// Uses the diff recorded while dumping, so the dump and the rebuild are based on
				// the same schema view.
				SchemaDiff oldSchemaDiff = (SchemaDiff)previousSchemaDiffMap.get(dbName);
				if (oldSchemaDiff == null)
				{
					oldSchemaDiff = oldProjectPrefs;
				}

				// execute SQL statements to upgrade database
				try
				{
					executeSqlStatements(dstFolder + File.separator + dbName,
						oldProjectSchema, oldSchemaDiff,
						dstFolder + File.separator + dbName + ".sql", "project.db", false);

					AbstractApplication.log(Level.INFO,
						"Executed SQL statements when upgrading '" + projectName +
						"' previous month database '" + dbName + "' ");
				}
				catch (java.io.FileNotFoundException err)
				{
					showErrorMessage("failed.exec.sqlite.statements", "project.db"); //$NON-NLS-1$
					AbstractApplication.log(Level.INFO, "Failed to execute SQL statements when upgrading '" +
						projectName + "' previous month database '" + dbName + "': ", err); //$NON-NLS-1$
					return false;
				}
				catch (java.io.IOException err)
				{
					showErrorMessage("failed.exec.sqlite.statements", "project.db"); //$NON-NLS-1$
					AbstractApplication.log(Level.INFO, "Failed to execute SQL statements when upgrading '" +
						projectName + "' previous month database '" + dbName + "': ", err); //$NON-NLS-1$
					return false;
				}
				catch (SQLite.Exception err)
				{
					showErrorMessage("failed.exec.sqlite.statements", "project.db"); //$NON-NLS-1$
					AbstractApplication.log(Level.INFO, "Failed to execute SQL statements when upgrading '" +
						projectName + "' previous month database '" + dbName + "': ", err); //$NON-NLS-1$
					return false;
				}

			}

			return true;
		}


		return false;
	}

	/**
	 * Generates the SQLite batch commands needed to extract the necessary data.
	 *
	 * @param prefs the list of modified (if any) database tables
	 * @param batchFile the destination location where the SQLBatch commands are written
	 * @param sqlFile the file where the SQLite3 commands dump the database tables
	 */
	private void generateSqliteCommands(Hashtable prefs, String batchFile,
		String sqlFile, String originalFileName) throws IOException
	{
		writeSqliteCommands(prefs, batchFile, sqlFile, null, originalFileName);
	}


	/**
	 * Generates the SQLite batch commands needed to extract the necessary data.
	 *
	 * @param prefs the list of modified (if any) database tables
	 * @param batchFile the destination location where the SQLBatch commands are written
	 * @param sqlFile the file where the SQLite3 commands dump the database tables
	 * @param exclude not used
	 */
	private void writeSqliteCommands(Hashtable prefs, String batchFile,
		String sqlFile, Hashtable exclude, String originalFileName) throws IOException
	{
		OutputStreamWriter out = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(batchFile)));

		// The ".output" line is written only once and only if at least one table changed, so an
		// empty table set yields an empty batch file and no SQL dump.
		boolean first = true;
		Iterator tables = prefs.entrySet().iterator();
		while (tables.hasNext())
		{
			if (first)
			{
				// Each backslash is doubled so the Windows path survives the quoting inside the
				// ".output" command; for example, C:\tmp\a.sql is written as C:\\tmp\\a.sql.
				sqlFile = sqlFile.replaceAll("\\\\", "\\\\\\\\");
				out.write(".output \"" + sqlFile + "\"\r\n");
				first = false;
			}

			Map.Entry entry = (Map.Entry) tables.next();
			String tableName = (String) entry.getKey();
			out.write(".mode insert " + tableName + "\r\n"); //$NON-NLS-1$

			StringBuffer buff = new StringBuffer();
			buff.append("select "); // $NON-NLS-1$

			Vector columns = new Vector();
			ColumnDiff columnsDiff = (ColumnDiff) entry.getValue();
			if (columnsDiff.getCommonColumns() != null)
			{
				columns.addAll(columnsDiff.getCommonColumns());
			}

			Hashtable addedColumns = columnsDiff.getAddedColumns();
			if (addedColumns != null)
			{
				columns.addAll(addedColumns.keySet());
			}

			// Columns are sorted with KEY_COMPARATOR so the select list follows the column order
			// of the new table definition, since the dumped INSERT statements give values without
			// column names.
			Collections.sort(columns, KEY_COMPARATOR);

			for (int index = 0; index < columns.size(); index++)
			{
				SchemaVersion col = (SchemaVersion) columns.elementAt(index);

				// An added column takes its default value, or NULL, in place of a column name, so
				// the dump already has the shape of the new table.
				ColumnValue colDef = addedColumns != null ? (ColumnValue) addedColumns.get(col) : null;
				if (colDef != null)
				{
					String def = colDef.getValue();
					buff.append(def != null ? def : "NULL");
				}
				else
				{
					buff.append(col.getName());
				}

				if (index < columns.size() - 1)
				{
					buff.append(", "); //$NON-NLS-1$
				}
			}

			buff.append(" from "); // $NON-NLS-1$
			buff.append(tableName);
			buff.append(";\r\n"); //$NON-NLS-1$

			out.write(buff.toString());
		}

		out.close();
		reportProgress("gen.sqlite.commands", originalFileName);
	}

	private SchemaDiff readDbSchema(String path, SchemaSource source, SchemaDiff prefs) throws IOException, SQLite.Exception, java.io.FileNotFoundException, java.io.IOException
	{
		Database db = new Database();
		db.open(path, 0666);
		HashtableResultSet r = new HashtableResultSet(new int[]{0, 1, 2});
		// Reads the actual schema of a monthly database so its diff can be computed against the
		// old project schema rather than assumed.
		db.exec("select type,name,sql from sqlite_master where tbl_name!='sqlite_sequence' and not (name like 'sqlite_autoindex_%');", r);

		// The computed diff is returned when it differs from the given one, otherwise the given
		// one is returned.
		SchemaDiff newPrefs = SchemaReader.compareSchemas(r, source, prefs.isStrict());
		if (!prefs.equals(newPrefs))
		{
			prefs = newPrefs;
		}
		db.close();

		return prefs;
	}

	/**
	 * Executes the SQL statements against the dabase.
	 *
	 * @param dstFolder the location of the database file
	 * @param sqlFile the file containing the SQL statements
	 */
	private String executeSqlStatements(String dstFolder, SchemaSource source,
		SchemaDiff prefs, String sqlFile, String originalFileName, boolean resetStops)
		throws IOException, SQLite.Exception, java.io.FileNotFoundException, java.io.IOException
	{
		Database db = new Database();
		String path = dstFolder;
		db.open(path, 0666);

		boolean addSuppl = resetStops;

		// The first transaction covers the schema changes only (drops, creates, triggers, indexes
		// and init scripts); the data reload runs in later transactions.
		db.exec("begin; ", null);

		// apply deleted tables/indexes/triggers if they exist
		HashSet tableNames = new HashSet();
		tableNames.addAll(prefs.getDeletedTables());
		tableNames.addAll(prefs.getChangedTables().keySet());

		// existing indexes and triggers of the affected tables
		Collection indexes0 = null;
		Collection triggers0 = null;
		// Existing indexes and triggers of the dropped or changed tables are collected before
		// those tables are dropped, because dropping a table also removes them.
		if (tableNames.size() > 0)
		{
			HashtableResultSet r = new HashtableResultSet(new int[] { 0, -1, 1});
			db.exec(SqlQueries.selectTriggersAndIndexesForTables(tableNames), r);
			indexes0 = r.GetValues("index");
			triggers0 = r.GetValues("trigger");
		}

		for (Iterator it = prefs.getDeletedTables().iterator(); it.hasNext();)
		{
			String name = (String) it.next();
			db.exec(SqlQueries.dropTable(name), null);
		}

		// create added tables
		Iterator iterator= prefs.getAddedTables().iterator();
		while (iterator.hasNext())
		{
			String name= (String) iterator.next();
			db.exec(source.getTableDefinition(name), null);
			String[] options = source.getTableOptions(name);
			if (options != null)
			{
				for (int index = 0; index < options.length; index++)
				{
					db.exec(options[index], null);
				}
			}
		}

		ArrayList columnsToIndex = new ArrayList();
		ArrayList columnsToReference = new ArrayList();
		//first recreate the tables, then create the triggers and indexes
		for (Iterator it = prefs.getChangedTables().keySet().iterator(); it.hasNext();)
		{
			String name = (String) it.next();
			try
			{
				// The drop may fail when the table is not present; the failure is ignored so the
				// table is still created from the new definition.
				db.exec(SqlQueries.dropTable(name), null);
			}
			catch(SQLite.Exception e1)
			{
				//error is ignored
			}
			db.exec(source.getTableDefinition(name), null);

			String[] columns = source.getTableColumns(name);
			if (columns != null)
			{
				columnsToIndex.addAll(Arrays.asList(columns));
			}

			columns = source.getTableReferencedColumns(name);
			if (columns != null)
			{
				columnsToReference.addAll(Arrays.asList(columns));
			}
		}

		//drop extra triggers and create triggers
		HashSet triggersToDrop = prefs.getDeletedTriggers();
		for (Iterator it = triggersToDrop.iterator(); it.hasNext();)
		{
			String name = (String) it.next();

			//remove trigger from current list of needed
			boolean removed = columnsToReference.remove(name);

			// skip triggers that are recreated anyway or that belonged to the tables dropped above
			if (removed || (triggers0 != null && triggers0.contains(name)))
			{
				continue;
			}

			//trigger was deleted, so let it be dropped
			db.exec(SqlQueries.dropTrigger(name), null);
		}

		HashSet triggersToCreate = prefs.getAddedTriggers();
		// Adds the triggers of the recreated tables, whose old triggers were dropped together with
		// the tables.
		triggersToCreate.addAll(columnsToReference);
		for (Iterator it = triggersToCreate.iterator(); it.hasNext();)
		{
			String name = (String) it.next();
			db.exec(source.getTriggerDefinition(name), null);
		}

		//drop unused indexes and create indexes
		HashSet indexesToDrop = prefs.getDeletedIndexes();
		for (Iterator it = indexesToDrop.iterator(); it.hasNext();)
		{
			String name = (String) it.next();

			//remove index from current list of needed
			boolean removed = columnsToIndex.remove(name);

			// skip indexes that are recreated anyway or that belonged to the tables dropped above
			if (removed || (indexes0 != null && indexes0.contains(name)))
			{
				continue;
			}

			try
			{
				db.exec(SqlQueries.dropIndex(name), null);
			}
			catch(SQLite.Exception e)
			{
				// ignored
			}
		}

		HashSet indexesToCreate = prefs.getAddedIndexes();
		// Adds the indexes of the recreated tables, which lost their old indexes when the tables
		// were dropped.
		indexesToCreate.addAll(columnsToIndex);
		for (Iterator it = indexesToCreate.iterator(); it.hasNext();)
		{
			String name = (String) it.next();
			db.exec(source.getIndexDefinition(name), null);
		}


		if (addSuppl)
		{
			runScripts(db, source);
		}

		db.exec("commit; ", null);

		// insert data from original tables
		db.exec("begin; ", null); //$NON-NLS-1$

		if (new File(sqlFile).exists())
		{
			LineNumberReader f = new LineNumberReader(
				new InputStreamReader(new FileInputStream(sqlFile), ENCODING));

			String line = null;
			int count = 0;
			StringBuffer statement = new StringBuffer();
			while ((line = f.readLine()) != null)
			{
				try
				{
					// A statement is flushed only when the next line starts a new INSERT and the
					// buffered text ends with ");\n", so values spanning several lines (embedded
					// newlines) stay together in one statement; the last buffered statement is run
					// after the loop.
					if (line.startsWith(INSERT_PREFIX) && statement.toString().endsWith(STATEMENT_END))
					{
						db.exec(statement.toString(), null);
						// Commits every 1000 inserts and opens a new transaction, which keeps each
						// transaction bounded; for example, 2500 statements give commits after
						// 1000 and 2000, and the final commit covers the last 500.
						if ((++count % 1000) == 0)
						{
							db.exec("commit; ", null);
							db.exec("begin; ", null);
						}
						statement.delete(0, statement.length());
					}
					statement.append(line).append("\n");
				}
				catch (SQLite.Exception err)
				{
					AbstractApplication.log(Level.INFO, "Failed to execute SQL statement '" + line + "' when upgrading database.");
					db.close();
					f.close();
					throw err;
				}
			}
			db.exec(statement.toString(), null);
			f.close();
		}

		for (Iterator it = prefs.getAddedTables().iterator(); it.hasNext();)
		{
			String name = (String) it.next();
			String[] extras = source.getTableExtras(name);
			if (extras == null)
			{
				continue;
			}
			for (int i = 0; i < extras.length; i++)
			{
				db.exec(extras[i], null);
			}
		}

		db.exec("commit; ", null); // $NON-NLS-1$

		//also update the Hash column
		ColumnDiff topSitesUrl = (ColumnDiff)prefs.getChangedTables().get("TopSitesURLs");
		if (topSitesUrl != null && topSitesUrl.getAddedColumns() != null && 
			topSitesUrl.getAddedColumns().containsKey(new SchemaVersion("Hash", 2)))
		{
			String selectAllIds = "SELECT max(ID) FROM TopSitesURLs;";
			CountTopSitesURLs maxId = new CountTopSitesURLs();
			db.exec(selectAllIds, maxId);

			if (maxId.mCount > 0)
			{
				// The index on Hash is dropped before the bulk updates and recreated afterwards,
				// so it is not maintained row by row.
				db.exec("DROP INDEX idx_topsitesurls", null);

				TopSitesUpdatesResultSet updateTopSitesURLs = new TopSitesUpdatesResultSet();
				int step = 5000;
				// IDs are processed in windows of 5000; for example, a max ID of 12000 gives loops
				// = 2, which covers 0-4999, 5000-9999 and 10000-14999. The "<=" ensures the last
				// partial window is included.
				int loops = maxId.mCount / step;
				for (int i = 0; i <= loops; i++)
				{
					db.exec("SELECT ID, URLText FROM TopSitesURLs WHERE ID >= " + (i * step) +
						" AND ID < " + (i * step+step) + ";", updateTopSitesURLs);
					String updates = updateTopSitesURLs.mUpdate.toString();
					if (updates.length() != 0)
					{
						db.exec("BEGIN;", null);
						db.exec(updates, null);
						db.exec("COMMIT;", null);
						updateTopSitesURLs.mUpdate.setLength(0);
					}
				}

				db.exec("CREATE INDEX idx_topsitesurls ON TopSitesURLs ( Hash ); \n", null);
			}
		}
		
		boolean addedReferrersZeroLinks = prefs.getAddedTables().contains("UpdatedReferrersZeroLinks");
		boolean addedTargetssZeroLinks = prefs.getAddedTables().contains("UpdatedTargetsZeroLinks");
		
		// fill the zero links tables when they were added
		if ((addedReferrersZeroLinks) || (addedTargetssZeroLinks))
		{
			final IntHashTable targetsIdRefs = new IntHashTable();
			final IntHashTable gatheredReferrersUrlRefs = new IntHashTable();
			
			Callback c1 = new Callback() 
			{
		
				public void columns(String[] colNames){};

				public void types(String[] types){};
					
				public boolean newrow( String[] cols )
				{
					String idTarget = cols[0];
					String idRefTarget = cols[1];
					
					int myidTarget = Integer.parseInt(idTarget);
					int myidRefTarget = Integer.parseInt(idRefTarget);
					
					IntHashSet ids = (IntHashSet) targetsIdRefs.get(myidRefTarget);
					if (ids == null)
					{
						ids = new IntHashSet();
						targetsIdRefs.put(myidRefTarget, ids);
					}

					ids.add(myidTarget);
					return false;
				}
			};
			
			Callback c2 = new Callback() 
			{
			
				public void columns(String[] colNames){};

				public void types(String[] types){};
					
				public boolean newrow( String[] cols )
				{
					String idRef = cols[0];
					String urlRef = cols[1];
					
					int myidRef = Integer.parseInt(idRef);
					int myUrlRef = Integer.parseInt(urlRef);
					
					IntHashSet refIds = (IntHashSet) gatheredReferrersUrlRefs.get(myUrlRef);
					if (refIds == null)
					{
						refIds = new IntHashSet();
						gatheredReferrersUrlRefs.put(myUrlRef, refIds);
					}

					refIds.add(myidRef);
					return false;
				}
			};
			
			db.exec(SqlQueries.selectDistinctTargetsZeroLinks(), c1);
			db.exec(SqlQueries.selectDistinctReferrersZeroLinks(), c2);

			// Each target group is inserted in its own transaction.
			int[] targetsIdRefsList = targetsIdRefs.keySetInt();
			for (int idRefTarget: targetsIdRefsList)
			{
				IntHashSet ids = (IntHashSet) targetsIdRefs.get(idRefTarget);

				db.exec("begin; ", null);
				int[] refTargetIdsList = ids.getKeys();
				for (int idTarget : refTargetIdsList)
				{
					db.exec(SqlQueries.insertUpdatedTargetZeroLinks(idTarget, idRefTarget), null);
				}
				db.exec("commit; ", null);
			}

			int[] gatheredReferrersUrlRefsList = gatheredReferrersUrlRefs.keySetInt();
			for (int idRefReferrer : gatheredReferrersUrlRefsList)
			{
				IntHashSet ids = (IntHashSet) gatheredReferrersUrlRefs.get(idRefReferrer);

				db.exec("begin; ", null);
				int[] refUrlRefIdsList = ids.getKeys();
				for (int idRefRef : refUrlRefIdsList)
				{
					db.exec(SqlQueries.insertUpdatedReferrerZeroLinks(idRefRef, idRefReferrer), null);
				}
				db.exec("commit; ", null);
			}

			try
			{
				db.exec(SqlQueries.dropIndex("idx_referrer"), null);
			}
			catch( Throwable t)
			{
				// ignored
			}
			
			try
			{
				db.exec(SqlQueries.dropIndex("idx_target"), null);
			}
			catch( Throwable t)
			{
				// ignored
			}
			
			try
			{
				db.exec(SqlQueries.dropIndex("idx_date"), null);
			}
			catch( Throwable t)
			{
				// ignored
			}
			
			// The zero-link rows are deleted and the file is vacuumed while the three indexes are
			// absent; the indexes are recreated afterwards only if the new schema defines them.
			db.exec(SqlQueries.deleteTargetToReferrerZeroLinks(), null);
			db.exec("vacuum; ", null);
			
			String recreateIndex = source.getIndexDefinition("idx_referrer");
			if (recreateIndex != null)
			{
				db.exec(recreateIndex, null);
			}
			
			recreateIndex = source.getIndexDefinition("idx_target");
			if (recreateIndex != null)
			{
				db.exec(recreateIndex, null);
			}
			
			recreateIndex = source.getIndexDefinition("idx_date");
			if (recreateIndex != null)
			{
				db.exec(recreateIndex, null);
			}
		}
		
		// when the NotLinkedToTarget column was added, mark the referrer urls without any target
		ColumnDiff gatheredReferrerURLDiff = (ColumnDiff)prefs.getChangedTables().get("GatheredReferrerURL");
		if (gatheredReferrerURLDiff != null)
		{
			Hashtable addedCols = gatheredReferrerURLDiff.getAddedColumns();
			boolean addedNotLinkedToTarget = false;
			if (addedCols != null)
			{
				Iterator addedIt = addedCols.entrySet().iterator();
				while (addedIt.hasNext())
				{
					Map.Entry entry = (Map.Entry) addedIt.next();
					SchemaVersion key = (SchemaVersion)entry.getKey();
					if (key.getName().equals("NotLinkedToTarget"))
					{
						addedNotLinkedToTarget = true;
						break;
					}
				}
			}

			if (addedNotLinkedToTarget)
			{
				//find all the gatreref urls which are not associated with any target
				final String findUnlinkedURLsQuery = "select id from GatheredReferrerURL where (id not in (select urlid from GatheredReferrerToTarget))  order by id;";
				final IntHashSet unlinkedUrls = new IntHashSet();
				db.exec(findUnlinkedURLsQuery, new Callback() 
					{
						public void columns(String[] colNames){};

						public void types(String[] types){};

						public boolean newrow( String[] cols )
						{
							String id = cols[0];
							int referrerId = Integer.parseInt(id);

							unlinkedUrls.add(referrerId);
							return false;
						}
					} );

				//set the urls to 1
				int resetCounter = 0;
				StringBuffer resetBuf = null;
				String resetQuery = "update GatheredReferrerURL set NotLinkedToTarget=1 where id in(";
				db.exec("begin; ", null);
				int[] refurls = unlinkedUrls.getKeys();
				if (refurls != null)
				{
					for (int i = 0; i < unlinkedUrls.getKeys().length; i++)
					{
						if (resetBuf == null)
						{
							resetBuf = new StringBuffer(resetQuery);
							resetBuf.append(refurls[i]);
						}
						else
						{
							resetBuf.append(",").append(refurls[i]);
						}

						resetCounter++;

						// The id list is flushed once it holds 1001 ids, so each IN list stays
						// bounded; the leftover ids are flushed after the loop.
						if (resetCounter > 1000)
						{
							resetBuf.append(");");
							db.exec(resetBuf.toString(), null);
							resetCounter = 0;
							resetBuf = null;
						}
					}
				}

				if (resetBuf != null)
				{
					resetBuf.append(");");
					db.exec(resetBuf.toString(), null);
				}
				db.exec("commit; ", null);
			}
		}
		
		// RankData rows with negative Position are removed only when idx_analysisdata is among the
		// indexes created; any failure here is ignored.
		if (indexesToCreate.contains("idx_analysisdata"))
		{
			try
			{
				db.exec("DELETE FROM RankData WHERE Position < 0;", null);
				db.exec("vacuum; ", null);
			}
			catch(Throwable t)
			{
				
			}
		}

		db.close();
		reportProgress("exec.sqlite.statements", originalFileName);

		return path;
	}

	private void runScripts(Database db, SchemaSource source) throws SQLite.Exception
	{
		String[] scripts = source.getInitStatements(source.getVersion());
		for (int i = 0; scripts != null && i < scripts.length; i++)
		{
			db.exec(scripts[i], null);
		}
	}

	private void runScriptsOnFile(String path, SchemaSource source)
		throws IOException, SQLite.Exception, java.io.FileNotFoundException, java.io.IOException
	{
		Database db = new Database();
		db.open(path, 0666);
		runScripts(db, source);
		db.close();
	}

	class CountTopSitesURLs extends ResultSet
	{
		private int mCount;

		@Override
		public boolean newrow(String[] data)
		{
			try
			{
				// Keeps the max ID; a NULL or non-numeric value (for example an empty table) gives
				// 0, so the hash update is skipped.
				mCount = Integer.parseInt(data[0]);
			}
			catch(NumberFormatException e)
			{
				mCount = 0;
			}

			return false;
		}
	}

	class TopSitesUpdatesResultSet extends ResultSet
	{
		private StringBuffer mUpdate = new StringBuffer();

		@Override
		public boolean newrow(String[] data)
		{

			// The hash is Java's String.hashCode of URLText, so any code that compares against
			// this column must compute the hash the same way.
			mUpdate.append("update topsitesurls set hash=").
				append(data[1].hashCode()).append(" where id=").
				append(data[0]).append(";\n");

			return false;
		}
	}

	class UpgradeTask extends GroupThread
	{
		int mode;
		boolean succeeded;
		private ConfigurationException error = null;

		private String location;
		private String tempDir;

		boolean getSucceeded()
		{
			return succeeded;
		}

		ConfigurationException getError()
		{
			return error;
		}

		UpgradeTask(int m, String loc, String tmp)
		{
			mode = m;
			location = loc;
			tempDir = tmp;
		}

		@Override
		public void run()
		{
			// The shared lock ensures that only one upgrade task runs at a time across all tool
			// instances.
			synchronized (LOCK)
			{
				try
				{
					succeeded = (mode == MODE_APPLICATION ?
						upgradePreferences(location, tempDir) :
					upgradeProject(location, tempDir));
				}
				catch (ConfigurationException err)
				{
					error = err;
				}

				// The dialog is hidden on the Swing thread, which releases the blocked upgrade()
				// call.
				if (progressDialog != null)
				{
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							// set to the maximum value before hiding the dialog
							progressDialog.setProgress(stepCount);
							try
							{
								// The bar is shown full for half a second before the dialog
								// closes.
								Thread.sleep(500);
							}
							catch (InterruptedException err) { }
							progressDialog.setVisible(false);
						}
					});
				}
			}
		}

	}
}
