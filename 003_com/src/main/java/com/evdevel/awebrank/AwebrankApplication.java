/*
 * Holds the single application object: it opens the application storage, upgrading or reverting it
 * when needed, logs a user in, loads that user's global preferences and caches search engines,
 * filters, search-engine lists, date ranges and keyword categories. Reads are wrapped in
 * ProjectDataAccess subclasses handed to AbstractProject.readApplicationSettings. Writes are
 * wrapped in ProjectUpdater subclasses handed to Application.UpdateDatabase or
 * AbstractProject.updateApplicationSettings, where drop runs SQL and getTertiaryLastInsertId
 * returns the new row id. Cached result sets carry an in-sync flag that writers clear so the next
 * read queries again. Static helpers take the storage as an argument so they work on any
 * ApplicationDatabase.
 */
package com.evdevel.awebrank;

import SQLite.Database;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationBase2;
import com.evdevel.ConfigurationException;
import com.evdevel.ProjectSnapshot;
import com.evdevel.ReportSettings;
import com.evdevel.awebrank.dates.DateRange2;
import com.evdevel.awebrank.datetemplates.DateCriteriaTemplate;
import com.evdevel.awebrank.db.DomainPageResultSet;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.db.DomainsResultSet;
import com.evdevel.awebrank.db.ExportTemplateResultSet;
import com.evdevel.awebrank.db.FilterResultSet;
import com.evdevel.awebrank.db.IdFilterRule;
import com.evdevel.awebrank.db.QueryResultSet;
import com.evdevel.awebrank.db.SEResultSet;
import com.evdevel.awebrank.db.SqlStatements;
import com.evdevel.awebrank.db.TriggerConditionsResultSet;
import com.evdevel.awebrank.db.TriggerTemplatesResultSet;
import com.evdevel.awebrank.filters.ComplexFilter;
import com.evdevel.awebrank.filters.ComplexFilterComponent;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.filters.FilterRegistry;
import com.evdevel.awebrank.filters.SimpleFilter;
import com.evdevel.awebrank.project.AWRProjectInformation;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.project.QueryCategory;
import com.evdevel.awebrank.project.QueryFilterItem;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.TriggerReportData;
import com.evdevel.awebrank.reports.TriggerReportTemplate;
import com.evdevel.awebrank.searchengine.LocalObject;
import com.evdevel.awebrank.ui.adwordspreviewtool.AdwordsPreviewLocation;
import com.evdevel.db.ApplicationDatabase;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.db.ProjectDatabase3;
import com.evdevel.db.SqlQueries;
import com.evdevel.db.RemoteDatabase;
import com.evdevel.db.schema.DbSchemaUpgradeTool;
import com.evdevel.project.ProjectBase;
import com.evdevel.project.ProjectInformation;
import com.evdevel.project.ProjectStorage2;
import com.evdevel.project.ProjectDataAccess;
import com.evdevel.project.ProjectUpdater;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.ProjectListElement;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.resultset.ReportTemplatesResultSet;
import com.evdevel.resultset.ResultSet;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.project.AbstractProject;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.ui.UITemplate;
import com.evdevel.ui.profiles.UserLogin;
import com.evdevel.util.DesCipher;
import com.evdevel.util.FileUtils;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.IntHashTable;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;
import com.evdevel.util.ServerAccessData;
import com.evdevel.util.UserProfile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

public class AwebrankApplication extends ApplicationBase2 {
    /**
     * The shared instance. initializeDatabase creates it, openApplication returns it, and
     * onStorageClosed sets it back to null so the next open builds a fresh one.
     */
    private static AwebrankApplication instance;
    /**
     * Set when openApplication reopens storage on an existing instance. Once it is set,
     * getServerAccessData resets the storage before every lookup.
     */
    private boolean reloadPending;
    /**
     * Built lazily by getSeReader and then reused. Its isAvailable ties each read to the in-sync
     * flag of seResultSet.
     */
    private ProjectDataAccess seReader;
    /**
     * One reader shared by every loadTriggerConditions call, whichever storage the call uses. Each
     * call overwrites its project id before reading.
     */
    private static TriggerReader triggerReader;
    /**
     * Cache of search engines keyed by id. readSearchEngines replaces it only when its query
     * succeeds.
     */
    private SEResultSet seResultSet;
    /**
     * Cache of saved filters. Every filter write and invalidateCaches marks it out of sync, so the
     * next loadFilters or readFilterSet reads the condition details again.
     */
    private FilterResultSet filterResultSet;
    /**
     * Categories that apply to the project last passed to loadKeywordCategories, keyed by category
     * id. addKeywordCategory and updateKeywordCategory add or drop entries according to
     * inCurrentProject.
     */
    private IntHashTable globalCategories;
    /**
     * Every keyword category, keyed by id, whichever projects it applies to.
     */
    private IntHashTable allCategories;
    /**
     * DateRange2 objects rebuilt from storage after each save, update or delete of a range.
     * Readers get the same Vector through getSimpleMultipleDates.
     */
    public Vector simpleMultipleDates;
    /**
     * IdFilterRule objects, one per stored search-engine list, rebuilt by readSeLists after each
     * change.
     */
    private ArrayList seLists;
    /**
     * setupDefaultSearchEngines writes this key and the next one as string literals, so a rename
     * has to change both places.
     */
    private static final String PREFERRED_SE_IMPORTED_KEY = "PreferredSearchEnginesImported";
    private static final String DEFAULT_SE_SET_KEY = "DefaultSearchEnginesSet";
    /**
     * Written by addKeywordCategory and from inside the updater of updateKeywordCategory. It
     * records whether the category just saved applies to the project id given, which decides if it
     * goes into globalCategories.
     */
    private boolean inCurrentProject;

    /**
     * Opens with the version check on (ignoreVersion false). Otherwise identical to
     * openApplication.
     */
    public static synchronized AwebrankApplication getInstance(final String fileName) throws ConfigurationException {
        return openApplication(fileName, false);
    }

    public static synchronized AwebrankApplication openApplication(final String fileName, final boolean ignoreVersion) throws ConfigurationException {
        // True when the remote-access state recorded by the state flag no longer matches the
        // current remote-access setting, meaning the user switched between local and server
        // storage.
        final boolean clientSwitch = getStateFlag() != AbstractApplication.IsRemoteDatabaseAccess();
        // First call: the flag is brought into line with the setting before the storage opens, so
        // initializeDatabase sees the right mode.
        if (instance == null) {
            if (clientSwitch) {
                setStateFlag(AbstractApplication.IsRemoteDatabaseAccess());
            }
            initializeDatabase(fileName, ignoreVersion);
        } else if (clientSwitch || getStateFlag() || applicationFolder.compareTo(fileName) != 0) {
            // Pending preference changes are stored before the storage is replaced, because the
            // reopen clears appPreferences.
            instance.invalidateCachesAndSave();
            ProjectBase.clearErrors();
            if (clientSwitch) {
                setStateFlag(AbstractApplication.IsRemoteDatabaseAccess());
            }
            // The current user is dropped so loadStorage logs in again against the reopened
            // storage.
            AbstractApplication.ResetCurrentUser();
            AwebrankApplication.instance.reloadPending = true;
            initializeDatabase(fileName, ignoreVersion);
            // After the registry reset, isConfigured is false, so the check below feeds it the
            // local and Adwords settings of the reopened storage.
            SearchEngineRegistry.reset();
        }
        // Runs on every call but configures the registry only once per reset.
        if (!SearchEngineRegistry.isConfigured()) {
            SearchEngineRegistry.setLocalSettings(instance.getLocalSettings(), instance.getAdwordsSettings());
        }
        return AwebrankApplication.instance;
    }

    /**
     * Caches start empty. Nothing is read from storage here; loadStorage fills them.
     */
    public AwebrankApplication(final String fileName) throws ConfigurationException {
        super(fileName);
        this.seResultSet = new SEResultSet();
        this.filterResultSet = new FilterResultSet();
        this.globalCategories = new IntHashTable();
        this.allCategories = new IntHashTable();
        this.inCurrentProject = false;
    }

    /**
     * put* are aliases for the base class setters, keeping a map-like naming for callers.
     */
    public void putString(final String key, final String value) {
        this.setString(key, value);
    }

    public void putInt(final String key, final int value) {
        this.setInt(key, value);
    }

    public void putBoolean(final String key, final boolean value) {
        this.setBoolean(key, value);
    }

    /**
     * @return true when the stored "UseProxy" flag differs from the proxy settings in effect
     */
    public boolean isProxySettingChanged() {
        // A missing key reads as false, so with no stored value this is true exactly when the
        // proxy in effect is enabled.
        return this.getBoolean("UseProxy", false) != AbstractApplication.GetDefaultProxySettings().isEnabled();
    }

    // Opens the storage, repeating after a schema upgrade or a revert to the old data folder.
    private static void initializeDatabase(final String fileName, final boolean ignoreVersion) throws ConfigurationException {
        // Controls the do-while below. A continue inside a do-while jumps to the condition test,
        // so a continue with this false ends the loop, and one with this true opens the storage
        // again.
        boolean dataMigrated = false;
        do {
            try {
                // The object is made only once. Retries after an upgrade or revert reuse it and
                // only reopen its storage.
                if (AwebrankApplication.instance == null) {
                    AwebrankApplication.instance = new AwebrankApplication(fileName);
                }
                AwebrankApplication.instance.openStorage(fileName, ignoreVersion);
                // Remote storage is never upgraded from here. Opening it is enough.
                if (getStateFlag()) {
                    return;
                }
                final DbSchemaUpgradeTool upgradeTool = AwebrankApplication.instance.storage.getUpgradeTool();
                // Nothing to migrate: clearing the flag makes the continue end the loop with the
                // storage open.
                if (upgradeTool == null || !upgradeTool.needsUpgrade()) {
                    dataMigrated = false;
                    continue;
                }
                // The path is captured before close because the backup below needs it.
                final String oldDataFolder = AwebrankApplication.instance.storage.getFilePath();
                AwebrankApplication.instance.storage.close();
                // A backup of the old data is made unless the migrate-backup setting is off; its
                // default is on.
                if (AbstractApplication.GetMigrateBackup(true)) {
                    backupOldDatabase(oldDataFolder, upgradeTool.getOldVersion());
                }
                // The upgrade reads the data folder and works through the tmp folder. Its result
                // goes both to the static dbUpgraded and to the loop flag: true reopens the
                // upgraded storage on the next pass, false leaves the loop with the storage
                // closed.
                dbUpgraded = (dataMigrated = AwebrankApplication.instance.upgradeDatabase(upgradeTool, String.valueOf(fileName) + File.separator + "data" + File.separator, String.valueOf(fileName) + File.separator + "tmp" + File.separator));
            } catch (ConfigurationException ce) {
                // SQLite failures go straight to the caller with no message box.
                if (ce.GetStatus() == ConfigurationException.kSqliteFailed) {
                    throw ce;
                }
                // A read-only storage cannot be converted: the user is told, and the exception is
                // rethrown at the end of the catch.
                if (AwebrankApplication.instance.storage.isReadOnly()) {
                    AbstractApplication.log(Level.INFO, LocalizedStrings.format(Application.getResourceBundle(), "Unsupported database file format.", ce.getMessage()));
                    if (Application.ShowUI()) {
                        JOptionPane.showMessageDialog(null, LocalizedStrings.format(Application.getResourceBundle(), "app.cannot.convert", ce.getMessage()), LocalizedStrings.getString(Application.getResourceBundle(), "error"), JOptionPane.ERROR_MESSAGE);
                    }
                } else if (ce.GetStatus() == ConfigurationException.kIncompatibleDbVersion) {
                    if (Application.ShowUI()) {
                        final File backupDir = new File(fileName, "backup");
                        final File oldBackupDir = new File(backupDir, "oldversion");
                        final File oldVersionFile = new File(oldBackupDir, "version.txt");
                        if (oldVersionFile.exists()) {
                            String oldVersionString = null;
                            try {
                                oldVersionString = FileUtils.readFile(oldVersionFile);
                            } catch (IOException e) {
                                AbstractApplication.log(Level.INFO, "Failed to retrieve content for: " + oldVersionFile, e);
                            }
                            if (oldVersionString != null) {
                                final int oldVersion = Integer.parseInt(oldVersionString.trim());
                                // Revert is offered only if the backed-up data is no newer than
                                // what this client reads. Example: version.txt holds 12 and the
                                // client version is 12, so it is offered; with 13 it is not.
                                if (oldVersion <= AbstractApplication.GetClientDbVersion()) {
                                    final int answer = JOptionPane.showConfirmDialog(null, "This data folder has been migrated by a newer AWR version.\nHowever, you can revert to your old data from before the migration.\nDo you want to revert to the old data folder?", "Warning", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                                    // Only an explicit No exits. Yes, or closing the dialog
                                    // (CLOSED_OPTION), goes on to revert.
                                    if (answer == JOptionPane.NO_OPTION) {
                                        AbstractApplication.Exit(0);
                                    }
                                    // Close errors are ignored so the revert can still replace the
                                    // files.
                                    try {
                                        AwebrankApplication.instance.storage.close();
                                    } catch (Throwable t) {
                                    }
                                    revertDatabase(fileName);
                                    // Makes the continue go round again and open the reverted
                                    // storage.
                                    dataMigrated = true;
                                    continue;
                                }
                            }
                        }
                    }
                    // Reached when there is no usable backup, the backup is too new, or no UI is
                    // shown: the newer-database message is logged and shown before the rethrow.
                    AbstractApplication.log(Level.INFO, LocalizedStrings.format(Application.getResourceBundle(), "Unsupported application preferences database file format.", ce.getMessage()));
                    if (Application.ShowUI()) {
                        JOptionPane.showMessageDialog(null, LocalizedStrings.getString(Application.getResourceBundle(), "cannot.load.newer.app.db"), LocalizedStrings.getString(Application.getResourceBundle(), "error"), JOptionPane.ERROR_MESSAGE);
                    }
                }
                throw ce;
            }
        } while (dataMigrated);
    }

    @Override
	protected synchronized void loadStorage() throws ConfigurationException {
        // Preferences of any earlier user are cleared before login so they cannot leak into the
        // new session.
        this.appPreferences.CleanupAll();
        if (AbstractApplication.ShowUI()) {
            if (AbstractApplication.GetUserProfile() == null) {
                // The source asked hasLicense() here. hasLicense() is the "store the preferences"
                // hook (always true); right after CleanupAll that save would store an empty set,
                // so its answer (true) is used without the call. OPEN QUESTION (see report): if
                // this was a different predicate, the else branch is the remembered-user login.
                final boolean autoLoginFirst = true;
                if (autoLoginFirst) {
                    // The splash is hidden first on these systems so the login dialog is not
                    // covered.
                    if (OsDetector.isMac() || OsDetector.isLinux()) {
                        Splash.HideSplash();
                    }
                    // Stored credentials are tried first, and the login dialog appears only if
                    // they give no profile. Cancelling reports the server connection as failed and
                    // aborts the load with kSettingsChanged.
                    if (!tryAutoLogin()) {
                        final UserLogin login = new UserLogin(AdvancedWebRanking.class, this, this.storage instanceof RemoteDatabase);
                        if (login.GetCancelPressed()) {
                            AbstractApplication.HandleServerConnectionFailed(true, false, false, false);
                            throw new ConfigurationException("Settings have changed. Switching to local.", ConfigurationException.kSettingsChanged);
                        }
                    }
                } else {
                    // This branch sets the owner from stored preferences first and shows the
                    // dialog only if no profile results.
                    onInitialized();
                    if (AbstractApplication.GetUserProfile() == null) {
                        final UserLogin login = new UserLogin(AdvancedWebRanking.class, this, this.storage instanceof RemoteDatabase);
                        if (login.GetCancelPressed()) {
                            AbstractApplication.HandleServerConnectionFailed(true, false, false, false);
                            throw new ConfigurationException("Settings have changed. Switching to local.", ConfigurationException.kSettingsChanged);
                        }
                    }
                }
            }
        } else {
            // Without a UI the stored last user is used; onInitialized falls back to Administrator
            // with the empty-password hash.
            onInitialized();
        }
        // Loading cannot continue without a user, so the process exits here.
        if (AbstractApplication.GetUserProfile() == null) {
            AbstractApplication.Exit(-13);
        }
        // Caches are invalidated after login so every later read queries the storage for this
        // user.
        this.invalidateCaches();
        // Reads the current user's global preferences into appPreferences. If that query fails in
        // SQLite, the plain global-preferences query is used instead.
        final ProjectDataAccess pr = new ProjectDataAccess() {
            @Override
			public void execute() throws SQLite.Exception {
                try {
                    this.insert(SqlQueries.selectGlobalPreferencesForCurrentUser(), AwebrankApplication.this.appPreferences);
                } catch (SQLite.Exception ex) {
                    this.insert(SqlStatements.selectGlobalPreferences(), AwebrankApplication.this.appPreferences);
                }
            }

            @Override
			public String getTitle() {
                return "GlobalPrefsReader";
            }
        };
        AbstractProject.readApplicationSettings(this.storage, pr);
        AbstractApplication.TryUpdateCSSStyles(this);
        // (the source also tested a 'licenseHolderFlag' that no class holds; re-reading the local
        // settings is harmless, so it runs whenever the remote storage is opened with a UI)
        if (getStateFlag() && AbstractUserInterface.getInstance() != null) {
            this.onDataReset();
        }
        // A configuration error before any UI exists means the server could not be reached, so the
        // user is told and the process exits.
        if (ProjectBase.getConfigurationError() != null && AbstractUserInterface.getInstance() == null) {
            if (AbstractApplication.ShowUI()) {
                JOptionPane.showMessageDialog(null, LocalizedStrings.format(AbstractApplication.getResourceBundle(), "server.connect.failed", AbstractApplication.GetApplicationServer(), Integer.toString(AbstractApplication.GetApplicationServerPort())));
            }
            AbstractApplication.Exit(-12);
        }
        // Order matters: the search engines must be loaded before the preferred list can be built
        // from them, and the SE lists are read afterwards so they include that list.
        this.setupDefaultSearchEngines();
        this.reloadSeLists();
        this.reloadSimpleMultipleDates();
        // Filter combo boxes are refreshed last, keeping their selection, once filters can be read
        // from the new storage.
        FilterRegistry.resetCombosKeepSelection(true, false, this);
        UIOutputViewManager.setToggleTextVisible(getBoolean("Views.DisplayText", true));
    }

    @Override
	public boolean isUserAllowed(final UserProfile prof) {
        // Switching users only happens with a UI and an existing logged-in user. Otherwise false,
        // and nothing changes.
        if (!AbstractApplication.ShowUI()) {
            return false;
        }
        if (AbstractApplication.GetUserProfile() == null) {
            return false;
        }
        try {
            // The switch is refused when the storage reports no entry for the profile's user name,
            // or when the check itself fails.
            if (!this.storage.isProjectPresent(prof.GetUserName())) {
                return false;
            }
        } catch (ConfigurationException e) {
            AbstractApplication.log(Level.SEVERE, "Failed to change user : " + e.getMessage());
            return false;
        }
        // Same sequence as the end of loadStorage: clear preferences, set user and access group,
        // invalidate caches, then read the new user's preferences, with the same per-user and
        // global fallback.
        this.appPreferences.CleanupAll();
        AbstractApplication.SetUser(prof);
        Application.SetUserAccessGroup(AbstractApplication.GetAccessGroup(prof.GetAccessGroupLevelId()));
        this.invalidateCaches();
        final ProjectDataAccess pr = new ProjectDataAccess() {
            @Override
			public void execute() throws SQLite.Exception {
                try {
                    this.insert(SqlQueries.selectGlobalPreferencesForCurrentUser(), AwebrankApplication.this.appPreferences);
                } catch (SQLite.Exception ex) {
                    this.insert(SqlStatements.selectGlobalPreferences(), AwebrankApplication.this.appPreferences);
                }
            }

            @Override
			public String getTitle() {
                return "GlobalPrefsReader";
            }
        };
        AbstractProject.readApplicationSettings(this.storage, pr);
        return true;
    }

    @Override
    public UserProfile[] getUserProfiles() {
        // Built once and reused until something clears userProfiles.
        if (this.userProfiles != null) {
            return this.userProfiles;
        }
        // Editions other than enterprise or server always get a single Administrator profile with
        // id -1 and the hash of an empty password.
        if (!LicenseManager.isEnterpriseOrServer()) {
            this.userProfiles = new UserProfile[1];
            this.userProfiles[0] = new UserProfile(-1, "Administrator", AbstractApplication.getStringMD5(""), 0);
            return this.userProfiles;
        }
        return super.getUserProfiles();
    }

    /**
     * ReportSettings' hook run before the storage is switched or closed (and by the preference
     * pages after their changes): stores the application preferences; always true.
     */
    @Override
    public boolean hasLicense() {
        // Delegates so switching or closing storage stores preferences first. The result is always
        // true.
        return invalidateCachesAndSave();
    }

    public boolean invalidateCachesAndSave() {
        // Nothing to store before the preferences exist, and that still counts as success.
        if (this.appPreferences == null) {
            return true;
        }
        final ProjectUpdater saveAdapter = new ProjectUpdater() {
            @Override
			public String getUpdaterName() {
                return "ApplicationStorageSaveAdapter";
            }

            @Override
			public void performUpdate() throws SQLite.Exception {
                try {
                    // Skipped when the preferences match what is stored.
                    if (AwebrankApplication.this.appPreferences.IsInSync()) {
                        return;
                    }
                    this.drop("begin; ");
                    // Without a logged-in user the rows are stored under user id -1.
                    int userId = -1;
                    if (Application.GetUserProfile() != null) {
                        userId = Application.GetUserProfile().GetId();
                    }
                    // Replaces the user's rows whole: delete everything, then insert each key.
                    // Example: user 7 with keys A and B gives one delete plus two insert
                    // statements sent as one newline-joined drop, inside begin and commit.
                    this.drop(SqlQueries.deleteGlobalPreferences(userId));
                    final StringBuffer sb = new StringBuffer();
                    for (final String key : (Set<String>) AwebrankApplication.this.appPreferences.GetKeys()) {
                        final String val = (String)AwebrankApplication.this.appPreferences.GetValue(key, null);
                        sb.append(SqlQueries.insertGlobalPreference(key, val, userId) + "\n");
                    }
                    this.drop(sb.toString());
                    this.drop("commit; ");
                } catch (SQLite.Exception ex) {
                    Application.log(Level.SEVERE, "Failed to save application preferences: " + ex.getMessage());
                }
            }
        };
        Application.UpdateDatabase(this.storage, saveAdapter);
        try {
            // The user log is cleared after each save; a failure there is only logged.
            this.clearLogEvents();
        } catch (SQLite.Exception ex) {
            AbstractApplication.log(Level.INFO, "Failed to clear the user log", ex);
        }
        return true;
    }

    public void saveFilter(final Filter filter, final boolean newCommponet) {
        if (filter == null) {
            return;
        }
        final ProjectUpdater saveAdapter = new ProjectUpdater() {
            @Override
			public String getUpdaterName() {
                return "FilterSaveAdapter";
            }

            @Override
			public void performUpdate() throws SQLite.Exception {
                // Reading the filters here, in the same access, refreshes the cache and tells
                // whether any filter is stored yet; insertCondition gets that as its first
                // argument.
                final FilterResultSet filters = AwebrankApplication.readFilterSet(this, AwebrankApplication.this.filterResultSet);
                final boolean empty = filters.GetKeys().size() == 0;
                this.drop("begin; ");
                final boolean simple = filter instanceof SimpleFilter;
                // A filter never stored has id -1. It gets a condition row, takes the new row id,
                // and then its simple values or components are written under that id.
                if (filter.GetID() == -1) {
                    this.drop(SqlStatements.insertCondition(empty, filter.GetName(), simple));
                    final int fid = this.getTertiaryLastInsertId();
                    filter.SetID(fid);
                    if (simple) {
                        this.drop(SqlStatements.insertSimpleCondition(fid, ((SimpleFilter)filter).GetCriteria(), ((SimpleFilter)filter).GetOperation(), ((SimpleFilter)filter).GetValue()));
                    } else {
                        AwebrankApplication.this.saveComplexFilter((ComplexFilter)filter, this);
                    }
                } else if (simple) {
                    // For a stored simple filter, a true flag only updates its values. A false
                    // flag deletes complex rows under its id, marks the condition simple and
                    // inserts a simple row.
                    if (newCommponet) {
                        this.drop(SqlStatements.updateSimpleCondition(filter.GetID(), ((SimpleFilter)filter).GetCriteria(), ((SimpleFilter)filter).GetOperation(), ((SimpleFilter)filter).GetValue()));
                    } else {
                        this.drop(SqlStatements.deleteComplexCondition(filter.GetID()));
                        this.drop(SqlStatements.updateCondition(filter.GetID(), filter.GetName(), true));
                        this.drop(SqlStatements.insertSimpleCondition(((SimpleFilter)filter).GetID(), ((SimpleFilter)filter).GetCriteria(), ((SimpleFilter)filter).GetOperation(), ((SimpleFilter)filter).GetValue()));
                    }
                } else if (newCommponet) {
                    this.drop(SqlStatements.deleteSimpleCondition(filter.GetID()));
                    this.drop(SqlStatements.updateCondition(filter.GetID(), filter.GetName(), false));
                    AwebrankApplication.this.saveComplexFilter((ComplexFilter)filter, this);
                } else {
                    this.drop(SqlStatements.deleteComplexCondition(filter.GetID()));
                    AwebrankApplication.this.saveComplexFilter((ComplexFilter)filter, this);
                }
                this.drop("commit; ");
                // Marked stale after commit so the next filter read picks up the new rows and
                // details.
                AwebrankApplication.this.filterResultSet.SetInSync(false);
            }
        };
        Application.UpdateDatabase(this.getStorage(), saveAdapter);
        // Combo boxes are rebuilt after the write, with true as the first argument, the same as
        // after a rename.
        FilterRegistry.resetCombos(true, this);
    }

    public void deleteFilter(final Filter filter) {
        if (filter == null) {
            return;
        }
        final ProjectUpdater deleteAdapter = new ProjectUpdater() {
            @Override
			public String getUpdaterName() {
                return "FilterDeleteAdapter";
            }

            @Override
			public void performUpdate() throws SQLite.Exception {
                try {
                    // The condition is removed by id. Template caches are invalidated as well,
                    // because cached templates read by the base class may still hold the deleted
                    // filter.
                    this.drop(SqlStatements.deleteCondition(filter.GetID()));
                    AwebrankApplication.this.filterResultSet.SetInSync(false);
                    AwebrankApplication.this.invalidateTemplateCaches();
                } catch (SQLite.Exception ex) {
                    AbstractApplication.log(Level.SEVERE, "Failed to delete the filter " + filter.GetName(), ex);
                }
            }
        };
        Application.UpdateDatabase(this.getStorage(), deleteAdapter);
        // Rebuilt with false as the first argument, unlike save and rename.
        FilterRegistry.resetCombos(false, this);
    }

    public void renameFilter(final Filter filter, final String newName) {
        // A null filter, or a null or empty name, leaves everything unchanged.
        if (filter == null || newName == null || newName.length() == 0) {
            return;
        }
        final ProjectUpdater renameAdapter = new ProjectUpdater() {
            @Override
			public String getUpdaterName() {
                return "FilterRenameAdapter";
            }

            @Override
			public void performUpdate() throws SQLite.Exception {
                try {
                    // The name is rewritten together with the simple-or-complex flag, taken from
                    // the filter's runtime type.
                    this.drop(SqlStatements.updateCondition(filter.GetID(), newName, filter instanceof SimpleFilter));
                    AwebrankApplication.this.filterResultSet.SetInSync(false);
                } catch (SQLite.Exception ex) {
                    AbstractApplication.log(Level.SEVERE, "Failed to rename the filter " + filter.GetName() + " to " + newName, ex);
                }
            }
        };
        Application.UpdateDatabase(this.getStorage(), renameAdapter);
        FilterRegistry.resetCombos(true, this);
    }

    @Override
	public void invalidateCaches() {
        // Adds the filter cache to what the base class invalidates, so filters are read again
        // after a user or storage change.
        super.invalidateCaches();
        this.filterResultSet.SetInSync(false);
    }

    /**
     * Precondition: the complex filter already has its id, as saveFilter assigns it first.
     * Components are stored in list order with positions 0, 1, 2 and so on.
     */
    private void saveComplexFilter(final ComplexFilter filter, final ProjectUpdater adapter) throws SQLite.Exception {
        final ArrayList components = filter.GetComponents();
        int pos = 0;
        for (final ComplexFilterComponent ctx : (ArrayList<ComplexFilterComponent>) components) {
            final Filter compFilter = ctx.GetFilter();
            // A component never stored is first inserted as an unnamed simple condition, so it
            // must be a SimpleFilter. Example: components [A with id 5, new B] give B a fresh id,
            // then link rows at positions 0 and 1.
            if (compFilter.GetID() == -1) {
                adapter.drop(SqlStatements.insertCondition(false, "", true));
                final int fid = adapter.getTertiaryLastInsertId();
                compFilter.SetID(fid);
                adapter.drop(SqlStatements.insertSimpleCondition(fid, ((SimpleFilter)compFilter).GetCriteria(), ((SimpleFilter)compFilter).GetOperation(), ((SimpleFilter)compFilter).GetValue()));
            }
            adapter.drop(SqlStatements.insertComplexCondition(filter.GetID(), compFilter.GetID(), ctx.GetOperation(), ctx.GetNegation(), pos++));
        }
    }

	public void saveProjectReportTemplates(final ProjectBase open, final ArrayList templates) {
        // The base class saves the templates. Then the trigger data of each template is built and
        // stored through the project's own storage.
        super.saveReportTemplates(open.getProject().GetID(), templates);
        // With no templates, nothing is written to the project's keys.
        if (templates != null && templates.size() != 0) {
            final Project data = (Project)open.getProject();
            ArrayList triggers = null;
            for (final ReportTemplate rit : (ArrayList<ReportTemplate>)templates) {
                // The stored report inputs: the template's keywords, engines and pages; a template
                // generated after each update of this project is marked enabled.
                final TriggerReportData td = new TriggerReportData(rit.getId(), rit.getSelectedQueries(), rit.getSelectedSes(), rit.getSelectedPages());
                td.setEnabled(rit.isFlagG());
                if (triggers == null) {
                    triggers = new ArrayList();
                }
                triggers.add(td);
            }
            // One TriggerReportData per template, in template order, is passed to saveProjectKeys.
            data.GetStorage().saveProjectKeys(triggers);
        }
    }

    public SEResultSet getSeResultSet() {
        return this.seResultSet;
    }

    private ProjectDataAccess getSeReader() {
        if (this.seReader == null) {
            this.seReader = new ProjectDataAccess() {
                @Override
				public boolean isAvailable() {
                    // The reader asks to run only while the engine cache is out of sync.
                    return !AwebrankApplication.this.seResultSet.IsInSync();
                }

                @Override
				public void execute() throws SQLite.Exception {
                    AwebrankApplication.this.readSearchEngines(this);
                }

                @Override
				public String getTitle() {
                    return "SEReader";
                }
            };
        }
        return this.seReader;
    }

    public SEResultSet loadSeResultSet() {
        // Reads through the shared seReader and returns the cache field, not the reader's result,
        // so after a failed read the previous set comes back.
        AbstractProject.readApplicationSettings(this.getStorage(), this.getSeReader());
        return this.seResultSet;
    }

    public SEResultSet readSearchEngines(final DatabaseAccess da) {
        try {
            // The cache is replaced only when applyLimit succeeds. On an SQLite error the error is
            // logged, null is returned and the old cache stays.
            this.seResultSet = (SEResultSet)da.applyLimit(this.seResultSet, SqlStatements.selectSearchEnginesForUser(), false);
            return this.seResultSet;
        } catch (SQLite.Exception e) {
            Application.log(Level.INFO, e.getMessage(), e);
            return null;
        }
    }

    public FilterResultSet loadFilters() {
        final ProjectDataAccess pr = new ProjectDataAccess() {
            @Override
			public boolean isAvailable() {
                // The same in-sync rule as the search-engine reader, applied to filters.
                return !AwebrankApplication.this.filterResultSet.IsInSync();
            }

            @Override
			public void execute() throws SQLite.Exception, ConfigurationException {
                AwebrankApplication.readFilterSet(this, AwebrankApplication.this.filterResultSet);
            }

            @Override
			public String getTitle() {
                return "Filter reader";
            }
        };
        AbstractProject.readApplicationSettings(this.storage, pr);
        return this.filterResultSet;
    }

    public FilterResultSet readFilters(final DatabaseAccess da) {
        return readFilterSet(da, this.filterResultSet);
    }

    public static FilterResultSet readFilterSet(final DatabaseAccess da, final FilterResultSet rs) {
        // A null set gets a fresh one. A null access still returns null.
        FilterResultSet filters = rs;
        if (rs == null) {
            filters = new FilterResultSet();
        }
        if (da == null) {
            return null;
        }
        // Sync state is taken before the condition list is read; the simple and complex details
        // are read only when the set was stale at the start.
        final boolean synced = filters.IsInSync();
        try {
            // Condition rows come first so the detail rows below can find their filter objects by
            // id.
            da.applyLimit(filters, SqlStatements.selectConditions(), false);
            if (!synced) {
                final ResultSet simple = new ResultSet();
                da.insert(SqlStatements.selectSimpleConditions(), simple);
                for (int n = 0; n < simple.GetRowCount(); ++n) {
                    final String[] row = (String[]) simple.GetRows().get(n);
                    // Rows without exactly four columns are skipped. A simple row carries filter
                    // id, criterion, operation and value; rows for ids not in the set are ignored.
                    if (row.length == 4) {
                        final Integer fid = Integer.valueOf(row[0]);
                        final int crit = Integer.parseInt(row[1]);
                        final int comp = Integer.parseInt(row[2]);
                        final int value = Integer.parseInt(row[3]);
                        final SimpleFilter gf = (SimpleFilter)filters.GetFilter(fid);
                        if (gf != null) {
                            gf.SetProperties(crit, comp, value);
                        }
                    }
                }
                final ResultSet complex = new ResultSet();
                da.insert(SqlStatements.selectComplexConditions(), complex);
                for (int n = 0; n < complex.GetRowCount(); ++n) {
                    final String[] row = (String[]) complex.GetRows().get(n);
                    // A complex row carries parent id, component id, operation and a negation flag
                    // (1 means negated). Example: row 1005, 12, 1, 0 links predefined filter 12
                    // into filter 1005, not negated.
                    if (row.length == 4) {
                        final Integer fid = Integer.valueOf(row[0]);
                        final int cid = Integer.parseInt(row[1]);
                        final int op = Integer.parseInt(row[2]);
                        final int neg = Integer.parseInt(row[3]);
                        Filter ctx = null;
                        final ComplexFilter cf = (ComplexFilter)filters.GetFilter(fid);
                        // Component ids below 1000 are looked up in FilterRegistry's predefined
                        // filters. Higher ids point to saved filters in this same set, which is
                        // why simple filters get their values first.
                        if (cid < 1000) {
                            ctx = FilterRegistry.getPredefinedFilter(cid);
                        } else {
                            ctx = filters.GetFilter(cid);
                        }
                        if (ctx != null) {
                            cf.AddComponent(new ComplexFilterComponent(ctx, op, neg == 1));
                        }
                    }
                }
            }
            return filters;
        } catch (SQLite.Exception e) {
            Application.log(Level.INFO, "Failed loading filters", e);
            return null;
        }
    }

    @Override
	protected void saveReportTemplateToProject(final int newProjectId, final AbstractReportTemplate type, final ProjectUpdater adapter) throws SQLite.Exception {
        // Delegates to the static writer so other ApplicationBase2 instances can use the same
        // code.
        writeReportTemplateToProject(this, newProjectId, type, adapter);
	}

	public static void writeReportTemplateToProject(final ApplicationBase2 app, final int newProjectId, final AbstractReportTemplate type, final ProjectUpdater adapter) throws SQLite.Exception {
        // Trigger templates carry project links and conditions beyond the common settings; other
        // templates only get their row and settings.
        if (type instanceof TriggerReportTemplate) {
            int tid = -1;
            // A new template (id -1) is inserted and takes the new row id before anything is
            // linked to it. An existing one is updated, and its project links and conditions are
            // deleted so they can be written again.
            if (type.getId() == -1) {
                adapter.drop(SqlStatements.insertReportTemplate((TriggerReportTemplate)type, newProjectId));
                tid = adapter.getTertiaryLastInsertId();
                type.setId(tid);
            } else {
                adapter.drop(SqlStatements.updateReportTemplate(newProjectId, type.getId(), type.getTemplateName(), type.getBasePath(), ((TriggerReportTemplate)type).getAllProjects()));
                tid = type.getId();
                adapter.drop(SqlStatements.deleteReportTemplateProjects(tid));
                adapter.drop(SqlStatements.deleteMultipleConditions(tid));
            }
            if (((TriggerReportTemplate)type).getProjects() != null) {
                final Collection list = ((TriggerReportTemplate)type).getProjects();
                if (list != null) {
					// Entries may be ProjectListElement or ProjectInformation. Anything else is
					// skipped.
					for (Object i : list) {
                        ProjectInformation pinfo = null;
                        if (i instanceof ProjectListElement) {
                            pinfo = ((ProjectListElement)i).GetProjectInformation();
                        } else {
                            if (!(i instanceof ProjectInformation)) {
                                continue;
                            }
                            pinfo = (ProjectInformation)i;
                        }
                        adapter.drop(SqlStatements.insertReportTemplateProject(tid, pinfo.GetProjectId()));
                    }
                }
            }
            final ArrayList conditions = ((TriggerReportTemplate)type).getConditions();
            if (conditions != null) {
                // One row per condition, carrying its all-engines, all-keywords and all-URLs
                // flags.
                for (final TriggerConditionsResultSet.Condition tc : (ArrayList<TriggerConditionsResultSet.Condition>)conditions) {
                    adapter.drop(SqlStatements.insertMultipleCondition(tid, tc.GetConditionID(), tc.GetAllSes(), tc.GetAllKeys(), tc.GetAllURLs()));
                }
            }
            // Common template settings are written last, under the final id.
            app.saveReportTemplateSettings(type, adapter, tid);
        } else {
            int tid = -1;
            if (type.getId() == -1) {
                // Non-trigger templates are inserted without the enabled column and updated
                // through SqlQueries rather than SqlStatements.
                adapter.drop(SqlStatements.insertReportTemplateNoEnabled((ReportTemplate)type, newProjectId));
                tid = adapter.getTertiaryLastInsertId();
                type.setId(tid);
            } else {
                adapter.drop(SqlQueries.updateReportTemplate(newProjectId, type.getId(), type.getTemplateName(), type.getBasePath()));
                tid = type.getId();
            }
            app.saveReportTemplateSettings(type, adapter, tid);
        }
	}

	public void saveSearchEngines(final ArrayList data) {
        // A null or empty list writes nothing.
        if (data == null || data.size() == 0) {
            return;
        }
        final ProjectUpdater updateAdapter = new ProjectUpdater() {
            @Override
			public String getUpdaterName() {
                return "UpdateSesAdapter";
            }

            @Override
			public void performUpdate() throws SQLite.Exception {
                AwebrankApplication.this.writeSearchEngines(data, this);
            }
        };
        Application.UpdateDatabase(this.getStorage(), updateAdapter);
    }

    protected void writeSearchEngines(final ArrayList data, final ProjectUpdater adapter) throws SQLite.Exception {
        // Engines are read first in the same access so the cache reflects storage before the
        // replace statements run.
        this.readSearchEngines(adapter);
        // Stays true only when data is null. Then nothing is written and a cache that was in sync
        // stays in sync.
        boolean syncAfterUpdate = true;
        adapter.drop("begin; ");
        if (data != null) {
            syncAfterUpdate = false;
            final StringBuffer sb = new StringBuffer();
            // One replace statement per engine, sent as a single newline-joined drop inside the
            // transaction.
            for (final SearchEngineInfo sep : (ArrayList<SearchEngineInfo>)data) {
                final String query = SqlStatements.replaceSearchEngineForUser(sep);
                sb.append(query + "\n");
            }
            adapter.drop(sb.toString());
        }
        adapter.drop("commit; ");
        // A cache that was in sync is marked stale and read again at once. Example: two engines
        // saved with the cache in sync gives two replace statements, the flag cleared, and a
        // re-read. A cache that was already stale is left for the next reader.
        if (this.seResultSet.IsInSync()) {
            this.seResultSet.SetInSync(syncAfterUpdate);
            if (!syncAfterUpdate) {
                this.readSearchEngines(adapter);
            }
        }
    }

    public long getLongSetting(final String key, final long defaultValue) {
        // A missing key or text that is not a number returns the default. Example: abc gives
        // defaultValue.
        final String val = (String)this.appPreferences.GetValue(key, null);
        long lval = defaultValue;
        try {
            if (val != null) {
                lval = Long.parseLong(val);
            }
        } catch (NumberFormatException ex) {}
        return lval;
    }

    @Override
	public boolean setLong(final String key, final long value) {
        // Stored as decimal text so getLongSetting can parse it back.
        return this.appPreferences.PutKeyValue(key, String.valueOf(value));
    }

    public TriggerTemplatesResultSet getTriggerTemplates() {
        return loadTriggerTemplates(this.storage, null);
    }

    public static TriggerTemplatesResultSet loadTriggerTemplates(final ApplicationDatabase db, TriggerTemplatesResultSet rs) {
        // A new set is made when none is given. Outside the enterprise and server editions,
        // nothing is read and the set is returned unchanged.
        final TriggerTemplatesResultSet result = (rs == null) ? new TriggerTemplatesResultSet() : rs;
        if (LicenseManager.isEnterpriseOrServer()) {
            AbstractProject.readApplicationSettings(db, new ProjectDataAccess() {
                @Override
				public boolean isAvailable() {
                    // Reads when the set is stale, and always against remote storage.
                    return !result.IsInSync() || getStateFlag();
                }

                @Override
				public void execute() throws SQLite.Exception {
                    // The state flag is passed as applyLimit's third argument, as in the other
                    // template readers.
                    this.applyLimit(result, SqlStatements.selectTriggerReportTemplates(), getStateFlag());
                }

                @Override
				public String getTitle() {
                    return "TriggerTemplatesReader";
                }
            });
        }
        return result;
    }

    public static TriggerTemplatesResultSet loadTriggerTemplatesForProject(final int pid, final ApplicationDatabase app, TriggerTemplatesResultSet result) {
        // Same pattern as loadTriggerTemplates, limited to one project's trigger templates.
        final TriggerTemplatesResultSet tts = (result == null) ? new TriggerTemplatesResultSet() : result;
        if (LicenseManager.isEnterpriseOrServer()) {
            AbstractProject.readApplicationSettings(app, new ProjectDataAccess() {
                @Override
				public boolean isAvailable() {
                    return !tts.IsInSync() || getStateFlag();
                }

                @Override
				public void execute() throws SQLite.Exception {
                    this.applyLimit(tts, SqlStatements.selectTriggerReportTemplatesForProject(pid), getStateFlag());
                }

                @Override
				public String getTitle() {
                    return "TriggerTemplatesReaderForProject";
                }
            });
        }
        return tts;
    }

    public ExportTemplateResultSet getExportTemplates() {
        return loadExportTemplates(this.storage, null);
    }

    public static ExportTemplateResultSet loadExportTemplates(final ApplicationDatabase app, ExportTemplateResultSet result) {
        // Export templates are read with the secondary trigger-template statement; the edition and
        // sync rules are those of loadTriggerTemplates.
        final ExportTemplateResultSet uit = (result != null) ? result : new ExportTemplateResultSet();
        if (LicenseManager.isEnterpriseOrServer()) {
            AbstractProject.readApplicationSettings(app, new ProjectDataAccess() {
                @Override
				public boolean isAvailable() {
                    return !uit.IsInSync() || getStateFlag();
                }

                @Override
				public void execute() throws SQLite.Exception {
                    this.applyLimit(uit, SqlStatements.selectSecondaryTriggerReportTemplates(), getStateFlag());
                }

                @Override
				public String getTitle() {
                    return "UITemplatesReader";
                }
            });
        }
        return uit;
    }

    public static ReportTemplatesResultSet loadUiTemplatesForProject(final int pid, final ApplicationDatabase app, ReportTemplatesResultSet result) {
        // Report templates of one project, same edition and sync rules as the template loaders
        // above.
        final ReportTemplatesResultSet uit = (result != null) ? result : new ReportTemplatesResultSet();
        if (LicenseManager.isEnterpriseOrServer()) {
            AbstractProject.readApplicationSettings(app, new ProjectDataAccess() {
                @Override
				public boolean isAvailable() {
                    return !uit.IsInSync() || getStateFlag();
                }

                @Override
				public void execute() throws SQLite.Exception {
                    this.applyLimit(uit, SqlQueries.selectReportTemplatesForProject(pid), getStateFlag());
                }

                @Override
				public String getTitle() {
                    return "UITemplatesReaderForProject";
                }
            });
        }
        return uit;
    }

    public ArrayList getTriggerConditions(final int pid) {
        return loadTriggerConditions(this.storage, pid);
    }

    public static ArrayList loadTriggerConditions(final ApplicationDatabase app, final int pid) {
        // The shared reader is created on first use and its project id is set before each read.
        if (AwebrankApplication.triggerReader == null) {
            AwebrankApplication.triggerReader = new TriggerReader();
        }
        AwebrankApplication.triggerReader.setProjectId(pid);
        AbstractProject.readApplicationSettings(app, AwebrankApplication.triggerReader);
        // Filters go into a fresh set each time, so the cached filterResultSet is neither used nor
        // changed.
        final FilterResultSet filters = new FilterResultSet();
        AbstractProject.readApplicationSettings(app, new ProjectDataAccess() {
            @Override
			public void execute() throws SQLite.Exception, ConfigurationException {
                AwebrankApplication.readFilterSet(this, filters);
            }

            @Override
			public String getTitle() {
                return "TriggerConditionsFilterReader";
            }
        });
        if (AwebrankApplication.triggerReader.getConditions() != null) {
            // Each condition is bound to its filter object by id through FilterRegistry.getFilter.
            for (final TriggerConditionsResultSet.Condition tc : (ArrayList<TriggerConditionsResultSet.Condition>) AwebrankApplication.triggerReader.getConditions()) {
                tc.SetCondition(FilterRegistry.getFilter(tc.GetConditionID(), filters));
            }
        }
        // TriggerReader.execute builds a new list on each run, so lists returned earlier are not
        // changed by later calls.
        return AwebrankApplication.triggerReader.getConditions();
    }

    // Removes the stored e-mail password from the given database file.
    @Override
	public void addReportFile(final File f) {
        // The file is opened directly as an SQLite database, not through the application storage.
        // Any failure, including a missing file, is swallowed without a signal to the caller.
        try {
            final Database db = new Database();
            db.open(f.getCanonicalPath(), 438);
            db.exec(SqlQueries.deleteProjectPreference("ProjectEmail.EmailPassword"), null);
            db.close();
        } catch (Throwable t) {}
	}

	public ArrayList getBackupTemplates() {
        return buildBackupTemplates(this);
	}

	public static ArrayList buildBackupTemplates(final ReportSettings app) {
        // Null when no global trigger templates are stored. A non-null but empty list also ends as
        // null, because templates is only created when there is an entry.
        final ArrayList data = loadTriggerTemplateList(app.getStorage());
        if (data == null) {
            return null;
        }
        ArrayList templates = null;
        for (final TriggerTemplatesResultSet.TriggerUITemplate uit : (ArrayList<TriggerTemplatesResultSet.TriggerUITemplate>)data) {
            // Each global entry becomes a TriggerReportTemplate with its settings loaded from app
            // and its available, G and V flags all set to true.
            final TriggerReportTemplate rt = new TriggerReportTemplate(uit.GetId(), uit.GetName(), true, uit.GetDescription(), uit.IsEnabled());
            rt.loadFrom(app);
            rt.setAvailable(true);
            rt.setFlagG(true);
            rt.setFlagV(true);
            if (templates == null) {
                templates = new ArrayList();
            }
            templates.add(rt);
        }
        return templates;
	}

    private static ArrayList loadTriggerTemplateList(final ApplicationDatabase app) {
        ArrayList data = null;
        final TriggerTemplatesResultSet templates = loadTriggerTemplates(app, null);
        // Only entries under GLOBAL_TEMPLATE_KEY are taken. Null means there were none; otherwise
        // they are in key-set order.
        final Collection keys = templates.GetSecondaryKeys(GLOBAL_TEMPLATE_KEY);
        if (keys != null) {
            data = new ArrayList();
            for (final Integer key : (Collection<Integer>) keys) {
                data.add((ReportUITemplate)templates.GetValue(GLOBAL_TEMPLATE_KEY, key));
            }
        }
        return data;
    }

    public static ArrayList buildTriggerTemplates(final ApplicationDatabase app, final int projectId, final TriggerTemplatesResultSet newRs) {
        // The list starts with the global trigger templates.
        final ArrayList data = new ArrayList();
        final ArrayList gt = loadTriggerTemplateList(app);
        if (gt != null) {
            data.addAll(gt);
        }
        TriggerTemplatesResultSet rs = newRs;
        // An in-sync set passes data to Add for every key it holds. A missing or stale set is
        // loaded first and then Add is called for projectId alone.
        if (rs != null && rs.IsInSync()) {
            final Iterator iterator = rs.GetKeys().iterator();
            while (iterator.hasNext()) {
                rs.Add((Integer) iterator.next(), data);
            }
        } else {
            if (rs == null) {
                rs = new TriggerTemplatesResultSet();
            }
            loadTriggerTemplates(app, rs);
            rs.Add(projectId, data);
        }
        // Sorted with TEMPLATE_COMPARATOR, so globals and project entries come out mixed in that
        // order.
        Collections.sort(data, TEMPLATE_COMPARATOR);
        return data;
    }

    public ArrayList getTriggerTemplatesForProject(final int pid) {
        return buildTriggerTemplates(this.storage, pid, null);
    }

    public static ArrayList loadExportTemplateList(final ApplicationDatabase app, ExportTemplateResultSet rs) {
        ArrayList data = null;
        rs = loadExportTemplates(app, rs);
        final Collection keys = rs.GetSecondaryKeys(GLOBAL_TEMPLATE_KEY);
        if (keys != null) {
            data = new ArrayList();
            for (final Integer key : (Collection<Integer>) keys) {
                data.add((ReportUITemplate)rs.GetValue(GLOBAL_TEMPLATE_KEY, key));
            }
        }
        return data;
    }

    public static ArrayList buildExportTemplates(final ApplicationDatabase app, final int projectId, final ExportTemplateResultSet newRs) {
        final ArrayList data = new ArrayList();
        // newRs is passed to the loader, so a caller's set is filled here before the sync test
        // below looks at it.
        final ArrayList gt = loadExportTemplateList(app, newRs);
        if (gt != null) {
            data.addAll(gt);
        }
        ExportTemplateResultSet rs = newRs;
        // Same key handling as buildTriggerTemplates.
        if (rs != null && rs.IsInSync()) {
            final Iterator iterator = rs.GetKeys().iterator();
            while (iterator.hasNext()) {
                rs.Add((Integer) iterator.next(), data);
            }
        } else {
            if (rs == null) {
                rs = new ExportTemplateResultSet();
            }
            loadExportTemplates(app, rs);
            rs.Add(projectId, data);
        }
        Collections.sort(data, TEMPLATE_COMPARATOR);
        return data;
    }

    public ArrayList getTriggerTemplatesInternal(final int pid, TriggerTemplatesResultSet rs) {
        // Without a set, the project's trigger templates are loaded fresh.
        if (rs == null) {
            rs = loadTriggerTemplatesForProject(pid, this.storage, null);
        }
        final ArrayList triggers = new ArrayList();
        // Global entries are collected first, then the entries keyed by pid; the result is not
        // sorted.
        final Collection keys = rs.GetSecondaryKeys(GLOBAL_TEMPLATE_KEY);
        if (keys != null) {
            for (final Integer key : (Collection<Integer>) keys) {
                triggers.add((ReportUITemplate)rs.GetValue(GLOBAL_TEMPLATE_KEY, key));
            }
        }
        final Integer projKey = pid;
        final Collection projTriggers = rs.GetSecondaryKeys(projKey);
        if (projTriggers != null) {
            for (final Integer key : (Collection<Integer>) projTriggers) {
                triggers.add((ReportUITemplate)rs.GetValue(projKey, key));
            }
        }
        return triggers;
    }

    public ArrayList getUiTemplates(final int pid, ReportTemplatesResultSet list) {
        // Same global-then-project order as getTriggerTemplatesInternal, for UI templates.
        if (list == null) {
            list = loadUiTemplatesForProject(pid, this.storage, null);
        }
        final ArrayList uis = new ArrayList();
        final Collection keys = list.GetSecondaryKeys(GLOBAL_TEMPLATE_KEY);
        if (keys != null) {
            for (final Integer key : (Collection<Integer>) keys) {
                uis.add((UITemplate)list.GetValue(GLOBAL_TEMPLATE_KEY, key));
            }
        }
        final Integer projKey = pid;
        final Collection projTuis = list.GetSecondaryKeys(projKey);
        if (projTuis != null) {
            for (final Integer key : (Collection<Integer>) projTuis) {
                uis.add((UITemplate)list.GetValue(projKey, key));
            }
        }
        return uis;
    }

    public ArrayList getExportTemplatesForProject(final int pid) {
        return buildExportTemplates(this.storage, pid, null);
    }

    @Override
	public ArrayList getProjectTemplateList(final int projectId) {
        // The project's report templates (ReportSettings), then its export and trigger templates.
        final ArrayList base = super.getProjectTemplateList(projectId);
        // Copied so adding export and trigger templates does not change the list the base class
        // returned.
        final ArrayList combinedData = base != null ? new ArrayList(base) : new ArrayList();
        final ArrayList ets = this.getExportTemplatesForProject(projectId);
        combinedData.addAll(ets);
        final ArrayList tts = this.getTriggerTemplatesForProject(projectId);
        combinedData.addAll(tts);
        return combinedData;
    }

	protected ArrayList loadBackupTemplates(final int projectId, final ReportSettings app, final ProjectSnapshot bd) {
        ArrayList typedData = null;
        final ReportTemplatesResultSet rs = new ReportTemplatesResultSet();
        final ProjectDataAccess pr = new ProjectDataAccess() {
            @Override
			public void execute() throws SQLite.Exception {
                // All report templates are read, then only the project's non-global entries are
                // kept.
                this.insert(SqlQueries.selectAllReportTemplates(), rs);
            }

            @Override
			public String getTitle() {
                return "BackupReportTemplateReader";
            }
        };
        AbstractProject.readApplicationSettings(app.getStorage(), pr);
        final Integer projKey = projectId;
        final Collection keys = rs.GetSecondaryKeys(projKey);
        // Null when the project has no entries at all, or, below, when every entry is global.
        if (keys == null) {
            return null;
        }
        ArrayList unsorted = null;
		ReportUITemplate uit;
        for (final Integer key : (Collection<Integer>) keys) {
            uit = (ReportUITemplate)rs.GetValue(projKey, key);
            if (uit != null && !uit.IsGlobal()) {
                if (unsorted == null) {
                    unsorted = new ArrayList();
                }
                unsorted.add(uit);
            }
        }
        if (unsorted == null) {
            return null;
        }
        Collections.sort(unsorted, TEMPLATE_COMPARATOR);
		for (final ReportUITemplate uit2 : (ArrayList<ReportUITemplate>)unsorted) {
			final ReportTemplate rt = new ReportTemplate();
			// Kind 0 marks report templates, against 1 for trigger links and 2 for export links
			// below.
			rt.setTemplateKindValue(0);
			rt.setTemplateName(uit2.GetName());
			rt.setId(uit2.GetId());
			rt.setGlobal(false);
			rt.setBasePath(uit2.GetDescription());
			// Settings are loaded by template id from the current storage before the ids are
			// remapped.
			loadReportTemplateSettings(rt, app.getStorage());
			if (typedData == null) {
                typedData = new ArrayList();
			}
			typedData.add(rt);
		}
        // the address book, FTP profile and header/footer ids are remapped as for the report templates
        remapTemplateIds(typedData, app, bd.getFolderMap(), bd.getFileMap(), bd.getPropertyMap());
        return typedData;
    }

    public static ArrayList loadTriggerLinks(final int projectId, final ReportSettings app, final ProjectSnapshot settings, final ProjectDatabase3 db, final ProjectInformation info) {
        ArrayList typedData = null;
        final TriggerTemplatesResultSet rs = new TriggerTemplatesResultSet();
        final ProjectDataAccess pr = new ProjectDataAccess() {
            @Override
			public void execute() throws SQLite.Exception {
                this.insert(SqlStatements.selectTriggerReportTemplates(), rs);
            }

            @Override
			public String getTitle() {
                return "TriggerTemplates";
            }
        };
        AbstractProject.readApplicationSettings(app.getStorage(), pr);
        final Integer projKey = projectId;
        final Collection keys = rs.GetSecondaryKeys(projKey);
        if (keys == null) {
            return null;
        }
        // The project name is looked up once and passed to each template's load.
        final String projectName = app.getProjects((DatabaseAccess) null).GetProjectName(projectId);
        ArrayList unsorted = null;
        TriggerTemplatesResultSet.TriggerUITemplate uit;
        for (final Integer key : (Collection<Integer>) keys) {
            uit = (TriggerTemplatesResultSet.TriggerUITemplate)rs.GetValue(projKey, key);
            if (uit != null && !uit.IsGlobal()) {
                if (unsorted == null) {
                    unsorted = new ArrayList();
                }
                unsorted.add(uit);
            }
        }
        if (unsorted == null) {
            return null;
        }
        Collections.sort(unsorted, TEMPLATE_COMPARATOR);
		for (final TriggerTemplatesResultSet.TriggerUITemplate uit2 : (ArrayList<TriggerTemplatesResultSet.TriggerUITemplate>)unsorted) {
			final TriggerReportTemplate rt = new TriggerReportTemplate();
			// Trigger templates also take the all-projects flag, from the enabled column, and the
			// project information, then load from both the application storage and the project
			// database.
			rt.setTemplateKindValue(1);
			rt.setTemplateName(uit2.GetName());
			rt.setId(uit2.GetId());
			rt.setGlobal(false);
			rt.setBasePath(uit2.GetDescription());
			rt.setAllProjects(uit2.IsEnabled());
			rt.setProjectInformation(info);
			rt.load(app.getStorage(), db, projectName, projectId);
			if (typedData == null) {
				typedData = new ArrayList();
			}
			typedData.add(rt);
		}
        // the address book, FTP profile and header/footer ids are remapped as for the report templates
        remapTemplateIds(typedData, app, settings.getFolderMap(), settings.getFileMap(), settings.getPropertyMap());
        return typedData;
	}

    public static ArrayList loadExportTemplateLinks(final ReportSettings app, final int projectId, final ProjectSnapshot settings, final ProjectDatabase3 db, final ProjectInformation info) {
        ArrayList typedData = null;
        // An ExportTemplateResultSet filled with the secondary trigger-template statement, the
        // same one loadExportTemplates uses.
        final ReportTemplatesResultSet rs = new ExportTemplateResultSet();
        final ProjectDataAccess pr = new ProjectDataAccess() {
            @Override
			public void execute() throws SQLite.Exception {
                this.insert(SqlStatements.selectSecondaryTriggerReportTemplates(), rs);
            }

            @Override
			public String getTitle() {
                return "ExportTemplatesReader";
            }
        };
        AbstractProject.readApplicationSettings(app.getStorage(), pr);
        final String projectName = app.getProjects((DatabaseAccess) null).GetProjectName(projectId);
        final Integer projKey = projectId;
        final Collection keys = rs.GetSecondaryKeys(projKey);
        // With no entries for the project, typedData stays null and is handed to remapTemplateIds
        // and returned as null.
        if (keys != null) {
            ArrayList unsorted = null;
            ReportUITemplate uit = null;
            for (final Integer key : (Collection<Integer>) keys) {
                uit = (ReportUITemplate)rs.GetValue(projKey, key);
                if (uit != null && !uit.IsGlobal()) {
                    if (unsorted == null) {
                        unsorted = new ArrayList();
                    }
                    unsorted.add(uit);
                }
            }
            if (unsorted == null) {
                return null;
            }
            Collections.sort(unsorted, TEMPLATE_COMPARATOR);
			for (final ReportUITemplate uit2 : (ArrayList<ReportUITemplate>)unsorted) {
				final ReportTemplate rt = new ReportTemplate();
				rt.setTemplateKindValue(2);
				rt.setTemplateName(uit2.GetName());
				rt.setId(uit2.GetId());
				rt.setGlobal(false);
				rt.setBasePath(uit2.GetDescription());
				rt.setProjectInformation(info);
				rt.load(app.getStorage(), db, projectName, projectId);
				if (typedData == null) {
					typedData = new ArrayList();
				}
				typedData.add(rt);
			}
        }
        // the address book, FTP profile and header/footer ids are remapped as for the report templates
        remapTemplateIds(typedData, app, settings.getFolderMap(), settings.getFileMap(), settings.getPropertyMap());
        return typedData;
	}

    @Override
	protected void invalidateTemplateCaches() {
        // Only delegates. Kept so deleteFilter's call goes through this class.
        super.invalidateTemplateCaches();
    }

	public HashSet getReportProjects(final int reportId) {
        return loadReportProjects(this.storage, reportId);
	}

    public static HashSet loadReportProjects(final ApplicationDatabase app, final int reportId) {
        final HashSet result = new HashSet();
        // Link rows are grouped so GetValues with the report id, as a string, returns the linked
        // project ids as strings.
        final HashtableResultSet rs = new HashtableResultSet(new int[] { 0, -1, 1 });
        final ProjectDataAccess pr = new ProjectDataAccess() {
            @Override
			public void execute() throws SQLite.Exception {
                this.applyLimit(rs, SqlQueries.selectReportTemplateProjects(), false);
            }

            @Override
			public String getTitle() {
                return "ReportProjectsReader";
            }
        };
        AbstractProject.readApplicationSettings(app, pr);
        final Collection pids = rs.GetValues(Integer.toString(reportId));
        // A report with no links gives an empty set, not null.
        if (pids == null) {
            return result;
        }
        final ProjectResultSet prs = loadProjectResultSet(null, null, app);
        for (final String spid : (Collection<String>) pids) {
            // Each id is resolved through the full project list; the result is a HashSet, so a
            // repeated project appears once.
            final int pid = Integer.parseInt(spid);
            result.add(prs.GetProjectInfo(pid));
        }
        return result;
    }

	@Override
	public void onStorageClosed() {
		// Clearing the singleton makes the next openApplication create and initialize a new
		// instance.
		instance = null;
	}

	public boolean isMigrationNeeded() {
		return false;
	}

	@Override
	public void onInitialized() {
        // Uses the stored last user name and password hash, defaulting to Administrator with the
        // empty-password hash, and hands them to the storage as project owner.
        final Preferences prefs = Preferences.userNodeForPackage(AdvancedWebRanking.class);
        final String login = prefs.get("LastUserName", "Administrator");
        final String password = prefs.get("LastUserPassword", ApplicationBase2.EMPTY_PASSWORD_MD5);
        this.storage.setProjectOwner(login, password);
	}

	private boolean tryAutoLogin() {
        final Preferences prefs = Preferences.userNodeForPackage(AdvancedWebRanking.class);
        // The password here is kept encrypted under LastUserPassword1, unlike the hash
        // onInitialized reads from LastUserPassword.
        final String login = prefs.get("LastUserName", null);
        final String edif = prefs.get("LastUserPassword1", null);
        String dif = null;
        if (edif != null) {
            try {
                // Any decryption failure counts as no stored password.
                dif = DesCipher.decrypt(edif);
            } catch (Throwable t) {}
        }
        // A name with no usable password stops the attempt, so loadStorage shows the login dialog.
        if (login != null && dif == null) {
            return false;
        }
        if (login != null && dif != null) {
            this.storage.setProjectOwner(login, AbstractApplication.getStringMD5(dif));
        }
        // Without a UI and still no user, Administrator with the empty-password hash is tried.
        if (!AbstractApplication.ShowUI() && AbstractApplication.GetUserProfile() == null) {
            this.storage.setProjectOwner("Administrator", ApplicationBase2.EMPTY_PASSWORD_MD5);
        }
        // Success means setProjectOwner produced a current user profile.
        if (AbstractApplication.GetUserProfile() == null) {
            return false;
        }
        return true;
	}

    @Override
	public ServerAccessData getServerAccessData(final String pkgName, final String key) throws ConfigurationException {
        // After a reopen by openApplication, the storage is reset before each lookup.
        if (this.reloadPending) {
            this.storage.reset();
        }
        return this.storage.getAccessData(pkgName, key);
    }

    public Vector getProjectUpdateDays(final String localFn, final ProjectStorage2 pf) {
        // Both arguments come from the caller; only the storage is used.
        return Project.GetProjectUpdateDays(pf);
    }

    public ArrayList getLocalSettings() {
        return loadLocalSettings(this.storage);
    }

    public static ArrayList loadLocalSettings(final ApplicationDatabase app) {
        final ResultSet rs = new ResultSet();
        final ProjectDataAccess pr = new ProjectDataAccess() {
            @Override
			public void execute() throws SQLite.Exception {
                this.applyLimit(rs, SqlStatements.selectLocalSettings(), true);
            }

            @Override
			public String getTitle() {
                return "LocalSettingsReader";
            }
        };
        // Any failure during the read gives an empty list rather than an error.
        try {
            AbstractProject.readApplicationSettings(app, pr);
        } catch (Throwable t) {
            return new ArrayList();
        }
        final Vector data = rs.GetRows();
        final ArrayList comboData = new ArrayList();
        if (data != null && data.size() > 0) {
            for (int i = 0; i < data.size(); ++i) {
                final String[] row = (String[]) data.get(i);
                // Columns are passed in the order 0, 2, 1, 4, 3, so a change to
                // selectLocalSettings must keep this mapping in step.
                comboData.add(new LocalObject(row[0], row[2], row[1], row[4], row[3]));
            }
        }
        return comboData;
    }

    public void updateLocalSettings(final ArrayList localObjects) {
        saveLocalSettings(localObjects, this.storage);
    }

    public static void saveLocalSettings(final ArrayList localObjects, final ApplicationDatabase app) {
        AbstractProject.updateApplicationSettings(app, new ProjectUpdater() {
            @Override
			public String getUpdaterName() {
                return "LocalSettingsUpdater";
            }

            @Override
			public void performUpdate() throws SQLite.Exception, ConfigurationException {
                // The whole table is replaced in one transaction. An empty list deletes every
                // entry, and the list must not be null.
                this.drop("begin; ");
                this.drop(SqlStatements.deleteLocalSettings());
                for (int i = 0; i < localObjects.size(); ++i) {
                    this.drop(SqlStatements.insertLocalSettings((LocalObject) localObjects.get(i)));
                }
                this.drop("commit; ");
            }
        });
    }

    public ArrayList getKeywordCategories(final int projectId) {
        return loadKeywordCategoryList(this.storage, projectId);
    }

    public static ArrayList loadKeywordCategoryList(final ApplicationDatabase app, final int projectId) {
        final ArrayList keywordData = new ArrayList();
        AbstractProject.readApplicationSettings(app, new ProjectDataAccess() {
            @Override
			public String getTitle() {
                return "KeywordCategoriesReader";
            }

            @Override
			public void execute() throws SQLite.Exception, ConfigurationException {
                // The categories for projectId as loadQueryCategoriesFor builds them, in table
                // order.
                final IntHashTable data = AwebrankApplication.loadQueryCategoriesFor(this, projectId);
                if (data != null && data.values() != null) {
                    keywordData.addAll(data.values());
                }
            }
        });
        return keywordData;
    }

    public ArrayList getAdwordsSettings() {
        return loadAdwordsSettings(this.storage);
    }

    public static ArrayList loadAdwordsSettings(final ApplicationDatabase app) {
        final ResultSet rs = new ResultSet();
        final ProjectDataAccess pr = new ProjectDataAccess() {
            @Override
			public void execute() throws SQLite.Exception {
                // If the full query fails, the basic query runs instead. Its rows lack the seventh
                // column.
                try {
                    this.applyLimit(rs, SqlStatements.selectAdwordsSettings(), true);
                } catch (SQLite.Exception ex) {
                    this.applyLimit(rs, SqlStatements.selectAdwordsSettingsBasic(), true);
                }
            }

            @Override
			public String getTitle() {
                return "AdwordsSettingsReader";
            }
        };
        try {
            AbstractProject.readApplicationSettings(app, pr);
        } catch (Throwable t) {
            return new ArrayList();
        }
        final Vector data = rs.GetRows();
        final ArrayList comboData = new ArrayList();
        if (data != null && data.size() > 0) {
            for (int i = 0; i < data.size(); ++i) {
                final String[] row = (String[]) data.get(i);
                // With six columns the last argument is null, matching rows from the basic query.
                comboData.add(new AdwordsPreviewLocation(row[0], row[1], row[2], row[3], row[4], row[5], (row.length == 7) ? row[6] : null));
            }
        }
        return comboData;
    }

    public void saveAdwordsSettings(final ArrayList adwords) {
        writeAdwordsSettings(adwords, this.storage);
    }

    public static void writeAdwordsSettings(final ArrayList adwords, final ApplicationDatabase app) {
        AbstractProject.updateApplicationSettings(app, new ProjectUpdater() {
            @Override
			public String getUpdaterName() {
                return "AdwordsSettingsUpdater";
            }

            @Override
			public void performUpdate() throws SQLite.Exception, ConfigurationException {
                // Same delete-then-insert replacement in one transaction as saveLocalSettings.
                this.drop("begin; ");
                this.drop(SqlStatements.deleteAdwordsSettings());
                for (int i = 0; i < adwords.size(); ++i) {
                    this.drop(SqlStatements.insertAdwordsSetting((AdwordsPreviewLocation) adwords.get(i)));
                }
                this.drop("commit; ");
            }
        });
    }

    @Override
	protected boolean isServerRegistered() {
        boolean ret = false;
        // The licence id itself is kept by LicenseManager (setLicenseId); here only the
        // server edition's licence is marked as loaded.
        if (LicenseManager.isServerEdition()) {
            LicenseManager.setServerLicenseLoaded(true);
            ret = true;
        }
        return ret;
	}

    public void saveSimpleMultipleDates(final DateRange2 sdt) {
        final ProjectUpdater saveAdapter = new ProjectUpdater() {
            @Override
			public void performUpdate() throws SQLite.Exception, ConfigurationException {
                // A range never stored has no database key yet (NONE or AUTO_ID).
                if (sdt.getKey() < 0) {
                    // After the insert, the range takes its new key, so later saves update it.
                    this.drop(SqlStatements.insertDateCriteriaTemplate(sdt));
                    sdt.setKey(this.getTertiaryLastInsertId());
                } else {
                    this.drop(SqlStatements.updateDateCriteriaTemplate(sdt));
                }
                // The list is read again in the same access, so it includes the write before the
                // storage is released.
                AwebrankApplication.this.simpleMultipleDates = AwebrankApplication.this.readSimpleMultipleDates(this);
            }
        };
        AbstractProject.updateApplicationSettings(this.storage, saveAdapter);
    }

    public void updateSimpleMultipleDates(final DateRange2 sdt) {
        final ProjectUpdater updateAdapter = new ProjectUpdater() {
            @Override
			public void performUpdate() throws SQLite.Exception, ConfigurationException {
                // Always an update, so the range must already have a key.
                this.drop(SqlStatements.updateDateCriteriaTemplate(sdt));
                AwebrankApplication.this.simpleMultipleDates = AwebrankApplication.this.readSimpleMultipleDates(this);
            }
        };
        AbstractProject.updateApplicationSettings(this.storage, updateAdapter);
    }

    /** Deletes a stored relative date range (a global multiple-date template). */
    public void deleteRange(final DateRange2 sdt) {
        final ProjectUpdater deleteAdapter = new ProjectUpdater() {
            @Override
			public void performUpdate() throws SQLite.Exception, ConfigurationException {
                // The delete statement takes a DateCriteriaTemplate, so one is built from the
                // range's key, label, direction, unit, count and selection.
                this.drop(SqlStatements.deleteDateCriteriaTemplate(new DateCriteriaTemplate(sdt.getKey(), sdt.getLabel(),
                        sdt.getFromLast(), sdt.getUnit(), sdt.getCount(), sdt.getSelection())));
                AwebrankApplication.this.simpleMultipleDates = AwebrankApplication.this.readSimpleMultipleDates(this);
            }
        };
        AbstractProject.updateApplicationSettings(this.storage, deleteAdapter);
    }

    public synchronized Vector getSimpleMultipleDates() {
        return this.simpleMultipleDates;
    }

    public synchronized void reloadSimpleMultipleDates() {
        // Reads through a reader of its own, because no access is open here.
        this.simpleMultipleDates = this.readSimpleMultipleDates(null);
    }

    private Vector readSimpleMultipleDates(final DatabaseAccess da) {
        final ResultSet rs = new ResultSet();
        // A null access gets its own reader. A given access is used as it is, and its errors are
        // logged and leave rs empty.
        if (da == null) {
            final ProjectDataAccess pr = new ProjectDataAccess() {
                @Override
				public void execute() throws SQLite.Exception, ConfigurationException {
                    this.insert(SqlStatements.selectDateCriteriaTemplates(), rs);
                }

                @Override
				public String getTitle() {
                    return "GetSimpleMultipleDatesTemplates.Reader";
                }
            };
            AbstractProject.readApplicationSettings(this.storage, pr);
        } else {
            try {
                da.insert(SqlStatements.selectDateCriteriaTemplates(), rs);
            } catch (SQLite.Exception e) {
                AbstractApplication.log(Level.INFO, "Cannot read impleMultipleDateTemplates", e);
            }
        }
        final Vector sldt = new Vector();
        // Columns are id, name, start offset, group offset, last index and group count. The
        // constructor takes start, last index, group offset, group count, name, id. Example: row
        // 3, Weekly, 0, 7, 4, 2 gives DateRange2(0, 4, 7, 2, Weekly, 3).
        for (final String[] row : (Vector<String[]>) rs.GetRows()) {
            final String tplId = row[0];
            final String tplName = row[1];
            final String startOffset = row[2];
            final String groupOffset = row[3];
            final String lastIdx = row[4];
            final String nrOfGroups = row[5];
            sldt.add(new DateRange2(Integer.parseInt(startOffset), Integer.parseInt(lastIdx), Integer.parseInt(groupOffset), Integer.parseInt(nrOfGroups), tplName, Integer.parseInt(tplId)));
        }
        return sldt;
    }

    public void deleteSeList(final int id) {
        final ProjectUpdater deleteAdapter = new ProjectUpdater() {
            @Override
			public void performUpdate() throws SQLite.Exception, ConfigurationException {
                // The list row and its items are deleted, then seLists is read again in the same
                // access.
                this.drop(SqlStatements.deleteSeList(id));
                this.drop(SqlStatements.deleteSeListItems(id));
                AwebrankApplication.this.seLists = AwebrankApplication.this.readSeLists(this);
            }
        };
        AbstractProject.updateApplicationSettings(this.storage, deleteAdapter);
    }

    public void saveSeList(final IdFilterRule rule, final DatabaseAccess da) {
        // A null access means the save owns its transaction. A given access runs the same
        // statements with no begin or commit, leaving the transaction to the caller.
        if (da == null) {
            final ProjectUpdater saveAdapter = new ProjectUpdater() {
                @Override
				public void performUpdate() throws SQLite.Exception, ConfigurationException {
                    this.drop("begin; ");
                    // A new list (id -1) is inserted and takes its id. An existing one is updated
                    // and its items deleted, so the items below always replace the old set.
                    if (rule.getId() == -1) {
                        this.drop(SqlStatements.insertSeList(rule.getName()));
                        final int id = this.getTertiaryLastInsertId();
                        rule.setId(id);
                    } else {
                        this.drop(SqlStatements.updateSeList(rule));
                        this.drop(SqlStatements.deleteSeListItems(rule.getId()));
                    }
                    final String[] es = SqlStatements.insertSeListItems(rule);
                    for (final String aSt : es) {
                        this.drop(aSt);
                    }
                    // Read before commit, inside the transaction, so the cache already holds the
                    // new rows.
                    AwebrankApplication.this.seLists = AwebrankApplication.this.readSeLists(this);
                    this.drop("commit; ");
                }
            };
            AbstractProject.updateApplicationSettings(this.storage, saveAdapter);
        } else {
            try {
                if (rule.getId() == -1) {
                    da.drop(SqlStatements.insertSeList(rule.getName()));
                    rule.setId(da.getTertiaryLastInsertId());
                } else {
                    da.drop(SqlStatements.updateSeList(rule));
                    da.drop(SqlStatements.deleteSeListItems(rule.getId()));
                }
                final String[] es2 = SqlStatements.insertSeListItems(rule);
                for (final String aSt2 : es2) {
                    da.drop(aSt2);
                }
                this.seLists = this.readSeLists(da);
            } catch (SQLite.Exception e) {
                // In the caller's access, an SQL error is logged and seLists keeps its old value.
                AbstractApplication.log(Level.INFO, "Could not insert se list", e);
            }
        }
    }

    private synchronized void reloadSeLists() {
        this.seLists = this.readSeLists(null);
    }

    public synchronized ArrayList getSeLists() {
        return this.seLists;
    }

    public IntHashTable getSeListTable() {
        // Null until the lists have been read. Otherwise a table from list id to its rule.
        if (this.seLists == null) {
            return null;
        }
        final IntHashTable result = new IntHashTable();
		for (final IdFilterRule fr : (ArrayList<IdFilterRule>) this.seLists) {
            result.put(fr.getId(), fr);
		}
        return result;
    }

    public static HashSet readReportTemplateCategoryIds(final int ruid, final DatabaseAccess da) {
        // A null access gives null. A read error gives an empty set, so callers cannot tell it
        // from a template with no categories.
        if (da == null) {
            return null;
        }
        final HashSet ids = new HashSet();
        final ResultSet rs = new ResultSet();
        try {
            da.insert(SqlStatements.selectReportTemplateCategories(ruid), rs);
        } catch (SQLite.Exception e) {
            AbstractApplication.log(Level.INFO, "Could not read report template keyword categories", e);
        }
        for (final String[] row : (Vector<String[]>) rs.GetRows()) {
            final int id = Integer.parseInt(row[0]);
            ids.add(id);
        }
        return ids;
    }

    public static void saveReportTemplateCategoryIds(final int ruid, final HashSet ids, final ApplicationDatabase storage) throws SQLite.Exception {
        AbstractProject.updateApplicationSettings(storage, new ProjectUpdater() {
            @Override
			public String getUpdaterName() {
                return "SaveReportTemplateQueryCategoryIDs";
            }

            @Override
			public void performUpdate() throws SQLite.Exception, ConfigurationException {
                // Replaces the template's category links. A null set only deletes.
                this.drop("BEGIN");
                this.drop(SqlStatements.deleteReportTemplateCategories(ruid));
                if (ids != null) {
                    final Iterator iterator = ids.iterator();
                    while (iterator.hasNext()) {
                        this.drop(SqlStatements.insertReportTemplateCategory(ruid, (Integer) iterator.next()));
                    }
                }
                this.drop("COMMIT;");
            }
        });
    }

    public static synchronized ArrayList readSeListData(final DatabaseAccess da) {
        // Static form of readSeLists that needs an open access. Failures are logged and give
        // whatever rows were read.
        final ResultSet listResults = new ResultSet();
        final ResultSet ruleResults = new ResultSet();
        try {
            da.insert(SqlStatements.selectSeLists(), listResults);
            da.insert(SqlStatements.selectSeListItems(), ruleResults);
        } catch (SQLite.Exception e) {
            AbstractApplication.log(Level.INFO, "Could not read SE lists", e);
        }
        final Hashtable ruleTable = new Hashtable();
        final Hashtable defaultTable = new Hashtable();
        // Item rows are list id, engine id and a flag. Every engine goes into its list's rule set;
        // those with flag 0 also go into the second set. Example: items 3,10,0 and 3,11,1 give
        // list 3 the sets {10, 11} and {10}.
        for (int i = 0; i < ruleResults.GetRowCount(); ++i) {
            final String[] row = (String[]) ruleResults.GetRows().get(i);
            final int listId = Integer.parseInt(row[0]);
            final int seId = Integer.parseInt(row[1]);
            final int dflt = Integer.parseInt(row[2]);
            IntHashSet ruleSet = (IntHashSet) ruleTable.get(listId);
            if (ruleSet == null) {
                ruleSet = new IntHashSet();
                ruleTable.put(listId, ruleSet);
            }
            ruleSet.add(seId);
            if (dflt == 0) {
                IntHashSet defaultSet = (IntHashSet) defaultTable.get(listId);
                if (defaultSet == null) {
                    defaultSet = new IntHashSet();
                    defaultTable.put(listId, defaultSet);
                }
                defaultSet.add(seId);
            }
        }
        final ArrayList result = new ArrayList();
        for (int j = 0; j < listResults.GetRowCount(); ++j) {
            final String[] row2 = (String[]) listResults.GetRows().get(j);
            final int listId2 = Integer.parseInt(row2[0]);
            final String title = row2[1];
            // A list with no items gets null for both sets; 1 in the third column sets the boolean
            // to true.
            final int exclude = Integer.parseInt(row2[2]);
            final IntHashSet ruleSet2 = (IntHashSet) ruleTable.get(listId2);
            final IntHashSet defaultSet2 = (IntHashSet) defaultTable.get(listId2);
            result.add(new IdFilterRule(listId2, title, exclude == 1, ruleSet2, defaultSet2));
        }
        return result;
    }

    public synchronized ArrayList readSeLists(final DatabaseAccess da) {
        final ResultSet listResults = new ResultSet();
        final ResultSet ruleResults = new ResultSet();
        // Same join as readSeListData. The difference is that a null access makes it open its own
        // reader on the storage.
        if (da == null) {
            final ProjectDataAccess pr = new ProjectDataAccess() {
                @Override
				public void execute() throws SQLite.Exception, ConfigurationException {
                    this.insert(SqlStatements.selectSeLists(), listResults);
                    this.insert(SqlStatements.selectSeListItems(), ruleResults);
                }

                @Override
				public String getTitle() {
                    return "SEListsReader";
                }
            };
            AbstractProject.readApplicationSettings(this.storage, pr);
        } else {
            try {
                da.insert(SqlStatements.selectSeLists(), listResults);
                da.insert(SqlStatements.selectSeListItems(), ruleResults);
            } catch (SQLite.Exception e) {
                AbstractApplication.log(Level.INFO, "Could not read SE lists", e);
            }
        }
        final Hashtable ruleTable = new Hashtable();
        final Hashtable defaultTable = new Hashtable();
        for (int i = 0; i < ruleResults.GetRowCount(); ++i) {
            final String[] row = (String[]) ruleResults.GetRows().get(i);
            final int listId = Integer.parseInt(row[0]);
            final int seId = Integer.parseInt(row[1]);
            final int dflt = Integer.parseInt(row[2]);
            IntHashSet ruleSet = (IntHashSet) ruleTable.get(listId);
            if (ruleSet == null) {
                ruleSet = new IntHashSet();
                ruleTable.put(listId, ruleSet);
            }
            ruleSet.add(seId);
            if (dflt == 0) {
                IntHashSet defaultSet = (IntHashSet) defaultTable.get(listId);
                if (defaultSet == null) {
                    defaultSet = new IntHashSet();
                    defaultTable.put(listId, defaultSet);
                }
                defaultSet.add(seId);
            }
        }
        final ArrayList result = new ArrayList();
        for (int j = 0; j < listResults.GetRowCount(); ++j) {
            final String[] row2 = (String[]) listResults.GetRows().get(j);
            final int listId2 = Integer.parseInt(row2[0]);
            final String title = row2[1];
            final int exclude = Integer.parseInt(row2[2]);
            final IntHashSet ruleSet2 = (IntHashSet) ruleTable.get(listId2);
            final IntHashSet defaultSet2 = (IntHashSet) defaultTable.get(listId2);
            result.add(new IdFilterRule(listId2, title, exclude == 1, ruleSet2, defaultSet2));
        }
        return result;
    }

    private synchronized void setupDefaultSearchEngines() {
        if (this.seResultSet != null) {
            // Marked stale first so seReader actually runs and loads from the current storage.
            this.seResultSet.SetInSync(false);
        }
        this.seResultSet = this.loadSeResultSet();
        if (this.seResultSet == null) {
            return;
        }
        // Runs once per preference store. Engines flagged as preferred become a new list named by
        // the resource pref.se.list, and the flag is set even when no engine is preferred.
        if (!this.getBoolean("PreferredSearchEnginesImported", false)) {
            final Set pe = this.seResultSet.GetKeys();
            final IntHashSet ids = new IntHashSet();
            for (final Integer i : (Set<Integer>) pe) {
                final SearchEngineInfo sei = (SearchEngineInfo)this.seResultSet.GetValue(i);
                if (sei.GetPrefered()) {
                    ids.add(i);
                }
            }
            if (ids.size() > 0) {
                // Id -1 makes saveSeList insert a new list; the true third argument is the flag
                // readSeLists sets from a value of 1.
                final IdFilterRule rule = new IdFilterRule(-1, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "pref.se.list"), true, ids, null);
                this.saveSeList(rule, null);
            }
            this.setBoolean("PreferredSearchEnginesImported", true);
        }
        // Also once: engines marked default are written back through saveSearchEngines with their
        // default flag set, and the flag is stored even when there are none.
        if (!this.getBoolean("DefaultSearchEnginesSet", false)) {
            final Set pe = this.seResultSet.GetKeys();
            final ArrayList list = new ArrayList();
			for (final Integer se : (Set<Integer>) pe) {
                final SearchEngineInfo sei2 = (SearchEngineInfo)this.seResultSet.GetValue(se);
                if (sei2.IsDefault()) {
                    sei2.SetDefault(true);
                    list.add(sei2);
                }
            }
            if (list.size() > 0) {
				this.saveSearchEngines(list);
            }
            this.setBoolean("DefaultSearchEnginesSet", true);
        }
    }

    /** The application storage is the server's when the program works remotely. */
    @Override
    public boolean isServerDatabase() {
        return getStateFlag();
    }

    @Override
    public ArrayList getDataFilters(final int projectId) {
        // The base class's data-filter hook is answered with this project's keyword categories.
        return this.getKeywordCategories(projectId);
    }

    @Override
    public ArrayList getDataFiles() {
        // Data files are the local settings here.
        return this.getLocalSettings();
    }

    @Override
    public ArrayList getExclusionFiles() {
        // Exclusion files are the Adwords settings here.
        return this.getAdwordsSettings();
    }

    @Override
    public void onProjectUpdatesLoaded(final ArrayList localObjects) {
        // Local settings that arrive with project updates are merged in, not used to replace the
        // stored ones.
        mergeLocalSettings(localObjects, this.storage);
    }

    public static void mergeLocalSettings(final ArrayList localObjects, final ApplicationDatabase app) {
        // Null adds nothing. Incoming entries are checked by name, ignoring case, against the
        // stored list only, so two new entries with the same name are both added.
        if (localObjects == null) {
            return;
        }
        final ArrayList existing = loadLocalSettings(app);
        final ArrayList added = new ArrayList();
        for (int i = 0; i < localObjects.size(); ++i) {
            final LocalObject object = (LocalObject) localObjects.get(i);
            if (!containsLocalObject(existing, object)) {
                added.add(object);
            }
        }
        // Example: stored Paris, incoming paris and Rome, so only Rome is added and the whole list
        // is written back. With nothing new, nothing is written.
        if (added.size() > 0) {
            existing.addAll(added);
            saveLocalSettings(existing, app);
        }
    }

    @Override
    public void onScheduleSaved(final ArrayList categories, final int projectId) {
        // Categories from a saved schedule are stored for the project.
        saveKeywordCategories(categories, this.storage, projectId);
    }

    public static void saveKeywordCategories(final ArrayList categories, final ApplicationDatabase app, final int projectId) {
        if (categories == null) {
            return;
        }
        for (final QueryCategory category : (ArrayList<QueryCategory>) categories) {
            // The true flag skips categories whose name already exists and links new non-global
            // ones to projectId alone.
            saveKeywordsCategory(app, category, projectId, true);
        }
    }

    // Local settings are matched by name, ignoring case.
    private static boolean containsLocalObject(final ArrayList localObjects, final LocalObject object) {
        for (int i = 0; i < localObjects.size(); ++i) {
            if (((LocalObject) localObjects.get(i)).GetName().equalsIgnoreCase(object.GetName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onSchedulesChanged(final ArrayList adwords) {
        mergeAdwordsSettings(adwords, this.storage);
    }

    public static void mergeAdwordsSettings(final ArrayList adwords, final ApplicationDatabase app) {
        // Same merge as mergeLocalSettings, but matched with AdwordsPreviewLocation.equals.
        if (adwords == null) {
            return;
        }
        final ArrayList existing = loadAdwordsSettings(app);
        final ArrayList added = new ArrayList();
        for (int i = 0; i < adwords.size(); ++i) {
            final AdwordsPreviewLocation location = (AdwordsPreviewLocation) adwords.get(i);
            if (!containsAdwordsLocation(existing, location)) {
                added.add(location);
            }
        }
        if (added.size() > 0) {
            existing.addAll(added);
            writeAdwordsSettings(existing, app);
        }
    }

    private static boolean containsAdwordsLocation(final ArrayList adwords, final AdwordsPreviewLocation location) {
        for (int i = 0; i < adwords.size(); ++i) {
            if (((AdwordsPreviewLocation) adwords.get(i)).equals(location)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDataReset() {
        // The registry is cleared and refilled from the current storage's local and Adwords
        // settings.
        SearchEngineRegistry.reset();
        SearchEngineRegistry.setLocalSettings(this.getLocalSettings(), this.getAdwordsSettings());
    }

    public void addKeywordCategory(final QueryCategory category, final int projectId) {
        if (category == null) {
            return;
        }
        // The save assigns the category id, so both caches are keyed by the stored id. The
        // returned flag decides if the category belongs to the project's view.
        this.inCurrentProject = saveKeywordsCategory(this.getStorage(), category, projectId, false);
        if (this.inCurrentProject) {
            this.globalCategories.put(category.GetID(), category);
        }
        this.allCategories.put(category.GetID(), category);
    }

    public static boolean saveKeywordsCategory(final ApplicationDatabase storage, final QueryCategory category, final int projectId, final boolean fromVersion9) {
        // A holder object, because the anonymous updater cannot assign a local variable of this
        // method.
        final SaveResult result = new SaveResult();
        AbstractProject.updateApplicationSettings(storage, new ProjectUpdater() {
            @Override
			public String getUpdaterName() {
                return "SaveKeywordsCategory";
            }

            @Override
			public void performUpdate() throws SQLite.Exception, ConfigurationException {
                try {
                    // With the flag set, a category whose name is already stored is skipped
                    // entirely and false is returned.
                    if (fromVersion9) {
                        final ResultSet existingCat = new ResultSet();
                        this.insert(SqlStatements.selectKeywordsCategoryId(category.GetName()), existingCat);
                        if (existingCat.GetRowCount() > 0) {
                            return;
                        }
                    }
                    this.drop(SqlStatements.insertKeywordsCategory(category));
                    category.SetID(this.getTertiaryLastInsertId());
                    // A global category is linked to project -1 and counts as saved. Under the
                    // flag, a non-global one is linked to projectId alone and returns false.
                    // Otherwise it is linked to each of its project ids and returns true if
                    // projectId is among them.
                    if (category.GetIsGlobal()) {
                        result.saved = true;
                        this.drop(SqlStatements.insertKeywordsCategoryProject(category.GetID(), -1));
                    } else if (fromVersion9) {
                        this.drop(SqlStatements.insertKeywordsCategoryProject(category.GetID(), projectId));
                    } else {
                        for (final Integer filterId : (ArrayList<Integer>) category.GetProjectIds()) {
                            if (filterId.intValue() == projectId) {
                                result.saved = true;
                            }
                            this.drop(SqlStatements.insertKeywordsCategoryProject(category.GetID(), filterId.intValue()));
                        }
                    }
                    // Only the item inserts are wrapped in a transaction. A failure is logged, so
                    // the category may be stored without some links or items.
                    this.drop("begin;");
                    for (final QueryFilterItem item : (ArrayList<QueryFilterItem>) category.GetFilterItems()) {
                        this.drop(SqlStatements.insertKeywordsCategoryItem(category.GetID(), item));
                    }
                    this.drop("commit;");
                } catch (SQLite.Exception e) {
                    AbstractApplication.log(Level.INFO, "SaveKeywordsCategory failed", e);
                }
            }
        });
        return result.saved;
    }

    public void renameKeywordCategory(final QueryCategory category, final int projectId) {
        if (category == null) {
            return;
        }
        final ProjectUpdater renameAdapter = new ProjectUpdater() {
            @Override
			public String getUpdaterName() {
                return "KeywordCategory";
            }

            @Override
			public void performUpdate() throws SQLite.Exception, ConfigurationException {
                try {
                    // Only the category row is updated. Afterwards the names held in both caches
                    // are changed to match.
                    this.drop(SqlStatements.updateKeywordsCategory(category));
                } catch (SQLite.Exception e) {
                    AbstractApplication.log(Level.INFO, "RenameQueryeCategory failed", e);
                }
            }
        };
        Application.UpdateDatabase(this.getStorage(), renameAdapter);
        if (this.globalCategories.get(category.GetID()) != null) {
            ((QueryCategory) this.globalCategories.get(category.GetID())).SetName(category.GetName());
        }
        ((QueryCategory) this.allCategories.get(category.GetID())).SetName(category.GetName());
    }

    public void updateKeywordCategory(final QueryCategory category, final int projectId) {
        if (category == null) {
            return;
        }
        // Reset before the update. The updater sets it when the category is global or lists
        // projectId.
        this.inCurrentProject = false;
        final ProjectUpdater updateAdapter = new ProjectUpdater() {
            @Override
			public String getUpdaterName() {
                return "KeywordCategory";
            }

            @Override
			public void performUpdate() throws SQLite.Exception, ConfigurationException {
                try {
                    this.drop(SqlStatements.updateKeywordsCategory(category));
                    // Project links are deleted and written again from the category, so a project
                    // removed from its list loses its link.
                    this.drop(SqlStatements.deleteKeywordsCategoryProjects(category.GetID()));
                    if (category.GetIsGlobal()) {
                        AwebrankApplication.this.inCurrentProject = true;
                        this.drop(SqlStatements.insertKeywordsCategoryProject(category.GetID(), -1));
                    } else {
                        for (final Integer filterProjectId : (ArrayList<Integer>) category.GetProjectIds()) {
                            if (filterProjectId.intValue() == projectId) {
                                AwebrankApplication.this.inCurrentProject = true;
                            }
                            this.drop(SqlStatements.insertKeywordsCategoryProject(category.GetID(), filterProjectId.intValue()));
                        }
                    }
                    // Items are also replaced whole, in the category's list order.
                    this.drop(SqlStatements.deleteKeywordsCategoryItems(category.GetID()));
                    for (final QueryFilterItem item : (ArrayList<QueryFilterItem>) category.GetFilterItems()) {
                        this.drop(SqlStatements.insertKeywordsCategoryItem(category.GetID(), item));
                    }
                } catch (SQLite.Exception e) {
                    AbstractApplication.log(Level.INFO, "UpdateKeywordsCategory failed", e);
                }
            }
        };
        Application.UpdateDatabase(this.getStorage(), updateAdapter);
        // The project's view gains or loses the category according to the flag; the full cache
        // always takes the new object.
        if (this.inCurrentProject) {
            this.globalCategories.put(category.GetID(), category);
        } else {
            this.globalCategories.remove(category.GetID());
        }
        this.allCategories.put(category.GetID(), category);
    }

    public void deleteKeywordCategory(final QueryCategory category, final int projectId) {
        if (category == null) {
            return;
        }
        final ProjectUpdater deleteAdapter = new ProjectUpdater() {
            @Override
			public String getUpdaterName() {
                return "KeywordCategory";
            }

            @Override
			public void performUpdate() throws SQLite.Exception, ConfigurationException {
                final int categoryID = category.GetID();
                try {
                    // A failed delete is only logged. The caches below drop the category anyway.
                    this.drop(SqlStatements.deleteKeywordsCategory(categoryID));
                } catch (SQLite.Exception e) {
                    AbstractApplication.log(Level.INFO, "DeleteKeywordsCategory failed", e);
                }
            }
        };
        Application.UpdateDatabase(this.getStorage(), deleteAdapter);
        this.globalCategories.remove(category.GetID());
        this.allCategories.remove(category.GetID());
    }

    public IntHashTable getGlobalCategories() {
        return this.globalCategories;
    }

    public IntHashTable getAllCategories() {
        return this.allCategories;
    }

    public void loadKeywordCategories(final int id) {
        // Both caches are cleared, then filled in one read: the project's categories and then
        // every category (id -1).
        this.globalCategories.clear();
        this.allCategories.clear();
        final ProjectDataAccess pr = new ProjectDataAccess() {
            @Override
			public String getTitle() {
                return "QueryCategory";
            }

            @Override
			public void execute() throws SQLite.Exception {
                AwebrankApplication.this.globalCategories.putAll(AwebrankApplication.loadQueryCategoriesFor(this, id));
                AwebrankApplication.this.allCategories.putAll(AwebrankApplication.loadQueryCategoriesFor(this, -1));
            }
        };
        AbstractProject.readApplicationSettings(this.storage, pr);
    }

    public static IntHashTable loadQueryCategoriesFor(final DatabaseAccess da, final int projectId) throws SQLite.Exception {
        final IntHashTable categories = new IntHashTable();
        Object query = null;
        // -1 selects every category; any other id selects those for that project.
        if (projectId == -1) {
            query = SqlStatements.selectKeywordsCategories();
        } else {
            query = SqlStatements.selectKeywordsCategoriesForProject(projectId);
        }
        final ResultSet categoryResults = new ResultSet();
        da.insert((String)query, categoryResults);
        // Category rows are id, name and a global value, taken as the starting global flag.
        for (int i = 0; i < categoryResults.GetRowCount(); ++i) {
            final String[] row = (String[]) categoryResults.GetRows().get(i);
            final int id = Integer.parseInt(row[0]);
            final String name = row[1];
            final int isG = Integer.parseInt(row[2]);
            categories.put(id, new QueryCategory(id, name, isG));
        }
        for (final QueryCategory category : (Set<QueryCategory>) categories.values()) {
            query = SqlStatements.selectKeywordsCategoryProjects(category.GetID());
            final ResultSet projectResults = new ResultSet();
            da.insert((String)query, projectResults);
            // A link to project -1 marks the category global; other links add project ids. A
            // category with no links at all is treated as global.
            if (projectResults.GetRowCount() > 0) {
                for (int j = 0; j < projectResults.GetRowCount(); ++j) {
                    final int projectID = Integer.parseInt(((String[]) projectResults.GetRows().get(j))[0]);
                    if (projectID == -1) {
                        category.SetIsGlobal(true);
                    } else {
                        category.AddProjectId(projectID);
                    }
                }
            } else {
                category.SetIsGlobal(true);
            }
            query = SqlStatements.selectKeywordsCategoryItems(category.GetID());
            final ResultSet itemResults = new ResultSet();
            da.insert((String)query, itemResults);
            final ArrayList items = new ArrayList();
            // Item rows are query id, category id, text, negation (1 means negated) and position.
            // Example: 8, 2, shoes, 1, 0 is a negated item at position 0.
            for (int k = 0; k < itemResults.GetRowCount(); ++k) {
                final String[] row = (String[]) itemResults.GetRows().get(k);
                final int qid = Integer.parseInt(row[0]);
                final int cid = Integer.parseInt(row[1]);
                final String qs = row[2];
                final boolean negation = Integer.parseInt(row[3]) == 1;
                final int position = Integer.parseInt(row[4]);
                items.add(new QueryFilterItem(qid, cid, qs, negation, position));
            }
            category.SetFilterItems(items);
        }
        return categories;
    }

    private static class SaveResult
    {
        private boolean saved;
    }

    /**
     * Fills an AWRProjectInformation with a project's keywords, search engines and URLs with their
     * pages. setProjectInformation must be called before execute.
     */
    static class ProjectInformationReader extends ProjectDataAccess
    {
        private AWRProjectInformation projectInformation;

        public void setProjectInformation(final AWRProjectInformation projectInformation) {
            this.projectInformation = projectInformation;
        }

        @Override
		public void execute() throws SQLite.Exception {
            try {
                // Keywords grouped under 1 are active and under 0 inactive. A failed keyword read
                // is logged and the engine and domain steps still run.
                QueryResultSet queryRs = ProjectStorage.readQueries(this, (QueryResultSet) null);
                this.projectInformation.SetQueryResultSet(queryRs);
                Collection col = queryRs.GetValues(1);
                if (col != null) {
                    final ArrayList data = new ArrayList(col);
                    this.projectInformation.SetKeywords(data);
                }
                col = queryRs.GetValues(0);
                if (col != null) {
                    final ArrayList data = new ArrayList(col);
                    this.projectInformation.SetInactiveKeywords(data);
                }
            } catch (SQLite.Exception e) {
                Application.log(Level.INFO, "Failed to load queries " + e.getMessage(), e);
            }
            // Engine lists are applied unless the project information says to ignore them. The
            // result groups engines under the string keys 1 (active) and 0 (inactive).
            HashtableResultSet res = ProjectStorage.readSearchEngines(this, null, !this.projectInformation.IgnoreSELists(), null);
            this.projectInformation.SetSearchEnginesResultSet(res);
            Collection col2 = res.GetValues("1");
            if (col2 != null) {
                final ArrayList data = new ArrayList(col2);
                this.projectInformation.SetSearchEngines(data);
            }
            col2 = res.GetValues("0");
            if (col2 != null) {
                final ArrayList data = new ArrayList(col2);
                this.projectInformation.SetInactiveSEs(data);
            }
            DomainsResultSet domains = ProjectStorage.readDomains(this, (DomainsResultSet) null);
            this.projectInformation.SetDomainResultSet(domains);
            if (domains != null) {
                final ArrayList urls = new ArrayList();
                // Each domain is cloned, so pages are attached to the copies and not to values
                // held in the domain result set.
                for (final String url : (Set<String>) domains.GetKeys()) {
                    final DomainValue dv = (DomainValue)domains.GetValue(url);
                    urls.add(dv.Clone());
                }
                final DomainPageResultSet drs = ProjectStorage.readDomainPages(this, null, domains);
                this.projectInformation.SetDomainPagesResultSet(drs);
                for (final Object o : urls) {
                    final DomainValue dv2 = (DomainValue)o;
                    // Pages are found by domain id in the page result set; a domain with no pages
                    // keeps its own.
                    final Collection value = drs.GetSecondaryKeys(dv2.GetId());
                    if (value != null) {
                        final ArrayList pages = new ArrayList();
                        for (Integer dpid : (Collection<Integer>) value) {
                            pages.add(drs.GetPageForId(dpid));
                        }
                        dv2.SetPages(pages);
                    }
                }
                this.projectInformation.SetURLs(urls);
            }
        }

        @Override
		public String getTitle() {
            return "ProjectInformationReader";
        }
    }

    /**
     * Reads the stored trigger conditions and keeps those for one project. setProjectId must be
     * called before each read.
     */
    static class TriggerReader extends ProjectDataAccess
    {
        private ArrayList conditions;
        private int projectId;

        public TriggerReader() {
            this.conditions = new ArrayList();
        }

        public void setProjectId(final int projectId) {
            this.projectId = projectId;
        }

        public ArrayList getConditions() {
            return this.conditions;
        }

        @Override
		public void execute() throws SQLite.Exception {
            // A new list on every run, so with no conditions for the project the result is empty,
            // never null.
            this.conditions = new ArrayList();
            final TriggerConditionsResultSet rs = new TriggerConditionsResultSet();
            this.applyLimit(rs, SqlStatements.selectMultipleConditions(), false);
            // Conditions are grouped by project id, and the id is boxed to match the group keys.
            final Collection data = rs.GetValues(Integer.valueOf(this.projectId));
            if (data == null) {
                return;
            }
            this.conditions.addAll(data);
        }

        @Override
		public String getTitle() {
            return "TriggerReader";
        }
    }
}
