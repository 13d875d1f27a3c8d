package com.evdevel.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdevel.awebrank.Application;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The connection page of the link manager's preferences stores what the link checks read and
 * tells the main window which settings the OK changed, so that only those reach the project.
 */
class ConnectionSettingsPageTest
{
	@TempDir
	static File dataFolder;

	@BeforeAll
	static void setUp()
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
	}

	/**
	 * Depth-first and in component order. The indexes used below depend on the page's layout
	 * order.
	 */
	private static void collectFields(Container container, ArrayList fields)
	{
		Component[] children = container.getComponents();
		for (int i = 0; i < children.length; i++)
		{
			if (children[i] instanceof JTextField)
				fields.add(children[i]);
			else if (children[i] instanceof Container)
				collectFields((Container) children[i], fields);
		}
	}

	@Test
	void okReportsOnlyTheChangedSettingsAndStoresThemForTheLinkChecks()
	{
		ConnectionSettingsPage page = new ConnectionSettingsPage(null);
		// the dialog builds a page on first display and loads the stored settings into it
		ArrayList fields = new ArrayList();
		collectFields(page.getContent(), fields);
		// connection time-out, read time-out, retries, pages at once, browser name
		assertEquals(5, fields.size());
		// Index 2 is the retries field; before any save it shows the stored value 1.
		assertEquals("1", ((JTextField) fields.get(2)).getText());

		((JTextField) fields.get(2)).setText("3");
		((JTextField) fields.get(4)).setText("LinkChecker/1.0");
		// Validate first, then SaveSets, in the order the dialog's OK runs them.
		assertTrue(page.Validate());
		page.SaveSets();

		assertTrue(page.isRetriesChanged());
		assertTrue(page.isUserAgentChanged());
		assertFalse(page.isTimeoutChanged());
		assertFalse(page.isThreadsChanged());
		assertFalse(page.isRobotsChanged());
		assertEquals(3, ConnectionSettingsPage.getRetries());
		assertEquals("LinkChecker/1.0", ConnectionSettingsPage.getUserAgent());

		// a second OK with nothing touched changes nothing
		page.LoadSets();
		page.SaveSets();
		assertFalse(page.isRetriesChanged());
		assertFalse(page.isUserAgentChanged());
	}
}
