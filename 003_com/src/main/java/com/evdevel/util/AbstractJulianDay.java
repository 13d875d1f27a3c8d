/*
 * Holds a date as one integer day number, a Julian Day Number. It is built from epoch
 * milliseconds, from a Date with an optional zone, or from year, month and day, and converts back
 * to a GregorianCalendar or Date at the start or end of that day. The time of day in the input is
 * dropped. Equality and hashing rest on the day number alone.
 */
package com.evdevel.util;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class AbstractJulianDay implements Serializable
{
  public static final long serialVersionUID = 1111111L;

  public AbstractJulianDay()
  {
    mDay = ToJulian(new Date().getTime());
  }

  public AbstractJulianDay(long date)
  {
    mDay = ToJulian(date);
  }

  public AbstractJulianDay(int day)
  {
    mDay = day;
  }

  public AbstractJulianDay(int year, int month, int day)
  {
    mDay = ToJulian(year, month, day);
  }

  public AbstractJulianDay(Date date, TimeZone tz)
  {
    mDay = ToJulian(date, tz);
  }

  public AbstractJulianDay(Date date)
  {
    this(date, null);
  }

  public int GetJulianDay()
  {
    return mDay;
  }

  public Date GetGregorianDate()
  {
    return GetGregorianCalendar().getTime();
  }

  public GregorianCalendar GetGregorianCalendar(boolean aBegin)
  {
    // Turns the day number back into a date using only integer arithmetic. Months are counted from
    // March, so February falls at the end of the year, and j values of 10 and 11 become January
    // and February of the next year. Example: 2451545 gives k = 19, l2 = 99, j = 10 and day 1, so
    // year 1999 rolls over to 2000, month 1, that is 1 January 2000.
    long l1 = mDay - 1721119;
    int k = (int)(4L*l1 - 1L) / 146097;
    l1 = 4L * l1 - 1L - 146097L * k;
    int i = (int)l1 / 4;
    long l2 = (4 * i + 3) / 1461;
    i = (int)(4 * i + 3 - 1461L * l2);
    i = (i + 4) / 4;
    int j = (5 * i - 3) / 153;
    i = 5 * i - 3 - 153 * j;
    i = (i + 5) / 5;
    int year = (int)(100 * k + l2);
    int month = 0;
    if (j < 10)
    {
      month = j + 3;
    } else {
      month = j + 3 - 12;
      year++;
    }

    GregorianCalendar gc = GetCalendar();
    synchronized (gc)
    {
      gc.set(GregorianCalendar.YEAR, year);
      gc.set(GregorianCalendar.MONTH, month-1);
      gc.set(GregorianCalendar.DAY_OF_MONTH, i);

      if (aBegin)
      {
        // HOUR_OF_DAY is the 24-hour field; MILLISECOND is cleared as well.
        gc.set(GregorianCalendar.HOUR_OF_DAY, 0);
        gc.set(GregorianCalendar.MINUTE, 0);
        gc.set(GregorianCalendar.SECOND, 0);
        gc.set(GregorianCalendar.MILLISECOND, 0);
      }
      else
      {
        gc.set(GregorianCalendar.HOUR_OF_DAY, 23);
        gc.set(GregorianCalendar.MINUTE, 59);
        gc.set(GregorianCalendar.SECOND, 59);
      }
    }
    return gc;
  }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof AbstractJulianDay))
      return false;
    return ((AbstractJulianDay)obj).mDay == mDay;
  }

  public int hashCode()
  {
    return mDay;
  }

  public GregorianCalendar GetGregorianCalendar()
  {
    return GetGregorianCalendar(true);
  }

  private static GregorianCalendar GetCalendar()
  {
    return new GregorianCalendar();
  }

  public Date GetGregorianDate(boolean aBegin)
  {
    return GetGregorianCalendar(aBegin).getTime();
  }

  protected static int ToJulian(int year, int month, int day)
  {
    // Converts a Gregorian date to a day number using integer arithmetic only, with month 1-based.
    // (14 - month) / 12 is 1 for January and February only, which counts them as months of the
    // previous year. Example: 2000, 1, 1 gives 1 - 32075 + 2483334 + 336 - 51 = 2451545.
    return day
           - 32075
           + 1461 * (year + 4800 - (14 - month) / 12) / 4
           + 367 * (month - 2 + (14 - month) / 12 * 12) / 12
           - 3 * ((year + 4900 - (14 - month) / 12) / 100) / 4;
  }

  protected static int ToJulian(long date)
  {
    int year = 0;
    int month = 0;
    int day = 0;
    //synchronize the entire Calendar instance not only the set time
    Calendar calendar = GetCalendar();
    synchronized(calendar){
       // Reads the fields in the default time zone, so the same instant can give different day
       // numbers on machines set to different zones.
       calendar.setTimeInMillis(date);
       year = calendar.get(Calendar.YEAR);
       month = calendar.get(Calendar.MONTH)+1;
       day = calendar.get(Calendar.DAY_OF_MONTH);
    }

    return ToJulian(year, month, day);
  }

  protected static int ToJulian(Date date, TimeZone tz)
  {
    int day = 0;
    int month = 0;
    int year = 0;

    GregorianCalendar calendar = GetCalendar();

    //synchronize the entire Calendar instance not only the set time
    synchronized(calendar){
      calendar.setTime(date);
      // The zone is set after the instant, so the fields read next give that instant's date in tz;
      // a null tz keeps the default zone.
      if (tz != null)
        calendar.setTimeZone(tz);
      day = calendar.get(Calendar.DAY_OF_MONTH);
      month = calendar.get(Calendar.MONTH);
      year = calendar.get(Calendar.YEAR);
    }
    return ToJulian(year, month + 1, day);
  }

  /**
   * Public and mutable; equals and hashCode use only this field.
   */
  public int mDay;
}
