package com.evdevel.db;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdevel.ApplicationBase2;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.emailclient.ServerEmailAccount;
import com.evdevel.ui.BackupDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The project backup (BackupDialog, -backup, the scheduler's backup task) zips the project through
 * the application storage's saveSerializedEntry into the backup folder.
 */
class ProjectBackupTest
{
	@TempDir
	File dataFolder;

	@Test
	void backupZipHoldsTheProjectFiles() throws Exception
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		ArrayList keywords = new ArrayList();
		keywords.add(new Query("rank tracker"));
		ArrayList domains = new ArrayList();
		DomainValue site = new DomainValue("http://example.com");
		site.AddPage(new DomainPage("", false, -1));
		domains.add(site);
		// what Application.SetNewProject does for a new project, without building the main window
		Project project = Project.GetInstance("Saved");
		Application.GetApplicationStorage().grantProjectAccess("Saved");
		project.Setup("Saved", new ArrayList(), new ArrayList(), keywords, new ArrayList(), domains,
			new ArrayList(), new HashMap(), false, false, new ServerEmailAccount(), new Vector(),
			new Hashtable(), null, true, null);

		String backupFolder = Application.GetApplicationStorage().getBackupFolder();
		assertTrue(Application.GetApplicationStorage().saveSerializedEntry("Saved", backupFolder, null, null));

		File zip = new File(backupFolder, BackupDialog.buildBackupFileName("Saved"));
		assertTrue(zip.isFile(), zip.getPath());
		ArrayList names = new ArrayList();
		ZipFile zf = new ZipFile(zip);
		for (Enumeration e = zf.entries(); e.hasMoreElements();)
			names.add(((ZipEntry) e.nextElement()).getName());
		zf.close();
		File[] projectFiles = new File(dataFolder, "data" + File.separator + "Saved").listFiles();
		for (int i = 0; i < projectFiles.length; i++)
			if (projectFiles[i].getName().endsWith(".db"))
				assertTrue(names.contains("Saved/" + projectFiles[i].getName()), names.toString());
		assertTrue(names.contains("application.db"), names.toString());

		// restored under another name, the steps RestoreDialog.restoreArchive takes
		ApplicationBase2 storage = Application.GetApplicationStorage();
		assertTrue(storage.restoreBackupToTemp(zip.getName(), backupFolder, "Saved", 0));
		assertTrue(storage.restoreProjectFromTemp("Saved", "Restored", 0));
		storage.deleteTempRestoreFolder("Saved", 0);
		assertTrue(new File(dataFolder, "data" + File.separator + "Restored" + File.separator + "project.db").isFile());
		assertTrue(storage.getProjects((DatabaseAccess) null).GetProjectId("Restored") != -1);
	}
}
