package com.evdevel.awebrank.ui.reports.inputpanels;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.prefs.ApplicationOption;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.emailclient.ServerEmailAccount;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The report input panels with the search engine list stored on top: after the competition
 * layout and the tree layout, the stacked layout shows the search engine list over the keyword
 * list.
 */
class ReportInputPanelManagerTest
{
	@TempDir
	File dataFolder;

	@Test
	void stackedLayoutAfterCompetitionShowsTheLists() throws Exception
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		if (UserInterface.getMainFrame() == null)
			UserInterface.SetLogHandler();
		ArrayList engines = new ArrayList();
		engines.add(SearchEngineRegistry.getInstance().getSubEngineIds().iterator().next());
		ArrayList keywords = new ArrayList();
		keywords.add(new Query("rank tracker"));
		ApplicationOption.SetUpdateNewPrjAfterCreateIt(false);
		Field showUi = AbstractApplication.class.getDeclaredField("showUiEnabled");
		showUi.setAccessible(true);
		showUi.set(null, Boolean.TRUE);
		try {
			Application.SetNewProject(engines, new ArrayList(), keywords, new ArrayList(), new ArrayList(),
				new ArrayList(), "Panels", new HashMap(), false, new ServerEmailAccount(), new Vector(),
				new Hashtable(), null, null);
			ReportInputPanelManager manager = ReportInputPanelManager.getInstance(Application.GetProject());
			Application.GetStorage().putInt("Divider.TopPanel", 1); // search engines on top
			SwingUtilities.invokeAndWait(() -> {
				manager.showPanel(ReportInputPanelManager.MODE_COMPETITION);
				manager.showPanel(ReportInputPanelManager.MODE_TREE);
				manager.showPanel(5); // the stacked layout
			});
			JSplitPane topSplit = (JSplitPane) field(manager, "topSplit");
			assertSame(field(manager, "seListPanel"), topSplit.getTopComponent(), "top");
			assertSame(field(manager, "queryListPanel"), topSplit.getBottomComponent(), "bottom");
		}
		finally {
			showUi.set(null, Boolean.FALSE);
		}
	}

	private static Object field(Object owner, String name) throws Exception
	{
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
