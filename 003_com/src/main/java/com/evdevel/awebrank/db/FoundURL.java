/*
 * Carries one found URL: its ID and address, a Google rank with integer values and a Moz rank with
 * float values, and title and description text with their IDs. The rank getters and setters here
 * forward to the two PageRank subclasses, so they share state with the objects returned by
 * GetGooglePageRank and GetMozPageRank. The domain and the path without it are derived from the
 * URL on first request and then cached.
 */
package com.evdevel.awebrank.db;

import com.evdevel.util.TextEscaper;

import java.io.Serializable;

public class FoundURL
	implements Serializable
{
	public static final long serialVersionUID = 1111111L;
	/**
	 * The two-argument constructor gives both current ranks this value, while the previous ranks
	 * and their dates start at -1 and both updated flags start false.
	 */
	public static final int kDefaultRank = -2;
	
	private int mID;
	private String mURL;
	private GoogleRank mGooglePageRank;
	private MozRank mMozPageRank;
	/**
	 * Starts false and changes only through SetPageRankChanged; no rank setter touches it.
	 */
	private boolean mPageRankChanged;

	public String mTitle;
	public String mDescription;
	
	/**
	 * Both IDs start at -1 until SetTitleID or SetDescriptionID is called.
	 */
	public int mTitleID = -1;
	public int mDescriptionID = -1;
	
	private String mURLWithoutDomain;
	private String mDomain;
	
	public FoundURL(int id, String url)
	{
		this(id, url, kDefaultRank, -1, -1, false, (float)kDefaultRank, (float)-1,-1,false);
	}
	
	public FoundURL(int id, String url, int googleRank, int googlePrevRank, int googlePrevRankDate,
					boolean googleRankUpdated, float mozRank, float mozPrevRank, int mozPrevRankDate,
					boolean mozRankUpdated )					
	{
		mID = id;
		mURL = url;
		mGooglePageRank = new GoogleRank(googleRank, googlePrevRank, googlePrevRankDate, googleRankUpdated);
		mMozPageRank = new MozRank(mozRank, mozPrevRank, mozPrevRankDate, mozRankUpdated);
	}
	
	public int GetID()
	{
		return mID;
	}
	
	public void SetID(int id)
	{
		mID = id;
	}
	
	public String GetURL()
	{
		return mURL;
	}
	
	/**
	 * Returns the live rank object, so changes made through it show up in GetGoogleRank and the
	 * other Google getters here.
	 */
	public PageRank GetGooglePageRank()
	{
		return mGooglePageRank;
	}
	
	
	public int GetGoogleRank()
	{
		return mGooglePageRank.GetPageRank();
	}
	
	public void SetGoogleRank(int rank)
	{
		mGooglePageRank.SetPageRank(rank);
	}
	
	public int GetGooglePrevRank()
	{
		return mGooglePageRank.GetPrevPageRank();
	}
	
	public void SetGooglePrevRank(int rank)
	{
		mGooglePageRank.SetPrevPageRank(rank);
	}
	
	public int GetGoogleRankPrevDate()
	{
		return mGooglePageRank.GetPrevPageRankDate();
	}

	public boolean GetGoogleRankUpdated()
	{
		return mGooglePageRank.GetPageRankUpdated();
	}
	
	public void SetGoogleRankUpdated( boolean mGoogleRankd )
	{
		mGooglePageRank.SetPageRankUpdated( mGoogleRankd );
	}
	
	public void SetGoogleRankPrevDate(int date)
	{
		mGooglePageRank.SetPrevPageRankDate(date);
	}	
	
	public PageRank GetMozPageRank()
	{
		return mMozPageRank;
	}
	
	
	public float GetMozRank()
	{
		return mMozPageRank.GetPageRank();
	}
	
	public void SetMozRank(float rank)
	{
		mMozPageRank.SetPageRank(rank);
	}
	
	public float GetMozPrevRank()
	{
		return mMozPageRank.GetPrevPageRank();
	}
	
	public void SetMozPrevRank(float rank)
	{
		mMozPageRank.SetPrevPageRank(rank);
	}	
	
	public int GetMozRankPrevDate()
	{
		return mMozPageRank.GetPrevPageRankDate();
	}

	public boolean GetMozRankUpdated()
	{
		return mMozPageRank.GetPageRankUpdated();
	}
	
	public void SetMozRankUpdated( boolean updated )
	{
		mMozPageRank.SetPageRankUpdated( updated );
	}
	
	public void SetMozRankPrevDate(int date)
	{
		mMozPageRank.SetPrevPageRankDate(date);
	}		
	
	public void SetPageRankChanged(boolean changed)
	{
		mPageRankChanged = changed;
	}
	
	public boolean GetPageRankChanged()
	{
		return mPageRankChanged;
	}	
	
	
	public String toString()
	{
		return mURL;
	}
	
	public void SetTitle(String title)
	{
		this.mTitle = title;
	}
	
	public void SetDescription(String description)
	{
		this.mDescription = description;
	}
	
	public String GetTitle()
	{
		return mTitle;
	}

	public String GetDescription()
	{
		return mDescription;
	}
	
	public int GetDescriptionID()
	{
		return mDescriptionID;
	}
	
	public void SetDescriptionID(int desID)
	{
		mDescriptionID = desID;
	}
	
	public int GetTitleID()
	{
		return mTitleID;
	}
	
	public void SetTitleID(int titleID)
	{
		mTitleID = titleID;
	}
	
	
	/**
	 * Computes the domain once with TextEscaper and caches it; if the result is null, the cache
	 * stays empty and the next call computes it again.
	 */
	public String GetURLDomain()
	{
		if (mDomain == null)
		{
			mDomain = TextEscaper.getDomain(mURL);
		}
		
		return mDomain;
	}
	
	/**
	 * Calls GetURLDomain instead of reading mDomain, so the domain is computed and cached before
	 * it is stripped from the URL.
	 */
	public String GetURLWithoutDomain()
	{
		if (mURLWithoutDomain == null)
		{
			mURLWithoutDomain = TextEscaper.stripDomain(mURL, GetURLDomain());
		}
		
		return mURLWithoutDomain;
	}
}
