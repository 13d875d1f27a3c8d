/*
 * Declares the application database contract: it adds project, file, version, backup and flag
 * operations to the members inherited from SettingsHolder and FileStore. Lists come back as raw
 * ArrayList, so callers must cast each element themselves.
 */
package com.evdevel.db;

import java.io.IOException;

import com.evdevel.ConfigurationException;
import com.evdevel.awrserver.db.DeleteProjectStatus;
import com.evdevel.awrserver.db.FileContentResult;
import com.evdevel.awrserver.db.RenameProjectStatus;
import com.evdevel.util.ServerAccessData;
import com.evdevel.util.TransferListener;

import java.util.ArrayList;

public interface ApplicationDatabase extends SettingsHolder, FileStore {
	
	/**
	 * Interface fields are implicitly public, static and final, so this name is one shared
	 * constant for every implementation.
	 */
	static final String DB_FILE_NAME = "application.db";

	boolean isConfigured();

	ServerAccessData getAccessData(String username, String password) throws ConfigurationException;

	boolean isProjectPresent(String project) throws ConfigurationException;

	void reset();

	void setProjectOwner(String project, String owner);

	boolean isReady2();
	boolean isEmpty();
	
	ArrayList listProjects();

	ArrayList listFiles(String project);

	FileContentResult getFileContent(String project, String file);

	ArrayList listVersions(String project);

	ArrayList listBackups(String project);

	FileContentResult getStatus(String project);

	boolean addProject(String project, String owner, TransferListener transferListener, String checksum);

	boolean addFile(String project, String filename, String filePath, int temporaryFolder);

	boolean hasFlag(String project, int flag);

	boolean checkProject(String project, String originalProjectName, int backupCounter);

	void setFlag(String project, int flag);

	/**
	 * Overloads the two-argument getFileContent with a single string argument in place of separate
	 * project and file arguments.
	 */
	FileContentResult getFileContent(String projectFile);

	DeleteProjectStatus deleteProject(String project);

	ArrayList listAllProjects(boolean allowEmpty);

	RenameProjectStatus renameProject(String oldName, String newName,
			boolean duplicate);

	/**
	 * Only getSize declares the SQLite library's checked exception here, so its callers must catch
	 * or rethrow it.
	 */
	int getSize(String filename) throws SQLite.Exception;

	long getTimestamp(String filename);

	void removeEntry(String keep);

	void clearEntry(String filename) throws IOException;
	

}
