/*
 * Patterns, URL, name and charset for one engine's result pages, in plain and AWR variants for the
 * results, the next-page link and the result count.
 */
package com.evdevel.searchengine;

/**
 * Contains the URL and the Regular Expressions to analyze 
 * the result pages from Gigablast search engine.
 */
public class RegExGigablast {
	
			
	public static final String kSEURL = 
		"http://www.gigablast.com";

	public static final String kName = "Gigablast";

	public static final String kEncoding = "UTF-8";

	public static final String kRegEx =
		"\\s+<a\\s+href=http[:]//([^<]*?)><font\\s+size=[+]0>";

	public static final String kNextRegExAWR = "<html.*href=\"(.*?)\"><b><font\\s+size=\\+0>Next";
		
	
	public static final String kNextRegEx = 
		"<center>(?:<a\\s*href=\".*\"><b><font\\s+size=[+]0>.*)*\\s*" +
		"<a\\s+href=\"(.*?)\"><b><font\\s+size=[+]0>Next";
	
	
	public static final String kNoResultsRegEx = 
		"of\\s+about\\s*<b>(.*?)</b>"; 

	public static final String kRegExAWR = 
		"(?:<td\\s+class=\"colWidth\">|<br>\\s+<br>)\\s+<a\\s+href=([^>]*?)><font\\s+size=\\+0>";

	public static final String kNoResultsRegExAWR = 
		"Results\\s+<b>\\d+</b>\\s+to\\s+<b>\\d+</b>\\s+of\\s+about\\s+<b>(.*?)</b>\\s+for";
	
	}
