/*
 * Tests importing a project from the old program's data folder. Each test first resets the
 * application with SetupTestsConfiguration. It then uses reflection to point Application's static
 * oldDataFolder at a temporary folder and writes the project's .dat files under its data/Old
 * subfolder. The first test runs the import dialog's private worker step for that folder. The
 * second runs OldProjectImporter on a Preferences node named after the folder. Both import into
 * the project Application.GetProject() returns.
 */
package com.evdevel.awebrank.imports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.project.OldProjectImporter;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.emailclient.ServerEmailAccount;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A project of the old program's data folder imported the way the import dialog's worker does it
 * for one selected folder: its sites, keywords and engines become the new project's.
 */
class OldProjectImportTest
{
	@TempDir
	File dataFolder;

	@Test
	void sitesKeywordsAndEnginesOfTheOldProjectAreImported() throws Exception
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		// The log handler is set only when no main frame exists yet, so a frame made earlier in
		// the same JVM is kept.
		if (UserInterface.getMainFrame() == null) {
			UserInterface.SetLogHandler();
		}
		ArrayList keywords = new ArrayList();
		keywords.add(new Query("rank tracker"));
		ArrayList domains = new ArrayList();
		DomainValue site = new DomainValue("http://example.com");
		site.AddPage(new DomainPage("", false, -1));
		domains.add(site);
		// This opens "Demo" with one keyword and one site; the import below rewrites this same
		// project, which is why its name is later "Old".
		Application.SetNewProject(new ArrayList(), new ArrayList(), keywords, new ArrayList(), domains,
			new ArrayList(), "Demo", new HashMap(), false, new ServerEmailAccount(), new Vector(),
			new Hashtable(), null, null);
		Project project = Application.GetProject();

		// the old program's data folder, as its preference names it, with one project: lines "md5 name"
		File old = new File(dataFolder, "old");
		File folder = new File(old, "data" + File.separator + "Old");
		folder.mkdirs();
		// oldDataFolder is static, so the reflective set uses null as the target object.
		Field oldFolder = Application.class.getDeclaredField("oldDataFolder");
		oldFolder.setAccessible(true);
		oldFolder.set(null, old.getAbsolutePath());
		String engine = "Google";
		// Engine ids are the engine names' hashCode values, which is what the last assertion
		// compares with.
		int engineId = engine.hashCode();
		write(new File(folder, "engines.dat"), "1 0 " + engine + "\n");
		write(new File(folder, "queries.dat"), "c7a1e5a3 page keyword\n");
		write(new File(folder, "inactivequeries.dat"), "");
		// One URL per line; the assertion below expects only the two hosts to remain as sites.
		write(new File(folder, "urls.dat"), "http://old.example.com/\nhttp://blog.example.org/news\n");

		ImportOldPrjDialog dialog = new ImportOldPrjDialog(project);
		// ImportThread is an inner class, so its declared constructor takes the enclosing
		// ImportOldPrjDialog instance as its parameter.
		Class threadClass = Class.forName(ImportOldPrjDialog.class.getName() + "$ImportThread");
		Constructor make = threadClass.getDeclaredConstructor(ImportOldPrjDialog.class);
		make.setAccessible(true);
		Object worker = make.newInstance(dialog);
		Method importProject = threadClass.getDeclaredMethod("importProject", String.class, String.class, boolean.class);
		importProject.setAccessible(true);
		// Both the folder name and the project name are "Old"; the boolean argument is passed
		// boxed because Method.invoke takes Object arguments.
		importProject.invoke(worker, "Old", "Old", Boolean.TRUE);

		assertEquals("Old", project.getProjectName());
		// The TreeSet sorts the host names, so the comparison does not depend on the order the
		// storage returns them in.
		TreeSet sites = new TreeSet();
		for (Iterator it = project.GetStorage().getDomains(null).GetValues().iterator(); it.hasNext();)
			sites.add(((DomainValue) it.next()).GetDomain());
		assertEquals("[blog.example.org, old.example.com]", sites.toString());
		assertNotNull(project.GetStorage().getQueries(null).GetQuery("page keyword"));
		// The engine list stored under key "1" must hold exactly one id, Google's hashCode.
		assertEquals("[" + engineId + "]", project.GetStorage().getSearchEngines(null).GetValues("1").toString());
	}

	@Test
	void lastSelectedEngineGetsTheIdOfTheImportedEngine() throws Exception
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		if (UserInterface.getMainFrame() == null) {
			UserInterface.SetLogHandler();
		}
		Application.SetNewProject(new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(),
			new ArrayList(), "Demo", new HashMap(), false, new ServerEmailAccount(), new Vector(),
			new Hashtable(), null, null);
		Project project = Application.GetProject();
		File old = new File(dataFolder, "old");
		new File(old, "data" + File.separator + "Old").mkdirs();
		Field oldFolder = Application.class.getDeclaredField("oldDataFolder");
		oldFolder.setAccessible(true);
		oldFolder.set(null, old.getAbsolutePath());
		write(new File(old, "data" + File.separator + "Old" + File.separator + "engines.dat"), "1 0 Google\n");
		// the engine the old program showed last, kept in its preferences under the project's folder name
		Preferences oldPrefs = Preferences.userNodeForPackage(Project.class).node("Old");
		oldPrefs.put("Last Search Engine", "Google");
		try {
			OldProjectImporter importer = new OldProjectImporter("Old", "Old");
			importer.setProject(project);
			importer.importPreferences();
		} finally {
			// Removing the node in finally keeps the user preference store free of the test node
			// even if the import throws.
			oldPrefs.removeNode();
		}

		// The stored value is the engine's id, not its name; -1 is what the lookup returns when
		// the preference is absent.
		assertEquals("Google".hashCode(), project.GetStorage().getIntPreference("LastSelectedSEID", -1));
	}

	private static void write(File file, String text) throws Exception
	{
		FileWriter out = new FileWriter(file);
		out.write(text);
		out.close();
	}
}
