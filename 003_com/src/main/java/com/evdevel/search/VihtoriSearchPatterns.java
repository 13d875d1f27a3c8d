/*
 * Regular expressions and settings for scraping one search engine's result pages, narrowing first
 * to the results list and then to each entry.
 */
package com.evdevel.search;

public class VihtoriSearchPatterns {

    public static final String baseUrl = "http://www.vihtori.fi";

    /**
     * The greedy .* after <html makes group 1 start at the last results list, and the group runs
     * lazily to </html>.
     */
    public static final String resultsBlockPattern = "<html.*<ol\\s+id=\"results\">(.*?)</html>";

    /*
    Group 1 is the result link, group 2 its title and group 3 the optional description.
    */

    public static final String resultPatternWithDescription =
            "\\s+<li(?:\\s+class=\"more\")*><a"
           +"\\s+href=\"(.*?)(?:(?:[?]t=|[?]ses=)[^\"]*?)*\""
           +"\\s+class=\"blue\">(.*?)</a>"
           +"(?:.*?<br/>\\s*(.*?)\\s*<br><span\\s+class=\"style1\">)?";

    /**
     * Group 1 excludes a trailing t= or ses= query part; the style1 span must follow the title, so
     * entries without it do not match.
     */
    public static final String resultLinkPattern =
           "\\s+<li(?:\\s+class=\"more\")*><a"
           +"\\s+href=\"(.*?)(?:(?:[?]t=|[?]ses=)[^\"]*?)*\""
           +"\\s+class=\"blue\">(?:.*?)<br><span class=\"style1\">";

    /**
     * Greedy, so the last link before the next-page text wins.
     */
    public static final String nextPagePattern = "<html.*href=\"(.*?)\">Seuraava";

    /**
     * Group 1 is the approximate page total; the quoted query and an optional range are skipped.
     */
    public static final String countPattern =
            "<h1>Hakutuloksesi\\s+'(?:.*?)'&nbsp;(?:\\d+-\\d+&nbsp;)*"
           +"noin\\s+(.*?)\\s+sivulta";

    public static final String charset = "UTF-8";

    public static final String engineName = "Vihtori";
}
