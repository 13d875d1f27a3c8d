/*
 * Holds the patterns and settings for scraping one results page. The hit patterns take the target
 * link, optionally with title and description. Separate patterns find the next-page link and the
 * total count.
 */
package com.evdevel.searchengine;

public class RegExHispavista {
	
	public static final String kSEUrl = "http://buscar.hispavista.com";
	
	/**
	 * A hit starts after one of three lead-ins, and the repeated prefix strips redirect wrappers
	 * ending in a u=, url= or t= parameter (plain or percent-encoded), so group 1 is the bare
	 * target.
	 */
	public static final String kRegExAWR = "(?:<br><br>\\s+|class=\"links2\">|<tr><td>\\s+)"
		+"<A\\s+HREF=\""
		+"(?:http\\S+(?:\\?u=|%2526url%253d|%26t%3D))*"
		+"(.*?)\"\\s+class=\"links2\"\\s+target=\"_blank\">"
		+"(.*?)</a>(?:.*?<span class=\"contenido2\">(.*?)</span><br>)?";
	
	public static final String kRegEx = "(?:<br><br>\\s+|class=\"links2\">|<tr><td>\\s+)"
		+"<A\\s+HREF=\""
		+"(?:http\\S+(?:\\?u=|%2526url%253d|%26t%3D))*"
		+"(.*?)\"\\s+class=\"links2\"\\s+target=\"_blank\">";
	
	/**
	 * The greedy <html.* makes group 1 the href of the last such link before "Siguiente".
	 */
	public static final String kNextRegEx = "<html.*<a\\s+href=\"(.*?)\"\\s*"
		+"(?:CLASS=\"links2\")*>Siguiente";
	
	public static final String kNoResultsRegEx = 
		"<strong>\\d+\\s*\\-\\s*\\d+</strong>\\s+de\\s+aproximadamente\\s+<strong>(.*?)</strong>";		
	
	public static final String kEncoding = "ISO-8859-1";
	
	public static final String kName = "Hispavista";
	
}
