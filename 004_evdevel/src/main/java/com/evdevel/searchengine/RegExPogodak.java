/*
 * Host, charset, name and patterns for result links, the next-page link and the total count.
 */
package com.evdevel.searchengine;

public class RegExPogodak {
	public static final String kSEUrl = "http://www.pogodak.hr";
	
	/**
	 * Group 1 is the text after redirect= in the href.
	 */
	public static final String kRegEx = "<li\\s+class=\"[^\"]*?\">.*?<a\\s+href=\"\\S+redirect=(.*?)\"\\s+onMouseOver=\"window";
	public static final String kNextRegEx = "<html.*href=\"(.*?)\"\\s+class=\"results_pages_link\"><strong>Sljed[^<]*?stranica";
	public static final String kNoResultsRegEx = "\\s+\\d+-\\d+</span><span\\s+class=\"main_smalltitle_red\">\\s+od\\s+(.*?)</span>";
	public static final String kEncoding = "UTF-8";
	public static final String kName = "Pogodak";
}
