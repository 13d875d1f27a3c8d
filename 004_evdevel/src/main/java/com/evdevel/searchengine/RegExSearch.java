/*
 * Host, charset and patterns for result links, titles, descriptions, the next link and the
 * approximate count.
 */
package com.evdevel.searchengine;

public class RegExSearch	{
	public static final String kSEURL = "http://www.search.com";
	public static final String kEncoding = "UTF-8";

	public static final String kRegExAWR = "<li><p\\s+class=\"title\"><a\\s+href=\"([^\"]*?)\"[^>]*?>(.*?)</a>(?:.*?<p class=\"desc\">(.*?)</p>)?";
	public static final String kRegEx = "<li><p\\s+class=\"title\"><a\\s+href=\"([^\"]*?)\"";
	public static final String kNextRegEx = "<html.*href=\"(.*?)\"(?:[^>]*?)>next";
	/**
	 * Group 1 is the bold text after of about.
	 */
	public static final String kNoResultsRegEx = "of\\s+about\\s+<b>(.*?)</b>";
}
