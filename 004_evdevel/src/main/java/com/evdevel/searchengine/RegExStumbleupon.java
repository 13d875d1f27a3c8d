/*
 * Constants for scraping one search site: its search address, display name, page encoding, and
 * patterns for result links and the result total.
 */
package com.evdevel.searchengine;

/**Regular expressions for Stumbleupon (http://www.stumbleupon.com)*/
public class RegExStumbleupon
{
    public static final String kSEURL = "http://www.stumbleupon.com/search";
    public static final String kName = "Stumbleupon";
    public static final String kEncoding = "ISO-8859-1";
    /**
     * Group 1 is the target after any leading ".../to/<segment>/" redirect prefix, with a trailing
     * "t:..." part left out.
     */
    public static final String kRegEx = "<li\\s+class=\"listLi[^>]*?>.*?<h4><a\\s+href=\"(?:[^\"]*?[/]to[/][^/]*?[/])*(.*?)(?:t[:][^\"]*?)*\"\\s*>";
    public static final String kNoResultsRegEx = "<h3 class=\"borderBottom\">(.*?)\\s+total\\s+results";
}
