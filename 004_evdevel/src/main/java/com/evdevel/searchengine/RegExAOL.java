/*
 * Holds regular expressions for one search engine's result pages, with variants for regional
 * sites; in each, group 1 captures a target URL, a next-page link or the result count, and the
 * OmitSponsored patterns capture a page region to search in.
 */
package com.evdevel.searchengine;

public class RegExAOL
{	
	/**
	 * The leading non-capturing group skips redirect prefixes that end in URN=, &amp;s_cu= or &u=,
	 * so group 1 is the target URL without any trailing &amp; parameters.
	 */
	public static final String kRegEx = "<li\\s+about=\"r\\d+\">.*?<a[^>]*?href=\"(?:[^\"]*?(?:URN=|&amp;s_cu=|&u=))*([^\"]*?)(?:&amp[^\"]*?)*\"\\s+property=\"f\\:title\""; 
	/**
	 * Skips a clickedItemURN= prefix and a redirect through one of the listed hosts up to q%3d,
	 * adurl%3d or loc%253D; the target ends at the closing quote or at an encoded ampersand.
	 */
	public static final String kSponsoredRegEx = "<li[^>]*class\\s*=\\s*\"resultItem\"><a.*?href\\s*=\\s*\"(?:\\S+[?]\\S*clickedItemURN=)*(?:http\\S+[.](?:google|googleadservices|mediaplex)[.]\\S+(?:q[%]3d|adurl[%]3d|loc[%]253D))*(.*?)(?:\"|[%]26)";
	/**
	 * The greedy .* after <html makes the capture the last link that is followed by a nextRes
	 * span.
	 */
	public static final String kNextRegEx = "<html.*<a\\s+href=\"(.*?)\">\\s*<span\\s+class=\"nextRes\">";
	public static final String kRegExUK = "<a\\s+class=\"find[^<]*?\"(?:\\s+target='_blank')*\\s+href=\"(?:\\S+URN=)*(.*?)(?:\"|&amp)";
	public static final String kNextRegExUK = "<html.*href=\"(.*?)\"><span\\s+class=\"nextRes\"";
	/**
	 * \z lets the region run to the end of the input when no sponsored-links heading follows.
	 */
	public static final String kRegExUKOmitSponsored = "Web\\s+Results(.*?)(?:sponsored\\s+links|\\z)";
	/**
	 * Like kRegEx, but it also skips prefixes ending in the URL-encoded %26u%3D.
	 */
	public static final String kRegExDE = "<li\\s+about=\"r\\d+\">.*?<a[^>]*?href=\"(?:\\S+&u=|\\S+%26u%3D|\\S+URN=|\\S+&amp;s_cu=)*(.*?)(?:&amp[^\"]*?)*\"\\s+property=\"f\\:title\"";
	public static final String kRegExMX = "<td>\\s*<a\\s+href=\"redir[?]urn=(.*?)(?:\"|&rank=\\d+)";
	public static final String kNextRegExDE = "<span\\s+class=\"gspPageNext\"><a\\s+href=\"(.*?)\">";
	public static final String kNextRegExFR = "<html.*href=\"(.*?)\"><span\\s+class=\"nextRes\">Suivant";
	public static final String kNextRegExMX = "<html.*href=\"(.*?)\"><span\\s+class=\"nextRes\">Siguiente";
	public static final String kRegExFRLang = "class=\"grandvisuel\"><a\\s+href=\"(.*?)\">";
	public static final String kRegExFR = "class=\"find\"(?:\\s+target='_blank')*\\s+href=\"(?:\\S+URN=|\\S+&amp;s_cu=)*(.*?)(?:&amp;|%26|\")";
	public static final String kNoResultsRegEx = "<span\\s+id=\"upperLimit\">\\d+</span></b>&nbsp;of&nbsp;about&nbsp;<b>(.*?)</b>";
	public static final String kNoResultsRegExUK = "&nbsp;of&nbsp;about&nbsp;<b>(.*?)</b>";
	/**
	 * Either whitespace or &nbsp; may follow "sur".
	 */
	public static final String kNoResultsRegExFR = "sur(?:\\s+|&nbsp;)un\\s+total\\s+de\\s*&nbsp;<b>(.*?)</b>";	
	public static final String kNoResultsRegExMX = "<span\\s+class=\"MatchingResultsLegend\">Se\\s+encontraron(.*?)resultados\\s+sobre";
	public static final String kNoResultsRegExDE = "<span\\s+id=\"upperLimit\">\\d+</span></b>[^<]*?<b>(.*?)</b>";
	public static final String kRegExOmitSponsored = "<!--sMSL-->(.*?)(?:<!--eMSL MSLS-->)";
	public static final String kRegExOmitSponsoredFR = "<!--eDIVIDER--><!--sMSL-->(.*?)<!--eMSL-->";
	/**
	 * The region ends at the SLL block or, failing that, at </html>.
	 */
	public static final String kRegExOmitSponsoredDE = "<div\\s+class=\"MSL\">(.*?)(?:<\\!\\-\\-sSLMS\\-\\-><div\\s+class=\"SLL\">|</html>)";
}
