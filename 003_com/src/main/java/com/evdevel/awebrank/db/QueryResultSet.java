/*
 * Builds a Query from each row of nine text columns and stores it in the inherited double
 * hashtable, with its active value, ID and name as keys. AddNewRow parses the cells in a fixed
 * order and skips the row when a required cell is null or the ID or index order fails to parse.
 * Once the license query limit is reached, it may store a row marked active as inactive instead.
 * The count and list methods then read the values stored under kActiveKey and kInactiveKey.
 */
package com.evdevel.awebrank.db;

import com.evdevel.awebrank.LicenseManager;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.resultset.DoubleHashtableResultSet;

import java.util.Collection;

public class QueryResultSet
	extends DoubleHashtableResultSet
{
	public static final long serialVersionUID = 1111111L;

	private static final int kDefaultIDColumnIndex = 0;
	private static final int kDefaultNameColumnIndex = 1;
	private static final int kDefaultColorColumnIndex = 2;
	private static final int kDefaultPriorityColumnIndex = 3;
	private static final int kDefaultActiveColumnIndex = 4;
	private static final int kDefaultPrioritySourceColumnIndex = 5;
	private static final int kDefaultIndexOrderColumnIndex = 6;
	private static final int kDefaultDelimiterColumnIndex = 7;
	private static final int kDefaultTranslationColumnIndex = 8;
	
	private int mIDColumnIndex = kDefaultIDColumnIndex;
	private int mNameColumnIndex = kDefaultNameColumnIndex;
	private int mColorColumnIndex = kDefaultColorColumnIndex;
	private int mPriorityColumnIndex = kDefaultPriorityColumnIndex;
	private int mActiveColumnIndex = kDefaultActiveColumnIndex;
	private int mPrioritySourceColumnIndex = kDefaultPrioritySourceColumnIndex;
	private int mIndexOrderColumnIndex = kDefaultIndexOrderColumnIndex;
	private int mDelimiterColumnIndex = kDefaultDelimiterColumnIndex;
	private int mTranslationColumnIndex = kDefaultTranslationColumnIndex;
	
	public final static Integer kInactiveKey = Integer.valueOf(0);
	public final static Integer kActiveKey = Integer.valueOf(1);
	
	
	public QueryResultSet()
	{
		super(new int[]{kDefaultActiveColumnIndex, kDefaultIDColumnIndex,
						kDefaultNameColumnIndex, kDefaultNameColumnIndex,
						kDefaultNameColumnIndex});
	}
	
	
	protected boolean AddNewRow(String[] columns)
	{
		Integer id = null;
		if (columns[mIDColumnIndex] == null)
		{
			return false;
		}
		
		try
		{
			id = Integer.valueOf(columns[mIDColumnIndex]);
		}
		catch (NumberFormatException e)
		{
		}
		
		if (id == null)
		{
			return false;
		}
		
		Integer color = null;
		if (columns[mColorColumnIndex] == null)
		{
			return false;
		}
		
		String c = columns[mColorColumnIndex];
		
		// Color, priority and priority source fall back to 0 when their text does not parse; only
		// a null cell drops the row.
		int colorValue = 0;
		try
		{
			colorValue = Integer.parseInt(c);
		}
		catch (NumberFormatException e)
		{}
		
		String name = null;
		if (columns[mNameColumnIndex] == null)
		{
			return false;
		}
		
		name = columns[mNameColumnIndex];

		int priority = 0;
		if (columns[mPriorityColumnIndex] == null)
		{
			return false;
		}
		try
		{
			priority = Integer.parseInt(columns[mPriorityColumnIndex]);
		}
		catch (NumberFormatException e)
		{}
		
		int prioritySource = 0;
		if (columns[mPrioritySourceColumnIndex] == null)
		{
			return false;
		}
		try
		{
			prioritySource = Integer.parseInt(columns[mPrioritySourceColumnIndex]);
		}
		catch (NumberFormatException e)
		{}
		
		// Text that does not parse keeps the row active as 1, but any other number is kept as it
		// is, so "2" is stored with key 2, which the count and list methods here never ask for.
		Integer active = Integer.valueOf(1);
		if (columns[mActiveColumnIndex] == null)
		{
			return false;
		}
		try
		{
			active = Integer.valueOf(columns[mActiveColumnIndex]);
		}
		catch (NumberFormatException e)
		{}
		
		Integer indexOrder = null;
		// A row with a null or unparsable index order is skipped.
		if (columns[mIndexOrderColumnIndex] == null)
		{
			return false;
		}
		
		try
		{
			indexOrder = Integer.valueOf(columns[mIndexOrderColumnIndex]);
		}
		catch (Exception e)
		{
			return false;
		}
		
		boolean delimiter = false;
		// A null delimiter cell counts as no delimiter; only the exact text "1" counts as a delimiter.
		delimiter = "1".equals(columns[mDelimiterColumnIndex]);
		
		// The translation is passed on as read and may be null.
		String translation = columns[mTranslationColumnIndex];

		// if we are crossing the line of 5 query restriction, forcibly set it as INACTIVE
		if (LicenseManager.isQueryLimitActive())
		{
			// Rows count in load order: with the limit on and five active queries already stored,
			// a sixth row marked active is stored as 0, so which queries stay active depends on
			// row order.
			if (active.intValue() == 1)
			{
				if (GetActiveQueriesCount() >= 5)
				{
					active = 0;
				}
			}
		}
		
		Query query = new Query(id.intValue(), name, colorValue, priority, prioritySource,
								active.intValue() == 1, indexOrder.intValue(), delimiter,
								translation);
		PutKeyValue(active, id, query, name, query, true);
		
		return false;
	}
	
	
	/**
	 * Returns -1 both for a null name and for a name with no stored query.
	 */
	public int GetQueryID(String query)
	{
		if (query == null)
		{
			return -1;
		}
		Query q = (Query) GetValueReversed(query);
		if (q == null)
		{
			return -1;
		}
		return q.GetID();
	}
	
	/**
	 * Looks the ID up under kActiveKey; this int overload boxes it first.
	 */
	public Query GetQuery(int id)
	{
		return (Query) GetValue(kActiveKey, Integer.valueOf(id));
	}
	
	public Query GetQuery(Integer id)
	{
		return (Query) GetValue(kActiveKey, id);
	}
	
	public Query GetQuery(String key)
	{
		return (Query) GetValueReversed(key);
	}
	
	
	public int GetActiveQueriesCount()
	{
		int queriesCount = 0;
		
		// A missing collection counts as zero.
		Collection values = GetValues(kActiveKey);
		if (values != null)
		{
			queriesCount += values.size();
		}
		
		return queriesCount;
	}
	
	
	/**
	 * Adds the active and inactive totals, counting a missing collection as 0.
	 */
	public int GetQueriesCount()
	{
		int queriesCount = 0;
		Collection inactiveQueries;
		
		Collection values = GetValues(kActiveKey);
		inactiveQueries = GetValues(kInactiveKey);
		
		if (values != null)
		{
			queriesCount += values.size();
		}
		if (inactiveQueries != null)
		{
			queriesCount += inactiveQueries.size();
		}
		
		return queriesCount;
	}
	
	
	public Collection GetActiveQueries()
	{
		return GetValues(kActiveKey);
	}

	public Collection GetInactiveQueries()
	{
		return GetValues(kInactiveKey);
	}
}
