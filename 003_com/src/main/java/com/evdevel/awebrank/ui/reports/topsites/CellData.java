/*
 * Holds one site entry of the top-sites table: its zero-based position, previous position, URL,
 * display text, URL id, up to four rank values, a selection flag, a URL color and a set of matched
 * pages. GetPageRank maps the numbers 0 to 3 onto the GoogleRank, AlexaRank, MozRank and domain
 * MozRank fields, so the renderer and comparator can pick a rank by index. Equality is decided by
 * URL alone, with a trailing slash on this cell's URL tolerated.
 */
package com.evdevel.awebrank.ui.reports.topsites;

import com.evdevel.awebrank.db.AlexaRank;
import com.evdevel.awebrank.db.GoogleRank;
import com.evdevel.awebrank.db.MozRank;
import com.evdevel.awebrank.db.PageRank;
import com.evdevel.resultset.IntHashSetResultSet;
import com.evdevel.util.TextEscaper;

import java.awt.Color;
import java.io.Serializable;

public class CellData implements Serializable 
{
	public static final long serialVersionUID = 1111111L;

	public Integer mURLID;	
	
	public String mURL;
	private String mDisplayString;
	public int mPosition;
	/**
	 * Starts at -1; the two-argument constructor overwrites it with -2, while the URL-id
	 * constructor leaves -1 in place.
	 */
	public int mPrevPosition = -1;

	private GoogleRank mGooglePageRank;
	private AlexaRank mAlexaPageRank;
	private MozRank mMozPageRank;
	private MozRank mDomainMozRank;

	private boolean mIsSelected;
	private IntHashSetResultSet mMatchedPages = null;
	
	private Color mColor;
	
	public int GetPosition()
	{
		return mPosition;
	}	
	public int GetPrevPosition()
	{
		return mPrevPosition;
	}

	/**
	 * Any number outside 0 to 3 returns null, and so does an index whose rank was never set.
	 */
	public PageRank GetPageRank(int number)
	{
		PageRank pr = null;
		switch(number)
		{
			case 0:
				pr = mGooglePageRank;
				break;
				
			case 1:
				pr = mAlexaPageRank;
				break;
		
			case 2:
				pr = mMozPageRank;
				break;
			
			case 3:
				pr = this.mDomainMozRank;
				break;
				
			default:
				break;
		}
		
		return pr;
	}

	public void SetGooglePageRank(GoogleRank gpr)
	{
		mGooglePageRank = gpr;
	}	

	public void SetAlexaPageRank(AlexaRank apr)
	{
		mAlexaPageRank = apr;
	}	
	
	public void SetMozPageRank(MozRank mpr)
	{
		mMozPageRank = mpr;
	}	

	public void SetDomainMozRank(MozRank mpr)
	{
		mDomainMozRank = mpr;
	}	

	public GoogleRank GetGooglePageRank()
	{
		return mGooglePageRank;
	}	

	public AlexaRank GetAlexaPageRank()
	{
		return mAlexaPageRank;
	}	

	public MozRank GetMozPageRank()
	{
		return mMozPageRank;
	}	

	public MozRank GetDomainMozRank()
	{
		return mDomainMozRank;
	}	

	
	public Color GetURLColor()
	{
		// With no color set, the URL is drawn in black.
		if (mColor == null)
			return Color.BLACK;
		return mColor;
	}

	public void SetURLColor(Color color)
	{
		mColor = color;
	}

	public boolean IsSelected()
	{
		return mIsSelected;
	}

	public void SetSelected(boolean selected)
	{
		mIsSelected = selected;
	}

	public String GetDisplayString()
	{
		return mDisplayString;
	}

	public void SetDisplayString(String displayString)
	{
		mDisplayString = displayString;
	}
	
	public CellData(int position, String url)
	{
		// A cell made without a previous position gets -2, which differs from the field's default
		// of -1.
		this(position, url, -2);
	}

	public CellData(int position, String url,int prevPosition)
	{		
		mPosition = position;
		mURL = url;
		mPrevPosition = prevPosition;
	}

	/**
	 * Creates an empty CellData with the given url_id
	 */
	public CellData(int position, String URL, Integer URL_ID)
	{
		// This constructor leaves the display string, the ranks and the color null and the
		// previous position at -1.
		mPosition = position;
		mURL = URL;
		mURLID=URL_ID;
	}

	/**
	 * A constant hash stays consistent with equals, which treats URLs that differ only by a
	 * trailing slash as equal, at the cost of every cell sharing one bucket.
	 */
	public int hashCode()
	{
		return 0;
	}

	public boolean equals(Object obj)
	{
		if  (!(obj instanceof CellData))
		{
			return false;
		}
		CellData cell_d = (CellData) obj;
		// A null mURL on this cell throws NullPointerException here.
		boolean equals = mURL.equals(cell_d.mURL);
		if (equals)
			return true;

		// Only this cell's URL is trimmed, and only when it ends in "/": "a.com/" matches "a.com",
		// but "a.com" compared to "a.com/" stays false.
		if (mURL.endsWith("/"))
		{
			equals = TextEscaper.removeTrailingSlash(mURL).equals(cell_d.mURL);
		}
		return equals;
	}
	
	public String GetURL()
	{
		return mURL;
	}
	
	public Integer GetURLID(){
		return mURLID;
	}
	
	public String toString()
	{
		return mPosition + " " + mURL;
	}

	public void SetMatchedPages(IntHashSetResultSet pages)
	{
		mMatchedPages = pages;
	}

	public IntHashSetResultSet GetMatchedPages()
	{
		return mMatchedPages;
	}
}
