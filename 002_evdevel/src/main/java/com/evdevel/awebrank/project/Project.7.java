/*
 * Links one ranking project's stored data to report generation and to rank gathering, and notifies
 * listeners when the project's search engines or queries change. GenerateReport picks a report
 * class from the settings' type and grouping, then runs and registers it, or reports the failure
 * by dialog or event log. startUpdate builds the lists of search engine ids and queries for an
 * update mode and checks that neither they nor the domains are empty. It then starts gathering on
 * a thread when a UI is shown, or runs it directly otherwise. The multi-project StartGathering
 * switches to each named project in turn, runs a full update, waits for it, and optionally pauses
 * between projects, with autoSave acting as the stop signal.
 */
package com.evdevel.awebrank.project;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.FeatureFlags;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.changes.ChangeType;
import com.evdevel.awebrank.db.DomainsResultSet;
import com.evdevel.awebrank.db.MatchedURLResultSet;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.gathering.GatheringListener;
import com.evdevel.awebrank.gathering.GatheringManager;
import com.evdevel.awebrank.prefs.ApplicationOption;
import com.evdevel.awebrank.prefs.SearchDepthSettings;
import com.evdevel.awebrank.reports.ReportSettings;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.WebSiteComparator;
import com.evdevel.awebrank.ui.reports.inputpanels.SearchEngineComparator;
import com.evdevel.data.DateEntry;
import com.evdevel.db.DatabaseAdapter;
import com.evdevel.db.DatabaseConnection;
import com.evdevel.db.DatabaseHandle;
import com.evdevel.db.Entry;
import com.evdevel.event.DatabaseChangeListener;
import com.evdevel.event.DatabaseChangedEvent;
import com.evdevel.project.GatheringMonitor;
import com.evdevel.project.Project2;
import com.evdevel.project.ProjectStorage2;
import com.evdevel.project.ProjectTask;
import com.evdevel.reports.Report;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.scheduler.ScheduledTask;
import com.evdevel.ui.PleaseWait;
import com.evdevel.ui.ReportOutputView;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.ui.helpers.PanelHelper;
import com.evdevel.userlogger.LogReader;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Messages;
import com.evdevel.util.StreamUtil;
import com.lowagie.text.DocumentException;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

/**
 * Acts both as the project model and as a listener for gathering and database-change events; much
 * of its state (updating, projectId, resourceBundle, proxyList) comes from Project2.
 */
public class Project extends Project2 implements GatheringListener, DatabaseChangeListener {

    public static final int DataVersion = 3;
    public static final int MODE_MULTIPLE = 4;
    private static final PanelHelper sharedPanelHelper = ReportUtils.getSharedPanelHelper();
    /**
     * Project-level settings store; startUpdate reads "FullUpdateToday" from it to detect a
     * repeated full update on the same Julian day.
     */
    private ProjectStorage storage;
    private UserInterface userInterface;
    /**
     * Mode of the last update that passed validation in startUpdate; a mode 0 request confirmed as
     * a repeat is stored as 5.
     */
    private int updateMode = 0;
    private WebSiteComparator reportPanel;
    /**
     * Used only as the Comparator that sorts search engine ids before a UI-driven update starts.
     */
    private SearchEngineComparator searchDepthPanel = new SearchEngineComparator();
    public static final String DEFAULT_PROJECT_NAME = "MyProject";
    /**
     * Optional schedule driving this run; supplies the pause between projects and the schedule id
     * given to GatheringMonitor, which gets -1 when it is null.
     */
    private ScheduledTask gatheringScheduler;
    private boolean gatheringBlocked;
    /**
     * True at rest. The multi-project run sets it to false while working and treats a switch back
     * to true as a request to stop. Its finally block always restores true.
     */
    private boolean autoSave = true;
    /**
     * Set to true when startUpdate gets past its checks and back to false on each path where no
     * gathering is started.
     */
    private boolean gathering;
    private HashMap bestPosByKey;
    private GatheringManager eventManager;
    private boolean autoUpdateEnabled = true;
    public static final String PAGE_RANK_MONTHS_KEY = "GetPageRankMonths";
    /**
     * Read by update modes 1 and 2 as the id of the search engine to update; -1 matches no
     * registered engine unless the registry says otherwise.
     */
    private int bestGooglePosition = -1;
    /**
     * Fallback query id for modes 1 and 4, used only when observers is null and this is not -1.
     */
    private int bestAlexaPosition = -1;
    /**
     * Integer query ids looked up by update modes 1 and 4; unknown ids are skipped.
     */
    private Vector observers;
    public static final String SELECTED_URL_ID_KEY = "SelectedURLId";
    /**
     * Source of the DatabaseAdapter returned by GetDatabase and attached to fired
     * DatabaseChangedEvents.
     */
    private ProjectRefresher projectSettings;

    /**
     * Pairs one RankData value with the storage row it was read from, so both can be passed around
     * together.
     */
    static class RankEntry {

        RankEntry(RankData rankData, ProjectStorage.DayKeyUrl daykeyurl) {
            this.rankData = rankData;
            storageEntry = daykeyurl;
        }

        protected RankData rankData;
        protected ProjectStorage.DayKeyUrl storageEntry;
    }

    /**
     * Project task that loads the matched URLs for one URL id through this project's storage; call
     * setUrlId, then read, then getMatchedUrls.
     */
    private class ProjectURLReader extends ProjectTask {
        private int urlId;
        private MatchedURLResultSet matchedUrls;

        /**
         * Clearing the cached result here means getMatchedUrls returns null until read runs again
         * for the new id, rather than the previous id's rows.
         */
        public void setUrlId(int urlId) {
            this.urlId = urlId;
            matchedUrls = null;
        }

        public MatchedURLResultSet getMatchedUrls() {
            return matchedUrls;
        }

        @Override
        public void read() throws SQLite.Exception {
            // Passes itself as the task so the storage query can run under this task's control.
            matchedUrls = Project.this.GetStorage().getMatchedURLs(urlId, this);
        }

        @Override
        public String getTaskName() {
            return "ProjectURLReader";
        }
    }

    /**
     * Value key for one search engine and keyword pair, usable in hash maps; both ids default to
     * -1.
     */
    public static class SearchEngineKey {
        public int searchEngineId = -1;
        public int keyId = -1;

        public SearchEngineKey(int searchEngineId, int keyId) {
            this.searchEngineId = searchEngineId;
            this.keyId = keyId;
        }

        public boolean equals(Object o) {
            if (!(o instanceof SearchEngineKey)) {
                return false;
            }
            SearchEngineKey other = ((SearchEngineKey) o);
            return searchEngineId == other.searchEngineId && keyId == other.keyId;
        }

        /**
         * Hashes the string form, which is built from the same two ints compared in equals, so
         * equal keys always hash alike; e.g. (3, 7) hashes "[SE 3] : [Key 7]".
         */
        public int hashCode() {
            return toString().hashCode();
        }

        public String toString() {
            return "[SE " + searchEngineId + "] : [Key " + keyId + "]";
        }

    }

    /**
     * Builds, runs and registers one report from the settings, returning null when reporting is
     * off, the input is empty, the output path is invalid, the type is unhandled or the report
     * constructor fails.
     */
    public Report GenerateReport(ReportSettings settings, Object userData) {
        if (!FeatureFlags.isReportingEnabled()) {
            return null;
        }
        // The generating flag is cleared up front and set to true again in the finally block
        // whenever a failure message was produced.
        settings.setGenerating(false);
        // Named reports appear quoted in error texts; unnamed ones use the localized
        // "quick.report" label.
        String reportName = settings.getName() != null ?
                        "'" + settings.getName() + "'" : Messages.getMessage(Application.GetResourceBundle(), "quick.report");
        boolean showUI = Application.ShowUI();
        Report rep = null;
        String message = null;
        Level level = Level.INFO;
        try {
            // Any empty list of rank, search engine or query items stops here. The return runs
            // through the finally block, which sees the message, so the user still gets the
            // warning.
            if (settings.getRankItems().size() == 0 || settings.getSearchEngineItems().size() == 0
                    || settings.getQueryItems().size() == 0) {
                message = Messages.getMessage(resourceBundle, "report.empty.warning.text") + " (" +
                    settings.getName() + ")";
                return null;
            }

            // Logs at INFO before returning; the finally block then also shows or logs the same
            // message.
            if (!settings.isOutputPathValid()) {
                message = Messages.getMessage(resourceBundle, "report.path.invalid", settings.getOutputPath());
                AbstractApplication.log(level, message);
                return null;
            }
            // Type 0 builds a position report, 4 a comparison, 2 a history, 3 a trend, 1 an
            // overview, 8 a chart and 5 a summary, and only 0, 3 and 4 have grouped variants. Any
            // other type leaves rep null, so the method returns null without a message.
            switch (settings.getReportType()) {
                case 0:
                    if (settings.isGrouped()) {
                        rep = new com.evdevel.awebrank.reports.groupedposition.GroupedPositionReport(this, settings, showUI);
                    } else {
                        rep = new com.evdevel.awebrank.reports.position.PositionReport(this, settings, showUI);
                    }
                    break;

                case 4:
                    if (settings.isGrouped()) {
                        rep = new com.evdevel.awebrank.reports.groupedcomparison.GroupedComparisonReport(this, settings, showUI);
                    } else {
                        rep = new com.evdevel.awebrank.reports.comparison.ComparisonReport(this, settings, showUI);
                    }
                    break;

                case 2:
                    rep = new com.evdevel.awebrank.reports.history.HistoryReport(this, settings, showUI);
                    break;

                case 3:
                    if (settings.isGrouped()) {
                        rep = new com.evdevel.awebrank.reports.groupedtrend.GroupedTrendReport(this, settings, showUI);
                    } else {
                        rep = new com.evdevel.awebrank.reports.trend.TrendReport(this, settings, showUI);
                    }
                    break;

                case 1:
                    rep = new com.evdevel.awebrank.reports.overview.OverviewReport(this, settings, showUI);
                    break;

                // With charting disabled, rep stays null and no message is set, so nothing is
                // shown and null is returned.
                case 8:
                    if (FeatureFlags.isChartingEnabled()) {
                        rep = new com.evdevel.awebrank.reports.chart.ChartReport(this, settings, showUI);
                    }
                    break;

                case 5:
                    rep = new com.evdevel.awebrank.reports.summary.SummaryReport(this, settings, showUI);
                    break;
            }

        } catch (IOException e) {
            // Report constructors can throw while opening their writer; these handlers only build
            // and log a message, and the finally block turns it into a null result.
            message = Messages.getMessage(resourceBundle, "rep.writer.err", reportName,
                            Messages.getMessage(resourceBundle, "rep.writer.access.err"));
            AbstractApplication.log(level, message, e);
        } catch (DocumentException e) {
            message = Messages.getMessage(resourceBundle, "rep.writer.err", reportName,
                            Messages.getMessage(resourceBundle, "rep.writer.doc.err",
                            settings.describeFormat(settings.getFormat())));
            AbstractApplication.log(level, message, e);
        } finally {
            // A return inside finally overrides anything the try block returned. The dialog
            // appears only for an interactive, foreground run, and the event log entry only when
            // no UI is shown.
            if (message != null) {
                settings.setGenerating(true);
                if (showUI && !isBackgroundRun()) {
                    JOptionPane.showMessageDialog(GetUIFrame(), message, Messages.getMessage(Application.GetResourceBundle(), "error"), JOptionPane.ERROR_MESSAGE);
                }
                if (!showUI) {
                    LogReader.getInstance().log(2,
                        Messages.getMessage(resourceBundle, "event.report.failed.generated", settings.getName(), message));
                }
                return null;
            }
        }
        // Only a successfully built report is executed with the caller's data and then added to
        // this project's report list.
        if (rep != null) {
            rep.execute(userData);
            addReport(rep);
        }

        return rep;
    }

    /**
     * Converts one input panel into settings through createReportsFromTemplates and generates from
     * the first result; null panels or an empty conversion give null.
     */
    public Report GenerateReport(ReportUITemplate inputPanel) {
        if (!FeatureFlags.isReportingEnabled()) {
            return null;
        }
        if (inputPanel == null) {
            return null;
        }
        ArrayList reportInput = new ArrayList();
        reportInput.add(inputPanel);
        ArrayList reports = createReportsFromTemplates(reportInput, false);
        if (reports == null || reports.size() == 0) {
            return null;
        }
        // Uses the overload with null user data, so the report executes with no extra data.
        return GenerateReport((ReportSettings) reports.get(0));
    }

    public Report GenerateReport(ReportSettings template) {
        return GenerateReport(template, (Object) null);
    }

    /**
     * Applies a search engine change to storage and tells listeners. It does nothing while an
     * update runs, so lists being gathered are not changed underneath it.
     */
    public void UpdateSE(DomainChange sqlAdapter) {
        if (UpdateIsRunning()) {
            return;
        }
        // Storage turns the change into an adapter that is applied before the flags are computed,
        // so the flags reflect the stored state.
        applyProjectAdapter(GetStorage().searchEngineProjectAdapter(sqlAdapter));
        ArrayList sqlAdapters = new ArrayList();
        sqlAdapters.add(sqlAdapter);
        // Selections that no longer point to existing entries are cleared before the event fires,
        // so listeners never see stale selections.
        ChangeType flags = computeRefreshFlags(sqlAdapters, null);
        clearInvalidSelections();
        fireDatabaseChanged(new DatabaseChangedEvent(projectSettings.getDatabaseAdapter(), flags));
    }

    /**
     * Same flow as UpdateSE for query changes, but computes domain flags and notifies via
     * notifyChange without clearing selections.
     */
    public void UpdateQuery(DomainChange sqlAdapter) {
        if (UpdateIsRunning()) {
            return;
        }
        applyProjectAdapter(GetStorage().queryProjectAdapter(sqlAdapter));
        ArrayList sqlAdapters = new ArrayList();
        sqlAdapters.add(sqlAdapter);
        ChangeType flags = computeDomainFlags(sqlAdapters, null);
        notifyChange(flags);
    }

    /**
     * Convenience form that takes the run-after-create choice from the application option
     * GetUpdateNewPrjAfterCreateIt.
     */
    public void Setup(String projectName, AbstractList domains, AbstractList aliases, AbstractList searchEngines, AbstractList queries, AbstractList users, AbstractList groups, HashMap userGroupAssociations, boolean createInDatabase, Vector templates, Hashtable propertyMap) {
        Setup(projectName, domains, aliases, searchEngines, queries, users, groups, userGroupAssociations, createInDatabase, ApplicationOption.GetUpdateNewPrjAfterCreateIt(), templates, propertyMap);
    }

    /**
     * Creates or reloads the project under projectName, saves all its lists, then registers it
     * and, if requested, starts a full update. A SQLite failure is logged at INFO and skips all
     * later steps.
     */
    public void Setup(String projectName, AbstractList domains, AbstractList aliases, AbstractList searchEngines, AbstractList queries, AbstractList users, AbstractList groups, HashMap userGroupAssociations, boolean createInDatabase, boolean runProjectUpdate, Vector templates, Hashtable propertyMap) {
        SetProjectName(projectName, false, false, createInDatabase, true);

        try {
            GetStorage().saveProjectChanges(domains, aliases, searchEngines, queries, users, groups, userGroupAssociations);
            GetStorage().saveDateTemplates(new ArrayList(templates));
            GetStorage().saveSelectedSELists(propertyMap);
            // The id is looked up by name only after the lists are saved, then used to register
            // the project with application storage.
            projectId = Application.GetApplicationStorage().getProjects((DatabaseConnection) null).GetProjectId(projectName);
            addProjectToStorage(2, projectId, AbstractApplication.GetApplicationStorage());
            ReportSettings.registerProject(this);
            onProjectLoaded(createInDatabase, true);
            // Mode 0 is a full update, so a same-day repeat still goes through the confirmation in
            // startUpdate.
            if (runProjectUpdate) {
                StartGathering(0);
            }
        } catch (SQLite.Exception e) {
            AbstractApplication.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Returns whether the update may go ahead. It asks only in an interactive foreground run whose
     * warning has not been switched off; otherwise it returns true.
     */
    public boolean CheckForSEFriendly() {
        boolean doNotShowSEFriendlyWarning = GetProjectStorage().getBooleanSetting("DoNotShowSEFriendlyWarning", false);

        if (!doNotShowSEFriendlyWarning && !isBackgroundRun() && AbstractApplication.ShowUI()) {
            // A delay of at least 15 with a threshold of at least 20 counts as acceptable and
            // skips the dialog; e.g. delay 15 and threshold 20 proceed silently, while delay 10
            // shows the delay warning.
            boolean servicePackNotEnabled = GatheringManager.isDelayed() && GatheringManager.getDelayValue() >= 15 && GatheringManager.getThreshold() >= 20;
            if (servicePackNotEnabled) {
                return true;
            }

            JCheckBox checkBox = new JCheckBox(Messages.getMessage(Application.GetResourceBundle(), "button.donotshowagain"));
            String message = null;
            if (GatheringManager.isDelayed()) {
                message = Messages.getMessage(AbstractApplication.GetResourceBundle(), "not.se.friendly.delay", GatheringManager.getDelayValue() + "", GatheringManager.getThreshold() + "");
            } else {
                message = Messages.getMessage(AbstractApplication.GetResourceBundle(), "not.se.friendly");
            }
            boolean bUpdate = JOptionPane.showConfirmDialog(UserInterface.getMainFrame(),
                new Object[]{
                    message,
                    checkBox
            },
            Messages.getMessage(AbstractApplication.GetResourceBundle(), "warning"),
            JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;

            // The checkbox state is saved whatever the answer, so ticking it suppresses the dialog
            // for later runs of this project.
            GetProjectStorage().setBooleanSetting("DoNotShowSEFriendlyWarning", checkBox.isSelected());
            return bUpdate;

        }
        return true;
    }

    /**
     * Runs the multi-project update with the scheduler's time gap as the pause between projects,
     * or 0 when no scheduler is set; the list holds project names.
     */
    public void StartGathering(ArrayList queriesIds, String scheduler) {
        int timeGap = 0;
        if (gatheringScheduler != null) {
            timeGap = gatheringScheduler.getTimeGap();
        }

        StartGathering(queriesIds, timeGap, scheduler);
    }

    /**
     * Updates each named project in turn on the calling thread, blocking until each is done. It
     * returns at once for a null or empty list.
     */
    public void StartGathering(ArrayList projectsToUpdate, int delay, String reason) {
        if (projectsToUpdate == null || projectsToUpdate.size() == 0) {
            return;
        }
        ProjectResultSet projects = Application.GetApplicationStorage().getProjects((DatabaseConnection) null);
        // With no reason given, one of two localized texts is used, chosen by whether the list has
        // as many entries as there are projects in application storage.
        if (reason == null) {
            if (projectsToUpdate.size() == projects.GetProjectsIds().size()) {
                reason = Messages.getMessage(resourceBundle, "backup.all");
            } else {
                reason = Messages.getMessage(resourceBundle, "afterupdate.noaction");
            }
        }
        int totalTimeout = delay;
        gatheringBlocked = false;
        // autoSave false marks the run as active; anything that sets it back to true ends the loop
        // at the next check.
        autoSave = false;
        updating = true;

        setUpdateList(projectsToUpdate);
        // Names are mapped to ids in list order for the monitor; a name storage does not know gets
        // whatever GetProjectId returns for it.
        int projectIds[] = new int[projectsToUpdate.size()];
        int i = 0;
        for (Iterator iProjects = projectsToUpdate.iterator(); iProjects.hasNext(); i++) {
            String projectName = (String) iProjects.next();
            int id = projects.GetProjectId(projectName);
            projectIds[i] = id;
        }

        GatheringMonitor.start(projectIds, gatheringScheduler != null ? gatheringScheduler.getScheduleId() : -1, reason, Entry.create(projectsToUpdate));

        try {
            int done = 0;
            // The loop also stops early when autoSave turns true between projects.
            for (Iterator iProjectsToUpdate = projectsToUpdate.iterator(); iProjectsToUpdate.hasNext() && !autoSave; done++) {
                String projectNameToUpdate = (String) iProjectsToUpdate.next();
                try {
                    // Switches this object to the named project; if that fails the project is
                    // skipped.
                    if (!trySetProjectName(projectNameToUpdate, reason)) {
                        continue;
                    }
                    // Marks scheduled runs without a UI as background, which changes how later
                    // prompts and logging behave.
                    if (!Application.ShowUI() && gatheringScheduler != null) {
                        gatheringScheduler.setBackground(true);
                    }
                    // Each project gets a full update (mode 0) and is not treated as a scheduler
                    // call, so the same-day check and monitor bookkeeping apply.
                    boolean gathered = StartGathering(0);
                    // Polls once a second. By operator precedence the condition is (running and
                    // not stopped) or pending > 0, so pending updates are waited for even after a
                    // stop request.
                    do {
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException ie) {
                        }
                    } while (IsInstanceUpdateRunning() && !autoSave || countPendingUpdates() > 0);
                    // The pause runs only after a started update, when a delay is set and another
                    // project follows, so there is no wait after the last one.
                    if (gathered && totalTimeout > 0 && iProjectsToUpdate.hasNext()) {
                        try {
                            System.gc();
                            // The delay is in minutes and is counted in one-second ticks; e.g. a
                            // delay of 3 gives 180 ticks, each pulsing the monitor so it stays
                            // alive.
                            int timeout = totalTimeout * 60;
                            String sleepRow = Messages.getMessage(resourceBundle, "multi.project.update.sleeping", String.valueOf(totalTimeout));
                            eventManager.showStatus(sleepRow);
                            int time = 0;
                            do {
                                if (time >= timeout) {
                                    break;
                                }
                                // A stop request during the pause returns at once; the finally
                                // block still resets the update state.
                                if (autoSave) {
                                    return;
                                }
                                Thread.sleep(1000L);
                                GatheringMonitor.pulse();
                                time++;
                            } while (true);
                            eventManager.showStatus(Messages.getMessage(resourceBundle, "ds"));
                            continue;
                        } catch (InterruptedException ex) {
                        }
                    }
                } catch (Throwable t) {
                    // A failure in one project is logged and the loop moves on to the next.
                    AbstractApplication.log(Level.INFO, "Error while updating project " + projectNameToUpdate + " : " + t.getMessage(), t);
                }
            }

        } catch (Throwable t) {
            // Failures outside the per-project handler end the whole run and are written to the
            // event log with a code that depends on whether a UI is shown.
            AbstractApplication.log(Level.INFO, "Error while multiple updating projects :" + t.getMessage(), t);
            LogReader reader = LogReader.getInstance();
            if (!Application.ShowUI()) {
                reader.logEvent(
                0,
                3,
                Messages.getMessage(resourceBundle, "events.mps.scheduler.done", reason, t.getMessage()));
            } else {
                reader.logEvent(
                0,
                6,
                Messages.getMessage(resourceBundle, "events.multiupdate.scheduler.done", reason, t.getMessage()));
            }
        } finally {
            // Resets the run state on every exit so single-project updates and later runs start
            // clean.
            updating = false;
            autoSave = true;
            setUpdateList((ArrayList) null);
        }
    }

    /**
     * Interactive entry point: treated as not coming from the scheduler, so monitor tracking and
     * the search-engine warning apply.
     */
    public boolean StartGathering(int forceFull) {
        return StartGathering(forceFull, false);
    }

    /**
     * Loads the proxy list when proxies are enabled. It returns false when the wait dialog reports
     * it was cancelled or when an empty list comes back, and true otherwise, including when the
     * list is null.
     */
    private boolean checkProxy() {
        proxyList = null;
        if (isProxyEnabled()) {
            if (AbstractApplication.ShowUI()) {
                final PleaseWait dialog = new PleaseWait(null, UserInterface.getMainFrame(), Messages.getString("reg.send.wait"), true, true, Messages.getString("msg.check.proxy"), 200, 120, true);
                // The proxy list is read on a background task that waits 500 ms before reading and
                // closes the dialog when done.
                BackgroundTask t = new BackgroundTask() {

                    public void run() {
                        try {
                            sleep(500);
                        } catch (InterruptedException ex) {
                        }
                        proxyList = StreamUtil.readProxies(getProxyConfig());
                        dialog.cancel();
                    }

                };
                t.start();

                dialog.showDirectly();
                if (dialog.isCancelled()) {
                    return false;
                }
            } else {
                proxyList = StreamUtil.readProxies(getProxyConfig());
            }

            // A null list passes; only a non-null empty list counts as a proxy failure.
            if (proxyList != null && proxyList.size() == 0) {
                AbstractApplication.log(Level.WARNING, Messages.getMessage(resourceBundle, "proxy.error"));
                return false;
            }
        }
        return true;
    }

    /**
     * For calls not from the scheduler, this registers the project with GatheringMonitor first and
     * marks it finished with false when no gathering started.
     */
    public boolean StartGathering(int updateMode, boolean fromScheduler) {
        if (!fromScheduler) {
            GatheringMonitor.startProject(GetID(), getUpdateId(), this);
        }
        boolean gathering = startUpdate(updateMode, fromScheduler);
        if (!fromScheduler && !gathering) {
            GatheringMonitor.finish(false);
        }
        return gathering;
    }

    /**
     * Checks rights, a running update and the search-engine warning, then builds the engine and
     * query lists for the mode. Mode 0 is everything, 1 the selected engine and queries, 2 the
     * selected engine with all queries, 4 all engines with the selected queries and 5 everything;
     * any other mode returns false.
     */
    private boolean startUpdate(int updateMode, boolean fromScheduler) {
        if (!AbstractApplication.HasRight(6)) {
            UserInterface.showNoRightsDialog();
            return false;
        }
        // A call while an update is already running cancels pending monitor work and returns
        // false.
        if (UpdateIsRunning()) {
            GatheringMonitor.cancelPending();
            return false;
        }

        if (!fromScheduler) {
            if (!CheckForSEFriendly()) {
                return false;
            }
        }

        // Set before the mode checks; each failure path below resets it.
        gathering = true;
        ArrayList domainKeys = new ArrayList();
        ArrayList queries = new ArrayList();

        switch (updateMode) {
            case 0: { // full update: all search engines and all queries
                // a second full update on the same day needs confirmation
                int todayJd = new JulianDay().GetJulianDay();
                // The stored day defaults to "0", which never equals a real Julian day, so a
                // project with no recorded full update skips the confirmation.
                int updateDay = Integer.parseInt(storage.getStringSetting("FullUpdateToday", "0"));
                // A repeat on the same day stops silently for interactive background runs and
                // scheduler runs; others must confirm.
                if (todayJd == updateDay) {
                    if (Application.ShowUI() && isBackgroundRun()) {
                        gathering = false;
                        return false;
                    }

                    if (fromScheduler) {
                        gathering = false;
                        return false;
                    }

                    // Confirming turns the request into mode 5, which is what gets stored in
                    // updateMode.
                    if (confirmFullUpdate()) {
                        updateMode = 5;
                    } else {

                        // confirmFullUpdate is always false without a UI, so a headless same-day
                        // repeat always ends here by generating the current reports instead.
                        if (!Application.ShowUI()) {
                            generateCurrentReports();
                        }
                        gathering = false;
                        return false;
                    }
                }

                // Engine ids are the secondary keys grouped under "1" and queries the values under
                // 1. A null for either breaks out with empty lists, which the emptiness check
                // below rejects.
                HashtableResultSet engines = GetSearchEngines(null);
                Collection keys = engines.GetSecondaryKeys("1");
                if (keys == null) {
                    break;
                }

                Collection searchEngineQueries = GetQueries(null).GetValues(IntegerUtils.valueOf(1));
                if (searchEngineQueries == null) {
                    break;
                }
                Iterator iKeys = keys.iterator();
                while (iKeys.hasNext()) {
                    String strKeyId = (String) iKeys.next();
                    try {
                        // An engine id that does not parse is logged and left out; the other ids
                        // still go into the list.
                        domainKeys.add(IntegerUtils.parse(strKeyId));
                    } catch (NumberFormatException e) {
                        AbstractApplication.log(Level.INFO, e.getMessage(), e);
                    }
                }

                Iterator iQueries = searchEngineQueries.iterator();
                while (iQueries.hasNext()) {
                    queries.add((Query) iQueries.next());
                }
                break;
            }
            case 1: // the selected search engine and the selected queries
                // The engine id is added only if the registry knows it.
                if (SearchEngineRegistry.getInstance().hasSearchEngine(bestGooglePosition)) {
                    domainKeys.add(IntegerUtils.valueOf(bestGooglePosition));
                }
                // A non-null but empty observers list adds no queries, so the update is rejected
                // below; the bestAlexaPosition fallback applies only when observers is null.
                if (observers != null) {
                    if (observers.size() > 0) {
                        for (Iterator iObservers = observers.iterator(); iObservers.hasNext();) {
                            Integer queryId = (Integer) iObservers.next();
                            Query query = GetStorage().findQueryById(queryId);
                            if (query != null) {
                                queries.add(query);
                            }
                        }
                    }
                } else {
                    if (bestAlexaPosition != -1) {
                        queries.add(GetStorage().findQueryById(bestAlexaPosition));
                    }
                }
                break;
            case 2: { // the selected search engine and all queries
                if (SearchEngineRegistry.getInstance().hasSearchEngine(bestGooglePosition)) {
                    domainKeys.add(IntegerUtils.valueOf(bestGooglePosition));
                }
                Collection defaultQueries = GetQueries(null).GetValues(IntegerUtils.valueOf(1));
                if (defaultQueries == null) {
                    break;
                }

                for (Iterator iDefaultQueries = defaultQueries.iterator(); iDefaultQueries.hasNext();) {
                    Query query = (Query) iDefaultQueries.next();
                    queries.add(query);
                }
                break;
            }
            case 4: { // all search engines and the selected queries
                // All engines come from the same "1" grouping used by modes 0 and 5.
                Collection keys = GetSearchEngines(null).GetSecondaryKeys("1");
                if (keys == null) {
                    break;
                }
                for (Iterator iKeys = keys.iterator(); iKeys.hasNext();) {
                    domainKeys.add(IntegerUtils.parse((String) iKeys.next()));
                }
                if (observers != null) {
                    for (Iterator iObservers = observers.iterator(); iObservers.hasNext();) {
                        Integer queryId = (Integer) iObservers.next();
                        Query query = GetStorage().findQueryById(queryId);
                        if (query != null) {
                            queries.add(query);
                        }
                    }
                } else {
                    if (bestAlexaPosition != -1) {
                        queries.add(GetStorage().findQueryById(bestAlexaPosition));
                    }
                }
                break;
            }
            case 5: { // all search engines and all queries
                Collection keys = GetSearchEngines(null).GetSecondaryKeys("1");
                if (keys == null) {
                    break;
                }
                Collection allQueries = GetQueries(null).GetValues(IntegerUtils.valueOf(1));
                if (allQueries == null) {
                    break;
                }
                for (Iterator iKeys = keys.iterator(); iKeys.hasNext();) {
                    domainKeys.add(IntegerUtils.parse((String) iKeys.next()));
                }
                for (Iterator iQueries = allQueries.iterator(); iQueries.hasNext();) {
                    queries.add((Query) iQueries.next());
                }
                break;
            }
            // Mode 3 and any unknown mode fall through to here.
            default:
                gathering = false;
                return false;
        }

        // Domains are read after the mode lists so that all three inputs are checked together.
        DomainsResultSet urls = GetStorage().getDomains(null);

        // Any empty input aborts. The message is a WARNING in an interactive foreground run and
        // INFO otherwise, and the monitor gets failure code 1.
        if ((domainKeys.size() == 0) || (queries.size() == 0) || (urls.GetKeys().size() == 0)) {
            Level level = Level.INFO;
            if (Application.ShowUI() && !isBackgroundRun()) {
                level = Level.WARNING;
            }
            GatheringMonitor.reportFailure((byte) 1);
            AbstractApplication.log(level, Messages.getMessage(resourceBundle, "noeng"));
            gathering = false;
            return false;
        }

        // Stored only once the inputs are known to be valid.
        this.updateMode = updateMode;

        // With a UI, queries and engine ids are sorted and gathering runs on a thread, so true
        // means only "started". Without a UI, gathering runs here and its result is returned.
        if (Application.ShowUI()) {
            Collections.sort(queries, GetQueryComparator());
            Collections.sort(domainKeys, searchDepthPanel);
            StartUpdateFromThread(domainKeys, queries, updateMode, fromScheduler);
            return true;
        } else {
            boolean updateStarted = startGatheringForQueries(domainKeys, queries, updateMode, false);
            if (!updateStarted) {
                gathering = false;
            }
            return updateStarted;
        }
    }

    /**
     * Asks whether to repeat today's full update. It returns true only for "yes"; without a UI,
     * closing the dialog or choosing "no" gives false.
     */
    private boolean confirmFullUpdate() {
        int opt = JOptionPane.YES_OPTION;
        if (Application.ShowUI()) {
            String yes = Messages.getMessage(resourceBundle, "yes");
            String no = Messages.getMessage(resourceBundle, "no");

            // showOptionDialog returns the chosen option's index, and "yes" is index 0, which
            // equals YES_OPTION; "no" is the default button.
            Object[] options = {yes, no};
            opt = JOptionPane.showOptionDialog(UserInterface.getMainFrame(), // top frame of Application
                    Messages.getMessage(resourceBundle, "uptodate"), // message
                    Messages.getMessage(resourceBundle, "uptodate.title"), // title
                    JOptionPane.DEFAULT_OPTION, // option type
                    JOptionPane.WARNING_MESSAGE, // message type
                    null, // icon (none)
                    options, // button text as above
                    options[1]); // default button title

            return opt == JOptionPane.YES_OPTION;
        }
        return false;
    }

    /**
     * Returns the global top-sites depth when the project uses global search depth. Otherwise it
     * returns -1 if the feature is off for this project, or the project value, which defaults to
     * 20.
     */
    public int GetProjectTopSitesInTimeDepth() {
        if (UseGlobalSearchDepth()) {
            return SearchDepthSettings.getTopSitesDepth();
        }
        ProjectStorage2 storage = GetProjectStorage();
        if (!storage.getBooleanSetting("TopSitesInTimeEnable", true)) {
            return -1;
        }
        int depth = storage.getIntSetting("TopSitesInTimeDepth", 20);

        return depth;
    }

    /**
     * Follows the global setting when the project uses global search depth; otherwise returns the
     * project flag, which defaults to false.
     */
    public boolean GetProjectStopIfAllURLsFound() {
        if (UseGlobalSearchDepth()) {
            return SearchDepthSettings.isStopWhenFound();
        }
        ProjectStorage2 storage = GetProjectStorage();
        boolean enabled = storage.getBooleanSetting("StopAllURLsFound", false);
        return enabled;
    }

    /**
     * Projects use the global search depth unless they have stored false under "UseSearchDepth".
     */
    public boolean UseGlobalSearchDepth() {
        ProjectStorage2 storage = GetProjectStorage();
        boolean enabled = storage.getBooleanSetting("UseSearchDepth", true);
        return enabled;
    }

    /**
     *
     * @param getDefault when true and the global search depth is in use, the application-wide value is returned
     * @return the number of results to search
     */
    public int GetProjectSearchDepth(boolean getDefault) {
        int depth = -1;
        ProjectStorage2 storage = GetProjectStorage();

        // The application value, default 50, is returned only when both getDefault and the global
        // flag are true. In all other cases the project value, also default 50, is returned even
        // if global depth is on.
        if (getDefault && UseGlobalSearchDepth()) {
            return Application.GetApplicationStorage().getIntSetting("NumberOfResults", 50);
        }

        depth = storage.getIntSetting("NumberOfResults", 50);
        return depth;
    }

    /**
     * Does nothing when no user interface is attached to this project.
     */
    public void SetUIReportOutputView(ReportOutputView v, UIOutputViewManager m) {
        if (userInterface != null) {
            userInterface.SetReportOutputView(v, m);
        }
    }

    public com.evdevel.db.DatabaseAdapter GetDatabase() {
        return projectSettings.getDatabaseAdapter();
    }

    /**
     * Reads all stored days for the given database and converts them with the table overload.
     */
    public static Vector GetAllDays(DatabaseHandle database) {
        return GetAllDays(ProjectStorage.getAllDays(database));
    }

    /**
     * Turns each key of the table into a DateEntry with "0" as its second value, in the order the
     * table yields its keys; a null table gives null rather than an empty Vector.
     */
    public static Vector GetAllDays(HashtableResultSet table) {
        if (table == null) {
            return null;
        }
        Vector retVal = new Vector();
        for (Iterator itDates = table.GetKeys().iterator(); itDates.hasNext();) {
            String key = (String) itDates.next();
            DateEntry date = new DateEntry(key, "0");
            retVal.add(date);
        }
        return retVal;
    }

}
