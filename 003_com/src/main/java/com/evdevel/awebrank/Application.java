/*
 * Application singleton that starts the program, either with a window or as a headless command,
 * and then loads a project of search queries and engines. Init(args) must run before run(): it
 * parses the command line into commandType and projectName, resolves and checks the data folder,
 * sets database schemas from BuildNumber and verifies the license. run() then fetches engine
 * updates, migrates data from an older data folder when needed, and either dispatches a scheduled
 * update, backup or report task, or picks a project and shows the UI. Most methods read and
 * replace static state not declared here, such as currentProject, applicationStorage, logDirectory
 * and showUiEnabled. Static getters and setters near the end keep report and display options in
 * the application storage returned by GetStorage.
 */
package com.evdevel.awebrank;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationBase2;
import com.evdevel.ConfigurationException;
import com.evdevel.GroupThread;
import com.evdevel.awebrank.db.SEProjectSettingsResultSet;
import com.evdevel.awebrank.db.SEResultSet;
import com.evdevel.awebrank.db.schema.AppDatabaseSchema;
import com.evdevel.awebrank.db.schema.DatabaseSchema;
import com.evdevel.awebrank.db.schema.RankSchema;
import com.evdevel.awebrank.prefs.ApplicationOption;
import com.evdevel.awebrank.prefs.CustomizeGlobalDialog;
import com.evdevel.awebrank.prefs.EmailPrefsPanel;
import com.evdevel.awebrank.prefs.PageSetupPrefs;
import com.evdevel.awebrank.prefs.PerformanceOptionsPanel;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.MonthStorage;
import com.evdevel.awebrank.project.Note;
import com.evdevel.awebrank.project.OldProjectImporter;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.registration.CustomerInfoDialog;
import com.evdevel.awebrank.registration.LicenseExpiredDialog;
import com.evdevel.awebrank.registration.ProxySettingsDialog;
import com.evdevel.awebrank.registration.RegistrationWelcomeDialog;
import com.evdevel.awebrank.reports.HeaderFooterLoader;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.reports.TriggerReportTemplate;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.ISearchEngine3;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.ErrorReportingDialog;
import com.evdevel.awebrank.ui.EvaluationAboutBox;
import com.evdevel.awebrank.ui.GoogleSuggestImporter;
import com.evdevel.awebrank.ui.OvertureSuggestImporter;
import com.evdevel.awebrank.ui.ProjectChooser;
import com.evdevel.awebrank.ui.RegisterDialog;
import com.evdevel.awebrank.ui.SearchEngineUpdates;
import com.evdevel.awebrank.ui.SelectSearchEngines;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.WordtrackerImporter;
import com.evdevel.awebrank.ui.notes.NotesDialog;
import com.evdevel.awebrank.ui.projecttabs.ProjectManagerWindow;
import com.evdevel.awebrank.ui.reports.progress.ProgressReport;
import com.evdevel.cron.CronScheduler;
import com.evdevel.cron.TaskScheduler;
import com.evdevel.data.ProjectList;
import com.evdevel.db.ApplicationDatabase;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.emailclient.ServerEmailAccount;
import com.evdevel.discovery.RunningInstanceDetector;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectDataAccess;
import com.evdevel.project.ProjectInformation;
import com.evdevel.project.ProjectManager;
import com.evdevel.project.ProjectStorage2;
import com.evdevel.project.ProjectUpdateTracker;
import com.evdevel.project.ProjectUpdater;
import com.evdevel.registration.AbstractDialogBase;
import com.evdevel.registration.MaintenanceExpired;
import com.evdevel.resultset.ProjectListElement;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.resultset.ResultSet;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.settings2.ScheduleItem;
import com.evdevel.settings2.ScheduleTemplate;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.AddressBookDialog;
import com.evdevel.ui.BackupDialog;
import com.evdevel.ui.EvaluateEnterpriseProDialog;
import com.evdevel.ui.EvaluationDeniedBox;
import com.evdevel.ui.FtpProfilesBookDialog;
import com.evdevel.ui.LicenseDialog;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.ui.RestoreDialog;
import com.evdevel.ui.SchedulerDialog;
import com.evdevel.ui.TooManyAppsRunningDialog;
import com.evdevel.ui.contexthelp.ContextHelpCatalog;
import com.evdevel.ui.profiles.UserLogin;
import com.evdevel.ui.projectmanager.ProjectManagerDialog;
import com.evdevel.userlogger.LoggerDialog;
import com.evdevel.userlogger.UserLogger;
import com.evdevel.util.AccessGroup;
import com.evdevel.util.ConfigurationListener;
import com.evdevel.util.FileUtils;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;
import com.evdevel.util.PatchUpdater;
import com.evdevel.util.ProjectBackupRestoreLockException;
import com.evdevel.util.UserProfile;
import com.evdevel.util.address.AddressBook;
import com.evdevel.util.address.AddressBookReader;
import com.evdevel.util.ftp.FtpBook;
import com.evdevel.util.ftp.FtpProfileLoader;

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
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Only GetInstance creates an instance, and it registers this class with AbstractApplication.
 * LicenseCallbacks lets shared dialogs call back into UpgradeLicense, OpenPurchaseUrl and the
 * evaluation methods defined below.
 */
public class Application extends AbstractApplication implements com.evdevel.ui.LicenseCallbacks {
    /**
     * Passed to RankSchema, DatabaseSchema and AppDatabaseSchema in initDataFolders and
     * SetupTestsConfiguration, and returned by getClientDbVersion and getBuildNumber. Changing it
     * changes which schema versions the storages open.
     */
    public static final int BuildNumber = 105;
    /**
     * Empty here, so GetPatchVersion returns an empty string and the patch check in
     * NewVersionChecker receives it as the current patch level.
     */
    public static final String PatchVersion = "";
    /**
     * Sent to PatchUpdater.checkAndOfferPatch and compared with the latest published version in
     * NewVersionChecker.
     */
    public static final String VersionNumber = "7.5";
    public static final String VersionHash = "3508510d328a1a9652f2e779cdbd640f";
    public static final String BuildDate = "10/05/2010";

    public static final String DataDirPrefKey = "DataDir";
    public static final String DataFolderPrefKey = "DataFolder";
    /**
     * Used instead of DataFolderPrefKey whenever LicenseManager.isUseAlternatePath() is true, so
     * trial data lives under a separate folder preference (see GetDataFolderPref).
     */
    public static final String TrialDataFolderPrefKey = "TrialDataFolder7.5";
    public static final String TrialLicenseEmailPrefKey = "TrialLicenseEmail";
    public static final String TrialLicenseNamePrefKey = "TrialLicenseName";
    /**
     * Storage key holding the Julian day through which ShowMaintanaceExpired stays silent after
     * the user picked the show-again-later option.
     */
    private static final String MaintenanceExpiredDateKey = "MaintenanceExpiredDate";

    /**
     * The engine jar is kept under two names: BuildSEJarPath copies both into the user data
     * folder, and connectAndLoad and loadJarUpdate receive both, together with the temporary
     * download name.
     */
    public static final String AwrseJarName = "awrse.jar";
    public static final String AwrseNewJarName = "awrse_new.jar";
    public static final String AwrseTmpName = "awrse.tmp";

    /**
     * Engine download endpoints. run picks the trial one in trial mode, the free one for the free
     * edition, and this one otherwise.
     */
    public static final String SeGetUrlNewUpdate = "http://www.vendor.example/newupdate/seget.php";
    public static final String SeGetUrlTrial = "http://www.vendor.example/trial/seget.php";
    public static final String SeGetUrlFree = "http://www.vendor.example/free/seget.php";

    /**
     * Update check endpoints, chosen by the same three-way license test in run and
     * runPeriodicTasks.
     */
    public static final String CheckUrlNewUpdate = "http://www.vendor.example/newupdate/check.php";
    public static final String CheckUrlTrial = "http://www.vendor.example/trial/check.php";
    public static final String CheckUrlFree = "http://www.vendor.example/free/check.php";
    /**
     * Read only by NewVersionChecker to ask for the latest application version.
     */
    private static final String CheckUrlNewApp = "http://www.vendor.example/newapp/check.php";

    public static final String NewTxtUrl = "http://www.vendor.example/newupdate/new.txt";

    /**
     * Percentage of free heap below which CallGCIfNecessary calls System.gc().
     */
    private static final int MaxCallGcPercent = 20;
    /**
     * Shared Runtime read by CallGCIfNecessary, which is synchronized so concurrent callers do not
     * test and collect at the same time.
     */
    private static Runtime runtime = Runtime.getRuntime();

    
    static {
        // Runs once at class load, before GetInstance. startJulianDay is captured here so imported
        // update lists without a stored start date get the day the program started.
        DefaultDataFolder = File.separator + "data";
       applicationType = 0;
      ContextHelpCatalog.setBasePath("com/evdevel/awebrank/contexthelp/");
      startJulianDay = new JulianDay().GetJulianDay();
    }

    public static final String LastSelectedProjectKey = "LastSelectedProject";

    /**
     * Set by resolveDataFolder and applyDataFolder when data must be migrated from the old DataDir
     * folder. run calls importOldData only when it is true.
     */
    private static boolean importFromOldToNew = false;
    /**
     * Set at the start of Init. initDataFolders returns early while it is false, so the data
     * folder and schemas are never set up before Init.
     */
    private boolean initialized = false;
    static final String DefaultUserDataFolderName = "AWR User Data";
    private static final String DemoZipName = "awrdemo.zip";
    /**
     * True when neither the new data folder nor the old DataDir folder exists. Init only logs it.
     */
    private static boolean noOldDataFolder;

    /**
     * Name given after -update, -backup, -updatelist or -execute. For -updatelist and -execute it
     * is a list or scheduler template name, not a project name, and loadTemplate and
     * createSchedulerTemplate look it up as such.
     */
    private String projectName;
    /**
     * Lazily filled from the DataDir preference by GetOldApplicationFolder. It holds an empty
     * string, not null, when no old folder was recorded.
     */
    private static String oldDataFolder;

    /**
     * Prefix of a per-project key: the project name is appended and the stored value is the Julian
     * day reminders were last offered. Writing -1 makes TryStartRemindersUI offer them again the
     * same day.
     */
    public static final String DisplayRemaindersAtStartupKey = "DisplayRemaindersAtStartup";

    /**
     * Allowed values of the TitleDescriptionColumnsInReports setting read by
     * GetTitleDescriptionColumnsInReports, which defaults to TitleDescriptionColumnsNone.
     */
    public static final int TitleDescriptionColumnsNone = 0;
    public static final int TitleDescriptionColumnsOne = 1;
    public static final int TitleDescriptionColumnsTwo = 2;
    private static final String TitleDescriptionColumnsInReportsKey = "TitleDescriptionColumnsInReports";
    private static final String ShowOnlyBestInUIReportsKey = "ShowOnlyBestInUIReports";
    private static final String ShowTranslationInUIKey = "ShowTranslationInUI";
    private static final String ShowTranslationInPrintableKey = "ShowTranslationInPrintable";
    public static final String GetTitleDescriptionSesKey = "GetTitleDescriptionSes";
    public static final String GetTitleDescriptionURLsKey = "GetTitleDescriptionURLs";
    private static final String IncludeProjectNameInReportHeaderKey = "IncludeProjectNameInReportHeader";

    /**
     * Returns the preference key under which the data folder path is stored. It depends on the
     * license, so callers must read it again after a license change rather than caching it.
     */
    public static String GetDataFolderPref() {
        if (LicenseManager.isUseAlternatePath()) return TrialDataFolderPrefKey;
        else return DataFolderPrefKey;
    }

    /**
     * Lazily creates the single instance on first call and registers Application as the
     * application class. Later calls return the same object cast back from the inherited instance
     * field.
     */
    public static Application GetInstance() {
        if (instance == null) {
            instance = new Application();
            AbstractApplication.setAppClass(Application.class);
        }
        return (Application) instance;
    }

    @Override
    protected boolean isServerRunning() {
        return false;
    }

    public static int GetSearchDepth() {
        // Number of results to gather per query. It defaults to 50, which is why
        // importOldPreferences stores an old depth only when it differs from 50.
        return GetApplicationStorage().getInt("NumberOfResults", 50);
    }

    /**
     * Reads up to countPrefKey entries named keyPrefKey followed by an index from application
     * storage. Example: with a count of 3 and keys at indexes 0 and 2, a professional license
     * returns two keys, and a lower license returns only the key at index 0.
     */
    protected static ArrayList loadApiKeys(String countPrefKey, String keyPrefKey) {
        ArrayList keys = new ArrayList();

        int number = GetApplicationStorage().getInt(countPrefKey, 0);
        for (int i = 0; i < number; i++) {
            // a single key unless the license is at least professional
            if (!LicenseManager.isAtLeastProfessional() && i > 0) break;

            String key = GetApplicationStorage().getString(keyPrefKey + i, null);
            // Gaps in the indexes are skipped, so the returned list can be shorter than the stored
            // count.
            if (key == null) {
                continue;
            }
            keys.add(key);
        }
        return keys;
    }

    /**
     * Returns the indexed keys and migrates the legacy single-key entry UseYahooApiKey the first
     * time it is found non-empty. The legacy key is appended, the whole list is written back with
     * SetYahooApiKeys, the legacy entry is blanked and preferences are saved, so later calls no
     * longer take this branch.
     */
    public static ArrayList GetYahooApiKeys() {
        ArrayList keys = loadApiKeys("Application.YahooAPIKeyNumber", "Application.YahooApi");
        ApplicationBase2 storage = GetApplicationStorage();
        // the old single key entry
        String oldKey = storage.getString("UseYahooApiKey", "");
        if (oldKey.length() != 0) {
            // save the old key
            keys.add(oldKey);
            
            SetYahooApiKeys(keys);
            // clear the old record
            storage.setString("UseYahooApiKey", "");
            // save the storage
            GetInstance().SavePrefs();
        }
        return keys;
    }

    /**
     * Private so the only instance comes from GetInstance.
     */
    private Application() {
    }

    /**
     * Stores the code in languageCode, which GetLanguage returns and SavePrefs applies again, and
     * passes it to setLanguage.
     */
    public void SetLanguage(String val) {
        languageCode = val;
        setLanguage(val);
    }

    public static boolean GetImportFromOldToNew() {
        return importFromOldToNew;
    }

    /**
     * Calls System.gc() when free heap is below MaxCallGcPercent of the total. Example: 50 MB free
     * of 400 MB gives 5000 / 400 = 12, which is below 20, so a collection is requested. With 100
     * MB free it gives 25 and nothing happens.
     */
    public static synchronized void CallGCIfNecessary() {
        // Free memory is multiplied by 100 before the integer division so the division yields a
        // whole percentage instead of 0.
        long free = runtime.freeMemory() * 100;
        long total = runtime.totalMemory();
        if (free / total < MaxCallGcPercent) {
            System.gc();
        }
    }

    public String GetLanguage() {
        // When no language was set, the code is taken from GetLocale() and cached, so later locale
        // changes are not picked up.
        if (languageCode == null) languageCode = GetLocale().getLanguage();
        return languageCode;
    }

    @Override
    public boolean HasTrialLicense() {
        return LicenseManager.isTrialMode();
    }

    @Override
    public boolean HasProfessionalLicense() {
        return LicenseManager.isAtLeastProfessional();
    }

    /**
     * Casts the inherited current project to this program's Project type. It returns null when no
     * project is loaded.
     */
    public static Project GetProject() {
        return (Project) GetCurrentProject();
    }

    /**
     * Applies languageCode again through setLanguage and then calls hasLicense on application
     * storage. Call it before Quit, as run does when the project chooser window is closed.
     */
    public void SavePrefs() {
        ApplicationBase2 storage = GetApplicationStorage();
        setLanguage(languageCode);
        storage.hasLicense();
    }

  /**
   * Reuses currentProject when one exists, so an open project is set up again under projectName.
   * Otherwise a Project is created for that name. Setup receives a new ServerEmailAccount and
   * empty FTP, query id and weighted engine collections.
   */
  public static void CreateCSVProject(AbstractList queryIds, AbstractList queryNames, 
      AbstractList queryNews, AbstractList queryMaps, 
      AbstractList seIds,
      AbstractList wantedHistory,
      String projectName,
      HashMap textOptions) {
    if (currentProject == null) {
      currentProject = Project.GetInstance(projectName);
    }
    GetProject().Setup(projectName, queryIds, queryNames, queryNews, queryMaps, 
        seIds,
        wantedHistory,
        textOptions, true, false,
        new ServerEmailAccount(), 
        new Vector(), new Hashtable(), new ArrayList(), true, null);
  }

    /**
     * Creates currentProject when none exists, grants the user access to projectName and hands all
     * settings to Project.Setup. Project data is reset when the project was just created or
     * resetData is true.
     */
    public static void SetNewProject(AbstractList queryIds, AbstractList queryNames, AbstractList queryNews, AbstractList queryMaps, AbstractList seIds,
                                     AbstractList wantedHistory,
                                     String projectName, HashMap textOptions, boolean resetData, ServerEmailAccount emailAccount,
                                     Vector ftpProfiles, Hashtable qids, ArrayList weightedMetaSE, ArrayList engineSettings) {
        boolean newProject = false;
        if (currentProject == null) {
            currentProject = Project.GetInstance(projectName);
            newProject = true;
        }

        // Access is granted before Setup so the setup runs on a project the current user is
        // allowed to open.
        GetApplicationStorage().grantProjectAccess(projectName);

        GetProject().Setup(projectName, queryIds, queryNames, queryNews, queryMaps, seIds, wantedHistory,
                textOptions, newProject || resetData, emailAccount, ftpProfiles, qids, weightedMetaSE, true, engineSettings);
    }

    /**
     * Delegates to the current project. It assumes a project is loaded, since GetProject() returns
     * null otherwise.
     */
    public static boolean UpdateProject(ArrayList weightedSE, ArrayList weightedQ, ArrayList weightedC,
                                        boolean removeOldSesConfig, boolean removeOldQueriesConfig) {
        return GetProject().Update(weightedSE, weightedQ, weightedC, removeOldSesConfig, removeOldQueriesConfig);
    }

    public static boolean ShowUI() {
        return showUiEnabled;
    }

    /**
     * Resolves engine info by id. The stored engine set is tried first, then the registry's
     * sub-engine name for that id.
     */
    public static SearchEngineInfo GetSearchEngine(int id) {
        // Engine ids are string hash codes (see GetSearchEngineID), so this id is matched by the
        // hash of a fixed name and resolved by name without consulting storage.
        if(id == "mozRank".hashCode()) return SearchEngineInfo.GetSearchEngineInfoInstance("mozRank");
        SEResultSet engines = GetStorage().getSeResultSet();

        // The stored set can be null before GetStorage().loadSeResultSet() has run in run(). The
        // lookup then falls through to the registry.
        SearchEngineInfo info = engines != null ? (SearchEngineInfo) engines.GetValue(Integer.valueOf(id)) : null;
        if (info == null) {
          info = SearchEngineInfo.GetSearchEngineInfoInstance(SearchEngineRegistry.getInstance().getSubEngineName(id));
        }

        return info;
    }

  /**
   * Chooses a results-per-page value in this order: the project's own value, then the stored
   * global value, then the engine's first page option, then 10. Example: a project entry flagged
   * to use the global value, with a global value of 20 stored for the engine, returns 20. With no
   * project entry and no stored engine, GetDefaultSearchEngineResultsPerPage decides.
   */
  public static int GetSearchEngineResultsPerPage(int searchEngineId) {
    SEResultSet seRset = GetStorage().getSeResultSet();
    SEProjectSettingsResultSet seSettings = GetCurrentProject() == null ? null
        : ((Project) GetCurrentProject()).GetStorage().getSEProjectSettings();

    // With neither the global set nor project settings available, for example before any project
    // is loaded, the fixed default of 10 is used.
    if (seRset == null && seSettings == null) {
      return 10;
    }

    if (seSettings != null) {
      SearchEngineProjectInfo seProjectInfo = (SearchEngineProjectInfo) seSettings.GetValue(Integer.valueOf(searchEngineId));
      // A missing project entry counts the same as one set to use the global value.
      if (seProjectInfo == null || seProjectInfo.GetUseGlobalResPerPage()) {
        SearchEngineInfo seInfo = seRset == null ? null : (SearchEngineInfo) seRset.GetValue(Integer.valueOf(searchEngineId));

        if (seInfo == null) {
          return GetDefaultSearchEngineResultsPerPage(searchEngineId);
        }
        else {
          return seInfo.GetGlobalResultsPerPage();
        }
      }
      else {
        // The project-specific value wins only when the project entry exists and does not defer to
        // the global value.
        return seProjectInfo.GetResultsPerPage();
      }
    }
    else if (seRset != null) {
      SearchEngineInfo seInfo = (SearchEngineInfo) seRset.GetValue(Integer.valueOf(searchEngineId));
      if (seInfo == null) {
        return GetDefaultSearchEngineResultsPerPage(searchEngineId);
      }
      else {
        return seInfo.GetGlobalResultsPerPage();
      }
    }
    // Reached only when both sets are null, which the first test already returned for, so this is
    // a final fallback.
    return 10;
  }


  /**
   * Maps the id to a sub-engine name and then to its engine. Only engines implementing
   * ISearchEngine3 publish page options, and their first option is the default. All other engines
   * get 10.
   */
  public static int GetDefaultSearchEngineResultsPerPage(int seId) {
    SearchEngineRegistry registry = SearchEngineRegistry.getInstance();
    String subSeName = registry.getSubEngineName(seId);
    ISearchEngine se = registry.getEngineBySubName(subSeName);
    if (se instanceof ISearchEngine3) {
      return ((ISearchEngine3)se).GetPageOptions(subSeName)[0];
    } else {
      return 10;
    }
  }

  /**
   * Ids are the String hashCode of the given name, so the same name always maps to the same id
   * across runs.
   */
  public static int GetSearchEngineID(String propertyDeclaringClass) {
    return propertyDeclaringClass.hashCode();
  }

    /**
     * Does nothing until Init has set initialized. Otherwise it prepares the data folder under the
     * license-dependent key and binds the month, project and application database schemas to
     * BuildNumber.
     */
    private void initDataFolders() {
        if (!initialized) {
            return;
        }
        // as 6.3 did here: the data folder from its preference key (or the default one)
        initDataFolder(GetDataFolderPref(), DefaultUserDataFolderName);

        MonthStorage.setSchema(RankSchema.getInstance(BuildNumber));
        ProjectStorage.setSchema(DatabaseSchema.getInstance(BuildNumber));
        AwebrankApplication.setSchemaSource(AppDatabaseSchema.getInstance(BuildNumber));
    }

    /**
     * Returns false when parseArguments rejects the command line (-help, or a command without its
     * argument). The caller should then not call run(). Folder setup comes before license
     * verification because verification needs application storage inside that folder.
     */
    public boolean Init(String[] args) {
        initialized = true;
        if (!parseArguments(args)) {
            return false;
        }
        // The patch updater locates the running jar through this class resource.
        PatchUpdater.setJarResourceName("com/evdevel/awebrank/AdvancedWebRanking.class");

        getWorkingDirectory();
        // Look-and-feel defaults are applied only for the windowed mode. Headless commands set
        // showUiEnabled to false during parseArguments.
        if (showUiEnabled) {
            applyUIDefaults();
        }

        // SetApplicationFolder must run before initDataFolders, which reads the folder preference
        // it may have just written.
        SetApplicationFolder();
        initDataFolders();

        if(noOldDataFolder)log(Level.INFO, "No old data folder!");

        // Tracks whether storage was opened only for license verification, so the finally block
        // closes it again and leaves the regular open to later code.
        boolean notInitialized = false;
        try {
            if (GetApplicationStorage() == null) {
                GetApplicationStorage(true);
                notInitialized = true;
            }

            // Any failure here is logged at INFO and startup continues, so a broken license check
            // never stops Init from returning true.
            LicenseManager.verifyLicense();

            // The instance broadcast check starts only when IsInIDEMode() is true, keyed by the
            // license id with 10 as its second argument.
            if (IsInIDEMode()) {
              RunningInstanceDetector.startBroadcastCheck(LicenseManager.getLicenseId(), 10);
            }
        }
        catch (Exception e) {
            log(Level.INFO, "CheckLicense error: " + e, e);
        }
        finally {
            if (notInitialized) {
                CloseApplicationStorage();
            }
        }

        log(Level.CONFIG, "started");

        return true;
    }

    /**
     * Resolves the data folder (which may prompt or exit), checks it is writable, sets the month
     * storage folder name and creates the logger. The startup log line records the program version
     * and the version read from the engine jars.
     */
    public void SetApplicationFolder() {
        SetApplicationFolder(null, false);
        checkDataFolder();
        MonthStorage.setFolderName("data");

        // The second argument of Logger.getLogger is a resource bundle name. resolveLoggerName
        // gives this class's full name plus "_en".
        logger = Logger.getLogger("com.evdevel", resolveLoggerName());
        configureLogging(false, false);
        logger.log(Level.INFO, "Application start (version " + GetVersionWithPatch()
                + " SEVersion:" + PatchUpdater.readJarVersion(getClass().getClassLoader(),
                AwrseNewJarName, AwrseJarName) + ")");
    }

    /**
     * Example: yields "com.evdevel.awebrank.Application_en", since Locale.ENGLISH.getLanguage() is
     * "en". The locale is fixed, so the user's language does not change the bundle name.
     */
    private static String resolveLoggerName() {
        return Application.class.getName() + "_" + Locale.ENGLISH.getLanguage();
    }

    /**
     * When the application folder cannot be written, a DataFolderChooser asks the user for another
     * folder and stores it under the license-dependent key.
     */
    private void checkDataFolder() {
        boolean success = FileUtils.canWriteDirectory(new File(GetApplicationFolder()));

        if (!success) {
            Preferences prefs = Preferences.userNodeForPackage(Application.class);
            AbstractApplication.DataFolderChooser c = new DataFolderChooser(prefs,
                    GetDataFolderPref(), DefaultUserDataFolderName);
            c.promptForFolder();
        }
    }

    /**
     * Migrates preferences, address and FTP books, header and footer sets, multiple-update lists
     * and engine page options from the old data folder. Each step has its own try block, so one
     * failing import is logged and the others still run.
     */
    private void importOldData() {
        try {
            importOldPreferences();
        }
        catch (Exception e) {
            log(Level.INFO, "Failed to old application preferences!", e);
        }

        // A nameless Project instance becomes the current project between the preference import
        // and the remaining imports.
        currentProject = Project.GetInstance(null);

        try {
            importAddressBook();
        }
        catch (Exception e) {
            log(Level.INFO, "Failed to import the old address book!", e);
        }

        try {
            importHeadersFooters();
        }
        catch (Exception e) {
            log(Level.INFO, "Failed to import the old header and footer information!", e);
        }
        try {
            importMultipleUpdateLists();
        }
        catch (Exception e) {
            log(Level.INFO, "Failed to import the old multiple update lists!", e);
        }
        try {
            importSearchEnginePages();
        }
        catch (Exception e) {
            log(Level.INFO, "Failed to import the old search engine results per page options!", e);
        }
    }

    /**
     * Builds the scheduler template named by projectName, but only for the -execute command. It
     * returns null for other commands or when no template has that name. Windows gets a
     * TaskScheduler and other systems a CronScheduler, both reading from application storage.
     */
    private ScheduleTemplate createSchedulerTemplate() {
        ScheduleItem t = null;
        if (commandType != CMD_EXECUTE) {
            return null;
        }

        // Type and project id are looked up by the same name as the template id.
        int templateId = GetStorage().getSchedulerTemplateIdByName(projectName);
        int templateType = GetStorage().getSchedulerTemplateTypeId(projectName);
        int projectId = GetStorage().getSchedulerTemplatePrjId(projectName);

        if (templateId >= 0) {
            if (OsDetector.isWindows()) {
                t = new TaskScheduler(templateId, projectId,
                        projectName, templateType, GetApplicationStorage());
            }
            else {
                t = new CronScheduler(templateId, projectId,
                        projectName, templateType, GetApplicationStorage());
            }
        }

        return t;
    }

    /**
     * Exits with -4 after logging a user event when projectName is null or not among the stored
     * projects. Headless -update and -backup runs therefore stop before touching a missing
     * project.
     */
    private void checkProjectExists() {
        int exists = -1;
        if (projectName != null) {
            ProjectResultSet prs = GetStorage().getProjects((DatabaseAccess) null);
            exists = prs.GetIdForProjectName(projectName);
        }

        if (exists < 0) {
            log(Level.INFO, "The project " + projectName +
                    " does no longer exist");
            UserLogger.getInstance().logEvent(2,
                    2,
                    LocalizedStrings.format(getResourceBundle(),
                            "project.no.longer.exists", projectName));
            AbstractApplication.Exit(-4);

        }
    }

    /**
     * Reads the server status in updateInfo[0]. Below zero it shows the license dialog in UI mode
     * or exits with -7 when headless. Above zero it requests and reloads a license when
     * unlicensed. Zero, or text that is not a number, changes nothing.
     */
    private void checkLicense() {
        if (updateInfo != null && updateInfo[0] != null) {
            try {
                int status = Integer.parseInt(updateInfo[0]);
                if (status < 0) {
                    String msg = LocalizedStrings.getString(resourceBundle, "invalid.license.ses");
                    if (ShowUI()) {
                        new LicenseDialog("http://www.vendor.example/purchase.html",
                                "http://www.vendor.example/testimonials.html",
                                "http://www.vendor.example/licenses.html",
                                "http://www.vendor.example/faqs.html",
                                "http://www.vendor.example/contact.html") {
                            @Override
                            protected boolean Register() {
                                // A successful registration fetches update info again under the
                                // new license id, so the next status check sees it.
                                boolean registered = new RegisterDialog(null, false).register();
                                if (registered) {
                                    fetchUpdateInfo(LicenseManager.getLicenseId(),
                                            CheckUrlNewUpdate, LicenseManager.isTrialMode());
                                }
                                return registered;
                            }
                        }.setVisible(true);
                    }
                    else {
                        log(Level.SEVERE, msg);
                        AbstractApplication.Exit(-7);
                    }
                }
                else if (status > 0) {
                    if (LicenseManager.isUnlicensed()) {
                        String keyCode = LicenseManager.getLicenseId().trim();
                        // The trimmed license id is passed as both of the first two arguments of
                        // the license request.
                        LicenseManager.requestLicense(keyCode, keyCode, AbstractApplication.GetDefaultProxySettings());
                        LicenseManager.reloadLicense();
                    }
                }
            }
            catch (NumberFormatException e) {
            }
        }
    }

    @Override
    protected String getLockFileName() {
        return "awrupdate.lock";
    }

    @Override
    public String BuildSEJarPath() {
        String dataFolder;
        try {
            dataFolder = getUserDataDirectory();
            String newjar = dataFolder + File.separator + AwrseNewJarName;
            String oldjar = dataFolder + File.separator + AwrseJarName;

            String othernewjar = getWorkingDirectory() + File.separator + AwrseNewJarName;
            String otherjar = getWorkingDirectory() + File.separator + AwrseJarName;

            File newjf = new File(newjar);
            File oldjf = new File(oldjar);

            if (!newjf.exists()) {
                FileUtils.copyFile(new File(othernewjar), newjf);
            }
            if (!oldjf.exists()) {
                FileUtils.copyFile(new File(otherjar), oldjf);
            }
        }
        catch (Exception e) {
            // fall back to the working directory
            log(Level.INFO, "Cannot set the search engine jar folder to user home.", e);
            dataFolder = getWorkingDirectory();
        }
        return dataFolder;


    }

    @Override
    protected void runPeriodicTasks() {
        if (getPreferences().getBoolean("DoNotShow.UpdateDialog", false) || IsInIDEMode()) {
            return;
        }
        // first test the search engine update
        String checkUrl = null;
        String seUpdateGuid = null;
        // Trial mode sends the trial license id and the free edition sends none, so seUpdateGuid
        // stays null for free users.
        if (LicenseManager.isTrialMode()) {
            checkUrl = CheckUrlTrial;
            seUpdateGuid = LicenseManager.getTrialLicenseId();
        }
        else if (LicenseManager.isFreeEdition()) {
            checkUrl = CheckUrlFree;
        }
        else {
            checkUrl = CheckUrlNewUpdate;
            seUpdateGuid = LicenseManager.getLicenseId();
        }
        if (loadJarUpdate(checkUrl, seUpdateGuid, AwrseNewJarName, AwrseJarName,
                LicenseManager.isTrialMode())) {

            // JOptionPane shows each array element in turn, so the checkbox appears below the
            // message text.
            Object[] message = new Object[2];
            message[0]
                    = LocalizedStrings.getString(getResourceBundle(), "se.update.check.restart");
            JCheckBox checkbox = new JCheckBox(LocalizedStrings.getString(resourceBundle,
                    "button.donotshowagain"));
            message[1] = checkbox;
            JOptionPane.showMessageDialog(UserInterface.getMainFrame(), message);
            if (checkbox.isSelected()) {
                // Opting out is saved at once with flush. A failing flush is ignored, and the flag
                // may then only last for this session.
                getPreferences().putBoolean("DoNotShow.UpdateDialog", true);
                try {
                    getPreferences().flush();
                }
                catch (BackingStoreException bex) {
                    // ignore
                }
            }
            SearchEngineUpdates.ShowSearchEngineUpdates();
        }
    }


    @Override
    public void run() {
        try {
          loadResourceBundle();
          // The shutdown hook and scheduler path refresh are only set up when a window will be
          // shown.
          if (ShowUI()) {
              Runtime.getRuntime().addShutdownHook(new ShutdownHook());
              UpdateSchedulerTasksPaths();
          }

            String seUrl = null;
            String checkUrl = null;
            String seUpdateGuid = null;
            if (LicenseManager.isTrialMode()) {
                seUrl = SeGetUrlTrial;
                checkUrl = CheckUrlTrial;
                seUpdateGuid = LicenseManager.getTrialLicenseId();
            }
            else if (LicenseManager.isFreeEdition()) {
                seUrl = SeGetUrlFree;
                checkUrl = CheckUrlFree;
            }
            else {
                seUrl = SeGetUrlNewUpdate;
                checkUrl = CheckUrlNewUpdate;
                seUpdateGuid = LicenseManager.getLicenseId();
            }
            // Engine jars are checked and downloaded before checkLicense because the download
            // fills updateInfo, which checkLicense reads.
            connectAndLoad(AwrseJarName, AwrseNewJarName, seUrl, AwrseTmpName,
                    checkUrl, NewTxtUrl, seUpdateGuid, true,
                    LicenseManager.isTrialMode());

            checkLicense();

            if (showUiEnabled) {
                new PeriodicUpdateTask().start();
            }

            // Loaded before importOldData and project loading, which resolve engines through
            // GetSearchEngine.
            GetStorage().loadSeResultSet();

            // importFromOldToNew was set during data folder resolution in Init when an old folder
            // was found.
            if (GetImportFromOldToNew()) importOldData();

            // Built before the switch because the -execute branch and the headless branch further
            // down both pass this template on.
            updateSchedulerTemplate = createSchedulerTemplate();
            // -update and -backup only check that the project exists and continue to the loading
            // code below. -updatelist and -execute finish their work here and return, which still
            // runs the finally block and its exit.
            switch (commandType) {
                case CMD_UPDATE:
                case CMD_BACKUP:
                    checkProjectExists();
                    break;
                case CMD_UPDATE_LIST:
                    String shortPrj = projectName;
                    runSchedulerTemplate(shortPrj);
                    return;
                case CMD_EXECUTE:
                    // -execute needs at least a standard license. Otherwise the process exits with
                    // -20.
                    if (!LicenseManager.isAtLeastStandard()) {
                        AbstractApplication.Exit(-20);
                    }
                    if (updateSchedulerTemplate != null) {
                        runScheduledTask(null, updateSchedulerTemplate);
                    }
                    else {
                        log(Level.INFO, "The template " + projectName +
                                " does no longer exist");
                        UserLogger.forProject(null).logEvent(2,
                                3,
                                LocalizedStrings.format(getResourceBundle(), "events.mps.scheduler.done",
                                projectName,
                                LocalizedStrings.getString(getResourceBundle(), "logger.mps.template.not.exist")));
                        AbstractApplication.Exit(-3);
                    }
                    return;
                default:
                    break;
            }

            // firstTime is captured now because later steps may change it. It decides demo
            // unpacking, the demo report pass and whether onAfterStartup runs.
            boolean firstUnzip = firstTime;

            if (showUiEnabled) {
                UserInterface.SetLogHandler();
            }

            // The demo archive is unpacked on a fresh data folder or when SetUnzipDemo was called.
            if (firstUnzip || unzipDemo) {
                CheckAndUnpackDemo();
            }

            CheckNumberOfProjects(false);
            String projectToLoad = null;

            if (showUiEnabled) {
                // The chooser is shown only when the option is on and more than one project
                // exists. With one project or none, the last selected project is loaded directly.
                if (ApplicationOption.ChooseProjectAtStartup()) {
                    ValidateProjects();
                    if (GetApplicationStorage().getProjects((DatabaseAccess) null).GetProjectsNames().size() > 1) {
                        try {
                            ProjectManagerDialog pcd = null;

                            // Enterprise and server licenses get the project manager window, other
                            // licenses the simpler chooser. Both share the ProjectManagerDialog
                            // interface.
                            if (LicenseManager.isEnterpriseOrServer())
                                pcd = new ProjectManagerWindow(null, null);
                            else
                                pcd = new ProjectChooser(UserInterface.appImage, true);

                            Splash.HideSplash();
                            pcd.Show();
                            // Closing the dialog saves preferences and quits. Cancel exits at
                            // once. Choosing to create a new project leaves projectToLoad null,
                            // which leads to the new-project wizard below.
                            if (pcd.WasClosed()) {
                                Splash.SetVisible(false);
                                SavePrefs();
                                Quit();
                                AbstractApplication.Exit(0);
                            }
                            else if (pcd.WasCanceled()) {
                                AbstractApplication.Exit(0);
                            }
                            else if (!pcd.CreateNewProject()) {
                                projectToLoad = pcd.GetSelectedProjectName();
                                Splash.SetVisible(true);
                            }
                        }
                        catch (ConfigurationException e) {
                            log(Level.INFO, "Could not display the project manager", e);
                            Splash.SetVisible(false);
                            HandleServerConnectionFailed(true);
                            projectToLoad = GetApplicationStorage().getLastSelectedProject();
                        }
                    }
                    else projectToLoad = GetApplicationStorage().getLastSelectedProject();
                }
                else {
                    projectToLoad = GetApplicationStorage().getLastSelectedProject();
                }
            }
            else {
                // Headless -update and -backup load the project named on the command line.
                projectToLoad = projectName;
            }

            try {
                // With nothing to load, the new-project wizard runs. If it leaves no selected
                // project the process exits. A wizard result of 1 returns without loading anything
                // further here.
                if (projectToLoad == null) {
                    // no project to load yet, let the user create one
                    int success = UserInterface.ShowNewProjectStepByStep();
                    projectToLoad = GetApplicationStorage().getLastSelectedProject();
                    if (projectToLoad == null) AbstractApplication.Exit(0);
                    else if(success==1)return;
                }

                loadProject(projectToLoad);
                // After the first demo unpack, reports of the demo project named "news" are
                // generated once it has loaded.
                if (firstUnzip && projectToLoad.equals("news") && GetProject().IsLoaded()) {
                    ReportTemplate.generateAfterUpdate(GetProject());
                }

                // Headless runs hand the loaded project to runScheduledTask. UI runs start the
                // deferred help loading instead.
                if (!showUiEnabled) {
                    // this is a local scheduler/console version
                    runScheduledTask(projectToLoad, updateSchedulerTemplate);
                }
                else {
                    if (!firstUnzip) {
                        onAfterStartup();
                    }
                    new DeferredStarter().start();
                }
            }
            catch (ConfigurationException e) {
                log(Level.INFO, "Could not load project : ", e);
                int logType = 4;
                String msgId = "event.app.error";
              if (this.projectName != null) {
                projectToLoad = this.projectName;
                logType = 2;
                msgId = "scheduler.update.error";
              }
              UserLogger logger = UserLogger.forProject(projectToLoad);
              ResourceBundle resourceBundle = getResourceBundle();
              logger.logEvent(2, logType,
                  LocalizedStrings.format(resourceBundle, msgId,
                  LocalizedStrings.format(resourceBundle, "project.inexistent", projectToLoad),
                  projectToLoad));
            }

            if (showUiEnabled) {
                new NewVersionChecker().start();
            }

        }
        catch (Throwable tw) {
            log(Level.SEVERE,
                LocalizedStrings.getString(getResourceBundle(),
                    "unknown.exception"), tw);
            UserLogger.getInstance().logEvent(2,
                4,
                LocalizedStrings.format(getResourceBundle(),
                "event.app.error", tw.getMessage() + " : " + tw + " : " + getStackTraceString(tw)));
        }

        finally {
            // Headless runs poll every second until neither the current project nor any other
            // project update is running. They then send pending user log entries and exit with 0,
            // so a -execute or -update run ends only after its update finishes.
            if (!ShowUI()) {
                while ((currentProject != null && currentProject.IsInstanceUpdateRunning())
                        || Project.isCurrentUpdateRunning()) {
                    try {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e) {
                    }
                }

                UserLogger.getInstance().sendPending();

                Exit(0);
            }
        }
    }

    /**
     * Starts gathering for a project. A given template is checked for its run date first, which
     * may exit the process. Without one, the project's update template is loaded, which may also
     * exit. An already loaded project is used as is. Otherwise the named project is loaded, and a
     * load failure is logged to the project log and stops here.
     */
    public void UpdateCommand(String projectName, ScheduleTemplate template) {
        if (template != null) {
            checkTemplateDate(template);
        }
        else {
            template = loadTemplate(CMD_UPDATE);
        }

        if (currentProject != null) {
            GetProject().SetUpdateSchedulerTemplate(template);
            GetProject().StartGathering(0);
        }
        else {
            try {
                loadProject(projectName);
            }
            catch (ConfigurationException e) {
                UserLogger logger = UserLogger.forProject(projectName);
                logger.setStatus(2);
                logger.logMessage(2, "Project could not be loaded : " + e.getMessage());
                return;
            }
            GetProject().SetUpdateSchedulerTemplate(template);
            GetProject().StartGathering(0);
        }
    }

    /**
     * Runs TryStartRemindersUI on a separate GroupThread so callers do not wait for note queries.
     */
    public static void TryStartReminders(final Project p) {
      new GroupThread() {
        @Override
        public void run() {
          TryStartRemindersUI(p);
        }
      }.start();
    }

    /**
     * Offers today's notes of types -1 and 1 at most once per day per project. Nothing happens
     * headless, while an update is running, or when the stored day equals today. Project notes and
     * global notes for today are merged, sorted, and then shown on the event thread.
     */
    public static void TryStartRemindersUI(final Project p) {
        if (!ShowUI()) {
            return;
        }
        if (p == null || Project.isCurrentUpdateRunning()) {
            return;
        }
        // The day marker is read here but written only when a qualifying note is actually offered,
        // so days with no such notes leave it unchanged.
        final int today = new JulianDay().GetJulianDay();
        final String displayKey = DisplayRemaindersAtStartupKey + p.getProjectName();
        int lastPresented = GetStorage().getInt(displayKey, -1);
        if (lastPresented == today) {
            return;
        }
        // no reminder shown for today
        ArrayList unsorted = p.GetUserNotesFor(today, -1, -1, -1);
        if (unsorted == null) {
            unsorted = new ArrayList();
        }
        ArrayList general = p.GetGlobalUserNotesFor(today);
        if (general != null) {
            unsorted.addAll(general);
        }
        if (unsorted.size() == 0) {
            return;
        }
        
        // The project's default comparator decides the order in which notes are opened.
        Collections.sort(unsorted, p.GetUserNotesDefaultComparator());
        final ArrayList notesList = unsorted;

        Runnable runnable = new Runnable() {
            public void run() {
                boolean shown = false;
                for (Iterator iter = notesList.iterator(); iter.hasNext(); ) {
                    Note element = (Note) iter.next();
                    int type = element.getType();
                    // Notes of other types are skipped and never count as shown.
                    if (type != -1 && type != 1) {
                      continue;
                    }
                    // The first qualifying note stores today as the marker and asks whether to
                    // show notes. No ends the loop for the day. Yes opens this note and every
                    // later qualifying note in the editor.
                    if (!shown) {
                        // this is the first one
                        GetStorage().setInt(displayKey, today);
                        int retVal = JOptionPane.showConfirmDialog(UserInterface.getMainFrame(),
                            LocalizedStrings.getString(resourceBundle,
                            "display.notes.at.startup"),
                            "Info", JOptionPane.YES_NO_OPTION);
                        if (retVal == JOptionPane.NO_OPTION) {
                            break;
                        }
                        shown = true;
                    }
                    NotesDialog.EditUserNote(p, element);
                }
            }
        };
        // Swing dialogs must run on the event dispatch thread. Callers already on it run directly,
        // others queue the work.
        if (EventQueue.isDispatchThread()) {
            runnable.run();
        }
        else {
            SwingUtilities.invokeLater(runnable);
        }
    }

    private static final int MaxAdditionalNotesDelay = 10;

    /**
     * Decides whether a just-saved note should make today's reminders appear again. On true it
     * also resets the project's day marker to -1 so TryStartRemindersUI shows them. Null project
     * or note returns false.
     */
    public static boolean CheckNoteRemainderStatus(Project p, Note n) {
        if (p == null || n == null) {
            return false;
        }

        final int today = new JulianDay().GetJulianDay();
        int nType = n.getType();
        int Id = n.getId();
        int nDate = n.getDate();

        // An id of -1 marks a general note. It qualifies when dated today, of type -1 or 1, and
        // with page number -1.
        if (Id == -1) {
            // this is a general note
            if (nDate == today && (nType == -1 || nType == 1)
                    && n.getPageNumber() == -1) {
                GetStorage().setInt(DisplayRemaindersAtStartupKey + p.getProjectName(), -1);
                return true;
            }
        }
        else {
            // Page number 0 is an existing note whose date was changed to today: the stored record
            // must have had another date.
            int pageNumber = n.getPageNumber();
            if (pageNumber == 0) {
                if (nDate == today) {
                    Note fromDB = p.GetNoteRecord(Id);
                    if (fromDB != null && fromDB.getDate() != today && (nType == -1 || nType == 1)) {
                        GetStorage().setInt(DisplayRemaindersAtStartupKey + p.getProjectName(), -1);
                        return true;
                    }
                }
            }
            else if (pageNumber == 1) {
                // Page number 1 qualifies only when today's list now holds exactly one note, which
                // means this note is the first one for today.
                if (nDate == today) {
                    ArrayList unsorted = p.GetUserNotesFor(today);
                    if (unsorted.size() == 1) {
                        // we just added the first one ever for today
                        GetStorage().setInt(DisplayRemaindersAtStartupKey + p.getProjectName(), -1);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void onAfterStartup() {
    }

    /**
     * Unpacks the demo archive from the working directory (or the current directory when that is
     * unset) into the data subfolder of the application folder, then unpacks the keyword analysis
     * archive into the keyword data folder. A missing archive stops quietly. Unzip failures are
     * logged at FINE only.
     */
    public void CheckAndUnpackDemo() {
        if (logDirectory == null) {
            return;
        }

        File demo = new File(logDirectory + File.separator + "data");
        String demoZip = (workingDirectory != null ? workingDirectory :
                          new File(".").getAbsolutePath()) +
                File.separator + DemoZipName;

        if(!new File(demoZip).exists())return;

        try {
            FileUtils.unzip(demoZip, demo.getPath());
        }
        catch (Exception e) {
            log(Level.FINE, "Could not unzip demo.zip", e);
        }
        demoZip = (workingDirectory != null ? workingDirectory :
                   new File(".").getAbsolutePath()) +
                "/kwanalysis.zip";
        File kwa = new File(demoZip);
        String kwaFolder = getKeywordDataFolder();
        if(!kwa.exists())return;
        try {

            FileUtils.unzip(demoZip, kwaFolder);
        }
        catch (Exception e) {
            log(Level.FINE, "Could not unzip kwanalysis.zip", e);
        }
    }

    /**
     * Application storage cast to this program's storage type, used for settings, projects and
     * scheduler templates.
     */
    public static AwebrankApplication GetStorage() {
        return (AwebrankApplication) GetApplicationStorage();
    }

    /**
     * Shows the maintenance or expiry dialog when there is a reason. Limited licenses never see
     * it. An unlicensed state is a hard expiration whose date comes from the license flags read as
     * a Julian day. Otherwise a one-time warning is shown within 30 days and another within 2
     * days, each remembered by a preference flag.
     */
    public static void ShowMaintanaceExpired(AbstractApplication mainWindow) {
        if (LicenseManager.isLimited()) {
            return;
        }

        String reason = null;
        boolean hardExpiration = false;
        if (LicenseManager.isUnlicensed()) {
            Date expDate = new JulianDay(LicenseManager.getLicenseFlags()).GetGregorianDate();
            String dateString = AbstractApplication.GetDateFormatter().format(expDate);
            reason = LocalizedStrings.format(resourceBundle,
                    "license.expired", dateString);
            hardExpiration = true;
        }
        else {
            Preferences prefs = Preferences.userNodeForPackage(Application.class);
            boolean oneDayProtection = prefs.getBoolean("OneDayProtection", false);
            boolean oneMonthProtection = prefs.getBoolean("OneMonthProtection", false);
            boolean monthProtectionGiven = false;
            // The 30-day warning is given at most once. When it fires, the 2-day test below is
            // skipped for this call even if only 1 day remains, so a first call 1 day before
            // expiry sets only the month flag.
            if (!oneMonthProtection && LicenseManager.isWithinDays(30)) {
                reason = LocalizedStrings.format(resourceBundle,
                        "license.remaining.days", Integer.valueOf(LicenseManager.getLicenseStatusCode()));
                monthProtectionGiven = true;
                prefs.putBoolean("OneMonthProtection", true);
            }

            if (!oneDayProtection && LicenseManager.isWithinDays(2) && !monthProtectionGiven) {
                reason = LocalizedStrings.format(resourceBundle,
                        "license.remaining.days", Integer.valueOf(LicenseManager.getLicenseStatusCode()));
                prefs.putBoolean("OneDayProtection", true);
            }
        }

        // No reason means nothing to show, including once both warnings have already been given.
        if (reason == null) {
            return;
        }

        // Example: dismissing on day N with show-again set stores N + 10. The dialog stays hidden
        // through day N + 10 and appears again from N + 11. A stored 0 means no snooze.
        int today = new JulianDay().GetJulianDay();
        AwebrankApplication storage = GetStorage();
        int next = storage.getInt(MaintenanceExpiredDateKey, 0);
        if (next != 0 && next >= today) {
            return;
        }

        MaintenanceExpired dialog = new MaintenanceExpired(mainWindow, LicenseManager.isTrialMode(),
                "Advanced Web Ranking",
                "http://www.vendor.example/maintenance-plans.html",
                LicenseExpiredDialog.GetMantenanceURL(),
                "http://www.vendor.example/whyrenew.html", reason, hardExpiration);
        dialog.ShowDialog();
        // The snooze is stored only for hard expirations. Warning dialogs rely on their one-time
        // flags instead.
        if (dialog.GetShowAgainIn10Days() && hardExpiration) {
            storage.setInt(MaintenanceExpiredDateKey, today + 10);
        }
    }

    /**
     * Ends the process with status 0 when the template should not run today. For scheduler choice
     * 3 the start day must be exactly today. For every other choice, any day before the start day
     * exits. Null templates pass.
     */
    private void checkTemplateDate(ScheduleTemplate t) {
        if (t == null) {
            return;
        }
        JulianDay today = new JulianDay();
        if (t.getSchedulerChoice() != 3) {
            if (today.GetJulianDay() < t.getStartDate()) {
                AbstractApplication.Exit(0);
            }
        }
        else {
            if (today.GetJulianDay() != t.getStartDate()) {
                AbstractApplication.Exit(0);
            }
        }
    }

    /**
     * Finds a scheduler template. For -updatelist it is looked up by the name in projectName,
     * otherwise by the project id and command type. A disabled template is returned without a date
     * check. An enabled one goes through the same date rule as checkTemplateDate and may end the
     * process.
     */
    private ScheduleTemplate loadTemplate(int type) {
        ScheduleTemplate s = null;
        int projectId = -1;
        int templateId = -1;
        if (type != CMD_UPDATE_LIST) {
            ProjectResultSet prs = GetStorage().getProjects((DatabaseAccess) null);
            projectId = prs.GetIdForProjectName(projectName);
            templateId = GetStorage().getSchedulerTemplateIdFor(projectId, type);
        }
        else {
            templateId = GetStorage().getSchedulerTemplateIdByName(projectName);
        }

        if (templateId >= 0) {
            if (OsDetector.isWindows()) {
                s = new TaskScheduler(templateId, projectId,
                        projectName, type, GetApplicationStorage());
            }
            else {
                s = new CronScheduler(templateId, projectId,
                        projectName, type, GetApplicationStorage());
            }
        }

        if (s != null && !s.isEnabled()) {
            return s;
        }
        if (s != null) {
            JulianDay today = new JulianDay();
            if (s.getSchedulerChoice() != 3) {
                if (today.GetJulianDay() < s.getStartDate()) {
                    AbstractApplication.Exit(0);
                }
            }
            else {
                if (today.GetJulianDay() != s.getStartDate()) {
                    AbstractApplication.Exit(0);
                }
            }
        }
        return s;
    }

    /**
     * Runs a multiple-update list named on the command line. A missing template logs an event and
     * exits with -5. Otherwise the list's projects are updated one after another with the
     * template's time gap, logging under the list name.
     */
    private void runSchedulerTemplate(String shortName) {
        ScheduleTemplate t = loadTemplate(CMD_UPDATE_LIST);
        ResourceBundle resources = getResourceBundle();
        if (t == null) {
            log(Level.INFO, "template does not exist");
            String logMsg = LocalizedStrings.format(resources, "events.mps.scheduler.done", shortName,
                LocalizedStrings.getString(resources, "logger.mps.template.not.exist"));
            UserLogger.forProject(null).logEvent(2, 3, logMsg);

            AbstractApplication.Exit(-5);
            return;
        }

        // A list id of -1 selects every available project (see getProjectNamesForList).
        ArrayList projects = getProjectNamesForList(t.getProjectListId());
        int timeGap = t.getEffectiveMultiTimeGap();
        updateList = shortName;
        UserLogger logger = UserLogger.forProject(null);
        logger.setProjectName((String) null);
        logger.setStatus(3);

        logger.setLogFileName(shortName);
        logger.setUpdateTemplate(t);
        runUpdateList(projects, timeGap);
        logger.logEvent(0, 3,
            LocalizedStrings.format(resources, "event.mps.done", updateList));
    }

    /**
     * Returns project names for a stored project list. Id -1 means all available projects, and a
     * null list of all names gives an empty result. Elements are returned in the list's own order.
     */
    private ArrayList getProjectNamesForList(int id) {
        ArrayList all = applicationStorage.getAvailableProjectNames();
        ArrayList selected = new ArrayList();
        if (id == -1) {
            if (all != null) {
                selected.addAll(all);
            }
            return selected;
        }

        ProjectList prjList = AbstractApplication.GetApplicationStorage().getProjectListById(id);
        ArrayList engines = prjList.GetProjects();

        if (engines == null) return selected;

        for (Iterator iter = engines.iterator(); iter.hasNext();) {
            ProjectListElement e = (ProjectListElement) iter.next();
            selected.add(e.GetProjectInformation().GetProjectName());
        }

        return selected;
    }

    /**
     * Updates each loadable project in turn and waits for it to finish before the next one.
     * Projects that fail to load are skipped. No gap follows the last project. The gap is only
     * applied when an update was seen running.
     */
    private void runUpdateList(ArrayList projects, int timeGap) {
        for (Iterator iter = projects.iterator(); iter.hasNext(); ) {
            String projectName = (String) iter.next();
            Project prj = Project.GetInstance(projectName);
            prj.SetProjectName(projectName, false, false, false, false);
            if (!prj.IsLoaded()) {
                continue;
            }
            prj.StartGathering(0);
            boolean updateStarted = false;
            // Polls once per second. An update that ended before the first check leaves
            // updateStarted false, so the next project starts without a gap.
            while (prj.IsInstanceUpdateRunning()) {
                updateStarted = true;
                try {
                    Thread.sleep(1000);
                }
                catch (Exception e) {
                }
            }

            if (!iter.hasNext()) {
                break;
            }

            if (updateStarted) {
                // wait the configured time gap before the next project
                try {
                    System.gc();
                    // The gap is timeGap minutes in 5-second steps, logging progress each step.
                    // Example: timeGap 3 gives 36 sleeps of 5 s, 180 s in total.
                    for (int i = 0; i < timeGap * 12; i++) {
                        Thread.sleep(1000 * 5);
                        ProjectUpdateTracker.logMultipleUpdate();
                    }
                }
                catch (Exception e) {
                }
            }
        }
    }

    /**
     * The data folder is held in logDirectory. It is null until SetApplicationFolder or
     * SetupTestsConfiguration sets it.
     */
    public static String GetApplicationFolder() {
        return logDirectory;
    }

    /**
     * With a location, the open project's preferences are saved and its storage closed, then the
     * new folder is stored under the license-dependent key, and true is returned. Without one, the
     * folder is resolved from preferences by resolveDataFolder, whose false result means data was
     * moved to a new folder.
     */
    public static boolean SetApplicationFolder(String location, boolean saveLocally) {
        if (saveLocally) {
            setLocalDataFolder(true);
        }

        Preferences prefs = Preferences.userNodeForPackage(Application.class);
        if (location != null) {
            // The open project's storage lives in the old folder and is closed before logDirectory
            // points elsewhere.
            if (currentProject != null) {
                currentProject.SavePrefs();
                // closing the open project's storage drops its cached project database
                if (currentProject.GetProjectStorage() != null) {
                    currentProject.GetProjectStorage().close();
                }
            }
            logDirectory = location;
            prefs.put(GetDataFolderPref(), logDirectory);

            // Cleared so file logging is treated as unconfigured for the new folder.
            fileLoggingConfigured = false;
            return true;
        }

        return resolveDataFolder();
    }

    /**
     * Works out the data folder from two preferences: the current key (defaulting to the user
     * folder) and the old DataDir key. UI runs create a missing folder or prompt and retry.
     * Headless runs exit with -6 if it is missing. When an old folder exists but the new one did
     * not, data is set up for migration and false is returned.
     */
    protected static boolean resolveDataFolder() {
        Preferences prefs = Preferences.userNodeForPackage(Application.class);

        boolean dataFolderExists = false;
        boolean dataDirExists = false;
        String dataFolderPrefValue = prefs.get(GetDataFolderPref(), getUserPath(DefaultUserDataFolderName));
        String dataDirPrefValue = prefs.get(DataDirPrefKey, "");

        File fdf = new File(dataDirPrefValue);
        File fd = new File(dataFolderPrefValue);

        // An empty preference value counts as a missing folder rather than the current directory.
        if (dataFolderPrefValue.length() > 0) {
            dataFolderExists = fd.exists();
        }

        if (dataDirPrefValue.length() > 0) {
            dataDirExists = fdf.exists();
        }

        // try to create default data folder container
        if (!dataFolderExists && showUiEnabled) {
            boolean success = fd.mkdirs();
            if (!success) {
                AbstractApplication.DataFolderChooser c = new DataFolderChooser(prefs,
                        GetDataFolderPref(), DefaultUserDataFolderName);
                c.promptForFolder();
                // Recurses after the user picks a folder. The new choice is read back from the
                // same preference key.
                return resolveDataFolder();
            }
            else {
                SetUnzipDemo();
                firstTime = true;

            }
        }
        noOldDataFolder = !dataFolderExists && !dataDirExists;
        if (!dataFolderExists && !showUiEnabled) {
           AbstractApplication.Exit(-6);
        }
        // An old folder exists and the new one did not: the new folder is set up,
        // importFromOldToNew is set, and false tells the caller the folder changed.
        if (!dataFolderExists && !noOldDataFolder) {
            if (!showUiEnabled) {
                AbstractApplication.Exit(-6);
            }
            applyDataFolder(dataFolderPrefValue, fdf);
            importFromOldToNew = true;
            return false; // data folder has changed
        }

        return AbstractApplication.initDataFolder(GetDataFolderPref(), DefaultUserDataFolderName);
    }

    /**
     * Chooses the migration target. An empty preference means the default user folder. If that is
     * the same path as the old folder, "1" is appended, so a folder named Data becomes Data1. The
     * choice is persisted and created when missing, which also marks a first run and a pending
     * import.
     */
    private static void applyDataFolder(String dataFolderPrefValue, File dataDir) {
        if (dataFolderPrefValue.length() == 0) {
            dataFolderPrefValue = getUserPath(DefaultUserDataFolderName);
        }

        File dataFolder = new File(dataFolderPrefValue);

        logDirectory = dataDir.getPath();
        if (dataDir.getAbsolutePath().equals(dataFolder.getAbsolutePath())) {
            dataFolder = new File(dataFolder.getPath() + "1");
        }
        logDirectory = dataFolder.getPath();
        File fi = new File(logDirectory);

        Preferences prefs = Preferences.userNodeForPackage(Application.class);
        prefs.put(GetDataFolderPref(), fi.getPath());
        if (!fi.exists() || !fi.isDirectory()) {
            fi.mkdirs();
            firstTime = true;
            importFromOldToNew = true;
        }
    }

    /**
     * Imports each subfolder of the old updatelists folder as one scheduler template. Plain files
     * there are ignored, and nothing happens without an old folder.
     */
    private static void importMultipleUpdateLists() {
        if (GetOldApplicationFolder().length() == 0) {
            return;
        }
        String listsFolderPath = GetOldApplicationFolder() + File.separator + "updatelists";
        File listsFolder = new File(listsFolderPath);
        if (!listsFolder.exists() || !listsFolder.isDirectory()) {
            return;
        }
        File[] folders = listsFolder.listFiles();
        for (int i = 0; i < folders.length; i++) {
            File folder = folders[i];
            if (!folder.isDirectory()) {
                continue;
            }
            String name = folder.getName();
            importUpdateList(name);
        }
    }

    /**
     * Rebuilds one old update list. list.dat supplies the All flag, every Prj-prefixed project
     * name and the TimeGap. The preferences node updatelists/name supplies the schedule. If
     * list.dat cannot be read, allProjects stays false and an empty project list is saved for the
     * template.
     */
    private static void importUpdateList(String name) {
        if (name == null) {
            return;
        }
        HashSet projects = new HashSet();
        boolean allProjects = false;
        int days = 0;

        String dataFolder = GetOldApplicationFolder() + File.separator;
        String listFileName = dataFolder + "updatelists" + File.separator + name + File.separator +
                "list.dat";
        FileInputStream listFile = null;
        try {
            listFile = new FileInputStream(listFileName);

            Properties listProp = new Properties();
            listProp.load(listFile);
            listFile.close();
            // All defaults to "1", so a file without that key counts as covering all projects.
            Integer integer = Integer.valueOf(listProp.getProperty("All", "1"));

            // load the project map
            for (Iterator iterator = listProp.keySet().iterator(); iterator.hasNext();) {
                String key = (String) iterator.next();

                if (key.startsWith("Prj")) {
                    projects.add(listProp.getProperty(key, null));
                }
            }

            allProjects = integer.intValue() == 1;

            // A TimeGap that is not a number is caught below and leaves days at 0, while the
            // project set and All flag already read are kept.
            days = Integer.valueOf(listProp.getProperty("TimeGap", "0")).intValue();
        }
        catch (Exception e) {
            log(Level.INFO, getResourceBundle().getString("multi.cannot_load") + " " + name, e);
        }
        finally {
            if (listFile != null) {
                try {
                    listFile.close();
                }
                catch (IOException e1) {
                }
            }
        }

        Preferences node = Preferences.userNodeForPackage(Application.class).node("updatelists").node(name);
        boolean active = node.getBoolean(SchedulerMultiEnableKey, false);
        int choice = node.getInt(ScheduleMultiChoiceKey, 0);
        // Schedules without a stored start date start on startJulianDay, the day the program
        // started.
        int startDate = node.getInt(SchedulerMultiStartDateKey, startJulianDay);
        int hour = node.getInt(SchedulerMultiHourKey, 0);
        int min = node.getInt(SchedulerMultiMinuteKey, 0);
        int dailyOpt = node.getInt(SchedulerMultiDailyOptionKey, 0);
        int everyXDays = node.getInt(SchedulerMultiEveryXDaysKey, 1);
        String daysBox = node.get(SchedulerMultiDaysKey, "1");
        String monthsBox = node.get(SchedulerMultiMonthsKey, "1");
        int dayXOfMonths = node.getInt(SchedulerMultiDayXOfMonthsKey, 1);

        ScheduleTemplate template = null;
        if (OsDetector.isWindows()) {
            template = new TaskScheduler(-1, -1, name, 0, GetApplicationStorage());
        }
        else {
            template = new CronScheduler(-1, -1, name, 0, GetApplicationStorage());
        }
        template.setAll(active, choice, startDate, dailyOpt, everyXDays, hour, min, daysBox, monthsBox, dayXOfMonths);
        // Templates that end up enabled are marked as old templates.
        if (template.isEnabled()) {
            template.setOldTemplate(true);
        }
        // An all-projects list is stored as list id -2. Otherwise a new project list is saved and
        // its id used.
        if (allProjects) {
            template.setProjectListId(-2);
        }
        else {
            ProjectResultSet prs = GetStorage().getProjects((DatabaseAccess) null);
            HashSet elements = new HashSet();
            for (Iterator iterator = projects.iterator(); iterator.hasNext();) {
                // Names no longer among the stored projects give no info and are dropped from the
                // list.
                ProjectInformation info = prs.GetProjectInfo(prs.GetIdForProjectName((String) iterator.next()));
                if (info != null) {
                    elements.add(new ProjectListElement(info));
                }
            }
            ProjectList list = new ProjectList(name, -1, elements);
            GetStorage().saveProjectList(list);
            template.setProjectListId(list.GetId());
        }
        template.setMultiTimeGap(days);
        // Windows templates are written to storage, other systems insert theirs, following the two
        // scheduler types.
        if (OsDetector.isWindows()) {
            template.writeTo(GetApplicationStorage());
        }
        else {
            template.insertInto(GetApplicationStorage());
        }
    }

    /**
     * Makes the next run unpack the demo archive even when this is not a first start (see run).
     */
    public static void SetUnzipDemo() {
        unzipDemo = true;
    }

    /**
     * Copies old Preferences values into application storage. Each helper copies a value only when
     * it differs from the given default, under the same key unless a new key is given. Panels then
     * reload their settings from storage.
     */
    private static void importOldPreferences() {
        Preferences root = Preferences.userNodeForPackage(Application.class);
        setBooleanPref(root, "UseProxy", null, false);
        setStringPref(root, "ProxyServer", null, "");
        setIntPref(root, "ProxyPort", null, 8080);
        setBooleanPref(root, "UseProxyAuth", null, false);
        setStringPref(root, "ProxyUser", null, "");
        setStringPref(root, "ProxyPass", null, "");
        setBooleanPref(root, "ProxyNtlm", null, false);
        setIntPref(root, "ReportLegendPercent", null, 25);
        setBooleanPref(root, "kUseLocale", null, true);
        setBooleanPref(root, "kLastDateIsShort", null, true);
        setBooleanPref(root, "kUseLocale", null, true);
        setIntPref(root, "kShortSelectedIndex", null, 0);
        setStringPref(root, "kDateDelim", null, "/");
        setStringPref(root, "kLongSelectedIndex", null, "");
        setStringPref(root, "kShortCustomFormat", null, "dd/MM/yy");
        setStringPref(root, "kLongCustomFormat", null, "MMM d, yyyy");

        setBooleanPref(root, "UseWordtrackerApi", null, true);
        setStringPref(root, "WordtrackerKey", null, "");

        Preferences log = root.node("logger");
        setBooleanPref(log, "ErrorType", null, false);
        setBooleanPref(log, "InfoType", null, false);
        setBooleanPref(log, "WarningType", null, false);
        setBooleanPref(log, "LogSendByEmail", null, false);
        setStringPref(log, "LoggerDestEmail", null, "");
        for (int i = 0; i < LoggerDialog.kColumnClass.length; i++) {
            setIntPref(log, "Logger.ColumnWidth" + i, null, 0);
        }
        setIntPref(log, "Logger.SortByColumn", null, LoggerDialog.kSortByColumnDefault);

        Preferences engines = root.node("datagather");
        setIntPref(engines, "KeywordsNumber", null, 100);
        setBooleanPref(engines, "KeywordsSleepCheck", null, false);
        setIntPref(engines, "MaxConnex", null, 5);
        setBooleanPref(engines, "NiceToSEs", null, true);
        // Old depth was stored as pages. Example: SearchDepth 3 becomes 30 results. Without it,
        // NumberOfResults is read directly. Only values other than 50, the GetSearchDepth default,
        // are stored.
        int searchDepth = engines.getInt("SearchDepth", -1);
        int depth = 0;
        if (searchDepth == -1) {
            depth = engines.getInt("NumberOfResults", 50);
        }
        else {
            depth = searchDepth * 10;
        }
        if (depth != 50) {
            GetStorage().setInt("NumberOfResults", depth);
        }

        setIntPref(engines, "PauseBetweenPages", null, 20);
        setIntPref(engines, "PauseBetweenPagesStart", null, 15);
        setIntPref(engines, "Retry", null, 3);
        setIntPref(engines, "SearchEngineFailedNumber", null, 3);
        setIntPref(engines, "SearchEngineWaitTime", null, 15);
        setIntPref(engines, "SleepMin", null, 5);
        setBooleanPref(engines, "UseYahooApi", null, false);
        setStringPref(engines, "UseYahooApiKey", null, "");
        setBooleanPref(engines, "UseSearchEnginesWaiting", null, false);

        Preferences report = root.node("report");
        setStringPref(report, "SMTPSender", null, "");
        setStringPref(report, "SMTPServer", null, "");
        setIntPref(report, "SMTPPort", null, 25);
        setStringPref(report, "CSVSeparator", null, ",");
        setIntPref(report, "CharactersPerInch", null, 10);
        for (int i = 0; i < PageSetupPrefs.widthKeys.length; i++) {
            setFloatPref(report, PageSetupPrefs.widthKeys[i], null, PageSetupPrefs.defaultWidth);
        }
        for (int i = 0; i < PageSetupPrefs.heightKeys.length; i++) {
            setFloatPref(report, PageSetupPrefs.heightKeys[i], null, PageSetupPrefs.defaultHeight);
        }
        for (int i = 0; i < PageSetupPrefs.reportPortraitKeys.length; i++) {
            setBooleanPref(report, PageSetupPrefs.reportPortraitKeys[i], null, PageSetupPrefs.defaultPortraitFlags[i]);
        }
        for (int i = 0; i < CustomizeGlobalDialog.kColumnName.length; i++) {
            setIntPref(report, "CustomizePrefsTable.ColumnWidth" + i, null, CustomizeGlobalDialog.kDefaultColumnWidth[i]);
        }
        setBooleanPref(report, "EmailTextInBody", null, false);
        setBooleanPref(report, "GetImagesFromWeb", null, false);
        setStringPref(report, "GetImagesFromWebPath", null, "");
        setBooleanPref(report, "HTMLIndex", null, true);
        setStringPref(report, "LastSavePath", null, "");
        setIntPref(report, "LinesPerInch", null, 6);
        setBooleanPref(report, "NoEmptyCharts", null, false);
        setIntPref(report, "OverviewHtmlColumnNumber", null, 10);
        setBooleanPref(report, "OverviewLimitHtmlColumnNumber", null, true);
        setIntPref(report, "PageSetupReportType", null, 0);
        setIntPref(report, "PdfSesVertical", null, 2);
        setIntPref(report, "PdfSesVerticalNumber", null, 8);
        setIntPref(report, "AlternateColorR", null,
                ReportPreferencesPanel.defaultColor.getRed());
        setIntPref(report, "AlternateColorG", null,
                ReportPreferencesPanel.defaultColor.getGreen());
        setIntPref(report, "AlternateColorB", null,
                ReportPreferencesPanel.defaultColor.getBlue());
        setIntPref(report, "ReportAlternateColorR", null,
                ReportPreferencesPanel.defaultColor.getRed());
        setIntPref(report, "ReportAlternateColorG", null,
                ReportPreferencesPanel.defaultColor.getGreen());
        setIntPref(report, "ReportAlternateColorB", null,
                ReportPreferencesPanel.defaultColor.getBlue());
        setStringPref(report, "ReportPrefsExtension", null, "");
        setBooleanPref(report, "UseAlternateColor", null, true);
        setBooleanPref(report, "UseReportAlternateColor", null, true);
        setBooleanPref(report, "UseColorChanges", null, false);
        setStringPref(report, "excelfont", null, "Arial");
        setIntPref(report, "excelfontsize", null, 10);
        // Five report transform paths and their use flags are copied by index, with defaults from
        // ReportUtils.
        for (int i = 0; i < 5; i++) {
            setStringPref(report, ReportUtils.getTransformKey(i), null,
                    ReportUtils.getTransformPath(i, false));
        }
        for (int i = 0; i < 5; i++) {
            setBooleanPref(report, "use" + ReportUtils.getTransformKey(i), null, false);
        }

        setDoublePref(report, "pagebottom", null, 0.5);
        setDoublePref(report, "pagetop", null, 0.5);
        setDoublePref(report, "pageleft", null, 0.5);
        setDoublePref(report, "pageright", null, 0.5);
        setBooleanPref(report, "pdfdefaultfont", null, true);
        setStringPref(report, "pdffont", null, com.evdevel.util.ReportHtmlHelper.getDefaultAsianFontName());
        setStringPref(report, "pdffontencoding", null,
                com.evdevel.util.ReportHtmlHelper.getDefaultFontEncoding());

        Preferences ui = Preferences.userNodeForPackage(UserInterface.class);
        setIntPref(ui, "SubmitterSplitter", null, 0);
        setBooleanPref(ui, "ShowNextTime", null, true);
        setStringPref(ui, "import.lasturl", null, "");
        setStringPref(ui, "import.url.lasturl", null, "");
        for (int i = 0; i < SelectSearchEngines.columnNames.length; i++) {
            setIntPref(ui, "SearchEngineSelection.ColumnWidth" + i, null, 0);
        }
        setIntPref(ui, "SearchEngineSelection.SortByColumn", null, 5);
        setStringPref(ui, "QuickReportPath", null, "");
        setIntPref(ui, "QuickReportExt", null, 0);
        setBooleanPref(ui, "QuickReportChartLegend", null, true);
        setBooleanPref(ui, "QuickReportChart", null, true);
        setBooleanPref(ui, "QuickReportColor", null, true);
        for (int i = 0; i < RestoreDialog.COLUMN_NAMES.length; i++) {
            setIntPref(ui, "Restore.ColumnWidth" + i, null, 0);
        }
        setIntPref(ui, "Restore.SortByColumn", null, RestoreDialog.DEFAULT_SORT_COLUMN);
        for (int i = 0; i < SchedulerDialog.COLUMN_KEYS.length; i++) {
            setIntPref(ui, "Scheduler.ColumnWidth" + i, null, 0);
        }
        setIntPref(ui, "LegendDiv", null, 0);
        setIntPref(ui, "LegendDivQ", null, 0);
        setIntPref(ui, "LegendDivSE", null, 0);
        setStringPref(ui, "EmailUser", null, "");
        setStringPref(ui, "EmailPass", null, "");
        setBooleanPref(ui, "UseEmailAuth", null, false);
        setBooleanPref(ui, "ShowProjectChooser", null, true);
        setBooleanPref(ui, "ContinousGraphs", null, false);
        setIntPref(ui, "kAlphaChannelPercent", null, 20);
        setIntPref(ui, "Range", null, 10);
        setBooleanPref(ui, "DisplayMarks", null, true);
        setIntPref(ui, "MarkColorRed", null, 0);
        setIntPref(ui, "MarkColorGreen", null, 0);
        setIntPref(ui, "MarkColorBlue", null, 0);
        setIntPref(ui, "AlphaIntensity", null, 7);
        setIntPref(ui, "Width", null, 800);
        setIntPref(ui, "Height", null, 600);
        setIntPref(ui, "State", null, 0);
        setIntPref(ui, "X", null, 0);
        setIntPref(ui, "Y", null, 0);
        setIntPref(ui, "Divider.TopPanel", null, 0);
        setIntPref(ui, "Divider.Horizontal", null, 0);
        setIntPref(ui, "Divider.Horizontal1", null, 0);
        setIntPref(ui, "Divider.Vertical", null, 250);
        setBooleanPref(ui, "ShowProjectChooser", null, true);
        setBooleanPref(ui, "renamequerywarn", null, false);
        setBooleanPref(ui, "websitesshowupdatedialog", null, false);
        setBooleanPref(ui, "settoday", null, true);
        setBooleanPref(ui, "BackupRemoveData", null, false);
        setStringPref(ui, "backupfolder", null,
                AbstractApplication.GetDefaultBackupFolder());

        for (int i = 0; i < FtpProfilesBookDialog.COLUMN_KEYS.length; i++) {
            setIntPref(ui, "FtpBook.ColumnWidth" + i, null, 0);
        }
        setIntPref(ui, "FtpBook.SortByColumn", null,
                FtpProfilesBookDialog.DEFAULT_SORT_COLUMN);

        for (int i = 0; i < AddressBookDialog.columnNames.length; i++) {
            setIntPref(ui, "AddressBook.ColumnWidth" + i, null, 0);
        }
        setIntPref(ui, "AddressBook.SortByColumn", null,
                AddressBookDialog.defaultSortColumn);

        Preferences projectNode = Preferences.userNodeForPackage(Project.class);

        Preferences overtureKwBuilder = projectNode.node("overturekwbuilder");
        // Builder settings are renamed while copied, for example comparator under
        // overturekwbuilder becomes overture.comparator in storage.
        setIntPref(overtureKwBuilder, "comparator", "overture.comparator", 1);
        setBooleanPref(overtureKwBuilder, "order", "overture.order", false);
        for (int i = 0; i < OvertureSuggestImporter.DEFAULT_COLUMN_WIDTHS.length; i++) {
            setIntPref(overtureKwBuilder, "kwg" + i, "overture.kwg" + i,
                    OvertureSuggestImporter.DEFAULT_COLUMN_WIDTHS[i]);
        }

        Preferences googleKwBuilder = projectNode.node("kwbuilder");
        setIntPref(googleKwBuilder, "comparator", "google.comparator", 1);
        setBooleanPref(googleKwBuilder, "order", "google.order", false);
        for (int i = 0; i < GoogleSuggestImporter.DEFAULT_COLUMN_WIDTHS.length; i++) {
            setIntPref(googleKwBuilder, "kwg" + i, "google.kwg" + i,
                    GoogleSuggestImporter.DEFAULT_COLUMN_WIDTHS[i]);
        }

        Preferences wordtrakerKwBuilder = projectNode.node("wordtrackerkwbuilder");
        setIntPref(wordtrakerKwBuilder, "comparator", "wordtraker.comparator", 1);
        setBooleanPref(wordtrakerKwBuilder, "order", "wordtraker.order", false);
        for (int i = 0; i < WordtrackerImporter.defaultColumnWidths.length; i++) {
            setIntPref(wordtrakerKwBuilder, "kwg" + i, "wordtraker.kwg" + i,
                    WordtrackerImporter.defaultColumnWidths[i]);
        }

        // After the copy, the settings panels re-read their values from storage.
        GetStorage().hasLicense();
        PerformanceOptionsPanel.loadSettings();
        EmailPrefsPanel.readStoredSettings();
        ApplicationOption.LoadValues();
        PageSetupPrefs.loadSettings();
        ReportPreferencesPanel.loadPrefs();
    }

    /**
     * Reads the old preferred engine keys, one per line. A missing file gives an empty set.
     */
    private static HashSet readEnginesSet() {
        HashSet s = new HashSet();
        try {
            String oldPrefsFileName = GetOldApplicationFolder() + File.separator + "data" +
                    File.separator + "preferedengines.dat";
            readLinesInto(s, oldPrefsFileName);
        }
        catch (FileNotFoundException fx) {
            // ignore
        }
        return s;
    }

    /**
     * Adds each trimmed non-blank line to s. It throws FileNotFoundException when the path is
     * missing or not a regular file. Read errors are logged, and lines read before the error stay
     * in s.
     */
    private static void readLinesInto(HashSet s, String oldLanguageFileName) throws FileNotFoundException {
        File oldLanguageFile = new File(oldLanguageFileName);
        if (!oldLanguageFile.exists() || !oldLanguageFile.isFile()) {
            throw new FileNotFoundException();
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(oldLanguageFile));
            String line = null;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0) {
                    continue;
                }
                s.add(line);
            }
        }
        catch (IOException e) {
            log(Level.SEVERE,
                 LocalizedStrings.getString(getResourceBundle(), "file.read.error")
                   + oldLanguageFile.getPath(), e);
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (IOException e) {
                }
            }
        }
    }

    /**
     * Imports old per-engine page counts. Engines with a non-default page count are saved with
     * that count and marked preferred if listed. Listed engines not handled that way are saved
     * with 10 pages and marked preferred. Example: listed {a, b}, a stored at 20, c stored at 30:
     * a gets 20 and preferred, c gets 30 and not preferred, b gets 10 and preferred.
     */
    private static void importSearchEnginePages() {
        HashSet engines = readEnginesSet();

        SearchEngineRegistry registry = SearchEngineRegistry.getInstance();
        Preferences node = Preferences.userNodeForPackage(registry.getEngineClass()).node("page");

        ArrayList ies = registry.getEngines();
        ArrayList sp = new ArrayList();

        for (Iterator iterator = ies.iterator(); iterator.hasNext();) {
            // read the old results per page
            ISearchEngine se = (ISearchEngine) iterator.next();

            // Only engines implementing ISearchEngine3 have page options to compare against.
            if (!(se instanceof ISearchEngine3)) {
              continue;
            }

            ISearchEngine3 se3 = (ISearchEngine3) se;

            ArrayList subList = se.GetSubSearchEngineList();
            for (Iterator iteratorSub = subList.iterator(); iteratorSub.hasNext();) {
              String subseKey = (String) iteratorSub.next();
              int[] pageOptions = se3.GetPageOptions(subseKey);

              int page = node.getInt(subseKey, pageOptions[0]);
              if (page != pageOptions[0]) {
                // Keys that OldProjectImporter cannot map to a current engine are skipped. Such a
                // key is not removed from the listed set, so it is tried again in the second loop
                // and skipped there too.
                String name = OldProjectImporter.resolveEngineKey(subseKey);
                if (name == null) {
                  continue;
                }

                SearchEngineInfo info = SearchEngineInfo.GetSearchEngineInfoInstance(name);
                info.SetGlobalResultsPerPage(page);
                info.SetPrefered(engines.contains(subseKey));
                engines.remove(subseKey);
                sp.add(info);
              }
            }
        }
          for (Iterator iteratorSub = engines.iterator(); iteratorSub.hasNext();) {
              String subseKey = (String) iteratorSub.next();
              String name = OldProjectImporter.resolveEngineKey(subseKey);
              if (name == null) {
                continue;
              }

              SearchEngineInfo info = SearchEngineInfo.GetSearchEngineInfoInstance(name);
              info.SetGlobalResultsPerPage(10);
              info.SetPrefered(true);
              sp.add(info);
          }
        GetStorage().saveSearchEngines(sp);
    }

  /**
   * Copies the old address book and FTP profile book into storage in two separate tries, so a
   * storage error in one does not stop the other. Other exceptions reach importOldData's handler.
   */
  private static void importAddressBook() {
        try {
            ArrayList entries = new ArrayList();
            // update database entry

            for (Iterator it = openOldAddressBook().getEntries().iterator(); it.hasNext();) {
                entries.add(it.next());
            }

            GetStorage().saveAddressBook(null, entries);
        }
        catch (SQLite.Exception e) {
            GetLogger().log(Level.INFO, "Cannot save old AWR address book.", e);
        }

        try {
            List data = new ArrayList();
            for(Iterator i = openOldFtpBook().getProfiles().iterator(); i.hasNext();) {
              data.add(i.next());
            }

            GetStorage().saveFtpProfiles(null, data);
        }
        catch (SQLite.Exception e) {
            GetLogger().log(Level.INFO, "Cannot save old AWR ftp book.", e);
        }
    }

    /**
     * Loads and saves each header and footer set stored as a subfolder of the old headersfooters
     * folder, using the folder name as the set name.
     */
    private static void importHeadersFooters() {
        String folder = GetOldApplicationFolder() + File.separator + "headersfooters";
        File dir = new File(folder);
        if (!dir.exists() || !dir.isDirectory()) {
            return;
        }
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (!file.isDirectory()) {
                continue;
            }
            HeaderFooterLoader loader = new HeaderFooterLoader();
            loader.loadHeaders(file.getName());
            loader.save();
        }
    }

    /**
     * Path of the old address book inside the old data subfolder.
     */
    private static AddressBook openOldAddressBook() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(GetOldApplicationFolder() + File.separator + "data" + File.separator +
                "AddressBook.xml");
      return AddressBookReader.open(buffer.toString());
    }

    /**
     * Path of the old FTP profile book. The resource bundle goes to the loader.
     */
    private static FtpBook openOldFtpBook() {
      StringBuffer buffer = new StringBuffer();
      buffer.append(GetOldApplicationFolder() + File.separator + "data" + File.separator +
          "FtpBook.xml");
      return FtpProfileLoader.loadProfiles(buffer.toString(), getResourceBundle());
    }

    /**
     * Returns the old DataDir preference, cached after the first read. An empty string means no
     * old folder, which the import methods check for.
     */
    public static String GetOldApplicationFolder() {
        if (oldDataFolder == null) {
            Preferences node = Preferences.userNodeForPackage(Application.class);
            oldDataFolder = node.get(DataDirPrefKey, "");
        }
        return oldDataFolder;
    }

    /**
     * Overrides the cached old folder for later imports.
     */
    public static void SetOldApplicationFolder(String dataDir) {
        oldDataFolder = dataDir;
    }

    /**
     * Copies an old boolean into storage only when it differs from the default, so unset or
     * default values leave storage untouched. newPref, when given, replaces the key name.
     */
    private static void setBooleanPref(Preferences pref, String oldPref, String newPref, boolean defaultValue) {
        boolean storedValue = pref.getBoolean(oldPref, defaultValue);
        if (storedValue != defaultValue) {
            if (newPref == null) {
                GetStorage().setBoolean(oldPref, storedValue);
            }
            else {
                GetStorage().setBoolean(newPref, storedValue);
            }
        }
    }

    /**
     * Same copy rule for ints. The value read is returned whether copied or not.
     */
    private static int setIntPref(Preferences pref, String oldPref, String newPref, int defaultValue) {
        int storedValue = pref.getInt(oldPref, defaultValue);
        if (storedValue != defaultValue) {
            if (newPref == null) {
                GetStorage().setInt(oldPref, storedValue);
            }
            else {
                GetStorage().setInt(newPref, storedValue);
            }
        }
        return storedValue;
    }

    /**
     * Same copy rule for floats, compared with != against the default.
     */
    private static float setFloatPref(Preferences pref, String oldPref, String newPref, float defaultValue) {
        float storedValue = pref.getFloat(oldPref, defaultValue);
        if (storedValue != defaultValue) {
            if (newPref == null) {
                GetStorage().setFloat(oldPref, storedValue);
            }
            else {
                GetStorage().setFloat(newPref, storedValue);
            }
        }
        return storedValue;
    }

    /**
     * Same copy rule for doubles.
     */
    private static double setDoublePref(Preferences pref, String oldPref, String newPref, double defaultValue) {
        double storedValue = pref.getDouble(oldPref, defaultValue);
        if (storedValue != defaultValue) {
            if (newPref == null) {
                GetStorage().setDouble(oldPref, storedValue);
            }
            else {
                GetStorage().setDouble(newPref, storedValue);
            }
        }
        return storedValue;
    }

    /**
     * Same copy rule for strings, except that the comparison ignores case, so an old value that
     * differs from the default only in case is not copied.
     */
    private static void setStringPref(Preferences pref, String oldPref, String newPref, String defaultValue) {
        String storedValue = pref.get(oldPref, defaultValue);
        if (!storedValue.equalsIgnoreCase(defaultValue)) {
            if (newPref == null) {
                GetStorage().setString(oldPref, storedValue);
            }
            else {
                GetStorage().setString(newPref, storedValue);
            }
        }
    }

    @Override
    protected void handleConnectionRetry(boolean serverReconnect, boolean ftpRetry) {
        if (serverReconnect) {
            ResetCurrentUser();
            if (applicationStorage != null) {
                applicationStorage.save();
                applicationStorage.execute();
            }
        }
        if (currentProject != null) {
            currentProject.resetState();
        }
        SetNewProjectLocation();
    }

    /**
     * Reloads the current project under its own name. Does nothing when none is open.
     */
    public static void ReloadProject() {
      if (currentProject != null) {
        ((Project) currentProject).ReloadProject(currentProject.getProjectName());
      }
    }

    /**
     * Reopens application storage for the current data folder and reselects a project. Status 9
     * from the storage open hands over to HandleServerConnectionFailed and stops. Without a last
     * selected project, the demo is unpacked. If still none, headless runs or a cancelled wizard
     * exit with 0.
     */
    public static void SetNewProjectLocation() {
        // Computed before the remote flag is updated: true when the current remote setting differs
        // from the one being set, so project loading knows the location type changed.
        boolean cameFromRmt = IsRemoteDatabaseAccess() != !isLocalDataFolder();
        setRemoteDatabaseAccess(!isLocalDataFolder());
        MonthStorage.setFolder(GetApplicationFolder() + File.separator + "data" + File.separator);
        try {
            applicationStorage = AwebrankApplication.getInstance(GetApplicationFolder());
        }
        catch (ConfigurationException cex) {
            if (cex.GetStatus() == 9) {
              HandleServerConnectionFailed(true, false, true, true);
              return;
            }
            logger.severe(cex.getMessage());
        }
        if (currentProject != null) {
            String lastSel = GetApplicationStorage().getLastSelectedProject();
            if (lastSel == null) {
                GetInstance().CheckAndUnpackDemo();
                lastSel = GetApplicationStorage().getLastSelectedProject();
                if (lastSel == null) {
                    if (!ShowUI() || UserInterface.ShowNewProjectStepByStep() == 0) {
                        currentProject = null;
                        AbstractApplication.Exit(0);
                    }
                }
                else {
                    // After a demo unpack, the demo project is opened and its reports are
                    // generated on a background thread.
                    GetProject().SetProjectName(lastSel, true, cameFromRmt, true, ShowUI(), false, true, false);

                    // generate the reports in the background
                    new GroupThread() {
                      @Override
                      public void run() {
                        ReportTemplate.generateAfterUpdate(GetProject());
                      }
                    }.start();
                  }
            }
            else {
                GetProject().SetProjectName(lastSel, true, cameFromRmt, true, ShowUI(), false, true, false);
            }
        }
    }

    /**
     * Deletes every stored project whose name is not in validProjects. A null list removes all of
     * them.
     */
    public static void CheckForRemovedProjects(ArrayList validProjects) {
        ProjectResultSet rset = GetApplicationStorage().getProjects((DatabaseAccess) null);
        Collection engines = rset.GetProjectsNames();
        ArrayList toRemove = new ArrayList();

        for (Iterator iterator = engines.iterator(); iterator.hasNext();) {
            String projectName = (String) iterator.next();
            if (validProjects != null && validProjects.contains(projectName)) {
                continue;
            }
            toRemove.add(projectName);
        }

        GetStorage().removeProjects(toRemove);
    }

    /**
     * Unpacks submit.zip from the working directory into the submit folder when that folder is
     * missing or the archive is newer than its unpacked google.html under en. Example: archive
     * modified at t = 200 and unpacked file at t = 100 means unpack again. A missing unpacked file
     * counts as -1.
     */
    private static void unpackSubmitterFiles() {
        File mainZipFile = new File(workingDirectory + File.separator + "submit.zip");
        if (!mainZipFile.exists()) {
            return;
        }

        int unpack = 0;
        File submitDirectory = new File(GetApplicationFolder() + File.separator + "submit");
        if (!submitDirectory.exists()) {
            unpack = 1;
            submitDirectory.mkdirs();
        }
        if (unpack == 0) {
            // unpack again when the archive is newer than the unpacked files
            long zipModified = mainZipFile.lastModified();
            File unpackedFile = new File(submitDirectory.getPath() + File.separator + "en" + File.separator + "google.html");
            long unpacked = -1;
            if (unpackedFile.exists()) {
                unpacked = unpackedFile.lastModified();
            }
            if (zipModified > unpacked) {
                unpack = 1;
            }
        }
        if (unpack == 0) {
            return;
        }
        try {
            FileUtils.unzip(mainZipFile.getPath(), submitDirectory.getPath());
        }
        catch (Exception e) {
            log(Level.INFO, "could not unzip submitter files", e);
        }
    }

    /**
     * Creates and configures the logger on first use, for code paths reached before
     * SetApplicationFolder.
     */
    public static Logger GetLogger() {
        if (logger == null) {
            configureLogging(true, false);
            logger.log(Level.INFO, "Application start (version " + GetVersionWithPatch() + ")");
        }
        return logger;
    }

    /**
     * Version text for log lines.
     */
    public static String GetVersionWithPatch() {
        return VersionNumber +
                (PatchVersion.length() > 0 ? " build " : "");
    }

    /**
     * Set by SetUnzipDemo and resolveDataFolder. run then unpacks the demo even when the data
     * folder already existed.
     */
    private static boolean unzipDemo;

    /**
     * Locks the template while the task runs so it is not started again. On a Throwable the lock
     * is released and the error rethrown. On normal return the task methods release it themselves.
     */
    private void runScheduledTask(String projectName, ScheduleTemplate t) throws Throwable {
        if (t != null) {
            t.setLocked(true);
        }

        try {
            dispatchTask(projectName, t);
        }
        catch (Throwable tw) {
            if (t != null) {
                t.setLocked(false);
            }
            throw tw;
        }
    }

    /**
     * Routes a headless command. -backup backs up the named project, -update starts gathering,
     * -execute runs the template by its normalized mode: 0 update, 1 backup, 3 report. Other modes
     * do nothing. A named project that failed to load stops here.
     */
    private void dispatchTask(String project, ScheduleTemplate t) throws Throwable {
        if (project != null && !GetProject().IsLoaded()) {
            return;
        }
        if (commandType == CMD_BACKUP) {
            UserLogger logger = UserLogger.forProject(project);
            logger.setUpdateTemplate(t);
            logger.setStatus(8);

            backupProject(project, t);
        }
        else if (commandType == CMD_UPDATE) {
            UpdateCommand(project, null);
        }
        else if (commandType == CMD_EXECUTE) {
            if (t == null) {
                return;
            }
            checkTemplateDate(t);

            if (t.getNormalizedMode() == 0) {
                runUpdateForProjectList(t);
            }
            else if (t.getNormalizedMode() == 1) {
                runBackupTask(t);
            }
            else if (t.getNormalizedMode() == 3) {
                runReportTask(t);
            }
        }
    }

    /**
     * A template priority other than -1 names a single project by id. Otherwise the template's
     * project list is updated, which needs a professional license. A missing list exits with -8.
     */
    private void runUpdateForProjectList(ScheduleTemplate t) throws ConfigurationException {
        ProjectResultSet prs = GetApplicationStorage().getProjects((DatabaseAccess) null);
        if (t.getPriority() != -1) {
            UpdateCommand(prs.GetProjectName(t.getPriority()), t);
        }
        else {
            if (!LicenseManager.isAtLeastProfessional()) {
                return;
            }
            UserLogger logger = UserLogger.forProject(null);
            logger.setStatus(3);
            logger.setUpdateTemplate(t);

            ArrayList projects = null;
            int id = t.getProjectListId();
            ProjectList projectList = AbstractApplication.GetApplicationStorage().getProjectListById(id);
            if (projectList == null) {
                String reason = LocalizedStrings.getString(resourceBundle, "project.list.missing");
                logger.logMessage(2, LocalizedStrings.format(resourceBundle, "events.mps.scheduler.done", t.getLabel(), reason));
                AbstractApplication.Exit(-8);
                return;
            }

            logger.setLogFileName(projectList.GetName());
            projects = projectList.GetProjects();
            ArrayList effective = new ArrayList();
            for (Iterator iter = projects.iterator(); iter.hasNext();) {
                ProjectListElement el = (ProjectListElement) iter.next();
                ProjectInformation inf = el.GetProjectInformation();
                if (inf == null) {
                    continue;
                }
                effective.add(inf.GetProjectName());
            }

            // Projects are tried in list order until one loads. That project becomes
            // currentProject and gathering starts for the whole list from it. If none loads, the
            // failure is logged.
            if (currentProject == null && effective.size() > 0) {
                // load the first project that can be loaded
                int pos = 0;
                int count = effective.size();
                String projectName = null;
                while (pos < count) {
                    try {
                        projectName = (String) effective.get(pos);
                        loadProject(projectName);
                        break;
                    }
                    catch (Exception e) {
                        log(Level.INFO, "Failed to load project " + projectName + " " + e.getMessage(), e);
                        currentProject = null;
                    }
                    pos++;
                }
            }
            if (currentProject != null) {
                GetProject().SetUpdateSchedulerTemplate(t);
                GetProject().StartGathering(effective, projectList.GetName());
            }
            else {
                UserLogger logger2 = UserLogger.forProject(null);
                ResourceBundle bundle = getResourceBundle();
                String reason = LocalizedStrings.getString(bundle, "failed.to.load.all");
                logger2.logMessage(2, LocalizedStrings.format(bundle, "events.mps.scheduler.done",
                        projectList.GetName(), reason));
            }
        }
    }

    /**
     * Backs up one project when the priority holds a project id, otherwise every project in the
     * template's list, logging each failure and continuing. Needs a professional license. A
     * missing list exits with -8. The template lock is released at the end of either branch.
     */
    private void runBackupTask(ScheduleTemplate t) {
        if (!LicenseManager.isAtLeastProfessional()) {
            return;
        }

        ProjectResultSet prs = GetApplicationStorage().getProjects((DatabaseAccess) null);
        String projectName = null;

        if (t.getPriority() != -1) {
            projectName = prs.GetProjectName(t.getPriority());

            UserLogger logger = UserLogger.forProject(projectName);
            logger.setStatus(8);
            logger.setUpdateTemplate(t);

            try {
                backupProject(projectName, t);
            }
            catch (ConfigurationException e) {
                logger.logMessage(2, LocalizedStrings.format(resourceBundle,
                        "scheduler.backup.error", logger.getProjectName(),
                        t.getLabel(), e.getMessage()));
            }
            catch (ProjectBackupRestoreLockException e) {
                logger.logMessage(2, LocalizedStrings.format(resourceBundle,
                        "scheduler.backup.error", logger.getProjectName(),
                        t.getLabel(), e.getMessage()));
            }
            catch (IOException e) {
                logger.logMessage(2, LocalizedStrings.format(resourceBundle,
                        "scheduler.backup.error", logger.getProjectName(),
                        t.getLabel(), e.getMessage()));
            }

            t.setLocked(false);
        }
        else {
            UserLogger e = UserLogger.forProject(null);
            e.setUpdateTemplate(t);
            e.setStatus(9);

            int id = t.getProjectListId();
            ProjectList projectList = AbstractApplication.GetApplicationStorage()
                    .getProjectListById(id);

            if (projectList == null) {
                String reason = LocalizedStrings.getString(resourceBundle, "project.list.missing");
                e.logMessage(2, LocalizedStrings.format(resourceBundle,
                        "events.multibackup.scheduler.error",
                        t.getLabel(), reason));
                AbstractApplication.Exit(-8);
                return;
            }

            ArrayList projects = projectList.GetProjects();
            ResourceBundle resources = getResourceBundle();
            String logMsg = LocalizedStrings.format(resources, "mps.backup.start",
                    t.getLabel());
            e.setLogFileName(t.getLabel());
            e.setSourceName(projectList.GetName());
            e.logMessage(0, logMsg);

            for (Iterator iter = projects.iterator(); iter.hasNext();) {
                ProjectListElement el = (ProjectListElement) iter.next();
                ProjectInformation inf = el.GetProjectInformation();
                projectName = inf.GetProjectName();

                try {
                    backupProject(projectName, t);
                }
                catch (ConfigurationException cex) {
                    e.logMessage(2, LocalizedStrings.format(resourceBundle,
                        "event.mps.project.not.backuped", projectName, t.getLabel(), cex.getMessage()));
                }
                catch (IOException ioe) {
                    e.logMessage(2, LocalizedStrings.format(resourceBundle,
                        "event.mps.project.not.backuped", projectName, t.getLabel(), ioe.getMessage()));
                }
                catch (ProjectBackupRestoreLockException pble) {
                    e.logMessage(2, LocalizedStrings.format(resourceBundle,
                        "event.mps.project.not.backuped", projectName, t.getLabel(), pble.getMessage()));
                }
            }

            e.logMessage(0, LocalizedStrings.format(resources, "mps.backup.done",
                    t.getLabel()));

            t.setLocked(false);
        }
    }

    /**
     * Generates each listed report template for the project. A null collection means no reports
     * are set up.
     */
    private void generateProjectReports(Project prj, ScheduleTemplate t,
            Collection templateIds) {
        if (templateIds == null) {
            return;
        }

        for (Iterator iter = templateIds.iterator(); iter.hasNext();) {
            Integer id = (Integer) iter.next();
            ReportUITemplate uiTemplate = prj.GetUIReportTemplate(id.intValue());
            generateReport(prj, uiTemplate, t);
        }
    }

    /**
     * Report generation type 1 takes the project's ids from the template's properties map. Type 2
     * merges the project's generate-after-update ids with the global ones under id -1, skipping
     * duplicates. Example: project {4, 7} and global {7, 9} give [4, 7, 9]. Other types return
     * null.
     */
    private Collection getReportTemplateIds(ScheduleTemplate t, Integer projectId) {
        Collection templateIds = null;
        if (t.getReportGenerationType() == 1) {
            Map reportMap = t.getProperties();
            templateIds = (Collection) reportMap.get(projectId);
        }
        else if (t.getReportGenerationType() == 2) {
            Collection list = AbstractApplication.GetApplicationStorage().getGenerateAfterUpdateTemplateIds(projectId);
            if (list != null) {
                for (Iterator iter = list.iterator(); iter.hasNext();) {
                    String nameId = (String) iter.next();
                    if (templateIds == null) {
                        templateIds = new ArrayList();
                    }
                    templateIds.add(Integer.valueOf(nameId));
                }
            }

            Collection allGlobalPresent = AbstractApplication.GetApplicationStorage()
                    .getGenerateAfterUpdateTemplateIds(-1);
            if (allGlobalPresent != null) {
                for (Iterator iter = allGlobalPresent.iterator(); iter.hasNext();) {
                    String nameId = (String) iter.next();
                    if (templateIds == null) {
                        templateIds = new ArrayList();
                    }
                    if (!templateIds.contains(Integer.valueOf(nameId))) {
                        templateIds.add(Integer.valueOf(nameId));
                    }
                }
            }
        }
        return templateIds;
    }

    /**
     * Generates reports for each project of the template's list, skipping projects without info or
     * report ids. A missing list exits with -8. The lock is released after the loop.
     */
    private void runReportGenerateTask(ScheduleTemplate t) {
        ProjectList projectList = AbstractApplication.GetApplicationStorage().getProjectListById(t.getProjectListId());
        UserLogger logger = UserLogger.forProject(null);
        logger.setUpdateTemplate(t);
        logger.setStatus(11);

        if (projectList == null) {
            UserLogger e = UserLogger.forProject(null);
            String reason = LocalizedStrings.getString(resourceBundle, "project.list.missing");
            e.logMessage(2, LocalizedStrings.format(resourceBundle,
                    "mps.reportgeneratetask.error", t.getLabel(), reason));
            AbstractApplication.Exit(-8);
            return;
        }

        String logMsg = LocalizedStrings.format(resourceBundle, "mps.reportgeneratetask.start", t.getLabel(), projectList.GetName());
        logger.setLogFileName(t.getLabel());
        logger.setSourceName(projectList.GetName());
        logger.logMessage(0, logMsg);

        ArrayList projects = projectList.GetProjects();
        for (Iterator iter = projects.iterator(); iter.hasNext();) {
            ProjectListElement el = (ProjectListElement) iter.next();
            ProjectInformation inf = el.GetProjectInformation();
            if (inf == null) {
                continue;
            }
            Project prj = Project.GetInstance(inf.GetProjectName());
            // Each project is opened by name without loading the full UI state, and its state is
            // reset after its reports so the next project starts clean.
            prj.SetProjectName(inf.GetProjectName(), false, false, false, false);
            Collection reportTemplateIds = getReportTemplateIds(t, Integer.valueOf(prj.GetID()));
            if (reportTemplateIds == null) {
                continue; // no reports set up
            }

            generateProjectReports(prj, t, reportTemplateIds);
            prj.resetState();
        }

        t.setLocked(false);

        logger.logMessage(0, LocalizedStrings.format(resourceBundle,
                "mps.reportgeneratetask.done", t.getLabel(), projectList.GetName()));
    }

    /**
     * Generates reports for the single project whose id is in the template priority. Every exit
     * path, including load failure and no reports, releases the template lock.
     */
    private void runProjectReportTask(ScheduleTemplate t) {
        ProjectResultSet prs = GetApplicationStorage().getProjects((DatabaseAccess) null);
        String projectName = prs.GetProjectName(t.getPriority());
        if (projectName == null) {
            t.setLocked(false);
            return;
        }
        Project prj = Project.GetInstance(projectName);
        UserLogger logger = UserLogger.forProject(projectName);
        logger.setUpdateTemplate(t);
        logger.setStatus(10);

        try {
            prj.Load(false, false);
        }
        catch (ConfigurationException e) {
            String msg = LocalizedStrings.format(resourceBundle,
                "scheduler.reportgeneration.failed",
                projectName, t.getLabel());
            log(Level.INFO, msg);
            logger.logMessage(2, msg);
            t.setLocked(false);
            return;
        }

        Collection reportTemplateIds = getReportTemplateIds(t, Integer.valueOf(prj.GetID()));
        if (reportTemplateIds == null) {
            t.setLocked(false);
            return;
        }

        generateProjectReports(prj, t, reportTemplateIds);

        t.setLocked(false);
        prj.resetState();
    }

    /**
     * Logs the start under the report and template names and then generates the report. A null
     * template, one that is not set up, is skipped.
     */
    private void generateReport(Project prj, ReportUITemplate uiTemplate,
            ScheduleTemplate t) {
        if (uiTemplate == null) {
            return; // template is not set up
        }

        String msg = LocalizedStrings.format(resourceBundle,
            "scheduler.generatetask.start", uiTemplate.GetName(),
            t.getLabel());
        UserLogger eventLogger = UserLogger.getInstance();
        eventLogger.setLoggerName(uiTemplate.GetName());
        eventLogger.setTemplateName(t.getLabel());
        eventLogger.logMessage(0, msg);

        prj.GenerateReport(uiTemplate);
    }

    /**
     * Needs a professional license. Priority -1 means a project list, anything else a single
     * project id.
     */
    private void runReportTask(ScheduleTemplate t) {
        if (!LicenseManager.isAtLeastProfessional()) {
            return;
        }

        if (t.getPriority() == -1) {
            runReportGenerateTask(t);
        }
        else {
            runProjectReportTask(t);
        }
    }

    /**
     * Needs a professional license. Checks the given template's date or loads the backup template,
     * then writes a serialized backup into the backup folder and uploads it over FTP when that
     * option is on. Without a template, log labels fall back to the project name.
     */
    private void backupProject(String projectName, ScheduleTemplate t) throws
            IOException, ProjectBackupRestoreLockException, ConfigurationException {
        if (!LicenseManager.isAtLeastProfessional()) {
            return;
        }
        if (t != null) {
            checkTemplateDate(t);

        }
        else {
            t = loadTemplate(CMD_BACKUP);
        }

        ResourceBundle resources = getResourceBundle();
        UserLogger eventLogger = UserLogger.getInstance();
        String msg = LocalizedStrings.format(resources,
            "scheduler.backup.start", projectName, t != null? t.getLabel() : projectName);
        eventLogger.setProjectName(projectName);
        eventLogger.setTemplateName(t != null? t.getLabel() : projectName);
        eventLogger.logMessage(0, msg);

        AbstractApplication.GetApplicationStorage().saveSerializedEntry(projectName,
                AbstractApplication.GetApplicationStorage().getBackupFolder(), null, null);
        if (BackupDialog.isFtpOptionEnabled()) {
            BackupDialog.uploadBackup(BackupDialog.buildBackupFileName(projectName),
                    AbstractApplication.GetApplicationStorage().getBackupFolder(),
                    BackupDialog.getProfile(BackupDialog.getFtpProfileId()));
        }
        eventLogger.logMessage(0, LocalizedStrings.format(getResourceBundle(),
            "scheduler.backup.done", projectName, t != null? t.getLabel() : projectName));
    }

    /**
     * A null name is ignored. When the instance returned for the name already carries that name it
     * is pre-loaded and loaded. Otherwise it is renamed to the name, which loads it. Failures come
     * out as ConfigurationException.
     */
    private void loadProject(String projectName) throws ConfigurationException {
        if (projectName == null) {
            return;
        }
        currentProject = Project.GetInstance(projectName);
        if (currentProject.getProjectName() != null && currentProject.getProjectName().equals(projectName)) {
            currentProject.PreLoad();
            currentProject.Load(showUiEnabled, false);
        }
        else GetProject().SetProjectName(projectName, false, false, showUiEnabled, false);
    }

    public static final int NO_COMMAND = -1;
    /**
     * Stays NO_COMMAND for a windowed start. parseArguments sets one of the CMD values.
     */
    private int commandType = NO_COMMAND;
    public static final int CMD_UPDATE = 0;
    public static final int CMD_BACKUP = 1;
    public static final int CMD_UPDATE_LIST = 2;
    public static final int CMD_EXECUTE = 3;

    /**
     * Reads leading options until the first argument not starting with a dash. Unknown options are
     * ignored and a later command overrides an earlier one. -help, or a command without its value,
     * prints usage and returns false.
     */
    private boolean parseArguments(String[] args) {
        int pos = 0;

        while (pos < args.length && args[pos].startsWith("-")) {
            String arg = args[pos];
            pos++;

            if (arg.equals("-help")) {
                System.out.println("Usage: AdvancedWebRanking [-update ProjectName]");
                System.out.println("Usage: AdvancedWebRanking [-backup ProjectName]");
                System.out.println("Usage: AdvancedWebRanking [-updatelist ProjectList]");
                System.out.println("Usage: AdvancedWebRanking [-fixkeywords]");
                System.out.println("Usage: AdvancedWebRanking [-defaultjavalookandfeel]");
                return false;
            }

            if (arg.equals("-update")) {
                showUiEnabled = false;
                commandType = CMD_UPDATE;
                if (pos >= args.length) {
                    System.out.println("Usage: AdvancedWebRanking [-update ProjectName]");
                    return false;
                }
                try {
                    projectName = args[pos++];
                    if (!OsDetector.isWindows()) {
                        // On systems other than Windows, backslashes are removed before URL
                        // decoding. Example: My\%20Site becomes My%20Site and then My Site.
                        projectName = projectName.replaceAll("\\\\", "");
                    }
                    projectName = URLDecoder.decode(projectName, "UTF-8");
                }
                catch (UnsupportedEncodingException e) {
                    projectName = args[pos++];
                }
            }
            if (arg.equals("-execute")) {
                showUiEnabled = false;
                commandType = CMD_EXECUTE;
                if (pos >= args.length) {
                    System.out.println("Usage: AdvancedWebRanking [-execute SchedulerTemplateId]");
                    return false;
                }
                try {
                    projectName = args[pos++];
                    if (!OsDetector.isWindows()) {
                        projectName = projectName.replaceAll("\\\\", "");
                    }
                    projectName = URLDecoder.decode(projectName, "UTF-8");
                }
                catch (UnsupportedEncodingException e) {
                    projectName = args[pos++];
                }
            }
            if (arg.equals("-backup")) {
                showUiEnabled = false;
                commandType = CMD_BACKUP;
                if (pos >= args.length) {
                    System.out.println("Usage: AdvancedWebRanking [-backup ProjectName]");
                    return false;
                }
                try {
                    projectName = URLDecoder.decode(args[pos++], "UTF-8");
                }
                catch (UnsupportedEncodingException e) {
                    projectName = args[pos++];
                }
            }

            if (arg.equals("-updatelist")) {
                showUiEnabled = false;
                commandType = CMD_UPDATE_LIST;
                if (pos >= args.length) {
                    System.out.println("Usage: AdvancedWebRanking [-updatelist ProjectList]");
                    return false;
                }
                try {
                    projectName = URLDecoder.decode(args[pos++], "UTF-8");
                }
                catch (UnsupportedEncodingException e) {
                    projectName = args[pos++];
                }
            }


            if (arg.equals("-defaultjavalookandfeel")) {
                crossPlatformLFForced = true;
            }
            if (arg.startsWith("-useJavaPath=")) {
                // Sets the Java executable path used by scheduled items to the text after the
                // equals sign.
                ScheduleItem.setJavaPath(arg.substring("-useJavaPath=".length()));
            }
        }
        return true;
    }


    /**
     * Applies the base class look-and-feel defaults. Init calls it only in windowed mode.
     */
    private void applyUIDefaults() {
        SetUIDefaults();
    }

    /**
     * @return the version of the database schema this program writes
     */
    @Override
    protected int getClientDbVersion() {
        return BuildNumber;
    }

    /**
     * Opens storage without resetting the initialized state.
     */
    protected boolean initStorageDefault() {
        return initStorage(false);
    }

    @Override
    protected boolean initStorage(boolean resetInitialized) {
        if (logDirectory == null) {
            SetApplicationFolder(null, false);
        }

        try {
            if (LicenseManager.isLicensed() && LicenseManager.isFreeEdition()) {
                if (AbstractApplication.IsRemoteDatabaseAccess()) {
                    setRemoteDatabaseAccess(false);
                }
            }
            applicationStorage = AwebrankApplication.openApplication(logDirectory, resetInitialized);
            unpackSubmitterFiles();
        }
        catch (ConfigurationException cex) {
            if (ShowUI()) {
                JOptionPane.showMessageDialog(UserInterface.getMainFrame(), cex.getMessage());
            }
            GetLogger().log(Level.INFO, cex.getMessage());
            AbstractApplication.Exit(-2);
        }

        return true;
    }

    /**
     * Prepares a headless setup for tests: admin user, schemas bound to BuildNumber, the given
     * data folder and storage. No prompts or exits for missing folders, and a storage failure is
     * only logged.
     */
    public static void SetupTestsConfiguration(String dataFolder) {
        showUiEnabled = false;
        setAppClass(Application.class);
        SetUser(new UserProfile(-1, "Aministrator", "", 0));
        SetUserAccessGroup(AccessGroup.GetAdminDefault());
        GetInstance();
        MonthStorage.setSchema(RankSchema.getInstance(BuildNumber));
        ProjectStorage.setSchema(DatabaseSchema.getInstance(BuildNumber));
        AwebrankApplication.setSchemaSource(AppDatabaseSchema.getInstance(BuildNumber));

        logDirectory = dataFolder;
        SetApplicationFolderPath(dataFolder);

        logger = Logger.getLogger("com.evdevel");
        configureLogging(false, false);
        MonthStorage.setFolder(GetApplicationFolder() + "/data/");
        try {
            applicationStorage = AwebrankApplication.getInstance(logDirectory);
        }
        catch (ConfigurationException e) {
            log(Level.INFO, "Failed initializing application preferences database: " + e.getMessage());
        }
    }


    /**
     * Hands application database updates to AbstractProject with the given updater.
     */
    public static void UpdateDatabase(ApplicationDatabase application, ProjectUpdater updater) {
        AbstractProject.updateApplicationSettings(application, updater);
    }

    @Override
    public String GetVersion() {
        return VersionNumber;
    }

    @Override
    public String GetPatchVersion() {
        return PatchVersion;
    }

    @Override
    public void HideSplashScreen() {
        Splash.HideSplash();
    }

    @Override
    public String GetGlobalReportsPath(String reportTemplateName) {
        String path = ApplicationOption.GetGlobalReportsPath();
        return path + File.separator + reportTemplateName;
    }

    @Override
    protected int getBuildNumber() {
        return BuildNumber;
    }

    @Override
    protected AbstractReportTemplate createReportTemplate(int reportMode) {
        if (reportMode == 1) {
            return new TriggerReportTemplate();
        }
        return new ReportTemplate();
    }

    @Override
    protected Vector loadProjectDays(String projectName, ProjectStorage2 storage) {
        return Project.GetProjectUpdateDays(storage);
    }

    @Override
    protected ProjectManager getExternalStorage(String filename) throws ConfigurationException {
        return AwrProjectLoader.load(filename, (ConfigurationListener) null);
    }

    /**
     * Opens the registration step for the license status: 0 welcome, 1 and 2 expiry dialog, 3
     * short customer info form offline. Other statuses open nothing. Dialogs are set to server
     * mode first.
     */
    @Override
    public void StartServerRegistrationWizard() {
        AbstractDialogBase.SetServer(true);
        AbstractDialogBase.SetFrame(false);
        switch (LicenseManager.getLicenseStatus()) {
            case 0:
                new RegistrationWelcomeDialog();
                break;
            case 1:
            case 2:
                new LicenseExpiredDialog(UserInterface.getMainFrame(), true, true, true).ShowDialog();
                break;
            case 3:
                CustomerInfoDialog.setFullForm(false);
                ProxySettingsDialog.setOnlineMode(false);
                new CustomerInfoDialog();
                break;
            default:
                break;
        }
    }

    @Override
    public int GetServerLicenseFromWebServer(String remoteId) {
        return LicenseManager.requestFreeLicense(remoteId, "", AbstractApplication.GetDefaultProxySettings());
    }

    @Override
    protected void showTooManyUsersRunning(int users, boolean midUpdate) {
        new TooManyAppsRunningDialog("http://www.vendor.example/licenses.html",
                "http://www.vendor.example/purchase.html",
                users, midUpdate).setVisible(true);
    }

    @Override
    public void ShowErrorReport(String text) {
        Action sendReport = new ErrorReportingDialog(text, false).getAction();
        sendReport.actionPerformed(null);
    }

    @Override
    public String GetApplicationVersion() {
        return "7.5";
    }

    @Override
    public int GetInstanceProjectEstimatedWorkersStep1(int id) {
        ProjectResultSet resultSet = GetApplicationStorage().getProjects((DatabaseAccess) null);
        String name = resultSet.GetProjectName(id);
        if (name == null) {
            return 0;
        }
        ProjectManager managerFile = null;
        ProjectStorage2 storage = null;
        try {
            managerFile = AbstractApplication.GetExternalApplicationStorageInstance(GetBaseLocation());
            storage = managerFile.openProjectDatabase(name, GetBaseLocation(), true);


            final ResultSet keywords = new ResultSet();
            final ResultSet searchEngines = new ResultSet();
            ProjectDataAccess da = new ProjectDataAccess() {
                @Override
                public void execute() throws SQLite.Exception, ConfigurationException {
                    queryInto("SELECT COUNT(*) FROM SearchEngines WHERE Active=1;", searchEngines);
                    queryInto("SELECT COUNT(*) FROM Keywords WHERE Active=1;", keywords);
                }

                @Override
                public String getTitle() {
                    return "EstimateWorkersStep1";
                }
            };
            AbstractProject.readDatabases(storage.getStorage(), da);

            if (searchEngines.GetRowCount() == 0 || keywords.GetRowCount() == 0) {
                return 0;
            }
            else {
                return Integer.parseInt(((String[]) searchEngines.GetRows().get(0))[0])
                        * Integer.parseInt(((String[]) keywords.GetRows().get(0))[0]);
            }

        }
        catch (ConfigurationException e) {
            log(Level.INFO, "Could not get the estimate workers", e);
            return 0;
        }
        finally {
            if (storage != null) {
                storage.execute();
            }
            if (managerFile != null) {
                managerFile.execute();
            }
        }
    }

    @Override
    public int GetInstanceProjectEstimatedWorkersStep2(int id) {
        return 0;
    }

    @Override
    protected String[] getEmailAndServerValues() {
        String smtpServer = GetStorage().getString("SMTPServer", "");

        String emailFrom = GetStorage().getString("SMTPSender", "");
        return new String[]{smtpServer, emailFrom};
    }

    @Override
    public void StopProgress() {
        ProgressReport.stopRefreshTask();
    }

    @Override
    protected void notifyUpdateAvailable(String version, boolean showMessage) {
        if (currentProject == null) {
            // no project selected
            return;
        }
        currentProject.SetUpdateAvailableUI(version, showMessage);
    }

    @Override
    protected boolean isHistoryInSent() {
      return false;
    }

    /**
     * Values follow the TitleDescriptionColumns constants. 0, no columns, when unset.
     */
    public static int GetTitleDescriptionColumnsInReports() {
        return GetStorage().getInt(TitleDescriptionColumnsInReportsKey, 0);
    }

    public static void SetTitleDescriptionColumnsInReports(int columns) {
        GetStorage().setInt(TitleDescriptionColumnsInReportsKey, columns);
    }

    /**
     * Defaults to false when unset.
     */
    public static boolean ShowOnlyBestInUIReports() {
        return GetStorage().getBoolean(ShowOnlyBestInUIReportsKey, false);
    }

    public static void SetShowOnlyBestInUIReports(boolean value) {
        GetStorage().setBoolean(ShowOnlyBestInUIReportsKey, value);
    }

    public static void SetShowTranslationInUI(boolean value) {
        GetStorage().setBoolean(ShowTranslationInUIKey, value);
    }

    public static void SetShowTranslationInPrintable(boolean value) {
        GetStorage().setBoolean(ShowTranslationInPrintableKey, value);
    }

    public static boolean GetShowTranslationInUI() {
        return GetStorage().getBoolean(ShowTranslationInUIKey, false);
    }

    public static boolean GetShowTranslationInPrintable() {
        return GetStorage().getBoolean(ShowTranslationInPrintableKey, false);
    }

    /**
     * Defaults to true, unlike the other flags here.
     */
    public static boolean IncludeProjectNameInReportHeader() {
        return GetStorage().getBoolean(IncludeProjectNameInReportHeaderKey, true);
    }

    public static void SetIncludeProjectNameInReportHeader(boolean include) {
        GetStorage().setBoolean(IncludeProjectNameInReportHeaderKey, include);
    }

    /**
     * Both title and description source flags default to false.
     */
    public static boolean GetTitleDescriptionFromSEs() {
        return GetStorage().getBoolean(GetTitleDescriptionSesKey, false);
    }

    public static void SetTitleDescriptionSEs(boolean value) {
        GetStorage().setBoolean(GetTitleDescriptionSesKey, value);
    }

    public static boolean GetTitleDescriptionFromURLs() {
        return GetStorage().getBoolean(GetTitleDescriptionURLsKey, false);
    }

    public static void SetTitleDescriptionURLs(boolean value) {
        GetStorage().setBoolean(GetTitleDescriptionURLsKey, value);
    }

    @Override
    protected void openInBrowser(String url) {
      LicenseManager.updateLicenseIfChanged(url);
    }

    /**
     * Requests an evaluation upgrade for a registered license. Trial and unlicensed states return
     * at once. Result -2 shows the denied box, -3 a download error plus a proxy hint when a proxy
     * is on, -4 a plain download error, -5 a proxy authentication error. 0 reloads the license,
     * confirms, and refreshes the help menu.
     */
    public void UpgradeLicense(int licenseType, AbstractUserInterface ui) {
        if (LicenseManager.isTrialMode() || LicenseManager.isUnlicensed()) {
            return;
        }

        int requestResult = LicenseManager.requestEvaluatedLicense(LicenseManager.getLicenseId(),
                licenseType, AbstractApplication.GetDefaultProxySettings());

        switch (requestResult) {
            case -2:
                new EvaluationDeniedBox(AbstractUserInterface.getMainFrame(), "http://www.vendor.example/support.html").ShowDialog();
                break;
            case -3:
                String message = resourceBundle.getString("getlic.err.download");
                if (AbstractApplication.GetDefaultProxySettings().isProxyEnabled()) {
                    message += "\n" + resourceBundle.getString("reg.proxy.senderror.info");
                }
                JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(),
                        message, resourceBundle.getString("error"),
                        JOptionPane.ERROR_MESSAGE);
                break;
            case -4:
                JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(),
                        resourceBundle.getString("getlic.err.download"));
                break;
            case -5:
                JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(),
                        resourceBundle.getString("proxyauth1"),
                        resourceBundle.getString("error"),
                        JOptionPane.ERROR_MESSAGE);
                break;
            case 0:
                LicenseManager.reloadLicense();
                new EvaluationAboutBox(ui).show(LocalizedStrings.getString(resourceBundle, "getlic.ok.title"),
                   LocalizedStrings.getString(resourceBundle, (licenseType == 0 ? "license.updated.evaluation" : "evaluation.retrieved.message")));
                if (ui != null) {
                  ((UserInterface)ui).UpdateHelpMenu();
                }
                break;
            default:
                break;
        }
    }

    public void OpenPurchaseUrl() {
        UserInterface.OpenPurchaseURL();
    }

    /**
     * 1 for enterprise or server licenses, 2 for professional, 3 for anything lower.
     */
    public int GetEvaluationLicenseType() {
        if (LicenseManager.isEnterpriseOrServer()) {
            return 1;
        }
        else if (LicenseManager.isAtLeastProfessional()) {
            return 2;
        }
        return 3;
    }

    /**
     * Opens the evaluation dialog with this object as the license callback.
     */
    public void ShowEvaluationDialog(AbstractUserInterface parent) {
        new EvaluateEnterpriseProDialog("com/evdevel/ui/images/trial-awr.png", this, parent).setVisible(true);
    }

    @Override
    public String GetCSVSeparator() {
        return ReportUtils.csvSeparator();
    }

    /**
     * Null query gives null. Otherwise the name with its translation when the UI option is on, the
     * plain name otherwise.
     */
    public static String GetQueryUIDisplay(Query query) {
      if (query == null) {
        return null;
      }
      if (GetShowTranslationInUI()) {
        return query.GetNameWithTranslation();
      }
      else {
        return query.GetName();
      }
    }

    /**
     * Same choice as GetQueryUIDisplay but driven by the printable option.
     */
    public static String GetQueryPrintableDisplay(Query query) {
      if (GetShowTranslationInPrintable()) {
        return query.GetNameWithTranslation();
      }
      else {
        return query.GetName();
      }
    }


    @Override
    protected void updateRemaining(ArrayList list, String projectName) {
        ProjectList projectList = ProjectList.CreateEmptyProjectList();
        projectList.SetName(projectName);
        ProjectResultSet prs = GetStorage().getProjects((DatabaseAccess) null);

        for (int i = 0; i < list.size(); i++) {
            int listProjectId = prs.GetProjectId((String) list.get(i));
            if (listProjectId != -1) {
                projectList.AddProject(new ProjectListElement(prs.GetProjectInfo(listProjectId), i));
            }
        }
        UserInterface.GetInstance(null).UpdateList(projectList, 0);
    }

    @Override
    protected void checkProjectsLimit(boolean refreshUi) {
        ProjectResultSet prs = GetStorage().getProjects((DatabaseAccess) null);
        int count = prs.GetProjectsNames().size();

        boolean updateResultSet = false;
        if (!LicenseManager.isFreeEdition()) {
            updateResultSet = LicenseManager.isProjectLimitReached();
            LicenseManager.setProjectLimitReached(false);
        }
        else {
            if (count > LicenseManager.getMaxProjects()) {
                updateResultSet = !LicenseManager.isProjectLimitReached();
                LicenseManager.setProjectLimitReached(true);
                if (ShowUI()) {
                    JOptionPane.showMessageDialog(UserInterface.getMainFrame(),
                            LocalizedStrings.format(resourceBundle, "project.limit",
                                    Integer.toString(LicenseManager.getMaxProjects()),
                                    Integer.toString(count)),
                            LocalizedStrings.getString(resourceBundle, "warning"),
                            JOptionPane.WARNING_MESSAGE);
                }
            }
        }
        if (updateResultSet) {
            if (refreshUi && ShowUI()) {
                UserInterface.RefreshProjectCombo();
            }
            else {
                GetApplicationStorage().getProjects((DatabaseAccess) null);
            }
        }
    }

    @Override
    protected int getMaxProjects() {
        return LicenseManager.getMaxProjects();
    }

    /**
     * Delegates to the shared base locale, which GetLanguage uses when no language code is set.
     */
    public static Locale GetLocale() {
        return com.evdevel.ApplicationBase.GetLocale();
    }

    /**
     * Registered in run for windowed starts. When the JVM stops without a requested quit while an
     * exit is expected, it records a forced stop, logs if an update was still running and saves
     * the current project's preferences.
     */
    static class ShutdownHook extends GroupThread {
        @Override
        public void run() {
            if (!Application.quitRequested && Application.shouldExit) {
                // cleanup unfinished tasks
                  UserLogger.getInstance().reportForcedStop();
                if (currentProject != null) {
                    if (GetProject().IsInstanceUpdateRunning()) {
                        log(Level.INFO, "Shutdown hook called before update was completed");
                    }
                    currentProject.SavePrefs();
                }
            }
        }
    }

    /**
     * Started after UI startup. After 15 seconds and any login in progress it offers a patch.
     * After another 15 seconds and login wait it fetches the latest version with the configured
     * timeouts, and if newer, shows the new-version dialog on the event thread.
     */
    public static class NewVersionChecker extends GroupThread {
        @Override
        public void run() {
            try {
                Thread.sleep(1000 * 15);
            }
            catch (InterruptedException ie) {
            }

            // first check for patches

             // wait while a user login is in progress
            while (UserLogin.IsUserLoginInProgress()) {
                try {
                    Thread.sleep(1000);
                }
                catch (InterruptedException iex) {
                }
            }

            PatchUpdater.checkAndOfferPatch(VersionNumber,
                        PatchVersion);

             try {
                 Thread.sleep(1000 * 15);
             }
             catch (InterruptedException ie) {
             }

             // wait while a user login is in progress
            while (UserLogin.IsUserLoginInProgress()) {
                try {
                    Thread.sleep(1000);
                }
                catch (InterruptedException iex) {
                }
            }

             // next try to offer the new application
             final String latestVersion = PatchUpdater.fetchLatestVersion(AbstractApplication.GetDefaultProxySettings(),
                     PerformanceOptionsPanel.getReadTimeOut(),
                     PerformanceOptionsPanel.getConnectionTimeOut(),
                     CheckUrlNewApp);
             // A failed fetch returns null, and headless runs never show the dialog.
             if (latestVersion == null || !showUiEnabled) {
                 return;
             }

             SwingUtilities.invokeLater(new Runnable() {
                 public void run() {
                     if (AbstractApplication.IsNewerVersion(latestVersion, VersionNumber)) {
                         UserInterface.ShowNewVersionDialog(latestVersion);
                     }
                 }
             });
        }
    }

    /**
     * Loads the help dialog on a background thread after the project is loaded, keeping startup
     * responsive.
     */
    public static class DeferredStarter extends GroupThread {
      DeferredStarter() {
      }

      @Override
      public void run() {
        showUserInterface();
      }

      void showUserInterface() {
        UserInterface.getHelpDialog();
      }
    }




    /**
     * Preference keys read by importUpdateList from each old updatelists node.
     */
    private static final String SchedulerMultiHourKey = "SchedulerMultiHour";
    private static final String SchedulerMultiMinuteKey = "SchedulerMultiMinute";
    private static final String SchedulerMultiEveryXDaysKey = "SchedulerMultiEveryXDays";
    private static final String SchedulerMultiDaysKey = "SchedulerMultiDays";
    private static final String SchedulerMultiMonthsKey = "SchedulerMultiMonths";
    private static final String SchedulerMultiDayXOfMonthsKey = "SchedulerMultiDayXOfMonths";
    private static final String SchedulerMultiDailyOptionKey = "SchedulerMultiDailyOption";
    private static final String SchedulerMultiEnableKey = "SchedulerMultiEnable";
    private static final String ScheduleMultiChoiceKey = "ScheduleMultiChoice";
    private static final String SchedulerMultiStartDateKey = "SchedulerMultiStartDate";


    public static final boolean DefaultFlag = false;
    public static final int ZeroValue = 0;
    public static final String OneValueA = "1";
    public static final String OneValueB = "1";
    public static final int ModeDefault = 0;
    public static final int ModeOne = 1;
    public static final int ModeOneAlt = 1;
    /**
     * Assigned in the static initializer to the Julian day at class load.
     */
    public static final int startJulianDay;
    public static final int ZeroAlt = 0;
    public static final int ZeroAlt2 = 0;

}
