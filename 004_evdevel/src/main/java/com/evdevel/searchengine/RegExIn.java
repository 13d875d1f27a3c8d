/*
 * Holds the settings for one results page: host, name, a windows-1253 encoding, hit patterns, a
 * next-page pattern and a count pattern.
 */
package com.evdevel.searchengine;

public class RegExIn {
	
	public static final String kSEURL = "http://find.in.gr/";
	public static final String kName = "In";
	
	public static final String kEncoding = "windows-1253";
	/**
	 * The tempered (?!<li><a\s+href=). step keeps the description search inside the current hit,
	 * so a hit that has no description does not take the next one's.
	 */
	public static final String kRegExAWR = "<li><a\\s+href=\"([^\"]*?)\""
		+ ".*?class=\"title\\s+pad\"[^>]*?>"
		+ "(.*?)</a>(?:(?:(?!<li><a\\s+href=).)*?<p\\s+class=\"google-search-result\">"
		+ "(.*?)</p>)?";
	public static final String kRegEx = "<li><a\\s+href=\"([^\"]*?)\""
		+ ".*?class=\"title\\s+pad\"[^>]*?>";
	public static final String kNextRegEx = "<body.*<li\\s+class=\"next\">"
		+ "\\s*<a[^>]*?href=\"([^\"]*?)\"";
	/**
	 * \D+ must match on both sides of the hyphen. "<strong>1 - 10</strong> of
	 * <strong>350</strong>" yields "350", but "1-10" would not match.
	 */
	public static final String kNoResultsRegEx = 
		"<strong>\\d+\\D+\\-\\D+\\d+</strong>.*?<strong>(.*?)</strong>";
}
