/*
 * Base URL, name, charset and three regular expressions for one engine: result links, the
 * next-page link and the total count.
 */
package com.evdevel.search;

public class ExaleadPatterns {
	public static final String baseUrl = "http://www.exalead.com";
	public static final String engineName = "Exalead";
	public static final String charset = "UTF-8";
	public static final String linkPattern = "<div\\s+class=\"resultContent\">.*?<a\\s+class=\"title\"" +
		"\\s+href=\"(.*?)\"[^>]*?>";
	/**
	 * The greedy <html.* makes the last "Next page" link win.
	 */
	public static final String nextPagePattern = "<html.*href=\"([^\"]*?)\"[^>]*?>\\s*Next\\s+page";
	public static final String totalCountPattern = "<span\\s+id=\"endIndex\">\\d+</span></span>\\s*of" +
		"\\s+<span\\s+class=\"orange\">(.*?)</span>";
}
