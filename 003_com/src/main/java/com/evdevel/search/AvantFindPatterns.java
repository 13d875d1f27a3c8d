package com.evdevel.search;

/**
 * Patterns for AvantFind pages; the next-page link may read "Next" or "&gt;&gt;".
 */
public class AvantFindPatterns {

    public static final String siteUrl = "http://www.avantfind.com/";

    public static final String engineName = "AvantFind";

    public static final String resultLinkPattern = "<div\\s+class=\"[^\"]*?\">\\s+<h2><a\\s+href=\"(.*?)\"\\s+target=\"_blank\">";

    public static final String nextPagePattern = "html.*href=\"(.*?)\">(?:Next|&gt;&gt;)";

    /**
     * Group 1 is the total after "of", trimmed before </div>.
     */
    public static final String totalCountPattern = "Showing\\s+\\d+\\-\\d+\\s+of\\s+(.*?)\\s*</div>";

    public static final String encoding = "UTF-8";
}
