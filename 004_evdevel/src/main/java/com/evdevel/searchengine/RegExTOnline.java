/*
 * Constants for scraping one search site: base address, page encoding, name, and patterns for
 * result links, full result entries and the approximate total.
 */
package com.evdevel.searchengine;

public class RegExTOnline
{
	public static final String kSEUrl = "http://suche.t-online.de";
	/**
	 * Group 1 is the link, group 2 the title, and the optional group 3 the teaser, so group 3 is
	 * null when no teaser follows.
	 */
	public static final String kRegExUrlTitleDescription = "<li\\s+class=\"tsc_Content\"><a\\s+class=\"tsc_result_title[^\"]*?\"\\s+id=\"tscc.www.\\d+.title\"\\s+href=\"(.*?)\"\\s+target=\"_blank\">(.*?)</a>(?:.*?<span\\s+class=\"tsc_result_teaser tsc_block\">(.*?)</span>)?";
	public static final String kRegEx = "<li\\s+class=\"tsc_Content\"><a\\s+class=\"tsc_result_title[^\"]*?\"\\s+id=\"tscc.www.\\d+.title\"\\s+href=\"(.*?)\"\\s+target=\"_blank\">";
	/**
	 * Group 1 is the total after a range such as "1-10 von ca. ", ending at the next whitespace.
	 */
	public static final String kNoResultsRegEx = "\\d+\\-\\d+\\s+von\\s+ca\\.\\s+(.*?)\\s+";
	public static final String kEncoding = "UTF-8";
	public static final String kName = "TOnline";
}
