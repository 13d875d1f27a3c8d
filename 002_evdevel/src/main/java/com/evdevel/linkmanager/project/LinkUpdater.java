package com.evdevel.linkmanager.project;

import com.evdevel.AbstractApplication;
import com.evdevel.GroupThread;
import com.evdevel.linkmanager.db.OvertureRequestConfigurer;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetDomainList;
import com.evdevel.linkmanager.db.TargetUrl;
import com.evdevel.linkmanager.searchengine.ISearchEngine;
import com.evdevel.linkmanager.ui.TaskMonitor;
import com.evdevel.linkmanager.ui.UpdateOptions;
import com.evdevel.settings.ConnectionSettingsPage;
import com.evdevel.util.HttpUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One update of a project. Step 1: each search engine of the project is asked for the links to
 * each target URL that is switched on; the count it gives is stored for today and the linking
 * pages (referrers) it lists are gathered. Step 2 (verify links) reads the gathered referrers of
 * the last update and records each link to the target domain found there (its text, whether it
 * is an image and whether it is marked nofollow) with the page's title and description; the
 * prospects (pages the user chose to check) become read referrers of the target domains. Step 1
 * runs on a full update, step 2 on a link check and on a full update that verifies links. The requests follow the program's connection settings (time-out,
 * retries, browser name, pages of one site read at once, robots.txt) as they stand when each is made.
 */
class LinkUpdater extends GroupThread {

	/**
	 * Group 1 is the opening tag's attributes and group 2 the body up to the first closing tag;
	 * DOTALL lets one link span lines.
	 */
	private static final Pattern ANCHOR = Pattern.compile("<a\\s([^>]*)>(.*?)</a\\s*>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * Quotes are optional and the value stops at a quote, blank or '>', so href='/a b' gives "/a".
	 */
	private static final Pattern HREF = Pattern.compile("href\\s*=\\s*[\"']?([^\"'\\s>]+)", Pattern.CASE_INSENSITIVE);

	/**
	 * Finds nofollow anywhere in the rel value, as in rel="external nofollow".
	 */
	private static final Pattern NOFOLLOW = Pattern.compile("rel\\s*=\\s*[\"']?[^\"'>]*nofollow",
			Pattern.CASE_INSENSITIVE);

	private static final Pattern IMAGE = Pattern.compile("<img\\s[^>]*>", Pattern.CASE_INSENSITIVE);

	/**
	 * Only a quoted alt value is found.
	 */
	private static final Pattern ALT = Pattern.compile("alt\\s*=\\s*[\"']([^\"']*)", Pattern.CASE_INSENSITIVE);

	private static final Pattern TAG = Pattern.compile("<[^>]*>");

	static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title", Pattern.CASE_INSENSITIVE
			| Pattern.DOTALL);

	/**
	 * Matches only when name comes before content and content is quoted; a tag with content first
	 * gives no description.
	 */
	static final Pattern DESCRIPTION = Pattern.compile(
			"<meta\\s+name\\s*=\\s*[\"']?description[\"']?\\s+content\\s*=\\s*[\"']([^\"']*)", Pattern.CASE_INSENSITIVE);

	private final Project project;

	private final UpdateOptions options;

	private final TaskMonitor monitor;

	LinkUpdater(Project project, UpdateOptions options, TaskMonitor monitor) {
		this.project = project;
		this.options = options;
		this.monitor = monitor;
	}

	public void run() {
		try {
			// Read once, so both steps store under the same day.
			int day = Project.today();
			if (options.isFullUpdate()) {
				countLinks(day);
			}
			// A stop during step 1 skips step 2.
			if ((options.isStep1Update() || options.isVerifyLinks()) && !project.isStopRequested()) {
				verifyLinks(day);
			}
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.WARNING, "The update of " + project.getName() + " failed", e);
		} finally {
			// FINE when not in scheduler mode and the monitor is silent or no notice on finish is
			// wanted; INFO otherwise.
			AbstractApplication.log(!project.isSchedulerMode() && ((monitor != null && monitor.isSilent())
					|| !project.isNotifyOnFinish()) ? Level.FINE : Level.INFO, "The update of "
					+ project.getName() + " ended" + (project.isStopRequested() ? " (stopped)" : ""));
			// Runs after a failed or stopped update too.
			project.updateFinished();
		}
	}

	private void countLinks(int day) throws SQLite.Exception {
		ProjectDefaults settings = project.getSettings();
		TargetDomainList domains = settings.getTargetDomains(this);
		OvertureRequestConfigurer requests = settings.getRequestConfigurer(this);
		Collection disabled = domains.getDisabledDomains();
		Hashtable engines = project.getSearchEngines();

		for (Iterator e = engines.keySet().iterator(); e.hasNext() && !project.isStopRequested();) {
			String engineName = (String) e.next();
			// The table holds the engine id as text.
			int engineId = Integer.parseInt((String) engines.get(engineName));
			ISearchEngine engine = Project.createEngine(engineName);
			// Engine names with no engine are skipped.
			if (engine == null) {
				continue;
			}
			for (Iterator d = domains.getDomains().iterator(); d.hasNext() && !project.isStopRequested();) {
				TargetDomain domain = (TargetDomain) d.next();
				Collection urls = requests.getUrls(domain.GetID());
				if (disabled.contains(domain) || urls == null) {
					continue;
				}
				for (Iterator u = urls.iterator(); u.hasNext() && !project.isStopRequested();) {
					TargetUrl url = (TargetUrl) u.next();
					if (url.isEnabled()) {
						countLinks(engine, engineId, domain, url, day);
					}
				}
			}
		}
	}

	private void countLinks(ISearchEngine engine, int engineId, TargetDomain domain, TargetUrl url, int day)
			throws SQLite.Exception {
		// An empty path counts the domain itself; "example.org" and path "shop" give
		// "example.org/shop".
		String target = url.getPath().length() == 0 ? domain.GetDomain() : domain.GetDomain() + "/" + url.getPath();
		try {
			URL query = engine.GetQueryURL(target, 0, "");
			if (query == null) {
				return;
			}
			String page = fetch(query);
			int count = engine.ExtractResultsFromPage(page, query.toString());
			project.setLinksCount(engineId, url.getId().intValue(), day, count);

			ArrayList found = new ArrayList();
			engine.GetURLsFromPage(page, found, new HashSet(), query.toString());
			for (Iterator it = found.iterator(); it.hasNext();) {
				project.addReferrer(domain, it.next().toString(), engineId, day);
			}
		} catch (SQLite.Exception e) {
			// Database errors end the update; any other error only skips this URL.
			throw e;
		} catch (Exception e) {
			AbstractApplication.log(Level.INFO, engine.GetName() + " gave no links count for " + target + ": " + e);
		}
	}

	private void verifyLinks(final int day) throws SQLite.Exception {
		final TargetDomainList domains = project.getSettings().getTargetDomains(this);
		// Keyed by domain id, so each referrer row can find its domain.
		final HashMap byId = new HashMap();
		for (Iterator it = domains.getDomains().iterator(); it.hasNext();) {
			TargetDomain domain = (TargetDomain) it.next();
			byId.put(domain.GetID(), domain);
		}
		final LinkedList work = new LinkedList();
		for (Iterator it = project.getUnverifiedReferrers(monitor != null && monitor.isForced()).iterator(); it.hasNext();) {
			final String[] row = (String[]) it.next();
			// Row: [0] referrer id, [1] page URL, [2] domain id. Rows whose domain is no longer
			// listed are skipped.
			final TargetDomain domain = (TargetDomain) byId.get(Integer.valueOf(row[2]));
			if (domain == null) {
				continue;
			}
			work.add(new PageCheck(row[1]) {
				void check(URL pageUrl, String html) throws SQLite.Exception {
					project.setReferrerLinks(Integer.parseInt(row[0]), findText(TITLE, html), findText(DESCRIPTION, html),
							findLinks(domain, pageUrl, html));
				}
			});
		}
		// the prospects become read referrers of the domains, with the links found (or none)
		for (Iterator it = project.getProspects().iterator(); it.hasNext();) {
			final String[] row = (String[]) it.next();
			work.add(new PageCheck(row[1]) {
				void check(URL pageUrl, String html) throws SQLite.Exception {
					for (Iterator d = domains.getDomains().iterator(); d.hasNext();) {
						TargetDomain domain = (TargetDomain) d.next();
						// -1 as engine id: a prospect comes from no search engine. One referrer
						// per target domain.
						int referrerId = project.addReferrer(domain, row[1], -1, day);
						project.setReferrerLinks(referrerId, findText(TITLE, html), findText(DESCRIPTION, html),
								findLinks(domain, pageUrl, html));
					}
					// Removed only after every domain is stored; a database error leaves the
					// prospect for the next check.
					project.removeProspect(Integer.parseInt(row[0]));
				}
			});
		}
		runChecks(work);
	}

	/**
	 * Checks the pages, several at once but at most getThreads() of one site at a time (the
	 * program's workers-per-domain setting).
	 */
	private void runChecks(final LinkedList work) {
		// At least 1, so a zero setting cannot hold back every page.
		final int perSite = Math.max(1, ConnectionSettingsPage.getThreads());
		final boolean robots = ConnectionSettingsPage.isRobotsRespected();
		final RobotsRules rules = new RobotsRules();
		final HashMap active = new HashMap();
		// Always MAX_THREADS workers; take() bounds how many read one host.
		Thread[] workers = new Thread[ConnectionSettingsPage.MAX_THREADS];
		for (int t = 0; t < workers.length; t++) {
			workers[t] = new GroupThread() {
				public void run() {
					PageCheck next;
					// release() in finally, so a failed page still frees its site's slot and wakes
					// the waiting workers.
					while ((next = take(work, active, perSite)) != null) {
						try {
							next.run(robots ? rules : null);
						} finally {
							release(work, active, next.site());
						}
					}
				}
			};
			workers[t].start();
		}
		for (int t = 0; t < workers.length; t++) {
			try {
				workers[t].join();
			} catch (InterruptedException e) {
				// Stops waiting for the rest; the workers go on.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/**
	 * The next page whose site has fewer than perSite pages being read (waiting while only other
	 * pages of busy sites are left), or null when all are done or the update stops.
	 */
	private PageCheck take(LinkedList work, HashMap active, int perSite) {
		synchronized (work) {
			while (!work.isEmpty() && !project.isStopRequested()) {
				for (Iterator it = work.iterator(); it.hasNext();) {
					PageCheck check = (PageCheck) it.next();
					Integer count = (Integer) active.get(check.site());
					// First page in list order whose site is under the limit: with perSite 2 and
					// two pages of host a being read, a page of host b is taken before the next
					// page of a.
					if (count == null || count.intValue() < perSite) {
						it.remove();
						active.put(check.site(), Integer.valueOf(count == null ? 1 : count.intValue() + 1));
						return check;
					}
				}
				try {
					// Woken by release(); the list is scanned again each time.
					work.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return null;
				}
			}
			return null;
		}
	}

	private static void release(LinkedList work, HashMap active, String site) {
		synchronized (work) {
			Integer count = (Integer) active.get(site);
			if (count != null) {
				// A count of 0 stays in the map and counts as a free site.
				active.put(site, Integer.valueOf(count.intValue() - 1));
			}
			// notifyAll, as waiting workers may be held by different sites.
			work.notifyAll();
		}
	}

	/**
	 * One page to read and record.
	 */
	private abstract static class PageCheck {

		private final String url;

		PageCheck(String url) {
			this.url = url;
		}

		/** The host of the page (the unit the workers-per-domain limit counts by). */
		String site() {
			try {
				// Lower-cased so "Example.org" and "example.org" share one limit; an unparsable
				// URL is its own site.
				return new URL(url).getHost().toLowerCase();
			} catch (IOException e) {
				return url;
			}
		}

		abstract void check(URL pageUrl, String html) throws SQLite.Exception;

		void run(RobotsRules rules) {
			try {
				URL pageUrl = new URL(url);
				// Null rules: robots.txt is not consulted.
				if (rules != null && !rules.allows(pageUrl)) {
					AbstractApplication.log(Level.FINE, "robots.txt closes " + url + " to robots: not read");
					return;
				}
				check(pageUrl, fetch(pageUrl));
			} catch (IOException e) {
				AbstractApplication.log(Level.INFO, "Cannot read the linking page " + url + ": " + e);
			} catch (SQLite.Exception e) {
				AbstractApplication.log(Level.WARNING, "Cannot store the links of " + url + ": " + e.getMessage());
			}
		}
	}

	/**
	 * The paths each site's robots.txt closes to all robots (its "User-agent: *" group), read once
	 * a site during an update.
	 */
	static class RobotsRules {

		private final HashMap disallowed = new HashMap();

		boolean allows(URL page) {
			String site = page.getProtocol() + "://" + page.getHost() + (page.getPort() < 0 ? "" : ":" + page.getPort());
			ArrayList paths;
			// Read under the lock, so each site's robots.txt is fetched once; other workers wait
			// meanwhile.
			synchronized (disallowed) {
				paths = (ArrayList) disallowed.get(site);
				if (paths == null) {
					paths = read(site);
					disallowed.put(site, paths);
				}
			}
			// getFile() includes the query; an empty path is the root.
			String path = page.getFile().length() == 0 ? "/" : page.getFile();
			for (Iterator it = paths.iterator(); it.hasNext();) {
				// Plain prefix match: "/private" also closes "/private2".
				if (path.startsWith((String) it.next())) {
					return false;
				}
			}
			return true;
		}

		private static ArrayList read(String site) {
			try {
				return parse(fetch(new URL(site + "/robots.txt")));
			} catch (IOException e) {
				// An unreadable robots.txt closes nothing, and this result is kept for the update.
				return new ArrayList();
			}
		}

		/**
		 * The Disallow paths of the "User-agent: *" group of a robots.txt text.
		 */
		static ArrayList parse(String robotsTxt) {
			ArrayList paths = new ArrayList();
			boolean inGroup = false;
			boolean agentLine = false;
			// Takes both \n and \r\n line ends.
			String[] lines = robotsTxt.split("\r?\n");
			for (int i = 0; i < lines.length; i++) {
				String line = lines[i];
				int hash = line.indexOf('#');
				line = (hash >= 0 ? line.substring(0, hash) : line).trim();
				int colon = line.indexOf(':');
				if (colon < 0) {
					continue;
				}
				String field = line.substring(0, colon).trim().toLowerCase();
				String value = line.substring(colon + 1).trim();
				if (field.equals("user-agent")) {
					// consecutive agent lines make one group
					inGroup = (agentLine && inGroup) || value.equals("*");
					agentLine = true;
				} else {
					agentLine = false;
					// Allow lines are not read; an empty Disallow closes nothing.
					if (inGroup && field.equals("disallow") && value.length() > 0) {
						paths.add(value);
					}
				}
			}
			return paths;
		}
	}

	/**
	 * The text of the first match's group 1, without tags and extra blanks, or null.
	 */
	static String findText(Pattern pattern, String html) {
		Matcher m = pattern.matcher(html);
		if (!m.find()) {
			return null;
		}
		// Tags become blanks and runs of blanks one: "<b>A</b>\n B" gives "A B".
		String text = TAG.matcher(m.group(1)).replaceAll(" ").replaceAll("\\s+", " ").trim();
		return text.length() == 0 ? null : text;
	}

	/**
	 * The links of the page that point into the target domain: {text, image, nofollow} each.
	 */
	static ArrayList findLinks(TargetDomain domain, URL pageUrl, String html) {
		ArrayList links = new ArrayList();
		Matcher anchors = ANCHOR.matcher(html);
		while (anchors.find()) {
			String attributes = anchors.group(1);
			Matcher href = HREF.matcher(attributes);
			if (!href.find()) {
				continue;
			}
			String host;
			try {
				// Resolved against the page, so a relative href counts as the page's own host.
				host = new URL(pageUrl, href.group(1)).getHost().toLowerCase();
			} catch (IOException e) {
				continue;
			}
			String target = domain.GetDomain().toLowerCase();
			if (!host.equals(target) && !host.endsWith("." + target)) {
				continue;
			}
			String body = anchors.group(2);
			Matcher image = IMAGE.matcher(body);
			boolean isImage = image.find();
			String text = TAG.matcher(body).replaceAll(" ").replaceAll("\\s+", " ").trim();
			if (text.length() == 0 && isImage) {
				// An image link without text takes the first image's alt text, or "".
				Matcher alt = ALT.matcher(image.group());
				text = alt.find() ? alt.group(1).trim() : "";
			}
			// {String text, Boolean image, Boolean nofollow}.
			links.add(new Object[] { text, Boolean.valueOf(isImage), Boolean.valueOf(NOFOLLOW.matcher(attributes).find()) });
		}
		return links;
	}

	static String fetch(URL url) throws IOException {
		// through the program's proxy settings (none before the application storage is open)
		BufferedReader reader = HttpUtil.fetchReader(url, ConnectionSettingsPage.getConnectionTimeout(),
				ConnectionSettingsPage.getRetries(), null, AbstractApplication.GetDefaultProxySettings(), null,
				ConnectionSettingsPage.getUserAgent());
		if (reader == null) {
			// No reader gives an empty page, not an error.
			return "";
		}
		try {
			StringBuffer page = new StringBuffer();
			char[] buffer = new char[8192];
			int n;
			// read() gives -1 at the end.
			while ((n = reader.read(buffer)) > 0) {
				page.append(buffer, 0, n);
			}
			return page.toString();
		} finally {
			reader.close();
		}
	}
}
