package com.evdevel.awebrank.project;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.awebrank.LicenseManager;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.crawl.AbstractRankTask;
import com.evdevel.awebrank.crawl.DataGathererListener;
import com.evdevel.awebrank.db.AlexaRank;
import com.evdevel.awebrank.db.BestPosResultSet;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainPageResultSet;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.db.DomainsResultSet;
import com.evdevel.awebrank.db.FoundURL;
import com.evdevel.awebrank.db.FoundURLsResultSet;
import com.evdevel.awebrank.db.GoogleRank;
import com.evdevel.awebrank.db.MozRank;
import com.evdevel.awebrank.db.OverviewRankData;
import com.evdevel.awebrank.db.QueryResultSet;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.db.RankDataResultSet;
import com.evdevel.awebrank.db.SimpleRankData;
import com.evdevel.awebrank.db.SimpleSEKeywordURLResultSet;
import com.evdevel.awebrank.db.SqlStatements;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.event.DatabaseChangedListener;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectDataAccess;
import com.evdevel.resultset.DoubleHashtableResultSet;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.IntHashSetResultSet;
import com.evdevel.resultset.ResultSet;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.IntHashTable;
import com.evdevel.util.TextEscaper;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

public class Project extends AbstractProject implements
        DataGathererListener, DatabaseChangedListener {
    public static final String numberOfSelectedSEsVisibilityIdsKey = "NumberOfSelectedSEsVisibilityIds";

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

    private class CollectionUrlReader extends ProjectDataAccess {
        private IntHashSet result;

        private IntHashSet keyIds;

        public CollectionUrlReader(IntHashSet _keyIds) {
            keyIds = _keyIds;
        }

        /**
         * Null until execute has run.
         */
        public IntHashSet getResult() {
            return result;
        }

        @Override
        public void execute() throws SQLite.Exception {
            result = GetStorage().getMatchedURLIdsForSet(keyIds, this);
        }

        @Override
        public String getTitle() {
            return "ProjectURLReaderForCollection";
        }
    }

    private class ProjectURLReader extends ProjectDataAccess {
        private int urlId;

        private IntHashSet urlIds;

        public ProjectURLReader(int url) {
            urlId = url;
        }

        /**
         * Null until execute has run.
         */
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

    private static class AllNotesReader extends ProjectDataAccess {
        private ArrayList notes;

        @Override
        public void execute() throws SQLite.Exception {
            ResultSet rns = new ResultSet();
            queryInto(SqlStatements.selectAllNotes(), rns);
            notes = GetAllUserNotes(rns, this);
        }

        @Override
        public String getTitle() {
            return "AllNotesReader";
        }

        public ArrayList getNotes() {
            return notes;
        }
    }

    public static class ProjectPageKey {
        public int seId = -1;

        public int urlId = -1;

        public ProjectPageKey(int se, int purl) {
            seId = se;
            urlId = purl;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ProjectPageKey))
                return false;
            ProjectPageKey pp = (ProjectPageKey) obj;
            return seId == pp.seId && urlId == pp.urlId;
        }

        @Override
        public int hashCode() {
            // Consistent with equals, since the text encodes both ids. For example, SE 3 and URL 7
            // hash as "[SE 3] : [URL 7]".
            return toString().hashCode();
        }

        @Override
        public String toString() {
            return "[SE " + seId + "] : [URL " + urlId + "]";
        }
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
                                    || (bestRank.GetPosition() < 0 || (position < bestRank.GetPosition() && position >= 0)))
                                bestRank = rd;

                            // the storage key is kept for the best position too
                            bestRanksTable.put(id, new ProjectRankEntry(
                                    bestRank, pp));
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
            AbstractApplication.logException(Level.INFO, ex.getMessage(), ex);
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
                        found = AbstractRankTask.matchesPage(dp.GetDomainName(), GetStorage().getDomainAliases(db), GetStorage().cacheLock(), dp.GetPage(), rd.GetURL());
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
            AbstractApplication.logException(Level.INFO, ex.getMessage(), ex);
        } catch (ConfigurationException e) {
            AbstractApplication.logException(Level.INFO, e.getMessage(), e);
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
            previousDateSets = GetStorage().getSEKeyPairsUpdatedOnDay(mode, ids1, ids2, db, projectUrlsTable);
        }
        HashSet seKeySets = GetStorage().getSEKeyPairsUpdatedOnDay(dateId, ids1, ids2, db, projectUrlsTable);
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
                if (!collectRankData(newrrs, srd, db, selectionType, url_ids, keys,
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
        attachNMRankData(dateId, nmRankDataForUrlIds, urlsTable, db);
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
            Object ax=it.next();
            DomainPage dp4=null;
            if(ax instanceof DomainPage)
                dp4=(DomainPage)ax;
            else if(ax instanceof Integer)
            {
                dp4=GetStorage().getDomainPages(db).GetPageForId((Integer)ax);
            }
            else {
                // A non-numeric element throws NumberFormatException here.
                int vax=Integer.parseInt(ax.toString());
                dp4=GetStorage().getDomainPages(db).GetPageForId(vax);
            }

            if(dp4==null)continue;

            DomainValue dv2=dp4.GetDomain();
            if(dv2==null)continue;
            HashSet pages=(HashSet)projectDomains.get(dv2);
            if(pages==null){
                pages=new HashSet();
                projectDomains.put(dv2,pages);
            }
            // An empty page string marks a domain-only entry.
            if(dp4.GetPage().equals(""))
            {
                // a domain-only entry stands for all pages of the domain
                ArrayList domainPages=dv2.GetPages();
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
                projectURLs_resolved.add(dp4.GetId());
                pages.add(dp4);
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
                                ((RankData) srd2).SetDisplayString(url);
                                ((RankData) srd2).SetURLColor(dp.GetColor());

                                if (urlId == -1) {
                                    // url not found in the database
                                    ((RankData) srd2).SetGooglePageRank(dp.GetGooglePageRank());
                                    ((RankData) srd2).SetMozPageRank(dp.GetMozPageRank());
                                    // Maps the -1 URL id to this page and, when the domain has
                                    // one, to its all-pages id.
                                    IntHashSetResultSet rr2 = new IntHashSetResultSet(0, 1);
                                    rr2.PutKeyValue(urlId, dp.GetId());
                                    int dpId = dp.GetDomain().GetAllPagesID();
                                    if (dpId != -1)
                                        rr2.PutKeyValue(urlId, dpId);
                                    ((RankData) srd2).SetMatchedPages(rr2);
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
}
