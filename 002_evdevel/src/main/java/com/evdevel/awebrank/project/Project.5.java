/*
 * Answers report and chart queries for one rank-tracking project by reading through the storage
 * returned by GetStorage(). It fetches rank chart rows in batches of keyword ids and builds
 * overview rank maps. It resolves ranked URLs to domain pages to decide selection membership,
 * display text with aliases replaced by the domain, and domain colour, memoising the last two per
 * URL string in cachedDomains and cachedResults. UpdateBest folds one day's ranks into a
 * caller-owned BestPosResultSet, and InsertBestPosResults later writes that table out through a
 * ProjectWriter.
 */
package com.evdevel.awebrank.project;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.awebrank.core.ProjectApi;
import com.evdevel.awebrank.db.BestPosResultSet;
import com.evdevel.awebrank.db.BestPositionData;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainPageResultSet;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.db.DomainsResultSet;
import com.evdevel.awebrank.db.MatchedURLResultSet;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.db.ReversedSEKeywordURLResultSet;
import com.evdevel.awebrank.db.SchemaScripts;
import com.evdevel.awebrank.db.SimpleSEKeywordURLResultSet;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.reports.overview.model.OverviewItem;
import com.evdevel.db.ProgressFilter;
import com.evdevel.event.ProjectEventListener;
import com.evdevel.project.ProjectTask;
import com.evdevel.project.Project2;
import com.evdevel.project.ProjectWriter;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.IntResultSet;
import com.evdevel.resultset.ResultSet;
import com.evdevel.ui.ProgressDialog;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.UrlUtils;

import java.awt.Color;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

public class Project extends Project2 implements ProjectApi, ProjectEventListener {
	private boolean loaded = false;

	private int bestGooglePosition = -1;

	/**
	 * Maps a URL string to the Color returned by GetURLColor, and may hold explicit null values so
	 * that a cached "no colour" can be told apart from a missing entry.
	 */
	private HashMap cachedResults;

	/**
	 * Maps a URL string to its display form from GetURLDisplayString, and ResetURLDisplayCache
	 * empties it. Keys are the URL alone, so entries do not depend on the filter or page map used
	 * when they were stored.
	 */
	private HashMap cachedDomains;

	private HashMap bestPosByKey;

	private Vector observers;

	public static final int DEFAULT_INDEX = 0;

	/**
	 * Pairs a rank record with its storage day/keyword/URL entry so that both can travel together.
	 */
	static class RankEntry {
		protected RankData rankData;
		protected ProjectStorage.DayKeyUrl storageEntry;

		RankEntry(RankData rankData, ProjectStorage.DayKeyUrl storageEntry) {
			this.rankData = rankData;
			this.storageEntry = storageEntry;
		}
	}

	/** Task that reads the pages matched by a URL */
	private class URLReader extends ProjectTask {
		private int urlId;
		private MatchedURLResultSet matchedUrls;

		public void setUrlId(int urlId) {
			this.urlId = urlId;
			// Drops the previous result so that getMatchedURLs returns null until execute runs for
			// the new id.
			matchedUrls = null;
		}

		public MatchedURLResultSet getMatchedURLs() {
			return matchedUrls;
		}

		@Override
		public void execute() throws SQLite.Exception {
			// Passes the task itself to the storage query as its last argument.
			matchedUrls = Project.this.GetStorage().getMatchedURLs(urlId, this);
		}

		@Override
		public String getTaskName() {
			return "ProjectURLReader";
		}
	}

	/**
	 * Immutable-looking key of search-engine id and keyword id, both -1 unless set. The fields are
	 * public, so changing one after the pair is put in a hash map changes its hash.
	 */
	public static class SEKeywordPair {
		public int seId = -1;
		public int keywordId = -1;

		public SEKeywordPair(int seId, int keywordId) {
			this.seId = seId;
			this.keywordId = keywordId;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof SEKeywordPair)) {
				return false;
			}
			SEKeywordPair other = (SEKeywordPair) o;
			return seId == other.seId && keywordId == other.keywordId;
		}

		@Override
		public int hashCode() {
			// The hash comes from toString, which prints both ids, so two pairs that are equal
			// always produce the same hash code.
			return toString().hashCode();
		}

		@Override
		public String toString() {
			return "[SE " + seId + "] : [Key " + keywordId + "]";
		}
	}

	/**
	 * Return all the rank datas for the project (used to fill the chart with
	 * initial data)
	 */
	public HashtableResultSet GetRankChartData(ProgressFilter progressFilter, Collection selectedSEs,
			Collection selectedKeywordIds) {
		HashtableResultSet resultSet = new HashtableResultSet(new int[] { 0, 1,
				2 });

		// An empty or null keyword selection returns the empty table without touching the
		// database.
		if (selectedKeywordIds == null || selectedKeywordIds.size() == 0)
			return resultSet;
		ResultSet result = new ResultSet();

		try {
			// Keyword ids are sent in batches so that each id clause stays bounded. Because the
			// check reads count before incrementing, a batch is flushed on the 1002nd id, and the
			// count then restarts at 0.
			int threshold = 1000;
			StringBuffer buffer = new StringBuffer();
			int count = 0;
			for (Iterator i = selectedKeywordIds.iterator(); i.hasNext();) {
				buffer.append(i.next());
				// When a batch is flushed, the current id has just been appended and no comma
				// follows it, so the next batch starts clean. Each batch's rows are copied into
				// resultSet, and the shared ResultSet is then cleared for reuse.
				if (count++ > threshold) {
					progressFilter.runQuery(SchemaScripts.buildIdsClause(buffer
							.toString(), selectedSEs),
							result, new ArrayList(selectedSEs), true);
					buffer = new StringBuffer();
					count = 0;
					result.PopulateResultSet(resultSet);
					result.CleanupAll();
				} else if (i.hasNext())
					buffer.append(",");
			}
			// Sends the remaining ids. If the last id triggered a flush, the buffer is empty and
			// this step is skipped.
			if (buffer.length() > 0) {
				progressFilter.runQuery(SchemaScripts.buildIdsClause(buffer
						.toString(), selectedSEs),
						result, new ArrayList(selectedSEs), true);
				result.PopulateResultSet(resultSet);
				result.CleanupAll();
			}
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "Failed to retrieve SE rank chart data", e);
		} catch (ConfigurationException e) {
			AbstractApplication.log(Level.INFO, "Failed to retrieve SE rank chart data", e);
		}

		return resultSet;
	}

	public ArrayList GetActiveQueriesIDs(ProgressFilter progressFilter) {
		Collection queries = GetStorage().getQueryValues(progressFilter);
		ArrayList retQueries = new ArrayList();
		if (queries != null) {
			// Turns each Query into its id, boxed through IntegerUtils. A null collection from
			// storage gives an empty list.
			for (Object query : queries) {
				retQueries.add(IntegerUtils.toInteger(((Query) query).GetID()));
			}
		}
		return retQueries;
	}

	public ArrayList GetDomainPagesIDs(ProgressFilter progressFilter) {
		DomainPageResultSet drs = GetStorage().getDomainPages(progressFilter);
		ArrayList retPages = new ArrayList();
		// Collects the ids of every page under every key of the page result set, skipping keys
		// that have no values.
		for (Object o : drs.GetKeys()) {
			Collection v = drs.GetValues((Integer) o);
			if (v != null) {
				for (Object value : v) {
					retPages.add(IntegerUtils.toInteger(((DomainPage) value)
							.GetId()));
				}
			}
		}
		return retPages;
	}

	public HashMap GetOverviewReportRankData(ProgressFilter progressFilter,
			Collection selectedSearchEnginesIds,
			Collection selectedKeywordIds, Collection selectedUrls,
			int start, int end, boolean prevPos) {
		HashMap oDRDCollection = new HashMap();

		// The lookup runs when at least one of the three selections is non-empty. The storage call
		// receives the selections even if the other two are null or empty.
		if (!(selectedSearchEnginesIds == null || selectedSearchEnginesIds
				.size() == 0)
				|| !(selectedKeywordIds == null || selectedKeywordIds.size() == 0)
				|| !(selectedUrls == null || selectedUrls.size() == 0)) {
			SimpleSEKeywordURLResultSet res = GetStorage().getSEKeywordURLIds(
					selectedSearchEnginesIds, selectedKeywordIds,
					selectedUrls, progressFilter);

			int[] seKeywordIds = res.GetKeysArray();
			if (seKeywordIds == null || seKeywordIds.length == 0) {
				return oDRDCollection;
			}
			// If ComputeOverviewRankData throws, the empty map is returned. If setPrevPositions
			// throws, the computed map is returned without its previous positions.
			try {
				oDRDCollection = ComputeOverviewRankData(progressFilter,
						selectedUrls, seKeywordIds, start, end, prevPos, res);
				oDRDCollection = setPrevPositions(oDRDCollection, start);
			} catch (SQLite.Exception e) {
				AbstractApplication.log(Level.INFO, e.getMessage(), e);
			} catch (ConfigurationException e) {
				AbstractApplication.log(Level.INFO, e.getMessage(), e);
			}
		}
		return oDRDCollection;
	}

	public HashMap GetOverviewDatabaseRankData(ProgressDialog progressFilter,
			AbstractList selectedSearchEnginesIds,
			AbstractList selectedKeywordIds, AbstractList selectedUrls,
			int start, int end, boolean prevPos) {
		HashMap oDRDCollection = new HashMap();
		// Only the URL selection is checked here. The search-engine and keyword lists are iterated
		// directly, so they must not be null.
		if (selectedUrls == null || selectedUrls.size() == 0) {
			return oDRDCollection;
		}
		ArrayList se = new ArrayList();
		// Each selection holds OverviewItem objects, and only their ids are passed on to storage.
		for (Object o : selectedSearchEnginesIds) {
			se.add(((OverviewItem) o).getId());
		}
		ArrayList kw = new ArrayList();
		for (Object o : selectedKeywordIds) {
			kw.add(((OverviewItem) o).getId());
		}
		ArrayList urls = new ArrayList();
		for (Object o : selectedUrls) {
			urls.add(((OverviewItem) o).getId());
		}

		SimpleSEKeywordURLResultSet res = GetStorage().getSEKeywordURLIds(se,
				kw, urls, progressFilter);
		int[] seKeywordIds = res.GetKeysArray();
		if (seKeywordIds == null || seKeywordIds.length == 0) {
			return oDRDCollection;
		}
		try {
			oDRDCollection = ComputeOverviewRankData(progressFilter,
					urls, seKeywordIds, start, end, prevPos, res);
			oDRDCollection = setPrevPositions(oDRDCollection, start);
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, e.getMessage(), e);
		} catch (ConfigurationException e) {
			AbstractApplication.log(Level.INFO, e.getMessage(), e);
		}
		return oDRDCollection;
	}

	public boolean URLMatchesPageID(String url, Integer pageID,
			ProgressFilter progressFilter) {
		DomainPageResultSet pagesResultSet = GetStorage().getDomainPages(
				progressFilter);
		DomainsResultSet domainsResultSet = GetStorage().getDomains(
				progressFilter);
		// Resolves the page's domain name and hands it to UrlUtils.matchesPageUrl together with
		// the domain aliases, the found URLs and the page path. An unknown page id or missing
		// storage data gives false.
		if (pagesResultSet == null || domainsResultSet == null)
			return false;
		DomainPage page = pagesResultSet.GetPageForId(pageID);
		if (page == null)
			return false;
		return UrlUtils.matchesPageUrl(
				domainsResultSet.GetDomainNameForId(IntegerUtils
						.toInteger(page.GetDomainId())), GetStorage()
						.getDomainAliases(progressFilter), GetStorage()
						.getFoundUrls(), page.GetPage(), url);
	}

	public BestPosResultSet GetBestPosResults(int startDate, int endDate,
			ProgressFilter filter) {
		// A null URL-id selection is passed on to the storage loader.
		return GetBestPosResults(startDate, endDate, null, filter);
	}

	public BestPosResultSet GetBestPosResults(int startDate, int endDate,
			Collection selectedURLIds, ProgressFilter filter) {
		BestPosResultSet rs = new BestPosResultSet();
		GetStorage().loadBestPositions(rs, startDate, endDate,
				selectedURLIds, filter);
		return rs;
	}

	public BestPosResultSet GetBestPosResults(int[] seKeywordIds,
			ProgressFilter filter) {
		BestPosResultSet rs = new BestPosResultSet();
		GetStorage().loadBestPositions(rs, seKeywordIds, filter);
		return rs;
	}

	/**
	 * Returns true if the keyword is assigned to the currently selected keyword
	 * list
	 * 
	 * @param keywordId
	 *            the id of the tested keyword
	 */
	public boolean IsKeywordInSelectedList(int keywordId) {
		// Treats the observers vector as a list of Integer ids and reports whether keywordId is
		// one of them. With no vector, the answer is false.
		if (observers == null)
			return false;
		for (Object o : observers) {
			Integer e = (Integer) o;
			if (keywordId == e.intValue())
				return true;
		}
		return false;
	}

	/**
	 * Returns true if the search engine is assigned to the currently selected
	 * search engine list
	 * 
	 * @param searchEngineId
	 *            the id of the tested search engine
	 */
	public boolean IsSEInSelectedList(int searchEngineId) {
		// Compares the id with the bestGooglePosition field, which starts at -1.
		return bestGooglePosition == searchEngineId;
	}

	public boolean IsURLInSelectedList(String url,
			AbstractList urlsInSelectionList, ProgressFilter filter) {
		if (urlsInSelectionList == null)
			return false;

		// Resolves the URL to its id and then asks storage for the pages matched by that id. The
		// first int of each row is a page id that is compared with the ids of the selected
		// DomainPage objects.
		int urlId = GetURLID(url, filter);
		if (urlId == -1)
			return false;
		String urlIdStr = String.valueOf(urlId);
		MatchedURLResultSet urlsRs = GetStorage().getMatchedURLs(
				IntegerUtils.toInteger(urlIdStr), filter);
		if (urlsRs == null)
			return false;
		for (Object anUrlsInSelectionList : urlsInSelectionList) {
			DomainPage selectedPage = (DomainPage) anUrlsInSelectionList;
			for (int j = 0; j < urlsRs.GetRowCount(); j++) {
				int pageId = ((int[]) urlsRs.GetRows().get(j))[0];
				if (selectedPage.GetId() == pageId)
					return true;
			}
		}
		return false;
	}

	public boolean IsURLInSelectedList(String urlId,
			AbstractList urlsInSelectionList,
			HashtableResultSet urlIDsToPagesIDsMap, ProgressFilter filter) {
		if (urlsInSelectionList == null)
			return false;
		// The string is resolved through GetURLID. The map is keyed by the decimal string of that
		// id, and its values are page ids as strings.
		int nUrlId = GetURLID(urlId, filter);
		if (nUrlId == -1)
			return false;

		Collection pageIds = urlIDsToPagesIDsMap.GetValues(String
				.valueOf(nUrlId));
		if (pageIds == null || pageIds.size() == 0)
			return false;

		for (Object anUrlsInSelectionList : urlsInSelectionList) {
			DomainPage selectedPage = (DomainPage) anUrlsInSelectionList;
			for (Object pageId1 : pageIds) {
				String pageId = (String) pageId1;
				// A non-numeric page id string makes parseInt throw NumberFormatException, and
				// that exception leaves this method.
				int nPageId = Integer.parseInt(pageId, 10);
				if (selectedPage.GetId() == nPageId)
					return true;
			}

		}
		return false;

	}

	public boolean IsURLInSelectedList(int nUrlId,
			AbstractList urlsInSelectionList,
			HashtableResultSet urlIDsToPagesIDsMap, ProgressFilter filter) {
		// Takes an already resolved id, so no storage lookup happens. A -1 id or a missing map
		// gives false.
		if (urlsInSelectionList == null || nUrlId == -1
				|| urlIDsToPagesIDsMap == null)
			return false;

		Collection pageIds = urlIDsToPagesIDsMap.GetValues(Integer
				.toString(nUrlId));

		if (pageIds == null)
			return false;

		for (Object anUrlsInSelectionList : urlsInSelectionList) {
			DomainPage selectedPage = (DomainPage) anUrlsInSelectionList;
			int pageID = selectedPage.GetId();
			for (Object pageId1 : pageIds) {
				if (pageID == Integer.parseInt((String) pageId1))
					return true;
			}

		}
		return false;
	}

	/** Called to reset the display cache for domain name mapping */
	public void ResetURLDisplayCache() {
		cachedDomains.clear();
	}

	public String GetURLDisplayString(String url,
			HashtableResultSet urlIDsToPagesIDsMap, ProgressFilter filter) {
		return GetURLDisplayString(url, urlIDsToPagesIDsMap, filter, null, null);
	}

	/**
	 * Returns the URL that must be displayed: when the matched domain is set to
	 * be shown instead of its aliases, an alias in the URL is replaced by the
	 * domain.
	 * 
	 * @param url
	 *            the URL that must be displayed
	 * @param urlIDsToPagesIDsMap
	 *            HashtableResultSet mapping URL ids to the ids of the matching
	 *            pages (used to get the domain)
	 * @return the URL to display (if the option is on, the URL will be something
	 *         like http://domain.example/page.html...)
	 */
	public String GetURLDisplayString(String url,
			HashtableResultSet urlIDsToPagesIDsMap, ProgressFilter filter,
			DomainsResultSet domainsResultSet, DomainPageResultSet pagesResultSet) {
		// A caller may pass preloaded domain and page sets to avoid repeated storage reads. A null
		// argument falls back to storage.
		DomainsResultSet domainsRs = domainsResultSet != null ? domainsResultSet
				: GetStorage().getDomains(filter);
		// The project-wide flag is checked before the cache, so turning it off makes every URL
		// display as-is, even one with a cached rewrite.
		if (!domainsRs.GetForAliasShowDomain())
			return url;
		String result = (String) cachedDomains.get(url);
		if (result != null)
			return result; // got the correct display URL
		int urlId = GetURLID(url, filter);
		if (urlId == -1) {
			cachedDomains.put(url, url);
			return url;
		}
		Collection pageIds = urlIDsToPagesIDsMap
				.GetValues(Integer.toString(urlId));
		if (pageIds == null || pageIds.size() == 0) {
			cachedDomains.put(url, url);
			return url;
		}

		DomainPageResultSet pagesRs = pagesResultSet != null ? pagesResultSet
				: GetStorage().getDomainPages(filter);
		// Only the first page that parses and exists decides the result, because every later
		// branch breaks out of the loop. Page id strings that fail to parse are skipped.
		Iterator pageIdsIter = pageIds.iterator();
		while (pageIdsIter.hasNext()) {
			String pageIdStr = (String) pageIdsIter.next();
			Integer pageId = null;
			try {
				pageId = IntegerUtils.toInteger(pageIdStr);
			} catch (Exception e) {
			}
			if (pageId == null)
				continue;
			DomainPage page = pagesRs.GetPageForId(pageId);
			if (page == null)
				continue;
			DomainValue dv = domainsRs
					.GetDomainForId(IntegerUtils.toInteger(page.GetDomainId()));
			if (dv == null) {
				result = url;
				break;
			}
			if (!dv.GetForAliasShowDomain()) {
				result = url;
				break;
			}

			String urlWithoutProtocol = UrlUtils.removeProtocol(url);
			String urlProtocol = UrlUtils.getProtocol(url);
			// A URL that already starts with the domain name is kept unchanged.
			if (urlWithoutProtocol.startsWith(dv.GetDomain())) {
				result = url; // the Domain.Page ends with the correct display
								// domain
				break;
			}
			// find out if the URL matched an alias
			String alias = null;
			ArrayList allAliases = dv.GetAliases();
			// The first alias that is a prefix of the protocol-free URL wins, so alias order
			// matters when one alias is a prefix of another.
			if (allAliases != null) {
				Iterator aliasIterator = allAliases.iterator();
				while (aliasIterator.hasNext()) {
					String tmpAlias = (String) aliasIterator.next();
					if (urlWithoutProtocol.startsWith(tmpAlias)) {
						alias = tmpAlias;
						break;
					}
				} // end of iteration through all aliases
			}
			if (alias == null) {
				result = url;
				break;
			}

			// build the result
			String remainingURL = urlWithoutProtocol.substring(alias.length());
			result = urlProtocol + "://" + dv.GetDomain() + remainingURL;
			break;

		}
		if (result == null)
			result = url;
		// Every outcome past the flag check is cached, including an unchanged URL, so later calls
		// skip the lookups until ResetURLDisplayCache runs.
		cachedDomains.put(url, result);
		return result;
	}

	/**
	 * Same rewriting as the overload above, but the URL's pages come from a storage query for its
	 * matched URLs instead of a caller-supplied map.
	 */
	public String GetURLDisplayString(String url, ProgressFilter filter) {
		if (!GetStorage().getDomains(filter).GetForAliasShowDomain())
			return url;
		String result = (String) cachedDomains.get(url);
		if (result != null)
			return result; // got the correct display URL
		int urlId = GetURLID(url, filter);
		if (urlId == -1) {
			cachedDomains.put(url, url);
			return url;
		}
		MatchedURLResultSet urlsRs = GetStorage()
				.getMatchedURLs(urlId, filter);
		if (urlsRs == null) {
			cachedDomains.put(url, url);
			return url;
		}

		DomainsResultSet domainsRs = GetStorage().getDomains(filter);
		DomainPageResultSet pagesRs = GetStorage()
				.getDomainPages(filter);

		for (int j = 0; j < urlsRs.GetRowCount(); j++) {
			// The first int of each matched row is the page id. As above, the first page found
			// decides the result.
			int pageId = ((int[]) urlsRs.GetRows().get(j))[0];
			DomainPage page = pagesRs.GetPageForId(pageId);
			if (page == null)
				continue;
			DomainValue dv = domainsRs
					.GetDomainForId(IntegerUtils.toInteger(page.GetDomainId()));
			if (dv == null) {
				result = url;
				break;
			}
			if (!dv.GetForAliasShowDomain()) {
				result = url;
				break;
			}

			String urlWithoutProtocol = UrlUtils.removeProtocol(url);
			String urlProtocol = UrlUtils.getProtocol(url);
			if (urlWithoutProtocol.startsWith(dv.GetDomain())) {
				result = url; // the Domain.Page ends with the correct display
								// domain
				break;
			}
			// find out if the URL matched an alias
			String alias = null;
			ArrayList allAliases = dv.GetAliases();
			if (allAliases != null) {
				Iterator aliasIterator = allAliases.iterator();
				while (aliasIterator.hasNext()) {
					String tmpAlias = (String) aliasIterator.next();
					if (urlWithoutProtocol.startsWith(tmpAlias)) {
						alias = tmpAlias;
						break;
					}
				} // end of iteration through all aliases
			}
			if (alias == null) {
				result = url;
				break;
			}

			// build the result
			String remainingURL = urlWithoutProtocol.substring(alias.length());
			result = urlProtocol + "://" + dv.GetDomain() + remainingURL;
			break;
		}

		if (result == null)
			result = url;
		cachedDomains.put(url, result);
		return result;
	}

	/**
	 * Returns the color to paint for the passed URL. Based on the URL, find
	 * page that matches URL (urlId to pageId), and then find the Domain based
	 * on pageId
	 * 
	 * @param url
	 *            to find Domain for
	 * @param urlIDsToPagesIDsMap
	 *            HashtableResultSet
	 * @return Color
	 */
	public Color GetURLColor(String url,
			HashtableResultSet urlIDsToPagesIDsMap, ProgressFilter filter) {
		// A null URL or map gives black and is not cached.
		if (url == null || urlIDsToPagesIDsMap == null)
			return Color.BLACK;

		// A non-null cached colour returns at once. A cached null is detected through containsKey,
		// so URLs with no pages are not looked up again.
		Color col = (Color) cachedResults.get(url);
		if (col != null)
			return col;
		if (cachedResults.containsKey(url))
			return null; // cached a previous null

		int urlId = GetURLID(url, filter);
		// A URL unknown to storage is cached as black, while a known URL with no mapped pages is
		// cached as null.
		if (urlId == -1) {
			cachedResults.put(url, Color.BLACK);
			return Color.BLACK;
		}
		Collection pagesIds = urlIDsToPagesIDsMap
				.GetValues(Integer.toString(urlId));
		if (pagesIds == null || pagesIds.size() == 0) {
			cachedResults.put(url, null);
			return null;
		}

		DomainsResultSet domainsRs = GetStorage().getDomains(filter);
		DomainPageResultSet pagesRs = GetStorage()
				.getDomainPages(filter);
		Iterator pagesIdsIter = pagesIds.iterator();
		while (pagesIdsIter.hasNext()) {

			String pageIdStr = (String) pagesIdsIter.next();
			Integer pageId = null;
			try {
				pageId = IntegerUtils.toInteger(pageIdStr);
			} catch (Exception e) {
			}
			if (pageId == null)
				continue;
			DomainPage page = pagesRs.GetPageForId(pageId);
			if (page == null)
				continue;
			DomainValue dv = domainsRs
					.GetDomainForId(IntegerUtils.toInteger(page.GetDomainId()));
			// The first page that resolves decides the colour. A missing domain gives black,
			// otherwise the domain's own colour is used, which may itself be null.
			Color result = (dv == null) ? Color.BLACK : dv.GetColor();
			cachedResults.put(url, result);
			return result;
		}

		cachedResults.put(url, null);
		return null;
	}

	/**
	 * Finds the page whose full URL equals the rank's URL. Candidates come first from the rank's
	 * own matching pages; if it has none, they come from urlMatchingRs; and if neither gives a
	 * page, findPageForURL scans every page.
	 */
	private DomainPage findPageForRank(RankData ratableObj,
			IntResultSet urlMatchingRs, ProgressFilter filter) {
		if (ratableObj == null)
			return null;
		// if the RatableObject holds a list of Pages, use them first
		ArrayList r = ratableObj.GetMatchingURLs();
		if (!(r == null || r.size() == 0)) {
			DomainPage matchedWithSlashAtEnd = null;
			for (Object aR : r) {
				DomainPage page = (DomainPage) aR;
				if (page.toURL().equals(ratableObj.GetURL())) {
					// A page path of exactly one character, such as "/", is kept only as a
					// fallback. A match with a longer path, or with an empty path, returns at
					// once. When several one-character matches exist, the last one seen is used.
					if (page.GetPage().length() != 0
							&& page.GetPage().length() <= 1) {
						matchedWithSlashAtEnd = page;
						continue;
					}
					return page; // matched fully
				}
			}
			if (matchedWithSlashAtEnd != null)
				return matchedWithSlashAtEnd;
			// When the rank carries its own candidate pages, urlMatchingRs is never consulted.
			return findPageForURL(ratableObj.GetURL(), filter);
		}
		if (urlMatchingRs == null)
			return findPageForURL(ratableObj.GetURL(), filter);
		// the next block looks for (under the old method) the URLId that
		// matches the RatableObject url
		int[] ids = urlMatchingRs.GetValues(ratableObj.GetURLID());
		if (ids == null || ids.length == 0)
			return findPageForURL(ratableObj.GetURL(), filter);
		// iterate through all the PagesIDs that matches the same URLId
		DomainPage matchedWithSlashAtEnd = null;
		for (int id : ids) {
			DomainPage page = GetStorage()
					.getDomainPages(filter)
					.GetPageForId(id);
			if (page == null)
				continue;
			if (page.toURL().equals(ratableObj.GetURL())) {
				if (page.GetPage().length() != 0
						&& page.GetPage().length() <= 1) {
					matchedWithSlashAtEnd = page;
					continue;
				}
				return page; // matched fully
			}
		}
		if (matchedWithSlashAtEnd != null)
			return matchedWithSlashAtEnd;
		return findPageForURL(ratableObj.GetURL(), filter);
	}

	private DomainPage findPageForURL(String url, ProgressFilter filter) {
		DomainsResultSet drr = GetStorage().getDomains(filter);
		DomainPageResultSet pdrr = GetStorage().getDomainPages(
				filter);
		if (drr == null || pdrr == null)
			return null;

		// Domains are scanned in the order of GetKeysReversed. Within a domain, a full match
		// returns at once, and a one-character-path match is returned only after that domain's
		// pages run out, before the next domain is tried.
		Collection domainIds = drr.GetKeysReversed();
		for (Object domainId : domainIds) {
			DomainPage matchedWithPageSlash = null;
			Integer domainIdInteger = (Integer) domainId;
			Collection pageIds = pdrr.GetSecondaryKeys(domainIdInteger);
			if (pageIds == null)
				continue;
			Iterator iter = pageIds.iterator();
			while (iter.hasNext()) {
				Integer pageId = (Integer) iter.next();
				DomainPage tmpPage = (DomainPage) pdrr.GetValue(
						domainIdInteger, pageId);
				// Every secondary key is expected to map to a page, because a null here would
				// throw NullPointerException.
				if (tmpPage.toURL().equals(url)) {
					if (tmpPage.GetPage().length() != 0
							&& tmpPage.GetPage().length() <= 1) {
						matchedWithPageSlash = tmpPage;
						continue;
					}
					return tmpPage;
				} // end of matching the URL
			}
			if (matchedWithPageSlash != null)
				return matchedWithPageSlash;
		}
		return null;
	}

	/**
	 * Updates the domain best position for a RatableObject (aka not only
	 * Query). It retrieves the pages that matched URL and then get the Best
	 * Positions for all these pages
	 * 
	 * @throws SQLite.Exception
	 */
	public void UpdateBest(int date, ArrayList ratableDataVec,
			BestPosResultSet bestResultsTable, HashMap urlPageCache,
			ProgressFilter filter, ProjectStorage.SEKeywordURL currentSEKW,
			IntResultSet urlMatchingRs) throws SQLite.Exception {
		// Folds one day's ranks into bestResultsTable under the single key currentSEKW, with
		// entries keyed by URL id. Null inputs make the call do nothing.
		if (ratableDataVec == null || bestResultsTable == null
				|| currentSEKW == null)
			return;
		Iterator resultIter = ratableDataVec.iterator();
		while (resultIter.hasNext()) {
			RankData pageObj = (RankData) resultIter.next();

			String url = pageObj.GetURL();
			Integer urlId = IntegerUtils.toInteger(pageObj.GetURLID());
			// A negative position means the URL was not ranked that day, so its best result is
			// rebuilt from the stored history of its page.
			if (pageObj.GetPosition() < 0) {
				// must find if it has best page on domain as time is passing
				DomainPage aPage = (DomainPage) urlPageCache.get(url);
				if (aPage == null) {
					aPage = findPageForRank(pageObj, urlMatchingRs, filter);
					urlPageCache.put(url, aPage);
				}
				if (aPage == null)
					continue;
				ResultSet pageDates = GetStorage().loadUpdateDates(
						aPage.GetId(), filter);

				int position = -1;
				int lastDate = -1;

				// find all records for the same url at the minimum position
				for (int i = 0; i < pageDates.GetRowCount(); i++) {
					BestPositionData dataItem = (BestPositionData) bestResultsTable
							.GetValue(currentSEKW, IntegerUtils.toInteger((
									(String[]) pageDates.GetRows().get(i))[0]));
					if (dataItem == null)
						continue;
					if (dataItem.GetBestPosition() < 0)
						continue;
					if (position < 0) {
						position = dataItem.GetBestPosition();
						lastDate = dataItem.GetDay();
					} else {
						if (dataItem.GetBestPosition() < position) {
							position = dataItem.GetBestPosition();
							lastDate = dataItem.GetDay();
						} else if (dataItem.GetBestPosition() == position) {
							if (dataItem.GetDay() > lastDate)
								lastDate = dataItem.GetDay();
						}
					}
				}

				// update the URL->Position
				bestResultsTable.PutKeyValue(currentSEKW, urlId,
						new BestPositionData(url, position, lastDate, pageObj
								.GetURLID()));
				continue;
			}

			BestPositionData currentPosObj = (BestPositionData) bestResultsTable
					.GetValue(currentSEKW, urlId);
			// if this is the first result
			if (currentPosObj == null) {
				bestResultsTable.PutKeyValue(currentSEKW, urlId,
						new BestPositionData(url, pageObj.GetPosition(), date,
								urlId.intValue()));
				continue;
			}
			// now compute BestPosResult for current page
			int compareRank = pageObj.GetPosition();
			int currentResult = currentPosObj.GetBestPosition();
			// if tested rank is the best, clear the staying rank
			if (currentResult == -1 || compareRank <= currentResult) {
				// current pos is better than history best pos... update
				bestResultsTable.PutKeyValue(currentSEKW, urlId,
						new BestPositionData(url, compareRank, date,
								urlId.intValue()));
				continue;
			}
			// just recycle the obj
			bestResultsTable.PutKeyValue(currentSEKW, urlId, currentPosObj);
		} // end of the while update loop
	}

	public void InsertBestPosResults(BestPosResultSet bestTable,
			int startDate, int endDate, ProjectWriter writer,
			ReversedSEKeywordURLResultSet reversedSEKeywordURLResultSet,
			ProjectStorage.SEKeywordURL dummySEKW) {
		// Writes only the entries stored under dummySEKW. An empty table or a missing key writes
		// nothing.
		if (bestTable == null || bestTable.GetKeys().size() == 0
				|| dummySEKW == null)
			return;

		Collection secondaryKey = bestTable.GetSecondaryKeys(dummySEKW);
		if (secondaryKey == null)
			return;
		StringBuffer buffer = new StringBuffer();
		for (Object aSecondaryKey : secondaryKey) {
			BestPositionData data = (BestPositionData) bestTable.GetValue(
					dummySEKW, aSecondaryKey);
			// Each entry first gets an SE-keyword-URL row for the date range through storage. The
			// returned id goes into that entry's formatted line.
			int seKeywordUrlId = GetStorage().addSEKeywordURL(
					startDate, endDate, data.GetURLID(), writer,
					reversedSEKeywordURLResultSet);
			buffer.append(SchemaScripts.formatBestPosition(data,
					seKeywordUrlId)
					+ '\n');
		}
		// All lines are sent in a single write, so a failure loses the whole batch. The failure is
		// only logged, but the SE-keyword-URL rows added above remain.
		try {
			writer.write(buffer.toString());
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "Failed to add best position data ", e);
		}
	}

	public boolean IsLoaded() {
		return loaded;

	}

	@Override
	public void EnableProjectChange(boolean value) {
	}
}
