/*
 * Adds a result page, previous position, URL, domain, search-engine ID and an attached Query to
 * the inherited position and URL ID. From the current and previous positions it derives the icon,
 * text and colour that show how a ranking moved, treating a negative position as missing. The
 * static GetChangeIcon and GetChangeText overloads work without an instance; the instance versions
 * pass mPosition and mPrevPosition.
 */
package com.evdevel.awebrank.db;

import com.evdevel.awebrank.prefs.AppPreferences;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.FilterCombo;

import java.awt.Color;

import javax.swing.ImageIcon;

public class OverviewRankData
	extends SimpleRankData
{
	public static final long serialVersionUID = 1111111L;
	
	protected int mPage;

	/**
	 * -2 is the starting value, and GetChangeIcon tells it apart from other negative values.
	 */
	protected int mPrevPosition = -2;
	
	protected String mURL;
	protected String mDomain;
	protected int mSEId;
	
	protected Query mQuery;	
	
	
	public OverviewRankData()
	{
	}
	
	public OverviewRankData(int page, int position, int urlID)
	{
		super(position, urlID);
		mPage = page;
	}
	
	public String GetURL(){return mURL;}
	public void SetURL(String url){mURL = url;}
	public void SetDomain(String domain){mDomain = domain;}
	public String GetDomain(){return mDomain;}
	public void SetSEId(int seID){mSEId = seID;}
	
	//INSTEAD OF QUERY ID
	public int GetKeyId()
	{
		// Needs a Query attached through AttachQuery first; with none attached, this throws
		// NullPointerException.
		return mQuery.GetID();
	}
	
	public int GetSEId(){return mSEId;}

	public void SetPosition(int pos)
	{
		mPosition = pos;
	}
	
	public void AttachQuery(Query query)
	{
		mQuery = query;
	}
	
	public Query GetAttachedQuery()
	{
		return mQuery;
	}
	
	public int GetPage()
	{
		return mPage;
	}
	
	public int GetPrevPosition()
	{
		return mPrevPosition;
	}
	
	public void SetPrevPosition(int pos)
	{
		mPrevPosition = pos;
	}
	
	public ImageIcon GetChangeIcon()
	{
		return GetChangeIcon(mPosition, mPrevPosition, true);
	}
	
	/**
	 * If the previous position is missing and the current one is too, the icon is 3. If the
	 * current one is present, the icon is 3 only when the previous position is exactly -2 and
	 * instant page monitoring is on, and 6 otherwise. A previous position with no current one
	 * gives icon 7.
	 */
	public static ImageIcon GetChangeIcon(int position, int prevPosition, boolean normForUp)
	{
		int imageID = -1;
		
		if (prevPosition < 0)
		{
			if (position < 0)
			{
				imageID = 3;
			}
			else
			{
				boolean prevPositionAsignedOrInstantPageMonitor = prevPosition != -2;

				// This reduces to prevPosition == -2 && AppPreferences.isInstantPageMonitor().
				boolean startNewEntry = !prevPositionAsignedOrInstantPageMonitor && (prevPositionAsignedOrInstantPageMonitor || AppPreferences.isInstantPageMonitor());
								
				if (startNewEntry)
				{
					imageID = 3;
				}
				else
				{
					imageID = 6;
				}
			}
		}
		else if (position < 0)
		{
			imageID = 7;
		}
		
		if (imageID >= 0)
		{
			return FilterCombo.GetImageIcon(imageID);
		}
		
		// With normForUp true, position 2 and previous 5 give change -3, normChange -1 and icon 4;
		// a move from 5 to 8 gives icon 5, and normForUp false swaps the two.
		int change = position - prevPosition;
		
		int normChange = 0;
		if (change < 0)
		{
			normChange = normForUp ? -1 : 1;
		}
		else if (change > 0)
		{
			normChange = normForUp ?  1 : -1;
		}
		else
		{
			return ReportUtils.notChangedIcon;
		}
		
		
		if (normChange < 0)
		{
			imageID = 4;
		}
		else if (normChange > 0)
		{
			imageID = 5;
		}
		
		return FilterCombo.GetImageIcon(imageID);
	}
	
	public String GetChangeText()
	{
		return GetChangeText(mPosition, mPrevPosition);
	}
	
	/**
	 * A position that disappeared shows the previous position plus one, so previous 4 gives "5".
	 * Two present positions give their distance, so 3 and 7 give "4"; every other case gives an
	 * empty string.
	 */
	public static String GetChangeText(int position, int prevPosition)
	{
		if (prevPosition >= 0 && position < 0)
		{
			int change = prevPosition + 1;
			return Integer.toString(change);
		}
		
		if ((prevPosition >= 0) && (position >= 0))
		{
			int change = position - prevPosition;
			if (change == 0)
			{
				return "";
			}
			
			return Integer.toString(Math.abs(change));
		}
		
		return "";
	}
	
	public static String GetChangeText(float position, float prevPosition)
	{
		if (prevPosition >= 0 && position < 0)
		{
			float change =  prevPosition + 1.0f;
			return ReportUtils.twoDecimalFormat.format(change);
		}
		
		// Unlike the first test, this one also lets NaN through, since every comparison with NaN
		// is false.
		if (!(prevPosition < 0) && !(position < 0))
		{
			float change = position - prevPosition;
			if (change == 0.0f)
			{
				return "";
			}
			
			return ReportUtils.twoDecimalFormat.format(Math.abs(change));
		}
		
		return "";
	}	
	
	/**
	 * Blue when the position number fell, red when it rose, and black when either position is
	 * missing or it is unchanged.
	 */
	public Color GetUpOrDownOverviewColor()
	{
		if (mPrevPosition < 0 || mPosition < 0)
		{
			return Color.BLACK;
		}
		
		int change = mPosition - mPrevPosition;
		
		if (change < 0)
		{
			return Color.BLUE;
		}
		else if (change > 0)
		{
			return Color.RED;
		}
		
		return Color.BLACK;
	}
	
	
	/**
	 * When mSEKeyURLId is 0, the hash mixes the URL ID, the query ID (0 with no query) and the
	 * search-engine ID; otherwise mSEKeyURLId replaces all three. Both positions are always added,
	 * so changing either one changes the hash.
	 */
	public int hashCode()
	{
		int hash = 7;
		
		if (mSEKeyURLId == 0)
		{
			hash = 31 * hash + mURLID;
			hash = 31 * hash + (mQuery == null ? 0 : mQuery.GetID());	
			hash = 31 * hash + mSEId;
		}
		else
		{
			hash = 31 * hash + mSEKeyURLId;
		}
		
		hash = 31 * hash + mPosition;
		hash = 31 * hash + mPrevPosition;
		
		
		return hash;
	}
}
