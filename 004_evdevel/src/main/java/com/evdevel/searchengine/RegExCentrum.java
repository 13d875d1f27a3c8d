/*
 * Patterns, URL, name and charset for one engine's result pages. The result patterns drop an
 * optional redirect prefix ending in url= from each href, so group 1 holds the target link.
 */
package com.evdevel.searchengine;

/**
 * Contains the Regular Expressions to analyze 
 * the result pages from Centrum ("http://search.centrum.cz") search engine.
 */
public class RegExCentrum {
	
	public static final String kName = "Centrum";
	
	public static final String kSEURL = "http://search.centrum.cz";

	public static final String kEncoding = "ISO-8859-1";

	/**
	 * Group 1 is the result list up to the closing tags that come before a most-visited block or
	 * an advert block. The lazy group stops at the first such block.
	 */
	public static final String kOmitSponsoredRegEx = 
		"<div\\s+class=\"results\\-list\\-wrap\">(.*?)</div>\\s*</div>\\s*</div>\\s*</div>\\s*</li>\\s*</ul>\\s*</div>\\s*" + 
		"(?:<div\\s+class=\"results\\-list\\-wrap most\\-visited\">" +
		"|<div\\s+class=\"results\\-separator\"><hr\\s*/></div>\\s*<div\\s+class=\"results\\-list\\-wrap advert\">" +
		"|<div\\s+class=\"most\\-visited\">)";

	public static final String kRegExAWR = 
		"<li\\s+class=\"p\\d+\">\\s+<div\\s+class=\"entry\\-wrap\">\\s+<h(?:2|3)>\\s+<a[^>]*?\\s+href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:centrum)[.]\\S+?(?:url=))*([^\"]*?)\"\\s*>\\s*(.*?)\\s*</a>(?:.*?<p>\\s*(.*?)\\s*</p>)?";

	public static final String kRegEx =
		"<li\\s+class=\"p\\d+\">\\s+<div\\s+class=\"entry\\-wrap\">\\s+<h(?:2|3)>\\s+<a[^>]*?\\s+" +
		"href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:centrum)[.]\\S+?(?:url=))*(.*?)\"\\s*>";

	public static final String kNextRegEx = 
		"<html.*href=\"(.*?)\"(?:\\s+class=\"velky\")*><strong>Dal[^\"]*?&#187;";

	public static final String kNoResultsRegEx =
		"<strong>\\d+\\D+\\s+(.*?)</strong>";

}
