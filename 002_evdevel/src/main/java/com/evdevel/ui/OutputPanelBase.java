package com.evdevel.ui;

import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.util.JulianDay;

import javax.swing.JComponent;

/**
 * The output panel of a report view: the host runs its loadData() in the background, and the
 * panel calls loadFinished() once it shows the loaded data.
 */
public abstract class OutputPanelBase extends ReportPanel
{
  /**
   * Set by loadFinished and never cleared here, so isReady stays true once data was shown.
   */
  private boolean ready;

  public OutputPanelBase( ViewHost owner )
  {
    super( owner );
  }

  public abstract JComponent getPanel();

  public abstract AbstractResultSet getResultSet();

  public abstract JulianDay getStartDate();

  public abstract JulianDay getEndDate();

  public abstract int getItemCount();

  public abstract String getPanelName();

  public abstract String getDescription();

  public abstract int getSelectedCount();

  /** Reads the panel's data; runs off the event thread. */
  public abstract void loadData();

  public abstract void cancelLoading();

  /** The compared data or the selection changed: the panel reads or rebuilds what it shows. */
  public abstract void onDataChanged();

  /**
   * Marks the panel ready for isReady; nothing in this class resets the flag, so later reloads
   * keep it true.
   */
  public void loadFinished()
  {
    ready = true;
  }

  @Override
  public boolean isReady()
  {
    return ready;
  }
}
