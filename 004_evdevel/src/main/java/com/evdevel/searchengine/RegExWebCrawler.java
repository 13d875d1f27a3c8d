package com.evdevel.searchengine;

/**
 * The URL comes from the status-bar text in onMouseOver, not from the href.
 */
public class RegExWebCrawler
{
	public static final String kSEURL = "http://msxml.webcrawler.com";
	public static final String kEncoding = "UTF-8";
	public static final String kRegEx = "class=\"resultsLink\"\\s+onMouseOver=\"window.status='(.*?)';return";
	public static final String kNextRegEx = "<html.*href=\"(.*?)\">Next";
	/**
	 * Either "&nbsp;" plus whitespace or plain whitespace may follow the heading.
	 */
	public static final String kNoResultsRegEx = "All\\s+Search\\s+Engines(?:&nbsp;\\s+|\\s+)\\d+\\s+\\-\\s+\\d+\\s+of\\s+(.*?)</span>";
}
