/*
 * Keeps the application's settings store and does its reading and writing. openStorage opens a
 * local file-content database, or a remote one when the state flag is set. Reads go through an
 * anonymous ProjectDataAccess handed to AbstractProject.readApplicationSettings, and writes
 * through a ProjectUpdater handed to updateApplicationSettings, usually between begin and commit.
 * Many fields are cached result sets: writers mark them out of sync with SetInSync(false),
 * directly or through invalidateCaches and invalidateTemplateCaches, and readers that check
 * IsInSync then load them again. buildProjectData gathers one project's templates and schedulers
 * together with the address book, FTP profiles and header/footers they refer to; in copy mode it
 * matches those against the target storage and remaps the template ids. The class also holds the
 * migrate file lock used by upgradeDatabase, builds error-report zips, and keeps proxies, user
 * profiles, access groups and the user log.
 */
package com.evdevel;

import SQLite.Database;

import com.evdevel.awrserver.db.DeleteProjectStatus;
import com.evdevel.awrserver.db.FileContentResult;
import com.evdevel.awrserver.db.RenameProjectStatus;
import com.evdevel.data.ProjectCategory;
import com.evdevel.data.ProjectList;
import com.evdevel.db.ApplicationDatabase;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.db.ProjectDatabase3;
import com.evdevel.db.FileContentDatabase;
import com.evdevel.db.ProjectListItem;
import com.evdevel.db.RemoteDatabase;
import com.evdevel.db.SqlQueries;
import com.evdevel.db.TaskProgress;
import com.evdevel.db.schema.DbSchemaUpgradeTool;
import com.evdevel.db.schema.SchemaSource;
import com.evdevel.event.Refreshable;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectDataAccess;
import com.evdevel.project.ProjectInformation;
import com.evdevel.project.ProjectUpdater;
import com.evdevel.resultset.DoubleHashtableResultSet;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.ProjectCategoriesResultSet;
import com.evdevel.resultset.ProjectListElement;
import com.evdevel.resultset.ProjectListResultSet;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.resultset.ReportFTPResultSet;
import com.evdevel.resultset.ReportTemplatesResultSet;
import com.evdevel.resultset.ResultSet;
import com.evdevel.settings.Settings;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.settings2.CompanyInfo;
import com.evdevel.settings2.ScheduleTemplate;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.PleaseWait;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.ui.RestoreDialog;
import com.evdevel.ui.TemplateNameComparator;
import com.evdevel.ui.UITemplate;
import com.evdevel.ui.layout.ReportLayout;
import com.evdevel.ui.proxies.ProxiesTreeTable;
import com.evdevel.ui.proxies.ProxyManager;
import com.evdevel.userlogger.LogEvent;
import com.evdevel.util.AccessGroup;
import com.evdevel.util.TransferListener;
import com.evdevel.util.FileUtils;
import com.evdevel.util.FtpSettings;
import com.evdevel.util.IntHashTable;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ProxySettings;
import com.evdevel.util.ProxySettingsGroup;
import com.evdevel.util.ServerAccessData;
import com.evdevel.util.ToStringComparator;
import com.evdevel.util.UserProfile;
import com.evdevel.util.address.AddressBook;
import com.evdevel.util.address.MailAddress;
import com.evdevel.util.ftp.FtpBook;
import com.evdevel.util.mail.Recipient;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Subclasses supply loadStorage, the licence and registration checks, the data, exclusion and
 * filter lists, and the on... callbacks. The inherited state flag (getStateFlag) switches between
 * local and remote behaviour in openStorage, getErrorReportFile, getBackupFolder and the template
 * readers.
 */
public abstract class ReportSettings extends StatefulTask implements Settings
{
	/**
	 * Preference key holding the last chosen project name. getLastSelectedProject reads it, with
	 * DEFAULT_PROJECT_NAME as fallback.
	 */
	public static final String LAST_SELECTED_PROJECT = "LastSelectedProject";

	public static final String DEFAULT_PROJECT_NAME = "news";

	/**
	 * openStorage sets it to the folder it was given, or to null when the state flag selects the
	 * remote database.
	 */
	protected static String applicationFolder;

	/**
	 * Lock counters that logMigrateLockStatistics writes to the log when releasing the migrate
	 * lock fails. The released count grows after each release that does not throw.
	 */
	private static int migrateLockAcquiredCount = 0;

	private static int migrateLockReleasedCount = 0;

	/**
	 * The database that the loaders and updaters of this class run against. openStorage replaces
	 * it, so anything read before a reopen belongs to the previous storage.
	 */
	protected ApplicationDatabase storage;

	/**
	 * The useLocal argument of the last openStorage. When this is true and the database proxies
	 * could not be read, loadProxyFromPrefs returns the proxy stored in the preferences.
	 */
	protected boolean useLocalSettings;

	/**
	 * In-memory application preferences behind the get/set pairs below. The setters only change
	 * this map; save() is what writes it to the storage.
	 */
	protected HashtableResultSet appPreferences = new HashtableResultSet( new int[]
	{ 0, -1, 1 }, false, true );

	protected static boolean dbUpgraded;

	/**
	 * Created on first use and then reused. Each loadUserProfiles call runs the same reader again
	 * and returns its freshly read array.
	 */
	private UserProfilesLoader userProfileReader;

	/**
	 * The Refreshable objects that notifyListeners calls. addListener refuses one already present,
	 * so each is refreshed once per notification.
	 */
	private Vector listeners = new Vector();

	/**
	 * The lock and stream of the one migrate lock this instance tracks. lockMigrateFileAt fills
	 * both fields; releaseMigrateLockAt releases the lock and closes the stream.
	 */
	private FileLock migrateFileLock = null;
	private FileOutputStream migrateFileStream = null;

	// caches
	private HashtableResultSet schedulerTemplateIds = new HashtableResultSet( new int[]
	{ 1, -1, 0 }, false, true );
	/**
	 * Template cache keyed by project id, then template id, with global templates under
	 * GLOBAL_TEMPLATE_KEY. loadAllReportTemplates, getReportTemplateCache and getProjectTemplates
	 * work on it, and invalidateTemplateCaches marks it stale after template writes.
	 */
	protected ReportTemplatesResultSet reportTemplates = new ReportTemplatesResultSet();
	protected static final TemplateNameComparator TEMPLATE_COMPARATOR = new TemplateNameComparator();
	/**
	 * The project key -1, under which global templates sit in a ReportTemplatesResultSet.
	 * saveReportTemplates and TemplateUpdater store global templates with the same -1 project id.
	 */
	protected static final Integer GLOBAL_TEMPLATE_KEY = new Integer( -1 );

	/**
	 * Every FtpBook read by getFtpProfiles goes through this loader, created on first use.
	 */
	private FtpProfilesBookLoader ftpProfilesLoader;
	/**
	 * Static, so getAddressBook of any instance and the static loadAddressBook share one loader.
	 * Each call still runs a fresh read against the database it is given.
	 */
	private static AddressBookLoader addressBookLoader;
	/**
	 * Cache of getUserProfiles; null means not read yet. resetUserProfiles and clearUserCache set
	 * it back to null.
	 */
	protected UserProfile[] userProfiles;
	/**
	 * Cache of refreshAccessGroups. It is read once and kept until a forced refresh,
	 * clearUserCache or saveAccessGroups.
	 */
	private AccessGroup[] accessGroups;

	private AccessGroupsLoader accessGroupsLoader;

	public static final String PREF_LAST_USER_NAME_EXISTS = "LastUserNameExistsInPrefs";

	public static final String PREF_LAST_USER_NAME = "LastUserName";

	public static final String PREF_LAST_USER_PASSWORD = "LastUserPassword";

	public static final String PREF_LAST_USER_PASSWORD_BACKUP = "LastUserPassword1";

	public static final String PREF_REMEMBER_PASSWORD = "RememberPass";

	public static final String DEFAULT_ADMIN_NAME = "Administrator";

	/**
	 * The hash that getStringMD5 gives for an empty password. getUserProfiles gives its fallback
	 * Administrator profile this same hash.
	 */
	public static final String EMPTY_PASSWORD_MD5 = AbstractApplication.getStringMD5( "" );

	/**
	 * Rows read by QuickTextsLoader. While they stay in sync, getQuickTexts answers from the
	 * loader's list; saveQuickTexts marks them stale.
	 */
	private ResultSet quickTexts = new ResultSet();
	private QuickTextsLoader quickTextsLoader;

	/**
	 * backupOldDatabase keeps the version number of the backed-up database in a file of this name
	 * inside backup/oldversion.
	 */
	public static final String VERSION_FILE_NAME = "version.txt";
	/**
	 * Value stored under the "ProxyServer" preference once the proxy kept in the preferences has
	 * been dealt with. loadProxyFromPrefs and resolveProxy use it so the import runs only once.
	 */
	private static final String IMPORTED_MARKER = "[Imported]";

	/**
	 * Only checks the folder argument; the storage is opened later by initialize or openStorage. A
	 * null or empty folder fails with ConfigurationException before any field is set.
	 */
	protected ReportSettings( String appFolder ) throws ConfigurationException
	{
		if( ( appFolder == null || appFolder.length() == 0 ) )
			throw new ConfigurationException( "Application folder must not be null or empty" );
	}

	public static boolean isDbUpgraded()
	{
		return ApplicationBase2.dbUpgraded;
	}

	/**
	 * Opens the storage from the given folder with useLocal false.
	 */
	protected void initialize( String appFolder ) throws ConfigurationException
	{
		openStorage( appFolder, false );
	}

	public ApplicationDatabase getStorage()
	{
		return storage;
	}

	protected void openStorage( String appFolder, boolean useLocal ) throws ConfigurationException
	{
		applicationFolder = !getStateFlag() ? appFolder : null;
		// Caches are invalidated before the storage is switched, so nothing read from a previous
		// storage is served afterwards.
		invalidateCaches();
		// the application database lives in the data folder, beside the project folders
		storage = !getStateFlag() ? FileContentDatabase.getInstance( appFolder + File.separator + "data" + File.separator ) : RemoteDatabase.getInstance();

		// A storage that is already open is kept as it is and not connected again.
		if( !storage.isOpen() )
		{
			storage.connect( useLocal );
			AbstractApplication.log( Level.FINEST, "Application storage initialized." );
		}
		useLocalSettings = useLocal;
		// loadStorage runs only when the storage reports it is not configured yet. After a
		// successful load the step is logged.
		if( !storage.isConfigured() )
		{
			try
			{
				loadStorage();
			}
			catch( ConfigurationException e )
			{
				// Status 7 makes the method start over. The current user is reset, the storage
				// closed, the state flag taken from IsRemoteDatabaseAccess, and openStorage called
				// again, so the retry may open the remote database instead of the local one. Any
				// other status is thrown on to the caller.
				if( e.GetStatus() == 7 )
				{
					AbstractApplication.ResetCurrentUser();
					if( storage != null )
						storage.close();
					setStateFlag( AbstractApplication.IsRemoteDatabaseAccess() );
					openStorage( appFolder, useLocal );
				}
				else
				{
					throw e;
				}
			}
			AbstractApplication.log( Level.FINEST, "Application storage loaded." );
		}
	}

	/** Restores a project backup into a temporary folder (for a restore). */
	public boolean restoreBackupToTemp( String appUid, String fileUid, String name, int type )
	{
		// The answer is storage.addFile called with the same four arguments.
		return storage.addFile( appUid, fileUid, name, type );
	}

	/** Whether the project restored into the temporary folder can be restored. */
	public boolean canRestoreTempProject( String fileUid, int value )
	{
		// The answer is storage.hasFlag for the file uid and value.
		return storage.hasFlag( fileUid, value );
	}

	/** Restores the project from the temporary folder under the given name. */
	public boolean restoreProjectFromTemp( String projectUid, String key, int value )
	{
		// The answer is storage.checkProject called with the three arguments.
		return storage.checkProject( projectUid, key, value );
	}

	/** Deletes the temporary restore folder. */
	public void deleteTempRestoreFolder( String projectUid, int value )
	{
		// Calls storage.setFlag with the project uid and value; nothing comes back.
		storage.setFlag( projectUid, value );
	}

	public boolean saveSerializedEntry( String projectNameOrUid, String namespace, TransferListener data, String name )
	{
		// Handed on to storage.addProject, whose result is returned unchanged.
		return storage.addProject( projectNameOrUid, namespace, data, name );
	}

	/** The backups of the project. */
	public ArrayList listBackups( String projectUid )
	{
		// The list comes from storage.listVersions for the project uid.
		return storage.listVersions( projectUid );
	}

	/** The names of the report styles in the styles folder (the server's in server mode). */
	public ArrayList listStyles()
	{
		// The list comes from storage.listProjects.
		return storage.listProjects();
	}

	/** Copies the default report styles into the styles folder where missing. */
	public boolean updateStyles()
	{
		// The result is storage.isEmpty().
		return storage.isEmpty();
	}

	/** The files of a report style, null when there is no such style. */
	public ArrayList getStyleFileNames( String projectUid )
	{
		// The list comes from storage.listFiles for the given uid.
		return storage.listFiles( projectUid );
	}

	/** The size of the project's files, -1 when it has no folder. */
	public long getProjectSize( String projectName )
	{
		// The value is storage.getTimestamp, the same call getProjectTimestamp makes.
		return storage.getTimestamp( projectName );
	}

	/** The error report of the application (a zip), made by the storage. */
	public FileContentResult getErrorReportZipFile( String appUid )
	{
		// The single-argument getFileContent of the storage supplies the zip's bytes.
		// createErrorReportFromStorage writes them to a temporary file.
		return storage.getFileContent( appUid );
	}

	public FileContentResult getFileContent( String fileUid, String appUid )
	{
		return storage.getFileContent( fileUid, appUid );
	}

	public FileContentResult getFileContentByName( String name )
	{
		// The content comes from storage.getStatus for the name.
		return storage.getStatus( name );
	}

	/** Takes the update lock of the project. */
	public final void lockUpdateFile( String projectName ) throws FileNotFoundException, IOException
	{
		// The storage keeps the lock, so lockUpdateFile, unlockUpdateFile and isUpdateFileLocked
		// must be given the same project name to refer to one lock.
		storage.lockUpdateFile( projectName );
	}

	/** Releases the update lock of the project. */
	public final void unlockUpdateFile( String projectName ) throws IOException
	{
		storage.unlockUpdateFile( projectName );
	}

	/** Whether an update of the project holds its update lock. */
	public final boolean isUpdateFileLocked( String projectName )
	{
		return storage.isUpdateFileLocked( projectName );
	}

	/** Takes the backup/restore lock of the project. */
	public final void lockBackupFile( String projectName ) throws FileNotFoundException, IOException
	{
		// Like the update lock, the backup lock is held by the storage. unlockBackupFile and
		// isBackupFileLocked must be given the same project name.
		storage.lockBackupFile( projectName );
	}

	/** Whether a backup or restore of the project holds its backup/restore lock. */
	public final boolean isBackupFileLocked( String projectName )
	{
		return storage.isBackupFileLocked( projectName );
	}

	public final ArrayList listEntries( String targetProjectName )
	{
		// The entries come from storage.listBackups for the target project.
		return storage.listBackups( targetProjectName );
	}

	public final ArrayList filterEntries( ArrayList list )
	{
		// The storage's filterNames does the filtering.
		return storage.filterNames( list );
	}

	public final void deleteEntry( String fileUid ) throws IOException
	{
		// storage.removeEntry does the work, and its IOException passes through.
		storage.removeEntry( fileUid );
	}
	public final void deleteFile( String projectName ) throws FileNotFoundException, IOException
	{
		storage.clearEntry( projectName );
	}

	public final boolean existsEntry( String projectNameOrUid )
	{
		// A ConfigurationException is logged and answered with false, so a failed check looks the
		// same as a missing project.
		try
		{
			return storage.isProjectPresent( projectNameOrUid );
		}
		catch( ConfigurationException e )
		{
			AbstractApplication.log( Level.INFO, "Cannot check whether project " + projectNameOrUid
					+ " exists", e );
			return false;
		}
	}

	/** Releases the backup/restore lock of the project. */
	public final void unlockBackupFile( String projectName ) throws IOException
	{
		storage.unlockBackupFile( projectName );
	}

	public final ArrayList getAvailableProjectNames()
	{
		return getAvailableProjectNamesFiltered( false );
	}
	/**
	 * Whether the project is one of the available ones: present in the data folder and, when
	 * the licence's project limit is reached, among the projects it allows.
	 */
	public boolean isProjectEnabled( String projectName )
	{
		// Builds the whole available list on each call and tests it with contains, so names must
		// match exactly.
		return getAvailableProjectNames().contains( projectName );
	}

	public final ArrayList getAccessibleProjectNames()
	{
		return getAccessibleProjectNamesFiltered( false );
	}

	public final ArrayList getAccessibleProjectNamesFiltered( boolean force )
	{
		// With no user logged in, or a user whose access group level is 0, the available list is
		// returned unfiltered.
		if( AbstractApplication.GetUserProfile() == null
		|| AbstractApplication.GetUserProfile().GetAccessGroupLevelId() == 0 )
			return getAvailableProjectNamesFiltered( force );
		ArrayList list = getAvailableProjectNamesFiltered( force );
		ArrayList accessibleList = new ArrayList();
		// Restricted users keep only the names canAccessProject allows, in the order of the
		// available list.
		for( String prjName: (ArrayList<String>)list )
			if( canAccessProject( prjName ) )
				accessibleList.add( prjName );
		return accessibleList;
	}

	public final ArrayList getAvailableProjectNamesFiltered( boolean force )
	{
		// The storage lists the projects; a null answer is logged and turned into an empty list.
		ArrayList list = storage.listAllProjects( force );
		if( list == null )
		{
			AbstractApplication.log( Level.INFO, "GetAvailableProjectNames returned null" );
			return new ArrayList();
		}
		// Once the licence's project limit is reached, names missing from the projects cache are
		// dropped. loadProjectResultSet trims that cache to the limit, so the list shrinks to the
		// projects the licence allows.
		if( LicenseManager.isProjectLimitReached() )
		{
			// An empty or missing cache is loaded first, so the check does not drop every name.
			if( projects == null || projects.GetKeys().size() == 0 )
				projects = getProjects( null );
			// Walking from the end means remove(i) only shifts entries that were already checked.
			for( int i = list.size() - 1; i >= 0; i-- )
			{
				String projectName = (String)list.get( i );
				if( !projects.ContainsProjectName( projectName ) )
					list.remove( i );
			}
		}
		return list;
	}

	public final RenameProjectStatus renameProject( String oldName, String newName, boolean duplicate )
	{
		// The storage's status is returned unchanged. The projects cache is marked stale either
		// way, since names may have changed.
		RenameProjectStatus rps = storage.renameProject( oldName, newName, duplicate );
		projects.SetInSync( false );
		return rps;
	}

	public final DeleteProjectStatus deleteProject( String projectName )
	{
		// The projects cache is marked stale after the storage's delete, whatever status it
		// returns.
		DeleteProjectStatus dps = storage.deleteProject( projectName );
		projects.SetInSync( false );
		return dps;
	}

	public final long getProjectTimestamp( String projectUid )
	{
		return storage.getTimestamp( projectUid );
	}

	/**
	 * Each call reads the profiles again through the shared reader.
	 */
	public UserProfile[] loadUserProfiles()
	{
		if( userProfileReader == null )
			userProfileReader = new UserProfilesLoader();
		AbstractProject.readApplicationSettings( storage, userProfileReader );
		return userProfileReader.getProfiles();
	}

	/**
	 * Marks the cached result sets out of sync, so their next read goes to the storage. User
	 * profiles, access groups, quick texts, logger dates and user projects are not touched here.
	 */
	public void invalidateCaches()
	{
		generateAfterUpdateTemplates.SetInSync( false );
		appPreferences.SetInSync( false );
		headerFooterSet.SetInSync( false );
		headerFooterOptions.SetInSync( false );
		schedulerTemplateIds.SetInSync( false );
		projectCategories.SetInSync( false );
		projectList.SetInSync( false );
		projects.SetInSync( false );
		projectUpdates.SetInSync( false );
		headerFooterTemplates.SetInSync( false );
		ftpSettings.SetInSync( false );
		reportTemplates.SetInSync( false );
		schedulerReportCache.SetInSync( false );
		reportTemplateOptions.SetInSync( false );
	}

	public static final String CHART_HTML_WIDTH_PREF_KEY = "ReportPreferenceOption.kChartHtmlWidthPref";

	public static final int DEFAULT_CHART_HTML_WIDTH = 640;

	/**
	 * Read from the preferences map; a missing or non-numeric value gives 640.
	 */
	public int getChartHtmlWidth()
	{
		return getInt( CHART_HTML_WIDTH_PREF_KEY, DEFAULT_CHART_HTML_WIDTH );
	}

	public static final String CHART_HTML_HEIGHT_PREF_KEY = "ReportPreferenceOption.kChartHtmlHeightPref";

	public static final int DEFAULT_CHART_HTML_HEIGHT = 480;

	/**
	 * Same rule, with 480 as the fallback.
	 */
	public int getChartHtmlHeight()
	{
		return getInt( CHART_HTML_HEIGHT_PREF_KEY, DEFAULT_CHART_HTML_HEIGHT );
	}

	/**
	 * Synchronized, so two callers cannot close the storage at once. If the storage is already
	 * closed the method returns at once, so onStorageClosed runs only when this call did the
	 * closing.
	 */
	@Override
	public synchronized void execute()
	{
		if( !storage.isOpen() )
			return;
		storage.close();
		onStorageClosed();
	}

	public abstract void onStorageClosed();

	/**
	 * Runs a schema upgrade under the migrate lock and returns true on success. Every failure
	 * becomes a ConfigurationException, and the finally block releases the lock whichever way the
	 * method leaves.
	 */
	protected boolean upgradeDatabase( DbSchemaUpgradeTool upgradeTool, String databaseFileName,
			String databaseVersionFileName ) throws ConfigurationException
	{
		try
		{
			// The lock file is databaseFileName followed directly by "migrate.lock": for
			// "/w/data/app.db" it is "/w/data/app.dbmigrate.lock". A null lock means another
			// process holds it, so the upgrade refuses to run.
			if( lockMigrateFileAt( databaseFileName ) == null )
				throw new ConfigurationException( LocalizedStrings.getString(
						AbstractApplication.getResourceBundle(), "app.upgrade.running" ) );

			// The upgrade starts from version 0. A false result is logged and thrown with the same
			// localized message.
			if( !upgradeTool.upgrade( 0, databaseFileName, databaseVersionFileName ) )
			{
				AbstractApplication.log( Level.INFO,
						LocalizedStrings.getString( AbstractApplication.getResourceBundle(), "app.db.upg.fail" ) );
				throw new ConfigurationException( LocalizedStrings.getString(
						AbstractApplication.getResourceBundle(), "app.db.upg.fail" ) );
			}
			// clearAll runs only after a successful upgrade.
			upgradeTool.clearAll();
			return true;
		}
		catch( FileNotFoundException fnf )
		{
			// FileNotFoundException is caught before IOException because it is the narrower type.
			// Both mean the lock file could not be opened or locked.
			AbstractApplication.log( Level.INFO, "Failed to acquire migrate lock to convert application "
					+ "preferences database", fnf );
			throw new ConfigurationException( LocalizedStrings.getString(
					AbstractApplication.getResourceBundle(), "app.convert.cannot.lock" ) );
		}
		catch( IOException ioie )
		{
			AbstractApplication.log( Level.INFO, "Failed to acquire migrate lock to convert application "
					+ "preferences database", ioie );
			throw new ConfigurationException( LocalizedStrings.getString(
					AbstractApplication.getResourceBundle(), "app.convert.cannot.lock" ) );
		}
		finally
		{
			try
			{
				// Runs even when the lock was never taken. Release errors are only logged, so they
				// do not hide the method's own result or exception.
				releaseMigrateLockAt( databaseFileName );
			}
			catch( IOException ioie )
			{
				AbstractApplication.log( Level.INFO, "Failed to release migrate lock when converting "
						+ "application preferences database", ioie );
			}
		}
	}

	/**
	 * Collects from this storage what a copy of one project needs, and returns it as a
	 * ProjectData.
	 */
	public ProjectData buildProjectData( int projectId, ProjectDatabase3 db, boolean copyMode,
			ProjectInformation prevInfo, int validationFlags )
	{
		// project address book
		HashMap storedAddressBook = new HashMap();
		try
		{
			// When prevInfo is given, the address book is synced only if ProjectInformation's
			// static slot is still empty, and the result is stored in that slot. With no prevInfo
			// it is synced only to fill storedAddressBook. With prevInfo and a filled slot nothing
			// runs and the map stays empty.
			if( prevInfo != null && ProjectInformation.GetAddressBook() == null )
				ProjectInformation.SetAddressBook( syncAddressBook( storage, copyMode, storedAddressBook ) );
			else if( prevInfo == null )
				syncAddressBook( storage, copyMode, storedAddressBook );
		}
		catch( SQLite.Exception exc )
		{
			// A database error is logged, and the build goes on with whatever the map holds.
			AbstractApplication.log( Level.INFO, "Failed to synchronize backup emails " + exc.getMessage(), exc );
		}

		// ftp profiles
		HashMap oldProfiles = new HashMap();
		try
		{
			// Same rule as for the address book. The static FTP book slot is filled once, and
			// oldProfiles maps old profile ids to profiles.
			if( prevInfo != null && ProjectInformation.GetFTPBook() == null )
				ProjectInformation.SetFTPBook( syncFtpProfiles( storage, copyMode, oldProfiles ) );
			else if( prevInfo == null )
				syncFtpProfiles( storage, copyMode, oldProfiles );
		}
		catch( SQLite.Exception exc )
		{
			AbstractApplication.log( Level.INFO, "Failed to synchronize backup ftp profiles " + exc.getMessage(), exc );
		}

		// header/footer list
		HashMap oldHeaderFooters = new HashMap();
		try
		{
			// Same rule for the header/footer list. oldHeaderFooters maps old header/footer ids to
			// their CompanyInfo.
			if( prevInfo != null && ProjectInformation.GetHFResultSet() == null )
				ProjectInformation.SetHFResultSet( loadHeaderFooterTemplatesSynced( storage, copyMode,
						oldHeaderFooters ) );
			else if( prevInfo == null )
				loadHeaderFooterTemplatesSynced( storage, copyMode, oldHeaderFooters );
		}
		catch( SQLite.Exception exc )
		{
			AbstractApplication.log( Level.INFO, "Failed to synchronize backup header/footer templates "
					+ exc.getMessage(), exc );
		}

		// generate after update templates
		ArrayList txGenAUIDs = loadGenerateAfterUpdateIds( projectId, storage );

		// report templates
		ArrayList txTemplates = null;
		// Because && binds tighter, this reads prevInfo == null || ((validationFlags == 2 ||
		// copyMode) && prevInfo.GetReportTemplates() == null). With prevInfo set, copyMode false
		// and validationFlags 8, no templates are loaded and the field in ProjectData stays null.
		if( prevInfo == null || ( validationFlags == 2 || copyMode )
				&& prevInfo.GetReportTemplates() == null )
		{
			// loadReportTemplates remaps the templates with the three maps filled above, so those
			// syncs must run first.
			txTemplates = loadReportTemplates( projectId, this, storedAddressBook, oldProfiles,
					oldHeaderFooters, db, prevInfo );
		}

		// schedulers
		ArrayList txSchedulers = null;
		// Same shape as the template condition, with 8 in place of 2.
		if( prevInfo == null
				|| ( validationFlags == 8 || copyMode )
				&& prevInfo.GetSchedulers() == null )
		{
			txSchedulers = new ArrayList();
			// AbstractApplication.LoadProjectSchedulers fills the new list with the project's
			// schedulers.
			AbstractApplication.LoadProjectSchedulers( txSchedulers, projectId, false, this );
		}
		
		// project category
		ProjectCategory txProjectCategory = null;
		if( copyMode )
		{
			// The category, like the data filters below, is taken only in copy mode; otherwise it
			// stays null.
			txProjectCategory = getProjectCategory( projectId, storage );
		}
		
		// Data files and exclusion files come from the subclass in every case.
		ArrayList txDataFiles = getDataFiles();
		
		ArrayList txExclusionFiles = getExclusionFiles();
		
		ArrayList txDataFilters = null;
		if( copyMode )
		{
			txDataFilters = getDataFilters( projectId );
		}
	
		// The maps handed over are keyed by old ids. In copy mode the entries they hold carry the
		// target's ids after the sync.
		return new ProjectData( txGenAUIDs, txSchedulers,
				txTemplates, oldProfiles, storedAddressBook, oldHeaderFooters, txProjectCategory,
				txDataFiles, txExclusionFiles, txDataFilters );
	}

	public abstract ArrayList getDataFiles();
	
	public abstract ArrayList getExclusionFiles();
	
	public abstract ArrayList getDataFilters( int prjId );

	/**
	 * Returns the template ids set to be generated after an update of the project, or null when it
	 * has none.
	 */
	protected ArrayList loadGenerateAfterUpdateIds( int projectId, ApplicationDatabase db )
	{
		GenerateAfterUpdateIdsLoader loader = new GenerateAfterUpdateIdsLoader( projectId );
		AbstractProject.readApplicationSettings( db, loader );
		return loader.getIds();
	}

	/**
	 * Loads the project's own templates from the root's storage, sorted, and remaps their address,
	 * FTP and header/footer ids. Returns null when the project has no templates, or only global
	 * ones.
	 */
	protected ArrayList loadReportTemplates( int projectId, ReportSettings root,
			HashMap storedAddressBook, HashMap oldProfiles, HashMap oldHeaderFooters,
			ProjectDatabase3 db, ProjectInformation prevInfo )
	{
		AbstractReportTemplate t = null;
		ArrayList txTemplates = null;
		final ReportTemplatesResultSet templateSet = new ReportTemplatesResultSet();
		// load templates
		ProjectDataAccess executer = new ProjectDataAccess()
		{
			@Override
			public void execute() throws SQLite.Exception
			{
				// Reads every template of every project; the project's own templates are picked
				// out of the set afterwards.
				insert( SqlQueries.selectAllReportTemplates(), templateSet );
			}

			@Override
			public String getTitle()
			{
				return "ReportTemplateReader";
			}
		};
		AbstractProject.readApplicationSettings( root.getStorage(), executer );
		// The project name comes from the root's projects cache and is passed to each template's
		// load.
		String projectName = root.getProjects( null ).GetProjectName( projectId );
		Integer projKey = new Integer( projectId );
		// The secondary keys under the project id are its template ids; null means the project has
		// none.
		Collection templates = templateSet.GetSecondaryKeys( projKey );
		if( templates == null )
			return txTemplates;
		// keep only the project (non-global) templates
		ReportUITemplate tuple = null;
		ArrayList uiTemplates = null;
		for( Iterator i = templates.iterator(); i.hasNext(); )
		{
			Integer key = (Integer)i.next();
			tuple = (ReportUITemplate)templateSet.GetValue( projKey, key );
			// Null values are skipped as well as global templates, which saveReportTemplates
			// stores under project -1.
			if( tuple == null || tuple.IsGlobal() )
				continue;
			if( uiTemplates == null )
				uiTemplates = new ArrayList();
			uiTemplates.add( tuple );
		}
		if( uiTemplates == null )
			return txTemplates;
		// Sorted with ApplicationBase2's TEMPLATE_COMPARATOR before the templates are built, so
		// the list comes back in that order.
		Collections.sort( uiTemplates, ApplicationBase2.TEMPLATE_COMPARATOR );
		for( Iterator i = uiTemplates.iterator(); i.hasNext(); )
		{
			tuple = (ReportUITemplate)i.next();
			// The template class comes from the stored type, and the description column is passed
			// to setBasePath.
			t = AbstractApplication.CreateReportTemplateInstance( tuple.GetType() );
			t.setType( tuple.GetType() );
			t.setTemplateName( tuple.GetName() );
			t.setId( tuple.GetId() );
			t.setGlobal( false );
			t.setBasePath( tuple.GetDescription() );
			// Each template receives prevInfo before load, which reads its settings from the root
			// storage and the project database.
			t.setProjectInformation( prevInfo );
			t.load( root.getStorage(), db, projectName, projectId );
			if( txTemplates == null )
				txTemplates = new ArrayList();
			txTemplates.add( t );
		}
		// Ids are remapped only after every template is loaded, because load fills in the ids
		// being remapped.
		remapTemplateIds( txTemplates, root, storedAddressBook, oldProfiles, oldHeaderFooters );
		return txTemplates;
	}

	/**
	 * Remaps recipient address ids first, then FTP ids, then header/footer ids. Each comes from
	 * its own map of old id to entry.
	 */
	public static void remapTemplateIds( ArrayList templates, ReportSettings root,
			HashMap storedAddressBook, HashMap oldProfiles, HashMap oldHeaderFooters )
	{
		remapEmailAddressIds( templates, root, storedAddressBook );
		remapIntIds( templates, root.getStorage(), oldProfiles );
		remapTemplateIdsFromStorage( templates, root.getStorage(), oldHeaderFooters );
	}

	/**
	 * Sets each template's header/footer id from oldHeaderFooters. A null list or null map changes
	 * nothing.
	 */
	protected static void remapTemplateIdsFromStorage( ArrayList templates, ApplicationDatabase db,
			HashMap oldHeaderFooters )
	{
		if( templates == null )
			return;
		if( oldHeaderFooters == null )
			return;
		for( Iterator i = templates.iterator(); i.hasNext(); )
		{
			AbstractReportTemplate t = (AbstractReportTemplate)i.next();
			// The map is keyed by the old header/footer id the template still holds. The
			// CompanyInfo found may carry a new id after syncing.
			CompanyInfo ci = (CompanyInfo)oldHeaderFooters.get( t.getHfSetId() );
			if( ci == null )
			{
				// A header/footer missing from the map is dropped: the template gets -1, meaning
				// none.
				t.setHfSetId( -1, db );
				continue;
			}
			if( t.getHfSetId() != ci.getId() )
			{
				// Example: a template with header/footer 5, whose map entry now has id 12, is set
				// to 12. One whose entry still has id 5 is left alone.
				t.setHfSetId( ci.getId(), db );
			}
		}
	}

	/**
	 * Gives each recipient's address the id its old id maps to in storedBook. Templates without
	 * recipients are skipped.
	 */
	public static void remapEmailAddressIds( ArrayList templates, ReportSettings root,
			HashMap storedBook )
	{
		if( templates == null )
			return;
		if( storedBook == null )
			return;
		for( Iterator i = templates.iterator(); i.hasNext(); )
		{
			AbstractReportTemplate t = (AbstractReportTemplate)i.next();
			ArrayList list = t.getClientFiles();
			if( list == null || list.size() == 0 )
				continue;
			for( Iterator j = list.iterator(); j.hasNext(); )
			{
				Recipient recipient = (Recipient)j.next();
				int oldId = recipient.getAddress().getId();
				// storedBook is keyed by the old id, while syncAddressBook may have changed the
				// entry's own id; that difference is how a changed id is found.
				MailAddress address = (MailAddress)storedBook.get( new Integer( oldId ) );
				// Addresses missing from the book, or whose id did not change, keep their id.
				if( address == null || address.getId() == oldId )
					continue;
				recipient.getAddress().setId( address.getId() );
			}
		}
	}

	/**
	 * Rewrites each template's FTP id array from oldProfiles, which is keyed by old profile id.
	 */
	protected static void remapIntIds( ArrayList templates, ApplicationDatabase db, HashMap oldProfiles )
	{
		if( templates == null )
			return;
		if( oldProfiles == null )
			return;
		for( Iterator i = templates.iterator(); i.hasNext(); )
		{
			AbstractReportTemplate t = (AbstractReportTemplate)i.next();
			int[] ids = t.getFtpIds();
			if( ids == null || ids.length == 0 )
				continue;
			for( int j = 0; j < ids.length; j++ )
			{
				// Example: ids {3, 4}, where profile 3 became 9 and 4 kept its id, give {9, 4}.
				// Unknown ids stay as they are.
				FtpSettings profile = (FtpSettings)oldProfiles.get( new Integer( ids[j] ) );
				if( profile == null )
					continue;
				if( profile.getId() == ids[j] )
					continue;
				ids[j] = profile.getId();
			}
			// The array is changed in place and then set back, so the template sees the change.
			t.setFtpIds( ids );
		}
	}

	/**
	 * Reads the header/footer list of the given storage and records each entry in
	 * oldHeaderFooters. In copy mode each entry is matched by name against the application storage
	 * and takes that id, or is saved there as new and then takes the new id. The returned set is
	 * the source list.
	 */
	private static DoubleHashtableResultSet loadHeaderFooterTemplatesSynced(
			ApplicationDatabase storage, boolean copyMode, HashMap oldHeaderFooters )
			throws SQLite.Exception
	{
		DoubleHashtableResultSet bookSet = new DoubleHashtableResultSet( new int[]
		{ 0, -1, 1, 1, 0 } );
		// Reading the list clears bookSet first, because loadHeaderFooterTemplateList calls
		// CleanupAll on a set it is given.
		ArrayList projectHFs = loadHeaderFooterTemplateList( storage, bookSet );
		if( projectHFs == null )
			return bookSet;
		for( Iterator i = projectHFs.iterator(); i.hasNext(); )
		{
			UITemplate ui = (UITemplate)i.next();
			CompanyInfo info = new CompanyInfo( ui.GetId() );
			info.setName( ui.GetName() );
			// Options are loaded from the source only in copy mode, since only then are entries
			// written to the target.
			if( copyMode )
				info.load( storage );
			if( oldHeaderFooters == null )
				oldHeaderFooters = new HashMap();
			oldHeaderFooters.put( info.getId(), info );
		}
		if( oldHeaderFooters == null )
			return bookSet;
		// check if the same header/footers already exist in the target database
		Collection oldHeader = oldHeaderFooters.values();
		if( oldHeader == null || oldHeader.size() == 0 )
			return bookSet;
		// Outside copy mode the map keeps the source ids unchanged.
		if( !copyMode )
			return bookSet;
		ArrayList newCompanies = null;
		// The target list comes from the application storage, not from the storage passed in.
		ArrayList projectCompanies = AbstractApplication.GetApplicationStorage().getHeaderFooterTemplates();
		HashSet currentCompanies = null;
		if( projectCompanies != null )
		{
			for( Iterator j = projectCompanies.iterator(); j.hasNext(); )
			{
				UITemplate ui = (UITemplate)j.next();
				CompanyInfo info = new CompanyInfo( ui.GetId() );
				info.setName( ui.GetName() );
				info.load();
				if( currentCompanies == null )
					currentCompanies = new HashSet();
				currentCompanies.add( info );
			}
		}
		for( Iterator j = oldHeader.iterator(); j.hasNext(); )
		{
			CompanyInfo oldCompany = (CompanyInfo)j.next();
			boolean companyFound = false;
			if( currentCompanies != null )
			{
				for( Iterator k = currentCompanies.iterator(); k.hasNext(); )
				{
					// Only names are compared. When several target entries share a name, the last
					// one seen supplies the id.
					CompanyInfo existing = (CompanyInfo)k.next();
					// compare only names
					if( existing.getName().equals( oldCompany.getName() ) )
					{
						oldCompany.setId( existing.getId() );
						companyFound = true;
					}
				}
			}
			if( companyFound )
				continue;
			if( newCompanies == null )
				newCompanies = new ArrayList();
			newCompanies.add( oldCompany );
		}
		if( newCompanies == null )
			return bookSet;
		for( Iterator j = newCompanies.iterator(); j.hasNext(); )
		{
			CompanyInfo compInfo = (CompanyInfo)j.next();
			// Id -1 makes saveHeaderFooter take its insert branch.
			compInfo.setId( -1 );
			AbstractApplication.GetApplicationStorage().saveHeaderFooter( compInfo.getId(),
					compInfo.getName(), compInfo.getOptions() );
		}
		// fetch the ids of the newly created entries
		projectCompanies = AbstractApplication.GetApplicationStorage().getHeaderFooterTemplates();
		// New ids are found by name in the list read again after the saves; with duplicate names
		// the last match wins.
		for( Iterator j = newCompanies.iterator(); j.hasNext(); )
		{
			CompanyInfo compInfo = (CompanyInfo)j.next();
			for( Iterator k = projectCompanies.iterator(); k.hasNext(); )
			{
				UITemplate created = (UITemplate)k.next();
				if( created.GetName().equals( compInfo.getName() ) )
					compInfo.setId( created.GetId() );
			}
		}
		return bookSet;
	}

	/**
	 * Reads the address book of the given storage and maps each address by its id into
	 * oldAddressBook. In copy mode each address is matched by email against the application
	 * storage and takes that id; unmatched ones are inserted and then take their new ids. Returns
	 * the source book, or null when the book or its address collection is missing.
	 */
	public static AddressBook syncAddressBook( ApplicationDatabase storage, boolean copyMode,
			HashMap oldAddressBook ) throws SQLite.Exception
	{
		AddressBook txAddressBook = loadAddressBookFrom( storage, null );
		if( txAddressBook == null )
			return null;
		Collection addressSet = txAddressBook.getAddresses();
		if( addressSet == null )
			return null;
		for( Iterator i = addressSet.iterator(); i.hasNext(); )
		{
			MailAddress address = (MailAddress)i.next();
			if( oldAddressBook == null )
				oldAddressBook = new HashMap();
			oldAddressBook.put( new Integer( address.getId() ), address );
		}
		if( oldAddressBook == null )
			return txAddressBook;
		Collection oldAddresses = oldAddressBook.values();
		if( oldAddresses == null || oldAddresses.size() == 0 )
			return txAddressBook;
		// Outside copy mode the map holds the source addresses with their own ids.
		if( !copyMode )
			return txAddressBook;
		ArrayList newAddresses = null;
		// The target book is read with the shared static loader.
		AddressBook targetBook = loadAddressBook( AbstractApplication.GetApplicationStorage().getStorage() );
		Collection targetAddresses = null;
		if( targetBook != null )
			targetAddresses = targetBook.getAddresses();
		for( Iterator j = oldAddresses.iterator(); j.hasNext(); )
		{
			MailAddress oldAddress = (MailAddress)j.next();
			boolean found = false;
			if( targetAddresses != null )
			{
				for( Iterator k = targetAddresses.iterator(); k.hasNext(); )
				{
					MailAddress existing = (MailAddress)k.next();
					// Emails are compared with equals, so addresses differing only in letter case
					// count as different.
					if( existing.getEmail().equals( oldAddress.getEmail() ) )
					{
						if( existing.getId() != oldAddress.getId() )
							oldAddress.setId( existing.getId() );
						found = true;
					}
				}
			}
			if( found )
				continue;
			if( newAddresses == null )
				newAddresses = new ArrayList();
			// Id -1 marks the address as new before it is saved.
			oldAddress.setId( -1 );
			newAddresses.add( oldAddress );
		}
		// save new addresses and update ids of old ones pointing to the new emails
		if( newAddresses == null )
			return txAddressBook;
		// With a null old book, saveAddressBook inserts every entry and deletes nothing.
		AbstractApplication.GetApplicationStorage().saveAddressBook( null, newAddresses );
		// load the target addresses again to fetch ids for the new entries
		targetBook = AbstractApplication.GetApplicationStorage().getAddressBook();
		if( targetBook != null )
			targetAddresses = targetBook.getAddresses();
		// New ids are recovered by email from the book read after the save.
		for( Iterator j = newAddresses.iterator(); j.hasNext(); )
		{
			MailAddress oldAddress = (MailAddress)j.next();
			for( Iterator k = targetAddresses.iterator(); k.hasNext(); )
			{
				MailAddress existing = (MailAddress)k.next();
				if( existing.getEmail().equals( oldAddress.getEmail() ) )
					oldAddress.setId( existing.getId() );
			}
		}
		return txAddressBook;
	}

	/**
	 * Same matching as syncAddressBook, but by profile name against the application storage's FTP
	 * book. It fills oldProfiles with old id to profile.
	 */
	private static FtpBook syncFtpProfiles( ApplicationDatabase storage,
			boolean copyMode, HashMap oldProfiles ) throws SQLite.Exception
	{
		FtpBook txBook = loadFtpProfiles( storage, null );
		if( txBook == null )
			return txBook;
		Collection profiles = txBook.getProfiles();
		if( profiles == null )
			return txBook;
		for( Iterator i = profiles.iterator(); i.hasNext(); )
		{
			FtpSettings profile = (FtpSettings)i.next();
			if( oldProfiles == null )
				oldProfiles = new HashMap();
			oldProfiles.put( new Integer( profile.getId() ), profile );
		}
		// A source without profiles returns null rather than the book.
		if( oldProfiles == null )
			return null;
		Collection oldFtpProfiles = oldProfiles.values();
		if( oldFtpProfiles == null || oldFtpProfiles.size() == 0 )
			return null;
		if( !copyMode )
			return txBook;
		ArrayList newProfiles = null;
		// The target profiles come from the application storage.
		FtpBook targetBook = AbstractApplication.GetApplicationStorage().getFtpProfiles();
		HashSet targetProfiles = null;
		if( targetBook != null )
			targetProfiles = targetBook.getProfiles();
		for( Iterator j = oldFtpProfiles.iterator(); j.hasNext(); )
		{
			FtpSettings oldProfile = (FtpSettings)j.next();
			boolean found = false;
			if( targetProfiles != null )
			{
				for( Iterator k = targetProfiles.iterator(); k.hasNext(); )
				{
					FtpSettings existing = (FtpSettings)k.next();
					if( existing.getName().equals( oldProfile.getName() ) )
					{
						if( existing.getId() != oldProfile.getId() )
							oldProfile.setId( existing.getId() );
						found = true;
					}
				}
			}
			if( found )
				continue;
			if( newProfiles == null )
				newProfiles = new ArrayList();
			// Id -1 marks an unmatched profile as new.
			oldProfile.setId( -1 );
			newProfiles.add( oldProfile );
		}
		if( newProfiles == null )
			return txBook;
		// With a null old set, saveFtpProfiles inserts every entry and sets each one's id from the
		// last insert.
		AbstractApplication.GetApplicationStorage().saveFtpProfiles( (HashSet)null, (List)newProfiles );
		// load the target profiles again to fetch ids for the new entries
		targetBook = AbstractApplication.GetApplicationStorage().getFtpProfiles();
		if( targetBook != null )
			targetProfiles = targetBook.getProfiles();
		// The ids are then matched again by name against the book read after the save.
		for( Iterator j = newProfiles.iterator(); j.hasNext(); )
		{
			FtpSettings oldProfile = (FtpSettings)j.next();
			for( Iterator k = targetProfiles.iterator(); k.hasNext(); )
			{
				FtpSettings existing = (FtpSettings)k.next();
				if( existing.getName().equals( oldProfile.getName() ) )
					oldProfile.setId( existing.getId() );
			}
		}
		return txBook;
	}

	protected ProjectInformation getProjectInformation( int projectId, ApplicationDatabase db )
	{
		// Reads the project list of db into a new set, then picks the project by id.
		ProjectResultSet oldProjects = loadProjectResultSet( null, null, db );
		return oldProjects.GetProjectInfo( projectId );
	}

	protected ProjectCategory getProjectCategory( int projId, ApplicationDatabase db )
	{
		// Reads the categories of db into a new set through findProjectCategory.
		return findProjectCategory( projId, db, (ProjectCategoriesResultSet)null );
	}

	/**
	 * Writes the application preferences to the application database: those of the user logged
	 * in, or the default ones (user -1) when nobody is, replacing the stored ones.
	 */
	public void save()
	{
		// -1 stands for the default preferences used when nobody is logged in.
		final int userId = AbstractApplication.GetUserProfile() == null ? -1 : AbstractApplication
				.GetUserProfile().GetId();
		final HashtableResultSet values = appPreferences;
		ProjectUpdater updater = new ProjectUpdater()
		{
			@Override
			public String getUpdaterName()
			{
				return "GlobalPreferencesAdapter";
			}

			@Override
			public void performUpdate() throws SQLite.Exception
			{
				// The user's stored preferences are deleted, and the whole map is written again in
				// one transaction. A key no longer in the map therefore disappears from the
				// database too.
				drop( "begin; " );
				drop( SqlQueries.deleteGlobalPreferences( userId ) );
				for( Iterator i = values.GetKeys().iterator(); i.hasNext(); )
				{
					String key = (String)i.next();
					String value = (String)values.GetValue( key, null );
					// Null values are skipped. setString turns null into "", so values written
					// through the setters are always stored.
					if( value != null )
						drop( SqlQueries.insertGlobalPreference( key, value, userId ) );
				}
				drop( "commit; " );
			}
		};
		AbstractProject.updateApplicationSettings( storage, updater );
	}

	public String getString( String key, String defaultValue )
	{
		// Example: after setString(k, null) the map holds "", so getString(k, "x") returns ""
		// rather than "x".
		String value = (String)appPreferences.GetValue( key, null );
		return value != null ? value : defaultValue;
	}

	public boolean setString( String key, String value )
	{
		if( value == null )
			value = "";
		return appPreferences.PutKeyValue( key, value );
	}

	public int getInt( String key, int defaultValue )
	{
		// Example: "12" gives 12, while a missing key or "abc" gives defaultValue.
		String s = (String)appPreferences.GetValue( key, null );
		int value = defaultValue;
		try
		{
			if( s != null )
				value = Integer.parseInt( s );
		}
		catch( NumberFormatException ex )
		{
		}
		return value;
	}

	public boolean setInt( String key, int value )
	{
		return appPreferences.PutKeyValue( key, String.valueOf( value ) );
	}

	public boolean getBoolean( String key, boolean defaultValue )
	{
		// Stored as "1" or "0". Any other number, such as "2", reads as false, while text that is
		// not a number, such as "true", falls back to defaultValue.
		String s = (String)appPreferences.GetValue( key, null );
		int defInt = defaultValue ? 1 : 0;
		int value = defInt;
		try
		{
			if( s != null )
				value = Integer.parseInt( s );
		}
		catch( NumberFormatException ex )
		{
		}
		return value == 1;
	}

	public boolean setBoolean( String key, boolean value )
	{
		int newValue = value ? 1 : 0;
		return appPreferences.PutKeyValue( key, String.valueOf( newValue ) );
	}

	public float getFloat( String key, float defaultValue )
	{
		// A missing or unparsable value gives defaultValue, as for getInt.
		String s = (String)appPreferences.GetValue( key, null );
		float value = defaultValue;
		try
		{
			if( s != null )
				value = Float.parseFloat( s );
		}
		catch( NumberFormatException ex )
		{
		}
		return value;
	}

	public boolean setFloat( String key, float value )
	{
		return appPreferences.PutKeyValue( key, String.valueOf( value ) );
	}

	/**
	 * Stored as decimal text; there is no matching getLong here.
	 */
	public boolean setLong( String key, long value )
	{
		return appPreferences.PutKeyValue( key, String.valueOf( value ) );
	}

	public double getDouble( String key, double defaultValue )
	{
		// Same fallback rule as getFloat.
		String s = (String)appPreferences.GetValue( key, null );
		double value = defaultValue;
		try
		{
			if( s != null )
				value = Double.parseDouble( s );
		}
		catch( NumberFormatException ex )
		{
		}
		return value;
	}

	public boolean setDouble( String key, double value )
	{
		return appPreferences.PutKeyValue( key, String.valueOf( value ) );
	}

	/**
	 * Fills the given set, or a new one, with every report template and returns that same set. The
	 * state flag is passed through to applyLimit.
	 */
	public static ReportTemplatesResultSet loadAllReportTemplates( final ApplicationDatabase db,
			ReportTemplatesResultSet set )
	{
		final ReportTemplatesResultSet templateSet = set != null ? set
				: new ReportTemplatesResultSet();
		ProjectDataAccess executer = new ProjectDataAccess()
		{
			@Override
			public void execute() throws SQLite.Exception
			{
				applyLimit( templateSet, SqlQueries.selectAllReportTemplates(), StatefulTask.getStateFlag() );
			}

			@Override
			public String getTitle()
			{
				return "ReportTemplatesReader";
			}
		};
		AbstractProject.readApplicationSettings( db, executer );
		return templateSet;
	}

	/**
	 * Like loadAllReportTemplates, but with the non-trigger template query.
	 */
	public static ReportTemplatesResultSet loadUnusedReportTemplates( final ApplicationDatabase db,
			ReportTemplatesResultSet set )
	{
		final ReportTemplatesResultSet templateSet = set != null ? set
				: new ReportTemplatesResultSet();
		ProjectDataAccess executer = new ProjectDataAccess()
		{
			@Override
			public void execute() throws SQLite.Exception
			{
				applyLimit( templateSet, SqlQueries.selectNonTriggerReportTemplates(), StatefulTask.getStateFlag() );
			}

			@Override
			public String getTitle()
			{
				return "ReportTemplatesReader";
			}
		};
		AbstractProject.readApplicationSettings( db, executer );
		return templateSet;
	}

	/**
	 * Like loadAllReportTemplates, limited to the templates of one project.
	 */
	public static ReportTemplatesResultSet loadProjectReportTemplates( final int projectId,
			ApplicationDatabase db, ReportTemplatesResultSet set )
	{
		final ReportTemplatesResultSet templateSet = set != null ? set
				: new ReportTemplatesResultSet();
		ProjectDataAccess executor = new ProjectDataAccess()
		{
			@Override
			public void execute() throws SQLite.Exception
			{
				applyLimit( templateSet, SqlQueries.selectReportTemplatesForProject( projectId ), StatefulTask.getStateFlag() );
			}

			@Override
			public String getTitle()
			{
				return "ReportTemplatesReaderForProject";
			}
		};
		AbstractProject.readApplicationSettings( db, executor );
		return templateSet;
	}

	public ArrayList getUserProjectsNew( boolean filter )
	{
		// filter true reads the active project updates, false the inactive ones.
		return getProjectUpdates( filter, null );
	}

	public void addListenerTask( final TaskProgress task )
	{
		ProjectUpdater updater = new ProjectUpdater()
		{
			@Override
			public void performUpdate() throws SQLite.Exception, ConfigurationException
			{
				// Runs the run-status update built from the task; nothing is read back.
				drop( SqlQueries.updatePrjUpdateRunStatusByStartAt( task ) );
			}
		};
		AbstractProject.updateApplicationSettings( getStorage(), updater );
	}

	/**
	 * Reads project update rows into TaskProgress objects. When db is null the read goes through
	 * the storage; otherwise it runs directly on db.
	 */
	public ArrayList getProjectUpdates( final boolean filter, DatabaseAccess db )
	{
		final ResultSet set = new ResultSet();
		if( db == null )
		{
			ProjectDataAccess executer = new ProjectDataAccess()
			{
				@Override
				public void execute() throws SQLite.Exception
				{
					insert( filter ? SqlQueries.selectActivePrjUpdates() : SqlQueries.selectInactivePrjUpdates(), set );
				}

				@Override
				public String getTitle()
				{
					return "ProjectUpdatesReader";
				}
			};
			AbstractProject.readApplicationSettings( getStorage(), executer );
		}
		else
		{
			try
			{
				db.insert( filter ? SqlQueries.selectActivePrjUpdates() : SqlQueries.selectInactivePrjUpdates(), set );
			}
			catch( SQLite.Exception e )
			{
				// On the direct path a database error is logged, and an empty list results.
				AbstractApplication.log( Level.INFO, "Could not read the project updates", e );
			}
		}
		ArrayList list = new ArrayList();
		for( int i = 0; i < set.GetRowCount(); i++ )
		{
			// Columns: 0 id, 1 action, 2 task id, 3 project id, 4 column id, 5 start, 6 project
			// name, 7 category name, 8 category id, 9 list id, 10 status, 11 end, 12 task name. A
			// value that does not parse throws out of the method.
			String[] row = (String[])set.GetRows().get( i );
			int id = Integer.parseInt( row[0] );
			byte projectAction = Byte.parseByte( row[1] );
			long taskId = Long.parseLong( row[2] );
			int projectId = Integer.parseInt( row[3] );
			int columnId = Integer.parseInt( row[4] );
			int startDateTime = Integer.parseInt( row[5] );
			String projectName = row[6];
			String categoryName = row[7];
			byte categoryId = Byte.parseByte( row[8] );
			long listId = Long.parseLong( row[9] );
			byte status = Byte.parseByte( row[10] );
			long endDateTime = Long.parseLong( row[11] );
			// The constructor takes these values in its own order (start before action, end before
			// list id), not in column order.
			TaskProgress task = new TaskProgress( id, taskId, startDateTime, projectAction, projectName,
					categoryName, categoryId, endDateTime, listId, projectId, columnId, status );
			task.setName( row[12] );
			list.add( task );
		}
		return list;
	}

	public ArrayList getMultipleProjectUpdates( boolean filter )
	{
		return readMultipleProjectUpdates( filter, null );
	}

	/**
	 * Same two paths as getProjectUpdates, but builds ProjectListItems.
	 */
	public ArrayList readMultipleProjectUpdates( final boolean filter, DatabaseAccess db )
	{
		final ResultSet set = new ResultSet();
		if( db == null )
		{
			ProjectDataAccess executer = new ProjectDataAccess()
			{
				@Override
				public void execute() throws SQLite.Exception
				{
					insert( filter ? SqlQueries.selectActiveMultipleUpdates() : SqlQueries.selectInactiveMultipleUpdates(), set );
				}

				@Override
				public String getTitle()
				{
					return "MultipleUpdatesReader";
				}
			};
			AbstractProject.readApplicationSettings( getStorage(), executer );
		}
		else
		{
			try
			{
				db.insert( filter ? SqlQueries.selectActiveMultipleUpdates() : SqlQueries.selectInactiveMultipleUpdates(), set );
			}
			catch( SQLite.Exception e )
			{
				AbstractApplication.log( Level.INFO, "Could not read the multiple project updates", e );
			}
		}
		ArrayList list = new ArrayList();
		for( int i = 0; i < set.GetRowCount(); i++ )
		{
			String[] row = (String[])set.GetRows().get( i );
			int id = Integer.parseInt( row[0] );
			byte msgType = Byte.parseByte( row[1] );
			long listId = Long.parseLong( row[2] );
			String availProjectsNo = row[3];
			String lastUpdateVersion = row[4];
			byte categoryId = Byte.parseByte( row[5] );
			long lastUpdateDate = Long.parseLong( row[6] );
			byte projectsNo = Byte.parseByte( row[7] );
			String categoryName = row[8];
			String listName = row[9];
			int userProfileId = Integer.parseInt( row[10] );
			long startDateTime = 0;
			// Only the active query has a start column (11); inactive rows get start 0.
			if( filter )
				startDateTime = Long.parseLong( row[11] );
			ProjectListItem task = new ProjectListItem( id, listId, msgType, availProjectsNo,
					lastUpdateVersion, categoryId, lastUpdateDate, projectsNo, categoryName, listName,
					userProfileId, startDateTime );
			list.add( task );
		}
		return list;
	}

	/**
	 * The count is the first column of the first row. It is 0 when no row comes back, which
	 * includes a logged error on the direct path.
	 */
	public int countMultipleProjectUpdates( DatabaseAccess db, final boolean filter )
	{
		final ResultSet set = new ResultSet();
		if( db == null )
		{
			ProjectDataAccess executer = new ProjectDataAccess()
			{
				@Override
				public void execute() throws SQLite.Exception
				{
					insert( SqlQueries.countMultipleUpdates( filter ), set );
				}

				@Override
				public String getTitle()
				{
					return "MultipleUpdatesReaderCount";
				}
			};
			AbstractProject.readApplicationSettings( getStorage(), executer );
		}
		else
		{
			try
			{
				db.insert( SqlQueries.countMultipleUpdates( filter ), set );
			}
			catch( SQLite.Exception e )
			{
				AbstractApplication.log( Level.INFO, "Could not read the multiple project updates", e );
			}
		}
		if( set.GetRows().size() == 0 )
			return 0;
		return Integer.parseInt( ( (String[])set.GetRows().get( 0 ) )[0] );
	}

	/**
	 * Same as countMultipleProjectUpdates, for the inactive project updates.
	 */
	public int countProjectUpdates( DatabaseAccess db )
	{
		final ResultSet set = new ResultSet();
		if( db == null )
		{
			ProjectDataAccess executer = new ProjectDataAccess()
			{
				@Override
				public void execute() throws SQLite.Exception
				{
					insert( SqlQueries.countInactivePrjUpdates(), set );
				}

				@Override
				public String getTitle()
				{
					return "ProjectUpdatesReaderCount";
				}
			};
			AbstractProject.readApplicationSettings( getStorage(), executer );
		}
		else
		{
			try
			{
				db.insert( SqlQueries.countInactivePrjUpdates(), set );
			}
			catch( SQLite.Exception e )
			{
				AbstractApplication.log( Level.INFO, "Could not read the multiple project updates", e );
			}
		}
		if( set.GetRows().size() == 0 )
			return 0;
		return Integer.parseInt( ( (String[])set.GetRows().get( 0 ) )[0] );
	}

	/**
	 * Category cache; refreshProjectCategories and getCategoryOfProject merge into it.
	 */
	private ProjectCategoriesResultSet projectCategories = new ProjectCategoriesResultSet();

	public ProjectCategoriesResultSet getProjectCategories()
	{
		return refreshProjectCategories( false );
	}

	/**
	 * Saves a project update, and its list item when one is given, through the storage (db null)
	 * or directly on db. When updating, it returns the first column of the stored run status; when
	 * inserting, or after a direct-path error, it returns -1.
	 */
	public int saveProjectUpdate( final boolean insert, final TaskProgress task, final boolean multiple,
			final ProjectListItem listItem, DatabaseAccess db )
	{
		if( db == null )
		{
			// A local class, so the value read inside performUpdate can be returned after
			// updateApplicationSettings.
			class ProjectUpdateTask extends ProjectUpdater
			{
				private int newProjectId = -1;

				@Override
				public void performUpdate() throws SQLite.Exception, ConfigurationException
				{
					if( insert )
					{
						drop( SqlQueries.insertPrjUpdate( task ) );
						// The new row's id is written back to the task right after the insert.
						task.setId( getTertiaryLastInsertId() );
					}
					else
					{
						ResultSet set = new ResultSet();
						// The run status is read before the update overwrites it.
						insert( SqlQueries.selectPrjUpdateRunStatus( task ), set );
						if( set.GetRowCount() > 0 )
						{
							String[] row = (String[])set.GetRows().get( 0 );
							newProjectId = Integer.parseInt( row[0] );
						}
						drop( SqlQueries.updatePrjUpdate( task ) );
					}
					if( listItem != null )
					{
						if( multiple )
						{
							// multiple true inserts the list item and gives it the new id; false
							// updates the stored one.
							drop( SqlQueries.insertMultipleUpdate( listItem ) );
							listItem.setId( getTertiaryLastInsertId() );
						}
						else
						{
							drop( SqlQueries.updateMultipleUpdate( listItem ) );
						}
					}
				}

				public int getNewProjectId()
				{
					return newProjectId;
				}
			}
			ProjectUpdateTask updater = new ProjectUpdateTask();
			AbstractProject.updateApplicationSettings( getStorage(), updater );
			return updater.getNewProjectId();
		}
		else
		{
			int newProjectId = -1;
			try
			{
				if( insert )
				{
					db.drop( SqlQueries.insertPrjUpdate( task ) );
					task.setId( db.getTertiaryLastInsertId() );
				}
				else
				{
					ResultSet set = new ResultSet();
					db.insert( SqlQueries.selectPrjUpdateRunStatus( task ), set );
					if( set.GetRowCount() > 0 )
					{
						String[] row = (String[])set.GetRows().get( 0 );
						newProjectId = Integer.parseInt( row[0] );
					}
					db.drop( SqlQueries.updatePrjUpdate( task ) );
				}
				if( listItem != null )
				{
					// A list item error is logged on its own and does not change the value
					// returned.
					try
					{
						db.drop( multiple ? SqlQueries.insertMultipleUpdate( listItem ) : SqlQueries
								.updateMultipleUpdate( listItem ) );
						if( multiple )
							listItem.setId( db.getTertiaryLastInsertId() );
					}
					catch( SQLite.Exception e )
					{
						AbstractApplication.log( Level.INFO,
								"Could not save the multiple project update information", e );
					}
				}
			}
			catch( SQLite.Exception e )
			{
				AbstractApplication.log( Level.INFO, "Could not save the project update information", e );
				// Any other database error on the direct path is logged and gives -1.
				newProjectId = -1;
			}
			return newProjectId;
		}
	}

	/**
	 * Saves only the list item, by the same multiple rule as saveProjectUpdate.
	 */
	public void saveMultipleProjectUpdate( final boolean multiple, final ProjectListItem listItem,
			DatabaseAccess db )
	{
		if( db == null )
		{
			ProjectUpdater updater = new ProjectUpdater()
			{
				@Override
				public void performUpdate() throws SQLite.Exception, ConfigurationException
				{
					if( multiple )
					{
						drop( SqlQueries.insertMultipleUpdate( listItem ) );
						listItem.setId( getTertiaryLastInsertId() );
					}
					else
					{
						drop( SqlQueries.updateMultipleUpdate( listItem ) );
					}
				}
			};
			AbstractProject.updateApplicationSettings( getStorage(), updater );
		}
		else
		{
			try
			{
				db.drop( multiple ? SqlQueries.insertMultipleUpdate( listItem ) : SqlQueries.updateMultipleUpdate( listItem ) );
				if( multiple )
					listItem.setId( db.getTertiaryLastInsertId() );
			}
			catch( SQLite.Exception e )
			{
				AbstractApplication.log( Level.INFO, "Could not save the multiple project update information", e );
			}
		}
	}

	public ProjectCategoriesResultSet refreshProjectCategories( boolean force )
	{
		// force marks the cache stale first. The load merges into the same set object, which then
		// becomes the cache again.
		if( force )
			projectCategories.SetInSync( false );
		projectCategories = loadProjectCategories( storage, projectCategories );
		return projectCategories;
	}

	protected ProjectCategoriesResultSet loadProjectCategories( ApplicationDatabase db,
			ProjectCategoriesResultSet oldCategories )
	{
		// The set is reused and given the current projects before the categories are merged in.
		final ProjectCategoriesResultSet set = oldCategories != null ? oldCategories
				: new ProjectCategoriesResultSet();
		set.SetProjectsResultSet( getProjects( null ) );
		ProjectDataAccess executer = new ProjectDataAccess()
		{
			@Override
			public void execute() throws SQLite.Exception
			{
				mergeFrom( set, SqlQueries.selectCategoriesWithProjects() );
				// After the merge, PopulateDefaultCategory is applied to the set.
				set.PopulateDefaultCategory();
			}

			@Override
			public String getTitle()
			{
				return "ProjectCategoriesReader";
			}
		};
		AbstractProject.readApplicationSettings( db, executer );
		return set;
	}


	/**
	 * Projects cache. getProjects refreshes it; renames, deletes and project writes mark it stale.
	 */
	private ProjectResultSet projects = new ProjectResultSet();

	/**
	 * Project list cache; refreshProjectList reloads it when it is out of sync or forced.
	 */
	private ProjectListResultSet projectList = new ProjectListResultSet();

	public ProjectListResultSet getProjectList()
	{
		return refreshProjectList( false );
	}

	public ProjectListResultSet refreshProjectList( boolean force )
	{
		// Nothing is read when the cache is in sync and not forced.
		final boolean reload = !projectList.IsInSync() || force;
		if( !reload )
			return projectList;
		ProjectDataAccess executor = new ProjectDataAccess()
		{
			@Override
			public boolean isAvailable()
			{
				// Returns reload, which is true here because the false case returned above.
				return reload;
			}

			@Override
			public void execute() throws SQLite.Exception
			{
				// Projects are read first, so the lists can refer to them.
				projects = getProjects( this );
				projectList.SetProjectResultSet( projects );
				projectList = (ProjectListResultSet)applyLimit( projectList,
						SqlQueries.selectProjectLists(), false );
				// The all-projects list is put under -2. getProjectListById(-2) returns
				// ProjectList.kAllProjectsList without reading the cache, so there is no
				// recursion.
				projectList.PutKeyValue(
						new Integer( -2 ),
						getProjectListById( -2 ), true );
			}

			@Override
			public String getTitle()
			{
				return "ProjectListReader";
			}
		};
		AbstractProject.readApplicationSettings( storage, executor );
		for( Iterator i = projectList.GetKeys().iterator(); i.hasNext(); )
		{
			ProjectList list = (ProjectList)projectList.GetValue( i.next() );
			// The all-projects list is left unsorted.
			if( list.GetId() == -2 )
				continue;
			ProjectList.SortElements( list );
		}
		// Outside server mode, projects that no longer exist are cleared from the lists.
		if( !AbstractApplication.IsInServerMode() )
			projectList.ClearMissingProjects();
		return projectList;
	}

	public ProjectCategory getProjectCategoryByName( String name )
	{
		// Reverse lookup by the exact name; null when no category has it.
		return (ProjectCategory)getProjectCategories().GetValueReversed( name );
	}

	public ProjectCategory getProjectCategoryById( int id )
	{
		return (ProjectCategory)getProjectCategories().GetValue( new Integer( id ) );
	}

	public ProjectCategory getCategoryOfProject( int projectId )
	{
		// Reloads the categories into the cache before searching.
		return findProjectCategory( projectId, storage, projectCategories );
	}

	protected ProjectCategory findProjectCategory( int projId, ApplicationDatabase db,
			ProjectCategoriesResultSet categoryList )
	{
		// The given set is reloaded. The first category in key order that lists the project is
		// returned, or null when none does.
		categoryList = loadProjectCategories( db, categoryList );
		for( Iterator i = categoryList.GetKeys().iterator(); i.hasNext(); )
		{
			ProjectCategory category = (ProjectCategory)categoryList.GetValue( i.next() );
			for( Iterator j = category.GetProjects().iterator(); j.hasNext(); )
			{
				if( ( (ProjectInformation)j.next() ).GetProjectId() == projId )
					return category;
			}
		}
		return null;
	}

	public ProjectList getProjectListById( int id )
	{
		// -2 is the all-projects list and is never read from the cache.
		if( id == -2 )
			return ProjectList.kAllProjectsList;
		return (ProjectList)getProjectList().GetValue( new Integer( id ) );
	}

	public boolean hasProjectCategory( String name )
	{
		if( name == null )
			return false;
		// Loads the cache, then compares names ignoring case; null never matches.
		getProjectCategories();
		Set keys = projectCategories.GetKeys();
		name = name.toLowerCase();
		for( Iterator i = keys.iterator(); i.hasNext(); )
		{
			Object key = i.next();
			ProjectCategory category = (ProjectCategory)projectCategories.GetValue( key );
			String catName = category.GetName().toLowerCase();
			if( catName.equals( name ) )
				return true;
		}
		return false;
	}

	public boolean hasProjectList( String name )
	{
		// Names are compared exactly, including the all-projects list under -2.
		getProjectList();
		for( Iterator i = projectList.GetKeys().iterator(); i.hasNext(); )
		{
			Object key = i.next();
			ProjectList list = (ProjectList)projectList.GetValue( key );
			if( list.GetName().equals( name ) )
				return true;
		}
		return false;
	}

	public void saveProjectCategories( final AbstractList categories )
	{
		// A null or empty list writes nothing.
		if( categories == null || categories.size() == 0 )
			return;
		ProjectUpdater updater = new ProjectUpdater()
		{
			@Override
			public String getUpdaterName()
			{
				return "InsertOrUpdateProjectCategories";
			}

			@Override
			public void performUpdate() throws SQLite.Exception
			{
				drop( "begin transaction;" );
				for( Iterator k = categories.iterator(); k.hasNext(); )
				{
					ProjectCategory category = (ProjectCategory)k.next();
					// Id -1 marks a new category: it is inserted and takes the new row's id before
					// its projects are written.
					if( category.GetId() == -1 )
					{
						drop( SqlQueries.insertCategory( category.GetName(),
								category.GetDescription() ) );
						category.SetId( getTertiaryLastInsertId() );
					}
					else
						drop( SqlQueries.updateCategory( category.GetId(),
								category.GetName(), category.GetDescription() ) );
					// The category's project links are replaced by the ones it holds now.
					drop( SqlQueries.replaceCategoryProjects( category.GetId(), category.GetProjects() ) );
				}
				drop( "commit; " );
				// The cache is marked stale inside the update.
				projectCategories.SetInSync( false );
			}
		};
		AbstractProject.updateApplicationSettings( storage, updater );
	}
	
	public void saveProjectCategory( final ProjectCategory category )
	{
		if( category == null )
			return;
		ArrayList arrayList = new ArrayList();
		arrayList.add( category );
		saveProjectCategories( arrayList );
	}
	
	public void saveProjectList( final ProjectList projectListItem )
	{
		if( projectListItem == null )
			return;
		// The all-projects list (-2) is built in memory and never stored.
		if( projectListItem.GetId() == -2 )
			return;
		ProjectUpdater updater = new ProjectUpdater()
		{
			@Override
			public String getUpdaterName()
			{
				return "InsertOrUpdateProjectList";
			}

			@Override
			public void performUpdate() throws SQLite.Exception
			{
				drop( "begin transaction;" );
				// Id -1 inserts the list and gives it the new id; otherwise only the name is
				// updated. In both cases the project links are replaced.
				if( projectListItem.GetId() == -1 )
				{
					drop( SqlQueries.insertProjectList( projectListItem.GetName() ) );
					projectListItem.SetId( getTertiaryLastInsertId() );
				}
				else
				{
					drop( SqlQueries.updateProjectListName( projectListItem.GetName(), projectListItem.GetId() ) );
				}
				drop( SqlQueries.replaceProjectListProjects( projectListItem.GetId(), (Collection)projectListItem.GetProjects() ) );
				drop( "commit; " );
				projectList.SetInSync( false );
			}
		};
		AbstractProject.updateApplicationSettings( storage, updater );
	}
	
	public void deleteProjectCategory( final int categoryId )
	{
		ProjectUpdater updater = new ProjectUpdater()
		{
			@Override
			public String getUpdaterName()
			{
				return "DeleteProjectList";
			}

			@Override
			public void performUpdate() throws SQLite.Exception
			{
				// Deletes the category row and marks the category cache stale.
				drop( SqlQueries.deleteCategory( categoryId ) );
				projectCategories.SetInSync( false );
			}
		};
		AbstractProject.updateApplicationSettings( storage, updater );
	}
	
	public void deleteProjectListById( final int listId )
	{
		ProjectUpdater updater = new ProjectUpdater()
		{
			@Override
			public String getUpdaterName()
			{
				return "DeleteProjectList";
			}

			@Override
			public void performUpdate() throws SQLite.Exception
			{
				// Deletes the list row and marks the list cache stale.
				drop( SqlQueries.deleteProjectList( listId ) );
				projectList.SetInSync( false );
			}
		};
		AbstractProject.updateApplicationSettings( storage, updater );
	}
	
	
	/**
	 * Returns only the global templates, or null (not an empty list) when there are none.
	 */
	public ArrayList getReportTemplates()
	{
		ArrayList list = null;
		// Reloads into the shared cache on each call; loadAllReportTemplates passes the state flag
		// on.
		loadAllReportTemplates( storage, reportTemplates );
		Collection g = reportTemplates.GetSecondaryKeys( GLOBAL_TEMPLATE_KEY );
		if( g != null )
		{
			list = new ArrayList();
			for( Iterator map = g.iterator(); map.hasNext(); )
			{
				Integer key = (Integer)map.next();
				list.add( (ReportUITemplate)reportTemplates.GetValue( GLOBAL_TEMPLATE_KEY, key ) );
			}
		}
		return list;
	}

	public boolean hasReportTemplate( int templateId )
	{
		// Only global templates count.
		loadAllReportTemplates( storage, reportTemplates );
		Collection g = reportTemplates.GetSecondaryKeys( GLOBAL_TEMPLATE_KEY );
		if( g != null )
		{
			for( Iterator map = g.iterator(); map.hasNext(); )
			{
				Integer key = (Integer)map.next();
				if( key.intValue() == templateId )
					return true;
			}
		}
		return false;
	}

	/**
	 * Cache mapping project id text to the template id texts set for generate-after-update.
	 */
	private HashtableResultSet generateAfterUpdateTemplates = new HashtableResultSet( new int[]
	{ 0, -1, 1 } );
	
	public HashtableResultSet getGenerateAfterUpdateTemplates()
	{
		ProjectDataAccess executor = new ProjectDataAccess()
		{
			@Override
			public void execute() throws SQLite.Exception
			{
				generateAfterUpdateTemplates = (HashtableResultSet)applyLimit(
						generateAfterUpdateTemplates, SqlQueries.selectGenerateAfterUpdateProjects(), false );
			}

			@Override
			public String getTitle()
			{
				return "GenerateAfterUpdateTemplatesReader";
			}

			@Override
			public boolean isAvailable()
			{
				// The read runs only while the cache is out of sync.
				return !generateAfterUpdateTemplates.IsInSync();
			}
		};
		AbstractProject.readApplicationSettings( storage, executor );
		return generateAfterUpdateTemplates;
	}

	public Collection getGenerateAfterUpdateTemplateIds( int projectId )
	{
		// The project id is turned into text because the cache keys are text.
		return getGenerateAfterUpdateTemplates().GetValues(
				Integer.toString( projectId ) );
	}

	public void setGenerateAfterUpdateTemplate( final int projectId,
			final int templateId, final boolean active )
	{
		final String templateKey = Integer.toString( templateId );
		final String projectKey = Integer.toString( projectId );
		getGenerateAfterUpdateTemplates();
		// When activating, a false answer from PutKeyValue ends the call without writing.
		// Deactivation always runs the delete.
		if( active && !generateAfterUpdateTemplates.PutKeyValue( projectKey, templateKey ) )
			return;
		ProjectUpdater updater = new ProjectUpdater()
		{
			@Override
			public String getUpdaterName()
			{
				return "SetGenerateAfterUpdateTemplateAdapter";
			}

			@Override
			public void performUpdate() throws SQLite.Exception
			{
				drop( "begin; " );
				if( active )
					drop( SqlQueries.insertGenerateAfterUpdate( projectId, templateId ) );
				else
					drop( SqlQueries.deleteGenerateAfterUpdate( projectId, templateId ) );
				drop( "commit; " );
				generateAfterUpdateTemplates.SetInSync( false );
			}
		};
		AbstractProject.updateApplicationSettings( storage, updater );
	}
	
	/**
	 * Writes the project's generate-after-update template ids and returns whether the transaction
	 * ran to its end.
	 */
	public boolean saveGenerateAfterUpdateTemplates( final int projectId,
			final ArrayList templateIDs, final boolean override )
	{
		class GenerateAfterUpdateTemplateUpdaterOne extends ProjectUpdater
		{
			private boolean done;

			@Override
			public void performUpdate() throws SQLite.Exception
			{
				// The cache is read inside the update, so the check below sees the stored state.
				generateAfterUpdateTemplates = (HashtableResultSet)applyLimit(
						generateAfterUpdateTemplates, SqlQueries.selectGenerateAfterUpdateProjects(), false );
				drop( "begin; " );
				if( override )
					drop( SqlQueries.deleteGenerateAfterUpdateByProject( projectId ) );
				for( int i = 0; i < templateIDs.size(); i++ )
				{
					Integer id = (Integer)templateIDs.get( i );
					// With override, the project's entries are deleted first and every id is
					// inserted. Without override, a project that already has any entry gets none
					// of the ids. Example: ids {4, 7}, the project has entry 2, no override:
					// nothing is written.
					if( !override
							&& generateAfterUpdateTemplates.ContainsPrimaryKey( String.valueOf( projectId ) ) )
						continue;
					drop( SqlQueries.insertGenerateAfterUpdate( projectId, id ) );
				}
				drop( "commit; " );
				generateAfterUpdateTemplates.SetInSync( false );
				done = true;
			}
		}
		;
		GenerateAfterUpdateTemplateUpdaterOne updater = new GenerateAfterUpdateTemplateUpdaterOne();
		AbstractProject.updateApplicationSettings( storage, updater );
		// done stays false when performUpdate did not finish.
		return updater.done;
	}
	
	public boolean saveGenerateAfterUpdateTemplate( final int projectId,
			final int templateId, final boolean override )
	{
		class GenerateAfterUpdateTemplateUpdaterTwo extends ProjectUpdater
		{
			private boolean done;

			@Override
			public void performUpdate() throws SQLite.Exception
			{
				generateAfterUpdateTemplates = (HashtableResultSet)applyLimit(
						generateAfterUpdateTemplates, SqlQueries.selectGenerateAfterUpdateProjects(), false );
				drop( "begin; " );
				// After this call the template is linked to this project when override is true,
				// and to no project when it is false.
				drop( SqlQueries.deleteGenerateAfterUpdateByTemplate( templateId ) );
				if( override )
					drop( SqlQueries.insertGenerateAfterUpdate( projectId, templateId ) );
				drop( "commit; " );
				generateAfterUpdateTemplates.SetInSync( false );
				done = true;
			}
		}
		;
		GenerateAfterUpdateTemplateUpdaterTwo updater = new GenerateAfterUpdateTemplateUpdaterTwo();
		AbstractProject.updateApplicationSettings( storage, updater );
		return updater.done;
	}
	
	public boolean saveGenerateAfterUpdateTemplateForProjects( final Collection projectsOrIds,
			final int templateId )
	{
		class GenerateAfterUpdateTemplateUpdaterThree extends ProjectUpdater
		{
			private boolean done;

			@Override
			public void performUpdate() throws SQLite.Exception
			{
				// A null collection ends the update before anything is written, and done stays
				// false.
				if( projectsOrIds == null )
					return;
				generateAfterUpdateTemplates = (HashtableResultSet)applyLimit(
						generateAfterUpdateTemplates, SqlQueries.selectGenerateAfterUpdateProjects(), false );
				drop( "begin; " );
				// The template's links are replaced by the projects given.
				drop( SqlQueries.deleteGenerateAfterUpdateByTemplate( templateId ) );
				for( Iterator i = projectsOrIds.iterator(); i.hasNext(); )
				{
					// Entries may be ProjectInformation, ProjectListElement or Integer; any other
					// type fails the cast.
					java.lang.Object obj = i.next();
					Integer prjId = null;
					// accepts project information, project list elements or ids
					if( obj instanceof ProjectInformation )
					{
						prjId = new Integer( ( (ProjectInformation)obj ).GetProjectId() );
					}
					else if( obj instanceof ProjectListElement )
					{
						prjId = new Integer( ( (ProjectListElement)obj ).GetProjectInformation()
								.GetProjectId() );
					}
					else
					{
						prjId = (Integer)obj;
					}
					drop( SqlQueries.insertGenerateAfterUpdate( prjId, templateId ) );
				}
				drop( "commit; " );
				generateAfterUpdateTemplates.SetInSync( false );
				done = true;
			}
		}
		;
		GenerateAfterUpdateTemplateUpdaterThree updater = new GenerateAfterUpdateTemplateUpdaterThree();
		AbstractProject.updateApplicationSettings( storage, updater );
		return updater.done;
	}

	/**
	 * Lists the global templates, then those of the project, in cache order. When no set is given,
	 * the project's set is loaded first.
	 */
	public ArrayList getReportTemplatesForProject( int projectId, ReportTemplatesResultSet paramSet )
	{
		if( paramSet == null )
			paramSet = loadProjectReportTemplates( projectId, storage, (ReportTemplatesResultSet)null );
		ArrayList list = new ArrayList();
		// global templates
		Collection g = paramSet.GetSecondaryKeys( GLOBAL_TEMPLATE_KEY );
		if( g != null )
		{
			for( Iterator map = g.iterator(); map.hasNext(); )
			{
				Integer key = (Integer)map.next();
				list.add( (ReportUITemplate)paramSet.GetValue( GLOBAL_TEMPLATE_KEY, key ) );
			}
		}
		// project templates
		Integer projId = new Integer( projectId );
		Collection t = paramSet.GetSecondaryKeys( projId );
		if( t != null )
		{
			for( Iterator map = t.iterator(); map.hasNext(); )
			{
				Integer key = (Integer)map.next();
				list.add( (ReportUITemplate)paramSet.GetValue( projId, key ) );
			}
		}
		return list;
	}

	public ArrayList getProjectTemplateList( int projectID )
	{
		return getProjectTemplates2( projectID );
	}

	public ArrayList getProjectTemplates2( int projectID )
	{
		return getProjectTemplates( projectID, (ReportTemplatesResultSet)null );
	}

	/**
	 * Starts from the global templates and hands the list to Add, either of the template cache
	 * with the project id, or of the given set once for each of its keys. The result is sorted
	 * with TEMPLATE_COMPARATOR.
	 */
	public ArrayList getProjectTemplates( int projectID, ReportTemplatesResultSet parameterSet )
	{
		ArrayList list = new ArrayList();
		ArrayList globalList = getReportTemplates();
		if( globalList != null )
			list.addAll( globalList );
		if( parameterSet == null )
			reportTemplates.Add( projectID, list );
		else
		{
			for( Iterator map = parameterSet.GetKeys().iterator(); map.hasNext(); )
			{
				Integer id = (Integer)map.next();
				parameterSet.Add( id, list );
			}
		}
		Collections.sort( list, ApplicationBase2.TEMPLATE_COMPARATOR );
		return list;
	}

	/**
	 * Maps a multi-project scheduler template name to its id through the schedulerTemplateIds
	 * cache.
	 */
	public int getMultipleSchedulerTemplateId( String name )
	{
		ProjectDataAccess executer = new ProjectDataAccess()
		{
			@Override
			public void execute() throws SQLite.Exception
			{
				schedulerTemplateIds = (HashtableResultSet)applyLimit(
						schedulerTemplateIds, SqlQueries.selectSchedulerTemplatesOfType2(), false );
			}

			@Override
			public String getTitle()
			{
				return "MultipleSchedulerTemplateIDReader";
			}
		};
		AbstractProject.readApplicationSettings( storage, executer );
		String value = (String)schedulerTemplateIds.GetValue( name );
		int id = -1;
		try
		{
			// A missing name gives a null value, which parseInt rejects, so the result is -1.
			id = Integer.parseInt( value );
		}
		catch( NumberFormatException ex )
		{
		}
		return id;
	}

	/**
	 * Scheduler reports cache: scheduler id, project id and template id, all held as text.
	 */
	private HashtableResultSet schedulerReportCache = new HashtableResultSet( new int[]
	{ 0, 1, 2 }, true, false );
	
	/**
	 * Builds a table from project id to the Vector of template ids that the scheduler runs.
	 */
	public Hashtable getSchedulerReports( int schedulerId )
	{
		Hashtable output = new Hashtable();
		String id = Integer.toString( schedulerId );
		ProjectDataAccess executor = new ProjectDataAccess()
		{
			@Override
			public void execute() throws SQLite.Exception
			{
				schedulerReportCache = (HashtableResultSet)applyLimit( schedulerReportCache,
						SqlQueries.selectSchedulerReports(), false );
			}

			@Override
			public String getTitle()
			{
				return "SchedulerReportReader";
			}
		};
		AbstractProject.readApplicationSettings( storage, executor );
		// each schedulerId contains one or more project IDs
		Collection projSet = schedulerReportCache.GetSecondaryKeys( id );
		if( projSet == null )
			return output;
		for( Iterator i = projSet.iterator(); i.hasNext(); )
		{
			String p = (String)i.next();
			Integer projectId = Integer.valueOf( p );
			// each project in turn may have many template IDs
			Collection templateSet = schedulerReportCache.GetValues( id, p );
			if( templateSet == null )
				continue;
			for( Iterator j = templateSet.iterator(); j.hasNext(); )
			{
				String t = (String)j.next();
				Integer templateId = Integer.valueOf( t );
				// build lists of templates for each project
				Vector list = (Vector)output.get( projectId );
				if( list == null )
				{
					list = new Vector();
					output.put( projectId, list );
				}
				list.add( templateId );
			}
		}
		return output;
	}

	protected abstract void loadStorage() throws ConfigurationException;

	public abstract boolean isUserAllowed( UserProfile user );

	public abstract boolean hasLicense();

	/**
	 * Marks every cache stale through invalidateCaches.
	 */
	public void markStorageChanged()
	{
		invalidateCaches();
	}

	public final synchronized void addListener( Refreshable r )
	{
		// contains uses equals, so a listener equal to one already present is not added again.
		if( listeners.contains( r ) )
			return;
		listeners.add( r );
	}

	public final synchronized void removeListener( Refreshable r )
	{
		listeners.remove( r );
	}

	public final void notifyListeners()
	{
		Object[] list = null;
		synchronized( this )
		{
			// The list is copied under the lock and the listeners are called after it is released.
			// A listener can therefore add or remove listeners during refresh.
			list = listeners.toArray();
		}
		for( int i = 0; i < list.length; i++ )
		{
			Refreshable r = (Refreshable)list[i];
			r.refresh();
		}
	}

	/**
	 * Returns the project's FTP ids as Integers, or an empty list when there are none.
	 */
	public ArrayList getClientFtpIds( final int projectId )
	{
		final ArrayList clientIds = new ArrayList();
		final ResultSet clientIdSet = new ResultSet();
		ProjectDataAccess executor = new ProjectDataAccess()
		{
			@Override
			public void execute() throws SQLite.Exception, ConfigurationException
			{
				insert( SqlQueries.selectProjectFtpIds( projectId ), clientIdSet );
			}

			@Override
			public String getTitle()
			{
				return "ClientFTPsReader";
			}
		};
		AbstractProject.readApplicationSettings( storage, executor );
		if( clientIdSet.GetRowCount() <= 0 )
			return clientIds;
		for( int i = 0; i < clientIdSet.GetRowCount(); i++ )
		{
			String[] cols = (String[])clientIdSet.GetRows().get( i );
			clientIds.add( Integer.valueOf( cols[0] ) );
		}
		return clientIds;
	}

	public void saveClientFtps( final ArrayList ids, final int prjId )
	{
		ProjectUpdater updater = new ProjectUpdater()
		{
			@Override
			public String getUpdaterName()
			{
				return "ClientFTPsUpdater";
			}

			@Override
			public void performUpdate() throws SQLite.Exception, ConfigurationException
			{
				// A single statement built from all the ids links them to the project.
				drop( SqlQueries.insertProjectFtps( ids, prjId ) );
			}
		};
		AbstractProject.updateApplicationSettings( storage, updater );
	}

	public void deleteClientFtps( final ArrayList ids, final int prjId )
	{
		ProjectUpdater updater = new ProjectUpdater()
		{
			@Override
			public String getUpdaterName()
			{
				return "ClientFTPsDeleter";
			}

			@Override
			public void performUpdate() throws SQLite.Exception, ConfigurationException
			{
				// A single statement removes the links of the given ids.
				drop( SqlQueries.deleteProjectFtps( ids, prjId ) );
			}
		};
		AbstractProject.updateApplicationSettings( storage, updater );
	}

	public FtpBook getFtpProfiles()
	{
		if( ftpProfilesLoader == null )
			ftpProfilesLoader = new FtpProfilesBookLoader();
		// Each call reads a new book through the reused loader.
		return loadFtpProfiles( storage, ftpProfilesLoader );
	}

	public static FtpBook loadFtpProfiles( ApplicationDatabase db,
			FtpProfilesBookLoader loader )
	{
		// A null loader is replaced by a new one for this read only.
		if( loader == null )
			loader = new FtpProfilesBookLoader();
		AbstractProject.readApplicationSettings( db, loader );
		return loader.getFtpBook();
	}

	public FtpSettings getFtpProfileById( int id )
	{
		// Reads the whole book on every call; null when no profile has the id.
		FtpBook book = getFtpProfiles();
		HashSet set = book.getProfiles();
		for( Iterator i = set.iterator(); i.hasNext(); )
		{
			FtpSettings settings = (FtpSettings)i.next();
			if( settings.getId() == id )
				return settings;
		}
		return null;
	}
	
	/**
	 * Writes the difference between the profiles as stored (old) and as edited (new). The old set
	 * is consumed: entries are removed from it as they are matched.
	 */
	public void saveFtpProfiles( final HashSet oldFtpProfiles,
			final List newFtpProfiles ) throws SQLite.Exception
	{
		ProjectUpdater updater = new ProjectUpdater()
		{
			@Override
			public void performUpdate() throws SQLite.Exception
			{
				// Unchanged content (same size, all contained) writes nothing.
				if( oldFtpProfiles != null && newFtpProfiles.size() == oldFtpProfiles.size()
						&& oldFtpProfiles.containsAll( newFtpProfiles ) )
					return;
				drop( "begin; " );
				HashSet successfullySaved = new HashSet();
				for( Iterator i = newFtpProfiles.iterator(); i.hasNext(); )
				{
					FtpSettings settings = (FtpSettings)i.next();
					// Reads as oldFtpProfiles == null || (!contains && id == -1). With no old set
					// every profile is inserted; otherwise a new profile with id -1 is inserted
					// and takes the new row's id.
					if( oldFtpProfiles == null || !oldFtpProfiles.contains( settings ) && 
							settings.getId() == -1 )
					{
						drop( SqlQueries.insertFtpProfile( settings ) );
						settings.setId( getTertiaryLastInsertId() );
					}
					else if( !oldFtpProfiles.contains( settings ) && 
						settings.getId() != -1 )
					{
						// A changed profile with a stored id is updated and remembered, so its old
						// version is not deleted below.
						drop( SqlQueries.updateFtpProfile( settings ) );
						successfullySaved.add( settings );
					}
				}
				if( oldFtpProfiles != null )
				{
					for( Iterator i = newFtpProfiles.iterator(); i.hasNext(); )
					{
						FtpSettings settings = (FtpSettings)i.next();
						// Unchanged profiles are taken out of the old set. For an updated one, the
						// old entry with the same id is taken out.
						if( oldFtpProfiles.remove( settings ) )
						{
							// nothing more
						}
						else if( successfullySaved.contains( settings ) )
						{
							int handledId = settings.getId();
							
							for( Iterator j = oldFtpProfiles.iterator(); j.hasNext(); )
							{
								FtpSettings oldProfile = (FtpSettings)j.next();
								// an old profile with the same ID was edited, so it is not deleted
								if( oldProfile.getId() == handledId )
								{
									oldFtpProfiles.remove( oldProfile );
									break;
								}
							}
						}
					}
					// the remaining old profiles are missing from the new list
					for( Iterator i = oldFtpProfiles.iterator(); i.hasNext(); )
					{
						FtpSettings oldProfile = (FtpSettings)i.next();
						// Example: old {A1, B2}, new {A1, B2 edited, C new}. C is inserted and B
						// updated; A and B leave the old set, so nothing is deleted. Had the new
						// list lacked A, A would be deleted here.
						drop( SqlQueries.deleteFtpProfile( oldProfile ) );
					}
				}
				drop( "commit; " );
			}

			@Override
			public String getUpdaterName()
			{
				return "SaveFtpBookAdapter";
			}
		};
		AbstractProject.updateApplicationSettings( storage, updater );
	}

	public AddressBook getAddressBook()
	{
		// The static loader is shared with loadAddressBook, and each call reads again.
		if( addressBookLoader == null )
			addressBookLoader = new AddressBookLoader();
		AbstractProject.readApplicationSettings( storage, addressBookLoader );
		return addressBookLoader.getBook();
	}

	public static AddressBook loadAddressBook( ApplicationDatabase db )
	{
		// Reads db through the shared static loader.
		return loadAddressBookFrom( db, addressBookLoader );
	}

	public static AddressBook loadAddressBookFrom( ApplicationDatabase db, AddressBookLoader oldLoader )
	{
		// With no loader given, a new one is used for this read only.
		if( oldLoader == null )
			oldLoader = new AddressBookLoader();
		AbstractProject.readApplicationSettings( db, oldLoader );
		return oldLoader.getBook();
	}

	/**
	 * Same difference logic as saveFtpProfiles, applied to addresses.
	 */
	public void saveAddressBook( final HashSet oldBook,
			final ArrayList newBook ) throws SQLite.Exception
	{
		ProjectUpdater updater = new ProjectUpdater()
		{
			@Override
			public String getUpdaterName()
			{
				return "AddressBookAdapter";
			}

			@Override
			public void performUpdate() throws SQLite.Exception
			{
				// Unlike saveFtpProfiles, an empty new list never counts as unchanged. With an old
				// book, it deletes every stored address.
				if( oldBook != null && newBook.size() > 0 && newBook.size() == oldBook.size()
						&& oldBook.containsAll( newBook ) )
					return;
				drop( "begin; " );
				HashSet successfullySaved = new HashSet();
				for( Iterator i = newBook.iterator(); i.hasNext(); )
				{
					MailAddress ma = (MailAddress)i.next();
					if( oldBook == null || !oldBook.contains( ma ) && 
							ma.getId() == -1 )
					{
						// Inserted addresses do not receive the new row id here; callers read the
						// book again, as syncAddressBook does.
						drop( SqlQueries.insertEmail( ma ) );
					}
					else if( !oldBook.contains( ma ) && 
						ma.getId() != -1 )
					{
						drop( SqlQueries.updateEmail( ma ) );
						successfullySaved.add( ma );
					}
				}
				if( oldBook != null )
				{
					for( Iterator i = newBook.iterator(); i.hasNext(); )
					{
						MailAddress ma = (MailAddress)i.next();
						if( oldBook.remove( ma ) )
						{
							// nothing more
						}
						else if( successfullySaved.contains( ma ) )
						{
							int handledId = ma.getId();
							
							for( Iterator j = oldBook.iterator(); j.hasNext(); )
							{
								MailAddress oldProfile = (MailAddress)j.next();
								// an old address with the same ID was edited, so it is not deleted
								if( oldProfile.getId() == handledId )
								{
									oldBook.remove( oldProfile );
									break;
								}
							}
						}
					}
					// the remaining old addresses are missing from the new list
					for( Iterator i = oldBook.iterator(); i.hasNext(); )
					{
						MailAddress ma = (MailAddress)i.next();
						// The old addresses still left were removed from the edited list, and are
						// deleted by id.
						drop( SqlQueries.deleteEmail( ma.getId() ) );
					}
				}
				drop( "commit; " );
			}
		};
		AbstractProject.updateApplicationSettings( storage, updater );
	}

	/**
	 * Options of the header/footer last read or saved; saveHeaderFooter replaces it with the set
	 * it writes.
	 */
	private HashtableResultSet headerFooterOptions = new HashtableResultSet( new int[]
	{ 0, -1, 1 }, false, true );

	private HashtableResultSet headerFooterTemplates = new HashtableResultSet( new int[]
	{ 0, -1, 1 } );

	private ReportFTPResultSet ftpSettings = new ReportFTPResultSet();

	private HashtableResultSet projectUpdates = new HashtableResultSet( new int[]
	{ 0, 1, 2 } );

	/**
	 * Fills a template from the database: its options, its header/footer id (-1 when none), its
	 * FTP ids, and its recipients resolved through a freshly read address book.
	 */
	protected static AbstractReportTemplate loadReportTemplateSettings( AbstractReportTemplate t, ApplicationDatabase db )
	{
		int id = t.getId();
		String templateId = Integer.toString( id );
		// The template's own id is passed as the id parameter, so the options read are the
		// template's.
		loadReportTemplateOptionsInto( t.getResultSet(), id, db );
		AddressBook cl = loadAddressBook( db );
		ReportTemplateSettingsLoader loader = new ReportTemplateSettingsLoader( templateId, t, cl );
		AbstractProject.readApplicationSettings( db, loader );
		if( loader.getHeaderFooterId() == null )
			t.setHfSetId( -1, db );
		else
			t.setHfSetId( Integer.parseInt( loader.getHeaderFooterId() ), db );
		return t;
	}

	public boolean containsReportTemplate( int templateId )
	{
		// Only global templates are searched.
		ArrayList templates = getReportTemplates();
		if( templates == null )
			return false;
		for( Iterator i = templates.iterator(); i.hasNext(); )
		{
			ReportUITemplate ti = (ReportUITemplate)i.next();
			if( ti.GetId() == templateId )
				return true;
		}
		return false;
	}

	public ArrayList getReportEmails( int templateId )
	{
		return loadReportEmails( templateId, storage );
	}

	public static ArrayList loadReportEmails( int templateId, ApplicationDatabase db )
	{
		return loadReportEmailsFor( templateId, db, null, null );
	}

	/**
	 * Builds a template's recipients from the template email table and an address book; when no
	 * book is given, it is read from db.
	 */
	public static ArrayList loadReportEmailsFor( final int templateId, ApplicationDatabase db,
			AddressBook cl, HashtableResultSet tableSet )
	{
		ArrayList emails = new ArrayList();
		if( cl == null )
			cl = loadAddressBookFrom( db, null );
		final String id = Integer.toString( templateId );
		final HashtableResultSet nq = tableSet != null ? tableSet : new HashtableResultSet(
				new int[]
				{ 0, 1, 2 } );
		ProjectDataAccess executer = new ProjectDataAccess()
		{
			@Override
			public void execute() throws SQLite.Exception
			{
				applyLimit( nq, SqlQueries.selectReportTemplateEmails(), false );
			}

			@Override
			public boolean isAvailable()
			{
				// A table passed in is read only while it is out of sync, so callers can reuse one
				// table for several templates.
				return !nq.IsInSync();
			}

			@Override
			public String getTitle()
			{
				return "Custom.ReportEmailsReader";
			}
		};
		AbstractProject.readApplicationSettings( db, executer );
		Collection emailIds = nq.GetSecondaryKeys( id );
		if( emailIds == null )
		{
			return emails;
		}
		for( Iterator i = emailIds.iterator(); i.hasNext(); )
		{
			String k = (String)i.next();
			MailAddress address = cl.getAddress( Integer.parseInt( k ) );
			// Ids missing from the address book are skipped.
			if( address == null )
				continue;
			// The table value under the template and the address is the recipient type.
			String recipientType = (String)nq.GetValue( id, k );
			Recipient recipient = new Recipient( address, recipientType );
			emails.add( recipient );
		}
		return emails;
	}

	public int getProjectHeaderFooterId( int projectId )
	{
		String projectKey = Integer.toString( projectId );
		// The cache maps project id text to header/footer id text; -1 when there is no entry.
		String hfIdString = (String)getHeaderFooterCache().GetValue( projectKey );
		if( hfIdString == null )
			return -1;
		return Integer.parseInt( hfIdString );
	}

	private HashtableResultSet getHeaderFooterCache()
	{
		ProjectDataAccess executer = new ProjectDataAccess()
		{
			@Override
			public void execute() throws SQLite.Exception
			{
				// The cache is read again on every call.
				headerFooterTemplates = loadHeaderFooterTemplates( this, headerFooterTemplates );
			}

			@Override
			public String getTitle()
			{
				return "ReportTemplatesHeaderFooter";
			}
		};
		AbstractProject.readApplicationSettings( storage, executer );
		return headerFooterTemplates;
	}

	public static HashtableResultSet loadHeaderFooterTemplates( ProjectDataAccess executer,
			HashtableResultSet templateSet )
	{
		if( templateSet == null )
			templateSet = new HashtableResultSet( new int[]
			{ 0, -1, 1 } );
		try
		{
			// A database error is logged, and the set is returned as it stands.
			templateSet = (HashtableResultSet)executer.applyLimit( templateSet,
					SqlQueries.selectReportTemplateHeaderFooters(), false );
		}
		catch( SQLite.Exception se )
		{
			AbstractApplication.log( Level.INFO,
					"Error retriving Header/Footer templates from the application database", se );
		}
		return templateSet;
	}

	public ReportFTPResultSet getFtpSettings()
	{
		ProjectDataAccess executer = new ProjectDataAccess()
		{
			@Override
			public void execute() throws SQLite.Exception
			{
				// The anonymous reader itself serves as the DatabaseAccess for the read.
				ftpSettings = loadFtpSettings( (DatabaseAccess)this, ftpSettings );
			}

			@Override
			public String getTitle()
			{
				return null;
			}
		};
		AbstractProject.readApplicationSettings( storage, executer );
		return ftpSettings;
	}

	public static ReportFTPResultSet loadFtpSettings( DatabaseAccess db, ReportFTPResultSet set )
	{
		if( set == null )
			set = new ReportFTPResultSet();
		try
		{
			// Errors are logged, and the set is returned as it stands.
			set = (ReportFTPResultSet)db.applyLimit( set,
					SqlQueries.selectReportTemplateFtpProfiles(), false );
		}
		catch( SQLite.Exception e )
		{
			AbstractApplication.log( Level.INFO, "Error reading FTP settings from the application database", e );
		}
		return set;
	}

	/**
	 * Fills reportTemplateOptions with the ReportTemplateType option of the project's templates.
	 * The two getters below answer from it.
	 */
	public void loadReportTemplateOptions( final int projectId )
	{
		ProjectDataAccess executer = new ProjectDataAccess()
		{
			@Override
			public void execute() throws SQLite.Exception
			{
				// Cleared first, so a failed read leaves it empty rather than holding another
				// project's values.
				reportTemplateOptions.CleanupAll();
				try
				{
					insert( SqlQueries.selectReportTemplateOptionValue( projectId, "ReportTemplateType" ),
							reportTemplateOptions );
				}
				catch( SQLite.Exception e )
				{
					AbstractApplication.log( Level.INFO, "Failed to get report templates for project ID '" + projectId
							+ "'", e );
				}
			}

			@Override
			public String getTitle()
			{
				return "ApplicationReportTemplateReader";
			}
		};
		AbstractProject.readApplicationSettings( storage, executer );
	}

	private HashtableResultSet reportTemplateOptions = new HashtableResultSet( new int[]
	{ 0, 1, 2 } );

	public Collection getReportTemplateOptionKeys( int templateId )
	{
		// Negative ids, as unsaved templates carry, give null.
		if( templateId < 0 )
			return null;
		return reportTemplateOptions.GetSecondaryKeys( String.valueOf( templateId ) );
	}

	public String getReportTemplateOption( int templateId, String optionKey )
	{
		if( templateId < 0 )
			return null;
		return (String)reportTemplateOptions.GetValue( String.valueOf( templateId ),
				optionKey );
	}

	public static HashtableResultSet loadReportTemplateOptionsInto( final HashtableResultSet set,
			final int projectId, ApplicationDatabase db )
	{
		ProjectDataAccess executer = new ProjectDataAccess()
		{
			@Override
			public void execute() throws SQLite.Exception
			{
				// The set is cleared, then the options of the one id are read into it.
				set.CleanupAll();
				insert( SqlQueries.selectReportTemplateOptions( projectId ), set );
			}

			@Override
			public String getTitle()
			{
				return "ReportTemplateOptionaReader";
			}
		};
		AbstractProject.readApplicationSettings( db, executer );
		return set;
	}

	public HashtableResultSet getReportTemplateOptionsFor( HashtableResultSet reportTemplateOptions,
			int projId )
	{
		return loadReportTemplateOptionsInto( reportTemplateOptions, projId, storage );
	}

	public void saveReportTemplate( AbstractProject project, AbstractReportTemplate template )
	{
		// The template is saved in its own transaction; see TemplateUpdater.
		TemplateUpdater updater = new TemplateUpdater( project, template );
		AbstractProject.updateApplicationSettings( storage, updater );
	}

	public void saveReportTemplates( final int projectId, final ArrayList templates )
	{
		// A null or empty list writes nothing.
		if( templates == null || templates.size() == 0 )
			return;
		ProjectUpdater updater = new ProjectUpdater()
		{
			@Override
			public String getUpdaterName()
			{
				return "SaveReportTemplatesArrayAdapter";
			}

			@Override
			public void performUpdate() throws SQLite.Exception
			{
				drop( "begin; " );
				int templProjectId = projectId;
				for( Iterator i = templates.iterator(); i.hasNext(); )
				{
					AbstractReportTemplate template = (AbstractReportTemplate)i.next();
					// global templates are saved without a project
					if( template.isGlobal() )
					{
						// Global templates are stored with project -1, whatever projectId is.
						saveReportTemplateToProject( -1, template, this );
						continue;
					}
					saveReportTemplateToProject( templProjectId, template, this );
				}
				drop( "commit; " );
				// The template caches are marked stale after the commit.
				invalidateTemplateCaches();
			}
		};
		AbstractProject.updateApplicationSettings( storage, updater );
	}

	public static HashtableResultSet loadHeaderFooterOptions( int headerFooterId, ApplicationDatabase db,
			HashtableResultSet set )
	{
		// A given set is cleared and refilled; null gets a new set.
		if( set == null )
			set = new HashtableResultSet( new int[]
			{ 0, -1, 1 }, false, true );
		else
			set.CleanupAll();
		HeaderFooterOptionsLoader loader = new HeaderFooterOptionsLoader( headerFooterId, set );
		AbstractProject.readApplicationSettings( db, loader );
		return loader.getOptions();
	}

	public HashtableResultSet getHeaderFooterOptions( int headerFooterId )
	{
		return loadHeaderFooterOptions( headerFooterId, storage, headerFooterOptions );
	}

	private DoubleHashtableResultSet headerFooterSet = new DoubleHashtableResultSet( new int[]
	{ 0, -1, 1, 1, 0 } );

	public static DoubleHashtableResultSet loadHeaderFooterList( ApplicationDatabase db,
			DoubleHashtableResultSet headerFooterSet )
	{
		final DoubleHashtableResultSet set = headerFooterSet != null ? headerFooterSet
				: new DoubleHashtableResultSet( new int[]
				{ 0, -1, 1, 1, 0 } );
		ProjectDataAccess executer = new ProjectDataAccess()
		{
			@Override
			public void execute() throws SQLite.Exception
			{
				mergeFrom( set, SqlQueries.selectHeaderFooters() );
			}

			@Override
			public String getTitle()
			{
				return "HeaderFooterReader";
			}
		};
		AbstractProject.readApplicationSettings( db, executer );
		return set;
	}

	public DoubleHashtableResultSet getHeaderFooterList()
	{
		return loadHeaderFooterList( storage, headerFooterSet );
	}

	public void saveHeaderFooter( final int headerFooterId, final String name,
			final HashtableResultSet values )
	{
		// The cached options now refer to the caller's set.
		headerFooterOptions = values;
		ProjectUpdater updater = null;
		// Id -1 inserts a new header/footer; otherwise the stored one is renamed and its options
		// replaced.
		if( headerFooterId == -1 )
		{
			updater = new ProjectUpdater()
			{
				@Override
				public String getUpdaterName()
				{
					return "NewHeaderFooterAdapter";
				}

				@Override
				public void performUpdate() throws SQLite.Exception
				{
					// The header/footer row is inserted before the transaction so its id is known
					// when the options are written.
					drop( SqlQueries.insertHeaderFooter( name ) );
					String headerFooterUid = String.valueOf( getTertiaryLastInsertId() );
					headerFooterSet.PutKeyValue( headerFooterUid, name, name,
							headerFooterUid );
					drop( "begin;" );
					Set keys = values.GetKeys();
					StringBuffer statements = new StringBuffer();
					for( Iterator i = keys.iterator(); i.hasNext(); )
					{
						String key = (String)i.next();
						String value = (String)values.GetValue( key );
						// Null values are skipped. All options go into one statement, separated by
						// newlines.
						if( value == null )
							continue;
						statements.append( SqlQueries.insertHeaderFooterOption( headerFooterUid, key, value ) + "\n" );
					}
					drop( statements.toString() );
					drop( "commit;" );
				}
			};
		}
		else
		{
			updater = new ProjectUpdater()
			{
				@Override
				public String getUpdaterName()
				{
					return "HeaderFooterAdapter";
				}

				@Override
				public void performUpdate() throws SQLite.Exception
				{
					String headerFooterUid = Integer.toString( headerFooterId );
					drop( "begin; " );
					// Old options are deleted and the current ones inserted, so options removed
					// from values disappear.
					drop( SqlQueries.deleteHeaderFooterOptions( headerFooterUid ) );
					drop( SqlQueries.updateHeaderFooterName( headerFooterUid, name ) );
					Set keys = values.GetKeys();
					StringBuffer statements = new StringBuffer();
					for( Iterator i = keys.iterator(); i.hasNext(); )
					{
						String key = (String)i.next();
						String value = (String)values.GetValue( key );
						if( value == null )
							continue;
						statements.append( SqlQueries.insertHeaderFooterOption( headerFooterUid, key, value ) + "\n" );
					}
					drop( statements.toString() );
					drop( "commit; " );
				}
			};
		}
		// The flags are cleared before the updater runs, so the caches are read again after this
		// save.
		headerFooterSet.SetInSync( false );
		headerFooterOptions.SetInSync( false );
		AbstractProject.updateApplicationSettings( storage, updater );
	}

	public void deleteHeaderFooter( final int headerFooterId )
	{
		// -1, an unsaved header/footer, has nothing to delete.
		if( headerFooterId == -1 )
			return;
		ProjectUpdater updater = null;
		updater = new ProjectUpdater()
		{
			@Override
			public String getUpdaterName()
			{
				return "DeleteHeaderFooterAdapter";
			}

			@Override
			public void performUpdate() throws SQLite.Exception
			{
				drop( "begin;" );
				// The id is an int, so the statements are built by plain concatenation. The
				// header/footer and its options are deleted in one transaction.
				drop( "delete from HeaderFooter where id=" + headerFooterId + ";" );
				drop( "delete from HeaderFooterOptions where headerfooterid=" + headerFooterId
						+ ";" );
				drop( "commit;" );
			}
		};
		headerFooterSet.SetInSync( false );
		headerFooterOptions.SetInSync( false );
		AbstractProject.updateApplicationSettings( storage, updater );
	}

	public ArrayList getHeaderFooterTemplates()
	{
		return loadHeaderFooterTemplateList( storage, headerFooterSet );
	}

	/**
	 * Reads the header/footer list into hfSet (cleared first) or a new set, and turns it into
	 * UITemplates sorted with TEMPLATE_COMPARATOR.
	 */
	private static ArrayList loadHeaderFooterTemplateList( ApplicationDatabase db,
			DoubleHashtableResultSet hfSet )
	{
		ArrayList headerFooters = new ArrayList();
		HeaderFooterListLoader loader = null;
		if( hfSet == null )
			loader = new HeaderFooterListLoader();
		else
		{
			hfSet.CleanupAll();
			loader = new HeaderFooterListLoader( hfSet );
		}
		AbstractProject.readApplicationSettings( db, loader );
		DoubleHashtableResultSet templateSet = loader.getHeaderFooters();
		for( Iterator i = templateSet.GetKeys().iterator(); i.hasNext(); )
		{
			String catName = (String)i.next();
			String tempSet = (String)templateSet.GetValue( catName );
			// The key is the id text and the value is the name; a key that is not a number throws.
			int id = Integer.parseInt( catName );
			UITemplate ui = new UITemplate( id, tempSet, 0 );
			headerFooters.add( ui );
		}
		Collections.sort( headerFooters, TEMPLATE_COMPARATOR );
		return headerFooters;
	}

	/**
	 * Returns the project id of the scheduler template with that name, taken from the first row.
	 * It is -1 when there is no row or the value is not a number.
	 */
	public int getSchedulerTemplatePrjId( final String schedTplName )
	{
		final ResultSet templateIdSet = new ResultSet();
		ProjectDataAccess executer = new ProjectDataAccess()
		{
			@Override
			public void execute() throws SQLite.Exception
			{
				insert( SqlQueries.selectSchedulerTemplateProjectIdByName( schedTplName ), templateIdSet );
			}

			@Override
			public String getTitle()
			{
				return "SchedulerTemplatePrjIdReader";
			}
		};
		AbstractProject.readApplicationSettings( storage, executer );
		int prjId = -1;
		if( templateIdSet.GetRowCount() == 0 )
			return prjId;
		String[] cols = (String[])templateIdSet.GetRows().get( 0 );
		try
		{
			prjId = Integer.parseInt( cols[0] );
		}
		catch( NumberFormatException ex )
		{
		}
		return prjId;
	}

	/**
	 * Same pattern as getSchedulerTemplatePrjId, giving the template's own id.
	 */
	public int getSchedulerTemplateIdByName( final String templateName )
	{
		final ResultSet templateIdSet = new ResultSet();
		ProjectDataAccess executer = new ProjectDataAccess()
		{
			@Override
			public void execute() throws SQLite.Exception
			{
				insert( SqlQueries.selectSchedulerTemplateIdByName( templateName ), templateIdSet );
			}

			@Override
			public String getTitle()
			{
				return "SchedulerTemplateIDReader";
			}
		};
		AbstractProject.readApplicationSettings( storage, executer );
		int id = -1;
		if( templateIdSet.GetRowCount() == 0 )
			return id;
		String[] cols = (String[])templateIdSet.GetRows().get( 0 );
		try
		{
			id = Integer.parseInt( cols[0] );
		}
		catch( NumberFormatException ex )
		{
		}
		return id;
	}

	/**
	 * Same pattern, giving the type id for a type name.
	 */
	public int getSchedulerTemplateTypeId( final String typeName )
	{
		final ResultSet templateIdSet = new ResultSet();
		ProjectDataAccess executer = new ProjectDataAccess()
		{
			@Override
			public void execute() throws SQLite.Exception
			{
				insert( SqlQueries.selectSchedulerTemplateTypeByName( typeName ), templateIdSet );
			}

			@Override
			public String getTitle()
			{
				return "SchedulerTemplateTypeReader";
			}
		};
		AbstractProject.readApplicationSettings( storage, executer );
		int id = -1;
		if( templateIdSet.GetRowCount() == 0 )
			return id;
		String[] cols = (String[])templateIdSet.GetRows().get( 0 );
		try
		{
			id = Integer.parseInt( cols[0] );
		}
		catch( NumberFormatException ex )
		{
		}
		return id;
	}

	/**
	 * Null when there is no row; otherwise the first column of the first row.
	 */
	public String getSchedulerTemplateName( final int schedTplId )
	{
		final ResultSet templateSet = new ResultSet();
		ProjectDataAccess executer = new ProjectDataAccess()
		{
			@Override
			public void execute() throws SQLite.Exception
			{
				insert( SqlQueries.selectSchedulerTemplateNameById( schedTplId ), templateSet );
			}

			@Override
			public String getTitle()
			{
				return "SchedulerTemplateNameReader";
			}
		};
		AbstractProject.readApplicationSettings( storage, executer );
		String name = null;
		if( templateSet.GetRowCount() == 0 )
			return name;
		String[] cols = (String[])templateSet.GetRows().get( 0 );
		return cols[0];
	}

	/**
	 * The first id matching the project and type, or -1 when none; getSchedulerTemplateIds returns
	 * all of them.
	 */
	public int getSchedulerTemplateIdFor( final int projectId, final int type )
	{
		final ResultSet templateIdSet = new ResultSet();
		ProjectDataAccess executor = new ProjectDataAccess()
		{
			@Override
			public void execute() throws SQLite.Exception
			{
				insert( SqlQueries.selectSchedulerTemplateIdsForProjectAndType( projectId, type ), templateIdSet );
			}

			@Override
			public String getTitle()
			{
				return "SchedulerTemplateIDReader";
			}
		};
		AbstractProject.readApplicationSettings( storage, executor );
		int templateId = -1;
		if( templateIdSet.GetRowCount() == 0 )
			return templateId;
		String[] cols = (String[])templateIdSet.GetRows().get( 0 );
		try
		{
			templateId = Integer.parseInt( cols[0] );
		}
		catch( NumberFormatException ex )
		{
		}
		return templateId;
	}

	/**
	 * A new set on each call, holding every scheduler template.
	 */
	public HashtableResultSet getSchedulerTemplatesByProject()
	{
		final HashtableResultSet result = new HashtableResultSet( new int[]
		{ 0, 1, 2 }, true, false );
		ProjectDataAccess executer = new ProjectDataAccess()
		{
			@Override
			public void execute() throws SQLite.Exception
			{
				insert( SqlQueries.selectAllSchedulerTemplates(), result );
			}

			@Override
			public String getTitle()
			{
				return "SchedulerTemplateIDByProjctReader";
			}
		};
		AbstractProject.readApplicationSettings( storage, executer );
		return result;
	}
	/**
	 * Like getSchedulerTemplatesByProject, limited to one project.
	 */
	public HashtableResultSet getSchedulerTemplatesForProject( final int projectId )
	{
		final HashtableResultSet result = new HashtableResultSet( new int[]
		{ 0, 1, 2 }, true, false );
		ProjectDataAccess executor = new ProjectDataAccess()
		{
			@Override
			public void execute() throws SQLite.Exception
			{
				insert( SqlQueries.selectSchedulerTemplatesByProject( projectId ), result );
			}

			@Override
			public String getTitle()
			{
				return "SchedulerTemplateIDByProjctReader";
			}
		};
		AbstractProject.readApplicationSettings( storage, executor );
		return result;
	}
	
	/**
	 * All ids for the project and type; rows whose id is not a number are skipped.
	 */
	public Vector getSchedulerTemplateIds( final int projectId, final int schedTplId )
	{
		final ResultSet templateIdSet = new ResultSet();
		ProjectDataAccess executor = new ProjectDataAccess()
		{
			@Override
			public void execute() throws SQLite.Exception
			{
				insert( SqlQueries.selectSchedulerTemplateIdsForProjectAndType( projectId, schedTplId ), templateIdSet );
			}

			@Override
			public String getTitle()
			{
				return "SchedulerTemplateIDReader";
			}
		};
		AbstractProject.readApplicationSettings( storage, executor );
		Vector values = new Vector();
		if( templateIdSet.GetRowCount() == 0 )
			return values;
		Vector rows = templateIdSet.GetRows();
		for( int i=0; i<rows.size(); i++ )
		{
			String[] cols = (String[])templateIdSet.GetRows().get( i );
			try
			{
				values.add( Integer.valueOf( cols[0] ) );
			}
			catch( NumberFormatException ex )
			{
			}
		}
		return values;
	}
	
	public void getSchedulerTemplateOptions( final int schedTplId, final HashtableResultSet optionsSet )
	{
		ProjectDataAccess executor = new ProjectDataAccess()
		{
			@Override
			public void execute() throws SQLite.Exception
			{
				// The caller's set is cleared, then filled with the template's options.
				optionsSet.CleanupAll();
				insert( SqlQueries.selectSchedulerTemplateOptions( schedTplId ), optionsSet );
			}

			@Override
			public String getTitle()
			{
				return "SchedulerTemplateOptionsReader";
			}
		};
		AbstractProject.readApplicationSettings( storage, executor );
	}

	public void deleteSchedulerTemplate( final ScheduleTemplate schedule )
	{
		ProjectUpdater updater = null;
		// An unsaved schedule (id -1) gets no updater, and null is passed on.
		if( schedule.getId() != -1 )
			updater = new ProjectUpdater()
			{
				@Override
				public String getUpdaterName()
				{
					return "DeleteSchedulerTemplateAdapter";
				}

				@Override
				public void performUpdate() throws SQLite.Exception
				{
					drop( SqlQueries.deleteSchedulerTemplate( Integer.toString( schedule.getId() ) ) );
					// Mode 2 templates are the ones schedulerTemplateIds caches by name, so that
					// cache is marked stale.
					if( schedule.getEffectiveMode() == 2 )
						schedulerTemplateIds.SetInSync( false );
				}
			};
		AbstractProject.updateApplicationSettings( storage, updater );
	}

	public void deleteReportTemplate( final AbstractReportTemplate reportTemplate )
	{
		ProjectUpdater updater = null;
		// Same for an unsaved report template. A stored one is deleted, and the template caches
		// are marked stale.
		if( reportTemplate.getId() != -1 )
			updater = new ProjectUpdater()
			{
				@Override
				public String getUpdaterName()
				{
					return "DeleteReportTemplateAdapter";
				}

				@Override
				public void performUpdate() throws SQLite.Exception
				{
					drop( SqlQueries.deleteReportTemplate( reportTemplate.getId() ) );
					invalidateTemplateCaches();
				}
			};
		AbstractProject.updateApplicationSettings( storage, updater );
	}
	
	public void updateSchedulerTemplate( final ScheduleTemplate schedule )
	{
		ProjectUpdater updater = null;
		if( schedule.getId() != -1 )
			updater = new ProjectUpdater()
			{
				@Override
				public String getUpdaterName()
				{
					return "UpdateSchedulerTemplateAdapter";
				}

				@Override
				public void performUpdate() throws SQLite.Exception
				{
					// Only the label is written.
					String schedTemplateId = Integer.toString( schedule.getId() );
					drop( "BEGIN" );
					drop( SqlQueries.updateSchedulerTemplateName( schedTemplateId, schedule.getLabel() ) );
					drop( "COMMIT;" );
					if( schedule.getEffectiveMode() == 2 )
						schedulerTemplateIds.SetInSync( false );
				}
			};
		AbstractProject.updateApplicationSettings( storage, updater );
	}

	public void renameSchedulers( final String oldName, final String newName )
	{
		ProjectUpdater updater = new ProjectUpdater()
		{
			@Override
			public void performUpdate() throws SQLite.Exception
			{
				// Scheduler rows naming the old project name are given the new name.
				drop( SqlQueries.updateMultipleSchedulerProjectName( oldName, newName ) );
			}

			@Override
			public String getUpdaterName()
			{
				return "RenameMultipleSchedulerAdeptor";
			}
		};
		AbstractProject.updateApplicationSettings( storage, updater );
	}

	public void saveSchedulerTemplate( final ScheduleTemplate schedule )
	{
		ProjectUpdater updater = null;
		// A new schedule is inserted and takes the new row's id before its options and reports are
		// written. A stored one is written again in place.
		if( schedule.getId() == -1 )
			updater = new ProjectUpdater()
			{
				@Override
				public String getUpdaterName()
				{
					return "SaveNewSchedulerTemplateAdapter";
				}

				@Override
				public void performUpdate() throws SQLite.Exception
				{
					drop( SqlQueries.insertSchedulerTemplate( schedule.getPriority(),
							schedule.getEffectiveMode(),
							schedule.getLabel() ) );
					int id = getTertiaryLastInsertId();
					schedule.setId( id );
					String schedTemplateId = Integer.toString( id );
					drop( "BEGIN;" );
					Set keys = schedule.getKeys();
					StringBuffer statements = new StringBuffer();
					for( Iterator i = keys.iterator(); i.hasNext(); )
					{
						String key = (String)i.next();
						// The default "" keeps null out of the statement unless getString itself
						// returns null.
						String value = schedule.getString( key, "" );
						if( value == null )
							continue;
						statements.append( SqlQueries.insertSchedulerTemplateOption( schedTemplateId, key,
								value ) + "\n" );
					}
					drop( statements.toString() );
					// Except in mode 1, the scheduler's report links are replaced from its
					// properties, a map from project id to a Vector of report ids.
					if( schedule.getEffectiveMode() != 1 )
					{
						drop( SqlQueries.deleteSchedulerReports( schedule.getId() ) );
						Vector list = null;
						Integer projId = null;
						for( Iterator i = schedule.getProperties().keySet().iterator(); i.hasNext(); )
						{
							projId = (Integer)i.next();
							list = (Vector)schedule.getProperties().get( projId );
							if( list == null )
								continue;
							for( Iterator j = list.iterator(); j.hasNext(); )
							{
								Integer reportId = (Integer)j.next();
								drop( SqlQueries.insertSchedulerReport( schedule.getId(), projId.intValue(),
										reportId.intValue() ) );
							}
						}
						// The reports cache is marked stale only when reports were written.
						schedulerReportCache.SetInSync( false );
					}
					drop( "COMMIT;" );
					if( schedule.getEffectiveMode() == 2 )
						schedulerTemplateIds.SetInSync( false );
				}
			};
		else
			updater = new ProjectUpdater()
			{
				@Override
				public String getUpdaterName()
				{
					return "SaveSchedulerTemplateAdapter";
				}

				@Override
				public void performUpdate() throws SQLite.Exception
				{
					String schedTemplateId = Integer.toString( schedule.getId() );
					drop( "BEGIN" );
					// The name is written only when the schedule reports that it was modified.
					if( schedule.isModified() )
						drop( SqlQueries.renameSchedulerTemplate( schedTemplateId, schedule.getLabel() ) );
					drop( SqlQueries.deleteSchedulerTemplateOptions( schedTemplateId ) );
					// In mode 2 the scheduler's stored project list is dropped before its options
					// are written again.
					if( schedule.getEffectiveMode() == 2 )
						drop( SqlQueries.deleteMultipleSchedulerProjects( schedTemplateId ) );
					Set keys = schedule.getKeys();
					StringBuffer statements = new StringBuffer();
					for( Iterator i = keys.iterator(); i.hasNext(); )
					{
						String key = (String)i.next();
						String value = schedule.getString( key, "" );
						if( value == null )
							continue;
						statements.append( SqlQueries.insertSchedulerTemplateOption( schedTemplateId, key,
								value ) + "\n" );
					}
					drop( statements.toString() );
					if( schedule.getEffectiveMode() != 1 )
					{
						drop( SqlQueries.deleteSchedulerReports( schedule.getId() ) );
						Vector list = null;
						Integer projId = null;
						for( Iterator i = schedule.getProperties().keySet().iterator(); i.hasNext(); )
						{
							projId = (Integer)i.next();
							list = (Vector)schedule.getProperties().get( projId );
							if( list == null )
								continue;
							for( Iterator j = list.iterator(); j.hasNext(); )
							{
								Integer reportId = (Integer)j.next();
								drop( SqlQueries.insertSchedulerReport( schedule.getId(), projId.intValue(),
										reportId.intValue() ) );
							}
						}
						schedulerReportCache.SetInSync( false );
					}
					drop( "COMMIT;" );
					if( schedule.getEffectiveMode() == 2 )
						schedulerTemplateIds.SetInSync( false );
				}
			};
		AbstractProject.updateApplicationSettings( storage, updater );
	}

	/*
	 * Saves a report template to the application database
	 */
	protected void saveReportTemplateToProject( int templProjectId,
			AbstractReportTemplate templ, ProjectUpdater updater )
			throws SQLite.Exception
	{
		int templateId;
		// new template
		if( templ.getId() == -1 )
		{
			// A new template is inserted and its id set before the settings are written, since
			// they need the id.
			updater.drop( SqlQueries.insertReportTemplate( templ, templProjectId ) );
			templateId = updater.getTertiaryLastInsertId();
			templ.setId( templateId );
		}
		else
		{
			// A stored template gets its project, name and base path updated.
			updater.drop( SqlQueries.updateReportTemplate( templProjectId, templ.getId(), templ.getTemplateName(),
					templ.getBasePath() ) );
			templateId = templ.getId();
		}
		// Both branches then rewrite the settings. The caller supplies begin and commit.
		saveReportTemplateSettings( templ, updater, templateId );
	}

	/*
	 * Saves a report template's settings
	 */
	public void saveReportTemplateSettings( AbstractReportTemplate reportTemplate, ProjectUpdater updater,
			int templateId ) throws SQLite.Exception
	{
		// Every part is deleted and inserted again: options, header/footer link, recipients and
		// FTP links. The method opens no transaction of its own.
		updater.drop( SqlQueries.deleteReportTemplateOptions( templateId ) );
		HashtableResultSet propSet = reportTemplate.getResultSet();
		StringBuffer statements = new StringBuffer();
		for( Iterator i = propSet.GetKeys().iterator(); i.hasNext(); )
		{
			String key = (String)i.next();
			String value = (String)propSet.GetValue( key, null );
			// Unlike header/footer options, null values are written here too.
			statements.append( SqlQueries.insertReportTemplateOption( templateId, key, value ) + "\n" );
		}
		updater.drop( statements.toString() );
		updater.drop( SqlQueries.deleteReportTemplateHeaderFooters( templateId ) );
		// The header/footer link is inserted even when the id is -1.
		updater.drop( SqlQueries.insertReportTemplateHeaderFooter( templateId, ( reportTemplate ).getHfSetId() ) );
		// update recipients
		updater.drop( SqlQueries.deleteReportTemplateEmails( templateId ) );
		ArrayList emails = ( reportTemplate ).getClientFiles();
		if( emails != null )
		{
			for( int i = 0; i < emails.size(); i++ )
			{
				Recipient recipient = (Recipient)emails.get( i );
				// Null recipients, and recipients without an address, are skipped.
				if( recipient == null || recipient.getAddress() == null )
					continue;
				updater.drop( SqlQueries.insertReportTemplateEmail( templateId, recipient ) );
			}
		}
		// update all connected FTP connections (if any)
		updater.drop( SqlQueries.deleteReportTemplateFtpProfiles( templateId ) );
		int[] ftpIds = reportTemplate.getFtpIds();
		if( ftpIds != null )
			for( int i = 0; i < ftpIds.length; i++ )
				updater.drop( SqlQueries.insertReportTemplateFtpProfile( templateId, ftpIds[i] ) );
	}

	/**
	 * Marks the caches that depend on templates as stale: FTP settings, project updates,
	 * header/footer templates and report templates.
	 */
	protected void invalidateTemplateCaches()
	{
		ftpSettings.SetInSync( false );
		projectUpdates.SetInSync( false );
		headerFooterTemplates.SetInSync( false );
		reportTemplates.SetInSync( false );
	}

	/**
	 * Merges the project rows into the given set. An error is logged, and the set is returned as
	 * it was.
	 */
	private static ProjectResultSet loadProjects( DatabaseAccess db,
			ProjectResultSet oldProjects )
	{
		if( oldProjects == null )
			oldProjects = new ProjectResultSet();
		try
		{
			oldProjects = (ProjectResultSet)db.mergeFrom( oldProjects,
					SqlQueries.selectProjects() );
		}
		catch( SQLite.Exception e )
		{
			AbstractApplication.log( Level.INFO, "Failed to refresh project resultset ", e );
		}
		return oldProjects;
	}

	/**
	 * Loads the projects into oldProjects, or a new set, and trims them to the licence limit. With
	 * no storage the given set is returned untouched.
	 */
	public static ProjectResultSet loadProjectResultSet( DatabaseAccess db,
			ProjectResultSet oldProjects, ApplicationDatabase storage )
	{
		if( storage == null )
			return oldProjects;
		if( oldProjects == null )
			oldProjects = new ProjectResultSet();
		// The names present in the storage are set first, before the rows are merged.
		oldProjects.SetupAvailableNames( storage.listAllProjects( false ) );
		ProjectResultSet projects = null;
		if( db == null )
		{
			// Without db, the ProjectLoader reads only while the set is out of sync.
			ProjectLoader loader = new ProjectLoader( oldProjects );
			AbstractProject.readApplicationSettings( storage, loader );
			projects = loader.getLoadedProjects();
		}
		else
			projects = loadProjects( db, oldProjects );
		if( LicenseManager.isProjectLimitReached() )
		{
			ArrayList prjIds = new ArrayList( projects.GetProjectsIds() );
			// Ids are sorted as numbers by IntStringComparator, so "10" follows "9".
			Collections.sort( prjIds, new IntStringComparator() );
			for( int i = 0; i < prjIds.size(); i++ )
			{
				Integer prjId = (Integer)prjIds.get( i );
				// Example: with limit 3 and ids 2, 5, 9 and 14, ids 2, 5 and 9 are kept and 14 is
				// removed.
				if( i >= AbstractApplication.GetProjectsLimit() )
					projects.RemoveKeys( prjId, projects.GetProjectInfo( prjId )
							.GetProjectName() );
			}
		}
		return projects;
	}

	public ProjectResultSet refreshProjects( DatabaseAccess db, boolean forceRefresh )
	{
		// A forced refresh empties the cache first, so the load starts from nothing.
		if( forceRefresh && projects != null )
			projects.CleanupAll();
		projects = loadProjectResultSet( db, projects, storage );
		return projects;
	}
	/**
	 * Reads the projects through the application storage into the given set, and only while that
	 * set is out of sync.
	 */
	private static class ProjectLoader extends ProjectDataAccess
	{
		private static final String PROJECT_READER_NAME = "ProjectReader";

		private ProjectResultSet projects;

		public ProjectLoader( ProjectResultSet projects )
		{
			this.projects = projects;
		}

		@Override
		public void execute() throws SQLite.Exception
		{
			projects = loadProjects( this, projects );
		}

		@Override
		public String getTitle()
		{
			return PROJECT_READER_NAME;
		}

		@Override
		public boolean isAvailable()
		{
			return !projects.IsInSync();
		}

		public ProjectResultSet getLoadedProjects()
		{
			return projects;
		}
	}

	/**
	 * Compares values by their text parsed as int; text that is not a number throws
	 * NumberFormatException.
	 */
	static class IntStringComparator implements Comparator
	{
		public int compare( Object o1, Object o2 )
		{
			Integer i1 = Integer.valueOf( Integer.parseInt( o1.toString() ) );
			Integer i2 = Integer.valueOf( Integer.parseInt( o2.toString() ) );
			return i1.compareTo( i2 );
		}
	}

	public ProjectResultSet getProjects( DatabaseAccess db )
	{
		return refreshProjects( db, false );
	}
	/**
	 * Adds the projects whose names are not known yet. Each takes the new row's id, both in the
	 * object and in the cache.
	 */
	public void insertProjects( final ArrayList projectList )
	{
		if( projectList == null || projectList.size() == 0 )
			return;
		ProjectUpdater inserter = new ProjectUpdater()
		{
			@Override
			public String getUpdaterName()
			{
				return "InsertProjectsAdapter";
			}

			@Override
			public void performUpdate() throws SQLite.Exception
			{
				ProjectInformation projectInfo = null;
				projects = getProjects( this );
				try
				{
					drop( "begin;" );
					for( Iterator i = projectList.iterator(); i.hasNext(); )
					{
						projectInfo = (ProjectInformation)i.next();
						// Names already in the cache are skipped.
						if( projects.GetIdForProjectName(
								projectInfo.GetProjectName() ) != -1 )
							continue;
						// Any row with the same name is deleted before the insert.
						drop( SqlQueries.deleteProjectByName(
								projectInfo.GetProjectName() ) );
						drop( SqlQueries.insertProject( projectInfo ) );
						// save identifier of added project
						Integer id = getTertiaryLastInsertId();
						projectInfo.SetProjectId( id );
						projects.PutKeyValue( id, projectInfo, projectInfo
								.GetProjectName(), projectInfo, true );
					}
					drop( "commit;" );
				}
				catch( SQLite.Exception e )
				{
					// A database error is logged with the project name reached so far; the updater
					// itself completes.
					AbstractApplication.log( Level.INFO,
							( projectInfo == null ) ? "" : "Failed to insert project '"
									+ projectInfo.GetProjectName() + "' ",
							e );
				}
			}
		};
		AbstractProject.updateApplicationSettings( storage, inserter );
	}

	/**
	 * Deletes the named projects in one transaction and marks the cache stale.
	 */
	public void removeProjects( final ArrayList projectNames )
	{
		if( projectNames == null || projectNames.size() == 0 )
			return;
		ProjectUpdater deleter = new ProjectUpdater()
		{
			@Override
			public String getUpdaterName()
			{
				return "RemoveProjectsAdapter";
			}

			@Override
			public void performUpdate() throws SQLite.Exception
			{
				String projectName = null;
				try
				{
					drop( "begin; " );
					for( Iterator i = projectNames.iterator(); i.hasNext(); )
					{
						projectName = (String)i.next();
						drop( SqlQueries.deleteProjectByName( projectName ) );
					}
					drop( "commit; " );
					projects.SetInSync( false );
				}
				catch( SQLite.Exception e )
				{
					AbstractApplication.log( Level.INFO,
							projectName == null ? "" : "Failed to remove project '"
									+ projectName + "' ",
							e );
				}
			}
		};
		AbstractProject.updateApplicationSettings( storage, deleter );
	}

	public void addProject( ProjectInformation project )
	{
		// A null project is ignored; the project is added through insertProjects.
		if( project == null )
			return;
		ArrayList projectList = new ArrayList();
		projectList.add( project );
		insertProjects( projectList );
	}
	public void addProjectIfNotNull( ProjectInformation project )
	{
		if( project == null )
			return;
		addProject( project );
	}
	public void updateProjectsInfo( final ArrayList updatedProjects )
	{
		// Null is ignored; an empty list runs an empty transaction.
		if( updatedProjects == null )
			return;
		ProjectUpdater updater = new ProjectUpdater()
		{
			@Override
			public String getUpdaterName()
			{
				return "UpdateProjectsInfoAdapter";
			}

			@Override
			public void performUpdate() throws SQLite.Exception
			{
				try
				{
					drop( "begin;" );
					for( Iterator i = updatedProjects.iterator(); i.hasNext(); )
					{
						ProjectInformation ti = (ProjectInformation)i.next();
						drop( SqlQueries.updateProject( ti ) );
					}
					drop( "commit;" );
					projects.SetInSync( false );
				}
				catch( SQLite.Exception e )
				{
					AbstractApplication.log( Level.INFO, "Failed to update projects '" + updatedProjects + "' ", e );
				}
			}
		};
		AbstractProject.updateApplicationSettings( storage, updater );
	}
	public void updateProject( ProjectInformation project )
	{
		// Projects without an id (-1) are not written.
		if( project == null || project.GetProjectId() == -1 )
			return;
		ArrayList projectList = new ArrayList();
		projectList.add( project );
		updateProjectsInfo( projectList );
	}
	
	public void deleteProjectById( final int projectId )
	{
		// -1 has nothing to delete.
		if( projectId == -1 )
			return;
		ProjectUpdater updater = new ProjectUpdater()
		{
			@Override
			public String getUpdaterName()
			{
				return "DeleteProjectAdapter";
			}

			@Override
			public void performUpdate() throws SQLite.Exception
			{
				try
				{
					drop( SqlQueries.deleteProjectById( projectId ) );
					projects.SetInSync( false );
					// The template caches are marked stale too, since the project's templates may
					// be gone.
					invalidateTemplateCaches();
				}
				catch( SQLite.Exception e )
				{
					AbstractApplication.log( Level.INFO, "Failed deleting project ", e );
				}
			}
		};
		AbstractProject.updateApplicationSettings( storage, updater );
	}

	public FileLock lockMigrateFile() throws FileNotFoundException, IOException
	{
		// Uses the lock file in the application folder.
		return lockMigrateFileAt( null );
	}

	public FileLock lockMigrateFileAt( String folder ) throws FileNotFoundException, IOException
	{
		// The file is created or truncated. tryLock returns null when another process holds the
		// lock.
		File lockFile = new File( getMigrateLockPath( folder ) );
		migrateFileStream = null;
		try
		{
			migrateFileStream = new FileOutputStream( lockFile );
			return migrateFileLock = migrateFileStream.getChannel().tryLock();
		}
		catch( OverlappingFileLockException e )
		{
			// OverlappingFileLockException means this JVM already holds a lock on the file, so the
			// lock kept in the field is returned.
			return migrateFileLock;
		}
	}

	private String getMigrateLockPath( String folder )
	{
		// folder is used as a raw prefix: "/w/" gives "/w/migrate.lock", "/w" gives
		// "/wmigrate.lock", and null uses the application folder plus "/".
		return ( folder != null ? folder : AbstractApplication.GetApplicationFolder() + "/" ) + "migrate.lock";
	}

	public void releaseMigrateLock() throws IOException
	{
		releaseMigrateLockAt( null );
	}

	/**
	 * Releases whichever lock the fields hold; folder only names the file in the log message.
	 */
	public void releaseMigrateLockAt( String folder ) throws IOException
	{
		try
		{
			if( migrateFileLock != null )
			{
				migrateFileLock.release();
				AbstractApplication.log( Level.FINEST, "Migrate file lock released on: " + getMigrateLockPath( folder ) );
			}
			if( migrateFileStream != null )
				migrateFileStream.close();
		}
		catch( IOException e )
		{
			// A failing release logs the counters and rethrows, and the release count is not
			// raised.
			logMigrateLockStatistics();
			throw e;
		}
		migrateLockReleasedCount++;
	}

	private void logMigrateLockStatistics()
	{
		AbstractApplication.log( Level.INFO,
				"Application preferences database migrate file lock statistics: acquired = "
						+ migrateLockAcquiredCount + " released = " + migrateLockReleasedCount );
	}

	public abstract boolean isServerDatabase();

	/**
	 * Writes the profiles in one transaction, then reads them into the cache again.
	 */
	public void saveUserProfiles( final Vector profiles )
	{
		ProjectUpdater updater = new ProjectUpdater()
		{
			@Override
			public void performUpdate() throws SQLite.Exception
			{
				drop( "begin; " );
				for( int i = 0; i < profiles.size(); i++ )
				{
					UserProfile profile = (UserProfile)profiles.get( i );
					if( profile.IsDeleted() )
					{
						// Id -2 marks a profile not stored yet: a deleted one is skipped, others
						// are inserted.
						if( profile.GetId() != -2 )
							drop( SqlQueries.deleteUserProfile( profile.GetId() ) );
					}
					else if( profile.GetId() != -2 )
						drop( SqlQueries.updateUserProfile( profile ) );
					else
						drop( SqlQueries.insertUserProfile( profile ) );
				}
				drop( "commit; " );
			}
		};
		AbstractProject.updateApplicationSettings( storage, updater );
		refreshUserProfiles();
	}

	public void resetUserProfiles()
	{
		// Clears the cache and reads it again at once.
		userProfiles = null;
		getUserProfiles();
	}

	public UserProfile[] getUserProfiles()
	{
		boolean loaded = true;
		if( userProfiles == null )
		{
			// Any Throwable during the read, or no profiles at all, gives a single fallback
			// Administrator profile with id -1, level 0 and the empty-password hash.
			try
			{
				refreshUserProfiles();
			}
			catch( Throwable t )
			{
				loaded = false;
			}
			if( !loaded || userProfiles == null || userProfiles.length == 0 )
			{
				userProfiles = new UserProfile[1];
				userProfiles[0] = new UserProfile( -1, "Administrator", AbstractApplication.getStringMD5( "" ), 0 );
			}
		}
		return userProfiles;
	}

	public void refreshUserProfiles()
	{
		userProfiles = loadUserProfiles();
	}

	protected void clearUserCache()
	{
		userProfiles = null;
		accessGroups = null;
	}

	public AccessGroup[] getAccessGroups()
	{
		return refreshAccessGroups( false );
	}

	public AccessGroup[] refreshAccessGroups( boolean force )
	{
		// Reads when nothing is cached or when force is set.
		if( accessGroups == null || force )
			accessGroups = loadAccessGroups();
		return accessGroups;
	}

	private AccessGroup[] loadAccessGroups()
	{
		// The loader is created once and reused.
		if( accessGroupsLoader == null )
			accessGroupsLoader = new AccessGroupsLoader();
		AbstractProject.readApplicationSettings( storage, accessGroupsLoader );
		return accessGroupsLoader.getGroups();
	}

	/**
	 * Writes the access groups in one transaction, then reads groups and user profiles again,
	 * since users may have been moved to another group.
	 */
	public void saveAccessGroups( final Vector groups )
	{
		ProjectUpdater updater = new ProjectUpdater()
		{
			@Override
			public void performUpdate() throws SQLite.Exception
			{
				drop( "begin; " );
				for( int i = 0; i < groups.size(); i++ )
				{
					AccessGroup group = (AccessGroup)groups.get( i );
					if( group.IsDeleted() )
					{
						// Id -1 marks a group not stored yet, so deleting a new group writes
						// nothing.
						if( group.GetId() != -1 )
						{
							// Users of a deleted group are moved to its chosen group before the
							// group itself is deleted.
							drop( SqlQueries.updateUserAccessLevel( group.GetId(), group.GetMoveToAccessGroup() ) );
							drop( SqlQueries.deleteAccessGroup( group.GetId() ) );
						}
					}
					else if( group.GetId() != -1 )
					{
						drop( SqlQueries.updateAccessGroup( group ) );
						// A stored group's rights are replaced by the ones it holds now.
						drop( SqlQueries.deleteAccessGroupRights( group.GetId() ) );
						int[] rights = group.GetRights();
						for( int j = 0; j < rights.length; j++ )
							drop( SqlQueries.insertAccessGroupRight( group.GetId(), rights[j] ) );
					}
					else
					{
						drop( SqlQueries.insertAccessGroup( group.GetName() ) );
						// A new group's rights use the id of the row just inserted.
						int id = getTertiaryLastInsertId();
						int[] rights = group.GetRights();
						for( int j = 0; j < rights.length; j++ )
							drop( SqlQueries.insertAccessGroupRight( id, rights[j] ) );
					}
				}
				drop( "commit; " );
			}
		};
		AbstractProject.updateApplicationSettings( storage, updater );
		accessGroups = loadAccessGroups();
		refreshUserProfiles();
	}

	/**
	 * Package-private helper that marks the projects cache stale.
	 */
	void invalidateProjects()
	{
		if( projects != null )
			projects.SetInSync( false );
	}

	public Vector getQuickTexts()
	{
		// While the rows stay in sync and a loader exists, the texts it built are returned without
		// a read.
		if( quickTexts.IsInSync() && quickTextsLoader != null )
			return quickTextsLoader.getQuickTexts();
		if( quickTextsLoader == null )
			quickTextsLoader = new QuickTextsLoader();
		AbstractProject.readApplicationSettings( storage, quickTextsLoader );
		return quickTextsLoader.getQuickTexts();
	}

	public void saveQuickTexts( final Vector texts, AbstractProject project )
	{
		ProjectUpdater updater = new ProjectUpdater()
		{
			@Override
			public String getUpdaterName()
			{
				return "QuickTextUpdater";
			}

			@Override
			public void performUpdate() throws SQLite.Exception
			{
				// All statements go to the database as one string between begin and commit, and
				// the stored texts are replaced by the list.
				StringBuffer statements = new StringBuffer();
				statements.append( "begin; " );
				statements.append( SqlQueries.deleteQuickTexts() );
				for( int i = 0; i < texts.size(); i++ )
					statements.append( SqlQueries.insertQuickText( (String)texts.get( i ) ) );
				statements.append( "commit; " );
				drop( statements.toString() );
				quickTexts.SetInSync( false );
			}
		};
		AbstractProject.updateApplicationSettings( storage, updater );
	}

	/**
	 * Static: hands the source to FileContentDatabase.setSchemaChange.
	 */
	public static void setSchemaSource( SchemaSource source )
	{
		FileContentDatabase.setSchemaChange( source );
	}

	public abstract ServerAccessData getServerAccessData( String first, String second ) throws ConfigurationException;

	/**
	 * Hook that upgradeApplicationDatabase calls on the copied database before closing it; it does
	 * nothing here.
	 */
	public void onDatabaseOpened( Database db ) throws Throwable
	{
		// does nothing by default
	}

	/**
	 * Opens a copy of the application database, runs the clearEmailPassword and
	 * updateAllFtpPasswords statements and the onDatabaseOpened hook on it, then closes it. Any
	 * failure is ignored, and the copy is zipped as it stands.
	 */
	private void upgradeApplicationDatabase( File database )
	{
		try
		{
			Database db = new Database();
			db.open( database.getCanonicalPath(), 438 );
			db.exec( SqlQueries.clearEmailPassword(), null );
			db.exec( SqlQueries.updateAllFtpPasswords(), null );
			onDatabaseOpened( db );
			db.close();
		}
		catch( Throwable t )
		{
			// not mandatory
		}
	}

	public abstract void onInitialized();

	public boolean isStorageOpen()
	{
		// A null storage counts as closed.
		if( storage == null )
			return false;
		return storage.isOpen();
	}

	public File getErrorReportFile( String appUid )
	{
		// Locally the zip is built from the application folder; with the state flag set it is
		// fetched from the storage.
		if( !getStateFlag() )
		{
			return createErrorReportFromFolder( appUid );
		}
		else
		{
			return createErrorReportFromStorage( appUid );
		}
	}
 	public abstract void addReportFile( File file );

	public File createErrorReportFromStorage( String appUid )
	{
		// Any failure is logged and gives null.
		try
		{
			FileContentResult result = getErrorReportZipFile( appUid );
			File output = File.createTempFile( "errorreport", ".zip" );
			FileUtils.writeBytes( result.GetValue(), output );
			return output;
		}
		catch( Throwable t )
		{
			AbstractApplication.log( Level.INFO, "Could not retrieve or save the error report zip file", t );
			return null;
		}
	}

	/**
	 * Builds the error report zip from the application folder. It returns the temp file even after
	 * an IOException, when the zip may be incomplete.
	 */
	public File createErrorReportFromFolder( String appUid )
	{
		File targetFile = null;
		FileOutputStream stream = null;
		ZipOutputStream zip = null;
		try
		{
			targetFile = File.createTempFile( "errorreport", ".zip" );
			// The temp file is removed when the JVM exits.
			targetFile.deleteOnExit();
			stream = new FileOutputStream( targetFile );
			zip = new ZipOutputStream( stream );
			String appFolder = AbstractApplication.GetApplicationFolder();
			File prjHome = new File( AbstractApplication.GetApplicationFolder() + File.separator
					+ "data" + File.separator + appUid );
			String parent = prjHome.getPath();
			// The path up to the last occurrence of appUid, so ".../data/p1" gives ".../data/". It
			// is used as the prefix for the style files.
			String path = parent.substring( 0, parent.lastIndexOf( appUid ) );
			// add project
			File prj = new File( parent + File.separator + "project.db" );
			// A temp file name is taken, the file deleted, and the name reused as a folder, which
			// gives a unique folder for the copy.
			File temporaryPrj = File.createTempFile( "prjtemp", "" );
			temporaryPrj.delete();
			temporaryPrj.mkdirs();
			File dest = new File( temporaryPrj, "project.db" );
			FileUtils.copyFile( prj, dest );
			addReportFile( dest );
			// The copy of project.db is stored under the appUid prefix and also passed to
			// addReportFile.
			FileUtils.addFileToZip2( zip, dest, appUid );
			// add known log files
			File appDir = new File( appFolder );
			File[] appLogs = appDir.listFiles();
			for( int i = 0; i < appLogs.length; i++ )
			{
				// Example: "app.log.0" and "x-ParseExceptionPage.html" are taken; "app.log.lck" is
				// not.
				if( appLogs[i].getName().endsWith( "ParseExceptionPage.html" )
						|| ( appLogs[i].getName().indexOf( ".log" ) != -1
						&& appLogs[i].getName().indexOf( ".lck" ) == -1 ) )
				{
					FileUtils.addFileToZip( zip, appLogs[i], appFolder );
				}
			}
			// add styles
			addStylesToZip( zip, path );
			// add the latest data files
			ArrayList files = getLatestDatabaseFiles( prjHome.list(), prjHome );
			// The numbered database files picked by getLatestDatabaseFiles are also stored under
			// appUid.
			for( Iterator i = files.iterator(); i.hasNext(); )
			{
				File next = (File)i.next();
				FileUtils.addFileToZip2( zip, next, appUid );
			}
			path = AbstractApplication.GetApplicationFolder() + File.separator + "data"
					+ File.separator;
			File application = new File( AbstractApplication.GetApplicationFolder()
					+ File.separator + "data" + File.separator + "application.db" );
			File appTempFolder = File.createTempFile( "appdb", "dir" );
			appTempFolder.delete();
			appTempFolder.mkdirs();
			File appCopy = new File( appTempFolder, "application.db" );
			FileUtils.copyFile( application, appCopy );
			// The copied application.db is opened and changed by upgradeApplicationDatabase before
			// it is zipped; the original file is not touched.
			upgradeApplicationDatabase( appCopy );
			FileUtils.addFileToZip( zip, appCopy );
			String home = AbstractApplication.GetApplicationFolder() + File.separator;
			FileUtils.addFileToZip( zip, new File( AbstractApplication.GetApplicationFolder()
					+ File.separator + "server.xml" ), home );
			// add exported preferences
			try
			{
				// The exported preferences are optional, and any failure here is ignored.
				File preferences = File.createTempFile( "srvprefs", ".xml" );
				FileOutputStream pStream = new FileOutputStream( preferences );
				AbstractApplication.getPreferences().exportNode( pStream );
				FileUtils.addFileToZip( zip, preferences, preferences.getParent() );
			}
			catch( Throwable t )
			{
			}
		}
		catch( IOException ioe )
		{
			AbstractApplication.log( Level.WARNING, LocalizedStrings.getString(
					AbstractApplication.getResourceBundle(), "error.saving.errorzip" ), ioe );
		}
		finally
		{
			try
			{
				// zip and stream are closed separately, so a failure closing one does not skip the
				// other.
				if( zip != null )
					zip.close();
			}
			catch( IOException closeException )
			{
			}
			try
			{
				if( stream != null )
					stream.close();
			}
			catch( IOException closeException )
			{
			}
		}
		return targetFile;
	}

	/**
	 * Keeps names like "12.db" whose base parses as an integer ("a.db" is dropped), and reverses
	 * the order File.list gave. Returns at most the first two, as files of targetFolder.
	 */
	private ArrayList getLatestDatabaseFiles( String[] files, File targetFolder )
	{
		ArrayList list = new ArrayList();
		if( files == null )
			return list;
		for( int i = 0; i < files.length; i++ )
		{
			// only numbered .db files
			if( !files[i].endsWith( ".db" ) )
				continue;
			String baseName = files[i].substring( 0, files[i].length() - 3 );
			try
			{
				Integer.valueOf( baseName );
				list.add( files[i] );
			}
			catch( Throwable t )
			{
			}
		}
		Collections.reverse( list );
		// at most two files
		ArrayList out = new ArrayList();
		if( list.size() == 0 )
			return out;
		try
		{
			String next = (String)list.get( 0 );
			out.add( new File( targetFolder, next ) );
			// With only one match the second get throws and is caught, so one file is returned.
			next = (String)list.get( 1 );
			out.add( new File( targetFolder, next ) );
		}
		catch( IndexOutOfBoundsException e )
		{
		}
		return out;
	}

	/**
	 * Adds the contents of the style folders to the zip, under the given prefix.
	 */
	private void addStylesToZip( ZipOutputStream zipOut, String prefix ) throws IOException
	{
		String appFolder = AbstractApplication.GetApplicationFolder();
		String stylesFolder = appFolder + File.separator + "styles";
		File targetFolder = new File( stylesFolder );
		// A missing or empty styles folder adds nothing.
		File[] contents = targetFolder.listFiles();
		if( contents == null || contents.length == 0 )
			return;
		for( int i = 0; i < contents.length; i++ )
		{
			File next = contents[i];
			// Only subfolders are added; files directly in the styles folder are left out.
			if( next.isFile() )
				continue;
			addFolderToZip( zipOut, prefix, next );
		}
	}

	/**
	 * Adds the files of a folder to the zip, under the given prefix.
	 */
	private void addFolderToZip( ZipOutputStream zipOut, String prefix, File folder )
			throws IOException
	{
		// Each direct entry of the folder is given to addFileToZip with the prefix.
		File[] styleContent = folder.listFiles();
		if( styleContent == null || styleContent.length == 0 )
			return;
		for( int i = 0; i < styleContent.length; i++ )
		{
			File nextStyle = styleContent[i];
			FileUtils.addFileToZip( zipOut, nextStyle, prefix );
		}
	}

	public void loadProjectBackups( String appUid, ProjectInformation project )
	{
		// The archive list of appUid is read; null ends the method without touching the project.
		ArrayList entries = RestoreDialog.loadArchiveList( this, appUid );
		if( entries == null )
			return;
		String projectName = project.GetProjectName();
		ArrayList entries2 = null;
		for( Iterator i = entries.iterator(); i.hasNext(); )
		{
			RestoreDialog.ArchiveEntry entry = (RestoreDialog.ArchiveEntry)i.next();
			// Only entries whose project name equals the project's exactly are kept; with none,
			// the project gets null.
			if( !entry.getProjectName().equals( projectName ) )
				continue;
			if( entries2 == null )
				entries2 = new ArrayList();
			entries2.add( entry );
		}
		project.SetBacukps( entries2 );
	}

	public String getLastSelectedProject()
	{
		ArrayList projects = getAccessibleProjectNames();
		// Example: a stored "alpha" when the accessible names are ["beta", "gamma"] gives "beta";
		// no accessible names gives null.
		String prjName = getString( LAST_SELECTED_PROJECT, DEFAULT_PROJECT_NAME );
		String selectedProject = null;
		if( projects != null && projects.size() > 0 )
			if( projects.contains( prjName ) )
				selectedProject = prjName;
			else
				selectedProject = (String)projects.get( 0 );
		return selectedProject;
	}

	public void assignProjectToFiles( ArrayList files, String projectName )
	{
		if( files != null && files.size() > 0 )
		{
			// The project id is looked up once for all the files.
			int projectId = getProjects( null ).GetProjectId( projectName );
			for( Iterator i = files.iterator(); i.hasNext(); )
			{
				ScheduleTemplate schedule = (ScheduleTemplate)i.next();
				// Each schedule is made new (-1), given the project id through setPriority,
				// limited to this project, and written through writeTo.
				schedule.setId( -1 );
				schedule.setPriority( projectId );
				schedule.setMultiAllProjects( false );
				schedule.writeTo( this );
			}
		}
	}

	public String getBackupFolder()
	{
		// With the state flag set there is no backup folder and null is returned. Otherwise the
		// preference is used, defaulting to the application's default backup folder.
		if( getStateFlag() )
		{
			return null;
		}
		return getString( "backupfolder",
				AbstractApplication.GetDefaultBackupFolder() );
	}

	public boolean checkLicenseAndServer() throws ConfigurationException
	{
		// Registration is checked before the licence limit. A limit failure throws; otherwise the
		// result is true.
		checkServerRegistration();
		checkLicenseLimit();
		return true;
	}

	public void checkLicenseLimit() throws ConfigurationException
	{
		// Trial mode and a limit of -1 skip the check.
		if( LicenseManager.isTrialMode() )
			return;
		int licenseLimit = LicenseManager.getProjectLimit();
		if( licenseLimit == -1 )
			return;
		int activeUsersNumber = LicenseManager.getConnectedClientIPCount();
		// Example: limit 5 with 6 connected client addresses shows the dialog and throws status 9.
		if( activeUsersNumber > licenseLimit )
		{
			AbstractApplication.ShowTooManyUsersRunningDialog( activeUsersNumber, false );
			throw new ConfigurationException( "Number of licenses exceeded.", 9 );
		}
	}

	private void checkServerRegistration()
	{
		// Statuses 0 to 2 need a registered server: with a UI the registration starts, without one
		// the application exits with -10. Status 3 starts the LicenseWatcher in the background;
		// other statuses do nothing.
		switch( LicenseManager.getLicenseStatus() )
		{
			case 0:
			case 1:
			case 2:
			{
				if( !isServerRegistered() )
				{
					if( AbstractApplication.ShowUI() )
					{
						AbstractApplication.StartServerRegistration();
					}
					else
					{
						AbstractApplication.Exit( -10 );
					}
				}
				break;
			}
			case 3:
			{
				LicenseWatcher licenseWatcher = new LicenseWatcher();
				licenseWatcher.start();
				break;
			}
			default:
				break;
		}
	}
	/**
	 * Polls the web for the server licence every five seconds until it is accepted (0) or
	 * registration is needed (-2). Any other result keeps it polling, and an interrupt does not
	 * stop it.
	 */
	static class LicenseWatcher extends Task
	{
		@Override
		public void run()
		{
			while( true )
			{
				try
				{
					Thread.sleep( 5000 );
				}
				catch( InterruptedException ex )
				{
				}
				int result = AbstractApplication.GetServerLicenseFromWeb( LicenseManager
						.getServerLicense() );
				if( result == 0 )
				{
					LicenseManager.setServerLicenseLoaded( true );
					break;
				}
				if( result == -2 )
				{
					AbstractApplication.StartServerRegistration();
					break;
				}
			}
			// Runs once the loop has ended, whichever way it ended.
			AbstractApplication.CheckNumberOfProjects( true );
		}
	}

	protected abstract boolean isServerRegistered();

	/**
	 * The first two columns of each row build a ReportLayout; the result is sorted by toString.
	 */
	public Vector getLayouts()
	{
		final ResultSet layoutRows = new ResultSet();
		final Vector layouts = new Vector();
		ProjectDataAccess executer = new ProjectDataAccess()
		{
			@Override
			public void execute() throws SQLite.Exception, ConfigurationException
			{
				insert( SqlQueries.selectLayouts(), layoutRows );
			}

			@Override
			public String getTitle()
			{
				return "LayoutsReader";
			}
		};
		AbstractProject.readApplicationSettings( storage, executer );
		Vector rows = layoutRows.GetRows();
		for( int i = 0; i < rows.size(); i++ )
		{
			String[] row = (String[])rows.get( i );
			ReportLayout layout = ReportLayout.fromStorageString( row[0], row[1] );
			layouts.add( layout );
		}
		Collections.sort( layouts, new ToStringComparator() );
		return layouts;
	}
	public void saveLayouts( final Vector layouts )
	{
		ProjectUpdater updater = new ProjectUpdater()
		{
			@Override
			public void performUpdate() throws SQLite.Exception, ConfigurationException
			{
				// The stored layouts are replaced by the list in one transaction.
				drop( "begin; " );
				drop( SqlQueries.deleteLayouts() );
				for( int i = 0; i < layouts.size(); i++ )
					drop( SqlQueries.insertLayout( (ReportLayout)layouts.get( i ) ) );
				drop( "commit; " );
			}
		};
		AbstractProject.updateApplicationSettings( storage, updater );
	}
	public Vector getProxiesSorted()
	{
		// Sorted by toString.
		Vector proxies = new Vector( getProxies().values() );
		Collections.sort( proxies, new ToStringComparator() );
		return proxies;
	}
	public IntHashTable getProxies()
	{
		// Map from proxy id to its settings, built from every row; a repeated id keeps the last
		// row.
		final IntHashTable proxies = new IntHashTable();
		final ResultSet results = new ResultSet();
		ProjectDataAccess executer = new ProjectDataAccess()
		{
			@Override
			public void execute() throws SQLite.Exception, ConfigurationException
			{
				insert( SqlQueries.selectProxies(), results );
			}

			@Override
			public String getTitle()
			{
				return "ProxiesReader";
			}
		};
		AbstractProject.readApplicationSettings( storage, executer );
		Vector rows = results.GetRows();
		for( int i = 0; i < rows.size(); i++ )
		{
			String[] row = (String[])rows.get( i );
			ProxySettings proxy = ProxySettings.fromStringArray( row );
			proxies.put( proxy.getId(), proxy );
		}
		return proxies;
	}
	public void saveProxies( final Vector proxies )
	{
		ProjectUpdater updater = new ProjectUpdater()
		{
			@Override
			public void performUpdate() throws SQLite.Exception, ConfigurationException
			{
				drop( "begin; " );
				// Each proxy goes through saveProxy, all in one transaction.
				for( int i = 0; i < proxies.size(); i++ )
					drop( SqlQueries.saveProxy( (ProxySettings)proxies.get( i ) ) );
				drop( "commit; " );
			}
		};
		AbstractProject.updateApplicationSettings( storage, updater );
	}
	/** Deletes the stored rows of the given proxies (ProxySettings). */
	public void removeProxies( final Vector proxies )
	{
		ProjectUpdater updater = new ProjectUpdater()
		{
			@Override
			public void performUpdate() throws SQLite.Exception, ConfigurationException
			{
				drop( "begin; " );
				// The deletes run in one transaction.
				for( int i = 0; i < proxies.size(); i++ )
					drop( SqlQueries.deleteProxy( (ProxySettings)proxies.get( i ) ) );
				drop( "commit; " );
			}
		};
		AbstractProject.updateApplicationSettings( storage, updater );
	}

	public void updateProxies( final Vector proxies )
	{
		ProjectUpdater updater = new ProjectUpdater()
		{
			@Override
			public void performUpdate() throws SQLite.Exception, ConfigurationException
			{
				drop( "begin; " );
				for( int i = 0; i < proxies.size(); i++ )
				{
					ProxySettings proxy = (ProxySettings)proxies.get( i );
					// Proxies without a stored id (-1) are skipped.
					if( proxy.getId() != -1 )
						drop( SqlQueries.saveProxy( proxy ) );
				}
				drop( "commit; " );
			}
		};
		AbstractProject.updateApplicationSettings( storage, updater );
	}

	/**
	 * Retrieves a saved proxy configuration from database; if none is found, tries to get
	 * the old proxy settings from preferences.
	 */
	public ProxySettings loadProxyFromPrefs()
	{
		// databaseLoaded becomes true only when the stored proxies were read without error and
		// none of them is configured.
		boolean databaseLoaded = false;
		try
		{
			Vector proxies = getProxiesSorted();
			for( int i = 0; i < proxies.size(); i++ )
			{
				ProxySettings proxy = (ProxySettings)proxies.get( i );
				// The first configured stored proxy wins, with its use flag taken from the
				// UseProxy preference.
				if( proxy.isConfigured() )
				{
					proxy.setUseProxy( getBoolean( "UseProxy", false ) );
					return proxy;
				}
			}
			databaseLoaded = true;
		}
		catch( Throwable t )
		{
		}
		// A failed database read with local settings gives the proxy held in the preferences.
		if( useLocalSettings && !databaseLoaded )
		{
			ProxySettings proxy = new ProxySettings();
			proxy.loadApplicationSettings( this );
			return proxy;
		}
		// A missing "ProxyServer" preference reads as the marker. So after a successful read, an
		// absent key returns a disabled proxy just as an imported one does.
		String proxyImportType = getString( "ProxyServer", IMPORTED_MARKER );
		ProxySettings currentProxy = new ProxySettings();
		currentProxy.setUseProxy( false );
		if( databaseLoaded && proxyImportType.equals( IMPORTED_MARKER ) )
			return currentProxy;
		ProxySettings importedProxy = new ProxySettings();
		importedProxy.loadApplicationSettings( this );
		// A failed read without local settings returns the preference proxy without storing it.
		if( !databaseLoaded )
			return importedProxy;
		// A preference proxy with a blank user name is not imported: the marker is set and a
		// disabled proxy returned.
		if( importedProxy.getUsername().trim().length() == 0 )
		{
			setString( "ProxyServer", IMPORTED_MARKER );
			return currentProxy;
		}
		Vector v = new Vector();
		// Otherwise the proxy is stored as configured and the marker set, so the import runs once.
		importedProxy.setConfigured( true );
		v.add( importedProxy );
		saveProxies( v );
		setString( "ProxyServer", IMPORTED_MARKER );
		return importedProxy;
	}
	/**
	 * Takes the first configured stored proxy, reloads its settings from the preferences while
	 * keeping its stored id, saves it, and sets the marker. With no configured proxy, or on a read
	 * error, loadProxyFromPrefs decides.
	 */
	public ProxySettings resolveProxy()
	{
		ProxySettings retrievedSettings = null;
		try
		{
			Vector proxies = getProxiesSorted();
			for( int i = 0; i < proxies.size(); i++ )
			{
				ProxySettings proxy = (ProxySettings)proxies.get( i );
				if( proxy.isConfigured() )
				{
					proxy.setUseProxy( getBoolean( "UseProxy", false ) );
					retrievedSettings = proxy;
					break;
				}
			}
		}
		catch( Throwable t )
		{
			return loadProxyFromPrefs();
		}
		if( retrievedSettings == null )
		{
			return loadProxyFromPrefs();
		}
		// reload the settings from preferences, keeping the stored id
		int id = retrievedSettings.getId();
		retrievedSettings.loadApplicationSettings( this );
		// The stored id is put back through setProxyMode after loadApplicationSettings.
		retrievedSettings.setProxyMode( id );
		retrievedSettings.setConfigured( true );
		Vector v = new Vector();
		v.add( retrievedSettings );
		saveProxies( v );
		setString( "ProxyServer", IMPORTED_MARKER );
		return retrievedSettings;
	}
	public boolean hasProxyCategory( String name )
	{
		// Null never matches. Names are compared ignoring case, the default group included.
		if( name == null )
			return false;
		Collection c = getProxyCategories().values();
		for( Iterator i = c.iterator(); i.hasNext(); )
		{
			ProxySettingsGroup category = (ProxySettingsGroup)i.next();
			if( category.getGroupName().equalsIgnoreCase( name ) )
				return true;
		}
		return false;
	}

	public Vector getProxyCategoriesSorted()
	{
		IntHashTable cats = getProxyCategories();
		Vector list = new Vector( cats.values() );
		Collections.sort( list, new ProxiesTreeTable.GroupNameComparator() );
		// The default category is taken out and added again, so it ends up last in the sorted
		// list.
		ProxySettingsGroup others = (ProxySettingsGroup)cats.get( ProxyManager.kDefaultProxiesCategoryId );
		// the default category goes last
		list.remove( others );
		list.add( others );
		return list;
	}

	public Vector getProxyCategoriesList()
	{
		IntHashTable cats = getProxyCategories();
		return new Vector( cats.values() );
	}

	/**
	 * Builds the categories from their table and fills each with its proxies, using one query per
	 * category. Proxies without a category go into a group with id -1, named from the
	 * default.category resource.
	 */
	public IntHashTable getProxyCategories()
	{
		IntHashTable proxies = getProxies();
		IntHashTable categories = new IntHashTable();
		final ResultSet results = new ResultSet();
		ProjectDataAccess executer = new ProjectDataAccess()
		{
			@Override
			public String getTitle()
			{
				return "ProxiesCategories";
			}

			@Override
			public void execute() throws SQLite.Exception
			{
				insert( SqlQueries.selectProxyCategories(), results );
			}
		};
		AbstractProject.readApplicationSettings( storage, executer );
		for( Iterator i = results.GetRows().iterator(); i.hasNext(); )
		{
			String[] cols = (String[])i.next();
			int id = Integer.parseInt( cols[0] );
			String name = cols[1];
			categories.put( id, new ProxySettingsGroup( id, name ) );
		}
		for( Iterator i = categories.values().iterator(); i.hasNext(); )
		{
			final ProxySettingsGroup group = (ProxySettingsGroup)i.next();
			final ResultSet proxyIds = new ResultSet();
			ProjectDataAccess executer2 = new ProjectDataAccess()
			{
				@Override
				public String getTitle()
				{
					return "ProxiesCategoryProxies";
				}

				@Override
				public void execute() throws SQLite.Exception
				{
					// Proxies are looked up by id in the map read at the start.
					insert( SqlQueries.proxiesOfCategoryQuery( group.getGroupIndex() ), proxyIds );
				}
			};
			AbstractProject.readApplicationSettings( storage, executer2 );
			for( Iterator j = proxyIds.GetRows().iterator(); j.hasNext(); )
			{
				String[] ids = (String[])j.next();
				int keyId = Integer.parseInt( ids[0] );
				group.addSettings( (ProxySettings)proxies.get( keyId ) );
			}
		}
		// proxies without a category
		final ResultSet ids = new ResultSet();
		ProjectDataAccess executer3 = new ProjectDataAccess()
		{
			@Override
			public String getTitle()
			{
				return "DefaultProxiesCategoryProxies";
			}

			@Override
			public void execute() throws SQLite.Exception
			{
				insert( SqlQueries.selectUngroupedProxies(), ids );
			}
		};
		AbstractProject.readApplicationSettings( storage, executer3 );
		ProxySettingsGroup group = new ProxySettingsGroup( -1,
				AbstractUserInterface.GetSimpleResource( "default.category" ) );
		for( Iterator i = ids.GetRows().iterator(); i.hasNext(); )
		{
			String[] row = (String[])i.next();
			int keyId = Integer.parseInt( row[0] );
			ProxySettings proxy = (ProxySettings)proxies.get( keyId );
			if( proxy != null )
				group.addSettings( proxy );
		}
		// The ungrouped group is put under -1, replacing any category read with that id.
		categories.put( -1, group );
		return categories;
	}
	public void saveProxyCategories( final Vector categories )
	{
		// Null writes nothing.
		if( categories == null )
			return;
		ProjectUpdater updater = new ProjectUpdater()
		{
			@Override
			public String getUpdaterName()
			{
				return "InsertOrUpdateProxiesCategory";
			}

			@Override
			public void performUpdate() throws SQLite.Exception, ConfigurationException
			{
				drop( "begin; " );
				for( Iterator i = categories.iterator(); i.hasNext(); )
				{
					ProxySettingsGroup category = (ProxySettingsGroup)i.next();
					// A new category is inserted and takes the new row's id. Other categories,
					// except the default one, are updated and their proxy links cleared before the
					// proxies are linked again.
					if( category.getGroupIndex() == ProxyManager.kNewProxiesCategoryId )
					{
						drop( SqlQueries.insertProxyCategory( category ) );
						category.setGroupIndex( getTertiaryLastInsertId() );
					}
					else if( category.getGroupIndex() != ProxyManager.kDefaultProxiesCategoryId )
					{
						drop( SqlQueries.updateProxyCategory( category ) );
						drop( SqlQueries.deleteProxyCategoryLinks( category ) );
					}
					for( Iterator j = category.getSettings().iterator(); j.hasNext(); )
					{
						ProxySettings proxy = (ProxySettings)j.next();
						drop( SqlQueries.saveProxy( proxy ) );
						// A new proxy takes the new row's id through setProxyMode.
						if( proxy.getId() == ProxyManager.kNewProxyId )
						{
							proxy.setProxyMode( getTertiaryLastInsertId() );
						}
						// Proxies of the default category are saved but not linked, so they read
						// back as ungrouped.
						if( category.getGroupIndex() != ProxyManager.kDefaultProxiesCategoryId )
							drop( SqlQueries.insertProxyCategoryLink( category.getGroupIndex(), proxy.getId() ) );
					}
				}
				drop( "commit; " );
			}
		};
		AbstractProject.updateApplicationSettings( storage, updater );
	}

	public void deleteProxyCategories( final Vector categories )
	{
		ProjectUpdater updater = new ProjectUpdater()
		{
			@Override
			public void performUpdate() throws SQLite.Exception, ConfigurationException
			{
				drop( "begin; " );
				// One delete per category, all in a single transaction.
				for( Iterator i = categories.iterator(); i.hasNext(); )
					drop( SqlQueries.deleteProxyCategory( (ProxySettingsGroup)i.next() ) );
				drop( "commit; " );
			}
		};
		AbstractProject.updateApplicationSettings( storage, updater );
	}

	/**
	 * Copies the database file into backup/oldversion, a folder beside its parent folder, when its
	 * version is older than the client version.
	 */
	protected static void backupOldDatabase( String dbFilePath, int currentVersion )
	{
		if( currentVersion >= AbstractApplication.GetClientDbVersion() )
			return;
		File oldDBFile = new File( dbFilePath );
		// Example: "/w/data/application.db" is backed up to "/w/backup/oldversion", the folder
		// revertDatabase restores from.
		File backupDir = new File( oldDBFile.getParentFile().getParent()
				+ File.separator + "backup" + File.separator + "oldversion" );
		if( !backupDir.exists() )
			backupDir.mkdirs();
		if( !backupDir.exists() )
		{
			AbstractApplication.log( Level.INFO,
					"Could not backup old database. Unable to create backup folder" );
			return;
		}
		try
		{
			File base = new File( backupDir, VERSION_FILE_NAME );
			String fileContent = FileUtils.readFile( base );
			// When the version file holds a number lower than currentVersion, the older zip
			// backups in the folder are deleted first.
			if( fileContent != null
					&& Integer.parseInt( fileContent.trim() ) < currentVersion )
			{
				File[] oldBackups = backupDir.listFiles();
				if( oldBackups != null )
				{
					for( int i = 0; i < oldBackups.length; i++ )
					{
						if( oldBackups[i].isFile() && oldBackups[i].getName().endsWith( ".zip" ) )
							oldBackups[i].delete();
					}
				}
			}
			// The version is written before the copy is made. A failure in either is logged rather
			// than thrown.
			FileUtils.writeString( base.getAbsolutePath(), Integer.toString( currentVersion ) );
			FileUtils.copyFile( oldDBFile, new File( backupDir, oldDBFile.getName() ) );
		}
		catch( Throwable t )
		{
			AbstractApplication.log( Level.INFO,
					"Could not backup old database. Unable to copy file to backup folder", t );
		}
	}

	private static void showWaitDialog( final PleaseWait dialog, final boolean show )
	{
		// The dialog is shown or closed on the event thread, whatever thread calls this.
		SwingUtilities.invokeLater( new Runnable()
		{
			public void run()
			{
				if( show )
					dialog.showHidingParent();
				else
					dialog.close();
			}
		} );
	}

	/**
	 * @param workspace
	 *                the folder whose data folder is reverted to the old database (and data)
	 */
	protected static void revertDatabase( String workspace )
	{
		// Replaces the data folder with the old-version backup. The current folder is renamed to
		// data_revert; application.db and the project zips of backup/oldversion go into a new data
		// folder; project folders not in a zip are copied over from data_revert.
		PleaseWait pleaseWaitDiallog = new PleaseWait( new JDialog(), null, "Please wait", false,
				true, "The database is reverting to the old version", 250, 100 );
		showWaitDialog( pleaseWaitDiallog, true );
		File data = new File( workspace, "data" );
		File backupData = new File( workspace, "data_revert" );
		// If the rename fails, nothing has changed and the method stops.
		if( !data.renameTo( backupData ) )
		{
			showWaitDialog( pleaseWaitDiallog, false );
			return;
		}
		File oldData = backupData;
		// create a new data folder
		data = new File( workspace, "data" );
		data.mkdirs();
		File backupFolder = new File( workspace, "backup" );
		File oldVersionBackup = new File( backupFolder, "oldversion" );
		File appDb = new File( oldVersionBackup, "application.db" );
		// Without a backed-up application.db, the original folder is renamed back to data and
		// nothing else is done.
		if( !appDb.exists() )
		{
			// rename the oldData back and we are done
			oldData.renameTo( new File( workspace, "data" ) );
			showWaitDialog( pleaseWaitDiallog, false );
			return;
		}
		Vector unzippedProjects = new Vector();
		try
		{
			FileUtils.copyFile( appDb, new File( data, "application.db" ) );
			// unzip the projects found in the old version backup
			File[] projectZips = appDb.getParentFile().listFiles( new FileFilter()
			{
				public boolean accept( File f )
				{
					if( f.getName().endsWith( ".zip" ) )
						return true;
					return false;
				}
			} );
			for( int i = 0; i < projectZips.length; i++ )
			{
				File zipFile = projectZips[i];
				String fileName = zipFile.getName();
				RestoreDialog.ArchiveEntry entry = new RestoreDialog.ArchiveEntry( fileName );
				// Each zip is unzipped into the new data folder, under the project name taken from
				// its file name.
				FileUtils.unzip( zipFile.getAbsolutePath(), data.getAbsolutePath(),
						entry.getProjectName() );
				unzippedProjects.add( entry.getProjectName() );
			}
			// copy the remaining folders from the newer data folder
			File[] remainingfolders = oldData.listFiles( new FileFilter()
			{
				public boolean accept( File f )
				{
					return f.isDirectory();
				}
			} );
			for( int i = 0; i < remainingfolders.length; i++ )
			{
				// Folders already restored from a zip are not copied, so the backed-up version of
				// those projects wins.
				if( !unzippedProjects.contains( remainingfolders[i].getName() ) )
				{
					try
					{
						File target = new File( data, remainingfolders[i].getName() );
						if( !target.exists() )
							target.mkdirs();
						FileUtils.copyDirectory( remainingfolders[i], target );
					}
					catch( Throwable t )
					{
						// A folder that fails to copy is logged and skipped.
						AbstractApplication.log( Level.INFO,
								"Could not copy from the newer data folder to the old one.", t );
					}
				}
			}
		}
		catch( Throwable t )
		{
			// drop the partially reverted folder and restore the original one
			FileUtils.deleteRecursive( data );
			// Any other failure removes the new folder and renames the original back.
			oldData.renameTo( new File( workspace, "data" ) );
			showWaitDialog( pleaseWaitDiallog, false );
			return;
		}
		// On success, the renamed original folder is deleted.
		FileUtils.deleteRecursive( oldData );
		showWaitDialog( pleaseWaitDiallog, false );
	}
	
	/**
	 * Inserts the events in one transaction; null writes nothing.
	 */
	public void saveLogEvents( final ArrayList events ) throws SQLite.Exception
	{
		if( events == null )
			return;
		ProjectUpdater updater = new ProjectUpdater()
		{
			@Override
			public String getUpdaterName()
			{
				return "InsertLogEventsAdapter";
			}

			@Override
			public void performUpdate() throws SQLite.Exception
			{
				drop( "begin; " );
				for( Iterator it = events.iterator(); it.hasNext(); )
				{
					LogEvent event = (LogEvent)it.next();
					drop( SqlQueries.insertUserLogEntry( event ) );
				}
				drop( "commit; " );
			}
		};
		AbstractProject.updateApplicationSettings( storage, updater );
		String date = String.valueOf( new JulianDay( new Date() ).GetJulianDay() );
		// The date cache is marked stale only when today's Julian day is missing from it, so that
		// a new day shows up in the date lists.
		if( !loggerDates.ContainsPrimaryKey( date ) )
			loggerDates.SetInSync( false );
	}
	
	public void insertLogEvent( final LogEvent event ) throws SQLite.Exception, IOException 
	{
		if( event == null )
			return;
		ProjectUpdater updater = new ProjectUpdater()
		{
			@Override
			public String getUpdaterName()
			{
				return "InsertLogEventAdapter";
			}

			@Override
			public void performUpdate() throws SQLite.Exception
			{
				drop( SqlQueries.insertUserLogEntry( event ) );
			}
		};
		AbstractProject.updateApplicationSettings( storage, updater );
		String date = String.valueOf( new JulianDay( new Date() ).GetJulianDay() );
		if( !loggerDates.ContainsPrimaryKey( date ) )
			loggerDates.SetInSync( false );
	}
	
	public ResultSet getLogEventsForProject( String projectName ) throws SQLite.Exception
	{
		return readLogEventsForProject( projectName, null );
	}
	
	public ResultSet readLogEventsForProject( final String projectName, DatabaseAccess db ) throws SQLite.Exception
	{
		final ResultSet events = new ResultSet();
		// Without db the read goes through the storage. With db, an error is thrown to the caller.
		if( db == null )
		{
			ProjectDataAccess executer = new ProjectDataAccess()
			{
				@Override
				public void execute() throws SQLite.Exception
				{
					insert( SqlQueries.selectUserLogByProject( projectName ), events );
				}

				@Override
				public String getTitle()
				{
					return "LogerEventsForProjectReader";
				}
			};
			AbstractProject.readApplicationSettings( storage, executer );
		}
		else
		{
			db.insert( SqlQueries.selectUserLogByProject( projectName ), events );
		}
		return events;
	}
	
	public ResultSet readLogEventsFiltered(final int from, final int to, final long minSize, 
			final long maxSize, final JulianDay start, final int status) throws SQLite.Exception
	{
		final ResultSet events = new ResultSet();
		ProjectDataAccess executer = new ProjectDataAccess()
		{
			@Override
			public void execute() throws SQLite.Exception
			{
				// The query filters by range, size, start day and status.
				insert(	SqlQueries.selectUserLog( from, to, minSize, maxSize, start, status ), events );
			}

			@Override
			public String getTitle()
			{
				return "LogerEventsForProjectReader";
			}
		};
		AbstractProject.readApplicationSettings( storage, executer );
		return events;
	}
		
	public void clearLogEvents() throws SQLite.Exception
	{
		ProjectUpdater updater = new ProjectUpdater()
		{
			@Override
			public void performUpdate() throws SQLite.Exception
			{
				// The date cache is not marked stale here.
				drop( SqlQueries.deleteUserLog() );
			}
		};
		AbstractProject.updateApplicationSettings( storage, updater );
	}
		
	public ArrayList getLoggerYears() throws SQLite.Exception
	{
		ProjectDataAccess executer = new ProjectDataAccess()
		{
			@Override
			public void execute() throws SQLite.Exception
			{
				// The date cache is read again here; its keys are Julian day numbers as text.
				applyLimit(	loggerDates, SqlQueries.selectUserLogDates(), false );
			}

			@Override
			public String getTitle()
			{
				return "LoggerDatesReader";
			}
		};
		AbstractProject.readApplicationSettings( storage, executer );
		HashSet yearSet = new HashSet();
		Calendar calendar = new GregorianCalendar( );
		for( Iterator it = loggerDates.GetKeys().iterator(); it.hasNext(); )
		{
			String key = (String)it.next();
			JulianDay day = new JulianDay( Integer.parseInt( key ) );
			calendar.setTime( day.GetGregorianDate() );
			// Years go into a set so each appears once, then are sorted as text, which orders
			// four-digit years correctly.
			yearSet.add( String.valueOf( calendar.get( Calendar.YEAR ))  );
		}
		ArrayList list = new ArrayList();
		list.addAll( yearSet );
		Collections.sort( list );
		return list;
	}
		
	public ArrayList getLoggerMonths( int year ) throws SQLite.Exception
	{
		ProjectDataAccess executer = new ProjectDataAccess()
		{
			@Override
			public void execute() throws SQLite.Exception
			{
				applyLimit(	loggerDates, SqlQueries.selectUserLogDates(), false );
			}

			@Override
			public String getTitle()
			{
				return "LoggerDatesReader";
			}
		};
		AbstractProject.readApplicationSettings( storage, executer );
		HashSet monthSet = new HashSet();
		Calendar calendar = new GregorianCalendar( );
		for( Iterator it = loggerDates.GetKeys().iterator(); it.hasNext(); )
		{
			String key = (String)it.next();
			JulianDay day = new JulianDay( Integer.parseInt( key ) );
			calendar.setTime( day.GetGregorianDate() );
			// Months are Calendar.MONTH values, 0 for January, stored as text.
			if( year == calendar.get( Calendar.YEAR ))
				monthSet.add( String.valueOf( calendar.get( Calendar.MONTH ))  );
		}
		ArrayList list = new ArrayList();
		list.addAll( monthSet );
		Collections.sort( list );
		return list;
	}
		
	public ArrayList getLoggerDates() throws SQLite.Exception
	{
		ProjectDataAccess executer = new ProjectDataAccess()
		{
			@Override
			public void execute() throws SQLite.Exception
			{
				applyLimit(	loggerDates, SqlQueries.selectUserLogDates(), false );
			}

			@Override
			public String getTitle()
			{
				return "LoggerDatesReader";
			}
		};
		AbstractProject.readApplicationSettings( storage, executer );
		// The day numbers are sorted as text.
		ArrayList list = new ArrayList( loggerDates.GetKeys() );
		Collections.sort( list );
		return list;
	}

	/**
	 * Keys are Julian day numbers as text, one for each day that has log entries.
	 */
	private HashtableResultSet loggerDates = new HashtableResultSet( new int[]{ 0, -1, 0 } );
	
	/**
	 * Maps user id text to the names of the projects that user may open; a user with no entry is
	 * not restricted.
	 */
	private HashtableResultSet userProjects = new HashtableResultSet( new int[]{ 0, -1, 1 } );
	
	public HashtableResultSet getUserProjects() 
	{
		ProjectDataAccess executer = new ProjectDataAccess()
		{
			@Override
			public void execute() throws SQLite.Exception
			{
				applyLimit(	userProjects, SqlQueries.selectUserProjects(), false );
			}

			@Override
			public boolean isAvailable()
			{
				// Read only while the cache is out of sync.
				return !userProjects.IsInSync();
			}

			@Override
			public String getTitle()
			{
				return "UserProjectsReader";
			}
		};
		AbstractProject.readApplicationSettings( storage, executer );
		return userProjects;
	}

	public void saveUserProjects() 
	{
		ProjectUpdater updater = new ProjectUpdater()
		{
			@Override
			public String getUpdaterName()
			{
				return "SaveUserProjectUpdater";
			}

			@Override
			public void performUpdate() throws SQLite.Exception
			{
				drop( "begin; " );
				// Every stored row is replaced by the cache contents.
				drop( SqlQueries.deleteUserProjects() );
				for( Iterator it = userProjects.GetKeys().iterator(); it.hasNext(); )
				{
					String userId = it.next().toString();
					for( Iterator it2 = userProjects.GetValues( userId ).iterator(); it2.hasNext(); )
					{
						String prjId = (String)it2.next();
						drop( SqlQueries.insertUserProject( userId, prjId ) );
					}
				}
				drop( "commit; " );
			}
		};
		AbstractProject.updateApplicationSettings( storage, updater );
	}

	public boolean canAccessProject( String projectName )
	{
		UserProfile user = AbstractApplication.GetUserProfile();
		// Level 0 users are unrestricted, and a user with no listed projects may open any project;
		// otherwise the name must be listed. Example: a user listed with {"a"} may open "a" but
		// not "b".
		if( user.GetAccessGroupLevelId() == 0 )
			return true;
		getUserProjects();
		Collection projects = userProjects.GetValues( Integer.toString( user.GetId() ) );
		if( projects == null || projects.size() == 0 )
			return true;
		return projects.contains( projectName );
	}

	public void grantProjectAccess( String projectName )
	{
		UserProfile user = AbstractApplication.GetUserProfile();
		// Unrestricted users, and users with no list, are left alone since they can already open
		// the project. A restricted user gets the name added, and the list is saved.
		if( user.GetAccessGroupLevelId() == 0 )
			return;
		getUserProjects();
		Collection prjs = userProjects.GetValues( Integer.toString( user.GetId() ) );
		if( prjs == null || prjs.size() == 0 )
			return;
		if( !prjs.contains( projectName ) )
		{
			userProjects.PutKeyValue( Integer.toString( user.GetId() ), projectName );
			saveUserProjects();
		}
	}

	public ReportTemplatesResultSet getReportTemplateCache() 
	{
		ProjectDataAccess executer = new ProjectDataAccess()
		{
			@Override
			public boolean isAvailable()
			{
				// With the state flag set, the templates are read on every call.
				return !reportTemplates.IsInSync() || StatefulTask.getStateFlag();
			}

			@Override
			public void execute() throws SQLite.Exception
			{
				reportTemplates = (ReportTemplatesResultSet)applyLimit(
							reportTemplates, SqlQueries.selectAllReportTemplates(), StatefulTask.getStateFlag() );
			}

			@Override
			public String getTitle()
			{
				return "ReportTemplateReader";
			}
		};
		AbstractProject.readApplicationSettings( storage, executer );
		return reportTemplates;
	}

	public abstract void onProjectUpdatesLoaded( ArrayList updates );

	public abstract void onSchedulesChanged( ArrayList list );

	public abstract void onDataReset();

	public abstract void onScheduleSaved( ArrayList schedules, int type );

	/**
	 * An inner class, so it fills the outer quickTexts rows and builds the sorted texts from their
	 * first column.
	 */
	class QuickTextsLoader extends ProjectDataAccess
	{
		private Vector texts;

		public Vector getQuickTexts()
		{
			return texts;
		}

		@Override
		public void execute() throws SQLite.Exception
		{
			texts = new Vector();
			applyLimit( ReportSettings.this.quickTexts, SqlQueries.selectQuickTexts(), false );
			Vector rows = ReportSettings.this.quickTexts.GetRows();
			for( int i = 0; i < rows.size(); i++ )
			{
				String[] row = (String[])rows.get( i );
				texts.add( row[0] );
			}
			Collections.sort( texts );
		}

		@Override
		public String getTitle()
		{
			return "QuickTextReader";
		}
	}

	/**
	 * Reads the whole header/footer, FTP and email link tables, then picks out the rows of one
	 * template.
	 */
	static class ReportTemplateSettingsLoader extends ProjectDataAccess
	{
		private String headerFooterId;
		private String templateId;
		private AbstractReportTemplate template;
		private AddressBook addressBook;

		ReportTemplateSettingsLoader( String templateId, AbstractReportTemplate template, AddressBook addressBook )
		{
			this.templateId = templateId;
			this.template = template;
			this.addressBook = addressBook;
		}

		String getHeaderFooterId()
		{
			return headerFooterId;
		}

		@Override
		public void execute() throws SQLite.Exception
		{
			// Reset first, so a failed read does not leave the previous template's id behind.
			headerFooterId = null;
			HashtableResultSet set = new HashtableResultSet( new int[]
			{ 0, -1, 1 } );
			insert( SqlQueries.selectReportTemplateHeaderFooters(), set );
			headerFooterId = (String)set.GetValue( templateId );
			HashtableResultSet ftpSet = new HashtableResultSet( new int[]
			{ 0, -1, 1 } );
			insert( SqlQueries.selectReportTemplateFtpProfiles(), ftpSet );
			Collection ftpIds = ftpSet.GetValues( templateId );
			// Without FTP rows, the template's FTP ids are left unchanged.
			if( ftpIds != null )
			{
				int[] ids = new int[ftpIds.size()];
				int index = 0;
				for( Iterator i = ftpIds.iterator(); i.hasNext(); )
				{
					ids[index] = Integer.parseInt( (String)i.next() );
					index++;
				}
				template.setFtpIds( ids );
			}
			HashtableResultSet emailSet = new HashtableResultSet( new int[]
			{ 0, 1, 2 } );
			insert( SqlQueries.selectReportTemplateEmails(), emailSet );
			Collection emailIds = emailSet.GetSecondaryKeys( templateId );
			ArrayList recipients = new ArrayList();
			if( emailIds != null )
			{
				for( Iterator i = emailIds.iterator(); i.hasNext(); )
				{
					String key = (String)i.next();
					int id = Integer.parseInt( key );
					MailAddress address = addressBook.getAddress( id );
					// Addresses missing from the book are skipped. The recipients list replaces
					// the template's own, even when it is empty.
					if( address == null )
						continue;
					String recipientType = (String)emailSet.GetValue( templateId, key );
					recipients.add( new Recipient( address, recipientType ) );
				}
			}
			template.setClientFiles( recipients );
		}

		@Override
		public String getTitle()
		{
			return "ReportTemplateSettingsReader";
		}
	}

	static class GenerateAfterUpdateIdsLoader extends ProjectDataAccess
	{
		private ArrayList ids;
		private int projectId;

		GenerateAfterUpdateIdsLoader( int projectId )
		{
			this.projectId = projectId;
		}

		public ArrayList getIds()
		{
			return ids;
		}

		@Override
		public void execute() throws SQLite.Exception
		{
			ids = null;
			HashtableResultSet set = new HashtableResultSet( new int[]
			{ 0, -1, 1 } );
			insert( SqlQueries.selectGenerateAfterUpdateProjects(), set );
			Collection values = set.GetValues( Integer.toString( projectId ) );
			// null when the project has no entry.
			ids = values != null ? new ArrayList( values ) : null;
		}

		@Override
		public String getTitle()
		{
			return "TplIDsGenAfterUpdateReader";
		}
	}

	private static class HeaderFooterOptionsLoader extends ProjectDataAccess
	{
		private HashtableResultSet options;
		private int headerFooterId;

		public HeaderFooterOptionsLoader( int headerFooterId, HashtableResultSet options )
		{
			this.headerFooterId = headerFooterId;
			this.options = options;
		}

		public HashtableResultSet getOptions()
		{
			return options;
		}

		@Override
		public void execute() throws SQLite.Exception
		{
			// Appends the options of the one header/footer to the set; callers clear it first.
			insert( SqlQueries.selectHeaderFooterOptions( headerFooterId ), options );
		}

		@Override
		public String getTitle()
		{
			return "HeaderFooterOptionsReader";
		}
	}

	private static class HeaderFooterListLoader extends ProjectDataAccess
	{
		private DoubleHashtableResultSet headerFooters;

		public HeaderFooterListLoader()
		{
			headerFooters = new DoubleHashtableResultSet( new int[]
			{ 0, -1, 1, 1, 0 } );
		}

		public HeaderFooterListLoader( DoubleHashtableResultSet headerFooters )
		{
			this.headerFooters = headerFooters;
		}

		public DoubleHashtableResultSet getHeaderFooters()
		{
			return headerFooters;
		}

		@Override
		public void execute() throws SQLite.Exception
		{
			// Merges into the set it was given, or into its own new set.
			headerFooters = mergeFrom( headerFooters, SqlQueries.selectHeaderFooters() );
		}

		@Override
		public String getTitle()
		{
			return "HeaderFooterListReader";
		}
	}

	static class AccessGroupsLoader extends ProjectDataAccess
	{
		private AccessGroup[] groups;

		AccessGroup[] getGroups()
		{
			return groups;
		}

		@Override
		public void execute() throws SQLite.Exception
		{
			groups = null;
			ResultSet set = new ResultSet();
			insert( SqlQueries.selectAccessGroups(), set );
			groups = new AccessGroup[set.GetRows().size()];
			for( int i = 0; i < set.GetRows().size(); i++ )
			{
				String[] row = (String[])set.GetRows().get( i );
				String id = row[0];
				String name = row[1];
				HashSet rights = new HashSet();
				int groupId = Integer.parseInt( id );
				// Group 0 gets every right without a query; other groups read theirs from the
				// rights table.
				if( groupId == 0 )
				{
					int[] allRights = AccessGroup.GetAllAccessRights();
					for( int j = 0; j < allRights.length; j++ )
						rights.add( allRights[j] );
				}
				else
				{
					ResultSet rightsSet = new ResultSet();
					insert( SqlQueries.selectAccessGroupRights( groupId ), rightsSet );
					Vector rows = rightsSet.GetRows();
					for( int j = 0; j < rows.size(); j++ )
						rights.add( Integer.valueOf( ( (String[])rows.get( j ) )[0] ) );
				}
				groups[i] = new AccessGroup( name, rights, groupId );
			}
		}

		@Override
		public String getTitle()
		{
			return "AccessGroupsReader";
		}
	}

	/**
	 * Saves one template in its own transaction. After a database error, which is logged instead
	 * of thrown, isDone reports false.
	 */
	class TemplateUpdater extends ProjectUpdater
	{
		private boolean successful = true;
		private int savedId = -1;
		private AbstractProject project;
		private AbstractReportTemplate template;

		@Override
		public String getUpdaterName()
		{
			return "UpdateTemplateAdapter";
		}

		public TemplateUpdater( AbstractProject project, AbstractReportTemplate template )
		{
			this.project = project;
			this.template = template;
		}

		@Override
		public boolean isDone()
		{
			return successful;
		}

		public int getSavedId()
		{
			return savedId;
		}

		@Override
		public void performUpdate() throws SQLite.Exception
		{
			// Global templates are stored with project -1.
			int templProjectId = template.isGlobal() ? -1 : project.GetID();
			try
			{
				drop( "begin; " );
				saveReportTemplateToProject( templProjectId, template, this );
				drop( "commit; " );
				invalidateTemplateCaches();
			}
			catch( SQLite.Exception e )
			{
				successful = false;
				AbstractApplication.log( Level.SEVERE, "Failed to save the template: " + template.getTemplateName(), e );
			}
		}
	}

	private static class AddressBookLoader extends ProjectDataAccess
	{
		private AddressBook addressBook;
		private ResultSet rows = new ResultSet();

		@Override
		public void execute() throws SQLite.Exception
		{
			// A new book on each read. The columns are id, email, first name, last name and
			// company.
			addressBook = new AddressBook();
			rows.CleanupAll();
			insert( SqlQueries.selectEmails(), rows );
			for( int i = 0; i < rows.GetRowCount(); i++ )
			{
				String[] row = (String[])rows.GetRows().elementAt( i );
				MailAddress address = new MailAddress();
				int column = 0;
				address.setId( Integer.parseInt( row[column++] ) );
				address.setEmail( row[column++] );
				address.setFirstName( row[column++] );
				address.setLastName( row[column++] );
				address.setCompany( row[column++] );
				addressBook.addAddress( address );
			}
		}

		@Override
		public String getTitle()
		{
			return "AddressBookReader";
		}

		public AddressBook getBook()
		{
			return addressBook;
		}
	}

	static class FtpProfilesBookLoader extends ProjectDataAccess
	{
		private FtpBook ftpBook;
		private ResultSet rows = new ResultSet();

		public FtpBook getFtpBook()
		{
			return ftpBook;
		}

		@Override
		public void execute() throws SQLite.Exception
		{
			// A new book on each read. The columns, in order: id, name, host, port, user, encoded
			// remote path, remote dir, transfer mode, keep-alive, key file, local port, connect
			// timeout, passphrase, encoded private key, enabled, data timeout, control timeout,
			// retries.
			ftpBook = new FtpBook();
			rows.CleanupAll();
			insert( SqlQueries.selectFtpProfiles(), rows );
			for( int i = 0; i < rows.GetRowCount(); i++ )
			{
				String[] row = (String[])rows.GetRows().elementAt( i );
				FtpSettings settings = new FtpSettings( AbstractApplication.getResourceBundle() );
				int column = 0;
				settings.setId( Integer.parseInt( row[column++] ) );
				settings.setName( row[column++] );
				settings.setHost( row[column++] );
				// A port that is not a number falls back to 21, and so does the local port below.
				int port = 21;
				try
				{
					port = Integer.parseInt( row[column++] );
				}
				catch( NumberFormatException e )
				{
				}
				settings.setPort( port );
				settings.setUser( row[column++] );
				settings.setEncodedRemotePath( row[column++] );
				settings.setRemoteDir( row[column++] );
				// "Active" gives mode 0; anything else gives 1.
				settings.setTransferMode( row[column++].equals( "Active" ) ? 0 : 1 );
				try
				{
					settings.setKeepAliveEnabled( Boolean.valueOf( row[column++] ).booleanValue() );
				}
				catch( NumberFormatException e )
				{
					settings.setKeepAliveEnabled( false );
				}
				String proxyHost = row[column++];
				if( proxyHost == null )
					proxyHost = "";
				settings.setKeyFile( proxyHost );
				int proxyPort = 21;
				try
				{
					proxyPort = Integer.parseInt( row[column++] );
				}
				catch( NumberFormatException e )
				{
				}
				settings.setLocalPort( proxyPort );
				try
				{
					settings.setConnectTimeout( Integer.parseInt( row[column++] ) );
				}
				catch( NumberFormatException e )
				{
					// A connect timeout that is not a number becomes -10.
					settings.setConnectTimeout( -10 );
				}
				String proxyUser = row[column++];
				if( proxyUser == null )
					proxyUser = "";
				settings.setPassphrase( proxyUser );
				settings.setEncodedPrivateKey( row[column++] );
				// Only "1" counts as enabled. The last three columns must be numbers, or the read
				// fails.
				settings.setEnabled( Integer.parseInt( row[column++] ) == 1 );
				settings.setDataTimeout( Integer.parseInt( row[column++] ) );
				settings.setControlTimeout( Integer.parseInt( row[column++] ) );
				settings.setRetries( Integer.parseInt( row[column++] ) );
				ftpBook.addProfile( settings );
			}
		}

		@Override
		public String getTitle()
		{
			return "FtpProfilesBookReader";
		}
	}

	static class UserProfilesLoader extends ProjectDataAccess
	{
		private UserProfile[] profiles;

		public UserProfile[] getProfiles()
		{
			return profiles;
		}

		@Override
		public void execute() throws SQLite.Exception
		{
			// The columns are id, name, password hash and level, and each row becomes one profile.
			profiles = null;
			ResultSet set = new ResultSet();
			insert( SqlQueries.selectUserProfiles(), set );
			profiles = new UserProfile[set.GetRows().size()];
			for( int i = 0; i < set.GetRows().size(); i++ )
			{
				String[] row = (String[])set.GetRows().get( i );
				int id = Integer.parseInt( row[0] );
				String name = row[1];
				String passwordHash = row[2];
				int level = Integer.parseInt( row[3] );
				UserProfile profile = new UserProfile( id, name, passwordHash, level );
				profiles[i] = profile;
			}
		}

		@Override
		public String getTitle()
		{
			return "UserProfilesReader";
		}
	}
}
