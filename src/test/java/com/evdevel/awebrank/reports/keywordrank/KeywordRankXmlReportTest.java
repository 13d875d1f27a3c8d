package com.evdevel.awebrank.reports.keywordrank;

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
import com.evdevel.emailclient.ServerEmailAccount;
import com.evdevel.util.JulianDay;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The keyword rank report as XML (extension 5): the header row and each item hold the same
 * columns, so a transform lines them up.
 */
class KeywordRankXmlReportTest
{
	@TempDir
	File dataFolder;

	@Test
	void changeAndPriorityColumnsAreInTheHeaderAndInEachItem() throws Exception
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		Integer engineId = (Integer) SearchEngineRegistry.getInstance().getSubEngineIds().iterator().next();
		Project project = newProject(engineId);
		int today = new JulianDay().GetJulianDay();
		storeRank(project, engineId, "rank tracker", "http://example.com/", today);

		ReportTemplate template = new ReportTemplate();
		template.load(Application.GetApplicationStorage().getStorage(), project.GetProjectStorage().getDatabase(),
			project.getProjectName(), project.GetID());
		template.setUseProjectReportsPath(false);
		template.setSaveTempletized(false);
		template.setPath(new File(dataFolder, "reports").getAbsolutePath());
		template.setAllSes(true);
		template.setAllQueries(true);
		template.setAllUrls(true);
		template.setType(4);
		template.setExtension(5);
		template.setDateId(today);
		// position, change, priority
		template.setSelectedColumns(new int[] { 0, 2, 9 });
		project.generateReport(new RankReport(project, template, true));

		String xml = new String(Files.readAllBytes(new File(template.getOutputFilePath()).toPath()), StandardCharsets.UTF_8);
		String header = xml.substring(xml.indexOf("<itemheader>"), xml.indexOf("</itemheader>"));
		String item = xml.substring(xml.indexOf("<item>"), xml.indexOf("</item>"));
		assertTrue(header.contains("<change>") && header.contains("<priority>"), header);
		// the keyword's priority is the default 0
		assertTrue(item.contains("<change>") && item.contains("<priority>0</priority>"), item);
	}

	/** A rank check found the site at position 3 (index 2) on the first result page of the day. */
	private static void storeRank(Project project, Integer engineId, String keyword, String url, int day) throws Exception
	{
		ProjectStorage storage = project.GetStorage();
		RankJob job = new RankJob(0, engineId, storage.getQueries(null).GetQuery(keyword));
		ArrayList ranks = new ArrayList();
		ranks.add(new RankData(url, 0, 2, -1, AbstractRankTask.findMatchingPages(url,
			storage.getDomains(null).GetValues(), storage.getDomainAliases(null), storage.getIndexAliases())));
		job.setPageRankings(ranks);
		project.updateDatabase(new ProjectUpdater(day, project, null, null, day - 1), job);
	}

	/** What Application.SetNewProject does for a new project, without building the main window. */
	private static Project newProject(Integer engineId) throws Exception
	{
		ArrayList engines = new ArrayList();
		engines.add(engineId);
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
