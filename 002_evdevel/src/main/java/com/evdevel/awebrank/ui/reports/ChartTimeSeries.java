package com.evdevel.awebrank.ui.reports;

import java.awt.Color;

import org.jfree.data.time.TimeSeries;

/**
 * Extension of the TimeSeries that also carries a color and a
 * selection state.
 *
 */
public class ChartTimeSeries extends TimeSeries
{
  private Color mColor;
  private boolean mIsSelected;

  /**
   * Create a chart time series.
   */
  public ChartTimeSeries( String name, Class timePeriodClass )
  {
    // This form leaves the color unset, so GetColor returns black, and the series starts
    // unselected.
    super( name, timePeriodClass );
  }
  
  /**
   * Create a chart time series with a color and a selection state.
   */
  public ChartTimeSeries( String name, Class timePeriodClass, 
                         Color color, boolean isSelected )
  {
    super( name, timePeriodClass );
    mColor = color;
    mIsSelected = isSelected;
  }

  /**
   * @return the color
   */
  public Color GetColor()
  {
    // Series created without a color draw in black instead of returning null.
    if (mColor == null)
      return Color.BLACK;
    return mColor;
  }

  /**
   * @param color the color to set
   */
  public void SetColor( Color color )
  {
    mColor = color;
  }

  /**
   * @return the isSelected
   */
  public boolean IsSelected()
  {
    return mIsSelected;
  }

  /**
   * @param isSelected the isSelected to set
   */
  public void SetSelected( boolean isSelected )
  {
    mIsSelected = isSelected;
  }
  
}
