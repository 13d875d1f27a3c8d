/*
 * Regexes, base URL and charset for a search results page whose entries sit in details lists.
 */
package com.evdevel.search;

public class MySpacePatterns {

	public static final String resultWithDetails = "<ul class=\"details\">\\s+<li>\\s+<h4>\\s+<a\\s+class=\"url\"\\s+href=\"(.*?)\">(.*?)</a>(?:.*?<li>\\s*(.*?)\\s*</li>)?";
	public static final String resultLink = "<ul class=\"details\">\\s+<li>\\s+<h4>\\s+<a\\s+class=\"url\"\\s+href=\"(.*?)\">";
	public static final String totalCount = "\\d+\\-\\d+\\s+of\\s+(.*?)\\s+results";
	/**
	 * Group 1 is everything between the Search Results header and the pagination nav, narrowing
	 * the page to the result entries.
	 */
	public static final String resultsSection = "<header><h3>Search\\s+Results</h3></header>(.*?)<nav class=\"pagination\\s+numeric\\s+group\">";
	public static final String baseUrl = "http://searchservice.myspace.com";
	public static final String encoding = "UTF-8";

}
