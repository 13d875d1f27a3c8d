/*
 * Sets up a one-page project, makes one database update throw, then saves two keyword analyses
 * through AnalysisSaver and checks the stored rows. The failing update must pass its
 * IllegalStateException to the caller. The two saves after it run under a 30-second preemptive
 * timeout, so a lock left held by the failed update shows up as a timeout rather than a hang. The
 * rows are then read back through readDatabases.
 */
package com.evdevel.keywordanalyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.db.ProjectDatabase3;
import com.evdevel.db.SqlQueries;
import com.evdevel.emailclient.ServerEmailAccount;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectDataAccess;
import com.evdevel.project.ProjectUpdater;
import com.evdevel.resultset.ResultSet;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Website optimisation saves each analysis into the project database (WebsiteAnalysisDialog:
 * the main site, then the compare site); a save that throws leaves the project lock free.
 */
class WebsiteAnalysisSaveTest
{
	@TempDir
	File dataFolder;

	@Test
	void analysesAreSavedAfterAFailedSave() throws Exception
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		ArrayList keywords = new ArrayList();
		keywords.add(new Query("rank tracker"));
		ArrayList domains = new ArrayList();
		DomainValue site = new DomainValue("http://example.com");
		site.AddPage(new DomainPage("", false, -1));
		domains.add(site);
		Project project = Project.GetInstance("Optimised");
		Application.GetApplicationStorage().grantProjectAccess("Optimised");
		project.Setup("Optimised", new ArrayList(), new ArrayList(), keywords, new ArrayList(), domains,
			new ArrayList(), new HashMap(), false, false, new ServerEmailAccount(), new Vector(),
			new Hashtable(), null, true, null);
		// The same database object is used for the failing update, both saves and the read.
		final ProjectDatabase3 db = project.GetProjectStorage().getDatabase();

		assertThrows(IllegalStateException.class, () -> AbstractProject.updateDatabase(db, new ProjectUpdater() {
			public void performUpdate() {
				throw new IllegalStateException("failed save");
			}
		}));
		// The saves run in another thread and are cut off after 30 seconds; the lambda's result,
		// the second analysis, is returned.
		KeywordAnalysisRun compared = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
			save(db, "http://example.com/");
			return save(db, "http://example.org/");
		});

		final ResultSet rows = new ResultSet();
		AbstractProject.readDatabases(db, new ProjectDataAccess() {
			public String getTitle() {
				return "KeywordOptimizationDataReader";
			}

			public void execute() throws SQLite.Exception {
				queryInto(SqlQueries.selectWebsiteOptimizations(), rows);
			}
		});
		// One row is expected per save.
		assertEquals(2, rows.GetRowCount());
		// Row 1 belongs to the second save; row[0] holds the analysis id and row[1] its URL.
		String[] row = (String[]) rows.GetRows().get(1);
		assertEquals(String.valueOf(compared.getId()), row[0]);
		assertEquals("http://example.org/", row[1]);
	}

	private static KeywordAnalysisRun save(ProjectDatabase3 db, String url) throws Exception
	{
		KeywordAnalysisRun analysis = new KeywordAnalysisRun("rank tracker", url, null, (byte) -1, null,
			AbstractApplication.getLogBridge(), AbstractApplication.getResourceBundle(), "", "");
		AnalysisSaver saver = new AnalysisSaver();
		saver.setAnalysis(analysis);
		// The analysis's id is read after this call; the check above expects it to match the
		// stored row.
		AbstractProject.updateDatabase(db, saver);
		return analysis;
	}
}
