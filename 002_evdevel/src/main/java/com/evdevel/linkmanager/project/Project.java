package com.evdevel.linkmanager.project;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationBase2;
import com.evdevel.ConfigurationException;
import com.evdevel.GroupThread;
import com.evdevel.linkmanager.db.LinkPartner;
import com.evdevel.linkmanager.db.LinkSet;
import com.evdevel.linkmanager.db.LinksCountChange;
import com.evdevel.linkmanager.db.OvertureRequestConfigurer;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetDomainList;
import com.evdevel.linkmanager.db.TargetUrl;
import com.evdevel.linkmanager.db.TriggerTemplateList;
import com.evdevel.linkmanager.report.Report;
import com.evdevel.linkmanager.searchengine.ISearchEngine;
import com.evdevel.linkmanager.searchengine.ISearchKeyword;
import com.evdevel.linkmanager.searchengine.SEParameter;
import com.evdevel.linkmanager.ui.TaskMonitor;
import com.evdevel.linkmanager.ui.UpdateOptions;
import com.evdevel.project.ProjectInformation;
import com.evdevel.search.SearchCriteria;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.util.FileUtils;
import com.evdevel.util.JulianDay;
import com.evdevel.util.KeyedItem;
import com.evdevel.util.Message;
import com.evdevel.util.SqlEscaper;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A link manager project: a folder (its location) holding the SQLite database project.db. The
 * project keeps there its name and settings, its target domains and their target URLs, the search
 * engines it asks, the link counts each engine gave for each target URL on each update day
 * (SearchEngineLinksInTime), the linking pages (referrers) the engines listed, the links read on
 * them (ReferrerLink: link text, image and nofollow marks), the prospects, trigger templates and
 * link categories. An update asks the engines for the link counts and referrers (step 1) and
 * reads the referrers to record the links themselves (verify links); a full update does both.
 */
public class Project implements SearchCriteria.Source {

	public static final String NAME_KEY = "ProjectName";

	/**
	 * The search engines a new project can ask, in the order of the bits of the mask the project
	 * wizard hands to create(): bit i selects the i-th name (the plug-in classes in
	 * com.evdevel.linkmanager.searchengine that count links to a URL).
	 */
	public static final String[] SEARCH_ENGINES = { "Google", "Yahoo", "Altavista", "Alltheweb", "Hotbot",
			"Excite", "Dogpile", "Metacrawler", "Mamma", "Ixquick", "Euroseek", "Fireball", "Netscape", "Wisenut",
			"Kanoodle", "Search", "Baidu", "Yandex", "YahooJapan", "MySpace", "GoogleBlog", "Alexa" };

	private static final String ENGINE_PACKAGE = "com.evdevel.linkmanager.searchengine.";

	/** Set when the demo projects were unpacked at this start. */
	public static boolean demoUnpacked = false;

	private static final Vector openProjects = new Vector();

	private static boolean multipleUpdateRunning = false;

	private String location;

	private ProjectSettings db;

	private ProjectDefaults settings;

	private ProjectData projectData;

	private boolean loaded = false;

	private boolean dirty = false;

	private boolean schedulerMode = false;

	private int version = 0;

	private volatile boolean updating = false;

	private volatile boolean stopRequested = false;

	private LinkUpdater updater;

	private boolean exitAfterUpdate = false;

	private boolean notifyOnFinish = true;

	private volatile boolean rebuilding = false;

	private boolean openedForReports = false;

	/** Told when the project is loaded (also in place of another) and when an update ends: the window. */
	private final Vector changeListeners = new Vector();

	private Project(String location) {
		this.location = location;
	}

	/**
	 * The project at a location (a folder, or a folder name under the projects folder); it is
	 * read by load().
	 */
	public static Project open(String location) {
		synchronized (openProjects) {
			for (Iterator it = openProjects.iterator(); it.hasNext();) {
				Project p = (Project) it.next();
				if (p.location.equals(location)) {
					return p;
				}
			}
			Project p = new Project(location);
			openProjects.add(p);
			return p;
		}
	}

	/**
	 * Whether an open project has changes not saved yet.
	 */
	public static boolean isAnyDirty() {
		synchronized (openProjects) {
			for (Iterator it = openProjects.iterator(); it.hasNext();) {
				if (((Project) it.next()).hasUnsavedChanges()) {
					return true;
				}
			}
		}
		return false;
	}

	public static void setMultipleUpdateRunning(boolean running) {
		multipleUpdateRunning = running;
	}

	public static boolean isMultipleUpdateRunning() {
		return multipleUpdateRunning;
	}

	/**
	 * Sets up the project's storage objects for its location.
	 */
	public synchronized void initialize() {
		if (db == null || !db.getLocation().equals(location)) {
			db = new ProjectSettings(location);
			settings = new ProjectDefaults(db);
			projectData = new ProjectData(db);
		}
	}

	/**
	 * Opens the project database and reads its settings.
	 *
	 * @param showUi whether the program shows its windows (the scheduler loads without)
	 * @param create whether a missing project is created
	 */
	public synchronized void load(boolean showUi, boolean create) throws ConfigurationException {
		initialize();
		boolean created = db.open(create);
		try {
			if (created) {
				settings.applyDefaults();
			}
			settings.load();
		} catch (SQLite.Exception e) {
			throw new ConfigurationException("Cannot read the project " + location + ": " + e.getMessage());
		}
		loaded = true;
		version++;
		if (showUi) {
			AbstractApplication.log(Level.FINE, "Project " + getName() + " loaded");
		}
		fireChanged();
	}

	public void addChangeListener(ChangeListener listener) {
		changeListeners.add(listener);
	}

	private void fireChanged() {
		for (Iterator it = new ArrayList(changeListeners).iterator(); it.hasNext();) {
			((ChangeListener) it.next()).stateChanged(new ChangeEvent(this));
		}
	}

	/**
	 * Creates the project at its location: its name, target domains (TargetDomain or domain
	 * names) and the search engines the mask selects (see SEARCH_ENGINES).
	 *
	 * @param isNew whether the project is a new one (a new id is given)
	 * @param creationComplete whether the wizard is done (the project is then saved)
	 */
	public synchronized void create(String path, String name, Vector targets, int searchEnginesMask, boolean isNew,
			boolean creationComplete) {
		location = path;
		try {
			load(false, true);
			settings.setString(NAME_KEY, name);
			if (isNew || getId() < 0) {
				register();
			}
			for (int i = 0; targets != null && i < targets.size(); i++) {
				Object target = targets.get(i);
				if (target instanceof TargetDomain) {
					TargetDomain d = (TargetDomain) target;
					addTargetDomain(d.GetDomain(), d.GetColor());
				} else if (target != null) {
					addTargetDomain(target.toString(), Color.BLACK);
				}
			}
			for (int i = 0; i < SEARCH_ENGINES.length; i++) {
				if ((searchEnginesMask & (1 << i)) != 0) {
					addSearchEngine(SEARCH_ENGINES[i]);
				}
			}
			dirty = !creationComplete;
			if (creationComplete) {
				save();
			}
		} catch (ConfigurationException e) {
			AbstractApplication.log(Level.WARNING, "Cannot create the project " + name + " at " + path, e);
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.WARNING, "Cannot create the project " + name + " at " + path, e);
		}
	}

	/**
	 * Registers the project (by its folder name) in the application database's project list,
	 * which gives its id, as the framework's project registry does for every project.
	 */
	private void register() {
		if (AbstractApplication.GetApplicationStorage() == null) {
			return;
		}
		ArrayList list = new ArrayList();
		list.add(new ProjectInformation(getFolderName(), today(), 0));
		AbstractApplication.GetApplicationStorage().insertProjects(list);
	}

	/**
	 * The name the project is registered under: its folder's name.
	 */
	public String getFolderName() {
		return new File(location).getName();
	}

	public String getLocation() {
		return location;
	}

	/**
	 * Points the project at another folder; it is read again by load().
	 */
	public synchronized void setLocation(String newLocation) {
		if (newLocation.equals(location)) {
			return;
		}
		unload();
		location = newLocation;
	}

	/**
	 * Reads the project at a location again (after it was changed outside).
	 */
	public synchronized void reload(String newLocation) {
		boolean wasLoaded = loaded;
		unload();
		location = newLocation;
		if (wasLoaded) {
			try {
				load(false, false);
			} catch (ConfigurationException e) {
				AbstractApplication.log(Level.INFO, "Cannot reload the project " + newLocation, e);
			}
		}
	}

	/**
	 * Whether the project lives on the program's server (shared with other users).
	 */
	public boolean isShared() {
		return AbstractApplication.IsRemoteDatabaseAccess();
	}

	/**
	 * How many tasks still write the project's records (a running update); the project is not
	 * switched before they end. The data is stored at once.
	 */
	public int getPendingChangeCount() {
		return getRunningTaskCount();
	}

	/**
	 * Opens another project in place of this one (a location, or a folder name in the projects
	 * folder); the same location is read again.
	 */
	public synchronized void switchTo(String newLocation) throws ConfigurationException {
		save();
		unload();
		location = newLocation;
		load(true, false);
	}

	/**
	 * Whether the project database can't be written (a read-only file or folder).
	 */
	public boolean isReadOnly() {
		return db != null && db.getDatabaseFile().exists() && !db.getDatabaseFile().canWrite();
	}

	/**
	 * Whether the project can't be changed now: not loaded, or read-only.
	 */
	public boolean isLocked() {
		return !loaded || isReadOnly();
	}

	/**
	 * Whether an update may start: loaded, writable, not updating, with target domains and
	 * search engines.
	 */
	public boolean canUpdate() {
		return loaded && !isReadOnly() && !updating && getTargetDomains().size() > 0 && !getSearchEngines().isEmpty();
	}

	/**
	 * Tells the views to read the project's data again.
	 */
	public void refresh() {
		changed();
	}

	/**
	 * Takes the program's preferences changed in the preferences dialog: an update reads the
	 * connection settings (time-out, retries, threads, browser name, robots.txt) at each request,
	 * so those need nothing here; a change of the search-engine options or of the link quality
	 * method changes what the views show, so they read the project again.
	 */
	public void applyPreferences(boolean searchEngineOptionsChanged, boolean qualityRatioMethodChanged,
			boolean timeoutChanged, boolean retriesChanged, boolean threadsChanged, boolean userAgentChanged,
			boolean robotsChanged) {
		if (searchEngineOptionsChanged || qualityRatioMethodChanged) {
			refresh();
		}
	}

	/**
	 * The address of the first target domain (the site the project is about), or null.
	 */
	public String getBaseUrl() {
		Iterator it = getTargetDomains().getDomains().iterator();
		return it.hasNext() ? "http://" + ((TargetDomain) it.next()).GetDomain() + "/" : null;
	}

	/**
	 * The report templates of the project: the framework's template rows (ReportUITemplate: id,
	 * name, type) stored in the application database; loadReportTemplate(id) gives a template
	 * with its options.
	 */
	public ArrayList getReportTemplates() {
		if (AbstractApplication.GetApplicationStorage() == null) {
			return new ArrayList();
		}
		return AbstractApplication.GetApplicationStorage().getProjectTemplates2(getId());
	}

	public boolean isLoaded() {
		return loaded;
	}

	public int getId() {
		if (AbstractApplication.GetApplicationStorage() == null) {
			return -1;
		}
		return AbstractApplication.GetApplicationStorage().getProjects(null).GetIdForProjectName(getFolderName());
	}

	/**
	 * The name given at creation, or the folder name.
	 */
	public String getName() {
		return settings == null ? getFolderName() : settings.getString(NAME_KEY, getFolderName());
	}

	public String toString() {
		return getName();
	}

	/**
	 * The project's settings (views keep their choices there); they are stored at once.
	 */
	public ProjectDefaults getSettings() {
		return settings;
	}

	public ProjectData getProjectData() {
		return projectData;
	}

	public void setOption(String key, boolean value) {
		if (settings != null) {
			settings.setBoolean(key, value);
		}
	}

	/**
	 * A number that changes with each change of the project's data.
	 */
	public int getVersion() {
		return version;
	}

	public boolean hasUnsavedChanges() {
		return dirty;
	}

	/**
	 * Renames the project (the name it shows; the folder stays).
	 */
	public void renameTo(String name) {
		if (settings != null && name != null && name.trim().length() > 0) {
			settings.setString(NAME_KEY, name.trim());
			dirty = true;
		}
	}

	/**
	 * Writes what is pending: the database holds each change at once, so saving ends the
	 * project's unsaved state and flushes the database file.
	 */
	public synchronized void save() {
		if (db != null && db.isOpen()) {
			try {
				db.execute("PRAGMA wal_checkpoint;");
			} catch (SQLite.Exception e) {
				AbstractApplication.log(Level.FINE, "Checkpoint of " + location + " failed: " + e.getMessage());
			}
		}
		dirty = false;
	}

	/**
	 * Closes the project database.
	 */
	public synchronized void unload() {
		if (updating) {
			stopUpdate();
		}
		if (db != null) {
			db.close();
		}
		loaded = false;
	}

	/**
	 * Saves and closes the project and forgets it.
	 */
	public void close() {
		save();
		unload();
		synchronized (openProjects) {
			openProjects.remove(this);
		}
	}

	/**
	 * Deletes the project's folder.
	 */
	public boolean deleteProject() {
		close();
		File folder = ProjectSettings.resolveLocation(location);
		return FileUtils.deleteRecursive(folder);
	}

	/**
	 * Copies the project into a new folder beside it, under a new name.
	 *
	 * @return the copy, or null when it could not be made
	 */
	public Project duplicateProject(String newName, boolean load) {
		save();
		File from = ProjectSettings.resolveLocation(location);
		File to = new File(from.getParentFile(), newName);
		if (to.exists()) {
			return null;
		}
		to.mkdirs();
		try {
			FileUtils.copyFile(new File(from, ProjectSettings.DATABASE_FILE), new File(to, ProjectSettings.DATABASE_FILE));
		} catch (IOException e) {
			AbstractApplication.log(Level.INFO, "Cannot copy the project " + location + " to " + to, e);
			return null;
		}
		Project copy = open(to.getPath());
		try {
			copy.load(false, false);
			copy.getSettings().setString(NAME_KEY, newName);
			copy.register();
			if (!load) {
				copy.unload();
			}
		} catch (ConfigurationException e) {
			AbstractApplication.log(Level.INFO, "Cannot open the copy " + to, e);
			return null;
		}
		return copy;
	}

	ProjectSettings getDatabase() {
		return db;
	}

	// ---- target domains and URLs

	/**
	 * Adds a target domain (and its root URL); a domain already there keeps its row.
	 *
	 * @return the domain with its id
	 */
	public synchronized TargetDomain addTargetDomain(String domain, Color color) throws SQLite.Exception {
		String d = SqlEscaper.escapeSql(domain.trim().toLowerCase());
		db.execute("BEGIN; INSERT OR IGNORE INTO TargetDomain (Domain, Color) VALUES ('" + d + "', "
				+ (color == null ? 0 : color.getRGB() & 0xffffff) + "); "
				+ "INSERT INTO TargetURL (DomainID, Path) SELECT ID, '' FROM TargetDomain WHERE Domain = '" + d
				+ "' AND NOT EXISTS (SELECT 1 FROM TargetURL u WHERE u.DomainID = TargetDomain.ID AND u.Path = ''); COMMIT;");
		changed();
		return getTargetDomains().getDomain(domain.trim().toLowerCase());
	}

	/**
	 * Adds a URL (path below the domain) to count links to.
	 */
	public synchronized void addTargetUrl(TargetDomain domain, String path) throws SQLite.Exception {
		String p = path.startsWith("/") ? path.substring(1) : path;
		db.execute("INSERT INTO TargetURL (DomainID, Path) SELECT " + domain.GetID().intValue() + ", '"
				+ SqlEscaper.escapeSql(p) + "' WHERE NOT EXISTS (SELECT 1 FROM TargetURL WHERE DomainID = "
				+ domain.GetID().intValue() + " AND Path = '" + SqlEscaper.escapeSql(p) + "');");
		changed();
	}

	/**
	 * Removes a target domain with its URLs, counts and links.
	 */
	public synchronized void removeTargetDomain(TargetDomain domain) throws SQLite.Exception {
		db.execute("DELETE FROM TargetDomain WHERE ID = " + domain.GetID().intValue() + ";");
		changed();
	}

	/**
	 * Switches a target domain off (kept, not updated, greyed in the views) or on again.
	 */
	public synchronized void setDomainEnabled(TargetDomain domain, boolean enabled) throws SQLite.Exception {
		db.execute("UPDATE TargetDomain SET Enabled = " + (enabled ? 1 : 0) + " WHERE ID = "
				+ domain.GetID().intValue() + ";");
		changed();
	}

	public synchronized void setUrlEnabled(TargetUrl url, boolean enabled) throws SQLite.Exception {
		db.execute("UPDATE TargetURL SET Enabled = " + (enabled ? 1 : 0) + " WHERE ID = " + url.getId().intValue()
				+ ";");
		changed();
	}

	public TargetDomainList getTargetDomains() {
		return settings.getTargetDomains(this);
	}

	/**
	 * The list the views build their domain stores from.
	 */
	public TargetDomainList getDomainSource() {
		return getTargetDomains();
	}

	/**
	 * The target URLs switched off (domain/path).
	 */
	public String[] getDisabledUrls() {
		ArrayList keys = new ArrayList();
		for (Iterator it = settings.getRequestConfigurer(this).getAllUrls().iterator(); it.hasNext();) {
			TargetUrl url = (TargetUrl) it.next();
			if (!url.isEnabled()) {
				keys.add(url.getKey());
			}
		}
		return (String[]) keys.toArray(new String[keys.size()]);
	}

	/**
	 * The URLs of the target domains switched off (the views grey them by domain/path).
	 */
	public KeyedItem[] getDisabledDomains() {
		TargetDomainList domains = getTargetDomains();
		OvertureRequestConfigurer requests = settings.getRequestConfigurer(this);
		ArrayList items = new ArrayList();
		for (Iterator it = domains.getDisabledDomains().iterator(); it.hasNext();) {
			Collection urls = requests.getUrls(((TargetDomain) it.next()).GetID());
			if (urls != null) {
				items.addAll(urls);
			}
		}
		return (KeyedItem[]) items.toArray(new KeyedItem[items.size()]);
	}

	// ---- search engines

	public synchronized void addSearchEngine(String name) throws SQLite.Exception {
		db.execute("INSERT OR IGNORE INTO SearchEngine (Name) VALUES ('" + SqlEscaper.escapeSql(name) + "');");
		changed();
	}

	public synchronized void removeSearchEngine(String name) throws SQLite.Exception {
		db.execute("DELETE FROM SearchEngine WHERE Name = '" + SqlEscaper.escapeSql(name) + "';");
		changed();
	}

	/**
	 * The project's search engines: name -> id (as text).
	 */
	public Hashtable getSearchEngines() {
		Hashtable engines = new Hashtable();
		try {
			Vector rows = db.query("SELECT Name, ID FROM SearchEngine;");
			for (Iterator it = rows.iterator(); it.hasNext();) {
				String[] row = (String[]) it.next();
				engines.put(row[0], row[1]);
			}
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "Cannot read the search engines of " + getName() + ": " + e.getMessage());
		}
		return engines;
	}

	// ---- link counts and links

	/**
	 * Stores the links count an engine gave for a target URL on a day (replacing one stored).
	 */
	public synchronized void setLinksCount(int searchEngineId, int targetId, int day, int count) throws SQLite.Exception {
		db.execute("INSERT OR REPLACE INTO SearchEngineLinksInTime (SearchEngineID, TargetID, Date, LinksCount) VALUES ("
				+ searchEngineId + ", " + targetId + ", " + day + ", " + count + ");");
		changed();
	}

	/**
	 * The links count of an engine for a target URL on the last update up to a day, with the
	 * count of the update before it (-1 when there is none).
	 *
	 * @return null when no count is stored
	 */
	public LinksCountChange getLinksCount(int searchEngineId, int targetId, int day) throws SQLite.Exception {
		Vector rows = db.query("SELECT LinksCount FROM SearchEngineLinksInTime WHERE SearchEngineID = " + searchEngineId
				+ " AND TargetID = " + targetId + " AND Date <= " + day + " ORDER BY Date DESC LIMIT 2;");
		if (rows.isEmpty()) {
			return null;
		}
		int current = Integer.parseInt(((String[]) rows.get(0))[0]);
		int previous = rows.size() > 1 ? Integer.parseInt(((String[]) rows.get(1))[0]) : -1;
		return new LinksCountChange(current, previous);
	}

	/**
	 * The days the project has link counts or gathered referrers for, oldest first.
	 */
	public Vector getUpdateDays() throws SQLite.Exception {
		Vector days = new Vector();
		Vector rows = db.query("SELECT Date FROM SearchEngineLinksInTime UNION SELECT Date FROM GatheredReferrerURL ORDER BY 1;");
		for (Iterator it = rows.iterator(); it.hasNext();) {
			days.add(Integer.valueOf(((String[]) it.next())[0]));
		}
		return days;
	}

	/**
	 * Records a linking page (referrer) an engine listed for a target domain on a day (once a
	 * day for each page and domain).
	 *
	 * @return the referrer's id
	 */
	public synchronized int addReferrer(TargetDomain domain, String pageUrl, int searchEngineId, int day)
			throws SQLite.Exception {
		String url = SqlEscaper.escapeSql(pageUrl);
		String where = " WHERE TargetDomainID = " + domain.GetID().intValue() + " AND Url = '" + url + "' AND Date = " + day;
		db.execute("INSERT INTO GatheredReferrerURL (TargetDomainID, Url, SearchEngineID, Date) SELECT "
				+ domain.GetID().intValue() + ", '" + url + "', " + searchEngineId + ", " + day
				+ " WHERE NOT EXISTS (SELECT 1 FROM GatheredReferrerURL" + where + ");");
		changed();
		return Integer.parseInt(db.queryValue("SELECT ID FROM GatheredReferrerURL" + where + ";"));
	}

	/**
	 * The referrers of the last day that has some, not read yet (all of them when forced): {id,
	 * url, target domain id}.
	 */
	Vector getUnverifiedReferrers(boolean forced) throws SQLite.Exception {
		return db.query("SELECT ID, Url, TargetDomainID FROM GatheredReferrerURL WHERE Verified <= " + (forced ? 1 : 0) + " AND Date = "
				+ "(SELECT MAX(Date) FROM GatheredReferrerURL);");
	}

	/**
	 * Records the links to the target domain read on a referrer page (replacing those read before)
	 * with the page's title and description, and marks the page read.
	 */
	synchronized void setReferrerLinks(int referrerId, String title, String description, Collection links)
			throws SQLite.Exception {
		StringBuffer sql = new StringBuffer("BEGIN; DELETE FROM ReferrerLink WHERE ReferrerID = " + referrerId + "; ");
		sql.append("UPDATE GatheredReferrerURL SET Title = '" + SqlEscaper.escapeSql(title == null ? "" : title)
				+ "', Description = '" + SqlEscaper.escapeSql(description == null ? "" : description) + "' WHERE ID = "
				+ referrerId + "; ");
		for (Iterator it = links.iterator(); it.hasNext();) {
			Object[] link = (Object[]) it.next();
			sql.append("INSERT INTO ReferrerLink (ReferrerID, LinkText, Image, Nofollow) VALUES (" + referrerId + ", '"
					+ SqlEscaper.escapeSql((String) link[0]) + "', " + (((Boolean) link[1]).booleanValue() ? 1 : 0) + ", "
					+ (((Boolean) link[2]).booleanValue() ? 1 : 0) + "); ");
		}
		sql.append("UPDATE GatheredReferrerURL SET Verified = 1 WHERE ID = " + referrerId + "; COMMIT;");
		db.execute(sql.toString());
		changed();
	}

	/**
	 * The links read on the referrers of the last day up to the criteria's day, counted by link
	 * text and target domain; when domainFilter is given, only the links to those domains
	 * (names).
	 */
	public LinkSet loadLinkSet(Object reader, SearchCriteria criteria, Collection domainFilter) {
		LinkSet set = new LinkSet();
		try {
			String lastDay = db.queryValue("SELECT MAX(Date) FROM GatheredReferrerURL WHERE Verified = 1 AND Date <= "
					+ criteria.getDay() + ";");
			if (lastDay == null) {
				return set;
			}
			Vector rows = db.query("SELECT l.LinkText, r.TargetDomainID, l.Image, l.Nofollow, d.Domain FROM ReferrerLink l, "
					+ "GatheredReferrerURL r, TargetDomain d WHERE l.ReferrerID = r.ID AND r.TargetDomainID = d.ID AND r.Date = "
					+ Integer.parseInt(lastDay) + ";");
			for (Iterator it = rows.iterator(); it.hasNext();) {
				String[] row = (String[]) it.next();
				if (domainFilter != null && !domainFilter.contains(row[4])) {
					continue;
				}
				set.addLink(row[0], Integer.valueOf(row[1]), "1".equals(row[2]), "1".equals(row[3]));
			}
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "Cannot read the links of " + getName() + " for " + reader + ": "
					+ e.getMessage());
		}
		return set;
	}

	/**
	 * Each domain's last links count of each engine for its root URL (domain, engine, count), as
	 * the link popularity view and the domain information report read them.
	 */
	public static final String LAST_ROOT_LINKS_COUNTS_SQL = "SELECT d.Domain, s.Name, l.LinksCount FROM SearchEngineLinksInTime l "
			+ "JOIN TargetURL u ON u.ID = l.TargetID JOIN TargetDomain d ON d.ID = u.DomainID "
			+ "JOIN SearchEngine s ON s.ID = l.SearchEngineID WHERE u.Path = '' AND l.Date = "
			+ "(SELECT MAX(m.Date) FROM SearchEngineLinksInTime m WHERE m.SearchEngineID = l.SearchEngineID "
			+ "AND m.TargetID = l.TargetID) ORDER BY d.ID, s.ID;";

	/**
	 * The sites linking to the project's domains: the pages read on the last update that had
	 * links to a target domain, with their title, description and category.
	 */
	public Collection getLinkPartners() {
		ArrayList partners = new ArrayList();
		try {
			Vector rows = db.query("SELECT r.Url, MAX(r.Title), MAX(r.Description), c.Name FROM GatheredReferrerURL r "
					+ "LEFT JOIN Category c ON c.ID = r.CategoryID WHERE r.Verified = 1 AND EXISTS (SELECT 1 FROM "
					+ "ReferrerLink l WHERE l.ReferrerID = r.ID) AND r.Date = (SELECT MAX(Date) FROM GatheredReferrerURL "
					+ "WHERE Verified = 1) GROUP BY r.Url ORDER BY r.Url;");
			for (Iterator it = rows.iterator(); it.hasNext();) {
				String[] row = (String[]) it.next();
				partners.add(new LinkPartner(row[0], emptyToNull(row[1]), emptyToNull(row[2]), row[3]));
			}
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "Cannot read the link partners of " + getName() + ": " + e.getMessage());
		}
		return partners;
	}

	private static String emptyToNull(String s) {
		return s == null || s.length() == 0 ? null : s;
	}

	/**
	 * Files the link partner (all its rows) under a link category (null: none).
	 */
	public synchronized void setPartnerCategory(String url, String category) throws SQLite.Exception {
		db.execute("UPDATE GatheredReferrerURL SET CategoryID = "
				+ (category == null ? "-1" : "IFNULL((SELECT ID FROM Category WHERE Name = '"
						+ SqlEscaper.escapeSql(category) + "'), -1)") + " WHERE Url = '" + SqlEscaper.escapeSql(url) + "';");
		changed();
	}

	/**
	 * Asks a search engine for pages about a keyword (sites to ask for a link): the URLs of its
	 * result pages, up to maxResults.
	 */
	public ArrayList searchProspects(String keyword, String engineName, int maxResults) throws Exception {
		ISearchEngine engine = createEngine(engineName);
		if (!(engine instanceof ISearchKeyword)) {
			throw new Exception(engineName + " cannot search for keywords");
		}
		// each of the engine's search parameters at its first choice, with no text
		HashMap parameters = new HashMap();
		for (int i = 0; i < ((ISearchKeyword) engine).GetMaxParameterIndex(); i++) {
			parameters.put(Integer.valueOf(i), new SEParameter(0, ""));
		}
		LinkedHashSet found = new LinkedHashSet();
		// the first page is the keyword's query, each later one the next page the page before links to
		URL query = ((ISearchKeyword) engine).GetQuery(keyword, engineName, parameters, 0);
		while (query != null && found.size() < maxResults) {
			String page = LinkUpdater.fetch(query);
			ArrayList urls = new ArrayList();
			engine.GetURLsFromPage(page, urls, new HashSet(), query.toString());
			int before = found.size();
			for (Iterator it = urls.iterator(); it.hasNext() && found.size() < maxResults;) {
				found.add(it.next().toString());
			}
			if (found.size() == before) {
				break;
			}
			String next = engine.GetNext(page, query.toString());
			query = next == null || next.length() == 0 ? null : new URL(next);
		}
		return new ArrayList(found);
	}

	/**
	 * Keeps pages to check for links to the project's domains; the next update that verifies
	 * links reads them.
	 */
	public synchronized void addProspects(Collection urls) {
		StringBuffer sql = new StringBuffer("BEGIN; ");
		for (Iterator it = urls.iterator(); it.hasNext();) {
			sql.append("INSERT OR IGNORE INTO Prospect (Url, Date) VALUES ('")
					.append(SqlEscaper.escapeSql(it.next().toString())).append("', ").append(today()).append("); ");
		}
		try {
			db.execute(sql.append("COMMIT;").toString());
			changed();
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.WARNING, "Cannot store the prospects of " + getName() + ": " + e.getMessage());
		}
	}

	/**
	 * The prospects not read yet: {id, url}.
	 */
	Vector getProspects() throws SQLite.Exception {
		return db.query("SELECT ID, Url FROM Prospect ORDER BY ID;");
	}

	synchronized void removeProspect(int id) throws SQLite.Exception {
		db.execute("DELETE FROM Prospect WHERE ID = " + id + ";");
	}

	/**
	 * Runs a query on the project database, handing its rows to the callback (the report views
	 * read their data so).
	 */
	public void readResults(String sql, SQLite.Callback into) throws SQLite.Exception {
		db.query(sql, into);
	}

	/**
	 * Runs a query on the project database: its rows, String[] each.
	 */
	public Vector readRows(String sql) throws SQLite.Exception {
		return db.query(sql);
	}

	/**
	 * The project's trigger templates.
	 */
	public TriggerTemplateList readTriggerTemplates() throws SQLite.Exception {
		TriggerTemplateList list = new TriggerTemplateList();
		Vector rows = db.query("SELECT ID, Name, Description, Enabled FROM TriggerTemplate ORDER BY ID;");
		for (Iterator it = rows.iterator(); it.hasNext();) {
			String[] row = (String[]) it.next();
			list.add(Integer.parseInt(row[0]), row[1], row[2], !"0".equals(row[3]));
		}
		return list;
	}

	/**
	 * Stores an edited trigger template list: removed templates are deleted, the others keep
	 * their on/off state.
	 */
	public synchronized void saveTriggerTemplates(TriggerTemplateList list) {
		StringBuffer sql = new StringBuffer("BEGIN; ");
		for (Iterator it = list.getRemovedIds().iterator(); it.hasNext();) {
			sql.append("DELETE FROM TriggerTemplate WHERE ID = ").append(it.next()).append("; ");
		}
		for (int i = 0; i < list.size(); i++) {
			sql.append("UPDATE TriggerTemplate SET Enabled = ").append(list.isEnabled(i) ? 1 : 0).append(" WHERE ID = ")
					.append(list.getId(i)).append("; ");
		}
		try {
			db.execute(sql.append("COMMIT;").toString());
			changed();
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.WARNING, "Cannot store the trigger templates of " + getName() + ": "
					+ e.getMessage());
		}
	}

	private void changed() {
		version++;
	}

	// ---- reports

	/**
	 * Opens the project for report generation when it is not loaded (finishReports closes it
	 * again).
	 */
	public synchronized void prepareReports() {
		if (loaded) {
			return;
		}
		try {
			load(false, false);
			openedForReports = true;
		} catch (ConfigurationException e) {
			AbstractApplication.log(Level.WARNING, "Cannot open " + location + " for its reports", e);
		}
	}

	/**
	 * Ends report generation: a project opened by prepareReports is closed.
	 */
	public synchronized void finishReports() {
		if (openedForReports) {
			openedForReports = false;
			unload();
		}
	}

	/**
	 * Generates one of the project's report templates (found among the program's templates by
	 * its id): a link report is written into the project's reports folder.
	 *
	 * @param wait whether the call returns only when the report is written
	 * @return the template (isCompleted() once written), or null when there is no such template
	 */
	public AbstractReportTemplate generateReport(int templateId, boolean wait) {
		final AbstractReportTemplate template = loadReportTemplate(templateId);
		if (template == null) {
			AbstractApplication.log(Level.INFO, "No report template " + templateId + " for " + getName());
			return null;
		}
		if (!(template instanceof Report)) {
			AbstractApplication.log(Level.INFO, "The report template " + templateId + " is not a link report");
			return template;
		}
		Runnable job = new Runnable() {
			public void run() {
				try {
					((Report) template).generate(Project.this);
				} catch (Exception e) {
					AbstractApplication.log(Level.WARNING, "Cannot write the report " + template.getTemplateName(), e);
				}
			}
		};
		if (wait) {
			job.run();
		} else {
			new GroupThread(job).start();
		}
		return template;
	}

	/**
	 * One of the project's report templates (found among the program's templates by its id) with
	 * its stored options, or null when there is no such template.
	 */
	public AbstractReportTemplate loadReportTemplate(int templateId) {
		ApplicationBase2 storage = AbstractApplication.GetApplicationStorage();
		if (storage == null) {
			return null;
		}
		for (Iterator it = storage.getProjectTemplates2(getId()).iterator(); it.hasNext();) {
			Object o = it.next();
			if (!(o instanceof ReportUITemplate) || ((ReportUITemplate) o).GetId() != templateId) {
				continue;
			}
			ReportUITemplate tuple = (ReportUITemplate) o;
			AbstractReportTemplate template = AbstractApplication.CreateReportTemplateInstance(tuple.GetType());
			template.setType(tuple.GetType());
			template.setTemplateName(tuple.GetName());
			template.setId(tuple.GetId());
			template.setGlobal(tuple.IsGlobal());
			template.setBasePath(tuple.GetDescription());
			template.load(storage.getStorage(), null, getName(), getId());
			return template;
		}
		return null;
	}

	/**
	 * Generates the project's reports again: all its templates, or those set to be generated
	 * after an update.
	 */
	public void startReportsRebuild(final boolean allTemplates, UpdateOptions options, final TaskMonitor monitor,
			boolean wait) {
		synchronized (this) {
			if (rebuilding) {
				return;
			}
			rebuilding = true;
		}
		Runnable job = new Runnable() {
			public void run() {
				try {
					prepareReports();
					for (Iterator it = reportTemplateIds(allTemplates).iterator(); it.hasNext();) {
						generateReport(Integer.parseInt(it.next().toString()), true);
					}
					finishReports();
				} finally {
					rebuilding = false;
					AbstractApplication.log(monitor != null && monitor.isSilent() ? Level.FINE : Level.INFO,
							"The reports of " + getName() + " were generated");
				}
			}
		};
		if (wait) {
			job.run();
		} else {
			new GroupThread(job).start();
		}
	}

	private Collection reportTemplateIds(boolean allTemplates) {
		ArrayList ids = new ArrayList();
		ApplicationBase2 storage = AbstractApplication.GetApplicationStorage();
		if (storage == null) {
			return ids;
		}
		if (allTemplates) {
			for (Iterator it = storage.getProjectTemplates2(getId()).iterator(); it.hasNext();) {
				ids.add(Integer.valueOf(((ReportUITemplate) it.next()).GetId()));
			}
		} else {
			Collection after = storage.getGenerateAfterUpdateTemplateIds(getId());
			if (after != null) {
				ids.addAll(after);
			}
		}
		return ids;
	}

	public boolean isRebuilding() {
		return rebuilding;
	}

	// ---- update

	/**
	 * Marks the project as run by the scheduler (no windows): the end of each update is then
	 * logged for the scheduler's log whatever the task monitor says.
	 */
	public void setSchedulerMode() {
		schedulerMode = true;
	}

	public boolean isSchedulerMode() {
		return schedulerMode;
	}

	public boolean isUpdating() {
		return updating;
	}

	/**
	 * Busy while an update runs (the project is then not changed from outside).
	 */
	public boolean isBusy() {
		return updating;
	}

	boolean isStopRequested() {
		return stopRequested;
	}

	/**
	 * Checks the links of the pages found (the update's step after the engines), in the background.
	 */
	public void startStep1Update(UpdateOptions options, TaskMonitor monitor) {
		startUpdate(new UpdateOptions(false, true, false, options.isCalculateValue(), false), monitor);
	}

	/**
	 * Runs a full update in the background: the link counts, then the links themselves.
	 *
	 * @param wait whether the call returns only once the update is done
	 */
	public void startFullUpdate(UpdateOptions options, TaskMonitor monitor, boolean wait) {
		startUpdate(new UpdateOptions(true, true, true, options.isCalculateValue(), options.isRebuildReports()), monitor);
		if (wait && updater != null) {
			try {
				updater.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Starts an update with the given options unless one is running.
	 */
	public synchronized void startUpdate(UpdateOptions options, TaskMonitor monitor) {
		if (updating || !loaded) {
			return;
		}
		updating = true;
		stopRequested = false;
		updater = new LinkUpdater(this, options, monitor);
		updater.start();
	}

	/**
	 * Runs an update on the calling thread.
	 */
	public void runUpdate(UpdateOptions options, TaskMonitor monitor) {
		synchronized (this) {
			if (updating || !loaded) {
				return;
			}
			updating = true;
			stopRequested = false;
		}
		new LinkUpdater(this, options, monitor).run();
	}

	/**
	 * The update commands the project offers beside the Update menu's own: generating all its
	 * reports again.
	 */
	public AbstractAction[] getUpdateActions() {
		return new AbstractAction[] {
				new AbstractAction(Message.Arg(AbstractApplication.GetResourceBundle(), "update.rebuild.reports")) {
					public void actionPerformed(ActionEvent e) {
						startReportsRebuild(true, null, new TaskMonitor(), false);
					}
				} };
	}

	/**
	 * Asks a running update to stop after the request in progress.
	 */
	public void stopUpdate() {
		stopRequested = true;
	}

	/**
	 * Whether an update runs or waits to end.
	 */
	public boolean hasPendingTasks() {
		return updater != null || updating;
	}

	public int getRunningTaskCount() {
		return updating ? 1 : 0;
	}

	/**
	 * Stops the running update (as stopUpdate).
	 */
	public void cancelUpdate() {
		stopUpdate();
	}

	/**
	 * Waits for the running update to end.
	 */
	public void finishUpdate() {
		LinkUpdater running = updater;
		if (running != null && running != Thread.currentThread()) {
			try {
				running.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Whether the program quits when the running update ends.
	 */
	public void setExitAfterUpdate(boolean exit) {
		exitAfterUpdate = exit;
	}

	/**
	 * Whether the end of an update is told at INFO level (else only logged finely).
	 */
	public void setNotifyOnFinish(boolean notify) {
		notifyOnFinish = notify;
	}

	boolean isNotifyOnFinish() {
		return notifyOnFinish;
	}

	void updateFinished() {
		synchronized (this) {
			updating = false;
			updater = null;
		}
		changed();
		fireChanged();
		if (exitAfterUpdate) {
			save();
			AbstractApplication.Exit(0);
		}
	}

	/**
	 * The plug-in of a search engine by name, or null when it has none.
	 */
	static ISearchEngine createEngine(String name) {
		try {
			return (ISearchEngine) Class.forName(ENGINE_PACKAGE + name).newInstance();
		} catch (Exception e) {
			AbstractApplication.log(Level.INFO, "No search engine plug-in " + name + ": " + e);
			return null;
		} catch (LinkageError e) {
			AbstractApplication.log(Level.INFO, "No search engine plug-in " + name + ": " + e);
			return null;
		}
	}

	static int today() {
		return new JulianDay().GetJulianDay();
	}
}
