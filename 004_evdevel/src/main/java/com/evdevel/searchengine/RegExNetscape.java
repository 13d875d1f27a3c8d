package com.evdevel.searchengine;

public class RegExNetscape	{
	/**
	 * Keeps only the text between the two marker comments.
	 */
	public static final String kRegExOmitSponsored = "<!--sMSL-->(.*?)(?:<!--eMSL MSLS-->)";
	/**
	 * Skips through the last URN, s_cu or u parameter and drops a trailing &amp query, leaving the
	 * target URL.
	 */
	public static final String kRegEx = "<li\\s+about=\"r\\d+\">.*?<a[^>]*?href=\"(?:[^\"]*?(?:URN=|&amp;s_cu=|&u=))*([^\"]*?)(?:&amp[^\"]*?)*\"\\s+property=\"f\\:title\"";
	public static final String kNextRegEx = "<html.*<a\\s+href=\"([^\"]*?)\">\\s*<span\\s+class=\"nextRes\">";
	public static final String kNoResultsRegEx = "<span\\s+id=\"upperLimit\">\\d+</span></b>&nbsp;of&nbsp;about&nbsp;<b>(.*?)</b>";
	public static final String kEncoding = "UTF-8";
	public static final String kSEURL = "http://search.aol.com/aol/";
}
