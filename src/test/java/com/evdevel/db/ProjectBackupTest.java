/*
 * Exercises the project backup and restore through the application storage. The first test builds
 * a project in the window with two months of imported ranks and zips it with saveSerializedEntry.
 * It checks the archive's entries, restores it under a new name, and reloads it. It then reads the
 * ranks of both months, and a later preference write, straight from the SQLite file. The second
 * test damages a stored zip entry and expects the unzip step to throw.
 */
package com.evdevel.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationBase2;
import com.evdevel.resultset.ResultSet;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.imports.csv.CsvImportWizardStep;
import com.evdevel.awebrank.imports.csv.CsvRankImporter;
import com.evdevel.awebrank.imports.csv.ImportCsvTemplate;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.prefs.ApplicationOption;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.emailclient.ServerEmailAccount;
import com.evdevel.project.ProjectWorkerManager;
import com.evdevel.ui.BackupDialog;
import com.evdevel.util.FileUtils;
import com.evdevel.util.JulianDay;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.CRC32;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The project backup (BackupDialog, -backup, the scheduler's backup task) zips the project through
 * the application storage's saveSerializedEntry into the backup folder; restored, the project with
 * ranks in two months opens in the window without a hang.
 */
class ProjectBackupTest
{
	@TempDir
	File dataFolder;

	@Test
	void backupZipHoldsTheProjectFiles() throws Exception
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		// The log handler is set only when no main frame exists yet.
		if (UserInterface.getMainFrame() == null)
			UserInterface.SetLogHandler();
		int engineId = ((Integer) SearchEngineRegistry.getInstance().getSubEngineIds().iterator().next()).intValue();
		ArrayList keywords = new ArrayList();
		keywords.add(new Query("rank tracker"));
		ArrayList domains = new ArrayList();
		DomainValue site = new DomainValue("http://example.com");
		site.CreateDefaultAlias();
		site.AddPage(new DomainPage("", false, -1));
		domains.add(site);
		// the program with its window, as Application.run() has it; the new project is not checked
		ApplicationOption.SetUpdateNewPrjAfterCreateIt(false);
		Field showUi = AbstractApplication.class.getDeclaredField("showUiEnabled");
		showUi.setAccessible(true);
		// Set through reflection because the field is private and static; it stays on for the rest
		// of this test.
		showUi.set(null, Boolean.TRUE);
		Application.SetNewProject(new ArrayList(), new ArrayList(), keywords, new ArrayList(), domains,
			new ArrayList(), "Saved", new HashMap(), false, new ServerEmailAccount(), new Vector(),
			new Hashtable(), null, null);
		importRanks(Application.GetProject(), engineId, keywords, domains);

		String backupFolder = Application.GetApplicationStorage().getBackupFolder();
		// The call reports success as a boolean, so a failed backup fails here rather than at the
		// file check.
		assertTrue(Application.GetApplicationStorage().saveSerializedEntry("Saved", backupFolder, null, null));

		File zip = new File(backupFolder, BackupDialog.buildBackupFileName("Saved"));
		assertTrue(zip.isFile(), zip.getPath());
		ArrayList names = new ArrayList();
		ZipFile zf = new ZipFile(zip);
		for (Enumeration e = zf.entries(); e.hasMoreElements();)
			names.add(((ZipEntry) e.nextElement()).getName());
		zf.close();
		// Every .db file in the project's folder must appear in the archive under the "Saved/"
		// prefix, while application.db sits at the archive root.
		File[] projectFiles = new File(dataFolder, "data" + File.separator + "Saved").listFiles();
		for (int i = 0; i < projectFiles.length; i++)
			if (projectFiles[i].getName().endsWith(".db"))
				assertTrue(names.contains("Saved/" + projectFiles[i].getName()), names.toString());
		assertTrue(names.contains("application.db"), names.toString());

		// restored under another name, the steps RestoreDialog.restoreArchive takes
		ApplicationBase2 storage = Application.GetApplicationStorage();
		// The archive is unpacked to a temporary folder, copied in as "Restored", and the
		// temporary folder is removed, in that order.
		assertTrue(storage.restoreBackupToTemp(zip.getName(), backupFolder, "Saved", 0));
		assertTrue(storage.restoreProjectFromTemp("Saved", "Restored", 0));
		storage.deleteTempRestoreFolder("Saved", 0);
		assertTrue(new File(dataFolder, "data" + File.separator + "Restored" + File.separator + "project.db").isFile());
		assertTrue(storage.getProjects((DatabaseAccess) null).GetProjectId("Restored") != -1);

		// the restored project loaded as RestoreDialog.restoreArchive loads it, the window's
		// reports refreshed on it read the ranks of both months
		final Project project = Application.GetProject();
		final ProjectWorkerManager workers = ProjectWorkerManager.getInstance();
		// The body runs in its own thread and is stopped after 60 seconds, so a hang while loading
		// the project fails the test instead of blocking the run.
		assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
			project.ReloadProject("Restored");
			project.NotifyAllChanged();
			// The loop sleeps at least once, then waits until every acquired report lock has been
			// released, meaning the reports' refresh has finished.
			do
				Thread.sleep(1000);
			while (workers.getReportLocksAcquired() != workers.getReportLocksReleased());
			int keywordId = project.GetStorage().getQueries(null).GetQuery("rank tracker").GetID();
			for (int month = 2; month <= 3; month++) {
				// Day 15 of February and of March 2010 matches the two dates in the imported CSV,
				// and each month's storage is opened before its ranks are read.
				int day = new JulianDay(2010, month, 15).GetJulianDay();
				project.GetMonthStorage().openForDate("Restored", new JulianDay(day).GetGregorianDate());
				assertEquals(1, project.GetRankData(null, engineId, keywordId, null, day, -1, false, true, false).size());
			}
			// a later settings write of the same run is stored in the application database
			storage.setBoolean("ProjectBackupTest", true);
			storage.hasLicense();
			// The database file is opened directly rather than through the storage, so a row found
			// here shows the write really reached application.db.
			SQLite.Database db = new SQLite.Database();
			db.open(new File(dataFolder, "data" + File.separator + "application.db").getPath(), 0666);
			ResultSet rows = new ResultSet();
			db.exec("select value from GlobalPreferences where key = 'ProjectBackupTest'", rows);
			db.close();
			assertEquals(1, rows.GetRowCount());
		});
	}

	@Test
	void damagedBackupEntryStopsTheRestore() throws Exception
	{
		// a backup whose stored entry was damaged after it was written (its CRC no longer fits)
		byte[] data = "ranks of the project".getBytes("US-ASCII");
		ZipEntry entry = new ZipEntry("Damaged/notes.txt");
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(data.length);
		CRC32 crc = new CRC32();
		crc.update(data);
		entry.setCrc(crc.getValue());
		File zip = new File(dataFolder, "Damaged.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(entry);
		out.write(data);
		out.close();
		byte[] bytes = Files.readAllBytes(zip.toPath());
		// ISO-8859-1 maps each byte to one char, so the string index equals the byte index; the
		// entry name holds no "ranks", so the first match is the data, and turning its r into R
		// leaves the stored CRC wrong.
		bytes[new String(bytes, "ISO-8859-1").indexOf("ranks")] = 'R';
		Files.write(zip.toPath(), bytes);

		// the unzip step of the restore (ApplicationPreferencesDatabase.addFile) reports it
		assertThrows(Exception.class, () -> FileUtils.unzip(zip.getPath(), new File(dataFolder, "restore").getPath()),
			"the damaged entry was restored without an error");
	}

	/** Ranks of two months, imported as the CSV import wizard's last step does. */
	private void importRanks(Project project, int engineId, ArrayList keywords, ArrayList domains) throws Exception
	{
		File csv = new File(dataFolder, "ranks.csv");
		FileWriter out = new FileWriter(csv);
		// Six columns with indexes 0 to 5; the template below maps keyword 0, URL 2, position 3,
		// page 4 and date 5, and uses the engine column 1 as its key.
		out.write("Keyword,Engine,URL,Position,Page,Date\n");
		out.write("\"rank tracker\",\"Google\",\"http://example.com/\",3,1,2010-02-15\n");
		out.write("\"rank tracker\",\"Google\",\"http://example.com/\",2,1,2010-03-15\n");
		out.close();
		ImportCsvTemplate template = new ImportCsvTemplate();
		template.setInputFilePath(csv.getAbsolutePath());
		template.setFileEncoding("UTF-8");
		template.setCsvSeparator(",");
		template.setTextDelimiter("\"");
		template.setHeaderOnFirstRow(true);
		template.setDateFormat("yyyy-MM-dd");
		template.setRankHighPosition(1);
		template.setImportEnabled(false);
		template.setValidationEnabled(false);
		template.setComputeVisibility(false);
		template.setFirstColumn(0);
		template.setSecondColumn(2);
		template.setThirdColumn(3);
		template.setFourthColumn(4);
		template.setFifthColumn(5);
		template.setKeyColumns(new int[] {1});
		// Links the engine column's text "Google" to the registered engine id, so both rows go to
		// that engine.
		template.putColumnId("Google", Integer.valueOf(engineId));
		template.setQueries(new ArrayList(keywords));
		template.setDomainValues(new ArrayList(domains));
		// run is called directly, so the import finishes before importRanks returns and the backup
		// sees its ranks.
		new CsvRankImporter(new CsvImportWizardStep(project, template)).run();
	}
}
