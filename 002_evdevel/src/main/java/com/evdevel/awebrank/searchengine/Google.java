/*
 * Turns one class into a whole family of Google search variants, each named by an engine id string
 * such as "Google.fr", "Google.Mobile.De" or "Google.AdWords.co.uk". The constructor fills shared
 * tables keyed by those ids: flag images, default interface languages, country and language
 * properties, host prefixes and result-count patterns. GetQueryURL and GetQueryURLForPageN build
 * the request address for an id and a country/language option. GetURLsFromPage, GetNext and
 * ExtractResultsFromPage then choose id-specific regular expressions to pull result links, the
 * next-page link and the estimated result count out of the returned HTML. ExtractURLsFromPage
 * stores the next-page link in mNextPageURL, and GetQueryURL reuses it for any index above zero,
 * so pages have to be fetched and parsed in order; smaller methods at the end handle local
 * engines, preview regions, keyword translation, spelling suggestions and 403-page detection.
 */
package com.evdevel.awebrank.searchengine;

import java.util.regex.Pattern;
import java.util.Hashtable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.regex.Matcher;
import javax.swing.ImageIcon;

/**
 * A single instance stands for every Google variant. Almost every public method takes an engine id
 * string and branches on it with equals, startsWith or a table lookup, so the ids in the tables,
 * in the literal comparisons and in callers must agree character for character, case included.
 * Most ids are "Google." followed by a country domain, a language or a product. "AdWords" inside
 * an id marks the paid-result variant, which GetURLsFromPage, GetPrefixForCountry, GetGroupParent
 * and GetSubmissionURL treat separately.
 */
public class Google extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEngine3, ISearchEnginePageN, ISearchEngineParser,
		ISubmitter, ISearchEngine4, ISearchEngineWithLocalSettings, ISearchEngineBan, IGoogleAdwordsPreviewLanguages,
		ITranslationSource {
	/**
	 * Results per page assumed by GetPageAproximationForPosition; GetQueryURLForPageN steps its
	 * start parameter by its own literal 10.
	 */
	private static final int kDefaultResultsPerPage = 10;
	/**
	 * Group name; GetName returns the same text, and GetDisplayName1 takes its first word,
	 * "Google", as the base of default display names.
	 */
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

	/**
	 * Each id from here to kGoogleBACroatian, and each id in the next block, is registered in the
	 * constructor through AddSubSearchEngine rather than by a direct mProperties entry.
	 */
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
	 * Because "<html.*" is greedy under DOTALL, the match ends at the last anchor whose text
	 * begins with "Next". Group 1 is that anchor's href exactly as written in the page, and
	 * GetNext hands it with the host prefix to GetNextWithPrefix.
	 */
	private static final String kGoogleMobileNextRegEx = "<html.*<a\\s+href=\"(.*?)\"\\s*>Next";
	private static Pattern mGoogleMobileNextRegEx = null;
	/**
	 * The capture ends at either a closing quote or "&amp;", so extra parameters after the target
	 * address are not included in the result link.
	 */
	private static final String kGoogleMobileRegEx = "<div\\s+class=\"padbottom\">\\s+<a\\s+href=\"(.*?)(?:\"|&amp;)";
	private static Pattern mGoogleMobileRegEx = null;
	/**
	 * The anchor text must be a number, one word and "suivants". Only the href is captured, and
	 * the greedy start again selects the last such link on the page.
	 */
	private static final String kGoogleMobileFRNextRegEx = "<html.*<a\\s+href=\"(.*?)\"\\s*>\\d+\\s+\\S+\\s+suivants";
	private static Pattern mGoogleMobileFRNextRegEx = null;
	/**
	 * Spanish form of the mobile next link: the anchor text is a number followed by "resultados
	 * siguientes".
	 */
	private static final String kGoogleMobileESNextRegEx = "<html.*<a\\s+href=\"(.*?)\"\\s*>\\d+\\s+resultados\\s+siguientes";
	private static Pattern mGoogleMobileESNextRegEx = null;
	/**
	 * German form of the mobile next link: any anchor whose text starts with "Weitere".
	 */
	private static final String kGoogleMobileDENextRegEx = "<html.*<a\\s+href=\"(.*?)\"\\s*>Weitere";
	private static Pattern mGoogleMobileDENextRegEx = null;
	/**
	 * The bare dot in "r.sultati" accepts any single character in that position, so that letter of
	 * the page does not have to be spelled out in the pattern.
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
	 * Lazy group 1 holds everything from just after "<html" up to the first "<!-- -->PC" marker.
	 * When the marker exists, the Japanese mobile branch of GetURLsFromPage parses only that
	 * slice, so links after the marker are not collected.
	 */
	private static final String kGoogleMobileJPOmitRegEx = "<html(.*?)<!-- -->PC";
	private static Pattern mGoogleMobileJPOmitRegEx = null;
	
	/**
	 * Group 1 is the href of an anchor that directly follows either an empty paragraph of class g
	 * (the quotes are optional) or a closing div, and that carries an id attribute; [^>]*? skips
	 * the id's value.
	 */
	private static final String kBlogRegExDE = "(?:<p\\s+class=\"*g\"*></p>|</div>)<a\\s+href=\"(.*?)\"\\s+id=\"[^>]*?\">";
	private static Pattern mBlogRegExDE = null;
	/**
	 * Result anchors are the ones with an id of "p-" plus digits right after the href; [^<]*?
	 * keeps the captured href from running past the next tag.
	 */
	private static final String kBlogRegEx = "<a\\s+href=\"([^<]*?)\"\\s+id=\"p-\\d+\"";
	private static Pattern mBlogRegEx = null;

	/**
	 * Group 1 is the href of the anchor placed first inside a top-aligned cell of class j and a
	 * div of class lh, provided its id starts with one non-space character and a hyphen.
	 */
	private static final String kNewsRegEx = "<td\\s+valign=top\\s+class=j><div\\s+class=lh><a\\s+href=\"(.*?)\"\\s+id=\\S[-]";
	private static Pattern mNewsRegEx = null;
	
	/**
	 * Group 1 is the text inside a font or span of class a, or inside a cite element, that follows
	 * either an anchor with id pa plus digits or a break with a small font. It is visible text
	 * rather than an href and may contain bold tags, which RemoveDuplicateResults strips before
	 * comparing.
	 */
	private static final String kRegExAdWords1 = "(?:<a\\s+id=pa\\d+.*?|<br><font\\s+size\\s*=\\s*-1>)<(?:(?:font|span)\\s+class=a|cite)[^>]*?>(.*?)</(?:font|span|cite)>";
	/**
	 * Same capture for anchors with id an plus digits, where the text element must follow a break.
	 * GetURLsFromPage runs it after the pa pattern and appends to the same list.
	 */
	private static final String kRegExAdWords2 = "<a\\s+id=an\\d+.*?<br><(?:(?:font|span)\\s+class=a|cite)[^>]*?>(.*?)</(?:font|span|cite)>";
	private static Pattern mRegExAdWords = null;
	private static Pattern mRegExAdWords2 = null;
	
	/**
	 * Spanish AdWords layout: the span of class a sits in a div of class std, right after a closed
	 * anchor and a break.
	 */
	private static final String kRegExAdWordsUsaSpanish = "</a><br><div\\s+class=std><span\\s+class=a>(.*?)</span>";
	private static Pattern mRegExAdWordsUsaSpanish = null;
	
	/**
	 * After an anchor with id pa plus digits, any number of "closing anchor, break, std div" runs
	 * may come before the span of class a or the cite. The text of that element is group 1.
	 */
	private static final String kRegExAdWordsUK = "<a\\s+id=pa\\d+.*?(?:</a><br><div\\s+class=std>)*<(?:span\\s+class=a|cite[^>]*?)>(.*?)</(?:span|cite)>";
	private static Pattern mRegExAdWordsUK = null;
	/**
	 * The an-plus-digits counterpart of the UK pattern; here a break must come right before the
	 * span or cite.
	 */
	private static final String kRegExAdWordsUK2 = "<a\\s+id=an\\d+.*?<br><(?:span\\s+class=a|cite[^>]*?)>(.*?)</(?:span|cite)>";
	private static Pattern mRegExAdWordsUK2 = null;

	/**
	 * Group 1 is the text between a marker starting "46q" and one ending "46usg", inside a
	 * list_result-list entry that later carries a list_result-title id. The single dots around the
	 * markers accept any character in those positions.
	 */
	private static final String kRegExGoogleBase = "list_result[-]list[-]\\d+.*?a\\s+href.*?46q.75(.*?).46usg.*?\\s+id.75.42cs.list_result\\-title\\-\\d+";
	private static Pattern mRegExGoogleBase = null;
	
	private static Pattern mNextRegEx = null;
	private static Pattern mNextRegExAccessible = null;
	private static Pattern mNoResultsRegEx = null;
	/**
	 * Group 1 is the bold text after a prs div heading, a paragraph and the bold range. The range
	 * needs whitespace on both sides of the hyphen.
	 */
	private static final String kNoResultsRegExIL = "<div\\s+id=prs><b>.*?</b></div><p>.*?<b>\\d+</b>\\s+-\\s+<b>\\d+</b>.*?<b>(.*?)</b>";
	private static Pattern mNoResultsRegExIL = null;
	/**
	 * The match opens with a prs div heading or a small font, then any text, then two bold numbers
	 * with only tag-free text between them. Group 1 is the next bold text.
	 */
	private static final String kNoResultsRegExUA = "(?:<div\\s+id=prs><b>(?:.*?)</b></div><p>|<font\\s+size=\\-1>)(?:.*?)<b>\\d+</b>[^<]*?<b>\\d+</b>(?:.*?)<b>(.*?)</b>";
	private static Pattern mNoResultsRegExUA = null;
	/**
	 * The first bold element after the opening may hold any tag-free text, not only digits, and
	 * group 1 is the bold element right after it. InitHashRegEx maps the jp, kr and np country
	 * codes to this one pattern.
	 */
	private static final String kNoResultsRegExKR = "(?:<font\\s+size=\\-1>|<div\\s+id=prs><b>[^<]*?</b></div><p>[^<]*?)<b>[^<]*?</b>[^<]*?<b>(.*?)</b>";
	private static Pattern mNoResultsRegExKR = null;
	/**
	 * Only an English "Results a - b of about N" line matches, and group 1 is N with its
	 * separators: "Results <b>1</b> - <b>10</b> of about <b>1,230</b>" gives "1,230".
	 */
	private static final String kNoResultsRegExHK = "Results\\s+<b>\\d+</b>\\s+\\-\\s+<b>\\d+</b>\\s+of\\s+about\\s+<b>(.*?)</b>";
	private static Pattern mNoResultsRegExHK = null;
	/**
	 * Group 1 may hold only digits, commas and dots. A bold run with any other character fails at
	 * that spot, and the lazy gap moves on to a later bold element.
	 */
	private static final String kNoResultsRegExTW = "nowrap><font\\s+size=-1>(?:.*?)<b>((?:\\d|[,]|[.])*?)</b>";
	private static Pattern mNoResultsRegExTW = null;
	/**
	 * Group 1 runs from after "of about" to the next whitespace, so "of about 1,230 results" gives
	 * "1,230".
	 */
	private static final String kNoResultsRegExBlog = "of\\s+about\\s+(.*?)\\s+";
	private static Pattern mNoResultsRegExBlog = null;
	/**
	 * German wording: the range, then "von", then text without double quotes, then the bold count.
	 */
	private static final String kNoResultsRegExBlogDE = "<b>\\d+</b>\\s+-\\s+<b>\\d+</b>\\s+von\\s+[^\"]*?\\s+<b>(.*?)</b>";
	private static Pattern mNoResultsRegExBlogDE = null;
	/**
	 * A range with a spaced hyphen, then "of about", then the bold count as group 1.
	 */
	private static final String kNoResultsRegExNews = "<b>\\d+</b>\\s+-\\s+<b>\\d+</b>\\s+of\\s+about\\s+<b>(.*?)</b>";
	private static Pattern mNoResultsRegExNews = null;
	/**
	 * Needs a small font opening with "Ergebnisse", then the range, "von" and the bold count.
	 * GetHashRegExResults tests Google.News.De before the general News prefix so this pattern is
	 * used.
	 */
	private static final String kNoResultsRegExNewsDe = "<font\\s+size=[-]1>Ergebnisse\\s+<b>\\d+</b>\\s+-\\s+<b>\\d+</b>\\s+von\\s+[^<]*?<b>(.*?)</b>";
	private static Pattern mNoResultsRegExNewsDe = null;
	/**
	 * The hyphen sits directly between the bold numbers, with no spaces. For Google.co.hu,
	 * ExtractResultsFromPage then removes "&nbsp;" from the captured count.
	 */
	private static final String kNoResultsRegExHU = "<b>\\d+</b>\\-<b>\\d+</b>[^<]*?<b>(.*?)</b>";
	private static Pattern mNoResultsRegExHU = null;
	/**
	 * Unlike most patterns, the count comes before the range. The greedy ".*" after the opening
	 * makes group 1 the last bold text that is followed by two bold numbers.
	 */
	private static final String kNoResultsRegExBD = "(?:<div\\s+id=prs>|<font\\s+size=\\-1>).*<b>(.*?)</b>[^<]*<b>\\d+</b>[^<]*?<b>\\d+</b>";
	private static Pattern mNoResultsRegExBD = null;
	/**
	 * A small-font opening, a range with optional spaces, then the bold count. GetHashRegExResults
	 * uses it for every id starting with Google.local.
	 */
	private static final String kNoResultsRegExLocal = "<font\\s+size=\\-1>[^<]*?<b>\\d+</b>\\s*\\-\\s*<b>\\d+</b>[^<]*?<b>(.*?)</b>";
	private static Pattern mNoResultsRegExLocal = null;
	/**
	 * The lazy ".*?" after the opening takes the first range found, and the next bold text after
	 * it becomes group 1.
	 */
	private static final String kNoResultsRegExMA = "(?:<div\\s+id=prs>|<font\\s+size=\\-1>).*?<b>\\d+</b>[^<]*?<b>\\d+</b>[^<]*?<b>(.*?)</b>";
	private static Pattern mNoResultsRegExMA = null;
	/**
	 * Reads the count from a data field instead of HTML: group 1 is the quoted
	 * FormattedResultsEstimate value, ending where the ResultsEstimate field begins.
	 */
	private static final String kNoResultsRegExBase = "ResultsMetaData\"\\:\\{\"FormattedResultsEstimate\"\\:\"(.*?)\",\"ResultsEstimate";
	private static Pattern mNoResultsRegExBase = null;
	/**
	 * Between the range and the count there must be a two-character token and a four-character
	 * token separated by whitespace; the dots accept any characters of those lengths.
	 */
	private static final String kNoResultsRegExIR = "<b>\\d+</b>\\s+-\\s+<b>\\d+</b>\\s+..\\s+....\\s+<b>(.*?)</b>";
	private static Pattern mNoResultsRegExIR = null;
	/**
	 * Loosest range form: only tag-free text may separate the two bold numbers and the bold count.
	 */
	private static final String kNoResultsRegExAR = "<b>\\d+</b>[^<]*?<b>\\d+</b>[^<]*?<b>(.*?)</b>";
	private static Pattern mNoResultsRegExAR = null;
	/**
	 * Either a small font with a spaced range, or a prs div heading and paragraph. Then come
	 * tag-free text and the bold count as group 1.
	 */
	private static final String kNoResultsRegExET = "(?:<font\\s+size=\\-1>[^<]*?<b>\\d+</b>\\s+\\-\\s+<b>\\d+</b>|<div\\s+id=prs><b>.*?</b></div><p>)[^<]*?<b>(.*?)</b>";
	private static Pattern mNoResultsRegExET = null;

	/**
	 * Group 1 is the listing text in the dir=ltr anchor. Group 2 is the q value of a /local_url
	 * link up to its first "&amp;"; it takes no part in the match when the href has any other
	 * form.
	 */
	private static final String kRegExGoogleLocal = "<tr class=lr><td class=ln align=\"center\">.*?dir=ltr>(.*?)</a>.*?color=#7777cc><a\\s+class=a\\s+href=\"(?:/local_url\\?q=(.*?)&amp;\\S+|\\S+)\".*?</td></tr>";
	private static Pattern mRegExGoogleLocal = null;
	
	/**
	 * Group 1 is the text of a green font marked dir=ltr; an optional size=-1 attribute may come
	 * before dir.
	 */
	private static final String kRegExGoogleAdwordsLocal = "<font\\s+color=green\\s+(?:size=\\-1\\s+)*dir=ltr>(.*?)</font>";
	private static Pattern mRegExGoogleLocalAdwords = null;
	
	/**
	 * Lazy group 1 stops before any "&q=" parameters, which the optional non-capturing part
	 * absorbs up to the closing quote, so collected links lose that query suffix.
	 */
	private static final String kRegExGoogleVideo = "<div\\s+class=\"r.\\-title\"\\s+onclick=\"return\\s+resultClick\\('\\d+'\\)\\;\">\\s+<a\\s+href=\"(.*?)(?:&q=[^\"]*?)*\"\\s+target=\"_top\">";
	private static Pattern mRegExGoogleVideo = null;
	
	/**
	 * Greedy start: group 1 is the href of the last anchor whose tag is followed by whitespace and
	 * a nav_next div.
	 */
	private static final String kNextRegExGoogleVideo = "<html.*href=\"(.*?)\">\\s+<div\\s+class=\"nav_next\">";
	private static Pattern mNextRegExGoogleVideo = null;

	/**
	 * Like the news count, but the bold count must be followed by whitespace and "for".
	 */
	private static final String kNoResultsRegExVideo = "<b>\\d+</b>\\s+\\-\\s+<b>\\d+</b>\\s+of\\s+about\\s+<b>(.*?)</b>\\s+for";
	private static Pattern mNoResultsRegExVideo = null;
	/**
	 * The count sits in a span with id maxLimit, inside a bold element after "of about".
	 */
	private static final String kNoResultsRegExImage = "of\\s+about\\s+<b><span\\s+id=maxLimit>(.*?)</span>";
	private static Pattern mNoResultsRegExImage = null;
	/**
	 * Matches the maxLimit span that follows a closing span and bold plus tag-free text; the
	 * German and Spanish image ids share it.
	 */
	private static final String kNoResultsRegExImagesDE = "</span></b>[^<]*?<b><span\\s+id=maxLimit>(.*?)</span>";
	private static Pattern mNoResultsRegExImagesDE = null;
	/**
	 * Scholar count: a small font with an empty color attribute, any text, the range and "of
	 * about", then the bold count.
	 */
	private static final String kNoResultsRegExScholar = "<font\\s+size=-1\\s+color=>(?:.*?)<b>\\d+</b>\\s*\\-\\s*<b>\\d+</b>\\s+of\\s+about\\s+<b>(.*?)</b>";
	private static Pattern mNoResultsRegExScholar = null;
	
	/**
	 * Group 1 is the link target of an anchor inside a g block. A leading "/url...q=" or "...url="
	 * redirect part is skipped, and the capture stops at "&sa=", a ">", whitespace, "&e=" or a
	 * quote.
	 */
	private static final String kRegExGoogleAccessible = "(?:(?:<div class=g(?:>|\\s+))+.*?class\\s*=\\s*(?:\"w\"|r)\\s*[^>]*?>\\s*)<a\\s+(?:class=l\\s+)*href\\s*=\\s*\"*(?:/url\\S+(?:q=)|\\S+?url=)*(.*?)(?:[&]sa=|>|\\s|([&]e=)|\")";
	private static Pattern mRegExGoogleAccessible = null;
	
	/**
	 * Same link capture as the accessible pattern, but the anchor may follow a paragraph of class
	 * g, a bare paragraph or a bare div.
	 */
	private static final String kRegExGoogleScholar = "(?:<p class=g(?:>|\\s+).*?class\\s*=\\s*(?:\"w\"|r)\\s*[^>]*?>[^\"]*?\\s*|<p>|<div>)<a\\s+(?:class=l\\s+)*href\\s*=\\s*\"*(?:/url\\S+(?:q=)|\\S+?url=)*(.*?)(?:[&]sa=|>|\\s|([&]e=)|\")";
	private static Pattern mRegExGoogleScholar = null;
	
	/**
	 * Same as the general pattern compiled in GetRegExPattern, except that the first alternative
	 * also allows attributes on the class=g element. Both Taiwan ids and Google.cn use it.
	 */
	private static final String kRegExGoogleTW = "(?:(?:<(?:div|li) class=g[^>]*?>(?:<!--m-->)?\\s*).*?(?:<td\\s+valign=top>)*|<(?:div|li) class=g[^>]*?>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)\\s*<h(?:3|2)\\s+class=r><a\\s+href=\"([^>]*?)\"\\s+(?:[^>]*?onmousedown=[^>]*?>|class=\\S+>)";
	private static Pattern mRegExGoogleTW = null;
	
	/**
	 * Group 1 is the href of an anchor of class l whose onmousedown calls clk with "res" and a
	 * number. The anchor is reached either through a g block and an h2 or h3 of class r, or
	 * through a styled top cell with a font.
	 */
	private static final String kRegExGoogleIsrael = "(?:<(?:div|li) class=g(?:>||[^>]*?>)(?:<!--m-->)*.*?<h(?:3|2)\\s+class=r>|<td\\s+valign=top\\s+style=\"[^>]*?\"><font\\s+size=[-]\\d+>)<a\\s+href=\"(.*?)\"(?:\\s+dir=ltr)*\\s+class=l\\s+onmousedown=\"return\\s+clk\\((?:this\\.href|'[^>]*?'),'','','res','\\d+',''\\)\">";
	private static Pattern mRegExGoogleIsrael = null;
	
	/**
	 * Group 1 is the first quoted argument of dyn.Img up to an ampersand, so the parameters after
	 * it are dropped. The rest of the argument, up to the quote and comma, is matched but not
	 * kept.
	 */
	private static final String kRegExGoogleImage = "dyn\\.Img\\(\"(.*?)&[^\"]*?\",";
	private static Pattern mRegExGoogleImage = null;
	
	/**
	 * Same text as the general organic pattern; GetURLsFromPage uses it for both Icelandic ids.
	 */
	private static final String kRegExGoogleIS = "(?:(?:<(?:div|li) class=g>(?:<!--m-->)?\\s*).*?(?:<td\\s+valign=top>)*|<(?:div|li) class=g[^>]*?>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)\\s*<h(?:3|2)\\s+class=r><a\\s+href=\"([^>]*?)\"\\s+(?:[^>]*?onmousedown=[^>]*?>|class=\\S+>)";
	private static Pattern mRegExGoogleIS = null;

	private static final String kNoResultsRegExBH = "<b>\\d+</b>[^<]*?<b>\\d+</b>[^<]*?<b>(.*?)</b>";
	private static Pattern mNoResultsRegExBH = null;

	private static final String kNoResultsRegExSN = "<b>\\d+</b>[^<]*?<b>\\d+</b>[^<]*?<b>(.*?)</b>";
	private static Pattern mNoResultsRegExSN = null;
	
	/**
	 * The paragraph after the prs heading must start with "&nbsp;" and whitespace, then a bold
	 * word. Group 1 is the next bold text after it.
	 */
	private static final String kNoResultsRegExTA = "<div\\s+id=prs><b>[^<]*?</b></div><p>&nbsp;\\s+<b>[^<]*?</b>.*?<b>(.*?)</b>";
	private static Pattern mNoResultsRegExTA = null;
	
	/**
	 * The bold keyword must be wrapped in double quotes, after either a prs heading with "&nbsp;"
	 * or a small font. Group 1 is the next bold text.
	 */
	private static final String kNoResultsRegExSinghalese = "(?:<div\\s+id=prs><b>.*?</b></div><p>&nbsp;|<font\\s+size=\\-1>)\\s+\"<b>[^<]*?</b>\".*?<b>(.*?)</b>";
	private static Pattern mNoResultsRegExSinghalese = null;
	
	private static final String kRegExGoogleDE = "dyn\\.Img\\(\"(.*?)&[^\"]*?\",";
	private static Pattern mRegExGoogleDE = null;
	
	/**
	 * Takes any maxLimit span, with no wording around it; only the Japanese image id uses it.
	 */
	private static final String kNoResultsRegExImagesJP = "<span\\s+id=maxLimit>(.*?)</span>";
	private static Pattern mNoResultsRegExImagesJP = null;
	
	/**
	 * Finnish "Tulokset" line. The optional "</b>...<b>suomi" part between the end number and its
	 * closing tag lets a page that names the language there still match.
	 */
	private static final String kNoResultsRegExFI = "Tulokset\\s+<b>\\d+</b>\\s+\\-\\s+<b>\\d+(?:</b>[^<]*?<b>suomi)*</b>[^<]*?<b>(.*?)</b>";
	private static Pattern mNoResultsRegExFI = null;
	
	/**
	 * Any text may separate the two range numbers, but the count must be followed by whitespace
	 * and "za".
	 */
	private static final String kNoResultsRegExSI = "<b>\\d+</b>.*?<b>\\d+</b>[^<]*?<b>(.*?)</b>\\s+za";
	private static Pattern mNoResultsRegExSI = null;

	/**
	 * A range with a spaced hyphen, then tag-free text and the bold count; mapped to the lv
	 * country code.
	 */
	private final static String kNoResultsRegExLV = "<b>\\d+</b>\\s+\\-\\s+<b>\\d+</b>[^<]*?<b>(.*?)</b>";
	private static Pattern mNoResultsRegExLV;

	/**
	 * The href is unquoted. Group 1 runs to the ">" that is followed by one tag, a break and a
	 * span of class b starting with "Next", and the greedy start takes the last such link.
	 */
	private final static String kNextRegExGoogleScholar = "<html.*href=(.*?)><[^>]*?><br><span\\s+class=b>Next";
	private static Pattern mNextRegExGoogleScholar;

	/**
	 * The count comes before the range here: group 1 is a tag-free bold text followed by two bold
	 * numbers.
	 */
	private final static String kNoResultsRegExTR = "<b>([^<]*?)</b>[^<]*?<b>\\d+</b>[^<]*?<b>\\d+</b>";
	private static Pattern mNoResultsRegExTR;

	private final static String kNoResultsRegExSA = "<b>\\d+</b>[^<]*?<b>\\d+</b>[^<]*?<b>(.*?)</b>";
	private static Pattern mNoResultsRegExSA;

	/**
	 * The greedy ".*" after the opening picks the last range on the page, and group 1 is the bold
	 * text after it.
	 */
	private final static String kNoResultsRegExLT = "(?:<div\\s+id=prs>|<font\\s+size=\\-1>).*<b>\\d+</b>[^<]*?<b>\\d+</b>[^<]*?<b>(.*?)</b>";
	private static Pattern mNoResultsRegExLT;

	/**
	 * Like the general pattern, but group 1 stops at the first double quote. Any "%3C..." tail
	 * inside the href is matched outside the group and dropped.
	 */
	private final static String kRegExGoogleLV = 
		"(?:(?:<(?:div|li) class=g>(?:<!--m-->)?\\s*).*?(?:<td\\s+valign=top>)*|<(?:div|li) class=g[^>]*?>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)\\s*<h(?:3|2)\\s+class=r><a\\s+href=\"([^\"]*?)(?:%3C[^\"]*?)*\"\\s+(?:[^>]*?onmousedown=[^>]*?>|class=\\S+>)";
	private static Pattern mRegExGoogleLV;

	/**
	 * Matches a title reading 403 Forbidden, with whitespace allowed inside the tags; IsBanned
	 * only asks whether it occurs.
	 */
	private final static String kRegExGoogleBan = "(<title>\\s*403 Forbidden\\s*</title>)";
	private static Pattern mRegExGoogleBan;
	
	/**
	 * InitializeGoogleDataCenters turns each entry into an engine id of its own. Since none
	 * contains "Google", GetPrefixForCountry uses the entry itself as host, GetDisplayName1 shows
	 * it as a data center, and GetGroupParent files it under "Google".
	 */
	static final String[] kGoogleDataCenters = {
		"64.233.161.18", "64.233.161.99", "64.233.161.104", "64.233.161.107", "64.233.161.147", "64.233.167.99", "64.233.167.104",
		"64.233.167.147", "64.233.169.104", "64.233.171.99", "64.233.171.104", "64.233.171.107", "64.233.171.147", "64.233.179.99",
		"64.233.179.104", "64.233.179.107", "64.233.183.99", "64.233.183.103", "64.233.183.104", "64.233.183.147", "64.233.185.99",
		"64.233.185.104", "64.233.187.99", "64.233.187.104", "64.233.187.107", "64.233.189.104", "66.102.1.99", "66.102.1.104",
		"66.102.1.107", "66.102.1.147", "66.102.9.18", "66.102.9.99", "66.102.9.104", "66.102.9.147", "66.249.81.99", "66.249.81.104",
		"66.249.81.147", "66.249.83.99", "66.249.83.104", "66.249.89.99", "66.249.89.104", "66.249.89.107", "66.249.91.99",
		"66.249.91.104", "66.249.91.147", "66.249.91.184", "66.249.93.99", "66.249.93.104", "72.14.205.99", "72.14.205.104",
		"72.14.205.107", "72.14.205.147", "72.14.207.99", "72.14.207.104", "72.14.207.107", "72.14.209.99", "72.14.209.104",
		"72.14.211.99", "72.14.211.104", "72.14.221.99", "72.14.221.104", "72.14.221.107", "72.14.221.147", "72.14.235.99",
		"72.14.235.104", "72.14.235.107", "72.14.235.147",
		"74.125.39.147",
		"209.85.135.104", "209.85.165.99", "209.85.165.104", "209.85.165.107", "209.85.165.147",		
		"216.239.51.99", "216.239.51.104", "216.239.51.107", "216.239.59.99", "216.239.59.103", "216.239.59.104", "216.239.59.147" };


	private final static String kGoogleAdwordsAustriaSEName = "Google.AdWords.at";
	private final static String kBulgariaSEName = "Google.bg";
	private final static String kCroatiaSEName = "Google.hr";
	private final static String kAdwordsNorwaySEName = "Google.AdWords.no";
	/**
	 * The trailing space is part of the id and is the only thing separating this Taiwan variant
	 * from kTWSEName. Every table key and comparison for it keeps the space.
	 */
	private final static String kTWSimpleChineseSEName = "Google.com.tw ";
	private final static String kTWSEName = "Google.com.tw";
	//search engine name for Google.com.tw
	private final static String kGoogleCat = "Google.cat";
	private final static String kGoogleImage = "Google.image";
	//google image search engine
	final static String kGoogleNewsDE = "Google.News.De";
	final static String kGoogleQA = "Google.qa";
	final static String kGoogleQAAdwords = "Google.AdWords.qa";
	final static String kGoogleRussiaAdwords = "Google.AdWords.ru";
	final static String kGoogleElSalvador = "Google.com.sv";

	final static String kGoogleNewsAU = "Google.News.au";

	final static String kGoogleCLAdwords = "Google.AdWords.cl";

	/**
	 * Maps each id to its default interface language code, which GetQueryURL sends as hl. The
	 * table is static but every constructor rebuilds it, so all instances see the table of the
	 * last one created.
	 */
	private static Hashtable mDefaultLanguages = null;
	//map of default languages certain google domains; to move to preset?
	private static Hashtable mRegExResults = null;
	//map of regular expression result indexes for each domain; to move to preset?
	private static Hashtable mPrefixHash = null;
	//hashtable used for parsing known url prefixes; to move to preset?
	private static int mPageOptions[] = new int[] { 10, 20, 30, 50, 100 };
	
	private static final String kEN = "en";
	private static final String kFR = "fr";
	private static final String kES = "es";
	private static final String kUS = "us";
	private static final String kDE = "de";
	private static final String kIT = "it";
		
	protected static final String kImagePathGoogle = "com/evdevel/awebrank/searchengine/google.gif";
	/**
	 * Prefixes of the local ids that AddSearchEngineLocale builds by appending a locale name. The
	 * methods below recognise local ids by calling startsWith with these texts.
	 */
	public static final String kGoogleLocal = "Google.local";
	public static final String kGoogleAdwordsLocal = "Google.AdWords.local";

	/**
	 * Maps a full local id to its LocalObject; it stays null until AddSearchEngineLocale first
	 * runs. GetDisplayName1 reads it without a null check, so its local branches need the id to
	 * have been stored here.
	 */
	private Hashtable mLocales;
	// preview locations handed over by the registry: region codes by country code, region names by code
	private Hashtable mPreviewRegions = new Hashtable();
	/**
	 * Maps a region code to its display name; a later name for the same code replaces the earlier
	 * one.
	 */
	private Hashtable mPreviewRegionNames = new Hashtable();
	// keyword translation (from|to language pair) and the "did you mean" link of a results page
	private static final String kTranslateURL = "http://translate.google.com/translate_t?ie=UTF-8&oe=UTF-8&langpair=";
	/**
	 * Compiled once at class load, unlike the lazily compiled patterns above. DOTALL lets the box
	 * span lines, and the lazy capture ends at the first closing div after the element with id
	 * result_box.
	 */
	private static final Pattern kTranslationRegEx = Pattern.compile("id=\"?result_box\"?[^>]*>(.*?)</div>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/**
	 * Group 1 is the content of the first anchor whose tag has a spell class or a spell=1
	 * attribute; GetCorrectSpelling then strips inner tags from it.
	 */
	private static final Pattern kSpellRegEx = Pattern.compile("<a[^>]*(?:class=\"?spell\"?|spell=1)[^>]*>(.*?)</a>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
  
  /**
   * Fills the shared engine tables in a fixed order: result-count patterns, image paths, default
   * languages, properties, data-center entries, further sub-engines and host prefixes.
   * mDefaultLanguages, mPrefixHash and mRegExResults are static and replaced by each construction,
   * so the last instance built defines them for all instances.
   */
  public Google()
  {
    // Runs first and only fills mRegExResults from lazily compiled patterns, so it needs none of
    // the tables filled below.
    InitHashRegEx();
    
    // GetSubSearchEngineList builds the engine list from the keys of mImagePaths, and GetImage
    // finds icons by the same keys, so every id meant to appear needs an entry here.
    this.mImagePaths.put("Google.Accessible", "com/evdevel/awebrank/searchengine/google.gif");
    this.mImagePaths.put("Google.Scholar", "com/evdevel/awebrank/searchengine/google.gif");
    this.mImagePaths.put("Google.Mobile", "com/evdevel/awebrank/searchengine/google.gif");
    this.mImagePaths.put("Google.Mobile.Web", "com/evdevel/awebrank/searchengine/google.gif");
    this.mImagePaths.put("Google.Mobile.Fr", "com/evdevel/awebrank/searchengine/fr.gif");
    this.mImagePaths.put("Google.Mobile.Fr.Web", "com/evdevel/awebrank/searchengine/fr.gif");
    this.mImagePaths.put("Google.Mobile.Uk", "com/evdevel/awebrank/searchengine/uk.gif");
    this.mImagePaths.put("Google.Mobile.Uk.Web", "com/evdevel/awebrank/searchengine/uk.gif");
    this.mImagePaths.put("Google.Mobile.Es", "com/evdevel/awebrank/searchengine/es.gif");
    this.mImagePaths.put("Google.Mobile.Es.Web", "com/evdevel/awebrank/searchengine/es.gif");
    this.mImagePaths.put("Google.Mobile.De", "com/evdevel/awebrank/searchengine/de.gif");
    this.mImagePaths.put("Google.Mobile.De.Web", "com/evdevel/awebrank/searchengine/de.gif");
    this.mImagePaths.put("Google.Mobile.It", "com/evdevel/awebrank/searchengine/it.gif");
    this.mImagePaths.put("Google.Mobile.It.Web", "com/evdevel/awebrank/searchengine/it.gif");
    
    this.mImagePaths.put("Google.spanish", "com/evdevel/awebrank/searchengine/es.gif");
    this.mImagePaths.put("Google.italian", "com/evdevel/awebrank/searchengine/it.gif");
    this.mImagePaths.put("Google.german", "com/evdevel/awebrank/searchengine/de.gif");
    this.mImagePaths.put("Google.cz", "com/evdevel/awebrank/searchengine/cz.gif");
    this.mImagePaths.put("Google.sk", "com/evdevel/awebrank/searchengine/sk.gif");
    this.mImagePaths.put("Google.si", "com/evdevel/awebrank/searchengine/sk.gif");
    this.mImagePaths.put("Google.blog", "com/evdevel/awebrank/searchengine/google.gif");
    this.mImagePaths.put("Google.News.uk", "com/evdevel/awebrank/searchengine/uk.gif");
    this.mImagePaths.put("Google.News", "com/evdevel/awebrank/searchengine/google.gif");
    this.mImagePaths.put("Google", "com/evdevel/awebrank/searchengine/google.gif");
    this.mImagePaths.put("Google.Directory", "com/evdevel/awebrank/searchengine/google.gif");
    this.mImagePaths.put("Google.Arabic", "com/evdevel/awebrank/searchengine/google.gif");
    
    this.mImagePaths.put("Google.AdWords", "com/evdevel/awebrank/searchengine/google.gif");
    this.mImagePaths.put("Google.AdWords.co.uk", "com/evdevel/awebrank/searchengine/uk.gif");
    this.mImagePaths.put("Google.AdWords.ie", "com/evdevel/awebrank/searchengine/ie.gif");
    this.mImagePaths.put("Google.AdWords.de", "com/evdevel/awebrank/searchengine/de.gif");
    this.mImagePaths.put("Google.AdWords.co.il", "com/evdevel/awebrank/searchengine/il.gif");
    this.mImagePaths.put("Google.AdWords.dk", "com/evdevel/awebrank/searchengine/dk.gif");
    this.mImagePaths.put("Google.AdWords.fr", "com/evdevel/awebrank/searchengine/fr.gif");
    this.mImagePaths.put("Google.AdWords.it", "com/evdevel/awebrank/searchengine/it.gif");
    this.mImagePaths.put("Google.AdWords.es", "com/evdevel/awebrank/searchengine/es.gif");
    this.mImagePaths.put("Google.AdWords.com.au", "com/evdevel/awebrank/searchengine/au.gif");
    this.mImagePaths.put("Google.AdWords.co.jp", "com/evdevel/awebrank/searchengine/jp.gif");
    this.mImagePaths.put("Google.AdWords.ch", "com/evdevel/awebrank/searchengine/ch.gif");
    this.mImagePaths.put("Google.AdWords.ch.fr", "com/evdevel/awebrank/searchengine/ch.gif");
    this.mImagePaths.put("Google.AdWords.ch.it", "com/evdevel/awebrank/searchengine/ch.gif");
    this.mImagePaths.put("Google.AdWords.nl", "com/evdevel/awebrank/searchengine/nl.gif");
    this.mImagePaths.put("Google.AdWords.be.fr", "com/evdevel/awebrank/searchengine/be.gif");
    this.mImagePaths.put("Google.AdWords.be", "com/evdevel/awebrank/searchengine/be.gif");
    this.mImagePaths.put("Google.AdWords.pt", "com/evdevel/awebrank/searchengine/pt.gif");
    this.mImagePaths.put("Google.AdWords.se", "com/evdevel/awebrank/searchengine/se.gif");
    this.mImagePaths.put("Google.AdWords.ae", "com/evdevel/awebrank/searchengine/ae.gif");
    this.mImagePaths.put("Google.AdWords.jo", "com/evdevel/awebrank/searchengine/ae.gif");
    this.mImagePaths.put("Google.AdWords.co.in", "com/evdevel/awebrank/searchengine/in.gif");
    this.mImagePaths.put("Google.AdWords.co.za", "com/evdevel/awebrank/searchengine/za.gif");
    this.mImagePaths.put("Google.AdWords.pl", "com/evdevel/awebrank/searchengine/pl.gif");
    this.mImagePaths.put("Google.AdWords.ca", "com/evdevel/awebrank/searchengine/ca.gif");
    this.mImagePaths.put("Google.com.my", "com/evdevel/awebrank/searchengine/my.gif");
    this.mImagePaths.put("Google.com.ec", "com/evdevel/awebrank/searchengine/ec.gif");
    this.mImagePaths.put("Google.cn", "com/evdevel/awebrank/searchengine/cn.gif");
    this.mImagePaths.put("Google.ae", "com/evdevel/awebrank/searchengine/ae.gif");
    this.mImagePaths.put("Google.jo", "com/evdevel/awebrank/searchengine/ae.gif");
    this.mImagePaths.put("Google.com.sa", "com/evdevel/awebrank/searchengine/sa.gif");
    this.mImagePaths.put("Google.com.om", "com/evdevel/awebrank/searchengine/sa.gif");
    this.mImagePaths.put("Google.AdWords.com.sa", "com/evdevel/awebrank/searchengine/sa.gif");
    this.mImagePaths.put("Google.AdWords.com.om", "com/evdevel/awebrank/searchengine/sa.gif");
    this.mImagePaths.put("Google.AdWords.ca.fr", "com/evdevel/awebrank/searchengine/ca.gif");
    this.mImagePaths.put("Google.at", "com/evdevel/awebrank/searchengine/at.gif");
    this.mImagePaths.put("Google.be", "com/evdevel/awebrank/searchengine/be.gif");
    this.mImagePaths.put("Google.be.fr", "com/evdevel/awebrank/searchengine/be.gif");
    this.mImagePaths.put("Google.ca", "com/evdevel/awebrank/searchengine/ca.gif");
    this.mImagePaths.put("Google.ca.fr", "com/evdevel/awebrank/searchengine/ca.gif");
    this.mImagePaths.put("Google.ch", "com/evdevel/awebrank/searchengine/ch.gif");
    this.mImagePaths.put("Google.ch.fr", "com/evdevel/awebrank/searchengine/ch.gif");
    this.mImagePaths.put("Google.ch.it", "com/evdevel/awebrank/searchengine/ch.gif");
    this.mImagePaths.put("Google.cl", "com/evdevel/awebrank/searchengine/cl.gif");
    this.mImagePaths.put("Google.es", "com/evdevel/awebrank/searchengine/es.gif");
    this.mImagePaths.put("Google.co.cr", "com/evdevel/awebrank/searchengine/cr.gif");
    this.mImagePaths.put("Google.co.hu", "com/evdevel/awebrank/searchengine/hu.gif");
    this.mImagePaths.put("Google.co.il", "com/evdevel/awebrank/searchengine/il.gif");
    this.mImagePaths.put("Google.co.in", "com/evdevel/awebrank/searchengine/in.gif");
    this.mImagePaths.put("Google.co.je", "com/evdevel/awebrank/searchengine/je.gif");
    this.mImagePaths.put("Google.co.jp", "com/evdevel/awebrank/searchengine/jp.gif");
    this.mImagePaths.put("Google.co.kr", "com/evdevel/awebrank/searchengine/kr.gif");
    this.mImagePaths.put("Google.co.ls", "com/evdevel/awebrank/searchengine/ls.gif");
    this.mImagePaths.put("Google.co.nz", "com/evdevel/awebrank/searchengine/nz.gif");
    this.mImagePaths.put("Google.co.uk", "com/evdevel/awebrank/searchengine/uk.gif");
    this.mImagePaths.put("Google.co.th", "com/evdevel/awebrank/searchengine/th.gif");
    this.mImagePaths.put("Google.com.ar", "com/evdevel/awebrank/searchengine/ar.gif");
    this.mImagePaths.put("Google.com.au", "com/evdevel/awebrank/searchengine/au.gif");
    this.mImagePaths.put("Google.AdWords.com.br", "com/evdevel/awebrank/searchengine/br.gif");
    this.mImagePaths.put("Google.com.br", "com/evdevel/awebrank/searchengine/br.gif");
    this.mImagePaths.put("Google.com.co", "com/evdevel/awebrank/searchengine/co.gif");
    this.mImagePaths.put("Google.com.do", "com/evdevel/awebrank/searchengine/do.gif");
    this.mImagePaths.put("Google.com.fj", "com/evdevel/awebrank/searchengine/fj.gif");
    this.mImagePaths.put("Google.com.gr", "com/evdevel/awebrank/searchengine/gr.gif");
    this.mImagePaths.put("Google.com.hk", "com/evdevel/awebrank/searchengine/hk.gif");
    this.mImagePaths.put("Google.com.mx", "com/evdevel/awebrank/searchengine/mx.gif");
    this.mImagePaths.put("Google.AdWords.com.mx", "com/evdevel/awebrank/searchengine/mx.gif");
    this.mImagePaths.put("Google.com.mt", "com/evdevel/awebrank/searchengine/mt.gif");
    this.mImagePaths.put("Google.com.nf", "com/evdevel/awebrank/searchengine/nf.gif");
    this.mImagePaths.put("Google.com.ni", "com/evdevel/awebrank/searchengine/ni.gif");
    this.mImagePaths.put("Google.com.np", "com/evdevel/awebrank/searchengine/np.gif");
    this.mImagePaths.put("Google.com.pa", "com/evdevel/awebrank/searchengine/pa.gif");
    this.mImagePaths.put("Google.com.pe", "com/evdevel/awebrank/searchengine/pe.gif");
    this.mImagePaths.put("Google.com.pk", "com/evdevel/awebrank/searchengine/pk.gif");
    this.mImagePaths.put("Google.com.pr", "com/evdevel/awebrank/searchengine/pr.gif");
    this.mImagePaths.put("Google.com.py", "com/evdevel/awebrank/searchengine/py.gif");
    this.mImagePaths.put("Google.com.sg", "com/evdevel/awebrank/searchengine/sg.gif");
    this.mImagePaths.put("Google.com.ua", "com/evdevel/awebrank/searchengine/ua.gif");
    this.mImagePaths.put("Google.com.uy", "com/evdevel/awebrank/searchengine/uy.gif");
    this.mImagePaths.put("Google.com.tr", "com/evdevel/awebrank/searchengine/tr.gif");
    this.mImagePaths.put("Google.com.tw", "com/evdevel/awebrank/searchengine/tw.gif");
    this.mImagePaths.put("Google.co.ve", "com/evdevel/awebrank/searchengine/ve.gif");
    this.mImagePaths.put("Google.com.vn", "com/evdevel/awebrank/searchengine/vn.gif");
    this.mImagePaths.put("Google.as", "com/evdevel/awebrank/searchengine/as.gif");
    this.mImagePaths.put("Google.bi", "com/evdevel/awebrank/searchengine/bi.gif");
    this.mImagePaths.put("Google.cd", "com/evdevel/awebrank/searchengine/cd.gif");
    this.mImagePaths.put("Google.de", "com/evdevel/awebrank/searchengine/de.gif");
    this.mImagePaths.put("Google.dj", "com/evdevel/awebrank/searchengine/dj.gif");
    this.mImagePaths.put("Google.dk", "com/evdevel/awebrank/searchengine/dk.gif");
    this.mImagePaths.put("Google.fi", "com/evdevel/awebrank/searchengine/fi.gif");
    this.mImagePaths.put("Google.fm", "com/evdevel/awebrank/searchengine/fm.gif");
    this.mImagePaths.put("Google.fr", "com/evdevel/awebrank/searchengine/fr.gif");
    this.mImagePaths.put("Google.gg", "com/evdevel/awebrank/searchengine/gg.gif");
    this.mImagePaths.put("Google.gl", "com/evdevel/awebrank/searchengine/gl.gif");
    this.mImagePaths.put("Google.gm", "com/evdevel/awebrank/searchengine/gm.gif");
    this.mImagePaths.put("Google.hn", "com/evdevel/awebrank/searchengine/hn.gif");
    this.mImagePaths.put("Google.ie", "com/evdevel/awebrank/searchengine/ie.gif");
    this.mImagePaths.put("Google.it", "com/evdevel/awebrank/searchengine/it.gif");
    this.mImagePaths.put("Google.kz", "com/evdevel/awebrank/searchengine/kz.gif");
    this.mImagePaths.put("Google.li", "com/evdevel/awebrank/searchengine/li.gif");
    this.mImagePaths.put("Google.lu", "com/evdevel/awebrank/searchengine/lu.gif");
    this.mImagePaths.put("Google.ee", "com/evdevel/awebrank/searchengine/ee.gif");
    this.mImagePaths.put("Google.lt", "com/evdevel/awebrank/searchengine/lt.gif");
    this.mImagePaths.put("Google.lv", "com/evdevel/awebrank/searchengine/lv.gif");
    this.mImagePaths.put("Google.ms", "com/evdevel/awebrank/searchengine/ms.gif");
    this.mImagePaths.put("Google.mu", "com/evdevel/awebrank/searchengine/mu.gif");
    this.mImagePaths.put("Google.mw", "com/evdevel/awebrank/searchengine/mw.gif");
    this.mImagePaths.put("Google.nl", "com/evdevel/awebrank/searchengine/nl.gif");
    this.mImagePaths.put("Google.pl", "com/evdevel/awebrank/searchengine/pl.gif");
    this.mImagePaths.put("Google.pn", "com/evdevel/awebrank/searchengine/pn.gif");
    this.mImagePaths.put("Google.pt", "com/evdevel/awebrank/searchengine/pt.gif");
    this.mImagePaths.put("Google.ro", "com/evdevel/awebrank/searchengine/ro.gif");
    this.mImagePaths.put("Google.ru", "com/evdevel/awebrank/searchengine/ru.gif");
    this.mImagePaths.put("Google.by", "com/evdevel/awebrank/searchengine/by.gif");
    this.mImagePaths.put("Google.co.uz", "com/evdevel/awebrank/searchengine/uz.gif");
    this.mImagePaths.put("Google.rw", "com/evdevel/awebrank/searchengine/rw.gif");
    this.mImagePaths.put("Google.se", "com/evdevel/awebrank/searchengine/se.gif");
    this.mImagePaths.put("Google.sh", "com/evdevel/awebrank/searchengine/sh.gif");
    this.mImagePaths.put("Google.sm", "com/evdevel/awebrank/searchengine/sm.gif");
    this.mImagePaths.put("Google.vg", "com/evdevel/awebrank/searchengine/vg.gif");
    this.mImagePaths.put("Google.com.ph", "com/evdevel/awebrank/searchengine/ph.gif");
    this.mImagePaths.put("Google.no", "com/evdevel/awebrank/searchengine/no.gif");
    this.mImagePaths.put("Google.co.za", "com/evdevel/awebrank/searchengine/za.gif");
    this.mImagePaths.put("Google.com.bo", "com/evdevel/awebrank/searchengine/bo.gif");
    this.mImagePaths.put("Google.french", "com/evdevel/awebrank/searchengine/fr.gif");
    this.mImagePaths.put("Google.swedish", "com/evdevel/awebrank/searchengine/se.gif");
    this.mImagePaths.put("Google.portuguese", "com/evdevel/awebrank/searchengine/pt.gif");
    this.mImagePaths.put("Google.AdWords.at", "com/evdevel/awebrank/searchengine/at.gif");
    this.mImagePaths.put("Google.bg", "com/evdevel/awebrank/searchengine/bg.gif");
    this.mImagePaths.put("Google.hr", "com/evdevel/awebrank/searchengine/hr.gif");
    this.mImagePaths.put("Google.AdWords.no", "com/evdevel/awebrank/searchengine/no.gif");
    // Trailing-space key for the Taiwan variant that GetQueryURL sends with hl=zh-CN; it uses the
    // same image as the plain Taiwan id.
    this.mImagePaths.put("Google.com.tw ", "com/evdevel/awebrank/searchengine/tw.gif");
    this.mImagePaths.put("Google.mu.fr", "com/evdevel/awebrank/searchengine/mu.gif");
    
    // GetQueryURL reads this table for the hl value of most page-one requests, and for the hl of
    // the Google.cn branch.
    mDefaultLanguages = new Hashtable();
    mDefaultLanguages.put("Google.sk", "sk");
    mDefaultLanguages.put("Google.cz", "cs");
    mDefaultLanguages.put("Google.si", "sl");
    mDefaultLanguages.put("Google.Accessible", "en");
    mDefaultLanguages.put("Google.Scholar", "en");
    mDefaultLanguages.put("Google.Mobile", "en");
    mDefaultLanguages.put("Google.Mobile.Web", "en");
    mDefaultLanguages.put("Google.Mobile.Fr", "fr");
    mDefaultLanguages.put("Google.Mobile.Fr.Web", "fr");
    mDefaultLanguages.put("Google.Mobile.Uk", "uk");
    mDefaultLanguages.put("Google.Mobile.Uk.Web", "uk");
    mDefaultLanguages.put("Google.Mobile.Es", "uk");
    mDefaultLanguages.put("Google.Mobile.Es.Web", "uk");
    mDefaultLanguages.put("Google.Mobile.De", "de");
    mDefaultLanguages.put("Google.Mobile.De.Web", "de");
    mDefaultLanguages.put("Google.Mobile.It", "it");
    mDefaultLanguages.put("Google.Mobile.It.Web", "it");
    mDefaultLanguages.put("Google.Directory", "en");
    mDefaultLanguages.put("Google.News", "en");
    mDefaultLanguages.put("Google.blog", "en");
    mDefaultLanguages.put("Google.News.uk", "en");
    mDefaultLanguages.put("Google.Arabic", "ar");
    mDefaultLanguages.put("Google.cn", "zh-CN");
    mDefaultLanguages.put("Google.com.my", "en");
    mDefaultLanguages.put("Google.co.za", "en");
    
    mDefaultLanguages.put("Google.ae", "en");
    mDefaultLanguages.put("Google.jo", "ar");
    mDefaultLanguages.put("Google.com.sa", "ar");
    mDefaultLanguages.put("Google.AdWords.com.sa", "ar");
    mDefaultLanguages.put("Google.AdWords.com.om", "ar");
    mDefaultLanguages.put("Google.AdWords.ae", "en");
    mDefaultLanguages.put("Google.AdWords.jo", "jo");
    
    mDefaultLanguages.put("Google.co.hu", "hu");
    mDefaultLanguages.put("Google.co.il", "iw");
    mDefaultLanguages.put("Google.AdWords.co.il", "iw");
    mDefaultLanguages.put("Google.co.jp", "ja");
    mDefaultLanguages.put("Google.AdWords.co.jp", "ja");
    mDefaultLanguages.put("Google.co.kr", "ko");
    mDefaultLanguages.put("Google.co.th", "th");
    mDefaultLanguages.put("Google.com.br", "pt-BR");
    mDefaultLanguages.put("Google.AdWords.com.br", "pt-BR");
    mDefaultLanguages.put("Google.com.gr", "el");
    mDefaultLanguages.put("Google.com.hk", "en");
    mDefaultLanguages.put("Google.com.mt", "mt");
    mDefaultLanguages.put("Google.com.ua", "ru");
    mDefaultLanguages.put("Google.com.tr", "tr");
    mDefaultLanguages.put("Google.com.tw", "zh-TW");
    mDefaultLanguages.put("Google.com.vn", "vi");
    mDefaultLanguages.put("Google.dk", "da");
    mDefaultLanguages.put("Google.gl", "da");
    mDefaultLanguages.put("Google.ie", "en");
    mDefaultLanguages.put("Google.lt", "lt");
    mDefaultLanguages.put("Google.ee", "et");
    mDefaultLanguages.put("Google.lv", "lv");
    mDefaultLanguages.put("Google.pl", "pl");
    mDefaultLanguages.put("Google.pt", "pt-PT");
    mDefaultLanguages.put("Google.se", "sv");
    mDefaultLanguages.put("Google.AdWords.se", "sv");
    mDefaultLanguages.put("Google.com.np", "ne");
    mDefaultLanguages.put("Google.fi", "fi");
    mDefaultLanguages.put("Google.ro", "ro");
    
    mDefaultLanguages.put("Google.bg", "bg");
    mDefaultLanguages.put("Google.hr", "hr");
    
    mDefaultLanguages.put("Google.com.ph", "en");
    mDefaultLanguages.put("Google.no", "no");
    mDefaultLanguages.put("Google.AdWords.no", "no");
    mDefaultLanguages.put("Google.AdWords.pt", "pt-PT");
    mDefaultLanguages.put("Google.AdWords.co.za", "en");
    mDefaultLanguages.put("Google.AdWords.pl", "pl");
    
    mDefaultLanguages.put("Google.eg", "ar");
    mDefaultLanguages.put("Google.qa", "ar");
    mDefaultLanguages.put("Google.AdWords.qa", "ar");
    mDefaultLanguages.put("Google.ba", "bs");
    mDefaultLanguages.put("Google.iran", "fa");
    mDefaultLanguages.put("Google.al", "sq");
    mDefaultLanguages.put("Google.images.jp", "ja");
    mDefaultLanguages.put("Google.cat", "ca");
    mDefaultLanguages.put("Google.rs", "sr");
    mDefaultLanguages.put("Google.ly", "ar");
    mDefaultLanguages.put("Google.tamil", "ta");
    mDefaultLanguages.put("Google.singhalese", "si");
    mDefaultLanguages.put("Google.bh", "ar");
    mDefaultLanguages.put("Google.ke.kiswahili", "sw");
    mDefaultLanguages.put("Google.ba.hr", "hr");
    
    mDefaultLanguages.put("Google.co.id", "id");
    mDefaultLanguages.put("Google.et", "am");
    mDefaultLanguages.put("Google.ba.sr", "sr");
    
    mDefaultLanguages.put("Google.AdWords.fi", "fi");
    
    mDefaultLanguages.put("Google.is", "is");
    
    mDefaultLanguages.put("Google.ma.ma", "ar");
    mDefaultLanguages.put("Google.com.om", "ar");
    mDefaultLanguages.put("Google.cat", "ca");
    
    mDefaultLanguages.put("Google.AdWords.dk", "da");
    mDefaultLanguages.put("Google.nl", "nl");
    mDefaultLanguages.put("Google.be", "nl");
    mDefaultLanguages.put("Google.AdWords.nl", "nl");
    mDefaultLanguages.put("Google.AdWords.be", "nl");
    
    mDefaultLanguages.put("Google.ru", "ru");
    mDefaultLanguages.put("Google.by", "ru");
    mDefaultLanguages.put("Google.kz", "ru");
    mDefaultLanguages.put("Google.co.uz", "ru");
    mDefaultLanguages.put("Google.AdWords.ru", "ru");
    
    mDefaultLanguages.put("Google.sm", "it");
    mDefaultLanguages.put("Google.it", "it");
    mDefaultLanguages.put("Google.AdWords.it", "it");
    mDefaultLanguages.put("Google.ch.it", "it");
    mDefaultLanguages.put("Google.AdWords.ch.it", "it");
    mDefaultLanguages.put("Google.italian", "it");
    
    mDefaultLanguages.put("Google.de", "de");
    mDefaultLanguages.put("Google.AdWords.de", "de");
    mDefaultLanguages.put("Google.at", "de");
    mDefaultLanguages.put("Google.AdWords.at", "de");
    mDefaultLanguages.put("Google.ch", "de");
    mDefaultLanguages.put("Google.AdWords.ch", "de");
    mDefaultLanguages.put("Google.li", "de");
    mDefaultLanguages.put("Google.lu", "de");
    mDefaultLanguages.put("Google.News.De", "de");
    mDefaultLanguages.put("Google.images.de", "de");
    mDefaultLanguages.put("Google.german", "de");
    mDefaultLanguages.put("Google.blog.de", "de");
    
    mDefaultLanguages.put("Google.bi", "fr");
    mDefaultLanguages.put("Google.cd", "fr");
    mDefaultLanguages.put("Google.fr", "fr");
    mDefaultLanguages.put("Google.ch.fr", "fr");
    mDefaultLanguages.put("Google.ca.fr", "fr");
    mDefaultLanguages.put("Google.AdWords.ca.fr", "fr");
    mDefaultLanguages.put("Google.french", "fr");
    mDefaultLanguages.put("Google.swedish", "sv");
    mDefaultLanguages.put("Google.portuguese", "pt-PT");
    mDefaultLanguages.put("Google.be.fr", "fr");
    mDefaultLanguages.put("Google.AdWords.be.fr", "fr");
    mDefaultLanguages.put("Google.AdWords.fr", "fr");
    mDefaultLanguages.put("Google.AdWords.ch.fr", "fr");
    mDefaultLanguages.put("Google.dj", "fr");
    mDefaultLanguages.put("Google.sn", "fr");
    mDefaultLanguages.put("Google.ci", "fr");
    mDefaultLanguages.put("Google.gp", "fr");
    mDefaultLanguages.put("Google.lu.fr", "fr");
    mDefaultLanguages.put("Google.ma.fr", "fr");
    mDefaultLanguages.put("Google.mu.fr", "fr");
    
    mDefaultLanguages.put("Google.spanish", "es");
    mDefaultLanguages.put("Google.com.bo", "es");
    mDefaultLanguages.put("Google.com.ec", "es");
    mDefaultLanguages.put("Google.com.ar", "es");
    mDefaultLanguages.put("Google.cl", "es");
    mDefaultLanguages.put("Google.es", "es");
    mDefaultLanguages.put("Google.AdWords.es", "es");
    mDefaultLanguages.put("Google.co.cr", "es");
    mDefaultLanguages.put("Google.hn", "es");
    mDefaultLanguages.put("Google.com.uy", "es");
    mDefaultLanguages.put("Google.com.co", "es");
    mDefaultLanguages.put("Google.com.do", "es");
    mDefaultLanguages.put("Google.com.mx", "es");
    mDefaultLanguages.put("Google.AdWords.com.mx", "es");
    mDefaultLanguages.put("Google.com.ni", "es");
    mDefaultLanguages.put("Google.com.pa", "es");
    mDefaultLanguages.put("Google.com.pe", "es");
    mDefaultLanguages.put("Google.com.pr", "es");
    mDefaultLanguages.put("Google.com.py", "es");
    mDefaultLanguages.put("Google.com.sv", "es");
    mDefaultLanguages.put("Google.images.es", "es");
    mDefaultLanguages.put("Google.co.ve", "es");
    mDefaultLanguages.put("Google.AdWords.spanish", "es");
    mDefaultLanguages.put("Google.AdWords.cl", "es");
    
    mDefaultLanguages.put("Google.com.nf", "en");
    mDefaultLanguages.put("Google.as", "en");
    mDefaultLanguages.put("Google.fm", "en");
    mDefaultLanguages.put("Google.fj", "en");
    mDefaultLanguages.put("Google.gm", "en");
    mDefaultLanguages.put("Google.ms", "en");
    mDefaultLanguages.put("Google.mw", "en");
    mDefaultLanguages.put("Google.vg", "en");
    mDefaultLanguages.put("Google.sh", "en");
    mDefaultLanguages.put("Google.mw", "en");
    mDefaultLanguages.put("Google.ca", "en");
    mDefaultLanguages.put("Google.com.sg", "en");
    mDefaultLanguages.put("Google.co.nz", "en");
    mDefaultLanguages.put("Google.co.uk", "en");
    mDefaultLanguages.put("Google.AdWords.co.uk", "en");
    mDefaultLanguages.put("Google.AdWords.ie", "en");
    mDefaultLanguages.put("Google.com.au", "en");
    mDefaultLanguages.put("Google.AdWords.com.au", "en");
    mDefaultLanguages.put("Google.com.pk", "en");
    mDefaultLanguages.put("Google.co.in", "en");
    mDefaultLanguages.put("Google.AdWords.co.in", "en");
    mDefaultLanguages.put("Google.News.au", "en");
    mDefaultLanguages.put("Google.News.In", "en");
    mDefaultLanguages.put("Google.co.je", "en");
    mDefaultLanguages.put("Google.co.ls", "en");
    mDefaultLanguages.put("Google.gg", "en");
    mDefaultLanguages.put("Google.rw", "en");
    mDefaultLanguages.put("Google.mu", "en");
    mDefaultLanguages.put("Google.AdWords.ca", "en");
    mDefaultLanguages.put("Google.video", "en");
    mDefaultLanguages.put("Google.unfiltered", "en");
    mDefaultLanguages.put("Google.image", "en");
    mDefaultLanguages.put("Google.gf", "en");
    mDefaultLanguages.put("Google.lk", "en");
    mDefaultLanguages.put("Google.ng", "en");
    mDefaultLanguages.put("Google.ke", "en");
    mDefaultLanguages.put("Google.et.en", "en");
    mDefaultLanguages.put("Google.is.en", "en");
    mDefaultLanguages.put("Google.com.fj", "en");
    mDefaultLanguages.put("Google.pn", "en");
    mDefaultLanguages.put("Google.ch.en", "en");
    
    // These arrays are reused by many entries below; Google.Mobile.Uk and Google.co.uk, for
    // example, both take searchEngineLangagesUK.
    String[] searchEngineLangages = { "en" };
    String[] searchEngineLangagesNew = { "us" };
    String[] searchEngineLangagesFR = { "fr" };
    String[] searchEngineLangagesFR_new = { "fr" };
    String[] searchEngineLangagesUK = { "uk" };
    String[] searchEngineLangagesES = { "es" };
    String[] searchEngineLangagesES_new = { "es" };
    String[] searchEngineLangagesDE = { "de" };
    String[] searchEngineLangagesDE_new = { "de" };
    String[] searchEngineLangagesIT = { "it" };
    String[] searchEngineLangagesIT_new = { "it" };
    // Each entry gives two code arrays, a category ("gen", "mobile", "ppp" or "blog") and two
    // flags. GetCountry, GetLanguage, GetCategory, GetSearchInCountry and GetSearchInLanguage read
    // them back by id, and the code here only reads element 0 of the arrays.
    mProperties.put("Google", new SearchEngineProperties(searchEngineLangagesNew, searchEngineLangages, "gen", true, false));
    mProperties.put("Google.Directory", new SearchEngineProperties(searchEngineLangagesNew, searchEngineLangages, "gen", false, false));
    mProperties.put("Google.Accessible", new SearchEngineProperties(searchEngineLangagesNew, searchEngineLangages, "gen", false, false));
    mProperties.put("Google.Scholar", new SearchEngineProperties(searchEngineLangagesNew, searchEngineLangages, "gen", false, false));
    mProperties.put("Google.Mobile", new SearchEngineProperties(searchEngineLangagesNew, searchEngineLangages, "mobile", false, false));
    mProperties.put("Google.Mobile.Web", new SearchEngineProperties(searchEngineLangagesNew, searchEngineLangages, "mobile", false, false));
    mProperties.put("Google.Mobile.Fr", new SearchEngineProperties(searchEngineLangagesFR_new, searchEngineLangagesFR, "mobile", false, false));
    mProperties.put("Google.Mobile.Fr.Web", new SearchEngineProperties(searchEngineLangagesFR_new, searchEngineLangagesFR, "mobile", false, false));
    mProperties.put("Google.Mobile.Uk", new SearchEngineProperties(searchEngineLangagesUK, searchEngineLangages, "mobile", false, false));
    mProperties.put("Google.Mobile.Uk.Web", new SearchEngineProperties(searchEngineLangagesUK, searchEngineLangages, "mobile", false, false));
    mProperties.put("Google.Mobile.Es", new SearchEngineProperties(searchEngineLangagesES, searchEngineLangagesES_new, "mobile", false, false));
    mProperties.put("Google.Mobile.Es.Web", new SearchEngineProperties(searchEngineLangagesES, searchEngineLangagesES_new, "mobile", false, false));
    mProperties.put("Google.Mobile.De", new SearchEngineProperties(searchEngineLangagesDE_new, searchEngineLangagesDE, "mobile", false, false));
    mProperties.put("Google.Mobile.De.Web", new SearchEngineProperties(searchEngineLangagesDE_new, searchEngineLangagesDE, "mobile", false, false));
    mProperties.put("Google.Mobile.It", new SearchEngineProperties(searchEngineLangagesIT_new, searchEngineLangagesIT, "mobile", false, false));
    mProperties.put("Google.Mobile.It.Web", new SearchEngineProperties(searchEngineLangagesIT_new, searchEngineLangagesIT, "mobile", false, false));
    // Every AdWords id, this root included, uses the "ppp" category.
    mProperties.put("Google.AdWords", new SearchEngineProperties(searchEngineLangagesNew, searchEngineLangages, "ppp", false, false));
    
    String[] searchEngineLangages27 = { "ae" };
    mProperties.put("Google.ae", new SearchEngineProperties(searchEngineLangages27, searchEngineLangages, "gen", true, false));
    
    String[] searchEngineLangages42 = { "at" };
    mProperties.put("Google.at", new SearchEngineProperties(searchEngineLangages42, searchEngineLangagesDE, "gen", true, true));
    
    String[] searchEngineLangages43 = { "nl" };
    String[] searchEngineLangages43_Shown = { "be" };
    mProperties.put("Google.be", new SearchEngineProperties(searchEngineLangages43_Shown, searchEngineLangages43, "gen", true, true));
    
    String[] searchEngineLangages44 = { "ca" };
    mProperties.put("Google.ca", new SearchEngineProperties(searchEngineLangages44, searchEngineLangages, "gen", true, false));
    
    String[] searchEngineLangages45 = { "ch" };
    mProperties.put("Google.ch", new SearchEngineProperties(searchEngineLangages45, searchEngineLangagesDE, "gen", true, true));
    
    String[] searchEngineLangages46 = { "cl" };
    mProperties.put("Google.cl", new SearchEngineProperties(searchEngineLangages46, searchEngineLangagesES_new, "gen", true, true));
    
    mProperties.put("Google.es", new SearchEngineProperties(searchEngineLangagesES, searchEngineLangagesES_new, "gen", true, true));
    
    String[] searchEngineLangages48 = { "cr" };
    mProperties.put("Google.co.cr", new SearchEngineProperties(searchEngineLangages48, searchEngineLangagesES_new, "gen", true, true));
    
    String[] searchEngineLangages49 = { "hu" };
    String[] searchEngineLangages49_Shown = { "hu" };
    mProperties.put("Google.co.hu", new SearchEngineProperties(searchEngineLangages49_Shown, searchEngineLangages49, "gen", true, true));
    
    String[] searchEngineLangages50 = { "iw" };
    String[] searchEngineLangages50_Shown = { "il" };
    mProperties.put("Google.co.il", new SearchEngineProperties(searchEngineLangages50_Shown, searchEngineLangages50, "gen", true, true));
    mProperties.put("Google.AdWords.co.il", new SearchEngineProperties(searchEngineLangages50_Shown, searchEngineLangages50, "ppp", false, false));
    
    String[] searchEngineLangages51 = { "in" };
    mProperties.put("Google.co.in", new SearchEngineProperties(searchEngineLangages51, searchEngineLangages, "gen", true, false));
    
    String[] searchEngineLangages52 = { "je" };
    mProperties.put("Google.co.je", new SearchEngineProperties(searchEngineLangages52, searchEngineLangages, "gen", false, false));
    
    String[] searchEngineLangages53 = { "ja" };
    String[] searchEngineLangages53_Shown = { "jp" };
    mProperties.put("Google.co.jp", new SearchEngineProperties(searchEngineLangages53_Shown, searchEngineLangages53, "gen", false, true));
    
    String[] searchEngineLangages54 = { "ko" };
    String[] searchEngineLangages54_Shown = { "kr" };
    mProperties.put("Google.co.kr", new SearchEngineProperties(searchEngineLangages54_Shown, searchEngineLangages54, "gen", false, true));
    
    String[] searchEngineLangages55 = { "ls" };
    mProperties.put("Google.co.ls", new SearchEngineProperties(searchEngineLangages55, searchEngineLangages, "gen", false, false));
    
    String[] searchEngineLangages56 = { "nz" };
    mProperties.put("Google.co.nz", new SearchEngineProperties(searchEngineLangages56, searchEngineLangages, "gen", true, false));
    
    mProperties.put("Google.co.uk", new SearchEngineProperties(searchEngineLangagesUK, searchEngineLangages, "gen", true, false));
    
    String[] searchEngineLangages58 = { "th" };
    mProperties.put("Google.co.th", new SearchEngineProperties(searchEngineLangages58, searchEngineLangages, "gen", true, false));
    
    String[] searchEngineLangages59 = { "ar" };
    mProperties.put("Google.com.ar", new SearchEngineProperties(searchEngineLangages59, searchEngineLangagesES_new, "gen", true, true));
    
    String[] searchEngineLangages60 = { "au" };
    mProperties.put("Google.com.au", new SearchEngineProperties(searchEngineLangages60, searchEngineLangages, "gen", true, false));
    
    String[] searchEngineLangages61 = { "pt" };
    String[] searchEngineLangages61_Shown = { "br" };
    mProperties.put("Google.com.br", new SearchEngineProperties(searchEngineLangages61_Shown, searchEngineLangages61, "gen", true, true));
    mProperties.put("Google.AdWords.com.br", new SearchEngineProperties(searchEngineLangages61_Shown, searchEngineLangages61, "ppp", false, false));
    
    String[] searchEngineLangages62 = { "co" };
    mProperties.put("Google.com.co", new SearchEngineProperties(searchEngineLangages62, searchEngineLangagesES_new, "gen", true, true));
    
    String[] searchEngineLangages63 = { "do" };
    mProperties.put("Google.com.do", new SearchEngineProperties(searchEngineLangages63, searchEngineLangagesES_new, "gen", false, true));
    
    String[] searchEngineLangages63b = { "fj" };
    mProperties.put("Google.com.fj", new SearchEngineProperties(searchEngineLangages63b, searchEngineLangages, "gen", false, false));
    
    String[] searchEngineLangages64 = { "el" };
    String[] searchEngineLangages64_Shown = { "gr" };
    mProperties.put("Google.com.gr", new SearchEngineProperties(searchEngineLangages64_Shown, searchEngineLangages64, "gen", true, true));
    
    String[] searchEngineLangages65 = { "hk" };
    mProperties.put("Google.com.hk", new SearchEngineProperties(searchEngineLangages65, searchEngineLangages, "gen", true, false));
    
    String[] searchEngineLangages66 = { "mx" };
    mProperties.put("Google.com.mx", new SearchEngineProperties(searchEngineLangages66, searchEngineLangagesES_new, "gen", true, true));
    
    String[] searchEngineLangages67 = { "mt" };
    mProperties.put("Google.com.mt", new SearchEngineProperties(searchEngineLangages67, searchEngineLangages, "gen", true, false));
    
    String[] searchEngineLangages68 = { "nf" };
    mProperties.put("Google.com.nf", new SearchEngineProperties(searchEngineLangages68, searchEngineLangages, "gen", false, false));
    
    String[] searchEngineLangages69 = { "ni" };
    mProperties.put("Google.com.ni", new SearchEngineProperties(searchEngineLangages69, searchEngineLangagesES_new, "gen", true, true));
    
    String[] searchEngineLangages70 = { "np" };
    mProperties.put("Google.com.np", new SearchEngineProperties(searchEngineLangages70, searchEngineLangages, "gen", false, false));
    
    String[] searchEngineLangages71 = { "pa" };
    mProperties.put("Google.com.pa", new SearchEngineProperties(searchEngineLangages71, searchEngineLangagesES_new, "gen", true, true));
    
    String[] searchEngineLangages72 = { "pe" };
    mProperties.put("Google.com.pe", new SearchEngineProperties(searchEngineLangages72, searchEngineLangagesES_new, "gen", true, true));
    
    String[] searchEngineLangages73 = { "pk" };
    mProperties.put("Google.com.pk", new SearchEngineProperties(searchEngineLangages73, searchEngineLangages, "gen", true, false));
    
    String[] searchEngineLangages74 = { "pr" };
    mProperties.put("Google.com.pr", new SearchEngineProperties(searchEngineLangages74, searchEngineLangagesES_new, "gen", false, true));
    
    String[] searchEngineLangages75 = { "py" };
    mProperties.put("Google.com.py", new SearchEngineProperties(searchEngineLangages75, searchEngineLangagesES_new, "gen", false, true));
    
    String[] searchEngineLangages76 = { "ru" };
    // Google.ru passes the same array in both code positions. The Google.by, Google.co.uz,
    // Google.com.ua and Google.kz entries reuse it as their second array.
    mProperties.put("Google.ru", new SearchEngineProperties(searchEngineLangages76, searchEngineLangages76, "gen", false, true));
    
    String[] searchEngineLangages77 = { "by" };
    mProperties.put("Google.by", new SearchEngineProperties(searchEngineLangages77, searchEngineLangages76, "gen", true, true));
   
    String[] searchEngineLangages83 = { "uz" };
    mProperties.put("Google.co.uz", new SearchEngineProperties(searchEngineLangages83, searchEngineLangages76, "gen", false, true));
    
    String[] searchEngineLangages78 = { "sg" };
    mProperties.put("Google.com.sg", new SearchEngineProperties(searchEngineLangages78, searchEngineLangages, "gen", true, false));
    
    String[] searchEngineLangages79 = { "ua" };
    mProperties.put("Google.com.ua", new SearchEngineProperties(searchEngineLangages79, searchEngineLangages76, "gen", true, true));
    
    String[] searchEngineLangages80 = { "uy" };
    mProperties.put("Google.com.uy", new SearchEngineProperties(searchEngineLangages80, searchEngineLangagesES_new, "gen", true, true));
    
    String[] searchEngineLangages81 = { "tr" };
    String[] searchEngineLangages81_Shown = { "tr" };
    mProperties.put("Google.com.tr", new SearchEngineProperties(searchEngineLangages81_Shown, searchEngineLangages81, "gen", true, true));
    
    String[] searchEngineLangages82 = { "zh-TW" };
    String[] searchEngineLangages82_Shown = { "tw" };
    mProperties.put("Google.com.tw", new SearchEngineProperties(searchEngineLangages82_Shown, searchEngineLangages82, "gen", true, true));
    
    String[] searchEngineLangages83a = { "ve" };
    mProperties.put("Google.co.ve", new SearchEngineProperties(searchEngineLangages83a, searchEngineLangagesES_new, "gen", false, false));
    
    String[] searchEngineLangages83b = { "vn" };
    String[] searchEngineLangages83b_Shown = { "vn" };
    mProperties.put("Google.com.vn", new SearchEngineProperties(searchEngineLangages83b_Shown, searchEngineLangages83b, "gen", true, false));
    
    String[] searchEngineLangages83d = { "as" };
    mProperties.put("Google.as", new SearchEngineProperties(searchEngineLangages83d, searchEngineLangages, "gen", false, false));
    
    String[] searchEngineLangages83e = { "bi" };
    mProperties.put("Google.bi", new SearchEngineProperties(searchEngineLangages83e, searchEngineLangagesFR, "gen", false, true));
    
    String[] searchEngineLangages83f = { "cd" };
    mProperties.put("Google.cd", new SearchEngineProperties(searchEngineLangages83f, searchEngineLangagesFR, "gen", false, true));
    
    mProperties.put("Google.de", new SearchEngineProperties(searchEngineLangagesDE_new, searchEngineLangagesDE, "gen", true, true));
    
    String[] searchEngineLangages83g = { "dj" };
    mProperties.put("Google.dj", new SearchEngineProperties(searchEngineLangages83g, searchEngineLangagesFR, "gen", false, true));
    
    String[] searchEngineLangages83h = { "da" };
    String[] searchEngineLangages83h_Shown = { "dk" };
    mProperties.put("Google.dk", new SearchEngineProperties(searchEngineLangages83h_Shown, searchEngineLangages83h, "gen", true, true));
    
    String[] searchEngineLangages83i = { "fi" };
    String[] searchEngineLangages83i_Shown = { "fi" };
    mProperties.put("Google.fi", new SearchEngineProperties(searchEngineLangages83i_Shown, searchEngineLangages83i, "gen", true, true));
    
    String[] searchEngineLangages83j = { "fm" };
    mProperties.put("Google.fm", new SearchEngineProperties(searchEngineLangages83j, searchEngineLangages, "gen", false, false));
    
    mProperties.put("Google.fr", new SearchEngineProperties(searchEngineLangagesFR_new, searchEngineLangagesFR, "gen", true, true));
    
    String[] searchEngineLangages83k = { "gg" };
    mProperties.put("Google.gg", new SearchEngineProperties(searchEngineLangages83k, searchEngineLangagesFR, "gen", false, false));
    
    String[] searchEngineLangages83l = { "da" };
    String[] searchEngineLangages83l_Shown = { "gl" };
    mProperties.put("Google.gl", new SearchEngineProperties(searchEngineLangages83l_Shown, searchEngineLangages83l, "gen", false, true));
    
    String[] searchEngineLangages83m = { "gm" };
    mProperties.put("Google.gm", new SearchEngineProperties(searchEngineLangages83m, searchEngineLangages, "gen", false, false));
    
    String[] searchEngineLangages83n = { "hn" };
    mProperties.put("Google.hn", new SearchEngineProperties(searchEngineLangages83n, searchEngineLangagesES_new, "gen", false, true));
    
    String[] searchEngineLangages83o = { "ie" };
    mProperties.put("Google.ie", new SearchEngineProperties(searchEngineLangages83o, searchEngineLangages, "gen", true, false));
    
    mProperties.put("Google.it", new SearchEngineProperties(searchEngineLangagesIT_new, searchEngineLangagesIT, "gen", true, true));
    
    String[] searchEngineLangages83p = { "kz" };
    mProperties.put("Google.kz", new SearchEngineProperties(searchEngineLangages83p, searchEngineLangages76, "gen", true, true));
    
    String[] searchEngineLangages83q = { "li" };
    mProperties.put("Google.li", new SearchEngineProperties(searchEngineLangages83q, searchEngineLangagesDE, "gen", true, true));
    
    String[] searchEngineLangages86r = { "lu" };
    mProperties.put("Google.lu", new SearchEngineProperties(searchEngineLangages86r, searchEngineLangagesDE, "gen", true, true));
    
    String[] searchEngineLangages86s = { "lt" };
    String[] searchEngineLangages86s_Shown = { "lt" };
    mProperties.put("Google.lt", new SearchEngineProperties(searchEngineLangages86s_Shown, searchEngineLangages86s, "gen", true, true));
    
    String[] searchEngineLangages86t = { "lv" };
    String[] searchEngineLangages86t_Shown = { "lv" };
    mProperties.put("Google.lv", new SearchEngineProperties(searchEngineLangages86t_Shown, searchEngineLangages86t, "gen", true, true));
    
    String[] searchEngineLangages86u = { "ms" };
    mProperties.put("Google.ms", new SearchEngineProperties(searchEngineLangages86u, searchEngineLangages, "gen", false, false));
    
    String[] searchEngineLangages87 = { "mu" };
    mProperties.put("Google.mu", new SearchEngineProperties(searchEngineLangages87, searchEngineLangages, "gen", false, false));
    
    String[] searchEngineLangages88 = { "mw" };
    mProperties.put("Google.mw", new SearchEngineProperties(searchEngineLangages88, searchEngineLangages, "gen", false, false));
    
    String[] searchEngineLangages89 = { "nl" };
    String[] searchEngineLangages89_Shown = { "nl" };
    mProperties.put("Google.nl", new SearchEngineProperties(searchEngineLangages89_Shown, searchEngineLangages89, "gen", true, true));
    
    String[] searchEngineLangages90 = { "pl" };
    String[] searchEngineLangages90_Shown = { "pl" };
    mProperties.put("Google.pl", new SearchEngineProperties(searchEngineLangages90_Shown, searchEngineLangages90, "gen", false, true));
    
    String[] searchEngineLangages91 = { "pn" };
    mProperties.put("Google.pn", new SearchEngineProperties(searchEngineLangages91, searchEngineLangages, "gen", false, false));
    
    String[] searchEngineLangages92 = { "pt" };
    String[] searchEngineLangages92_Shown = { "pt" };
    mProperties.put("Google.pt", new SearchEngineProperties(searchEngineLangages92_Shown, searchEngineLangages92, "gen", true, true));
    
    String[] searchEngineLangages93 = { "rw" };
    mProperties.put("Google.rw", new SearchEngineProperties(searchEngineLangages93, searchEngineLangages, "gen", false, false));
    
    String[] searchEngineLangages94 = { "sv" };
    String[] searchEngineLangages94_Shown = { "se" };
    mProperties.put("Google.se", new SearchEngineProperties(searchEngineLangages94_Shown, searchEngineLangages94, "gen", true, true));
    
    String[] searchEngineLangages95 = { "sh" };
    mProperties.put("Google.sh", new SearchEngineProperties(searchEngineLangages95, searchEngineLangages, "gen", false, false));
    
    String[] searchEngineLangages96 = { "sm" };
    mProperties.put("Google.sm", new SearchEngineProperties(searchEngineLangages96, searchEngineLangagesIT, "gen", false, true));
    
    String[] searchEngineLangages97 = { "vg" };
    mProperties.put("Google.vg", new SearchEngineProperties(searchEngineLangages97, searchEngineLangages, "gen", false, false));
    
    String[] searchEngineLangages98 = { "ro" };
    String[] searchEngineLangages98_Shown = { "ro" };
    mProperties.put("Google.ro", new SearchEngineProperties(searchEngineLangages98_Shown, searchEngineLangages98, "gen", true, true));
    
    String[] searchEngineLangages99 = { "ph" };
    mProperties.put("Google.com.ph", new SearchEngineProperties(searchEngineLangages99, searchEngineLangages, "gen", true, false));
    
    String[] ads_searchEngineLangages44 = { "uk" };
    mProperties.put("Google.AdWords.co.uk", new SearchEngineProperties(ads_searchEngineLangages44, searchEngineLangages, "ppp", true, false));
    mProperties.put("Google.AdWords.ie", new SearchEngineProperties(searchEngineLangages83o, searchEngineLangages, "ppp", false, false));
    mProperties.put("Google.AdWords.de", new SearchEngineProperties(searchEngineLangagesDE_new, searchEngineLangagesDE, "ppp", true, true));
    mProperties.put("Google.AdWords.fr", new SearchEngineProperties(searchEngineLangagesFR_new, searchEngineLangagesFR, "ppp", true, true));
    mProperties.put("Google.AdWords.it", new SearchEngineProperties(searchEngineLangagesIT_new, searchEngineLangagesIT, "ppp", false, true));
    mProperties.put("Google.AdWords.es", new SearchEngineProperties(searchEngineLangagesES, searchEngineLangagesES_new, "ppp", true, true));
    
    String[] ads_searchEngineLangages60 = { "au" };
    mProperties.put("Google.AdWords.com.au", new SearchEngineProperties(ads_searchEngineLangages60, searchEngineLangages, "ppp", true, false));
    
    String[] ads_searchEngineLangages53 = { "ja" };
    String[] ads_searchEngineLangages53_Shown = { "jp" };
    mProperties.put("Google.AdWords.co.jp", new SearchEngineProperties(ads_searchEngineLangages53_Shown, ads_searchEngineLangages53, "ppp", false, true));
    
    String[] searchEngineLangages100 = { "my" };
    mProperties.put("Google.com.my", new SearchEngineProperties(searchEngineLangages100, searchEngineLangages, "gen", true, false));
    
    String[] searchEngineLangages101 = { "ec" };
    mProperties.put("Google.com.ec", new SearchEngineProperties(searchEngineLangages101, searchEngineLangagesES_new, "gen", true, true));
    
    // Google.cn lists two codes in its second array, but every use in this class reads only
    // element 0.
    String[] searchEngineLangages102 = { "zh-CN", "zh-TW" };
    String[] searchEngineLangages102_Shown = { "cn" };
    mProperties.put("Google.cn", new SearchEngineProperties(searchEngineLangages102_Shown, searchEngineLangages102, "gen", true, true));
    
    String[] searchEngineLangages103 = { "ch" };
    mProperties.put("Google.ch.fr", new SearchEngineProperties(searchEngineLangages103, searchEngineLangagesFR, "gen", true, true));
    
    String[] searchEngineLangages104 = { "ch" };
    mProperties.put("Google.ch.it", new SearchEngineProperties(searchEngineLangages104, searchEngineLangagesIT, "gen", true, true));
    
    String[] searchEngineLangages105 = { "no" };
    String[] searchEngineLangages105_Shown = { "no" };
    mProperties.put("Google.no", new SearchEngineProperties(searchEngineLangages105_Shown, searchEngineLangages105, "gen", true, true));
    
    String[] ads_searchEngineLangages83h = { "da" };
    String[] ads_searchEngineLangages83h_Shown = { "dk" };
    mProperties.put("Google.AdWords.dk", new SearchEngineProperties(ads_searchEngineLangages83h_Shown, ads_searchEngineLangages83h, "ppp", true, true));
    
    String[] ads_searchEngineLangages48 = { "ch" };
    mProperties.put("Google.AdWords.ch", new SearchEngineProperties(ads_searchEngineLangages48, searchEngineLangagesDE, "ppp", true, true));
    
    String[] ads_searchEngineLangages103 = { "ch" };
    mProperties.put("Google.AdWords.ch.it", new SearchEngineProperties(ads_searchEngineLangages103, searchEngineLangagesIT, "ppp", true, true));
    
    String[] ads_searchEngineLangages104 = { "ch" };
    mProperties.put("Google.AdWords.ch.fr", new SearchEngineProperties(ads_searchEngineLangages104, searchEngineLangagesFR, "ppp", true, true));
    
    String[] searchEngineLangages106 = { "za" };
    mProperties.put("Google.co.za", new SearchEngineProperties(searchEngineLangages106, searchEngineLangages, "gen", true, false));
    
    String[] searchEngineLangages107 = { "bo" };
    mProperties.put("Google.com.bo", new SearchEngineProperties(searchEngineLangages107, searchEngineLangagesES_new, "gen", true, true));
    
    String[] searchEngineLangages108 = { "ca" };
    mProperties.put("Google.ca.fr", new SearchEngineProperties(searchEngineLangages108, searchEngineLangagesFR, "gen", true, true));
    
    mProperties.put("Google.french", new SearchEngineProperties(searchEngineLangagesFR_new, searchEngineLangagesFR, "gen", false, true));
    mProperties.put("Google.spanish", new SearchEngineProperties(searchEngineLangagesES, searchEngineLangagesES_new, "gen", false, true));
    mProperties.put("Google.italian", new SearchEngineProperties(searchEngineLangagesIT_new, searchEngineLangagesIT, "gen", false, true));
    mProperties.put("Google.german", new SearchEngineProperties(searchEngineLangagesDE_new, searchEngineLangagesDE, "gen", false, true));
    
    String[] searchEngineLangages109T = { "be" };
    mProperties.put("Google.be.fr", new SearchEngineProperties(searchEngineLangages109T, searchEngineLangagesFR, "gen", true, true));
    
    String[] ads_searchEngineLangages43 = { "nl" };
    String[] ads_searchEngineLangages43_Shown = { "nl" };
    mProperties.put("Google.AdWords.nl", new SearchEngineProperties(ads_searchEngineLangages43_Shown, ads_searchEngineLangages43, "ppp", true, true));
    
    String[] ads_searchEngineLangages43_be = { "nl" };
    String[] ads_searchEngineLangages43_be_Shown = { "be" };
    mProperties.put("Google.AdWords.be", new SearchEngineProperties(ads_searchEngineLangages43_be_Shown, ads_searchEngineLangages43_be, "ppp", true, true));
    
    String[] ads_searchEngineLangages43_be_fr = { "be" };
    mProperties.put("Google.AdWords.be.fr", new SearchEngineProperties(ads_searchEngineLangages43_be_fr, searchEngineLangagesFR, "ppp", true, true));
    
    String[] ads_searchEngineLangages92 = { "pt" };
    String[] ads_searchEngineLangages92_Shown = { "pt" };
    mProperties.put("Google.AdWords.pt", new SearchEngineProperties(ads_searchEngineLangages92_Shown, ads_searchEngineLangages92, "ppp", true, true));
    mProperties.put("Google.portuguese", new SearchEngineProperties(ads_searchEngineLangages92_Shown, ads_searchEngineLangages92, "gen", false, true));
    
    String[] ads_searchEngineLangages94 = { "sv" };
    String[] ads_searchEngineLangages94_Shown = { "se" };
    mProperties.put("Google.AdWords.se", new SearchEngineProperties(ads_searchEngineLangages94_Shown, ads_searchEngineLangages94, "ppp", true, true));
    mProperties.put("Google.swedish", new SearchEngineProperties(ads_searchEngineLangages94_Shown, ads_searchEngineLangages94, "gen", false, true));
    
    String[] searchEngineLangages110T = { "ar" };
    mProperties.put("Google.Arabic", new SearchEngineProperties(searchEngineLangagesNew, searchEngineLangages110T, "gen", false, true));
    
    String[] ads_searchEngineLangages66 = { "mx" };
    mProperties.put("Google.AdWords.com.mx", new SearchEngineProperties(ads_searchEngineLangages66, searchEngineLangagesES_new, "ppp", true, true));
    
    String[] ads_searchEngineLangages27 = { "ae" };
    mProperties.put("Google.AdWords.ae", new SearchEngineProperties(ads_searchEngineLangages27, searchEngineLangages, "ppp", false, false));
    
    String[] ads_searchEngineLangages51 = { "in" };
    mProperties.put("Google.AdWords.co.in", new SearchEngineProperties(ads_searchEngineLangages51, searchEngineLangages, "ppp", false, false));
    
    String[] ads_searchEngineLangages110T = { "ar" };
    String[] ads_searchEngineLangages110T_Shown = { "sa" };
    mProperties.put("Google.com.sa", new SearchEngineProperties(ads_searchEngineLangages110T_Shown, ads_searchEngineLangages110T, "gen", true, true));
    
    String[] ads_searchEngineLangages110T1 = { "ar" };
    String[] ads_searchEngineLangages110T1_Shown = { "sa" };
    mProperties.put("Google.AdWords.com.sa", new SearchEngineProperties(ads_searchEngineLangages110T1_Shown, ads_searchEngineLangages110T1, "ppp", false, false));
    
    String[] ads_searchEngineLangages110T2 = { "ar" };
    String[] ads_searchEngineLangages110T2_Shown = { "jo" };
    mProperties.put("Google.jo", new SearchEngineProperties(ads_searchEngineLangages110T2_Shown, ads_searchEngineLangages110T2, "gen", true, true));
    
    String[] ads_searchEngineLangages110T3 = { "ar" };
    String[] ads_searchEngineLangages110T3_Shown = { "jo" };
    mProperties.put("Google.AdWords.jo", new SearchEngineProperties(ads_searchEngineLangages110T3_Shown, ads_searchEngineLangages110T3, "ppp", false, false));
    
    String[] ads_searchEngineLangages110T4 = { "ar" };
    String[] ads_searchEngineLangages110T4_Shown = { "om" };
    mProperties.put("Google.com.om", new SearchEngineProperties(ads_searchEngineLangages110T4_Shown, ads_searchEngineLangages110T4, "gen", true, true));
    
    String[] ads_searchEngineLangages110T5 = { "ar" };
    String[] ads_searchEngineLangages110T5_Shown = { "om" };
    mProperties.put("Google.AdWords.com.om", new SearchEngineProperties(ads_searchEngineLangages110T5_Shown, ads_searchEngineLangages110T5, "ppp", false, false));
    
    String[] ads_searchEngineLangages110T6 = { "at" };
    mProperties.put("Google.AdWords.at", new SearchEngineProperties(ads_searchEngineLangages110T6, searchEngineLangagesDE, "ppp", false, false));
    
    String[] searchEngineLangages110r = { "bg" };
    String[] searchEngineLangages110r_Shown = { "bg" };
    mProperties.put("Google.bg", new SearchEngineProperties(searchEngineLangages110r_Shown, searchEngineLangages110r, "gen", true, true));
    
    String[] searchEngineLangages110k = { "hr" };
    String[] searchEngineLangages110k_Shown = { "hr" };
    mProperties.put("Google.hr", new SearchEngineProperties(searchEngineLangages110k_Shown, searchEngineLangages110k, "gen", true, true));
    
    String[] searchEngineLangages110m = { "no" };
    String[] searchEngineLangages110m_Shown = { "no" };
    mProperties.put("Google.AdWords.no", new SearchEngineProperties(searchEngineLangages110m_Shown, searchEngineLangages110m, "ppp", false, false));
    
    // Arrays for the trailing-space Taiwan id registered further down.
    String[] searchEngineLangages111t = { "zh-CN" };
    String[] searchEngineLangages111t_Shown = { "tw" };
    
    mProperties.put("Google.AdWords.co.za", new SearchEngineProperties(searchEngineLangages106, searchEngineLangages, "ppp", false, false));
    mProperties.put("Google.AdWords.pl", new SearchEngineProperties(searchEngineLangages90_Shown, searchEngineLangages90, "ppp", false, false));
    mProperties.put("Google.AdWords.ca", new SearchEngineProperties(searchEngineLangages108, searchEngineLangages, "ppp", false, false));
    mProperties.put("Google.AdWords.ca.fr", new SearchEngineProperties(searchEngineLangages108, searchEngineLangagesFR, "ppp", false, false));
    
    mProperties.put("Google.News", new SearchEngineProperties(searchEngineLangagesNew, searchEngineLangages, "gen", false, false));
    mProperties.put("Google.blog", new SearchEngineProperties(searchEngineLangagesNew, searchEngineLangages, "blog", false, false));
    mProperties.put("Google.News.uk", new SearchEngineProperties(searchEngineLangagesUK, searchEngineLangages, "gen", false, false));
    mProperties.put("Google.com.tw ", new SearchEngineProperties(searchEngineLangages111t_Shown, searchEngineLangages111t, "gen", false, false));
    
    // Must run after mDefaultLanguages exists, because it writes the data-center ids into that
    // table as well as into mImagePaths and mProperties.
    InitializeGoogleDataCenters();
    
    String[] searchEngineLangages115T = { "sk" };
    String[] searchEngineLangages115T_Shown = { "sk" };
    mProperties.put("Google.sk", new SearchEngineProperties(searchEngineLangages115T_Shown, searchEngineLangages115T, "gen", true, true));
    
    String[] searchEngineLangages117T = { "cs" };
    String[] searchEngineLangages117T_Shown = { "cz" };
    mProperties.put("Google.cz", new SearchEngineProperties(searchEngineLangages117T_Shown, searchEngineLangages117T, "gen", false, true));
    
    String[] searchEngineLangages118T = { "sl" };
    String[] searchEngineLangages118T_Shown = { "si" };
    mProperties.put("Google.si", new SearchEngineProperties(searchEngineLangages118T_Shown, searchEngineLangages118T, "gen", true, false));
    
    String[] searchEngineLangages119T = { "et" };
    String[] searchEngineLangages119T_Shown = { "ee" };
    mProperties.put("Google.ee", new SearchEngineProperties(searchEngineLangages119T_Shown, searchEngineLangages119T, "gen", false, true));
    
    // AddSubSearchEngine is inherited. Every call passes the id, its image path, two codes, two
    // flags and a category, always in that order.
    AddSubSearchEngine("Google.bd", "com/evdevel/awebrank/searchengine/bd.gif", "ben", "bd", true, false, "gen");
    AddSubSearchEngine("Google.base", "com/evdevel/awebrank/searchengine/google.gif", "en", "us", false, false, "gen");
    AddSubSearchEngine("Google.AdWords.co.nz", "com/evdevel/awebrank/searchengine/nz.gif", "en", "nz", true, false, "ppp");
    AddSubSearchEngine("Google.ma.fr", "com/evdevel/awebrank/searchengine/ma.gif", "fr", "ma", true, true, "gen");
    AddSubSearchEngine("Google.ma.ma", "com/evdevel/awebrank/searchengine/ma.gif", "ar", "ma", true, true, "gen");
    AddSubSearchEngine("Google.ch.en", "com/evdevel/awebrank/searchengine/ch.gif", "en", "ch", true, false, "gen");
    AddSubSearchEngine("Google.co.id", "com/evdevel/awebrank/searchengine/id.gif", "id", "id", true, false, "gen");
    AddSubSearchEngine("Google.blog.de", "com/evdevel/awebrank/searchengine/de.gif", "de", "de", false, true, "gen");
    // For this id, GetQueryURL adds filter=0 to the common search form.
    AddSubSearchEngine("Google.unfiltered", "com/evdevel/awebrank/searchengine/google.gif", "en", "us", false, false, "gen");
    
    AddSubSearchEngine("Google.Mobile.Jp", "com/evdevel/awebrank/searchengine/jp.gif", "ja", "jp", false, false, "mobile");
    AddSubSearchEngine("Google.Mobile.Jp.Web", "com/evdevel/awebrank/searchengine/jp.gif", "ja", "jp", false, false, "mobile");
    
    AddSubSearchEngine("Google.iran", "com/evdevel/awebrank/searchengine/ir.gif", "fa", "ir", false, true, "gen");
    AddSubSearchEngine("Google.video", "com/evdevel/awebrank/searchengine/google.gif", "en", "us", false, false, "gen");
    AddSubSearchEngine("Google.cat", "com/evdevel/awebrank/searchengine/google.gif", "ca", "ct", false, true, "gen");
    AddSubSearchEngine("Google.image", "com/evdevel/awebrank/searchengine/google.gif", "en", "us", false, false, "gen");
    AddSubSearchEngine("Google.News.De", "com/evdevel/awebrank/searchengine/de.gif", "de", "de", false, false, "gen");
    AddSubSearchEngine("Google.qa", "com/evdevel/awebrank/searchengine/qatar.gif", "ar", "qa", true, true, "gen");
    AddSubSearchEngine("Google.AdWords.qa", "com/evdevel/awebrank/searchengine/qatar.gif", "ar", "qa", true, true, "ppp");
    AddSubSearchEngine("Google.AdWords.ru", "com/evdevel/awebrank/searchengine/ru.gif", "ru", "ru", false, true, "ppp");
    AddSubSearchEngine("Google.com.sv", "com/evdevel/awebrank/searchengine/sv.gif", "es", "sv", false, true, "gen");
    AddSubSearchEngine("Google.News.au", "com/evdevel/awebrank/searchengine/au.gif", "en", "au", false, false, "gen");
    AddSubSearchEngine("Google.AdWords.cl", "com/evdevel/awebrank/searchengine/cl.gif", "es", "cl", true, true, "ppp");
    AddSubSearchEngine("Google.bh", "com/evdevel/awebrank/searchengine/bh.gif", "ar", "bh", false, true, "gen");
    AddSubSearchEngine("Google.eg", "com/evdevel/awebrank/searchengine/eg.gif", "ar", "eg", true, true, "gen");
    AddSubSearchEngine("Google.sn", "com/evdevel/awebrank/searchengine/sn.gif", "fr", "sn", true, true, "gen");
    AddSubSearchEngine("Google.lk", "com/evdevel/awebrank/searchengine/lk.gif", "en", "lk", true, false, "gen");
    AddSubSearchEngine("Google.singhalese", "com/evdevel/awebrank/searchengine/lk.gif", "si", "lk", true, false, "gen");
    AddSubSearchEngine("Google.tamil", "com/evdevel/awebrank/searchengine/lk.gif", "ta", "lk", true, false, "gen");
    AddSubSearchEngine("Google.al", "com/evdevel/awebrank/searchengine/al.gif", "sq", "al", false, false, "gen");
    AddSubSearchEngine("Google.gf", "com/evdevel/awebrank/searchengine/gf.gif", "en", "gf", false, false, "gen");
    AddSubSearchEngine("Google.ci", "com/evdevel/awebrank/searchengine/ci.gif", "fr", "ci", false, true, "gen");
    AddSubSearchEngine("Google.ng", "com/evdevel/awebrank/searchengine/ng.gif", "en", "ng", true, false, "gen");
    AddSubSearchEngine("Google.ly", "com/evdevel/awebrank/searchengine/ly.gif", "ar", "ly", false, true, "gen");
    AddSubSearchEngine("Google.ke", "com/evdevel/awebrank/searchengine/ke.gif", "en", "ke", false, false, "gen");
    AddSubSearchEngine("Google.ke.kiswahili", "com/evdevel/awebrank/searchengine/ke.gif", "sw", "ke", false, false, "gen");
    AddSubSearchEngine("Google.is", "com/evdevel/awebrank/searchengine/is.gif", "is", "is", false, true, "gen");
    AddSubSearchEngine("Google.is.en", "com/evdevel/awebrank/searchengine/is.gif", "en", "is", false, false, "gen");
    AddSubSearchEngine("Google.et", "com/evdevel/awebrank/searchengine/et.gif", "am", "et", false, false, "gen");
    AddSubSearchEngine("Google.et.en", "com/evdevel/awebrank/searchengine/et.gif", "en", "et", false, false, "gen");
    AddSubSearchEngine("Google.ba", "com/evdevel/awebrank/searchengine/ba.gif", "bs", "ba", true, false, "gen");
    AddSubSearchEngine("Google.ba.sr", "com/evdevel/awebrank/searchengine/ba.gif", "sr", "ba", true, true, "gen");
    AddSubSearchEngine("Google.ba.hr", "com/evdevel/awebrank/searchengine/ba.gif", "hr", "ba", true, true, "gen");
    AddSubSearchEngine("Google.gp", "com/evdevel/awebrank/searchengine/gp.gif", "fr", "gp", false, true, "gen");
    
    AddSubSearchEngine("Google.News.In", "com/evdevel/awebrank/searchengine/in.gif", "en", "in", false, false, "gen");
    AddSubSearchEngine("Google.images.de", "com/evdevel/awebrank/searchengine/de.gif", "de", "de", false, false, "gen");
    
    AddSubSearchEngine("Google.lu.fr", "com/evdevel/awebrank/searchengine/lu.gif", "fr", "lu", true, true, "gen");
    AddSubSearchEngine("Google.images.es", "com/evdevel/awebrank/searchengine/es.gif", "es", "es", false, false, "gen");
    AddSubSearchEngine("Google.images.jp", "com/evdevel/awebrank/searchengine/jp.gif", "ja", "jp", false, false, "gen");
    AddSubSearchEngine("Google.AdWords.fi", "com/evdevel/awebrank/searchengine/fi.gif", "fi", "fi", true, true, "ppp");
    AddSubSearchEngine("Google.AdWords.spanish", "com/evdevel/awebrank/searchengine/us.gif", "es", "us", false, true, "ppp");
    AddSubSearchEngine("Google.rs", "com/evdevel/awebrank/searchengine/rs.gif", "sr", "rs", true, true, "gen");
    AddSubSearchEngine("Google.mu.fr", "com/evdevel/awebrank/searchengine/mu.gif", "fr", "mu", false, true, "gen");
    
    mPrefixHash = new Hashtable();
    mPrefixHash.put("Google", "www.google.com");
    mPrefixHash.put("Google.unfiltered", "www.google.com");
    
    mPrefixHash.put("Google.by", "www.google.com");
    mPrefixHash.put("Google.Directory", "www.google.com");
    mPrefixHash.put("Google.News", "news.google.com");
    mPrefixHash.put("Google.blog", "blogsearch.google.com");
    mPrefixHash.put("Google.blog.de", "blogsearch.google.de");
    mPrefixHash.put("Google.News.uk", "news.google.co.uk");
    mPrefixHash.put("Google.ch.fr", "www.google.ch");
    mPrefixHash.put("Google.ch.it", "www.google.ch");
    mPrefixHash.put("Google.ch.en", "www.google.ch");
    mPrefixHash.put("Google.co.id", "www.google.co.id");
    mPrefixHash.put("Google.ca.fr", "www.google.ca");
    mPrefixHash.put("Google.french", "www.google.com");
    mPrefixHash.put("Google.swedish", "www.google.com");
    mPrefixHash.put("Google.spanish", "www.google.com");
    mPrefixHash.put("Google.italian", "www.google.com");
    mPrefixHash.put("Google.german", "www.google.com");
    mPrefixHash.put("Google.portuguese", "www.google.com");
    mPrefixHash.put("Google.be.fr", "www.google.be");
    mPrefixHash.put("Google.cn", "www.google.cn");
    mPrefixHash.put("Google.Arabic", "www.google.com");
    mPrefixHash.put("Google.Accessible", "www.google.com");
    mPrefixHash.put("Google.Scholar", "scholar.google.com");
    mPrefixHash.put("Google.Mobile", "www.google.com");
    mPrefixHash.put("Google.Mobile.Web", "www.google.com");
    mPrefixHash.put("Google.Mobile.Fr", "www.google.fr");
    mPrefixHash.put("Google.Mobile.Fr.Web", "www.google.fr");
    mPrefixHash.put("Google.Mobile.Uk", "www.google.co.uk");
    mPrefixHash.put("Google.Mobile.Uk.Web", "www.google.co.uk");
    mPrefixHash.put("Google.Mobile.Es", "www.google.es");
    mPrefixHash.put("Google.Mobile.Es.Web", "www.google.es");
    mPrefixHash.put("Google.Mobile.De", "www.google.de");
    mPrefixHash.put("Google.Mobile.De.Web", "www.google.de");
    mPrefixHash.put("Google.Mobile.It", "www.google.it");
    mPrefixHash.put("Google.Mobile.It.Web", "www.google.it");
    mPrefixHash.put("Google.Mobile.Jp", "www.google.co.jp");
    mPrefixHash.put("Google.Mobile.Jp.Web", "www.google.co.jp");
    mPrefixHash.put("Google.com.tw ", "www.google.com.tw");
    
    mPrefixHash.put("Google.bd", "www.google.com.bd");
    
    // This value contains a path, so GetQueryURL's "/s2/ajax" request path is appended after
    // "/base".
    mPrefixHash.put("Google.base", "base.google.com/base");
    mPrefixHash.put("Google.ma.fr", "www.google.co.ma");
    mPrefixHash.put("Google.ma.ma", "www.google.co.ma");
    // Ids that are not real domain names, such as Google.iran or the language ids, need an entry
    // here; otherwise the fallback would turn the id itself into a host name.
    mPrefixHash.put("Google.iran", "www.google.com");

    mPrefixHash.put("Google.video", "video.google.com");
    mPrefixHash.put("Google.cat", "www.google.cat");
    mPrefixHash.put("Google.image", "images.google.com");
    mPrefixHash.put("Google.News.De", "news.google.de");
    mPrefixHash.put("Google.qa", "www.google.com.qa");
    mPrefixHash.put("Google.com.sv", "www.google.com.sv");
    mPrefixHash.put("Google.News.au", "news.google.com.au");
    mPrefixHash.put("Google.bh", "www.google.com.bh");
    mPrefixHash.put("Google.eg", "www.google.com.eg");
    mPrefixHash.put("Google.sn", "www.google.sn");
    mPrefixHash.put("Google.lk", "www.google.lk");
    mPrefixHash.put("Google.singhalese", "www.google.lk");
    mPrefixHash.put("Google.tamil", "www.google.lk");
    mPrefixHash.put("Google.al", "www.google.com");
    mPrefixHash.put("Google.gf", "www.google.gf");
    mPrefixHash.put("Google.ci", "www.google.ci");
    mPrefixHash.put("Google.ng", "www.google.com.ng");
    mPrefixHash.put("Google.ly", "www.google.com.ly");
    mPrefixHash.put("Google.ke", "www.google.co.ke");
    mPrefixHash.put("Google.ke.kiswahili", "www.google.co.ke");
    mPrefixHash.put("Google.is", "www.google.is");
    mPrefixHash.put("Google.is.en", "www.google.is");
    mPrefixHash.put("Google.et", "www.google.com.et");
    mPrefixHash.put("Google.et.en", "www.google.com.et");
    mPrefixHash.put("Google.ba", "www.google.ba");
    mPrefixHash.put("Google.ba.sr", "www.google.ba");
    mPrefixHash.put("Google.ba.hr", "www.google.ba");
    mPrefixHash.put("Google.gp", "www.google.gp");
    
    mPrefixHash.put("Google.News.In", "www.google.co.in");
    mPrefixHash.put("Google.images.de", "images.google.de");
    mPrefixHash.put("Google.lu.fr", "www.google.lu");
    mPrefixHash.put("Google.images.es", "images.google.es");
    mPrefixHash.put("Google.images.jp", "images.google.co.jp");
    mPrefixHash.put("Google.AdWords.fi", "www.google.fi");
    mPrefixHash.put("Google.AdWords.spanish", "www.google.com");
    mPrefixHash.put("Google.rs", "www.google.rs");
    mPrefixHash.put("Google.mu.fr", "www.google.mu");
  }



 
	
	/**
	 * Registers each data-center entry as an engine id with the default image, "en" as default
	 * language and "gen" properties. The code arrays are created anew for every entry.
	 */
	private void InitializeGoogleDataCenters()
	{
		int i;
		
		
		for (i = 0; i < kGoogleDataCenters.length; i++) {
			this.mImagePaths.put(kGoogleDataCenters[i], "com/evdevel/awebrank/searchengine/google.gif");
			mDefaultLanguages.put(kGoogleDataCenters[i], "en");
			String languages[] ={"en"};

			String countries[] ={"us"};

			mProperties.put(kGoogleDataCenters[i],new SearchEngineProperties(countries,languages,"gen",false,false));
			
		}
	}


	public String GetDisplayName(String engineName) {
		// Passes the result of GetDisplayName1, together with the id's first language code and
		// first country code, to the inherited AddLanguageCountryToDisplayName. The id must have
		// properties, because GetCountry returns null for an unknown id and the result is indexed
		// here.
		return AddLanguageCountryToDisplayName(GetDisplayName1(engineName),engineName,GetLanguage(engineName)[0],GetCountry(engineName)[0]);
	}


	public String GetDisplayName1(String engineName) {
		// Tests run top to bottom and the first match wins, so exact or longer names must stay
		// ahead of broader prefixes, such as "Google.AdWords.ch" ahead of the general AdWords
		// test. Anything not caught reaches the default naming at the end.
		if(engineName.equals("Google.blog")){
			return "Google Blog";
		}else if(engineName.startsWith("Google.blog.de")){
			// Uses the inherited two-argument GetDisplayName with the id's country code.
			return GetDisplayName("Google Blog",GetCountry(engineName)[0]);
		}else if(engineName.equals("Google.Accessible")){
			return "Google Accessible";
		}else if(engineName.equals("Google.Scholar")){
			return "Google Scholar";
		}else if(engineName.equals("Google.Mobile")){
			return "Google Mobile";
		}else if(engineName.equals("Google.Mobile.Web")){
			return "Google Mobile (Web)";
		}else if(engineName.equals("Google.Mobile.Fr")){
			return "Google Mobile France";
		}else if(engineName.equals("Google.Mobile.Fr.Web")){
			return "Google Mobile France (Web)";
		}else if(engineName.equals("Google.Mobile.Uk")){
			return "Google Mobile UK";
		}else if(engineName.equals("Google.Mobile.Uk.Web")){
			return "Google Mobile UK (Web)";
		}else if(engineName.equals("Google.Mobile.Es")){
			return "Google Mobile Spain";
		}else if(engineName.equals("Google.Mobile.Es.Web")){
			return "Google Mobile Spain (Web)";
		}else if(engineName.equals("Google.Mobile.De")){
			return "Google Mobile Germany";
		}else if(engineName.equals("Google.Mobile.De.Web")){
			return "Google Mobile Germany (Web)";
		}else if(engineName.equals("Google.Mobile.It")){
			return "Google Mobile Italy";
		}else if(engineName.equals("Google.Mobile.It.Web")){
			return "Google Mobile Italy (Web)";
		}else if(engineName.equals("Google.Mobile.Jp")){
			return "Google Mobile Japan";
		}else if(engineName.equals("Google.Mobile.Jp.Web")){
			return "Google Mobile Japan (Web)";
		}else if(engineName.equals("Google.base")){
			return "Google Base";
		}else if(engineName.equals("Google.unfiltered")){
			return "Google Unfiltered";
		}else if(engineName.equals("Google.video")){
			return "Google Video";
		}else if(engineName.equals("Google.image")){
            return "Google Images";
        }else if(engineName.equals("Google.images.de")){
        	return "Google Images Germany";
        }else if(engineName.equals("Google.images.es")){
        	return "Google Images Spain";
        }else if(engineName.equals("Google.images.jp")){
        	return "Google Images Japan";
        }else if(engineName.startsWith("Google.local")){
			// Local ids are named after their LocalObject, so AddSearchEngineLocale must already
			// have stored this id.
			LocalObject localEngine = (LocalObject)mLocales.get(engineName);
			return "Google Local "+localEngine.GetName();
		}else if(engineName.startsWith("Google.AdWords.local")){
			LocalObject localEngine = (LocalObject)mLocales.get(engineName);
			return "Google Adwords Local "+localEngine.GetName();
		}else if(engineName.startsWith("Google.News")){
			if(engineName.equals("Google.News")){
				return "Google News";
			}		
			// Edition ids such as Google.News.uk look up "country." plus their first country code
			// in the shared resource bundle; plain Google.News has already returned just above.
			ResourceBundle rs = GetResourceBundle();
			return "Google News "+rs.getString("country."+GetCountry(engineName)[0]);
		}else if(engineName.startsWith("Google.bd")){
			ResourceBundle rs = GetResourceBundle();
			return "Google "+rs.getString("country."+GetCountry(engineName)[0]);
		}else if(engineName.startsWith("Google.Arabic")){
			ResourceBundle rs = GetResourceBundle();
			return "Google "+rs.getString("language.ar");
        }else  if(engineName.startsWith("Google.french") ||
        		engineName.startsWith("Google.swedish") ||
        		engineName.startsWith("Google.spanish") ||
        		engineName.startsWith("Google.portuguese") || 
        		engineName.startsWith("Google.italian") || 
        		engineName.startsWith("Google.german") || 
        		engineName.startsWith("Google.singhalese") ||
        		engineName.startsWith("Google.tamil")){
    		// Language ids are named after their first language code, looked up in the bundle as
    		// "language." plus the code.
    		ResourceBundle rs = GetResourceBundle();
    		return "Google "+rs.getString("language."+GetLanguage(engineName)[0]);
    	}else if(engineName.startsWith("Google.ke.kiswahili")){
    		ResourceBundle rs = GetResourceBundle();
    		return "Google Kenya ("+rs.getString("language."+GetLanguage(engineName)[0])+")";
    	}else if(engineName.startsWith("Google.is.en")){
    		ResourceBundle rs = GetResourceBundle();
    		return "Google Iceland ("+rs.getString("language."+GetLanguage(engineName)[0])+")";
    	}else if(engineName.startsWith("Google.et.en")){
    		ResourceBundle rs = GetResourceBundle();
    		return "Google Ethyopia ("+rs.getString("language."+GetLanguage(engineName)[0])+")";
    	}else if(engineName.startsWith("Google.ba.sr")){
    		ResourceBundle rs = GetResourceBundle();
    		return "Google Bosnia Herzegowina ("+rs.getString("language."+GetLanguage(engineName)[0])+")";
    	}else if(engineName.startsWith("Google.ba.hr")){   		
    		ResourceBundle rs = GetResourceBundle();
    		return "Google Bosnia Herzegowina ("+rs.getString("language."+GetLanguage(engineName)[0])+")";
    	}else if(engineName.startsWith("Google.lu.fr")){    		
    		ResourceBundle rs = GetResourceBundle();
    		return "Google Luxemburg ("+rs.getString("language."+GetLanguage(engineName)[0])+")";
    	}else if(engineName.equals("Google.Directory")){
    		return "Google Directory";
    	}else if(engineName.indexOf("Google") ==-1){
    		// Ids without "Google", such as the kGoogleDataCenters entries, are shown with the id
    		// itself in brackets.
    		return "Google Data Center ("+engineName+")";
    	}else if(engineName.startsWith("Google.AdWords.ch")){
    		// The ch AdWords ids come in several language variants, so the language name follows
    		// the country-based name.
    		ResourceBundle rs = GetResourceBundle();
    		return GetDisplayName("Google AdWords",GetCountry(engineName)[0])+" "+rs.getString("language."+GetLanguage(engineName)[0]);
    	}else if(engineName.startsWith("Google.AdWords.ca")){
    		ResourceBundle rs = GetResourceBundle();
    		return GetDisplayName("Google AdWords",GetCountry(engineName)[0])+" "+rs.getString("language."+GetLanguage(engineName)[0]);
    	} else if(engineName.equals("Google.com.tw ")){
    		// The trailing-space Taiwan id gets its language name appended, which tells it apart
    		// from the plain Taiwan id in lists.
    		ResourceBundle rs = GetResourceBundle();
    		return GetDisplayName("Google",GetCountry(engineName)[0]) + " "+rs.getString("language."+GetLanguage(engineName)[0]);
    	}else if(engineName.startsWith("Google.AdWords.be") || engineName.startsWith("Google.AdWords.spanish")){
    		ResourceBundle rs = GetResourceBundle();
    		return GetDisplayName("Google AdWords",GetCountry(engineName)[0])+" "+rs.getString("language."+GetLanguage(engineName)[0]);
    	}else if(engineName.startsWith("Google.AdWords") && !engineName.equals("Google.AdWords.spanish")){
    		// The remaining AdWords ids are named by country alone.
    		return GetDisplayName("Google AdWords",GetCountry(engineName)[0]);
    	}else if(engineName.startsWith("Google.mu.fr")){
    		// The Mauritius French id adds its language name after the country-based name.
    		String prefix = GetDisplayName("Google",GetCountry(engineName)[0]);
    		ResourceBundle rs = SearchEngine.GetResourceBundle();
    		return prefix+" "+rs.getString("language."+GetLanguage(engineName)[0]);
    	}
    	
    	String s;
    	
    	// base name: the first word of the engine group name
    	if ("Google Engines".startsWith(" ")){
    		s = "Google Engines".substring(1);
    	}else{
    		// indexOf(" ") on "Google Engines" is 6, so s is always "Google"; the first branch
    		// never runs, since the literal has no leading space.
    		s = "Google Engines".substring(0, "Google Engines".indexOf(" "));
    	}
       	
    	String newEngineName = engineName;
        	
    	if (engineName.indexOf(".") != -1){
    		// Ids with a dot are named by the inherited two-argument GetDisplayName from "Google"
    		// and the country code; a name without a dot stays as it is.
    		newEngineName = GetDisplayName(s,GetCountry(engineName)[0]);
    	}
    		
    	String suffix = GetCountry(engineName)[0];
    	// The ch, ca, be and ma codes each have more than one language variant among the ids, so
    	// their names get the bundle name of the first language code appended.
    	if(suffix.compareTo("ch") == 0 || suffix.compareTo("ca") == 0
    			|| suffix.compareTo("be") == 0 || suffix.compareTo("ma") == 0) {
    		ResourceBundle rs = SearchEngine.GetResourceBundle();
    		newEngineName = newEngineName+" "+rs.getString("language."+GetLanguage(engineName)[0]);
    	}
    	return newEngineName;
	}


	public String GetCategory(String engineName) {
		// The id must be registered, because the lookup result is dereferenced without a null
		// check.
		return mProperties.get(engineName).getCategory();
		
	}


	public String[] GetLanguage(String engineName) {
		// Returns the stored language codes; every caller in this class reads only element 0.
		return mProperties.get(engineName).getLanguage();
	}


	public String[] GetCountry(String engineName) {
		// The only property getter here that tolerates an unknown id, returning null instead of an
		// array.
		SearchEngineProperties searchEngineProperties =
			this.mProperties.get(engineName);
		if (searchEngineProperties == null)
			return null;

		return searchEngineProperties.getCountry();
	}


	public boolean GetSearchInCountry(String engineName) {
		return mProperties.get(engineName).isSearchInCountry();
	}


	public boolean GetSearchInLanguage(String engineName) {
		return mProperties.get(engineName).isSearchInLanguage();
	}


	public ArrayList GetSubSearchEngineList() {
		// The list is built once and cached in mSubSearchEngineList. The first call turns each
		// stored locale into a local engine and then lists every key of mImagePaths, so locales
		// added after that first call are never listed.
		if (mSubSearchEngineList == null){
			
			if (mLocales != null){
				Set set = mLocales.keySet();
				for (Iterator iterator = set.iterator(); iterator.hasNext();) {
					String engineName = (String) iterator.next();
				
					// Local ids get the default image, language "en", a sub-engine registration
					// and the local host. GetPrefixForCountry also finds that host for the AdWords
					// local twin, after removing ".AdWords" from it.
					this.mImagePaths.put(engineName, "com/evdevel/awebrank/searchengine/google.gif");
					mDefaultLanguages.put(engineName, "en");
					AddSubSearchEngine(engineName, "com/evdevel/awebrank/searchengine/google.gif", "en", "us", false, false, "gen");
					mPrefixHash.put(engineName, "local.google.com");
				}
			}
				
			mSubSearchEngineList = new ArrayList();
			// The order follows Hashtable key enumeration, which is not insertion order.
			Enumeration enumeration = mImagePaths.keys();
			while (enumeration.hasMoreElements()) {
				mSubSearchEngineList.add(enumeration.nextElement());
				
			}
		}
		return mSubSearchEngineList;
	}


	public int[] GetPageOptions(String engineName) {
		// startsWith also catches the country image ids such as Google.images.de, which get the
		// same single choice of 21 as Google.image.
		if(engineName.startsWith("Google.image")){
			int pg[] = {21};
			return pg;
		}else if(engineName.startsWith("Google.local") ||  engineName.startsWith("Google.AdWords.local")){
			// Local ids offer only one page size.
			int pg[] = {10};
			return pg;
		}else{
			return mPageOptions;
		}
	}


	public URL GetQueryURLForPageN(Query query, int pageNr, String engineName) throws MalformedURLException, UnsupportedEncodingException {
		// Uses the option that the inherited GetSECountryLanguageOption picks for this id.
		return GetQueryURLForPageN(query, pageNr, engineName,SearchEngine.GetSECountryLanguageOption(this, engineName));
	}


	public URL GetQueryURLForPageN(Query query, int pageNr, String engineName, int option) throws MalformedURLException, UnsupportedEncodingException {
		// Always rebuilds page one fresh (index 0, isFree true), so mNextPageURL plays no part;
		// later pages are reached only by appending start.
		URL res1 = GetQueryURL(query,0, engineName, option, true);
		if(res1 == null){
			return null;
		}
			
		// Page numbers of 1 or less return the page-one address unchanged.
		if(pageNr<=1){
			return res1;
		}
		
		String st = res1.toString();
		// Page 3 appends "&start=20", skipping (3 - 1) * 10 results whatever num the page-one
		// address carries.
		st = st + "&start=" + (pageNr-1) * 10;
		
		return new URL(st);
	}


	public int GetPageAproximationForPosition(int position) {
		// Fixed page size of 10 passed to the inherited two-argument form.
		return GetPageAproximationForPosition( position,kDefaultResultsPerPage);
	}


	public URL GetQueryURL(Query query, int pageNo, String engineName) throws MalformedURLException, UnsupportedEncodingException {
		// The three-argument form passes isFree false and the option chosen by
		// GetSECountryLanguageOption.
		return GetQueryURL(query,pageNo, engineName,SearchEngine.GetSECountryLanguageOption(this, engineName),false);
	}

    
    /**
     * Returns the URL corresponding to the given query on the specified page index.
     * 
     * @param query The query object which contain the query string and the query type.
     * @param index The index of the results
     * @param id The id of the search engine which must build the url
     * @param sub_id sub_id for alternates urls
     * @param isFree passed on when computing the number of results per page
     * @return The URL corresponding to the given query on the specified page index.
     */
    public URL GetQueryURL(Query query, int index, String id, int sub_id, boolean isFree)
        throws MalformedURLException, UnsupportedEncodingException {
        // Builds the page-one address through a per-id branch chain, then adds a common tail of
        // hl, option and button parameters; any other index reuses mNextPageURL. As the branches
        // treat it, sub_id 0 means default, 1 restricts by language and 2 restricts by country.
        String url = null;
        // URLEncoder with UTF-8 turns spaces into "+" and other non-ASCII characters into
        // percent-escaped UTF-8 bytes, so "red car" becomes "red+car".
        String queryEncoded = URLEncoder.encode(query.GetName(), "UTF-8");
        // The host part, with scheme and in lower case, as GetPrefixForCountry derives it from the
        // id.
        String prefix = GetPrefixForCountry(id);
        // Base skips the index-0 split and picks its page with start=index*10 directly: index 2
        // gives start=20, and mNextPageURL is never used for it.
        if (id.equals("Google.base")) {
            url = prefix + "/s2/ajax?&start=" + (index * 10) + "&q=" + queryEncoded;
        } else if (index == 0) {
            if (id.equals("Google.Directory")) {
                // The directory search is restricted to its category through cat=gwd%2FTop, with
                // hl=en fixed in the address.
                url = prefix + "/search?hl=en&lr=&cat=gwd%2FTop&q=" + queryEncoded;
                // Set the number of returned search results:
                int resultsPerPage = GetSEResultsPerPage(this, id, sub_id, isFree);
                url += "&num=" + resultsPerPage;
            } else if (id.startsWith("Google.blog")) {
                // Every blog id, the German one included, uses the blogsearch path.
                url = prefix + "/blogsearch?q=" + queryEncoded;
                // Set the number of returned search results:
                int resultsPerPage = GetSEResultsPerPage(this, id, sub_id, isFree);
                // Only the German blog id gets extra parameters. Option 0 adds the German button
                // text, an empty lr and num; option 1 adds the button with lr=lang_de and UTF-8
                // input; any other option adds nothing here.
                if (id.compareTo("Google.blog.de") == 0) {
                    switch (sub_id) {
                        case 0:
                            url += "&btnG=Blogs+durchsuchen&lr=" + "&num=" + resultsPerPage;
                            break;
                        case 1:
                            if (id.equals("Google.blog.de")) {
                                url += "&btnG=Blogs+durchsuchen&lr=lang_de&ie=UTF-8";
                            }
                            break;
                    }
                }
                // Appended for every blog id, after the German parameters where those apply.
                url += "&num=" + resultsPerPage;
            } else if (id.equals("Google.Accessible")) {
                int resultsPerPage = GetSEResultsPerPage(this, id, sub_id, isFree);
                // Accessible search sends a fixed cx value ahead of the query and num.
                url = prefix + "/u/accessible?cx=accessible%21" + "&q=" + queryEncoded + "&num=" + resultsPerPage;
            } else if (id.equals("Google.Scholar")) {
                // Set the number of returned search results:
                int resultsPerPage = GetSEResultsPerPage(this, id, sub_id, isFree);
                url = prefix + "/scholar?q=" + queryEncoded + "&num=" + resultsPerPage;
            } else if (id.equals("Google.Mobile")) {
                // Mobile addresses carry no num. Each .Web id differs from its plain twin by
                // site=search instead of site=mobile; for Spain the button text differs too, and
                // the English Web id also fixes hl=en.
                url = prefix + "/xhtml/search?mrestrict=xhtml&q=" + queryEncoded + "&btnG=Search&site=mobile";
            } else if (id.equals("Google.Mobile.Web")) {
                url = prefix + "/xhtml/search?hl=en&mrestrict=xhtml&q=" + queryEncoded + "&btnG=Search&site=search";
            } else if (id.equals("Google.Mobile.Fr")) {
                url = prefix + "/xhtml/search?mrestrict=xhtml&q=" + queryEncoded + "&btnG=Rechercher&site=mobile";
            } else if (id.equals("Google.Mobile.Fr.Web")) {
                url = prefix + "/xhtml/search?mrestrict=xhtml&q=" + queryEncoded + "&btnG=Rechercher&site=search";
            } else if (id.equals("Google.Mobile.Uk")) {
                url = prefix + "/xhtml/search?mrestrict=xhtml&q=" + queryEncoded + "&btnG=Search&site=mobile";
            } else if (id.equals("Google.Mobile.Uk.Web")) {
                url = prefix + "/xhtml/search?mrestrict=xhtml&q=" + queryEncoded + "&btnG=Search&site=search";
            } else if (id.equals("Google.Mobile.Es")) {
                url = prefix + "/xhtml/search?mrestrict=xhtml&q=" + queryEncoded + "&btnG=Search&site=mobile";
            } else if (id.equals("Google.Mobile.Es.Web")) {
                url = prefix + "/xhtml/search?mrestrict=xhtml&q=" + queryEncoded + "&btnG=Buscar&site=search";
            } else if (id.equals("Google.Mobile.De")) {
                url = prefix + "/xhtml/search?mrestrict=xhtml&q=" + queryEncoded + "&btnG=Google-Suche&site=mobile";
            } else if (id.equals("Google.Mobile.De.Web")) {
                url = prefix + "/xhtml/search?mrestrict=xhtml&q=" + queryEncoded + "&btnG=Google-Suche&site=search";
            } else if (id.equals("Google.Mobile.It")) {
                url = prefix + "/xhtml/search?mrestrict=xhtml&q=" + queryEncoded + "&btnG=Ricerca&site=mobile";
            } else if (id.equals("Google.Mobile.It.Web")) {
                url = prefix + "/xhtml/search?mrestrict=xhtml&q=" + queryEncoded + "&btnG=Ricerca&site=search";
            } else if (id.equals("Google.Mobile.Jp")) {
                // The Japanese mobile ids ask for mrestrict=chtml instead of xhtml.
                url =
                    prefix + "/xhtml/search?mrestrict=chtml&q=" + queryEncoded
                        + "&btnG=%E6%A4%9C%E7%B4%A2&site=mobile";
            } else if (id.equals("Google.Mobile.Jp.Web")) {
                // The Japanese Web twin sends start=0 and sa=N and puts mrestrict last.
                url = prefix + "/xhtml/search?q=" + queryEncoded + "&start=0&site=mobile&sa=N&mrestrict=chtml";
            } else if (id.startsWith("Google.News")) {
                // All News ids use the news path with num; the Australian and Indian editions add
                // their ned value below.
                url = prefix + "/news?q=" + queryEncoded;
                // Set the number of returned search results:
                int resultsPerPage = GetSEResultsPerPage(this, id, sub_id, isFree);
                url += "&num=" + resultsPerPage;
                // for local Google News editions add the edition parameter
                if (id.equals("Google.News.au")) {
                    url += "&ned=au&btnG=Search+News";
                }
                if (id.equals("Google.News.In")) {
                    url += "&ned=in&btnG=Search+News";
                }
            } else if (id.equals("Google.co.id")) {
                // Indonesian search sends start=0 and sa=N and no num.
                url = prefix + "/search?q=" + queryEncoded + "&start=0&sa=N";
            } else if (id.equals("Google.video")) {
                // Set the number of returned search results:
                int resultsPerPage = GetSEResultsPerPage(this, id, sub_id, isFree);
                // Video results use the videosearch path with an empty sitesearch, followed by
                // num.
                url = prefix + "/videosearch?q=" + queryEncoded + "&sitesearch=";
                url += "&num=" + resultsPerPage;
            } else if (id.startsWith("Google.local") || id.startsWith("Google.AdWords.local")) {
                // Local ids query the maps path in text view. The near, sll and sspn location
                // parameters are added only when mLocales holds a LocalObject for the id.
                url = prefix + "/maps?f=q&hl=en&geocode=&q=" + queryEncoded + "&ie=UTF8&view=text";
                if (mLocales != null) {
                    LocalObject obj = (LocalObject) mLocales.get(id);
                    if (obj != null) {
                        String objName = URLEncoder.encode(obj.GetName(), "UTF-8");
                        // Latitude and longitude are joined with a comma for sll, and the two
                        // spans likewise for sspn; only the locale name is URL-encoded.
                        url +=
                            "&near=" + objName + "&sll=" + obj.GetLatitude() + "," + obj.GetLongitude() + "&sspn="
                                + obj.GetLatitudeSpan() + "," + obj.GetLongitudeSpan();
                    }
                }
            } else if (id.equals("Google.eg")) {
                url = prefix + "/search?q=" + queryEncoded;
                // Options 0, 1 and 2 each append their own button and meta; any other option
                // leaves just the query.
                switch (sub_id) {
                    case 0:
                        // default query
                        url += "&btnG=%D8%A8%D8%AD%D8%AB+Google%E2%80%8F&meta=";
                        break;
                    case 1:
                        // arabic language
                        url += "&btnG=%D8%A8%D8%AD%D8%AB%21&meta=lr%3Dlang_ar";
                        break;
                    case 2:
                        // country
                        url += "&btnG=%D8%A8%D8%AD%D8%AB%21&meta=cr%3DcountryEG";
                        break;
                }
            } else if (id.equals("Google.sn")) {
                url = prefix + "/search?q=" + queryEncoded + "&btnG=Rechercher+Google&meta=";
                // Option 0 keeps the empty meta already present; options 1 and 2 append a second
                // meta carrying the language or country restriction.
                switch (sub_id) {
                    case 0:
                        // default query
                        break;
                    case 1:
                        // french language
                        url += "&meta=lr%3Dlang_fr";
                        break;
                    case 2:
                        // country
                        url += "&meta=cr%3DcountrySN";
                        break;
                }
            } else if (id.equals("Google.al")) {
                // Albania gets a fixed button and no option handling in this branch.
                url = prefix + "/search?q=" + queryEncoded + "&btnG=K%C3%ABrkim+n%C3%AB+Google";
            } else if (!(id.equals("Google.com.tw ") || // TW
                id.equals("Google.co.id") || // ID
                id.equals("Google.iran") || // IR
                id.equals("Google.video") || // videos
                id.equals("Google.image") || // images
                id.equals("Google.qa") || // qa
                id.equals("Google.AdWords.qa") || // qa
                id.equals("Google.com.sv") || // SV
                id.equals("Google.bh") || // BH
                id.equals("Google.ly") || // LY
                id.equals("Google.ke") || // KE
                id.equals("Google.ke.kiswahili") || // KE
                id.equals("Google.is") || // IS
                id.equals("Google.is.en") || // IS
                id.equals("Google.et") || // ET
                id.equals("Google.et.en") || // ET
                id.equals("Google.ba") || // BA
                id.equals("Google.ba.sr") || // BA.sr
                id.equals("Google.ba.hr") || // BA.hr
                id.equals("Google.gp") || // GP
                id.equals("Google.images.de") || // images.de
                id.equals("Google.lu.fr") || // LU.fr
                id.equals("Google.images.es") || // images.es
                id.equals("Google.images.jp") || // images.jp
                id.equals("Google.cat") || // CAT
                id.equals("Google.rs") || // RS
                id.equals("Google.ma.ma") || // MA.AR
                id.equals("Google.ma.fr") || // MA.FR
                id.equals("Google.base") || // base
                id.startsWith("Google.com.ua") || // UA
                id.startsWith("Google.cn") // CN
            )) {

                // Reached by every id that is neither in the exclusion list just above nor caught
                // by an earlier branch. This common search form fixes input and output encoding to
                // UTF-8.
                url = prefix + "/search?q=" + queryEncoded + "&ie=" + "UTF-8" + "&oe=" + "UTF-8";

                // Set the number of returned search results:
                int resultsPerPage = GetSEResultsPerPage(this, id, sub_id, isFree);
                // The Bangladesh id adds hl=bn and its own button text before num.
                if (id.equals("Google.bd")) {
                    url +=
                        "&hl=bn&btnG=Google+%E0%A6%85%E0%A6%A8%E0%A7%81%E0%A6%B8%E0%A6%A8%E0%A7%8D%E0%A6%A7%E0%A6%BE%E0%A6%A8&meta=";
                }
                url += "&num=" + resultsPerPage;

                // Google.unfiltered is the only id that adds filter=0.
                if (id.equals("Google.unfiltered")) {
                    url += "&filter=0";
                }
            } else if (id.equals("Google.com.ua")) {
                // Matches exactly "Google.com.ua"; longer ids that merely start with it skip this
                // branch and end up in the final else.
                url = prefix + "/search?q=" + queryEncoded + "&btnG=%D0%9F%D0%BE%D0%B8%D1%81%D0%BA&meta=";
            } else if (id.equals("Google.ma.ma")) {
                url = prefix + "/search?q=" + queryEncoded + "&btnG=%D8%A8%D8%AD%D8%AB+Google%E2%80%8F&meta=";
            } else if (id.equals("Google.ma.fr")) {
                url = prefix + "/search?q=" + queryEncoded + "&btnG=Recherche+Google&meta=";
            } else if (id.equals("Google.iran")) {
                url = prefix + "/search?q=" + queryEncoded;
                // Option 0 sends an empty lr and option 1 restricts to lang_fa; any other option
                // adds no button.
                switch (sub_id) {
                    case 0:
                        // default query
                        url += "&btnG=%D8%AC%D8%B3%D8%AA%D8%AC%D9%88%D9%8A+Google&lr=";
                        break;
                    case 1:
                        // farsi language
                        url += "&btnG=%D8%A8%D9%8A%D8%A7%D8%A8&lr=lang_fa";
                        break;
                }
            } else if (id.equals("Google.image")) {
                // The general image id sends gbv=2; the Spanish and Japanese image ids below do
                // the same without a button.
                url = prefix + "/images?q=" + queryEncoded + "&btnG=Search+Images&gbv=2";
            } else if (id.startsWith("Google.qa") || id.startsWith("Google.AdWords.qa")) {
                url = prefix + "/search?&q=" + queryEncoded;
                // Covers both the organic and the AdWords Qatar ids. Options 0 to 2 add button and
                // meta as in the Egypt branch, but with the QA country code.
                switch (sub_id) {
                    case 0:
                        // default query
                        url += "&btnG=%D8%A8%D8%AD%D8%AB+Google%E2%80%8F&meta=";
                        break;
                    case 1:
                        // arabic language
                        url += "&btnG=%D8%A8%D8%AD%D8%AB%21&meta=lr%3Dlang_ar";
                        break;
                    case 2:
                        // country
                        url += "&btnG=%D8%A8%D8%AD%D8%AB%21&meta=cr%3DcountryQA";
                        break;
                }
            } else if (id.startsWith("Google.com.sv")) {
                url = prefix + "/search?q=" + queryEncoded + "&btnG=Buscar+con+Google";
                // Option 0 sends an empty lr and option 1 lr=lang_es; other options send no lr.
                switch (sub_id) {
                    case 0:
                        // default query
                        url += "&lr=";
                        break;
                    case 1:
                        // spanish language
                        url += "&lr=lang_es";
                        break;
                }
            } else if (id.equals("Google.bh")) {
                url = prefix + "/search?q=" + queryEncoded + "&btnG=%D8%A8%D8%AD%D8%AB%21";
                // Option 0 sends an empty lr and option 1 restricts to lang_ar.
                switch (sub_id) {
                    case 0:
                        // default query
                        url += "&lr=";
                        break;
                    case 1:
                        // arabic language
                        url += "&lr=lang_ar";
                        break;
                }
            } else if (id.equals("Google.gf")) {
                // No options in this branch; language and country settings come from the common
                // block after the chain.
                url = prefix + "/search?q=" + queryEncoded + "&btnG=Search";
            } else if (id.equals("Google.ci")) {
                url = prefix + "/search?q=" + queryEncoded;
                // Option 0 adds a button; option 1 adds a button together with lr=lang_fr; other
                // options add nothing.
                if (sub_id == 0) {
                    url += "&btnG=Recherche+Google";
                } else if (sub_id == 1) {
                    url += "btnG=Rechercher&lr=lang_fr";
                }
            } else if (id.equals("Google.ly")) {
                url = prefix + "/search?q=" + queryEncoded;
                // Option 0 sends the default button with an empty lr, and option 1 a button with
                // lr=lang_ar.
                if (sub_id == 0) {
                    // default query
                    url += "&btnG=%D8%A8%D8%AD%D8%AB+Google%E2%80%8F&lr=";
                } else if (sub_id == 1) {
                    // arabic language
                    url += "&btnG=%D8%A8%D8%AD%D8%AB%21&lr=lang_ar";
                }
            } else if (id.equals("Google.ke")) {
                url = prefix + "/search?q=" + queryEncoded + "&btnG=Google+Search";
            } else if (id.equals("Google.ke.kiswahili")) {
                url = prefix + "/search?q=" + queryEncoded + "&btnG=Tafuta+Google";
            } else if (id.equals("Google.is")) {
                url = prefix + "/search?q=" + queryEncoded;
                // Option 0 sends the default button and option 1 a button with lr=lang_is.
                if (sub_id == 0) {
                    // default query
                    url += "&btnG=Google+leit";
                } else if (sub_id == 1) {
                    // icelandic language
                    url += "&btnG=Leita&lr=lang_is";
                }
            } else if (id.equals("Google.is.en")) {
                url = prefix + "/search?q=" + queryEncoded + "&btnG=Google+Search";
            } else if (id.equals("Google.et")) {
                // The Ethiopian ids and several below send only the query; the common block after
                // the chain then adds hl and the option restriction.
                url = prefix + "/search?q=" + queryEncoded;
            } else if (id.equals("Google.et.en")) {
                url = prefix + "/search?q=" + queryEncoded;
            } else if (id.equals("Google.ba")) { // BA
                url = prefix + "/search?q=" + queryEncoded;
                // Only option 2 adds the country restriction in this branch.
                if (sub_id == 2) {
                    url += "&meta=cr%3DcountryBA";
                }
            } else if (id.equals("Google.ba.sr")) {
                url = prefix + "/search?q=" + queryEncoded;
            } else if (id.equals("Google.ba.hr")) {
                url = prefix + "/search?q=" + queryEncoded;
            } else if (id.equals("Google.gp")) {
                url = prefix + "/search?q=" + queryEncoded;
            } else if (id.equals("Google.images.de")) {
                // The German image id adds its own button text and gbv=2.
                url = prefix + "/images?q=" + queryEncoded + "&btnG=Bilder-Suche&gbv=2";
            } else if (id.equals("Google.lu.fr")) {
                url = prefix + "/search?q=" + queryEncoded;
            } else if (id.equals("Google.images.es")) {
                url = prefix + "/images?q=" + queryEncoded + "&gbv=2";
            } else if (id.equals("Google.images.jp")) {
                url = prefix + "/images?q=" + queryEncoded + "&gbv=2";
            } else if (id.equals("Google.cat")) {
                url = prefix + "/search?q=" + queryEncoded;
                // Option 1 restricts results to lang_ca.
                if (sub_id == 1) {
                    url += "&lr=lang_ca";
                }
            } else if (id.equals("Google.rs")) {
                // Option 2 adds a restriction to two country codes joined by an encoded bar, and
                // the common block later skips its own country step for this id.
                url =
                    prefix + "/search?q=" + queryEncoded
                        + "&btnG=Google+%D0%BF%D1%80%D0%B5%D1%82%D1%80%D0%B0%D0%B3%D0%B0"; // :Google
                                                                                         // pretraga
                if (sub_id == 2) {
                    url += "&meta=cr%3DcountryYU%7CcountryRS";
                }
            } else {
                // every other id except Google.cn gets the simplified chinese search right away
                if (id.compareTo("Google.cn") != 0) {
                    // Ids other than Google.cn that reach this branch, such as the trailing-space
                    // Taiwan id, get a simplified-Chinese search address and return at once,
                    // skipping the common block below.
                    if (!id.equals("Google.blog.de")) {
                        prefix = prefix + "/search?hl=zh-CN&q=" + queryEncoded + "&btnG=%E6%90%9C%E5%B0%8B&meta=";
                    }
                    return new URL(prefix);
                }
                // Google.cn takes hl from mDefaultLanguages and handles its options here; the
                // common block later skips every id starting with Google.cn.
                url = prefix + "/search?hl=" + ((String) mDefaultLanguages.get(id)) + "&q=" + queryEncoded;
                SearchEngineProperties prp = mProperties.get(id);
                // Option 1 adds the first language code as lr, and option 2 the CN country
                // restriction with aq=f.
                switch (sub_id) {
                    case 0:
                        // default
                        url += "&aq=-1&oq=&complete=1&btnG=Google+%E6%90%9C%E7%B4%A2&meta=";
                        break;
                    case 1:
                        // language
                        String lng = prp.getLanguage()[0];

                        if (lng != null) {
                            url += "&aq=-1&oq=&complete=1&btnG=Google+%E6%90%9C%E7%B4%A2&meta=lr%3Dlang_" + lng;
                        }
                        break;
                    case 2:
                        // country
                        url += "&meta=cr%3DcountryCN&aq=f";
                        break;
                }
            }
        } else {
            // Set by ExtractURLsFromPage from the previous page's next link. It passes through
            // unchanged, because the common block below runs only for index 0.
            url = mNextPageURL;
        }
        // The AdWords root id returns here and so skips the hl and option parameters added below;
        // every other AdWords id continues.
        if (id.compareTo("Google.AdWords") == 0) {
            return new URL(url);
        }

        // Common tail, run only for page one and only for ids that are neither mobile (".Mobile."
        // with both dots) nor Chinese. Plain "Google.Mobile" lacks the second dot, so it does get
        // hl=en and the option parameters, while "Google.Mobile.Fr" does not.
        if ((id.indexOf(".Mobile.") == -1) && (id.startsWith("Google.cn") == false) && (index == 0)) {
            if (id.equals("Google") || id.equals("Google.bd") || id.equals("Google.base") ||
                id.startsWith("Google.local") || id.startsWith("Google.AdWords.local")) {
                // default language
            } else {
                // Ids listed just above keep the engine's default language; all others add hl from
                // mDefaultLanguages, so Google.de gets "&hl=de".
                url += "&hl=" + ((String) mDefaultLanguages.get(id));
            }

            // Set language...
            SearchEngineProperties prp = mProperties.get(id);
            // Option 1 restricts to the first language code, so Google.fr gives
            // "&meta=lr%3Dlang_fr"; option 2 restricts by country; option 0 and any other value
            // add nothing. The German blog id is left out of option 1 because its own branch
            // already set lr.
            switch (sub_id) {
                case 0:
                    // default
                    break;
                case 1:
                    // language
                    String lng = prp.getLanguage()[0];

                    if (lng != null && !id.equals("Google.blog.de")) {
                        url += "&meta=lr%3Dlang_" + lng;
                    }
                    break;
                case 2:
                    // country
                    if (id.compareTo("Google") == 0) {
                        // The plain Google id uses gl= with the upper-cased country code instead
                        // of a meta restriction; a null code adds nothing.
                        String ct = prp.getCountry()[0];
                        if (ct == null) {
                            break;
                        }
                        url += "&gl=" + (ct.toUpperCase());
                    } else if (!id.equals("Google.rs")) {
                        String ct = prp.getCountry()[0];
                        if (ct == null) {
                            break;
                        }
                        // Google.de with option 2 appends "&meta=cr%3DcountryDE".
                        url += "&meta=cr%3Dcountry" + (ct.toUpperCase());
                    }
                    break;
            }

            // also restrict google.co.uk to the GB country
            if (id.compareToIgnoreCase("Google.co.uk") == 0 || id.compareToIgnoreCase("Google.AdWords.co.uk") == 0) {
                // Only with sub_id 2 does the URL end with the country restriction, so GB is joined
                // to it: %7C is an encoded "|", so the restriction reads ...countryUK%7CcountryGB.
                // Other options restrict no country and get nothing here.
                if (sub_id == 2) {
                    url += "%7CcountryGB";
                }
            }

            // Japanese search button
            if (id.compareToIgnoreCase("Google.co.jp") == 0) {
                // compareToIgnoreCase matches only the organic Japanese id; Google.AdWords.co.jp
                // gets neither the button nor the empty lr.
                url += "&btnG=Google+%E6%A4%9C%E7%B4%A2&lr=";
            }

            // Chinese (Taiwan) search button
            if (id.equals("Google.com.tw")) {
                // Matches only the plain Taiwan id; the trailing-space variant has already
                // returned from the final else of the chain.
                url += "&btnG=%E6%90%9C%E5%B0%8B";
            }

            // German search button
            if (id.equals("Google.de")) {
                // The German id gets its button and an empty meta after any option meta appended
                // above.
                url += "&btnG=Google-Suche&meta=";
            }
        }

        return new URL(url);
    }
        public void Init() {        
        // Hands the image and property tables to the inherited InitCountryLanguage, so it must run
        // after the constructor has filled them.
        InitCountryLanguage(mImagePaths, mProperties);        
    }
    
    public URL GetQueryURL1(Query q, int npages, String name) 
        throws MalformedURLException,UnsupportedEncodingException 
    {    
        // Resolves a combined name into an id and option. When GetSearchEngineNameAndSearchOption
        // returns null, the name is used as the id with option 0, the default.
        SENameOption opts = GetSearchEngineNameAndSearchOption(name);        
        return GetQueryURL(
                q, npages, (opts == null) ? name :opts.mSEName,
                (opts == null) ? 0 : opts.mOption, false);
    }
    public URL GetQueryURLForPageN1(Query q, int npage, String url) 
        throws MalformedURLException,UnsupportedEncodingException 
    {         
        // The parameter called url holds a name, resolved the same way as in GetQueryURL1 before
        // the page-N address is built.
        SENameOption opts = GetSearchEngineNameAndSearchOption(url);
         return GetQueryURLForPageN(
                q, npage, (opts == null) ? url :opts.mSEName,
                (opts == null) ? 0 : opts.mOption);        
    }
    public String GetNext1(String content, String url ) throws Exception {
        // The second argument goes through GetSearchEngineName before GetNext chooses its pattern.
        return GetNext(content, GetSearchEngineName(url));
    }
    public String ExtractResultsFromPage1(String url, String content) throws Exception {
        // The first argument is the page text and the second is resolved to an id;
        // ExtractResultsFromPage then passes its second argument through GetSearchEngineName once
        // more.
        return ExtractResultsFromPage(url, GetSearchEngineName(content));
    }
    public void GetURLsFromPage1(String doc, ArrayList links, String name) throws Exception {
        // The name is resolved through GetSearchEngineName, and the page and list go unchanged to
        // GetURLsFromPage.
        GetURLsFromPage(doc, links, GetSearchEngineName(name));
    }
    
    public String ExtractResultsFromPage(String content, String url) throws Exception {        
        // The second argument is resolved to an id first, and that id then selects the count
        // pattern through GetHashRegExResults.
        url = GetSearchEngineName(url);
        // Returned when the count pattern finds no match, for example on a page without a
        // result-count line.
        String result = "0";
	    Matcher m = GetHashRegExResults(url).matcher(content);
        if (m.find()) {
	        result = m.group(1);
	        // The captured text, such as "1,230" from the general pattern, goes through the
	        // inherited GetSearchResults before being returned.
	        result = GetSearchResults(result);
            // The Hungarian and Ukrainian result pages put "&nbsp;" inside the number. It is
            // stripped after GetSearchResults so callers get only the digits and separators.
            if (url.equals("Google.co.hu") || url.startsWith("Google.com.ua")) {          
                result = result.replaceAll("&nbsp;", "");
            }            
	        return result; 
	    }
  	    return result;
    }
    public boolean ExtractURLsFromPage(String url, ArrayList list, String content) throws Exception {
        // The argument called url is the page text and the one called content is the engine id;
        // they are passed as page and id to GetURLsFromPage, GetNext and IsLastPage.
        int elements = list.size();
        GetURLsFromPage(url, list, content);
        // Stored so that GetQueryURL can use it as the address of the next index instead of
        // building one.
        mNextPageURL = GetNext(url, content);
        int newElements = list.size();	  	
  	    // IsLastPage receives the list's new total size, the stored next link and whether this
  	    // page added anything.
  	    return IsLastPage(newElements, mNextPageURL, content, elements != newElements);
  	}
    public String GetNext(String content, String siteName) throws Exception {
        // News and blog ids return LastPage's result without a host prefix. Most other ids have
        // the relative next link prefixed with the host from GetPrefixForCountry.
        if (siteName.startsWith("Google.News")) {
            return LastPage(content, GetNextRegExPattern());            
        } else if (siteName.equals("Google.blog")) {
            return LastPage(content, GetNextRegExPattern());
        } else if (siteName.equals("Google.blog.de")) {
            return LastPage(content, GetNextRegExPattern());
        } else if (siteName.equals("Google.Accessible")) {
            String start = GetPrefixForCountry(siteName);
            String next = LastPage(content, GetNextRegExAccessiblePattern());
            return GetNextWithPrefix(start, next);
        } else if (siteName.equals("Google.Mobile") || siteName.equals("Google.Mobile.Web")) {
            String next = LastPage(content, GetGoogleMobileNextRegExPattern());
            String start = GetPrefixForCountry(siteName);
            return GetNextWithPrefix(start, next);
        } else if (siteName.startsWith("Google.Mobile.Uk") || siteName.startsWith("Google.Mobile.Uk.Web")) {
            // startsWith("Google.Mobile.Uk") already covers the Web twin, so both UK mobile ids
            // use the English Next pattern.
            String next = LastPage(content, GetGoogleMobileNextRegExPattern());
            String start = GetPrefixForCountry(siteName);
            return GetNextWithPrefix(start, next);
        } else if (siteName.equals("Google.Mobile.Fr") || siteName.equals("Google.Mobile.Fr.Web")) {
            String next = LastPage(content, GetGoogleMobileFRNextRegExPattern());
            String start = GetPrefixForCountry(siteName);
            return GetNextWithPrefix(start, next);
        } else if (siteName.equals("Google.Mobile.Es") || siteName.equals("Google.Mobile.Es.Web")) {
            String next = LastPage(content, GetGoogleMobileESNextRegExPattern());
            String start = GetPrefixForCountry(siteName);
            return GetNextWithPrefix(start, next);
        } else if (siteName.equals("Google.Mobile.De") || siteName.equals("Google.Mobile.De.Web")) {
            String next = LastPage(content, GetGoogleMobileDENextRegExPattern());
            String start = GetPrefixForCountry(siteName);
            return GetNextWithPrefix(start, next);
        } else if (siteName.equals("Google.Mobile.It") || siteName.equals("Google.Mobile.It.Web")) {
            String next = LastPage(content, GetGoogleMobileITNextRegExPattern());
            String start = GetPrefixForCountry(siteName);
            return GetNextWithPrefix(start, next);
        } else if (siteName.equals("Google.Mobile.Jp") || siteName.equals("Google.Mobile.Jp.Web")) {
            String next = LastPage(content, GetGoogleMobileJPNextRegExPattern());
            String start = GetPrefixForCountry(siteName);
            return GetNextWithPrefix(start, next);
        } else if (siteName.equals("Google.video")) {
            String next = LastPage(content, GetNextRegExGoogleVideoPattern());
            String start = GetPrefixForCountry(siteName);
            return GetNextWithPrefix(start, next);
        } else if (siteName.equals("Google.base")) {
            // Base pages are not followed through a next link. IsLastPage decides for Base ids by
            // whether results were added, before the next link is ever read.
            return null;
        } else if (siteName.equals("Google.Scholar")) {
            String start = GetPrefixForCountry(siteName);
            String next = LastPage(content, GetNextRegExScholarPattern());
            return GetNextWithPrefix(start, next);
        } else {
             // Default for ordinary search ids: the general next-link pattern combined with the
             // id's host.
             String start = GetPrefixForCountry(siteName);            
             String next = LastPage(content, GetNextRegExPattern());
            return GetNextWithPrefix(start, next);
        } 
    }

  	public void GetURLsFromPage(String sCode, ArrayList arl, String siteName) throws Exception {
        // Appends to arl the links or ad texts found in sCode, choosing the pattern by siteName.
        // Tests run in order, so the AdWords prefix test catches AdWords local ids before the
        // local branch is reached.
        boolean isPaidQuery = false;
        if (siteName.startsWith("Google.AdWords")) {
            isPaidQuery = true;
        }            
        if (isPaidQuery) {            
            if (siteName.equals("Google.AdWords.co.uk")) {                
                // UK ads use both UK patterns, and the results of the second are appended after
                // those of the first.
                GetURLs(arl, sCode, GetRegExAdWordsPatternUK(), "UTF-8");
                GetURLs(arl, sCode, GetRegExAdWordsPatternUK2(), "UTF-8");
            } else if (siteName.equals("Google.AdWords.spanish")) {
                GetURLs(arl, sCode, GetRegExAdWordsUsaSpanishPattern(), "UTF-8");
                GetURLs(arl, sCode, GetRegExAdWordsPattern2(), "UTF-8");
            } else if (siteName.startsWith("Google.AdWords.local")) {
                // AdWords local pages go through the inherited GetURLsLocale with the green-text
                // pattern.
                GetURLsLocale(arl, sCode, GetRegExGoogleLocalAdwordsPattern(), "UTF-8");
            } else {                
                GetURLs(arl, sCode, GetRegExAdWordsPattern1(), "UTF-8");
                GetURLs(arl, sCode, GetRegExAdWordsPattern2(), "UTF-8");
            }
            // Every AdWords branch ends here, so an ad found by both patterns of a page is kept
            // only once.
            RemoveDuplicateResults(arl);            
        } else if (siteName.startsWith("Google.News")) {
            GetURLs(arl, sCode, GetRegNewsExPattern(), "UTF-8");
        } else if (siteName.equals("Google.blog")) {
            GetURLs(arl, sCode, GetRegBlogExPattern(), "UTF-8");
        } else if (siteName.equals("Google.blog.de")) {
            GetURLs(arl, sCode, GetRegBlogExPatternDE(), "UTF-8");
        } else if (siteName.equals("Google.Mobile") || siteName.equals("Google.Mobile.Web") ||
            siteName.equals("Google.Mobile.Fr") || siteName.equals("Google.Mobile.Fr.Web") ||
            siteName.equals("Google.Mobile.Uk") || siteName.equals("Google.Mobile.Uk.Web") ||
            siteName.equals("Google.Mobile.Es") || siteName.equals("Google.Mobile.Es.Web") ||
            siteName.equals("Google.Mobile.De") || siteName.equals("Google.Mobile.De.Web") ||
            siteName.equals("Google.Mobile.It") || siteName.equals("Google.Mobile.It.Web")) {
            GetURLs(arl, sCode, GetGoogleMobileRegExPattern(), "UTF-8"); 
        } else if (siteName.equals("Google.Mobile.Jp") || siteName.equals("Google.Mobile.Jp.Web")) {
            // Japanese mobile pages are cut at the PC marker when it is present, and only the part
            // before it is searched.
            Matcher matcher = GetGoogleMobileJPOmitRegExPattern().matcher(sCode);            
            if (matcher.find()) {
                GetURLs(arl, matcher.group(1), GetGoogleMobileJPRegExPattern(), "UTF-8");
            } else {
                GetURLs(arl, sCode, GetGoogleMobileJPRegExPattern(), "UTF-8");
            }            
        } else if (siteName.equals("Google.base")) {
            // Base results come from the data-field pattern; Base ids take no next link.
            GetURLs(arl, sCode, GetRegExGoogleBasePattern(), "UTF-8");         
        } else if (siteName.startsWith("Google.local")) {
            // Local pages go through GetURLsLocale, which receives the two-group local pattern.
            GetURLsLocale(arl, sCode, GetRegExGoogleLocalPattern(), "UTF-8");                        
        } else if (siteName.equals("Google.video")) {
            GetURLs(arl, sCode, GetRegExGoogleVideoPattern(), "UTF-8");
            // Video links are rewritten by AddDomainToURL after extraction.
            AddDomainToURL(arl);            
        } else if (siteName.equals("Google.Accessible") || siteName.equals("Google.Directory")) {
            // The Accessible and Directory ids share one pattern.
            GetURLs(arl, sCode, GetRegExGoogleAccessiblePattern(), "UTF-8");
        } else if (siteName.equals("Google.Scholar")) {
            GetURLs(arl, sCode, GetRegExGoogleScholarPattern(), "UTF-8");
        } else if (siteName.equals("Google.co.il")) {
            GetURLs(arl, sCode, GetRegExGoogleIsraelPattern(), "UTF-8");
        } else if (siteName.equals("Google.com.tw ") || siteName.equals("Google.com.tw") || 
                siteName.equals("Google.cn")) {
            // Both Taiwan ids and Google.cn share the TW pattern.
            GetURLs(arl, sCode, GetRegExGoogleTWPattern(), "UTF-8");
        }  else if (siteName.equals("Google.image")) {
            GetURLs(arl, sCode, GetRegExGoogleImagePattern(), "UTF-8");
        } else if (siteName.equals("Google.ru")) {          
           GetURLs(arl, sCode, GetRegExPattern(), "UTF-8");
        }      
        else if (siteName.equals("Google.is") || siteName.equals("Google.is.en")) {          
          GetURLs(arl, sCode, GetRegExGoogleISPattern(), "UTF-8");
        }
        else if (siteName.equals("Google.images.de") || siteName.equals("Google.images.es") ||
            siteName.equals("Google.images.jp")) {
          // The three country image ids share one pattern, whose text is the same as that of the
          // Google.image pattern.
          GetURLs(arl, sCode, GetRegExGoogleImageDEPattern(), "UTF-8");
        }
        else if (siteName.startsWith("Google.ng")) {
          GetURLs(arl, sCode, GetRegExPattern(), "UTF-8");
        } else if (siteName.startsWith("Google.lv")) {          
          GetURLs(arl, sCode, GetRegExGoogleLVPattern(), "UTF-8");
        } else {
            // Every other id, including Google.ru and Google.ng above, uses the general organic
            // pattern.
            GetURLs(arl, sCode, GetRegExPattern(), "UTF-8");
        }
  	}
        
    private void AddDomainToURL(ArrayList list) {
        ArrayList videoURLs = new ArrayList();
        Iterator it = list.iterator();
        
        while (it.hasNext()) {
            String tmpStr = (String)it.next();            
            String res = tmpStr.replaceFirst("http\\://", "http://video.google.com");            
            videoURLs.add(res);
        }
        
        // The list is emptied and refilled rather than replaced, so the caller's reference sees
        // the rewritten entries.
        while (list.size() > 0) {
            list.remove(0);
        }
        
        list.addAll(videoURLs);
    }

    /**
     * The content parameter carries the engine id, as ExtractURLsFromPage passes it. iArr is the
     * total list size after parsing, not the number of entries this page added.
     */
    public boolean IsLastPage(int iArr, String next, String content, boolean addedElements) throws Exception {
        boolean skipLastPage = false;        
        // Base ids end exactly when a page adds nothing, before next is read.
        if (content.startsWith("Google.base")) {
            return !addedElements;
        }
        // AdWords ids never throw for an empty list, and they end on an empty page.
        if (content.startsWith("Google.AdWords")) {
            skipLastPage = true;
        }        
  	    // An empty next link marks the last page; length() is called on next, so callers other
  	    // than Base must pass a non-null string.
  	    boolean isLastPage =  (next.length() == 0); 
  	    // For organic ids, a next link together with a still-empty list throws; for example, page
  	    // one finds no results yet offers a further page. Because iArr is the total size, this can
  	    // fire only while no page has produced results so far.
  	    if (!isLastPage && iArr == 0 && !skipLastPage && !content.startsWith("Google.local") && 
                !content.startsWith("Google.AdWords.local")) 
        {
          throw new Exception("Empty result array.");      
        }
        // AdWords pages also end when they add nothing, even if a next link exists.
        if (skipLastPage && !addedElements) {         
            isLastPage = true;
        }
        return isLastPage;
  	}
    
    /**
     * Keeps the first occurrence of each entry after removing <b> and </b>, so "<b>a</b>b" and
     * "ab" count as one. The surviving entry is the stripped form, and the original order is kept.
     */
    private void RemoveDuplicateResults(ArrayList urlList) {        
        if (urlList == null) return;
        HashSet set = new HashSet();
        ArrayList tmpList = new ArrayList();        
        Iterator iterator = urlList.iterator();        
        while (iterator.hasNext()) {
            String str = (String)iterator.next();
            // Plain, case-sensitive replacement, so upper-case bold tags stay in place.
            str = str.replaceAll("<b>", "");
            str = str.replaceAll("</b>", "");
            // The set sees each stripped entry, so only its first appearance reaches tmpList.
            if (!set.contains(str)) {   
                tmpList.add(str);                
            }
            set.add(str);
        }        
        // The same list object is refilled for the caller.
        urlList.clear();
        urlList.addAll(tmpList);
    }
    
    public String GetName() {
        // Same text as kName.
        return "Google Engines";
    }
    
    public ImageIcon GetImage(String name) {
        // A null name returns the group icon, which is loaded once into mImage.
        if (name == null) {
            if (mImage == null) {
                mImage = GetImageIcon("com/evdevel/awebrank/searchengine/google.gif");
            }
            return mImage;
        }
        // Per-id icons are loaded on first use from the path stored in mImagePaths and then cached
        // in mImageObjects.
        String path = mImagePaths.get(name);
        ImageIcon imageI = mImageObjects.get(name);
        if (imageI == null) {
            imageI = GetImageIcon(path);
            mImageObjects.put(name, imageI);
        }
        return imageI;    
    }
    
    public String GetEncoding() {
        // Matches the UTF-8 used to encode queries and passed to every GetURLs call.
        return "UTF-8";
    }
    
    private String GetPrefixForCountry(String country) {
	if (country.indexOf("Google") == -1) {
            return ("http://" + country).toLowerCase();
	}
	if (country.indexOf("AdWords") != -1) {
            // Google.AdWords.co.uk becomes Google.co.uk here, then goes through the same lookup
            // and fallback as the organic id.
            country = country.replaceAll("[.]AdWords", "");
	}	
	String prefix = (String)mPrefixHash.get(country);
	if (prefix == null) {
            prefix = "www." + country;
	}
	String site = "http://" + prefix;
	// Lower-casing is what turns the capitalised "Google" of fallback ids into a host name.
	return site.toLowerCase();		
    }

  
    private void InitHashRegEx() {

	// Builds the country-code table that GetHashRegExResults falls back to. The getters compile a
	// pattern on first request and return the cached object afterwards, so the keys below share
	// pattern objects.
	mRegExResults = new Hashtable();
        
        // Result-count patterns keyed by country code
        Pattern noResultsPattern = GetNoResultsRegExPattern();
        // All these country codes share the general count pattern from GetNoResultsRegExPattern.
        mRegExResults.put("us", noResultsPattern);       
        mRegExResults.put("as", noResultsPattern);              
        mRegExResults.put("au", noResultsPattern);       
        mRegExResults.put("be", noResultsPattern);        
        mRegExResults.put("br", noResultsPattern);        
        mRegExResults.put("dk", noResultsPattern);                
        mRegExResults.put("ie", noResultsPattern);        
        mRegExResults.put("vg", noResultsPattern);        
        mRegExResults.put("bi", noResultsPattern);        
        mRegExResults.put("ca", noResultsPattern);        
        mRegExResults.put("cl", noResultsPattern);        
        mRegExResults.put("td", noResultsPattern);        
        mRegExResults.put("co", noResultsPattern);        
        mRegExResults.put("cr", noResultsPattern);        
        mRegExResults.put("dj", noResultsPattern);        
        mRegExResults.put("do", noResultsPattern);
        mRegExResults.put("fj", noResultsPattern);        
        mRegExResults.put("fr", noResultsPattern);        
        mRegExResults.put("gm", noResultsPattern);        
        mRegExResults.put("de", noResultsPattern);        
        mRegExResults.put("gr", noResultsPattern);        
        mRegExResults.put("gl", noResultsPattern);        
        mRegExResults.put("gg", noResultsPattern);        
        mRegExResults.put("hn", noResultsPattern);        
        mRegExResults.put("in", noResultsPattern);        
        mRegExResults.put("it", noResultsPattern);        
        mRegExResults.put("je", noResultsPattern);        
        mRegExResults.put("kz", noResultsPattern);        
        mRegExResults.put("ls", noResultsPattern);        
        mRegExResults.put("li", noResultsPattern);        
        mRegExResults.put("lu", noResultsPattern);        
        mRegExResults.put("mw", noResultsPattern);        
        mRegExResults.put("mt", noResultsPattern);        
        mRegExResults.put("mu", noResultsPattern);        
        mRegExResults.put("mx", noResultsPattern);       
        mRegExResults.put("fm", noResultsPattern);        
        mRegExResults.put("ms", noResultsPattern);        
        mRegExResults.put("nl", noResultsPattern);        
        mRegExResults.put("nz", noResultsPattern);        
        mRegExResults.put("ni", noResultsPattern);        
        mRegExResults.put("nf", noResultsPattern);        
        mRegExResults.put("at", noResultsPattern);
        mRegExResults.put("pk", noResultsPattern);        
        mRegExResults.put("pa", noResultsPattern);        
        mRegExResults.put("py", noResultsPattern);        
        mRegExResults.put("pe", noResultsPattern);        
        mRegExResults.put("ph", noResultsPattern);        
        mRegExResults.put("pn", noResultsPattern);             
        mRegExResults.put("pl", noResultsPattern);        
        mRegExResults.put("pt", noResultsPattern);        
        mRegExResults.put("pr", noResultsPattern);       
        mRegExResults.put("cg", noResultsPattern);        
        mRegExResults.put("ro", noResultsPattern);        
        mRegExResults.put("rw", noResultsPattern);        
        mRegExResults.put("sh", noResultsPattern);        
        mRegExResults.put("sm", noResultsPattern);        
        mRegExResults.put("sg", noResultsPattern);        
        mRegExResults.put("es", noResultsPattern);        
        mRegExResults.put("se", noResultsPattern);        
        mRegExResults.put("ch", noResultsPattern);             
        mRegExResults.put("th", noResultsPattern);        
        mRegExResults.put("uk", noResultsPattern);
        
        Pattern noResultPatternUA = GetNoResultsRegExPatternUA();                 
        mRegExResults.put("ua", noResultPatternUA);
        // Calling the getter again returns the cached object, so these keys share the same pattern
        // as the block above.
        mRegExResults.put("ae", GetNoResultsRegExPattern());        
        mRegExResults.put("uy", GetNoResultsRegExPattern());        
        mRegExResults.put("uz", GetNoResultsRegExPattern());        
        mRegExResults.put("ve", GetNoResultsRegExPattern());                       
            
        // Hungarian, Latvian and Slovenian pages each get their own range layout.
        Pattern r = GetNoResultsRegExHUPattern();                 
        mRegExResults.put("hu", r);        
        r = GetNoResultsRegExLVPattern();                 
        mRegExResults.put("lv", r);        
        r = GetNoResultsRegExSIPattern();                 
        mRegExResults.put("si", r);        
    
        Pattern noResultPatternKR = GetNoResultsRegExKRPattern();                         
        // The jp, kr and np codes share the KR pattern, while hk gets its own English pattern.
        mRegExResults.put("jp", noResultPatternKR);        
        mRegExResults.put("hk", GetNoResultsRegExHKPattern());        
        mRegExResults.put("kr", noResultPatternKR);        
        mRegExResults.put("np", noResultPatternKR);  
       
        r = GetNoResultsRegExTWPattern();                 
        mRegExResults.put("tw", r);
        
        r = GetNoResultsRegExTRPattern();                 
        // TR and BD are the layouts where the count comes before the range.
        mRegExResults.put("tr", r);
        
        r = GetNoResultsRegExBDPattern();                 
        mRegExResults.put("bd", r);
                 
        r = GetNoResultsRegExPatternIR();
        mRegExResults.put("ir", r);
        
        r = GetNoResultsRegExPatternFI();
        mRegExResults.put("fi", r);
               
       r = GetNoResultsRegExLTPattern();        
        mRegExResults.put("lt", r);
        
         r = GetNoResultsRegExPatternIL();            
        mRegExResults.put("il", r);    
         r = GetNoResultsRegExPatternSN();            
        mRegExResults.put("sn", r); 
        
        r = GetNoResultsRegExPatternUA(); 
        // The ly code uses the same pattern object as ua.
        mRegExResults.put("ly", r); 
        
        r = GetNoResultsRegExPatternBH(); 
        // The bh and eg codes share the BH pattern.
        mRegExResults.put("bh", r); 
        mRegExResults.put("eg", r);
        
        mRegExResults.put("et", GetNoResultsRegExETPattern());        
    }


    /**
     * General organic-result pattern: a div or li of class g, which may carry attributes, an
     * "<!--m-->" marker or a leading span or link, then an h2 or h3 of class r. Group 1 is the
     * href of its anchor, kept within one tag by [^>], and the anchor must carry an onmousedown or
     * a class.
     */
    private Pattern GetRegExPattern() {
        if (mRegEx == null)
            mRegEx = Pattern
                    .compile(
                            "(?:(?:<(?:div|li) class=g>(?:<!--m-->)?\\s*).*?(?:<td\\s+valign=top>)*|<(?:div|li) class=g[^>]*?>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)\\s*<h(?:3|2)\\s+class=r><a\\s+href=\"([^>]*?)\"\\s+(?:[^>]*?onmousedown=[^>]*?>|class=\\S+>)",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mRegEx;
    }


    /** Google Mobile: RegEx pattern as text used for checking if there are more pages. */
    private Pattern GetGoogleMobileNextRegExPattern() {
        // Like every getter below, compiles its pattern on the first call with DOTALL and
        // CASE_INSENSITIVE and caches it in a static field shared by all instances.
        if (mGoogleMobileNextRegEx == null)
            mGoogleMobileNextRegEx = Pattern.compile(
                    "<html.*<a\\s+href=\"(.*?)\"\\s*>Next",
                    Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mGoogleMobileNextRegEx;
    }


    /** Google Mobile: RegEx pattern as text used for resolving the results. */
    private Pattern GetGoogleMobileRegExPattern() {
        if (mGoogleMobileRegEx == null)
            mGoogleMobileRegEx = Pattern
                    .compile(
                            "<div\\s+class=\"padbottom\">\\s+<a\\s+href=\"(.*?)(?:\"|&amp;)",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mGoogleMobileRegEx;
    }


    /** Google Mobile FR: RegEx pattern as text used for checking if there are more pages. */
    private Pattern GetGoogleMobileFRNextRegExPattern() {
        if (mGoogleMobileFRNextRegEx == null)
            mGoogleMobileFRNextRegEx = Pattern.compile(
                    "<html.*<a\\s+href=\"(.*?)\"\\s*>\\d+\\s+\\S+\\s+suivants",
                    Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mGoogleMobileFRNextRegEx;
    }


    /** Google Mobile ES: RegEx pattern as text used for checking if there are more pages. */
    private Pattern GetGoogleMobileESNextRegExPattern() {
        if (mGoogleMobileESNextRegEx == null)
            mGoogleMobileESNextRegEx = Pattern
                    .compile(
                            "<html.*<a\\s+href=\"(.*?)\"\\s*>\\d+\\s+resultados\\s+siguientes",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mGoogleMobileESNextRegEx;
    }


    /** Google Mobile DE: RegEx pattern as text used for checking if there are more pages. */
    private Pattern GetGoogleMobileDENextRegExPattern() {
        if (mGoogleMobileDENextRegEx == null)
            mGoogleMobileDENextRegEx = Pattern.compile(
                    "<html.*<a\\s+href=\"(.*?)\"\\s*>Weitere",
                    Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mGoogleMobileDENextRegEx;
    }


    /**
     * Google Mobile IT: RegEx pattern as text used for checking if there are more pages.
     */
    private Pattern GetGoogleMobileITNextRegExPattern() {
        if (mGoogleMobileITNextRegEx == null)
            mGoogleMobileITNextRegEx = Pattern
                    .compile(
                            "<html.*<a\\s+href=\"(.*?)\"\\s*>\\d+\\s+r.sultati\\s+successivi",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mGoogleMobileITNextRegEx;
    }


    /** Google Mobile JP: RegEx pattern as text used for resolving the results. */
    private Pattern GetGoogleMobileJPRegExPattern() {
        // The repeated "\S+&amp;(u=|q=)" prefix is skipped, so group 1 holds the target URL after
        // any redirect parameters. The capture stops at the closing quote or at the next "&amp;".
        // Two page layouts are accepted: a padbottom div, or a numbered accesskey anchor.
        if (mGoogleMobileJPRegEx == null)
            mGoogleMobileJPRegEx = Pattern
                    .compile(
                            "(?:<div\\s+class=\"padbottom\">\\s*<a\\s+href=\"|<b>\\d+\\s+</b><a\\s+accesskey=\"\\d+\"\\s+href=\")(?:\\S+&amp;(?:u=|q=))*(.*?)(?:\"|&amp;)",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mGoogleMobileJPRegEx;
    }


    /** Google Mobile JP: RegEx pattern as text used for checking if there are more pages. */
    private Pattern GetGoogleMobileJPNextRegExPattern() {
        if (mGoogleMobileJPNextRegEx == null)
            mGoogleMobileJPNextRegEx = Pattern
                    .compile(
                            "<html.*href=\"([^>]*?)\">(?:[^<]*?)</a>\\s*&#187;",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mGoogleMobileJPNextRegEx;
    }


    /** Google Mobile JP: RegEx pattern as text used for capturing the page content before the "PC" marker. */
    private Pattern GetGoogleMobileJPOmitRegExPattern() {
        if (mGoogleMobileJPOmitRegEx == null)
            mGoogleMobileJPOmitRegEx = Pattern.compile(
                    "<html(.*?)<!-- -->PC",
                    Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mGoogleMobileJPOmitRegEx;
    }


    private Pattern GetRegBlogExPatternDE() {
        // Used only for the German blog id; the international blog id uses GetRegBlogExPattern.
        if (mBlogRegExDE == null)
            mBlogRegExDE = Pattern
                    .compile(
                            "(?:<p\\s+class=\"*g\"*></p>|</div>)<a\\s+href=\"(.*?)\"\\s+id=\"[^>]*?\">",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mBlogRegExDE;
    }


    private Pattern GetRegBlogExPattern() {
        if (mBlogRegEx == null)
            mBlogRegEx = Pattern
                    .compile(
                            "<a\\s+href=\"([^<]*?)\"\\s+id=\"p-\\d+\"",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mBlogRegEx;
    }


    private Pattern GetRegNewsExPattern() {
        // Shared by every id starting with Google.News.
        if (mNewsRegEx == null)
            mNewsRegEx = Pattern
                    .compile(
                            "<td\\s+valign=top\\s+class=j><div\\s+class=lh><a\\s+href=\"(.*?)\"\\s+id=\\S[-]",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mNewsRegEx;
    }


    private Pattern GetRegExAdWordsPattern1() {
        // Run first for most AdWords ids, followed by the an-plus-digits pattern.
        if (mRegExAdWords == null)
            mRegExAdWords = Pattern
                    .compile(
                            "(?:<a\\s+id=pa\\d+.*?|<br><font\\s+size\\s*=\\s*-1>)<(?:(?:font|span)\\s+class=a|cite)[^>]*?>(.*?)</(?:font|span|cite)>",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mRegExAdWords;
    }


    private Pattern GetRegExAdWordsPattern2() {
        if (mRegExAdWords2 == null)
            mRegExAdWords2 = Pattern
                    .compile(
                            "<a\\s+id=an\\d+.*?<br><(?:(?:font|span)\\s+class=a|cite)[^>]*?>(.*?)</(?:font|span|cite)>",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mRegExAdWords2;
    }


    private Pattern GetRegExAdWordsUsaSpanishPattern() {
        if (mRegExAdWordsUsaSpanish == null)
            mRegExAdWordsUsaSpanish = Pattern
                    .compile(
                            "</a><br><div\\s+class=std><span\\s+class=a>(.*?)</span>",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

        return mRegExAdWordsUsaSpanish;
    }


    private Pattern GetRegExAdWordsPatternUK() {
        if (mRegExAdWordsUK == null)
            mRegExAdWordsUK = Pattern
                    .compile(
                            "<a\\s+id=pa\\d+.*?(?:</a><br><div\\s+class=std>)*<(?:span\\s+class=a|cite[^>]*?)>(.*?)</(?:span|cite)>",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

        return mRegExAdWordsUK;
    }


    private Pattern GetRegExAdWordsPatternUK2() {
        if (mRegExAdWordsUK2 == null)
            mRegExAdWordsUK2 = Pattern
                    .compile(
                            "<a\\s+id=an\\d+.*?<br><(?:span\\s+class=a|cite[^>]*?)>(.*?)</(?:span|cite)>",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

        return mRegExAdWordsUK2;
    }


    private Pattern GetRegExGoogleBasePattern() {
        // Only Google.base uses this pattern; its capture sits between escaped markers instead of
        // inside an href.
        if (mRegExGoogleBase == null)
            mRegExGoogleBase = Pattern
                    .compile(
                            "list_result[-]list[-]\\d+.*?a\\s+href.*?46q.75(.*?).46usg.*?\\s+id.75.42cs.list_result\\-title\\-\\d+",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

        return mRegExGoogleBase;
    }


    private Pattern GetNextRegExPattern() {
        // General next-page pattern. After a "class=b" marker, the greedy gap picks the last
        // anchor whose tag is followed by a nav_next.gif reference or an element with id nn; group
        // 1 is the href, with optional quotes.
        if (mNextRegEx == null)
            mNextRegEx = Pattern
                    .compile(
                            "class=b.*<a\\s+(?:[^>]*?)href=\"*([^>]*?)\"*(?:\\s+[^>]*?)*>(?:.*?nav_next.gif|<span\\s+id=nn>|<div\\s+id=nn>)",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

        return mNextRegEx;
    }


    private Pattern GetNextRegExAccessiblePattern() {
        // Accessible next link: the last href followed by a span starting with "Next", with
        // optional quotes around the href.
        if (mNextRegExAccessible == null)
            mNextRegExAccessible = Pattern.compile(
                    "<html.*href=\"*(.*?)\"*><span>Next",
                    Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mNextRegExAccessible;
    }

    public String GetImageName(String bestSE) {
        // Image path for an id, or null for an id without one.
        return mImagePaths.get(bestSE);
    }


    public Pattern GetHashRegExResults(String sEngine) {
        // Special pages are tested first by exact name or prefix, and the order matters:
        // Google.News.De must come before the other News ids. Other ids use their first country
        // code in mRegExResults, so Google.co.hu gets the HU pattern, while Google.et.en is sent
        // to the general pattern here.
        if (sEngine.startsWith("Google.News.De"))
            return GetNoResultsRegExNewsDePattern();
        
		else if (sEngine.startsWith("Google.News"))
            return GetNoResultsRegExNewsPattern();
        
		else if (sEngine.equals("Google.blog"))
            return GetNoResultsRegExBlogPattern();
        
		else if (sEngine.equals("Google.blog.de"))
            return GetNoResultsRegExBlogPatternDE();
        
		else if (sEngine.equals("Google.ma.ma") || sEngine.equals("Google.ma.fr"))
            return GetGoogleMANoResult();
        
		else if (sEngine.equals("Google.base"))
            return GetNoResultsRegExBasePattern();
        
		else if (sEngine.startsWith("Google.local"))
            return GetNoResultsRegExLocalPattern();
        
		else if (sEngine.startsWith("Google.Arabic") || sEngine.startsWith("Google.iran")
                || sEngine.startsWith("Google.jo") || sEngine.startsWith("Google.qa"))
            return GetNoResultsRegExPatternAR();
        
		else if (sEngine.equals("Google.video"))
            return GetNoResultsRegExVideoPattern();
        
		else if (sEngine.equals("Google.image"))
            return GetNoResultsRegExImagePattern();
        
		else if (sEngine.equals("Google.Scholar"))
            return GetNoResultsRegExScholarPattern();
        
		else if (sEngine.equals("Google.singhalese"))
            return GetNoResultsRegExPatternSinghalese();
        
		else if (sEngine.equals("Google.tamil"))
            return GetNoResultsRegExPatternTA();
        
		else if (sEngine.equals("Google.ke.kiswahili"))
            return GetNoResultsRegExPatternUA();
        
		else if (sEngine.equals("Google.et.en"))
            return GetNoResultsRegExPattern();
        
		else if (sEngine.equals("Google.images.de") || sEngine.equals("Google.images.es"))
            return GetNoResultsRegExImagesDEPattern();
        
		else if (sEngine.equals("Google.images.jp"))
            return GetNoResultsRegExPatternImagesJP();
        
		else if (sEngine.startsWith("Google.com.sa"))
            return GetNoResultsRegExSAPattern();
        
		else {
            String country;
            // Dotted ids use their first country code; a name without a dot, such as plain
            // "Google", counts as "us".
            if (sEngine.indexOf(".") != -1) {
                String[] countries = GetCountry(sEngine);
                country = countries[0];
            } else {
                country = "us";
            }

            Pattern tempRegEx = (Pattern)mRegExResults.get(country);

            // A country code missing from mRegExResults falls back to the "us" entry, which holds
            // the general pattern.
            if (tempRegEx == null)
                tempRegEx = (Pattern)mRegExResults.get("us");

            return tempRegEx;
        }
    }


    private Pattern GetNoResultsRegExPattern() {
        // Group 1 is the bold text after a range: "Results <b>1</b> - <b>10</b> of about
        // <b>1,230</b>" gives "1,230". The lazy gap lets any text, tags included, sit between the
        // range and the count.
        if (mNoResultsRegEx == null)
            mNoResultsRegEx = Pattern.compile(
                    "<b>\\d+</b>\\s*-\\s*<b>\\d+</b>(?:.*?)<b>(.*?)</b>",
                    Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mNoResultsRegEx;
    }


    private Pattern GetNoResultsRegExPatternIL() {
        // Used for the il country code.
        if (mNoResultsRegExIL == null)
            mNoResultsRegExIL = Pattern.compile(
                    "<div\\s+id=prs><b>.*?</b></div><p>.*?<b>\\d+</b>\\s+-\\s+<b>\\d+</b>.*?<b>(.*?)</b>",
                    Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mNoResultsRegExIL;
    }


    private Pattern GetNoResultsRegExPatternUA() {
        // Also serves the ly country code and Google.ke.kiswahili.
        if (mNoResultsRegExUA == null)
            mNoResultsRegExUA = Pattern
                    .compile(
                            "(?:<div\\s+id=prs><b>(?:.*?)</b></div><p>|<font\\s+size=\\-1>)(?:.*?)<b>\\d+</b>[^<]*?<b>\\d+</b>(?:.*?)<b>(.*?)</b>",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

        return mNoResultsRegExUA;
    }


    private Pattern GetNoResultsRegExKRPattern() {
        if (mNoResultsRegExKR == null)
            mNoResultsRegExKR = Pattern
                    .compile(
                            "(?:<font\\s+size=\\-1>|<div\\s+id=prs><b>[^<]*?</b></div><p>[^<]*?)<b>[^<]*?</b>[^<]*?<b>(.*?)</b>",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mNoResultsRegExKR;
    }


    /** No result regex for GOOGLES with hong kong */
    private Pattern GetNoResultsRegExHKPattern() {
        if (mNoResultsRegExHK == null)
            mNoResultsRegExHK = Pattern
                    .compile(
                            "Results\\s+<b>\\d+</b>\\s+\\-\\s+<b>\\d+</b>\\s+of\\s+about\\s+<b>(.*?)</b>",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mNoResultsRegExHK;
    }


    private Pattern GetNoResultsRegExTWPattern() {
        if (mNoResultsRegExTW == null)
            mNoResultsRegExTW = Pattern.compile(
                    "nowrap><font\\s+size=-1>(?:.*?)<b>((?:\\d|[,]|[.])*?)</b>",
                    Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mNoResultsRegExTW;
    }


    private Pattern GetNoResultsRegExBlogPattern() {
        if (mNoResultsRegExBlog == null)
            mNoResultsRegExBlog = Pattern.compile("of\\s+about\\s+(.*?)\\s+",
                    Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mNoResultsRegExBlog;
    }


    private Pattern GetNoResultsRegExBlogPatternDE() {
        if (mNoResultsRegExBlogDE == null)
            mNoResultsRegExBlogDE = Pattern
                    .compile(
                            "<b>\\d+</b>\\s+-\\s+<b>\\d+</b>\\s+von\\s+[^\"]*?\\s+<b>(.*?)</b>",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mNoResultsRegExBlogDE;
    }


    private Pattern GetNoResultsRegExNewsPattern() {
        if (mNoResultsRegExNews == null)
            mNoResultsRegExNews = Pattern
                    .compile(
                            "<b>\\d+</b>\\s+-\\s+<b>\\d+</b>\\s+of\\s+about\\s+<b>(.*?)</b>",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mNoResultsRegExNews;
    }


    private Pattern GetNoResultsRegExNewsDePattern() {
        if (mNoResultsRegExNewsDe == null)
            mNoResultsRegExNewsDe = Pattern
                    .compile(
                            "<font\\s+size=[-]1>Ergebnisse\\s+<b>\\d+</b>\\s+-\\s+<b>\\d+</b>\\s+von\\s+[^<]*?<b>(.*?)</b>",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

        return mNoResultsRegExNewsDe;
    }


    private Pattern GetNoResultsRegExHUPattern() {
        if (mNoResultsRegExHU == null)
            mNoResultsRegExHU = Pattern
                    .compile(
                            "<b>\\d+</b>\\-<b>\\d+</b>[^<]*?<b>(.*?)</b>",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mNoResultsRegExHU;
    }


    private Pattern GetNoResultsRegExBDPattern() {
        if (mNoResultsRegExBD == null)
            mNoResultsRegExBD = Pattern
                    .compile(
                            "(?:<div\\s+id=prs>|<font\\s+size=\\-1>).*<b>(.*?)</b>[^<]*<b>\\d+</b>[^<]*?<b>\\d+</b>",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mNoResultsRegExBD;
    }


    private Pattern GetNoResultsRegExLocalPattern() {
        if (mNoResultsRegExLocal == null)
            mNoResultsRegExLocal = Pattern
                    .compile(
                            "<font\\s+size=\\-1>[^<]*?<b>\\d+</b>\\s*\\-\\s*<b>\\d+</b>[^<]*?<b>(.*?)</b>",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mNoResultsRegExLocal;
    }


    private Pattern GetGoogleMANoResult() {
        // Used for both Moroccan ids, which GetHashRegExResults names explicitly.
        if (mNoResultsRegExMA == null)
            mNoResultsRegExMA = Pattern
                    .compile(
                            "(?:<div\\s+id=prs>|<font\\s+size=\\-1>).*?<b>\\d+</b>[^<]*?<b>\\d+</b>[^<]*?<b>(.*?)</b>",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mNoResultsRegExMA;
    }


    private Pattern GetNoResultsRegExBasePattern() {
        if (mNoResultsRegExBase == null)
            mNoResultsRegExBase = Pattern
                    .compile(
                            "ResultsMetaData\"\\:\\{\"FormattedResultsEstimate\"\\:\"(.*?)\",\"ResultsEstimate",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mNoResultsRegExBase;
    }


    private Pattern GetNoResultsRegExPatternIR() {
        if (mNoResultsRegExIR == null)
            mNoResultsRegExIR = Pattern.compile(
                    "<b>\\d+</b>\\s+-\\s+<b>\\d+</b>\\s+..\\s+....\\s+<b>(.*?)</b>",
                    Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mNoResultsRegExIR;
    }


    private Pattern GetNoResultsRegExPatternAR() {
        // Used for the Arabic, Iranian, Jordanian and Qatari ids, matched by prefix in
        // GetHashRegExResults.
        if (mNoResultsRegExAR == null)
            mNoResultsRegExAR = Pattern.compile(
                    "<b>\\d+</b>[^<]*?<b>\\d+</b>[^<]*?<b>(.*?)</b>",
                    Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mNoResultsRegExAR;
    }
























    private Pattern GetNoResultsRegExETPattern() {
        if (mNoResultsRegExET == null) {
            // The two alternatives are joined by string concatenation; DOTALL + CASE_INSENSITIVE
            // adds two distinct bit flags, which gives the same value as or-ing them.
            mNoResultsRegExET = Pattern.compile("(?:<font\\s+size=\\-1>[^<]*?<b>\\d+</b>\\s+\\-\\s+<b>\\d+</b>|"+
                    "<div\\s+id=prs><b>.*?</b></div><p>)[^<]*?<b>(.*?)</b>", Pattern.DOTALL + Pattern.CASE_INSENSITIVE);
    	}
        return mNoResultsRegExET;
    }
    private Pattern GetRegExGoogleLocalPattern() {
        if (mRegExGoogleLocal == null) {
            // Feeds GetURLsLocale for organic local ids; the AdWords local ids use the green-text
            // pattern instead.
            mRegExGoogleLocal = Pattern.compile("<tr class=lr><td class=ln align=\"center\">.*?dir=ltr>(.*?)</a>.*?color=#7777cc><a\\s+class=a\\s+href=\"(?:/local_url\\?q=(.*?)&amp;\\S+|\\S+)\".*?</td></tr>", Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
        }
        return mRegExGoogleLocal;
    }
    private Pattern GetRegExGoogleLocalAdwordsPattern() {
        if (mRegExGoogleLocalAdwords == null) {
            mRegExGoogleLocalAdwords = Pattern.compile("<font\\s+color=green\\s+(?:size=\\-1\\s+)*dir=ltr>(.*?)</font>", Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
        }
        return mRegExGoogleLocalAdwords;
    }
    private Pattern GetRegExGoogleVideoPattern() {
        if (mRegExGoogleVideo == null) {
            // The string is split in two only for layout; the pieces join into one expression.
            mRegExGoogleVideo = Pattern.compile("<div\\s+class=\"r.\\-title\"\\s+onclick=\"return\\s+resultClick\\('\\d+'\\)\\;\">\\s+"+
                                                "<a\\s+href=\"(.*?)(?:&q=[^\"]*?)*\"\\s+target=\"_top\">", Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
        }
        return mRegExGoogleVideo;
    }
    private Pattern GetNextRegExGoogleVideoPattern() {
        if (mNextRegExGoogleVideo == null) {
            mNextRegExGoogleVideo = Pattern.compile("<html.*href=\"(.*?)\">\\s+<div\\s+class=\"nav_next\">", Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
        }
        return mNextRegExGoogleVideo;
    }
    private Pattern GetNoResultsRegExVideoPattern() {
        if (mNoResultsRegExVideo == null) {
            mNoResultsRegExVideo = Pattern.compile("<b>\\d+</b>\\s+\\-\\s+<b>\\d+</b>\\s+of\\s+about\\s+<b>(.*?)</b>\\s+for", Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
        }
        return mNoResultsRegExVideo;
    }
    private Pattern GetNoResultsRegExImagePattern() {
        if (mNoResultsRegExImage == null) {
            mNoResultsRegExImage = Pattern.compile("of\\s+about\\s+<b><span\\s+id=maxLimit>(.*?)</span>", Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
        }
        return mNoResultsRegExImage;
    }
    private Pattern GetNoResultsRegExImagesDEPattern() {
        if (mNoResultsRegExImagesDE == null) {
            mNoResultsRegExImagesDE = Pattern.compile("</span></b>[^<]*?<b><span\\s+id=maxLimit>(.*?)</span>", Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
        }
        return mNoResultsRegExImagesDE;
    }
    private Pattern GetNoResultsRegExScholarPattern() {
        if (mNoResultsRegExScholar == null) {
            mNoResultsRegExScholar = Pattern.compile("<font\\s+size=-1\\s+color=>(?:.*?)<b>\\d+</b>\\s*\\-\\s*<b>\\d+</b>\\s+of\\s+about\\s+<b>(.*?)</b>",
                                                    Pattern.DOTALL + Pattern.CASE_INSENSITIVE);
        }
        return mNoResultsRegExScholar;
    }
    private Pattern GetRegExGoogleAccessiblePattern() {
        if (mRegExGoogleAccessible == null) {
            // Shared by the Accessible and Directory ids.
            mRegExGoogleAccessible = Pattern.compile("(?:(?:<div class=g(?:>|\\s+))+.*?class\\s*=\\s*(?:\"w\"|r)\\s*[^>]*?>\\s*)" +
                                                    "<a\\s+(?:class=l\\s+)*href\\s*=\\s*\"*(?:/url\\S+(?:q=)|\\S+?url=)*(.*?)(?:[&]sa=|>|\\s|([&]e=)|\")",
                                                    Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
    	}
        return mRegExGoogleAccessible;
    }
    private Pattern GetRegExGoogleScholarPattern() {
        if (mRegExGoogleScholar == null) {
            // Used for Google.Scholar link extraction; its next link comes from
            // GetNextRegExScholarPattern.
            mRegExGoogleScholar = Pattern.compile("(?:<p class=g(?:>|\\s+).*?class\\s*=\\s*(?:\"w\"|r)\\s*[^>]*?>[^\"]*?\\s*|<p>|<div>)" +
                                                                        "<a\\s+(?:class=l\\s+)*href\\s*=\\s*\"*(?:/url\\S+(?:q=)|\\S+?url=)*(.*?)(?:[&]sa=|>|\\s|([&]e=)|\")",
                                                                        Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
    	}
        return mRegExGoogleScholar;
    }
    private Pattern GetRegExGoogleTWPattern() {
	if (mRegExGoogleTW == null) {
            // Shared by both Taiwan ids and Google.cn.
            mRegExGoogleTW = Pattern.compile("(?:(?:<(?:div|li) class=g[^>]*?>(?:<!--m-->)?\\s*).*?(?:<td\\s+valign=top>)*|"+
                                                "<(?:div|li) class=g[^>]*?>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)\\s*"+
                                                "<h(?:3|2)\\s+class=r><a\\s+href=\"([^>]*?)\"\\s+(?:[^>]*?onmousedown=[^>]*?>|class=\\S+>)",
                                                Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
    	}
        return mRegExGoogleTW;
    }
    private Pattern GetRegExGoogleIsraelPattern() {
        if (mRegExGoogleIsrael == null) {
            // Used only for Google.co.il.
            mRegExGoogleIsrael = Pattern.compile("(?:<(?:div|li) class=g(?:>||[^>]*?>)(?:<!--m-->)*.*?<h(?:3|2)\\s+class=r>|"+
                                                                            "<td\\s+valign=top\\s+style=\"[^>]*?\"><font\\s+size=[-]\\d+>)"+
                                                                            "<a\\s+href=\"(.*?)\"(?:\\s+dir=ltr)*\\s+class=l\\s+onmousedown="+
                                                "\"return\\s+clk\\((?:this\\.href|'[^>]*?'),'','','res','\\d+',''\\)\">",
                                                                            Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
        }
        return mRegExGoogleIsrael;
    }
    private Pattern GetRegExGoogleImagePattern() {
        if (mRegExGoogleImage == null) {
            // Used only for Google.image.
            mRegExGoogleImage = Pattern.compile("dyn\\.Img\\(\"(.*?)&[^\"]*?\",", Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
        }
        return mRegExGoogleImage;
    }
    private Pattern GetRegExGoogleISPattern() {
        if (mRegExGoogleIS == null) {
            // Used for Google.is and Google.is.en.
            mRegExGoogleIS = Pattern.compile("(?:(?:<(?:div|li) class=g>(?:<!--m-->)?\\s*).*?(?:<td\\s+valign=top>)*|"+
                                                "<(?:div|li) class=g[^>]*?>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)\\s*"+
                                                "<h(?:3|2)\\s+class=r><a\\s+href=\"([^>]*?)\"\\s+(?:[^>]*?onmousedown=[^>]*?>|class=\\S+>)",
                                                Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
    	}
        return mRegExGoogleIS;
    }
    private Pattern GetNoResultsRegExPatternBH() {
        if (mNoResultsRegExBH == null) {
            mNoResultsRegExBH = Pattern.compile("<b>\\d+</b>[^<]*?<b>\\d+</b>[^<]*?<b>(.*?)</b>", Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
    	}
        return mNoResultsRegExBH;
    }
    private Pattern GetNoResultsRegExPatternSN() {
        if (mNoResultsRegExSN == null) {
            mNoResultsRegExSN = Pattern.compile("<b>\\d+</b>[^<]*?<b>\\d+</b>[^<]*?<b>(.*?)</b>", Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
    	}
        return mNoResultsRegExSN;
    }
    private Pattern GetNoResultsRegExPatternTA() {
        if (mNoResultsRegExTA == null) {
            mNoResultsRegExTA = Pattern.compile("<div\\s+id=prs><b>[^<]*?</b></div><p>&nbsp;\\s+<b>[^<]*?</b>.*?<b>(.*?)</b>", Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
    	}
        return mNoResultsRegExTA;
    }
    private Pattern GetNoResultsRegExPatternSinghalese() {
        if (mNoResultsRegExSinghalese == null) {
            mNoResultsRegExSinghalese = Pattern.compile("(?:<div\\s+id=prs><b>.*?</b></div><p>&nbsp;|<font\\s+size=\\-1>)\\s+\"<b>[^<]*?</b>\".*?<b>(.*?)</b>",
                                                                Pattern.DOTALL + Pattern.CASE_INSENSITIVE);
        }
        return mNoResultsRegExSinghalese;
    }
    private Pattern GetRegExGoogleImageDEPattern() {
        if (mRegExGoogleDE == null) {
            // Same text as the Google.image pattern, compiled into its own field for the three
            // country image ids.
            mRegExGoogleDE = Pattern.compile("dyn\\.Img\\(\"(.*?)&[^\"]*?\",", Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
        }
        return mRegExGoogleDE;
    }
    private Pattern GetNoResultsRegExPatternImagesJP() {
        if (mNoResultsRegExImagesJP == null) {
            mNoResultsRegExImagesJP = Pattern.compile("<span\\s+id=maxLimit>(.*?)</span>", Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
        }
        return mNoResultsRegExImagesJP;
    }
    private Pattern GetNoResultsRegExPatternFI() {
        if (mNoResultsRegExFI == null) {
            // Mapped to the fi country code in mRegExResults.
            mNoResultsRegExFI = Pattern.compile("Tulokset\\s+<b>\\d+</b>\\s+\\-\\s+<b>\\d+(?:</b>[^<]*?<b>suomi)*</b>[^<]*?<b>(.*?)</b>", Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
        }
        return mNoResultsRegExFI;
    }
    private Pattern GetNoResultsRegExSIPattern() {
        if (mNoResultsRegExSI == null) {
            mNoResultsRegExSI = Pattern.compile("<b>\\d+</b>.*?<b>\\d+</b>[^<]*?<b>(.*?)</b>\\s+za", Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
        }
        return mNoResultsRegExSI;
    }
    private Pattern GetNoResultsRegExLVPattern() {
        if (mNoResultsRegExLV == null) {
            mNoResultsRegExLV = Pattern.compile("<b>\\d+</b>\\s+\\-\\s+<b>\\d+</b>[^<]*?<b>(.*?)</b>", Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
        }
        return mNoResultsRegExLV;
    }
    private Pattern GetNextRegExScholarPattern() {
        // The Scholar next link is unquoted, unlike the other next patterns.
        if (mNextRegExGoogleScholar == null) {
            mNextRegExGoogleScholar = Pattern.compile("<html.*href=(.*?)><[^>]*?><br><span\\s+class=b>Next", Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
        }
        return mNextRegExGoogleScholar;
    }
    private Pattern GetNoResultsRegExTRPattern() {
        if (mNoResultsRegExTR == null) {
            mNoResultsRegExTR = Pattern.compile("<b>([^<]*?)</b>[^<]*?<b>\\d+</b>[^<]*?<b>\\d+</b>", Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
        }
        return mNoResultsRegExTR;
    }
    private Pattern GetNoResultsRegExSAPattern() {
        if (mNoResultsRegExSA == null) {
            mNoResultsRegExSA = Pattern.compile("<b>\\d+</b>[^<]*?<b>\\d+</b>[^<]*?<b>(.*?)</b>", Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
        }
        return mNoResultsRegExSA;
    }
    private Pattern GetNoResultsRegExLTPattern() {
        if (mNoResultsRegExLT == null) {
            mNoResultsRegExLT = Pattern.compile("(?:<div\\s+id=prs>|<font\\s+size=\\-1>).*<b>\\d+</b>[^<]*?<b>\\d+</b>[^<]*?<b>(.*?)</b>", Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
        }
        return mNoResultsRegExLT;
    }
    private Pattern GetRegExGoogleLVPattern() {
        if (mRegExGoogleLV == null) {
            // Used for ids starting with Google.lv.
            mRegExGoogleLV = Pattern.compile("(?:(?:<(?:div|li) class=g>(?:<!--m-->)?\\s*).*?(?:<td\\s+valign=top>)*|"+
                                                "<(?:div|li) class=g[^>]*?>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)\\s*"+
                                                "<h(?:3|2)\\s+class=r><a\\s+href=\"([^\"]*?)(?:%3C[^\"]*?)*\"\\s+(?:[^>]*?onmousedown=[^>]*?>|class=\\S+>)",
                                                Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
        }
        return mRegExGoogleLV;
    }
    private Pattern GetRegExGoogleBanPattern() {
        // Compiled on first use by IsBanned(String).
        if (mRegExGoogleBan == null) {
            mRegExGoogleBan = Pattern.compile("(<title>\\s*403 Forbidden\\s*</title>)", Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
        }
        return mRegExGoogleBan;
    }
    public String GetSubmissionURL(String name) {
        // Any id containing AdWords gets the ad-service address; every other id gets the
        // URL-submission page.
        if (name.indexOf("AdWords") >= 0 ) {
            return "https://adwords.google.com/select";
        } else {
            return "http://www.google.com/addurl/?continue=/addurl";
        }
    }

    public String GetGroupParent(String GroupName) {
    	// The plain, AdWords and unfiltered roots have no parent.
    	if (GroupName.equals("Google") || GroupName.equals("Google.AdWords") || GroupName.equals("Google.unfiltered")) {
    		return null;
    	}
    	// Any other AdWords id is grouped under Google.AdWords, and everything else, data-center
    	// entries included, under Google.
    	if (GroupName.indexOf("AdWords") >= 0 ) {
            return "Google.AdWords";
        }
    	return "Google";
    }

    public String GetDescriptionURL(String name) {
        // AdWords ids get their own description page; every other id shares one.
        if (name.indexOf("AdWords") >= 0) {
            return "googleadwords.html";
        }
            return "google.html";
    }
    public String GetImageURL(String name) {
        // AdWords ids get their own image name; every other id shares one.
        if (name.indexOf("AdWords") >= 0) {
            return "googlead.gif";
        }
        return "google.gif";
    }

    public void AddSearchEngineLocale(String Name, String Locale, String host, String Query, String Start) {
        // The table is created on demand, so mLocales stays null until the first locale is added.
        if (mLocales == null) {
            mLocales = new Hashtable();
        }
        // Each locale yields two ids, the organic "Google.local." one and its AdWords twin, each
        // with its own LocalObject built from the same arguments. Adding the same name again
        // replaces both entries.
        mLocales.put("Google.local." + Name, new LocalObject(Name, Locale, host, Query, Start));
        mLocales.put("Google.AdWords.local." + Name, new LocalObject(Name, Locale, host, Query, Start));
    }

    /**
     * Keeps the country and region of a stored preview location, which the settings manager offers
     * for that country.
     */
    public void AddPreviewToolConfiguration(String host, String countryName, String countryCode,
            String regionName, String regionCode, String city, String languageCode) {
        // An entry without a country code, or without a non-empty region code, is not stored.
        if (countryCode == null || regionCode == null || regionCode.length() == 0) {
            return;
        }
        // Country codes are upper-cased, so "us" and "US" share one list.
        ArrayList regions = (ArrayList) mPreviewRegions.get(countryCode.toUpperCase());
        if (regions == null) {
            regions = new ArrayList();
            // The empty first entry stands for the whole country, ahead of any region.
            regions.add("");
            mPreviewRegions.put(countryCode.toUpperCase(), regions);
        }
        // A region code already listed is not added twice: adding "NY" twice for "us" leaves the
        // list as "", "NY".
        if (!regions.contains(regionCode)) {
            regions.add(regionCode);
        }
        // Without a name, GetRegionDisplayName shows the code itself.
        if (regionName != null) {
            mPreviewRegionNames.put(regionCode, regionName);
        }
    }

    /**
     * The regions known for the country, after an empty code for the whole country; null for none.
     */
    public String[] GetRegionCodes(String countryCode) {
        // Upper-casing makes the lookup ignore the case of the country code; a null code or an
        // unknown country gives null.
        ArrayList regions = countryCode == null ? null : (ArrayList) mPreviewRegions.get(countryCode.toUpperCase());
        return regions == null ? null : (String[]) regions.toArray(new String[regions.size()]);
    }

    public String GetRegionDisplayName(String regionCode) {
        String name = (String) mPreviewRegionNames.get(regionCode);
        // Codes without a stored name are shown as they are.
        return name != null ? name : regionCode;
    }

    /**
     * The translation languages, after an empty code for no language.
     */
    public String[] GetLanguages() {
        // The list is built anew on every call, so inserting the empty code at index 0 leaves the
        // array from GetTranslationLanguages untouched.
        ArrayList languages = new ArrayList(Arrays.asList(GetTranslationLanguages()));
        languages.add(0, "");
        return (String[]) languages.toArray(new String[languages.size()]);
    }

    /**
     * The language codes the engines' bundle names ("language.xx"), sorted.
     */
    public String[] GetTranslationLanguages() {
        ArrayList languages = new ArrayList();
        // Every bundle key that starts with "language." contributes the rest of the key:
        // "language.fr" gives "fr".
        Enumeration keys = GetResourceBundle().getKeys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            if (key.startsWith("language.")) {
                languages.add(key.substring("language.".length()));
            }
        }
        // Natural string order, so "pt" sorts before "pt-BR".
        Collections.sort(languages);
        return (String[]) languages.toArray(new String[languages.size()]);
    }

    public String GetSourceName() {
        return "Google";
    }

    public String GetURL(Query q, String langCode, String translationLangCode) {
        try {
            // The pair is joined by an encoded bar and the keyword is URL-encoded: "en", "fr" and
            // "red car" give a langpair of "en%7Cfr" and a text of "red+car".
            return kTranslateURL + langCode + "%7C" + translationLangCode + "&text=" + URLEncoder.encode(q.GetName(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always available on the Java platform, but the checked exception must still
            // be caught; null stands for no address.
            return null;
        }
    }

    /**
     * The text of the translation box of the page, without its tags; null when it has none.
     */
    public String GetTranslation(String page) {
        Matcher m = kTranslationRegEx.matcher(page);
        // Tags inside the box are removed and the text trimmed; entities such as "&amp;" are left
        // as they are.
        return m.find() ? m.group(1).replaceAll("<[^>]*>", "").trim() : null;
    }

    public String[] GetDidYouMeanSourceNames() {
        // A single source, named by the plain engine id.
        return new String[] { "Google" };
    }

    public String GetDidYouMeanSourceDisplayName(String name) {
        // Reuses the full display-name logic, language and country suffix included.
        return GetDisplayName(name);
    }

    /**
     * The engine's own results page for the keyword, which offers a spelling when it has one.
     */
    public String GetDidYouMeanURL(Query q, String name) {
        try {
            // Page one of the id's own search is used; any failure while building it, an unknown
            // id included, becomes null.
            return GetQueryURL(q, 0, name).toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The spelling the results page suggests, without its tags; null when it suggests none.
     */
    public String GetCorrectSpelling(String page, String name) {
        Matcher m = kSpellRegEx.matcher(page);
        // Inner tags of the suggestion anchor are removed and the text trimmed, as in
        // GetTranslation.
        return m.find() ? m.group(1).replaceAll("<[^>]*>", "").trim() : null;
    }

    /**
     * Configuration numbers never count as banned here; only page content is checked.
     */
    public boolean IsBanned(int configuration) {
    	return false;
    }

    public boolean IsBanned(String page) {
        // A missing page is reported as not banned.
        if (page == null) {
            return false;
        }
        // A 403 Forbidden title anywhere in the page counts as a ban.
        if (GetRegExGoogleBanPattern().matcher(page).find()) {
            return true;
        }
        return false;
    }
}
