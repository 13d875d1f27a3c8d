/*
 * Charset, base URL and regular expressions for one engine's result pages.
 */
package com.evdevel.search;

public class WebDePatterns {
	/**
	 * The greedy group takes everything after the first border div to the end of the input.
	 */
	public static final String resultBlockPattern = "<div\\s+class=\"borderbottom\"></div>(.*)";
	public static final String resultPattern = "<div\\s+class=\"resultContent\">\\s+<h3><span\\s+" +
		"class=\"fileformat\">.*?</span>\\s+<a\\s+href=\"(.*?)\"" +
		"\\s*(?:target=\"_blank\")*>\\s*" +
		"(.*?)\\s*</a>(?:.*?<p>\\s*(.*?)\\s" +
		"*</p>)?";
	public static final String linkPattern = "<div\\s+class=\"resultContent\">\\s+<h3><span\\s+" +
		"class=\"fileformat\">.*?</span>\\s+<a\\s+href=\"(.*?)\"\\s*(?:targ" +
		"et=\"_blank\")*>";
	/**
	 * Anchored at <body rather than <html; the greedy prefix picks the last Weiter link.
	 */
	public static final String nextPagePattern = "<body.*href=\"([^\"]*?)" +
		"\"><span>Weiter";
	public static final String totalCountPattern = "<span>\\d+</span>\\s+" +
		"\\-\\s+<span>\\d+</span>\\s+vo" +
		"n\\s+<span>(.*?)</span>";
	public static final String charset = "ISO-8859-1";
	public static final String baseUrl = "http://suche.web.de";
}
