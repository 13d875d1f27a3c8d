/*
 * Holds the settings for one results page, with a hit pattern, a next-page pattern and a count
 * pattern.
 */
package com.evdevel.searchengine;

public class RegExJyxo {
	
	public static final String kSEUrl = "http://jyxo.1188.cz";
	
	public static final String kName = "Jyxo";
	
	public static final String kEncoding = "UTF-8";
	
	/**
	 * '*r'* accepts class=r with or without single quotes.
	 */
	public static final String kRegEx = "<div\\s+class='*r'*[^>]*?>"
		+ "<A\\s+HREF=\"(.*?)\"[^>]*?class=ri[^>]*?onmousedown=\"return";
	
	/**
	 * The two dots in "Dal.." match any two characters of the label.
	 */
	public static final String kNextRegEx = "html.*href=\"(.*?)\"\\s+accesskey=\"N\">"
		+ "Dal..\\s+&raquo";
	
	public static final String kNoResultsRegEx = "<div\\s+class=\"wrn\">Jyxo\\s+nalezlo"
		+"\\s+<b>(.*?)</b>";
		
}
