package com.evdevel.awebrank.project;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.crawl.DataGathererListener;
import com.evdevel.awebrank.db.BestPosResultSet;
import com.evdevel.awebrank.db.BestPositionData;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainPageResultSet;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.db.DomainsResultSet;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.db.ReversedSEKeywordURLResultSet;
import com.evdevel.awebrank.db.SqlStatements;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.inputpanels.URLInputPanel;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.db.DatabaseContainer;
import com.evdevel.event.DatabaseChangedListener;
import com.evdevel.project.ProjectBase;
import com.evdevel.project.ProjectDataAccess;
import com.evdevel.project.ProjectUpdater;
import com.evdevel.project.AbstractProject;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.IntHashSetResultSet;
import com.evdevel.resultset.IntResultSet;
import com.evdevel.resultset.ResultSet;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.TextEscaper;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import javax.swing.JFrame;

public class Project extends AbstractProject implements DataGathererListener,
		DatabaseChangedListener {

	private MonthStorage caseStore;

	private ProjectStorage storage;

	private UserInterface userInterface;

	private HashMap foundUrlPages;

	// the key is the url, the value its display string
	private HashMap displayStrings;

	public static final String numberOfSelectedSEsVisibilityIdsKey = "NumberOfSelectedSEsVisibilityIds";

	private boolean loadComplete = false;

	private int selectedSEId = -1;
	private int selectedKeyID = -1;

	private Vector recentURLIds;

	private Vector bestPositionList;

	private HashSet dirtyIds;

	private Vector pendingUrls;

	private Vector pendingItems;

	public String GetURLDisplayString1(String s, DatabaseAccess databaseaccess) {
		String s1 = null;
		Iterator iterator = null;
		// When the domains set has alias display turned off, the url is returned as is and nothing
		// is cached.
		if (!GetStorage().getDomains(databaseaccess).GetForAliasShowDomain())
			return s;
		s1 = (String) displayStrings.get(s);
		if (s1 != null)
			return s1;
		int i = GetURLID(s, databaseaccess);
		if (i == -1) {
			displayStrings.put(s, s);
			return s;
		}
		IntHashSet inthashset = GetStorage().getMatchedURLIdSet(i,
				databaseaccess);
		if (inthashset == null) {
			displayStrings.put(s, s);
			return s;
		}
		DomainsResultSet domainsresultset = GetStorage()
				.getDomains(databaseaccess);
		DomainPageResultSet domainpageresultset = GetStorage().getDomainPages(
				databaseaccess);
		int aint[] = inthashset.getKeys();
		int k = 0;
		do {
			if (k >= aint.length)
				break;
			// Only the first matched id that has a page decides the result; ids without a page are
			// skipped.
			DomainPage domainpage = domainpageresultset.GetPageForId(aint[k]);
			if (domainpage == null)
				k++;
			else {
				DomainValue domainvalue1 = domainsresultset.GetDomainForId(domainpage
						.GetDomainId());
				if (domainvalue1 == null)
					s1 = s;
				else if (!domainvalue1.GetForAliasShowDomain())
					s1 = s;
				else {
					String s2 = TextEscaper.removeProtocol(s);
					String s3 = TextEscaper.getProtocol(s);
					if (s2.startsWith(domainvalue1.GetDomain()))
						s1 = s;
					else {
						String s4 = null;
						ArrayList arraylist = domainvalue1.GetAliases();
						if (arraylist != null) {
							for (iterator = arraylist.iterator(); iterator
									.hasNext();) {
								String s5 = (String) iterator.next();
								if (!s2.startsWith(s5))
									continue;
								s4 = s5;
								break;
							}

						}
						if (s4 == null)
							s1 = s;
						else {
							// The remainder keeps everything after the alias, so "alias.com/a"
							// with alias "alias.com" leaves "/a".
							String s6 = s2.substring(s4.length());
							s1 = (new StringBuilder()).append(s3)
									.append("://").append(
											domainvalue1.GetDomain())
									.append(s6).toString();
						}
					}
				}
				displayStrings.put(s, s1);
				return s1;
			}
		} while (true);
		// Reached when no matched id has a page.
		displayStrings.put(s, s);
		return s;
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
			updater.executeSql(query.toString());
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
			storage.flushPreferences();
			return;
		}
		int c;
		storage.setIntPreference("LastSelectedKeyID", selectedKeyID);
		storage.setIntPreference("LastSelectedSEID", selectedSEId);

		try {
			c = uiState.getSelectedReport();
			// Report codes 7, 8 and 9 are not stored; the last selected report is saved in their
			// place.
			if (c == 9 || c == 7 || c == 8) {
				c = getLastSelectedReport();
			}
			storage.setIntPreference("LastSelectedReport", c);
			storage.setBooleanPreference("URLInputPanelExpandStatus",
					URLInputPanel.getPanel(this).isExpandAll());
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
				((AbstractSettingsPanel) (proxyVector.get(i))).savePreferences();
			}
		} catch (Throwable th) {
			AbstractApplication.log(Level.INFO,
					"Could not save the reports preferences", th);
		}

		storage.flushPreferences();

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
		if (storage != null) {
			// Every call syncs the listener with the storage's current database.
			syncWithDatabase(storage.getDatabase());
		}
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



	/**
	 * Pair of a search engine id and a url id.
	 */
	public static class ProjectPageKey {

		public int seId = -1;
		public int urlId = -1;

		public ProjectPageKey(int seId, int urlId) {
			this.seId = seId;
			this.urlId = urlId;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof ProjectPageKey)) {
				return false;
			}
			ProjectPageKey other = (ProjectPageKey) obj;
			if (this.seId == other.seId && this.urlId == other.urlId) {
				return true;
			}
			return false;
		}

		@Override
		public int hashCode() {
			// Hashing the text form stays consistent with equals, because that text holds both
			// seId and urlId.
			return toString().hashCode();
		}

		@Override
		public String toString() {
			StringBuffer s = new StringBuffer();
			s.append("[SE ").append(this.seId).append("] : [URL ").append(
					this.urlId).append("]");
			return s.toString();
		}
	}

	/**
	 * Reads the matched url ids of one project url.
	 */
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
}
