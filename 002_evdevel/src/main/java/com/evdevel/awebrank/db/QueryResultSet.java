package com.evdevel.awebrank.db;

import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.resultset.DoubleHashtableResultSet;
import com.evdevel.util.IntegerUtils;

/**
 * The Class QueryResultSet.
 */
public class QueryResultSet extends DoubleHashtableResultSet
{

    /** The Constant serialVersionUID. */
    public static final long serialVersionUID = 1111111L;

    /** The Constant kDefaultIDColumnIndex. */
    private final static int kDefaultIDColumnIndex = 0;
    
    /** The Constant kDefaultNameColumnIndex. */
    private final static int kDefaultNameColumnIndex = 1;
    
    /** The Constant kDefaultColorColumnIndex. */
    private final static int kDefaultColorColumnIndex = 2;
    
    /** The Constant kDefaultPriorityColumnIndex. */
    private final static int kDefaultPriorityColumnIndex = 3;
    
    /** The Constant kDefaultActiveColumnIndex. */
    private final static int kDefaultActiveColumnIndex = 4;
    
    /** The Constant kDefaultPrioritySourceColumnIndex. */
    private final static int kDefaultPrioritySourceColumnIndex = 5;
    
    /** The Constant kDefaultIndexOrderColumnIndex. */
    private final static int kDefaultIndexOrderColumnIndex = 6;
    
    /** The Constant kDefaultDelimiterColumnIndex. */
    private final static int kDefaultDelimiterColumnIndex = 7;

    /** The m id column index. */
    private int mIDColumnIndex = kDefaultIDColumnIndex;
    
    /** The m name column index. */
    private int mNameColumnIndex = kDefaultNameColumnIndex;
    
    /** The m color column index. */
    private int mColorColumnIndex = kDefaultColorColumnIndex;
    
    /** The m priority column index. */
    private int mPriorityColumnIndex = kDefaultPriorityColumnIndex;
    
    /** The m active column index. */
    private int mActiveColumnIndex = kDefaultActiveColumnIndex;
    
    /** The m priority source column index. */
    private int mPrioritySourceColumnIndex = kDefaultPrioritySourceColumnIndex;
    
    /** The m index order column index. */
    private int mIndexOrderColumnIndex = kDefaultIndexOrderColumnIndex;
    
    /** The m delimiter column index. */
    private int mDelimiterColumnIndex = kDefaultDelimiterColumnIndex;

    /** The Constant kInactiveKey. */
    public static final Integer kInactiveKey = IntegerUtils.valueOf( 0 );
    
    /** The Constant kActiveKey. */
    public static final Integer kActiveKey = IntegerUtils.valueOf( 1 );

    /*
     *  Make sure the array is made up of ints
     */
    /**
     * Instantiates a new query result set.
     */
    public QueryResultSet()
    {
	// This column layout array configures the two-way key lookup in DoubleHashtableResultSet.
	super( new int[] 
                       { 4, 0, 1, 1, 1 } );
    }

    /**
     * Adds the new row.
     * 
     * @param fields the fields
     * 
     * @return true, if successful
     */
    protected boolean AddNewRow( String [] fields )
    {
	Integer IDkey = null;
	try
	{
	    if( fields[mIDColumnIndex] == null )
	    {
		return false;
	    }
	    // A non-numeric ID is swallowed and leaves IDkey null, which then throws
	    // NullPointerException at IDkey.intValue() below.
	    IDkey = IntegerUtils.valueOf( fields[mIDColumnIndex] );
	}
	catch( NumberFormatException e )
	{
	}

	int color;
	try
	{
	    if( fields[mColorColumnIndex] == null )
	    {
		return false;
	    }
	    // A non-numeric color becomes 0 instead of rejecting the row.
	    color = Integer.parseInt( fields[mColorColumnIndex] );//the color in recieved in integer format
	}
	catch( NumberFormatException e )
	{
	    color = 0;
	}
	String new_name;
	if( fields[mNameColumnIndex] == null )
	{
	    return false;
	}
	new_name = fields[mNameColumnIndex];
	int priority = 0;
	try
	{
	    if( fields[mPriorityColumnIndex] == null )
	    {
		return false;
	    }
	    // A non-numeric priority leaves the default 0; prioritysource below behaves the same.
	    priority = Integer.parseInt( fields[mPriorityColumnIndex] );
	}
	catch( NumberFormatException e )
	{
	}
	int prioritysource = 0;
	try
	{
	    if( fields[mPrioritySourceColumnIndex] == null )
	    {
		return false;
	    }
	    prioritysource = Integer.parseInt( fields[mPrioritySourceColumnIndex] );
	}
	catch( NumberFormatException e )
	{
	}

	Integer active;
	try
	{
	    if( fields[mActiveColumnIndex] == null )
	    {
		return false;
	    }
	    // A non-numeric active flag leaves active null, which later fails at active.intValue().
	    active = IntegerUtils.valueOf( fields[mActiveColumnIndex] );
	}
	catch( NumberFormatException e )
	{
	    active = null;
	}
	
	Integer index_order;
	try
	{
	    // A row with a null or unparsable index order is skipped.
	    if(fields[mIndexOrderColumnIndex] == null)
	    {
		return false;
	    }
	    index_order = IntegerUtils.valueOf( fields[mIndexOrderColumnIndex] );
	  }
	catch (Exception e)
	  {
	    return false;
	  }
	
	// A null delimiter cell, like any value except "1", counts as false.
	boolean delimeter = "1".equals( fields[mDelimiterColumnIndex] );//of type bit in DB (0 or 1)

	Query source = new Query( IDkey.intValue(), 
		new_name, color, 
		priority,
		prioritysource,
		active.intValue() == 1 ? true : false ,
		index_order.intValue(),
		delimeter
	);

	// The row is stored under its active flag and ID, with the name as reverse key, so name
	// lookups return the Query.
	this.PutKeyValue( active, IDkey, source, new_name, source, true );
	// Returns false even after a row is stored.
	return false;
    }

    /*
     *  Because the fields connected with ID and Name are synchronized 
     *  in this ResultSet, the ID key is found connected with this Name.
     */
    /**
     * Gets the query id.
     * 
     * @param querytext the querytext
     * 
     * @return the query id
     */
    public int GetQueryID( String querytext )
    {
	if( querytext == null )
	{
	    return -1;
	}

	Query q;
	// The reverse lookup is by exact query text; an unknown text gives -1.
	q = (Query) this.GetValueReversed( querytext );
	if( q == null )
	{
		return -1;
	}
	return q.GetID();
    }

    /**
     * Gets the query.
     * 
     * @param key the key
     * 
     * @return the query
     */
    public Query GetQuery( int key )
    {
    	// Looks only in the active bucket, so inactive queries are never returned by ID.
    	return (Query) this.GetValue( QueryResultSet.kActiveKey, IntegerUtils.valueOf(key) );
    }

    /**
     * Gets the query.
     * 
     * @param key the key
     * 
     * @return the query
     */
    public Query GetQuery( Integer key )
    {
    	return (Query) this.GetValue( QueryResultSet.kActiveKey, key );
    }

    /**
     * Gets the query.
     * 
     * @param querytext the querytext
     * 
     * @return the query
     */
    public Query GetQuery( String querytext )
    {
	return (Query) this.GetValueReversed( querytext );
    }
}
