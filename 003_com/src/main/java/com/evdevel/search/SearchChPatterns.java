/*
 * Base URL, name, charset and regular expressions for one engine.
 */
package com.evdevel.search;

public class SearchChPatterns {
	public static final String baseUrl = "http://www.search.ch";
	public static final String engineName = "Search.ch";
	public static final String charset = "ISO-8859-1";
	public static final String resultPattern = "<td\\s+valign=\"top\"(?:\\s+style=\"(?:padding-left[:]\\d+ex;)*\")*><a\\s+href=\"" +
		"([^\"]*?)\"\\s+class=\"www_result_title\">(.*?)</a>" +
		"(?:.*?<div\\s+class=\"www_result_desc\">(.*?)</div>)?";
	public static final String linkPattern = "<td\\s+valign=\"top\"(?:\\s+style=\"(?:padding-left[:]\\d+ex;)*\")*><a\\s+href=\"([^" +
		"\"]*?)\"\\s+class=\"www_result_title\"";
	/**
	 * The greedy prefix selects the last link whose text starts with any of four next-page words;
	 * N.*chste matches any characters between N and chste.
	 */
	public static final String nextPagePattern = "<html.*<a\\s+href=\"(.*?)\">" +
		"(?:N.*chste|Suivante|Next|Seguente)";
	public static final String totalCountPattern = "von&nbsp;ca[.]\\s+<b>(.*?)</b>\\s+gefundenen";
}
