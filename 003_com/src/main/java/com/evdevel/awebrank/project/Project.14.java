package com.evdevel.awebrank.project;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationBase2;
import com.evdevel.ConfigurationException;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.AwebrankApplication;
import com.evdevel.awebrank.LicenseManager;
import com.evdevel.awebrank.crawl.DataGathererListener;
import com.evdevel.awebrank.crawl.SearchScheduler;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.db.DomainsResultSet;
import com.evdevel.awebrank.db.ExportTemplateResultSet;
import com.evdevel.awebrank.db.FoundURL;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.db.TriggerTemplatesResultSet;
import com.evdevel.awebrank.events.DatabaseChangeInfo;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.reports.TriggerReportTemplate;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.competition.CompetitionReport;
import com.evdevel.awebrank.ui.reports.currentrank.CurrentRankReport;
import com.evdevel.awebrank.ui.reports.inputpanels.KeywordInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.SEInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.URLInputPanel;
import com.evdevel.awebrank.ui.reports.keywords.KeywordRankReport;
import com.evdevel.awebrank.ui.reports.overview.OverviewRankReport;
import com.evdevel.awebrank.ui.reports.progress.ProgressReport;
import com.evdevel.awebrank.ui.reports.serank.SERankReport;
import com.evdevel.awebrank.ui.reports.submitter.SubmittersPanel;
import com.evdevel.awebrank.ui.reports.topsites.TopSitesReport;
import com.evdevel.awebrank.ui.reports.visibility.VisibilityReport;
import com.evdevel.data.DateEntry;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.db.ProjectDatabase3;
import com.evdevel.event.DatabaseChangedListener;
import com.evdevel.keywordanalyzer.KeywordAnalyzerReport;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectDataAccess;
import com.evdevel.project.ProjectInformation;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.settings2.ScheduleTemplate;
import com.evdevel.ui.AbstractListItem;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.ui.DescendingComparator;
import com.evdevel.userlogger.UserLogger;
import com.evdevel.util.HyperlinkMouseHandler;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.awebrank.registration.LicenseExpiredDialog;
import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

public class Project extends AbstractProject implements DataGathererListener, DatabaseChangedListener {
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_ALTERNATE = 3;

    private MonthStorage caseStore;
    private ProjectStorage storage;

    private static final DescendingComparator dayComparator = ReportUtils.getSharedDialog();

    private static ArrayList sharedList;

    private UserInterface userInterface;
    private HashMap foundUrlPages;
    private HashMap displayStrings;

    private ProjectUpdater currentUpdate;

    private ScheduleTemplate gatherer;

    private boolean batchMode;
    private boolean instanceIsRunning = false;

    private SearchScheduler gatherer2;

    public static final String PAGE_RANK_MONTHS_KEY = "GetPageRankMonths";
    public static final String ALEXA_RANK_LAST_UPDATED = "AlexaRankLastUpdated";
    public final static String numberOfSelectedSEsVisibilityIdsKey = "NumberOfSelectedSEsVisibilityIds";

    /** when set, the assistant is not shown after an update */
    private boolean dirty = false;

    /**
     * Ranks
     */
    private HashMap googlePageRanks;

    private HashMap alexaPageRanks;

    private HashMap mozPageRanks;

    private HashMap domainCache;

    public static final int GATHER_ROW_LIMIT = 10;

    public static final int FLAG_ONE = 1;

    /**
     * Pairs a RankData with the storage record it belongs to.
     */
    static class ProjectRankEntry {
        protected RankData rankData;
        protected ProjectStorage.SEKeywordUrlDay storageData;

        ProjectRankEntry(RankData rankData, ProjectStorage.SEKeywordUrlDay storageData) {
            this.rankData = rankData;
            this.storageData = storageData;
        }
    }

    private class CollectionUrlReader extends ProjectDataAccess {
        private IntHashSet keyIds;

        private IntHashSet result;

        public CollectionUrlReader(IntHashSet keyIds) {
            this.keyIds = keyIds;
        }

        public IntHashSet getResult() {
            return result;
        }

        @Override
        public void execute() throws SQLite.Exception {
            result = GetStorage().getMatchedURLIdSetForCollection(keyIds, this);
        }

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

        public IntHashSet getResult() {
            return urlIds;
        }

        @Override
        public void execute() throws SQLite.Exception {
            urlIds = GetStorage().getMatchedURLIdSet(urlId, this);
        }

        @Override
        public String getTitle() {
            return "ProjectURLReader";
        }
    }

    public static class ProjectPageKey {
        public ProjectPageKey(int seId, int urlId) {
            this.seId = seId;
            this.urlId = urlId;
        }

        public int seId = -1;

        public int urlId = -1;

        @Override
        public boolean equals(Object obj) {
            ProjectPageKey key;

            if (!(obj instanceof ProjectPageKey)) {
                return false;
            }

            key = (ProjectPageKey) obj;

            return seId == key.seId
                    && urlId == key.urlId;
        }

        @Override
        public int hashCode() {
            // Equal keys give equal strings, so this agrees with equals; for seId 3 and urlId 7
            // both hash "[SE 3] : [URL 7]".
            return toString().hashCode();
        }

        @Override
        public String toString() {
            return "[SE " + seId + "] : [URL " + urlId + "]";
        }
    }

    /**
     * Builds a Project object
     * 
     * @param name
     *            the project name
     * @param initReports
     *            whether to register as listener, initialize the reports
     *            and create the caches.
     */

    private Project(String name, boolean initReports) {
        super(name);

        // The rank maps, domain cache and display strings exist only when initReports is true; on
        // a project built with false the rank getters and setters must not be called.
        if (initReports) {
            // The scheduler is a shared instance, so the project constructed last with initReports
            // becomes its listener.
            gatherer2 = SearchScheduler.getInstance();
            gatherer2.setListener(this);

            initReports();
            foundUrlPages = new HashMap();

            displayStrings = new HashMap();
            googlePageRanks = new HashMap();
            alexaPageRanks = new HashMap();
            mozPageRanks = new HashMap();
            domainCache = new HashMap();
        }
    }

    public void SetAlexaPageRank(String pageURI, int pageRank) {
        alexaPageRanks.put(pageURI, pageRank);
    }

    public Integer GetAlexaPageRank(String pageURI) {
        return (Integer) alexaPageRanks.get(pageURI);
    }

    public void SetGooglePageRank(String pageURI, int pageRank) {
        googlePageRanks.put(pageURI, pageRank);
    }

    public Integer GetGooglePageRank(String pageURI) {
        return (Integer) googlePageRanks.get(pageURI);
    }

    public void SetMozPageRank(String pageURI, float pageRank) {
        mozPageRanks.put(pageURI, pageRank);
    }

    public Float GetMozPageRank(String pageURI) {
        return (Float) mozPageRanks.get(pageURI);
    }

    private void initReports() {
        // Runs once per UI state; later calls leave the registered reports and panels as they are.
        if (uiState.isInitialized())
            return;

        KeywordInputPanel keywordPanel = KeywordInputPanel.getSelectionPanel(this);
        SEInputPanel sePanel = SEInputPanel.getInstance(this);
        URLInputPanel urlPanel = URLInputPanel.getInstance(this);

        KeywordInputPanel visibilityKeywordPanel = KeywordInputPanel.getVisibilityPanel(this);
        SEInputPanel multiSePanel = SEInputPanel.getMultiSelectInstance(this);

        KeywordInputPanel competitionKeywordPanel = KeywordInputPanel.getCompetitionPanel(this);

        // The keyword panel drives the single-select SE panel, which drives the URL panel; the
        // visibility keyword panel uses the multi-select SE panel, and both SE panels feed the
        // same URL panel.
        keywordPanel.setSeInputPanel(sePanel);
        sePanel.setUrlInputPanel(urlPanel);

        visibilityKeywordPanel.setSeInputPanel(multiSePanel);
        multiSePanel.setUrlInputPanel(urlPanel);

        // The competition panel shares the single-select SE panel with the keyword panel.
        competitionKeywordPanel.setSeInputPanel(sePanel);

        uiState.addReport(new CurrentRankReport(this));
        uiState.addReport(new KeywordRankReport(this));
        uiState.addReport(new SERankReport(this));
        uiState.addReport(new TopSitesReport(this));
        uiState.addReport(new OverviewRankReport(this));
        uiState.addReport(new VisibilityReport(this));
        // Id 6 must match the getReport(6) lookup in GetExportKeywordAnalysis.
        uiState.addReport(new KeywordAnalyzerReport(this, 6));
        uiState.addReport(new CompetitionReport(this));

        uiState.addPanel(ProgressReport.getInstance(this));
        uiState.addPanel(SubmittersPanel.getInstance(this));

        uiState.refresh();
    }

    public JMenuItem GetExportKeywordAnalysis() {
        KeywordAnalyzerReport keywordAnalyzer = (KeywordAnalyzerReport) uiState
        .getReport(6);
        // Null when the keyword analyzer report was not registered, as when initReports never ran.
        if (keywordAnalyzer == null)
            return null;

        return keywordAnalyzer.createExportItem();
    }

    private void generateReportsWithProgress(ArrayList templateList, boolean enableNavigation) {
        // Without a UI there is no progress view, so nothing is done.
        if (!Application.ShowUI())
            return;

        userInterface.ShowProgressBar(true);
        userInterface.Enable(false, true);

        // The last argument is true only when more than one data set is loaded.
        ProgressReport.getInstance(this).setResults(templateList, GetProjectSearchDepth(true),
                enableNavigation, dataSets != null && dataSets.size() > 1);

    }

    public void LoadTestConfiguration(String projectName, Object parentWindow) throws ConfigurationException {
        try {
            // The database is opened before the month and project storages are created from it; a
            // ConfigurationException in any step is logged here and not passed on, so a later
            // storage can stay unassigned.
            openDatabase();
            caseStore = MonthStorage.forProject(this, parentWindow);

            storage = ProjectStorage.open(projectName, this);
        } catch (ConfigurationException e) {
            AbstractApplication.log(Level.SEVERE, Application.getBundle().getString("cannot.init.db"), e);

        }
    }

    private boolean hasProjectUrls(FoundURL project) {
        if (project == null)
            return false;

        // A negative id or an empty or null URL set means the found URL has no project URLs.
        int urlId = project.GetID();
        if (urlId < 0)
            return false;

        IntHashSet urls = GetProjectURLsForMatchedURL(urlId);
        if (urls == null || urls.size() == 0)
            return false;

        return true;
    }

    private ArrayList buildReportTemplates(ArrayList uiTemplates, boolean generateGlobals) {
        // Null or empty input gives null, not an empty list; callers test for null.
        if (uiTemplates == null || uiTemplates.size() == 0)
            return null;

        ArrayList templateList = new ArrayList();
        ReportTemplate reportTemplate = null;
        TriggerReportTemplate triggerTemplate = null;

        for (ReportUITemplate uiTemplate : (ArrayList<ReportUITemplate>) uiTemplates) {
            if (uiTemplate instanceof TriggerTemplatesResultSet.TriggerUITemplate) {
                triggerTemplate = new TriggerReportTemplate();
                reportTemplate = triggerTemplate;
            } else {
                reportTemplate = new ReportTemplate();
            }

            // With generateGlobals true, global templates are left out of the result; the template
            // object built above is then dropped.
            if (generateGlobals && uiTemplate.IsGlobal())
                continue;

            reportTemplate.setName(uiTemplate.GetName());
            reportTemplate.setId(uiTemplate.GetId());
            // Trigger templates get kind 1, export templates kind 2; other templates keep the kind
            // ReportTemplate starts with.
            if (uiTemplate instanceof TriggerTemplatesResultSet.TriggerUITemplate)
                reportTemplate.setKind(1);
            else if (uiTemplate instanceof ExportTemplateResultSet.ExportReportUITemplate)
                reportTemplate.setKind(2);

            reportTemplate.setGlobal(uiTemplate.IsGlobal());
            reportTemplate.setDescription(uiTemplate.GetDescription());

            reportTemplate.setSource(AbstractApplication.GetApplicationStorage().getStorage(), GetProjectStorage().getDatabase(), getProjectName(), GetID());

            // Only the project-level enabled state is checked here; the global -1 entry is not
            // consulted.
            if (ProjectStorage.isTemplateEnabled(GetID(), reportTemplate.getId()))
                reportTemplate.setSelected(true);

            templateList.add(reportTemplate);
        }
        return templateList;
    }

    public ReportUITemplate GetUIReportTemplate(int templateId) {
        ArrayList uiTemplates = Application.GetStorage().getProjectTemplateList(GetID());

        // Linear search over the project's templates; null when none has this id.
        if (uiTemplates.size() <= 0)
            return null;

        for (ReportUITemplate uiTemplate : (ArrayList<ReportUITemplate>) uiTemplates) {
            if (uiTemplate.GetId() == templateId)
                return uiTemplate;
        }

        return null;
    }

    private boolean loadProject(final String projectName, String currentProjectName) {
        try {
            if ((projectName == null) || (projectName.length() == 0))
                return false;
            if (Application.ShowUI()) {
                // Load with UI
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        try {
                            if (!Project.this.SetProjectName(projectName))
                                Project.this.batchMode = true;
                        } catch (Exception e) {
                            AbstractApplication.log(Level.INFO, "Error while loading project "
                                    + projectName + " : " + e.getMessage(), e);
                            Project.this.batchMode = true;
                        }
                    }
                });
            } else { // the code below is run on command-line
                // On the command line a project that is already loaded under this name is not
                // loaded again and counts as success.
                if (!projectName.equals(this.projectName)) {
                    this.batchMode = !SetProjectName(projectName, false, false, false, false);
                }
            }
            // batchMode serves as the failure flag of this load and is cleared before returning
            // false, so the next load starts from false.
            if (batchMode) {
                batchMode = false;
                return false;
            } else
                return true;
        } catch (Exception e) {
            final UserLogger userLogger = UserLogger.forProject(null);
            userLogger.setProjectName(projectName);
            AbstractApplication.log(Level.INFO, "Error while loading project " + projectName
                    + " : " + e.getMessage(), e);
            return false;
        }
    }

    private void generateReports() {
        // Below the professional edition nothing is generated and FinishedGeneratingCurrent is not
        // called either.
        if (!LicenseManager.isAtLeastProfessional())
            return;

        ArrayList uiTemplates = null;
        ArrayList gatherTemplates = null;
        boolean update = false;

        if (gatherer == null) {
            uiTemplates = Application.GetStorage().getProjectTemplateList(GetID());
        } else {
            // Type 1 takes the template ids stored for this project and runs them all without the
            // enabled check; type 2 takes every project template but filters by enabled state; any
            // other type leaves uiTemplates null, so only FinishedGeneratingCurrent is called.
            switch (gatherer.getReportGenerationType()) {
                case 1:
                    Vector ids = (Vector) gatherer.getProperties().get(GetID());
                    if (ids != null) {
                        uiTemplates = new ArrayList();

                        for (Integer id : (Vector<Integer>) ids)
                            uiTemplates.add(GetUIReportTemplate(id));

                        update = true;
                    }
                    break;
                case 2:
                    uiTemplates = Application.GetStorage().getProjectTemplateList(GetID());
                    break;
                default:
                    break;
            }
        }

        if (uiTemplates != null && uiTemplates.size() > 0) {
            gatherTemplates = new ArrayList();

            for (ReportUITemplate uiTemplate : (ArrayList<ReportUITemplate>) uiTemplates) {
                if (update) {
                    gatherTemplates.add(uiTemplate);
                } else {
                    // | binds tighter than ?:, so this reads (false | IsGlobal()) ? enabled(-1,
                    // id) : false; a global template is looked up under project id -1, a project
                    // template is never looked up there.
                    boolean globalTemplsEnabled = (false | uiTemplate.IsGlobal() ? ProjectStorage
                            .isTemplateEnabled(-1, uiTemplate.GetId())
                            : false);
                    boolean projectTempsEnabled = (false | ProjectStorage.isTemplateEnabled(
                            GetID(), uiTemplate.GetId()));
                    // only run the selected templates
                    if (globalTemplsEnabled || projectTempsEnabled)
                        gatherTemplates.add(uiTemplate);
                }
            }

            // buildReportTemplates returns null only for an empty list, so the loop below always
            // gets a non-null list.
            gatherTemplates = buildReportTemplates(gatherTemplates, false);

            if (gatherTemplates == null) {
                if (userInterface != null)
                    userInterface.FinishedGeneratingCurrent();

                return;
            }

            boolean uiExists = Application.ShowUI();
            for (ReportTemplate template : (ArrayList<ReportTemplate>) gatherTemplates) {
                // Overview and visibility templates are skipped unless the edition is enterprise
                // or server.
                if (template.isOverviewOrVisibility()) {
                    if (!LicenseManager.isEnterpriseOrServer())
                        continue;
                }

                // Generate reports for templates that are set to be saved, set to
                // be print previewed, set to send by email, ftp or company email
                if ((template.isSave()
                        || template.isEmail() && template.getClientFiles().size() > 0
                        || template.isUseFtp() && template.getFtpIds().length > 0 || template
                        .isUseProjectClientEmails()
                        && GetProjectStorage().loadClientEmails(null).size() > 0)) {
                    // The report opens in a viewer only when the template asks for it and a UI
                    // exists.
                    template.setBoolFlag(template.isOpen() && uiExists); // open
                    // report in file viewer
                    this.GenerateReport(template);

                    // wait until the report has been generated
                    if (uiExists) {
                        // With a UI the templates run one at a time, polling once a second; an
                        // interrupt is ignored and polling goes on until the template is finished.
                        while (!template.isFinished()) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                }
            }

            // FinishedGeneratingCurrent is called on every path that gets past the license check,
            // including when nothing is generated.
            if (userInterface != null)
                userInterface.FinishedGeneratingCurrent();

            return;
        }

        if (userInterface != null) {
            userInterface.FinishedGeneratingCurrent();
        }
    }

    @Override
    public void NotifyDateIntervalRemoved(int firstDate, int lastDate) {
        int date = GetProjectStorage().getIntPreference(
                "FullUpdateToday", 0);

        // Both bounds are inclusive: removing days 100 to 110 with a stored 105 (or 100 or 110)
        // resets the preference to 0.
        if ((date <= lastDate) && (date >= firstDate))
            GetProjectStorage().setIntPreference("FullUpdateToday", 0);

        // The project record is refreshed before listeners are told, so they see the new last
        // update day.
        updateProjectInformation(4);
        notifyChanged(new DatabaseChangeInfo(DatabaseChangeInfo.DATE_INTERVAL_REMOVED));
    }

    private void updateProjectInformation(int mode) {
        ProjectInformation projInfo = null;

        // Modes 3 and 4 both build the information with mode 4; any other mode leaves projInfo
        // null and nothing is written.
        switch (mode) {
            case 3:
            case 4:
                projInfo = buildProjectInformation(4, GetID(),
                        AbstractApplication.GetApplicationStorage());
                if (projInfo != null) {
                    int firstDay = getLatestUpdateDay();
                    // An empty project yields -1 here, which is stored as -2 rather than passed
                    // on.
                    if (firstDay == -1)
                        firstDay = -2;
                    projInfo.SetLastUpdateDate(new JulianDay(firstDay));
                }
                break;

            default:
                break;
        }

        if (projInfo != null) {
            AbstractApplication.GetApplicationStorage().updateProject(projInfo);
        }
    }

    private void restoreTemplates() {
        class ProjectRestorer extends ProjectDataAccess {
            boolean empty;

            public boolean isEmpty() {
                return empty;
            }
            @Override
            public void execute() throws SQLite.Exception {
                HashtableResultSet rs = GetStorage().readReportTemplates(this);
                empty = (rs == null || rs.GetKeys().size() == 0);
            }
            @Override
            public String getTitle() {
                return "RestoreProjectTemplatesReader";
            }
        }

        ProjectRestorer restorer = new ProjectRestorer();
        readDatabases(restorer);

        // Reports and schedulers are restored only when the project database holds at least one
        // report template.
        if (restorer.isEmpty())
            return;

        restoreReportsAndSchedulers();
    }

    public void ImportGenerateAfterUpdate() {
        // The import runs once per project; a null id list counts as imported, and a failed save
        // leaves the preference false so the import is tried again on the next call.
        if (!GetProjectStorage().getBooleanPreference("GeneratedAfterUpdateImported", false)) {
            ArrayList seId = GetStorage().getAfterUpdateReportIds();
            boolean imported = false;

            if (seId != null) {
                imported = Application.GetApplicationStorage().saveGenerateAfterUpdateTemplates(GetID(), seId, false);
            }
            else {
                imported = true;
            }

            GetProjectStorage().setBooleanPreference("GeneratedAfterUpdateImported", imported);
        }
    }

    public ArrayList GetTriggers() {
        return GetTriggers(Application.GetStorage(), this);
    }

    public static ArrayList GetTriggers(ApplicationBase2 storage, Project project) {
        if (project == null)
            return null;

        Collection triggerList = AwebrankApplication.getTriggerTemplates(storage
                .getStorage(), project.GetID(), (TriggerTemplatesResultSet) null);

        ArrayList uiTemplates = null;

        for (TriggerTemplatesResultSet.TriggerUITemplate triggerUITemplate : (Collection<TriggerTemplatesResultSet.TriggerUITemplate>) triggerList) {
            TriggerReportTemplate triggerTemplate = new TriggerReportTemplate(triggerUITemplate
                    .GetId());
            triggerTemplate.setName(triggerUITemplate.GetName());
            triggerTemplate.setId(triggerUITemplate.GetId());
            triggerTemplate.setGlobal(triggerUITemplate.IsGlobal());
            triggerTemplate.setDescription(triggerUITemplate.GetDescription());

            triggerTemplate.setSource(storage.getStorage(), project
                    .GetProjectStorage().getDatabase(), project.getProjectName(), project
                            .GetID());

            // No triggers gives null, not an empty list, as does a null project.
            if (uiTemplates == null)
                uiTemplates = new ArrayList();
            uiTemplates.add(triggerTemplate);
        }
        return uiTemplates;
    }

    public static Vector GetProjectDays(ProjectDatabase3 projectDatabase, Project project) {
        Vector dayList = null;

        if (projectDatabase != null)
            dayList = GetAllDays(projectDatabase);
        else
            dayList = project.GetAllDays((DatabaseAccess) null);

        // Callers take index 0 as the latest day and the last index as the first update day, so
        // dayComparator must put the newest day first.
        if (dayList != null)
            Collections.sort(dayList, dayComparator);
        return dayList;
    }

    @Override
    protected AbstractReportTemplate createReportTemplateSaver() {
        return new ReportTemplate();
    }

    @Override
    public Object GetFeatureNotAvailableMessage() {
        String msg1 = LocalizedStrings.format(resourceBundle, "feature.notavail.text1", LicenseManager.getEditionName());
        String msg2 = LocalizedStrings.getString(resourceBundle, "feature.notavail.text2");

        JLabel link = new JLabel("http://www.vendor.example/upgrade.html");
        // The label opens its text in the browser when clicked.
        link.addMouseListener(new HyperlinkMouseHandler(link, Application.GetBrowserOpener()));

        return new Object[] { msg1, msg2, link };
    }

    public Object GetFeatureNotAvailableMessage1() {
        return new Object[] {
                LocalizedStrings.getString(resourceBundle, "feature.notavail.title"),
                LocalizedStrings.format(resourceBundle, "feature.notavail.text1",
                        LicenseManager.getEditionName()),
                LocalizedStrings.getString(resourceBundle, "feature.notavail.text2"),
                "http://www.vendor.example/upgrade.html",
                LocalizedStrings.getString(resourceBundle, "feature.notavail.text3"),
                "http://www.vendor.example/feats-list.html",
                LicenseExpiredDialog.GetMantenanceURL() };
    }

    @Override
    public int GetFirstUpdateDay() {
        Vector days = GetProjectDays(null, this);
        if ((days == null) || (days.size() == 0))
            return new JulianDay().GetJulianDay();
        else {
            // After the sort the oldest day is at the end; with no days at all, today's Julian day
            // is returned.
            return ((DateEntry) days.get(days.size() - 1)).getJulianDay().GetJulianDay();
        }
    }

    private int getLatestUpdateDay() {
        Vector days = GetProjectDays(null, this);
        if ((days == null) || (days.size() == 0))
            return -1;
        else {
            // Index 0 holds the newest day; -1 means the project has no days, and callers test for
            // that value.
            return ((DateEntry) days.get(0)).getJulianDay().GetJulianDay();
        }
    }

    @Override
    public int GetLastUpdateDay() {
        // With no days the last update day falls back to today.
        int day = getLatestUpdateDay();
        /*
         * no days in the project: fall back to today
         */
        if (day == -1) {
            return new JulianDay().GetJulianDay();
        }
        else
            return day;
    }

    public Collection GetProjectDomainPages() {
        ProjectStorage projectStore = GetStorage();
        Collection pageList = new ArrayList();

        ArrayList domlist = new ArrayList();
        DomainsResultSet rs = projectStore.getDomains(null);
        // Pages are flattened across all domains in the order of the result set's key set.
        for (String name : (Set<String>)rs.GetKeys())
            domlist.add((DomainValue)rs.GetValue(name));

        Iterator domains = domlist.iterator();
        while (domains.hasNext()) {
            DomainValue domain = (DomainValue) domains.next();
            ArrayList<DomainPage> domainPages = domain.GetPages();
            Iterator pages = domainPages.iterator();
            while (pages.hasNext()) {
                pageList.add(pages.next());
            }
        }

        return pageList;
    }

    public IntHashSet GetProjectURLsForMatchedURL(int URLID) {
        return GetProjectURLsForMatchedURL(URLID, null);
    }

    public IntHashSet GetProjectURLsForMatchedURL(int URLID, DatabaseAccess dbAccess) {
        // With no DatabaseAccess the read runs through readDatabases with its own reader;
        // otherwise the caller's access is used directly.
        if (dbAccess == null) {
            ProjectURLReader urlReader = new ProjectURLReader(URLID);
            readDatabases(urlReader);
            return urlReader.getResult();
        } else {
            return GetStorage().getMatchedURLIdSet(URLID, dbAccess);
        }
    }

    /**
     * Same rule as the single id variant, applied to a set of matched URL ids.
     */
    public IntHashSet GetProjectURLsForMatchedURL(IntHashSet URLIDS, DatabaseAccess dbAccess) {
        if (dbAccess == null) {
            CollectionUrlReader urlReader = new CollectionUrlReader(URLIDS);
            readDatabases(urlReader);
            return urlReader.getResult();
        } else {
            return GetStorage().getMatchedURLIdSetForCollection(URLIDS, dbAccess);
        }
    }

    /**
     * Gets the index of the currently active report
     */
    @Override
    public int GetActiveReportIndex() {
        return uiState.getActiveReportIndex();
    }

    public AbstractListItem GetAddKeyword() {
        return userInterface.GetAddKeyword();
    }

    public AbstractListItem GetAddSearchEngine() {
        return userInterface.GetAddSearchEngine();
    }

    public AbstractListItem GetAddWebsite() {
        return userInterface.GetAddWebsite();
    }

    public AbstractListItem GetFilters() {
        return userInterface.GetFilters();
    }

    public AbstractListItem GetGenerateMultiReports() {
        return userInterface.GetGenerateMultiReports();
    }

    public AbstractListItem GetHelp() {
        return userInterface.GetHelp();
    }

    public AbstractListItem GetImportFromWPG() {
        return userInterface.GetImportFromWPG();
    }

    public AbstractListItem GetImportKeywordsFromGoogle() {
        return userInterface.GetImportKeywordsFromGoogle();
    }

    public AbstractListItem GetNewReport() {
        return userInterface.GetNewReport();
    }

    public AbstractListItem GetNewScheduler() {
        return userInterface.GetNewScheduler();
    }

    public AbstractListItem GetProjectManager() {
        return userInterface.GetProjectManager();
    }

    public AbstractListItem GetProjectSettings() {
        return userInterface.GetProjectSettings();
    }

    public AbstractListItem GetSubmitToSearchEngines() {
        return userInterface.GetSubmitToSearchEngines();
    }

    public AbstractListItem GetUpdateMultiProject() {
        return userInterface.GetUpdateMultiProject();
    }

    public AbstractListItem GetUpdateProject() {
        return userInterface.GetUpdateProject();
    }

    public AbstractListItem GetViewKeywordEvolution() {
        return userInterface.GetViewKeywordEvolution();
    }

    public AbstractListItem GetViewKeywordOverview() {
        return userInterface.GetViewKeywordOverview();
    }

    public AbstractListItem GetViewKeywordRank() {
        return userInterface.GetViewKeywordRank();
    }

    public AbstractListItem GetViewSearchEngineEvolution() {
        return userInterface.GetViewSearchEngineEvolution();
    }

    public AbstractListItem GetViewSearchEngineOverview() {
        return userInterface.GetViewSearchEngineOverview();
    }

    public AbstractListItem GetViewSearchEngineRank() {
        return userInterface.GetViewSearchEngineRank();
    }

    public AbstractListItem GetViewWebsiteRankingEvolution() {
        return userInterface.GetViewWebsiteRankingEvolution();
    }

    public AbstractListItem GetViewWebsiteRankingOverview() {
        return userInterface.GetViewWebsiteRankingOverview();
    }

    public AbstractListItem GetViewWebsiteRankings() {
        return userInterface.GetViewWebsiteRankings();
    }

    public AbstractListItem GetViewWebsiteVisibiliy() {
        return userInterface.GetViewWebsiteVisibiliy();
    }

    private void showAssistantAfterUpdate() {
        // The assistant is shown after an update only with a UI, no update running, the project
        // not marked dirty, and the preference on by default.
        if (Application.ShowUI() && !updateActive && !dirty) {
            if (!Application.GetStorage().getBoolean(
                    "ShowAssistantOnUpdateEnd", true))
                return;

            // ShowAssistant touches Swing, so off the event thread it is queued with invokeLater
            // instead of called directly.
            if (EventQueue.isDispatchThread())
                userInterface.ShowAssistant();
            else
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        userInterface.ShowAssistant();
                    }
                });
        }
    }

    private void showAssistantOnLoad() {
        // loadingFlag suppresses exactly one showing: the first call after it is set only clears
        // it.
        if (loadingFlag) {
            loadingFlag = false;
            return;
        }
        // The preference is read only when no update is active and no instance is running; it
        // defaults to true.
        if (!updateActive && !instanceIsRunning) {
            if (!Application.GetStorage().getBoolean(
                    "ShowAssistantOnProjectLoad", true))
                return;

            userInterface.ShowAssistant();
        }
    }
}
