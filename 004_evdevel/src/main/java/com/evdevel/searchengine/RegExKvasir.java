/*
 * Holds the settings for one results page: link, title and description patterns, a next-page
 * pattern, a hit-count pattern, an encoding and a name.
 */
package com.evdevel.searchengine;

public class RegExKvasir {
	public static final String kSEURL = "http://www.kvasir.no";
	
	/**
	 * Group 1 is the link after the redirect prefixes are stripped, and group 2 is the title.
	 * Group 3 is filled only when the <p> follows the closing </h3> directly.
	 */
	public static final String kRegExAWR = "<li>\\s*<h3>\\s*<a\\s+"
		+"class=\"noClick\"\\s+href=\"(?:http://\\S+[.](?:kvasir|espotting|sol|tradedoubler)[.]\\S+?"
		+"(?:/n/|[?]url=http%3a%2f%2f|http://))*"
		+"(.*?)\"\\s*>(.*?)</a>(?:\\s*</h3>\\s+<p>(.*?)</p>)?";

		
	public static final String kRegEx = "<li>\\s*<h3>\\s*<a\\s+"
		+"class=\"noClick\"\\s+href=\""
		+"(?:http://\\S+[.](?:kvasir|espotting|sol|tradedoubler)[.]\\S+?"
		+"(?:/n/|[?]url=http%3a%2f%2f|http://))*"
		+"(.*?)\"\\s*>";
		
	public static final String kNextRegEx = "<li\\s+class=\"neste\">\\s*"
		+"<a\\s+href=\"(.*?)\">Neste";
	
	/**
	 * For "Netts&oslash;k</span> <span>12 300 treff", the lazy group 1 stops before the space and
	 * "treff", giving "12 300".
	 */
	public static final String kNoResultsRegEx = 
		"<span\\s+class=\"nettsok\">Netts&oslash;k</span>"
		+"\\s+<span>(.*?)\\s*treff";
		
	public static final String kEncoding = "UTF-8";
	public static final String kName = "Kvasir";
}
