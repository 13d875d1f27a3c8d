/*
 * Holds the regular expressions, page encoding, engine name and search address for scraping Aport
 * result pages; every pattern returns its main value in group 1.
 */
package com.evdevel.search;

public class AportPatterns {

    /**
     * Group 1 is the result address, group 2 its title, and group 3 the optional description
     * block.
     */
    public static final String resultPattern = "\\d+\\s+</div>\\s+<span\\s+class=\"*title\"*>\\s*<a\\s+href=\"(.*?)\"[^>]*?>\\s*(.*?)\\s*</a>(?:.*?<div\\s+class=\"desc\">(.*?)</div>)?";

    public static final String resultLinkPattern = "\\d+\\s+</div>\\s+<span\\s+class=\"*title\"*>\\s*<a\\s+href=\"(.*?)\"";

    public static final String nextPagePattern = "<html.*<a\\s+href=\"([^\"]*?)\"\\s+id=\"nextpage\">";

    public static final String totalCountPattern = "<title>[^\\(]*?\\((.*?)\\s+";

    public static final String encoding = "windows-1251";

    public static final String engineName = "Aport";

    public static final String siteUrl = "http://sm.aport.ru/search";
}
