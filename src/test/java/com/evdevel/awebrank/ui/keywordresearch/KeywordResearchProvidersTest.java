/*
 * Runs the keyword research tool's providers for a project with two prioritised keywords, against
 * an HttpServer on the loopback address that serves as the HTTP proxy. The server's handler sends
 * Wordtracker calls to answerWordtracker and treats every other request as a Yahoo search. Latches
 * let each test hold a reply and choose the order in which replies arrive. The tests reach the
 * providers' private fields and buttons through the reflection helpers shared from
 * KeywordToolsTest, and touch Swing only inside invokeAndWait or invokeLater. stopProxy releases
 * every latch so handler threads that are still waiting can finish before the server stops.
 */
package com.evdevel.awebrank.ui.keywordresearch;

import static com.evdevel.awebrank.ui.KeywordToolsTest.declared;
import static com.evdevel.awebrank.ui.KeywordToolsTest.field;
import static com.evdevel.awebrank.ui.KeywordToolsTest.openResearchTool;
import static com.evdevel.awebrank.ui.KeywordToolsTest.reply;
import static com.evdevel.awebrank.ui.KeywordToolsTest.stopUsingProxy;
import static com.evdevel.awebrank.ui.KeywordToolsTest.useProxy;
import static com.evdevel.awebrank.ui.SEListManagerTest.setup;
import static com.evdevel.awebrank.ui.SEListManagerTest.startProgram;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdevel.GroupThread;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.util.keyword.SuggestionData;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The API research tool's providers on a project with two keywords: the AdWords priority update,
 * the AdWords suggestion table's header sorting, a Yahoo or Wordtracker search started after a
 * cancelled one, a Wordtracker priority lookup while the table is sorted, and a SEMrush search of
 * a secure URL. The replies are served by a proxy on this machine: Yahoo's through the program's
 * proxy setting, Wordtracker's through Java's.
 */
class KeywordResearchProvidersTest
{
	@TempDir
	File dataFolder;

	/** The content type of the replies. */
	private static final String TEXT_XML = "text/xml; charset=UTF-8";

	/**
	 * Created and started for each test in startProgramWithProject and stopped in stopProxy.
	 */
	private HttpServer proxy;
	private Project project;

	/** The replies to the searches for "old" and "new" wait for these; the test counts them down. */
	private final CountDownLatch answerOld = new CountDownLatch(1);
	private final CountDownLatch answerNew = new CountDownLatch(1);
	/**
	 * Counted down by the handler once the search for "old" reaches the server, so the test knows
	 * that request is in flight before it cancels.
	 */
	private final CountDownLatch oldAsked = new CountDownLatch(1);
	private final CountDownLatch newAsked = new CountDownLatch(1);
	/** Wordtracker's popularity reply for "rank tracker" waits for this. */
	private final CountDownLatch answerTracker = new CountDownLatch(1);
	/**
	 * Counted down when a Wordtracker call for "rank tracker" arrives, before its reply is held.
	 */
	private final CountDownLatch trackerAsked = new CountDownLatch(1);

	@BeforeEach
	void startProgramWithProject() throws Exception
	{
		startProgram(dataFolder);
		// Port 0 lets the system pick a free port, which useProxy and useJavaProxy then read back
		// from getAddress().
		proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.setExecutor(Executors.newCachedThreadPool()); // a slow reply holds no other
		proxy.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException
			{
				// A request sent through a proxy carries the full URL, so Wordtracker's host name
				// shows up in the request URI.
				if (exchange.getRequestURI().toString().contains("wordtracker")) {
					answerWordtracker(exchange);
					return;
				}
				// Any query string without "query=old" counts as the search for "new".
				String word = exchange.getRequestURI().getQuery().contains("query=old") ? "old" : "new";
				awaitAnswer(word);
				// Two results for the word, e.g. "new widgets" then "new gadgets", which the Yahoo
				// test reads back in that order.
				reply(exchange, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ResultSet><Result>" + word
					+ " widgets</Result><Result>" + word + " gadgets</Result></ResultSet>", TEXT_XML);
			}
		});
		proxy.start();
		useProxy(proxy);
		Application.GetApplicationStorage().setString("UseYahooApiKey", "key");

		ArrayList keywords = new ArrayList();
		// Priorities 7 and 4 are the stored values; the priority test expects "rank tracker" to
		// keep its 7.
		Query tracker = new Query("rank tracker");
		tracker.SetPriority(7);
		keywords.add(tracker);
		Query widgets = new Query("blue widgets");
		widgets.SetPriority(4);
		keywords.add(widgets);
		project = setup("Research", new ArrayList(), tracker, widgets);
	}

	@AfterEach
	void stopProxy()
	{
		// Releasing every latch lets handler threads still blocked in await reply at once instead
		// of after their 2-second timeout.
		answerOld.countDown();
		answerNew.countDown();
		answerTracker.countDown();
		// useJavaProxy sets these JVM-wide, so they are cleared to keep later tests in the same
		// JVM off a stopped server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		stopUsingProxy(proxy);
	}

	/** Holds the reply to the search for the word until the test lets it go. */
	private void awaitAnswer(String word)
	{
		(word.equals("old") ? oldAsked : newAsked).countDown();
		// The wait has a 2-second limit, so a reply the test never releases still goes out after 2
		// seconds; an interrupt is ignored and the reply is sent anyway.
		try {
			(word.equals("old") ? answerOld : answerNew).await(2, TimeUnit.SECONDS);
		}
		catch (InterruptedException e) {
		}
	}

	/**
	 * Answers Wordtracker's calls: the phrase popularity is 50 for "rank tracker" (after the test's
	 * go) and 60 for any other phrase; the suggestions for "old" and "new" are "old widgets" and
	 * "new widgets".
	 */
	private void answerWordtracker(HttpExchange exchange) throws IOException
	{
		// The body is the XML-RPC call, so the phrase and the method name are found by plain text
		// search in it.
		String call = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
		String name = "phrase";
		int value = 60;
		// The phrase appears with "+" in place of the space, as in the body's encoding.
		if (call.contains("rank+tracker")) {
			value = 50;
			trackerAsked.countDown();
			try {
				answerTracker.await(2, TimeUnit.SECONDS);
			}
			catch (InterruptedException e) {
			}
		}
		else if (call.contains("get_lateral_keyphrases")) {
			// ">old<" matches the word as an element value in the call's XML.
			String word = call.contains(">old<") ? "old" : "new";
			awaitAnswer(word);
			name = word + "+widgets";
			value = 10;
		}
		// The reply is a struct with one member, e.g. "new+widgets" mapped to 10, or "phrase"
		// mapped to 60 for an unmatched popularity call.
		reply(exchange, "<?xml version=\"1.0\"?><methodResponse><params><param><value><struct><member><name>" + name
			+ "</name><value><int>" + value + "</int></value></member></struct></value></param></params></methodResponse>", TEXT_XML);
	}

	/** The Wordtracker client connects through the Java proxy setting. */
	private void useJavaProxy()
	{
		// Unlike useProxy, these Java-wide settings reach the Wordtracker client; stopProxy clears
		// them.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Stops at end of stream (-1) and also on a zero-length read.
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	/** Opens the research tool on the provider and returns the provider. */
	private Object openProvider(final int providerIdx) throws Exception
	{
		// The Runnable runs on the event thread, so a one-element array carries the provider back;
		// invokeAndWait returns only after run has finished.
		final Object[] provider = new Object[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					provider[0] = openResearchTool(project, providerIdx);
				}
				catch (Exception e) {
					// Wrapped so the failure reaches invokeAndWait, which rethrows it and fails
					// the test.
					throw new RuntimeException(e);
				}
			}
		});
		return provider[0];
	}

	@Test
	void priorityUpdateKeepsThePriorityOfRowsWithoutANewOne() throws Exception
	{
		final Object provider = openProvider(KeywordAPIResearchTool.kGoogleAdwordsPriorityProviderIdx);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					// "blue widgets" gets a new priority, "rank tracker" stays at "n.a"; both are checked.
					Vector rows = (Vector) field(field(provider, "tableModel"), "mData");
					// Only the "blue widgets" row gets a new priority; the "rank tracker" row is
					// left with none.
					for (Iterator it = rows.iterator(); it.hasNext();) {
						Object row = it.next();
						if (((Query) field(row, "query")).GetName().equals("blue widgets")) {
							setField(row, "newPriority", 9);
						}
					}
					((JButton) field(provider, "updatePriorityButton")).doClick();
				}
				catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		// The update is written out asynchronously, so the stored value is polled for up to 100 ×
		// 100 ms before asserting.
		for (int i = 0; i < 100 && storedPriority("blue widgets") != 9; i++) {
			Thread.sleep(100);
		}
		assertEquals(9, storedPriority("blue widgets"));
		assertEquals(7, storedPriority("rank tracker"), "a row without a new priority keeps its own");
	}

	private int storedPriority(String keyword)
	{
		// Reads the project's storage rather than the table rows, so the assertions check what was
		// saved.
		return project.GetStorage().getQueries(null).GetQuery(keyword).GetPriority();
	}

	@Test
	void suggestionHeadersSortByTheirOwnColumn() throws Exception
	{
		final Object provider = openProvider(KeywordAPIResearchTool.kGoogleAdwordsSuggestionProviderIdx);
		final List<String> byPriority = new ArrayList<String>();
		final List<String> byCpc = new ArrayList<String>();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					// Same competition and volume; "cheap" has the higher priority, "dear" the higher CPC.
					Class rowClass = Class.forName(provider.getClass().getName() + "$SuggestionRow");
					// SuggestionRow is an inner class, so its constructor takes the enclosing
					// provider first.
					Constructor make = rowClass.getDeclaredConstructor(provider.getClass(), SuggestionData.class);
					make.setAccessible(true);
					Object dear = make.newInstance(provider, new SuggestionData("dear", 5, 100, 3.0));
					setField(dear, "priority", 1);
					Object cheap = make.newInstance(provider, new SuggestionData("cheap", 5, 100, 1.0));
					setField(cheap, "priority", 8);
					// The rows are added straight to the model's data vector, bypassing the
					// provider's own search.
					Vector rows = (Vector) field(field(provider, "priorityModel"), "mData");
					rows.add(dear);
					rows.add(cheap);
					JTable table = (JTable) field(provider, "resultTable");
					// The header click sorts the view; getValueAt reads in view order, so rows 0
					// and 1 give the sorted order of column 1.
					clickHeader(table, 5); // priority
					byPriority.add((String) table.getValueAt(0, 1));
					byPriority.add((String) table.getValueAt(1, 1));
					clickHeader(table, 4); // CPC
					byCpc.add((String) table.getValueAt(0, 1));
					byCpc.add((String) table.getValueAt(1, 1));
				}
				catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		// "cheap" has priority 8 against "dear"'s 1, so it comes first when sorted highest first.
		assertEquals("[cheap, dear]", byPriority.toString(), "sorted by priority, highest first");
		assertEquals("[dear, cheap]", byCpc.toString(), "sorted by CPC, highest first");
	}

	private static void clickHeader(JTable table, int column)
	{
		JTableHeader header = table.getTableHeader();
		// Clicking the centre of the header cell makes the header resolve the click to that
		// column.
		Rectangle cell = header.getHeaderRect(column);
		header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
			cell.x + cell.width / 2, cell.y + cell.height / 2, 1, false, MouseEvent.BUTTON1));
	}

	@Test
	void yahooSearchAfterACancelledOneShowsItsOwnResults() throws Exception
	{
		Object provider = openProvider(KeywordAPIResearchTool.kYahooSuggestionProviderIdx);
		JTable suggestions = (JTable) field(provider, "suggestionTable");
		searchAfterACancelledOne(provider, "getSuggestButton", "YahooSuggestionProvider", suggestions);
		// Only the "new" search's results should be shown, "new widgets" then "new gadgets", with
		// nothing from the cancelled "old" search.
		assertEquals("[new widgets, new gadgets]", "[" + suggestions.getValueAt(0, 0) + ", " + suggestions.getValueAt(1, 0) + "]");
	}

	@Test
	void wordtrackerFetchAfterACancelledOneShowsItsOwnSuggestions() throws Exception
	{
		useJavaProxy();
		Object provider = openProvider(KeywordAPIResearchTool.kWordtrackerSuggestionProviderIdx);
		JTable suggestions = (JTable) field(provider, "resultsTable");
		searchAfterACancelledOne(provider, "getSuggestionsButton", "WordtrackerSuggestionProvider", suggestions);
		// The Wordtracker reply for "new" has one member, so a single row means the late "old"
		// reply added nothing.
		assertEquals(1, suggestions.getRowCount());
	}

	/**
	 * Searches "old", cancels it, searches "new"; the reply to "old" comes in after the new search
	 * has started and before the reply to "new". Waits until the first row shows "new widgets".
	 */
	private void searchAfterACancelledOne(final Object provider, String button, String providerClass, JTable suggestions)
		throws Exception
	{
		// A snapshot of the live threads, so the one started by the "old" search can be told apart
		// afterwards.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		search(provider, button, "old");
		assertTrue(oldAsked.await(5, TimeUnit.SECONDS), "old search sent");
		Thread oldSearch = null;
		// The search thread is a GroupThread created since the snapshot whose stack passes through
		// the provider's class.
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			if (t.getKey() instanceof GroupThread && !before.contains(t.getKey())
				&& Arrays.toString(t.getValue()).contains(providerClass)) {
				oldSearch = t.getKey();
			}
		}
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					((JButton) field(field(provider, "progressPanel"), "mCancel")).doClick();
				}
				catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		search(provider, button, "new");
		assertTrue(newAsked.await(5, TimeUnit.SECONDS), "new search sent");
		// The "old" reply is released only after the "new" request has arrived, so it lands while
		// the new search is running.
		answerOld.countDown();
		// Waits up to 2 seconds for the old search thread to handle its late reply and end.
		oldSearch.join(2000);
		// An empty task flushes any UI updates the old thread queued, so stale rows would already
		// be on screen before "new" is answered.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		answerNew.countDown();
		// Polls for up to 50 × 100 ms until the first row shows the new search's result.
		for (int i = 0; i < 50 && !"new widgets".equals(firstSuggestion(suggestions)); i++) {
			Thread.sleep(100);
		}
		assertEquals("new widgets", firstSuggestion(suggestions));
	}

	@Test
	void semrushUrlSearchKeepsASecureUrl() throws Exception
	{
		final Object provider = openProvider(KeywordAPIResearchTool.kSEMRushKeywordsIdx);
		final JTextField query = (JTextField) field(provider, "queryField");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					// The private apiKey is set directly, so the search does not stop for a
					// missing key.
					declared(provider, "apiKey").set(provider, "key");
					((javax.swing.JComboBox) field(provider, "modeCombo")).setSelectedItem(2); // URL
					query.setText("https://www.example.com/page");
				}
				catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		// Clicked later, so an "invalid URL" message cannot hold the test; the field is what the search sends.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					((JButton) field(provider, "suggestButton")).doClick();
				}
				catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		// Events run in queue order, so this read comes after the click handler has run, or while
		// a modal message it opened is pumping events.
		final String[] sent = new String[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				sent[0] = query.getText();
			}
		});
		assertEquals("https://www.example.com/page", sent[0], "no second scheme put in front");
	}

	@Test
	void wordtrackerLookupGoesOnWhenTheTableIsSortedMeanwhile() throws Exception
	{
		useJavaProxy();
		final Object provider = openProvider(KeywordAPIResearchTool.kWordtrackerPriorityProviderIdx);
		final JTable table = (JTable) field(provider, "resultsTable");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					((JButton) field(provider, "suggestButton")).doClick();
				}
				catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		// The "rank tracker" lookup is now held at the server, so the sort below happens
		// mid-lookup.
		assertTrue(trackerAsked.await(5, TimeUnit.SECONDS), "first popularity asked");
		// While the first row's popularity is on its way, the user sorts by the query column.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				clickHeader(table, 1);
			}
		});
		// Released after the sort, so the remaining replies have to land in rows whose view order
		// has changed.
		answerTracker.countDown();
		// "blue widgets" gets 60 as any other phrase and "rank tracker" gets 50; sorted by query,
		// "blue" comes before "rank".
		for (int i = 0; i < 50 && !"[blue widgets 60, rank tracker 50]".equals(rows(table)); i++) {
			Thread.sleep(100);
		}
		assertEquals("[blue widgets 60, rank tracker 50]", rows(table), "every row looked up, sorted by query");
	}

	/**
	 * Reads the query and value columns of the first two view rows on the event thread.
	 */
	private static String rows(final JTable table) throws Exception
	{
		final String[] text = new String[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				text[0] = "[" + table.getValueAt(0, 1) + " " + table.getValueAt(0, 2) + ", "
					+ table.getValueAt(1, 1) + " " + table.getValueAt(1, 2) + "]";
			}
		});
		return text[0];
	}

	private static String firstSuggestion(final JTable suggestions) throws Exception
	{
		final String[] first = new String[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Null while the table is empty, so the polling callers keep waiting.
				first[0] = suggestions.getRowCount() == 0 ? null : (String) suggestions.getValueAt(0, 0);
			}
		});
		return first[0];
	}

	/**
	 * Sets the query and clicks the button in a single event-thread turn, so the click sends this
	 * query.
	 */
	private static void search(final Object provider, final String button, final String query) throws Exception
	{
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					((JTextField) field(provider, "queryField")).setText(query);
					((JButton) field(provider, button)).doClick();
				}
				catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	/**
	 * Uses setInt, so the named field has to be an int.
	 */
	private static void setField(Object owner, String name, int value) throws Exception
	{
		declared(owner, name).setInt(owner, value);
	}
}
