/*
 * JFreeChart TimeSeries that also carries a display color and a selected flag for the chart that
 * draws it.
 */
package com.evdevel.awebrank.ui.reports;

import java.awt.Color;

import org.jfree.data.time.TimeSeries;

public class ChartTimeSeries extends TimeSeries {
    private Color mColor;
    private boolean mIsSelected;

    public ChartTimeSeries(String name)
    {
        super(name);
    }
    public ChartTimeSeries(String name, Color paColor, boolean paIsSelected)
    {
        super(name);
        mColor = paColor;
        mIsSelected = paIsSelected;
    }

    public Color GetColor()
    {
        // The one-argument constructor leaves the color null, and such series are drawn in black.
        if (mColor == null)
        {
            return Color.BLACK;
        }
        return mColor;
    }
    public void SetColor(Color paColor)
    {
        mColor = paColor;
    }

    public boolean IsSelected()
    {
        return mIsSelected;
    }
    public void SetSelected(boolean paIsSelected)
    {
        mIsSelected = paIsSelected;
    }

    public String GetTooltipName()
    {
        // The series key is the name given to the constructor, so the cast to String holds for
        // series built here.
        return (String)this.getKey();
    }

}
