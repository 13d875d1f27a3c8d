package com.evdevel.db;

import com.evdevel.ConfigurationException;
import com.evdevel.StatefulTask;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.resultset.DoubleHashtableResultSet;
import com.evdevel.util.JulianDay;

import java.util.ArrayList;

/**
 * Access to the three databases a job works on: the primary (month/event data),
 * the secondary (the project database) and the tertiary (the application database).
 * A job binds the databases, runs its statements through these calls and releases them.
 * Each group of calls goes to one database: execute/executeQuery/getPrimaryLastInsertId to the
 * primary, prepare/queryInto/getSecondaryLastInsertId to the secondary, drop/insert/getTertiaryLastInsertId to
 * the tertiary.
 */
public abstract class DatabaseAccess {

	/**
	 * The configuration failure met by a routed call, if any.
	 */
	protected ConfigurationException configError;

	protected DatabaseAccess() {
	}

	/**
	 * Creates the delegate that does the work: the server router while the shared state
	 * flag says the databases are remote (see StatefulTask.setStateFlag), otherwise the
	 * router over the local database files.
	 */
	protected static DatabaseAccess create() {
		// The flag is read at each call of create. A delegate made before the flag changes keeps
		// its own routing.
		if (StatefulTask.getStateFlag()) {
			return new DatabaseRouter();
		}
		return new DateRoutedDatabases();
	}

	public ConfigurationException getConfigurationError() {
		return configError;
	}

	/**
	 * The databases are given in primary, secondary, tertiary order, matching the call groups of
	 * the class comment.
	 */
	public abstract void bind(Object marker, DatabaseOperations primary, DatabaseOperations secondary,
			DatabaseOperations tertiary);

	public abstract void release(Object marker);

	public abstract void execute(String sql) throws SQLite.Exception;

	public abstract void executeQuery(String sql, AbstractResultSet resultSet) throws SQLite.Exception;

	public abstract void prepare(String sql) throws SQLite.Exception;

	public abstract void queryInto(String sql, AbstractResultSet resultSet) throws SQLite.Exception;

	public abstract void drop(String sql) throws SQLite.Exception;

	public abstract void insert(String sql, AbstractResultSet resultSet) throws SQLite.Exception;

	/** Row id of the last insert in the primary database. */
	public abstract int getPrimaryLastInsertId() throws SQLite.Exception;

	/** Row id of the last insert in the secondary database. */
	public abstract int getSecondaryLastInsertId() throws SQLite.Exception;

	/** Row id of the last insert in the tertiary database. */
	public abstract int getTertiaryLastInsertId() throws SQLite.Exception;

	/**
	 * Only the day-based queries and filterByList declare ConfigurationException besides SQLite
	 * errors. Callers of the other calls handle SQLite errors alone.
	 */
	public abstract void queryBetween(String sql, AbstractResultSet resultSet, JulianDay start, JulianDay end,
			boolean force) throws SQLite.Exception, ConfigurationException;

	public abstract void queryBefore(String sql, AbstractResultSet resultSet, JulianDay day, boolean force)
			throws SQLite.Exception, ConfigurationException;

	public abstract void queryAt(String sql, AbstractResultSet resultSet, JulianDay day, boolean force)
			throws SQLite.Exception, ConfigurationException;

	public abstract void queryRange(String sql, AbstractResultSet resultSet, JulianDay start, JulianDay end,
			boolean force) throws SQLite.Exception, ConfigurationException;

	public abstract void filterByList(String sql, AbstractResultSet resultSet, ArrayList dates, boolean force)
			throws SQLite.Exception, ConfigurationException;

	/**
	 * Each apply call returns the resulting set, which may be a different object from the one
	 * passed in. Callers should go on with the returned set.
	 */
	public abstract AbstractResultSet applyFilter(AbstractResultSet resultSet, String sql, boolean force)
			throws SQLite.Exception;

	public abstract AbstractResultSet applySort(AbstractResultSet resultSet, String sql, boolean force)
			throws SQLite.Exception;

	public abstract AbstractResultSet applyGroup(AbstractResultSet resultSet, String sql, boolean force)
			throws SQLite.Exception;

	public abstract AbstractResultSet applyLimit(AbstractResultSet resultSet, String sql, boolean force)
			throws SQLite.Exception;

	/**
	 * The merge calls return the merged set, and the caller should keep that return value.
	 */
	public abstract DoubleHashtableResultSet mergeInto(DoubleHashtableResultSet resultSet, String sql)
			throws SQLite.Exception;

	public abstract DoubleHashtableResultSet mergeFrom(DoubleHashtableResultSet resultSet, String sql)
			throws SQLite.Exception;

	public abstract void handleError(Object marker, SQLite.Exception e);

	public abstract SQLite.Exception getLastError();

	public abstract void deleteTable(String sql) throws SQLite.Exception;

	public abstract void updateRecord(String sql, AbstractResultSet resultSet) throws SQLite.Exception;
}
