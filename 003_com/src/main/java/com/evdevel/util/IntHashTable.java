/*
 * Maps int keys to non-null objects in an array of buckets, each a singly linked chain of
 * IntHashtableEntry nodes. put, get, containsKey and remove all find a key's bucket the same way:
 * the key with its sign bit cleared, modulo the array length. put grows the array through rehash
 * once count reaches threshold. The Object-keyed get, put and remove accept only an Integer and
 * unbox it.
 */
package com.evdevel.util;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

/**
 * A hash table with int keys, chained like ByteHashTable; get and remove also take Integer keys.
 */
public class IntHashTable extends Dictionary implements Cloneable, Serializable{

	public static final long kSerialVersionUID = 1111111;
	public static final long serialVersionUID = 1111111;

	/**
	 * The buckets; each slot holds the head of its chain, and new entries are pushed at the head.
	 */
	private IntHashtableEntry table[];
	/**
	 * The number of entries across all chains; put and remove keep it in step, and keySetInt sizes
	 * its array by it.
	 */
	private int count;
	private float loadFactor;
	/**
	 * The count at which the next new key triggers a rehash.
	 */
	private int threshold;

  public IntHashTable(int initialCapacity, float loadFactor)
  {
    if (initialCapacity <= 0 || loadFactor <= 0.0)
      throw new IllegalArgumentException();

    this.loadFactor = loadFactor;
    table = new IntHashtableEntry[initialCapacity];
    // The cast truncates: 101 * 0.75 = 75.75 gives a threshold of 75.
    threshold = (int) (initialCapacity * loadFactor);
  }

  public IntHashTable(IntHashTable t)
  {
      // Starts as an empty default table, so a null argument yields an empty table with 101
      // buckets; otherwise the array is replaced by one of the source's length.
      this();
      if (t != null)
      {      	
      	// clone table and entries
      	table = new IntHashtableEntry[t.table.length];
      	
      	// clone members
      	count = t.count;
      	threshold = t.threshold;
      	loadFactor = t.loadFactor;
      	// Each chain is deep-copied by IntHashtableEntry.clone, so the copy has nodes of its own
      	// while the value objects are shared with the source.
      	for (int i= t.table.length; i-- > 0;)
          table[i] = (t.table[i] != null) ? (IntHashtableEntry) t.table[i].clone() : null;
      }
  }

  public IntHashTable(int initialCapacity)
  {
    this(initialCapacity, 0.75f);
  }

  public IntHashTable()
  {
    this(101, 0.75f);
  }

  public int size()
  {
    return count;
  }

  public void putAll(IntHashTable entries)
  {
    // Goes through put, so a key present in both tables takes the argument's value, and this table
    // may rehash along the way.
    for (int i = 0; i < entries.table.length; ++i)
      for (IntHashtableEntry entry = entries.table[i]; entry != null; entry = entry.next)
        put(entry.key, entry.value);
  }


  public int[] keySetInt()
  {
    int[] set = new int[count];
    int index = 0;

    for (int i = 0; i < table.length; ++i)
      if (table[i] != null)
      {
        // The helper fills set from index along one chain and returns the next free index, so the
        // chains are written back to back in bucket order.
        index = keySetInt(set, index, table[i]);
      }
    
    return(set);
  }
  
  private int keySetInt(int[] set, int index, IntHashtableEntry entry)
  {
    // end of recursion
    if (entry == null)
      return(index);
    
    // recursive step
    set[index++] = (entry.key);
    return(keySetInt(set, index, entry.next));
  }

  public Set keySetInteger()
  {
    final Set set = new HashSet(); 
    
    for (int i = 0; i < table.length; ++i)
      if (table[i] != null)
      {
        keySetInteger(set, table[i]);
      }
    
    return(set);
  }
  
  private void keySetInteger(final Set set, IntHashtableEntry entry)
  {
    // end of recursion
    if (entry == null)
      return;
    
    // recursive step
    set.add(Integer.valueOf(entry.key));
    keySetInteger(set, entry.next);
  }
  
  public Set values()
  {
    // The values are collected in a HashSet, so equal values collapse: the table of an IntHashSet,
    // whose every value is Boolean.TRUE, yields a set of one element.
    Set values = new HashSet(); 
    
    for (int i = 0; i < table.length; ++i)
    {
      values(values, table[i]);
    }
    
    return(values);
  }

  public void values(Set set, IntHashtableEntry entry)
  {
    // end of recursion
    if (entry == null)
      return;
    
    // recursive step
    set.add(entry.value);
    values(set, entry.next);
  }

	public boolean isEmpty()
	{
		return (count == 0);
	}
	
	public Enumeration keys()
	{
		return (new IntHashtableEnumerator(table, true));
	}
	
	public Enumeration elements()
	{
		return(new IntHashtableEnumerator(table, false));
	}
	
	public boolean contains(Object value)
	{
		if (value == null)
		{
			throw(new NullPointerException());
		}

		IntHashtableEntry tab[] = table;
		for (int i = tab.length; i-- > 0;)
		{
			for (IntHashtableEntry branch = tab[i]; branch != null; branch = branch.next)
			{
				// Scans every chain, comparing with the value's equals; the keys are not
				// consulted.
				if (branch.value.equals(value))
						return (true);
			}
		}

		return (false);
	}
	
	public boolean containsKey(int key)
	{
		IntHashtableEntry tab[] = table;
		int hash = key;
		// Example: key -5 with 101 buckets gives 2147483643 % 101 = 29; the mask keeps the index
		// non-negative.
		for (IntHashtableEntry branch = tab[(hash & 0x7FFFFFFF) % tab.length]; branch != null;
		             branch = branch.next)
		{
			if ((branch.hash == hash) && (branch.key == key))
				return (true);
		}

		return (false);
	}

  public Object get(int key)
  {
    IntHashtableEntry tab[] = table;
    int hash = key;
    for (IntHashtableEntry branch = tab[(hash & 0x7FFFFFFF) % tab.length]; branch != null;
                 branch = branch.next)
    {
      // A match returns the stored object; because values are never null, a null result means the
      // key is absent.
      if ((branch.hash == hash) && (branch.key == key))
        return branch.value;
    }
    return (null);
  }

  public Object getForIntKey(int key)
  {
    // Boxes the key only for get(Object) to unbox it again, so the result equals that of get(int).
    return get(Integer.valueOf(key));
  }

  public Object get(Object key)
  {
    if ((key instanceof Integer) == false)
      throw new InternalError("key is not an Integer");
      return get(((Integer)key).intValue());
  }


	protected void rehash()
	{
		int oldCapacity = table.length;
		IntHashtableEntry oldMap[] = table;

		// The capacity grows to twice plus one: 101 buckets become 203, with a threshold of 152.
		int newCapacity = oldCapacity * 2 + 1;
		IntHashtableEntry newMap[] = new IntHashtableEntry[newCapacity];

		threshold = (int)(newCapacity * loadFactor);
		table = newMap;

		for (int i = oldCapacity; i-- > 0;)
		{
			for (IntHashtableEntry old = oldMap[i]; old != null;)
			{
				IntHashtableEntry branch = old;
				old = old.next;

				// Each node is placed by its stored hash and pushed onto the head of its new
				// chain, so the order within a chain can reverse; the nodes are reused, not
				// copied.
				int index = (branch.hash & 0x7FFFFFFF) % newCapacity;
				branch.next = newMap[index];
				newMap[index] = branch;
			}
		}
	}
		
	public Object put(int key, Object value)
	{
		// Make sure the value is not null
		if (value == null)
		{
			throw(new NullPointerException());
		}

		// Makes sure the key is not already in the hashtable.
		IntHashtableEntry tab[] = table;
		int hash = key;
		int index = (hash & 0x7FFFFFFF) % tab.length;
		for (IntHashtableEntry entry = tab[index]; entry != null; entry = entry.next)
		{
			if ((entry.hash == hash) && (entry.key == key))
			{
				Object old = entry.value;
				entry.value = value;
				return(old);
			}
		}

		// Creates the new entry.
		if (count >= threshold)
		{
		  // Rehash the table if the threshold is exceeded
      rehash();
      // tab still points to the old array, so after rehash the call starts over on the new one,
      // where the key is known to be absent and is added. With the default table this happens for
      // the 76th distinct key.
      return(put(key, value));
		}

		IntHashtableEntry entry = new IntHashtableEntry();
		entry.hash = hash;
		entry.key = key;
		entry.value = value;
		entry.next = tab[index];
		tab[index] = entry;
		count++;
		return(null);
	}

  public Object put(Object key, Object value)
  {
    if ((key instanceof Integer) == false)
      throw new InternalError("key is not an Integer");
      return put(((Integer)key).intValue(), value);
  }

	public Object remove(int key)
	{
		IntHashtableEntry tab[] = table;
		int hash = key;
		int index = (hash & 0x7FFFFFFF) % tab.length;
		IntHashtableEntry entry = tab[index];

		// prev trails entry so that a match in mid-chain can be unlinked; a match at the head
		// moves the slot on to the next node.
		for (IntHashtableEntry prev = null; entry != null; prev = entry, entry = entry.next)
		{
			if ((entry.hash == hash) && (entry.key == key))
			{
				if (prev != null)
				{
					prev.next = entry.next;
				} else
				{
					tab[index] = entry.next;
				}

				count--;
				return(entry.value);
			}
		}

		return(null);
	}

	public Object remove(Object key)
	{
	  if ((key instanceof Integer) == false)
	    throw new InternalError("key is not an Integer");
	    return remove(((Integer)key).intValue());
	}

	public void clear()
	{
		IntHashtableEntry tab[] = table;
		// Empties the slots but keeps the array length and the threshold.
		for (int i = tab.length; --i >= 0;)
		{
			tab[i] = null;
		}

		count = 0;
	}

	public Object clone()
	{
		try
		{
      // super.clone copies count, threshold and loadFactor; the bucket array is then replaced so
      // that the clone shares no nodes with this table.
      IntHashTable t = (IntHashTable) super.clone();
			t.table = new IntHashtableEntry[table.length];

			for (int i = table.length; i-- > 0;)
			{
				t.table[i] = (table[i] != null) ? (IntHashtableEntry) table[i].clone() : null;
			}
			return (t);
		} catch (CloneNotSupportedException e)
		{
			// should never happen
			throw(new InternalError());
		}
	}

	public String toString()
	{
		int max = size() - 1;
		StringBuffer buf = new StringBuffer();
		Enumeration keys = keys();
		Enumeration elements = elements();
		buf.append("{");

		// Takes size() pairs from the key and element enumerations, matching the n-th key with the
		// n-th element; an empty table gives "{}".
		for (int i = 0; i <= max; ++i)
		{
			String s1 = keys.nextElement().toString();
			String s2 = elements.nextElement().toString();
			buf.append(s1 + "=" + s2);
			if (i < max)
				buf.append(", ");
		}
		buf.append("}");
		return buf.toString();
	}

	@Override
	public int hashCode()
	{
		final int PRIME = 31;
		int result = 1;
		result = PRIME * result + this.count;
		result = PRIME * result + Arrays.hashCode(this.table);
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final IntHashTable other = (IntHashTable) obj;
		if (this.count != other.count)
			return false;
		// Equality follows the layout: the bucket arrays must have the same length, and each chain
		// must match node for node, in order and with its values.
		if (!Arrays.equals(this.table, other.table))
			return false;
		return true;
	}
}
