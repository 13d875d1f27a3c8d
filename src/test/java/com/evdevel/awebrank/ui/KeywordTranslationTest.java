/*
 * Drives the keyword dialogs on the Swing event thread and checks what they change. Translation
 * and spelling are fetched through a local HTTP server that the preferences name as the only
 * proxy. A cancelled file import and a cancelled activation of an inactive keyword are also
 * checked. Modal dialogs are opened without waiting, and the test thread then polls the open
 * windows and reads private fields by reflection. Each test points the program at its own
 * temporary folder. The proxy preferences are put back in a finally block.
 */
package com.evdevel.awebrank.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evdevel.ApplicationBase2;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.emailclient.ServerEmailAccount;
import com.evdevel.util.ProxySettings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The keyword list's Translate and Spelling, with the pages served by the proxy set in the
 * preferences: the source the registry hands out translates a keyword and finds its spelling.
 */
class KeywordTranslationTest
{
	/**
	 * JUnit gives each test a fresh folder, which serves as the program's data folder.
	 */
	@TempDir
	File dataFolder;

	@Test
	void translateAndSpellingFillTheKeywordRow() throws Exception
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		// SetLogHandler runs only while no main frame exists, so a later test in the same JVM
		// skips it.
		if (UserInterface.getMainFrame() == null) {
			UserInterface.SetLogHandler();
		}
		// Port 0 lets the system choose a free port, which is read back when the proxy entry is
		// saved.
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException
			{
				// As a proxy, the server receives the full target URL, so the handler chooses its
				// page by the URL's text alone.
				String url = exchange.getRequestURI().toString();
				// Only a translate request for the en-to-de pair gets the translation page (%7C is
				// the encoded "|"). Every other request, including the spelling check, gets the
				// page with the suggestion link.
				String page = url.contains("translate") && url.contains("langpair=en%7Cde")
					? "<html><div id=result_box dir=\"ltr\">blaue <b>Widgets</b></div></html>"
					: "<html><p>Did you mean: <a href=\"/search?q=blue+widgets&amp;spell=1\" class=spell><b><i>blue widgets</i></b></a></p></html>";
				byte[] body = page.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
				// A known length sends the body with a fixed Content-Length, and close ends the
				// exchange.
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		proxy.start();
		ApplicationBase2 preferences = Application.GetApplicationStorage();
		try {
			Vector proxies = new Vector();
			// This is the only proxy entry, and it points at the port the server was given.
			proxies.add(new ProxySettings(-1, "127.0.0.1", proxy.getAddress().getPort(), false, "", "", false, true));
			preferences.saveProxies(proxies);
			preferences.setBoolean("UseProxy", true);
			final Project project = Project.GetInstance("Words");
			preferences.grantProjectAccess("Words");
			project.Setup("Words", new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(),
				new ArrayList(), new HashMap(), false, false, new ServerEmailAccount(), new Vector(),
				new Hashtable(), null, true, null);
			// Both dialogs get this list, so its single misspelled keyword is row 0 of each
			// dialog's table.
			final ArrayList queries = new ArrayList();
			queries.add(new Query("blu widgets"));

			JDialog translate = open(new Runnable() {
				public void run() {
					new QueryTranslationDialog(null, queries, project);
				}
			}, QueryTranslationDialog.class);
			// Choosing en and de matches the handler's condition, and the expected text has the
			// bold tags removed.
			assertEquals("blaue Widgets", run(translate, "mTranslate", "en", "de"));

			JDialog spelling = open(new Runnable() {
				public void run() {
					new QueryCorrectionDialog(null, queries, project);
				}
			}, QueryCorrectionDialog.class);
			// Null languages leave the combo boxes untouched.
			assertEquals("blue widgets", run(spelling, "mCheckSpelling", null, null));

			// a settings manager's OK builds the registry again: the source is handed out once
			SearchEngineRegistry.reset();
			// After reset, the registry is built from the stored local and AdWords settings. A
			// count of 1 after the rebuild shows the translation source is not added a second
			// time.
			SearchEngineRegistry.setLocalSettings(Application.GetStorage().getLocalSettings(), Application.GetStorage().getAdwordsSettings());
			SearchEngineRegistry.getInstance();
			assertEquals(1, SearchEngineRegistry.getTranslationSources().size());
		}
		finally {
			// Stopping with no delay and removing every proxy leaves later tests without a proxy.
			proxy.stop(0);
			preferences.setBoolean("UseProxy", false);
			preferences.removeProxies(preferences.getProxiesSorted());
		}
	}

	/** The keyword list's import from a file: a file clicked, then Cancel, adds no keyword. */
	@Test
	void cancelledFileImportAddsNoKeyword() throws Exception
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		if (UserInterface.getMainFrame() == null) {
			UserInterface.SetLogHandler();
		}
		Project project = Project.GetInstance("Import");
		// The editor starts with an empty keyword list, which is the queries field read at the
		// end.
		final EditQueries editor = new EditQueries(project, new ArrayList(), null, null, new HashMap(), true, false);
		editor.createMainPanel();
		final File list = new File(dataFolder, "keywords.txt");
		FileOutputStream out = new FileOutputStream(list);
		out.write(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}); // UTF-8, so no encoding prompt
		out.write("red widgets\n".getBytes(StandardCharsets.UTF_8));
		out.close();

		// importFromFile shows a modal chooser, so any showing JDialog is taken as it.
		JDialog shown = open(new Runnable() {
			public void run() {
				editor.importFromFile();
			}
		}, JDialog.class);
		// A dialog made by JFileChooser holds the chooser as its content pane's first component.
		final JFileChooser chooser = (JFileChooser) shown.getContentPane().getComponent(0);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				chooser.setSelectedFile(list); // the user clicks the file, then presses Cancel
				chooser.cancelSelection();
			}
		});
		// After Cancel nothing signals the end, so a fixed wait gives the event thread time to run
		// any import.
		Thread.sleep(500); // the import would run now
		assertEquals(0, ((ArrayList) field(editor, "queries")).size());
	}

	/** Opens the modal dialog on the event thread and waits until it shows. */
	private static JDialog open(Runnable opener, Class type) throws Exception
	{
		// A modal dialog's constructor blocks until the dialog closes, so it is posted rather than
		// awaited. Polling then checks 100 times at 100 ms, about 10 seconds.
		SwingUtilities.invokeLater(opener);
		for (int i = 0; i < 100; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				// Window.getWindows also returns hidden windows left by earlier tests, so only
				// showing ones count.
				if (w.isShowing() && type.isInstance(w)) {
					return (JDialog) w;
				}
			}
		}
		throw new AssertionError(type + " not shown");
	}

	/**
	 * Chooses the languages (if any), presses the button and returns the result column of the
	 * keyword's row once it is filled; the dialog is then closed.
	 */
	private static String run(final JDialog dialog, final String button, final String from, final String to) throws Exception
	{
		// The languages are set and waited for, so they are in place before the button is clicked.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				if (from != null) {
					((JComboBox) field(dialog, "mKeywordLanguage")).setSelectedItem(from);
					((JComboBox) field(dialog, "mTranslationLanguage")).setSelectedItem(to);
				}
			}
		});
		// The click is posted without waiting, which keeps the test thread free to poll the table.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				((JButton) field(dialog, button)).doClick(); // its progress dialog runs its own loop
			}
		});
		JTable table = (JTable) field(dialog, "mQueriesTable");
		Object value = null;
		// Polling stops at the first non-empty value in row 0, column 2, or after about 10
		// seconds.
		for (int i = 0; i < 100 && (value == null || value.toString().length() == 0); i++) {
			Thread.sleep(100);
			value = table.getModel().getValueAt(0, 2);
		}
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Hiding the modal dialog ends its loop, so the opener posted earlier returns.
				dialog.setVisible(false);
			}
		});
		// Null means nothing arrived in time, and the caller's assertEquals then fails.
		return value == null ? null : value.toString();
	}

	/**
	 * getDeclaredField looks only at the runtime class, not its superclasses. Any failure is
	 * rethrown unchecked, so the helper can be used inside Runnables.
	 */
	private static Object field(Object owner, String name)
	{
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The inactive keywords dialog: a keyword activated, then Cancel, stays inactive. */
	@Test
	void cancelledActivationLeavesKeywordInactive() throws Exception
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		if (UserInterface.getMainFrame() == null) {
			UserInterface.SetLogHandler();
		}
		Query old = new Query("old widgets");
		// The keyword goes in as the editor's only inactive keyword, so it is first in
		// getInactiveQueries.
		old.SetActive(false);
		ArrayList inactive = new ArrayList();
		inactive.add(old);
		final EditQueries editor = new EditQueries(Project.GetInstance("Inactive"), new ArrayList(), inactive, null,
			new HashMap(), true, false);
		final JDialog shown = open(new Runnable() {
			public void run() {
				new EditInactiveQueriesDialog(editor);
			}
		}, EditInactiveQueriesDialog.class);
		// Select, Activate and Cancel run in one event-thread task, in that order.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				((javax.swing.JList) field(shown, "mInactiveQueriesList")).setSelectedIndex(0);
				((JButton) field(shown, "mActivate")).doClick();
				((JButton) field(shown, "mButCancel")).doClick();
			}
		});
		// The check reads the query object itself, so it fails if Activate changed that object
		// before Cancel.
		assertEquals(false, ((Query) editor.getInactiveQueries().iterator().next()).GetActive());
	}
}
