/*
 * Holds the settings for one results page. It has hit patterns with and without title and
 * description, a count pattern, and a pattern that isolates the part of the page after a
 * horizontal-line table.
 */
package com.evdevel.searchengine;

public class RegExIxquick {
	
	public static final String kSEUrl = "http://www.ixquick.com";
	
	public static final String kName = "Ixquick";
	
	public static final String kEncoding = "UTF-8";
	
	public static final String kRegExAWR = "<TD>\\s+<div[^>]*?>\\s*"
		+ "<FONT[^>]*?>\\s+<a\\s+"
		+ "href=\"(.*?)\"[^>]*?>"
		+ "\\s*(.*?)\\s*</a>"
		+ "(?:.*?<span\\s+class=\"normaltext\">"
		+ "\\s*(.*?)\\s*<br>)?";
		
	public static final String kRegEx = "<TD>\\s+<div[^>]*?>\\s*"
		+ "<FONT[^>]*?>\\s+<a\\s+"
		+ "href=\"(.*?)\"[^>]*?>";
	
	/**
	 * For "from at least 1,200 matching", group 1 is "1,200".
	 */
	public static final String kNoResultsRegEx = 
		"from\\s+at\\s+least\\s+(.*?)\\s+matching";
	
	/**
	 * Group 1 runs lazily from the horizontal-line table to the first related-text font tag, or to
	 * the body end if no such tag exists.
	 */
	public static final String kIgnoreSponsored = 
		"<HTML.*<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" "
		+ "id=\"horizontal_line\">(.*?)(?:<font\\s+class=\"reltext\"|</body>)";
		
}
