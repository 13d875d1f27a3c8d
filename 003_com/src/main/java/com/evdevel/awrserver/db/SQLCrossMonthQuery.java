package com.evdevel.awrserver.db;

/**
 * This class extends the query information with a date interval type and a
 * start and end date
 *
 */
public class SQLCrossMonthQuery extends SQLQuery {

    public static final long serialVersionUID = 1111111L;

    private int mDateIntervalType;

    private int mStartDate;

    private int mEndDate;

    /**
     * constructor
     * 
     * @param destDbCode
     * @param dateIntervalType
     */
    public SQLCrossMonthQuery( int destDbCode, int dateIntervalType ){
        super( destDbCode );
        mDateIntervalType = dateIntervalType;
        // -1 marks the start and end dates as not yet set.
        mStartDate = mEndDate = -1;
    }

    /**
     * get the type of the interval
     * 
     * @return the date interval type
     */
    public int GetDateIntervalType(){
        return mDateIntervalType;
    }

    /**
     * reset the internal fields so that the query can be reused
     */
    @Override
    public void Reset(){
        // Clears the select text and the dates; the interval type and database code survive for
        // reuse.
        super.Reset();
        mStartDate = -1;
        mEndDate = -1;
    }

    /**
     * get the start date
     * 
     * @return the start date
     */
    public int GetStartDate(){
        return mStartDate;
    }

    /**
     * set the start date
     * 
     * @param startDate
     */
    public void SetStartDate( int startDate ){
        mStartDate = startDate;
    }

    /**
     * get the end date
     * 
     * @return the end date
     */
    public int GetEndDate(){
        return mEndDate;
    }

    /**
     * set the end date
     * 
     * @param endDate
     */
    public void SetEndDate( int endDate ){
        mEndDate = endDate;
    }

    @Override
    public String toString(){
        // E.g. type 2 with unset dates and no select gives "dateSql 2 -1 -1" and a tab. The chars
        // join as text because the left operand is already a String.
        return "dateSql " + mDateIntervalType + ' ' + mStartDate + ' ' + mEndDate
               + '\t' + ( ( mSqlSelect == null ) ? "" : mSqlSelect );
    }

}
