/*
 * Host, windows-1251 charset, name and patterns for numbered result links, titles, notes and the
 * next page.
 */
package com.evdevel.searchengine;

public class RegExRambler {
	public static final String kSEUrl = "http://nova.rambler.ru";
	public static final String kRegExAWR = "<li>.*?<b\\s+class=\"pt\">\\d+</b><a\\s+class=\"title\\s+n_title_\\d+\"\\s+href=\"(.*?)\"\\s+target=\"_blank\">\\s*(.*?)\\s*</a>(?:.*?<div\\s+class=\"note\">(.*?)</div>)?";
	public static final String kRegEx = "<li>.*?<b\\s+class=\"pt\">\\d+</b><a\\s+class=\"title\\s+n_title_\\d+\"\\s+href=\"(.*?)\"\\s+target=\"_blank\">";
	/**
	 * Because of the greedy .*, group 1 is the href of the last nextPage anchor.
	 */
	public static final String kNextRegEx = "<html.*<a\\s+id=\"nextPage\"[^>]*?\\s+href=\"(.*?)\">";
	public static final String kEncoding = "windows-1251";
	public static final String kName = "Rambler";
}
