package com.evdevel.resultset;

import com.evdevel.util.IntHashTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * 
 * Use this class for Hashtable Resultsets with integer keys and the posibility to use 
 * two keys ( one primary and one secondary )
 * 
 * When only a primary key is used, the API clients can use this as a "regular" Hashtable
 * storing only keys, without needing a value to be assigned to each primary key.
 * The API client can USE in/out sync as another level of indication when the content has changed 
 * but changes have not been propagated to somewhere else that keeps info about the change.
 * 
 * When both keys are used, each primary key maps either to a single SecondaryKeyAndValue
 * or to an IntHashTable from secondary keys to values.
 * 
 *  - If duplicate values are allowed, several values for the same primary/secondary key
 *    combination are kept in an ArrayList
 *  - If overwrite on the same pk,sk combination is allowed then the value is replaced
 * 
 */
public class IntPriSecKeyHashtableResultSet extends AbstractResultSet
{
	//Default SerialVersionUID
	public static final long serialVersionUID = 1111111;
	
	//Some default column positions when we have both keys and value
	
	public static final int kPrimaryKeyColumnPosition = 0;
	
	public static final int kSecondaryKeyColumnPosition = 1;
	
	public static final int kValueColumnPosition = 2;
		
	//-------------Members--------------
	
	//Total number of columns must be 3; either pk, sk, val or pk,_,val
	public static final int kColumnCount = 3;
	
	//The index/position of the primary key column
	private int mPrimaryKeyColumnIndex;
	
	//The index/position of the secondary key column
	private int mSecondaryKeyColumnIndex;
	
	//The index/position of the value column
	private int mValueColumnIndex;
	
	//Whether to break adding values for primary keys
	//when duplicate values are found
	//If yes , when a duplicate value is found then IT WILL NOT add it
	//It is only useful for when values are objects
	//This is a per object setting
	private static final boolean kDefaultAllowDuplicateValuesForKeys = false;
	
	private boolean mAllowDuplicateValuesForKeys;
	
	//Whether to overrite values for objects with the same secondary key
	private static final boolean kDefaultOverwriteValues = false;
	
	private boolean mOverwriteValues;
	
	
	//The underlying data structure that contains the data
	
	private IntHashTable mRows;	
	
	//This value represents the "default" value for an empty secondary key
	//when a primary key is simply put into this hashtable
	//The client must not rely on that value specified
	
	public static final int kSecondayKeyEmpty = -(Integer.MAX_VALUE);
	
	//--------------------------- Constructors ----------------------------------
	
	public IntPriSecKeyHashtableResultSet(int[] pColumnIdMap, 
											boolean pAllowDuplicateValuesForObjects,
											boolean pOverwriteObjectsForSameSecondaryKeys
											)
	{
		// A null column map leaves every index at -1, so the set acts as a plain primary-key store
		// with no secondary key; a non-null map must hold at least 3 entries.
		mPrimaryKeyColumnIndex = (pColumnIdMap==null) ? -1 : pColumnIdMap[kPrimaryKeyColumnPosition];
		
		mSecondaryKeyColumnIndex = (pColumnIdMap==null) ? -1 :pColumnIdMap[kSecondaryKeyColumnPosition];
		
		mValueColumnIndex = (pColumnIdMap==null) ? -1 : pColumnIdMap[kValueColumnPosition];
		
		mRows = new IntHashTable();
		
		mAllowDuplicateValuesForKeys = pAllowDuplicateValuesForObjects;
	
		mOverwriteValues = pOverwriteObjectsForSameSecondaryKeys;
	}
	
	
	public IntPriSecKeyHashtableResultSet(int[] pColumnIdMap)
	{
		// Duplicates are not allowed and existing values are not overwritten by default.
		this(pColumnIdMap,kDefaultAllowDuplicateValuesForKeys,kDefaultOverwriteValues);
	}

	public IntPriSecKeyHashtableResultSet()
	{
		this(null,kDefaultAllowDuplicateValuesForKeys,kDefaultOverwriteValues);
	}
	
	
	
	
	
	public IntPriSecKeyHashtableResultSet(IntPriSecKeyHashtableResultSet res)
	{
		mPrimaryKeyColumnIndex = res.mPrimaryKeyColumnIndex;
		
		mSecondaryKeyColumnIndex = res.mSecondaryKeyColumnIndex;
		
		mValueColumnIndex = res.mValueColumnIndex;
		
		// The rows table is copied, but the values inside it (lists, inner tables) are shared with
		// the source.
		mRows = (res.mRows == null) ? new IntHashTable() : new IntHashTable(res.mRows);
		
		mAllowDuplicateValuesForKeys  = res.mAllowDuplicateValuesForKeys;
		
		mOverwriteValues  = res.mOverwriteValues;		
		
		mInSync = res.mInSync;
	}
	
	//----------------------- public interface --------------------------
	
	public void SetOverwriteValuesEnabled(boolean pValue)
	{
		// Enabling overwrite turns duplicates off, and disabling it turns duplicates on, so call
		// this before any setting that should win.
		mOverwriteValues = pValue;
		
		//We only disable dupliacte colums if we are in doing overwrites
		//Otherwise we can have duplicate values
		mAllowDuplicateValuesForKeys = !pValue;
	}
	
	public void ReassignColumnIndexes(int[] pColumnIdMap)
	{
		// The set counts as in sync only when all three indexes match the new map; any change
		// clears every stored row.
		mInSync =
			(mPrimaryKeyColumnIndex  == pColumnIdMap[kPrimaryKeyColumnPosition])
			&&
			(mSecondaryKeyColumnIndex  == pColumnIdMap[kSecondaryKeyColumnPosition])
			&&
			(mValueColumnIndex == pColumnIdMap[kValueColumnPosition]);
				
		if( ! mInSync )
		{
			mPrimaryKeyColumnIndex  = pColumnIdMap[kPrimaryKeyColumnPosition];
			
			mSecondaryKeyColumnIndex  = pColumnIdMap[kSecondaryKeyColumnPosition];
			
			mValueColumnIndex = pColumnIdMap[kValueColumnPosition];
			
			//We have new settings, so force a full sync
			//By clearing the result set
			
			CleanupAll();
		}
	}
	
	
	
	
	
	// Superclass interface
	
	public void columns(String[] pColumns)
	{
		//Nothing to do
	}

	
	public void types(String[] pTypes)
	{
		//Nothing to do
	}

	
	
	
	//This function will return always false so we MUST set the insync == true
	//since we need to take into account the set IDs
	public boolean newrow(String[] pData)
	{
		// Each row read marks the set as in sync, even when AddNewRow returns false for a row with
		// missing fields.
		if( !mInSync )
			mInSync = true;
		
		return AddNewRow(pData);
	}

	//This is available for subclasses
	
	protected boolean AddNewRow(String[] pData)
	{
		//If there is no secondary key column index see what we have
		
		if(  mSecondaryKeyColumnIndex == -1 )
		{
			// With no secondary key column only pk and value are read; Integer.parseInt throws
			// NumberFormatException on a non-numeric key.
			if( ( pData[mPrimaryKeyColumnIndex] != null ) && (pData[mValueColumnIndex] !=null) )
			{
				PutKeyValue(Integer.parseInt(pData[mPrimaryKeyColumnIndex]), pData[mValueColumnIndex], true);
			}
			else
			{
				return false;
			}
		}
		else if( (pData[mPrimaryKeyColumnIndex] != null)
					&& (pData[mValueColumnIndex] !=null)
					&& (pData[mSecondaryKeyColumnIndex] !=null)
				)
		{
			PutKeyValue(
					Integer.parseInt(pData[mPrimaryKeyColumnIndex]),
					Integer.parseInt(pData[mSecondaryKeyColumnIndex]), 
					pData[mValueColumnIndex], true);
		}
		else
		{
			return false;
		}
		
		// The result is always false, whether or not the row was stored, so callers cannot use it
		// to count insertions.
		return false;
	}
	
	/*
	 * Put a primary key with no value - Use this if you don't care which pk/value pair we have
	*/
	
	public boolean PutKey(int pPrimaryKey)
	{
		return PutKey(pPrimaryKey,false);
	}
	
	
	/*
	 * Test to see if this result set has this primary key 
	*/
	
	public boolean ContainsPrimaryKey( int pPrimaryKey)
	{
		return mRows.containsKey(pPrimaryKey);
	}
	
	/**
	 * Put a primary key with no value - Use this if you don't care which pk/value pair we have
 	*/
	public boolean PutKey(int pPrimaryKey,boolean pSetInOutSync)
	{
		if( mRows.containsKey(pPrimaryKey) )
		{
			//We have a key already there ( with some object, there is no way to tell or to care)
			return false;
		}
		else
		{
			// A bare key is stored with the kSecondayKeyEmpty marker and an empty string value, so
			// GetValue with a real secondary key never matches it.
			PutKeyValue(pPrimaryKey, kSecondayKeyEmpty, "" ,  pSetInOutSync);
		}
		
		return true;
	}
	
	
	
	/**
	 * 
	 * Works when we have both a secondary and a primary key
	 * Put a value for a primary/secondary key combination. 
	 * If there is no value ( or unassigned ) for a primary Key,
	 *  it will create a new entry with this value and the secondary key.
	 * If there is already a value ( and key ) for a primary key then
	 *  if allowOverwrite is set it will either overwrite that or create another
	 *  secondary key for that pk. Otherwise it will  do nothing only return false
	 *  Obviously we need another hashtable as a value for this
	 *  
	 *  
	 * @param pPrimaryKey
	 * @param pSecondaryKey
	 * @param pValue  -  the value to be used for this primary/secondary key combo
	 * @param pSetInOutSync  -  the in/out sync value to set after the operation
	 * @return   false - if no value was allowed to be inserted 
	 *                      i.e. if the primary/secondary key combination was already there and overwrite was not allowed
	 *             
	 */
	public boolean PutKeyValue(int pPrimaryKey , int pSecondaryKey, Object pValue,boolean pSetInOutSync)
	{
		//If no secondary key then treat this as a simple Pk - Value mapping
		//The physical format of the table is Pk(.)Value
		
		if( mSecondaryKeyColumnIndex == -1 )
		{
			// With no secondary key column this becomes the pk-to-value form, and pSecondaryKey is
			// dropped.
			return PutKeyValue(pPrimaryKey , pValue , pSetInOutSync);
		}
		
	
		// A primary key maps to null, a single SecondaryKeyAndValue, or an IntHashTable from
		// secondary key to a value or an ArrayList of values.
		Object res = mRows.get(pPrimaryKey);
		
		//There is no element so just put it
		//Either we are to have a collection of values as a secondary Key/Value
		//pair or just a SecondaryKey-Value map
		
		if( res == null )
		{
			mRows.put(pPrimaryKey , 
					new SecondaryKeyAndValue(pSecondaryKey, pValue) );
		}		
		else //We have an object there; check for type and duplicates
		{
			// An overwrite only happens for a real secondary key that matches and a value that
			// differs; pValue must not be null here.
			if( res instanceof SecondaryKeyAndValue )
			{
				//The resultopbject is of the simple type
				
				SecondaryKeyAndValue existing = (SecondaryKeyAndValue) res;
				
				//We are to overwrite so just create a new object
								
				if(  
					(mOverwriteValues ) &&  
					(existing.GetSecondaryKey() != kSecondayKeyEmpty)  &&
					(pSecondaryKey == existing.GetSecondaryKey() ) &&
					(!pValue.equals(existing.GetValue()) )
					)
				{
					// On this path the sync flag is set and true returned at once; an equal value
					// falls through to the duplicate checks.
					mRows.put(pPrimaryKey,new SecondaryKeyAndValue(pSecondaryKey,pValue));
					mInSync = pSetInOutSync;
					
					return true;
				}
				
				// The same pk/sk pair with duplicates off is refused; a pair holding the empty
				// marker never counts as a duplicate.
				if( 
					
						!mAllowDuplicateValuesForKeys && //Duplicates not allowed && 
							//If the existing key is NOT the default secondary key then its a normal key pair
							//So we need to check for duplicates
						( 
							( existing.GetSecondaryKey() != kSecondayKeyEmpty )  &&						
							(pSecondaryKey == existing.GetSecondaryKey() ) 
						)
					
					)
				{
					//Same key exists and duplicates are not allowed, just return
					return false;
				}				
				
				IntHashTable newMap = new IntHashTable();
				
				// Reaching here with the same secondary key means duplicates are on, so both
				// values go into one list under that key; otherwise the pk is promoted to a table
				// holding both keys.
				if( mAllowDuplicateValuesForKeys && ( pSecondaryKey == existing.GetSecondaryKey() )  )
				{
					//We have the same secondary key; so we need a collection of values
					
					ArrayList allVals = new ArrayList();
					
					allVals.add(existing.GetValue());
					allVals.add(pValue);
					
					newMap.put(pSecondaryKey, allVals);
				}
				else
				{
					//Different secondary keys - Just add both to the new Map
					
					newMap.put(existing.GetSecondaryKey(), existing.GetValue());
					newMap.put(pSecondaryKey, pValue);
				}
				
															
				//Put it back
				
				mRows.put(pPrimaryKey,newMap);
				
			}
			else if ( res instanceof IntHashTable )
			{
				IntHashTable existing = (IntHashTable)res;
				
				// Without duplicates an existing secondary key is refused unless overwrite is on,
				// in which case the final put replaces the value.
				if( !mAllowDuplicateValuesForKeys && existing.containsKey(pSecondaryKey) )
				{
					//Can't create new key, values for key exist
					
					//If we have overwrite, just set it, otherwise return
					
					if( !mOverwriteValues )
						return false;
				}
				
				if( mAllowDuplicateValuesForKeys && existing.containsKey(pSecondaryKey) )
				{
					Object resExisting = existing.get(pSecondaryKey);
					
					if( resExisting instanceof ArrayList  )
					{
						((ArrayList)resExisting).add(pValue);
					}
					else
					{
						// With both flags on, a single value is replaced instead of being turned
						// into a list.
						if( mOverwriteValues )
						{
							existing.put(pSecondaryKey,pValue);
						}
						else
						{
							ArrayList allVals = new ArrayList();
							
							allVals.add(resExisting);
							allVals.add(pValue);
							
							existing.put(pSecondaryKey, allVals);
						}
					}
				}
				else
				{
					//Just set the value for the secondary key
					existing.put(pSecondaryKey, pValue);
				}
			}
		}
		// The sync flag is set only when something was stored; refused puts leave it unchanged.
		mInSync = pSetInOutSync;
		
		return true;
	}
	
	public boolean PutKeyValue(int pPrimaryKey , int pSecondaryKey, Object pValue)
	{
		return PutKeyValue(pPrimaryKey,pSecondaryKey,pValue,false);
	}
	
	/**
	 * 
	 * Works when we have either primary key with values or primary keys only
	 * For classes which have pk & values
	 * @param pPrimaryKey
	 * @param pValue  -  the value to be used for  the primary key
	 * @param pSetInOutSync  -  the in/out sync value to set after the operation
	 * @return   false - if no value was allowed to be inserted , i.e. 
	 *                      if the value was already there and duplicates were not allowed
	 *             
	 */
	
	public boolean PutKeyValue(int pPrimaryKey , Object pValue,boolean pSetInOutSync)
	{
		// When a secondary key column exists, a pk-only put is stored under kSecondayKeyEmpty.
		if( mSecondaryKeyColumnIndex  > -1 )
		{
			return  PutKeyValue(pPrimaryKey , kSecondayKeyEmpty, pValue,pSetInOutSync);
		}
		
		Object res = mRows.get(pPrimaryKey);
		
		if( res == null  )
		{
			//If there is nothing out there then just put the value
			mRows.put(pPrimaryKey,pValue);
		}
		else if( res instanceof ArrayList )
		{
			//If the result is an array list
			
			ArrayList existing = (ArrayList) res;
			
			// With duplicates off, a repeated value already in the list is refused, using equals.
			if( !mAllowDuplicateValuesForKeys && // Duplicates not allowed && 
					existing.contains(pValue)
				)
			{
				//Duplicate found, return without inserting
				return false;
			}
			
			existing.add(pValue);
		}
		else
		{
			//Here we have a direct value ; e.g. integer , string , ann object
			
			
			if( mOverwriteValues && !pValue.equals(res) )
			{
				mRows.put(pPrimaryKey,pValue);
				
				mInSync = pSetInOutSync;
				
				return true;
			}
			
			// An equal value is refused when duplicates are off; otherwise the existing value and
			// the new one become a two-element list.
			if( !mAllowDuplicateValuesForKeys && pValue.equals(res) )
			{	
				return false;
			}
			
			//Create a new array list
			
			ArrayList values = new ArrayList();
			
			values.add(res);
			
			values.add(pValue);
			
			mRows.put(pPrimaryKey, values);
		}
		
		mInSync = pSetInOutSync;
		
		return true;
	}
	
	public boolean PutKeyValue(int pPrimaryKey , Object pValue )
	{
		return PutKeyValue(pPrimaryKey,pValue,false);
	}
	
	
	/**
	 * Gives the most specific value that this result can provide ; 
	 * i.e. 
	 *  - if we DON'T have a secondary key, then pk must be valid
	 *  - if we have a secondary key and the pk 
	 *    - if it maps to the a secondary key then the value corresponding to this pk/sk combination
	 *      so pk - sk  1 to 1
	 *    - if it maps to an object with secondary keys then it tries to give the value to match pk->sk 
	 *    - if  the pk DOES NOT exist or the sk is NOT found
	 *       then NULL is returned
	 * 
	 * @param pPrimaryKey - the primary key whose value to return
	 * @param pSecondaryKey - the second key whose value to return
	 * @return 
	 *      - if we DON'T have a secondary key, then null if we don't find a value for this pk
	 * 		- if we have a secondary key and the pk 
	 *    		- if it maps to the a secondary key then the value corresponding to this pk/sk combination
	 *      		so pk - sk  1 to 1
	 *    		- if it maps to an object with secondary keys then it tries to give the value to match pk->sk 
	 *    		- if  the pk DOES NOT exist or the sk is NOT found
	 *       		then NULL is returned
		 *             
	 */

	public Object GetValue( int pPrimaryKey,  int pSecondaryKey	)
	{
		Object res = mRows.get(pPrimaryKey);
			
		if( res == null )
		{
			return null;
		}
		
		if( mSecondaryKeyColumnIndex == -1 )
		{
			if( res instanceof ArrayList )
			{
				// In pk-only mode a list of values yields only its first element.
				return ((ArrayList)res).get(0);
			}
			
			return res;
		}
		
		// With a secondary key column, a lookup by kSecondayKeyEmpty always returns null, even for
		// keys added through PutKey.
		if( pSecondaryKey == kSecondayKeyEmpty )
		{
			//No secondary key given, so there is no specific value
			
			return null;
		}
		
		if( res instanceof SecondaryKeyAndValue )
		{
			SecondaryKeyAndValue existing = (SecondaryKeyAndValue) res;
		
			if( existing.GetSecondaryKey() == pSecondaryKey )
			{
				return existing.GetValue();
			}
		}
		else if( res instanceof IntHashTable  )
		{
			IntHashTable existing = (IntHashTable)res;
			
			if( existing.containsKey(pSecondaryKey) )
			{
				// The result may be an ArrayList when duplicates were kept for that secondary key.
				return existing.get(pSecondaryKey);
			}
		}
		
		return null;
	}


	
	public Object GetValue(int pPrimaryKey)
	{
		return GetValue(pPrimaryKey,kSecondayKeyEmpty); 
	}
	
	
	
	/**
	 * 
	 * @return Returns the secondary keys of all primary keys
	 */
	public Collection GetSecondaryKeysInteger()
	{
		HashSet<Integer> res = new HashSet<Integer>();
		
		// Without a secondary key column the inner call gives null, which adds nothing.
		for( Integer curPrimaryKey : (Set<Integer>) mRows.keySetInteger() )
		{

			Collection<Integer> curCol = GetSecondaryKeysInteger(curPrimaryKey);
						
			if( curCol != null )
				res.addAll(curCol);
		}
		
		return res;
	}
	
	/**
	 * Returns all the secondary keys of the given primary key
	 * @param pPrimaryKey
	 * @return null if there is no such primary key or no secondary key column
	 */
	
	public Collection GetSecondaryKeysInteger(int pPrimaryKey)
	{
		Object res = mRows.get(pPrimaryKey);
		
		if( res == null )
			return null;
		
		if( mSecondaryKeyColumnIndex > -1 )
		{
			if( res instanceof SecondaryKeyAndValue )
			{
				HashSet<Integer> hs = new HashSet<Integer>();
				
				hs.add(((SecondaryKeyAndValue)res).GetSecondaryKey());
				
				return hs;
			}
			else if( res instanceof IntHashTable  )
			{
				IntHashTable collection = (IntHashTable)res;
				
				// The inner table's key set is returned directly rather than copied.
				return collection.keySetInteger();								
			}
		}
	
		return null;
		
	}
	
		
	
	/**
	 * 
	 * @param pPrimaryKey
	 * @return The first secondary key of the object if any
	 * 
	 * @see kSecondayKeyEmpty
	 */
	
	public int GetSecondaryKey(int pPrimaryKey)
	{
		Object res = mRows.get(pPrimaryKey);
		
		if( res == null )
			return kSecondayKeyEmpty;
		
		if( mSecondaryKeyColumnIndex > -1 )
		{
			if( res instanceof SecondaryKeyAndValue )
			{
				return ((SecondaryKeyAndValue)res).GetSecondaryKey();				
			}
			else if( res instanceof IntHashTable  )
			{
				IntHashTable collection = (IntHashTable)res;

				// The first key in the table's iteration order is returned, which is not
				// necessarily the first one added.
				Iterator<Integer> iter = collection.keySetInteger().iterator();
				
				while( iter.hasNext() )
				{
					return iter.next();
				}
				
			}
		}

		return kSecondayKeyEmpty;
	}
	
	
	
	
	public Collection GetValues(int pPrimaryKey)
	{
		Object res = mRows.get(pPrimaryKey);
		
		if( res == null )
		{
			return null;
		}
		
		if( mSecondaryKeyColumnIndex == -1 )
		{		
			if( res instanceof ArrayList )
			{
				// The stored list itself is returned, so changes to it change the set.
				return (ArrayList) res;
			}
		
			Vector resVect = new Vector();
			
			//Otherwise its a simple value so stick it to the vector
			
			resVect.add(res);
			
			return resVect;
		}
		
		if( res instanceof SecondaryKeyAndValue )
		{
			Vector resVect = new Vector();
			
			//A single value so stick it to the vector
			
			resVect.add(((SecondaryKeyAndValue)res).GetValue());
			
			return resVect;
		}
		else if( res instanceof IntHashTable  )
		{
			//Take all values, flatten them  and put them into the vector
			
			IntHashTable collection = (IntHashTable)res;
			
			// Lists stored under a secondary key are flattened so the result holds single values
			// only.
			Collection collenctionVals = collection.values();
			
			Vector returnVector = new Vector();
			
			for(Object obj:collenctionVals)
			{
				if( obj instanceof ArrayList ) 
				{
					returnVector.addAll((ArrayList)obj);
				}
				else
				{
					returnVector.add(obj);
				}				
			}
			
			return returnVector;
		}
		
		return null;
	}
	
	/**
	 * Returs an object representing all the values for the given key
	 * 
	 * @param pPrimaryKey
	 * @return
	 * 
	 * If there are more than one values then it returns a Collection of that
	 * Else it returns the value
	 */
	
	public Object GetValuesObject(int pPrimaryKey)
	{
		Object res = mRows.get(pPrimaryKey);
		
		if( res == null )
		{
			return null;
		}
		
		if( mSecondaryKeyColumnIndex == -1 )
		{		
			// In pk-only mode the raw stored object is returned, which is either a single value or
			// the internal ArrayList.
			return res;			
		}
		
		if( res instanceof SecondaryKeyAndValue )
		{
			return   ((SecondaryKeyAndValue)res).GetValue() ;
		}
		else if( res instanceof IntHashTable  )
		{
			//Take all values, flatten them  and put them into the vector
			
			IntHashTable collection = (IntHashTable)res;
			
			Collection collenctionVals = collection.values();
			
			Vector returnVector = new Vector();
			
			for(Object obj:collenctionVals)
			{
				if( obj instanceof ArrayList )
				{
					returnVector.addAll((ArrayList)obj);
				}
				else
				{
					returnVector.add(obj);
				}				
			}
			
			return returnVector;
		}
		
		return null;
	}
	
	/**
	 * 
	 * @param pPrimaryKey  - The primary key
	 * @param pSecondaryKey   - The secondary key
	 * @return  null if there is no value for this primary key , the values for the key pair otherwise 
	 * Secondary Key has the same behaviour of the other get functions
	 */
	
	public Collection GetValues(int pPrimaryKey, int pSecondaryKey)
	{
		if( mSecondaryKeyColumnIndex == -1 )
		{		
			return GetValues(pPrimaryKey);			
		}
		
		//We have a secondary key; check for it
		
		Object res = mRows.get(pPrimaryKey);

			
		if( res == null )
		{
			return null;
		}
		else
		{
			Vector returnVal = new Vector();
			
			//Start with secondary Key
			
			if( res instanceof SecondaryKeyAndValue )
			{
				SecondaryKeyAndValue existing = (SecondaryKeyAndValue)res;
				
				// The empty marker never matches on either side, so a bare key gives an empty
				// collection and not null.
				if(				 
						(existing.GetSecondaryKey()!=kSecondayKeyEmpty)
						&&
						(pSecondaryKey != kSecondayKeyEmpty)
						&&
						(existing.GetSecondaryKey()==pSecondaryKey)
					)
				{
					returnVal.add(existing.GetValue());
				}
				
				//Return whatever we have - if nothing has been found then the collection will be empty
				
				return returnVal;
			}
			else if( res instanceof IntHashTable  )
			{
				IntHashTable existing = (IntHashTable)res;
		
				if( (pSecondaryKey != kSecondayKeyEmpty) && ( existing.containsKey(pSecondaryKey) ) )
				{
					Object resExisting = existing.get(pSecondaryKey);
					
					if( resExisting instanceof ArrayList  )
					{
						returnVal.addAll((ArrayList)resExisting);
					}
					else
					{
						returnVal.add(resExisting);
					}
				}
			}
			else
			{
				//Unknown kind of stored object
				
				return null;
			}
			
			return returnVal;
		}
	}


	@Override
	public void CleanupAll()
	{
		if( mRows != null )
		{
			mRows.clear();
		}
		else
		{
			mRows = new IntHashTable();
		}

		//It is probably not correct to set to true since planning to reinit
		
		mInSync = false;
	}


	public Set GetKeys()
	{
		return mRows.keySetInteger();
	}


	protected int GetSize()
	{
		return (mRows == null) ? 0 : mRows.size();
	}


	protected void RemovePrimaryKey(int pPrimaryKey)
	{
		RemovePrimaryKey(pPrimaryKey,false);
		
	}
	
	
	protected void RemovePrimaryKey(int pPrimaryKey, boolean pSetInOutSync)
	{
		// The sync flag is set even when the key was absent.
		mRows.remove(pPrimaryKey);
		
		SetInSync(pSetInOutSync);
		
	}



	protected int GetPrimaryKeyColumnIndex()
	{
		return mPrimaryKeyColumnIndex;
	}

	//Whether this result store secondary keys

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
	
	// Class that holds a secondary key
	// And its associated value
	
	static class SecondaryKeyAndValue implements Serializable
	{
		//Default SerialVersionUID
		public static final long serialVersionUID = 1111111;
		
		private int 	mSecondaryKey;
		private Object 	mValue;
		
		public SecondaryKeyAndValue(int pSecondarykey, Object pValue)
		{
			mSecondaryKey = pSecondarykey;
			
			mValue = pValue;
		}
		
		public int GetSecondaryKey()
		{
			return mSecondaryKey;
		}
		
		public Object GetValue()
		{
			return mValue;
		}
	}

	@Override
	public void ShallowCopy(AbstractResultSet pSourceResultSet) {
		if(pSourceResultSet!=null && pSourceResultSet instanceof IntPriSecKeyHashtableResultSet)
		{
			IntPriSecKeyHashtableResultSet source=(IntPriSecKeyHashtableResultSet)pSourceResultSet;
			// Only the rows table and sync flag are copied; column indexes and the duplicate and
			// overwrite flags stay as they were.
			mRows = new IntHashTable(source.mRows);
			mInSync = source.mInSync;
		}
	}
}
