package com.evdevel.awebrank.db;

import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.resultset.DoubleHashtableResultSet;
import com.evdevel.util.IntegerUtils;

/**
 * The Class SEKeywordURLResultSet.
 */
public class SEKeywordURLResultSet extends DoubleHashtableResultSet
{

    /** The Constant serialVersionUID. */
    public static final long serialVersionUID = 1111111L;
	
	/** The Constant kDefaultIDColumnIndex. */
	private final static int kDefaultIDColumnIndex = 0;
	
	/** The Constant kDefaultSEIDColumnIndex. */
	private final static int kDefaultSEIDColumnIndex = 1;
	
	/** The Constant kDefaultKeywordIDColumnIndex. */
	private final static int kDefaultKeywordIDColumnIndex = 2;
	
	/** The Constant kDefaultURLIDColumnIndex. */
	private final static int kDefaultURLIDColumnIndex = 3;
	
	/** The m id column index. */
	private int mIDColumnIndex = kDefaultIDColumnIndex;
	
	/** The m seid column index. */
	private int mSEIDColumnIndex = kDefaultSEIDColumnIndex;
	
	/** The m keyword id column index. */
	private int mKeywordIDColumnIndex = kDefaultKeywordIDColumnIndex;
	
	/** The m urlid column index. */
	private int mURLIDColumnIndex = kDefaultURLIDColumnIndex;
	
	/**
	 * Instantiates a new sE keyword url result set.
	 */
	public SEKeywordURLResultSet( )
	{
		// The layout puts the ID column in both key positions, so records are found by ID either
		// way.
		super( new int[] {
				kDefaultIDColumnIndex,
				-1,
				1,
				1,
				kDefaultIDColumnIndex ,


		   } );
	}

	protected boolean AddNewRow( String [] fields ) {
		Integer IDkey = null;
		try
		{
			IDkey = IntegerUtils.valueOf( fields[mIDColumnIndex] );
		}
		catch ( NumberFormatException e )
		{
			// A row with any non-numeric ID field is skipped without error.
			return false;
		}
		
		int SEIDkey = -1;
		try
		{
			SEIDkey = Integer.parseInt( fields[mSEIDColumnIndex], 10 );
		}
		catch ( NumberFormatException e )
		{
			return false;
		}
		
		int KeywordIDkey = -1;
		try
		{
			KeywordIDkey = Integer.parseInt( fields[mKeywordIDColumnIndex], 10 );
		}
		catch ( NumberFormatException e )
		{
			return false;
		}
		
		int URLID= -1;
		try
		{
			URLID = Integer.parseInt( fields[mURLIDColumnIndex], 10 );
		}
		catch ( NumberFormatException e )
		{
		    return false;
		}
		
		ProjectStorage.SEKeywordURL SEKURL = new ProjectStorage.SEKeywordURL( IDkey.intValue(), SEIDkey, KeywordIDkey, URLID );
		// The record is stored as a forward value under its ID and in reverse with the ID as
		// value.
		this.PutKeyValue( IDkey, SEKURL, SEKURL, IDkey, true );
		
		// Returns false whether or not a row is stored.
		return false;
	}
}
