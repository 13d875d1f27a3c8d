/*
 * Turns each row of filter columns into a SimpleFilter or ComplexFilter and keeps it in the
 * inherited hashtable under its Integer ID, where GetFilter finds it again. Rows arrive one at a
 * time through AddNewRow, which reads the ID, name and simple-flag by column position.
 */
package com.evdevel.awebrank.db;

import com.evdevel.awebrank.filters.ComplexFilter;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.filters.SimpleFilter;
import com.evdevel.resultset.HashtableResultSet;

public class FilterResultSet
	extends HashtableResultSet
{
	public static final long serialVersionUID = 1111111L;

	/**
	 * Default positions are ID in column 0, name in column 1 and simple-flag in column 2;
	 * AddNewRow skips any column whose index is -1.
	 */
	private static final int kDefaultIDColumnIndex = 0;
	private static final int kDefaultNameColumnIndex = 1;
	private static final int kDefaultIsSimpleColumnIndex = 2;
	
	private int mIDColumnIndex = kDefaultIDColumnIndex;
	private int mNameColumnIndex = kDefaultNameColumnIndex;
	private int mIsSimpleColumnIndex = kDefaultIsSimpleColumnIndex;
	
	
	public FilterResultSet()
	{
		super(new int[]{kDefaultIDColumnIndex, -1, kDefaultNameColumnIndex}, false, false);
	}
	
	
	/**
	 * A null cell in any column whose index is not -1 makes this return before anything is stored.
	 */
	protected boolean AddNewRow(String[] columns)
	{		
		Integer key = null;
		if (mIDColumnIndex != -1)
		{
			if (columns[mIDColumnIndex] == null)
			{
				return false;
			}
			
			try
			{
				key = Integer.valueOf(columns[mIDColumnIndex]);
			}
			catch (NumberFormatException e)
			{
			}
		}
		
		String name = null;
		if (mNameColumnIndex != -1)
		{
			if (columns[mNameColumnIndex] == null)
			{
				return false;
			}
			
			name = columns[mNameColumnIndex];
		}
		
		boolean isSimple = false;
		if (mIsSimpleColumnIndex != -1)
		{
			if (columns[mIsSimpleColumnIndex] == null)
			{
				return false;
			}
			try
			{
				// Only a cell that parses to exactly 1 gives a SimpleFilter; "0", "2" or
				// non-numeric text all leave isSimple false, which gives a ComplexFilter.
				isSimple = Integer.parseInt(columns[mIsSimpleColumnIndex], 10) == 1;
			}
			catch (NumberFormatException e)
			{
			}
		}
		
		Filter filter = null;
		if (isSimple)
		{
			filter = new SimpleFilter(key.intValue(), name);
		}
		else
		{
			filter = new ComplexFilter(key.intValue(), name);
		}
		
		PutKeyValue(key, filter, true);
		
		return false;
	}
	
	
	/**
	 * Boxes the ID to match the Integer keys that AddNewRow stores.
	 */
	public Filter GetFilter(int filterID)
	{
		return (Filter) GetValue(Integer.valueOf(filterID));
	}
}
