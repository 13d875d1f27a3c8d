/*
 * Abstract data access that forwards its database operations to an inner DatabaseAccess obtained
 * from create(). The inner object is built in the constructor and rebuilt during bind when
 * StatefulTask's state flag differs from the value captured at the previous check. Subclasses
 * therefore talk to the delegate of the current state. Subclasses add the no-argument execute and
 * a title, and availability defaults to true.
 */
package com.evdevel.project;

import com.evdevel.ConfigurationException;
import com.evdevel.StatefulTask;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.db.DatabaseOperations;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.resultset.DoubleHashtableResultSet;
import com.evdevel.util.JulianDay;

import java.util.ArrayList;

/**
 * Access to project data.
 * 
 */
public abstract class ProjectDataAccess extends DatabaseAccess {
    /**
     * The last task state.
     */
    private boolean stamp = StatefulTask.getStateFlag();

        /**
         * Data access implementation. 
         */
        private DatabaseAccess delegate;

    public ProjectDataAccess() {
        super();
        // Created here so the forwarding methods have a target even before the first bind.
        delegate = create();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.evdevel.db.DatabaseAccess#bind(java.lang.Object,
     *      com.evdevel.db.DatabaseOperations, com.evdevel.db.DatabaseOperations,
     *      com.evdevel.db.DatabaseOperations)
     */
    public void bind(
            Object database,
            DatabaseOperations dbo,
            DatabaseOperations dboPooled,
            DatabaseOperations dboTemp) {
        // Only bind checks the flag, so a change takes effect at the next bind. Because only the
        // value is compared, two flips between binds leave the old delegate in place.
        if (stamp != StatefulTask.getStateFlag()) {
            stamp = StatefulTask.getStateFlag();
            delegate = create();
        }
        // Bound after any replacement, so the new delegate receives the database and all three
        // operation sets.
        delegate.bind(database, dbo, dboPooled, dboTemp);
    }

    public void release(Object database) {
        // Releases through the delegate bound most recently, since replacement only happens inside
        // bind.
        delegate.release(database);
    }

    public void execute(String stmt) throws SQLite.Exception {
        delegate.execute(stmt);
    }

    public void executeQuery(String stmt, AbstractResultSet aResultSet) throws SQLite.Exception {
        delegate.executeQuery(stmt, aResultSet);
    }
    public void deleteTable(String table) throws SQLite.Exception {
        delegate.deleteTable(table);
    }
    public void updateRecord(String stmt, AbstractResultSet aResultSet) throws SQLite.Exception {
        delegate.updateRecord(stmt, aResultSet);
    }

    public void prepare(String stmt) throws SQLite.Exception {
        delegate.prepare(stmt);
    }

    public void queryInto(String where, AbstractResultSet resultSet)
            throws SQLite.Exception {
        delegate.queryInto(where, resultSet);
    }

    public void drop(String where) throws SQLite.Exception {
        delegate.drop(where);
    }

    public void insert(String where, AbstractResultSet resultSet) throws SQLite.Exception {
        delegate.insert(where, resultSet);
    }

    /**
     * The three last-insert ids are whatever the current delegate reports.
     */
    public int getPrimaryLastInsertId() throws SQLite.Exception {
        return delegate.getPrimaryLastInsertId();
    }

    public int getSecondaryLastInsertId() throws SQLite.Exception {
        return delegate.getSecondaryLastInsertId();
    }

    public int getTertiaryLastInsertId() throws SQLite.Exception {
        return delegate.getTertiaryLastInsertId();
    }

    /**
     * The JulianDay bounds and the flag pass through untouched; their meaning, and any
     * ConfigurationException, come from the delegate.
     */
    public void queryBetween(String where, AbstractResultSet resultSet, JulianDay start,
            JulianDay end, boolean isExcludingStart) throws SQLite.Exception, ConfigurationException {
        delegate.queryBetween(where, resultSet, start, end, isExcludingStart);
    }
    
    public void queryBefore(String where, AbstractResultSet resultSet, JulianDay jd, boolean excl) 
        throws SQLite.Exception, ConfigurationException {
        delegate.queryBefore(where, resultSet, jd, excl);
    }
    
    public void queryAt(String where, AbstractResultSet resultSet, JulianDay jd, boolean inclusive)
        throws SQLite.Exception, ConfigurationException {
        delegate.queryAt(where, resultSet, jd, inclusive);
    }
    
    public void queryRange(String where, AbstractResultSet resultSet, JulianDay jdStart, JulianDay jdEnd,
        boolean inclusive) throws SQLite.Exception, ConfigurationException {
        delegate.queryRange(where, resultSet, jdStart, jdEnd, inclusive);
    }
    
    /**
     * Raw ArrayList: the element type is not checked here and is passed on as is.
     */
    public void filterByList(String where, AbstractResultSet resultSet, ArrayList names, boolean shouldClear)
        throws SQLite.Exception, ConfigurationException {
        delegate.filterByList(where, resultSet, names, shouldClear);
    }

    /**
     * The filter, group, limit and sort helpers all return the delegate's result, with the clear
     * flag passed on unchanged.
     */
    public AbstractResultSet applyFilter(
            AbstractResultSet resultSet,
            String aInitialFilter,
            boolean shouldClearFilter) throws SQLite.Exception {
        return delegate.applyFilter(resultSet, aInitialFilter, shouldClearFilter);
    }

    public AbstractResultSet applyGroup(
            AbstractResultSet resultSet,
            String aInitialGroup,
            boolean shouldClearGroup) throws SQLite.Exception {
        return delegate.applyGroup(resultSet, aInitialGroup, shouldClearGroup);
    }

    public AbstractResultSet applyLimit(
            AbstractResultSet resultSet,
            String aInitialLimit,
            boolean shouldClearLimit) throws SQLite.Exception {
        return delegate.applyLimit(resultSet, aInitialLimit, shouldClearLimit);
    }

    /**
     * Merge direction and hash id handling belong to the delegate; this class adds nothing to
     * either call.
     */
    public DoubleHashtableResultSet mergeInto(DoubleHashtableResultSet resultSet, String hashId)
            throws SQLite.Exception {
        return delegate.mergeInto(resultSet, hashId);
    }

    
    public DoubleHashtableResultSet mergeFrom(DoubleHashtableResultSet resultSet,String hashId) 
        throws SQLite.Exception {
        return delegate.mergeFrom(resultSet, hashId);
    }
    
    public void handleError(Object source, SQLite.Exception e) {
        delegate.handleError(source, e);
    }

    /**
     * Error state lives in the delegate, so once bind replaces it, earlier errors are no longer
     * visible here.
     */
    public SQLite.Exception getLastError() {
        return delegate.getLastError();
    }

    public ConfigurationException getConfigurationError() {
        return delegate.getConfigurationError();
    }
    
    public AbstractResultSet applySort(
            AbstractResultSet resultSet,
            String aInitialSort,
            boolean shouldClearSort) throws SQLite.Exception {
        return delegate.applySort(resultSet, aInitialSort, shouldClearSort);
    }
    
    /**
     * A separate no-argument overload from execute(String); each subclass supplies the work it
     * runs.
     */
    public abstract void execute()
            throws SQLite.Exception, ConfigurationException;

    public boolean isAvailable() {
        // Always available unless a subclass overrides this.
        return true;
    }

    public abstract String getTitle();

} //~ End ProjectDataAccess.java.
