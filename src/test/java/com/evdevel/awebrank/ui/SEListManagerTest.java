package com.evdevel.awebrank.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.db.IdFilterRule;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.emailclient.ServerEmailAccount;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Search engine lists > Add > "Create from project": the engines of the two projects ticked in its
 * dialog make the new list, which is stored in the application's settings; later settings writes work.
 */
public class SEListManagerTest
{
	@TempDir
	File dataFolder;

	@Test
	void listCreatedFromProjectsIsStored() throws Exception
	{
		startProgram(dataFolder);
		Iterator ids = SearchEngineRegistry.getInstance().getSubEngineIds().iterator();
		ArrayList first = new ArrayList();
		first.add(ids.next());
		first.add(ids.next());
		ArrayList second = new ArrayList();
		second.add(ids.next());
		setup("Alpha", first, new Query("rank tracker"));
		final Project project = setup("Beta", second, new Query("rank tracker"));

		final SEListManager manager = new SEListManager(project, false, new ArrayList());
		final Method fromProject = SEListManager.class.getDeclaredMethod("NewFromProject");
		fromProject.setAccessible(true);
		SwingUtilities.invokeLater(() -> manager.Show());
		awaitDialog("SEListManager");
		SwingUtilities.invokeLater(() -> {
			try {
				fromProject.invoke(manager);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		});
		final JDialog projects = awaitDialog("NewFromProjectDialog");
		SwingUtilities.invokeAndWait(() -> {
			// both projects ticked on their check boxes, then OK
			JList list = find(projects, JList.class);
			for (int row = 0; row < 2; row++) {
				Rectangle cell = list.getCellBounds(row, row);
				list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, 0, 0, 5, cell.y + 2, 1, false));
			}
			okButton(projects).doClick();
		});
		final JDialog editor = awaitDialog("EditList");
		SwingUtilities.invokeLater(() -> okButton(editor).doClick());
		final JDialog name = awaitDialog("JDialog");
		SwingUtilities.invokeAndWait(() -> {
			JTextField field = find(name, JTextField.class);
			field.setText("From projects");
			find(name, JButton.class).doClick();
		});
		// the list is saved on the event thread once the name is given
		IdFilterRule stored = null;
		for (int i = 0; i < 100 && stored == null; i++) {
			Thread.sleep(100);
			for (Object list : Application.GetStorage().readSeLists(null)) {
				if ("From projects".equals(((IdFilterRule) list).getName())) {
					stored = (IdFilterRule) list;
				}
			}
		}
		SwingUtilities.invokeAndWait(() -> manager.setVisible(false));
		assertTrue(stored != null, "list stored");
		assertEquals(3, stored.getIncluded().size());
		for (Object id : first) {
			assertTrue(stored.getIncluded().contains(((Integer) id).intValue()));
		}
		assertTrue(stored.getIncluded().contains(((Integer) second.get(0)).intValue()));
		// a later settings write of the same run is stored
		Application.GetApplicationStorage().setBoolean("SEListManagerTest", true);
		assertTrue(Application.GetApplicationStorage().getBoolean("SEListManagerTest", false));
	}

	/**
	 * The program started on the data folder behind the licence check, its main frame made once as
	 * Application.run() makes it (the tests of a JVM share one program).
	 */
	public static void startProgram(File dataFolder)
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		if (UserInterface.getMainFrame() == null) {
			UserInterface.SetLogHandler();
		}
	}

	/** A project set up under the name with the engines and keywords and the site http://example.com, stored and granted. */
	public static Project setup(String name, ArrayList engines, Query... queries) throws Exception
	{
		ArrayList keywords = new ArrayList(Arrays.asList(queries));
		ArrayList domains = new ArrayList();
		DomainValue site = new DomainValue("http://example.com");
		site.AddPage(new DomainPage("", false, -1));
		domains.add(site);
		Project project = Project.GetInstance(name);
		Application.GetApplicationStorage().grantProjectAccess(name);
		project.Setup(name, engines, new ArrayList(), keywords, new ArrayList(), domains, new ArrayList(),
			new HashMap(), false, false, new ServerEmailAccount(), new Vector(), new Hashtable(), null, true, null);
		return project;
	}

	private static AbstractButton okButton(Container dialog)
	{
		for (AbstractButton b : all(dialog, AbstractButton.class)) {
			if (UserInterface.okLabel.equals(b.getText())) {
				return b;
			}
		}
		throw new AssertionError("no OK");
	}

	/** Waits for a modal dialog of the given class to show. */
	private static JDialog awaitDialog(String simpleName) throws Exception
	{
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w.getClass().getSimpleName().equals(simpleName)) {
					return (JDialog) w;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no " + simpleName);
	}

	private static <T extends Component> T find(Container parent, Class<T> type)
	{
		return all(parent, type).get(0);
	}

	private static <T extends Component> ArrayList<T> all(Container parent, Class<T> type)
	{
		ArrayList<T> found = new ArrayList<T>();
		for (Component c : parent.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(all((Container) c, type));
			}
		}
		return found;
	}
}
