/*
 * Loads search-engine rank data for the project's keywords and URLs from its storage and shapes it
 * into RankData lists, maps and result sets for reports, top-site tables, exports and charts. The
 * two GetRankData methods share one path: fetch the search-engine/keyword/URL ids, load a date
 * comparison into a RankDataResultSet, key each entry by day, engine and keyword in
 * fillRankResults and addRankEntry, then hand each chosen entry to fillRankData with matched-URL,
 * domain and best-position lookups. The other entry points run SchemaScripts queries through the
 * given reader. Caught database and configuration exceptions are logged at INFO level and the
 * partly filled result is returned.
 */
package com.evdevel.awebrank.project;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.awebrank.FeatureFlags;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.data.RankDataProvider;
import com.evdevel.awebrank.db.BestPosResultSet;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainPageResultSet;
import com.evdevel.awebrank.db.DomainsResultSet;
import com.evdevel.awebrank.db.FoundURLsResultSet;
import com.evdevel.awebrank.db.MatchedURLResultSet;
import com.evdevel.awebrank.db.OverviewRankData;
import com.evdevel.awebrank.db.QueryResultSet;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.db.RankDataResultSet;
import com.evdevel.awebrank.db.SEKeywordURLResultSet;
import com.evdevel.awebrank.db.SchemaScripts;
import com.evdevel.awebrank.db.SimpleRankData;
import com.evdevel.awebrank.db.SimpleSEKeywordURLResultSet;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.reports.topsites.CellData;
import com.evdevel.db.ProgressFilter;
import com.evdevel.event.EventListener;
import com.evdevel.project.BaseProject;
import com.evdevel.project.ProjectTask;
import com.evdevel.resultset.DoubleHashtableResultSet;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.ResultSet;
import com.evdevel.ui.UIProgressFilter;
import com.evdevel.ui.util.IntHashSet;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.JulianDay;
import com.evdevel.util.UrlUtils;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;

public class Project extends BaseProject implements RankDataProvider, EventListener
{
    /**
     * Project storage used for every lookup; GetExportRankReportRankData reads this field directly
     * while the other methods go through GetStorage().
     */
    private ProjectStorage storage;
    /**
     * Cache of best-position results keyed by SearchEngineKey, created on first use by
     * GetExportRankReportRankData and kept across its calls, so later exports reuse positions
     * loaded earlier.
     */
    private HashMap bestPosByKey;

    public static final int DEFAULT_INDEX = 0;

    /**
     * Pairs a rank entry with the storage key it was filed under.
     */
    static class RankEntry
    {
        protected RankData rankData;
        protected ProjectStorage.DayKeyUrl storageEntry;

        RankEntry(RankData rankData, ProjectStorage.DayKeyUrl storageEntry)
        {
            this.rankData = rankData;
            this.storageEntry = storageEntry;
        }
    }

    /**
     * Task that loads the URLs matched to one project URL id; call setUrlId before running it and
     * read getMatchedURLs afterwards.
     */
    private class MatchedURLReader extends ProjectTask
    {
        private int urlId;
        private MatchedURLResultSet matchedURLs;

        public void setUrlId(int urlId)
        {
            this.urlId = urlId;
            // Dropping the previous result keeps getMatchedURLs from returning the matches of an
            // earlier id before read has run again.
            matchedURLs = null;
        }

        public MatchedURLResultSet getMatchedURLs()
        {
            return matchedURLs;
        }

        @Override
        public void read() throws SQLite.Exception
        {
            // The task itself is passed along as the reader for the storage call.
            matchedURLs = Project.this.GetStorage().getMatchedURLs(urlId, this);
        }

        @Override
        public String getReaderName()
        {
            return "ProjectURLReader";
        }
    }

    /**
     * Value key for one search engine and keyword pair, used as the bestPosByKey map key.
     */
    public static class SearchEngineKey
    {
        public int searchEngineId;
        public int keyId;

        public SearchEngineKey(int searchEngineId, int keyId)
        {
            this.searchEngineId = -1;
            this.keyId = -1;
            this.searchEngineId = searchEngineId;
            this.keyId = keyId;
        }

        @Override
        public boolean equals(Object o1)
        {
            if(!(o1 instanceof SearchEngineKey))
                return false;
            SearchEngineKey o = (SearchEngineKey)o1;
            // Equality needs both ids to match; an object of any other type is never equal.
            return searchEngineId == o.searchEngineId && keyId == o.keyId;
        }

        @Override
        public int hashCode()
        {
            // Hashing the toString text keeps equal keys hashing equally, since both ids appear in
            // it; for engine 3 and keyword 17 the hashed string is "[SE 3] : [Key 17]".
            return toString().hashCode();
        }

        @Override
        public String toString()
        {
            return (new StringBuilder()).append("[SE ").append(searchEngineId).append("] : [Key ").append(keyId).append("]").toString();
        }
    }

    /**
     * Builds the rank list for one engine and keyword, limited to the given domain pages. With
     * groupDomains each matched domain page contributes only its best ranked URL; otherwise every
     * entry for the requested day is filled in. mode is passed on to populateDateComparison and
     * fillRankResults, and together with sanity decides whether page matches and best positions
     * are loaded.
     */
    public ArrayList GetRankData(ProgressFilter reader, int seKey, int key, ArrayList domainPageIDs, int date, int mode, 
            boolean groupDomains, boolean withMatchedURLs, boolean sanity)
    {
        ArrayList result;
        SimpleSEKeywordURLResultSet seKeyURLResults;
        int arr[];
        
        result = new ArrayList();
        // A disabled engine only ends the call when no keyword is given; with key 0 or more the
        // lookup still runs.
        if(!SearchEngineRegistry.getInstance().isSearchEngineEnabled(seKey) && key < 0)
            return result;
        seKeyURLResults = GetStorage().getSEKeywordURLs(key, seKey, domainPageIDs, reader);
        // These ids drive the date comparison; with none there is nothing to compare.
        arr = seKeyURLResults.GetKeysArray();
        if(arr == null || arr.length == 0)
            return result;

        try
        {
            // Holds the rank data for the given day; populateDateComparison fills it from the id
            // array.
            RankDataResultSet rankResultSet = new RankDataResultSet(date, 0);
            populateDateComparison(reader, arr, rankResultSet, mode, date);
            if(rankResultSet.IsEmpty())
                return result;

            IntHashSet matchedURLIdsSet = new IntHashSet();
            HashtableResultSet fillMatchedURLIds = new HashtableResultSet(new int[] {0, 1, 2}, true, false);
            FoundURLsResultSet foundURLs = GetStorage().getFoundURLs(reader);
            // Filter 0 files each entry under a DayKeyUrl built from whether its day equals date,
            // its engine and its keyword, and records each page id in matchedURLIdsSet, so that
            // set must be filled before the matched-URL lookups below.
            HashtableResultSet fillRankData = fillRankResults(fillMatchedURLIds, rankResultSet, reader, 0, matchedURLIdsSet, seKeyURLResults, date, foundURLs, mode);
            HashtableResultSet matchedForIds = null;
            HashtableResultSet matchForPages = null;
            if(withMatchedURLs)
                matchedForIds = GetStorage().getMatchedURLsForIds(matchedURLIdsSet, reader);
            // Page matches are needed when a positive mode is set or a sanity check is asked for.
            if(mode > 0 || sanity)
                matchForPages = GetStorage().getMatchedURLsForPages(GetStorage().getDomainPages(reader).GetDomainPageIDsForNames(domainPageIDs), matchedURLIdsSet, reader);
            // The true key selects the entries whose day equals date; the false key for the same
            // pair is what fillRankData receives.
            ProjectStorage.DayKeyUrl seKeyURLCluppCheck = new ProjectStorage.DayKeyUrl(true, seKey, key);
            ProjectStorage.DayKeyUrl dk = new ProjectStorage.DayKeyUrl(false, seKey, key);
            Collection rankData = fillRankData.GetValues(seKeyURLCluppCheck);
            DomainPageResultSet domainPageResults = GetStorage().getDomainPages(reader);
            DomainsResultSet domainResults = GetStorage().getDomains(reader);
            HashMap seKeyURLs = null;
            if(groupDomains)
                seKeyURLs = new HashMap();
            // No entries for the requested day means an empty list, even though the lookups above
            // already ran.
            if(rankData == null)
                return result;
            BestPosResultSet bp = null;
            // Best positions are loaded only for sanity checks; otherwise fillRankData gets null.
            if(sanity)
                bp = GetBestPosResults(arr, reader);
            Collection col = domainPageIDs;
            Iterator iterator = rankData.iterator();
            while(true)
            {
                if(!iterator.hasNext())
                {
                    // Once every entry has been seen, the per-page winners kept in seKeyURLs are
                    // filled in, one per matched domain page.
                    if(groupDomains)
                    {
                        for(Iterator mitr = seKeyURLs.values().iterator(); mitr.hasNext();)
                        {
                            RankData grouped = (RankData)mitr.next();
                            fillRankData(reader, result, grouped, bp, mode, fillRankData, dk, new ProjectStorage.SEKeywordURL(seKey, key, -1), matchedForIds, withMatchedURLs, matchForPages, domainPageResults, domainResults, foundURLs);
                        }
                    }
                    return result;
                }
                RankData rd = (RankData)iterator.next();
                if(!groupDomains)
                {
                    fillRankData(reader, result, rd, bp, mode, fillRankData, dk, new ProjectStorage.SEKeywordURL(seKey, key, -1), matchedForIds, withMatchedURLs, matchForPages, domainPageResults, domainResults, foundURLs);
                    continue;
                }
                // Null entries are stripped from the page list and col is replaced by the filtered
                // copy, so an empty or all-null list becomes null and the grouped call returns an
                // empty list.
                if(col != null)
                {
                    Collection non_null = null;
                    for(Iterator sitr = col.iterator(); sitr.hasNext();)
                    {
                        DomainPage pair = (DomainPage)sitr.next();
                        if(pair == null)
                            continue;
                        if(non_null == null)
                            non_null = new ArrayList();
                        non_null.add(pair);
                    }
                    col = non_null;
                } else
                {
                    // Without a page list every domain page of the project is considered; the
                    // loaded list then stands in for col on later entries.
                    DomainPageResultSet set = GetStorage().getDomainPages(reader);
                    if(set != null)
                        col = set.GetDomainPages();
                }
                if(col == null)
                    return result;
                // keep only the best ranked URL per matching domain page
                boolean found = false;
                Iterator iterator1 = col.iterator();
                // Each entry is assigned to the first domain page it matches, so a URL matching
                // two pages counts only for the earlier one.
                while(iterator1.hasNext() && !found)
                {
                    DomainPage dp = (DomainPage)iterator1.next();
                    if(dp == null)
                        continue;
                    Integer domainPageID = IntegerUtils.valueOf(dp.GetId());
                    // Matching uses the page's domain, the project's domain aliases, the found-URL
                    // set and the page path against the entry's URL.
                    found = UrlUtils.matchesDomainPage(dp.GetDomainName(), GetStorage().getDomainAliases(reader), GetStorage().foundUrls(), dp.GetPage(), rd.GetURL());
                    if(found)
                    {
                        // A lower position wins: if page 12 holds an entry at position 5 and this
                        // entry is at position 3, this one replaces it; on a tie the entry seen
                        // first stays.
                        RankData existingRD = (RankData)seKeyURLs.get(domainPageID);
                        if(existingRD == null)
                            seKeyURLs.put(domainPageID, rd);
                        else
                        if(rd.GetPosition() < existingRD.GetPosition())
                            seKeyURLs.put(domainPageID, rd);
                    }
                }
            }
        }
        catch(SQLite.Exception zle)
        {
            // Failures are logged and the list built so far is returned.
            AbstractApplication.log(Level.INFO, zle.getMessage(), zle);
        }
        catch(ConfigurationException cfge)
        {
            AbstractApplication.log(Level.INFO, cfge.getMessage(), cfge);
        }
        return result;
    }

    /**
     * Walks every day bucket of rdResults and files each entry into result through addRankEntry,
     * flagging entries whose day equals updatedOnDay as today's. filter picks the key shape used
     * by addRankEntry. Returns result unchanged when rdResults or its key collection is null.
     */
    private HashtableResultSet fillRankResults(HashtableResultSet result, RankDataResultSet rdResults, ProgressFilter reader, 
            int filter, IntHashSet matchedUrlIdsSet, SimpleSEKeywordURLResultSet seKeyURLs, int updatedOnDay, 
            DoubleHashtableResultSet foundInProjectURLs, int mode)
    {
        Collection keys;
        if(rdResults == null)
            return result;
        HashSet seKeysPairsUpdated = null;
        // A mode of -1 skips loading the updated pairs, so no previous positions are reset.
        if(mode != -1)
            seKeysPairsUpdated = GetStorage().getSEKeyPairsUpdatedOn(mode, reader);
        QueryResultSet queries = GetQueries(reader);
        HashMap ranksByURL = null;
        HashMap alexaRanksByURL = null;
        // Page-rank caches exist only when filter is not 3 and page rank is enabled, the same test
        // addRankEntry applies before using them; they are shared by all entries of this call.
        if(filter != 3 && FeatureFlags.isPageRankEnabled())
        {
            ranksByURL = new HashMap();
            alexaRanksByURL = new HashMap();
        }
        keys = rdResults.GetKeys();
        if(keys == null)
            return result;
        for(Iterator keyIterator = keys.iterator(); keyIterator.hasNext();)
        {
            Integer key = (Integer)keyIterator.next();
            Iterator where = rdResults.GetValues(key).iterator();
            while(where.hasNext()) 
            {
                Object o = where.next();
                // With updatedOnDay 2460000, an entry stored under day 2460000 is added as today's
                // rank and an entry under any other day as not today's.
                addRankEntry(result, (SimpleRankData)o, reader, filter, matchedUrlIdsSet, seKeyURLs, queries, foundInProjectURLs, ranksByURL, alexaRanksByURL, key.intValue() == updatedOnDay, seKeysPairsUpdated);
            }
        }

        return result;
    }

    /**
     * Resolves the entry's search-engine/keyword/URL row and files the entry in result under a key
     * chosen by filter. Entries whose row is unknown or whose engine is disabled are dropped.
     * Overview entries also get their URL, ids, query and, when allowed, page ranks attached, and
     * are dropped if the URL text or query cannot be found.
     */
    protected void addRankEntry(HashtableResultSet result, SimpleRankData rdBase, ProgressFilter reader, int filter, IntHashSet matchedUrlIdsSet, SimpleSEKeywordURLResultSet seKeyURLs, QueryResultSet queries, DoubleHashtableResultSet foundInProjectURLs, HashMap ranksByURL, HashMap 
            alexaRanksByURL, boolean addingTodayRank, HashSet seKeysPairsUpdated)
    {
        Object obj = seKeyURLs.GetValue(rdBase.GetSEKeyURLId());
        ProjectStorage.SEKeywordURL seKeyURL = (ProjectStorage.SEKeywordURL)obj;
        if(seKeyURL == null)
            return;
        int searchEngineID = seKeyURL.mSEID;
        if(!SearchEngineRegistry.getInstance().isSearchEngineEnabled(searchEngineID))
            return;
        int pageId = seKeyURL.mURLID;
        int queryId = seKeyURL.mKeywordID;
        boolean isOverview = rdBase instanceof OverviewRankData;
        boolean isRank = rdBase instanceof RankData;
        // A today entry whose engine and keyword pair appears in seKeysPairsUpdated has its
        // previous position reset to -1; the set is probed with a SEKeywordURL carrying -1 as URL
        // id.
        if(addingTodayRank && seKeysPairsUpdated != null && seKeysPairsUpdated.contains(new ProjectStorage.SEKeywordURL(searchEngineID, queryId, -1)))
            if(isRank)
                ((RankData)rdBase).SetPrevPosition(-1);
            else
                ((OverviewRankData)rdBase).SetPrevPosition(-1);
        Query query = null;
        // query stays null for entries that are not overview data.
        if(isOverview)
        {
            String url = GetURLText(foundInProjectURLs, pageId);
            if(url == null || url.length() == 0)
                return;
            OverviewRankData ord = (OverviewRankData)rdBase;
            ord.SetURL(url);
            ord.SetURLID(pageId);
            ord.SetSEId(searchEngineID);
            query = queries.GetQuery(queryId);
            if(query == null)
                return;
            ord.AttachQuery(query);
            // Page ranks need a RankData; an overview entry that is not a RankData gets none.
            if(isRank && filter != 3 && FeatureFlags.isPageRankEnabled())
            {
                ((RankData)ord).SetPageRank(GetPageRank(url, true, reader, ranksByURL));
                ((RankData)ord).SetAlexaPageRank(GetPageRank(url, false, reader, alexaRanksByURL));
            }
        }
        ProjectStorage.DayKeyUrl dk = null;
        // filter 1 keys by page and keyword, 2 by page and engine, 4 by a QueryDayKey that can
        // carry the query, and any other value, 0 and 3 included, by engine and keyword; each key
        // also records whether the entry is today's.
        switch(filter)
        {
        default:
            dk = new ProjectStorage.DayKeyUrl(addingTodayRank, searchEngineID, queryId);
            break;

        case 1:
            dk = new ProjectStorage.DayKeyUrl(pageId, queryId, addingTodayRank);
            break;

        case 2:
            dk = new ProjectStorage.DayKeyUrl(pageId, addingTodayRank, searchEngineID);
            break;

        case 4:
            dk = new ProjectStorage.QueryDayKey(addingTodayRank, searchEngineID, queryId);
            // Only a RankData gets the query attached to its key, and the query is null unless the
            // entry was overview data.
            if(isRank)
                ((ProjectStorage.QueryDayKey)dk).query = query;
            break;
        }
        // With a matched-id set the entry is stored under the key and its page id, and the page id
        // is collected for later matched-URL lookups; otherwise it is stored under the key alone.
        if(matchedUrlIdsSet != null)
        {
            result.PutKeyValue(dk, IntegerUtils.valueOf(pageId), rdBase, true);
            matchedUrlIdsSet.add(pageId);
        } else
        {
            result.PutKeyValue(dk, rdBase, true);
        }
    }

    /**
     * Lists the URLs returned by the date comparison query between startDate and endDate as
     * CellData rows, in query order, with page ranks, and with colour and display text taken from
     * their matched project URLs. A failed query is logged and the rows built so far are returned.
     */
    public ArrayList GetTopSites(int startDate, int endDate, ProgressFilter reader)
    {
        ArrayList topSites;
        ResultSet resultSet;
        int count;
        topSites = new ArrayList();
        resultSet = new ResultSet();
        try
        {
            // Without a reader the query runs as a project task using the task's own executeQuery;
            // both paths fill the same resultSet.
            if(reader != null)
                reader.executeQuery(SchemaScripts.dateComparisonQuery(startDate, endDate), resultSet);
            else runTask(new ProjectTask() {

                @Override
                public void read() throws SQLite.Exception
                {
                    executeQuery(SchemaScripts.dateComparisonQuery(startDate, endDate), resultSet);
                }

                @Override
                public String getReaderName()
                {
                    return "ExecuteDateComparisonQuery";
                }

               });

            count = resultSet.GetRowCount();
            if(count == 0)
                return topSites;
            IntHashSet matchURLIDs = new IntHashSet();
            for(int i = 0; i < count; i++)
            {
                // Each row holds the URL text in column 0 and a day value in column 1.
                String row[] = (String[])resultSet.GetRows().get(i);
                String url = row[0];
                Integer urlDay = IntegerUtils.parse(row[1]);
                CellData data = new CellData(i, url, urlDay);
                topSites.add(data);
                data.SetSelected(false);
                data.SetPageRank(GetPageRank(data.mURL, true, reader, null));
                data.SetAlexaPageRank(GetPageRank(data.mURL, false, reader, null));
                // The URL ids are gathered first so the matched project URLs can be fetched in one
                // call for all rows.
                matchURLIDs.add(GetURLID(data.mURL, reader));
            }

            HashtableResultSet matchedProjectURLs = GetStorage().getMatchedURLsForIds(matchURLIDs, reader);
            // This second pass needs the matched URLs of all rows, which is why colour and display
            // text are not set in the first loop.
            for(Iterator iterator = topSites.iterator(); iterator.hasNext();)
            {
                CellData data = (CellData)iterator.next();
                data.SetURLColor(GetURLColor(data.mURL, matchedProjectURLs, reader));
                data.SetDisplayString(GetURLDisplayString(data.mURL, matchedProjectURLs, reader));
                data.SetMatchedPages(matchedProjectURLs);
            }

        }
        catch(SQLite.Exception e)
        {
            AbstractApplication.log(Level.INFO, "Failed to retrieve top sites info ", e);
        }
        return topSites;
    }

    /**
     * Builds rank lists for either one engine across its keywords (rotateSE true, seOrKeyId is the
     * engine id) or one keyword across its engines (rotateSE false, seOrKeyId is the keyword id).
     * Entries are filed with filter 4, and only today's keys whose keyword or engine is still
     * active are kept, each mapped to the list of its filled RankData. key is passed on as the
     * mode argument.
     */
    public HashMap GetRankData(ProgressFilter reader, int seOrKeyId, int otherJulianDay, int key, boolean rotateSE)
    {
        HashMap result = new HashMap();
        try
        {
            int searchEngineID = -1;
            int keyID = -1;
            if(rotateSE)
                searchEngineID = seOrKeyId;
            else
                keyID = seOrKeyId;
            // With rotateSE true keyID stays -1, so a disabled engine returns an empty map; with
            // rotateSE false the engine id is -1 and the call goes on whenever the keyword id is 0
            // or more.
            if(!SearchEngineRegistry.getInstance().isSearchEngineEnabled(searchEngineID) && keyID < 0)
                return result;
            SimpleSEKeywordURLResultSet seKeyURLs = GetStorage().getSEKeywordURLs(keyID, searchEngineID, null, reader);
            int ids[] = seKeyURLs.GetKeysArray();
            if(ids == null || ids.length == 0)
                return result;
            RankDataResultSet rdResults = new RankDataResultSet(otherJulianDay, 4);
            populateDateComparison(reader, ids, rdResults, key, otherJulianDay);
            IntHashSet matchedUrlIdsSet = new IntHashSet();
            HashtableResultSet fillMatchedURLIds = new HashtableResultSet(new int[] {0, 1, 2}, true, false);
            FoundURLsResultSet foundURLs = GetStorage().getFoundURLs(reader);
            HashtableResultSet fillRankData = fillRankResults(fillMatchedURLIds, rdResults, reader, 4, matchedUrlIdsSet, seKeyURLs, otherJulianDay, foundURLs, key);
            HashtableResultSet matchedForIds = GetStorage().getMatchedURLsForIds(matchedUrlIdsSet, reader);
            HashtableResultSet matchForPages = GetStorage().getMatchedURLsForPages(null, matchedUrlIdsSet, reader);
            if(fillRankData.GetKeys() == null || fillRankData.GetKeys().size() <= 0)
                return result;
            Collection allKeys = fillRankData.GetKeys();
            BestPosResultSet bestPosResults = GetBestPosResults(ids, reader);
            DomainPageResultSet domainPageResults = GetStorage().getDomainPages(reader);
            DomainsResultSet domainResults = GetStorage().getDomains(reader);
            Iterator iterator = allKeys.iterator();
            do
            {
                if(!iterator.hasNext())
                    break;
                ProjectStorage.DayKeyUrl dk = (ProjectStorage.DayKeyUrl)iterator.next();
                // Only today's keys are reported; otherDk is the not-today key for the same engine
                // and keyword.
                if(dk.day)
                {
                    ProjectStorage.DayKeyUrl otherDk;
                    if(rotateSE)
                    {
                        // Inactive keywords are skipped when rotating over one engine, and
                        // inactive engines when rotating over one keyword.
                        if(!IsKeywordActive(dk.keywordID, reader))
                            continue;
                        otherDk = new ProjectStorage.DayKeyUrl(false, seOrKeyId, dk.keywordID);
                    } else
                    {
                        if(!IsSearchEngineActive(reader, dk.seID))
                            continue;
                        otherDk = new ProjectStorage.DayKeyUrl(false, dk.seID, seOrKeyId);
                    }
                    Iterator iterator1 = fillRankData.GetValues(dk).iterator();
                    while(iterator1.hasNext()) 
                    {
                        // The list for a key is created with its first entry, so keys without
                        // values never appear in the map.
                        ArrayList l = (ArrayList)result.get(dk);
                        if(l == null)
                        {
                            l = new ArrayList();
                            result.put(dk, l);
                        }
                        RankData rd = (RankData)iterator1.next();
                        fillRankData(reader, l, rd, bestPosResults, key, fillRankData, otherDk, new ProjectStorage.SEKeywordURL(dk.seID, dk.keywordID, -1), matchedForIds, true, matchForPages, domainPageResults, domainResults, foundURLs);
                    }
                }
            } while(true);
        }
        catch(SQLite.Exception sqlite_e)
        {
            AbstractApplication.log(Level.INFO, sqlite_e.getMessage(), sqlite_e);
        }
        catch(ConfigurationException cfge)
        {
            AbstractApplication.log(Level.INFO, cfge.getMessage(), cfge);
        }
        return result;
    }

    /**
     * A keyword counts as active when the loaded queries hold a value under 1 and its id.
     */
    public boolean IsKeywordActive(int keyID, ProgressFilter reader)
    {
        return GetStorage().loadQueries(reader).GetValue(IntegerUtils.valueOf(1), IntegerUtils.valueOf(keyID)) != null;
    }

    public boolean IsSearchEngineActive(ProgressFilter reader, int se)
    {
        // The same check for engines, whose result set is keyed by strings, so both parts are
        // passed as text.
        return GetStorage().getSearchEngines(reader).GetValue("1", Integer.toString(se)) != null;
    }

    /**
     * Runs the export rank query for startDate and the given keyword ids and files each row's
     * RankData under that Julian day. Previous positions can be overridden from
     * previousKeyedPositions, keyed by search-engine/keyword/URL id, and best positions filled per
     * engine and keyword through the bestPosByKey cache. Returns null if the day query fails
     * before the result set is created.
     */
    public HashtableResultSet GetExportRankReportRankData(UIProgressFilter reader, JulianDay startDate, int keysIDs[], HashMap previousKeyedPositions, boolean fillBestPositions, boolean pageRank)
    {
        HashtableResultSet result;
    	result=null;
        ResultSet resultSet = new ResultSet();
        int julianDay = startDate.GetJulianDay();
        try
        {
        	reader.executeDayQuery(SchemaScripts.exportRankReportQuery(julianDay, keysIDs), resultSet, startDate, false);
            result = new HashtableResultSet(new int[]
            {
                1, -1, 0
            }, true, false);
            // Every row id is collected first so the search-engine/keyword/URL rows load in one
            // storage call.
            Collection allIDs = new ArrayList();
            for(int i = 0; i < resultSet.GetRowCount(); i++)
            {
                String row[] = (String[])resultSet.GetRows().get(i);
                // Null or empty rows are skipped in both passes.
                if(row != null && row.length != 0)
                    allIDs.add(IntegerUtils.parse(row[0]));
            }
            SEKeywordURLResultSet seKeyURLs = storage.getSEKeywordURLIds(allIDs, reader);
            HashMap ranksByURL = null;
            HashMap alexaRanksByURL = null;
            if(pageRank)
            {
                ranksByURL = new HashMap();
                alexaRanksByURL = new HashMap();
            }
            for(int i = 0; i < resultSet.GetRowCount(); i++)
            {
                String row[] = (String[])resultSet.GetRows().get(i);
                if(row != null && row.length != 0)
                {
                    RankData rd = buildRankData(row, reader, julianDay, result, seKeyURLs);
                    // buildRankData returns null for rows it cannot resolve, and those get no page
                    // ranks.
                    if(rd != null && pageRank)
                    {
                        String url = rd.GetURL();
                        rd.SetPageRank(GetPageRank(url, true, reader, ranksByURL));
                        rd.SetAlexaPageRank(GetPageRank(url, false, reader, alexaRanksByURL));
                    }
                }
            }

            Collection c = result.GetValues(IntegerUtils.valueOf(startDate.GetJulianDay()));
            if(c == null)
                return result;
            if(previousKeyedPositions != null)
            {
                for(Iterator iterator = c.iterator(); iterator.hasNext();)
                {
                    RankData rd = (RankData)iterator.next();
                    // An entry whose previous position is -2 keeps it; the others take the
                    // supplied position when the map holds their id.
                    if(rd.GetPrevPosition() == -2)
                        continue;
                    Integer position = (Integer)previousKeyedPositions.get(IntegerUtils.valueOf(rd.GetSEKeyURLId()));
                    if(position != null)
                        rd.SetPrevPosition(position);
                }

            }
            if(!fillBestPositions)
                return result;
            if(bestPosByKey == null)
                bestPosByKey = new HashMap();
            for(Iterator iterator = c.iterator(); iterator.hasNext();)
            {
                RankData rd = (RankData)iterator.next();
                int searchEngineID = rd.GetSEId();
                int keyID = rd.GetKeyId();
                SearchEngineKey key = new SearchEngineKey(searchEngineID, keyID);
                // A null result is stored too, which get cannot tell apart from a miss, so
                // GetBestPosResults runs again for the next entry of that pair.
                BestPosResultSet bps = (BestPosResultSet)bestPosByKey.get(key);
                if(bps == null)
                {
                    bps = GetBestPosResults(searchEngineID, keyID, reader);
                    bestPosByKey.put(key, bps);
                }
                if(bps != null)
                {
                    // A best position of -1 leaves the entry's current best value in place.
                    int best = getBestPosition(bps, searchEngineID, keyID, rd.GetURLID());
                    if(best != -1)
                        rd.SetBest(best);
                    else
                        rd.SetBest(rd.GetBest());
                }
            }

        }
        catch(SQLite.Exception sqlite_e)
        {
            AbstractApplication.log(Level.INFO, sqlite_e.getMessage(), sqlite_e);
        }
        catch(ConfigurationException cfge)
        {
            AbstractApplication.log(Level.INFO, cfge.getMessage(), cfge);
        }
        return result;
    }

    /**
     * Turns one export row into a RankData and adds it to result under JulianDay. Columns 0 to 2
     * hold the search-engine/keyword/URL id, the rank and the previous rank and are parsed with
     * Integer.parseInt, so they must be decimal integer text. Returns null when an argument is
     * null, the id has no row, the keyword has no query, or result refuses the value.
     */
    private RankData buildRankData(String row[], ProgressFilter reader, int JulianDay, HashtableResultSet result, SEKeywordURLResultSet seKeyURLsIds)
    {
        int seKeyURLId;
        int rank;
        int prevRank;
        String url;
        int urlId;
        int searchEngineId;
        int keyID;
        RankData rd;
        if(row == null || result == null || seKeyURLsIds == null)
            return null;
        seKeyURLId = Integer.parseInt(row[0]);
        rank = Integer.parseInt(row[1]);
        prevRank = Integer.parseInt(row[2]);
        ProjectStorage.SEKeywordURL seKeyURL = (ProjectStorage.SEKeywordURL)seKeyURLsIds.GetValue(IntegerUtils.valueOf(seKeyURLId));
        if(seKeyURL == null)
            return null;
        urlId = seKeyURL.mURLID;
        searchEngineId = seKeyURL.mSEID;
        keyID = seKeyURL.mKeywordID;
        url = GetURLText(urlId, reader);
        // The entry is built before the query check; if the query is missing it is dropped without
        // being stored.
        rd = new RankData(url, prevRank, rank);
        rd.SetURLID(urlId);
        Query query = GetStorage().getQuery(reader, keyID);
        if(query == null)
            return null;
        rd.AttachQuery(query);
        rd.SetSEId(searchEngineId);
        rd.SetDisplayString(url);
        rd.SetSEKeyURLId(seKeyURLId);
        if(result.PutKeyValue(IntegerUtils.valueOf(JulianDay), rd, true))
            return rd;
        else
            return null;
    }

    /**
     * Loads rank chart rows for the given ids between startDate and endDate into a result set
     * keyed on columns 0, 1 and 2, querying the ids in comma-separated batches. A null or empty id
     * collection returns the empty result without any query.
     */
    public HashtableResultSet GetRankChartData(ProgressFilter reader, int startDate, int endDate, Collection seKeyURLIds)
    {
        HashtableResultSet result = new HashtableResultSet(new int[] {
            0, 1, 2
        });
        if(seKeyURLIds == null || seKeyURLIds.size() == 0)
            return result;
        ResultSet resultSet = new ResultSet();
        try
        {
            // the ids are queried in blocks so the generated statement stays bounded
            int maxIDsBlock = 1000;
            StringBuffer buffer = new StringBuffer();
            int i = 0;
            Iterator it = seKeyURLIds.iterator();
            do
            {
                if(!it.hasNext())
                    break;
                buffer.append(it.next());
                // The counter is compared before it is incremented, so a batch is sent after its
                // 1002nd id: id k is checked against k-1, and 1001 > 1000 first holds at k = 1002.
                // The comma is added only when no batch was sent and another id follows, so no
                // batch text ends with a comma.
                if(i++ > maxIDsBlock)
                {
                    reader.executeRangeQuery(SchemaScripts.rankChartQuery(buffer.toString(), startDate, endDate), resultSet, new JulianDay(startDate), new JulianDay(endDate), true);
                    buffer = new StringBuffer();
                    i = 0;
                    // Each batch's rows are merged into result and the shared resultSet is cleared
                    // so the next batch starts empty.
                    resultSet.PopulateResultSet(result);
                    resultSet.CleanupAll();
                } else
                if(it.hasNext())
                    buffer.append(",");
            } while(true);
            // Sends the remaining ids; if the total was an exact multiple of 1002 the buffer is
            // empty and no extra query runs.
            if(buffer.length() > 0)
            {
                reader.executeRangeQuery(SchemaScripts.rankChartQuery(buffer.toString(), startDate, endDate), resultSet, new JulianDay(startDate), new JulianDay(endDate), true);
                resultSet.PopulateResultSet(result);
                resultSet.CleanupAll();
            }
        }
        catch(SQLite.Exception e)
        {
            // Failures are logged and the rows merged from earlier batches are returned.
            AbstractApplication.log(Level.INFO, "Failed to retrieve SE rank chart data", e);
        }
        catch(ConfigurationException cfge)
        {
            AbstractApplication.log(Level.INFO, "Failed to retrieve SE rank chart data", cfge);
        }
        return result;
    }
}
