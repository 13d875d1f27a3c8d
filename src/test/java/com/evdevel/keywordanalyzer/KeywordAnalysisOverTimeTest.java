/*
 * Runs the keyword analysis and the Wayback import for a one-page project, with every HTTP request
 * going through a local HttpServer set as the proxy, then reads the stored results back. The
 * handler records each requested URL and answers with one of three pages chosen by URL: the
 * archived copy, a Wayback listing that links to it, or today's page. Database reads go through
 * read, which sets the static access field that the Runnables pass on. Two more tests press Cancel
 * on each progress panel and check that the click returns before the completion callback, which
 * must then arrive within about five seconds.
 */
package com.evdevel.keywordanalyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdevel.ApplicationBase2;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.emailclient.ServerEmailAccount;
import com.evdevel.keywordanalyzer.wayback.WayBackInTimeMachineProgress;
import com.evdevel.project.ProjectDataAccess;
import com.evdevel.util.JulianDay;
import com.evdevel.util.ProxySettings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The keyword analysis of a project's page over time, as its tab's update and Wayback import run
 * it, with every page served by the proxy set in the preferences: today's page and an archived
 * one are stored, the tab's date list of the page holds both days, and each day's analysis reads
 * its own page.
 */
class KeywordAnalysisOverTimeTest
{
	/**
	 * The archived snapshot URL; its path carries the same day as the listing's link text, 5
	 * January 2020.
	 */
	private static final String ARCHIVED = "http://web.archive.org/web/20200105000000/http://example.com/";

	@TempDir
	File dataFolder;

	@Test
	void todaysAndAnArchivedAnalysisAreListedAndRead() throws Exception
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		// Keyword analyses are stored in a folder inside the temporary folder.
		Application.setKeywordDataFolder(new File(dataFolder, "Keyword Analysis").getAbsolutePath());
		final List requests = Collections.synchronizedList(new ArrayList());
		// Port 0 picks a free port, and a backlog of 0 leaves the system default.
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException
			{
				// A request sent through an HTTP proxy carries the absolute URL, so whole URLs are
				// compared here.
				String url = exchange.getRequestURI().toString();
				requests.add(url);
				// The order of checks matters: ARCHIVED also contains web.archive.org, so it is
				// tested first. Any other archive URL gets the listing with its one link, and
				// every other URL gets today's page.
				String page = url.equals(ARCHIVED) ? "<html><head><title>Old widgets</title></head><body>old</body></html>"
					: url.contains("web.archive.org") ? "<a href=\"" + ARCHIVED + "\">Jan 05, 2020</a> *<br>"
					: "<html><head><title>Blue widgets</title></head><body>blue widgets</body></html>";
				byte[] body = page.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
				// The known body length is sent with the headers.
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		proxy.start();
		ApplicationBase2 preferences = Application.GetApplicationStorage();
		try {
			Vector proxies = new Vector();
			proxies.add(new ProxySettings(-1, "127.0.0.1", proxy.getAddress().getPort(), false, "", "", false, true));
			// The proxy is saved and enabled in the preferences; the finally block removes it and
			// switches it off again.
			preferences.saveProxies(proxies);
			preferences.setBoolean("UseProxy", true);

			ArrayList keywords = new ArrayList();
			keywords.add(new Query("blue widgets"));
			ArrayList domains = new ArrayList();
			DomainValue site = new DomainValue("http://example.com");
			site.AddPage(new DomainPage("", false, -1));
			domains.add(site);
			final Project project = Project.GetInstance("Widgets");
			preferences.grantProjectAccess("Widgets");
			project.Setup("Widgets", new ArrayList(), new ArrayList(), keywords, new ArrayList(), domains,
				new ArrayList(), new HashMap(), false, false, new ServerEmailAccount(), new Vector(),
				new Hashtable(), null, true, null);

			// A one-element array lets the anonymous Runnable hand its result out, since captured
			// locals must stay final.
			final Website[][] websites = new Website[1][];
			read(project, new Runnable() {
				public void run() {
					// access is the static field that read sets just before this runs.
					websites[0] = project.GetWebsites(access);
				}
			});
			// the tab's update, then its Wayback import since 2020
			final boolean[] done = new boolean[2];
			// Both runs are started; each callback sets its own flag in done.
			new KeywordAnalyzerProgress(project, new AnalysisCallback() {
				public void onComplete() {
					done[0] = true;
				}
			}).Analyze(websites[0]);
			// Julian day of 1 January 2020 (month 0 is January in GregorianCalendar).
			int since = new JulianDay(new GregorianCalendar(2020, 0, 1).getTime()).GetJulianDay();
			new WayBackInTimeMachineProgress(new AnalysisCallback() {
				public void onComplete() {
					done[1] = true;
				}
			}, since).Analyze(websites[0]);
			// Polls up to 300 times at 100 ms, about 30 seconds, until both callbacks have
			// arrived. If they never arrive it goes on anyway and the assertions fail.
			for (int i = 0; i < 300 && !(done[0] && done[1]); i++) {
				Thread.sleep(100);
			}
			// The import must ask for the Wayback listing of the page, the URL with "*" in place
			// of a timestamp.
			assertTrue(requests.contains("http://web.archive.org/web/*/http://example.com/"), requests.toString());

			final Website website = websites[0][0];
			final WebsiteURL page = (WebsiteURL) website.GetURLs().get(0);
			final ArrayList days = project.getUrlAnalysisIds(website, page);
			int today = new JulianDay().GetJulianDay();
			// 5 January 2020, the day in the archived URL.
			int archived = new JulianDay(new GregorianCalendar(2020, 0, 5).getTime()).GetJulianDay();
			assertEquals(2, days.size(), days.toString());
			// Today's day is listed first, then the archived day.
			assertEquals(Integer.valueOf(today), days.get(0));
			assertEquals(Integer.valueOf(archived), days.get(1));
			final String[] titles = new String[2];
			read(project, new Runnable() {
				public void run() {
					for (int i = 0; i < 2; i++) {
						// The keyword of each loaded analysis is expected to hold that day's page
						// title.
						titles[i] = project.loadUrlAnalysis(page.GetId(), ((Integer) days.get(i)).intValue(),
							website.GetDomain() + "/" + page.GetURL(), 3, access).getKeyword();
					}
				}
			});
			assertEquals("Blue widgets", titles[0]);
			assertEquals("Old widgets", titles[1]);
		}
		finally {
			proxy.stop(0);
			preferences.setBoolean("UseProxy", false);
			// Removes every saved proxy, not only the one added here.
			preferences.removeProxies(preferences.getProxiesSorted());
		}
	}

	/**
	 * read's ProjectDataAccess stores itself here before the reads run, so the Runnables can pass
	 * it on to the project's methods.
	 */
	private static ProjectDataAccess access;

	/** Runs the reads on the project's database, as the tab's views do. */
	private static void read(Project project, final Runnable reads)
	{
		// The values the reads store are used as soon as this call returns.
		project.readDatabases(new ProjectDataAccess() {
			public String getTitle() {
				return "KeywordAnalysisOverTimeTest";
			}

			public void execute() {
				access = this;
				reads.run();
			}
		});
	}

	@Test
	void cancelLeavesTheWindowFreeWhileTheAnalysisEnds() throws Exception
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		final boolean[] done = new boolean[1];
		// No project and an empty website array are given, so the run has no pages to work on.
		KeywordAnalyzerProgress progress = new KeywordAnalyzerProgress(null, new AnalysisCallback() {
			public void onComplete() {
				done[0] = true;
			}
		});
		progress.Analyze(new Website[0]);
		// the progress panel's Cancel pressed while the analysis is still running
		cancelAndAwait(progress, done, "the window waited for the analysis to end");
	}

	@Test
	void wayBackCancelLeavesTheWindowFreeWhileTheImportEnds() throws Exception
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		final boolean[] done = new boolean[1];
		WayBackInTimeMachineProgress progress = new WayBackInTimeMachineProgress(new AnalysisCallback() {
			public void onComplete() {
				done[0] = true;
			}
		}, 0);
		progress.Analyze(new Website[0]);
		// the Wayback progress panel's Cancel pressed while the import is still running
		cancelAndAwait(progress, done, "the window waited for the import to end");
	}

	/** Presses the panel's Cancel on the event thread; it returns before the work ends, which then calls back. */
	private static void cancelAndAwait(Container progress, boolean[] done, String waited) throws Exception
	{
		final JButton cancel = button(progress);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				cancel.doClick();
			}
		});
		// Checked as soon as the click returns on the event thread: the completion callback must
		// not have run yet, so Cancel did not wait for the work to end.
		assertFalse(done[0], waited);
		// Waits up to 50 times 100 ms, about 5 seconds, for the callback.
		for (int i = 0; i < 50 && !done[0]; i++) {
			Thread.sleep(100);
		}
		assertTrue(done[0]);
	}

	/**
	 * Depth-first search returning the first JButton found, which is the button cancelAndAwait
	 * clicks.
	 */
	private static JButton button(Container in)
	{
		for (int i = 0; i < in.getComponentCount(); i++) {
			Component c = in.getComponent(i);
			JButton found = c instanceof JButton ? (JButton) c : c instanceof Container ? button((Container) c) : null;
			if (found != null)
				return found;
		}
		return null;
	}
}
