/*
 * Adds calendar helpers to AbstractJulianDay: day numbers for the first day of the same month,
 * year and week, a display string from the application's date formatter, and equality by mDay.
 */
package com.evdevel.util;

import com.evdevel.AbstractApplication;

import java.util.Date;
import java.util.GregorianCalendar;

public class JulianDay extends AbstractJulianDay
{
  // cache the julian month, for repetitive calls to the same date
  private int mJulianMonth = -1;

  public JulianDay()
  {
      super();
  }

  public JulianDay( int julianDate )
  {
      super(julianDate);
  }

  public JulianDay( int year , int month , int day )
  {
      super(year, month, day);
  }

  public JulianDay( Date date )
  {
      super(date);
  }
  
  public String toString()
  {
    try {
      // If the application formatter throws, the Gregorian date's own toString is used.
      return AbstractApplication.GetDateFormatter().formatDate( GetGregorianDate() );
    } catch (Exception e) {
      return GetGregorianDate().toString();
    }
  }
  
	public int GetJulianMonth()
	{
      if ( mJulianMonth != -1)
      {
          return mJulianMonth;
      }
      
      GregorianCalendar cal = GetGregorianCalendar();
      int month = cal.get( GregorianCalendar.MONTH );
      int year = cal.get( GregorianCalendar.YEAR );
      
      // Calendar months are zero-based, while this constructor takes January as 1, as
      // GetJulianYear's call shows.
      JulianDay d = new JulianDay( year , month + 1 , 1);
      mJulianMonth = d.GetJulianDay();
      
      return mJulianMonth;
	}

    
    public int GetJulianYear()
    {
        GregorianCalendar cal = GetGregorianCalendar();
        int year = cal.get( GregorianCalendar.YEAR );
        JulianDay d = new JulianDay( year , 1 , 1);
        return d.GetJulianDay();
    }
    
    /**
     * Counts back from mDay to the week start. With Sunday first, a Wednesday (4) gives mDay - 3.
     * With Monday first, Wednesday becomes 3 and gives mDay - 2, Monday gives mDay, and Sunday
     * steps back six days to the Monday before.
     */
    public int GetJulianWeek()
    {
        GregorianCalendar cal = GetGregorianCalendar();
        int dayOfWeek = cal.get( GregorianCalendar.DAY_OF_WEEK );
        if ( AbstractApplication.IsMondayFirstDay())
        {
          if( dayOfWeek == GregorianCalendar.SUNDAY )
            return mDay - 6; // get the monday of the week of sunday
          dayOfWeek -= 1;
        }
        return mDay - ( dayOfWeek - 1 );
    }    

	public int hashCode()
	{
    // one JulianDay object is equal to another one representing the same instance in time.
    return toString().hashCode();
  }
    
	public boolean equals(Object object)
	{
     if( !( object instanceof JulianDay ) )
        return false;

    return((JulianDay)object).mDay == mDay;
	}
}
