/*
 * Patterns, URL, name and charsets for several regional versions of one engine, marked by suffixes
 * such as JP, IT, FR, UK, DE and NL. Each version has its own result, next-page and count
 * patterns, and quotes may be single or double throughout.
 */
package com.evdevel.searchengine;

/**
 * Contains the URL and the Regular Expressions to analyze 
 * the result pages from Excite ("excite.com" or "jp.excite.co.jp") search engine.
 */
public class RegExExcite {
	public static final String kSEUrl = 
		"http://msxml.excite.com/";
	
	public static final String kName = "Excite";

	public static final String kEncoding = "UTF-8";
	
	public static final String kEncodingJP = "Shift-JIS";

	
	public static final String kRegExAWR = "class=(?:\"|')resultsLink(?:\"|')" +
	"\\s+onMouseOver=(?:\"|')window\\.status=(?:\"|')(.*?)(?:\"|');\\s*return[^>]*?>" +
	"(.*?)</a>(?:.*?class=(?:\"|')listingDescriptionLink(?:\"|')[^>]*?>(.*?)</a>)?";

	public static final String kRegEx = 
		"class=(?:\"|')resultsLink(?:\"|')" + 
		"\\s+onMouseOver=(?:\"|')window\\.status=(?:\"|')(.*?)(?:\"|');\\s*return";
	
	public static final String kNextRegEx = "<html.*href=\"(.*?)\"(?:\\s+id=\"nextPagetop\")*>Next";
	
	public static final String kNoResultsRegExUS =  
		"\\d+\\s+of\\s+(.*?)</span>";
		
	/**
	 * Group 1 drops any prefix up to ?u= and any trailing %26url%3D part of the href, which leaves
	 * the embedded target. Group 2 is the title and group 3 is the optional summary cell.
	 */
	public static final String kRegExJPAWR =
		"</FONT>\\s*(?:</div>|</blockquote>)\\s+<(?:div|blockquote)\\s+class=\"hit\">" +
		"\\s+" +
		"<a\\s+href=\"(?:[^>]*?\\?u=)*(.*?)(?:%26url%3D[^>]*?)*\">(.*?)</a>" +
		"(?:.*?<td\\s+class=\"summary\">(.*?)</td>)?";
	
	public static final String kRegExJP =
		"</FONT>\\s*(?:</div>|</blockquote>)\\s+<(?:div|blockquote)\\s+class=\"hit\">" +
		"\\s+<a\\s+href=\"(?:[^>]*?\\?u=)*(.*?)(?:%26url%3D[^>]*?)*\">";
	
	/**
	 * Quotes around the href are optional and extra attributes are skipped. The greedy .* after
	 * <html selects the last such link.
	 */
	public static final String kNextRegExJP = 
		// Matches the last link whose text ends with "&gt;&gt;" or ">>".
		"<html.*<a\\s+href=\"*([^\"]*?)\"*(?:\\s+[^>]*?)*>[^<]*?(?:&gt;&gt;|>>)";
	
	/**
	 * Any excite or ask redirect prefix up to &u= is skipped, so group 1 is the target link. It
	 * ends at the quote before class c_green or class results.
	 */
	public static final String kRegExES =
		"<li><a href='(?:http://\\S+[.](?:excite|ask)[.]\\S+?(?:&u=))*(.*?)"+
		"(?:'\\s+class='c_green'|'\\s+class='results')";

	public static final String kRegExIT =
		"<a\\s+class=\"[^\"]*?\"\\s+href=(?:'|\")(?:http://\\S+[.](?:excite|ask)[.]\\S+?(?:&u=))*(.*?)" +
		"(?:'\\s+class='c_green'|'\\s+class='results'|\"\\s+class=\"results\"|\"\\s+target=\"blank\">)";
	
	/**
	 * Captures the link the same way as the IT pattern. Group 2 is then the result_title span
	 * text, and group 3 is the optional description, which ends where the link span starts.
	 */
	public static final String kRegExITAWR =
		"<a\\s+class=\"[^\"]*?\"\\s+href=(?:'|\")"		
		+ "(?:http://\\S+[.](?:excite|ask)[.]\\S+?(?:&u=))*(.*?)"
		+ "(?:'\\s+class='c_green'|'\\s+class='results'|\"\\s+class=\"results\"|\"\\s+target=\"blank\">)"
		+ ".*?<span class=\"result_title\">\\s*(.*?)\\s*</span>"
		+ "(?:.*?<span class=\"description\">\\s*(.*?)\\s*<span class=\"link\">)?";
	
	public static final String kRegExFR =
		"<a\\s+class=\"[^\"]*?\"\\s+href=(?:'|\")(?:http://\\S+[.](?:excite|ask)[.]\\S+?(?:&u=))*(.*?)" +
		"(?:'\\s+class='c_green'|'\\s+class='results'|\"\\s+class=\"results\"|\"\\s+target=\"blank\">)";
	
	public static final String kRegExUK =
		"</li>\\s*<li><a\\s+href='(.*?)'\\s+class='results'\\s+>";
	
	/**
	 * The five localized next-page patterns differ only in the link text: successiva, suivant,
	 * next, n&auml;chste or verder.
	 */
	public static final String kNextRegIT = "<html.*<a\\s+class=\"next\"\\s+href=(?:\"|')(.*?)(?:\"|')[^>]*?>successiva";
	
	public static final String kNextRegFR = "<html.*<a\\s+class=\"next\"\\s+href=(?:\"|')(.*?)(?:\"|')[^>]*?>suivant";
	
	public static final String kNextRegUK = "<html.*<a\\s+class=\"next\"\\s+href=(?:\"|')(.*?)(?:\"|')[^>]*?>next";
	
	public static final String kNextRegDE = "<html.*<a\\s+class=\"next\"\\s+href=(?:\"|')(.*?)(?:\"|')[^>]*?>n&auml;chste";
			
	public static final String kNextRegNL = "<html.*<a\\s+class=\"next\"\\s+href=(?:\"|')(.*?)(?:\"|')[^>]*?>verder";
	
	/**
	 * Group 1 is the total after the range span; for example, '1 - 10</span> de <span
	 * class="curr_res">250</span>' gives 250. The first span may use class ht or class curr_res.
	 */
	public static final String kNoResultsRegExFR =
		"<span\\s+class=(?:'ht'|\"curr_res\")>\\d+\\s*\\-\\s*\\d+</span>\\s+de\\s+" +
		"<span\\s+class=\"curr_res\">(.*?)</span>";

	public static final String kNoResultsRegExES =
		"\\d+\\s*\\-\\s*\\d+</span>\\s+de\\s+<span\\s+class=\"curr_res\">(.*?)</span>";

	public static final String kNoResultsRegExDE =
		"<span\\s+class=\"curr_res\">\\d+\\s+\\-\\s+\\d+</span>\\s+von\\s+" +
		"<span\\s+class=\"curr_res\">(.*?)</span>";

	public static final String kNoResultsRegExNL =
		"<span\\s+class=\"curr_res\">\\d+\\s+\\-\\s+\\d+</span>\\s+van\\s+" +
		"<span\\s+class=\"curr_res\">(.*?)</span>";

}
