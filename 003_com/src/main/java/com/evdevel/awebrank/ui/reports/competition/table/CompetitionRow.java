package com.evdevel.awebrank.ui.reports.competition.table;

import java.util.Vector;

/**
 * Class that represents one row for CompetitionTabel
 *
 */
public class CompetitionRow extends Vector
{

    public CompetitionRow( int rowSize )
    {
        // The size is only the initial capacity; the row starts empty.
        super( rowSize );
    }

    /**
     * Returns the number of columns that this 
     * CompetitionRow contains
     * @return number of columns this object has
     */
    public int GetColumnNumber()
    {
        return size();
    }
    
    /**
     * Returns the object from at the index specified and null if the index is invalid
     * 
     * @param index
     * @return the object from index
     */
    public Object GetColumnDataAt( int index )
    {
        Object data = null;
        try
        {
            // Any failure, such as an index out of range, gives null instead of an exception, so
            // short rows render as empty cells.
            data = get( index );
        }
        catch ( Exception ex )
        {
            // invalid index, null is returned
        }
        return data;
    }
    
    /**
     * Add an row object Vector to the object 
     * @param value
     */
    public void SetColumnData( Vector value )
    {
        // Replaces the contents; the passed vector is copied, and later changes to it do not reach
        // this row.
        removeAllElements();
        addAll( value );    // here addAll(Collection c) will be called
    }
}
