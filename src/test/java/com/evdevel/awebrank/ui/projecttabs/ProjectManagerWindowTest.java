/*
 * Sets up two projects and opens the project manager window with "Beta" as the open project. It
 * then asks to delete "Alpha" and cancels the confirmation. The project information for "Alpha" is
 * read through the private tabController field of ProjectManagerUI. After the cancel the test
 * checks two things: Alpha's data folder still exists, and that same information object is still
 * listed in its category. The dialog is found by polling the shown windows, and its button by a
 * recursive search on the button text.
 */
package com.evdevel.awebrank.ui.projecttabs;

import static com.evdevel.awebrank.ui.SEListManagerTest.setup;
import static com.evdevel.awebrank.ui.SEListManagerTest.startProgram;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.project.ProjectInformation;
import com.evdevel.ui.projectmanager.ProjectManagerUI;
import com.evdevel.ui.projectmanager.ProjectPanelManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Manage projects > Delete on a project other than the open one: cancelling the confirmation
 * deletes nothing, and the project stays in its category.
 */
class ProjectManagerWindowTest
{
	@TempDir
	File dataFolder;

	@Test
	void cancelledDeleteKeepsProjectInItsCategory() throws Exception
	{
		startProgram(dataFolder);
		ArrayList engines = new ArrayList();
		engines.add(SearchEngineRegistry.getInstance().getSubEngineIds().iterator().next());
		final Project other = setup("Alpha", engines, new Query("rank tracker"));
		final Project open = setup("Beta", engines, new Query("rank tracker"));

		// Opening the window on "Beta" makes "Alpha" a project other than the open one.
		final ProjectManagerWindow window = new ProjectManagerWindow(UserInterface.getMainFrame(), open);
		Field field = ProjectManagerUI.class.getDeclaredField("tabController");
		field.setAccessible(true);
		final ProjectInformation info =
			((ProjectPanelManager) field.get(window)).getProjectInformation(other.GetID(), 0);
		assertTrue(info.GetProjectCategory().GetProjects().contains(info), "listed before");

		// invokeLater, because the modal confirmation would block an invokeAndWait until it
		// closed.
		SwingUtilities.invokeLater(() -> window.beforeDeleteProject(other.GetID()));
		final JDialog confirm = awaitOptionPane();
		// The button text is taken from the look and feel, so the match holds in any locale.
		final String cancel = UIManager.getString("OptionPane.cancelButtonText");
		SwingUtilities.invokeAndWait(() -> find(confirm, cancel).doClick());
		// An empty task flushes any events queued after the dialog closed, before the checks run.
		SwingUtilities.invokeAndWait(() -> { });

		assertTrue(new File(dataFolder, "data" + File.separator + "Alpha").isDirectory(), "not deleted");
		assertTrue(info.GetProjectCategory().GetProjects().contains(info), "still in its category");
	}

	/** Waits for a shown dialog holding an option pane. */
	private static JDialog awaitOptionPane() throws Exception
	{
		// Polls for up to 200 × 100 ms, 20 seconds in all.
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w instanceof JDialog
						&& ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
					return (JDialog) w;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no confirmation");
	}

	/**
	 * Depth-first search on the exact button text; returns null when no button matches.
	 */
	private static JButton find(Container parent, String text)
	{
		for (Component c : parent.getComponents()) {
			if (c instanceof JButton && text.equals(((JButton) c).getText())) {
				return (JButton) c;
			}
			if (c instanceof Container) {
				JButton found = find((Container) c, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
