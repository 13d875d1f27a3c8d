/*
 * Host, charset, name and patterns for result links, titles, descriptions, the next link and the
 * count.
 */
package com.evdevel.searchengine;

public class RegExParseek {
	public static final String kSEUrl = "http://www.parseek.com/search/";

	public static final String kRegExAWR = "class=i\\s+>\\s+<a\\s+href=\"(.*?)\"\\s+target=\"_blank\"[^>]*?>(.*?)</a>(?:.*?<div\\s+class=d\\s*>(.*?)</div>)?";
	public static final String kRegEx = "class=i\\s+>\\s+<a\\s+href=\"(.*?)\"\\s+target=\"_blank\"";
	/**
	 * Because of the greedy .*, group 1 is the last href that is followed by an empty class
	 * attribute.
	 */
	public static final String kNextRegEx = "html.*href=\"(.*?)\"\\s+class=\"\">";
	public static final String kNoResultsRegEx = "<span\\s+class=\"r\"\\s+>(.*?)</span>";
	public static final String kEncoding = "UTF-8";
	public static final String kName = "Parseek";
}
