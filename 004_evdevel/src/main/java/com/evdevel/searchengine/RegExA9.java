/*
 * Holds the encoding, base URL and regular expressions for one search engine; group 1 of each
 * pattern captures an href value or the result count.
 */
package com.evdevel.searchengine;

public class RegExA9
{
	public static final String kName = "A9";
	public static final String kEncoding = "UTF-8";
	public static final String kSEUrl = "http://a9.com";
	public static final String kRegEx = "\"\\s+href=\"(.*?)\"\\s+target";
	public static final String kNoResultsRegEx = "<div\\s+class=\"resResultCount\">(.*?)\\s+";	
	/**
	 * The lazy capture stops before any trailing %3FSubscriptionId parameter.
	 */
	public static final String kRegExALM = "<div\\s+class=\"resBlockHead\">" +
												"\\d*\\s*" +
												"<a\\s+onclick=\"return\\s+lck\\(event\\)\"\\s+onmousedown=\"return\\s+lck\\(event\\)\"" +
												"(?:\\s+target=\"[^\"]*?\")*" +
												"\\s+href=\"(.*?)" +
												"(?:%3FSubscriptionId[^\"]*?)*\""; 
}
