/*
 * Patterns for a result page whose links pass through redir.php?url=, with its charset and base
 * URL.
 */
package com.evdevel.search;

public class GooruPatterns {

	/**
	 * Group 1 is the url parameter value, group 2 the link text, and optional group 3 the text
	 * after the literal Opis: label.
	 */
	public static final String resultWithDescription = "(?:<dt>|<font\\s+class=\"res\\-title\">)<a[^>]*?(?:class=\"res\\-title\"[^>]*?)*href=\"[^\"]*?redir[.]php[?]url=([^\"]*?)\"[^>]*?>(.*?)</a>.*?(?:Opis\\:\\s*(.*?)\\s*</div>.*?)?<font\\s+class=\"link\">";
	public static final String resultLink = "(?:<dt>|<font\\s+class=\"res\\-title\">)<a[^>]*?(?:class=\"res\\-title\"[^>]*?)*href=\"[^\"]*?redir[.]php[?]url=([^\"]*?)\"";
	public static final String nextPageLink = "<html.*<a\\s+class=\"page-link\"\\s+href=\"(.*?)\">\\s*nast.pne</a>";
	public static final String resultCountText = "\\d+\\-\\d+\\s+z\\s+<b>(.*?)</b>\\s*znalezionych";
	public static final String encoding = "ISO-8859-2";
	public static final String baseUrl = "http://www.gooru.pl";
}
