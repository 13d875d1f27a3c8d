/*
 * Holds regular expressions for one engine whose result links are redirects. The target URL is
 * carried as a percent-encoded parameter. Full and link-only patterns share the same opening.
 */
package com.evdevel.search;

/**
 * Constants used for extracting web results from Jekoo.
 */
public class JekooParser {
    public final static String baseUrl = "http://www.jekoo.com/";
    public final static String engineName = "Jekoo";
    public final static String charset = "UTF-8";
    /**
     * Group 1 is the text after the encoded %3D%26u%3D up to the next &amp;, so any
     * percent-encoding inside it is kept. Group 2 is the title and group 3 the optional
     * descrizione span.
     */
    public final static String resultPattern = "id=\"searchInSiteBox\\d+\"><span\\s+class=\"titolo\">"
            + "<a\\s+target=\"_blank\"\\s+href=\"\\S+%3D%26u%3D(.*?)&amp;[^\"]*?\">"
            + "(.*?)</a>(?:.*?<span class=\"descrizione\">(.*?)</span>)?";
    public final static String linkPattern = "id=\"searchInSiteBox\\d+\"><span\\s+class=\"titolo\">"
            + "<a\\s+target=\"_blank\"\\s+href=\"\\S+%3D%26u%3D(.*?)&amp;[^\"]*?\">";
    /**
     * The greedy .* takes the last link that comes right before the closing divs and the
     * bottomSearch div.
     */
    public final static String nextPagePattern =
        "<html.*<a\\s+href=\"\\s*(.*?)\">[^<]*?</a></div>\\s+</div>\\s+<div\\s+id=\"bottomSearch\">";
    /**
     * Skips the bold range and captures the next bold value.
     */
    public final static String resultCountPattern =
            "<div\\s+class=\"numberPageTop\">[^<]*?<b>\\d+\\D+\\-\\D+\\d+</b>[^<]*?<b>(.*?)</b>";
}
