/*
 * Holds Fresheye patterns for result links, titles, snippets, total count and next page, with the
 * page encoding.
 */
package com.evdevel.search;

public class FresheyePatterns {

    public static final String siteUrl = "http://kotochu.fresheye.com/search-web/";

    public static final String encoding = "euc-jp";

    /**
     * The lookahead keeps the lead paragraph within the same list item; group 1 is the address and
     * group 2 the title.
     */
    public static final String resultPattern = "<li>\\s*<h3>\\s*<a\\s+href=\"([^\"]*?)\">\\s*(.*?)\\s*</a>(?:(?:(?!<li>\\s*<h3>).)*?<p\\s+class=\"lead\">\\s*(.*?)\\s*</p>)?";

    public static final String resultLinkPattern = "<li>\\s+<h3><a\\s+href=\"(.*?)\">";

    public static final String totalCountPattern = "<p\\s+class=\"cnt\">[^<]*?<span>(.*?)</span>";

    public static final String nextPagePattern = "<html.*<a\\s+class=\"next\"\\s+href=\"(.*?)\">[^<]*?&gt;&gt";
}
