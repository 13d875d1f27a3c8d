/*
 * Host, charset, name and patterns for a result page; the Web Results block ends at the Sponsored
 * Links title or at the closing html tag.
 */
package com.evdevel.searchengine;

public class RegExMyway{
	public static final String kSEURL = "http://search.myway.com/search/";
	public static final String kOmitSponsoredRegEx = "<html.*span\\s+class=\"title\">\\s+Web\\s+Results(.*?)(?:<span\\s+class=\"title\">Sponsored\\s+Links</span><br\\s+/>|</html>)";
	/**
	 * Group 1 is the text of the green span, with any trailing run that starts with two dots cut
	 * off.
	 */
	public static final String kRegEx = "<span\\s+style=\"color[:]\\s*#008000[^>]*?>(.*?)(?:\\.\\.[^<]*?)*</span>";
	public static final String kNextRegEx = "<html.*href=\"([^>]*?)\"\\s+id=\"pn_next\"";
	public static final String kNoResultsRegEx = "Web\\s+Results\\s+\\d+-\\d+\\s+of\\s+(.*?)[.]";
	public static final String kEncoding = "UTF-8";
	public static final String kName = "Myway";
}
