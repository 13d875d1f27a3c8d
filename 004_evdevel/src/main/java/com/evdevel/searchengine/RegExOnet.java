/*
 * Host, ISO-8859-2 charset, name and patterns for results, the next-page link and the block of
 * organic results.
 */
package com.evdevel.searchengine;

public class RegExOnet {
	/**
	 * Four alternative markup lead-ins come before the anchor; group 1 is the href, group 2 the
	 * title, group 3 an optional desc div.
	 */
	public static final String kRegExUrlTitleDescription = "(?:class=\"a_small\">[^<]*?</a>\\s+</p><p>|</div><p>|<span\\s+class=\"file\">[^<]*?</span>\\s*|<div\\s+class=\"result\">\\s*<div\\s+class=\"link\">)<a\\s+href=\"([^\"]*?)\">\\s*(.*?)\\s*</a>(?:.*?<div\\s+class=\"desc\">\\s*(.*?)\\s*</div>)?";
	public static final String kRegEx = "(?:class=\"a_small\">[^<]*?</a>\\s+</p><p>|</div><p>|<span\\s+class=\"file\">[^<]*?</span>\\s*|<div\\s+class=\"result\">\\s*<div\\s+class=\"link\">)<a\\s+href=\"([^\"]*?)\">";
	public static final String kNextRegEx = "<html.*href=\"([^\"]*?)\"\\s+class=\"button\\s+nextActive\">Nas";
	/**
	 * The greedy (.*) runs to the last box End comment on the page.
	 */
	public static final String kOmitSponsoredRegEx = "<div\\s+class=\"topResult2\">(.*)<!\\-\\-\\s*box\\s*End\\s*\\-\\->";
	public static final String kSEURL = "http://szukaj.onet.pl/";
	public static final String kName = "Onet";
	public static final String kEncoding = "ISO-8859-2";
}
