/*
 * Maps each int key to an IntHashSet of int values, filled through PutKeyValue directly or from
 * string rows whose key and value columns are parsed as ints. Readers return the stored set, test
 * one value, or copy the set into an ArrayList of Integer.
 */
package com.evdevel.resultset;

import com.evdevel.util.IntHashSet;
import com.evdevel.util.IntHashTable;

import java.util.ArrayList;

public class IntHashSetResultSet extends AbstractResultSet 
{
	private IntHashTable mHash;
	private int mKeyIndex;
	private int mValueIndex;
	
	public static final long serialVersionUID = 1111111;
	
	public IntHashSetResultSet(int keyIndex, int valueIndex)
	{
		mKeyIndex = keyIndex;
		mValueIndex = valueIndex;
		mHash = new IntHashTable();
	}
	
	@Override
	public void CleanupAll()
	{
		if (mHash != null)
	    {
			mHash.clear();
	    }
		else 
	    {
	      mHash = new IntHashTable();
	    }
	}
	
	@Override
	public void ShallowCopy(AbstractResultSet rs)
	{
		if (rs != null && rs instanceof IntHashSetResultSet)
		{
			IntHashSetResultSet irs = (IntHashSetResultSet)rs;
			
			mHash = new IntHashTable(irs.mHash);
			mInSync = irs.mInSync;
		}
	}

	public void columns(String[] names)
	{
		
	}

	public boolean newrow(String[] values)
	{
		// A field that is not a decimal int makes Integer.parseInt throw NumberFormatException
		// before anything is stored.
		PutKeyValue(Integer.parseInt(values[mKeyIndex]), Integer.parseInt(values[mValueIndex]));
		mInSync = true;
		return false;
	}
	
	public IntHashSet GetValues(int key)
	{
		// Returns the stored set itself, or null for an unknown key.
		return (IntHashSet)mHash.get(key);
	}
	
	public boolean ContainsValue(int key, int value)
	{
		IntHashSet hashSet = GetValues(key);
		if (hashSet == null)
		{
			return false;
		}
		return hashSet.contains(value);
	}
	
	public ArrayList GetValuesAsIntegerArrayList(int key)
	{
		IntHashSet hashSet = GetValues(key);
		if (hashSet == null)
		{
			// An unknown key gives an empty list rather than null.
			return new ArrayList();
		}

		ArrayList arlEntry = new ArrayList();
		int[] arrKeys = hashSet.getKeys();
		for (int nI : arrKeys)
		{
			arlEntry.add(nI);
		}
		return arlEntry;
	}
	
	public void types(String[] types)
	{
		
	}
	
	public boolean PutKeyValue(int key, int value)
	{
		return PutKeyValue(key, value, true);
	}
	
	public boolean PutKeyValue(int key, int value, boolean inSync)
	{
		IntHashSet set = GetValues(key);

		if (set != null)
		{
			mInSync = inSync;
			return set.add(value);
		}

		set = new IntHashSet();
		boolean b = set.add(value);
		mHash.put(key, set);

		mInSync = inSync;

		return b;
	}
	
	public int[] GetKeys()
	{
		return mHash.keySetInt();
	}
}
