/*
 * Holds patterns and a Cyrillic charset for one engine's result page.
 */
package com.evdevel.search;

/**
 * Constants used for extracting web results from Rambler.
 */
public class RamblerParser {
    public final static String baseUrl = "http://nova.rambler.ru";
    /**
     * Each item needs a numbered <b class="pt"> before the title link. Group 3 is the optional
     * note div.
     */
    public final static String resultPattern = "<li>.*?<b\\s+class=\"pt\">\\d+</b><a\\s+class=\"title\\s+"
            + "n_title_\\d+\"\\s+href=\"(.*?)\"\\s+target=\"_blank\">\\s*(.*?)\\s*</a>"
            + "(?:.*?<div\\s+class=\"note\">(.*?)</div>)?";
    public final static String linkPattern = "<li>.*?<b\\s+class=\"pt\">\\d+</b>"
            + "<a\\s+class=\"title\\s+n_title_\\d+\"\\s+href=\"(.*?)\"\\s+target=\"_blank\">";
    /**
     * Finds the anchor with id nextPage; the href must come after its other attributes.
     */
    public final static String nextPagePattern =
            "<html.*<a\\s+id=\"nextPage\"[^>]*?\\s+href=\"(.*?)\">";
    /**
     * Cyrillic single-byte charset used to decode the page.
     */
    public final static String charset = "windows-1251";
    public final static String engineName = "Rambler";
}
