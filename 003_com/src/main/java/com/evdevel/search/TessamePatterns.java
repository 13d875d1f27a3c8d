/*
 * Constants for a result page that prints each result's address as text after a Url: label.
 */
package com.evdevel.search;

public class TessamePatterns {

    public static final String baseUrl = "http://www.tessame.com";
    public static final String engineName = "Tessame";
    public static final String encoding = "ISO-8859-1";
    /**
     * Group 1 is the numbered link's text, optional group 2 a font block's text, and group 3 the
     * address after Url:.
     */
    public static final String resultWithUrl = "\\d+\\.\\s*<a\\s+href=\"[^\"]*?\"\\s*>(.*?)</a>(?:.*?<tr>\\s*<td[^>]*?><font\\s+face=[^>]*?>\\s*(.*?)\\s*</font>)?.*?<strong>Url\\:</strong>\\s+(.*?)</font>";
    public static final String urlLine = "<strong>Url\\:</strong>\\s+(.*?)</font>";
    public static final String nextLink = "<html.*<a\\s+href=\"(.*?)\">Next\\s+Page";
    public static final String totalCount = ">\\s*Found\\s*<strong>\\s*(.*?)\\s*</strong>\\s*Matches<";
}
