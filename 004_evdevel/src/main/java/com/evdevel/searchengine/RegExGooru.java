/*
 * Regex sources for a result page whose links go through a redir.php redirect; group 1 of both
 * link patterns is the value of its url parameter.
 */
package com.evdevel.searchengine;

public class RegExGooru
{
	public static final String kSEURL = "http://www.gooru.pl";
	public static final String kEncoding = "ISO-8859-2";
	
	public static final String kRegEx = "(?:<dt>|<font\\s+class=\"res\\-title\">)" +
		"<a[^>]*?" +
		"(?:class=\"res\\-title\"[^>]*?)*" +
		"href=\"[^\"]*?redir[.]php[?]url=([^\"]*?)\"";
	public static final String kRegExAWR = "(?:<dt>|<font\\s+class=\"res\\-title\">)" +
		"<a[^>]*?" +
		"(?:class=\"res\\-title\"[^>]*?)*" +
		"href=\"[^\"]*?redir[.]php[?]url=([^\"]*?)\"[^>]*?>" +
		"(.*?)" +
		"</a>.*?(?:Opis\\:\\s*(.*?)\\s*</div>.*?)?<font\\s+class=\"link\">";
	
	public static final String kNextRegEx = "<html.*<a\\s+class=\"page-link\"\\s+" +
		"href=\"" +
		"(.*?)" +
		"\">\\s*nast.pne</a>";
	
	/**
	 * Group 1 is the total: "1-10 z <b>250</b> znalezionych" yields "250".
	 */
	public static final String kNoResultsRegEx = "\\d+\\-\\d+\\s+z\\s+<b>(.*?)</b>\\s*znalezionych";
}
