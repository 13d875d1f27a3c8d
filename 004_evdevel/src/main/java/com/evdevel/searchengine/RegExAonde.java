package com.evdevel.searchengine;

public class RegExAonde
{
	public static final String kSEURL = "http://busca.aonde.com/";
	public static final String kEncoding = "ISO-8859-1";
	/**
	 * The optional ?url= prefix and any trailing &amp; parameters are removed, so group 1 is the
	 * target. The five dots in the title require at least six characters.
	 */
	public static final String kRegExAWR = "<div\\s+class=\"resultItem\">\\s+" +
											"<a\\s+href=\"(?:[^\"]*?\\?url=)*([^\"]*?)(?:&amp;[^\"]*?)*" +
												"\"\\s+target=\"_blank\"\\s+rel=\"nofollow\"\\s+title=\".....[^\"]+?\"\\s+style=\"font\\-size\\:\\s+\\d+px\">(.*?)</a>" +
												"(?:.*?<p>\\s*(.*?)\\s*</p>)?";
	public static final String kRegEx = "<div\\s+class=\"resultItem\">\\s+" +
											"<a\\s+href=\"(?:[^\"]*?\\?url=)*([^\"]*?)(?:&amp;[^\"]*?)*" +
												"\"\\s+target=\"_blank\"\\s+rel=\"nofollow\"\\s+title=\".....[^\"]+?\"\\s+style=\"font\\-size\\:\\s+\\d+px\">";
	/**
	 * The dots stand in for accented letters, which keeps the match independent of decoding.
	 */
	public static final String kNextRegEx = "<html.*href='(.*?)'\\s+title='Pr.xima\\s+P.gina'>&gt;";
	public static final String kNoResultsRegEx = "<html.*<strong>(.*?)</strong>\\s+resultados\\s+encontrados";
}
