/*
 * Host, charset and regex patterns for one result page: linked results, the total count, and the
 * results block that excludes sponsored entries.
 */
package com.evdevel.searchengine;

public class RegExMySpace {

	/**
	 * Groups: 1 is the href, 2 the link text, 3 the text of a later li; the optional tail leaves
	 * group 3 null when that li is absent.
	 */
	public final static String kRegExAWR = "<ul class=\"details\">\\s+<li>\\s+<h4>\\s+<a\\s+class=\"url\"\\s+href=\"(.*?)\">(.*?)</a>(?:.*?<li>\\s*(.*?)\\s*</li>)?";
	public final static String kRegEx = "<ul class=\"details\">\\s+<li>\\s+<h4>\\s+<a\\s+class=\"url\"\\s+href=\"(.*?)\">";
	public final static String kNoResultsRegEx = "\\d+\\-\\d+\\s+of\\s+(.*?)\\s+results";
	public final static String kOmitSponsoredResultsRegEx = "<header><h3>Search\\s+Results</h3></header>(.*?)<nav class=\"pagination\\s+numeric\\s+group\">";
	
	public static final String kSEURL = "http://searchservice.myspace.com";
	public static final String kEncoding = "UTF-8";

}
