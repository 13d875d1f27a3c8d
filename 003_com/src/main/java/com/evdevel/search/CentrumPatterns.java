/*
 * Holds Centrum regular expressions plus encoding, name and address. A results block can be cut
 * out first, and then result entries, the next-page link and the total count are matched.
 */
package com.evdevel.search;

public class CentrumPatterns {

    public static final String engineName = "Centrum";

    public static final String siteUrl = "http://search.centrum.cz";

    public static final String encoding = "ISO-8859-1";

    /**
     * Group 1 is the results list, which ends only where one of the three listed following
     * sections begins.
     */
    public static final String resultsBlockPattern = "<div\\s+class=\"results\\-list\\-wrap\">(.*?)</div>\\s*</div>\\s*</div>\\s*</div>\\s*</li>\\s*</ul>\\s*</div>\\s*(?:<div\\s+class=\"results\\-list\\-wrap most\\-visited\">|<div\\s+class=\"results\\-separator\"><hr\\s*/></div>\\s*<div\\s+class=\"results\\-list\\-wrap advert\">|<div\\s+class=\"most\\-visited\">)";

    /**
     * The repeated prefix skips a centrum redirect up to url=, so group 1 is the target address;
     * group 2 is the title and group 3 the optional paragraph.
     */
    public static final String resultPattern = "<li\\s+class=\"p\\d+\">\\s+<div\\s+class=\"entry\\-wrap\">\\s+<h(?:2|3)>\\s+<a[^>]*?\\s+href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:centrum)[.]\\S+?(?:url=))*([^\"]*?)\"\\s*>\\s*(.*?)\\s*</a>(?:.*?<p>\\s*(.*?)\\s*</p>)?";

    public static final String resultLinkPattern = "<li\\s+class=\"p\\d+\">\\s+<div\\s+class=\"entry\\-wrap\">\\s+<h(?:2|3)>\\s+<a[^>]*?\\s+href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:centrum)[.]\\S+?(?:url=))*(.*?)\"\\s*>";

    /**
     * The greedy .* after <html makes the match prefer the latest matching link it can reach.
     */
    public static final String nextPagePattern = "<html.*href=\"(.*?)\"(?:\\s+class=\"velky\")*><strong>Dal[^\"]*?&#187;";

    public static final String totalCountPattern = "<strong>\\d+\\D+\\s+(.*?)</strong>";
}
