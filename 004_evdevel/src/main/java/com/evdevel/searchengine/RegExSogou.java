/*
 * Host, charset and patterns for the results block, links, the next link and a count kept in an
 * HTML comment.
 */
package com.evdevel.searchengine;

public class RegExSogou	{
	public static final String kOmitSponsoredRegEx = "<div\\s+class=\"results\">(.*?)<div\\s+class=\"left\">";
	/**
	 * Either a table with id 1 or an h3 of class pt leads into the href, which is group 1.
	 */
	public static final String kRegEx = "(?:<table\\s+border=\"0\"\\s+cellpadding=\"0\"\\s+cellspacing=\"0\"\\s+id=\"1\">\\s*<tr>\\s*<td\\s+class=\"*f\"*>|<h3\\s+class=\"pt\">).*?<a[^>]*?href=\"([^\"]*?)\"[^>]*?>";
	public static final String kNextRegEx = "<a\\s+id=\"sogou_next\"\\s+href=\"(.*?)\"[^>]*?>";
	public static final String kNoResultsRegEx = "<!\\-\\-resultbarnum\\:(.*?)\\-\\->";
	public static final String kEncoding = "UTF-8";
	public static final String	kSEURL = "http://www.sogou.com/web";
}
