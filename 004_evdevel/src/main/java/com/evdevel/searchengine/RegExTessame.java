package com.evdevel.searchengine;

/**
 * Constants for scraping one search site: address, name, encoding, and patterns for results, the
 * next page and the match count.
 */
public class RegExTessame
{
	public static final String kSEUrl = "http://www.tessame.com";
	public static final String kName = "Tessame";
	public static final String kEncoding = "ISO-8859-1";
	/**
	 * Group order differs here: group 1 is the title, optional group 2 the description, and group
	 * 3 the URL text after "Url:"; the anchor's href is not captured.
	 */
	public static final String kRegExAWR = "\\d+\\.\\s*<a\\s+href=\"[^\"]*?\"\\s*>(.*?)</a>(?:.*?<tr>\\s*<td[^>]*?><font\\s+face=[^>]*?>\\s*(.*?)\\s*</font>)?.*?<strong>Url\\:</strong>\\s+(.*?)</font>";
	public static final String kRegEx = "<strong>Url\\:</strong>\\s+(.*?)</font>";
	public static final String kNextRegEx = "<html.*<a\\s+href=\"(.*?)\">Next\\s+Page";
	/**
	 * Group 1 is the count between "Found" and "Matches", trimmed.
	 */
	public static final String kNoResultsRegEx = ">\\s*Found\\s*<strong>\\s*(.*?)\\s*</strong>\\s*Matches<";
}
