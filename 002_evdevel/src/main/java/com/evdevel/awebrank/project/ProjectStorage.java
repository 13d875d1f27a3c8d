/*
 * Keeps one project's lookup data (search engines, queries, domains with their pages and aliases,
 * found URLs, update days, competition values and matched URLs) in cached result sets, and writes
 * changes back with SQL from SchemaScripts. Most readers come in two forms: given a ProgressFilter
 * they load straight through it, and given null they wrap the same load in a ProjectTask whose
 * needsRefresh checks the cache's IsInSync flag and hand it to getQueries(). Writers run inside
 * DatabaseAdapter transactions and, after the commit, set the affected caches out of sync so the
 * next getter reloads them. Static load* variants take the target result set as a parameter, so
 * report and trigger code can fill private copies instead of the shared caches. Nested types
 * supply composite keys, a comparator that orders domain changes by type, and a search-engine
 * cache that checks rows as they are read.
 */
package com.evdevel.awebrank.project;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.StorageManager;
import com.evdevel.awebrank.templates.PredefinedDateTemplate;
import com.evdevel.awebrank.db.BestPosResultSet;
import com.evdevel.awebrank.db.CompetitionResultSet;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainPageResultSet;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.db.DomainsResultSet;
import com.evdevel.awebrank.db.FoundURL;
import com.evdevel.awebrank.db.FoundURLsResultSet;
import com.evdevel.awebrank.db.MatchedURLResultSet;
import com.evdevel.awebrank.db.QueryResultSet;
import com.evdevel.awebrank.db.ReversedSEKeywordURLResultSet;
import com.evdevel.awebrank.db.SEKeywordURLResultSet;
import com.evdevel.awebrank.db.SchemaScripts;
import com.evdevel.awebrank.db.SearchEngineRecord;
import com.evdevel.awebrank.db.SimpleSEKeywordURLResultSet;
import com.evdevel.awebrank.db.TriggerConditionsResultSet;
import com.evdevel.awebrank.reports.ReportInput;
import com.evdevel.awebrank.reports.ReportSource;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.data.DateEntry;
import com.evdevel.db.Database;
import com.evdevel.db.FileDatabases;
import com.evdevel.db.PreferenceScripts;
import com.evdevel.db.ProgressFilter;
import com.evdevel.db.ServerDatabases;
import com.evdevel.db.connection.ConnectionManager;
import com.evdevel.project.DatabaseAdapter;
import com.evdevel.project.DatabaseTasks;
import com.evdevel.project.ProjectStorageBase;
import com.evdevel.project.ProjectTask;
import com.evdevel.resultset.DoubleHashtableResultSet;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.IntResultSet;
import com.evdevel.resultset.ResultSet;
import com.evdevel.ui.ResultReader;
import com.evdevel.ui.util.IntHashSet;
import com.evdevel.ui.util.IntHashTable;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.JulianDay;
import com.evdevel.util.UrlUtils;

import java.io.File;
import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;

/**
 * The shared static instance and current project name used by open(), getUpdateDayCount() and
 * release() are inherited from ProjectStorageBase and are not declared here.
 */
public class ProjectStorage extends ProjectStorageBase {

	/**
	 * Holds one MatchedURLResultSet per search-engine/keyword id, filled lazily by getMatchedURLs;
	 * clearMatchedURLCache empties it whenever matched URLs are written or the caches are
	 * refreshed, so stale entries are never served after a write.
	 */
	private IntHashTable			matchedUrlCache			= new IntHashTable();

	/**
	 * Primary key "1" or "0" marks an engine as included or excluded (see getSearchEngineState);
	 * the secondary key and the value are both the engine id as a string.
	 */
	private HashtableResultSet		searchEnginesCache		= new SearchEnginesCachedResultSet();

	/**
	 * Query cache; callers look queries up under primary key 1 with the query id as secondary key,
	 * and by name through the reversed index.
	 */
	private QueryResultSet			queries					= new QueryResultSet();

	/**
	 * The column layout array is handed to DoubleHashtableResultSet unchanged; loadDomainAliases
	 * builds a fresh set with the same layout when given null, so the two arrays must stay the
	 * same.
	 */
	private DoubleHashtableResultSet domainAliases			= new DoubleHashtableResultSet(new int[] { 0, 1, 1, 1, 0 });

	/**
	 * Pages per domain, keyed by domain id and then page id; loadDomainPages links each page to
	 * its DomainValue after a reload.
	 */
	private DomainPageResultSet		domainPages				= new DomainPageResultSet();

	/**
	 * Domain cache shared by the domain, page and alias readers; its IsInSync flag is checked by
	 * all three readers' needsRefresh.
	 */
	private DomainsResultSet		domains					= new DomainsResultSet();;

	/**
	 * URLs found in search results, keyed by URL string and by id; addFoundURL adds to it in place
	 * and marks it in sync.
	 */
	private FoundURLsResultSet		foundUrls				= new FoundURLsResultSet();

	/**
	 * Update days, keyed by the day id string; addDay puts the same string as key and value.
	 */
	private HashtableResultSet		allDays					= new HashtableResultSet(new int[] { 0, -1, 0 });

	/**
	 * Return values of getSearchEngineState.
	 */
	public static final int			STATE_INCLUDED			= 1;
	public static final int			STATE_EXCLUDED			= 0;
	public static final int			STATE_UNKNOWN			= -1;

	/**
	 * Set out of sync in the constructor, so the first competition read always queries the
	 * database.
	 */
	private CompetitionResultSet	competitions			= new CompetitionResultSet();

	/**
	 * The competition SELECT is built once and shared by every refresh of a competition set.
	 */
	private static final String		competitionQuery		= SchemaScripts.selectCompetitions();

	

	/**
	 * Stays null until loadDateTemplates, saveDateTemplate or addDateTemplate fills it, so
	 * getDateTemplates can return null.
	 */
	private Vector customTemplates;
	/**
	 * Built on first use and reused, so each found-URL read hands the same task object to
	 * readIfNeeded.
	 */
	private ProjectTask foundUrlsReader;

	/**
	 * Lazily created by getGenerateAfterUpdateReportIDs and kept, since the report ids it reads
	 * are stored on the reader itself.
	 */
	private GenerateAfterUpdateReportIDsReader generateAfterUpdateReader;

	/**
	 * Always asks open() to check for a schema upgrade.
	 */
	public static ProjectStorage getInstance(String projectName) throws ConfigurationException {
		return ProjectStorage.open(projectName, true);
	}

	/**
	 * Creates the shared storage on the first call; later calls reopen it in place when another
	 * project name is asked for or the database reports itself stale, and otherwise return the
	 * existing object untouched.
	 */
	public static ProjectStorage open(String projectName, boolean checkUpgrade) throws ConfigurationException {
		if (instance == null) {
			instance = new ProjectStorage(projectName, checkUpgrade);
		} else if (currentProjectName.compareTo(projectName) != 0 || ((ProjectStorage) instance).getDatabase().isStale()) {
			((ProjectStorage) instance).reopen(projectName, checkUpgrade);
		}
		return (ProjectStorage) instance;
	}

	/**
	 * Counts distinct update days across every project under the data folder, opening each
	 * project's database in turn, then subtracts 10 and floors the result at 0; it ends by
	 * rebuilding the shared storage for the project that was current on entry.
	 */
	public static synchronized int getUpdateDayCount() {
		// our own instance db, we don't want the singleton
		StorageManager storage = null;
		ArrayList projects;
		try {
			// we have to iterate thru all projects
			storage = StorageManager.open(Application.GetApplicationFolder() + File.separator + "data", null, true);
			projects = storage.getProjectNames();
		} catch (ConfigurationException e) {
			return 0;
		} finally {
			if (storage != null) {
				storage.close();
			}
		}
		// Remembered before the loop because the shared instance is recreated for this name at the
		// end.
		String projectName = currentProjectName;
		// A set of Integer days, so the same day found in several projects is counted once.
		final HashSet updateDays = new HashSet();
		for (int i = 0; projects != null && i < projects.size(); i++) {
			final String projectId = (String) projects.get(i);
			// open the preferences database for the current project

			Database database = null;

			// Shared mode opens the project on the database server; otherwise each project has its
			// own "project.db" file in the data folder.
			if (useSharedDatabase()) {
				database = ServerDatabases.open(projectId, true);
			} else {
				database = FileDatabases.open(projectId, "project.db", Application.GetApplicationFolder() + File.separator + "data" + File.separator);
			}

			// A project whose database can't be opened is logged and skipped; on a
			// ConfigurationException all pooled connections are released first.
			if (!database.isOpen()) {
				try {
					database.open(false);
				} catch (ConfigurationException e) {
					ConnectionManager.getInstance().releaseAll();
					AbstractApplication.log(Level.INFO, "Unable to initialize project preferences database to read update dates for project '" + projectId
							+ "': ", e);
					continue;
				} catch (Throwable e) {
					AbstractApplication.log(Level.INFO, "Unknown exception for project '" + projectId + "': ", e);
					continue;
				}
			}

			// extract the update dates
			DatabaseTasks.run(database, new ProjectTask() {

				// Runs on the project's own database, not the shared storage, and adds each day
				// row to updateDays.
				public void run() throws SQLite.Exception {
					ResultSet results = new ResultSet();
					// here: extract the update dates for each project
					try {
						// A failed read logs and ends this project's task; days gathered from
						// earlier projects remain.
						readInto(SchemaScripts.selectAllDays(), results);
					} catch (SQLite.Exception e) {
						AbstractApplication.log(Level.INFO, "Unable to read update dates for project '" + projectId + "'", e);
						return;
					}
					// convert each update to an integer and add to the hashset
					for (int row = 0; row < results.GetRowCount(); row++) {
						String[] rowValues = (String[]) results.GetRows().elementAt(row);

						try {
							// Rows whose day can't be parsed as an integer are skipped.
							Integer date = IntegerUtils.parse(rowValues[0]);
							// if the date is already there, we won't add/update it
							updateDays.add(date);
						} catch (NumberFormatException nfe) {
							// if we got corrupted data, we just ignore this
							continue;
						}
					}
				}

				public String getName() {
					return "UpdateDateReader";
				}
			});
			// close the database
			database.close();
			// Connections are released after every project, so only one project's database is held
			// at a time.
			ConnectionManager.getInstance().releaseAll();

			// Scanning stops once the count passes 55 distinct days: with 56 days, 56 - 10 = 46 >
			// 45 and the loop breaks, leaving later projects unread.
			if (updateDays.size()- 10 > 45) {
				break;
			}
		}

		// check if the Singleton was real before
		if (projectName != null) {
			// reopen again the Singleton after the use of it
			try {
				// Rebuilt without an upgrade check; a failure here is only logged.
				instance = new ProjectStorage(projectName, false);
			} catch (ConfigurationException e) {
				AbstractApplication.log(Level.INFO, "Unable to initialize project preferences database for project '" + projectName + "'", e);
			}

		}

		// For example 12 distinct days give 2, while 7 days give -3 and so 0.
		int updateCount = updateDays.size() - 10;
		return updateCount >= 0 ? updateCount : 0;
	}

	/**
	 * The base constructor opens the database; the competition cache starts out of sync so its
	 * first read queries the database.
	 */
	private ProjectStorage(String projectName, boolean checkUpgrade) throws ConfigurationException {
		super(projectName, checkUpgrade);
		competitions.SetInSync(false);
	}

	/**
	 * With a filter, loading pages and aliases also reloads domains, because loadDomainPages and
	 * loadDomainAliases each call loadDomains first; without one the same two loads run as a task
	 * that reports a refresh when any of the three caches is out of sync.
	 */
	public DomainsResultSet getDomains(ProgressFilter ft) {

		if (ft != null) {
			getDomainPages(ft);
			getDomainAliases(ft);
			return domains;
		} else {

			ProjectTask pr = new ProjectTask() {

				public boolean needsRefresh() {
					return !domainPages.IsInSync() || !domains.IsInSync() || !domainAliases.IsInSync();
				}

				public void run() throws SQLite.Exception {
					getDomainPages(this);
					getDomainAliases(this);
				}

				public String getName() {
					return "DomainReader";
				}
			};

			getQueries().readIfNeeded(pr);

			return domains;
		}
	}

	/**
	 * Out-of-sync sets are reset with ResetForAliasShowDomain before the fill; any SQL error is
	 * logged and yields null rather than a partial set.
	 */
	public static DomainsResultSet loadDomains(ProgressFilter ft, DomainsResultSet ds) {
		try {
			if (ds == null) {
				ds = new DomainsResultSet();
			}

			if (!ds.IsInSync()) {
				ds.ResetForAliasShowDomain();
			}

			ds = (DomainsResultSet) ft.fill(ds, SchemaScripts.selectDomains());

			return ds;
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Without a filter the task reports a refresh when either the page or the domain cache is out
	 * of sync, since pages are linked to domain objects.
	 */
	public DomainPageResultSet getDomainPages(ProgressFilter ft) {
		if (ft != null) {
			return loadDomainPages(ft, domainPages, domains);
		} else {
			ProjectTask pr = new ProjectTask() {

				public boolean needsRefresh() {
					return !domainPages.IsInSync() || !domains.IsInSync();
				}

				public void run() throws SQLite.Exception {
					ProjectStorage.loadDomainPages(this, domainPages, domains);
				}

				public String getName() {
					return "DomainPageReader";
				}
			};
			getQueries().readIfNeeded(pr);
			return domainPages;
		}
	}

	/**
	 * Loads domains first so each page can be linked to its DomainValue; pages are linked only
	 * when the page set was out of sync before the fill, and a SQL error returns null.
	 */
	public static DomainPageResultSet loadDomainPages(ProgressFilter ft, DomainPageResultSet dps, DomainsResultSet ds) {
		try {
			if (dps == null) {
				dps = new DomainPageResultSet();
			}

			if (ds == null) {
				ds = new DomainsResultSet();
			}

			loadDomains(ft, ds);

			// Captured before fill, since the fill is what brings the set back into sync.
			boolean inSync = dps.IsInSync();

			// The filled set returned by fill is what gets linked and returned, and it may be a
			// different object from dps.
			DomainPageResultSet loadedPages = (DomainPageResultSet) ft.fill(dps, SchemaScripts.selectDomainPages());

			if (!inSync) {
				Collection domainIDs = dps.GetKeys();

				if (domainIDs != null) {
					for (Iterator idIt = domainIDs.iterator(); idIt.hasNext();) {
						Object domainID = idIt.next();

						Collection pageIDs = dps.GetSecondaryKeys(domainID);
						if (pageIDs == null) {
							continue;
						}
						for (Iterator pageIDsIt = pageIDs.iterator(); pageIDsIt.hasNext();) {
							Object pageId = pageIDsIt.next();

							// Each page is linked through GetDomainForId, using the domain id
							// stored on the page itself.
							DomainPage dp = (DomainPage) loadedPages.GetValue(domainID, pageId);
							dp.SetDomain(ds.GetDomainForId(IntegerUtils.valueOf(dp.GetDomainId())));
						}
					}
				}
			}

			return loadedPages;
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Without a filter the alias task reports a refresh when either the domain or the alias cache
	 * is out of sync.
	 */
	public DoubleHashtableResultSet getDomainAliases(final ProgressFilter ft) {
		if (ft != null) {
			return loadDomainAliases(ft, domainAliases, domains);
		} else {
			ProjectTask pr = new ProjectTask() {

				public boolean needsRefresh() {
					return !domains.IsInSync() || !domainAliases.IsInSync();
				}

				public void run() throws SQLite.Exception {
					loadDomainAliases(this, domainAliases, domains);
				}

				public String getName() {
					return "DomainAliasesReader";
				}
			};
			getQueries().readIfNeeded(pr);
			return domainAliases;
		}
	}

	/**
	 * Attaches to each domain the aliases stored under its domain name, but only when the alias
	 * set was out of sync before the fill; SQL errors give null.
	 */
	public static DoubleHashtableResultSet loadDomainAliases(ProgressFilter ft, DoubleHashtableResultSet dhrs, DomainsResultSet ds) {
		try {
			if (dhrs == null) {
				dhrs = new DoubleHashtableResultSet(new int[] { 0, 1, 1, 1, 0 });
			}

			if (ds == null) {
				ds = new DomainsResultSet();
			}

			loadDomains(ft, ds);

			boolean inSync = dhrs.IsInSync();
			ft.fill(dhrs, SchemaScripts.selectDomainAliases());

			if (!inSync) {

				// Walks the reversed key view, which yields Integer domain ids.
				for (Iterator domainIDs = ds.GetKeysReversed().iterator(); domainIDs.hasNext();) {
					Integer domainID = (Integer) domainIDs.next();

					DomainValue dv = ds.GetDomainForId(domainID);
					dv.SetAliases(dhrs.GetValues(dv.GetDomain()));
				}
			}
			return dhrs;
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Unlike the other cached getters, the no-filter branch hands its task to getQueries().read
	 * instead of readIfNeeded.
	 */
	public HashtableResultSet getSearchEngines(ProgressFilter ft) {
		if (ft != null) {
			return loadSearchEngines(ft, searchEnginesCache, true, null);
		} else {
			ProjectTask pr = new ProjectTask() {

				public boolean needsRefresh() {
					return !searchEnginesCache.IsInSync();
				}

				public void run() throws SQLite.Exception {
					loadSearchEngines(this, searchEnginesCache, true, null);
				}

				public String getName() {
					return "SearchEngineReader";
				}
			};
			getQueries().read(pr);
			return searchEnginesCache;
		}
	}

	/**
	 * Builds a fresh, unshared set with selection off, so list-based included/excluded flags are
	 * not applied and the shared cache is left alone.
	 */
	public HashtableResultSet createSearchEngines() {

		final SearchEnginesCachedResultSet searchEngines = new SearchEnginesCachedResultSet();

		ProjectTask pr = new ProjectTask() {

			public void run() throws SQLite.Exception {
				loadSearchEngines(this, searchEngines, false, null);
			}

			public String getName() {
				return "SearchEngineReader";
			}
		};
		getQueries().read(pr);
		return searchEngines;
	}

	/**
	 * Refreshes engine rows without forcing a reload, then optionally files each engine from the
	 * search-engine lists under "1" or "0", and finally drops engines the registry no longer knows
	 * if the set had been out of sync.
	 */
	public static HashtableResultSet loadSearchEngines(ProgressFilter ft, HashtableResultSet hrs, boolean selection, ArrayList seutilsList) {

		try {
			if (hrs == null) {
				hrs = new SearchEnginesCachedResultSet();
			}

			boolean inSync = hrs.IsInSync();

			// Rows pass through SearchEnginesCachedResultSet.AddNewRow, which rejects rows with
			// null or non-numeric ids.
			SearchEnginesCachedResultSet semhash = (SearchEnginesCachedResultSet) ft.refresh(hrs,
					SchemaScripts.selectSearchEngines(), false);

			if (selection) {
				Hashtable selectedSELists = null;

				// A caller-supplied list of SearchEngineRecord objects takes the place of the
				// application's global lists.
				ArrayList seUtils = (seutilsList == null) ? Application.GetStorage().getSearchEngineLists() : seutilsList;
				selectedSELists = readSelectedSELists(ft);

				// The overlay runs only when there is at least one list and the project has at
				// least one stored list selection.
				if (seUtils.size() > 0 && selectedSELists.size() > 0) {

					for (Iterator seUtilsIt = seUtils.iterator(); seUtilsIt.hasNext();) {
						SearchEngineRecord seUtil = (SearchEngineRecord) seUtilsIt.next();
						// Lists with no stored selection for this project are skipped, and their
						// engines keep whatever state the database rows gave them.
						Boolean isSelectedList = (Boolean) selectedSELists.get(seUtil.getListId());
						if (isSelectedList == null)
							continue;
						// An engine counts as included only if the project selected the list, the
						// list record is selected and the engine isn't in the record's exclude
						// set; e.g. a selected list holding engines 3 and 7 with 7 excluded puts 3
						// under "1" and 7 under "0".
						boolean isSelected = isSelectedList.booleanValue() && seUtil.isSelected();

						IntHashSet seList = seUtil.getEngines();
						IntHashSet excludeList = seUtil.getExcludedEngines();

						int[] nextEngines = seList.getKeys();
						for (int i = 0; i < nextEngines.length; i++) {
							boolean included = (isSelected && !excludeList.contains(nextEngines[i]));
							semhash.PutKeyValue(included ? "1" : "0", Integer.toString(nextEngines[i]), Integer.toString(nextEngines[i]), true);
						}
					}
				}
			}

			// Only after a reload are unknown engines removed; a set that was already in sync is
			// left as it is.
			if (!inSync) {
				semhash.ClearMissingSEs();
			}

			return semhash;
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Writes engine, query, domain and settings changes in a single transaction, then stores
	 * preferences outside it, then marks the search-engine, query and domain caches out of sync.
	 */
	public void saveProjectChanges(final AbstractList newSes, final AbstractList deletedSes, final AbstractList newQueries, final AbstractList modifiedQueries,
			final AbstractList newDomains, final AbstractList projSetings, HashMap newPrefs) throws SQLite.Exception {

		// executeSql and getLastInsertId calls inside execute go to the adapter's own connection,
		// and getQueries().execute runs it.
		DatabaseAdapter da = new DatabaseAdapter() {

			public void execute() throws SQLite.Exception {
				// first the project specific settings
				// check the se's used in this project and add them to the table
				executeSql("begin; ");

				// add the se's we just selected for this project
				addSearchEngines(newSes, true, this);
				// remove se's that we unselected for the current project
				addSearchEngines(deletedSes, false, this);

				// New and modified queries go through the same insert path; addQueries skips any
				// whose name is already in the query cache.
				ArrayList qList = new ArrayList();
				qList.addAll(newQueries);
				qList.addAll(modifiedQueries);
				addQueries(qList, this);

				// add the new domains
				addDomains(newDomains, this);

				// add the settings to the database
				saveSettings(projSetings, this);

				executeSql("commit; ");
			}
		};

		// Preferences are written only after the project transaction has run.
		getQueries().execute(da);

		// save the prefs if any
		if (newPrefs != null && newPrefs.keySet().size() > 0) {

			// Each entry goes through setPreference, which skips values equal to the cached one;
			// flushPreferences then writes the batch.
			for (Iterator prefIt = newPrefs.entrySet().iterator(); prefIt.hasNext();) {

				Map.Entry entry = (Map.Entry) prefIt.next();
				setPreference((String) entry.getKey(), (String) entry.getValue());
			}

			flushPreferences();
		}

		// refresh the caches
		searchEnginesCache.SetInSync(false);
		// These flags are cleared after the writes, so the next getter reloads each cache from the
		// database instead of serving pre-save data.
		queries.SetInSync(false);
		// refresh the domains
		domainAliases.SetInSync(false);
		domainPages.SetInSync(false);
		domains.SetInSync(false);
	}

	/**
	 * Returned unexecuted; the caller decides when and where to run it.
	 */
	public DatabaseAdapter deleteTopSitesAdapter() {
		return new DatabaseAdapter() {
			public String getAdapterName() {
				return "DeleteTopSitesAdapter";
			}

			public void execute() throws SQLite.Exception {
				executeSql("begin; ");
				// empty out the tables
				executeSql(SchemaScripts.deleteAllTopSites());
				executeSql("commit; ");
			}
		};
	}

	/**
	 * Deletes the matched URLs and update dates for a day; when julianToday is the current date it
	 * also empties the updated-today table and resets the FullUpdateToday preference to "0".
	 */
	public DatabaseAdapter removeDaysAdapter(final int dayId, final int julianToday) {
		// Compared once when the adapter is built, so running it after midnight still uses the
		// date of creation.
		final boolean isToday = julianToday == new JulianDay(new Date()).GetJulianDay();
		return new DatabaseAdapter() {

			public String getAdapterName() {
				return "RemoveDaysAdapter";
			}

			public void execute() throws SQLite.Exception {
				executeSql("begin; ");
				// reset the matched urls for this day
				executeSql(SchemaScripts.deleteMatchedURLsForDays(dayId, julianToday));

				// remove the update dates for this day
				executeSql(SchemaScripts.deleteUpdateDates(dayId, julianToday));

				// delete the day and the updated flag for this day
				if (isToday) {
					executeSql(SchemaScripts.deleteUpdatedToday());
					executeSql(PreferenceScripts.setValue("FullUpdateToday", "0"));
				}

				// The all-days cache is flagged only after the commit, so a failed transaction
				// leaves the flag unchanged.
				executeSql("commit; ");

				// we must flush the allDays table
				allDays.SetInSync(false);
			}
		};
	}

	public DatabaseAdapter resetProjectAdapter() {

		// The all-days flag is cleared when the adapter is built, before it runs.
		allDays.SetInSync(false);
		return new UpdateAdapter() {

			public String getAdapterName() {
				return "ResetProjectAdapter";
			}

			public void execute() throws SQLite.Exception {
				executeSql("begin; ");
				// empty out the tables
				executeSql(SchemaScripts.deleteAllTopSites());
				executeSql(SchemaScripts.clearFoundURLs());
				executeSql(SchemaScripts.clearMatchedURLs());
				executeSql(SchemaScripts.clearSEKeywordURLs());
				executeSql(SchemaScripts.clearBestPositions());
				executeSql(SchemaScripts.clearCompetitions());
				executeSql(SchemaScripts.clearUpdateDates());
				executeSql(SchemaScripts.clearAllDays());
				executeSql(SchemaScripts.clearNotes());
				executeSql(SchemaScripts.clearDayKeyURLs());
				executeSql(SchemaScripts.clearTopSitesCounter());
				executeSql(SchemaScripts.clearReportData());

				executeSql("commit; ");
				// SQLite can't VACUUM inside a transaction, so it runs after the commit.
				executeSql("vacuum; ");
			}

		};

	}

	/**
	 * Applies a batch of domain changes in one transaction, then rebuilds matched URLs for every
	 * page that types 5, 6, 9 and 10 returned.
	 */
	public DatabaseAdapter domainsProjectAdapter(final ArrayList projectActions) {
		return new UpdateAdapter() {
			public String getAdapterName() {
				return "DomainsProjectAdapter";
			}

			public void execute() throws SQLite.Exception {

				// An empty or null list returns before "begin", so no transaction is opened.
				if (projectActions == null || projectActions.size() == 0) {
					return;
				}

				executeSql("begin; ");

				HashSet deletedMatches = new HashSet();
				// Sorts the caller's list in place by ascending type, so updates (-1) run before
				// deletions (2), which run before additions (5, 6) and alias changes (9, 10).
				Collections.sort(projectActions, new ProjectActionComparator());

				for (Iterator actions = projectActions.iterator(); actions.hasNext();) {

					DomainChange pAction = (DomainChange) actions.next();
					ArrayList actionResult = applyDomainAction(pAction, this);

					if (actionResult != null && actionResult.size() > 0) {
						// Only these types return pages whose URL matches must be recomputed; the
						// HashSet drops a page returned by more than one action.
						if (pAction.type == 5 || pAction.type == 6 || pAction.type == 9 || pAction.type == 10) {
							deletedMatches.addAll(actionResult);
						}
					}
				}

				executeSql("commit; ");
				// Caches are flagged before addMatchedURLs so its getDomainPages and
				// getDomainAliases calls reload the committed state.
				domainPages.SetInSync(false);
				// force update after changes
				domains.SetInSync(false);
				domainAliases.SetInSync(false);

				// addMatchedURLs opens its own transaction, which is why it runs after the commit
				// above.
				addMatchedURLs(deletedMatches, this);
			}
		};
	}

	/**
	 * Single-change form of domainsProjectAdapter; a null change does nothing.
	 */
	public DatabaseAdapter domainProjectAdapter(final DomainChange pAction) {
		return new UpdateAdapter() {
			public String getAdapterName() {
				return "DomainProjectAdapter";
			}

			public void execute() throws SQLite.Exception {

				if (pAction == null) {
					return;
				}

				executeSql("begin; ");

				Collection deletedMatches = applyDomainAction(pAction, this);
				executeSql("commit; ");
				// force update after changes
				domains.SetInSync(false);
				domainPages.SetInSync(false);
				domainAliases.SetInSync(false);

				// Pages returned by other action types are not rematched.
				if (pAction.type == 5 || pAction.type == 6 || pAction.type == 9 || pAction.type == 10) {
					addMatchedURLs(deletedMatches, this);
				}

			}
		};
	}

	/**
	 * Applies one search-engine change in its own transaction and flags the engine cache.
	 */
	public DatabaseAdapter searchEngineProjectAdapter(final DomainChange pAction) {
		return new UpdateAdapter() {
			public String getAdapterName() {
				return "SEProjectAdapter";
			}

			public void execute() throws SQLite.Exception {

				if (pAction == null) {
					return;
				}

				executeSql("begin; ");
				applySearchEngineAction(pAction, this);
				executeSql("commit; ");
				// force update after changes
				searchEnginesCache.SetInSync(false);
			}
		};
	}

	/**
	 * Applies one query change in its own transaction and flags the query cache.
	 */
	public DatabaseAdapter queryProjectAdapter(final DomainChange pAction) {
		return new UpdateAdapter() {
			public String getAdapterName() {
				return "QueryProjectAdapter";
			}

			public void execute() throws SQLite.Exception {
				if (pAction == null) {
					return;
				}
				executeSql("begin; ");
				applyQueryAction(pAction, this);
				executeSql("commit; ");
				// force update after changes
				queries.SetInSync(false);
			}
		};
	}

	/**
	 * Applies engine, query and domain changes in that order in one transaction, invalidates every
	 * cache, and then rebuilds matched URLs for the pages the domain changes returned, plus, when
	 * refreshDomainStructs is set, every domain's root page "/".
	 */
	public DatabaseAdapter projectDatabaseAdapter(final ArrayList pSearchActions, final ArrayList qActions, final ArrayList dActions,
			final boolean refreshDomainStructs) {
		return new UpdateAdapter() {
			public String getAdapterName() {
				return "ProjectDatabaseAdapter";
			}

			public void execute() throws SQLite.Exception {
				executeSql("begin; ");
				Collection deletedMatches = null;

				// first the search engines
				if (pSearchActions != null) {
					for (Iterator actions = pSearchActions.iterator(); actions.hasNext();) {
						DomainChange pAction = (DomainChange) actions.next();
						applySearchEngineAction(pAction, this);
					}
				}

				if (qActions != null) {
					for (Iterator actions = qActions.iterator(); actions.hasNext();) {
						DomainChange pAction = (DomainChange) actions.next();
						applyQueryAction(pAction, this);
					}
				}

				if (dActions != null) {
					// sort the project actions by their type before applying them

					Collections.sort(dActions, new ProjectActionComparator());

					// dActions has been sorted in place by type, as in domainsProjectAdapter.
					for (Iterator actions = dActions.iterator(); actions.hasNext();) {
						DomainChange pAction = (DomainChange) actions.next();
						ArrayList actionResult = applyDomainAction(pAction, this);
						// Here a null result is skipped but an empty one still creates the set,
						// which is harmless since it adds nothing.
						if (actionResult != null &&
								(pAction.type == 6 || pAction.type == 5 || pAction.type == 9 || pAction.type == 10)) {

							if (deletedMatches == null) {
								deletedMatches = new HashSet();
							}
							deletedMatches.addAll(actionResult);
						}
					}
				}

				// Everything up to here shares one transaction; if any statement throws, the cache
				// flags below stay as they were.
				executeSql("commit; ");

				searchEnginesCache.SetInSync(false);
				queries.SetInSync(false);

				// Base-class caches are dropped too, before the domain caches are flagged.
				invalidateProjectCaches();

				domainAliases.SetInSync(false);
				domainPages.SetInSync(false);

				domains.SetInSync(false);

				if (refreshDomainStructs) {
					// Reloads domains, pages and aliases through this adapter, because their flags
					// were just cleared.
					DomainsResultSet dms = getDomains(this);
					if (dms != null) {

						for (Iterator domainMatches = dms.GetKeys().iterator(); domainMatches.hasNext();) {
							String urlName = (String) domainMatches.next();

							DomainValue domain = (DomainValue) dms.GetValue(urlName);

							Integer id = IntegerUtils.valueOf(domain.GetId());

							Collection domainPageIds = getDomainPages(this).GetSecondaryKeys(id);
							if (domainPageIds == null) {
								continue;
							}

							for (Iterator pageIds = domainPageIds.iterator(); pageIds.hasNext();) {
								Integer pageId = (Integer) pageIds.next();

								DomainPage p = (DomainPage) getDomainPages(this).GetValue(id, pageId);

								// Root pages are added once each, so a page already returned by a
								// domain action is not added twice.
								if (p.GetPage().equals("/") && (deletedMatches == null || !deletedMatches.contains(p))) {
									if (deletedMatches == null) {
										deletedMatches = new HashSet();
									}
									deletedMatches.add(p);
								}
							}
						}
					}
				}

				// A null set, as when there were no domain changes and no refresh, makes
				// addMatchedURLs return at once.
				addMatchedURLs(deletedMatches, this);
			}
		};
	}

	/**
	 * Queued with executeLater; for each id in the list that the registry authorizes and that the
	 * engine cache holds under "1" or "0", the engine row is deleted, then the engine and
	 * competition caches are flagged.
	 */
	public void refreshKeywordResults(final ArrayList keyIds) {

		if (keyIds == null || keyIds.size() == 0)
			return;

		DatabaseAdapter de = new DatabaseAdapter() {

			public void execute() throws SQLite.Exception {

				// Passing the adapter as filter loads the engine cache synchronously on the
				// adapter's connection before the keys are read.
				getSearchEngines(this);

				if (searchEnginesCache == null) {
					return;
				}

				executeSql("begin; ");

				// Keys are read once, before the deletes, so rows removed in this loop don't
				// change the sets being checked.
				Collection seKeys1 = searchEnginesCache.GetSecondaryKeys("1");
				Collection seKeys0 = searchEnginesCache.GetSecondaryKeys("0");

				for (Iterator ids = keyIds.iterator(); ids.hasNext();) {

					Integer keyId = (Integer) ids.next();

					// Ids the registry doesn't authorize are left in place.
					if (SearchEngineRegistry.getInstance().isAuthorized(keyId)) {

						String key = keyId.toString();
						// first the search engines
						boolean inSEkey1 = false;
						if (seKeys1 != null) {
							inSEkey1 = seKeys1.contains(key);
						}
						boolean inSEkey0 = false;
						if (seKeys0 != null) {
							inSEkey0 = seKeys0.contains(key);
						}

						if (inSEkey0 || inSEkey1) {
							executeSql(SchemaScripts.deleteSearchEngine(keyId));
						}
					}
				}

				executeSql("commit; ");

				searchEnginesCache.SetInSync(false);
				competitions.SetInSync(false);
			}
		};
		getQueries().executeLater(de);
	}

	/**
	 * Checks "1" before "0", so an id present under both reads as included; e.g. id 12 under "0"
	 * only gives STATE_EXCLUDED, and an id under neither gives STATE_UNKNOWN.
	 */
	public static int getSearchEngineState(int nId, HashtableResultSet rs) {

		if (rs == null) {
			return STATE_EXCLUDED;
		}

		// Keys are stored as strings, so the int is turned into its decimal string before lookup.
		String key = String.valueOf(nId);
		Collection seKeys1 = rs.GetSecondaryKeys("1");
		if (seKeys1 != null) {
			if (seKeys1.contains(key)) {
				return STATE_INCLUDED;
			}
		}

		Collection seKeys0 = rs.GetSecondaryKeys("0");
		if (seKeys0 != null) {
			if (seKeys0.contains(key)) {
				return STATE_EXCLUDED;
			}
		}

		return STATE_UNKNOWN;
	}

	/**
	 * Reads the shared cache as it stands, without loading it first.
	 */
	public int getSearchEngineStateById(int nId) {

		return getSearchEngineState(nId, searchEnginesCache);
	}

	/**
	 * With a filter the shared field is replaced by the filled set; without one a task calls this
	 * method again with itself as filter, so both paths end in loadQueryResults.
	 */
	public QueryResultSet loadQueries(ProgressFilter ft) {

		if (ft != null) {
			try {
				queries = loadQueryResults(ft, queries);
				return queries;
			} catch (SQLite.Exception e) {
				AbstractApplication.log(Level.INFO, e.getMessage(), e);
				return null;
			}
		} else {
			ProjectTask pr = new ProjectTask() {

				public boolean needsRefresh() {
					return !queries.IsInSync();
				}

				public void run() throws SQLite.Exception {
					loadQueries(this);
				}

				public String getName() {
					return "QueryReader";
				}
			};
			getQueries().readIfNeeded(pr);
			return queries;
		}
	}

	/**
	 * Unlike the other load methods this one throws SQL errors to the caller.
	 */
	public static QueryResultSet loadQueryResults(ProgressFilter ft, QueryResultSet qrs) throws SQLite.Exception {
		if (qrs == null) {
			qrs = new QueryResultSet();
		}

		qrs = (QueryResultSet) ft.fill(qrs, SchemaScripts.selectQueries());
		return qrs;
	}

	/**
	 * Returns the queries stored under primary key 1, after loading through the given filter or a
	 * task.
	 */
	public Collection getQueryValues(ProgressFilter ft) {

		loadQueries(ft);
		return queries.GetValues(IntegerUtils.valueOf(1));
	}

	/**
	 * Looks up by name in the cache as it stands, without loading first.
	 */
	public Query getQueryByName(String name) {
		return (Query) queries.GetValueReversed(name);
	}

	/**
	 * A null set yields null instead of an exception.
	 */
	public static Query findQueryInSet(int queryID, QueryResultSet qrs) {
		if (qrs == null)
			return null;
		else {
			return (Query) qrs.GetValue(IntegerUtils.valueOf(1), IntegerUtils.valueOf(queryID));
		}
	}

	/**
	 * Uses the cache as it stands; callers needing fresh data call loadQueries first.
	 */
	public Query findQueryById(int queryID) {

		return (Query) queries.GetValue(IntegerUtils.valueOf(1), IntegerUtils.valueOf(queryID));
	}

	public Query getQuery(ProgressFilter ft, int queryID) {
		loadQueries(ft);
		return queries.GetQuery(queryID);
	}

	public Query getQuery(ProgressFilter ft, Integer queryID) {
		loadQueries(ft);
		return queries.GetQuery(queryID);
	}

	/**
	 * Returns -1 both for a null name and for a name not found after loading.
	 */
	public int getQueryIdByName(String query, ProgressFilter ft)
	{
		if (query == null) {
			return -1;
		}
		loadQueries(ft);
		Query q = (Query)queries.GetValueReversed(query);
		if (q == null) {
			return -1;
		}
		return q.GetID();
	}

	/**
	 * Loads through a task when the found-URL cache is out of sync.
	 */
	public FoundURLsResultSet getFoundURLs() {
		return loadFoundURLs(null);
	}

	/**
	 * The task replaces the foundUrls field with the result of its fill, so callers must re-read
	 * the field rather than keep an old reference.
	 */
	private ProjectTask getFoundURLsReader() {
		if (foundUrlsReader == null) {
			foundUrlsReader = new ProjectTask() {

				public boolean needsRefresh() {
					return !foundUrls.IsInSync();
				}

				public void run() throws SQLite.Exception {
					foundUrls = (FoundURLsResultSet) fill(foundUrls, SchemaScripts.selectFoundURLs());
				}

				public String getName() {
					return "FoundURLsResultSetReader";
				}
			};
		}
		return foundUrlsReader;
	}
	
	/**
	 * With a filter the fill runs directly and errors are only logged, so the field may be
	 * returned as it was before the call.
	 */
	public FoundURLsResultSet loadFoundURLs(ProgressFilter ft) {
		
		if (ft == null) {
			getQueries().readIfNeeded(getFoundURLsReader());
		}  else {
			try {
				foundUrls = (FoundURLsResultSet) ft.fill(foundUrls, SchemaScripts.selectFoundURLs());
			} catch (SQLite.Exception e) {
				AbstractApplication.log(Level.INFO, e.getMessage(), e);
			}
		}
		return foundUrls;
	}

	public HashtableResultSet loadURLsByList(ArrayList list, ProgressFilter ft) {
		try {

			// A new set on each call, mapping each URL to its id string.
			HashtableResultSet result = new HashtableResultSet(new int[] { 1, -1, 0 });
			// Returns null when the SELECT fails, and addTopSites then treats every URL as
			// unknown.
			return (HashtableResultSet) ft.refresh(result, SchemaScripts.selectURLsByName(list), false);
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, e.getMessage(), e);
			return null;
		}
	}

	public HashtableResultSet getTopSitesURLs(final ArrayList sequenceIDs, ProgressFilter ft) {
		try {
			// Maps each URL id to its URL; without a filter the read runs directly on the database
			// through DatabaseTasks rather than through getQueries().
			final HashtableResultSet result = new HashtableResultSet(new int[] { 0, -1, 1 });
			if (ft != null) {
				ft.refresh(result, SchemaScripts.selectURLsById(sequenceIDs), false);
			} else {
				ProjectTask pr = new ProjectTask() {
					public void run() throws SQLite.Exception {
						this.refresh(result, SchemaScripts.selectURLsById(sequenceIDs), false);
					}

					public String getName() {
						return "TopSitesURLsByID";
					}
				};
				// Runs synchronously, so the result is filled by the time it is returned.
				DatabaseTasks.run(getDatabase(), pr);
			}
			return result;
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, e.getMessage(), e);
			return null;
		}
	}

	public int addTopSites(int seID, int keyID, ArrayList list, int sequenceRoot, int insertCount, DatabaseAdapter da,
			SEKeywordURLResultSet sekurs) {
		// Without a counter the database assigns ids to new URLs.
		return addTopSites(seID, keyID, list, sequenceRoot, insertCount, da, sekurs, null);
	}

	/**
	 * Resolves or inserts each URL, queues one top-site row per list entry and, for at most
	 * insertCount entries, links an SE/keyword/URL pair and queues a detail row with its position;
	 * returns a count bumped once per entry and once more per inserted URL, e.g. 3 URLs with 1 new
	 * gives 4.
	 */
	public int addTopSites(int seID, int keyID, ArrayList list, int sequenceRoot, int insertCount, DatabaseAdapter da,
			SEKeywordURLResultSet sekurs, TopSitesCounter counter) {

		// An invalid engine, negative keyword, or null or empty list returns 0 before any SQL
		// runs.
		if (!SearchEngineRegistry.getInstance().isValid(seID) || keyID < 0 || list == null || list.size() == 0)
			return 0;

		// Position of the next detail row, which also caps the number of detail rows at
		// insertCount.
		int topSitesRows = 0;

		// check if we have to query the database for the URLs first
		HashtableResultSet urlResults = loadURLsByList(list, da);

		// The adapter is passed as the filter, so the URL lookup and the pair load use the
		// adapter's connection; the pair set is loaded only when the caller didn't pass one.
		if (sekurs == null) {
			sekurs = getSEKeywordURLs(seID, keyID, da);
		}

		// first we add the URLs we need, avoid duplicates! find the ones we have in the current
		// results set and pick them out
		int insertedURLs = 0;

		StringBuffer sekuBuffer = new StringBuffer();
		StringBuffer sekuIdUpdateBuffer = new StringBuffer();

		for (Iterator urls = list.iterator(); urls.hasNext();) {

			String thisUrl = (String) urls.next();
			int resultURLID = -1;

			String urlIdList = null;
			if (urlResults != null) {
				urlIdList = (String) urlResults.GetValue(thisUrl);
			}
			// An id string that doesn't parse leaves -1, so the URL is inserted as if unknown.
			if (urlIdList != null) {
				try {
					resultURLID = Integer.parseInt(urlIdList);
				} catch (NumberFormatException nfe) {
					// we got corrupted data, obviously. we got unknown URLs
				}
			} // otherwise the URL ID is invalid

			// nothing found matching the URL, we write it to the database and
			// retrieve the new ID
			if (resultURLID < 0) {
				try {

					// With a counter, ids are assigned by incrementing it and inserted explicitly;
					// without one the database assigns the id and getLastInsertId reads it back.
					if (counter != null) {
						counter.increment();
						resultURLID = counter.getCurrent();

						da.executeSql(SchemaScripts.insertURLWithId(thisUrl, resultURLID));

					} else {
						da.executeSql(SchemaScripts.insertURL(thisUrl));
						resultURLID = da.getLastInsertId();
					}
					insertedURLs++;

					// Caching the new id means a URL repeated later in the list is resolved here
					// instead of being inserted again.
					urlResults.PutKeyValue(thisUrl, Integer.toString(resultURLID));
				} catch (SQLite.Exception dbe) {
					AbstractApplication.log(Level.INFO, "Failed to add top sites in time ", dbe);
				}
			}

			// Queued for every entry of the list and run in one executeSql call after the loop.
			sekuBuffer.append(SchemaScripts.insertTopSite(seID, keyID, resultURLID) + "\n");
			insertedURLs++;

			// now fill in the search engine keyword URL IDs in our result set
			if (insertCount < 0 || topSitesRows >= insertCount)
				continue;

			// A negative insertCount skips this for every entry; otherwise only the first
			// insertCount entries reach here, e.g. insertCount 2 with 5 URLs gives detail
			// positions 0 and 1.
			int sekuID = addSEKeywordURL(seID, keyID, resultURLID, sekurs, da);
			// now we have to add the top sites data, but no need to check
			// the uniqueness of it
			sekuIdUpdateBuffer.append(SchemaScripts.insertTopSiteDetail(sekuID, sequenceRoot, topSitesRows++) + "\n");
		}

		// The two buffers are sent after the loop, the top-site rows with executeSql and the
		// detail rows with executeBatch; a failure is logged and the count is still returned.
		try {
			da.executeSql(sekuBuffer.toString());
			da.executeBatch(sekuIdUpdateBuffer.toString());
		} catch (SQLite.Exception dbe) {
			AbstractApplication.log(Level.INFO, "Failed to add top sites in time ", dbe);
		}

		return insertedURLs;
	}

	/**
	 * Detail rows are deleted only when SchemaScripts returns a statement for the given collection
	 * and sequence.
	 */
	public void removeTopSites(int seID, int keywordID, int sequenceID, DatabaseAdapter da, Collection topsites) {

		try {
			da.executeSql(SchemaScripts.deleteTopSites(seID, keywordID));
			String sekurQry = SchemaScripts.deleteTopSiteDetails(topsites, sequenceID);
			if (sekurQry != null) {
				da.executeBatch(sekurQry);
			}
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "Failed to delete top sites ", e);
		}
	}

	/**
	 * Returns -1 for a null set, a non-numeric id, or an id with no stored pair.
	 */
	public int getURLId(String sekuId, SEKeywordURLResultSet sekurs) {
		if (sekurs == null) {
			return -1;
		}
		Integer key = null;
		try {
			key = IntegerUtils.parse(sekuId);
		} catch (NumberFormatException nfe) {
			return -1;
		}
		SEKeywordURL sekuValue = (SEKeywordURL) sekurs.GetValue(key);

		if (sekuValue == null)
			return -1;
		else
			return sekuValue.mURLID;
	}

	/**
	 * Returns the id of a found URL, inserting it first if the cache doesn't hold it; an empty URL
	 * or a failed insert returns -1.
	 */
	protected int addFoundURL(String url, DatabaseAdapter da) {
		if (url == null || url.length() == 0) {
			return -1;
		}

		// check if we have read the list of URLs from the database already
		loadFoundURLs(da);
		// try to retrieve it from the list
		FoundURL keyword = (FoundURL) foundUrls.GetValue(url);
		// The cache is loaded just above, so a miss means the URL is not yet stored.
		if (keyword == null) {
			// we don't have the URL in the database, so we have to add it
			// and retrieve the new ID
			try {
				FoundURL newURL = new FoundURL(-1, url);

				// add the URL to the database, retrieve the ID

				if (da != null) {
					// With an adapter the insert runs on its connection; without one a task runs
					// it through getQueries().
					da.executeSql(SchemaScripts.insertFoundURL(url));
					newURL.SetID(da.getLastInsertId());
				} else {
					ProjectTask pr = new ProjectTask() {
						public void run() throws SQLite.Exception {

							executeSql(SchemaScripts.insertFoundURL(url));
							newURL.SetID(getLastInsertId());
						}

						public String getName() {
							return "FoundURLsResultSetWriter";
						}
					};
					getQueries().readIfNeeded(pr);
				}
				// get the inserted element and add it to our result set
				keyword = newURL;
				// Stored under both the URL and its Integer id, matching how the cache is read
				// elsewhere.
				foundUrls.PutKeyValue(url, keyword, IntegerUtils.valueOf(keyword.GetID()), keyword);

				// make sure we don't lose the added URLs
				foundUrls.SetInSync(true);
			} catch (SQLite.Exception dbe) {
				AbstractApplication.log(Level.INFO, " Failed to add URL ", dbe);
				return -1;
			}
		}

		// Returns the stored or newly assigned id.
		try {
			return keyword.GetID();
		} catch (NumberFormatException nfe) {
			return -1;
		}
	}

	/**
	 * Inserts one matched-URL row per page for the source URL; the catch is outside the loop, so
	 * the first failure skips the remaining pages.
	 */
	public void addMatchingURLs(int srcId, ArrayList destList, DatabaseAdapter adapter) {
		if (destList == null || destList.size() == 0 || srcId < 0) {
			return;
		}

		try {

			DomainPage dp;
			for (Iterator potMatches = destList.iterator(); potMatches.hasNext();) {
				dp = (DomainPage) potMatches.next();
				adapter.executeSql(SchemaScripts.insertMatchedURL(dp.GetId(), srcId));
				// Clearing on every row keeps getMatchedURLs from serving a set read before this
				// insert.
				clearMatchedURLCache();
			}

		} catch (SQLite.Exception sqle) {
			AbstractApplication.log(Level.INFO, "Failed to add matching URL ", sqle);
		}
	}

	/**
	 * Returns null for a negative id; SQL errors reach the caller.
	 */
	public ResultSet loadUpdateDates(int seKeyId, ProgressFilter ft) throws SQLite.Exception {
		if (seKeyId < 0) {
			return null;
		}

		String sqlLoadDB = SchemaScripts.selectUpdateDates(seKeyId);

		ResultSet rs = new ResultSet();
		ft.readInto(sqlLoadDB, rs);
		return rs;
	}

	public HashtableResultSet getMatchedURLsForPages(final Collection knownPages, final IntHashSet possibleMatches, ProgressFilter ft) {

		// without given pages, use all the project pages
		final Collection pageIDSet = (knownPages != null) ? knownPages : domainPages.GetDomainPageIDsForNames(null);

		// With no pages given, every page id in the domain-page cache is used, as the cache stands
		// without reloading; the result is keyed by the first column of each row.
		final HashtableResultSet result = new HashtableResultSet(new int[] { 0, -1, 1 });

		if (ft != null) {
			try {
				ft.readInto(SchemaScripts.selectMatchedURLsForPages(pageIDSet, possibleMatches), result);
			} catch (SQLite.Exception e) {
				AbstractApplication.log(Level.INFO, "Could not get the matching urls for the project pages.", e);
			}
		} else {
			ProjectTask pr = new ProjectTask() {
				public void run() throws SQLite.Exception {
					readInto(SchemaScripts.selectMatchedURLsForPages(pageIDSet, possibleMatches), result);
				}

				public String getName() {
					return "MatchedURLsForProjectURLs";
				}
			};
			DatabaseTasks.run(getDatabase(), pr);

		}

		return result;

	}

	public HashtableResultSet getMatchedURLsForIds(IntHashSet matchIds, ProgressFilter ft) {

		// Returned empty, not null, for a null or empty id set, so callers can iterate it without
		// a check.
		HashtableResultSet htrs = new HashtableResultSet(new int[] { 0, -1, 1 }, true, false);

		if (matchIds == null || matchIds.size() == 0) {
			// just return the empty matches table
			return htrs;
		}

		if (ft != null) {
			try {
				ft.readInto(SchemaScripts.selectProjectURLsForMatches(matchIds), htrs);
			} catch (SQLite.Exception sqlex) {
				AbstractApplication.log(Level.INFO, "Error reading data from the MatchedURLs table.", sqlex);
			}
		} else {
			ProjectTask pr = new ProjectTask() {
				public void run() throws SQLite.Exception {
					readInto(SchemaScripts.selectProjectURLsForMatches(matchIds), htrs);
				}

				public String getName() {
					return "ProjectURLsForMatchedURL";
				}
			};
			DatabaseTasks.run(getDatabase(), pr);
		}

		return htrs;
	}

	public IntResultSet getProjectURLsForMatched(final ArrayList matchIds, ProgressFilter ft) {
		// there is no point in querying the database if the ID list is empty
		if (matchIds == null || matchIds.size() == 0) {
			return null;
		}

		// Returns null, not an empty set, when the id list is empty or the read fails.
		try {
			final IntResultSet result = new IntResultSet(0, 1);

			if (ft != null) {
				ft.readInto(SchemaScripts.selectProjectURLsForMatchList(matchIds), result);
			} else {
				ProjectTask pr = new ProjectTask() {
					public void run() throws SQLite.Exception {
						readInto(SchemaScripts.selectProjectURLsForMatchList(matchIds), result);
					}

					public String getName() {
						return "ProjectURLsForMatchedURL";
					}
				};
				DatabaseTasks.run(getDatabase(), pr);
			}

			return result;
		} catch (SQLite.Exception sqlex) {
			AbstractApplication.log(Level.INFO, sqlex.getMessage(), sqlex);
			return null;
		}
	}

	public MatchedURLResultSet getMatchedURLs(final int seKeyId, ProgressFilter ft) {

		if (seKeyId < 0) {
			return null;
		}
		try {

			// A set already read for this id is reused until clearMatchedURLCache runs.
			MatchedURLResultSet cached = (MatchedURLResultSet) matchedUrlCache.get(seKeyId);
			if (cached != null) {
				return cached;
			}

			final MatchedURLResultSet result = new MatchedURLResultSet();

			if (ft != null) {
				ft.readInto(SchemaScripts.selectMatchedURLs(seKeyId), result);
			} else {
				ProjectTask pr = new ProjectTask() {
					public void run() throws SQLite.Exception {
						readInto(SchemaScripts.selectMatchedURLs(seKeyId), result);
					}

					public String getName() {
						return "ProjectURLsForMatchedURL";
					}
				};
				DatabaseTasks.run(getDatabase(), pr);
			}
			// cache the resultset
			matchedUrlCache.put(seKeyId, result);
			// Cached even when empty, so an id with no matches doesn't query again until the cache
			// is cleared.
			return result;
		} catch (SQLite.Exception sqlex) {
			AbstractApplication.log(Level.INFO, sqlex.getMessage(), sqlex);
			return null;
		}
	}

	/**
	 * Flags every cached set out of sync, empties the matched-URL cache and drops base-class
	 * caches; the sets keep their contents until the next getter reloads them.
	 */
	@Override
	public void refreshAll() throws ConfigurationException {
		// refresh the search engines
		if (searchEnginesCache != null) {
			searchEnginesCache.SetInSync(false);
		}

		if (queries != null) {
			queries.SetInSync(false);
		}

		if (foundUrls != null) {
			foundUrls.SetInSync(false);
		}

		if (allDays != null) {
			allDays.SetInSync(false);
		}

		clearMatchedURLCache();
		invalidateBaseCaches();

		// refresh the domain pages and aliases
		if (domainAliases != null) {
			domainAliases.SetInSync(false);
		}

		if (domainPages != null) {
			domainPages.SetInSync(false);
		}

		if (domains != null) {
			domains.SetInSync(false);
		}

	}

	/**
	 * skipCount is passed into the SQL; errors are logged and the empty set is returned.
	 */
	public ReversedSEKeywordURLResultSet getSEKeywordURLsByEngine(int seID, int skipCount, ProgressFilter ft) {
		ReversedSEKeywordURLResultSet result = new ReversedSEKeywordURLResultSet();
		try {
			String dbQuery = SchemaScripts.selectReversedSEKeywordURLs(seID, skipCount);
			result = (ReversedSEKeywordURLResultSet) ft.refresh(result, dbQuery, false);
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, e.getMessage(), e);
		}
		return result;
	}

	public ReversedSEKeywordURLResultSet getReversedSEKeywordURLs(ProgressFilter ft) {

		ReversedSEKeywordURLResultSet result = new ReversedSEKeywordURLResultSet();
		try {
			String dbQuery = SchemaScripts.selectAllReversedSEKeywordURLs();
			result = (ReversedSEKeywordURLResultSet) ft.refresh(result, dbQuery, false);
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, e.getMessage(), e);
		}
		return result;

	}

	/**
	 * Always returns a set, empty if the read failed.
	 */
	public SEKeywordURLResultSet getSEKeywordURLs(int seID, int keywordID, ProgressFilter ft) {
		SEKeywordURLResultSet result = new SEKeywordURLResultSet();
		try {
			if (ft != null) {
				ft.fill(result, SchemaScripts.selectSEKeywordURLs(seID, keywordID));
			} else {
				final int seId1 = seID;
				final int keywordId2 = keywordID;
				ProjectTask pr = new ProjectTask() {
					public void run() throws SQLite.Exception {
						fill(result, SchemaScripts.selectSEKeywordURLs(seId1, keywordId2));
					}

					public String getName() {
						return "TopSitesCombinedIDs";
					}
				};
				DatabaseTasks.run(getDatabase(), pr);
			}
			return result;
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Same as getSEKeywordURLs but for every engine and keyword.
	 */
	public SEKeywordURLResultSet getAllCombinedSEKeywordURLs(ProgressFilter ft) {

		SEKeywordURLResultSet result = new SEKeywordURLResultSet();
		try {
			if (ft != null) {
				ft.fill(result, SchemaScripts.selectAllSEKeywordURLs());
			} else {
				ProjectTask pr = new ProjectTask() {
					public void run() throws SQLite.Exception {
						fill(result, SchemaScripts.selectAllSEKeywordURLs());
					}

					public String getName() {
						return "AllTopSitesCombinedIDs";
					}
				};
				DatabaseTasks.run(getDatabase(), pr);
			}
			return result;
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, e.getMessage(), e);
		}
		return result;
	}
	
	/**
	 * Finds or creates the id of an engine/keyword/URL triple in a set keyed by the triple;
	 * returns -1 for invalid input or a failed insert.
	 */
	public int addSEKeywordURL(int seID, int keyID, int urlID, DatabaseAdapter da, ReversedSEKeywordURLResultSet sekurs) {
		// check if the key actually exists
		if (!SearchEngineRegistry.getInstance().isValid(seID) || keyID < 0 || urlID < 0 || sekurs == null)
			return -1;

		// Equality ignores mID, so this id-less key finds a stored triple.
		SEKeywordURL keyPair = new SEKeywordURL(seID, keyID, urlID);
		Integer sekuIdValue = (Integer) sekurs.GetValue(keyPair);

		if (sekuIdValue == null) {
			// if not, we add it and the cache
			try {
				da.executeSql(SchemaScripts.insertSEKeywordURLPair(seID, keyID, urlID));
				int sekuId = da.getLastInsertId();
				// The new pair is cached and the set marked in sync, so a later reload check
				// doesn't discard it.
				sekurs.PutKeyValue(keyPair, IntegerUtils.valueOf(sekuId));
				sekurs.SetInSync(true);
				return sekuId;

			} catch (SQLite.Exception e) {
				AbstractApplication.log(Level.INFO, "Failed to get search engine kywords IDs ", e);
			}

		} else {
			return sekuIdValue.intValue();
		}
		return -1;
	}
	

	/**
	 * Same as the overload above, but for a set keyed by id with a reverse index by triple; a new
	 * row is stored both ways.
	 */
	public int addSEKeywordURL(int seID, int keyID, int urlID, SEKeywordURLResultSet sekurs, DatabaseAdapter da) {
		// check if the key actually exists
		if (!SearchEngineRegistry.getInstance().isValid(seID) || keyID < 0 || urlID < 0 || sekurs == null)
			return -1;

		SEKeywordURL keyPair = new SEKeywordURL(seID, keyID, urlID);
		Integer sekuIdValue = (Integer) sekurs.GetValueReversed(keyPair);

		if (sekuIdValue == null) {
			// if not, we add it and the cache
			try {
				da.executeSql(SchemaScripts.insertSEKeywordURL(seID, keyID, urlID));
				int sekuId = da.getLastInsertId();
				Integer sekuIdKey = IntegerUtils.valueOf(sekuId);
				// Built with its id so the forward entry carries the full record.
				SEKeywordURL sekuPair = new SEKeywordURL(sekuIdKey.intValue(), seID, keyID, urlID);
				sekurs.PutKeyValue(sekuIdKey, sekuPair, sekuPair, sekuIdKey);
				sekurs.SetInSync(true);
				return sekuId;

			} catch (SQLite.Exception e) {
				AbstractApplication.log(Level.INFO, "Failed to get search engine kywords IDs ", e);
			}

		} else {
			return sekuIdValue.intValue();
		}
		return -1;
	}

	public void addUpdatedTodayKey(int seid, int keyid, DatabaseAdapter da) {

		try {
			da.executeSql(SchemaScripts.insertUpdatedToday(seid, keyid));
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "Faile to add serach angine and keyword updated today ", e);
		}

	}

	/**
	 * Package-private; the local reader class runs synchronously on the database, so the set is
	 * filled on return.
	 */
	HashtableResultSet getSEKeywordUpdatedToday() {
		final HashtableResultSet result = new HashtableResultSet(new int[] { 0, 1, 1 });

		final class SEKeywordUpdatedTodayReader extends ProjectTask {

			public void run() throws SQLite.Exception {
				readInto(SchemaScripts.selectUpdatedToday(), result);
			}

			public String getName() {
				return "SEKeywordUpdatedTodayReader";
			}
		}
		;

		ProjectTask pr = new SEKeywordUpdatedTodayReader();

		DatabaseTasks.run(getDatabase(), pr);
		return result;
	}

	/**
	 * Only queues the adapter with addAdapter; the delete runs whenever the base class executes
	 * queued adapters.
	 */
	public void clearUpdateToday() {

		addAdapter(new DatabaseAdapter() {
			public String getAdapterName() {
				return "EmptyUpdateTodayAdapter";
			}

			public void execute() throws SQLite.Exception {
				try {
					executeSql(SchemaScripts.deleteUpdatedToday());
				} catch (SQLite.Exception e) {
					AbstractApplication.log(Level.INFO, "failed to clean up updated today info ", e);
				}
			}
		});
	}

	/**
	 * withDelete is passed into the SQL builder; failures are logged, not thrown.
	 */
	public void addUpdateDates(int did, int seid, int keyid, boolean withDelete, DatabaseAdapter da) {

		try {
			da.executeSql(SchemaScripts.replaceUpdateDates(did, seid, keyid, withDelete));
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "Failed to update dates ", e);
		}
	}

	public void addDates(int did, int seid, int keyid, boolean inserting, DatabaseAdapter da) {

		try {
			da.executeSql(SchemaScripts.insertUpdateDates(did, seid, keyid, inserting));
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "Failed to add dates ", e);
		}
	}

	/**
	 * Each date row becomes a DateEntry whose second argument is "0"; errors are logged and the
	 * dates read so far are returned.
	 */
	public Vector getTopSitesDates(final int seid, final int keyid, ProgressFilter ft) {
		final Vector dates = new Vector();
		try {

			if (ft != null) {
				loadTopSitesDates(seid, keyid, dates, ft);
			} else {
				ProjectTask pr = new ProjectTask() {
					public void run() throws SQLite.Exception {
						loadTopSitesDates(seid, keyid, dates, this);
					}

					public String getName() {
						return "TopSitesDatesReader";
					}
				};
				DatabaseTasks.run(getDatabase(), pr);
			}
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, e.getMessage(), e);
		}

		return dates;
	}

	/**
	 * A null or empty query from SchemaScripts leaves the list unchanged.
	 */
	private void loadTopSitesDates(int seid, int keyid, Vector dates, ProgressFilter ft) throws SQLite.Exception {
		String datesQuery = SchemaScripts.selectTopSitesDates(seid, keyid);
		if (datesQuery != null && datesQuery.length() > 0) {
			ResultSet dateResults = new ResultSet();
			ft.readInto(datesQuery, dateResults);

			// extract the date info from the resultset
			for (int row = 0; row < dateResults.GetRowCount(); row++) {
				String[] rowValues = (String[]) dateResults.GetRows().get(row);
				dates.add(new DateEntry(rowValues[0], "0"));
			}
		}
	}

	/**
	 * ft must not be null, since this form has no task fallback; errors are logged and the list so
	 * far returned.
	 */
	public Vector getTopSitesDatesList(int seid, int keyid, final ProgressFilter ft) {
		Vector datesList = null;
		try {
			datesList = new Vector();

			ResultSet dateResults = new ResultSet();
			String datesListQuery = SchemaScripts.selectTopSitesDatesList(seid, keyid);
			if (datesListQuery != null && datesListQuery.length() > 0) {
				ft.readInto(datesListQuery, dateResults);

				// extract the date info from the resultset
				for (int row = 0; row < dateResults.GetRowCount(); row++) {
					String[] rowValues = (String[]) dateResults.GetRows().get(row);
					datesList.add(new DateEntry(rowValues[0], "0"));
				}
			}
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, e.getMessage(), e);
		}

		return datesList;

	}

	/**
	 * Works on any database and returns a new set, leaving the shared allDays cache untouched.
	 */
	public static HashtableResultSet getAllDays(Database database) {

		// read all the update days
		final class AllDaysReader extends ProjectTask {

			private HashtableResultSet days = new HashtableResultSet(new int[] { 0, -1, 0 });

			public HashtableResultSet getDays() {
				return days;
			}

			public void run() throws SQLite.Exception {
				readInto(SchemaScripts.selectAllDays(), days);
			}

			public String getName() {
				return "AllDays";
			}
		}
		final AllDaysReader allDaysReader = new AllDaysReader();
		DatabaseTasks.run(database, allDaysReader);
		return allDaysReader.getDays();

	}

	/**
	 * Returns the days that have top-sites data as Integers; rows that don't parse are skipped.
	 */
	public Vector getTopSitesDays() {

		// read the days that have top sites data
		final class TopSitesDaysReader extends ProjectTask {

			private ResultSet days = new ResultSet();

			public ResultSet getDays() {
				return days;
			}

			public void run() throws SQLite.Exception {
				readInto(SchemaScripts.selectTopSitesDays(), days);
			}

			public String getName() {
				return "AllDays";
			}
		}
		final TopSitesDaysReader allTopSitesDays = new TopSitesDaysReader();
		DatabaseTasks.run(getDatabase(), allTopSitesDays);

		final Vector result = new Vector();

		Vector rows = allTopSitesDays.getDays().GetRows();
		Object element = null;
		if (rows != null) {
			Iterator restDays = rows.iterator();
			while (restDays.hasNext()) {
				element = restDays.next();
				try {
					result.add(IntegerUtils.parse(((String[]) element)[0]));
				} catch (NumberFormatException nfe) {
					continue;
				}
			}
		}
		return result;
	}

	/**
	 * Reloads through a task when allDays is out of sync.
	 */
	public HashtableResultSet getAllDaysCache() {

		ProjectTask pr = new ProjectTask() {

			public boolean needsRefresh() {
				return !allDays.IsInSync();
			}

			public void run() throws SQLite.Exception {
				loadAllDays(this);
			}

			public String getName() {
				return "AllDays";
			}
		};
		getQueries().readIfNeeded(pr);
		return allDays;
	}

	/**
	 * On success the field is replaced by the refreshed set; on failure it is left as it was and
	 * null is returned.
	 */
	public HashtableResultSet loadAllDays(ProgressFilter ft) {
		try {
			allDays = (HashtableResultSet) ft.refresh(allDays, SchemaScripts.selectAllDays(), false);

			return allDays;
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Loads the days, adds this one to the cache and inserts it into the database when PutKeyValue
	 * returns true, then marks the cache in sync so the added day is kept.
	 */
	public void addDay(int dId, ProgressFilter ft) {
		try {
			loadAllDays(ft);

			String daykey = Integer.toString(dId);

			if (allDays.PutKeyValue(daykey, daykey)) {

				String sqlInsert = SchemaScripts.insertDay(dId);
				ft.executeSql(sqlInsert);
			}
			// Runs whether or not a row was inserted.
			allDays.SetInSync(true);
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "Failed to add day to all days info ", e);
		}
	}

	/**
	 * Returns null instead of an adapter when there are no notes; callers must check.
	 */
	public DatabaseAdapter updateNotesAdapter(final AbstractList notes) {

		if (notes == null || notes.size() == 0) {
			return null;
		}

		return new DatabaseAdapter() {

			public String getAdapterName() {
				return "UpdateNotesAdapter";
			}

			public void execute() throws SQLite.Exception {
				executeSql("begin; ");
				for (Iterator noteIterator = notes.iterator(); noteIterator.hasNext();) {
					NoteRecord note = (NoteRecord) noteIterator.next();
					// State -1 deletes, 0 inserts and 1 updates; notes in any other state are
					// ignored.
					switch (note.getState()) {
						case -1 :
							executeSql(SchemaScripts.deleteNote(note));
							break;
						case 0 :
							executeSql(SchemaScripts.insertNote(note));
							break;
						case 1 :
							executeSql(SchemaScripts.updateNote(note));
							break;
					}
				}
				executeSql("commit; ");
			}
		};
	}

	public void loadBestPositions(BestPosResultSet bestpos, int seid, int qryid, ProgressFilter ft) {
		loadBestPositions(bestpos, seid, qryid, null, ft);
	}

	/**
	 * Without a filter the read runs synchronously through a task on the database.
	 */
	public void loadBestPositions(final BestPosResultSet bestpos, final int seid, final int qryid, final Collection urlSet, ProgressFilter ft) {
		try {
			if (ft != null) {
				String bpQuery = SchemaScripts.selectBestPositions(seid, qryid, urlSet);
				ft.readInto(bpQuery, bestpos);
			} else {
				ProjectTask pr = new ProjectTask() {
					public void run() throws SQLite.Exception {

						String bpQuery = SchemaScripts.selectBestPositions(seid, qryid, urlSet);

						readInto(bpQuery, bestpos);
					}

					public String getName() {
						return "GetBestPositionData";
					}
				};
				DatabaseTasks.run(getDatabase(), pr);
			}

		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, " Faile dto retrieva best position data ", e);
		}

	}

	/**
	 * Reads best positions for many ids in chunks and merges each chunk into bestpos.
	 */
	public void loadBestPositions(BestPosResultSet bestpos, int[] orIdList, ProgressFilter ft) {

		if (orIdList == null || orIdList.length == 0) {
			return;
		}

		final ResultSet rs = new ResultSet();
		try {
			String bpQuery = null;

			// read the data in chunks of ids into a resultset and then import it
			// into the best position resultset

			final int QUERY_LIMIT = 1000;
			// Compared before incrementing, so a chunk is sent after its 1002nd id; e.g. 2500 ids
			// are read as 1002, 1002 and 496.
			int partCnt = 0;
			StringBuffer idBuffer = new StringBuffer();

			// Ids are appended as decimal text, comma-separated within one chunk.
			for (int curId = 0; curId < orIdList.length; curId++) {
				idBuffer.append(Integer.toString(orIdList[curId]));
				// When this fires, the id just appended closes the chunk and no comma follows it.
				if (partCnt++ > QUERY_LIMIT) {
					bpQuery = SchemaScripts.selectBestPositionsForIds(idBuffer.toString());
					if (ft != null) {
						ft.readInto(bpQuery, rs);
					} else {
						final String myBpQuery = bpQuery;
						ProjectTask pr = new ProjectTask() {
							public void run() throws SQLite.Exception {
								readInto(myBpQuery, rs);
							}

							public String getName() {
								return "GetBestPositionData";
							}
						};
						DatabaseTasks.run(getDatabase(), pr);
					}

					// import from there into the best pos resultset
					rs.PopulateResultSet(bestpos);
					// Clearing rs after copying keeps rows from one chunk from being copied again
					// with the next.
					rs.CleanupAll();
					idBuffer = new StringBuffer();
					partCnt = 0;
				} else if (curId < orIdList.length - 1) {
					// No comma after the very last id, so the final chunk ends cleanly.
					idBuffer.append(",");
				}
			}

			// read the last segment
			if (idBuffer.length() > 0) {
				// When the last id exactly filled a chunk the buffer is empty here and this step
				// is skipped.
				bpQuery = SchemaScripts.selectBestPositionsForIds(idBuffer.toString());

				if (ft != null) {
					ft.readInto(bpQuery, rs);
				} else {
					final String myBpQuery = bpQuery;
					ProjectTask pr = new ProjectTask() {
						public void run() throws SQLite.Exception {
							readInto(myBpQuery, rs);
						}

						public String getName() {
							return "GetBestPositionData";
						}
					};
					DatabaseTasks.run(getDatabase(), pr);
				}

				// import from there into the best pos resultset
				rs.PopulateResultSet(bestpos);
				rs.CleanupAll();
			}
		} catch (SQLite.Exception ex) {
			AbstractApplication.log(Level.INFO, " Faile dto retrieva best position data ", ex);
		}
	}

	/**
	 * A null url collection is passed through to SchemaScripts, which builds the delete for all
	 * URLs of the pair.
	 */
	public void removeBestPositions(int seId, int queryId, Collection urlIds, DatabaseAdapter da) {

		try {
			da.executeSql(SchemaScripts.deleteBestPositions(seId, queryId, urlIds));
		} catch (SQLite.Exception sqxe) {
			AbstractApplication.log(Level.INFO, "Failed to remove best position data ", sqxe);
		}
	}

	public void removeBestPositions(int seId, int queryId, DatabaseAdapter da) {
		removeBestPositions(seId, queryId, null, da);
	}

	/**
	 * A null or blank name throws; the name is trimmed, and a value equal to the cached one is not
	 * stored again.
	 */
	@Override
	public void setPreference(String name, String value) {

		if (name == null || (name = name.trim()).length() == 0) {
			throw new IllegalArgumentException("key can't be null or empty");
		} else {
			// don't log if store hasn't change
			// first check it in the cache
			if (value.equals(getPreference(name))) {
				return;
			}
			// value must not be null, since it is compared with equals above.
			storePreference(name, value);
			return;
		}
	}

	/**
	 * Inserts engines not already in the cache with the given included flag; ids the registry
	 * rejects are skipped.
	 */
	void addSearchEngines(AbstractList sesForAdding, boolean addat, DatabaseAdapter da) throws SQLite.Exception {

		if (sesForAdding == null || sesForAdding.size() == 0) {
			return;
		}

		// well, make sure we are connected
		getSearchEngines(da);

		if (searchEnginesCache == null) {
			// we don't have any data
			return;
		}

		// The cache is loaded through the adapter just above, so the check sees current rows.
		for (Iterator insertSes = sesForAdding.iterator(); insertSes.hasNext();) {
			Integer seID = (Integer) insertSes.next();
			int seIDInt = seID.intValue();
			if (!SearchEngineRegistry.getInstance().isValid(seIDInt)) {
				// ignore this one !
				continue;
			}
			if (!searchEnginesCache.ContainsPrimaryKey(seID)) {
				da.executeSql(SchemaScripts.insertSearchEngine(addat, seIDInt));
			}
		}
	}

	/**
	 * Inserts queries whose name the loaded query cache doesn't hold; the cache isn't updated
	 * here.
	 */
	void addQueries(AbstractList qForAdding, DatabaseAdapter da) throws SQLite.Exception {
		// check if there is anything to do here
		if (qForAdding == null || qForAdding.size() == 0) {
			return;
		}

		// first load the queries
		loadQueries(da);

		if (queries == null) {
			return;
		}

		// insert only the ones that don't exist, determine according to the
		// query name
		for (Iterator forAdd = qForAdding.iterator(); forAdd.hasNext();) {
			// Matching is by name, not id, so a renamed query is inserted as new.
			Query q = (Query) forAdd.next();
			// check if the query we are trying to insert into the database already exists

			if (queries.ContainsReversedKey(q.GetName())) {
				continue;
			} else {
				// and perform writing the keyword/category info into the database
				da.executeSql(SchemaScripts.insertQuery(q));
			}
		}
	}

	/**
	 * Inserts domains whose name isn't cached, together with their aliases and pages, and flags
	 * the domain caches if anything was inserted.
	 */
	void addDomains(AbstractList domainsForAdding, DatabaseAdapter da) throws SQLite.Exception {

		if (domainsForAdding == null || domainsForAdding.size() == 0) {
			return;
		}

		// Loads domains through the adapter so existing names can be skipped.
		getDomains(da);

		boolean dataAdded = false;
		for (Iterator forImport = domainsForAdding.iterator(); forImport.hasNext();) {
			DomainValue dv = (DomainValue) forImport.next();

			if (domains.ContainsPrimaryKey(dv.GetDomain())) {
				continue;
			}

			if (!dataAdded) {
				dataAdded = true;
			}

			da.executeSql(SchemaScripts.insertDomain(dv));
			// The new id is set on the DomainValue before its aliases and pages are written, since
			// both refer to it.
			int domainId = da.getLastInsertId();
			dv.SetId(domainId);

			if (dv.GetAliases() != null && dv.GetAliases().size() > 0) {
				for (Iterator aliasIt = dv.GetAliases().iterator(); aliasIt.hasNext();) {
					String alias = (String) aliasIt.next();
					da.executeSql(SchemaScripts.insertDomainAlias(domainId, alias));
				}
			}

			if (dv.GetPages() != null && dv.GetPages().size() > 0) {
				// add the pages
				for (Iterator pages = dv.GetPages().iterator(); pages.hasNext();) {
					DomainPage dp = (DomainPage) pages.next();
					dp.SetDomain(dv);
					da.executeSql(SchemaScripts.insertDomainPage(dp));
				}
			}
		}

		// Each getter call reloads through the adapter before its flag is cleared, so the next
		// read loads again.
		if (dataAdded) {
			getDomains(da).SetInSync(false);
			getDomainPages(da).SetInSync(false);
			getDomainAliases(da).SetInSync(false);
		}
	}

	/**
	 * Recomputes matched URLs for each given page: deletes its old matches, tests every found URL
	 * against the page's domain, aliases, settings and path, and inserts a row per match, all in
	 * its own transaction.
	 */
	private void addMatchedURLs(Collection addedPages, DatabaseAdapter da) throws SQLite.Exception {

		if (addedPages == null || addedPages.size() == 0) {
			return;
		}

		// Pages and found URLs are loaded first because the matching below reads both caches.
		getDomainPages(da);
		// load the found URLs
		loadFoundURLs(da);

		// clear the cache and reload when we need it
		clearMatchedURLCache();

		// Callers commit their own transaction before calling this, so this begin is not nested.
		da.executeSql("begin; ");

		for (Iterator pageForUpdate = addedPages.iterator(); pageForUpdate.hasNext();) {
			DomainPage pageForMatch = (DomainPage) pageForUpdate.next();
			// first remove what we have
			da.executeSql(SchemaScripts.deleteMatchedURLsForPage(pageForMatch.GetId()));

			// Every found URL is tested for every page, so work grows as pages times found URLs.
			for (Iterator urls = foundUrls.GetKeys().iterator(); urls.hasNext();) {
				String url = (String) urls.next();

				// first check the url against the pages queries, as well as the aliases
				boolean matchesPages = UrlUtils.matchesPage(pageForMatch.GetDomainName(),
						getDomainAliases(da), getSettings(), pageForMatch.GetPage(), url);
				// URLs that don't match the page are not recorded.
				if (!matchesPages) {
					continue;
				}

				FoundURL urlRecord = (FoundURL) foundUrls.GetValue(url);
				if (urlRecord == null) {
					continue;
				}

				int urlID = urlRecord.GetID();
				da.executeSql(SchemaScripts.insertMatchedURL(pageForMatch.GetId(), urlID));
			}
		}
		// finish all additions
		da.executeSql("commit; ");
	}

	/**
	 * Runs one domain change by its type and returns the pages whose matches must be rebuilt, or
	 * null for types that return none.
	 */
	protected ArrayList applyDomainAction(DomainChange pAction, DatabaseAdapter da) throws SQLite.Exception {

		ArrayList returnVal = null;

		switch (pAction.type) {

		// Type -1 updates the domain row.
		case -1 :

			da.executeSql(SchemaScripts.updateDomain((DomainValue) pAction.data));
			break;

		// Type 2 deletes the domain; no pages are returned.
		case 2 :
			da.executeSql(SchemaScripts.deleteDomain((DomainValue) pAction.data));
			break;

		// Type 5 inserts a domain, then its aliases and pages, giving each page the id just
		// assigned and returning the pages.
		case 5 : {

			da.executeSql(SchemaScripts.insertDomain((DomainValue) pAction.data));

			int domainId = da.getLastInsertId();
			DomainValue dv = (DomainValue) pAction.data;
			dv.SetId(domainId);
			// now we add the aliases
			if (dv.GetAliases() != null && dv.GetAliases().size() > 0) {
				for (Iterator aliasIt = dv.GetAliases().iterator(); aliasIt.hasNext();) {
					String alias = (String) aliasIt.next();
					da.executeSql(SchemaScripts.insertDomainAlias(domainId, alias));
				}
			}

			// now we add the pages
			if (dv.GetPages() != null && dv.GetPages().size() > 0) {
				returnVal = new ArrayList();
				// add the pages
				for (Iterator pages = dv.GetPages().iterator(); pages.hasNext();) {
					DomainPage dp = (DomainPage) pages.next();
					dp.SetDomain(dv);
					da.executeSql(SchemaScripts.insertDomainPage(dp));
					// The page id is read back right after its insert, before the next statement
					// changes the last insert id.
					dp.SetId(da.getLastInsertId());
					returnVal.add(dp);
				}
			}
			break;
		}

		// Type 6 adds pages to an existing domain and returns them with their new ids.
		case 6 : {
			// the added pages are returned so their matched URLs can be updated
			returnVal = new ArrayList();
			int targetDomainId = pAction.id;
			for (Iterator pages = ((ArrayList) pAction.data).iterator(); pages.hasNext();) {
				DomainPage dp = (DomainPage) pages.next();
				// this is needed to add the matched url for this page
				returnVal.add(dp);
				da.executeSql(SchemaScripts.insertDomainPage(dp));
				dp.SetId(da.getLastInsertId());
			}
			break;
		}

		// Type 7 deletes the listed pages by id.
		case 7 : {

			int domainId = pAction.id;
			DomainValue domain = (DomainValue) ((DomainValue) getDomains(da).GetValueReversed(IntegerUtils.valueOf(domainId)));

			for (Iterator pages = ((ArrayList) pAction.data).iterator(); pages.hasNext();) {
				DomainPage dp = (DomainPage) pages.next();
				da.executeSql(SchemaScripts.deleteDomainPage(dp.GetId()));
			}

			break;
		}

		// Type 8 re-links each page to the domain with id pAction.id before updating its row.
		case 8 : {

			int domainId = pAction.id;
			DomainValue domain = (DomainValue) getDomains(da).GetDomainForId(IntegerUtils.valueOf(domainId));

			for (Iterator pages = ((ArrayList) pAction.data).iterator(); pages.hasNext();) {
				DomainPage dp = (DomainPage) pages.next();
				dp.SetDomain(domain);
				da.executeSql(SchemaScripts.updateDomainPage(dp));
			}
			break;
		}

		// Type 9 adds aliases and returns every page of the domain, since new aliases can change
		// which URLs match.
		case 9 : {

			int domainId = pAction.id;
			Integer key = IntegerUtils.valueOf(domainId);

			for (Iterator aliases = ((ArrayList) pAction.data).iterator(); aliases.hasNext();) {
				String alias = (String) aliases.next();
				da.executeSql(SchemaScripts.insertDomainAlias(domainId, alias));
			}

			DomainValue value = (DomainValue) getDomains(da).GetDomainForId(key);

			// Read from the page cache through the adapter; a domain with no pages returns an
			// empty list.
			Collection domainPageIds = getDomainPages(da).GetSecondaryKeys(key);
			returnVal = new ArrayList();
			if (domainPageIds == null) {
				break;
			}

			for (Iterator pageIds = domainPageIds.iterator(); pageIds.hasNext();) {
				Integer pagekey = (Integer) pageIds.next();

				DomainPage p = (DomainPage) getDomainPages(da).GetValue(key, pagekey);
				returnVal.add(p);
			}
			break;
		}

		// Type 10 deletes aliases and, like type 9, returns all of the domain's pages for
		// rematching.
		case 10 : {

			int domainId = pAction.id;
			Integer key = IntegerUtils.valueOf(domainId);

			for (Iterator aliases = ((ArrayList) pAction.data).iterator(); aliases.hasNext();) {
				String alias = (String) aliases.next();
				da.executeSql(SchemaScripts.deleteDomainAlias(domainId, alias));
			}

			DomainValue value = (DomainValue) getDomains(da).GetDomainForId(key);

			Collection domainPageIds = getDomainPages(da).GetSecondaryKeys(key);
			returnVal = new ArrayList();
			if (domainPageIds == null) {
				break;
			}

			for (Iterator pageIds = domainPageIds.iterator(); pageIds.hasNext();) {
				Integer pagekey = (Integer) pageIds.next();

				DomainPage p = (DomainPage) getDomainPages(da).GetValue(key, pagekey);
				returnVal.add(p);
			}
			break;
		}

		}
		return returnVal;
	}

	/**
	 * Types 0 and 1 set the included flag, 2 deletes the engine, 3 and 4 insert it as included or
	 * excluded; other types do nothing.
	 */
	private void applySearchEngineAction(DomainChange pAction, DatabaseAdapter da) throws SQLite.Exception {

		switch (pAction.type) {
		case 0 :
			da.executeSql(SchemaScripts.setSearchEngineIncluded(pAction.id, true));
			break;
		case 1 :
			da.executeSql(SchemaScripts.setSearchEngineIncluded(pAction.id, false));
			break;
		case 2 :
			da.executeSql(SchemaScripts.deleteSearchEngine(pAction.id));
			break;
		case 3 :
			da.executeSql(SchemaScripts.insertSearchEngine(true, pAction.id));
			break;
		case 4 :
			da.executeSql(SchemaScripts.insertSearchEngine(false, pAction.id));
			break;

		}
	}

	/**
	 * Types -1, 0 and 1 update, 2 deletes by id, and 3, 4 and 5 insert; other types do nothing.
	 */
	private void applyQueryAction(DomainChange pAction, DatabaseAdapter da) throws SQLite.Exception {

		switch (pAction.type) {
		case -1 :
		case 0 :
		case 1 :
			da.executeSql(SchemaScripts.updateQuery((Query) pAction.data));
			break;
		case 2 :
			da.executeSql(SchemaScripts.deleteQuery(((Query) pAction.data).GetID()));
			break;
		case 3 :
		case 4 :
		case 5 :
			da.executeSql(SchemaScripts.insertQuery((Query) pAction.data));
			break;

		}
	}

	/**
	 * Refreshes the shared competition cache in place through the filter.
	 */
	public CompetitionResultSet getCompetitions(boolean bForceRefresh, ProgressFilter ft) {
		return loadCompetitions(bForceRefresh, ft, competitions);
	}

	/**
	 * A SQL failure returns null, not the set passed in.
	 */
	public static CompetitionResultSet loadCompetitions(boolean bForceRefresh, ProgressFilter ft, CompetitionResultSet crs) {
		if (crs == null) {
			crs = new CompetitionResultSet();
		}

		try {
			crs = (CompetitionResultSet) ft.refresh(crs, competitionQuery, bForceRefresh);
			return crs;

		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "Failed to refresh competition results", e);
			return null;
		}
	}

	/**
	 * Refreshes the shared competition set and looks up the value by engine and keyword id
	 * strings; a missing value or a SQL error gives CompetitionResultSet.kNoCompetition.
	 */
	public Long getCompetitionValue(int seId, int keywordId, ProgressFilter ft) {

		// query only if we have to refresh
		try {
			ft.refresh(competitions, competitionQuery, false);

			String compValue = (String) competitions.GetValue(String.valueOf(seId), String.valueOf(keywordId));
			if (compValue != null) {
				return Long.valueOf(compValue);
			}
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, e.getMessage(), e);
		}

		return CompetitionResultSet.kNoCompetition;
	}

	/**
	 * Reloads through a task when the competition cache is out of sync.
	 */
	public HashtableResultSet getCompetitionResults() {

		ProjectTask pr = new ProjectTask() {

			public boolean needsRefresh() {
				return !competitions.IsInSync();
			}

			public void run() throws SQLite.Exception {
				refreshCompetitions(this);
			}

			public String getName() {
				return "CompetitionReader";
			}
		};
		getQueries().readIfNeeded(pr);
		return competitions;
	}

	public CompetitionResultSet refreshCompetitions(ProgressFilter ft) {
		return getCompetitions(false, ft);
	}

	/**
	 * Flags the competition cache only when the insert succeeds.
	 */
	public void addCompetition(final int seId, final int keywordId, long value, DatabaseAdapter da) {

		String sqlIns = null;
		try {
			sqlIns = SchemaScripts.insertCompetition(seId, keywordId, value);
			da.executeSql(sqlIns);

			// force a reload of the cached competition values
			competitions.SetInSync(false);
		} catch (SQLite.Exception ex) {
			AbstractApplication.log(Level.INFO, "Failed updating competition results for search engine ID: " + seId + " and keyword ID: " + keywordId, ex);
		}
	}

	/**
	 * Empties the listed caches and base caches instead of only flagging them.
	 */
	void cleanupAll() {
		competitions.CleanupAll();
		searchEnginesCache.CleanupAll();
		domains.CleanupAll();
		domainPages.CleanupAll();
		domainAliases.CleanupAll();
		queries.CleanupAll();
		cleanupBaseCaches();
		clearMatchedURLCache();
	}

	/**
	 * Flags a subset of what refreshAll flags; matched URLs, aliases and days are left alone.
	 */
	public void invalidateCaches() {
		queries.SetInSync(false);
		searchEnginesCache.SetInSync(false);
		domains.SetInSync(false);
		domainPages.SetInSync(false);
		foundUrls.SetInSync(false);
	}

	/**
	 * A null SQL string from SchemaScripts returns an empty set without querying.
	 */
	public SimpleSEKeywordURLResultSet getSEKeywordURLIds(final Collection seIdList, final Collection qryIdList, final Collection urlIdList, ProgressFilter ft) {

		SimpleSEKeywordURLResultSet result = new SimpleSEKeywordURLResultSet();
		String sqlQueryVal = SchemaScripts.selectSEKeywordURLIds(seIdList, qryIdList, urlIdList);
		if (sqlQueryVal == null) {

			return result;
		}

		try {
			ft.readInto(sqlQueryVal, result);
		} catch (SQLite.Exception sqle) {
			AbstractApplication.log(Level.INFO, "Failed getting Keyword SE URL IDs ", sqle);
		}
		return result;
	}
	
	
	/**
	 * The engine and keyword sets are handed to the result set's constructor before the read fills
	 * it.
	 */
	public SimpleSEKeywordURLResultSet getSEKeywordURLIds(IntHashSet seIds, IntHashSet keyIds, int urlId, ProgressFilter ft) {

		SimpleSEKeywordURLResultSet result = new SimpleSEKeywordURLResultSet(seIds, keyIds);
		String sql = SchemaScripts.selectSEKeywordURLIdsForURL(urlId);
		
		try {
			ft.readInto(sql, result);
		} catch (SQLite.Exception sqle) {
			AbstractApplication.log(Level.INFO, "Failed getting Keyword SE URL IDs ", sqle);
		}
		return result;
	}

	/**
	 * Writes all report inputs in one transaction, collecting the ids of reports that need
	 * regeneration, then generates those reports.
	 */
	public void addReportInputs(final AbstractList reportInputs) {
		if (reportInputs == null || reportInputs.size() == 0)
			return;

		final ArrayList reportIDs = new ArrayList();
		DatabaseAdapter da = new DatabaseAdapter() {
			public String getAdapterName() {
				return "ReportInputListAdapter";
			}

			public void execute() throws SQLite.Exception {
				executeSql("begin; ");
				for (Iterator riIterator = reportInputs.iterator(); riIterator.hasNext();) {
					ReportInput ril = (ReportInput) riIterator.next();

					ProjectStorage.writeReportInputs(this, ril.getReportId(), ril.getQueries(), ril.getSearchEngineIds(), ril.getPages());

					// now check whether the report needs to be regenerated
					if (ril.needsRegeneration()) {
						reportIDs.add(IntegerUtils.valueOf(ril.getReportId()));
					}
				}
				executeSql("commit; ");
			}
		};
		// generateReports runs after Project.execute returns, outside the transaction.
		Project.execute(getDatabase(), da);

		// call this outside the previous transaction
		generateReports(getQueries().GetID(), reportIDs);
	}

	public void saveReport(ReportSource reportConditions, boolean deleteOnly) {
		saveReport(getDatabase(), reportConditions, deleteOnly);
	}

	/**
	 * Replaces a report's trigger conditions: engine, keyword and URL conditions are deleted, then
	 * each condition's lists are inserted unless the condition covers all items of that kind.
	 */
	public static void saveReport(Database db, final ReportSource reportConditions, final boolean deleteOnly) {

		if (reportConditions == null)
			return;

		final ArrayList conditions = reportConditions.getConditions();

		if (conditions == null || conditions.size() == 0) {
			return;
		}

		DatabaseAdapter da = new DatabaseAdapter() {
			public String getAdapterName() {
				return "TriggerCondtitionsInputAdapter";
			}

			public void execute() throws SQLite.Exception {
				executeSql("begin; ");
				// first delete the existing conditions
				executeSql(SchemaScripts.deleteTriggerSEs(reportConditions.getReportId()));

				executeSql(SchemaScripts.deleteTriggerKeywords(reportConditions.getReportId()));

				executeSql(SchemaScripts.deleteTriggerURLs(reportConditions.getReportId()));

				// With deleteOnly the deletes are committed and nothing is inserted.
				if (deleteOnly) {
					executeSql("commit; ");
					return;
				}

				for (Iterator condIt = conditions.iterator(); condIt.hasNext();) {
					TriggerConditionsResultSet.Condition cond = (TriggerConditionsResultSet.Condition) condIt.next();

					// A condition flagged for all engines stores no rows for them; the same holds
					// below for keywords and URLs.
					if (!cond.GetAllSes()) {

						AbstractList seIds = cond.GetSes();
						if (seIds != null) {
							for (Iterator sesIt = seIds.iterator(); sesIt.hasNext();) {
								Integer seId = (Integer) sesIt.next();
								executeSql(SchemaScripts.insertTriggerSE(reportConditions.getReportId(), cond.GetConditionID(), seId));
							}
						}
					}

					if (!cond.GetAllKeys()) {

						AbstractList keys = cond.GetKeys();
						if (keys != null) {
							for (Iterator keysIt = keys.iterator(); keysIt.hasNext();) {
								Query qry = (Query) keysIt.next();
								executeSql(SchemaScripts.insertTriggerKeyword(reportConditions.getReportId(), cond.GetConditionID(), qry.GetID()));
							}
						}
					}

					if (!cond.GetAllURLs()) {

						AbstractList pages = cond.GetURLs();
						if (pages != null) {
							for (Iterator pagesIt = pages.iterator(); pagesIt.hasNext();) {
								DomainPage dp = (DomainPage) pagesIt.next();
								executeSql(SchemaScripts.insertTriggerURL(reportConditions.getReportId(), cond.GetConditionID(), dp.GetId()));
							}
						}
					}
				}
				executeSql("commit; ");
			}
		};

		Project.execute(db, da);

	}

	public void saveReportInputs(int reportId, AbstractList qs, AbstractList ses, AbstractList dps) {
		saveReportInputs(getDatabase(), reportId, qs, ses, dps);

	}

	/**
	 * Skipped when all three lists are null or empty; otherwise the non-null lists are rewritten
	 * in one transaction.
	 */
	public static void saveReportInputs(Database db, final int reportId, final AbstractList qs, final AbstractList ses, final AbstractList dps) {
		if ((qs == null || qs.size() == 0) && (ses == null || ses.size() == 0) && (dps == null || dps.size() == 0))
			return;

		DatabaseAdapter da = new DatabaseAdapter() {
			public String getAdapterName() {
				return "ReportInputAdapter";
			}

			public void execute() throws SQLite.Exception {
				executeSql("begin; ");
				ProjectStorage.writeReportInputs(this, reportId, qs, ses, dps);
				executeSql("commit; ");
			}
		};

		Project.execute(db, da);
	}

	public ArrayList getReportURLs(int reportID) {
		return getReportURLs(reportID, getDatabase());
	}

	/**
	 * Returns the report's page ids as Integers; a report with none gives an empty list.
	 */
	public static ArrayList getReportURLs(final int reportID, Database db) {
		final ResultSet urlList = new ResultSet();

		ProjectTask pr = new ProjectTask() {
			public void run() throws SQLite.Exception {
				readInto(SchemaScripts.selectReportURLs(reportID), urlList);
			}

			public String getName() {
				return "ReportURLReader";
			}
		};
		DatabaseTasks.run(db, pr);

		ArrayList urls = new ArrayList();

		if (urlList.GetRowCount() == 0) {
			return urls;
		}

		String[] rowValues = null;
		Integer urlID = null;
		for (int row = 0; row < urlList.GetRowCount(); row++) {

			rowValues = (String[]) urlList.GetRows().get(row);

			if (rowValues != null) {
				urlID = IntegerUtils.parse(rowValues[0]);
				urls.add(urlID);
			}
		}

		return urls;
	}

	/**
	 * Keeps only query ids matching the GetID of a Query in queryTypeIds; a null collection keeps
	 * none.
	 */
	public static ArrayList getReportQueries(final int reportID, Database db, Collection queryTypeIds) {

		final ResultSet queryList = new ResultSet();

		ProjectTask pr = new ProjectTask() {
			public void run() throws SQLite.Exception {
				readInto(SchemaScripts.selectReportQueries(reportID), queryList);
			}

			public String getName() {
				return "ReportQueriesReader";
			}
		};
		DatabaseTasks.run(db, pr);

		ArrayList queries = new ArrayList();

		if (queryList.GetRowCount() == 0) {
			return queries;
		}

		String[] rowValues = null;
		Integer queryID = null;
		for (int row = 0; row < queryList.GetRowCount(); row++) {
			rowValues = (String[]) queryList.GetRows().get(row);
			if (rowValues != null) {
				queryID = IntegerUtils.parse(rowValues[0]);
				if (containsQueryId(queryID, queryTypeIds)) {
					queries.add(queryID);
				}
			}
		}

		return queries;

	}

	/**
	 * Keeps the report's query ids that the shared query cache holds, without reloading the cache.
	 */
	public ArrayList getActiveReportQueries(final int reportID) {

		final ResultSet queryList = new ResultSet();

		ProjectTask pr = new ProjectTask() {
			public void run() throws SQLite.Exception {
				readInto(SchemaScripts.selectReportQueries(reportID), queryList);
			}

			public String getName() {
				return "ReportQueriesReader";
			}
		};
		DatabaseTasks.run(getDatabase(), pr);

		ArrayList queries = new ArrayList();

		if (queryList.GetRowCount() == 0) {
			return queries;
		}

		String[] rowValues = null;
		Integer queryID = null;
		for (int row = 0; row < queryList.GetRowCount(); row++) {
			rowValues = (String[]) queryList.GetRows().get(row);
			if (rowValues != null) {
				queryID = IntegerUtils.parse(rowValues[0]);
				if (hasQuery(queryID)) {
					queries.add(queryID);
				}
			}
		}

		return queries;

	}

	/**
	 * With no registry every stored id is kept; otherwise an id must be authorized and listed, as
	 * a decimal string, in seTypeIds.
	 */
	public static ArrayList getReportSEs(final int reportID, Database db, Collection seTypeIds) {

		final ResultSet seList = new ResultSet();

		ProjectTask pr = new ProjectTask() {
			public void run() throws SQLite.Exception {
				readInto(SchemaScripts.selectReportSEs(reportID), seList);
			}

			public String getName() {
				return "ReportSEsReader";
			}
		};
		DatabaseTasks.run(db, pr);
		ArrayList ses = new ArrayList();

		if (seList.GetRowCount() == 0) {
			return ses;
		}

		String[] rowValues = null;
		Integer seID = null;
		for (int row = 0; row < seList.GetRowCount(); row++) {
			rowValues = (String[]) seList.GetRows().get(row);
			if (rowValues != null) {

				seID = IntegerUtils.parse(rowValues[0]);

				SearchEngineRegistry registry = SearchEngineRegistry.getInstance();

				if (registry == null || (registry.isAuthorized(seID) && isSEInCollection(seID.intValue(), seTypeIds)))
					ses.add(seID);
			}
		}

		return ses;
	}

	/**
	 * Maps each condition id to its engine ids, keeping only engines selected in the project; a
	 * read failure returns an empty map.
	 */
	public static HashMap getTriggerSEConditions(int qtId, ProgressFilter ft) {

		HashMap triggerSeConditions = new HashMap();
		ResultSet triggerSeList = new ResultSet();

		try {
			ft.readInto(SchemaScripts.selectTriggerSEs(qtId), triggerSeList);
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "Cannot read trigger conditions for search engines in the project " + currentProjectName, e);
			return triggerSeConditions;
		}

		String[] rowValues = null;
		for (int row = 0; row < triggerSeList.GetRowCount(); row++) {
			rowValues = (String[]) triggerSeList.GetRows().get(row);
			// isSelectedSE reloads the engine set through the filter for every row.
			Integer conditionId = IntegerUtils.parse(rowValues[0]);
			Integer seId = IntegerUtils.parse(rowValues[1]);

			// only keep the search engines that are selected in the project
			if (isSelectedSE(seId, ft)) {
				// store it for later query condition
				ArrayList seConds = (ArrayList) triggerSeConditions.get(conditionId);
				if (seConds == null) {
					seConds = new ArrayList();
					triggerSeConditions.put(conditionId, seConds);
				}

				seConds.add(seId);
			}
		}

		return triggerSeConditions;
	}

	public static HashMap getTriggerKeywordConditions(int qtId, ProgressFilter ft) {

		HashMap triggerQueryConditions = new HashMap();
		ResultSet triggerQueryList = new ResultSet();
		QueryResultSet qrs = new QueryResultSet();
		try {
			// Queries are loaded once into a local set so each keyword row can be checked against
			// it.
			ft.readInto(SchemaScripts.selectTriggerKeywords(qtId), triggerQueryList);
			// and then read query info for all existing queries
			loadQueryResults(ft, qrs);
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "Cannot read trigger conditions for keywords in the project " + currentProjectName, e);
			return triggerQueryConditions;
		}

		String[] rowValues = null;
		for (int row = 0; row < triggerQueryList.GetRowCount(); row++) {
			rowValues = (String[]) triggerQueryList.GetRows().get(row);
			Integer conditionId = IntegerUtils.parse(rowValues[0]);
			Integer keyId = IntegerUtils.parse(rowValues[1]);

			Query q = findQueryInSet(keyId, qrs);
			// Keywords that no longer exist or are inactive are dropped.
			if (q != null && isQueryActive(keyId, qrs)) {

				// only for actual active queries
				ArrayList qConds = (ArrayList) triggerQueryConditions.get(conditionId);
				if (qConds == null) {
					qConds = new ArrayList();
					triggerQueryConditions.put(conditionId, qConds);
				}
				qConds.add(q);
			}
		}

		return triggerQueryConditions;
	}

	/**
	 * Maps each condition id to the DomainPage objects still present; rows whose page is gone are
	 * dropped.
	 */
	public static HashMap getTriggerPageConditions(int qtId, ProgressFilter ft) {

		HashMap triggerPageConditions = new HashMap();
		ResultSet triggerUrlList = new ResultSet();

		try {
			ft.readInto(SchemaScripts.selectTriggerURLs(qtId), triggerUrlList);
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "Cannot read trigger conditions for search engines in the project " + currentProjectName, e);
			return triggerPageConditions;
		}

		String[] rowValues = null;
		for (int row = 0; row < triggerUrlList.GetRowCount(); row++) {
			rowValues = (String[]) triggerUrlList.GetRows().get(row);
			Integer conditionId = IntegerUtils.parse(rowValues[0]);
			Integer urlId = IntegerUtils.parse(rowValues[1]);

			// get all pages so we can check whether the page still exists
			DomainPageResultSet dprs = loadDomainPages(ft, null, null);
			// All pages are loaded afresh into new sets for every row before the lookup.
			DomainPage dp = (DomainPage) dprs.GetPageForId(urlId);
			if (dp != null) {
				ArrayList urlConds = (ArrayList) triggerPageConditions.get(conditionId);
				if (urlConds == null) {
					urlConds = new ArrayList();
					triggerPageConditions.put(conditionId, urlConds);
				}
				urlConds.add(dp);
			}
		}

		return triggerPageConditions;
	}

	/**
	 * Loads a fresh engine set with the list overlay and tests whether the id string is among the
	 * values under "1".
	 */
	public static boolean isSelectedSE(int seid, ProgressFilter ft) {

		HashtableResultSet seSet = loadSearchEngines(ft, null, true, null);

		Collection selSes = null;
		if (seSet != null) {
			selSes = seSet.GetValues("1");
		}
		return (selSes != null) ? selSes.contains(Integer.toString(seid)) : false;
	}

	/**
	 * Allowed engines are those under "1" in the shared cache, loaded through a task.
	 */
	public ArrayList getReportSEs(int reportID) {

		HashtableResultSet searchEngines = getSearchEngines(null);
		Collection allSes = null;
		if (searchEngines != null) {
			allSes = searchEngines.GetValues("1");
		}
		return getReportSEs(reportID, getDatabase(), allSes);
	}

	/**
	 * False for an id the registry rejects or a null collection; otherwise the id's decimal string
	 * must be in the collection.
	 */
	public static boolean isSEInCollection(int seid, Collection list) {

		if (!SearchEngineRegistry.getInstance().isValid(seid))
			return false;

		if (list == null) {
			return false;
		}

		if (list.contains(Integer.toString(seid))) {
			return true;
		}

		return false;
	}

	/**
	 * The collection must hold Query objects, compared by GetID.
	 */
	public static boolean containsQueryId(int id, Collection list) {
		if (list == null) {
			return false;
		}

		for (Iterator qIt = list.iterator(); qIt.hasNext();) {
			Query q = (Query) qIt.next();
			if (q.GetID() == id) {
				return true;
			}
		}

		return false;
	}

	/**
	 * check whether the query which ID is provided is active
	 * 
	 * @param qtid
	 *            the query ID
	 * @param qrs
	 *            the result set which contains all existing queries
	 * @return true if the query is active
	 */

	public static boolean isQueryActive(int qtid, QueryResultSet qrs) {
		Query q = findQueryInSet(qtid, qrs);
		if (q != null) {
			return q.GetActive();
		}

		return false;
	}

	/**
	 * Checks the shared cache as it stands.
	 */
	public boolean hasQuery(int qid) {
		if (findQueryById(qid) == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * A null SQL string returns an empty set without querying; errors are logged.
	 */
	public SimpleSEKeywordURLResultSet getSEKeywordURLIds(ArrayList urlids, int seid, int keyid, ProgressFilter ft) {

		SimpleSEKeywordURLResultSet result = new SimpleSEKeywordURLResultSet();
		String sqlQueryVal = SchemaScripts.selectSEKeywordURLIdsForURLs(urlids, seid, keyid);
		if (sqlQueryVal == null)
			return result;

		try {
			ft.readInto(sqlQueryVal, result);
		} catch (SQLite.Exception sqle) {
			AbstractApplication.log(Level.INFO, "Failed getting SE URL keywords ids ", sqle);
		}
		return result;
	}

	/**
	 * Same as the filter form, but reads through a ResultReader.
	 */
	public SimpleSEKeywordURLResultSet getSEKeywordURLIds(AbstractList urlids, int seid, int keyid, final ResultReader qtReader) {

		SimpleSEKeywordURLResultSet result = new SimpleSEKeywordURLResultSet();
		String sqlQueryVal = SchemaScripts.selectSEKeywordURLIdsForURLs(urlids, seid, keyid);
		if (sqlQueryVal == null)
			return result;

		try {
			qtReader.readInto(sqlQueryVal, result);
		} catch (SQLite.Exception sqle) {
			AbstractApplication.log(Level.INFO, "Failed getting SE URL keywords ids ", sqle);
		}
		return result;
	}

	/**
	 * Returns a plain result set; a null SQL string gives an empty one.
	 */
	public ResultSet getSEURLsKeywordIds(Collection seList, Collection pageList, Collection keyList, ProgressFilter ft) {

		ResultSet result = new ResultSet();
		String sqlQueryVal = SchemaScripts.selectSEURLKeywordIds(seList, pageList, keyList);
		if (sqlQueryVal == null)
			return result;

		try {
			ft.readInto(sqlQueryVal, result);
		} catch (SQLite.Exception sqle) {
			AbstractApplication.log(Level.INFO, "Failed getting SEs URLs keywords id ", sqle);
		}
		return result;
	}

	/**
	 * Without a filter the read runs synchronously through a task on the database.
	 */
	public SimpleSEKeywordURLResultSet getCombinedIds(final int qtid, final int seid, final AbstractList urls, ProgressFilter ft) {

		SimpleSEKeywordURLResultSet result = new SimpleSEKeywordURLResultSet();
		final String sqlQueryVal = SchemaScripts.selectCombinedIds(qtid, seid, urls);
		if (sqlQueryVal == null)
			return result;

		try {
			if (ft != null) {
				ft.readInto(sqlQueryVal, result);
			} else {
				final ResultSet myRs = result;
				ProjectTask pr = new ProjectTask() {
					public void run() throws SQLite.Exception {
						readInto(sqlQueryVal, myRs);
					}

					public String getName() {
						return "GetCombinedIDs";
					}
				};
				DatabaseTasks.run(getDatabase(), pr);
			}

		} catch (SQLite.Exception sqle) {
			AbstractApplication.log(Level.INFO, "Failed getting SE keyword URL IDs ", sqle);
		}

		return result;
	}

	/**
	 * Same pattern as getCombinedIds, filling an SEKeywordURLResultSet from a list of ids.
	 */
	public SEKeywordURLResultSet getSEKeywordURLIds(final Collection urls, ProgressFilter ft) {

		SEKeywordURLResultSet result = new SEKeywordURLResultSet();

		final String sqlQueryVal = SchemaScripts.selectSEKeywordURLsForIds(urls);
		if (sqlQueryVal == null)
			return result;

		try {
			if (ft != null) {
				ft.readInto(sqlQueryVal, result);
			} else {
				final ResultSet myRs = result;
				ProjectTask pr = new ProjectTask() {
					public void run() throws SQLite.Exception {
						readInto(sqlQueryVal, myRs);
					}

					public String getName() {
						return "GetCombinedIDs";
					}
				};
				DatabaseTasks.run(getDatabase(), pr);
			}

		} catch (SQLite.Exception sqle) {
			AbstractApplication.log(Level.INFO, "Failed getting SE keyword URL IDs ", sqle);
		}

		return result;
	}
	
	/**
	 * Same pattern, returning the raw rows in a plain result set.
	 */
	public ResultSet getSEKeywordURLIds(int qtid, int seid, AbstractList urls, ProgressFilter ft) {

		ResultSet result = new ResultSet();
		final String sqlQueryVal = SchemaScripts.selectCombinedIdRows(qtid, seid, urls);
		if (sqlQueryVal == null)
			return result;

		try {
			if (ft != null) {
				ft.readInto(sqlQueryVal, result);
			} else {
				final ResultSet myRs = result;
				ProjectTask pr = new ProjectTask() {
					public void run() throws SQLite.Exception {
						readInto(sqlQueryVal, myRs);
					}

					public String getName() {
						return "GetCombinedIDs";
					}
				};
				DatabaseTasks.run(getDatabase(), pr);
			}

		} catch (SQLite.Exception sqle) {
			AbstractApplication.log(Level.INFO, "Failed getting SE keyword URL IDs ", sqle);
		}

		return result;
	}

	/**
	 * Creates the table if it is null, otherwise empties it.
	 */
	void clearMatchedURLCache() {

		if (matchedUrlCache == null) {
			matchedUrlCache = new IntHashTable();
		} else {
			matchedUrlCache.clear();
		}
	}

	/**
	 * Merges the given keys into the current settings, deletes every stored key and writes the
	 * whole merged set back; null leaves settings unchanged, while an empty list rewrites the
	 * current set as it is.
	 */
	private void saveSettings(AbstractList settings, DatabaseAdapter da) throws SQLite.Exception {

		if (settings == null) {
			return;
		}

		// generate a setttings vector
		HashSet sSet = getSettings();
		// add the new settings

		for (Iterator sKeys = settings.iterator(); sKeys.hasNext();) {
			// The set from getSettings is added to directly.
			sSet.add(sKeys.next());
		}

		// write back all settings
		Vector sKeys = new Vector(sSet);

		// Delete-then-insert means a failure after this point inside the caller's transaction
		// rolls back both.
		String keyOps = PreferenceScripts.deleteAll();

		da.executeSql(keyOps);

		String sqlStr = null;
		for (Iterator keyNames = sKeys.iterator(); keyNames.hasNext();) {
			String keyName = (String) keyNames.next();
			sqlStr = PreferenceScripts.insertKey(keyName);

			da.executeSql(sqlStr);
		}
	}

	/**
	 * Each non-null list replaces that kind of input for the report; a null list leaves it
	 * untouched and an empty list clears it.
	 */
	private static void writeReportInputs(DatabaseAdapter da, int reportID, AbstractList queries, AbstractList ses, AbstractList domainPages) throws SQLite.Exception {

		if (queries != null) {
			da.executeSql(SchemaScripts.deleteReportQueries(reportID));
			for (Iterator queriesRecords = queries.iterator(); queriesRecords.hasNext();) {
				Query qry = (Query) queriesRecords.next();
				da.executeSql(SchemaScripts.insertReportQuery(reportID, qry.GetID()));
			}
		}

		if (ses != null) {
			da.executeSql(SchemaScripts.deleteReportSEs(reportID));

			for (Iterator sesRecords = ses.iterator(); sesRecords.hasNext();) {
				Integer seID = (Integer) sesRecords.next();
				da.executeSql(SchemaScripts.insertReportSE(reportID, seID));
			}
		}

		if (domainPages != null) {
			da.executeSql(SchemaScripts.deleteReportURLs(reportID));
			for (Iterator pageRecords = domainPages.iterator(); pageRecords.hasNext();) {
				DomainPage dp = (DomainPage) pageRecords.next();
				da.executeSql(SchemaScripts.insertReportURL(reportID, dp.GetId()));
			}
		}

	}

	/**
	 * Returns null, not an empty list, when no report is marked for generation after update.
	 */
	public ArrayList getGenerateAfterUpdateReportIDs() {

		if (generateAfterUpdateReader == null) {
			generateAfterUpdateReader = new GenerateAfterUpdateReportIDsReader();
		}
		getQueries().readIfNeeded(generateAfterUpdateReader);
		return generateAfterUpdateReader.getReportIds();
	}

	/**
	 * Clearing the shared instance makes the next open() build a new storage.
	 */
	@Override
	public synchronized void release() {
		super.release();
		instance = null;
	}

	/**
	 * Returns the engine/keyword pairs updated on the day, with URL id -1; equal pairs collapse in
	 * the set. A read failure leaves the rows empty.
	 */
	public HashSet getSEKeywordsUpdatedOn(int day, ProgressFilter ft) {
		HashSet pairs = new HashSet();
		ResultSet rs = new ResultSet();
		try {
			ft.readInto(SchemaScripts.selectSEKeywordsUpdatedOn(day), rs);
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "Could not get the se key pairs updated on " + day, e);
		}
		for (int row = 0; row < rs.GetRows().size(); row++) {
			String[] rowValues = (String[]) rs.GetRows().get(row);
			pairs.add(new SEKeywordURL(Integer.parseInt(rowValues[0]), Integer.parseInt(rowValues[1]), -1));
		}
		return pairs;
	}

	/**
	 * Reads report ids into a list rebuilt on every run.
	 */
	static class GenerateAfterUpdateReportIDsReader extends ProjectTask {

		private ArrayList reportIds;

		/**
		 * Null both before the first run and when no ids were found.
		 */
		public ArrayList getReportIds() {
			if (reportIds == null)
				return null;

			// if there are no report ids, return null
			return reportIds.size() > 0 ? reportIds : null;
		}

		public void run() throws SQLite.Exception {
			reportIds = new ArrayList();
			ResultSet rs = new ResultSet();
			readInto(SchemaScripts.selectGenerateAfterUpdateReports(), rs);

			if (rs.GetRowCount() > 0) {
				Vector ids = rs.GetRows();

				for (int rowCount = 0; rowCount < ids.size(); rowCount++) {
					String[] idValues = (String[]) ids.get(rowCount);
					// Rows with other than one column are skipped.
					if (idValues.length == 1) {
						reportIds.add(IntegerUtils.parse(idValues[0]));
					}
				}
			}
		}

		public String getName() {
			return "GenerateAfterUpdateReportIDsReader";
		}
	}

	/**
	 * Search-engine cache that checks rows as they arrive and can drop engines the registry
	 * doesn't know.
	 */
	private static class SearchEnginesCachedResultSet extends HashtableResultSet {

		public static final long	serialVersionUID	= 1111111;

		/**
		 * Column indexes are set only by the no-arg constructor; the three-argument one leaves
		 * both at 0.
		 */
		private int					mPKIndex;
		private int					mSKIndex;

		public SearchEnginesCachedResultSet() {
			this(new int[] { 0, 1, 1 }, false, false);
			mPKIndex = 0;
			mSKIndex = 1;
		}

		/**
		 * Passes the layout and flags to HashtableResultSet.
		 */
		public SearchEnginesCachedResultSet(int[] columnTypes, boolean primaryHash, boolean reversePrimaryHash) {
			super(columnTypes, primaryHash, reversePrimaryHash);
		}

		/**
		 * Rejects rows with a null key, null value or non-numeric value; valid rows are stored
		 * here with the value as both secondary key and value, and false is returned in every
		 * case.
		 */
		protected boolean AddNewRow(String[] nextRow) {
			// only add to the cache if valid data
			String key = null;
			if (mPKIndex != -1) {
				if (nextRow[mPKIndex] == null) {
					return false;
				}
				key = nextRow[mPKIndex];
			}
			String value = null;
			if (mSKIndex != -1) {
				if (nextRow[mSKIndex] == null) {
					return false;
				}
				value = nextRow[mSKIndex];
			}
			try {
				IntegerUtils.parse(value);
			} catch (NumberFormatException ex) {
				// no valid SE ID, so we simply don't insert the data into the
				// cache
				return false;
			}
			// we replace all previous existing values, so we ignore return value
			this.PutKeyValue(key, value, value, true);
			// The row has already been stored by the call above.
			return false;
		}

		/**
		 * Does nothing without a registry; otherwise removes every engine id the registry doesn't
		 * contain from each primary key's secondary keys.
		 */
		private void ClearMissingSEs() {
			if (SearchEngineRegistry.getInstance() == null)
				return;

			for (Object primaryKey : GetKeys()) {

				Collection secondaryKeys = GetSecondaryKeys(primaryKey);
				// The loop walks a copy, so removals touch only the live collection and not the
				// one being iterated.
				Collection secondaryKeysCopy = new ArrayList(secondaryKeys);
				for (Object secondaryKey : secondaryKeysCopy) {

					String seID = (String) GetValue(primaryKey, secondaryKey);
					if (!SearchEngineRegistry.getInstance().contains(seID)) {
						secondaryKeys.remove(secondaryKey);
					}
				}
			}
		}
	}

	/**
	 * Adapters built by the project-change methods share this type, with their own names
	 * overriding this one.
	 */
	abstract static class UpdateAdapter extends DatabaseAdapter {

		public String getAdapterName() {
			return "UpdateAdapter";
		}
	}

	/**
	 * Composite key of engine, keyword, URL and a day flag; the shorter constructors set the
	 * missing ids to -1.
	 */
	public static class DayKeyUrl {

		public int		seID;
		public int		keywordID;
		public int		urlID;
		public boolean	day	= false;

		public DayKeyUrl() {
		}

		public DayKeyUrl(boolean day, int seID, int keywordID, int urlID) {
			this.seID = seID;
			this.keywordID = keywordID;
			this.day = day;
			this.urlID = urlID;
		}

		public String toString() {
			return "day : " + day + " : se " + seID + " : key " + keywordID + " : urlid " + urlID;
		}

		public DayKeyUrl(boolean day, int seID, int keywordID) {
			this(day, seID, keywordID, -1);
		}

		public DayKeyUrl(int urlID, boolean day, int seID) {
			this(day, seID, -1, urlID);
		}

		public DayKeyUrl(int urlID, int keywordID, boolean day) {
			this(day, -1, keywordID, urlID);
		}

		/**
		 * All four fields must match.
		 */
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;

			} else if (!(obj instanceof DayKeyUrl)) {
				return false;
			}

			DayKeyUrl key = (DayKeyUrl) obj;

			return this.seID == key.seID && this.keywordID == key.keywordID && this.day == key.day && this.urlID == key.urlID;
		}

		/**
		 * Each step works out to 32 times the running value plus the field; e.g. day true, engine
		 * 1, keyword 2, URL 3 gives 7, 225, 7201, 230434 and finally 7373891.
		 */
		public int hashCode() {

			final int magicNum = 31;
			int result = 7;

			result += magicNum * result + (day ? 1 : -1);
			result += magicNum * result + seID;
			result += magicNum * result + keywordID;
			result += magicNum * result + urlID;

			return result;
		}
	}

	/**
	 * Adds a query and update time that take no part in the inherited equals and hashCode.
	 */
	public static class QueryDayKey extends DayKeyUrl {

		public static final long	VERSION	= 1111111;
		public Query				query;
		public long					updateTime;

		public QueryDayKey(boolean day, int seID, int keywordID, int urlID) {
			super(day, seID, keywordID, urlID);
		}

		public QueryDayKey(boolean day, int seID, int keywordID) {
			this(day, seID, keywordID, -1);
		}

	}

	/**
	 * Engine/keyword/URL triple with an optional row id; mID is left out of equals and hashCode so
	 * an id-less key finds a stored triple.
	 */
	public static class SEKeywordURL implements Serializable {

		public static final long	serialVersionUID	= 1111111;
		public int					mSEID;
		public int					mKeywordID;
		public int					mURLID;
		public int					mID;

		public SEKeywordURL(int seid, int keyid, int urlid) {
			mSEID = seid;
			mKeywordID = keyid;
			mURLID = urlid;
		}

		/**
		 * Used when the row id is known, as after an insert.
		 */
		public SEKeywordURL(int sekuid, int seid, int keyid, int urlid) {
			this(seid, keyid, urlid);
			mID = sekuid;
		}

		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}

			if (!(obj instanceof SEKeywordURL)) {
				return false;
			}

			SEKeywordURL key = (SEKeywordURL) obj;
			return mSEID == key.mSEID && mKeywordID == key.mKeywordID && mURLID == key.mURLID;
		}

		/**
		 * Same 32-times scheme as DayKeyUrl; e.g. engine 1, keyword 2, URL 3 gives 225, 7202 and
		 * then 230467.
		 */
		public int hashCode() {
			final int magicNum = 31;
			int result = 7;
			result += magicNum * result + mSEID;
			result += magicNum * result + mKeywordID;
			result += magicNum * result + mURLID;
			return result;
		}
	}

	/**
	 * An id of -1 inserts the template, reads back its id and inserts its days; otherwise the row
	 * is updated and its days replaced; both paths reload the custom templates.
	 */
	public void saveDateTemplate(final PredefinedDateTemplate newTemplate) {

		DatabaseAdapter aba = new DatabaseAdapter() {

			public void execute() throws SQLite.Exception, ConfigurationException {

				if (newTemplate.getId() == (-1)) {
					// new
					executeSql(SchemaScripts.insertDateTemplate(newTemplate));

					// The new id is set on the template before its days are written, since the day
					// rows refer to it.
					int templateId = getLastInsertId();
					newTemplate.setId(templateId);

					for (Iterator templateIt = newTemplate.getDates().iterator(); templateIt.hasNext();) {
						DateEntry entry = (DateEntry) templateIt.next();
						executeSql(SchemaScripts.insertDateTemplateDay(newTemplate, entry.day.mDay));
					}

					customTemplates = readDateTemplates(this);

				} else {

					// Old days are deleted before the new ones are inserted, so days dropped from
					// the template don't remain.
					executeSql(SchemaScripts.updateDateTemplate(newTemplate));
					executeSql(SchemaScripts.deleteDateTemplateDays(newTemplate));

					for (Iterator templateIt = newTemplate.getDates().iterator(); templateIt.hasNext();) {
						DateEntry entry = (DateEntry) templateIt.next();
						executeSql(SchemaScripts.insertDateTemplateDay(newTemplate, entry.day.mDay));
					}

					customTemplates = readDateTemplates(this);
				}
			}
		};

		DatabaseTasks.run(getDatabase(), aba);

	}

	/**
	 * Stores the template with one statement and reloads the custom templates.
	 */
	public void addDateTemplate(final PredefinedDateTemplate template) {

		DatabaseAdapter aba = new DatabaseAdapter() {

			public void execute() throws SQLite.Exception, ConfigurationException {

				executeSql(SchemaScripts.storeDateTemplate(template));
				customTemplates = readDateTemplates(this);
			}
		};

		DatabaseTasks.run(getDatabase(), aba);

	}

	void loadDateTemplates() {
		customTemplates = readDateTemplates(null);
	}

	/**
	 * Null until templates have been read.
	 */
	public Vector getDateTemplates() {
		return customTemplates;
	}

	/**
	 * Builds templates from the template and template-day tables, keeping only dates that are
	 * project days or have day value -1; templates with no day rows are skipped.
	 */
	private Vector readDateTemplates(ProgressFilter ft) {

		ResultSet templateIDs = new ResultSet();
		HashtableResultSet templateCtgrs = new HashtableResultSet(new int[] { 0, -1, 1 }, true, false);

		// This local set shadows the allDays field, while loadAllDays below still replaces the
		// field.
		HashSet allDays = new HashSet();

		if (ft == null) {

			ProjectTask pr = new ProjectTask() {
				public void run() throws SQLite.Exception, ConfigurationException {
					readInto(SchemaScripts.selectDateTemplates(), templateIDs);
					readInto(SchemaScripts.selectDateTemplateDays(), templateCtgrs);
					HashtableResultSet days = loadAllDays(this);
					if (days != null) {
						for (Iterator dayIt = days.GetKeys().iterator(); dayIt.hasNext();) {
							DateEntry tempDate = new DateEntry((String) dayIt.next(), "0");
							allDays.add(tempDate);
						}
					}
				}

				public String getName() {
					return "GetCustomMultipleDateSelectTemplates.Reader";
				}
			};

			DatabaseTasks.run(getDatabase(), pr);
		} else {

			try {
				ft.readInto(SchemaScripts.selectDateTemplates(), templateIDs);
				ft.readInto(SchemaScripts.selectDateTemplateDays(), templateCtgrs);
				// get the days which are already defined for this projet
				HashtableResultSet days = loadAllDays(ft);
				if (days != null) {
					for (Iterator dayIt = days.GetKeys().iterator(); dayIt.hasNext();) {
						DateEntry tempDate = new DateEntry((String) dayIt.next(), "0");
						allDays.add(tempDate);
					}
				}
			} catch (SQLite.Exception e) {
				AbstractApplication.log(Level.INFO, "Cannot read CustomMultipleDateTemplates", e);
			}
		}

		Vector newCustomTemplates = new Vector();

		// Each template row holds the id in column 0 and the name in column 1.
		for (Iterator idIt = templateIDs.GetRows().iterator(); idIt.hasNext();) {
			String[] row = (String[]) idIt.next();
			String tempID = row[0];
			String tempName = row[1];
			Vector dateList = new Vector();

			Collection dates = templateCtgrs.GetValues(tempID);
			if (dates == null) {
				continue;
			}

			for (Iterator dateIt = dates.iterator(); dateIt.hasNext();) {
				String dayRecord = (String) dateIt.next();
				DateEntry tempDate = new DateEntry(dayRecord, "0");
				// DateEntry equality decides membership, so a template date matches a project day
				// built from the same string.
				if (allDays.contains(tempDate) || tempDate.day.mDay == -1) {
					dateList.add(tempDate);
				}
			}
			// The id string must parse as an integer.
			PredefinedDateTemplate template = new PredefinedDateTemplate(tempName, dateList, Integer.parseInt(tempID));
			newCustomTemplates.add(template);
		}

		return newCustomTemplates;
	}

	/** Hashtable[list ID->Boolean] */
	public Hashtable getSelectedSELists() {
		// Reads through a task on the shared storage's database.
		return readSelectedSELists(null);
	}

	/** Hashtable[list ID->Boolean] */
	public static Hashtable readSelectedSELists(ProgressFilter ft) {

		// With a null filter the shared instance must exist; each row maps a list id to true when
		// its second column is 1.
		final Hashtable selecteSes = new Hashtable();
		final ResultSet selectedSesRS = new ResultSet();

		if (ft == null) {

			ProjectTask pr = new ProjectTask() {
				public void run() throws SQLite.Exception, ConfigurationException {
					readInto(SchemaScripts.selectSelectedSELists(), selectedSesRS);
				}

				public String getName() {
					return "ReadProjectSelectedSELists";
				}
			};
			DatabaseTasks.run(instance.getDatabase(), pr);

		} else {

			try {
				ft.readInto(SchemaScripts.selectSelectedSELists(), selectedSesRS);
			} catch (SQLite.Exception e) {
				AbstractApplication.log(Level.INFO, "Could not read selected se lists", e);
			}
		}

		for (int row = 0; row < selectedSesRS.GetRowCount(); row++) {
			String[] rowValues = (String[]) selectedSesRS.GetRows().get(row);
			selecteSes.put(Integer.parseInt(rowValues[0]), (Integer.parseInt(rowValues[1]) == 1) ? true : false);
		}

		return selecteSes;
	}

	/**
	 * Deletes every stored list selection and inserts one row per map entry; values must be
	 * Boolean.
	 */
	public void saveSelectedSELists(final Hashtable selections) {

		DatabaseAdapter aba = new DatabaseAdapter() {

			public void execute() throws SQLite.Exception, ConfigurationException {

				executeSql(SchemaScripts.deleteSelectedSELists());

				for (Iterator iterator = selections.keySet().iterator(); iterator.hasNext();) {
					Integer seid = (Integer) iterator.next();
					boolean newSEState = ((Boolean) selections.get(seid)).booleanValue();
					executeSql(SchemaScripts.insertSelectedSEList(seid.intValue(), newSEState));
				}
			}
		};

		DatabaseTasks.run(getDatabase(), aba);

	}

	/**
	 * Orders changes by ascending type; if either change is null the pair compares as equal.
	 */
	static class ProjectActionComparator implements Comparator {
		public int compare(Object o1, Object o2) {

			int result = 0;

			DomainChange pa1 = (DomainChange) o1;
			DomainChange pa2 = (DomainChange) o2;

			if (pa1 != null && pa2 != null) {

				result = pa1.type - pa2.type;
			}

			return result;
		}
	}
}
