package com.evdevel.awebrank.reports.output;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.crawl.AbstractRankTask;
import com.evdevel.awebrank.crawl.RankJob;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.project.ProjectUpdater;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.MultipleDateOutputPanel;
import com.evdevel.emailclient.ServerEmailAccount;
import com.evdevel.util.JulianDay;

import java.awt.Color;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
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
	@TempDir
	File dataFolder;

	@Test
	void rowOfAnEngineNotRegisteredKeepsTheSectionsOtherRows() throws Exception
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		Integer engineId = (Integer) SearchEngineRegistry.getInstance().getSubEngineIds().iterator().next();
		int unknownEngine = 12345;
		assertFalse(SearchEngineRegistry.getInstance().hasSubEngineId(unknownEngine));
		Project project = newProject(engineId);
		int today = new JulianDay().GetJulianDay();

		ReportTemplate template = new ReportTemplate();
		template.load(Application.GetApplicationStorage().getStorage(), project.GetProjectStorage().getDatabase(),
			project.getProjectName(), project.GetID());
		template.setUseProjectReportsPath(false);
		template.setSaveTempletized(false);
		template.setPath(new File(dataFolder, "reports").getAbsolutePath());
		template.setType(3);
		template.setMultipleDate(true);
		template.setExtension(5);
		template.setDateId(today);
		ReportWriter writer = (ReportWriter) new SearchEngineRankTimeReport(project, template, true).createReportWriter();

		// one day; the first row's engine is not registered, the second is the project's engine
		Vector days = new Vector();
		days.add(new JulianDay(today));
		Vector rows = new Vector();
		rows.add(row(unknownEngine, "http://a.test/"));
		rows.add(row(engineId.intValue(), "http://example.com/"));
		DomainPage page = (DomainPage) template.getDomainPagesResultSet().GetDomainPages().get(0);
		writer.AddHeader();
		writer.setRows(days);
		writer.addChart(Integer.valueOf(template.getQueryIdByName("rank tracker")), Integer.valueOf(page.GetId()), rows, null);
		writer.AddFooter();
		writer.Close();

		String xml = new String(Files.readAllBytes(new File(template.getOutputFilePath()).toPath()), StandardCharsets.UTF_8);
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
		Integer unranked = (Integer) ids.next();
		Project project = newProject(ranked, unranked);
		int today = new JulianDay().GetJulianDay();
		// a rank check on the first engine found the site's page (its own URL) at position 3; none
		// ran on the second
		ProjectStorage storage = project.GetStorage();
		RankJob job = new RankJob(0, ranked, storage.getQueries(null).GetQuery("rank tracker"));
		String url = "http://example.com";
		job.setPageRankings(new ArrayList(Arrays.asList(new RankData(url, 0, 2, -1, AbstractRankTask.findMatchingPages(url,
			storage.getDomains(null).GetValues(), storage.getDomainAliases(null), storage.getIndexAliases())))));
		project.updateDatabase(new ProjectUpdater(today, project, null, null, today - 1), job);

		ReportTemplate template = new ReportTemplate();
		template.setMultipleDate(true);
		template.load(Application.GetApplicationStorage().getStorage(), project.GetProjectStorage().getDatabase(),
			project.getProjectName(), project.GetID());
		template.setUseProjectReportsPath(false);
		template.setSaveTempletized(false);
		template.setPath(new File(dataFolder, "reports").getAbsolutePath());
		template.setType(3);
		template.setExtension(5);
		template.setDateId(today);
		project.generateReport(new SearchEngineRankTimeReport(project, template, true));

		String xml = new String(Files.readAllBytes(new File(template.getOutputFilePath()).toPath()), StandardCharsets.UTF_8);
		String name = SearchEngineRegistry.getInstance().getDisplayNameById(unranked.intValue());
		assertTrue(xml.contains("<searchengine>" + name.replaceAll("&", "&amp;") + "</searchengine>"), xml);
	}

	private static MultipleDateOutputPanel.MultipleDateRow row(int engineId, String url)
	{
		MultipleDateOutputPanel.MultipleDateRow row = new MultipleDateOutputPanel.MultipleDateRow(1);
		row.rowIndex = engineId;
		row.prefix = url;
		row.backgroundColor = Color.WHITE;
		row.positions[0] = 2;
		return row;
	}

	/** What Application.SetNewProject does for a new project, without building the main window. */
	private static Project newProject(Integer... engineIds) throws Exception
	{
		ArrayList engines = new ArrayList(Arrays.asList(engineIds));
		ArrayList keywords = new ArrayList();
		keywords.add(new Query("rank tracker"));
		ArrayList domains = new ArrayList();
		DomainValue site = new DomainValue("http://example.com");
		site.AddPage(new DomainPage("", false, -1));
		domains.add(site);
		Project project = Project.GetInstance("Ranks");
		Application.GetApplicationStorage().grantProjectAccess("Ranks");
		project.Setup("Ranks", engines, new ArrayList(), keywords, new ArrayList(), domains,
			new ArrayList(), new HashMap(), false, false, new ServerEmailAccount(), new Vector(),
			new Hashtable(), null, true, null);
		return project;
	}
}
