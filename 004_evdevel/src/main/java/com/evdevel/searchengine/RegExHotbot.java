/*
 * Holds the patterns for scraping one results page. It has hit patterns, next-page patterns for
 * several regional layouts, a result-count pattern and the encoding.
 */
package com.evdevel.searchengine;

public class RegExHotbot {

	public static final String kSEUrl = "http://www.hotbot.com/";
	
	/**
	 * [^>]*? lets other attributes come before href in the same anchor tag. Requiring the
	 * onmouseover handler ties the match to a real result link.
	 */
	public static final String kRegExAWR = "<p\\s+class=\"res\">.*?<a\\s+[^>]*?"
		+ "href=\"([^\"]*?)\"\\s+onmouseover=\"return[^>]*?>"
		+ "\\s*(.*?)\\s*</a>"
		+ "(?:.*?<br\\s*/>(.*?)<span\\s+class=\"grn)?";
	
	public static final String kRegEx = "<p\\s+class=\"res\">.*?<a\\s+[^>]*?"
		+ "href=\"([^\"]*?)\"\\s+onmouseover=\"return[^>]*?>";
	
	/**
	 * Matches numbered headings such as "3. <a href=...>" and captures the link.
	 */
	public static final String kRegExCommons = "<h\\d+\\s+id=\"rs\">\\d+\\.\\s*"
		+ "<a\\s+href=\"(.*?)\">";
	
	public static final String kNextRegEx = "<html.*<a\\s+"
		+ "href\\s*=\\s*\"(.*?)\">(?:\\s+|<strong>)Next(?:\\s+|</strong>)";
		
	/**
	 * For "(Showing Results 1 - 10 of 5,000)", the two \S+ consume "10" and "of", so group 1 is
	 * "5,000".
	 */
	public static final String kNoResultsRegExUS = "[(]Showing\\s+Results\\s+1\\s+-\\s+\\S+"
		+ "\\s+\\S+\\s+(.*?)[)]";
	
	public static final String kNextRegExUK = "<html.*href=\"(.*?)\""
		+ "(?:\\s+class=\"nav\")*>(?:Forward|Suivant|Verder|\\s*Next)";
		
	/**
	 * Group 1 here is greedy, unlike the other next-page patterns.
	 */
	public static final String kNextRegExDE = "<html.*href=\"(.*)\"\\s+.*(?:Vorw&auml;rts)</a>";
	public static final String kEncoding = "UTF-8";
			
}
