/*
 * Checks how the URL import dialog resolves the links of a fetched page. A local HTTP server, set
 * as the preferred proxy, returns a fixed HTML page whatever URL is asked for. A project and an
 * URL editor are set up, and the dialog is opened on the event thread. The test types the URL,
 * presses the button, and polls the dialog's text area until text appears. The proxy preferences
 * are restored in a finally block.
 */
package com.evdevel.awebrank.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdevel.ApplicationBase2;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.project.Project;
import com.evdevel.emailclient.ServerEmailAccount;
import com.evdevel.util.ProxySettings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The URL list's "import from a page", with the page served by the proxy set in the preferences:
 * the links of a page on a port of its own are found with that port.
 */
class UrlImportDialogTest
{
	/**
	 * Each test gets a new data folder for the program.
	 */
	@TempDir
	File dataFolder;

	@Test
	void linksOfAPageKeepItsPort() throws Exception
	{
		// Requests go through the proxy, which answers every URL, so the made-up host with port
		// 18081 is never looked up.
		String text = importedLinks("Links",
			"<html><body><a href=\"/local.html\">a</a> <a href=\"http://other.test/b.html\">b</a></body></html>",
			"http://www.links.test:18081/links.html");
		// Each link ends with "\n". The root-relative "/local.html" takes the page's host and
		// port, and the absolute link is kept as written.
		assertTrue(text.contains("http://www.links.test:18081/local.html\n"), text);
		assertTrue(text.contains("http://other.test/b.html\n"), text);
	}

	@Test
	void plainRelativeLinkOfAFilePageIsResolvedBesideTheFile() throws Exception
	{
		// "more.html" on the page /dir/links.html resolves to /dir/more.html, beside the file.
		String text = importedLinks("Pages", "<html><body><a href=\"more.html\">m</a></body></html>",
			"http://www.links.test:18081/dir/links.html");
		assertTrue(text.contains("http://www.links.test:18081/dir/more.html\n"), text);
	}

	/** What the dialog imports from the URL, the page (HTML) served by the proxy set in the preferences. */
	private String importedLinks(String projectName, final String page, final String url) throws Exception
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		if (UserInterface.getMainFrame() == null) {
			UserInterface.SetLogHandler();
		}
		// Port 0 lets the system choose a free port, which is read back for the proxy entry.
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException
			{
				// The same page is sent for any request, with no content type set.
				byte[] body = page.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		proxy.start();
		ApplicationBase2 preferences = Application.GetApplicationStorage();
		try {
			Vector proxies = new Vector();
			// This single proxy entry points at the local server's port.
			proxies.add(new ProxySettings(-1, "127.0.0.1", proxy.getAddress().getPort(), false, "", "", false, true));
			preferences.saveProxies(proxies);
			preferences.setBoolean("UseProxy", true);

			Project project = Project.GetInstance(projectName);
			preferences.grantProjectAccess(projectName);
			project.Setup(projectName, new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(),
				new ArrayList(), new HashMap(), false, false, new ServerEmailAccount(), new Vector(),
				new Hashtable(), null, true, null);
			final EditURLs urls = new EditURLs(project, new ArrayList(), null);
			// The dialog's constructor shows it modally, so it is posted rather than awaited.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					new UrlImportDialog(urls);
				}
			});
			JDialog dialog = null;
			for (int i = 0; i < 100 && dialog == null; i++) {
				Thread.sleep(100);
				for (Window w : Window.getWindows()) {
					// The dialog is recognised by holding a JTextArea, not by its class. Polling
					// stops once one is found, after about 10 seconds at most.
					if (w.isShowing() && w instanceof JDialog && find((JDialog) w, JTextArea.class) != null) {
						dialog = (JDialog) w;
					}
				}
			}
			final JDialog shown = dialog;
			// This area shows the imported links, and its text is polled from the test thread.
			final JTextArea found = (JTextArea) find(shown, JTextArea.class);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					((JTextField) find(shown, JTextField.class)).setText(url);
					((JButton) find(shown, JButton.class)).doClick(); // Import (the wait dialog runs its own loop)
				}
			});
			// Polling stops at the first non-empty text or after about 10 seconds.
			for (int i = 0; i < 100 && found.getText().length() == 0; i++) {
				Thread.sleep(100);
			}
			String text = found.getText();
			// Disposing the dialog keeps it from being found by the next test.
			shown.dispose();
			return text;
		}
		finally {
			proxy.stop(0);
			preferences.setBoolean("UseProxy", false);
			preferences.removeProxies(preferences.getProxiesSorted());
		}
	}

	/** The first component of the type, in the order the dialog lays them out. */
	private static Component find(Container parent, Class type)
	{
		// The search is depth-first over nested containers. It returns the first match, or null if
		// there is none.
		for (Component c : parent.getComponents()) {
			if (type.isInstance(c)) {
				return c;
			}
			if (c instanceof Container) {
				Component inner = find((Container) c, type);
				if (inner != null) {
					return inner;
				}
			}
		}
		return null;
	}
}
