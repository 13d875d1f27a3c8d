/*
 * Mutable holder for one chart legend entry. The constructor sets the description, the color and
 * an index taken from its counter argument. A hash key, a count and a percentage are filled in
 * later through setters.
 */
package com.evdevel.linkmanager.charts;

import java.awt.Color;

public class LegendItem
{
    private String description;

    /**
     * Stays null until SetHashKey is called.
     */
    private String hashKey;

    private Color color;

    /**
     * number and percent stay 0 until SetNumber and SetPercent are called, since the constructor
     * does not set them.
     */
    private int number;

    private double percent;

    private int index;

    public LegendItem(String descr, Color c, int counter)
    {
        description = descr;
        color = c;
        index = counter;
    }

    public void SetHashKey(String hashKey)
    {
        this.hashKey = hashKey;
    }

    public String GetHashKey()
    {
        return hashKey;
    }

    public void SetDescription(String description)
    {
        this.description = description;
    }

    public String GetDescription()
    {
        return description;
    }

    public void SetColor(Color color)
    {
        this.color = color;
    }

    public Color GetColor()
    {
        return color;
    }

    public int GetNumber()
    {
        return number;
    }

    public void SetNumber(int number)
    {
        this.number = number;
    }

    public double GetPercent()
    {
        return percent;
    }

    public void SetPercent(double percent)
    {
        this.percent = percent;
    }

    public void SetIndex(int index)
    {
        this.index = index;
    }

    public int GetIndex()
    {
        return index;
    }
}
