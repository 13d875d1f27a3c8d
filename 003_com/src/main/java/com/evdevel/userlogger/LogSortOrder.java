package com.evdevel.userlogger;

/**
 * Constants used for sorting
 */
public class LogSortOrder{
    /**
     * No sort order
     */
    public static final int ORDER_NONE = -1;
    /**
     * These values overlap with each other. ORDER_ASCENDING equals ORDER_BY_FIRST (0), and
     * ORDER_NONE equals ORDER_BY_NONE_REVERSED (-1), so the two groups cannot be told apart by
     * value.
     */
    public static final int ORDER_ASCENDING = 0;

    /**
     * Sort descending
     */
    public static final int ORDER_DESCENDING = 1;

    /**
     * Sort by Type
     */
    public static final int ORDER_BY_TYPE = 2;

    /**
     * Sort by Source
     */
    public static final int ORDER_BY_SOURCE = 3;

    public static final int ORDER_BY_NONE_REVERSED = -1;
    /**
     * Sort by first digit
     */
    public static final int ORDER_BY_FIRST = 0;

    /**
     * Sort by second digit;
     */
    public static final int ORDER_BY_SECOND = 1;

    /**
     * Sort by third digit;
     */
    public static final int ORDER_BY_THIRD = 4;

    /**
     * Sort by fourth digit;
     */
    public static final int ORDER_BY_FOURTH = 5;

    /**
     * Sort by sixth digit;
     */
    public static final int ORDER_BY_SIXTH = 7;

    /**
     * Sort by seventh digit;
     */
    public static final int ORDER_BY_SEVENTH = 8;

    /**
     * Sort by eighth digit;
     */
    public static final int ORDER_BY_EIGHTH = 9;

    /**
     * Sort by ninth digit;
     */
    public static final int ORDER_BY_NINTH = 10;

    /**
     * Sort by tenth digit;
     */
    public static final int ORDER_BY_TENTH = 11;
    
    /**
     * Sort by eleventh digit;
     */
    public static final int ORDER_BY_ELEVENTH = ORDER_BY_TYPE;

    /**
     * Sort by twelfth digit;
     */
    public static final int ORDER_BY_TWELFTH = ORDER_BY_SOURCE;

    /**
     * With 12 and 6, the digit constants cover 0, 1 and 4 to 12 without gaps. 2 and 3 are the type
     * and source orders.
     */
    public static final int ORDER_BY_THIRTEENTH = 12;
    
    public static final int ORDER_BY_FOURTEENTH = 6;

}
