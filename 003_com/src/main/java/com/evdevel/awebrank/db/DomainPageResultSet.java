/*
 * Turns string rows into DomainPage objects and stores them in the two-way table inherited from
 * DoubleHashtableResultSet. Each page is keyed forward by domain ID and page ID, and in reverse by
 * page ID alone. AddNewRow drops a row if any column is null or either ID fails to parse. Rank and
 * date fields that fail to parse fall back to -1, and the flags fall back to false, so the row is
 * still kept. GetDomainPages and both GetPageForId overloads read pages back through the reverse
 * keys.
 */
package com.evdevel.awebrank.db;

import com.evdevel.resultset.DoubleHashtableResultSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * Result set holding the domain pages, keyed by domain ID and page ID.
 */
public class DomainPageResultSet extends DoubleHashtableResultSet
{
	public static final long serialVersionUID = 1111111L;
	
	/**
	 * Positions of each field in a row array: the page ID is column 0 and the page text is column
	 * 1.
	 */
	private static final int kPageColumnIndex = 1;
	private static final int kPageIDColumnIndex = 0;
	private static final int kDomainIDColumnIndex = 2; // this is a foreign key; to get to the domainName use the resultset for domains
	private static final int kStopIfFoundColumnIndex = 3;
	private static final int kGoogleRankColumnIndex = 4;
	private static final int kPrevGoogleRankColumnIndex = 5;
	private static final int kPrevGoogleRankDateColumnIndex = 6;
	private static final int kGoogleRankUpdatedColumnIndex = 7;
	private static final int kMozRankColumnIndex = 8;
	private static final int kPrevMozRankColumnIndex = 9;
	private static final int kPrevMozRankDateColumnIndex = 10;
	private static final int kMozRankUpdatedColumnIndex = 11;
	
	public DomainPageResultSet()
	{
		super(new int[]{kDomainIDColumnIndex, kPageIDColumnIndex, kPageIDColumnIndex, kPageIDColumnIndex, kPageIDColumnIndex});
	}
	
	@Override
	protected boolean AddNewRow(String[] row)
	{
		String page = null;
		Integer domainID = null;
		Integer pageID = null;

		// All twelve columns must be non-null or the row is skipped. Only the two IDs must also
		// parse as numbers.
		if( row[kPageColumnIndex] == null ) {
			return false;
		} else {
			page = row[kPageColumnIndex];
		}

		if( row[kDomainIDColumnIndex] == null ) {
			return false;
		} else {
			try {
				// A non-numeric domain ID leaves domainID null, and the check below then skips the
				// row.
				domainID = Integer.valueOf(row[kDomainIDColumnIndex]);
			} catch( NumberFormatException nfe) {
			}
		}
		
		if( domainID == null )
			return false;

		if( row[kPageIDColumnIndex] == null ) {
			return false;
		} else {
			try {
				pageID = Integer.valueOf(row[kPageIDColumnIndex]);
			} catch( NumberFormatException nfe) {
			}
		}
		
		if( pageID == null )
			return false;
		
		boolean stopIfFound = true;
		if( row[kStopIfFoundColumnIndex] == null ) {
			return false;
		} else {
			// Only the exact string "0" clears the flag. Any other non-null value, such as "1" or
			// "yes", leaves it true.
			if( row[kStopIfFoundColumnIndex].equals( "0" ) ) {
				stopIfFound = false;
			}
		}

		// If parsing fails the -1 default stays, so "abc" gives googleRank -1 and the row is still
		// stored.
		int googleRank = -1;
		if( row[kGoogleRankColumnIndex] == null ) {
			return false;
		} else {
			try {
				googleRank = Integer.parseInt(row[kGoogleRankColumnIndex], 10);
			} catch (NumberFormatException e) {
			}
		}

		int googlePrevRank = -1;
		if( row[kPrevGoogleRankColumnIndex] == null ) {
			return false;
		} else {
			try {
				googlePrevRank = Integer.parseInt(row[kPrevGoogleRankColumnIndex], 10);
			} catch (NumberFormatException e) {
			}
		}

		int googlePrevRankDate = -1;
		if( row[kPrevGoogleRankDateColumnIndex] == null ) {
			return false;
		} else {
			try {
				googlePrevRankDate = Integer.parseInt(row[kPrevGoogleRankDateColumnIndex], 10);
			} catch (NumberFormatException e) {
			}
		}

		boolean googleRankUpdated = false;
		if( row[kGoogleRankUpdatedColumnIndex] == null ) {
			return false;
		} else {
			try {
				// The flag is set only when the value parses to exactly 1; "2" or "x" both give
				// false.
				googleRankUpdated = Integer.parseInt(row[kGoogleRankUpdatedColumnIndex], 10) == 1;
			} catch (NumberFormatException e) {
			}
		}

		float mozRank = -1.0F;
		if( row[kMozRankColumnIndex] == null ) {
			return false;
		} else {
			try {
				mozRank = Float.parseFloat(row[kMozRankColumnIndex]);
			} catch (NumberFormatException e) {
			}
		}

		float mozPrevRank = -1.0F;
		if( row[kPrevMozRankColumnIndex] == null ) {
			return false;
		} else {
			try {
				mozPrevRank = Float.parseFloat(row[kPrevMozRankColumnIndex]);
			} catch (NumberFormatException e) {
			}
		}

		int mozPrevRankDate = -1;
		if( row[kPrevMozRankDateColumnIndex] == null ) {
			return false;
		} else {
			try {
				mozPrevRankDate = Integer.parseInt(row[kPrevMozRankDateColumnIndex], 10);
			} catch (NumberFormatException e) {
			}
		}

		boolean mozRankUpdated = false;
		if( row[kMozRankUpdatedColumnIndex] == null ) {
			return false;
		} else {
			try {
				mozRankUpdated = Integer.parseInt(row[kMozRankUpdatedColumnIndex], 10) == 1;
			} catch (NumberFormatException e) {
			}
		}

		DomainPage pageObj = new DomainPage(pageID, page, stopIfFound, domainID, googleRank, googlePrevRank, googlePrevRankDate, googleRankUpdated, mozRank, mozPrevRank, mozPrevRankDate, mozRankUpdated);

		// The page goes in under domainID and pageID, and in reverse under pageID alone.
		// GetPageForId looks pages up by that reverse key.
		PutKeyValue(domainID, pageID, pageObj, pageID, pageObj, true); // Note pageID id used as a key in the map

		return false; //never return true as there is no stopping on first row
	}
	
	/**
	 * Walks the reverse keys (page IDs) and resolves each one through GetPageForId. The list is
	 * created only when the first key is seen, so an empty key set returns null, not an empty
	 * list.
	 */
	public ArrayList GetDomainPages()
	{
		Set keys = GetKeysReversed();
		
		if(keys == null)
		{
			return null;
		}
		
		Iterator i = keys.iterator();
		if(i == null)
		{
			return null;
		}

		ArrayList result = null;
		while(i.hasNext())
		{
			Integer key = (Integer)i.next();
			DomainPage page = GetPageForId(key);
			if(result == null)
			{
				result = new ArrayList();
			}
			result.add(page);
		}
		
		return result;
	}
	
	//Get the ids of the given pages, or all page ids in the result set when none are given
	public ArrayList GetDomainPageIDsForNames(Collection domainPageNames)
	{
		// With no argument, every reverse key is copied into a new list.
		if( domainPageNames == null )
		{
			return new ArrayList(GetKeysReversed());
		}
		ArrayList pageIDs = new ArrayList(); //Integers representing IDs
		Iterator it = domainPageNames.iterator();
		while( it.hasNext() )
		{
			// The elements must be DomainPage objects, whatever the parameter is called. Each
			// contributes its own ID, and any other type throws ClassCastException.
			DomainPage page = (DomainPage)it.next();
			int id = page.GetId();
			Integer idObj = Integer.valueOf(id);
			pageIDs.add( idObj );
		}
		
		return pageIDs;
	}
	
	/**
	 * Reads the reverse table that AddNewRow fills under each page ID.
	 */
	public DomainPage GetPageForId(Integer id)
	{
		return (DomainPage)GetValueReversed(id);
	}
	
	public DomainPage GetPageForId(int id)
	{
		return (DomainPage)GetValueReversed(id);
	}
}
