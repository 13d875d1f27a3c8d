/*
 * Scraping constants for one engine's pages; group 1 of each pattern captures a link, next-page
 * URL, count or remaining text.
 */
package com.evdevel.searchengine;

public class RegExIxquick {

	public static final String kSEUrl = "http://ixquick.com/";
	public static final String kName = "Ixquick";
	public static final String kEncoding = "UTF-8";
	/**
	 * Each link is read from the status text set in onMouseOver, not from an href.
	 */
	public static final String kRegEx = "<td>\\s+<div>.*?(?:target='_blank'|target=\"_blank\").*?onMouseOver=\"window.status='(.+?)';\\s+return true;\"";
	public static final String kNextRegEx = "</a>&nbsp;\\s*&nbsp;&nbsp;<a href=\"(.*?)\"\\s*class=\"numbers\">Next\\s*&gt;&gt;";
	public static final String kNoResultsRegEx = "from\\s+at\\s+least\\s+(.*?)\\s+matching";
	public static final String kIgnoreSponsored = "<HTML.*<td\\s+width=72\\s+BGCOLOR='#F7F9FF'>(.*)";
}
