/*
 * Bootstraps the desktop program and its headless command-line modes. Init parses arguments,
 * resolves and creates the data folder, registers the database schemas and opens storage briefly
 * to check the license. run then checks for engine updates and imports data from an older data
 * folder when flagged. Finally it either executes one scheduled or command task and exits after
 * every running update ends, or picks a project and opens the main window. Static state inherited
 * from the base class (currentProject, storage, applicationFolder, uiEnabled) plus commandMode and
 * commandArgument carries results between these steps, so Init must finish before run. The class
 * also migrates old Preferences settings into storage, shows note reminders and maintenance
 * warnings, and runs backup and report templates.
 */
package com.evdevel.awebrank;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.BackgroundTask;
import com.evdevel.ConfigurationException;
import com.evdevel.awebrank.db.SEResultSet;
import com.evdevel.awebrank.prefs.ApplicationOption;
import com.evdevel.awebrank.prefs.CustomizeGlobalDialog;
import com.evdevel.awebrank.prefs.EmailOption;
import com.evdevel.awebrank.prefs.GlobalPrefs;
import com.evdevel.awebrank.prefs.ProxyOption;
import com.evdevel.awebrank.prefs.ReportColors;
import com.evdevel.awebrank.prefs.ReportPreferences;
import com.evdevel.awebrank.project.NoteRecord;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectRefresher;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.project.SearchEngineNames;
import com.evdevel.awebrank.registration.LicenseEndedDialog;
import com.evdevel.awebrank.registration.RegistrationHelper;
import com.evdevel.awebrank.registration.RegistrationWizard;
import com.evdevel.awebrank.registration.TrialRegistrationDialog;
import com.evdevel.awebrank.reports.ChartReportSettings;
import com.evdevel.awebrank.reports.HeaderFooterImporter;
import com.evdevel.awebrank.reports.ReportSettings;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.ISearchEngine3;
import com.evdevel.awebrank.ui.ErrorReportingDialog;
import com.evdevel.awebrank.ui.GoogleKeywordBuilder;
import com.evdevel.awebrank.ui.OvertureKeywordBuilder;
import com.evdevel.awebrank.ui.ProjectChooser;
import com.evdevel.awebrank.ui.RegisterDialog;
import com.evdevel.awebrank.ui.SelectSearchEngines;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.WordtrackerKeywordBuilder;
import com.evdevel.awebrank.ui.notes.NotesDialog;
import com.evdevel.awebrank.ui.reports.progress.ProgressReport;
import com.evdevel.awebrank.ui.server.ServerProjectChooser;
import com.evdevel.data.ProjectList;
import com.evdevel.db.DbSession;
import com.evdevel.db.ProjectFilter;
import com.evdevel.project.ExternalProjectStorage;
import com.evdevel.project.Project2;
import com.evdevel.project.ProjectDatabaseUpdate;
import com.evdevel.project.ProjectInformation;
import com.evdevel.project.ProjectQueue;
import com.evdevel.project.ProjectStore;
import com.evdevel.project.ProjectTask;
import com.evdevel.registration.AbstractDialogBase;
import com.evdevel.registration.MaintenanceExpired;
import com.evdevel.reports.Report;
import com.evdevel.resultset.ProjectListElement;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.resultset.ResultSet;
import com.evdevel.scheduler.SchedulerTaskNew;
import com.evdevel.scheduler.SchedulerTaskOld;
import com.evdevel.tasks.RecipientSource;
import com.evdevel.tasks.ScheduledTask;
import com.evdevel.ui.AddressBookDialog;
import com.evdevel.ui.FtpProfilesBookDialog;
import com.evdevel.ui.InvalidLicenseDialog;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.ui.RestoreDialog;
import com.evdevel.ui.SchedulerDialog;
import com.evdevel.ui.TooManyAppsRunningDialog;
import com.evdevel.ui.contexthelp.ContextHelp;
import com.evdevel.ui.projectmanager.ProjectManagerListener;
import com.evdevel.userlogger.LogReader;
import com.evdevel.userlogger.LoggerDialog;
import com.evdevel.util.AccessGroup;
import com.evdevel.util.DisplayUtil;
import com.evdevel.util.FileUtil;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.JarLocator;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Messages;
import com.evdevel.util.ProgressMonitor;
import com.evdevel.util.ProjectBackupRestoreLockException;
import com.evdevel.util.UserProfile;
import com.evdevel.util.addressbook.AddressBookLoader;
import com.evdevel.util.addressbook.AddressBookStore;
import com.evdevel.util.ftp.FtpProfileLoader;
import com.evdevel.util.ftp.FtpProfileStore;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Entry point of the application.
 */
public class Application extends AbstractApplication {

    /**
     * Passed to every schema builder and returned by getApplicationId, so the tables, indexes and
     * refresher rules are all built for this one application id.
     */
    public static final int APP_ID = 61;
    
    /**
     * Kept empty, so GetVersionWithPatch and GetPatchVersion report the plain version; a non-empty
     * value adds a build label to both.
     */
    public static final String BUILD_SUFFIX = "";
    public static final String VERSION = "6.3";
    public static final String VERSION_DATE = "09/09/2008";
    
    public static final String DATA_DIR_PREF_KEY = "DataDir";
    public static final String DATA_FOLDER_PREF_KEY = "DataFolder";
    /**
     * The preference key includes VERSION, so each release in trial mode remembers its own data
     * folder and does not reuse a folder recorded under another version's key.
     */
    public static final String TRIAL_DATA_FOLDER_PREF_KEY = "TrialDataFolder" + VERSION;
    public static final String TRIAL_LICENSE_EMAIL_KEY = "TrialLicenseEmail";
    public static final String TRIAL_LICENSE_NAME_KEY = "TrialLicenseName";
    /**
     * Stores a Julian day up to which the maintenance dialog stays hidden; ShowMaintanaceExpired
     * treats 0 as never set.
     */
    private static final String MAINTENANCE_EXPIRED_DATE_KEY = "MaintenanceExpiredDate";
    
    /**
     * Search-engine jar names: BuildSEJarPath copies both files from the working folder into the
     * jar folder, and checkSearchEngineUpdate receives them together with the temporary download
     * name below.
     */
    public static final String SE_JAR_NAME = "awrse.jar";
    public static final String SE_JAR_NEW_NAME = "awrse_new.jar";
    
    public static final String SE_JAR_TMP_NAME = "awrse.tmp";
    public static final String SE_JAR_URL = "http://www.seotool.example/newupdate/awrse.jar";
    public static final String UPDATE_CHECK_URL = "http://www.seotool.example/newupdate/check.php";
    private static final String APP_CHECK_URL = "http://www.seotool.example/newapp/check.php";
    public static final String UPDATE_INFO_URL = "http://www.seotool.example/newupdate/new.txt";
    /**
     * Percentage of the heap that must still be free; CallGCIfNecessary requests a collection only
     * when the free share drops below it.
     */
    private static final int MIN_FREE_MEMORY_PERCENT = 20; 

    /**
     * One Runtime handle is cached and reused by each memory check.
     */
    private static Runtime runtime = Runtime.getRuntime();
    
    public static final String LAST_SELECTED_PROJECT_KEY = "LastSelectedProject";
    
    /**
     * Set by resolveDataFolder or setDataFolderFrom when a new data folder must be filled from the
     * older data directory; run reads it through GetImportFromOldToNew and then calls
     * importOldData once.
     */
    private static boolean importFromOldToNew = false;
    
    /**
     * initData does nothing until Init has set this flag, so schema registration and folder setup
     * never run before argument parsing.
     */
    private boolean initStarted = false;

    /**
     * Folder name used both for the default location and when DataFolderInitializer has to pick a
     * folder.
     */
    static final String DEFAULT_USER_DATA_FOLDER = "AWR User Data";
    private static final String DEMO_ZIP_NAME = "awrdemo.zip";
    /**
     * True when neither the current data folder nor the old DataDir folder existed at startup;
     * Init only logs it.
     */
    private static boolean noOldDataFolder;
    /**
     * Set by SetUnzipDemo; run unpacks the demo archive when this or firstRun is true.
     */
    private static boolean unzipDemo;

    /**
     * Keys of the per-list scheduler settings that importUpdateList reads from the old Preferences
     * node of each update list.
     */
    private static final String SCHEDULER_MULTI_HOUR_KEY = "SchedulerMultiHour";
    private static final String SCHEDULER_MULTI_MINUTE_KEY = "SchedulerMultiMinute";
    private static final String SCHEDULER_MULTI_EVERY_X_DAYS_KEY = "SchedulerMultiEveryXDays";
    private static final String SCHEDULER_MULTI_DAYS_KEY = "SchedulerMultiDays";
    private static final String SCHEDULER_MULTI_MONTHS_KEY = "SchedulerMultiMonths";
    private static final String SCHEDULER_MULTI_DAY_X_OF_MONTHS_KEY = "SchedulerMultiDayXOfMonths";
    private static final String SCHEDULER_MULTI_DAILY_OPTION_KEY = "SchedulerMultiDailyOption";
    private static final String SCHEDULER_MULTI_ENABLE_KEY = "SchedulerMultiEnable";
    private static final String SCHEDULE_MULTI_CHOICE_KEY = "ScheduleMultiChoice";
    private static final String SCHEDULER_MULTI_START_DATE_KEY = "SchedulerMultiStartDate";

    /**
     * Fallback values used by importUpdateList when an old update list has no saved scheduler
     * setting.
     */
    public static final boolean ENABLED_FLAG = false;
    public static final int DEFAULT_ZERO = 0;
    public static final String DEFAULT_ONE_TEXT = "1";
    public static final String DEFAULT_ONE_TEXT_ALT = "1";
    public static final int DEFAULT_CHOICE = 0;
    public static final int DEFAULT_ONE = 1;
    public static final int DEFAULT_DAY_OF_MONTH = 1;
    /**
     * Assigned once in the static block, so it holds the Julian day on which the class was loaded
     * and serves as the default start day of imported update lists.
     */
    public static final int JULIAN_START_DAY;
    public static final int DEFAULT_HOUR = 0;
    public static final int DEFAULT_MINUTE = 0;

    /**
     * Project name, project list name or template name taken from the command line, already
     * URL-decoded by parseArguments.
     */
    private String commandArgument;
    private static String oldApplicationFolder;

    public static final int MODE_NONE = -1;
    /**
     * Stays MODE_NONE unless a command flag was given; in that mode run follows the interactive
     * path.
     */
    private int commandMode = MODE_NONE;
    public static final int MODE_UPDATE = 0;
    public static final int MODE_BACKUP = 1;
    public static final int MODE_UPDATE_LIST = 2;
    public static final int MODE_EXECUTE = 3;

    /**
     * Prefix that, joined with a project name, stores the Julian day on which that project's
     * reminders were last offered; -1 clears it so reminders can appear again the same day.
     */
    public static final String DISPLAY_REMINDERS_AT_STARTUP_KEY = "DisplayRemaindersAtStartup";
    /**
     * Number of days the maintenance dialog stays hidden after the user asks for that.
     */
    private static final int REMIND_AGAIN_DAYS = 10;

    static {
        // Runs at class load, before Init: fixes the data subfolder, run mode and context-help
        // path, and captures the start day.
        dataSubfolder = File.separator + "data";
        runMode = 0;
        ContextHelp.setResourcePath("com/evdevel/awebrank/contexthelp/");
        JULIAN_START_DAY = new JulianDay().GetJulianDay();
    }
    
    /**
     * Returns the preference key under which the data folder path is stored: the version-specific
     * trial key when the trial flag is set, otherwise the shared key.
     */
    public static String GetDataFolderPref() {
        if (FeatureFlags.useTrialDataFolder()) {
            return TRIAL_DATA_FOLDER_PREF_KEY;
        }
        else {
            return DATA_FOLDER_PREF_KEY;
        }
    }
    
    /**
     * Creates the singleton on first call and registers this class with the base so base-class
     * code builds this subtype; later calls return the same object cast from the shared instance
     * field.
     */
    public static Application GetInstance(){
        if (instance == null) {
            instance = new Application();
            AbstractApplication.SetInstanceClass(Application.class);
        }
        return (Application) instance;
    }
    
    @Override
    protected boolean isServerEdition() {
        return false;
    }
    
	/**
	 * Number of results to collect per engine, read from storage with 50 when never set.
	 */
	public static int GetSearchDepth(){
        return GetApplicationStorage().getInt("NumberOfResults", 50);
	}
    
    
    /**
     * Reads countKey, then prefix+0 .. prefix+(count-1). Without a professional license only index
     * 0 is read. Missing values are skipped, so the list can be shorter than the count; with count
     * 3 and no professional license, at most one value is returned.
     */
    protected static ArrayList readIndexedValues(String countKey,String prefix){
        ArrayList ret=new ArrayList();
        int count=GetApplicationStorage().getInt(countKey, 0);
        for(int i=0;i<count;++i){
            if(!(FeatureFlags.isProfessional() || i<=0))
               continue;
            String val=GetApplicationStorage().getString(prefix+i, null);
            if(val==null)
                continue;
            ret.add(val);
        }
        return ret;
    }
    
    /**
     * Returns the stored list of API keys and, once, folds in a key saved under the older
     * single-key preference.
     */
    public static ArrayList GetGoogleApiKeys() {
        ArrayList ret=readIndexedValues("Application.GoogleAPIKeyNumber","Application.GoogleApi");
        ApplicationStorage storage=GetApplicationStorage();
        /*
         * query old preference if there is any
         */
        String oldKey=storage.getString("UseGoogleApiKey", "");
        // A non-empty old key is appended, the whole list is written back through the setter, and
        // the old preference is emptied and saved, so later calls take the plain path and the key
        // is not added twice.
        if(oldKey.length()!=0){
            ret.add(oldKey);
            SetGoogleApiKeys(ret);
            /*
             * clear old preference
             */
            storage.set("UseGoogleApiKey", "");
            GetInstance().SavePrefs();
        }
        return ret;
    }

    /**
     * Same one-time migration as the other key list, but under its own count, prefix and old
     * single-key preference.
     */
    public static ArrayList GetYahooApiKeys() {
        ArrayList ret=readIndexedValues("Application.YahooAPIKeyNumber","Application.YahooApi");       
        ApplicationStorage storage=GetApplicationStorage();
        /*
         * query old preference if there is any
         */
        String oldKey=storage.getString("UseYahooApiKey", "");
        if(oldKey.length()!=0){
            ret.add(oldKey);
            SetYahooApiKeys(ret);
            /*
             * clear old preference
             */
            storage.set("UseYahooApiKey", "");
            GetInstance().SavePrefs();
        }
        return ret;
    }
    
    /**
     * Private so that instances come only from GetInstance.
     */
    private Application() {
    }

    /**
     * Updates the shared language field and writes it to the language preference at once.
     */
    public void SetLanguage(String language) {
        Application.language = language;
        SetLanguagePrefs(language);
    }

    public static boolean GetImportFromOldToNew() {
        return importFromOldToNew;
    }
    
    /**
     * Integer arithmetic: with 150 MB free of 1000 MB total, 150*100/1000 = 15, which is below 20,
     * so a collection is requested; with 300 MB free the result is 30 and nothing happens.
     * Synchronized so concurrent callers check one at a time.
     */
    public static synchronized void CallGCIfNecessary() {
        
        long activeMemory = runtime.freeMemory();
        long totalMemory = runtime.totalMemory();
        long freePercentage = activeMemory * 100 / totalMemory;
        
        if (freePercentage < MIN_FREE_MEMORY_PERCENT) {
            System.gc(); 
        }
    }

    /**
     * Falls back to the default locale's language only when no language was set, and caches that
     * choice in the shared field.
     */
    public String GetLanguage(){
        if(language == null){
            language = GetLocale().getLanguage();
        }
        return language;
    }
    
    @Override
    public boolean HasTrialLicense() {
        return FeatureFlags.isTrial();
    }
    
    @Override
    public boolean HasProfessionalLicense() {
        return FeatureFlags.isProfessional();
    }
    
     public static Project GetProject(){
        return (Project) GetCurrentProject();
    }
    
    /**
     * Writes the current language into storage before saving it, so the saved file always holds
     * the language in use.
     */
    public void SavePrefs() {
        ApplicationStorage storage = GetApplicationStorage();
        SetLanguagePrefs(language);
        storage.save();
    }

    /**
     * Creates a project instance only when none is current, then sets it up from CSV-imported
     * lists with empty gap containers. Unlike SetNewProject, it does not record the name as the
     * last project.
     */
    public static void CreateCSVProject(AbstractList destinations, AbstractList domains, AbstractList eModesStart, AbstractList eModesEnd, AbstractList hash, AbstractList se, String ProjectName, HashMap users) {
        boolean newProject = currentProject == null;
        if(newProject && currentProject==null)
        {
        	currentProject=Project.GetInstance(ProjectName);
        }
        GetProject().Setup(ProjectName,destinations,domains,eModesStart,eModesEnd,hash,se,users,true,false,new Vector(),new Hashtable());
    }
    
    /**
     * newProject is captured before an instance is created, so the conversion flag passed to Setup
     * is true for a brand-new project or when covert is requested. The name is recorded as last
     * project before Setup.
     */
    public static void SetNewProject(AbstractList destinations, AbstractList domains, AbstractList eModesStart, AbstractList eModesEnd, AbstractList hash, AbstractList se, String ProjectName, HashMap users, boolean covert, Vector gapsp, Hashtable gaps) {
        boolean newProject = currentProject == null;
        if(newProject && currentProject==null)
        {
        	currentProject=Project.GetInstance(ProjectName);
        }
        AbstractApplication.GetApplicationStorage().setLastProject(ProjectName);
        GetProject().Setup(ProjectName,destinations,domains,eModesStart,eModesEnd,hash,se,users,newProject || covert, gapsp, gaps);
    }
    
    public static boolean UpdateProject(ArrayList se, ArrayList domains, ArrayList add, boolean affectGraphs, boolean ui) {
        return GetProject().Update(se,domains,add,affectGraphs,ui);
    }
    
    public static boolean ShowUI(){
    	return uiEnabled;
    }
    
    /**
     * Looks up stored settings for an engine id first; when there are none, it builds defaults
     * from the registry name. Assumes the registry knows the id, since the engine object is used
     * without a null check.
     */
    public static SearchEngineInfo GetSearchEngine(int id) {
        SearchEngineInfo seInfo = null;
        SEResultSet results = GetStorage().getSearchEngineResults();
        if (results != null) {
            seInfo = (SearchEngineInfo) results.GetValue(IntegerUtils.convert(id));
        }
        
        // Yahoo and Alexa engines use their own constructor
        if (seInfo == null) {
            String name = SearchEngineRegistry.getInstance().getEngineName(id);
            ISearchEngine searchEngine = SearchEngineRegistry.getInstance().getEngine(id);
            // The match is on the engine's display name, so the explicit page settings apply only
            // when GetName returns exactly one of these two strings.
            if (searchEngine.GetName().equals("Yahoo Engines") || searchEngine.GetName().equals("Alexa")) {
                seInfo = new SearchEngineInfo(id, name, 10, false, true, 25, 30, false, 5, 100, -1);
            } else {
                seInfo = new SearchEngineInfo(name);
            }
        }

        return seInfo;
    }
    
    /**
     * Three outcomes: no stored page table gives 10, a table without this id gives the engine
     * default, and a stored entry gives its own value.
     */
    public static int GetSearchEngineResultsPerPage(int id) {
        SEResultSet seResults = GetStorage().getSearchEnginePageResults();
        if (seResults == null) {
            return 10;
        }
        
        SearchEngineInfo info = (SearchEngineInfo) seResults.GetValue(IntegerUtils.convert(id));
        return info == null ? GetDefaultSearchEngineResultsPerPage(id) : info.GetResultsPerPage();
    }
    
    /**
     * The id is turned back into a name and the engine fetched by name; engines that expose page
     * options use the first option as default, all others 10.
     */
    public static int GetDefaultSearchEngineResultsPerPage(int id) {
        SearchEngineRegistry reg = SearchEngineRegistry.getInstance();
        String engineName = reg.getEngineName(id);
        ISearchEngine se = reg.getEngineByName(engineName);
        if (se instanceof ISearchEngine3) {
            ISearchEngine3 se3 = (ISearchEngine3) se;
            return se3.GetPageOptions(engineName)[0];
        }
        
        return 10;
    }
    
    /**
     * Ids are String.hashCode of the engine name, so the same name always maps to the same id
     * across runs; the value can be negative.
     */
    public static int GetSearchEngineID(String engineName) {
        return engineName.hashCode();
    }
    
    /**
     * Runs only after Init started: sets up the data folder under the key for the current mode,
     * then registers the refresher, table and index schema builders that storage needs before it
     * is opened.
     */
    private void initData() {
        if (!initStarted) {
            return;
        }
        initDataFolder( GetDataFolderPref() );
        ProjectRefresher.register(com.evdevel.awebrank.db.schema.RefresherSchema.build(Application.APP_ID));
        ProjectStorage.setTableBuilder(com.evdevel.awebrank.db.schema.TableSchema.build(Application.APP_ID));
        PreferenceStorage.setIndexBuilder(com.evdevel.awebrank.db.schema.IndexSchema.build(Application.APP_ID));
    }
    
    /**
     * Order matters: argument parsing may switch off the UI, UI defaults need that result,
     * initData needs the working folder, and the license check needs the folder and storage.
     * Returns false only when arguments were rejected.
     */
    public boolean Init(String[] args) {
        initStarted = true;
        
        // parseArguments returns false for -help or a flag missing its value; startup stops
        // without touching the data folder.
        if(!parseArguments(args)){
            return false;
        }
        
        // Registers a class resource so later JarLocator calls can find the program's own jar.
        JarLocator.register("com/evdevel/awebrank/AdvancedWebRanking.class");

        GetWorkingFolder();

        if (ShowUI()) {
            initUiDefaults();
        }
        initData();
        SetApplicationFolder();

        if (noOldDataFolder) {
            Log(Level.INFO, "No old data folder!");
        }

        // Tracks whether this method opened storage, so the finally block closes only storage it
        // opened itself and leaves an already open one alone.
        boolean openedStorage = false;
        try {
            if(GetApplicationStorage()==null) {
                GetApplicationStorage(true);
                openedStorage = true;
            }

            // Any exception from the license check is only logged; startup still reports success.
            FeatureFlags.checkLicense();
            
            // In IDE mode a debug connection to the local host is made with the argument 10.
            if (IsInIDEMode()) {
                com.evdevel.debug.DebugConnector.connect(com.evdevel.ServerSessionHelper.getHostName(),
                    10);
            }
        } catch (Exception e) {
            Log(Level.INFO, "CheckLicense error: " + e, e);
        } finally {
            if (openedStorage) {
                CloseApplicationStorage();
            }
        }
        Log(Level.CONFIG, "started");
        return true;
    }
    
    /**
     * Resolves the data folder, makes sure it exists, points the refresher at the data subfolder
     * and then sets up the logger. Logging comes last because its start message includes the
     * engine jar version found by JarLocator.
     */
    public void SetApplicationFolder() {
        SetApplicationFolder(null, false);
        ensureUserDataFolder();
        
        ProjectRefresher.setFolder("data");
        logger = Logger.getLogger("com.evdevel", loggerName());
        SetUpLogger(false, false);
        logger.log(Level.INFO, "Application start (version " + GetVersionWithPatch() +
                " SEVersion:" + JarLocator.locate(
                    getClass().getClassLoader(), SE_JAR_NEW_NAME, SE_JAR_NAME) + ")");
    }
    
    /**
     * Uses the English language code, so the logger name is the same under every locale.
     */
    private static String loggerName() {
        return Application.class.getName() + "_" + Locale.ENGLISH.getLanguage();
    }
    
    /**
     * When the folder still does not exist, DataFolderInitializer chooses one using the
     * mode-specific key and the default folder name.
     */
    private void ensureUserDataFolder() {
        File folder = new File(GetApplicationFolder());
        if (!FileUtil.exists(folder)) {
            Preferences prefs = Preferences.userNodeForPackage(Application.class);
            AbstractApplication.DataFolderInitializer initializer =
                new AbstractApplication.DataFolderInitializer(prefs, GetDataFolderPref(),
                    DEFAULT_USER_DATA_FOLDER);
            initializer.initialize();
        }
    }
    
    /**
     * Each import step has its own try, so a failure in one is logged and the rest still run. An
     * unnamed project instance becomes current before the steps that follow.
     */
    private void importOldData() {           
        try { importOldPreferences(); } catch (Exception e) {
            Log(Level.INFO, "Failed to old application preferences!", e);
        }
        
        currentProject = Project.GetInstance(null);
        
        try { importAddressBooks(); } catch (Exception e) {
         Log(Level.INFO, "Failed to import the old address book!", e);
        }
        try { importHeadersFooters(); } catch (Exception e) {
            Log(Level.INFO, "Failed to import the old header and footer information!", e);
        }
        try { importUpdateLists(); } catch (Exception e) {
            Log(Level.INFO, "Failed to import the old multiple update lists!", e);
        }
        try { importSearchEnginePages(); } catch (Exception e) {
            Log(Level.INFO, "Failed to import the old search engine results per page options!", e);
        }
    }
    
    /**
     * Only MODE_EXECUTE has a template: commandArgument names it and a negative type means none
     * was found, giving null. Windows builds the newer task class, other systems the older one,
     * both over the same storage.
     */
    private ScheduledTask getSchedulerTemplate() {
        ScheduledTask template = null;
        if (commandMode == MODE_EXECUTE) {
            int type = GetStorage().getTemplateType(commandArgument), day;
            day = GetStorage().getTemplateDay(commandArgument);
            int dontUsePause = GetStorage().getTemplateInterval(commandArgument);
            if (type >= 0) {
                if (DisplayUtil.isWindows()) {
                    template = new SchedulerTaskNew(type,
                            dontUsePause, commandArgument,
                            day, GetApplicationStorage());
                } else {
                    template = new SchedulerTaskOld(type,
                            dontUsePause, commandArgument,
                            day, GetApplicationStorage());
                }
            }
        }
        return template;
    }
    
    /**
     * Exits with -4 when commandArgument is null or no stored project has that name; the message
     * also goes to the event log.
     */
    private void checkProjectExists() {
        int projectId = -1;
        if (commandArgument != null) {
            projectId = GetStorage().getProjects((ProjectFilter) null).GetIdForProjectName(commandArgument);
        }
        
        if (projectId < 0) {
            Log(Level.INFO, "The project " + commandArgument + " does no longer exist");
            LogReader.getInstance().log(2, 2, Messages.get(
                        GetResourceBundle(),
                        "project.no.longer.exists", commandArgument));
            Exit(-4);
        }        
    }
    
    /**
     * licenseParams[0] is read as a number. A negative value means invalid: a dialog with the UI,
     * exit -7 without it. A positive value with expired maintenance revalidates the stored key and
     * saves it. A non-numeric value changes nothing.
     */
    private void checkLicense() {
        if (licenseParams == null || licenseParams[0] == null) {
            return;
        }

        try {
            int seInfo = Integer.parseInt(licenseParams[0]);
            if (seInfo < 0) {
                String message = Messages.get(resourceBundle,
                        "invalid.license.ses");
                if (ShowUI()) {
                    new InvalidLicenseDialog(
                            "http://www.seotool.example/purchase.html",
                            "http://www.seotool.example/testimonials.html",
                            "http://www.seotool.example/licenses.html",
                            "http://www.seotool.example/faqs.html",
                            "http://www.seotool.example/contact.html") {

                        // After a successful registration an update check runs so the engine jar
                        // matching the new license can be fetched.
                        @Override
                        protected boolean Register() {
                            RegisterDialog register = new RegisterDialog(null, false);
                            boolean isRegistered = register.register();
                            if (isRegistered) {
                                // try to upgrade SE
                                Application.this.checkForUpdates(false, Application.UPDATE_CHECK_URL);
                            }
                            
                            return isRegistered;
                        }
                    }.setVisible(true);
                } else {
                    Log(Level.SEVERE, message);
                    Exit(-7);
                }
            } else if (seInfo > 0 && FeatureFlags.isMaintenanceExpired()) {
                String noticeOnly = FeatureFlags.getLicenseKey().trim();
                FeatureFlags.validateLicense(noticeOnly, noticeOnly,
                    GetDefaultProxySettings());
                FeatureFlags.saveLicense();
            }
        } catch (NumberFormatException e) {
            // swallow
        }
    }
    
    @Override
    protected String getUpdateLockFileName() {
        return "awrupdate.lock";
    }

    /**
     * Copies either engine jar from the working folder into the jar folder only when it is missing
     * there, then returns that folder. Any exception during the copies makes the working folder
     * the answer.
     */
    @Override
    public String BuildSEJarPath() {
        String jarPath = null;

        try {
            String appDir = GetAppJarFolder();
            String jarName = appDir + File.separator + SE_JAR_NEW_NAME;
            String oldJarName = appDir + File.separator + SE_JAR_NAME;
            String baseJarName = GetWorkingFolder() + File.separator
                    + SE_JAR_NEW_NAME;
            String baseOldJarName = GetWorkingFolder() + File.separator
                    + SE_JAR_NAME;

            File jar = new File(jarName);
            File oldJar = new File(oldJarName);
            File baseJar = new File(baseJarName);
            File baseOldJar = new File(baseOldJarName);

            if (!jar.exists()) {
                FileUtil.copy(baseJar, jar);
            }

            if (!oldJar.exists()) {
                FileUtil.copy(baseOldJar, oldJar);
            }

            jarPath = appDir;
        } catch (Exception e) {
            Log(Level.INFO, "Cannot set the search engine jar folder to user home.", e);
            jarPath = GetWorkingFolder();
        }

        return jarPath;
    }
    
    /**
     * Main sequence after Init. Headless modes return early from inside the try, but the finally
     * block still waits for running updates and then exits, so a headless process always ends with
     * Exit(0) unless a step exited earlier with its own code.
     */
    @Override
    public void run() {
        try {
            prepareRun();
           
            if (ShowUI()) {
                // add shutdown hook to clean up
                Runtime.getRuntime().addShutdownHook(new ShutdownHook());
                UpdateSchedulerTasksPaths();
            }
            
            // The trial flag is passed through so the update check can act differently for trial
            // licenses.
            checkSearchEngineUpdate(SE_JAR_NAME, SE_JAR_NEW_NAME,
                SE_JAR_URL, SE_JAR_TMP_NAME, UPDATE_CHECK_URL, UPDATE_INFO_URL,
                FeatureFlags.isTrial(), true);
            
            checkLicense();

            GetStorage().getSearchEngineResults();
            
            // Import has to follow the license and engine checks because importSearchEnginePages
            // reads the engine registry.
            if (GetImportFromOldToNew()) {
                importOldData();
            }

            // Computed before the switch so MODE_EXECUTE knows whether its template exists.
            schedulerTemplate = getSchedulerTemplate();

            // Update and backup only verify the project here and fall through to the shared
            // loading below; update-list and execute modes do all their work inside the switch and
            // return.
            switch (commandMode) {

                case MODE_UPDATE:
                case MODE_BACKUP:
                    checkProjectExists();
                    break;
                case MODE_UPDATE_LIST:
                    runUpdateList(commandArgument);
                    return;
                case MODE_EXECUTE:
                    if (schedulerTemplate != null) {
                        runTemplateWithLock(null, schedulerTemplate);
                        return;
                    } else {
                        Log(Level.INFO, "The template " + commandArgument
                                + " does no longer exist");
                        // A missing template is logged as a finished scheduler run with an error,
                        // then the process exits with -3.
                        LogReader.forProject(null).log(2, 3, Messages.get(
                                        GetResourceBundle(),
                                        "events.mps.scheduler.done",
                                        commandArgument,
                                        Messages.get(GetResourceBundle(),
                                                "logger.mps.template.not.exist")));
                        Exit(-3);
                        return;
                    }
                default:
                    break;
            }

            // firstRun is shared and can change later, so its value at this point is kept for the
            // checks below.
            final boolean firstRunCopy = firstRun;
          
            if (ShowUI()) {
                UserInterface.SetLogHandler();                
            }
            
            // The demo is unpacked on a first run or when resolveDataFolder flagged it, before a
            // project is chosen, so the chooser can list it.
            if (firstRunCopy || unzipDemo) {
                CheckAndUnpackDemo();
            }
            
            String project = null;

            // Project choice: with the UI and the chooser option on, a chooser appears only when
            // more than one project is stored; otherwise the last selected project is used.
            // Headless runs use the command argument.
            if (ShowUI()) {
                if (ApplicationOption.ChooseProjectAtStartup()) {
                    // Stored projects are reconciled with the folders on disk first, so the count
                    // below includes projects found only on disk.
                    ValidateProjects();
                    ApplicationStorage storage = GetApplicationStorage();
                    ProjectResultSet projectResultSet = storage.getProjects((ProjectFilter) null);
                    Collection projectCollection = projectResultSet.GetProjectsNames();
                    int size = projectCollection.size();
                    if (size > 1) {
                        try {
                            ProjectManagerListener pm = null;
                            if (FeatureFlags.isServerMode()) {
                                pm = new ServerProjectChooser(null, null);
                            }
                            else {
                                 pm = new ProjectChooser(UserInterface.mainWindow, true);
                            }

                            Splash.HideSplash();
                            pm.Show();
                            
                            // Closed: save preferences, quit and exit 0. Canceled: exit 0.
                            // Create-new: project stays null, so the new-project wizard below
                            // runs. Anything else opens the chosen project.
                            if (pm.WasClosed()) {
                                Splash.SetVisible(false);
                                // close the application here
                                SavePrefs();
                                Quit();
                                Exit(0);
                            } else if (pm.WasCanceled()) {
                                Exit(0);
                            } else if (!pm.CreateNewProject()) {
                                // continue and open the selected project
                                project = pm.GetSelectedProjectName();
                                Splash.SetVisible(true);
                            }                            
                        } catch (ConfigurationException e) {
                            Log(Level.INFO, "Could not display the project manager", e);
                            Splash.SetVisible(false);
                            HandleServerConnectionFailed(true);
                            // can't do much in this case, just start
                            // normally
                            project = GetApplicationStorage().getLastSelectedProject();
                        }
                    } else {
                        project = GetApplicationStorage().getLastSelectedProject();
                    }
                } else {
                    project = GetApplicationStorage().getLastSelectedProject();
                }
            } else {
                project = commandArgument;
            }

            try {
                // With no project, the wizard runs. If it leaves no last project the process exits
                // 0; return code 1 returns without loading, otherwise the newly recorded project
                // is loaded.
                if (project == null) {
                    int retCode = UserInterface.ShowNewProjectStepByStep();
                    project = GetApplicationStorage().getLastSelectedProject();
                    if (project == null) {
                        Exit(0);
                    } else if (retCode == 1) {
                        return;
                    }
                }
                
                loadProject(project);
                
                // Only on a first run, for the loaded project named news, is context help attached
                // to its report settings.
                if (firstRunCopy && project.equals("news") && GetProject().IsLoaded()) {
                    ReportSettings.setContextHelp(GetProject());
                }
                
                // Headless runs the command now; with the UI, afterInit runs only on later
                // launches and the main window opens through UiStartup.
                if (!ShowUI()) {
                    runCommand(project, schedulerTemplate);
                } else {
                    if (!firstRunCopy) {
                        afterInit();
                    }
                    new UiStartup().start();
                }
            } catch (ConfigurationException e) {
                Log(Level.INFO, "Could not load project : ", e);                
                int eventCode = 4;
                String desc = "event.app.error";
                
                if (commandArgument != null) {
                    project = commandArgument;
                    eventCode = 2;
                    desc = "scheduler.update.error";
                }
                
                LogReader lg = LogReader.forProject(project);

                ResourceBundle bundle = GetResourceBundle();
                lg.log(2, eventCode, Messages.get(bundle, desc, Messages.get(
                        bundle, "project.inexistent", project), project));
            }

            // Started last and only with the UI, so the version check begins after the window was
            // requested.
            if (ShowUI()) {
                new UpdateChecker().start();
            }
        } catch (Throwable t) {
            Log(Level.SEVERE,
                    Messages.get(GetResourceBundle(), "unknown.exception"), t);
            LogReader.getInstance().log(
                    2,
                    4,
                    Messages.get(GetResourceBundle(), "event.app.error", t.getMessage()
                            + " : " + t + " : " + stackTraceToString(t)));
        } finally {
            if (!ShowUI()) {
                // Polls once per second until neither the current project nor any other project is
                // updating; only then is the event log closed and the process exited.
                while ((currentProject!=null && currentProject.IsInstanceUpdateRunning())
                        || Project.isAnyUpdateRunning()) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                        // ignore
                    }
                }

                // this is the end
                LogReader.getInstance().close();
                Exit(0);
            }
        }
    }
    
    /**
     * A passed template is day-checked, which may exit the process; without one, the update
     * template for commandArgument is looked up. The template is attached before gathering starts,
     * and a project is loaded first when none is current.
     */
    public void UpdateCommand(String projectName,
            ScheduledTask template) {
        if (template != null) {
            checkTemplateDay(template);
        } else {
            template = getTemplate(0);
        }
        
        if (currentProject != null) {
            GetProject().SetUpdateSchedulerTemplate(template);
            GetProject().StartGathering(0);
        } else {
            try {
                loadProject(projectName);
            } catch (ConfigurationException e) {
                // A failed load is logged under the project's own name and stops the command
                // without gathering.
                LogReader lg = LogReader.forProject(projectName);
                lg.setCategory(2);
                lg.log(2, "Project could not be loaded : " + e.getMessage());
                return;
            }
            
            GetProject().SetUpdateSchedulerTemplate(template);
            GetProject().StartGathering(0);
        }
    }
    
    /**
     * Runs the reminder check off the calling thread through a BackgroundTask.
     */
    public static void TryStartRemainders(final Project project) {
        new BackgroundTask() {
            
            @Override
            public void run() {
                TryStartRemaindersUI(project);
            }
            
        }.start();
    }
    
    /**
     * Stops without the UI, without a project, or while any update runs. The per-project key holds
     * the Julian day when reminders were last offered, so they appear at most once per day unless
     * CheckNoteRemainderStatus resets it.
     */
    public static void TryStartRemaindersUI(final Project project) {
        if (!ShowUI()) {
            return;
        }
        if (project == null || Project.isAnyUpdateRunning()) {
            return;
        }
        int today = new JulianDay().GetJulianDay();
        final String reminderKey = DISPLAY_REMINDERS_AT_STARTUP_KEY + project.getProjectName();
        if (GetStorage().getInt(reminderKey, -1) == today) {
            return;
        }
        // Only notes for today are fetched; an empty or null result ends the check without
        // recording the day.
        final ArrayList notes = project.GetUserNotesFor(today, -1, -1, -1);
        if (notes == null || notes.size() == 0) {
            return;
        }
        // Sorted with the project's default note order, so notes appear in that order.
        Collections.sort(notes, project.GetUserNotesDefaultComparator());
        Runnable r = new Runnable() {
          
            public void run() {
                boolean first = true;
                for (Iterator it = notes.iterator(); it.hasNext(); ) {
                    NoteRecord record = (NoteRecord) it.next();
                    int priority = record.getPriority();
                    // Only notes with priority -1 or 1 are shown; others are skipped without
                    // counting as the first note.
                    if (priority != -1 && priority != 1) {
                        continue;
                    }
                    if (first) {
                        // The day is stored before the question, so answering No still suppresses
                        // reminders until tomorrow; the question is asked only once, before the
                        // first qualifying note.
                        GetStorage().set(reminderKey, today);
                        if (JOptionPane.showConfirmDialog(UserInterface.getMainFrame(),
                            Messages.get(resourceBundle, "display.notes.at.startup"), "Info",
                                JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
                            return;
                        }
                        first = false;
                    }
                    NotesDialog.EditUserNote(project, record);
                }
            }
        };

        // Dialogs must run on the Swing event thread: run inline when already there, otherwise
        // queue it.
        if (EventQueue.isDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }
    
    /**
     * Returns true, and clears the shown-today marker so reminders can reappear, in three cases:
     * an unlinked note for today with priority -1 or 1 and status -1; a linked note with status 0
     * for today whose parent falls on another day and with priority -1 or 1; a linked note with
     * status 1 for today when it is the only note today.
     */
    public static boolean CheckNoteRemainderStatus(Project project, NoteRecord record) {
        if (project == null || record == null) {
            return false;
        }
        int today = new JulianDay().GetJulianDay();
        int priority = record.getPriority();
        int parentId = record.getLinkedId();
        int forDay = record.getDay();
        
        if (parentId == -1) {
            if (forDay == today && (priority == -1 
                    || priority == 1)) {
                if (record.getStatus() == -1) {
                    GetStorage().set(DISPLAY_REMINDERS_AT_STARTUP_KEY + project.getProjectName(), -1);
                    return true;
                }
            }
        } else {
            int status = record.getStatus();
            if (status == 0 && forDay == today) {
                NoteRecord note = project.GetNoteRecord(parentId);
                if (note != null && note.getDay() != today 
                        && (priority == -1 || priority == 1)) {
                    GetStorage().set(DISPLAY_REMINDERS_AT_STARTUP_KEY + project.getProjectName(), -1);
                    return true;
                }
            } else if (status == 1 && forDay == today) {
                ArrayList datarecords = project.GetUserNotesFor(today);
                if (datarecords.size() == 1) {
                    GetStorage().set(DISPLAY_REMINDERS_AT_STARTUP_KEY + project.getProjectName(), -1);
                    return true;
                }
            }
        }
        
        return false;
    }
    
    private void afterInit() {
    }
    
    /**
     * Needs a resolved data folder. awrdemo.zip from the working folder (or the current directory)
     * is unzipped into the data folder, then kwanalysis.zip into the keyword-analysis folder. A
     * missing demo archive also skips the second archive; unzip failures are only logged at FINE.
     */
    @Override
    public void CheckAndUnpackDemo(){
        if(applicationFolder==null){
            return;
        }
        
        File dataFolder = new File(applicationFolder + File.separator + "data");
        String path = workingFolder!=null ? workingFolder : new File(".").getAbsolutePath();
        String demoPath = path + File.separator + DEMO_ZIP_NAME;
        File demo = new File(demoPath);
        
        if (!demo.exists()) {
            return;
        }
        
        try{
            FileUtil.unzip(demoPath, dataFolder.getPath());
        } catch (Exception e) {
            Log(Level.FINE, "Could not unzip demo.zip", e);
        }
        
        String kwzip = (workingFolder != null ? workingFolder
            : new File(".").getAbsolutePath())
            + "/kwanalysis.zip";
        File kwanalysis = new File(kwzip);
        String kwdataFolder = GetKeywordAnalysisDataFolder();
        if (!kwanalysis.exists()) {
            return;
        }
        try {
            FileUtil.unzip(kwzip, kwdataFolder);
        } catch (Exception e) {
            Log(Level.FINE, "Could not unzip kwanalysis.zip", e);
        }
    }
    
    /**
     * Storage is always created as PreferenceStorage here, so this cast gives access to its
     * specific getters.
     */
    public static PreferenceStorage GetStorage() {
        return (PreferenceStorage) GetApplicationStorage();
    }
    
    /**
     * Picks at most one message: maintenance expired (which may be hidden for 10 days), else a
     * remaining-days warning within 30 days, else one within 2 days. Each remaining-days warning
     * sets a Preferences flag, so it appears once per flag rather than on every launch.
     */
    public static void ShowMaintanaceExpired(AbstractApplication appInstance) {
        String message = null;
        boolean showAgain = false;
        
        if (FeatureFlags.isMaintenanceExpired()) {
            Date expiration = new JulianDay(FeatureFlags.getMaintenanceEndDay()).GetGregorianDate();
            String dateStr = AbstractApplication.GetDateFormatter().format(expiration);
            message = Messages.get(resourceBundle, "license.expired", dateStr);
            showAgain = true;
        } else {
            Preferences prefs = Preferences.userNodeForPackage(Application.class);
            boolean oneDayFlag = prefs.getBoolean("OneDayProtection", false);
            boolean oneMonthFlag = prefs.getBoolean("OneMonthProtection", false);        
            boolean savePref = false;
            
            if (!oneMonthFlag && FeatureFlags.expiresWithin(30)) {                
               message = Messages.get(resourceBundle, "license.remaining.days", 
                    IntegerUtils.convert(FeatureFlags.getRemainingDays()));
               savePref = true;
               oneMonthFlag = true;
               prefs.putBoolean("OneMonthProtection", oneMonthFlag);
            }

            // !savePref lets the 30-day warning win when both ranges apply; the 2-day flag is then
            // left unset and can trigger on a later launch.
            if (!oneDayFlag && FeatureFlags.expiresWithin(2) && !savePref) {
               message = Messages.get(resourceBundle, "license.remaining.days", 
                    IntegerUtils.convert(FeatureFlags.getRemainingDays()));
               oneDayFlag = true;
               savePref = true;
               prefs.putBoolean("OneDayProtection", oneDayFlag);
            }
        }
        
        if (message == null) {
            return;
        }
        
        int today = new JulianDay().GetJulianDay();
        PreferenceStorage storage = GetStorage();
        int stopDate = storage.getInt(MAINTENANCE_EXPIRED_DATE_KEY, 0);
        // Hidden while the stored day is today or later: with today J and stored J+10 the dialog
        // stays hidden through J+10 and returns on J+11.
        if (stopDate != 0 && stopDate >= today) {
            return;
        }
        
        MaintenanceExpired dlg = new MaintenanceExpired(appInstance, FeatureFlags.isTrial(),
                "Advanced Web Ranking", "http://www.seotool.example/maintenance-plans.html",
                    LicenseEndedDialog.GetMantenanceURL(), "http://www.seotool.example/whyrenew.html",
                        message, showAgain);
        
        dlg.ShowDialog();

        // don't show again in the next 10 days
        if (dlg.GetShowAgainIn10Days() && showAgain) {
            storage.set(MAINTENANCE_EXPIRED_DATE_KEY, today + 10);
        }
    }

    /**
     * Templates with repeat type 3 may run only on their start day; every other type may run on or
     * after it. Outside those days the process exits 0 without running.
     */
    private void checkTemplateDay(ScheduledTask template) {
        if (template == null) {
            return;
        }
        JulianDay now = new JulianDay();
        
        if (template.getRepeatType() != 3) {
            if (now.GetJulianDay() < template.getStartDay()) {
                Exit(0);
            }
        } else {
            if (now.GetJulianDay() != template.getStartDay()) {
                Exit(0);
            }
        }
    }
    
    /**
     * commandId 2 finds the template by list name; any other id first resolves commandArgument to
     * a project id and finds the template for that project and command. A template that is not
     * loaded is returned without the day check; a loaded one gets the same day rules as
     * checkTemplateDay.
     */
    private ScheduledTask getTemplate(int commandId) {
        int type = -1;
        int projectId = -1;
        
        if (commandId != 2) {
            projectId = GetStorage().getProjects((ProjectFilter) null).GetIdForProjectName(commandArgument);
            type = GetStorage().getTemplateId(projectId, commandId);
        } else { // report list update
            type = GetStorage().getTemplateIdByName(commandArgument);
        }
        
        ScheduledTask template = null;
        if (type >= 0) {
            if (DisplayUtil.isWindows()) {
                template = new SchedulerTaskNew(type, projectId, commandArgument, commandId, GetApplicationStorage());
            } else {
                template = new SchedulerTaskOld(type, projectId, commandArgument, commandId, GetApplicationStorage());
            }
        }
        
        if (template != null && !template.isLoaded()) {
            return template;
        } 
        
        if (template != null) {
            JulianDay now = new JulianDay();
            if (template.getRepeatType() != 3) {
                if (now.GetJulianDay() < template.getStartDay()) {
                    Exit(0);
                }
            } else {
                if (now.GetJulianDay() != template.getStartDay()) {
                    Exit(0);
                }
            }            
        }
        return template;
    }
    
    /**
     * Runs the update list named arg: a missing template is logged and exits -5. Otherwise the
     * projects of its list are updated one after another with its time gap, and completion is
     * logged under the list template name.
     */
    private void runUpdateList(String arg) {
        ScheduledTask template = getTemplate(2);
        
        ResourceBundle bundle = GetResourceBundle();
        if (template == null) {
            Log(Level.INFO, "template does not exist");
            String message = Messages.get(bundle,
                "events.mps.scheduler.done", arg, Messages.get(bundle, "logger.mps.template.not.exist"));
            LogReader.forProject(null).log(2, 3, message);
            Exit(-5);
            return;
        }
        
        ArrayList projects = getProjectNamesForList(template.getListId());
        
        int gap = template.getTimeGap();
        currentTemplateName = arg;
        
        // The event logger is set up before the run so each project's entries are tagged with this
        // list, category 3 and template.
        LogReader lg = LogReader.forProject(null);
        lg.setTarget((String) null);
        lg.setCategory(3);
        lg.setName(arg);
        lg.setTemplate(template);
        
        runUpdateListProjects(projects, gap);
        
        lg.log(0, 3, Messages.get(bundle,
            "event.mps.done", currentTemplateName));
    }
    
    /**
     * List id -1 means every project the storage knows about, copied so the caller can change the
     * result; any other id reads the named list, and a list without projects yields an empty
     * result.
     */
    private ArrayList getProjectNamesForList(int listId) {
        ArrayList projectsList = storage.getProjectNames();
        
        ArrayList projectNames = new ArrayList();
        
        if (listId == -1) {
            if (projectsList != null) {
                projectNames.addAll(projectsList);
            }
            return projectNames;
        }

        ProjectList list = GetApplicationStorage().getProjectList(listId);
      
        ArrayList elements = list.GetProjects();
        if (elements == null) {
            return projectNames;
        }
        
        for (Iterator it = elements.iterator(); it.hasNext();) {
            ProjectListElement elem = (ProjectListElement) it.next();
            projectNames.add(elem.GetProjectInformation().GetProjectName());
        }
       
        return projectNames;
    }
    
    /**
     * Updates projects strictly one after another: each is bound by name, skipped if it does not
     * load, gathered, then polled each second until done.
     */
    private void runUpdateListProjects(ArrayList projects, int gap) {
        
        for (Iterator it = projects.iterator(); it.hasNext(); ) {
            String name = (String)it.next();
            Project project = Project.GetInstance(name);
            project.SetProjectName(name, false, false, false, false);
            
            if (!project.IsLoaded()) {
                continue;
            }
            
            project.StartGathering(0);
            
            int update_count = 0;
            
            while (project.IsInstanceUpdateRunning()) { 
                update_count++;
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    // swallow
                }
            }
            
            // No pause after the last project and none when the wait loop never looped.
            if (!it.hasNext()) { // no pause after the last project
                continue;                
            }
            
            if (update_count == 0) { // pause only if an update actually ran
                continue;
            }
            
            try {
                System.gc();
                // The gap is in minutes: gap*12 sleeps of 5 s. With gap 3 that is 36 sleeps, 180
                // s, and the pending project queue is processed after each sleep.
                int iterations = gap * 12;
                for (int i = 0; i < iterations; i++) {
                    Thread.sleep(5000);
                    ProjectQueue.processPending();
                }
            } catch (Exception e) {
            }
        }
    }
    
    public static String GetApplicationFolder() {
        return applicationFolder;
    }
        
    /**
     * An explicit folder saves and resets the open project first, stores the path under the key
     * for the current mode and returns true. Null resolves the folder from preferences.
     * trialModeChange sets the data-folder flag before either path.
     */
    public static boolean SetApplicationFolder(String folder, boolean trialModeChange) {
        if (trialModeChange) {
            setDataFolderFlag(true);
        }
        
        Preferences prefs = Preferences.userNodeForPackage(Application.class);
        if (folder != null) {
            // close down projects
            if (currentProject != null) {
                currentProject.SavePrefs();
                if (Project2.current() != null) {
                    Project2.reset();
                }
            }
            
            Application.applicationFolder = folder;
            prefs.put(GetDataFolderPref(), applicationFolder);
            needsFolderSetup = false;
            
            return true;
        }
        
        return resolveDataFolder();
    }
    
    /**
     * Both found flags are computed before any folder is created, so later checks see the state at
     * startup. A missing current folder with the UI is created; if that fails,
     * DataFolderInitializer picks one and resolution starts over. Headless runs without an
     * existing folder exit -6.
     */
    protected static boolean resolveDataFolder() {
        Preferences prefs = Preferences.userNodeForPackage(Application.class);
        boolean foundOldFolder = false;
        boolean foundOldDataDir = false;
        
        String currentApplicationFolder = prefs.get( GetDataFolderPref(),
                GetDefaultApplicationFolder( DEFAULT_USER_DATA_FOLDER ) );
        String oldDataDir = prefs.get(DATA_DIR_PREF_KEY, "");
        
        File oldDir = new File(oldDataDir);
        File currentDir = new File(currentApplicationFolder);
        
        if (currentApplicationFolder.length() > 0) {
            foundOldFolder = currentDir.exists();
        }
        
        if (oldDataDir.length() > 0) {
            foundOldDataDir = oldDir.exists();
        }
        
        if (!foundOldFolder && uiEnabled) {
            if (!currentDir.mkdirs()) {
                DataFolderInitializer initializer =
                    new DataFolderInitializer(prefs, GetDataFolderPref(),
                        DEFAULT_USER_DATA_FOLDER);
                initializer.initialize();
                return resolveDataFolder();
            }
            SetUnzipDemo();
            // A freshly created folder counts as a first run and asks for the demo to be unpacked.
            firstRun = true;
        }
        
        noOldDataFolder = !foundOldFolder && !foundOldDataDir;

        if (!foundOldFolder && !uiEnabled) {
            Exit(-6);
        }
            
        // The current folder was missing but the old DataDir folder exists: a new folder is set up
        // beside it, import is flagged, and false is returned so folder validation is skipped.
        if (!foundOldFolder && !noOldDataFolder) {
            if (!uiEnabled) {
                Exit(-6);
            }

            setDataFolderFrom(currentApplicationFolder, oldDir);
                
            importFromOldToNew = true;
            return false;
        }
        
        return validateFolder(GetDataFolderPref(), DEFAULT_USER_DATA_FOLDER); 
    }
    
    /**
     * An empty path falls back to the default. If it equals the old folder's absolute path, "1" is
     * appended, so a path ending in data becomes data1. The path is stored in preferences; a
     * missing folder is created and marks a first run with import.
     */
    private static void setDataFolderFrom(String specified, File dirRef) {
        if (specified.length() == 0) {
            specified = GetDefaultApplicationFolder(DEFAULT_USER_DATA_FOLDER);
        }
        
        File specifiedDir = new File(specified);
        
        applicationFolder = dirRef.getPath();
        
        if (dirRef.getAbsolutePath().equals(specifiedDir.getAbsolutePath()) ) {
            specifiedDir = new File(specifiedDir.getPath() + "1");
        }
        
        applicationFolder = specifiedDir.getPath();
        specifiedDir = new File(applicationFolder);
        Preferences prefs = Preferences.userNodeForPackage(Application.class);
        prefs.put(GetDataFolderPref(), specifiedDir.getPath());
        
        if (!specifiedDir.exists() || !specifiedDir.isDirectory()) {
            specifiedDir.mkdirs();
            firstRun = true;
            importFromOldToNew = true;
        }
    }
    
    /**
     * Returns when no old folder is recorded or it has no updatelists directory; each subdirectory
     * is imported as one list, and plain files are ignored.
     */
    private static void importUpdateLists() {
        if (GetOldApplicationFolder().length() == 0) {
            return;
        }
        
        String templatesFolder = GetOldApplicationFolder() + File.separator +
            "updatelists";
        File dir = new File(templatesFolder);

        if (!dir.exists() || !dir.isDirectory()) {
            return;
        }
        
        File[] files = dir.listFiles();
        
        for (int i = 0; i < files.length; i++) {
            File elem = files[i];
            if (elem.isDirectory()) {
                importUpdateList(elem.getName());
            }
        }
    }
    
    /**
     * Reads list.dat as properties: All (default 1) selects every project, keys starting with Prj
     * hold project names, TimeGap (default 0) is the pause. If the file fails to load, the error
     * is logged and those defaults apply, so the list covers all projects with no pause.
     */
    private static void importUpdateList(String updatelist) {
        if (updatelist == null) {
            return;
        }
        
        HashSet projectsList = new HashSet();
        
        boolean isAllProjects = false;
        int timeGap = 0;
        String pathToProject = GetOldApplicationFolder() + File.separator;
        String listDat = pathToProject + "updatelists" +
            File.separator + updatelist + File.separator +
                "list.dat";
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(listDat);
            Properties props = new Properties();
            props.load(fis);
            fis.close();
            
            Integer isAll = IntegerUtils.convert(props.getProperty("All", "1"));
            for (Iterator it = props.keySet().iterator(); it.hasNext();) {
                String key = (String) it.next();
                if (key.startsWith("Prj")) {
                    projectsList.add(props.getProperty(key, null));
                }
            }
            
            isAllProjects = isAll.intValue() == 1;
            timeGap = IntegerUtils.convert(props.getProperty("TimeGap", "0"));
        } catch (Exception e) {
            Log(Level.INFO, GetResourceBundle().getString(
                    "multi.cannot_load") + " " + updatelist, e);
        } finally {
            if (fis != null) {
                try { fis.close(); } catch (IOException ex) { 
                    // swallow 
                }
            }
        }
        
         // Each old list kept its schedule in its own Preferences node, named after the list
         // directory.
         Preferences listPrefs = Preferences.userNodeForPackage(Application.class).
                node("updatelists").node(updatelist);
        
          boolean enable = listPrefs.getBoolean(SCHEDULER_MULTI_ENABLE_KEY,
                                                    ENABLED_FLAG);

        int choice = listPrefs.getInt(SCHEDULE_MULTI_CHOICE_KEY, 0);

        int startDay = listPrefs.getInt(SCHEDULER_MULTI_START_DATE_KEY,
                                            JULIAN_START_DAY);

        int hour = listPrefs.getInt(SCHEDULER_MULTI_HOUR_KEY, DEFAULT_ZERO);

        int minute = listPrefs.getInt(SCHEDULER_MULTI_MINUTE_KEY,
                                          DEFAULT_ZERO);

        int daily = listPrefs.getInt(SCHEDULER_MULTI_DAILY_OPTION_KEY, 0);

        int everyXDays = listPrefs.getInt(SCHEDULER_MULTI_EVERY_X_DAYS_KEY,
                                          Application.DEFAULT_ONE);

        String days = listPrefs.get(SCHEDULER_MULTI_DAYS_KEY, DEFAULT_ONE_TEXT);

        String months = listPrefs.get(SCHEDULER_MULTI_MONTHS_KEY,
                                          DEFAULT_ONE_TEXT_ALT);

        int dayXOfMonth = listPrefs.getInt(SCHEDULER_MULTI_DAY_X_OF_MONTHS_KEY,
                                               Application.DEFAULT_ONE);
        
        ScheduledTask template = null;
        if (DisplayUtil.isWindows()) {
            template = new SchedulerTaskNew(-1, -1,
                        updatelist, 0, GetApplicationStorage());
        } else {
            template = new SchedulerTaskOld(-1, -1,
                        updatelist, 0, GetApplicationStorage());
        }
        // The schedule read from the old node is applied to a fresh template named after the list.
        template.configure(enable, choice, startDay, daily, everyXDays, hour, minute, days, months, dayXOfMonth);
        
        if (template.isLoaded()) {
            template.markReady(true);
        }
        // The all-projects choice is stored as project id -2. Otherwise a new stored project list
        // is built from the names that still exist, so unknown names are dropped, and its id is
        // used.
        if (isAllProjects) {
            template.setProjectId(-2);
        } else {
            ProjectResultSet prs = GetStorage().getProjects((ProjectFilter) null);
            HashSet elements = new HashSet();
            for (Iterator it = projectsList.iterator(); it.hasNext();) {
                ProjectInformation info = prs.GetProjectInfo(prs.GetIdForProjectName((String) it.next()));
                if (info != null) {
                    elements.add(new ProjectListElement(info));
                }
            }
            ProjectList list = new ProjectList(updatelist, -1, elements);
            GetStorage().set(list);
            template.setProjectId(list.GetId());
        }
        template.setTimeGap(timeGap);

        // Windows tasks are persisted with saveTo, other systems with writeTo, each matching the
        // task class created above.
        if (DisplayUtil.isWindows()) {
            template.saveTo(GetApplicationStorage());
        } else {
            template.writeTo(GetApplicationStorage());
        }
    }
    
    public static void SetUnzipDemo() {
        unzipDemo = true;
    }
    
    /**
     * Moves the old Preferences settings into storage. The copy helpers write only values that
     * differ from their defaults, so unchanged settings stay absent and keep the storage defaults.
     * Settings come from the root node, its logger, datagather and report children, the
     * UserInterface node and the Project node.
     */
    private static void importOldPreferences() {
        Preferences values = Preferences.userNodeForPackage(Application.class);

        copyBooleanPref(values, "UseProxy", null, false);
        copyStringPref(values, "ProxyServer", null, "");
        copyIntPref(values, "ProxyPort", null, 8080);
        copyBooleanPref(values, "UseProxyAuth", null, false);
        copyStringPref(values, "ProxyUser", null, "");
        copyStringPref(values, "ProxyPass", null, "");
        copyBooleanPref(values, "ProxyNtlm", null, false);
        copyIntPref(values, "ReportLegendPercent", null, 25);
        copyBooleanPref(values, "kUseLocale", null, true);
        copyBooleanPref(values, "kLastDateIsShort", null, true);
        copyBooleanPref(values, "kUseLocale", null, true);
        copyIntPref(values, "kShortSelectedIndex", null, 0);
        copyStringPref(values, "kDateDelim", null, "/");
        copyStringPref(values, "kLongSelectedIndex", null, "");
        copyStringPref(values, "kShortCustomFormat", null, "dd/MM/yy");
        copyStringPref(values, "kLongCustomFormat", null, "MMM d, yyyy");
        copyBooleanPref(values, "UseWordtrackerApi", null, true);
        copyStringPref(values, "WordtrackerKey", null, "");

        Preferences loggerprefs = values.node("logger");
        copyBooleanPref(loggerprefs, "ErrorType", null, false);
        copyBooleanPref(loggerprefs, "InfoType", null, false);
        copyBooleanPref(loggerprefs, "WarningType", null, false);
        copyBooleanPref(loggerprefs, "LogSendByEmail", null, false);
        copyStringPref(loggerprefs, "LoggerDestEmail", null, "");

        // One column width per logger column, so the copy follows the current column count.
        for (int i = 0; i < LoggerDialog.kColumnClass.length; i++) {
            copyIntPref(loggerprefs, "Logger.ColumnWidth" + i,
                null, 0);
        }

        copyIntPref(loggerprefs, "Logger.SortByColumn", null,
            LoggerDialog.kSortByColumnDefault);

        values = values.node("datagather");
        
        copyIntPref(values, "KeywordsNumber", null, 100);
        copyBooleanPref(values, "KeywordsSleepCheck", null, false);
        copyIntPref(values, "MaxConnex", null, 5);
        copyBooleanPref(values, "NiceToSEs", null, true);
        // The old depth counted pages of 10 results: depth 3 becomes 30. Without it the old
        // NumberOfResults (default 50) is used, and only a value other than 50 is stored.
        int searchDepth = values.getInt("SearchDepth", -1);        
        int result = searchDepth == -1 ? values.getInt("NumberOfResults", 50) : searchDepth * 10;        
        if (result != 50) {
            GetStorage().set("NumberOfResults", result);
        }
        copyIntPref(values, "PauseBetweenPages", null, 20);
        copyIntPref(values, "PauseBetweenPagesStart", null, 15);
        copyIntPref(values, "Retry", null, 3);
        copyIntPref(values, "SearchEngineFailedNumber", null, 3);
        copyIntPref(values, "SearchEngineWaitTime", null, 15);
        copyIntPref(values, "SleepMin", null, 5);
        copyBooleanPref(values, "UseGoogleApi", null, false);
        copyStringPref(values, "UseGoogleApiKey", null, "");
        copyBooleanPref(values, "UseYahooApi", null, false);
        copyStringPref(values, "UseYahooApiKey", null, "");        
        copyBooleanPref(values, "UseSearchEnginesWaiting", null, false);

        values = Preferences.userNodeForPackage(Application.class).node(
                "report");
        copyStringPref(values, "SMTPSender", null, "");
        copyStringPref(values, "SMTPServer", null, "");
        copyIntPref(values, "SMTPPort", null, 25);
        copyStringPref(values, "CSVSeparator", null, ",");
        copyIntPref(values, "CharactersPerInch", null, 10);

        for (int i = 0; i < ReportPreferences.colorKeys.length; i++) {
            copyBooleanPref(values, ReportPreferences.colorKeys[i], null,
                    ReportPreferences.colorDefault);
        }

        for (int i = 0; i < ReportPreferences.fontKeys.length; i++) {
            copyBooleanPref(values, ReportPreferences.fontKeys[i], null,
                    ReportPreferences.fontDefault);
        }

        for (int i = 0; i < ReportPreferences.lineKeys.length; i++) {
            copyBooleanPref(values, ReportPreferences.lineKeys[i], null,
                    ReportPreferences.lineDefaults[i]);
        }

        for (int i = 0; i < CustomizeGlobalDialog.kColumnName.length; i++) {
            copyIntPref(values, "CustomizePrefsTable.ColumnWidth" + i,
                null, CustomizeGlobalDialog.kDefaultColumnWidth[i]);
        }

        copyBooleanPref(values, "EmailTextInBody", null, false);
        copyBooleanPref(values, "GetImagesFromWeb", null, false);
        copyStringPref(values, "GetImagesFromWebPath", null, "");
        copyBooleanPref(values, "HTMLIndex", null, true);
        copyStringPref(values, "LastSavePath", null, "");
        copyIntPref(values, "LinesPerInch", null, 6);
        copyBooleanPref(values, "NoEmptyCharts", null, false);
        copyIntPref(values, "OverviewHtmlColumnNumber", null, 10);
        copyBooleanPref(values, "OverviewLimitHtmlColumnNumber", null, true);
        copyIntPref(values, "PageSetupReportType", null, 0);
        copyIntPref(values, "PdfSesVertical", null, 2);
        copyIntPref(values, "PdfSesVerticalNumber", null, 8);
        copyIntPref(values, "AlternateColorR", null,
                ReportColors.defaultAlternateColor.getRed());
        copyIntPref(values, "AlternateColorG", null,
                ReportColors.defaultAlternateColor.getGreen());
        copyIntPref(values, "AlternateColorB", null,
                ReportColors.defaultAlternateColor.getBlue());
        copyIntPref(values, "ReportAlternateColorR", null,
                ReportColors.defaultAlternateColor.getRed());
        copyIntPref(values, "ReportAlternateColorG", null,
                ReportColors.defaultAlternateColor.getGreen());
        copyIntPref(values, "ReportAlternateColorB", null,
                ReportColors.defaultAlternateColor.getBlue());
        copyStringPref(values, "ReportPrefsExtension", null, ""); 
        copyBooleanPref(values, "UseAlternateColor", null, true);
        copyBooleanPref(values, "UseReportAlternateColor", null, true);
        copyBooleanPref(values, "UseColorChanges", null, false);
        copyStringPref(values, "excelfont", null, "Arial");
        copyIntPref(values, "excelfontsize", null, 10);

        // Five transform slots: each has a path key whose default comes from ReportUtils, and a
        // "use" flag.
        for (int i = 0; i < 5; i++) {
            copyStringPref(values, ReportUtils.getTransformKey(i),
                null, ReportUtils.getTransformPath(i, false));
        }

        for (int i = 0; i < 5; i++) {
            copyBooleanPref(values, "use" + ReportUtils.getTransformKey(i),
                null, false);
        }

        copyDoublePref(values, "pagebottom", null, 0.5);
        copyDoublePref(values, "pagetop", null, 0.5);
        copyDoublePref(values, "pageleft", null, 0.5);
        copyDoublePref(values, "pageright", null, 0.5);
        copyBooleanPref(values, "pdfdefaultfont", null, true);
        copyStringPref(values, "pdffont", null, ReportUtils.getPdfFont());
        copyStringPref(values, "pdffontencoding", null, ReportUtils.getPdfFontEncoding());


        values = Preferences.userNodeForPackage(
                UserInterface.class);

        copyIntPref(values, "SubmitterSplitter", null, 0);
        copyBooleanPref(values, "ShowNextTime", null, true);
        copyStringPref(values, "import.lasturl", null, "");
        copyStringPref(values, "import.url.lasturl", null, "");

        for (int i = 0; i < SelectSearchEngines.COLUMN_KEYS.length; i++) {
            copyIntPref(values, "SearchEngineSelection.ColumnWidth" + i, null, 0);
        }
        copyIntPref(values, "SearchEngineSelection.SortByColumn",
            null, 5);
        copyStringPref(values, "QuickReportPath", null, "");
	copyIntPref(values, "QuickReportExt", null, 0);
	copyBooleanPref(values, "QuickReportChartLegend", null, true);
	copyBooleanPref(values, "QuickReportChart", null, true);
	copyBooleanPref(values, "QuickReportColor", null, true);
	for (int i = 0; i < RestoreDialog.columnNames.length; i++) {
            copyIntPref(values,
                    "Restore.ColumnWidth" + i, null, 0);
        }

        copyIntPref(values, "Restore.SortByColumn", null,
            RestoreDialog.defaultSortColumn);

        for (int i = 0; i < SchedulerDialog.COLUMN_KEYS.length; i++) {
            copyIntPref(values, "Scheduler.ColumnWidth" + i, null, 0);
        }
        copyIntPref(values, "LegendDiv", null, 0);
        copyIntPref(values, "LegendDivQ", null, 0);
        copyIntPref(values, "LegendDivSE", null, 0);
        copyStringPref(values, "EmailUser", null, "");
        copyStringPref(values, "EmailPass", null, "");
        copyBooleanPref(values, "UseEmailAuth", null, false);
        copyBooleanPref(values, "ShowProjectChooser", null, true);
        copyBooleanPref(values, "ContinousGraphs", null, false);
        copyIntPref(values, "kAlphaChannelPercent", null, 20);
        copyIntPref(values, "Range", null, 10);
        copyBooleanPref(values, "DisplayMarks", null, true);
        copyIntPref(values, "MarkColorRed", null, 0);
        copyIntPref(values, "MarkColorGreen", null, 0);
        copyIntPref(values, "MarkColorBlue", null, 0);
        copyIntPref(values, "AlphaIntensity", null, 7);
        copyIntPref(values, "Width", null, 800);
        copyIntPref(values, "Height", null, 600);
        copyIntPref(values, "State", null, 0);
        copyIntPref(values, "X", null, 0);
        copyIntPref(values, "Y", null, 0);
        copyIntPref(values, "Divider.TopPanel", null, 0);
        copyIntPref(values, "Divider.Horizontal", null, 0);
        copyIntPref(values, "Divider.Horizontal1", null, 0);
        copyIntPref(values, "Divider.Vertical", null, 250);
        copyBooleanPref(values, "ShowProjectChooser", null, true);
        copyBooleanPref(values, "renamequerywarn", null, false);
        copyBooleanPref(values, "websitesshowupdatedialog", null, false);
        copyBooleanPref(values, "settoday", null, true);        
        copyBooleanPref(values, "BackupRemoveData", null, false);
        copyStringPref(values, "backupfolder", null, AbstractApplication.GetDefaultBackupFolder());

        for (int i = 0; i < FtpProfilesBookDialog.columnNames.length; i++) {
            copyIntPref(values,
                    "FtpBook.ColumnWidth" + i, null, 0);
        }

        copyIntPref(values, "FtpBook.SortByColumn", null,
            FtpProfilesBookDialog.defaultSortColumn);

        for (int i = 0; i < AddressBookDialog.columnKeys.length; i++) {
            copyIntPref(values, "AddressBook.ColumnWidth" + i, null, 0);
        }

        copyIntPref(values, "AddressBook.SortByColumn", null,
            AddressBookDialog.defaultSortBy);

        values = Preferences.userNodeForPackage(Project.class);

        // Keyword-builder settings moved from separate Preferences nodes to storage keys with a
        // builder prefix, so these calls pass a new key.
        Preferences overtureprefs = values.node("overturekwbuilder");
        copyIntPref(overtureprefs,
            "comparator", "overture.comparator",
            1);
        copyBooleanPref(overtureprefs, "order",
            "overture.order", false);

        for (int i = 0; i < OvertureKeywordBuilder.defaultGroups.length; i++) {
            copyIntPref(overtureprefs, "kwg" + i,
                "overture.kwg" + i,
                OvertureKeywordBuilder.defaultGroups[i]);
        }

        Preferences googleprefs = values.node("kwbuilder");
        copyIntPref(googleprefs, "comparator",
            "google.comparator", 1);
        copyBooleanPref(googleprefs, "order",
            "google.order", false);

        for (int i = 0; i < GoogleKeywordBuilder.defaultGroups.length; i++) {
            copyIntPref(googleprefs, "kwg" + i,
                "google.kwg" + i,
                GoogleKeywordBuilder.defaultGroups[i]);
        }

        Preferences wordtrackerprefs = values.node("wordtrackerkwbuilder");
        copyIntPref(wordtrackerprefs,
            "comparator", "wordtraker.comparator",
            1);
        copyBooleanPref(wordtrackerprefs, "order",
            "wordtraker.order", false);

        for (int i = 0; i < WordtrackerKeywordBuilder.defaultGroups.length; i++) {
            copyIntPref(wordtrackerprefs, "kwg" + i,
                "wordtraker.kwg" + i,
                WordtrackerKeywordBuilder.defaultGroups[i]);
        }

        // Saved first, then each option cache is reloaded so the in-memory settings show the
        // imported values.
        GetStorage().save();
        
        GlobalPrefs.initialize();
        EmailOption.load();
        ProxyOption.loadSettings();
        ApplicationOption.LoadValues();
        ReportPreferences.loadDefaults();
        ReportColors.loadColors();        
    }
    
    /**
     * Reads preferedengines.dat from the old data folder; a missing file gives an empty set.
     */
    private static HashSet loadPreferredEngines() {
        HashSet engines = new HashSet();
        
        try {
            readLines(engines, GetOldApplicationFolder()
                    + File.separator
                    + "data"
                    + File.separator
                    + "preferedengines.dat");
        } catch (FileNotFoundException e) {
            // swallow
        }
        
        return engines;
    }
    
    /**
     * Adds each trimmed, non-blank line to the set, so duplicates and blank lines vanish. A
     * missing path or a directory throws FileNotFoundException; a read error is logged, and lines
     * read before it are kept.
     */
    private static void readLines(HashSet list, String file) throws FileNotFoundException {
        File toRead = new File(file);
        
        if (!toRead.exists() || !toRead.isFile()) {
            throw new FileNotFoundException();
        }
        
        BufferedReader reader = null;
        String line;
        
        try {
            reader = new BufferedReader(new FileReader(toRead));
            
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0) {
                    continue;
                }
                list.add(line);
            }
            
        } catch (IOException e) {
            Log(Level.SEVERE, Messages.get(GetResourceBundle(), "file.read.error") +
                toRead.getPath(), e);
        } finally {
            if (reader != null) {
                try { reader.close(); } catch (IOException e) {}
            }
        }        
    }
    
    /**
     * Only engines exposing page options are visited. A sub-engine is imported only when its old
     * page setting differs from its first option and its name maps to a known engine name.
     * Preferred names met here are removed, so the loop below adds the remaining preferred engines
     * with 10 results per page.
     */
    private static void importSearchEnginePages() {
        HashSet preferred = loadPreferredEngines();
        SearchEngineRegistry reg = SearchEngineRegistry.getInstance();
        Preferences values = Preferences.userNodeForPackage(
                reg.getPreferenceRoot()).node("page");
        ArrayList list = reg.getEngines();

        final ArrayList seinfoList = new ArrayList();
        ISearchEngine se;
        
        for (Iterator it = list.iterator(); it.hasNext();) {
            se = (ISearchEngine) it.next();
            if (!(se instanceof ISearchEngine3)) {
                continue;
            }
            
            ISearchEngine3 multi = (ISearchEngine3) se;
            ArrayList subs = se.GetSubSearchEngineList();
            
            for (Iterator sit = subs.iterator(); sit.hasNext(); ) {
                String subName = (String) sit.next();
                int[] options = multi.GetPageOptions(subName);
                
                int selected = values.getInt(subName, options[0]);                
                if (selected == options[0]) {
                    continue;
                }
                String name = SearchEngineNames.getName(subName);
                if (name == null) {
                    continue;
                }
                
                SearchEngineInfo info = new SearchEngineInfo(name);
                info.SetResultsPerPage(selected);
                info.SetPrefered(preferred.contains(subName));
                preferred.remove(subName);
                
                seinfoList.add(info);
            }
        }
        
        for (Iterator lit = preferred.iterator(); lit.hasNext(); ) {
            String subName = (String) lit.next();
            String name = SearchEngineNames.getName(subName);
            if (name == null) {
                continue;
            }
            SearchEngineInfo info = new SearchEngineInfo(name);
            info.SetResultsPerPage(10);
            info.SetPrefered(true);
            seinfoList.add(info);
        }
        
        // All collected settings are written in one call, replacing what setSearchEngineInfos
        // stores.
        GetStorage().setSearchEngineInfos(seinfoList);
    }
    
    /**
     * Address book and FTP profiles are imported in separate try blocks, so a failure in one does
     * not skip the other.
     */
    private static void importAddressBooks() {
        try {
                ArrayList contacts = new ArrayList();
                AddressBookStore book = openOldAddressBook();
                for (Iterator it = book.readEntries().iterator(); it.hasNext(); ) {
                    Object obj = it.next();
                    contacts.add(obj);
                }
                
                GetStorage().setAddressBook((HashSet)null, contacts);
        } catch (SQLite.Exception e) {
            getLogger().log(Level.INFO, "Cannot save old AWR address book.", e);
        }
        
        try {
            List contacts = new ArrayList();
            FtpProfileStore book = openOldFtpBook();
            for (Iterator it = book.readEntries().iterator(); it.hasNext(); ) {
                Object obj = it.next();
                contacts.add(obj);
            }
            
            GetStorage().setFtpProfiles(null, contacts);
        } catch (SQLite.Exception e) {
            getLogger().log(Level.INFO, "Cannot save old AWR ftp book.", e);
        }
    }
    
    /**
     * Every subdirectory of the old headersfooters folder is passed by name to a new importer,
     * which saves it; files are skipped.
     */
    private static void importHeadersFooters() {
        String headersFooters = GetOldApplicationFolder() + File.separator +
            "headersfooters";
        File dir = new File(headersFooters);

        if (!dir.exists() || !dir.isDirectory()) {
            return;
        }
        File[] files = dir.listFiles();
        
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (!file.isDirectory()) {
                continue;
            }
            HeaderFooterImporter importer = new HeaderFooterImporter();
            importer.setName(file.getName());
            importer.save();
        }
    }
    
    private static AddressBookStore openOldAddressBook() {
        StringBuffer addressBookFilePath = new StringBuffer();
        addressBookFilePath.append(GetOldApplicationFolder() +
            File.separator + "data" + File.separator +
                "AddressBook.xml");
        
        return AddressBookLoader.load(
            addressBookFilePath.toString());
    }

    private static FtpProfileStore openOldFtpBook(){
        StringBuffer filePath=new StringBuffer();
        filePath.append(GetOldApplicationFolder() + File.separator + "data" +
            File.separator + "FtpBook.xml");
        return FtpProfileLoader.load(filePath.toString(),GetResourceBundle());    
    }

    /**
     * Read from the DataDir preference on first use, an empty string when it is absent, and
     * cached; SetOldApplicationFolder replaces the cached value.
     */
    public static String GetOldApplicationFolder() {
        if (oldApplicationFolder == null) {
            oldApplicationFolder = Preferences.userNodeForPackage(Application.class).get(DATA_DIR_PREF_KEY, "");
        }
        
        return oldApplicationFolder;
    }
    
    public static void SetOldApplicationFolder(String oldAppFolder) {
        oldApplicationFolder = oldAppFolder;
    }

    /**
     * Writes only a value that differs from defvalue, under newkey when given, otherwise under the
     * same key. With UseProxy stored as true and default false, true is written; a value equal to
     * the default leaves storage untouched.
     */
    private static void copyBooleanPref(
            Preferences node, String key, String newkey, boolean defvalue) {
        boolean value = node.getBoolean(key, defvalue);

        if (value != defvalue) {

            if (newkey == null) {
                GetStorage().setBoolean(key, value);
            } else {
                GetStorage().setBoolean(newkey, value);
            }
        }
    }

    /**
     * Same rule as the boolean copy, and returns the value read so callers could use it.
     */
    private static int copyIntPref(
            Preferences node, String key, String newkey, int defvalue) {
        int value = node.getInt(key, defvalue);

        if (value != defvalue) {

            if (newkey == null) {
                GetStorage().set(key, value);
            } else {
                GetStorage().set(newkey, value);
            }
        }

        return value;
    }

    private static float copyFloatPref(
            Preferences node, String key, String newkey, float defvalue) {
        float value = node.getFloat(key, defvalue);

        if (value != defvalue) {

            if (newkey == null) {
                GetStorage().set(key, value);
            } else {
                GetStorage().set(newkey, value);
            }
        }

        return value;
    }

    /**
     * Compares exactly, so any stored value other than defvalue is copied.
     */
    private static double copyDoublePref(
            Preferences node, String key, String newkey, double defvalue) {
        double value = node.getDouble(key, defvalue);

        if (value != defvalue) {

            if (newkey == null) {
                GetStorage().setDouble(key, value);
            } else {
                GetStorage().setDouble(newkey, value);
            }
        }

        return value;
    }

    /**
     * Compares without case, so a stored value differing from the default only in case is not
     * copied. A null default would fail on the comparison, so defaults must be non-null.
     */
    private static void copyStringPref(
            Preferences node, String key, String newkey, String defvalue) {
        String value = node.get(key, defvalue);

        if (!value.equalsIgnoreCase(defvalue)) {

            if (newkey == null) {
                GetStorage().set(key, value);
            } else {
                GetStorage().set(newkey, value);
            }
        }
    }
    
    /**
     * reset clears the current user and reloads the storage contents. The open project is
     * persisted before storage is reopened at the new location.
     */
    @Override
    protected void changeDataLocation(boolean reset, boolean topLevel) {
        if (reset) {
            ResetCurrentUser();
            if (storage != null) {
                storage.reset();
                storage.refresh();
            }
        }
        
        if(currentProject != null) {
            currentProject.persistChanges();
        }
        SetNewProjectLocation();
    }

    /**
     * Reloads the current project under its own name; does nothing when no project is open.
     */
    public static void ReloadProject() {
        if(currentProject != null) {
            ((Project)currentProject).ReloadProject(currentProject.getProjectName());
        }
    }

    public static void SetNewProjectLocation() {
        // Computed before setRemoteAccess changes the setting: true when the remote-access mode is
        // about to change. It is passed on when the project is reopened.
        boolean wasLocal = IsRemoteDatabaseAccess() != !isLocalServer();
        setRemoteAccess(!isLocalServer());
        ProjectRefresher.setDataPath(GetApplicationFolder() + File.separator + "data" + File.separator);
        
        try {
            storage = PreferenceStorage.openAt(GetApplicationFolder());
        } catch (ConfigurationException e) {
            // Status 9 is handed to the server-connection handler and ends the switch early,
            // leaving the project as it was.
            if (e.GetStatus() == 9) {
                HandleServerConnectionFailed(true, false, true, true);
                return;
            }
            logger.severe(e.getMessage());
        }

        String lastProject;
        // Only when a project was open: reopen the last selected one. If there is none, unpack the
        // demo and look again; if still none, headless runs exit and the UI offers the wizard,
        // exiting when it returns 0. Otherwise the project opens and context help is set in the
        // background.
        if (currentProject != null) {
            lastProject = GetApplicationStorage().getLastSelectedProject();
                // if it's null the user has no projects
                if (lastProject == null) {
                    // unzip the demo project if necessary
                    GetInstance().CheckAndUnpackDemo();

                lastProject = GetApplicationStorage().getLastSelectedProject();

               if (lastProject == null) {
                    //create new project
                    if (!ShowUI() || UserInterface.ShowNewProjectStepByStep() == 0) {
                        currentProject = null;
                        Exit(0);
                    }
                } else {
                    GetProject().SetProjectName(lastProject, true, wasLocal, true, ShowUI(), false, true, false);
                    new BackgroundTask() {

                            @Override
                            public void run() {
                                    ReportSettings.setContextHelp(GetProject());
                            }

                    }.start();

                }
            } else {
                GetProject().SetProjectName(lastProject, true, wasLocal, true, ShowUI(), false, true, false);
            }
        }
    }

    public static void ValidateProjects() {
        CheckForNewProjects(storage.getProjectNames());
    }
  
    /**
     * Adds each project found on disk but missing from storage, with size and last backup date and
     * id -1. An empty or null list does nothing.
     */
    public static void CheckForNewProjects(ArrayList fsProjects) {
        if (fsProjects == null || fsProjects.size() == 0) {
            return;
        }
        
        Collection storageProjects = GetApplicationStorage().getProjectResults(null, true).GetProjectsNames();
        ArrayList localList = new ArrayList();
        
        for (Iterator it = fsProjects.iterator(); it.hasNext() ;) {
            String project = (String) it.next();
            
            if (storageProjects.contains(project)) {
                continue;
            }
            
            long size = GetApplicationStorage().getProjectSize(project);
            int lastExecuted = GetLastBackupDate(project, GetApplicationStorage());
            localList.add( new ProjectInformation(-1, project, "", -1, lastExecuted, -1, size));
        }
        
        GetApplicationStorage().addNewProjects(localList);
    }

    /**
     * Removes each stored project whose name is not in fsProjects; a null list therefore removes
     * every stored project.
     */
    public static void CheckForRemovedProjects(ArrayList fsProjects) {
        Collection storageProjects = GetApplicationStorage().getProjects((ProjectFilter) null).GetProjectsNames();
        ArrayList toDelete = new ArrayList();
        
        for (Iterator it = storageProjects.iterator(); it.hasNext() ;) {
            String project = (String) it.next();
            if (fsProjects != null && fsProjects.contains(project)) {
                continue;
            }
            toDelete.add(project);
        }
        
        GetStorage().removeProjects(toDelete);
    }
    
    /**
     * Unzips submit.zip when the target folder is new or the archive is newer than the marker file
     * en/google.html. A missing marker counts as time -1, so any archive is newer. Unzip errors
     * are only logged.
     */
    private static void unzipSubmitterFiles() {
        File source = new File(workingFolder + File.separator + "submit.zip");
        if (!source.exists()) {
            return;
        }

        boolean unzip = false;
        File dest = new File(GetApplicationFolder() + File.separator + "submit");
        if (!dest.exists()) {
            unzip = true;
            dest.mkdirs();
        }

        if (!unzip) {
            long sourceLM = source.lastModified();
            File monitor = new File(dest.getPath() + File.separator + "en"
                    + File.separator + "google.html");
            long destLM = -1;
            
            if (monitor.exists()) {
                destLM = monitor.lastModified();
            }

            if (sourceLM > destLM) {
                unzip = true;
            }
        }

        if (!unzip) {
            return;
        }

        try {
            FileUtil.unzip(source.getPath(), dest.getPath());
        } catch (Exception e) {
            Log(Level.INFO, "could not unzip submitter files", e);
        }
    }
    
    /**
     * Sets up the logger on first use and logs a start line, so static code can log before
     * SetApplicationFolder has run.
     */
    protected static Logger getLogger() {
        if (logger == null) {
            SetUpLogger(true, false);
            logger.log(Level.INFO, "Application start (version " + GetVersionWithPatch() + ")");
        }
        return logger;
    }

    public static String GetVersionWithPatch() {
        // With an empty suffix this is just VERSION; with suffix x it is VERSION + " build x".
        return VERSION + (BUILD_SUFFIX.length() > 0 ? " build " : "") + BUILD_SUFFIX;
    }

    /**
     * Marks the template running before the command; if the command throws, the mark is cleared
     * and the error rethrown. On success the called code is responsible for clearing it.
     */
    private void runTemplateWithLock(String projectName, ScheduledTask template) throws Throwable {
        if (template != null) {
            template.setRunning(true);
        }
        
        try {
            runCommand(projectName, template);  
        } catch (Throwable t) {
            if (template != null) {
                template.setRunning(false);
            }
            throw t;
        }
    }
    
    /**
     * A named project that failed to load ends the command silently. Backup, update and execute
     * modes each return after their work; in execute mode the template's backup type picks the
     * handler: 0 updates projects, 1 backs up, 3 generates reports, any other value does nothing.
     */
    private void runCommand(String project, ScheduledTask pendingTemplate) throws Throwable {
        LogReader logger;
        if (project != null && !GetProject().IsLoaded()) {
            return;
        }
        
        if (commandMode == MODE_BACKUP) {
            logger = LogReader.forProject(project);            
            logger.setTemplate(pendingTemplate);
            logger.setCategory(8);
            backupProject(project, pendingTemplate);
            return;
        }

        if (commandMode == MODE_UPDATE) {
            UpdateCommand(project, null);
            return;
        }
        
        if (commandMode == MODE_EXECUTE) {
            if (pendingTemplate == null) {
                return;
            }
            checkTemplateDay(pendingTemplate);
            
            if (pendingTemplate.getBackupType() == 0) {
                runProjectListTemplate(pendingTemplate);
            } else if (pendingTemplate.getBackupType() == 1) {
                runTemplateDispatch(pendingTemplate);
            } else if (pendingTemplate.getBackupType() == 3) {
                runTemplateDispatch2(pendingTemplate);
            }
        }
    }
    
    /**
     * A template tied to one project index updates that project. List templates need a
     * professional license; a missing list is logged and exits -8.
     */
    private void runProjectListTemplate(ScheduledTask pendingTemplate) throws ConfigurationException {
        ProjectResultSet results = GetApplicationStorage().getProjects((ProjectFilter) null);
        
        if (pendingTemplate.getProjectIndex() != -1) {                    
            String name = results.GetProjectName(pendingTemplate.getProjectIndex());
            UpdateCommand(name, pendingTemplate);
            return;
        }
        
        if (!FeatureFlags.isProfessional()) {
            return;
        }
        
        LogReader logger = LogReader.forProject(null);
        logger.setCategory(3);
        logger.setTemplate(pendingTemplate);
        
        int listId = pendingTemplate.getListId();
                
        ProjectList list = null;
                list = GetApplicationStorage().getProjectList(listId);        
        if (list == null) {
            String details = Messages.get(resourceBundle, "project.list.missing");
            logger.log(2, Messages.get(resourceBundle,
                    "events.mps.scheduler.done", pendingTemplate.getTemplateName(), details));
            Exit(-8);
            return;
        }
        
        logger.setName( list.GetName());
        
        ArrayList projects = list.GetProjects();
        ArrayList names = new ArrayList();
        
        for (Iterator it = projects.iterator(); it.hasNext(); ) {
            ProjectListElement elem = (ProjectListElement) it.next();
            ProjectInformation info = elem.GetProjectInformation();
            if (info != null) {
                names.add(info.GetProjectName());
            }
        }
                
        // With no current project, projects in the list are loaded in order until one succeeds;
        // failures are logged and the next is tried. If none loads, nothing is gathered and the
        // failure is logged.
        if (currentProject == null) {
            int i = 0;
            int m = names.size();
            String projectName = null;
            if (m > 0) {
                while (i < m) {
                    try {
                        projectName = (String) names.get(i);
                        loadProject(projectName);
                        break;
                    } catch (Exception e) {
                        Log(Level.INFO, "Failed to load project " + projectName + " " + e.getMessage(), e);
                        currentProject = null;
                        i++;
                    }
                }
            }
        }
        
        if (currentProject != null) {
            GetProject().SetUpdateSchedulerTemplate(pendingTemplate);
            GetProject().StartGathering(names, list.GetName());
        } else {
            LogReader lg = LogReader.forProject(null);
            ResourceBundle bundle = GetResourceBundle();
            String message = Messages.get(bundle, "failed.to.load.all");
            lg.log(2, Messages.get(bundle, "events.mps.scheduler.done", list.GetName(), message));
        }
    }
    
    /**
     * Professional only. A single-project template backs up that project and logs any failure; a
     * list template backs up every project in the list, logging each failure and continuing. The
     * running mark is cleared after either path; a missing list exits -8.
     */
    private void runTemplateDispatch(ScheduledTask pendingTemplate) {
        if (!FeatureFlags.isProfessional()) {
            return;
        }
        
        LogReader logger;
        ProjectResultSet results = GetApplicationStorage().getProjects((ProjectFilter) null);
        
        String name = null;
        if (pendingTemplate.getProjectIndex() != -1) {                    
            name = results.GetProjectName(pendingTemplate.getProjectIndex());
            logger = LogReader.forProject(name);
            logger.setCategory(8);
            logger.setTemplate(pendingTemplate);
            
            try {
                backupProject(name, pendingTemplate);
            } catch (ConfigurationException e) {
                logger.log(2, Messages.get(resourceBundle,
                        "scheduler.backup.error", logger.getTarget(),
                        pendingTemplate.getTemplateName(), e.getMessage()));
            } catch (ProjectBackupRestoreLockException e) {
                logger.log(2, Messages.get(resourceBundle, "scheduler.backup.error",
                        logger.getTarget(), pendingTemplate.getTemplateName(), e.getMessage()));
            } catch (IOException e) {
                logger.log(2, Messages.get(resourceBundle,
                        "scheduler.backup.error", logger.getTarget(),
                        pendingTemplate.getTemplateName(), e.getMessage()));
            }
            pendingTemplate.setRunning(false);
            return;
        }
        
        logger = LogReader.forProject(null);
        logger.setTemplate(pendingTemplate);
        logger.setCategory(9);
        
        int listId = pendingTemplate.getListId();
                
        ProjectList list = null;
                list = GetApplicationStorage().getProjectList(listId);        
        if (list == null) {
            String details = Messages.get(resourceBundle, "project.list.missing");
            logger.log(2, Messages.get(resourceBundle, 
                    "events.multibackup.scheduler.error",
                    pendingTemplate.getTemplateName(), details));
            Exit(-8);
            return;
        }
        
        ResourceBundle bundle = GetResourceBundle();
        ArrayList projects = list.GetProjects();
        String message = Messages.get(bundle, "mps.backup.start",
                pendingTemplate.getTemplateName());
        
        logger.setName( pendingTemplate.getTemplateName());
        logger.setListName(list.GetName());
        logger.log(0, message);
        
        for (Iterator it = projects.iterator(); it.hasNext(); ) {
            ProjectListElement elem = (ProjectListElement) it.next();
            ProjectInformation info = elem.GetProjectInformation();
            name = info.GetProjectName();
            try {
                backupProject(name, pendingTemplate);
            } catch (ConfigurationException e) {
                logger.log(2, Messages.get(resourceBundle, "event.mps.project.not.backuped",
                        name, pendingTemplate.getTemplateName(), e.getMessage()));
            } catch (IOException e) {
                logger.log(2, Messages.get(resourceBundle, "event.mps.project.not.backuped",
                        name, pendingTemplate.getTemplateName(), e.getMessage()));
            } catch (ProjectBackupRestoreLockException e) {
                logger.log(2, Messages.get(resourceBundle, "event.mps.project.not.backuped",
                        name, pendingTemplate.getTemplateName(), e.getMessage()));
            }
        }
        
        logger.log(0, Messages.get(bundle, "mps.backup.done",
                pendingTemplate.getTemplateName()));
        
        pendingTemplate.setRunning(false);
    }
    
    /**
     * Generates one report per id; a null collection means the project has no reports for this
     * task.
     */
    private void addReportTab(Project p, ScheduledTask ts, Collection ids) {
        if (ids == null) {
            return;
        }        
        for (Iterator it = ids.iterator(); it.hasNext(); ) {
            Integer id = (Integer) it.next();
            generateReport(p, p.GetUIReportTemplate(id.intValue()), ts);
        }
    }
    
    /**
     * Source type 1 takes report ids from the task's map keyed by project id; type 2 takes all
     * report names stored for that project, converted to integers; other types yield null.
     */
    private Collection getReportTemplates(ScheduledTask task, Integer nextProject) {
        Collection reportIds = null;
        if (task.getSourceType() == 1) {
            reportIds = (Collection) task.getSourceMap().get(nextProject);
        } else if (task.getSourceType() == 2) {
            Collection list = GetApplicationStorage().getReportNames(nextProject.intValue());
            if (list != null) {
                for (Iterator it = list.iterator(); it.hasNext(); ) {
                    Object next = it.next();
                    if (reportIds == null) {
                        reportIds = new ArrayList();
                    }
                    reportIds .add(IntegerUtils.convert((String) next));
                }
            }
        }
        return reportIds;
    }
    
    /**
     * Generates reports for every project in the template's list, skipping entries without
     * information or reports, and persists each project afterwards. A missing list is logged and
     * exits -8.
     */
    private void runReportListTemplate(ScheduledTask template) {
        ProjectList list = GetApplicationStorage().getProjectList(template.getListId());
        LogReader logger = LogReader.forProject(null);
        logger.setTemplate(template);
        logger.setCategory(11);
        
        if (list == null) {
            logger = LogReader.forProject(null);
            String reason = Messages.get(resourceBundle, "project.list.missing");
            logger.log(2, Messages.get(resourceBundle,
                    "mps.reportgeneratetask.error", template.getTemplateName(), reason));
            Exit(-8);
            return;
        }
        
        String message = Messages.get(resourceBundle, "mps.reportgeneratetask.start",
                template.getTemplateName(), list.GetName());
        logger.setName( template.getTemplateName());
        logger.setListName(list.GetName());
        logger.log(0, message);
        
        Project p;
        
        for (Iterator it = list.GetProjects().iterator(); it.hasNext(); ) {
            ProjectInformation info = ((ProjectListElement) it.next()).GetProjectInformation();
            if (info == null) {
                continue;
            }
            p = Project.GetInstance(info.GetProjectName());
            p.SetProjectName(info.GetProjectName(), false, false, false, false);
            
            Collection reportIds = getReportTemplates(template,
                IntegerUtils.convert(p.GetID()));
            if (reportIds == null) {
                continue;
            }
            addReportTab(p, template, reportIds);
            p.persistChanges();
        }      
        
        template.setRunning(false);
        
        logger.log(0, Messages.get(resourceBundle, "mps.reportgeneratetask.done", 
                template.getTemplateName(), list.GetName()));
    }
    
    /**
     * Generates the template's reports for one project; an unknown project index stops quietly,
     * and a load failure is logged both to the log and the event log.
     */
    private void runReportTemplate(ScheduledTask template) {
        ProjectResultSet results = GetApplicationStorage().getProjects((ProjectFilter) null);
        
        String name = results.GetProjectName(template.getProjectIndex());
        
        if (name == null) {
            return;
        }
        
        Project p = Project.GetInstance(name);
        
        LogReader logger = LogReader.forProject(name);
        logger.setTemplate(template);
        logger.setCategory(10);
        
        try {
            p.Load(false, false);
        } catch (ConfigurationException ce) {
            String msg =
                Messages.get(resourceBundle, "scheduler.reportgeneration.failed", name,
                    template.getTemplateName());
            Log(Level.INFO, msg);
            logger.log(2, msg);
            return;
        }
        
        Collection reportIds = getReportTemplates(template, IntegerUtils.convert(p.GetID()));
        if (reportIds == null) {
            return;
        }
        addReportTab(p, template, reportIds);
              
        template.setRunning(false);
        p.persistChanges();
    }

    /**
     * Logs the start, generates, then logs success or failure. The failure reason comes from the
     * report when there is one, otherwise a generic unknown text.
     */
    private void generateReport(Project p, ReportUITemplate template, ScheduledTask task) {
        if (template == null) {
            return;
        }
        
        String message = Messages.get(resourceBundle, "scheduler.generatetask.start",
                template.GetName(), task.getTemplateName());
        LogReader reader = LogReader.getInstance();
        reader.setReportName( template.GetName());
        reader.setSchedule( task.getTemplateName());
        reader.log(0, message);
        
        Report report = p.GenerateReport(template);
        
        if (report == null || !report.isGenerated()) {
            String reason = report != null ? report.getErrorMessage() : Messages.get(resourceBundle,
                    "unknown");            
            reader.log(2, Messages.get(resourceBundle,
                    "event.report.failed.generated", template.GetName(), reason));
            return;
        }
        
        reader.log(0, Messages.get(resourceBundle,
                "event.report.generated", template.GetName()));        
    } 
    
    /**
     * Professional only; project index -1 selects the list variant, any other index the
     * single-project variant.
     */
    private void runTemplateDispatch2(ScheduledTask pendingTemplate) {
        if (!FeatureFlags.isProfessional()) {
            return;
        }
        
        if (pendingTemplate.getProjectIndex() == -1) {
            runReportListTemplate(pendingTemplate);
        } else {
            runReportTemplate(pendingTemplate);
        }
        
    }
    
    /**
     * Professional only. A given template is day-checked (it may exit); otherwise the project's
     * backup template is looked up. The project name is used as the schedule label when no
     * template exists. The backup is saved under the storage's current day.
     */
    private void backupProject(String project, ScheduledTask pendingTemplate) throws IOException,
            ProjectBackupRestoreLockException, ConfigurationException {
        if (!FeatureFlags.isProfessional()) {
            return;
        }
        
        if (pendingTemplate != null) {
            checkTemplateDay(pendingTemplate);
        } else {
            pendingTemplate = getTemplate(1);
        }
        
        ResourceBundle bundle = GetResourceBundle();
        LogReader reader = LogReader.getInstance();
        String message =
            Messages.get(bundle, "scheduler.backup.start", project,
                pendingTemplate != null ? pendingTemplate.getTemplateName() : project);
        
        reader.setTarget(project);
        reader.setSchedule(pendingTemplate != null ? pendingTemplate.getTemplateName() : project);
        reader.log(0, message);
        
        GetApplicationStorage().saveBackup(project, GetApplicationStorage().getCurrentDay(), null, null);
        reader.log(0, Messages.get(GetResourceBundle(), "scheduler.backup.done",
                project, pendingTemplate != null ? pendingTemplate.getTemplateName() : project));
        
    }
    
    /**
     * A null name does nothing. When the instance from GetInstance is already bound to this name
     * it is preloaded and loaded; otherwise the name is set, which binds and loads it.
     */
    private void loadProject(String name) throws ConfigurationException {
        if (name == null) {
            return;
        }

        currentProject = Project.GetInstance(name);
        if (currentProject.getProjectName() != null && currentProject.getProjectName().equals(name)) {
            currentProject.PreLoad();
            currentProject.Load(ShowUI(), false);
        } else {
            GetProject().SetProjectName(name, false, false, ShowUI(), false);
        }
    }
    
    /**
     * Scans leading arguments that start with "-"; the first argument without a dash ends the
     * scan, and unknown flags are ignored. Each command flag turns off the UI, sets the mode and
     * takes the next argument, URL-decoded. A later command flag overrides an earlier one.
     */
    private boolean parseArguments(String[] args){
        int index=0;
        for(;index<args.length &&  args[index].startsWith("-");){
            String parameter=args[index++];
            if(parameter.equals("-help")){
                System.out.println("Usage: AdvancedWebRanking [-update ProjectName]");
                System.out.println("Usage: AdvancedWebRanking [-backup ProjectName]");
                System.out.println("Usage: AdvancedWebRanking [-updatelist ProjectList]");
                System.out.println("Usage: AdvancedWebRanking [-fixkeywords]");
                System.out.println("Usage: AdvancedWebRanking [-defaultjavalookandfeel]");
                return false;
            }
            if(parameter.equals("-update")){
                uiEnabled=false;
                commandMode=MODE_UPDATE;
                if(index>=args.length) {
                    System.out.println("Usage: AdvancedWebRanking [-update ProjectName]");
                    return false;
                } else {
                    try {
                        commandArgument = args[index++];
                        // On non-Windows systems every backslash is removed before decoding, so a
                        // shell-escaped name like My\ Site becomes My Site; URL decoding then also
                        // turns + into a space.
                        if (!DisplayUtil.isWindows()) {
                            commandArgument = commandArgument.replaceAll("\\\\", "");
                        }
                        commandArgument=URLDecoder.decode(commandArgument, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        commandArgument = args[index++];
                    }
                }
            }
            if(parameter.equals("-execute")){
                uiEnabled=false;
                commandMode=MODE_EXECUTE;
                if(index>=args.length) {
                    System.out.println("Usage: AdvancedWebRanking [-execute SchedulerTemplateId]");
                    return false;
                } else {
                    try {
                        commandArgument = args[index++];
                        if (!DisplayUtil.isWindows()) {
                            commandArgument = commandArgument.replaceAll("\\\\", "");
                        }
                        commandArgument=URLDecoder.decode(commandArgument, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        commandArgument = args[index++];
                    }
                }
            }
            if(parameter.equals("-backup")){
                uiEnabled=false;
                commandMode=MODE_BACKUP;
                if(index>=args.length) {
                    System.out.println("Usage: AdvancedWebRanking [-backup ProjectName]");
                    return false;
                }
                else{
                    try {
                        commandArgument = URLDecoder.decode(args[index++], "UTF-8");
                    } catch (UnsupportedEncodingException e){
                        commandArgument=args[index++];
                    }
                }
            }
            if(parameter.equals("-updatelist")){
                    uiEnabled=false;
                    commandMode=MODE_UPDATE_LIST;
                    if(index>=args.length) {
                        System.out.println("Usage: AdvancedWebRanking [-updatelist ProjectList]");
                        return false;
                    }
                    else{
                        try {
                            commandArgument = URLDecoder.decode(args[index++], "UTF-8");
                        } catch (UnsupportedEncodingException e){
                            commandArgument=args[index++];
                        }
                    }
            }
            if(parameter.equals("-defaultjavalookandfeel")) {
                defaultLookAndFeel = true;
            }
        }
        return true;
    }
    
    private void initUiDefaults() {
        SetUIDefaults();
    }
    
    protected boolean tryLoadDatabase() {
        return loadDatabase(false);
    }
    
    /**
     * Resolves the folder when needed, opens or creates the storage and refreshes the submitter
     * files. A storage error is logged and exits -2, so a return always reports true.
     */
    @Override
    protected boolean loadDatabase(boolean databaseUpgraded) {
        if (applicationFolder == null) {
            SetApplicationFolder(null, false);
        }
        try {
            storage =
                PreferenceStorage.openOrCreate(applicationFolder,
                    databaseUpgraded);
            unzipSubmitterFiles();
        } catch (ConfigurationException e) {
            getLogger().log(Level.INFO, e.getMessage());
            Exit(-2);
        }
        
        return true;
    }
    
    /**
     * Sets up a minimal headless configuration for tests: an administrator user, the schema
     * builders, the given folder as data folder and a plain logger. A storage failure is only
     * logged.
     */
    public static void SetupTestsConfiguration(String folder) {
        SetInstanceClass(Application.class);
        AbstractApplication.SetUser(new UserProfile(-1, "Aministrator", "", 0));
        SetUserAccessGroup(AccessGroup.GetAdminDefault());
        Application.GetInstance();
        ProjectRefresher.register(com.evdevel.awebrank.db.schema.RefresherSchema.build(Application.APP_ID));
        ProjectStorage.setTableBuilder(com.evdevel.awebrank.db.schema.TableSchema.build(Application.APP_ID));
        PreferenceStorage.setIndexBuilder(com.evdevel.awebrank.db.schema.IndexSchema.build(Application.APP_ID));
        
        applicationFolder = folder;
        logger = Logger.getLogger("com.evdevel");
        ProjectRefresher.setDataPath(GetApplicationFolder() + "/data/");
        
        try {
            storage = PreferenceStorage.openAt(applicationFolder);
        } catch(ConfigurationException ex) {
          AbstractApplication.log(Level.INFO, "Failed initializing application preferences database: " + ex.getMessage());
        }
    }
    
    public static void UpdateDatabase(DbSession session, ProjectDatabaseUpdate pdb) {
        Project.updateDatabase(session, pdb);
    }

    @Override
    public String GetVersion() {
        return Application.VERSION;
    }
    
    @Override
    public String GetPatchVersion() {
        return BUILD_SUFFIX;
    }
    
    @Override
    public void HideSplashScreen() {
        Splash.HideSplash();
    }
    
    @Override
    public String GetGlobalReportsPath(String reportname) {
       String globalReportsPath = ApplicationOption.GetGlobalReportsPath() + File.separator;
       return globalReportsPath + reportname;
    }
    
    @Override
    protected int getApplicationId() {
        return APP_ID;
    }
    
    @Override
    protected RecipientSource createReportSettings(int recipientType) {
        // Recipient type 1 gets chart report settings; every other type gets plain report
        // settings.
        if (recipientType == 1) {
            return new ChartReportSettings();
        }
        return new ReportSettings();
    }
    
    @Override
    protected Vector getProjectUpdateDays(String filePath, ExternalProjectStorage storage) {
        return Project.GetProjectUpdateDays(storage);
    }
    
    @Override
    protected ProjectStore loadProjectStore(String name) throws ConfigurationException {         
        return ProjectStorage2Loader.load(name, (ProgressMonitor) null);
    }
    
    @Override
    public void StartServerRegistrationWizard() {
        AbstractDialogBase.SetServer(true);
        AbstractDialogBase.SetFrame(false);
        // License state 0 opens the registration wizard, 1 and 2 the license-ended dialog, 3 the
        // trial registration without persistence; other states show nothing.
        switch (FeatureFlags.getLicenseState()) {
            case 0:
                new RegistrationWizard();
                break;
            case 1:
            case 2:
                new LicenseEndedDialog(UserInterface.getMainFrame(), true, true).ShowDialog();
                break;
            case 3:
                TrialRegistrationDialog.setServer(false);
                RegistrationHelper.setPersistent(false);
                new TrialRegistrationDialog();
                break;
            default:
                break;
        }
    }
    
    @Override
    public int GetServerLicenseFromWebServer(String licenseKey) {
        return FeatureFlags.fetchServerLicense(licenseKey, "", GetDefaultProxySettings());
    }
    
    @Override
    protected void showTooManyAppsRunning(int maxNumber, boolean serverLicense) {
        new TooManyAppsRunningDialog("http://www.seotool.example/licenses.html",
            "http://www.seotool.example/purchase.html", maxNumber, serverLicense).setVisible(true);
    }
    
    @Override
    public void ShowErrorReport(String action) {
        ErrorReportingDialog dlg = new ErrorReportingDialog(action, false);
        dlg.getAction().actionPerformed(null);
    }
    
    @Override
    public String GetApplicationVersion() {
       return VERSION;
    }

    /*
    * estimated workers is counted as number of se*keywords
    */

    @Override
    public int GetInstanceProjectEstimatedWorkersStep1(int id) {
        // Opens the project's storage, counts active engines and active keywords in one task, and
        // returns their product: 4 engines and 25 keywords give 100. Missing count rows or a
        // configuration error give 0.
        ProjectResultSet results = GetApplicationStorage().getProjects((ProjectFilter) null);
        String name = results.GetProjectName(id);

        try {
            ExternalProjectStorage storage = AbstractApplication.GetExternalApplicationStorageInstance(GetBaseLocation()).getProjectStorage(name, GetBaseLocation(), true);
            
            final ResultSet numKeywordsResults = new ResultSet();
            final ResultSet numEnginesResults = new ResultSet();
            ProjectTask task = new ProjectTask() {
                @Override
                public void execute() throws SQLite.Exception, ConfigurationException {
                    String sql = "SELECT COUNT(*) FROM SearchEngines WHERE Active=1;";
                    runQuery(sql, numEnginesResults);
                    
                    sql = "SELECT COUNT(*) FROM Keywords WHERE Active=1;";
                    runQuery(sql, numKeywordsResults);
                }
                
                @Override
                public String getTaskName() {
                    return "EstimateWorkersStep1";
                }
            };
            
            Project2.execute(storage.getDatabase(), task);
            
            if (numEnginesResults.GetRowCount() == 0 || numKeywordsResults.GetRowCount() == 0) {
                return 0;
            }
            
            int nEngines = Integer.parseInt(((String[]) numEnginesResults.GetRows().get(0))[0]);
            int nKeywords = Integer.parseInt(((String[]) numKeywordsResults.GetRows().get(0))[0]);
            
            return nEngines*nKeywords;
        } catch(ConfigurationException ce) {
            Log(Level.INFO, "Could not get the estimate workers", ce);
            return 0;
        }
    }

    @Override
    public int GetInstanceProjectEstimatedWorkersStep2(int id) {
        // The second estimation step contributes nothing for this application.
        return 0;
    }

    @Override
    protected String []getSmtpSettings() {
        // Returned in the order server, sender; either is empty when not configured.
        String server = GetStorage().getString("SMTPServer", "");
        String sender = GetStorage().getString("SMTPSender", "");
        return new String[] {server, sender};
    }

    @Override
    public void StopProgress() {
        ProgressReport.stopRefresh();
    }

    @Override
    protected void setUpdateAvailable(String message, boolean easyUpdate) {
        // Update notices need an open project to display them; without one the notice is dropped.
        if (currentProject == null) {
            return;
        }
        currentProject.SetUpdateAvailableUI(message, easyUpdate);
    }
    
    @Override
    protected boolean usesExternalUpdater() {
        return false;
    }
    
    private static final String INCLUDE_PROJECT_NAME_KEY = "IncludeProjectNameInReportHeader";
    


    /**
     * Defaults to true when never set.
     */
    public static boolean IncludeProjectNameInReportHeader() {
        return GetStorage().getBoolean(INCLUDE_PROJECT_NAME_KEY, true);
    }
    
    public static void SetIncludeProjectNameInReportHeader(boolean val) {
        GetStorage().setBoolean(INCLUDE_PROJECT_NAME_KEY, val);
    }
    
    /**
     * Skipped when the program is already exiting or shutdown handling is off. Flushes the event
     * log, then saves the current project's preferences; a still-running update is only logged,
     * not waited for.
     */
    static class ShutdownHook extends BackgroundTask {
        @Override
        public void run() {
            if (exiting || !shutdownEnabled) {
                return;
            }
            LogReader.getInstance().flush();    
            
            if (currentProject == null) {
                return;
            }

            if (GetProject().IsInstanceUpdateRunning()) {
                Log(Level.INFO, "Shutdown hook called before update was completed" );
            }
            
            currentProject.SavePrefs();
        }
    }

    /**
     * Opens the main window from the BackgroundTask's run method; the package-private constructor
     * keeps creation within this package.
     */
    public static class UiStartup extends BackgroundTask {

        UiStartup() {
        }
        
       @Override
       public void run() {
            openUi();
        }
        
        void openUi() {
            UserInterface.showMainWindow();
        }
    }   
    
    /**
     * Waits 15 s, reports the running version, waits 15 s more, then fetches the latest version
     * with the proxy and stored credentials. The comparison and dialog run on the Swing thread and
     * only when the fetched version is newer.
     */
    public static class UpdateChecker  extends BackgroundTask {
            
        @Override
        public void run() {
            try {
                Thread.sleep(15000);
            } catch(InterruptedException ignore) {
                // swallow
            }

            JarLocator.reportVersion(Application.VERSION, "");
                
            try {
                Thread.sleep(15000);
            } catch(InterruptedException ignore) {
                // ignore
            }
                
            final String latest = JarLocator.fetchVersionInfo(
                GetDefaultProxySettings(), GlobalPrefs.getUser(),
                GlobalPrefs.getPassword(), "http://www.seotool.example/newapp/check.php");
                
            if(latest != null) {
                if (ShowUI()) {
                    SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                if (AbstractApplication.IsNewerVersion(latest, Application.VERSION)) {
                                    UserInterface.ShowNewVersionDialog(latest);
                                }
                            }
                        });
                }
            }
        }
    }

    
}
