/*
 * Represents one page entry of a website, shown as a tree node with its URL in black. Equality and
 * hashing use only the id, so two entries with the same id are equal even when their URLs differ.
 * The constructor does not set the domain, which stays null until SetDomain is called.
 */
package com.evdevel.keywordanalyzer;

import com.evdevel.ui.IRenderTreeNode;

import java.awt.Color;

public class WebsiteURL implements IRenderTreeNode
{
	private int mId;
	private String mURL;
	private String mDomain;

	public WebsiteURL( String url, int id )
	{
		mURL = url;
		mId = id;
	}

	public int GetId()
	{
		return mId;
	}

	public String GetURL()
	{
		return mURL;
	}

	public String GetDisplayString()
	{
		return mURL;
	}

	public Color GetForegroundColor()
	{
		return Color.BLACK;
	}

	@Override
	public String toString()
	{
		return mURL;
	}

	@Override
	public int hashCode()
	{
		return mId;
	}

	@Override
	public boolean equals( Object obj )
	{
		if ( obj instanceof WebsiteURL )
		{
			return hashCode() == obj.hashCode();
		}
		return false;
	}

	public void SetDomain( String domain )
	{
		mDomain = domain;
	}

	public String GetDomain()
	{
		return mDomain;
	}
}
