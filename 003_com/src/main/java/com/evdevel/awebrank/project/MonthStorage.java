package com.evdevel.awebrank.project;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.awebrank.Application;
import com.evdevel.db.DatabaseContainer;
import com.evdevel.db.MonthlyDatabase;
import com.evdevel.db.ProjectDbApi;
import com.evdevel.db.RemoteMonthDatabase;

import java.util.Date;
import java.util.logging.Level;

/**
 * All callers share one instance; each factory call repoints its database, so a switch made for
 * one caller is seen by every holder.
 */
public class MonthStorage extends DatabaseContainer {
	
	private static MonthStorage	instance	= null;

	/**
	 * @return true when the program works on the server's databases
	 */
	private static boolean isRemote() {
		return AbstractApplication.IsRemoteDatabaseAccess();
	}
	
	/**
	 * Returns the shared storage switched to the named month database,
	 * the remote one when isRemote() is set.
	 */
	static MonthStorage forDatabase(String database_) {
		if (instance == null)
			instance = new MonthStorage();
		ProjectDbApi db;
		if (!isRemote())
			db = MonthlyDatabase.getInstance(database_);
		else	
			db = RemoteMonthDatabase.getInstance(database_);
			
		// The previous database is replaced without being closed or committed here.
		instance.database = db;
		return instance;
	}
	
	void release() {
		database.deletePreviousDatabases();
	}
	
	/**
	 * Reopens the named database when the current one is ready.
	 * @return whether the current database was ready
	 */
	boolean refresh(String val) {
		boolean isReady = database.isReady();
		// When the current database is not ready nothing is switched and false is returned, so
		// callers must check the result.
		if (isReady) {
			if (isRemote())
				database = RemoteMonthDatabase.getInstance(val);
			else
				database = MonthlyDatabase.getInstance(val);
			// A failed connect is only logged; the unopened database stays in place and later
			// calls run against it.
			if (!database.isOpen())
				try {
					database.connect(true);
				} catch (ConfigurationException e) {
					AbstractApplication.log(Level.SEVERE, Application
							.getResourceBundle().getString("cannot.init.db"),
							e);
				}
		}
		return isReady;
	}
	
	/**
	 * Unlike forDatabase, this ignores isRemote() and the database_ argument and always opens the
	 * local database named after the project.
	 */
	static MonthStorage forProject(Project project, Object database_) throws ConfigurationException {
		if (instance == null)
			instance = new MonthStorage();
		MonthlyDatabase db;
		db = MonthlyDatabase.getInstance(project.getName());
		instance.database = db;
		// A ConfigurationException from connect leaves the instance already pointing at the
		// unconnected database.
		db.connect(true);
		db.addListener(project);
		return instance;
	}
	
	void switchDatabase(String val) throws ConfigurationException {
		// In remote mode the current database is kept unchanged.
		if (isRemote())
			return;
		database = MonthlyDatabase.getInstance(val);
		if (!database.isOpen())
			database.connect(false);
	}
	
	public void openForDate(Date date, String project_) throws ConfigurationException{
		if (isRemote())
			return;
		database = MonthlyDatabase.getInstanceForDate(project_, date);
		if (!database.isOpen())
			try {
				database.connect(true);
			} catch (ConfigurationException e) {
				AbstractApplication.log(Level.SEVERE, Application
						.getResourceBundle().getString("cannot.init.db"),
						e);
			}
	}
	
	/**
	 * Removes data from ipstart to ipend in the remote month database.
	 */
	@Override
	public void removeDataRange(String mainTable_, int ipstart, int ipend) {
		// Only valid while a remote database is active; a local one throws ClassCastException.
		RemoteMonthDatabase db = (RemoteMonthDatabase) database;
		db.removeDbData(mainTable_, ipstart, ipend);	
  	}	
}
