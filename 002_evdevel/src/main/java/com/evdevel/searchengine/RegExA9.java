/*
 * Constants for one engine: name, base address, encoding, and patterns whose group 1 extracts a
 * result link, next-page link or result count.
 */
package com.evdevel.searchengine;

public class RegExA9
{
    public static final String kName					= "A9";
    public static final String kSEUrl					= "http://a9.com";
    

    public static final String kEncoding				= "UTF-8";
    public static final String kRegEx  					= "\"\\s+href=\"(.*?)\"\\s+target";
    public static final String kNextRegEx  				= "<html.*href=\"(.*?)\">next</a></td></tr></table>";

    /**
     * The lazy capture stops at the first whitespace, so only the first word after the count div
     * is taken.
     */
    public static final String kNoResultsRegEx 			= "<div\\s+class=\"resResultCount\">(.*?)\\s+";
    
    public static final String kRegExALM  				= "\\d+\\s+<a\\s+onclick=\"return\\s+lck\\(event\\)\"\\s+onmousedown=\"return\\s+lck\\(event\\)\"(?:\\s+target=\"[^\"]*?\")*\\s+href=\"(.*?)\"*(?:\\s+target=\"[^\"]*?\")*>";

}
