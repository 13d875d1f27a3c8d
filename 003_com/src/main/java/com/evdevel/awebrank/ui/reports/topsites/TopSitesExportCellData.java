/*
 * A CellData for exports that also carries a SeName and a QueryName, both set once here. It is
 * built with the URL-id constructor, so the previous position stays at -1.
 */
package com.evdevel.awebrank.ui.reports.topsites;

public class TopSitesExportCellData extends CellData 
{
	private String mSeName;
	private String mQueryName;
	
	public TopSitesExportCellData(int pos, String url, Integer urlId, String seName, String qName)
	{
		super(pos, url, urlId);
		mSeName=seName;
		mQueryName=qName;	
	}
	
	public String GetSeName(){
		return mSeName;
	}
	
	public String GetQueryName(){
			return mQueryName;
	}

}
