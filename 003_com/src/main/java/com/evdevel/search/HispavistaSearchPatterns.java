/*
 * Regular expressions and settings for scraping one search engine's result pages, where each
 * result may sit behind one of three leading markup forms.
 */
package com.evdevel.search;

public class HispavistaSearchPatterns {

    public static final String baseUrl = "http://buscar.hispavista.com";
    /*
    Group 1 is the result link, group 2 its title and group 3 the optional description.
    */
    public static final String resultPatternWithDescription =
            "(?:<br><br>\\s+|class=\"links2\">|<tr><td>\\s+)"
            +"<A\\s+HREF=\"(?:http\\S+(?:\\?u=|%2526url%253d|%26t%3D))*"
            +"(.*?)\"\\s+class=\"links2\"\\s+target=\"_blank\">(.*?)</a>"
            +"(?:.*?<span class=\"contenido2\">(.*?)</span><br>)?"; // + description

    /**
     * Uses the same leading alternatives and link capture as the description pattern but ends at
     * the anchor's opening tag, so group 1 is its only group.
     */
    public static final String resultPattern =
            "(?:<br><br>\\s+|class=\"links2\">|<tr><td>\\s+)"
            +"<A\\s+HREF=\"(?:http\\S+(?:\\?u=|%2526url%253d|%26t%3D))*"
            +"(.*?)\"\\s+class=\"links2\"\\s+target=\"_blank\">";

    /**
     * The greedy .* after <html makes the match take the last such anchor on the page; group 1 is
     * its href.
     */
    public static final String nextPagePattern = "<html.*<a\\s+href=\"(.*?)\"\\s*(?:CLASS=\"links2\")*>Siguiente";

    /**
     * Group 1 is the approximate total from the second strong element after the shown range.
     */
    public static final String countPattern = "<strong>\\d+\\s*\\-\\s*\\d+</strong>\\s+de\\s+aproximadamente\\s+<strong>(.*?)</strong>";

    public static final String charset = "ISO-8859-1";

    public static final String engineName = "Hispavista";

}
