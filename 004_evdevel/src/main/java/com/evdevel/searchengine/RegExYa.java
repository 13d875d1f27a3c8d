package com.evdevel.searchengine;

/**
 * Constants for scraping one search site: patterns for results, the next page and the total, plus
 * encoding, address and name.
 */
public class RegExYa
{
	/**
	 * Both result and promo blocks match, and group 1 is the link of the first matching anchor
	 * after the start comment.
	 */
	public final static String kRegEx = "<!\\-\\-\\s+LatinVar\\:(?:result|promo)\\:Start\\s+\\-\\->.*?<a\\s+class=[^\"]*?\"lgros[^\"]*?\"\\s+href=[^\"]*?\"(.*?)\"\\s+target=[^\"]*?\"_blank[^\"]*?\">";
	/**
	 * Group 1 is the link, group 2 the title, and the optional group 3 the description; each match
	 * ends at the next closing paragraph.
	 */
	public static final String kRegExUrlTitleDescription = "<!\\-\\-\\s+LatinVar\\:(?:result|promo)\\:Start\\s+\\-\\->.*?<a\\s+class=[^\"]*?\"lgros[^\"]*?\"\\s+href=[^\"]*?\"(.*?)\"\\s+target=[^\"]*?\"_blank[^\"]*?\">(.*?)</a>.*?(?:<br\\s+/>\\s*<a[^>]*?class=[^\"]*?\"desc[^\"]*?\"[^>]*?>(.*?)</a><br\\s+/>.*?)?</p>";
	/**
	 * The lazy prefix takes the first href that is directly followed by the "siguiente" class.
	 */
	public final static String kNextRegEx = "<html.*?href=\"([^<]*?)\"\\s+class=\"siguiente\">siguiente";
	/**
	 * Group 1 is the count text before "sitios".
	 */
	public final static String kNoResultsRegEx = "Sitios\\s+Web\\s+Encontrados\\:</strong>\\s+<span\\s+class=\"gris2\"><strong>(.*?)\\s+sitios";
	public static final String kEncoding = "UTF-8";
	public static final String kSEURL = "http://busca.ya.com/search";
	public static final String kSEName = "Ya";	
}
