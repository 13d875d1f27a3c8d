/*
 * Holds the current and previous Moz rank as floats, and passes the previous-rank date and updated
 * flag to PageRank, which stores them.
 */
package com.evdevel.awebrank.db;

public class MozRank
		extends PageRank
{
	private float mPageRank;
	private float mPrevPageRank; 
	
	public MozRank( float pageRank, float prevPageRank, int prevPageRankDate, boolean updated)
	{
		super(prevPageRankDate, updated);
		mPageRank = pageRank;
		mPrevPageRank = prevPageRank;
	}

	public void SetPageRank(float rank)
	{
	  mPageRank = rank;
	}

	public float GetPageRank()
	{
		return mPageRank;
	}
	
	public void SetPrevPageRank(float rank)
	{
	  mPrevPageRank = rank;
	}

	public float GetPrevPageRank()
	{
		return mPrevPageRank;
	}

}
