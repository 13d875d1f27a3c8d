/*
 * Host, charset, name and patterns for result links, titles, descriptions and the total count.
 */
package com.evdevel.searchengine;

public class RegExStopdog	{
	public static final String kSEURL = "http://www.stopdog.com";
	/**
	 * Group 3 is the text between the next two br tags, and is null when they are absent.
	 */
	public static final String kRegExAWR = "<li>\\s*<a\\s+href=\"(.*?)\"\\s+target=\"_blank\"\\s+style[^>]*?>(.*?)</a>(?:.*?<br\\s*/>\\s*(.*?)\\s*<br\\s*/>)?";
	public static final String kRegEx = "<li>\\s*<a\\s+href=\"(.*?)\"\\s+target=\"_blank\"\\s+style";
	public static final String kNoResultsRegEx = "\\d+\\s+\\-\\s+\\d+</span>\\s+of\\s+<span\\s+class=\"statusnav_results\">(.*?)</span>";
	public static final String kEncoding = "UTF-8";
	public static final String	kName = "Stopdog";
}
