/*
 * Tests reading WebPosition data with ProjectImport. The first test writes a small .mis text file,
 * renames the open project from the file name, runs runImport, and checks the sites, pages,
 * keywords and engines the project ends up with. The second test builds a binary History file of
 * two fixed-size little-endian records and reads it back through getHistory, with no project
 * involved.
 */
package com.evdevel.awebrank.imports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.emailclient.ServerEmailAccount;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A WebPosition project file (.mis) read into a project the way the import dialog does it: the
 * open project renamed to "wpg_" and the file's name, then the file's importer run on it.
 */
class ProjectImportTest
{
	@TempDir
	File dataFolder;

	@Test
	void sitesAndKeywordsOfTheMisFileBecomeTheProjects() throws Exception
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		if (UserInterface.getMainFrame() == null) {
			UserInterface.SetLogHandler();
		}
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

		File mis = new File(dataFolder, "Shop.mis");
		FileWriter out = new FileWriter(mis);
		// The SearchKeywords value runs onto a second line, and the assertions expect both "shop
		// software" and "web shop" as keywords; DomainName names two sites, separated by a comma
		// and a space.
		out.write("[Project]\nPickedEngines0=\"\"\"Google\tAsk.com\nPickedEnginesDetailError0=0\nSearchKeywords=\"\"\"shop software\nweb shop\nSearchKeywordsCheck=1\n"
			+ "DomainName=\"\"\"shop.example.com, blog.example.org/news\nEngineGeo=0\nSearchDepth=10\n");
		out.close();
		ProjectImport importer = new ProjectImport(project, mis.getAbsolutePath());
		// getFileName yields "Shop" for Shop.mis, as the "wpg_Shop" assertion shows; the name is
		// set before runImport.
		project.SetWPGProjectName("wpg_" + importer.getFileName());
		importer.runImport(project);

		assertEquals("wpg_Shop", project.getProjectName());
		TreeSet sites = new TreeSet();
		for (Iterator it = project.GetStorage().getDomains(null).GetValues().iterator(); it.hasNext();) {
			DomainValue d = (DomainValue) it.next();
			// Each site is shown with its page list: blog.example.org keeps its /news page plus
			// the bare host, and shop.example.com only the host.
			sites.add(d.GetDomain() + " " + d.GetPages());
		}
		assertEquals("[blog.example.org [blog.example.org/news, blog.example.org], shop.example.com [shop.example.com]]",
			sites.toString());
		assertNotNull(project.GetStorage().getQueries(null).GetQuery("web shop"));
		assertNotNull(project.GetStorage().getQueries(null).GetQuery("shop software"));
		// the last engine of the PickedEngines0 line is kept although no tab follows it
		assertEquals(new TreeSet(java.util.Arrays.asList(new String[] {"" + "Google".hashCode(), "" + "Askjeeves".hashCode()})),
			new TreeSet(project.GetStorage().getSearchEngines(null).GetSecondaryKeys("1")));
	}

	@Test
	void historyWithLargeRecordsIsReadRecordByRecord() throws Exception
	{
		// the 4-byte header, then two records of the larger size: date, keyword, page list, position, page
		ByteBuffer data = ByteBuffer.allocate(4 + 2 * 822).order(ByteOrder.LITTLE_ENDIAN);
		for (int r = 0; r < 2; r++) {
			// Record r starts at 4 + r × 822, so at 4 and 826; the fields follow at offsets 0,
			// 165, 365, 565 and 567 from there.
			int at = 4 + r * 822;
			data.putDouble(at, 40252); // 15 March 2010 as a spreadsheet day
			// Strings are written by moving the position and doing a relative put; the bytes after
			// each string stay zero.
			data.position(at + 165);
			data.put(("web shop " + r).getBytes());
			data.position(at + 365);
			data.put("shop.example.com".getBytes());
			// The positions are 130 and 131, which the final assertion reads back in file order.
			data.putShort(at + 565, (short) (130 + r));
			data.putShort(at + 567, (short) 14);
		}
		File history = new File(dataFolder, "History");
		FileOutputStream out = new FileOutputStream(history);
		out.write(data.array());
		out.close();
		ProjectImport importer = new ProjectImport(null, new File(dataFolder, "Shop.mis").getAbsolutePath());
		// The history path is assigned directly on the field, so getHistory reads this file.
		importer.historyPath = history.getAbsolutePath();

		StringBuffer records = new StringBuffer();
		for (Iterator it = importer.getHistory().iterator(); it.hasNext();) {
			HistoryRecord2 record = (HistoryRecord2) it.next();
			records.append(record.getKeyword() + " " + record.getPosition() + ";");
		}
		assertEquals("web shop 0 130;web shop 1 131;", records.toString());
	}
}
