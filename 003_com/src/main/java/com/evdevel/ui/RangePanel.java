package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.charts.AbstractRangeFilterPanel;
import com.evdevel.charts.Chart;
import com.evdevel.project.ProjectBase;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.util.JulianDay;

import java.util.logging.Level;

/**
 * Range filter panel that stores its bounds and day range as project preferences under keys
 * supplied by rangeSource.
 */
public class
RangePanel
    extends AbstractRangeFilterPanel
{
  protected AbstractInputPanel dataModel;
  protected RangeStore rangeSource;
  protected AbstractViewPanel parentSource;

  public RangePanel (AbstractSettingsPanel panel, AbstractInputPanel dataModel, RangeStore src)
  {
      super (panel, src);
      this.dataModel = dataModel;
      parentSource = null;
      rangeSource = src;
  }

  /**
   * Here rangeSource is the view's action bar, cast to Chart, so that bar must be a Chart.
   */
  public RangePanel (AbstractSettingsPanel panel, AbstractInputPanel dataModel, AbstractViewPanel src)
  {
      super (panel, (Chart) src.getActionBar());
      this.dataModel = dataModel;
      parentSource = src;
      rangeSource = (Chart) src.getActionBar();
  }

  /**
   * Reloads the input first. An inactive parent view gets a deferred refresh instead. A source
   * that is not yet loaded is refreshed; one that is already loaded only updates the settings
   * panel.
   */
  public void refresh ()
  {
      AbstractApplication.log (Level.FINEST, "[" + this.getDatabasePath() + "] Refresh called");
      
      dataModel.loadInput (createInput (dataModel));

      boolean mustRefresh = false;

      if (parentSource != null) {

        if (!parentSource.isActive ()) {
            parentSource.requestRefresh ();
            return;
        }

        if (!parentSource.isLoaded ())
            mustRefresh = true;

        parentSource.getOutputViewManager ().reset ();

      }
      else {

          // Without a parent view, rangeSource must implement InputChangeListener or this cast
          // fails.
          if (!((InputChangeListener) rangeSource).isLoaded ())
            mustRefresh = true;
      }

      if (mustRefresh) {

        if (parentSource != null)
          parentSource.refresh ();
        else
          ( (InputChangeListener) rangeSource).refresh ();
            
      }
      else {
	if (rangeSource != null && ((InputChangeListener) rangeSource).isLoaded())
	  getSettingsPanel ().refreshFrom ((DatabaseDelegate)rangeSource);
        }
  }

  public boolean
  isValid ()
  {
      return dataModel.isLoaded();
  }

  @Override
  protected void onRangeChanged ()
  {
      getSettingsPanel ().getApplication ().GetProjectStorage ().setLongPreference (rangeSource.getRangeMaxKey(), this.getMaxValue ());
      getSettingsPanel ().getApplication ().GetProjectStorage ().setLongPreference (rangeSource.getRangeMinKey(), this.getMinValue ());
  }

  @Override
  public void onDataChanged ()
  {
      ProjectBase prj = getSettingsPanel ().getApplication ().GetProjectStorage ();
      prj.setLongPreference (rangeSource.getMinValueKey(), this.getMinValue ());
      AbstractApplication.log (Level.FINEST, rangeSource.getMinValueKey() + " = " + this.getMinValue ());
      prj.setLongPreference (rangeSource.getMaxValueKey(), this.getMaxValue ());
      AbstractApplication.log (Level.FINEST, rangeSource.getMaxValueKey() + " = " + this.getMaxValue ());
      int range = this.getRangeIndex ();
      prj.setIntPreference (rangeSource.getRangeIndexKey(), range);
      int scope = this.getSelectedIndex ();
      prj.setIntPreference (rangeSource.getScopeKey(), scope);

      // Range index 6 saves absolute start and end dates. Every other index saves a start offset
      // with -1 as the end.
      if (range == 6)
      {
        prj.setIntPreference (rangeSource.getStartKey(), this.getStartDate ());
        prj.setIntPreference (rangeSource.getEndKey(), this.getEndDate ());
      }
      else
      {
        prj.setIntPreference (rangeSource.getStartKey(), this.getStartOffset ());
        prj.setIntPreference (rangeSource.getEndKey(), -1);
      }
  }

  @Override
  public void onRefresh ()
  {
      ProjectBase prj = getSettingsPanel ().getApplication ().GetProjectStorage ();
      // With no saved values the range defaults to the widest span, 0 to Long.MAX_VALUE.
      this.setRange (prj.getLongPreference (rangeSource.getMinValueKey(), 0L), prj.getLongPreference (rangeSource.getMaxValueKey(), Long.MAX_VALUE));
      this.setDayRange (prj.getIntPreference (rangeSource.getStartKey(), 0), prj.getIntPreference (rangeSource.getEndKey(), 0), true, false);
  }

  @Override
  public String
  getDatabaseName ()
  {
    AbstractApplication.log (Level.FINEST, '[' +  this.getDatabasePath() + "] GetQuery called ");
    return null;
  }

  @Override
  public String
  getDatabasePath ()
  {
      return "RangePanel";
  }

  @Override
  public void
  reset ()
  {
      AbstractApplication.log (Level.FINEST, "[" + this.getDatabasePath() + "] Process ResultSet & Refresh UI.");
  }

  @Override
  public AbstractResultSet
  getResultSet ()
  {
	  return null;
  }

  @Override
  public JulianDay
  getEndDay ()
  {
	  return null;
  }

  @Override
  public JulianDay
  getStartDay ()
  {
	  return null;
  }

  @Override
  public int
  getRowCount3 ()
  {
	  return -1;
  }

  @Override
  public int
  getDataSetCount ()
  {
	  // Returns the saved range index as the data set count, defaulting to 0.
	  return getSettingsPanel ().getApplication ().GetProjectStorage ().getIntPreference (rangeSource.getRangeIndexKey(), 0);
  }

  @Override
  public void
  close ()
  {
  }

  @Override
  public int
  getStatus ()
  {
	  return 1;
  }
}
