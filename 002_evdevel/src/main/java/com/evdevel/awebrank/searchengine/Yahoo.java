/*
 * Drives many Yahoo search variants through one class: regional, mobile, sponsored, directory,
 * video, image and local sites are each a server name registered in the constructor, and each
 * method branches on that name. GetQueryURL with startNumber 0 builds a first-page URL from a base
 * address plus variant-specific parameters. The fetched HTML goes to ExtractURLsFromPage, which
 * appends result links via GetURLsFromPage and stores the next-page link in mNextPageURL. Calls
 * with a non-zero startNumber reuse that stored link, so fetching and extracting must alternate.
 * ExtractResultsFromPage reads the reported total count with per-variant patterns.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * Server names containing a dot are resolved to a country and language through the properties
 * registered in the constructor, while names without a dot skip that lookup in GetHashRegExResults
 * and GetDisplayName1. Names that start with yahoo.local come from AddSearchEngineLocale rather
 * than from the constructor. Names that start with Yahoo.sponsored get shared handling in display,
 * parsing, last-page and grouping code.
 */
public class Yahoo extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEngine3, ISearchEnginePageN , ISearchEngineParser, ISubmitter, ISearchEngine4, ISearchEngineWithLocalSettings, IUserAgent,ISearchEngineBan{

		/**
		 * Default page size.
		 */
		private static final int kDefaultResultsPerPage = 10;
		/**
		 * Group 1 is the HTML between the web results heading and the first of two later markers,
		 * found by the lazy .*?. GetURLsFromPage scans only that slice for tw, so links outside it
		 * are not collected; with no match, the whole page is scanned.
		 */
		private static final String kRegExOmitSharedResultsTW = "<div\\s+class=yschhd><h2>WEB\\s+RESULTS</h2></div>(.*?)(?:<div\\s+id=\"mdle_kp\"\\s+class=\"srp\\-plug\\-in\">|<div\\s+id=yschsec>)";
	/**
	 * Used for ar and mx. Group 1 runs from the web heading to the first south block or sponsored
	 * heading, so links after that point are left out of the scan.
	 */
	private static final String kRegExOmitSharedResultsAR = "<div\\s+id=\"web\"><h2>(.*?)(?:<div\\s+class=yschasouthttl>|RESULTADOS\\s+PATROCINADOS)";
	/**
	 * Used for br. Group 1 starts at the first list item after the web results heading and its
	 * ordered-list tag, and ends at the first south block.
	 */
	private static final String kRegExOmitSharedResultsBR = "RESULTADOS\\s+DA\\s+WEB</h2>(?:</div>)*<ol\\s+start[^>]*?>\\s*<li>(.*?)<div\\s+class=yschasouthttl>";
	private static final String kName = "Yahoo Engines";
	/**
	 * Used both to percent-encode the query for tw and hk and as the value of the ei parameter, so
	 * the query bytes and the declared charset agree.
	 */
	private static final String kEncodingZHTW = "Big5";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/yahoo.gif";
	/**
	 * With DOTALL, the greedy <html.* runs to the end of the page and backtracks, so group 1 is
	 * the href of the last anchor whose text begins with Next, not the first.
	 */
	private static final String kRegExYahooVideoNext = "<html.*href=\"([^\"]*?)\"[^>]*?>\\s+Next";
	/**
	 * Group 1 is the href of the heading link inside each resultMeta block on a video results
	 * page.
	 */
	private static final String kRegExYahooVideo = "<div\\s+class=\"resultMeta\">\\s+<h2><a\\s+href=\"([^\"]*?)\"[^>]*?>";
	/**
	 * Group 1 is the text after "1 - 20 of" up to the next whitespace, the total count that
	 * ExtractResultsFromPage hands to GetSearchResults.
	 */
	private static final String kRegExNoResultsYahooVideo = "\\d+\\s*\\-\\s*\\d+\\s+of\\s+(.*?)\\s+";
	private static final String kRegExYahooDir = "<li>(?:<div>)*<a\\s+class=yschttl\\s+href=\"(?:http://\\S+[.](?:yahoo)[.]\\S+?(?:/[*][*]))*(.*?)\"";
	/**
	 * Matches text like "1 - 10 of about 1,234 for"; group 1 is the count between "about" and
	 * "for".
	 */
	private static final String kRegExNoResultsYahooUnfiltered = "<span\\s+id=\"infotext\"><p>\\d+\\s+-\\s+\\d+\\s+of\\s+about\\s+(.*?)\\s+for";
	private static final String kRegExCaFrDir = "(?:<li><a\\s+class=yschttl\\s+id=\"|<li><a\\s+class=\\S+\\s+href=\")(?:\\S*http(?:[:]//|%3a)\\S+[.](?:yahoo|inktomi|imageinclude)[.]\\S+?(?:/[*]-|/[?]|[?]u=|/[*][*]|%3Fu%3D|%3fu=|url%253d))*(?:\\S+/[*])*(.*?)(?:\"|&|%26)";
	/**
	 * The optional redirect prefix and any #search fragment lie outside group 1, so the captured
	 * href is the bare target URL.
	 */
	private static final String kRegExJP = "<div(?:\\s+class=\"\\S+\")*>(?:<h2>[^<]*?</h2>)*<h\\d+>+<a\\s+class=\"*yschttl\"*\\s+(?:id=\"\\S+\"\\s+)*href=\"(?:(?:http://|http%3A)\\S+[.](?:search.yahoo|yahoo)[.]\\S+?(?:/[*]-|/[*][*]|[?]u=))*(.*?)(?:#search[^\"]*?)*\"";
	/**
	 * Group 1 is the href of each anchor that opens in a new window inside a list heading.
	 */
	private static final String kRegExCN = "<li>\\s+<h3>[^\"]*?<a\\s+href=\"(.*?)\"[^>]*?target=\"_blank\"";
	/**
	 * Greedy <html.* makes group 1 the href of the last anchor carrying class nxt. GetNext then
	 * joins it to the cn base URL through GetNextWithPrefix.
	 */
	private static final String kNextRegExCN = "<html.*href=\"(.*?)\"\\s+class=\"nxt\"";
	/**
	 * Matches the next-page anchor in the yschnxtb block whose content starts with the nextimg
	 * span.
	 */
	private static final String kNextRegExTW = "<div\\s+id=\"*yschnxtb\"*><big><a\\s+href=\"(.*?)\"><span class=\"nextimg\">";
	private static final String kNextRegExJP = "<html.*<big\\s+id=\"yschnxtb\"><a href=\"(?:http://\\S+[.](?:yahoo)[.]\\S+?(?:[*]-|/[?]|/[*][*]))*(?:\\S+/[*])*(.*?)\"><b>";
	private static final String kNextRegExHK = "<div\\s+id=yschnxtb><big><a\\s+href=\"(?:\\S*http://\\S+[.](?:yahoo)[.]\\S+?(?:/[*][*]))*(.*?)\"";
	/**
	 * Each kNoResults pattern puts the total result count in group 1; ExtractResultsFromPage reads
	 * the first match only. Here the count is the text between "1 - 10" and the first strong tag.
	 */
	private static final String kNoResultsRegExTH = "<div\\s+id=\"results\"><div\\s+id=\"info\"><p><span\\s+id=\"infotext\"><p>\\d+\\s+\\-\\s+\\d+\\s+(.*?)\\s+<strong>";
	private static final String kNoResultsRegExJP = "<strong>\\d+\\S+1\\d+</strong>.*?<strong>(.*?)</strong>";
	/**
	 * Group 1 starts after the non-digit text that follows the class attribute and ends four
	 * characters before a digits-dot sequence, as the pattern is written.
	 */
	private static final String kNoResultsRegExCN = "class=\"(?:rltnum|rn|num)\">\\D+(.*?)....\\d+\\.[^<]*?(?:</div>|</span>)*";
	private static final String kNoResultsRegExTW = "</h1><p><strong>[^<]*?</strong>.....(.*?).....\\d+\\s+\\-\\s+\\d+";
	private static final String kNoResultsRegExHK = "<div\\s+id=yschinfo>.*?</strong>\\s*\\S*\\s+(.*?)\\s+";
	/**
	 * For "<p>1 - 10 de aproximadamente 2.340 para", group 1 is "2.340". The aproximadamente word
	 * is optional and the count may end at para, de or sobre.
	 */
	private static final String kNoResultsRegExBr = "<p>\\d+\\s+.*\\s+\\d+\\s+de\\s+(?:aproximadamente\\s+)*(.*?)\\s+(?:para|de|sobre)";
	private static final String kNoResultsRegExCt = "<p>\\d+\\s+.\\s+\\d+\\s+[^\"]*?\\s+(.*?)\\s+per";
	private static final String kNoResultsRegExEs = "<span\\s+id=\"infotext\"><p>\\d+\\s+\\-\\s+\\d+\\s+de\\s+aproximadamente\\s+(.*?)\\s+de\\s+<strong>";
	private static final String kNoResultsRegExDe = "<span\\s+id=\"infotext\"><p>\\d+\\s+\\-\\s+\\d+\\s+von\\s+etwa\\s+(.*?)\\s+";
	private static final String kNoResultsRegExFr = "<span\\s+id=\"infotext\"><p>\\d+\\s+\\-\\s+\\d+\\s+sur\\s+environ\\s+(.*?)\\s+pour";
	private static final String kNoResultsRegExIt = "<span\\s+id=\"infotext\"><p>\\d+\\s+\\-\\s+\\d+\\s+di\\s+circa\\s+(.*?)\\s+per\\s+<strong>";
	/**
	 * For "<p>1-10 de <span id="infototal">5,000</span>", group 1 is "5,000", taken straight from
	 * the span.
	 */
	private static final String kNoResultsRegExMx = "<p>\\d+\\-\\d+\\s+de\\s+<span\\s+id=\"infototal\">(.*?)</span>";
	/**
	 * Group 1 is the text inside an em tag that follows a closing anchor, closing div or line
	 * break. Sponsored pages are parsed with this and its two variants below.
	 */
	private static final String kSponsored = "(?:</a>|</div>|<br/>\\s+)<em>(.*?)</em>";
	/**
	 * The leading closing tag is optional here, unlike kSponsored, so any em element on the page
	 * matches.
	 */
	private static final String kSponsoredJP = "(?:</a>|</div>|<br/>\\s+)*<em>(.*?)</em>";
	/**
	 * Only a closing anchor or div may come before the em tag; a line break does not count.
	 */
	private static final String kSponsoredMX = "(?:</a>|</div>)<em>(.*?)</em>";;
	/**
	 * Greedy (.*) with DOTALL makes group 1 everything after the Mobile Web Results heading, to
	 * the end of the page. GetURLsFromPage scans only that tail for mobile variants.
	 */
	private static final String kExcludeMobileWebResultsRegEx = "<h2>Mobile\\s+Web\\s+Results(.*)";
	/**
	 * Picks the last anchor whose text starts with More; the link is joined to the mobile base URL
	 * in GetNext.
	 */
	private static final String kMobileNextRegEx = "<html.*<a\\s+href=\\s*\"(.*?)\">More(?:\\s+Mobile\\s+Web)*";
	/**
	 * Skips one of several redirect forms before group 1 and stops at the first of several known
	 * suffixes or the closing quote. The result is the target URL without the wrapper.
	 */
	private static final String kMobileRegExUK = "<div\\s+class=\"h\"><a\\s+href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:ejoint|yahoo)[.]\\S+?(?:\\?url=|;url=|\\d+_[^\"]*?/|__/\\d+/))*(?:\\S+displayurl=)*(.*?)(?:&amp;[.]done=.*?\"|\"|;wap\\S*\"|\\?tc-img=n\")>";
	/**
	 * For "(1 to 10 of 250)", group 1 is "250". The DE, IT and FR variants below differ only in
	 * the connecting words.
	 */
	private static final String kNoResultsRegExMobileUK = "\\(\\d+\\s+to\\s+\\d+\\s+of\\s+(.*?)\\s*\\)";
	private static final String kMobileDENextRegEx = "<html.*<a\\s+href=\"([^>]*?)\">Mehr";
	private static final String kNoResultsRegExMobileDE = "\\(\\d+\\s+bis\\s+\\d+\\s+von\\s+(.*?)\\s*\\)";
	private static final String kMobileITNextRegEx = "<html.*<a\\s+href=\\s*\"(.*?)\">Altro";
	private static final String kNoResultsRegExMobileIT = "\\(\\d+\\s+a\\s+\\d+\\s+di\\s+(.*?)\\s*\\)";
	private static final String kMobileFRNextRegEx = "<html.*<a\\s+href=\\s*\"(.*?)\">Suiv";
	private static final String kNoResultsRegExMobileFR = "\\(\\d+\\s+.\\s+\\d+\\s+de\\s+(.*?)\\s*\\)";
	private static final String kMobileESNextRegEx = "<html.*<a\\s+href=\\s*\"(.*?)\">M.s";
	/**
	 * Four anchor forms can open a result. An optional tracking or redirect prefix is skipped, and
	 * group 1 ends at a quote, an ampersand or an encoded separator.
	 */
	private static final String kRegExRU = "(?:(?:<li>)*(?:<div>)*<a\\s+class=yschttl\\s+id=\"|<h3><a\\s+class=\"yschttl\"\\s+href=\"|(?:<li>)*\\s*(?:<div>)\\s*(?:<h3>)*\\s*<a\\s+class=[^<]*?\\s+href=\"|<li><h3><a\\s+class=\"yschrestit\"\\s+href=\")(?:\\S*http(?:[:]//|%3a)\\S+[.]*(?:doubleclick|yahoo|inktomi|imageinclude|pttf|wrs|decdna|clickmanage)[.]\\S+?(?:/[*]-|/[?]|[?]u=|/[*][*]|%3Fu%3D|%3fu=|url%253d|%2526t%253D|b.%25253f|\\d+[/]\\d+[/]|%2526u%253[D]*|%253Bx%253F))*(?:\\S+/[*])*(.*?)(?:\"|&|%253|%26y)";
	private static final String kNoResultsRegExRU = "<div\\s+id=yschinfo><h1>.*?</h1><p>\\d+\\s+-\\s+\\d+\\s+(.*?)\\s+<strong>";
	/**
	 * Like the regional result pattern, but it only matches list items whose anchor opens in a new
	 * window with class yschttl.
	 */
	private static final String kRegExHK = "<li>\\s+<div><a\\s+target=\"_blank\"\\s+class=yschttl\\s+href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.]*(?:yahoo|inktomi|imageinclude|pttf|wrs)[.]\\S+?(?:/[*]-|/[?]|[?]u=|/[*][*]|%3Fu%3D|%3fu=|url%253d|%2526t%253D|EXP=\\d+/[*][*]))*(?:\\S+/[*])*(.*?)(?:\"|&|%26)";
	/**
	 * Greedy <html.* selects the last Next anchor; quotes may be double or single, and a Yahoo
	 * redirect prefix is left out of group 1.
	 */
	private static final String kNextRegExYahooIndia = "<html.*(?:<div id=yschnxtb><big>)*<a\\s+href\\s*=\\s*(?:\"|')*(?:http://\\S+[.](?:yahoo)[.]\\S+?(?:[*]-|/[?]|/[*][*]))*(?:\\S+/[*])*(.*?)(?:\"|')\\s*>Next";
	private static final String kNoResultsRegExIN = "<span>\\d+\\s+.\\s+\\d+\\s+of\\s+about\\s+(.*?)\\s+.[^\"]*?</span>";
	private static final String kNoResultsRegExVN = "<div\\s+id=\"info\"><span>\\d+\\s+-\\s+\\d+\\s+trong\\s+khong\\s+(.*?)\\s+\\-";
	private static final String kNoResultsRegExPL = "<p>\\s+\\d+\\s+\\-\\s+\\d+\\s+of\\s+about\\s+(.*?)\\s+for";
	private static final String kNoResultsRegExIE = "<span\\s+id=\"infotext\"><p>\\d+\\s+\\-\\s+\\d+\\s+of\\s+about\\s+(.*?)\\s+for";
	private static final String kNoResultsRegExID = "<div\\s+id=\"info\"><p><span\\s+id=\"infotext\"><p>\\d+\\s+\\-\\s+\\d+\\s+dari\\s+sekitar\\s+(.*?)\\s+untuk";
	private static final String kNoResultsRegExUK = "<span\\s+id=\"infotext\"><p>\\d+\\s*\\-\\s*\\d+\\s+of\\s+about\\s+(.*?)\\s+for\\s+<strong>";
	/**
	 * Two groups per listing row: group 1 is the business name from the fn org anchor, and group 2
	 * is the link or faded text that follows. GetURLsLocale receives both.
	 */
	private static final String kRegExLocal = "<tr class=\"yls-rs-listinfo\">.*?<td\\s+class=\"yls-rs-bizinfo\"><a\\s+href=[^>]*?class=\"fn\\s+org\\s+yltiefix\"[^>]*?>(.*?)</a>.*?(?:<a\\s+class=.*?href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:yahoo|anrdoezrs)[.]\\S+(?:/[*][*]|%3Furl=))*|<div\\s+class=\"(?:[^>]*?)fade\">)(.*?)(?:\"|\\s+<a).*?</tr>";
	private static final String kNextRegExYahooLocal = "<html.*href=\"(.*?)\"\\s+class=\"yls[-]gl[-]pagarrow\">Next";
	private static final String kNextRegExVietnam="<html.*<a\\s+id=\"pg\\-next\"\\s+href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:yahoo)[.]\\S+?(?:\\d+/\\*\\*))*(.*?)\">T..p\\s+theo";
	private static final String kNextRegExIndonesia="<html.*href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:yahoo)[.]\\S+?(?:\\d+/\\*\\*))*(.*?)\">Berikutnya";
	private static final String kRegExBR = "(?:(?:<li>)*(?:<div>)*<a\\s+class=yschttl\\s+id=\"|(?:<li>)*\\s*(?:<div>)\\s*(?:<h3>)*\\s*<a\\s+class=[^<]*?\\s+href=\"|<li><h3><a\\s+class=\"yschrestit\"\\s+href=\")(?:\\S*http(?:[:]//|%3a)\\S+[.]*(?:doubleclick|yahoo|inktomi|imageinclude|pttf|wrs|decdna|clickmanage)[.]\\S+?(?:/[*]-|/[?]|[?]u=|/[*][*]|%3Fu%3D|%3fu=|url%253d|%2526t%253D|b.%25253f|\\d+[/]\\d+[/]|%2526u%253[D]*))*(?:\\S+/[*])*(.*?)(?:\"|&)";
	private static final String kRegExKR = "<dt>\\s+<a\\s+href=\"http://(?:\\S+\\d+[/][*][*])*(.*?)\"\\s+target=\"_blank\">";
	/**
	 * Matches the last single-quoted href that wraps the fixed next-page image.
	 */
	private static final String kNextRegExKR = "<html.*href='(.*?)'><img\\s+src='http\\://img\\.yahoo\\.co\\.kr/search/v1/b_next.gif'>";
	/**
	 * Group 1 is the count inside the bracketed summary, between a leading word and a trailing
	 * word that comes before the digit range.
	 */
	private static final String kNoResultsRegExKR = "<span\\s+class=\"a\">\\[\\s+[^<]*?\\s+(.*?)\\s+[^<]*?\\s+\\d+\\-\\d+\\]";
	private static final String kNoResultsRegExLocal = "of\\s+<strong\\s+id=\"yls\\-rs\\-result\\-total\">(.*?)</strong>";
	/**
	 * Group 1 is the quoted value assigned to itit of an entry in the storetds script array.
	 */
	private static final String kRegExImages = "storetds\\[\\d+\\]\\.itit=\"(.*?)\"";
	private static final String kNoResultsRegExImages = "\\d+\\s*\\-\\s*\\d+</cite>\\s+of\\s+about\\s+(.*?)\\s+for";
	/**
	 * Server-name constants compared against the name passed into each method; they must match the
	 * keys used in mImagePaths, mProperties and mCountryURLHash.
	 */
	private static final String kYahooNorgeSEName = "no.search.yahoo.com";
	private static final String kIndiaSEName = "in.search.yahoo.com";
	private static final String kYahooMobile = "Yahoo.Mobile";
	private static final String kYahooMobileUK = "Yahoo.Mobile.UK";
	private static final String kYahooMobileDE = "Yahoo.Mobile.DE";
	private static final String kYahooMobileIT = "Yahoo.Mobile.IT";
	private static final String kYahooMobileFR = "Yahoo.Mobile.FR";
	private static final String kYahooMobileES = "Yahoo.Mobile.ES";
	private static final String kYahooMobileJP = "Yahoo.Mobile.JP";
	private static final String kYahooMobileJPAU = "Yahoo.Mobile.JP.au";
	private static final String kRusiaSEName = "ru.search.yahoo.com";
	private static final String kFinlandSEName = "fi.search.yahoo.com";
	private static final String kYahooUnfiltered = "yahoo.unfiltered";
	private static final String kMalaysiaSEName = "yahoo.malaysia";
	private static final String kSwitzerlandItaly = "chit.search.yahoo.com";
	private static final String kPhilipineSEName = "ph.search.yahoo.com";
	private static final String kKoreaSEName = "kr.search.yahoo.com";
	private static final String kQuebecSEName = "qc.search.yahoo.com";
	private static final String kYahooImages = "images.search.yahoo.com";	
	/**
	 * Cached by GetArBrNextPattern; stays null until br or ar first needs a next link.
	 */
	private static Pattern mPatternNextBrAr = null;
	/**
	 * Maps "yahoo.local.<command>" keys to LocalObject entries. It is null until
	 * AddSearchEngineLocale first runs, and it is per instance, unlike the patterns.
	 */
	private Hashtable mLocales;
	/**
	 * These fields are static and stay null until their getter first runs. One compiled Pattern is
	 * then reused by every Yahoo instance.
	 */
	private static Pattern mRegExOmitSharedResults;
	private static Pattern mRegExOmitSharedResultsHK;
	private static Pattern mRegExOmitSharedResultsTW;
	private static Pattern mRegExOmitSharedResultsPL;
	private static Pattern mRegExOmitSharedResultsAR;
	private static Pattern mRegExOmitSharedResultsBR;
	private static Pattern mRegExYahooVideoNext;
	private static Pattern mRegExYahooVideo;
	private static Pattern mRegExNoResultsYahooVideo;
	private static Pattern mRegExYahooDir;
	private static Pattern mRegExCountries;
	private static Pattern mRegExYahooGroup;
	private static Pattern mRegExYahoo;
	private static Pattern mRegExYahooTextLinks;
	private static Pattern mRegExNoResultsYahooUnfiltered;
	private static Pattern mRegExCaFrDir;
	private static Pattern mRegExJP;
	private static Pattern mRegExCN;
	private static Pattern mNextRegExCN;
	private static Pattern mNextRegExCountries;
	private static Pattern mNextRegExTH;
	private static Pattern mNextRegExCom;
	private static Pattern mNextRegExTW;
	private static Pattern mNextRegExJP;
	private static Pattern mNextRegExHK;
	private static Pattern mNoResultsRegEx;
	private static Pattern mNoResultsRegExCountries;
	private static Pattern mNoResultsRegExTH;
	private static Pattern mNoResultsRegExJP;
	private static Pattern mNoResultsRegExCN;
	private static Pattern mNoResultsRegExTW;
	private static Pattern mNoResultsRegExHK;
	private static Pattern mNoResultsRegExBr;
	private static Pattern mNoResultsRegExCt;
	private static Pattern mNoResultsRegExEs;
	private static Pattern mNoResultsRegExDe;
	private static Pattern mNoResultsRegExFr;
	private static Pattern mNoResultsRegExIt;
	private static Pattern mNoResultsRegExMx;
	private static Pattern mSponsored;
	private static Pattern mSponsoredJP;
	private static Pattern mSponsoredMX;
	private static Pattern mExcludeMobileWebResultsRegEx;
	private static Pattern mMobileNextRegEx ;
	private static Pattern mMobileRegExUK;
	private static Pattern mNoResultsRegExMobileUK;
	private static Pattern mMobileDENextRegEx ;
	private static Pattern mNoResultsRegExMobileDE;
	private static Pattern mMobileITNextRegEx ;
	private static Pattern mNoResultsRegExMobileIT;
	private static Pattern mMobileFRNextRegEx ;
	private static Pattern mNoResultsRegExMobileFR;
	private static Pattern mMobileESNextRegEx ;
	private static Pattern mRegExRU;
	private static Pattern mNoResultsRegExRU;
	private static Pattern mNextRegExRU;
	private static Pattern mRegExHK;
	private static Pattern mNextRegExYahooIndia;
	private static Pattern mNoResultsRegExIN;
	private static Pattern mNoResultsRegExVN;
	private static Pattern mNoResultsRegExPL;
	private static Pattern mNoResultsRegExIE;
	private static Pattern mNoResultsRegExID;
	private static Pattern mNoResultsRegExUK;
	private static Pattern mRegExLocal;
	private static Pattern mNextRegExYahooLocal;
	private static Pattern mRegExTaiwan;
	private static Pattern mOmitRegJPMobile;
	private static Pattern mRegJPMobile;
	private static Pattern mNextRegJPMobile;
	private static Pattern mNextRegVietnam;
	private static Pattern mNextRegIndonesia;
	private static Pattern mRegExBR;
	private static Pattern mRegExKR;
	private static Pattern mNextRegKR;
	private static Pattern mNoResultsRegExKR;
	private static Pattern mNoResultsRegExLocal;
	private static Pattern mRegExImages;
	private static Pattern mNoResultsRegExImages;
	/**
	 * Maps a country code to its total-count pattern. It is static but rebuilt by InitHashRegEx in
	 * every constructor call, so each new instance swaps in an equal table.
	 */
	private static Hashtable mRegExResults = null;
	/**
	 * Page sizes offered for any server; GetPageOptions returns this same array, not a copy.
	 */
	private static int[] mPageOptions = {10, 15, 20, 30, 40, 100};
	/**
	 * Base search address per server name. GetQueryURL falls back to a country-built host when a
	 * name is missing, and GetNext uses the mobile entries to complete next links.
	 */
	private HashMap mCountryURLHash = new HashMap();
	private static String kAU = "http://au.search.yahoo.com/search";
	private static String kUK = "http://uk.search.yahoo.com/search/ukie" ;
	private static String kYahooDir = "http://search.yahoo.com/search/dir" ;
	private static String kYahooUrl = "http://search.yahoo.com/search";
	private static String kYahooMobileUrl = "http://us.m.yahoo.com";
	private static String kYahooMobileUKUrl = "http://uk.wap.yahoo.com" ;
	private static String kYahooMobileDEUrl = "http://de.wap.yahoo.com" ;
	private static String kYahooMobileITUrl = "http://it.wap.yahoo.com" ;
	private static String kYahooMobileFRUrl = "http://fr.wap.yahoo.com" ;
	private static String kYahooMobileESUrl = "http://es.wap.yahoo.com" ;
	private static String kYahooMobileJPUrl = "http://ws.mobile.yahoo.co.jp" ;
	private static String kYahooVideoUrl = "http://video.yahoo.com/search";
	/**
	 * This base ends in a slash, so GetQueryURL appends "search?p=" rather than "?p=" for ru and
	 * fi.
	 */
	private static String kRU = "http://ru.search.yahoo.com/" ;
	private static String kFI = "http://fi.search.yahoo.com/" ;
	private static String kQuebecURL = "http://qc.search.yahoo.com/search";
	private static String kImagesURL = "http://images.search.yahoo.com/search";
	private static final String kImagePathYahoo = "com/evdevel/awebrank/searchengine/yahoo.gif";
	/**
	 * Prefix of every local entry key. startsWith checks on it route local engines in URL
	 * building, parsing and display.
	 */
	private static final String kYahooLocal="yahoo.local";
	private static final String kArgentina = "ar.search.yahoo.com";
	private static final String kBrasil= "br.busca.yahoo.com";
	private static final String kChina = "cn.websearch.yahoo.com";

	/**
	 * Registers every built-in variant. It fills the shared count-pattern table, the icon path per
	 * server, and a SearchEngineProperties per server with country array, language array, category
	 * and two flags. Further variants are added through AddSubSearchEngine, and base URLs last
	 * through InitYahooHash.
	 */
	public Yahoo() {
		super();
		// Builds mRegExResults, which GetHashRegExResults needs whenever ExtractResultsFromPage
		// reaches its default branch.
		InitHashRegEx();

		// Each key placed here becomes a selectable engine: GetSubSearchEngineList lists the keys
		// of mImagePaths.
		mImagePaths.put("Yahoo.Video", "com/evdevel/awebrank/searchengine/yahoo.gif");
		mImagePaths.put("Yahoo", "com/evdevel/awebrank/searchengine/yahoo.gif");
		mImagePaths.put("Yahoo.Directory", "com/evdevel/awebrank/searchengine/yahoo.gif");
		mImagePaths.put("pl.search.yahoo.com", "com/evdevel/awebrank/searchengine/pl.gif");
		mImagePaths.put("nl.search.yahoo.com", "com/evdevel/awebrank/searchengine/nl.gif");
		mImagePaths.put("ch.search.yahoo.com", "com/evdevel/awebrank/searchengine/ch.gif");
		mImagePaths.put("chfr.search.yahoo.com","com/evdevel/awebrank/searchengine/ch.gif");
		mImagePaths.put("ct.search.yahoo.com", "com/evdevel/awebrank/searchengine/yahoo.gif");
		mImagePaths.put("tw.search.yahoo.com", "com/evdevel/awebrank/searchengine/tw.gif");
		mImagePaths.put("fr.search.yahoo.com", "com/evdevel/awebrank/searchengine/fr.gif");
		mImagePaths.put("de.search.yahoo.com", "com/evdevel/awebrank/searchengine/de.gif") ;
		mImagePaths.put("it.search.yahoo.com", "com/evdevel/awebrank/searchengine/it.gif") ;
		mImagePaths.put("es.search.yahoo.com", "com/evdevel/awebrank/searchengine/es.gif") ;
		mImagePaths.put("uk.search.yahoo.com", "com/evdevel/awebrank/searchengine/uk.gif") ;
		mImagePaths.put("ie.search.yahoo.com", "com/evdevel/awebrank/searchengine/ie.gif") ;
		mImagePaths.put("sg.search.yahoo.com", "com/evdevel/awebrank/searchengine/sg.gif");
		mImagePaths.put("ar.search.yahoo.com", "com/evdevel/awebrank/searchengine/ar.gif");
		mImagePaths.put("br.busca.yahoo.com", "com/evdevel/awebrank/searchengine/br.gif");
		mImagePaths.put("ca.search.yahoo.com", "com/evdevel/awebrank/searchengine/ca.gif");
		mImagePaths.put("cf.search.yahoo.com", "com/evdevel/awebrank/searchengine/ca.gif");
		mImagePaths.put("cf.search.yahoo.com.dir", "com/evdevel/awebrank/searchengine/ca.gif");
		mImagePaths.put("mx.search.yahoo.com", "com/evdevel/awebrank/searchengine/mx.gif");
		mImagePaths.put("Yahoo.sponsored.mx", "com/evdevel/awebrank/searchengine/mx.gif");
		mImagePaths.put("au.search.yahoo.com", "com/evdevel/awebrank/searchengine/au.gif");
		mImagePaths.put("nz.search.yahoo.com", "com/evdevel/awebrank/searchengine/nz.gif");
		mImagePaths.put("hk.search.yahoo.com", "com/evdevel/awebrank/searchengine/hk.gif");
		mImagePaths.put("search.yahoo.co.jp", "com/evdevel/awebrank/searchengine/jp.gif");
		mImagePaths.put("cn.websearch.yahoo.com", "com/evdevel/awebrank/searchengine/cn.gif");
		mImagePaths.put("at.search.yahoo.com", "com/evdevel/awebrank/searchengine/at.gif");
		mImagePaths.put("dk.search.yahoo.com", "com/evdevel/awebrank/searchengine/dk.gif");
		mImagePaths.put("Yahoo.sponsored.de", "com/evdevel/awebrank/searchengine/de.gif");
		mImagePaths.put("Yahoo.sponsored.fr", "com/evdevel/awebrank/searchengine/fr.gif");
		mImagePaths.put("Yahoo.sponsored.es", "com/evdevel/awebrank/searchengine/es.gif");
		mImagePaths.put("Yahoo.sponsored.it", "com/evdevel/awebrank/searchengine/it.gif");
		mImagePaths.put("Yahoo.sponsored.uk", "com/evdevel/awebrank/searchengine/uk.gif");
		mImagePaths.put("Yahoo.sponsored.ca", "com/evdevel/awebrank/searchengine/ca.gif");
		mImagePaths.put("Yahoo.sponsored.at", "com/evdevel/awebrank/searchengine/at.gif");
		mImagePaths.put("Yahoo.sponsored.dk", "com/evdevel/awebrank/searchengine/dk.gif");
		mImagePaths.put("Yahoo.sponsored.au", "com/evdevel/awebrank/searchengine/au.gif");
		mImagePaths.put("Yahoo.sponsored", "com/evdevel/awebrank/searchengine/us.gif");
		mImagePaths.put("se.yahoo.com","com/evdevel/awebrank/searchengine/se.gif");
		mImagePaths.put("Yahoo.sponsored.jp","com/evdevel/awebrank/searchengine/jp.gif");
		mImagePaths.put("no.search.yahoo.com","com/evdevel/awebrank/searchengine/no.gif");
		mImagePaths.put("in.search.yahoo.com", "com/evdevel/awebrank/searchengine/in.gif");
		mImagePaths.put("vn.search.yahoo.com", "com/evdevel/awebrank/searchengine/vn.gif");
		mImagePaths.put("th.search.yahoo.com", "com/evdevel/awebrank/searchengine/th.gif");
		mImagePaths.put("ru.search.yahoo.com", "com/evdevel/awebrank/searchengine/ru.gif");
		mImagePaths.put("Yahoo.Mobile", "com/evdevel/awebrank/searchengine/yahoo.gif");

		// Category strings used below are gen, ppp, dir, video, mobile and image. ppp is given to
		// every Yahoo.sponsored entry.
		String[] language = { "en" };
		String[] country = {"us"};
		mProperties.put("Yahoo", new SearchEngineProperties(country, language,"gen",false,false));
		mProperties.put("Yahoo.Directory",new SearchEngineProperties( country,language,"gen",false,false));


		language = new String[] { "es" };
		// The key ct gives this variant its own total-count pattern in mRegExResults.
		String[] countryCatalan = {"ct"};
		mProperties.put("ct.search.yahoo.com",new SearchEngineProperties( countryCatalan, language,"gen",false,false));

		language = new String[] { "fr" };
		country = new String[] {"fr"}; 
		mProperties.put("fr.search.yahoo.com",new SearchEngineProperties( country, language,"gen",true,true));

		language = new String[] { "de" };
		country = new String[] {"de"}; 
		mProperties.put("de.search.yahoo.com", new SearchEngineProperties(country,language,"gen",true,true));

		language = new String[] { "it" };
		country = new String[] {"it"}; 
		mProperties.put("it.search.yahoo.com", new SearchEngineProperties(country,language,"gen",false,true));

		language = new String[] { "es" };
		country = new String[] {"es"}; 
		mProperties.put("es.search.yahoo.com", new SearchEngineProperties(country,language,"gen",true,true));
		
	      
		language = new String[] { "en" };
		country = new String[] {"uk"}; 
		mProperties.put("uk.search.yahoo.com", new SearchEngineProperties(country,language,"gen",true,false));

		language = new String[] { "en" };
		country = new String[] {"sg"};
		mProperties.put("sg.search.yahoo.com",new SearchEngineProperties( country, language,"gen",false,false));

		language = new String[] { "es" };
		country = new String[] {"ar"}; 
		mProperties.put("ar.search.yahoo.com",  new SearchEngineProperties(country, language, "gen",true,true));
		
		language = new String[] {"pt"};
		country = new String[] {"br"};
		mProperties.put("br.busca.yahoo.com", new SearchEngineProperties(country, language, "gen",false,true));
		
		language = new String[] { "en" };
		country = new String[] {"ca"}; 
		mProperties.put("ca.search.yahoo.com", new SearchEngineProperties(country, language,"gen", true,false));

		language = new String[] { "es" };
		country = new String[] {"mx"}; 
		mProperties.put("mx.search.yahoo.com", new SearchEngineProperties(country, language, "gen",true,true));
		// The sponsored Mexico entry reuses the mx arrays, but its category is ppp and both flags
		// are false.
		mProperties.put("Yahoo.sponsored.mx", new SearchEngineProperties(country, language,"ppp",false,false));

		language = new String[] { "en" };
		country = new String[] {"au"};
		mProperties.put("au.search.yahoo.com", new SearchEngineProperties(country, language, "gen",true,false));

		language = new String[] { "zh-TW" };
		country = new String[] {"hk"};
		mProperties.put("hk.search.yahoo.com",new SearchEngineProperties(country, language,"gen",true,true));

		language = new String[] { "ja" };
		country = new String[] {"jp"}; 
		mProperties.put("search.yahoo.co.jp", new SearchEngineProperties(country, language,"gen",false,true));

		//for China
		language = new String[] { "zh-CN" };
		country = new String[] {"cn"}; 
		mProperties.put("cn.websearch.yahoo.com", new SearchEngineProperties(country, language,"gen",false,true));

		language = new String[] {"zh-TW"};
		country = new String[] {"tw"}; 
		mProperties.put("tw.search.yahoo.com",new SearchEngineProperties(country, language,"gen",true,false));

		language = new String[] {"en"};
		country = new String[] {"pl"}; 
		mProperties.put("pl.search.yahoo.com",new SearchEngineProperties(country, language,"dir",false,false));

		language = new String[] {"nl"};
		country = new String[] {"nl"}; 
		mProperties.put("nl.search.yahoo.com",new SearchEngineProperties(country, language,"gen",false,true));

		language = new String[] { "en" };
		country = new String[] {"ie"};
		mProperties.put("ie.search.yahoo.com",new SearchEngineProperties( country, language,"gen",true,false));


		language = new String[] { "en" };
		country = new String[] {"nz"};
		mProperties.put("nz.search.yahoo.com",new SearchEngineProperties( country, language,"gen",true,false));


		
		language = new String[] { "de" };
		country = new String[] {"at"};
		mProperties.put("at.search.yahoo.com", new SearchEngineProperties(country,language, "gen",true,true));
		
		language = new String[] { "da" };
		country = new String[] {"dk"};
		mProperties.put("dk.search.yahoo.com", new SearchEngineProperties(country,language,"gen",false,true));

		language = new String[] { "de" };
		country = new String[] {"de"}; 
		mProperties.put("Yahoo.sponsored.de",new SearchEngineProperties( country, language,"ppp",false,true));

		language = new String[] { "fr" };
		country = new String[] {"fr"}; 
		mProperties.put("Yahoo.sponsored.fr", new SearchEngineProperties(country, language,"ppp",true,true));
		
		language = new String[] { "es" };
		country = new String[] {"es"}; 
		mProperties.put("Yahoo.sponsored.es", new SearchEngineProperties(country, language,"ppp",true,true));
		
		language = new String[] { "it" };
		country = new String[] {"it"}; 
		mProperties.put("Yahoo.sponsored.it", new SearchEngineProperties(country, language,"ppp",false,true));

		language = new String[] { "en" };
		country = new String[] {"uk"}; 
		mProperties.put("Yahoo.sponsored.uk", new SearchEngineProperties(country, language,"ppp",true,false));

		language = new String[] { "en" };
		country = new String[] {"ca"}; 
		mProperties.put("Yahoo.sponsored.ca", new SearchEngineProperties(country, language,"ppp",true,false));

		language = new String[] { "de" };
		country = new String[] {"at"}; 
		mProperties.put("Yahoo.sponsored.at", new SearchEngineProperties(country, language,"ppp",true,true));

		language = new String[] { "da" };
		country = new String[] {"dk"}; 
		mProperties.put("Yahoo.sponsored.dk", new SearchEngineProperties(country, language,"ppp",false,true));
		
		language = new String[] { "en" };
		country = new String[] {"au"};
		mProperties.put("Yahoo.sponsored.au", new SearchEngineProperties(country, language,"ppp",true,false));
		
		language = new String[] { "fr" };
		country = new String[] {"ca"}; 
		mProperties.put("cf.search.yahoo.com", new SearchEngineProperties(country, language,"gen",true,false));
		
		language = new String[] { "fr" };
		country = new String[] {"ca"}; 
		mProperties.put("cf.search.yahoo.com.dir", new SearchEngineProperties(country, language,"dir",false,false));
		
		language = new String[] { "en" };
		country = new String[] {"us"}; 
		mProperties.put("Yahoo.sponsored", new SearchEngineProperties(country, language,"ppp",false,false));
		//for Sweden
		language = new String[] {"sv"};
		country = new String[] {"se"}; 
		mProperties.put("se.yahoo.com",new SearchEngineProperties(country, language,"gen",false,true));
		//for Japan
		language = new String[] { "ja" };
		country = new String[] {"jp"}; 
		mProperties.put("Yahoo.sponsored.jp", new SearchEngineProperties(country, language,"ppp",false,false));
		//for Norway.
		language = new String[] { "no" };
		country = new String[] {"no"}; 
		mProperties.put("no.search.yahoo.com",new SearchEngineProperties(country, language,"gen",false,true));
		//for India
		language = new String[] { "en" };
		country = new String[] {"in"}; 
		mProperties.put("in.search.yahoo.com",new SearchEngineProperties(country, language,"gen",true,false));
		//for Vietnam
		language = new String[] { "vn" };
		country = new String[] {"vn"}; 
		mProperties.put("vn.search.yahoo.com", new SearchEngineProperties(country, language,"gen",true,false));
		
		// Video gets fresh us/en arrays and the video category; its base URL comes from
		// InitYahooHash.
		mProperties.put("Yahoo.Video", new SearchEngineProperties(new String[] {"us"}, new String[] {"en"},"video",false,false));
		
		// ch and chfr share one country array and differ only in language. GetDisplayName1
		// therefore appends the language name for ch.
		country = new String[] { "ch" };
		mProperties.put("ch.search.yahoo.com",new SearchEngineProperties( country, new String[] {"de"}, "gen",true,true));
		mProperties.put("chfr.search.yahoo.com",new SearchEngineProperties( country, new String[] {"fr"}, "gen",true,true));
		//for Thailand
		language = new String[] {"th"};
		country = new String[] {"th"}; 
		mProperties.put("th.search.yahoo.com", new SearchEngineProperties(country,language, "gen",true,false));
		
		//for Russia
		language = new String[] {"ru"};
		country = new String[] {"ru"}; 
		mProperties.put("ru.search.yahoo.com", new SearchEngineProperties(country,language, "gen",true,false));
		mProperties.put("Yahoo.Mobile", new SearchEngineProperties(new String[] {"us"}, new String[] {"en"},"mobile",false,false));
		
		
		
		//Add sub search engine: fi
		AddSubSearchEngine(kFinlandSEName,"com/evdevel/awebrank/searchengine/fi.gif","fi","fi",false,true,"gen");
		
		AddSubSearchEngine(kYahooMobileUK,"com/evdevel/awebrank/searchengine/uk.gif","en","uk",false,false,"mobile");
		AddSubSearchEngine(kYahooMobileDE,"com/evdevel/awebrank/searchengine/de.gif","de","de",false,false,"mobile");
		AddSubSearchEngine(kYahooMobileIT,"com/evdevel/awebrank/searchengine/it.gif","it","it",false,false,"mobile");
		AddSubSearchEngine(kYahooMobileFR,"com/evdevel/awebrank/searchengine/fr.gif","fr","fr",false,false,"mobile");
		AddSubSearchEngine(kYahooMobileES,"com/evdevel/awebrank/searchengine/es.gif","es","es",false,false,"mobile");
		AddSubSearchEngine(kYahooMobileJP,"com/evdevel/awebrank/searchengine/jp.gif","ja","jp",false,false,"mobile");
		AddSubSearchEngine(kYahooMobileJPAU,"com/evdevel/awebrank/searchengine/jp.gif","ja","jp",false,false,"mobile");
		AddSubSearchEngine("id.search.yahoo.com","com/evdevel/awebrank/searchengine/id.gif","id","id",true,false,"gen");
		AddSubSearchEngine(kYahooUnfiltered,"com/evdevel/awebrank/searchengine/yahoo.gif","en","us",false,false,"gen");
		AddSubSearchEngine(kMalaysiaSEName,"com/evdevel/awebrank/searchengine/my.gif","ms","my",true,false,"gen");
		AddSubSearchEngine(kSwitzerlandItaly,"com/evdevel/awebrank/searchengine/it.gif","it","ch",true,true,"gen");
		AddSubSearchEngine(kPhilipineSEName,"com/evdevel/awebrank/searchengine/ph.gif","es","ph",true,false,"gen");
		AddSubSearchEngine(kKoreaSEName,"com/evdevel/awebrank/searchengine/kr.gif","ko","kr",false,false,"gen");
		AddSubSearchEngine(kQuebecSEName,"com/evdevel/awebrank/searchengine/qc.gif","fr","ca",true,true,"gen");
		AddSubSearchEngine(kYahooImages,"com/evdevel/awebrank/searchengine/yahoo.gif","en","us",false,false,"image");
		
		// Runs after all registrations; mCountryURLHash is only read later, by GetQueryURL and
		// GetNext.
		InitYahooHash();

	}

	/**
	 * Passes the icon and property tables to the inherited country and language setup, so the
	 * constructor must have filled both first.
	 */
	public void Init() {
		super.InitCountryLanguage(mImagePaths,mProperties);
	}
	
	/**
	 * Builds the base name with GetDisplayName1, then adds the server's first language and first
	 * country through AddLanguageCountryToDisplayName.
	 */
	public String GetDisplayName(String server) {
		return AddLanguageCountryToDisplayName(GetDisplayName1(server),server,GetLanguage(server)[0],GetCountry(server)[0]);
	}
	
	/**
	 * Fixed names are checked first, sponsored and local names next, and other servers get "Yahoo"
	 * plus country, with an extra language suffix for ca and ch.
	 */
	public String GetDisplayName1(String server) {		
		if (server.equals(kYahooMobile))
			return "Yahoo Mobile";
		if (server.equals(kYahooMobileUK))
			return "Yahoo Mobile UK";
		if (server.equals(kYahooMobileDE))
			return "Yahoo Mobile Germany";
		if (server.equals(kYahooMobileIT))
			return "Yahoo Mobile Italy";
		if (server.equals(kYahooMobileFR))
			return "Yahoo Mobile France";
		if (server.equals(kYahooMobileES))
			return "Yahoo Mobile Spain";
		if (server.equals(kYahooMobileJP))
			return "Yahoo Mobile Japan |DoCoMo|";
		if (server.equals(kYahooMobileJPAU))
			return "Yahoo Mobile Japan |au|";
		
		// Sponsored names use the shared two-argument GetDisplayName with the label and the
		// server's country.
		if (server.startsWith("Yahoo.sponsored"))
			return GetDisplayName("Yahoo Sponsored Results",GetCountry(server)[0]);
		
		if (server.equals("Yahoo.Video"))
			return "Yahoo Video";
		
		if (server.equals("yahoo.unfiltered"))
			return "Yahoo Unfiltered";
		
		
		// Local keys read the place name from mLocales, which AddSearchEngineLocale filled.
		if(server.startsWith(kYahooLocal))
		{
			LocalObject local= (LocalObject)mLocales.get(server);	
			return "Yahoo Local "+local.GetName();
		}
		
		if(server.equals("Yahoo.Directory"))
			return "Yahoo Directory";	
		if(server.startsWith(kQuebecSEName))
			return "Yahoo Quebec";	
		
		// "Yahoo Engines" does not start with a space, so basename is the text before the first
		// space: indexOf is 5, giving "Yahoo".
		String basename=null;
		if ("Yahoo Engines".startsWith(" "))
			basename = "Yahoo Engines".substring(1);
		else
			basename = "Yahoo Engines".substring(0,"Yahoo Engines".indexOf(" "));	
		
		String displayName="";
		// Names with a dot combine basename and country; names without one, such as Yahoo, are
		// shown as they are.
		if (server.indexOf(".")!=-1)
			displayName = this.GetDisplayName(basename,GetCountry(server)[0]);
		else
			displayName = server;
		
		String countryCode = GetCountry(server)[0];
		
		// For cf.search.yahoo.com, country ca and language fr give the key "language.fr", whose
		// bundle text is appended. The .dir variant also gets " Directory".
		if (countryCode.compareTo("ca") == 0) {
			ResourceBundle bundle = GetResourceBundle();			
			displayName = displayName+" "+bundle.getString("language."+GetLanguage(server)[0]);		
			if (server.equals("cf.search.yahoo.com.dir"))
				displayName +=" Directory";			
		}
		else if (countryCode.compareTo("ch") == 0) {
			ResourceBundle bundle = GetResourceBundle();	
			displayName = displayName+" "+bundle.getString("language."+GetLanguage(server)[0]);		
		}

		
		// Images keeps its fixed name, even though the generic name above was already built.
		if(server.equals(kYahooImages))
			return "Yahoo Images";
		return displayName;
	}

	/**
	 * These accessors read the entry registered for the server; unlike GetCountry, they do not
	 * check for a missing entry.
	 */
	public String GetCategory(String server) {
		return mProperties.get(server).getCategory();
	} 

	public String[] GetLanguage(String server) {
		 return mProperties.get(server).getLanguage();
	}

	/**
	 * Returns null for an unregistered server instead of failing, so callers can test for it.
	 */
	public String[] GetCountry(String server) {
		SearchEngineProperties prop = mProperties.get(server);
		if(prop == null)
			return null;
		return prop.getCountry();
	}
	
	public boolean GetSearchInCountry(String server) {
		return mProperties.get(server).isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String server) {
		return mProperties.get(server).isSearchInLanguage();
	}
	
	/**
	 * Built once, on the first call. Local entries are registered as gen en/us engines with the
	 * default icon before the list is filled from the keys of mImagePaths, so
	 * AddSearchEngineLocale calls after that first call are not listed.
	 */
	public ArrayList GetSubSearchEngineList() {
		if(mSubSearchEngineList == null) {
			if(mLocales != null) {
				for (String name : (Set<String>) mLocales.keySet()) {
					mImagePaths.put(name, "com/evdevel/awebrank/searchengine/yahoo.gif");
					AddSubSearchEngine(name, "com/evdevel/awebrank/searchengine/yahoo.gif", "en", "us", false, false, "gen");
				}
			}
			mSubSearchEngineList = new ArrayList();
			// Order follows the table's own key enumeration; no sorting is done.
			Enumeration enu = mImagePaths.keys();
			while(enu.hasMoreElements()) {
				mSubSearchEngineList.add(enu.nextElement());
			}
		}
		return mSubSearchEngineList;
	}
	
	
	/**
	 * Resolves a combined name into a plain server and option; with no match, the name is used as
	 * is with option 0.
	 */
	public URL GetQueryURLForPageN1 (Query query, int pageN,String server) 
			throws MalformedURLException, UnsupportedEncodingException {
		SENameOption seN = GetSearchEngineNameAndSearchOption(server);
		return GetQueryURLForPageN(query, pageN, 
				seN == null ? server : seN.mSEName, seN == null ? 0 : seN.mOption) ;
	}
	
	/**
	 * The option comes from the inherited country/language setting for this server.
	 */
	public URL GetQueryURLForPageN(Query query, int pageN, String server) throws MalformedURLException, UnsupportedEncodingException {
		return GetQueryURLForPageN(query, pageN, server, GetSECountryLanguageOption(this, server));
	}
	
	/**
	 * Builds the first-page URL and adds a start offset b. For pageN 3, most variants get &b=21;
	 * au and nz use 20 per page, giving &b=41; hk also adds &pnum=3.
	 */
	public URL GetQueryURLForPageN(Query query, int pageN, String server,int option) throws MalformedURLException, UnsupportedEncodingException {
		URL url = GetQueryURL(query,0, server,option,true) ;
		// A null base URL is passed through, so no page URL is built.
		if(url == null)
			return null;
		String urlAsString = url.toString();
		if (server.compareTo("au.search.yahoo.com") == 0 || server.compareTo("nz.search.yahoo.com") == 0)
			urlAsString = urlAsString + "&b=" + ((pageN - 1)*20 + 1);
		else if (server.compareTo("hk.search.yahoo.com") == 0){
			urlAsString = urlAsString + "&b=" + ((pageN - 1)*20 + 1)+"&pnum="+pageN;
		}
		else 
			urlAsString = urlAsString + "&b=" + ((pageN - 1)*10 + 1);
		return new URL(urlAsString);
		}
	
	/**
	 * Uses ten results per page; the page stepping in GetQueryURLForPageN is not consulted.
	 */
	public int GetPageAproximationForPosition(int position) {
		return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
	}

	/**
	 * Same name resolution as GetQueryURLForPageN1, with getPageN false.
	 */
	public URL GetQueryURL1(Query query, int startNumber, String server) throws MalformedURLException, UnsupportedEncodingException {
		SENameOption seN = GetSearchEngineNameAndSearchOption(server);
		return GetQueryURL(query, startNumber, seN == null ? server : seN.mSEName, 
				seN == null ? 0 : seN.mOption, false);
	}
	
	/**
	 * Uses the stored country/language option for the server and getPageN false.
	 */
	public URL GetQueryURL(Query query, int startNumber, String server) throws MalformedURLException, UnsupportedEncodingException {
		return GetQueryURL(query, startNumber, server, GetSECountryLanguageOption(this, server), false);
	}
	
	/**
	 * With startNumber 0, the URL is built in three steps: encode the query, pick a base address,
	 * then append the query and parameters for the server and option. With any other startNumber,
	 * the stored next-page link is used as is.
	 */
	public URL GetQueryURL(Query query, int startNumber, String server,int option,boolean getPageN) throws MalformedURLException, UnsupportedEncodingException {
		
		// The query's charset must match what the site expects: Big5 for tw and hk, Shift_JIS for
		// the Japanese mobile variants, and UTF-8 otherwise. Only tw, hk and ru carry the ei value
		// here.
		String nextQueryStringText ="";
		if (server.compareTo("tw.search.yahoo.com") == 0 || server.compareTo("hk.search.yahoo.com") == 0)
			nextQueryStringText = URLEncoder.encode(query.GetName(), kEncodingZHTW)+"&ei="+kEncodingZHTW;
		else if (server.compareTo("ru.search.yahoo.com") == 0)
			nextQueryStringText = URLEncoder.encode(query.GetName(), "UTF-8")+"&ei="+"UTF-8";
		else if(server.equals(kYahooMobileJP)||server.equals(kYahooMobileJPAU))
			nextQueryStringText = URLEncoder.encode(query.GetName(), "SHIFT_JIS");
		else nextQueryStringText = URLEncoder.encode(query.GetName(), "UTF-8");
	
	
		StringBuffer searchQuery = new StringBuffer(""); 
		String baseSearchUrl = null;
	   
		// Explicit cases come first, then mCountryURLHash, then a host built from the country
		// code.
		if (server.equals("Yahoo.Video"))
			baseSearchUrl = kYahooVideoUrl;
		else if(server.startsWith(kYahooLocal))
			baseSearchUrl = "http://local.yahoo.com/results";
		else if(server.equals("uk.search.yahoo.com") || server.equals("ie.search.yahoo.com"))
			baseSearchUrl = "http://uk.search.yahoo.com/search";
		else if(server.equals("fr.search.yahoo.com")){
			baseSearchUrl = "http://"+GetCountry(server)[0]+".search.yahoo.com/search";
		}
		else if(server.equals(kMalaysiaSEName))
			baseSearchUrl = "http://malaysia.search.yahoo.com/search";
		else if(server.equals(this.kYahooImages))
			baseSearchUrl= this.kImagesURL;
		else if(server.equals("cn.websearch.yahoo.com"))
			baseSearchUrl="http://one.cn.yahoo.com";
		else baseSearchUrl = (String)mCountryURLHash.get(server);
		// For dk.search.yahoo.com, which has no hash entry, the country dk gives the
		// dk.search.yahoo.com host with path /search.
		if(baseSearchUrl == null){
			baseSearchUrl = "http://"+GetCountry(server)[0]+".search.yahoo.com/search";
		}
		searchQuery.append(baseSearchUrl);
		// Only the first request is assembled here; a later page is fetched from mNextPageURL in
		// the else branch.
		if(startNumber == 0) {
			// Appended later as &n= so the site returns the chosen number of results per page.
			int resultsPerPage = GetSEResultsPerPage(this,server,option,getPageN);
			String first = "&n=" + resultsPerPage;
			// Each mobile site uses its own path and parameters, and the generic ?p= form is
			// skipped.
			if (server.equals(kYahooMobile)) {
				searchQuery.append("/p/search?b=1&n=5&mss=1&" + "p" + "=" + nextQueryStringText+"&stype=web");
			}
			else if (server.equals(kYahooMobileUK )) {
				searchQuery.append("/p/search?"  + "p" + "=" + nextQueryStringText + "&stype=wap&l=London&submit=oneSearch");
			}
			else if (server.equals(kYahooMobileDE) || server.equals(kYahooMobileIT)||server.equals(kYahooMobileFR)||server.equals(kYahooMobileES)) {
				searchQuery.append("/p/search?" + "p" + "=" + nextQueryStringText + "&stype=wap");
			}
			else if(server.equals(kRusiaSEName)||server.equals(kFinlandSEName)){
				searchQuery.append("search"+"?" + "p" + "=" + nextQueryStringText);
				
			}
			else if(server.equals(this.kYahooImages)){
				searchQuery.append("/images"+"?ei=utf-8&fr=sfp&"+ "p" + "=" +nextQueryStringText);
			}
			else if(server.equals(this.kChina)){
				searchQuery.append("/s"+"?" + "p" + "=" +nextQueryStringText+"&v=web&pid=ysearch");
			}else if (server.equals("uk.search.yahoo.com") || server.equals("ie.search.yahoo.com") 
					|| server.equals("fr.search.yahoo.com")||server.equals(kYahooMobileJP)
					||server.equals(kYahooMobileJPAU)||server.equals("es.search.yahoo.com")
					||server.equals("vn.search.yahoo.com")||server.equals("kr.search.yahoo.com")
					||server.equals("cn.websearch.yahoo.com")) {
				// these engines get the query in their option-specific part below
			}
			else
				searchQuery.append("?" + "p" + "=" + nextQueryStringText );
			
			// Adds the charset for every variant not listed, such as de or nl. The listed ones
			// already carry it or add it in their option part.
			if(server.compareTo("tw.search.yahoo.com")!=0 && server.compareTo("hk.search.yahoo.com")!=0 && !server.equals("no.search.yahoo.com") 
					&& !server.equals("in.search.yahoo.com")&& !server.equals("au.search.yahoo.com")
					&& !server.equals("uk.search.yahoo.com")&& !server.equals("ie.search.yahoo.com")
					&& !server.equals("fr.search.yahoo.com")&& !server.equals("id.search.yahoo.com")
					&& !server.equals(kYahooUnfiltered)&& !server.equals(kYahooMobileJP)
					&& !server.equals(kYahooMobileJPAU)&& !server.equals("es.search.yahoo.com")
					&& !server.equals("vn.search.yahoo.com")&& !server.equals("kr.search.yahoo.com")
					&&!server.equals(kYahooImages)&& !server.equals("cn.websearch.yahoo.com"))
				searchQuery.append("&ei=UTF-8");
			// vn has no ? yet, so the charset starts the query string and its option part adds p
			// later.
			if(server.compareTo("vn.search.yahoo.com")==0)
				searchQuery.append("?ei=UTF-8");
			if(server.compareTo(kYahooUnfiltered)==0)
				searchQuery.append("&fr=yfp-t-501&toggle=1&cop=mss&ei=UTF-8&dups=1");
			// For the key yahoo.local.nyc, the stored place name is URL-encoded and sent as csz.
			if(server.startsWith(kYahooLocal)){
				if(mLocales!=null){
					LocalObject local =(LocalObject)mLocales.get(server);
					if(local!=null){
						String ecoded=URLEncoder.encode(local.GetName(), "UTF-8");
						searchQuery.append("&csz="+ecoded);
					}
				}
			}
			if (server.compareTo("search.yahoo.co.jp") == 0 
					|| server.compareTo("Yahoo.sponsored.jp") == 0)
				searchQuery.append("&fr=sfp&x=wrt");
			// th gets one of two fixed pre-encoded values; option 0 takes the first and any other
			// option the second.
			if(server.equals("th.search.yahoo.com"))
				if(option==0)
					searchQuery.append("&y=%E0%B9%80%E0%B8%A7%E0%B9%87%E0%B8%9A%E0%B8%97%E0%B8%B1%E0%B9%88%E0%B8%A7%E0%B9%82%E0%B8%A5%E0%B8%81&ei=UTF-8&fr=FP-tab-web-t&x=wrt");
				else searchQuery.append("&y=%E0%B9%80%E0%B8%A7%E0%B9%87%E0%B8%9A%E0%B9%84%E0%B8%97%E0%B8%A2&ei=UTF-8&fr=FP-tab-web-t&x=wrt");
			// Malaysia sends rd=r1 for option 0 and rd=r2 for any other option.
			if(server.equals(kMalaysiaSEName)){
				searchQuery.append("&y=Search&fr=yfp-t-web&ei=UTF-8");
				if(option==0)
					searchQuery.append("&rd=r1");
				else searchQuery.append("&rd=r2");
			}
			// These variants get no option-specific parameters: Yahoo, sg, ct, pl, unfiltered and
			// every local entry.
			if(server.compareTo("Yahoo") != 0
					&& server.compareTo("sg.search.yahoo.com") != 0
					&& server.compareTo("ct.search.yahoo.com") != 0 
					&& server.compareTo("pl.search.yahoo.com") != 0
					&& server.compareTo(kYahooUnfiltered)!= 0
					&& !server.startsWith(kYahooLocal) ) {
				// Option 0 adds each site's default search parameters. Option 1 adds a language
				// filter, option 2 a country filter. Other values add nothing.
				switch (option) {
				case 0:
					// br adds nothing for option 0.
					if (server.compareTo("br.busca.yahoo.com")==0)
						break;
					if(server.compareTo("ar.search.yahoo.com")==0 || server.compareTo("mx.search.yahoo.com")==0 || server.compareTo("Yahoo.sponsored.mx")==0)
						searchQuery.append("&meta=all%3D1");
					else if(server.compareTo("ca.search.yahoo.com") == 0 ||server.compareTo("Yahoo.sponsored.ca")==0)
						searchQuery.append("&vc=countryCA&meta=vc%3D");
					else if(server.compareTo("cf.search.yahoo.com") == 0) 
						searchQuery.append("&meta=vc%3D");
					else if(server.compareTo("au.search.yahoo.com") == 0) 
						searchQuery.append("&y=Search&fr=&rd=r1");
					else if(server.compareTo("nz.search.yahoo.com") == 0) 
						searchQuery.append("&fr=sfp&rd=r1");
					else if(server.compareTo("fr.search.yahoo.com") == 0) 
						searchQuery.append(";_ylt=A0geupEdpN9GSiYAbL9jAQx.?"+"p="+nextQueryStringText+"&"+"y=Rechercher&fr=&rd=r1");
					else if(server.compareTo("dk.search.yahoo.com") == 0) 
						searchQuery.append("&meta=vc%3D");
					else if (server.compareTo("tw.search.yahoo.com") == 0) 
						searchQuery.append("&fl=0&x=wrt&meta=0&rd=r2");
					else if (server.compareTo("hk.search.yahoo.com") == 0) 
						searchQuery.append("&meta=rst=");
					else if (server.compareTo("nl.search.yahoo.com") == 0) 
						searchQuery.append("&meta=vc%3D");
					else if(server.compareTo("search.yahoo.co.jp") == 0 ||server.compareTo("Yahoo.sponsored.jp")==0)
						searchQuery.append("&meta=vc%3D");
					else if(server.compareTo("uk.search.yahoo.com") == 0 || server.compareTo("ie.search.yahoo.com") == 0)
						searchQuery.append("?"+"p"+"="+nextQueryStringText+"&ei=UTF-8&y=i&n=10");
					else if(server.compareTo("id.search.yahoo.com") == 0)
						searchQuery.append("&y=Semua+Web&fr=yfp-t-web");
					else if(server.equals(kYahooMobileJP)||server.equals(kYahooMobileJPAU))
						searchQuery.append("/bin/search?"+"p"+"="+nextQueryStringText);
					else if(server.compareTo("es.search.yahoo.com") == 0 ){
						searchQuery.append(";_ylt=A0geuo7DpQBHdxIAkYSS.Qt.?ei=utf-8&fr=sfp&p="+nextQueryStringText+"&rd=r1");
					}else if(server.compareTo("vn.search.yahoo.com") == 0 ){
						searchQuery.append("&fr=sfp&p="+nextQueryStringText+"&iscqry=&y=M%E1%BB%8Di+trang+Web");
					}else if(server.compareTo("ph.search.yahoo.com")==0)
						searchQuery.append("&iscqry=&fr=sfp");
					else if(server.compareTo("kr.search.yahoo.com")==0)
						searchQuery.append("/web?p="+nextQueryStringText+"&x=31&y=17&ret=1&fr=kr-search_top&subtype=WebSite");	
					else if(server.compareTo("in.search.yahoo.com")==0)
						searchQuery.append("&fr=yfp-t-in&glue=0");
					else if(server.compareTo("qc.search.yahoo.com")==0)
						searchQuery.append("&fr=yfp-t-501&toggle=1&cop=");
					else if(server.compareTo(kYahooImages)!=0)
						searchQuery.append("&y=i");
					break;
				case 1:
					// hk gets a combined simplified and traditional Chinese filter, and then also
					// the generic language filter from the chain below.
					if(server.compareTo("hk.search.yahoo.com") == 0){
						searchQuery.append("&meta=vl=lang_zh-CN%26vl=lang_zh-TW");
					}
					if (server.compareTo("nl.search.yahoo.com") == 0)
						searchQuery.append("&fr=fp-tab-web-t-&fl=0&vc=&x=wrt&meta=vl%3Dlang_nl");
					else if(server.compareTo("search.yahoo.co.jp") == 0)
						searchQuery.append("&meta=vl%3Dlang_ja");
					else if(server.compareTo("fr.search.yahoo.com") == 0)
						searchQuery.append(";_ylt=A0geumUHpN9GLx4B5JtjAQx.?"+"p="+nextQueryStringText+"&"+"y=Rechercher&fr=&rd=r2");
					else if(server.equals(kYahooMobileJP)||server.equals(kYahooMobileJPAU))
						searchQuery.append("/search?"+"p"+"="+nextQueryStringText+"&ei=UTF-8&fr=ush-jp_mobile&x=wrt&meta=vl%3Dlang_ja");	
					else if(server.compareTo("es.search.yahoo.com") == 0 ){
						searchQuery.append(";_ylt=A0geumOLpgBHTkEBO8mS.Qt.?ei=utf-8&fr=sfp&p="+nextQueryStringText+"&rd=r2");
					}
					else if(server.compareTo("chit.search.yahoo.com")==0)
						searchQuery.append("&y=Cerca&fr=sfp&ei=UTF-8&rd=r2");
					else if(server.compareTo("qc.search.yahoo.com")==0)
						searchQuery.append("&meta=vl%3Dlang_fr&fr=yfp-t-501&toggle=1&cop=");
					else searchQuery.append("&meta=vl%3Dlang_"+GetLanguage(server)[0]);
					break;
				case 2:
					// Variants not named in this chain get nothing for option 2.
					if (server.compareTo("ar.search.yahoo.com") == 0)
						searchQuery.append("&n=10&x=wrt&meta=vc%3DcountryAR&_adv_prop=web");
					else if(server.compareTo("mx.search.yahoo.com") == 0 ||server.compareTo("Yahoo.sponsored.mx")==0)
						searchQuery.append("&meta=vc%3DcountryMX");
					else if(server.compareTo("au.search.yahoo.com") == 0) 
						searchQuery.append("&y=Search&fr=&rd=r2");
					else if(server.compareTo("nz.search.yahoo.com") == 0) 
						searchQuery.append("&y=Search&fr=sfp&rd=r3");
					else if(server.compareTo("es.search.yahoo.com") == 0 ){
						searchQuery.append(";_ylt=A0geuo2RogBHSYcA_SuS.Qt.?ei=utf-8&fr=sfp&p="+nextQueryStringText+"&rd=r3");
					}
					else if(server.compareTo("ch.search.yahoo.com")==0
							||server.compareTo("chfr.search.yahoo.com")==0) 
						searchQuery.append("&meta=vc%3DcountryCH");
					else if(server.compareTo("chit.search.yahoo.com")==0)
						searchQuery.append("&y=Cerca&fr=sfp&ei=UTF-8&rd=r3");
					else if(server.compareTo("uk.search.yahoo.com") == 0)
						searchQuery.append(";_ylt=A0geummkjt5GsqQAMBdLBQx.?"+"p="+nextQueryStringText+"&"+"y=Search&fr=&rd=r2");
					else if(server.compareTo("ie.search.yahoo.com") == 0)
						searchQuery.append(";_ylt=A0geumtItN5GOKoArxtLBQx.?"+"p="+nextQueryStringText+"&"+"y=Search&fr=&rd=r3");
					else if(server.compareTo("ca.search.yahoo.com") == 0||server.compareTo("Yahoo.sponsored.ca")==0)
						searchQuery.append("&vc=countryCA");
					else if(server.compareTo("cf.search.yahoo.com") == 0)
						searchQuery.append("&meta=vc%3DcountryCA");
					else if(server.compareTo("fr.search.yahoo.com") == 0)
						searchQuery.append(";_ylt=A0geumOLud5GeNAAeZtjAQx.?"+"p="+nextQueryStringText+"&"+"y=Rechercher&fr=&rd=r3");
					else if (server.compareTo("at.search.yahoo.com") == 0)
						searchQuery.append("&meta=vc%3DcountryAT");
					else if (server.compareTo("tw.search.yahoo.com") == 0) 
						searchQuery.append("&meta=vc%3D");
					else if (server.compareTo("hk.search.yahoo.com") == 0) 
						searchQuery.append("&meta=rst=hk");
					else if (server.compareTo("de.search.yahoo.com") == 0) 
						searchQuery.append("&meta=vc%3DcountryDE");
					else if (server.compareTo("id.search.yahoo.com") == 0) 
						searchQuery.append("&y=Indonesia"+"&fr=yfp-t-web");
					else if (server.compareTo("vn.search.yahoo.com") == 0) 
						searchQuery.append("&p="+nextQueryStringText+"&y=Vi%E1%BB%87t+Nam&fr=sfp");
					else if (server.compareTo("ph.search.yahoo.com") == 0) 
						searchQuery.append("&y=Search&fr=sfp&rd=r2");
					else if (server.compareTo("in.search.yahoo.com") == 0) 
						searchQuery.append("&y=Search&fr=yfp-t-in&ei=UTF-8&glue=0&rd=r2");
					else if(server.compareTo("qc.search.yahoo.com")==0)
						searchQuery.append("&meta=vc%3DcountryCA&fr=yfp-t-501&toggle=1&cop=");
					break;
				}
			}
			
			// pl gets fixed directory parameters appended after the search options.
			if(server.compareTo("pl.search.yahoo.com") == 0)
				searchQuery.append("&fl=0&x=drt&r=Regional%02Countries%02Poland");
			
			if(server.compareTo("cf.search.yahoo.com.dir") == 0)
				searchQuery.append("&sm=Recherche&fr=FP-tab-dir-t&tab=&ei=UTF-8");
			
			if(server.equals(kYahooNorgeSEName))
				searchQuery.append("&ei=UTF-8&fr=sfp&x=wrt&");
			
			// Puts &n=<resultsPerPage> on every variant except images.
			if(!server.equals(kYahooImages))
				searchQuery.append(first);
			
			// ru adds its own parameter set; option 0 and any other option use different sets.
			if(server.equals(kRusiaSEName)) {
				if(option==0)
					searchQuery.append("&y=i&n=10&sm=%D0%9D%D0%B0%D0%B9%D1%82%D0%B8&fr=FP-tab-web-t&vc=&n=10");
				else searchQuery.append("&fr=FP-tab-web-t&n=10&x=wrt&meta=vc%3Dcountryformersovietunion");
			}
			if(!server.startsWith(kYahooLocal) && !server.equals(kYahooMobileJP)
					&&!server.equals(kYahooMobileJPAU)&&!server.equals("tw.search.yahoo.com")
					&&!server.equals("es.search.yahoo.com")&& !server.equals("chit.search.yahoo.com")
					&&!server.startsWith("cn.websearch.yahoo.com")&&!server.startsWith("ph.search.yahoo.com")
					&&!server.startsWith("search.yahoo.co.jp")&& !server.startsWith("in.search.yahoo.com")
					&&!server.startsWith("it.search.yahoo.com")&&!server.startsWith(kMalaysiaSEName)
					&&!server.startsWith("hk.search.yahoo.com")&&!server.equals("kr.search.yahoo.com")
					&&!server.startsWith("qc.search.yahoo.com") && !server.equals(kYahooImages))
				searchQuery.append(first);
			
			// fi option 0 gets an empty country filter, and any other option gets the Finnish
			// language filter.
			if(server.equals(kFinlandSEName)){
				if(option==0)
					searchQuery.append("&ei=UTF-8&fr=sfp&fl=0&x=wrt&meta=vc%3D");
				else searchQuery.append("&ei=UTF-8&fr=sfp&fl=0&x=wrt&meta=vl%3Dlang_fi");
			}
		}
		else {
			// Relies on ExtractURLsFromPage having stored the next link from the previous page of
			// this engine.
			searchQuery = new StringBuffer(mNextPageURL);
		}
    
		// Only the first encoded "%3A//" becomes "://", so a link that came back still encoded is
		// usable as a URL.
		String s = searchQuery.toString().replaceFirst("%3A//","://");
		return new URL(s);
	}
	
	/**
	 * Resolves a combined name to its engine name; ExtractResultsFromPage resolves it again
	 * itself.
	 */
	public String ExtractResultsFromPage1(String page, String server) throws Exception {
		return ExtractResultsFromPage(page,GetSearchEngineName(server));
	}

	public void GetURLsFromPage1(String page, ArrayList urlVector, String server) throws Exception {
		 GetURLsFromPage(page,urlVector,GetSearchEngineName(server));
	}
	
	/**
	 * Picks the total-count pattern for the server. Mobile variants and a few named sites use
	 * fixed patterns, and everything else goes through the country table in GetHashRegExResults.
	 * The first match's group 1 is passed to GetSearchResults.
	 */
	public String ExtractResultsFromPage(String page, String server) throws Exception {
		server = GetSearchEngineName(server);
		Pattern pattern = null;
		if (server.equals(kYahooMobileUK) || server.equals(kYahooMobile))
			pattern = GetNoResultsRegExMobileUKPattern();
		else if (server.equals(kYahooMobileDE))
			pattern = GetNoResultsRegExMobileDEPattern();
		else if (server.equals(kYahooMobileIT))
			pattern = GetNoResultsRegExMobileITPattern();
		else if (server.equals(kYahooMobileFR) || server.equals(kYahooMobileES))
			pattern = GetNoResultsRegExMobileFRPattern();
		else if(server.equals(kYahooMobileJP)||server.equals(kYahooMobileJPAU)) 
				pattern = GetNoResultsRegExJPPattern();
		else if (server.equals("Yahoo.Video"))
			pattern = GetRegExNoResultYahooVideoPattern();
		else if (server.equals(kYahooUnfiltered))
			pattern = GetNoResultsRegExUnfilteredPattern();
		else if (server.equals(kKoreaSEName))
			pattern= GetNoResultsRegExKRPattern();
		else if(server.startsWith("yahoo.local"))
			pattern=GetNoResultsRegExLocalPattern();
		else if(server.equals("ch.search.yahoo.com")|| server.equals("chfr.search.yahoo.com") || server.equals("Yahoo.Directory")
				|| server.equals(this.kSwitzerlandItaly))
			pattern = GetNoResultsRegExCountriesPattern();
		else if(server.equals(this.kYahooImages))
			pattern = GetNoResultsRegExImagesPattern();
		else
			pattern = GetHashRegExResults(server);

		
		Matcher matcher = pattern.matcher(page);
		// "0" is returned when the count text is not found, so a missing count is not an error.
		String resultNo = "0";
		if (matcher.find()) {
			String result = matcher.group(1);
			resultNo = GetSearchResults(result);
		}
		return resultNo;
	}

	/**
	 * Keeps the first copy of each string in its original order: [a, b, a] becomes [a, b]. The
	 * list is rewritten in place, and null is ignored.
	 */
	private void RemoveDuplicateResults(ArrayList l){
		if(l==null)
			return;
		HashSet hash=new HashSet();
		ArrayList uniqueResults=new ArrayList();
    	for(String s:(ArrayList<String>)l)
    	{
    		if(!hash.contains(s))
    			uniqueResults.add(s);
    		hash.add(s);
    	}
    	l.clear();
    	l.addAll(uniqueResults);
	}

	/**
	 * Appends this page's links, then stores the next-page link for the next GetQueryURL call. The
	 * size comparison tells IsLastPage whether this page added anything.
	 */
	public boolean ExtractURLsFromPage(String page, ArrayList resultVector,	String server) throws Exception {
		int realSizeBefore = resultVector.size();
		GetURLsFromPage(page,resultVector,server);
		mNextPageURL = GetNext(page,server);	
		int realSizeAfter = resultVector.size();
		
		return IsLastPage(realSizeAfter, mNextPageURL, server, realSizeBefore != realSizeAfter);
	}
	
	/**
	 * Resolves a combined name first, then dispatches as GetNext does.
	 */
	public String GetNext1(String page,String server) throws Exception  {
		return GetNext(page, GetSearchEngineName(server));
	}

	/**
	 * Compiled on first use. Greedy <html.* selects the last pg-next anchor, and a Yahoo redirect
	 * prefix is kept out of group 1.
	 */
	private static Pattern GetArBrNextPattern() {
		if (mPatternNextBrAr != null)
			return mPatternNextBrAr;
		mPatternNextBrAr = Pattern.compile("<html.*<a\\s+id=\"pg-next\"\\s+href\\s*=\\s*(?:\"|')*(?:http://\\S+[.](?:yahoo)[.]\\S+?(?:[*]-|/[?]|/[*][*]))*(?:\\S+/[*])*(.*?)(?:\"|')\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mPatternNextBrAr;
	}

	/**
	 * Chooses a next-link pattern by server and reads it with LastPage. Some mobile and cn links
	 * are combined with their base address. An encoded absolute link is then decoded.
	 */
	public String GetNext(String page, String server) throws Exception  {
		String result = null;	
		if(server.equalsIgnoreCase("br.busca.yahoo.com")|| server.equalsIgnoreCase(kArgentina))
			result = LastPage(page,GetArBrNextPattern());
		else
		if (server.compareToIgnoreCase("hk.search.yahoo.com") == 0)
			result = LastPage(page,GetNextRegExHKPattern());
		else if (server.startsWith("cn.websearch.yahoo.com")) {
			// The cn link is joined to the cn base address through GetNextWithPrefix.
			result = GetNextWithPrefix("http://one.cn.yahoo.com", LastPage(page, GetNextRegExCNPattern()));
		}
		else if (server.compareToIgnoreCase("tw.search.yahoo.com") == 0) 
			result = LastPage(page,GetNextRegExTWPattern());
		else if (server.compareToIgnoreCase("search.yahoo.co.jp") == 0 
				|| server.equals("Yahoo.sponsored.jp"))
			result = LastPage(page,GetNextRegExJPPattern());
		else if (server.equals("ru.search.yahoo.com")||server.equals("ch.search.yahoo.com")
				|| server.equals("chfr.search.yahoo.com") ||
				server.equals(this.kSwitzerlandItaly))
			result = LastPage(page,GetNextRegExRUPattern());
		else if (server.equals("es.search.yahoo.com") || server.equals("de.search.yahoo.com")
				|| server.equals(kYahooUnfiltered)
				|| server.equals("mx.search.yahoo.com")|| server.equals("ca.search.yahoo.com")
				||server.equals("cf.search.yahoo.com")) 
			result = LastPage(page,GetNextRegExYahooComPattern());
		else if(server.equals("Yahoo.sponsored")|| server.equals("Yahoo")|| server.startsWith("ph.search.yahoo.com"))
			result = LastPage(page, GetNextRegExYahooTHPattern());
		else if(server.equals("Yahoo.Video"))
			result = LastPage(page, this.GetRegExYahooVideoNextPattern());
		else if (server.equals(this.kYahooMobileJP)||server.equals(this.kYahooMobileJPAU)){
			result = LastPage(page, this.GetNextRegExJPMobile());
		}else if(server.equals(this.kYahooMobile)||server.equals(this.kYahooMobileUK))
			result = GetNextWithPrefix((String)mCountryURLHash.get(server),LastPage(page, GetMobileNextRegExPattern()));
		else if(server.equals(kYahooMobileDE))
			result = GetNextWithPrefix((String)mCountryURLHash.get(server),LastPage(page, GetMobileDENextRegExPattern()));
		else if(server.equals(kYahooMobileIT))
			result = GetNextWithPrefix((String)mCountryURLHash.get(server),LastPage(page, GetMobileITNextRegExPattern()));
		else if(server.equals(kYahooMobileFR))
			result = GetNextWithPrefix((String)mCountryURLHash.get(server),LastPage(page, GetMobileFRNextRegExPattern()));
		else if(server.equals(kYahooMobileES))
			result = GetNextWithPrefix((String)mCountryURLHash.get(server),LastPage(page, GetMobileESNextRegExPattern()));
		else if(server.equals("in.search.yahoo.com"))
			result = LastPage(page, GetYahooIndiaNextRegExPattern());
		else if(server.startsWith(kYahooLocal))
			result= LastPage(page,GetNextRegExLocalPattern());
		else if(server.equals("uk.search.yahoo.com")|| server.equals("es.search.yahoo.com")
				||server.equals("fr.search.yahoo.com")||server.equals("it.search.yahoo.com")
				||server.equals("ie.search.yahoo.com"))
			result=LastPage(page,GetNextRegExYahooComPattern());
		else if(server.equals("id.search.yahoo.com"))
			result=LastPage(page,GetNextRegExIndonesia());
		else if(server.equals("vn.search.yahoo.com"))
			result=LastPage(page,GetNextRegExVietnam());
		else if (server.equals("au.search.yahoo.com") ||server.equals("nz.search.yahoo.com") ||server.equals("qc.search.yahoo.com"))
			result=LastPage(page,GetNextRegExYahooComPattern());
		else if (server.equals("th.search.yahoo.com") || server.startsWith("yahoo.malaysia") || server.startsWith("sg.search.yahoo.com"))
			result = LastPage(page, GetNextRegExYahooTHPattern());
		else if(server.equals(kKoreaSEName))
			result = LastPage(page, GetNextRegExKR());
		else
			result = LastPage(page, GetNextRegExCountriesPattern());
		
		if (result.startsWith("http%3A")||result.startsWith("http%3a")) {		
			String finalResult =null;
			if(result.indexOf("%3f")!=-1 || result.indexOf("%3F")!=-1)
				finalResult=URLDecoder.decode(result,"UTF-8");
			else
				finalResult=result.replaceFirst("%3A",":").replaceFirst("%3a",":");
			finalResult = finalResult.replaceAll("\\s+","+");			
			result=finalResult;
		}
		return result;
	}

	/**
	 * An empty next link means the last page. A next link with no collected results throws, except
	 * for sponsored variants. Sponsored variants end as soon as a page adds nothing.
	 */
	public boolean IsLastPage(int resultsNumber, String nextPage, String server, boolean hadResults) throws Exception {	
		// resultsNumber is the total size of the list after this page, not the count this page
		// added.
		boolean locationReturned = (nextPage.length() == 0);
		boolean sponsored = server.startsWith("Yahoo.sponsored");
		
		if (!locationReturned && (resultsNumber == 0) && !sponsored) {
			throw new Exception("Empty result array.");
		}
		
		if (sponsored && !hadResults)
			locationReturned = true;
		
		return locationReturned;
	}
	
	/**
	 * Each variant has its own result pattern and charset. Several first cut the page down to the
	 * results block, so unrelated links are not collected. Every path ends with ReplaceEntities on
	 * the whole list.
	 */
	public void GetURLsFromPage(String page, ArrayList urlVector, String server) throws Exception {
		Matcher matcher = null;
		
		// Sponsored text comes from em elements. Redirect segments are rewritten by ReplaceBInUrls
		// and repeated entries removed, since one ad can appear more than once.
		if(server.startsWith("Yahoo.sponsored")) {
			if (server.equals("Yahoo.sponsored.mx")) {				
				GetURLs(urlVector, page, GetSponsoredMXPattern(), "UTF-8");
				this.ReplaceBInUrls(urlVector);
			}
			else {				
				if(server.equals("Yahoo.sponsored.jp")){
					// The Japanese sponsored page is decoded as EUC-JP rather than UTF-8.
					GetURLs(urlVector, page, GetSponsoredPatternJP(), "EUC-JP");
				}else {
					GetURLs(urlVector, page, GetSponsoredPattern(), "UTF-8");
				}
			}
			
			ReplaceBInUrls(urlVector);
			this.RemoveDuplicateResults(urlVector);
		}
		else if(server.compareToIgnoreCase("Yahoo.Video") == 0) {
			GetURLs(urlVector, page, GetRegExYahooVideoPattern(), "UTF-8");

		}
		else if(server.compareToIgnoreCase("search.yahoo.co.jp") == 0 ) {
				GetURLs(urlVector, page, GetRegExJPPattern(), "UTF-8");
		}
		else if(server.equals(kYahooMobileJP)||server.equals(kYahooMobileJPAU)){
			// Japanese mobile pages are scanned between the guide link and the PC separator when
			// that block exists, and otherwise in full.
			matcher= GetOmitRegExJPMobile().matcher(page);
			if (matcher.find()) 
				GetURLs(urlVector,matcher.group(1),GetRegExJPMobile(), "UTF-8");
			else GetURLs(urlVector,page,GetRegExJPMobile(), "UTF-8");
		}
		else if(server.startsWith(kYahooMobile)){
			// Only the text after the Mobile Web Results heading is scanned when present; the UK
			// result pattern serves every remaining mobile variant.
			matcher = GetExcludeMobileWebResultsPattern().matcher(page);
			Pattern pattern=GetMobileRegExUKPattern();
			if (matcher.find()) 
				GetURLs(urlVector,matcher.group(1),pattern,"UTF-8");
			else GetURLs(urlVector,page,pattern,"UTF-8");
		}
		else if(server.compareToIgnoreCase("Yahoo.Directory") == 0) {
			GetURLs(urlVector, page, GetRegExYahooDirPattern(), "UTF-8");
			ReplaceBInUrls(urlVector);
		}
		else if(server.compareToIgnoreCase("cn.websearch.yahoo.com") == 0) {
			GetURLs(urlVector, page, GetRegExCNPattern(), "UTF-8");
		}
		else  if (server.equals("cf.search.yahoo.com.dir")) {
			GetURLs(urlVector, page, GetRegExCaFrDirPattern(), "UTF-8");
		}
		else if (server.equals("ru.search.yahoo.com")){
			// Russian results are decoded as KOI8-R.
			GetURLs(urlVector, page, GetRegExRUPattern(), "KOI8-R");
		}
		else if(server.startsWith("yahoo.local")) {
			// Local pages go through GetURLsLocale, which receives the two-group local pattern.
			GetURLsLocale(urlVector, page, GetRegExLocalPattern(), "UTF-8");
		}
		else if(server.equals("Yahoo"))
			GetURLsYahoo(urlVector,page,GetRegExYahooGroupPattern(),GetRegExYahooPattern(),GetRegExYahooTextLinksPattern(),"UTF-8");
		
		else if (server.equals("tw.search.yahoo.com")){
			// Taiwan pages are decoded as Big5, and the scan is limited to the web results block
			// when found.
			Matcher m=null;
			m=GetRegExOmitSharedResultsTaiwan().matcher(page);
			if(m.find())
				GetURLs(urlVector, m.group(1), GetRegExTaiwan(),"Big5");
			else
				GetURLs(urlVector, page, GetRegExTaiwan(), "Big5");
		}
		else if (server.equals(kKoreaSEName))
			GetURLs(urlVector, page, GetRegExKRPattern(), "UTF-8");
		else if (server.equals(this.kYahooImages))
			GetURLs(urlVector,page,GetRegExImagesPattern(),"UTF-8");
		else {
			// Each regional variant uses its own block pattern. If the block is found, only its
			// group 1 is scanned with the hk, br or general result pattern; otherwise the whole
			// page is scanned with the same pattern.
			if (server.equals("hk.search.yahoo.com")) {
				matcher = GetRegExOmitSharedResultsHongKong().matcher(page);
			}
			else if (server.equals("pl.search.yahoo.com")) {
				matcher = GetRegExOmitSharedPL().matcher(page);
			}
			else if (server.equals("ar.search.yahoo.com")|| server.equals("mx.search.yahoo.com"))
				matcher = GetRegExOmitSharedAR().matcher(page);
			else if (server.equals("br.busca.yahoo.com"))
				matcher = GetRegExOmitSharedBR().matcher(page);
			else {
				matcher = GetRegExOmitSharedResults().matcher(page);	
			}
				if (matcher.find()){
					
					if (server.equals("hk.search.yahoo.com")) 
						GetURLs(urlVector, matcher.group(1), GetRegExHKPattern(),"UTF-8");
					else if (server.equals("br.busca.yahoo.com")) 
						GetURLs(urlVector, matcher.group(1), GetRegExBRPattern(),"UTF-8");
					else 
					{
						
						GetURLs(urlVector, matcher.group(1), 
								GetRegExCountriesPattern(), "UTF-8");
					}
				}
				else
				if (server.equals("hk.search.yahoo.com")) 
					{				
						GetURLs(urlVector, page, GetRegExHKPattern(), "UTF-8");
					}
				else	
				if (server.equals("br.busca.yahoo.com")) 
					GetURLs(urlVector, page, GetRegExBRPattern(), "UTF-8");
				else GetURLs(urlVector, page, GetRegExCountriesPattern(), "UTF-8");
		}
		ReplaceEntities(urlVector);
	}

	/**
	 * For each block from pattern1, the title link (pattern2) is used when the block shows a
	 * Cached link and is not a Quick Links block; otherwise the displayed URL span (pattern3) is
	 * used. Any failure is rethrown as "Error parsing page." with the cause attached.
	 */
	protected ArrayList GetURLsYahoo(ArrayList urlVector, String pageSource, 
		                                   Pattern pattern1, Pattern pattern2,Pattern pattern3,String encoding) throws Exception {
	    try {
			Matcher matcher = pattern1.matcher(pageSource);
			String line = null;
			while (matcher.find()) {
				line = matcher.group(1);
				String cachedLink = null;
				// A result that has a Cached link and is not a Quick Links block takes its URL
				// from the title anchor. Otherwise the green url span is used. cachedLink is
				// new for each group, so a group with no match adds nothing.
				boolean hasCachedLink=!line.contains("Quick Links") && line.contains(">Cached<");
				if(hasCachedLink){
					Matcher matcher2 =pattern2.matcher(line);
					if (matcher2.find()) {
						cachedLink = matcher2.group(1);
					}
				}else
				{
					Matcher matcher2 =pattern3.matcher(line);
					if (matcher2.find()) {
						cachedLink = matcher2.group(1);
					}
				}
				if (cachedLink != null) {
					// Removes markup from the URL span and restores encoded colons and question
					// marks. In the replacement string the backslash only escapes the colon.
					String tmp = cachedLink.replaceAll("<[^>]*?>","").replaceAll("%3A","\\:").replaceAll("%3F","\\?");
					tmp = ReplaceHTMLSpecialEntities(tmp);
							
					// decoding stops at the first malformed escape
					try {
						// Decodes repeatedly until no % is left, so doubly encoded text is fully
						// decoded. Each pass shortens the string, and a stray % ends the loop
						// through the ignored exception.
						while(tmp.indexOf("%") != -1) {
							tmp = URLDecoder.decode(tmp,encoding);
						}
					}
					catch (Exception e) {}
					// Removes spaces that markup left around slashes, along with line breaks, so
					// the URL is one unbroken string.
					tmp=tmp.trim().replaceAll("&amp;","&").replaceAll(" /","/").replaceAll("/ ","/").replaceAll("\n", "");
					
					if (!tmp.toLowerCase().matches("\\w+://.*"))
						tmp="http://"+tmp;	
					cachedLink = tmp;
					urlVector.add(cachedLink);				
				}
			}
		}
		catch (Throwable t) {
			throw new Exception("Error parsing page.", t);
		}
		return urlVector;
	}
	
	/**
	 * Rewrites three encoded sequences into ".", ":" and "/" in every URL. The list is refilled in
	 * place in the same order.
	 */
	private void ReplaceEntities(ArrayList list) {
		ArrayList urls=new ArrayList();
		for (String url:(ArrayList<String>)list) {
			url=url.replaceAll("%25252e", ".");
			url=url.replaceAll("%25253a", ":");
			url=url.replaceAll("%25252f", "/");
			urls.add(url);
		}
		while(list.size()>0)
			list.remove(0);
		list.addAll(urls);
					
	}
	
	/**
	 * Group 1 is the web results block from yschweb up to the first also-try, south or bottom box,
	 * or the pager class. It is the default cut for regional pages.
	 */
	private Pattern GetRegExOmitSharedResults() {
		if (mRegExOmitSharedResults == null)
			mRegExOmitSharedResults = Pattern.compile("<div\\s+id=\"*yschweb\"*>(.*?)((<div\\s+(?:id|class)=\"*(?:alsotry\\s+bot|yschasouth|yschbbox)\"*>)|(class=\"pg\"))", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegExOmitSharedResults;
	}
	
	/**
	 * Group 1 is the Hong Kong web results block, from the WEB RESULTS heading to the mdle_kp div.
	 */
	private Pattern GetRegExOmitSharedResultsHongKong() {
		if (mRegExOmitSharedResultsHK == null)
			mRegExOmitSharedResultsHK = Pattern.compile("<div\\s+class=yschhd><h2>WEB\\s+RESULTS</h2></div>(.*?)<div\\s+id=\"mdle_kp\">", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegExOmitSharedResultsHK;
	}
	
	private Pattern GetRegExOmitSharedResultsTaiwan() {
		if (mRegExOmitSharedResultsTW == null)
			mRegExOmitSharedResultsTW = Pattern.compile(kRegExOmitSharedResultsTW, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegExOmitSharedResultsTW;
	}
	
	/**
	 * For pl, the block ends at the first closing ordered list after yschweb.
	 */
	private Pattern GetRegExOmitSharedPL() {
		if (mRegExOmitSharedResultsPL == null)
			mRegExOmitSharedResultsPL = Pattern.compile("<div\\s+id=\"*yschweb\"*>(.*?)</ol>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegExOmitSharedResultsPL;
	}
	
	private Pattern GetRegExOmitSharedAR() {
		if (mRegExOmitSharedResultsAR == null)
			mRegExOmitSharedResultsAR = Pattern.compile(kRegExOmitSharedResultsAR, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegExOmitSharedResultsAR;
	}

	private Pattern GetRegExOmitSharedBR() {
		if (mRegExOmitSharedResultsBR == null)
			mRegExOmitSharedResultsBR = Pattern.compile(kRegExOmitSharedResultsBR, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegExOmitSharedResultsBR;
	}
	
	/**
	 * Fills base addresses for GetQueryURL and GetNext. Servers missing here get a host built from
	 * their country code, unless GetQueryURL names them first.
	 */
	private void InitYahooHash(){
		mCountryURLHash.put("Yahoo",kYahooUrl);
		mCountryURLHash.put("Yahoo.Mobile",kYahooMobileUrl);
		mCountryURLHash.put("Yahoo.Mobile.UK",kYahooMobileUKUrl);
		mCountryURLHash.put("Yahoo.Mobile.DE",kYahooMobileDEUrl);
		mCountryURLHash.put("Yahoo.Mobile.IT",kYahooMobileITUrl);
		mCountryURLHash.put("Yahoo.Mobile.FR",kYahooMobileFRUrl);
		mCountryURLHash.put("Yahoo.Mobile.ES",kYahooMobileESUrl);
		mCountryURLHash.put("Yahoo.Mobile.JP",kYahooMobileJPUrl);
		mCountryURLHash.put("Yahoo.Mobile.JP.au",kYahooMobileJPUrl);
		mCountryURLHash.put("Yahoo.Video",kYahooVideoUrl);
		mCountryURLHash.put("Yahoo.sponsored","http://search.yahoo.com/search");
		mCountryURLHash.put("Yahoo.sponsored.jp","http://search.yahoo.co.jp/search");
		mCountryURLHash.put("Yahoo.Directory",kYahooDir);
		mCountryURLHash.put("au.search.yahoo.com", kAU);
		mCountryURLHash.put("nz.search.yahoo.com",kAU);//nz, similar to au.
		mCountryURLHash.put("chfr.search.yahoo.com", "http://chfr.search.yahoo.com/search");
		mCountryURLHash.put("ch.search.yahoo.com", "http://ch.search.yahoo.com/search");
		mCountryURLHash.put("search.yahoo.co.jp", "http://search.yahoo.co.jp/search");
		mCountryURLHash.put("chit.search.yahoo.com", "http://chit.search.yahoo.com/search");
		mCountryURLHash.put("ie.search.yahoo.com", kUK);
		mCountryURLHash.put("uk.search.yahoo.com", kUK);
		mCountryURLHash.put("cn.websearch.yahoo.com","http://one.cn.yahoo.com");
		mCountryURLHash.put("pl.search.yahoo.com", kYahooDir);
		mCountryURLHash.put("nl.search.yahoo.com", "http://nl.search.yahoo.com/search");
		// The cf variant searches on the qc host, and its directory form uses a separate directory
		// address.
		mCountryURLHash.put("cf.search.yahoo.com","http://qc.search.yahoo.com/search");
		mCountryURLHash.put("cf.search.yahoo.com.dir", "http://qc.dir.search.yahoo.com/search/dir");
		mCountryURLHash.put("no.search.yahoo.com", "http://no.search.yahoo.com/search");
		mCountryURLHash.put("in.search.yahoo.com", "http://in.search.yahoo.com/search");
		mCountryURLHash.put("ru.search.yahoo.com", kRU);
		mCountryURLHash.put(kFinlandSEName,kFI);
		mCountryURLHash.put("qc.search.yahoo.com",kQuebecURL);
	}

	public String GetName() {
		return kName;
	}

	/**
	 * With no server, the default icon is loaded once into mImage. Otherwise each server's icon is
	 * loaded from its mImagePaths entry on first request and cached in mImageObjects.
	 */
	public ImageIcon GetImage(String server) {
		if(server==null){
			if(mImage==null){	
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		}else{
			String imagePath = mImagePaths.get(server);
			ImageIcon ret = mImageObjects.get(server);
			if(ret == null) {
				ret = GetImageIcon(imagePath);
				mImageObjects.put(server, ret);
			}
			return ret;
		}
	}

	public String GetEncoding() {
		return "UTF-8";
	}

	/**
	 * Keys are country codes from the properties table. Codes such as ca, au, nz, sg, at and se
	 * share the generic countries pattern, and us holds the fallback pattern.
	 */
	private void InitHashRegEx(){
		mRegExResults = new Hashtable();
		mRegExResults.put("ar", this.GetNoResultsRegExMxPattern());
		mRegExResults.put("br", this.GetNoResultsRegExBrPattern());
		mRegExResults.put("ca", this.GetNoResultsRegExCountriesPattern());
		mRegExResults.put("mx", this.GetNoResultsRegExMxPattern());
		mRegExResults.put("es", this.GetNoResultsRegExEsPattern());
		mRegExResults.put("ct", this.GetNoResultsRegExCtPattern());
		mRegExResults.put("fr", this.GetNoResultsRegExFrPattern());
		mRegExResults.put("hk", this.GetNoResultsRegExHKPattern());
		mRegExResults.put("it", this.GetNoResultsRegExItPattern());
		mRegExResults.put("de", this.GetNoResultsRegExDePattern());
		mRegExResults.put("au", this.GetNoResultsRegExCountriesPattern());
		mRegExResults.put("nz", this.GetNoResultsRegExCountriesPattern());
		mRegExResults.put("us", this.GetNoResultsRegExPattern());
		mRegExResults.put("sg", this.GetNoResultsRegExCountriesPattern());
		mRegExResults.put("jp", this.GetNoResultsRegExJPPattern());
		mRegExResults.put("cn", this.GetNoResultsRegExCNPattern());
		mRegExResults.put("tw", this.GetNoResultsRegExTWPattern());
		mRegExResults.put("at", this.GetNoResultsRegExCountriesPattern());
		mRegExResults.put("se", this.GetNoResultsRegExCountriesPattern());
		mRegExResults.put("th", this.GetNoResultsRegExTHPattern());
		mRegExResults.put("ru", this.GetNoResultsRegExRUPattern());
		mRegExResults.put("uk", this.GetNoResultsRegExUKPattern());
		mRegExResults.put("vn", this.GetNoResultsRegExVNPattern());
		mRegExResults.put("pl", this.GetNoResultsRegExPLPattern());
		mRegExResults.put("fi", this.GetNoResultsRegExCountriesPattern());
		mRegExResults.put("dk", this.GetNoResultsRegExCountriesPattern());
		mRegExResults.put("id",this.GetNoResultsRegExIDPattern());
		mRegExResults.put("ie", GetNoResultsRegExIEPattern());
		mRegExResults.put("nl", this.GetNoResultsRegExCountriesPattern());
		mRegExResults.put("no", this.GetNoResultsRegExCountriesPattern());
		mRegExResults.put("in", this.GetNoResultsRegExINPattern());
		mRegExResults.put("my", this.GetNoResultsRegExCountriesPattern());
		mRegExResults.put("ph", this.GetNoResultsRegExCountriesPattern());
	
		
	}
	/**
	 * For de.search.yahoo.com the key is de; for Yahoo, which has no dot, the key is us. A key
	 * with no entry, such as ch, also gets the us pattern.
	 */
	public Pattern GetHashRegExResults(String server){
		String key=null;
		if (server.indexOf(".") != -1) 
			key =this. GetCountry(server)[0];
		else key="us";
		Pattern p=(Pattern) mRegExResults.get(key);
		if(p==null)
			return(Pattern)mRegExResults.get("us");
		else return p;
	}
	public String GetImageName(String seName) {
		return mImagePaths.get(seName);
	}

	/**
	 * Every server gets the same page sizes, 10 through 100.
	 */
	public int[] GetPageOptions(String server) {
		return mPageOptions;
	}
	/**
	 * Each getter below follows one rule: compile the matching constant once with CASE_INSENSITIVE
	 * and DOTALL, store it in its static field, and return that Pattern afterward.
	 */
	private Pattern GetRegExYahooVideoNextPattern() {
		if (mRegExYahooVideoNext == null) {
			mRegExYahooVideoNext = Pattern.compile(kRegExYahooVideoNext, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegExYahooVideoNext;
	}
	
	private Pattern GetRegExYahooVideoPattern() {
		if (mRegExYahooVideo == null) {
			mRegExYahooVideo = Pattern.compile(kRegExYahooVideo, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegExYahooVideo;
	}
	
	private Pattern GetRegExNoResultYahooVideoPattern() {
		if (mRegExNoResultsYahooVideo == null) {
			mRegExNoResultsYahooVideo = Pattern.compile(kRegExNoResultsYahooVideo, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegExNoResultsYahooVideo;
	}
	
	private Pattern GetRegExYahooDirPattern() {
		if (mRegExYahooDir == null) {
			mRegExYahooDir = Pattern.compile(kRegExYahooDir, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegExYahooDir;
	}
	
	/**
	 * The general regional result pattern, which many variants fall back to. Ad-network and Yahoo
	 * redirect prefixes are skipped, and group 1 ends at a quote, ampersand or encoded separator.
	 */
	private Pattern GetRegExCountriesPattern() {
		if (mRegExCountries == null) {
			mRegExCountries = Pattern.compile("(?:(?:<li>)*(?:<div>)*<a\\s+class=yschttl\\s+id=\"|<h3><a\\s+class=\"yschttl\"\\s+href=\"|(?:<li>)*\\s*(?:<div>)\\s*(?:<h3>)*\\s*<a\\s+class=[^<]*?\\s+href=\"|<li><h3><a\\s+class=\"yschrestit\"\\s+href=\")(?:\\S*http(?:[:]//|%3a)\\S+[.]*(?:doubleclick|yahoo|inktomi|imageinclude|pttf|wrs|decdna|clickmanage|atdmt|mediaplex)[.]\\S+?(?:%253Fhref%253D|/[*]-|/[?]|[?]u=|/[*][*]|%3Fu%3D|%3fu=|url%253d|%2526t%253D|b.%25253f|\\d+[/]\\d+[/]|%2526u%253[D]*|%253Bx%253F|%253Fhref%253D|%252526mpro%25253d))*(?:\\S+/[*])*(.*?)(?:\"|&|%253|%26y)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegExCountries;
	}
	
		/**
		 * Group 1 is the content of one result list item, from its classed div to the closing li.
		 * GetURLsYahoo then searches inside each block.
		 */
		private Pattern GetRegExYahooGroupPattern() {
		if (mRegExYahooGroup == null) {
			mRegExYahooGroup = Pattern.compile("<li(?:\\s+id=\"r\\d+\")*><div\\s+class=\"[^\"]*?\">(.*?)</li>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegExYahooGroup;
	}
	
	/**
	 * Same text as the general regional pattern, compiled into its own field for the main Yahoo
	 * page.
	 */
	private Pattern GetRegExYahooPattern() {
		if (mRegExYahoo == null) {
			mRegExYahoo = Pattern.compile("(?:(?:<li>)*(?:<div>)*<a\\s+class=yschttl\\s+id=\"|<h3><a\\s+class=\"yschttl\"\\s+href=\"|(?:<li>)*\\s*(?:<div>)\\s*(?:<h3>)*\\s*<a\\s+class=[^<]*?\\s+href=\"|<li><h3><a\\s+class=\"yschrestit\"\\s+href=\")(?:\\S*http(?:[:]//|%3a)\\S+[.]*(?:doubleclick|yahoo|inktomi|imageinclude|pttf|wrs|decdna|clickmanage|atdmt|mediaplex)[.]\\S+?(?:%253Fhref%253D|/[*]-|/[?]|[?]u=|/[*][*]|%3Fu%3D|%3fu=|url%253d|%2526t%253D|b.%25253f|\\d+[/]\\d+[/]|%2526u%253[D]*|%253Bx%253F|%253Fhref%253D|%252526mpro%25253d))*(?:\\S+/[*])*(.*?)(?:\"|&|%253|%26y)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegExYahoo;
	}
	
	/**
	 * Group 1 is the displayed URL text in the url span, which may still contain markup that
	 * GetURLsYahoo strips.
	 */
	private Pattern GetRegExYahooTextLinksPattern() {
		if (mRegExYahooTextLinks == null) {
			mRegExYahooTextLinks = Pattern.compile("<span\\s+class=url>(.*?)</span>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegExYahooTextLinks;
	}

	private Pattern GetNoResultsRegExUnfilteredPattern() {
		if (mRegExNoResultsYahooUnfiltered == null) {
			mRegExNoResultsYahooUnfiltered = Pattern.compile(kRegExNoResultsYahooUnfiltered, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegExNoResultsYahooUnfiltered;
	}
	
	private Pattern GetRegExCaFrDirPattern() {
		if (mRegExCaFrDir == null) {
			mRegExCaFrDir = Pattern.compile(kRegExCaFrDir, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegExCaFrDir;
	}
	
	private Pattern GetRegExJPPattern() {
		if (mRegExJP == null) {
			mRegExJP = Pattern.compile(kRegExJP, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegExJP;
	}	
	
	private Pattern GetRegExCNPattern() {
		if (mRegExCN == null) {
			mRegExCN = Pattern.compile(kRegExCN, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mRegExCN;
	}
	
	private Pattern GetNextRegExCNPattern() {
		if (mNextRegExCN == null) {
			mNextRegExCN = Pattern.compile(kNextRegExCN, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mNextRegExCN;
	}
	
	/**
	 * The fallback next-link pattern. It takes the last anchor in either the yschnxtb block or
	 * with id pg-next, without a redirect prefix.
	 */
	private Pattern GetNextRegExCountriesPattern() {
		if (mNextRegExCountries == null) {
			mNextRegExCountries = Pattern.compile("<html.*(?:<div id=yschnxtb><big><a|<a\\s+id=\"pg\\-next\")\\s+href\\s*=\\s*(?:\"|')*(?:http://\\S+[.](?:yahoo)[.]\\S+?(?:[*]-|/[?]|/[*][*]))*(?:\\S+/[*])*(.*?)(?:\"|')\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNextRegExCountries;
	}
	
	/**
	 * No <html.* anchor here, so LastPage gets the first pg-next anchor the matcher finds.
	 */
	private Pattern GetNextRegExYahooTHPattern() {
		if (mNextRegExTH == null) {
			mNextRegExTH = Pattern.compile("<a\\s+id=\"pg-next\"(?:\\s+class=\"pg\")*\\s+href\\s*=\\s*(?:\"|')*(?:http://\\S+[.](?:yahoo)[.]\\S+?(?:[*]-|/[?]|/[*][*]))*(?:\\S+/[*])*(.*?)(?:\"|')\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mNextRegExTH;
	}
	
	/**
	 * Selects the last anchor whose text is one word followed by an escaped greater-than sign, for
	 * example a Next link ending in &gt;.
	 */
	private Pattern GetNextRegExYahooComPattern() {
		if (mNextRegExCom == null) {
			mNextRegExCom = Pattern.compile("<html.*href\\s*=\\s*(?:\"|')*(?:http://\\S+[.](?:yahoo)[.]\\S+?(?:[*]-|/[?]|/[*][*]))*(?:\\S+/[*])*(.*?)(?:\"|')>(?:<span>)*\\S+\\s*(?:<span>)*\\s*&gt;", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mNextRegExCom;
	}
	
	private Pattern GetNextRegExTWPattern() {
		if (mNextRegExTW == null) {
			mNextRegExTW = Pattern.compile(kNextRegExTW, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNextRegExTW;
	}
	
	private Pattern GetNextRegExJPPattern() {
		if (mNextRegExJP == null) {
			mNextRegExJP = Pattern.compile(kNextRegExJP, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNextRegExJP;
	}
	
	private Pattern GetNextRegExHKPattern() {
		if (mNextRegExHK == null) {
			mNextRegExHK = Pattern.compile(kNextRegExHK, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
		}
		return mNextRegExHK;
	}
	
	/**
	 * Matches "1 - 10 of 1,234 for", and "of about" too, since about is optional; group 1 is the
	 * count. Used for us and as the fallback.
	 */
	private Pattern GetNoResultsRegExPattern() {
		if (mNoResultsRegEx == null) {
			mNoResultsRegEx = Pattern.compile("<span\\s+id=\"infotext\"><p>\\d+\\s+\\-\\s+\\d+\\s+of\\s+(?:about\\s+)*(.*?)\\s+for", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mNoResultsRegEx;
	}
	
	/**
	 * Generic count pattern: after the digit range it skips two words and captures the next
	 * whitespace-delimited token.
	 */
	private Pattern GetNoResultsRegExCountriesPattern() {
		if (mNoResultsRegExCountries == null) {
			mNoResultsRegExCountries = Pattern.compile("<p>\\s*\\d+\\s+.\\s+\\d+\\s+[^\"]*?\\s+[^\"]*?\\s+(.*?)\\s+", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mNoResultsRegExCountries;
	}
	
	private Pattern GetNoResultsRegExTHPattern() {
		if (mNoResultsRegExTH == null) {
			mNoResultsRegExTH = Pattern.compile(kNoResultsRegExTH, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mNoResultsRegExTH;
	}
	
	private Pattern GetNoResultsRegExJPPattern() {
		if (mNoResultsRegExJP == null) {
			mNoResultsRegExJP = Pattern.compile(kNoResultsRegExJP, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mNoResultsRegExJP;
	}
	
	private Pattern GetNoResultsRegExCNPattern() {
		if (mNoResultsRegExCN == null) {
			mNoResultsRegExCN = Pattern.compile(kNoResultsRegExCN, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mNoResultsRegExCN;
	}
	
	private Pattern GetNoResultsRegExTWPattern() {
		if (mNoResultsRegExTW == null) {
			mNoResultsRegExTW = Pattern.compile(kNoResultsRegExTW, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNoResultsRegExTW;
	}
	
	private Pattern GetNoResultsRegExHKPattern() {
		if (mNoResultsRegExHK == null) {
			mNoResultsRegExHK = Pattern.compile(kNoResultsRegExHK, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mNoResultsRegExHK;
	}
	
	private Pattern GetNoResultsRegExBrPattern() {
		if (mNoResultsRegExBr == null) {
			mNoResultsRegExBr = Pattern.compile(kNoResultsRegExBr, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mNoResultsRegExBr;
	}
	
	private Pattern GetNoResultsRegExCtPattern() {
		if (mNoResultsRegExCt == null) {
			mNoResultsRegExCt = Pattern.compile(kNoResultsRegExCt, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mNoResultsRegExCt;
	}
	
	private Pattern GetNoResultsRegExEsPattern() {
		if (mNoResultsRegExEs == null) {
			mNoResultsRegExEs = Pattern.compile(kNoResultsRegExEs, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mNoResultsRegExEs;
	}
	
	private Pattern GetNoResultsRegExDePattern() {
		if (mNoResultsRegExDe == null) {
			mNoResultsRegExDe = Pattern.compile(kNoResultsRegExDe, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mNoResultsRegExDe;
	}

	private Pattern GetNoResultsRegExFrPattern() {
		if (mNoResultsRegExFr == null) {
			mNoResultsRegExFr = Pattern.compile(kNoResultsRegExFr, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mNoResultsRegExFr;
	}
	
	private Pattern GetNoResultsRegExItPattern() {
		if (mNoResultsRegExIt == null) {
			mNoResultsRegExIt = Pattern.compile(kNoResultsRegExIt, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mNoResultsRegExIt;
	}
	
	private Pattern GetNoResultsRegExMxPattern() {
		if (mNoResultsRegExMx == null) {
			mNoResultsRegExMx = Pattern.compile(kNoResultsRegExMx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mNoResultsRegExMx;
	}
	
	private Pattern GetSponsoredPattern() {
		if (mSponsored == null) {
			mSponsored = Pattern.compile(kSponsored, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mSponsored;
	}
	
	private Pattern GetSponsoredPatternJP() {
		if (mSponsoredJP == null) {
			mSponsoredJP = Pattern.compile(kSponsoredJP, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mSponsoredJP;
	}
	
	private Pattern GetSponsoredMXPattern() {
		if (mSponsoredMX == null) {
			mSponsoredMX = Pattern.compile(kSponsoredMX, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mSponsoredMX;
	}
	

	private Pattern GetExcludeMobileWebResultsPattern() {
		if (mExcludeMobileWebResultsRegEx == null) {
			mExcludeMobileWebResultsRegEx = Pattern.compile(kExcludeMobileWebResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mExcludeMobileWebResultsRegEx;
	}
	
	private Pattern GetMobileNextRegExPattern() {
		if (mMobileNextRegEx == null) {
			mMobileNextRegEx = Pattern.compile(kMobileNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mMobileNextRegEx;
	}
	
	private Pattern GetMobileRegExUKPattern() {
		if (mMobileRegExUK == null) {
			mMobileRegExUK = Pattern.compile(kMobileRegExUK, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mMobileRegExUK;
	}
	
	private Pattern GetNoResultsRegExMobileUKPattern() {
		if (mNoResultsRegExMobileUK == null) {
			mNoResultsRegExMobileUK = Pattern.compile(kNoResultsRegExMobileUK, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mNoResultsRegExMobileUK;
	}
	private Pattern GetMobileDENextRegExPattern() {
		if (mMobileDENextRegEx == null) {
			mMobileDENextRegEx = Pattern.compile(kMobileDENextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mMobileDENextRegEx;
	}
	
	private Pattern GetNoResultsRegExMobileDEPattern() {
		if (mNoResultsRegExMobileDE == null) {
			mNoResultsRegExMobileDE = Pattern.compile(kNoResultsRegExMobileDE, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mNoResultsRegExMobileDE;
	}
	private Pattern GetMobileITNextRegExPattern() {
		if (mMobileITNextRegEx == null) {
			mMobileITNextRegEx = Pattern.compile(kMobileITNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mMobileITNextRegEx;
	}
	
	private Pattern GetNoResultsRegExMobileITPattern() {
		if (mNoResultsRegExMobileIT == null) {
			mNoResultsRegExMobileIT = Pattern.compile(kNoResultsRegExMobileIT, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mNoResultsRegExMobileIT;
	}
	
	private Pattern GetMobileFRNextRegExPattern() {
		if (mMobileFRNextRegEx == null) {
			mMobileFRNextRegEx = Pattern.compile(kMobileFRNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mMobileFRNextRegEx;
	}
	
	private Pattern GetNoResultsRegExMobileFRPattern() {
		if (mNoResultsRegExMobileFR == null) {
			mNoResultsRegExMobileFR = Pattern.compile(kNoResultsRegExMobileFR, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mNoResultsRegExMobileFR;
	}
	private Pattern GetMobileESNextRegExPattern() {
		if (mMobileESNextRegEx == null) {
			mMobileESNextRegEx = Pattern.compile(kMobileESNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mMobileESNextRegEx;
	}
	private Pattern GetRegExRUPattern() {
		if (mRegExRU == null) {
			mRegExRU = Pattern.compile(kRegExRU, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mRegExRU;
	}
	private Pattern GetNoResultsRegExRUPattern() {
		if (mNoResultsRegExRU == null) {
			mNoResultsRegExRU = Pattern.compile(kNoResultsRegExRU, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mNoResultsRegExRU;
	}
	
	/**
	 * Finds the first pg-next anchor, with an optional pg class; used for ru and the three Swiss
	 * variants.
	 */
	private Pattern GetNextRegExRUPattern() {
		if (mNextRegExRU == null) {
			mNextRegExRU = Pattern.compile("<a\\s+id=\"pg-next\"(?:\\s+class=\"pg\")*\\s+href\\s*=\\s*(?:\"|')*(?:http://\\S+[.](?:yahoo)[.]\\S+?(?:[*]-|/[?]|/[*][*]))*(?:\\S+/[*])*(.*?)(?:\"|')\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mNextRegExRU;
	}

	private Pattern GetRegExHKPattern() {
		if (mRegExHK == null) {
			mRegExHK = Pattern.compile(kRegExHK, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mRegExHK;
	}
	
	private Pattern GetYahooIndiaNextRegExPattern(){
		if (mNextRegExYahooIndia==null){
			mNextRegExYahooIndia=Pattern.compile(kNextRegExYahooIndia, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNextRegExYahooIndia;
	}
	
	private Pattern GetNoResultsRegExINPattern() {
		if (mNoResultsRegExIN == null) {
			mNoResultsRegExIN = Pattern.compile(kNoResultsRegExIN, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mNoResultsRegExIN;
	}
	
	private Pattern GetNoResultsRegExVNPattern() {
		if (mNoResultsRegExVN == null) {
			mNoResultsRegExVN = Pattern.compile(kNoResultsRegExVN, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mNoResultsRegExVN;
	}
	
	private Pattern GetNoResultsRegExPLPattern() {
		if (mNoResultsRegExPL == null) {
			mNoResultsRegExPL = Pattern.compile(kNoResultsRegExPL, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mNoResultsRegExPL;
	}
	
	private Pattern GetNoResultsRegExIEPattern() {
		if (mNoResultsRegExIE == null) {
			mNoResultsRegExIE = Pattern.compile(kNoResultsRegExIE, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mNoResultsRegExIE;
	}
	private Pattern GetNoResultsRegExIDPattern() {
		if (mNoResultsRegExID == null) {
			mNoResultsRegExID = Pattern.compile(kNoResultsRegExID, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mNoResultsRegExID;
	}
	
	private Pattern GetNoResultsRegExUKPattern() {
		if (mNoResultsRegExUK == null) {
			mNoResultsRegExUK = Pattern.compile(kNoResultsRegExUK, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mNoResultsRegExUK;
	}
	
	private Pattern GetRegExLocalPattern() {
		if (mRegExLocal == null) {
			mRegExLocal = Pattern.compile(kRegExLocal, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mRegExLocal;
	}
	
	private Pattern GetNextRegExLocalPattern() {
		if (mNextRegExYahooLocal == null) {
			mNextRegExYahooLocal = Pattern.compile(kNextRegExYahooLocal, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mNextRegExYahooLocal;
	}
	
	private Pattern GetRegExTaiwan()
	{
		if(mRegExTaiwan==null)
			mRegExTaiwan=Pattern.compile("(?:(?:<li>)*(?:<div>)*<a\\s+class=yschttl\\s+id=\"|(?:<li>)*(?:<div>)*<a\\s+class=\\S+\\s+href=\"|<li><h3><a\\s+class=\"yschrestit\"\\s+href=\")(?:\\S*http(?:[:]//|%3a)\\S+[.]*(?:yahoo|inktomi|imageinclude|pttf|wrs)[.]\\S+?(?:/[*]-|/[?]|[?]u=|/[*][*]|%3Fu%3D|%3fu=|url%253d|%2526t%253D|EXP=\\d+/[*][*]))*(?:\\S+/[*])*(.*?)(?:\"|&|%26)", Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
		return mRegExTaiwan;
	}
	/**
	 * Group 1 is the result block between the guide link and the horizontal rule followed by PC.
	 */
	private Pattern GetOmitRegExJPMobile()
	{
		if(mOmitRegJPMobile==null)
			mOmitRegJPMobile=Pattern.compile("<a\\s+href=\"/ss_guide\">(.*?)<hr>\\s*PC",Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
		return mOmitRegJPMobile;
	}
	
	private Pattern GetRegExJPMobile()
	{
		if(mRegJPMobile==null)
			mRegJPMobile=Pattern.compile("\\d+[.]<a href=\"\\S+/[*]-(.*?)\"", Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
		return mRegJPMobile;
	}
	
	/**
	 * Greedy <html.* picks the last link whose accesskey is 6.
	 */
	private Pattern GetNextRegExJPMobile()
	{
		if(mNextRegJPMobile==null)
			mNextRegJPMobile=Pattern.compile("<html.*href=\"(.*?)\"\\s+accesskey=\"6\"",Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
		return mNextRegJPMobile;
	}
	
	private Pattern GetNextRegExVietnam(){
		if(mNextRegVietnam==null)
			mNextRegVietnam=Pattern.compile(kNextRegExVietnam,Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
		return mNextRegVietnam;
	}
	
	private Pattern GetNextRegExIndonesia(){
		if(mNextRegIndonesia==null)
			mNextRegIndonesia=Pattern.compile(kNextRegExIndonesia,Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
		return mNextRegIndonesia;
	}
	
	private Pattern GetRegExBRPattern(){
		if(mRegExBR==null)
			mRegExBR=Pattern.compile(kRegExBR,Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
		return mRegExBR;
	}
	
	private Pattern GetRegExKRPattern(){
		if(mRegExKR==null)
			mRegExKR=Pattern.compile(kRegExKR,Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
		return mRegExKR;
	}
	private Pattern GetNextRegExKR(){
		if(mNextRegKR==null)
			mNextRegKR=Pattern.compile(kNextRegExKR,Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
		return mNextRegKR;
	}
	private Pattern GetNoResultsRegExKRPattern() {
		if (mNoResultsRegExKR == null) {
			mNoResultsRegExKR = Pattern.compile(kNoResultsRegExKR, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mNoResultsRegExKR;
	}
	
	private Pattern GetNoResultsRegExLocalPattern() {
		if (mNoResultsRegExLocal == null) {
			mNoResultsRegExLocal = Pattern.compile(kNoResultsRegExLocal, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mNoResultsRegExLocal;
	}
	
	private Pattern GetRegExImagesPattern() {
		if (mRegExImages == null) {
			mRegExImages = Pattern.compile(kRegExImages, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mRegExImages;
	}
	
	private Pattern GetNoResultsRegExImagesPattern() {
		if (mNoResultsRegExImages == null) {
			mNoResultsRegExImages = Pattern.compile(kNoResultsRegExImages, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mNoResultsRegExImages;
	}
	
 /**
  * Directory, sponsored and other variants each have their own fixed submission page.
  */
 public String GetSubmissionURL(String server) {
		if (server.equals("Yahoo.Directory")) {
			return "https://ecom.yahoo.com/dir/express/intro/";
		} else if (server.startsWith("Yahoo.sponsored")) {
			return "http://www.overture.com/d/advertisers/p/mbr/"; 
		}
		return "http://submit.search.yahoo.com/free/request";			
	}

	/**
	 * Yahoo, Yahoo.Directory and Yahoo.sponsored.uk are group roots and return null. Other
	 * sponsored variants group under the UK sponsored entry, and all remaining variants under
	 * Yahoo.
	 */
	public String GetGroupParent(String server) {
		if (server.equals("Yahoo") || server.equals("Yahoo.Directory") || server.equals("Yahoo.sponsored.uk")) {
			return null;
		}
		else if (server.startsWith("Yahoo.sponsored")) {
			return "Yahoo.sponsored.uk";
		}	
		else 
			return "Yahoo";
	}

	/**
	 * Directory and sponsored variants have their own description pages; all others share
	 * yahoo.html.
	 */
	public String GetDescriptionURL(String server) {
		if(server.equals("Yahoo.Directory"))
			return "yahoodir.html";		
		if(server.startsWith("Yahoo.sponsored"))
			return "yahoosponsor.html";
		else
			return "yahoo.html";
	}

	public String GetImageURL(String server) {
		if(server.equals("Yahoo.Directory"))
			return "yahoodir.gif";		
		if(server.startsWith("Yahoo.sponsored"))
			return "yahoosponsor.gif";
		else
			return "yahoo.gif";
	}

	/**
	 * For commandLine nyc the key is yahoo.local.nyc, which the local branches match by prefix.
	 * The table is created on the first call.
	 */
	public void AddSearchEngineLocale(String commandLine,String language,
			String country,String name,String locale) {
		if(mLocales==null)
			mLocales=new Hashtable();
		mLocales.put(kYahooLocal+"."+commandLine,new LocalObject(commandLine,language,country,name,locale));	
	}

	
	  /** Returns the user agent string for the given search engine.
    *
    * @param seCommand The search engine command line string. 
    * @return The user agent string. 
    */  
  public String GetUserAgent(String seCommand){
  	// Only the two Japanese mobile variants get a fixed device user agent; every other command
  	// gets null.
  	if(seCommand.equals(this.kYahooMobileJP))
  		return "DoCoMo/2.0 F904i(c100;TB;W24H17)";
  	if(seCommand.equals(this.kYahooMobileJPAU))
  		return "KDDI-SA31 UP.Browser/6.2.0.7.3.129 (GUI) MMP/2.0";
  	return null;
  }
	
	  /** Returns <code>true</code> if the HTTP provided protocol code corresponds to
   * a banned IP.
   * 
   * @param statusCode HTTP protocol code.
   * @return <code>true</code> if the HTTP provided protocol code corresponds to a banned IP. 
   */
	public boolean IsBanned(int statusCode){
		// Only status 999 counts as banned; every other code returns false.
		if(statusCode == 999)
			return true;
		return false;
	}

	  /** Returns <code>true</code> if the provided search engine command line type corresponds to
   * a banned IP.
   * 
   * @param seCommand Search engine command line.
   * @return <code>true</code> if the given search engine command line type corresponds to a banned IP. 
   */
	public boolean IsBanned(String seCommand){
		// No command line is treated as banned.
		return false;
	}
}
