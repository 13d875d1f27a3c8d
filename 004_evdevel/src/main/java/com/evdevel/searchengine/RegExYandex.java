/*
 * Holds the engine's address, name, charset and regex strings. Result anchors must carry class,
 * tabindex, href and onmousedown in that order, and group 1 is always an href.
 */
package com.evdevel.searchengine;

public class RegExYandex {

	final static public String kSEURL = "http://yandex.ru";
	final static public String kName = "Yandex";
	final static public String kEncoding = "UTF-8";	

	final static public String kRegEx = "<a\\s+class=\"[^\"]*?\"\\s+tabindex=\"\\d+\"\\s+href=\"([^\"]*?)\"\\s+onmousedown=[^>]*?>";	
	final static public String kRegExAWR = "<a\\s+class=\"[^\"]*?\"\\s+tabindex=\"\\d+\"\\s+href=\"([^\"]*?)\"\\s+onmousedown=[^>]*?>(.*?)</a>.*?<div\\s+class=\"kk\">\\s*(.*?)\\s*</div>.*?</span>\\s*</div>\\s*(?:</div>|</li>)";
	final static public String kNextRegEx = "<a\\s+id=\"next_page\"\\s+class=\"b\\-pager__next\"\\s+href=\"(.*?)\"";
}
