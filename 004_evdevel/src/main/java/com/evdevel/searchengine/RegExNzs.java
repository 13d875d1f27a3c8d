/*
 * Host, ISO-8859-1 charset and patterns for result links, titles, descriptions and the total
 * count.
 */
package com.evdevel.searchengine;

public class RegExNzs {
	public static final String kSEUrl = "http://search.nzs.com";
	
	public static final String kEncoding = "ISO-8859-1";
	/**
	 * Group 1 drops everything through the last &url= and any trailing &rk= parameters.
	 */
	public static final String kRegExAWR = "<li[^>]*?>.*?<span\\s+class=\"tle\"><a\\s+href=\"(?:[^\"]*?&url=)*([^\"]*?)(?:&rk=[^\"]*?)*\"[^>]*?>\\s*(.*?)\\s*</a>(?:.*?<p>\\s*(.*?)\\s*</p>)?";
	public static final String kRegEx = "<li[^>]*?>.*?<span\\s+class=\"tle\"><a\\s+href=\"(?:[^\"]*?&url=)*([^\"]*?)(?:&rk=[^\"]*?)*\"";
	public static final String kNoResultsRegEx = "\\d+\\s+\\-\\s+\\d+</strong>\\s+of\\s+<strong>(.*?)</strong>";
}
