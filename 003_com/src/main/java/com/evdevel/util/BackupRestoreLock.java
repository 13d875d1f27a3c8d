package com.evdevel.util;

import java.util.HashSet;

/**
 * Keeps two backups or restores of one project from running at the same time. Each lock object
 * is made for one project name; acquire fails while another lock holds that name, and release
 * frees the name only when this object holds it, so it is safe to call from a finally block after
 * acquire failed.
 */
public class BackupRestoreLock {

	/**
	 * Static, so it covers every lock object in the JVM; names are compared with equals.
	 */
	private static final HashSet lockedProjects = new HashSet();

	private final String projectName;

	private boolean acquired;

	public BackupRestoreLock(String projectName) {
		this.projectName = projectName;
	}

	/**
	 * @throws ProjectBackupRestoreLockException when a backup or restore of the project is running
	 */
	public void acquire() throws ProjectBackupRestoreLockException {
		synchronized (lockedProjects) {
			// A second acquire on the same object does nothing, so one release frees the name.
			if (acquired) {
				return;
			}
			// False from add means another lock object holds this name.
			if (!lockedProjects.add(projectName)) {
				throw new ProjectBackupRestoreLockException(projectName);
			}
			acquired = true;
		}
	}

	public void release() {
		synchronized (lockedProjects) {
			if (acquired) {
				lockedProjects.remove(projectName);
				acquired = false;
			}
		}
	}
}
