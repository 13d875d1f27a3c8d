package com.evdevel.searchengine;

/**
 * Contains the URL and the Regular Expressions to analyze 
 * the result pages from Exalead (www.exalead.com) search engine.
 */
public class RegExExalead {
	
	public static final String kURL = "http://www.exalead.com";
	
	public static final String kSEName = "Exalead";
	
	public static final String kEncoding = "UTF-8";
		
	/**
	 * Only the first title link after each result block opening is captured.
	 */
	public static final String kRegEx = "<div\\s+class=\"resultContent\">.*?" +
	"<a\\s+class=\"title\"\\s+href=\"(.*?)\"[^>]*?>"; 
	
	public static final String kNextRegEx = "<html.*href=\"([^\"]*?)\"[^>]*?>\\s*Next\\s+page";

	/**
	 * Group 1 is the total, taken from the orange span after the end index.
	 */
	public static final String kNoResultsRegEx = "<span\\s+id=\"endIndex\">" +
	"\\d+</span></span>\\s*of\\s+<span\\s+class=\"orange\">(.*?)</span>";
	
}
