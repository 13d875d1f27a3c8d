/*
 * Base URL, charset and result, link and count patterns for one engine.
 */
package com.evdevel.search;

public class NzsPatterns {
	/**
	 * Group 1 takes what follows the last &url= and drops any &rk= tail: for href
	 * "r?a=1&url=x&rk=2" it is "x".
	 */
	public static final String resultPattern = "<li[^>]*?>.*?<span\\s+class=\"tle\"><a\\s+href=\"" +
		"(?:[^\"]*?&url=)*([^\"]*?)(?:&rk=[^\"]*?)*\"[^>]*?>\\s*(.*?)\\s*</a>" +
		"(?:.*?<p>\\s*(.*?)\\s*</p>)?";
	public static final String linkPattern = "<li[^>]*?>.*?<span\\s+class=\"tle\"><a\\s+href=\"" +
		"(?:[^\"]*?&url=)*([^\"]*?)(?:&rk=[^\"]*?)*\"";
	public static final String totalCountPattern = "\\d+\\s+\\-\\s+\\d+</strong>\\s+of\\s+<strong>(.*?)</strong>";
	public static final String baseUrl = "http://search.nzs.com";
	public static final String charset = "ISO-8859-1";
}
