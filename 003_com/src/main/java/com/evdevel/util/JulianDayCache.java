package com.evdevel.util;

/**
 * Class used to store cached Long values for julian days, from today back into the past.
 * Uses the initialization-on-demand holder idiom.
 */
public class JulianDayCache {

    /**
     * Specifies caching days started with today, ending number of values in the past
     */
    private static final int CACHE_SIZE = 200;
    
    public static Long parseCachedLong(String julianDay) {
        return cachedLong(Long.parseLong(julianDay));
    }

    // Initialization-on-demand holder idiom
    private static class CacheHolder {

        /**
         * CacheHolder is initialized only from cachedLong, after this class has set TODAY_JULIAN,
         * so the array is filled with the real day value.
         */
        static final Long[] values = new Long[CACHE_SIZE];

        static {
            // index i holds the day i days before today
            for (int i=0; i < values.length; i++) {
                values[i] = TODAY_JULIAN - i;
            }
        }
    }

    /**
     * The cached range is the 200 days up to and including today: TODAY_JULIAN-199 through
     * TODAY_JULIAN. Today maps to index 0 and TODAY_JULIAN-199 maps to index 199.
     */
    public static Long cachedLong(long julianDay) {
        // Java spec: small Longs are cached internally but large Longs are not
        if (julianDay > TODAY_JULIAN || julianDay <= TODAY_JULIAN-CACHE_SIZE) {
            // julianDay is outside cached range; this will be a new Long
            return julianDay;
        }
        // return the cached value
        return CacheHolder.values[(int) (TODAY_JULIAN-julianDay)];
    }

    /**
     * Computed once when the class initializes, so a long-running process keeps that day as the
     * cache's today.
     */
    private static final long TODAY_JULIAN = new JulianDay().GetJulianDay();
}
