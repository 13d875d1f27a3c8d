/*
 * Base for both rank types, holding the previous-rank date and an updated flag; the flag lives in
 * the field mPageRankDate, which GetPageRankUpdated and SetPageRankUpdated read and write.
 */
package com.evdevel.awebrank.db;

import java.io.Serializable;

public class PageRank implements Serializable
{
	public static final long serialVersionUID = 1111111L;
	
	private int mPrevPageRankDate;
	private boolean mPageRankDate;
	
	public PageRank(int prevPageRankDate, boolean updated)
	{
		mPrevPageRankDate = prevPageRankDate;
		mPageRankDate = updated;
	}

	public void SetPrevPageRankDate(int date)
	{
	  mPrevPageRankDate = date;
	}

	public int GetPrevPageRankDate()
	{
		return mPrevPageRankDate;
	}
	
	public boolean GetPageRankUpdated()
	{
		return mPageRankDate;
	}
	
	public void SetPageRankUpdated( boolean update)
	{
		mPageRankDate = update;
	}
	

}
