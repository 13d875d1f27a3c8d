/*
 * Base URL, charset and regexes for a directory listing that has no total-count pattern.
 */
package com.evdevel.search;

public class UkDirectoryPatterns {

	public static final String engineName = "UkDirectory";
	public static final String encoding = "ISO-8859-1";
	public static final String baseUrl = "http://www.ukdirectory.co.uk";
	/**
	 * Group 1 is the title with any leading number such as 12. dropped, group 2 the paragraph
	 * text, and group 3 the second link's text.
	 */
	public static final String resultWithDescription = "<li><h3><a\\s+href=\".*?target=\"_blank\"\\s+rel=\"nofollow\">(?:\\d+\\.\\s*)?(.*?)</a>"
			+ "</h3>\\s*<p\\s+width=\"75%\">(.*?)<br\\s*/>\\s+<a\\s+href=.*?target=\"_blank\"\\s+rel=\"nofollow\">(.*?)</a>";
	public static final String resultLink = "<li><h3><a\\s+href=\".*?<a\\s+href=.*?target=\"_blank\"\\s+rel=\"nofollow\">(.*?)</a>";
	public static final String nextLink = "<html.*href=\"(.*?)\">Next";
}
