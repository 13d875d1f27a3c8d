/*
 * Holds settings and patterns for one site's listing pages.
 */
package com.evdevel.searchengine;

public class RegExAlexa
{
	public static final String kName = "Alexa";
	public static final String kEncoding = "UTF-8";
	public static final String kSEUrl = "http://www.alexa.com/";
	
	/**
	 * Any prefix through /siteinfo/ is skipped, so href "/siteinfo/example.com" yields group 1
	 * "example.com".
	 */
	public static final String kRegExGatherLinks = "<div\\s+class=\"site\\-listing\">\\s*<a" +
														"\\s+href=\"(?:[^\"]*?/siteinfo/)*(.*?)\"" +
														"[^>]*?>";
	
	public static final String kNextRegEx = "<html.*href='(.*?)'>Next";
	public static final String kNoResultsRegEx = "\\d+\\s+(?:\\-|to)\\s+\\d+\\s+out\\s+of\\s+(.*?)\\s+sites";
}
