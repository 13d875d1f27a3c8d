package com.evdevel.ui.util;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

/**
 * Hashtable that maps object keys to int values.
 * 
 * IntValueHashtable has minimized memory allocation by storing directly int value
 * for the key. Keys are compared by identity.
 *
 */
public class IntValueHashtable implements Cloneable, Serializable {
	
	public static final long serialVersionUID = 1111111;

	/**
	 * Returned by get, put and remove when the key has no mapping. A key that stores NULL_VALUE
	 * reads the same as a missing key, so use containsKey to tell the two apart.
	 */
	public static final int NULL_VALUE = Integer.MIN_VALUE + 1; 
	/**
	 * The hash table data
	 */
	private IntValueHashtableEntry table[];

	/**
	 * The total number of entries in the hash table
	 */
	private int count;

	/**
	 * Rehashes when count exceeds this threshold
	 */
	private int threshold;

	/**
	 * The load factor in use
	 */
	private float loadFactor;

	/**
	 * Constructs a new, empty hashtable with the specified initial capacity and
	 * the specified load factor.
	 * 
	 * @param initialCapacity
	 *            initial capacity of the hash table
	 * @param loadFactor
	 *            number between 0.0 and 1.0
	 * @exception IllegalArgumentException
	 *                if the initial capacity is less or egal than zero or the
	 *                load factor is less or egal than zero
	 */
	public IntValueHashtable(int initialCapacity, float loadFactor) {
		// A zero capacity would make every "% tab.length" divide by zero, so it is rejected here.
		if ((initialCapacity <= 0) || (loadFactor <= 0)) {
			throw new IllegalArgumentException();
		}
		this.loadFactor = loadFactor;
		table = new IntValueHashtableEntry[initialCapacity];
		// Worked example: the default 101 * 0.75 = 75.75, which truncates to 75. put grows the
		// table once count reaches 75.
		threshold = (int) (initialCapacity * loadFactor);
	}
	
	/**
	 * Copy constructor; the entries are cloned.
	 * @param hashtable
	 */
	public IntValueHashtable(IntValueHashtable hashtable)
	{
		table = new IntValueHashtableEntry[hashtable.table.length];
		count = hashtable.count;
		threshold = hashtable.threshold;
		loadFactor = hashtable.loadFactor;
		for (int i = hashtable.table.length; i-- > 0;) {
			table[i] = (hashtable.table[i] != null) ? (IntValueHashtableEntry) hashtable.table[i].clone() : null;
		}
	}

	/**
	 * Constructs a new, empty hashtable with the specified initial capacity and
	 * default load factor.
	 * 
	 * @param initialCapacity
	 *            the initial capacity of the hashtable.
	 */
	public IntValueHashtable(int initialCapacity) {
		this(initialCapacity, 0.75f);
	}

	/**
	 * Constructs a new, empty hashtable with a default capacity and load
	 * factor, which is 0.75.
	 */
	public IntValueHashtable() {
		// With these defaults the threshold is 75 entries before the first rehash.
		this(101, 0.75f);
	}

	/**
	 * Returns the number of keys in this hashtable.
	 * 
	 * @return the number of keys in this hashtable.
	 */
	public int size() {
		return count;
	}

	/**
	 * Return all of the hashtable's keys in a Set
	 * @return
	 */
	public Set getKeys() {
		// The HashSet merges keys by equals, not identity. Two distinct keys that are equal
		// collapse into one element, so the set can be smaller than size().
		HashSet keys = new HashSet();
		for (int i = 0; i < table.length; ++i) {
			for (IntValueHashtableEntry e = table[i]; e != null; e = e.next) 
				keys.add(e.key);
		}
		return keys;
	}
	
	/**
	 * Return all of the hashtable's elements in a Set
	 * @return
	 */
	public Set values() {
		// Duplicate values collapse into one element, so this set can be smaller than size().
		HashSet values = new HashSet();
		for (int i = 0; i < table.length; ++i) {
			for (IntValueHashtableEntry e = table[i]; e != null; e = e.next) 
			values.add(Integer.valueOf(e.value));
		}
		
		return values;
	}
	
	/**
	 * Tests if this hashtable maps no keys to values.
	 * 
	 * @return <code>true</code> if this hashtable maps no keys to values;
	 *         <code>false</code> otherwise.
	 */
	public boolean isEmpty() {
		return count == 0;
	}

	/**
	 * Returns an enumeration of the hashtable's keys.
	 * 
	 * @return an enumeration of the hashtable's keys.
	 * @see Enumeration
	 * @see #elements()
	 * @see #keys()
	 */
	public Enumeration keys() {
		return new IntKeyValueHashTableEnumerator(table, true);
	}

	/**
	 * Returns an enumeration of the values in this hashtable. Use the
	 * Enumeration methods on the returned object to fetch the elements
	 * sequentially.
	 * 
	 * @return an enumeration of the values in this hashtable.
	 * @see java.util.Enumeration
	 * @see #keys()
	 */
	public Enumeration elements() {
		return new IntKeyValueHashTableEnumerator(table, false);
	}

	/**
	 * Tests if some key maps into the specified value in this hashtable. This
	 * operation is more expensive than the containsKey method.
	 * 
	 * @param value
	 *            a value to search for.
	 * @return <code>true</code> if and only if some key maps to the
	 *         <code>value</code> argument in this hashtable;
	 *         <code>false</code> otherwise.
	 * @see #containsKey(Object)
	 */
	public boolean contains(int value) {
		IntValueHashtableEntry tab[] = table;
		for (int i = tab.length; i-- > 0;) {
			for (IntValueHashtableEntry e = tab[i]; e != null; e = e.next) {
				if (e.value == value) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Tests if the specified object is a key in this hashtable.
	 * 
	 * @param key
	 *            possible key.
	 * @return <code>true</code> if and only if the specified object is a key
	 *         in this hashtable, compared by identity;
	 *         <code>false</code> otherwise.
	 * @exception NullPointerException
	 *                if the key is <code>null</code>.
	 * @see #contains(int)
	 */
	public boolean containsKey(Object key) {

		if (key == null) {
			throw new NullPointerException("Key cannot be null");
		}

		IntValueHashtableEntry tab[] = table;
		int hash = key.hashCode();
		// Masking the sign bit keeps the index non-negative for negative hash codes. For example,
		// -5 becomes 0x7FFFFFFB before the modulo.
		int index = (hash & 0x7FFFFFFF) % tab.length;
		for (IntValueHashtableEntry e = tab[index]; e != null; e = e.next) {

			// The cheap hash test filters first. Keys then match only if they are the same object,
			// so an equal but distinct key is a separate entry.
			if ((e.hash == hash) && (e.key == key)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the value to which the key is mapped in this hashtable.
	 * 
	 * @param key
	 *            a key in the hashtable.
	 * @return the value to which the key is mapped in this hashtable;
	 *         {@link #NULL_VALUE} if the key is not mapped to any value in this hashtable.
	 * @see #put(Object, int)
	 */
	public int get(Object key) {
		IntValueHashtableEntry tab[] = table;
		// A null key fails here with a NullPointerException from hashCode().
		int hash = key.hashCode();

		int index = (hash & 0x7FFFFFFF) % tab.length;

		for (IntValueHashtableEntry e = tab[index]; e != null; e = e.next) {

			if ((e.hash == hash) && (e.key == key)) {
				return e.value;
			}
		}
		return IntValueHashtable.NULL_VALUE;
	}

	/**
	 * Rehashes the contents of the hashtable into a hashtable with a larger
	 * capacity. This method is called automatically when the number of keys in
	 * the hashtable exceeds this hashtable's capacity and load factor.
	 */
	protected void rehash() {
		int oldCapacity = table.length;
		IntValueHashtableEntry oldMap[] = table;

		// Grows to 2n+1, so 101 becomes 203, with threshold (int) (203 * 0.75) = 152.
		int newCapacity = oldCapacity * 2 + 1;
		IntValueHashtableEntry newMap[] = new IntValueHashtableEntry[newCapacity];

		threshold = (int) (newCapacity * loadFactor);
		// Entries are relinked into the new array, not copied. Each chain is rebuilt by head
		// insertion, so order within a bucket can change.
		table = newMap;

		for (int i = oldCapacity; i-- > 0;) {
			for (IntValueHashtableEntry old = oldMap[i]; old != null;) {
				IntValueHashtableEntry newEntry = old;
				old = old.next;
				// The stored hash is reused, so key.hashCode() is not called again during a
				// rehash.
				int index = (newEntry.hash & 0x7FFFFFFF) % newCapacity;

				newEntry.next = newMap[index];
				newMap[index] = newEntry;
			}
		}
	}

	/**
	 * Maps the specified <code>key</code> to the specified <code>value</code> in this hashtable. If the <code>key</code> already exists in this hashtable, the value is replaced.
	 * 
	 * The value can be retrieved by calling the <code>get</code> method with the same key object.
	 * 
	 * @param key
	 *            the hashtable key.
	 * @param value
	 *            the value.
	 * @return old value of key, or {@link #NULL_VALUE} if key was not previous in hashtable
	 * @exception NullPointerException
	 *                if the key is <code>null</code>.
	 * @see #get(Object)
	 */
	public int put(Object key, int value) {
		// Make sure the key is not null
		if (key == null) {
			throw new NullPointerException();
		}

		// Makes sure the key is not already in the hashtable.
		IntValueHashtableEntry tab[] = table;
		int hash = key.hashCode();
		int index = (hash & 0x7FFFFFFF) % tab.length;
		IntValueHashtableEntry entry = tab[index];
		// Replacing the value of an existing key never changes count and never triggers a rehash.
		for (; entry != null; entry = entry.next) {
			if ((entry.hash == hash) && (entry.key == key)) {
				int old = entry.value;
				entry.value = value;
				return old;
			}
		}

		// The check runs before the insert, so the table grows when count reaches threshold, not
		// after it passes it.
		if (count >= threshold) {
			// Rehash the table if the threshold is exceeded
			rehash();
			// tab and index were computed for the old array, so the call starts over against the
			// resized table.
			return put(key, value);
		}

		// Creates the new entry.
		IntValueHashtableEntry e = new IntValueHashtableEntry();
		e.hash = hash;
		e.key = key;
		e.value = value;
		// The new entry goes at the head of its bucket chain.
		e.next = tab[index];
		tab[index] = e;
		count++;
		return IntValueHashtable.NULL_VALUE;
	}

	/**
	 * Removes the key (and its corresponding value) from this hashtable. This method does nothing if the key is not in the hashtable.
	 * 
	 * @param key
	 *            the key that needs to be removed.
	 * @return the value to which the key had been mapped in this hashtable, or {@link #NULL_VALUE} if the key did not have a mapping.
	 */
	public int remove(Object key) {
		IntValueHashtableEntry tab[] = table;
		// A null key fails here with a NullPointerException from hashCode().
		int hash = key.hashCode();
		int index = (hash & 0x7FFFFFFF) % tab.length;
		IntValueHashtableEntry e = tab[index];
		for (IntValueHashtableEntry prev = null; e != null; prev = e, e = e.next) {
			if ((e.hash == hash) && (e.key == key)) {
				if (prev != null) {
					prev.next = e.next;
				} else {
					tab[index] = e.next;
				}

				count--;
				return e.value;
			}
		}
		return IntValueHashtable.NULL_VALUE;
	}

	/**
	 * Clears this hashtable so that it contains no keys.
	 */
	public void clear() {
		IntValueHashtableEntry tab[] = table;
		// The capacity and threshold are kept. Only the chains are dropped.
		for (int index = tab.length; --index >= 0;) {
			tab[index] = null;
		}
		count = 0;
	}

	/**
	 * Creates a copy of this hashtable. The entries are cloned, but the keys are not cloned. This is a relatively expensive operation.
	 * 
	 * @return a clone of the hashtable.
	 */
	@Override
	public Object clone() {
		try {
			// super.clone copies count, threshold and loadFactor. The table is replaced so the
			// copy does not share bucket chains with this one.
			IntValueHashtable t = (IntValueHashtable) super.clone();
			t.table = new IntValueHashtableEntry[table.length];
			for (int i = table.length; i-- > 0;) {
				t.table[i] = (table[i] != null) ? (IntValueHashtableEntry) table[i].clone() : null;
			}
			
			return t;
		} catch (CloneNotSupportedException e) {
			// this shouldn't happen, since we are Cloneable
			throw new InternalError();
		}
	}

	/**
	 * Returns a rather long string representation of this hashtable.
	 * 
	 * @return a string representation of this hashtable.
	 */
	@Override
	public String toString() {
		// An empty table gives max = -1, so the loop is skipped and the result is "{}". Pairing
		// key with value relies on keys() and elements() walking the table in the same order.
		int max = size() - 1;
		StringBuffer buf = new StringBuffer();
		Enumeration k = keys();
		Enumeration e = elements();
		buf.append("{");

		for (int i = 0; i <= max; i++) {
			String s1 = k.nextElement().toString();
			String s2 = e.nextElement().toString();
			buf.append(s1 + "=" + s2);
			if (i < max) {
				buf.append(", ");
			}
		}
		buf.append("}");
		return buf.toString();
	}

}
