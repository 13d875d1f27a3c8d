/*
 * Builds two lookup tables from rows of strings. mRows maps a primary key either to a value or,
 * when a secondary key column is set (index not -1), to secondary-key/value pairs. mRowsReversed
 * maps a reversed key to a reversed value. Rows arrive through newrow, and AddNewRow picks columns
 * by the five indexes given to the constructor and passes them to PutKeyValue. A primary key first
 * holds a pair array {secondaryKey, value} and becomes a Hashtable when a second, distinct
 * secondary key arrives, and every reader handles both shapes.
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

public class DoubleHashtableResultSet extends AbstractResultSet {
  
  public static final long serialVersionUID = 1111111L;
  
  /**
   * Positions within the constructor's columnIndexes array; the constructor reads positions 0
   * through 4, so that array needs at least five entries.
   */
  public static final int kPrimaryKeyColumnPosition = 0;
  public static final int kSecondaryKeyColumnPosition = 1;
  public static final int kValueColumnPosition = 2;
  public static final int kColumnCount = 3;

  public static final int kKeyReversedColumnPosition = 3;
  public static final int kValueReversedColumnPosition = 4;

  /**
   * Each entry is a column position in the incoming String[] rows; a secondary key index of -1
   * selects single-key mode, where mRows maps primary keys straight to values.
   */
  public DoubleHashtableResultSet(int[] columnIndexes) {
    super();
    this.mPrimaryKeyColumnIndex = columnIndexes[kPrimaryKeyColumnPosition];
    this.mSecondaryKeyColumnIndex = columnIndexes[kSecondaryKeyColumnPosition];
    this.mValueColumnIndex = columnIndexes[kValueColumnPosition];
    this.mKeyReversedColumnIndex = columnIndexes[kKeyReversedColumnPosition];
    this.mValueReversedColumnIndex = columnIndexes[kValueReversedColumnPosition];
    
    this.mRows = new Hashtable();
    this.mRowsReversed = new Hashtable();
  }
  
  protected int GetPrimaryKeyColumnIndex() {
    return mPrimaryKeyColumnIndex;
  }
  
  protected int GetSecondaryKeyColumnIndex() {
    return mSecondaryKeyColumnIndex;
  }
  
  protected int GetValueColumnIndex() {
    return mValueColumnIndex;
  }

  protected int GetKeyReversedColumnIndex() {
    return mKeyReversedColumnIndex;
  }

  protected int GetValueReversedColumnIndex() {
    return mValueReversedColumnIndex;
  }

  public void ReassignColumnIndexes(int[] columnIndexes) {
    // The set counts as in sync only when all five indexes match the current ones, and in that
    // case both tables are kept. Any difference stores the new indexes and empties both tables
    // through CleanupAll, which also sets mInSync back to false. For example, going from
    // {0,1,2,3,4} to {0,-1,2,3,4} clears everything and switches to single-key mode.
    this.mInSync = this.mPrimaryKeyColumnIndex == columnIndexes[kPrimaryKeyColumnPosition] &&
    this.mSecondaryKeyColumnIndex == columnIndexes[kSecondaryKeyColumnPosition] &&
    this.mValueColumnIndex == columnIndexes[kValueColumnPosition] &&
    this.mKeyReversedColumnIndex == columnIndexes[kKeyReversedColumnPosition] &&
    this.mValueReversedColumnIndex == columnIndexes[kValueReversedColumnPosition];
    if (!this.mInSync) {
      this.mPrimaryKeyColumnIndex = columnIndexes[kPrimaryKeyColumnPosition];
      this.mSecondaryKeyColumnIndex = columnIndexes[kSecondaryKeyColumnPosition];
      this.mValueColumnIndex = columnIndexes[kValueColumnPosition];
      this.mKeyReversedColumnIndex = columnIndexes[kKeyReversedColumnPosition];
      this.mValueReversedColumnIndex = columnIndexes[kValueReversedColumnPosition];
      CleanupAll();
    }
  }
  
  public Object GetValuesObject(Object primaryKey) {
    Object value = mRows.get(primaryKey);
    if (value == null) {
      return null;
    }
    // In single-key mode the stored value is returned as it is; otherwise a pair gives its value
    // element, and a Hashtable gives a new Vector of all its values, with ArrayList values
    // expanded into their elements, in Hashtable iteration order.
    if (mSecondaryKeyColumnIndex == -1) {
      return value;
    }
    if (value instanceof Object[]) {
      return ((Object[])value)[1];
    } else if (value instanceof Hashtable) {
      Collection values = ((Hashtable)value).values();
      Vector valuesVector = new Vector();
      for (Iterator i = values.iterator(); i.hasNext();) {
        Object subValue = i.next();
        if (subValue instanceof ArrayList) {
          valuesVector.addAll((ArrayList)subValue);
        } else {
          valuesVector.add(subValue);
        }
      }
      return valuesVector;
    }
    return null;
  }
  
  public void columns(String[] strings) {
  }

  public void types(String[] strings) {
  }
  
  public boolean newrow(String[] strings) {
    // Any incoming row marks the set in sync, and because AddNewRow returns false on every path,
    // newrow returns false too.
    if (!mInSync) {
      mInSync = true;
    }
    return AddNewRow(strings);
  }
  
  protected boolean AddNewRow(String[] strings) {
    // Rows missing the primary key or the value, or in two-key mode the secondary key, are skipped
    // silently. The reversed columns are not checked, and Hashtable rejects null keys and values
    // with NullPointerException.
    if (mSecondaryKeyColumnIndex == -1) {
      if (strings[mPrimaryKeyColumnIndex] != null && strings[mValueColumnIndex] != null) {
        PutKeyValue(strings[mPrimaryKeyColumnIndex], strings[mValueColumnIndex], 
            strings[mKeyReversedColumnIndex], strings[mValueReversedColumnIndex], true);
      }
    } else {
      if (strings[mPrimaryKeyColumnIndex] != null &&
          strings[mValueColumnIndex] != null &&
          strings[mSecondaryKeyColumnIndex] != null) {
        PutKeyValue(strings[mPrimaryKeyColumnIndex], strings[mSecondaryKeyColumnIndex], strings[mValueColumnIndex],
            strings[mKeyReversedColumnIndex], strings[mValueReversedColumnIndex], true);
      }
    }
    return false;
  }
  
  public boolean ContainsPrimaryKey(Object primaryKey) {
    return mRows.keySet().contains(primaryKey);
  }
  
  public boolean ContainsReversedKey(Object keyReversed) {
    return mRowsReversed.keySet().contains(keyReversed);
  }
  
  protected boolean PutKeyValue(Object primaryKey, Object secondaryKey, Object value, Object keyReversed,
      Object valueReversed, boolean inSync) {
    if (mSecondaryKeyColumnIndex == -1) {
      return PutKeyValue(primaryKey, value, keyReversed, valueReversed, inSync);
    }
    Object rowValue = mRows.get(primaryKey);
    if (rowValue == null) {
      // A new primary key starts in the compact pair form {secondaryKey, value}.
      mRows.put(primaryKey, new Object[] {secondaryKey, value});
    } else if (rowValue instanceof Object[]) { //changing from simple double types to hashtables 
      // A repeated secondary key is rejected before the reversed table is touched. Otherwise the
      // pair is promoted: {"a", v1} followed by ("b", v2) becomes the Hashtable {a=v1, b=v2}.
      if (((Object[])rowValue)[0] != null && secondaryKey.equals(((Object[])rowValue)[0])) {
        return false;
      }
      Hashtable rowsTable = new Hashtable();
      rowsTable.put(((Object[])rowValue)[0], ((Object[])rowValue)[1]);
      rowsTable.put(secondaryKey, value);
      mRows.put(primaryKey, rowsTable);
    } else if (rowValue instanceof Hashtable) { 
      if (((Hashtable)rowValue).containsKey(secondaryKey)) {
        return false;
      }
      ((Hashtable)rowValue).put(secondaryKey, value);
    }
    
    // A reversed key that already exists returns false, but mRows keeps the entry just added
    // above.
    if (mRowsReversed.get(keyReversed) == null) {
      mRowsReversed.put(keyReversed, valueReversed);
    } else {
      return false;
    }

    // mInSync changes only after a complete insert: the public overloads pass false, while rows
    // loaded through newrow pass true.
    mInSync = inSync;
    return true;
  }
  
  public boolean PutKeyValue(Object primaryKey, Object secondaryKey, Object value, Object keyReversed,
      Object valueReversed) {
    return PutKeyValue(primaryKey, secondaryKey, value, keyReversed, valueReversed, false);
  }


  public boolean PutKeyValue(Object primaryKey, Object value, Object keyReversed,
      Object valueReversed, boolean inSync) {
    if (mSecondaryKeyColumnIndex > -1) {
      return PutKeyValue(primaryKey, value, "", keyReversed, valueReversed, inSync);
    }
    // In single-key mode a repeated primary key is rejected before the reversed table is touched.
    if (mRows.get(primaryKey) == null) {
      mRows.put(primaryKey, value); 
    } else {
      return false;
    }

    if (mRowsReversed.get(keyReversed) == null) {
      mRowsReversed.put(keyReversed, valueReversed);
    } else {
      return false;
    }

    mInSync = inSync;
    return true;
  }

  public boolean PutKeyValue(Object primaryKey, Object value, Object keyReversed, Object valueReversed) {
    return PutKeyValue(primaryKey, value, keyReversed, valueReversed, false);
  }

  public Object GetValueReversed(Object keyReversed) {
    // The guard is needed because Hashtable.get throws NullPointerException for a null key.
    if (keyReversed == null) {
      return null;
    }
    return mRowsReversed.get(keyReversed);
  }
  
  public Object GetValue(Object primaryKey, Object secondaryKey) {
    if (primaryKey == null) {
      return null;
    }
    Object rowValue = mRows.get(primaryKey);
    if (rowValue == null) {
      return null;
    }
    
    // In single-key mode the secondary key is ignored. In two-key mode a null secondary key
    // returns null, so the one-argument GetValue finds values only in single-key mode.
    if (mSecondaryKeyColumnIndex == -1) {
      return rowValue;
    }
    if (secondaryKey == null) {
      return null;
    }
    
    if (rowValue instanceof Object[]) {
      if (((Object[])rowValue)[0].equals(secondaryKey)) {
        return ((Object[])rowValue)[1];
      }
    } else if (rowValue instanceof Hashtable) {
      Hashtable rowsTable = (Hashtable)rowValue;
      if (rowsTable.containsKey(secondaryKey)) {
        return rowsTable.get(secondaryKey);
      }
    }
    return null;
  }

  public Object GetValue(Object primaryKey) {
    return GetValue(primaryKey, null);
  }
  
  /**
   * Returns null in single-key mode. A pair gives a new one-element set, while a promoted row
   * gives the Hashtable's own key view, so removing through it changes mRows.
   */
  public Collection GetSecondaryKeys(Object primaryKey) {
    Object rowValue = mRows.get(primaryKey);
    if (rowValue == null) {
      return null;
    }
    
    if (mSecondaryKeyColumnIndex > -1) {
      if (rowValue instanceof Object[]) {
        HashSet secondaryKeys = new HashSet();
        secondaryKeys.add(((Object[])rowValue)[0]);
        return secondaryKeys;
      } else if (rowValue instanceof Hashtable) {
        return ((Hashtable)rowValue).keySet();
      }
    }
    return null;
  }
  
  public Object GetSecondaryKey(Object primaryKey) {
    Object rowValue = mRows.get(primaryKey);
    if (rowValue == null) {
      return null;
    }
    
    // For a promoted row, the loop returns on its first pass the first key that Hashtable
    // iteration yields, which is not necessarily the first one inserted.
    if (mSecondaryKeyColumnIndex > -1) {
      if (rowValue instanceof Object[]) {
        return ((Object[])rowValue)[0];
      } else if (rowValue instanceof Hashtable) {
        for (Iterator i = ((Hashtable)rowValue).keySet().iterator(); i.hasNext();) {
          return i.next();
        }
      }
    }
    return null;
  }
  
  public Vector GetValues(Object primaryKey) {
    Object rowValue = mRows.get(primaryKey);
    if (rowValue == null) {
      return null;
    }
    Vector valuesVector = new Vector();
    
    // The result is always a new Vector: in single-key mode it holds the stored value alone. For a
    // promoted row {a=v1, b=[x, y]} it holds v1, x and y, in Hashtable order, because ArrayList
    // values are flattened.
    if (mSecondaryKeyColumnIndex == -1) {
      valuesVector.add(rowValue);
      return valuesVector;
    }
    
    if (rowValue instanceof Object[]) {
      valuesVector.add(((Object[])rowValue)[1]);
      return valuesVector;
    } else if (rowValue instanceof Hashtable) {
      Collection values = ((Hashtable)rowValue).values();
      for (Iterator i = values.iterator(); i.hasNext();) {
        Object subValue = i.next();
        if (subValue instanceof ArrayList) {
          valuesVector.addAll((ArrayList)subValue);
        } else {
          valuesVector.add(subValue);
        }
      }
      return valuesVector;
    }
    return null;
  }
  
  public void CleanupAll() {
    // Existing tables are cleared rather than replaced, so sets returned earlier by GetKeys now
    // show the empty tables; a table is recreated only if it is null.
    if (mRows != null) {
      mRows.clear();
    } else {
      mRows = new Hashtable();
    }
    if (mRowsReversed != null) {
      mRowsReversed.clear();
    } else {
      mRowsReversed = new Hashtable();
    }
    mInSync = false;
  }

  public Set GetKeys() {
    // Read-only view backed by the live table, so it reflects later inserts and removals.
    return Collections.unmodifiableSet(mRows.keySet());
  }
  
  public Set GetKeysReversed() {
    return Collections.unmodifiableSet(mRowsReversed.keySet());
  }
  
  public void RemoveKeys(Object primaryKey, Object keyReversed) {
    // The two removals are independent, since nothing links a primary key to its reversed key; the
    // caller must supply the matching pair.
    mRows.remove(primaryKey);
    mRowsReversed.remove(keyReversed);
  }

  public String toString() {
    return mRows.toString();
  }
  
  public void ShallowCopy(AbstractResultSet other) {
    // Only the top-level mappings are copied. The arrays and Hashtables of existing rows are
    // shared with the source, so adding a secondary key to an already promoted row shows in both
    // sets. Column indexes are not copied, and a null or differently typed argument changes
    // nothing.
    if (other != null && other instanceof DoubleHashtableResultSet) {
      DoubleHashtableResultSet copyOf = (DoubleHashtableResultSet)other;
      this.mRows = new Hashtable(copyOf.mRows);
      this.mRowsReversed = new Hashtable(copyOf.mRowsReversed);
      this.mInSync = copyOf.mInSync;
    }
  }
  
  private int mPrimaryKeyColumnIndex;
  private int mSecondaryKeyColumnIndex;
  private int mValueColumnIndex;
  private int mKeyReversedColumnIndex;
  private int mValueReversedColumnIndex;
  
  /**
   * Each value is the stored value in single-key mode; otherwise it is an Object[2] {secondaryKey,
   * value} or a Hashtable from secondary key to value.
   */
  private Hashtable mRows;
  private Hashtable mRowsReversed;
}
