/*
 * Runs the headless server as a singleton subclass of AbstractServer. GetInstance creates the
 * instance and installs schema, table and index builders for schema version 61. main initializes
 * the server, starts it and enters runLoop. The inner ServerDatabaseLoader opens the project
 * database and its preferences, upgrading them when needed and reopening while the upgrade asks
 * for a retry. The remaining overrides supply server settings: the data folder kept in system
 * preferences, report settings chosen by export format, license refresh and unpacking of the demo
 * archive.
 */
package com.evdevel.awebrank;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.awebrank.db.SchemaScripts;
import com.evdevel.awebrank.db.schema.ProjectIndexBuilder;
import com.evdevel.awebrank.db.schema.ProjectSchemaBuilder;
import com.evdevel.awebrank.db.schema.ProjectTableBuilder;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awrserver.server.AbstractServer;
import com.evdevel.awrserver.storage.DatabaseLoader;
import com.evdevel.awrserver.storage.PreferencesDatabase;
import com.evdevel.awrserver.storage.ProjectDatabase;
import com.evdevel.db.sqlite.SQLiteStorageManager;
import com.evdevel.project.ProjectKey;
import com.evdevel.project.ProjectStore;
import com.evdevel.reporting.RecipientSource;
import com.evdevel.util.FileUtil;
import com.evdevel.util.JarLocator;
import com.evdevel.util.Messages;
import com.evdevel.util.ProjectSelectionListener;

import java.io.File;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.prefs.Preferences;

public class Server extends AbstractServer {

	private static final String serverName = "AWR server";
	private static ResourceBundle resourceBundle;
	private static final String demoArchiveName = "awrdemo.zip"; 	

	static {
		// Set in a static initializer, so the type is already in place before any instance exists.
		applicationType = 0;
	}

	public static Server GetInstance() {
		if (serverInstance == null) {
			serverInstance = new Server();
			setGuiMode(false);
			SetInstanceClass(Server.class);
			
			//setup database builders
			final int version = GetInstance().getSchemaVersion();
			ProjectDatabase.setSchemaBuilder(ProjectSchemaBuilder.forVersion(version));
			PreferencesDatabase.setTableBuilder(ProjectTableBuilder.forVersion(version));
			PreferenceStorage.setIndexBuilder(ProjectIndexBuilder.forVersion(version));
		}
		return (Server)serverInstance;
	}

	private Server() {
	}

	@Override
	protected int getSchemaVersion() {
		return 61;
	}

	@Override
	protected Class getServerClass() {
		return Server.class;
	}

	@Override
	protected String getClassResourcePath() {
		return "com/evdevel/awebrank/Server.class";
	}
	
	/**
	 * If a resource bundle has not been loaded it calls the static method
	 * getBundle() and returns it.
	 *
	 * @return resourceBundle
	 */
	public static ResourceBundle GetApplicationResourceBundle() {
		// The bundle is named after Application, not Server, and uses the current locale. It is
		// cached after the first load.
		if (resourceBundle == null)
			resourceBundle = ResourceBundle.getBundle(Application.class.getName(),
					GetLocale());

		return resourceBundle;
	}
	
	@Override
	protected DatabaseLoader createDatabaseLoader(String storagePath) throws ConfigurationException {
		return new ServerDatabaseLoader(storagePath);
	}
	
	private class ServerDatabaseLoader extends DatabaseLoader {
		ServerDatabaseLoader(final String rootPath) {
			super(rootPath);
		}

		@Override
		public void load(final boolean allowUpgrade) throws ConfigurationException {
			boolean mqRetry;
			// Reset on every load, so only the last load decides whether an upgrade is waiting.
			upgradePending = false;

			// Checked once before the loop. When data/<project> is missing, both opens get true,
			// which is the negation of dataPresent.
			final boolean dataPresent = hasDataDirectory(getProjectName());
			SQLiteStorageManager sm = null;

			do {
				prepare();

				try {
					getDatabase().open(getProjectName(), ! dataPresent);

					getPreferences().open(getDatabase().getConnection(), ! dataPresent);

					sm = SQLiteStorageManager.getInstance();
					// upgrade returns whether the open must be repeated. Without permission to
					// upgrade, the loop ends and upgradePending records that an upgrade is still
					// needed.
					if (sm.needsUpgrade()) {
						if (allowUpgrade)
							mqRetry = upgrade(sm, getProjectName(), Server.dataFolder + File.separator
									+ "data" + File.separator, Server.dataFolder + File.separator
									+ "tmp" + File.separator);
						else {
							upgradePending = true;
							mqRetry = false;
						}
					} else {
						mqRetry = false;
					}

				} catch (ConfigurationException e) {
					// Status 3 closes the loader. Otherwise it is closed and logged only for an
					// unsupported format or status 2. Every path then rethrows.
					if (e.GetStatus() == 3)
						close();
					else {
						// check if database or database preferences is unsupported format
						if (getDatabase().isUnsupportedFormat() || getPreferences().getStore().isUnsupportedFormat()) {
							close();
							String message = Messages.getString(Server.GetApplicationResourceBundle(),
									"Unsupported database file format.", e.getMessage());
							AbstractApplication.log(Level.INFO, message);
						} else if (e.GetStatus() == 2) {
							close();
							String message = Messages.getString(Server.GetApplicationResourceBundle(),
									"Unsupported project preferences database file format.", e.getMessage());
							AbstractApplication.log(Level.INFO, message);
						}
					}
					throw e;
				} finally {
					// Runs on every pass, so the storage manager is released before a retry
					// reopens the databases.
					if (sm != null) {
						sm.release();
					}
				}
			} while (mqRetry);

			// Reached only when no exception escaped the loop.
			setLoading(false);
		}
		
		@Override
		public void createTables(final int version, final int year)
			throws SQLite.Exception {

			// The create, data and index scripts run inside one transaction.
			execute("begin; ");
			execute(SchemaScripts.getCreateScript(version, year));
			execute(SchemaScripts.getDataScript(version, year));
			execute(SchemaScripts.getIndexScript(version, year));
			execute("commit; ");
		}

	}
	
	/**
	 * True only when <dataFolder>/data/<projectName> exists as a directory.
	 */
	boolean hasDataDirectory(String projectName) {
		File dataDir = new File(dataFolder + File.separator + "data" + File.separator + projectName);
		return dataDir.exists() && dataDir.isDirectory();
	}
	
	@Override
	protected String getDefaultDataFolderName() {
		//use hard coded strings as AWR properties are not loaded
		return "AWR User Data";
	}

	public static void main(String[] args) {
		SetInstanceClass(Server.class);

		Server inst = (Server) GetInstance();

		// ServerService.stop only clears the running flag, so runLoop is entered whether startup
		// succeeds or fails.
		if (!inst.initialize()) {
			ServerService.stop();
		} else {
			if (inst.startServer()) {
				System.out.println("AWR Server v." + inst.getBuildVersion() + " started.");
				FeatureFlags.onServerStarted();
			} else {
				ServerService.stop();
			}
		}
		inst.runLoop();

	}

	@Override
	protected String getServerName() {
		return "AWR server";
	}
	
	@Override
	protected String loadDataFolder() {
		// Uses the system preferences node rather than the user node; returns null until
		// saveDataFolder has stored a path.
		return Preferences.systemNodeForPackage(Server.class).get("ServerDataDir", null);
	}
	
	@Override
	protected void saveDataFolder(String path) {
		Preferences.systemNodeForPackage(Server.class).put("ServerDataDir", path);
	}
	
	@Override
	protected RecipientSource createReportSettings(int exportFormat) {
		// Export format 1 gets chart report settings; any other format gets plain report settings.
		if (exportFormat == 1) {
			return new com.evdevel.awebrank.reports.ChartReportSettings();
		}
		return new com.evdevel.awebrank.reports.ReportSettings();
	}

	@Override
	protected Vector getUpdateDays(String month, ProjectKey projKey) {
		return Project.GetProjectUpdateDays(projKey);
	}
	
	@Override
	protected ProjectStore loadProject(String projName)
		throws ConfigurationException {
		return ProjectLoader.load(projName, (ProjectSelectionListener) null);
	}
	
	@Override
	protected boolean loadPreferences(boolean empty) {
		try {
			// If loading fails, the failure is logged, false is returned and the preferences field
			// keeps its previous value.
			preferences = PreferencesLoader.load(dataFolder, empty);
		} catch (ConfigurationException ce) {
			Log(Level.INFO, "Cannot load application preferences database ", ce);
			return false;
		}

		return true;
	}
	
	@Override
	public void StartServerRegistrationWizard() {
		//do nothing
	}
	
	@Override
	protected void applyKey(String key) {
		// The flags are recomputed right after the new key is stored.
		FeatureFlags.setKey(key);
		FeatureFlags.update();
	}
	
	@Override
	public int GetServerLicenseFromWebServer(String hardwareKey) {
		// not implemented
		return 0;
	}
	
	@Override
	protected void stopService() {
		ServerService.stop();		
	}
	
	@Override
	public void CheckAndUnpackDemo() {
		// Does nothing when no data folder is set.
		if (dataFolder == null)
			return;

		File dataDir = new File(dataFolder + File.separator + "data");
		
		String location = JarLocator.getLocation(Server.class.getClassLoader());
		// The demo archive is looked for next to the located jar, or in the current directory when
		// no location is found.
		String jarFile = location != null ?
				location :
				new File(".").getAbsolutePath();
		
		String demoArchiveFile = jarFile + File.separator + demoArchiveName;
		File zip = new File(demoArchiveFile);
		
		if (!zip.exists()) {
			return;
		}
		try {
			FileUtil.unzip(demoArchiveFile, dataDir.getPath());
		} catch (Exception e) {
			// A failed unzip is only logged at FINE level, so startup continues without the demo
			// data.
			Log(Level.FINE, "Could not unzip demo.zip", e);
		}
	}

	@Override
	protected void handleExpiration(int years, boolean isTrialExpired) {
		
	}

	@Override
	protected void refreshLicense() {
		// Flags are refreshed only when a license is already active.
		if (FeatureFlags.isLicensed()) {
			FeatureFlags.update();
		}
		
	}

	@Override
	public String GetApplicationVersion() {
		return "6.3";
	}
	
	@Override
	protected boolean supportsTrial() {
		return false;
	}

	@Override
	public String GetPatchVersion() {
		return "";
	}

	@Override
	public String GetVersion() {
		return "6.3";
	}
}
