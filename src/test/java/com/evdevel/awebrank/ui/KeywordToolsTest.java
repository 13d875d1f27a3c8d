package com.evdevel.awebrank.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdevel.ApplicationBase2;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.QueryResultSet;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.keywordresearch.KeywordAPIResearchTool;
import com.evdevel.util.ProxySettings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The keyword tools behind their edition checks, on a project with one keyword, with every page
 * served by the proxy set in the preferences: the keyword tool extracts the keywords of a page
 * and adds them, the API research tool gets suggestions from Google Suggest and Yahoo and adds
 * the chosen ones; the project's keywords then hold them.
 */
public class KeywordToolsTest
{
	/** What the proxy answers for each host (a Wordpot page, a Google Suggest reply, Yahoo's XML). */
	private static final String WORDPOT = "<html><body><table>"
		+ "<tr><td><a class=\"table_links\" href=\"/a\">blue widgets</a></td><td><span id=\"Total_Search\">120</span></td></tr>"
		+ "<tr><td><a class=\"table_links\" href=\"/b\">rank tracker</a></td><td><span id=\"Total_Search\">80</span></td></tr>"
		+ "</table></body></html>";
	private static final String GOOGLE = "window.google.ac.h([\"red\",[[\"red widgets\",\"\",\"0\"],[\"rank tracker\",\"\",\"1\"]]])";
	private static final String YAHOO = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
		+ "<ResultSet><Result>green widgets</Result><Result>green gadgets</Result></ResultSet>";

	@TempDir
	File dataFolder;

	private HttpServer proxy;
	private Project project;

	@BeforeEach
	void startProgramWithProject() throws Exception
	{
		SEListManagerTest.startProgram(dataFolder);
		proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException
			{
				String url = exchange.getRequestURI().toString();
				String page = url.contains("google") ? GOOGLE : url.contains("yahoo") ? YAHOO : WORDPOT;
				try {
					Thread.sleep(100); // a proxy takes its time to answer
				}
				catch (InterruptedException e) {
				}
				reply(exchange, page, "text/html; charset=UTF-8");
			}
		});
		proxy.start();
		useProxy(proxy);
		Application.GetApplicationStorage().setBoolean("sekeyshowupdatedialog", true); // no engine update after adding

		project = SEListManagerTest.setup("Tools", new ArrayList(), new Query("rank tracker"));
	}

	@AfterEach
	void stopProxy()
	{
		stopUsingProxy(proxy);
		Application.GetApplicationStorage().setBoolean("sekeyshowupdatedialog", false);
	}

	/** The proxy, on this machine, set in the preferences and used. */
	public static void useProxy(HttpServer proxy)
	{
		ApplicationBase2 preferences = Application.GetApplicationStorage();
		Vector proxies = new Vector();
		proxies.add(new ProxySettings(-1, "127.0.0.1", proxy.getAddress().getPort(), false, "", "", false, true));
		preferences.saveProxies(proxies);
		preferences.setBoolean("UseProxy", true);
	}

	/** Stops the proxy; the application settings outlive the test: no proxy used or set. */
	public static void stopUsingProxy(HttpServer proxy)
	{
		proxy.stop(0);
		ApplicationBase2 preferences = Application.GetApplicationStorage();
		preferences.setBoolean("UseProxy", false);
		preferences.removeProxies(preferences.getProxiesSorted());
	}

	/** The proxy's answer: the page, of the content type. */
	public static void reply(HttpExchange exchange, String page, String contentType) throws IOException
	{
		byte[] body = page.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	@Test
	void keywordToolAddsTheCollectedKeywords() throws Exception
	{
		Application.GetApplicationStorage().setString("Keyword.Source", "Wordpot");
		final KeywordSuggestTool[] tool = new KeywordSuggestTool[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				tool[0] = new KeywordSuggestTool();
				tool[0].setProject(project);
				tool[0].startSession();
			}
		});
		for (int i = 0; i < 100 && !tool[0].extractButton.isEnabled(); i++) {
			Thread.sleep(100);
		}
		tool[0].extractFromPage(false);
		for (int i = 0; i < 100 && (tool[0].suggestModel.mKeywords == null || tool[0].suggestModel.mKeywords.size() < 2); i++) {
			Thread.sleep(100);
		}
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				((javax.swing.Action) tool[0].selectAllAction).actionPerformed(null);
				tool[0].new AddKeywordsAction().actionPerformed(null);
			}
		});
		assertKeywords("blue widgets");
	}

	@Test
	void apiResearchToolAddsGoogleSuggestAndYahooSuggestions() throws Exception
	{
		Application.GetApplicationStorage().setString("UseYahooApiKey", "key");
		addSuggestions(KeywordAPIResearchTool.kGoogleSuggestKeywordsProviderIdx, "red", "getSuggestionsButton", "addSelectedSuggestions");
		assertKeywords("red widgets");
		addSuggestions(KeywordAPIResearchTool.kYahooSuggestionProviderIdx, "green", "getSuggestButton", "addToSelected");
		assertKeywords("green widgets", "green gadgets");
	}

	/** Searches the query with the tool's provider, chooses every suggestion and adds them. */
	private void addSuggestions(final int providerIdx, final String query, final String searchButton,
		final String choose) throws Exception
	{
		final Object[] provider = new Object[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					provider[0] = openResearchTool(project, providerIdx);
					((JTextField) field(provider[0], "queryField")).setText(query);
					((JButton) field(provider[0], searchButton)).doClick();
				}
				catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		final JTable suggestions = (JTable) field(provider[0], "suggestionTable");
		for (int i = 0; i < 100 && suggestions.getRowCount() < 2; i++) {
			Thread.sleep(100);
		}
		assertEquals(2, suggestions.getRowCount(), "suggestions shown");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					suggestions.selectAll();
					Method add = provider[0].getClass().getDeclaredMethod(choose);
					add.setAccessible(true);
					add.invoke(provider[0]);
					((JButton) field(provider[0], "addButton")).doClick();
				}
				catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	/** Opens the API research tool on the project with the provider chosen; on the event thread. Returns the provider. */
	public static Object openResearchTool(Project project, int providerIdx) throws Exception
	{
		KeywordAPIResearchTool tool = new KeywordAPIResearchTool(project);
		tool.SelectAPITool(providerIdx);
		return field(tool, "mCurrentProvider");
	}

	/** The value of the owner's field of the name, declared in its class or a superclass. */
	public static Object field(Object owner, String name) throws Exception
	{
		return declared(owner, name).get(owner);
	}

	/** The owner's field of the name, declared in its class or a superclass, made accessible. */
	public static Field declared(Object owner, String name) throws Exception
	{
		for (Class c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			}
			catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** The project's keywords: the first one and each added one. */
	private void assertKeywords(String... added) throws Exception
	{
		QueryResultSet queries = null;
		for (int i = 0; i < 100; i++) {
			queries = project.GetStorage().getQueries(null);
			if (queries.ContainsReversedKey(added[added.length - 1])) {
				break;
			}
			Thread.sleep(100);
		}
		assertTrue(queries.ContainsReversedKey("rank tracker"));
		for (int i = 0; i < added.length; i++) {
			assertTrue(queries.ContainsReversedKey(added[i]), added[i]);
		}
	}
}
