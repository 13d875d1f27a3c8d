package com.evdevel.searchengine;

/**
 * Contains the URL and the Regular Expressions to analyze 
 * the result pages from Fireball ("www.fireball.de") search engine.
 */
public class RegExFireball {
	
	public static final String kSEURL = 
	"http://www.fireball.de";

	public static final String kName = "Fireball";

	public static final String kEncoding = "UTF-8";

	// Extracts the "url" field of each JSON result object.
	public static final String kRegEx = 
		"[{]\"abstract\"[:].*?\"url\"[:]\"(.*?)\"[}]";

	/**
	 * The total hits are read as a string from JSON.
	 */
	public static final String kNoResultsRegEx =
		"\"totalhits\"\\:\"([^\"]*?)\"";
	
	}
