/*
 * Base URL, charset, name and regular expressions for one engine: a results region, each result,
 * links, next page and total count.
 */
package com.evdevel.search;

public class VirginMediaPatterns {
	public static final String baseUrl = "http://search.virginmedia.com/";
	/**
	 * Group 1 is greedy, so it runs from the Web results heading to the last "/result" comment.
	 */
	public static final String resultBlockPattern = "<html.*<h3[^>]*?>Web\\s+results(.*)<!\\-\\-\\s+/" +
		"result\\s+\\-\\->";
	public static final String resultPattern = "<div\\s+class=\"result\\s+" +
		"clearfix\">\\s*<div\\s+class=\"re" +
		"sult\\-title\"><a\\s+href=\"([^\"]" +
		"*?)\"[^>]*?>(.*?)</a>(?:.*?<" +
		"p\\s+class=\"result\\-summary\">\\s*" +
		"(.*?)\\s*</p>)?";
	public static final String linkPattern = "<div\\s+class=\"result\\s+" +
		"clearfix\">\\s*<div\\s+class=\"re" +
		"sult\\-title\"><a\\s+href=\"([^\"]" +
		"*?)\"";
	/**
	 * The greedy prefix selects the last Next link.
	 */
	public static final String nextPagePattern = "<html.*href=\"(.*?)\">Next";
	public static final String totalCountPattern = "<span\\s+class=\"results-total\">(.*?)</span>";
	public static final String charset = "UTF-8";
	public static final String engineName = "Virgin Media";
}
