/*
 * A checked exception with an optional message and no other state.
 */
package com.evdevel.util;

public class ProjectBackupRestoreLockException extends Exception {

	public ProjectBackupRestoreLockException() {
		super();
	}
	
	public ProjectBackupRestoreLockException(String msg) {
		super(msg);
	}
	
}
