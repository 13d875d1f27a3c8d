package com.evdevel.searchengine;

/**
 * Contains the URL and the Regular Expressions to analyze 
 * the result pages from "Bluewin" search engine.
 */
public class RegExBluewin {


	public static final String kBluewinCHUrl = 
		"http://ajax.googleapis.com";
	
	/**
	 * Group 1 stops at the first quote, so escaped quotes end the URL.
	 */
	public static final String kRegEx = 
		"GwebSearch\",.*?,\"url\"\\:\"([^\"]*?)\","  ;
			
	/**
	 * The content part is optional, so group 3 is null for results without a "content" field.
	 */
	public static final String kRegExUrlTitleDescription =
		"GwebSearch\",.*?,\"url\"\\:\"([^\"]*?)\"," +
		".*?\"title\"\\:\"([^\"]*?)\",(?:.*?\"content\"\\:\"(.*?)\")?" ;

	
	public static final String kEncoding = "ISO-8859-1";

	public static final String kName = "Bluewin";
 
}
