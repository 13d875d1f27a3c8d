/*
 * Holds the hit, next-page and sponsored-block patterns and the encoding for one results page.
 */
package com.evdevel.searchengine;

public class RegExInteria {

	public static final String kSEUrl = "http://google.interia.pl";
	
	public static final String kRegExAWR = "<div\\s+class=\"row\">.*?"
		+ "<a\\s+href=\"([^\"]*?)\">"
		+ "\\s*(.*?)\\s*</a>(?:.*?<div\\s+class=\"desc\">"
		+ "\\s*(.*?)\\s*</div>)?";
	
	public static final String kRegEx = "<div\\s+class=\"row\">.*?"
		+ "<a\\s+href=\"(.*?)\">";
	
	/**
	 * The dot in "Nast.pna" matches any single character where the accented letter sits.
	 */
	public static final String kNextRegEx = "<body.*<a\\s+[^>]*?"
		+ "href=\"(.*?)\">Nast.pna\\s+&raquo;";
	
	/**
	 * The greedy (.*) makes group 1 everything between the first and the last "<tbody><tr>".
	 */
	public static final String kOmitSponsoredRegEx = "<tbody><tr>(.*)<tbody><tr>";
	
	public static final String kEncoding = "UTF-8";
	
}
