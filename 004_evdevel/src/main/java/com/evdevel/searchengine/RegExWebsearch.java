package com.evdevel.searchengine;

/**
 * Constants for scraping one search site: address, encoding, and patterns for results and the next
 * page.
 */
public class RegExWebsearch
{
	public static final String kSEURL = "http://www.websearch.com";
	public static final String kEncoding = "UTF-8";
	/**
	 * Group 1 is taken from the onmouseover status text, not the href; group 2 is the title and
	 * the optional group 3 the description.
	 */
	public static final String kRegExUrlsTitlesDescriptions = "<div\\s+class=\"ls\\_left\"><div\\s+class=\"ls\\_sponz\\d+\">\\s+<a\\s+href=\"[^\"]*?\"\\s+onmouseover=\"status='(.*?)'\\;\\s+return[^>]*?>(.*?)</a>(?:.*?<span class=\"ls_left_text\">\\s*(.*?)\\s*</span>)?";
	public static final String kRegEx = "<div\\s+class=\"ls\\_left\"><div\\s+class=\"ls\\_sponz\\d+\">\\s+<a\\s+href=\"[^\"]*?\"\\s+onmouseover=\"status='(.*?)'\\;\\s+return";
	/**
	 * The greedy prefix picks the last quoted href before "Next&gt".
	 */
	public static final String kNextRegEx = "<body.*href=\"([^\"]*?)\">Next&gt";
}
