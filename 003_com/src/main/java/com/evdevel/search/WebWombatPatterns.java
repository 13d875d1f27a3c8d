/*
 * Base URL, charset and two regexes, each exposing its value in capture group 1.
 */
package com.evdevel.search;

public class WebWombatPatterns {

	public static final String baseUrl = "http://s.webwombat.com.au";
	public static final String resultLink = "class=\"textLrg\"><a\\s+href=\"(.*?)\"";
	public static final String totalCount = "Results\\s+returned\\s+for\\s+[^\\(]*?\\((.*?)\\)";
	public static final String encoding = "ISO-8859-1";
}
