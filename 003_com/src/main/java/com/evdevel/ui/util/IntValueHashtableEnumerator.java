/*
 * Walks a hashtable's bucket array from the last slot down to the first and follows each bucket's
 * chain through `next`, yielding either the entry keys or their int values boxed as `Integer`.
 * `hasMoreElements` stores the next entry it finds in `nextEntry`, so a following `nextElement`
 * takes it without scanning again.
 */
package com.evdevel.ui.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

class IntValueHashtableEnumerator implements Enumeration
{
    IntValueHashtableEnumerator( IntValueHashtableEntry table[], boolean keys )
    {
        this.table = table;
        this.returnKeys = keys;
        // Starts one past the last slot because both methods decrement `index` before reading a
        // bucket.
        this.index = table.length;
    }
    
    public boolean hasMoreElements()
    {
        if( nextEntry != null )
            return true;
        
        while( index-- > 0 )
        {
            if( (nextEntry = table[index]) != null )
                return true;
        }
        
        return false;
    }
    
    public Object nextElement()
    {
        if( nextEntry == null )
        {
            while( index-- > 0 && ((nextEntry = table[index]) == null) );
        }
        
        if( nextEntry != null )
        {
            IntValueHashtableEntry et = nextEntry;
            // Advancing along the chain first means the same bucket's remaining entries come out
            // before the scan moves to lower slots.
            nextEntry = et.next;
            return returnKeys ? et.key : Integer.valueOf( et.value );
        }
        
        throw new NoSuchElementException( "IntValueHashtableEnumerator" );
    }
    
    boolean returnKeys;
    int index;
    
    IntValueHashtableEntry table[];
    IntValueHashtableEntry nextEntry;
}
