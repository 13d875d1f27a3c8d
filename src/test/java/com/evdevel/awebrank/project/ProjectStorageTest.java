package com.evdevel.awebrank.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.AwrProjectLoader;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.prefs.ApplicationOption;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.ProjectDialog;
import com.evdevel.awebrank.ui.projecttabs.ProjectManagerWindow;
import com.evdevel.awebrank.ui.TopSitesImportDialog;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.currentrank.CurrentRankReport;
import com.evdevel.awebrank.ui.reports.inputpanels.KeywordInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.SEInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.URLInputPanel;
import com.evdevel.emailclient.ServerEmailAccount;
import com.evdevel.project.ProjectInformation;
import com.evdevel.project.ProjectWorkerManager;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.ChoiceGroup;
import com.evdevel.ui.DateComparePanel;
import com.evdevel.ui.PleaseWait;
import com.evdevel.ui.projectmanager.ProjectComparator;
import com.evdevel.ui.projectmanager.ProjectEntry;
import com.evdevel.util.ColorComboBox;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JMenuBar;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts behind the licence check as Application.run() does with a user interface (its main frame
 * comes from UserInterface.SetLogHandler), creates a project the way the new-project dialog does it
 * (Application.SetNewProject) on the SQLite storage of a fresh data folder, after another one as a
 * session does, and reads it back through its ProjectStorage; the main window is built on the
 * project with its menus, and its current rank report loads the project's keywords, engines, URLs
 * and dates into its input lists and view.
 */
class ProjectStorageTest
{
	@TempDir
	File dataFolder;

	@Test
	void createdProjectIsStoredAndReadBack() throws Exception
	{
		// Uses a fresh data folder for this test.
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

		// The registry must list at least two engines. The first one goes to "First" and the
		// second to "Demo".
		Iterator ids = SearchEngineRegistry.getInstance().getSubEngineIds().iterator();
		ArrayList firstEngines = new ArrayList();
		firstEngines.add(ids.next());
		ArrayList engines = new ArrayList();
		engines.add(ids.next());

		// the program with its window (Application.run()) runs with the user interface shown, which
		// the tests' configuration turns off; the new project is not checked on the engines
		ApplicationOption.SetUpdateNewPrjAfterCreateIt(false);
		Field showUi = AbstractApplication.class.getDeclaredField("showUiEnabled");
		showUi.setAccessible(true);
		showUi.set(null, Boolean.TRUE);
		// This must run before any project is created with the user interface shown.
		dropUnstartedReportWorkers();
		try {
			// a project loaded before in the same session, as the program's start loads one: the next
			// one, created on the event thread as the new-project dialog's OK creates it, is a reload
			Application.SetNewProject(firstEngines, new ArrayList(), new ArrayList(keywords), new ArrayList(),
				new ArrayList(domains), new ArrayList(), "First", new HashMap(), false, new ServerEmailAccount(),
				new Vector(), new Hashtable(), null, null);
			// First's refreshes must be done before Demo is loaded, so they do not write into the
			// folder meanwhile.
			awaitProjectWorkDone();
			SwingUtilities.invokeAndWait(() -> Application.SetNewProject(engines, new ArrayList(), keywords,
				new ArrayList(), domains, new ArrayList(), "Demo", new HashMap(), false, new ServerEmailAccount(),
				new Vector(), new Hashtable(), null, null));
			// The order matters. The settings edit relies on Demo as created. Manage projects
			// needs both First and Demo in the list. The dialog's new project replaces the open
			// one, so it runs last.
			checkProjectAndWindow(engines.get(0));
			editSettingsOnThreeTabs(engines.get(0));
			manageProjectsListsThem();
			newProjectThroughDialog();
		}
		finally {
			// Waits before leaving the test, so background work does not write into the temporary
			// folder after this point.
			awaitProjectWorkDone();
			showUi.set(null, Boolean.FALSE);
		}
	}

	/** Project settings, URLs tab: an alias added to a site that has no pages is stored. */
	@Test
	void aliasAddedToSiteWithoutPagesIsStored() throws Exception
	{
		Project project = newProject("AliasDemo");
		DomainValue site = (DomainValue) project.GetStorage().getDomains(null).GetValue("http://example.com");
		ArrayList aliases = new ArrayList();
		aliases.add("www.example.org");
		ProjectComponent added = new ProjectComponent(site.GetDomain(), aliases);
		added.kind = site.GetId();
		added.status = 9;
		project.UpdateDomain(added);
		// Aliases are looked up by the site's URL.
		Vector stored = project.GetStorage().getDomainAliases(null).GetValues("http://example.com");
		assertTrue(stored != null && stored.toString().contains("www.example.org"), String.valueOf(stored));
	}

	/**
	 * Tests run before this one without the user interface: the report refreshes their projects
	 * asked for went to workers that are not started then (the program refreshes no report view
	 * without its window), and those stay registered for their reports. The window starts from none.
	 */
	private static void dropUnstartedReportWorkers() throws Exception
	{
		// runningWorkers is private. Clearing the map leaves no worker registered for any report.
		Field workers = ProjectWorkerManager.class.getDeclaredField("runningWorkers");
		workers.setAccessible(true);
		((Map) workers.get(ProjectWorkerManager.getInstance())).clear();
	}

	/**
	 * Waits until the project's background work (the refreshes the window started) has been quiet
	 * for a second, so that nothing writes into the data folder any more.
	 */
	private static void awaitProjectWorkDone() throws Exception
	{
		ProjectWorkerManager workers = ProjectWorkerManager.getInstance();
		// quiet counts consecutive polls in which the lock counters did not change. Ten of them,
		// 100 ms apart, make one quiet second. After 300 polls the method returns without failing.
		int quiet = 0;
		for (int i = 0; i < 300 && quiet < 10; i++) {
			int acquired = workers.getReportLocksAcquired() + workers.getOtherLocksAcquired();
			int released = workers.getReportLocksReleased() + workers.getOtherLocksReleased();
			Thread.sleep(100);
			// Lets the event thread run what was queued before it, so work it starts shows up in
			// the counters.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
				}
			});
			// Acquired and released counts are compared separately. A lock taken and another
			// released between the reads still counts as activity.
			boolean same = acquired == workers.getReportLocksAcquired() + workers.getOtherLocksAcquired()
				&& released == workers.getReportLocksReleased() + workers.getOtherLocksReleased();
			quiet = same ? quiet + 1 : 0;
		}
	}

	private void checkProjectAndWindow(Object engineId) throws Exception
	{
		Project project = Application.GetProject();
		assertEquals("Demo", project.GetName());
		assertTrue(new File(dataFolder, "data" + File.separator + "Demo").isDirectory());

		ProjectStorage storage = project.GetStorage();
		assertTrue(storage.getQueries(null).ContainsReversedKey("rank tracker"));
		assertFalse(storage.getQueries(null).ContainsReversedKey("other keyword"));
		assertTrue(storage.getDomains(null).ContainsPrimaryKey("http://example.com"));

		// the main window shows the project's report tabs and its menus, each with a label
		// from the program's bundle (a missing key would show as the key itself)
		// once the window's refreshes are done: a refresh rebuilds its report's view in the tab
		awaitProjectWorkDone();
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
		assertInputListsShowProject(project, engineId);
	}

	/**
	 * The current rank report's keyword list, engine tree and URL tree, once their refresh has shown
	 * them, and the date header of its view: the keyword list loads the engine list, which loads the
	 * URL tree, which loads the dates.
	 */
	private static void assertInputListsShowProject(Project project, Object engineId) throws Exception
	{
		final KeywordInputPanel keywordPanel = KeywordInputPanel.getSelectionPanel(project);
		final SEInputPanel sePanel = SEInputPanel.getInstance(project);
		final URLInputPanel urlPanel = URLInputPanel.getInstance(project);
		DateComparePanel dates = (DateComparePanel)
			((CurrentRankReport) ChoiceGroup.getInstance().findItemById(0)).getActiveView().getPageModel();
		final int[] sizes = new int[3];
		final String[] engine = new String[1];
		String shown = String.valueOf(engineId);
		// Polls for up to 10 s, until the lists are filled, the engine shown is the project's, and
		// the dates are loaded.
		for (int i = 0; i < 100 && (sizes[0] == 0 || sizes[1] == 0 || !shown.equals(engine[0]) || !dates.isLoaded()); i++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					sizes[0] = keywordPanel.getList().getModel().getSize();
					sizes[1] = urlPanel.getTree().getModel().getChildCount(urlPanel.getTree().getModel().getRoot());
					TreeModel engines = sePanel.getTree().getModel();
					sizes[2] = engines.getChildCount(engines.getRoot());
					// The engine tree's first node shows the engine id as text.
					engine[0] = sizes[2] == 0 ? null : String.valueOf(engines.getChild(engines.getRoot(), 0));
				}
			});
		}
		assertEquals(1, sizes[0], "keywords shown");
		assertEquals("rank tracker", keywordPanel.getList().getModel().getElementAt(0).toString());
		assertEquals(1, sizes[2], "engines shown");
		assertEquals(shown, engine[0], "the project's engine shown");
		assertEquals(1, sizes[1], "URLs shown");
		assertTrue(dates.isLoaded(), "dates loaded");
		// the refreshes leave the application's settings database open
		awaitProjectWorkDone();
		assertTrue(Application.GetApplicationStorage().getStorage().isOpen());
	}

	/**
	 * Project settings (Ctrl+S) opens on the project's engines, keywords and URLs; a change on the
	 * engines, keywords and URLs tabs is stored and shown on reopening.
	 */
	private void editSettingsOnThreeTabs(Object engineId) throws Exception
	{
		final int id = ((Integer) engineId).intValue();
		final UserInterface ui = (UserInterface) AbstractUserInterface.getInstance();
		// the question whether to copy the new site's history from the top sites stays off
		Application.GetApplicationStorage().setBoolean(TopSitesImportDialog.DIALOG_NAME, false);
		// invokeLater, because the settings action opens a modal dialog. invokeAndWait would block
		// until that dialog closes.
		SwingUtilities.invokeLater(() -> ui.new ProjectSettings(Application.GetProject(), 0).actionPerformed(null));
		JDialog dialog = awaitDialog(null);
		SwingUtilities.invokeAndWait(() -> {
			// the engine's check box turned off (the tree's toggle), as one the user clicks
			JTree engines = find(dialog, JTree.class, t -> true);
			for (int row = 0; row < engines.getRowCount(); row++) {
				Object item = ((DefaultMutableTreeNode) engines.getPathForRow(row).getLastPathComponent()).getUserObject();
				try {
					// selected and engineId are public fields of the tree node's object. Only the
					// given engine is turned off.
					Field selected = item.getClass().getField("selected");
					Field itemId = item.getClass().getField("engineId");
					selected.setAccessible(true);
					itemId.setAccessible(true);
					selected.set(item, itemId.getInt(item) != id);
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			}
			// The keyword field is the combo whose editor class is named "ComboEdit".
			find(dialog, JComboBox.class, c -> "ComboEdit".equals(c.getEditor().getClass().getSimpleName())).getEditor().setItem("second keyword");
			addSite(dialog, "http://second.test");
			find(dialog, AbstractButton.class, b -> okLabel().equals(b.getText())).doClick();
		});
		awaitProjectWorkDone();
		ProjectDialog reopened = new ProjectDialog(Application.GetProject());
		assertTrue(reopened.getDisabledEngineIds().contains(engineId));
		// The two keywords are "rank tracker" and "second keyword".
		assertEquals(2, reopened.getActiveQueries().size());
		assertTrue(String.valueOf(reopened.getActiveQueries()).contains("second keyword"));
		assertEquals(2, reopened.getWorkingDomains().size());

		// URLs tab: the first site recoloured from the colour list, the added one removed
		SwingUtilities.invokeLater(() -> ui.new ProjectSettings(Application.GetProject(), 2).actionPerformed(null));
		JDialog urlsDialog = awaitDialog(null);
		SwingUtilities.invokeAndWait(() -> {
			// Tab index 2 of the dialog is the URLs tab.
			Container urls = (Container) find(urlsDialog, JTabbedPane.class, t -> true).getComponentAt(2);
			JTable sites = find(urls, JTable.class, t -> true);
			clickSite(sites, "http://example.com");
			// Index 3 of the colour list gives the Color(0, 153, 0) checked below.
			find(urls, ColorComboBox.class, c -> true).SetSelectedIndex(3);
			clickSite(sites, "second.test");
			String remove = Application.getResourceBundle().getString("button.remove");
			find(urls, AbstractButton.class, b -> remove.equals(b.getText())).doClick();
			find(urlsDialog, AbstractButton.class, b -> okLabel().equals(b.getText())).doClick();
		});
		awaitProjectWorkDone();
		ProjectStorage storage = Application.GetProject().GetStorage();
		assertFalse(storage.getDomains(null).ContainsPrimaryKey("second.test"));
		DomainValue kept = (DomainValue) storage.getDomains(null).GetValue("http://example.com");
		assertEquals(new Color(0, 153, 0).getRGB(), kept.GetRGBColor());
		// The kept site still has its one page.
		assertEquals(1, storage.getDomainPages(null).GetSecondaryKeys(Integer.valueOf(kept.GetId())).size());
	}

	/** Selects the site's row in the URLs table as a click on it does. */
	private static void clickSite(JTable sites, String site)
	{
		for (int row = 0; row < sites.getRowCount(); row++) {
			if (site.equals(sites.getValueAt(row, 1))) {
				sites.changeSelection(row, 1, false, false);
				// This is a single left-button release at (0, 0) on the table, after the row has
				// been selected.
				sites.dispatchEvent(new MouseEvent(sites, MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, false));
			}
		}
	}

	/**
	 * Manage projects (behind its edition check: what the menu item runs) lists the projects with
	 * the open project's summary, then the summary of another project selected in the list; the open
	 * project's database still reads afterwards.
	 */
	private void manageProjectsListsThem() throws Exception
	{
		final Project project = Application.GetProject();
		// Show opens the manager as a modal dialog, so it is started with invokeLater.
		SwingUtilities.invokeLater(() -> {
			try {
				new ProjectManagerWindow(UserInterface.getMainFrame(), project).Show();
			} catch (ConfigurationException e) {
				throw new AssertionError(e);
			}
		});
		final Window manager = awaitDialog(null);
		final StringBuilder listed = new StringBuilder();
		// The list is rebuilt on each poll, for up to 10 s, until the open project's summary
		// appears.
		for (int i = 0; i < 100 && listed.indexOf("Project name:</b> Demo") < 0; i++) {
			Thread.sleep(100);
			listed.setLength(0);
			SwingUtilities.invokeAndWait(() -> {
				JTable table = find((Container) manager, JTable.class, t -> true);
				for (int row = 0; row < table.getRowCount(); row++) {
					Object entry = table.getValueAt(row, 0);
					if (entry instanceof ProjectEntry) {
						listed.append(((ProjectEntry) entry).getProjectInformation().GetProjectName()).append(';');
					}
				}
				listed.append(find((Container) manager, JEditorPane.class, p -> true).getText());
			});
		}
		// The ';' after each name keeps "First" and "Demo" from matching inside another project's
		// name.
		assertTrue(listed.indexOf("First;") >= 0 && listed.indexOf("Demo;") >= 0, listed.toString());
		assertTrue(listed.indexOf("Project name:</b> Demo") >= 0, listed.toString());
		// another project selected in the list: its summary is shown in the detail pane
		final String[] shown = new String[1];
		SwingUtilities.invokeAndWait(() -> {
			JTable table = find((Container) manager, JTable.class, t -> true);
			for (int row = 0; row < table.getRowCount(); row++) {
				Object entry = table.getValueAt(row, 0);
				if (entry instanceof ProjectEntry && "First".equals(((ProjectEntry) entry).getProjectInformation().GetProjectName())) {
					table.changeSelection(row, 0, false, false);
				}
			}
		});
		for (int i = 0; i < 100 && (shown[0] == null || !shown[0].contains("Project name:</b> First")); i++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> shown[0] = find((Container) manager, JEditorPane.class, p -> true).getText());
		}
		// The title is read before the dialog is disposed. It ends with the name of the project
		// selected in the list.
		String title = ((JDialog) manager).getTitle();
		SwingUtilities.invokeAndWait(() -> manager.dispose());
		assertTrue(title.endsWith(" - First"), title);
		assertTrue(shown[0].contains("Project name:</b> First"), shown[0]);
		// The open project's preferences still read after the manager has closed.
		assertTrue(project.GetStorage().getPreferences().GetKeys().size() > 0);
	}

	/**
	 * Project > New project: two keywords, two sites and the default engines entered in the dialog
	 * are stored with the project named in it.
	 */
	private void newProjectThroughDialog() throws Exception
	{
		final ArrayList keywords = new ArrayList();
		keywords.add(new Query("best rank tracker"));
		keywords.add(new Query("keyword position checker"));
		// The new-project dialog is modal, so it is opened with invokeLater.
		SwingUtilities.invokeLater(() -> UserInterface.ShowNewProjectStepByStep(keywords));
		final JDialog dialog = awaitDialog(null);
		SwingUtilities.invokeAndWait(() -> {
			addSite(dialog, "http://www.mysite-one.test");
			addSite(dialog, "http://competitor-two.test");
		});
		// OK asks for the name in a dialog of its own
		SwingUtilities.invokeLater(() -> find(dialog, AbstractButton.class, b -> okLabel().equals(b.getText())).doClick());
		// The new-project dialog is still showing, so it is excluded from the search.
		final JDialog name = awaitDialog(dialog);
		SwingUtilities.invokeAndWait(() -> {
			JTextField field = find(name, JTextField.class, f -> true);
			field.setText("Shop Project");
			// postActionEvent acts as Enter in the field.
			field.postActionEvent();
		});
		for (int i = 0; i < 100 && !"Shop Project".equals(Application.GetProject().GetName()); i++) {
			Thread.sleep(100);
		}
		awaitProjectWorkDone();
		ProjectStorage storage = Application.GetProject().GetStorage();
		assertEquals("Shop Project", Application.GetProject().GetName());
		assertTrue(storage.getQueries(null).ContainsReversedKey("keyword position checker"));
		assertTrue(storage.getDomains(null).ContainsPrimaryKey("competitor-two.test"));
		assertTrue(storage.getSearchEngineMap(null).size() > 0);
	}

	/** Types a site into the URLs tab's field and adds it (Enter). */
	private static void addSite(JDialog dialog, String site)
	{
		Container urls = (Container) find(dialog, JTabbedPane.class, t -> true).getComponentAt(2);
		// The URL field is the text field that is 20 columns wide.
		JTextField field = find(urls, JTextField.class, f -> f.getColumns() == 20);
		field.setText(site);
		field.postActionEvent();
	}

	private static String okLabel()
	{
		return Application.getResourceBundle().getString("button.ok");
	}

	/** Waits for a modal dialog other than the given one to show. */
	private static JDialog awaitDialog(Window other) throws Exception
	{
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows()) {
				// a report refresh's wait dialog may show meanwhile
				if (w instanceof JDialog && w != other && w.isShowing() && w.getClass().getEnclosingClass() != PleaseWait.class) {
					return (JDialog) w;
				}
			}
			Thread.sleep(100);
		}
		// No dialog appeared within 20 s (200 × 100 ms).
		throw new AssertionError("no dialog");
	}

	/**
	 * A depth-first search in component order that returns the first match, or null when nothing
	 * matches.
	 */
	private static <T extends Component> T find(Container parent, Class<T> type, Predicate<T> test)
	{
		for (Component c : parent.getComponents()) {
			if (type.isInstance(c) && test.test(type.cast(c))) {
				return type.cast(c);
			}
			T found = c instanceof Container ? find((Container) c, type, test) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void assertLabel(String text) {
		assertTrue(text != null && text.trim().length() > 0);
		// A text that looks like a resource key, such as "menu.file", means the bundle had no
		// label for it. "Project" passes this check.
		assertFalse(text.matches("[a-z0-9_]+(\\.[A-Za-z0-9_]+)+"), text);
	}

	/** Manage projects, Reports tab: the open project's report templates load from its database. */
	@Test
	void reportsOfOpenProjectLoadForManageProjects() throws Exception
	{
		Project project = newProject("ReportsDemo");
		ProjectInformation info = AwrProjectLoader.load(AbstractApplication.GetApplicationFolder() + File.separator + "data", null)
			.loadInformation("ReportsDemo", project, 2, null);
		// a data folder without report templates: the tab gets an empty list
		assertEquals(0, info.GetReportTemplates().size());
	}

	/** Manage projects sorted by size: a project of 3 GB comes after one of 1 MB. */
	@Test
	void projectsOverTwoGigabytesSortBySize()
	{
		ProjectComparator comparator = new ProjectComparator();
		comparator.setSortColumn(ProjectComparator.SORT_BY_SIZE);
		ArrayList projects = new ArrayList();
		// 3 GB = 3221225472 bytes, more than Integer.MAX_VALUE (2147483647). The 3L keeps the
		// product a long.
		projects.add(new ProjectInformation("Big", 0, 3L * 1024 * 1024 * 1024));
		projects.add(new ProjectInformation("Small", 0, 1024L * 1024));
		Collections.sort(projects, comparator);
		assertEquals("Small", ((ProjectInformation) projects.get(0)).GetProjectName());
	}

	/** A new project with one keyword and the site http://example.com, opened as the program opens it. */
	private Project newProject(String name) throws Exception
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		if (UserInterface.getMainFrame() == null) {
			UserInterface.SetLogHandler();
		}
		ArrayList keywords = new ArrayList();
		keywords.add(new Query("rank tracker"));
		ArrayList domains = new ArrayList();
		// This site is given no page.
		domains.add(new DomainValue("http://example.com"));
		Application.SetNewProject(new ArrayList(), new ArrayList(), keywords, new ArrayList(), domains,
			new ArrayList(), name, new HashMap(), false, new ServerEmailAccount(), new Vector(),
			new Hashtable(), null, null);
		return Application.GetProject();
	}
}
