/*
 * Host, charset, name and patterns for result links, titles, descriptions, the next link and the
 * total.
 */
package com.evdevel.searchengine;

public class RegExSensis {
	public static final String kSEUrl = "http://www.sensis.com.au/";
	
	/**
	 * Group 1 drops a prefix through the last &target= and any &clickPos= suffix, keeping the
	 * target address.
	 */
	public static final String kRegExAWR = "<h4\\s+class=\"title\">\\s*<a\\s+href=\"(?:\\S+&target=)*(.*?)(?:&clickPos=[^\"]*?)*\"\\s+(?:onclick=|title=)[^>]*?>\\s*(.*?)\\s*</a>(?:.*?<div\\s+class=\"descriptionClass\">\\s*(.*?)\\s*</div>)?";
	public static final String kRegEx = "<h4\\s+class=\"title\">\\s*<a\\s+href=\"(?:\\S+&target=)*(.*?)(?:&clickPos=[^\"]*?)*\"\\s+(?:onclick=|title=)";
	/**
	 * Because of the greedy .*, this picks the last link whose text starts with Next.
	 */
	public static final String kNextRegEx = "<html.*href=\"(.*?)\"[^>]*?>Next";
	public static final String kNoResultsRegEx = "\\d+</b>\\s+of\\s+about\\s+<b>(.*?)</b>\\s+for";
	public static final String kEncoding = "ISO-8859-1";
	public static final String kName = "Sensis";
}
