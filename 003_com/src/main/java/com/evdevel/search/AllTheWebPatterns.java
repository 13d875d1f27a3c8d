/*
 * Charset, base URL and regular expressions for one engine's result pages: results region, each
 * result, URLs, next page and total count.
 */
package com.evdevel.search;

public class AllTheWebPatterns {
	/**
	 * Group order differs from the sibling pattern classes: 1 is the title, 2 the optional teaser,
	 * 3 the displayed URL text; no href is captured.
	 */
	public static final String resultPattern = "<p\\s+class=\"result\"\\s+id=\"res\\d+\"><span\\s+" +
		"class=\"resTitle\"><a\\s+class=\"res\"\\s+href=[^>]*?>\\s*(.*?)" +
		"\\s*</a>.*?(?:<span\\s+class=\"resTeaser\">\\s*(.*?)\\s*</span>" +
		".*?)?<span\\s+class=\"resURL\">(.*?)</span>";
	public static final String urlPattern = "<span\\s+class=\"resURL\">(.*?)</span>";
	public static final String resultBlockPattern = "<div\\s+class=\"resultWell\">(.*)</html>";
	public static final String nextPagePattern = "Result\\sPage.*href=\"" +
		"(?:http://\\S+[.](?:rds.yahoo)[.]\\S+?(?:/[*][*]))*(.*?)\"\\sclass" +
		"=\"rnavLink\">Next</a>";
	public static final String totalCountPattern = "<span\\s+class=\"ofSoMany\">\\s*(.*?)\\s*</span>";
	public static final String charset = "UTF-8";
	public static final String baseUrl = "http://www.alltheweb.com/";
}
