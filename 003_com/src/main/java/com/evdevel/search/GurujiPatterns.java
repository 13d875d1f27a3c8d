/*
 * Holds Guruji patterns, address, name and encoding for result entries, links, the next page and
 * the total count.
 */
package com.evdevel.search;

public class GurujiPatterns {

    public static final String siteUrl = "http://guruji.com";

    public static final String engineName = "Guruji";

    public static final String encoding = "UTF-8";

    /**
     * The address ends at the first &amp;; group 2 title, group 3 optional snippet.
     */
    public static final String resultPattern = "<div\\s+class=\"g\">\\s+<h2>\\s+<a\\s+href=\"\\S+target=([^\"]*?)&amp;[^\"]*?\"(?:\\s+target=\"_blank\")*\\s+class=\"l\">\\s*(.*?)\\s*</a>(?:.*?<font size=\"\\-1\">\\s*(.*?)\\s*<br>\\s*<span\\s+class=)?";

    /**
     * Matches only the link part of resultPattern; group 1 again ends at the first &amp; after
     * target=.
     */
    public static final String resultLinkPattern = "<div\\s+class=\"g\">\\s+<h2>\\s+<a\\s+href=\"\\S+target=(.*?)&amp;[^\"]*?\"(?:\\s+target=\"_blank\")*\\s+class=\"l\">";

    public static final String nextPagePattern = "class=\"Next\"\\s+href=\"(.*?)\">Next";

    /**
     * Group 1 is the bold total that follows the range and the words of about.
     */
    public static final String totalCountPattern = "Results\\s+<b>\\d+\\s+\\-\\s+\\d+</b>\\s+of\\s+about\\s+<b>(.*?)</b>";
}
