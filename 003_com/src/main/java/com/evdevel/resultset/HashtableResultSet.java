/*
 * Stores rows in a Hashtable keyed by primary key, and each entry's shape depends on whether a
 * secondary key column is set. With no secondary column (index -1), an entry is a bare value, or a
 * Collection once a second value arrives. With a secondary column, an entry starts as a
 * two-element Object[] {secondaryKey, value} and becomes a Hashtable of secondary key to value, or
 * to an ArrayList of values, once a second pair arrives. newrow passes string rows through
 * AddNewRow into PutKeyValue, choosing fields by the three column indexes, and the getters unpack
 * whichever shape is stored. PutKeyValue sets the shared sync flag to its inSync argument whenever
 * it returns true, and changing the column indexes drops every row.
 */
package com.evdevel.resultset;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class HashtableResultSet extends AbstractResultSet
{
	public static final long serialVersionUID = 1111111;
	
	/**
	 * Positions inside the idxColumns array given to the constructor or ReassignColumnIndexes, so
	 * that array needs at least kColumnCount (3) entries; e.g. {0, -1, 1} takes the key from
	 * column 0, has no secondary key and takes the value from column 1.
	 */
	public static final int kPrimaryKeyColumnPosition = 0;
	public static final int kSecondaryKeyColumnPosition = 1;
	public static final int kValueColumnPosition = 2;
	public static final int kColumnCount = 3;

	// column indexes
	private int mPrimaryKeyColumnIndex;
	/**
	 * -1 selects the layout without secondary keys; any other value makes each entry a pair or a
	 * nested table keyed by secondary key.
	 */
	private int mSecondaryKeyColumnIndex;
	private int mValueColumnIndex;
	
	private static final boolean kDefaultAllowDuplicateValuesForKeys = false;
	private boolean mAllowDuplicateValuesForKeys;

	private static final boolean kDefaultOverwriteValues = false;
	private boolean mOverwriteValues;
	
	/**
	 * Entries have mixed shapes (bare value, Collection, Object[] or Hashtable), so every reader
	 * branches on instanceof.
	 */
	private Hashtable mRows;

	public HashtableResultSet(int[] idxColumns, boolean allowDuplicateValuesForKeys, boolean overwriteValues)
	{
		// A null array sets all three indexes to -1, which also selects the layout without
		// secondary keys.
		mPrimaryKeyColumnIndex = idxColumns == null ? -1 : idxColumns[kPrimaryKeyColumnPosition];
		mSecondaryKeyColumnIndex = idxColumns == null ? -1 : idxColumns[kSecondaryKeyColumnPosition];
		mValueColumnIndex = idxColumns == null ? -1 : idxColumns[kValueColumnPosition];

		mRows = new Hashtable();
		
		mAllowDuplicateValuesForKeys = allowDuplicateValuesForKeys;
		
		mOverwriteValues = overwriteValues;
	}
	
	public HashtableResultSet(int[] idxColumns)
	{
		this(idxColumns, kDefaultAllowDuplicateValuesForKeys, kDefaultOverwriteValues);
	}

	public HashtableResultSet()
	{
		this(null, kDefaultAllowDuplicateValuesForKeys, kDefaultOverwriteValues);
	}
	
	public HashtableResultSet(HashtableResultSet rs)
	{
		mPrimaryKeyColumnIndex = rs.mPrimaryKeyColumnIndex;
		mSecondaryKeyColumnIndex = rs.mSecondaryKeyColumnIndex;
		mValueColumnIndex = rs.mValueColumnIndex;

		// Only the top-level mappings are copied; nested Hashtable and Collection entries stay
		// shared with rs and later puts change them in place, so such a change shows in both.
		mRows = rs.mRows == null ? new Hashtable() : new Hashtable(rs.mRows);
		
		mAllowDuplicateValuesForKeys = rs.mAllowDuplicateValuesForKeys;
		
		mOverwriteValues = rs.mOverwriteValues;
		
		mInSync = rs.mInSync;
	}
	
	public void SetOverwriteValuesEnabled(boolean enable)
	{
		mOverwriteValues = enable;
		// The two flags are kept opposite here, although the three-argument constructor may set
		// both to the same value.
		mAllowDuplicateValuesForKeys = !enable;
	}
	
	public void ReassignColumnIndexes(int[] idxColumns)
	{
		// Sync survives only when all three indexes are unchanged; otherwise the new indexes are
		// stored and every row is dropped, because the getters read entries by the current layout.
		mInSync = (	mPrimaryKeyColumnIndex == idxColumns[kPrimaryKeyColumnPosition] &&
					mSecondaryKeyColumnIndex == idxColumns[kSecondaryKeyColumnPosition] &&
					mValueColumnIndex == idxColumns[kValueColumnPosition]);
		
		if (!mInSync)
		{	
			mPrimaryKeyColumnIndex = idxColumns[kPrimaryKeyColumnPosition];
			mSecondaryKeyColumnIndex = idxColumns[kSecondaryKeyColumnPosition];
			mValueColumnIndex = idxColumns[kValueColumnPosition];

			CleanupAll();
		}
	}
	
	public void columns(String data[])
	{
	}
	
	public void types(String types[])
	{
	}

	public boolean newrow(String data[])
	{
		if (!mInSync)
			mInSync = true;
		
		// Rows read this way are stored with inSync true, so the flag stays set while rows arrive.
		return AddNewRow(data);
	}
	
	protected boolean AddNewRow(String data[])
	{
		if (mSecondaryKeyColumnIndex == -1)
		{
			// A null key or value field rejects the row, since PutKeyValue calls equals on the
			// secondary key and the value when the key already exists.
			if ((data[mPrimaryKeyColumnIndex] == null) || (data[mValueColumnIndex] == null))
			{
				return false;
			}
			
			PutKeyValue(data[mPrimaryKeyColumnIndex], data[mValueColumnIndex], true);
		}
		else
		{
			if ((data[mPrimaryKeyColumnIndex] == null) || (data[mValueColumnIndex] == null) || (data[mSecondaryKeyColumnIndex] == null))
			{
				return false;
			}
			
			PutKeyValue(data[mPrimaryKeyColumnIndex], data[mSecondaryKeyColumnIndex], data[mValueColumnIndex], true);
		}
		return false;
	}

	public boolean PutKey(Object primaryKey)
	{
		return PutKey(primaryKey, false);
	}
	
	public boolean ContainsPrimaryKey(Object primaryKey)
	{
		return primaryKey == null ? false : mRows.containsKey(primaryKey);
	}
	
	public boolean PutKey(Object primaryKey, boolean inSync)
	{
		if (primaryKey != null && !mRows.containsKey(primaryKey))
		{
			// Stores a placeholder whose secondary key is null (or "" alone without a secondary
			// column); writers and readers test for that null, and the first real pair with
			// another secondary key drops it.
			PutKeyValue(primaryKey, null, "", inSync); //based on value column containing no associated value
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Adds a value under a primary and secondary key and returns false when the pair is rejected
	 * as a duplicate.
	 */
	public boolean PutKeyValue(Object primaryKey, Object secondaryKey, Object value, boolean inSync)
	{
		if (mSecondaryKeyColumnIndex == -1)
		{
			return PutKeyValue(primaryKey, value, inSync);
		}

		Object existingValue = mRows.get(primaryKey);
		
		if (existingValue == null)
		{
			mRows.put(primaryKey, new Object[] { secondaryKey, value }); 
		}
		else
		{
			if (existingValue instanceof Object[])
			{
				// With overwrite on, a matching secondary key with a different value replaces the
				// stored pair, and the entry stays an Object[].
				if (mOverwriteValues && ((Object[])existingValue)[0] != null && secondaryKey.equals(((Object[])existingValue)[0]) && !value.equals(((Object[])existingValue)[1]))
				{
					mRows.put(primaryKey, new Object[] { secondaryKey, value });
					mInSync = inSync; //sync flag is reset back to inSync when row is added/modified
					return true;
				}
				
				// Same secondary key with duplicates off is rejected; this also catches an equal
				// value under overwrite.
				if (mAllowDuplicateValuesForKeys == false && ((Object[])existingValue)[0] != null && secondaryKey.equals(((Object[])existingValue)[0]))
				{
					return false;
				}
				
				Hashtable newHashEntry = new Hashtable();

				// With duplicates on, both values go into one list: {x, 1} then (x, 2) gives {x:
				// [1, 2]}.
				if (mAllowDuplicateValuesForKeys && secondaryKey.equals(((Object[])existingValue)[0]))
				{
					ArrayList arlEntry = new ArrayList();
					arlEntry.add(((Object[])existingValue)[1]);
					arlEntry.add(value);
					newHashEntry.put(secondaryKey, arlEntry);
				}
				else
				{
					// A different secondary key gives a two-entry table: {x, 1} then (y, 2) gives
					// {x: 1, y: 2}.
					if (((Object[])existingValue)[0] != null)
						newHashEntry.put(((Object[])existingValue)[0], ((Object[])existingValue)[1]);
					newHashEntry.put(secondaryKey, value);
				}
				mRows.put(primaryKey, newHashEntry);
			}
			else if (existingValue instanceof Hashtable)
			{
				// An existing secondary key is rejected only when both duplicates and overwrite
				// are off; with overwrite on it reaches the plain put below, which replaces the
				// value.
				if (mAllowDuplicateValuesForKeys == false && ((Hashtable)existingValue).containsKey(secondaryKey) && !mOverwriteValues)
				{
					return false;
				}
				
				// With duplicates on, an existing list is appended to, and a single value is
				// replaced under overwrite or otherwise wrapped with the new one into a list.
				if (mAllowDuplicateValuesForKeys && ((Hashtable)existingValue).containsKey(secondaryKey))
				{
					// check if the value for secondary is an array list
					Object objValues = ((Hashtable)existingValue).get(secondaryKey);
					if (objValues instanceof ArrayList)
					{
						((ArrayList)objValues).add(value);
					}
					else
					{
						if (mOverwriteValues)
						{
							// override the value to the current one
							((Hashtable)existingValue).put(secondaryKey, value);
						}
						else
						{
							ArrayList arlValues = new ArrayList();
							arlValues.add(objValues);
							arlValues.add(value);
							((Hashtable)existingValue).put(secondaryKey, arlValues); 
						}
					}
				}
				else
				{
					((Hashtable)existingValue).put(secondaryKey, value);
				}
			}
		}
		mInSync = inSync; //sync flag is reset back to inSync when row is added/modified

		return true;
	}

	public boolean PutKeyValue(Object primaryKey, Object secondaryKey, Object value)
	{
		return PutKeyValue(primaryKey, secondaryKey, value, false);
	}
	
	/**
	 * With a secondary column this delegates, passing value as the secondary key and "" as the
	 * value.
	 */
	public boolean PutKeyValue(Object primaryKey, Object value, boolean inSync)
	{
		if (mSecondaryKeyColumnIndex > -1)
		{
			return PutKeyValue(primaryKey, value, "", inSync); //based on value column containing no associated value
		}
		else
		{
			Object existingValue = mRows.get(primaryKey);

			if (existingValue == null)
			{
				mRows.put(primaryKey, value);
			}
			else if (existingValue instanceof Collection)
			{
				// The contains check makes a repeated value return false and leaves the sync flag
				// alone when duplicates are off.
				if (mAllowDuplicateValuesForKeys == false && ((Collection)existingValue).contains(value))
				{
					return false;
				}

				((Collection)existingValue).add(value);
			}
			else
			{
				// Under overwrite a different value replaces the single stored one instead of
				// starting a collection.
				if (mOverwriteValues && !value.equals(existingValue))
				{
					mRows.put(primaryKey, value);
					mInSync = inSync; //sync flag is reset back to inSync when row is added/modified
					return true;
				}
				
				if (mAllowDuplicateValuesForKeys == false && value.equals(existingValue))
				{
					return false;
				}
				
				Collection coll;
				
				// ArrayList keeps repeats in insert order and HashSet drops them; e.g. "1" then
				// "2" with default flags gives a HashSet of both.
				if (mAllowDuplicateValuesForKeys)
				{
					coll = new ArrayList();
				}
				else
				{
					coll = new HashSet();
				}
				
				coll.add(existingValue);
				coll.add(value);
				
				mRows.put(primaryKey, coll); 
			}
			
			mInSync = inSync; //sync flag is reset back to inSync when row is added/modified

			return true;
		}
	}
	
	public boolean PutKeyValue(Object primaryKey, Object value)
	{
		return PutKeyValue(primaryKey, value, false);
	}
	
	public Object GetValue(Object primaryKey, Object secondaryKey)
	{
		if (primaryKey == null)
			return null;

		Object rowObj = mRows.get(primaryKey);
		
		if (rowObj == null)
			return null;
		
		// Here secondaryKey is ignored, and for a collection the iterator's first element is
		// returned, which for a HashSet has no defined order.
		if (mSecondaryKeyColumnIndex == -1)
		{
			if (rowObj instanceof Collection)
			{
				return ((Collection)rowObj).iterator().next();
			}
			else
			{
				return rowObj;
			}
		}
		
		// With a secondary column a null secondaryKey always yields null, so the one-argument
		// GetValue finds values only in the layout without secondary keys.
		if (secondaryKey != null)
		{
			if (rowObj instanceof Object[])
			{
				if (secondaryKey.equals(((Object[])rowObj)[0]))
				{
					return ((Object[])rowObj)[1];
				}
			}
			else if (rowObj instanceof Hashtable)
			{
				// For a key holding several values this returns the ArrayList itself.
				if (((Hashtable)rowObj).containsKey(secondaryKey))
					return ((Hashtable)rowObj).get(secondaryKey);
			}
		}
		return null;
	}
	
	public Object GetValue(Object primaryKey)
	{
		return GetValue(primaryKey, null);
	}
	
	/**
	 * Union of secondary keys over all rows; a PutKey placeholder adds null to the set.
	 */
	public Collection GetSecondaryKeys()
	{
		Iterator it = mRows.keySet().iterator();
		Collection coll = new HashSet();
		while (it.hasNext())
		{
			// A key gives null when there is no secondary key column; such rows add nothing.
			Collection rowKeys = GetSecondaryKeys(it.next());
			if (rowKeys != null)
				coll.addAll(rowKeys);
		}
		return coll;
	}
	
	public Collection GetSecondaryKeys(Object key)
	{
		Object rowObj = mRows.get(key);
		
		if (rowObj == null)
			return null;

		if (mSecondaryKeyColumnIndex > -1)
		{
			if (rowObj instanceof Object[])
			{
				Collection coll = new HashSet();
				coll.add(((Object[])rowObj)[0]);
				return coll;
			}
			else if (rowObj instanceof Hashtable)
			{
				// Returns the nested table's live key set, so removals through it alter the row; a
				// single pair is copied into a new HashSet instead.
				return ((Hashtable)rowObj).keySet();
			}
		}
		return null;
	}
	
	/**
	 * Returns a single pair's key itself rather than a set, so callers must check the returned
	 * type.
	 */
	public Object GetSecondaryKeysObject(Object key)
	{
		Object rowObj = mRows.get(key);
		
		if (rowObj == null)
			return null;

		if (mSecondaryKeyColumnIndex > -1)
		{
			if (rowObj instanceof Object[])
			{
				return ((Object[])rowObj)[0];
			}
			else if (rowObj instanceof Hashtable)
			{
				return ((Hashtable)rowObj).keySet();
			}
		}
		return null;
	}
	
	public Object GetSecondaryKey(Object key)
	{
		Object rowObj = mRows.get(key);
		
		if (rowObj == null)
			return null;

		if (mSecondaryKeyColumnIndex > -1)
		{
			if (rowObj instanceof Object[])
			{
				return ((Object[])rowObj)[0];
			}
			else if (rowObj instanceof Hashtable)
			{
				// Hashtable iteration order is not defined, so with several secondary keys any of
				// them may come back.
				Iterator it = ((Hashtable)rowObj).keySet().iterator();
				if (it.hasNext())
				{
					return it.next();
				}
			}
		}
		return null;
	}
	
	public Collection GetValues(Object primaryKey)
	{
		Object rowObj = mRows.get(primaryKey);
		
		if (rowObj == null)
			return null;
		
		if (mSecondaryKeyColumnIndex == -1)
		{
			if (rowObj instanceof Collection)
			{
				// The stored collection itself is returned, so changes to it alter the row; a
				// single value is wrapped in a new Vector.
				return (Collection)rowObj;
			}
			else
			{
				Vector vct = new Vector();
				vct.add(rowObj);
				return vct;
			}
		}
		
		// A placeholder from PutKey therefore gives [""].
		if (rowObj instanceof Object[])
		{
			Vector vct = new Vector();
			vct.add(((Object[])rowObj)[1]);
			return vct;
		}
		else if (rowObj instanceof Hashtable)
		{
			// Values of all secondary keys are flattened: {x: [1, 2], y: 3} gives 1, 2 and 3 in
			// table iteration order.
			Collection cll = ((Hashtable)rowObj).values();
			Iterator i = cll.iterator();
			Vector vct = new Vector();
			while (i.hasNext())
			{
				Object obj = i.next();
				if (obj instanceof Collection)
				{
					vct.addAll((Collection)obj);
				}
				else
				{
					vct.add(obj);
				}
			}
			return vct;
		}
		return null;
	}
	
	/**
	 * Same lookup as GetValues, but returns the raw entry without a secondary column and a single
	 * pair's value unwrapped, so the result may not be a collection.
	 */
	public Object GetValuesObject(Object primaryKey)
	{
		Object rowObj = mRows.get(primaryKey);
		
		if (rowObj == null)
			return null;
		
		if (mSecondaryKeyColumnIndex == -1)
		{
			return rowObj;
		}
		
		if (rowObj instanceof Object[])
		{
			return ((Object[])rowObj)[1];
		}
		else if (rowObj instanceof Hashtable)
		{
			Collection cll = ((Hashtable)rowObj).values();
			Iterator i = cll.iterator();
			Vector vct = new Vector();
			while (i.hasNext())
			{
				Object obj = i.next();
				if (obj instanceof Collection)
				{
					vct.addAll((Collection)obj);
				}
				else
				{
					vct.add(obj);
				}
			}
			return vct;
		}
		return null;
	}
	
	public Collection GetValues(Object primaryKey, Object secondaryKey)
	{
		if (mSecondaryKeyColumnIndex == -1)
		{
			return GetValues(primaryKey);
		}
		
		Object rowObj = mRows.get(primaryKey);
		
		if (rowObj == null)
			return null;
		
		// A missing primary key gives null, while a present key with no matching secondary key
		// gives an empty Vector.
		Vector vct = new Vector();
		
		if (rowObj instanceof Object[])
		{
			if (((Object[])rowObj)[0] != null && secondaryKey != null && ((Object[])rowObj)[0].equals(secondaryKey))
			{
				vct.add(((Object[])rowObj)[1]);
			}
			return vct;
		}
		else if (rowObj instanceof Hashtable)
		{
			Hashtable hsh = (Hashtable)rowObj;
			if (secondaryKey != null && hsh.containsKey(secondaryKey))
			{
				Object obj = hsh.get(secondaryKey);
				if (obj instanceof Collection)
				{
					vct.addAll((Collection)obj);
				}
				else
				{
					vct.add(obj);
				}
				
			}
			return vct;
		}
		return null;
	}
	
	@Override
	public void CleanupAll()
	{
		if (mRows != null)
	    {
			mRows.clear();
	    }
		else 
	    {
	      mRows = new Hashtable();
	    }
		
		// Clearing also marks the set out of sync, so a ReassignColumnIndexes that changes indexes
		// ends with the flag false.
		mInSync = false;
	}
	
	public Set GetKeys()
	{
		// A read-only view that still follows later puts and removals.
		return Collections.unmodifiableSet(mRows.keySet());
	}
	
	protected int GetSize()
	{
		return mRows == null ? 0 : mRows.size();
	}
	
	protected void RemovePrimaryKey(Object primaryKey)
	{
		RemovePrimaryKey(primaryKey, false);
	}
	
	protected void RemovePrimaryKey(Object primaryKey, boolean inSync)
	{
		mRows.remove(primaryKey);
		SetInSync(inSync);
	}
	
	protected int GetPrimaryKeyColumnIndex()
	{
		return mPrimaryKeyColumnIndex;
	}
	
	protected int GetSecondaryKeyColumnIndex()
	{
		return mSecondaryKeyColumnIndex;
	}
	
	protected int GetValueColumnIndex()
	{
		return mValueColumnIndex;
	}
	
	@Override
	public String toString()
	{
		return mRows.toString();
	}
	
	/**
	 * makes a shallow copy of the rows and the sync state of the resultset specified as rs into the current resultset.
	 * the column indexes of the current resultset are kept.
	 * 
	 * @param rs the source resultset that is shallow copied into the current rs
	 */
	@Override
	public void ShallowCopy(AbstractResultSet rs)
	{
		// A null source or one of another class leaves this result set unchanged.
		if (rs == null || !(rs instanceof HashtableResultSet))
		{
			return;
		}
		HashtableResultSet hrs = (HashtableResultSet)rs;

		// Nested entries are shared with hrs, and this object's duplicate and overwrite flags are
		// kept.
		mRows = new Hashtable(hrs.mRows);
		mInSync = hrs.mInSync;
	}
}
