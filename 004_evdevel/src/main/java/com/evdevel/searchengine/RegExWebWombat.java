package com.evdevel.searchengine;

/**
 * Constants for scraping one search site: address, encoding, and patterns for result links and the
 * total.
 */
public class RegExWebWombat
{
	public static final String kSEUrl = "http://s.webwombat.com.au";
	public static final String kEncoding = "ISO-8859-1";
	public static final String kRegEx = "class=\"textLrg\"><a\\s+href=\"(.*?)\"";
	/**
	 * Group 1 is the text in the first parentheses after "Results returned for".
	 */
	public static final String kNoResultsRegEx = "Results\\s+returned\\s+for\\s+[^\\(]*?\\((.*?)\\)";
}
