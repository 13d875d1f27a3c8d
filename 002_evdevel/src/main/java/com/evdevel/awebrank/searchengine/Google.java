package com.evdevel.awebrank.searchengine;

import java.util.regex.Pattern;

/**
 * Engine for the Google variants; each variant is picked by one of the source keys below, and its
 * result pages are read with the regular expressions declared further down.
 */
public class Google extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEngine3, ISearchEnginePageN, ISearchEngineParser,
		ISubmitter, ISearchEngine4, ISearchEngineWithLocalSettings, ISearchEngineBan {
	private static final int kDefaultResultsPerPage = 10;
	private static final String kName = "Google Engines";
	// source keys of the Google variants
	private static final String kGoogleAccessible = "Google.Accessible";
	private static final String kGoogleScholar = "Google.Scholar";
	private static final String kGoogleMobile = "Google.Mobile";
	private static final String kGoogleMobileWeb = "Google.Mobile.Web";
	private static final String kGoogleMobileFR = "Google.Mobile.Fr";
	private static final String kGoogleMobileFRWeb = "Google.Mobile.Fr.Web";
	private static final String kGoogleMobileUK = "Google.Mobile.Uk";
	private static final String kGoogleMobileUKWeb = "Google.Mobile.Uk.Web";
	private static final String kGoogleMobileES = "Google.Mobile.Es";
	private static final String kGoogleMobileESWeb = "Google.Mobile.Es.Web";
	private static final String kGoogleMobileDE = "Google.Mobile.De";
	private static final String kGoogleMobileDEWeb = "Google.Mobile.De.Web";
	private static final String kGoogleMobileIT = "Google.Mobile.It";
	private static final String kGoogleMobileITWeb = "Google.Mobile.It.Web";
	private static final String kGoogleMobileJP = "Google.Mobile.Jp";
	private static final String kGoogleMobileJPWeb = "Google.Mobile.Jp.Web";
	private static final String kGoogleIran = "Google.iran";
	private static final String kGoogleVideo = "Google.video";
	private static final String kGoogleDirectory = "Google.Directory";
	private static final String kGoogleIsrael = "Google.co.il";
	private static final String kGoogleArabic = "Google.Arabic";
	private static final String kGoogleKoreea = "Google.co.kr";
	private static final String kGoogleOman = "Google.com.om";
	private static final String kGoogleSA = "Google.com.sa";
	private static final String kGoogleRussia = "Google.ru";
	private static final String kGoogleChina = "Google.cn";
	private static final String kGoogleBahrain = "Google.bh";

	private static final String kGoogleEgypt = "Google.eg";
	private static final String kGoogleSenegal = "Google.sn";
	private static final String kGoogleSriLanka = "Google.lk";
	private static final String kGoogleSinghalese = "Google.singhalese";
	private static final String kGoogleTamil = "Google.tamil";
	private static final String kGoogleAlbania = "Google.al";
	private static final String kGoogleGF = "Google.gf";
	private static final String kGoogleCI = "Google.ci";
	private static final String kGoogleNG = "Google.ng";
	private static final String kGoogleLY = "Google.ly";
	private static final String kGoogleKE = "Google.ke";
	private static final String kGoogleKEKiswahili = "Google.ke.kiswahili";
	private static final String kGoogleIS = "Google.is";
	private static final String kGoogleISEnglish = "Google.is.en";
	private static final String kGoogleET = "Google.et";
	private static final String kGoogleETEnglish = "Google.et.en";
	private static final String kGoogleBA = "Google.ba";
	private static final String kGoogleBASerbian = "Google.ba.sr";
	private static final String kGoogleBACroatian = "Google.ba.hr";

	private static final String kGoogleGP = "Google.gp";
	private static final String kGoogleNewsIN = "Google.News.In";
	private static final String kGoogleImagesDE = "Google.images.de";
	private static final String kGoogleLUFR = "Google.lu.fr";
	private static final String kGoogleImagesES = "Google.images.es";
	private static final String kGoogleImagesJP = "Google.images.jp";
	private static final String kGoogleFIAdwords = "Google.AdWords.fi";
	private static final String kGoogleAdwordsSpanish = "Google.AdWords.spanish";
	private static final String kGoogleSerbia = "Google.rs";
	private static final String kGoogleMauritiusFrench = "Google.mu.fr";

	// regular expressions (and their compiled patterns) used to parse the result pages
	private static Pattern mRegEx = null;
	/**
	 * The leading "<html.*" is greedy, so when a page has more than one link followed by "Next",
	 * the last one is captured, not the first.
	 */
	private static final String kGoogleMobileNextRegEx = "<html.*<a\\s+href=\"(.*?)\"\\s*>Next";
	private static Pattern mGoogleMobileNextRegEx = null;
	/**
	 * The capture ends at either a closing quote or "&amp;", so extra parameters after the target
	 * address are not included in the result link.
	 */
	private static final String kGoogleMobileRegEx = "<div\\s+class=\"padbottom\">\\s+<a\\s+href=\"(.*?)(?:\"|&amp;)";
	private static Pattern mGoogleMobileRegEx = null;
	private static final String kGoogleMobileFRNextRegEx = "<html.*<a\\s+href=\"(.*?)\"\\s*>\\d+\\s+\\S+\\s+suivants";
	private static Pattern mGoogleMobileFRNextRegEx = null;
	private static final String kGoogleMobileESNextRegEx = "<html.*<a\\s+href=\"(.*?)\"\\s*>\\d+\\s+resultados\\s+siguientes";
	private static Pattern mGoogleMobileESNextRegEx = null;
	private static final String kGoogleMobileDENextRegEx = "<html.*<a\\s+href=\"(.*?)\"\\s*>Weitere";
	private static Pattern mGoogleMobileDENextRegEx = null;
	/**
	 * The "." in "r.sultati" matches any single character, so the accented letter matches whatever
	 * way the page encodes it, provided it is one char.
	 */
	private static final String kGoogleMobileITNextRegEx = "<html.*<a\\s+href=\"(.*?)\"\\s*>\\d+\\s+r.sultati\\s+successivi";
	private static Pattern mGoogleMobileITNextRegEx = null;

	/**
	 * Skips any run of tokens ending in "&amp;u=" or "&amp;q=", so the capture starts at the
	 * target address; the capture then stops at the closing quote or the next "&amp;", which drops
	 * trailing query parameters from the link.
	 */
	private static final String kGoogleMobileJPRegEx = "(?:<div\\s+class=\"padbottom\">\\s*<a\\s+href=\"|<b>\\d+\\s+</b><a\\s+accesskey=\"\\d+\"\\s+href=\")(?:\\S+&amp;(?:u=|q=))*(.*?)(?:\"|&amp;)";
	private static Pattern mGoogleMobileJPRegEx = null;
	/**
	 * Greedy like the other "next" patterns: it picks the last link whose anchor text is followed
	 * by "&#187;", and "[^>]*?" keeps the captured address inside a single tag.
	 */
	private static final String kGoogleMobileJPNextRegEx = "<html.*href=\"([^>]*?)\">(?:[^<]*?)</a>\\s*&#187;";
	private static Pattern mGoogleMobileJPNextRegEx = null;
	/**
	 * Group 1 holds everything from "<html" up to the first "<!-- -->PC" marker, so it is the part
	 * of the page that comes before that marker.
	 */
	private static final String kGoogleMobileJPOmitRegEx = "<html(.*?)<!-- -->PC";
	private static Pattern mGoogleMobileJPOmitRegEx = null;
	
	private static final String kBlogRegExDE = "(?:<p\\s+class=\"*g\"*></p>|</div>)<a\\s+href=\"(.*?)\"\\s+id=\"[^>]*?\">";
	private static Pattern mBlogRegExDE = null;
	private static final String kBlogRegEx = "<a\\s+href=\"([^<]*?)\"\\s+id=\"p-\\d+\"";
	private static Pattern mBlogRegEx = null;

	private static final String kNewsRegEx = "<td\\s+valign=top\\s+class=j><div\\s+class=lh><a\\s+href=\"(.*?)\"\\s+id=\\S[-]";
	private static Pattern mNewsRegEx = null;
	
	/**
	 * Group 1 is the text inside a span, font or cite tag marked as an ad. The ad block starts
	 * either at an anchor with id "pa" followed by digits or at a "<font size=-1>" line break.
	 */
	private static final String kRegExAdWords1 = "(?:<a\\s+id=pa\\d+.*?|<br><font\\s+size\\s*=\\s*-1>)<(?:(?:font|span)\\s+class=a|cite)[^>]*?>(.*?)</(?:font|span|cite)>";
	/**
	 * Same shape as kRegExAdWords1, but for ad anchors whose id starts with "an" instead of "pa".
	 */
	private static final String kRegExAdWords2 = "<a\\s+id=an\\d+.*?<br><(?:(?:font|span)\\s+class=a|cite)[^>]*?>(.*?)</(?:font|span|cite)>";
	private static Pattern mRegExAdWords = null;
	private static Pattern mRegExAdWords2 = null;
	
	private static final String kRegExAdWordsUsaSpanish = "</a><br><div\\s+class=std><span\\s+class=a>(.*?)</span>";
	private static Pattern mRegExAdWordsUsaSpanish = null;
	
	/**
	 * The "(?:...)*" part allows any number of "</a><br><div class=std>" wrappers, including none,
	 * between the ad anchor and the visible address.
	 */
	private static final String kRegExAdWordsUK = "<a\\s+id=pa\\d+.*?(?:</a><br><div\\s+class=std>)*<(?:span\\s+class=a|cite[^>]*?)>(.*?)</(?:span|cite)>";
	private static Pattern mRegExAdWordsUK = null;
	private static final String kRegExAdWordsUK2 = "<a\\s+id=an\\d+.*?<br><(?:span\\s+class=a|cite[^>]*?)>(.*?)</(?:span|cite)>";
	private static Pattern mRegExAdWordsUK2 = null;

	/**
	 * Matches text from an address that is still escaped: "46q.75" and ".46usg" come before and
	 * after the captured target, and ".75.42cs" stands in the same way before the title id.
	 */
	private static final String kRegExGoogleBase = "list_result[-]list[-]\\d+.*?a\\s+href.*?46q.75(.*?).46usg.*?\\s+id.75.42cs.list_result\\-title\\-\\d+";
	private static Pattern mRegExGoogleBase = null;
	
	private static Pattern mNextRegEx = null;
	private static Pattern mNextRegExAccessible = null;
	private static Pattern mNoResultsRegEx = null;
	private static final String kNoResultsRegExIL = "<div\\s+id=prs><b>.*?</b></div><p>.*?<b>\\d+</b>\\s+-\\s+<b>\\d+</b>.*?<b>(.*?)</b>";
	private static Pattern mNoResultsRegExIL = null;
	private static final String kNoResultsRegExUA = "(?:<div\\s+id=prs><b>(?:.*?)</b></div><p>|<font\\s+size=\\-1>)(?:.*?)<b>\\d+</b>[^<]*?<b>\\d+</b>(?:.*?)<b>(.*?)</b>";
	private static Pattern mNoResultsRegExUA = null;
	private static final String kNoResultsRegExKR = "(?:<font\\s+size=\\-1>|<div\\s+id=prs><b>[^<]*?</b></div><p>[^<]*?)<b>[^<]*?</b>[^<]*?<b>(.*?)</b>";
	private static Pattern mNoResultsRegExKR = null;
	private static final String kNoResultsRegExHK = "Results\\s+<b>\\d+</b>\\s+\\-\\s+<b>\\d+</b>\\s+of\\s+about\\s+<b>(.*?)</b>";
	private static Pattern mNoResultsRegExHK = null;
	/**
	 * Group 1 can hold only digits, commas and dots, so a count like "1,234.5" is captured as it
	 * stands; any other character stops the match.
	 */
	private static final String kNoResultsRegExTW = "nowrap><font\\s+size=-1>(?:.*?)<b>((?:\\d|[,]|[.])*?)</b>";	
	private static Pattern mNoResultsRegExTW = null;
	private static final String kNoResultsRegExBlog = "of\\s+about\\s+(.*?)\\s+";
	private static Pattern mNoResultsRegExBlog = null;
	private static final String kNoResultsRegExBlogDE = "<b>\\d+</b>\\s+-\\s+<b>\\d+</b>\\s+von\\s+[^\"]*?\\s+<b>(.*?)</b>";
	private static Pattern mNoResultsRegExBlogDE = null;
	private static final String kNoResultsRegExNews = "<b>\\d+</b>\\s+-\\s+<b>\\d+</b>\\s+of\\s+about\\s+<b>(.*?)</b>";
	private static Pattern mNoResultsRegExNews = null;
	private static final String kNoResultsRegExNewsDe = "<font\\s+size=[-]1>Ergebnisse\\s+<b>\\d+</b>\\s+-\\s+<b>\\d+</b>\\s+von\\s+[^<]*?<b>(.*?)</b>";
	private static Pattern mNoResultsRegExNewsDe = null;
	private static final String kNoResultsRegExHU = "<b>\\d+</b>\\-<b>\\d+</b>[^<]*?<b>(.*?)</b>";	
	private static Pattern mNoResultsRegExHU = null;
	/**
	 * Unlike the other count patterns, the total comes before the two range numbers here, and the
	 * leading greedy ".*" makes it take the last such group on the page.
	 */
	private static final String kNoResultsRegExBD = "(?:<div\\s+id=prs>|<font\\s+size=\\-1>).*<b>(.*?)</b>[^<]*<b>\\d+</b>[^<]*?<b>\\d+</b>";
	private static Pattern mNoResultsRegExBD = null;
	private static final String kNoResultsRegExLocal = "<font\\s+size=\\-1>[^<]*?<b>\\d+</b>\\s*\\-\\s*<b>\\d+</b>[^<]*?<b>(.*?)</b>";
	private static Pattern mNoResultsRegExLocal = null;
	private static final String kNoResultsRegExMA = "(?:<div\\s+id=prs>|<font\\s+size=\\-1>).*?<b>\\d+</b>[^<]*?<b>\\d+</b>[^<]*?<b>(.*?)</b>";
	private static Pattern mNoResultsRegExMA = null;
	/**
	 * Reads the estimate out of embedded JSON text, not HTML: group 1 is the value of the
	 * "FormattedResultsEstimate" key.
	 */
	private static final String kNoResultsRegExBase = "ResultsMetaData\"\\:\\{\"FormattedResultsEstimate\"\\:\"(.*?)\",\"ResultsEstimate";
	private static Pattern mNoResultsRegExBase = null;
	/**
	 * The ".." and "...." are fixed-width wildcards between the range and the total, so the words
	 * there must have exactly those lengths in characters.
	 */
	private static final String kNoResultsRegExIR = "<b>\\d+</b>\\s+-\\s+<b>\\d+</b>\\s+..\\s+....\\s+<b>(.*?)</b>";
	private static Pattern mNoResultsRegExIR = null;
	private static final String kNoResultsRegExAR = "<b>\\d+</b>[^<]*?<b>\\d+</b>[^<]*?<b>(.*?)</b>";
	private static Pattern mNoResultsRegExAR = null;
	private static final String kNoResultsRegExET = "(?:<font\\s+size=\\-1>[^<]*?<b>\\d+</b>\\s+\\-\\s+<b>\\d+</b>|<div\\s+id=prs><b>.*?</b></div><p>)[^<]*?<b>(.*?)</b>";
	private static Pattern mNoResultsRegExET = null;

	/**
	 * Group 1 is the listing title. Group 2 is filled only when the link goes through
	 * "/local_url?q="; for any other link it stays null.
	 */
	private static final String kRegExGoogleLocal = "<tr class=lr><td class=ln align=\"center\">.*?dir=ltr>(.*?)</a>.*?color=#7777cc><a\\s+class=a\\s+href=\"(?:/local_url\\?q=(.*?)&amp;\\S+|\\S+)\".*?</td></tr>";
	private static Pattern mRegExGoogleLocal = null;
	
	private static final String kRegExGoogleAdwordsLocal = "<font\\s+color=green\\s+(?:size=\\-1\\s+)*dir=ltr>(.*?)</font>";
	private static Pattern mRegExGoogleLocalAdwords = null;
	
	/**
	 * The optional "&q=..." groups are left out of group 1, so the captured video address does not
	 * carry the query string.
	 */
	private static final String kRegExGoogleVideo = "<div\\s+class=\"r.\\-title\"\\s+onclick=\"return\\s+resultClick\\('\\d+'\\)\\;\">\\s+<a\\s+href=\"(.*?)(?:&q=[^\"]*?)*\"\\s+target=\"_top\">"; 
	private static Pattern mRegExGoogleVideo = null;
	
	private static final String kNextRegExGoogleVideo = "<html.*href=\"(.*?)\">\\s+<div\\s+class=\"nav_next\">"; 
	private static Pattern mNextRegExGoogleVideo = null;

	private static final String kNoResultsRegExVideo = "<b>\\d+</b>\\s+\\-\\s+<b>\\d+</b>\\s+of\\s+about\\s+<b>(.*?)</b>\\s+for"; 
	private static Pattern mNoResultsRegExVideo = null;
	private static final String kNoResultsRegExImage = "of\\s+about\\s+<b><span\\s+id=maxLimit>(.*?)</span>";
	private static Pattern mNoResultsRegExImage = null;
	private static final String kNoResultsRegExImagesDE = "</span></b>[^<]*?<b><span\\s+id=maxLimit>(.*?)</span>";
	private static Pattern mNoResultsRegExImagesDE = null;
	private static final String kNoResultsRegExScholar = "<font\\s+size=-1\\s+color=>(?:.*?)<b>\\d+</b>\\s*\\-\\s*<b>\\d+</b>\\s+of\\s+about\\s+<b>(.*?)</b>";
	private static Pattern mNoResultsRegExScholar = null;
	
	/**
	 * Like kRegExGoogleScholar, this skips redirect prefixes such as "/url...q=" or "...url=".
	 * Group 2 is set only when the address ends at "&e=".
	 */
	private static final String kRegExGoogleAccessible = "(?:(?:<div class=g(?:>|\\s+))+.*?class\\s*=\\s*(?:\"w\"|r)\\s*[^>]*?>\\s*)<a\\s+(?:class=l\\s+)*href\\s*=\\s*\"*(?:/url\\S+(?:q=)|\\S+?url=)*(.*?)(?:[&]sa=|>|\\s|([&]e=)|\")";
	private static Pattern mRegExGoogleAccessible = null;
	
	private static final String kRegExGoogleScholar = "(?:<p class=g(?:>|\\s+).*?class\\s*=\\s*(?:\"w\"|r)\\s*[^>]*?>[^\"]*?\\s*|<p>|<div>)<a\\s+(?:class=l\\s+)*href\\s*=\\s*\"*(?:/url\\S+(?:q=)|\\S+?url=)*(.*?)(?:[&]sa=|>|\\s|([&]e=)|\")";
	private static Pattern mRegExGoogleScholar = null;
	
	/**
	 * Two alternatives handle result blocks with or without leading span or link elements. Group 1
	 * is the href up to the closing quote, and it cannot contain ">".
	 */
	private static final String kRegExGoogleTW = "(?:(?:<(?:div|li) class=g[^>]*?>(?:<!--m-->)?\\s*).*?(?:<td\\s+valign=top>)*|<(?:div|li) class=g[^>]*?>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)\\s*<h(?:3|2)\\s+class=r><a\\s+href=\"([^>]*?)\"\\s+(?:[^>]*?onmousedown=[^>]*?>|class=\\S+>)";
	private static Pattern mRegExGoogleTW = null;
	
	/**
	 * The link has to carry the "clk(...,'res','<n>','')" onmousedown handler, so anchors without
	 * that handler are never captured.
	 */
	private static final String kRegExGoogleIsrael = "(?:<(?:div|li) class=g(?:>||[^>]*?>)(?:<!--m-->)*.*?<h(?:3|2)\\s+class=r>|<td\\s+valign=top\\s+style=\"[^>]*?\"><font\\s+size=[-]\\d+>)<a\\s+href=\"(.*?)\"(?:\\s+dir=ltr)*\\s+class=l\\s+onmousedown=\"return\\s+clk\\((?:this\\.href|'[^>]*?'),'','','res','\\d+',''\\)\">";
	private static Pattern mRegExGoogleIsrael = null;
	
	/**
	 * Cuts the image address at the first "&" inside the quoted argument; kRegExGoogleDE uses the
	 * same expression.
	 */
	private static final String kRegExGoogleImage = "dyn\\.Img\\(\"(.*?)&[^\"]*?\",";
	private static Pattern mRegExGoogleImage = null;
	
	/**
	 * Differs from kRegExGoogleTW only in the first alternative, which needs a plain "class=g>"
	 * with no extra attributes.
	 */
	private static final String kRegExGoogleIS = "(?:(?:<(?:div|li) class=g>(?:<!--m-->)?\\s*).*?(?:<td\\s+valign=top>)*|<(?:div|li) class=g[^>]*?>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)\\s*<h(?:3|2)\\s+class=r><a\\s+href=\"([^>]*?)\"\\s+(?:[^>]*?onmousedown=[^>]*?>|class=\\S+>)";
	private static Pattern mRegExGoogleIS = null;

	/**
	 * kNoResultsRegExSN and kNoResultsRegExAR use this same expression: the total is the third
	 * bold item after two bold numbers.
	 */
	private static final String kNoResultsRegExBH = "<b>\\d+</b>[^<]*?<b>\\d+</b>[^<]*?<b>(.*?)</b>";
	private static Pattern mNoResultsRegExBH = null;

	private static final String kNoResultsRegExSN = "<b>\\d+</b>[^<]*?<b>\\d+</b>[^<]*?<b>(.*?)</b>"; 
	private static Pattern mNoResultsRegExSN = null;
	
	private static final String kNoResultsRegExTA = "<div\\s+id=prs><b>[^<]*?</b></div><p>&nbsp;\\s+<b>[^<]*?</b>.*?<b>(.*?)</b>"; 
	private static Pattern mNoResultsRegExTA = null;
	
	private static final String kNoResultsRegExSinghalese = "(?:<div\\s+id=prs><b>.*?</b></div><p>&nbsp;|<font\\s+size=\\-1>)\\s+\"<b>[^<]*?</b>\".*?<b>(.*?)</b>"; 
	private static Pattern mNoResultsRegExSinghalese = null;
	
	private static final String kRegExGoogleDE = "dyn\\.Img\\(\"(.*?)&[^\"]*?\",";
	private static Pattern mRegExGoogleDE = null;
	
	private static final String kNoResultsRegExImagesJP = "<span\\s+id=maxLimit>(.*?)</span>";
	private static Pattern mNoResultsRegExImagesJP = null;
	
	/**
	 * The optional "</b>...<b>suomi" part covers pages where a language label comes between the
	 * range end and the total.
	 */
	private static final String kNoResultsRegExFI = "Tulokset\\s+<b>\\d+</b>\\s+\\-\\s+<b>\\d+(?:</b>[^<]*?<b>suomi)*</b>[^<]*?<b>(.*?)</b>";
	private static Pattern mNoResultsRegExFI = null;
	
	/**
	 * The total has to be followed by "za", which keeps the match from landing on other bold
	 * items.
	 */
	private static final String kNoResultsRegExSI = "<b>\\d+</b>.*?<b>\\d+</b>[^<]*?<b>(.*?)</b>\\s+za"; 
	private static Pattern mNoResultsRegExSI = null;
}
