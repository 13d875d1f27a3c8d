/*
 * Defines patterns for one engine whose result hrefs may wrap the target in various redirect
 * parameters. The patterns cut away both the prefix and the tail.
 */
package com.evdevel.search;

/**
 * Constants used for extracting web results from Voila.
 */
public class VoilaParser {
    public final static String baseUrl = "http://search.ke.voila.fr";
    /**
     * The repeatable prefix drops text up to a known redirect marker. Group 1 stops at the closing
     * quote or at one of several trailing parameters. Group 2 is the title and group 3 the
     * optional titled anchor's text.
     */
    public final static String resultPattern =
            "<div(?:\\s+lang=\"\\S*\")?><a\\s+class=\"lr_title\"\\s+(?:title=\".*?\"\\s+)*"
            + "href=\"(?:[^\"]*?(?:%3Furl%3D|&red=|&url=|&yargs=|r\\?url=|&amp;rurl=))*"
            + "(.*?)(?:\"|&rurl=|%26part%3D|%26rurl%3D|&amp;ap=|&amp;id=)[^>]*?>\\s*" 
            + "(.*?)\\s*</a>(?:.*?<a\\s+title=[^>]*?>\\s*" 
            + "(.*?)\\s*</a>)?";
    /**
     * Its ending alternation is a capturing group, so group 2 holds the delimiter that ended the
     * URL.
     */
    public final static String linkPattern =
            "<div(?:\\s+lang=\"\\S*\")?><a\\s+class=\"lr_title\"\\s+(?:title=\".*?\"\\s+)*"
            + "href=\"(?:[^\"]*?(?:%3Furl%3D|&red=|&url=|&yargs=|r\\?url=|&amp;rurl=))*"
            + "(.*?)(\"|&rurl=|%26part%3D|%26rurl%3D|&amp;ap=|&amp;id=)";
    /**
     * Group 1 is the text before "&nbsp;r&eacute;ponses".
     */
    public final static String resultCountPattern =
        "<h2\\s+id=\"bloc_main_title\"\\s+class=\"heading\\d+\">(.*?)&nbsp;r&eacute;ponses";
    public final static String charset = "ISO-8859-1";
    
}
