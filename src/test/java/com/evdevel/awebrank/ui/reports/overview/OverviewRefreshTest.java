/*
 * Checks that the Overview report's views come up after new ranks arrive, without a deadlock
 * between a table refresh and the event thread. A project with one keyword and one site gets two
 * days of ranks through the CSV importer. The report's tab and a view are then shown. The test
 * holds the project tasks' static monitor so a refresh stops while holding the project lock.
 * Meanwhile it queues refreshTable on the event thread, then lets go and checks that a widened
 * column keeps its width. Every wait is bounded by a 60 second preemptive timeout, so a freeze
 * shows up as a failure.
 */
package com.evdevel.awebrank.ui.reports.overview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.imports.csv.CsvImportWizardStep;
import com.evdevel.awebrank.imports.csv.CsvRankImporter;
import com.evdevel.awebrank.imports.csv.ImportCsvTemplate;
import com.evdevel.awebrank.prefs.ApplicationOption;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.emailclient.ServerEmailAccount;
import com.evdevel.project.ProjectWorkerManager;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.ChoiceGroup;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Overview tab after new ranks, in the window behind the licence check: its spider chart view
 * and its table view refresh without a freeze.
 */
class OverviewRefreshTest
{
	@TempDir
	File dataFolder;

	@Test
	void overviewViewsShowAfterNewRanks() throws Exception
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		// The log handler is set only while no main frame exists yet, so a second test in the same
		// JVM doesn't set it again.
		if (UserInterface.getMainFrame() == null)
			UserInterface.SetLogHandler();
		int engineId = ((Integer) SearchEngineRegistry.getInstance().getSubEngineIds().iterator().next()).intValue();
		ArrayList keywords = new ArrayList();
		keywords.add(new Query("rank tracker"));
		ArrayList domains = new ArrayList();
		DomainValue site = new DomainValue("http://example.com");
		site.CreateDefaultAlias();
		site.AddPage(new DomainPage("", false, -1));
		domains.add(site);
		ArrayList engines = new ArrayList();
		engines.add(Integer.valueOf(engineId));
		// With this off, the new project is not checked on the engines, and its only ranks come
		// from the import below.
		ApplicationOption.SetUpdateNewPrjAfterCreateIt(false);
		// The private static flag is set by reflection so that the program builds its window as a
		// normal start does, even though the test configuration turns it off.
		Field showUi = AbstractApplication.class.getDeclaredField("showUiEnabled");
		showUi.setAccessible(true);
		showUi.set(null, Boolean.TRUE);
		Application.SetNewProject(engines, new ArrayList(), keywords, new ArrayList(), domains,
			new ArrayList(), "Overview", new HashMap(), false, new ServerEmailAccount(), new Vector(),
			new Hashtable(), null, null);
		final Project project = Application.GetProject();
		importRanks(project, engineId, keywords, domains);

		final OverviewRankReport overview = (OverviewRankReport) ChoiceGroup.getInstance().findItemById(4);
		final UserInterface ui = (UserInterface) AbstractUserInterface.getInstance();
		// assertTimeoutPreemptively runs the block on another thread and abandons it after 60
		// seconds, so a deadlock fails the test instead of hanging it.
		assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
			showView(ui, overview, 2);
			assertEquals(2, overview.getActiveViewIndex());

			// the table view, a column widened by the user: a refresh of the table, holding the
			// project lock, resets it while the event thread runs refreshTable (as rebuildRows
			// queues it), which saves the new width; the refresh is held at the tasks' monitor
			// until the event thread is in refreshTable
			SwingUtilities.invokeAndWait(() -> overview.setActiveViewIndex(0));
			awaitRefreshes();
			final OverviewReportOutputPanel table =
				(OverviewReportOutputPanel) ((OverviewReportSEView) overview.getActiveView()).getActionBar();
			// Adding 20 to the current width gives a value that can only survive if the user's
			// change is saved.
			final int width = table.getActiveTable().GetColumnWidth(0) + 20;
			SwingUtilities.invokeAndWait(() -> table.getActiveTable().SetColumnWidth(0, width));
			Field taskLock = Class.forName("com.evdevel.project.ProjectItem").getDeclaredField("LOCK");
			taskLock.setAccessible(true);
			ProjectWorkerManager workers = ProjectWorkerManager.getInstance();
			// Holding ProjectItem's static LOCK here, read by reflection because it is not public,
			// makes the queued refresh block on that monitor.
			synchronized (taskLock.get(null)) {
				int acquired = workers.getReportLocksAcquired();
				overview.addAction(table);
				// Polling the report lock counter until it rises shows the refresh has taken the
				// project lock before the event-thread call is queued.
				while (workers.getReportLocksAcquired() == acquired)
					Thread.sleep(100);
				SwingUtilities.invokeLater(() -> table.refreshTable(table.getSortState()));
				// The monitor is held one more second so the event thread has time to enter
				// refreshTable before the refresh can go on.
				Thread.sleep(1000);
			}
			// Once the monitor is released, this waits for the refresh to finish, so the width is
			// read only after both paths have run.
			awaitRefreshes();
			assertEquals(width, table.getActiveTable().GetColumnWidth(0));
		});
	}

	/** The Overview tab clicked and the view shown, once the report refreshes they start are done. */
	static void showView(UserInterface ui, OverviewRankReport overview, int viewIndex) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> ui.SetSelectedReportIndex(overview.getOrder()));
		awaitRefreshes();
		SwingUtilities.invokeAndWait(() -> overview.setActiveViewIndex(viewIndex));
		awaitRefreshes();
	}

	/**
	 * Waits until the report lock counters show as many releases as acquisitions. It sleeps a
	 * second first and flushes the event queue each round, so tasks queued just before the call
	 * are counted. It has no limit of its own and relies on the caller's timeout.
	 */
	static void awaitRefreshes() throws Exception
	{
		ProjectWorkerManager workers = ProjectWorkerManager.getInstance();
		do {
			Thread.sleep(1000);
			SwingUtilities.invokeAndWait(() -> {});
		} while (workers.getReportLocksAcquired() != workers.getReportLocksReleased());
	}

	/** Ranks of yesterday and today, imported as the CSV import wizard's last step does. */
	private void importRanks(Project project, int engineId, ArrayList keywords, ArrayList domains) throws Exception
	{
		// The rows are written as yyyy-MM-dd dates in the local time zone, the same pattern the
		// template is told to parse below.
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		File csv = new File(dataFolder, "ranks.csv");
		FileWriter out = new FileWriter(csv);
		out.write("Keyword,Engine,URL,Position,Page,Date\n");
		// Yesterday is taken as exactly 86400000 ms, that is 24 hours, before now, so this row's
		// date is the day before the next row's.
		out.write("\"rank tracker\",\"Google\",\"http://example.com/\",3,1," + day.format(new Date(System.currentTimeMillis() - 86400000L)) + "\n");
		out.write("\"rank tracker\",\"Google\",\"http://example.com/\",2,1," + day.format(new Date()) + "\n");
		out.close();
		ImportCsvTemplate template = new ImportCsvTemplate();
		template.setInputFilePath(csv.getAbsolutePath());
		template.setFileEncoding("UTF-8");
		template.setCsvSeparator(",");
		template.setTextDelimiter("\"");
		template.setHeaderOnFirstRow(true);
		template.setDateFormat("yyyy-MM-dd");
		template.setRankHighPosition(1);
		template.setImportEnabled(false);
		template.setValidationEnabled(false);
		template.setComputeVisibility(false);
		// Columns 0, 2, 3, 4 and 5 follow the header written above (Keyword, URL, Position, Page,
		// Date), and index 1, the Engine column, is the key column.
		template.setFirstColumn(0);
		template.setSecondColumn(2);
		template.setThirdColumn(3);
		template.setFourthColumn(4);
		template.setFifthColumn(5);
		template.setKeyColumns(new int[] {1});
		// The text Google in the key column is mapped to the engine id the project was created
		// with, so both rows land on that engine.
		template.putColumnId("Google", Integer.valueOf(engineId));
		template.setQueries(new ArrayList(keywords));
		template.setDomainValues(new ArrayList(domains));
		// run() is called directly, so the import finishes on this thread before the report is
		// shown.
		new CsvRankImporter(new CsvImportWizardStep(project, template)).run();
	}
}
