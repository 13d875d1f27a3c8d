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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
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
	@TempDir
	File dataFolder;

	@Test
	void addStoresANewLocation() throws Exception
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
		// a location stored before, handed to the engines as the program starts
		ArrayList stored = new ArrayList();
		stored.add(new AdwordsPreviewLocation("google.com", "United States", "US", "California", "US-CA", "", "en"));
		Application.GetStorage().saveAdwordsSettings(stored);
		SearchEngineRegistry.reset();
		SearchEngineRegistry.setLocalSettings(Application.GetStorage().getLocalSettings(), Application.GetStorage().getAdwordsSettings());

		final AdwordsPreviewToolSettingsManager manager = new AdwordsPreviewToolSettingsManager(project);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				manager.setVisible(true);
			}
		});
		for (int i = 0; i < 100 && !manager.isShowing(); i++) {
			Thread.sleep(100);
		}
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
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				((JTextField) field(add, "mHost")).setText("google.co.uk");
				((JComboBox) field(add, "mCountryBox")).setSelectedItem("US");
				JComboBox regions = (JComboBox) field(add, "mRegionBox");
				offered[0] = regions.getItemCount() == 2 ? (String) regions.getItemAt(1) : null;
				JComboBox languages = (JComboBox) field(add, "mLanguage");
				languages.setSelectedItem("de");
				offered[1] = (String) languages.getSelectedItem();
				((JButton) field(add, "mOkButton")).doClick();
				((JButton) field(manager, "mOk")).doClick();
			}
		});
		assertEquals("US-CA", offered[0], "the stored region offered for the country");
		assertEquals("de", offered[1]);
		ArrayList saved = Application.GetStorage().getAdwordsSettings();
		assertEquals(2, saved.size());
		assertTrue(saved.toString().contains("google.co.uk"), saved.toString());
	}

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
