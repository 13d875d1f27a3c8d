package com.evdevel.searchengine;

/**
 * The kSplitRegEx and Italian beta patterns cut out only the organic results list, and kRegEx is
 * then run on that text.
 */
public class RegExMSN
{
    public static final String kName						= "MSN";
	public static final String kEncoding 					= "UTF-8";
	public static final String kArabicEncoding 				= "iso-8859-1";
	public static final String kNoResultsRegEx  			= "<span[^>]*?id=\"count\">\\s*\\d+-\\d+\\s+\\S+\\s+(.*?)</span>";   //<span id="count">Results 1-10 of 52,946</span>
	public static final String kNextRegEx  				= "<html.*?<a\\s+class=\"sb_pagN\"\\s+href=\"(.*?)\"[^>]*?>";
	
	public static final String kSplitRegEx  		= "<div\\s+id=\"results\".*?><h2(?:\\s+class=\"hide\")*>Results</h2><ul>(.*?)</ul></div>";
	public static final String kOmitSponsoredBetaItRegEx  	= "<div\\s+id=\"results\"><h2\\s+class=\"hide\">Risultati</h2><ul>(.*?)</a>[.]</div>";
	
	/**
	 * The optional prefix skips msn redirects ending in "9SE/1?". The capture ends at a quote or
	 * "&amp;&amp;".
	 */
	public static final String kRegEx 				= "<li[^<]*?<h3><a\\s+(?:target=\"_blank\"\\s+)*href=\"(?:\\S*http://\\S+[.](?:msn)[.]\\S+?(?:9SE/1[?]))*(.*?)(?:\"|&amp;&amp;)";
}
