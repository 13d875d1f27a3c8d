package com.evdevel.ui;

import com.evdevel.ConfigurationException;
import com.evdevel.db.DatabaseOperations;
import com.evdevel.project.ProjectDataAccess;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.util.JulianDay;

/**
 * A report component that reads its data from the project databases in the background.
 * <p>
 * A refresh task of the project attaches the component to the databases, calls
 * <code>beforeQuery()</code>, runs the statement <code>getQuery()</code> into
 * <code>getResultSet()</code> (by date range, between two dates, as a plain query or into the
 * project database, as <code>getDateRangeMode()</code> and <code>getQueryTarget()</code> say), then calls
 * <code>showResults()</code> so the component shows the rows, and detaches it. A component without a
 * statement is only told to show itself again.
 */
public abstract class DatabaseDelegate extends ProjectDataAccess {

	/**
	 * Query modes, see getDateRangeMode and getQueryTarget.
	 */
	public static final int QUERY_BETWEEN = 0;
	public static final int QUERY_RANGE = 1;
	/**
	 * EXECUTE_QUERY and QUERY_INTO reuse the values 0 and 1 of the date modes; compare each value
	 * only with the getter it belongs to.
	 */
	public static final int EXECUTE_QUERY = 0;
	public static final int QUERY_INTO = 1;

	public DatabaseDelegate() {
		super();
	}

	/**
	 * Binds the component to the databases of a refresh: the month database, the project database
	 * and the application database (when it is one the routed queries can use).
	 */
	public void attach(Object owner, DatabaseOperations mainDb, DatabaseOperations auxDb, Object reportDb) {
		// Any reportDb that is not a DatabaseOperations is bound as null.
		bind(owner, mainDb, auxDb, (reportDb instanceof DatabaseOperations) ? (DatabaseOperations) reportDb : null);
	}

	public void detach(Object owner) {
		release(owner);
	}

	/**
	 * The SQL statement (or the where part the routed query adds to) that loads the component,
	 * null for none.
	 */
	public String getQuery() {
		return null;
	}

	/**
	 * The name the component is known by in the log.
	 */
	public String getLogName() {
		return getClass().getName();
	}

	/**
	 * The result set the statement fills.
	 */
	public AbstractResultSet getResultSet() {
		return null;
	}

	public JulianDay getStartDay() {
		return null;
	}

	public JulianDay getEndDay() {
		return null;
	}

	/**
	 * QUERY_RANGE or QUERY_BETWEEN to query the month data between the start and end day; any
	 * other value leaves the choice to getQueryTarget.
	 */
	public int getDateRangeMode() {
		// -1 matches neither QUERY_RANGE nor QUERY_BETWEEN, so execute() falls through to
		// getQueryTarget().
		return -1;
	}

	/**
	 * EXECUTE_QUERY runs the statement on the month database, QUERY_INTO on the project database.
	 */
	public int getQueryTarget() {
		return EXECUTE_QUERY;
	}

	/**
	 * True when the statement only reads the application database too, so the refresh opens it.
	 */
	public boolean needsApplicationDatabase() {
		return false;
	}

	/**
	 * True when a wait dialog is shown while the statement runs longer than a moment.
	 */
	public boolean showsWaitDialog() {
		return true;
	}

	/**
	 * Called before the statement runs.
	 */
	public abstract void beforeQuery();

	/**
	 * Called after the statement ran: shows the loaded rows.
	 */
	public abstract void showResults();

	/**
	 * Runs the component's statement into its result set, as a refresh does.
	 */
	public void execute() throws SQLite.Exception, ConfigurationException {
		String query = getQuery();
		AbstractResultSet resultSet = getResultSet();
		// Without a statement or a result set, nothing runs and no error is raised. beforeQuery()
		// and showResults() are not called from here.
		if (query == null || resultSet == null) {
			return;
		}
		// The date mode is checked first, so a date query ignores getQueryTarget().
		if (getDateRangeMode() == QUERY_RANGE) {
			queryRange(query, resultSet, getStartDay(), getEndDay(), true);
		} else if (getDateRangeMode() == QUERY_BETWEEN) {
			queryBetween(query, resultSet, getStartDay(), getEndDay(), true);
		} else if (getQueryTarget() == EXECUTE_QUERY) {
			executeQuery(query, resultSet);
		} else if (getQueryTarget() == QUERY_INTO) {
			queryInto(query, resultSet);
		}
	}

	public String getTitle() {
		return getLogName();
	}
}
