/*
 * Base URL, charset, name and regular expressions for one engine; titlePattern reads green-colored
 * spans rather than anchors.
 */
package com.evdevel.search;

public class MywayPatterns {
    public static final String baseUrl = "http://search.myway.com/search/";
    public static final String resultBlockPattern = "<html.*span\\s+class=\"title\">" +
        "\\s+Web\\s+Results(.*?)(?:<span\\s+class=\"title\">Sponsore" +
        "d\\s+Links</span><br\\s+/>|</html>)";
    /**
     * Group 1 stops before the first ".." run, so a span holding "abc/de..." yields "abc/de".
     */
    public static final String titlePattern = "<span\\s+style=\"color[:]\\s*#008000[^>]*?>(" +
        ".*?)(?:\\.\\.[^<]*?)*</span>";
    public static final String nextPagePattern = "<html.*href=\"" +
        "([^>]*?)\"\\s+id=\"pn_next\"";
    public static final String totalCountPattern = "Web\\s+Results\\s+" +
        "\\d+-\\d+\\s+of\\s+(.*?)[.]";
    public static final String charset = "UTF-8";
    public static final String engineName = "Myway";
}
