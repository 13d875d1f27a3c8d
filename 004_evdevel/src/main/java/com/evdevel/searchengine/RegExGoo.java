/*
 * Regex sources for another result page; results lie between SEARCH-RESULTS comment markers, and
 * the result count sits in an RN comment.
 */
package com.evdevel.searchengine;

public class RegExGoo
{
	public static final String kSEURL = "http://search.goo.ne.jp/";
	public static final String kEncoding = "EUC-JP";
	
	public static final String kExcludeSponsoredRegEx = "<\\!--SEARCH-RESULTS-->(.*)<\\!--/SEARCH-RESULTS-->";
	public static final String kExtractNRRegEx = "<\\!--RN=(.*?)-->";
	/**
	 * Group 1 stops before the first sitesearch parameter, encoded or plain:
	 * href="a.html&sitesearch=x" gives "a.html".
	 */
	public static final String kRegExALM = "<div\\s+class=\"res\">\\s+.*?<a[^>]*?\\s+href=\"([^\"]*?)(?:%26sitesearch%3D[^\"]*?|&sitesearch=[^\"]*?)*\"[^>]*?" +
		"onclick=\"return\\s+cc\\('search',this,'\\d+'\\)\"\\s+class=\"link\"\\s*>";
	public static final String kRegExAWR = "<div\\s+class=\"res\">\\s+.*?<a[^>]*?\\s+href=\"([^\"]*?)\"[^>]*?" +
		"onclick=\"return\\s+cc\\('search',this,'\\d+'\\)\"\\s+class=\"link\"\\s*>" +
		"((?:(?!</a>).)*?)" +
		"</a>(?:(?!<div\\s+class=\"res\">).)*?<p>(.*?)</p>";	
}
