/*
 * Holds the hit patterns, encoding and name for one results page.
 */
package com.evdevel.searchengine;

public class RegExLo {

	public static final String kSEUrl = "http://lo.st";
	
	/**
	 * Each hit must reach the result-end comment marker, which limits the description search to
	 * that hit. Group 3 stays empty when no comment block is present.
	 */
	public static final String kRegExUrlsTitlesDescriptions = 
		"<div\\s+style=\"[^\"]*?\"\\s*><a\\s+class=\"res_title\""
		+ "\\s+href=\"([^\"]*?)\"[^>]*?>"
		+ "\\s*(.*?)\\s*</a>.*?"
		+ "(?:<div\\s+class=\"res_commentaires\">\\s*(.*?)\\s*</div>.*?)?"
		+ "<!\\-\\-\\s+/RESULTAT/\\s+\\-\\->";

	public static final String kRegEx = "<div\\s+style=\"[^\"]*?\"\\s*>"
		+ "<a\\s+class=\"res_title\""
		+ "\\s+href=\"(.*?)\"[^>]*?>";
		
	public static final String kEncoding = "UTF-8";
	
	public static final String kName = "Lo";
	
	
}
