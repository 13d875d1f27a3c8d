/*
 * Holds the engine's address, name, charset and regex strings for result links, next-page links
 * and result counts.
 */
package com.evdevel.searchengine;

public class RegExZoznam {

	final static public String kSearchTargetRegEx = "(?:(?:<(?:div|li) class=\"*g(?:\\s+s)?\">(?:<!--m-->)?\\s*)"
		+".*?(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>"
		+"(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?|(?:<table[^>]*?><tr>|</div></a>)<td\\s+valign=top\\s+"
		+"style=[^>]*?>(?:<font\\s+size=\\-\\d+>)?)(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"(?:[/]url[?]"
		+"\\S+&(?:amp;)*q=|\\S+interstitial[?]url=)*([^>]*?)(?:&usg=[^\"]*?|&amp;usg=[^\"]*?|&amp;ei=[^\"]*?|"
		+"&ei=[^\"]*?)*\"\\s+(?:[^>]*?onmousedown=[^>]*?>|class=[^>]*?>|target=_blank\\s+class=l>)";
	
	/**
	 * The greedy lead takes the last matching link, and each ..? wildcard accepts one or two
	 * characters.
	 */
	final static public String kSearchTargetNextRegEx = "<html.*<td\\s+nowrap\\s+class=b><a\\s+href=\"(.*?)\"><span>..?al..?ia";
	
	final static public String kRegEx = "<div\\s+class=\"link(?:_right)*\">\\s+(?:<div>)*\\s+<a\\s+href=\"(.*?)\"[^>]*?class=\"link_title\"[^>]*?>";
	/**
	 * Groups 1 and 2 are the href and link title. Group 3 is the trimmed text of the first plain
	 * <div> after the link.
	 */
	final static public String kRegExAWR = "<div\\s+class=\"link(?:_right)*\">\\s+(?:<div>)*\\s+<a\\s+href=\"(.*?)\"[^>]*?class=\"link_title\"[^>]*?>(.*?)</a>\\s+.*?<div>\\s*(.*?)\\s*</div>";
	
	final static public String kEncoding = "windows-1250";
	final static public String kNoResultsRegEx = "Zobrazujem\\s+odkazy\\s+(?:\\d+\\s+-\\s+\\d+\\s+)*z\\s+(.*?)</b>\\s+";
	final static public String kSEURL = "http://www.zoznam.sk";
	final static public String kName = "Zoznam";
}
