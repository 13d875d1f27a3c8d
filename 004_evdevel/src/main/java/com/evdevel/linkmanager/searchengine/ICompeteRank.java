/*
 * Gives the URL of a domain's stats page and reads rank, visits and unique visitors from that
 * page.
 */
package com.evdevel.linkmanager.searchengine;

public interface ICompeteRank
{
	public String GetURL(String domain); 
	public long GetCompeteRank(StringBuffer page, String domain);
	public long GetVisits(StringBuffer page, String domain);
	public long GetUniqueVisitors(StringBuffer page, String domain);
}
