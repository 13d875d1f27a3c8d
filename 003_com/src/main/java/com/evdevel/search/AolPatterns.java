package com.evdevel.search;

/**
 * Regex sources and request settings for AOL search pages.
 */
public class AolPatterns {
	
	public static final String baseUrl = "http://search.aol.com/aol/";
	public static final String contentBlock = "<!--sMSL-->(.*?)(?:<!--eMSL MSLS-->)";
	/**
	 * Group 1 is the target URL with redirect prefixes up to "URN=", "&amp;s_cu=" or "&u=" removed
	 * and trailing "&amp" parameters dropped.
	 */
	public static final String titleLink = "<li\\s+about=\"r\\d+\">.*?<a[^>]*?href=\"(?:[^\"]*?(?:URN=|&amp;s_cu=|&u=))*([^\"]*?)(?:&amp[^\"]*?)*\"\\s+property=\"f\\:title\"";
	public static final String nextResultLink = "<html.*<a\\s+href=\"([^\"]*?)\">\\s*<span\\s+class=\"nextRes\">";
	public static final String totalCount = "<span\\s+id=\"upperLimit\">\\d+</span></b>&nbsp;of&nbsp;about&nbsp;<b>(.*?)</b>";
	public static final String encoding = "UTF-8";

}
