/*
 * Drives the keyword analysis export dialog through Swing. It sets up a test configuration and a
 * one-keyword project, then uses reflection to fill the report's right-hand comparison tab with an
 * analysis that holds one phrase. Next it opens the dialog, unticks the left side, confirms, and
 * answers the file chooser with a CSV path in the temporary folder. Finally it waits for the file
 * and checks its text. Components are found by polling every showing window, because the dialog
 * and chooser appear later on the event thread.
 */
package com.evdevel.keywordanalyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.emailclient.ServerEmailAccount;
import com.evdevel.util.keywordanalyzer.ScoreFormat;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The keyword analysis export as its menu item opens it (behind the edition check): the analysis
 * shown on the right-hand side only, the right side exported to a CSV file.
 */
class KeywordAnalysisExportTest
{
	@TempDir
	File dataFolder;

	@Test
	void theRightSideIsExportedWithItsPhrases() throws Exception
	{
		// Points the application's storage at this test's temporary folder.
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		// The log handler is set only when no main frame exists.
		if (UserInterface.getMainFrame() == null) {
			UserInterface.SetLogHandler();
		}
		ArrayList keywords = new ArrayList();
		keywords.add(new Query("garden tools"));
		ArrayList domains = new ArrayList();
		DomainValue site = new DomainValue("http://example.com");
		site.AddPage(new DomainPage("", false, -1));
		domains.add(site);
		Application.SetNewProject(new ArrayList(), new ArrayList(), keywords, new ArrayList(), domains,
			new ArrayList(), "Garden", new HashMap(), false, new ServerEmailAccount(), new Vector(),
			new Hashtable(), null, null);
		final KeywordAnalyzerReport report = new KeywordAnalyzerReport(Application.GetProject(), 6);

		ArrayList body = new ArrayList();
		// The single phrase the exported file is expected to contain.
		body.add(new ScoreFormat("garden tools", 3, 0.25, 40, 0, false));
		final AnalysisSettings shown = new AnalysisSettings("", "", false, false, false, 0, "", 0, 0, 0, "", "", "", "",
			"", body, 0, new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList());
		// The report's panels are private fields, so they are read through reflection.
		final Object diff = field(report, "diffPanel");
		final Object right = field(diff, "rightTabs");
		// invokeAndWait builds the comparison panel and sets its data on the event thread before
		// the dialog is opened.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					// the comparison panel as the report's view builds it
					diff.getClass().getMethod("getContentPanel").invoke(diff);
					right.getClass().getMethod("SetData", AnalysisSettings.class).invoke(right, shown);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});

		// invokeLater keeps the test thread free while the dialog's constructor runs; if the
		// constructor shows a modal dialog, it returns only after the dialog closes.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				report.new KeywordAnalysisExport();
			}
		});
		Container dialog = (Container) find(KeywordAnalyzerReport.KeywordAnalysisExport.class, null, null);
		click(dialog, "Keyword export left"); // only the right-hand side
		// Gives the untick time to take effect on the event thread before OK is clicked.
		Thread.sleep(300);
		click(dialog, "OK");
		final JFileChooser chooser = (JFileChooser) find(JFileChooser.class, null, null);
		final File csv = new File(dataFolder, "analysis.csv");
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// approveSelection ends the chooser as if the user had picked this file.
				chooser.setSelectedFile(csv);
				chooser.approveSelection();
			}
		});
		// Polls up to 100 times at 100 ms, about 10 seconds, for the file to appear. The extra 500
		// ms below lets the writing finish.
		for (int i = 0; i < 100 && !csv.exists(); i++)
			Thread.sleep(100);
		Thread.sleep(500);

		String text = new String(Files.readAllBytes(csv.toPath()), "UTF-8");
		assertTrue(text.contains("garden tools"), text);
		// The text must hold no unfilled "{0}" placeholder.
		assertEquals(-1, text.indexOf("{0}"), text);
		// indexOf equals lastIndexOf only when "Meta description" appears at most once (both are
		// -1 if it is absent), so only one side was exported.
		assertEquals(text.indexOf("Meta description"), text.lastIndexOf("Meta description"), text);
	}

	/**
	 * getDeclaredField looks only in the owner's own class, not in its superclasses.
	 */
	private static Object field(Object owner, String name) throws Exception
	{
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/**
	 * Tries up to 100 rounds. The loop's update sleeps 100 ms after each round, so the search
	 * gives up after about 10 seconds with an AssertionError. When in is given, it is searched in
	 * place of each window, but only while some window is showing.
	 */
	private static Component find(Class type, Container in, String text) throws InterruptedException
	{
		for (int i = 0; i < 100; i++, Thread.sleep(100)) {
			Window[] all = Window.getWindows();
			for (int w = 0; w < all.length; w++) {
				Component c = all[w].isShowing() ? search(in == null ? all[w] : in, type, text) : null;
				if (c != null)
					return c;
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " " + text);
	}

	private static Component search(Container in, Class type, String text)
	{
		// When text is given, the match must be an AbstractButton whose label equals it; the cast
		// relies on that.
		if (type.isInstance(in) && (text == null || text.equals(((AbstractButton) in).getText())))
			return in;
		for (int i = 0; i < in.getComponentCount(); i++)
			if (in.getComponent(i) instanceof Container) {
				Component c = search((Container) in.getComponent(i), type, text);
				if (c != null)
					return c;
			}
		return null;
	}

	private static void click(Container in, String label) throws InterruptedException
	{
		// The button is looked up first and then clicked later on the event thread, so this method
		// returns before the click runs.
		final AbstractButton button = (AbstractButton) find(AbstractButton.class, in, label);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
	}
}
