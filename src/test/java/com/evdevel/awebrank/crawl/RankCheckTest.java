package com.evdevel.awebrank.crawl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdevel.ApplicationBase2;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.VisibilityRefresher;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.currentrank.CurrentRankReportSection;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.cron.CronScheduler;
import com.evdevel.data.ProjectList;
import com.evdevel.emailclient.ServerEmailAccount;
import com.evdevel.project.ProjectDataAccess;
import com.evdevel.resultset.ProjectListElement;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.resultset.ResultSet;
import com.evdevel.util.JulianDay;
import com.evdevel.util.ProxySettings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A rank update as the headless -update command runs it: the project's engine is asked through the
 * proxy set in the preferences, its results page is read by the engine's plug-in, the project's
 * site is found on it and its position is stored as today's rank; a second check the same day replaces
 * it, visibility is recalculated from it, and two projects are updated in turn through the same proxy.
 */
class RankCheckTest
{
	private static final String OTHER = "<a class=\"find\" href=\"http://www.other.example.org/widgets.html\">Other</a>\n";
	private static final String SITE = "<a class=\"find\" href=\"http://example.com/shop/\">Example</a>\n";

	/** The AOL results page (no next page): first a competitor, then the project's site. */
	private volatile String page = "<html><body><!--sMSL-->\n" + OTHER + SITE + "<!--eMSL--></body></html>";

	@TempDir
	File dataFolder;

	@Test
	void updateStoresThePositionOfTheSiteOnTheResultsPage() throws Exception
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		ApplicationBase2 preferences = Application.GetApplicationStorage();
		final List requests = Collections.synchronizedList(new ArrayList());
		HttpServer proxy = startProxy(requests);
		try {
			useProxy(preferences, proxy);
			preferences.setBoolean(SearchScheduler.NICE_TO_SES_KEY, false); // no pauses between pages

			int engineId = "AOL".hashCode();
			final int today = new JulianDay().GetJulianDay();
			final ArrayList engines = new ArrayList();
			engines.add(Integer.valueOf(engineId));
			ArrayList keywords = new ArrayList();
			keywords.add(new Query("blue widgets"));
			ArrayList domains = new ArrayList();
			DomainValue site = new DomainValue("http://example.com");
			site.AddPage(new DomainPage("", false, -1));
			domains.add(site);
			final Project project = Project.GetInstance("Widgets");
			setUp(project, "Widgets", engines, keywords, domains);

			update(Application.GetInstance());
			assertTrue(requests.toString().contains("http://search.aol.com/aol/search?query=blue+widgets"), requests.toString());
			String engineName = SearchEngineRegistry.getInstance().getDisplayNameById(engineId);
			String text = report(project);
			assertTrue(text.contains(engineName + ",blue widgets,0,http://example.com/shop/,2,"), text);

			// a second check the same day, after the engine moved the site up, replaces the day's rank
			page = "<html><body><!--sMSL-->\n" + SITE + OTHER + "<!--eMSL--></body></html>";
			assertTrue(Application.GetProject().StartGathering(5)); // "Update all", confirmed to check again
			update(null);
			text = report(project);
			assertTrue(text.contains(engineName + ",blue widgets,0,http://example.com/shop/,1,"), text);

			// Tools > Update visibility, "both", as its thread runs it for the day; then the Visibility
			// tab's rows of the day, over all engines and for the one engine
			VisibilityRefresher refresher = new VisibilityRefresher(project, 2);
			refresher.setRange(today, -1);
			project.updateDatabase(refresher);
			final Map[] rows = new Map[2];
			final ResultSet stored = new ResultSet(); // the day's rank rows per site/keyword/engine
			project.readDatabases(new ProjectDataAccess() {
				public void execute() throws SQLite.Exception
				{
					executeQuery("SELECT SEKeyURLID, COUNT(*), Position FROM RankData WHERE Date=" + today
						+ " GROUP BY SEKeyURLID;", stored);
					ArrayList pages = project.GetDomainPagesIDs(this);
					rows[0] = project.GetVisibilityFromDatabaseCompare(this, today, today, pages);
					rows[1] = project.GetVisibilityFromDatabaseCompare(this, today, today, pages, engines);
				}

				public String getTitle()
				{
					return "VisibilityRows";
				}
			});
			assertEquals(1, stored.GetRowCount());
			assertEquals("1 0", ((String[]) stored.GetRows().get(0))[1] + " " + ((String[]) stored.GetRows().get(0))[2]);
			assertEquals(1, rows[0].size());
			assertEquals(1, rows[1].size());

			// Update several projects (what its OK runs): two new projects (Widgets, checked today, would be
			// skipped), the current one first, both in turn, each through the proxy
			for (String name : new String[] { "Gadgets", "Gizmos" }) {
				keywords.set(0, new Query(name.equals("Gadgets") ? "red gadgets" : "green gizmos"));
				setUp(project, name, engines, keywords, domains);
			}
			page = "<html><body><!--sMSL-->\n" + OTHER + "<!--eMSL--></body></html>";
			Application.GetProject().StartGathering(new ArrayList(java.util.Arrays.asList("Gizmos", "Gadgets")), 0, null);
			String asked = requests.toString();
			assertTrue(asked.contains("query=green+gizmos") && asked.contains("query=red+gadgets"), asked);
			assertEquals(1, preferences.getProxiesSorted().size());
			text = report(Application.GetProject()); // the site is not on the page: an unranked row
			assertTrue(text.contains(engineName + ",red gadgets,0,http://example.com,-,"), text);
		}
		finally {
			stopProxy(preferences, proxy);
		}
	}

	/** "-updatelist L1" (Widgets, Gadgets) after "-update Widgets" the same day: the run goes on to Gadgets and ends. */
	@Test
	void aListRunGoesOnPastAProjectCheckedToday() throws Exception
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		ApplicationBase2 preferences = Application.GetApplicationStorage();
		HttpServer proxy = startProxy(new ArrayList());
		try {
			useProxy(preferences, proxy);
			preferences.setBoolean(SearchScheduler.NICE_TO_SES_KEY, false);
			ArrayList engines = new ArrayList(Collections.singletonList(Integer.valueOf("AOL".hashCode())));
			ArrayList keywords = new ArrayList(java.util.Arrays.asList(new Query("blue widgets"), new Query("red widgets")));
			DomainValue site = new DomainValue("http://example.com");
			site.AddPage(new DomainPage("", false, -1));
			ArrayList domains = new ArrayList(Collections.singletonList(site));
			final Project project = Project.GetInstance("Gadgets");
			setUp(project, "Gadgets", engines, keywords, domains);
			setUp(project, "Widgets", engines, keywords, domains);
			update(Application.GetInstance());
			ProjectList list = new ProjectList("L1", -1, new java.util.HashSet()); // as the project list manager saves it
			for (String name : new String[] { "Widgets", "Gadgets" }) {
				ProjectResultSet projects = preferences.getProjects(null);
				list.AddProject(new ProjectListElement(projects.GetProjectInfo(projects.GetIdForProjectName(name)), list.GetProjects().size()));
			}
			preferences.saveProjectList(list);
			CronScheduler schedule = new CronScheduler(-1, -1, "L1", Application.CMD_UPDATE_LIST, preferences);
			schedule.setProjectListId(list.GetId()); // no time gap between the projects (the wizard's default)
			schedule.writeTo(preferences);
			final Method parse = Application.class.getDeclaredMethod("parseArguments", String[].class);
			final Method run = Application.class.getDeclaredMethod("runSchedulerTemplate", String.class);
			parse.setAccessible(true);
			run.setAccessible(true);
			assertTimeoutPreemptively(Duration.ofSeconds(60), () -> { // what "-updatelist L1" runs after the licence check
				parse.invoke(Application.GetInstance(), (Object) new String[] { "-updatelist", "L1" });
				run.invoke(Application.GetInstance(), "L1");
			}, "the list run did not end");
			final ResultSet stored = new ResultSet(); // Gadgets' ranks (all of today): the site second for each keyword
			project.readDatabases(new ProjectDataAccess() {
				public void execute() throws SQLite.Exception
				{
					executeQuery("SELECT Position FROM RankData;", stored);
				}

				public String getTitle()
				{
					return "RankRows";
				}
			});
			assertEquals("Gadgets 2 1 1", project.getProjectName() + " " + stored.GetRowCount() + " "
				+ ((String[]) stored.GetRows().get(0))[0] + " " + ((String[]) stored.GetRows().get(1))[0]);
		}
		finally {
			stopProxy(preferences, proxy);
		}
	}

	/** The proxy the user sets, started: it answers every request with the engine's results page, and records its address. */
	private HttpServer startProxy(final List requests) throws IOException
	{
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException
			{
				requests.add(exchange.getRequestURI().toString());
				answer(exchange, page);
			}
		});
		proxy.start();
		return proxy;
	}

	/** The proxy's answer: the given results page. */
	private static void answer(HttpExchange exchange, String page) throws IOException
	{
		byte[] body = page.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/** The proxy the user sets in the preferences. */
	private static void useProxy(ApplicationBase2 preferences, HttpServer proxy)
	{
		Vector proxies = new Vector();
		proxies.add(new ProxySettings(-1, "127.0.0.1", proxy.getAddress().getPort(), false, "", "", false, true));
		preferences.saveProxies(proxies);
		preferences.setBoolean("UseProxy", true);
	}

	/** Stops the proxy; the application settings outlive the test: no proxy and the default pauses again. */
	private static void stopProxy(ApplicationBase2 preferences, HttpServer proxy)
	{
		proxy.stop(0);
		preferences.setBoolean("UseProxy", false);
		preferences.removeProxies(preferences.getProxiesSorted());
		preferences.setBoolean(SearchScheduler.NICE_TO_SES_KEY, SearchScheduler.DEFAULT_NICE_TO_SES);
		preferences.setInt(SearchScheduler.PAUSE_START_KEY, SearchScheduler.DEFAULT_PAUSE_START);
		preferences.setInt(SearchScheduler.PAUSE_BETWEEN_PAGES_KEY, SearchScheduler.DEFAULT_PAUSE_BETWEEN_PAGES);
	}

	/** Sets the project up under the name with the engines, keywords and sites, as the new project dialog's OK does. */
	private static void setUp(Project project, String name, ArrayList engines, ArrayList keywords, ArrayList domains)
	{
		Application.GetApplicationStorage().grantProjectAccess(name);
		project.Setup(name, engines, new ArrayList(), keywords, new ArrayList(), domains,
			new ArrayList(), new HashMap(), false, false, new ServerEmailAccount(), new Vector(),
			new Hashtable(), null, true, null);
	}

	/** Runs what "-update Widgets" runs (given the program), and waits for the running update. */
	private static void update(Application program) throws InterruptedException
	{
		if (program != null) {
			program.UpdateCommand("Widgets", null);
		}
		long end = System.currentTimeMillis() + 60000;
		while (Project.isCurrentUpdateRunning() && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
	}

	/** Today's ranks, as a CSV current rank report shows them. */
	private String report(Project project) throws Exception
	{
		ReportTemplate template = new ReportTemplate();
		template.load(Application.GetApplicationStorage().getStorage(), project.GetProjectStorage().getDatabase(),
			project.getProjectName(), project.GetID());
		template.setUseProjectReportsPath(false);
		template.setSaveTempletized(false);
		template.setPath(new File(dataFolder, "reports").getAbsolutePath());
		template.setAllSes(true);
		template.setAllQueries(true);
		template.setAllUrls(true);
		template.setType(0);
		template.setExtension(3);
		template.setDateId(new JulianDay().GetJulianDay());
		template.setSelectedColumns(new int[] { 8, 9, 7, 0 }); // engine, keyword (with its result count), URL, position
		project.generateReport(new CurrentRankReportSection(project, template, true));
		return new String(Files.readAllBytes(new File(template.getOutputFilePath()).toPath()), StandardCharsets.UTF_8);
	}

	/** Nice to search engines, a pause of one second between pages: the engine's second page waits for it. */
	@Test
	void theNextResultsPageWaitsForThePauseBetweenPages() throws Exception
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		ApplicationBase2 preferences = Application.GetApplicationStorage();
		StringBuilder first = new StringBuilder("<html><body><!--sMSL-->\n");
		for (int i = 0; i < 10; i++) {
			first.append(OTHER.replace("www.other", "www" + i + ".other"));
		}
		first.append("<!--eMSL--><a href=\"search?query=blue+widgets&amp;page=2\"><span class=\"nextRes\">Next</span></a></body></html>");
		final String[] pages = { first.toString(), page };
		final List times = Collections.synchronizedList(new ArrayList());
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException
			{
				String body = pages[Math.min(times.size(), 1)];
				if (exchange.getRequestURI().toString().contains("query=")) { // not the proxy check
					times.add(Long.valueOf(System.currentTimeMillis()));
				}
				answer(exchange, body);
			}
		});
		proxy.start();
		try {
			useProxy(preferences, proxy);
			preferences.setBoolean(SearchScheduler.NICE_TO_SES_KEY, true);
			preferences.setInt(SearchScheduler.PAUSE_START_KEY, 1);
			preferences.setInt(SearchScheduler.PAUSE_BETWEEN_PAGES_KEY, 1);

			ArrayList engines = new ArrayList();
			engines.add(Integer.valueOf("AOL".hashCode()));
			ArrayList keywords = new ArrayList();
			keywords.add(new Query("blue widgets"));
			ArrayList domains = new ArrayList();
			DomainValue site = new DomainValue("http://example.com");
			site.AddPage(new DomainPage("", false, -1));
			domains.add(site);
			Project project = Project.GetInstance("Widgets");
			setUp(project, "Widgets", engines, keywords, domains);

			update(Application.GetInstance());
			assertEquals(2, times.size());
			long pause = ((Long) times.get(1)).longValue() - ((Long) times.get(0)).longValue();
			assertTrue(pause >= 900, pause + " ms");
		}
		finally {
			stopProxy(preferences, proxy);
		}
	}
}
