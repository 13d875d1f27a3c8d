/*
 * Settings and two regexes for one site's search listing.
 */
package com.evdevel.search;

public class StumbleuponPatterns {

	public static final String engineName = "Stumbleupon";
	public static final String baseUrl = "http://www.stumbleupon.com/search";
	public static final String encoding = "ISO-8859-1";
	/**
	 * Repeated prefixes ending in /to/<segment>/ are skipped, so group 1 starts after the last
	 * one.
	 */
	public static final String resultLink = "<li\\s+class=\"listLi[^>]*?>.*?<h4><a\\s+"
			+ "href=\"(?:[^\"]*?[/]to[/][^/]*?[/])*(.*?)(?:t[:][^\"]*?)*\"\\s*>";
	public static final String totalCount = "<h3 class=\"borderBottom\">(.*?)\\s+total\\s+results";
}
