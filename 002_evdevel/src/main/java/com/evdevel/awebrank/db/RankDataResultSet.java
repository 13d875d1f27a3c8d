package com.evdevel.awebrank.db;

import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.resultset.HashtableResultSet;

/**
 * The Class RankDataResultSet.
 */
public class RankDataResultSet extends HashtableResultSet{

	/** The Constant serialVersionUID. */
	public static final long serialVersionUID = 1111111L;
	
	/** The m day. */
	private int mDay;
	
	/** The m report type. */
	private int mReportType;
	
	/** The m is empty. */
	private boolean mIsEmpty = true;
	
	/**
     * Instantiates a new rank data result set.
     * 
     * @param day the day
     * @param reportType the report type
     */
    public RankDataResultSet(int day, int reportType){
		// This constructor's arguments configure the key/value layout of HashtableResultSet.
		super(new int[] {0, -1, 1}, true, false);
		mDay = day;
		mReportType = reportType;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.evdevel.resultset.HashtableResultSet#newrow(String[])
	 */
	public boolean newrow(String [] fields){
		if( mInSync == false ) 
			mInSync = true;
		// Field 0 is the day. Rows for mDay carry page in field 3, position in field 2, and
		// previous position in field 1; other days keep only position and previous position.
		Integer day = Integer.valueOf(fields[0]);
		SimpleRankData data = null;
		
		// report type 3 is the overview report
		if (day.intValue() == mDay)
			if (mReportType == 3)
				data = new OverviewRankData(Integer.parseInt(fields[3]), Integer.parseInt(fields[2]), 
					Integer.parseInt(fields[1]));
			else data = new RankData(Integer.parseInt(fields[3]), Integer.parseInt(fields[2]), 
					Integer.parseInt(fields[1]));
		else
			data = new SimpleRankData(Integer.parseInt(fields[2]), Integer.parseInt(fields[1]));
		
		// Every parsed row marks the set non-empty until CleanupAll resets it.
		PutKeyValue(day, data);
		mIsEmpty = false;
		return false;
	}

	
public void CleanupAll( ){
		
		super.CleanupAll( );
		
		mIsEmpty = true;
		
	}
	
public boolean IsEmpty( ){
	
	return mIsEmpty;
}

public void ShallowCopy( AbstractResultSet rs2 ){
	
	super.ShallowCopy( rs2 );

	// The cast fails with ClassCastException unless rs2 is a RankDataResultSet.
	mIsEmpty = ((RankDataResultSet)rs2).mIsEmpty;
}
}
