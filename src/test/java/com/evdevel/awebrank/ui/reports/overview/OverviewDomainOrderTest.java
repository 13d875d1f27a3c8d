package com.evdevel.awebrank.ui.reports.overview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.prefs.ApplicationOption;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.emailclient.ServerEmailAccount;
import com.evdevel.project.ProjectWorkerManager;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.ChoiceGroup;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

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
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		if (UserInterface.getMainFrame() == null)
			UserInterface.SetLogHandler();
		ArrayList engines = new ArrayList();
		engines.add(SearchEngineRegistry.getInstance().getSubEngineIds().iterator().next());
		ArrayList keywords = new ArrayList();
		keywords.add(new Query("rank tracker"));
		ArrayList domains = new ArrayList();
		String[] names = {"http://bravo.com", "http://alpha.com", "http://charlie.com"};
		for (int i = 0; i < names.length; i++) {
			DomainValue site = new DomainValue(names[i]);
			site.CreateDefaultAlias();
			site.AddPage(new DomainPage("", false, -1));
			domains.add(site);
		}
		ApplicationOption.SetUpdateNewPrjAfterCreateIt(false);
		Field showUi = AbstractApplication.class.getDeclaredField("showUiEnabled");
		showUi.setAccessible(true);
		showUi.set(null, Boolean.TRUE);
		Application.SetNewProject(engines, new ArrayList(), keywords, new ArrayList(), domains,
			new ArrayList(), "Overview", new HashMap(), false, new ServerEmailAccount(), new Vector(),
			new Hashtable(), null, null);
		Project project = Application.GetProject();
		// the URL list sorted by domain, ascending, as the Edit URLs dialog stores it
		project.GetProjectStorage().setIntPreference("urls.crit", 1);
		project.GetProjectStorage().setBooleanPreference("urls.order", true);

		final OverviewRankReport overview = (OverviewRankReport) ChoiceGroup.getInstance().findItemById(4);
		final UserInterface ui = (UserInterface) AbstractUserInterface.getInstance();
		assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
			SwingUtilities.invokeAndWait(() -> ui.SetSelectedReportIndex(overview.getOrder()));
			awaitRefreshes();
			SwingUtilities.invokeAndWait(() -> overview.setActiveViewIndex(0));
			awaitRefreshes();
			JTable table = ((OverviewReportOutputPanel) ((OverviewReportSEView) overview.getActiveView()).getActionBar()).getActiveTable();
			ArrayList shown = new ArrayList();
			for (int i = 0; i < table.getColumnCount(); i++)
				shown.add(table.getColumnName(i));
			assertEquals("[http://alpha.com, http://bravo.com, http://charlie.com]", shown.toString());
		});
	}

	private static void awaitRefreshes() throws Exception
	{
		ProjectWorkerManager workers = ProjectWorkerManager.getInstance();
		do {
			Thread.sleep(1000);
			SwingUtilities.invokeAndWait(() -> {});
		} while (workers.getReportLocksAcquired() != workers.getReportLocksReleased());
	}
}
