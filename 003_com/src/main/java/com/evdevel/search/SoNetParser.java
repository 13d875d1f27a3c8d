/*
 * Defines patterns for one engine using a Japanese charset. resultsBlockPattern isolates the
 * ordered list, and the item patterns are then applied inside it.
 */
package com.evdevel.search;

/**
 * Constants used for extracting web results from Sonet.
 */
public class SoNetParser {
    public final static String baseUrl = "http://www.so-net.ne.jp";
    public final static String charset = "EUC-JP";
    /**
     * Takes the last numbered <ol> and captures up to the "/item end" comment before </ol>.
     */
    public final static String resultsBlockPattern = "<html.*<ol start=\"\\d+\">"
            + "(.*?)<!\\-\\-\\s*/item\\s+end\\s*\\-\\->\\s*</ol>";
    public final static String linkPattern = "<li>\\s*<dl>\\s*<dt><a\\s+href=\"([^\"]*?)\">";
    /**
     * Group 3 is the optional <dd> text.
     */
    public final static String resultPattern = "<li>\\s*<dl>\\s*<dt><a\\s+href=\"([^\"]*?)\">"
            + "(.*?)</a>(?:.*?<dd>(.*?)</dd>)?";
    /**
     * Takes the last arrow-class link that ends with &raquo;.
     */
    public final static String nextPagePattern =
            "<body.*<a\\s+href=\"([^\"]*?)\"\\s+class=\"arrow\">.*?&raquo;</a>";
}
