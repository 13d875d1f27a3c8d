package com.evdevel.awebrank.ui.reports.inputpanels;

import static com.evdevel.awebrank.ui.reports.currentrank.CurrentRankViewsTest.onNewProjectInWindow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.evdevel.awebrank.Application;

import java.io.File;
import java.lang.reflect.Field;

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
	static File dataFolder;

	@Test
	void stackedLayoutAfterCompetitionShowsTheLists() throws Throwable
	{
		onNewProjectInWindow(dataFolder, "Panels", () -> {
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
		});
	}

	@Test
	void swapInUrlTreeModeIsStored() throws Throwable
	{
		onNewProjectInWindow(dataFolder, "Swap", () -> {
			ReportInputPanelManager manager = ReportInputPanelManager.getInstance(Application.GetProject());
			Application.GetStorage().putInt("Divider.TopPanel", 0); // keywords on top
			SwingUtilities.invokeAndWait(() -> {
				manager.showPanel(ReportInputPanelManager.MODE_URL_TREE);
				manager.swapPanels();
			});
			assertEquals(1, Application.GetStorage().getInt("Divider.TopPanel", 0));
		});
	}

	private static Object field(Object owner, String name) throws Exception
	{
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
