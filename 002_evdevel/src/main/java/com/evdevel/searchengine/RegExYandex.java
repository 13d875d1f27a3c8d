/*
 * Holds the name, home URL, text encoding and three scraping patterns for Yandex result pages;
 * group 1 of each pattern holds a result URL, the next-page link or the result count.
 */
package com.evdevel.searchengine;

public class RegExYandex {
	public static final String kName = "Yandex";
	public static final String kSEURL = "http://www.yandex.ru";
	public static final String kEncoding = "UTF-8";
	public static final String kRegEx = "<div\\s+class=\"title\">.*?href=\"(?:http://\\S+[.]yandex[.]\\S+\\/[*])*(.*?)\"\\s+target=\"_blank\"";
	public static final String kNextRegEx = "<a\\s+id=\"next_page\"\\s+href=\"(.*?)\"";
	public static final String kNoResultsRegEx = "</tr>\\s*</table>[^<]*?<br>(.*?)(?:&nbsp;|\\s+)[^<]*?</th>";
}
