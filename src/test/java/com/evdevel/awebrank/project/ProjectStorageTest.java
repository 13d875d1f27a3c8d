package com.evdevel.awebrank.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.emailclient.ServerEmailAccount;
import com.evdevel.ui.AbstractUserInterface;

import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JMenuBar;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts behind the licence check as Application.run() does with a user interface (its main frame
 * comes from UserInterface.SetLogHandler), creates a project the way the new-project dialog does it
 * (Application.SetNewProject) on the SQLite storage of a fresh data folder, and reads it back through
 * its ProjectStorage; the main window is built on the project with its menus.
 */
class ProjectStorageTest
{
	@TempDir
	File dataFolder;

	@Test
	void createdProjectIsStoredAndReadBack() throws Exception
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		// the main frame, made once as Application.run() makes it (the tests share one program)
		if (UserInterface.getMainFrame() == null) {
			UserInterface.SetLogHandler();
		}

		ArrayList keywords = new ArrayList();
		keywords.add(new Query("rank tracker"));
		ArrayList domains = new ArrayList();
		DomainValue site = new DomainValue("http://example.com");
		site.AddPage(new DomainPage("", false, -1));
		domains.add(site);

		Application.SetNewProject(new ArrayList(), new ArrayList(), keywords, new ArrayList(), domains,
			new ArrayList(), "Demo", new HashMap(), false, new ServerEmailAccount(), new Vector(),
			new Hashtable(), null, null);

		Project project = Application.GetProject();
		assertEquals("Demo", project.GetName());
		assertTrue(new File(dataFolder, "data" + File.separator + "Demo").isDirectory());

		ProjectStorage storage = project.GetStorage();
		assertTrue(storage.getQueries(null).ContainsReversedKey("rank tracker"));
		assertFalse(storage.getQueries(null).ContainsReversedKey("other keyword"));
		assertTrue(storage.getDomains(null).ContainsPrimaryKey("http://example.com"));

		// the main window shows the project's report tabs and its menus, each with a label
		// from the program's bundle (a missing key would show as the key itself)
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// lets the window finish what it queued on the event thread
			}
		});
		JMenuBar menus = UserInterface.getMainFrame().getJMenuBar();
		assertTrue(menus != null && menus.getMenuCount() > 0);
		for (int i = 0; i < menus.getMenuCount(); i++) {
			assertLabel(menus.getMenu(i).getText());
		}
		JTabbedPane tabs = ((UserInterface) AbstractUserInterface.getInstance()).GetReportsTabbedPane();
		assertTrue(tabs.getTabCount() > 0);
		for (int i = 0; i < tabs.getTabCount(); i++) {
			assertLabel(tabs.getTitleAt(i));
			assertTrue(((Container) tabs.getComponentAt(i)).getComponentCount() > 0, tabs.getTitleAt(i));
		}
	}

	private static void assertLabel(String text) {
		assertTrue(text != null && text.trim().length() > 0);
		assertFalse(text.matches("[a-z0-9_]+(\\.[A-Za-z0-9_]+)+"), text);
	}
}
