package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.charts.AbstractRangeFilterPanel;
import com.evdevel.charts.Chart;
import com.evdevel.project.ProjectBase;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.util.JulianDay;

import java.util.logging.Level;

/**
 * Range filter panel that stores its bounds and day range as project preferences, under keys
 * made from the range source's title (see getRangeKey).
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
      AbstractApplication.log (Level.FINEST, "[" + this.getLogName() + "] Refresh called");
      
      // The input panel is reloaded from its current input.
      dataModel.loadInput (dataModel.getInput ());

      boolean mustRefresh = false;

      if (parentSource != null) {

        if (!parentSource.isActive ()) {
            parentSource.requestRefresh ();
            return;
        }

        if (!parentSource.isReady ())
            mustRefresh = true;

        // The other views of the parent reload when they are shown next.
        parentSource.getOutputViewManager ().hideUnselected ();

      }
      else {

          // Without a parent view, rangeSource must implement InputChangeListener or this cast
          // fails.
          if (!((InputChangeListener) rangeSource).isReady ())
            mustRefresh = true;
      }

      if (mustRefresh) {

        if (parentSource != null)
          parentSource.refresh ();
        else
          ( (InputChangeListener) rangeSource).commit ();
            
      }
      else {
	if (rangeSource != null && ((InputChangeListener) rangeSource).isReady())
	  getOwner ().addAction ((DatabaseDelegate)rangeSource);
        }
  }

  /**
   * Ready once the input panel has its input.
   */
  public boolean
  isReady ()
  {
      return dataModel.isReady();
  }

  public boolean
  isValid ()
  {
      return isReady();
  }

  /**
   * The range is stored by onDataChanged; going forth only reloads the panel.
   */
  public void
  commit ()
  {
      refresh ();
  }

  /**
   * The project preference key under which this panel keeps one of its values: the range source's
   * title (for a chart, its report's title key) followed by the value's name, so every chart keeps
   * its own range.
   */
  protected String
  getRangeKey (String name)
  {
      String prefix = (rangeSource != null) ? rangeSource.getTitle () : null;
      return ((prefix != null) ? prefix : getLogName ()) + ".Range." + name;
  }

  // ProjectBase keeps int/boolean/double preferences; the long bounds are stored as their text.
  private static void
  setLong (ProjectBase prj, String key, long value)
  {
      prj.savePreference (key, String.valueOf (value));
  }

  private static long
  getLong (ProjectBase prj, String key, long def)
  {
      String value = prj.getPreference (key);
      if (value == null)
          return def;
      try {
          return Long.parseLong (value.trim ());
      }
      catch (NumberFormatException e) {
          return def;
      }
  }

  private ProjectBase
  getStorage ()
  {
      return getOwner ().getProject ().GetProjectStorage ();
  }

  @Override
  protected void onRangeChanged ()
  {
      setLong (getStorage (), getRangeKey ("MaxValue"), this.getMaxValue ());
      setLong (getStorage (), getRangeKey ("MinValue"), this.getMinValue ());
  }

  @Override
  public void onDataChanged ()
  {
      ProjectBase prj = getStorage ();
      setLong (prj, getRangeKey ("MinValue"), this.getMinValue ());
      AbstractApplication.log (Level.FINEST, getRangeKey ("MinValue") + " = " + this.getMinValue ());
      setLong (prj, getRangeKey ("MaxValue"), this.getMaxValue ());
      AbstractApplication.log (Level.FINEST, getRangeKey ("MaxValue") + " = " + this.getMaxValue ());
      int range = this.getRangeIndex ();
      prj.setIntPreference (getRangeKey ("RangeIndex"), range);
      int scope = this.getSelectedIndex ();
      prj.setIntPreference (getRangeKey ("Scope"), scope);

      // Range index 6 saves absolute start and end dates. Every other index saves a start offset
      // with -1 as the end.
      if (range == 6)
      {
        prj.setIntPreference (getRangeKey ("Start"), this.getStartDate ());
        prj.setIntPreference (getRangeKey ("End"), this.getEndDate ());
      }
      else
      {
        prj.setIntPreference (getRangeKey ("Start"), this.getStartOffset ());
        prj.setIntPreference (getRangeKey ("End"), -1);
      }
  }

  @Override
  public void onRefresh ()
  {
      ProjectBase prj = getStorage ();
      // With no saved values the range defaults to the widest span, 0 to Long.MAX_VALUE.
      this.setRange (getLong (prj, getRangeKey ("MinValue"), 0L), getLong (prj, getRangeKey ("MaxValue"), Long.MAX_VALUE));
      this.setDayRange (prj.getIntPreference (getRangeKey ("Start"), 0), prj.getIntPreference (getRangeKey ("End"), 0), true, false);
  }

  @Override
  public String
  getQuery ()
  {
    AbstractApplication.log (Level.FINEST, '[' +  this.getLogName() + "] GetQuery called ");
    return null;
  }

  @Override
  public String
  getLogName ()
  {
      return "RangePanel";
  }

  @Override
  public void
  showResults ()
  {
      AbstractApplication.log (Level.FINEST, "[" + this.getLogName() + "] Process ResultSet & Refresh UI.");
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
  getDateRangeMode ()
  {
	  return -1;
  }

  @Override
  public int
  getDataSetCount ()
  {
	  // Returns the saved range index as the data set count, defaulting to 0.
	  return getStorage ().getIntPreference (getRangeKey ("RangeIndex"), 0);
  }

  @Override
  public void
  beforeQuery ()
  {
  }

  @Override
  public int
  getQueryTarget ()
  {
	  return 1;
  }
}
