/*
 * Host, charset and patterns for numbered result rows, the next link and the site count.
 */
package com.evdevel.searchengine;

public class RegExPhantis {
	public static final String kSEURL = "http://world.phantis.com";
	
	public static final String kEncoding = "UTF-8";
	/**
	 * Groups: 1 is the anchor text, 2 an optional gr description, 3 the URL text inside a
	 * commented-out link that comes before the text/html note.
	 */
	public static final String kRegExAWR = "\\d+\\.</b></td>\\s+<td><a\\s+href=[^>]*?>\\s*(.*?)\\s*</a>(?:.*?<span class=gr>\\s*</td></tr><tr><td></td><td>\\s*(.*?)\\s*</span>)?.*?<small\\s+class=gr><!--\\s+<[^>]*?>\\s+-->([^<]*?)<!--\\s+</A>\\s+-->\\s+<!\\-\\-\\s+\\(text/html";
	/**
	 * Uses the same row anchor but captures only the commented URL.
	 */
	public static final String kRegEx = "\\d+\\.</b></td>\\s+<td><a\\s+href=.*?<small\\s+class=gr><!--\\s+<[^>]*?>\\s+-->([^<]*?)<!--\\s+</A>\\s+-->\\s+<!\\-\\-\\s+\\(text/html";
	public static final String kNextRegEx = "<html.*HREF=\"(.*?)\"><SMALL>Next";
	public static final String kNoResultsRegEx = "<div\\s+id=sitesfound>\\s+Sites\\s+\\d+\\-\\d+\\s+of\\s+<B>(.*?)</B>";
}
