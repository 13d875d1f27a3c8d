/*
 * Constants for reading Onet result pages in ISO-8859-2. The item and link patterns accept any of
 * four alternative markup prefixes before a result's anchor, and further patterns find the next
 * page and a top-result block.
 */
package com.evdevel.search;

public class OnetEngine {
	public final static String ITEM_PATTERN = "(?:class=\"a_small\">[^<]*?</a>\\s+</p><p>|</div><p>|<span\\s+class=\"file\">[^<]*?</span>\\s*|<div\\s+class=\"result\">\\s*<div\\s+class=\"link\">)<a\\s+href=\"([^\"]*?)\">\\s*(.*?)\\s*</a>(?:.*?<div\\s+class=\"desc\">\\s*(.*?)\\s*</div>)?";	
	public final static String LINK_PATTERN = "(?:class=\"a_small\">[^<]*?</a>\\s+</p><p>|</div><p>|<span\\s+class=\"file\">[^<]*?</span>\\s*|<div\\s+class=\"result\">\\s*<div\\s+class=\"link\">)<a\\s+href=\"([^\"]*?)\">";	
	public final static String NEXT_PAGE_PATTERN = "<html.*href=\"([^\"]*?)\"\\s+class=\"button\\s+nextActive\">Nas";
	/**
	 * The greedy (.*) runs group 1 to the last box-end comment on the page, not the first.
	 */
	public final static String TOP_RESULT_PATTERN = "<div\\s+class=\"topResult2\">(.*)<!\\-\\-\\s*box\\s*End\\s*\\-\\->";
	public final static String HOME_URL = "http://szukaj.onet.pl/";
	public final static String ENGINE_NAME = "Onet";
	public static final String CHARSET = "ISO-8859-2";						
}
