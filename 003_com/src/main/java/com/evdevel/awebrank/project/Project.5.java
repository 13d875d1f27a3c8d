package com.evdevel.awebrank.project;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.crawl.DataGathererListener;
import com.evdevel.awebrank.db.AlexaRank;
import com.evdevel.awebrank.db.BestPosResultSet;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainPageResultSet;
import com.evdevel.awebrank.db.DomainsResultSet;
import com.evdevel.awebrank.db.FoundURL;
import com.evdevel.awebrank.db.FoundURLsResultSet;
import com.evdevel.awebrank.db.GoogleRank;
import com.evdevel.awebrank.db.MozRank;
import com.evdevel.awebrank.db.OverviewRankData;
import com.evdevel.awebrank.db.QueryResultSet;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.db.RankDataResultSet;
import com.evdevel.awebrank.db.SEKeywordURLResultSet;
import com.evdevel.awebrank.db.SimpleRankData;
import com.evdevel.awebrank.db.SimpleSEKeywordURLResultSet;
import com.evdevel.awebrank.db.SqlStatements;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.reports.topsites.CellData;
import com.evdevel.awebrank.ui.reports.topsites.TopSitesExportCellData;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.event.DatabaseChangedListener;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectDataAccess;
import com.evdevel.resultset.DoubleHashtableResultSet;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.IntHashSetResultSet;
import com.evdevel.resultset.ResultSet;
import com.evdevel.ui.DatabaseDelegate;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.IntHashTable;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

public class Project extends AbstractProject implements DataGathererListener, DatabaseChangedListener
{

	private class ProjectURLReader extends ProjectDataAccess
	{
		private int				urlId;

		private IntHashSet	urlIds;

		public ProjectURLReader( int urlId )
		{
			this.urlId = urlId;
		}

		public IntHashSet getResult()
		{
			return urlIds;
		}

		@Override
		public void execute() throws SQLite.Exception
		{
			urlIds = Project.this.GetStorage().getMatchedURLIdSet( urlId, this );
		}

		@Override
		public String getTitle()
		{
			return "ProjectURLReader";
		}
	}

	private class CollectionUrlReader extends ProjectDataAccess
	{
		private IntHashSet	keyIds;

		private IntHashSet	result;

		public CollectionUrlReader( IntHashSet keyIds )
		{
			this.keyIds = keyIds;
		}

		public IntHashSet getResult()
		{
			return result;
		}

		@Override
		public void execute() throws SQLite.Exception
		{
			result = Project.this.GetStorage().getMatchedURLIdsForSet( keyIds, this );
		}

		@Override
		public String getTitle()
		{
			return "ProjectURLReaderForCollection";
		}
	}

	public static class ProjectPageKey
	{
		public int	seId	= -1;

		public int	urlId	= -1;
		
	    public ProjectPageKey(int seId, int urlId) {
			this.seId = seId;
			this.urlId = urlId;
		}
	    
	    @Override
	    public boolean equals(Object obj) {
	    	if (!(obj instanceof ProjectPageKey)) {
	    		return false;
	    	}
	    	ProjectPageKey key = (ProjectPageKey) obj;
	    	return this.seId == key.seId && this.urlId == key.urlId;
	    }

	    @Override
	    public int hashCode() {
	    	// Equal keys always give the same string, so this hash stays consistent with equals.
	    	return toString().hashCode();
	    }

	    @Override
	    public String toString() {
	    	return "[SE " + seId + "] : [URL " + urlId + "]";
	    }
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
	insertRankDataInHash( rankData, type, seid, qid, urlid, matchedURLIDs, rankDataForURLs, withAttachedQuery, q );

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
						addRankDataToSet(db, allDataSet, rankData, bestPosResultSet, sortType, rankData2,  sekdForFillRank,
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
							found = com.evdevel.awebrank.crawl.AbstractRankTask.matchesPage( theDomain, GetStorage().getDomainAliases( db ), GetStorage().getCacheLock(), dp.GetPage(), rankData.GetURL());
							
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
						addRankDataToSet(db, allDataSet, rankData, bestPosResultSet, sortType, rankData2,  sekdForFillRank,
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

}
