/*
 * Abstract base for project updaters that forwards its database operations to an inner
 * DatabaseAccess from create() and leaves the update itself to performUpdate. The delegate is
 * built at construction and rebuilt in bind whenever StatefulTask's state flag no longer matches
 * the stored stamp, so one updater instance can be rebound across state changes. A protected done
 * flag, false until a subclass sets it, is exposed through isDone. ArgumentProjectUpdater builds
 * on this class and takes its inputs through apply.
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
 * Controls updating the project with work.
 *
 */
public abstract class ProjectUpdater extends DatabaseAccess {
    /**
     * The task state.
     */
    private boolean stamp = StatefulTask.getStateFlag();

    /**
     * The access to database.
     */
    private DatabaseAccess delegate;
    
    /**
     * True when execution finished.
     */
    protected boolean done = false;

    public ProjectUpdater() {
        super();
        // Built before any bind, so forwarding calls made first still reach an object.
        delegate = create();
    }

    /**
     * @return The finish status.
     */
    public boolean isDone() {
        // Nothing in this class sets done, so it stays false unless a subclass assigns it.
        return done;
    }
    
    /**
     * Performs the update of the project collections.
     *
     * @throws SQLite.Exception When SQL errors occur.
     * @throws com.evdevel.ConfigurationException
     *
     */
    public abstract void performUpdate() throws SQLite.Exception, ConfigurationException;

    /**
     * Returns the name of the updater.
     *
     * @return The name of the updater.
     */
    public String getUpdaterName() {
        // Every updater reports this fixed name unless its class overrides the method.
        return "AbstractUpdater";
    }

    /*
     * (non-Javadoc)
     *
     * @see com.evdevel.db.DatabaseAccess#bind(java.lang.Object,
     *      com.evdevel.db.DatabaseOperations,
     *      com.evdevel.db.DatabaseOperations,
     *      com.evdevel.db.DatabaseOperations)
     */
    public void bind(Object database,
                     DatabaseOperations dbo,
                     DatabaseOperations dboPooled,
                     DatabaseOperations dboTemp) {
        // The boolean stamp is compared by value at bind time only. A flag change is picked up at
        // the next bind, and a flag flipped twice since the last check keeps the existing
        // delegate.
        if (stamp != StatefulTask.getStateFlag()) {
            stamp = StatefulTask.getStateFlag();
            delegate = create();
        } 
        // Always bound after the possible replacement, so the delegate in use holds the given
        // database and operation sets.
        delegate.bind(database, dbo, dboPooled, dboTemp);
    }

    public void release(Object database) {
        // Release reaches the delegate that was bound last, since only bind swaps it.
        delegate.release(database);
    }

    /**
     * Statement execution, preparation and plain queries pass the SQL text on unchanged; errors
     * surface as SQLite.Exception from the delegate.
     */
    public void execute(String stmt) throws SQLite.Exception {
        delegate.execute(stmt);
    }

    public void executeQuery(String stmt,
                             AbstractResultSet aResultSet) throws SQLite.Exception {
        delegate.executeQuery(stmt, aResultSet);
    }
    
    public void prepare(String stmt) throws SQLite.Exception {
        delegate.prepare(stmt);
    }
    
    public void queryInto(String where, AbstractResultSet resultSet)
            throws SQLite.Exception {
        delegate.queryInto(where, resultSet);
    }

    /**
     * drop and insert take the where text as given; any checking of it is left to the delegate.
     */
    public void drop(String where) throws SQLite.Exception {
        delegate.drop(where);
    }

    public void insert(String where, AbstractResultSet resultSet) throws SQLite.Exception {
        delegate.insert(where, resultSet);
    }

    /**
     * Each last-insert id getter reports what the current delegate returns.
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
     * The date-bounded queries hand the JulianDay bounds and the include or exclude flag straight
     * through, and they may also throw ConfigurationException.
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
     * names is a raw ArrayList and is not inspected here.
     */
    public void filterByList(String where, AbstractResultSet resultSet, ArrayList names, boolean shouldClear)
        throws SQLite.Exception, ConfigurationException {
        delegate.filterByList(where, resultSet, names, shouldClear);
    }

    /**
     * The apply helpers return the delegate's result unchanged.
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
     * Both merge methods return whatever the delegate returns for the given hash id.
     */
    public DoubleHashtableResultSet mergeInto(DoubleHashtableResultSet resultSet, String
            hashId) throws SQLite.Exception {
        return delegate.mergeInto(resultSet, hashId);
    }

    public DoubleHashtableResultSet mergeFrom(DoubleHashtableResultSet resultSet, String
            hashId) throws SQLite.Exception {
        return delegate.mergeFrom(resultSet, hashId);
    }

    /**
     * Errors are recorded by the delegate, so after bind replaces it, getLastError and
     * getConfigurationError report the new object's state.
     */
    public void handleError(Object source, SQLite.Exception e) {
        delegate.handleError(source, e);
    }

    public SQLite.Exception getLastError() {
        return delegate.getLastError();
    }

    public ConfigurationException getConfigurationError() {
        return delegate.getConfigurationError();
    }

    /**
     * The condition text is forwarded unchanged to the delegate.
     */
    public void deleteTable(String aCondition) throws SQLite.Exception {
        delegate.deleteTable(aCondition);
    }

    public void updateRecord(String condition, AbstractResultSet resultSet) throws SQLite.Exception {
        delegate.updateRecord(condition, resultSet);
    }
    
    public AbstractResultSet applySort(
            AbstractResultSet resultSet,
            String aInitialSort,
            boolean shouldClearSort) throws SQLite.Exception {
        // Sorting follows the same forwarding pattern as the other apply helpers.
        return delegate.applySort(resultSet, aInitialSort, shouldClearSort);
    }

} //~ End ProjectUpdater.java.
