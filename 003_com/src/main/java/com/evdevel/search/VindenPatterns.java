/*
 * Holds Vinden patterns for the result list, its links and green display links, the next page and
 * the total count.
 */
package com.evdevel.search;

public class VindenPatterns {

    public static final String siteUrl = "http://www.vinden.nl";

    public static final String encoding = "UTF-8";

    /**
     * The greedy group runs to the last </ol> in reach, starting after the first list item or the
     * STANDAARD marker.
     */
    public static final String resultListPattern = "(?:<li\\s+id=\"list\\d+\"|class=sh>STANDAARD)(.*)</ol>";

    /**
     * Captures three groups: the address after any &u= redirect part, the title, and an optional
     * description.
     */
    public static final String resultLinkPattern = "<div\\s+class=\"title_up\"><a\\s+href=\"(?:[^\"]*?&u=)*([^\"]*?)\"[^>]*?class=\"title\"[^>]*?>(.*?)</a>(?:.*?</div>\\s*(.*?)\\s*(?:\\([^\\)]\\))*\\s*<br>)?";

    /**
     * Group 1 is the green link text without a trailing bold ellipsis.
     */
    public static final String greenLinkPattern = "onMouseOut=\"Unhover\\('list\\d+'\\)\">.*?<div\\s+class=\"title_up\">.*?<a\\s+href=\"[^>]*?class=\"green\"[^>]*?>(.*?)(?:\\.?<b>\\.\\.\\.</b>)*</a>";

    public static final String nextPagePattern = "<html.*href=(.*?)><u>Volgende</u><img";

    public static final String totalCountPattern = "Pagina\\s+<b>\\d+</b>\\s+van\\s+circa\\s+<b>(.*?)</b>\\s+resultaten";
}
