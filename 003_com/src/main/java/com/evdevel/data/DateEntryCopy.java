/*
 * Builds a new DateEntry with the same day number and enabled flag as the given entry.
 */
package com.evdevel.data;

public class DateEntryCopy extends DateEntry 
{
    public DateEntryCopy( DateEntry d ) 
    {
        super( d.getJulianDay().mDay, d.enabled );
    }

}
