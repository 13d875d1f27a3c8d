/*
 * Runs on its own thread behind a modal progress dialog, copying stored top-sites rankings into
 * the project's ranks for every stored day, search engine and query. For each combination it reads
 * the existing ranks, merges them with that top-sites list and the selected domain pages, and
 * writes the result into the day's month database through one reused import task. The matched-id,
 * matched-position and unmatched-URL sets are rebuilt per combination and shared by the two
 * collect methods, so top-site ranks are collected before domain-page ranks. The project update
 * lock is held for the whole run and released in the finally block.
 */
package com.evdevel.awebrank.project;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.events.DatabaseChangeInfo;
import com.evdevel.awebrank.crawl.AbstractRankTask;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.inputpanels.SearchEngineComparator;
import com.evdevel.awebrank.ui.reports.topsites.CellData;
import com.evdevel.data.DateEntry;
import com.evdevel.event.DatabaseChangedEvent;
import com.evdevel.project.ProjectDataAccess;
import com.evdevel.resultset.DoubleHashtableResultSet;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ProgressDialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;

/**
 * Imports the stored top sites of every day into the project's ranks.
 */
public final class TopSitesImporter2 extends Thread {

    private Project project;

    /**
     * Ids of the project URLs already matched by a rank.
     */
    private IntHashSet matchedUrlIds;
    /**
     * Positions already held by an existing rank of the current combination; a known top-site URL
     * at one of these positions is not imported again.
     */
    private IntHashSet matchedPositions;
    /**
     * URLs of existing ranks that have no position (a negative one); domain pages with one of
     * these URLs are not added as ranks.
     */
    private HashSet unmatchedUrls;

    /**
     * Created on first use and reused for every write; its source id is reset to the current day
     * before each update.
     */
    private TopSitesImporter importTask;

    /**
     * The pages that need to be imported into the project.
     */
    private Collection domainPages;

    private ResourceBundle resources = Application.getResourceBundle();

    /**
     * Modal, so it blocks the constructor; every exit path of importTopSites disposes it, which is
     * what lets the constructor return.
     */
    private ProgressDialog progressDialog;
    /**
     * Created lazily and reused; its search engine, query and day fields must be set before each
     * read because execute uses them to select the ranks.
     */
    private RankDataReader rankDataReader;

    /**
     * Starts the import thread once the modal progress dialog is opened, so the constructor
     * returns only after the dialog is closed or disposed by the thread.
     */
    public TopSitesImporter2(Project proj, Collection domainPages) {
        super();
        this.project = proj;
        this.domainPages = domainPages;
        progressDialog = new ProgressDialog(UserInterface.getMainFrame(),
                LocalizedStrings.format(resources, "import.from.topsites"), false,
                resources);
        progressDialog.setLocationRelativeTo(UserInterface.getMainFrame());
        progressDialog.setModal(true);

        // Starting the thread only once the window is open means even a very short run cannot
        // dispose the dialog before it has been shown.
        progressDialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                TopSitesImporter2.this.start();
            }
        });
        progressDialog.setVisible(true);
    }

    @Override
    public void run() {
        importTopSites();
    }

    private void importTopSites() {
        // With no pages given nothing is locked or imported; the dialog is only disposed so the
        // constructor can return.
        if (domainPages == null) {
            progressDialog.dispose();
            return;
        }

        // Set after the first write and read in the finally block, where it decides whether
        // listeners receive a ranks-imported change event.
        boolean backupCreated = false;
        MonthStorage monthStorage = null;

        try {
            // Acquired outside the main try, so a failure here disposes the dialog and returns
            // without reaching the unlock in the finally block.
            AbstractApplication.GetApplicationStorage().lockUpdateFile(project.getProjectName());
            project.SetInstanceIsRunning(true);
        } catch (FileNotFoundException e) {
            AbstractApplication.log(Level.INFO, "Failed to acquire update lock for top sites import start ", e);
            progressDialog.dispose();
            return;
        } catch (IOException e) {
            AbstractApplication.log(Level.INFO, "Failed to acquire update lock for top sites import start ", e);
            progressDialog.dispose();
            return;
        }

        try {
            Vector julianDays = project.GetStorage().getTopSitesDays();
            Collection tmpSearchEngines = project.GetSearchEngines(null).
                    GetSecondaryKeys("1");
            // Returning from inside the try still runs the finally block, which unlocks the
            // project and disposes the dialog.
            if (tmpSearchEngines == null) {
                return;
            }

            Collection tmpSecondKeys = project.GetQueries(null).
                    GetValues(1);
            if (tmpSecondKeys == null) {
                return;
            }

            // Search engine keys arrive as strings and are parsed to Integer before sorting; a
            // non-numeric key throws NumberFormatException, which the generic catch below logs.
            Vector allSearchEngines = new Vector();
            Iterator seIter = tmpSearchEngines.iterator();
            while (seIter.hasNext()) {
                String searchEngine = (String) seIter.next();
                allSearchEngines.add(Integer.valueOf(searchEngine));
            }

            Vector allQueries = new Vector();
            Iterator it = tmpSecondKeys.iterator();
            while (it.hasNext()) {
                Query query = (Query) it.next();
                allQueries.add(query);
            }
            // Sorting both lists makes the import and its progress notes follow the project's
            // query order and the comparator's engine order.
            Collections.sort(allQueries, project.GetQueryComparator());
            Collections.sort(allSearchEngines, new SearchEngineComparator());

            // Groups the given pages by domain id into DomainValue objects; a page with an empty
            // path stands for the whole domain and replaces that domain's list with a copy of all
            // its pages, while any other page is appended.
            HashMap projectDomains = new HashMap();
            DomainPage projDomainPage;
            Iterator itDP = domainPages.iterator();
            while (itDP.hasNext()) {
                projDomainPage = (DomainPage) itDP.next();
                Integer key = projDomainPage.GetDomainId();
                DomainValue dv = (DomainValue) projectDomains.get(key);
                if (dv == null) {
                    // create the value
                    dv = new DomainValue(projDomainPage.GetDomain());

                    // reset the page list. This is just to initiate the list
                    dv.SetPages(null);

                    // add to the map
                    projectDomains.put(key, dv);
                }

                // add the new page...First, check if this represents the entire
                // domain
                if (projDomainPage.GetPage().equals("")) {
                    dv.SetPages(new ArrayList(projDomainPage.GetDomain().GetPages()));
                } else {
                    dv.AddPage(projDomainPage);
                }
            }

            DoubleHashtableResultSet domainAliases = project.GetStorage().
                    getDomainAliases(null);

            // Caches, per search engine and query, the newest stored top-sites day, or -1 when
            // none is stored; filled and read by isSameDayAsLast.
            HashMap daysSearchEnginesQueries = new HashMap();

            int counter = 0;
            int julianDay;
            String julianDateStr;

            // Outer loop over stored days; monthStorage keeps the storage most recently opened,
            // and that one is closed in the finally block.
            Iterator juliaDayIter = julianDays.iterator();
            while (juliaDayIter.hasNext()) {
                julianDay = ((Integer) juliaDayIter.next()).intValue();

                JulianDay jDay = new JulianDay(julianDay);
                Date date = jDay.GetGregorianDate();
                julianDateStr = Application.GetDateFormatter().format(date);
                // open the month storage for this day
                try {
                    // On a ConfigurationException the day is logged and skipped.
                    monthStorage = (MonthStorage) project.GetMonthStorage();
                    monthStorage.openForDate(project.getProjectName(), date);
                } catch (ConfigurationException ce) {
                    AbstractApplication.
                            log(Level.INFO, "Cannot change database for day " + julianDay, ce);
                    continue;
                }

                // For each Search Engine
                String seName;
                Iterator engineIter = allSearchEngines.iterator();
                while (engineIter.hasNext()) {
                    int searchEngineId = ((Integer) engineIter.next()).intValue();
                    seName = SearchEngineRegistry.getInstance().
                            getDisplayNameById(searchEngineId);

                    for (int i = 0, j = allQueries.size(); i < j; i++) {
                        Query query = (Query) allQueries.get(i);
                        // check if canceled
                        if (progressDialog.isCanceled()) {
                            if (backupCreated) {
                                project.notifyDatabaseChanged(new DatabaseChangedEvent(project.
                                        GetDatabase(), new DatabaseChangeInfo(
                                                DatabaseChangeInfo.RANKS_IMPORTED)));
                            }
                            return;
                        }
                        progressDialog.setNote(LocalizedStrings.format(resources, "importing.from.topsites",
                                julianDateStr, seName, query.GetName()));

                        ArrayList topSites;

                        // When this day is the newest stored top-sites day for this engine and
                        // query, or none is stored, the current top sites are read; otherwise the
                        // list stored for that day is read.
                        if (isSameDayAsLast(daysSearchEnginesQueries,
                                julianDay, searchEngineId, query)) {
                            // get the top sites for this key
                            topSites = project.GetTopSites(searchEngineId, query.
                                    GetID(), null);
                        } else {
                            // get the top sites of the entire day
                            topSites = project.
                                    GetTopSitesInTime(null, searchEngineId, query.
                                    GetID(), julianDay, true);
                        }

                        if (topSites == null || topSites.size() == 0) {
                            continue;
                        }

                        if (rankDataReader == null) {
                            rankDataReader = new RankDataReader();
                        }
                        // These fields select which ranks the reader's execute call loads;
                        // Project.readDatabases is handed both the month database and the project
                        // database.
                        rankDataReader.searchEngineId = searchEngineId;
                        rankDataReader.queryId = query.GetID();
                        rankDataReader.julianDay = julianDay;
                        // read the current ranks
                        Project.readDatabases(monthStorage.getDatabase(), project.
                                GetStorage().getDatabase(), rankDataReader);

                        ArrayList existingRanks = rankDataReader.rankData;

                        // Rebuilt for each combination from its existing ranks: a rank with a
                        // position records that position and every project URL id mapped to its
                        // URL, and a rank without one records its URL.
                        matchedUrlIds = new IntHashSet();
                        matchedPositions = new IntHashSet();
                        unmatchedUrls = new HashSet();
                        for (Iterator it1 = existingRanks.iterator(); it1.
                                hasNext();) {
                            RankData rankData = (RankData) it1.next();
                            if (rankData.GetPosition() >= 0) {
                                matchedPositions.add(rankData.GetPosition());
                                IntHashSet matchedIds = project.
                                        GetProjectURLsForMatchedURL(rankData.
                                        GetURLID());
                                if (matchedIds != null) {
                                    matchedUrlIds.addAll(matchedIds.getKeys());
                                }
                            } else {
                                unmatchedUrls.add(rankData.GetURL());
                            }
                        }

                        ArrayList rankData = mergeRankData(topSites,
                                existingRanks, projectDomains.values(),
                                domainAliases);
                        // A null or empty merge means no top site and no domain page qualified, so
                        // nothing is written for this combination.
                        if (rankData == null || rankData.size() == 0) {
                            continue;
                        }
                        // import top sites into project
                        QueryPage queryPage = new QueryPage(query, searchEngineId,
                                julianDay, rankData);

                        if (importTask == null) {
                            importTask = new TopSitesImporter(project);
                        }
                        importTask.setSourceId(julianDay);

                        // Writes into the active database of the month storage opened for this
                        // day, under the source id just set to that day.
                        project.updateDatabase(monthStorage.getActiveDatabase(), importTask,
                                queryPage);
                        if (!backupCreated) {
                            backupCreated = true;
                        }
                    }
                }
                // The counter is post-incremented, so after day k (counting from zero) the bar
                // shows k*100/size; with 4 days it shows 0, 25, 50, 75. Days skipped by a
                // ConfigurationException never reach this line.
                progressDialog.setProgress(counter++ * 100 / julianDays.size());
            }

        } catch (Exception e) {
            // Any other failure, runtime ones included, is logged and the remaining days are
            // abandoned; the finally block still runs.
            AbstractApplication.log(Level.WARNING, LocalizedStrings.format(resources, "unknown.exception"), e);
        } finally {
            // Cleanup order: close the month storage, clear the project's URL colour hash, release
            // the update lock, clear the running flag, then dispose the dialog so the blocked
            // constructor returns.
            if (monthStorage != null) {
                monthStorage.closeMonth();
            }

            project.ClearURLColorHash();
            try {
                AbstractApplication.GetApplicationStorage().
                        unlockUpdateFile(project.getProjectName());
            } catch (IOException ioe) {
                AbstractApplication.log(Level.INFO, "Failed to release update lock for top sites import finish", ioe);
            }
            project.SetInstanceIsRunning(false);

            progressDialog.dispose();
            if (backupCreated) {
                // a database is changed after the import...
                project.notifyDatabaseChanged(new DatabaseChangedEvent(project.
                        GetDatabase(), new DatabaseChangeInfo(
                                DatabaseChangeInfo.RANKS_IMPORTED)));
            }
        }
    }

    /**
     * Appends top-site ranks first and domain-page ranks second, returning null when both are
     * null; the order matters because collectTopSiteRanks marks project URL ids as matched and
     * collectDomainPageRanks then skips those pages.
     */
    private ArrayList mergeRankData(ArrayList topSites,
            ArrayList existingRanks, Collection domainValues,
            DoubleHashtableResultSet domainAliases) {

        ArrayList rankData = null, tsr, dr;

        tsr = collectTopSiteRanks(topSites, domainValues, domainAliases);

        if (tsr != null) {
            rankData = new ArrayList();
            rankData.addAll(tsr);
        }

        dr = collectDomainPageRanks(domainValues, domainAliases);
        if (dr != null) {
            if (rankData == null) {
                rankData = new ArrayList();
            }
            rankData.addAll(dr);
        }

        return rankData;
    }

    /**
     * Adds a rank for each page of every grouped domain not already covered: pages whose id was
     * matched or whose URL is among the unmatched URLs are skipped. A page unknown to the project
     * gets its alias matches attached; a known one keeps its id with no aliases. Returns null if
     * no page qualified.
     */
    private ArrayList collectDomainPageRanks(Collection domainValues,
            DoubleHashtableResultSet domainAliases) {

        ArrayList rankData = null;
        Iterator it = domainValues.iterator();
        while (it.hasNext()) {
            DomainValue value = (DomainValue) it.next();
            ArrayList pages = value.GetPages();
            if (pages == null) {
                continue;
            }
            // The empty path and "/" both address the domain root, so only the first of the two
            // met in a domain is kept; for pages "", "/", "/a" the ranks are "" and "/a". The
            // flags reset for each domain.
            boolean domainOnly = false;
            boolean rootOnly = false;
            Iterator it1 = pages.iterator();
            while (it1.hasNext()) {
                DomainPage page = (DomainPage) it1.next();
                if (matchedUrlIds.contains(page.GetId())) {
                    continue;
                }
                if (unmatchedUrls.contains(page.toURL())) {
                    continue;
                }

                // avoid duplicates
                if (page.GetPage().length() == 0) {
                    if (rootOnly) {
                        continue;
                    }
                    domainOnly = true;
                } else if (page.GetPage().equals("/")) {
                    if (domainOnly) {
                        continue;
                    }
                    rootOnly = true;
                }

                String url = page.toURL();
                int urlId = project.GetURLID(url);
                ArrayList aliases = null;
                if (urlId < 0) { // not in the project; need to check aliases
                    aliases = AbstractRankTask.findMatchingPages(url, domainValues, domainAliases, project.GetStorage().getIndexAliases());
                }
                if (rankData == null) {
                    rankData = new ArrayList();
                }
                rankData.add(new RankData(url, true, urlId, aliases));
            }
        }

        return rankData;
    }

    /**
     * Turns top-site cells into ranks. A URL with a project id gets a rank unless its position is
     * already held, and all project ids mapped to it are then marked matched. An unknown URL is
     * kept only if it matches project pages through aliases; those pages' ids are marked matched
     * and no position check is applied. Returns null if nothing qualified.
     */
    private ArrayList collectTopSiteRanks(ArrayList topSites, Collection domainValues,
            DoubleHashtableResultSet domainAliases) {
        ArrayList rankData = null;
        Iterator it = topSites.iterator();
        while (it.hasNext()) {
            CellData data = (CellData) it.next();
            String pageUrl = data.GetURL();
            int urlId = project.GetURLID(pageUrl);
            RankData rd;
            if (urlId >= 0) {
                // The second argument is the position divided by 10 with integer division, e.g.
                // position 23 gives 2.
                rd = new RankData(pageUrl, data.mPosition / 10, data.mPosition, urlId);
            } else {
                // only URLs matching pages of the project are imported
                ArrayList aliases = AbstractRankTask.findMatchingPages(pageUrl, domainValues, domainAliases, project.GetStorage().getIndexAliases());
                if (aliases != null && aliases.size() > 0) {
                    rd = new RankData(pageUrl, data.mPosition / 10, data.mPosition, urlId, aliases);
                    if (rankData == null) {
                        rankData = new ArrayList();
                    }
                    
                    rankData.add(rd);
                    
                    for (Iterator it1 = aliases.iterator(); it1.hasNext();) {
                        DomainPage page = (DomainPage) it1.next();
                        matchedUrlIds.add(page.GetId());
                    }
                    continue;
                } else {
                    // not in the project, skip
                    continue;
                }
            }
            if (matchedPositions.contains(data.mPosition)) {
                continue;
            }
            if (rankData == null) {
                rankData = new ArrayList();
            }
            rankData.add(rd);
            IntHashSet matchedIds = project.GetProjectURLsForMatchedURL(urlId);
            if (matchedIds != null) {
                matchedUrlIds.addAll(matchedIds.getKeys());
            }
        }
        return rankData;
    }

    /**
     * Data-access callback for Project.readDatabases: the importer sets its three selector fields,
     * execute stores the matching ranks in rankData, and the importer reads that list right after
     * the call.
     */
    class RankDataReader extends ProjectDataAccess {

        private ArrayList rankData;
        private int searchEngineId;
        private int queryId;
        private int julianDay;

        @Override
        public void execute() throws SQLite.Exception, ConfigurationException {
            rankData = project.GetRankData(this, searchEngineId, queryId, null, julianDay,
                    -1, false, false, false);
        }

        @Override
        public String getTitle() {
            return "GetImportTopSitesRankDataReader";
        }
    }

    /**
     * The first call for an engine and query asks storage for its top-sites dates, sorts them and
     * caches the last entry's Julian day, or -1 when there are none; later calls use the cache,
     * and -1 always yields true. E.g. a cached 2460000 gives true for day 2460000 and false for
     * 2459999.
     */
    private boolean isSameDayAsLast(HashMap daysSearchEnginesQueries,
            Integer day, Integer searchEngineId, Query query) {
        if (daysSearchEnginesQueries == null) {
            return false;
        }

        ProjectStorage.SEKeywordURL key = new ProjectStorage.SEKeywordURL(
                searchEngineId.intValue(), query.GetID(), -1);
        Integer lastDay = (Integer) daysSearchEnginesQueries.get(key);
        if (lastDay != null) {
            if (lastDay.intValue() == -1) {
                return true;
            } else {
                // check if the same day
                return lastDay.equals(day);
            }
        } else {
            Vector dates = project.GetStorage().getTopSitesDates(Integer.valueOf(searchEngineId), query.GetID(), null);
            if (dates == null || dates.size() == 0) {
                daysSearchEnginesQueries.put(key, Integer.valueOf(-1));

                return true;
            } else {
                Collections.sort(dates);

                DateEntry entry;
                entry = (DateEntry) dates.get(dates.size() - 1);
                daysSearchEnginesQueries.put(key,
                        entry.getJulianDay().GetJulianDay());

                return entry.getJulianDay().GetJulianDay() == day.intValue();
            }
        }
    }
}
