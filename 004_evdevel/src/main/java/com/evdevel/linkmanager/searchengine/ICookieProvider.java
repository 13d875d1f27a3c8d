package com.evdevel.linkmanager.searchengine;

/*
 * Lets a search engine decide whether cookies are accepted
 */
public interface ICookieProvider
{
	/* Allow this search engine to give us cookies when doing search */
	public boolean AllowCookies(String url);
}
