/*
 * Constants for reading another engine's result pages: a base URL, the page charset and two
 * regexes.
 */
package com.evdevel.search;

public class GoogleItPatterns {

	public static final String baseUrl = "http://www.google.it";
	public static final String engineName = "Kataweb";
	public static final String resultLink = "(?:(?:<div class=g>(?:<!--m-->)?\\s*).*?(?:<td\\s+valign=top>)*|<div class=g[^>]*?>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)\\s*<h2\\s+class=r><a\\s+href=\"([^>]*?)\"\\s+(?:[^>]*?onmousedown=[^>]*?>|class=\\S+>)";
	/**
	 * Skips the bold first and last range numbers and captures the next bold text, the total, in
	 * group 1.
	 */
	public static final String totalCount = "align=right\\s+nowrap><font\\s+size=-1>(?:.*?)<b>\\d+</b>\\s*-\\s*<b>\\d+</b>(?:.*?)<b>(.*?)</b>";
	public static final String encoding = "ISO-8859-1";

}
