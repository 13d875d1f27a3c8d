package com.evdevel.awebrank.imports.csv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.imports.csv.wizardsteps.ChooseCSVColumnsStep;
import com.evdevel.awebrank.imports.csv.wizardsteps.ChooseProjectNameStep;
import com.evdevel.awebrank.prefs.ApplicationOption;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.DateRangePanel;
import com.evdevel.awebrank.ui.reports.currentrank.CurrentRankOutputPanel;
import com.evdevel.awebrank.ui.reports.currentrank.CurrentRankReport;
import com.evdevel.awebrank.ui.reports.currentrank.CurrentRankReport2;
import com.evdevel.emailclient.ServerEmailAccount;
import com.evdevel.ui.ChoiceGroup;
import com.evdevel.util.JulianDay;

import java.awt.Container;
import java.awt.Window;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Rank history is imported from a CSV file into an open project, or into a new one, through the
 * wizard's last step as Finish runs it, with the columns as the wizard's column step maps them.
 */
class CsvRankImporterTest
{
	@TempDir
	File dataFolder;

	/** The program with its window, as Application.run() has it; a new project is not checked. */
	@BeforeEach
	void window() throws Exception
	{
		// Every test gets its own temporary folder as the program's data folder.
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		// the project's window needs the main frame, made once as Application.run() makes it
		if (UserInterface.getMainFrame() == null) {
			UserInterface.SetLogHandler();
		}
		// The new project is not checked on the engines after it is created.
		ApplicationOption.SetUpdateNewPrjAfterCreateIt(false);
		// noWindow turns this off again so later tests run without the user interface.
		showUi(true);
	}

	@AfterEach
	void noWindow() throws Exception
	{
		showUi(false);
	}

	private static void showUi(boolean on) throws Exception
	{
		// showUiEnabled is a private static field of AbstractApplication, reachable only by
		// reflection.
		Field showUi = AbstractApplication.class.getDeclaredField("showUiEnabled");
		showUi.setAccessible(true);
		showUi.set(null, Boolean.valueOf(on));
	}

	@Test
	void csvRowsBecomeRankRecordsOfTheProject() throws Exception
	{
		// an engine the program knows, the CSV's Google: the project has none yet, the import adds it
		int engineId = ((Integer) SearchEngineRegistry.getInstance().getSubEngineIds().iterator().next()).intValue();
		ArrayList keywords = new ArrayList();
		keywords.add(new Query("rank tracker"));
		keywords.add(new Query("seo software"));
		ArrayList domains = new ArrayList();
		String[] sites = {"http://example.com", "http://example.org"};
		for (int i = 0; i < sites.length; i++) {
			// as the project dialog's URL editor makes a site: with its default alias and page
			DomainValue site = new DomainValue(sites[i]);
			site.CreateDefaultAlias();
			site.AddPage(new DomainPage("", false, -1));
			domains.add(site);
		}
		// A copy of the keyword list is used, so the project's list and the template's list are
		// separate objects.
		Application.SetNewProject(new ArrayList(), new ArrayList(), new ArrayList(keywords), new ArrayList(),
			domains, new ArrayList(), "Demo", new HashMap(), false, new ServerEmailAccount(), new Vector(),
			new Hashtable(), null, null);
		Project project = Application.GetProject();

		File csv = new File(dataFolder, "ranks.csv");
		FileWriter out = new FileWriter(csv);
		out.write("Keyword,Engine,URL,Position,Page,Date\n");
		String[] urls = {"http://example.com/prices", "http://example.org/"};
		// This writes four rows, two days for each keyword. "rank tracker" is at position 2 on
		// example.com/prices and "seo software" at position 3 on example.org/. The assertions
		// below expect one less: 1 and 2.
		for (int k = 0; k < 2; k++)
			for (int day = 15; day <= 16; day++)
				out.write(((Query) keywords.get(k)).GetName() + ",Google," + urls[k] + "," + (k + 2) + ",1,2010-03-" + day + "\n");
		out.close();

		ImportCsvTemplate template = template(csv, engineId, keywords, new ArrayList());
		// With import disabled, the ranks go into the open project and no new project is made.
		template.setImportEnabled(false);
		// the keywords and URLs as the column step reads them from the file, taken by the wizard's steps
		template.setFieldNames(new ArrayList(java.util.Arrays.asList("seo software", "rank tracker")));
		template.setFieldAliases(new ArrayList(java.util.Arrays.asList(urls)));
		// the window shows the project (no engine, no days yet) when the wizard is opened
		CurrentRankReport2 shown = (CurrentRankReport2) ((CurrentRankReport) ChoiceGroup.getInstance().findItemById(0))
			.getView(CurrentRankReport.CURRENT_RANK_VIEW_INDEX);
		final CurrentRankOutputPanel view = (CurrentRankOutputPanel) shown.getActionBar();
		// Waits up to 30 s (300 × 100 ms) for the report's date panel to finish loading.
		for (int i = 0; i < 300 && !((DateRangePanel) shown.getPageModel()).isCompleted(); i++)
			Thread.sleep(100);
		// the ranks are written after the window has taken the engine the import added (as with a
		// file longer than this one)
		final CsvImportWizardStep wizard = new CsvImportWizardStep(project, template) {
			// The import calls clearCache before writing ranks. Holding it here, for up to 30 s,
			// until the view has finished reloading puts the writes after that reload.
			public void clearCache() {
				super.clearCache();
				for (int i = 0; i < 300 && !view.isCompleted(); i++)
					try { Thread.sleep(100); } catch (InterruptedException e) { }
			}
		};
		// Steps 3 and 4 are built and checked on the event thread as the wizard shows them. Finish
		// is reached only after both are complete.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (int i = 3; i <= 4; i++) {
					wizard.getSteps()[i].getPanel();
					assertTrue(wizard.getSteps()[i].isCompleted());
				}
			}
		});
		assertTrue(finish(wizard), "the wizard's last step accepts the project");

		// the open window shows them: its current rank view, on the newest day
		for (int i = 0; i < 300 && !shows((Vector) view.getRowsSnapshot(), urls[1], 2); i++)
			Thread.sleep(100);
		assertTrue(shows((Vector) view.getRowsSnapshot(), urls[1], 2), String.valueOf(view.getRowsSnapshot()));
		// Both CSV URLs belong to the project's two sites, so the import must not add another
		// site.
		assertEquals(2, project.GetStorage().getDomains(null).GetValues().size(), "no site is added again");
		for (int k = 0; k < 2; k++) {
			int keywordId = project.GetStorage().getQueries(null).GetQuery(((Query) keywords.get(k)).GetName()).GetID();
			for (int day = 15; day <= 16; day++) {
				int julianDay = new JulianDay(2010, 3, day).GetJulianDay();
				// The ranks are read from the month storage, which is opened for each day's date
				// first.
				project.GetMonthStorage().openForDate(project.getProjectName(), new JulianDay(julianDay).GetGregorianDate());
				assertTrue(shows(project.GetRankData(null, engineId, keywordId, null, julianDay, -1, false, true, false),
					urls[k], k + 1), "the keyword's rank on its page");
			}
		}
	}

	private static boolean shows(java.util.List ranks, String url, int position)
	{
		for (int r = 0; r < ranks.size(); r++)
			if (url.equals(((RankData) ranks.get(r)).GetURL()) && ((RankData) ranks.get(r)).GetPosition() == position)
				return true;
		return false;
	}

	@Test
	void csvRowsMakeANewProject() throws Exception
	{
		int engineId = ((Integer) SearchEngineRegistry.getInstance().getSubEngineIds().iterator().next()).intValue();
		ArrayList keywords = new ArrayList();
		keywords.add(new Query("rank tracker"));
		keywords.add(new Query("seo software"));
		ArrayList domains = new ArrayList();
		DomainValue site = new DomainValue("http://example.com");
		site.CreateDefaultAlias();
		site.AddPage(new DomainPage("", false, -1));
		domains.add(site);
		// the wizard is opened from the project that is open
		Application.SetNewProject(new ArrayList(), new ArrayList(), new ArrayList(keywords), new ArrayList(),
			new ArrayList(domains), new ArrayList(), "Demo", new HashMap(), false, new ServerEmailAccount(),
			new Vector(), new Hashtable(), null, null);

		File csv = new File(dataFolder, "Imported.csv");
		FileWriter out = new FileWriter(csv);
		out.write("Keyword,Engine,URL,Position,Page,Date\n");
		String[] rows = {"rank tracker,2,1,2010-03-15", "seo software,5,1,2010-03-15",
			"rank tracker,1,1,2010-04-15", "seo software,4,1,2010-04-15"};
		for (int i = 0; i < rows.length; i++)
			out.write(rows[i].replaceFirst(",", ",Google,http://example.com/,") + "\n");
		out.close();
		ImportCsvTemplate template = template(csv, engineId, keywords, domains);
		template.setImportEnabled(true);
		// the keywords and URLs as the column step reads them from the file, taken by the wizard's steps
		template.setFieldNames(new ArrayList(java.util.Arrays.asList("seo software", "rank tracker")));
		template.setFieldAliases(new ArrayList(java.util.Arrays.asList("http://example.com/")));
		final CsvImportWizardStep wizard = new CsvImportWizardStep(Application.GetProject(), template);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (int i = 3; i <= 4; i++) {
					wizard.getSteps()[i].getPanel();
					assertTrue(wizard.getSteps()[i].isCompleted());
				}
			}
		});
		assertTrue(finish(wizard), "the new name is accepted");

		Project project = Application.GetProject();
		// The new project takes the CSV file's name without ".csv".
		assertEquals("Imported", project.getProjectName());
		int found = 0;
		for (int k = 0; k < keywords.size(); k++)
			for (int month = 3; month <= 4; month++) {
				int keywordId = project.GetStorage().getQueries(null).GetQuery(((Query) keywords.get(k)).GetName()).GetID();
				int day = new JulianDay(2010, month, 15).GetJulianDay();
				project.GetMonthStorage().openForDate(project.getProjectName(), new JulianDay(day).GetGregorianDate());
				found += project.GetRankData(null, engineId, keywordId, null, day, -1, false, true, false).size();
			}
		// 2 keywords × 2 months = 4 ranks.
		assertEquals(4, found, "each keyword's rank on each day");
	}

	/** The template as the wizard's file, column, engine, keyword and URL steps leave it. */
	static ImportCsvTemplate template(File csv, int engineId, ArrayList keywords, ArrayList domains)
	{
		ImportCsvTemplate template = new ImportCsvTemplate();
		template.setInputFilePath(csv.getAbsolutePath());
		template.setFileEncoding("UTF-8");
		template.setCsvSeparator(",");
		template.setTextDelimiter("\"");
		template.setHeaderOnFirstRow(true);
		template.setDateFormat("yyyy-MM-dd");
		template.setRankHighPosition(1);
		template.setValidationEnabled(false);
		template.setComputeVisibility(false);
		// keyword, url, position, page and date combos, then the search engine column
		template.setFirstColumn(0);
		template.setSecondColumn(2);
		template.setThirdColumn(3);
		template.setFourthColumn(4);
		template.setFifthColumn(5);
		template.setKeyColumns(new int[] {1});
		// The CSV's engine value "Google" maps to this id.
		template.putColumnId("Google", Integer.valueOf(engineId));
		template.setQueries(new ArrayList(keywords));
		template.setDomainPages(new ArrayList());
		template.setDomainValues(new ArrayList(domains));
		template.setSelectedValues(new ArrayList());
		return template;
	}

	/** Finish as the wizard runs it: the last step's isCompleted on the event thread, its progress
	 * dialog closed with OK once the import is done. */
	static boolean finish(CsvImportWizardStep wizard) throws Exception
	{
		final ChooseProjectNameStep last = (ChooseProjectNameStep) wizard.getSteps()[5];
		// done[0] means the step has returned and done[1] holds its result. They are arrays so the
		// Runnable can write them.
		final boolean[] done = new boolean[2];
		// invokeLater is used because isCompleted runs the import behind a progress dialog.
		// Waiting for it here would stop the loop below that clicks the dialog's OK.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				last.getPanel();
				done[1] = last.isCompleted();
				done[0] = true;
			}
		});
		// Polls for up to 60 s, sleeping 100 ms after each pass.
		for (int i = 0; i < 600 && !done[0]; i++, Thread.sleep(100)) {
			Window[] all = Window.getWindows();
			for (int w = 0; w < all.length; w++)
				if (all[w] instanceof ImportingProjectRankDataDialog && all[w].isShowing()) {
					// The OK button is the first component of the content pane's third child, so
					// this depends on the dialog's layout.
					final AbstractButton ok = (AbstractButton) ((Container) ((JDialog) all[w]).getContentPane().getComponent(2)).getComponent(0);
					// The button is clicked only while its label reads "OK".
					if ("OK".equals(ok.getText()))
						SwingUtilities.invokeLater(new Runnable() { public void run() { ok.doClick(); } });
				}
		}
		return done[1];
	}

	@Test
	void theColumnStepReadsAFileWithoutHeaderWithItsDateFormatAndEmptyCells() throws Exception
	{
		File csv = new File(dataFolder, "ranks.csv");
		FileWriter out = new FileWriter(csv);
		// no header row, day.month.year dates, and no page numbers: the Page cells are empty
		out.write("rank tracker,Google,http://example.com/,2,,15.03.2010\n");
		out.close();
		ImportCsvTemplate template = template(csv, 0, new ArrayList(), new ArrayList());
		template.setHeaderOnFirstRow(false);
		template.setDateFormat("dd.MM.yyyy");
		// the columns as the file step names them without a header row
		template.setHeaders(new String[] {"1", "2", "3", "4", "5", "6"});
		// Step 1 of the wizard is the column step.
		final ChooseCSVColumnsStep step = (ChooseCSVColumnsStep) new CsvImportWizardStep(Application.GetProject(), template).getSteps()[1];
		final boolean[] done = new boolean[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				step.getPanel();
				done[0] = step.isCompleted();
			}
		});
		assertTrue(done[0], String.valueOf(step.getMessage()));
		// One row gives one date, in the file's own format.
		assertEquals("[15.03.2010]", template.getFilterValues().toString(), "the dates the step read");
	}
}
