package com.evdevel.awebrank.db;

import com.evdevel.awebrank.filters.ComplexFilter;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.filters.SimpleFilter;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.util.IntegerUtils;

/**
 * Powers filter management.
 */ 
public class FilterResultSet extends 
	HashtableResultSet
{
    
    public static final long serialVersionUID = 1111111L;
	
	/**	default column index for the filter ID */
	private static final int kDefaultIDColumnIndex = 0;
	
	/**	default column index for the filter display name */
	private static final int kDefaultNameColumnIndex = 1;

	/**	default column index for the is simple flag */
	private static final int kDefaultIsSimpleColumnIndex = 2;

	private int mIDColumnIndex;
	private int mNameColumnIndex;
	private int mIsSimpleColumnIndex;	
	
	public FilterResultSet()
	{
		super(new int[]{kDefaultIDColumnIndex, -1, 
		     			kDefaultNameColumnIndex}, false, false);

  		mIDColumnIndex = kDefaultIDColumnIndex;
		mNameColumnIndex = kDefaultNameColumnIndex;
		mIsSimpleColumnIndex = kDefaultIsSimpleColumnIndex;
	}

  /** 
   * Reads one record into the hashtable. Records with a missing column
   * are skipped. Always returns false.
   */     
  @Override
  protected boolean AddNewRow(String[] strRecord)
  {
  	
   	//id column
   	Integer id = null;
   	// An index of -1 means the column is absent and the field keeps its default.
   	if (mIDColumnIndex != -1)
   	{
		if (strRecord[mIDColumnIndex] == null)
			return false;
		try
		{
	    	// An unparsable id leaves id null, and the row is dropped below.
	    	id = IntegerUtils.parseInteger(strRecord[mIDColumnIndex]);
		}
		catch (NumberFormatException ex)
		{
			//id is null
		}
	}
   	
   	//name column
	String filterName = null;
	if (mNameColumnIndex != -1)
	{
		if (strRecord[mNameColumnIndex] == null)
			return false;
		else
			filterName = strRecord[mNameColumnIndex];
  	}
   
   	//is simple column
   	boolean isSimpleFilter = false;
	if (mIsSimpleColumnIndex != -1)
  	{
		if (strRecord[mIsSimpleColumnIndex] == null)
			return false;
   	
    	try
    	{
	    		int simpleFilterFlag = Integer.parseInt(
	    				strRecord[mIsSimpleColumnIndex], 
	    														10); 
	    														
	    		// Only 1 marks a simple filter; anything else, including unparsable text, yields a
	    		// complex filter.
	    		isSimpleFilter = simpleFilterFlag == 1;
    	}
    	catch (NumberFormatException ex)
    	{
    		isSimpleFilter = false;
    	}
	}

	// Checked after all columns so that a missing column still skips the row first.
	if (id == null)
		return false;

	Filter filter = null;

    if (isSimpleFilter)
    	filter = new SimpleFilter(id.intValue(), filterName);
    else
    	filter = new ComplexFilter(id.intValue(), filterName);
    //add the value in the hastables
    PutKeyValue(id, filter, true);
    return false;
  }
   

   /** 
    * @param id Id of the filter that will be retrieved
    * @return the filter with id <b><code>id</code></b>
    */
   public Filter GetFilter(int id)
	{	  	
	  	// Lookups use boxed Integer keys, matching the keys stored in AddNewRow.
	  	Object obj = GetValue(IntegerUtils.valueOf(id));
	  	if (obj == null)
	  		return null;
	  	
	  	return (Filter)obj;
	}
}
