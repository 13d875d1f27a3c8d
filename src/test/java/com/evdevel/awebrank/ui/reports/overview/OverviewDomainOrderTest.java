/*
 * Checks that the Overview tab's URL view puts its domain columns in the order stored as the
 * project's URL sort, not in the order the domains were added. Three sites are created out of
 * alphabetical order and the sort preferences are written before the view is first shown. The
 * column names are then read inside a preemptive timeout.
 */
package com.evdevel.awebrank.ui.reports.overview;

import static com.evdevel.awebrank.ui.SEListManagerTest.startProgram;
import static com.evdevel.awebrank.ui.reports.currentrank.CurrentRankViewsTest.firstEngine;
import static com.evdevel.awebrank.ui.reports.currentrank.CurrentRankViewsTest.newProject;
import static com.evdevel.awebrank.ui.reports.currentrank.CurrentRankViewsTest.queries;
import static com.evdevel.awebrank.ui.reports.currentrank.CurrentRankViewsTest.showUserInterface;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.ChoiceGroup;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import javax.swing.JTable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Overview tab's URL view: its domain columns follow the project's URL sort order.
 */
class OverviewDomainOrderTest
{
	@TempDir
	File dataFolder;

	@Test
	void domainColumnsFollowStoredAscendingOrder() throws Exception
	{
		startProgram(dataFolder);
		ArrayList domains = new ArrayList();
		// The names are deliberately out of alphabetical order, so a table that kept insertion
		// order would show bravo first and fail the assertion.
		String[] names = {"http://bravo.com", "http://alpha.com", "http://charlie.com"};
		for (int i = 0; i < names.length; i++) {
			DomainValue site = new DomainValue(names[i]);
			// Each site is set up the same way as in OverviewRefreshTest: a default alias plus a
			// page with an empty path.
			site.CreateDefaultAlias();
			site.AddPage(new DomainPage("", false, -1));
			domains.add(site);
		}
		// This leaves the window switched on for the rest of the run and stops a new project from
		// being checked on the engines, so it has no ranks.
		showUserInterface();
		Project project = newProject("Overview", firstEngine(), queries("rank tracker"), domains);
		// the URL list sorted by domain, ascending, as the Edit URLs dialog stores it
		project.GetProjectStorage().setIntPreference("urls.crit", 1);
		project.GetProjectStorage().setBooleanPreference("urls.order", true);

		final OverviewRankReport overview = (OverviewRankReport) ChoiceGroup.getInstance().findItemById(4);
		final UserInterface ui = (UserInterface) AbstractUserInterface.getInstance();
		assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
			// The tab is clicked, view 0 is shown, and the helper returns once the refreshes it
			// starts are done.
			OverviewRefreshTest.showView(ui, overview, 0);
			JTable table = ((OverviewReportOutputPanel) ((OverviewReportSEView) overview.getActiveView()).getActionBar()).getActiveTable();
			ArrayList shown = new ArrayList();
			for (int i = 0; i < table.getColumnCount(); i++)
				shown.add(table.getColumnName(i));
			// The expected list holds exactly the three domain names, so the table must show one
			// column per domain and no others.
			assertEquals("[http://alpha.com, http://bravo.com, http://charlie.com]", shown.toString());
		});
	}
}
