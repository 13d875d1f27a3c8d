/*
 * Holds the settings for two variants, a default one and a German one. Each has its own URL,
 * encoding, hit pattern, next-page pattern and count pattern. In the default hit patterns, the
 * link URL is read from the status-bar text set in the mouse-over handler, not from href.
 */
package com.evdevel.searchengine;

public class RegExMetacrawler {
		
	public static final String kSEUrl = "http://www.metacrawler.com";
	/**
	 * This is the start URL for the German variant.
	 */
	public static final String kSEUrlDE = "http://s3.metacrawler.de";
	
	public static final String kName = "Metacrawler";
	
	public static final String kEncoding = "UTF-8";
	/**
	 * The German pages use this encoding instead of UTF-8.
	 */
	public static final String kEncodingDE = "ISO-8859-1";
	
	//pattern for AWR (returns Url, Title and Description for each hit)
	public static final String kRegExAWR = "<a\\s+id=[^>]*?class=\"resultsLink[^\"]*?\"\\s+"
		+ "onMouseOver=\"window\\.status='(.*?)'\\;return\\s+true\"\\s+onMouseOut="
		+ "\"window.status=[^>]*?>"
		+ "\\s*(.*?)\\s*</a>(?:.*?<span\\s+id=\""
		+ "[^\"]*?WebResult_ListingDescription\">"
		+ "\\s*(.*?)\\s*</span>\\s*</span>)?";
	
	//pattern for searchkw sto (returns just URLs)
	public static final String kRegEx = "<a\\s+id=[^>]*?class=\"resultsLink[^\"]*?\"\\s+"
		+ "onMouseOver=\"window\\.status='(.*?)'\\;return\\s+true\"\\s+onMouseOut="
		+ "\"window.status=";
	
	/**
	 * [^>]*? keeps group 1 inside one tag, and the id attribute before "Next" is optional.
	 */
	public static final String kNextRegEx = "<html.*href=\"([^>]*?)\""
		+ "(?:\\s+id=\"nextPagetop\")*>Next";
		
	/**
	 * For "All Search Engines 1 - 20 of 10,000 ", group 1 stops at the first space, &nbsp; or
	 * </span>, giving "10,000".
	 */
	public static final String kNoResultsRegEx = 
		"All\\s+Search\\s+Engines(?:&nbsp;)*\\s+\\d+\\s+\\-\\s+\\d+\\s+of\\s"
		+ "+(.*?)(?:\\s+|&nbsp;|</span>)";
		
	//German variants
	
	public static final String kRegExDE = "<span\\s+class=\"gruen\">"
		+ "(?:\\S+[?]u=)*(.*?)(?:\\.\\.[^\"]*?)*</span>"
		+ "\\s+<span\\s+class=\"grauknorm\">";
	
	/**
	 * Group 1 is the link with class dublaulink that is labelled "&gt;&gt;", and the greedy
	 * <html.* selects the last such link.
	 */
	public static final String kNextRegExDE = "<html.*href=\"(.*?)\""
		+ "\\s+class=\"dublaulink\">&gt;&gt;";
		
	/**
	 * For "1 - 10 von 3.400<", group 1 is "3.400".
	 */
	public static final String kNoResultsRegExDE = 
		"\\d+\\s+-\\s+\\S+\\s+von\\s+(.*?)<";
	
}
