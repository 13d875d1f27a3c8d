/*
 * Host, EUC-JP charset and patterns for the ol results block, for links alone (kRegExALM), for
 * links with titles and descriptions, and for the next link.
 */
package com.evdevel.searchengine;

public class RegExSonet	{
	public static final String kSEURL = "http://www.so-net.ne.jp";
	public static final String kEncoding = "EUC-JP";
	public static final String kOmitSponsoredRegEx = "<html.*<ol start=\"\\d+\">(.*?)<!\\-\\-\\s*/item\\s+end\\s*\\-\\->\\s*</ol>";
	public static final String kRegExALM = "<li>\\s*<dl>\\s*<dt><a\\s+href=\"([^\"]*?)\">";
	public static final String kRegExAWR = "<li>\\s*<dl>\\s*<dt><a\\s+href=\"([^\"]*?)\">(.*?)</a>(?:.*?<dd>(.*?)</dd>)?";
	/**
	 * Because of the greedy .*, this picks the last arrow-class link that ends in a raquo.
	 */
	public static final String kNextRegEx = "<body.*<a\\s+href=\"([^\"]*?)\"\\s+class=\"arrow\">.*?&raquo;</a>";
}
