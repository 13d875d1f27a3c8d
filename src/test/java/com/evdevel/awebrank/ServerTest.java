package com.evdevel.awebrank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationBase2;
import com.evdevel.StatefulTask;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.crawl.SearchScheduler;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.prefs.ApplicationOption;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.currentrank.CurrentRankReportSection;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awrserver.server.ServerConfig;
import com.evdevel.db.LocalDatabase;
import com.evdevel.db.RemoteDatabase;
import com.evdevel.emailclient.ServerEmailAccount;
import com.evdevel.util.JulianDay;
import com.evdevel.util.ProxySettings;
import com.evdevel.util.ServerAccessData;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the server the way its start command does (Server.main in its own process, unlicensed:
 * no licence id is stored, so the licence check finds none) on a free local port, and logs in and
 * lists the projects of its data folder through the client side the desktop program uses
 * (SetApplicationServer, RemoteDatabase); backs a project up there; and switches the desktop
 * program, with a local project open, over to the server as the preferences' OK does; then makes
 * projects there, loads one as far as the server's registration check, and checks its ranks.
 */
class ServerTest
{
	@TempDir
	File home;

	private Process server;

	@AfterEach
	void stopServer() throws InterruptedException
	{
		if (server != null) {
			server.destroy();
			server.waitFor();
		}
		// SetApplicationServer made the data folder remote (and saved that): local again for
		// the tests that run after this one in the same program
		LocalDatabase.enable();
		AbstractApplication.getPreferences().putBoolean(AbstractApplication.DataFolderIsLocalKey, true);
	}

	@Test
	@Timeout(value = 180, threadMode = Timeout.ThreadMode.SEPARATE_THREAD) // a wait for a file lock fails the test
	void clientLogsInAndListsProjects() throws Exception
	{
		File dataFolder = new File(home, "server data");
		int port = freePort();
		// two project folders in its data folder, one of them with its database
		File projects = new File(dataFolder, "data");
		new File(projects, "Draft").mkdirs();
		new File(projects, "Demo").mkdirs();
		new FileOutputStream(new File(projects, "Demo" + File.separator + "project.db")).close();
		String host = startServer(dataFolder, port);
		assertFalse(new File("/tmp/.awrdatafolder.txt").exists());

		// it listens on the address of HOST in its server.xml (this machine's address, which the
		// server writes there), and on no other
		String other = host.equals("127.0.0.2") ? "127.0.0.3" : "127.0.0.2";
		assertThrows(ConnectException.class, () -> new Socket(other, port).close());

		// the desktop program, with a project of its own data folder open, pointed at the server
		Application.SetupTestsConfiguration(new File(home, "client").getPath());
		UserInterface.SetLogHandler(); // its main window, as Application.run() makes it
		ArrayList keywords = new ArrayList();
		keywords.add(new Query("rank tracker"));
		DomainValue site = new DomainValue("http://example.com");
		site.AddPage(new DomainPage("", false, -1));
		ArrayList sites = new ArrayList();
		sites.add(site);
		ArrayList engines = new ArrayList();
		engines.add(SearchEngineRegistry.getInstance().getSubEngineIds().iterator().next());
		Application.SetNewProject(engines, new ArrayList(), keywords, new ArrayList(), sites, new ArrayList(), "Local",
			new HashMap(), false, new ServerEmailAccount(), new Vector(), new Hashtable(), null, null);
		assertEquals("Local", Application.GetProject().getProjectName());
		// its first check, started after it is made, ends before the program is pointed at the server
		for (long end = System.currentTimeMillis() + 60000; Project.isCurrentUpdateRunning() && System.currentTimeMillis() < end;)
			Thread.sleep(200);
		AbstractApplication.SetApplicationServer(host, port);

		RemoteDatabase remote = (RemoteDatabase) RemoteDatabase.getInstance();
		// a wrong password is refused
		assertNull(remote.getAccessData("Administrator", AbstractApplication.getStringMD5("wrong")));

		// the administrator of a new server has an empty password
		remote = (RemoteDatabase) RemoteDatabase.getInstance();
		ServerAccessData access = remote.getAccessData("Administrator", AbstractApplication.getStringMD5(""));
		assertNotNull(access);
		assertNull(access.GetErrorMessage());
		assertEquals("Administrator", access.GetUserProfile().GetUserName());
		// no licence is stored on this server
		assertEquals("", access.GetServerLicense());

		// every project folder, and those that hold a project database
		ArrayList all = remote.listAllProjects(true);
		assertNotNull(all);
		assertEquals(2, all.size(), all.toString());
		assertTrue(all.contains("Demo") && all.contains("Draft"), all.toString());
		ArrayList ready = remote.listAllProjects(false);
		assertEquals(1, ready.size(), ready.toString());
		assertEquals("Demo", ready.get(0));

		// a backup of a project is kept in the server's backup folder; one of a project folder that
		// does not exist fails and leaves nothing there
		assertTrue(remote.addProject("Demo", null, null, null));
		assertFalse(remote.addProject("Missing", null, null, null));
		String[] backups = new File(dataFolder, "backup").list();
		assertEquals(1, backups.length, Arrays.toString(backups));
		assertTrue(backups[0].startsWith("Demo-"), backups[0]);

		// what the preferences' OK runs after the server is set (Application.SetNewProjectLocation,
		// whose loading of the server's project then asks for the server's licence: this server has
		// none): the remote storage opens, which sets the global remote flag, and the local
		// project's month database is closed, then the server's last project is chosen
		Method remoteAccess = AbstractApplication.class.getDeclaredMethod("setRemoteDatabaseAccess", boolean.class);
		remoteAccess.setAccessible(true);
		remoteAccess.invoke(null, Boolean.TRUE);
		// (without the window the program signs in as the administrator, unless a last user name
		// without a stored password asks for the login window)
		Preferences.userNodeForPackage(AdvancedWebRanking.class).remove("LastUserName");
		AwebrankApplication.getInstance(Application.GetApplicationFolder());
		assertTrue(StatefulTask.getStateFlag());
		Application.GetProject().GetMonthStorage().closeMonth();
		assertEquals("Demo", Application.GetApplicationStorage().getLastSelectedProject());

		// the client's data folder is the server's shared data folder; the engines are asked through
		// the program's proxy setting: a server here whose results page shows the site second
		Method folder = AbstractApplication.class.getDeclaredMethod("SetApplicationFolderPath", String.class);
		folder.setAccessible(true);
		folder.invoke(null, dataFolder.getPath());
		final boolean[] siteFirst = { false }; // the site second, first for the check after the switch below
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException
			{
				String other = "<a class=\"find\" href=\"http://www.other.example.org/\">Other</a>\n";
				String site = "<a class=\"find\" href=\"http://example.com/shop/\">Example</a>\n";
				byte[] body = ("<html><body><!--sMSL-->\n" + (siteFirst[0] ? site + other : other + site) + "<!--eMSL--></body></html>").getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		proxy.start();
		Vector proxies = new Vector();
		proxies.add(new ProxySettings(-1, "127.0.0.1", proxy.getAddress().getPort(), false, "", "", false, true));
		ApplicationBase2 preferences = Application.GetApplicationStorage();
		preferences.saveProxies(proxies);
		preferences.setBoolean("UseProxy", true);
		preferences.setBoolean(SearchScheduler.NICE_TO_SES_KEY, false);

		// two projects made on the server, one after the other, then the first loaded again as
		// Project.Load runs it before the server's registration check: the server reports no failure
		File serverLog = new File(dataFolder, "server0.log");
		int logged = (int) serverLog.length();
		ApplicationOption.SetUpdateNewPrjAfterCreateIt(false);
		engines.set(0, Integer.valueOf("AOL".hashCode()));
		keywords.set(0, new Query("blue widgets"));
		for (String name : new String[] { "Alpha", "Gamma" }) {
			Application.GetApplicationStorage().grantProjectAccess(name);
			Application.SetNewProject(engines, new ArrayList(), keywords, new ArrayList(), sites, new ArrayList(), name,
				new HashMap(), false, new ServerEmailAccount(), new Vector(), new Hashtable(), null, null);
		}
		// a project folder the server's application database does not list yet ("Copy", made in the
		// data folder directly): loading a project, as the switch does, registers it, and the project box lists it
		new File(projects, "Copy").mkdirs();
		new FileOutputStream(new File(projects, "Copy" + File.separator + "project.db")).close();
		Project project = Application.GetProject();
		load(project, "Alpha");
		java.lang.reflect.Field box = UserInterface.class.getDeclaredField("comboBox");
		box.setAccessible(true);
		javax.swing.JComboBox shown = (javax.swing.JComboBox) box.get(UserInterface.getInstance());
		ArrayList listed = new ArrayList();
		for (int i = 0; i < shown.getItemCount(); i++)
			listed.add(shown.getItemAt(i));
		assertEquals("[Alpha, Copy, Demo, Gamma]", listed.toString());
		byte[] written = Files.readAllBytes(serverLog.toPath());
		String log = new String(written, logged, written.length - logged, "UTF-8");
		assertFalse(log.contains("Failed"), log);

		// behind the check, a rank check of the project: its month database is made on the server,
		// and the project read from there shows the site's position
		assertTrue(project.StartGathering(0));
		for (long end = System.currentTimeMillis() + 60000; Project.isCurrentUpdateRunning() && System.currentTimeMillis() < end;)
			Thread.sleep(200);
		String files = Arrays.toString(new File(projects, "Alpha").list());
		assertTrue(files.matches(".*[\\[ ]\\d+\\.db[,\\]].*"), files); // the month database (<day>.db)
		Method load = Project.class.getDeclaredMethod("loadProjectData", boolean.class, boolean.class);
		load.setAccessible(true);
		load.invoke(project, Boolean.FALSE, Boolean.FALSE);
		ReportTemplate template = new ReportTemplate();
		template.load(preferences.getStorage(), project.GetProjectStorage().getDatabase(), "Alpha", project.GetID());
		template.setUseProjectReportsPath(false);
		template.setSaveTempletized(false);
		template.setPath(new File(home, "reports").getPath());
		template.setAllSes(true);
		template.setAllQueries(true);
		template.setAllUrls(true);
		template.setType(0);
		template.setExtension(3); // CSV
		template.setDateId(new JulianDay().GetJulianDay());
		template.setSelectedColumns(new int[] { 9, 7, 0 }); // keyword, URL, position
		project.generateReport(new CurrentRankReportSection(project, template, true));
		String text = new String(Files.readAllBytes(new File(template.getOutputFilePath()).toPath()), "UTF-8");
		assertTrue(text.contains("blue widgets,0,http://example.com/shop/,2,"), text);

		// Remote database switched off and on again in one run, as the preferences' OK does
		// (SetApplicationFolder or SetApplicationServer, then SetNewProjectLocation's storage switch;
		// the new login is a new server session): loading Alpha again opens it there, and a check
		// of today's ranks again (5, what the up-to-date question's yes runs) stores the new position
		Application.SetApplicationFolder(new File(home, "client").getPath(), true);
		remoteAccess.invoke(null, Boolean.FALSE);
		AwebrankApplication.getInstance(Application.GetApplicationFolder());
		AbstractApplication.SetApplicationServer(host, port);
		remoteAccess.invoke(null, Boolean.TRUE);
		AwebrankApplication.getInstance(Application.GetApplicationFolder());
		folder.invoke(null, dataFolder.getPath());
		logged = (int) serverLog.length();
		siteFirst[0] = true;
		load(project, "Alpha");
		assertTrue(project.StartGathering(5));
		for (long end = System.currentTimeMillis() + 60000; Project.isCurrentUpdateRunning() && System.currentTimeMillis() < end;)
			Thread.sleep(200);
		proxy.stop(0);
		written = Files.readAllBytes(serverLog.toPath());
		log = new String(written, logged, written.length - logged, "UTF-8");
		assertTrue(log.contains("Opened project 'Alpha'") && !log.contains("Failed"), log);
		load.invoke(project, Boolean.FALSE, Boolean.FALSE);
		project.generateReport(new CurrentRankReportSection(project, template, true));
		text = new String(Files.readAllBytes(new File(template.getOutputFilePath()).toPath()), "UTF-8");
		assertTrue(text.contains("blue widgets,0,http://example.com/shop/,1,"), text);
		remote.close();
	}

	/**
	 * A server whose rules shut out the network below its own address (for 127.0.0.1, the rule
	 * DISALLOW 126.0.0.1-126.255.255.254): a client from the server's own address logs in.
	 */
	@Test
	@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void clientOutsideADisallowedRangeLogsIn() throws Exception
	{
		File dataFolder = new File(home, "server data");
		int port = freePort();
		String net = (Integer.parseInt(java.net.InetAddress.getLocalHost().getHostAddress().split("[.]")[0]) - 1) + ".";
		ServerConfig.getInstance(dataFolder.getPath(), "server.xml").createDefault("127.0.0.1", port, "INFO");
		File xml = new File(dataFolder, "server.xml");
		String text = new String(Files.readAllBytes(xml.toPath()), "UTF-8").replaceFirst("<PERMISSIONS\\s*/>|<PERMISSIONS>\\s*</PERMISSIONS>",
			"<PERMISSIONS><RULE INDEX=\"0\" RULECONTENT=\"DISALLOW " + net + "0.0.1-" + net + "255.255.254\"/></PERMISSIONS>");
		assertTrue(text.contains("DISALLOW"), text);
		Files.write(xml.toPath(), text.getBytes("UTF-8"));
		String host = startServer(dataFolder, port);

		Application.SetupTestsConfiguration(new File(home, "client").getPath());
		AbstractApplication.SetApplicationServer(host, port);
		RemoteDatabase remote = (RemoteDatabase) RemoteDatabase.getInstance();
		ServerAccessData access = remote.getAccessData("Administrator", AbstractApplication.getStringMD5(""));
		assertNotNull(access);
		assertNull(access.GetErrorMessage());
		remote.reset(); // logged out, so the next case's login does not reuse this session
	}

	/**
	 * An object of a class no client sends (a java.io.File) is refused unread: the server closes the
	 * connection without an answer; the client's messages before it are answered, and so is the
	 * next connection.
	 */
	@Test
	@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void serverRefusesAnObjectOfAnotherClass() throws Exception
	{
		AbstractApplication.setAppClass(Application.class); // for stopServer, when this case runs alone
		File dataFolder = new File(home, "server data");
		int port = freePort();
		String host = startServer(dataFolder, port);
		for (int i = 0; i < 2; i++) {
			Socket socket = new Socket(host, port);
			ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream())); // as the client's
			out.writeObject("isIPAllowed");
			out.flush();
			final ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			assertTrue(in.readObject() instanceof String); // the server's greeting
			out.writeObject("KeepAlive");
			out.flush();
			assertEquals("KeepAlive", in.readObject());
			out.writeObject(new File("project.db"));
			out.flush();
			assertThrows(IOException.class, () -> in.readObject());
			socket.close();
		}
	}

	/** The class path of this test run (the console launcher's loader or the JVM's own). */
	private static String classPath() throws Exception
	{
		StringBuffer cp = new StringBuffer(System.getProperty("java.class.path"));
		for (ClassLoader l = ServerTest.class.getClassLoader(); l != null; l = l.getParent()) {
			if (l instanceof URLClassLoader) {
				URL[] urls = ((URLClassLoader) l).getURLs();
				for (int i = 0; i < urls.length; i++) {
					if ("file".equals(urls[i].getProtocol()))
						cp.append(File.pathSeparator).append(new File(urls[i].toURI()).getPath());
				}
			}
		}
		return cp.toString();
	}

	/**
	 * Two clients (two processes) load the server's project Gamma, then check it at once (the
	 * second starts while the first's check runs, its engines answering slowly): Gamma keeps one
	 * row per site, URL, keyword-URL and day.
	 */
	@Test
	@Timeout(value = 240, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void twoClientsCheckingOneProjectStoreItOnce() throws Exception
	{
		File dataFolder = new File(home, "server data");
		int port = freePort();
		String host = startServer(dataFolder, port);
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException
			{
				byte[] body = ("<html><body><!--sMSL-->\n<a class=\"find\" href=\"http://www.other.example.org/\">Other</a>\n"
					+ "<a class=\"find\" href=\"http://example.com/shop/\">Example</a>\n<!--eMSL--></body></html>").getBytes("UTF-8");
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
				}
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		proxy.start();

		// the first client makes Gamma on the server and loads it, the second loads it; the first
		// starts its check, then the second
		File[] printed = { new File(home, "first.txt"), new File(home, "second.txt") };
		Process[] clients = new Process[2];
		for (int i = 0; i < 2; i++) {
			ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin" + File.separator + "java").getPath(),
				"-Djava.util.prefs.userRoot=" + new File(home, "prefs " + i).getPath(), "-cp", classPath(), Client.class.getName(),
				new File(home, "client " + i).getPath(), dataFolder.getPath(), host, "" + port, "" + proxy.getAddress().getPort(), "" + i);
			clients[i] = pb.redirectErrorStream(true).redirectOutput(printed[i]).start();
			assertTrue(waitFor(printed[i], "loaded\n").contains("loaded\n"), new String(Files.readAllBytes(printed[i].toPath())));
		}
		for (int i = 0; i < 2; i++) {
			clients[i].getOutputStream().write("check\n".getBytes());
			clients[i].getOutputStream().flush();
			waitFor(printed[i], "check started");
		}
		for (int i = 0; i < 2; i++)
			clients[i].waitFor();
		proxy.stop(0);
		assertTrue(waitFor(printed[0], "check started: true").contains("check started: true"));

		// what the checks stored: one row per URL, site, keyword-URL, engine-keyword day and day
		java.sql.Connection db = java.sql.DriverManager.getConnection("jdbc:sqlite:" + new File(dataFolder, "data/Gamma/project.db"));
		String[][] keys = { { "URLs", "URLText" }, { "TopSitesURLs", "URLText" }, { "SeKeywordURL", "SeID, KeyID, URLID" },
			{ "Dates", "SEID, KeyID, Date" }, { "AllDays", "Date" } };
		for (String[] key : keys) {
			java.sql.ResultSet rows = db.createStatement().executeQuery("SELECT COUNT(*), (SELECT COUNT(*) FROM (SELECT DISTINCT "
				+ key[1] + " FROM " + key[0] + ")) FROM " + key[0]);
			assertTrue(rows.getInt(1) > 0, key[0]);
			assertEquals(rows.getInt(2), rows.getInt(1), key[0]);
		}
		db.close();
	}

	/** What the process printed to the file, once it holds the text (or after two minutes). */
	private static String waitFor(File printed, String text) throws Exception
	{
		String s = "";
		for (long end = System.currentTimeMillis() + 120000; !s.contains(text) && System.currentTimeMillis() < end; Thread.sleep(200))
			s = new String(Files.readAllBytes(printed.toPath()), "UTF-8");
		return s;
	}

	/** A local port that nothing listens on now, for the server. */
	private static int freePort() throws IOException
	{
		ServerSocket probe = new ServerSocket(0);
		int port = probe.getLocalPort();
		probe.close();
		return port;
	}

	/** Starts the server on the port with the data folder; gives the address it listens on. */
	private String startServer(File dataFolder, int port) throws Exception
	{
		// the server keeps its settings in the system preferences: a root of its own here
		File prefsRoot = new File(home, "prefs");
		new File(prefsRoot, ".systemPrefs").mkdirs();
		// the server's settings: its data folder, handed over the way its installer does on this
		// system (read once at the first start and kept as its ServerDataDir preference), and
		// server.xml in that folder with the port to listen on
		FileWriter handOver = new FileWriter("/tmp/.awrdatafolder.txt");
		handOver.write(dataFolder.getPath());
		handOver.close();
		ServerConfig.getInstance(dataFolder.getPath(), "server.xml").createDefault("127.0.0.1", port, "INFO");
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin" + File.separator + "java").getPath(),
			"-Djava.awt.headless=true", "-Djava.util.prefs.systemRoot=" + prefsRoot.getPath(),
			"-Djava.util.prefs.userRoot=" + new File(home, "user prefs").getPath(), "-cp", classPath(), Server.class.getName());
		pb.directory(home);
		pb.redirectErrorStream(true);
		server = pb.start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		String line;
		StringBuffer printed = new StringBuffer();
		boolean started = false;
		while (!started && (line = out.readLine()) != null) {
			printed.append(line).append('\n');
			started = line.startsWith("AWR Server v.7.5") && line.endsWith("started.");
		}
		assertTrue(started, printed.toString());
		// the rest of what the server prints is read away so it never blocks on a full pipe
		Thread drain = new Thread() {
			@Override
			public void run() {
				try {
					while (out.readLine() != null) {
					}
				} catch (Exception e) {
				}
			}
		};
		drain.setDaemon(true);
		drain.start();
		String serverXml = new String(Files.readAllBytes(new File(dataFolder, "server.xml").toPath()), "UTF-8");
		return serverXml.replaceAll("(?s).*<HOST>(.*)</HOST>.*", "$1").trim();
	}

	/**
	 * Sets the program up with a local project in the client folder and switches it to the server
	 * as the preferences' OK does, its data folder the server's, the engines reached through the
	 * proxy setting; gives its project.
	 */
	private static Project useServer(String clientFolder, String dataFolder, String host, int port, int proxyPort) throws Exception
	{
		Application.SetupTestsConfiguration(clientFolder);
		UserInterface.SetLogHandler();
		ApplicationOption.SetUpdateNewPrjAfterCreateIt(false);
		DomainValue site = new DomainValue("http://example.com");
		site.AddPage(new DomainPage("", false, -1));
		Application.SetNewProject(new ArrayList(Arrays.asList(Integer.valueOf("AOL".hashCode()))), new ArrayList(),
			new ArrayList(Arrays.asList(new Query("rank tracker"))), new ArrayList(), new ArrayList(Arrays.asList(site)), new ArrayList(),
			"Local", new HashMap(), false, new ServerEmailAccount(), new Vector(), new Hashtable(), null, null);
		AbstractApplication.SetApplicationServer(host, port);
		((RemoteDatabase) RemoteDatabase.getInstance()).getAccessData("Administrator", AbstractApplication.getStringMD5(""));
		Method remoteAccess = AbstractApplication.class.getDeclaredMethod("setRemoteDatabaseAccess", boolean.class);
		remoteAccess.setAccessible(true);
		remoteAccess.invoke(null, Boolean.TRUE);
		Preferences.userNodeForPackage(AdvancedWebRanking.class).remove("LastUserName");
		AwebrankApplication.getInstance(Application.GetApplicationFolder());
		Application.GetProject().GetMonthStorage().closeMonth();
		Method folder = AbstractApplication.class.getDeclaredMethod("SetApplicationFolderPath", String.class);
		folder.setAccessible(true);
		folder.invoke(null, dataFolder);
		Vector proxies = new Vector();
		proxies.add(new ProxySettings(-1, "127.0.0.1", proxyPort, false, "", "", false, true));
		ApplicationBase2 preferences = Application.GetApplicationStorage();
		preferences.saveProxies(proxies);
		preferences.setBoolean("UseProxy", true);
		preferences.setBoolean(SearchScheduler.NICE_TO_SES_KEY, false);
		ApplicationOption.SetUpdateNewPrjAfterCreateIt(false);
		return Application.GetProject();
	}

	/** Loads the project as Project.Load does before the server's registration check. */
	private static void load(Project project, String name) throws Exception
	{
		Method setName = com.evdevel.project.AbstractProject.class.getDeclaredMethod("setProjectName", String.class);
		Method load = Project.class.getDeclaredMethod("loadProjectData", boolean.class, boolean.class);
		Method finish = Project.class.getDeclaredMethod("finishLoad", boolean.class, boolean.class);
		setName.setAccessible(true);
		load.setAccessible(true);
		finish.setAccessible(true);
		setName.invoke(project, name);
		load.invoke(project, Boolean.FALSE, Boolean.FALSE);
		finish.invoke(project, Boolean.FALSE, Boolean.FALSE);
	}

	private static void waitForCheck() throws InterruptedException
	{
		Thread.sleep(500);
		for (long end = System.currentTimeMillis() + 120000; Project.isCurrentUpdateRunning() && System.currentTimeMillis() < end;)
			Thread.sleep(200);
	}

	/**
	 * A client (its folder, the server's data folder, host, port, the proxy's port, 0 for the one
	 * that makes Gamma): loads Gamma, says so, checks it when told to and ends after its check.
	 */
	static class Client
	{
		public static void main(String[] args) throws Exception
		{
			Project project = useServer(args[0], args[1], args[2], Integer.parseInt(args[3]), Integer.parseInt(args[4]));
			if (args[5].equals("0")) {
				DomainValue site = new DomainValue("http://example.com");
				site.AddPage(new DomainPage("", false, -1));
				Application.GetApplicationStorage().grantProjectAccess("Gamma");
				Application.SetNewProject(new ArrayList(Arrays.asList(Integer.valueOf("AOL".hashCode()), Integer.valueOf("Ask.com".hashCode()))),
					new ArrayList(), new ArrayList(Arrays.asList(new Query("rank tracker"), new Query("blue widgets"))), new ArrayList(),
					new ArrayList(Arrays.asList(site)), new ArrayList(), "Gamma", new HashMap(), false, new ServerEmailAccount(), new Vector(),
					new Hashtable(), null, null);
			}
			load(project, "Gamma");
			System.out.println("loaded");
			new BufferedReader(new InputStreamReader(System.in)).readLine();
			System.out.println("check started: " + project.StartGathering(0));
			waitForCheck();
			System.exit(0);
		}
	}
}
