/*
 * Base URL, charset and regular expressions for one engine's result pages, taking each target URL
 * from the result link's status-bar script rather than its href.
 */
package com.evdevel.search;

public class DogpilePatterns {
	public static final String baseUrl = "http://www.dogpile.com/dogpile/ws/results";
	public static final String charset = "UTF-8";
	/**
	 * Group 1 is the quoted text assigned to window.status, group 2 the link text and group 3 the
	 * optional description, null when absent.
	 */
	public static final String resultPattern = "<a\\s+id=\"[^\"]*?WebResult_ResultLink\"\\s+" +
		"class=\"resultLink\"\\s+onmouseover=[^>]*?window\\." +
		"status='(.*?)';return[^>]*?>(.*?)</a>" +
		"(?:.*?<span\\s+id=\"[^\"]*?WebResult_ListingDescri" +
		"ption\">\\s*(.*?)\\s*</span>\\s*</div>)?";
	public static final String linkPattern = "<a\\s+id=\"[^\"]*?WebResult_ResultLink\"\\s+" +
		"class=\"resultLink\"\\s+onmouseover=[^>]*?window\\." +
		"status='(.*?)';return";
	public static final String nextPagePattern = "<html.*href=" +
		"\"([^\"]*?)\">Next";
	public static final String resultBlockPattern = "<html.*<div\\s+id" +
		"=\"icePage_SearchResults_ResultsRepeaterByRelevance_Sea" +
		"rchResultGroup\">(.*?)(?:<div\\s+style=\"clear\\:\\s+both\">|</html>)";
}
