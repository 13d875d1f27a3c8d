/*
 * Checks that a BackupRestoreLock on a project name shuts out a second lock object on the same
 * name until the holder releases it, while other names stay free.
 */
package com.evdevel.util;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class BackupRestoreLockTest
{
	@Test
	void aProjectIsLockedUntilItsHolderReleasesIt() throws Exception
	{
		BackupRestoreLock backup = new BackupRestoreLock("shop");
		final BackupRestoreLock restore = new BackupRestoreLock("shop");
		Executable acquireAgain = new Executable()
		{
			public void execute() throws Throwable
			{
				restore.acquire();
			}
		};
		backup.acquire();
		// A different project name acquires without conflict, so locking is kept per name.
		new BackupRestoreLock("other").acquire();
		assertThrows(ProjectBackupRestoreLockException.class, acquireAgain);
		// the finally block of the refused job must not free the running one
		restore.release();
		// A release by the lock that never got the project leaves the holder's lock in place, so
		// acquiring still fails until the holder itself releases.
		assertThrows(ProjectBackupRestoreLockException.class, acquireAgain);
		backup.release();
		restore.acquire();
		restore.release();
	}
}
