/*
 * Holds patterns for two site variants, a default one and a German one. Each variant has its own
 * URL, next-page pattern, count pattern and name, and both share the hit patterns and the
 * encoding.
 */
package com.evdevel.searchengine;

public class RegExIzito {
	
	public static final String kSEUrl = "http://www.izito.com";
	public static final String kSEURLDE = "http://www.izito.de";
	 
	/**
	 * Between the title and the description, any further title_up blocks are skipped. The
	 * description ends just before "<br><a".
	 */
	public static final String kRegExAWR = "<div\\s+class=\"title_up\">"
		+"\\s*<a\\s+href=\"(.*?)\"\\s+"
		+"target=\"_blank\"\\s+class=\"title\"[^>]*?>"
		+"(.*?)</a>(?:</div>(?:\\s*<div\\s+class=\"title_up\">"
		+".*?</div>)*\\s*(.*?)\\s*<br><a)?";
	/**
	 * Unlike the AWR pattern, this one strips any prefix ending in "&u=", so group 1 is the target
	 * link.
	 */
	public static final String kRegEx = "<div\\s+class=\"title_up\">"
		+"\\s*<a\\s+href=\"(?:[^\"]*?&u=)*(.*?)\"\\s+"
		+"target=\"_blank\"\\s+class=\"title\"";
	public static final String kNextRegEx = "<html.*href=\"(.*?)\"><u>Next";
	/**
	 * For "Page <strong>2</strong> of about <strong>1,500</strong> results", group 1 is "1,500".
	 */
	public static final String kNoResultsRegEx = 
		"Page\\s+<strong>\\d+</strong>\\s+of\\s+about\\s+<strong>(.*?)</strong>\\s+results";
		
	public static final String kNextRegExDE = "<html.*href=\"(.*?)\"><u>Vorw&auml;rts";
	/**
	 * This is the German form of the count pattern, using <b> tags and the word "von".
	 */
	public static final String kNoResultsRegExDE = 
		"Seite\\s+<b>\\d+</b>\\s+von\\s+ungef&auml;hr\\s+<b>(.*?)</b>\\s+ergebnisse";
	
	public static final String kEncoding = "UTF-8";
	
	public static final String kName = "Izito";
	public static final String kGermanyName = "Izito Germany";
	
}
