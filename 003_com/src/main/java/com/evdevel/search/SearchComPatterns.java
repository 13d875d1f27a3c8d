/*
 * Base URL, charset and regexes for a result list of title and description paragraphs.
 */
package com.evdevel.search;

public class SearchComPatterns {

	public static final String baseUrl = "http://www.search.com";
	public static final String encoding = "UTF-8";
	/**
	 * Group 1 is the href, group 2 the title text, and group 3 the desc paragraph when present,
	 * otherwise unmatched.
	 */
	public static final String resultWithDescription = "<li><p\\s+class=\"title\"><a\\s+href=\"([^\"]*?)\"[^>]*?>(.*?)</a>(?:.*?<p class=\"desc\">(.*?)</p>)?";
	public static final String resultLink = "<li><p\\s+class=\"title\"><a\\s+href=\"([^\"]*?)\"";
	public static final String nextLink = "<html.*href=\"(.*?)\"(?:[^>]*?)>next";
	public static final String totalCount = "of\\s+about\\s+<b>(.*?)</b>";
}
