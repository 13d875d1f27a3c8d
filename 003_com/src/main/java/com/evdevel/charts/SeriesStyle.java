/*
 * Holds a series' index, color and label; they are set only in the constructor and read through
 * getters.
 */
package com.evdevel.charts;

import java.awt.Color;

public class SeriesStyle
{  
  private int index;
  private Color color;
  private String label;
  
  public SeriesStyle(int theIndex, Color theColor, String theLabel)
  {
    index = theIndex;
    color = theColor;
    label = theLabel;
  }
  
  public Color getColor()
  {
    return color;
  }

  public int getIndex()
  {
    return index;
  }

  public String getLabel()
  {
    return label;
  }
}
