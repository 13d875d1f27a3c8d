/*
 * Test that a deleted project list leaves no project rows behind. It saves a list holding one
 * set-up project through application storage, then deletes it by id. In between, it counts that
 * list's rows directly in the SQLite application database over JDBC, expecting one row and then
 * none.
 */
package com.evdevel.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evdevel.ReportSettings;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.project.Project;
import com.evdevel.emailclient.ServerEmailAccount;
import com.evdevel.data.ProjectList;
import com.evdevel.resultset.ProjectListElement;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Project lists as the list manager keeps them: a list saved with a project, then deleted, leaves
 * none of its project rows behind.
 */
class ProjectListTest
{
	@TempDir
	File dataFolder;

	@Test
	void deletedListKeepsNoProjects() throws Exception
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		ReportSettings settings = Application.GetApplicationStorage();
		Project project = Project.GetInstance("Listed");
		settings.grantProjectAccess("Listed");
		project.Setup("Listed", new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(),
			new ArrayList(), new HashMap(), false, false, new ServerEmailAccount(), new Vector(),
			new Hashtable(), null, true, null);

		ProjectList list = new ProjectList("Weekly", -1, new HashSet());
		// The project's info is looked up from storage by the id the set-up project received.
		list.AddProject(new ProjectListElement(settings.getProjects(null).GetProjectInfo(project.GetID()), 0));
		settings.saveProjectList(list);
		assertEquals(1, listedProjects(list.GetId()));
		settings.deleteProjectListById(list.GetId()); // the list manager's Delete, confirmed
		assertEquals(0, listedProjects(list.GetId()));
	}

	private int listedProjects(int listId) throws Exception
	{
		// Reads the database file under the data folder's "data" subfolder, outside the
		// application's own storage code.
		File db = new File(dataFolder, "data" + File.separator + "application.db");
		// try-with-resources closes the result set and the connection, even when the query fails.
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath());
			ResultSet r = c.createStatement().executeQuery("select count(*) from ProjectListProjects where ProjectListID=" + listId)) {
			return r.getInt(1);
		}
	}
}
