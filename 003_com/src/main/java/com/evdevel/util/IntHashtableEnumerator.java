/*
 * Walks an IntHashtableEntry array from its last slot down to slot 0, following each slot's next
 * chain, and yields each entry's key as an Integer or its value, as returnKeys chooses.
 */
package com.evdevel.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerator over the entries of an IntHashTable; each entry contains an int key and a value.
 * 
 */
class IntHashtableEnumerator implements Enumeration
{
	boolean returnKeys;

	int index;

	IntHashtableEntry[] table;

	IntHashtableEntry nextEntry;

	IntHashtableEnumerator(IntHashtableEntry[] t, boolean keys)
	{
		table = t;
		this.returnKeys = keys;
		index = t.length;
	}

	public boolean hasMoreElements()
	{
		if (nextEntry != null)
		{
			return true;
		}
		// A found entry stays in nextEntry, so the following nextElement returns it without
		// rescanning.
		while (index-- > 0)
		{
			if ((nextEntry = table[index]) != null)
			{
				return true;
			}

		}
		return false;
	}

	public Object nextElement()
	{
		while (nextEntry == null && index-- > 0)
		{
			nextEntry = table[index];
		}
		if (nextEntry != null)
		{
			IntHashtableEntry entry = nextEntry;
			nextEntry = entry.next;

			return returnKeys ? Integer.valueOf(entry.key) : entry.value;
		}
		throw new NoSuchElementException("IntHashtableEnumerator");

	}

}
