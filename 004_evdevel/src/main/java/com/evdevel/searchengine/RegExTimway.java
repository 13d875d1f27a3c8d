package com.evdevel.searchengine;

/**
 * Constants for scraping one search site: address, name, encoding, and patterns for result links,
 * the next page and the total.
 */
public class RegExTimway
{
	public static final String kSEUrl = "http://srch.timway.com";
	public static final String kSEName = "Timway";
	public static final String kEncoding = "UTF-8";
	/**
	 * Group 1 is the quoted href of an anchor whose target attribute is unquoted.
	 */
	public static final String kRegEx = "<li><[^>]*?>\\s+<a\\s+href=\"(.*?)\" target=_blank>";
	public static final String kNextRegEx = "<html.*href=\"(.*?)\">\\[.U.@..\\]";
	public static final String kNoResultsRegEx = "<div\\s+align=right>\\s+\"[^\"]*?\"\\s+.@....\\s+<strong>\\s+(.*?)\\s+</strong>\\s+.j.u..G.\\s+</div>";
}
