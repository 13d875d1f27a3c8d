/*
 * Holds patterns, the windows-1251 encoding and the search URL for one search engine.
 */
package com.evdevel.searchengine;

public class RegExAport
{
	/**
	 * Quotes around the title class are optional, and a number must come before the closing div.
	 */
	public static final String kRegExAWR = "\\d+\\s+</div>\\s+<span\\s+class=\"*title\"*>\\s*<a\\s+href=\"(.*?)\"[^>]*?>\\s*(.*?)\\s*</a>" +
											"(?:.*?<div\\s+class=\"desc\">(.*?)</div>)?";
	public static final String kRegEx = "\\d+\\s+</div>\\s+<span\\s+class=\"*title\"*>\\s*<a\\s+href=\"(.*?)\"";
	public static final String kNextRegEx = "<html.*<a\\s+href=\"([^\"]*?)\"\\s+id=\"nextpage\">";
	/**
	 * The count is read from the page title: the text after the first "(" up to whitespace.
	 */
	public static final String kNoResultsRegEx = "<title>[^\\(]*?\\((.*?)\\s+";
	public static final String kEncoding = "windows-1251";
	public static final String kName = "Aport";
	public static final String kSEURL = "http://sm.aport.ru/search";
}
