package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.util.JulianDay;

import java.util.logging.Level;

/**
 * The part of a report view that reads its results from the project database: load() (which the
 * workspace runs off the event thread) calls prepareLoad(), runs getQuery() into getResultSet()
 * and calls processResults(), which builds the rows and calls loadingFinished() once they are
 * shown.
 */
public abstract class ResultView
{
  private Workspace host;

  /**
   * Set by loadingFinished and never cleared here, so isLoaded stays true after later reloads.
   */
  private boolean   loaded;

  public ResultView( Workspace host )
  {
    this.host = host;
  }

  public Workspace getHost()
  {
    return host;
  }

  /**
   * Reads the results from the host's project and shows them. A query that fails leaves the
   * result set as it was read so far; the rows are built from it all the same.
   */
  public void load()
  {
    prepareLoad();
    AbstractResultSet results = getResultSet();
    // Emptied before the query so rows of an earlier load never mix with these.
    results.CleanupAll();
    try
    {
      getHost().getProject().readResults( getQuery(), results );
    }
    catch( SQLite.Exception e )
    {
      AbstractApplication.log( Level.WARNING, "[" + getPanelId() + "] cannot read the results: "
          + e.getMessage() );
    }
    // Runs after a failed query too, building the rows from whatever the result set holds.
    processResults();
  }

  /** True once results were loaded and shown. */
  public boolean isLoaded()
  {
    return loaded;
  }

  public void loadingFinished()
  {
    loaded = true;
  }

  /** Called when the period selection changes: reads the results again or repaints them. */
  public abstract void onReload();

  public abstract JulianDay getCurrentPeriod();

  public abstract JulianDay getComparePeriod();

  public abstract int getRowOffset();

  public abstract int getColumnOffset();

  /** The SQL that reads the results. */
  public abstract String getQuery();

  public abstract String getPanelId();

  public abstract AbstractResultSet getResultSet();

  public abstract void prepareLoad();

  public abstract void processResults();
}
