package com.evdevel.awebrank.project;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.awebrank.crawl.AbstractRankTask;
import com.evdevel.awebrank.crawl.DataGathererListener;
import com.evdevel.awebrank.db.AlexaRank;
import com.evdevel.awebrank.db.BestPosResultSet;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainPageResultSet;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.db.DomainsResultSet;
import com.evdevel.awebrank.db.GoogleRank;
import com.evdevel.awebrank.db.MozRank;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.db.SEKeywordURLResultSet;
import com.evdevel.awebrank.db.SimpleSEKeywordURLResultSet;
import com.evdevel.awebrank.db.SqlStatements;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.reports.overview.rows.RowSource;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.event.DatabaseChangedListener;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectDataAccess;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.IntHashSetResultSet;
import com.evdevel.resultset.ResultSet;
import com.evdevel.ui.DatabaseDelegate;
import com.evdevel.ui.util.IdnUtil;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.IntHashTable;
import com.evdevel.util.JulianDay;
import com.evdevel.util.TextEscaper;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;

public class Project extends AbstractProject
implements DataGathererListener,
DatabaseChangedListener {

	private HashMap displayStrings;            /*
     * Caches the display string for each url:
     * project URL -> display URL
     */
	private HashMap bestPosCache;
    private int selectedSEId = -1;                  // the selected search engine

    /**
     * A Vector holding the ids of the selected keywords.
     */
    private java.util.Vector recentURLIds;
    public static final String numberOfSelectedSEsVisibilityIdsKey = "NumberOfSelectedSEsVisibilityIds";

    private class CollectionUrlReader extends ProjectDataAccess {

        private IntHashSet keyIds;
        private IntHashSet result;

        public CollectionUrlReader(IntHashSet keyIds) {
            this.keyIds = keyIds;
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

        public ProjectURLReader(int urlId) {
            this.urlId = urlId;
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
    			SEKey seKey = SEKey.get(currentRankData.GetSEId(), currentRankData.GetKeyId(), sekeyCache);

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
    		HashSet processedQueries = GetStorage().getSEKeyPairsUpdatedOnDay(day.mDay, runningDEs,
    				pausededDEs, databaseDelegate, sekeyCache);

    		IntHashSet foundDomainPages = new IntHashSet();
    		HashMap hashURL2DomainID = new HashMap();
    		collectDomainPages(foundDomainPages, hashURL2DomainID, selectedDEs, databaseDelegate);

    		fillPageRankData(0, foundPages, foundDomainPages, pageRankCache, analizedSEKeyPairs, 
    				databaseDelegate, true, null, null, null, null, processedQueries, GetQueries(databaseDelegate),
    				hashURL2DomainID, null, GetStorage().loadFoundURLs(databaseDelegate), exportData, day.mDay);

    		// No rank data was stored for the day, so previous and best positions are skipped.
    		Collection updatedURLs = (Collection) exportData.GetValues(Integer.valueOf(day.GetJulianDay()));
    		if (updatedURLs == null)
    			return exportData;

    		if (prevPosRanks != null) {
    			// assign the previous position for each SE/keyword/URL
    			for (Iterator it=updatedURLs.iterator(); it.hasNext(); ) {
    				RankData currentRankData = (RankData) it.next();
    				// Rows marked -2 keep their marker and take no previous position.
    				if (currentRankData.GetPrevPosition() == -2) continue;

    				Object keyVal = prevPosRanks.GetValue(
    						SEKey.get(currentRankData.GetSEId(),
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

    			SEKey seKey = SEKey.get(seId, keyId, sekeyCache);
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

        String queryText = SqlStatements.selectCompetitionInTimeRange(from, until, selectedSEId, idList);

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
        		keywordIDs, seIDs, urlIDs, dbCache);

        int[] visibleUrlIds = (int[]) seKeyUrlrs.GetKeysArray();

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
        		keywordIDs, seIDs, urlIDs, dbCache);
        int[] visibleUrlIds = (int[]) seKeyUrlrs.GetKeysArray();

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
        	GetStorage().getSimpleSEKeywordURLs(queryIds, seIds, pageIds, ddl);
        int[] visibleUrlIds = (int[]) seKeyUrlrs.GetKeysArray();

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
                GetStorage().cacheLock(), page.GetPage(),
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
    		DomainPage page = (DomainPage) pages.GetPageForId(pageIDs[i]);
    		if (page == null) continue;

    		DomainValue domain = (DomainValue) domains.GetDomainForId(page.GetDomainId());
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
}
