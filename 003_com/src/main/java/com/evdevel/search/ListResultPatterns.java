/*
 * Regexes for a result list built from li elements.
 */
package com.evdevel.search;

public class ListResultPatterns {

    public static final String resultWithDescription = "<li\\s+class=\"[^\"]*?\">\\s*<a\\s+href=\"([^\"]*?)\">\\s*(.*?)\\s*</a>(?:.*?\\s*\\-\\s*(.*?)\\s*<div\\s+class=\"ref\">)?";
    public static final String resultLink = "<li\\s+class=\"[^\"]*?\">\\s*<a\\s+href=\"([^\"]*?)\">";
    public static final String nextLink = "<body.*href\\s*=\\s*\"([^\"]*?)\"\\s*>next";
    /**
     * Group 1 is the total inside the parentheses after the first-last range, as X in (1-20 of X).
     */
    public static final String totalCount = "Sites</strong>\\s*<small>\\(\\d+\\-\\d+\\s+of\\s+(.*?)\\)</small>";
}
