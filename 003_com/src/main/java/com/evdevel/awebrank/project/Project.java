package com.evdevel.awebrank.project;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationBase2;
import com.evdevel.ConfigurationException;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.AwebrankApplication;
import com.evdevel.awebrank.crawl.DataGathererListener;
import com.evdevel.awebrank.crawl.SearchScheduler;
import com.evdevel.awebrank.dates.DateRange2;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainPageResultSet;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.db.DomainsResultSet;
import com.evdevel.awebrank.db.ExportTemplateResultSet;
import com.evdevel.awebrank.db.GoogleRank;
import com.evdevel.awebrank.db.PageRank;
import com.evdevel.awebrank.db.QueryResultSet;
import com.evdevel.awebrank.db.SqlStatements;
import com.evdevel.awebrank.db.TriggerTemplatesResultSet;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.ProjectChooser;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.notes.NoteOrderComparator;
import com.evdevel.awebrank.ui.reports.DomainComparator;
import com.evdevel.awebrank.ui.reports.inputpanels.SearchEngineComparator;
import com.evdevel.charts.ChartStyleProvider;
import com.evdevel.data.DateEntry;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.event.DatabaseChangedListener;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectBase;
import com.evdevel.project.ProjectDataAccess;
import com.evdevel.project.ProjectInformation;
import com.evdevel.project.ProjectUpdater;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.resultset.ResultSet;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.settings2.ScheduleTemplate;
import com.evdevel.ui.AbstractProjectChooserDialog;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.ui.UITemplate;
import com.evdevel.ui.report.ReportSettings;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import java.io.File;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import javax.swing.JOptionPane;

/**
 * Receives gatherer events and database change notifications. Only one instance is kept:
 * GetInstance builds it once and hands it back on every later call.
 */
public class Project extends AbstractProject implements DataGathererListener, DatabaseChangedListener {

    /**
     * Reads URL ids for a set of requested ids inside a database read. urlIds stays null until
     * execute has run.
     */
    private class UrlCollectionReader extends ProjectDataAccess {
        private IntHashSet requestedIds;
        private IntHashSet urlIds;

        public UrlCollectionReader(IntHashSet requestedIds) {
            this.requestedIds = requestedIds;
        }

        public IntHashSet getUrlIds() {
            return urlIds;
        }

        @Override
        public void execute() throws SQLite.Exception {
            urlIds = Project.this.GetStorage().readUrlIdsForCollection(requestedIds, this);
        }

        @Override
        public String getTitle() {
            return "ProjectURLReaderForCollection";
        }
    }

    /**
     * Single-id form of UrlCollectionReader. urlIds is null until execute has run.
     */
    private class UrlReader extends ProjectDataAccess {
        private int id;
        private IntHashSet urlIds;

        public UrlReader(int id) {
            this.id = id;
        }

        public IntHashSet getUrlIds() {
            return urlIds;
        }

        @Override
        public void execute() throws SQLite.Exception {
            urlIds = Project.this.GetStorage().readUrlIds(id, this);
        }

        @Override
        public String getTitle() {
            return "ProjectURLReader";
        }
    }

    // Key pairing a search engine id with a URL id.
    public static class SearchEngineUrlKey {
        public int seId = -1;
        public int urlId = -1;

        public SearchEngineUrlKey(int seId, int urlId) {
            this.seId = seId;
            this.urlId = urlId;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof SearchEngineUrlKey)) {
                return false;
            }
            SearchEngineUrlKey key = (SearchEngineUrlKey) other;
            return seId == key.seId && urlId == key.urlId;
        }

        @Override
        public int hashCode() {
            // Consistent with equals because the string is built from the same two fields. Each
            // call builds a new string, so hashing these keys in big maps costs one allocation per
            // lookup.
            return toString().hashCode();
        }

        @Override
        public String toString() {
            return "[SE " + seId + "] : [URL " + urlId + "]";
        }
    }

    private ProjectNoteRecordReader noteRecordReader;

    private ProjectNoteRecordsReader allNotesReader;

    private GlobalNoteRecordsReader globalNotesReader;

    public static final int MODE_DEFAULT = 0;

    public static final int PERIOD_WEEKS = 1;

    public static final int PERIOD_MONTHS = 2;

    public static final int MODE_ALTERNATE = 3;

    public static final int PERIOD_YEARS = 4;

    public static final int PERIOD_CUSTOM = 5;

    public static final int EXPORT_GROUP_SIZE = 3;

    public static final int TRIGGER_GROUP_SIZE = 3;

    private static final int MODE_ZERO = 0;

    private static final int LOAD_MODE_DEFAULT = 1;

    private static final int MODE_TWO = 2;

    private static final int DEFAULT_INDEX = 0;

    private static final int SECOND_INDEX = 1;

    private boolean autoSave = true;

    private static Vector defaultValues = null;

    private int selectedIndex;

    private ArrayList listeners;

    private MonthStorage monthStorage;

    private ProjectStorage storage;

    private static final ReportSettings REPORT_SETTINGS = ReportUtils.getReportSettings();

    private Integer selectedSearchEngineId;

    private Integer selectedKeywordId;

    private boolean dirty = false;

    private ArrayList selectedUrlIds;

    private int lastDay;

    private static ArrayList registeredProjects;

    private int activeWorkers = 0;

    private SearchEngineComparator searchEngineComparator = new SearchEngineComparator();

    private UserInterface userInterface;

    private HashMap rankCache;

    private HashMap positionCache;

    private final Application application = Application.GetInstance();

    public static final String DEFAULT_PROJECT_NAME = "MyProject";

    private ProjectContext projectContext;

    private static int currentSeIndex = -1;

    private ScheduleTemplate scheduleTemplate;

    private boolean batchMode;

    private boolean firstLoad = true;

    private boolean instanceIsRunning = false;

    private NoteOrderComparator userNotesComparator;

    private HashMap bestPosCache;

    private SearchScheduler searchScheduler;

    private boolean showWarnings = true;

    private boolean updatePending = false;

    private boolean reportsGenerated;

    private boolean closing;

    public static final String USE_SEARCH_DEPTH = "UseSearchDepth";

    public static final boolean USE_SEARCH_DEPTH_DEFAULT = true;

    public static final String GET_PAGE_RANK = "GetPageRank";

    public static final boolean GET_PAGE_RANK_DEFAULT = true;

    public static final String GET_ALEXA_RANK = "GetAlexaRank";

    public static final boolean GET_ALEXA_RANK_DEFAULT = false;

    public static final String GET_MOZ_RANK = "GetMozRank";

    public static final boolean GET_MOZ_RANK_DEFAULT = false;

    public static final String GET_PAGE_RANK_MONTHS = "GetPageRankMonths";

    public static final String GET_ALEXA_RANK_MONTHS = "GetAlexaRankMonths";

    public static final String GET_MOZ_RANK_MONTHS = "GetMozRankMonths";

    public static final int DEFAULT_RANK_MONTHS = 3;

    public static final String PAGE_RANK_LAST_UPDATED = "PageRankLastUpdated";

    public static final String ALEXA_RANK_LAST_UPDATED = "AlexaRankLastUpdated";

    public static final String MOZ_RANK_LAST_UPDATED = "MozRankLastUpdated";

    private int lastSelectedSeId = -1;

    private int lastSelectedKeyId = -1;

    private Vector selectedKeysVisibility;

    private Vector selectedSEsVisibility;

    private HashSet selectedUrls;

    private Vector selectedKeysCompetition;

    private Vector selectedCompetitors;

    public static final String LAST_SELECTED_SE_ID = "LastSelectedSEID";

    public static final String LAST_SELECTED_KEY_ID = "LastSelectedKeyID";

    public static final String NUMBER_OF_SELECTED_URL_IDS = "NumberOfSelectedURLIds";

    public static final String NUMBER_OF_SELECTED_KEYS_VISIBILITY_IDS = "NumberOfSelectedKeysVisibilityIds";

    public static final String NUMBER_OF_SELECTED_SES_VISIBILITY_IDS = "NumberOfSelectedSEsVisibilityIds";

    public static final String NUMBER_OF_SELECTED_KEYS_COMPETITION_IDS = "NumberOfSelectedKeysCompetitionIds";

    public static final String SELECTED_URL_ID = "SelectedURLId";

    public static final String KEY_VIS_ID = "KeyVisId";

    public static final String SE_VIS_ID = "SEVisId";

    public static final String KEY_COMPET_ID = "KeyCompetId";

    boolean projectChanged = false;

    private boolean changeProjectUponGathererStop = false;

    private boolean reloadUponGathererStop = false;

    private String changeProjectName = null;

    private HashMap googlePageRanks;

    private HashMap alexaPageRanks;

    private HashMap mozPageRanks;

    private HashMap domainPageRanks;

    public int fullUpdateCount;

    public static final int VIEW_POSITIONS = 0;

    public static final int VIEW_VISIBILITY = 1;

    public static final int VIEW_COMPETITION = 2;

    public static final int VIEW_PAGE_RANK = 4;

    public static final int VIEW_ALEXA_RANK = 5;

    public static final int VIEW_MOZ_RANK = 6;

    public static final int VIEW_NOTES = 8;

    public static final int VIEW_TRIGGERS = 9;

    public static final int VIEW_EXPORTS = 10;

    public static final int VIEW_TOP_SITES = 7;

    public static final int VIEW_BACKLINKS = 11;

    public static final int VIEW_SCHEDULE = 12;

    /**
     * The VIEW_ ids run 0 to 12 but skip 3. This count is one more than VIEW_SCHEDULE.
     */
    public static final int MAX_ENTRY_COUNT = 13;

    public static final int NO_SELECTION = -1;

    public static final int FLAG_ONE = 1;

    public static final int FLAG_ZERO = 0;

    public static final String FULL_UPDATE_TODAY = "FullUpdateToday";

    public static final String PRIORITY_SOURCE = "PrioritySource";

    public static final int DEFAULT_MODE = 0;

    private static final String GENERATED_AFTER_UPDATE_FLAG = "GeneratedAfterUpdateImported";

    private static String FEATURES_SHOWN_ON_VERSION = "FeaturesShowedOnVersion";

    public static final String SHOW_ASSISTANT_ON_UPDATE_END = "ShowAssistantOnUpdateEnd";

    public static final String SHOW_ASSISTANT_ON_PROJECT_LOAD = "ShowAssistantOnProjectLoad";

    private DomainComparator domainComparator;

    private static final String SE_FRIENDLY_WARNING_FLAG = "DoNotShowSEFriendlyWarning 7.5";

    /**
     * projectName is used only on the first call. Later calls return the existing instance
     * whatever name is passed.
     */
    public static Project GetInstance(String projectName) {
        if (currentProject == null) {
            currentProject = new Project(projectName);
        }

        return (Project) currentProject;
    }

    public void SetId(int id) {
        this.projectId = id;
    }

    @Override
    public int GetID() {
        return this.projectId;
    }

    public void SetInstanceIsRunning(boolean value) {
        this.instanceIsRunning = value;
    }

    /**
     * Does nothing while an update runs, and the caller gets no signal that the import was
     * skipped.
     */
    public void ImportDataFromTopSites(Collection sources) {
        if (UpdateIsRunning()) {
            return;
        }

        new TopSitesImporter2(this, sources);
    }

    /**
     * Same rule as ImportDataFromTopSites: ignored during a running update.
     */
    public void UpdateVisibility(int seId) {
        if (UpdateIsRunning()) {
            return;
        }

        new ImportThread(this, seId);
    }

    public void ExecuteDateComparisonQuery(DatabaseAccess databaseAccess,
            ResultSet resultSet, String sql, int id, int param,
            boolean caseSensitive) throws SQLite.Exception,
            ConfigurationException {
        // A null result set is ignored silently, so no query is run.
        if (resultSet == null) {
            return;
        }

        // With a caller-supplied access the query runs directly and a ConfigurationException
        // reaches the caller. Without one it runs inside readDatabases, where the same exception
        // is only logged at INFO.
        if (databaseAccess != null) {
            // param is passed as the first bound and id as the second. Swapping the arguments
            // swaps the range ends.
            databaseAccess.queryBetween(sql, resultSet, new JulianDay(param),
                    new JulianDay(id), caseSensitive);

            return;
        }

        readDatabases(new ProjectDataAccess() {
            @Override
            public void execute() throws SQLite.Exception {
                try {
                    queryBetween(sql, resultSet, new JulianDay(param), new JulianDay(id),
                            caseSensitive);
                } catch (ConfigurationException e) {
                    AbstractApplication.log(Level.INFO,
                            "ExecuteDateComparisonQuery errror: " + sql, e);
                }
            }

            @Override
            public String getTitle() {
                return "ExecuteDateComparisonQuery";
            }

        });
    }

    /**
     * seId is used as the key for GetPageForId. Returns null if either the page or its domain is
     * not found.
     */
    public PageRank GetAlexaPageRank(Integer seId, DatabaseAccess databaseAccess) {
        PageRank alexaPageRank = null;

        DomainPage page = GetStorage().getDomainPageResultSet(databaseAccess)
                .GetPageForId(seId);

        if (page == null) {
            return alexaPageRank;
        }

        int domainId = page.GetDomainId();
        DomainValue domain = GetStorage().getDomainsResultSet(databaseAccess)
                .GetDomainForId(domainId);

        if (domain != null) {
            alexaPageRank = domain.GetAlexaPageRank();
        }

        return alexaPageRank;
    }

    public PageRank GetGooglePageRank(Integer seId, DatabaseAccess databaseAccess) {
        GoogleRank pageRank = null;

        DomainPage page = GetStorage().getDomainPageResultSet(databaseAccess)
                .GetPageForId(seId);

        if (page != null) {
            // An empty page or "/" is treated as the domain itself, so the domain's rank is used
            // instead of a per-page rank.
            if (page.GetPage().equals("") || page.GetPage().equals("/")) {
                int domainId = page.GetDomainId();
                DomainValue domain = GetStorage().getDomainsResultSet(databaseAccess)
                        .GetDomainForId(domainId);

                if (domain != null) {
                    pageRank = domain.GetGooglePageRank();
                }
            } else {
                pageRank = page.GetGooglePageRank();
            }
        }

        return pageRank;
    }

    /**
     * Checks run in order and stop at the first failure. Each read passes a null DatabaseAccess,
     * and a missing result set counts as invalid.
     */
    @Override
    public boolean HasValidInputs() {
        // at least one SE is ON
        int count = 0;
        HashtableResultSet searchEngines = GetSearchEngines(null);

        if (searchEngines == null) {
            return false;
        }

        // The search engine set is queried with the string key "1", while queries below use the
        // int FLAG_ONE.
        Collection c = searchEngines.GetValues("1");

        count = c == null ? 0 : c.size();

        if (count == 0) {
            return false;
        }

        // at least one active query
        count = 0;
        QueryResultSet queries = GetStorage().getQueryResultSet(null);

        if (queries == null) {
            return false;
        }

        c = queries.GetValues(Project.FLAG_ONE);
        count = c == null ? 0 : c.size();

        if (count == 0) {
            return false;
        }

        // at least 1 domain specified
        count = 0;
        DomainsResultSet domains = GetStorage().getDomainsResultSet(null);

        if (domains == null) {
            return false;
        }

        Set keys = domains.GetKeys();
        count = keys == null ? 0 : keys.size();

        if (count == 0) {
            return false;
        }

        return true;
    }

    public int[] GetDays(DateRange2 range, DatabaseAccess databaseAccess) {
        int[] d = new int[2];
        d[0] = -1;
        d[1] = -1;

        if (range == null) {
            return d;
        }

        int unit = range.getUnit();
        int from = range.getFromLast();
        int count = range.getCount();

        Vector allDays = GetAllDays(databaseAccess);

        if (allDays.size() == 0) {
            return d;
        }

        // The index arithmetic below assumes oldest first and newest last. Without this sort,
        // "last N days" would pick arbitrary entries. DateEntry must be mutually comparable for
        // the raw sort to work.
        Collections.sort(allDays);

        // from: 0 counts back from the newest day, 1 counts forward from the oldest
        // unit: 0 days, 1 weeks, 2 months
        DateEntry entry;
        // Result is {start, end} as Julian day numbers; {-1, -1} means no range (null range, no
        // stored days, or an unknown from/unit value).
        switch (from) {
        case 0: {
            switch (unit) {
            case 0: {
                // Start is the count-th newest day, or the oldest day if fewer exist. Example: 10
                // days, count 3 gives start = allDays[7] and end = allDays[9]. Relies on count >=
                // 1; count 0 would index allDays[size].
                d[0] = (allDays.size() >= count ? ((DateEntry) allDays
                        .get(allDays.size() - count)).getJulianDay()
                        .GetJulianDay() : ((DateEntry) allDays.get(0))
                        .getJulianDay().GetJulianDay());
                d[1] = ((DateEntry) allDays.get(allDays.size() - 1))
                        .getJulianDay().GetJulianDay();

                break;
            }
            case 1: {
                entry = (DateEntry) allDays.get(allDays.size() - 1);
                // Start is the newest day's GetJulianWeek value minus one, then seven more days
                // per extra week. Example: count 2 gives GetJulianWeek() - 8.
                d[0] = entry.getJulianDay().GetJulianWeek() - 1
                        - (7 * (count - 1));
                d[1] = entry.getJulianDay().GetJulianDay();

                break;
            }
            case 2: {
                entry = (DateEntry) allDays.get(allDays.size() - 1);
                // count - 1 because the newest day's own month is the first of the count months.
                d[0] = monthsAgoStart(entry.getJulianDay().GetJulianDay(),
                        count - 1);
                d[1] = entry.getJulianDay().GetJulianDay();

                break;
            }
            }

            break;
        }
        case 1: {
            switch (unit) {
            case 0: {
                d[0] = ((DateEntry) allDays.get(0)).getJulianDay()
                        .GetJulianDay();

                // Always true here, because an empty list already returned above.
                if (allDays.size() > 0) {
                    // End is the count-th oldest day, clamped to the newest. Example: 5 days,
                    // count 8 gives end = allDays[4]. Relies on count >= 1; count 0 would index
                    // -1.
                    d[1] = ((DateEntry) allDays.get(
                            Math.min(count - 1, allDays.size() - 1)))
                            .getJulianDay().GetJulianDay();
                } else {
                    d[1] = d[0];
                }

                break;
            }
            case 1: {
                entry = (DateEntry) allDays.get(0);
                // Unlike the backward case, this adds a full seven days per week with no minus
                // one. Example: count 2 gives GetJulianWeek() + 14.
                int endDate = entry.getJulianDay().GetJulianWeek()
                        + (7 * count);
                d[0] = entry.getJulianDay().GetJulianDay();
                d[1] = endDate;

                break;
            }
            case 2: {
                entry = (DateEntry) allDays.get(0);
                d[0] = entry.getJulianDay().GetJulianDay();
                d[1] = monthsAgoEnd(entry.getJulianDay().GetJulianDay(),
                        count);

                break;
            }
            }

            break;
        }
        }

        return d;
    }

    /**
     * Recurses count times. Each step takes the GetJulianMonth value of the day, subtracts one and
     * starts again from that day. count 0 returns the GetJulianMonth value of dayJulian itself.
     */
    private int monthsAgoStart(int dayJulian, int count) {
        JulianDay month = new JulianDay(dayJulian);

        if (count == 0) {
            return month.GetJulianMonth();
        } else {
            return monthsAgoStart(month.GetJulianMonth() - 1, count - 1);
        }
    }

    /**
     * Despite the name this moves forward. Each step adds 31 to the GetJulianMonth value and
     * recurses. At count 0 it returns that month value minus one. Example: count 1 jumps 31 days
     * past the first month value, then returns the next month value minus one.
     */
    private int monthsAgoEnd(int dayJulian, int count) {
        JulianDay month = new JulianDay(dayJulian);

        if (count == 0) {
            return month.GetJulianMonth() - 1;
        } else {
            return monthsAgoEnd(month.GetJulianMonth() + 31, count - 1);
        }
    }

    public ArrayList GetTriggerUITemplates() {
        return ((AwebrankApplication) Application.GetApplicationStorage()).getTriggerUITemplates(GetID());
    }

    public ArrayList GetExportUITemplates() {
        return ((AwebrankApplication) Application.GetApplicationStorage()).getExportUITemplates(GetID());
    }

    /**
     * Returns null, not an empty list, when there is no project, no template collection or no
     * templates, so callers must null-check.
     */
    public static ArrayList GetExportTemplates(ApplicationBase2 app,
            AbstractProject project) {
        if (project == null) {
            return null;
        }

        Collection srs = ((AwebrankApplication) app).getExportUITemplates(project.GetID());

        if (srs == null) {
            return null;
        }

        ArrayList set = null;
        for (Iterator it = srs.iterator(); it.hasNext();) {
            ExportTemplateResultSet.ExportReportUITemplate template = (ExportTemplateResultSet.ExportReportUITemplate) it
                    .next();
            AbstractReportTemplate reportTemplate = project
                    .BuildReportTemplate(template.GetId(), template.GetName(),
                            template.IsGlobal(), template.GetDescription());

            reportTemplate.setTemplateKindValue(2);
            reportTemplate.initialize(app.getDatabase(), project
                    .GetProjectStorage().getProjectDatabase(), project.getProjectName(),
                    project.GetID());
            reportTemplate.setChartPosRange(ProjectBase.storageContains(
                    project.GetID(), reportTemplate.getTemplateKey()));

            if (set == null) {
                set = new ArrayList();
            }

            set.add(reportTemplate);
        }

        return set;
    }

    /**
     * Names are compared case-insensitively, so "Weekly" and "weekly" clash. The template list
     * must not be null.
     */
    public boolean IsDuplicateReportTemplateName(String name) {
        ApplicationBase2 app = AbstractApplication.GetApplicationStorage();
        ArrayList templates = app.getReportUITemplates(GetID());

        Iterator it = templates.iterator();
        while (it.hasNext()) {
            UITemplate template = (UITemplate) it.next();
            if (template.GetName().equalsIgnoreCase(name)) {
                return true;
            }
        }

        return false;
    }

    public boolean IsDuplicateExportReportTemplateName(String name) {
        ArrayList templates = GetExportUITemplates();

        Iterator it = templates.iterator();
        while (it.hasNext()) {
            UITemplate template = (UITemplate) it.next();
            if (template.GetName().equalsIgnoreCase(name)) {
                return true;
            }
        }

        return false;
    }

    public boolean IsDuplicateTriggerTemplateName(String name) {
        ArrayList templates = GetTriggerUITemplates();

        Iterator it = templates.iterator();
        while (it.hasNext()) {
            UITemplate template = (UITemplate) it.next();
            if (template.GetName().equalsIgnoreCase(name)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public AbstractProjectChooserDialog GetProjectChooserDialog() {
        // Created once with the main frame current at that time and reused afterwards.
        if (projectChooserDialog == null) {
            projectChooserDialog = new ProjectChooser(UserInterface.mainFrame);
        }

        return projectChooserDialog;
    }

    /**
     * Besides returning true it shows a message dialog naming the clashing template and its owner.
     * Call it only where a modal dialog is acceptable.
     */
    public static boolean CannotSaveGlobalTriggerTemplate(
            ProjectResultSet projects, int newTemplateId, String newTemplateName) {
        TriggerTemplatesResultSet templatesRs = Application.GetStorage()
                .getTriggerTemplates();

        if (templatesRs == null) {
            return false;
        }

        Iterator pIds = templatesRs.GetKeys().iterator();
        while (pIds.hasNext()) {
            // Keys with no matching entry in projects are labelled as global templates in the
            // message.
            Integer pId = (Integer) pIds.next();
            String projectName = null;

            ProjectInformation project = (ProjectInformation) projects.GetValue(pId);
            if (project != null) {
                projectName = project.GetProjectName();
            } else {
                projectName = LocalizedStrings.format7(resourceBundle,
                        "global.template");
            }

            Collection keys = templatesRs.GetSecondaryKeys(pId);
            if (keys == null) {
                continue;
            }

            Iterator it = keys.iterator();
            while (it.hasNext()) {
                Integer templateId = (Integer) it.next();
                ReportUITemplate rt = (ReportUITemplate) templatesRs.GetValue(
                        pId, templateId);

                // The template's own id is skipped, so saving an existing template under its
                // current name is not reported as a clash.
                if ((rt.GetId() != newTemplateId)
                        && rt.GetName().equalsIgnoreCase(newTemplateName)

                ) {
                    JOptionPane.showMessageDialog(UserInterface.getMainFrame(),
                            LocalizedStrings.format5(resourceBundle,
                                    "global.name.exists", rt.GetName(),
                                    projectName));

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same rules as CannotSaveGlobalTriggerTemplate, applied to export templates.
     */
    public static boolean CannotSaveGlobalExportTemplate(
            ProjectResultSet projects, int newTemplateId, String newTemplateName) {
        ExportTemplateResultSet templatesRs = Application.GetStorage()
                .getExportTemplates();

        if (templatesRs == null) {
            return false;
        }

        Iterator pIds = templatesRs.GetKeys().iterator();
        while (pIds.hasNext()) {
            Integer pId = (Integer) pIds.next();
            String projectName = null;

            ProjectInformation project = (ProjectInformation) projects.GetValue(pId);
            if (project != null) {
                projectName = project.GetProjectName();
            } else {
                projectName = LocalizedStrings.format7(resourceBundle,
                        "global.template");
            }

            Collection keys = templatesRs.GetSecondaryKeys(pId);
            if (keys == null) {
                continue;
            }

            Iterator it = keys.iterator();
            while (it.hasNext()) {
                Integer templateId = (Integer) it.next();
                ReportUITemplate rt = (ReportUITemplate) templatesRs.GetValue(
                        pId, templateId);

                if ((rt.GetId() != newTemplateId)
                        && rt.GetName().equalsIgnoreCase(newTemplateName)

                ) {
                    JOptionPane.showMessageDialog(UserInterface.getMainFrame(),
                            LocalizedStrings.format5(resourceBundle,
                                    "global.name.exists", rt.GetName(),
                                    projectName));

                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public String GetReportsSaveFolder() {
        String path = null;

        // Per-project mode defaults to <application folder>/reports/<project name> unless a
        // ReportsSaveFolder preference is stored.
        if (getUseGlobalReportsSaveFolder() != true) {
            String def = Application.GetApplicationFolder() + File.separator
                    + "reports" + File.separator + getProjectName();
            path = GetProjectStorage().getPreferenceOrDefault(
                    "ReportsSaveFolder", def);
        } else {
            path = AbstractApplication.GetCurrentInstance()
                    .GetGlobalReportsPath(getProjectName());
        }

        return path;
    }

    /**
     * Clearing to null forces the next best-position lookup to rebuild the cache.
     */
    public void ResetBestPositionCache() {
        bestPosCache = null;
    }

    @Override
    public void ReloadProject(String path) {
        SetProjectName(path, false, false, false, true, false, false, false);
    }

    @Override
    public boolean ShowUIExportRankEvolutionDialog(ChartStyleProvider styleProvider) {
        return userInterface.showExportRankEvolutionDialog(GetProjectStorage(), styleProvider);
    }

    /**
     * Returns -1 when the domain is unknown, has no pages, or no page matches. The page match is
     * exact and case-sensitive.
     */
    public int GetDomainPage(String domain, String page,
            DatabaseAccess databaseAccess) {
        DomainsResultSet domains = GetStorage().getDomainsResultSet(databaseAccess);
        DomainPageResultSet domainPages = GetStorage().getDomainPageResultSet(databaseAccess);

        DomainValue domainValue = (DomainValue) domains.GetValue(domain);

        if (domainValue == null) {
            return -1;
        }

        Integer domainId = domainValue.GetId();
        Collection voteIds = domainPages.GetSecondaryKeys(domainId);

        if (voteIds == null) {
            return -1;
        }

        Iterator it = voteIds.iterator();
        while (it.hasNext()) {
            Integer id = (Integer) it.next();
            DomainPage dp = (DomainPage) domainPages.GetValue(domainId, id);

            if (dp.GetPage().equals(page)) {
                return dp.GetId();
            }
        }

        return -1;
    }

    public DomainValue GetDomainValueForPage(int pageID,
            DatabaseAccess databaseAccess) {
        return GetDomainValueForPage(Integer.valueOf(pageID), databaseAccess);
    }

    public DomainValue GetDomainValueForPage(Integer pageID,
            DatabaseAccess databaseAccess) {
        DomainPage page = GetStorage().getDomainPageResultSet(databaseAccess)
                .GetPageForId(pageID);

        if (page != null) {
            return GetStorage().getDomainsResultSet(databaseAccess)
                    .GetDomainForId(page.GetDomainId());
        }

        return null;
    }

    public DomainPage GetDomainPage(DatabaseAccess databaseAccess, Integer id) {
        return GetStorage().getDomainPageResultSet(databaseAccess).GetPageForId(id);
    }

    /**
     * Returns null, not an empty collection, when no pages exist.
     */
    public Collection GetDomainPages(DatabaseAccess databaseAccess) {
        ArrayList all = null;

        DomainPageResultSet pages = GetStorage().getDomainPageResultSet(databaseAccess);
        Set ids = pages.GetKeys();

        for (Iterator idI = ids.iterator(); idI.hasNext();) {
            Integer id = (Integer) idI.next();
            Collection cp = pages.GetValues(id);
            if (cp == null) {
                continue;
            }

            for (Iterator pagesI = cp.iterator(); pagesI.hasNext();) {
                DomainPage page = (DomainPage) pagesI.next();

                if (all == null) {
                    all = new ArrayList();
                }

                all.add(page);
            }
        }

        return all;
    }

    /**
     * Project and global notes are written separately. Each adapter is applied only when non-null,
     * and the project database is updated first.
     */
    public void UpdateNotesTable(AbstractList updateValues) {
        ProjectUpdater notesUpdate = GetStorage().createUpdateNotesAdapter(
                updateValues);

        if (notesUpdate != null) {
            updateDatabase(notesUpdate);
        }

        ProjectUpdater globalNotesUpdate = GetStorage()
                .createUpdateGlobalNotesAdapter(updateValues);

        if (globalNotesUpdate != null) {
            updateGlobalDatabase(Application.GetStorage().getDatabase(), globalNotesUpdate);
        }
    }

    public static boolean IsIndexAlias(String locator) {
        if (locator == null || locator.length() == 0) {
            return false;
        }

        // Leading slashes are stripped only from strings longer than one character. A lone "/" is
        // kept as is, "//index.html" becomes "index.html", and "///" becomes "".
        if (locator.length() > 1) {
            char first = locator.charAt(0);
            while (first == '/' && locator.length() > 0) {
                locator = locator.substring(1, locator.length());
                first = locator.length() > 0 ? locator.charAt(0) : 0;
            }
        }

        // With no current project the default alias set is used; otherwise the current project's
        // aliases are checked.
        if (currentProject == null) {
            return ProjectStorage.getDefaultIndexAliases().contains(
                    locator);
        }

        return ((Project) currentProject).GetStorage().getIndexAliases()
                .contains(locator);
    }

    public NoteOrderComparator GetUserNotesDefaultComparator() {
        if (userNotesComparator == null) {
            userNotesComparator = new NoteOrderComparator();
        }

        return userNotesComparator;
    }

    /**
     * One reader is reused across calls, so its note id is overwritten on every call. Concurrent
     * callers would share it.
     */
    public Note GetNoteRecord(int noteID) {
        if (noteRecordReader == null) {
            noteRecordReader = new ProjectNoteRecordReader();
        }

        noteRecordReader.setNoteId(noteID);
        readDatabases(noteRecordReader);

        return noteRecordReader.getRecord();
    }

    /**
     * This and the filtered overload share allNotesReader. Each call replaces its key before
     * reading.
     */
    public ArrayList GetUserNotesFor(int day) {
        if (allNotesReader == null) {
            allNotesReader = new ProjectNoteRecordsReader();
        }

        allNotesReader.setKey(SqlStatements.selectNotesForDate(day));
        readDatabases(allNotesReader);

        return allNotesReader.getRecords();
    }

    public ArrayList GetUserNotesFor(int key, int day, int urlId, int seid) {
        if (allNotesReader == null) {
            allNotesReader = new ProjectNoteRecordsReader();
        }

        allNotesReader.setKey(SqlStatements.selectNotesFiltered(key, urlId, day, seid));
        readDatabases(allNotesReader);

        return allNotesReader.getRecords();
    }

    /**
     * Reads from the application-wide database, not the project database.
     */
    public ArrayList GetGlobalUserNotesFor(int day) {
        if (globalNotesReader == null) {
            globalNotesReader = new GlobalNoteRecordsReader();
        }

        globalNotesReader.setKey(SqlStatements.selectNotesBasicForDate(day));
        readGlobalDatabase(Application.GetStorage()
                .getDatabase(), globalNotesReader);

        return globalNotesReader.getRecords();
    }

}
