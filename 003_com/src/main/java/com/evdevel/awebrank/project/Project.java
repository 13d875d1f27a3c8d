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
import com.evdevel.GroupThread;
import com.evdevel.awebrank.db.AlexaRank;
import com.evdevel.awebrank.db.MozRank;
import com.evdevel.awebrank.db.SEKeywordURLResultSet;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.ui.reports.topsites.CellData;
import com.evdevel.awrserver.db.DeleteProjectStatus;
import com.evdevel.awrserver.db.ProjectOperationFailed;
import com.evdevel.db.ApplicationDatabase;
import com.evdevel.db.ProjectDatabase3;
import com.evdevel.db.ProjectDbApi;
import com.evdevel.db.ProjectContext;
import com.evdevel.resultset.IntHashSetResultSet;
import com.evdevel.ui.PleaseWait;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import javax.swing.SwingUtilities;
import com.evdevel.awebrank.db.BestPosResultSet;
import com.evdevel.awebrank.db.BestPositionData;
import com.evdevel.awebrank.db.FoundURL;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.db.SimpleRankData;
import com.evdevel.awebrank.db.SimpleSEKeywordURLResultSet;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awrserver.db.RenameProjectStatus;
import com.evdevel.reports.ReportSection;
import com.evdevel.resultset.DoubleHashtableResultSet;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.DatabaseDelegate;
import com.evdevel.util.TextEscaper;
import java.awt.Color;
import java.util.regex.PatternSyntaxException;
import com.evdevel.awebrank.LicenseManager;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.crawl.AbstractRankTask;
import com.evdevel.awebrank.db.FoundURLsResultSet;
import com.evdevel.awebrank.db.OverviewRankData;
import com.evdevel.awebrank.db.RankDataResultSet;
import com.evdevel.util.IntHashTable;
import java.util.Map;
import com.evdevel.awebrank.ui.reports.topsites.TopSitesExportCellData;
import com.evdevel.awebrank.ui.reports.overview.rows.RowSource;
import com.evdevel.ui.util.IdnUtil;
import com.evdevel.awebrank.db.ReversedSEKeywordURLResultSet;
import com.evdevel.awebrank.ui.reports.inputpanels.URLInputPanel;
import com.evdevel.db.DatabaseContainer;
import com.evdevel.resultset.IntResultSet;
import com.evdevel.ui.AbstractSettingsPanel;
import javax.swing.JFrame;
import com.evdevel.awebrank.Splash;
import com.evdevel.awebrank.events.DatabaseChangeInfo;
import com.evdevel.awebrank.registration.LicenseExpiredDialog;
import com.evdevel.awebrank.reports.competition.CompetitionReport2;
import com.evdevel.awebrank.reports.rank.ExportRankReport;
import com.evdevel.awebrank.reports.export4.RankInTimeReport;
import com.evdevel.awebrank.reports.overview.OverviewReport;
import com.evdevel.awebrank.reports.export3.RankInTimeReport2;
import com.evdevel.awebrank.reports.output.SearchEngineRankTimeReport;
import com.evdevel.awebrank.reports.export.TopSitesReport2;
import com.evdevel.awebrank.reports.export2.TopSitesExportReport;
import com.evdevel.awebrank.reports.excel.VisibilityReport;
import com.evdevel.awebrank.ui.reports.inputpanels.KeywordInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.SEInputPanel;
import com.evdevel.awebrank.ui.reports.overview.OverviewRankReport;
import com.evdevel.event.DatabaseChangedEvent;
import com.evdevel.keywordanalyzer.WebsiteAnalysisDialog;
import com.evdevel.reports.AbstractReportGenerator;
import com.evdevel.userlogger.UserLogger;
import com.evdevel.util.OsDetector;
import com.itextpdf.text.DocumentException;
import java.awt.EventQueue;
import java.io.IOException;
import com.evdevel.awebrank.prefs.ApplicationOption;
import com.evdevel.awebrank.prefs.PerformanceOptionsPanel;
import com.evdevel.awebrank.ui.SelectSearchEngines;
import com.evdevel.awebrank.ui.UrlChangeDialog;
import com.evdevel.db.ProjectListItem;
import com.evdevel.emailclient.ServerEmailAccount;
import com.evdevel.project.ProjectStorage2;
import com.evdevel.project.ProjectUpdateTracker;
import com.evdevel.ui.InterfaceContext;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.util.ProxySettings;
import com.evdevel.util.ProxyValidator;
import java.util.Hashtable;
import javax.swing.JCheckBox;
import com.evdevel.awebrank.crawl.RankCheck;
import com.evdevel.awebrank.crawl.RankJob;
import com.evdevel.awebrank.ui.reports.progress.ProgressReport;
import com.evdevel.registration.FeatureNotAvailable;
import com.evdevel.ui.PageRankDownload;
import com.evdevel.util.PageRankChecker;
import java.io.FileNotFoundException;
import com.evdevel.awebrank.crawl.RankCheckBase;
import com.evdevel.project.ArgumentProjectUpdater;
import com.evdevel.awebrank.db.DomainRow;
import com.evdevel.awebrank.ui.QueryComparator;
import com.evdevel.event.ProjectLoadEvent;
import java.awt.Window;
import com.evdevel.awebrank.registration.DialogFirstTime;
import com.evdevel.db.schema.DbSchemaUpgradeTool;
import com.evdevel.awebrank.reports.TriggerReportTemplate;
import com.evdevel.awebrank.ui.reports.competition.CompetitionReport;
import com.evdevel.awebrank.ui.reports.currentrank.CurrentRankReport;
import com.evdevel.awebrank.ui.reports.keywords.KeywordRankReport;
import com.evdevel.awebrank.ui.reports.serank.SERankReport;
import com.evdevel.awebrank.ui.reports.submitter.SubmittersPanel;
import com.evdevel.awebrank.ui.reports.topsites.TopSitesReport;
import com.evdevel.keywordanalyzer.KeywordAnalyzerReport;
import com.evdevel.ui.AbstractListItem;
import com.evdevel.ui.DateComparePanel.DescendingComparator;
import com.evdevel.util.HyperlinkMouseHandler;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import com.evdevel.keywordanalyzer.Website;
import com.evdevel.keywordanalyzer.WebsiteURL;
import com.evdevel.projectimportexport.DomainInput;
import com.evdevel.projectimportexport.InputEntry;
import com.evdevel.util.SingleBevelBorder;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Comparator;
import java.util.prefs.Preferences;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;

public class Project extends AbstractProject implements DataGathererListener, DatabaseChangedListener {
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

    /**
     * @return the name of the project
     */
    public String GetName() {
        return getProjectName();
    }

    public String getName() {
        return getProjectName();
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

        DomainPage page = GetStorage().getDomainPages(databaseAccess)
                .GetPageForId(seId);

        if (page == null) {
            return alexaPageRank;
        }

        int domainId = page.GetDomainId();
        DomainValue domain = GetStorage().getDomains(databaseAccess)
                .GetDomainForId(domainId);

        if (domain != null) {
            alexaPageRank = domain.GetAlexaPageRank();
        }

        return alexaPageRank;
    }

    public PageRank GetGooglePageRank(Integer seId, DatabaseAccess databaseAccess) {
        GoogleRank pageRank = null;

        DomainPage page = GetStorage().getDomainPages(databaseAccess)
                .GetPageForId(seId);

        if (page != null) {
            // An empty page or "/" is treated as the domain itself, so the domain's rank is used
            // instead of a per-page rank.
            if (page.GetPage().equals("") || page.GetPage().equals("/")) {
                int domainId = page.GetDomainId();
                DomainValue domain = GetStorage().getDomains(databaseAccess)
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
        QueryResultSet queries = GetStorage().getQueries(null);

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
        DomainsResultSet domains = GetStorage().getDomains(null);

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
        return ((AwebrankApplication) Application.GetApplicationStorage()).getTriggerTemplatesForProject(GetID());
    }

    public ArrayList GetExportUITemplates() {
        return ((AwebrankApplication) Application.GetApplicationStorage()).getExportTemplatesForProject(GetID());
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

        Collection srs = ((AwebrankApplication) app).getExportTemplatesForProject(project.GetID());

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
            reportTemplate.load(app.getStorage(), project
                    .GetProjectStorage().getProjectDatabase(), project.getProjectName(),
                    project.GetID());
            reportTemplate.setFlagG(ProjectBase.storageContains(
                    project.GetID(), reportTemplate.getId()));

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
        ArrayList templates = app.getProjectTemplateList(GetID());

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
            projectChooserDialog = new ProjectChooser(UserInterface.getMainFrame() != null ? UserInterface.getMainFrame().getIconImage() : null);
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
                projectName = LocalizedStrings.getString(resourceBundle,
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
                            LocalizedStrings.format(resourceBundle,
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
                projectName = LocalizedStrings.getString(resourceBundle,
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
                            LocalizedStrings.format(resourceBundle,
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
            path = GetProjectStorage().getPreference(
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
        return userInterface.exportRankEvolutionCsv(GetProjectStorage(), styleProvider);
    }

    /**
     * Returns -1 when the domain is unknown, has no pages, or no page matches. The page match is
     * exact and case-sensitive.
     */
    public int GetDomainPage(String domain, String page,
            DatabaseAccess databaseAccess) {
        DomainsResultSet domains = GetStorage().getDomains(databaseAccess);
        DomainPageResultSet domainPages = GetStorage().getDomainPages(databaseAccess);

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
        DomainPage page = GetStorage().getDomainPages(databaseAccess)
                .GetPageForId(pageID);

        if (page != null) {
            return GetStorage().getDomains(databaseAccess)
                    .GetDomainForId(page.GetDomainId());
        }

        return null;
    }

    public DomainPage GetDomainPage(DatabaseAccess databaseAccess, Integer id) {
        return GetStorage().getDomainPages(databaseAccess).GetPageForId(id);
    }

    /**
     * Returns null, not an empty collection, when no pages exist.
     */
    public Collection GetDomainPages(DatabaseAccess databaseAccess) {
        ArrayList all = null;

        DomainPageResultSet pages = GetStorage().getDomainPages(databaseAccess);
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
        ProjectUpdater notesUpdate = GetStorage().getUpdateNotesAdapter(
                updateValues);

        if (notesUpdate != null) {
            updateDatabase(notesUpdate);
        }

        ProjectUpdater globalNotesUpdate = GetStorage()
                .getUpdateGlobalNotesAdapter(updateValues);

        if (globalNotesUpdate != null) {
            updateApplicationSettings(Application.GetStorage().getStorage(), globalNotesUpdate);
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
        readApplicationSettings(Application.GetStorage().getStorage(), globalNotesReader);

        return globalNotesReader.getRecords();
    }

   private boolean autoRefresh = true;

   private MonthStorage caseStore;

   private int selectedSEId = -1;

   public static final String numberOfSelectedSEsVisibilityIdsKey = "NumberOfSelectedSEsVisibilityIds";

   public static final int GATHER_PAGE_LIMIT = 12;
   private class CollectionUrlReader
      extends
         ProjectDataAccess {

      private IntHashSet keyIds;

      private IntHashSet result;

      public CollectionUrlReader(IntHashSet ids) {
         keyIds = ids;
      }

      public IntHashSet getResult() {
         return result;
      }

      @Override
      public void execute() throws SQLite.Exception {
         // The result stays null until execute has run.
         result = GetStorage().getMatchedURLIdsForSet(keyIds, this);
      }

      @Override
      public String getTitle() {
         return "ProjectURLReaderForCollection";
      }


















}
   private class ProjectURLReader
      extends
         ProjectDataAccess {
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
         // The result stays null until execute has run.
         urlIds = GetStorage().getMatchedURLIds(urlId, this);
      }

      @Override
      public String getTitle() {
         return "ProjectURLReader";
      }
}
   private static class AllNotesReader
      extends
         ProjectDataAccess {

      private ArrayList notes;

      @Override
      public void execute() throws SQLite.Exception {
         ResultSet results = new ResultSet();
         queryInto(SqlStatements.selectAllNotes(), results);
         notes = GetAllUserNotes(results, this);
      }

      @Override
      public String getTitle() {
         return "AllNotesReader";
      }

      public ArrayList getNotes() {
         return notes;
      }



}
   /**
    * Wrapper class for combined SE and URL ids.
    */
   public static class ProjectPageKey {

      /** SE id, -1 = not set */
      public int seId = -1;
      /** URL id, -1 = not set */
      public int urlId = -1;

      public ProjectPageKey(int seId, int urlId) {
         this.seId = seId;
         this.urlId = urlId;
      }

      @Override
      public boolean equals(Object theOther) {
         if (!(theOther instanceof ProjectPageKey))
            return false;
         ProjectPageKey other = (ProjectPageKey) theOther;
         return seId == other.seId && urlId == other.urlId;
      }

      @Override
      public int hashCode() {
         // Equal keys always give the same hash, because the string is built only from seId and
         // urlId. For example, seId 3 and urlId 17 both hash as "[SE 3] : [URL 17]".
         return toString().hashCode();
      }

      @Override
      public String toString() {
         return "[SE " + seId + "] : [URL " + urlId + "]";
      }


















}

   public static ArrayList GetAllUserNotes(ProjectDatabase3 pDatabase,
         ApplicationDatabase aDatabase) {
      // A null project database gives null.
      if (pDatabase == null)
         return null;
      AllNotesReader reader = new AllNotesReader();
      readDatabases(pDatabase, reader);
      return reader.getNotes();
   }

   public ArrayList GetAllUserNotes() {
      if (allNotesReader == null)
         allNotesReader = new ProjectNoteRecordsReader();
      // The reader is reused between calls, so its key is set again each time.
      allNotesReader.setKey(SqlStatements.selectAllNotes());
      readDatabases(allNotesReader);
      // Project notes come first, then global notes.
      ArrayList notes = new ArrayList();
      notes.addAll(allNotesReader.getRecords());
      notes.addAll(getGlobalNotes());
      return notes;
   }

   private ArrayList getGlobalNotes() {
      if (globalNotesReader == null)
         globalNotesReader = new GlobalNoteRecordsReader();
      globalNotesReader.setKey(SqlStatements.selectAllNotesBasic());
      readApplicationSettings(Application.GetStorage().getStorage(),
            globalNotesReader);
      return globalNotesReader.getRecords();
   }

   /**
    * Appends global notes to the given list and returns it. If reading fails, the result is a new
    * empty list rather than the caller's list. Null comes back only when the caller passed null
    * and there are no global rows.
    */
   private ArrayList addGlobalNotes(DatabaseAccess database, ArrayList notes) {
      ResultSet results = new ResultSet();
      try {
         database.insert(SqlStatements.selectAllNotesBasic(), results);
      } catch (SQLite.Exception e) {
         Application.log(Level.INFO, "Could not read global notes");
         return new ArrayList();
      }
      // Keeps the null result of the callers when neither project nor global notes exist.
      if (notes == null && results.GetRowCount() == 0)
         return null;
      if (notes == null)
         notes = new ArrayList();
      notes.addAll(parseNotes(results));
      return notes;
   }

   /**
    * Reads queries and domains once up front, so each note row is resolved in memory. Returns null
    * on null input or a failed read.
    */
   public static ArrayList GetAllUserNotes(
         ResultSet results, DatabaseAccess pDatabase) {
      if (results == null || pDatabase == null)
         return null;
      ArrayList alNotes = new ArrayList();
      int seID, dayJ, keyID, visID;
      QueryResultSet qrs = new QueryResultSet();
      DomainsResultSet domains = new DomainsResultSet();
      try {
         // A failed read of queries or domains gives null, not a partial list.
         ProjectStorage.readQueries(pDatabase, qrs);
         ProjectStorage.readDomains(pDatabase, domains);
      } catch (SQLite.Exception e) {
         AbstractApplication.log(Level.INFO, "Failed to get queries");
         return null;
      }
      // Row layout: 0 note id, 1 SE id, 2 Julian day, 3 keyword id, 4 domain id, 5 text, 6
      // visibility. A non-numeric id throws NumberFormatException.
      for (int i = 0; i < results.GetRowCount(); i++) {
         String[] row = (String[]) results.GetRows().get(i);
         visID = Integer.parseInt(row[0], 10);
         seID = Integer.parseInt(row[1], 10);
         dayJ = Integer.parseInt(row[2], 10);
         keyID = Integer.parseInt(row[3], 10);

         // now add new Note
         Query query = qrs.GetQuery(keyID);
         // The domain id is parsed with Integer.valueOf, so a non-numeric column throws
         // NumberFormatException.
         DomainValue domain = domains.GetDomainForId(Integer.valueOf(row[4]));
         String text = row[5];
         int visibility = Integer.parseInt(row[6], 10);
         Note note = new Note(visID, seID, query, dayJ, domain, text,
               visibility, 2, false);
         alNotes.add(note);
      }
      return alNotes;

   }

   /**
    * Global note rows have only four columns: id, SE id, text and visibility. They get no query,
    * no domain and day -2, and their last flag is set to true.
    */
   private static ArrayList parseNotes(ResultSet results) {
      if (results == null)
         return null;
      ArrayList alNotes = new ArrayList();
      int seID, visID, visibility;
      for (int i = 0; i < results.GetRowCount(); i++) {
         String[] row = (String[]) results.GetRows().get(i);
         visID = Integer.parseInt(row[0], 10);
         seID = Integer.parseInt(row[1], 10);

         String text = row[2];
         visibility = Integer.parseInt(row[3], 10);
         Note note = new Note(visID, seID, Note.VOID_QUERY, -2,

               Note.VOID_DOMAIN, text, visibility, 2,
               true);

         alNotes.add(note);
      }
      return alNotes;

   }

   /**
    * Returns null for a null database, a null or empty id set, a failed read, or when there are no
    * notes at all.
    */
   public ArrayList GetVisibilityNotes(
         DatabaseAccess pDatabase, Collection idSet) {
      if (pDatabase == null)
         return null;
      if (idSet == null || idSet.size() == 0)
         return null;
      // The list stays null until a row arrives, so that no notes and no global notes give null
      // instead of an empty list.
      ArrayList alNotes = null;
      ResultSet results = new ResultSet();
      int seID, dayJ, keyID, visID;
      QueryResultSet qrs = new QueryResultSet();
      DomainsResultSet domains = new DomainsResultSet();
      try {
         // Gets the notes from the db
         pDatabase
               .queryInto(SqlStatements.selectNotesForDomains(idSet), results);
         ProjectStorage.readQueries(pDatabase, qrs);
         // All three reads must succeed; any failure is logged and gives null.
         ProjectStorage.readDomains(pDatabase, domains);
      } catch (SQLite.Exception e) {
         AbstractApplication.log(Level.INFO,
               "Failed to get Visibility Notes " + e.getMessage()
                     + " for project " + getProjectName(),
               e);
         return null;
      }
      for (int i = 0; i < results.GetRowCount(); i++) {
         String[] row = (String[]) results.GetRows().get(i);
         visID = Integer.parseInt(row[0], 10);
         seID = Integer.parseInt(row[1], 10);
         dayJ = Integer.parseInt(row[2], 10);
         keyID = Integer.parseInt(row[3], 10);
         // now add new Note
         Query query = qrs.GetQuery(keyID);
         DomainValue domain = domains.GetDomainForId(Integer.valueOf(row[4]));
         String text = row[5];
         int visibility = Integer.parseInt(row[6], 10);
         Note note = new Note(visID, seID, query, dayJ, domain, text,
               visibility, 2, false);
         if (alNotes == null)// create the array list only when we have atleast
                             // one note
            alNotes = new ArrayList();
         alNotes.add(note);
      }

      // also load global notes
      alNotes = addGlobalNotes(pDatabase, alNotes);
      return alNotes;
   }

   /**
    * Never returns null once the query is built; a failed read gives an empty list.
    */
   public ArrayList GetCurrentRankNotes(
         DatabaseAccess pDatabase, int seId, int urlId) {
      ResultSet results = new ResultSet();
      ArrayList alNotes = new ArrayList();
      int visID, dayJ, keyID, visibility, currentSeId;
      QueryResultSet qrs = new QueryResultSet();
      DomainsResultSet domains = new DomainsResultSet();
      try {
         pDatabase.queryInto(
               SqlStatements.selectNotesForKeyAndSe(seId, urlId), results);
         ProjectStorage.readQueries(pDatabase, qrs);
         // Queries and domains are reread on each call.
         ProjectStorage.readDomains(pDatabase, domains);
      } catch (SQLite.Exception e) {
         AbstractApplication.log(Level.INFO,
               "Failed to get Current Rank Notes " + e.getMessage()
                     + " for project " + getProjectName(),
               e);
         // On a read failure the empty list is returned without the global notes.
         return alNotes;
      }
      for (int i = 0; i < results.GetRowCount(); i++) {
         String[] row = (String[]) results.GetRows().get(i);
         visID = Integer.parseInt(row[0], 10);
         currentSeId = Integer.parseInt(row[1], 10);
         dayJ = Integer.parseInt(row[2], 10);
         keyID = Integer.parseInt(row[3], 10);
         Query query = qrs.GetQuery(keyID);
         DomainValue domain = domains.GetDomainForId(Integer.valueOf(row[4]));
         String text = row[5];
         visibility = Integer.parseInt(row[6], 10);
         Note note = new Note(visID, currentSeId, query, dayJ, domain, text,
               visibility, 2, false);

         alNotes.add(note);
      }

      // also load global notes
      alNotes = addGlobalNotes(pDatabase, alNotes);
      return alNotes;
   }

   public ArrayList GetKeywordRankNotes(
         DatabaseAccess pDatabase, int seId, ArrayList domainIds) {
      ResultSet results = new ResultSet();
      ArrayList alNotes = new ArrayList();
      int visID, dayJ, keyID, visibility, currentSeId;

      QueryResultSet qrs = new QueryResultSet();
      DomainsResultSet domains = new DomainsResultSet();
      // The statement is built before the try block, so errors while building it are not caught
      // here.
      String listSites = SqlStatements.selectNotesForSeAndDomains(seId,
            domainIds);
      try {
         pDatabase.queryInto(listSites, results);
         ProjectStorage.readQueries(pDatabase, qrs);// refreshes the queries for
                                                    // this project
         ProjectStorage.readDomains(pDatabase, domains);
      } catch (SQLite.Exception e) {

         AbstractApplication.log(Level.INFO,
               "Failed to get Keyword Rank Notes " + e.getMessage()
                     + " for project " + getProjectName(),
               e);

         return alNotes;
      }
      for (int i = 0; i < results.GetRowCount(); i++) {
         String[] row = (String[]) results.GetRows().get(i);
         visID = Integer.parseInt(row[0], 10);
         currentSeId = Integer.parseInt(row[1], 10);
         dayJ = Integer.parseInt(row[2], 10);
         keyID = Integer.parseInt(row[3], 10);
         Query query = qrs.GetQuery(keyID);
         DomainValue domain = domains.GetDomainForId(Integer.valueOf(row[4]));
         String text = row[5];
         visibility = Integer.parseInt(row[6], 10);
         Note note = new Note(visID, currentSeId, query, dayJ, domain, text,
               visibility, 2, false);

         alNotes.add(note);
      }

      // also load global notes
      alNotes = addGlobalNotes(pDatabase, alNotes);
      return alNotes;

   }

   public ArrayList GetSERankNotes(
         DatabaseAccess pDatabase, int keywordID, ArrayList domainIds) {
      ResultSet results = new ResultSet();
      ArrayList alNotes = new ArrayList();
      int visID, dayJ, keyID, visibility, currentSeId;

      QueryResultSet qrs = new QueryResultSet();
      DomainsResultSet domains = new DomainsResultSet();
      // The statement is built before the try block, so errors while building it are not caught
      // here.
      String listSites = SqlStatements.selectNotesForKeyAndDomains(keywordID,
            domainIds);
      try {
         pDatabase.queryInto(listSites, results);
         ProjectStorage.readQueries(pDatabase, qrs);// refreshes the queries for
                                                    // this project
         ProjectStorage.readDomains(pDatabase, domains);
      } catch (SQLite.Exception e) {
         AbstractApplication.log(Level.INFO,
               "Failed to get SE Rank Notes " + e.getMessage() + " for project "
                     + getProjectName(),
               e);
         return alNotes;
      }
      for (int i = 0; i < results.GetRowCount(); i++) {
         String[] row = (String[]) results.GetRows().get(i);
         visID = Integer.parseInt(row[0], 10);
         currentSeId = Integer.parseInt(row[1], 10);
         dayJ = Integer.parseInt(row[2], 10);
         keyID = Integer.parseInt(row[3], 10);
         Query query = qrs.GetQuery(keyID);
         DomainValue domain = domains.GetDomainForId(Integer.valueOf(row[4]));
         String text = row[5];
         visibility = Integer.parseInt(row[6], 10);
         Note note = new Note(visID, currentSeId, query, dayJ, domain, text,
               visibility, 2, false);
         alNotes.add(note);
      }
      // also load global notes
      alNotes = addGlobalNotes(pDatabase, alNotes);
      return alNotes;
   }

   /**
    * Unlike the other note readers, the queries come from the caller's map rather than being
    * reread from the database.
    */
   public ArrayList GetCompetitionNotes(DatabaseAccess dbAccess,
         Vector keywordIDSet, HashMap queriesMap,
         Integer seID) {

      String sqlStatement = SqlStatements.selectNotesForSeAndKeys(keywordIDSet,
            seID);
      ResultSet results = new ResultSet();
      try {
         dbAccess.queryInto(sqlStatement, results);
      } catch (SQLite.Exception e) {
         // A failed query is only logged; the loop then sees no rows and the result holds only the
         // global notes.
         Application.log(Level.INFO, e.toString());
      }
      ArrayList alNotes = new ArrayList();
      String visID, dayJ, keyID, domainId;
      String[] row;
      int visid, visSeId, visKeyID;
      for (int i = 0; i < results.GetRowCount(); i++) {
         row = (String[]) results.GetRows().get(i);
         visID = row[0];
         visid = Integer.parseInt(visID);
         dayJ = row[2];

         visSeId = Integer.parseInt(row[1]);
         visKeyID = Integer.parseInt(row[3]);
         domainId = row[4];
         String text = row[5];
         int visibility = Integer.parseInt(row[6]);
         // visKeyID is boxed to Integer, so queriesMap must be keyed by Integer; an id missing
         // from the map gives a note with a null query.
         Note note = new Note(visid, visSeId,
               (Query) queriesMap.get(visKeyID), Integer.parseInt(dayJ),
               GetDomains(dbAccess).GetDomainForId(Integer.valueOf(domainId)),
               text, visibility, 2, false);
         alNotes.add(note);
      }
      alNotes = addGlobalNotes(dbAccess, alNotes);

      return alNotes;
   }

   /**
    * @param database
    *           DatabaseAccess
    * @param seId
    *           int
    * @param sekeyID
    *           int
    * @param day
    *           int
    * @return list of top sites cells
    */
   @SuppressWarnings("unchecked")
   public ArrayList GetTopSitesInTime(
         final DatabaseAccess database, final int seId, final int sekeyID,
         final int day) {
      return GetTopSitesInTime(database, seId, sekeyID, day, false);
   }

   /**
    * @param database
    *           DatabaseAccess
    * @param seId
    *           int
    * @param sekeyID
    *           int
    * @param day
    *           int
    * @param reset
    *           boolean, when set only the URLs are loaded
    * @return ArrayList
    */
   @SuppressWarnings("unchecked")
   public ArrayList GetTopSitesInTime(
         final DatabaseAccess database, final int seId, final int sekeyID,
         final int day, final boolean reset) {
      // Returns an empty list when the SE and keyword have no combined ids or nothing is stored
      // for the day. A later database or configuration error is logged, and the cells built so far
      // are returned.
      ArrayList topSitesUrls = new ArrayList();
      SEKeywordURLResultSet seKeywordUrlSet = GetStorage()
            .getTopSitesCombinedIDs(seId, sekeyID, database);
      // The combined ids select the top sites rows for the chosen day below.
      Collection ids = seKeywordUrlSet.GetKeys();
      if (ids == null || ids.size() == 0)
         return topSitesUrls;
      // find matching ones in the db

      int combinedId;
      ResultSet results = new ResultSet();
      try {
         ExecuteDateComparisonQuery(
               database,
               results,
               SqlStatements.selectTopSitesInTimeIds(ids, day),
               day, -1, true);
         int len = results.GetRowCount();
         if (len == 0)// no top sites yet saved for this se & date
            return topSitesUrls;

         CellData proxy = null;
         ArrayList urlIds = new ArrayList();
         for (int i = 0; i < len; i++) {
            String[] row = (String[]) results.GetRows().get(i);
            String top = row[0];
            String urlID = row[1];

            // A result of -1 marks a row that is not added.
            combinedId = GetStorage().getSEKeywordURLId(top, seKeywordUrlSet);

            int urlId = Integer.parseInt(urlID);
            // Rows whose top value maps to no combined id are skipped, so urlIds and topSitesUrls
            // keep the same cells.
            if (combinedId != -1) { // -1 => do not add
               proxy = new CellData(urlId, null, Integer.valueOf(combinedId));
               urlIds.add(proxy.mURLID);
               topSitesUrls.add(proxy);
            }
         }
         // load urls
         HashtableResultSet urls = GetStorage().getTopSitesURLsByID(urlIds,
               database);
         IntHashSet matchedSitesIDs;
         // When no URLs are loaded, the cells keep a null mURL and get no ranks or colors.
         if (urls != null) {
            matchedSitesIDs = new IntHashSet();
            for (Iterator it = topSitesUrls.iterator(); it.hasNext();) {
               proxy = (CellData) it.next();
               proxy.mURL = (String) urls.GetValue(proxy.mURLID.toString());
               // With reset, only the URL text is filled in; selection, ranks and colors are left
               // as they are.
               if (reset)
                  continue;
               proxy.SetSelected(false);
               proxy.SetGooglePageRank((GoogleRank) GetPageRank(proxy.mURL,
                     0, database, null));
               proxy.SetAlexaPageRank((AlexaRank) GetPageRank(proxy.mURL,
                     1, database, null));
               proxy.SetMozPageRank((MozRank) GetPageRank(proxy.mURL,
                     2, database, null));
               proxy.SetDomainMozRank((MozRank) GetPageRank(proxy.mURL,
                     3, database, null));
               matchedSitesIDs.add(this.GetURLID(proxy.mURL, database));
            }
            // The color pass needs the complete matchedSitesIDs set from the loop above, so it
            // runs only after every cell has been processed.
            if (!reset) {
               IntHashSetResultSet matchedSitesList = GetStorage()
                     .getProjectURLsForMatchedURL(matchedSitesIDs, database);
               // now add color info
               for (Iterator it = topSitesUrls.iterator(); it.hasNext();) {
                  proxy = (CellData) it.next();
                  proxy.SetURLColor(GetURLColor(proxy.mURL, matchedSitesList,
                        database));
                  proxy.SetDisplayString(GetURLDisplayString(
                        proxy.mURL, matchedSitesList, database));
                  proxy.SetMatchedPages(matchedSitesList);
               }
            }
         }
      } catch (SQLite.Exception e) {
         AbstractApplication.log(Level.INFO,
               "Failed to load top sites in time info ", e);
      } catch (ConfigurationException e) {
         AbstractApplication.log(Level.INFO,
               "Failed to load top sites in time info ", e);
      }
      return topSitesUrls;

   }

   public boolean DeleteProject() {
      return DeleteProject(true);
   }

   /**
    * Refuses without permission or while an update runs. When confirm is false the result is taken
    * as 0, the OK answer, so no dialog is shown.
    */
   public boolean DeleteProject(boolean confirm) {
      if (!AbstractApplication.HasRight(4)) {
         UserInterface.showNoRightsWarning();
         return false;
      }
      // Both the in-process flag and the separate running check must be clear.
      if (UpdateIsRunning() || checkUpdateRunning())
         return false;
      int result = confirm ? JOptionPane.showConfirmDialog(GetUIFrame(),
            LocalizedStrings.format(Application.getResourceBundle(), "prj.remove",
                  getProjectName()),
            LocalizedStrings.getString(Application.getResourceBundle(), "warning"),
            JOptionPane.OK_CANCEL_OPTION) : JOptionPane.OK_OPTION;
      if (result != JOptionPane.OK_OPTION)
         return false;
      // release databases
      caseStore.execute();
      storage.close();
      DeleteProjectStatus setprojectname = AbstractProject.checkProjectDeletable(getProjectName(), Application
            .GetApplicationStorage());
      // A null status counts as nothing removed. Removing either the database or the directory
      // counts as removed.
      boolean removedFiles = setprojectname == null
            ? false
            : setprojectname.IsProjectDbDeleted()
                  || setprojectname.IsProjectDirDeleted();
      // When nothing was removed, the stores are reopened and false is returned here.
      if (!removedFiles) {
         try {
            caseStore.switchDatabase(projectName);
         } catch (ConfigurationException e1) {
            AbstractApplication.log(Level.SEVERE,
                  LocalizedStrings.getString(Application.getResourceBundle(),
                        "error.db.cannot.reload"),
                  e1);
         }
         try {
            storage = ProjectStorage.getInstance(projectName, false, this);
         } catch (ConfigurationException e) {
            AbstractApplication.log(Level.SEVERE,
                  LocalizedStrings.getString(Application.getResourceBundle(),
                        "error.proj.db.cannot.reload"),
                  e);
         }
         return false;
      }

      // The project entry and folder are removed only after files were actually removed.
      Application.GetApplicationStorage().deleteProjectById(GetID());
      Application.GetApplicationStorage().deleteProject(getProjectName());

      // get a new active project
      ArrayList alProjects = Application
            .GetApplicationStorage().getAvailableProjectNames();
      // With no projects left, the new-project wizard is offered. If there is still none
      // afterwards, an error is shown and the application quits.
      if (alProjects.size() == 0) {
         if (userInterface != null)
            UserInterface.ShowNewProjectStepByStep();

         // The list is read again because the wizard may have created a project.
         if (Application.GetApplicationStorage().getAvailableProjectNames().size() == 0) {
            JOptionPane
                  .showMessageDialog(
                        GetUIFrame(),
                        LocalizedStrings
                              .format(Application.getResourceBundle(),
                                    "delete.noproject",
                                    setprojectname == null
                                          ? "remote " + getProjectName()
                                          : setprojectname
                                                .GetProjectDirectory()),
                        LocalizedStrings.getString(Application.getResourceBundle(),
                              "error"),
                        JOptionPane.ERROR_MESSAGE);
            if (userInterface != null)
               userInterface.QuitApplication();
         }
      } else {
         // Otherwise the first listed project becomes the active one.
         String currentProject = (String) alProjects.get(0);
         SetProjectName(currentProject, true);
      }
      return removedFiles;
   }

   @Override
   public void RemoveMonthlyData(ProjectDbApi dbApi, final int fromDay,
         final int toDay) {

      final ProjectUpdater adapter = new ProjectUpdater() {
         @Override
         public String getUpdaterName() {
            return "RemoveMonthlyDataAdapter";
         }
         @Override
         public void performUpdate() throws SQLite.Exception {
            // The four deletes run between begin and commit. If one throws, the commit below it is
            // not reached.
            execute("begin; ");
            execute(
                  SqlStatements.deleteRankDataBetween(fromDay, toDay));
            execute(SqlStatements.deleteTopSitesInTimeBetween(
                  fromDay, toDay));
            execute(SqlStatements
                  .deleteVisibilityInTimeBetween(fromDay, toDay));
            execute(SqlStatements
                  .deleteVisibilityInTimeForSeBetween(fromDay, toDay));
            execute("commit; ");
         }
      };
      updateDatabase(dbApi, null, adapter);
   }

   @Override
   public void DeleteDaysRange(int fromDay, int toDay) {
      // The removal runs through runUpdate, like the other adapters here.
      ProjectUpdater adapter = GetStorage()
            .createRemoveDaysAdapter(fromDay, toDay);
      // The storage creates the adapter; this method only runs it.
      updateDatabase(adapter);
   }

   /**
    * Removes the data between the given days; the top sites data too when
    * the interval reaches today.
    *
    * @param fromDay
    *           int
    * @param toDay
    *           int
    */
   @Override
   public void RemoveDataSelectedRange(int fromDay, int toDay) {
      Calendar currentDate = new GregorianCalendar();
      JulianDay todayJDay = new JulianDay(currentDate.getTime());
      // Compares Julian days. A range ending today or later also clears the top sites data,
      // through an adapter that takes no day range.
      boolean removesTopSitesData = toDay >= todayJDay.GetJulianDay();
      if (removesTopSitesData) {// remove top sites data

         ProjectUpdater adapter = GetStorage()
               .createDeleteTopSitesAdapter();
         updateDatabase(adapter);
      }
      // Runs after the top sites removal, for every range.
      deleteCurrentMonth(fromDay, toDay);

   }

   public void ResetProject() {
      // Both rights are required; lacking either one shows the no-permission message.
      if (!AbstractApplication.HasRight(5)
            || !AbstractApplication.HasRight(6))
         UserInterface.showNoRightsWarning();
      else {
         if (UpdateIsRunning())
            return;
         ProjectOperationFailed exception = getLastOperationFailure();
         // A reset is refused while the last failed operation reports connected clients.
         if (exception != null
               && exception.GetConnectedClientCount() > 0) {
            if (userInterface != null)
               JOptionPane
                     .showMessageDialog(
                           UserInterface.getMainFrame(),
                           LocalizedStrings
                                 .format(AbstractApplication.getResourceBundle(),
                                       "reset.failed.prj.in.use",
                                       exception
                                             .GetConnectedClientsInfo()),
                           LocalizedStrings.getString(
                                 AbstractApplication
                                       .getResourceBundle(),
                                 "error"),
                           JOptionPane.ERROR_MESSAGE);
            return;
         }
         final PleaseWait waitDialog = new PleaseWait(null,
               UserInterface.getMainFrame(),
               LocalizedStrings.getString(Application.getResourceBundle(),
                     "reg.send.wait"),
               false);
         // The reset runs on a separate thread, started before the wait dialog is shown.
         GroupThread resetProj = new GroupThread() {
            public void run() {
               try {
                  // An interruption of this 500 ms pause is ignored and the reset goes ahead.
                  Thread.sleep(500);
               } catch (InterruptedException e) {
                  // ignore
               }
               // The status and preferences are saved before the reset adapter runs.
               storage.savePreference("FullUpdateToday", "0");
               SavePrefs();
               ProjectUpdater adapter = GetStorage()
                     .createResetProjectAdapter();
               updateDatabase(adapter);
               // reset 'domains' list
               try {
                  // A failed domain reload is only logged; the remaining steps still run.
                  GetStorage().reloadDomains();
               } catch (RuntimeException e1) {
                  AbstractApplication.log(Level.INFO,
                        "Error reseting project " + getName(), e1);
               }
               // reset monthly data storage months
               resetCurrentMonth(true);

               clearSEKeyUpdates();
               // The dialog is closed on the Swing event thread, since this code runs on the reset
               // thread.
               SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                     waitDialog.close();
                  }
               });

               // Listeners are told that the whole interval from day 1 to today was removed.
               NotifyDateIntervalRemoved(1, (new JulianDay(new Date()))
                     .GetJulianDay());
            }
         };
         resetProj.start();
         waitDialog.showHidingParent();
      }
   }

    /**
     * Returns true only when the storage rename succeeds. A case-insensitive match with the
     * current name is refused with a warning. A match with another project needs the user's
     * confirmation.
     */
    public boolean RenameProject(String name, boolean asTemplate) {
        boolean allProjectsSuccess;
        if (projectName.equalsIgnoreCase(name)) {
            JOptionPane.showMessageDialog(GetUIFrame(), LocalizedStrings.getString(Application.getResourceBundle(), "identical.names"), LocalizedStrings.getString(Application.getResourceBundle(), "warning"), JOptionPane.WARNING_MESSAGE);
            return false;
        }
        ArrayList<String> allProjects = Application.GetApplicationStorage().getAvailableProjectNamesFiltered(true);
        Iterator<String> iter = allProjects.iterator();
        while (iter.hasNext()) {
            String projName = iter.next();
            if (name.equalsIgnoreCase(projName)) {
                if (JOptionPane.showConfirmDialog(GetUIFrame(), LocalizedStrings.format(Application.getResourceBundle(), "project.dialog.warning.text", name), LocalizedStrings.getString(Application.getResourceBundle(), "warning"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
                    return false;
            }
        }
        // The prompt may hand back a different name. In that case the method starts again with it,
        // so every check above runs again on the new name.
        String newName = promptValidProjectName(name);
        if (name != null && newName != null) {
            if (!newName.equalsIgnoreCase(name))
                return RenameProject(newName, asTemplate);
            ArrayList<AbstractReportTemplate> reportTemplates = null;
            ArrayList<AbstractReportTemplate> exportTemplates = null;
            ArrayList<TriggerReportTemplate> triggers = null;
            // Templates and triggers are read here, while the stores are still open, because both
            // stores are closed a few lines below.
            if (asTemplate) {
                reportTemplates = GetReportTemplates();
                exportTemplates = GetExportTemplates(Application.GetApplicationStorage(), this);
                triggers = GetTriggers();
            } else {
                updateProjectSchedulers(GetID(), name, Application.GetApplicationStorage());
            }
            // Preferences are saved and both stores closed before the storage rename runs.
            SavePrefs();
            caseStore.execute();
            storage.close();
            // The project info is taken under the old ID before renaming, so its ID can be carried
            // over to the record for the new name.
            ProjectInformation prjInfo = AbstractApplication.GetApplicationStorage().getProjects((DatabaseAccess) null).GetProjectInfo(projectId);
            RenameProjectStatus status = Application.GetApplicationStorage().renameProject(getProjectName(), newName, asTemplate);
            if (status != null && status.IsSuccess()) {
                if (!asTemplate) {
                    ProjectInformation projInfo = new ProjectInformation(newName, prjInfo);
                    projInfo.SetProjectId(prjInfo.GetProjectId());
                    AbstractApplication.GetApplicationStorage().updateProject(projInfo);
                }
                // The refreshed project list is what saveReports uses to look up the ID of the new
                // name.
                ProjectResultSet projects = Application.GetStorage().refreshProjects(null, true);
                SetProjectName(name, true);
                if (asTemplate)
                    saveReports(name, projects, reportTemplates, exportTemplates, triggers);
            } else {
                if (!asTemplate)
                    updateProjectSchedulers(GetID(), projectName, Application.GetApplicationStorage());
                String connectedHosts = status != null ? status.GetConnectedClientsInfo() : null;
                if (connectedHosts != null) {
                    JOptionPane.showMessageDialog(
                            GetUIFrame(),
                            LocalizedStrings.format(Application.getResourceBundle(), "rename.failed.prj.in.use", getProjectName(), connectedHosts),
                            LocalizedStrings.getString(Application.getResourceBundle(), "error"),
                            JOptionPane.ERROR_MESSAGE);
                } else if (status != null)
                    JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(), status.GetErrorMessage(), LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "warning"), JOptionPane.WARNING_MESSAGE);
                try {
                    caseStore.switchDatabase(projectName);
                } catch (ConfigurationException ex) {
                    AbstractApplication.log(Level.SEVERE, LocalizedStrings.getString(Application.getResourceBundle(), "error.db.cannot.reload"), ex);
                }
                try {
                    storage = ProjectStorage.getInstance(projectName, false, this);
                } catch (ConfigurationException ex) {
                    AbstractApplication.log(Level.SEVERE, LocalizedStrings.getString(Application.getResourceBundle(), "error.proj.db.cannot.reload"), ex);
                }
                return false;
            }
            allProjectsSuccess = true;
        } else
            return false;
        return allProjectsSuccess;
    }

    /**
     * Copies templates and triggers to the project named newName. Only entries whose templetized
     * flag is false are copied. Each ID is reset to -1 before saving. Every report and export
     * entry must be a ReportTemplate, or the cast throws.
     */
    private void saveReports(String newName, ProjectResultSet projectsList, ArrayList<AbstractReportTemplate> reportTemplates, ArrayList<AbstractReportTemplate> exportTemplates, ArrayList<TriggerReportTemplate> triggers) {
        int projectID = projectsList.GetIdForProjectName(newName);
        ArrayList<ReportTemplate> saveTemplates = new ArrayList<ReportTemplate>();
        if (reportTemplates != null)
            for (AbstractReportTemplate obj : reportTemplates)
                if (!obj.isTempletizedFlag()) {
                    obj.setId(-1);
                    obj.setTempletizedFlag(false);
                    saveTemplates.add((ReportTemplate) obj);
                }
        if (exportTemplates != null)
            for (AbstractReportTemplate obj : exportTemplates)
                if (!obj.isTempletizedFlag()) {
                    obj.setId(-1);
                    obj.setTempletizedFlag(false);
                    saveTemplates.add((ReportTemplate) obj);
                }
        if (triggers != null)
            for (TriggerReportTemplate trigger : triggers)
                if (!trigger.isTempletizedFlag()) {
                    trigger.setId(-1);
                    trigger.setTempletizedFlag(false);
                    saveTemplates.add(trigger);
                }
        Application.GetStorage().saveReportTemplates(projectID, saveTemplates);
    }

    /**
     * Runs the four range deletes inside one begin/commit block, so they are applied together.
     */
    private void deleteCurrentMonth(int fromDay, int toDay) {
        updateDatabase(new ProjectStorage.UpdateAdapter() {
            @Override
            public String getUpdaterName() {
                return "DeleteCurrentProjectMonthAdapter";
            }

            @Override
            public void performUpdate() throws SQLite.Exception {
                execute("begin; ");
                execute(SqlStatements.deleteRankDataBetween(fromDay, toDay));
                execute(SqlStatements.deleteTopSitesInTimeBetween(fromDay, toDay));
                execute(SqlStatements.deleteVisibilityInTimeBetween(fromDay, toDay));
                execute(SqlStatements.deleteVisibilityInTimeForSeBetween(fromDay, toDay));
                execute("commit; ");
            }
        });
    }

    /**
     * Clears all rank, top-site and visibility data in one begin/commit block. Only after the
     * update is queued does caseStore get released, and only when releaseStore is set.
     */
    private void resetCurrentMonth(boolean releaseStore) {
        updateDatabase(new ProjectUpdater() {
            @Override
            public String getUpdaterName() {
                return "ResetCurrentProjectMonthAdapter";
            }

            @Override
            public void performUpdate() throws SQLite.Exception {
                execute("begin; ");
                execute(SqlStatements.deleteAllRankData());
                execute(SqlStatements.deleteAllTopSitesInTime());
                execute(SqlStatements.deleteAllVisibilityInTime());
                execute(SqlStatements.deleteAllVisibilityInTimeForSe());
                execute("commit; ");
            }
        });
        if (releaseStore)
            caseStore.release();
    }

    /**
     * Returns -1 when there is no result set or no entry for the day. The lookup key uses -1 as
     * its third field.
     */
    private int getBestPosition(BestPosResultSet bestPositions, int seId, int urlId, int day) {
        if (bestPositions == null)
            return -1;
        BestPositionData bestPositionData = (BestPositionData) bestPositions.GetValue(new ProjectStorage.SEKeywordURL(seId, urlId, -1), day);
        return bestPositionData == null ? -1 : bestPositionData.GetBestPosition();
    }

    /**
     * Fills previous and best positions into data and adds data to result. Nothing is added when
     * data or result is null.
     */
    private void fillRankData(DatabaseAccess db, HashSet result, RankData data, BestPosResultSet bestPositions, final int showOnlyDataForPeriod, final HashtableResultSet previousPeriodPageSet, final ProjectStorage.SEKeywordUrlDay previousPeriodKey, final ProjectStorage.SEKeywordURL currentKey, final IntHashSetResultSet urlPages, boolean findURLPages, final IntHashSetResultSet domainPageURLs, DomainPageResultSet domainPages, DomainsResultSet domains, DoubleHashtableResultSet urls, boolean isDebug, SimpleSEKeywordURLResultSet seUrlKeywordIds) throws SQLite.Exception {
        if (data == null || result == null)
            return;
        String prevURL;
        if (findURLPages) {
            if (data.GetPosition() >= 0) {
                Color col = GetURLColor(data.GetURL(), urlPages, db);
                if (col == null)
                    return;
                data.SetURLColor(col);
                data.SetDisplayString(GetURLDisplayString(data.GetURL(), urlPages, db, domains, domainPages));
            }
        }
        // From here on, every path, including each early return, adds data to result in the
        // finally block.
        try {
            updateBestPositions(data, bestPositions, currentKey, urlPages, domainPageURLs, urls, db, -1, null);
            // A negative period stops after the best positions, with no previous-period
            // comparison.
            if (showOnlyDataForPeriod < 0)
                return;
            // A previous position of -2 leaves the previous-period lookup out.
            if (data.GetPrevPosition() == -2)
                return;
            SimpleRankData prev = null;
            ProjectStorage.SEKeywordUrlDay adjPeriodKey = null;
            boolean ranked = data.GetPosition() >= 0;
            Object prevPeriod = previousPeriodPageSet.GetValue(previousPeriodKey, data.GetURLID());
            // A URL ending in "/" with no entry falls back to its slash-less form. When the period
            // key names a URL, a copy of the key is rewritten to that URL ID, and the shared key
            // is left untouched.
            if (prevPeriod == null && data.GetURL().endsWith("/")) {
                int testUrlId = GetURLID(TextEscaper.withoutTrailingSlash(data.GetURL()), db);
                if (testUrlId != -1) {
                    if (previousPeriodKey.urlId == -1)
                        prevPeriod = previousPeriodPageSet.GetValue(previousPeriodKey, testUrlId);
                    else {
                        ProjectStorage.SEKeywordUrlDay tmpKey = new ProjectStorage.SEKeywordUrlDay(previousPeriodKey);
                        tmpKey.setUrlId(testUrlId);
                        prevPeriod = previousPeriodPageSet.GetValue(tmpKey, testUrlId);
                    }
                }
            }
            // Nothing recorded for this URL: gather the previous data of the other URLs on the same pages
            if (prevPeriod == null) {
                // Returns without a previous position when the URL has no matched pages.
                ArrayList prevPeriods = null;
                IntHashSet pageIds = urlPages.GetValues(data.GetURLID());
                if (pageIds == null || pageIds.size() == 0)
                    return;
                prevURL = null;
                int pageIdIds[] = pageIds.getKeys();
                int i = 0;
                do {
                    if (i >= pageIdIds.length)
                        break;
                    int pageId = pageIdIds[i];
                    DomainPage page = domainPages.GetPageForId(pageId);
                    if (page != null) {
                        IntHashSet pageURLIds = domainPageURLs.GetValues(page.GetId());
                        if (pageURLIds != null) {
                            int idsIds[] = pageURLIds.getKeys();
                            for (int j = 0; j < idsIds.length; j++) {
                                int testURLId = idsIds[j];
                                // One adjPeriodKey is reused across candidates. It only aliases
                                // previousPeriodKey when that key has no URL, and in that case it
                                // is never modified.
                                if (previousPeriodKey.urlId != -1) {
                                    if (adjPeriodKey == null)
                                        adjPeriodKey = new ProjectStorage.SEKeywordUrlDay(previousPeriodKey.isDay, previousPeriodKey.seId, previousPeriodKey.keywordId, testURLId);
                                    else {
                                        adjPeriodKey.isDay = previousPeriodKey.isDay;
                                        adjPeriodKey.seId = previousPeriodKey.seId;
                                        adjPeriodKey.keywordId = previousPeriodKey.keywordId;
                                        adjPeriodKey.urlId = testURLId;
                                    }
                                } else
                                    adjPeriodKey = previousPeriodKey;
                                Object candPeriod = previousPeriodPageSet.GetValue(adjPeriodKey, testURLId);
                                if (candPeriod != null) {
                                    // For ranked data outside debug, a candidate counts only if
                                    // its path without domain matches this URL's path, ignoring
                                    // case. An empty path on one side matches only when the other
                                    // side's path is in the project URL set.
                                    if (ranked && !isDebug) {
                                        FoundURL foundUrl = GetURL(urls, testURLId);
                                        if (foundUrl == null)
                                            continue;
                                        if (prevURL == null)
                                            prevURL = TextEscaper.withoutDomain(data.GetURL());
                                        String foundURLWoDom = foundUrl.GetURLWithoutDomain();
                                        if (prevURL.length() == 0) {
                                            if (foundURLWoDom.length() > 0 && !GetStorage().getIndexAliases().contains(foundURLWoDom))
                                                continue;
                                        } else if (foundURLWoDom.length() <= 0) {
                                            if (!GetStorage().getIndexAliases().contains(prevURL))
                                                continue;
                                        } else if (foundURLWoDom.compareToIgnoreCase(prevURL) != 0)
                                            continue;
                                    }
                                    if (prevPeriods == null)
                                        prevPeriods = new ArrayList();
                                    // Stored values are either one SimpleRankData or an ArrayList
                                    // of them, and both forms are merged into one list.
                                    if (candPeriod instanceof SimpleRankData)
                                        prevPeriods.add(candPeriod);
                                    else
                                        prevPeriods.addAll((ArrayList) candPeriod);
                                }
                            }

                        }
                    }
                    i++;
                } while (true);
                if (prevPeriods == null)
                    return;
                prevPeriod = prevPeriods;
            }
            // Picks the first candidate. A ranked (>= 0) candidate replaces an unranked one, and a
            // lower ranked position replaces a higher one. For example, positions -1, 7, 3 give 3.
            if (prevPeriod instanceof SimpleRankData)
                prev = (SimpleRankData) prevPeriod;
            else {
                Iterator candidates = ((ArrayList) prevPeriod).iterator();
                do {
                    if (!candidates.hasNext())
                        break;
                    SimpleRankData candidate = (SimpleRankData) candidates.next();
                    if (prev == null)
                        prev = candidate;
                    else if (prev.GetPosition() < 0) {
                        if (candidate != null && candidate.GetPosition() >= 0)
                            prev = candidate;
                    } else if (candidate != null && candidate.GetPosition() >= 0 && prev.GetPosition() > candidate.GetPosition())
                        prev = candidate;
                } while (true);
            }
            if (prev == null)
                return;
            data.SetPrevPosition(prev.GetPosition());
            // When the URL is unranked now but ranked before, data switches to the URL that
            // ranked, so the display shows where the rank came from.
            if (findURLPages && data.GetPosition() < 0 && prev.GetPosition() >= 0) {
                ProjectStorage.SEKeywordURL prevKey = (ProjectStorage.SEKeywordURL) seUrlKeywordIds.GetValue(prev.GetSEKeyURLId());
                if (prevKey != null && data.GetURLID() != prevKey.mURLID) {
                    FoundURL foundUrl = GetURL(urls, prevKey.mURLID);
                    prevURL = foundUrl != null ? foundUrl.GetURL() : null;
                    if (prevURL != null) {
                        data.SetURLID(prevKey.mURLID);
                        data.SetURL(prevURL);
                        data.SetDisplayString(GetURLDisplayString(prevURL, urlPages, db, domains, domainPages));
                    }
                }
            }
            // For unranked or debug data, best positions are merged again using the previous URL.
            // With a URL ID given, the best position can only improve.
            if ((!ranked || isDebug) && seUrlKeywordIds != null) {
                ProjectStorage.SEKeywordURL prevKey = (ProjectStorage.SEKeywordURL) seUrlKeywordIds.GetValue(prev.GetSEKeyURLId());
                if (prevKey != null) {
                    prevURL = GetURLText(urls, prevKey.mURLID);
                    if (prevKey.mURLID != -1 && prevURL != null)
                        updateBestPositions(data, bestPositions, currentKey, urlPages, domainPageURLs, urls, db, prevKey.mURLID, prevURL);
                }
            }
        } finally {
            result.add(data);
            if (data.GetPosition() >= 0 || data.GetURLID() != -1)
                data.SetMatchedPages(urlPages);
        }
    }

    /**
     * With urlID -1, the URL of data is used and its best position and date are overwritten. With
     * any other ID, urlText must be that URL's text, and the result is merged only when it beats
     * the current best.
     */
    private void updateBestPositions(RankData data, BestPosResultSet bestPositions, com.evdevel.awebrank.project.ProjectStorage.SEKeywordURL currentKey, IntHashSetResultSet urlPages, IntHashSetResultSet domainPageURLs, DoubleHashtableResultSet urls, DatabaseAccess db, int urlID, String urlText) {
        if (bestPositions == null || currentKey == null)
            return;
        int urlIdToLook = urlID == -1 ? data.GetURLID() : urlID;
        String urlToLook = urlText == null ? data.GetURL() : urlText;
        String sDomain = urlText == null ? data.GetDomain() : TextEscaper.domainOf(urlText);
        BestPositionData bestPositionData = (BestPositionData) bestPositions.GetValue(currentKey, urlIdToLook);
        if (bestPositionData == null)
            return;
        // Other URLs of the same pages may be this URL under a domain alias
        if (urlPages != null && domainPageURLs != null) {
            IntHashSet pageIdSet = urlPages.GetValues(urlIdToLook);
            if (pageIdSet != null) {
                String theOtherDomain = null;
                int pageIDs[] = pageIdSet.getKeys();
                for (int j = 0; j < pageIDs.length; j++) {
                    int pageId = pageIDs[j];
                    DomainPage page = GetStorage().getDomainPages(db).GetPageForId(pageId);
                    if (page != null) {
                        String pageDomain = page.GetDomain().GetDomain();
                        // Decides which alias rule applies: whether this URL is on the page's own
                        // domain or on one of the page's other domains.
                        boolean isMyDomain = sDomain.equals(pageDomain);
                        IntHashSet urlIds = domainPageURLs.GetValues(pageId);
                        if (urlIds != null) {
                            int ids[] = urlIds.getKeys();
                            for (int l = 0; l < ids.length; l++) {
                                int urlID2 = ids[l];
                                if (urlID2 == urlIdToLook)
                                    continue;
                                FoundURL url = (FoundURL) urls.GetValueReversed(urlID2);
                                if (url == null)
                                    continue;
                                String otherDomain = url.GetURLDomain();
                                // theOtherDomain is only ever sDomain, so candidates on this URL's
                                // own domain are skipped.
                                if (theOtherDomain == null)
                                    theOtherDomain = sDomain;
                                if (theOtherDomain.equals(otherDomain))
                                    continue;
                                ArrayList aliases = page.GetDomain().GetAliases();
                                if (aliases == null || aliases.size() == 0)
                                    continue;
                                String oURLText = url.GetURL();
                                // Aliases are applied as regular expressions. A "*" becomes ".*"
                                // and both URLs are normalized first. A pattern that does not
                                // compile is skipped through the empty catch.
                                if (isMyDomain) {
                                    for (Iterator aliasIter = aliases.iterator(); aliasIter.hasNext();) {
                                        String alias = (String) aliasIter.next();
                                        try {
                                            boolean containsWildCard = alias.indexOf('*') != -1;
                                            boolean theSame = false;
                                            if (!containsWildCard)
                                                theSame = oURLText.replaceAll(alias, pageDomain).equals(urlToLook);
                                            else
                                                theSame = TextEscaper.normalizeUrl(oURLText).replaceAll(alias.replace("*", ".*"), pageDomain).equals(TextEscaper.normalizeUrl(urlToLook));
                                            if (theSame) {
                                                BestPositionData bestPositionData1 = (BestPositionData) bestPositions.GetValue(currentKey, urlID2);
                                                if (bestPositionData1 == null)
                                                    continue;
                                                // The same rule is used in all three merges. A
                                                // ranked position replaces an unranked one, and a
                                                // smaller ranked position replaces a larger one. For
                                                // example, 12 against 5 keeps 5, and -1 against 9
                                                // keeps 9.
                                                if (bestPositionData.GetBestPosition() < 0) {
                                                    if (bestPositionData1.GetBestPosition() >= 0)
                                                        bestPositionData = bestPositionData1;
                                                } else if (bestPositionData1.GetBestPosition() >= 0 && bestPositionData.GetBestPosition() > bestPositionData1.GetBestPosition())
                                                    bestPositionData = bestPositionData1;
                                            }
                                        } catch (PatternSyntaxException ex) {
                                        }
                                    }

                                } else {
                                    for (Iterator aliasIter = aliases.iterator(); aliasIter.hasNext();) {
                                        String alias = (String) aliasIter.next();
                                        if (alias.equals(otherDomain))
                                            continue;
                                        boolean containsWildCard = alias.indexOf('*') != -1;
                                        boolean theSame = false;
                                        if (!containsWildCard) {
                                            theSame = oURLText.replaceAll(otherDomain, alias).equals(urlToLook);
                                        } else {
                                            // A wildcard alias needs equal hosts and equal paths.
                                            // After that, either domain only has to match the
                                            // alias pattern.
                                            if (!TextEscaper.hostOf(urlToLook).equals(TextEscaper.hostOf(oURLText)))
                                                continue;
                                            if (!TextEscaper.withoutDomain(urlToLook).equals(TextEscaper.withoutDomain(oURLText)))
                                                continue;
                                            String regex = alias.replace("*", ".*");
                                            theSame = theOtherDomain.matches(regex) || otherDomain.matches(regex);
                                        }
                                        if (theSame) {
                                            BestPositionData bestPositionData1 = (BestPositionData) bestPositions.GetValue(currentKey, urlID2);
                                            if (bestPositionData1 == null)
                                                continue;
                                            if (bestPositionData.GetBestPosition() < 0) {
                                                if (bestPositionData1.GetBestPosition() >= 0)
                                                    bestPositionData = bestPositionData1;
                                            } else if (bestPositionData1.GetBestPosition() >= 0 && bestPositionData.GetBestPosition() > bestPositionData1.GetBestPosition())
                                                bestPositionData = bestPositionData1;
                                        }
                                    }

                                    // Independent of any alias, the candidate also counts when
                                    // swapping its domain for the page domain yields this URL.
                                    if (oURLText.replaceAll(otherDomain, pageDomain).equals(urlToLook)) {
                                        BestPositionData bestPositionData1 = (BestPositionData) bestPositions.GetValue(currentKey, urlID2);
                                        if (bestPositionData1 == null)
                                            continue;
                                        if (bestPositionData.GetBestPosition() < 0) {
                                            if (bestPositionData1.GetBestPosition() >= 0)
                                                bestPositionData = bestPositionData1;
                                        } else if (bestPositionData1.GetBestPosition() >= 0 && bestPositionData.GetBestPosition() > bestPositionData1.GetBestPosition())
                                            bestPositionData = bestPositionData1;
                                    }
                                }
                            }

                        }
                    }
                }

            }
        }
        int bestPos = bestPositionData.GetBestPosition();
        int date = bestPositionData.GetDay();
        // For the URL of data itself, the slash-less variant wins when its best position is equal
        // or lower. For example, "/x/" and "/x" both at 4 take the date stored for "/x".
        if (urlID == -1) {
            String url = data.GetURL();
            BestPositionData s = null;
            if (url.endsWith("/")) {
                int noSlashURLID = GetURLID(TextEscaper.withoutTrailingSlash(url), db);
                if (noSlashURLID != -1)
                    s = (BestPositionData) bestPositions.GetValue(currentKey, noSlashURLID);
            }
            // An entry at -1 for the slash-less URL is ignored, and the URL's own best is used.
            if (s != null && s.GetBestPosition() != -1) {
                if (s.GetBestPosition() <= bestPositionData.GetBestPosition()) {
                    data.SetBest(s.GetBestPosition());
                    data.SetBestDate(s.GetDay());
                } else {
                    data.SetBest(bestPos);
                    data.SetBestDate(date);
                }
            } else {
                data.SetBest(bestPos);
                data.SetBestDate(date);
            }
        } else if (bestPos >= 0 && (data.GetBest() < 0 || data.GetBest() > bestPos)) {
            data.SetBest(bestPos);
            data.SetBestDate(date);
        }
    }

    /**
     * A null keyword set gives an empty list. The set's monitor is held while its IDs are
     * combined. This overload passes 2 where the keyword overloads pass 1.
     */
    public ArrayList GetSERankData(DatabaseDelegate database, int seID, AbstractList searchedKeywordsSet, int fromDay, int toDay) {
        ArrayList keywordIds = new ArrayList();
        if (searchedKeywordsSet == null)
            return keywordIds;
        SimpleSEKeywordURLResultSet seUrlKeywordIds = null;
        synchronized (searchedKeywordsSet) {
            seUrlKeywordIds = GetStorage().getCombinedIDs(seID, -1, searchedKeywordsSet, database);
        }
        return getRankDataForKeywords(database, seUrlKeywordIds, searchedKeywordsSet, seID, fromDay, toDay, Application.ShowOnlyBestInUIReports(), 2, null);
    }

    /**
     * The single keyword ID is passed as a one-entry list of its decimal text. For example, 42
     * becomes ["42"].
     */
    public ArrayList GetSERankData(DatabaseAccess db, ArrayList seIds, int seId, int keywordId, int fromDay, int toDay, boolean showOnlyBest) {
        ArrayList keywordIds = new ArrayList();
        keywordIds.add(Integer.valueOf(seId));
        SimpleSEKeywordURLResultSet seUrlKeywordIds = GetStorage().getSEURLKeywordIds(keywordIds, -1, keywordId, db);
        ArrayList searchedKeywordsSet = new ArrayList();
        searchedKeywordsSet.add(Integer.toString(keywordId));
        return getRankDataForKeywords(db, seUrlKeywordIds, searchedKeywordsSet, seId, fromDay, toDay, showOnlyBest, 2, seIds);
    }

    public ArrayList GetKeywordsRankData(ReportSection section, AbstractList searchedSearchEngines, int groupId, int pageId, int fromDay, int toDay, boolean showOnlyBest) {
        SimpleSEKeywordURLResultSet seUrlKeywordIds = GetStorage().getSEURLKeywordIdsForDelegate(searchedSearchEngines, groupId, pageId, section);
        ArrayList searchedPagesSet = new ArrayList();
        searchedPagesSet.add(Integer.toString(pageId));
        return getRankDataForKeywords(section, seUrlKeywordIds, searchedPagesSet, groupId, fromDay, toDay, showOnlyBest, 1, searchedSearchEngines);
    }

    public ArrayList GetKeywordsRankData(DatabaseDelegate database, int groupId, AbstractList searchedKeywordsSet, int fromDay, int toDay) {
        ArrayList ret = new ArrayList();
        if (searchedKeywordsSet == null)
            return ret;
        SimpleSEKeywordURLResultSet seUrlKeywordIds = null;
        synchronized (searchedKeywordsSet) {
            seUrlKeywordIds = GetStorage().getCombinedIDs(-1, groupId, searchedKeywordsSet, database);
        }
        // The searched names are turned into domain page IDs before the rank data is read.
        return getRankDataForKeywords(database, seUrlKeywordIds, GetStorage().getDomainPages(database).GetDomainPageIDsForNames(searchedKeywordsSet), groupId, fromDay, toDay, Application.ShowOnlyBestInUIReports(), 1, null);
    }
    /**
     * Best RankData for one id together with the storage key it was read under.
     */
    static class ProjectRankEntry {
        ProjectRankEntry(RankData _rankData, ProjectStorage.SEKeywordUrlDay _storageData) {
            rankData = _rankData;
            storageData = _storageData;
        }

        protected RankData rankData;

        protected ProjectStorage.SEKeywordUrlDay storageData;


}

    /**
     * Builds display rows for one parent id against several keywords or search engines.
     * selectionType 1 groups rows by keyword with parentId as the search engine, and 2 groups by
     * search engine with parentId as the keyword. Any failure is logged and whatever was gathered
     * up to that point is returned.
     */
    private ArrayList getRankDataForKeywords(DatabaseAccess db,
            SimpleSEKeywordURLResultSet keys, Collection projectURLs, int parentId,
            int dateId, int mode, boolean bestForKeyword,
            int selectionType, Collection ids) {
        ArrayList result = new ArrayList();
        HashSet resultSet = new HashSet();

        int[] keys_array = keys.GetKeysArray();

        IntHashTable projectUrlsTable = new IntHashTable();
        try {
            RankDataResultSet rrs = new RankDataResultSet(dateId, selectionType);
            fillRankDataFromArray(db, keys_array, rrs, mode, dateId);

            IntHashSet url_ids = new IntHashSet();
            HashtableResultSet destination = new HashtableResultSet(new int[] { 0, 1, 2 }, true, false);

            FoundURLsResultSet foundURLs = GetStorage().loadFoundURLs(db);
            ArrayList keywordlist = new ArrayList();
            keywordlist.add(Integer.valueOf(parentId));
            // ids1 filters by search engine and ids2 by keyword. That is why parentId goes in the
            // first list for selectionType 1 and in the second for 2, matching the argument order
            // of SEKeywordURL below.
            HashtableResultSet newrrs = buildRankResults(destination, rrs, db,
                    selectionType, url_ids, keys, dateId, foundURLs, mode,
                    projectURLs, selectionType == 1 ? keywordlist : ids,
                    selectionType == 2 ? keywordlist : ids, projectUrlsTable);

            // Must run after buildRankResults, because url_ids is filled as rank data is stored.
            IntHashSetResultSet matchedPages = GetStorage().getProjectURLsForMatchedURL(
                    url_ids, db);
            IntHashSetResultSet matchedProjectPages = GetStorage().getMatchedURLsForProjectURLs(
                    projectURLs, url_ids, db);

            BestPosResultSet bestPos = GetBestPosResults(keys_array, db);

            DomainPageResultSet drs = GetStorage().getDomainPages(db);
            DomainsResultSet domains = GetStorage().getDomains(db);

            HashMap bestRanksTable = null;
            if (bestForKeyword)
                bestRanksTable = new HashMap();

            // Only keys flagged as day entries are walked. The matching entries stored under the
            // non-day key are reached through the skud1 keys passed to fillRankData.
            for (ProjectStorage.SEKeywordUrlDay pp : (Set<ProjectStorage.SEKeywordUrlDay>) newrrs.GetKeys()) {
                if (!pp.isDay)
                    continue;

                int id = -1;
                int clusterId = -1;
                // For any selectionType other than 1 or 2, id and clusterId stay -1. In best-rank
                // mode every row then shares the key -1, so only one entry survives for the whole
                // result.
                switch (selectionType) {
                case 1: {
                    if (!IsKeywordActive(pp.keywordId, db))
                        continue;
                    id = pp.keywordId;
                    clusterId = pp.urlId;
                    break;
                }
                case 2: {
                    if (!IsSearchEngineActive(db, pp.seId))
                        continue;
                    id = pp.seId;
                    clusterId = pp.urlId;
                    break;
                }
                default: {
                    break;
                }
                }

                Collection cc = newrrs.GetValues(pp);
                if (cc != null) {
                    Iterator ccit = cc.iterator();
                    while (ccit.hasNext()) {
                        RankData rd = (RankData) ccit.next();

                        if (!bestForKeyword) {
                            ProjectStorage.SEKeywordURL skea = null;
                            ProjectStorage.SEKeywordUrlDay skud1 = null;
                            if (selectionType == 2) {
                                skud1 = new ProjectStorage.SEKeywordUrlDay(clusterId, false,
                                        id);
                                skea = new ProjectStorage.SEKeywordURL(id, parentId, -1);
                            } else {
                                skud1 = new ProjectStorage.SEKeywordUrlDay(clusterId, id,
                                        false);
                                skea = new ProjectStorage.SEKeywordURL(parentId, id, -1);
                            }
                            fillRankData(db, resultSet, rd, bestPos, mode,
                                    newrrs, skud1, skea, matchedPages, true,
                                    matchedProjectPages, drs, domains,
                                    foundURLs, bestForKeyword,
                                    keys);

                        } else {
                            int position = rd.GetPosition();
                            ProjectRankEntry prevObject = (ProjectRankEntry) bestRanksTable.get(id);
                            RankData bestRank = prevObject == null ? null
                                    : prevObject.rankData;

                            // Negative positions count as "not ranked". A stored negative is
                            // always replaced, and a new negative never replaces a stored
                            // non-negative. For example, with a stored position of 5, a new 3 wins
                            // and a new -1 is ignored. With a stored -1, any new entry wins.
                            if (bestRank == null
                                    || (bestRank.GetPosition() < 0 || (position < bestRank.GetPosition() && position >= 0))) {
                                bestRank = rd;

                                // the storage key is kept for the best position too
                                bestRanksTable.put(id, new ProjectRankEntry(
                                        bestRank, pp));
                            }
                        }
                    }
                }
            }
            // One row is emitted per id, holding only its best entry. The HashMap order does not
            // matter, since the rows pass through a HashSet.
            if (bestForKeyword)
                for (Iterator it = bestRanksTable.values().iterator(); it.hasNext();) {
                    ProjectRankEntry prevObject = (ProjectRankEntry) it.next();
                    ProjectStorage.SEKeywordUrlDay rdKey = prevObject.storageData;
                    int id = -1;
                    int clusterId = -1;
                    ProjectStorage.SEKeywordURL skea = null;
                    ProjectStorage.SEKeywordUrlDay skud1 = null;
                    switch (selectionType) {
                    case 1:
                        id = rdKey.keywordId;
                        clusterId = rdKey.urlId;
                        break;
                    case 2:
                        id = rdKey.seId;
                        clusterId = rdKey.urlId;
                        break;
                    default:
                        break;
                    }

                    RankData bestRank = prevObject.rankData;

                    if (selectionType == 2) {
                        skud1 = new ProjectStorage.SEKeywordUrlDay(clusterId, false, id);
                        skea = new ProjectStorage.SEKeywordURL(id, parentId, -1);
                    } else {
                        skud1 = new ProjectStorage.SEKeywordUrlDay(clusterId, id, false);
                        skea = new ProjectStorage.SEKeywordURL(parentId, id, -1);
                    }

                    fillRankData(db, resultSet, bestRank, bestPos, mode,
                            newrrs, skud1, skea, matchedPages, true,
                            matchedProjectPages, drs, domains, foundURLs,
                            bestForKeyword, keys);
                }
        } catch (Exception ex) {
            // Any failure is logged at INFO and the rows gathered so far are still returned.
            AbstractApplication.log(Level.INFO, ex.getMessage(), ex);
        }

        // Rows are collected in a HashSet, so equal rows appear once and the list order is not
        // defined.
        result.addAll(resultSet);
        return result;
    }

    /**
     * Rank rows for one search engine and keyword pair. mode is a second date id to compare
     * against, with -1 meaning none. isMatched loads matched pages, and withBestPos loads best
     * positions.
     */
    public ArrayList GetRankData(DatabaseAccess db, int pseKey, int pKey, ArrayList urlDomains, int dateId, int mode, boolean bestForKeyword, boolean isMatched, boolean withBestPos) {
        ArrayList result = new ArrayList();
        HashSet resultSet = new HashSet();

        // Returns early only when both ids are unusable: pseKey is not a registered sub-engine and
        // pKey is negative.
        if (!SearchEngineRegistry.getInstance().hasSubEngineId(pseKey) && pKey < 0) {
            return result;
        }

        SimpleSEKeywordURLResultSet keys = GetStorage().getCombinedIDs(pKey, pseKey, urlDomains, db);
        int[] keys_array = keys.GetKeysArray();
        IntHashTable projectUrlsTable = new IntHashTable();

        try {
            RankDataResultSet rrs = new RankDataResultSet(dateId, 0);
            fillRankDataFromArray(db, keys_array, rrs, mode, dateId);

            IntHashSet url_ids = new IntHashSet();
            HashtableResultSet destination = new HashtableResultSet(new int[] { 0, 1, 2 }, true, false);
            FoundURLsResultSet foundURLs = GetStorage().loadFoundURLs(db);
            ArrayList pseKeyList = new ArrayList();
            pseKeyList.add(Integer.valueOf(pseKey));
            ArrayList pKeyList = new ArrayList();
            pKeyList.add(Integer.valueOf(pKey));
            HashtableResultSet newrrs = buildRankResults(destination, rrs, db, 0, url_ids, keys, dateId, foundURLs, mode, urlDomains, pseKeyList, pKeyList, projectUrlsTable);

            IntHashSetResultSet matchedPages = null;
            IntHashSetResultSet matchedProjectPages = null;
            if (isMatched) {
                matchedPages = GetStorage().getProjectURLsForMatchedURL(url_ids, db);
            }

            // matchedProjectPages stays null unless mode > 0 or best positions were requested.
            // fillRankData then receives null.
            if (mode > 0 || withBestPos) {
                DomainPageResultSet drs = GetStorage().getDomainPages(db);
                Collection projectUrlIds = drs.GetDomainPageIDsForNames(urlDomains);
                matchedProjectPages = GetStorage().getMatchedURLsForProjectURLs(
                        projectUrlIds, url_ids, db);
            }

            // Day-flagged key used to read this pair's rows. The non-day key below is what
            // fillRankData gets.
            ProjectStorage.SEKeywordUrlDay rdKey = new ProjectStorage.SEKeywordUrlDay(true, pseKey, pKey);
            // key under which the results are stored
            ProjectStorage.SEKeywordUrlDay rdKey2 = new ProjectStorage.SEKeywordUrlDay(false, pseKey, pKey);
            Collection cc = newrrs.GetValues(rdKey);

            DomainPageResultSet drs = GetStorage().getDomainPages(db);
            DomainsResultSet domains = GetStorage().getDomains(db);

            HashMap bestRanksTable = null;
            if (bestForKeyword) {
                bestRanksTable = new HashMap();
            }

            // Nothing was stored for the pair, so an empty list is returned before best positions
            // are loaded.
            if (cc == null)
                return result;

            BestPosResultSet bestPos = null;
            if (withBestPos) {
                bestPos = GetBestPosResults(keys_array, db);
            }

            Collection domainPages = urlDomains;

            Iterator ccit = cc.iterator();
            while (ccit.hasNext()) {
                RankData rd = (RankData) ccit.next();
                if (!bestForKeyword) {
                    fillRankData(db, resultSet, rd, bestPos, mode, newrrs, rdKey2, new ProjectStorage.SEKeywordURL(pseKey, pKey, -1), matchedPages, isMatched, matchedProjectPages, drs, domains, foundURLs, bestForKeyword, keys);
                } else {
                    // Null entries are dropped. This runs again for every rank entry, on the list
                    // already filtered. If every entry was null, domainPages becomes null and the
                    // method returns below.
                    if (domainPages != null) {
                        Collection domainPages2=null;
                        Iterator itDomainPage=domainPages.iterator();
                        while(itDomainPage.hasNext())
                        {
                            DomainPage dm=(DomainPage)itDomainPage.next();
                            if(dm==null)continue;
                            if(domainPages2==null)
                                domainPages2=new ArrayList();
                            domainPages2.add(dm);
                        }
                        domainPages=domainPages2;
                    } else {
                        DomainPageResultSet drs2 = GetStorage().getDomainPages(db);
                        if(drs2!=null)
                            domainPages=drs2.GetDomainPages();
                    }
                    // In best-rank mode nothing has been added to resultSet yet, so this returns
                    // an empty list.
                    if (domainPages == null) {
                        result.addAll(resultSet);
                        return result;
                    }

                    boolean found = false;
                    Iterator domainPagesIt = domainPages.iterator();
                    // The search stops at the first project page that matches. A URL matching
                    // several pages counts only toward the first one the iteration reaches.
                    while (domainPagesIt.hasNext() && !found) {
                        DomainPage dp = (DomainPage) domainPagesIt.next();
                        if(dp==null)continue;
                        Integer idPage = dp.GetId();
                        found = AbstractRankTask.matchesPage(dp.GetDomainName(), GetStorage().getDomainAliases(db), GetStorage().getIndexAliases(), dp.GetPage(), rd.GetURL());
                        if (found) {
                            RankData bestRank = (RankData) bestRanksTable.get(idPage);
                            if (bestRank == null) {
                                bestRanksTable.put(idPage, rd);
                            } else {
                                // Positions are compared as plain ints here, with no special case
                                // for negatives. Because the test is strict, on equal positions
                                // the RankData seen first for the page is kept.
                                if (rd.GetPosition() < bestRank.GetPosition()) {
                                    bestRanksTable.put(idPage, rd);
                                }
                            }
                        }
                    }
                }
            }

            if (bestForKeyword) {
                Iterator it = bestRanksTable.values().iterator();
                while (it.hasNext()) {
                    RankData bestRank = (RankData) it.next();
                    fillRankData(db, resultSet, bestRank, bestPos, mode, newrrs, rdKey2, new ProjectStorage.SEKeywordURL(pseKey, pKey, -1), matchedPages, isMatched, matchedProjectPages, drs, domains, foundURLs, bestForKeyword, keys);
                }
            }
        } catch (SQLite.Exception ex) {
            // Database and configuration failures are logged, and the rows gathered so far are
            // returned.
            AbstractApplication.log(Level.INFO, ex.getMessage(), ex);
        } catch (ConfigurationException e) {
            AbstractApplication.log(Level.INFO, e.getMessage(), e);
        }

        result.addAll(resultSet);
        return result;
    }

    /**
     * Returns newrrs filled from rrs. Rows for dateId are keyed through seKeySets, and rows for
     * the date in mode through previousDateSets. A null rrs or an rrs without keys leaves newrrs
     * unchanged.
     */
    private HashtableResultSet buildRankResults(HashtableResultSet newrrs, RankDataResultSet rrs,
            DatabaseAccess db, int selectionType, IntHashSet url_ids, SimpleSEKeywordURLResultSet keys,
            int dateId, DoubleHashtableResultSet foundURLs, int mode, Collection projectURLs, Collection ids1,
            Collection ids2, IntHashTable projectUrlsTable) {
        if (rrs == null) {
            return newrrs;
        }

        HashSet previousDateSets = null;
        // mode -1 leaves previousDateSets null, so the second fillPageRankData pass returns at
        // once.
        if (mode != -1) {
            previousDateSets = GetStorage().getProjectReportIds(mode, ids1, ids2, db, projectUrlsTable);
        }
        HashSet seKeySets = GetStorage().getProjectReportIds(dateId, ids1, ids2, db, projectUrlsTable);
        QueryResultSet queries = GetQueries(db);

        // The page-rank caches exist only for non-overview selections under an enterprise or
        // server license. Otherwise null tables are passed on.
        boolean gatherPageRank = selectionType != 3
                && LicenseManager.isEnterpriseOrServer();

        HashMap gpr_table = null;
        HashMap apr_table = null;
        HashMap ompr_table = null;
        HashMap odmr_table = null;
        if (gatherPageRank) {
            gpr_table = new HashMap();
            apr_table = new HashMap();
            ompr_table = new HashMap();
            odmr_table = new HashMap();
        }

        Collection ks = rrs.GetKeys();
        if (ks == null) {
            return newrrs;
        }

        IntHashTable nmRankDataForUrlIds = null;
        IntHashTable urlsTable = new IntHashTable();

        HashMap seKeyToURLIdAll = new HashMap();
        HashMap seKeyToURLIdCurrent = new HashMap();
        for (Iterator it = ks.iterator(); it.hasNext();) {
            Integer k = (Integer) it.next();
            for (Iterator it2 = rrs.GetValues(k).iterator(); it2.hasNext();) {
                SimpleRankData srd = (SimpleRankData) (it2.next());
                // RankData entries are indexed by their SE/keyword/URL id, but only outside
                // overview mode (selectionType 3). Plain SimpleRankData entries are not indexed.
                boolean isNM = srd instanceof RankData;
                boolean isRankData = isNM && selectionType != 3;
                if (isRankData) {
                    if (nmRankDataForUrlIds == null) {
                        nmRankDataForUrlIds = new IntHashTable();
                    }
                    nmRankDataForUrlIds.put(((RankData) srd).GetSEKeyURLId(), srd);
                }
                // Entries rejected by collectRankData are left out of the SEKey maps and of
                // urlsTable.
                if (!fillRankData(newrrs, srd, db, selectionType, url_ids, keys,
                        queries, foundURLs, gpr_table, apr_table, ompr_table, odmr_table, k.intValue() == dateId, previousDateSets,projectUrlsTable)) {
                    continue;
                }

                // RankData entries record their found URL id under seKeyToURLIdAll. Other entries
                // are resolved through keys to their project URL id under seKeyToURLIdCurrent.
                if (isNM) {
                    RankData rd = (RankData) srd;
                    SEKey seKey = SEKey.get2(rd.GetSEId(), rd.GetKeyId(), projectUrlsTable);
                    IntHashSet urlIds = (IntHashSet) seKeyToURLIdAll.get(seKey);
                    if (urlIds == null) {
                        urlIds = new IntHashSet();
                        seKeyToURLIdAll.put(seKey, urlIds);
                    }
                    urlIds.add(rd.GetURLID());
                } else {
                    // Every non-RankData entry's SE/keyword/URL id is expected to be present in
                    // keys.
                    ProjectStorage.SEKeywordURL skea = (ProjectStorage.SEKeywordURL) keys.GetValue(srd.GetSEKeyURLId());
                    SEKey seKey = SEKey.get2(skea.mSEID, skea.mKeywordID, projectUrlsTable);
                    IntHashSet urlIds = (IntHashSet) seKeyToURLIdCurrent.get(seKey);
                    if (urlIds == null) {
                        urlIds = new IntHashSet();
                        seKeyToURLIdCurrent.put(seKey, urlIds);
                    }
                    urlIds.add(skea.mURLID);
                }

                if (isRankData) {
                    ArrayList rdList = (ArrayList) urlsTable.get(((RankData) srd).GetURLID());
                    if (rdList == null) {
                        rdList = new ArrayList();
                        urlsTable.put(((RankData) srd).GetURLID(), rdList);
                    }
                    rdList.add(srd);
                }
            }
        }
        // A null projectURLs means every project domain page is used.
        if (projectURLs == null) {
            projectURLs = GetStorage().getDomainPages(db).GetDomainPages();
        }
        IntHashSet projectURLs_resolved = new IntHashSet();
        HashMap projectDomains = new HashMap();
        collectDomainPages(projectURLs_resolved, projectDomains, projectURLs, db);

        // First pass for dateId. Pages get full rank objects.
        fillPageRankData(selectionType, url_ids, projectURLs_resolved,
                newrrs, seKeyToURLIdAll, db, true, gpr_table, apr_table,
                ompr_table, odmr_table, seKeySets, queries, projectDomains,
                urlsTable, foundURLs, null,dateId);
        // Second pass for the date held in mode. Pages get not-ranked entries.
        fillPageRankData(selectionType, url_ids, projectURLs_resolved,
                newrrs, seKeyToURLIdCurrent, db, false, gpr_table, apr_table,
                ompr_table, odmr_table, previousDateSets, queries,
                projectDomains, urlsTable, foundURLs,null,mode);

        // Runs after both passes, so urlsTable also holds the entries fillPageRankData added.
        attachRankTexts(dateId, nmRankDataForUrlIds, urlsTable, db);
        return newrrs;
    }

    /**
     * Resolves projectURLs into page ids and a domain-to-pages map. Elements may be DomainPage,
     * Integer, or anything whose text parses as an int. Unknown ids and pages without a domain are
     * skipped.
     */
    private void collectDomainPages (IntHashSet projectURLs_resolved,
            HashMap projectDomains,
            Collection projectURLs,
            DatabaseAccess db){

        if(projectURLs==null)return;

        Iterator it=projectURLs.iterator();
        while(it.hasNext())
        {
            Object element=it.next();
            DomainPage page=null;
            if(element instanceof DomainPage)
                page=(DomainPage)element;
            else if(element instanceof Integer)
            {
                page=GetStorage().getDomainPages(db).GetPageForId((Integer)element);
            }
            else {
                // A non-numeric element throws NumberFormatException here.
                int pageId=Integer.parseInt(element.toString());
                page=GetStorage().getDomainPages(db).GetPageForId(pageId);
            }

            if(page==null)continue;

            DomainValue domain=page.GetDomain();
            if(domain==null)continue;
            HashSet pages=(HashSet)projectDomains.get(domain);
            if(pages==null){
                pages=new HashSet();
                projectDomains.put(domain,pages);
            }
            // An empty page string marks a domain-only entry.
            if(page.GetPage().equals(""))
            {
                // a domain-only entry stands for all pages of the domain
                ArrayList domainPages=domain.GetPages();
                if(domainPages!=null){
                    Iterator it2=domainPages.iterator();
                    while(it2.hasNext())
                    {
                        DomainPage dp=(DomainPage)it2.next();

                        projectURLs_resolved.add(dp.GetId());
                        pages.add(dp);
                    }
                }
            }
            else {
                projectURLs_resolved.add(page.GetId());
                pages.add(page);
            }
        }
    }
    /**
     * Adds an entry for every project page not already matched for each SE/keyword pair in
     * seKeySets. A null seKeySets adds nothing.
     */
    private void fillPageRankData(int selectionType, IntHashSet url_ids,
            IntHashSet projectURLs_resolved, HashtableResultSet newrrs,
            HashMap seKeyToURLIdAll, DatabaseAccess db, boolean resolveMatched,
            HashMap gpr_table, HashMap apr_table, HashMap ompr_table,
            HashMap odmr_table, HashSet seKeySets, QueryResultSet queries,
            HashMap projectDomains, IntHashTable urlsTable,
            DoubleHashtableResultSet foundURLs,HashtableResultSet domainResults,int dateId) {
         if(seKeySets==null)
            return;
         for(Iterator resIT=seKeySets.iterator();resIT.hasNext();){
            SEKey seKey = (SEKey)resIT.next();
            // Null when either set is null. In that case no page is skipped as already matched.
            IntHashSet pprojectURLs2 = getMatchedProjectURLs(projectURLs_resolved, (IntHashSet) seKeyToURLIdAll.get(seKey), db);

            Iterator it=projectDomains.entrySet().iterator();
            while (it.hasNext()) {

                // used to take only one root page if domain only or
                // domain/
                // -> e.g. google.com, google.com/
                boolean rootAlreadyRetrieved = false;
                boolean rootSlashAlreadyRetrieved = false;
                Map.Entry entry = (Map.Entry) it.next();
                HashSet dps = (HashSet)entry.getValue();

                if (dps != null) {
                    Iterator it2 = dps.iterator();

                    while (it2.hasNext()) {
                        DomainPage dp = (DomainPage) it2.next();
                        // pages already matched for this pair are skipped
                        if (pprojectURLs2 != null && pprojectURLs2.contains(dp.GetId())) {
                            continue;
                        }

                        // Whichever root form the HashSet yields first is kept, and the other is
                        // skipped for this domain. The flags reset for each domain.
                        if (dp.GetPage().length() == 0) {
                            if (rootSlashAlreadyRetrieved)
                                continue;

                            rootAlreadyRetrieved = true;
                        } else if (dp.GetPage().equals("/")) {
                            if (rootAlreadyRetrieved)
                                continue;
                            rootSlashAlreadyRetrieved = true;
                        }

                        String url = dp.toURL();
                        FoundURL furl = GetURL(foundURLs, url);
                        // -1 marks a page URL that is not among the found URLs.
                        int urlId = (furl == null ? -1 : furl.GetID());

                        SimpleRankData srd = null;
                        RankData srd2 = null;
                        Query query = null;
                        if (resolveMatched) {
                            if (selectionType == 3) {
                                srd = new OverviewRankData(-1, -1, -1);
                                ((OverviewRankData) srd).SetURL(url);
                            } else {
                                srd2 = new RankData(url, true, urlId, null);
                                srd2.SetDisplayString(url);
                                srd2.SetURLColor(dp.GetColor());

                                if (urlId == -1) {
                                    // url not found in the database
                                    srd2.SetGooglePageRank(dp.GetGooglePageRank());
                                    srd2.SetMozPageRank(dp.GetMozPageRank());
                                    // Maps the -1 URL id to this page and, when the domain has
                                    // one, to its all-pages id.
                                    IntHashSetResultSet rr2 = new IntHashSetResultSet(0, 1);
                                    rr2.PutKeyValue(urlId, dp.GetId());
                                    int dpId = dp.GetDomain().GetAllPagesID();
                                    if (dpId != -1)
                                        rr2.PutKeyValue(urlId, dpId);
                                    srd2.SetMatchedPages(rr2);
                                }
                                srd = srd2;
                            }
                            ((OverviewRankData) srd).SetDomain(
                                    furl == null ? TextEscaper.getDomain(url) : furl.GetURLDomain());
                            srd.SetURLID(urlId);
                            ((OverviewRankData) srd).SetSEId(seKey.seId);
                            query = queries.GetQuery(seKey.keyId);

                            ((OverviewRankData) srd).AttachQuery(query);

                            // Only for selectionType values other than 1, 2 and 3, under the
                            // license check. Google and Moz page ranks need a found URL. Alexa and
                            // domain Moz ranks are always fetched.
                            if (isPageRankEnabled(selectionType)) {
                                if (urlId != -1) {// if retrieved, the url will
                                                  // hold the pageranks
                                    ((RankData) srd).SetGooglePageRank((GoogleRank) GetPageRank(url,
                                            0, db, gpr_table));
                                    ((RankData) srd).SetMozPageRank((MozRank) GetPageRank(url,
                                            2, db, ompr_table));
                                }

                                ((RankData) srd).SetAlexaPageRank((AlexaRank) GetPageRank(url,
                                        1, db, apr_table));
                                ((RankData) srd).SetDomainMozRank((MozRank) GetPageRank(url,
                                        3, db, odmr_table));
                            }

                            // rank data is also collected per URL id
                            if (urlsTable != null
                                    && srd instanceof RankData
                                    && selectionType != 3) {
                                // All pages with no found URL share the list under key -1.
                                ArrayList rdList = (ArrayList) urlsTable.get(((RankData) srd)
                                        .GetURLID());
                                if (rdList == null) {
                                    rdList = new ArrayList();
                                    urlsTable.put(((RankData) srd).GetURLID(), rdList);
                                }
                                rdList.add(srd);
                            }
                        } else {
                            // pages that are not resolved get a not-ranked entry
                            srd = SimpleRankData.GetNotRankedSimpleRankData();
                        }

                        // Only filled when a domain result set is passed in. Both calls here pass
                        // null.
                        if (domainResults != null) {
                            domainResults.PutKeyValue(Integer.valueOf(dateId), srd,true);
                        }
                        // In the unresolved pass, query stays null.
                        putRankData(srd, selectionType, seKey.seId,
                                seKey.keyId, urlId, url_ids, newrrs,
                                resolveMatched, query);
                    }
                }
            }
        }
    }

    /**
     * False for keyword, search engine and overview selections (1, 2 and 3), whatever the license.
     */
    private boolean isPageRankEnabled(int selectionType) {
        return selectionType != 3
                && selectionType != 1
                && selectionType != 2
                && LicenseManager.isEnterpriseOrServer();
    }

    /**
     * Stores rd under a key shaped by selectionType. 1 uses URL and keyword, 2 uses URL and search
     * engine, 4 uses a competition entry with search engine and keyword, and all others use search
     * engine and keyword. ranked sets the key's day flag.
     */
    private void putRankData(SimpleRankData rd, int selectionType, int seId2, int keyId2,
            int urlId2, IntHashSet url_ids, HashtableResultSet newrrs,
            boolean ranked, Query query) {
        ProjectStorage.SEKeywordUrlDay skud = null;
        switch (selectionType) {
        case 1: {
            skud = new ProjectStorage.SEKeywordUrlDay(urlId2, keyId2, ranked);
            break;
        }
        case 2: {
            skud = new ProjectStorage.SEKeywordUrlDay(urlId2, ranked, seId2);
            break;
        }
        case 4: {
            skud = new ProjectStorage.CompetitionEntry(ranked, seId2, keyId2);
            // The query is attached only when rd is a RankData.
            if (rd instanceof RankData) {
                (((ProjectStorage.CompetitionEntry) skud).query) = query;
            }
            break;
        }
        default: {
            skud = new ProjectStorage.SEKeywordUrlDay(ranked, seId2, keyId2);
            break;
        }
        }
        // With url_ids given, rd is stored one level deeper under its URL id, and that id is
        // recorded for the later matched-page lookups.
        if (url_ids != null) {
            newrrs.PutKeyValue(skud, Integer.valueOf(urlId2), rd, true);
            url_ids.add(urlId2);
        } else
            newrrs.PutKeyValue(skud, rd, true);
    }

    /**
     * domainPageURLIds is only checked for null; the lookup itself uses urlIds alone.
     */
    private IntHashSet getMatchedProjectURLs(IntHashSet domainPageURLIds, IntHashSet urlIds, DatabaseAccess db) {
        return domainPageURLIds == null || urlIds == null ? null
                : GetProjectURLsForMatchedURL(urlIds, db);
    }

	/**
	 * Attaches search engine titles and descriptions, and page title tags and meta descriptions, to the rank data.
	 */
	private void attachRankTexts( int type, IntHashTable pageRanks, IntHashTable pageTitles, DatabaseAccess db )
	{
		if( pageRanks != null )
		{

			IntHashTable pageTitleIDsAndDescriptionIDs = null;
			pageTitleIDsAndDescriptionIDs = GetStorage().getRankDataTitleDescriptions( pageRanks.keySetInt(), type, db );

			if( pageTitleIDsAndDescriptionIDs != null )
			{
				// Ranks with no stored title and description ids keep their current text; index 0
				// holds the title id and index 1 the description id.
				for( int rID : pageRanks.keySetInt() )
				{
					RankData rankData = (RankData)pageRanks.get( rID );

					int[] titlesAndDescIDs = (int[])pageTitleIDsAndDescriptionIDs.get( rID );
					if (titlesAndDescIDs == null) {
						continue;
					}
					
					// set title id 
					rankData.SetSEURLTitleID( titlesAndDescIDs[0] );
					rankData.SetSEURLDescriptionID( titlesAndDescIDs[1] );
					
					rankData.SetSEURLTitle( GetStorage().getURLTitleById( titlesAndDescIDs[0], db ) );
					rankData.SetSEURLDescription( GetStorage().getURLTitleByUrlId( titlesAndDescIDs[1], db ) );
				}
			}
		}

		// An empty table is skipped, so no storage lookup is made for it.
		if( pageTitles != null && pageTitles.size() > 0 )
		{
			IntHashTable pageTitleTagAndUrlID = null;
			pageTitleTagAndUrlID = GetStorage().getURLTitleDescriptions( pageTitles.keySetInt(), type, db );

			if( pageTitleTagAndUrlID != null )
			{
				for( int pageKey : pageTitles.keySetInt() )
				{
					// Each page key maps to a list of rank data that all receive the same title
					// tag and meta description.
					ArrayList allKeywords = (ArrayList)pageTitles.get( pageKey );
					if( allKeywords != null )
					{
						for( Iterator i = allKeywords.iterator() ; i.hasNext() ; )
						{
							RankData rankData = (RankData)i.next();
							int[] titleTagAndUrlID = (int[])pageTitleTagAndUrlID.get( pageKey );
							if( titleTagAndUrlID != null )
							{
								rankData.SetURLTitleTagID( titleTagAndUrlID[0] );
								rankData.SetURLMetaDescriptionID( titleTagAndUrlID[1] );

								rankData.SetURLTitleTag( GetStorage().getURLTitleById( titleTagAndUrlID[0], db ) );
								rankData.SetURLMetaDescription( GetStorage().getURLTitleByUrlId( titleTagAndUrlID[1], db ) );
							}
						}
					}
				}
			}

		}
	}
	
	protected boolean fillRankData( HashtableResultSet rankDataForURLs, SimpleRankData rankData, DatabaseAccess db, int type,  IntHashSet matchedURLIDs,
			SimpleSEKeywordURLResultSet simpleCombinedIds, QueryResultSet queryResults, DoubleHashtableResultSet foundURLsSet, 
			HashMap pageRankCache, HashMap alexaRankCache , HashMap mozRankCache ,HashMap domainMozRankCache , boolean withAttachedQuery,HashSet missingComboIds, IntHashTable comboIdsToDistinct 
)
	{
	// Returns false without touching the result hash when the combination id is unknown, its
	// search engine is not registered, the overview URL is empty or its query is missing.
	ProjectStorage.SEKeywordURL keyword = (ProjectStorage.SEKeywordURL)simpleCombinedIds.GetValue( rankData.GetSEKeyURLId() );

	if( keyword == null )
	{
		return false;
	}

	int seid = keyword.mSEID;
	if( !SearchEngineRegistry.getInstance().hasSubEngineId( seid ) )
		return false;

	int urlid = keyword.mURLID;
	int qid = keyword.mKeywordID;

	boolean insertOverview = rankData instanceof OverviewRankData;
	boolean insertRank = rankData instanceof RankData;
	
	// A search engine and keyword pair listed as missing gets a previous position of -1, whatever
	// was stored for it.
	if(withAttachedQuery && missingComboIds != null && missingComboIds.contains( SEKey.get2( seid, qid,comboIdsToDistinct ) ) )
	{
		if( insertRank )
			((RankData)rankData).SetPrevPosition( -1 );
		else
			((OverviewRankData)rankData).SetPrevPosition( -1 );

	}
	

	Query q = null;

	// Only overview rank data carries a URL, domain and query; other rank data skips straight to
	// insertion.
	if( insertOverview )
	{
		// attach page rank data
		
		FoundURL urlObject = GetURL( foundURLsSet, urlid );
		String url = urlObject == null ? null : urlObject.GetURL();
		if( url == null || url.length() == 0 )
		{
			return false;
		}
		((OverviewRankData)rankData).SetDomain( urlObject.GetURLDomain() );
		((OverviewRankData)rankData).SetURL( url );
		((OverviewRankData)rankData).SetURLID( urlid );
		((OverviewRankData)rankData).SetSEId( seid );

		q = queryResults.GetQuery( qid );
		if( q == null )
			return false;
		
		( (OverviewRankData)rankData ).AttachQuery( q );
		

		// populate page ranks if needed
		if( isPageRankEnabled( type ) )
		{
			( (RankData)rankData ).SetGooglePageRank( (GoogleRank)GetPageRank( url, 0, db, pageRankCache ) );
			( (RankData)rankData ).SetAlexaPageRank( (AlexaRank)GetPageRank( url, 1, db, alexaRankCache ) );
			( (RankData)rankData ).SetMozPageRank( (MozRank)GetPageRank( url, 2, db, mozRankCache ) );
			( (RankData)rankData ).SetDomainMozRank( (MozRank)GetPageRank( url, 3, db, domainMozRankCache ) );
		}
		
		/**
		 * attach title and title description
		 */
		if( type != 3 && ( (RankData)rankData ).GetPosition() >= 0 )
		{
			// An id of -1 means no stored text, so no lookup is made.
			if( ( (RankData)rankData ).GetSEURLTitleID() != -1 )
			{

				String title = GetStorage().getURLTitleById( ( (RankData)rankData ).GetSEURLTitleID(), db );
				( (RankData)rankData ).SetSEURLTitle( title );
			}

			if( ( (RankData)rankData ).GetSEURLDescriptionID() != -1 )
			{
				String description = GetStorage().getURLTitleByUrlId( ( (RankData)rankData ).GetSEURLDescriptionID(), db );
				( (RankData)rankData ).SetSEURLDescription( description );
			}
		}
		
	}

	// The query is attached only for overview data; for other rank data it is passed as null.
	putRankData( rankData, type, seid, qid, urlid, matchedURLIDs, rankDataForURLs, withAttachedQuery, q );

	return true;
}

	
	public ArrayList GetTopSites( final int startDate, final int endDate,DatabaseAccess db )
	{
		ArrayList<CellData> cData = new ArrayList<CellData>();
		final ResultSet results = new ResultSet();
		try
		{
			// With no connection given, the query runs through the project's own database access.
			if( db != null )
			{
				db.queryInto( SqlStatements.selectTopSitesWithUrls( startDate, endDate ) , results );
			}
			else
			{
			 readDatabases( new ProjectDataAccess()
				{

					@Override
					public String getTitle()
					{
						return "ExecuteDateComparisonQuery";
					}
	
					@Override
					public void execute() throws SQLite.Exception
					{
						queryInto( SqlStatements.selectTopSitesWithUrls( startDate, endDate ), results );
					}
				} );
			}
			int count = results.GetRowCount();

			if( count == 0 )
				return cData;
			IntHashSet matchedURLIdSet = new IntHashSet();
			for( int i = 0; i < count; i++ )
			{
				String[] values = (String[])results.GetRows().get( i );
				// Column 0 holds the URL and column 1 its position.
				String u = values[ 0 ];
				Integer pos = Integer.valueOf( values[ 1 ] );

				final CellData cd = new CellData( i, u, pos );
				cData.add( cd );
				cd.SetSelected( false );

				// No cache is passed, so every row looks its ranks up again; indexes 0 to 3 select
				// Google, Alexa, Moz and domain Moz ranks, matching the casts.
				cd.SetGooglePageRank( (GoogleRank)GetPageRank( cd.mURL, 0, db, null ) );
				cd.SetAlexaPageRank( (AlexaRank)GetPageRank( cd.mURL, 1, db, null ) );
				cd.SetMozPageRank( (MozRank)GetPageRank( cd.mURL, 2, db, null ) );
				cd.SetDomainMozRank( (MozRank)GetPageRank( cd.mURL, 3, db, null ) );

				int matchingURLId = GetURLID( cd.mURL, db );
				matchedURLIdSet.add( matchingURLId );

			}

			// All matched URL ids must be gathered before this single lookup, which is why colors
			// and display strings are set in a second loop.
			IntHashSetResultSet matchedPagesResultSet = GetStorage().getProjectURLsForMatchedURL( matchedURLIdSet, db );

			for( Iterator i = cData.iterator() ; i.hasNext() ; )
			{
				CellData cd = (CellData)i.next();

				cd.SetURLColor( GetURLColor( cd.mURL, matchedPagesResultSet, db ) );
				cd.SetDisplayString( GetURLDisplayString( cd.mURL, matchedPagesResultSet , db) );
				cd.SetMatchedPages( matchedPagesResultSet );
			}
		}
		catch( SQLite.Exception exc )
		{
			AbstractApplication.log( Level.INFO, "Failed to retrieve top sites info ", exc );
		}
		return cData;
	}
	
		
	public HashMap GetRankData( DatabaseAccess db, int appId, final int positionCount, int sortType, boolean sortOnKeywords )
	{
       // Ask app if we are restricting to only show best position for a su domain on the top of its domain hirarchy. 
		boolean showOnlyBest = Application.ShowOnlyBestInUIReports();
		
		HashMap resultHM = new HashMap();
		

		try
		{
			ArrayList appIds = new ArrayList();
			appIds.add( Integer.valueOf( appId ) );
			int seId = -1, qId = -1;
	
			if( sortOnKeywords )
				seId = appId;
			else
				qId = appId;
	
			// Gives an empty map when the search engine is not registered and no keyword id was
			// given.
			if( !SearchEngineRegistry.getInstance().hasSubEngineId( seId ) && qId < 0 )
				return resultHM;
			
			
			// Find all se+keyword URL combinations that have this keyword and search engine. 
			SimpleSEKeywordURLResultSet simpleCombinedIds = GetStorage().getCombinedIDs( qId, seId, null, db );
			int[] seKeyURLIDs = simpleCombinedIds.GetKeysArray();
				
			IntHashTable pageIDsTable = new IntHashTable();
			
			RankDataResultSet allRankDataSet = new RankDataResultSet(positionCount, 4);
			
			fillRankDataFromArray(db, seKeyURLIDs, allRankDataSet , sortType, positionCount);
			
			IntHashSet matchedURLIDs = new IntHashSet();
			
			HashtableResultSet rankData2 = new HashtableResultSet( new int[]{ 0, 1, 2 }, true, false );
			
			FoundURLsResultSet foundURLsSet = GetStorage().loadFoundURLs(db);
			
			rankData2 = buildRankResults( rankData2, allRankDataSet, db, 4, matchedURLIDs, simpleCombinedIds, positionCount, foundURLsSet , sortType, 
					null, (sortOnKeywords ? appIds : null ), (sortOnKeywords ? null : appIds ),pageIDsTable );
			
			IntHashSetResultSet matchedPagesResultSet = GetStorage().getProjectURLsForMatchedURL( matchedURLIDs, db );
			IntHashSetResultSet projectMatchedPagesResultSet = GetStorage().getMatchedURLsForProjectURLs(null, matchedURLIDs, db);
			// No rank rows leaves the map empty before any domain data is loaded.
			if( rankData2.GetKeys() == null || rankData2.GetKeys().size() <= 0 )
			{
				return resultHM;
			}
			Collection processedKeys = rankData2.GetKeys();
			
			BestPosResultSet bestPosResultSet = GetBestPosResults( seKeyURLIDs, db );
			
			
			DomainPageResultSet domainPagesResultSet = GetStorage().getDomainPages( db );
			DomainsResultSet domainResultSet = GetStorage().getDomains(db);

			Collection dpList = domainPagesResultSet.GetDomainPages();
			HashMap bestRanksForPages = null;
			if (showOnlyBest) {
				bestRanksForPages= new HashMap();
			}
			
			for( Iterator<ProjectStorage.SEKeywordUrlDay> i = processedKeys.iterator() ; i.hasNext() ; )
			{
				ProjectStorage.SEKeywordUrlDay sekd = i.next();

				// Only day entries are reported; other keys in the result set are skipped.
				if( !sekd.isDay )
					continue;
				
				ProjectStorage.SEKeywordUrlDay sekdForFillRank = null; 
				// Keywords or search engines no longer active are left out, so their ranks never
				// reach the map.
				if( sortOnKeywords )
				{
					if( !IsKeywordActive( sekd.keywordId, db ) )
						continue;
					else
						sekdForFillRank = new ProjectStorage.SEKeywordUrlDay( false, appId, sekd.keywordId );
				}
				else
				{
					if( !IsSearchEngineActive( db, sekd.seId ) )
						continue;
					else
						sekdForFillRank = new ProjectStorage.SEKeywordUrlDay( false, sekd.seId, appId );
				}
				Iterator j = rankData2.GetValues( sekd ).iterator();
				while( j.hasNext() )
				{	
					// A set is created for every active day key even in best-only mode; the pass
					// below fills only the sets whose search engine and keyword matched a domain
					// page.
					HashSet allDataSet = ( HashSet )resultHM.get( sekd );
					if( allDataSet == null )
					{
						allDataSet = new HashSet();
						resultHM.put( sekd, allDataSet );
					}
					RankData rankData = (RankData)j.next();
					if (showOnlyBest == false) {
						fillRankData(db, allDataSet, rankData, bestPosResultSet, sortType, rankData2,  sekdForFillRank,
							new ProjectStorage.SEKeywordURL( sekd.seId, sekd.keywordId, -1 ), matchedPagesResultSet, true, projectMatchedPagesResultSet,domainPagesResultSet, domainResultSet, foundURLsSet, showOnlyBest, simpleCombinedIds);	
					} else {
						
						
						// On the first pass the list is rebuilt without null entries and then
						// reused; if every entry was null it becomes null, so the else branch
						// reloads the domain pages once more.
						if ( dpList != null) {
							Collection sortedList = null;
							Iterator mapIt = dpList.iterator();
							while (mapIt.hasNext()) {
								DomainPage data = (DomainPage)mapIt.next();
								if ( data == null) {
									continue;
								}
								if (sortedList == null) {
									sortedList = new ArrayList();
								}
								sortedList.add(data);
							}
							dpList = sortedList;
						} else {
							DomainPageResultSet rs = GetStorage().getDomainPages( db );
							if (rs != null) {
								dpList = rs.GetDomainPages();
							}
						}
							
						// With no domain pages at all, an empty or partial map is returned at once
						// and no best-only ranks are added.
						if (dpList == null) {
							return resultHM;
						}
						boolean found = false;
						Iterator it = dpList.iterator();
						// The scan stops at the first domain page that matches the ranked URL, so
						// each rank counts toward one domain at most, chosen by list order.
						while (it.hasNext() && !found) {
							DomainPage dp = (DomainPage) it.next();
							if (dp == null) {
								continue;
							}
							Integer domainId = dp.GetId();
							String theDomain = dp.GetDomainName();
							found = com.evdevel.awebrank.crawl.AbstractRankTask.matchesPage( theDomain, GetStorage().getDomainAliases( db ), GetStorage().getIndexAliases(), dp.GetPage(), rankData.GetURL());
							
							if (found) {
								// Best ranks are grouped per search engine and keyword, then per
								// matched domain id; a domain keeps only the rank with the lowest
								// position, and on equal positions the first one seen stays.
								SEKey seKey = SEKey.get2( sekd.seId, sekd.keywordId,pageIDsTable );
								HashMap rankHashForDomains = (HashMap)bestRanksForPages.get( seKey );
								
								if (rankHashForDomains == null) {
									rankHashForDomains = new HashMap();
									bestRanksForPages.put(seKey, rankHashForDomains);
								}
								RankData data = (RankData)rankHashForDomains.get( domainId );
								if (data == null) {
									rankHashForDomains.put( domainId, rankData );
								} else {
									if (rankData.GetPosition() < data.GetPosition() ) {
										rankHashForDomains.put( domainId, rankData  );
									}
								}
							}
						}
					}
				}
			}
			// Second pass of best-only mode: only the per-domain winners collected above are
			// added, after the same active checks as the first pass.
			if (showOnlyBest) {
				for(Iterator it = resultHM.entrySet().iterator(); it.hasNext();) {
					Map.Entry entry = (Map.Entry) it.next();
					ProjectStorage.SEKeywordUrlDay key = (ProjectStorage.SEKeywordUrlDay)entry.getKey();

					ProjectStorage.SEKeywordUrlDay sekdForFillRank = null; 
					if( sortOnKeywords )
					{
						if( !IsKeywordActive( key.keywordId, db ) )
							continue;
						else
							sekdForFillRank = new ProjectStorage.SEKeywordUrlDay( false, appId, key.keywordId );
					}
					else
					{
						if( !IsSearchEngineActive( db, key.seId ) )
							continue;
						else
							sekdForFillRank = new ProjectStorage.SEKeywordUrlDay( false, key.seId, appId );
					}
					HashMap rankHashForDomains = (HashMap)bestRanksForPages.get( SEKey.get2( key.seId , key.keywordId,pageIDsTable ) );
					// no rank of this search engine and keyword matched a project domain page
					if( rankHashForDomains == null )
						continue;
					HashSet allDataSet = (HashSet)entry.getValue();
					Iterator rankDataIt = rankHashForDomains.values().iterator();
					while (rankDataIt.hasNext()) {
						RankData rankData = (RankData)rankDataIt.next();
						fillRankData(db, allDataSet, rankData, bestPosResultSet, sortType, rankData2,  sekdForFillRank,
								new ProjectStorage.SEKeywordURL( key.seId, key.keywordId, -1 ), matchedPagesResultSet, true, projectMatchedPagesResultSet,domainPagesResultSet, domainResultSet, foundURLsSet, showOnlyBest, simpleCombinedIds);
					}
				}
			}
		}
		catch( SQLite.Exception exc )
		{
			AbstractApplication.log( Level.INFO, exc.getMessage(), exc );
		}
		catch( ConfigurationException exc )
		{
			AbstractApplication.log( Level.INFO, exc.getMessage(), exc );
		}
		return resultHM;
	}

	public boolean IsKeywordActive( int queryId, DatabaseAccess db )
	{
		QueryResultSet queryResults = GetStorage().getQueries( db );
		// A keyword counts as active only when the project's query set returns a value for it.
		return queryResults.GetValue( Integer.valueOf( 1 ), Integer.valueOf( queryId ) ) != null;
	}

	public boolean IsSearchEngineActive( DatabaseAccess db, int seId )
	{
		// A search engine counts as active only when the project's search engine set returns a
		// value for it.
		return GetStorage().getSearchEngines( db ).GetValue( "1", Integer.toString( seId ) ) != null;
	}

	
	public ArrayList GetExportTopSitesReportData( SEKeywordURLResultSet uniqueCombinations, DatabaseDelegate dac,
			final JulianDay date, final int[] projectKeywordsIds, boolean includePageRank, Collection pagesForDomain,
			Collection domains )
	{
		ArrayList<TopSitesExportCellData> results = new ArrayList<TopSitesExportCellData>();

		final ResultSet rs = new ResultSet();
		final int jd = date.GetJulianDay();
		
		try
		{
			dac.queryAt( SqlStatements.selectTopSitesInTimeInRange(jd, projectKeywordsIds), rs,
					date, false );
			
			HashMap googleRanks = null;
			HashMap alexaRanks = null;
			HashMap mozRanks = null;
			HashMap domainMozRanks = null; 
			// Rank caches exist only when page ranks are requested; repeated URLs then share one
			// lookup.
			if (includePageRank) {
				googleRanks = new HashMap();
				alexaRanks = new HashMap();
				mozRanks = new HashMap();
				domainMozRanks = new HashMap();
			}
			
			int rowCount = rs.GetRowCount();

			for( int i = 0; i < rowCount; i++ )
			{
				String[] rowData = (String[])rs.GetRows().get( i );
				// Empty rows and rows that cannot be built are skipped rather than ending the
				// export.
				if( rowData == null || rowData.length == 0 )
					continue;
				TopSitesExportCellData csed = buildTopSitesExportCell( uniqueCombinations, rowData, dac);
				if( csed != null )
				{
					if (includePageRank) {
						String url = csed.GetURL();
						csed.SetGooglePageRank( (GoogleRank)GetPageRank( url, 0, dac, googleRanks ) );
						csed.SetAlexaPageRank( (AlexaRank)GetPageRank( url, 1, dac, alexaRanks ) );
						csed.SetMozPageRank( (MozRank)GetPageRank( url, 2, dac, mozRanks ) );
						csed.SetDomainMozRank( (MozRank)GetPageRank( url, 3, dac, domainMozRanks ) );
					}
					
					results.add( csed );					
				}
			}
		}
		catch( Exception exc )
		{
			AbstractApplication.log( Level.WARNING, LocalizedStrings.format(resourceBundle, "error.export.top.sites" ) ,  exc);
		}
		return results;
	}

	private TopSitesExportCellData buildTopSitesExportCell( SEKeywordURLResultSet uniqueCombinations, String[] rowData,
			DatabaseAccess dac )
	{
		if( rowData == null || uniqueCombinations == null )
			return null;

		// Column 0 holds the search engine keyword URL id and column 1 the position.
		int seKeywordURLId = Integer.parseInt( rowData[ 0 ] );
		// Rows for combinations outside the given set give null and are left out of the export.
		if( !uniqueCombinations.ContainsPrimaryKey( seKeywordURLId ) )
			return null;

		int position = Integer.parseInt( rowData[ 1 ] );

		TopSitesExportCellData rankedData = null;

		ProjectStorage.SEKeywordURL seKeywUrl = (ProjectStorage.SEKeywordURL)uniqueCombinations.GetValue( Integer
				.valueOf( seKeywordURLId ) );
		if( seKeywUrl == null ) return null;
		int urlId = seKeywUrl.mURLID;
		int searchEngineId = seKeywUrl.mSEID;
		int keywordId = seKeywUrl.mKeywordID;

		String url = GetStorage().getTopSitesURLByID( urlId, dac );

		String searchEngineName = SearchEngineRegistry.getInstance().getDisplayNameById( searchEngineId );

		// A missing query gives null, so the row is dropped.
		Query q = GetStorage().loadQueryById( dac, keywordId );
		if( q == null ) return rankedData;
		rankedData = new TopSitesExportCellData( position, url, urlId, searchEngineName, q.GetName() );

		return rankedData;
	}

	private HashMap displayStrings;
                  // the selected search engine

    /**
     * A Vector holding the ids of the selected keywords.
     */
    private java.util.Vector recentURLIds;
    /**
     * A search engine / URL id pair.
     */
    public static class SEURLKey {
        public int seId = -1;
        public int urlId = -1;

        public SEURLKey(int seId, int urlId) {
            this.seId = seId;
            this.urlId = urlId;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Project.SEURLKey))
                return false;
            Project.SEURLKey key = (Project.SEURLKey) other;
            return seId == key.seId && urlId == key.urlId;
        }

        @Override
        public int hashCode() {
            // Built from the same two fields that equals compares, so equal keys always give equal
            // hashes.
            return toString().hashCode();
        }

        @Override
        public String toString() {
            return "[SE " + seId + "] : [URL " + urlId + "]";
        }
}

    public HashtableResultSet GetExportRankReportRankData(SEKeywordURLResultSet seKeyURLRS,
    		DatabaseDelegate databaseDelegate, JulianDay day, int[] visibleUrlIds,
    		HashtableResultSet prevPosRanks, boolean showBest, boolean pageRanks, Collection runningDEs,
    		Collection pausededDEs, Collection selectedDEs) {
    	// Stays null if the rank query fails before line 152, and then the catch blocks return
    	// null.
    	HashtableResultSet exportData = null;
    	ResultSet rankData = new ResultSet();

    	int julianDay = day.GetJulianDay();

    	try {
    		String sql_statement = SqlStatements.selectRankDataInRange(julianDay, visibleUrlIds);
    		databaseDelegate.queryAt(sql_statement, rankData, day, false);

    		// Rank data is stored under the julian day; createRankData and the lookup at line 216
    		// use the same key.
    		exportData = new HashtableResultSet(new int[] {1, -1, 0}, true, false);

    		HashMap googlePageRankData = null;
    		HashMap alexaPageRankData = null;
    		HashMap mozPageRankData = null;
    		HashMap mozPageDomainRankData = null;
    		
    		if (pageRanks) {
    			googlePageRankData = new HashMap();
    			alexaPageRankData = new HashMap();
    		}
    		HashtableResultSet pageRankCache = new HashtableResultSet(new int[]{ 0, 1, 2 }, true, false);

    		IntHashTable sekeyCache = new IntHashTable();
    		IntHashSet foundPages = new IntHashSet();
    		// Collects, for every SE/keyword pair seen on this day, the URL ids that had rank
    		// data. fillPageRankData needs this to tell ranked pages from unranked ones.
    		HashMap analizedSEKeyPairs = new HashMap();    // <SE/keyword pair, set of URL ids>
    		for (int row_idx=0; row_idx < rankData.GetRowCount(); row_idx++) {
    			String row_data[] = (String[]) rankData.GetRows().get(row_idx);
    			if (row_data == null || row_data.length == 0) continue;

    			// The same result set is passed twice: once to filter ids and once to look up the
    			// SE/keyword/URL record.
    			RankData currentRankData = createRankData(seKeyURLRS, row_data,
    					databaseDelegate, julianDay, exportData, seKeyURLRS);
    			if (currentRankData == null)
    				continue;

    			if (pageRanks) {
    				String pageURL = currentRankData.GetURL();
    				currentRankData.SetGooglePageRank( (GoogleRank) GetPageRank(pageURL, 0,
    						databaseDelegate, googlePageRankData) );
    				currentRankData.SetAlexaPageRank( (AlexaRank) GetPageRank(pageURL, 1,
    						databaseDelegate, alexaPageRankData) );
    				currentRankData.SetMozPageRank( (MozRank) GetPageRank(pageURL, 2,
    						databaseDelegate, mozPageRankData) );
    				currentRankData.SetDomainMozRank( (MozRank) GetPageRank(pageURL, 3,
    						databaseDelegate, mozPageDomainRankData) );
    			}

    			// update the sekey cache
    			SEKey seKey = SEKey.get2(currentRankData.GetSEId(), currentRankData.GetKeyId(), sekeyCache);

    			IntHashSet pageList = (IntHashSet) analizedSEKeyPairs.get(seKey);
    			if (pageList == null) {
    				pageList = new IntHashSet();
    				analizedSEKeyPairs.put(seKey, pageList);
    			}

    			pageList.add(currentRankData.GetURLID());

    			putRankData(currentRankData, 0, currentRankData.GetSEId(),
    					currentRankData.GetKeyId(), currentRankData.GetURLID(), foundPages,
    					pageRankCache, true, null);
    		}

    		// sekeyCache, filled in the loop above, is shared here and in the lookups below.
    		HashSet processedQueries = GetStorage().getProjectReportIds(day.mDay, runningDEs,
    				pausededDEs, databaseDelegate, sekeyCache);

    		IntHashSet foundDomainPages = new IntHashSet();
    		HashMap hashURL2DomainID = new HashMap();
    		collectDomainPages(foundDomainPages, hashURL2DomainID, selectedDEs, databaseDelegate);

    		fillPageRankData(0, foundPages, foundDomainPages, pageRankCache, analizedSEKeyPairs, 
    				databaseDelegate, true, null, null, null, null, processedQueries, GetQueries(databaseDelegate),
    				hashURL2DomainID, null, GetStorage().loadFoundURLs(databaseDelegate), exportData, day.mDay);

    		// No rank data was stored for the day, so previous and best positions are skipped.
    		Collection updatedURLs = exportData.GetValues(Integer.valueOf(day.GetJulianDay()));
    		if (updatedURLs == null)
    			return exportData;

    		if (prevPosRanks != null) {
    			// assign the previous position for each SE/keyword/URL
    			for (Iterator it=updatedURLs.iterator(); it.hasNext(); ) {
    				RankData currentRankData = (RankData) it.next();
    				// Rows marked -2 keep their marker and take no previous position.
    				if (currentRankData.GetPrevPosition() == -2) continue;

    				Object keyVal = prevPosRanks.GetValue(
    						SEKey.get2(currentRankData.GetSEId(),
    								currentRankData.GetKeyId(), sekeyCache),
    								Integer.valueOf(currentRankData.GetURLID())
    						);
    				if (keyVal != null && (keyVal instanceof RankData))
    					currentRankData.SetPrevPosition(
    							((RankData)keyVal).GetPosition()
    	                        );
    			}
    		}

    		if (!showBest)
    			return exportData;

    		// The cache is an instance field, so best positions loaded for an SE/keyword pair are
    		// reused by later exports on this project.
    		if (bestPosCache == null)
    			bestPosCache = new HashMap();

    		for (Iterator it=updatedURLs.iterator(); it.hasNext(); ) {
    			RankData currentData = (RankData) it.next();

    			int seId = currentData.GetSEId();
    			int keyId = currentData.GetKeyId();

    			SEKey seKey = SEKey.get2(seId, keyId, sekeyCache);
    			BestPosResultSet pos = (BestPosResultSet) bestPosCache.get(seKey);

    			if (pos == null) {
    				pos = GetBestPosResults(seId, keyId, databaseDelegate);
    				bestPosCache.put(seKey, pos);
    			}

    			if (pos == null) continue;
    			int bestPos = getBestPosition(pos, seId, keyId, currentData.GetURLID());
    			// -1 means the URL has no stored best position, and the value read from the rank
    			// row is kept.
    			if (bestPos == -1)
    				currentData.SetBest(currentData.GetBest());
    			else
    				currentData.SetBest(bestPos);
    		}
    	}
    	catch (SQLite.Exception sqle) {
    		// Failures are only logged, and whatever was filled so far is returned.
    		AbstractApplication.log(Level.INFO, sqle.getMessage(), sqle);
    	}
    	catch (ConfigurationException sqle) {
    		AbstractApplication.log(Level.INFO, sqle.getMessage(), sqle);
    	}

    	return exportData;
    }

    private RankData createRankData(SEKeywordURLResultSet seKeyURLRS, String[] row_data, DatabaseAccess pda, int julianDay, HashtableResultSet exportData, SEKeywordURLResultSet selectedSEKeywordURLs) {
        if (row_data == null || exportData == null || selectedSEKeywordURLs == null)
            return null;

        // Row columns are SE/keyword/URL id, display rank and best position. A non-numeric value
        // throws NumberFormatException, which callers do not catch.
        int seKeyURLID = Integer.parseInt(row_data[0]);
        // Rows whose id is not in the selected set, whose record is missing or whose query cannot
        // be loaded give null, and the caller skips them.
        if (!seKeyURLRS.ContainsPrimaryKey(seKeyURLID))
        	return null;
        int displayRank = Integer.parseInt(row_data[1]);
        int bestPos = Integer.parseInt(row_data[2]);

        // get the SEKeywordURL record
        ProjectStorage.SEKeywordURL seKeyURL =
            (ProjectStorage.SEKeywordURL)
            selectedSEKeywordURLs.GetValue(Integer.valueOf(seKeyURLID));
        if (seKeyURL == null) return null;

        int urlID = seKeyURL.mURLID;               // rank data url
        int seID = seKeyURL.mSEID;                 // rank data search engine
        int keyID = seKeyURL.mKeywordID;           // rank data keyword

        String url = GetURLText(urlID, pda);
        RankData rankData = new RankData(url, bestPos, displayRank);
        rankData.SetURLID(urlID);
        Query query = GetStorage().loadQueryById(pda, keyID);
        if (query == null)
        	return null;
        rankData.AttachQuery(query);
        rankData.SetSEId(seID);
        rankData.SetDisplayString(url);
        rankData.SetSEKeyURLId(seKeyURLID);

        // The record is returned only when PutKeyValue accepts it under the given day.
        if ( exportData.PutKeyValue(Integer.valueOf(julianDay), rankData, true) )
        	return rankData;
        return null;
    }

    public HashtableResultSet GetRankChartData(DatabaseAccess db, int minDate,
    		int maxDate, Collection rankIds) {

    	HashtableResultSet rs = new HashtableResultSet(new int[]{0, 1, 2});
    	if (rankIds == null || rankIds.size() == 0)
    		return rs;

    	ResultSet chunkedRS = new ResultSet();
    	
    	try {
    		final int maxSQLParameters = 1000;
    		StringBuffer currentUrls = new StringBuffer();
    		int currentParams = 0;
    		for (Iterator it = rankIds.iterator();it.hasNext();) {

    			currentUrls.append(it.next());
    			// The counter is tested before it is incremented, so a batch is sent once 1002 ids
    			// are in the list. Each sent batch ends on an id with no trailing comma, because
    			// the comma is only added when the list is not sent and more ids follow.
    			if (currentParams++ > maxSQLParameters) {
    				db.queryRange(SqlStatements.selectRankDataForUrlsInRange(currentUrls.toString(), minDate, maxDate),
    						chunkedRS, new JulianDay(minDate), new JulianDay(maxDate), true);
    				currentUrls = new StringBuffer();
    				currentParams = 0;
    				// Each batch is merged into rs and chunkedRS is cleared, so the next batch
    				// reuses it without carrying over old rows.
    				chunkedRS.PopulateResultSet(rs);
    				chunkedRS.CleanupAll();
    			} else if (it.hasNext())
    				currentUrls.append(",");
    		}

    		// Sends the last partial batch. The buffer is empty when the final id closed a full
    		// batch, and then no query is run.
    		if (currentUrls.length() > 0) {
    			db.queryRange(SqlStatements.selectRankDataForUrlsInRange(currentUrls.toString(), minDate, maxDate),
    					chunkedRS, new JulianDay(minDate), new JulianDay(maxDate), true);

    			chunkedRS.PopulateResultSet(rs);
    			chunkedRS.CleanupAll();
    		}	    		
    	}
    	catch (SQLite.Exception sqle) {
    		AbstractApplication.log(Level.INFO, "Failed to retrieve SE rank chart data", sqle);
    	}
    	catch (ConfigurationException sqle) {
    		AbstractApplication.log(Level.INFO, "Failed to retrieve SE rank chart data", sqle);
    	}

    	return rs;
    }

    public HashtableResultSet GetRankChartData(DatabaseAccess db, Collection dates,
    		Collection rankIds) {

    	HashtableResultSet rs = new HashtableResultSet(new int[]{0, 1, 2});
    	if (rankIds == null || rankIds.size() == 0)
    		return rs;

    	ResultSet chunkedRS = new ResultSet();

    	try {
    		final int maxSQLParameters = 1000;
    		StringBuffer currentUrls = new StringBuffer();
    		int currentParams = 0;
    		for (Iterator it = rankIds.iterator();it.hasNext();) {

    			currentUrls.append(it.next());
    			// Same batching as the date-range overload: a batch is sent after 1002 ids, and
    			// the remainder is sent after the loop.
    			if (currentParams++ > maxSQLParameters) {
    				db.filterByList(SqlStatements.selectRankDataForUrlsOnDates(currentUrls.toString(), dates),
    						chunkedRS, new ArrayList(dates), true);
    				currentUrls = new StringBuffer();
    				currentParams = 0;
    				chunkedRS.PopulateResultSet(rs);
    				chunkedRS.CleanupAll();
    			} else if (it.hasNext())
    				currentUrls.append(",");
    		}

    		if (currentUrls.length() > 0) {
    			db.filterByList(SqlStatements.selectRankDataForUrlsOnDates(currentUrls.toString(), dates),
    					chunkedRS, new ArrayList(dates), true);

    			chunkedRS.PopulateResultSet(rs);
    			chunkedRS.CleanupAll();
    		}	    		
    	}
    	catch (SQLite.Exception sqle) {
    		AbstractApplication.log(Level.INFO, "Failed to retrieve SE rank chart data", sqle);
    	}
    	catch (ConfigurationException sqle) {
    		AbstractApplication.log(Level.INFO, "Failed to retrieve SE rank chart data", sqle);
    	}

    	return rs;
    }

    public com.evdevel.resultset.ResultSet GetCompetitionChartData(
    		DatabaseAccess dbCache,
    		int from,
    		int until,
    		int selectedSEId,
    		java.util.Vector idList)
    {
        ResultSet resultSet = new ResultSet();

        String queryText = SqlStatements.selectCompetitionInRange(from, until, selectedSEId, idList);

        // On failure the error is logged and the result set is returned with whatever rows it
        // holds.
        try {
            dbCache.queryRange( queryText, resultSet,
                    new JulianDay(from ), new JulianDay(until ) , true);
        }
        catch (SQLite.Exception sqle) {
        	AbstractApplication.log(Level.INFO, "Failed to retrieve Full Competition chart data", sqle);
        }
        catch (ConfigurationException sqle) {
        	AbstractApplication.log(Level.INFO, "Failed to retrieve Full Competition chart data", sqle);
        }

        return resultSet;
    }

    public ArrayList GetActiveQueriesIDs(DatabaseAccess dbCache) {
		Collection queries = GetStorage().getQueryList(dbCache);
		ArrayList<Integer> queryIds = new ArrayList<Integer>();
		// A null query list gives an empty id list.
		if (queries != null) {
			for (Iterator it = queries.iterator(); it.hasNext();) {
				Query query = (Query)it.next();
				queryIds.add(query.GetID());
			}
		}

		return queryIds;
    }

    public ArrayList GetDomainPagesIDs(DatabaseAccess dbCache) {
    	DomainPageResultSet pages = GetStorage().getDomainPages(dbCache);
    	ArrayList<Integer> pageIds = new ArrayList<Integer>();
    	
    	// Flattens the pages of every key into one id list. pages must be non-null.
    	for (Iterator it=pages.GetKeys().iterator(); it.hasNext(); ) {
    		Collection domainPages = pages.GetValues((Integer)it.next());
    		if (domainPages == null) continue;
    		
    		for (Iterator it1 = domainPages.iterator(); it1.hasNext();) {
    			DomainPage dp = (DomainPage)it1.next();
    			pageIds.add(Integer.valueOf(dp.GetId()));
    		}
    	}
    	
    	return pageIds;
    }

    public HashMap GetOverviewReportRankData(DatabaseAccess dbCache,
            Collection keywordIDs,
            Collection seIDs,
            Collection urlIDs, int startDate,
            int endDate, boolean showBest) {
        HashMap ions = new HashMap();

        // Returns an empty map only when all three filters are null or empty. A single non-empty
        // filter is enough to query.
        if ((keywordIDs == null || keywordIDs.isEmpty()) &&
        		(seIDs == null || seIDs.isEmpty()) &&
        		(urlIDs == null || urlIDs.isEmpty()))
        	return ions;

        SimpleSEKeywordURLResultSet seKeyUrlrs = GetStorage().getSimpleSEKeywordURLs(
        		seIDs, keywordIDs, urlIDs, dbCache);

        int[] visibleUrlIds = seKeyUrlrs.GetKeysArray();

        try {
            ions = ComputeOverviewRankData(dbCache, urlIDs,
                                        visibleUrlIds,
                                        startDate, endDate, showBest,
                                        seKeyUrlrs, keywordIDs, seIDs, null);

            // Previous positions are computed from the rank data for the same range. If this step
            // throws, ions keeps the data from the first step without them.
            ions = ComputeOverviewPreviousPosition(ions, startDate);
        }
        catch (SQLite.Exception sqle) {
        	AbstractApplication.log(Level.INFO, sqle.getMessage(), sqle);
        }
        catch (ConfigurationException sqle) {
        	AbstractApplication.log(Level.INFO, sqle.getMessage(), sqle);
        }

        return ions;
    }

    public HashMap GetOverviewReportRankData(DatabaseAccess dbCache,
            int keywordID,
            int seID,
            Collection urlIDs, int startDate,
            int endDate, boolean showBest,
            ArrayList projectURLIDs) {
        HashMap ions = new HashMap();

        if (urlIDs == null || urlIDs.isEmpty()) return ions;

        // Wraps the single SE and keyword ids so the collection-based storage and compute calls
        // can be reused.
        ArrayList seIDs = new ArrayList();
        seIDs.add(seID);

        ArrayList keywordIDs = new ArrayList();
        keywordIDs.add(keywordID);
        SimpleSEKeywordURLResultSet seKeyUrlrs = GetStorage().getSimpleSEKeywordURLs(
        		seIDs, keywordIDs, urlIDs, dbCache);
        int[] visibleUrlIds = seKeyUrlrs.GetKeysArray();

        try
        {
            ions = ComputeOverviewRankData(dbCache, urlIDs,
                                        visibleUrlIds,
                                        startDate, endDate, showBest,
                                        seKeyUrlrs, keywordIDs, seIDs, projectURLIDs);

            ions = ComputeOverviewPreviousPosition(ions, startDate);
        }
        catch (SQLite.Exception sqle) {
        	AbstractApplication.log(Level.INFO, sqle.getMessage(), sqle);
        }
        catch (ConfigurationException sqle) {
        	AbstractApplication.log(Level.INFO, sqle.getMessage(), sqle);
        }

        return ions;
    }

    public HashMap GetOverviewDatabaseRankData(DatabaseDelegate ddl,
    		AbstractList queries,
    		AbstractList searchEngines,
    		AbstractList pages, int startDate, int endDate,
    		boolean showBest) {
        HashMap rankData = new HashMap();

        // Only pages are checked for emptiness; queries and searchEngines must be non-null because
        // they are iterated.
        if (pages == null || pages.size() == 0)
        	return rankData;

        ArrayList queryIds = new ArrayList();
        for (Iterator it=queries.iterator(); it.hasNext(); ) {
        	RowSource query = (RowSource)it.next();
        	queryIds.add(query.getRowId());
        }

        ArrayList seIds = new ArrayList();
        for (Iterator it=searchEngines.iterator(); it.hasNext(); ) {
        	RowSource se = (RowSource)it.next();
        	seIds.add(se.getRowId());
        }

        ArrayList pageIds = new ArrayList();
        for (Iterator it=pages.iterator(); it.hasNext(); ) {
        	RowSource page = (RowSource)it.next();
        	pageIds.add(page.getRowId());
        }

        SimpleSEKeywordURLResultSet seKeyUrlrs =
        	GetStorage().getSimpleSEKeywordURLs(seIds, queryIds, pageIds, ddl);
        int[] visibleUrlIds = seKeyUrlrs.GetKeysArray();

        try {
            rankData = ComputeOverviewRankData(ddl, pageIds,
                                        visibleUrlIds,
                                        startDate, endDate, showBest,
                                        seKeyUrlrs, queryIds, seIds, null);

            // If this step throws, rankData keeps the result of ComputeOverviewRankData.
            rankData = ComputeOverviewPreviousPosition(rankData, startDate);
        }
        catch (SQLite.Exception sqle) {
        	AbstractApplication.log(Level.INFO, sqle.getMessage(), sqle);
        }
        catch (ConfigurationException sqle) {
        	AbstractApplication.log(Level.INFO, sqle.getMessage(), sqle);
        }

        return rankData;
    }

    public boolean URLMatchesPageID(String url, Integer pageId, DatabaseAccess dbc) {
    	DomainPageResultSet pages = GetStorage().getDomainPages(dbc);
    	DomainsResultSet domains = GetStorage().getDomains(dbc);

    	// False when the domain data, page data or page id cannot be resolved.
    	if (pages == null || domains == null) return false;
    	DomainPage page = pages.GetPageForId(pageId);
    	if (page == null) return false;

    	String domainURL = domains.GetDomainNameForId( Integer.valueOf(page.GetDomainId()) );

    	return AbstractRankTask.matchesPage(domainURL, GetStorage().getDomainAliases(dbc),
                GetStorage().getIndexAliases(), page.GetPage(),
    			url);
    }

    public BestPosResultSet GetBestPosResults(int seID, int keywordID, DatabaseAccess db) {
    	return GetBestPosResults(seID, keywordID, null, db);
    }

    public BestPosResultSet GetBestPosResults(int seID, int keywordID, Collection urlIds, DatabaseAccess db) {
        BestPosResultSet rs = new BestPosResultSet();
        GetStorage().loadBestPositionData(rs, seID, keywordID, urlIds, db);
        return rs;
    }

    public BestPosResultSet GetBestPosResults(int[] idList, DatabaseAccess db) {
        BestPosResultSet rs = new BestPosResultSet();
        GetStorage().loadBestPositionDataByIds(rs, idList, db);
        return rs;
    }

    /**
     * Does a linear scan of recentURLIds and returns false when the list is unset.
     */
    public boolean IsKeywordInSelectedList(int keywID) {
        if (this.recentURLIds == null)
            return false;

        for (Iterator iterator = recentURLIds.iterator();iterator.hasNext();) {
            Integer id = (Integer) iterator.next();
            if (keywID == id.intValue())
                return true;
        }

        return false;
    }

    public boolean IsSEInSelectedList(int seID) {
        return selectedSEId == seID;
    }
    
    public boolean IsURLInSelectedList(String url, AbstractList pages,
    		IntHashSetResultSet pageToURL, DatabaseAccess pda) {
    	// Unlike the int overload, pageToURL is used without a null check here.
    	if (pages == null) return false;
    	int urlID = GetURLID(url, pda);
    	
    	// GetURLID gives -1 for a URL that is not stored.
    	if (urlID == -1) return false;
    	IntHashSet projectIDs = pageToURL.GetValues(urlID);
    	
    	if (projectIDs == null || projectIDs.size() == 0)
    		return false;
    	
		for (Iterator it = pages.iterator(); it.hasNext();) {
			DomainPage page = (DomainPage)it.next();
    		if (projectIDs.contains(page.GetId()))
    			return true;
    	}
		return false;
    }
    
    public boolean IsURLInSelectedList(int urlID, AbstractList pages,
    		IntHashSetResultSet pageToURL, DatabaseAccess pda) {
    	if (pages == null || pageToURL == null) return false;
    	
    	IntHashSet projectIDs = pageToURL.GetValues(urlID);
    	
    	if (projectIDs == null)
    		return false;
    	
    	for (Iterator it = pages.iterator(); it.hasNext();) {
    		DomainPage page = (DomainPage)it.next();
    		if ( projectIDs.contains(page.GetId()) )
    			return true;
    	}
		return false;
    }

    public void ResetURLDisplayCache() {
    	displayStrings.clear();
    }

    public String GetURLDisplayString(String projectURL, IntHashSetResultSet urlToProject, 
    		DatabaseAccess pda) {
    	return GetURLDisplayString(projectURL, urlToProject, pda, null, null);
    }

    public String GetURLDisplayString(String projectURL, IntHashSetResultSet urlToProject, 
    		DatabaseAccess pda, DomainsResultSet domains,
    		DomainPageResultSet pages) {
    	// The IDN conversion runs after the cache lookup, so cached values hold the raw, not the
    	// Unicode, form.
    	return IdnUtil.toUnicodeUrl(GetURLDisplayString1(projectURL, urlToProject, pda, domains, pages));
    }

    public String GetURLDisplayString1(String projectURL, IntHashSetResultSet urlToProject, 
    		DatabaseAccess pda, DomainsResultSet domains,
    		DomainPageResultSet pages) {

    	if (domains == null)
    		domains = GetStorage().getDomains(pda);

    	// When the project-wide alias setting is off, URLs are returned as they are and the cache
    	// is neither read nor filled.
    	if ( !domains.GetForAliasShowDomain() ) {
    		return projectURL;
    	}

    	// The cache is keyed only by projectURL. Later calls with other urlToProject, domains or
    	// pages get the first stored result until ResetURLDisplayCache clears it.
    	String cachedVal = (String) displayStrings.get(projectURL);
    	if (cachedVal != null)
    		return cachedVal;

    	int urlID = GetURLID(projectURL, pda);
    	if (urlID == -1) {
    		displayStrings.put(projectURL, projectURL);
    		return projectURL;
    	}

    	IntHashSet projectIDs = urlToProject.GetValues(urlID);
    	if (projectIDs == null || projectIDs.size() == 0) {
    		displayStrings.put(projectURL, projectURL);
    		return projectURL;
    	}

    	if (pages == null)
    		pages = GetStorage().getDomainPages(pda);

    	int[] pageIDs = projectIDs.getKeys();

    	// The first page that exists decides the result. Pages missing from the page set are
    	// skipped, and if none is found the URL is cached as itself.
    	for (int i = 0; i < pageIDs.length; i++) {
    		DomainPage page = pages.GetPageForId(pageIDs[i]);
    		if (page == null) continue;

    		DomainValue domain = domains.GetDomainForId(page.GetDomainId());
    		if (domain == null) {
    			displayStrings.put(projectURL, projectURL);

    			return projectURL;
    		}

    		if ( !domain.GetForAliasShowDomain() ) {
    			displayStrings.put(projectURL, projectURL);

    			return projectURL;
    		}

    		String url = TextEscaper.stripProtocol(projectURL);
    		String protocol = TextEscaper.getProtocol(projectURL); 
    		if (protocol == null)
    			protocol = "http";

    		// A URL that already starts with the domain name is shown unchanged.
    		if (url.startsWith(domain.GetDomain())) {
    			displayStrings.put(projectURL, projectURL);
    			return projectURL;
    		}

    		String prefix = null;
    		ArrayList aliases = domain.GetAliases();
			if (aliases != null) {
	    		for (Iterator it = aliases.iterator(); it.hasNext(); ) {
	    			String alias = (String)it.next();
	    			// Aliases are lowercased before the prefix test, and the first matching alias
	    			// wins.
	    			if (url.startsWith(alias.toLowerCase())) {
	    				prefix = alias;
	    				break;
	    			}
	    		}
			}

    		if (prefix == null) {
    			displayStrings.put(projectURL, projectURL);
    			return projectURL;
    		}

    		int prefixLength = prefix.length();

    		String suffix = url.substring(prefixLength);

    		String displayStr = protocol + "://" + domain.GetDomain() + suffix;
    		displayStrings.put(projectURL, displayStr);
    		return displayStr;
    	}

    	displayStrings.put(projectURL, projectURL);
    	return projectURL;
    }

    public String GetURLDisplayString(String projectURL, DatabaseAccess db) {
    	return IdnUtil.toUnicodeUrl(GetURLDisplayString1(projectURL, db));
    }

	private HashMap foundUrlPages;

	private boolean loadComplete = false;
	private int selectedKeyID = -1;


	private Vector bestPositionList;

	private HashSet dirtyIds;

	private Vector pendingUrls;

	private Vector pendingItems;

	public String GetURLDisplayString1(String projectURL, DatabaseAccess databaseaccess) {
		String displayStr = null;
		Iterator iterator = null;
		// When the domains set has alias display turned off, the url is returned as is and nothing
		// is cached.
		if (!GetStorage().getDomains(databaseaccess).GetForAliasShowDomain())
			return projectURL;
		displayStr = (String) displayStrings.get(projectURL);
		if (displayStr != null)
			return displayStr;
		int urlID = GetURLID(projectURL, databaseaccess);
		if (urlID == -1) {
			displayStrings.put(projectURL, projectURL);
			return projectURL;
		}
		IntHashSet projectIDs = GetStorage().getMatchedURLIds(urlID,
				databaseaccess);
		if (projectIDs == null) {
			displayStrings.put(projectURL, projectURL);
			return projectURL;
		}
		DomainsResultSet domainsresultset = GetStorage()
				.getDomains(databaseaccess);
		DomainPageResultSet domainpageresultset = GetStorage().getDomainPages(
				databaseaccess);
		int pageIDs[] = projectIDs.getKeys();
		int k = 0;
		do {
			if (k >= pageIDs.length)
				break;
			// Only the first matched id that has a page decides the result; ids without a page are
			// skipped.
			DomainPage domainpage = domainpageresultset.GetPageForId(pageIDs[k]);
			if (domainpage == null)
				k++;
			else {
				DomainValue domain = domainsresultset.GetDomainForId(domainpage
						.GetDomainId());
				if (domain == null)
					displayStr = projectURL;
				else if (!domain.GetForAliasShowDomain())
					displayStr = projectURL;
				else {
					String url = TextEscaper.removeProtocol(projectURL);
					String protocol = TextEscaper.getProtocol(projectURL);
					if (url.startsWith(domain.GetDomain()))
						displayStr = projectURL;
					else {
						String prefix = null;
						ArrayList aliases = domain.GetAliases();
						if (aliases != null) {
							for (iterator = aliases.iterator(); iterator
									.hasNext();) {
								String alias = (String) iterator.next();
								if (!url.startsWith(alias))
									continue;
								prefix = alias;
								break;
							}

						}
						if (prefix == null)
							displayStr = projectURL;
						else {
							// The remainder keeps everything after the alias, so "alias.com/a"
							// with alias "alias.com" leaves "/a".
							String suffix = url.substring(prefix.length());
							displayStr = (new StringBuilder()).append(protocol)
									.append("://").append(
											domain.GetDomain())
									.append(suffix).toString();
						}
					}
				}
				displayStrings.put(projectURL, displayStr);
				return displayStr;
			}
		} while (true);
		// Reached when no matched id has a page.
		displayStrings.put(projectURL, projectURL);
		return projectURL;
	}

	/**
	 * Urls without a matching page are drawn in black.
	 */
	public Color GetURLColor(String url, IntHashSetResultSet urlIdSetResultSet,
			DatabaseAccess databaseaccess) {
		DomainPage domainpage = this.GetPageForFoundURL(url, urlIdSetResultSet,
				databaseaccess);
		if (domainpage == null)
			return Color.BLACK;
		else
			return domainpage.GetColor();
	}

	/**
	 * Caches both hits and misses per url in foundUrlPages. The cache lives as long as this
	 * project.
	 */
	public DomainPage GetPageForFoundURL(String url,
			IntHashSetResultSet urlIdSetResultSet, DatabaseAccess appDb) {

		if (url == null || urlIdSetResultSet == null) {
			return null;
		}
		// check if we looked up this url before
		DomainPage domainPage = (DomainPage) this.foundUrlPages.get(url);
		if (domainPage != null) {
			return domainPage;
		}
		// A null value stored for the url marks an earlier miss, so the lookup is not repeated.
		if (this.foundUrlPages.containsKey(url)) {
			return null;
		}

		int projUrlId = this.GetURLID(url, appDb);
		if (projUrlId == -1) {
			this.foundUrlPages.put(url, null);
			return null;
		}

		IntHashSet pageIdSet = urlIdSetResultSet.GetValues(projUrlId);
		if (pageIdSet == null || pageIdSet.size() == 0) {
			this.foundUrlPages.put(url, null);
			return null;
		}

		DomainPageResultSet pages = GetStorage().getDomainPages(appDb);
		int[] pageIds = pageIdSet.getKeys();
		DomainPage page;
		for (int pageId : pageIds) {
			page = pages.GetPageForId(pageId);
			if (page == null) {
				continue;
			}
			this.foundUrlPages.put(url, page);
			return page;
		}
		this.foundUrlPages.put(url, null);
		return null;
	}

	/**
	 * Looks for a page whose url equals the rank url. A match whose page part is exactly one
	 * character is kept only until a match of any other length ends the search. Falls back to a
	 * scan of all domains when nothing matches.
	 */
	private DomainPage findBestPage(RankData rd, IntResultSet urlPageIds,
			DatabaseAccess db) {
		if (rd == null) {
			return null;
		}

		DomainPage bestPage = null;
		// use the already saved list for match data
		ArrayList<DomainPage> rdMatchList = rd.GetMatchingURLs();
		if (rdMatchList != null && rdMatchList.size() != 0) {
			for (DomainPage page : rdMatchList) {
				if (page.toURL().equals(rd.GetURL())) {
					// a page of exactly one character is only kept as a fallback
					if (page.GetPage().length() == 0
							|| page.GetPage().length() > 1) {
						bestPage = page;
						break;
					} else {
						bestPage = page;
					}
				}
			}
		} else if (urlPageIds != null) {
			// use the url pages cache to get the related pages
			int projURLId = rd.GetURLID();
			int[] pageIds = urlPageIds.GetValues(projURLId);
			// No cached page ids for this url, so every domain is scanned instead.
			if (pageIds == null || pageIds.length == 0) {
				return findPageByUrl(rd.GetURL(), db);
			}
			DomainPage page = null;
			for (int i = 0; i < pageIds.length; i++) {
				int pageId = pageIds[i];
				page = GetStorage().getDomainPages(db).GetPageForId(pageId);
				if (page != null && page.toURL().equals(rd.GetURL())) {
					if (page.GetPage().length() == 0
							|| page.GetPage().length() > 1) {
						bestPage = page;
						break;
					} else {
						bestPage = page;
					}
				}
			}
		} else {
			return findPageByUrl(rd.GetURL(), db);
		}

		if (bestPage == null) {
			return findPageByUrl(rd.GetURL(), db);
		} else {
			return bestPage;
		}
	}

	/**
	 * Domains are visited in reversed key order, and the first domain with a match wins. Within a
	 * domain the same one-character fallback rule as in findBestPage applies.
	 */
	private DomainPage findPageByUrl(String url, DatabaseAccess db) {
		DomainPage best = null;
		DomainPage page = null;
		DomainsResultSet domains = GetStorage().getDomains(db);
		DomainPageResultSet pages = GetStorage().getDomainPages(db);
		if (domains == null || pages == null) {
			return null;
		}
		Set<Integer> domainIds = domains.GetKeysReversed();
		for (Integer domId : domainIds) {
			// Reset per domain so a fallback from one domain cannot leak into the next.
			best = null;
			Collection<Integer> pageIds = pages.GetSecondaryKeys(domId);
			if (pageIds == null) {
				continue;
			}
			for (Integer pageId : pageIds) {
				page = (DomainPage) pages.GetValue(domId, pageId);
				if (page.toURL().equals(url)) {
					if (page.GetPage().length() == 0
							|| page.GetPage().length() > 1) {
						best = page;
						break;
					} else {
						best = page;
					}
				}
			}
			if (best != null) {
				return best;
			}
		}
		return null;
	}

	/**
	 * Merges today's rank rows into bestPosResultSetAll under seKeywordURL. A ranked row replaces
	 * the stored best when none is stored, the stored one is -1, or the new position is equal or
	 * lower. A tie therefore moves the best day to the current day: stored 5 on day 10 plus
	 * current 5 on day 12 gives 5 on day 12. Stored 3 with current 7 keeps 3.
	 */
	public void UpdateBest(int day, ArrayList rankDatas,
			BestPosResultSet bestPosResultSetAll, HashMap urlToPage,
			DatabaseAccess parentAccess,
			ProjectStorage.SEKeywordURL seKeywordURL,
			IntResultSet urlPageIds) throws SQLite.Exception {

		if (rankDatas == null || bestPosResultSetAll == null || seKeywordURL == null) {
			return;
		}

		Integer urlId;
		int bestPos = -1;
		int bestDay = -1;
		String url;
		RankData rankData;
		BestPositionData bestPosData = null;
		for (Object rankData1 : rankDatas) {
			rankData = (RankData) rankData1;
			url = rankData.GetURL();
			urlId = rankData.GetURLID();

			// not ranked: take the best position of the matched urls
			if (rankData.GetPosition() < 0) {
				DomainPage page = (DomainPage) urlToPage.get(url);
				// A null page is never cached as a hit, because get returns null for it as well,
				// so findBestPage runs again for every row with that url.
				if (page == null) {
					page = findBestPage(rankData, urlPageIds, parentAccess);
					urlToPage.put(url, page);
				}
				if (page == null) {
					continue;
				}

				// get all records for this key from the connection table
				Collection urlSecondaryKeys = bestPosResultSetAll
						.GetSecondaryKeys(seKeywordURL);
				if (urlSecondaryKeys == null || urlSecondaryKeys.size() == 0) {
					continue;
				}
				ResultSet urlSecKeyRS = GetStorage().getMatchedURLsForProjectURL(
						page.GetId(), urlSecondaryKeys, parentAccess);
				bestPos = -1;
				bestDay = -1;
				for (int r = 0; r < urlSecKeyRS.GetRowCount(); r++) {
					String[] row = (String[]) urlSecKeyRS.GetRows().get(r);
					// The first column must be a decimal url id, or valueOf throws
					// NumberFormatException and aborts the whole update.
					int stUrlId = Integer.valueOf(row[0]).intValue();

					// check for bestPos in the table
					bestPosData = (BestPositionData) bestPosResultSetAll
							.GetValue(seKeywordURL, stUrlId);
					if (bestPosData == null) {
						continue;
					}
					if (bestPosData.GetBestPosition() >= 0) {
						if (bestPos < 0) {
							bestPos = bestPosData.GetBestPosition();
							bestDay = bestPosData.GetDay();
						} else {
							if (bestPosData.GetBestPosition() < bestPos) {
								bestPos = bestPosData.GetBestPosition();
								bestDay = bestPosData.GetDay();
							} else if (bestPosData.GetBestPosition() == bestPos) {
								if (bestPosData.GetDay() > bestDay) {
									bestDay = bestPosData.GetDay();
								}
							}
						}
					}
				}

				bestPosData = new BestPositionData(url, bestPos, bestDay,
						rankData.GetURLID());
				bestPosResultSetAll.PutKeyValue(seKeywordURL, urlId, bestPosData);
				continue;
			}

			bestPosData = (BestPositionData) bestPosResultSetAll.GetValue(
					seKeywordURL, urlId);
			if (bestPosData == null) {
				bestPosData = new BestPositionData(url, rankData.GetPosition(),
						day, urlId.intValue());
				bestPosResultSetAll.PutKeyValue(seKeywordURL, urlId, bestPosData);
			} else {
				int crtPos = rankData.GetPosition();
				int prevPos = bestPosData.GetBestPosition();

				if ((prevPos == -1)) {
					bestPosData = new BestPositionData(url, rankData
							.GetPosition(), day, urlId.intValue());
					bestPosResultSetAll.PutKeyValue(seKeywordURL, urlId,
							bestPosData);
				} else if (crtPos <= prevPos) {
					bestPosData = new BestPositionData(url, rankData
							.GetPosition(), day, urlId.intValue());
					bestPosResultSetAll.PutKeyValue(seKeywordURL, urlId,
							bestPosData);
				} else {
					bestPosResultSetAll.PutKeyValue(seKeywordURL, urlId,
							bestPosData);
				}
			}
		}
	}

	/**
	 * Builds one newline-separated batch of inserts and runs it in a single executeSql call. Rows
	 * with a negative best position are skipped. addSEKeywordURL is called for every kept row to
	 * get the id the insert refers to. An SQL failure is only logged, so callers never see it.
	 */
	public void InsertBestPosResults(BestPosResultSet bestPos,
			int currentSEId, int currentKeywordId, ProjectUpdater updater,
			ReversedSEKeywordURLResultSet revRS, ProjectStorage.SEKeywordURL key) {
		if (bestPos == null || bestPos.GetKeys().size() == 0 || key == null) {
			return;
		}
		int id;
		StringBuffer query;
		BestPositionData bestPosData;

		Collection rankDataVector = bestPos.GetSecondaryKeys(key);
		if (rankDataVector == null) {
			return;
		}
		query = new StringBuffer();
		for (Object rankVectorElem : rankDataVector) {
			bestPosData = (BestPositionData) bestPos.GetValue(key, rankVectorElem);

			if (bestPosData.GetBestPosition() < 0) {
				continue;
			}
			id = GetStorage().addSEKeywordURL(currentSEId, currentKeywordId,
					bestPosData.GetURLID(), updater, revRS);
			query.append(SqlStatements
					.insertBestPosition(bestPosData, id)
					+ "\n");
		}
		try {
			updater.prepare(query.toString());
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO,
					"Failed to add best position data ", e);
		}
	}

	@Override
	public void EnableProjectChange(boolean flag) {
	}

	public boolean IsLoaded() {
		return loadComplete;
	}

	/**
	 * Does nothing before loading has completed. Without a UI only the flush is done. Each section
	 * has its own try block, so one failure does not stop the rest, and the flush always runs.
	 */
	@Override
	public void SavePrefs() {
		if (!loadComplete || storage == null) {
			return;
		}

		if (!Application.ShowUI()) {
			storage.savePreferences();
			return;
		}
		int c;
		storage.setIntPreference("LastSelectedKeyID", selectedKeyID);
		storage.setIntPreference("LastSelectedSEID", selectedSEId);

		try {
			c = uiState.getSelectedId();
			// Report codes 7, 8 and 9 are not stored; the last selected report is saved in their
			// place.
			if (c == 9 || c == 7 || c == 8) {
				c = getLastSelectedReport();
			}
			storage.setIntPreference("LastSelectedReport", c);
			storage.setBooleanPreference("URLInputPanelExpandStatus",
					URLInputPanel.getInstance(this).isExpandAll());
		} catch (Throwable th) {
			AbstractApplication.log(Level.INFO,
					"Could not save the selected report", th);
		}
		try {
			Vector urlIdsVector = GetSelectedURLIds();
			int urlIdsVectorSize = urlIdsVector.size();
			// An empty selection writes nothing, so a count saved earlier stays in the store.
			if (urlIdsVectorSize > 0) {
				int id;
				storage.setIntPreference("NumberOfSelectedURLIds",
						urlIdsVectorSize);
				for (int i = 0; i < urlIdsVectorSize; i++) {
					id = ((Integer) (urlIdsVector.get(i))).intValue();
					storage.setIntPreference("SelectedURLId" + i, id);
				}
			}
		} catch (Throwable th) {
			AbstractApplication.log(Level.INFO, "Could not save selected urls", th);
		}
		try {
			Vector keysVector = GetSelectedKeysVisibility(null);
			int keysVectorSize = keysVector.size();
			Collection allIds = GetActiveQueriesIDs(null);
			// A selection with as many ids as the active list is saved as count 0, and LoadPrefs
			// reads count 0 back as every active id.
			if (allIds != null
					&& keysVectorSize == allIds.size()) {
				storage.setIntPreference("NumberOfSelectedKeysVisibilityIds", 0);
			} else if (keysVectorSize > 0) {
				int id;
				storage.setIntPreference("NumberOfSelectedKeysVisibilityIds",
						keysVectorSize);
				for (int i = 0; i < keysVectorSize; i++) {
					id = ((Integer) (keysVector.get(i))).intValue();
					storage.setIntPreference("KeyVisId" + i, id);
				}
			}
		} catch (Throwable th) {
			AbstractApplication.log(Level.INFO,
					"Could not save the visibility keywords", th);
		}
		try {
			Vector keysVector = GetSelectedKeysCompetition(null);
			int keysVectorSize = keysVector.size();
			Collection allIds = GetActiveQueriesIDs(null);
			if (allIds != null
					&& keysVectorSize == allIds.size()) {
				storage.setIntPreference(
						"NumberOfSelectedKeysCompetitionIds", 0);
			} else if (keysVectorSize > 0) {
				int id;
				storage.setIntPreference(
						"NumberOfSelectedKeysCompetitionIds", keysVectorSize);
				for (int i = 0; i < keysVectorSize; i++) {
					id = ((Integer) (keysVector.get(i))).intValue();
					storage.setIntPreference("KeyCompetId" + i, id);
				}
			}
		} catch (Throwable th) {
			AbstractApplication.log(Level.INFO,
					"Could not save the competition keywords", th);
		}
		try {
			HashSet sesVector = GetSelectedSEsVisibility(null);
			int sesVectorSize = sesVector.size();
			Collection allIds = this.GetStorage().getSearchEngines(
					null).GetValues("1");
			if (allIds != null
					&& sesVectorSize == allIds.size()) {
				storage.setIntPreference("NumberOfSelectedSEsVisibilityIds", 0);
			} else if (sesVectorSize > 0) {
				int index = 0;
				storage.setIntPreference("NumberOfSelectedSEsVisibilityIds",
						sesVectorSize);
				for (Iterator i = sesVector.iterator(); i.hasNext();) {
					int id = ((Integer) i.next()).intValue();
					storage.setIntPreference("SEVisId" + index++, id);
				}
			}
		} catch (Throwable th) {
			AbstractApplication.log(Level.INFO,
					"Could not save the visibility search engines", th);
		}

		// save the preferences for the report panels
		try {
			Vector proxyVector = getUiProxyItems();
			for (int i = 0; i < proxyVector.size(); i++) {
				((AbstractSettingsPanel) (proxyVector.get(i))).onDeactivate();
			}
		} catch (Throwable th) {
			AbstractApplication.log(Level.INFO,
					"Could not save the reports preferences", th);
		}

		storage.savePreferences();

	}

	/**
	 * Entries saved as -1 are skipped. A missing or zero count means every active keyword, or
	 * every listed search engine, is selected.
	 */
	public void LoadPrefs() {
		selectedKeyID = storage.getIntPreference("LastSelectedKeyID", -1);
		selectedSEId = storage.getIntPreference("LastSelectedSEID", -1);

		// forget the last search engine if it is no longer active
		HashtableResultSet seResultSet = GetStorage().getSearchEngines(
				null);
		if (!ProjectStorage.containsActiveSE(selectedSEId, seResultSet)) {
			selectedSEId = -1;
		}

		int size;
		Vector bestVec;
		int length = storage.getIntPreference("NumberOfSelectedURLIds", -1);
		// This is the live selection list, and ids are appended to whatever it already holds.
		bestVec = GetSelectedURLIds();
		if (length > 0) {
			for (int i = 0; i < length; i++) {
				int prefInt = storage.getIntPreference("SelectedURLId" + i, -1);
				if (prefInt != -1) {
					bestVec.add(prefInt);
				}
			}
		} else {
			// With no saved url selection, the first page of the first domain in url panel order
			// is used.
			Integer id = findDefaultURLId(null);
			if (id != null) {
				bestVec.add(id);
			}
		}

		if (pendingItems == null) {
			pendingItems = new Vector();
		} else {
			pendingItems.clear();
		}
		size = storage.getIntPreference(
				"NumberOfSelectedKeysCompetitionIds", -1);
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				int id = storage.getIntPreference("KeyCompetId" + i, -1);
				if (id != -1) {
					pendingItems.add(id);
				}
			}
		} else {
			ArrayList allIds = GetActiveQueriesIDs(null);
			if (allIds != null) {
				pendingItems.addAll(allIds);
			}
		}

		if (pendingUrls == null) {
			pendingUrls = new Vector();
		} else {
			pendingUrls.clear();
		}
		size = storage
				.getIntPreference("NumberOfSelectedKeysVisibilityIds", -1);
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				int id = storage.getIntPreference("KeyVisId" + i, -1);
				if (id != -1) {
					pendingUrls.add(id);
				}
			}
		} else {
			ArrayList allIds = GetActiveQueriesIDs(null);
			if (allIds != null) {
				pendingUrls.addAll(allIds);
			}
		}

		if (dirtyIds == null) {
			dirtyIds = new HashSet();
		} else {
			dirtyIds.clear();
		}
		size = storage.getIntPreference("NumberOfSelectedSEsVisibilityIds", -1);
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				int id = storage.getIntPreference("SEVisId" + i, -1);
				if (id != -1) {
					dirtyIds.add(id);
				}
			}
		} else {
			Collection allIds = GetSearchEngines(null)
					.GetValues("1");
			if (allIds != null) {
				for (Iterator i = allIds.iterator(); i.hasNext();) {
					// Search engine ids come back as strings and are stored as Integer so they
					// compare equal to ids added elsewhere.
					dirtyIds.add(Integer.valueOf((String) i.next()));
				}
			}
		}
	}

	// first page id of the first domain, in the url panel's order, that has pages
	private Integer findDefaultURLId(DatabaseAccess db) {
		Integer result = null;
		ArrayList arList = new ArrayList();
		Set strings = GetStorage().getDomains(db).GetKeys();
		for (String temp : (Set<String>)strings) {
			arList.add((DomainValue) GetStorage().getDomains(db)
					.GetValue(temp));
		}
		URLInputPanel.sortPages(arList, this);

		for (Object tempVal : (ArrayList<DomainValue>)arList){
			if (tempVal == null) {
				continue;
			}
			Integer id = ((DomainValue)tempVal).GetId();
			Collection urls = GetStorage().getDomainPages(db)
					.GetSecondaryKeys(id);

			// Takes whichever page id the collection yields first.
			if (urls != null && urls.size() > 0) {
				result = (Integer) urls.iterator().next();
			}
			if (result != null) {
				break;
			}
		}
		return result;
	}

	@Override
	public JFrame GetUIFrame() {
		if (userInterface == null)
			return null;
		else
			return UserInterface.getMainFrame();
	}

	@Override
	public ProjectBase GetProjectStorage() {
		return storage;
	}

	@Override
	public DatabaseContainer GetMonthStorage() {
		return caseStore;
	}

	public void SetSelectedSEID(int i) {
		selectedSEId = i;
	}

	public void SetSelectedKeyID(int i) {
		selectedKeyID = i;
	}

	public void SetSelectedKeys(Vector vector) {
		// The caller's vector is stored as is, without a copy.
		recentURLIds = vector;
	}

	/**
	 * An empty selection is refilled with all active keyword ids, so an empty selection is never
	 * kept. The returned vector is the live state.
	 */
	public Vector GetSelectedKeysVisibility(DatabaseAccess db) {
		if (pendingUrls == null) {
			pendingUrls = new Vector();
		}
		if (pendingUrls.size() == 0) {
			ArrayList keyIdCollection = GetActiveQueriesIDs(db);
			if (keyIdCollection != null) {
				pendingUrls.addAll(keyIdCollection);
			}
		}
		return pendingUrls;
	}

	public HashSet GetSelectedSEsVisibility(DatabaseAccess db) {
		if (dirtyIds == null) {
			dirtyIds = new HashSet();
		}
		// As with keywords, an empty set is refilled with every listed search engine id.
		if (dirtyIds.size() == 0) {
			Collection allSEs = GetSearchEngines(db)
					.GetValues("1");
			if (allSEs != null) {
				for (Iterator i = allSEs.iterator(); i.hasNext();) {
					dirtyIds.add(Integer.valueOf((String) i.next()));
				}
			}
		}
		return dirtyIds;
	}

	public void SetSelectedKeysVisibility(Vector vector) {
		if (pendingUrls == null) {
			pendingUrls = new Vector();
		} else {
			pendingUrls.clear();
		}
		if (vector != null) {
			pendingUrls.addAll(vector);
		}
	}

	public void SetSelectedSEsVisibility(HashSet set) {
		if (dirtyIds == null) {
			dirtyIds = new HashSet();
		} else {
			dirtyIds.clear();
		}
		if (set != null) {
			dirtyIds.addAll(set);
		}
	}

	public void SetSelectedKeysCompetition(Vector vector) {
		if (pendingItems == null) {
			pendingItems = new Vector();
		} else {
			pendingItems.clear();
		}
		if (vector != null) {
			pendingItems.addAll(vector);
		}
	}

	public Vector GetSelectedKeysCompetition(DatabaseAccess db) {
		if (pendingItems == null) {
			pendingItems = new Vector();
		}
		// Refilled from the active keywords whenever empty, like the visibility list.
		if (pendingItems.size() == 0) {
			ArrayList keyIdCollection = GetActiveQueriesIDs(db);
			if (keyIdCollection != null) {
				pendingItems.addAll(keyIdCollection);
			}
		}
		return pendingItems;
	}

	public Vector GetSelectedKeys() {
		return recentURLIds;
	}

	public void SetSelectedURLIds(Vector ids) {
		// Copies the given ids, so later changes to the caller's vector do not reach the
		// selection. A null argument throws NullPointerException.
		bestPositionList = new Vector(ids);
	}

	public int GetSelectedSEID() {
		return selectedSEId;
	}

	public int GetSelectedKeyID() {
		return selectedKeyID;
	}

	public Vector GetSelectedURLIds() {
		if (bestPositionList == null) {
			bestPositionList = new Vector();
		}
		return bestPositionList;
	}
	public static final int MODE_MULTIPLE_DATE	= 3;

	private boolean pendingSEChange;
	private boolean pendingURLChange;



    public static final String SELECTED_URL_COUNT = "NumberOfSelectedURLIds";
    public static final String KEY_COMPETITION_ID = "KeyCompetId";

    public static final int MODE_SINGLE_DATE = 1;
 

    /**
     * Loads the project's data and, for an existing file, runs the load steps, license checks and
     * first-load dialogs. The date templates, last-project record and category cache reset run for
     * new files too.
     */
    @Override
    public void Load(boolean forceStorageLoad, boolean isNewFile) throws ConfigurationException{
        
    	AbstractApplication.log(Level.CONFIG, 
				"--------------------------------------------------------------------" +
				"Loaded project " + projectName);

        setNotificationsEnabled(true);
        
        loadProjectData(forceStorageLoad, isNewFile);
        
        bookmarks = null;
        
        // A new file has no stored data yet, so the load steps, license checks and start-up
        // dialogs are skipped.
        if (!isNewFile) {
            clearCaches();
            finishLoad(forceStorageLoad, isNewFile);
            
            // With remote database access, only the server license is checked. No trial dialogs or
            // UI assistants are shown.
            if (AbstractApplication.IsRemoteDatabaseAccess()) {
				if (!LicenseManager.isServerLicenseLoaded()) {
					Application.GetStorage().checkLicenseAndServer();
				}else {
					Application.GetStorage().checkLicenseLimit();
				}
			}
            else {
            
				// autoRefresh starts true and is cleared at the end of Load, so the trial or
				// evaluation dialog appears only on the first load.
				if (userInterface != null && autoRefresh) {
					if (LicenseManager.isTrialMode()) {
						userInterface.ShowTrialDialog();
					}else if (LicenseManager.isLimited()) {
						Application.GetInstance().ShowEvaluationDialog(userInterface);
					}
				}
        			
	            if (Application.ShowUI()) {
					// The assistant and feature dialogs are Swing UI, so they always run on the
					// event dispatch thread.
					if (EventQueue.isDispatchThread()) {
						showAssistantOnLoad();
						showFeaturesIfVersionChanged();
						WebsiteAnalysisDialog.closeWindow();
					}else {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								showAssistantOnLoad();
								showFeaturesIfVersionChanged();
								WebsiteAnalysisDialog.closeWindow();
							}
						});
					}
	                }
            }
            
            // A trial project holding more than 45 distinct days of data is expired: a dialog with
            // a UI, otherwise the process exits with status -7.
            if (LicenseManager.isTrialMode()) {
				if (GetStorage().getAllDaysSet().GetKeys().size() > 45) {
					if (userInterface != null) {
						new LicenseExpiredDialog(UserInterface.getMainFrame(), true, false, false).ShowDialog();
					}else {
						Application.Exit(-7);
					}
				}
			}
        }

        //set the default multiple date templates to work on project
        GetDefaultMultipleSelectDateTemplates();
        GetStorage().loadDateTemplates();
        Application.GetStorage().loadKeywordCategories(GetID()); // the project's keyword categories, read by CategoryManager
        CategoryManager.invalidateCache();
        AbstractApplication.CheckNumberOfProjects(true);
        
        // Cleared after the first load so later loads skip the start-up dialogs.
        if (autoRefresh) {
        	autoRefresh = false;
        }
    }

    /**
     * Returns false only when nothing was chosen and no new project was requested. Creating a new
     * project opens the wizard and does not call Load.
     */
    @Override
    public boolean TryLoadProject(boolean loadAll) throws ConfigurationException {
       
        ProjectChooser lpc = (ProjectChooser) GetProjectChooserDialog();
        String projectNameToLoad = null;
        boolean createNewProject = false;
        // If the chooser dialog returns false, the last selected project is loaded instead of
        // asking again.
        if (!lpc.ShowDialog(true, true)) {
        	projectNameToLoad = Application.GetApplicationStorage().getLastSelectedProject();
        }else if (lpc.WasCanceled()) {
            projectNameToLoad = null;
        }else if(lpc.CreateNewProject()){
            projectNameToLoad = null;
            createNewProject = true;
        }else {
            projectNameToLoad = lpc.GetSelectedProjectName();
        }
        
        if (projectNameToLoad == null && !createNewProject) {
            return false;
        }

        if (projectNameToLoad == null) {
            UserInterface.ShowNewProjectStepByStep();
        } else {
        	
            this.projectName = projectNameToLoad;
            if (userInterface != null) {
            	userInterface.ChangeProjectSelection(projectName, Application.GetStorage().getProjects((DatabaseAccess) null), false); 
            }
            Load(loadAll, createNewProject);            
        }
        return true;
    }

	
	public int GetPreviouslySelectedNonRemovableTab(){
		return fullUpdateCount;
	}
	


	/**
	 * Report panels are Swing components, so the switch is always done on the event dispatch
	 * thread.
	 */
	@Override
	public void SetActiveReportAt(final int reportIndex){
		if (EventQueue.isDispatchThread()) {
			setActiveReport(reportIndex);
		}else {
			SwingUtilities.invokeLater(new Runnable() {
			
				public void run() {
					setActiveReport(reportIndex);
				}
			
			});
		}
	}
	
	private final void setActiveReport(int reportIndex){
		// Only indices up to 5 are remembered as the previously selected tab.
		if( reportIndex<= 5)
		{
			fullUpdateCount = reportIndex;
		}
		
		boolean found = false;
		Vector visible = getUiProxyItems();
		for(int i=0;i<visible.size();i++){
			int order = ((AbstractSettingsPanel)visible.get(i)).getOrder();
			if(order==reportIndex){
				found = true;
				break;
			}
		}
		
		// An index that matches no visible panel falls back to the first visible panel. Nothing
		// changes when no panel is visible.
		if(!found){
			if(visible.size()==0) return;
			reportIndex = ((AbstractSettingsPanel)visible.get(0)).getOrder();
		}
		
		AbstractSettingsPanel panel = uiState.findItemById(reportIndex);
		if(panel == null) return;
		
		// Swapping in the search engine and keyword input panels is turned off while the overview
		// report is active and turned back on for any other report.
		if(panel instanceof OverviewRankReport){
			SEInputPanel.getInstance(this).setSwapPanelsEnabled(false);
			SEInputPanel.getMultiSelectInstance(this).setSwapPanelsEnabled(false);
			KeywordInputPanel.getSelectionPanel(this).setSwapEnabled(false);
			KeywordInputPanel.getVisibilityPanel(this).setSwapEnabled(false);
			KeywordInputPanel.getCompetitionPanel(this).setSwapEnabled(false);
		}else{
			SEInputPanel.getInstance(this).setSwapPanelsEnabled(true);
			SEInputPanel.getMultiSelectInstance(this).setSwapPanelsEnabled(true);
			KeywordInputPanel.getSelectionPanel(this).setSwapEnabled(true);
			KeywordInputPanel.getVisibilityPanel(this).setSwapEnabled(true);
			KeywordInputPanel.getCompetitionPanel(this).setSwapEnabled(true);
		}
		
		AbstractApplication.log(Level.CONFIG, "Set " + uiState.findItemById(reportIndex).getTitleKey() + " as active report (index " + reportIndex + ") in project " + projectName);

		uiState.select(reportIndex);

		//now get the active report
		AbstractSettingsPanel activePanelItem = uiState.getSelected();

		// and present its data
		if (activePanelItem != null) {
			
			AbstractApplication.log(Level.FINE, "Active report is now: " + activePanelItem.getTitleKey());
			// A panel without a main component leaves the left side of the window unchanged.
			if(activePanelItem.getMainPanel() == null) return;

			userInterface.SetLeftComponent(activePanelItem.getMainPanel());
		} else {
			AbstractApplication.log(Level.FINE, "Cannot set active report.");
		}
	}
	
	/**
	 * On Java 1.5 the UI is built on the calling thread and the main window is shown here.
	 * Otherwise the UI is built synchronously on the event dispatch thread.
	 */
	public void SetUserInterface(){
		if (OsDetector.isJava15()) {
			SetUI();
			showMainWindow();
		}else {
        
	        try {
	            SwingUtilities.invokeAndWait(new Runnable() {
	                public void run(){
	                	SetUI();
	                }
	            });  
	        }catch (Throwable ex) {
				// invokeAndWait throws when already on the dispatch thread or when the task fails.
				// Either way the UI is then built directly on the current thread.
				Application.log(Level.SEVERE, "Error loading UI", ex);
				SetUI();
	        }
		}
	}

	public void SetUI(){
		// Once the first load is over, a configuration error stops the UI from being rebuilt.
		if (!firstLoad && getConfigurationError() != null) {
			return;
		}
		
		userInterface = UserInterface.GetInstance(this);
		userInterface.CreateUserInterface();
	}
	
	/**
	 * Only acts on Java 1.5. Other runtimes show the frame through showMainFrame.
	 */
	private void showMainWindow(){
		if(OsDetector.isJava15()){
			userInterface.ShowMainFrame();
			userInterface.waitForUiReady();
			Splash.HideSplash();
			return;
		}
	}
	
	private void showMainFrame(){
		if(userInterface==null) return;
		if(OsDetector.isJava15()) return;
		
		// On the dispatch thread the frame is shown before the splash is hidden. When posted from
		// another thread, the splash is hidden first.
		if(EventQueue.isDispatchThread()){
			userInterface.ShowMainFrame();
			Splash.HideSplash();
		}else{
			SwingUtilities.invokeLater(new Runnable() {
		        public void run() {
		        	Splash.HideSplash();
		        	userInterface.ShowMainFrame();
		        }
		    });
		}
	}

	public boolean SetProjectName(String name) {
		return SetProjectName(name, false, false, true, false);
	}
	
	/**
	 * Writes "0" to the FullUpdateToday setting of the current project, which need not be this
	 * instance.
	 */
	public void ResetUpdateTodayStatus()
	{
		((Project) currentProject).GetStorage().putSetting("FullUpdateToday", "0", true);
	}

	public boolean SetProjectName(String name, boolean silent) {
		return SetProjectName(name, false, silent, true, false);
	}
	
	/**
	 * Returns false without an event while an update runs, or when there are no changes and no
	 * pending flags.
	 */
	public boolean Update(ArrayList searchEngines, ArrayList keywords, ArrayList domains, boolean openAudit, boolean isRebrand) {
		if(UpdateIsRunning()) return false;
		
		if((searchEngines!=null && searchEngines.size()!=0) || (keywords!=null && keywords.size()!=0) || (domains!=null && domains.size()!=0) || openAudit == true){
			updateDatabase(GetStorage().createProjectDatabaseAdapter(searchEngines, keywords, domains, openAudit));
			
			// The three passes add to one DatabaseChangeInfo, so listeners get one event carrying
			// every change type. The keyword list is classified by markURLChanges.
			DatabaseChangeInfo info = markURLColorChanges(domains, 
					  markUpdateFlags(searchEngines, 
							  markURLChanges(keywords, new DatabaseChangeInfo(0))));
			
			if(openAudit == true) info.addChangeType(DatabaseChangeInfo.CHANGE_TYPE_COLOR);
			if(isRebrand == true) info.addChangeType(DatabaseChangeInfo.CHANGE_TYPE_3);

			notifyChanged(info);
			
			return true;
		}
		else
		{
			// With no component changes, only the pending search engine and URL flags decide
			// whether an event is sent.
			DatabaseChangeInfo info = new DatabaseChangeInfo(0);
			if(pendingSEChange) info.addChangeType(DatabaseChangeInfo.CHANGE_TYPE_SEARCH_ENGINE);
			if(pendingURLChange) info.addChangeType(DatabaseChangeInfo.CHANGE_TYPE_URL);

			if(!pendingSEChange && !pendingURLChange){
				return false;
			}
			// The flags are cleared only after an event is built from them, so no pending change
			// is dropped.
			pendingURLChange = false;
			pendingSEChange = false;
			notifyChanged(info);
			return true;
		}
	}
	
	private void notifyChanged(DatabaseChangeInfo changeInfo){
		// Stale selections are reset before listeners run, so they never see the id of a removed
		// search engine or query.
		clearStaleSelection();
		DatabaseChangedEvent evt = new DatabaseChangedEvent(caseStore.getDatabase(), changeInfo);
		notifyDatabaseChanged(evt);
	}

	private void clearStaleSelection() {
		// Search engine ids are held as strings, so the selected id is compared as text. For
		// example, 7 becomes "7", and -1 never matches.
		Collection c = GetSearchEngines(null).GetValues("1"); 
		String selectedSEIdString = Integer.toString(selectedSEId);
		if( c==null || !c.contains(selectedSEIdString)){
			selectedSEId = -1;
		}
		
		if( GetStorage().getQueryById(selectedKeyID)==null ){
			if(this.recentURLIds!=null){
				// Only the first entry equal to the removed query id is dropped.
				for(Iterator it = this.recentURLIds.iterator(); it.hasNext();){
					Object obj = it.next();
					if( ((Integer)obj).intValue()==selectedKeyID ){
						// Removing through the Vector while iterating is allowed here only because
						// the loop stops at once. Calling next() afterwards would throw
						// ConcurrentModificationException.
						this.recentURLIds.remove(obj);
						break;
					}
				}
			}
			selectedKeyID = -1;
		}
	}

	/**
	 * Any non-empty list adds CHANGE_TYPE_3. Statuses 0, 3 and 5 also reset the full-update-today
	 * setting, once per call.
	 */
	private DatabaseChangeInfo markUpdateFlags(ArrayList searchEngines, DatabaseChangeInfo dbInfo) {

		if(dbInfo==null) dbInfo = new DatabaseChangeInfo(0);

		boolean needReset = false;
		if(searchEngines!=null && searchEngines.size()>0){
			for (Iterator iter = searchEngines.iterator(); iter.hasNext();) {
				ProjectComponent pcomp = (ProjectComponent) iter.next();
				switch(pcomp.status){
				case 0:
				case 3:
				case 5:
					needReset = true;
					break;
				}
			}
			dbInfo.addChangeType(DatabaseChangeInfo.CHANGE_TYPE_3);
			if(needReset) ResetUpdateTodayStatus();
		}
		return dbInfo;
	}

	private DatabaseChangeInfo markURLChanges(ArrayList urls, DatabaseChangeInfo dbInfo) {
		if(dbInfo==null) dbInfo = new DatabaseChangeInfo(0);

		boolean updateFlags = false;
		if(urls!=null && urls.size()>0){
			for (Iterator iter = urls.iterator(); iter.hasNext();) {
				ProjectComponent pcomp = (ProjectComponent) iter.next();

				// For statuses -1, 0 and 1, a component with a builder is compared with its
				// earlier state. If it was in status 3 or 4, the change counts as a domain change.
				switch(pcomp.status){
				case -1:
				case 0:
				case 1:{
					if(pcomp.builder == null)
						dbInfo.addChangeType(DatabaseChangeInfo.CHANGE_TYPE_URL);
					else {
						ProjectComponent oldPcomp = pcomp.builder.build();
						if(oldPcomp.status != 3 && oldPcomp.status != 4)
							dbInfo.addChangeType(DatabaseChangeInfo.CHANGE_TYPE_URL);
						else
							dbInfo.addChangeType(DatabaseChangeInfo.CHANGE_TYPE_DOMAIN);
					}
					// Of the first group, only status 0 resets the full-update-today setting.
					if(pcomp.status == 0)
						updateFlags = true;
					break;
				}
				case 2:
				case 4:
					dbInfo.addChangeType(DatabaseChangeInfo.CHANGE_TYPE_DOMAIN);
					break;
				case 3:
				case 5:
					dbInfo.addChangeType(DatabaseChangeInfo.CHANGE_TYPE_DOMAIN);
					updateFlags = true;
					break;
				// Unknown statuses count as URL changes.
				default:
					dbInfo.addChangeType(DatabaseChangeInfo.CHANGE_TYPE_URL);
					break;
				}
			}

			if(updateFlags)
				ResetUpdateTodayStatus();
		}
		return dbInfo;
	}
	
	public void ClearURLColorHash() {
		foundUrlPages.clear();		
	}
	
	/**
	 * Status -1 adds the search engine change type. Every other status adds the color type.
	 * Statuses -1, 2, 5, 6 and 7 also clear both the local page cache and the storage's
	 * matched-URL cache.
	 */
	private DatabaseChangeInfo markURLColorChanges(ArrayList urls, DatabaseChangeInfo dbInfo) {
		if(dbInfo==null) dbInfo = new DatabaseChangeInfo(0);
		
		boolean clearFoundPages = false;
		if(urls!=null && urls.size()>0){
			for (Iterator iter = urls.iterator(); iter.hasNext();){			
				
				ProjectComponent pcomp = (ProjectComponent)iter.next();
				
				switch(pcomp.status){
				case -1:
				{
					clearFoundPages = true;
					dbInfo.addChangeType(DatabaseChangeInfo.CHANGE_TYPE_SEARCH_ENGINE);
					break;
				}
				default:
					if(pcomp.status == 5 || pcomp.status == 2 || pcomp.status == 6 || pcomp.status == 7)
					{
						clearFoundPages = true;
					}
					dbInfo.addChangeType(DatabaseChangeInfo.CHANGE_TYPE_COLOR);
					break;
				}
			}
		}

		// Both caches are cleared together so neither keeps matches the other has dropped.
		if(clearFoundPages){
			foundUrlPages.clear();
			GetStorage().clearMatchedURLCache();
		}
		
		return dbInfo;
	}
	
	/**
	 * Returns null for a null color or URL, or an unknown URL, and an empty list when no URLs
	 * match. Only the returned components carry the new color. Nothing is stored by this method.
	 */
	public ArrayList UpdateProjectURLColor(String urlString, Color newColor, DatabaseAccess db){
		if (newColor == null || urlString == null ) return null;
		
		int urlId = GetURLID(urlString, db);
		if (urlId == -1) return null;
		
		IntHashSet idSet = GetStorage().getMatchedURLIds(urlId, db);

		ProjectStorage storage = GetStorage();

		ArrayList urlList = new ArrayList();
		if (idSet == null) return urlList;
		
		int[] ids = idSet.getKeys();
		for (int i = 0; i < ids.length; i++) {
			int id = ids[i];
			
			// Matched ids without a domain page are skipped.
			DomainPage domainPage = storage.getDomainPages(db).GetPageForId(id);
			if (domainPage != null) {
				UpdateProjectURLColor(urlList, domainPage, newColor, db);
			}
		}
		
		return urlList;
	}


	/**
	 * Sets the color on the domain value itself and adds it as a status -1 component. In
	 * markURLColorChanges that status clears the matched-page caches. A domain shared by several
	 * pages is added once per page.
	 */
	public void UpdateProjectURLColor(ArrayList urls, DomainPage d, Color color, DatabaseAccess db){
		DomainValue dv = (DomainValue)GetStorage().getDomains(db).GetValue(d.GetDomainName());
		ProjectComponent pc = new ProjectComponent(dv.GetDomain(), -1);
		dv.SetColor(color);
		pc.value = dv;
		urls.add(pc);
	}
			
	/**
	 * Unlike UpdateDomain, this runs even while an update is in progress and does not reset stale
	 * selections.
	 */
	public void NotifyURLsChanged(ArrayList urls) {
		updateDatabase(GetStorage().createDomainsProjectAdapter(urls));
		DatabaseChangeInfo info = markURLColorChanges(urls, null);
        notifyDatabaseChanged(new DatabaseChangedEvent(caseStore.getDatabase(), info));
	}

	public void UpdateDomain(ProjectComponent pc) {
		// Changes are ignored without notice while an update runs.
		if(UpdateIsRunning()) return;
		
		updateDatabase(GetStorage().createDomainProjectAdapter(pc));
		ArrayList urls = new ArrayList();
		urls.add(pc);
		
		DatabaseChangeInfo info = markURLColorChanges(urls, null);
        DatabaseChangedEvent evt = new DatabaseChangedEvent(caseStore.getDatabase(), info);
        notifyDatabaseChanged(evt);
	}
	
	/**
	 * Returns null without a message when the license is below professional, for unlisted report
	 * types, and for types 8 and 9 without an enterprise or server license.
	 */
	public AbstractReportGenerator GenerateReport(ReportTemplate rt, Object selectionKey) {
		if(!LicenseManager.isAtLeastProfessional()) return null;
		
		rt.setCompleted(false);
		
		String errorMessage = null;
		boolean runningApp = Application.ShowUI();
		
		String name = rt.getTemplateName()!=null 
		? "'" +  rt.getTemplateName() + "'" 
		: LocalizedStrings.getString(Application.getResourceBundle(), "quick.report");
		
		AbstractReportGenerator generator = null;
		try {
			// An empty search engine, query or page selection sets the error message before
			// returning, so the finally block still reports it.
			if(rt.getSelectedSes().size()==0 || rt.getFilteredQueries().size()==0 || rt.getSelectedPages().size()==0){
				errorMessage= LocalizedStrings.getString(resourceBundle, "report.empty.warning.text") + " " + "(" + rt.getTemplateName() + ")";
				return null;
			}
						
			// The output folder (the base folder of the template) must exist or be creatable.
			File outputFolder = new File(rt.getBaseDir());
			if(!outputFolder.isDirectory() && !outputFolder.mkdirs()){
				errorMessage= LocalizedStrings.format(resourceBundle, "report.path.invalid", rt.getBaseDir());
				AbstractApplication.log(Level.INFO, errorMessage);
				return null;
			}
			
			switch(rt.getType()){
			case 0: {
				if (rt.isMultipleDate()){
					generator = new RankInTimeReport2(this, rt , runningApp);
				}else{
					generator = new com.evdevel.awebrank.reports.currentrank.CurrentRankReportSection(this, rt , runningApp);
				}
				break;
			}
			case 1:
				generator = new TopSitesReport2(this, rt , runningApp);
				break;
			case 2:
				generator = new OverviewReport(this, rt , runningApp);
				break;
			case 3:
				if (rt.isMultipleDate()){
					generator = new SearchEngineRankTimeReport(this, rt , runningApp);
				}else{
					generator = new com.evdevel.awebrank.reports.html.SeRankReport(this, rt , runningApp);
				}
				break;
			case 4: {
				if (rt.isMultipleDate()){
					generator = new RankInTimeReport(this, rt,runningApp);
				}else{
					generator = new com.evdevel.awebrank.reports.keywordrank.RankReport(this, rt , runningApp);
				}
				break;
			}
			case 5:{
				generator = new VisibilityReport(this, rt , runningApp);
				break;
			}
			case 6:{
				generator = new CompetitionReport2(this, rt , runningApp);
				break;
			}
			case 8:{
				if(!LicenseManager.isEnterpriseOrServer()) return null;				
				generator = new ExportRankReport(this, rt , runningApp);
				break;
			}
			case 9: {
				if(!LicenseManager.isEnterpriseOrServer()) return null;				
				generator = new TopSitesExportReport(this, rt , runningApp);
				break;
			}
			}
		} catch (IOException ex) {
			errorMessage = LocalizedStrings.format(resourceBundle, "rep.writer.err", name, LocalizedStrings.getString(resourceBundle, "rep.writer.access.err"));	
			AbstractApplication.log(Level.INFO, errorMessage, ex);
		} catch (DocumentException ex) {
			errorMessage = LocalizedStrings.format(resourceBundle, "rep.writer.err", name, LocalizedStrings.format(resourceBundle, "rep.writer.doc.err", rt.getOutputFilePath() )); 
			AbstractApplication.log(Level.INFO, errorMessage, ex);	
		} catch (Throwable ex) {
			errorMessage = LocalizedStrings.format(resourceBundle, "rep.writer.err", name, LocalizedStrings.getString(resourceBundle, "rep.writer.access.err"));
			AbstractApplication.log(Level.INFO, errorMessage, ex);	
		}finally {
			// A return here replaces any return from the try block. Every recorded error yields
			// null.
			if(errorMessage != null) {
				rt.setCompleted(true);
				// A dialog is shown only when the UI runs and no update is active. Without a UI,
				// the failure goes to the user log at level 2.
				if(runningApp && !isUpdateActive())
					JOptionPane.showMessageDialog(GetUIFrame(), errorMessage, LocalizedStrings.getString(Application.getResourceBundle(), "error"),  JOptionPane.ERROR_MESSAGE);
				if(!runningApp) {
					String logString = LocalizedStrings.format(resourceBundle, "event.report.failed.generated", rt.getTemplateName(), errorMessage);
					UserLogger.getInstance().logMessage(2, logString);
				}
				return null;
			}
		}
		
		// Without a UI, the user log gets type 0 for email reports and type 2, with the
		// generator's error message, otherwise.
		if(generator!=null){
			generator.setReportData(selectionKey);
			generateReport(generator);			
			if(!runningApp){
				UserLogger logger = UserLogger.getInstance();
				int type = -1;
				String logString = "";
				if(generator.isEmailReport()){
					type = 0;
					logString = LocalizedStrings.format(resourceBundle, "event.report.generated", rt.getTemplateName()); 
				}else{
					errorMessage = generator.getErrorMessage();
					type = 2;
					logString = LocalizedStrings.format(resourceBundle, "event.report.failed.generated", rt.getTemplateName(), errorMessage);
					
				}
				logger.logMessage(type, logString);
			}
		}
		return generator;
	}
	
	/**
	 * Only the first template built from the UI template is generated.
	 */
	public AbstractReportGenerator GenerateReport(ReportUITemplate rt) {
		if(!LicenseManager.isAtLeastProfessional()) return null;
		if(rt == null){
			return null;
		}
		ArrayList list = new ArrayList();
		list.add(rt);
		
		ArrayList reports = buildReportTemplates(list, false);
		if(reports==null || reports.size()==0) return null;
		
		return GenerateReport((ReportTemplate)reports.get(0));
	}
	
	public AbstractReportGenerator GenerateReport(ReportTemplate rt){
		return GenerateReport(rt, null);
	}
	
	/**
	 * Ignored while an update runs. Stale selections are reset here because this path does not go
	 * through notifyChanged.
	 */
	public void UpdateSE(ProjectComponent pc) {
		if(UpdateIsRunning()) return;
		
		updateDatabase(GetStorage().createSEProjectAdapter(pc));
		ArrayList searchEngines = new ArrayList();
		searchEngines.add(pc);
		DatabaseChangeInfo info = markUpdateFlags(searchEngines, null);
		clearStaleSelection();
        
        DatabaseChangedEvent evt = new DatabaseChangedEvent(caseStore.getDatabase(), info);
		notifyDatabaseChanged(evt);
	}

    private static Vector defaultDateTemplates = null;

    private static ArrayList sharedItems;
    // update mode of the last started update
    private int stopReason = 0;
    private HashMap attributes;
    private ScheduleTemplate gatherer;
    // set when a multi-project update is stopped or finished
    private boolean activeFlag = true;
    // the proxies the current update runs through, null when none is configured
    private Vector dataSets;
    // set while the first-time dialog is shown, so the assistant is not shown on top of it
    private boolean loadingFlag;
    private SearchScheduler gatherer2;

    private boolean modified = false;
    private HashMap domainCache;
    public static final int COLUMN_COUNT = 13;

    public void UpdateQuery(ProjectComponent queryObj) {
        // Edits are ignored while an update runs. Otherwise the change is applied first so that
        // markURLChanges sees the stored query.
        if (UpdateIsRunning())
            return;
        updateDatabase(GetStorage().createQueryProjectAdapter(queryObj));

        ArrayList l = new ArrayList();
        l.add(queryObj);
        notifyChanged(markURLChanges(l, null));
    }

    public void UpdateQueries(ArrayList queryObj) {
        if (UpdateIsRunning())
            return;

        updateDatabase(GetStorage().createQueriesProjectAdapter(queryObj));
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
            GetStorage().setEmailClient(emailssets);
            // selectedSEs must not be null, because the ArrayList copy constructor throws on null.
            GetStorage().updateSEKeywords(new ArrayList<Object>(selectedSEs));
            GetStorage().saveSelectedSELists(props);
            if (prefs != null) {
                for (Object pref1 : prefs) {
                    // Every element of prefs must be an SEProperties, or the cast throws.
                    SelectSearchEngines.SEProperties pref = (SelectSearchEngines.SEProperties) pref1;
                    GetStorage().saveSearchEngineProjectInfo(pref.GetSearchEngineProjectInfo());
                }
            }
            // The id is looked up by name after the project data is saved. The FTP data and
            // project information below are stored under it.
            projectId = Application.GetApplicationStorage().getProjects(null).GetProjectId(projectName);
            if (httpAuthInfos != null) {
                AbstractApplication.GetApplicationStorage().saveClientFtps(httpAuthInfos, projectId);
            }
            saveProjectInformation(2, projectId, AbstractApplication.GetApplicationStorage());
            ReportTemplate.createDefaultTemplates(this);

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
                LocalizedStrings.getString(Application.getResourceBundle(), "button.donotshowagain"));

        int userOption;
        String title = LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                "warning");

        if (SearchScheduler.isNiceToSEs()) {

            String msg = LocalizedStrings.format(AbstractApplication.getResourceBundle(),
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

            String msg = LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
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

        ProjectUpdateTracker.startMultiUpdate(ids, gatherer != null ? gatherer.getId() : -1, comment, ProjectListItem.joinNames(names));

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
                                    ProjectUpdateTracker.logMultipleUpdate();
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
        // Only a confirmation (or a question turned off after one) starts the full update; a
        // cancel leaves the project untouched.
        UrlChangeDialog hp = new UrlChangeDialog(true) {
            @Override
            protected void onConfirmed() {
                StartGathering(0);
            }

            @Override
            protected void onSkipped() {
                StartGathering(0);
            }
        };
        hp.show();
    }

    /**
     * Collects the search engines and queries for the given mode and starts the update.
     */
    private boolean startUpdateForMode(int mode) {
        if (!AbstractApplication.HasRight(6)) {
            UserInterface.showNoRightsWarning();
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
                        Integer.parseInt(storage.getPreference("FullUpdateToday", "0"))) {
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
            userInterface.SetReportOutputView((AbstractSettingsPanel) ctx, outputViewSetter);
        }
    }

    public ProjectDbApi GetDatabase() {
        return caseStore.getDatabase();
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
        Vector dateRanges = Application.GetStorage().getSimpleMultipleDates();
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
    /**
     * The month database tells its listeners (this project is registered by
     * MonthStorage.forProject) about changes; they go to the report tabs.
     */
    public void databaseChanged(DatabaseChangedEvent event) {
        notifyDatabaseChanged(event);
    }

    public ProjectStorage GetStorage() {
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
	private int cachedInt;
	private boolean firstChangeNotified = false;
	private ArrayList pendingEntries;

	private static ArrayList pendingUpdates;
	private com.evdevel.awebrank.project.ProjectUpdater currentUpdate;
	public static final boolean DEBUG_MODE = false;
	public static final int DEFAULT_VALUE = 13;	
		
	/**
	 * prepares and starts an automatic ranking check update
	 * @return true if has successfully started, or false otherwise
	 */
	private boolean startScheduledRankUpdate() {
		if (! LicenseManager.isEnterpriseOrServer()) {    
			return false;
		  }

		int iPageRankDays = -1;
		// verify if automatic page rank update should be started
		if (GetStorage().getBooleanPreference("GetPageRank", true)) {
			int iPageRankLastUpdated = GetStorage().getIntPreference("PageRankLastUpdated", -1);
			
			// if never set, page rank will be updated
			if (iPageRankLastUpdated == -1) {
				iPageRankDays = 1;
			}
			
			// if updated within the configured period
			if (iPageRankLastUpdated + 
					30 * GetStorage().getIntPreference("GetPageRankMonths",3) > 
					new JulianDay().GetJulianDay()) {
				iPageRankDays = 0;
			}
		}
		
		int iAlexaRankDays = -1;
		// verify if automatic alexa update should be started
		if (GetStorage().getBooleanPreference("GetAlexaRank", false)) {
			int iAlexaRankLastUpdated = GetStorage().getIntPreference("AlexaRankLastUpdated", -1);
			
			// if never set, alexa rank will be updated
			if (iAlexaRankLastUpdated == -1) {
				iAlexaRankDays = 1;
			}
			
			// if updated within the configured period
			if (iAlexaRankLastUpdated + 
					30 * GetStorage().getIntPreference("GetAlexaRankMonths",3) > 
					new JulianDay().GetJulianDay()) {
				iAlexaRankDays = 0;
			}
		}
		
		int iMozRankDays = -1;
		// verify if automatic moz update should be started
		if (GetStorage().getBooleanPreference("GetMozRank", false)) {
			int iMozRankLastUpdated = GetStorage().getIntPreference("MozRankLastUpdated", -1);
			
			// if never set, moz rank will be updated
			if (iMozRankLastUpdated == -1) {
				iMozRankDays = 1;
			}
			
			// if updated within the configured period
			if (iMozRankLastUpdated + 
					30 * GetStorage().getIntPreference("GetMozRankMonths",3) > 
					new JulianDay().GetJulianDay()) {
				iMozRankDays = 0;
			}
		}
		
		return startRankUpdate(new ImportOptions(iPageRankDays,iAlexaRankDays,iMozRankDays,null), false);
	}
	
	/**
	 * prepares and starts an manual ranking check update (locks, prepares statements and sets up listeners)
	 * @return true if has successfully started, or false otherwise
	 */
	private boolean startRankUpdate(ImportOptions options, boolean showRankDialogs) {
		if (options == null) {
			return false;
		  }
		
		if (! LicenseManager.isEnterpriseOrServer()) {
			if (Application.ShowUI()) {
				new FeatureNotAvailable().ShowDialog();
		  	  }	
			return false;
		  }

		// Kind and size need the page rank plugin, while level is checked separately below.
		if (!PageRankChecker.isAvailable() && (options.getKind() != -1 || options.getSize() != -1)) {
			Application.log(Level.INFO, "Page rank plugin is not available");
			if (Application.ShowUI()) {
				PageRankDownload d = new PageRankDownload(GetUIFrame());
				d.ShowDialog();
			  }	
			// Checked again because the download dialog may have made the plugin available. If it
			// is still missing, kind and size are dropped and only level can go on.
			if (!PageRankChecker.isAvailable()) {
				options.setKind(-1);
				options.setSize(-1);
			  }
		  }
		if (options.getLevel() != -1 && !PageRankChecker.checkMozRankAccess()) {
			Application.log(Level.INFO, "Moz rank settings are not valid");
			options.setLevel(-1);
		  }
		  
		// Nothing is left to check after the plugin and Moz checks, so no update starts.
		if (options.getKind() == -1 &&
				options.getSize() == -1 &&
				options.getLevel() == -1) {
			return false;
		  }
		
		ArrayList p_rankJobs = new ArrayList();
		int nJulianDay = new JulianDay().GetJulianDay();
		int nLastJulianDay = GetPrevUpdateDay(nJulianDay, null);
        
		// assign to member, to be readable in progress report
		pendingEntries = p_rankJobs;
		DomainsResultSet rset = null;
		
		try {
			rset = GetStorage().getDomains(null);
			DomainPageResultSet pageset = GetStorage().getDomainPages(null );
			
			// A null item collection means the whole project. Today is recorded as the last update
			// day before the jobs are collected.
			if (options.getItems() == null) {
				markRankUpdated(options, nJulianDay);
				collectResults(p_rankJobs, options, activeWorkers + 1);
			} else {
				boolean bGetPageRank = (options.getKind() == 1);
				boolean bGetAlexaRank = (options.getSize() == 1);
				boolean bGetMozRank = (options.getLevel() == 1);
			    Collection selItems = options.getItems();
			    
			    if (selItems.size() > 0) {
			    	// All selected items must have the first item's type. Strings go to
			    	// buildUrlEntries and anything else goes to buildPageRankEntries, and both
			    	// builders cast every element.
			    	Object firstItem = selItems.iterator().next();	    	
				    if (firstItem instanceof String) {					
				    	buildUrlEntries(p_rankJobs, selItems,activeWorkers + 1, bGetPageRank, bGetAlexaRank, bGetMozRank);
					} else {
						buildPageRankEntries(p_rankJobs, selItems,activeWorkers + 1, bGetPageRank, bGetAlexaRank, bGetMozRank);
					}
			    }
			 }
			
			// check if ranking updates are configured
			if (p_rankJobs.size() == 0) {
				return false;
			}
			
			// if an interactive update, check proxy
			if ( ! showRankDialogs || loadProxySettings()) {
				// start update report
				
				if ( Application.ShowUI()) {
					if (showRankDialogs) {
						userInterface.AddReportToUI( ProgressReport.getInstance(this));
					}
					userInterface.SetUIFrameTitle( DEFAULT_INDEX );
					cachedInt = -1;
				}
				//mark update start for import engine status
				ProjectUpdateTracker.startStep2(p_rankJobs.size());
				
				generateReportsWithProgress(p_rankJobs, !showRankDialogs);
				
				DoubleHashtableResultSet rset_alias = GetStorage().getDomainAliases(null);
				HashSet rset_index_urls = GetStorage().getIndexAliases();
				
				TryChangeDatabase();
				if (showRankDialogs) {
					AbstractApplication.GetApplicationStorage().lockUpdateFile( projectName );
				}
				
				currentUpdate = new com.evdevel.awebrank.project.ProjectUpdater( nJulianDay, this, options, null, nLastJulianDay);
		 		
				SetInstanceIsRunning( true );
				
				//start the gatherer 
	        	gatherer2.start( p_rankJobs, rset.GetValues(), pageset, rset_alias,rset_index_urls,  dataSets, GetProjectStopIfAllURLsFound() );
			} else {
				SetInstanceIsRunning(false);
				return false;
			}
		} catch( FileNotFoundException fex ) {
			AbstractApplication.log(Level.INFO, "Failed to acquire update lock for update start ", fex);
			return false;
		} catch( IOException ioex ) {
			AbstractApplication.log(Level.INFO, "Failed to acquire update lock for update start ", ioex);
			return false;
		}
		
		return true;
	}
	
	/**
	 * mark ranks to be updated
	 */
	private void markRankUpdated(ImportOptions options, int iJd) {
		boolean bGetPageRank = (options.getKind() == 1);
		boolean bGetAlexaRank = (options.getSize() == 1);
		boolean bGetMozRank = (options.getLevel() == 1);
		if (! bGetPageRank && ! bGetAlexaRank && ! bGetMozRank) {
			return;
		}
		
		// set options for automatic update
		if (bGetPageRank) {
			GetProjectStorage().setIntPreference("PageRankLastUpdated", iJd);
		}
		if (bGetAlexaRank) {
			GetProjectStorage().setIntPreference("AlexaRankLastUpdated", iJd);
		}
		if (bGetMozRank) {
			GetProjectStorage().setIntPreference("MozRankLastUpdated", iJd);
		}
		GetProjectStorage().savePreferences();
		GetStorage().resetPageRankUpdated(bGetPageRank, bGetAlexaRank,bGetMozRank);
	}
	
	/**
	 * prepares and starts an manual SE query update (locks, prepares statements and sets up listeners)
	 * @param engineIds A list of selected SEs
	 * @param keywords A list of selected keywords
	 * @return true if has successfully started, or false otherwise 
	 */
	private boolean startQueryUpdate(Collection engineIds,Collection keywords,int type) 
	{
		if (!AbstractApplication.HasRight( 6 )) {
			UserInterface.showNoRightsWarning();
			SetInstanceIsRunning( false );
			return false;
		}
		
		// Query types 6, 7 and 8 never start an update here. Every early return in this method
		// clears the running flag.
		if ((type == 6) || 
		    (type == 7) ||
		    (type == 8)) {
			SetInstanceIsRunning( false );
			return false; 
		  }
				
		
		ArrayList p_rankJobs = new ArrayList();
		int nJulianDay = new JulianDay().GetJulianDay();
		int nLastJulianDay = GetPrevUpdateDay(nJulianDay, null );
                
		int nKeywordSE = 0;
		
		// search for keywords
		clearSEKeyUpdates();
		//find updates for today
		boolean bHasUpdatesToday = GetStorage().getAllDaysSet().ContainsPrimaryKey( Integer.toString(nJulianDay));
		HashtableResultSet key_se_keys = null;
		//if there are not updates for current day
		if (!bHasUpdatesToday) {	
			//force update for all keywords
			//current update is one with the current day
			currentSeIndex = nJulianDay;
			//empty updates for today
			GetStorage().emptyUpdateToday();
		} else {		
			key_se_keys = GetStorage().getSEKeywordUpdatedToday();
		  }
		
		
		// Type 0 queues only keyword/engine pairs with no result from today, while every other
		// type queues all pairs. In both branches, engines whose sub-engine name maps to no engine
		// are skipped.
		if (type == 0) {		
			int ikeys = 1;
			for (Iterator iKeys = keywords.iterator(); iKeys.hasNext();) {
				Query key = (Query) iKeys.next();
	
				for (Iterator iEngines = engineIds.iterator(); iEngines.hasNext();) {
					Integer engineId =  (Integer) iEngines.next();
	
					String subName = SearchEngineRegistry.getInstance().getSubEngineName(engineId);
					ISearchEngine engineName = SearchEngineRegistry.getInstance().getEngineBySubName(subName);
					if (engineName != null) {
						//if this keyword-se combination was not updated today or
						//it is a new day
						if (isQueryResultAbsent(engineId, key, key_se_keys)) {
							RankJob entry = new RankJob(ikeys++, engineId, key);
							p_rankJobs.add(entry);
						}
					}
				}
			}
		} else {
			int ikeys = 1; // index
			// generate rank jobs for all keywords and all selected engines 
			for (Iterator iKeys = keywords.iterator(); iKeys.hasNext();) {
				Query key = (Query) iKeys.next();
	
				for (Iterator iEngines = engineIds.iterator(); iEngines.hasNext();) {
					Integer engineId =  (Integer) iEngines.next();
	 
					String subName = SearchEngineRegistry.getInstance().getSubEngineName(engineId);
					ISearchEngine engineName = SearchEngineRegistry.getInstance().getEngineBySubName(subName);
					if (engineName != null) {
							RankJob entry = new RankJob(ikeys++, engineId, key);
							p_rankJobs.add(entry);
					}
				}
			}
		}
		
		
		// assign to member, to be readable in progress report
		this.pendingEntries = p_rankJobs;
		
		int nTotalEntries = p_rankJobs.size();
		// DEFAULT_INDEX is 0, so this branch runs only when there is at least one job.
		if ( nTotalEntries > DEFAULT_INDEX ) 
		{
			if (! loadProxySettings()) {
				ProjectUpdateTracker.markWaiting();
				SetInstanceIsRunning( false );
				return false;
			}
				
			// start update report
			this.activeWorkers =  nTotalEntries ;
			
			DomainsResultSet rset = null;
			
			if ( Application.ShowUI()) {				
				userInterface.AddReportToUI( ProgressReport.getInstance(this));
				userInterface.SetUIFrameTitle( DEFAULT_INDEX );
				cachedInt = -1;
			}
			SearchScheduler.setScale( GetProjectSearchDepth( true ));
			
			
			try {
				rset = GetStorage().getDomains(null);
				DomainPageResultSet pageset = GetStorage().getDomainPages( null);
				
				generateReportsWithProgress(p_rankJobs, false);
				
				DoubleHashtableResultSet rset_alias = GetStorage().getDomainAliases(null);
				HashSet rset_index_urls = GetStorage().getIndexAliases();
				
				TryChangeDatabase();
	
				AbstractApplication.GetApplicationStorage().lockUpdateFile( projectName );
				currentUpdate = new com.evdevel.awebrank.project.ProjectUpdater( nJulianDay, this, null ,key_se_keys,nLastJulianDay);
				
				SetInstanceIsRunning( true );
				ProjectUpdateTracker.startStep1(p_rankJobs.size());
				gatherer2.start( p_rankJobs, rset.GetValues(), pageset, rset_alias,rset_index_urls, dataSets, GetProjectStopIfAllURLsFound() );
					
			} catch( FileNotFoundException fex ) {
				AbstractApplication.log(Level.INFO, "Failed to acquire update lock for update start ", fex);
				SetInstanceIsRunning( false );
				return false;
			} catch( IOException ioex ) {
				AbstractApplication.log(Level.INFO, "Failed to acquire update lock for update start ", ioex);
				SetInstanceIsRunning( false );
				return false;
			}
		} else {
			// With no job to run, today is stored as the day of the last full update.
			Integer val = new JulianDay().GetJulianDay();
			storage.savePreference( "FullUpdateToday", val.toString());
			firstChangeNotified = false;
			if ( isUpdateActive() ) {
				SetInstanceIsRunning( false );
				return false;
			} 
			if ( askUpToDateSkip()) {
				SetInstanceIsRunning( false );
				ProjectUpdateTracker.finish(false);
				StartGathering( 5 );
			} else {
				if ( ! Application.ShowUI()) {
					generateReports();
				}
				SetInstanceIsRunning( false );
			}
		}
		
		return true;
	}
	

	private void buildPageRankEntries( ArrayList p_rankJobs, Collection selItems, int iIndex, boolean bGetPageRank, boolean bGetAlexaRank, boolean bGetMozRank) {
		if (p_rankJobs == null || selItems == null) {
			return;
		  }
		
		int iCheckIndex = iIndex;
		
	    HashMap hashEntries = new HashMap();
	    
	    HashSet domainsProcessed = new HashSet();
	    
		FoundURLsResultSet allFoundURLs = GetStorage().getFoundURLs();
		for (Iterator iter = selItems.iterator(); iter.hasNext();) {
			DomainPage page  = (DomainPage) iter.next(); 
			if (page == null) {
				continue;
			}
			
			ResultSet matchedEntries = null;
			try
			{
				matchedEntries = GetStorage().getMatchedURLsForProjectURL(page.GetId(), (Collection) null, (DatabaseAccess) null);
			} catch( SQLite.Exception e )
			{
				Application.log(Level.INFO, "Error retrieving matched urls during page rank update" , e);
			}
			
			Integer domainId = page.GetDomainId();
			
			// if domain was not processed already
			if (! domainsProcessed.contains(domainId)) {
				domainsProcessed.add(domainId);
				
				//find and add domain and matched sites
				DomainValue dvalue = GetDomainValueForPage(page.GetId(), null);
				if (dvalue != null) {
					String domainName = "http://" + dvalue.toString();
					addToMultiMap(hashEntries,dvalue, domainName);
				  }
			}	
			
			// If the lookup failed, matchedEntries stays null and only this page's matched URLs
			// are skipped. The page and its domain are still queued.
			if (matchedEntries != null && matchedEntries.GetRowCount() > 0) {
				// create urls
				for (int i = 0; i < matchedEntries.GetRowCount(); i++) {
					String rowFound[] = (String[]) matchedEntries.GetRows().get(i);
					int foundUrlDbId = Integer.parseInt(rowFound[0]);
					FoundURL ft = (FoundURL) allFoundURLs.GetValueReversed(foundUrlDbId);
					String sFoundUrlText = ft.GetURL();
					addToMultiMap(hashEntries,ft, sFoundUrlText);
				  }
			}
			
 			String url = null;
 			if (page.GetPage().length() == 0 || page.GetPage().equals("/")) {
 				url = "http://" + page.GetDomainName();
 			} else {
 				url = "http://" + page.toURLWithoutProtocol();
 			}
	 				
			String pageName = url;
			addToMultiMap(hashEntries,page, pageName);
		}

		// generate rank checks based on flags
		// sorted keys
		ArrayList items = new ArrayList();
		items.addAll(hashEntries.keySet());
		// The keys are name strings, so sorting gives the same job order and index numbering for
		// the same selection.
		Collections.sort(items);
		
		// iteration over entries
		Iterator i_items = items.iterator();
		while (i_items.hasNext()) {
			Object item = i_items.next();
	          Object domainPage = hashEntries.get(item);
	          // An entry with several objects is a list, and its first element decides which check
	          // kinds are queued. The order in which addToMultiMap added the objects therefore
	          // matters.
	          if( domainPage instanceof ArrayList ) {
	        	  Object firstItem = ((ArrayList) domainPage).get(0);
	        	  if (firstItem instanceof DomainValue) {
	        		  // Under a list that starts with a DomainValue, kind 1 gets only that first
	        		  // element, while kind 3 gets the name and the whole list.
	        		  if (bGetAlexaRank) {
	        			  p_rankJobs.add(new RankCheck(this, iCheckIndex++, 1, firstItem));
	        		  }
	        		  if (bGetMozRank) {
	        			  p_rankJobs.add(new RankCheck(this, iCheckIndex++, 3, item,(ArrayList) domainPage));
	        		  }
	        	   	} else {
		        		  if (bGetMozRank) {
		        			  p_rankJobs.add(new RankCheck(this, iCheckIndex++, 2, item,(ArrayList) domainPage));
		        		  }
	        		  }
	        	  	if (bGetPageRank) {
	        		  p_rankJobs.add(new RankCheck(this, iCheckIndex++, 0, item,(ArrayList) domainPage));
	        	  	  }
	        	  
	        	  } else if (domainPage instanceof DomainValue) {
	        	  if (bGetAlexaRank) {
        			  p_rankJobs.add(new RankCheck(this, iCheckIndex++, 1, domainPage));
        		  	}
	        	if (bGetPageRank) {
	        		  p_rankJobs.add(new RankCheck(this, iCheckIndex++, 0, domainPage));
	        	  }
	        	if (bGetMozRank) {
	      			  p_rankJobs.add(new RankCheck(this, iCheckIndex++, 3, domainPage));
	      		 }
	        	  
        	  } else {
        		  if (bGetPageRank) {
        			  p_rankJobs.add(new RankCheck(this, iCheckIndex++, 0, domainPage));
        		  }
        		  if (bGetMozRank) {
        			  p_rankJobs.add(new RankCheck(this, iCheckIndex++, 2, domainPage));
        		  }
        	  }
		}
	}
		
	private void buildUrlEntries( ArrayList p_rankJobs, Collection selItems, int iIndex, boolean bGetPageRank, boolean bGetAlexaRank, boolean bGetMozRank) {
		if (p_rankJobs == null || selItems == null) {
			return;
		  }
		
		HashSet stringEntries = new HashSet();
		HashSet stringEntries2 = new HashSet();
		for (Iterator iter = selItems.iterator(); iter.hasNext();) {
			String item = (String) iter.next(); 
			String altItem = "http://" + TextEscaper.escapeText(item);
			// do not reprocess as string
			if (stringEntries.contains(item)) {
				continue;
			}
			stringEntries.add(item);
			if (! altItem.equals(item)) {
				stringEntries.add(altItem);
			} else {
				stringEntries2.add(item);
		  	  }
		}
		
		
	    ArrayList items = new ArrayList();
		items.addAll(stringEntries);
		Collections.sort(items);
		
		int iCheckIndex = iIndex;
		
		Iterator iter = items.iterator();
		
		while (iter.hasNext()) {
			String sUnescapedText = (String) iter.next();
			String unescapedText = TextEscaper.unescapeText(sUnescapedText);
			// Text with no slash after unescaping is handled as a domain name.
			int iWhere = unescapedText.indexOf("/");
			if (iWhere == -1) {
				// first check in urls
				DomainValue dvalView = GetDomainForURL(sUnescapedText, null);
				FoundURL ft = (FoundURL) GetStorage().getFoundURLs().GetValue(sUnescapedText);
				
				// For a domain not known to the project, kinds 1 and 2 are checked on the raw
				// text.
				if (dvalView == null) {
					if (bGetAlexaRank) {
						p_rankJobs.add(new RankCheck(this, iCheckIndex++, 1,sUnescapedText, null));
					}
					
					if (bGetMozRank) {
						p_rankJobs.add(new RankCheck(this, iCheckIndex++, 2,sUnescapedText, null));
					}
					
					if (stringEntries2.contains(sUnescapedText)) {
						// only url on a domain, plus the domain
						if (ft == null) { // is a project page
							
							if (bGetPageRank) {
								p_rankJobs.add(new RankCheck(this, iCheckIndex++, 0, sUnescapedText));
							}
							if (bGetMozRank) {
								p_rankJobs.add(new RankCheck(this, iCheckIndex++, 3,sUnescapedText));
							}
							
						} else {
							if (bGetPageRank) {
								p_rankJobs.add(new RankCheck(this, iCheckIndex++, 0, ft, null	));
								}
							if (bGetMozRank) {
								p_rankJobs.add(new RankCheck(this, iCheckIndex++, 2, ft, null	));
								}	
						}
						continue;
					}
				} else {
					// For a known domain, kinds 1 and 3 use the project's DomainValue. The page
					// checks get a list holding the domain plus either the text or the found URL.
					if (bGetAlexaRank) {
						p_rankJobs.add(new RankCheck(this, iCheckIndex++, 1, dvalView));
					}
					
					if (bGetMozRank) {
						p_rankJobs.add(new RankCheck(this, iCheckIndex++, 3, dvalView));
					}
										
					// if url found, get domains and domain names
					if (ft == null) {
						ArrayList ls = new ArrayList();
						ls.add(dvalView);
						ls.add(sUnescapedText);
						
						if (bGetPageRank) {
							p_rankJobs.add(new RankCheck(this, iCheckIndex++, 0, sUnescapedText, ls));
						}
						if (bGetMozRank) {
							p_rankJobs.add(new RankCheck(this, iCheckIndex++, 3, sUnescapedText, ls));
						}						
					} else {
						ArrayList ls = new ArrayList();
						ls.add(dvalView);
						ls.add(ft);
						if (bGetPageRank) {
							p_rankJobs.add(new RankCheck(this, iCheckIndex++, 0, sUnescapedText, ls));
						  }
						if (bGetMozRank) {
							p_rankJobs.add(new RankCheck(this, iCheckIndex++, 3, sUnescapedText, ls));
						}
					}					
				}
			} else {
				// Text containing a slash is checked as a found URL when storage knows it, and as
				// raw text otherwise.
				FoundURL ft = (FoundURL) GetStorage().getFoundURLs().GetValue(sUnescapedText);		
				if ( ft != null) { 
						if (bGetPageRank) {
							p_rankJobs.add(new RankCheck(this, iCheckIndex++, 0,ft));
						}
						if (bGetMozRank) {
							p_rankJobs.add(new RankCheck(this, iCheckIndex++, 2,ft));
						}
					} else {
						if (bGetPageRank) {
							p_rankJobs.add(new RankCheck(this, iCheckIndex++, 0,sUnescapedText, null));
						}
						if (bGetMozRank) {
							p_rankJobs.add(new RankCheck(this, iCheckIndex++, 2,sUnescapedText, null));
					 	}
				  }
				}
		
		  }
			}
			
	
	/**
	 * record an entry into both maps and into the sets of the requested ranks
	 */
	private void recordEntry(HashMap<Object, Object> hashEntries, HashMap<Object, Object> domainEntries,Object key, String name, boolean bGetPageRank,
		boolean bGetAlexaRank, boolean bGetMozRank, HashSet pageRankEntries,
		HashSet alexaEntries, HashSet mozEntries) {
		
		// Nothing is recorded unless at least one rank is requested. A null rank set is left
		// alone.
		if (! bGetPageRank && ! bGetAlexaRank && ! bGetMozRank) {
			return;
		  }
		addToMultiMap(hashEntries, key, name);
		addToMultiMap(domainEntries, key, name);
		
		if (bGetPageRank && pageRankEntries != null) {
			pageRankEntries.add(key);
		  }
		if (bGetAlexaRank && alexaEntries != null) {
			alexaEntries.add(key);
		  }
		if (bGetMozRank && mozEntries != null) {
			mozEntries.add(key);
		  }
		}
			
	/**
	 * add to a multimap
	 */
	private void addToMultiMap(HashMap<Object, Object> hmsa, Object key, String value) {
		if (hmsa == null || key == null || value == null) {
			return;
		  }
		Object arSa = hmsa.get(value);
		if (arSa == null) {
			hmsa.put(value, key);
		} else if (arSa instanceof  ArrayList) {
				((ArrayList) arSa).add(key);
		} else {
				ArrayList al = new ArrayList();
				al.add(arSa);
				al.add(key);
				hmsa.put(value, al);
		  }
		}
	public static final int GATHER_ROW_LIMIT  = 10;


	private ArrayList pendingResults;
	
	private Integer cachedIdentifier, cachedIntegerTwo;
		
	/**
	 * Queues rank checks into pendingOps, numbering them upward from currentIndex. It returns
	 * without adding anything when the domain or page data cannot be loaded, or when nothing needs
	 * checking.
	 */
	private void collectResults(ArrayList pendingOps, ImportOptions options, 
	        int currentIndex) 
    {
        DomainsResultSet domains = GetStorage().getDomains(null);
        DomainPageResultSet pages = GetStorage().getDomainPages(null);
        
        if(domains == null || pages == null)
        {
            return;
        }
        
		int counter = currentIndex;
		
		// -1 skips a rank kind, 1 updates all entries, anything else only the entries not yet updated
		boolean g = (options.getKind() != -1);
		boolean a = (options.getSize() != -1);
		boolean m = (options.getLevel() != -1);
		  
		HashMap gresultsMap = (a || g) ? new HashMap() : null;
		HashMap mresultsMap = m ? new HashMap() : null;
		
		java.util.HashSet galexaWork = null;
		java.util.HashSet ggoogleWork = null;
		java.util.HashSet gmozWork = null;
		
		boolean am = false;
		boolean gm = false;
		boolean mm = false;
		
		if (options.getKind() == 1)
		{
			gm = true;
		}
		
		if (options.getSize() == 1)
		{
			am = true;
		}
		
		if (options.getLevel() == 1)
		{
			mm = true;
		}
	
		// The work sets are created on the first pass, so they stay null when there are no
		// domains. A null work set means no filtering below.
		Iterator iter = domains.GetKeysReversed().iterator();
		while (iter.hasNext())
		{
			if (ggoogleWork == null)
			{
				ggoogleWork = new java.util.HashSet();
			}
			
			if (galexaWork == null) 
            {
				galexaWork = new java.util.HashSet();
			}
			
			if (gmozWork == null)
			{
				gmozWork = new java.util.HashSet();
			}
			
			Integer did = (Integer) iter.next();
			DomainValue val = domains.GetDomainForId(did);
			String url = "http://" + val.toString();
			
			boolean addg = false;
			
			if (g)
			{
				if (gm)
				{
					addg = true;
				}
				else
				{
					addg = val.GetGoogleRankUpdated() ? false : true;
				}
			}
			
			boolean adda = false;
			
			if (a)
			{
				if (am)
				{
					adda = true;
				}
				else
				{
					adda = val.GetAlexaRankUpdated() ? false : true;
				}
			}

			boolean addm = false;
			
			if (m)
			{
				if (mm)
				{
					addm = true;
				}
				else
				{
					addm = val.GetMozRankUpdated() ? false : true;
				}
			}

			recordEntry(gresultsMap, mresultsMap, val, url, addg, adda, addm, ggoogleWork, galexaWork, gmozWork);
			
			// Alexa ranks only domains, so pages are read only when Google or Moz ranks were asked
			// for.
			if(!g && !m) continue;
			
			Collection subpages = pages.GetValues(did);
			
			if (subpages != null)
			{
				Iterator iter2 = subpages.iterator();
				while (iter2.hasNext())
				{
					DomainPage dp = (DomainPage) iter2.next();
					
					boolean doAddg = true;
					
					if (!gm)
					{
						doAddg = dp.GetGoogleRankUpdated() ? false : true;
					}
	
					boolean doAddm = true;
					
					if (!mm)
					{
						doAddm = dp.GetMozRankUpdated() ? false : true;
					}

					if ((doAddg == false && doAddm == false))
					{
						continue;
					}
					
					Object value = null;
					
					String tmpURL;
					if(dp.GetPage().length() == 0 || dp.GetPage().equals("/"))
                    {
                        tmpURL = "http://" + dp.GetDomainName();
                    }
                    else
                    {
                        tmpURL = "http://" + dp.toURLWithoutProtocol(); 
                    }
					
					addToMultiMap(gresultsMap, dp, tmpURL);
					
					addToMultiMap(mresultsMap, dp, tmpURL);
				}
			}
		}

		if (g || m)
		{
			IntHashSet googlePageSet = GetStorage().getURLIdsWithPageRankNotUpdated();
			IntHashSet mozPageSet = GetStorage().getURLIdsWithPageMozNotUpdated();
			
			if (googlePageSet.size() > 0 || mozPageSet.size() > 0)
			{
				FoundURLsResultSet urls = GetStorage().getFoundURLs();
				if (urls != null)
				{
					// The Google set drives this loop and the Moz set drives the next one. Each
					// loop only queues found URLs that belong to the project.
					int[] urlIDs = googlePageSet.getKeys();
		
					for (int i = 0; i < urlIDs.length; i++)
					{
						FoundURL fu = (FoundURL) urls.GetValueReversed(urlIDs[i]);
		                
		                if(fu == null)
		                {
		                    continue;
		                }
	
						String gurl = fu.GetURL();
						if (hasProjectUrls(fu))
						{
							boolean addg = fu.GetGoogleRankUpdated() ? false : true;
		
							if (gm)
							{
								addg = true;
							}
	
							if (addg)
							{
								addToMultiMap(gresultsMap, fu, gurl);
							}
						}
					}
		
					urlIDs = mozPageSet.getKeys();
		
					for (int i = 0; i < urlIDs.length; i++)
					{
						FoundURL fu = (FoundURL) urls.GetValueReversed(urlIDs[i]);
		
						if (fu == null)
						{
							continue;
						}
		
						String murl = fu.GetURL();
						if(hasProjectUrls(fu))
	                    {
						    boolean addm = fu.GetMozRankUpdated() ? false : true;
	                    
	                        if (mm)
	                        {
	                            addm = true;
	                        }
	                    
	    					if (addm)
	    					{
	    					    addToMultiMap(mresultsMap, fu, murl);
	    					}
	                    }
					}
				}
			}
		}
		
		// With no keys in either map there is nothing to schedule, and pendingOps is left
		// unchanged.
		if ((gresultsMap == null || gresultsMap.keySet().size() == 0) && 
            (mresultsMap == null || mresultsMap.size() == 0))
        {
			return;
		}

		java.util.HashSet allResults = new java.util.HashSet();

		if (gresultsMap != null)
		{
			allResults.addAll(gresultsMap.keySet());
		}

		if (mresultsMap != null)
		{
			allResults.addAll(mresultsMap.keySet());
		}

		// The keys are sorted so checks are issued and numbered in a stable order. All keys must
		// be mutually comparable, or the sort throws ClassCastException.
		ArrayList allResultsRealArray = new ArrayList(allResults);
		Collections.sort(allResultsRealArray);
		
		iter = allResultsRealArray.iterator();
		
		// rank check kinds: 0 Google, 1 Alexa, 2 Moz page, 3 Moz domain
		while(iter.hasNext())
        {
            Object key = iter.next();
            
            if (gresultsMap != null)
            {
                Object entry = gresultsMap.get(key);
                
                // A list means several entries share this key. Its first element decides whether
                // the group is led by a domain, which also earns an Alexa check placed before the
                // group's Google check.
                if (entry instanceof ArrayList)
                {
                    Object keyValue = ((ArrayList) entry).get(0);
                    
                    if (keyValue instanceof DomainValue)
                    {
                        // A null galexaWork means every domain qualifies.
                        if (a && ((galexaWork == null) || (galexaWork != null && galexaWork.contains(keyValue))))
                        {
                            pendingOps.add(new RankCheck(this, counter++, 
                                    1, keyValue));
                        }
                    }
    
                    pendingOps.add(new RankCheck(this, counter++, 
                            0, key, (ArrayList)entry));
                    
                    entry = null;
                }
                else
                if (entry instanceof DomainValue)
                {
                    if (a && ((galexaWork == null) || (galexaWork != null && galexaWork.contains(entry))))
                    {
                        pendingOps.add(new RankCheck(this, counter++, 
                                1, entry));
                    }
                    
                    if (g && ((ggoogleWork == null) || (ggoogleWork != null && ggoogleWork.contains(entry))))
                    {
                        pendingOps.add(new RankCheck(this, counter++, 0, entry));
                    }
                }
                else
                if (entry != null)
                {
                    if (g)
                    {
                        pendingOps.add(new RankCheck(this, counter++, 0, entry));
                    
                    }
                }
            }
            
            if (mresultsMap != null)
            {
                Object entry = mresultsMap.get(key);
                
                if (entry instanceof ArrayList)
                {
                    Object keyValue = ((ArrayList) entry).get(0);
                    
                    // A group led by a domain gets a domain Moz check (3); any other group gets a
                    // page Moz check (2).
                    if (keyValue instanceof DomainValue)
                    {
                        pendingOps.add(new RankCheck(this, counter++, 
                                3, key, (ArrayList) entry));
                    }
                    else
                    {
                        pendingOps.add(new RankCheck(this, counter++, 
                                2, key, (ArrayList) entry));
                    }
                }
                else
                if (entry instanceof DomainValue)
                {
                    if (m && (gmozWork == null || (gmozWork != null && gmozWork.contains(entry))))                            
                    {
                        pendingOps.add(new RankCheck(this, counter++, 
                                3, entry));
                    }
                }
                else
                if (entry != null)
                {
                    if (m)
                    {
                        pendingOps.add(new RankCheck(this, counter++, 2, entry));    
                    }
                }
            }
            
        }
	}

	/*
	 * kind: 0 Google rank of a URL, 1 Alexa rank of a domain,
	 * 2 Moz rank of a URL, 3 Moz rank of a domain
	 */
	public PageRank GetPageRank(String url, int kind, DatabaseAccess da, HashMap urlMap)
	{
        // A null url is never looked up or cached.
        if (url == null)
        {
            return null;
        }
        
        // containsKey is used so that a cached null, meaning the rank is known to be missing, is
        // returned without another lookup.
        if (urlMap != null && urlMap.containsKey(url))
        {
            return (PageRank) urlMap.get(url);
        }
        
		if(kind == 0)
		{
			FoundURL fu = GetFoundURL(url, da);
		
			if (fu != null)
			{
				if(urlMap != null)
				{
					urlMap.put(url, fu.GetGooglePageRank());
				}
				
				return fu.GetGooglePageRank();
			}
			else
			{
				// When the URL is not in storage, the in-memory rank table is used. The rank built
				// from it has -1 placeholders and false.
				Integer igr = (Integer)googlePageRanks.get(url);
				if(igr == null)
				{
					if(urlMap != null)
					{
						urlMap.put(url, null);
					}
					
					return null;
				}
				
				GoogleRank gr = new GoogleRank(igr, -1, -1, false);
				
				if(urlMap != null)
				{
					urlMap.put(url, gr);
				}
				
				return gr;
			}				
        }
		else
        if(kind == 1)				
        {
			DomainValue dv = GetDomainForURL(url, da);
				
			if(dv != null)   
			{
				if(urlMap != null)
				{
					urlMap.put(url, dv.GetAlexaPageRank());
				}
				
				return dv.GetAlexaPageRank();
			}
			else
			{				
				Integer iar = (Integer) alexaPageRanks.get(url);
			
				if(iar == null)
				{
					if(urlMap != null)
					{
						urlMap.put(url, null);
					}
					
					return null;
				}
				
				AlexaRank ar = new AlexaRank(iar, -1, -1, false);
				
				if(urlMap != null)
				{
					urlMap.put(url, ar);
				}
				
				return ar;
			}								
		}
		else
        if(kind == 2)
		{
            FoundURL fu = GetFoundURL(url, da);
                
            if (fu != null)
            {
                if(urlMap != null)
                {
                    urlMap.put(url, fu.GetMozPageRank());
                }
                
                return fu.GetMozPageRank();
            }
            else
            {
                Float fmr = (Float) mozPageRanks.get(url);
                if(fmr == null)
                {
                    if(urlMap != null)
                    {
                        urlMap.put(url, null);
                    }
                    
                    return null;
                }
                
                MozRank mr = new MozRank(fmr, -1.0F, -1, false);
                
                if(urlMap != null)
                {
                    urlMap.put(url, mr);
                }
                
                return mr;
            }               
        }
		else
        if(kind == 3)                
        {
            DomainValue dv = GetDomainForURL(url, da);
                
            if(dv != null)   
            {
                if(urlMap != null)
                {
                    urlMap.put(url, dv.GetMozPageRank());
                }
                
                return dv.GetMozPageRank();
            }
            else
            {               
                // A domain Moz rank falls back to domainCache, not to mozPageRanks.
                Float mr = (Float) domainCache.get(url);
            
                if(mr == null)
                {
                    if(urlMap != null)
                    {
                        urlMap.put(url, null);
                    }
                    
                    return null;
                }
                
                MozRank dmr = new MozRank(mr, -1.0F, -1, false);
                
                if(urlMap != null)
                {
                    urlMap.put(url, dmr);
                }
                
                return dmr;
            }                             
        }
		
		// An unknown kind returns null and is not cached.
		return null;
	}
	
	/**
	 * loadFoundURLs must return a DoubleHashtableResultSet, or this cast throws
	 * ClassCastException.
	 */
	public FoundURL GetFoundURL(String url, DatabaseAccess da)
	{
		return (FoundURL) ((DoubleHashtableResultSet) GetStorage().loadFoundURLs(da)).GetValue(url);
	}
	
	/* 
	 * Returns 1 when the rank should be updated, 0 when it is still recent
	 * and -1 when rank checking is turned off.
	 */
	public int GetPageRank(int jobType, boolean isProject)
	{
		// Job types 6, 11 for projects, and 12 or 13 for non-projects always force an update,
		// whatever the settings say.
		if (jobType == 6)
		{
			return 1;
		}
		
		if (isProject && jobType == 11)
		{
			return 1;
		}

		if (!isProject && jobType == 12)
		{
			return 1;
		}

		if (!isProject && jobType == 13)
		{
			return 1;
		}
		
		// isProject picks the PageRank settings; otherwise the Alexa settings are used.
		if (!GetStorage().getBooleanPreference(isProject ? "GetPageRank" : "GetAlexaRank", isProject))
		{
			return -1;
		}
		
		int lastUpdated = GetStorage().getIntPreference(
		        isProject ? "PageRankLastUpdated" : "AlexaRankLastUpdated", -1);
		
		if(lastUpdated == -1)
		{
			// never updated.	
			return 1;
		}
		
		int time = GetStorage().getIntPreference(
		        isProject ? "GetPageRankMonths" : "GetAlexaRankMonths", 
		        3);
		
		// A month is counted as 30 days. For example, lastUpdated 2460000 with the default 3
		// months gives 2460090. The method returns 0 before that day and 1 from that day on.
		int pageRankTime = lastUpdated + 30 * time;
		
		JulianDay currentTime = new JulianDay();

		if(pageRankTime > currentTime.GetJulianDay())
        {
			return 0;
		}
		
		return 1;	
	}
	
	public DomainValue GetDomainForURL(String url, DatabaseAccess da)
	{
		url = TextEscaper.normalize(url);
		if (url == null)
		{
			return null;
		}
		
		DomainsResultSet domains = GetStorage().getDomains(da);
		
		if (domains == null)
		{
			return null;
		}
		
		DomainValue dv = domains.GetDomainForString(url);
		if (dv != null)
		{
			return dv;
		}
		else
		{
			// Falls back to the domain alias table, looked up in reverse, to find the domain name
			// stored for this alias.
			String temp = (String) GetStorage().getDomainAliases(da).GetValueReversed(url);
			
			dv = domains.GetDomainForString(temp);
			
			if (dv != null)
			{
				return dv;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the highest priority among queries under secondary key 1. It returns 0 when there
	 * are none, and never less than 0.
	 */
	public int GetMaximumPriority(DatabaseAccess da)
	{
		QueryResultSet queries = GetStorage().getQueries(da);
		
		Collection queryIds = queries.GetSecondaryKeys(1);
		if (queryIds == null)
		{
			return 0;
		}
		
		int maxPriority = 0;
		
		Iterator iter = queryIds.iterator();
		while (iter.hasNext())
		{
			Integer queryId = (Integer) iter.next();
			Query query = (Query) queries.GetValue(Integer.valueOf(1), queryId);
			
			if (query.GetPriority() > maxPriority)
			{
				maxPriority = query.GetPriority();
			}
		}
		
		return maxPriority;
	}

	public void StartUpdateFromThread(final Collection queries, final Collection engines, final int priority)
	{
	    // The right is checked on the calling thread, before any worker thread is started.
	    if (!AbstractApplication.HasRight(6))
	    {
	        UserInterface.showNoRightsWarning();
	        
	        return;
	    }
	    
	    new GroupThread()
	    {
			@Override
			public void run()
			{
                // When the update does not start, the interface is told that both updating and
                // report generation are done, so it does not wait. This happens only when a user
                // interface exists.
                if (Project.this.startQueryUpdate(queries, engines, priority) == false)
                {
                    if(Project.this.userInterface != null)
                    {
                        ProjectUpdateTracker.finish(false);
                        Project.this.userInterface.FinishedUpdatingCurrent();
    
                        // set project as finished for now, nothing to wait for
                        Project.this.userInterface.FinishedGeneratingCurrent();
                    }
                }
			}
		}.start();
	}

	public void StartUpdatePageRankFromThread(final ImportOptions options)
	{
	    if (!AbstractApplication.HasRight(6))
	    {
	        UserInterface.showNoRightsWarning();
	        
	        return;
	    }
	    
	    // Returns without notice when an update is already running.
	    if(UpdateIsRunning())
        {
            return;
        }
	    
		new GroupThread()
		{
			@Override
			public void run()
			{
			    Project.this.startRankUpdate(options, true);
			}
		}.start();
	}
	
	public void NotifyStatusHandler(String msg)
	{
		if(userInterface != null)
		{
			userInterface.UpdateStatusHandler(msg);
		}
	}
	
	public void NotifyWorkerFinished(double doneSoFar, int activeWorkers)
	{
		if (userInterface == null)
		{
			return;
		}

		// Progress is truncated to whole numbers, and the title and bar are only redrawn when that
		// number changes. For example, 41.2 then 41.9 draws nothing new, while 42.0 redraws.
		int intValue = (int) doneSoFar;
        boolean changedValue = false;
        
        if (intValue != cachedInt)
        {
            cachedInt = intValue;
            changedValue = true;
        }
		
		if(gatherer2.isStopped() == false)
        {
            if(changedValue)
            {
                userInterface.SetUIFrameTitle(cachedInt);
    			userInterface.UpdateProgressBar(cachedInt);
            }

			ProgressReport progress = ProgressReport.getInstance(this);
			progress.updateProgress(doneSoFar, activeWorkers);
		}
	}
	
	public void NotifyWorkerFinished(RankCheckBase work)
	{
		// After a stop, a job's results are dropped without being applied or announced.
		if (gatherer2.isStopped())
		{
			if(work instanceof RankJob)
            {
				((RankJob)work).clearResults();
			}		
			
			return;
		}

		updateDatabase(currentUpdate, work);
		
		if (work instanceof RankJob)
		{
			addSEKeyUpdate(((RankJob) work).getEngineId(), ((RankJob)work).getQuery().GetID());
		}
		
		// The first applied result announces RESULTS_STARTED; every later one announces
		// RESULTS_UPDATED.
		DatabaseChangeInfo info = null;
		if (!firstChangeNotified)
		{
			info = new DatabaseChangeInfo(DatabaseChangeInfo.RESULTS_STARTED);
			firstChangeNotified = true;
		}
		else
		{
			info = new DatabaseChangeInfo(DatabaseChangeInfo.RESULTS_UPDATED);
		}
		
		notifyDatabaseChanged(new DatabaseChangedEvent(caseStore.getDatabase(), info));

		// Results are cleared only after they have been applied and the change announced.
		if(work instanceof RankJob)
        {
		    RankJob rankJob = (RankJob)work;
            
            rankJob.clearResults();
		}		

	}
	
	/**
	 * dirty acts as the quit flag when gathering stops. It also suppresses the final database
	 * change event.
	 */
	public void SetQuitUponGathererStop()
    {
	    dirty = true;
	}
	
	public void NotifyDataGathererStop(int reason, boolean statusUpdate)
	{
		// Without a user interface there is no title, bar or progress report to reset.
		if (Application.ShowUI() == false)
		{
			return;
		}

		// -1 resets the frame title to show no progress.
		userInterface.SetUIFrameTitle(-1);
		userInterface.ShowProgressBar(false);

		ProgressReport progress = ProgressReport.getInstance(this);
		progress.updateStatus(reason, statusUpdate);
	}
	
	/**
	 * Finishes an update. userStop skips the database write, the full-update marking, report
	 * generation and the scheduled rank update.
	 */
	public void NotifyDataGathererStop(boolean userStop)
	{	    
        if (!instanceIsRunning)
        {
            Application.log(Level.INFO, "Trying to stop data gathering but no update is running");
            return;
        }
        
        boolean dontExit = Application.ShowUI();
        boolean nextUpdateStarted = false;
        // set once the update lock of the project has been released
        boolean lockReleased = false;
        
        try
        {
            currentUpdate.saveVisibility();
            
            // Built once per stop. It keeps workers that succeeded, and rank jobs that were
            // aborted.
            if (pendingResults == null)
            {
            	pendingResults = new ArrayList();
            	    
            	for (int x = 0; x < pendingEntries.size(); x++)
            	{
            		RankCheckBase worker = (RankCheckBase) pendingEntries.get(x);

            		if (worker.isSucceeded() || 
                	        (worker instanceof RankJob && ((RankJob) worker).isAborted()))
                	{
            			pendingResults.add(worker);
                	}
            	}
            }
            
            if(!userStop)
            {
                updateDatabase((ArgumentProjectUpdater)currentUpdate, null);
                
                // Only stop reasons 0 and 5 drop the pending entries, and with every task done
                // they record a full update for today.
                if(stopReason == 0 || stopReason == 5)
                {
                	if (allTasksDone())
                	{
                		currentUpdate.markFullUpdateToday();
                	}
                    
                    pendingEntries = null;
                }
                
                if(dontExit)
                {
                    userInterface.SetUIFrameTitle(-1);
                }

                // a scheduled rank update takes over, so the running state is kept
                if(!currentUpdate.isPartialUpdate() && startScheduledRankUpdate())
                {
                    nextUpdateStarted = true;
                    // The return still runs the finally block. There nextUpdateStarted skips the
                    // cleanup, leaving resources and the running state to the next update.
                    return;
                }
            }
            
            saveProjectInformation(1, GetID(), 
                    AbstractApplication.GetApplicationStorage());
            
            if(!dontExit)
            {
                SavePrefs();
            }
            else
            {
                userInterface.Enable(true, false);
                // The found URL page cache is cleared only when a user interface is shown.
                foundUrlPages.clear();
            }
            
            AbstractApplication.log(Level.FINEST, 
                    "[DatabaseUpdateTask] notifying listeners of database changes");
            
            // release the update lock
            lockReleased = true;
            try
            {
                // A lock that cannot be released is logged and does not stop the rest of the
                // finish steps.
                AbstractApplication.GetApplicationStorage().unlockUpdateFile(projectName);
            }
            catch(IOException e)
            {
                AbstractApplication.log(Level.INFO, 
                        "Failed to release update lock for update finish", e);
            }
            
            if(!userStop)
            {
            	currentSeIndex = -1;
            	
            	ProjectUpdateTracker.resetState();
            	
            	generateReports();
            	
            	if (gatherer != null)
            	{
            		gatherer.setLocked(false);
            	}
            }

            ProjectUpdateTracker.finish(userStop, describeFailedWorkers());
            
            // A project change asked for during the update is applied now, and the request is then
            // reset. In that case the database change event is not sent.
            if(changeProjectUponGathererStop)
            {
                userInterface.ChangeProjectSelection(changeProjectName, null, false);
                SetProjectName(changeProjectName);
                changeProjectName = null;
                changeProjectUponGathererStop = false;
            }
            else
            if (!dirty)
            {
            	notifyDatabaseChanged(new DatabaseChangedEvent(caseStore.getDatabase(), currentUpdate.getEventSource()));
            }
        }
        catch(Exception e)
        {            
            // Any failure is logged, and the finally block still resets the running state.
            AbstractApplication.log(Level.INFO, "Cannot finish Update for project "
								+ getProjectName(), e);
        }
        finally
        {
            // Reset on every path, including a user stop and a failure.
            currentSeIndex = -1;
            
            if(!nextUpdateStarted)
            {
                if(!lockReleased)
                {
                    try
                    {
                        AbstractApplication.GetApplicationStorage().unlockUpdateFile(projectName);
                    }
                    catch(IOException e)
                    {
                        AbstractApplication.log(Level.INFO, 
                                "Failed to release update lock for update finish", e);
                    }
                }
                
                if(currentUpdate != null)
                {
                    currentUpdate.releaseResources();
                }
                
                pendingResults = null;
                
        		activeWorkers = 0;
                
                SetInstanceIsRunning(false);
        		
                if (activeFlag)
                {
                	updateActive = false;
                }
                
                boolean quitFlag = dirty;
                
                // A quit request closes the interface when one is shown. Otherwise the process
                // exits with status 0.
                if (quitFlag)
                {
                    if(dontExit)
                    {
                        userInterface.QuitApplication();
                    }
                    else
                    {
                        AbstractApplication.Exit(0);
                    }
                }
                else
                {
                    showAssistantAfterUpdate();
                }
        		
                if(userInterface != null)
        		{
        		    userInterface.FinishedUpdatingCurrent();
        		}
            }
        }
	}


	/**
	 * Builds one line per pending worker, as " - <rank name> and <query or target URL> -
	 * <status>". Returns null when pendingResults is null or empty, so callers can skip the
	 * section.
	 */
	private String describeFailedWorkers() {
		if (pendingResults==null || pendingResults.size()==0)
			return null;
		StringBuffer result = new StringBuffer();
		result.append("\n");
		result.append(LocalizedStrings.getString(resourceBundle, "failed.workers"));
		result.append("\n");
		for (int resNdx=0; resNdx < pendingResults.size(); resNdx++) {
			// Every entry that is not a RankJob is cast to RankCheck, so the list may hold only
			// those two types.
			RankCheckBase r = (RankCheckBase) pendingResults.get(resNdx);
			if (r instanceof RankJob) {
				RankJob res = (RankJob)r;
				result.append(" - ");
				result.append(res.getRankName());
				result.append(" ");
				result.append(LocalizedStrings.getString(resourceBundle, "and"));
				result.append(" ");
				result.append(res.getQuery().GetName());
				result.append(" - ");
				// A RankJob that neither aborted nor succeeded gets nothing after the final dash.
				if (res.isAborted())
					result.append(ProgressReport.failedToParseText);
				else
					if (res.isSucceeded())
						result.append(res.getStatusReport());
			}
			else {
				RankCheck res = (RankCheck)r;
				result.append(" - ");
				result.append(res.getRankName());
				result.append(" ");
				result.append(LocalizedStrings.getString(resourceBundle, "and"));
				result.append(" ");
				result.append(res.getTargetUrl());
				result.append(" - ");
				result.append(res.getStatusReport());
			}
			result.append("\n");
		}
		return result.toString();
	}

	/**
	 * Returns a static value shared by every Project instance. It starts at -1.
	 */
	public static int GetUpdateDay() {
		return currentSeIndex;
	}

	public void NotifyDatabaseChanged(){
		notifyDatabaseChanged(new DatabaseChangedEvent(caseStore.getDatabase(), 
                new DatabaseChangeInfo(DatabaseChangeInfo.CHANGE_TYPE_DATABASE)));
	}

	public void NotifyChartPreferencesChanged(){
		notifyDatabaseChanged(new DatabaseChangedEvent(caseStore.getDatabase(), 
								new DatabaseChangeInfo(DatabaseChangeInfo.CHANGE_TYPE_6)));
	}
	
	public void NotifyChartNotesPreferencesChanged(){
		notifyDatabaseChanged(new DatabaseChangedEvent(caseStore.getDatabase(), 
                new DatabaseChangeInfo(DatabaseChangeInfo.CHANGE_TYPE_7)));
	}
	
	public void NotifyMultipleDateTemplatesChanged() {
		notifyDatabaseChanged(new DatabaseChangedEvent(caseStore.getDatabase(), 
                new DatabaseChangeInfo(DatabaseChangeInfo.CHANGE_TYPE_13)));
	}
	
	@Override
	public void NotifyAllChanged(){
		if (this.userInterface != null)
			this.userInterface.SetUIFrameTitle(-1);
		
		notifyDatabaseChanged(new DatabaseChangedEvent(caseStore.getDatabase(), 
                (new DatabaseChangeInfo(
                        DatabaseChangeInfo.CHANGE_TYPE_1 | 
                        DatabaseChangeInfo.CHANGE_TYPE_9 |
                        DatabaseChangeInfo.CHANGE_TYPE_DATABASE))));
	}

	/**
	 * The first check drops notifications when there is no UI or this instance is not updating.
	 * The inner check drops late ones after a stop.
	 */
	public void NotifyDataGathererGotPage( RankJob worker, double percPps,
			int pagesPerSecond) {
		if (this.userInterface != null && instanceIsRunning)
		{
			if (gatherer2.isStopped())
				return; // ignore notifications from workers still finishing after a stop

            ProgressReport.getInstance( this ).onItemChanged(worker);
			ProgressReport.getInstance( this ).updateProgress(percPps, pagesPerSecond);
		}
	}

	/**
	 * Same filtering as NotifyDataGathererGotPage.
	 */
	public void NotifyWorkerSleep( RankCheckBase worker) 
	{
		if (this.userInterface != null && instanceIsRunning)
		{
			if (gatherer2.isStopped())
				return; // ignore notifications from workers still finishing after a stop
				
			ProgressReport.getInstance( this ).onItemChanged(worker);
		}
	}

	/**
	 * Unlike the page and sleep notifications, this does not test instanceIsRunning, so failures
	 * are reported whenever a UI exists and the gatherer is not stopped.
	 */
	public void NotifyWorkerFailed( RankCheckBase worker )
	{
		if (this.userInterface != null)
		{
			if (gatherer2.isStopped())
				return; // ignore notifications from workers still finishing after a stop

            ProgressReport.getInstance( this ).onItemChanged( worker );
		}
	}

	/**
	 * Returns -1 when storage, the URL table or the URL itself is missing.
	 */
	public int GetURLID( String urlString ) {
		
		FoundURL fu = this.GetURL( urlString );
		if ( fu == null ) {
			return -1;
		}
		else {
			return fu.GetID();	
		}
	}

	public FoundURL GetURL( String urlString ){
		return GetURL(urlString, null);
	}

	/**
	 * Loads the found-URL table on every call and looks the URL up by its text. Missing storage or
	 * table is logged at INFO and gives null.
	 */
	public FoundURL GetURL(String urlString,DatabaseAccess psExec){
		ProjectStorage ps = this.GetStorage();
		if (ps == null)
		{
			Application.log(Level.INFO,
			"GetURLId - NoExecutor - NULL ProjectStorage");
			return null;
		}
		FoundURLsResultSet rs = null;
		rs = ps.loadFoundURLs(psExec);
		if (rs == null)
		{
			Application.log(Level.INFO,
			"GetURLId - NoExecutor - NULL FoundURLsResultSet");
			return null;
		}
		FoundURL fu = ( FoundURL ) rs.GetValue( urlString );
		if ( fu == null ) {
			return null;
		}
		else {
			return fu;
		}
	}

	/**
	 * Same as the text lookup, but by id through the reverse map.
	 */
	public FoundURL GetURL(int id,DatabaseAccess psExec){
		
		ProjectStorage ps = this.GetStorage();
		if (ps == null)
		{
			Application.log(Level.INFO,
			"GetURLId - NoExecutor - NULL ProjectStorage");
			return null;
		}
		FoundURLsResultSet rs = null;
		rs = ps.loadFoundURLs(psExec);
		if (rs == null)
		{
			Application.log(Level.INFO,
			"GetURLId - NoExecutor - NULL FoundURLsResultSet");
			return null;
		}
		FoundURL fu = ( FoundURL ) rs.GetValueReversed( id );
		if ( fu == null ) {
			return null;
		}
		else {
			return fu;
		}
	}

	public int GetURLID( String urlString,DatabaseAccess psExec ){
		
		ProjectStorage ps = this.GetStorage();
		if (ps == null)
		{
			Application.log(Level.INFO,
			"GetURLId - Executor - NULL ProjectStorage");
			return -1;
		}
		FoundURLsResultSet rs = null;
		rs = ps.loadFoundURLs(psExec);
		if (rs == null)
		{
			Application.log(Level.INFO,
			"GetURLId - Executor - NULL FoundURLsResultSet");
			return -1;
		}
		FoundURL fu = ( FoundURL ) rs.GetValue( urlString );
		if ( fu == null ) {
			return -1;
		}
		else {
			return fu.GetID();	
		}
	}

	/**
	 * Expects storage to be set and loadFoundURLs to return a DoubleHashtableResultSet. None of
	 * the null checks in the GetURL overloads are done here.
	 */
	public String GetURLText( int urlID,DatabaseAccess psExec ) {
		
		DoubleHashtableResultSet rs = (DoubleHashtableResultSet)this.GetStorage().loadFoundURLs(psExec);
		FoundURL fu = ( FoundURL ) rs.GetValueReversed( urlID );
		if ( fu == null ) {
			return null;
		}
		else {
			return fu.GetURL();	
		}
	}
	
	/**
	 * These overloads reuse a table the caller already loaded, which avoids reloading it per
	 * lookup. A null table gives null.
	 */
	public String GetURLText(DoubleHashtableResultSet urlsRS, int urlId) {
		if (urlsRS == null) 
			return null;
		FoundURL fu = ( FoundURL ) urlsRS.GetValueReversed( urlId );
		if ( fu == null ) {
			return null;
		}
		else {
			return fu.GetURL();	
		}		
	}

	public FoundURL GetURL(DoubleHashtableResultSet urlsRS, int urlId) {
		if (urlsRS == null) 
			return null;
		return (FoundURL) urlsRS.GetValueReversed( urlId );
	}

	public FoundURL GetURL(DoubleHashtableResultSet urlsRS, String urlText) {
		if (urlsRS == null) 
			return null;
		return (FoundURL) urlsRS.GetValue( urlText );
	}

    /*
     * get the URL in the project; add if necessary
     */
    public int AddURLMatched(String url, ArrayList   posList, ProjectUpdater puex) 
    {
    	// The URL must be resolved to its index before the matches can be stored under it.
    	int urlIndex = GetStorage().getOrAddURL(url, puex);
    	GetStorage().addMatchingURLs(urlIndex, posList, puex);
        return urlIndex;
    }

	/**
	 * Stops the update robots
	 *
	 */
	@Override
	public void StopGathering(){
		
		// Returns early once stopped, so repeated calls do not stop the UI update or clear the
		// caches twice.
		if (this.gatherer2.isStopped()){
			return;
		}
		
		this.StopGathering(false);
	}
	
	public void StopGathering(boolean cancelled){
		
		activeFlag = true; 
		// The gatherer is stopped before the running flag is cleared. Notifications arriving in
		// between are dropped by the isStopped checks.
		this.gatherer2.stop(cancelled);
        
        this.SetInstanceIsRunning( false );

        if (activeFlag)
			updateActive = false;
		if (this.userInterface != null)
		    this.userInterface.StopMultipleUpdate();

		// The caches are cleared last so the next run starts without the matches of this one.
		GetStorage().clearMatchedURLCache();
        
        foundUrlPages.clear(); 	
	}
        
    public void SetMultipleUpdateUserStop(boolean userStopFlag)
    {
        activeFlag = userStopFlag;
    }

	public void PauseGathering(){
		this.gatherer2.togglePause();
	}

	public boolean IsPaused(){
		return this.gatherer2.isPaused();
	}

	// register a report (for notification)
	public boolean AddReport(AbstractSettingsPanel report) { 
		return uiState.addItem(report); 
	}

	// unregister a report
	public boolean RemoveReport(AbstractSettingsPanel report) { 
		return uiState.removeItem(report); 
	}

	public boolean SetProjectName(String newName, boolean resetData, 
								  boolean skipSave, boolean recreateUI, 
								  boolean recreateMonthUI ) {

		// Forwards with resetStorage false, skipIfSame true and keepUpdateState false.
		return this.SetProjectName(newName, resetData, false, skipSave, recreateUI, recreateMonthUI, true, false );
	}
	
	/**
	 * Reloads the project under the given name, keeping the update state.
	 * 
	 * @param newName
	 */
	public void SetWPGProjectName(String newName) {
		this.SetProjectName(newName, false/*clearCaseStore*/, false/*resetStorage*/, 
				    false/*skipSave*/, true/*recreateUI*/, true/*recreateMonthUI*/,
				    true/*skipIfSame*/, true /*keepUpdateState*/ );
	}
	
	/**
	 * 
	 * @param newName
	 * @param clearCaseStore
	 * @param resetStorage
	 * @param skipSave
	 * @param recreateUI
	 * @param recreateMonthUI
	 * @param skipSettingsUpdateIfSameName - if true will do nothing if the same project is already loaded
	 * @param keepUpdateState if true, the previous project state is not saved
	 * @return false if loading the project failed
	 */
	public boolean SetProjectName(String newName, boolean clearCaseStore,
			boolean resetStorage, boolean skipSave, boolean recreateUI,
			boolean recreateMonthUI, boolean skipSettingsUpdateIfSameName,
			boolean keepUpdateState) {
		
		// Everything in this block runs before setProjectName, so the save and the resets act on
		// the project that is still loaded.
		if (recreateUI)
		{

			ArrayList projects = Application.GetApplicationStorage().getAvailableProjectNames();
			// Returns true without reloading only if the same project is requested, nothing is
			// reset, the project list is non-empty and storage exists.
			if (skipSettingsUpdateIfSameName && 
					(this.projectName != null) && 
					(newName != null) &&
					(newName.compareTo(this.projectName) == 0) &&
					!clearCaseStore &&
					!resetStorage &&
					(projects != null) && (projects.size() > 0)  && this.GetStorage()!= null)
			{
				return true; // nothing to do...
			}
		
			// Saving also requires skipSettingsUpdateIfSameName and that needsRefresh is false.
			// Passing keepUpdateState true always skips it.
			if (	!skipSave &&
					!clearCaseStore && 
					!resetStorage && 
					(projects != null) && (projects.size() > 0) &&
					!keepUpdateState &&
					skipSettingsUpdateIfSameName &&
					!needsRefresh
				) 
			{
				this.SavePrefs(); // save the previous project state
			}
		
			if (clearCaseStore || resetStorage)
			{
				if (this.caseStore != null) {
					 this.caseStore.closeMonth();
				}
				if (this.storage != null) {
					 this.storage.resetProjectCaches();		
				}				
			}			
			
			this.foundUrlPages.clear();
			this.displayStrings.clear();
		}

		// sets the name of the loaded project
		this.setProjectName( newName );

        if ( recreateMonthUI )
        {
            // record the project with today's date and its update start time
            long newUpdateStartTime = Application.GetApplicationStorage().getProjectSize( this.projectName );
            // Records the project under today's Julian day together with its stored update start
            // time.
            int todJulianDay = new JulianDay().GetJulianDay();
            ProjectInformation pt1 = new ProjectInformation( this.projectName, 
                                                    todJulianDay, newUpdateStartTime );
            Application.GetApplicationStorage().addProject( pt1 ); // skipped when the project is already registered
        }

		// update the project selection in the UI
		ProjectResultSet pl = Application.GetApplicationStorage().getProjects((DatabaseAccess) null );
		// The name and the UI selection are already changed when Load runs, so a false return
		// leaves them pointing at the project that failed to load.
		if (this.userInterface != null)
			this.userInterface.ChangeProjectSelection( newName, pl, true );

        try 
        {
			this.Load(recreateUI,recreateMonthUI);
        } 
        catch (ConfigurationException e) 
		{
			AbstractApplication.log(Level.INFO, "Failed loading project: ", e);
			UserLogger.forProject(this.getProjectName())
				.logMessage(2, "Failed loading project: " + e.getMessage());
			return false;
        }

		return true;
	}

	public void SetChangeProjectUponGathererStop(String name)
	{
		// Records the project to switch to. The flag stays set until something resets it.
		changeProjectUponGathererStop = true;
		changeProjectName = name;
	}

	@Override
	public void PreLoad()
	{
		// Tells listeners a load is starting, with 0 as the event value.
		notifyProjectLoadListeners( new ProjectLoadEvent(this, 0));
		
	}

	public HashtableResultSet GetSearchEngines(DatabaseAccess psExec){
		return this.GetStorage().getSearchEngines(psExec);
	}
	
	public QueryComparator GetQueryComparator() {
		ProjectBase settings = this.GetStorage();
		// Defaults to column 0, ascending, when no preference is stored.
		int selIndex = settings.getIntPreference("keywords.crit", 0);
		boolean ascending = settings.getBooleanPreference("keywords.order", true);
		QueryComparator comp = new QueryComparator();
		comp.setAscending(ascending);
		comp.setSortColumn(selIndex);
		return comp;
	}

	public SearchEngineComparator GetSEComparator() {
		ProjectBase settings = this.GetStorage();
		// Defaults to column 5, ascending. The comparator sorts the application-wide search engine
		// list, not this project's.
		int selIndex = settings.getIntPreference("SearchEngineSelection.SortByColumn", 5);
		boolean ascending = settings.getBooleanPreference("SearchEngineSelection.SortOrder", true);
		SearchEngineComparator comp = new SearchEngineComparator();
		comp.setResultSet( 	Application.GetStorage().getSeResultSet());
		comp.setAscending(ascending);
		comp.setSortColumn(selIndex);
		return comp;
	}

	public QueryResultSet GetQueries(DatabaseAccess psExec){
		return GetStorage().getQueries(psExec);
	}

	public DomainsResultSet GetDomains(DatabaseAccess psExec){
		
		return GetStorage().getDomains(psExec);
	}

	@Override
	public boolean IsInstanceUpdateRunning(){
		return this.instanceIsRunning;
	}

	public boolean GetUpdateIsRunning(){
		// The local flag is checked first. Otherwise the application storage says whether any
		// other instance is updating this project name.
		if (this.instanceIsRunning){
			return true;
		}
		return AbstractApplication.GetApplicationStorage().isUpdateFileLocked( this.projectName);
	}

	/**
	 * Returns true if an update is running here or elsewhere, or if checkRestoreRunning reports
	 * true. The warning appears only when the UI is shown.
	 */
	public boolean UpdateIsRunning(Window parent){
		if (GetUpdateIsRunning()){
			if (Application.ShowUI()){
			    JOptionPane.showMessageDialog(parent,
			        LocalizedStrings.getString(Application.GetResourceBundle(),"update.is.running.this"),
			        LocalizedStrings.getString(Application.GetResourceBundle(),"warning"),
			        JOptionPane.WARNING_MESSAGE);
			        // When the running update belongs to another instance, the UI is re-enabled so
			        // the user can go on working here.
			        if (!this.instanceIsRunning){
						if (this.userInterface != null)
				          this.userInterface.Enable(true,false);
					}
			}
	
			return true;
		}
		
		if (checkRestoreRunning()){
			return true;
		}
		return false;
	}

	@Override
	public boolean UpdateIsRunning(){
		return UpdateIsRunning(this.GetUIFrame());
	}

	public void SetUpdateSchedulerTemplate(ScheduleTemplate gatherer) {
		this.gatherer = gatherer;
	}

	
	/**
	 * 
	 * @param psExec database access used for the query
	 * @param seqCurrent the day to read
	 * @return the visibility rows keyed by domain id
	 */

	public HashMap GetVisibilityFromDatabase(DatabaseAccess psExec, int seqCurrent)
	{
		
		
		// Rows are keyed by domain id. A row that fails to parse is logged and skipped. A query
		// failure leaves the map empty.
		HashMap visibility = new HashMap();
		
		
			try 
			{
				ResultSet rs = new ResultSet();
				
				psExec.executeQuery( SqlStatements.selectVisibilityInTime(seqCurrent) , rs);
				
					for (int resultNdx = 0;resultNdx<rs.GetRowCount();resultNdx++) 
					{
						String[] visRaw = (String[])rs.GetRows().get(resultNdx);
						try
						{
							DomainRow nextDomain = new DomainRow(this,psExec,visRaw, false);
							visibility.put(nextDomain.getDomainId(), nextDomain);
						}
						catch (Exception e)
						{
							AbstractApplication.log(Level.INFO,
							"Project " + this.getProjectName() + ": exception for visibility",e); 
						}
					}
				
							
			} 
			catch (SQLite.Exception e) 
			{
				AbstractApplication.log(Level.INFO,"Failed to read visibilty data for project " + 
						this.getProjectName() + " and date " + 
						new JulianDay(seqCurrent).GetGregorianDate().toString(),
						e);
			}
		
		return visibility;	
	}
	
	public HashMap GetVisibilityFromDatabaseCompare(DatabaseAccess psExec, int seqLow, int seqCurrent,
								Collection domainIds)
	{
		HashMap visibility = new HashMap();
		fillVisibilityCompareMap(psExec, seqLow, seqCurrent, domainIds, null, visibility);
		return visibility;
	}

	public HashMap GetVisibilityFromDatabaseCompare(DatabaseAccess psExec, int seqLow, int seqCurrent,
												Collection domains2Check, Collection searchEngines) // selected SEs
	{
		HashMap visibility = new HashMap();
		fillVisibilityCompareMap(psExec, seqLow, seqCurrent, domains2Check, searchEngines,visibility);
		return visibility;
		
	}

	// helper function to read visibility data; rows of seqLow go into visibility,
	// the others are linked to them as previous stats
	private void fillVisibilityCompareMap(DatabaseAccess psExec, int seqLow, int seqCurrent,
			Collection domains2Check, Collection selectedSEs, HashMap visibility)
	{
		if (visibility == null) // should not happen
			return;
		HashMap visibilityLow = new HashMap();
		try
		{
			ResultSet rs = new ResultSet();
			boolean localPage = false;
			String selQuery = null;

			// With selected engines, each row carries the engine id in column 1 and is keyed by
			// ProjectPageKey. Otherwise it is keyed by the Integer in column 0.
			if (selectedSEs != null && selectedSEs.size() != 0)
			{
				selQuery = SqlStatements.selectVisibilityInTimeForSeDesc(seqLow, seqCurrent,domains2Check, 
										selectedSEs);
				localPage = true;
			}
			else
			{
				selQuery = SqlStatements.selectVisibilityInTimeDesc(seqLow, seqCurrent,domains2Check);
			}

			// A null query leaves the map unchanged.
			if (selQuery == null)
				return;
			psExec.queryBetween(selQuery, rs, new JulianDay(seqLow),new JulianDay(seqCurrent), true );

{

				for (int resultNdx = 0;resultNdx<rs.GetRowCount();resultNdx++) 
				{
					String[] visRaw = (String[])rs.GetRows().get(resultNdx);
					try
					{
						Integer id = Integer.valueOf(visRaw[0]);
						DomainRow nextDomain = new DomainRow(this, psExec, visRaw, localPage);
						// A later row with the same key and day replaces the earlier one.
						boolean newDay = (nextDomain.getSequence() == seqLow);
						if (!localPage)
						{
							if (newDay)
								visibility.put(id, nextDomain);
							else
								visibilityLow.put(id, nextDomain);
						}
						else
						{
							ProjectPageKey rsKey = new ProjectPageKey( Integer.parseInt(visRaw[1]), id);
							if (newDay)
								visibility.put(rsKey, nextDomain);
							else
								visibilityLow.put(rsKey, nextDomain);
						}
					}
					catch (Exception e)
					{
						AbstractApplication.log(Level.INFO,
								"Project " + this.getProjectName() + ": exception for visibility",e); 
					}

				}
				// link values from visibility in visibilityLow
				Iterator mapIterator = visibility.entrySet().iterator();
				while (mapIterator.hasNext())
				{
					Map.Entry mapEntry = (Map.Entry)mapIterator.next();
					Object visIdOrKey = mapEntry.getKey();
					DomainRow rowOfVis = (DomainRow)mapEntry.getValue();
					// An entry with no row for the other day gets null as previous stats.
					rowOfVis.setPreviousStats((DomainRow)visibilityLow.get(visIdOrKey));
				}

			}
		}
		catch (SQLite.Exception se)
		{
			AbstractApplication.log(Level.INFO,
					"Failed to retrieve Visibility chart data", se); 
		} 
		catch (ConfigurationException ce)
		{
			AbstractApplication.log(Level.INFO,
					"Failed to retrieve Visibility chart data", ce); 
			
		}
	}
	
	public HashMap GetVisibilityFromDatabase(DatabaseAccess psExec, int seqLow, int seqCurrent,
            								 Collection domains2Check, Collection selectedSEs)
	{
		return GetVisibilityFromDatabase(  psExec,  seqLow,  seqCurrent,
				 domains2Check,  selectedSEs,false, -1, -1);
	}

	/**
	 * When compareFixedPeriod is set, the range seqLowRM..seqCurrentRM is read
	 * into the same map.
	 */
	public HashMap GetVisibilityFromDatabase(DatabaseAccess psExec, int seqLow, int seqCurrent,
								Collection domains2Check, Collection selectedSEs, boolean compareFixedPeriod,
								int seqLowRM, int seqCurrentRM)
	{
		HashMap visibility = new HashMap();

		fillVisibilityMap(psExec, seqLow, seqCurrent, domains2Check, selectedSEs, visibility);
		
		// The second range is read into the same map, so each list holds the rows of both ranges,
		// first range first.
		if (compareFixedPeriod)
		{
			fillVisibilityMap(psExec,  seqLowRM,  seqCurrentRM, domains2Check, selectedSEs, visibility);
		}
		return 	visibility;
	}

	// collects the visibility rows of the range into lists keyed by domain id or page key
	private void fillVisibilityMap(DatabaseAccess psExec, int seqLow, int seqCurrent,
			Collection domains2Check, Collection selectedSEs, HashMap visibility)
	{
		if (visibility == null) // should not happen
			return;

		try
		{
			ResultSet rs = new ResultSet();
			boolean localPage = false;
			String selQuery = null;

			if (selectedSEs != null && selectedSEs.size() != 0)
			{
				selQuery = SqlStatements.selectVisibilityInTimeForSeRange(seqLow, seqCurrent,domains2Check, 
										selectedSEs);
				localPage = true;
			}
			else
			{
				selQuery = SqlStatements.selectVisibilityInTimeRange(seqLow, seqCurrent,domains2Check);
			}

			if (selQuery == null)
				return;
			psExec.queryRange(selQuery, rs, new JulianDay(seqLow),new JulianDay(seqCurrent), true );

{
				for (int resultNdx = 0;resultNdx<rs.GetRowCount();resultNdx++) 
				{
					String[] visRaw = (String[])rs.GetRows().get(resultNdx);
					try
					{
						Integer id = Integer.valueOf(visRaw[0]);
						DomainRow nextDomain = new DomainRow(this, psExec, visRaw, localPage);
						if (!localPage)
						{
							ArrayList statsType2Fill = (ArrayList)visibility.get(id);
							if (statsType2Fill == null)
							{
								statsType2Fill = new ArrayList();
								visibility.put(id, statsType2Fill);
							}
							
							statsType2Fill.add(nextDomain);
						}
						else
						{
							ProjectPageKey rsKey = new ProjectPageKey( Integer.parseInt(visRaw[1]), id);
							ArrayList statsType2Fill = (ArrayList)visibility.get(rsKey);
							if (statsType2Fill == null)
							{
								statsType2Fill = new ArrayList();
								visibility.put(rsKey, statsType2Fill);
							}
							statsType2Fill.add(nextDomain);
						}
					}
					catch (Exception e)
					{
						AbstractApplication.log(Level.INFO,
								"Project " + this.getProjectName() + ": exception for visibility",e); 
					}

				}
			}
		}
		catch (SQLite.Exception se)
		{
			AbstractApplication.log(Level.INFO,
					"Failed to retrieve Visibility chart data", se); 
		} 
		catch (ConfigurationException ce)
		{
			AbstractApplication.log(Level.INFO,
					"Failed to retrieve Visibility chart data", ce); 
			
		}
	}

	/**
	 * Either map may be null, and then its batch is skipped. Domain rows go in as one batch and
	 * page rows as a second batch.
	 */
	public void InsertVisibility(HashMap visOnPage, int sequence, ProjectUpdater puex
			, HashMap visOnPageLocal) {
		
		StringBuffer allSql = null;
		if (visOnPage != null)
		{
			allSql = new StringBuffer();
			
			Iterator domainList = visOnPage.entrySet().iterator();
			while (domainList.hasNext()) {
				Map.Entry vis = (Map.Entry) domainList.next();
				Integer domainId = (Integer) vis.getKey();
				DomainRow aDomainRow = (DomainRow) vis.getValue();
				
				String insertData =	SqlStatements.insertVisibilityInTime( domainId.intValue(), sequence, aDomainRow);
				allSql.append( insertData + "\n");
			}
		}		
		
		StringBuffer allSqlLoc = null;
		if (visOnPageLocal != null)
		{
		
			allSqlLoc = new StringBuffer();
			
			Iterator domainList = visOnPageLocal.entrySet().iterator();
			while (domainList.hasNext()) {
				Map.Entry vis = (Map.Entry) domainList.next();
				ProjectPageKey domainLocKey = (ProjectPageKey) vis.getKey();
				DomainRow aDomainRow = (DomainRow) vis.getValue();

				String insertData =	SqlStatements.insertVisibilityInTimeForSe( domainLocKey.urlId, domainLocKey.seId, sequence, aDomainRow);
				allSqlLoc.append( insertData );
			}
		}
		
        // Both batches share one try, so a failure in the domain batch also skips the page batch.
        // Errors are only logged and are not passed to the caller.
        try {
			if (allSql != null)
				puex.execute(allSql.toString());
			if (allSqlLoc != null)
	            puex.execute(allSqlLoc.toString());
        } 
        catch (SQLite.Exception se) {
          AbstractApplication.log(Level.INFO,
          "Failed to insert visibilty data for project " + this.getProjectName() + ", date " + 
          new JulianDay(sequence).GetGregorianDate().toString(), se);
        }
	}
 // class ProjectPageKey
	
	private static final int FLAG_DEFAULT = 1;

	
	/**
	 * set when the project database has changed
	 */
	boolean databaseChanged = false;

	public void RemoveVisibility(int preferredDate, ProjectUpdater updater, int spool) {
		try {
			// spool 1 deletes only the per-SE visibility, 0 only the other visibility, and 2 both;
			// any other value deletes nothing. A failure is logged and not rethrown.
			if (spool == 2 || spool == 1) {
				updater.execute( SqlStatements.deleteVisibilityInTimeForSE(preferredDate));
			}
			if (spool == 2 || spool == 0) {
				updater.execute( SqlStatements.deleteVisibilityInTime(preferredDate));
			}

		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "Failed to remove visibilty data for project " +  getProjectName() 
					+ " and  date " + new JulianDay(preferredDate).GetGregorianDate().toString(), e); 
		}
	}

	public void SetURLsPreferencesChanged(boolean status){
		// The flag only ever goes from false to true; passing false has no effect. The value is
		// kept in pendingSEChange.
		if(pendingSEChange != status && (status == true)){
			pendingSEChange = status;
		}
	}
	
	public boolean HasURLsPreferencesChanged(){
		return pendingSEChange;
	}
	
	public boolean HasQueriesPreferencesChanged(){
		return pendingURLChange;
	}
	
	public void SetQueriesPreferencesChanged(boolean status){
		// As with the URL flag, this only ever sets true, here in pendingURLChange.
		if(pendingURLChange != status && (status == true)){
			pendingURLChange = status;
		}
	}
	
	
	public boolean SEKeyUpdated(SEKey key) {
		if (key == null) {
			return false;
		}

		return (pendingUpdates != null) ? pendingUpdates.contains(key) : false;
	}
	
	public void RemoveSEKeyUpdated(SEKey key) {
		// Requires pendingUpdates to exist, that is, clearSEKeyUpdates or addSEKeyUpdate must have
		// run first.
		pendingUpdates.remove(key);
	}
	
	public boolean DatesAreDifferent(int gregorianDate, int gregorianDate2) {
		// Returns false unless both dates are set, so the -1 defaults below never take part in the
		// comparison.
		if (!DatesAreInitialised()) {
			return false;
		}
		
		int mod1 = (cachedIdentifier == null) ? -1 : cachedIdentifier.intValue();
		int mod2 = (cachedIntegerTwo == null) ? -1 : cachedIntegerTwo.intValue();
		
		return (gregorianDate != mod1 || gregorianDate2 != mod2);
	}
	
	
	/**
	 * starts the dialog that allows the user to modify a report
	 */
	public void ShowReportTemplateDialog(ReportTemplate task, int q) {
		userInterface.ShowReportTemplateDialog(task, q);
	}
	
	public int GetSelectedPreviousDate() {
		if (cachedIdentifier == null) {
			return -1;
		}
		
		return cachedIdentifier.intValue();
	}
	
	public synchronized void SetSelectedPreviousDate(int date) {
		cachedIdentifier = date;
	}
	
	public int GetSelectedCurrentDate() {
		if (cachedIntegerTwo == null) {
			return -1;
		}
		
		return cachedIntegerTwo.intValue();
	}
	
	public synchronized void SetSelectedCurrentDate(int date) {
		cachedIntegerTwo = date;
	}
	
	public boolean DatesAreInitialised() {
		return (cachedIntegerTwo != null && cachedIdentifier != null);
	}

	public synchronized void ResetSelectedDates() {
		cachedIdentifier = null;
		cachedIntegerTwo = null;
	}

	

	@Override
	public AbstractUserInterface GetUserInterface() {
		return userInterface;
	}
	
	
	private void loadProjectData(boolean runInteractive, boolean remote) throws ConfigurationException
	{
		// The state is reset before loading, and needsRefresh is cleared only at the very end. A
		// load that throws therefore leaves the project marked for refresh.
		loadComplete = false;
		needsRefresh = true;
		errorHandlingActive = false;
		dbLockError = null;
		
		try 
		{
			clearCaches();
			loadDatabase(remote);
			notifyProjectLoadListeners(new ProjectLoadEvent(this, 1));
			
			// This must follow loadDatabase, which assigns caseStore.
			caseStore.getDatabase().addListener(this);
			if (remote) GetProjectStorage().setBooleanPreference("GeneratedAfterUpdateImported", false);
						
			Application.ValidateProjects();
			
			// The project id is looked up only after ValidateProjects has run over the project
			// list.
			ProjectResultSet projects = Application.GetStorage().getProjects((DatabaseAccess) null);
			projectId = projects.GetProjectId(projectName);
			// The project box, filled before the load, gets the project folders ValidateProjects
			// has just registered.
			if (userInterface != null)
				userInterface.ChangeProjectSelection(projectName, projects, false);
			
			GetStorage().loadSEProjectSettings();
			
			ImportGenerateAfterUpdate();
			
			restoreTemplates();
			LoadPrefs();
			
			if (runInteractive)
			{
				if (userInterface == null)
				{
					SetUserInterface();
					uiState.refreshAll();					
				}
			}
			
			Application.GetApplicationStorage().setString("LastSelectedProject", projectName);
			application.SavePrefs();
			ConfigurationException ex = null;
			
			// A configuration error recorded during loading is rethrown here, so it reaches the
			// same handling as one thrown directly.
			if ((ex = AbstractProject.getConfigurationError()) != null) 
			{
				throw ex;
			}
			
			needsRefresh = false;
		} 
		catch(ConfigurationException ex) 
		{
			String errorMessage = LocalizedStrings.format(resourceBundle, "error.db.cannot.start.app", ex.getMessage());
			AbstractApplication.log(Level.INFO, errorMessage);
			// Statuses 4 and 5 go to server-connection handling, and with no UI yet this is
			// treated as a first load. Status 8 offers an error report. Any other status shows the
			// newer-database message.
			if(ex.GetStatus() == ConfigurationException.kAccessDeniedToAWRServer || ex.GetStatus() == ConfigurationException.kCannotConnectToAWRServer)
			{				
				if(userInterface == null) 
				{
					firstLoad = true;
				}
				AbstractApplication.HandleServerConnectionFailed(firstLoad);
			} 
			else if (runInteractive && !isSilent()) 
			{	
				if (ex.GetStatus() == ConfigurationException.kCorruptDatabase)
				{
					if (JOptionPane.showConfirmDialog(null,
							LocalizedStrings.format(Application.GetResourceBundle(), "cannot.load.corrupt.prj.db", projectName),
							LocalizedStrings.getString(Application.GetResourceBundle(), "error"),
							JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE) == JOptionPane.YES_OPTION)
					{
						UserInterface.ShowErrorReport(this, false);
					}
				}
				else
				{			
					JOptionPane.showMessageDialog(null,
							LocalizedStrings.format(Application.GetResourceBundle(), "cannot.load.newer.prj.db", projectName),
							LocalizedStrings.getString(Application.GetResourceBundle(), "error"), JOptionPane.ERROR_MESSAGE);
				}

				int selection = JOptionPane.showConfirmDialog(null,
						LocalizedStrings.format(Application.GetResourceBundle(), "error.proj.load", projectName),
						LocalizedStrings.getString(Application.GetResourceBundle(), "warning"),
						JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
				boolean bTryLoad = false;
					
				if (selection == JOptionPane.YES_OPTION)
					bTryLoad = TryLoadProject(runInteractive);
					
				// The application exits if the user declines the reload or the reload fails.
				// Non-interactive or silent loads rethrow instead.
				if (!bTryLoad)
					AbstractApplication.Exit(0);
			} 
			else 
			{
				throw ex;
			}
		}
	}
	
	/**
	 * @throws ConfigurationException
	 */
	@Override
	protected void loadRemoteDatabase(boolean runInteractive) throws ConfigurationException
	{
		// Unlike the local load, no schema upgrade or retry is attempted here.
		storage = ProjectStorage.getInstance(projectName, runInteractive, this);
		caseStore = MonthStorage.forDatabase(projectName);
		storage.openProject(projectName, runInteractive, this);
		caseStore.getDatabase().connect(true);			
	}
	
	/**
	 * @throws ConfigurationException
	 */
	@Override
	protected void loadLocalDatabase(boolean runInteractive) throws ConfigurationException
	{
		boolean bRetry = false;
		// The loop reopens both stores when runSchemaUpgrade2 returns true after an upgrade. With
		// no upgrade needed it runs once.
		do 
		{
			storage = ProjectStorage.getInstance(projectName, runInteractive, this);
			caseStore = MonthStorage.forDatabase(projectName);
			
			try 
			{
				storage.openProject(projectName, runInteractive, this);
				// The project database's upgrade tool is handed to caseStore before it is opened.
				DbSchemaUpgradeTool factory = storage.getDatabase().getUpgradeTool();
				caseStore.getDatabase().setUpgradeTool(factory);				
				caseStore.getDatabase().connect(true);
				
				// retry loading after a schema upgrade
				if (factory != null && factory.needsUpgrade())
					bRetry = ((Project)currentProject).runSchemaUpgrade2(factory, projectName, 
							Application.GetApplicationFolder() + File.separator + "data" + File.separator, 
							 Application.GetApplicationFolder() + File.separator + "tmp" + File.separator);
				else
					bRetry = false;
			} 
			catch (ConfigurationException confex) 
			{
				// Status 3 closes both stores and status 2 closes only storage. Every branch
				// rethrows, so the loop stops on any configuration error.
				if (confex.GetStatus() == ConfigurationException.kSqliteFailed) 
				{
					storage.close();
					caseStore.execute(); 
				}
				else if (storage.getDatabase().isConnected() || caseStore.getDatabase().isConnected())
				{
					AbstractApplication.log(Level.INFO, 
							LocalizedStrings.format(Application.GetResourceBundle(), "Unsupported database file format.", confex.getMessage()));
					
					if (!isSilent())
						JOptionPane.showMessageDialog(null,
								LocalizedStrings.format(Application.GetResourceBundle(), "prj.cannot.convert", confex.getMessage()),
								LocalizedStrings.getString(Application.GetResourceBundle(), "error"), JOptionPane.ERROR_MESSAGE);
				} 
				else if (confex.GetStatus() == ConfigurationException.kIncompatibleDbVersion)
				{
					storage.close();
					AbstractApplication.log(Level.INFO,
							LocalizedStrings.format(Application.GetResourceBundle(), "Unsupported project preferences database file format.", confex.getMessage()));
						
					if (!isSilent())
						JOptionPane.showMessageDialog(null,
								LocalizedStrings.format(Application.GetResourceBundle(), "cannot.load.newer.prj.db", projectName),
								LocalizedStrings.getString(Application.GetResourceBundle(), "error"), JOptionPane.ERROR_MESSAGE);
				}
				
				throw confex;
			}
		} 
		while (bRetry);
	}
	
	private void finishLoad(boolean isInteractive, boolean firstTimePruneRun)
	{
		if(isInteractive) {
			if(userInterface != null) {
				userInterface.SetUIFrameTitle(-1);
			}
			
			uiState.refreshAll();
		}
		
		notifyProjectLoadListeners(new ProjectLoadEvent(this, 2));
		// The flag is captured before firstLoad may be cleared below, so the main frame is shown
		// only on the first load. Later loads broadcast RELOAD to the listeners and to the
		// progress report.
		boolean first = this.firstLoad;
		if(!this.firstLoad) {
			DatabaseChangeInfo dbInfo = new DatabaseChangeInfo(DatabaseChangeInfo.RELOAD);
			notifyDatabaseChanged(new DatabaseChangedEvent(caseStore.getDatabase(), dbInfo));
			ProgressReport.getInstance(this).dispatchEvent(dbInfo);
		} else if(userInterface != null) {
			firstLoad = false;
		}
		
		if(!firstLoad && isInteractive && userInterface != null) {
			userInterface.SetSelectedReportIndex(getLastSelectedReport());
		}

		if(isInteractive)	{
			SetActiveReportAt(getLastSelectedReport());
			
			if(first && isInteractive) {
				showMainFrame();
			}
			
			// Focus is requested later on the Swing event thread, after the frame and report have
			// been set up. Input index 0 focuses the SE field, 1 the keyword field and 2 the URL
			// field; any other value focuses nothing.
			SwingUtilities.invokeLater( new Runnable() {
				public void run()
				{
					AbstractSettingsPanel panel = Project.uiState.getSelected();
					
					if(panel != null) {
						if(!(panel instanceof OverviewRankReport))
							KeywordInputPanel.getSelectionPanel(Project.this).getList().requestFocus();
						else {
							switch(((OverviewRankReport)panel).getInputIndex()) {
								case 0:
									SEInputPanel.getInstance(Project.this).getTree().requestFocus();
									break;
								case 1:
									KeywordInputPanel.getSelectionPanel(Project.this).getList().requestFocus();
									break;
								case 2:
									URLInputPanel.getInstance(Project.this).getTree().requestFocus();
									break;
								default:
							}
						}
					}
				}
			});
		}
		
		loadComplete = true;
		errorHandlingActive = true;
		
		// The first-time dialog is shown once; ResetFirstTime clears the application flag before
		// the dialog opens.
		if(Application.GetFirstTime() && isInteractive) { 
			loadingFlag = true;
			Application.ResetFirstTime();
			new DialogFirstTime(this, userInterface, !Application.GetImportFromOldToNew());
		}
		
		if(isInteractive) { 
			if(userInterface != null && userInterface.IsReportAddedToUI(ProgressReport.reportTitle)) {
				userInterface.RemoveReport(ProgressReport.getInstance(this));
			}
			
			// Reminders are not started after a first-time prune run.
			if(!firstTimePruneRun) {
				Application.TryStartReminders(this);
			}
		}

	}
	 
	private boolean allTasksDone() {
		// A null or empty list gives false. The result is true only when every task reports
		// isActive.
		if (pendingEntries == null || pendingEntries.size() == 0) {
			return false;
		}
		
		Iterator iter = pendingEntries.iterator();
		while (iter.hasNext()) {
			RankCheckBase task = (RankCheckBase)iter.next();
			if (!task.isActive()) {
				return false;
			}
		}
		
		return true;
	}
	
	public HashMap ComputeOverviewPreviousPosition(HashMap rankResults, int date) {
		ProjectStorage.SEKeywordUrlDay prevKey = null;
		Iterator iterator = rankResults.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry)iterator.next();
			ProjectStorage.SEKeywordUrlDay key = (ProjectStorage.SEKeywordUrlDay)entry.getKey();
			if (key.isDay) {
				continue;
			}
			
			SimpleRankData data = (SimpleRankData)entry.getValue();
			if (data == null) {
				continue;
			}
			
			// A single lookup key is reused and mutated for each entry. This is possible because
			// it is only passed to get and never stored in the map.
			if (prevKey == null) {
				prevKey = new ProjectStorage.SEKeywordUrlDay(true, key.seId, key.keywordId, key.urlId);
			} else {
				prevKey.isDay = true;
				prevKey.seId = key.seId;
				prevKey.keywordId = key.keywordId;
				prevKey.urlId = key.urlId;
			}
			
			// Values under isDay keys must be OverviewRankData or this cast fails. The non-day
			// entry's position becomes the previous position of the matching isDay entry. The map
			// is changed in place and returned.
			OverviewRankData prevData = (OverviewRankData)rankResults.get(prevKey);
			if (prevData != null) {
				prevData.SetPrevPosition(data.GetPosition());
			}
		}
		return rankResults;
	}

	/**
	 * Queries the rank data for the given ids in chunks.
	 *
	 * @throws SQLite.Exception 
	 * @throws ConfigurationException 
	 */
	private void fillRankData(DatabaseAccess dae, Collection selectedSEKeysIds, RankDataResultSet data, int prevDate, int date) throws SQLite.Exception, ConfigurationException {
		if (selectedSEKeysIds == null || selectedSEKeysIds.size() == 0) 
		{
			return;
		}
		
		final int chunk = 1000;
		StringBuffer ids = new StringBuffer();
		ResultSet rs = new ResultSet();
		int i = 0;
		
		Iterator iterator = selectedSEKeysIds.iterator();

		while (iterator.hasNext()) 
		{			
			ids.append(iterator.next());
			
			// The flush test runs before the increment, so a chunk is sent only once the 1002nd id
			// has been appended, and no comma follows that id. For example, 2500 ids go out as
			// queries of 1002, 1002 and 496 ids.
			if (i++ > chunk) {
				dae.queryBetween(SqlStatements.selectRankDataForDates(ids.toString(),date,prevDate),
						rs, new JulianDay(prevDate), new JulianDay(date), false);
				
				ids = new StringBuffer();
				i = 0;
				
				rs.PopulateResultSet(data);
				// rs is reused for every chunk, so it is emptied after copying into data;
				// otherwise the next chunk's rows would be added on top of rows already copied.
				rs.CleanupAll();
				
			} else {
				if (iterator.hasNext()) {
					ids.append(",");
				}
			}
		}
		
		// This sends the remainder. It is empty, and skipped, when the last id itself triggered a
		// flush.
		if (ids.length() > 0) {
			dae.queryBetween(SqlStatements.selectRankDataForDates(ids.toString(),date,prevDate),
					rs, new JulianDay(prevDate), new JulianDay(date), false);
			rs.PopulateResultSet(data);
			rs.CleanupAll();
		}
	}
	
	/**
	 * Queries the rank data for the given ids in chunks; without a database access
	 * the queries run through the project databases.
	 *
	 * @throws SQLite.Exception 
	 */
	private void fillRankDataFromArray(DatabaseAccess dac, int[] selectedSEKeysIds, RankDataResultSet data, 
			int prevDate, int date) throws SQLite.Exception, ConfigurationException {
		if (selectedSEKeysIds == null || selectedSEKeysIds.length == 0) {
			return;
		}
		
		final int chunk = 1000;
		StringBuffer ids = new StringBuffer();
		ResultSet rs = new ResultSet();
		int i = 0;
		for (int j=0; j<selectedSEKeysIds.length; j++) {
			ids.append(Integer.toString(selectedSEKeysIds[j]));
			// This uses the same chunking as fillRankData: a flush on the 1002nd id with no
			// trailing comma, and the counter reset afterwards.
			if (i++ > chunk) {
				final String firstQuery = SqlStatements.selectRankDataForDates(ids.toString(),date,prevDate);
				if (dac != null) {
					dac.queryBetween(firstQuery, rs, new JulianDay(prevDate), new JulianDay(date), false);
				} else {
					// Without a DatabaseAccess the query runs inside readDatabases. A
					// ConfigurationException there is only logged, so that chunk adds no rows and
					// the method carries on.
					readDatabases(new ProjectDataAccess() {
						@Override
						public void execute() throws SQLite.Exception {
							try {
								queryBetween(firstQuery, rs, new JulianDay(prevDate), new JulianDay(date), false);
							} catch (ConfigurationException ex) {
								AbstractApplication.log(Level.INFO, "ExecuteDateComparisonQuery errror: " + firstQuery, ex);
							}
						}
						
						@Override
						public String getTitle() {
							return "ExecuteDateComparisonQuery";
						}
					});
				}
				
				rs.PopulateResultSet(data);
				rs.CleanupAll();
				ids = new StringBuffer();
				i = 0;
			} else {
				if (j < selectedSEKeysIds.length - 1) {
					ids.append(",");
				}
			}
		}
		
		if (ids.length() > 0) {
			final String lastQuery = SqlStatements.selectRankDataForDates(ids.toString(),date,prevDate);
			if (dac != null) {
				dac.queryBetween(lastQuery, rs, new JulianDay(prevDate), new JulianDay(date), false);
			} else {
				readDatabases(new ProjectDataAccess() {
					@Override
					public void execute() throws SQLite.Exception {
						try {
							queryBetween(lastQuery, rs, new JulianDay(prevDate), new JulianDay(date), false);
						} catch (ConfigurationException ex) {
							AbstractApplication.log(
									Level.INFO, "ExecuteDateComparisonQuery errror: " + lastQuery, ex);
						}
					}
					
					@Override
					public String getTitle() {
						return "ExecuteDateComparisonQuery";
					}
				});
			}
			
			rs.PopulateResultSet(data);
			rs.CleanupAll();
		}
	}
	
	/**
	 * @throws SQLite.Exception 
	 */
	public HashMap ComputeOverviewRankData(DatabaseAccess dae, Collection domains, 
			Object selectedSESetIds, int date, int prevDate,
			boolean excel, SimpleSEKeywordURLResultSet selectedUrlKeywordSetIds) throws SQLite.Exception, ConfigurationException {
		return ComputeOverviewRankData(dae, domains, selectedSESetIds, 
				date, prevDate, excel, 
				selectedUrlKeywordSetIds, null, null, null);
	}
	
	/**
	 * @throws SQLite.Exception 
	 */
	public HashMap ComputeOverviewRankData(DatabaseAccess dae, Collection domains, 
			Object selectedSESetIds, int date, int prevDate,
			boolean excel, SimpleSEKeywordURLResultSet selectedUrlKeywordSetIds,
			Collection selectedUrls, Collection selectedDomains, ArrayList customRanks) 
			throws SQLite.Exception, ConfigurationException {
		HashMap USETById = new HashMap();

		RankDataResultSet rankData = new RankDataResultSet(date, 3);
		
		// maps keep track to easily get a list of domain pages based on url string
		HashMap acceptedPages = new HashMap();
		HashMap rejectedPages = new HashMap();
		
		if (selectedSESetIds instanceof Collection) {
			// When customRanks is given, -1 is passed in place of the current date, and the
			// current-date entries come from customRanks, stored under date.
			fillRankData(dae, (Collection)selectedSESetIds, rankData, 
					prevDate, (customRanks != null) ? -1 : date);
		} else if (selectedSESetIds instanceof int[]) {
			fillRankDataFromArray(dae, (int[])selectedSESetIds, rankData, 
					prevDate, (customRanks != null) ? -1 : date);
		} else {
			// Only a Collection or an int[] of ids is accepted. Any other value, null included,
			// gives an empty map.
			return USETById;
		}
		
		if (customRanks != null) {
			Iterator iter = customRanks.iterator();
			while (iter.hasNext()) {
				RankData data = (RankData)iter.next();
				rankData.PutKeyValue(Integer.valueOf(date), data);
			}
		}
		
		HashtableResultSet tableHash = new HashtableResultSet(new int[] 
					{ 0, -1, 1 }, true, false);
		
		final FoundURLsResultSet urlPages = GetStorage().loadFoundURLs(dae);

		HashtableResultSet rankResults = buildRankResults(tableHash, rankData, dae, 3, null, selectedUrlKeywordSetIds,
				date, urlPages, prevDate, domains, selectedDomains, selectedUrls, new IntHashTable());

		final DoubleHashtableResultSet aliases = GetStorage().getDomainAliases(dae);
				
		Iterator iterator = rankResults.GetKeys().iterator();
		while (iterator.hasNext()) {
			ProjectStorage.SEKeywordUrlDay key = (ProjectStorage.SEKeywordUrlDay)iterator.next();
			
			final Collection entries = rankResults.GetValues(key);
			if (entries == null) {
				continue;
			}
			
			final Iterator it = entries.iterator();	
			while (it.hasNext()) {
				final SimpleRankData entry = (SimpleRankData)it.next();
				
				int position = entry.GetPosition();
				
				String urlEntry = null;
				if (entry instanceof OverviewRankData) {
					final OverviewRankData overviewData = (OverviewRankData)entry;
					urlEntry = overviewData.GetURL();
				} else {
					int urlId = entry.GetURLID();
					ProjectStorage.SEKeywordURL seKeywordUrl = (ProjectStorage.SEKeywordURL)selectedUrlKeywordSetIds.GetValue(entry.GetSEKeyURLId());
					if (seKeywordUrl != null) {
						urlId = seKeywordUrl.mURLID;
					}
					
					urlEntry = GetURLText(urlPages, urlId);
				}
				
				if (urlEntry == null || urlEntry.length() == 0) {
					continue;
				}
				
				int urlId = entry.GetURLID();
				
				IntHashSet matchedIds = null;
				if (urlId != -1) {
					matchedIds = GetStorage().getMatchedURLIds(urlId, dae);
				}
				
				Collection values = (matchedIds != null) ? matchedIds.getKeysInteger() : domains;

				final Iterator domainIter = values.iterator();
				while (domainIter.hasNext()) {
					final Object obj = domainIter.next();
					
					DomainPage domain = null;
					if (obj instanceof Integer) {
						Integer id = (Integer)obj;
						domain = GetStorage().getDomainPages(dae).GetPageForId(id);
					} else {
						domain = (DomainPage)obj;
					}
					
					if (domain == null) {
						continue;
					}
					
					// The key keeps isDay from the source key, so day and non-day entries for the
					// same domain are ranked separately.
					ProjectStorage.SEKeywordUrlDay domainKey = new ProjectStorage.SEKeywordUrlDay(key.isDay, key.seId, key.keywordId, domain.GetId());
					
					SimpleRankData inList = (SimpleRankData)USETById.get(domainKey);
						
					// Caches the matchesPage outcome per URL string and domain, so each pair is
					// tested at most once however many rank entries share that URL.
					HashSet accepts = (HashSet)acceptedPages.get(urlEntry);
					if (accepts == null) {
						accepts = new HashSet();
						acceptedPages.put(urlEntry, accepts);
					}
					
					if (!accepts.contains(domain)) {
						HashSet rejects = (HashSet)rejectedPages.get(urlEntry);
						if (rejects == null) {
							rejects = new HashSet();
							rejectedPages.put(urlEntry, rejects);
						}
						
						if (!rejects.contains(domain)) {
							boolean match = true;
							// When the URL id resolved to matched ids, the domains already come
							// from that set, so no page matching is done and the domain counts as
							// a match.
							if (matchedIds == null) {
								match = AbstractRankTask.matchesPage(domain.GetDomainName(),
										aliases, GetStorage().getIndexAliases(), domain.GetPage(), urlEntry);
							}
							
							if (match) {
								accepts.add(domain);
							} else {
								rejects.add(domain);
								continue;							
							}
						} else {
							continue;
						}
					}
						
					final boolean tryReplace = ((position >= 0) ? true : false);
					// Keeps the best position per domain key. A stored negative position is always
					// replaced. A new entry replaces a non-negative one only if its own position
					// is non-negative and smaller. For example, stored 5 and new 3 gives 3; stored
					// -1 and new 7 gives 7; stored 4 and new -1 keeps 4.
					if (inList == null || inList.GetPosition() < 0 
								|| (position < inList.GetPosition() && tryReplace)) {
						inList = entry;
					}
						
					if (inList == null) {
						continue;
					}

					USETById.put(domainKey, inList);
				}
			}
		}

		return USETById;
	}

	
	private void clearSEKeyUpdates()
	{
		if (pendingUpdates == null)
		{
			pendingUpdates = new ArrayList();
		}
		pendingUpdates.clear();
	}
	
	private void addSEKeyUpdate(int seId, int keywordId)
	{
		if (pendingUpdates == null)
		{
			pendingUpdates = new ArrayList();
		}
		pendingUpdates.add(new SEKey(seId, keywordId));
	}
	

	
	public void TryChangeDatabase() {
		// remember whether the project database changed
		databaseChanged = caseStore.refresh(projectName);
	}

	/**
	 * constructor for Project class
	 */
	private Project(String project_name)
	{
		// Delegates with true as the second argument.
		this(project_name, true);
	}

    private static final DescendingComparator dayComparator = ReportUtils.getSharedDialog();

    private static ArrayList sharedList;


    public static final String PAGE_RANK_MONTHS_KEY = "GetPageRankMonths";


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
        if (uiState.isFrozen())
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
        sePanel.addInputListener(urlPanel);

        visibilityKeywordPanel.setSeInputPanel(multiSePanel);
        multiSePanel.addInputListener(urlPanel);

        // The competition panel shares the single-select SE panel with the keyword panel.
        competitionKeywordPanel.setSeInputPanel(sePanel);

        uiState.addItem(new CurrentRankReport(this));
        uiState.addItem(new KeywordRankReport(this));
        uiState.addItem(new SERankReport(this));
        uiState.addItem(new TopSitesReport(this));
        uiState.addItem(new OverviewRankReport(this));
        uiState.addItem(new com.evdevel.awebrank.ui.reports.visibility.VisibilityReport(this));
        // Id 6 must match the getReport(6) lookup in GetExportKeywordAnalysis.
        uiState.addItem(new KeywordAnalyzerReport(this, 6));
        uiState.addItem(new CompetitionReport(this));

        uiState.addItem(ProgressReport.getInstance(this));
        uiState.addItem(SubmittersPanel.getInstance(this));

        uiState.freeze();
    }

    public JMenuItem GetExportKeywordAnalysis() {
        KeywordAnalyzerReport keywordAnalyzer = (KeywordAnalyzerReport) uiState.findItemById(6);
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
            clearCaches();
            caseStore = MonthStorage.forProject(this, parentWindow);

            storage = ProjectStorage.open(projectName, this);
        } catch (ConfigurationException e) {
            AbstractApplication.log(Level.SEVERE, Application.getResourceBundle().getString("cannot.init.db"), e);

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

            reportTemplate.setTemplateName(uiTemplate.GetName());
            reportTemplate.setId(uiTemplate.GetId());
            // Trigger templates get kind 1, export templates kind 2; other templates keep the kind
            // ReportTemplate starts with.
            if (uiTemplate instanceof TriggerTemplatesResultSet.TriggerUITemplate)
                reportTemplate.setTemplateKindValue(1);
            else if (uiTemplate instanceof ExportTemplateResultSet.ExportReportUITemplate)
                reportTemplate.setTemplateKindValue(2);

            reportTemplate.setGlobal(uiTemplate.IsGlobal());
            reportTemplate.setBasePath(uiTemplate.GetDescription());

            reportTemplate.load(AbstractApplication.GetApplicationStorage().getStorage(), GetProjectStorage().getDatabase(), getProjectName(), GetID());

            // Only the project-level enabled state is checked here; the global -1 entry is not
            // consulted.
            if (ProjectBase.storageContains(GetID(), reportTemplate.getId()))
                reportTemplate.setFlagG(true);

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

                        for (Integer id : (Vector<Integer>) ids) {
                            ReportUITemplate uiTemplate = GetUIReportTemplate(id);
                            // An id with no matching template is skipped.
                            if (uiTemplate != null)
                                uiTemplates.add(uiTemplate);
                        }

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
                    boolean globalTemplsEnabled = (false | uiTemplate.IsGlobal() ? ProjectBase
                            .storageContains(-1, uiTemplate.GetId())
                            : false);
                    boolean projectTempsEnabled = (false | ProjectBase.storageContains(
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
                if (template.isExportReport()) {
                    if (!LicenseManager.isEnterpriseOrServer())
                        continue;
                }

                // Generate reports for templates that are set to be saved, set to
                // be print previewed, set to send by email, ftp or company email
                if ((template.isSave()
                        || template.isEmail() && template.getClientFiles().size() > 0
                        || template.isUseFtp() && template.getFtpIds().length > 0 || template
                        .isUseProjectClientEmails()
                        && GetProjectStorage().getClientEmails(null).size() > 0)) {
                    // The report opens in a viewer only when the template asks for it and a UI
                    // exists.
                    template.setBoolFlag(template.isOpen() && uiExists); // open
                    // report in file viewer
                    AbstractReportGenerator started = this.GenerateReport(template);

                    // wait until the report has been generated (a template that could not be
                    // started has nothing to wait for)
                    if (uiExists && started != null) {
                        // With a UI the templates run one at a time, polling once a second; an
                        // interrupt is ignored and polling goes on until the template is finished.
                        while (!template.isCompleted()) {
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
                // the project's report templates (its own and the global ones), as ProjectBase.loadReportTemplates reads them
                com.evdevel.resultset.ResultSet rows = new com.evdevel.resultset.ResultSet();
                queryInto("SELECT ID FROM ReportTemplates WHERE ProjectID=-1 OR ProjectID=" + GetID() + ";", rows);
                empty = rows.GetRowCount() == 0;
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

        restoreTemplatesAndSchedulers();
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

    public static ArrayList GetTriggers(com.evdevel.ReportSettings storage, Project project) {
        if (project == null)
            return null;

        Collection triggerList = AwebrankApplication.buildTriggerTemplates(storage
                .getStorage(), project.GetID(), (TriggerTemplatesResultSet) null);

        ArrayList uiTemplates = null;

        for (TriggerTemplatesResultSet.TriggerUITemplate triggerUITemplate : (Collection<TriggerTemplatesResultSet.TriggerUITemplate>) triggerList) {
            TriggerReportTemplate triggerTemplate = new TriggerReportTemplate(triggerUITemplate
                    .GetId());
            triggerTemplate.setTemplateName(triggerUITemplate.GetName());
            triggerTemplate.setId(triggerUITemplate.GetId());
            triggerTemplate.setGlobal(triggerUITemplate.IsGlobal());
            triggerTemplate.setBasePath(triggerUITemplate.GetDescription());

            triggerTemplate.load(storage.getStorage(), project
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
    protected AbstractReportTemplate createReportTemplate() {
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
            return GetStorage().getMatchedURLIds(URLID, dbAccess);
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
            return GetStorage().getMatchedURLIdsForSet(URLIDS, dbAccess);
        }
    }

    /**
     * Gets the index of the currently active report
     */
    @Override
    public int GetActiveReportIndex() {
        return uiState.getSelectedId();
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
    private DomainComparator reportsUi;
    /**
     * The current version is stored before the dialog is shown, so the features dialog appears
     * once per application version. The empty default makes it appear on the first run.
     */
    private void showFeaturesIfVersionChanged() {
        Preferences userData = Preferences.userNodeForPackage(Application.class);
        String version = userData.get(FEATURES_SHOWN_ON_VERSION, "");
        String appVersion = Application.GetInstance().GetVersion();
        if (!version.equals(appVersion)) {
            userData.put(FEATURES_SHOWN_ON_VERSION, appVersion);
            userInterface.showFeaturesDialog();
        }
    }

    @Override
    public JButton GetContextHelpButton() {
        return userInterface.GetContextHelpButton();
    }

    @Override
    public ArrayList GetReportTemplates() {
        return buildReportTemplates(Application.GetApplicationStorage(), this);
    }

    /**
     * Project domains come first, sorted with the site comparator, followed by the additional
     * websites in their stored order. With 3 domains and 2 additional sites the array has 5
     * entries and the additional ones sit at indices 3 and 4. A null domain collection yields only
     * the additional sites.
     */
    @Override
    public Website[] GetWebsites(DatabaseAccess da) {
        ProjectStorage storage  = GetStorage();

        Collection c = storage.getDomains(da).GetValues();
        Website[] websitesFromAwebrankTwo = GetStorage().getAdditionalWebsites(da);

        ArrayList domains = c == null ? new ArrayList() : new ArrayList(c);
        Comparator domainsComparator = GetWebSitesComparator(da);
        Collections.sort(domains, domainsComparator);

        int domainsSize = domains.size();
        Website[] websites = new Website[websitesFromAwebrankTwo != null ? domainsSize + websitesFromAwebrankTwo.length : domainsSize];
        for(int i = 0; i < domainsSize; i++) {
            DomainValue domainValue = (DomainValue)domains.get(i);
            // sort the pages
            ArrayList pages = domainValue.GetPages();
            // Sorts the page list in place, using the same comparator as the domains.
            Collections.sort(pages, domainsComparator);
            ArrayList websitesPages = new ArrayList();
            int pagesSize = pages.size();
            for(int j = 0; j < pagesSize; j ++) {
                DomainPage page = (DomainPage)pages.get(j);
                String pageURL = page.GetPage();
                // Only one leading slash is removed: "/a" becomes "a", "//a" becomes "/a".
                if(pageURL.startsWith("/"))
                    pageURL = pageURL.substring(1);
                websitesPages.add(new WebsiteURL(pageURL, page.GetId()));
            }
            Website website = new Website(domainValue.GetDomain(),
                                                    domainValue.GetId(),
                                                    websitesPages,
                                                    domainValue.GetColor(),
                                                    domainValue.GetIndex());
            websites[i] = website;
        }

        if (websitesFromAwebrankTwo != null) {
            for  (int i = 0; i < websitesFromAwebrankTwo.length; i++) {
                websites[domainsSize + i] = websitesFromAwebrankTwo[i];
            }
        }

        return websites;
    }

    @Override
    public Color ProjectContainsKeyword(String keyword, DatabaseAccess da) {
        Query query = GetStorage().getQueries(da).GetQuery(keyword);
        return query != null ? query.GetColor() : null;

    }

    @Override
    public JButton GetEditWebsites() {
        // The icon must be reachable through the system class loader; a null URL makes the
        // ImageIcon constructor fail.
        URL imageURL = ClassLoader.getSystemResource("com/evdevel/ui/images/pick.png");
        JButton button = new JButton(new ImageIcon(imageURL));
        button.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(),
 BorderFactory.createEmptyBorder(0, 2, 0, 2)));
        button.setMargin(AbstractUserInterface.getDefaultInsets());
        button.setFocusable(false);
        button.setToolTipText(LocalizedStrings.getString(resourceBundle, "prj.editurls"));
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e){
                userInterface.ShowProjectSettings(2);
            }
        });
        return button;
    }

    /**
     * Collects every true flag into one change info so listeners get a single event. The first
     * true flag, in the order update, keyword, top rank, report, update manager, creates it and
     * the rest are added to it. When all flags are false no event is sent.
     */
    public void NotifyGlobalPrefsChanged(boolean updatePrefs,
                    boolean keywordPrefs, boolean topRankPrefs, boolean reportPrefs,
                    boolean updateManagerPrefs) {
        DatabaseChangeInfo dci = null;
        if(updatePrefs) {
            dci = new DatabaseChangeInfo(DatabaseChangeInfo.UPDATE_PREFS_CHANGED);
        }
        if(keywordPrefs) {
            if(dci != null) {
                dci.addChangeType(DatabaseChangeInfo.KEYWORD_PREFS_CHANGED);
            } else {
                dci = new DatabaseChangeInfo(DatabaseChangeInfo.KEYWORD_PREFS_CHANGED);
            }
        }
        if(topRankPrefs) {
            if(dci != null) {
                dci.addChangeType(DatabaseChangeInfo.TOP_RANK_PREFS_CHANGED);
            } else {
                dci = new DatabaseChangeInfo(DatabaseChangeInfo.TOP_RANK_PREFS_CHANGED);
            }
        }
        if(reportPrefs) {
            if(dci != null) {
                dci.addChangeType(DatabaseChangeInfo.REPORT_PREFS_CHANGED);
            } else {
                dci = new DatabaseChangeInfo(DatabaseChangeInfo.REPORT_PREFS_CHANGED);
            }
        }
        if(updateManagerPrefs) {
            if(dci != null) {
                dci.addChangeType(DatabaseChangeInfo.UPDATE_MANAGER_PREFS_CHANGED);
            } else {
                dci = new DatabaseChangeInfo(DatabaseChangeInfo.UPDATE_MANAGER_PREFS_CHANGED);
            }
        }
        if(dci != null) {
            notifyDatabaseChanged(new DatabaseChangedEvent(caseStore.getDatabase(), dci));
        }
    }

    /**
     * The comparator is built once, from the sort order read on the first call. Later calls ignore
     * da and any later change to the stored sort order.
     */
    public Comparator GetWebSitesComparator(DatabaseAccess da) {
        if (reportsUi == null) {
            reportsUi = new DomainComparator(GetStorage().getPreferences());
        }
        return reportsUi;
    }

    @Override
    public Action GetAddKeywordAction(String keyword) {
        return KeywordInputPanel.getSelectionPanel(this).createAddAction(keyword);
    }

    /**
     * Each keyword is followed by a newline, the last one included, in the order of the reversed
     * key set; e.g. keys "a" and "b" give "a\nb\n". With no keys the result is an empty string.
     */
    @Override
    public String GetKeywordsSeparatedByNewLine() {
        QueryResultSet queries = GetStorage().getQueries(null);
        StringBuffer buff = new StringBuffer();
        Set keys = queries.GetKeysReversed();
        if(keys != null) {
            String key = null;
            for(Iterator it = keys.iterator(); it.hasNext();) {
                key = (String)it.next();
                buff.append(key);
                buff.append("\n");
            }
        }
        return buff.toString();
    }

    @Override
    public String GetCSVSeparator() {
        return ReportUtils.csvSeparator();
    }


    @Override
    public AbstractReportTemplate BuildReportTemplate(int templateType, String reportTitle, boolean orientationPortrait, String name) {
        return new ReportTemplate(templateType, reportTitle, orientationPortrait, name);
    }

    @Override
    public void DisplayKeywordAnalysisOptions() {
        userInterface.DisplayNewPreferences(7);
    }

    public void DisplayPerformanceOptions() {
        userInterface.DisplayNewPreferences(4);
    }

    @Override
    public boolean HasEnterpriseLicense(boolean displayError) {
        // The message appears only when the license is missing, a UI is shown and the caller asked
        // for it. The return value does not depend on whether it was shown.
        if(!LicenseManager.isEnterpriseOrServer() && AbstractApplication.ShowUI() && displayError) {
            UserInterface.DisplayFeatureNotAvailableMessage();
        }
        return LicenseManager.isEnterpriseOrServer();
    }

    @Override
    public void ShowManageProxies() {
        userInterface.ShowProxyManager();
    }

    @Override
    public boolean CanUseMultipleProxies() {
        return LicenseManager.isEnterpriseOrServer();
    }

     // Shows progress for current project
    public void ShowProgress() {
        ProgressReport report = ProgressReport.getInstance(this);
        userInterface.AddReportToUI(report);
        report.startRefresh();
    }

    @Override
    public void SetUpdateAvailableUI(String version, boolean displayHas) {
        // Does nothing when no user interface exists.
        if(userInterface != null) {
            userInterface.SetUpdateAvailableUI(version, displayHas);
        }
    }

    /**
     * @return true while an update or a restore runs on the project, which then must not be edited
     */
    public boolean isLocked() {
        return GetUpdateIsRunning() || isRestoreRunning();
    }

    /**
     * @return true when the project runs without a user interface, so nothing may be asked
     */
    private boolean isSilent() {
        return !AbstractApplication.ShowUI();
    }

    public boolean IsReadOnly(Component updateRef) {
        boolean updateIsRunning = GetUpdateIsRunning();
        boolean isRestoreRunning = isRestoreRunning();
        // Only one warning is shown, and a running update takes precedence over a running restore.
        // The result is true if either is running.
        if(updateIsRunning) {
            JOptionPane.showMessageDialog(
                    updateRef,
                    LocalizedStrings.getString(resourceBundle,
                            "update.is.running.this.warning"),
                    LocalizedStrings.getString(resourceBundle, "warning"),
                    JOptionPane.WARNING_MESSAGE);
        } else if(isRestoreRunning) {
            JOptionPane.showMessageDialog(
                    updateRef,
                    LocalizedStrings.getString(resourceBundle,
                            "backup.restore.is.running.warning"),
                    LocalizedStrings.getString(resourceBundle, "warning"),
                    JOptionPane.WARNING_MESSAGE);
        }
        return updateIsRunning || isRestoreRunning;
    }

    /**
     * True only while an update runs and the given day equals the stored last update day.
     */
    public boolean IsLastDayUpdating(int day, DatabaseAccess da) {
        if(!GetUpdateIsRunning()) {
            return false;
        }
        int lastUpdateDay = GetStorage().getLastUpdateDay(da);
        if((day == lastUpdateDay)) {
            return true;
        }
        return false;
    }

    /**
     * Relies on the current project being a non-null Project; the cast fails otherwise.
     */
    public static boolean IsUpdateRunning(Window parent) {

        Project currentPrj =  (Project) currentProject;
        return currentPrj.UpdateIsRunning(parent);
    }

    /**
     * A name already in the project reuses the stored query and copies the incoming priority onto
     * it, which changes the stored query itself. Any other name wraps the incoming query as a new
     * component. The result keeps the order of the input list.
     */
    public ArrayList GetSavedQueries(ArrayList queries) {
        ArrayList results = new ArrayList();
        QueryResultSet qs = GetQueries(null);
        Set keys = qs.GetKeysReversed();
        Query query, predefinedQuery;
        for(Iterator iter = queries.iterator(); iter.hasNext(); ) {
            query = (Query)iter.next();
            if (keys.contains(query.GetName())) {  // exists
                predefinedQuery = qs.GetQuery(query.GetName());
                predefinedQuery.SetPriority(query.GetPriority());
                ProjectComponent pc = new ProjectComponent(query.GetName(), predefinedQuery);
                pc.status = -1;
                results.add(pc);
            } else {
                ProjectComponent pc = new ProjectComponent(query.GetName(), query);
                pc.status = 5;
                pc.builder = new ProjectComponent.ProjectComponentBuilder();
                pc.builder.build().status = 3;
                results.add(pc);
            }
        }
        return results;
    }

    @Override
    public boolean CreateProject(String name, Collection engines, Collection domains, Collection keywords,
            Hashtable preferences, Collection emails, boolean removeOld) {
        // A null name means no valid unique name was obtained; nothing is created and false is
        // returned.
        String projectName = ensureUniqueProjectName(name);
        if (projectName == null) {
            return false;
        }

        ArrayList newEngines = new ArrayList();
        // Engines are looked up by the hash code of their entered text, and that hash is the id
        // stored. Entries whose hash is not a registered engine id are dropped without notice.
        for (Iterator i = engines.iterator(); i.hasNext(); ) {
            InputEntry input = (InputEntry) i.next();
            if (SearchEngineRegistry.getInstance().getEngineById(input.getText().hashCode()) != null)
                newEngines.add(Integer.valueOf(input.getText().hashCode()));
        }

        ArrayList newQueries = new ArrayList();
        for (Iterator i = keywords.iterator(); i.hasNext(); ) {
            InputEntry input = (InputEntry) i.next();
            Query query = new Query(input.getText());
            // Only the red, green and blue parts of the input color are kept.
            query.SetColor(input.getColor().getRed(), input.getColor().getGreen(), input.getColor().getBlue());
            newQueries.add(query);
        }

        ArrayList newDomains = new ArrayList();
        for (Iterator i = domains.iterator(); i.hasNext(); ) {
            DomainInput input = (DomainInput) i.next();
            DomainValue domain = new DomainValue(input.getDomain());
            domain.SetColor(input.getColor());
            domain.AddAliases(input.getAliases());
            // Every domain gets a root page with an empty path, added ahead of the pages listed in
            // the input.
            domain.AddPage(new DomainPage("", false, -1));
            for (Iterator j = input.getPages().iterator(); j.hasNext(); ) {
                String page = (String) j.next();
                domain.AddPage(new DomainPage(page, false, -1));
            }
            newDomains.add(domain);
        }

        HashMap map = new HashMap();
        // Copies the preferences into a HashMap for Setup; the caller's table is left unchanged.
        map.putAll(preferences);

        Setup(
            projectName, newEngines, new ArrayList(), newQueries,
            new ArrayList(), newDomains, new ArrayList(), map, true, new ServerEmailAccount(), new Vector(emails), new Hashtable(), new ArrayList(), removeOld, false, null);

        return true;
    }

    /**
     * Displays Project name dialog and checks if project name already exists.
    * @return <code>String</code> - Entered project name or null if creation process was cancelled
    */
    private String ensureUniqueProjectName(String unvalidatedName) {
       String name = requireValidProjectName(unvalidatedName);
       if (name == null)
          return null;

       ArrayList existingProjects = Application.GetApplicationStorage().getAvailableProjectNames();
       // Without a list of existing names uniqueness cannot be checked, so null is returned and
       // creation stops.
       if (existingProjects == null)
          return null;

       for (Iterator iter = existingProjects.iterator(); iter.hasNext(); ) {
          String oldProject = (String)iter.next();
          // Names clash ignoring case, so "Shop" and "shop" count as the same project.
          if(name.compareToIgnoreCase(oldProject) == 0) {
             JOptionPane.showMessageDialog(UserInterface.getMainWindow(),
                    UserInterface.GetSimpleResource("prj.name.exists.choose"),
                    UserInterface.GetSimpleResource("warning"),
                    JOptionPane.WARNING_MESSAGE);
             // Asks again and recurses, so validation and the clash check repeat for each new name
             // until one is unique or a null ends the process.
             unvalidatedName = JOptionPane.showInputDialog(UserInterface.getMainWindow(),
                    UserInterface.GetSimpleResource("project.name"));
             return ensureUniqueProjectName(unvalidatedName);
          }
       }
       return name;
    }

    /**
     * These types match the cases in GetInputsForType: 0 engines, 1 domains, 2 keywords.
     */
    @Override
    public int[] GetInputTypes() {
        return new int[] {0, 1, 2};
    }

    /**
     * An unknown type yields an empty collection, not null.
     */
    @Override
    public Collection GetInputsForType(int type) {
        Collection inputs = new ArrayList();
        switch(type) {
            case 0: {
                Collection engineIds = GetStorage().getSearchEngines(null).GetSecondaryKeys("1");
                Integer engId = null;
                for (Iterator i = engineIds.iterator(); i.hasNext(); ) {
                    String engineId = (String) i.next();

                    // Ids that do not parse as integers are skipped, as are ids with no known
                    // sub-engine or no display name.
                    try {
                        engId = Integer.valueOf(engineId);
                    } catch (Throwable t) { engId = null; }
                    if (engId != null) {
                        if (SearchEngineRegistry.getInstance().hasSubEngineId(engId)) {
                            String engineDN = SearchEngineRegistry.getInstance().getSubEngineName(engId);
                            if (engineDN != null)
                                inputs.add(new InputEntry(0, engineDN, Color.black));
                        }
                    }
                }
            } break;
            case 2: {
                Collection queries = GetStorage().getQueryList(null);
                for (Iterator qi = queries.iterator(); qi.hasNext(); ) {
                    Query query = (Query) qi.next();
                    inputs.add(new InputEntry(2, query.GetName(), query.GetColor()));
                }
            } break;
            case 1: {
                for (Iterator di = GetStorage().getDomains(null).GetValues().iterator(); di.hasNext(); ) {
                    DomainValue domain = (DomainValue) di.next();
                    DomainInput input = new DomainInput(domain.GetDomain(), domain.GetColor());
                    for (Iterator pi = domain.GetPages().iterator(); pi.hasNext(); ) {
                        DomainPage page = (DomainPage) pi.next();
                        input.addPage(page.GetPage());
                    }
                    for (Iterator ai = domain.GetAliases().iterator(); ai.hasNext(); ) {
                        String alias = (String) ai.next();
                        input.addAlias(alias);
                    }
                    inputs.add(input);
                }
            } break;
        }
        return inputs;
    }

    /**
     * Each email setting is exported under its own key. A missing setting is exported as an empty
     * string, so all eight keys are always present.
     */
    @Override
    public Hashtable GetExportPreferences() {
        Hashtable prefs = new Hashtable();

        String smtp = GetStorage().getPreference("ProjectEmail.EmailSMTP", "");
        prefs.put("ProjectEmail.EmailSMTP", smtp);

        String port = GetStorage().getPreference("ProjectEmail.SMTPPort", "");
        prefs.put("ProjectEmail.SMTPPort", port);

        String sender = GetStorage().getPreference("ProjectEmail.SMTPSender", "");
        prefs.put("ProjectEmail.SMTPSender", sender);

        String useAuth = GetStorage().getPreference("ProjectEmail.UseEmailAuth", "");
        prefs.put("ProjectEmail.UseEmailAuth", useAuth);

        String user = GetStorage().getPreference("ProjectEmail.EmailUser", "");
        prefs.put("ProjectEmail.EmailUser", user);

        String inheritGlobal = GetStorage().getPreference("ProjectEmail.SMTPInheritGlobal", "");
        prefs.put("ProjectEmail.SMTPInheritGlobal", inheritGlobal);

        String password = GetStorage().getPreference("ProjectEmail.EmailPassword", "");
        prefs.put("ProjectEmail.EmailPassword", password);

        String security = GetStorage().getPreference("ProjectEmail.SecurityType", "");
        prefs.put("ProjectEmail.SecurityType", security);

        return prefs;
    }

    @Override
    public Collection GetExportClientEmails() {
        return GetStorage().getClientEmails(null);
    }
    public static class SEKey {
        public int seId = -1;
        public int keyId = -1;
        /**
         * Returns one shared instance per (seId, keyId) when a table is given, creating the inner
         * per-engine table on first use. Repeated calls with the same pair and table yield the
         * same object, and the table is modified. With a null table every call builds a new key.
         */
        public static SEKey get2(int seId, int keyId, IntHashTable table) {
            if (table == null) {
                return new SEKey(seId, keyId);
            } else {
                IntHashTable seTable = (IntHashTable) table.get(seId);
                if (seTable == null) {
                    seTable = new IntHashTable();
                    table.put(seId, seTable);
                }
                SEKey result = (SEKey) seTable.get(keyId);
                if (result == null) {
                    result = new SEKey(seId, keyId);
                    seTable.put(keyId, result);
                }
                return result;
            }
        }
        public SEKey(int seId, int keyId) {
            this.seId = seId;
            this.keyId = keyId;
        }
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof SEKey))
                return false;
            SEKey other = (SEKey) obj;
            return seId == other.seId && keyId == other.keyId;
        }
        /**
         * As in ProjectPageKey, the hash comes from text that holds both fields, which keeps it
         * consistent with equals.
         */
        @Override
        public int hashCode() {
            return toString().hashCode();
        }
        @Override
        public String toString() {
            return "[SE " + seId + "] : [Key " + keyId + "]";
        }
}

    private static class GlobalNoteRecordsReader extends ProjectDataAccess {
        private ArrayList records;
        private String key;
        GlobalNoteRecordsReader() {}
        /**
         * Starts a fresh list for each key. loadRecords clears it again, so only the rows of the
         * latest execute remain.
         */
        public void setKey(String key) {
            this.key = key;
            records = null;
            records = new ArrayList();
        }
        @Override
        public void execute() throws SQLite.Exception {
            ResultSet resultSet = new ResultSet();
            insert(key, resultSet);
            loadRecords(resultSet);
        }
        private void loadRecords(ResultSet resultSet) {
            if(resultSet == null) return;
            records.clear();
            String[] item = null;
            Note note = null;
            int id;
            int date;
            String domain;
            int urlId;
            // Columns are id, date, domain and URL id. Numeric columns must parse as base-10
            // integers, otherwise NumberFormatException ends the read.
            for(int i = 0, n = resultSet.GetRowCount(); i < n; i++) {
                item = (String[]) resultSet.GetRows().get(i);
                id = Integer.parseInt(item[0], 10);
                date = Integer.parseInt(item[1], 10);
                domain = item[2];
                urlId = Integer.parseInt(item[3], 10);
                note = new Note(id, date, Note.VOID_QUERY, -2, Note.VOID_DOMAIN, domain, urlId, 2, true);
                records.add(note);
            }
        }
        @Override
        public String getTitle() {
            return "GlobalNoteRecordsReader";
        }
        public ArrayList getRecords() {
            return records;
        }
}
    private class ProjectNoteRecordsReader extends ProjectDataAccess {
        private ArrayList records;
        private String key;
        ProjectNoteRecordsReader() {}
        /**
         * Dropping the list lets loadRecords start a new one. Without a new call to setKey, rows
         * from repeated executes accumulate in the same list.
         */
        public void setKey(String key) {
            this.key = key;
            records = null;
        }
        @Override
        public void execute() throws SQLite.Exception {
            ResultSet resultSet = new ResultSet();
            queryInto(key, resultSet);
            loadRecords(resultSet);
        }
        private void loadRecords(ResultSet resultSet) {
            if(resultSet == null) return;
            if(records == null) {
                records = new ArrayList();
            }
            String[] item = null;
            Note note = null;
            int id;
            int date;
            int seId;
            int queryId;
            Query query = null;
            String domainId;
            DomainValue domain = null;
            String domain_;
            int urlId;
            // Columns are id, date, engine id, query id, domain id, domain text and URL id. The
            // query and the domain are resolved through storage for each row.
            for(int i = 0, n = resultSet.GetRowCount(); i < n; i++) {
                item = (String[]) resultSet.GetRows().get(i);
                id = Integer.parseInt(item[0], 10);
                date = Integer.parseInt(item[1], 10);
                seId = Integer.parseInt(item[2], 10);
                queryId = Integer.parseInt(item[3], 10);
                query = Project.this.GetStorage().loadQueryById(this, queryId);
                domainId = item[4];
                domain = Project.this.GetDomains(this).GetDomainForId(Integer.valueOf(domainId));
                domain_ = item[5];
                urlId = Integer.parseInt(item[6], 10);
                note = new Note(id, date, query, seId, domain, domain_, urlId, 2, false);
                records.add(note);
            }
        }
        @Override
        public String getTitle() {
            return "ProjectNoteRecordsReader";
        }
        public ArrayList getRecords() {
            return records;
        }
}
    private class ProjectNoteRecordReader extends ProjectDataAccess {
        private int noteId;
        private Note record;
        ProjectNoteRecordReader() {}
        /**
         * Clearing the record means it stays null if the next execute finds no row.
         */
        void setNoteId(int noteId) {
            this.noteId = noteId;
            record = null;
        }
        @Override
        public void execute() throws SQLite.Exception {
            String stmt = SqlStatements.selectNoteWithDetails(noteId);
            ResultSet resultSet = new ResultSet();
            queryInto(stmt, resultSet);
            if(resultSet.GetRows().size() <= 0) {
                return;
            }
            String[] item = (String[]) resultSet.GetRows().get(0);
            int date;
            int seId;
            int queryId;
            Query query = null;
            String domainId;
            DomainValue domain = null;
            String domain_;
            int urlId;
            // The note id is already known, so the row starts with the date and the columns follow
            // in the same order as in the list reader, less the id.
            int i = 0;
            date = Integer.parseInt(item[i++], 10);
            seId = Integer.parseInt(item[i++], 10);
            queryId = Integer.parseInt(item[i++], 10);
            query = Project.this.GetStorage().loadQueryById(this, queryId);
            domainId = item[i++];
            domain = Project.this.GetDomains(this).GetDomainForId(Integer.valueOf(domainId));
            domain_ = item[i++];
            urlId = Integer.parseInt(item[i++], 10);
            record = new Note(noteId, date, query, seId, domain, domain_, urlId, 2, false);
        }
        @Override
        public String getTitle() {
            return "ProjectNoteRecordReader";
        }
        public Note getRecord() {
            return record;
        }
}
}
