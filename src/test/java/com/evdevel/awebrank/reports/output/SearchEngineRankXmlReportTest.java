/*
 * Tests that the XML form of the search engine rank time report writes well-formed items and
 * groups. Each test first points the application at a fresh data folder. It then builds a project
 * and a report template with the shared helpers from the report and list-manager tests. Two tests
 * drive a ReportWriter by hand, giving one day of columns and then one addChart call per page, so
 * they can feed rows that a real rank check would not produce. The middle test runs the whole
 * report through project.generateReport instead. Each test then reads the written file back and
 * counts or looks for tags.
 */
package com.evdevel.awebrank.reports.output;

import static com.evdevel.awebrank.reports.CurrentRankReportTest.reportTemplate;
import static com.evdevel.awebrank.reports.CurrentRankReportTest.storeRank;
import static com.evdevel.awebrank.ui.SEListManagerTest.setup;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.reports.EmailReportTest;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.MultipleDateOutputPanel;
import com.evdevel.util.JulianDay;

import java.awt.Color;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The search engine rank in time report as XML (extension 5): each row of a section is written
 * as a closed item, and the row an engine without ranks gets for a page carries that engine.
 */
class SearchEngineRankXmlReportTest
{
	/**
	 * JUnit gives each test its own empty folder, so the configuration, the project database and
	 * the report files of one test never reach another.
	 */
	@TempDir
	File dataFolder;

	@Test
	void rowOfAnEngineNotRegisteredKeepsTheSectionsOtherRows() throws Exception
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		// The registry is only filled after SetupTestsConfiguration, so this lookup must come
		// after that call; it takes whichever sub-engine the iterator yields first.
		Integer engineId = (Integer) SearchEngineRegistry.getInstance().getSubEngineIds().iterator().next();
		int unknownEngine = 12345;
		// This guards the premise: if 12345 were ever registered, the first row would no longer be
		// the unregistered case under test.
		assertFalse(SearchEngineRegistry.getInstance().hasSubEngineId(unknownEngine));
		Project project = setup("Ranks", new ArrayList(Arrays.asList(engineId)), new Query("rank tracker"));
		int today = new JulianDay().GetJulianDay();

		ReportTemplate template = reportTemplate(dataFolder, project, 3, 5, today, true);
		// The writer is used directly rather than through generateReport, so that a row can carry
		// an engine id with no ranks in storage.
		ReportWriter writer = (ReportWriter) new SearchEngineRankTimeReport(project, template, true).createReportWriter();

		// one day; the first row's engine is not registered, the second is the project's engine
		Vector days = new Vector();
		days.add(new JulianDay(today));
		Vector rows = new Vector();
		rows.add(row(unknownEngine, "http://a.test/"));
		rows.add(row(engineId.intValue(), "http://example.com/"));
		DomainPage page = (DomainPage) template.getDomainPagesResultSet().GetDomainPages().get(0);
		// The calls follow the order a report fill uses: header, then the date columns, then one
		// chart per page, then footer, and the file is read only after Close.
		writer.AddHeader();
		writer.setRows(days);
		// The query id and page id pick the section that these rows are written under.
		writer.addChart(Integer.valueOf(template.getQueryIdByName("rank tracker")), Integer.valueOf(page.GetId()), rows, null);
		writer.AddFooter();
		writer.Close();

		String xml = new String(Files.readAllBytes(new File(template.getOutputFilePath()).toPath()), StandardCharsets.UTF_8);
		// split drops trailing empty pieces, but no item tag ends the file, so pieces minus one is
		// the tag count: "a<item>b<item>c" splits into 3 pieces, giving 2. The document is passed
		// as the failure message.
		assertEquals(2, xml.split("<item>").length - 1, xml);
		assertEquals(2, xml.split("</item>").length - 1, xml);
		assertTrue(xml.contains("<url>http://example.com/</url>"), xml);
	}

	@Test
	void pageRankedOnOneOfTwoEnginesGetsARowNamedForTheOther() throws Exception
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		Iterator ids = SearchEngineRegistry.getInstance().getSubEngineIds().iterator();
		Integer ranked = (Integer) ids.next();
		// This needs at least two registered sub-engines; the second gets no stored rank.
		Integer unranked = (Integer) ids.next();
		Project project = setup("Ranks", new ArrayList(Arrays.asList(ranked, unranked)), new Query("rank tracker"));
		int today = new JulianDay().GetJulianDay();
		// a rank check on the first engine found the site's page (its own URL) at position 3; none
		// ran on the second
		storeRank(project, ranked, "rank tracker", "http://example.com", today);

		ReportTemplate template = reportTemplate(dataFolder, project, 3, 5, today, true);
		project.generateReport(new SearchEngineRankTimeReport(project, template, true));

		String xml = new String(Files.readAllBytes(new File(template.getOutputFilePath()).toPath()), StandardCharsets.UTF_8);
		String name = SearchEngineRegistry.getInstance().getDisplayNameById(unranked.intValue());
		// The name is matched with its ampersands escaped, as they appear in XML text.
		assertTrue(xml.contains("<searchengine>" + name.replaceAll("&", "&amp;") + "</searchengine>"), xml);
	}

	/** E-mail mode, grouped by page: a page whose section has no rows closes the open group in the e-mail copy too. */
	@Test
	void emailCopyClosesTheGroupBeforeAPageWithoutRows() throws Exception
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		Integer engineId = (Integer) SearchEngineRegistry.getInstance().getSubEngineIds().iterator().next();
		Project project = EmailReportTest.newProject("Ranks", new ArrayList(Arrays.asList(engineId)), new String[] { "rank tracker" },
			"http://example.com", "http://example.org");
		int today = new JulianDay().GetJulianDay();
		ReportTemplate template = reportTemplate(dataFolder, project, 3, 5, today, true);
		// as fillReport leaves the report once a section is written
		ReportWriter writer = new ReportWriter(new SearchEngineRankTimeReport(project, template, true) {{ saveWithoutPrompt = false; }}, true);

		Vector days = new Vector();
		days.add(new JulianDay(today));
		Vector rows = new Vector();
		rows.add(row(engineId.intValue(), "http://example.com/"));
		ArrayList pages = template.getDomainPagesResultSet().GetDomainPages();
		Integer query = Integer.valueOf(template.getQueryIdByName("rank tracker"));
		writer.AddHeader();
		writer.setRows(days);
		writer.addChart(query, Integer.valueOf(((DomainPage) pages.get(0)).GetId()), rows, null);
		// The second page gets an empty row vector, which is the case being tested.
		writer.addChart(query, Integer.valueOf(((DomainPage) pages.get(1)).GetId()), new Vector(), null);
		writer.AddFooter();
		writer.Close();

		// The e-mail copy is written to a secondary path, not to the template's main output file.
		String xml = new String(Files.readAllBytes(new File(ReportUtils.getSecondaryXmlPath(template)).toPath()), StandardCharsets.UTF_8);
		// Open and close group tags are compared with each other rather than with a fixed count,
		// since the number of groups is not what is being tested.
		assertEquals(xml.split("<group>").length - 1, xml.split("</group>").length - 1, xml);
	}

	private static MultipleDateOutputPanel.MultipleDateRow row(int engineId, String url)
	{
		// The row has one position slot, matching the single day given to setRows. rowIndex
		// carries the engine id, prefix carries the URL, and position 2 is the rank on that day.
		MultipleDateOutputPanel.MultipleDateRow row = new MultipleDateOutputPanel.MultipleDateRow(1);
		row.rowIndex = engineId;
		row.prefix = url;
		row.backgroundColor = Color.WHITE;
		row.positions[0] = 2;
		return row;
	}
}
