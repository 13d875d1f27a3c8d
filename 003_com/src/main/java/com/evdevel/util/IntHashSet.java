package com.evdevel.util;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Set;

/**
 * A set of int values (ids), kept as the keys of an IntHashTable.
 */
public class IntHashSet implements Cloneable, Serializable {

	public static final long serialVersionUID = 1111111;

	private IntHashTable table;

	public IntHashSet() {
		table = new IntHashTable();
	}

	public IntHashSet(int initialCapacity) {
		table = new IntHashTable(initialCapacity);
	}

	public IntHashSet(IntHashSet set) {
		// A null set gives an empty copy.
		table = new IntHashTable(set == null ? null : set.table);
	}

	/**
	 * Adds the value.
	 * 
	 * @return true when the set did not hold it yet
	 */
	public boolean add(int value) {
		// put refuses null values, so null comes back only for a key that was not there.
		return table.put(value, Boolean.TRUE) == null;
	}

	public void addAll(int[] values) {
		for (int i = 0; i < values.length; i++) {
			add(values[i]);
		}
	}

	public void addAll(IntHashSet set) {
		// Takes the other set's entries with their Boolean values.
		table.putAll(set.table);
	}

	public boolean contains(int value) {
		return table.containsKey(value);
	}

	/**
	 * @return true when the set held the value
	 */
	public boolean remove(int value) {
		return table.remove(value) != null;
	}

	public int size() {
		return table.size();
	}

	public boolean isEmpty() {
		return table.isEmpty();
	}

	public void clear() {
		table.clear();
	}

	/** The values, in no particular order. */
	public int[] getKeys() {
		return table.keySetInt();
	}

	/** The values as a set of Integer. */
	public Set getKeysInteger() {
		return table.keySetInteger();
	}

	/** Iterates over the values as Integer. */
	public Iterator iterator() {
		return getKeysInteger().iterator();
	}

	public Object clone() {
		// A new table with copied entries; the Boolean values are shared.
		return new IntHashSet(this);
	}

	/** The values separated by commas, as an SQL "in" list takes them. */
	public String toString() {
		// Order follows the bucket layout, not insertion or numeric order; an empty set gives "".
		int[] keys = getKeys();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < keys.length; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(keys[i]);
		}
		return sb.toString();
	}

	public int hashCode() {
		// A sum does not depend on order, so equal sets hash alike even with different layouts;
		// overflow wraps.
		int result = 0;
		int[] keys = getKeys();
		for (int i = 0; i < keys.length; i++) {
			result += keys[i];
		}
		return result;
	}

	/** Two sets are equal when they hold the same values. */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof IntHashSet))
			return false;
		IntHashSet other = (IntHashSet) obj;
		// Same size and every value of the other found here proves the same values, as a set holds
		// no duplicates.
		if (other.size() != size())
			return false;
		int[] keys = other.getKeys();
		for (int i = 0; i < keys.length; i++) {
			if (!contains(keys[i]))
				return false;
		}
		return true;
	}
}
