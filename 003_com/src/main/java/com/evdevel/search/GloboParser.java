/*
 * Supplies patterns for one engine whose results sit inside a definition list. resultsBlockPattern
 * cuts out the list body, and the result and link patterns then run on that block.
 */
package com.evdevel.search;

/**
 * Constants used for extracting web results from Globo.
 */
public class GloboParser {
    public final static String baseUrl = "http://busca2.globo.com/Busca/";
    public final static String engineName = "Globo";
    public final static String charset = "ISO-8859-1";
    /**
     * Group 1 is the list content up to the last </dd> before </dl>.
     */
    public final static String resultsBlockPattern = "<dl\\s+id=\"lista\\-de\\-resultados\">"
            + "(.*?)</dd>\\s+</dl>";
    /**
     * The tempered (?!<dt>) step stops the optional description search at the next <dt>. Because
     * of this, a result without a <dd> never steals its neighbour's description.
     */
    public final static String resultPattern = "<dt><a\\s+href=\"([^\"]*?)\".*?class=[^>]*?>\\s*"
            + "(.*?)\\s*</a>(?:(?:(?!<dt>).)*?<dd>\\s*(.*?)\\s*</dd>)?";
    public final static String linkPattern = "<dt><a\\s+href=\"([^\"]*?)\"";
    /**
     * Group 1 is the approximate total between "aproximadamente" and "resultados".
     */
    public final static String resultCountPattern =
            "Exibindo\\s+\\d+\\s+a\\s+\\d+\\s+de\\s+aproximadamente\\s+(.*?)\\s+resultados";
}
