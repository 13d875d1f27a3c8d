package com.evdevel.util;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A day stored as a Julian day number
 */
public abstract class AbstractJulianDay implements Serializable
{
    /** Version for serializable objects */
    public static final long serialVersionUID = 1111111;

    /** The day as Julian day number */
    public int mDay;

    /** An instance of calendar to perform conversions */
    private static GregorianCalendar mCalendar;

    /**
     * Sets the current date
     */
    public AbstractJulianDay()
    {
        // Today's date is taken in the default time zone, so the day number follows local midnight
        // rather than UTC midnight.
        mDay = ToJulian(new Date().getTime());
    }

    /**
     * Sets the day as Julian day
     * 
     * @param msd the day as Julian day
     */
    public AbstractJulianDay(int msd)
    {
        mDay = msd;
    }

    /**
     * Sets this day as year, month, day
     * 
     * @param year
     * @param month month of the year [1 - 12]
     * @param day day of the month [1 - 31]
     */
    public AbstractJulianDay(int year, int month, int day)
    {
        mDay = ToJulian(year, month, day);
    }

    public AbstractJulianDay(Date date)
    {
        int day = 0, month = 0, year = 0;
        // Calendar months are zero-based, so the month is shifted by one before the Julian
        // conversion below.
        GregorianCalendar cal = GetCalendar();
        synchronized (cal)
        {
            cal.setTime(date);
            day = cal.get(Calendar.DAY_OF_MONTH);
            month = cal.get(Calendar.MONTH);
            year = cal.get(Calendar.YEAR);
        }

        mDay = ToJulian(year, month + 1, day);
    }

    /**
     * Gets the Julian day from this
     * 
     * @return the Julian day equivalent
     */
    public int GetJulianDay()
    {
        return mDay;
    }

    /**
     * Gets the day as Gregorian Date
     * 
     * @return the Gregorian Date
     */
    public Date GetGregorianDate()
    {
        return GetGregorianCalendar().getTime();
    }

    /**
     * Gets the day as Gregorian Calendar
     * 
     * @return Gregorian calendar date
     */
    public GregorianCalendar GetGregorianCalendar()
    {
        int a, b, c, d, e, m;
        int year, month, days;

        // 1721119 shifts the count so the year starts in March; that puts the leap day last and
        // keeps the month arithmetic integer-only.
        a = mDay - 1721119;
        b = (4 * a - 1) / 146097;
        c = (4 * a - 1 - 146097 * b) / 4;
        d = (4 * c + 3) / 1461;
        e = (4 * c + 3- 1461 * d + 4) / 4;
        m = (5 * e - 3) / 153;
        days = (5 * e - 3 - 153 * m + 5) / 5;
        year = 100 * b + d;
        
        // m counts months from March (0 = March), so values 10 and 11 are January and February of
        // the next civil year.
        if (m < 10)
            m = m + 3;
        else
        {
            m = m - 9;
            year = year + 1;
        }
        month = m;
        
        // Only year, month and day are set; the time fields keep whatever the new calendar held,
        // which is the current time of day.
        GregorianCalendar cal = GetCalendar();
        synchronized (cal)
        {
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month - 1);
            cal.set(Calendar.DAY_OF_MONTH, days);
        }

        return cal;
    }

    /**
     * Gets one calendar instance to do conversions
     * 
     * @return an instance of Gregorian calendar
     */
    private static GregorianCalendar GetCalendar()
    {
        // A new calendar is built on every call, so the synchronized blocks in callers each lock a
        // different object.
        mCalendar = new GregorianCalendar();
        return mCalendar;
    }

    /**
     * Converts a Gregorian year, month [1 - 12] and day to a Julian day number
     */
    private int ToJulian(int year, int month, int day)
    {
        // Integer division truncates toward zero, and the offsets of 4800 and 4900 years keep the
        // operands positive for years after about -4800. For 2000-01-01 the result is 2451545.
        int julianDays = day - 32075 + 1461 * (year + 4800 - (14 - month) / 12) / 4 
        	+ 367 * (month - 2 + ((14 - month) / 12) * 12) / 12
        	- 3 * ((year + 4900 - (14 - month) / 12) / 100) / 4;
        
        return julianDays;
    }

    /**
     * Translates from milliseconds to Julian day
     * 
     * @param millis time in milliseconds 
     * @return Julian day
     */
    private int ToJulian(long millis)
    {
        int year = 0;
        int month = 0;
        int day = 0;
        
        Calendar cal = GetCalendar();
        synchronized (cal)
        {
            cal.setTimeInMillis(millis);
            year = cal.get(Calendar.YEAR);
            month = cal.get(Calendar.MONTH);
            day = cal.get(Calendar.DAY_OF_MONTH);
            // Converts the zero-based Calendar month to the 1-12 range that ToJulian(int, int,
            // int) expects.
            month++;
        }

        return ToJulian(year, month, day);
    }
}
