/*
 * Holds regex sources for one search site's result pages; each pattern returns its data in
 * numbered capture groups.
 */
package com.evdevel.searchengine;

/**
 * 
 * @hidden internal
 *
 */
public class RegExGlobo {
	public static final String kName = "Globo";
	public static final String kEncoding = "ISO-8859-1";

	public static final String kRegEx = "<dt><a\\s+href=\"([^\"]*?)\"";
	public static final String kRegExAWR = "<dt><a\\s+href=\"([^\"]*?)\".*?" +
		"class=[^>]*?>\\s*(.*?)\\s*</a>" +
		"(?:(?:(?!<dt>).)*?<dd>\\s*(.*?)\\s*</dd>)?";

	public static final String kOmitSponsoredRegEx = "<dl\\s+id=\"lista\\-de\\-resultados\">(.*?)</dd>\\s+</dl>";
	/**
	 * Group 1 is the count text: "Exibindo 1 a 10 de aproximadamente 1.234 resultados" yields
	 * "1.234".
	 */
	public static final String kNoResultsRegEx = "Exibindo\\s+\\d+\\s+a\\s+\\d+\\s+de\\s+aproximadamente\\s+(.*?)\\s+resultados";
	
	public static final String kSEUrl = "http://busca2.globo.com/Busca/";
}
