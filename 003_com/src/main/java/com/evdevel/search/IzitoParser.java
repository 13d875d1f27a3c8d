/*
 * Offers regular expressions and names for an international site and a German site of one engine.
 * Each site has its own next-page and count patterns, while the result and link patterns are
 * shared. The caller chooses the pair that matches the host it queried.
 */
package com.evdevel.search;

/**
 * Constants used for extracting web results from Izito.
 */
public class IzitoParser {
    public final static String baseUrl = "http://www.izito.com";
    public final static String germanBaseUrl = "http://www.izito.de";
    /**
     * Group 1 is the href and group 2 the title. Group 3 is optional text that comes after any
     * further title_up divs and ends before <br><a>.
     */
    public final static String resultPattern =
    		  "<div\\s+class=\"title_up\">\\s*<a\\s+href=\"(.*?)\"\\s+target=\"_blank\"\\s+"
    		    + "class=\"title\"[^>]*?>(.*?)</a>(?:</div>(?:\\s*<div\\s+class=\"title_up\">.*?</div>)*"
    		    + "\\s*(.*?)\\s*<br><a)?";
    /**
     * The repeatable prefix drops everything up to &u=, so for a redirect href group 1 is the
     * embedded target.
     */
    public final static String linkPattern =
            "<div\\s+class=\"title_up\">\\s*<a\\s+href=\"(?:[^\"]*?&u=)*(.*?)\"\\s+target=\"_blank\""
            + "\\s+class=\"title\"";
    public final static String nextPagePattern =
    		"<html.*href=\"(.*?)\"><u>Next"; 
    /**
     * For "Page <strong>2</strong> of about <strong>1,200</strong> results" group 1 is "1,200".
     */
    public final static String resultCountPattern =
    		"Page\\s+<strong>\\d+</strong>\\s+of\\s+about\\s+<strong>(.*?)</strong>\\s+results";
    /**
     * German label counterpart of nextPagePattern.
     */
    public final static String germanNextPagePattern =
    		"<html.*href=\"(.*?)\"><u>Vorw&auml;rts";
    /**
     * Uses <b> instead of <strong> and lower-case "ergebnisse", so it is not a simple translation
     * of the English pattern.
     */
    public final static String germanResultCountPattern =
    		"Seite\\s+<b>\\d+</b>\\s+von\\s+ungef&auml;hr\\s+<b>(.*?)</b>\\s+ergebnisse";
    public final static String charset = "UTF-8";
    public final static String engineName = "Izito";
    public final static String germanEngineName = "Izito Germany";
}
