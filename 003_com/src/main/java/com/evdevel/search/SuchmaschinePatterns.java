/*
 * Holds suchmaschine.com patterns. The results block is cut out first, and then entries, snippets
 * and the next page link are matched.
 */
package com.evdevel.search;

public class SuchmaschinePatterns {

    public static final String siteUrl = "http://www.suchmaschine.com";

    public static final String encoding = "UTF-8";

    public static final String resultsBlockPattern = "<html.*Spidersuchergebnisse(.*?)</html>";

    /**
     * The link address is not captured: group 1 is the title, group 2 the text between breaks, and
     * group 3 the emphasized text.
     */
    public static final String resultPattern = "\\d+\\.\\s*<a\\s+href=[^>]*?>(.*?)</a>\\s*<br>(.*?)<br><em>(.*?)</em>\\s+<p>";

    public static final String snippetPattern = "<em>(.*?)</em>\\s+<p>";

    public static final String nextPagePattern = "<html.*HREF=\"(.*?)\">Weiter&gt;&gt;";
}
