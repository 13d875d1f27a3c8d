/*
 * Holds the name, the encodings and the patterns for one results page. The patterns isolate the
 * results region, skip sponsored blocks, take hit links (with title and description in the beta
 * form), find the next page and read the hit count.
 */
package com.evdevel.searchengine;

public class RegExMSN {
	public final static String kName = "MSN";
	public final static String kEncoding = "UTF-8";
	/**
	 * This is a second encoding, kept apart from the default UTF-8.
	 */
	public final static String kArabicEncoding = "iso-8859-1";
	
	/**
	 * For "1-10 of 2,340 results", \S+ takes "-" and "of", and group 1 is "2,340".
	 */
	public static final String kNoResultsRegEx = 
		"<span[^>]*?id=\"count\">\\s*\\d+\\s*\\S+\\s*\\d+\\s+\\S+\\s+"
		+"(?:\\D+\\s+)*(.*?)\\s+[^<]*?</span>";
	
	/**
	 * The lazy <html.*? selects the first link with class sb_pagN.
	 */
	public final static String kNextRegEx = "<html.*?<a\\s+"
				+ "href=\"([^\"]*?)\"\\s+class=\"sb_pagN\"[^>]*?>";
	
	/**
	 * Group 1 is the text from the results div to the closing html tag.
	 */
	public final static String kSplitRegEx = 
		"<div\\s+id=\"results\"[^>]*?>(.*?)</html>";
		
	public final static String kOmitSponsoredBetaItRegEx = 
		"<div\\s+id=\"results\"><h2\\s+class=\"hide\">Risultati</h2><ul>"
		+ "(.*?)</a>[.]</div>";
	
	/**
	 * This pattern strips tracking prefixes ending in "9SE/1?". Group 1 then ends at a quote, at
	 * "&amp;&amp;", or before a colon followed by a quote or by slash and quote.
	 */
	public final static String kRegEx = 
		"<li.*?<div\\s+class=\"sb_tlst\"><h3><a\\s+(?:target=\"_blank\"\\s+)*"
		+ "href=\"(?:\\S*http://\\S+[.](?:msn)[.]\\S+?(?:9SE/1[?]))*"
		+ "(.*?)(?:\"|&amp;&amp;|[:]\"|[:][/]\")";
		
	public final static String kUrlFromPageResultRegex4 =
		"<div\\s+id=\"results\">(.*)</html>";
		
	/**
	 * This extends kRegEx with onclick attributes and a "record.aspx?path=" prefix, and adds group
	 * 2 for the title and group 3 for the optional description paragraph.
	 */
	public static final String kRegExBeta =
		"<li.*?<div\\s+class=\"sb_tlst\"><h3><a\\s+"
		+ "(?:target=\"_blank\"\\s+|onclick=\"[^>]*?\"\\s+)*"
		+ "href=\"(?:\\S*http://\\S+[.](?:msn)[.]\\S+?(?:9SE/1[?]))*"
		+ "(?:record.aspx[?]path=)*"
		+ "(.*?)(?:\"|&amp;&amp;|[:]\"|[:][/]\")"
		+ "[^>]*?>"
		+ "(.*?)</a></h3>(?:(?:(?:<div\\s+class=\"sb_tsuf\">"
		+ "<a href=[^>]*?>[^<]*?</a></div>)*</div>"
		+ "|</div><a\\s+class=[^>]*?></a>)*<p>(.*?)</p>)?";
		
}
