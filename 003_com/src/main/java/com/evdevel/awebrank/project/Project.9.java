package com.evdevel.awebrank.project;

import com.evdevel.AbstractApplication;
import com.evdevel.GroupThread;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.crawl.DataGathererListener;
import com.evdevel.awebrank.crawl.SearchScheduler;
import com.evdevel.awebrank.dates.DateRange2;
import com.evdevel.awebrank.db.DomainsResultSet;
import com.evdevel.awebrank.prefs.ApplicationOption;
import com.evdevel.awebrank.prefs.PerformanceOptionsPanel;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.SelectSearchEngines;
import com.evdevel.awebrank.ui.UrlChangeDialog;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.inputpanels.SearchEngineComparator;
import com.evdevel.data.DateEntry;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.db.ProjectDatabase3;
import com.evdevel.db.ProjectDbApi;
import com.evdevel.db.ProjectListItem;
import com.evdevel.emailclient.ServerEmailAccount;
import com.evdevel.event.DatabaseChangedListener;
import com.evdevel.gather.Gatherer;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectBase;
import com.evdevel.project.ProjectDataAccess;
import com.evdevel.project.ProjectStorage2;
import com.evdevel.project.ProjectUpdateTracker;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.ui.InterfaceContext;
import com.evdevel.ui.PleaseWait;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.userlogger.UserLogger;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ProxySettings;
import com.evdevel.util.ProxyValidator;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

public class Project extends AbstractProject implements DataGathererListener,
        DatabaseChangedListener {
    public static final int DEFAULT_MODE = 0;

    private static final int DEFAULT_INDEX = 0;

    private static Vector defaultDateTemplates = null;

    private ProjectCaseStore caseStore;
    private ProjectStorage storage;
    private static ArrayList sharedItems;
    // update mode of the last started update
    private int stopReason = 0;
    private SearchEngineComparator searchEngineComparator = new SearchEngineComparator();
    private UserInterface userInterface;
    private HashMap attributes;
    private Gatherer gatherer;
    private boolean batchMode;
    // set when a multi-project update is stopped or finished
    private boolean activeFlag = true;
    private SearchScheduler gatherer2;
    private int selectedSEId = -1;
    private int selectedKeyID = -1;
    private Vector recentURLIds;
    private Vector bestPositionList;
    private HashSet dirtyIds;
    private Vector pendingUrls;
    private Vector pendingItems;
    public static final String NUMBER_OF_SELECTED_SES_VISIBILITY_IDS = "NumberOfSelectedSEsVisibilityIds";
    private boolean modified = false;
    private HashMap googlePageRanks;
    private HashMap alexaPageRanks;
    private HashMap mozPageRanks;
    private HashMap domainCache;
    public static final int COLUMN_COUNT = 13;

    private class CollectionUrlReader extends ProjectDataAccess {
        private IntHashSet keyIds;
        private IntHashSet result;

        public CollectionUrlReader(IntHashSet keyIds) {
            this.keyIds = keyIds;
        }

        /**
         * This is null until execute has run.
         */
        public IntHashSet getResult() {
            return result;
        }

        @Override
        public void execute() throws SQLite.Exception {
            result = Project.this.GetStorage().getMatchedURLIdsForSet(keyIds, this);
        }

        /**
         * Returns the label used to identify this reader.
         */
        @Override
        public String getTitle() {
            return "ProjectURLReaderForCollection";
        }
    }

    private class ProjectURLReader extends ProjectDataAccess {
        private int urlId;
        private IntHashSet urlIds;

        public ProjectURLReader(int urlId) {
            this.urlId = urlId;
        }

        /**
         * This is null until execute has run.
         */
        public IntHashSet getResult() {
            return urlIds;
        }

        @Override
        public void execute() throws SQLite.Exception {
            urlIds = Project.this.GetStorage().getMatchedURLIdSet(
                    urlId, this);
        }

        /**
         * Returns the label used to identify this reader.
         */
        @Override
        public String getTitle() {
            return "ProjectURLReader";
        }
    }

    /**
     * The fields are public and mutable. Changing them after the key is stored in a hash map
     * breaks its lookup.
     */
    public static class ProjectPageKey {
        // id of the search engine
        public int seId = -1;
        // id of the URL ( site )
        public int urlId = -1;

        // a new key for referring the project ranks

        public ProjectPageKey(int seId, int urlId) {
            this.seId = seId;
            this.urlId = urlId;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ProjectPageKey))
                return false;
            ProjectPageKey pk = (ProjectPageKey) obj;
            return seId == pk.seId && urlId == pk.urlId;
        }

        @Override
        public int hashCode() {
            // This is consistent with equals because toString encodes both ids. For example, seId
            // 3 and urlId 7 hash the string "[SE 3] : [URL 7]".
            return toString().hashCode();
        }

        @Override
        public String toString() {
            return "[SE " + seId + "] : [URL " + urlId + "]";
        }
    }

    public void UpdateQuery(ProjectComponent queryObj) {
        // Edits are ignored while an update runs. Otherwise the change is applied first so that
        // markURLChanges sees the stored query.
        if (UpdateIsRunning())
            return;
        applyChange(GetStorage().createQueryProjectAdapter(queryObj));

        ArrayList l = new ArrayList();
        l.add(queryObj);
        notifyChanged(markURLChanges(l, null));
    }

    public void UpdateQueries(ArrayList queryObj) {
        if (UpdateIsRunning())
            return;

        applyChange(GetStorage().createQueriesProjectAdapter(queryObj));
        notifyChanged(markURLChanges(queryObj, null));
    }

    public void Setup(String projectName,
                      AbstractList urls,
                      AbstractList keywords,
                      AbstractList domains,
                      AbstractList searchENs,
                      AbstractList Qs,
                      AbstractList settings,
                      HashMap customData,
                      boolean startcreate,
                      ServerEmailAccount emailssets,
                      Vector selectedSEs,
                      Hashtable props,
                      ArrayList prefs,
                      boolean startupdate,
                      ArrayList httpInfo) {
        // The application option for updating a new project after creation is passed as ui, so it
        // ends up deciding whether gathering starts once the project is stored.
        Setup(projectName, urls, keywords, domains, searchENs, Qs, settings, customData, startcreate, emailssets, selectedSEs, props, prefs, startupdate, ApplicationOption.GetUpdateNewPrjAfterCreateIt(), httpInfo);
    }

    public void Setup(String projectName,
                      AbstractList urls,
                      AbstractList keywords,
                      AbstractList domains,
                      AbstractList searchENs,
                      AbstractList Qs,
                      AbstractList settings,
                      HashMap customData,
                      boolean startcreate,
                      ServerEmailAccount emailssets,
                      Vector selectedSEs,
                      Hashtable props,
                      ArrayList prefs,
                      boolean updateAfter,
                      boolean ui,
                      ArrayList httpInfo) {
        // The arguments are reordered here: ui becomes the updateAfter of the synchronized
        // overload, which starts gathering, and this overload's updateAfter becomes its
        // startupdate, which calls finishLoad.
        Setup(projectName, urls, keywords, domains, searchENs, Qs, settings, customData, startcreate, ui, emailssets, selectedSEs, props, prefs, updateAfter, httpInfo);
    }

    /**
     * Stores the data of a newly created project and optionally starts its update.
     */
    synchronized public void Setup(String projectName,
                                   AbstractList urls,
                                   AbstractList keywords,
                                   AbstractList domains,
                                   AbstractList searchENs,
                                   AbstractList Qs,
                                   AbstractList additionals,
                                   HashMap customData,
                                   boolean creationDate,
                                   boolean updateAfter,
                                   ServerEmailAccount emailssets,
                                   Vector selectedSEs,
                                   Hashtable props,
                                   ArrayList prefs,
                                   boolean startupdate,
                                   ArrayList httpAuthInfos) {

        SetProjectName(projectName, false, false, creationDate, true);
        try {
            GetStorage().saveProjectChanges(urls, keywords, domains, searchENs, Qs, additionals, customData);
            GetStorage().saveEmailClient(emailssets);
            // selectedSEs must not be null, because the ArrayList copy constructor throws on null.
            GetStorage().saveSelectedSEs(new ArrayList<Object>(selectedSEs));
            GetStorage().saveSelectedSELists(props);
            if (prefs != null) {
                for (Object pref1 : prefs) {
                    // Every element of prefs must be an SEProperties, or the cast throws.
                    SelectSearchEngines.SEProperties pref = (SelectSearchEngines.SEProperties) pref1;
                    GetStorage().saveSearchEngineProjectSettings(pref.GetSearchEngineProjectInfo());
                }
            }
            // The id is looked up by name after the project data is saved. The FTP data and
            // project information below are stored under it.
            projectId = Application.GetApplicationStorage().getProjects(null).GetProjectId(projectName);
            if (httpAuthInfos != null) {
                AbstractApplication.GetApplicationStorage().saveClientFtps(httpAuthInfos, projectId);
            }
            saveProjectInformation(2, projectId, AbstractApplication.GetApplicationStorage());
            ReportTemplate.refreshForProject(this);

            if (startupdate) {
                // Loading finishes before gathering starts, so the update sees the stored project.
                finishLoad(creationDate, true);
            }
            if (updateAfter)
                StartGathering(0);
        } catch (SQLite.Exception ex) {
            AbstractApplication.log(Level.INFO, ex.getMessage(), ex);
        }
    }

    /**
     * Warns the user when the search engine pauses are too short; returns false when the user declines.
     */
    private boolean confirmSEFriendlyWarning() {

        // The saved preference and a running multi-project update both skip the dialog.
        if (GetProjectStorage().getBooleanPreference("DoNotShowSEFriendlyWarning 7.5", false)
            || isUpdateActive()) {
            return true;
        }
        if (!AbstractApplication.ShowUI()) {
            return true;
        }

        // The limits 15 and 20 are repeated as text in the message below. Both places must change
        // together.
        boolean isAllOk =
                SearchScheduler.isNiceToSEs()
                        && SearchScheduler.getPauseBetweenPagesStart() >= 15
                        && SearchScheduler.getPauseBetweenPages() >= 20;

        if (isAllOk) {
            return true;
        }

        JCheckBox doNotShowAgainCbox = new JCheckBox(
                LocalizedStrings.getString(Application.getBundle(), "button.donotshowagain"));

        int userOption;
        String title = LocalizedStrings.getString(AbstractApplication.getBundle(),
                "warning");

        if (SearchScheduler.isNiceToSEs()) {

            String msg = LocalizedStrings.format(AbstractApplication.getBundle(),
                    "not.se.friendly.delay",
                    "" + SearchScheduler.getPauseBetweenPagesStart(),
                    "" + SearchScheduler.getPauseBetweenPages(),
                    "15",
                    "20",
                    "",
                    "");

            userOption =
                    JOptionPane.showConfirmDialog(UserInterface.getMainWindow(),
                            new Object[]{msg, doNotShowAgainCbox}, title, JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE);

        } else {

            String msg = LocalizedStrings.getString(AbstractApplication.getBundle(),
                    "not.se.friendly");

            userOption =
                    JOptionPane.showConfirmDialog(UserInterface.getMainWindow(),
                            new Object[]{msg, doNotShowAgainCbox},
                            title, JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE);

        }

        // The checkbox state is saved whatever the answer, under the same key read above.
        GetProjectStorage().setBooleanPreference(
                "DoNotShowSEFriendlyWarning 7.5", doNotShowAgainCbox.isSelected());

        // Closing the dialog does not return YES_OPTION, so it counts as declining.
        return userOption == JOptionPane.YES_OPTION;
    }

    /**
     * Updates the named projects one after another, using the gatherer's pause between them.
     */
    public void StartGathering(ArrayList names, String comment) {
        int minutes = 0;
        // Without a gatherer the gap is 0, so projects run back to back.
        if (gatherer != null) {
            minutes = gatherer.getEffectiveMultiTimeGap();
        }

        StartGathering(names, minutes, comment);
    }

    /**
     * Updates the named projects one after another, pausing the given number of minutes between them.
     */
    public void StartGathering(ArrayList names, int mins, String comment) {
        if (names == null || names.size() == 0)
            return;

        ProjectResultSet restricted = Application.GetApplicationStorage().getProjects(null);

        if (comment == null) {
            // Only the counts are compared. Any list as long as the project list is labelled as a
            // run over all projects.
            if (names.size() == restricted.GetProjectsIds().size()) {
                comment = LocalizedStrings.getString(resourceBundle, "backup.all");
            } else {
                comment = LocalizedStrings.getString(resourceBundle, "afterupdate.noaction");
            }
        }

        final int minsbetween = mins;
        // start scheduling
        batchMode = false;
        activeFlag = false;
        updateActive = true;

        setProjectNameFilter(names);

        int[] ids = new int[names.size()];
        int idx = 0;
        for (Iterator it = names.iterator(); it.hasNext(); ) {
            ids[idx++] = restricted.GetProjectId((String) it.next());
        }

        ProjectUpdateTracker.startMultiUpdate(ids, gatherer != null ? gatherer.getTemplateType() : -1, comment, ProjectListItem.joinNames(names));

        try {
            int nrProjs = 0;
            // activeFlag is false while the run proceeds and becomes true once it is stopped or
            // finished, so setting it ends the loop before the next project.
            for (Iterator it = names.iterator(); it.hasNext() && !activeFlag; ) {
                String s = (String) it.next();
                try {
                    if (loadProject(s, comment)) {
                        // Without a UI the gatherer is locked for each loaded project.
                        if (!Application.ShowUI() && gatherer != null) {
                            gatherer.setLocked(true);
                        }

                        boolean gatheringActive = StartGathering(0);

                        while (true) {
                            try {
                                Thread.sleep(1 * 1000);
                            } catch (InterruptedException iex) {
                            }

                            // Polls once a second. It waits until either this instance stops
                            // running or the run is stopped, and in both cases also until no
                            // records remain.
                            if ((!IsInstanceUpdateRunning() || activeFlag) && (getRemainingRecords() <= 0)) {
                                break;
                            }
                        }

                        // The pause applies only when the project actually started, a gap is
                        // configured and another project follows. Example: a gap of 5 minutes
                        // gives 300 one-second ticks, and each tick checks activeFlag.
                        if (gatheringActive && minsbetween > 0 && it.hasNext()) {
                            try {
                                // Frees memory from the finished project before the idle pause.
                                System.gc();
                                int secs = minsbetween * 60;
                                String temp = LocalizedStrings.format(resourceBundle, "multi.project.update.sleeping", String.valueOf(minsbetween));
                                gatherer2.setStatus(temp);
                                for (int i = 0; i < secs; i++) {
                                    if (activeFlag) {
                                        // Returning here still runs the finally block, so the
                                        // flags and the name filter are reset.
                                        return;
                                    }
                                    Thread.sleep(1 * 1000);
                                    ProjectUpdateTracker.tick();
                                }
                                gatherer2.setStatus(LocalizedStrings.getString(resourceBundle, "ds"));
                            } catch (InterruptedException ex) {
                            }
                        }
                    }
                } catch (Throwable ex) {
                    AbstractApplication.log(Level.INFO, "Error while updating project " + s + " : " + ex.getMessage(), ex);
                }
            }
        } catch (Throwable ex) {
            AbstractApplication.log(Level.INFO, "Error while multiple updating projects :" + ex.getMessage(), ex);

            UserLogger logger = UserLogger.getInstance();
            if (!Application.ShowUI()) {
                logger.logEvent(0, 3, LocalizedStrings.format(resourceBundle, "events.mps.scheduler.done", comment, ex.getMessage()));
            } else {
                logger.logEvent(0, 6, LocalizedStrings.format(resourceBundle, "events.multiupdate.scheduler.done", comment, ex.getMessage()));
            }
        } finally {
            // This restores the idle state on every exit, including a stop during the pause.
            // updateActive becomes false, activeFlag becomes true and the name filter is cleared.
            updateActive = false;
            activeFlag = true;

            setProjectNameFilter(null);
        }
    }

    private boolean loadProxySettings() {
        // dataSets is reset on each call and stays null when no proxy is configured. Only a
        // non-null empty list counts as "no usable proxy".
        dataSets = null;
        if (isProxyConfigured()) { // if proxy servers have been entered
            if (AbstractApplication.ShowUI()) {
                final PleaseWait wait1 = new PleaseWait(null,
                        UserInterface.getMainWindow(),
                        LocalizedStrings.getString(resourceBundle, "reg.send.wait"),
                        true, true, LocalizedStrings.getString(resourceBundle, "msg.check.proxy"), 200, 120, true, true);

                // The background thread fills dataSets and then closes the wait dialog. The result
                // is read only after showHidingParent returns.
                new GroupThread() {

                    @Override
                    public void run() {
                        try {
                            sleep(500);
                        } catch (InterruptedException ex) {
                        }

                        dataSets = ProxyValidator.filterValidProxies(getActiveProxies());
                        wait1.close();
                    }
                }.start();

                wait1.showHidingParent();

                // Escaping the wait dialog abandons the update before any proxy settings are
                // applied.
                if (wait1.wasEscaped()) {
                    return false;
                }
            } else {
                dataSets = ProxyValidator.filterValidProxies(getActiveProxies());
            }


            ProxySettings.applyDirectMode(dataSets);
            if (dataSets != null && dataSets.size() == 0) {
                ProjectUpdateTracker.markCancelled();
                AbstractApplication.log(Level.WARNING, LocalizedStrings.getString(resourceBundle, "proxy.error"));
                return false;
            }
        }
        return true;
    }

    /**
     * Starts an update of this project in the given mode; returns whether it was started.
     */
    public boolean StartGathering(int isFullUpdate) {
        boolean ok = confirmSEFriendlyWarning();
        if (!ok) {
            return false;
        }

        // The tracker is started before the attempt, so a failed start must be closed with
        // finish(false) to keep it balanced.
        ProjectUpdateTracker.startUpdate(GetID(), getProjectName(), this);
        boolean isStarted = startUpdateForMode(isFullUpdate);
        if (!isStarted) {
            ProjectUpdateTracker.finish(false);
        }

        return isStarted;
    }

    public void StartGatheringSEKeyChanged() {
        UrlChangeDialog hp = new UrlChangeDialog(true);
        int opt = hp.showAndGetResult();
        // Only option 0 starts the full update; any other choice leaves the project untouched.
        if (opt != 0) {
            return;
        }
        StartGathering(0);
    }

    /**
     * Collects the search engines and queries for the given mode and starts the update.
     */
    private boolean startUpdateForMode(int mode) {
        if (!AbstractApplication.HasRight(6)) {
            UserInterface.showNoRightsMessage();
            return false;
        }

        // This returns before the running flag is set, so a running update is never marked as
        // stopped by this call.
        if (UpdateIsRunning()) {
            ProjectUpdateTracker.markWaiting();
            return false;
        }

        // The running flag is set before the mode switch. Every path that returns false after this
        // point clears it again; only a successful start leaves it set.
        SetInstanceIsRunning(true);

        ArrayList engList = new ArrayList();
        ArrayList keyList = new ArrayList();

        switch (mode) {
            case 0:
                int today = (new JulianDay()).GetJulianDay();
                // FullUpdateToday holds the Julian day of the last full update. If it equals
                // today, a UI batch run skips silently, a non-UI run only generates reports, and a
                // user who confirms is switched to mode 5. A non-numeric stored value throws
                // NumberFormatException.
                if (today ==
                        Integer.parseInt(storage.getPreferenceOrDefault("FullUpdateToday", "0"))) {
                    if (Application.ShowUI()) {
                        if (isUpdateActive()) {
                            SetInstanceIsRunning(false);
                            return false;
                        }
                    }

                    if (!askUpToDateSkip()) {

                        if (!Application.ShowUI()) {
                            generateReports();
                        }

                        SetInstanceIsRunning(false);
                        return false;
                    }
                    // The switch is not re-entered. Collection continues below with case 0's code,
                    // but mode 5 is what gets stored in stopReason and passed to the update.
                    mode = 5;
                }

                Collection searchENs = GetSearchEngines(null).GetSecondaryKeys("1");
                if (searchENs == null) {
                    break;
                }
                Collection Qs = GetQueries(null).GetValues(1);
                if (Qs == null) {
                    break;
                }

                for (Iterator it = searchENs.iterator(); it.hasNext(); ) {
                    try {
                        // In this mode, a non-numeric engine id is logged and skipped instead of
                        // aborting the update.
                        engList.add(Integer.valueOf((String) it.next()));
                    } catch (NumberFormatException ex) {
                        AbstractApplication.log(Level.INFO, ex.getMessage(), ex);
                    }
                }

                for (Iterator it = Qs.iterator(); it.hasNext(); ) {
                    Query myK = (Query) it.next();

                    keyList.add(myK);
                }
                break;

            case 1:
                //update for selected SE Key  
                if (SearchEngineRegistry.getInstance().hasSubEngineId(selectedSEId)) {
                    engList.add(Integer.valueOf(selectedSEId));
                }

                if (recentURLIds != null) {
                    if (recentURLIds.size() > 0) {
                        for (Iterator it = recentURLIds.iterator(); it.hasNext(); ) {
                            Query myK =
                                    GetStorage().getQueryById((Integer) it.next());

                            if (myK != null) {
                                keyList.add(myK);
                            }
                        }
                    }
                    break;
                }

                if (selectedKeyID != -1)
                    keyList.add(GetStorage().getQueryById(selectedKeyID));

                break;

            case 2: //update for  selected SE
                if (SearchEngineRegistry.getInstance().hasSubEngineId(selectedSEId)) {
                    engList.add(Integer.valueOf(selectedSEId));
                }
                Qs = GetQueries(null).GetValues(1);
                if (Qs == null) {
                    break;
                }

                for (Iterator it = Qs.iterator(); it.hasNext(); ) {
                    Query myK = (Query) it.next();

                    keyList.add(myK);
                }
                break;

            case 4:
                searchENs = GetSearchEngines(null).GetSecondaryKeys("1");
                if (searchENs == null) {
                    break;
                }
                for (Iterator it = searchENs.iterator(); it.hasNext(); ) {
                    String se = (String) it.next();

                    engList.add(Integer.valueOf(se));
                }

                if (recentURLIds != null) {
                    for (Iterator it = recentURLIds.iterator(); it.hasNext(); ) {
                        Query myK =
                                GetStorage().getQueryById((Integer) it.next());

                        if (myK != null) {
                            keyList.add(myK);
                        }
                    }
                    break;
                }

                if (selectedKeyID != -1)
                    keyList.add(GetStorage().getQueryById(selectedKeyID));

                break;

            case 5:
                searchENs = GetSearchEngines(null).GetSecondaryKeys("1");
                if (searchENs == null) {
                    break;
                }
                Qs = GetQueries(null).GetValues(1);
                if (Qs == null) {
                    break;
                }

                //update for all
                for (Iterator it = searchENs.iterator(); it.hasNext(); ) {
                    String se = (String) it.next();
                    int sei = Integer.parseInt(se);

                    engList.add(Integer.valueOf(sei));
                }


                for (Iterator it = Qs.iterator(); it.hasNext(); ) {
                    Query myK = (Query) it.next();
                    keyList.add(myK);
                }

                break;

            default:
                SetInstanceIsRunning(false);
                return false;
        }

        DomainsResultSet domains =
                GetStorage().getDomains(null);


        // An update needs at least one engine, one query and one domain. Otherwise the state is
        // set to 1 and the running flag is cleared.
        if (engList.size() == 0 || keyList.size() == 0 ||
                domains.GetKeys().size() == 0) {
            Level level = Level.INFO;
            // A warning is raised only for an interactive single update. Batch and non-UI runs log
            // the message at INFO.
            if (Application.ShowUI() && !isUpdateActive()) {
                level = Level.WARNING;
            }
            ProjectUpdateTracker.setCurrentState((byte) 1);
            AbstractApplication.log(level, LocalizedStrings.getString(resourceBundle, "noeng"));

            SetInstanceIsRunning(false);
            return false;
        }

        stopReason = mode;

        // With a UI, the lists are sorted and handed to a thread, and success is assumed. Without
        // one, the update runs in the given order and its result decides the running flag.
        if (Application.ShowUI()) {
            Collections.sort(keyList, GetQueryComparator());
            Collections.sort(engList, searchEngineComparator);

            // start the actual work  
            StartUpdateFromThread(engList,
                    keyList,
                    mode);

            return true;
        } else {
            boolean success = startQueryUpdate(engList, keyList, mode);
            if (!success) {
                SetInstanceIsRunning(false);
            }

            return success;
        }
    }

    /**
     * Asks whether an already up-to-date project should be updated again; false without a UI.
     */
    private boolean askUpToDateSkip() {
        // Without a UI this returns false, so an up-to-date project is never updated again
        // automatically.
        if (!Application.ShowUI()) {
            return false;
        }

        String yes = LocalizedStrings.getString(resourceBundle, "yes");
        String no = LocalizedStrings.getString(resourceBundle, "no");
        Object[] options = {yes, no};
        // "no" is the default button, and closing the dialog also returns false. Only an explicit
        // yes returns true.
        if (JOptionPane.showOptionDialog(UserInterface.getMainWindow(),
                LocalizedStrings.getString(resourceBundle, "uptodate"),
                LocalizedStrings.getString(resourceBundle, "uptodate.title"),
                JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options,
                options[1]) == JOptionPane.YES_OPTION) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the top sites in time depth, or -1 when the project disables it.
     */
    public int GetProjectTopSitesInTimeDepth() {
        // The global settings override the project ones whenever UseSearchDepth is set, which is
        // the default.
        if (UseGlobalSearchDepth()) {
            return PerformanceOptionsPanel.getTopSitesInTimeDepth();
        }

        ProjectBase projectStorage = GetProjectStorage();
        if (!projectStorage.getBooleanPreference("TopSitesInTimeEnable", true)) {
            return -1;
        }
        return projectStorage.getIntPreference("TopSitesInTimeDepth", 20);
    }

    public boolean GetProjectStopIfAllURLsFound() {
        if (UseGlobalSearchDepth()) {
            return PerformanceOptionsPanel.isStopAllUrlsFound();
        }
        return GetProjectStorage().getBooleanPreference("StopAllURLsFound", false);
    }

    /**
     * Returns true when the project uses the global search depth settings.
     */
    public boolean UseGlobalSearchDepth() {
        return GetProjectStorage().getBooleanPreference("UseSearchDepth", true);
    }

    /**
     * Returns the number of results to read, from the global settings when allowed.
     */
    public int GetProjectSearchDepth(boolean isUseGlobal) {
        int depth = -1;
        ProjectBase projectStorage = GetProjectStorage();

        // Passing false forces the project's own value, even when the project uses the global
        // settings. Both sources default to 50.
        if (isUseGlobal && UseGlobalSearchDepth()) {
            depth = Application.GetApplicationStorage().getInt("NumberOfResults",
                    50);
        } else {
            depth =
                    projectStorage.getIntPreference("NumberOfResults", 50);
        }

        return depth;
    }

    public void SetUIReportOutputView(InterfaceContext ctx,
                                      UIOutputViewManager outputViewSetter) {
        if (userInterface != null) {
            userInterface.SetReportOutputView(ctx, outputViewSetter);
        }
    }

    public ProjectDbApi GetDatabase() {
        return caseStore.getDatabaseApi();
    }

    /**
     * Returns the update days stored in the given database.
     */
    public static Vector GetAllDays(ProjectDatabase3 db) {
        return GetAllDays(ProjectStorage.getAllDays(db));
    }

    /**
     * Returns a date entry for each Julian day key of the result set.
     */
    public static Vector GetAllDays(HashtableResultSet rs) {
        // A null result set gives null rather than an empty Vector, and callers must handle both.
        if (rs == null) {
            return null;
        }

        Vector dates = new Vector();

        for (Iterator it = rs.GetKeys().iterator(); it.hasNext(); ) {
            String julianDate = (String) it.next();
            DateEntry date = new DateEntry(julianDate, "0");

            dates.add(date);
        }

        return dates;
    }

    public static Vector GetProjectUpdateDays(ProjectStorage2 store) {
        return GetAllDays(store.getStorage());
    }

    /**
     * Returns the last update day before the given one, or -1 when there is none.
     */
    public int GetPrevUpdateDay(int date, DatabaseAccess db) {
        Vector dates = GetAllDays(db);

        if (dates == null || dates.size() == 0) {
            return -1;
        }

        // A single stored day yields -1 only when it is the given day itself.
        if (dates.size() == 1) {
            DateEntry de = (DateEntry) dates.get(0);

            if (de.getJulianDay().GetJulianDay() == date) {
                return -1;
            }

            return de.getJulianDay().GetJulianDay();
        }

        // After sorting by DateEntry's natural order, the last entry is taken as the latest day.
        // Example: days 100, 105 and 110 give 105 for date 110 and 110 for date 107.
        Collections.sort(dates);

        DateEntry last = (DateEntry) dates.get(dates.size() - 1);
        if (last.getJulianDay().GetJulianDay() == date) {
            return ((DateEntry) dates.get(dates.size() - 2)).getJulianDay().GetJulianDay();
        } else {
            return last.getJulianDay().GetJulianDay();
        }
    }

    public Vector GetAllDays(DatabaseAccess db) {
        // A null db reads the cached day set; otherwise the days are loaded from the given
        // database.
        HashtableResultSet rs =
                db == null ? GetStorage().getAllDaysSet() : GetStorage().loadAllDays(db);

        if (rs == null) {
            return null;
        }

        Vector dates = new Vector();

        for (Iterator it = rs.GetKeys().iterator(); it.hasNext(); ) {
            String julianDate = (String) it.next();

            DateEntry date = new DateEntry(julianDate, "0");
            dates.add(date);
        }

        return dates;
    }

    public IntHashSet GetAllDaysSet(DatabaseAccess db) {
        HashtableResultSet rs =
                db == null ? GetStorage().getAllDaysSet() : GetStorage().loadAllDays(db);

        if (rs == null) {
            return null;
        }

        IntHashSet dates = new IntHashSet();

        for (Iterator it = rs.GetKeys().iterator(); it.hasNext(); ) {
            String julianDate = (String) it.next();

            // Keys must be numeric Julian days, or parseInt throws NumberFormatException.
            dates.add(Integer.parseInt(julianDate));
        }

        return dates;
    }

    /**
     * Returns the project's date templates, then the global ones, then the defaults.
     */
    public Vector GetMultipleSelectDateTemplates(DatabaseAccess db) {
        Vector dateRanges = Application.GetStorage().getGlobalDateTemplates();
        Vector projectRanges =
                GetStorage().getDateTemplates();

        Vector defaultRanges = GetDefaultMultipleSelectDateTemplates();

        // Order is project templates, then global ones, then defaults. Duplicates across the three
        // are kept.
        Vector retVect = new Vector();
        if (projectRanges != null) {
            retVect.addAll(projectRanges);
        }
        if (dateRanges != null) {
            retVect.addAll(dateRanges);
        }
        if (defaultRanges != null) {
            retVect.addAll(defaultRanges);
        }
        return retVect;
    }

    // create the default objects once and reuse them
    public Vector GetDefaultMultipleSelectDateTemplates() {
        if (defaultDateTemplates != null) {
            return defaultDateTemplates;
        }
        Vector defaults = new Vector();
        defaults.add(new DateRange2(DEFAULT_INDEX,
                3,
                DEFAULT_INDEX,
                DEFAULT_INDEX));

        defaults.add(new DateRange2(DEFAULT_INDEX,
                4,
                1,
                DEFAULT_INDEX));

        defaults.add(new DateRange2(DEFAULT_INDEX,
                3,
                2,
                DEFAULT_INDEX));

        defaults.add(new DateRange2(DEFAULT_INDEX,
                3,
                2,
                1));

        defaultDateTemplates = defaults;
        return defaults;
    }

    /**
     * Every call fires notifyChanged when the storage field is set. The returned object comes from
     * GetProjectStorage, not from that field.
     */
    public ProjectStorage GetStorage() {
        if (storage != null)
            notifyChanged(storage.getDatabase());

        return (ProjectStorage) GetProjectStorage();
    }

    private void clearCaches() {
        ResetBestPositionCache();
        selectedSEId = -1;
        selectedKeyID = -1;

        if (bestPositionList != null) {
            bestPositionList.clear();
        }
        if (pendingUrls != null) {
            pendingUrls.clear();
        }
        if (dirtyIds != null) {
            dirtyIds.clear();
        }
        if (pendingItems != null) {
            pendingItems.clear();
        }

        // The field is checked first so that no cleanup, and no change notification, happens
        // before storage exists.
        if (storage != null) {
            GetStorage().cleanupResultSets();
        }

        if (alexaPageRanks != null) {
            alexaPageRanks.clear();
        }
        if (googlePageRanks != null) {
            googlePageRanks.clear();
        }
        if (mozPageRanks != null) {
            mozPageRanks.clear();
        }
        if (domainCache != null) {
            domainCache.clear();
        }
        // Runs after all caches are cleared so that the dropped result sets can be reclaimed.
        System.gc();
    }

    private boolean isQueryResultAbsent(Integer SEId, Query aK, HashtableResultSet results) {
        boolean isAbsent = false;
        // A missing result set counts as every query being absent. Cells are keyed by the engine
        // id and query id as strings.
        if (results == null) {
            return true;
        }

        Object cell = results.GetValue(SEId.toString(), aK.GetID() + "");

        if (cell == null) {
            isAbsent = true;
        } else {
            return false;
        }

        return isAbsent;
    }
}
