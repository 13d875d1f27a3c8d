/*
 * Holds one analyzed website as a tree node: its domain, id, index, color and the list of page
 * entries that KeywordAnalyzerProgress reads as WebsiteURL objects. The list is kept as the very
 * object passed in, so the caller's later changes show here. The display text and toString both
 * pass the domain through IdnUtil.toUnicodeUrl.
 */
package com.evdevel.keywordanalyzer;

import com.evdevel.ui.IRenderTreeNode;
import com.evdevel.ui.util.IdnUtil;

import java.awt.Color;
import java.util.ArrayList;

public class Website implements IRenderTreeNode
{
	private int mId;
	private String mDomain;
	private ArrayList mURLs;
	private Color mColor;
	private int mIndex;

	public Website( String domain, int id, ArrayList urls, Color color, int index )
	{
		mDomain = domain;
		mId = id;
		mURLs = urls;
		mColor = color;
		mIndex = index;
	}

	public String GetDomain()
	{
		return mDomain;
	}

	public int GetId()
	{
		return mId;
	}

	public ArrayList GetURLs()
	{
		return mURLs;
	}

	public Color GetColor()
	{
		return mColor;
	}

	public int GetIndex()
	{
		return mIndex;
	}

	public String GetDisplayString()
	{
		return IdnUtil.toUnicodeUrl( mDomain );
	}

	public Color GetForegroundColor()
	{
		return mColor;
	}

	@Override
	public String toString()
	{
		return IdnUtil.toUnicodeUrl( mDomain );
	}

	public void SetID( int id )
	{
		mId = id;
	}
}
