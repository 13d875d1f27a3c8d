/*
 * Spider-web plot that stores each value inverted against the highest value, as highest minus
 * value plus kOffset. Lower inputs therefore land further out on the web. The owning chart must
 * call SetHighestValue before adding values, then SetLowestValue, and RefreshChart last, which
 * sizes the web and publishes the dataset. A flag set by AddValue and RefreshChart decides whether
 * dataset change events redraw the plot. The shared MyNumberFormat reverses the inversion for
 * tooltips.
 */
package com.evdevel.charts.spider;

import com.evdevel.charts.TimeSeriesChart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.HashMap;

import org.jfree.chart.labels.StandardCategoryToolTipGenerator;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.SpiderWebPlot;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.DatasetChangeEvent;

public class ZoomableSpiderPlot extends SpiderWebPlot
{	
	// /////////////////////////////
	// Properties
	// /////////////////////////////
	
	private MyNumberFormat mNumberFormatter;
	
	private SpiderDataSet mData;	
	private boolean mRefreshChart = true;
	private HashMap mColors = new HashMap();
	private Double mHighestVal;	
	private Double mOriginalHighestVal;
	private Double mLowestVal;
	
	/**
	 * Added on top of every maximum so the outermost points sit two units inside the web's edge.
	 */
	private double kEmptyEndLineUnits = 2;
	public static int kOffset = 20;
	/**
	 * Only used together with kOffset: a stored value of kOffset - kOffset1 = 5 gets a "Not
	 * ranked" tooltip.
	 */
	public static int kOffset1 = 15;

	// /////////////////////////////
	// Public Interface
	// /////////////////////////////
    public ZoomableSpiderPlot(String[] tooltips, boolean outline, boolean fullScale) 
    {
        this(new SpiderDataSet(), tooltips, outline, fullScale);        
    }    

    private ZoomableSpiderPlot(SpiderDataSet data, String[] tooltips, boolean outline, boolean fullScale) 
    {
        super(data);               	
        
        mData = data;                               

        super.setAxisLineStroke(new BasicStroke(0.25f));    	
    	super.setAxisLabelGap(0.05);
    	super.setOutlineVisible(false);    	
    	super.setOutlinePaint(Color.WHITE);
    	super.setBackgroundPaint(Color.white);            
        
        if (outline)
        	super.setSeriesOutlinePaint(Color.black);
    	
    	this.setStartAngle(90.0);
        this.setInteriorGap(0.2);
        	    	
        this.setToolTipGenerator(new StandardCategoryToolTipGenerator());
        
        mNumberFormatter = new MyNumberFormat(NumberFormat.getInstance());
        // In StandardCategoryToolTipGenerator patterns, {2} is the value, formatted here by
        // mNumberFormatter, and {0} is the series key.
        this.setToolTipGenerator(new CustomToolTipGenerator("" + tooltips[0] + " {2} " + tooltips[1] + " {0} ", mNumberFormatter));
    }
        
    public PlotOrientation getOrientation() 
    {
        return PlotOrientation.HORIZONTAL;
    }
    
	public void AddValue(Double value, Comparable dataSeries, Comparable keyValue, boolean refresh)
	{
		// The caller's flag is kept, so adding with refresh false suppresses any redraw until
		// RefreshChart sets it back.
		mRefreshChart = refresh;		
		
		// Example: highest 11 and value 4 are stored as 11 - 4 + 20 = 27; null values are stored
		// as null and read back as -1.
		if (value != null)
			value = mOriginalHighestVal - value + kOffset;
		
		mData.addValue(value, dataSeries, keyValue);
	}
	
	public void RefreshChart()
	{		
		if (mOriginalHighestVal != null && mLowestVal != null)
		{
			// Example: highest 11 and lowest 1 give 11 - 1 + 20 = 30, the stored value of the
			// lowest input, which becomes the web's maximum of 32.
			mHighestVal = mOriginalHighestVal - mLowestVal + kOffset;
			setMaxValue(mHighestVal);
		}
		
        // Set before setDataset so that the change event it triggers passes through datasetChanged
        // and redraws.
        mRefreshChart = true;
        setLabelFont(TimeSeriesChart.tickLabelFont);
        setDataset(mData);                
	}   	
    
	@Override
    public void datasetChanged(DatasetChangeEvent event) 
    {
		// Events that arrive while refreshing is off are dropped, not queued.
		if (mRefreshChart)
			super.datasetChanged(event);
    }
    
	public void	ClearData()
	{
		mData.clear();
	}
	
	@Override
	public void	setMaxValue(double max)
	{
		// Applies to every caller, including JFreeChart itself, so the effective maximum is always
		// two units above the requested one.
		super.setMaxValue(max + kEmptyEndLineUnits);
	}
	
	public SpiderDataSet GetData()
	{
		return mData;
	}
	
	public MyNumberFormat GetNumberFormatter()
	{
		return mNumberFormatter;
	}
	
	@Override
	public Paint	getSeriesPaint(int series)
	{						
		// Colours are looked up by the row key's string form; keys missing from the map, and the
		// empty key for out-of-range series, draw black.
		String rowKey = mData.getRowKey(series).toString();
		Color color = (Color)mColors.get(rowKey);
	
		if (color == null)
			color = Color.black;
		
		return color;
	}
	
	public void	SetColors(HashMap colors)
	{
		mColors = colors;
	}
	
	public void SetHighestValue(Double highestVal)
	{
		// The same value goes to the formatter, so tooltips invert with the identical highest
		// number.
		mHighestVal = highestVal;
		mOriginalHighestVal = mHighestVal;
		mNumberFormatter.SetHighestNumber(mOriginalHighestVal);
	}

	public void	SetLowestValue(Double lowestVal)
	{
		mLowestVal = lowestVal;
	}	
    
    public class CustomToolTipGenerator extends StandardCategoryToolTipGenerator 
    {
    	public CustomToolTipGenerator(String format, DateFormat formatter) 
    	{
    		super(format, formatter);
    	}
    	
    	public CustomToolTipGenerator(String label, NumberFormat formatter) 
    	{
    		super(label, formatter);
    	}

    	@Override
    	public java.lang.String generateToolTip(CategoryDataset dataset, int series, int category) 
    	{
    		// Compares the dataset value, so an empty cell, read as -1, falls through to the
    		// normal tooltip.
    		if (dataset.getValue(series, category).doubleValue() == 
    			(kOffset - kOffset1))
    		{
    			return "Not ranked";
    		}    				
    		
    		return super.generateToolTip(dataset, series, category);
    	}
    }         
}
