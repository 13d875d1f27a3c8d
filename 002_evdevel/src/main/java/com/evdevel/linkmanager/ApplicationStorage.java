package com.evdevel.linkmanager;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationBase2;
import com.evdevel.ConfigurationException;
import com.evdevel.db.SqlQueries;
import com.evdevel.db.schema.SchemaSource;
import com.evdevel.linkmanager.project.ProjectSettings;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectDataAccess;
import com.evdevel.util.AccessGroup;
import com.evdevel.util.ServerAccessData;
import com.evdevel.util.UserProfile;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.prefs.Preferences;

/**
 * The link manager's application storage (AbstractApplication.GetApplicationStorage()): the
 * framework's application database (preferences, users, report templates, schedulers, FTP
 * profiles, address book) in the data folder, plus what the link manager keeps there: the project
 * it opened last and whether it tells of each successful update.
 */
public class ApplicationStorage extends ApplicationBase2 {

	public static final String CURRENT_PROJECT_KEY = "CurrentLinkProject";

	public static final String DISPLAY_SUCCESS_KEY = "DisplaySuccess";

	private static ApplicationStorage instance;

	protected ApplicationStorage(String appFolder) throws ConfigurationException {
		super(appFolder);
	}

	/**
	 * The schema of the application database (ApplicationSchema).
	 */
	public static void setSchema(SchemaSource schema) {
		setSchemaSource(schema);
	}

	/**
	 * Opens the application database of a data folder (again when the folder changed).
	 */
	public static ApplicationStorage open(String appFolder) throws ConfigurationException {
		return load(appFolder, false);
	}

	/**
	 * Opens the application database of a data folder; with force, it is closed and read again
	 * even when it is open already (after the data folder or the server connection changed).
	 */
	public static synchronized ApplicationStorage load(String appFolder, boolean force) throws ConfigurationException {
		// Reopens when forced, when nothing is open yet, or when the folder differs; otherwise the
		// open instance is returned unchanged.
		if (force || instance == null || applicationFolder == null || !applicationFolder.equals(appFolder)) {
			if (instance != null) {
				// The open instance runs execute() before its replacement is created.
				instance.execute();
			}
			ApplicationStorage storage = new ApplicationStorage(appFolder);
			storage.initialize(appFolder);
			// Set only after initialize succeeds; if it throws, instance still names the previous
			// storage.
			instance = storage;
		}
		return instance;
	}

	/**
	 * The location of the project opened last, or null.
	 */
	public String getCurrentProject() {
		String location = getString(CURRENT_PROJECT_KEY, null);
		// A stored location whose project database is gone counts as no current project, though
		// the key itself stays stored.
		if (location == null || !new File(ProjectSettings.resolveLocation(location), ProjectSettings.DATABASE_FILE).exists()) {
			return null;
		}
		return location;
	}

	public void setCurrentProject(String location) {
		setString(CURRENT_PROJECT_KEY, location);
		// Persisted at once rather than with the next save.
		save();
	}

	/**
	 * The locations of the projects in the projects folder (folders holding a project database).
	 */
	public ArrayList getProjects() {
		ArrayList locations = new ArrayList();
		File[] folders = ProjectSettings.getProjectsFolder().listFiles(new FileFilter() {
			public boolean accept(File f) {
				return f.isDirectory() && new File(f, ProjectSettings.DATABASE_FILE).exists();
			}
		});
		// listFiles gives null when the projects folder is missing or unreadable; the list is then
		// empty.
		if (folders != null) {
			// listFiles returns no defined order; sorting gives a stable list ordered by path.
			Arrays.sort(folders);
			for (int i = 0; i < folders.length; i++) {
				locations.add(folders[i].getPath());
			}
		}
		return locations;
	}

	public boolean isDisplaySuccess() {
		return getBoolean(DISPLAY_SUCCESS_KEY, true);
	}

	public void setDisplaySuccess(boolean display) {
		setBoolean(DISPLAY_SUCCESS_KEY, display);
	}

	/**
	 * Logs the user remembered in the preferences in (the administrator, with the empty password,
	 * when none is), then reads the user's preferences.
	 */
	@Override
	protected synchronized void loadStorage() throws ConfigurationException {
		// Preferences of the previous user are dropped before anyone is logged in.
		appPreferences.CleanupAll();
		onInitialized();
		// The remembered login may not log anyone in; only then is the administrator tried.
		if (AbstractApplication.GetUserProfile() == null) {
			storage.setProjectOwner(DEFAULT_ADMIN_NAME, EMPTY_PASSWORD_MD5);
		}
		// Still no user after the fallback: opening fails rather than running without a user.
		if (AbstractApplication.GetUserProfile() == null) {
			throw new ConfigurationException("No user can be logged in to " + applicationFolder);
		}
		readPreferences();
	}

	private void readPreferences() {
		invalidateCaches();
		AbstractProject.readApplicationSettings(storage, new ProjectDataAccess() {
			@Override
			public void execute() throws SQLite.Exception {
				insert(SqlQueries.selectGlobalPreferencesForCurrentUser(), appPreferences);
			}

			@Override
			public String getTitle() {
				return "GlobalPrefsReader";
			}
		});
	}

	@Override
	public void onInitialized() {
		Preferences prefs = Preferences.userNodeForPackage(ApplicationStorage.class);
		String login = prefs.get(PREF_LAST_USER_NAME, null);
		String password = prefs.get(PREF_LAST_USER_PASSWORD, null);
		if (login != null && password != null) {
			storage.setProjectOwner(login, password);
		} else {
			// no login stored: the program's one user, the administrator (the update tracker and
			// the window title name the user)
			AbstractApplication.SetUser(UserProfile.GetAdministratorDefault());
			AbstractApplication.SetUserAccessGroup(AccessGroup.GetAdminDefault());
		}
	}

	/**
	 * Switches to another user (when the user still exists) and reads the user's preferences.
	 */
	@Override
	public boolean isUserAllowed(UserProfile user) {
		if (AbstractApplication.GetUserProfile() == null) {
			return false;
		}
		try {
			if (!storage.isProjectPresent(user.GetUserName())) {
				return false;
			}
		} catch (ConfigurationException e) {
			AbstractApplication.log(Level.SEVERE, "Failed to change user: " + e.getMessage());
			return false;
		}
		// The old user's preferences are dropped first, so the new user's set starts empty.
		appPreferences.CleanupAll();
		AbstractApplication.SetUser(user);
		AbstractApplication.SetUserAccessGroup(AbstractApplication.GetAccessGroup(user.GetAccessGroupLevelId()));
		readPreferences();
		return true;
	}

	/**
	 * Stores the preferences (the framework's "keep the settings" call).
	 */
	@Override
	public boolean hasLicense() {
		save();
		return true;
	}

	@Override
	public void onStorageClosed() {
		// Clears the singleton only when it is this instance, so closing a replaced storage keeps
		// the newer one.
		if (instance == this) {
			instance = null;
		}
	}

	/** The link manager keeps no data files of its own in the application database. */
	@Override
	public ArrayList getDataFiles() {
		// A new list on each call, so callers may change it.
		return new ArrayList();
	}

	/** The link manager keeps no exclusion files in the application database. */
	@Override
	public ArrayList getExclusionFiles() {
		return new ArrayList();
	}

	/** The link manager keeps no data filters in the application database. */
	@Override
	public ArrayList getDataFilters(int projectId) {
		return new ArrayList();
	}

	@Override
	public boolean isServerDatabase() {
		return getStateFlag();
	}

	@Override
	public ServerAccessData getServerAccessData(String userName, String password) throws ConfigurationException {
		return storage.getAccessData(userName, password);
	}

	/**
	 * A copied project database takes the project's stored data only: nothing to remove.
	 */
	@Override
	public void addReportFile(File file) {
		AbstractApplication.log(Level.FINE, "Project file added: " + file);
	}

	@Override
	protected boolean isServerRegistered() {
		if (LicenseManager.isServerLicense()) {
			LicenseManager.setServerLicenseLoaded(true);
			return true;
		}
		return false;
	}

	/**
	 * A restored backup brings the rank program's per-project lists (local settings, AdWords
	 * settings, keyword categories); the link manager's projects hold their data in their own
	 * database, so they are only logged.
	 */
	@Override
	public void onProjectUpdatesLoaded(ArrayList updates) {
		logIgnored("project updates", updates);
	}

	@Override
	public void onSchedulesChanged(ArrayList list) {
		logIgnored("schedules", list);
	}

	@Override
	public void onDataReset() {
		invalidateCaches();
	}

	@Override
	public void onScheduleSaved(ArrayList schedules, int type) {
		logIgnored("saved schedules", schedules);
	}

	private static void logIgnored(String what, ArrayList list) {
		// A null or empty list logs nothing.
		if (list != null && !list.isEmpty()) {
			AbstractApplication.log(Level.FINE, "The link manager keeps no restored " + what + " (" + list.size() + ")");
		}
	}
}
