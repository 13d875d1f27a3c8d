/*
 * Holds the state and operations of a rank-tracking project. It builds per-domain best ranks from
 * stored rank rows, registers report input panels and reports, turns report templates into report
 * settings and runs them, and reacts when date intervals are removed. Rank rows come from storage
 * queries, run through a ProgressFilter when one is given and through runTask otherwise. They go
 * into result sets and then, through URL-to-domain matching, into a map keyed by day, search
 * engine, keyword and page. Per-instance HashMaps cache Google and Alexa ranks by domain, while
 * the list of updated search-engine/keyword pairs is static and so shared by every Project.
 */
package com.evdevel.awebrank.project;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.ConfigurationException;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.ExportTemplateResultSet;
import com.evdevel.awebrank.db.FoundURL;
import com.evdevel.awebrank.db.FoundURLsResultSet;
import com.evdevel.awebrank.db.MatchedURLResultSet;
import com.evdevel.awebrank.db.OverviewRankData;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.db.RankDataResultSet;
import com.evdevel.awebrank.db.SchemaScripts;
import com.evdevel.awebrank.db.SimpleRankData;
import com.evdevel.awebrank.db.SimpleSEKeywordURLResultSet;
import com.evdevel.awebrank.db.TriggerTemplatesResultSet;
import com.evdevel.awebrank.reports.ChartReportSettings;
import com.evdevel.awebrank.reports.ReportSettings;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.inputpanels.KeywordInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.SEInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.URLInputPanel;
import com.evdevel.awebrank.ui.reports.progress.ProgressReport;
import com.evdevel.awebrank.ui.reports.topsites.TopSitesReport;
import com.evdevel.db.Database;
import com.evdevel.db.ProgressFilter;
import com.evdevel.keywordanalyzer.KeywordAnalyzerReport;
import com.evdevel.project.Project2;
import com.evdevel.project.ProjectInformation;
import com.evdevel.project.ProjectStorage2;
import com.evdevel.project.ProjectTask;
import com.evdevel.resultset.DoubleHashtableResultSet;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.ResultSet;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LinkMouseListener;
import com.evdevel.util.UrlUtils;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

public class Project extends Project2 implements com.evdevel.awebrank.notification.DateIntervalListener, com.evdevel.event.ChangeListener {

    private ProjectSettings projectSettings;
    private ProjectStorage storage;

    /**
     * Shared day comparator that GetProjectDays uses to sort day lists.
     */
    private static final com.evdevel.ui.comparators.DayComparator reportFormat = ReportUtils.getSharedPanelHelper();

    /**
     * Static, so every Project instance adds to and clears the same list; resetUpdatedSEKeys and
     * addUpdatedSEKey create it lazily on first use.
     */
    private static ArrayList seKeysUpdated;

    private UserInterface userInterface;

    /********
     *
     *           ALL CACHES
     *
     ********/

    private HashMap cachedResults;

    private HashMap cachedDomains;

    private static int UNSET_VALUE = -1;

    /**
     * When null, generateCurrentReports takes every project template; otherwise the scheduler's
     * type decides which templates run.
     */
    private com.evdevel.scheduler.ScheduledTask gatheringScheduler;

    /**
     * Carries a failed load out of the Runnable in trySetProjectName, which resets it to false
     * right after reading it.
     */
    private boolean loadFailed;

    private HashMap bestPosByKey;

    private com.evdevel.awebrank.notification.EventManager eventManager;

    public static final String PAGE_RANK_KEY = "GetPageRank";

    private Vector cachedDays;
    private HashSet pendingKeys;

    public static final String SELECTED_URL_ID_KEY = "SelectedURLId";

    public static final String SE_VIS_ID_KEY = "SEVisId";

    boolean databaseChanged = false;

    private boolean inputPanelsInitialized = false;

    // caches only google page rank
    private HashMap domainPageCache;

    // the alexa rank of each domain
    private HashMap alexaPageRanks;

    public static final int SELECTION_SINGLE = 1;

    // a rank together with its storage key
    static class RankEntry {

        RankEntry(RankData rankData,
                ProjectStorage.DayKeyUrl storageEntry) {
            this.rankData = rankData;
            this.storageEntry = storageEntry;
        }

        protected RankData rankData;

        protected ProjectStorage.DayKeyUrl storageEntry;
    }

    /**
     * ProjectTask that loads the matched URLs for one URL id from project storage; set the id, run
     * the task, then read getMatchedURLs.
     */
    private class MatchedURLReader extends ProjectTask {

        private int urlId;

        private MatchedURLResultSet matchedURLs;

        public void setUrlId(int urlId) {
            this.urlId = urlId;
            // Dropping the earlier result means a set loaded for a previous id is never returned
            // before read runs again.
            matchedURLs = null;
        }

        /**
         * @return the matchedURLs
         */
        public MatchedURLResultSet getMatchedURLs() {
            return matchedURLs;
        }

        @Override
        public void read()
                throws SQLite.Exception {
            matchedURLs = Project.this.GetStorage().getMatchedURLs(urlId, this);
        }

        @Override
        public String getReaderName() {
            return "ProjectURLReader";
        }
    }

    /**
     * ProjectTask that runs the all-notes query into a fresh result set and turns the rows into a
     * list through GetAllUserNotes.
     */
    private static class AllNotesReader extends ProjectTask {

        private ArrayList notes;

        @Override
        public void read()
                throws SQLite.Exception {
            // does NOT refresh caches
            com.evdevel.resultset.ResultSet results = new com.evdevel.resultset.ResultSet();
            executeQuery(SchemaScripts.getAllNotesQuery(),
                    results);
            notes = com.evdevel.awebrank.project.Project.GetAllUserNotes(results,
                    this);
        }

        @Override
        public String getReaderName() {
            return "AllNotesReader";
        }

        public ArrayList getNotes() {
            return notes;
        }
    }

    /**
     * This class is used to express one pair: search engine <-> keyword
     *
     */
    public static class SearchEngineKey {

        public SearchEngineKey(int searchEngineId,
                int keyId) {
            this.searchEngineId = searchEngineId;
            this.keyId = keyId;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof SearchEngineKey)) return false;

            SearchEngineKey other = (SearchEngineKey) o;

            return searchEngineId == other.searchEngineId && keyId == other.keyId;
        }

        @Override
        public int hashCode() {
            // Built from toString, which holds both ids, so two keys equal under equals always
            // give the same hash, as HashMap and HashSet lookups need.
            return toString().hashCode();
        }

        @Override
        public String toString() {
            return "[SE " + searchEngineId + "] : [Key " + keyId + "]";
        }

        /**
         * Both ids start at -1 and are replaced by the constructor's arguments.
         */
        public int searchEngineId = -1;

        public int keyId = -1;
    }

    // runs the date comparison query for the given ids, in batches
    private void populateDateComparison(ProgressFilter filter,
            int[] ids,
            RankDataResultSet rankDataResultSet,
            final int fromDay,
            final int toDay)
            throws SQLite.Exception, ConfigurationException {
        // Ids are joined into a comma-separated list. Because count is tested before it is
        // incremented, a batch is sent once its 1002nd id has been appended (count runs 0 to
        // 1001), so each full batch holds 1002 ids.
        int batchSize = 1000;
        StringBuffer buffer = new StringBuffer();
        final ResultSet results = new ResultSet();
        int count = 0;
        for (int i = 0; i < ids.length; i++) {
            buffer.append(Integer.toString(ids[i]));
            // A full batch is queried and its rows moved into rankDataResultSet, then the shared
            // results and the buffer are emptied so the next batch starts clean; no comma follows
            // the id that closes a batch.
            if (count++ > batchSize) {
                final String query = SchemaScripts.getDateComparisonQuery(buffer.toString(), toDay, fromDay);
                // With a filter the query runs through it; otherwise it is wrapped in a
                // ProjectTask for runTask, where a ConfigurationException is logged rather than
                // thrown.
                if (filter != null) {
                    filter.executeDateQuery(query, results, new JulianDay(fromDay), new JulianDay(toDay), false);
                } else {
                    runTask(new ProjectTask() {
                        @Override
                        public void read() throws SQLite.Exception {
                            try {
                                executeDateQuery(query, results, new JulianDay(fromDay), new JulianDay(toDay), false);
                            } catch (ConfigurationException e) {
                                AbstractApplication.log(Level.INFO, "ExecuteDateComparisonQuery errror: " + query, e);
                            }
                        }

                        @Override
                        public String getReaderName() {
                            return "ExecuteDateComparisonQuery";
                        }
                    });
                }
                results.PopulateResultSet(rankDataResultSet);
                results.CleanupAll();
                buffer = new StringBuffer();
                count = 0;
            } else if (i < ids.length - 1) {
                buffer.append(",");
            }
        }
        // Sends the ids left after the last full batch. When the final id closed a batch, or ids
        // is empty, the buffer is empty and no further query runs.
        if (buffer.length() > 0) {
            final String query = SchemaScripts.getDateComparisonQuery(buffer.toString(), toDay, fromDay);
            if (filter != null) {
                filter.executeDateQuery(query, results, new JulianDay(fromDay), new JulianDay(toDay), false);
            } else {
                runTask(new ProjectTask() {
                    @Override
                    public void read() throws SQLite.Exception {
                        try {
                            executeDateQuery(query, results, new JulianDay(fromDay), new JulianDay(toDay), false);
                        } catch (ConfigurationException e) {
                            AbstractApplication.log(Level.INFO, "ExecuteDateComparisonQuery errror: " + query, e);
                        }
                    }

                    @Override
                    public String getReaderName() {
                        return "ExecuteDateComparisonQuery";
                    }
                });
            }
            results.PopulateResultSet(rankDataResultSet);
            results.CleanupAll();
        }
    }

    /**
     * Finds, for each page, the best rank per day, search engine and keyword. Rank rows are loaded
     * from extraData and resolved to URL text, and each URL is matched against the page's domain
     * using aliases; among matching rows the found position nearest the top wins. Returns an empty
     * map when extraData is neither a Collection nor an int[], or when no rank rows were loaded.
     */
    public HashMap ComputeOverviewRankData(ProgressFilter filter,
            Collection pages,
            Object extraData,
            int currentDay,
            int maxDepth,
            boolean forceCompute,
            SimpleSEKeywordURLResultSet suRs)
            throws SQLite.Exception, com.evdevel.ConfigurationException {
        // returns a map: (day, searchEngine, keyword, domain) -> rankData

        HashMap overviewRankData = new HashMap();

        HashtableResultSet rankData;
        RankDataResultSet rankDataResultSet;

        rankDataResultSet = new RankDataResultSet(currentDay, 3);

        HashMap urlsCount = new HashMap(), rejectedUrlsCount = new HashMap();

        // A Collection goes through populateRankData and an int[] of ids through
        // populateDateComparison; both receive maxDepth and currentDay as their last two
        // arguments.
        if (extraData instanceof Collection) {
            populateRankData(filter, (Collection) extraData, rankDataResultSet, maxDepth, currentDay);
        } else if (extraData instanceof int[]) {
            populateDateComparison(filter, (int[]) extraData, rankDataResultSet, maxDepth, currentDay);
        } else return overviewRankData;

        if (rankDataResultSet.IsEmpty()) return overviewRankData;

        rankData = new HashtableResultSet(new int[]
        {
            0, -1, 1
        }, true, false);
        // Found URLs are loaded once here and reused to turn URL ids into text for every row
        // below.
        FoundURLsResultSet foundUrlsRs = GetStorage().loadFoundURLs(filter);

        rankData = fillRankResults(rankData, rankDataResultSet, filter, 3, null,
                suRs, currentDay, foundUrlsRs, maxDepth);

        // Aliases are fetched once and handed to every UrlUtils.matches call in the loops below.
        DoubleHashtableResultSet aliases = GetStorage().getDomainAliases(filter);

        for (Iterator pageIt = pages.iterator(); pageIt.hasNext(); ) {
            Object storedPage = pageIt.next();

            DomainPage domainPage;
            // Pages may arrive as Integer domain ids, resolved through getDomainPages, or as
            // DomainPage objects; an id with no page is skipped.
            if (storedPage instanceof Integer) {
                Integer domainID = (Integer) storedPage;
                domainPage = GetStorage().getDomainPages(filter).GetPageForId(domainID);
            } else {
                domainPage = (DomainPage) storedPage;
            }
            if (domainPage == null) continue;

            for (Iterator dayKeyIt = rankData.GetKeys().iterator(); dayKeyIt.hasNext(); ) {
                ProjectStorage.DayKeyUrl key = (ProjectStorage.DayKeyUrl) dayKeyIt.next();

                Collection urlRanks = rankData.GetValues(key);
                if (urlRanks == null) {
                    continue;
                }

                SimpleRankData best = null;
                for (Iterator urlRankIt = urlRanks.iterator(); urlRankIt.hasNext(); ) {
                    SimpleRankData urlRank = (SimpleRankData) urlRankIt.next();

                    int position = urlRank.GetPosition();

                    String url = null;
                    // OverviewRankData carries its own URL. Other rows are looked up in suRs by
                    // their search-engine/keyword/URL id, and that URL id is turned into text
                    // through the found URLs.
                    if (urlRank instanceof OverviewRankData) {
                        url = ((OverviewRankData) urlRank).GetURL();
                    } else {
                        ProjectStorage.SEKeywordURL rankData2 = (ProjectStorage.SEKeywordURL) suRs.GetValue(urlRank.GetSEKeyURLId());
                        url = GetURLText(foundUrlsRs, rankData2.mURLID);
                    }

                    // Rows without URL text cannot be matched to a domain and are ignored.
                    if (url == null || url.length() == 0) continue;

                    // check if urls with the same domain name where checked before
                    HashSet urlMatchedPages = (HashSet) urlsCount.get(url);
                    if (urlMatchedPages == null) {
                        urlMatchedPages = new HashSet();
                        urlsCount.put(url, urlMatchedPages);
                    }
                    // urlsCount and rejectedUrlsCount remember, per URL text, the pages already
                    // matched or rejected. UrlUtils.matches therefore runs at most once for each
                    // URL and page pair across all keys, and a known match goes straight to the
                    // best-rank test.
                    if (!urlMatchedPages.contains(domainPage)) {
                        HashSet urlRejectedPages = (HashSet) rejectedUrlsCount.get(url);
                        if (urlRejectedPages == null) {
                            urlRejectedPages = new HashSet();
                            rejectedUrlsCount.put(url, urlRejectedPages);
                        }
                        // a page rejected before for this url is skipped
                        if (!urlRejectedPages.contains(domainPage)) {
                            if (!UrlUtils.matches(domainPage.GetDomainName(),
                                    aliases,
                                    GetStorage().foundUrls(),
                                    domainPage.GetPage(),
                                    url)) {
                                urlRejectedPages.add(domainPage);
                                continue;
                            } else {
                                urlMatchedPages.add(domainPage);
                            }
                        } else {
                            continue;
                        }
                    }
                    // Negative positions count as not found. For example, rows at -1, 7, 3, -1
                    // give best -1, then 7 (it replaces a not-found best), then 3 (a lower
                    // position), and the final -1 is ignored. If every row is negative, the last
                    // one stays as best.
                    boolean isFoundRank = position >= 0;
                    if (best == null || best.GetPosition() < 0 || (isFoundRank && position < best.GetPosition())) {
                        best = urlRank;
                    }
                }

                // No row matched this page under this key, so nothing is stored for it.
                if (best == null) continue;

                // add the rank
                overviewRankData.put(new ProjectStorage.DayKeyUrl(key.day, key.seID, key.keywordID, domainPage.GetId()), best);
            }
        }

        return overviewRankData;
    }

    /**
     * Creates the shared list on first use and empties it; being static, this drops entries added
     * by every Project instance.
     */
    private void resetUpdatedSEKeys() {
        if (seKeysUpdated == null) {
            seKeysUpdated = new ArrayList();
        }
        seKeysUpdated.clear();
    }

    /**
     * Appends one search engine and keyword pair; the ArrayList keeps duplicates.
     */
    private void addUpdatedSEKey(int searchEngineId,
            int keyId) {
        if (seKeysUpdated == null) {
            seKeysUpdated = new ArrayList();
        }
        seKeysUpdated.add(new SearchEngineKey(searchEngineId, keyId));
    }

    /**
     * Stores in databaseChanged what projectSettings.checkDatabase reports for the current project
     * name.
     */
    public void TryChangeDatabase() {
        databaseChanged = projectSettings.checkDatabase(projectName);
    }

    /**
     * The one-argument form always passes true, so listeners, reports and caches are set up.
     */
    private Project(String name) {
        this(name, true);
    }

    private Project(String name,
            boolean initialize) {
        super(name);
        // Only with initialize true is the project registered as an event listener, its reports
        // created and its rank and domain caches allocated; with false these maps stay null.
        if (initialize) {
            eventManager = com.evdevel.awebrank.notification.EventManager.getInstance();
            eventManager.addListener(this);
            createReports();
            cachedResults = new HashMap();
            cachedDomains = new HashMap();
            domainPageCache = new HashMap();
            alexaPageRanks = new HashMap();
        }
    }

    /**
     * Ranks are keyed by the exact domain string; a later call for the same domain replaces the
     * value.
     */
    public void SetAlexaPageRank(String domain,
            int rank) {
        alexaPageRanks.put(domain, IntegerUtils.valueOf(rank));
    }

    /**
     * Null when no Alexa rank has been stored for this domain.
     */
    public Integer GetAlexaPageRank(String domain) {
        return (Integer) alexaPageRanks.get(domain);
    }

    public void SetGooglePageRank(String domain,
            int rank) {
        domainPageCache.put(domain, IntegerUtils.valueOf(rank));
    }

    public Integer GetGooglePageRank(String domain) {
        return (Integer) domainPageCache.get(domain);
    }

    // links the input panels and registers the project reports
    private void createReports() {
        // Returns early once the report manager is initialized, so panels and reports are
        // registered only once.
        if (reportManager.isInitialized()) return;

        KeywordInputPanel keywordPanel = KeywordInputPanel.createPanel(this);
        SEInputPanel sePanel = SEInputPanel.createPanel(this);
        URLInputPanel urlPanel = URLInputPanel.createPanel(this);
        KeywordInputPanel alternateKeywordPanel = KeywordInputPanel.createAlternatePanel(this);
        SEInputPanel alternateSEPanel = SEInputPanel.createAlternatePanel(this);
        // Panels are chained keyword, then search engine, then URL; the alternate keyword and
        // search engine panels lead into the same URL panel.
        keywordPanel.setNextPanel(sePanel);
        sePanel.setNextPanel(urlPanel);
        alternateKeywordPanel.setNextPanel(alternateSEPanel);
        alternateSEPanel.setNextPanel(urlPanel);

        reportManager.addReport(new com.evdevel.awebrank.ui.reports.currentrank.CurrentRankReport(this));
        reportManager.addReport(new com.evdevel.awebrank.ui.reports.keywords.KeywordsReport(this));
        reportManager.addReport(new com.evdevel.awebrank.ui.reports.serank.SERankReport(this));
        reportManager.addReport(new TopSitesReport(this));
        reportManager.addReport(new com.evdevel.awebrank.ui.reports.overview.OverviewReport(this));
        reportManager.addReport(new com.evdevel.awebrank.ui.reports.visibility.VisibilityReport(this));
        // The 6 given here is the id GetExportKeywordAnalysis uses to fetch this report back from
        // the report manager.
        reportManager.addReport(new KeywordAnalyzerReport(this, 6));
        reportManager.initialize();
    }

    public JMenuItem GetExportKeywordAnalysis() {
        KeywordAnalyzerReport analyzer = (KeywordAnalyzerReport) reportManager
                .getReport(6);

        // Null when the report manager holds no report with id 6.
        if (analyzer == null) return null;

        return analyzer.createExportMenuItem();
    }

    private void showProgressReport(ArrayList results,
            boolean dataChanged) {
        // Without a UI nothing is shown and the results are not passed on.
        if (!Application.ShowUI()) return;

        // The progress bar is shown and the interface disabled before the results reach the
        // progress report; the last argument is true only when more than one template is selected.
        userInterface.ShowProgressBar(true);
        userInterface.Enable(false, true);

        ProgressReport.getInstance(this).setResults(results, GetProjectSearchDepth(true),
                dataChanged, selectedTemplates != null && selectedTemplates.size() > 1);
    }

    public void LoadTestConfiguration(String pwd,
            Object projectSettingsObj)
            throws com.evdevel.ConfigurationException {
        try {
            // Caches are cleared first, then settings are built from projectSettingsObj and the
            // storage for pwd is attached to this project. A ConfigurationException from these
            // steps is logged at SEVERE and not passed to the caller.
            clearCaches();

            projectSettings = ProjectSettings.create(this, projectSettingsObj);
            storage = ProjectStorage.getInstance(pwd);
            storage.attachProject(this);
        } catch (com.evdevel.ConfigurationException e) {
            AbstractApplication.log(Level.SEVERE,
                    Application.GetResourceBundle().getString("cannot.init.db"),
                    e);
        }
    }

    /**
     * returns true if the given found URL has project URLs
     *
     * @param foundURL
     * @return
     */
    private boolean hasProjectURLs(FoundURL foundURL) {
        // Null or a negative id yields false; otherwise the result is true when the matched-URL
        // lookup returns at least one row.
        if (null == foundURL) return false;

        /* find all domains that have this found URL included */
        int foundUrlId = foundURL.GetID();
        if (foundUrlId < 0) return false;

        MatchedURLResultSet domainRs = GetProjectURLsForMatchedURL(foundUrlId);
        return domainRs != null && domainRs.GetRowCount() > 0;
    }

    /**
     * Null or empty input gives null; otherwise the returned list may still be empty if every
     * template was skipped.
     */
    private ArrayList createReportsFromTemplates(ArrayList templates,
            boolean scheduler) {
        /* creates the report settings for each of the given templates */
        if (templates == null || templates.size() == 0) return null;

        ArrayList reportSettingsList = new ArrayList();

        for (Iterator it = templates.iterator(); it.hasNext(); ) {
            ReportUITemplate uiTemplate = (ReportUITemplate) it.next();

            // Trigger templates get ChartReportSettings and all others plain ReportSettings.
            ReportSettings reportSettings = (uiTemplate instanceof TriggerTemplatesResultSet.TriggerUITemplate) ?
                    new ChartReportSettings() :
                    new ReportSettings();

            // With scheduler true, global templates are skipped; generateCurrentReports passes
            // false, so there they are kept.
            if (scheduler && uiTemplate.IsGlobal()) // do not generate global reports for scheduled actions
            continue;

            reportSettings.setName(uiTemplate.GetName());
            reportSettings.setTemplateId(uiTemplate.GetId());

            // Type 1 is set for trigger templates and 2 for export templates; other templates keep
            // the default type.
            if (uiTemplate instanceof TriggerTemplatesResultSet.TriggerUITemplate) {
                reportSettings.setReportType(1);
            } else if (uiTemplate instanceof ExportTemplateResultSet.ExportReportUITemplate) {
                reportSettings.setReportType(2);
            }

            reportSettings.setGlobal(uiTemplate.IsGlobal());
            reportSettings.setDescription(uiTemplate.GetDescription());
            reportSettings.initialize(AbstractApplication.GetApplicationStorage().getPreferences(),
                    GetProjectStorage().getSettings(),
                    getDataFolder(),
                    GetID());
            // The active flag is set only to true here, based on the ids the settings hold after
            // initialize.
            if (ProjectStorage.isTemplateActive(GetID(), reportSettings.getIds())) {
                reportSettings.setActive(true);
            }

            reportSettingsList.add(reportSettings);
        }

        return reportSettingsList;
    }

    /**
     * Linear search of the project's templates by id; returns null when the list is empty or no id
     * matches.
     */
    public ReportUITemplate GetUIReportTemplate(int id) {
        ArrayList templates = Application.GetStorage().getProjectTemplates(GetID());
        if (templates.size() <= 0) return null;

        Iterator it = templates.iterator();
        while (it.hasNext()) {
            ReportUITemplate current = (ReportUITemplate) it.next();
            if (current.GetId() == id) return current;
        }

        return null;
    }

    /**
     * Loads the named project and reports success; a null or empty name gives false.
     */
    private boolean trySetProjectName(final String name,
            String rootDir) {
        try {
            if (null == name || 0 == name.length()) {
                return false;
            } else {
                // With a UI, the load runs on the Swing event thread while this thread waits. The
                // Runnable cannot return a value, so failure comes back through the loadFailed
                // field.
                if (Application.ShowUI()) {
                    SwingUtilities.invokeAndWait(new Runnable() {

                        public void run() {
                            try {
                                if (!SetProjectName(name)) {
                                    loadFailed = true;
                                }
                            } catch (Exception e) {
                                AbstractApplication.log(Level.INFO,
                                        "Error while loading project " + name + " : " + e.getMessage(),
                                        e);
                                loadFailed = true;
                            }
                        }
                    });
                } else {
                    // Without a UI, the load is skipped when the name equals the current project
                    // name, which counts as success.
                    if (!name.equals(projectName)) {
                        loadFailed = !SetProjectName(name, false, false, false, false);
                    }
                }
                // loadFailed is reset after being read so the next call starts from false.
                if (loadFailed) {
                    loadFailed = false;
                } else {
                    return true;
                }
            }
        } catch (Exception e) {
            // Any exception, including those raised by invokeAndWait, records a failure for this
            // name in the user log, is logged, and leads to false.
            com.evdevel.userlogger.LogReader logger = com.evdevel.userlogger.LogReader.getInstance(null);
            logger.logFailure(name);
            AbstractApplication.log(Level.INFO, "Error while loading project " + name + " : " + e.getMessage(), e);
        }
        return false;
    }

    /**
     * Runs the project's report templates one after another when the feature is available, and
     * tells the interface when it is done.
     */
    private void generateCurrentReports() {
        if (!com.evdevel.awebrank.FeatureFlags.isAvailable()) return;

        ArrayList templates = null;
        boolean onlyForScheduler = false;

        // Without a scheduler, every project template is taken. Schedule type 1 takes only the
        // template ids the scheduler maps to this project's id, dropping ids with no template;
        // type 2 takes all project templates; any other type takes none.
        if (gatheringScheduler == null) {
            templates = Application.GetStorage().getProjectTemplates(GetID());
        } else {
            switch (gatheringScheduler.getScheduleType()) {
            case 1:
                Vector schedulerTemplates = (Vector) gatheringScheduler.getTemplateMap().get(IntegerUtils.valueOf(GetID()));
                if (null != schedulerTemplates) {
                    templates = new ArrayList();
                    for (Iterator it = schedulerTemplates.iterator(); it.hasNext(); ) {
                        int templateId = ((Integer) it.next()).intValue();
                        ReportUITemplate uiTemplate = GetUIReportTemplate(templateId);
                        // An id with no matching template is skipped.
                        if (uiTemplate != null) templates.add(uiTemplate);
                    }
                    // Templates chosen by the scheduler are kept whether active or not; otherwise
                    // only active templates pass the filter below.
                    onlyForScheduler = true;
                }
                break;
            case 2:
                templates = Application.GetStorage().getProjectTemplates(GetID());
                break;
            default:
                break;
            }
        }
        // Even with no templates, the interface is told that generation finished.
        if (templates == null || templates.size() <= 0) {
            if (null != userInterface) userInterface.FinishedGeneratingCurrent();
            return;
        }

        ArrayList reportSettingsList = new ArrayList();
        for (Iterator it = templates.iterator(); it.hasNext(); ) {
            ReportUITemplate template = (ReportUITemplate) it.next();
            if (onlyForScheduler) {
                reportSettingsList.add(template);
            } else if (ProjectStorage.isTemplateActive(GetID(), template.GetId())) {
                reportSettingsList.add(template);
            }
        }

        // Passing false keeps global templates in this path.
        reportSettingsList = createReportsFromTemplates(reportSettingsList, false);
        if (reportSettingsList == null) {
            if (null != userInterface) userInterface.FinishedGeneratingCurrent();
            return;
        }

        boolean showProgress = com.evdevel.awebrank.Application.ShowUI();
        for (Iterator it = reportSettingsList.iterator(); it.hasNext(); ) {
            ReportSettings reportSettings = (ReportSettings) it.next();
            // test if trigger report
            if ((reportSettings.isTrigger()) && !com.evdevel.awebrank.FeatureFlags.isUnlimited()) continue;

            // do not start report if we have no data for it
            if (!reportSettings.isAllPages() && !(reportSettings.usesPages() && reportSettings.getPages()
                    .size() > 0) && !(reportSettings.usesSearchEngines() && reportSettings.getSearchEngines().length > 0)) continue;

            // A report runs only if it covers all pages, has at least one page, or has at least
            // one search engine, and trigger reports also need the unlimited feature. Progress is
            // shown only when the settings ask for it and a UI exists.
            reportSettings.setShowProgress(reportSettings.isShowProgress() && showProgress);
            GenerateReport(reportSettings);
            // With a UI, each report is polled once a second until it finishes, so the next one
            // starts only afterwards; an interrupt during the sleep is ignored and polling
            // continues.
            if (showProgress) {
                // wait for the currently executed report to finish
                while (!reportSettings.isFinished()) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {}
                }
            }
        }
        if (null != userInterface) userInterface.FinishedGeneratingCurrent();
    }

    @Override
    public void NotifyDateIntervalRemoved(int from,
            int to) {
        // FullUpdateToday is cleared when its day lies inside the removed range, ends included.
        // For example, removing days 100 to 110 resets a stored 105 to 0 but leaves 111.
        int fullUpdateToday = GetProjectStorage().getIntSetting("FullUpdateToday", 0);
        if (fullUpdateToday >= from && fullUpdateToday <= to) {
            GetProjectStorage().setIntSetting("FullUpdateToday", 0);
        }

        // Refreshes the stored last update day, then notifies change listeners that a date
        // interval was removed.
        updateProjectInformation(4);
        fireDatabaseChanged(new com.evdevel.awebrank.events.ChangeType(
                com.evdevel.awebrank.events.ChangeType.DATE_INTERVAL_REMOVED));
    }

    /**
     * Ids 3 and 4 are handled alike. The project information of kind 4 for this project gets its
     * last update date from findFirstUpdateDay, with -1 turned into -2 before being wrapped in a
     * JulianDay. It is saved only when found, and other ids do nothing.
     */
    private void updateProjectInformation(int infoId) {
        ProjectInformation projectInfo = null;
        switch (infoId) {
        case 3:
        case 4:
            projectInfo = findProjectInformation(4,
                    GetID(),
                    AbstractApplication.GetApplicationStorage());
            if (projectInfo == null) break;

            int intToDate = findFirstUpdateDay();
            if (intToDate == -1) intToDate = -2;

            projectInfo.SetLastUpdateDate(new JulianDay(intToDate));
            break;

        default:
            break;
        }
        if (projectInfo != null)
            AbstractApplication.GetApplicationStorage().saveProjectInformation(projectInfo);
    }

    /**
     * applyDefaultTemplates runs only when the reader found at least one stored template; with
     * none, or a null result, the method returns without changes.
     */
    private void restoreProjectTemplates() {
        class ReportTemplateReader extends ProjectTask {

            boolean noTemplates;

            public boolean hasNoTemplates() {
                return noTemplates;
            }

            @Override
            public void read()
                    throws SQLite.Exception {
                HashtableResultSet templates = Project.this.GetStorage().loadReportTemplates(this);
                noTemplates = (templates == null) || templates.GetKeys().size() == 0;
            }

            @Override
            public String getReaderName() {
                return "RestoreProjectTemplatesReader";
            }
        }

        ReportTemplateReader reader = new ReportTemplateReader();
        // The flag is read right after runTask returns, so the read must be complete by then.
        runTask(reader);

        if (reader.hasNoTemplates()) return;

        applyDefaultTemplates();
    }

    /**
     * imports the reports generated after update, once for each project
     */
    public void ImportGenerateAfterUpdate() {
        // The GeneratedAfterUpdateImported setting makes this a one-time step per project.
        boolean generatedAfterUpdateImported = GetProjectStorage().getBooleanSetting("GeneratedAfterUpdateImported",
                false);
        if (generatedAfterUpdateImported) return;

        ArrayList trueIDs = GetStorage().getGenerateAfterUpdateReportIDs();
        boolean returnCode;
        if (trueIDs != null) {
            returnCode = Application.GetApplicationStorage()
                    .importGenerateReports(GetID(), trueIDs, false);
        } else returnCode = true; /* if no reports for import - will be remembered that has been imported - do not tryImport again */

        // The import result is what gets stored, so a failed import leaves the setting false and
        // is tried again on the next call; a null id list counts as done.
        GetProjectStorage().setBooleanSetting("GeneratedAfterUpdateImported",
                returnCode);
    }

    /**
     * Returns the list of triggers defined for this project
     *
     * @return
     */
    public ArrayList GetTriggers() {
        return GetTriggers(Application.GetStorage(), this);
    }

    /**
     * Builds a ChartReportSettings for each trigger template of the project. Returns null, not an
     * empty list, when project is null or no trigger exists.
     */
    public static ArrayList GetTriggers(
            ApplicationStorage app,
            Project project) {
        if (project == null) return null;

        TriggerTemplatesResultSet query = null;

        Collection templates = com.evdevel.awebrank.PreferenceStorage.findTriggers(app.getPreferences(),
                project.GetID(),
                query);

        ReportSettings s;
        Iterator it;

        ArrayList result = null;

        for (it = templates.iterator(); it.hasNext(); ) {
            TriggerTemplatesResultSet.TriggerUITemplate template = (TriggerTemplatesResultSet.TriggerUITemplate) it.next();
            s = new ChartReportSettings(template.GetId());
            s.setName(template.GetName());
            s.setTemplateId(template.GetId());
            s.setGlobal(template.IsGlobal());
            s.setDescription(template.GetDescription());
            s.initialize(app.getPreferences(),
                    project.GetProjectStorage().getSettings(),
                    project.getDataFolder(),
                    project.GetID());
            if (result == null) {
                result = new ArrayList();
            }
            result.add(s);
        }

        return result;
    }

    /**
     * When database is given, days come from the static GetAllDays on it; otherwise they come from
     * selectedProject with no filter, so selectedProject must then be non-null. A non-null list is
     * sorted in place with the shared comparator.
     */
    public static Vector GetProjectDays(Database database,
            Project selectedProject) {
        Vector allDays = null;

        final ProgressFilter filter = null;

        if (database != null) {
            allDays = GetAllDays(database);
        } else {
            allDays = selectedProject.GetAllDays(filter);
        }

        if (allDays != null) {
            Collections.sort(allDays, reportFormat);
        }

        return allDays;
    }

    @Override
    protected com.evdevel.scheduler.RecipientSource createDefaultReport() {
        // The default recipient source is a plain ReportSettings.
        return new ReportSettings();
    }

    @Override
    public Object GetFeatureNotAvailableMessage() {
        // Returns three elements: two localized text lines, the first naming the feature, and a
        // label that opens its link through the application's browser opener when clicked.
        Object obj[] = new Object[3];
        obj[0] = com.evdevel.util.Messages.getMessage(resourceBundle,
                "feature.notavail.text1",
                com.evdevel.awebrank.FeatureFlags.getFeatureName());
        obj[1] = com.evdevel.util.Messages.getMessage(resourceBundle, "feature.notavail.text2");
        JLabel label = new JLabel("http://www.vendor.example/upgrade.html");
        label.addMouseListener(new LinkMouseListener(label, Application.GetBrowserOpener()));
        obj[2] = label;

        return obj;
    }
}
