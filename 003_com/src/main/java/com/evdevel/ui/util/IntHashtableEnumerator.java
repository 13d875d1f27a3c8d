/*
 * Walks the bucket array from the last index down to zero, following each bucket's chain through
 * next, and returns each entry's key or value boxed as an Integer. The two methods share the index
 * and current cursor: current holds the next entry not yet returned, so hasMoreElements may be
 * called repeatedly without skipping entries.
 */
package com.evdevel.ui.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates the keys or the values stored in an array of
 * IntKeyValueHashtableEntry buckets.
 */
class IntHashtableEnumerator implements Enumeration
{
    boolean                    returnKeys;
    int                        index;
    IntKeyValueHashtableEntry[] buckets;
    IntKeyValueHashtableEntry   current;

    IntHashtableEnumerator( IntKeyValueHashtableEntry[] buckets, boolean returnKeys )
    {
        this.buckets    = buckets;
        this.returnKeys = returnKeys;
        // Starts one past the end because both methods decrement before reading a bucket.
        index           = buckets.length;
    } // IntHashtableEnumerator
    
    public boolean hasMoreElements()
    {
        if( current != null )
            return true;
        while( index-- > 0 )
            if( (current = buckets[ index ]) != null )
                return true;
        return false;
    } // hasMoreElements
    
    public Object nextElement()
    {
        // Only scans ahead when hasMoreElements has not already found the next entry.
        if( current == null )
            while( index-- > 0 && (current = buckets[ index ]) == null );
        if( current != null ) {
            IntKeyValueHashtableEntry entry = current;
            current = entry.next;
            return returnKeys ? Integer.valueOf( entry.key ) : Integer.valueOf( entry.value );
        } // if
        throw new NoSuchElementException( "IntHashtableEnumerator" );
    } // nextElement
} // IntHashtableEnumerator
