package com.evdevel.awebrank.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.crawl.AbstractRankTask;
import com.evdevel.awebrank.crawl.RankJob;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.project.ProjectUpdater;
import com.evdevel.awebrank.reports.currentrank.CurrentRankReportSection;
import com.evdevel.awebrank.reports.export.TopSitesReport2;
import com.evdevel.awebrank.reports.html.SeRankReport;
import com.evdevel.awebrank.reports.keywordrank.RankReport;
import com.evdevel.awebrank.reports.overview.OverviewReport;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.ReportTemplateUIManager;
import com.evdevel.awebrank.ui.SEListManagerTest;
import com.evdevel.awebrank.ui.reportmanager.OutputOptionsWizard;
import com.evdevel.awebrank.ui.reportmanager.ReportDeployWizardStep;
import com.evdevel.awebrank.ui.reportmanager.ReportWizard;
import com.evdevel.awebrank.ui.reportmanager.SelectReportType;
import com.evdevel.awebrank.ui.reportmanager.exportrank.ExportReportWizard;
import com.evdevel.awebrank.ui.triggermanager.TriggerTemplateWizard;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.ui.AbstractUIManager;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.ui.wizard.WizardStep;
import com.evdevel.util.JulianDay;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Current rank report (type 0) as CSV text: a project is set up as for a new project, a rank
 * check result is stored through the project's updater as a finished rank job, and a current rank
 * report of that day is generated to a file by the generator Project.GenerateReport picks for it;
 * the Overview report lists the day's ranks; the report, trigger and export wizards give their
 * templates the type chosen, and an edit from the report manager keeps the template's name and type.
 */
public class CurrentRankReportTest
{
	@TempDir
	File dataFolder;

	@Test
	void storedRankIsWrittenToTheCsvReport() throws Exception
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		Integer engineId = (Integer) SearchEngineRegistry.getInstance().getSubEngineIds().iterator().next();
		String engineName = SearchEngineRegistry.getInstance().getDisplayNameById(engineId.intValue());
		Project project = newProject(engineId);
		int today = new JulianDay().GetJulianDay();
		String url = "http://example.com/";
		storeRank(project, engineId, "rank tracker", url, today);

		// the settings the quick report dialog gives a CSV current rank report of today
		ReportTemplate template = reportTemplate(project, 0, 3, today);
		// the current rank view's table columns (position, last position, change, page, best); its
		// tree column, the URL, is not among them
		template.setSelectedColumns(new int[] { 0, 1, 2, 3, 4 });
		project.generateReport(new CurrentRankReportSection(project, template, true));

		File report = new File(template.getOutputFilePath());
		assertTrue(report.isFile(), report.getPath());
		String text = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
		assertTrue(text.contains(engineName + ",rank tracker,12500," + url + ",3,"), text);
	}

	@Test
	void searchEngineRankReportIsWritten() throws Exception
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		Integer engineId = (Integer) SearchEngineRegistry.getInstance().getSubEngineIds().iterator().next();
		Project project = newProject(engineId);
		int today = new JulianDay().GetJulianDay();
		storeRank(project, engineId, "rank tracker", "http://example.com/", today);
		storeRank(project, engineId, "blue widgets", "http://example.com/", today);

		// HTML, with the template's visibility section off (its default)
		ReportTemplate template = reportTemplate(project, 3, 2, today);
		project.generateReport(new SeRankReport(project, template, true));
		File report = new File(template.getOutputFilePath());
		assertTrue(report.isFile(), report.getPath());
		assertTrue(new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8).contains("http://example.com/"));

		// CSV: one row for each engine, keyword and site
		template = reportTemplate(project, 3, 3, today);
		project.generateReport(new SeRankReport(project, template, true));
		String text = new String(Files.readAllBytes(new File(template.getOutputFilePath()).toPath()), StandardCharsets.UTF_8);
		assertEquals(2, text.split("http://example.com/,").length - 1, text);
	}

	@Test
	void topSitesReportIsWritten() throws Exception
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		Integer engineId = (Integer) SearchEngineRegistry.getInstance().getSubEngineIds().iterator().next();
		Project project = newProject(engineId);
		int today = new JulianDay().GetJulianDay();
		// the engine's result lists of two rank checks: its top sites, which swapped places today
		String[] sites = { "http://a.test/", "http://b.test/" };
		for (int day = today - 1; day <= today; day++) {
			storeTopSites(project, engineId, day, sites);
			sites = new String[] { sites[1], sites[0] };
		}
		useProgramTransforms(dataFolder);

		ReportTemplate template = reportTemplate(project, 1, 2, today);
		project.generateReport(new TopSitesReport2(project, template, true));
		File report = new File(template.getOutputFilePath());
		String html = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
		assertTrue(html.contains("http://a.test/") && !html.startsWith("<?xml"), html);

		template = reportTemplate(project, 1, 3, today);
		project.generateReport(new TopSitesReport2(project, template, true));
		String text = new String(Files.readAllBytes(new File(template.getOutputFilePath()).toPath()), StandardCharsets.UTF_8);
		int first = text.indexOf(",rank tracker,1,http://b.test/,");
		assertTrue(first > 0 && first < text.indexOf(",rank tracker,2,http://a.test/,"), text);
	}

	@Test
	void mailedKeywordRankHtmlReportIsWrittenInAFolderNamedXml() throws Exception
	{
		// no program folder, so the built-in engines are used (topSitesReportIsWritten leaves it set)
		Field folder = com.evdevel.ApplicationBase.class.getDeclaredField("workingDirectory");
		folder.setAccessible(true);
		folder.set(null, null);
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		Integer engineId = (Integer) SearchEngineRegistry.getInstance().getSubEngineIds().iterator().next();
		Project project = newProject(engineId);
		int today = new JulianDay().GetJulianDay();
		storeRank(project, engineId, "rank tracker", "http://example.com/", today);
		try {
			useProgramTransforms(dataFolder);
			ReportUtils.setTransformUsed(4, true, false);

			// a keyword rank report (type 4) as HTML through the transform, to be mailed, saved in
			// a folder whose name ends in "_xml": the mailed copy's XML goes beside the report
			ReportTemplate template = reportTemplate(project, 4, 2, today);
			template.setPath(new File(dataFolder, "reports_xml").getAbsolutePath());
			template.setEmail(true);
			project.generateReport(new RankReport(project, template, true));
			File report = new File(template.getOutputFilePath());
			assertTrue(report.isFile(), report.getPath());
			String html = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
			assertTrue(html.contains("rank tracker") && !html.startsWith("<?xml"), html);
		} finally {
			folder.set(null, null);
		}
	}

	@Test
	void topSitesExcelReportThatCannotBeWrittenIsAFailure() throws Exception
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		Integer engineId = (Integer) SearchEngineRegistry.getInstance().getSubEngineIds().iterator().next();
		Project project = newProject(engineId);
		int today = new JulianDay().GetJulianDay();
		storeTopSites(project, engineId, today, "http://a.test/");

		// Excel, to a path a folder already takes, so the workbook cannot be written there
		ReportTemplate template = reportTemplate(project, 1, 1, today);
		template.setBoolFlag(false); // not opened afterwards, so no error box either
		File taken = new File(template.getOutputFilePath());
		new File(taken, "other").mkdirs();
		TopSitesReport2 report = new TopSitesReport2(project, template, true);
		project.generateReport(report);
		assertTrue(taken.isDirectory());
		assertTrue(!report.isEmailReport() && report.getErrorMessage() != null, report.getErrorMessage());
	}

	@Test
	void overviewReportListsTheSitesRanks() throws Exception
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		Integer engineId = (Integer) SearchEngineRegistry.getInstance().getSubEngineIds().iterator().next();
		String engineName = SearchEngineRegistry.getInstance().getDisplayNameById(engineId.intValue());
		Project project = newProject(engineId);
		int today = new JulianDay().GetJulianDay();
		storeRank(project, engineId, "rank tracker", "http://example.com/", today);

		// the Overview report (type 2) of the day as CSV: per site and engine, the rank for each keyword
		ReportTemplate template = reportTemplate(project, 2, 3, today);
		project.generateReport(new OverviewReport(project, template, true));
		String text = new String(Files.readAllBytes(new File(template.getOutputFilePath()).toPath()), StandardCharsets.UTF_8);
		assertTrue(text.contains("http://example.com," + engineName + ",") && text.contains("rank tracker,3,"), text);
	}

	@Test
	void wizardTemplatesKeepTheChosenType() throws Exception
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		Project project = newProject((Integer) SearchEngineRegistry.getInstance().getSubEngineIds().iterator().next());
		ProjectResultSet projects = Application.GetApplicationStorage().getProjects((DatabaseAccess) null);

		// Custom reports > New, "Report query rank" (the second type), Next up to the output page, then
		// Finish with the name the name prompt gives
		ReportWizard wizard = new ReportWizard(project, null, null, projects);
		nextToOutputPage(wizard, 1);
		ReportTemplate template = (ReportTemplate) wizard.getPreferences();
		assertEquals(4, template.getType());
		assertEquals(ReportTemplate.TEMPLATE_KIND_REPORT, template.getTemplateKindValue());
		template.setTemplateName("Ranks by keyword");
		wizard.isFinishEnabled();

		// Manager > select it > Edit: the wizard gets the manager's template; the format is changed
		// on the output page and the edit finished; the manager then gives it with its name and type
		template = managerTemplate(project, "Ranks by keyword");
		assertEquals("Ranks by keyword", template.getTemplateName());
		wizard = new ReportWizard(project, null, template, projects);
		nextToOutputPage(wizard, -1);
		template.setExtension(3);
		wizard.isFinishEnabled();
		template = managerTemplate(project, "Ranks by keyword");
		assertEquals("Ranks by keyword", template.getTemplateName());
		assertEquals(4, template.getType());
		assertEquals(3, template.getExtension());

		// Triggers > New, "Report query rank" (the trigger wizard's second type), up to the output page
		TriggerTemplateWizard trigger = new TriggerTemplateWizard(project, null, null, projects);
		nextToOutputPage(trigger, 1);
		assertEquals(4, trigger.getPreferences().getType());

		// Export data > New top-sites export: its columns for the output options page
		ExportReportWizard export = new ExportReportWizard(project, null, null, projects);
		export.setPage(9);
		assertEquals(9, export.getPreferences().getType());
		assertNotNull(((ReportTemplate) export.getPreferences()).getExportSelectedColumns());
	}

	/**
	 * Next from page to page as the wizard dialog does (pages it skips are skipped), up to the
	 * output options page, which is built; on the type page the given type button (-1: the one
	 * shown) is clicked first.
	 */
	private static void nextToOutputPage(ReportDeployWizardStep wizard, int typeButton)
	{
		for (WizardStep step : wizard.getSteps()) {
			if (!step.isLastPage())
				continue;
			JPanel page = step.getPanel();
			if (step instanceof OutputOptionsWizard)
				return;
			if (step instanceof SelectReportType && typeButton >= 0)
				radioButtons(page, new ArrayList<JRadioButton>()).get(typeButton).doClick();
			assertTrue(step.isCompleted(), step.getClass().getName());
		}
	}

	@Test
	void competitionReportListsEachDayOnceWhenLoadedAgain() throws Exception
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		Integer engineId = (Integer) SearchEngineRegistry.getInstance().getSubEngineIds().iterator().next();
		Project project = newProject(engineId);
		int today = new JulianDay().GetJulianDay();
		storeTopSites(project, engineId, today, "http://a.test/");

		ReportTemplate template = reportTemplate(project, 6, 2, today);
		template.load(Application.GetApplicationStorage().getStorage(), project.GetProjectStorage().getDatabase(),
			project.getProjectName(), project.GetID());
		assertEquals(1, template.getDaysVector().size());
	}

	/** The report manager with the named template selected in its list: the template it edits. */
	private static ReportTemplate managerTemplate(Project project, String name) throws Exception
	{
		ReportTemplateUIManager manager = new ReportTemplateUIManager(project, 0);
		Field list = AbstractUIManager.class.getDeclaredField("mList");
		list.setAccessible(true);
		JComboBox combo = (JComboBox) list.get(manager);
		for (int i = 0; i < combo.getItemCount(); i++)
			if (name.equals(((ReportUITemplate) combo.getItemAt(i)).GetName()))
				combo.setSelectedIndex(i);
		Field selected = ReportTemplateUIManager.class.getDeclaredField("mTemplate");
		selected.setAccessible(true);
		return (ReportTemplate) selected.get(manager);
	}

	private static List<JRadioButton> radioButtons(Container panel, List<JRadioButton> found)
	{
		for (Component c : panel.getComponents()) {
			if (c instanceof JRadioButton)
				found.add((JRadioButton) c);
			else if (c instanceof Container)
				radioButtons((Container) c, found);
		}
		return found;
	}

	/** A rank check found the site at position 3 (index 2) on the first result page of the day. */
	public static void storeRank(Project project, Integer engineId, String keyword, String url, int day) throws Exception
	{
		ProjectStorage storage = project.GetStorage();
		Query query = storage.getQueries(null).GetQuery(keyword);
		RankJob job = new RankJob(0, engineId, query);
		ArrayList ranks = new ArrayList();
		ranks.add(new RankData(url, 0, 2, -1, AbstractRankTask.findMatchingPages(url,
			storage.getDomains(null).GetValues(), storage.getDomainAliases(null), storage.getIndexAliases())));
		job.setPageRankings(ranks);
		job.setTimestamp(12500); // the result count the engine reported (SearchScheduler stores it so)
		project.updateDatabase(new ProjectUpdater(day, project, null, null, day - 1), job);
	}

	/** A rank check of "rank tracker" that stored the engine's result list, its top sites, of the day. */
	static void storeTopSites(Project project, Integer engineId, int day, String... sites) throws Exception
	{
		RankJob job = new RankJob(0, engineId, project.GetStorage().getQueries(null).GetQuery("rank tracker"));
		job.setPageRankings(new ArrayList());
		job.setEngineRankings(new ArrayList(java.util.Arrays.asList(sites)));
		project.updateDatabase(new ProjectUpdater(day, project, null, null, day - 1), job);
	}

	/** The program's transforms beside its classes, and the styles a first start copies into the data folder. */
	static void useProgramTransforms(File dataFolder) throws Exception
	{
		Field folder = com.evdevel.ApplicationBase.class.getDeclaredField("workingDirectory");
		folder.setAccessible(true);
		File classes = new File(ReportUtils.class.getResource("/transforms").toURI()).getParentFile();
		folder.set(null, classes.getPath());
		new File(dataFolder, "styles").mkdirs();
		for (String name : new String[] { "header.xsl", "footer.xsl" })
			Files.copy(new File(classes, "styles/" + name).toPath(), new File(dataFolder, "styles/" + name).toPath());
	}

	/** A report of the day on all engines, keywords and sites, written to the reports folder. */
	private ReportTemplate reportTemplate(Project project, int type, int extension, int day)
	{
		return reportTemplate(dataFolder, project, type, extension, day, false);
	}

	/**
	 * A report of the day on all engines, keywords and sites, written to the reports folder in the
	 * data folder; one over several days (multipleDate) is marked so before it is loaded, as the
	 * load reads the date range template of such a report.
	 */
	public static ReportTemplate reportTemplate(File dataFolder, Project project, int type, int extension, int day,
		boolean multipleDate)
	{
		ReportTemplate template = new ReportTemplate();
		if (multipleDate)
			template.setMultipleDate(true);
		template.load(Application.GetApplicationStorage().getStorage(), project.GetProjectStorage().getDatabase(),
			project.getProjectName(), project.GetID());
		template.setUseProjectReportsPath(false);
		template.setSaveTempletized(false);
		template.setPath(new File(dataFolder, "reports").getAbsolutePath());
		template.setAllSes(true);
		template.setAllQueries(true);
		template.setAllUrls(true);
		template.setType(type);
		template.setExtension(extension);
		template.setDateId(day);
		return template;
	}

	/** A new project "Ranks" of the keywords "rank tracker" and "blue widgets" on the engine. */
	private static Project newProject(Integer engineId) throws Exception
	{
		return SEListManagerTest.setup("Ranks", new ArrayList(Arrays.asList(engineId)), new Query("rank tracker"),
			new Query("blue widgets"));
	}
}
