/*
 * Checks that removing a day's data and resetting a project both clear that day's rank rows and
 * its entry among the days with data, and that the project still stores a new keyword afterwards.
 * Each test first calls newProject, which fills engineId, keywords and domains; checkDay and
 * importToday then read those fields. JUnit makes a new instance for each test by default, so the
 * two lists start empty in each test. checkDay imports a one-row CSV for today when it expects a
 * row, then asserts both the row count and the day set.
 */
package com.evdevel.awebrank.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.imports.csv.CsvImportWizardStep;
import com.evdevel.awebrank.imports.csv.CsvRankImporter;
import com.evdevel.awebrank.imports.csv.ImportCsvTemplate;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.emailclient.ServerEmailAccount;
import com.evdevel.util.JulianDay;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Remove data (what the remove-data dialog runs for a day of the current month) and Reset project
 * on a project with one checked day: its rank rows and the day are gone, and the project takes
 * the next write.
 */
class RemoveDataTest
{
	@TempDir
	File dataFolder;

	/**
	 * The first sub-engine id from the registry. The import maps its "Google" engine value to this
	 * id, and every rank lookup asks for it.
	 */
	private int engineId;

	/**
	 * Today as a Julian day number. It is used for both ends of each removed range and in every
	 * rank and day lookup.
	 */
	private final int today = new JulianDay(new Date()).GetJulianDay();

	private final ArrayList keywords = new ArrayList();

	private final ArrayList domains = new ArrayList();

	@Test
	void removeDataAndResetLeaveNoRankRowsOfTheDay() throws Exception
	{
		Project project = newProject("RemoveDemo");

		checkDay(project, keywords, domains, 1);
		// Three steps in this order: drop the rank rows in the range, drop the days, then tell the
		// project. The following checkDay with 0 asserts that no row and no day remain.
		project.RemoveDataSelectedRange(today, today);
		project.DeleteDaysRange(today, today);
		project.NotifyDateIntervalRemoved(today, today);
		checkDay(project, keywords, domains, 0);
		assertLaterWriteWorks(project, "after removal");

		// Imports today again so that the reset has a row and a day to clear.
		checkDay(project, keywords, domains, 1);
		project.ResetProject();
		checkDay(project, keywords, domains, 0);
		assertLaterWriteWorks(project, "after reset");
	}

	@Test
	void rankCheckedAfterResetIsStoredWithItsUrl() throws Exception
	{
		Project project = newProject("ResetDemo");

		checkDay(project, keywords, domains, 1);
		project.ResetProject();
		checkDay(project, keywords, domains, 1);
		// Re-reads the storage as reopening the project does, so the lookup below sees what was
		// stored and not only what is held in memory.
		project.GetStorage().afterOpen(); // what opening the project again reads
		int keywordId = project.GetStorage().getQueries(null).GetQuery("rank tracker").GetID();
		// The row read back must carry the page URL from the CSV, not just the bare site.
		RankData rank = (RankData) project.GetRankData(null, engineId, keywordId, null, today, -1, false, true, false).get(0);
		assertEquals("http://example.com/prices", rank.GetURL());
	}

	/** Makes and opens a project of the name with the keyword "rank tracker" and the site example.com. */
	private Project newProject(String name) throws Exception
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		if (UserInterface.getMainFrame() == null) {
			UserInterface.SetLogHandler();
		}
		// Iterator.next throws NoSuchElementException if the registry lists no sub-engines.
		engineId = ((Integer) SearchEngineRegistry.getInstance().getSubEngineIds().iterator().next()).intValue();
		keywords.add(new Query("rank tracker"));
		DomainValue site = new DomainValue("http://example.com");
		site.CreateDefaultAlias();
		site.AddPage(new DomainPage("", false, -1));
		domains.add(site);
		Application.SetNewProject(new ArrayList(), new ArrayList(), keywords, new ArrayList(), domains,
			new ArrayList(), name, new HashMap(), false, new ServerEmailAccount(), new Vector(),
			new Hashtable(), null, null);
		return Application.GetProject();
	}

	/**
	 * Checks today's rank rows and whether today is a day with data; with 1 expected row, checks
	 * today first (imports a rank of the project's site for it).
	 */
	private void checkDay(Project project, ArrayList keywords, ArrayList domains, int expected) throws Exception
	{
		// Only an expected count of 1 imports anything, so a check for 0 adds no data before it
		// looks.
		if (expected == 1) {
			importToday(project, keywords, domains);
		}
		int keywordId = project.GetStorage().getQueries(null).GetQuery("rank tracker").GetID();
		assertEquals(expected, project.GetRankData(null, engineId, keywordId, null, today, -1, false, true, false).size());
		// The day set is keyed by the Julian day written as a string, for example "2460000" for
		// that day number.
		boolean hasDay = ProjectStorage.getAllDays(project.GetStorage().getDatabase()).GetKeys().contains(String.valueOf(today));
		assertEquals(expected == 1, hasDay, "today among the days with data");
	}

	private void assertLaterWriteWorks(Project project, String name)
	{
		ProjectComponent added = new ProjectComponent(name, 3);
		added.value = new Query(name);
		project.UpdateQuery(added);
		assertTrue(project.GetStorage().getQueries(null).ContainsReversedKey(name), name);
	}

	/**
	 * Writes a header row and one data row dated today, then imports it through the CSV importer.
	 */
	private void importToday(Project project, ArrayList keywords, ArrayList domains) throws Exception
	{
		File csv = new File(dataFolder, "ranks.csv");
		FileWriter out = new FileWriter(csv);
		out.write("Keyword,Engine,URL,Position,Page,Date\n");
		out.write("\"rank tracker\",\"Google\",\"http://example.com/prices\",3,1,"
			+ new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "\n");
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
		// Column mapping for the header above: Keyword 0, URL 2, Position 3, Page 4 and Date 5.
		// Column 1 (Engine) is the key column, and putColumnId turns its value "Google" into
		// engineId.
		template.setFirstColumn(0);
		template.setSecondColumn(2);
		template.setThirdColumn(3);
		template.setFourthColumn(4);
		template.setFifthColumn(5);
		template.setKeyColumns(new int[] {1});
		template.putColumnId("Google", Integer.valueOf(engineId));
		template.setQueries(new ArrayList(keywords));
		template.setDomainValues(new ArrayList(domains));
		// run() is called directly, so the import finishes before the assertions that follow.
		new CsvRankImporter(new CsvImportWizardStep(project, template)).run();
	}
}
