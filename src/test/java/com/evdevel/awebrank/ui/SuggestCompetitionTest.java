package com.evdevel.awebrank.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdevel.ApplicationBase2;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.crawl.SearchScheduler;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.currentrank.CurrentRankReportSection;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.emailclient.ServerEmailAccount;
import com.evdevel.registration.FeatureNotAvailable;
import com.evdevel.util.JulianDay;
import com.evdevel.util.ProxySettings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tools > Suggest competitors after a rank check: the chosen competitor is added to the project and,
 * once the question is confirmed, its ranks of the checked day are copied from the stored results;
 * a suggestion that is already the project's own site is not imported again (no "not found" rows),
 * and one the free edition's site limit refuses gets no page and no ranks.
 */
class SuggestCompetitionTest
{
	private static final String PAGE = "<html><body><!--sMSL-->\n"
		+ "<a class=\"find\" href=\"http://www.competitor-a.test/\">Competitor</a>\n"
		+ "<a class=\"find\" href=\"http://example.com/shop/\">Example</a>\n"
		+ "<a class=\"find\" href=\"http://www.competitor-b.test/\">B</a>\n"
		+ "<a class=\"find\" href=\"http://www.competitor-c.test/\">C</a>\n<!--eMSL--></body></html>";

	@TempDir
	File dataFolder;

	@Test
	void addedCompetitorGetsItsRanksFromTheStoredResults() throws Exception
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		if (UserInterface.getMainFrame() == null) {
			UserInterface.SetLogHandler();
		}
		ApplicationBase2 preferences = Application.GetApplicationStorage();
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException
			{
				byte[] body = PAGE.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		proxy.start();
		try {
			Vector proxies = new Vector();
			proxies.add(new ProxySettings(-1, "127.0.0.1", proxy.getAddress().getPort(), false, "", "", false, true));
			preferences.saveProxies(proxies);
			preferences.setBoolean("UseProxy", true);
			preferences.setBoolean(SearchScheduler.NICE_TO_SES_KEY, false);

			ArrayList engines = new ArrayList();
			// The engine id is the hash code of the name "AOL".
			engines.add(Integer.valueOf("AOL".hashCode()));
			ArrayList keywords = new ArrayList();
			keywords.add(new Query("blue widgets"));
			keywords.add(new Query("red widgets"));
			ArrayList domains = new ArrayList();
			DomainValue site = new DomainValue("example.com"); // the site with a path, http://example.com/shop/
			site.AddAlias("www.example.com");
			site.AddPage(new DomainPage("", false, -1));
			site.AddPage(new DomainPage("/shop/", false, -1));
			domains.add(site);
			final Project project = Project.GetInstance("Rivals");
			preferences.grantProjectAccess("Rivals");
			project.Setup("Rivals", engines, new ArrayList(), keywords, new ArrayList(), domains,
				new ArrayList(), new HashMap(), false, false, new ServerEmailAccount(), new Vector(),
				new Hashtable(), null, true, null);
			// The rank check runs in the background; it gets up to 600 × 100 ms = 60 s.
			Application.GetInstance().UpdateCommand("Rivals", null);
			for (int i = 0; i < 600 && Project.isCurrentUpdateRunning(); i++) {
				Thread.sleep(100);
			}

			// the competitors of the stored results, the competitor chosen and added, the question confirmed
			final SuggestCompetition suggest = new SuggestCompetition(project, true);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					suggest.ShowDialog();
				}
			});
			// Waits for the four suggestions of PAGE.
			for (int i = 0; i < 100 && ((List) field(field(suggest, "mModel"), "mData")).size() < 4; i++) {
				Thread.sleep(100);
			}
			// all suggestions chosen, the project's own site among them; the free edition's site limit
			// refuses the third new one (competitor-c)
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					try {
						((JButton) field(suggest, "mSelectAll")).doClick();
					}
					catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			});
			// Queued, not awaited, because adding opens a modal question.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					try {
						((JButton) field(suggest, "mAddToProject")).doClick();
					}
					catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			});
			JOptionPane question = null;
			// Feature refusals from the site limit are closed as they appear while the question is
			// looked for; if none shows within 10 s, confirm is null and the next step throws.
			for (int i = 0; i < 100 && question == null; i++) {
				Thread.sleep(100);
				for (Window w : Window.getWindows()) {
					if (w.isShowing() && w instanceof FeatureNotAvailable) {
						SwingUtilities.invokeAndWait(w::dispose);
					}
					// The question is recognised as a dialog whose first content component is a
					// JOptionPane.
					if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
						question = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
					}
				}
			}
			final JOptionPane confirm = question;
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					// Sets the option pane's value to OK, as a press of OK would.
					confirm.setValue(Integer.valueOf(JOptionPane.OK_OPTION));
				}
			});
			String text = "";
			// Polls every 200 ms, for up to 20 s.
			for (int i = 0; i < 100 && !text.contains("competitor-a"); i++) {
				Thread.sleep(200);
				text = report(project);
			}
			// Each row is engine, keyword, result count 0, URL, position: competitor-a ranks 1 for
			// both keywords, the own page 2, competitor-b 3.
			assertTrue(text.contains(",blue widgets,0,http://www.competitor-a.test/,1,"), text);
			assertTrue(text.contains(",red widgets,0,http://www.competitor-a.test/,1,"), text);
			assertTrue(text.contains(",blue widgets,0,http://example.com/shop/,2,"), text);
			assertTrue(text.contains(",blue widgets,0,http://www.competitor-b.test/,3,"), text);
			assertFalse(text.contains("competitor-c") || project.GetDomains(null).ContainsPrimaryKey("www.competitor-c.test"), text);
			// No -1 or "-" cells, so no "not found" rows were imported.
			assertFalse(text.contains("-1") || text.contains(",-,"), text);
		}
		finally {
			proxy.stop(0);
			preferences.setBoolean("UseProxy", false);
			preferences.removeProxies(preferences.getProxiesSorted());
			preferences.setBoolean(SearchScheduler.NICE_TO_SES_KEY, SearchScheduler.DEFAULT_NICE_TO_SES);
		}
	}

	/**
	 * Looks only in the object's own class, not its superclasses.
	 */
	private static Object field(Object owner, String name) throws Exception
	{
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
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
		// Today's Julian day, the day of the rank check above.
		template.setDateId(new JulianDay().GetJulianDay());
		template.setSelectedColumns(new int[] { 8, 9, 7, 0 }); // engine, keyword (with its result count), URL, position
		project.generateReport(new CurrentRankReportSection(project, template, true));
		// Reads back the written report as UTF-8.
		return new String(Files.readAllBytes(new File(template.getOutputFilePath()).toPath()), StandardCharsets.UTF_8);
	}
}
