/*
 * Checks the AdWords location settings manager against what storage holds after OK. Each test
 * first stores one location, rebuilds the search engine registry from the stored settings, and
 * shows the manager. The Add, Edit and Import actions are then driven by clicking private buttons
 * read by reflection. Dialogs that open modally are started with invokeLater and found by polling
 * the showing windows.
 */
package com.evdevel.awebrank.ui.adwordspreviewtool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.emailclient.ServerEmailAccount;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The AdWords settings manager (behind its edition check): Add offers the languages and the stored
 * regions of a country from the Google engine, and OK stores the new location.
 */
class AdwordsPreviewToolSettingsManagerTest
{
	/**
	 * Each test gets a new data folder, so it starts from the one location showManager stores.
	 */
	@TempDir
	File dataFolder;

	@Test
	void addStoresANewLocation() throws Exception
	{
		final AdwordsPreviewToolSettingsManager manager = showManager();
		// Add opens the modal EditAdwordsItem, so the click is posted rather than awaited.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				((JButton) field(manager, "mAdd")).doClick();
			}
		});
		AdwordsPreviewToolSettingsManager.EditAdwordsItem item = null;
		for (int i = 0; i < 100 && item == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w instanceof AdwordsPreviewToolSettingsManager.EditAdwordsItem) {
					item = (AdwordsPreviewToolSettingsManager.EditAdwordsItem) w;
				}
			}
		}
		final AdwordsPreviewToolSettingsManager.EditAdwordsItem add = item;
		final String[] offered = new String[2];
		// Every step, down to the item's OK and the manager's OK, runs in one event-thread task in
		// this order. Each choice is therefore read before the dialogs close.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				((JTextField) field(add, "mHost")).setText("google.co.uk");
				((JComboBox) field(add, "mCountryBox")).setSelectedItem("US");
				JComboBox regions = (JComboBox) field(add, "mRegionBox");
				// Choosing US should offer exactly two regions, the stored US-CA at index 1. Any
				// other count gives null, which fails the assertion.
				offered[0] = regions.getItemCount() == 2 ? (String) regions.getItemAt(1) : null;
				JComboBox languages = (JComboBox) field(add, "mLanguage");
				// A non-editable JComboBox ignores an item that is not in its list, so reading the
				// selection back shows that "de" is offered.
				languages.setSelectedItem("de");
				offered[1] = (String) languages.getSelectedItem();
				((JButton) field(add, "mOkButton")).doClick();
				((JButton) field(manager, "mOk")).doClick();
			}
		});
		assertEquals("US-CA", offered[0], "the stored region offered for the country");
		assertEquals("de", offered[1]);
		ArrayList saved = Application.GetStorage().getAdwordsSettings();
		// The stored google.com entry plus the new one make 2.
		assertEquals(2, saved.size());
		assertTrue(saved.toString().contains("google.co.uk"), saved.toString());
	}

	/** Edit on the stored location, then OK with nothing changed: the dialog closes, no "already exists". */
	@Test
	void editConfirmedUnchangedIsAccepted() throws Exception
	{
		final AdwordsPreviewToolSettingsManager manager = showManager();
		// Edit opens a modal dialog, so the select and click are posted.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				((JList) field(manager, "mList")).setSelectedIndex(0);
				((JButton) field(manager, "mEdit")).doClick();
			}
		});
		// showing returns null if no edit dialog appears within about 10 seconds.
		final Window edit = showing(AdwordsPreviewToolSettingsManager.EditAdwordsItem.class);
		// OK may open a modal warning, so it is posted to keep the test thread free.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				((JButton) field(edit, "mOkButton")).doClick();
			}
		});
		// The test waits up to about 5 seconds for the edit dialog to close.
		for (int i = 0; i < 50 && edit.isShowing(); i++) {
			Thread.sleep(100);
		}
		boolean closed = !edit.isShowing();
		// Every JDialog is disposed, shown or not, before the assertion, so a failure still leaves
		// no dialog behind.
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog) {
				SwingUtilities.invokeLater(w::dispose); // a warning left open, the two dialogs
			}
		}
		assertTrue(closed, "the unchanged edit was refused");
	}

	/** Import of a line with only host and country: no region is stored (not "DE-null"). */
	@Test
	void importedLineWithoutRegionStoresNoRegion() throws Exception
	{
		File lines = new File(dataFolder, "locations.txt");
		// The line holds only a host and a country, separated by a tab.
		Files.write(lines.toPath(), "google.de\tDE\n".getBytes(StandardCharsets.UTF_8));
		final AdwordsPreviewToolSettingsManager manager = showManager();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				((JButton) field(manager, "mImport")).doClick();
			}
		});
		JFileChooser open = null;
		for (int i = 0; i < 100 && open == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				// A chooser dialog is recognised by a JFileChooser as its content pane's first
				// component.
				if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JFileChooser) {
					open = (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
				}
			}
		}
		final JFileChooser chooser = open;
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Approving the selection closes the chooser, and the import then reads the file.
				chooser.setSelectedFile(lines);
				chooser.approveSelection();
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				((JButton) field(manager, "mOk")).doClick();
			}
		});
		ArrayList saved = Application.GetStorage().getAdwordsSettings();
		// The stored entry plus the one imported line make 2.
		assertEquals(2, saved.size(), saved.toString());
		for (Object loc : saved) {
			// The imported entry is the one whose getLanguageName returns google.de.
			if ("google.de".equals(((AdwordsPreviewLocation) loc).getLanguageName())) {
				assertEquals("", ((AdwordsPreviewLocation) loc).getRegionCode());
			}
		}
	}

	/** The manager shown on a project, with one location stored before (google.com, US, California). */
	private AdwordsPreviewToolSettingsManager showManager() throws Exception
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		if (UserInterface.getMainFrame() == null) {
			UserInterface.SetLogHandler();
		}
		Project project = Project.GetInstance("Ads");
		Application.GetApplicationStorage().grantProjectAccess("Ads");
		project.Setup("Ads", new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(),
			new ArrayList(), new HashMap(), false, false, new ServerEmailAccount(), new Vector(),
			new Hashtable(), null, true, null);
		ArrayList stored = new ArrayList();
		stored.add(new AdwordsPreviewLocation("google.com", "United States", "US", "California", "US-CA", "", "en"));
		// The location is saved before the registry is rebuilt, so the rebuild reads it.
		Application.GetStorage().saveAdwordsSettings(stored);
		// Reset clears the registry, so it is built again from the settings just saved.
		SearchEngineRegistry.reset();
		SearchEngineRegistry.setLocalSettings(Application.GetStorage().getLocalSettings(), Application.GetStorage().getAdwordsSettings());
		final AdwordsPreviewToolSettingsManager manager = new AdwordsPreviewToolSettingsManager(project);
		// Showing is posted without waiting, so the test thread is not held while the manager is
		// open.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				manager.setVisible(true);
			}
		});
		showing(AdwordsPreviewToolSettingsManager.class);
		return manager;
	}

	/** The first showing window of the type, waited for. */
	private static Window showing(Class type) throws Exception
	{
		// Windows are checked every 100 ms, 100 times at most. Null is returned on timeout instead
		// of failing here.
		for (int i = 0; i < 100; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && type.isInstance(w)) {
					return w;
				}
			}
		}
		return null;
	}

	/**
	 * The lookup uses only the runtime class's own declared fields. Failures are rethrown
	 * unchecked, so the helper works inside Runnables.
	 */
	private static Object field(Object owner, String name)
	{
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
