/*
 * Sets up a project with one keyword and stores a position-3 rank for today through the helpers of
 * CurrentRankReportTest. It then generates the keyword rank report (type 4) as XML with three
 * chosen columns. Both the header element and the first item must carry the change and priority
 * elements.
 */
package com.evdevel.awebrank.reports.keywordrank;

import static com.evdevel.awebrank.reports.CurrentRankReportTest.reportTemplate;
import static com.evdevel.awebrank.reports.CurrentRankReportTest.storeRank;
import static com.evdevel.awebrank.ui.SEListManagerTest.setup;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.util.JulianDay;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The keyword rank report as XML (extension 5): the header row and each item hold the same
 * columns, so a transform lines them up.
 */
class KeywordRankXmlReportTest
{
	/**
	 * JUnit gives each test a fresh temporary folder, which serves as the application's data
	 * folder, so the report is written inside it.
	 */
	@TempDir
	File dataFolder;

	@Test
	void changeAndPriorityColumnsAreInTheHeaderAndInEachItem() throws Exception
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		// The first sub-engine id the registry yields, so the order is the registry's.
		Integer engineId = (Integer) SearchEngineRegistry.getInstance().getSubEngineIds().iterator().next();
		Project project = setup("Ranks", new ArrayList(Arrays.asList(engineId)), new Query("rank tracker"));
		int today = new JulianDay().GetJulianDay();
		storeRank(project, engineId, "rank tracker", "http://example.com/", today);

		// false: a single-day report, so the template is not marked multiple-date before it loads.
		ReportTemplate template = reportTemplate(dataFolder, project, 4, 5, today, false);
		// position, change, priority
		template.setSelectedColumns(new int[] { 0, 2, 9 });
		project.generateReport(new RankReport(project, template, true));

		String xml = new String(Files.readAllBytes(new File(template.getOutputFilePath()).toPath()), StandardCharsets.UTF_8);
		// Each substring runs from the first opening tag to the first closing tag, so only the
		// first item is checked. A missing tag makes indexOf return -1, and substring then throws.
		String header = xml.substring(xml.indexOf("<itemheader>"), xml.indexOf("</itemheader>"));
		String item = xml.substring(xml.indexOf("<item>"), xml.indexOf("</item>"));
		assertTrue(header.contains("<change>") && header.contains("<priority>"), header);
		// the keyword's priority is the default 0
		assertTrue(item.contains("<change>") && item.contains("<priority>0</priority>"), item);
	}
}
