/*
 * Regular expressions and settings for scraping one search engine's result pages.
 */
package com.evdevel.search;

public class VindexSearchPatterns {

	public static final String baseUrl = "http://www.vindex.nl";

    public static final String engineName = "Vindex";

	public static final String charset = "UTF-8";

	public static final String resultLinkPattern =  "<div\\s+class=\"organic\\-result\">\\s+"
           +"<h3><a\\s+href=\"(?:[^\"]*?(?:[/][*][*]))*(.*?)\"";

    public static final String nextPagePattern = "<html.*href=\"(.*?)\">Volgende";

    /**
     * Group 1 is the total that follows the shown range.
     */
    public static final String countPattern = "Resultaten\\s+\\d+\\-\\d+\\s+van\\s+(.*?)\\s+voor";

}
