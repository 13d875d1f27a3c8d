/*
 * Defines regular expressions for one engine's results, next-page link and hit count. A
 * full-result form and a URL-only form share the same opening.
 */
package com.evdevel.search;

/**
 * Constants used for extracting web results from Euroseek.
 */
public class EuroseekParser {
    /**
     * Group 1 is the quote-free URL and group 2 the trimmed title. Group 3 is optional text
     * between two <br> tags that ends before the searchlinklink anchor.
     */
    public final static String resultPattern
     = "<div\\s+align=\"left\"\\s+class=\"searchlinktext\">\\s+"
       + "<a\\s+href=\"([^\"]*?)\"[^>]*?>\\s*(.*?)\\s*</a>(?:.*?<br>\\s*(.*?)\\s*<br>\\s*"
       + "<a\\s+[^>]*?class=\"searchlinklink\"[^>]*?>)?";
    public final static String linkPattern = "<div\\s+align=\"left\"\\s+class=\"searchlinktext\">\\s+"
            + "<a\\s+href=\"([^\"]*?)\"";
    public final static String nextPagePattern =
            "<html.*href=\"(.*?)\">\\s*next";
    /**
     * For "( 1-10 of 2,340)" group 1 is "2,340". At least one space must follow the opening
     * parenthesis.
     */
    public final static String resultCountPattern =
            "[(]\\s+\\d+-\\S+\\s+of\\s+(.*?)[)]";
    /**
     * Group 1 captures everything after the range in the heading, not just the total.
     */
    public final static String resultCountHeaderPattern =
            ">Search\\s+Results\\s+[(]\\s*\\d+-\\d+(.*)";
    public final static String baseUrl = "http://euroseek.com";
    public final static String charset = "UTF-8";
    
}
