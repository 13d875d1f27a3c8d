/*
 * Holds Sensis patterns, address, encoding and name for result entries, links, the next page and
 * the total count.
 */
package com.evdevel.search;

public class SensisPatterns {

    public static final String siteUrl = "http://www.sensis.com.au/";

    /**
     * Any prefix up to &target= is skipped and a trailing &clickPos= part is dropped, so group 1
     * is the target address; groups 2 and 3 hold the title and the optional description.
     */
    public static final String resultPattern = "<h4\\s+class=\"title\">\\s*<a\\s+href=\"(?:\\S+&target=)*(.*?)(?:&clickPos=[^\"]*?)*\"\\s+(?:onclick=|title=)[^>]*?>\\s*(.*?)\\s*</a>(?:.*?<div\\s+class=\"descriptionClass\">\\s*(.*?)\\s*</div>)?";

    public static final String resultLinkPattern = "<h4\\s+class=\"title\">\\s*<a\\s+href=\"(?:\\S+&target=)*(.*?)(?:&clickPos=[^\"]*?)*\"\\s+(?:onclick=|title=)";

    public static final String nextPagePattern = "<html.*href=\"(.*?)\"[^>]*?>Next";

    public static final String totalCountPattern = "\\d+</b>\\s+of\\s+about\\s+<b>(.*?)</b>\\s+for";

    public static final String encoding = "ISO-8859-1";

    public static final String engineName = "Sensis";

}
