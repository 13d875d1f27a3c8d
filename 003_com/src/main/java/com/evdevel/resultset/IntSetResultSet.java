package com.evdevel.resultset;

import com.evdevel.ui.util.GrowableBitSet;
import com.evdevel.util.IntHashTable;

/**
 * 
 * Maps integer keys to sets of integer values
 * 
 */
public class IntSetResultSet extends AbstractResultSet
{	
	// Hashtable from object id ( int ) to the set of its values
	private IntHashTable 	mHash;
	
	private int 		mKeyIndex;
	
	private int		 	mValueIndex;
	
	// ------- Constructor
	
	public IntSetResultSet(int pKeyIndex,int pValIndex)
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
		if(pSourceResultSet!=null && pSourceResultSet instanceof IntSetResultSet)
		{
			IntSetResultSet source=(IntSetResultSet)pSourceResultSet;
			mHash = new IntHashTable(source.mHash);
			mInSync = source.mInSync;
		}		
	}

	@Override
	public void columns(String[] columns) {
	}

	@Override
	public boolean newrow(String[] pData) {
		PutKeyValue(Integer.parseInt(pData[mKeyIndex]), Integer.parseInt(pData[mValueIndex]));
		
		mInSync = true;
		
		return false;
	}

	public GrowableBitSet GetValues(int pPrimaryKey)
	{
		return (GrowableBitSet) mHash.get(pPrimaryKey);
	}
	
	public boolean ContainsValue(int pPrimaryKey,int pValueKey)
	{
		GrowableBitSet values =  GetValues(pPrimaryKey);
		
		if( values == null )
			return false;
		
		return values.contains(pValueKey);
	}
	
	
	
	@Override
	public void types(String[] types) 
	{
	}

	/**
	 * Put a value for a primary key
	 * @param pPrimaryKey
	 * @param pValueKey
	 * @return the result of setting the value in the key's set
	 */
	
	public boolean PutKeyValue(int pPrimaryKey,int pValueKey)
	{
		return PutKeyValue(pPrimaryKey,pValueKey,true);
	}
	
	/**
	 * Put a value for a primary key
	 * @param pPrimaryKey
	 * @param pValueKey
	 * @param pSetInOutSync - the in/out sync value to set
	 * @return the result of setting the value in the key's set
	 */
	public boolean PutKeyValue(int pPrimaryKey,int pValueKey,boolean pSetInOutSync)
	{
		GrowableBitSet array = GetValues(pPrimaryKey);
		
		if( array != null   )
		{
			mInSync = pSetInOutSync;
			
			// An existing set is updated in place and the sync flag is set before the result is
			// returned.
			return array.testAndSet(pValueKey);
		}
		else
		{
			GrowableBitSet newSet = new GrowableBitSet();
			
			// The set is built before it is put into the table, so the table never holds an empty
			// set for this key.
			boolean didSet = newSet.testAndSet(pValueKey);
			
			//Add the key-value pair after creating the bit set 
			mHash.put(pPrimaryKey, newSet);
			
			mInSync = pSetInOutSync;
			
			return didSet;
		}
		
	
	}
	
	public int[] GetKeys()
	{
		return mHash.keySetInt();
	}

		

}
