/*
 * Holds Gazeta patterns, address, name and encoding for reading result titles, links, leads and
 * the total count.
 */
package com.evdevel.search;

public class GazetaPatterns {

    public static final String siteUrl = "http://szukaj.gazeta.pl/internet/0,0.html";

    /**
     * The lead is captured only when its div follows the title's closing div with nothing but
     * whitespace between.
     */
    public static final String resultPattern = "<div\\s+class=\"sz_tytul\">\\s+<a\\s+href=\"(.*?)\">(.*?)</a>\\s*(?:</div>\\s*<div\\s+class=\"sz_lead\">\\s*(.*?)\\s*</div>)?";

    public static final String resultLinkPattern = "<div\\s+class=\"sz_tytul\">\\s+<a\\s+href=\"(.*?)\">";

    public static final String totalCountPattern = "Strony\\s+WWW\\s+[(](.*?)[)]";

    public static final String engineName = "Gazeta";

    public static final String encoding = "ISO-8859-1";
}
