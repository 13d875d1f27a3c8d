package com.evdevel.searchengine;

/**
 * Contains the Regular Expressions to analyze 
 * the result pages from Dmoz ("http://search.dmoz.org") search engine.
 */
public class RegExDmoz {
	
	/**
	 * Group 3, the description after the dash, is optional and may be null.
	 */
	public static final String kRegExAWR = "<li\\s+class=\"[^\"]*?\">\\s*" +
	"<a\\s+href=\"([^\"]*?)\">\\s*(.*?)\\s*</a>(?:.*?\\s*\\-\\s*(.*?)\\s*<div\\s+class=\"ref\">)?";

	public static final String kRegEx =
		"<li\\s+class=\"[^\"]*?\">\\s*" +
		"<a\\s+href=\"([^\"]*?)\">";

	/**
	 * The scan starts at the body, and the last "next" link wins.
	 */
	public static final String kNextRegEx = "<body.*href\\s*=\\s*\"([^\"]*?)\"\\s*>next";

	public static final String kNoResultsRegEx = 
		"Sites</strong>\\s*<small>\\(\\d+\\-\\d+\\s+of\\s+(.*?)\\)</small>";
	
}
