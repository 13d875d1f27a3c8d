/*
 * Regular expressions and settings for scraping one search engine's result pages.
 */
package com.evdevel.search;

public class SeznamSearchPatterns {

    public static final String baseUrl = "http://search.seznam.cz";

	/**
	 * Group 1 is the href of the first anchor after a result table that has an onMouseDown
	 * attribute following it.
	 */
	public static final String resultLinkPattern = "<table\\s+class=\"result\">" +
            ".*?<a\\s+href=\"(.*?)\"\\s+[^>]*?onMouseDown=";

	/**
	 * The greedy .* after <body picks the last next-page span on the page.
	 */
	public static final String nextPagePattern = "<body.*<span\\s+class=\"next\">\\s*<a\\s+href=\"([^\"]*?)\">";

	public static final String countPattern = "<div\\s+id=\"counts\">\\s+<span\\s+class=\"zobrazuji\">"
            +"Zobrazujeme\\s+\\d+\\s+\\-\\s+\\d+\\s+z\\s+(.*?)\\s+nalez";

    public static final String charset = "UTF-8";

    public static final String engineName = "Seznam";

}
