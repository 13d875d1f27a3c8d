package com.evdevel.search;

public class AtlasSearchPatterns {

    public static final String baseUrl = "http://searchatlas.centrum.cz/";

    /**
     * Group 1 holds everything from the gcount div to the end of the page. countPattern can then
     * be run on that smaller text.
     */
    public static final String countBlockPattern = "<div class=\"gcount\">(.*?)</html>";

	/*
    Group 1 is the result link, group 2 its title and group 3 the optional description.
	*/

    public static final String resultPatternWithDescription =
            "<div\\s+class=\"head\">\\s*<h3><a\\s+"
           +"href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:atlas)[.]\\S+?(?:&amp;url=))*(.*?)\"(?:\\s+target=\"_top\")*>"
           +"(.*?)</a>"
           +"(?:.*?</h3>\\s+</div>\\s+<p>(.*?)</p>)?"; // + description

    /**
     * Same link capture as the pattern with description, without title or description groups.
     * Redirects through atlas with "&amp;url=" are stripped.
     */
    public static final String resultLinkPattern =
            "<div\\s+class=\"head\">\\s*<h3><a\\s+"
           +"href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:atlas)[.]\\S+?(?:&amp;url=))*(.*?)\"(?:\\s+target=\"_top\")*>";

    public static final String nextPagePattern = "<html.*<span\\s+class=\"next\"><a[^>]*?href=\"(.*?)\">";

    /**
     * Group 1 is the total after "z asi", kept as raw text.
     */
    public static final String countPattern = "<strong>\\d+\\s+z\\s+asi\\s+(.*?)</strong>";

    public static final String charset = "UTF-8";

    public static final String engineName = "Atlas";
}
