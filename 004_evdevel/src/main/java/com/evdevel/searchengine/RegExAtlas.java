package com.evdevel.searchengine;

public class RegExAtlas
{
	public static final String kSEUrl = "http://searchatlas.centrum.cz/";
	/**
	 * Group 1 is everything after the count block up to the end of the page, which excludes
	 * content that comes before it.
	 */
	public static final String kOmitSponsoredRegEx = "<div class=\"gcount\">(.*?)</html>";
	/**
	 * Atlas redirect prefixes up to "&amp;url=" are stripped, so group 1 is the target. Groups 2
	 * and 3 are the title and an optional snippet.
	 */
	public static final String kRegExAWR = "<div\\s+class=\"head\">\\s*" +
											"<h3><a\\s+href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:atlas)[.]\\S+?(?:&amp;url=))*(.*?)\"(?:" +
												"\\s+target=\"_top\")*>(.*?)</a>" +
											"(?:.*?</h3>\\s+</div>\\s+<p>(.*?)</p>)?";
	
	public static final String kRegEx = "<div\\s+class=\"head\">\\s*" +
			"<h3><a\\s+href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:atlas)[.]\\S+?(?:&amp;url=))*(.*?)\"(?:" +
				"\\s+target=\"_top\")*>";
	public static final String kNextRegEx = "<html.*<span\\s+class=\"next\"><a[^>]*?href=\"(.*?)\">";
	public static final String kNoResultsRegEx = "<strong>\\d+\\s+z\\s+asi\\s+(.*?)</strong>";
	public static final String kEncoding = "UTF-8";
	public static final String kName = "Atlas";
}
