/*
 * Manages the application-level SQLite database and the files kept beside it: it connects, creates
 * or checks the schema, holds an OS file lock on app.lock, and answers user, access-group and
 * project-id queries through ProjectDataAccess readers that
 * AbstractProject.readApplicationSettings runs. It also zips a project folder, the application
 * database and the styles folder into one backup. It restores such a zip through a temporary
 * folder keyed by project name and thread id, in this order: addFile unzips and migrates, hasFlag
 * checks the backup's age, checkProject copies the project in and restores its templates, and
 * setFlag deletes the temporary folder. Report styles live in a styles folder seeded from the
 * working directory's styles folder. The lock and filter methods act only between a successful
 * connect and the next close, since storage is set and cleared there.
 */
package com.evdevel.db;

import SQLite.Database;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.LicenseManager;
import com.evdevel.ProjectSnapshot;
import com.evdevel.ReportSettings;
import com.evdevel.awrserver.db.DeleteProjectStatus;
import com.evdevel.awrserver.db.FileContentResult;
import com.evdevel.awrserver.db.RenameProjectStatus;
import com.evdevel.db.schema.DbSchemaUpgradeTool;
import com.evdevel.db.schema.SchemaReader;
import com.evdevel.db.schema.SchemaDiff;
import com.evdevel.db.schema.SchemaSource;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectDataAccess;
import com.evdevel.project.ProjectInformation;
import com.evdevel.project.ProjectManager;
import com.evdevel.project.ProjectStorage2;
import com.evdevel.project.ProjectUpdater;
import com.evdevel.reports.ReportHtmlBuilder;
import com.evdevel.resultset.DoubleHashtableResultSet;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.ResultSet;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.util.AccessGroup;
import com.evdevel.util.CaseInsensitiveComparator;
import com.evdevel.util.ConfigurationListener;
import com.evdevel.util.FileUtils;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ServerAccessData;
import com.evdevel.util.TransferListener;
import com.evdevel.util.UserProfile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;

/**
 * Subclasses must supply onClosed, which close runs after every attempt to close, whether or not
 * the close succeeded.
 */
abstract class ApplicationPreferencesDatabase extends AbstractDatabase implements ApplicationDatabase
{
	/**
	 * Set by verifySchema only when the stored version is lower than the schema definition's
	 * version, and reported by isConfigured.
	 */
	protected boolean schemaUpgraded;
	/**
	 * Shared by all instances and set once through setSchemaChange; verifySchema throws when it is
	 * still null, and createTables and readAppVersion read their SQL from it.
	 */
	private static SchemaSource schemaDefinition;
	/**
	 * Static counters, so every instance adds to the same totals; logLockStats prints them when
	 * taking or releasing the lock fails.
	 */
	private static int lockAcquireCount2 = 0;
	private static int lockReleaseCount2 = 0;
	/**
	 * Base folder from the constructor; used for the database path, the app.lock file and the
	 * backup folder read by getStatus.
	 */
	private String dataFolder;
	/**
	 * Set at the end of a successful connect and cleared by close; while it is null the delegating
	 * lock methods do nothing and return false or null.
	 */
	private LocalLockManager storage;
	
	
	protected ApplicationPreferencesDatabase(String baseFolder) 
	{
		super(baseFolder);
		// dirty false marks the instance as not connected, which connect requires.
		this.fileName = "application.db";
		this.dirty = false;
		this.dataFolder = baseFolder;
	}
	@Override
	public String getFilePath() {
		// dataFolder is joined with no separator added, so it must already end in one; for example
		// "/app/data/" with no folderName gives "/app/data/application.db".
		return dataFolder + (folderName != null ? folderName + File.separator : "") + fileName;
	}
	@Override
	public synchronized void connect(boolean skipSchemaCheck) throws ConfigurationException 
	{
		// dirty is true only after a successful connect and until close, so a second connect is
		// refused instead of opening a second Database on the same file.
		if(dirty)
		{
			throw new ConfigurationException(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "error.app.db.in.use"));
		}
		AbstractApplication.log(Level.FINEST, "LIB version: " + Database.version());
		File f = new File(dataFolder);
		if(!f.exists()) {
			f.mkdirs();
		}
		this.database = new Database();
		try 
		{
			// Existence is tested before the open, since after openWithRecovery the file may exist
			// either way.
			boolean newDatabase = false;
			File dbFile = new File(dataFolder+"/"+fileName);
			if(!dbFile.exists()) {
				newDatabase = true;
			}
			openWithRecovery(dataFolder);
			AbstractApplication.log(Level.FINEST, "Connected to application preferences DB.");
			AbstractApplication.log(Level.FINEST, "DB version: " + this.database.dbversion());
			
			// A new file gets the full schema; an existing one is checked, and verifySchema may
			// prepare an upgrade tool for it.
			if(newDatabase) {
				createTables();
			}
			else {
				verifySchema(skipSchemaCheck);
			}
			AbstractApplication.log(Level.FINEST, "Application storage database schema checked.");
			// storage is taken and dirty set only after the schema step passes, so a failure
			// leaves the instance free to connect again.
			this.storage = LocalLockManager.getInstance(this);
			
			dirty = true;
		} catch (SQLite.Exception e) 
		{
			// locked becomes true only when the message is exactly this text, and such a failure
			// is logged at INFO rather than SEVERE; either way the SQLite exception is only logged
			// and a ConfigurationException with the generic message is thrown.
			this.locked = (e.getMessage().compareTo("file is encrypted or is not a database") == 0) ? true : false;
			AbstractApplication.log(locked ? Level.INFO : Level.SEVERE, 
					LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "error.app.db.cannot.init"), e);
			throw new ConfigurationException(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "error.app.db.cannot.init"));
		}
	}
	/**
	 * Writes, in order, the project folder without its .db and .db-journal files, then the
	 * database file, then the whole styles folder into one zip, and returns true on success.
	 * destinationFolder defaults to the application's backup folder, and sourceDBFolderPath, when
	 * given, is used as the full path of the database file. The listener gets onProgress with the
	 * total entry count first, onStart after the database is added, and onFinish at the end. Any
	 * exception is logged, the stream closed, the partial zip deleted and false returned.
	 */
	public boolean addProject(String projectName,
            String destinationFolder, TransferListener progressListener, String sourceDBFolderPath)
	{
		InputStream is = null; 
		ZipOutputStream os = null;

		if(destinationFolder == null) {
			destinationFolder = AbstractApplication.GetApplicationFolder()+File.separator+"backup";
		}
		File backupLocation = new File(destinationFolder);
		if(!backupLocation.exists()) {
			backupLocation.mkdirs();
		}
		String destinationFile = destinationFolder + File.separator + backupZipName(projectName);
		String projectFolder = AbstractApplication.GetApplicationFolder()+File.separator+"data"+File.separator+projectName;
		InputStream applicationDBis = null;
		String dbFile = (sourceDBFolderPath != null)  ? sourceDBFolderPath : AbstractApplication.GetApplicationFolder()+File.separator+"data"+File.separator+"application.db";
		// Prefixes passed with each folder to FileUtils.addDirectoryToZip: the data folder for
		// project files and the application folder for styles.
		String zipRemovedPath = AbstractApplication.GetApplicationFolder()+File.separator+"data"+File.separator;
		String zipRemovedPathStyle = AbstractApplication.GetApplicationFolder()+File.separator;
		String stylesFolder = AbstractApplication.GetApplicationFolder()+File.separator+"styles";
		String[] exclude = new String[] 
		        {".db", ".db-journal"};
		try 
		{
			if(progressListener != null)
			{
				// The count uses the same exclude list as the zipping below, and the added one
				// stands for the database file, which is zipped separately.
				int count = FileUtils.countFiles(new File(projectFolder), 0, exclude, null);
				count += FileUtils.countFiles(new File(stylesFolder), 0, null, null);
				progressListener.onProgress(count + 1);
			}
			os = new ZipOutputStream(new FileOutputStream(destinationFile));
			FileUtils.addDirectoryToZip(projectFolder, os,  zipRemovedPath, exclude, progressListener);
			File dbF = new File(dbFile);
			// The parent folder, made to end in a separator, is the prefix passed for the single
			// database entry.
			String s = dbF.getParent();
			if(!s.endsWith(File.separator))
				s = s+File.separator;
			FileUtils.addFileToZip(os, dbF, s);
			
			if(progressListener != null)
			{
				progressListener.onStart();
			}
			File stylesF = new File(stylesFolder);
			// The styles folder is created when missing so that addDirectoryToZip always has a
			// folder to walk.
			if(!stylesF.exists())
				stylesF.mkdirs();
			FileUtils.addDirectoryToZip(stylesFolder, os,  zipRemovedPathStyle, progressListener);
			if(progressListener != null)
			{
				progressListener.onFinish();
			}
		} 
		catch (Exception e) 
		{
			AbstractApplication.log(Level.INFO, "Failed to zip the project files while backuping project", e);
			// The stream is closed before the partial zip is deleted, and os is nulled so the
			// finally block does not close it a second time.
			try { if (os != null) os.close(); } catch (IOException closeFailed) { }
			os = null;
			new File(destinationFile).delete();
			return false;
		}
		finally
		{
			if (os != null) 
			{
				try 
				{
					os.close();

				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}
		return true;
	}
	/**
	 * Builds the zip name from the project name and today's Julian day number written twice around
	 * a literal "0"; for example project "Sales" on day 2460000 gives
	 * "Sales-2460000-0-2460000.zip". Two backups of one project on the same day get the same name,
	 * so the later one overwrites the earlier.
	 */
	public static String backupZipName(String pn)
	{
		JulianDay day = new JulianDay();
		String now = Integer.toString(day.GetJulianDay());
		return pn + "-" + now + "-"+ "0" + "-" + now + ".zip";
	}
	/**
	 * Returns the names, in their original case, of entries whose lowercased name ends in ".zip";
	 * folder defaults to the application's backup folder, and the list is empty when the folder is
	 * missing or not a directory.
	 */
	public ArrayList listVersions(String folder)
	{
		if(folder == null) {
			folder = AbstractApplication.GetApplicationFolder()+File.separator+"backup";
		}
		ArrayList versions = new ArrayList();

		File f = new File(folder);
		if(f.exists() && f.isDirectory()) {
			String[] entries = f.list();
			for(int i=0; i<entries.length; i++) {
				String entry = entries[i].toLowerCase();
				if(entry.endsWith(".zip")) {
					versions.add(entries[i]);
				}
			}
			return versions;
		}
		else {
			return versions;
		}
	}
	/**
	 * Gives <app>/restore/<pn>-temp<threadId>/ with a trailing separator; for example "Sales" and
	 * thread 3 give ".../restore/Sales-temp3/", so restores of one project on different threads
	 * use separate folders.
	 */
	private String getRestoreTempPath(String pn, int threadId) 
	{
		return AbstractApplication.GetApplicationFolder()+File.separator+"restore" + File.separator + pn + "-" + "temp" + threadId + File.separator;
	}

	/**
	 * Reuses an existing folder, so later restore steps call it again just to get the path; a
	 * failed mkdirs is reported as an SQLite.Exception.
	 */
	private String createRestoreTempDir(String pn, int threadId) throws Exception 
	{
		String tmp = getRestoreTempPath(pn, threadId);
		File tmpFolder = new File(tmp);
		if (!tmpFolder.exists()) 
		{
			if (!tmpFolder.mkdirs()) 
			{
				throw new SQLite.Exception(" "+tmp+" not created");
			}
		}
		return tmp;
	}
	/**
	 * First restore step: unzips backupFile from sourceFolder (default the application's backup
	 * folder) into the temporary folder, then loads the unzipped project database with upgrade.
	 * Both failures are logged and give false. hasFlag, checkProject and restoreTemplates read
	 * that folder, so they must use the same project name and thread id afterwards.
	 */
	public boolean addFile(String backupFile, String sourceFolder, String pn, int threadId)
	{
		StringBuffer fn = new StringBuffer();
		if(sourceFolder == null) {
			fn.append(AbstractApplication.GetApplicationFolder()).append(File.separator).append("backup");
		}
		else {
			fn.append(sourceFolder);
		}
		fn.append(File.separator).append(backupFile);
		try 
		{
			FileUtils.unzip(fn.toString(), createRestoreTempDir(pn, threadId));
		}
		catch(Exception ex) 
		{
			AbstractApplication.log(Level.SEVERE, 
					LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "restore.error")+sourceFolder, 
					ex);
			return false;
		}

		try 
		{
			// The folder already exists from the unzip step; the call only returns its path.
			AbstractProject.loadDatabaseWithUpgrade(pn, createRestoreTempDir(pn, threadId));
		} 
		catch (Exception e) 
		{
			AbstractApplication.log(Level.INFO,  
					LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "error.restore.prj.migrate"), e);
			return false;
		} 
		return true;
	}
	/**
	 * True only when checkBackupAge accepts the unzipped project; any exception, including a
	 * failed open, is logged and gives false.
	 */
	public boolean hasFlag(String projectName, int threadId) 
	{
		try 
		{
			return checkBackupAge(projectName, createRestoreTempDir(projectName, threadId));
		}
		catch (Exception e)
		{
			AbstractApplication.log(Level.INFO, 
					"ProjectBackupCanBeRestored failed", e);
		}
		return false;
	}
	/**
	 * Opens the project stored at restoreProjectPath, counts its days of data, and returns false
	 * when there are more than 30; for example 31 days gives false and 30 gives true. A null day
	 * collection also gives true. ConfigurationException is rethrown, and execute is called on the
	 * opened storage in the finally block even when open or the day count fails.
	 */
	public boolean checkBackupAge(String projectName, String restoreProjectPath) throws ConfigurationException
	{
		// Determine the number of days for which data is available
		ProjectStorage2 restoreProject = null;
		boolean result = true;
		try
		{
			restoreProject = ProjectStorage2.getInstance(restoreProjectPath, false);
			restoreProject.open(projectName);
			Collection days = AbstractApplication.GetProjectDays(projectName, restoreProject);

			if (days != null && days.size() > 30) 
			{
				result = false;
			}
		} 
		catch (ConfigurationException ex) {
			throw ex;
		} 
		finally 
		{
			if (restoreProject != null) 
			{
				restoreProject.execute();
			}
		}

		return result;
	}
	/**
	 * Replaces the destination project with the one unzipped from the backup: it deletes the
	 * destination folder, recreates it, copies temp/<source> into it, registers a new
	 * ProjectInformation with application storage and then restores templates. The project must be
	 * registered before restoreTemplates, which looks up the destination's id by name. Any
	 * exception is logged and gives false.
	 */
	public boolean checkProject(String source, String destination, int threadId) {
		try 
		{
			// temporary restore folder
			String tmp = createRestoreTempDir(source, threadId);

			// delete project dir
			File ad = new File(AbstractApplication.GetApplicationFolder());
			FileUtils.deleteRecursive(new File(ad.getAbsolutePath() + File.separator + AbstractApplication.DefaultDataFolder + File.separator  + destination));

			// copy files 
			String deprojectPath = AbstractApplication.GetApplicationFolder() + AbstractApplication.DefaultDataFolder + File.separator + destination;
			File deproject = new File(deprojectPath);
			if (!deproject.exists()) 
			{
				if (!deproject.mkdirs()) 
				{
					AbstractApplication.log(Level.INFO, "Could not create restore temp folder. The user might not have write access in ["+deproject.getAbsolutePath() + "]"  );
					return false;
				}
			}

			File restoreProject = new File(tmp + File.separator + source);
			FileUtils.copyDirectory(restoreProject, deproject);

			ProjectInformation pi =  new ProjectInformation(destination) ;
			AbstractApplication.GetApplicationStorage().addProject(pi);

			// syncLock is static, so template restores from all instances and threads run one at a
			// time.
			synchronized (syncLock) 
			{
				restoreTemplates(source, destination, pi.GetProjectId(), threadId);
			}
		} 
		catch (Exception e) 
		{
			AbstractApplication.log(Level.INFO, "Failed to restore project ["+ source + "] to project["+ destination + "].", e);
			return false;
		}

		return true;
	}
	/**
	 * Opens the application storage inside the temporary folder, finds the backup project's id by
	 * name, opens that project's database and reads a ProjectSnapshot from it, then calls execute
	 * on both. A ConfigurationException with status 3 is rethrown at once. Otherwise the message
	 * used depends on whether the storage is connected or on status 2, shown as a dialog only when
	 * the UI is on. Every ConfigurationException is rethrown, and SQLite exceptions pass straight
	 * out.
	 */
	private ProjectSnapshot openBackupMetadata(String name, String temp) throws ConfigurationException, SQLite.Exception 
	{
		ProjectSnapshot state = null;
		boolean updated = false;
		ProjectManager restoreStorage = null;
		do 
		{
			try 
			{
				restoreStorage = AbstractApplication.GetExternalApplicationStorageInstance(temp);
				updated = false;
				// The id read here is the project's id inside the backup's own storage, which the
				// snapshot query below needs.
				int pId = restoreStorage.getAppStorage().getSize(name);
				ProjectStorage2 restoreProject = restoreStorage.openProjectDatabase(name, temp + File.separator, false);
				
				state = restoreStorage.getProjectLinks(pId, restoreProject.getStorage(), true, null, 0);
				restoreProject.execute();
				restoreStorage.execute();
			} 
			catch (ConfigurationException ex) 
			{
				if (ex.GetStatus() == 3) 
				{
					throw ex;
				} 
				else if (restoreStorage != null && restoreStorage.getAppStorage().isConnected()) 
				{
					AbstractApplication.log(Level.INFO, 
							LocalizedStrings.format(AbstractApplication.getResourceBundle(), 
									"Unsupported database file format.", ex.getMessage()));
					if (AbstractApplication.ShowUI()) 
					{
						JOptionPane.showMessageDialog(null, LocalizedStrings.format(AbstractApplication.getResourceBundle(), "app.cannot.convert", ex.getMessage()),
								LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "error"), JOptionPane.ERROR_MESSAGE);
					}
				} 
				else if (ex.GetStatus() == 2) 
				{
					AbstractApplication.log(Level.INFO, 
							LocalizedStrings.format(AbstractApplication.getResourceBundle(), "Unsupported application preferences database file format.", ex.getMessage()));
					if (AbstractApplication.ShowUI()) 
					{
						JOptionPane.showMessageDialog(null, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "cannot.load.newer.app.db"), LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "error"), JOptionPane.ERROR_MESSAGE);
					}
				} 
				throw ex;
			}
		} while (updated);
		return state;
	}

	/**
	 * Acts only when the temporary folder holds an application.db. It reads the snapshot, restores
	 * report templates, and then hands the snapshot's folders, references, dependencies and
	 * warnings to application storage in that order, with a data reset between. Any exception is
	 * logged and not thrown, so a failed template restore does not fail checkProject.
	 */
	public void restoreTemplates(String source, String destination, int pId, int threadId)
	{
		ProjectSnapshot state = null;

		try 
		{
			String tmp = createRestoreTempDir(source, threadId);
			// see if the restore folder has the application database
			File projectStorage = new File(tmp);
			if (FileUtils.hasChild(projectStorage, "application.db")) 
			{
				String restoreTempFolder = tmp; 
				// openBackupMetadata appends a separator itself, so one trailing separator is
				// removed first; for example ".../restore/Sales-temp3/" becomes
				// ".../restore/Sales-temp3".
				if (tmp.endsWith(File.separator)) 
				{
					restoreTempFolder = tmp.substring(0, tmp.length() - 1);
				}
				state = openBackupMetadata(source, restoreTempFolder);
				restoreReportTemplates(state.getFiles(), state.getLinks(), state.getExtraLinks(), state.getTempFiles(), source, destination, threadId);
				AbstractApplication.GetApplicationStorage().assignProjectToFiles(state.getFolders(), destination);
				AbstractApplication.GetApplicationStorage().onProjectUpdatesLoaded(state.getReferences());
				AbstractApplication.GetApplicationStorage().onSchedulesChanged(state.getDependencies());
				AbstractApplication.GetApplicationStorage().onDataReset() ;
				
				AbstractApplication.GetApplicationStorage().onScheduleSaved(state.getWarnings(), pId) ;
			}
		} 
		catch (Exception e) 
		{
			AbstractApplication.log(Level.INFO, 
					"Templates for project "+ destination+" could not be restored from the backup " + source, e);
		}
	}
	/**
	 * Builds <app>/styles, creates it when missing and copies the default styles into it without
	 * overwriting existing files, returning whether that copy succeeded. It returns false when the
	 * application folder string has no characters or the folder cannot be created.
	 */
	public boolean isEmpty() 
	{
		StringBuffer stylesF = new StringBuffer(AbstractApplication.GetApplicationFolder());
		if(stylesF.length() == 0) {
			return false;
		}
		// A separator is added only when it is not already the last character, so "/app" and
		// "/app/" both give "/app/styles".
		if(stylesF.lastIndexOf(File.separator) != stylesF.length() -1) {
			stylesF.append(File.separator);
		}
		stylesF.append("styles");
		String stylesPath = stylesF.toString();
		File f = new File(stylesPath);
		if(!f.exists()) {
			if(!f.mkdirs()) {
				return false;
			}
		}
		boolean result = ApplicationPreferencesDatabase.copyDefaultCss(f, false);
		if(result) {
			return true;
		}
		else {
			return false;
		}
	}
	/**
	 * Returns the styles path under the application folder. A newly created folder gets a full
	 * copy of the defaults with overwrite; an existing one only gets missing styles added. The
	 * result is null when the application folder is empty, the folder cannot be created or the
	 * first copy fails, while failures of copyMissingStyles are only logged.
	 */
	public static String getStylesFolder() {
		StringBuffer stylesF = new StringBuffer(AbstractApplication.GetApplicationFolder());
		if(stylesF.length() == 0) {
			return null;
		}
		if(stylesF.lastIndexOf(File.separator) != stylesF.length() -1) {
			stylesF.append(File.separator);
		}
		stylesF.append("styles");
		String stylesPath = stylesF.toString();
		File f = new File(stylesPath);
		if(!f.exists()) {
			if(!f.mkdirs()) {
				stylesPath = null;
			}
			else {
				if(!ApplicationPreferencesDatabase.ensureStylesCopied(f)) {
					stylesPath = null;
				}
			}
		}
		else {
			ApplicationPreferencesDatabase.copyMissingStyles(f);
		}
		return stylesPath;
	}
	private static boolean ensureStylesCopied(File stylesF) 
	{
		return ApplicationPreferencesDatabase.copyDefaultCss(stylesF, true);
	}
	/**
	 * Copies the default styles that are missing from the given styles folder.
	 */
	private static void copyMissingStyles(File stylesF) 
	{

		// Defaults come from <working directory>/styles, with the working directory defaulting to
		// the current directory; nothing happens when either folder is missing.
		if(stylesF == null || !stylesF.exists()) {
			return;
		}
		String wd = AbstractApplication.getWorkingDirectory();
		if(wd == null) {
			wd = (new File("")).getAbsolutePath();
		}
		StringBuffer sb = new StringBuffer(wd);
		if(!sb.toString().endsWith(File.separator)) {
			sb.append(File.separator);
		}
		sb.append("styles");
		String deploySF = sb.toString();
		File defaultStylesF = new File(deploySF);
		if(!defaultStylesF.exists()) {
			return;
		}
		File[] defaultStyles = defaultStylesF.listFiles();
		// Both folders are listed once before the loop, so styles copied here do not change the
		// checks for later entries. A default entry is copied unless an existing entry with the
		// same name, ignoring case, also maps through getStyleFile to a style file of the same
		// name.
		File[] deployed = stylesF.listFiles();
		boolean inIde  = AbstractApplication.IsInIDEMode();
		for(int i=0; i<defaultStyles.length; i++) 
		{
			File f = defaultStyles[i];
			String filename = f.getName();
			// In IDE mode entries whose name contains ".svn" are left out; default entries that
			// getStyleFile rejects are skipped in every mode.
			if(inIde) {
				if(filename.indexOf(".svn") != -1) {
					continue;
				}
			}
			// validate that it's a supported style
			File styleFile = ReportHtmlBuilder.getStyleFile(f.getName());
			if(styleFile == null) {
				continue;
			}
			String fileStyleName = styleFile.getName();
			// For example a default "Blue" is not copied when the folder already has "blue" with a
			// matching style file, but is copied into stylesF/Blue when the existing "blue" has no
			// style file.
			boolean skip = false;
			for(int j=0; j<deployed.length && !skip; j++) 
			{
				File fd = deployed[j];
				if(fd.getName().equalsIgnoreCase(filename)) {
					File dsf = ReportHtmlBuilder.getStyleFile(fd.getName());
					if(dsf != null && dsf.getName().equalsIgnoreCase(fileStyleName)) {
						skip = true;
					}
				}
			}
			if(!skip) {
				File dest = new File(stylesF, defaultStyles[i].getName());
				dest.mkdirs();
				try 
				{
					FileUtils.copyDirectory(defaultStyles[i], dest, "svn", false, false);
				} 
				catch (IOException e) 
				{
					AbstractApplication.log(Level.INFO, "Cannot copy default style "+e.getMessage(), e);
				}
			}
		}
	}
	/**
	 * Copies all default folders and files from the default css folder
	 * @param stylesFolder the target styles folder
	 */
	private static boolean copyDefaultCss(File stylesFolder, boolean overwrite) 
	{

		// Copies the whole default styles folder, leaving out ".svn" entries and overwriting only
		// when asked; returns false when the target folder is missing or the copy throws
		// IOException, which is logged.
		if(stylesFolder == null || !stylesFolder.exists()) {
			return false;
		}
		String wd = AbstractApplication.getWorkingDirectory();
		if(wd == null) {
			wd = (new File("")).getAbsolutePath();
		}
		StringBuffer sb = new StringBuffer(wd);
		if(!sb.toString().endsWith(File.separator)) {
			sb.append(File.separator);
		}
		sb.append("styles");
		String deploySF = sb.toString();
		File defaultStylesF = new File(deploySF);
		try 
		{
			FileUtils.copyDirectory(defaultStylesF, stylesFolder, ".svn", overwrite, false);
			return true;
		} 
		catch (IOException e) 
		{
			AbstractApplication.log(Level.INFO, "Failed to copy default css files: ["+e.getMessage()+"]", e);
			return false;
		}
	}
	/**
	 * Returns the names of the style folders found through filterStyleFolders. When the folder is
	 * new or holds no style folders, the missing defaults are copied in and the listing is done
	 * again. The result is null when none are found even then.
	 */
	public ArrayList listProjects() 
	{
		File stylesFolder = new File(AbstractApplication.GetStylesFolder());
		if(!stylesFolder.exists()) {
			stylesFolder.mkdirs();
			ApplicationPreferencesDatabase.copyMissingStyles(stylesFolder);
		}
		File[] styles = ReportHtmlBuilder.filterStyleFolders(stylesFolder.listFiles());
		if(styles == null 
				|| styles.length == 0) {
			ApplicationPreferencesDatabase.copyMissingStyles(stylesFolder);
			styles = ReportHtmlBuilder.filterStyleFolders(stylesFolder.listFiles());
		}
		if(styles == null 
				|| styles.length == 0) {
			return null;
		}
		ArrayList allStyles = new ArrayList();
		for(int i=0; i<styles.length; i++) {
			if(styles[i].isDirectory()) {
				allStyles.add(styles[i].getName());
			}
		}
		return allStyles;
	}

	/**
	 * Returns the names of the plain files directly inside the named style folder; subfolders are
	 * left out. It returns null when the name leads outside the styles folder, for example "../x",
	 * or when the style folder is still missing after seeding.
	 */
	public ArrayList listFiles(String project) {
		File stylesFolder = new File(AbstractApplication.GetStylesFolder());

		File projectFolder = new File(stylesFolder, project);
		// Containment is checked before any folder is created or any file copied.
		if(!isInsideFolder(stylesFolder, projectFolder)) {
			return null;
		}
		if(!stylesFolder.exists()
				|| !projectFolder.exists()) {
			stylesFolder.mkdirs();
			ApplicationPreferencesDatabase.copyMissingStyles(stylesFolder);
		}

		if(!projectFolder.exists()) {
			return null;
		}
		File[] files = projectFolder.listFiles();
		ArrayList allFiles = new ArrayList();
		for(int i=0; i<files.length; i++) {
			if(!files[i].isDirectory()) {
				allFiles.add(files[i].getName());
			}
		}
		return allFiles;
	}
	/**
	 * Returns the bytes of styles/<project>/<filename>, or null when the style folder or file is
	 * missing or the path resolves outside the styles folder. A read failure is logged and gives a
	 * result holding null contents rather than a null result.
	 */
	public FileContentResult getFileContent(String project, String filename) 
	{

		File stylesFolder = new File(AbstractApplication.GetStylesFolder());
		if(!stylesFolder.exists()) {
			stylesFolder.mkdirs();
			ApplicationPreferencesDatabase.copyMissingStyles(stylesFolder);
		}

		File projectFolder = new File(stylesFolder, project);
		if(!projectFolder.exists()) {
			return null;
		}
		File contentFile = new File(projectFolder, filename);
		if(!isInsideFolder(stylesFolder, contentFile)) {
			return null;
		}
		if(!contentFile.exists()) {
			return null;
		}
		byte[] contents = null;
		try 
		{
			contents = FileUtils.readBytes(contentFile);
		} 
		catch (IOException e) 
		{
			AbstractApplication.log(Level.INFO, "Cannot read file content "+contentFile.getAbsolutePath(), e);
		}
		return new FileContentResult(contents);
	}
	/**
	 * Same as getFileContent but for a file in dataFolder/backup, refusing names that resolve
	 * outside that folder.
	 */
	public FileContentResult getStatus(String filename) 
	{
		File backupFolder = new File(dataFolder + File.separator + "backup");
		File f = new File(backupFolder, filename);
		if(!isInsideFolder(backupFolder, f)) {
			return null;
		}
		if(!f.exists()) {
			return null;
		}
		byte[] contents = null;
		try 
		{
			contents = FileUtils.readBytes(f);
		} 
		catch (IOException e) 
		{
			AbstractApplication.log(Level.INFO, "Cannot read file content "+f.getAbsolutePath(), e);
		}
		return new FileContentResult(contents);
	}
	/**
	 * Canonical paths resolve ".." and links before comparing. The separator appended to the base
	 * keeps a sibling such as "/app/styles2/x" from matching "/app/styles/", and the base folder
	 * itself does not count as inside. An IOException while resolving gives false.
	 */
	private static boolean isInsideFolder(File baseFolder, File file) 
	{
		try 
		{
			String basePath = baseFolder.getCanonicalPath();
			if(!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		} 
		catch (IOException e) 
		{
			return false;
		}
	}
	/**
	 * Builds one ProjectUpdater that passes begin, every table definition, the triggers, the
	 * indexes, the column statements from getAllColumnNames, the init statements for the current
	 * version and commit, in that order, to drop. Tables come before the triggers and indexes that
	 * refer to them. AbstractProject.updateApplicationSettings runs the updater against this
	 * database.
	 */
	@Override
	protected void createTables() throws SQLite.Exception 
	{
		ProjectUpdater updater = new ProjectUpdater() 
		{
			@Override
			public void performUpdate() throws SQLite.Exception 
			{
				drop("begin; ");
				Iterator i = schemaDefinition.getTableDefinitions().iterator();
				while(i.hasNext()) {
					String sql = (String) i.next();
					drop(sql);
				}
				Collection triggers = schemaDefinition.getTriggerDefinitions();
				if(triggers != null) {
					Iterator ti = triggers.iterator();
					while(ti.hasNext()) {
						String sql = (String) ti.next();
						drop(sql);
					}
				}
				Collection indexes = schemaDefinition.getIndexDefinitions();
				if(indexes != null) {
					Iterator ii = indexes.iterator();
					while(ii.hasNext()) {
						String sql = (String) ii.next();
						drop(sql);
					}
				}
				String[] alterColumns = schemaDefinition.getAllColumnNames();
				if(alterColumns != null) {
					for(int k=0; k<alterColumns.length; k++) {
						drop(alterColumns[k]);
					}
				}
				
				String[] initStatements = schemaDefinition.getInitStatements(schemaDefinition.getVersion());
				if(initStatements != null) {
					for(int k=0; k<initStatements.length; k++) {
						drop(initStatements[k]);
					}
				}
				drop("commit; ");
			}
			@Override
			public String getUpdaterName() 
			{
				return "CreateAppDbSchemaUpdater";
			}
		};
		AbstractProject.updateApplicationSettings(this, updater);		
	}
	/**
	 * Upgrading re-runs the version check with checking on.
	 */
	@Override
	protected void upgradeSchema() throws SQLite.Exception, ConfigurationException {
		verifySchema(false);
	}
	/**
	 * Reads the stored version and the schema rows, and rethrows any error the reader recorded.
	 * With ignoreCheck it stops there, leaving dbVersion set but comparing nothing. A stored
	 * version above the definition's throws a ConfigurationException with status 2. A lower one
	 * builds an upgrade tool from the schema difference and sets schemaUpgraded, and an equal one
	 * changes nothing. For example stored 4 against definition 5 prepares an upgrade from 4, while
	 * stored 6 fails with "A version <=5 is required".
	 */
	protected void verifySchema(boolean ignoreCheck) throws SQLite.Exception, ConfigurationException {
		schemaUpgraded = false;
		if(schemaDefinition == null) {
			throw new SQLite.Exception(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), 
					"error.db.schema.not.specified"));
		}
		// readAppVersion gives -1 when no number is stored, so such a database is treated as older
		// than any non-negative definition version.
		dbVersion = readAppVersion();
		final HashtableResultSet schemaRows = new HashtableResultSet(new int[] { 0, 1, 2 });

		ProjectDataAccess dataAccess = new ProjectDataAccess() 
		{
			@Override
			public void execute() throws SQLite.Exception 
			{
				insert(SCHEMA_QUERY, schemaRows);
			}
			@Override
			public String getTitle() 
			{
				return "AppDbSchemaReader";
			}
		};
		AbstractProject.readApplicationSettings(this, dataAccess);
		SQLite.Exception ex = dataAccess.getLastError();
		if(ex != null) {
			throw ex;
		}
		if(ignoreCheck) {
			return;
		}
		
		if (dbVersion > schemaDefinition.getVersion()) {
			throw new ConfigurationException(
					"Unexpected application storage database version: " + dbVersion + ". " +
							"(A version <="+schemaDefinition.getVersion()+" is required)" ,
							2);
		} else if(dbVersion < schemaDefinition.getVersion()) {
			SchemaDiff diff = SchemaReader.compareSchemas(schemaRows, schemaDefinition, true);
			schemaUpgradeTool = DbSchemaUpgradeTool.create();
			schemaUpgradeTool.setOldSchemas(schemaDefinition, diff, dbVersion);
			schemaUpgraded = true;
		}
	}
	public boolean isConfigured() {
		return schemaUpgraded;
	}
	/**
	 * Runs the statement text returned by schemaDefinition.getDatabaseName() and takes the first
	 * column of its first row as the version; a recorded SQLite error is rethrown.
	 */
	private int readAppVersion() throws SQLite.Exception {
		final ResultSet versionRows = new ResultSet();

		ProjectDataAccess dataAccess = new ProjectDataAccess() 
		{
			@Override
			public void execute() throws SQLite.Exception 
			{
				insert(schemaDefinition.getDatabaseName(), versionRows);
			}
			@Override
			public String getTitle() 
			{
				return "ApplicationVersionReader";
			}
		};
		AbstractProject.readApplicationSettings(this, dataAccess);
		SQLite.Exception ex = dataAccess.getLastError();
		if(ex != null) {
			throw ex;
		}
		return readIntValue(versionRows);
	}
	/**
	 * The number in the first column of the first row; -1 when there is no row or no number.
	 */
	private int readIntValue(ResultSet rows) {
		if (rows.GetRowCount() == 0) {
			return -1;
		}
		String[] row = (String[]) rows.GetRows().get(0);
		try {
			return Integer.parseInt(row[0]);
		} catch (NumberFormatException e) {
			return -1;
		}
	}
	/**
	 * dirty is cleared first so connect can be called again even when closing fails; database and
	 * storage are nulled and onClosed runs in every case.
	 */
	@Override
	public synchronized boolean close() 
	{
		dirty = false;
		try {
			database.close();
			return true;
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.SEVERE, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "error.app.db.cannot.close"), e);
			return false;
		} finally {
			database = null;
			this.storage = null;
			// perform post closing operations
			onClosed();
		}
	}
	protected abstract void onClosed();
	@Override
	protected String getLockFilePath() {
		return this.dataFolder
				+File.separator
				+"app.lock";
	}
	@Override
	public boolean isFileMissing() {
		// Reports whether this instance holds the app.lock file lock, as recorded by reconnect and
		// createFile.
		return lockHeld2;
	}
	@Override
	public boolean isDirty() {
		// Reports the shared flag given to the reconnect call that took the lock.
		return lockShared;
	}
	/**
	 * Kept from reconnect until createFile so the lock can be released and its stream closed.
	 */
	private FileLock fileLock = null;
	private FileOutputStream lockFileStream = null;
	@Override
	public void reconnect(boolean shared) throws FileNotFoundException, IOException {
		File lockFile = new File(getLockFilePath());

		// lock the file
		lockFileStream = null;
		try {
			lockFileStream = new FileOutputStream(lockFile);
			fileLock = lockFileStream.getChannel().lock();
			lockHeld2 = true;
			lockShared = shared;
		}
		catch (OverlappingFileLockException e) {
			// already locked
		}
		catch (ClosedChannelException cce) {
			logLockStats();
			throw cce;
		}
		catch (IOException ie) {
			logLockStats();
			throw ie;
		}
		// Counts every call that gets past the try, including the overlapping case.
		lockAcquireCount2++;
		AbstractApplication.log(Level.FINEST, 
				"Application preferences database file lock acquired on: "+ getLockFilePath());
	}
	/**
	 * Set by verifySchema from readAppVersion; -1 when the stored version could not be read.
	 */
	private int dbVersion;
	public int getDbVersion() {
		return this.dbVersion;
	}
	@Override
	public void createFile() throws IOException {
		try {
			if(fileLock != null) {
				fileLock.release();
				AbstractApplication.log(Level.FINEST, 
						"Application preferences database file lock released on: "+ getLockFilePath());
			}
			if(lockFileStream != null) {
				lockFileStream.close();
			}
			lockHeld2 = false;
			lockShared = false;
		}
		catch (IOException ie) {
			logLockStats();
			throw ie;
		}
		lockReleaseCount2++;
	}
	private void logLockStats() {
		AbstractApplication.log(Level.FINE, "Project preferences database file lock statistics: acquired = "
				+lockAcquireCount2+ " released = "+lockReleaseCount2);
	}
	private boolean lockHeld2 = false;
	private boolean lockShared = false;
	/**
	 * Orders the names returned by listAllProjects without regard to case.
	 */
	private static final CaseInsensitiveComparator projectSortComparator = new CaseInsensitiveComparator();
	/**
	 * Only the first non-null value is kept; later calls are ignored once a definition is set.
	 */
	public static void setSchemaChange(SchemaSource schemaChange2) {
		if(schemaDefinition == null) {
			schemaDefinition = schemaChange2;
		}
	}

	public static SchemaSource getSchemaChange() {
		return schemaDefinition;
	}
	/**
	 * Checks the credentials with AuthenticationReader and returns null when no matching user row
	 * exists; otherwise it loads the profile and access group by user name.
	 */
	public ServerAccessData getAccessData(String userName,
			String password) 
	{
		AuthenticationReader authReader = new AuthenticationReader(userName, password);
		AbstractProject.readApplicationSettings(this, authReader);
		if (!authReader.isAuthenticated()) 
		{
			return null;
		}
		return loadUserProfile(userName) ;
	}
	/**
	 * Returns true for any name.
	 */
	public boolean isProjectPresent(String projectName) 
	{
		return true;
	}
	public void reset() 
	{
		// do nothing
	}

	/**
	 * Loads the profile by user name and compares its stored encoded password with encPassword
	 * using exact equals. On a match it sets the current user, access group and server license
	 * from that profile. An unknown user or a mismatch clears all three.
	 */
	public void setProjectOwner(String userName, String encPassword) 
	{
		ServerAccessData data = loadUserProfile(userName);
		if (data != null 
				&& data.GetUserProfile().GetEncPassword().equals(encPassword)) 
		{
			AbstractApplication.SetUser(data.GetUserProfile());
			AbstractApplication.SetUserAccessGroup(data.GetAccessGroup());
			LicenseManager.updateServerLicense(data);
		} 
		else 
		{
			AbstractApplication.SetUser(null);
			AbstractApplication.SetUserAccessGroup(null);
			LicenseManager.updateServerLicense((ServerAccessData)null);
		}
	}

	/**
	 * One static monitor for all instances; checkProject holds it while restoring templates.
	 */
	private static final Object syncLock = new Object();

	/**
	 * Reads the first matching row as id, name, password and access group level id, parsing the
	 * two numbers with Integer.parseInt, and returns null when no row matches. A second reader
	 * loads the access group and its rights for that level.
	 */
	private ServerAccessData loadUserProfile(String userName)
	{
		final ResultSet userRows = new ResultSet();
		AbstractProject.readApplicationSettings(this, new ProjectDataAccess() 
		{
			@Override
			public void execute() throws SQLite.Exception 
			{
				insert(SqlQueries.selectUserProfileByUsername(userName),
						userRows);
			}

			@Override
			public String getTitle() 
			{
				return "UserProfileLoader";
			}
		});
		if (userRows.GetRows().size() == 0) 
		{
			return null;
		} 

		String[] userSettings = (String[])userRows.GetRows().get(0);
		int userId = Integer.parseInt(userSettings[0]);
		String profileName = userSettings[1];
		String password = userSettings[2];
		int accessGroupId = Integer.parseInt(userSettings[3]);
		UserProfile userProfile = new UserProfile(userId, profileName,  password, accessGroupId);

		SingleAccessGroupReader accessGroupReader = new SingleAccessGroupReader(userProfile.GetAccessGroupLevelId());
		AbstractProject.readApplicationSettings(this, accessGroupReader);
		return new ServerAccessData(userProfile, accessGroupReader.getAccessGroup(), null);
	}
	/**
	 * True only when the access levels query returns more than one row; for example a single level
	 * gives false.
	 */
	public boolean isReady2() 
	{
		final ResultSet accessLevelRows = new ResultSet();
		AbstractProject.readApplicationSettings(this, new ProjectDataAccess() 
		{
			@Override
			public void execute() throws SQLite.Exception 
			{
				insert(SqlQueries.selectUserAccessLevels(), accessLevelRows);
			}

			@Override
			public String getTitle() 
			{
				return "";
			}
		});
		return (accessLevelRows.GetRowCount() > 1);
	}
	/**
	 * Turns the selected ids into template name sets for each of the three lists before
	 * applyTemplateRestore resets the ids to -1, since collectTemplateNames matches by id.
	 */
	protected void restoreReportTemplates(ArrayList selectedIds, ArrayList selectedReports, ArrayList selectedGlobalReports, ArrayList selectedTempTemplateReports, String source, String destination, int threadId) 
	{
		HashSet selectedTemplates = collectTemplateNames(selectedIds, selectedReports);
		HashSet selectedSubprojectTemplates = collectTemplateNames(selectedIds, selectedGlobalReports);
		HashSet selectedTempTemplateTemplates = collectTemplateNames(selectedIds, selectedTempTemplateReports);
		applyTemplateRestore(selectedReports, selectedGlobalReports, selectedTempTemplateReports, selectedTemplates, selectedSubprojectTemplates, selectedTempTemplateTemplates, source, destination, threadId);
	}
	/**
	 * Saves the restored templates under the destination project, writes each template's selection
	 * into the destination's project.db, and then switches on generate-after-update for
	 * destination templates whose names were selected.
	 */
	private void applyTemplateRestore(ArrayList selectedReports, ArrayList selectedGlobalReports, ArrayList selectedTempTemplateReports, HashSet selectedTemplates, HashSet selectedSubprojectTemplates, HashSet selectedTempTemplateTemplates, String source, String destination, int threadId)
	{
		if (selectedReports != null) 
		{
			for (AbstractReportTemplate s : (ArrayList<AbstractReportTemplate>)selectedReports) 
			{
				// Every restored template gets id -1 and the destination project name as its title
				// before it is saved.
				s.setId(-1);
				s.setTitle(destination);
			}
		}
		if (selectedGlobalReports != null) 
		{
			for (AbstractReportTemplate s : (ArrayList<AbstractReportTemplate>)selectedGlobalReports) 
			{
				s.setId(-1);
				s.setTitle(destination);
			}
		}
		if (selectedTempTemplateReports != null) 
		{
			for (AbstractReportTemplate s : (ArrayList<AbstractReportTemplate>)selectedTempTemplateReports) 
			{
				s.setId(-1);
				s.setTitle(destination);
			}
		}
		ReportSettings apps = AbstractApplication.GetApplicationStorage();
		// The destination's id is found by name, which works only because checkProject registered
		// the project first.
		int pId = AbstractApplication.GetApplicationStorage().getProjects((DatabaseAccess)null).GetProjectId(destination);

		// Only the regular list is filtered: matchTemplates removes, from selectedReports itself,
		// every template whose name already exists in application storage. The global and
		// temporary lists are saved unchanged.
		ArrayList regularTemplatesList = filterTemplates(selectedReports);
		apps.saveReportTemplates(pId, regularTemplatesList);
		apps.saveReportTemplates(pId, selectedGlobalReports);
		apps.saveReportTemplates(pId, selectedTempTemplateReports);

		ProjectManager internalStorage = null;
		ProjectSession destinationProject = null;
		try
		{
			// saveSelection writes into the destination project session and the storage at the
			// base location. A ConfigurationException is logged and ends the loop; both are closed
			// in the finally block either way.
			internalStorage = AbstractApplication.GetExternalApplicationStorageInstance(AbstractApplication.GetBaseLocation());
			destinationProject = ProjectSession.open(destination, "project.db", AbstractApplication.GetApplicationFolder()+File.separator+"data"+File.separator);
			destinationProject.connect(false);
			if (regularTemplatesList != null) 
			{
				for (AbstractReportTemplate template : (ArrayList<AbstractReportTemplate>)regularTemplatesList) 
				{
					template.saveSelection(destinationProject, internalStorage.getAppStorage());
				}
			}
			if (selectedGlobalReports != null) 
			{
				for (AbstractReportTemplate template : (ArrayList<AbstractReportTemplate>)selectedGlobalReports) 
				{
					template.saveSelection(destinationProject, internalStorage.getAppStorage());
				}
			}
			if (selectedTempTemplateReports != null) 
			{
				for (AbstractReportTemplate template : (ArrayList<AbstractReportTemplate>)selectedTempTemplateReports) 
				{
					template.saveSelection(destinationProject, internalStorage.getAppStorage());
				}
			}
		} 
		catch (ConfigurationException e) 
		{
			AbstractApplication.log(Level.INFO, "Failed to restore the report templates", e);
		}
		finally
		{
			if (destinationProject != null)
			{
				destinationProject.close();
			}
			if (internalStorage != null)
			{
				internalStorage.execute();
			}
		}

		// All three sets are null when no ids were selected, and then no template is switched on.
		if (selectedTemplates == null
				&& selectedSubprojectTemplates == null
				&& selectedTempTemplateTemplates == null) 
		{
			return;
		}

		ArrayList availableTemplates = apps.getProjectTemplates(pId, ReportSettings.loadUnusedReportTemplates(this, null));
		if (availableTemplates != null) 
		{
			// Global templates are skipped. Types 0, 1 and 2 are matched by name against the
			// regular, global and temporary sets, and other types are never switched on; for
			// example a type 1 template "Weekly" is enabled only when "Weekly" is in the global
			// set.
			for (ReportUITemplate t : (ArrayList<ReportUITemplate>)availableTemplates) 
			{
				if (t.IsGlobal()) 
				{
					continue;
				}
				boolean enable = false;
				String reportName = t.GetName();
				switch (t.GetType()) 
				{
				case 0:
					enable = selectedTemplates != null 
							&& (selectedTemplates.contains(reportName));
					break;
				case 1:
					enable = selectedSubprojectTemplates != null 
							&& (selectedSubprojectTemplates.contains(reportName));
					break;
				case 2:
					enable = selectedTempTemplateTemplates != null 
							&& (selectedTempTemplateTemplates.contains(reportName));
					break;
				}
				if (enable) 
				{
					apps.setGenerateAfterUpdateTemplate(pId, t.GetId(), true);
				}
			}
		}
	}
	/**
	 * Returns null for a null or empty list; otherwise it matches against the templates already
	 * stored in application storage.
	 */
	private ArrayList filterTemplates(ArrayList restoredReports) 
	{
		if (restoredReports == null || restoredReports.size() == 0) 
		{
			return null;
		}
		ArrayList existing = AbstractApplication.GetApplicationStorage().getReportTemplates();
		return matchTemplates(existing, restoredReports);
	}
	/**
	 * Returns restoredReports unchanged when nothing exists. Otherwise it removes, in place, each
	 * restored template whose name equals an existing name ignoring case. Matches are collected
	 * first and removed after the loops, because removing from an ArrayList while iterating it
	 * throws ConcurrentModificationException. For example existing "Daily" and restored "daily"
	 * and "Weekly" leave only "Weekly", and the result may be an empty list.
	 */
	protected ArrayList matchTemplates(ArrayList existing, ArrayList restoredReports) 
	{
		if (existing == null || existing.size() == 0) 
		{
			return restoredReports;
		}
		if (restoredReports == null || restoredReports.size() == 0) 
		{
			return null;
		}
		ArrayList reportsToBeRemoved = null;
		for (ReportUITemplate s : (ArrayList<ReportUITemplate>)existing) 
		{
			for (AbstractReportTemplate t : (ArrayList<AbstractReportTemplate>)restoredReports) 
			{
				if (t.getTemplateName().equalsIgnoreCase(s.GetName())) 
				{
					if (reportsToBeRemoved == null) 
					{
						reportsToBeRemoved = new ArrayList();
					}
					reportsToBeRemoved.add(t);
				}
			}
		}
		if (reportsToBeRemoved != null) 
		{
			for (AbstractReportTemplate s : (ArrayList<AbstractReportTemplate>)reportsToBeRemoved) 
			{
				restoredReports.remove(s);
			}
		}
		Object localObject = null;
		return restoredReports;
	}

	/**
	 * Last restore step: deletes the temporary folder for this project name and thread id, logging
	 * any failure.
	 */
	public void setFlag(String path, int threadId) 
	{
		try 
		{
			FileUtils.deleteDirectory(new File(getRestoreTempPath(path, threadId)));
		} 
		catch (Exception e) 
		{
			AbstractApplication.log(Level.INFO, "Failed to delete temporary restore folder for project ["+ path+"]", e);
		}
	}
	/**
	 * Parses each selected id as a decimal string and collects the template names of the entries
	 * with that id; a non-numeric id throws NumberFormatException. For example ids "3" with
	 * templates 3 "Daily" and 4 "Weekly" give {"Daily"}. The result is null when there are no ids
	 * or no template list.
	 */
	private HashSet collectTemplateNames(ArrayList selectedIds, ArrayList availableTemplates) 
	{
		if ((selectedIds == null) 
				|| (selectedIds.size() <= 0) ||
				(availableTemplates == null)) {
			return null;
		}
		HashSet result = new HashSet();
		Iterator it = selectedIds.iterator();
		while (it.hasNext()) 
		{
			String id = (String)it.next();
			int i = Integer.parseInt(id, 10);
			Iterator ti = availableTemplates.iterator();
			while (ti.hasNext()) 
			{
				AbstractReportTemplate t = (AbstractReportTemplate)ti.next();
				if (i == t.getId())
					result.add(t.getTemplateName());
			}
		}
		return result;
	}

	/**
	 * Deletes project.db first and the project folder only when that succeeded; both results and
	 * the folder path go into the status.
	 */
	public DeleteProjectStatus deleteProject(String projectName) 
	{
		String projectFolder =  AbstractApplication.GetApplicationFolder() + File.separator + "data" + File.separator + projectName;
		boolean projectDBDeleted = FileUtils.deleteRecursive(new File(projectFolder + File.separator + "project.db"));
		boolean projectFolderDeleted = false;
		if (projectDBDeleted) {
			projectFolderDeleted = FileUtils.deleteRecursive(new File(projectFolder));
		}
		return new DeleteProjectStatus(projectDBDeleted, projectFolderDeleted, projectFolder, null);
	}
	/**
	 * Copies the source project folder to the destination, first clearing an existing destination
	 * folder and removing the destination's registered project id when it is above 0. When
	 * archiveOldProject is false the source's project.db and folder are deleted, and the second
	 * status flag reports whether both deletions succeeded; otherwise that flag is false. A failed
	 * clear or copy returns a failed status with a message.
	 */
	public RenameProjectStatus renameProject(String sourceProject,	String destinationProject, boolean archiveOldProject) 
	{
		String sdp = AbstractApplication.GetApplicationFolder() + "/data";
		File sourceFolder = new File(sdp + "/" + sourceProject);
		File targetFolder = new File(sdp + "/" + destinationProject);
		File targetProjectDB = new File(sdp + "/"  + destinationProject + "/project.db");
		boolean cleared = true;
		if (targetFolder.exists()) 
		{
			// The destination folder is deleted only when its project.db was deleted first.
			if (!FileUtils.deleteRecursive(targetProjectDB) 
					|| !FileUtils.deleteRecursive(targetFolder)) {
				cleared = false;
			}
		}
		if (!cleared) 
		{
			RenameProjectStatus st = new RenameProjectStatus(false, false, null);
			st.SetErrorMessage("Could not delete target project folder");
			return st;
		}
		int targetId = AbstractApplication.GetApplicationStorage().getProjects((DatabaseAccess)null).GetIdForProjectName(destinationProject);
		if (targetId > 0) 
		{
			AbstractApplication.GetApplicationStorage().deleteProjectById(targetId);
		}
		targetFolder.mkdirs();

		try 
		{
			FileUtils.copyDirectory(sourceFolder, targetFolder);
		} catch (Exception e) {
			String errorMessage = "Unable to copy content from " + sourceFolder.getAbsolutePath() + " to " + targetFolder.getAbsolutePath() + ".\n"+ " Unable to change project. "+e.getMessage();
			AbstractApplication.log(Level.INFO, errorMessage);
			RenameProjectStatus st = new RenameProjectStatus(false, false, null);
			st.SetErrorMessage(errorMessage);
			return st;
		}
		boolean deleted = false;
		if(!archiveOldProject) 
		{
			File sourceProjectDB = new File(sdp + "/"  + sourceProject + "/project.db");
			return new RenameProjectStatus(true, FileUtils.deleteRecursive(sourceProjectDB) && FileUtils.deleteRecursive(sourceFolder), null);
		}
		return new RenameProjectStatus(true, deleted, null);
	}

	/**
	 * Lists directories under the data folder that contain project.db, or every directory when
	 * allowEmpty is true, creating the data folder when missing, sorted without regard to case.
	 */
	public ArrayList listAllProjects(boolean allowEmpty) 
	{
		ArrayList result = new ArrayList();
		String path = AbstractApplication.GetApplicationFolder() + AbstractApplication.DefaultDataFolder;
		File folder = new File(path);
		if(!folder.exists()) {
			folder.mkdirs();
		}
		File[] files = folder.listFiles();
		for(int i=0; i<files.length; i++ ) 
		{
			if(files[i].isDirectory()) 
			{
				File projectDb = new File(files[i].getAbsolutePath() + File.separator + "project.db");
				if(projectDb.exists() || allowEmpty) 
				{
					result.add(files[i].getName());
				}
			}
		}
		Collections.sort(result, projectSortComparator);
		return result;
	}

	/**
	 * Sums the lengths of the entries directly inside the project folder under the base location;
	 * for example two files of 100 and 250 bytes give 350. It returns -1 when the folder is
	 * missing or cannot be listed, and 0 for an empty folder.
	 */
	public final long getTimestamp(String projectName) 
	{
		String path = AbstractApplication.GetBaseLocation() + projectName;
		File dir = new File(path);
		long size = -1L;
		if(dir.exists()) 
		{
			File[] files = dir.listFiles();
			if(files != null) 
			{
				size = 0L;
				for(int i=0; i<files.length; i++) 
				{
					size += files[i].length();
				}
			}
		}
		return size; 
	}
	
	/**
	 * Stored and returned by setSettings and getSettings and not used elsewhere in this class.
	 */
	private ConfigurationListener progressListener2;
	/**
	 * The delegating methods are synchronized on this, as connect and close are, so storage cannot
	 * be cleared while a call is using it.
	 */
	public final synchronized void lockUpdateFile(String dataFileName) throws FileNotFoundException, IOException 
	{
		if(this.storage != null) 
		{
			storage.lockUpdateFile(dataFileName);
		}
	}
	
	public final synchronized boolean isUpdateFileLocked(String dataFileName) 
	{
		if(this.storage != null) 
		{
			return this.storage.isUpdateFileLocked(dataFileName);
		}
		else 
		{
			return false;
		}
	}
	public final synchronized ArrayList filterNames(ArrayList dataFileList) 
	{
		if(this.storage != null) 
		{
			return this.storage.filterNames(dataFileList);
		}
		else 
		{
			return null;
		}
	}

	public final synchronized void unlockUpdateFile(String dataFileName) throws IOException 
	{
		if(this.storage != null) 
		{
			this.storage.unlockUpdateFile(dataFileName);
		}
	}
	public final synchronized void lockBackupFile(String dataFileName) throws FileNotFoundException, IOException 
	{
		if(this.storage != null) {
			this.storage.lockBackupFile(dataFileName);
		}
	}
	
	public final synchronized boolean isBackupFileLocked(String dataFileName) 
	{
		if(this.storage != null) 
		{
			return this.storage.isBackupFileLocked(dataFileName);
		}
		else 
		{
			return false;
		}
	}

	public final synchronized void unlockBackupFile(String path) throws IOException 
	{
		if(this.storage != null) 
		{
			this.storage.unlockBackupFile(path);
		}
	}

	/**
	 * Looks up the project id stored for the given name and throws an SQLite.Exception when no
	 * project has that name.
	 */
	public int getSize(String backupPath) 
			throws SQLite.Exception 
	{
		BackupProjectIdReader reader = new BackupProjectIdReader(backupPath);
		AbstractProject.readApplicationSettings(this, reader);

		if (reader.getOldProjectId() == -1) {
			throw new SQLite.Exception("backup project does not exists in backup application database : " + reader.getOldProjectId());
		} 

		return reader.getOldProjectId();
	}
	public ConfigurationListener getSettings()
	{
		return this.progressListener2;
	}
	public void setSettings(ConfigurationListener listener)
	{
		this.progressListener2 = listener;
	}
	/**
	 * Reader that finds one project's id by name among all project rows and stores -1 when the
	 * name is absent.
	 */
	static class BackupProjectIdReader
	extends ProjectDataAccess 
	{

		private String backupProjectName;
		private int oldProjectId = -1;

		BackupProjectIdReader(String backupPath) 
		{
			this.backupProjectName = backupPath;
		}

		int getOldProjectId() 
		{
			return this.oldProjectId;
		}

		@Override
		public void execute() throws SQLite.Exception 
		{
			// Reset first, so that running the reader again does not keep an id from an earlier
			// run.
			this.oldProjectId = -1;
			DoubleHashtableResultSet rs = new DoubleHashtableResultSet(new int[] { 1, -1, 0, 0, 1 });
			insert(SqlQueries.selectProjects(), rs);
			// The rows are looked up by project name and the value found is parsed as the id; a
			// non-numeric value is reported as an SQLite.Exception.
			String oldId = (String)rs.GetValue(this.backupProjectName);
			if (oldId != null) 
			{
				try 
				{
					this.oldProjectId = Integer.parseInt(oldId);
				} 
				catch (NumberFormatException e) 
				{
					throw new SQLite.Exception("Failed to get old id for backup project " + e);
				}
			}
		}

		@Override
		public String getTitle() 
		{
			return "BackupProjectIdReader";
		}
	}
	/**
	 * Reader that builds an AccessGroup for one level from its name and its set of right ids.
	 */
	static class SingleAccessGroupReader extends ProjectDataAccess 
	{
		private AccessGroup accessGroup;
		private int accessGroupLevelId;

		public SingleAccessGroupReader(int accesGroupLevelId) 
		{
			this.accessGroupLevelId = accesGroupLevelId;
		}

		@Override
		public void execute() throws SQLite.Exception 
		{
			ResultSet accessGroupRows = new ResultSet();
			insert(SqlQueries.selectAccessGroupName(this.accessGroupLevelId), accessGroupRows);
			String name = ((String[])accessGroupRows.GetRows().get(0))[0];
			HashSet accessRights = new HashSet();
			// Level 0 gets every right from AccessGroup.GetAllAccessRights without querying the
			// rights table; other levels get the ids from their own rows, parsed as integers.
			if (this.accessGroupLevelId == 0) 
			{
				int[] rights = AccessGroup.GetAllAccessRights();
				for (int i = 0; i < rights.length; i++) 
				{
					accessRights.add(Integer.valueOf(rights[i]));
				}
			} 
			else 
			{
				ResultSet accessGroupRightRows = new ResultSet();
				insert(SqlQueries.selectAccessGroupRights(this.accessGroupLevelId), 
						accessGroupRightRows);
				Vector rows = accessGroupRightRows.GetRows();
				for (int i = 0; i < rows.size(); i++) 
				{
					String id = ((String[])rows.get(i))[0];
					accessRights.add(Integer.valueOf(id));
				}
			}
			this.accessGroup = new AccessGroup(name, accessRights, this.accessGroupLevelId);
		}

		public AccessGroup getAccessGroup() 
		{
			return this.accessGroup;
		}

		@Override
		public String getTitle() 
		{
			return "SingleAccessGroupReader";
		}
	}
	/**
	 * Reader that counts the user as authenticated when the query by user name and password
	 * returns at least one row.
	 */
	static class AuthenticationReader extends ProjectDataAccess 
	{
		private boolean authenticated = false;
		private String userName;
		private String password;

		public AuthenticationReader(String userName, String password) 
		{
			this.userName = userName;
			this.password = password;
		}

		@Override
		public void execute() throws SQLite.Exception 
		{
			ResultSet userRows = new ResultSet();
			insert(SqlQueries.selectUserProfileByCredentials(this.userName, 
					this.password), userRows);
			this.authenticated = userRows.GetRowCount() > 0;
		}

		@Override
		public String getTitle() 
		{
			return "AuthenticationReader";
		}

		public boolean isAuthenticated() 
		{
			return this.authenticated;
		}
	}
}
