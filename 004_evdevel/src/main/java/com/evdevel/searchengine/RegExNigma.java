/*
 * Host, charset, name and patterns for result links, titles and snippet text.
 */
package com.evdevel.searchengine;

public class RegExNigma	{
	public static final String kSEUrl = "http://nigma.ru";
	public static final String kRegEx = "<li value=\"\\d+\"[^>]*?>\\s+<div\\s+class=\"snippet_title\">(?:\\s*<[^>]*?>)*\\s*<a\\s+target=\"_blank\"\\s+href=\"([^\"]*?)\"";
	/**
	 * Images before the link and anchors inside the snippet are skipped; group 3 ends at a closing
	 * div or a br tag.
	 */
	public static final String kRegExAWR = "<li\\s+value=\"\\d+\"[^>]*?>\\s+<div\\s+class=\"snippet_title\">(?:\\s*<img[^>]*?>\\s*)*<a\\s+target=\"_blank\"\\s+href=\"(.*?)\"[^>]*?>(.*?)</a>(?:\\s*</div>\\s+<div class=\"snippet_text[^\"]*?\">(?:\\s*<a\\s+[^>]*?>.*?</a>)*\\s*(.*?)\\s*(?:</div>|<br/>))?";
	public static final String kEncoding = "UTF-8";
	public static final String kName = "Nigma";
}
