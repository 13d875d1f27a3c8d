package com.evdevel.awebrank.db;

import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.util.IntegerUtils;

/**
 * The Class ReversedSEKeywordURLResultSet.
 */
public class ReversedSEKeywordURLResultSet extends HashtableResultSet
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
	 * Instantiates a new reversed se keyword url result set.
	 */
	public ReversedSEKeywordURLResultSet( )
	{
		super(new int[] {1, -1, 0});
	}

	protected boolean AddNewRow(String [] fields)
	{
		Integer IDkey = null;
		try
		{
			// Any unparsable column drops the row silently, with false returned.
			IDkey = IntegerUtils.valueOf(fields[mIDColumnIndex]);
		}
		catch (NumberFormatException e)
		{
			return false;
		}

		int SEIDkey = -1;
		try
		{
			SEIDkey = Integer.parseInt(fields[mSEIDColumnIndex],10);
		}
		catch (NumberFormatException e)
		{
			return false;
		}

		int KeywordIDkey = -1;
		try
		{
			KeywordIDkey = Integer.parseInt(fields[mKeywordIDColumnIndex]);
		}
		catch (NumberFormatException e)
		{
			return false;
		}

		int URLID= -1;
		try
		{
			URLID = Integer.parseInt(fields[mURLIDColumnIndex]);
		}
		catch (NumberFormatException e)
		{
			return false;
		}
		
		// The ID is parsed in base 10 the default way; the SE ID states base 10 explicitly, with
		// the same result.
		ProjectStorage.SEKeywordURL SEKURL = new ProjectStorage.SEKeywordURL( IDkey.intValue(), SEIDkey, KeywordIDkey, URLID );
		// Stored under the record ID.
		this.PutKeyValue( SEKURL, IDkey, true );
		
		return false;
	}
}
