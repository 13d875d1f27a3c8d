package com.evdevel.linkmanager.searchengine;

/*
 * Depending on the kind of agent that fetches pages from a server,
 * the server may respond differently. For example a web crawler
 * may be blocked for a certain server while a web browser not. 
 */
public interface IUserAgent
{
	/* Returns the key name equivalent for the User-Agent */
	public String GetUserAgent();
}
