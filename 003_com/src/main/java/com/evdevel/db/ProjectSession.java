package com.evdevel.db;

/**
 * The project database opened from the local data folder. One is open at a time: each open
 * closes the previous one, and isInitialized() reads false until the new one is built.
 */
public class ProjectSession extends LocalProjectDb {

	private static ProjectSession instance;
	private static boolean initialized = false;
	private static final Object instanceLock = new Object();

	/**
	 * @param projectName the project's folder
	 * @param fileName the database file in it (project.db)
	 * @param baseDirectory the data folder, ending with a separator
	 */
	public static ProjectSession open(String projectName, String fileName, String baseDirectory) {
		synchronized (instanceLock) {
			// Cleared first, so a constructor that throws leaves it false even though instance
			// still refers to the session just closed.
			initialized = false;
			if (instance != null) {
				// Closed before the next one is built, so two sessions are never open at the same
				// time.
				instance.close();
			}
			instance = new ProjectSession(projectName, fileName, baseDirectory);
			initialized = true;
			return instance;
		}
	}

	public static boolean isInitialized() {
		// Takes the same lock as open(), so a caller waits for a running open. False is seen only
		// before the first open or after an open whose constructor threw.
		synchronized (instanceLock) {
			return initialized;
		}
	}

	private ProjectSession(String projectName, String fileName, String baseDirectory) {
		super(projectName, fileName, baseDirectory);
	}
}
