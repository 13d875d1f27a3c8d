/*
 * Stores rows, read as arrays of strings, in an int-keyed table, grouping each primary key's
 * values and optionally filing them under secondary keys. Rows arrive through newrow, which hands
 * them to AddNewRow. AddNewRow reads the column positions set at construction or by
 * ReassignColumnIndexes and calls the PutKeyValue overloads, which other callers can also use
 * directly. Whether the secondary key column index is -1 decides which stored shapes a row may
 * take, either a single value or list, or a pair or table. Two flags decide whether a repeated key
 * keeps both values, replaces the old one or is refused.
 */
package com.evdevel.resultset;

import com.evdevel.util.IntHashTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class IntPriKeyHashtableResultSet extends AbstractResultSet
{
	public static final long serialVersionUID = 1111111;
	/**
	 * Positions inside the int array passed to the constructor and to ReassignColumnIndexes.
	 */
	public static final int	kPrimaryKeyColumnPosition	= 0, kSecondaryKeyColumnPosition = 1, kValueColumnPosition = 2,
			kColumnCount = 3;

	/**
	 * Positions in each incoming fields array, where -1 means the column is not read. A secondary
	 * index of -1 selects the single-value layout, and indexes of 0 or more select the pair/table
	 * layout.
	 */
	private int				mPrimaryKeyColumnIndex, mSecondaryKeyColumnIndex, mValueColumnIndex;

	/**
	 * The defaults used by the one-argument and no-argument constructors, so repeated keys or
	 * values are refused rather than collected or replaced.
	 */
	private static final boolean kDefaultAllowDuplicateValuesForKeys = false;
	/**
	 * When true, a repeated secondary key, or a repeated value when there is no secondary key,
	 * gathers its values into an ArrayList instead of being refused.
	 */
	private boolean mAllowDuplicateValuesForKeys;

	private static final boolean kDefaultOverwriteValues = false;
	/**
	 * When true, a new value replaces a different single stored value instead of being added next
	 * to it.
	 */
	private boolean mOverwriteValues;
	/**
	 * Maps each primary key to its stored value(s). Without a secondary key a row holds a single
	 * value or an ArrayList of values; with a secondary key it holds a {secondaryKey, value} pair
	 * or a Hashtable of secondary keys to values.
	 */
	private IntHashTable			mRows;

	/**
	 * Constructor
	 * 
	 * @param keysColumnIndexes
	 *            - the position of the keys' columns
	 */
	public IntPriKeyHashtableResultSet(int[] keysColumnIndexes, boolean allowDuplicateValuesForKeys, boolean overwrite)
	{
		/*
		 * The column indexes represent indexes in the rows that are read - therefore they can have
		 * 0 or positive values. An assigned value of -1 signifies that the column represented should
		 * be skipped. In the keysColumnIndexes array, the first number represents the index of the
		 * column containing the primary key, the second the index of the column containing the
		 * secondary key and the third the index of the column containing the value.
		 */
		mPrimaryKeyColumnIndex = keysColumnIndexes == null ? -1 : keysColumnIndexes[0];
		// A non-null array must hold at least three entries, and a null array leaves all three
		// indexes at -1.
		mSecondaryKeyColumnIndex = keysColumnIndexes == null ? -1 : keysColumnIndexes[1];
		mValueColumnIndex = keysColumnIndexes == null ? -1 : keysColumnIndexes[2];

		mRows = new IntHashTable();

		this.mAllowDuplicateValuesForKeys = allowDuplicateValuesForKeys;
		this.mOverwriteValues = overwrite;
	}

	/**
	 * Constructor using the default duplicate and overwrite settings.
	 * 
	 * @param keysColumnIndexes
	 *            - the position of the keys' columns
	 */
	public IntPriKeyHashtableResultSet(int[] keysColumnIndexes)
	{
		this(keysColumnIndexes, kDefaultAllowDuplicateValuesForKeys, kDefaultOverwriteValues);
	}

	/**
	 * Default constructor. Initializes the ResultSet with no column indexes assigned (all the
	 * columns are skipped)
	 */
	public IntPriKeyHashtableResultSet()
	{
		this(null, kDefaultAllowDuplicateValuesForKeys, kDefaultOverwriteValues);
	}

	/**
	 * Shallow Copy Constructor
	 * 
	 * @param resultSet
	 *            source ResultSet that will be used to initialize the new one.
	 */
	public IntPriKeyHashtableResultSet(IntPriKeyHashtableResultSet resultSet)
	{
		this.mPrimaryKeyColumnIndex = resultSet.mPrimaryKeyColumnIndex;
		this.mSecondaryKeyColumnIndex = resultSet.mSecondaryKeyColumnIndex;
		this.mValueColumnIndex = resultSet.mValueColumnIndex;

		// A null source table yields an empty table instead of failing.
		this.mRows = (resultSet.mRows == null ? new IntHashTable() : new IntHashTable(resultSet.mRows));

		this.mAllowDuplicateValuesForKeys = resultSet.mAllowDuplicateValuesForKeys;

		this.mOverwriteValues = resultSet.mOverwriteValues;

		this.mInSync = resultSet.mInSync;
	}

	/**
	 * Makes the two flags exclusive. Passing false turns duplicates on, so a repeated key then
	 * gathers its values into a list.
	 */
	public void SetOverwriteValuesEnabled(boolean enabled)
	{
		this.mOverwriteValues = enabled;
		this.mAllowDuplicateValuesForKeys = !enabled;
	}

	public void ReassignColumnIndexes(int[] keysColumnIndexes)
	{
		// mInSync ends true only when the new indexes equal the current ones. Any change wipes the
		// rows, since they were keyed by the old columns, and CleanupAll then leaves mInSync
		// false. The array needs at least three entries.
		mInSync = (mPrimaryKeyColumnIndex == keysColumnIndexes[kPrimaryKeyColumnPosition])
				&& (mSecondaryKeyColumnIndex == keysColumnIndexes[kSecondaryKeyColumnPosition])
				&& (mValueColumnIndex == keysColumnIndexes[kValueColumnPosition]);

		if (!mInSync)
		{
			mPrimaryKeyColumnIndex = keysColumnIndexes[kPrimaryKeyColumnPosition];
			mSecondaryKeyColumnIndex = keysColumnIndexes[kSecondaryKeyColumnPosition];
			mValueColumnIndex = keysColumnIndexes[kValueColumnPosition];

			CleanupAll();
		}
	}

	public void columns(String columns[])
	{}

	public void types(String types[])
	{}

	/**
	 * Handles one incoming row and marks the set in sync before storing it. columns and types
	 * ignore their input.
	 */
	public boolean newrow(String fields[])
	{
		if (!mInSync)
			mInSync = true;

		return AddNewRow(fields);
	}

	protected boolean AddNewRow(String fields[])
	{
		// With indexes {0,-1,2} the row {"7","x","a"} stores "a" under key 7, and with {0,1,2} it
		// stores "a" under secondary key "x" of key 7. A null in any used column skips the row,
		// and Integer.parseInt throws NumberFormatException if the key text is not a decimal int.
		if (mSecondaryKeyColumnIndex == -1)
		{
			if (fields[mPrimaryKeyColumnIndex] == null || fields[mValueColumnIndex] == null)
			{
				return false;
			}

			PutKeyValue(Integer.parseInt(fields[mPrimaryKeyColumnIndex]), fields[mValueColumnIndex], true);
		} else
		{
			if (fields[mPrimaryKeyColumnIndex] == null || fields[mValueColumnIndex] == null
					|| fields[mSecondaryKeyColumnIndex] == null)
			{
				return false;
			}

			PutKeyValue(Integer.parseInt(fields[mPrimaryKeyColumnIndex]), fields[mSecondaryKeyColumnIndex],
					fields[mValueColumnIndex], true);
		}

		return false;
	}
	
	public boolean PutKey(int primaryKey)
	{
		return PutKey(primaryKey, false);
	}
	
	public boolean ContainsPrimaryKey(int primaryKey)
	{
		return mRows.containsKey(primaryKey); 
	}
	
	/**
	 * Adds a placeholder only for a key not yet present: an empty-string value, or a {null, ""}
	 * pair in the secondary layout. If the key exists, nothing changes and the method returns
	 * false. A later put with a real secondary key drops that placeholder, because only pairs with
	 * a non-null key are carried into the table.
	 */
	public boolean PutKey(int primaryKey, boolean inSync)
	{
		//use this method when you are sure there is only one secondary key per primary key
		if(mRows.containsKey(primaryKey))
			return false;
		
		PutKeyValue(primaryKey, null, "", inSync);		
		
		return true;
	}

	public boolean PutKeyValue(int primaryKey, Object secondaryKey, Object value, boolean inSync)
	{
		if (mSecondaryKeyColumnIndex == -1)
			return PutKeyValue(primaryKey, value, inSync);
		else
		{
			Object valuesObj = mRows.get(primaryKey);

			if (valuesObj == null)
			{
				Object[] kvPair = new Object[2];
				kvPair[0] = secondaryKey;
				kvPair[1] = value;

				// The first value for a primary key is kept as a {secondaryKey, value} pair.
				mRows.put(primaryKey, kvPair);
			} else if (valuesObj instanceof Object[])
			{
				// Overwrite applies only when the pair has the same secondary key and a different
				// value, so {k,"b"} replaces {k,"a"}. The same key with the same value falls
				// through to the duplicate check below.
				if (mOverwriteValues && ((Object[]) valuesObj)[0] != null
						&& secondaryKey.equals(((Object[]) valuesObj)[0])
						&& !value.equals(((Object[]) valuesObj)[1]))
				{
					mRows.put(primaryKey, new Object[] { secondaryKey, value });
					mInSync = inSync;
					return true;
				}

				// Without duplicates, a repeated secondary key is refused here even if its value
				// differs, unless the overwrite branch above already replaced it.
				if (mAllowDuplicateValuesForKeys == false && ((Object[]) valuesObj)[0] != null 
						&& secondaryKey.equals(((Object[]) valuesObj)[0]))
				{
					return false;
				}

				// Every other case turns the pair into a Hashtable. With duplicates allowed,
				// {k,"a"} plus {k,"b"} gives {k=[a,b]}. A new key j gives {k=a, j=b}.
				Hashtable kvPair = new Hashtable();

				if (mAllowDuplicateValuesForKeys && secondaryKey.equals(((Object[]) valuesObj)[0]))
				{
					ArrayList al = new ArrayList();
					al.add(((Object[]) valuesObj)[1]);
					al.add(value);

					kvPair.put(secondaryKey, al);
				} else
				{
					// A null-keyed placeholder pair from PutKey is not copied into the table.
					if (((Object[]) valuesObj)[0] != null)
						kvPair.put(((Object[]) valuesObj)[0], ((Object[]) valuesObj)[1]);
					kvPair.put(secondaryKey, value);
				}

				mRows.put(primaryKey, kvPair);
			} else if (valuesObj instanceof Hashtable)
			{				
				// The put is refused only when neither flag is set. With overwrite alone, it falls
				// through to the plain put below and replaces the value.
				if (mAllowDuplicateValuesForKeys == false && ((Hashtable) valuesObj).containsKey(secondaryKey)
						&& mOverwriteValues == false)
				{
					return false;
				}

				// With duplicates allowed, an existing list always grows, even when overwrite is
				// on. A single value is replaced if overwrite is on; otherwise it is wrapped
				// together with the new value in a list.
				if (mAllowDuplicateValuesForKeys && ((Hashtable) valuesObj).containsKey(secondaryKey))
				{
					Object value1 = ((Hashtable) valuesObj).get(secondaryKey);

					if (value1 instanceof ArrayList)
					{
						((ArrayList) value1).add(value);
					} else
					{
						if (mOverwriteValues)
						{
							((Hashtable) valuesObj).put(secondaryKey, value);
						} else
						{
							ArrayList al = new ArrayList();
							al.add(value1);
							al.add(value);

							((Hashtable) valuesObj).put(secondaryKey, al);
						}
					}

				} else
				{
					((Hashtable) valuesObj).put(secondaryKey, value);
				}
			}

			// Reached after every stored change in this layout, so the sync flag follows the
			// caller's argument.
			mInSync = inSync;
			return true;
		}
	}

	/**
	 * Passes false for inSync, so any successful put through here leaves the set out of sync.
	 */
	public boolean PutKeyValue(int primaryKey, Object secondaryKey, Object value)
	{
		return PutKeyValue(primaryKey, secondaryKey, value, false);
	}

	public boolean PutKeyValue(int primaryKey, Object value, boolean inSync)
	{
		// In the secondary layout, the given value becomes the secondary key, stored with an
		// empty-string value.
		if (mSecondaryKeyColumnIndex > -1)
			return PutKeyValue(primaryKey, value, "", inSync);
		else
		{
			Object valuesObj = mRows.get(primaryKey);

			if (valuesObj == null)
			{
				mRows.put(primaryKey, value);
			} else if (valuesObj instanceof ArrayList)
			{
				// A list means the key already has several values. Overwrite is not consulted
				// here: the new value is appended, and an equal value is refused when duplicates
				// are off.
				if (mAllowDuplicateValuesForKeys == false && ((ArrayList) valuesObj).contains(value))
					return false;

				((ArrayList) valuesObj).add(value);
			} else
			{
				// For a single stored value, overwrite lets a different value replace it, so "a"
				// then "b" leaves "b". An equal value goes on to the next check and returns false
				// without duplicates. Otherwise both values go into a new list such as ["a","b"].
				if (mOverwriteValues && !value.equals(valuesObj))
				{
					mRows.put(primaryKey, value);
					mInSync = inSync;
					return true;
				}

				if (mAllowDuplicateValuesForKeys == false && value.equals(valuesObj))
					return false;

				ArrayList al = new ArrayList();
				al.add(valuesObj);
				al.add(value);

				mRows.put(primaryKey, al);
			}

			mInSync = inSync;
			return true;
		}
	}

	public boolean PutKeyValue(int primaryKey, Object value)
	{
		return PutKeyValue(primaryKey, value, false);
	}

	public Object GetValue(int primaryKey, Object secondaryKey)
	{
		Object valueObj = mRows.get(primaryKey);
		if (valueObj == null)
			return null;

		// In the single-value layout the secondary key is ignored and the first of several values
		// is returned. In the other layout a null secondary key yields null, and a key holding
		// several values returns their ArrayList.
		if (mSecondaryKeyColumnIndex == -1)
		{
			if (valueObj instanceof ArrayList)
				return ((ArrayList) valueObj).get(0);
			else
				return valueObj;
		} else
		{
			if (secondaryKey != null)
			{
				if (valueObj instanceof Object[])
				{
					// A pair stored by PutKey has a null secondary key, so the comparison is made
					// on the given non-null key.
					if (secondaryKey.equals(((Object[]) valueObj)[0]))
						return ((Object[]) valueObj)[1];
				} else if (valueObj instanceof Hashtable)
				{
					if (((Hashtable) valueObj).containsKey(secondaryKey))
						return ((Hashtable) valueObj).get(secondaryKey);
				}
			}
		}

		return null;
	}

	public Object GetValue(int primaryKey)
	{
		return GetValue(primaryKey, null);
	}

	public Collection GetSecondaryKeys()
	{
		// Takes the union of the secondary keys of every primary key, and a placeholder pair from
		// PutKey adds null. The result is empty in the single-value layout, where every row gives
		// null.
		Set keys = new HashSet();

		Set primaryKeys = mRows.keySetInteger();

		for (Iterator it = primaryKeys.iterator(); it.hasNext();)
		{
			Collection rowKeys = GetSecondaryKeys(((Integer) it.next()).intValue());
			if (rowKeys != null)
				keys.addAll(rowKeys);
		}

		return keys;
	}

	/**
	 * Returns null for an absent key or in the single-value layout. For a table it returns
	 * Hashtable.keySet(), a view backed by the table, so removing from it removes row entries.
	 */
	public Collection GetSecondaryKeys(int primaryKey)
	{
		Object secondaryKeyObj = mRows.get(primaryKey);
		if (secondaryKeyObj == null)
			return null;

		if (mSecondaryKeyColumnIndex > -1)
		{
			if (secondaryKeyObj instanceof Object[])
			{
				Collection cl = new HashSet();
				cl.add(((Object[]) secondaryKeyObj)[0]);

				return cl;
			} else if (secondaryKeyObj instanceof Hashtable)
			{
				return ((Hashtable) secondaryKeyObj).keySet();
			}
		}

		return null;
	}

	/**
	 * Returns either one key object or a key-set view, so callers must check which type they got.
	 */
	public Object GetSecondaryKeysObject(int primaryKey)
	{
		Object secondaryKeyObj = mRows.get(primaryKey);
		if (secondaryKeyObj == null)
			return null;

		if (mSecondaryKeyColumnIndex > -1)
		{
			if (secondaryKeyObj instanceof Object[])
				return ((Object[]) secondaryKeyObj)[0];
			else if (secondaryKeyObj instanceof Hashtable)
				return (((Hashtable) secondaryKeyObj).keySet());
			else
				return null;
		} else
			return null;
	}

	/**
	 * For a table, returns the first key in Hashtable iteration order, which need not be insertion
	 * order.
	 */
	public Object GetSecondaryKey(int primaryKey)
	{
		Object secondaryKeyObj = mRows.get(primaryKey);
		if (secondaryKeyObj == null)
			return null;

		if (mSecondaryKeyColumnIndex > -1)
		{
			if (secondaryKeyObj instanceof Object[])
				return ((Object[]) secondaryKeyObj)[0];
			else if (secondaryKeyObj instanceof Hashtable)
			{
				Collection keys = ((Hashtable) secondaryKeyObj).keySet();
				for (Iterator it = keys.iterator(); it.hasNext();)
				{
					return it.next();
				}
			}

			return null;
		} else
			return null;
	}


	/**
	 * In the single-value layout the stored ArrayList itself is returned, so changing it changes
	 * the row, while a lone value is wrapped in a new Vector. In the table layout, lists are
	 * expanded: {k=[a,b], j=c} gives a, b and c in table order.
	 */
	public Collection GetValues(int primaryKey)
	{
		Object valuesObj = mRows.get(primaryKey);
		if (valuesObj == null)
			return null;

		if (mSecondaryKeyColumnIndex == -1)
		{
			if (valuesObj instanceof ArrayList)
				return (ArrayList) valuesObj;
			else
			{
				Collection vector = new Vector();
				vector.add(valuesObj);

				return vector;
			}
		} else
		{
			if (valuesObj instanceof Object[])
			{
				Collection vector = new Vector();
				vector.add(((Object[]) valuesObj)[1]);

				return vector;
			} else if (valuesObj instanceof Hashtable)
			{
				Collection values = ((Hashtable) valuesObj).values();
				Vector res = new Vector();

				for (Iterator it = values.iterator(); it.hasNext();)
				{
					Object intVal = it.next();
					if (intVal instanceof ArrayList)
						res.addAll((ArrayList) intVal);
					else
						res.add(intVal);
				}

				return res;
			} else
				return null;
		}
	}

	/**
	 * Unlike GetValues, returns the raw stored object in the single-value layout, which is a value
	 * or its list, and the bare value of a pair. Only tables are flattened into a new Vector.
	 */
	public Object GetValuesObject(int primaryKey)
	{
		Object valuesObj = mRows.get(primaryKey);
		if (valuesObj == null)
			return null;
		if (mSecondaryKeyColumnIndex == -1)
		{
			return valuesObj;
		} else
		{
			if (valuesObj instanceof Object[])
			{
				return ((Object[]) valuesObj)[1];
			} else if (valuesObj instanceof Hashtable)
			{
				Collection values = ((Hashtable) valuesObj).values();
				Vector res = new Vector();

				for (Iterator it = values.iterator(); it.hasNext();)
				{
					Object intVal = it.next();
					if (intVal instanceof ArrayList)
						res.addAll((ArrayList) intVal);
					else
						res.add(intVal);
				}

				return res;
			} else
				return null;
		}
	}

	/**
	 * Returns null when the key is absent or the row has neither shape. It returns an empty Vector
	 * when the key exists but the secondary key is null or not found.
	 */
	public Collection GetValues(int primaryKey, Object secondaryKey)
	{
		if (mSecondaryKeyColumnIndex == -1)
			return GetValues(primaryKey);

		Object valueObj = mRows.get(primaryKey);
		if (valueObj == null)
			return null;

		Vector res = new Vector();

		if (valueObj instanceof Object[])
		{
			if (((Object[]) valueObj)[0] != null && secondaryKey != null && ((Object[]) valueObj)[0].equals(secondaryKey))
				res.add(((Object[]) valueObj)[1]);
		} else if (valueObj instanceof Hashtable)
		{
			if (secondaryKey != null && ((Hashtable) valueObj).containsKey(secondaryKey))
			{
				Object value = ((Hashtable) valueObj).get(secondaryKey);

				if (value instanceof ArrayList)
					res.addAll((ArrayList) value);
				else
					res.add(value);
			}
		} else
			return null;

		return res;
	}

	@Override
	public void CleanupAll()
	{
		// Reuses the existing table when there is one, and the set is then marked out of sync.
		if (mRows != null)
			mRows.clear();
		else
			mRows = new IntHashTable();

		mInSync = false;
	}

	public Set GetKeys()
	{
		return mRows.keySetInteger();
	}
	
	public int[] GetKeysArray()
	{
		return mRows.keySetInt();
	}

	protected int GetSize()
	{
		return mRows == null ? 0 : mRows.size();
	}

	protected void RemovePrimaryKey(int primaryKey)
	{
		RemovePrimaryKey(primaryKey, false);
	}

	protected void RemovePrimaryKey(int primaryKey, boolean inSync)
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

	@Override
	public void ShallowCopy(AbstractResultSet source)
	{
		// A null source or a source of another class leaves this set unchanged.
		if (source == null || !(source instanceof IntPriKeyHashtableResultSet))
			return;

		IntPriKeyHashtableResultSet sourceResultSet = (IntPriKeyHashtableResultSet) source;

		// only the rows and the sync state are copied; column indexes and settings are kept
		mRows = new IntHashTable(sourceResultSet.mRows);
		mInSync = sourceResultSet.mInSync;
	}

}
