/*
 * Category dataset for the spider plot that keeps its cells in its own DefaultKeyedValues2D rather
 * than in the inherited storage, and routes every read and write through that table. Keys are
 * stored as strings. Missing cells read as -1. Adding and clearing fire no change events, so the
 * plot only redraws when told to.
 */
package com.evdevel.charts.spider;

import java.util.List;

import org.jfree.data.DefaultKeyedValues2D;
import org.jfree.data.category.DefaultCategoryDataset;

public class SpiderDataSet extends DefaultCategoryDataset
{
	// /////////////////////////////
	// Properties
	// /////////////////////////////
	protected DefaultKeyedValues2D mData;
	/**
	 * Returned for empty cells so the plot gets a number it can draw instead of null.
	 */
	private static final Double minusOne = new Double(-1);
	
	// /////////////////////////////
	// Public Interface
	// /////////////////////////////
	public SpiderDataSet()
	{
		super();
		mData = new DefaultKeyedValues2D();		
	}
	
	@Override
	public int getRowCount()
	{
		return mData.getRowCount();
	}
	
	@Override
	public int getColumnCount()
	{
		return mData.getColumnCount();
	}
	
	@Override
	public Comparable getRowKey(int row)
	{
		// Indexes past the end give an empty key instead of throwing; the plot's colour lookup
		// then finds no entry and uses black.
		if (mData.getRowCount() > row)
			return mData.getRowKey(row);
		else
			return "";
	}

	@Override
	public Comparable getColumnKey(int column)
	{
		if (mData.getColumnCount() > column)
			return mData.getColumnKey(column);
		else
			return "";
	}

	@Override
	public int getRowIndex(Comparable key)
	{
		return mData.getRowIndex(key);
	}

	@Override
	public int getColumnIndex(Comparable key)
	{
		return mData.getColumnIndex(key);
	}

	@Override
	public List getRowKeys()
	{
		return mData.getRowKeys();
	}

	@Override
	public List getColumnKeys()
	{
		return mData.getColumnKeys();
	}

	@Override
	public Number getValue(int row, int column)
	{
		// Stored values are converted to Double so every reader sees the same number type.
		Number obj = mData.getValue(row, column);
		
		if (obj != null)
			obj = obj.doubleValue();
		
		if (obj == null)
			obj = minusOne;
		
		return obj;
	}

	@Override
	public void addValue(Number value, Comparable rowKey, Comparable columnKey)
	{
		//key casting to string
		String rowStrKey = rowKey.toString();
		String colStrKey = columnKey.toString();
		
		mData.addValue(value, rowStrKey, colStrKey);
	}
	
	public Number getValue(Comparable rowKey, Comparable columnKey) 
	{
		// Any lookup failure, such as an unknown key, is swallowed and reported as null.
		try
		{
		return mData.getValue(rowKey, columnKey);
		}
		catch (Exception e)
		{}	return null;
	}	
	
	public void clear()
	{
		// Replaces the table without firing an event; the plot shows the change only after
		// RefreshChart.
		mData = new DefaultKeyedValues2D();
	}
	
	@Override
    public int hashCode() {
		return mData.hashCode();
    }
	
	@Override
	public Object clone() throws CloneNotSupportedException {   
		SpiderDataSet clone = (SpiderDataSet) super.clone();
		// The table is cloned as well, so the copy's later additions do not reach this dataset.
		clone.mData = (DefaultKeyedValues2D)mData.clone();			
		return clone;    
	} 
}
