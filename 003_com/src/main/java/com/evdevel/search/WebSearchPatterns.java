/*
 * Holds WebSearch patterns for sponsored links and the next page link, with the address and
 * encoding.
 */
package com.evdevel.search;

public class WebSearchPatterns {

    public static final String siteUrl = "http://www.websearch.com";

    public static final String encoding = "UTF-8";

    /**
     * Group 1 is the text set as status on mouseover, not the href; group 2 is the title, and
     * group 3 is the optional side text.
     */
    public static final String sponsorLinkPattern = "<div\\s+class=\"ls\\_left\"><div\\s+class=\"ls\\_sponz\\d+\">\\s+<a\\s+href=\"[^\"]*?\"\\s+onmouseover=\"status='(.*?)'\\;\\s+return[^>]*?>(.*?)</a>(?:.*?<span class=\"ls_left_text\">\\s*(.*?)\\s*</span>)?";

    public static final String sponsorStatusPattern = "<div\\s+class=\"ls\\_left\"><div\\s+class=\"ls\\_sponz\\d+\">\\s+<a\\s+href=\"[^\"]*?\"\\s+onmouseover=\"status='(.*?)'\\;\\s+return";

    public static final String nextPagePattern = "<body.*href=\"([^\"]*?)\">Next&gt";
}
