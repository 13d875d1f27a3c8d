/*
 * Pattern, URL and encoding constants for scraping one engine's result pages; group 1 of each
 * pattern captures the wanted text.
 */
package com.evdevel.searchengine;

public class RegExEuroseek {
    public final static String kRegEx = "<div\\s+align=\"left\"\\s+class=\"searchlinktext\">\\s+<a href=\"(.*?)\"";
    public final static String kNextRegEx  = "<html.*href=\"(.*?)\">\\s*next";
    public final static String kNoResultsRegEx = "[(]\\s+\\d+-\\S+\\s+of\\s+(.*?)[)]";
    /**
     * Group 1 takes the rest of the line after the results range.
     */
    public static final String kOmitSponsoredResultsRegEx = ">Search\\s+Results\\s+[(]\\s*\\d+-\\d+(.*)";
    public final static String kSEURL = "http://euroseek.com";
    public final static String kEncoding = "UTF-8";
}
