/*
 * Holds the encoding, base URL and result patterns for one search engine, with kRegEx the
 * link-only form of kRegExAWR.
 */
package com.evdevel.searchengine;

public class RegExAlice
{
	public static final String kName = "Alice";
	public static final String kEncoding = "ISO-8859-1";
	public static final String kSEUrl = "http://rechercher.aliceadsl.fr/";
	public static final String kRegExAWR = "<p>\\s+<a\\s+href=\"(.*?)\"\\s+class=\"[^\"]*?\">(.*?)</a>(?:.*?<br>(.*?)<br><span)?";
	public static final String kRegEx = "<p>\\s+<a\\s+href=\"(.*?)\"\\s+class=\"[^\"]*?\">";
	/**
	 * The dot in r.sultats matches any one character in that position.
	 */
	public static final String kNoResultsRegEx = "de\\s+r.sultats\\:\\s+<span\\s+class=\"RED\">(.*?)\\s+</span>";
}
