package com.evdevel.searchengine;

/**
 * Contains the URL and the Regular Expressions to analyze 
 * the result pages from Freenet ("suche.freenet.de") search engine.
 */
public class RegExFreenet {
	
	public static final String kSEUrl = "http://suche.freenet.de/suche/";
	
	public static final String kName = "Freenet";
	
	public static final String kEncoding = "ISO-8859-1";
	
	
	/**
	 * Group 1 is the URL and group 2 the title. Group 3, the teaser text, may be null.
	 */
	public static final String kRegExAWR = "<div\\s+class=\"resultTeaser\"[^>]*?>\\s+" +
	"<div\\s+class=\"clearBoth\"></div>\\s*<a\\s+class=\"lineh\"[^>]*?\\s+href=\"(.*?)\">" +
	"(.*?)</a>(?:.*?<span\\s+class=\"lineText\">(.*?)</span>)?";


	public static final String kRegEx = 
		"<div\\s+class=\"resultTeaser\"[^>]*?>\\s+" +
		"<div\\s+class=\"clearBoth\"></div>\\s*<a\\s+class=\"lineh\"[^>]*?\\s+" +
		"href=\"(.*?)\">";
	
	
	/**
	 * The last forward link wins, and only its text "Vorw&auml;rts" matches.
	 */
	public static final String kNextRegEx = 
		"<html.*<a[^>]*?class=\"forwardPageResults\"[^>]*?href=\"([^\"]*?)\">Vorw&auml;rts";

	
	/**
	 * Group 1 is the first span in the word results block.
	 */
	public static final String kNoResultsRegEx = 
		"<div\\s+class=\"wordResults\"[^>]*?>\\s*<span>(.*?)</span>";
	
	}
