/*
 * Holds patterns for one engine's links, next-page anchor and hit count.
 */
package com.evdevel.search;

/**
 * Constants used for extracting web results from Timway.
 */
public class TimwayParser {
    public final static String baseUrl = "http://srch.timway.com";
    public final static String engineName = "Timway";
    public final static String charset = "UTF-8";
    /**
     * The target attribute is unquoted in the markup.
     */
    public final static String linkPattern = "<li><[^>]*?>\\s+<a\\s+href=\"(.*?)\" target=_blank>";
    /**
     * Each unescaped dot in the bracketed label matches any single character.
     */
    public final static String nextPagePattern = "<html.*href=\"(.*?)\">\\[.U.@..\\]";
    /**
     * Group 1 is the trimmed text inside the <strong> element.
     */
    public final static String resultCountPattern = "<div\\s+align=right>\\s+\"[^\"]*?\"\\s+.@.." + 
                "..\\s+<strong>\\s+(.*?)\\s+</strong>\\s+.j.u..G.\\s+</div>";
}
