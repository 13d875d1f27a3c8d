/*
 * Holds in.gr search patterns, the Greek page encoding, the engine name and the address for
 * parsing result pages.
 */
package com.evdevel.search;

public class FindInGrPatterns {
    public static final String siteUrl = "http://find.in.gr/";

    public static final String engineName = "In";

    public static final String encoding = "windows-1253";

    /**
     * The lookahead stops the snippet search at the next result's list item, so a result without a
     * snippet leaves group 3 unmatched instead of taking its neighbour's.
     */
    public static final String resultPattern = "<li><a\\s+href=\"([^\"]*?)\".*?class=\"title\\s+pad\"[^>]*?>(.*?)</a>(?:(?:(?!<li><a\\s+href=).)*?<p\\s+class=\"google-search-result\">(.*?)</p>)?";

    public static final String resultLinkPattern = "<li><a\\s+href=\"([^\"]*?)\".*?class=\"title\\s+pad\"[^>]*?>";

    public static final String nextPagePattern = "<body.*<li\\s+class=\"next\">\\s*<a[^>]*?href=\"([^\"]*?)\"";

    public static final String totalCountPattern = "<strong>\\d+\\D+\\-\\D+\\d+</strong>.*?<strong>(.*?)</strong>";
}
