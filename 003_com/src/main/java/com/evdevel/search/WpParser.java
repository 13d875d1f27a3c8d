/*
 * Provides patterns for one engine's results and total.
 */
package com.evdevel.search;

/**
 * Constants used for extracting web results from Wp.
 */
public class WpParser {
    public final static String baseUrl ="http://szukaj.wp.pl/";

    /**
     * Results start with either a classed div or an oSearchRes div. The tempered lookahead keeps
     * the optional description from reaching into the next result.
     */
    public final static String resultPattern = "(?:<div\\s+class=\"\\S+\"[^>]+?>|<div\\s+id="
      + "\"oSearchRes\\-\\d+\"[^>]*?>)(?:<big>)*<a\\s+href=\"([^\"]*?)\"\\s*>(.*?)</a>"
      + "(?:(?:(?!(?:<div\\s+class=\"\\S+\"[^>]+?>|<div\\s+id=\"oSearchRes\\-\\d+\"[^>]*?>)(?:<big>)*<a\\s+href=\").)*?</big><br\\s*/>(.*?)<br/>)?";
    
    
    /**
     * Opening of resultPattern only, yielding the URL.
     */
    public final static String linkPattern = "(?:<div\\s+class=\"\\S+\"[^>]+?>|<div\\s+id="
     + "\"oSearchRes\\-\\d+\"[^>]*?>)(?:<big>)*<a\\s+href=\"([^\"]*?)\"\\s*>";
    
    /**
     * For "<strong>1-10</strong>&nbsp;z <strong>5 000</strong>" group 1 is "5 000".
     */
    public final static String resultCountPattern =
            "<strong>\\d+\\-\\d+</strong>&nbsp;z\\s*<strong>(.*?)</strong>";
    public final static String charset = "ISO-8859-1";
    public final static String engineName = "Wp";
}
