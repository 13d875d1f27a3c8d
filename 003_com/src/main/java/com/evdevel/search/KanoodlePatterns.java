/*
 * Constants for a result page whose target URLs sit inside a JavaScript pop_window call.
 */
package com.evdevel.search;

public class KanoodlePatterns {

	public static final String engineName = "Kanoodle";
	public static final String encoding = "UTF-8";
	public static final String baseUrl = "http://www.kanoodle.com/";
	/**
	 * Group 1 is the link text, optional group 2 the text between two br tags, and group 3 the
	 * address that follows the fixed prefix inside pop_window.
	 */
	public static final String resultWithDetails = "<a\\s+class=\"results\"[^>]*?>\\s*(.*?)\\s*</a>(?:.*?<br>\\s*(.*?)\\s*<br>)?.*?JavaScript:\\s+pop_window[(]'"
			+ "http://web.archive.org/web/[*]/(.*?)'[)];";
	public static final String popupUrl = "JavaScript:\\s+pop_window[(]'http://web.archive.org/web/[*]/(.*?)'[)];";
	public static final String nextLink = "<html.*href=\"(.*?)\">Next<a>";
	public static final String totalCount = "</b>\\s+of\\s+about\\s+<b>(.*?)</b>";
}
