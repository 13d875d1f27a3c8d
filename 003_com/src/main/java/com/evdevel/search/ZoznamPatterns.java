/*
 * Holds Zoznam patterns: a result link pattern built like the Google ones, native link and result
 * patterns, the total count and the next page link, with the address and encoding.
 */
package com.evdevel.search;

public class ZoznamPatterns {

    /**
     * Group 1 is the address after any /url?...q= or interstitial prefix, without usg and ei
     * parameters; a table cell start is a third accepted block form.
     */
    public static final String resultLinkPattern = "(?:(?:<(?:div|li) class=\"*g(?:\\s+s)?\">(?:<!--m-->)?\\s*).*?(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?|(?:<table[^>]*?><tr>|</div></a>)<td\\s+valign=top\\s+style=[^>]*?>(?:<font\\s+size=\\-\\d+>)?)(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"(?:[/]url[?]\\S+&(?:amp;)*q=|\\S+interstitial[?]url=)*([^>]*?)(?:&usg=[^\"]*?|&amp;usg=[^\"]*?|&amp;ei=[^\"]*?|&ei=[^\"]*?)*\"\\s+(?:[^>]*?onmousedown=[^>]*?>|class=[^>]*?>|target=_blank\\s+class=l>)";

    public static final String siteUrl = "http://www.zoznam.sk";

    public static final String encoding = "windows-1250";

    /**
     * The x - y range before z is optional; group 1 runs to the closing bold tag.
     */
    public static final String totalCountPattern = "Zobrazujem\\s+odkazy\\s+(?:\\d+\\s+-\\s+\\d+\\s+)*z\\s+(.*?)</b>\\s+";

    public static final String engineName = "Zoznam";

    public static final String nextPagePattern = "<html.*<td\\s+nowrap\\s+class=b><a\\s+href=\"(.*?)\"><span>..?al..?ia";

    public static final String linkPattern = "<div\\s+class=\"link(?:_right)*\">\\s+(?:<div>)*\\s+<a\\s+href=\"(.*?)\"[^>]*?class=\"link_title\"[^>]*?>";

    /**
     * Group 1 is the address, group 2 the title, and group 3 the first div text after the link;
     * unlike linkPattern, this pattern requires a description div.
     */
    public static final String resultPattern = "<div\\s+class=\"link(?:_right)*\">\\s+(?:<div>)*\\s+<a\\s+href=\"(.*?)\"[^>]*?class=\"link_title\"[^>]*?>(.*?)</a>\\s+.*?<div>\\s*(.*?)\\s*</div>";

}
