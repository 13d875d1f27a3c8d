/*
 * Routes SQL work to one of three bound databases: the primary handles execute, query, delete,
 * update and the date-based queries, the secondary handles prepare and queryInto, and the tertiary
 * handles drop and insert. bind must run first, since every routed call dereferences the bound
 * fields. The first ConfigurationException any call catches is kept in configError, and from then
 * on every routed call returns at once until bind clears it: void calls do nothing, the id getters
 * return -1, and the sync methods hand back the result set untouched. Separately, handleError
 * records the last SQLite exception for getLastError.
 */
package com.evdevel.db;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.resultset.DoubleHashtableResultSet;
import com.evdevel.util.JulianDay;

import java.util.ArrayList;
import java.util.logging.Level;

class DatabaseRouter extends DatabaseAccess {

	public DatabaseRouter() {
	}

	public final Integer getInstanceNumber() {
		return instanceNumber;
	}

	@Override
	public void bind(Object marker, DatabaseOperations db1, DatabaseOperations db2, DatabaseOperations db3) {
		// configError is cleared before the marker check, so even a rejected bind resets the
		// stored configuration error.
		configError = null;
		// Only a com.evdevel.Marker may bind. Anything else is logged and rejected before any
		// database field changes.
		if (!(marker instanceof com.evdevel.Marker)) {
			IllegalArgumentException e = new IllegalArgumentException("Invalid argument type :" + marker.getClass()
					+ ".");
			AbstractApplication.log(Level.SEVERE, "Failed setting up database connections: ", e);
			throw e;
		}
		// Each argument must have the matching concrete type; a failing cast throws
		// ClassCastException and leaves any field assigned by an earlier cast in place.
		primaryDb = (RemoteMonthDatabase) db1;
		secondaryDb = (RemoteProjectDb) db2;
		tertiaryDb = (RemoteDatabase) db3;

	}

	@Override
	public void release(Object marker) {
		if (!(marker instanceof com.evdevel.Marker)) {
			IllegalArgumentException e = new IllegalArgumentException("Invalid argument type :" + marker.getClass()
					+ ".");
			AbstractApplication.log(Level.SEVERE, "Failed resetting database connections: ", e);
			throw e;
		}

		// After release, a routed call made before the next bind dereferences a null field and
		// throws NullPointerException.
		this.primaryDb = null;
		this.secondaryDb = null;
		this.tertiaryDb = null;
	}

	@Override
	public final void execute(String sql) throws SQLite.Exception {
		if (configError != null)
			return;
		try {
			primaryDb.execute(sql, false);
		} catch (ConfigurationException e) {
			configError = e;
		}
	}

	@Override
	public final void executeQuery(String sql, AbstractResultSet resultSet) throws SQLite.Exception {
		if (configError != null)
			return;
		try {
			primaryDb.executeSql(sql, resultSet, false);
		} catch (ConfigurationException e) {
			configError = e;
		}
	}

	@Override
	public void deleteTable(String sql) throws SQLite.Exception {
		if (configError != null)
			return;
		try {
			// Same call as execute except that the second argument is true.
			primaryDb.execute(sql, true);
		} catch (ConfigurationException e) {
			configError = e;
		}
	}

	@Override
	public void updateRecord(String sql, AbstractResultSet resultSet) throws SQLite.Exception {
		if (configError != null)
			return;
		try {
			// Same call as executeQuery except that the second argument is true.
			primaryDb.executeSql(sql, resultSet, true);
		} catch (ConfigurationException e) {
			configError = e;
		}
	}

	@Override
	public final void prepare(String sql) throws SQLite.Exception {
		if (configError != null)
			return;
		try {
			// prepare and queryInto go to the secondary database, whose calls take no boolean
			// argument.
			secondaryDb.execute(sql);
		} catch (ConfigurationException e) {
			configError = e;
		}
	}

	@Override
	public final void queryInto(String sql, AbstractResultSet resultSet) throws SQLite.Exception {
		if (configError != null)
			return;
		try {
			secondaryDb.executeSql(sql, resultSet);
		} catch (ConfigurationException e) {
			configError = e;
		}
	}

	@Override
	public final void drop(String sql) throws SQLite.Exception {
		if (configError != null)
			return;
		try {
			// drop and insert both go to the tertiary database, one as an update and one as a
			// query into the result set.
			tertiaryDb.executeUpdate(sql);
		} catch (ConfigurationException e) {
			configError = e;
		}
	}

	@Override
	public final void insert(String sql, AbstractResultSet resultSet) throws SQLite.Exception {
		if (configError != null)
			return;
		try {
			tertiaryDb.executeQuery(sql, resultSet);
		} catch (ConfigurationException e) {
			configError = e;
		}
	}

	@Override
	public final int getPrimaryLastInsertId() {
		if (configError != null)
			return ERROR_CODE;
		try {
			// A ConfigurationException here is stored and the method falls through to ERROR_CODE,
			// so -1 signals the stored error rather than an id.
			return primaryDb.getLastInsertedId();
		} catch (ConfigurationException e) {
			configError = e;
		}
		return ERROR_CODE;
	}

	@Override
	public final int getSecondaryLastInsertId() {
		if (configError != null)
			return ERROR_CODE;
		try {
			return secondaryDb.getLastInsertedId();
		} catch (ConfigurationException e) {
			configError = e;
		}
		return ERROR_CODE;
	}

	@Override
	public final int getTertiaryLastInsertId() {
		if (configError != null)
			return ERROR_CODE;
		try {
			return tertiaryDb.getLastInsertedId();
		} catch (ConfigurationException e) {
			configError = e;
		}
		return ERROR_CODE;
	}

	@Override
	public final synchronized void queryBetween(String sql, AbstractResultSet resultSet, JulianDay jd1, JulianDay jd2,
			boolean force) throws SQLite.Exception, ConfigurationException {
		if (configError != null)
			return;
		try {
			primaryDb.queryInterval(sql, resultSet, jd1, jd2, force);
		} catch (ConfigurationException e) {
			configError = e;
		}
	}

	@Override
	public final synchronized void queryBefore(String sql, AbstractResultSet resultSet, JulianDay jd, boolean force)
			throws SQLite.Exception, ConfigurationException {
		if (configError != null)
			return;
		try {
			primaryDb.queryFromDate(sql, resultSet, jd, force);
		} catch (ConfigurationException e) {
			configError = e;
		}
	}

	@Override
	public final synchronized void queryAt(String sql, AbstractResultSet resultSet, JulianDay jd, boolean force)
			throws SQLite.Exception, ConfigurationException {
		if (configError != null)
			return;
		try {
			primaryDb.queryFromDateOnly(sql, resultSet, jd, force);
		} catch (ConfigurationException e) {
			configError = e;
		}
	}

	@Override
	public final synchronized void queryRange(String sql, AbstractResultSet resultSet, JulianDay jd1, JulianDay jd2,
			boolean force) throws SQLite.Exception, ConfigurationException {
		if (configError != null)
			return;
		try {
			primaryDb.queryCrossMonth(sql, resultSet, jd1, jd2, force);
		} catch (ConfigurationException e) {
			configError = e;
		}
	}

	@Override
	public final synchronized void filterByList(String sql, AbstractResultSet resultSet, ArrayList list, boolean force)
			throws SQLite.Exception, ConfigurationException {
		if (configError != null)
			return;
		try {
			primaryDb.queryForDates(sql, resultSet, list, force);
		} catch (ConfigurationException e) {
			configError = e;
		}
	}

	@Override
	public final AbstractResultSet applyFilter(AbstractResultSet resultSet, String sql, boolean force)
			throws SQLite.Exception {
		// The four apply methods share syncResultSet and differ only in mode: filter uses the
		// primary database, sort the primary with the true flag, group the secondary and limit the
		// tertiary.
		return syncResultSet(MODE_PRIMARY, resultSet, sql, force);
	}

	@Override
	public final AbstractResultSet applySort(AbstractResultSet resultSet, String sql, boolean force)
			throws SQLite.Exception {
		return syncResultSet(MODE_CACHED, resultSet, sql, force);
	}

	@Override
	public final AbstractResultSet applyGroup(AbstractResultSet resultSet, String sql, boolean force)
			throws SQLite.Exception {
		return syncResultSet(MODE_SECONDARY, resultSet, sql, force);
	}

	@Override
	public final AbstractResultSet applyLimit(AbstractResultSet resultSet, String sql, boolean force)
			throws SQLite.Exception {
		return syncResultSet(MODE_TERTIARY, resultSet, sql, force);
	}

	// Refills the result set from the database selected by mode when forced or out of sync.
	private AbstractResultSet syncResultSet(int mode, AbstractResultSet resultSet, String sql, boolean force)
			throws SQLite.Exception {
		// A null result set throws even while a configuration error is stored, because this check
		// comes first.
		if (resultSet == null)
			throw new SQLite.Exception("Null result set");
		if (configError != null)
			return resultSet;
		// Locking on the result set's own lock object keeps two refills of the same set from
		// interleaving between cleanup and query.
		synchronized (resultSet.GetLockObject()) {
			// Example: applySort with force false on a set already in sync returns it with no
			// query; with force true the set is cleared and refilled from the primary database.
			if (force || !resultSet.IsInSync()) {
				AbstractApplication.log(Level.FINEST, "Cached resultset : " + resultSet.IsInSync());
				// Old contents are dropped before the query, so on a ConfigurationException the
				// set is left cleared and is not marked in sync by this call.
				resultSet.CleanupAll();
				try {
					switch (mode) {
					case MODE_PRIMARY:
						primaryDb.executeSql(sql, resultSet, false);
						break;
					case MODE_SECONDARY:
						secondaryDb.executeSql(sql, resultSet);
						break;
					case MODE_TERTIARY:
						tertiaryDb.executeQuery(sql, resultSet);
						break;
					case MODE_CACHED:
						primaryDb.executeSql(sql, resultSet, true);
						break;
					}
					// The set is marked in sync only after the query returns; a SQLite.Exception
					// propagates out before this line.
					resultSet.SetInSync(true);
				} catch (ConfigurationException e) {
					this.configError = e;
				}
			}
		}

		return resultSet;
	}

	@Override
	public DoubleHashtableResultSet mergeInto(DoubleHashtableResultSet doublehashtableresultset, String sql)
			throws SQLite.Exception {
		// mergeInto reads through the secondary database and mergeFrom through the tertiary.
		return syncHashResultSet(MODE_SECONDARY, doublehashtableresultset, sql);
	}

	@Override
	public DoubleHashtableResultSet mergeFrom(DoubleHashtableResultSet doublehashtableresultset, String sql)
			throws SQLite.Exception {
		return syncHashResultSet(MODE_TERTIARY, doublehashtableresultset, sql);
	}

	private DoubleHashtableResultSet syncHashResultSet(int mode, DoubleHashtableResultSet doublehashtableresultset,
			String sql) throws SQLite.Exception {
		if (doublehashtableresultset == null)
			throw new SQLite.Exception("Null result set");
		if (configError != null)
			return doublehashtableresultset;

		synchronized (doublehashtableresultset.GetLockObject()) {
			// Unlike syncResultSet there is no force flag, so a set already in sync is returned
			// without any query.
			if (!doublehashtableresultset.IsInSync()) {
				AbstractApplication.log(Level.FINEST, "Cached resultset : " + doublehashtableresultset.IsInSync());
				doublehashtableresultset.CleanupAll();
				try {
					switch (mode) {
					case MODE_PRIMARY:
						primaryDb.executeSql(sql, doublehashtableresultset, false);
						break;

					case MODE_SECONDARY:
						secondaryDb.executeSql(sql, doublehashtableresultset);
						break;

					case MODE_TERTIARY:
						tertiaryDb.executeQuery(sql, doublehashtableresultset);
						break;

					case MODE_CACHED:
						primaryDb.executeSql(sql, doublehashtableresultset, true);
						break;
					}
					doublehashtableresultset.SetInSync(true);
				} catch (ConfigurationException e) {
					configError = e;
				}
			}
		}
		return doublehashtableresultset;
	}

	@Override
	public void handleError(Object marker, SQLite.Exception e) {
		if (!(marker instanceof com.evdevel.Marker)) {
			IllegalArgumentException exception = new IllegalArgumentException("Invalid argument type :"
					+ marker.getClass() + ".");
			AbstractApplication.log(Level.SEVERE, "Failed resetting database connections: ", exception);
			throw exception;
		}
		// Stored only for getLastError, which has no marker check; it does not set configError, so
		// routed calls keep running.
		this.lastException = e;
	}

	@Override
	public SQLite.Exception getLastError() {
		return this.lastException;
	}

	/**
	 * Mode values are only switch selectors; they need to stay distinct, not ordered.
	 */
	private static final int MODE_PRIMARY = 0;
	private static final int MODE_CACHED = 3;
	private static final int MODE_SECONDARY = 1;
	private static final int MODE_TERTIARY = 2;
	/**
	 * Returned by the last-insert-id getters while a configuration error is stored or when one is
	 * caught.
	 */
	private static final int ERROR_CODE = -1;

	private RemoteMonthDatabase primaryDb;

	private RemoteProjectDb secondaryDb;

	private RemoteDatabase tertiaryDb;

	/**
	 * Each construction takes the current counter value and then increments it, so the first
	 * router is numbered 0, the second 1, and so on.
	 */
	private static int instanceCounter = 0;

	private Integer instanceNumber = instanceCounter++;

	/**
	 * Set by handleError; null until its first call.
	 */
	private SQLite.Exception lastException;
}
