/*
 * Bootstraps and runs the link manager desktop program and its command-line scheduler mode. Init
 * parses arguments, installs the storage schemas, picks the data folder, configures logging and
 * checks the license. run then loads the search engine jar, picks or creates a project, and either
 * builds the main window or, with -execute, runs one scheduled task and exits. The current
 * project, the search engine and whois managers, the per-project maximum update dates and the rank
 * colour caches are static, so every static helper, the shutdown hook and the scheduler share
 * them. Scheduled work is routed by the template's priority (-1 for a project list, otherwise a
 * project id) and its normalized mode.
 */
package com.evdevel.linkmanager;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.GroupThread;
import com.evdevel.data.ProjectList;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.linkmanager.db.schema.ApplicationSchema;
import com.evdevel.linkmanager.db.schema.ProjectDefaultsSchema;
import com.evdevel.linkmanager.db.schema.ProjectSettingsSchema;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.project.ProjectDefaults;
import com.evdevel.linkmanager.project.ProjectLoader;
import com.evdevel.linkmanager.project.ProjectSettings;
import com.evdevel.linkmanager.registration.MainWindow;
import com.evdevel.linkmanager.registration.RegistrationDialog;
import com.evdevel.linkmanager.registration.RegistrationStarter;
import com.evdevel.linkmanager.registration.TrialDialog;
import com.evdevel.linkmanager.report.Report;
import com.evdevel.linkmanager.searchengine.IWhois;
import com.evdevel.linkmanager.ui.ErrorReportDialog;
import com.evdevel.linkmanager.ui.ProgressIndicator;
import com.evdevel.linkmanager.ui.ProjectChooserDialog;
import com.evdevel.linkmanager.ui.TaskMonitor;
import com.evdevel.linkmanager.ui.UpdateOptions;
import com.evdevel.linkmanager.ui.UserAgreementDialog;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.linkmanager.ui.server.ServerProjectChooser;
import com.evdevel.registration.AbstractDialogBase;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectDataAccess;
import com.evdevel.project.ProjectInformation;
import com.evdevel.project.ProjectManager;
import com.evdevel.project.ProjectStorage2;
import com.evdevel.project.ProjectUpdateTracker;
import com.evdevel.registration.MaintenanceExpired;
import com.evdevel.resultset.ProjectListElement;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.resultset.ResultSet;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.settings2.ScheduleTemplate;
import com.evdevel.cron.CronScheduler;
import com.evdevel.cron.TaskScheduler;
import com.evdevel.discovery.RunningInstanceDetector;
import com.evdevel.util.OsDetector;
import com.evdevel.ui.LicenseDialog;
import com.evdevel.ui.TooManyAppsRunningDialog;
import com.evdevel.ui.contexthelp.ContextHelpCatalog;
import com.evdevel.ui.projectmanager.ProjectManagerDialog;
import com.evdevel.util.AccessGroup;
import com.evdevel.util.UrlOpener;
import com.evdevel.util.JulianDay;
import com.evdevel.util.FileUtils;
import com.evdevel.util.Message;
import com.evdevel.util.PatchUpdater;
import com.evdevel.util.UserProfile;
import com.evdevel.util.TextEscaper;

import java.awt.Color;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Nearly all state is static, so the singleton from GetInstance and the static helpers work on the
 * same project, storage and caches.
 */
public class Application extends AbstractApplication {

	/**
	 * Passed to each schema factory in initResources and SetupTestsConfiguration, and returned by
	 * both getBuildNumber and getClientDbVersion, so raising it changes the schema version the
	 * storage is built and checked against.
	 */
	public static final int StorageVersion = 67;
	
	/**
	 * When non-empty, GetVersionWithPatch appends it after " build ", and VersionCheckThread
	 * passes it to the patch check.
	 */
	public static final String PatchVersion = "";
	
	public static final String Version = "4.3";
	public static final String BuildDate = "2008-09-09";
	/**
	 * Application storage key for the global reports folder; GetGlobalReportsPath falls back to a
	 * Reports folder under the application folder when it is absent.
	 */
	public static final String ReportsPathKey = "kReportsPathReg";
    private static final String DemoZipName = "almdemo.zip";

    /**
     * Filled lazily by GetApplicationJarName; if the code source path ends in a slash it stays
     * null and is recomputed on every call.
     */
    private static String applicationJarName = null;

    /**
     * Set only by Init; initResources returns without doing anything until it is true.
     */
    private boolean initialized = false;
    /**
     * Set together with executeTemplateName when parseArguments sees "-execute"; run then hands
     * the template name to ExecuteTask.
     */
    private boolean executeMode = false;
    private String executeTemplateName;
    private static SearchEngineManager searchEngineManager;
	private static WhoisManager whoisManager;
	/**
	 * The project the program currently works on; the shutdown hook saves it, and
	 * SetApplicationFolder and reloadData unload it before the data location changes.
	 */
	private static Project project;
	
	public static final String ApplicationClassName = "com.evdevel.linkmanager.Application";
	
	static {
        // Set in a static block so the values are in place as soon as the class loads, before
        // GetInstance creates the singleton.
        applicationType = 1;
        ContextHelpCatalog.setBasePath("com/evdevel/linkmanager/contexthelp/");  
	}
	
	/**
	 * A trial license stores its data folder path under a separate preferences key, so trial and
	 * licensed data folders are kept apart.
	 */
	public static String GetDataFolderPref() {
		if(LicenseManager.useTrialDataFolder() ) {
			return TrialDataDirKey; 
		} else {
			return DataDirKey;
		}
	}

    /**
     * Creates the singleton on first use and registers this class with the base class; later calls
     * return the same object cast back to Application.
     */
    public static Application GetInstance() {
    	if( null == instance ) {
    		instance = new Application();
    		setAppClass( Application.class );
    	}
    	return (Application) instance;
	}
    
    protected boolean isDemoAllowed()
    {
    	return false;
    }
    
    /**
     * The lock name used to detect other active instances. 
     */
    @Override
    protected String getLockFileName() {
        return "almupdate.lock";
    }
    
    public static final String TrialLicenseIdKey = "TrialLicenseId";
    public static final String TrialLicenseEmailKey = "TrialLicenseEmail";
    public static final String TrialLicenseNameKey = "TrialLicenseName";
    
    /**
     * Takes the path of the jar or folder this class was loaded from and keeps the part after the
     * last slash, for example "/opt/app/lib/x.jar" gives "x.jar". A path ending in "/", such as a
     * classes folder, leaves the name null.
     */
    public static String GetApplicationJarName()
    {
    	if (applicationJarName == null)
    	{
    		String classPath = Application.class.getProtectionDomain().getCodeSource().getLocation().getPath();
    		int index = classPath.lastIndexOf("/");
    		if (index >= 0 && index < classPath.length() - 1)
    			applicationJarName = classPath.substring(index + 1);
    	}
		return applicationJarName;
	}
	
	/**
	 * Reads the first element of the base class's updateInfo as an integer: a negative value means
	 * the license session was rejected, a positive one renews an expired license, zero does
	 * nothing, and a non-numeric value is ignored by the catch below.
	 */
	private void checkLicenseSession()
	{
		if (updateInfo != null && updateInfo[0] != null)
		{
			try
			{
				// For example "-1" takes the rejection branch, "3" the renewal branch, "0"
				// neither, and "abc" throws NumberFormatException and is swallowed.
				int v = Integer.parseInt(updateInfo[0]);
				if (v < 0)
				{
					// The message is only used when there is no UI; with a UI the license dialog
					// is shown instead.
					String msg = Message.Arg(resourceBundle, "invalid.license.ses");
					if (ShowUI())
					{
						LicenseDialog dialog = new LicenseDialog(RegistrationDialog.BUY_LINK, 
						                                     "http://www.vendor.example/testimonials.html",
						                                     "http://www.vendor.example/licenses.html",
						                                     "http://www.vendor.example/faqs.html",
						                                     "http://www.vendor.example/contact.html")
						{
                             // Registering first asks for the user agreement; only when it is
                             // accepted is fetchUpdateInfo run again with the current key and
                             // trial flag.
                             @Override
                             protected boolean Register()
							{
                                 boolean result = new UserAgreementDialog(null).showDialog();
								if (result)
								{
                                    Application.this.fetchUpdateInfo(LicenseManager.GetLicenseKey(), updateCheckUrl, LicenseManager.isTrial());
								}
								return result;
							}
						};
						dialog.setVisible(true);
					}
					else
					{
						log(Level.SEVERE, msg);
						// Without a UI the rejection is logged and the program exits with status
						// -7, distinct from the 0 used by the scheduler paths.
						Exit(-7);
					}
				}
				else if (v > 0)
				{
					if (LicenseManager.isExpired())
					{
						// The trimmed license key is passed as both the first and second argument
						// of activate, and the result is saved straight away.
						String session = LicenseManager.getLicenseKey().trim();
						LicenseManager.activate(session, session, GetDefaultProxySettings());
						LicenseManager.save();
					}
				}
			}
			catch (NumberFormatException ex)
			{
				// not a session license
			}
		}
	}
	
	/**
	 * Builds at most one license notice and shows it through MaintenanceExpired. An expired
	 * license always produces a notice showing the expiration date; otherwise a 30-day and a 2-day
	 * warning are each shown once per user, tracked by flags in the Java preferences. A stored
	 * snooze day can suppress any notice.
	 */
	public static void ShowMaintanaceExpired(AbstractApplication app)
	{
		String remainingDaysMessage = null;
		boolean showDialog = false;
		if(LicenseManager.isExpired())
		{
			// check the date for the "maintenance-expired" dialog
		    Date maint = new JulianDay(LicenseManager.getExpirationDay()).GetGregorianDate();
			// The expiration day is stored as a Julian day number and is converted to a Gregorian
			// date only to format the message.
			String df = GetDateFormatter().format(maint);
			remainingDaysMessage = Message.Arg(resourceBundle, "license.expired", df );
			showDialog = true;
		}
		else
		{
			// checking and saving to preferences, so the check runs only once.
		    Preferences prefs = java.util.prefs.Preferences.userNodeForPackage(Application.class);
		    boolean oneDayProtection = prefs.getBoolean("OneDayProtection", false);
		    boolean oneMonthProtection = prefs.getBoolean("OneMonthProtection", false);
		    boolean otherProtection = false;
		    // The two warnings cannot both fire in one call. If the first run falls inside 30
		    // days, only the 30-day notice is shown and its flag set; the 2-day notice waits for a
		    // later run in which the 30-day flag is already set and the license expires within 2
		    // days.
		    if (!oneMonthProtection && LicenseManager.expiresWithin(30))
		    {
		        // Display the remaining days message if the above condition validates
		        int remainingDays = LicenseManager.getRemainingDays();
		        remainingDaysMessage = Message.Arg(resourceBundle, "license.remaining.days",
		                String.valueOf(remainingDays));
		        otherProtection = true;
		        prefs.putBoolean("OneMonthProtection", true);
		    }
		    if (!oneDayProtection && LicenseManager.expiresWithin(2) && !otherProtection)
		    {
		        // Display the remaining days message if the above condition validates
		        int remainingDays = LicenseManager.getRemainingDays();
		        remainingDaysMessage = Message.Arg(resourceBundle, "license.remaining.days",
		                String.valueOf(remainingDays));
		        prefs.putBoolean("OneDayProtection", true);
		    }
		}
		// No notice was built, for example because both warning flags are already set and the
		// license has not expired.
		if (remainingDaysMessage == null)
		{
			return;
		}
		JulianDay cd = new JulianDay();
		int currentDate = cd.GetJulianDay();
		ApplicationStorage storage = GetStorage();
		// Julian day up to which notices are snoozed; 0 means none is stored. A stored day 1010
		// suppresses the notice while today is day 1010 or earlier and lets it show again from day
		// 1011.
		int md = storage.getInt(MaintenanceExpiredDateKey,0);
		if(md!=0 && (md >=currentDate)){
			return;
		}
		MaintenanceExpired rwm = new MaintenanceExpired(app, LicenseManager.isTrial(), "Advanced Link Manager", 
				RegistrationDialog.aboutMaintenanceUrl,
				RegistrationDialog.getMaintenancePurchaseUrl(), 
				RegistrationDialog.whyRenewUrl,
				remainingDaysMessage,
				showDialog);
		rwm.ShowDialog();
		// The 10-day snooze is stored only for the expired-license dialog, so declining a
		// remaining-days warning stores nothing.
		if(rwm.GetShowAgainIn10Days() && showDialog){
			      storage.setInt(MaintenanceExpiredDateKey, (currentDate+10));
			 }
	}
	
    /**
     * Folder name handed to initDataFolder when the data folder is set up.
     */
    static final String UserDataFolderName = "Link Manager User Data";
    public static final String DataDirKey = "DataDir";
    public static final String TrialDataDirKey = "TrialDataDir4.3";
    
    /**
     * Copies the current and new search engine jars from the working directory into the user data
     * directory when they are not already there, and returns that directory. Any exception, such
     * as a failed copy, is logged and the working directory is returned instead. Existing copies
     * in the user data directory are never overwritten.
     */
    @Override
    public String BuildSEJarPath() 
    {
		String jarPath = null;
		try {
			final String APP_DIR = getUserDataDirectory();

			final String NEW_JAR = APP_DIR + File.separator + searchEngineNewJarName;
			final String JAR = APP_DIR + File.separator + searchEngineJarName;

			final String WORKING_FOLDER = getWorkingDirectory();
			final String NEW_WORK = WORKING_FOLDER + File.separator + searchEngineNewJarName;
			final String WORK = WORKING_FOLDER + File.separator + searchEngineJarName;
			
			File newApp = new File(NEW_JAR);
			File app = new File(JAR);
			
			if (!newApp.exists())
			   FileUtils.copyFile(new File(NEW_WORK), newApp);
			if (!app.exists())
			   FileUtils.copyFile(new File(WORK), app);
			
			jarPath = APP_DIR;
		} catch (Exception ex) {
			log(Level.INFO, "Cannot set the search engine jar folder to user home.", ex);

			jarPath = getWorkingDirectory();
		}
		return jarPath;
	 }
    
    private static final String ApplicationLanguageKey = "ApplicationLanguage";
    
	/**
	 * Address that VersionCheckThread asks for the latest released version.
	 */
	private static final String appCheckUrl = "http://www.vendor.example/newapp/check.php";

	/**
	 * These four jar and file names, together with the two addresses below, are passed to
	 * connectAndLoad at the start of run.
	 */
	public static final String searchEngineJarName = "linkmanagerse.jar";
	public static final String searchEngineNewJarName = "linkmanagerse_new.jar";
	public static final String searchEngineTmpJarName = "linkmanagerse.tmp";
	/**
	 * Application storage key holding the Julian day up to which the license notice is snoozed.
	 */
	private static final String MaintenanceExpiredDateKey = "MaintenanceExpiredDate";
	
	public static final String searchEngineJarUrl = "http://www.vendor.example/newupdate/linkmanagerse.jar";
	/**
	 * Also used by runPeriodicTasks and by the license dialog in checkLicenseSession to fetch
	 * update info again.
	 */
	public static final String updateCheckUrl = "http://www.vendor.example/newupdate/check.php";
	
    private static final String updateNewsUrl = "http://www.vendor.example/newupdate/new.txt";
    
    /**
     * Reloads the open project from its own location; does nothing when no project is open.
     */
    public static void ReloadProject() {
    	if (project != null)
    		project.reload(project.getLocation());
    }
    
    public static Project GetProject() {
    	return project;
    }

    @Override
    public void run() {
		// Registered first so that the open project is saved on shutdown even if a later startup
		// step exits the program.
		Runtime.getRuntime().addShutdownHook(new ShutdownHook());
		
        connectAndLoad(searchEngineJarName, searchEngineNewJarName, searchEngineJarUrl, searchEngineTmpJarName,
        	updateCheckUrl, updateNewsUrl, LicenseManager.GetLicenseKey(), true, LicenseManager.isTrial());
        
		// Runs after connectAndLoad and reads updateInfo, which the base class keeps.
		checkLicenseSession();
		
		try
		{
			// Only in UI mode are the log handler installed and the stored scheduler task paths
			// refreshed.
			if (showUiEnabled)
			{
				UserInterface.SetLogHandler();
				UpdateSchedulerTasksPaths();
			}
	
			// parseArguments has already turned the UI off in this mode. ExecuteTask ends by
			// calling Exit(0).
			if (executeMode)
			{
				ExecuteTask(executeTemplateName);
			}
	
			// Called on every start, but it unpacks only when the data folder meets its
			// conditions.
			CheckAndUnpackDemo();
	
			String lastProject = null;
			if (showUiEnabled)
			{
				// The chooser appears only when the ShowProjectChooser setting is on (it defaults
				// to true) and more than one project is stored; otherwise the storage's current
				// project is used.
				if (GetApplicationStorage().getBoolean("ShowProjectChooser", true)) 
				{
		            if (GetStorage().getProjects().size() > 1)
		            {
		            try {
		            	ProjectManagerDialog chooser;
		            	// A server license uses the server project chooser; all other licenses use
		            	// the local chooser attached to the main frame.
		            	if(LicenseManager.isServerLicense()){
		    				chooser = new ServerProjectChooser(null, null);
		    			} else {
		                    chooser = new ProjectChooserDialog(UserInterface.GetFrame());
		    			}
		            	Splash.HideSplash();
		                chooser.Show();
		            	// Closing the chooser saves preferences and quits, and cancelling exits.
		            	// Asking for a new project leaves lastProject null, so the new-project
		            	// wizard runs below.
		            	if (chooser.WasClosed())
		            	{
		            		Splash.HideSplash();
		            		SavePrefs();
		            		Quit();
		            		Exit(0);
	            		}
		            	else if(chooser.WasCanceled())
		            	{
		            		Exit(0);
		            	}
		            	else if(!chooser.CreateNewProject())
		            	{
		            		lastProject = chooser.GetSelectedProjectName();
		            		Splash.HideSplash();
	                    }    		                
	                } catch(ConfigurationException e) {
	                	log( Level.INFO, "Could not display the project manager", e );
	                	Splash.HideSplash();
	                	HandleServerConnectionFailed( true );
		                // use default project...
	                	lastProject = GetStorage().getCurrentProject();
	                }
	            }
	            else
	            {
	            	lastProject = GetStorage().getCurrentProject();
	            }
			}
			else
			{
				lastProject = GetStorage().getCurrentProject();
			}
			}
			else
			{
				lastProject = GetStorage().getCurrentProject();
			}
        
			// A project is opened here only when a name is known; otherwise the wizard below
			// creates one.
			if (lastProject != null)
			{
	        	project = Project.open(lastProject);
			}
	
	        try
	        {
	        	// With no project name the step-by-step wizard runs. If no project is set once it
	        	// closes, the storage's current project is opened and loaded, and the program
	        	// exits when there is none. The second argument to load is true only on this path.
	        	if (lastProject == null)
	        	{
		            UserInterface.ShowNewProjectStepByStep(false);
		            if (project == null)
		            {
		            	String p = GetStorage().getCurrentProject();
		            	if (p == null)
		            	{
		            		Exit(0);
		            	}
		                project = Project.open(p);
		                project.initialize();
		            	project.load(showUiEnabled, true);
		            }
	        	}
	        	else
	        	{
		            project.initialize();
	        		project.load(showUiEnabled, false);
	        	}
	        }
	        catch(ConfigurationException ex)
	        {
	        	log(Level.INFO, "Could not load project", ex);
	        }
	        if (showUiEnabled)
	        {
	        	UserInterface ui = UserInterface.getInstance(project);
	        	ui.CreateUserInterface();
	        	ui.ShowMainFrame();
				// In UI mode, update and patch checks run in the background once the main frame is
				// showing.
				VersionCheckThread vcThread = new VersionCheckThread();
				vcThread.start();
	        }
		}
		catch( Throwable ex ) 
		{
            log( Level.SEVERE, Message.Arg(resourceBundle, "unknown.exception"), ex );
        }
    }

	/**
	 * Unpacks the demo data only when the data folder already exists and holds at least one entry
	 * but no subfolder. A missing folder is created and skipped, and an empty or unreadable folder
	 * is skipped. The keyword analysis archive is unpacked after the demo, and
	 * Project.demoUnpacked is set only when that archive exists, even if either unzip failed.
	 */
	public void CheckAndUnpackDemo()
	{
		if (GetApplicationFolder() == null)
		{
			return;
		}
		File dataFolder = new File(GetApplicationFolder() + "/data");
		boolean skipDemo = false;
		if (!dataFolder.exists())
		{
			dataFolder.mkdirs();
			skipDemo = true;
		}
		if (!skipDemo)
		{
			File[] files = dataFolder.listFiles();
			if (files != null && files.length != 0)
			{
				for (int i = 0; i < files.length; i++)
				{
					if (files[i].isDirectory())
					{
						skipDemo = true;
						break;
					}
				}
			}
			else
			{
				skipDemo = true;
			}
		}
		if (skipDemo)
		{
			return;
		}
		// The archives are looked for in the jar directory, or in the current directory when that
		// is unknown.
		String demoZip = (getJarDirectory() != null ? getJarDirectory() : new File(".").getAbsolutePath()) + File.separator + DemoZipName;
		if (!new File(demoZip).exists())
		{
			return;
		}
		try
		{
			FileUtils.unzip(demoZip, dataFolder.getPath());
		}
		catch (Exception e)
		{
			// A failed demo unzip is logged at FINE and does not stop the keyword analysis step.
			log(Level.FINE, "Could not unzip demo.zip", e);
		}
		String keywordAnalysisZip = (getJarDirectory() != null ? getJarDirectory() : new File(".").getAbsolutePath()) + "/kwanalysis.zip";
		File keywordAnalysisFile = new File(keywordAnalysisZip);
		String keywordAnalysisFolder = getKeywordDataFolder();
		if (!keywordAnalysisFile.exists())
		{
			return;
		}
		try
		{
			FileUtils.unzip(keywordAnalysisZip, keywordAnalysisFolder);
		}
		catch (Exception e)
		{
			log(Level.FINE, "Could not unzip kwanalysis.zip", e);
		}
		Project.demoUnpacked = true;
	}

	/**
	 * Created on first request and shared afterwards by every caller.
	 */
	public static SearchEngineManager GetSearchEngineManager()
	{
		if (searchEngineManager == null)
		{
			searchEngineManager = new SearchEngineManager();
		}
		return searchEngineManager;
	}

	public static WhoisManager GetWhoisManager()
	{
		if (whoisManager == null)
		{
			whoisManager = new WhoisManager();
		}
		return whoisManager;
	}

    /**
     * Acts only when the base class's shouldExit flag is set. A project still updating is stopped
     * before it is saved, so the save does not run alongside the update.
     */
    class ShutdownHook extends GroupThread {
		@Override
		public void run() {
        	if (!shouldExit)
        		return;
			
			if (project != null)
			{
				if (project.isUpdating()) 
				{
					log(Level.INFO, "Shutdown hook called before update was completed");
					project.stopUpdate();
				}
				project.save();
			}
        }
    }

    /**
     * Waits 15 seconds, offers any patch for this version, waits another 15 seconds, then asks for
     * the latest version. An interrupted sleep is ignored, so interrupting only shortens the wait.
     * The comparison and dialog run on the Swing event thread, and only in UI mode.
     */
    public class VersionCheckThread extends GroupThread {
        @Override
        public void run() {
        	try
			{
				Thread.sleep(15000);
			}
			catch (InterruptedException e)
			{
			}
			PatchUpdater.checkAndOfferPatch(Version, PatchVersion);
			
        	try
			{
				Thread.sleep(15000);
			}
			catch (InterruptedException e)
			{
			}
        	log(Level.FINEST, "Start new version thread");
        	
            final String newVersion = PatchUpdater.fetchLatestVersion(GetDefaultProxySettings(), 
            													GetConnectionTimeout(), 
            													GetReadTimeout(), 
            													appCheckUrl);
            if (newVersion != null && showUiEnabled) 
            {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (IsNewerVersion(newVersion, Version)) {
                            UserInterface.ShowNewVersionDialog(newVersion);
                        }
                        log(Level.FINEST, "Stop new version thread");
                    }
                });
            }
            log(Level.FINEST, "Stop new version thread");
        }
    } 
    
    protected boolean loadPreferences() {
    	return initStorage(false);
    }
    
	/**
	 * Loads the application storage from the application data folder.
	 * @param force forces the storage to be reloaded
	 */
    @Override
    protected boolean initStorage(boolean force)
    {
    	if (GetApplicationFolder() == null)
    		SetApplicationFolder(null, false);

    	try
		{
            applicationStorage = ApplicationStorage.load(GetApplicationFolder(), force);
			return true;
		}
		catch (ConfigurationException ex)
		{
			if (ex.GetStatus() == ConfigurationException.kIncompatibleDbVersion) {
				log( Level.INFO, "Cannot load application preferences database ", ex );
				return false;
			}
			if (ex.GetStatus() == ConfigurationException.kCannotConnectToAWRServer)
			{
				log( Level.INFO, "Cannot load application preferences database ", ex );
			}
	    	if (ShowUI())
	    	{
	    		
	    		JOptionPane.showMessageDialog(UserInterface.GetFrame(), ex.getMessage());
	    	}
			return false;
		}
    }

	/**
	 * Checks the data folder under the trial or licensed key and installs the project settings,
	 * project defaults and application schemas for StorageVersion. Init calls it before the data
	 * folder is set and the application storage is opened.
	 */
	private void initResources()
	{
		if(!initialized) {
			return;
		}
		checkDataFolderConnection(GetDataFolderPref());
		ProjectSettings.setSchema(ProjectSettingsSchema.create(StorageVersion));
		ProjectDefaults.setSchema( ProjectDefaultsSchema.create(StorageVersion, GetResourceBundle()));
		ApplicationStorage.setSchema(ApplicationSchema.create(StorageVersion, GetResourceBundle()));
	}
	
	/**
	 * Initialize application. No message is displayed.
	 * @param args
	 * @return true if the application storage was opened here
	 */
    public boolean Init( String[] args ) 
    {
    	initialized = true;
        if( !parseArguments( args ) ) {
            return false;
        }
        SetLookAndFeel();
        PatchUpdater.setJarResourceName("com/evdevel/linkmanager/LinkManager.class");
        
        initResources();

        getWorkingDirectory();
        getJarDirectory();

		SetApplicationFolder(null, false);
		ProjectSettings.init();
        
		// The second argument is the resource bundle name built by getLoggerName.
		logger = Logger.getLogger( "com.evdevel", getLoggerName() );
		configureLogging(true, false);

		logger.log( Level.INFO, "Application start (version " + GetVersionWithPatch() + ")" );

		boolean storageOpened = false;
        try
        {
        	if(GetApplicationStorage() == null) {
            	 storageOpened = (GetApplicationStorage(true) != null);
        	}

        	// License check failures and any other exception are logged and do not stop Init.
        	LicenseManager.check();
        	if(IsInIDEMode()){
            	RunningInstanceDetector.startBroadcastCheck(LicenseManager.getLicenseId(), 10);
        	}
        }
        catch (Exception ex)
        {
        	log(Level.INFO, "CheckLicense error: " + ex, ex);
        }
        finally
        {
        	if (storageOpened)
        	{
        		CloseApplicationStorage();
        	}
        }

        log(Level.CONFIG, "started");
        return storageOpened;
    }    
    
    @Override
    public String GetVersion() {
		return Version;
	}
    
    @Override
    public String GetPatchVersion() {
		return PatchVersion;
	}
	
    /**
     * For example, version "4.3" with patch "7" gives "4.3 build 7"; with an empty patch it gives
     * just "4.3".
     */
    public static String GetVersionWithPatch() {
    	return  Version + ( PatchVersion.length() > 0 ? " build " : "" ) + PatchVersion;
    }

	@Override
	public boolean HasTrialLicense()
	{
		return LicenseManager.isTrial();
	}
	
	@Override
	public boolean HasProfessionalLicense()
	{
		return LicenseManager.isProfessional();
	}
	
	/**
	 * Reads options only while arguments start with "-" and stops at the first one that does not;
	 * unknown options are skipped. For example, {"-execute", "Nightly", "x"} sets the template to
	 * "Nightly", and "x" ends the loop unread. A false result tells Init to stop.
	 */
	private boolean parseArguments( String[] args ) 
	{
        int i = 0; 
        while( i < args.length && args[ i ].startsWith( "-" ) ) {
            String arg = args[ i++ ]; 
            if( arg.equals( "-help" ) ) {
                System.out.println( "Usage: LinkManager [-execute Template]" );
                System.out.println( "Usage: LinkManager [-defaultjavalookandfeel]" );
                return false;
            } else if (arg.equals("-execute")) {
            	showUiEnabled = false;
            	// "-execute" must be followed by the template name, which is consumed here so the
            	// loop does not treat it as an option.
            	if (i >= args.length) {
                    System.out.println( "Usage: LinkManager [-execute TemplateName]" );
                    return false;
            	}
            	executeTemplateName = args[i++];
            	executeMode = true;
            }
            
        	// A separate if rather than an else branch, so this check also runs after the options
        	// above.
        	if (arg.equals("-defaultjavalookandfeel")) {
        		crossPlatformLFForced = true;
        	}
        }
        return true;
	}
    
    /**
     * Gives the class name with "_en" appended, for example
     * "com.evdevel.linkmanager.Application_en", which Init passes as the logger's resource bundle
     * name.
     */
    private static String getLoggerName()
	{
		return Application.class.getName() + "_" + Locale.ENGLISH.getLanguage();
	}
	
	/**
	 * Sets the application data folder. Defaults to the user's data folder if none is provided.
	 * @param appFolder Application data folder. If null will set to the user's default
	 * indicated by DataDirKey
	 * @param local switches to the local data folder
	 * @return true if the folder was set
	 */
	public static boolean SetApplicationFolder(String appFolder, boolean local) 
	{
		if (local)
		{
			setLocalDataFolder(true);
		}
		
        Preferences prefs = java.util.prefs.Preferences.userNodeForPackage( Application.class );
        
        if( appFolder != null ) 
        {
        	if (project != null)
        	{
        		project.save();
        		project.unload();
        		
        	}
        	
            prefs.put( GetDataFolderPref(), appFolder );
            initDataFolder( GetDataFolderPref(), UserDataFolderName );
            fileLoggingConfigured = false;
            return true;
        } 
        
        return initDataFolder(DataDirKey, UserDataFolderName);

    }
	
    /**
     * Closing the storage also resets the current user, so the next storage opens without the
     * previous user. The project is unloaded before the data is reloaded from the new location.
     */
    protected void reloadData(boolean closeAppStorage, boolean forceProjectMigrate )
	{
    	if (closeAppStorage)
    	{
    		ResetCurrentUser();
    		
	    	CloseApplicationStorage();
    	}
    	if (project != null)
		{
    		project.unload();
		}
		
    	reloadApplicationData(forceProjectMigrate);
	}
	
	public static void SetNewProjectLocation()
	{
		reloadApplicationData(false);
	}
	
	/**
	 * Switches remote database access to the opposite of the local-data-folder flag and clears the
	 * rank colour caches so they are read from the new storage. It then creates the data folder if
	 * needed, points ProjectSettings at it, reopens the application storage and clears the
	 * per-project update dates. If the storage fails to open, the error is logged and the previous
	 * storage reference is kept.
	 */
	private static void reloadApplicationData(boolean forceReload)
	{
		boolean connectionChanged = IsRemoteDatabaseAccess() != !isLocalDataFolder();
		setRemoteDatabaseAccess(!isLocalDataFolder());
		rankColors = null;
		invertedRankColors = null;
		// setting data location to defaults
        String dataFolder = GetApplicationFolder() + File.separator + "data" + File.separator;
        File fDataFolder = new File(dataFolder);
        if( !fDataFolder.exists() ) {
            fDataFolder.mkdirs();
        }
        ProjectSettings.setDataFolder(dataFolder);
        try
        {
        	applicationStorage = ApplicationStorage.open(GetApplicationFolder());
        }
        catch (ConfigurationException e)
        {
        	logger.severe(e.getMessage());
        }
        
        resetMaxUpdateDates();
        
        // Only a project that was already open is reloaded, by the new current project name; with
        // no current project the new-project wizard is shown instead.
        if (project != null)
        {
            String crtProject = GetStorage().getCurrentProject();
            if (crtProject == null)
            {
                UserInterface.ShowNewProjectStepByStep(false);
            }
            else
            {
        		project.reload(crtProject);
            }
        }
	}
	
	/**
	 * When no project is open, one is opened at projectPath and this counts as a creation. The
	 * path becomes the storage's current project before create runs. The creation flag passed to
	 * create is true for a new project or a trial duplicate.
	 */
	public static void SetNewProject(String projectPath, String projectName, Vector targets, int searchEnginesBitMask, boolean isTrialDuplicate, boolean creationComplete)
	{
		boolean isCreation = (project == null);
		if (isCreation && project == null) 
	    {
	    	project = Project.open(projectPath);
	    }
		GetStorage().setCurrentProject(projectPath);
		project.create(projectPath, projectName, targets, searchEnginesBitMask, isCreation || isTrialDuplicate, creationComplete);
	}
	
	public void SetLookAndFeel() {
		SetUIDefaults();	
	}
	
	private static UrlOpener browserOpener2;
	public static UrlOpener GetBrowserOpener()
	{
		if (browserOpener2 == null)
		{
			browserOpener2 = new UrlOpener(GetResourceBundle());
		}
		
		return browserOpener2;
	}
	
	/**
	 * Needs an open application storage. Log levels go into that storage and the language code
	 * into the Java preferences, and only the storage is saved explicitly here.
	 */
	public static void SavePrefs()
	{
		GetApplicationStorage().setString("loglevel", consoleLevelName);
		GetApplicationStorage().setString("logfilelevel", fileLevelName);
        getPreferences().put( ApplicationLanguageKey, languageCode );
        GetApplicationStorage().save();
	}
	
	/**
	 * Per-project pair of Julian days, one for each update step. Both start at
	 * defaultMaxUpdateDate until they are set.
	 */
	protected static class MaxUpdateDates
	{
		private int maxStep1UpdateDate = defaultMaxUpdateDate;
		private int maxStep2UpdateDate = defaultMaxUpdateDate;
		
		MaxUpdateDates()
		{
		}
		
		int getMaxStep1UpdateDate()
		{
			return maxStep1UpdateDate;
		}
		
		void setMaxStep1UpdateDate(int step1UpdateDate)
		{
			maxStep1UpdateDate = step1UpdateDate;
		}
		
		int getMaxStep2UpdateDate()
		{
			return maxStep2UpdateDate;
		}
		
		void setMaxStep2UpdateDate(int step2UpdateDate)
		{
			maxStep2UpdateDate = step2UpdateDate;
		}
	}
	
	public static final SimpleDateFormat DateFormatter = new SimpleDateFormat("yyyy-MM-dd");
	
	/**
	 * Keyed by project name. resetMaxUpdateDates replaces the whole table when the data location
	 * changes.
	 */
	private static Hashtable maxUpdateDates = new Hashtable();
	
	/**
	 * Computed once when the class loads, so in a long-running process it stays the Julian day of
	 * that load.
	 */
	private static final int defaultMaxUpdateDate;
	
	static 
	{
		defaultMaxUpdateDate = new JulianDay().GetJulianDay();
	}
	
	public static final String MaxWorkersPerDomainKey = "Application.MaxWorkersPerDomain";
	
	/**
	 * Consulted by canUpdateStep1 and canUpdateStep2 only when no scheduler template is set.
	 */
	private static UpdateOptions updateOptions;
	
	/**
	 * The first set for a project creates its entry, so its step 2 date stays at the default until
	 * it is set too.
	 */
	public static void SetMaxStep1UpdateDate(String projectName, int updateDate)
	{
		if (projectName == null)
		{
			return;
		}
		
		MaxUpdateDates dates = (MaxUpdateDates) maxUpdateDates.get(projectName);
		if (dates == null)
		{
			dates = new MaxUpdateDates();
			maxUpdateDates.put(projectName, dates);
		}
		
		dates.setMaxStep1UpdateDate(updateDate);
	}
	
	/**
	 * A null name gives -1; a project with no entry gives defaultMaxUpdateDate.
	 */
	public static int GetMaxStep1UpdateDate(String projectName)
	{
		if (projectName == null)
		{
			return -1;
		}
		
		MaxUpdateDates dates = (MaxUpdateDates) maxUpdateDates.get(projectName);
		if (dates == null)
		{
			return defaultMaxUpdateDate;
		}
		
		return dates.getMaxStep1UpdateDate();
	}
	
	public static void SetMaxStep2UpdateDate(String projectName, int updateDate)
	{
		if (projectName == null)
		{
			return;
		}
		
		MaxUpdateDates dates = (MaxUpdateDates) maxUpdateDates.get(projectName);
		if (dates == null)
		{
			dates = new MaxUpdateDates();
			maxUpdateDates.put(projectName, dates);
		}
		
		dates.setMaxStep2UpdateDate(updateDate);
	}
	
	/**
	 * Same rules as the step 1 getter: -1 for a null name, defaultMaxUpdateDate when there is no
	 * entry.
	 */
	public static int GetMaxStep2UpdateDate(String projectName)
	{
		if (projectName == null)
		{
			return -1;
		}
		
		MaxUpdateDates dates = (MaxUpdateDates) maxUpdateDates.get(projectName);
		if (dates == null)
		{
			return defaultMaxUpdateDate;
		}
		
		return dates.getMaxStep2UpdateDate();
	}
	
	public static void DeleteMaxUpdateDates(String projectName)
	{
		if (projectName == null)
		{
			return;
		}
		
		maxUpdateDates.remove(projectName);
	}
	
	private static void resetMaxUpdateDates()
	{
		maxUpdateDates = new Hashtable();
	}
	
	public static void SetupTestsConfiguration(String templatesDir) {
		SetupTestsConfiguration(templatesDir, false);
	}
	
	/**
	 * Prepares the static state for tests without Init: the UI flag, an administrator user and
	 * group, the singleton, the three schemas, the application folder, a logger without a resource
	 * bundle, and the data folder. A storage that fails to open is only logged.
	 */
	public static void SetupTestsConfiguration(String templatesDir, boolean uiEnabled) {
		showUiEnabled = uiEnabled;
		setAppClass(Application.class);
		SetUser(new UserProfile(-1, "Aministrator", "", 0));
		SetUserAccessGroup(AccessGroup.GetAdminDefault());
		
		GetInstance();
		
		ProjectSettings.setSchema(ProjectSettingsSchema.create(StorageVersion));
		ProjectDefaults.setSchema( ProjectDefaultsSchema.create(StorageVersion, GetResourceBundle()));
		ApplicationStorage.setSchema(ApplicationSchema.create(StorageVersion, GetResourceBundle()));
		
        SetApplicationFolderPath(templatesDir);
        
		logger = Logger.getLogger( "com.evdevel" );
        String dataFolder = GetApplicationFolder() + "/data/";
        ProjectSettings.setDataFolder(dataFolder);
        try { 
        	applicationStorage = ApplicationStorage.open(GetApplicationFolder()); 
        } catch(ConfigurationException e) {
            log(Level.INFO, "Failed initializing application preferences database: " + e.getMessage());
        }
	}

	
	/**
	 * Maps a rank to one of five colour slots: below 0 to slot 0 (fixed black), 0–4 to slot 1, 5–6
	 * to slot 2, 7–8 to slot 3, and 9 or more to slot 4. For example, 6 gives slot 2, the colour
	 * stored under RankColor6Key.
	 */
	public static Color GetColorForPR(int pr)
	{
		if (rankColors == null)
		{
			loadRankColors();
		}
		
		int idx = 0;
		if (pr < 0)
		{
			idx = 0;
		}
		else if (pr >= 9)
		{
			idx = 4;
		}
		else if (pr >= 7)
		{
			idx = 3;
		}
		else if (pr >= 5)
		{
			idx = 2;
		}
		else if (pr >= 0)
		{
			idx = 1;
		}
		
		return rankColors[idx];
	}
	
	
	/**
	 * Uses the same five slots as GetColorForPR. Checking rankColors alone is enough here, because
	 * loadRankColors fills both arrays together.
	 */
	public static Color GetInvertedRankColor(int pr) {
		if (rankColors == null)
		{
			loadRankColors();
		}
		
		int idx = 0;
		if (pr < 0)
		{
			idx = 0;
		}
		else if (pr >= 9)
		{
			idx = 4;
		}
		else if (pr >= 7)
		{
			idx = 3;
		}
		else if (pr >= 5)
		{
			idx = 2;
		}
		else if (pr >= 0)
		{
			idx = 1;
		}
		
		return invertedRankColors[idx];
	}
	
	
	private static Color[] rankColors;
	
	private static Color[] invertedRankColors;

	private static boolean rankColorMode;
	
	/**
	 * Slot 0 is fixed black. The others are read as RGB integers from storage, defaulting to RGB
	 * value 0 for slot 1, darker green for slot 2, darker red for slot 3 and brighter red for slot
	 * 4. Each inverted colour is the contrast colour of the matching slot, and the background mode
	 * flag is read at the same time.
	 */
	private static void loadRankColors()
	{
		rankColorMode = GetApplicationStorage().getBoolean(RankColorBackgroundKey, false);
		
		rankColors = new Color[5];
		rankColors[0] = Color.black;
		rankColors[1] = new Color(GetApplicationStorage().getInt(RankColor4Key, 0));
		rankColors[2] = new Color(GetApplicationStorage().getInt(RankColor6Key, Color.green.darker().getRGB()));
		rankColors[3] = new Color(GetApplicationStorage().getInt(RankColor8Key, Color.red.darker().getRGB()));
		rankColors[4] = new Color(GetApplicationStorage().getInt(RankColor10Key, Color.red.brighter().getRGB()));
		
		invertedRankColors = new Color[5];
		for (int i = 0; i < rankColors.length; i++)
		{
			invertedRankColors[i] = TextEscaper.getContrastColor(rankColors[i]);
		}
		
	}

	
	public static boolean GetRankColorMode()
	{
		if (rankColors == null)
		{
			loadRankColors();
		}
		
		return rankColorMode;
	}
	
	/**
	 * A null path stores the default Reports folder under the application folder instead.
	 */
	public static void SetGlobalReportsPath(String path) {
		if(path==null){
			path = GetApplicationFolder() + File.separator + "Reports";
		}
		GetApplicationStorage().setString(ReportsPathKey,path);
	}
	
	public static String GetGlobalReportsPath(){
		String defaultPath = GetApplicationFolder() + File.separator + "Reports";
    	return GetApplicationStorage().getString(ReportsPathKey,defaultPath);
	}
	
	/**
	 * Updates both the stored setting and the cached flag, so the cache stays in step without
	 * reloading the colours.
	 */
	public static void SetRankColorMode(boolean value)
	{
		GetApplicationStorage().setBoolean(RankColorBackgroundKey, value);
		rankColorMode = value;
	}
	
	/**
	 * The arguments run from the highest slot down to the lowest. The caches are rebuilt at once
	 * so the next colour lookup sees the new values.
	 */
	public static void SetPRColors(int keyColor10, int keyColor8, int keyColor6, int keyColor4)
	{
		GetApplicationStorage().setInt(RankColor10Key, keyColor10);
		GetApplicationStorage().setInt(RankColor8Key, keyColor8);
		GetApplicationStorage().setInt(RankColor6Key,keyColor6);
		GetApplicationStorage().setInt(RankColor4Key,keyColor4);
		
		loadRankColors();
	}
	
	public static void InitLanguage()
	{
		languageCode = Locale.ENGLISH.getLanguage();
	}

    @Override
    public void HideSplashScreen()
    {
    	Splash.HideSplash();
    }
	
	/**
	 * Finds the template's id, type and project id by name and wraps them in a TaskScheduler on
	 * Windows or a CronScheduler elsewhere. The result goes into updateSchedulerTemplate, which
	 * the worker estimates consult. Priority -1 means the task covers a project list; any other
	 * priority is a project id. Mode 0 updates, 1 backs up, 3 generates reports, and any other
	 * mode does nothing before Exit(0).
	 */
	public void ExecuteTask(String templateName)
	{
		int taskId = AbstractApplication.GetApplicationStorage().getSchedulerTemplateIdByName(templateName);
		int taskType = AbstractApplication.GetApplicationStorage().getSchedulerTemplateTypeId(templateName);
		int projectId = AbstractApplication.GetApplicationStorage().getSchedulerTemplatePrjId(templateName);
        ScheduleTemplate taskTemplate = null;
		if (OsDetector.isWindows())
        {
        	taskTemplate = new TaskScheduler(taskId, projectId, templateName, taskType, AbstractApplication.GetApplicationStorage());
        }
        else
        {
        	taskTemplate = new CronScheduler(taskId, projectId, templateName, taskType, AbstractApplication.GetApplicationStorage());
        }
		updateSchedulerTemplate = taskTemplate;
		
        int today = (new JulianDay(new Date())).GetJulianDay();
        // Outside server mode, a task whose start day is still in the future exits without doing
        // any work.
        if (!IsInServerMode() && taskTemplate.getStartDate() > today)
        	{
        	log(Level.INFO, "Scheduler date check failed for dates: startdate=" + taskTemplate.getStartDate() + " current date=" + today);
        	Exit(0);
        }
        
		if (taskTemplate.getPriority() == -1)
		{
			if (taskTemplate.getNormalizedMode() == 0)
			{
				UpdateProjectList(taskTemplate);
			}
			else if(taskTemplate.getNormalizedMode() == 1)
			{
				BackupProjectList(taskTemplate.getProjectListId());
			}
			else if(taskTemplate.getNormalizedMode() == 3)
			{
				GenerateReportsForList(taskTemplate);
			}
		}
		else
		{
			if (taskTemplate.getNormalizedMode() == 0)
			{
				UpdateProject(taskTemplate);
			}
			else if(taskTemplate.getNormalizedMode() == 1)
			{
				BackupProject(taskTemplate.getPriority());
			}
			else if(taskTemplate.getNormalizedMode() == 3)
			{
				GenerateReportsForList(taskTemplate);
			}
		}
		Exit(0);
	}
	
	/**
	 * Stops silently when the list no longer exists. Otherwise the template's options are read
	 * with full update defaulting to true and every other option to false.
	 */
	public static void UpdateProjectList( ScheduleTemplate taskTemplate )
	{
		ProjectList results = AbstractApplication.GetApplicationStorage().getProjectListById(taskTemplate.getProjectListId());
		if (results == null)
		{
			return;
		}
		
		UpdateProjectList(results,
				taskTemplate.getBoolean(FullUpdateKey, true),
				taskTemplate.getBoolean(VerifyLinksKey, false),
				taskTemplate.getBoolean(Step1UpdateKey, false),
				taskTemplate.getBoolean(CalculateValueKey, false),
				taskTemplate.getBoolean(RebuildReportsKey, false),
				taskTemplate.getMultiTimeGap(),
				taskTemplate);
	}
	
	/**
	 * Registers the whole list with the update tracker, then for each project opens and loads it
	 * without UI, starts the requested update, and polls every 5 seconds until it is idle and
	 * loaded before generating its reports. Any error is logged so the remaining projects still
	 * run.
	 */
	public static void UpdateProjectList(ProjectList results,
			boolean fullUpdate,
			boolean verifyLinks, 
			boolean step1Update, 
			boolean calculateValue, 
			boolean rebuildReports,
			int timeInterval,
			ScheduleTemplate taskTemplate)
	{
		ArrayList list = results.GetProjects();

		int[] projectIds = new int[list.size()];
		int i = 0;
		for (Iterator ite = list.iterator(); ite.hasNext();)
		{
			ProjectListElement projectInfo = (ProjectListElement) ite.next();
			projectIds[i ++] = projectInfo.GetProjectInformation().GetProjectId();
		}
        
		ProjectUpdateTracker.startMultiUpdate(projectIds, results.GetId(), results.GetName(), taskTemplate.getLabel());
		
		for (Iterator ite = list.iterator(); ite.hasNext();)
		{
			ProjectListElement projectInfo = (ProjectListElement) ite.next();
			try
            {
            	ProjectInformation projectData = projectInfo.GetProjectInformation();
            	if (projectData == null)
            	{
            		continue;
            	}
            	Project project = Project.open(projectData.GetProjectName());
            	ProjectUpdateTracker.startUpdate(projectData.GetProjectId(), projectData.GetProjectName(), (AbstractProject) null);
                project.setLocation(projectData.GetProjectName());
                project.load(false, false);

                UpdateOptions updateOptions = new UpdateOptions(fullUpdate, step1Update, verifyLinks, calculateValue, rebuildReports);
                if (!ShowUI())
                {
                	project.setSchedulerMode();
                }
                TaskMonitor progressMonitor = new TaskMonitor();
    			progressMonitor.setSilent(true);
                
    			// When the update is not full, rebuilding reports takes precedence over the step 1
    			// update; if neither is set, nothing is started and the wait below ends as soon as
    			// the project is idle.
    			if (!fullUpdate)
    			{
    				if (rebuildReports)
    				{
    					project.startReportsRebuild(false, updateOptions, progressMonitor, false);
    				}
    				else if (step1Update)
    				{
    					project.startStep1Update(updateOptions, progressMonitor);
    				}
    			}
    			else
    			{
        			project.startUpdate(updateOptions, progressMonitor);
    			}
        		while (project.isBusy() || project.isRebuilding() || !project.isLoaded() || project.isUpdating())
        		{
        			try
					{
						Thread.sleep(5000);
					}
					catch (InterruptedException e)
					{
					}
        		}
        		
        		GenerateAfterUpdateOrCustom(project, taskTemplate);
        		
        		ProjectUpdateTracker.resetState();
        		ProjectUpdateTracker.finish(false);
        		
        		// Pauses between projects but not after the last: timeInterval × 12 sleeps of 5
        		// seconds, logging progress on each. For example, 3 gives 36 sleeps, 180 seconds
        		// in all. An interrupt ends the pause early.
        		if (ite.hasNext())
        		{
            		try
            		{
            			for (int i2 = 0; i2 < timeInterval * 12; i2 ++)
            			{
            				Thread.sleep(5000);
            				ProjectUpdateTracker.logProgress(null);
            			}
    				}
    				catch (InterruptedException e)
    				{
    				}
        		}
            }
            catch( Throwable e ) {
            	log(Level.INFO, "Error on scheduler for project " + projectInfo.GetProjectInformation().GetProjectName(), e);
            }
		}
	}
	
	/**
	 * The template's priority is the project id. A project that fails to load is logged and
	 * skipped. After the update finishes, reports are generated through GenerateReportsForList,
	 * which opens the project again by the same id, and then the project is unloaded and the
	 * tracker reset.
	 */
	public void UpdateProject(ScheduleTemplate taskTemplate)
	{
        ProjectResultSet applicationStorage = GetApplicationStorage().getProjects((DatabaseAccess) null);
        String projectLocation = applicationStorage.GetProjectName(taskTemplate.getPriority());
        UpdateOptions updateOptions = new UpdateOptions(taskTemplate.getBoolean(FullUpdateKey, true), 
        		taskTemplate.getBoolean(Step1UpdateKey, false),
        		taskTemplate.getBoolean(VerifyLinksKey, false),
        		taskTemplate.getBoolean(CalculateValueKey, false),
        		taskTemplate.getBoolean(RebuildReportsKey, false));
        TaskMonitor progressMonitor = new TaskMonitor();
		if (projectLocation == null)
		{
			return;
		}
		
    	Project project = Project.open(projectLocation);
    	ProjectUpdateTracker.startUpdate(taskTemplate.getPriority(), projectLocation, (AbstractProject) null);
    	try
		{
			project.load(false, false);
		}
		catch ( ConfigurationException e )
		{
			log(Level.INFO, "Could not load project " + projectLocation, e);
			return;
		}
		project.setSchedulerMode();
		
		if (!taskTemplate.getBoolean(FullUpdateKey, true))
		{
			if (taskTemplate.getBoolean(RebuildReportsKey, false))
			{
				project.startReportsRebuild(false, updateOptions, progressMonitor, false);
			}
			else if (taskTemplate.getBoolean(Step1UpdateKey, false))
			{
				project.startStep1Update(updateOptions, progressMonitor);
			}
		}
		else
		{
			project.startUpdate(updateOptions, progressMonitor);
		}
		while (project.isBusy() || project.isRebuilding() || !project.isLoaded() || project.isUpdating())
		{
			try
			{
				Thread.sleep(5000);
			}
			catch (InterruptedException e)
			{
			}
		}
		
		GenerateReportsForList(taskTemplate);
		
		project.unload();
		ProjectUpdateTracker.resetState();
		ProjectUpdateTracker.finish(false);
	}
	
	/**
	 * Backs up every project in the list by id; a missing list does nothing.
	 */
	public void BackupProjectList(int projectGroupId)
	{
		ProjectList results = AbstractApplication.GetApplicationStorage().getProjectListById(projectGroupId);
		if (results == null)
		{
			return;
		}
		
		ArrayList list = results.GetProjects();
		for (Iterator ite = list.iterator(); ite.hasNext();)
		{
			ProjectListElement projectInfo = (ProjectListElement) ite.next();
			BackupProject(projectInfo.GetProjectInformation().GetProjectId());
		}
	}
	
	/**
	 * Loads and unloads the project before the backup, and a load failure is only logged, so the
	 * backup is still attempted. The entry goes to the stored backup folder or, when none is
	 * stored, the default one.
	 */
	public void BackupProject(int projectId)
	{
        ProjectResultSet applicationStorage = GetApplicationStorage().getProjects((DatabaseAccess) null);
        String projectLocation = applicationStorage.GetProjectName(projectId);
		if (projectLocation == null)
		{
			return;
		}
		
    	Project project = Project.open(projectLocation);
		try
		{
			project.load(false, false);
			project.unload();
		}
		catch ( Exception e )
		{
			log(Level.INFO, "Could not load project for backup. Skipping templates import", e);
		}
		try
		{
	    	GetApplicationStorage().saveSerializedEntry(projectLocation, GetApplicationStorage().getString(BackupFolderKey, GetDefaultBackupFolder()), null, null);
		}
		catch ( Exception e )
		{
			log(Level.INFO, "Could not backup project on scheduler", e);
		}
	}
	
	/**
	 * Report generation type 0 does nothing, 1 runs the template's chosen reports, 2 runs each
	 * project's after-update templates, and any other value does nothing.
	 */
	public static void GenerateReportsForList(ScheduleTemplate taskTemplate)
	{
		switch (taskTemplate.getReportGenerationType())
		{
		case 0:
			break;
		case 1:
			GenerateCustomReports(taskTemplate);
			break;
		case 2:
            GenerateAfterUpdateTemplates(taskTemplate);
			break;
		default:
		}
	}
    
	/**
	 * With a project id, only that project is handled; with priority -1, every project in the
	 * template's list is. Each is opened, has its location set, has its after-update reports
	 * generated and is unloaded.
	 */
	public static void GenerateAfterUpdateTemplates(ScheduleTemplate taskTemplate)
	{
        ProjectResultSet applicationStorage = GetApplicationStorage().getProjects((DatabaseAccess) null);
		if (taskTemplate.getPriority() != -1)
		{
            String projectFile = applicationStorage.GetProjectName(taskTemplate.getPriority());
            if (projectFile == null)
                return;
    		Project project = Project.open(projectFile);    	
            project.setLocation(projectFile);
            GenerateAfterUpdate(project);
            project.unload();
        } else {
        	ProjectList results = AbstractApplication.GetApplicationStorage().getProjectListById(taskTemplate.getProjectListId());
    		if (results == null)
    			return;
    		ArrayList list = results.GetProjects();
    		if (list == null)
    			return;
    		for (Iterator ite = list.iterator(); ite.hasNext();)
    		{
                ProjectListElement projectInfo = (ProjectListElement) ite.next();                
                ProjectInformation projectData = projectInfo.GetProjectInformation();
                if (projectData == null) {
                    continue;
                }
                Project project = Project.open(projectData.GetProjectName());                
                project.setLocation(projectData.GetProjectName());
                GenerateAfterUpdate(project);
                project.unload();
            }
        }
	}    
    
    
	/**
	 * Same type switch as GenerateReportsForList, but for one project that is already open.
	 */
	public static void GenerateAfterUpdateOrCustom(Project project, ScheduleTemplate taskTemplate)
	{
		switch (taskTemplate.getReportGenerationType())
		{
		case 0:
			break;
		case 1:
			GenerateCustom(project, taskTemplate);
			break;
		case 2:
			GenerateAfterUpdate(project);
			break;
		default:
		}
	}
	
	/**
	 * Scheduler reports form a table from project id to a Vector of report option ids. Each report
	 * is started and polled every second until complete, and ids that return no template are
	 * skipped. finishReports runs even when the project has no entry.
	 */
	public static void GenerateCustom(Project project, ScheduleTemplate taskTemplate)
	{
		Vector v = (Vector) GetApplicationStorage().getSchedulerReports(taskTemplate.getId()).get(Integer.valueOf(project.getId()));
		if (v != null)
		{
			for (int i = 0; i < v.size(); i ++)
			{
				int reportOptionsId = ((Integer)v.elementAt(i)).intValue();
				AbstractReportTemplate reportOptions = project.generateReport(reportOptionsId, true);
				if (reportOptions != null)
				{
					while (!reportOptions.isCompleted())
					{
						try
						{
							Thread.sleep(1000);
						}
						catch (InterruptedException e)
						{
						}
					}
				}
			}
		}
		project.finishReports();
	}
	
    /**
     * Reports are prepared first and finished on both exits. Template ids are stored as strings
     * and parsed to ints, so a non-numeric id throws out of this method.
     */
    public static void GenerateAfterUpdate(Project project)
    {
        project.prepareReports();
        Collection reports = AbstractApplication.GetApplicationStorage().getGenerateAfterUpdateTemplateIds(project.getId());
    	if (reports == null)
    	{
    		project.finishReports();
    		return;
    	}
    	for (Iterator ite = reports.iterator(); ite.hasNext();)
    	{
    		String rep = (String)ite.next();
    		// Waits for each report to complete before starting the next, so reports are generated
    		// one at a time.
    		AbstractReportTemplate reportOptions = project.generateReport(Integer.parseInt(rep), true);
			if (reportOptions != null)
			{
				while (!reportOptions.isCompleted())
				{
					try
					{
						Thread.sleep(1000);
					}
					catch (InterruptedException e)
					{
					}
				}
			}
    	}
    	project.finishReports();
    }
	
	/**
	 * With priority -1, each project in the list is opened, its scheduled reports are generated
	 * and it is unloaded. Otherwise the single project is loaded first, which ends the method if
	 * it fails, and its reports are looked up by the priority, which is its project id.
	 */
	public static void GenerateCustomReports( ScheduleTemplate taskTemplate )
	{
        ProjectResultSet applicationStorage = GetApplicationStorage().getProjects((DatabaseAccess) null);
		if (taskTemplate.getPriority() == -1)
		{
	    	ProjectList results = AbstractApplication.GetApplicationStorage().getProjectListById(taskTemplate.getProjectListId());
	    	if (results == null)
	    		return;
	    	for (Iterator ite = results.GetProjects().iterator(); ite.hasNext();)
	    	{
	    		ProjectListElement projectInfo = (ProjectListElement) ite.next();
                ProjectInformation projectData = projectInfo.GetProjectInformation();
                if (projectData == null) {
                	continue;
                }
		    	Project project = Project.open(projectData.GetProjectName());
                project.setLocation(projectData.GetProjectName());
                
    			Vector v = (Vector) GetApplicationStorage().getSchedulerReports(taskTemplate.getId()).get(Integer.valueOf(projectData.GetProjectId()));
    			if (v != null)
    			{
    				for (int i = 0; i < v.size(); i ++)
    				{
    					int reportOptionsId = ((Integer)v.elementAt(i)).intValue();
    					AbstractReportTemplate reportOptions = project.generateReport(reportOptionsId, true);
    					if (reportOptions != null)
    					{
	    					while (!reportOptions.isCompleted())
	    					{
	    						try
	    						{
	    							Thread.sleep(1000);
	    						}
	    						catch (InterruptedException e)
	    						{
	    						}
	    					}
    					}
    				}
    			}
    			project.finishReports();
    			project.unload();
	    	}
		}
		else
		{
            String projectFile = applicationStorage.GetProjectName(taskTemplate.getPriority());
            if (projectFile == null)
                return;
	    	Project project = Project.open(projectFile);
	    	try {
	    		project.load(false, false);
			} catch (ConfigurationException e) {
				log(Level.INFO, "Could not load project " + projectFile + " for report generation on scheduler");
				return;
			}
			Hashtable reports = GetApplicationStorage().getSchedulerReports(taskTemplate.getId());
			project.prepareReports();
			Vector v = (Vector) reports.get(Integer.valueOf(taskTemplate.getPriority()));
			if (v != null)
			{
				for (int i = 0; i < v.size(); i ++)
				{
					int reportOptionsId = ((Integer)v.elementAt(i)).intValue();
					AbstractReportTemplate reportOptions = project.generateReport(reportOptionsId, true);
					if (reportOptions != null)
					{
						while (!reportOptions.isCompleted())
						{
							try
							{
								Thread.sleep(1000);
							}
							catch (InterruptedException e)
							{
							}
						}
					}
				}
			}
			project.finishReports();
			project.unload();
		}
	}
	
	/** The link manager's options of a scheduled task, as the scheduler wizard stores them. */
	private static final String FullUpdateKey = "UpdateStep1";
	private static final String VerifyLinksKey = "Update.BrokenLinks";
	/**
	 * canUpdateStep1 reads FullUpdateKey, and canUpdateStep2 reads this key together with
	 * RebuildReportsKey; saved templates are looked up by these exact strings.
	 */
	private static final String Step1UpdateKey = "UpdateStep2";
	private static final String CalculateValueKey = "CalculateValue";
	private static final String RebuildReportsKey = "RebuildReports";

	/**
	 * The connection and read timeouts default to 60000 and 30000 when not stored.
	 */
	private static final String ConnectionTimeoutKey = "Application.Connection.Timeout";
	private static final String ReadTimeoutKey = "Application.Read.Timeout";
	/**
	 * The four rank colour keys hold RGB integers for slots 4 down to 1 of the rank colour table.
	 */
	private static final String RankColor10Key = "RankColor10";
	private static final String RankColor8Key = "RankColor8";
	private static final String RankColor6Key = "RankColor6";
	private static final String RankColor4Key = "RankColor4";
	private static final String RankColorBackgroundKey = "ColorPRBackGround";
	
	/**
	 * Casts the base class's storage to this program's ApplicationStorage type.
	 */
	public static ApplicationStorage GetStorage() {
		return (ApplicationStorage)GetApplicationStorage();
	}
	
	/**
	 * Defaults to 1 when the setting is absent; the key string is used as it stands.
	 */
	public static int GetQualityRatio() {
		return GetApplicationStorage().getInt("ReferrerQualityRationMethod", 1);
	}
	
	public static int GetConnectionTimeout()
	{
		return GetApplicationStorage().getInt(ConnectionTimeoutKey, 60000);
	}
	
	public static int GetReadTimeout()
	{
		return GetApplicationStorage().getInt(ReadTimeoutKey, 30000);
	}
	
	public static void SetConnectionTimeout(int timeout)
	{
		GetApplicationStorage().setInt(ConnectionTimeoutKey, timeout);
	}
	
	public static void SetReadTimeout(int timeout)
	{
		GetApplicationStorage().setInt(ReadTimeoutKey, timeout);
	}
	
	/**
	 * Joins the global reports folder and the relative path; for example "/data/Reports" and
	 * "weekly" give "/data/Reports/weekly" on Unix.
	 */
	@Override
	public String GetGlobalReportsPath( String relativePath ) {
		String baseFolder = GetGlobalReportsPath();
		return baseFolder +  File.separator + relativePath;
	}

	@Override
	protected int getBuildNumber() {
		return StorageVersion;
	}

	@Override
	protected int getClientDbVersion() {
		return StorageVersion;
	}

	/**
	 * Does nothing when either name is null or the old project has no dates. Without isMove both
	 * names point at the same MaxUpdateDates object, so a later set through either name changes
	 * both.
	 */
	public static void ReassignMaxUpdateDates( String oldProject, String projectName, boolean isMove )
	{
		if ( oldProject == null || projectName == null )
		{
			return;
		}
		MaxUpdateDates dates = ( MaxUpdateDates ) maxUpdateDates.get( oldProject );
		if ( dates == null )
		{
			return;
		}
		if ( isMove )
		{
			maxUpdateDates.remove( oldProject );
		}
		maxUpdateDates.put( projectName, dates );
	}

	/**
	 * Every id yields a new, empty Report.
	 */
	@Override
	protected AbstractReportTemplate createReportTemplate( int id )
	{
		return new Report();
	}

	/**
	 * Marks the registration dialogs as server dialogs without a frame, then opens the trial
	 * dialog for license type 0, the registration dialog for types 1 and 2, or the main
	 * registration window in non-trial mode for type 3; any other type opens nothing.
	 */
	@Override
	public void StartServerRegistrationWizard()
	{
		AbstractDialogBase.SetServer( true );
		AbstractDialogBase.SetFrame( false );
		switch( LicenseManager.getLicenseType() ) {

		case 0:
			new TrialDialog();
			break;
		case 1:
		case 2: 
		{
			RegistrationDialog rd = new RegistrationDialog(UserInterface.GetFrame(), true, true);
			rd.showDialog();
		}
		break;
		case 3:
			MainWindow.setTrialMode( false );
			RegistrationStarter.setTrialMode( false );
			new MainWindow();
			break;
		default:
			break;
		}
	}

	@Override
	public int GetServerLicenseFromWebServer( String remoteServerToken )
	{
		return LicenseManager.requestServerLicense( remoteServerToken, "", GetDefaultProxySettings() );
	}

	/**
	 * Register here only shows the user agreement; unlike the dialog in checkLicenseSession, it
	 * does not fetch update info again.
	 */
	protected void showLicenseDialog( int activeTabIndex, boolean showBackGround )
	{
		LicenseDialog licenseDialog = new LicenseDialog(RegistrationDialog.BUY_LINK,
				"http://www.vendor.example/testimonials.html", "http://www.vendor.example/licenses.html",
				"http://www.vendor.example/faqs.html", "http://www.vendor.example/contact.html" )
		{
			@Override
			protected boolean Register()
			{
				return new UserAgreementDialog(null).showDialog();
			}
		};
		licenseDialog.setVisible( true );
	}

	/**
	 * Builds the error report dialog and triggers its report action at once with a null event.
	 */
	@Override
	public void ShowErrorReport( String error )
	{
		new ErrorReportDialog( error, false ).getReportAction().actionPerformed( null );
	}

	/**
	 * Passes true as the third argument, where run and checkLicenseSession pass the trial flag.
	 */
	@Override
	protected void runPeriodicTasks()
	{
		fetchUpdateInfo(LicenseManager.GetLicenseKey(), updateCheckUrl, true);
	}

	/**
	 * Loads the project only if it was not loaded already, and the finally block unloads only what
	 * was loaded here. Any error is logged and gives an empty Vector.
	 */
	@Override
	protected Vector loadProjectDays( String projectName, ProjectStorage2 projectStorage )
	{
		Project updated = Project.open( projectName );
		boolean wasLoaded = updated.isLoaded();
		try
		{
			if ( !wasLoaded )
			{
				updated.load( false, false );
			}
			return updated.getUpdateDays();
		}
		catch ( Exception e )
		{
			log( Level.INFO, "Cannot read the update days of " + projectName, e );
			return new Vector();
		}
		finally
		{
			if ( !wasLoaded )
			{
				updated.unload();
			}
		}
	}

	@Override
	protected ProjectManager getExternalStorage( String folder ) throws ConfigurationException
	{
		return ProjectLoader.load( folder );
	}

	@Override
	protected boolean isServerRunning()
	{
		return false;
	}

	@Override
	protected void showTooManyUsersRunning( int usersNb, boolean resident )
	{
		new TooManyAppsRunningDialog( "http://www.vendor.example/licenses.html", RegistrationDialog.getPurchaseUrl(),
				usersNb, resident ).setVisible( true );
	}

	@Override
	protected void openInBrowser( String url )
	{
		GetBrowserOpener().open( url );
	}

	/**
	 * Reloads the data without forcing project migration; later is not consulted.
	 */
	@Override
	protected void handleConnectionRetry( boolean closeAppStorage, boolean later )
	{
		reloadData( closeAppStorage, false );
	}

	/**
	 * Uses the base class's currentProject, not the static project field, and does nothing when it
	 * is null.
	 */
	@Override
	protected void notifyUpdateAvailable( String path, boolean showMessage )
	{
		if ( currentProject != null )
		{
			currentProject.SetUpdateAvailableUI( path, showMessage );
		}
	}

	@Override
	protected boolean isHistoryInSent()
	{
		return false;
	}

	/**
	 * Keeps the projects a stopped multiple update did not reach as a project list of the given
	 * name, so they can be updated later.
	 */
	@Override
	protected void updateRemaining( ArrayList updates, String updateList )
	{
		ProjectList projectList = ProjectList.CreateEmptyProjectList();
		projectList.SetName( updateList );
		ProjectResultSet projects = GetApplicationStorage().getProjects( (DatabaseAccess) null );
		for ( int i = 0; i < updates.size(); i++ )
		{
			int projectId = projects.GetProjectId( (String) updates.get( i ) );
			if ( projectId != -1 )
			{
				projectList.AddProject( new ProjectListElement( projects.GetProjectInfo( projectId ), i ) );
			}
		}
		GetApplicationStorage().saveProjectList( projectList );
	}

	/**
	 * The flag is updated on every call, but the warning appears only when notice is set and the
	 * UI is on. The limit is exceeded only when count is strictly greater: with a limit of 5, five
	 * projects pass and a sixth sets the flag.
	 */
	@Override
	protected void checkProjectsLimit( boolean notice )
	{
		int limit = getMaxProjects();
		int count = GetApplicationStorage().getProjects( (DatabaseAccess) null ).GetProjectsNames().size();
		boolean reached = limit != LicenseManager.UNLIMITED && count > limit;
		LicenseManager.setProjectLimitReached( reached );
		if ( reached && notice && ShowUI() )
		{
			JOptionPane.showMessageDialog( UserInterface.GetFrame(),
					Message.Arg( resourceBundle, "project.limit", String.valueOf( limit ), String.valueOf( count ) ),
					Message.Arg( resourceBundle, "warning" ), JOptionPane.WARNING_MESSAGE );
		}
	}

	@Override
	protected int getMaxProjects()
	{
		return LicenseManager.getProjectLimit();
	}

	public static void SetWhoisLogger( IWhois whois ) {
		whois.SetLogger( GetLogger() );
	}

	@Override
	public String GetApplicationVersion() {
		return Version;
	}
    
    public static int GetMaxWorkersPerDomain() {
    	return GetApplicationStorage().getInt(MaxWorkersPerDomainKey, 1);
    }

    /**
     * Values below 1 are stored as 1; for example, 0 or -3 becomes 1.
     */
    public static void SetMaxWorkersPerDomain(int maxWorkers) {
    	if (maxWorkers < 1)
    		maxWorkers = 1;
    	GetApplicationStorage().setInt(MaxWorkersPerDomainKey, maxWorkers);
    }
    
	/**
	 * A running scheduler template decides first, then any UpdateOptions; with neither, step 1 is
	 * allowed.
	 */
	private boolean canUpdateStep1() {
		if (updateSchedulerTemplate != null) {
			return updateSchedulerTemplate.getBoolean(FullUpdateKey, true);
		} else if (updateOptions != null) {
			return updateOptions.isFullUpdate();
		}
		return true;
	}
	
	/**
	 * Allowed when the template or options ask for a step 1 update or a report rebuild, or when
	 * neither is set.
	 */
	private boolean canUpdateStep2() {
		if (updateSchedulerTemplate != null) {
			return updateSchedulerTemplate.getBoolean(Step1UpdateKey, false) || updateSchedulerTemplate.getBoolean(RebuildReportsKey, false);
		} else if (updateOptions != null) {
			return updateOptions.isStep1Update() || updateOptions.isRebuildReports();
		}
		return true;
	}

	/**
	 * Estimates step 1 workers as search engines × (target domains + target URLs), counted in the
	 * project database; for example, 3 engines, 2 domains and 10 URLs give 36. It returns 0 when
	 * step 1 is not allowed, when a count query returns no row, or when the database cannot be
	 * read.
	 */
	@Override
	public int GetInstanceProjectEstimatedWorkersStep1(int projectId)
	{
		if (!canUpdateStep1()) {
			return 0;
		}
        ProjectResultSet applicationStorage = GetApplicationStorage().getProjects((DatabaseAccess) null);
        String projectFile = applicationStorage.GetProjectName(projectId);
		try
		{
			ProjectStorage2 projectDatabase = AbstractApplication.GetExternalApplicationStorageInstance( GetBaseLocation() ).openProjectDatabase( projectFile, GetBaseLocation(), true );
			final ResultSet searchEngines = new ResultSet();
			final ResultSet targetDomains = new ResultSet();
			final ResultSet targetURLs = new ResultSet();
			ProjectDataAccess command = new ProjectDataAccess()
			{

				@Override
				public void execute() throws SQLite.Exception, ConfigurationException
				{
					queryInto("SELECT COUNT(*) FROM SearchEngine;", searchEngines);
					queryInto("SELECT COUNT(*) FROM TargetDomain;", targetDomains);
					queryInto("SELECT COUNT(*) FROM TargetURL;", targetURLs);
				}

				@Override
				public String getTitle()
				{
					return "EstimateWorkersStep1";
				}
			};
			AbstractProject.readDatabases(projectDatabase.getStorage(), command);
			if ((searchEngines.GetRowCount() == 0) || (targetDomains.GetRowCount() == 0)
					|| (targetURLs.GetRowCount() == 0))
			{
				return 0;
			}
			// Each COUNT(*) result comes back as a String[] row, so the first column is parsed as
			// an int.
			return Integer.parseInt(((String[]) searchEngines.GetRows().get(0))[0])
			* (Integer.parseInt(((String[]) targetDomains.GetRows().get(0))[0]) + Integer
					.parseInt(((String[]) targetURLs.GetRows().get(0))[0]));
		}
		catch (ConfigurationException e)
		{
			log(Level.INFO, "Could not get the estimate workers for step1", e);
		}
		return 0;


	}

	/**
	 * Estimates step 2 workers as the number of gathered referrer URLs in the project database,
	 * with the same 0 results as step 1.
	 */
	@Override
	public int GetInstanceProjectEstimatedWorkersStep2(int projectId)
	{
		if (!canUpdateStep2()) {
			return 0;
		}
        ProjectResultSet applicationStorage = GetApplicationStorage().getProjects((DatabaseAccess) null);
        String projectFile = applicationStorage.GetProjectName(projectId);
		try
		{
			ProjectStorage2 projectDatabase = AbstractApplication.GetExternalApplicationStorageInstance( GetBaseLocation() ).openProjectDatabase( projectFile, GetBaseLocation(), true );
			final ResultSet referrers = new ResultSet();
			ProjectDataAccess command = new ProjectDataAccess()
			{

				@Override
				public void execute() throws SQLite.Exception, ConfigurationException
				{
					queryInto("SELECT COUNT(*) FROM GatheredReferrerURL;", referrers);
				}

				@Override
				public String getTitle()
				{
					return "EstimateWorkersStep2";
				}
			};
			AbstractProject.readDatabases(projectDatabase.getStorage(), command);
			if (referrers.GetRowCount() == 0)
			{
				return 0;
			}
			return Integer.parseInt(((String[]) referrers.GetRows().get(0))[0]);
		}
		catch (ConfigurationException e)
		{
			log(Level.INFO, "Could not get the estimate workers for step2", e);
		}
		return 0;
	}

	@Override
	protected String[] getEmailAndServerValues()
	{
		// Element 0 is the SMTP server and element 1 the sender, each empty when not set; callers
		// rely on this order.
		String[] smtpSettings = new String[2];
		smtpSettings[0] = GetStorage().getString("Email.SMTPServer", "");
		smtpSettings[1] = GetStorage().getString("Email.SMTPSender", "");
		return smtpSettings;
	}

	@Override
	public void StopProgress()
	{
		ProgressIndicator.stop();
	}

	/**
	 * Does nothing when no project is open.
	 */
	protected void applyProjectSetting( String key, boolean value )
	{
		if ( project == null )
		{
			return;
		}
		project.setOption( key, value );
	}
	
	/**
	 * Updates the static language code that SavePrefs writes to the preferences, and also passes
	 * it to the base class's setLanguage.
	 */
	public static void SetLanguage(String language)
	{
		languageCode = language;		
		setLanguage(language);
	}	

}
