/*
 * Holds patterns for Google South Africa result pages, covering links, the next page and the total
 * count, with UTF-8 encoding.
 */
package com.evdevel.search;

public class GoogleZaPatterns {

    public static final String siteUrl = "http://www.google.co.za";

    /**
     * Group 1 is the quoted address, and group 2 holds the remaining attributes of the link tag.
     */
    public static final String resultPattern = "(?:<td\\s+valign=top>|<div class=g[^>]*?>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)\\s*<h2\\s+class=r><a\\s+href=\"([^>]*?)\"\\s+([^>]*?)>";

    public static final String nextPagePattern = "class=b.*<a\\s+href=\"*([^>]*?)\"*(?:\\s+[^>]*?)*><div id=nn></div><span>Next";

    public static final String totalCountPattern = "<b>\\d+</b>\\s*\\-\\s*<b>\\d+</b>(?:.*?)<b>(.*?)</b>";

    public static final String encoding = "utf-8";
}
