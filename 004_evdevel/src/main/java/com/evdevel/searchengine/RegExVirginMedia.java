package com.evdevel.searchengine;

/**
 * Constants for scraping one search site: address, encoding, name, and patterns that cut off
 * sponsored entries, read results, find the next page and read the total.
 */
public class RegExVirginMedia
{
	public static final String kSEUrl = "http://search.virginmedia.com/";
	/**
	 * Group 1 starts after the "Web results" heading and, being greedy, runs to the last "/result"
	 * comment.
	 */
	public static final String kOmitSponsoredRegEx = "<html.*<h3[^>]*?>Web\\s+results(.*)<!\\-\\-\\s+/result\\s+\\-\\->";
	/**
	 * Group 1 is the href, group 2 the title, and the optional group 3 the trimmed summary.
	 */
	public static final String kRegExAWR = "<div\\s+class=\"result\\s+clearfix\">\\s*<div\\s+class=\"result\\-title\"><a\\s+href=\"([^\"]*?)\"[^>]*?>(.*?)</a>(?:.*?<p\\s+class=\"result\\-summary\">\\s*(.*?)\\s*</p>)?";
	public static final String kRegEx = "<div\\s+class=\"result\\s+clearfix\">\\s*<div\\s+class=\"result\\-title\"><a\\s+href=\"([^\"]*?)\"";
	/**
	 * The greedy prefix makes group 1 the last href before "Next".
	 */
	public static final String kNextRegEx = "<html.*href=\"(.*?)\">Next";
	public static final String kNoResultsRegEx = "<span\\s+class=\"results-total\">(.*?)</span>";
	public static final String kEncoding = "UTF-8";
	public static final String kName = "Virgin Media";
}
