/*
 * Host, name, ISO-8859-1 charset and patterns for result links, titles, descriptions and the next
 * link.
 */
package com.evdevel.searchengine;

public class RegExSearchSwitzerland {
	public final static String kSEURL = "http://www.search.ch";
	public final static String kName = "Search.ch";
	
	public final static String kEncoding = "ISO-8859-1";
	
	/**
	 * The style attribute is optional and may hold zero or more padding-left entries; group 3 is
	 * null when there is no description div.
	 */
	public final static String kRegExAWR = "<td\\s+valign=\"top\"(?:\\s+style=\"(?:padding-left[:]\\d+ex;)*\")*><a\\s+href=\"([^\"]*?)\"\\s+class=\"www_result_title\">(.*?)</a>(?:.*?<div\\s+class=\"www_result_desc\">(.*?)</div>)?";
	public final static String kRegEx = "<td\\s+valign=\"top\"(?:\\s+style=\"(?:padding-left[:]\\d+ex;)*\")*><a\\s+href=\"([^\"]*?)\"\\s+class=\"www_result_title\"";
	public final static String kNextRegEx = "<html.*<a\\s+href=\"(.*?)\">(?:N.*chste|Suivante|Next|Seguente)";
	public final static String kNoResultsRegEx = "von&nbsp;ca[.]\\s+<b>(.*?)</b>\\s+gefundenen";
}
