/*
 * Parses string rows into DomainValue objects and stores each one under its raw domain name
 * (forward) and its numeric ID (reverse) in the inherited two-way table. A row is dropped if any
 * column is null or its ID is non-numeric. Other parse failures fall back to defaults instead of
 * dropping the row. The class also records whether any loaded row had the for-alias-show-domain
 * flag set. That flag stays set until ResetForAliasShowDomain and is carried over by ShallowCopy.
 * Helper methods look domains up by name or ID, list the values and count the domains.
 */
package com.evdevel.awebrank.db;

import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.resultset.DoubleHashtableResultSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * Result set holding the domains, keyed by domain name and by ID.
 */
public class DomainsResultSet extends DoubleHashtableResultSet
{
	public static final long serialVersionUID = 1111111L;
	
	/**
	 * Positions of each field in a row array. AddNewRow never reads column 3.
	 */
	private static final int kDomainColumnIndex = 1;
	private static final int kIDColumnIndex = 0;
	private static final int kColorColumnIndex = 2;
	private static final int kIndexColumnIndex = 4;
	private static final int kAlexaRankColumnIndex = 5;
	private static final int kGoogleRankColumnIndex = 6;
	private static final int kPrevGoogleRankColumnIndex = 7;
	private static final int kPrevGoogleRankDateColumnIndex = 8;
	private static final int kPrevAlexaRankColumnIndex = 9;
	private static final int kPrevAlexaRankDateColumnIndex = 10;
	private static final int kForAliasShowDomainColumnIndex = 11;
	private static final int kGoogleRankUpdatedColumnIndex = 12;
	private static final int kAlexaRankUpdatedColumnIndex = 13;
	private static final int kMozRankColumnIndex = 14;
	private static final int kPrevMozRankColumnIndex = 15;
	private static final int kPrevMozRankDateColumnIndex = 16;
	private static final int kMozRankUpdatedColumnIndex = 17;
	
	/**
	 * Turns true once any row carries the flag, and is not cleared by later rows that carry 0.
	 */
	private boolean mForAliasShowDomain;
	
	public boolean GetForAliasShowDomain ()
	{
		return mForAliasShowDomain;
	}
	
	public void ResetForAliasShowDomain()
	{
		mForAliasShowDomain = false;
	}
	
	public DomainsResultSet()
	{
		super(new int[]{kIDColumnIndex, -1, kDomainColumnIndex, kDomainColumnIndex, kIDColumnIndex});
	}
	
	/**
	 * Passes the caller's array straight to the base class.
	 */
	public DomainsResultSet(int[] columnMaxSize)
	{
		super(columnMaxSize);
	}

	@Override
	protected boolean AddNewRow(String[] row)
	{
		String domain;
		Integer id;
		int color;
		int indexOrder = -1;
		int alexaPageRank, googlePageRank;
		float mozPageRank;
		int prevGooglePageRank, prevGooglePageRankDate, prevAlexaPageRank, prevAlexaPageRankDate;
		float prevMozPageRank;
		int prevMozPageRankDate;
		boolean forAliasShowDomain;
		boolean googlePageRankUpdated, alexaPageRankUpdated, mozRankUpdated;

		if( row[kDomainColumnIndex] == null )
		{
			return false;
		}
		
		domain = row[kDomainColumnIndex];
		
		// The colour column must be non-null. A non-numeric colour becomes 0, which later gives
		// opaque black, instead of dropping the row.
		if( row[kColorColumnIndex] == null )
		{
			return false;
		}
		
		String temp = row[kColorColumnIndex];
		color = 0;
		try 
		{
			color = Integer.parseInt(temp);
		} 
		catch (NumberFormatException e)
		{
    	}
		
		if( row[kIDColumnIndex] == null )
		{
			return false;
		}
		else
		{
			id = null;
			try 
			{
				temp = row[kIDColumnIndex];
				id = Integer.valueOf(temp);
			} 
			catch (NumberFormatException e) { } //id will be null
		}

		// Only a numeric ID keeps the row. The other numeric columns fall back to defaults.
		if( id == null )
		{
			return false;
		}

		// If the order fails to parse, it stays at -1.
		if( row[kIndexColumnIndex] == null ) 
		{
			return false;
		}
		else {
			try {
				temp = row[kIndexColumnIndex];
				indexOrder = Integer.parseInt(temp);
			} catch (NumberFormatException e){};
		}
		
		if( row[kAlexaRankColumnIndex] == null )
		{
			return false;
		}
		else
		{
			alexaPageRank = -1;
			try 
			{
				temp = row[kAlexaRankColumnIndex];
				alexaPageRank = Integer.parseInt(temp);
			} 
			catch (NumberFormatException e){};
		}

		if( row[kGoogleRankColumnIndex] == null )
		{
			return false;
		}
		else
		{
			googlePageRank = -1;
			try 
			{
				temp = row[kGoogleRankColumnIndex];
				googlePageRank = Integer.parseInt(temp);
			} 
			catch (NumberFormatException e){};
		}
		
		if( row[kPrevGoogleRankColumnIndex] == null )
		{
			return false;
		}
		else
		{
			prevGooglePageRank = -1;
			try 
			{
				temp = row[kPrevGoogleRankColumnIndex];
				prevGooglePageRank = Integer.parseInt(temp);
			} 
			catch (NumberFormatException e){};
		}
		
		if( row[kPrevGoogleRankDateColumnIndex] == null )
		{
			return false;
		}
		else
		{
			prevGooglePageRankDate = -1;
			try 
			{
				temp = row[kPrevGoogleRankDateColumnIndex];
				prevGooglePageRankDate = Integer.parseInt(temp);
			} 
			catch (NumberFormatException e){};
		}
		
		if( row[kPrevAlexaRankColumnIndex] == null )
		{
			return false;
		}
		else
		{
			prevAlexaPageRank = -1;
			try 
			{
				temp = row[kPrevAlexaRankColumnIndex];
				prevAlexaPageRank = Integer.parseInt(temp);
			} 
			catch (NumberFormatException e){};
		}
		
		if( row[kPrevAlexaRankDateColumnIndex] == null )
		{
			return false;
		}
		else
		{
			prevAlexaPageRankDate = -1;
			try 
			{
				temp = row[kPrevAlexaRankDateColumnIndex];
				prevAlexaPageRankDate = Integer.parseInt(temp);
			} 
			catch (NumberFormatException e){};
		}
		
		if( row[kForAliasShowDomainColumnIndex] == null )
			{
				return false;
			}
			else
			{
				int randomInt = 0;
				try 
				{
					temp = row[kForAliasShowDomainColumnIndex];
					randomInt = Integer.parseInt(temp);
				} 
				catch (NumberFormatException e){};
				
				// Only a value that parses to 1 sets the flag; "0", "2" or "x" all give false.
				forAliasShowDomain = (randomInt == 1);
				if( forAliasShowDomain ) {
					mForAliasShowDomain = true;
					}
				}


		// The updated flags follow the same rule: only a value of 1 gives true.
		if( row[kGoogleRankUpdatedColumnIndex] == null )
		{
			return false;
		}
		else
		{
			googlePageRankUpdated = false;
			try 
			{
				temp = row[kGoogleRankUpdatedColumnIndex];
				googlePageRankUpdated = (Integer.parseInt(temp) == 1);
			} 
			catch (NumberFormatException e){};
		}

		if( row[kAlexaRankUpdatedColumnIndex] == null )
		{
			return false;
		}
		else
		{
			alexaPageRankUpdated = false;
			try 
			{
				temp = row[kAlexaRankUpdatedColumnIndex];
				alexaPageRankUpdated = (Integer.parseInt(temp) == 1);
			} 
			catch (NumberFormatException e){};
		}

		
		/////////////////////// MOZ ////////////////////////////////////

		if( row[kMozRankColumnIndex] == null )
		{
			return false;
		}
		else
		{
			// If a Moz rank fails to parse it stays at -1.0, but decimals such as "3.5" are kept
			// as they are.
			mozPageRank = -1.0F;
			try 
			{
				temp = row[kMozRankColumnIndex];
				mozPageRank = Float.parseFloat(temp);
			} 
			catch (NumberFormatException e){};
		}
		
		if( row[kPrevMozRankColumnIndex] == null )
		{
			return false;
		}
		else
		{
			prevMozPageRank = -1.0F;
			try 
			{
				temp = row[kPrevMozRankColumnIndex];
				prevMozPageRank = Float.parseFloat(temp);
			} 
			catch (NumberFormatException e){};
		}
		
		if( row[kPrevMozRankDateColumnIndex] == null )
		{
			return false;
		}
		else
		{
			prevMozPageRankDate = -1;
			try 
			{
				temp = row[kPrevMozRankDateColumnIndex];
				prevMozPageRankDate = Integer.parseInt(temp);
			} 
			catch (NumberFormatException e){};
		}

		if( row[kMozRankUpdatedColumnIndex] == null )
		{
			return false;
		}
		else
		{
			mozRankUpdated = false;
			try 
			{
				temp = row[kMozRankUpdatedColumnIndex];
				mozRankUpdated = (Integer.parseInt(temp) == 1);
			} 
			catch (NumberFormatException e){};
		}

		// DomainValue lower-cases the name, but the forward key below is the raw row string. A
		// name lookup must therefore match the case as loaded.
		DomainValue domainValue = new DomainValue(id.intValue(), domain, color, indexOrder, alexaPageRank, googlePageRank, mozPageRank, prevGooglePageRank, prevGooglePageRankDate, prevAlexaPageRank, prevAlexaPageRankDate, prevMozPageRank, prevMozPageRankDate, forAliasShowDomain, googlePageRankUpdated, alexaPageRankUpdated, mozRankUpdated);
		
		PutKeyValue( domain, domainValue, id, domainValue, true);

		return false; //never return true as there is no stopping on first row
	}
	
	/**
	 * Returns -1 when the name is null or not found.
	 */
	public int GetDomainIDForString(String domainName)
	{
		DomainValue domain = GetDomainForString(domainName);
		if( domain != null )
		{
			return domain.GetId();
		}
		else 
		{
			return -1;
		}
	}
	
	public DomainValue GetDomainForString(String domainName) 
	{
		// A null name returns null without touching the table.
		if( domainName == null )
		{
			return null;
		}
		
		DomainValue maybeResult = (DomainValue)GetValue(domainName);
		
		if( (maybeResult != null) && (maybeResult instanceof DomainValue) )
		{
			return maybeResult;
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Looks the domain up by ID in the reverse table, and returns null for a null ID.
	 */
	public DomainValue GetDomainForId(Integer id)
	{
		if( id == null )
		{
			return null;
		}
		
		DomainValue maybeResult = (DomainValue)GetValueReversed(id);
		
		if( (maybeResult != null) && (maybeResult instanceof DomainValue) )
		{
			return maybeResult;
		}
		else
		{
			return null;
		}
	}
	
	public String GetDomainNameForId(Integer id)
	{
		DomainValue domain = GetDomainForId(id);
		if( domain != null )
		{
			return domain.GetDomain();
		}
		else 
		{
			return null;
		}
	}
	
	/**
	 * Builds a new list of the values in forward-key order, and returns an empty list, never null,
	 * when there are no keys.
	 */
	public Collection GetValues()
	{
		ArrayList values = new ArrayList();
		Collection keys = GetKeys();
		if( keys == null )
		{
			return values;
		}
		else
		{
			Iterator it = keys.iterator();
			while( it.hasNext() )
			{
				Object key = it.next();
				Object value = GetValue(key);
				values.add(value);
			}
		}
		return values;
	}
	
	@Override
	public void ShallowCopy(AbstractResultSet resultSet)
	{
		// Copies the table through the base class, then copies this class's flag. The argument
		// must be a DomainsResultSet or the cast throws.
		super.ShallowCopy(resultSet);
		DomainsResultSet domainsResultSet = (DomainsResultSet)resultSet;
		mForAliasShowDomain = domainsResultSet.mForAliasShowDomain;
	}
	
	/**
	 * Counts the forward keys, one per domain name, and returns 0 when there is no key set.
	 */
	public int GetDomainsCount()
	{
		Set keys = GetKeys();
		if( keys != null ) 
			return keys.size();
		return 0;
	}
}
