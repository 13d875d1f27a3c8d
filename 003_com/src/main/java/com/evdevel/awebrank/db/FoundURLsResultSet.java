/*
 * Builds a FoundURL from each row of ten text columns and stores it in the inherited double
 * hashtable under two keys, its URL string and its Integer ID. AddNewRow checks and parses the
 * columns in turn. It returns before storing anything if a used cell is null or the ID does not
 * parse, while other parse failures just keep a default. GetFoundURLForId reads the stored object
 * back by ID.
 */
package com.evdevel.awebrank.db;

import com.evdevel.resultset.DoubleHashtableResultSet;

public class FoundURLsResultSet
	extends DoubleHashtableResultSet
{
	public static final long serialVersionUID = 1111111L;

	/**
	 * Default layout puts the ID in 0 and the URL in 1, the Google rank, previous rank, previous
	 * date and updated flag in 2 to 5, and the same four Moz values in 6 to 9.
	 */
	private static final int kDefaultURLColumnIndex = 1;
	private static final int kDefaultIDColumnIndex = 0;
	private static final int kDefaultGoogleRankColumnIndex = 2;
	private static final int kDefaultPrevGoogleRankColumnIndex = 3;
	private static final int kDefaultPrevGoogleRankDateColumnIndex = 4;
	private static final int kDefaultGoogleRankUpdatedColumnIndex = 5;
	private static final int kDefaultMozRankColumnIndex = 6;
	private static final int kDefaultPrevMozRankColumnIndex = 7;
	private static final int kDefaultPrevMozRankDateColumnIndex = 8;
	private static final int kDefaultMozRankUpdatedColumnIndex = 9;
	
	private int mURLColumnIndex = kDefaultURLColumnIndex;
	private int mIDColumnIndex = kDefaultIDColumnIndex;
	private int mGoogleRankColumnIndex = kDefaultGoogleRankColumnIndex;
	private int mPrevGoogleRankColumnIndex = kDefaultPrevGoogleRankColumnIndex;
	private int mPrevGoogleRankDateColumnIndex = kDefaultPrevGoogleRankDateColumnIndex;
	/**
	 * The two updated-flag columns are set by each constructor to their default positions.
	 */
	private int mGoogleRankUpdatedColumnIndex;
	private int mMozRankColumnIndex = kDefaultMozRankColumnIndex;
	private int mPrevMozRankColumnIndex = kDefaultPrevMozRankColumnIndex;
	private int mPrevMozRankDateColumnIndex = kDefaultPrevMozRankDateColumnIndex;
	private int mMozRankUpdatedColumnIndex;
	
	public FoundURLsResultSet()
	{
		// The key array puts the URL column at position 0 and the ID column at position 2, the
		// same positions the second constructor reads them from.
		super(new int[]{kDefaultURLColumnIndex, -1, kDefaultIDColumnIndex, kDefaultIDColumnIndex, kDefaultURLColumnIndex});
		mGoogleRankUpdatedColumnIndex = kDefaultGoogleRankUpdatedColumnIndex;
		mMozRankUpdatedColumnIndex = kDefaultMozRankUpdatedColumnIndex;
	}

	
	/**
	 * Only the URL and ID positions come from the array; every rank and flag column stays at its
	 * default whatever the array holds.
	 */
	public FoundURLsResultSet(int[] columns)
	{
		super(columns);
		
		mURLColumnIndex = columns[0];
		mIDColumnIndex = columns[2];
		mGoogleRankColumnIndex = kDefaultGoogleRankColumnIndex;
		mPrevGoogleRankColumnIndex = kDefaultPrevGoogleRankColumnIndex;
		mPrevGoogleRankDateColumnIndex = kDefaultPrevGoogleRankDateColumnIndex;
		mMozRankColumnIndex = kDefaultMozRankColumnIndex;
		mPrevMozRankColumnIndex = kDefaultPrevMozRankColumnIndex;
		mPrevMozRankDateColumnIndex = kDefaultPrevMozRankDateColumnIndex;
		mGoogleRankUpdatedColumnIndex = kDefaultGoogleRankUpdatedColumnIndex;
		mMozRankUpdatedColumnIndex = kDefaultMozRankUpdatedColumnIndex;
		
	}
	
	
	protected boolean AddNewRow(String[] columns)
	{		
		String url = null;
		if (mURLColumnIndex != -1)
		{
			if (columns[mURLColumnIndex] == null)
			{
				return false;
			}
			
			url = columns[mURLColumnIndex];
		}
		
		
		String idString = null;
		
		if (mIDColumnIndex != -1)
		{
			if (columns[mIDColumnIndex] == null)
			{
				return false;
			}
			
			idString = columns[mIDColumnIndex];
		}
		
		// When the ID column index is -1, idString stays null and Integer.valueOf throws
		// NumberFormatException, so id stays null and the row is skipped.
		Integer id = null;
		try
		{
			id = Integer.valueOf(idString);
		}
		catch (NumberFormatException e)
		{
		}
		if (id == null)
		{
			return false;
		}
		
		// A rank cell that fails to parse keeps -1 and does not drop the row; for example, an
		// empty previous-rank cell gives prevGoogleRank -1 and the row is still stored.
		int googleRank = -1;
		if (mGoogleRankColumnIndex != -1)
		{
			if (columns[mGoogleRankColumnIndex] == null)
			{
				return false;
			}
			
			String pr = columns[mGoogleRankColumnIndex];
			try
			{
				googleRank = Integer.parseInt(pr, 10);
			}
			catch (NumberFormatException e)
			{
			}	
		}

		int prevGoogleRank = -1;
		if (mPrevGoogleRankColumnIndex != -1)
		{
			if (columns[mPrevGoogleRankColumnIndex] == null)
			{
				return false;
			}
			
			String prevPR = columns[mPrevGoogleRankColumnIndex];
			try
			{
				prevGoogleRank = Integer.parseInt(prevPR, 10);
			}
			catch (NumberFormatException e)
			{
			}	
		}
		
		int prevGoogleRankDate = -1;
		if (mPrevGoogleRankDateColumnIndex != -1)
		{
			if (columns[mPrevGoogleRankDateColumnIndex] == null)
			{
				return false;
			}
			String prevGDate = columns[mPrevGoogleRankDateColumnIndex];
			try
			{
				prevGoogleRankDate = Integer.parseInt(prevGDate, 10);
			}
			catch (NumberFormatException e)
			{
			}	
		}
		
		boolean uppdatedGPR = false;
		if (mGoogleRankUpdatedColumnIndex != -1)
		{
			if (columns[mGoogleRankUpdatedColumnIndex]== null)
			{
				return false;
			}
			
			String ggloPR = columns[mGoogleRankUpdatedColumnIndex];
			try
			{
				// Only a cell that parses to 1 marks the rank as updated; "0", "2" or non-numeric
				// text leave it false.
				uppdatedGPR = Integer.parseInt(ggloPR, 10) == 1;
			}
			catch (NumberFormatException e)
			{
			}	
		}
		
		float mozPR = -1.0f;
		if (mMozRankColumnIndex != -1)
		{
			if (columns[mMozRankColumnIndex] == null)
			{
				return false;
			}
			
			String mozRankString = columns[mMozRankColumnIndex];
			try
			{
				// Float.parseFloat accepts decimals such as "2.75", so Moz values keep their
				// fraction while the Google columns must be whole numbers.
				mozPR = Float.parseFloat(mozRankString);
			}
			catch (NumberFormatException e)
			{
			}	
		}
		
		float prevMozRank = -1.0f;
		if (mPrevMozRankColumnIndex != -1)
		{
			if (columns[mPrevMozRankColumnIndex] == null)
			{
				return false;
			}
			
			String prevPrevMozRank = columns[mPrevMozRankColumnIndex];
			try
			{
				prevMozRank = Float.parseFloat(prevPrevMozRank);
			}
			catch (NumberFormatException e)
			{
			}	
		}
		
		int prevMozRankDate = -1;
		if (mPrevMozRankDateColumnIndex != -1)
		{
			if (columns[mPrevMozRankDateColumnIndex] == null)
			{
				return false;
			}
			String prevMDate = columns[mPrevMozRankDateColumnIndex];
			try
			{
				prevMozRankDate = Integer.parseInt(prevMDate, 10);
			}
			catch (NumberFormatException e)
			{
			}	
		}
		
		boolean uppdatedMPR = false;
		if (mMozRankUpdatedColumnIndex != -1)
		{
			if (columns[mMozRankUpdatedColumnIndex]== null)
			{
				return false;
			}
			
			String mozzlePR = columns[mMozRankUpdatedColumnIndex];
			try
			{
				uppdatedMPR = Integer.parseInt(mozzlePR, 10) == 1;
			}
			catch (NumberFormatException e)
			{
			}	
		}		
		
		
		FoundURL foundURL = new FoundURL(id.intValue(), url, googleRank, prevGoogleRank, prevGoogleRankDate, uppdatedGPR, mozPR, prevMozRank,
										 prevMozRankDate, uppdatedMPR );
		// The same FoundURL is stored as the value under both the URL and the ID, so changes made
		// through one lookup are seen through the other.
		PutKeyValue(url, foundURL, id, foundURL, true);
		
		return false;
	}
	
	
	/**
	 * Takes the same Integer ID that AddNewRow parsed and used as a key.
	 */
	public FoundURL GetFoundURLForId(Integer key)
	{
		return (FoundURL)GetValueReversed(key);
	}
}
