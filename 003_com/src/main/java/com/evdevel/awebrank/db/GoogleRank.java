/*
 * Holds the current and previous Google rank as ints, and passes the previous-rank date and
 * updated flag to PageRank, which stores them.
 */
package com.evdevel.awebrank.db;

public class GoogleRank
		extends PageRank
{
	private int mPageRank;
	private int mPrevPageRank;
	
	public GoogleRank(int pageRank, int prevPageRank, int prevPageRankDate, boolean updated)
	{
		super(prevPageRankDate, updated);
		mPageRank = pageRank;
		mPrevPageRank = prevPageRank;
	}

	public void SetPageRank(int rank)
	{
	  mPageRank = rank;
	}

	public int GetPageRank()
	{
		return mPageRank;
	}
	
	public void SetPrevPageRank(int rank)
	{
	  mPrevPageRank = rank;
	}

	public int GetPrevPageRank()
	{
		return mPrevPageRank;
	}

}
