package com.evdevel.searchengine;

/**
 * Constants for scraping one search site: address, encoding, and patterns for results and the
 * total.
 */
public class RegExVoila
{
	public static final String kSEURL = "http://search.ke.voila.fr";
	/**
	 * Any redirect prefix up to the last marker such as "&url=" is skipped, and group 1 stops at
	 * the quote or the first tracking parameter; group 2 is the title and the optional group 3 the
	 * description.
	 */
	public static final String kRegExAWR = "<div(?:\\s+lang=\"\\S*\")?><a\\s+class=\"lr_title\"\\s+(?:title=\".*?\"\\s+)*href=\"(?:[^\"]*?(?:%3Furl%3D|&red=|&url=|&yargs=|r\\?url=|&amp;rurl=))*(.*?)(?:\"|&rurl=|%26part%3D|%26rurl%3D|&amp;ap=|&amp;id=)[^>]*?>\\s*(.*?)\\s*</a>(?:.*?<a\\s+title=[^>]*?>\\s*(.*?)\\s*</a>)?";
	/**
	 * Same link as above, but group 2 captures which ending cut group 1 off.
	 */
	public static final String kRegEx = "<div(?:\\s+lang=\"\\S*\")?><a\\s+class=\"lr_title\"\\s+(?:title=\".*?\"\\s+)*href=\"(?:[^\"]*?(?:%3Furl%3D|&red=|&url=|&yargs=|r\\?url=|&amp;rurl=))*(.*?)(\"|&rurl=|%26part%3D|%26rurl%3D|&amp;ap=|&amp;id=)";
	public static final String kNoResultsRegEx = "<h2\\s+id=\"bloc_main_title\"\\s+class=\"heading\\d+\">(.*?)&nbsp;r&eacute;ponses";
	public static final String kEncoding = "ISO-8859-1";
}
