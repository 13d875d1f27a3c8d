package com.evdevel.searchengine;

/**
 * Contains the URL and the Regular Expressions to analyze 
 * the result pages from Gazeta (http://gazeta.pl/internet) search engine.
 */
public class RegExGazeta {
	
	public static final String kSEURL = 
		"http://szukaj.gazeta.pl/internet/0,0.html";
	
	
	/**
	 * The lead block must follow the title directly, apart from whitespace, or group 3 is null.
	 */
	public static final String kRegExAWR = "<div\\s+class=\"sz_tytul\">\\s+" +
	"<a\\s+href=\"(.*?)\">(.*?)</a>\\s*(?:</div>\\s*" +
	"<div\\s+class=\"sz_lead\">\\s*(.*?)\\s*</div>)?";


	public static final String kRegEx = 
		"<div\\s+class=\"sz_tytul\">\\s+" +
		"<a\\s+href=\"(.*?)\">";
	
	
	/**
	 * Group 1 is the text inside the first parentheses after "Strony WWW".
	 */
	public static final String kNoResultsRegEx = 
		"Strony\\s+WWW\\s+[(](.*?)[)]";
	
	public static final String kName = "Gazeta";
	
	public static final String kEncoding = "ISO-8859-1";

	}
