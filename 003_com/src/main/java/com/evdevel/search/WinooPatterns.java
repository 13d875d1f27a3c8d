/*
 * Holds Winoo patterns for result entries, redirect links and the total count, plus the address,
 * name and encoding.
 */
package com.evdevel.search;

public class WinooPatterns {

    public static final String siteUrl = "http://www.winoo.com";

    public static final String engineName = "Winoo";

    public static final String encoding = "UTF-8";

    public static final String redirectLinkPattern = "color=\"[^\"]*?\"><a\\s+href=\"(.*?)\"\\s+target=\"_blank\"\\s+rel=\"nofollow\">";

    /**
     * The link address is not captured: group 1 is the title, group 2 the description, and group 3
     * the small bold text after it.
     */
    public static final String resultPattern = "<dl><dt><font size=\"\\-1\"><b>\\d+\\.</b></font>&nbsp;<a\\s+href=[^>]*?class=\"link\">(.*?)</a></dt>\\s*<dd>(.*?)<br><b><font\\s+size=\"\\-1\">(.*?)</font></b><br>";

    public static final String totalCountPattern = "<br>\\s*R&eacute;sultat\\s+de\\s+la\\s+recherche\\s+dans\\s+winoo\\:\\s*<b>(.*?)</b>";
}
