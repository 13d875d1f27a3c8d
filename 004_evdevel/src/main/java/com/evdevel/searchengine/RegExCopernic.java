package com.evdevel.searchengine;

/**
 * Contains the URL and the Regular Expressions to analyze 
 * the result pages from Copernic ("ws.copernic.com") search engine.
 */
public class RegExCopernic {

	public static final String kSEUrl = "http://ws.copernic.com";

	public static final String kName = "Copernic";

	public static final String kEncoding = "UTF-8";

	/**
	 * The URL comes from the window.status script, not from the href.
	 */
	public static final String kRegEx = "<div\\s+class=\"listingMain\">\\s+" +
	"<a[^>]*?onMouseOver=\"window\\.status='(.*?)';return\\s+true[^>]*?\">";
	
	public static final String kNextRegEx = 
		"<html.*href=\"(.*?)\">Next";
	
	/**
	 * Group 1 is the total count text, ending at the next tag.
	 */
	public static final String kNoResultsRegEx = "\\d+\\s*\\-\\s*\\d+\\s+of\\s+about\\s+(.*?)\\s*<";

}
