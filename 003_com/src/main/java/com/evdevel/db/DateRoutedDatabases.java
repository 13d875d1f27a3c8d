/*
 * Routes SQL to three bound connections and, for date-scoped queries, to monthly database files.
 * Plain calls go to a fixed connection: execute and executeQuery to primary, prepare and queryInto
 * to secondary, drop and insert to tertiary. Date-scoped queries map each day to the file named
 * after the Julian day of its month's first day. That file is the primary when it matches the
 * primary's current file name; otherwise it is fetched from ExpiringCache. bind must run before
 * any call, and the primary must be a MonthlyDatabase because the routing casts it.
 */
package com.evdevel.db;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.Marker;
import com.evdevel.data.DateEntry;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.resultset.DoubleHashtableResultSet;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.logging.Level;

/**
 * An adapted delegate which forwards database operations to multiple back-end
 * database connections; the date range requested for data is used to determine
 * the connection to use.
 */
class DateRoutedDatabases extends DatabaseAccess {
	/**
	 * These route codes choose the connection that queryIfStale and queryDoubleIfStale fill a
	 * result set from.
	 */
	private static final int ROUTE_PRIMARY = 0;

	private static final int ROUTE_SECONDARY = 1;

	private static final int ROUTE_TERTIARY = 2;

	private static final int ROUTE_NONE = 3;

	/**
	 * Fetched on first use in queryPreviousDb.
	 */
	private ExpiringCache prevDbCache;

	private AbstractDatabase primary;

	private AbstractDatabase secondary;

	private AbstractDatabase tertiary;

	private static int instanceCount = 0;

	/**
	 * Takes the current count and then increments it, so the first instance gets 0 and the second
	 * 1.
	 */
	private Integer instanceId = instanceCount++;

	/**
	 * Set by handleError and returned by getLastError; nothing here clears it.
	 */
	private SQLite.Exception pendingError;

	/**
	 * Standard Constructor
	 */
	public DateRoutedDatabases() {
		super();
	}

	public final Integer getInstanceId() {
		return instanceId;
	}

	@Override
	public void bind(Object marker, DatabaseOperations primary,
			DatabaseOperations secondary, DatabaseOperations tertiary) {
		// A non-Marker marker is logged and rejected. A null marker throws NullPointerException
		// from getClass(), and connections that are not AbstractDatabase fail the casts below.
		if (!(marker instanceof Marker)) {
			IllegalArgumentException err = new IllegalArgumentException(
					"Invalid argument type :" + marker.getClass() + ".");
			AbstractApplication.log(Level.SEVERE,
					"Failed setting up database connections: ", err);
			throw err;
		}

		this.primary = (AbstractDatabase) primary;
		this.secondary = (AbstractDatabase)secondary;
		this.tertiary = (AbstractDatabase)tertiary;
	}

	@Override
	public void release(Object marker) {
		if (!(marker instanceof Marker)) {
			IllegalArgumentException err = new IllegalArgumentException(
					"Invalid argument type :" + marker.getClass() + ".");
			AbstractApplication.log(Level.SEVERE,
					"Failed resetting database connections: ", err);
			throw err;
		}

		// After release every routed call throws NullPointerException until bind is called again.
		primary = null;
		secondary = null;
		tertiary = null;
	}

	@Override
	public final void execute(String sql) throws SQLite.Exception {
		primary.executeUpdate(sql);
	}

	@Override
	public final void executeQuery(String sql, AbstractResultSet result)
			throws SQLite.Exception {
		primary.insert(sql, result);
	}

	@Override
	public final void prepare(String sql) throws SQLite.Exception {
		secondary.executeUpdate(sql);
	}

	@Override
	public final void queryInto(String sql, AbstractResultSet result)
			throws SQLite.Exception {
		secondary.insert(sql, result);
	}

	@Override
	public final void drop(String sql) throws SQLite.Exception {
		tertiary.executeUpdate(sql);
	}

	@Override
	public final void insert(String sql, AbstractResultSet result)
			throws SQLite.Exception {
		tertiary.insert(sql, result);
	}

	@Override
	public final int getPrimaryLastInsertId() {
		return primary.getLastInsertRowId();
	}

	@Override
	public final int getSecondaryLastInsertId() {
		return secondary.getLastInsertRowId();
	}

	@Override
	public final int getTertiaryLastInsertId() {
		return tertiary.getLastInsertRowId();
	}

	/**
	 * Executes a query only in the databases corresponding to the routed days.
	 */
	@Override
	public final synchronized void queryBetween(String sql,
			AbstractResultSet result, JulianDay beginDay, JulianDay endDay,
			boolean useAdjacentDbsOnError) throws SQLite.Exception, ConfigurationException {
		// Only the databases for the begin and end days are queried. For a begin day in January's
		// file and an end day in March's file, with March current, January is read through the
		// cache and March on the primary, and February is not queried.
		String beginDbName = dbNameForDay(beginDay);
		String endDbName = dbNameForDay(endDay);
		boolean beginDbCurrent = false;
		if (beginDbName != null) {
			beginDbCurrent = beginDbName.compareTo(((MonthlyDatabase) primary)
					.getFileName()) == 0;
			if (!beginDbCurrent) {
				queryPreviousDb(sql, result, beginDbName, useAdjacentDbsOnError);
			}
		}
		boolean endDbCurrent = false;
		if (endDbName != null) {
			endDbCurrent = endDbName.compareTo(((MonthlyDatabase) primary)
					.getFileName()) == 0;
			if (!endDbCurrent
					&& (beginDbName == null || endDbName.compareTo(beginDbName) != 0)) {
				queryPreviousDb(sql, result, endDbName, useAdjacentDbsOnError);
			}
		}
		// The primary is queried once even when both days map to it.
		if (endDbCurrent || beginDbCurrent) {
			executeQuery(sql, result);
		}
	}

	@Override
	public final synchronized void queryBefore(String sql, AbstractResultSet result, JulianDay endDay,
			boolean useAdjacentDbsOnError) throws SQLite.Exception, ConfigurationException {
		// A day with no matching file and before the current file's start gives null, and then
		// nothing is queried.
		String dbName = dbNameForDay(endDay);
		boolean endDbCurrent = false;
		if (dbName != null) {
			endDbCurrent = dbName.compareTo(((MonthlyDatabase) primary)
					.getFileName()) == 0;
			if (!endDbCurrent) {
				queryPreviousDb(sql, result, dbName, useAdjacentDbsOnError);
			}
		}
		if (endDbCurrent) {
			executeQuery(sql, result);
		}
	}

	@Override
	public final synchronized void queryAt(String sql,
			AbstractResultSet result, JulianDay day,
			boolean useAdjacentDbsOnError) throws SQLite.Exception, ConfigurationException {
		String dbName = dbNameForDay(day);
		// Unlike queryBefore, a day with no matching file falls back to the primary.
		if (dbName == null
				|| ((MonthlyDatabase) primary).getFileName().equals(dbName)) {
			executeQuery(sql, result);
		} else {
			queryPreviousDb(sql, result, dbName, useAdjacentDbsOnError);
		}
	}

	@Override
	public final synchronized void filterByList(String sql,
			AbstractResultSet result, ArrayList dateList,
			boolean useAdjacentDbsOnError) throws SQLite.Exception, ConfigurationException {
		// The set drops repeats while the list keeps first-seen order, so each file is queried
		// once. Entries must be DateEntry or JulianDay; any other type fails the cast.
		HashSet<String> dbUnique = new HashSet<String>();
		ArrayList<String> dbName = new ArrayList<String>();
		for (Object entry1 : dateList) {
			JulianDay julianEntry = null;
			if (entry1 instanceof DateEntry) {
				julianEntry = ((DateEntry) entry1).julianDay;
			} else {
				julianEntry = (JulianDay) entry1;
			}
			if (julianEntry != null) {
				String tmpDbName = dbNameForDay(julianEntry);
				if (tmpDbName == null) {
					continue;
				}
				if (!dbUnique.contains(tmpDbName)) {
					dbName.add(tmpDbName);
					dbUnique.add(tmpDbName);
				}
			}
		}
		String currentDbName = ((MonthlyDatabase) primary).getFileName();
		for (int i = 0; i < dbName.size(); i++) {
			String prev = dbName.get(i);
			if (currentDbName.equals(prev)) {
				executeQuery(sql, result);
			} else {
				queryPreviousDb(sql, result, prev, useAdjacentDbsOnError);
			}
		}
	}

	@Override
	public final synchronized void queryRange(String sql, AbstractResultSet result, JulianDay start,
			JulianDay end, boolean useAdjacentDbsOnError) throws SQLite.Exception, ConfigurationException {
		ArrayList names = null;

		// Both bounds given uses the month walk; both null takes every file; only one given takes
		// just the last file in the list.
		if (start != null && end != null) {
			names = dbNamesBetween(start, end);
		} else if (start == null && end == null) {
			names = primary.listAllDatabaseFiles();
		} else {
			String latestName = getLatestDbName();
			names = new ArrayList();
			if (latestName != null) {
				names.add(latestName);
			}
		}
		if (names != null) {
			for (int i = 0; i < names.size(); i++) {
				String currentName = (String) names.get(i);
				queryPreviousDb(sql, result, currentName,
						useAdjacentDbsOnError);
			}
		}

		// the database holding the end day is queried unless it is the current one or was already covered
		String endDbName = dbNameForDay(end);
		// When end is null, maps to the current file, or its file was already in names, the
		// primary runs the query; only a non-current end file missing from names is read through
		// the cache.
		if (endDbName != null
				&& ((MonthlyDatabase) primary).getFileName().compareTo(endDbName) != 0 ) { 
				if ( names != null && !names.contains(endDbName)){
			queryPreviousDb(sql, result, endDbName, useAdjacentDbsOnError);
		} else {
			executeQuery(sql, result);
		}
	 }else{
			executeQuery(sql, result);
		}
	}

	@Override
	public final AbstractResultSet applyFilter(AbstractResultSet result,
			String sql, boolean reload) throws SQLite.Exception {
		return queryIfStale(ROUTE_PRIMARY, result, sql, reload);
	}

	@Override
	public final AbstractResultSet applyGroup(AbstractResultSet result,
			String sql, boolean reload) throws SQLite.Exception {
		return queryIfStale(ROUTE_SECONDARY, result, sql, reload);
	}

	@Override
	public final AbstractResultSet applyLimit(AbstractResultSet result,
			String sql, boolean reload) throws SQLite.Exception {
		return queryIfStale(ROUTE_TERTIARY, result, sql, reload);

	}
	
	@Override
	public final AbstractResultSet applySort(AbstractResultSet result, String sql,
			boolean reload) throws SQLite.Exception {
		
		return queryIfStale(ROUTE_PRIMARY, result, sql, reload);
		
	}
	
	private AbstractResultSet queryIfStale(int targetDb, AbstractResultSet result, String sql,
			boolean reload) throws SQLite.Exception {
		// Cleanup, refill and the in-sync mark happen under the result set's own lock, so other
		// users of that lock do not see a half-filled set. reload forces a refill even when the
		// set is in sync.
		if (result == null) {
			throw new SQLite.Exception("Null result set");
		}
		Object lock = result.GetLockObject();
		synchronized (lock) {
			if (reload || !result.IsInSync()) {
				AbstractApplication.log(Level.FINEST,
						"Cached resultset : " + result.IsInSync());
				result.CleanupAll();
				switch (targetDb) {
				case ROUTE_PRIMARY:
					primary.insert(sql, result);
					break;
				case ROUTE_SECONDARY:
					secondary.insert(sql, result);
					break;
				case ROUTE_TERTIARY:
					tertiary.insert(sql, result);
					break;
				}
				result.SetInSync(true);
			}
		}
		return result;
	}

	@Override
	public DoubleHashtableResultSet mergeInto(DoubleHashtableResultSet result,
			String sql) throws SQLite.Exception {
		return queryDoubleIfStale(ROUTE_SECONDARY, result, sql);
	}
	
	@Override
	public DoubleHashtableResultSet mergeFrom(DoubleHashtableResultSet result,
			String sql) throws SQLite.Exception {
		return queryDoubleIfStale(ROUTE_TERTIARY, result, sql);
	}

	/**
	 * Same as queryIfStale but with no reload flag, so a set already in sync is returned
	 * untouched.
	 */
	private DoubleHashtableResultSet queryDoubleIfStale(int targetDb, DoubleHashtableResultSet result,
			String sql) throws SQLite.Exception {
		if (result == null) {
			throw new SQLite.Exception("Null result set");
		}
		Object lock = result.GetLockObject();
		synchronized (lock) {
			if (!result.IsInSync()) {
				AbstractApplication.log(Level.FINEST,
						"Cached resultset : " + result.IsInSync());
				result.CleanupAll();
				switch (targetDb) {
				case ROUTE_PRIMARY:
					primary.insert(sql, result);
					break;
				case ROUTE_SECONDARY:
					secondary.insert(sql, result);
					break;
				case ROUTE_TERTIARY:
					tertiary.insert(sql, result);
					break;
				}
				result.SetInSync(true);
			}
		}
		return result;
	}

	private void queryPreviousDb(String sql, AbstractResultSet result,
			String dbName, boolean useAdjacentDbsOnError) throws SQLite.Exception, ConfigurationException {
		// The cache entry is keyed by the primary's database name and the file name. A connection
		// that is not open is skipped silently. With useAdjacentDbsOnError, failures are logged
		// and swallowed so the other months still contribute; otherwise they are rethrown.
		if (prevDbCache == null) {
			prevDbCache = ExpiringCache.getInstance();
		}
		try {
			LocalDatabase conn = prevDbCache.get(((MonthlyDatabase) primary)
					.getDatabaseName(), dbName);
			if (!conn.isOpen()) {
				return;
			}
			conn.insert(sql, result);
			conn.touch();
		} catch (ConfigurationException cie) {
			if (!useAdjacentDbsOnError) {
				throw cie;
			}
			AbstractApplication.log(Level.SEVERE,
					LocalizedStrings.format(AbstractApplication.getResourceBundle(),
							"error.db.cannot.init.prev.db", dbName), cie);
		} catch (SQLite.Exception e) {
			if (!useAdjacentDbsOnError) {
				throw e;
			}
			AbstractApplication.log(Level.SEVERE,
					LocalizedStrings.format(AbstractApplication.getResourceBundle(),
							"error.db.cannot.query.prev.db", dbName), e);
		}
	}

	/**
	 * For a day in a month whose first day is Julian day N, this looks for N.db in the primary's
	 * file list. If that file is absent, it returns the primary's own name when the day is at or
	 * after the version parsed from that name, and null otherwise.
	 */
	private String dbNameForDay(JulianDay day) {
		if (day != null) {
			MonthlyDatabase primary = (MonthlyDatabase) this.primary;
			Calendar cal = new GregorianCalendar();
			cal.setTime(day.GetGregorianDate());
			// Calendar.MONTH counts from zero, so one is added before building the first-of-month
			// date.
			int month = cal.get(Calendar.MONTH);
			int year = cal.get(Calendar.YEAR);
			JulianDay monthDate = new JulianDay(year, month + 1, 1);
			int jDate = monthDate.GetJulianDay();
			ArrayList dbLongNames = primary.listAllDatabaseFiles();
			int idx = dbLongNames.indexOf(String.valueOf(jDate) + ".db");
			if (idx != -1) {
				return (String) dbLongNames.get(idx);
			}

			if (primary.getFileName() != null) {
				int version = MonthlyDatabase.parseVersion(primary
						.getFileName());
				if (day.GetJulianDay() >= version) {
					return primary.getFileName();
				}
			}
		}
		return null;
	}

	private final String getLatestDbName() {
		// Returns the last entry as listAllDatabaseFiles orders it, or null when there are no
		// files.
		ArrayList dbLongNames = primary.listAllDatabaseFiles();
		if (dbLongNames.size() == 0) {
			return null;
		}
		return (String) dbLongNames.get(dbLongNames.size() - 1);
	}

	private final ArrayList dbNamesBetween(JulianDay start, JulianDay end) {

		// Equal days return every file and a start at or below zero returns the files before end.
		// Otherwise names are generated, not checked against existing files, from the month before
		// end back to start's month. For 15 January to 10 April that gives the March, February and
		// January names; queryRange handles the end month itself.
		boolean sameDay = start.GetJulianDay() == end.GetJulianDay();
		if (sameDay) {
			return primary.listAllDatabaseFiles();
		}
		if (start.GetJulianDay() <= 0) {
			return primary.listDatabaseFilesBefore(end);
		}

		ArrayList names = new ArrayList();
		boolean hasGreaterVersions = true;
		Calendar cal = new GregorianCalendar();
		cal.setTime(start.GetGregorianDate());
		int currentMonth = cal.get(Calendar.MONTH);
		int year = cal.get(Calendar.YEAR);
		JulianDay startMonthDate = new JulianDay(year, currentMonth + 1, 1);

		cal.setTime(end.GetGregorianDate());
		currentMonth = cal.get(Calendar.MONTH);
		year = cal.get(Calendar.YEAR);
		// walk back month by month from the month before the end date
		while (hasGreaterVersions) {
			cal.add(Calendar.MONTH, -1);
			currentMonth = cal.get(Calendar.MONTH);
			year = cal.get(Calendar.YEAR);
			JulianDay tmp = new JulianDay(year, currentMonth + 1, 1);
			if (tmp.GetJulianDay() >= startMonthDate.GetJulianDay()) {
				names.add(String.valueOf(tmp.GetJulianDay() + ".db"));
			} else {
				hasGreaterVersions = false;
			}
		}
		// Sorted as strings, which matches numeric order while the names have the same digit
		// count.
		Collections.sort(names);
		return names;
	}

	@Override
	public void handleError(Object marker, SQLite.Exception error) {
		// Uses the same marker check as bind; the stored error replaces any earlier one.
		if (!(marker instanceof Marker)) {
			IllegalArgumentException err = new IllegalArgumentException(
					"Invalid argument type :" + marker.getClass() + ".");
			AbstractApplication.log(Level.SEVERE,
					"Failed resetting database connections: ", err);
			throw err;
		}
		pendingError = error;
	}

	@Override
	public SQLite.Exception getLastError() {
		return pendingError;
	}

	@Override
	public void deleteTable(String records) throws SQLite.Exception {
		// Table deletes and record updates both go to the primary through execute and
		// executeQuery.
		execute(records);
	}

	@Override
	public void updateRecord(String data, AbstractResultSet results)
			throws SQLite.Exception {
		executeQuery(data, results);
	}
}
