package com.evdevel.linkmanager.project;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.ProjectSnapshot;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.db.ProjectDatabase3;
import com.evdevel.linkmanager.ApplicationStorage;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectInformation;
import com.evdevel.project.ProjectManager;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.Level;

/**
 * The application storage of another link manager data folder (AbstractApplication's external
 * storage: the project manager and the update estimates read the projects of a folder through
 * it), as the rank program's project loader does for its folders. The link manager keeps no data
 * of its own in the application database besides the framework's, so the hooks for the rank
 * program's extra lists have nothing to read or write.
 */
public class ProjectLoader extends ProjectManager {

	/**
	 * One loader at a time; load() moves it to another folder.
	 */
	private static ProjectLoader instance;

	private ProjectLoader(String folder) throws ConfigurationException {
		super(folder);
	}

	/**
	 * Opens the application database of a data folder, or reuses the one open for it.
	 */
	public static synchronized ProjectLoader load(String folder) throws ConfigurationException {
		// True when the state flag differs from whether remote database access is on.
		boolean changed = getStateFlag() != AbstractApplication.IsRemoteDatabaseAccess();
		if (instance == null) {
			instance = new ProjectLoader(folder);
			instance.loadWithUpgrade(folder, null, false);
		} else if (changed || getStateFlag() || applicationFolder == null || !applicationFolder.equals(folder)) {
			instance.save();
			if (changed) {
				setStateFlag(AbstractApplication.IsRemoteDatabaseAccess());
			}
			instance.loadWithUpgrade(folder, null, false);
		}
		return instance;
	}

	@Override
	public void onStorageClosed() {
		// Only the current loader clears it, so an older one closing keeps a newer one.
		if (instance == this) {
			instance = null;
		}
	}

	/**
	 * A link manager project brings no extra linked data (trigger or export templates).
	 */
	@Override
	public ProjectSnapshot getProjectLinks(int projectId, ProjectDatabase3 db, boolean keepCurrentContext,
			ProjectInformation projectInformation, int flags) {
		// Null: nothing to carry along with the project.
		return null;
	}

	/**
	 * The project's registry entry (id and name).
	 */
	@Override
	public ProjectInformation createInformation(int projectId, ProjectDatabase3 db, AbstractProject project,
			int infoToLoad, ProjectInformation data) throws ConfigurationException {
		// Data given is returned unchanged.
		if (data != null) {
			return data;
		}
		ProjectInformation info = new ProjectInformation(getProjects((DatabaseAccess) null).GetProjectName(projectId));
		info.SetProjectId(projectId);
		return info;
	}

	@Override
	public boolean hasLicense() {
		// Saves each time it is asked; the answer is always true.
		save();
		return true;
	}

	@Override
	public boolean isServerDatabase() {
		return false;
	}

	@Override
	protected boolean isServerRegistered() {
		return com.evdevel.LicenseManager.isServerLicenseLoaded();
	}

	@Override
	protected Class getPreferencesClass() {
		return ApplicationStorage.class; // the preferences node of the program's package
	}

	/** The link manager keeps no data files in the application database. */
	@Override
	public ArrayList getDataFiles() {
		return new ArrayList();
	}

	/** The link manager keeps no exclusion files in the application database. */
	@Override
	public ArrayList getExclusionFiles() {
		return new ArrayList();
	}

	/** The link manager keeps no data filters in the application database. */
	@Override
	public ArrayList getDataFilters(int id) {
		return new ArrayList();
	}

	@Override
	public void onProjectUpdatesLoaded(ArrayList updates) {
		logIgnored("project updates", updates);
	}

	@Override
	public void onSchedulesChanged(ArrayList list) {
		logIgnored("schedules", list);
	}

	@Override
	public void onScheduleSaved(ArrayList schedules, int id) {
		logIgnored("saved schedules", schedules);
	}

	@Override
	public void onDataReset() {
		// Cached values go after a data reset.
		invalidateCaches();
	}

	@Override
	public void addReportFile(File file) {
		AbstractApplication.log(Level.FINE, "Project file added: " + file);
	}

	private static void logIgnored(String what, ArrayList list) {
		// Empty or null lists are not logged.
		if (list != null && !list.isEmpty()) {
			AbstractApplication.log(Level.FINE, "The link manager keeps no restored " + what + " (" + list.size() + ")");
		}
	}
}
