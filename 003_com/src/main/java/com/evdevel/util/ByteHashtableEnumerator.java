/*
 * Enumerates the entries of a chained hash table array, returning each entry's key boxed as an
 * Integer or its value, as chosen at construction. Buckets are scanned from the last index down to
 * zero, and each bucket's chain is followed through next; nextEntry holds the pending entry
 * between calls.
 */
package com.evdevel.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

class ByteHashtableEnumerator implements Enumeration {
    boolean returnKeys;
    int index;
    ByteHashtableEntry[] table;
    ByteHashtableEntry nextEntry;

    ByteHashtableEnumerator(ByteHashtableEntry[] table, boolean keys) {
        this.table = table;
        this.returnKeys = keys;
        this.index = table.length;
    }

    public boolean hasMoreElements() {
        if (nextEntry != null)
            return true;

        while (index-- > 0)
            if ((nextEntry = table[index]) != null)
                return true;

        return false;
    }

    public Object nextElement() {
        ByteHashtableEntry et = nextEntry;
        if (et == null) {
            // Called without a pending entry, nextElement finds the next non-empty bucket itself,
            // so hasMoreElements is optional.
            while ((index-- > 0) && ((et = table[index]) == null)) {}
        }
        if (et != null) {
            ByteHashtableEntry n = et.next;
            nextEntry = n;
            return returnKeys ? (Object) Integer.valueOf(et.key) : et.value;
        }
        throw new NoSuchElementException("ByteHashtableEnumerator");
    }
}
