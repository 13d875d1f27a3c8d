/*
 * Pairs a JulianDay with an enabled flag, built either from string fields or from typed values.
 * equals and compareTo compare GetJulianDay values and hashCode uses the mDay field, so the
 * enabled flag never affects equality or order. toString formats the day with the application's
 * current date formatter and stores the text in a static table shared by every instance, keyed by
 * formatter pattern plus day so that a pattern change produces new text.
 */
package com.evdevel.data;

import com.evdevel.AbstractApplication;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;

import java.util.Hashtable;

public class DateEntry implements Comparable {
    public JulianDay julianDay;

    public boolean enabled;

    /**
     * Keyed by formatter pattern, a tab, then the day number; entries are only ever added, one per
     * distinct pattern and day shown.
     */
    private static Hashtable displayCache = new Hashtable();
    
    public DateEntry(String day, String enabledFlag) {
        julianDay = new JulianDay(Integer.parseInt(day));
        // Any flag other than "0" enables the entry, and a non-numeric day makes parseInt throw
        // NumberFormatException.
        if (enabledFlag.equals("0"))
            enabled = false;
        else
            enabled = true;
    }

    public DateEntry(int day, boolean enabledFlag) {
        julianDay = new JulianDay(day);
        enabled = enabledFlag;
    }

    public int hashCode() {
        if (julianDay == null)
            return 0;
        else
            return julianDay.mDay;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof DateEntry))
            return false;
        if (this == obj)
            return true;
        else
            return julianDay.GetJulianDay() == ((DateEntry) obj).julianDay.GetJulianDay();
    }

    public JulianDay getJulianDay() {
        return julianDay;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String toString() {
        String cacheKey = AbstractApplication.GetDateFormatter().getPattern() + "\t" + julianDay.GetJulianDay();
        String text = (String)displayCache.get(cacheKey);
        if(text != null) 
        	return text;  
        // A day of -1 shows the localized "cr.noupdate" text instead of a formatted date.
        if (julianDay.GetJulianDay() == -1)
            text = LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"cr.noupdate");
        else
            text = AbstractApplication.GetDateFormatter().format(julianDay.GetGregorianDate());
        
        displayCache.put(cacheKey, text);
        return text;
    }

    public int compareTo(Object obj) {
        DateEntry dateentry = (DateEntry) obj;

        if (dateentry == null)
            return 1;
        int i = julianDay.GetJulianDay() - dateentry.julianDay.GetJulianDay();
        // Reduces the difference to -1, 0 or 1; for example days 10 and 12 differ by -2, which is
        // returned as -1.
        return i != 0 ? i <= 0 ? ((byte) (-1)) : 1 : 0;
    }
}
