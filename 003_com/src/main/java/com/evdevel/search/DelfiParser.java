/*
 * Provides regular-expression strings and settings for one engine's result page. The strings cover
 * the result URL, the next-page link and the hit count.
 */
package com.evdevel.search;

/**
 * Constants used for extracting web results from Delfi.
 */
public class DelfiParser {
    public final static String baseUrl = "http://otsing.delfi.ee";
    public final static String resultPattern = "<div\\s+class=\"webtitle\">\\s+<a\\s+class=\"wt\"\\s+"
            + "href=\"(.*?)\">";
    /**
     * The greedy .* after <html makes the match settle on the last link whose text is followed by
     * &raquo;.
     */
    public final static String nextPagePattern =
            "<html.*href=\"(.*?)\">\\s+[^\"]*?\\s+&raquo;";
    /**
     * Group 1 ends at either three &nbsp; entities or the start of the web_res_title span,
     * whichever layout the page uses.
     */
    public final static String resultCountPattern =
            "<b>Www\\s+lehek.*lgi:</b>\\s*(.*?)\\s*(?:&nbsp;&nbsp;&nbsp;|</div><span\\s+class=\"web_res_title\">)";
    public final static String charset = "UTF-8";
    public final static String engineName = "Delfi";
}
