package com.evdevel.awebrank.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.emailclient.ServerEmailAccount;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A project is created the way the new-project dialog does it (Application.SetNewProject) on the
 * SQLite storage of a fresh data folder, and read back through its ProjectStorage.
 */
class ProjectStorageTest
{
	@TempDir
	File dataFolder;

	@Test
	void createdProjectIsStoredAndReadBack() throws Exception
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());

		ArrayList keywords = new ArrayList();
		keywords.add(new Query("rank tracker"));
		ArrayList domains = new ArrayList();
		DomainValue site = new DomainValue("http://example.com");
		site.AddPage(new DomainPage("", false, -1));
		domains.add(site);

		Application.SetNewProject(new ArrayList(), new ArrayList(), keywords, new ArrayList(), domains,
			new ArrayList(), "Demo", new HashMap(), false, new ServerEmailAccount(), new Vector(),
			new Hashtable(), null, null);

		Project project = Application.GetProject();
		assertEquals("Demo", project.GetName());
		assertTrue(new File(dataFolder, "data" + File.separator + "Demo").isDirectory());

		ProjectStorage storage = project.GetStorage();
		assertTrue(storage.getQueries(null).ContainsReversedKey("rank tracker"));
		assertFalse(storage.getQueries(null).ContainsReversedKey("other keyword"));
		assertTrue(storage.getDomains(null).ContainsPrimaryKey("http://example.com"));
	}
}
