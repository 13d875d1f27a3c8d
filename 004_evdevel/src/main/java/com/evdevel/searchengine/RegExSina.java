/*
 * Host, charset and patterns for the content block, result links, titles, descriptions and the
 * count.
 */
package com.evdevel.searchengine;

public class RegExSina	{
	public static final String kSEURL = "http://google.sina.com";
	public static final String kEncoding = "UTF-8";
	public static final String kOmitSponsoredRegEx = "\\-\\->\\s+<div\\s+id=\"content\">(.*?)</html>";
	public static final String kRegExAWR = "<div\\s+class=\"conts\">\\s+<div\\s+class=\"stitle\"><a\\s+href=\"(.*?)\"\\s+target=\"_blank\">(.*?)</a>(?:.*?<div\\s+class=\"text\">(.*?)</div>)?";
	public static final String kRegEx = "<div\\s+class=\"conts\">\\s+<div\\s+class=\"stitle\"><a\\s+href=\"(.*?)\"\\s+target=\"_blank\">";
	/**
	 * Because of the greedy .*, group 1 is the last em text that comes before an em holding a
	 * number range.
	 */
	public static final String kNoResultsRegEx = "<html.*<em>([^<]*?)</em>[^<]*?<em>\\d+\\-\\d+";
}
