package com.evdevel.project;

import com.evdevel.ProjectSnapshot;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.ReportSettings;
import com.evdevel.data.ProjectList;
import com.evdevel.db.ApplicationDatabase;
import com.evdevel.db.FileContentDatabase;
import com.evdevel.db.ProjectDatabase3;
import com.evdevel.db.RemoteDatabase;
import com.evdevel.db.ServerSession;
import com.evdevel.db.SqlQueries;
import com.evdevel.db.schema.DbSchemaUpgradeTool;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.resultset.ProjectListElement;
import com.evdevel.settings2.ScheduleTemplate;
import com.evdevel.userlogger.UserLogger;
import com.evdevel.util.ConfigurationListener;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ServerAccessData;
import com.evdevel.util.UserProfile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

public abstract class ProjectManager extends ReportSettings{

	/**
	 * Initializes the application storage and upgrades its database schema
	 * when needed, retrying after each upgrade. No upgrade is done in server mode.
	 *
	 * @param appSettings - app settings
	 * @param readOnly - open for read
	 * @throws ConfigurationException
	 */
	protected void loadWithUpgrade(String appSettings, ConfigurationListener cfgListener, boolean readOnly)
			throws ConfigurationException {

		boolean retry;
		
		// Loops while an upgrade reports that storage must be opened again, so each upgrade step
		// is followed by a fresh init and check.
		do {
	
			try 
			{
				initStorage(appSettings, cfgListener, readOnly);
				if (getStateFlag())
					return;
				DbSchemaUpgradeTool upgradeTool = storage.getUpgradeTool();
				if (upgradeTool != null && upgradeTool.needsUpgrade())
				{
					// Storage is closed before upgrading, so the upgrade runs on files that are
					// not held open.
					storage.close();
					retry= upgradeDatabase(upgradeTool, appSettings + File.separator, appSettings + File.separator + "tmp" + File.separator );
		
				} else retry = false;
		
			} catch (ConfigurationException e) {
				// Status 3 is rethrown at once with no logging or dialog; other statuses are
				// reported, then rethrown.
				if (e.GetStatus() == 3)
					throw e;
				
				// A connected storage is reported as an unsupported format regardless of status,
				// ahead of the status 2 and 4 checks.
				if (storage != null && storage.isConnected()) {
					AbstractApplication.log(Level.INFO, LocalizedStrings.format(AbstractApplication.getResourceBundle(),
								"Unsupported database file format.", e.getMessage()));
	
					if (AbstractApplication.ShowUI()) {
						JOptionPane.showMessageDialog(null, LocalizedStrings.format(AbstractApplication.getResourceBundle(), "app.cannot.convert", e.getMessage()),
									LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "error"), JOptionPane.ERROR_MESSAGE);
					}
	
				} else if (e.GetStatus() == 2) {
					AbstractApplication.log(Level.INFO, LocalizedStrings.format(AbstractApplication.getResourceBundle(),
								"Unsupported application preferences database file format.", e.getMessage()));
	
					if (AbstractApplication.ShowUI()) {
						JOptionPane.showMessageDialog(null, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "cannot.load.newer.app.db"),
									LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "error"), JOptionPane.ERROR_MESSAGE);
					}
	
				} else if (e.GetStatus() == 4) {
					AbstractApplication.log(Level.INFO, LocalizedStrings.format(AbstractApplication.getResourceBundle(),
								"Failed to connect to the AWR server ", e.getMessage()));
	
					if (AbstractApplication.ShowUI()) {
						JOptionPane.showMessageDialog(null, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "cannot.connect.to.awrserver"),
										LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "error"), JOptionPane.ERROR_MESSAGE);
									
					}
				}
	
				throw e;
			}
			
		} while (retry);
	}

	public ApplicationDatabase getAppStorage() {
		return storage;
	}


	protected void initStorage(	String appSettings, ConfigurationListener cfgListener, boolean readOnly) throws ConfigurationException {
		// In server mode there is no local folder, and storage comes from the server session
		// instead of the file database.
		applicationFolder = getStateFlag() == false ? appSettings : null;

		// Caches are cleared before the storage is swapped, so nothing cached from the previous
		// storage survives.
		invalidateCaches();

		// The running program's own application database, when it is the one asked for, is shared: a
		// new instance would close it under the program; another folder's (a backup's) opens beside it
		ApplicationDatabase running = AbstractApplication.GetApplicationStorage() == null ? null
				: AbstractApplication.GetApplicationStorage().getStorage();
		boolean runningOpen = getStateFlag() == false && running != null && running.isOpen();
		sharedStorage = runningOpen && new File(running.getFilePath()).equals(new File(appSettings, "application.db"));
		storage = getStateFlag() == false ? (sharedStorage ? running : (ApplicationDatabase) (runningOpen
				? FileContentDatabase.open(applicationFolder) : FileContentDatabase.getInstance(applicationFolder)))
				: ServerSession.getInstance();

		storage.setSettings(cfgListener);

		if (!storage.isOpen()) {
			storage.connect(readOnly);
			AbstractApplication.log(Level.FINEST, "Application storage initialized.");
		}

		// Preferences are loaded only once per storage; a storage that is already configured keeps
		// its loaded state.
		if (!storage.isConfigured()) {
			loadStorage();
			AbstractApplication.log(Level.FINEST, "Application storage loaded.");
		}
	}



	/**
	 * Local folder name constructor.
	 *
	 */
	/** True while the storage is the running program's application database, which stays open. */
	private boolean sharedStorage;

	protected ProjectManager(String folderName) throws ConfigurationException {
		super(folderName);
	}

	@Override
	public ServerAccessData getServerAccessData(String serviceName, String host) {
		return null;
	}
	

	/**
	 * Check if user has credentials to use the software.
	 *
	 * @param userProfile
	 * @return boolean
	 */
	@Override
	public boolean isUserAllowed(UserProfile userProfile) {
		return false;
	}

	/**
	 * Read preferences and initialize db connection.
	 */
	@Override
	protected void loadStorage() {
		onInitialized();
	}

	@Override
	public void onInitialized() {

		if (AbstractApplication.IsInServerMode())
			return;

		UserProfile up = AbstractApplication.GetUserProfile();
		if (up != null) {
			// A logged-in profile wins; otherwise the last user stored in preferences is used,
			// defaulting to Administrator with an empty password hash.
			storage.setProjectOwner(up.GetUserName(), up.GetEncPassword());
		} else {
			Preferences appPrefs = Preferences.userNodeForPackage(getPreferencesClass());
			String last_user_name = appPrefs.get("LastUserName", "Administrator");
			String last_user_pass = appPrefs.get("LastUserPassword", EMPTY_PASSWORD_MD5);

			storage.setProjectOwner(last_user_name, last_user_pass);
		}

		ProjectDataAccess dbAccess = new ProjectDataAccess() {

			@Override
			public void execute() throws SQLite.Exception {
				// Failing to read global preferences is ignored, leaving the current preferences
				// in place.
				try {
					insert(SqlQueries.selectGlobalPreferencesForCurrentUser(), appPreferences);
				} catch (SQLite.Exception e) {	
					// ignored
				}
			}

			@Override
			public String getTitle() {
				return "GlobalPrefsReader";
			}
		};

		AbstractProject.readApplicationSettings(storage, dbAccess);
	}

	protected abstract Class getPreferencesClass();

	public boolean isMigrationNeeded() {
		return false;
	}
	

	/**
	 * Creates the object used for project information.
	 *
	 * @param projectId
	 * @param connection
	 * @param project
	 * @param loadData
	 * @return the object used for project information
	 */
	/**
	 * The links of the project (its snapshot) read from the given project database.
	 */
	public abstract ProjectSnapshot getProjectLinks(int projectId, ProjectDatabase3 db, boolean keepCurrentContext,
			ProjectInformation projectInformation, int flags);

	public abstract ProjectInformation createInformation(int projectId, ProjectDatabase3 connection, AbstractProject project,
			int loadData, ProjectInformation info) throws ConfigurationException;

	/**
	 * Open an existing project database connection.
	 * The project name is set before it returns. 
	 *
 	 * @param projectName
	 * @param folderPath
	 * @param readOnly
	 * @return the project storage used for reading project data
	 * @throws ConfigurationException
	 */
	public ProjectStorage2 openProjectDatabase(String projectName, String folderPath, boolean readOnly)
			throws ConfigurationException {
		
		// Reuses the single ProjectStorage2, so any project it held before is closed here.
		ProjectStorage2 storage = ProjectStorage2.getInstance(folderPath, readOnly);

		try {
			storage.open(projectName);
		} catch (ConfigurationException e) {

			if (e.GetStatus() == 3) {
				storage.execute();
			}
			else if (storage.isLocked()) {
				AbstractApplication.log(Level.INFO, LocalizedStrings.format(AbstractApplication.getResourceBundle(),
							"Unsupported database file format.", e.getMessage()));
			}
			else if (e.GetStatus() == 2) {
				storage.execute();

				AbstractApplication.log(Level.INFO, LocalizedStrings.format(AbstractApplication.getResourceBundle(),
							"Unsupported project preferences database file format.", e.getMessage()));
			}

			throw e;
		}
		finally {
			
			// Runs on success and failure alike and clears pending upgrade work on the application
			// storage, not on the project storage.
			if (!getStateFlag()) {
				
				DbSchemaUpgradeTool upgradeTool = this.storage.getUpgradeTool();
				if(upgradeTool != null && upgradeTool.needsUpgrade()) {
					upgradeTool.clearAll();
				}
			}
		}

		return storage;
	}

	/**
	 * Load project information from a DB file.
	 *
	 * @param projectName
	 * @param currentInfo default = null
	 * @return the object used for project information
	 */
	public ProjectInformation loadInformation(String projectName, AbstractProject p, int loadData, ProjectInformation currentInfo) 
			throws IOException, ConfigurationException {

		// Names are trimmed before checking; null or blank names are rejected.
		if (projectName == null || (projectName = projectName.trim()).length() == 0)
			throw new ConfigurationException("Project name is invalid: [" + projectName + "]");
		
		// old information with a different project DB version is returned as is
		if(currentInfo != null && currentInfo.HasDBVersionChanged()) {
			return currentInfo;
		}
		
		// ////
		// if the same project is requested and already open, don't reopen it,
		// just grab another reference from that connection (see later)
		// ////
		if (p != null && projectName.equals(p.getProjectName())) {

			if (currentInfo != null) {

				// Returns the cached info when the requested part is already loaded; 0 always
				// returns it, and 5 or unknown values always reload.
				switch (loadData) {

				case 0:
					return currentInfo;

				case 1:
					if (currentInfo.IsInputLoaded()) {
						return currentInfo;
					}
					break;

				case 2:
					if (currentInfo.IsReportLoaded()) {
						return currentInfo;
					}
					break;

				case 3:
					if (currentInfo.IsTriggerLoaded()) {
						return currentInfo;
					}
					break;

				case 4:
					if (currentInfo.IsExportLoaded()) {
						return currentInfo;
					}
					break;

				case 6:
					if (currentInfo.IsNotesLoaded()) {
						return currentInfo;
					}
					break;

				case 7:
					if (currentInfo.IsLogLoaded()) {
						return currentInfo;
					}
					break;

				case 8:
					if (currentInfo.IsSchedulerLoded()) {
						return currentInfo;
					}
					break;

				default:
					break;
				}
			}

			// The already open project reuses its own connection instead of opening the file
			// again.
			return createInformation(p.GetID(), p.GetProjectStorage().getDatabase(), p,
					loadData, currentInfo);

		} else {

			String folderPath = AbstractApplication.GetBaseLocation();

			// ////
			// open the storage and create project information object;
			// the storage is closed even on error
			// ///

			ProjectStorage2 storage = null;
			ProjectInformation pi = null;

			if (currentInfo != null) {

				switch (loadData) {

				case 0:
					return currentInfo;

				case 1:
					if (currentInfo.IsInputLoaded()) {
						return currentInfo;
					}
					break;

				case 2:
					if (currentInfo.IsReportLoaded()) {
						return currentInfo;
					}
					break;

				case 3:
					if (currentInfo.IsTriggerLoaded()) {
						return currentInfo;
					}
					break;

				case 4:
					if (currentInfo.IsExportLoaded()) {
						return currentInfo;
					}
					break;

				case 6:
					if (currentInfo.IsNotesLoaded()) {
						return currentInfo;
					}
					break;

				case 7:
					if (currentInfo.IsLogLoaded()) {
						return currentInfo;
					}
					break;

				case 8:
					if (currentInfo.IsSchedulerLoded()) {
						return currentInfo;
					}
					break;

				default:
					break;
				}
			}

			try {

				// get the storage
				storage = openProjectDatabase(projectName, folderPath, true);

				// retrieve the project pid
				ProjectResultSet projectRegistry = getProjects(null);
				int projectId = projectRegistry.GetProjectId(projectName);

				// create the object and load project information
				pi = createInformation(projectId, storage.getStorage(), p, loadData, currentInfo);
			} catch (ConfigurationException e) {
				throw e;
			} finally {
				if (storage != null) {
					storage.execute();
				}
			}

			return pi;
		}
	}
	
	public ProjectInformation loadProject(String projectName) throws IOException, ConfigurationException {

		return loadInformation(projectName, null, 0, null);
	}
	
	
	/**
	 * @param project 
	 * @return a list of schedulers for a project or null if the project is null
	 */
	public ArrayList getProjectSchedulers(AbstractProject project) {
		
		if(project == null) {
			return null;
		}
		
		ArrayList schedulers = new ArrayList();
		AbstractApplication.LoadProjectSchedulers(schedulers, project.GetID(), false, this);
		return schedulers;
	}
		
	public ArrayList getSchedulersForProject(int projectId, HashtableResultSet table) {
			
		ArrayList schedulers = new ArrayList();
		AbstractApplication.LoadProjectSchedulers(schedulers, projectId, false, this, table);
		return schedulers;
	}

	/**
	 * Get the schedulers of a project together with the unassigned schedulers.
	 * 
	 * @param projectId
	 * @return
	 */
	protected ArrayList getSchedulers(int projectId) {
		
		return findSchedulers(projectId, null);
	}
	
	protected ArrayList findSchedulers(int projectId, HashtableResultSet table) {
		
		ArrayList allSchedulers = new ArrayList();
		// Loads all schedulers, then keeps unassigned ones plus those whose project list contains
		// this project.
		AbstractApplication.LoadProjectSchedulers(allSchedulers, -1, true, this, table);

		ArrayList schedulers = null;

		for (Iterator it = allSchedulers.iterator(); it.hasNext();) {

			ScheduleTemplate scheduler = (ScheduleTemplate)it.next();

			// unassigned schedulers are always included
			if (scheduler.isUnassigned()) {
				if (schedulers == null) {
					schedulers = new ArrayList();
				}
				schedulers.add(scheduler);

				continue;
			}

			ProjectList projectList = getProjectListById(scheduler.getProjectListId());
			// Schedulers pointing at a missing project list are skipped.
			if (projectList == null ) {
				continue;
			}

			boolean found = false;
			// The found flag is never set, so a list naming the project twice adds the scheduler
			// twice.
			for (Iterator it2 = projectList.GetProjects().iterator(); it2.hasNext() && !found;) {
				ProjectListElement project = (ProjectListElement) it2.next();

				if (project.GetProjectInformation().GetProjectId() == projectId) {

					if (schedulers == null) {
						schedulers = new ArrayList();
					}
					schedulers.add(scheduler);
				}
			}
		}

		// Returns null, not an empty list, when nothing matches.
		return schedulers;
	}

	/**
	 * The information of every project in the repository.
	 */
	public ArrayList getAllProjects() {
		ArrayList projects = new ArrayList();
		ProjectResultSet set = getProjects(null);
		if (set == null) {
			return projects;
		}
		for (Iterator i = set.GetProjectsIds().iterator(); i.hasNext();) {
			ProjectInformation info = set.GetProjectInfo((Integer) i.next());
			if (info != null) {
				projects.add(info);
			}
		}
		return projects;
	}

	/**
	 * The projects of the list the user logged in may access.
	 */
	public ArrayList filterProjects(ArrayList projects) {
		ArrayList accessible = getAccessibleProjectNames();
		ArrayList result = new ArrayList();
		if (projects == null || accessible == null) {
			return result;
		}
		for (Iterator i = projects.iterator(); i.hasNext();) {
			ProjectInformation info = (ProjectInformation) i.next();
			if (accessible.contains(info.GetProjectName())) {
				result.add(info);
			}
		}
		return result;
	}

	/**
	 * The name of the project open now, null when none is.
	 */
	public String getCurrentProjectName() {
		AbstractProject current = AbstractApplication.GetCurrentProject();
		return current == null ? null : current.getProjectName();
	}

	public void setProfile(ConfigurationListener cfgListener) {
		storage.setSettings(cfgListener);
	}

	protected boolean isStale() {
		return false;
	}
	
	public void reportError(ConfigurationException e) {
		
		// In server mode the storage is assumed to be a RemoteDatabase.
		if(getStateFlag() && storage != null) {
			((RemoteDatabase)storage).reportConfigError(e);
		}
	}
	
	public void loadProjectLogNotes(ProjectInformation pi) {
		
		String projectName = pi.GetProjectName();
		
		ArrayList accessibleProjects = getAccessibleProjectNames();

		// Log notes are loaded only for projects the user can access; errors are logged and the
		// info is left unchanged.
		if (accessibleProjects != null && accessibleProjects.contains(projectName)) {
			// Updates the log with all events and notes from the log file.
			UserLogger logger = UserLogger.getInstance();

			try {

				pi.SetLoggerEvents(logger.findLogs(projectName));

			} catch (Exception e) {
				AbstractApplication.log(Level.INFO, "Could not load project log notes: " + e.getMessage(), e);
			}
		}
	}
	
	@Override
	public synchronized void execute() {
		
		// Storage is flushed before the base shutdown runs, so pending changes are written first.
		save();
		
		if (sharedStorage) {
			onStorageClosed();
		} else {
			super.execute();
		}
	}
}
