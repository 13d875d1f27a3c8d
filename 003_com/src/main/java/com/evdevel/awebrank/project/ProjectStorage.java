/*
 * Keeps the open project's data in memory and moves it to and from the project database. Cached
 * result sets for search engines, keywords, domains, pages, aliases, found URLs, days and
 * competition are filled on demand and marked out of sync after each write, so the next getter
 * reads them again. Most getters take an optional DatabaseAccess: with one they read through that
 * open access, and without one they wrap the read in a ProjectDataAccess handed to readDatabases.
 * Writes are packaged as ProjectUpdater objects whose performUpdate issues statements, mostly
 * between begin and commit. One instance is kept in currentProject by getInstance and cleared by
 * close, and the matched-URL cache is shared under cacheLock.
 */
package com.evdevel.awebrank.project;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.AwrProjectLoader;
import com.evdevel.awebrank.LicenseManager;
import com.evdevel.awebrank.SearchEngineProjectInfo;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.crawl.AbstractRankTask;
import com.evdevel.awebrank.dates.DateSelection;
import com.evdevel.awebrank.db.BestPosResultSet;
import com.evdevel.awebrank.db.CompetitionResultSet;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainPageResultSet;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.db.DomainsResultSet;
import com.evdevel.awebrank.db.FoundURL;
import com.evdevel.awebrank.db.FoundURLsResultSet;
import com.evdevel.awebrank.db.IdFilterRule;
import com.evdevel.awebrank.db.MatchedURLResultSet;
import com.evdevel.awebrank.db.QueryResultSet;
import com.evdevel.awebrank.db.ReversedSEKeywordURLResultSet;
import com.evdevel.awebrank.db.SEKeywordURLResultSet;
import com.evdevel.awebrank.db.SEProjectSettingsResultSet;
import com.evdevel.awebrank.db.SimpleSEKeywordURLResultSet;
import com.evdevel.awebrank.db.SqlStatements;
import com.evdevel.awebrank.db.TriggerConditionsResultSet;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.prefs.PerformanceOptionsPanel;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.reports.TriggerReportData;
import com.evdevel.awebrank.reports.TriggerReportTemplate;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.reports.competition.CompetitionValueMap;
import com.evdevel.awebrank.ui.reports.competition.summary.CompetitionSummaryTable;
import com.evdevel.awebrank.ui.reports.competition.summary.SummaryCounts;
import com.evdevel.awebrank.ui.reports.competition.table.CompetitionModel;
import com.evdevel.awebrank.ui.reports.competition.table.CompetitionRow;
import com.evdevel.awebrank.ui.reports.competition.table.PositionChange;
import com.evdevel.data.DateEntry;
import com.evdevel.db.ApplicationDatabase;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.db.ProjectDatabase3;
import com.evdevel.db.ProjectDatabase;
import com.evdevel.db.ProjectSession;
import com.evdevel.db.SqlQueries;
import com.evdevel.db.schema.DbSchemaUpgradeTool;
import com.evdevel.emailclient.ServerEmailAccount;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectBase;
import com.evdevel.project.ProjectDataAccess;
import com.evdevel.project.ProjectUpdater;
import com.evdevel.resultset.DoubleHashtableResultSet;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.IntHashSetResultSet;
import com.evdevel.resultset.IntResultSet;
import com.evdevel.resultset.ResultSet;
import com.evdevel.keywordanalyzer.Website;
import com.evdevel.keywordanalyzer.WebsiteURL;
import com.evdevel.ui.DatabaseDelegate;
import com.evdevel.util.DesCipher;
import com.evdevel.util.FilterMatcher;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.IntHashTable;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;

import java.awt.Color;
import java.io.File;
import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

/**
 * Extends ProjectBase with the cached result sets below; every setter or updater that changes a
 * table marks the matching cache out of sync instead of patching it, so the reader methods refill
 * it from the database on their next call.
 */
public class ProjectStorage extends ProjectBase {

	/**
	 * Built once by getFoundURLsReader and reused for every reader-less loadFoundURLs call; its
	 * execute replaces foundUrls with the merged result.
	 */
	private ProjectDataAccess foundURLsReader;
	/**
	 * Maps a URL id to an IntHashSet of ids read from the MatchedURLs statements; filled by
	 * getMatchedURLIds and getMatchedURLIdsForSet and emptied by clearMatchedURLCache, each of
	 * which holds cacheLock while touching it.
	 */
	private IntHashTable matchedUrlCache = new IntHashTable();
	/**
	 * Guards matchedUrlCache; clearMatchedURLCache checks it for null before synchronizing on it.
	 */
	private Object cacheLock = new Object();

	/**
	 * Written by writeSearchEngineProjectSettings and refilled by readSEProjectSettings;
	 * getSEProjectSettings returns it without reading.
	 */
	private SEProjectSettingsResultSet seProjectSettings = new SEProjectSettingsResultSet();
	/**
	 * Keyed by activity ("1" active, "0" inactive) with search engine id strings as secondary
	 * keys, which is how GetSecondaryKeys("1") and GetSecondaryKeys("0") read it below.
	 */
	private HashtableResultSet searchEngines = new SearchEnginesCachedResultSet();
	/**
	 * Holds Query objects under primary key 1 with the query id as secondary key, and reversed by
	 * query name for getQueryByName.
	 */
	private QueryResultSet queries = new QueryResultSet();
	/**
	 * Aliases looked up by domain name (GetValues(domain.GetDomain())); readDomainAliases copies
	 * them onto each DomainValue.
	 */
	private DoubleHashtableResultSet domainAliases = new DoubleHashtableResultSet(new int[]{0, 1, 1, 1, 0});
	/**
	 * Two-level table from domain id to page id to DomainPage; readDomainPages links each page
	 * back to its DomainValue.
	 */
	private DomainPageResultSet domainPages = new DomainPageResultSet();
	/**
	 * Domains keyed by name and reversed by id, read before pages and aliases because both are
	 * linked to these objects.
	 */
	private DomainsResultSet domains = new DomainsResultSet();
	/**
	 * Found URLs keyed by URL text with FoundURL values; getOrAddURL adds new rows to it directly
	 * and marks it in sync.
	 */
	private FoundURLsResultSet foundUrls = new FoundURLsResultSet();

	/**
	 * The project's update days keyed by Julian day string, filled by loadAllDays and extended by
	 * addDayToAllDays.
	 */
	private HashtableResultSet allDays = new HashtableResultSet(new int[]{0, -1, 0});

	/**
	 * Return values of getSearchEngineState: on, off, or unknown when the engine has no row in the
	 * project.
	 */
	public final static int FLAG_ON = 1;
	public final static int FLAG_OFF = 0;
	public final static int FLAG_UNKNOWN = -1;

	/**
	 * Competition values by query id and search engine id; marked stale on construction and by
	 * every writer that touches competition rows.
	 */
	private CompetitionResultSet competition = new CompetitionResultSet();
	/**
	 * Built once for the class and shared by readCompetitionResults and getCompetitionValue.
	 */
	private final static String competitionSql = SqlStatements.selectCompetition();

	/**
	 * Created lazily by getAfterUpdateReportIds and dropped by resetProjectCaches so the next call
	 * builds a fresh reader.
	 */
	private AfterUpdateReportIdsReader afterUpdateReportIds;
	/**
	 * Null until loadDateTemplates or one of the date template writers runs; getDateTemplates
	 * returns it as it is.
	 */
	private Vector dateTemplates;

	/**
	 * Root page names used by getDefaultIndexAliases; getIndexAliases reads the project's own list
	 * from the IndexAliases table instead.
	 */
	private static final String[] DEFAULT_INDEX_ALIASES = { "index.html", "index.htm", "index.php",
			"index.jsp", "default.asp", "default.aspx" };
	/**
	 * Cached project index aliases; null means not read yet, and getIndexAliases hands out copies
	 * so callers cannot change the cache.
	 */
	private HashSet indexAliases;

	/**
	 * Opens the named project and reads its databases, returning the shared instance that
	 * getInstance keeps.
	 */
	public static ProjectStorage open(String projectFileName, AbstractProject ownerProject)
			throws ConfigurationException {
		return ProjectStorage.getInstance(projectFileName, true, ownerProject);
	}

	/**
	 * Returns the single shared project: the first call constructs it, later calls reopen it in
	 * place only when a different file name is asked for or the database reports that it needs
	 * reopening; otherwise the existing instance is returned untouched and readDatabases and
	 * ownerProject are ignored.
	 */
	public static ProjectStorage getInstance(final String projectFile, final boolean readDatabases,
			final AbstractProject ownerProject) throws ConfigurationException {
		if (currentProject == null) {
			currentProject = new ProjectStorage(projectFile, readDatabases, ownerProject);
		} else {
			// only if request to open another project or to force reopen database
			if (projectName.compareTo(projectFile) != 0 || ((ProjectStorage) currentProject).getDatabase().needsReopen()) {
				((ProjectStorage) currentProject).openProject(projectFile, readDatabases, ownerProject);
			}
		}
		// The cast is needed because currentProject is declared in the base class with a wider
		// type.
		return (ProjectStorage) currentProject;
	}

	/**
	 * Counts distinct update days across all available projects, minus ten, clamped at zero. For
	 * example 12 distinct days give 2 and 8 days give 0. The method opens each project's database
	 * in turn, so it finishes by rebuilding currentProject for the project that was open before.
	 */
	public static synchronized int getUpdateDateCount() {
		ProjectDatabase3 projectDb = null;
		AwrProjectLoader storage = null;
		ArrayList projects = null;
		// On the desktop the project list comes from a loader over the application's data folder;
		// in server mode the application storage supplies it.
		if (!AbstractApplication.IsInServerMode()) {
			try {
				storage = AwrProjectLoader.loadInstance(Application.GetApplicationFolder() + File.separator + "data", null, true);
				projects = storage.getAvailableProjectNames();
			} catch (ConfigurationException e) {
				// The loader is executed before returning even on failure so the work it started
				// is finished.
				if (storage != null) {
					storage.execute();
				}
				return 0;
			}
		} else {
			projects = AbstractApplication.GetApplicationStorage().getAvailableProjectNames();
		}
		// The static project name is saved first because the loop below declares a local
		// projectName for each project it visits, and the current one must be reopened at the end.
		String projectFile = projectName;
		HashSet<Integer> updateDates = new HashSet<Integer>();

		for (int i = 0; projects != null && i < projects.size(); i++) {
			String projectName = (String) projects.get(i);
			// Server databases are fetched by project name, while local projects open the
			// project.db file under the data folder.
			if (isServerDatabase()) {
				projectDb = ProjectDatabase.getProjectDatabase(projectName, true);
			} else {
				projectDb = ProjectSession.open(projectName, "project.db", Application.GetApplicationFolder() + File.separator + "data" + File.separator);
			}

			// A project whose database cannot be connected is skipped after its upgrade tool is
			// cleared, so one broken project does not stop the count.
			if (!projectDb.isOpen()) {
				try {
					projectDb.connect(false);
				} catch (ConfigurationException e) {
					DbSchemaUpgradeTool projectPreferences = projectDb.getUpgradeTool();
					if (projectPreferences != null) {
						projectPreferences.clearAll();
					}
					AbstractApplication.log(Level.INFO, "Unable to initialize project preferences database to read update dates for project '" + projectName + "': ", e);
					continue;
				} catch (Throwable e) {
					AbstractApplication.log(Level.INFO, "Unknown exception for project '" + projectName + "': ", e);
					continue;
				}
			}
			// The reader adds every parsable day of this project to the shared set, so a day
			// present in several projects counts once; rows that fail to parse are skipped.
			AbstractProject.readDatabases(projectDb, new ProjectDataAccess() {
				@Override
				public void execute() throws SQLite.Exception {
					ResultSet allUpdateDates = new ResultSet();
					try {
						queryInto(SqlStatements.selectAllDays(), allUpdateDates);
					} catch (SQLite.Exception e) {
						AbstractApplication.log(Level.INFO, "Unable to read update dates for project '" + projectName + "'", e);
						return;
					}
					for (int i = 0; i < allUpdateDates.GetRowCount(); i++) {
						String[] dayRow = (String[]) allUpdateDates.GetRows().elementAt(i);
						try {
							Integer day = Integer.valueOf(dayRow[0]);
							updateDates.add(day);
						} catch (NumberFormatException e) {
							continue;
						}
					}
				}

				@Override
				public String getTitle() {
					return "UpdateDateReader";
				}			
			});
			
			// Each project's database is closed and its upgrade tool cleared before moving on, so
			// only one project is open at a time.
			projectDb.close();
			DbSchemaUpgradeTool projectPreferences = projectDb.getUpgradeTool();
			if (projectPreferences != null) {
				projectPreferences.clearAll();
			}
			// Stops scanning once more than 55 distinct days are known (size minus 10 above 45),
			// since a larger set no longer changes the outcome the caller needs from it.
			if (updateDates.size() - 10 > 45) {
				break;
			}
		}
		// Finishes the loader opened in desktop mode after the scan.
		if (storage != null) {
			storage.execute();
		}
		// reopen the current project
		if (projectFile != null) {
			try {
				// Rebuilt without reading databases and without an owner; if this fails
				// currentProject keeps its previous value and only a log entry is written.
				currentProject = new ProjectStorage(projectFile, false, null);
			} catch (ConfigurationException e) {
				AbstractApplication.log(Level.INFO, "Unable to initialize project preferences database for project '" + projectFile + "'", e);
			}
		}
		// Example: 60 collected days give 50; 7 days give -3, returned as 0.
		int count = updateDates.size() - 10;
		return count >= 0 ? count : 0;
	}

	/**
	 * Private so instances come only through getInstance and getUpdateDateCount; competition
	 * starts out of sync so the first competition read goes to the database.
	 */
	private ProjectStorage(final String projectFile, final boolean readDatabases, AbstractProject ownerProject)
			throws ConfigurationException {
		super(projectFile, readDatabases, ownerProject);

		competition.SetInSync(false);		
	}

	/**
	 * With a reader the pages and aliases are read through it, each of which reads domains first,
	 * so the returned domains are linked to current pages and aliases. Without a reader the same
	 * two reads run inside a ProjectDataAccess.
	 */
	public DomainsResultSet getDomains(DatabaseAccess databaseReader) {
		if (databaseReader != null) {
			getDomainPages(databaseReader);
			getDomainAliases(databaseReader);
			return domains;
		}
		// isAvailable is true only while at least one of the three caches is out of sync.
		ProjectDataAccess reader = new ProjectDataAccess() {
			@Override
			public boolean isAvailable() {
				return !domainPages.IsInSync() || !domains.IsInSync() || !domainAliases.IsInSync();
			}

			@Override
			public void execute() throws SQLite.Exception {
				getDomainPages(this);
				getDomainAliases(this);
			}
			
			@Override
			public String getTitle() {
				return "DomainReader";
			}
		};
		// The shared domains field is returned after the read, whether or not a refresh took
		// place.
		getProject().readDatabases(reader);
		return domains;
	}

	/**
	 * Static so trigger and report code can read domains from any access; a null target gets a
	 * fresh set, and a stale one is reset for alias display before the merge.
	 */
	public static DomainsResultSet readDomains(DatabaseAccess databaseReader, DomainsResultSet domains) {
		try {
			if (domains == null) {
				domains = new DomainsResultSet();
			}
			// ResetForAliasShowDomain runs only on an out-of-sync set, so a set already in sync
			// keeps its contents when merged.
			if (!domains.IsInSync()) {
				domains.ResetForAliasShowDomain();
			}
			// Returns null when the statement fails, so callers relying on the result must check
			// it.
			return (DomainsResultSet) databaseReader.mergeInto(domains, SqlStatements.selectDomains());
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * With a reader the pages are merged directly into the cached set; without one the read is
	 * wrapped and runs only through readDatabases.
	 */
	public DomainPageResultSet getDomainPages(DatabaseAccess databaseReader) {
		if (databaseReader != null) {
			return readDomainPages(databaseReader, domainPages, domains);
		}
		ProjectDataAccess reader = new ProjectDataAccess() {
			@Override
			public boolean isAvailable() {
				return !domainPages.IsInSync() || !domains.IsInSync();
			}

			@Override
			public void execute() throws SQLite.Exception {
				readDomainPages(this, domainPages, domains);
			}
			
			@Override
			public String getTitle() {
				return "DomainPageReader";
			}
		};
		getProject().readDatabases(reader);
		return domainPages;
	}

	/**
	 * Reads domains, then merges pages and, when the page set had been stale, points each
	 * DomainPage at its DomainValue. Null arguments are replaced by fresh sets, which lets
	 * getURLTriggerConditions call it with nulls.
	 */
	public static DomainPageResultSet readDomainPages(DatabaseAccess databaseReader, DomainPageResultSet domainPages,
			DomainsResultSet domains) {
		try {
			if (domainPages == null) {
				domainPages = new DomainPageResultSet();
			}
			if (domains == null) {
				domains = new DomainsResultSet();
			}
			// read domains before setting DomainPage primary and secondary keys
			readDomains(databaseReader, domains);

			// Sync state is sampled before the merge because mergeInto may mark the set in sync,
			// and only a set that was stale needs its pages relinked.
			boolean isInSync = domainPages.IsInSync();
			DomainPageResultSet result = (DomainPageResultSet) databaseReader.mergeInto(domainPages,
					SqlStatements.selectPages());
			if (!isInSync) {	
				// need to update the DomainPage objects to reference the Domain objects
				Collection keys = domainPages.GetKeys();
				// No keys means no pages were read, so there is nothing to link.
				if (keys == null) {
					return result;
				}
				for (Iterator iter = keys.iterator(); iter.hasNext();) {
					Object domainId = iter.next();
					Collection pageIds = domainPages.GetSecondaryKeys(domainId);
					if (pageIds == null) {
						continue;
					}
					for (Iterator iter2 = pageIds.iterator(); iter2.hasNext();) {
						Object pageId = iter2.next();
						DomainPage domainPage = (DomainPage) result.GetValue(domainId, pageId);
						// The domain is looked up by the page's domain id in the domains set read
						// just above.
						domainPage.SetDomain(domains.GetDomainForId(domainPage.GetDomainId()));
					}
				}
			}
			return result;
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * The websites added to the keyword analysis beside the project's own domains, with their
	 * pages (KeywordAnalysisWebsites / KeywordAnalysisWebsitePages). Their ids are kept negated,
	 * as the statements that delete them expect, so they never meet a domain id.
	 */
	public Website[] getAdditionalWebsites(DatabaseAccess databaseReader) {
		if (databaseReader != null) {
			return readAdditionalWebsites(databaseReader);
		}
		// A one-element array lets the anonymous reader hand its result back to this method.
		final Website[][] result = new Website[1][];
		ProjectDataAccess reader = new ProjectDataAccess() {
			@Override
			public void execute() throws SQLite.Exception {
				result[0] = readAdditionalWebsites(this);
			}

			@Override
			public String getTitle() {
				return "AdditionalWebsitesReader";
			}
		};
		getProject().readDatabases(reader);
		return result[0];
	}

	/**
	 * Builds one Website per KeywordAnalysisWebsites row and attaches page rows to their site by
	 * id. Returns null if either statement fails.
	 */
	public static Website[] readAdditionalWebsites(DatabaseAccess databaseReader) {
		try {
			ResultSet sites = new ResultSet();
			databaseReader.queryInto(SqlQueries.selectKeywordAnalysisWebsites(), sites);
			ResultSet pages = new ResultSet();
			databaseReader.queryInto(SqlQueries.selectKeywordAnalysisWebsitePages(), pages);

			Vector siteRows = sites.GetRows();
			// The array has one slot per site row, in query order.
			Website[] websites = new Website[siteRows.size()];
			HashMap byId = new HashMap();
			for (int i = 0; i < siteRows.size(); i++) {
				String[] row = (String[]) siteRows.get(i);
				int id = Integer.parseInt(row[0]);
				// Example: a site row with id 4 becomes a Website with id -4 and is stored in byId
				// under 4.
				websites[i] = new Website(row[1], -id, new ArrayList(), Color.black, -1);
				byId.put(new Integer(id), websites[i]);
			}
			Vector pageRows = pages.GetRows();
			for (int i = 0; i < pageRows.size(); i++) {
				String[] row = (String[]) pageRows.get(i);
				// The page row's site id is taken as an absolute value, so 4 and -4 both find the
				// site stored under 4; a page id 7 becomes WebsiteURL id -7.
				Website website = (Website) byId.get(new Integer(Math.abs(Integer.parseInt(row[1]))));
				// Pages whose site is not in the site list are dropped.
				if (website != null) {
					website.GetURLs().add(new WebsiteURL(row[2], -Integer.parseInt(row[0])));
				}
			}
			return websites;
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Same pattern as getDomainPages: direct read with a reader, otherwise a wrapped read offered
	 * while domains or aliases are stale.
	 */
	public DoubleHashtableResultSet getDomainAliases(DatabaseAccess databaseReader) {
		if (databaseReader != null) {
			return readDomainAliases(databaseReader, domainAliases, domains);
		}
		ProjectDataAccess reader = new ProjectDataAccess() {
			@Override
			public boolean isAvailable() {
				return !domains.IsInSync() || !domainAliases.IsInSync();
			}

			@Override
			public void execute() throws SQLite.Exception {
				readDomainAliases(this, domainAliases, domains);
			}

			@Override
			public String getTitle() {
				return "DomainAliasesReader";
			}
		};
		getProject().readDatabases(reader);
		return domainAliases;
	}

	/**
	 * Reads domains first, merges aliases, and when the alias set was stale hands each domain its
	 * alias list looked up by domain name. Returns null if a statement fails.
	 */
	public static DoubleHashtableResultSet readDomainAliases(DatabaseAccess databaseReader,
			DoubleHashtableResultSet domainAliases, DomainsResultSet domains) {
		try {
			if (domainAliases == null) {
				domainAliases = new DoubleHashtableResultSet(new int[]{0, 1, 1, 1, 0});
			}
			if (domains == null) {
				domains = new DomainsResultSet();
			}
			// read domains before setting the domain aliases
			readDomains(databaseReader, domains);

			// Sampled before the merge for the same reason as in readDomainPages.
			boolean isInSync = domainAliases.IsInSync();
			databaseReader.mergeInto(domainAliases, SqlStatements.selectAliases());

			if (!isInSync) {
				// need to update the Domain objects to reference the DomainAlias  objects
				Set keys = domains.GetKeysReversed();
				for (Iterator iter = keys.iterator(); iter.hasNext();) {
					Integer domainId = (Integer) iter.next();
					DomainValue domain = domains.GetDomainForId(domainId);
					domain.SetAliases(domainAliases.GetValues(domain.GetDomain()));
				}
			}
			return domainAliases;
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Gets the search engines associated with the project. If necessary reads
	 * values from the database first.
	 */
	public HashtableResultSet getSearchEngines(DatabaseAccess databaseReader) {
		if (databaseReader != null) {
			return ProjectStorage.readSearchEngines(databaseReader, searchEngines, true, null);
		}
		ProjectDataAccess reader = new ProjectDataAccess() {
			@Override
			public boolean isAvailable() {
				return !searchEngines.IsInSync();
			}

			@Override
			public void execute() throws SQLite.Exception {
				ProjectStorage.readSearchEngines(this, searchEngines, true, null);
			}			
			
			@Override
			public String getTitle() {
				return "SearchEngineReader";
			}
		};
		// Reads through Project.readDatabases on this project's database instead of
		// getProject().readDatabases; the cached searchEngines set is returned afterwards.
		Project.readDatabases(getDatabase(), reader);
		return searchEngines;
	}

	/**
	 * Gets if the given search engine is active in the current project.
	 */
	public boolean hasSearchEngine(int searchEngineId, DatabaseAccess reader) {
		// Reads the search engines first (through reader if given) and checks the active ids only.
		return getSearchEngineMap(reader).containsKey(searchEngineId);
	}

	/**
	 * Builds a map from each active engine id to its display name from SearchEngineRegistry; an
	 * empty map is returned when no engine is active.
	 */
	public HashMap getSearchEngineMap(DatabaseAccess reader) {
		HashMap result = new HashMap();
		Collection activeSE = getSearchEngines(reader).GetSecondaryKeys("1"); // active search engine ids
		if (activeSE == null) {
			return result;
		}
		for (Iterator iter = activeSE.iterator(); iter.hasNext();) {
			// Secondary keys are strings, so each is parsed back to an Integer for the map key.
			Integer id = Integer.parseInt(iter.next().toString());
			result.put(id, SearchEngineRegistry.getInstance().getDisplayNameById(id));
		}
		return result;
	}

	/**
	 * Reads into a fresh set without applying the saved list selections, leaving the cached
	 * searchEngines untouched.
	 */
	public HashtableResultSet loadSearchEngines() {
		final SearchEnginesCachedResultSet loadedEngines = new SearchEnginesCachedResultSet();
		ProjectDataAccess p = new ProjectDataAccess() {
			@Override
			public void execute() throws SQLite.Exception {
				ProjectStorage.readSearchEngines(this, loadedEngines, false, null);
			}

			@Override
			public String getTitle() {
				return "SearchEngineReader";
			}
		};
		Project.readDatabases(getDatabase(), p);
		return loadedEngines;
	}

	/**
	 * Groups engine activity rows into targetSE and, when applySelection is set, overrides
	 * activity from the saved engine lists. Returns null if the read fails.
	 */
	public static HashtableResultSet readSearchEngines(DatabaseAccess databaseReader, HashtableResultSet targetSE,
			boolean applySelection, ArrayList currentQueries) {
		try {
			if (targetSE == null) {
				targetSE = new SearchEnginesCachedResultSet(); // initialize in case it is not done
			}
			// Sampled before applyGroup so engines no longer known to the registry are pruned only
			// when the set was refreshed from a stale state.
			boolean isInSync = targetSE.IsInSync();
			// The cast assumes targetSE is a SearchEnginesCachedResultSet, which holds for the
			// null case above and for the fields and callers in this class.
			SearchEnginesCachedResultSet searchEngines = (SearchEnginesCachedResultSet) databaseReader.applyGroup(targetSE,
					SqlStatements.selectSearchEngineActivity(), false);

			if (applySelection) {
				ArrayList idFilterRules = currentQueries;
				// Without explicit rules the application's stored engine lists are used.
				if (currentQueries == null) {
					idFilterRules = Application.GetStorage().getSeLists();
				}
				Hashtable selections = readSelectedSELists(databaseReader);
				// Nothing is overridden when there are no rules or no saved selections.
				if (idFilterRules.size() > 0 && selections.size() > 0) {
					for (Iterator iter = idFilterRules.iterator(); iter.hasNext();) {
						IdFilterRule filter = (IdFilterRule) iter.next();
						Boolean isSelected = (Boolean) selections.get(filter.getId());
						if (isSelected == null) {
							continue;
						}
						// A list counts as checked only when it is both selected in this project
						// and enabled.
						boolean checked = isSelected.booleanValue() && filter.isEnabled();

						IntHashSet included = filter.getIncluded();
						IntHashSet excluded = filter.getExcluded();
						int itemKeys[] = included.getKeys();
						for (int i = 0; i < itemKeys.length; i++) {
							int key = itemKeys[i];
							// Example: a checked rule including engines 3 and 5 and excluding 5
							// stores 3 as "1" and 5 as "0"; an unchecked rule stores both as "0".
							searchEngines.PutKeyValue(checked && !excluded.contains(key) ? "1" : "0",
									Integer.toString(key), Integer.toString(key), true);
						}
					}
				}
			}
			// Removes engines the registry no longer considers valid.
			if (!isInSync) {
				searchEngines.ClearMissingSEs();
			}
			return searchEngines;
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Writes all project changes in one transaction, then stores engine settings as preferences
	 * and marks every affected cache stale so later getters reread the database.
	 */
	public void saveProjectChanges(final AbstractList seChanges, final AbstractList betaSEchanges,
			final AbstractList queryChanges, final AbstractList betaQueryChanges, final AbstractList domainChanges,
			final AbstractList otherChanges, final HashMap seSettings) throws SQLite.Exception {
		ProjectUpdater updater = new ProjectUpdater() {
			@Override
			public void performUpdate() throws SQLite.Exception {
				// The whole set of inserts shares one begin/commit pair.
				prepare("begin; ");
				insertSearchEngines(seChanges, true, this);
				// Beta search engines are inserted as inactive, regular ones as active.
				insertSearchEngines(betaSEchanges, false, this);

				// Regular and beta queries are inserted together; insertQueries skips names
				// already present.
				ArrayList queries = new ArrayList();
				queries.addAll(queryChanges);
				queries.addAll(betaQueryChanges);
				insertQueries(queries, this);

				insertDomains(domainChanges, this);

				// otherChanges are merged into the project's index aliases.
				saveProjectKeysInternal(otherChanges, this);
				prepare("commit; ");
			}
		};
		getProject().updateDatabase(updater);
		// Preferences are saved one by one and then flushed once with savePreferences; an empty or
		// null map skips both.
		if (seSettings != null && seSettings.keySet().size() > 0) {
			Iterator iter = seSettings.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				savePreference((String) entry.getKey(), (String) entry.getValue());
			}
			savePreferences();
		}

		// Every cache this method can affect is marked stale, including the settings written
		// above.
		searchEngines.SetInSync(false);
		queries.SetInSync(false);
		domainAliases.SetInSync(false);
		domainPages.SetInSync(false);
		domains.SetInSync(false);
		seProjectSettings.SetInSync(false);
	}

	/**
	 * Returns an updater that removes all top-sites rows in one transaction; the caller runs it.
	 */
	public ProjectUpdater createDeleteTopSitesAdapter() {
		return new ProjectUpdater() {
			@Override
			public String getUpdaterName() {
				return "DeleteTopSitesAdapter";
			}

			@Override
			public void performUpdate() throws SQLite.Exception {
				prepare("begin; ");
				prepare(SqlStatements.deleteAllTopSites());
				prepare("commit; ");
			}
		};
	}

	/**
	 * Resets the rank-updated markers on domains and, depending on the flags, the page-rank and
	 * moz-rank markers on URLs and pages, all in one transaction.
	 */
	public void resetPageRankUpdated(final boolean isGooglePageRankReset, final boolean isGoogleEnabled,
			final boolean isMozRankReset) {
		ProjectUpdater updater = new ProjectUpdater() {
			@Override
			public String getUpdaterName() {
				return "ResetPageRankUpdated";
			}

			@Override
			public void performUpdate() throws SQLite.Exception {
				prepare("begin; ");
				// The domain reset gets all three flags; the URL and page resets below follow only
				// the two reset flags.
				prepare(SqlStatements.resetDomainRankUpdated(isGooglePageRankReset, isGoogleEnabled, isMozRankReset));

				if (isGooglePageRankReset) {					
					prepare(SqlStatements.resetPageRankUpdated());					
					prepare(SqlStatements.resetPagePageRankUpdated());					
				}
				if (isMozRankReset) {					
					prepare(SqlStatements.resetMozRankUpdated());					
					prepare(SqlStatements.resetPageMozRankUpdated());					
				}
				prepare("commit; ");
			}
		};
		getProject().updateDatabase(updater);
	}

	/**
	 * Returns an updater deleting dates and day rows between fromDate and toDate inclusive of
	 * whatever range the statements use.
	 */
	public ProjectUpdater createRemoveDaysAdapter(final int fromDate, final int toDate) {
		// Evaluated when the adapter is created, not when it runs: the range counts as reaching
		// today only if toDate equals today's Julian day at that moment.
		final boolean fullUpdate = (toDate == new JulianDay(new Date()).GetJulianDay());

		return new ProjectUpdater() {
			@Override
			public String getUpdaterName() {
				return "RemoveDaysAdapter";
			}

			@Override
			public void performUpdate() throws SQLite.Exception {
				prepare("begin; ");
				
				// Both date tables are cleared for the same range inside the transaction.
				prepare(SqlStatements.deleteDatesBetween(fromDate, toDate));				
				prepare(SqlStatements.deleteAllDaysBetween(fromDate, toDate));				

				// When the range reaches today, the updated-today rows are removed and the
				// FullUpdateToday preference is reset to "0".
				if (fullUpdate) {					
					prepare(SqlStatements.deleteUpdateToday());					
					prepare(SqlQueries.insertOrReplaceProjectPreference("FullUpdateToday", "0"));
				}
				prepare("commit; ");
				// allDays is marked stale after the commit so the next getAllDaysSet rereads the
				// days.
				allDays.SetInSync(false);
			}
		};
	}

	/**
	 * Returns an updater that empties all rank, URL, match, day, competition and best position
	 * data of the project.
	 */
	public ProjectUpdater createResetProjectAdapter()
	{
		// allDays is marked stale when the adapter is created, before the reset has run.
		allDays.SetInSync(false);
		return new UpdateAdapter() {
			@Override
			public String getUpdaterName() {
				return "ResetProjectAdapter";
			}

			@Override
			public void performUpdate() throws SQLite.Exception {
				// All deletions run in one transaction.
				prepare("begin; ");
				prepare(SqlStatements.deleteAllTopSites());
				execute(SqlStatements.deleteAllRankData());
				prepare(SqlStatements.deleteAllUrls());
				prepare(SqlStatements.deleteAllMatchedUrls());
				prepare(SqlStatements.deleteAllDays());
				prepare(SqlStatements.deleteAllCompetition());
				prepare(SqlStatements.deleteAllBestPositions());
				prepare(SqlStatements.resetURLTitles());
				prepare(SqlStatements.resetURLDescriptions());
				prepare(SqlStatements.resetTitleDescriptions());
				prepare(SqlStatements.deleteAllSeKeywordUrls());
				prepare(SqlStatements.deleteAllDates());
				prepare("commit; ");
				// vacuum runs after commit because SQLite does not allow it inside a transaction.
				prepare("vacuum; ");
				// The found URL and competition caches and the matched-URL cache are dropped only
				// after the data is gone.
				foundUrls.SetInSync(false);
				competition.SetInSync(false);
				clearMatchedURLCache();
			}
		};
	}

	/**
	 * Applies a batch of domain changes in one transaction and then recomputes URL matches for
	 * pages that were added or whose domain's aliases changed.
	 */
	public ProjectUpdater createDomainsProjectAdapter(final ArrayList domainChanges) {
		return new UpdateAdapter() {
			@Override
			public String getUpdaterName() {
				return "DomainsProjectAdapter";
			}

			@Override
			public void performUpdate() throws SQLite.Exception {
				// An empty or null batch leaves the database untouched.
				if (domainChanges == null || domainChanges.size() == 0) {
					return;
				}
				prepare("begin; ");
				HashSet pages = new HashSet();
				// Sorts the caller's list in place by status, so lower status values apply first;
				// for example status -1 updates run before status 2 deletes and before status 5
				// inserts.
				Collections.sort(domainChanges, new ActionTypeComparator());
				for (Iterator iter = domainChanges.iterator(); iter.hasNext();) {
					ProjectComponent component = (ProjectComponent) iter
							.next();
					ArrayList result = applyDomainChange(component, this);
					// Only statuses 5, 6, 9 and 10 return pages whose matches must be recomputed.
					if (result != null
							&& result.size() > 0
							&& (component.status == 5 || component.status == 6
									|| component.status == 9 || component.status == 10)) {
						pages.addAll(result);
					}
				}
				prepare("commit; ");
				// The caches are marked stale before insertMatchedURLs so its getDomainPages call
				// rereads the pages inserted above.
				domainPages.SetInSync(false);
				domains.SetInSync(false);
				domainAliases.SetInSync(false);
				// Runs its own begin/commit after this transaction has committed.
				insertMatchedURLs(pages, this);
			}
		};
	}

	/**
	 * Same as the batch version for a single change; a null change does nothing.
	 */
	public ProjectUpdater createDomainProjectAdapter(final ProjectComponent projectComponent) {
		return new UpdateAdapter() {
			@Override
			public String getUpdaterName() {
				return "DomainProjectAdapter";
			}

			@Override
			public void performUpdate() throws SQLite.Exception {
				if (projectComponent == null) {
					return;
				}
				prepare("begin; ");
				
				ArrayList result = applyDomainChange(projectComponent, this);
				prepare("commit; ");
				domains.SetInSync(false);
				domainPages.SetInSync(false);
				domainAliases.SetInSync(false);
				// Matches are recomputed only for statuses that return pages.
				if (projectComponent.status == 5 || projectComponent.status == 6
						|| projectComponent.status == 9 || projectComponent.status == 10) {
					insertMatchedURLs(result, this);
				}
			}
		};
	}

	/**
	 * Applies one search engine change in its own transaction and marks the engine cache stale; a
	 * null change does nothing.
	 */
	public ProjectUpdater createSEProjectAdapter(final ProjectComponent projectComponent) {
		return new UpdateAdapter() {
			@Override
			public String getUpdaterName() {
				return "SEProjectAdapter";
			}

			@Override
			public void performUpdate() throws SQLite.Exception {
				if (projectComponent == null) {
					return;
				}
				prepare("begin; ");
				applySEChange(projectComponent, this);
				prepare("commit; ");
				searchEngines.SetInSync(false);
			}
		};
	}

	/**
	 * Applies one query change in its own transaction and marks the query cache stale.
	 */
	public ProjectUpdater createQueryProjectAdapter(final ProjectComponent projectComponent) {
		return new UpdateAdapter() {
			@Override
			public String getUpdaterName() {
				return "QueryProjectAdapter";
			}

			@Override
			public void performUpdate() throws SQLite.Exception {
				if (projectComponent == null) {
					return;
				}
				prepare("begin; ");
				applyQueryChange(projectComponent, this);
				prepare("commit; ");
				queries.SetInSync(false);
			}
		};
	}

	/**
	 * Applies a list of query changes in one transaction; a null list does nothing, an empty list
	 * commits an empty transaction.
	 */
	public ProjectUpdater createQueriesProjectAdapter(final ArrayList projectComponents) {
		return new UpdateAdapter() {
			@Override
			public String getUpdaterName() {
				return "QueriesProjectAdapter";
			}

			@Override
			public void performUpdate() throws SQLite.Exception {
				if (projectComponents == null) {
					return;
				}
				prepare("begin; ");
				for (Iterator iter = projectComponents.iterator(); iter.hasNext();) {
					ProjectComponent component = (ProjectComponent) iter
							.next();
					applyQueryChange(component, this);
				}
				prepare("commit; ");
				queries.SetInSync(false);
			}
		};
	}

	/**
	 * Applies engine, query and domain changes together in one transaction, then recomputes URL
	 * matches for added pages and, when filterManagerActive is set, for every domain's root page.
	 */
	public ProjectUpdater createProjectDatabaseAdapter(final ArrayList searchEngineChanges,
			final ArrayList queryChanges, final ArrayList domainChanges, final boolean filterManagerActive) {
		return new UpdateAdapter() {
			@Override
			public String getUpdaterName() {
				return "ProjectDatabaseAdapter";
			}

			@Override
			public void performUpdate() throws SQLite.Exception {
				// Engines first, then queries, then domains sorted by status.
				prepare("begin; ");
				if (searchEngineChanges != null) {
					for (Iterator iter = searchEngineChanges.iterator(); iter.hasNext();) {
						ProjectComponent projectComponent = (ProjectComponent) iter
								.next();
						applySEChange(projectComponent, this);
					}
				}
				if (queryChanges != null) {
					for (Iterator iter = queryChanges.iterator(); iter.hasNext();) {
						ProjectComponent projectComponent = (ProjectComponent) iter
								.next();
						applyQueryChange(projectComponent, this);
					}
				}

				// Stays null until a page needs matching, so insertMatchedURLs returns at once
				// when there is nothing to do.
				HashSet matchingPageIds = null;
				if (domainChanges != null) {
					Collections.sort(domainChanges, new ActionTypeComparator());
					for (Iterator iter = domainChanges.iterator(); iter.hasNext();) {
						ProjectComponent projectComponent = (ProjectComponent) iter.next();
						ArrayList pageIds = applyDomainChange(projectComponent, this);
						// Pages from statuses 5, 6, 9 and 10 are collected into one set so a page
						// returned twice is matched once.
						if (pageIds != null
								&& (projectComponent.status == 6 || projectComponent.status == 5
										|| projectComponent.status == 9 || projectComponent.status == 10)) {
							if (matchingPageIds == null) {
								matchingPageIds = new HashSet();
							}
							matchingPageIds.addAll(pageIds);
						}
					}
				}
				
				// The caches are marked stale after commit so the getDomains and getDomainPages
				// calls below reread the new rows.
				prepare("commit; ");
				searchEngines.SetInSync(false);
				queries.SetInSync(false);
				
				// Also drops the index aliases and after-update report ids.
				resetProjectCaches();
				domainAliases.SetInSync(false);
				domainPages.SetInSync(false);
				domains.SetInSync(false);
				
				// Every domain's "/" page is added so root pages get their matches recomputed too.
				if (filterManagerActive) {
					// need to add the domain homepages:
					DomainsResultSet domains = getDomains(this);
					if (domains != null) {
						Collection domainNames = domains.GetKeys();
						for (Iterator iter = domainNames.iterator(); iter.hasNext();) {
							String domainName = (String) iter.next();
							Integer domainId = ((DomainValue) domains.GetValue(domainName)).GetId();
							Collection pageIds = getDomainPages(this).GetSecondaryKeys(domainId);
							if (pageIds == null) {
								continue;
							}
							for (Iterator iterator = pageIds.iterator(); iterator.hasNext();) {
								Integer pageId = (Integer) iterator.next();
								DomainPage domainPage = (DomainPage) getDomainPages(this).GetValue(domainId, pageId);
								// Only the root page "/" of each domain is added.
								if (domainPage.GetPage().equals("/")) {
									if (matchingPageIds == null || !matchingPageIds.contains(domainPage)) {
										if (matchingPageIds == null) {
											matchingPageIds = new HashSet();
										}
										matchingPageIds.add(domainPage);
									}
								}
							}
						}
					}
				}
				// Null or empty set makes insertMatchedURLs return without writing.
				insertMatchedURLs(matchingPageIds, this);
			}
		};
	}

	/**
	 * Deletes the given search engines from the project when they are valid and already present as
	 * active or inactive. A null or empty list does nothing.
	 */
	public void updateSEKeywords(final ArrayList seIds) {
		if (seIds == null || seIds.size() == 0) {
			return;
		}

		ProjectUpdater updater = new ProjectUpdater() {
			@Override
			public void performUpdate() throws SQLite.Exception {
				// refresh active search engines
				getSearchEngines(this);
				if (searchEngines == null) {
					return;
				}
				prepare("begin; ");
				Collection active = searchEngines.GetSecondaryKeys("1");
				Collection inactive = searchEngines.GetSecondaryKeys("0");

				for (Iterator iter = seIds.iterator(); iter.hasNext();) {
					Integer seId = (Integer) iter.next();
					// Ids the registry rejects are skipped.
					if (SearchEngineRegistry.getInstance().isValidSubEngineId(seId)) {
						String seIdStr = seId.toString();
						boolean isActive = false;
						if (active != null) {
							isActive = active.contains(seIdStr);
						}
						boolean isInactive = false;
						if (inactive != null) {
							isInactive = inactive.contains(seIdStr);
						}
						// Engines the project does not contain are skipped, so only existing rows
						// are deleted.
						if (!isInactive && !isActive) {
							continue;
						}
						prepare(SqlStatements.deleteSearchEngine(seId));						
					}
				}
				
				prepare("commit; ");
				// Competition is marked stale too, since its values are per engine.
				searchEngines.SetInSync(false);
				competition.SetInSync(false);
			}
		};
		getProject().updateDatabase(updater);
	}

	/**
	 * Looks the id up in the active list first, then the inactive list; a null set yields
	 * FLAG_OFF. Example: engine 7 listed under "0" gives FLAG_OFF, and an engine in neither list
	 * gives FLAG_UNKNOWN.
	 */
	public static int getSearchEngineState(int searchEngineId, HashtableResultSet activeSearchEngines) {
		if (activeSearchEngines == null) {
			return FLAG_OFF;
		}
		String key = String.valueOf(searchEngineId);
		Collection activeSE = activeSearchEngines.GetSecondaryKeys("1"); // active search engine ids
		if (activeSE != null && activeSE.contains(key)) {
			return FLAG_ON;
		}

		Collection inactiveSE = activeSearchEngines.GetSecondaryKeys("0"); // inactive
		if (inactiveSE != null && inactiveSE.contains(key)) {
			return FLAG_OFF;
		}
		// never set for this search engine
		return FLAG_UNKNOWN;
	}

	/**
	 * Return the state of the search engine with the given id. Is returned one
	 * of FLAG_ON, FLAG_OFF or FLAG_UNKNOWN; FLAG_UNKNOWN if the search
	 * engine isn't present in the project.
	 */
	public int getSEState(int searchEngineId) {
		// Uses the cached set as it is, without reading the database.
		return getSearchEngineState(searchEngineId, searchEngines);
	}

	/**
	 * With a reader the cache is replaced by the merged set and returned, or null on failure;
	 * without one the read is wrapped and calls back into the reader branch.
	 */
	public QueryResultSet getQueries(DatabaseAccess databaseReader) {
		if (databaseReader != null) {
			try {
				queries = readQueries(databaseReader, queries);
				return queries;
			} catch (SQLite.Exception e) {
				AbstractApplication.log(Level.INFO, e.getMessage(), e);
				return null;
			}
		}
		ProjectDataAccess reader = new ProjectDataAccess() {
			@Override
			public boolean isAvailable() {
				return !queries.IsInSync();
			}

			@Override
			public void execute() throws SQLite.Exception {
				// Calls this method with the wrapper itself as reader, which takes the direct
				// branch above.
				getQueries(this);
			}

			@Override
			public String getTitle() {
				return "QueryReader";
			}
		};
		getProject().readDatabases(reader);
		return queries;
	}

	/**
	 * Creates the set when null and merges the keyword rows into it; failures propagate to the
	 * caller.
	 */
	public static QueryResultSet readQueries(DatabaseAccess databaseReader, QueryResultSet queries) throws SQLite.Exception {
		if (queries == null) {
			queries = new QueryResultSet();
		}
		return (QueryResultSet) databaseReader.mergeInto(queries, SqlStatements.selectKeywords());
	}

	public Collection getQueryList(DatabaseAccess databaseReader) {
		getQueries(databaseReader);
		// Returns the Query objects stored under primary key 1, which is where every query is
		// kept.
		return queries.GetValues(1);
	}

	/**
	 * Maps query id to Query; an empty map is returned if no queries are read.
	 */
	public HashMap getQueryMap(DatabaseAccess databaseReader) {
		HashMap result = new HashMap();
		Collection queries = getQueryList(databaseReader);
		if (queries == null) {
			return result;
		}
		for (Iterator iter = queries.iterator(); iter.hasNext();) {
			Query query = (Query) iter.next();
			result.put(query.GetID(), query);
		}
		return result;
	}

	/**
	 * Reads only the cache; the queries must already have been loaded by getQueries.
	 */
	public Query getQueryByName(String queryString) {
		return (Query) queries.GetValueReversed(queryString);
	}

	/**
	 * Returns null for a null set or an unknown id.
	 */
	public static Query findQuery(int queryId, QueryResultSet resultSet) {
		if (resultSet == null) {
			return null;
		}
		return (Query) resultSet.GetValue(Integer.valueOf(1), Integer.valueOf(queryId));
	}

	/**
	 * Cache-only lookup, like getQueryByName.
	 */
	public Query getQueryById(int queryId) {
		return (Query) queries.GetValue(Integer.valueOf(1), Integer.valueOf(queryId));
	}

	/**
	 * Refreshes the queries through the reader first, then looks the id up.
	 */
	public Query loadQueryById(DatabaseAccess databaseReader, int queryId) {
		getQueries(databaseReader);
		return queries.GetQuery(queryId);
	}

	public Query loadQuery(DatabaseAccess databaseReader, Integer queryId) {
		getQueries(databaseReader);
		return queries.GetQuery(queryId);
	}

	/**
	 * Returns -1 for a null name or a name not among the queries after refreshing them.
	 */
	public int getQueryIdByName(String queryName, DatabaseAccess databaseReader) {
		if (queryName == null) {
			return -1;
		}
		getQueries(databaseReader);
		Query query = (Query) queries.GetValueReversed(queryName);
		if (query == null) {
			return -1;
		}
		return query.GetID();
	}

	/**
	 * Refreshes the found URLs through readDatabases and returns the cache.
	 */
	public FoundURLsResultSet getFoundURLs() {
		return loadFoundURLs(null);
	}

	/**
	 * Lazily builds the shared reader; its isAvailable is true only while foundUrls is stale.
	 */
	private ProjectDataAccess getFoundURLsReader() {
		if (foundURLsReader == null) {
			foundURLsReader = new ProjectDataAccess() {
				@Override
				public boolean isAvailable() {
					return !foundUrls.IsInSync();
				}

				@Override
				public void execute() throws SQLite.Exception {
					// The merged set replaces the field, since mergeInto returns the set to keep.
					foundUrls = (FoundURLsResultSet) mergeInto(foundUrls, SqlStatements.selectUrls());
				}

				@Override
				public String getTitle() {
					return "FoundURLsResultSetReader";
				}
			};
		}
		return foundURLsReader;
	}

	/**
	 * Inserts the description and returns its new row id from getSecondaryLastInsertId, or -1 for
	 * null input or a failed insert.
	 */
	public int insertURLMetaDescription(String description, DatabaseAccess databaseWriter) {
		if (description == null || databaseWriter == null) {
			return -1;
		}
		try {
			databaseWriter.prepare(SqlStatements.insertUrlDescription(description));
			return databaseWriter.getSecondaryLastInsertId();
		} catch (SQLite.Exception e1) {
			AbstractApplication.log(Level.INFO, "InsertURLMetaDescription failed for " + description, e1);
		}
		return -1;
	}

	/**
	 * Same as insertURLMetaDescription for titles.
	 */
	public int insertURLTitle(String title, DatabaseAccess databaseWriter) {
		if (title == null || databaseWriter == null) {
			return -1;
		}
		try {
			databaseWriter.prepare(SqlStatements.insertUrlTitle(title));
			return databaseWriter.getSecondaryLastInsertId();
		} catch (SQLite.Exception e1) {
			AbstractApplication.log(Level.INFO, "InsertURLTitle failed for " + title, e1);
		}
		return -1;
	}

	/**
	 * Returns the id in the first column of the first matching row, or -1 when the reader is null,
	 * the query fails, no row matches, or the value is not a number.
	 */
	public int getURLMetaDescription(String description, DatabaseAccess databaseReader) {
		if (description == null || databaseReader == null) {
			return -1;
		}
		ResultSet resultSet = new ResultSet();
		try {
			databaseReader.queryInto(SqlStatements.selectUrlDescriptionId(description), resultSet);
		} catch (SQLite.Exception e1) {
			AbstractApplication.log(Level.INFO, "GetURLMetaDescription failed for " + description, e1);
			return -1;
		}
		if (resultSet.GetRowCount() == 0) {
			return -1;
		}
		String[] output = (String[]) resultSet.GetRows().get(0);
		String resultString = output[0];
		try {
			return Integer.parseInt(resultString);
		} catch (NumberFormatException e) {
			// DoNothing
		}
		return -1;
	}

	/**
	 * Same lookup as getURLMetaDescription for title ids.
	 */
	public int getURLTitleId(String title, DatabaseAccess databaseReader) {
		if (title == null || databaseReader == null) {
			return -1;
		}
		ResultSet resultSet = new ResultSet();
		try {
			databaseReader.queryInto(SqlStatements.selectUrlTitleId(title), resultSet);
		} catch (SQLite.Exception e1) {
			AbstractApplication.log(Level.INFO, "GetURLTitle failed for " + title, e1);
			return -1;
		}
		if (resultSet.GetRowCount() == 0) {
			return -1;
		}
		String[] output = (String[]) resultSet.GetRows().get(0);
		String resultString = output[0];
		try {
			return Integer.parseInt(resultString);
		} catch (NumberFormatException e) {
			// DoNothing
		}
		return -1;
	}

	/**
	 * Reads a count for the URL and day and reports true when it is above zero; no reader or a
	 * failed query gives false.
	 */
	public boolean urlTitleDescriptionExists(int urlId, int day, DatabaseAccess databaseReader) {
		if (databaseReader == null) {
			return false;
		}
		ResultSet resultSet = new ResultSet();
		try {
			databaseReader.queryInto(SqlStatements.countUrlTitleDescription(urlId, day), resultSet);
		} catch (SQLite.Exception e1) {
			AbstractApplication.log(Level.INFO, "GetURLTitleDescriptionExists failed for urlid=" + urlId + " and date=" + day, e1);
			return false;
		}
		if (resultSet.GetRowCount() > 0) {
			Iterator iterator = resultSet.GetRows().iterator();
			String[] output = (String[]) iterator.next();
			int resInt = Integer.parseInt(output[0]);
			return (resInt > 0);
		}
		return false;
	}

	/**
	 * Returns the three leading columns of the latest title/description row as ints, each -1 when
	 * not parsable (a null column makes Integer.parseInt throw NumberFormatException), or null
	 * when no row exists.
	 */
	public int[] getURLTitleDescriptionForId(int urlId, DatabaseAccess databaseReader) {
		if (databaseReader == null) {
			return null;
		}
		ResultSet resultSet = new ResultSet();
		try {
			databaseReader.queryInto(SqlStatements.selectLatestUrlTitleDescription(urlId), resultSet);
		} catch (SQLite.Exception e1) {
			AbstractApplication.log(Level.INFO, "GetURLTitleDescriptionForID failed for urlid=" + urlId, e1);
			return null;
		}
		if (resultSet.GetRowCount() > 0) {
			Iterator iterator = resultSet.GetRows().iterator();
			String[] output = (String[]) iterator.next();
			int[] result = new int[3];
			result[0] = -1;
			try {
				result[0] = Integer.parseInt(output[0]);
			} catch (NumberFormatException e) {
				// DoNothing
			}
			result[1] = -1;
			try {
				result[1] = Integer.parseInt(output[1]);
			} catch (NumberFormatException e) {
				// DoNothing
			}
			result[2] = -1;
			try {
				result[2] = Integer.parseInt(output[2]);
			} catch (NumberFormatException e) {
				// DoNothing
			}
			return result;
		}
		return null;
	}

	/**
	 * Same three-column read as getURLTitleDescriptionForId, for rank data rows.
	 */
	public int[] getTitleDescriptionForSEKeyUrlId(int seKeyUrlId, DatabaseAccess databaseReader) {
		if (databaseReader == null) {
			return null;
		}
		ResultSet resultSet = new ResultSet();
		try {
			databaseReader.queryInto(SqlStatements.selectLatestRankDataTitleDescription(seKeyUrlId), resultSet);
		} catch (SQLite.Exception e1) {
			AbstractApplication.log(Level.INFO, "GetTitleDescriptionForSEKeyURLID failed for sekeyurlid=" + seKeyUrlId, e1);
			return null;
		}
		if (resultSet.GetRowCount() > 0) {
			Iterator iterator = resultSet.GetRows().iterator();
			String[] output = (String[]) iterator.next();
			int[] result = new int[3];
			result[0] = -1;
			try {
				result[0] = Integer.parseInt(output[0]);
			} catch (NumberFormatException e) {
				// DoNothing
			}
			result[1] = -1;
			try {
				result[1] = Integer.parseInt(output[1]);
			} catch (NumberFormatException e) {
				// DoNothing
			}
			result[2] = -1;
			try {
				result[2] = Integer.parseInt(output[2]);
			} catch (NumberFormatException e) {
				// DoNothing
			}
			return result;
		}
		return null;
	}

	/**
	 * Each of these four writers issues one statement and logs a failure; a null access does
	 * nothing.
	 */
	public void insertURLTitleDescription(int urlId, int titleId, int descId, int day, DatabaseAccess databaseReader) {
		if (databaseReader == null) {
			return;
		}
		try {
			databaseReader.prepare(SqlStatements.insertUrlTitleDescription(urlId, titleId, descId, day));
		} catch (SQLite.Exception e1) {
			AbstractApplication.log(Level.INFO, "GetURLTitleDescriptionInsert failed for urlid=" + urlId + " and date=" + day, e1);
			return;
		}
	}

	/**
	 * The statement builder takes the day before the title and description ids, unlike the URL
	 * variants.
	 */
	public void insertRankDataTitleDescription(int seKeyUrlId, int titleId, int descId, int day, DatabaseAccess databaseReader) {
		if (databaseReader == null) {
			return;
		}
		try {
			databaseReader.prepare(SqlStatements.insertRankDataTitleDescription(seKeyUrlId, day, titleId, descId));
		} catch (SQLite.Exception e1) {
			AbstractApplication.log(Level.INFO, "GetRankDataTitleDescriptionInsert failed for sekeyurlid=" + seKeyUrlId + " and date=" + day, e1);
			return;
		}
	}

	public void updateRankDataTitleDescription(int seKeyUrlId, int titleId, int descId, int day, DatabaseAccess databaseReader) {
		if (databaseReader == null) {
			return;
		}
		try {
			databaseReader.prepare(SqlStatements.updateRankDataTitleDescription(seKeyUrlId, day, titleId, descId));
		} catch (SQLite.Exception e1) {
			AbstractApplication.log(Level.INFO, "GetRankDataTitleDescriptionUpdate failed for sekeyurlid=" + seKeyUrlId + " and date=" + day, e1);
			return;
		}
	}

	public void updateURLTitleDescription(int urlId, int titleId, int descId, int day, DatabaseAccess databaseReader) {
		if (databaseReader == null) {
			return;
		}
		try {
			databaseReader.prepare(SqlStatements.updateUrlTitleDescription(urlId, titleId, descId, day));
		} catch (SQLite.Exception e1) {
			AbstractApplication.log(Level.INFO, "GetURLTitleDescriptionUpdate failed for urlid=" + urlId + " and date=" + day, e1);
			return;
		}
	}

	/**
	 * Maps each returned id to an int pair {titleId, descId} for the given day; returns null with
	 * no reader, on failure, or when no row matches.
	 */
	public IntHashTable getRankDataTitleDescriptions(int[] seKeyUrlIds, int day, DatabaseAccess databaseReader) {
		if (databaseReader == null) {
			return null;
		}
		// Example: ids {3, 8, 12} become the list "3,8,12" passed into the statement.
		StringBuffer strIds = new StringBuffer();
		for (int i = 0; i < seKeyUrlIds.length; i++) {
			if (i != 0) {
				strIds.append(",");
			}
			strIds.append(seKeyUrlIds[i]);
		}
		ResultSet resultSet = new ResultSet();
		try {
			databaseReader.queryInto(SqlStatements.selectRankDataTitleDescription(strIds.toString(), day), resultSet);
		} catch (SQLite.Exception e1) {
			AbstractApplication.log(Level.INFO, "GetRankDataTitleDescription failed for sekeyurlids=" + strIds.toString() + " and date=" + day, e1);
			return null;
		}
		if (resultSet.GetRowCount() == 0) {
			return null;
		}
		IntHashTable result = new IntHashTable();
		for (Iterator iter = resultSet.GetRows().iterator(); iter.hasNext();) {
			String[] output = (String[]) iter.next();
			// The first column is parsed without a catch, unlike the title and description columns
			// that fall back to -1.
			int urlId = Integer.parseInt(output[0]);
			int titleId = -1;
			try {
				titleId = Integer.parseInt(output[1]);
			} catch (NumberFormatException e) {
				// DoNothing
			}
			int descId = -1;
			try {
				descId = Integer.parseInt(output[2]);
			} catch (NumberFormatException e) {
				// DoNothing
			}
			int[] titleDesc = new int[]{titleId, descId};
			// A later row with the same id replaces the earlier pair.
			result.put(urlId, titleDesc);
		}
		return result;
	}

	/**
	 * Same as getRankDataTitleDescriptions, reading URL title/description rows instead.
	 */
	public IntHashTable getURLTitleDescriptions(int[] seKeyUrlIds, int day, DatabaseAccess databaseReader) {
		if (databaseReader == null) {
			return null;
		}
		StringBuffer strIds = new StringBuffer();
		for (int i = 0; i < seKeyUrlIds.length; i++) {
			if (i != 0) {
				strIds.append(",");
			}
			strIds.append(seKeyUrlIds[i]);
		}
		ResultSet resultSet = new ResultSet();
		try {
			databaseReader.queryInto(SqlStatements.selectUrlTitleDescription(strIds.toString(), day), resultSet);
		} catch (SQLite.Exception e1) {
			AbstractApplication.log(Level.INFO, "GetURLTitleDescriptionIDs failed for urlids=" + strIds.toString() + " and date=" + day, e1);
			return null;
		}
		if (resultSet.GetRowCount() == 0) {
			return null;
		}
		IntHashTable result = new IntHashTable();
		for (Iterator iter = resultSet.GetRows().iterator(); iter.hasNext();) {
			String[] output = (String[]) iter.next();
			int urlId = Integer.parseInt(output[0]);
			int titleId = -1;
			try {
				titleId = Integer.parseInt(output[1]);
			} catch (NumberFormatException e) {
				// DoNothing
			}
			int descId = -1;
			try {
				descId = Integer.parseInt(output[2]);
			} catch (NumberFormatException e) {
				// DoNothing
			}
			int[] titleDesc = new int[]{titleId, descId};
			result.put(urlId, titleDesc);
		}
		return result;
	}

	/**
	 * Returns the first column of the first row, or null with no reader, on failure or when
	 * nothing matches.
	 */
	public String getURLTitleById(int id, DatabaseAccess databaseReader) {
		if (databaseReader == null) {
			return null;
		}
		ResultSet resultSet = new ResultSet();
		try {
			databaseReader.queryInto(SqlStatements.selectUrlTitle(id), resultSet);
		} catch (SQLite.Exception e1) {
			AbstractApplication.log(Level.INFO, "GetURLTitle failed for " + id, e1);
			return null;
		}
		if (resultSet.GetRowCount() == 0) {
			return null;
		}
		String[] output = (String[]) resultSet.GetRows().get(0);
		return output[0];
	}

	/**
	 * Same as getURLTitleById, looked up by URL id.
	 */
	public String getURLTitleByUrlId(int id, DatabaseAccess databaseReader) {
		if (databaseReader == null) {
			return null;
		}
		ResultSet resultSet = new ResultSet();
		try {
			databaseReader.queryInto(SqlStatements.selectTitleByURLId(id), resultSet);
		} catch (SQLite.Exception e1) {
			AbstractApplication.log(Level.INFO, "GetURLTitle failed for " + id, e1);
			return null;
		}
		if (resultSet.GetRowCount() == 0) {
			return null;
		}
		String[] output = (String[]) resultSet.GetRows().get(0);
		return output[0];
	}

	/**
	 * Without a reader the shared reader refreshes the cache; with one the merge runs directly and
	 * a failure only logs, leaving the previous set in place.
	 */
	public FoundURLsResultSet loadFoundURLs(DatabaseAccess databaseReader) {
		if (databaseReader == null) {
			getProject().readDatabases(getFoundURLsReader());
		} else {
			try {
				foundUrls = (FoundURLsResultSet) databaseReader.mergeInto(foundUrls, SqlStatements.selectUrls());
			} catch (SQLite.Exception e) {
				AbstractApplication.log(Level.INFO, e.getMessage(), e);
			}
		}

		return foundUrls;
	}

	/**
	 * Changes a URL's text in the database and marks the found URL cache stale so it is reread.
	 */
	public void updateFoundURL(final String title, final int urlId) {
		ProjectUpdater updater = new ProjectUpdater() {
			@Override
			public String getUpdaterName() {
				return "FoundURLUpdater";
			}

			@Override
			public void performUpdate() throws SQLite.Exception, ConfigurationException {
				prepare(SqlStatements.updateUrlText(title, urlId));
				foundUrls.SetInSync(false);
			}
		};
		AbstractProject.updateDatabase(getDatabase(), updater);
	}

	/**
	 * Collects the ids of URLs that have no moz rank yet; rows that do not parse are skipped and
	 * an empty set is returned when none match.
	 */
	public IntHashSet getURLIdsWithPageMozNotUpdated() {
		final IntHashSet urlIds = new IntHashSet();

		ProjectDataAccess reader = new ProjectDataAccess() {
			@Override
			public void execute() throws SQLite.Exception, ConfigurationException {
				ResultSet resultSet = new ResultSet();
				queryInto(SqlStatements.selectUrlIdsWithoutMozRank(), resultSet);
				if (resultSet.GetRowCount() == 0) {
					return;
				}
				for (Iterator iter = resultSet.GetRows().iterator(); iter.hasNext();) {
					String[] output = (String[]) iter.next();
					try {
						urlIds.add(Integer.parseInt(output[0]));
					} catch (NumberFormatException e) {
						continue;
					}
				}
			}

			@Override
			public String getTitle() {
				return "URLsWithPageMozNotUpdated";
			}
		};
		getProject().readDatabases(reader);

		return urlIds;
	}

	/**
	 * Same as getURLIdsWithPageMozNotUpdated for page rank.
	 */
	public IntHashSet getURLIdsWithPageRankNotUpdated() {
		final IntHashSet urlIds = new IntHashSet();
		
		ProjectDataAccess reader = new ProjectDataAccess() {
			@Override
			public void execute() throws SQLite.Exception, ConfigurationException {
				ResultSet resultSet = new ResultSet();
				queryInto(SqlStatements.selectUrlIdsWithoutPageRank(), resultSet);
				if (resultSet.GetRowCount() == 0) {
					return;
				}
				for (Iterator iter = resultSet.GetRows().iterator(); iter.hasNext();) {
					String[] output = (String[]) iter.next();
					try {
						urlIds.add(Integer.parseInt(output[0]));
					} catch (NumberFormatException e) {
						continue;
					}
				}
			}

			@Override
			public String getTitle() {
				return "URLsWithPageRankNotUpdated";
			}
		};
		getProject().readDatabases(reader);
		return urlIds;
	}

	/**
	 * Returns a table from URL text to its top-sites id string, as addTopSitesWithCounter reads
	 * it, or null on failure.
	 */
	public HashtableResultSet getTopSitesByList(ArrayList urlNames, DatabaseAccess databaseReader) {
		try {
			return (HashtableResultSet) databaseReader.applyGroup(new HashtableResultSet(new int[]{1, -1, 0}),
					SqlStatements.selectTopSitesUrlsByHashes(urlNames), false);
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, e.getMessage(), e);
			return null;
		}
	}

	public HashtableResultSet getTopSitesURLsByID(final ArrayList urlIds, DatabaseAccess reader) {
		try {
			// Filled through the given reader or, without one, through a wrapped read.
			final HashtableResultSet topSites = new HashtableResultSet(new int[]{0, -1, 1});
			if (reader != null) {
				reader.applyGroup(topSites, SqlStatements.selectTopSitesUrlsByIds(urlIds), false);
			} else {
				ProjectDataAccess p = new ProjectDataAccess() {

					@Override
					public void execute() throws SQLite.Exception {
						applyGroup(topSites, SqlStatements.selectTopSitesUrlsByIds(urlIds), false);
					}

					@Override
					public String getTitle() {
						return "TopSitesURLsByID";
					}
				};
				
				AbstractProject.readDatabases(getDatabase(), p);
			}

			return topSites;
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Returns the text of the top-sites URL with the given id, or null when it is missing or the
	 * read fails.
	 */
	public String getTopSitesURLByID(final int siteId, DatabaseAccess reader) {
		try {
			final ResultSet queryResult = new ResultSet();
			if (reader != null) {
				reader.applyGroup(queryResult, SqlStatements.selectTopSitesUrlText(siteId), false);
			} else {
				ProjectDataAccess p = new ProjectDataAccess() {

					@Override
					public void execute() throws SQLite.Exception {
						applyGroup(queryResult, SqlStatements.selectTopSitesUrlText(siteId), false);
					}
					
					@Override
					public String getTitle() {
						return "TopSitesURLByID";
					}
				};
				AbstractProject.readDatabases(getDatabase(), p);
			}

			if (queryResult.GetRowCount() == 0) {
				return null;
			}
			String[] row = (String[]) queryResult.GetRows().iterator().next();
			return row[0];
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Adds top sites with ids assigned by the database.
	 */
	public int addTopSites(int searchEngineId, int keyword, ArrayList urlNames, int day,
			int maxUrlCount, ProjectUpdater updater,
			SEKeywordURLResultSet targetSet) {
		return addTopSitesWithCounter(searchEngineId, keyword, urlNames, day, maxUrlCount, updater, targetSet, null);
	}

	/**
	 * @param maxUrlCount how many of the urls get a date entry; negative adds no date entries.
	 */
	public int addTopSitesWithCounter(int searchEngineId, int keyword, ArrayList urlNames, int day,
			int maxUrlCount, ProjectUpdater updater,
			SEKeywordURLResultSet targetSet, ProjectCounter counter) {
		// Records the ranked top-site URLs for an engine and keyword on a day and returns one
		// count per URL plus one per newly inserted URL. Example: three URLs of which one is new
		// return 4; with maxUrlCount 2 only the first two URLs get dated rows, at positions 0 and
		// 1.
		if (!SearchEngineRegistry.getInstance().hasSubEngineId(searchEngineId) || keyword < 0
				|| urlNames == null || urlNames.size() == 0) {
			return 0;
		}

		int result = 0;
		// Looks all given URLs up in one statement so only missing ones need an insert.
		HashtableResultSet sites = getTopSitesByList(urlNames, updater);

		if (targetSet == null) {
			// Without a target set the existing keyword-URL ids for this engine and keyword are
			// read so addSEKeywordURLWithId can reuse them.
			targetSet = getTopSitesCombinedIDs(searchEngineId, keyword, updater);
		}

		int urlCount = 0;
		StringBuffer targetResults = new StringBuffer();
		StringBuffer dateResults = new StringBuffer();
		for (Iterator iter = urlNames.iterator(); iter.hasNext();) {
			String url = (String) iter.next();

			int siteId = -1;
			String topSiteIdStr = null;
			if (sites != null) {
				topSiteIdStr = (String) sites.GetValue(url);
			}
			if (topSiteIdStr != null) {
				try {
					siteId = Integer.parseInt(topSiteIdStr);
				} catch (NumberFormatException e) {
					// DoNothing
				}
			}
			// A missing or unparsable id means the URL is not stored yet.
			if (siteId < 0) { // need insert the url
				try {
					if (counter != null) {
						// With a counter the id comes from the counter and is written explicitly;
						// otherwise the database assigns it.
						counter.increment();
						siteId = counter.getCount();
						updater.prepare(SqlStatements.insertTopSitesUrlWithId(url, siteId));
					} else {
						updater.prepare(SqlStatements.insertTopSitesUrl(url));
						siteId = updater.getSecondaryLastInsertId();
					}
					result++;
					sites.PutKeyValue(url, Integer.toString(siteId));
				} catch (SQLite.Exception e) {
					AbstractApplication.log(Level.INFO, "Failed to add top sites in time ", e);
				}
			}
			// Statements are collected into buffers and sent together after the loop.
			targetResults.append(SqlStatements.insertTopSites(searchEngineId, keyword, siteId) + "\n");
			result++;

			// urlCount is the 0-based position written with each dated row and stops at
			// maxUrlCount.
			if (maxUrlCount >= 0 && urlCount < maxUrlCount) {
				int sitesKeywordId = addSEKeywordURLWithId(searchEngineId, keyword, siteId, targetSet, updater);
				dateResults.append(SqlStatements.insertTopSitesInTime(sitesKeywordId, day, urlCount++) + "\n");
			}
		}

		try {
			// The top-sites rows go through prepare and the dated rows through execute; a failure
			// is logged and the count is still returned.
			updater.prepare(targetResults.toString());
			updater.execute(dateResults.toString());
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "Failed to add top sites in time ", e);
		}
		return result;
	}

	/**
	 * Deletes the keyword's top-sites rows for the day and, when deleteTopSitesInTime builds a
	 * statement for urlIds and sitesToKeep, the matching dated rows.
	 */
	public void deleteTopSites(int keyword, int day, int sitesToKeep, ProjectUpdater updater, Collection urlIds) {
		try {
			updater.prepare(SqlStatements.deleteTopSites(keyword, day));
			String seKeywordURL = SqlStatements.deleteTopSitesInTime(urlIds, sitesToKeep);
			if(seKeywordURL != null)
			{
				updater.execute(seKeywordURL);
			}
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "Failed to delete top sites ", e);
		}
	}

	/**
	 * Parses keywordid, finds its SEKeywordURL in targetSet and returns that entry's URL id; -1
	 * for a null set, an unparsable id or no entry.
	 */
	public int getSEKeywordURLId(String keywordid, SEKeywordURLResultSet targetSet) {
		if (targetSet == null) {
			return -1;
		}
		int id = -1;
		SEKeywordURL keywordUrl = null;
		try {
			id = Integer.valueOf(keywordid).intValue();
		} catch (NumberFormatException ex) {
			return -1;
		}
		keywordUrl = (SEKeywordURL) targetSet.GetValue(Integer.valueOf(id));

		if (keywordUrl == null) {
			return -1;
		}
		return keywordUrl.mURLID;
	}

	/**
	 * Returns the id of a found URL, inserting it first when it is not yet known. Empty or null
	 * URLs give -1, as does a failed insert.
	 */
	protected int getOrAddURL(String url, ProjectUpdater updater) {
		if (url == null || url.length() == 0) {
			return -1;
		}

		// Refreshes found URLs through the updater so an existing URL is reused instead of
		// inserted again.
		loadFoundURLs(updater);
		FoundURL item = (FoundURL) foundUrls.GetValue(url);
		if (item == null) {
			try {
				item = new FoundURL(-1, url);
				if (updater != null) {
					updater.prepare(SqlStatements.insertUrl(url));
					// With an updater the insert joins the caller's update; without one it runs in
					// its own wrapped access.
					item.SetID(updater.getSecondaryLastInsertId());
				} else {
					final FoundURL i = item;
					ProjectDataAccess p = new ProjectDataAccess() {
						@Override
						public void execute() throws SQLite.Exception {
							prepare(SqlStatements.insertUrl(url));
							i.SetID(getSecondaryLastInsertId());
						}
						@Override
						public String getTitle() {
							return "FoundURLsResultSetWriter";
						}						
					};
					getProject().readDatabases(p);
				}
				foundUrls.PutKeyValue(url, item, Integer.valueOf(item.GetID()), item);
				// The new URL is added to the cache by hand, so the cache is marked in sync
				// instead of being reread.
				foundUrls.SetInSync(true);
				return item.GetID();
			} catch (SQLite.Exception e) {
				AbstractApplication.log(Level.INFO, " Failed to add URL ", e);
			}
		} else {
			try {
				return item.GetID();
			} catch (NumberFormatException e) {
				// DoNothing
			}
		}
		return -1;
	}

	/**
	 * Writes one match row per page for the URL and clears the matched-URL cache; nothing happens
	 * for empty pages or a negative URL id.
	 */
	public void addMatchingURLs(int urlId, ArrayList domainPages, ProjectUpdater updater) {
		if (domainPages == null || domainPages.size() == 0 || urlId < 0) {
			return;
		}
		try {
			DomainPage domainPage = null;
			for (Iterator iter = domainPages.iterator(); iter.hasNext();) {
				domainPage = (DomainPage) iter.next();
				updater.prepare(SqlStatements.insertMatchedUrl(domainPage.GetId(), urlId));
				clearMatchedURLCache();
			}

		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "Failed to add matching URL ", e);
		}
	}

	/**
	 * Reads the match rows of a URL limited to the given domain ids; null for a negative id, and
	 * failures propagate.
	 */
	public ResultSet getMatchedURLsForProjectURL(int urlId, Collection domainIds, DatabaseAccess reader)
			throws SQLite.Exception {
		if (urlId < 0) {
			return null;
		}
		final ResultSet matchedUrls = new ResultSet();
		final String sql = SqlStatements.selectMatchedUrlsForPage(urlId, domainIds);

		if (reader == null) {
			ProjectDataAccess p = new ProjectDataAccess() {
				@Override
				public void execute() throws SQLite.Exception {
					queryInto(sql, matchedUrls);
				}

				@Override
				public String getTitle() {
					return "MatchedURLsForProjectURL";
				}
			};
			AbstractProject.readDatabases(getDatabase(), p);
		} else {
			reader.queryInto(sql, matchedUrls);
		}
		return matchedUrls;
	}

	/**
	 * Returns, per URL id in urlIds, the ids matched within the given pages; a null domainIds
	 * means every page in the cached domainPages.
	 */
	public IntHashSetResultSet getMatchedURLsForProjectURLs(final Collection domainIds, final IntHashSet urlIds,
			DatabaseAccess reader) {
		// With null domainIds all page ids of the cache are used, so the cache must already be
		// loaded.
		final Collection pageIds = domainIds != null ? domainIds : domainPages.GetDomainPageIDsForNames(null);
		final IntHashSetResultSet matchedUrls = new IntHashSetResultSet(0, 1);

		if (reader != null) {
			try {
				reader.queryInto(SqlStatements
						.selectMatchedUrlsForPages(pageIds, urlIds), matchedUrls);
			} catch (SQLite.Exception e) {
				AbstractApplication.log(Level.INFO, "Could not get the matching urls for the project pages.", e);
			}
		} else {
			ProjectDataAccess p = new ProjectDataAccess() {
				@Override
				public void execute() throws SQLite.Exception {
					queryInto(SqlStatements
							.selectMatchedUrlsForPages(pageIds, urlIds), matchedUrls);
				}

				@Override
				public String getTitle() {
					return "MatchedURLsForProjectURLs";
				}
			};
			AbstractProject.readDatabases(getDatabase(), p);
		}
		return matchedUrls;
	}

	/**
	 * Looks up the project URLs matched by a set of URL ids; an empty result set is returned for a
	 * null or empty input.
	 */
	public IntHashSetResultSet getProjectURLsForMatchedURL(final IntHashSet matchedUrlIds, DatabaseAccess reader) {
		final IntHashSetResultSet projectUrls = new IntHashSetResultSet(0, 1);

		if (matchedUrlIds != null && matchedUrlIds.size() != 0) {
			if (reader != null) {
				try {
					reader.queryInto(SqlStatements.selectPageMatchesByUrlSet(matchedUrlIds), projectUrls);
				} catch (SQLite.Exception e) {
					AbstractApplication.log(Level.INFO, "Error reading data from the MatchedURLs table.", e);
				}
			} else {
				ProjectDataAccess p = new ProjectDataAccess() {
					@Override
					public void execute() throws SQLite.Exception {
						queryInto(SqlStatements
								.selectPageMatchesByUrlSet(matchedUrlIds), projectUrls);
					}

					@Override
					public String getTitle() {
						return "ProjectURLsForMatchedURL";
					}
				};
				AbstractProject.readDatabases(getDatabase(), p);
			}
			return projectUrls;
		}
		return projectUrls;
	}

	/**
	 * Returns project URL ids for a list of URL texts, or null for empty input or a failed read.
	 */
	public IntResultSet getProjectURLIds(final ArrayList urls, DatabaseAccess reader) {
		if (urls == null || urls.size() == 0) {
			return null;
		}
		try {
			final IntResultSet projectUrlIds = new IntResultSet(0, 1);

			if (reader != null) {
				reader.queryInto(SqlStatements.selectPageMatchesByUrlList(urls), projectUrlIds);
			} else {
				ProjectDataAccess p = new ProjectDataAccess() {
					@Override
					public void execute() throws SQLite.Exception {
						queryInto(SqlStatements
								.selectPageMatchesByUrlList(urls), projectUrlIds);
					}

					@Override
					public String getTitle() {
						return "ProjectURLsForMatchedURL";
					}
				};
				AbstractProject.readDatabases(getDatabase(), p);
			}
			return projectUrlIds;
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Returns the cached set for urlId, reading it on first use; the whole lookup holds cacheLock
	 * so one thread fills an entry at a time.
	 */
	public IntHashSet getMatchedURLIds(final int urlId, DatabaseAccess reader) {
		if (urlId < 0) {
			return null;
		}

		synchronized (cacheLock) {
			try {
				// A cached set is returned as the live object, not a copy.
				IntHashSet matchedUrlIds = (IntHashSet) matchedUrlCache.get(urlId);
				if (matchedUrlIds != null) {
					return matchedUrlIds;
				}
				matchedUrlIds = new IntHashSet();
				// The empty set is cached before the read and filled in place below.
				matchedUrlCache.put(urlId, matchedUrlIds);
				
				final MatchedURLResultSet matchedRows = new MatchedURLResultSet();
				if (reader != null) {
					reader.queryInto(SqlStatements.selectPagesForUrl(urlId), matchedRows);
				} else {
					ProjectDataAccess p = new ProjectDataAccess() {
						@Override
						public void execute() throws SQLite.Exception {
							queryInto(SqlStatements.selectPagesForUrl(urlId), matchedRows);
						}

						@Override
						public String getTitle() {
							return "ProjectURLsForMatchedURL";
						}
					};
					AbstractProject.readDatabases(getDatabase(), p);
				}

				if (matchedRows.GetRowCount() > 0) {
					for (Iterator iter = matchedRows.GetRows().iterator(); iter.hasNext();) {
						int[] urlIds = (int[]) iter.next();
						// The first column of each row is what gets cached for urlId.
						int projectUrlId = urlIds[0];
						matchedUrlIds.add(projectUrlId);
					}
				}
				return matchedUrlIds;
			} catch (SQLite.Exception e) {
				AbstractApplication.log(Level.INFO, e.getMessage(), e);
				return null;
			}
		}
	}
	
	/**
	 * Resolves many URL ids with one query for the ones not cached yet and returns the union of
	 * their matched ids; null for empty input or a failed read.
	 */
	public IntHashSet getMatchedURLIdsForSet(final IntHashSet urlIds, DatabaseAccess reader)	{
		if (urlIds == null || urlIds.size() == 0) {
			return null;
		}
		IntHashSet matchedIds = new IntHashSet();
		final IntHashSet uncachedIds = new IntHashSet();
		
		synchronized (cacheLock) {
			for (int tempId : urlIds.getKeys()) {
				IntHashSet cachedMatchedUrlIds = (IntHashSet) matchedUrlCache.get(tempId);
				// Uncached ids get an empty entry at once, so an id with no match rows stays
				// cached as empty.
				if (cachedMatchedUrlIds == null) {
					uncachedIds.add(tempId);
					IntHashSet matchedUrlIds = new IntHashSet();					
					matchedUrlCache.put(tempId, matchedUrlIds);
				} else {
					matchedIds.addAll(cachedMatchedUrlIds.getKeys());
				}
			}
			
			// Everything came from the cache, so no query is needed.
			if(uncachedIds.size() == 0)
			{
				return matchedIds;
			}
			
			try {
				final MatchedURLResultSet matchedRows = new MatchedURLResultSet();
				if (reader != null) {
					reader.queryInto(SqlStatements.selectPageMatchesByUrlIds(uncachedIds), matchedRows);
				} else {
					ProjectDataAccess p = new ProjectDataAccess() {
						@Override
						public void execute() throws SQLite.Exception {
							queryInto(SqlStatements.selectPageMatchesByUrlIds(uncachedIds), matchedRows);
						}

						@Override
						public String getTitle() {
							return "ProjectURLsForMatchedURL";
						}
					};
					AbstractProject.readDatabases(getDatabase(), p);
				}

				if (matchedRows.GetRowCount() > 0) {
					for (Iterator iter = matchedRows.GetRows().iterator(); iter.hasNext();) {
						int[] urlMatchedIds = (int[]) iter.next();
						int projectId = urlMatchedIds[0];
						int matchedId = urlMatchedIds[1];
						
						// Rows are grouped by their first column into per-URL cache entries and
						// the second column is added to the returned union.
						IntHashSet matchedUrlIds = (IntHashSet) matchedUrlCache.get(projectId);
						if (matchedUrlIds == null) {
							matchedUrlIds = new IntHashSet();					
							matchedUrlCache.put(projectId, matchedUrlIds);
						}							
						matchedUrlIds.add(matchedId);
						matchedIds.add(matchedId);
					}
				}
	
				return matchedIds;
			} catch (SQLite.Exception e) {
				AbstractApplication.log(Level.INFO, e.getMessage(), e);
				return null;
			}
		}
	}

	/**
	 * Runs after the project is opened: every cache is marked stale or cleared so nothing from a
	 * previously open project survives. The null checks cover being called while fields are still
	 * unset, as they are if an overriding method runs from the superclass constructor.
	 */
	@Override
	public void afterOpen() throws ConfigurationException {
		if (searchEngines != null) {
			searchEngines.SetInSync(false);
		}
		if (seProjectSettings != null) {
			seProjectSettings.SetInSync(false);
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
		resetProjectCaches();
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
	 * Reads the keyword-URL ids of one engine and keyword; an empty set is returned when the read
	 * fails.
	 */
	public ReversedSEKeywordURLResultSet getReversedSEKeywordURLs(int seId, int keywordId,
			DatabaseAccess reader) {
		ReversedSEKeywordURLResultSet urlData = new ReversedSEKeywordURLResultSet();
		try {
			urlData = (ReversedSEKeywordURLResultSet) reader.applyGroup(urlData,
					SqlStatements.selectSeKeywordUrlBySeAndKey(seId, keywordId), false);
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, e.getMessage(), e);
		}
		return urlData;
	}

	/**
	 * Same as getReversedSEKeywordURLs for every engine and keyword.
	 */
	public ReversedSEKeywordURLResultSet getAllReversedSEKeywordURLs(DatabaseAccess reader) {
		ReversedSEKeywordURLResultSet urlData = new ReversedSEKeywordURLResultSet();
		try {
			urlData = (ReversedSEKeywordURLResultSet) reader.applyGroup(urlData,
					SqlStatements.selectAllSeKeywordUrls(), false);
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, e.getMessage(), e);
		}
		return urlData;
	}

	/**
	 * Reads the top-sites keyword-URL ids of one engine and keyword; on failure the partly filled
	 * set is returned.
	 */
	public SEKeywordURLResultSet getTopSitesCombinedIDs(final int searchEngineId, final int keywordId, DatabaseAccess reader) {
		final SEKeywordURLResultSet combinedIds = new SEKeywordURLResultSet();

		try {
			if (reader != null) {
				reader.mergeInto(combinedIds,
						SqlStatements.selectTopSitesSeKeywordUrlBySeAndKey(searchEngineId, keywordId));
			} else {
				ProjectDataAccess p = new ProjectDataAccess() {
					@Override
					public void execute() throws SQLite.Exception {
						mergeInto(combinedIds, SqlStatements.selectTopSitesSeKeywordUrlBySeAndKey(searchEngineId, keywordId));
					}
					
					@Override
					public String getTitle() {
						return "TopSitesCombinedIDs";
					}
				};
				AbstractProject.readDatabases(getDatabase(), p);
			}
			return combinedIds;
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, e.getMessage(), e);
		}
		return combinedIds;
	}

	/**
	 * Same as getTopSitesCombinedIDs for all engines and keywords.
	 */
	public SEKeywordURLResultSet getAllTopSitesCombinedIDs(DatabaseAccess reader)
	{
		final SEKeywordURLResultSet combinedIds = new SEKeywordURLResultSet();
		

		try {
			if (reader != null) {
				reader.mergeInto(combinedIds,
						SqlStatements.selectAllTopSitesSeKeywordUrls());
			} else {
				ProjectDataAccess p = new ProjectDataAccess() {
					@Override
					public void execute() throws SQLite.Exception {
						mergeInto(combinedIds, SqlStatements.selectAllTopSitesSeKeywordUrls());
					}					

					@Override
					public String getTitle() {
						return "AllTopSitesCombinedIDs";
					}
				};
				AbstractProject.readDatabases(getDatabase(), p);
			}
			return combinedIds;
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, e.getMessage(), e);
		}
		return combinedIds;
	}

	/**
	 * Returns the keyword-URL id for the triple, inserting a row when missing; -1 for an unknown
	 * engine, negative ids, no urlData, or a failed insert.
	 */
	public int addSEKeywordURL(int searchEngineId, int keyword, int urlIdActive, ProjectUpdater updater,
			ReversedSEKeywordURLResultSet urlData) {
		if (!SearchEngineRegistry.getInstance().hasSubEngineId(searchEngineId) || keyword < 0
				|| urlIdActive < 0 || urlData == null) {
			return -1;
		}

		Integer seKeywordURLId = null;
		SEKeywordURL tempSEkeywordURL = new SEKeywordURL(searchEngineId, keyword, urlIdActive);
		// The lookup key's equals compares only engine, keyword and URL ids, so a fresh
		// SEKeywordURL finds the stored entry.
		seKeywordURLId = (Integer) urlData.GetValue(tempSEkeywordURL);

		if (seKeywordURLId != null) {
			return seKeywordURLId.intValue();
		}

		try {
			updater.prepare(SqlStatements.insertSeKeywordUrl(searchEngineId, keyword, urlIdActive));
			int result = updater.getSecondaryLastInsertId();
			// Cached so a later call with the same triple reuses the id.
			urlData.PutKeyValue(tempSEkeywordURL, Integer.valueOf(result));
			urlData.SetInSync(true);

			return result;
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "Failed to get search engine kywords IDs ", e);
		}
		return -1;
	}

	/**
	 * Same as addSEKeywordURL for top-sites rows, looked up through the reversed index of urlData.
	 */
	public int addSEKeywordURLWithId(int searchEngineId, int keyword, int urlIdActive, SEKeywordURLResultSet urlData,
			ProjectUpdater updater) {
		if (!SearchEngineRegistry.getInstance().hasSubEngineId(searchEngineId) || keyword < 0
				|| urlIdActive < 0 || urlData == null) {
			return -1;
		}

		Integer seKeywordURLId = null;
		seKeywordURLId = (Integer) urlData.GetValueReversed(new SEKeywordURL(searchEngineId, keyword, urlIdActive));

		if (seKeywordURLId != null) {
			return seKeywordURLId.intValue();
		}

		try {
			updater.prepare(SqlStatements.insertTopSitesSeKeywordUrl(searchEngineId, keyword, urlIdActive));
			int result = updater.getSecondaryLastInsertId();
			Integer key = result;
			SEKeywordURL temp = new SEKeywordURL(key.intValue(), searchEngineId, keyword, urlIdActive);
			// Stored both ways: id to entry and entry to id, so either lookup finds it.
			urlData.PutKeyValue(key, temp, temp, key);
			urlData.SetInSync(true);

			return result;
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "Failed to get search engine kywords IDs ", e);
		}
		return -1;
	}

	/**
	 * Marks the engine and keyword as updated today; failures are logged.
	 */
	public void addSEKeywordUpdatedToday(int searchEngineId, int keyword, ProjectUpdater updater) {
		try {
			updater.prepare(SqlStatements.insertUpdateToday(searchEngineId, keyword));
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "Faile to add serach angine and keyword updated today ", e);
		}
	}

	/**
	 * Saves through a new update on the project database.
	 */
	public void saveSearchEngineProjectInfo(SearchEngineProjectInfo seProjectSets) {
		storeSearchEngineProjectInfo(seProjectSets, null);
	}

	/**
	 * When a writer is given the settings are first written through it; the separate update below
	 * runs in either case.
	 */
	public void storeSearchEngineProjectInfo(final SearchEngineProjectInfo seProjectSets, DatabaseAccess databaseWriter) {
		if (databaseWriter != null) {
			writeSearchEngineProjectSettings(seProjectSets,
					databaseWriter);
		}
		ProjectUpdater update = new ProjectUpdater() {
			@Override
			public String getUpdaterName() {
				return "SearchEngineProjectSettings";
			}

			@Override
			public void performUpdate() throws SQLite.Exception, ConfigurationException {
				writeSearchEngineProjectSettings(seProjectSets, this);
			}
		};
		AbstractProject.updateDatabase(getDatabase(), update);
	}

	/**
	 * Replaces the engine settings row, then marks the settings cache stale and reads it again
	 * through the same access.
	 */
	private void writeSearchEngineProjectSettings(SearchEngineProjectInfo info, DatabaseAccess databaseWriter) {
		if (info == null) {
			return;
		}

		String sql = SqlStatements.replaceSearchEngineSettings(info);
		try {
			databaseWriter.prepare(sql);
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "SaveSearchEngineProjectSettings failed", e);
		}
		seProjectSettings.SetInSync(false);
		readSEProjectSettings(databaseWriter);
	}

	/**
	 * Returns the cache without reading.
	 */
	public SEProjectSettingsResultSet getSEProjectSettings() {
		return seProjectSettings;
	}

	public SEProjectSettingsResultSet loadSEProjectSettings() {
		return readSEProjectSettings(null);
	}

	/**
	 * With a reader the settings are grouped into the cache directly; without one the read runs
	 * only while the cache is stale.
	 */
	public SEProjectSettingsResultSet readSEProjectSettings(DatabaseAccess databaseReader) {
		if (databaseReader != null) {
			readSEProjectSettingsInto(databaseReader, seProjectSettings);
			return seProjectSettings;
		}
		ProjectDataAccess p = new ProjectDataAccess() {
			@Override
			public String getTitle() {
				return "SearchEngineProjectSettings";
			}
			
			@Override
			public boolean isAvailable() {
				return !seProjectSettings.IsInSync();
			}

			@Override
			public void execute() throws ConfigurationException {
				readSEProjectSettingsInto(this, seProjectSettings);
			}
		};
		AbstractProject.readDatabases(getDatabase(), p);

		return seProjectSettings;
	}

	/**
	 * Failures are logged and leave the target set as it was.
	 */
	private void readSEProjectSettingsInto(DatabaseAccess databaseReader, HashtableResultSet targetSet) {
		String sql = SqlStatements.selectSearchEngineSettings();
		try {
			databaseReader.applyGroup(targetSet, sql, false);
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "GetSearchEngineProjectSettings failed", e);
		}
	}

	/**
	 * Returns the engine and keyword pairs marked as updated today in a new table.
	 */
	HashtableResultSet getSEKeywordUpdatedToday() {
		final HashtableResultSet updatedToday = new HashtableResultSet(new int[]{0, 1, 1});

		class SEKeywordUpdatedTodayReader extends ProjectDataAccess {
			@Override
			public void execute() throws SQLite.Exception {
				queryInto(SqlStatements.selectUpdateToday(),
						updatedToday);
			}

			@Override
			public String getTitle() {
				return "SEKeywordUpdatedTodayReader";
			}
		}

		SEKeywordUpdatedTodayReader reader = new SEKeywordUpdatedTodayReader();
		AbstractProject.readDatabases(getDatabase(), reader);
		return updatedToday;
	}

	/**
	 * Removes all updated-today rows; the failure is caught inside so the update itself does not
	 * fail.
	 */
	public void emptyUpdateToday() {
		ProjectUpdater updater = new ProjectUpdater() {
			@Override
			public String getUpdaterName() {
				return "EmptyUpdateTodayAdapter";
			}

			@Override
			public void performUpdate() throws SQLite.Exception {
				try {				
					prepare(SqlStatements.deleteUpdateToday());				
				} catch (SQLite.Exception e) {
					AbstractApplication.log(Level.INFO, "failed to clean up updated today info ", e);
				}
			}
		};
		AbstractProject.updateDatabase(getDatabase(), updater);
	}

	/**
	 * Updates the engine and keyword's date row for the day with its success flag.
	 */
	public void updateDates(int searchEngineId, int keyword, int day, boolean isSuccessful, ProjectUpdater updater) {
		try {
			updater.prepare(SqlStatements.updateDates(searchEngineId, keyword, day, isSuccessful));
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "Failed to update dates ", e);
		}
	}

	/**
	 * Inserts a date row for the engine, keyword and day with its success flag.
	 */
	public void addDates(int searchEngineId, int keyword, int day, boolean isSuccessful, ProjectUpdater updater) {
		try {
			updater.prepare(SqlStatements.insertDates(searchEngineId, keyword, day, isSuccessful));
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "Failed to add dates ", e);
		}
	}

	/**
	 * Returns the distinct top-sites dates of a keyword as DateEntry objects; an empty vector when
	 * the read fails.
	 */
	public Vector getTopSitesDates(final int keywordId, final int sitesToKeep, DatabaseAccess reader) {
		final Vector dates = new Vector();
		try {
			if (reader != null) {
				readTopSitesDates(keywordId, sitesToKeep, dates, reader);
			} else {
				ProjectDataAccess p = new ProjectDataAccess() {
					@Override
					public void execute() throws SQLite.Exception {
						readTopSitesDates(keywordId, sitesToKeep, dates, this);
					}

					@Override
					public String getTitle() {
						return "TopSitesDatesReader";
					}
				};
				AbstractProject.readDatabases(getDatabase(), p);
			}
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, e.getMessage(), e);
		}
		return dates;
	}

	/**
	 * A null or empty statement from selectDistinctDates leaves the vector unchanged.
	 */
	private void readTopSitesDates(int keywordId, int sitesToKeep, Vector dates, DatabaseAccess reader)
			throws SQLite.Exception 
	{
		String sql = SqlStatements.selectDistinctDates(keywordId, sitesToKeep);
		if (sql != null && sql.length() > 0) {
			ResultSet queryResult = new ResultSet();
			reader.queryInto(sql, queryResult);
			for (int i = 0; i < queryResult.GetRowCount(); i++) {
				String qvResult[] = (String[]) queryResult.GetRows().get(i);
				dates.add(new DateEntry(qvResult[0], "0"));
			}
		}
	}

	/**
	 * Same as getTopSitesDates using the engine-and-keyword statement; the reader must not be
	 * null.
	 */
	public Vector getTopSitesDatesList(int keywordId, int sitesToKeep, DatabaseAccess reader) {
		Vector result = new Vector();
		try {

			ResultSet queryResult = new ResultSet();
			String sql = SqlStatements.selectDistinctDatesForSeKey(keywordId, sitesToKeep);

			if (sql != null && sql.length() > 0) {
				reader.queryInto(sql, queryResult);
				for (int i = 0; i < queryResult.GetRowCount(); i++) {
					String qvResult[] = (String[]) queryResult.GetRows().get(i);
					result.add(new DateEntry(qvResult[0], "0"));
				}
			}
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, e.getMessage(), e);
		}

		return result;
	}

	/**
	 * Reads all update days of the given database into a new table, leaving the allDays cache of
	 * the current project alone.
	 */
	public static HashtableResultSet getAllDays(ProjectDatabase3 p) {
		class AllDaysReader extends ProjectDataAccess {
			private HashtableResultSet days = new HashtableResultSet(new int[]{0, -1, 0});

			public HashtableResultSet getDays() {
				return days;
			}

			@Override
			public void execute() throws SQLite.Exception {
				queryInto(SqlStatements.selectAllDays(), days);
			}

			@Override
			public String getTitle() {
				return "AllDays";
			}		
		}

		AllDaysReader reader = new AllDaysReader();
		AbstractProject.readDatabases(p, reader);
		return reader.getDays();
	}

	/**
	 * Returns the top-sites days as Integers, skipping values that do not parse.
	 */
	public Vector getTopSitesDays() {
		class TopSitesDaysReader extends ProjectDataAccess {
			private ResultSet days = new ResultSet();
			public ResultSet getDays() {
				return days;
			}
			
			@Override
			public void execute() throws SQLite.Exception {
				queryInto(SqlStatements.selectTopSitesDates(),
						days);
			}

			@Override
			public String getTitle() {
				return "AllDays";
			}		
		}

		TopSitesDaysReader reader = new TopSitesDaysReader();
		AbstractProject.readDatabases(getDatabase(), reader);
		Vector dues = new Vector();
		Vector dayRows = reader.getDays().GetRows();
		if (dayRows != null) {
			for (Iterator iter = dayRows.iterator(); iter.hasNext();) {
				try {
					String[] strDate = (String[]) iter.next();
					int jDate = Integer.parseInt(strDate[0]);
					dues.add(Integer.valueOf(jDate));
				} catch (NumberFormatException e) {
				}
			}
		}
		return dues;
	}

	/**
	 * Refreshes allDays through loadAllDays while it is stale, then returns the field.
	 */
	public HashtableResultSet getAllDaysSet() {
		ProjectDataAccess reader = new ProjectDataAccess() {
			@Override
			public boolean isAvailable() {
				return !allDays.IsInSync();
			}

			@Override
			public void execute() throws SQLite.Exception {
				loadAllDays(this);	
			}

			@Override
			public String getTitle() {
				return "AllDays";
			}
		};
		getProject().readDatabases(reader);
		return allDays;
	}

	/**
	 * Returns every update day as a DateEntry; a row that does not parse as an int throws
	 * NumberFormatException out of this method.
	 */
	public Vector getDayList(DatabaseAccess reader) {
		Vector dues = new Vector();
		try {
			ResultSet queryResult = new ResultSet();
			String sql = SqlStatements.selectAllDays();
			if (sql != null && sql.length() > 0) {
				reader.queryInto(sql, queryResult);
				for (int i = 0; i < queryResult.GetRowCount(); i++) {
					String qvResult[] = (String[]) queryResult.GetRows().get(i);
					dues.add(new DateEntry(Integer.parseInt(qvResult[0]), false));
				}
			}
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, e.getMessage(), e);
		}
		return dues;
	}

	/**
	 * Reads the competition values stored for a day into a map by engine and query; any failure,
	 * including a bad number, stops the loop and returns the rows read so far.
	 */
	public CompetitionValueMap getCompetitionData(int julianDay, DatabaseAccess reader) {
		CompetitionValueMap competition = new CompetitionValueMap();
		try {
			ResultSet queryResult = new ResultSet();
			String sql = SqlStatements.selectCompetitionInTime(julianDay);
			if (sql != null && sql.length() > 0) {
				reader.queryAt(sql, queryResult,
						new JulianDay(julianDay), false);

				for (int i = 0; i < queryResult.GetRowCount(); i++) {
					String qvResult[] = (String[]) queryResult.GetRows().get(i);
					Integer queryId = Integer.parseInt(qvResult[0]);
					Integer seId = Integer.parseInt(qvResult[1]);
					Long value = Long.parseLong(qvResult[2]);
					// Row columns are query id, engine id, value, and the map is filled engine
					// first.
					competition.putIntValue(seId, queryId, value);
				}
			}
		} catch (Exception e) {
			AbstractApplication.log(Level.INFO, e.getMessage(), e);
		}
		return competition;
	}

	/**
	 * Fills the competition table model and the summary counts. Depending on the model's
	 * orientation, columns are sorted queries with engines as rows, or sorted engines with queries
	 * as rows; each cell holds a PositionChange for that query and engine. A row is shown only
	 * when at least one cell has data and at least one cell passes the filter; only shown rows add
	 * to the summary.
	 */
	public void fillCompetitionTable(CompetitionModel model,
			HashMap queries, HashMap searchEngines,
			CompetitionValueMap competition, CompetitionValueMap competitionPreviousDay,
			QueryCategory currentCategory, int with, String text,
			Filter filter, CompetitionSummaryTable summaryTable) {

		if (model == null || queries == null || searchEngines == null) {
			return;
		}
		Vector columns;
		// Changes against the previous day are computed only when both maps are present.
		boolean seasInColumns = (competitionPreviousDay != null && competition != null);

		// When true the queries become the columns and the search engines the rows.
		boolean keyOnRows = model.GetKeysOnHeaders(); // reverse orientation
		int addedCount = 0;
		int movedUpCount = 0;
		int notChangedCount = 0;
		int notAvailableCount = 0;
		int movedDownCount = 0;
		// The summary is reset before the first row is counted.
		summaryTable.ResetData();

		Vector elements = null;
		Collection rowKeys = null;
		if (keyOnRows) {
			ArrayList sortedQueries = new ArrayList();
			for (Iterator iter = queries.values().iterator(); iter.hasNext();) {
				Query aQuery = (Query) iter.next();
				// Queries outside the current category get no column.
				if (currentCategory != null && !currentCategory.MatchesQuery(aQuery)) {
					continue;
				}
				sortedQueries.add(aQuery);
			}
			// Column order follows the project's query comparator.
			Collections.sort(sortedQueries, ((Project) getProject()).GetQueryComparator());
			columns = new Vector(sortedQueries.size() + 1);
			columns.add(0, Integer.valueOf(-1));
			// The vector's capacity is the query count plus one; example: 3 queries give capacity
			// 4 and columns [-1, id1, id2, id3], where -1 marks the row header column.
			int col = columns.capacity();
			if (col > 1) {
				for (int i = 1; i < col; i++) {
					columns.add(i, Integer.valueOf(((Query) sortedQueries.get(i - 1)).GetID()));
				}
			}
			model.SetColumnNames(columns);

			elements = new Vector();
			rowKeys = searchEngines.keySet();
			for (Iterator iter = rowKeys.iterator(); iter.hasNext();) {
				Integer row = (Integer) iter.next();

				// Rows are filtered by the engine's display name against the text filter.
				if (!FilterMatcher.matchesText(with, text, (String) searchEngines
						.get(row))) {
					continue;
				}

				CompetitionRow rowElement = new CompetitionRow(
						columns.size());
				// Becomes false once any cell has a state other than -3 or -2.
				boolean elementsAllNotAvailableOrNegative = true;
				boolean okFilter = false;
				SummaryCounts summaryCounts = new SummaryCounts();
				for (int i = 0; i < columns.size(); i++) {
					if (i == 0) {
						rowElement.addElement(row);
						continue;
					}
					PositionChange change = null;
					// With both days the cell gets today's and yesterday's value, otherwise only
					// today's.
					if (seasInColumns) {
						Long todayValue = competition.getQueryValue(
								(Query) sortedQueries.get(i - 1), row);
						Long yesterdayValue = competitionPreviousDay.getQueryValue(
								(Query) sortedQueries.get(i - 1), row);
						change = new PositionChange(
								todayValue, yesterdayValue);
					} else {
						Long todayValue = competition.getQueryValue(
								(Query) sortedQueries.get(i - 1), row);
						change = new PositionChange(
								todayValue);
					}
					rowElement.addElement(change);

					// States -3 and -2 are the ones counted as not available below.
					if (change.getChangeState() != -3
							&& change.getChangeState() != -2) {
						elementsAllNotAvailableOrNegative = false;
					}

					// A cell failing the filter is disabled but stays in the row.
					if (ReportUtils.matchesFilter(change, Color.black,
							filter)) {
						okFilter = true;
					} else {
						change.setEnabled(false);
					}

					// Disabled cells are counted only when the competition-not-match preference is
					// set.
					if (change == null
							|| (ReportPreferencesPanel.isCompetitionNotMatch() == false && change.getEnabled() == false)) {
						continue;
					}

					// Example: cells with states 2, -2 and 0 add one added, one not available and
					// one not changed item.
					switch (change.getChangeState()) {
						case -3:
						case -2:
							summaryCounts.addNotAvailable(1);
							break;
						case -1:
							summaryCounts.addMovedDown(1);
							break;
						case 0:
							summaryCounts.addNotChanged(1);
							break;
						case 1:
							summaryCounts.addMovedUp(1);
							break;
						case 2:
							summaryCounts.addAdded(1);
							break;
					}
				}
				// The row's counts go into the summary only when the row is kept.
				if (!elementsAllNotAvailableOrNegative && okFilter) {
					elements.add(rowElement);
					addedCount = summaryCounts.getAdded();
					summaryTable.AddAddedItems(
							addedCount);
					movedDownCount = summaryCounts.getMovedDown();
					summaryTable.AddMovedDownItems(
							movedDownCount);
					movedUpCount = summaryCounts.getMovedUp();
					summaryTable.AddMovedUpItems(
							movedUpCount);
					notAvailableCount = summaryCounts
							.getNotAvailable();
					summaryTable.AddNotAvailableItems(
							notAvailableCount);
					notChangedCount = summaryCounts.getNotChanged();
					summaryTable.AddNotChangedItems(
							notChangedCount);
				}
			}
		} else {
			// Engines become the columns, sorted by the project's engine comparator, with the same
			// -1 header column.
			columns = new Vector(searchEngines.keySet().size() + 1);
			columns.add(0, Integer.valueOf(-1));

			ArrayList sorted = new ArrayList();
			Collection keys = searchEngines.keySet();
			sorted.addAll(keys);
			Collections.sort(sorted, ((Project) getProject()).GetSEComparator());
			int col = columns.capacity();
			if (col > 1) {
				for (int i = 1; i < col; i++) {
					columns.add(i,
							Integer.valueOf(((Integer) sorted.get(i - 1)).intValue()));
				}
			}
			model.SetColumnNames(columns);

			elements = new Vector();
			// Each query is a row, filtered by category and by its name against the text filter.
			rowKeys = queries.keySet();
			for (Iterator iter = rowKeys.iterator(); iter.hasNext();) {
				Integer row = (Integer) iter.next();

				// Queries outside the current category are left out before the text filter.
				if (currentCategory != null && !currentCategory.MatchesQuery(
						(Query) queries.get(row))) {
					continue;
				}

				if (!FilterMatcher.matchesText(with, text, ((Query) queries
						.get(row)).GetName())) {
					continue;
				}

				CompetitionRow rowElement = new CompetitionRow(
						columns.size());
				boolean elementsAllNotAvailableOrNegative = true;
				SummaryCounts summaryCounts = new SummaryCounts();
				boolean okFilter = false;
				for (int i = 0; i < columns.size(); i++) {
					if (i == 0) {
						rowElement.addElement(row);
						continue;
					}
					PositionChange change = null;
					if (seasInColumns) {
						Long todayValue = competition.getIntValue(
								row, (Integer) sorted.get(i - 1));
						Long yesterdayValue = competitionPreviousDay
								.getIntValue(row,
										(Integer) sorted.get(i - 1));
						change = new PositionChange(
								todayValue, yesterdayValue);
					} else {
						Long todayValue = competition.getIntValue(
								row, (Integer) sorted.get(i - 1));
						change = new PositionChange(
								todayValue);
					}
					rowElement.addElement(change);
					if (change.getChangeState() != -3
							&& change.getChangeState() != -2) {
						elementsAllNotAvailableOrNegative = false;
					}

					// Here the filter is checked with the query's color instead of black.
					if (ReportUtils.matchesFilter(change, ((Query) queries
							.get(row)).GetColor(),
							filter)) {
						okFilter = true;
					} else {
						change.setEnabled(false);
					}

					if (change == null
							|| (ReportPreferencesPanel.isCompetitionNotMatch() == false && change.getEnabled() == false)) {
						continue;
					}

					switch (change.getChangeState()) {
						case -3:
						case -2:
							summaryCounts.addNotAvailable(1);
							break;
						case -1:
							summaryCounts.addMovedDown(1);
							break;
						case 0:
							summaryCounts.addNotChanged(1);
							break;
						case 1:
							summaryCounts.addMovedUp(1);
							break;
						case 2:
							summaryCounts.addAdded(1);
							break;
					}
				}
				if (!elementsAllNotAvailableOrNegative && okFilter) {
					elements.add(rowElement);
					addedCount = summaryCounts.getAdded();
					summaryTable.AddAddedItems(
							addedCount);
					movedDownCount = summaryCounts.getMovedDown();
					summaryTable.AddMovedDownItems(
							movedDownCount);
					movedUpCount = summaryCounts.getMovedUp();
					summaryTable.AddMovedUpItems(
							movedUpCount);
					notAvailableCount = summaryCounts
							.getNotAvailable();
					summaryTable.AddNotAvailableItems(
							notAvailableCount);
					notChangedCount = summaryCounts.getNotChanged();
					summaryTable.AddNotChangedItems(
							notChangedCount);
				}
			}
		}

		// The model receives the rows together with the engine and query maps used to label them.
		model.SetData(elements);

		model.SetSearchEngines(searchEngines);

		model.SetQueries(queries);
	}

	/**
	 * Groups the update days into the allDays field and returns it; null on failure.
	 */
	public HashtableResultSet loadAllDays(DatabaseAccess databaseReader) {
		try {
			allDays = (HashtableResultSet) databaseReader.applyGroup(allDays,
					SqlStatements.selectAllDays(), false);
			return allDays;
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Adds a day to allDays and the database; for a day already present, the competition statement
	 * runs only if the day has no competition yet.
	 */
	public void addDayToAllDays(int day, DatabaseAccess databaseWriter) {
		try {
			loadAllDays(databaseWriter);
			String julianDay = Integer.toString(day);
			// When PutKeyValue returns true the day row is written with replaceAllDay, using the
			// performance option setting.
			if (allDays.PutKeyValue(julianDay, julianDay)) {
				databaseWriter.prepare(SqlStatements.replaceAllDay(day, PerformanceOptionsPanel.isEnabled()));
			} else {
				// hasCompetitionForDay reads through the same writer, so it sees rows written
				// earlier in this update.
				if (!hasCompetitionForDay(day, databaseWriter)) {
					databaseWriter.prepare(SqlStatements.updateAllDayCompetition(day, PerformanceOptionsPanel.isEnabled()));
				}
			}
			// The cache was loaded and extended by hand, so it is marked in sync.
			allDays.SetInSync(true);
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "Failed to add day to all days info ", e);
		}
	}

	/**
	 * Returns an updater writing the non-global notes, or null when there are none.
	 */
	public ProjectUpdater getUpdateNotesAdapter(final AbstractList notes) {
		if (notes == null || notes.size() == 0) {
			return null;
		}
		return new ProjectUpdater() {
			@Override
			public String getUpdaterName() {
				return "UpdateNotesAdapter";
			}

			@Override
			public void performUpdate() throws SQLite.Exception {
				prepare("begin; ");
				for (Iterator iter = notes.iterator(); iter.hasNext();) {
					Note note = (Note) iter.next();
					// Global notes are written by getUpdateGlobalNotesAdapter instead.
					if (note.isGlobal()) {
						continue;
					}
					// the page number holds the change to write: -1 new, 0 changed, 1 removed
					switch (note.getPageNumber()) {
						case -1:
							prepare(SqlStatements.insertNote(note));
							break;
						case 0:
							prepare(SqlStatements.updateNote(note));
							break;
						case 1:
							prepare(SqlStatements.deleteNote(note));
							break;
					}
				}
				prepare("commit; ");

			}
		};
	}

	/**
	 * Writes only global notes, using drop for each statement and insertNoteBasic for new ones;
	 * returns null when there are none.
	 */
	public ProjectUpdater getUpdateGlobalNotesAdapter(final AbstractList notes) {
		if (notes == null || notes.size() == 0) {
			return null;
		}
		return new ProjectUpdater() {
			@Override
			public String getUpdaterName() {
				return "UpdateGlobalNotesAdapter";
			}

			@Override
			public void performUpdate() throws SQLite.Exception {
				// The page number switch keeps the same meaning as in the non-global adapter.
				drop("begin; ");
				for (Iterator iter = notes.iterator(); iter.hasNext();) {
					Note note = (Note) iter.next();
					if (!note.isGlobal()) {
						continue;
					}
					switch (note.getPageNumber()) {
						case -1:
							drop(SqlStatements.insertNoteBasic(note));
							break;
						case 0:
							drop(SqlStatements.updateNote(note));
							break;
						case 1:
							drop(SqlStatements.deleteNote(note));
							break;
					}
				}
				drop("commit; ");
			}
		};
	}

	/**
	 * Loads best positions for a day range across all project URLs.
	 */
	public void getBestPositionData(BestPosResultSet bestPositionData, int day, int endDay, DatabaseAccess databaseReader) {
		loadBestPositionData(bestPositionData, day, endDay, null, databaseReader);
	}

	/**
	 * @param day the start date
	 * @param endDay the end date
	 * @param projectUrlIds the project url ids for which to get best position data
	 */
	public void loadBestPositionData(final BestPosResultSet bestPositionData, final int day, final int endDay,
			final Collection projectUrlIds, DatabaseAccess reader) {
		// With a reader the rows go straight into bestPositionData; without one a wrapped read
		// does it. Failures are logged.
		try {
			if (reader != null) {
				reader.queryInto(SqlStatements.selectBestPositions(day, endDay, projectUrlIds), bestPositionData);
			} else {
				ProjectDataAccess p = new ProjectDataAccess() {
					@Override
					public void execute() throws SQLite.Exception {
						queryInto(SqlStatements.selectBestPositions(day, endDay, projectUrlIds), bestPositionData);
					}
										
					@Override
					public String getTitle() {
						return "GetBestPositionData";
					}
				};
				AbstractProject.readDatabases(getDatabase(), p);
			}

		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, " Faile dto retrieva best position data ", e);
		}
	}

	/**
	 * Loads best positions for the given ids in chunks, each chunk copied into bestPositionData
	 * and then cleared from the shared buffer; nothing happens for empty ids.
	 */
	public void loadBestPositionDataByIds(BestPosResultSet bestPositionData, int[] ids, DatabaseAccess reader) {
		if (ids == null || ids.length == 0) {
			return;
		}
		int resultsCount = 1000;
		
		ResultSet bestPositionsResultSet = new ResultSet();							
		try {
			StringBuffer idList = new StringBuffer();
			int count = 0;
			for (int i = 0; i < ids.length; i++) {
				// The check after each append flushes once count was above 1000 before
				// incrementing, so the first chunk holds 1002 ids; on a flush no comma follows,
				// and otherwise one is added except after the last id.
				idList.append(Integer.toString(ids[i]));
				// flush the ids in chunks
				if(count++ > resultsCount)
				{
					final String sql = SqlStatements.selectBestPositionsWithUrls(idList.toString());
					if (reader != null) {
						reader.queryInto(sql, bestPositionsResultSet);
					} else {
						ProjectDataAccess p = new ProjectDataAccess() {
							@Override
							public void execute() throws SQLite.Exception {
								queryInto(sql, bestPositionsResultSet);
							}
							
							@Override
							public String getTitle() {
								return "GetBestPositionData";
							}
						};
						AbstractProject.readDatabases(getDatabase(), p);
					}		
					// Each chunk is copied out before CleanupAll so the buffer can be reused for
					// the next chunk.
					bestPositionsResultSet.PopulateResultSet(bestPositionData);	
					bestPositionsResultSet.CleanupAll();
					// A fresh buffer and counter start the next chunk.
					idList = new StringBuffer();
					count = 0;
				}
				else if(i < ids.length - 1)
				{
					idList.append(",");
				}
			}
			
			// Sends whatever ids remain after the loop.
			if(idList.length()>0)
			{
				final String sql = SqlStatements.selectBestPositionsWithUrls(idList.toString());
				if (reader != null) {
					reader.queryInto(sql, bestPositionsResultSet);
				} else {
					ProjectDataAccess p = new ProjectDataAccess() {
						@Override
						public void execute() throws SQLite.Exception {
							queryInto(sql, bestPositionsResultSet);
						}
						
						@Override
						public String getTitle() {
							return "GetBestPositionData";
						}
					};
					AbstractProject.readDatabases(getDatabase(), p);
				}		
				bestPositionsResultSet.PopulateResultSet(bestPositionData);	
				bestPositionsResultSet.CleanupAll();
			}
			
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, " Faile dto retrieva best position data ", e);
		}
	}

	/**
	 * Deletes the best positions of the given engine and keyword (of the given URLs only, or of
	 * all when urlIds is null).
	 */
	public void deleteBestPositionData(int seId, int keyId, Collection urlIds, ProjectUpdater updater) {
		// Failures are logged and the caller's update continues.
		try {
			updater.prepare(SqlStatements.deleteBestPositions(seId, keyId, urlIds));
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "Failed to remove best position data ", e);
		}
	}

	/**
	 * Saves only when the value differs from the stored one.
	 */
	@Override
	public void savePreference(String key, String value) {
		putSetting(key, value, false);
	}

	/**
	 * Trims the key and rejects null or empty keys; the preference is written unless it already
	 * holds the same value and hasToOverwrite is false.
	 */
	public void putSetting(String key, String value, boolean hasToOverwrite) {
		if (key == null || (key = key.trim()).length() == 0) {
			throw new IllegalArgumentException("key can't be null or empty");
		}

		// Example: saving "5" over a stored "5" does nothing unless hasToOverwrite is true.
		if (value.equals(getPreference(key)) && !hasToOverwrite) {
			return;
		}
		putPreference(key, value);
	}

	/**
	 * Inserts each registered engine id that the refreshed engine set does not already contain, as
	 * active or inactive per the flag.
	 */
	void insertSearchEngines(AbstractList seChanges, boolean active, ProjectUpdater updater) throws SQLite.Exception {
		if (seChanges == null || seChanges.size() == 0) {
			return;
		}

		getSearchEngines(updater);
		if (searchEngines == null) {
			return;
		}

		for (Iterator iter = seChanges.iterator(); iter.hasNext();) {
			Integer subEngineId = (Integer) iter.next();
			int searchEngineId = subEngineId.intValue();
			if (!SearchEngineRegistry.getInstance().hasSubEngineId(searchEngineId)) {
				continue;
			}
			boolean exist = searchEngines.ContainsPrimaryKey(subEngineId);
			if (!exist) {
				updater.prepare(SqlStatements.insertSearchEngine(active, searchEngineId));
			}
		}
	}

	/**
	 * Inserts each query whose name is not already among the refreshed queries.
	 */
	void insertQueries(AbstractList queryChanges, ProjectUpdater updater) throws SQLite.Exception {
		if (queryChanges == null || queryChanges.size() == 0) {
			return;
		}

		getQueries(updater);
		if (queries == null) {
			return;
		}

		for (Iterator iter = queryChanges.iterator(); iter.hasNext();) {
			Query query = (Query) iter.next();
			boolean exist = queries.ContainsReversedKey(query.GetName());
			if (exist) {
				continue;
			}
			updater.prepare((SqlStatements.insertKeyword(query)));
		}
	}

	/**
	 * Inserts each domain not yet known by name, with its aliases and pages, and marks the domain
	 * caches stale when something was inserted.
	 */
	void insertDomains(AbstractList domainChanges, ProjectUpdater updater) throws SQLite.Exception {
		if (domainChanges == null || domainChanges.size() == 0) {
			return;
		}

		getDomains(updater);
		boolean resultSetsUpdated = false;
		for (Iterator iter = domainChanges.iterator(); iter.hasNext();) {
			DomainValue domain = (DomainValue) iter.next();
			// Domains already present by name are skipped entirely, including their aliases and
			// pages.
			boolean exist = domains.ContainsPrimaryKey(domain.GetDomain());
			if (exist) {
				continue;
			}
			if (!resultSetsUpdated) {
				resultSetsUpdated = true;
			}
			updater.prepare(SqlStatements.insertDomain(domain));
			int domainId = updater.getSecondaryLastInsertId();
			domain.SetId(domainId);
			if (domain.GetAliases() != null && domain.GetAliases().size() > 0) {
				for (Iterator iterator = domain.GetAliases().iterator(); iterator.hasNext();) {
					String alias = (String) iterator.next();
					updater.prepare(SqlStatements.insertAlias(domainId, alias));
				}
			}
			if (domain.GetPages() == null || domain.GetPages().size() <= 0) {
				continue;
			}
			for (Iterator iterator = domain.GetPages().iterator(); iterator.hasNext();) {
				DomainPage page = (DomainPage) iterator.next();
				page.SetDomain(domain);
				updater.prepare(SqlStatements.insertPage(page));
			}
		}

		// Each cache is refreshed through the updater and then marked stale, so later readers pick
		// up the new rows.
		if (resultSetsUpdated) {
			getDomains(updater).SetInSync(false);
			getDomainPages(updater).SetInSync(false);
			getDomainAliases(updater).SetInSync(false);
		}
	}

	/**
	 * Recomputes the match rows for each given page against every found URL, in its own
	 * transaction; nothing happens for empty input. The work grows with pages times found URLs.
	 */
	private void insertMatchedURLs(Collection pageIds, ProjectUpdater updater) throws SQLite.Exception {
		if (pageIds == null || pageIds.size() == 0) {
			return;
		}

		// refresh domainPages
		getDomainPages(updater);
		// Found URLs are refreshed through the updater and the matched-URL cache is cleared before
		// rows change.
		loadFoundURLs(updater);
		clearMatchedURLCache();

		// This transaction is separate from the callers' transactions, which commit before
		// calling.
		updater.prepare("begin; ");
		for (Iterator iterator = pageIds.iterator(); iterator.hasNext();) {
			DomainPage domainPage = (DomainPage) iterator.next();
			// Old matches of the page are removed first so each run rebuilds them.
			updater.prepare(SqlStatements.deleteMatchedUrlsForPage(domainPage.GetId()));
			
			for (Iterator urlIt = foundUrls.GetKeys().iterator(); urlIt.hasNext();) {
				String urlName = (String) urlIt.next();
				// A URL matches when AbstractRankTask.matchesPage accepts it for the page's
				// domain, aliases, index aliases and path.
				if (!AbstractRankTask.matchesPage(domainPage.GetDomainName(), getDomainAliases(updater),
						getIndexAliases(), domainPage.GetPage(), urlName)) {
					continue;
				}
				FoundURL foundUrl = (FoundURL) foundUrls.GetValue(urlName);
				if (foundUrl == null) {
					continue;
				}
				int urlId = foundUrl.GetID();
				updater.prepare(SqlStatements.insertMatchedUrl(domainPage.GetId(), urlId));
			}
		}
		updater.prepare("commit; ");
	}

	/**
	 * Applies one domain change chosen by its status and returns the pages whose matches must be
	 * recomputed, or null when the status yields none.
	 */
	protected ArrayList applyDomainChange(ProjectComponent projectComponent, ProjectUpdater updater)
			throws SQLite.Exception {
		ArrayList result = null;
		// Statuses handled: -1 update, 2 delete, 5 insert domain with aliases and pages, 6 insert
		// pages, 7 delete pages, 8 update pages, 9 add aliases, 10 delete aliases.
		switch (projectComponent.status) {
			case -1:
				updater.prepare(SqlStatements.updateDomain((DomainValue) projectComponent.value));
				break;
			case 2:
				updater.prepare(SqlStatements.deleteDomain((DomainValue) projectComponent.value));
				break;
			// The new domain gets its database id before its aliases and pages are written, since
			// both refer to it.
			case 5:
				updater.prepare(SqlStatements.insertDomain((DomainValue) projectComponent.value));
				int domainId = updater.getSecondaryLastInsertId();
				DomainValue domain = (DomainValue) projectComponent.value;
				domain.SetId(domainId);

				if (domain.GetAliases() != null && domain.GetAliases().size() > 0) {
					for (Iterator iterator = domain.GetAliases().iterator(); iterator.hasNext();) {
						String alias = (String) iterator.next();
						updater.prepare(SqlStatements.insertAlias(domainId, alias));
					}
				}
				if (domain.GetPages() == null || domain.GetPages().size() <= 0) {
					break;
				}
				result = new ArrayList();
				for (Iterator iterator = domain.GetPages().iterator(); iterator.hasNext();) {
					DomainPage page = (DomainPage) iterator.next();
					page.SetDomain(domain);
					updater.prepare(SqlStatements.insertPage(page));
					int domainPageId = updater.getSecondaryLastInsertId();
					page.SetId(domainPageId);
					result.add(page);
				}
				break;
			// The pages are inserted under their own domain and returned so their matches are
			// built.
			case 6:
				result = new ArrayList();
				int ownerDomainId = projectComponent.kind;
				for (Iterator iterator = ((ArrayList) projectComponent.value).iterator(); iterator.hasNext();) {
					DomainPage page = (DomainPage) iterator.next();
					result.add(page);
					updater.prepare(SqlStatements.insertPage(page));
					int domainPageId = updater.getSecondaryLastInsertId();
					page.SetId(domainPageId);
				}
				break;
			// Deletes each listed page by id; no pages are returned.
			case 7:
				domainId = projectComponent.kind;
				DomainValue removedDomain = (DomainValue) getDomains(updater).GetValueReversed(domainId);
				for (Iterator iterator = ((ArrayList) projectComponent.value).iterator(); iterator.hasNext();) {
					DomainPage page = (DomainPage) iterator.next();
					updater.prepare(SqlStatements.deletePage(page.GetId()));
				}
				break;
			// Each page is pointed at its owner domain before the update statement is built.
			case 8:
				ownerDomainId = projectComponent.kind;
				DomainValue ownerDomain = getDomains(updater).GetDomainForId(ownerDomainId);

				for (Iterator iterator = ((ArrayList) projectComponent.value).iterator(); iterator.hasNext();) {
					DomainPage page = (DomainPage) iterator.next();
					page.SetDomain(ownerDomain);
					updater.prepare(SqlStatements.updatePage(page));
				}
				break;
			// After the aliases change, every page of the domain is returned because the alias
			// list affects which URLs match.
			case 9:
				domainId = projectComponent.kind;
				Integer domainIdObj = domainId;

				for (Iterator iterator = ((ArrayList) projectComponent.value).iterator(); iterator.hasNext();) {
					String alias = (String) iterator.next();
					updater.prepare(SqlStatements.insertAlias(domainId, alias));
				}
				getDomains(updater).GetDomainForId(domainIdObj);
				Collection domainPagesList = getDomainPages(updater).GetSecondaryKeys(domainIdObj);
				result = new ArrayList();
				if (domainPagesList == null) {
					break;
				}
				for (Iterator iterator = domainPagesList.iterator(); iterator.hasNext();) {
					Integer pageId = (Integer) iterator.next();
					DomainPage page = (DomainPage) getDomainPages(updater).GetValue(domainIdObj,
							pageId);
					result.add(page);
				}
				break;
			// Same as status 9 for removed aliases.
			case 10:
				domainId = projectComponent.kind;
				Integer ownerDomainIdObj = domainId;

				for (Iterator iterator = ((ArrayList) projectComponent.value).iterator(); iterator.hasNext();) {
					String alias = (String) iterator.next();
					updater.prepare(SqlStatements.deleteAlias(domainId, alias));
				}

				getDomains(updater).GetDomainForId(ownerDomainIdObj);
				domainPagesList = getDomainPages(updater).GetSecondaryKeys(ownerDomainIdObj);
				result = new ArrayList();
				if (domainPagesList == null) {
					break;
				}
				for (Iterator iterator = domainPagesList.iterator(); iterator.hasNext();) {
					Integer pageId = (Integer) iterator.next();
					DomainPage page = (DomainPage) getDomainPages(updater).GetValue(ownerDomainIdObj,
							pageId);
					result.add(page);
				}
				break;
			default:
				break;
		}
		return result;
	}

	/**
	 * Status 0 activates, 1 deactivates, 2 deletes, 3 inserts active, 4 inserts inactive; other
	 * statuses do nothing.
	 */
	private void applySEChange(ProjectComponent projectComponent, ProjectUpdater updater)
			throws SQLite.Exception {
		switch (projectComponent.status) {
			case 0:
				updater.prepare(SqlStatements.updateSearchEngineActive(projectComponent.kind, true));
				break;
			case 1:
				updater.prepare(SqlStatements.updateSearchEngineActive(projectComponent.kind, false));
				break;
			case 2:
				updater.prepare(SqlStatements.deleteSearchEngine(projectComponent.kind));
				break;
			case 3:
				updater.prepare((SqlStatements.insertSearchEngine(true, projectComponent.kind)));
				break;
			case 4:
				updater.prepare(SqlStatements.insertSearchEngine(false, projectComponent.kind));
				break;
			default:
				break;
		}
	}

	/**
	 * Statuses -1, 0, 1 and 4 update the keyword, 2 deletes it, 3 and 5 insert it; other statuses
	 * do nothing.
	 */
	private void applyQueryChange(ProjectComponent projectComponent, ProjectUpdater updater)
			throws SQLite.Exception {
		Query query;
		switch (projectComponent.status) {
			case -1:
			case 0:
			case 1:
			case 4:
				query = (Query) projectComponent.value;
				updater.prepare(SqlStatements.updateKeyword(query));
				break;
			case 2:
				query = (Query) projectComponent.value;
				updater.prepare(SqlStatements.deleteKeyword(query.GetID()));
				break;
			case 3:
			case 5:
				query = (Query) projectComponent.value;
				updater.prepare(SqlStatements.insertKeyword(query));
				break;
			default:
				break;
		}
	}

	/**
	 * Refreshes and returns the cached competition set through the given reader.
	 */
	public CompetitionResultSet getCompetitionResults(boolean anyValue, DatabaseAccess databaseReader) {
		return readCompetitionResults(anyValue, databaseReader, competition);
	}

	/**
	 * Groups competition rows into the set, passing anyValue to applyGroup; null when the read
	 * fails.
	 */
	public static CompetitionResultSet readCompetitionResults(boolean anyValue, DatabaseAccess reader,
			CompetitionResultSet competition) {
		if (competition == null) {
			competition = new CompetitionResultSet();
		}
		try {
			return (CompetitionResultSet) reader.applyGroup(competition, competitionSql, anyValue);
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "Failed to refresh competition results", e);
			return null;
		}
	}

	/**
	 * Regroups the competition rows on every call and returns the value for the query and engine,
	 * or kNoCompetition when absent or on failure.
	 */
	public Long getCompetitionValue(Integer queryId, int searchEngineId, DatabaseAccess reader) {
		try {
			reader.applyGroup(competition, competitionSql, false);
			Long competitionValue = (Long) competition.GetValue(queryId, Integer.valueOf(searchEngineId));
			if (competitionValue != null) {
				return competitionValue.longValue();
			}
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, e.getMessage(), e);
		}
		return CompetitionResultSet.kNoCompetition;
	}

	/**
	 * Builds a value per query and engine through getCompetitionValue, so each cell rereads the
	 * competition rows.
	 */
	public CompetitionValueMap getCompetitionTable(Iterator queryIdsIterator, HashMap searchEngines,
			DatabaseAccess reader) {
		CompetitionValueMap competitionByCategory = new CompetitionValueMap();
		while (queryIdsIterator.hasNext()) {
			Integer queryId = (Integer) queryIdsIterator.next();
			for (Iterator iterator2 = searchEngines.keySet().iterator(); iterator2.hasNext();) {
				Integer engineId = (Integer) iterator2.next();
				Long ranking = getCompetitionValue(queryId, engineId
						.intValue(), reader);
				// A zero value is stored as -1; for example a stored 0 becomes -1 while 1500 stays
				// 1500.
				if (ranking.longValue() == 0L) {
					ranking = -1L;
				}
				competitionByCategory.putIntValue(engineId, queryId, ranking);
			}
		}
		return competitionByCategory;
	}

	/**
	 * Refreshes the competition set while stale and returns it.
	 */
	public HashtableResultSet getCompetitionSet() {
		ProjectDataAccess reader = new ProjectDataAccess() {
			@Override
			public boolean isAvailable() {
				return !competition.IsInSync();
			}

			@Override
			public void execute() throws SQLite.Exception {
				loadCompetitionResults(this);	
			}

			@Override
			public String getTitle() {
				return "CompetitionReader";
			}
		};
		getProject().readDatabases(reader);
		return competition;
	}

	public CompetitionResultSet loadCompetitionResults(DatabaseAccess databaseReader) {
		return getCompetitionResults(false, databaseReader);
	}

	/**
	 * Writes the current competition value and marks the competition cache stale.
	 */
	public void updateCompetitionResult(int seId, int queryId, long value, ProjectUpdater updater) {
		try {
			updater.prepare(SqlStatements.insertCompetition(seId, queryId, value));
			competition.SetInSync(false);
		} catch (SQLite.Exception e) {
			AbstractApplication.log(
					Level.INFO,
					"Failed updating competition results for search engine ID: " + seId + " and keyword ID: "
							+ queryId, e);
		}
	}

	/**
	 * Writes a dated competition value; the cache is left as it is.
	 */
	public void updateCompetitionResultOnDay(int seId, int queryId, long value, int day,
			ProjectUpdater updater) {
		try {
			updater.execute(SqlStatements.insertCompetitionInTime(seId, queryId, value, day));
		} catch (SQLite.Exception e) {
			AbstractApplication.log(
					Level.INFO,
					"Failed updating competition results for search engine ID: " + seId + " and keyword ID: "
							+ queryId + "on day: " + day, e);
		}
	}

	/**
	 * Empties the cached sets and drops the caches kept outside them.
	 */
	void cleanupResultSets() {
		competition.CleanupAll();
		searchEngines.CleanupAll();
		domains.CleanupAll();
		domainPages.CleanupAll();
		domainAliases.CleanupAll();
		queries.CleanupAll();
		resetProjectCaches();
		clearMatchedURLCache();
	}

	/**
	 * Marks the main sets stale without clearing them, so the next getter rereads them.
	 */
	public void invalidateResultSets() {
		queries.SetInSync(false);
		searchEngines.SetInSync(false);
		domains.SetInSync(false);
		domainPages.SetInSync(false);
		foundUrls.SetInSync(false);
	}

	/**
	 * Reads keyword-URL rows for the given engine, keyword and site lists; returns an empty set
	 * when no statement is built or the read fails.
	 */
	public SimpleSEKeywordURLResultSet getSimpleSEKeywordURLs(
			Collection sesList,
			Collection keywordsList,
			Collection sitesList,
			DatabaseAccess reader) {
		SimpleSEKeywordURLResultSet urlResultSet = new SimpleSEKeywordURLResultSet();
		String sql = SqlStatements.selectSeKeywordUrlsFiltered(keywordsList, sesList, sitesList);
		if (sql == null) {
			return urlResultSet;
		}
		try {
			reader.queryInto(sql, urlResultSet);
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "Failed getting Keyword SE URL IDs ", e);
		}
		return urlResultSet;
	}

	/**
	 * The result set receives the engine and keyword filters; the statement itself selects only by
	 * site id.
	 */
	public SimpleSEKeywordURLResultSet getSimpleSEKeywordURLsByIds(IntHashSet sesHash,
			IntHashSet keywordsHash, int siteId, DatabaseAccess reader) {
		SimpleSEKeywordURLResultSet urlResultSet = new SimpleSEKeywordURLResultSet(sesHash, keywordsHash);
		String sql = SqlStatements.selectSeKeywordUrlsForPage(siteId);
		try {
			reader.queryInto(sql, urlResultSet);
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "Failed getting Keyword SE URL IDs ", e);
		}
		return urlResultSet;
	}

	/**
	 * Reads the keyword-URL rows of one engine and keyword on a day.
	 */
	public SimpleSEKeywordURLResultSet getSimpleSEKeywordURLsByDay(int searchEngineId, int keywordId,
			int day, DatabaseAccess reader) {
		SimpleSEKeywordURLResultSet urlResultSet = new SimpleSEKeywordURLResultSet();
		String sql = SqlStatements.selectSeKeywordUrlForSeKeyPage(searchEngineId, keywordId, day);
		try {
			reader.queryInto(sql, urlResultSet);
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "Failed getting Keyword SE URL IDs ", e);
		}
		return urlResultSet;
	}

	/**
	 * Value key of engine id, keyword id, URL id and a day flag; equals and hashCode use all four
	 * fields.
	 */
	public static class SEKeywordUrlDay {
		public int seId;
		public int keywordId;
		public int urlId;
		public boolean isDay;

		public SEKeywordUrlDay(SEKeywordUrlDay other) {
			this.seId = other.seId;
			this.keywordId = other.keywordId;
			this.isDay = other.isDay;
			this.urlId = other.urlId;
		}

		public void setUrlId(int urlId) {
			this.urlId = urlId;
		}

		public SEKeywordUrlDay() {
		}

		public SEKeywordUrlDay(boolean day, int seId, int keywordId, int urlId) {
			this.seId = seId;
			this.keywordId = keywordId;
			this.isDay = day;
			this.urlId = urlId;
		}

		@Override
		public String toString() {
			return "day : " + isDay + " : se " + seId + " : key " + keywordId + " : urlid " + urlId;
		}

		/**
		 * The shorter constructors fill the field they do not take with -1.
		 */
		public SEKeywordUrlDay(boolean day, int seId, int keywordId) {
			this(day, seId, keywordId, -1);
		}

		public SEKeywordUrlDay(int urlId, boolean day, int seId) {
			this(day, seId, -1, urlId);
		}

		public SEKeywordUrlDay(int urlId, int keywordId, boolean day) {
			this(day, -1, keywordId, urlId);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!(obj instanceof SEKeywordUrlDay)) {
				return false;
			}
			SEKeywordUrlDay other = (SEKeywordUrlDay) obj;
			return seId == other.seId && keywordId == other.keywordId && isDay == other.isDay
					&& urlId == other.urlId;
		}

		/**
		 * Example: isDay true, seId 2 gives 7 + 31*7 + 1 = 225, then 225 + 31*225 + 2 = 7202, and
		 * the keyword and URL ids follow the same step.
		 */
		@Override
		public int hashCode() {
			final int PRIME = 31;
			int result = 7;
			result += PRIME * result + (isDay ? 1 : -1);
			result += PRIME * result + seId;
			result += PRIME * result + keywordId;
			result += PRIME * result + urlId;
			return result;
		}
	}

	/**
	 * Adds a Query and its competition value to the day key; both are set by callers after
	 * construction.
	 */
	public static class CompetitionEntry
			extends SEKeywordUrlDay {
		public static final long serialVersionUID = 1111111L;

		public CompetitionEntry(boolean day, int seId, int keywordId, int urlId) {
			super(day, seId, keywordId, urlId);
		}

		public CompetitionEntry(boolean day, int seId, int keywordId) {
			this(day, seId, keywordId, -1);
		}

		public Query query;
		public long competitionValue;
	}

	/**
	 * Keyword-URL row with its database id in mID.
	 */
	public static class SEKeywordURL
			implements Serializable {
		public static final long serialVersionUID = 1111111L;

		public int mSEID;
		public int mKeywordID;
		public int mURLID;
		/**
		 * Zero unless the four-argument constructor sets it.
		 */
		public int mID;

		public SEKeywordURL(int seId, int keywordId, int urlId) {
			mSEID = seId;
			mKeywordID = keywordId;
			mURLID = urlId;
		}

		public SEKeywordURL(int id, int seId, int keywordId, int urlId) {
			this(seId, keywordId, urlId);
			mID = id;
		}

		/**
		 * mID is left out, so entries with the same engine, keyword and URL ids compare equal
		 * whatever their row id.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!(obj instanceof SEKeywordURL)) {
				return false;
			}
			SEKeywordURL other = (SEKeywordURL) obj;
			return mSEID == other.mSEID && mKeywordID == other.mKeywordID
					&& mURLID == other.mURLID;
		}

		/**
		 * Consistent with equals: built from the same three fields.
		 */
		@Override
		public int hashCode() {
			final int PRIME = 31;
			int result = 7;
			result += PRIME * result + mSEID;
			result += PRIME * result + mKeywordID;
			result += PRIME * result + mURLID;
			return result;
		}
	}

	/**
	 * Writes the report inputs of each trigger report in one transaction, then saves the ids of
	 * enabled reports as the project's after-update templates.
	 */
	public void saveProjectKeys(final AbstractList projectKeys) {
		if (projectKeys == null || projectKeys.size() == 0) {
			return;
		}
		final ArrayList aliases = new ArrayList();

		ProjectUpdater projectUpdater = new ProjectUpdater() {
			@Override
			public String getUpdaterName() {
				return "ReportInputListAdapter";
			}

			@Override
			public void performUpdate() throws SQLite.Exception {
				prepare("begin; ");
				TriggerReportData reportData = null;
				for (Iterator iter = projectKeys.iterator(); iter.hasNext();) {
					reportData = (TriggerReportData) iter.next();
					ProjectStorage.writeReportInputs(this, reportData.getId(),
							reportData.getSessions(), reportData.getKeys(), reportData.getUrls());
					// Only enabled reports are collected for generation after update.
					if (reportData.isEnabled()) {
						aliases.add(Integer.valueOf(reportData.getId()));
					}
				}
				prepare("commit; ");
			}
		};
		AbstractProject.updateDatabase(getDatabase(), projectUpdater);
		// Runs after the database update, on the application storage, with the project id.
		AbstractApplication.GetApplicationStorage().saveGenerateAfterUpdateTemplates(getProject().GetID(), aliases, true);
	}

	/**
	 * Writes the triggers into this project's database.
	 */
	public void saveReportTriggers(TriggerReportTemplate reportData, boolean isRemoveAll) {
		writeReportTriggers(getDatabase(), reportData, isRemoveAll);
	}

	/**
	 * Replaces a trigger report's condition rows: deletes its engine, keyword and URL rows and,
	 * unless isRemoveAll is set, inserts rows for each condition. A null report or no conditions
	 * leaves the database untouched.
	 */
	public static void writeReportTriggers(ProjectDatabase3 app, final TriggerReportTemplate reportData,
			final boolean isRemoveAll) {
		if (reportData == null) {
			return;
		}
		final ArrayList conds = reportData.getConditions();
		// With no conditions nothing is written at all, including the deletes.
		if (conds == null || conds.size() == 0) {
			return;
		}
		AbstractProject.updateDatabase(app, new ProjectUpdater() {
			@Override
			public String getUpdaterName() {
				return "TriggerCondtitionsInputAdapter";
			}

			@Override
			public void performUpdate() throws SQLite.Exception {
				prepare("begin; ");
				// Old rows are deleted first so each save replaces the previous conditions.
				prepare(SqlStatements.deleteConditionSe(reportData.getId()));
				prepare(SqlStatements.deleteConditionKey(reportData.getId()));
				prepare(SqlStatements.deleteConditionUrl(reportData.getId()));
				// isRemoveAll commits right after the deletes.
				if (isRemoveAll) {
					prepare("commit; ");
					return;
				}
				for (Iterator iter = conds.iterator(); iter.hasNext();) {
					TriggerConditionsResultSet.Condition condition = (TriggerConditionsResultSet.Condition) iter.next();
					// A condition covering all engines gets no engine rows; keywords and URLs
					// follow the same rule.
					if (!condition.GetAllSes()) {
						AbstractList searchEngines = condition.GetSes();
						if (searchEngines != null) {
							for (Iterator seIter = searchEngines.iterator(); seIter.hasNext();) {
								Integer seId = (Integer) seIter.next();
								prepare(SqlStatements.insertConditionSe(reportData.getId(),
										condition.GetConditionID(), seId));
							}
						}
					}

					if (!condition.GetAllKeys()) {
						AbstractList keywords = condition.GetKeys();
						if (keywords != null) {
							for (Iterator kwIter = keywords.iterator(); kwIter.hasNext();) {
								Query query = (Query) kwIter.next();
								prepare(SqlStatements.insertConditionKey(reportData.getId(),
										condition.GetConditionID(), query.GetID()));
							}
						}
					}

					if (!condition.GetAllURLs()) {
						AbstractList urls = condition.GetURLs();
						if (urls != null) {
							for (Iterator urlIter = urls.iterator(); urlIter.hasNext();) {
								DomainPage pageDomain = (DomainPage) urlIter.next();
								prepare(SqlStatements.insertConditionUrl(reportData.getId(),
										condition.GetConditionID(), pageDomain.GetId()));
							}
						}
					}
				}
				prepare("commit; ");
			}
		});
	}

	/**
	 * Writes the report inputs into this project's database.
	 */
	public void saveReportInput(int id, AbstractList keywords, AbstractList searchEngines, AbstractList urls) {
		writeReportInput(getDatabase(), id, keywords, searchEngines, urls);
	}

	/**
	 * Skips the update when all three lists are null or empty.
	 */
	public static void writeReportInput(ProjectDatabase3 app, final int id, final AbstractList keywords,
			final AbstractList searchEngines, final AbstractList urls) {
		if ((keywords == null || keywords.size() == 0)
				&& (searchEngines == null || searchEngines.size() == 0)
				&& (urls == null || urls.size() == 0)) {
			return;
		}
		ProjectUpdater projectUpdater = new ProjectUpdater() {
			@Override
			public String getUpdaterName() {
				return "ReportInputAdapter";
			}

			@Override
			public void performUpdate() throws SQLite.Exception {
				prepare("begin; ");
				ProjectStorage.writeReportInputs(this, id, keywords, searchEngines, urls);
				prepare("commit; ");
			}
		};
		AbstractProject.updateDatabase(app, projectUpdater);
	}

	/**
	 * Each non-null list replaces that kind of row for the report; a null list leaves its rows as
	 * they are, and an empty list clears them.
	 */
	private static void writeReportInputs(ProjectUpdater updater, int reportId, AbstractList queries,
			AbstractList searchEngines, AbstractList urls) throws SQLite.Exception {
		if (queries != null) {
			updater.prepare(SqlStatements.deleteReportTemplateKeys(reportId));
			for (Iterator iter = queries.iterator(); iter.hasNext();) {
				Query query = (Query) iter.next();
				updater.prepare(SqlStatements.insertReportTemplateKey(reportId, query.GetID()));
			}
		}

		if (searchEngines != null) {
			updater.prepare(SqlStatements.deleteReportTemplateSeIds(reportId));
			for (Iterator iter = searchEngines.iterator(); iter.hasNext();) {
				Integer seId = (Integer) iter.next();
				updater.prepare(SqlStatements.insertReportTemplateSe(reportId, seId.intValue()));
			}
		}

		if (urls != null) {
			updater.prepare(SqlStatements.deleteReportTemplateUrls(reportId));
			for (Iterator iter = urls.iterator(); iter.hasNext();) {
				DomainPage pageDomain = (DomainPage) iter.next();
				updater.prepare(SqlStatements.insertReportTemplateUrl(reportId, pageDomain.GetId()));
			}
		}
	}

	/**
	 * Replaces the report's engine rows using drop for each statement.
	 */
	private static void writeReportSEs(ProjectUpdater updater, int reportId, AbstractList searchEngines) throws SQLite.Exception {
		if (searchEngines != null) {
			updater.drop(SqlStatements.deleteReportTemplateSeIds(reportId));
			for (Iterator iter = searchEngines.iterator(); iter.hasNext();) {
				Integer seId = (Integer) iter.next();
				updater.drop(SqlStatements.insertReportTemplateSe(reportId, seId.intValue()));
			}
		}
	}

	/**
	 * Saves report engines into the application database; does nothing for an empty list.
	 */
	public static void saveReportSEs(ApplicationDatabase app, final int id, final AbstractList searchEngines) {
		if ((searchEngines == null || searchEngines.size() == 0)) {
			return;
		}
		ProjectUpdater projectUpdater = new ProjectUpdater() {
			@Override
			public String getUpdaterName() {
				return "ReportInputAdapter";
			}

			@Override
			public void performUpdate() throws SQLite.Exception {
				drop("begin; ");
				ProjectStorage.writeReportSEs(this, id, searchEngines);
				drop("commit; ");
			}
		};
		AbstractProject.updateApplicationSettings(app, projectUpdater);
	}

	/**
	 * Reads from this project's database.
	 */
	public ArrayList getReportURLs(int reportId) {
		return readReportURLs(reportId, getDatabase());
	}

	/**
	 * Returns the URL ids stored for a report; null rows are skipped.
	 */
	public static ArrayList readReportURLs(final int reportId, ProjectDatabase3 p) {
		final ResultSet urlRows = new ResultSet();
		AbstractProject.readDatabases(p, new ProjectDataAccess() {
			@Override
			public void execute() throws SQLite.Exception {
				queryInto(SqlStatements.selectReportTemplateUrlIds(reportId), urlRows);
			}

			@Override
			public String getTitle() {
				return "ReportURLReader";
			}
		});

		ArrayList urlIds = new ArrayList();
		if (urlRows.GetRowCount() == 0) {
			return urlIds;
		}
		for (int i = 0; i < urlRows.GetRowCount(); i++) {
			String[] settings = (String[]) urlRows.GetRows().get(i);
			if (settings == null) {
				continue;
			}
			urlIds.add(Integer.valueOf(settings[0]));
		}
		return urlIds;
	}

	/**
	 * Returns the report's query ids that the template accepts through hasQueryId.
	 */
	public static ArrayList readReportQueries(final int id, ProjectDatabase3 reportData,
			Collection searchEngines, ReportTemplate filters) {
		final ResultSet queryRows = new ResultSet();
		AbstractProject.readDatabases(reportData, new ProjectDataAccess() {
			@Override
			public void execute() throws SQLite.Exception {
				queryInto(SqlStatements.selectReportTemplateKeyIds(id), queryRows);
			}

			@Override
			public String getTitle() {
				return "ReportQueriesReader";
			}
		});
		ArrayList queryIds = new ArrayList();
		if (queryRows.GetRowCount() == 0) {
			return queryIds;
		}
		int queryId = -1;
		for (int i = 0; i < queryRows.GetRowCount(); i++) {
			String[] settings = (String[]) queryRows.GetRows().get(i);
			if (settings == null) {
				continue;
			}
			queryId = Integer.valueOf(settings[0]).intValue();
			if (filters.hasQueryId(queryId)) {
				queryIds.add(Integer.valueOf(queryId));
			}
		}
		return queryIds;
	}

	/**
	 * Same as readReportQueries, keeping only ids present in the cached queries.
	 */
	public ArrayList getReportQueries(final int id) {
		final ResultSet queryRows = new ResultSet();
		ProjectDataAccess reader = new ProjectDataAccess() {
			@Override
			public void execute() throws SQLite.Exception {
				queryInto(SqlStatements.selectReportTemplateKeyIds(id), queryRows);
			}

			@Override
			public String getTitle() {
				return "ReportQueriesReader";
			}
		};
		AbstractProject.readDatabases(getDatabase(), reader);
		ArrayList queryIds = new ArrayList();
		if (queryRows.GetRowCount() == 0) {
			return queryIds;
		}
		int queryId = -1;
		for (int i = 0; i < queryRows.GetRowCount(); i++) {
			String[] settings = (String[]) queryRows.GetRows().get(i);
			if (settings == null) {
				continue;
			}
			queryId = Integer.valueOf(settings[0]).intValue();
			if (hasQuery(queryId)) {
				queryIds.add(Integer.valueOf(queryId));
			}
		}
		return queryIds;
	}

	/**
	 * Keeps engine ids the registry accepts and that appear in activeIds; without a registry every
	 * id is kept.
	 */
	public static ArrayList readReportSEs(final int reportId, ProjectDatabase3 reportData, Collection activeIds) {
		final ResultSet seRows = new ResultSet();
		AbstractProject.readDatabases(reportData, new ProjectDataAccess() {
			@Override
			public void execute() throws SQLite.Exception {
				queryInto(SqlStatements.selectReportTemplateSeIds(reportId), seRows);
			}	

			@Override
			public String getTitle() {
				return "ReportSEsReader";
			}
		});
		ArrayList seIds = new ArrayList();
		if (seRows.GetRowCount() == 0) {
			return seIds;
		}
		for (int i = 0; i < seRows.GetRowCount(); i++) {
			String[] settings = (String[]) seRows.GetRows().get(i);
			if (settings == null) {
				continue;
			}
			Integer seId = Integer.valueOf(settings[0]);
			SearchEngineRegistry f = SearchEngineRegistry.getInstance();
			// A missing registry keeps all ids because they cannot be checked.
			if (f == null) {
				seIds.add(seId);
			} else {
				if (f.isValidSubEngineId(seId) && isSEEnabled(seId.intValue(), activeIds)) {
					seIds.add(seId);
				}
			}
		}
		return seIds;
	}

	/**
	 * Reads from the application settings and keeps ids the registry accepts, without checking
	 * activity.
	 */
	public static ArrayList readAllReportSEs(final int reportId, ApplicationDatabase app) {
		final ResultSet seRows = new ResultSet();
		AbstractProject.readApplicationSettings(app, new ProjectDataAccess() {
			@Override
			public void execute() throws SQLite.Exception {
				insert(SqlStatements.selectReportTemplateSeIds(reportId), seRows);
			}

			@Override
			public String getTitle() {
				return "ReportSEsReader";
			}
		});
		ArrayList seIds = new ArrayList();
		if (seRows.GetRowCount() == 0) {
			return seIds;
		}
		for (int i = 0; i < seRows.GetRowCount(); i++) {
			String[] settings = (String[]) seRows.GetRows().get(i);
			if (settings == null) {
				continue;
			}
			Integer seId = Integer.valueOf(settings[0]);
			SearchEngineRegistry f = SearchEngineRegistry.getInstance();
			if (f == null) {
				seIds.add(seId);
			} else {
				if (f.isValidSubEngineId(seId)) {
					seIds.add(seId);
				}
			}
		}
		return seIds;
	}

	/**
	 * Groups the engine ids of a trigger's conditions by condition id, leaving out inactive
	 * engines; returns an empty map when the read fails.
	 */
	public static HashMap getSearchEngineTriggerConditions(int triggerId, DatabaseAccess reader) {
		HashMap result = new HashMap();
		ResultSet se = new ResultSet();
		try {
			reader.queryInto(SqlStatements.selectConditionSeIds(triggerId),
					se);
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "Cannot read trigger conditions for search engines in the project " + projectName, e);
			return result;
		}
		for (int i = 0; i < se.GetRowCount(); i++) {
			String settings[] = (String[]) se.GetRows().get(i);
			Integer conditionId = Integer.valueOf(settings[0]);
			Integer seId = Integer.valueOf(settings[1]);
			// isSEActive rereads the engine activity for every row.
			if (!isSEActive(seId, reader)) {
				continue;
			}

			ArrayList list = (ArrayList) result.get(conditionId);
			if (list == null) {
				list = new ArrayList();
				result.put(conditionId, list);
			}
			list.add(seId);
		}
		return result;

	}

	/**
	 * Groups active queries of a trigger's conditions by condition id; removed and inactive
	 * queries are left out.
	 */
	public static HashMap getKeywordTriggerConditions(int triggerId, DatabaseAccess reader) {
		HashMap result = new HashMap();
		ResultSet key = new ResultSet();
		QueryResultSet keywords = new QueryResultSet();
		try {
			reader.queryInto(SqlStatements.selectConditionKeyIds(triggerId),
					key);
			// The queries are read once into a local set for all rows.
			readQueries(reader, keywords);
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "Cannot read trigger conditions for keywords in the project " + projectName, e);
			return result;
		}

		for (int i = 0; i < key.GetRowCount(); i++) {
			String settings[] = (String[]) key.GetRows().get(i);
			Integer conditionId = Integer.valueOf(settings[0]);
			Integer queryId = Integer.valueOf(settings[1]);
			Query query = findQuery(queryId, keywords);
			if (query == null) { // query was  removed
				continue;
			}
			if (!isQueryActive(queryId.intValue(), keywords)) {
				continue;
			}

			ArrayList list = (ArrayList) result.get(conditionId);
			if (list == null) {
				list = new ArrayList();
				result.put(conditionId, list);
			}
			list.add(query);
		}
		return result;
	}

	/**
	 * Groups the pages of a trigger's conditions by condition id, leaving out pages that no longer
	 * exist.
	 */
	public static HashMap getURLTriggerConditions(int triggerId, DatabaseAccess reader) {
		HashMap result = new HashMap();
		ResultSet url = new ResultSet();
		try {
			reader.queryInto(SqlStatements.selectConditionPageIds(triggerId),
					url);
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "Cannot read trigger conditions for search engines in the project " + projectName, e);
			return result;
		}
		for (int i = 0; i < url.GetRowCount(); i++) {
			String settings[] = (String[]) url.GetRows().get(i);
			Integer conditionId = Integer.valueOf(settings[0]);
			Integer urlId = Integer.valueOf(settings[1]);
			// readDomainPages reads domains and pages again for every row.
			DomainPage pageDomain = readDomainPages(reader, null, null).GetPageForId(urlId);
			if (pageDomain == null) {
				continue;
			}
			ArrayList list = (ArrayList) result.get(conditionId);
			if (list == null) {
				list = new ArrayList();
				result.put(conditionId, list);
			}
			list.add(pageDomain);
		}
		return result;
	}

	/**
	 * Reads engine activity with selections applied and checks the id among the active ones.
	 */
	public static boolean isSEActive(int searchEngineID, DatabaseAccess reader) {
		HashtableResultSet searchEngines = readSearchEngines(reader, null, true, null);
		return containsActiveSE(searchEngineID, searchEngines);
	}

	/**
	 * Looks for the id string among the values stored under "1".
	 */
	public static boolean containsActiveSE(int searchEngineID, HashtableResultSet activeSearchEngines) {
		if (activeSearchEngines == null) {
			return false;
		}
		Collection active = null;
		if (activeSearchEngines != null) {
			active = activeSearchEngines.GetValues("1");
		}
		if (active != null) {
			return active.contains(Integer.toString(searchEngineID));
		}
		return false;
	}

	/**
	 * Passes the active engine ids from the refreshed cache to readReportSEs.
	 */
	public ArrayList getReportSEs(int reportId) {
		HashtableResultSet searchEngines = getSearchEngines(null);
		Collection active = null;
		if (searchEngines != null) {
			active = searchEngines.GetValues("1");
		}
		return readReportSEs(reportId, getDatabase(), active);
	}

	/**
	 * True only for an engine the registry knows and whose id string is in the given collection.
	 */
	public static boolean isSEEnabled(int searchEngineID, Collection activeSearchEngines) {
		if (!SearchEngineRegistry.getInstance().hasSubEngineId(searchEngineID)) {
			return false;
		}
		if (activeSearchEngines == null) {
			return false;
		}
		if (activeSearchEngines.contains(Integer.toString(searchEngineID))) {
			return true;
		}
		return false;
	}

	/**
	 * Linear scan by query id.
	 */
	public static boolean containsQueryId(int queryID, Collection queries) {
		if (queries == null) {
			return false;
		}
		for (Iterator iter = queries.iterator(); iter.hasNext();) {
			Query query = (Query) iter.next();
			if (query.GetID() == queryID) {
				return true;
			}
		}
		return false;
	}

	/**
	 * False when the query is not found.
	 */
	public static boolean isQueryActive(int queryID, QueryResultSet queries) {
		final Query query = findQuery(queryID, queries);
		if (query != null) {
			return query.GetActive();
		}
		return false;
	}

	/**
	 * Uses the cache only, as getQueryById does.
	 */
	public boolean hasQuery(int queryID) {
		Query query = getQueryById(queryID);
		if (query == null) {
			return false;
		}
		return true;
	}

	/**
	 * Reads keyword-URL rows for a list of keywords, a URL and a day; an empty set is returned
	 * when no statement is built or the read fails.
	 */
	public SimpleSEKeywordURLResultSet getSEURLKeywordIds(ArrayList keywords, int url,
			int day, DatabaseAccess reader) {
		SimpleSEKeywordURLResultSet urlResultSet = new SimpleSEKeywordURLResultSet();
		String sql = SqlStatements.selectSeKeywordUrlsByList(keywords, url, day);
		if (sql == null) {
			return urlResultSet;
		}
		try {
			reader.queryInto(sql, urlResultSet);
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "Failed getting SE URL keywords ids ", e);
		}
		return urlResultSet;
	}

	/**
	 * Same as getSEURLKeywordIds, reading through a DatabaseDelegate.
	 */
	public SimpleSEKeywordURLResultSet getSEURLKeywordIdsForDelegate(AbstractList keywords, int url,
			int day, DatabaseDelegate reader) {
		SimpleSEKeywordURLResultSet urlResultSet = new SimpleSEKeywordURLResultSet();
		String sql = SqlStatements.selectSeKeywordUrlsByList(keywords, url, day);
		if (sql == null) {
			return urlResultSet;
		}
		try {
			reader.queryInto(sql, urlResultSet);
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "Failed getting SE URL keywords ids ", e);
		}
		return urlResultSet;
	}

	/**
	 * Reads keyword-URL rows filtered by engine, URL and keyword collections.
	 */
	public SEKeywordURLResultSet getSEURLKeywordIdsByCollections(Collection sesList,
			Collection urlList, Collection keywordsList, DatabaseAccess reader) {
		SEKeywordURLResultSet urlResultSet = new SEKeywordURLResultSet();
		String sql = SqlStatements.selectSeKeywordUrlsWhere(keywordsList, sesList, urlList);
		if (sql == null) {
			return urlResultSet;
		}
		try {
			reader.queryInto(sql, urlResultSet);
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "Failed getting SEs URLs keywords id ", e);
		}

		return urlResultSet;
	}

	/**
	 * Same filtering for top-sites rows.
	 */
	public SEKeywordURLResultSet getTopSitesKeywordIds(Collection keywordsList, Collection sesList,
			Collection sitesList, DatabaseAccess reader) {
		SEKeywordURLResultSet urlResultSet = new SEKeywordURLResultSet();
		String sql = SqlStatements.selectTopSitesSeKeywordUrlsFiltered(keywordsList, sesList, sitesList);
		if (sql == null) {
			return urlResultSet;
		}
		try {
			reader.queryInto(sql, urlResultSet);
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "Failed getting SEs URLs Keywords id for top sites", e);
		}
		return urlResultSet;
	}

	/**
	 * Reads keyword-URL ids for a keyword and entity over a list of engines; with no statement an
	 * empty set is returned.
	 */
	public SimpleSEKeywordURLResultSet getCombinedIDs(final int keywordId, final int entityId, final AbstractList sesList,
			DatabaseAccess reader) {
		final SimpleSEKeywordURLResultSet combinedIds = new SimpleSEKeywordURLResultSet();
		final String sql = SqlStatements.selectSeKeywordUrlsForKeyList(keywordId, entityId, sesList);
		if (sql == null) {
			return combinedIds;
		}
		try {
			if (reader != null) {
				reader.queryInto(sql, combinedIds);
			} else {
				ProjectDataAccess p = new ProjectDataAccess() {
					@Override
					public void execute() throws SQLite.Exception {
						queryInto(sql, combinedIds);
					}

					@Override
					public String getTitle() {
						return "GetCombinedIDs";
					}
				};
				AbstractProject.readDatabases(getDatabase(), p);
			}
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "Failed getting SE keyword URL IDs ", e);
		}
		return combinedIds;
	}

	/**
	 * Reads keyword-URL ids for a day range over a list of engines into a plain result set.
	 */
	public ResultSet getCombinedIDsResult(int day, final int startDay, final AbstractList sesList, DatabaseAccess reader) {
		final ResultSet combinedIds = new ResultSet();
		final String sql = SqlStatements.selectSeKeywordUrlIds(day, startDay, sesList);
		if (sql == null) {
			return combinedIds;
		}
		try {
			if (reader != null) {
				reader.queryInto(sql, combinedIds);
			} else {
				ProjectDataAccess p = new ProjectDataAccess() {
					@Override
					public void execute() throws SQLite.Exception {
						queryInto(sql, combinedIds);
					}

					@Override
					public String getTitle() {
						return "GetCombinedIDs";
					}
				};
				AbstractProject.readDatabases(getDatabase(), p);
			}
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "Failed getting SE keyword URL IDs ", e);
		}
		return combinedIds;
	}

	/**
	 * Reads the domains, their pages and aliases again from the project database.
	 */
	public void reloadDomains() {
		// The three sets are marked stale together so getDomains rereads all of them in one pass.
		domains.SetInSync(false);
		domainPages.SetInSync(false);
		domainAliases.SetInSync(false);
		getDomains(null);
	}

	/**
	 * Drops the values read once from the project database (the index aliases and the ids of the
	 * reports generated after an update), so the next call reads them again.
	 */
	void resetProjectCaches() {
		indexAliases = null;
		afterUpdateReportIds = null;
	}

	/**
	 * Guards against a null lock; a null cache is replaced and an existing one is emptied.
	 */
	void clearMatchedURLCache() {
		if (cacheLock == null) {
			return;
		}
		synchronized (cacheLock) {
			if (matchedUrlCache == null) {
				matchedUrlCache = new IntHashTable();
			} else {
				matchedUrlCache.clear();
			}
		}
	}

	/**
	 * Merges the given names into the current index aliases and rewrites the whole table through
	 * the caller's update.
	 */
	private void saveProjectKeysInternal(AbstractList projectKeys, ProjectUpdater updater)
			throws SQLite.Exception {
		if (projectKeys == null) {
			return;
		}
		// Read through the same update so the merge starts from the stored list.
		HashSet aliasSet = getIndexAliases(updater);
		for (Iterator iter = projectKeys.iterator(); iter.hasNext();) {
			aliasSet.add(iter.next());
		}

		Vector aliases = new Vector(aliasSet);
		updater.prepare(SqlQueries.deleteIndexAliases());
		for (Iterator iter = aliases.iterator(); iter.hasNext();) {
			String alias = (String) iter.next();
			updater.prepare(SqlQueries.insertIndexAlias(alias));
		}
		// The cache takes the merged set, which matches the rows just written.
		indexAliases = aliasSet;
	}

	/**
	 * The page names that stand for a site's root page: the rows the IndexAliases table of a new
	 * project database starts with.
	 */
	public static HashSet getDefaultIndexAliases() {
		// A new set on each call, so callers may change it.
		return new HashSet(Arrays.asList(DEFAULT_INDEX_ALIASES));
	}

	/**
	 * @return a copy of the project's index page aliases, read once from the IndexAliases table
	 */
	public HashSet getIndexAliases() {
		// Reads through a wrapped access when the aliases are not cached yet.
		return getIndexAliases(null);
	}

	/**
	 * @param databaseReader an update or read already running on the project (read through it), or
	 *            null
	 */
	public HashSet getIndexAliases(DatabaseAccess databaseReader) {
		// Reads the aliases once and caches them; later calls return copies of the cache.
		if (indexAliases == null) {
			final ResultSet rows = new ResultSet();
			if (databaseReader != null) {
				try {
					databaseReader.queryInto(SqlQueries.selectIndexAliases(), rows);
				} catch (SQLite.Exception e) {
					AbstractApplication.log(Level.INFO, e.getMessage(), e);
					// A failed read returns an empty set without caching it, so the next call
					// tries again.
					return new HashSet();
				}
			} else {
				ProjectDataAccess reader = new ProjectDataAccess() {
					@Override
					public void execute() throws SQLite.Exception {
						queryInto(SqlQueries.selectIndexAliases(), rows);
					}

					@Override
					public String getTitle() {
						return "IndexAliasesReader";
					}
				};
				AbstractProject.readDatabases(getDatabase(), reader);
			}
			HashSet aliases = new HashSet();
			for (Iterator iter = rows.GetRows().iterator(); iter.hasNext();) {
				aliases.add(((String[]) iter.next())[0]);
			}
			indexAliases = aliases;
		}
		// The copy keeps callers from changing the cache.
		return new HashSet(indexAliases);
	}

	/**
	 * Replaces the project's index page aliases.
	 */
	public void setIndexAliases(final Vector aliases) {
		// Rewrites the table in one transaction and then caches the new list.
		ProjectUpdater updater = new ProjectUpdater() {
			@Override
			public void performUpdate() throws SQLite.Exception {
				prepare("begin; ");
				prepare(SqlQueries.deleteIndexAliases());
				for (Iterator iter = aliases.iterator(); iter.hasNext();) {
					prepare(SqlQueries.insertIndexAlias((String) iter.next()));
				}
				prepare("commit; ");
			}
		};
		AbstractProject.updateDatabase(getDatabase(), updater);
		indexAliases = new HashSet(aliases);
	}

	/**
	 * Reuses the reader and reruns it on each call, so the ids are reread every time.
	 */
	public ArrayList getAfterUpdateReportIds() {
		if (afterUpdateReportIds == null) {
			afterUpdateReportIds = new AfterUpdateReportIdsReader();
		}
		getProject().readDatabases(afterUpdateReportIds);
		return afterUpdateReportIds.getUpdatedReportIds();
	}

	/**
	 * Reads the ids of report templates set to generate after update.
	 */
	static class AfterUpdateReportIdsReader extends ProjectDataAccess {
		private ArrayList reportIds;

		/**
		 * Null when the reader has not run or found no ids.
		 */
		public ArrayList getUpdatedReportIds() {
			if (reportIds == null) {
				return null;
			}
			return reportIds.size() > 0 ? reportIds : null;
		}

		@Override
		public void execute() throws SQLite.Exception {
			reportIds = new ArrayList();
			ResultSet ids = new ResultSet();
			queryInto(SqlStatements.selectGenerateAfterUpdateTemplates(), ids);
			if (ids.GetRowCount() > 0) {
				Vector rows = ids.GetRows();
				String row[] = null;
				for (int i = 0; i < rows.size(); i++) {
					row = (String[]) rows.get(i);
					// Rows that do not have exactly one column are skipped.
					if (row.length != 1) {
						continue;
					}
					reportIds.add(Integer.valueOf(row[0]));
				}
			}
		}
		
		@Override
		public String getTitle() {
			return "GenerateAfterUpdateReportIDsReader";
		}
	}

	/**
	 * Returns a key per engine and keyword pair updated on the day, built by Project.SEKey.get2
	 * with updatedUrlIds.
	 */
	public HashSet getProjectReportIds(int day, Collection sesList, Collection urlList,
			DatabaseAccess reader, IntHashTable updatedUrlIds) {
		HashSet result = new HashSet();
		final ResultSet seKeyRows = new ResultSet();

		if (reader != null) {
			try {
				reader.queryInto(SqlStatements.selectDatesSeKeys(day, sesList, urlList), seKeyRows);
			} catch (SQLite.Exception e) {
				AbstractApplication.log(Level.INFO, "Could not get the se key pairs updated on " + day, e);
			}
		} else {
			ProjectDataAccess p = new ProjectDataAccess() {
				@Override
				public String getTitle() {
					return "GetSEKeyUpdatedOnDay";
				}
				
				@Override
				public void execute() throws SQLite.Exception, ConfigurationException {
					queryInto(SqlStatements.selectDatesSeKeys(day, sesList, urlList), seKeyRows);
				}
			};
			AbstractProject.readDatabases(getDatabase(), p);
		}

		for (int i = 0; i < seKeyRows.GetRows().size(); i++) {
			String[] seKey = (String[]) seKeyRows.GetRows().get(i);
			result.add(Project.SEKey.get2(Integer.parseInt(seKey[0]), Integer.parseInt(seKey[1]), updatedUrlIds));
		}

		return result;
	}

	/**
	 * Clears currentProject after closing so the next getInstance builds a new instance.
	 */
	@Override
	public synchronized void close() {
		super.close();
		currentProject = null;
	}

	/**
	 * A key of -1 marks a new template: it is inserted, given its new id, and its days are
	 * written; otherwise the template row is updated and its days are replaced. The template list
	 * is reread inside the same update.
	 */
	public void saveDateTemplate(final DateSelection template) {
		ProjectUpdater p = new ProjectUpdater() {
			@Override
			public void performUpdate() throws SQLite.Exception, ConfigurationException {
				if (template.getKey() == -1) {
					prepare(SqlStatements.insertDateTemplate(template));
					template.setKey(getSecondaryLastInsertId());
					for (Iterator iter1 = template.getDates().iterator(); iter1.hasNext();) {
						DateEntry jalianDay = (DateEntry) iter1.next();
						prepare(SqlStatements.insertDateTemplateDay(template, jalianDay.julianDay.mDay));
					}
					dateTemplates = readDateTemplates(this);
				} else {
					prepare(SqlStatements.updateDateTemplate(template));
					prepare(SqlStatements.deleteDateTemplateDays(template));
					for (Iterator iter = template.getDates().iterator(); iter.hasNext();) {
						DateEntry jalianDay = (DateEntry) iter.next();
						prepare(SqlStatements.insertDateTemplateDay(template, jalianDay.julianDay.mDay));
					}
					dateTemplates = readDateTemplates(this);
				}
			}
		};
		AbstractProject.updateDatabase(getDatabase(), p);
	}

	/**
	 * Deletes the template and rereads the list inside the same update.
	 */
	public void deleteDateTemplate(final DateSelection templateToDelete) {
		ProjectUpdater p = new ProjectUpdater() {
			@Override
			public void performUpdate() throws SQLite.Exception, ConfigurationException {
				prepare(SqlStatements.deleteDateTemplate(templateToDelete));
				dateTemplates = readDateTemplates(this);
			}
		};
		AbstractProject.updateDatabase(getDatabase(), p);
	}

	/**
	 * Reads the templates through a wrapped access.
	 */
	void loadDateTemplates() {
		dateTemplates = readDateTemplates(null);
	}

	/**
	 * Returns the last list read, or null if none has been read.
	 */
	public Vector getDateTemplates() {
		return dateTemplates;
	}

	/**
	 * Builds DateSelection objects from the template rows, keeping each template's days that are
	 * known update days or have mDay -1. Templates with no day rows are left out.
	 */
	private Vector readDateTemplates(DatabaseAccess reader) {
		ResultSet display = new ResultSet();
		// Days grouped by template code.
		HashtableResultSet detail = new HashtableResultSet(new int[]{0, -1, 1}, true, false);

		final HashSet availableItems = new HashSet();

		if (reader == null) {
			ProjectDataAccess p = new ProjectDataAccess() {
				@Override
				public void execute() throws SQLite.Exception, ConfigurationException {
					queryInto(SqlStatements.selectDateTemplates(), display);
					queryInto(SqlStatements.selectDateTemplateDays(), detail);
					HashtableResultSet allDays = loadAllDays(this);
					if (allDays != null) {
						for (Iterator iter = allDays.GetKeys().iterator(); iter.hasNext();) {
							String jalianDay = (String) iter.next();
							DateEntry allDay = new DateEntry(jalianDay, "0");
							availableItems.add(allDay);
						}
					}
				}
				
				@Override
				public String getTitle() {
					return "GetCustomMultipleDateSelectTemplates.Reader";
				}
			};
			AbstractProject.readDatabases(getDatabase(), p);
		} else {
			try {
				reader.queryInto(SqlStatements.selectDateTemplates(), display);
				reader.queryInto(SqlStatements.selectDateTemplateDays(), detail);
				HashtableResultSet allDays = loadAllDays(reader);
				if (allDays != null) {
					for (Iterator iter = allDays.GetKeys().iterator(); iter.hasNext();) {
						String jalianDay = (String) iter.next();
						availableItems.add(new DateEntry(jalianDay, "0"));
					}
				}
			} catch (SQLite.Exception e) {
				AbstractApplication.log(Level.INFO, "Cannot read CustomMultipleDateTemplates", e);
			}
		}

		Vector result = new Vector();

		String[] template;
		for (Iterator iter = display.GetRows().iterator(); iter.hasNext();) {
			template = (String[]) iter.next();
			String code = template[0];
			String name = template[1];
			Vector dates = new Vector();
			Collection days = detail.GetValues(code);
			// A template without day rows is skipped.
			if (days == null) {
				continue;
			}
			for (Iterator iterator = days.iterator(); iterator.hasNext();) {
				String jalianDay = (String) iterator.next();
				DateEntry item = new DateEntry(jalianDay,
						"0");
				// Days no longer among the update days are dropped; mDay -1 entries are kept.
				if (availableItems.contains(item) || item.julianDay.mDay == -1) {
					dates.add(item);
				}
			}
			DateSelection templateItem = new DateSelection(name, dates,
					Integer.parseInt(code));
			result.add(templateItem);
		}
		return result;
	}

	/**
	 * Reads through the current project's database.
	 */
	public Hashtable getSelectedSELists() {
		return readSelectedSELists(null);
	}

	/**
	 * Returns a map from list id to whether the list is selected; without a reader it reads from
	 * currentProject's database.
	 */
	public static Hashtable readSelectedSELists(DatabaseAccess databaseReader) {
		Hashtable applySESet = new Hashtable();
		final ResultSet selectionRows = new ResultSet();

		if (databaseReader == null) {
			ProjectDataAccess p = new ProjectDataAccess() {
				@Override
				public void execute() throws SQLite.Exception, ConfigurationException {
					queryInto(SqlStatements.selectSearchEngineLists(), selectionRows);
				}
				
				@Override
				public String getTitle() {
					return "ReadProjectSelectedSELists";
				}
			};
			AbstractProject.readDatabases(currentProject.getDatabase(), p);
		} else {
			try {
				databaseReader.queryInto(SqlStatements.selectSearchEngineLists(),
						selectionRows);
			} catch (SQLite.Exception e) {
				AbstractApplication.log(Level.INFO, "Could not read selected se lists", e);
			}
		}

		String[] row = null;
		for (int i = 0; i < selectionRows.GetRowCount(); i++) {
			row = (String[]) selectionRows.GetRows().get(i);
			// Only a stored 1 counts as selected.
			applySESet.put(Integer.parseInt(row[0]), Integer.parseInt(row[1]) == 1);
		}
		return applySESet;
	}

	/**
	 * Deletes all list rows and inserts one per entry, without its own begin/commit.
	 */
	public void saveSelectedSELists(final Hashtable selections) {
		ProjectUpdater p = new ProjectUpdater() {
			@Override
			public void performUpdate() throws SQLite.Exception, ConfigurationException {
				prepare(SqlStatements.deleteAllSearchEngineLists());
				for (Iterator iterator = selections.keySet().iterator(); iterator.hasNext();) {
					Integer listId = (Integer) iterator.next();
					prepare(SqlStatements.insertSearchEngineList(listId.intValue(), ((Boolean) selections.get(listId)).booleanValue()));
				}
			}
		};
		AbstractProject.updateDatabase(getDatabase(), p);
	}

	/**
	 * Stores the account as project preferences under the keys below, pairing each key with the
	 * accessor it is written from; the mailbox name is encrypted with DesCipher first, and a
	 * failed encryption only logs.
	 */
	public void setEmailClient(ServerEmailAccount emailClient) {
		savePreference("ProjectEmail.EmailSMTP", emailClient.getUserName());
		setIntPreference("ProjectEmail.SMTPPort", emailClient.getPort());
		savePreference("ProjectEmail.SMTPSender", emailClient.getAccountName());
		setBooleanPreference("ProjectEmail.UseEmailAuth", emailClient.isUseSsl());
		savePreference("ProjectEmail.EmailUser", emailClient.getHost());
		setBooleanPreference("ProjectEmail.SMTPInheritGlobal", emailClient.isLeaveOnServer());
		try {
			savePreference("ProjectEmail.EmailPassword", DesCipher.encrypt(emailClient.getMailboxName()));
		} catch (Exception e) {
			AbstractApplication.log(Level.INFO, LocalizedStrings.getString(Application.getResourceBundle(), "encryption.error"), e);
		}
		setIntPreference("ProjectEmail.SecurityType", emailClient.getTimeout());
	}

	/**
	 * Reads the same keys back into a new account, with defaults when unset: port 25, flag
	 * SMTPInheritGlobal true, security type 0. The keys must stay paired with the same accessors
	 * as in setEmailClient.
	 */
	public ServerEmailAccount getEmailClient() {
		ServerEmailAccount emailClient = new ServerEmailAccount();
		emailClient.setUserName(getPreference("ProjectEmail.EmailSMTP", ""));
		emailClient.setPort(getIntPreference("ProjectEmail.SMTPPort", 25));
		emailClient.setAccountName(getPreference("ProjectEmail.SMTPSender", ""));
		emailClient.setUseSsl(getBooleanPreference("ProjectEmail.UseEmailAuth", false));
		try {
			emailClient.setMailboxName(DesCipher.decrypt(getPreference(
					"ProjectEmail.EmailPassword", "")));
		} catch (Exception e) {
			AbstractApplication.log(Level.INFO, LocalizedStrings.getString(Application.getResourceBundle(), "decryption.error"), e);
		}
		emailClient.setHost(getPreference("ProjectEmail.EmailUser", ""));
		emailClient.setLeaveOnServer(getBooleanPreference("ProjectEmail.SMTPInheritGlobal", true));
		emailClient.setTimeout(getIntPreference("ProjectEmail.SecurityType", 0));
		return emailClient;
	}

	/**
	 * Checks the first character of the first column of the first row for '1'.
	 */
	private boolean hasCompetitionForDay(int day, DatabaseAccess reader) {
		String sql = SqlStatements.selectHasCompetition(day);
		ResultSet queryResult = new ResultSet();

		if (sql != null && sql.length() > 0) {
			try {
				reader.queryInto(sql, queryResult);
			} catch (SQLite.Exception e) {
				AbstractApplication.log(Level.INFO, "SQL error while trying to check if the day has competition!", e);
			}
		}

		String qvResult[] = (String[]) queryResult.GetRows().get(0);
		if (qvResult[0].charAt(0) == '1') {
			return true;
		}
		return false;
	}

	/**
	 * Returns the last update day from the first row, or -1 when its first column is null.
	 */
	public int getLastUpdateDay(DatabaseAccess reader) {
		String sql = SqlStatements.selectLastDay();
		ResultSet queryResult = new ResultSet();
		try {
			reader.queryInto(sql, queryResult);
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "SQL error while trying to get the last update day!", e);
		}
		String qvResult[] = (String[]) queryResult.GetRows().get(0);

		if (qvResult != null && qvResult[0] != null) {
			return Integer.parseInt(qvResult[0]);
		}
		return -1;
	}

	/**
	 * Engine activity set that keeps only ids the registry accepts and, in the free edition,
	 * limits the active engines.
	 */
	private static class SearchEnginesCachedResultSet 
			extends HashtableResultSet {
		public static final long serialVersionUID = 1111111L;
		/**
		 * Column indexes of the activity and the engine id; the no-argument constructor sets 0 and
		 * 1, while the three-argument one leaves both at 0.
		 */
		private int mPKIndex;
		private int mSKIndex;

		public SearchEnginesCachedResultSet() {
			this(new int[]{0, 1, 1}, false, false);
			mPKIndex = 0;
			mSKIndex = 1;
		}

		public SearchEnginesCachedResultSet(int[] columnTypes, boolean primaryFlag, boolean secondaryFlag) {
			super(columnTypes, primaryFlag, secondaryFlag);
		}

		/**
		 * Stores each valid row through PutKeyValue with the activity as key and the engine id as
		 * secondary key and value; returns false in every path.
		 */
		@Override
		protected boolean AddNewRow(String[] values) {
			String pi = null;
			if (mPKIndex != -1) {
				if (values[mPKIndex] == null) {
					return false;
				} else {
					pi = values[mPKIndex];
				}
			}

			String si = null;
			if (mSKIndex != -1) {
				if (values[mSKIndex] == null) {
					return false;
				} else {
					si = values[mSKIndex];
				}
			}
			try {
				Integer seId = Integer.valueOf(si);
				if (!SearchEngineRegistry.getInstance().isValidSubEngineId(seId)) {
					return false;
				}
			} catch (NumberFormatException e) {
				return false;
			}

			// Example: with 3 engines already under "1", a fourth active row is stored as "0".
			if (LicenseManager.isFreeEdition()) {
				if (pi.equals("1") && GetActiveSECount() >= 3) {
					pi = "0";
				}
			}

			PutKeyValue(pi, si, si, true);
			// The row is already stored above.
			return false;
		}

		/**
		 * Removes engines the registry no longer accepts; does nothing without a registry.
		 */
		private void ClearMissingSEs() {
			if (SearchEngineRegistry.getInstance() == null) {
				return;
			}
			for (Iterator outerIterator = GetKeys().iterator(); outerIterator.hasNext();) {
				Object key = outerIterator.next();
				Collection secondaryKeysCollection = GetSecondaryKeys(key);
				String value = null;
				// Iterates a copy so entries can be removed from the live collection.
				for (Iterator iterator = new ArrayList(secondaryKeysCollection).iterator(); iterator.hasNext();) {
					Object object = iterator.next();
					value = (String) GetValue(key, object);
					if (SearchEngineRegistry.getInstance().isValidSubEngine(
							value)) {
						continue;
					}
					secondaryKeysCollection.remove(object);
				}
			}
		}

		/**
		 * Counts the engines stored under "1".
		 */
		public int GetActiveSECount() {
			int activeSECount = 0;
			Collection activeSE = GetSecondaryKeys("1");
			if (activeSE != null) {
				activeSECount += activeSE.size();
			}
			return activeSECount;
		}
	}

	/**
	 * Base for the project adapters above, giving them a default updater name.
	 */
	abstract static class UpdateAdapter extends ProjectUpdater {
		@Override
		public String getUpdaterName() {
			return "UpdateAdapter";
		}
	}

	/**
	 * Orders changes by ascending status; a null item compares equal to anything.
	 */
	static class ActionTypeComparator implements Comparator {
		@Override
		public int compare(Object object1, Object object2) {
			ProjectComponent ass1 = (ProjectComponent) object1;
			ProjectComponent ass2 = (ProjectComponent) object2;
			if (ass1 == null || ass2 == null) {
				return 0;
			}
			return ass1.status - ass2.status;
		}
	}
}
