package com.evdevel.resultset;

import com.evdevel.util.IntHashTable;

import java.util.ArrayList;

/**
 * 
 * Use this class for result sets that store arrays of int-int pairs ( integer objects ONLY )
 * 
 */
public class IntResultSet extends AbstractResultSet
{
	// Hashtable from object id ( int ) to int array of values
	private IntHashTable mHash;
	private int 		 mKeyIndex;
	private int		 	 mValueIndex;
	
	
	
	public IntResultSet(int pKeyIndex,int pValIndex)
	{
		super();
		
		mKeyIndex =pKeyIndex;
		mValueIndex = pValIndex;
		mHash = new IntHashTable();
	}

	@Override
	public void CleanupAll() {
		if( mHash!=null )
		{
			mHash.clear();
		}
		else
		{
			mHash = new IntHashTable();
		}
		
	}

	@Override
	public void ShallowCopy(AbstractResultSet pSourceResultSet) {
		if(pSourceResultSet!=null && pSourceResultSet instanceof IntResultSet)
		{
			IntResultSet source=(IntResultSet)pSourceResultSet;
			mHash = new IntHashTable(source.mHash);
			mInSync = source.mInSync;
		}		
	}

	@Override
	public void columns(String[] columns) {
	}

	@Override
	public boolean newrow(String[] pData) {
		// The value is parsed as an int, so a non-numeric field throws NumberFormatException.
		PutKeyValue(Integer.parseInt(pData[mKeyIndex]), Integer.parseInt(pData[mValueIndex]));
		
		mInSync = true;
		
		// The result is always false; the set is marked in sync after every row.
		return false;
	}

	public int[] GetValues(int pPrimaryKey)
	{
		return (int[]) mHash.get(pPrimaryKey);
	}
	
	public boolean ContainsValue(int pPrimaryKey,int pValueKey)
	{
		int[] values =  GetValues(pPrimaryKey);
		
		if( values == null )
			return false;
		
		for(int val : values)
		{
			if( pValueKey == val)
				return true;
		}
		
		return false;
	}
	
	public ArrayList GetValuesAsIntegerArrayList(int pPrimaryKey)
	{
		int[] values =  GetValues(pPrimaryKey);
		
		// A missing key gives an empty list, never null.
		if( values == null )
			return new ArrayList();
		
		java.util.ArrayList found = new java.util.ArrayList();
		
		for(int i=0;i<values.length;i++)
		{
			found.add(values[i]);
		}
		
		return found;
	}
	
	
	@Override
	public void types(String[] types) {
	}

	/**
	 * Put a value for a primary key
	 * @param pPrimaryKey
	 * @param pValueKey
	 * @return true if this key/value pair was NOT already in the set and hence added, otherwise false
	 */
	
	public boolean PutKeyValue(int pPrimaryKey,int pValueKey)
	{
		return PutKeyValue(pPrimaryKey,pValueKey,true);
	}
	
	
	
	// Returns the array with the value appended, or the same array if the value is already present
	private int[] Increment(int[] pArray, int pValueKey)
	{
		//First check for an existing value
		for( int i=0 ; i<pArray.length; i++ )
		{
			if( pArray[i] == pValueKey)
			{
				// The same array is returned when the value exists, so the caller can detect "not
				// added" by the unchanged length.
				return pArray;
			}
		}
		
		// Each add copies the whole array, so filling a key with n values costs on the order of n
		// squared copies.
		int[] newArray = new int[pArray.length+1];
		
		for( int i=0 ; i<pArray.length; i++ )
		{
			newArray[i] = pArray[i];
		}
		
		newArray[pArray.length] = pValueKey;
		
		return newArray;
	}
	
	
	
	/**
	 * Put a value for a primary key
	 * @param pPrimaryKey
	 * @param pValueKey
	 * @param pSetInOutSync - the in/out sync value to set
	 * @return true if this key/value pair was NOT already in the set and hence added, otherwise false
	 */
	public boolean PutKeyValue(int pPrimaryKey,int pValueKey,boolean pSetInOutSync)
	{
		int[] array = GetValues(pPrimaryKey);
		
		int[] newIntValues = null;
		
		if( array != null   )
		{
			//Check for existence and add if not present
			//Also increase array if needed
			mHash.put(pPrimaryKey, newIntValues=Increment(array,pValueKey));
		}
		else
		{
			mHash.put(pPrimaryKey, new int[]{pValueKey});
		}
		
		mInSync = pSetInOutSync;
		
		// newIntValues is only read when array is not null, so it has always been assigned by
		// then; e.g. length 3 becoming 4 gives true.
		return array == null || array.length != newIntValues.length;
	}
	
	public int[] GetKeys()
	{
		return mHash.keySetInt();
	}
}
