/*
 * Holds a single shared handle on a project database. getInstance reuses one instance, closing any
 * database it already held and resetting the profile name and read-only mode. open then connects
 * to the named project only when the name differs, no database is held, or the held one needs
 * reopening. The project and profile names are static, so each caller sees the values set last.
 * execute closes the database if it is still open.
 */
package com.evdevel.project;

import com.evdevel.ConfigurationException;
import com.evdevel.StatefulTask;
import com.evdevel.db.ProjectDatabase;
import com.evdevel.db.ProjectDatabase3;
import com.evdevel.db.ProjectSession;

public class ProjectStorage2 extends StatefulTask {

	protected static String projectName;
	protected static ProjectStorage2 instance;
	private ProjectDatabase3 storage;
	private static String profileName;
	private boolean readOnly;

	public static ProjectStorage2 getInstance(String profileName, boolean readOnly) {

		if (instance == null) {
			instance = new ProjectStorage2(profileName, readOnly);

		} else {
			if (instance.storage != null) {
				instance.storage.close();
			}

			instance.storage = null;

			ProjectStorage2.profileName = profileName;
			instance.readOnly = readOnly;
		}

		return instance;
	}

	private ProjectStorage2(String profileName, boolean readOnly) {

		ProjectStorage2.profileName = profileName;
		this.readOnly = readOnly;

	}

	public void open(String projectName) throws ConfigurationException {

		// compareTo returning 0 means the same name, so a repeated open of an unchanged, usable
		// database does nothing.
		if(ProjectStorage2.projectName == null || ProjectStorage2.projectName.compareTo(projectName) != 0 
				|| storage == null || storage.needsReopen())
			instance.openStorage(projectName);

	}

	/**
	 * Open project database
	 * @throws ConfigurationException 
	 */
	protected void openStorage(String projectName) throws ConfigurationException {

		ProjectStorage2.projectName = projectName;

		if (storage != null) {
			storage.close();
		}

		// With the state flag false, a session is opened on the profile's project.db. Otherwise
		// the project database is fetched in the stored read-only mode. Either one is connected
		// writable when it is not yet open.
		storage = !getStateFlag() ? ProjectSession.open(ProjectStorage2.projectName, "project.db", profileName)
				: ProjectDatabase.getProjectDatabase(ProjectStorage2.projectName, readOnly);

		if (!storage.isOpen()) {
			storage.connect(false);
		}

	}

	/**
	 * Check if storage is closed OR opened for read-only.
	 */
	public boolean isDirty() {

		// No instance or no database counts as dirty, just like a read-only database.
		if (instance == null || instance.storage == null) {
			return true;
		}

		return instance.storage.isReadOnly();
	}
	
	public boolean isLocked() {

		if (instance == null || instance.storage == null) {
			return true;
		}

		return instance.storage.isConnected();
	}

	@Override
	public synchronized void execute() {

		if (!storage.isOpen()) {
			return;
		}

		storage.close();
	}
	
	public ProjectDatabase3 getStorage() {

		return storage;
	}

}
