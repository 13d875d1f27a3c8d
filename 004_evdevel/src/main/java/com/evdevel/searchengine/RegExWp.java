package com.evdevel.searchengine;

/**
 * Constants for scraping one search site: address, encoding, name, and patterns for results and
 * the total.
 */
public class RegExWp
{
	public static final String kSEUrl = "http://szukaj.wp.pl/";
	/**
	 * The lookahead stops the optional description search at the next result's opening, so group 3
	 * never comes from a later entry; group 1 is the href and group 2 the title.
	 */
	public static final String kRegExAWR = "(?:<div\\s+class=\"\\S+\"[^>]+?>|<div\\s+id=\"oSearchRes\\-\\d+\"[^>]*?>)(?:<big>)*<a\\s+href=\"([^\"]*?)\"\\s*>(.*?)</a>(?:(?:(?!(?:<div\\s+class=\"\\S+\"[^>]+?>|<div\\s+id=\"oSearchRes\\-\\d+\"[^>]*?>)(?:<big>)*<a\\s+href=\").)*?</big><br\\s*/>(.*?)<br/>)?";
	public static final String kRegEx = "(?:<div\\s+class=\"\\S+\"[^>]+?>|<div\\s+id=\"oSearchRes\\-\\d+\"[^>]*?>)(?:<big>)*<a\\s+href=\"([^\"]*?)\"\\s*>";
	/**
	 * Group 1 is the total after a bold "n-m" range and "z".
	 */
	public static final String kNoResultsRegEx = "<strong>\\d+\\-\\d+</strong>&nbsp;z\\s*<strong>(.*?)</strong>";
	public static final String kEncoding = "ISO-8859-1";
	public static final String kName = "Wp";
}
