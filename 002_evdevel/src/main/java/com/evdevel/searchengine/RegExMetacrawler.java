/*
 * Constants for one engine, with a second encoding marked DE, and patterns taking result links
 * from window.status text.
 */
package com.evdevel.searchengine;

public class RegExMetacrawler
{
    public static final String kSEUrl						= "http://www.metacrawler.com";
	public static final String kName 						= "Metacrawler";
	public static final String kEncoding					= "UTF-8";
	public static final String kEncodingDE					= "ISO-8859-1";
	/**
	 * The lazy capture ends only where ';return true" follows, so a lone apostrophe elsewhere does
	 * not cut it short.
	 */
	public static final String kRegEx 					= "<a\\s+id=[^>]*?class=\"resultsLink\"\\s+onMouseOver=\"window\\.status='(.*?)'\\;return\\s+true\"\\s+onMouseOut=\"window.status=";
	public static final String kNextRegEx 				= "<html.*href=\"([^>]*?)\"(?:\\s+id=\"nextPagetop\")*>Next";
    /**
     * The count ends at whitespace or "&nbsp;", so "1,234&nbsp;" captures "1,234".
     */
    public static final String kNoResultsRegEx 			= "All\\s+Search\\s+Engines&nbsp;\\s+\\d+\\s+\\-\\s+\\d+\\s+of\\s+(.*?)(?:\\s+|&nbsp;)";
}
