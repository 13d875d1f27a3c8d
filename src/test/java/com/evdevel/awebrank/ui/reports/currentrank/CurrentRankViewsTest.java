package com.evdevel.awebrank.ui.reports.currentrank;

import static com.evdevel.awebrank.ui.SEListManagerTest.startProgram;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.crawl.AbstractRankTask;
import com.evdevel.awebrank.crawl.RankJob;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.db.RankChartBase;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.events.DatabaseChangeInfo;
import com.evdevel.awebrank.prefs.ApplicationOption;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.project.ProjectUpdater;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.MultipleDateOutputPanel;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.inputpanels.KeywordInputPanel;
import com.evdevel.awebrank.ui.reports.progress.ProgressReport;
import com.evdevel.emailclient.ServerEmailAccount;
import com.evdevel.project.ProjectWorkerManager;
import com.evdevel.ui.ChoiceGroup;
import com.evdevel.util.JulianDay;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.jfree.data.time.TimeSeries;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * The current rank report's views after a rank check, in the program's window (behind the licence
 * check as ProjectStorageTest starts it): a project with two keywords whose check stored a rank for
 * each (as a finished rank job stores it) behind the check's progress tab, then the report's tab
 * clicked and the view shown on each keyword.
 */
public class CurrentRankViewsTest
{
	@TempDir
	File dataFolder;

	@Test
	void currentRankViewsShowTheCheckedRanks() throws Exception
	{
		startProgram(dataFolder);
		Integer engineId = (Integer) SearchEngineRegistry.getInstance().getSubEngineIds().iterator().next();
		ArrayList engines = new ArrayList();
		engines.add(engineId);
		ArrayList keywords = queries("blue widgets", "red gadgets");
		ArrayList domains = new ArrayList();
		DomainValue site = new DomainValue("http://example.com");
		site.AddPage(new DomainPage("", false, -1));
		domains.add(site);

		Field showUi = showUserInterface();
		Field workers = ProjectWorkerManager.class.getDeclaredField("runningWorkers");
		workers.setAccessible(true);
		((Map) workers.get(ProjectWorkerManager.getInstance())).clear();
		try {
			Project project = newProject("Widgets", engines, keywords, domains);
			awaitProjectWorkDone();
			int today = new JulianDay().GetJulianDay();
			// the check shows its progress tab (as Project.StartGathering does), the ranks come in behind it
			UserInterface ui = UserInterface.GetInstance(project);
			ui.AddReportToUI(ProgressReport.getInstance(project));
			awaitProjectWorkDone();
			// the checks found the site at position 3 for "blue widgets" and 7 for "red gadgets"
			// (5 the day before)
			storeRank(project, engineId, "red gadgets", 4, today - 1);
			storeRank(project, engineId, "blue widgets", 2, today);
			storeRank(project, engineId, "red gadgets", 6, today);
			// the check's end: what Project.NotifyDataGathererStop announces
			project.notifyFlagsChanged(new DatabaseChangeInfo(DatabaseChangeInfo.CHANGE_TYPE_8));
			awaitProjectWorkDone();

			CurrentRankReport report = (CurrentRankReport) ChoiceGroup.getInstance().findItemById(0);
			SwingUtilities.invokeAndWait(() -> ui.SetSelectedReportIndex(report.getOrder())); // its tab clicked
			awaitProjectWorkDone();
			CurrentRankOutputPanel table = (CurrentRankOutputPanel)
				((CurrentRankReport2) report.getView(CurrentRankReport.CURRENT_RANK_VIEW_INDEX)).getActionBar();
			assertEquals("[7]", positions(table), "first display after the check");
			// its extended view: the engine's group with the site's rank under it
			SwingUtilities.invokeAndWait(() -> report.setLastActiveView(CurrentRankReport.EXTENDED_VIEW_INDEX, false));
			awaitProjectWorkDone();
			JTable tree = find(((ExtendedCurrentRankOutputPanel)
				report.getView(CurrentRankReport.EXTENDED_VIEW_INDEX).getActionBar()).getPanel(), JTable.class);
			Object last = tree.getValueAt(tree.getRowCount() - 1, 1);
			assertEquals(6, last instanceof RankData ? ((RankData) last).GetPosition() : -1, String.valueOf(last));
			SwingUtilities.invokeAndWait(() -> report.setLastActiveView(CurrentRankReport.CURRENT_RANK_VIEW_INDEX, false));
			awaitProjectWorkDone();

			// a keyword picked in the list: its own ranks
			select(project, "blue widgets");
			assertEquals("[3]", positions(table), "blue widgets");
			select(project, "red gadgets");
			assertEquals("[7]", positions(table), "red gadgets");

			// the multiple-date view ("Last 3 updates"): the site's row with the ranks of both days
			SwingUtilities.invokeAndWait(() -> report.setLastActiveView(CurrentRankReport.MULTIPLE_DATE_VIEW_INDEX, false));
			awaitProjectWorkDone();
			RankChartBase days = ((MultipleDateOutputPanel)
				report.getView(CurrentRankReport.MULTIPLE_DATE_VIEW_INDEX).getActionBar()).getDataStore();
			assertEquals(1, days.getFilteredRows().size(), "multiple-date rows");
			MultipleDateOutputPanel.MultipleDateRow row = (MultipleDateOutputPanel.MultipleDateRow) days.getFilteredRows().get(0);
			assertEquals("[4, 6]", Arrays.toString(row.positions), row.name);
			assertEquals(2, ((TimeSeries) days.getSeriesCopy().get(row.name)).getItemCount(), "the site's chart series");
		}
		finally {
			awaitProjectWorkDone();
			showUi.set(null, Boolean.FALSE);
		}
	}

	/** The first registered search engine, as a project's engine list. */
	public static ArrayList firstEngine()
	{
		ArrayList engines = new ArrayList();
		engines.add(SearchEngineRegistry.getInstance().getSubEngineIds().iterator().next());
		return engines;
	}

	/** The keywords, as a project's keyword list. */
	public static ArrayList queries(String... keywords)
	{
		ArrayList queries = new ArrayList();
		for (String keyword : keywords) {
			queries.add(new Query(keyword));
		}
		return queries;
	}

	/**
	 * The program runs with its window shown, as Application.run() runs it (the tests'
	 * configuration turns it off); a new project is not checked on the engines. Returns the switch,
	 * to turn the window off again.
	 */
	public static Field showUserInterface() throws Exception
	{
		ApplicationOption.SetUpdateNewPrjAfterCreateIt(false);
		Field showUi = AbstractApplication.class.getDeclaredField("showUiEnabled");
		showUi.setAccessible(true);
		showUi.set(null, Boolean.TRUE);
		return showUi;
	}

	/** A new project made and opened as the new-project dialog does it (Application.SetNewProject). */
	public static Project newProject(String name, ArrayList engines, ArrayList keywords, ArrayList domains)
	{
		Application.SetNewProject(engines, new ArrayList(), keywords, new ArrayList(), domains,
			new ArrayList(), name, new HashMap(), false, new ServerEmailAccount(), new Vector(),
			new Hashtable(), null, null);
		return Application.GetProject();
	}

	/**
	 * The program started on the data folder with its window shown (see showUserInterface) and a new
	 * project of the name, with the first engine and the keyword "rank tracker" (see newProject): runs
	 * the test on it, then turns the window off again.
	 */
	public static void onNewProjectInWindow(File dataFolder, String name, Executable test) throws Throwable
	{
		startProgram(dataFolder);
		ArrayList engines = firstEngine();
		ArrayList keywords = queries("rank tracker");
		Field showUi = showUserInterface();
		try {
			newProject(name, engines, keywords, new ArrayList());
			test.execute();
		}
		finally {
			showUi.set(null, Boolean.FALSE);
		}
	}

	/** Picks the keyword in the report's keyword list, as a click does. */
	private static void select(Project project, String keyword) throws Exception
	{
		KeywordInputPanel keywordPanel = KeywordInputPanel.getSelectionPanel(project);
		SwingUtilities.invokeAndWait(() -> keywordPanel.getList().setSelectedValue(
			project.GetStorage().getQueries(null).GetQuery(keyword), true));
		awaitProjectWorkDone();
	}

	/** The positions (1-based) of the rows the table view's table shows. */
	private static String positions(CurrentRankOutputPanel panel) throws Exception
	{
		ArrayList shown = new ArrayList();
		SwingUtilities.invokeAndWait(() -> {
			JTable rows = find(panel.getContentPanel(), JTable.class);
			for (int i = 0; i < rows.getRowCount(); i++) {
				shown.add(Integer.valueOf(((RankData) rows.getValueAt(i, 0)).GetPosition() + 1));
			}
		});
		return shown.toString();
	}

	/** A finished rank job of the day: the site at the given index of the first result page. */
	private static void storeRank(Project project, Integer engineId, String keyword, int index, int day) throws Exception
	{
		ProjectStorage storage = project.GetStorage();
		RankJob job = new RankJob(0, engineId, storage.getQueries(null).GetQuery(keyword));
		ArrayList ranks = new ArrayList();
		String url = "http://example.com/";
		ranks.add(new RankData(url, 0, index, -1, AbstractRankTask.findMatchingPages(url,
			storage.getDomains(null).GetValues(), storage.getDomainAliases(null), storage.getIndexAliases())));
		job.setPageRankings(ranks);
		project.updateDatabase(new ProjectUpdater(day, project, null, null, day - 1), job);
		// announced as Project.NotifyWorkerFinished announces a job's results
		project.notifyFlagsChanged(new DatabaseChangeInfo(DatabaseChangeInfo.RESULTS_STARTED));
		awaitProjectWorkDone();
	}

	private static <T> T find(Container parent, Class<T> type)
	{
		for (Component c : parent.getComponents()) {
			T found = type.isInstance(c) ? type.cast(c) : c instanceof Container ? find((Container) c, type) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void awaitProjectWorkDone() throws Exception
	{
		ProjectWorkerManager workers = ProjectWorkerManager.getInstance();
		int quiet = 0;
		for (int i = 0; i < 300 && quiet < 10; i++) {
			int acquired = workers.getReportLocksAcquired() + workers.getOtherLocksAcquired();
			int released = workers.getReportLocksReleased() + workers.getOtherLocksReleased();
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> { });
			boolean same = acquired == workers.getReportLocksAcquired() + workers.getOtherLocksAcquired()
				&& released == workers.getReportLocksReleased() + workers.getOtherLocksReleased();
			quiet = same ? quiet + 1 : 0;
		}
	}

	/** The keyword list's search box: a text typed with a capital matches the keyword ignoring case. */
	@Test
	void keywordSearchIgnoresCase() throws Exception
	{
		startProgram(dataFolder);
		ArrayList engines = firstEngine();
		ArrayList keywords = queries("blue widgets", "red gadgets");
		ApplicationOption.SetUpdateNewPrjAfterCreateIt(false);
		Project project = newProject("Search", engines, keywords, new ArrayList());
		awaitProjectWorkDone();
		KeywordInputPanel keywordPanel = KeywordInputPanel.getSelectionPanel(project);
		Field pane = com.evdevel.ui.AbstractListUIInputPanel.class.getDeclaredField("searchPane");
		pane.setAccessible(true);
		com.evdevel.ui.util.ListSearchPane search = (com.evdevel.ui.util.ListSearchPane) pane.get(keywordPanel);
		SwingUtilities.invokeAndWait(() -> {
			search.GetShowSearchButton().doClick(); // the search box opened, "Blue" typed
			search.SetFilterText("Blue");
			keywordPanel.refreshList(keywords, new Vector());
		});
		assertEquals(1, keywordPanel.getList().getModel().getSize(), "keywords shown");
		assertEquals("blue widgets", keywordPanel.getList().getModel().getElementAt(0).toString());
		awaitProjectWorkDone();
	}
}
