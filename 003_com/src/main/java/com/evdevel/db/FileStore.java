/*
 * Declares paired lock, unlock and is-locked operations for update files and for backup files,
 * plus a filter over a list of file names; lock and unlock may throw IOException.
 */
package com.evdevel.db;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public interface FileStore {

	void lockUpdateFile(String table) throws FileNotFoundException, IOException;

	boolean isUpdateFileLocked(String file);

	ArrayList filterNames(ArrayList files);

	void unlockUpdateFile(String file) throws IOException;

	void lockBackupFile(String file) throws FileNotFoundException, IOException;

	boolean isBackupFileLocked(String file);

	void unlockBackupFile(String file) throws IOException;

}
