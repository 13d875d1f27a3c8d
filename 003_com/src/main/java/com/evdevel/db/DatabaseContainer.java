/*
 * Wraps a main ProjectDbApi database and a per-month LocalDatabase, choosing between them by the
 * inherited state flag. When the flag is set, the main database is cast to RemoteMonthDatabase and
 * opens or closes earlier months itself; otherwise openForDate swaps monthDatabase. The static
 * helpers forward folder, schema and version settings to MonthlyDatabase's shared static state,
 * which its constructors read, so they belong before any MonthlyDatabase is built. execute closes
 * the main database, and subclasses supply removeDataRange.
 */
package com.evdevel.db;

import com.evdevel.ConfigurationException;
import com.evdevel.StatefulTask;
import com.evdevel.db.schema.SchemaSource;
import com.evdevel.util.JulianDay;

import java.util.ArrayList;
import java.util.Date;

public abstract class DatabaseContainer
	extends StatefulTask
{
	protected ProjectDbApi database;
	
	protected LocalDatabase monthDatabase;
	
	public static void setSchema(SchemaSource schema)
	{
		MonthlyDatabase.setSchemaChange(schema);
	}

	public static void initFolder() {
		if (getStateFlag())
			return;

		MonthlyDatabase.useDefaultFolder();
	}


	public static void setFolderName(String value) {
		MonthlyDatabase.initFolder(value);
	}


	public static void setFolder(String value)
	{
		MonthlyDatabase.setFolder(value);
	}

	/**
	 * Returns -1 while the state flag is set; otherwise returns the number MonthlyDatabase reads
	 * from the name.
	 */
	public static int parseVersion(String fileName)
	{
		if (getStateFlag())
			return -1;

		return MonthlyDatabase.parseVersion(fileName);
	}

	public ProjectDbApi getDatabase() {
		return database;
	}
	

	@Override
	public synchronized void execute()
	{
		if (!database.isOpen())
			return;
		
		database.close();
	}

	public ArrayList listBetween(JulianDay mn, JulianDay mx)
	{
		return database.listBetween(mn, mx);
	}
	
	public void deleteFile(String fileName)
	{
		database.execute(fileName);
	}

	public boolean isCurrentFile(String fileName)
	{
		return database.hasTable(fileName);
	}
	
	public abstract void removeDataRange(String from, int fromIdx, int toIdx);
	
	public ProjectDbApi getActiveDatabase()
	{
		if (getStateFlag())
			return database;
			
		return monthDatabase;		
	}
	
	/**
	 * With the flag set, database must be a RemoteMonthDatabase, or the cast throws
	 * ClassCastException.
	 */
	public final void openForDate(String dbName, Date date) 
		throws ConfigurationException
	{
		if (getStateFlag())
		{
			closeMonth();
			JulianDay day = new JulianDay(date);
			((RemoteMonthDatabase)database).openPreviousDatabase(day.GetJulianDay());			
			return;
		}
		
		String dbFile = LocalDatabase.dateToFileName(date);		
		// The open month is reused only when both its file name and its database name match;
		// otherwise it is closed and replaced.
		boolean sameFile = ((monthDatabase != null) && 
				monthDatabase.getFileName().equals(dbFile) &&
				dbName.equals(monthDatabase.getDatabaseName()));
		
		if (!sameFile)
		{
			closeMonth();
			monthDatabase = new LocalDatabase(dbName, dbFile);
		}
		
		if (!monthDatabase.isOpen())
			monthDatabase.connect(true);
		
	}
	
	public final void closeMonth()
	{
		
		if (database instanceof RemoteMonthDatabase)
		{
			((RemoteMonthDatabase)database).closePreviousDatabase();			
			return;
		}
			
		if (monthDatabase != null)
			monthDatabase.close();
	}
}
