package com.evdevel.awebrank.db;

import java.io.Serializable;

/**
 * 
 *	Value for a found URL
 */
public class FoundURL implements Serializable
{
    public static final long serialVersionUID = 1111111L;

   	/** URL ID */
	private int mID;
	
	/** URL associated with this Page rank */
	private String mURL;
	
	/** Google PageRank value */
	private PageRank mGooglePageRank;
	
	/** set to true if the PageRank changed */
	private boolean mPageRankChanged;
	
	/** the default PageRank */
	public static final int kDefaultRank = -2;
	
	public FoundURL(int id, String url)
	{
		// Starts with the default rank and -1 for previous rank and date.
		this(id, url, kDefaultRank, -1, -1);
	}
	
	/**
	 * Creates a new "FoundURL" with all it's data
	 * @param id Id of the URL
	 * @param url the URL
	 * @param googleRank Present rank at google
	 * @param googlePrevRank Previous rank at google
	 * @param googlePrevRankDate The previous date used when calculating the 
	 * 							google rank 
	 */
	public FoundURL(int id, String url, int googleRank, 
		int googlePrevRank, int googlePrevRankDate )
	{
		mID = id;
		mURL = url;
		
		// The true flag marks this as a Google rank; DomainValue passes false for Alexa ones.
		mGooglePageRank = new PageRank(googleRank,
				googlePrevRank, googlePrevRankDate, true);
	}

	
	/**
	 * @return the URL ID
	 */
	public int GetID()
	{
		return mID;
	}
	
	/**
	 * @param id URL ID
	 */
	public void SetID(int id)
	{
		mID = id;
	}
	
	/**
	 * @return the URL 
	 */
	public String GetURL()
	{
		return mURL;
	}
	
	/**
	 * @return the Google PageRank for this URL
	 */
	public PageRank GetGooglePageRank()
	{
		return mGooglePageRank;
	}
	
	/**
	 * @return Google Rank
	 */
	public int GetGoogleRank()
	{
		return mGooglePageRank.GetPageRank();
	}

	/**
	 * @param googleRank Sets the google rank of the URL
	 */
	public void SetGoogleRank(int googleRank)
	{
		mGooglePageRank.SetPageRank(googleRank);
	}

	/**
	 * @return Previous Google rank
	 */
	public int GetGooglePrevRank()
	{
		return mGooglePageRank.GetPrevPageRank();
	}

	/**
	 * @param googlePrevRank Sets the previous google rank of the URL
	 */
	public void SetGooglePrevRank(int googlePrevRank)
	{
		mGooglePageRank.SetPrevPageRank(googlePrevRank);
	}

	/**
	 * @return Previous Google Rank Date. 
	 */
	public int GetGoogleRankPrevDate()
	{
		return mGooglePageRank.GetPrevPageRankDate();
	}

	/**
	 * @param googlePrevRankDate Sets the previous google rank date of the URL
	 */
	public void SetGoogleRankPrevDate(int googlePrevRankDate)
	{
		mGooglePageRank.SetPrevPageRankDate(googlePrevRankDate);
	}

	/**
	 * @param changed The mPageRankChanged flag to set.
	 */
	public void SetPageRankChanged(boolean changed)
	{
		mPageRankChanged = changed;
	}
	
	/**
	 * @return Returns the mPageRankChanged.
	 */
	public boolean GetPageRankChanged()
	{
		return mPageRankChanged;
	}

	/**
	* @return the url printed as string 
	*/
	@Override
	public String toString() 
	{
			return mURL;
	}

}
