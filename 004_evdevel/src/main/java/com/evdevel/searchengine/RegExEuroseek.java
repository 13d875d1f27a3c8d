/*
 * Patterns, URL and charset for one engine's result pages. The result patterns take the link from
 * the searchlinktext div, and the AWR one also takes the title and an optional description that
 * ends at the searchlinklink anchor.
 */
package com.evdevel.searchengine;

/**
 * Contains the URL and the Regular Expressions to analyze 
 * the result pages from "euroseek.com" search engine.
 */
public class RegExEuroseek {

	public static final String kRegExAWR = "<div\\s+align=\"left\"\\s+class=\"searchlinktext\">" +
	"\\s+<a\\s+href=\"([^\"]*?)\"[^>]*?>\\s*(.*?)\\s*</a>(?:.*?<br>\\s*(.*?)\\s*<br>\\s*<a\\s+" +
	"[^>]*?class=\"searchlinklink\"[^>]*?>)?";
	
	public static final String kRegEx = 
		"<div\\s+align=\"left\"\\s+class=\"searchlinktext\">" +
		"\\s+<a\\s+href=\"([^\"]*?)\"";
	
	public static final String kNextRegEx =	"<html.*href=\"(.*?)\">\\s*next";
	
	public static final String kNoResultsRegEx = "[(]\\s+\\d+-\\S+\\s+of\\s+(.*?)[)]";

	/**
	 * The greedy group 1 keeps everything after the header range, for example everything after
	 * 'Search Results ( 1-10'.
	 */
	public static final String kOmitSponsoredResultsRegEx = ">Search\\s+Results\\s+[(]\\s*\\d+-\\d+(.*)";

	public static final String kSEURL = "http://euroseek.com";
	
	public static final String kEncoding = "UTF-8";
	
}
