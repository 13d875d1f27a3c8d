/*
 * Walks the bucket array of an IntValueHashtable from its last index down to 0, and follows each
 * bucket's chain through next. It returns either each entry's key or its int value boxed as an
 * Integer. hasMoreElements finds the next filled bucket, and nextElement takes the entry and moves
 * on. Once the table is used up it throws NoSuchElementException.
 */
package com.evdevel.ui.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerator over the entries of an IntValueHashtable: the keys, or the int values as Integers.
 */
class IntKeyValueHashTableEnumerator implements Enumeration {
	boolean returnKeys;

	int index;

	IntValueHashtableEntry[] table;

	IntValueHashtableEntry nextEntry;

	IntKeyValueHashTableEnumerator(IntValueHashtableEntry[] t, boolean keys) {
		table = t;
		this.returnKeys = keys;
		index = t.length;
	}

	public boolean hasMoreElements() {
		if (nextEntry != null) {
			return true;
		}
		while (index-- > 0) {
			if ((nextEntry = table[index]) != null) {
				return true;
			}
		}
		return false;
	}

	public Object nextElement() {
		while (nextEntry == null && index-- > 0) {
			nextEntry = table[index];
		}
		if (nextEntry != null) {
			IntValueHashtableEntry entry = nextEntry;
			nextEntry = entry.next;
			return returnKeys ? entry.key : Integer.valueOf(entry.value);
		}
		throw new NoSuchElementException("IntKeyValueHashTableEnumerator");
	}
}
