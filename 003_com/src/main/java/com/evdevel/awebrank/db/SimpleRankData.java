/*
 * Holds one rank position together with a combined id and an optional URL id; the class is
 * serializable and keeps one shared instance for the not-ranked case.
 */
package com.evdevel.awebrank.db;

import java.io.Serializable;

public class SimpleRankData implements Serializable {
	public static final long serialVersionUID = 1111111L;

	

	private static SimpleRankData mNotRankedSimpleRankData;
	/**
	 * Builds the shared instance on the first call and returns that same object on every later
	 * call; its position and combined id are both -1.
	 */
	public static SimpleRankData GetNotRankedSimpleRankData()
	{
		if(mNotRankedSimpleRankData == null){
			mNotRankedSimpleRankData = new SimpleRankData(-1,-1);
		}
		return mNotRankedSimpleRankData;
	}

	protected int mPosition, mSEKeyURLId;
	protected int mURLID = -1;

	/**
	 * -2 is distinct from the -1 position of the not-ranked instance.
	 */
	public static final int kNotUpdatedPosition =-2;


	public SimpleRankData()
	{

	}

	public SimpleRankData(int pPosition, int pSEKeyURLId)
	{
		mSEKeyURLId = pSEKeyURLId;
		mPosition=pPosition;

	}

	public int GetPosition()
	{
		return mPosition;
	}

	public void SetSEKeyURLId(int pSEKeyURLId)
	{
		mSEKeyURLId = pSEKeyURLId;
	}



	public int GetSEKeyURLId()
	{
		return mSEKeyURLId;
	}

	public int GetURLID()
	{
		return mURLID;
	}

	public void SetURLID(int pId)
	{
		mURLID = pId;
	}

	
	public String toString()
	{
		return "urlid: " + " | " + "combinedid: " + mSEKeyURLId  + " | " + "position: " + mPosition;
	}
	
	public int hashCode()
	{ 
		int lResult = 7;
		// A combined id of 0 falls back to the URL id. For example, combined id 0, URL id 5 and
		// position 3 give (7*31+5)*31+3 = 6885.
		lResult = lResult * 31 + (mSEKeyURLId == 0 ? mURLID : mSEKeyURLId);
		lResult = lResult * 31 + mPosition;
		return lResult;
	}


}
