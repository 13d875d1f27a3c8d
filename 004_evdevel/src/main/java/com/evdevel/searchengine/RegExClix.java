/*
 * Patterns, URL, name and charset for one engine's result pages. The AWR pattern captures the
 * link, the title and an optional description; the plain one captures only the link.
 */
package com.evdevel.searchengine;

/**
 * Contains the URL and the Regular Expressions to analyze 
 * the result pages from Clix (http://pesquisa.clix.pt/) search engine.
 */
public class RegExClix {
	
	public static final String kSEUrl = "http://pesquisa.clix.pt";
	
	public static final String kOmitSponsoredRegEx =
		"Pesquisa\\s+Nacional(.*?)</html>";

	public static final String kRegExAWR = "<tr><td\\s+class=\"verdana11cinza\"><a\\s+" +
	"href=\"(.*?)\"\\s+class=[^>]*?>\\s*(.*?)\\s*</a>(?:.*?<a[^>]*?class=\"arial11preto\">\\s*(.*?)\\s*</a>)?";

	public static final String kRegEx = 
		"<tr><td\\s+class=\"verdana11cinza\"><a\\s+" +
		"href=\"(.*?)\"\\s+class=";
	
	public static final String kNextRegEx = "<html.*<a\\s+href=\"(.*?)\"\\s+class=\"\\S+\"><u>Seguinte";
	
	/**
	 * Group 1 is the raw count text between the bold tags; for example, 'Cerca de <b>1.234</b>
	 * resultados' gives 1.234.
	 */
	public static final String kNoResultsRegEx = 
		"Cerca\\s+de\\s+<b>(.*?)</b>\\s+resultados";

	public static final String kEncoding = "ISO-8859-1";

	public static final String kName = "Clix";
	
}
