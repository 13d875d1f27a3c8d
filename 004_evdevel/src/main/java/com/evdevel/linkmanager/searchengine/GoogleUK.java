/*
 * Builds query URLs for the UK Google site and scrapes its result pages for backlink queries
 * (link:), site queries and advanced keyword queries limited by language or country. Before links
 * are read, a result page passes through a chain of exclusion patterns that cut news, video,
 * image, book, blog, shopping, map, realtime, similar-page and clir blocks. The organic result
 * list is then isolated and handed to the inherited GetURLs. Hit counts and the next-page link are
 * read from the page with their own patterns. Three keyword parameters are defined by index, and
 * those indexes must line up across BuildSEParameters, GetValueDescription and GetExtraQuery.
 */
package com.evdevel.linkmanager.searchengine;

import com.evdevel.util.Message;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * Answers for a single engine key: the display name, the name and the only sub-engine entry all
 * come from kGoogleUK.
 */
public class GoogleUK extends SearchEngine implements ISearchEngine,
		ISearchKeyword, ISearchInLangCountry, ISearchTargets,
		ISearchEngineGroup {

	/**
	 * Passed to URLEncoder and also sent as both the ie and oe request parameters.
	 */
	private final static String kEncoding = "utf-8";
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/google uk.gif";
	/**
	 * Base for every URL built here, and the prefix handed over when the next-page link is
	 * resolved; paths and query strings are appended to it directly.
	 */
	private String mSEURL = "http://www.google.co.uk";
	/**
	 * Finds the result container div whose id is res (i* also admits ires) with an optional med
	 * class. It lazily skips the listed openers and captures as group 1 the contents of the first
	 * following <ol>, up to </ol></div>. DOTALL lets .*? run across lines.
	 */
	private static Pattern mRegExGoogleOmitRelatedResults = Pattern.compile(
			"<div\\s+id=i*res(?:\\s+class=med)*[^>]*?>"
			+"(?:<\\!\\-\\-a\\-\\->|<div\\s+style=|<[^d]|<div\\s+class=e><[^d]|"
			+"<div\\s+class=e><div\\s+class=std>)*.*?"
			+"<ol(?:\\s+id=rso)*>(.*?)</ol></div>", 
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Every exclusion pattern has one shape. A greedy <body.* comes first, then group 1: a result
	 * opener (div or li of class g, optional margin style, comment marker, span or link, h2/h3
	 * class r heading), a link carrying one block kind's marker, and text up to that block's
	 * closing delimiter. Because <body.* is greedy, group 1 is the last such block on the page.
	 */
	private static final Pattern kRegExExcludeNews3Pattern = Pattern
			.compile("<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"[^\"]*?&amp;oi=news_group.*?<table class=ts>.*?</table>)",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Video variant: the opener may also carry a videobox class, and the block ends at the first
	 * <!--n--> after the link.
	 */
	private static final Pattern kRegExExcludeVideos3Pattern = Pattern
			.compile("<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+videobox)?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"[^\"]*?amp;oi=video_result_group.*?<!\\-\\-n\\-\\->)",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Of the image variants, this one ends at the first closing div after <div id=iur, where the
	 * dot in <.div> stands in the slash's place. The next ends at a ts table, and the third
	 * requires an opener with id=imagebox.
	 */
	private static final Pattern kRegExExcludeImages3Pattern = Pattern
			.compile("<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"[^\"]*?&amp;oi=image_result_group.*?<div id=iur.*?<.div>)",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern kRegExExcludeImages4Pattern = Pattern
			.compile("<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"[^\"]*?&amp;oi=image_result_group.*?<table class=ts[^>]*?>.*?</table>)",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern kRegExExcludeImages5Pattern = Pattern
			.compile("<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g\"*\\s+id=imagebox>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"[^\"]*?&amp;oi=image_result_group.*?<div id=iur.*?<.div>)",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Book variants link to /search with tbs=bks. This one ends at a ts table, and the next ends
	 * at a padded div followed by </div></ol>.
	 */
	private static final Pattern kRegExExcludeBooks2Pattern = Pattern
			.compile("<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"/search[^\"]*?&amp;tbs=bks.*?<table class=ts>.*?</table>)",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern kRegExExcludeBooks3Pattern = Pattern
			.compile("<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"/search[^\"]*?&amp;tbs=bks.*?<div\\s+style=\"padding\\:\\d+px\\s+0\">.*?</div></ol>)",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Blog variants: this one links to /search with tbs=blg and ends at a ts table. The next needs
	 * id=blogbox and an oi=blogsearch_group link, and ends at <!--n-->.
	 */
	private static final Pattern kRegExExcludeBlogsPattern = Pattern
			.compile("<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"/search[^\"]*?&amp;tbs=blg.*?<table class=ts>.*?</table>)",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern kRegExExcludeBlogs2Pattern = Pattern
			.compile("<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g\"*\\s+id=blogbox>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"[^\"]*?&amp;oi=blogsearch_group.*?<!\\-\\-n\\-\\->)",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Shopping variants link to a products path on any google. host. They differ in how the block
	 * ends, or, for the third, in needing id=productbox on the opener.
	 */
	private static final Pattern kRegExExcludeShopping1Pattern = Pattern
			.compile("<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"http://www\\.google\\.[^/]*?/products.*?<!\\-\\-n\\-\\->)",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern kRegExExcludeShopping2Pattern = Pattern
			.compile("<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"http[:]//www\\.google\\.[^/]*?/products.*?<div\\s+style=\"padding\\-right\\:\\d+px;.*?<div style=\"clear\\:left\"></div></div>)",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern kRegExExcludeShopping3Pattern = Pattern
			.compile("<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g\"*\\s+id=productbox>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"http://www\\.google\\.[^/]*?/products.*?<!\\-\\-n\\-\\->)",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Map variants match geocode or local_group links on maps.google, or a maps path on
	 * ditu.google that ends at a ts table.
	 */
	private static final Pattern kRegExExcludeMapsPattern = Pattern
			.compile("<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"http[:]//maps.google[^\"]*?oi=geocode.*?<!\\-\\-n\\-\\->)",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern kRegExExcludeMaps2Pattern = Pattern
			.compile("<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"http[:]//ditu.google[^/]*?/maps.*?<table class=ts[^>]*?>.*?</table>)",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern kRegExExcludeMaps3Pattern = Pattern
			.compile("<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"http[:]//maps.google[^\"]*?oi=local_group.*?<!\\-\\-n\\-\\->)",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Unlike the other variants, the first opener here accepts extra attributes after the class.
	 * The block runs to the </ol> of the <ol id=rtr> list.
	 */
	private static final Pattern kRegExExcludeRealtimePattern = Pattern
			.compile("<body.*((?:(?:<(?:div|li) class=\"*g\"*[^>]*?>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"/search[^\"]*?&amp;tbs=rltm.*?<ol\\s+id=rtr.*?</ol>)",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Group 1 stops at the link text "Pages similar to", so only the opener and the start of that
	 * link are cut, not the rest of the entry.
	 */
	private static final Pattern kRegExExcludePagesSimilarPattern = Pattern.compile(
			"<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g[^>]*?>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)(?:\\s*<h(?:3|2)\\s+class=r>)*<a[^>]*?>Pages\\s+similar\\s+to)", 
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * This variant has no heading part: a ts table follows the opener directly, then a <br> and a
	 * tbs=clir link, ending at <!--n-->.
	 */
	private static final Pattern kRegExExcludeClirPattern = Pattern
			.compile("<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)<table class=ts>.*?<br><a\\s+href=\"[^\"]*?tbs=clir.*?<!\\-\\-n\\-\\->)",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * Group 1 is the link target. The leading alternatives consume any /url?...q=,
	 * interstitial?url= or /url?q= redirect prefix, and the lazy [^>]*? stops before trailing
	 * &usg=, &ei= or sa=U parameters and the closing quote. Result openers may use a 3em or 16px
	 * margin, or a bare <p>.
	 */
	private static final Pattern kRegExPattern = Pattern
			.compile("(?:(?:(?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:(?:3em|16px)\")?\"*(?:\\s+id=[^>]*?)*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?).*?(?:\\s*<h(?:3|2)\\s+class=\"*r[^\"]*?\"*>)*|<p>)<a\\s+href=\"(?:[/]url[?]\\S+&(?:amp;)*q=|\\S+interstitial[?]url=|/url[?]q=)*)([^>]*?)(?:(?:&usg=[^\"]*?|&amp;usg=[^\"]*?|&amp;ei=[^\"]*?|&ei=[^\"]*?)*\"\\s+(?:[^>]*?onmousedown=[^>]*?>|class=[^>]*?>|target=_blank\\s+class=l>)|(?:&amp;ei=[^\"]*?)*usg=\\S+\">|&(?:amp;)*sa=U\\S+\"[^>]*?>|\">)",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * The greedy <body.* makes group 1 the href of the last anchor that is followed by either the
	 * empty csb ch span closing the navigation table, or a nav_next.gif image.
	 */
	private static final Pattern kNextRegExPattern = Pattern
			.compile("<body.*<a\\s+[^>]*?href=\"*([^>]*?)\"*(?:\\s+[^>]*?)*>(?:<span\\s+class=\"csb\\s+ch\"\\s+style=\"[^\"]*?\">\\s*</span>\\s*(?:<span[^>]*?>\\s*)*(?:<b>\\s*|<strong>\\s*)*(?:[^<>]*?)(?:</b>\\s*|</strong>\\s*)*(?:</span>\\s*)*</a>\\s*</table>\\s*</div>|<img\\s+src=\"nav_next.gif\")",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * Default icon, loaded once from kImagePath and shared by all instances.
	 */
	private static ImageIcon mImage;
	
	/**
	 * Built once from mImagePaths' keys and then reused, even if the tables are later replaced.
	 */
	private static ArrayList mSubSearchEngineList;
	
	/**
	 * Maps an engine key to its image path; it holds only kGoogleUK.
	 */
	private static Hashtable mImagePaths;
	
	/**
	 * Caches the icons loaded by GetImage for non-null keys.
	 */
	private static Hashtable mImageObjects;
	
	private static final String kGoogleUK = "Google UK";
	
	/**
	 * Parameter index to its list of value indexes, built lazily by GetQueryParameters.
	 */
	private HashMap mSEParameters;
	
	private ArrayList mCountries;
	
	private ArrayList mLanguages;
	
	
	/**
	 * Each construction replaces the static path and icon tables that all instances share, so
	 * icons cached through an earlier instance are dropped.
	 */
	public GoogleUK(){
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		mImagePaths.put(kGoogleUK, kImagePath);
	}
	
	/**
	 * The key is ignored; every key gets the same name.
	 */
	public String GetDisplayName(String key){
		return kGoogleUK;
	}

	/**
	 * The domain is URL-encoded first. For example, "a.com/x" becomes "a.com%2Fx", giving
	 * ".../search?q=link:a.com%2Fx&hl=en&ie=utf-8&oe=utf-8" at index 0.
	 */
	public URL GetQueryURL(String domain, int index, String backlinkType) throws MalformedURLException, UnsupportedEncodingException {
		domain = URLEncoder.encode(domain, kEncoding);
		// the encoded host is computed but not used in the query
		URLEncoder.encode(GetDomain(domain, true), kEncoding);
		String google = mSEURL;
		// Only the first request gets a search path. For any other index the URL is just mSEURL.
		if (index == 0)
			google += "/search?q=link:" + domain + "&hl=en&ie=" + kEncoding + "&oe="+ kEncoding;

		return new URL(google);
	}

	public int ExtractResultsFromPage(String page, String domain)
			throws Exception {
		// Accepts two layouts: bold numbers in the form "<b>1</b> - <b>10</b> ... <b>N</b>", or a
		// "resultStats" div with the count after leading text. Group 1 is the total, which passes
		// through GetSearchResults before parsing. With no match the result is 0. A count above
		// int range is capped at Integer.MAX_VALUE; cleaned text that is not a number gives 0.
		Matcher matcher = Pattern.compile("(?:<b>\\d+</b>[^<]*?<b>\\d+</b>.*?<b>|<div[^>]*?id=resultStats[^>]*?>\\D*\\s+)(.*?)(?:</b>|\\s+\\D+)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(page);
		String hits = new String("");
		boolean isNumber = false;
		if (matcher.find()) {
			isNumber = true;
			hits = matcher.group(1);
		}

		// This also runs when nothing matched, on the empty string; isNumber stays false then, so
		// the cleaned value is discarded and 0 is returned.
		hits = GetSearchResults(hits);

		if (isNumber)
			return ParseResultCount(hits);
		else
			return 0;
	}

	/**
	 * The list is built on the first call from whatever keys mImagePaths holds then. Because it is
	 * static, every instance returns that same list afterwards.
	 */
	public ArrayList GetSubSearchEngineList() {
		if (mSubSearchEngineList == null){
			mSubSearchEngineList = new ArrayList();
			
			for (Enumeration searchEngines = mImagePaths.keys(); searchEngines.hasMoreElements();)
				mSubSearchEngineList.add(searchEngines.nextElement());
		}
		
		return mSubSearchEngineList;
	}

	/**
	 * The url argument is unused. The link is picked from the page by kNextRegExPattern through
	 * LastPage, with mSEURL passed as the prefix.
	 */
	public String GetNext(String pageResult, String url) throws Exception{
		return GetNextWithPrefix(mSEURL, LastPage(pageResult, kNextRegExPattern));
	}
	
	/**
	 * Each exclusion runs once, in this order, on the output of the previous one, so each pattern
	 * removes at most one block per page. Add a new block kind by appending a pattern call here.
	 */
	private String ExcludeNonOrganicsResults(String page)
	{		
		/* Excluded results from page:
		 * news, videos, images, books, blogs,
		 * shopping, maps, realtime, similar pages, clir
		 */
		
		page = ExcludeNonOrganicsResults1(page, kRegExExcludeNews3Pattern);
		page = ExcludeNonOrganicsResults1(page, kRegExExcludeVideos3Pattern);
		page = ExcludeNonOrganicsResults1(page, kRegExExcludeImages3Pattern);
		page = ExcludeNonOrganicsResults1(page, kRegExExcludeImages4Pattern);
		page = ExcludeNonOrganicsResults1(page, kRegExExcludeImages5Pattern);
		page = ExcludeNonOrganicsResults1(page, kRegExExcludeBooks2Pattern);
		page = ExcludeNonOrganicsResults1(page, kRegExExcludeBooks3Pattern);
		page = ExcludeNonOrganicsResults1(page, kRegExExcludeBlogsPattern);
		page = ExcludeNonOrganicsResults1(page, kRegExExcludeBlogs2Pattern);
		page = ExcludeNonOrganicsResults1(page, kRegExExcludeShopping1Pattern);
		page = ExcludeNonOrganicsResults1(page, kRegExExcludeShopping2Pattern);
		page = ExcludeNonOrganicsResults1(page, kRegExExcludeShopping3Pattern);
		page = ExcludeNonOrganicsResults1(page, kRegExExcludeMapsPattern);
		page = ExcludeNonOrganicsResults1(page, kRegExExcludeMaps2Pattern);
		page = ExcludeNonOrganicsResults1(page, kRegExExcludeMaps3Pattern);
		page = ExcludeNonOrganicsResults1(page, kRegExExcludeRealtimePattern);
		page = ExcludeNonOrganicsResults1(page, kRegExExcludePagesSimilarPattern);
		page = ExcludeNonOrganicsResults1(page, kRegExExcludeClirPattern);
		
		return page;
	}
	
	/**
	 * Cuts group 1 of the first match out of the page. A missing or empty group leaves the page
	 * unchanged.
	 */
	private String ExcludeNonOrganicsResults1(String page, Pattern pattern)
	{
		int pos;
		String ItemToExclude = null;
		Matcher matcher = pattern.matcher(page);
		if (matcher.find()) {
			ItemToExclude = matcher.group(1);
			if (ItemToExclude != null && ItemToExclude.length() > 0) {
				// For example, if group 1 is 40 characters long and found at 100, the result is
				// page[0,100) followed by page[140,end).
				pos = page.indexOf(ItemToExclude);
				page = page.substring(0, pos)
						+ page.substring(pos + ItemToExclude.length());
			}
		}
		return page;
	}

	/**
	 * Non-organic blocks are removed before the list is isolated, so links inside them never reach
	 * GetURLs. The urls list and hashSet are handed on for GetURLs to use.
	 */
	public void GetURLsFromPage(String page, ArrayList urls, HashSet hashSet,
			String domain) throws Exception {
		
		page = ExcludeNonOrganicsResults(page);
		
		// If the result container is found, only its <ol> content is scanned. Otherwise links are
		// sought in the whole trimmed page.
		Matcher matcher = mRegExGoogleOmitRelatedResults.matcher(page);
		if (matcher.find()) {
			GetURLs(urls, hashSet, matcher.group(1), kRegExPattern, kEncoding);
		}
		else
			GetURLs(urls, hashSet, page, kRegExPattern, kEncoding);
	}

	public boolean IsLastPage(int index, String page, String backlinkType, boolean urlsWereExtracted)
			throws Exception {
		boolean isLast = page.length() == 0;
		if (!isLast && index == 0)
			throw new Exception("Empty result array.");

		// Paging stops on an empty page, or when the caller reports that no URLs were extracted
		// from it.
		return isLast || !urlsWereExtracted;
	}

	public String GetName() {
		return kGoogleUK;
	}

	/**
	 * A null key returns the default icon. Any other key is looked up in mImagePaths, and its icon
	 * is loaded once and then served from mImageObjects.
	 */
	public ImageIcon GetImage(String key) {
		if (key == null) {
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}

		// This is null for a key that is not in the table; it is still passed to GetImageIcon and
		// the result cached.
		String path = (String) mImagePaths.get(key);

		ImageIcon img = (ImageIcon) mImageObjects
				.get(key);
		if (img == null) {
			img = GetImageIcon(path);
			mImageObjects.put(key, img);
		}

		return img;
	}

	public String GetEncoding() {
		return kEncoding;
	}

	public String GetImageName(String key) {
		return (String) mImagePaths.get(key);
	}

	public boolean IsUpdateAvailable() {
		return true;
	}

	public URL GetQueryURL(String domain, int index, String backlinkType,
			Object extraInfo) {

		return null;
	}

	/**
	 * Builds the advanced-search URL. Query text and the three keyword parameters come from
	 * GetExtraQuery, and the language or country limit from the LANG_SEARCH entry.
	 */
	public URL GetQuery(String queryString, String domain, HashMap seInParamsHT, int index)
			throws MalformedURLException {
		URL ret = null;
		String encodedQuery = null, url = null;

		SELangCountryParam langParam = (SELangCountryParam) seInParamsHT.get(LANG_SEARCH);

		try {
			// If the charset were rejected, the raw query text would be used instead.
			encodedQuery = URLEncoder.encode(queryString, GetEncoding());
		} catch (UnsupportedEncodingException e) {
			encodedQuery = queryString;
		}

		url = mSEURL;

		
		// As in GetQueryURL, parameters are added only for index 0; other indexes yield the bare
		// base URL.
		if(index == 0)
		{
			url += "/search?&ie=" + GetEncoding() + "&oe=" + GetEncoding()
					+ "&hl=en&as_ft=i&as_qdr=all" + GetExtraQuery(encodedQuery, seInParamsHT);
	
			// Language wins over country when both flags are set. Language "de" adds
			// "&lr=lang_de"; country "uk" adds "&meta=cr%3DcountryUK", upper-cased.
			if (langParam != null) {
				if (langParam.GetSearchInLanguage())
					url += "&lr=lang_" + langParam.GetSearchLanguage(); 
				else if(langParam.GetSearchInCountry())
					url += "&meta=cr%3Dcountry" + langParam.GetSearchCountry().toUpperCase();
			}
		}

		ret = new URL(url);

		return ret;
	}

	/**
	 * Without a ZERO entry, the query is sent as plain q. Otherwise each parameter's selected
	 * index picks one fragment; an index without a case adds nothing.
	 */
	private String GetExtraQuery(String queryString, HashMap seInParamsHT){
		
		SEParameter param = (SEParameter)seInParamsHT.get(ZERO);
		
		if (param == null)
			return "&q=" + queryString;
		
		StringBuffer result = new StringBuffer();
		
		// The encoded query fills the field that index selects and the other three are sent empty.
		// For example, index 1 with "a b" gives "&as_eq=&as_q=&as_oq=&as_epq=a+b".
		switch (param.GetSelectedIndex()){
		case  0: 
				result.append("&as_eq=&as_oq=&as_epq=&as_q=" + queryString);
				break;
		case  1: 
				result.append("&as_eq=&as_q=&as_oq=&as_epq=" + queryString);
				break;
		case  2: 
				result.append("&as_eq=&as_q=&as_epq=&as_oq=" + queryString);
				break;
		case  3: 
				result.append("&as_q=&as_oq=&as_epq=&as_eq=" + queryString);
				break;	
		}
		
		// Once ZERO is present, ONE and TWO must also be in the map, since they are read without a
		// null check.
		param = (SEParameter)seInParamsHT.get(ONE);
		switch (param.GetSelectedIndex()){
		case 0:
				result.append("&as_occt=any");
				break;
		case 1:
				result.append("&as_occt=title");
				break;
		case 2:
				result.append("&as_occt=body");
				break;
		case 3:
				result.append("&as_occt=url");
				break;
		case 4:
				result.append("&as_occt=links");
				break;
		}
		
		param = (SEParameter)seInParamsHT.get(TWO);
		// Both selectable indexes append an as_sitesearch value built from the trimmed text; index 1 also asks to exclude it.
		switch (param.GetSelectedIndex()){
		case  0: 
				result.append("&as_sitesearch=" + param.GetParamText().trim());
				break;
		case  1: 
				result.append("&as_dt=e&as_sitesearch=" + param.GetParamText().trim());
				break;
		}
		
		return result.toString();
	}
	
	/**
	 * The key is ignored. The same table is built on the first call and returned on every later
	 * call.
	 */
	public HashMap GetQueryParameters(String key) {
		if (mSEParameters == null)
			BuildSEParameters();
		
		return mSEParameters;
	}

	/**
	 * pIndex 0 to 2 map to resource keys for the three keyword parameters; any other index gives
	 * null.
	 */
	public String GetParameterDescription(String key, int pIndex) {
		switch (pIndex) {
		case 0:
			return Message.Arg(GetResourceBundle(), "search.using");
		case 1:
			return Message.Arg(GetResourceBundle(), "search.text.in");
		case 2:
			return Message.Arg(GetResourceBundle(), "google.domain.filter");
		default:
			return null;
		}
	}

	/**
	 * Value indexes mirror the cases of GetExtraQuery: four for parameter 0, five for parameter 1
	 * and two for parameter 2. Unknown pairs fall through to null.
	 */
	public String GetValueDescription(String key, int pIndex, int valueIndex) {
		switch (pIndex) {
		case 0:
			switch (valueIndex) {
			case 0:
				return Message.Arg(GetResourceBundle(), "all.words");
			case 1:
				return Message.Arg(GetResourceBundle(), "exact.phrase");
			case 2:
				return Message.Arg(GetResourceBundle(), "any.word");
			case 3:
				return Message.Arg(GetResourceBundle(), "none.of.words");
			}
			break;

		case 1:
			switch (valueIndex) {
			case 0:
				return Message.Arg(GetResourceBundle(), "text.anywhere");
			case 1:
				return Message.Arg(GetResourceBundle(), "text.in.title");
			case 2:
				return Message.Arg(GetResourceBundle(), "text.in.body");
			case 3:
				return Message.Arg(GetResourceBundle(), "text.in.url");
			case 4:
				return Message.Arg(GetResourceBundle(), "text.in.link");
			}
			break;

		case 2:
			switch (valueIndex) {
			case 0:
				return Message.Arg(GetResourceBundle(), "only");
				
			case 1:
				return Message.Arg(GetResourceBundle(), "dont");
			}
			break;
		}
		
		return null;
	}

	/**
	 * Returns 3, one more than the highest parameter index the description methods handle.
	 */
	public int GetMaxParameterIndex() {
		return 3;
	}

	/**
	 * pIndex outside 0 to 2 gives null.
	 */
	public int[] GetParameterType(int pIndex) {
		switch (pIndex) {
		case 0:
			return new int[]{0, 1};
		case 1:
			return new int[]{0, 1};
		case 2:
			return new int[]{1, 0, 2};
		}
		
		return null;
	}

	/**
	 * Each list's length must match the number of cases for that parameter in GetExtraQuery and
	 * GetValueDescription: four, five and two.
	 */
	public void BuildSEParameters() {
		mSEParameters = new HashMap();

		ArrayList list = new ArrayList();
		list.add(ZERO);
		list.add(ONE);  
		list.add(TWO);
		list.add(THREE);
		mSEParameters.put(ZERO, list);
		
		list = new ArrayList();
		list.add(ZERO);
		list.add(ONE);  
		list.add(TWO);
		list.add(THREE);
		list.add(FOUR);
		mSEParameters.put(ONE, list);
		
		list = new ArrayList();
		list.add(ZERO);
		list.add(ONE);  
		mSEParameters.put(TWO, list);		
	}	
	
	/**
	 * Built once per instance; later calls return the same list object, holding 79 codes in
	 * insertion order. GetQuery upper-cases the chosen code after "country".
	 */
	public ArrayList GetCountries() {
		if (mCountries != null)
			return mCountries;
			
		mCountries = new ArrayList();
		mCountries.add("ae");
		mCountries.add("at");
		mCountries.add("be");
		mCountries.add("ca");
		mCountries.add("ch");
		mCountries.add("cl");
		mCountries.add("es");
		mCountries.add("hu");
		mCountries.add("il");
		mCountries.add("in");
		mCountries.add("je");
		mCountries.add("jp");
		mCountries.add("kr");
		mCountries.add("ls");
		mCountries.add("nz");
		mCountries.add("uk");
		mCountries.add("th");
		mCountries.add("ar");
		mCountries.add("au");
		mCountries.add("br");
		mCountries.add("co");
		mCountries.add("do");
		mCountries.add("fj");
		mCountries.add("gr");
		mCountries.add("hk");
		mCountries.add("mx");
		mCountries.add("mt");
		mCountries.add("nf");
		mCountries.add("ni");
		mCountries.add("np");
		mCountries.add("pa");
		mCountries.add("pe");
		mCountries.add("pk");
		mCountries.add("pr");
		mCountries.add("py");
		mCountries.add("sg");
		mCountries.add("uy");
		mCountries.add("tr");
		mCountries.add("tw");
		mCountries.add("ve");
		mCountries.add("vn");
		mCountries.add("as");
		mCountries.add("bi");
		mCountries.add("cd");
		mCountries.add("de");
		mCountries.add("dj");
		mCountries.add("dk");
		mCountries.add("fi");
		mCountries.add("fm");
		mCountries.add("fr");
		mCountries.add("gg");
		mCountries.add("gl");
		mCountries.add("gm");
		mCountries.add("hn");
		mCountries.add("ie");
		mCountries.add("it");
		mCountries.add("li");
		mCountries.add("lu");
		mCountries.add("lt");
		mCountries.add("lv");
		mCountries.add("ms");
		mCountries.add("mu");
		mCountries.add("mw");
		mCountries.add("nl");
		mCountries.add("pl");
		mCountries.add("pn");
		mCountries.add("pt");
		mCountries.add("rw");
		mCountries.add("sh");
		mCountries.add("sm");
		mCountries.add("td");
		mCountries.add("vg");
		mCountries.add("ro");
		mCountries.add("ph");
		mCountries.add("ec");
		mCountries.add("cn");
		mCountries.add("no");
		mCountries.add("za");
		mCountries.add("bo");
		
		return mCountries;
	}

	/**
	 * Built once per instance and then shared with callers: 24 codes, each appended after "lang_"
	 * in GetQuery.
	 */
	public ArrayList GetLanguages() {
		if (mLanguages != null)
			return mLanguages;
		
		mLanguages = new ArrayList();
		
		mLanguages.add("en");
		mLanguages.add("fr");	
		mLanguages.add("nl");
		mLanguages.add("es");
		mLanguages.add("de");
		mLanguages.add("hu");
		mLanguages.add("iw");
		mLanguages.add("pt");
		mLanguages.add("el");
		mLanguages.add("ko");
		mLanguages.add("ja");
		mLanguages.add("sv");
		mLanguages.add("it");
		mLanguages.add("ru");
		mLanguages.add("pl");
		mLanguages.add("lv");
		mLanguages.add("lt");
		mLanguages.add("da");
		mLanguages.add("zh-TW");
		mLanguages.add("zh");
		mLanguages.add("tr");
		mLanguages.add("no");
		mLanguages.add("vn");
		mLanguages.add("ro");
		
		return mLanguages;
	}

	public String GetDisplayCountryString(String country) {
		return GetDisplayCountryStringSE(country);
	}

	public String GetDisplayLanguageString(String lang) {
		return GetDisplayLanguageStringSE(lang);
	}

	/**
	 * The url is appended as given, after an encoded "site:". "example.com" gives the base plus
	 * "/search?q=site%3Aexample.com&filter=0&hl=en", so the caller must pass URL-safe text.
	 */
	public URL GetSearchTargetQuery(String url) throws MalformedURLException {
		StringBuffer queryUrl = new StringBuffer();

		queryUrl.append(mSEURL);
		queryUrl.append("/search?q=site%3A");
		queryUrl.append(url);
		queryUrl.append("&filter=0&hl=en");

		return new URL(queryUrl.toString());
	}

	public static String GetDomain(String url, boolean www) {
		if (url == null)
			return null;

		int pos = url.indexOf("://");
		if (pos != -1)
			url = url.substring(pos + 3);

		pos = url.indexOf("/");
		if (pos != -1)
			url = url.substring(0, pos);

		if (www)
			return url.toLowerCase();

		return url;
	}

	/**
	 * String.hashCode is fixed by the language specification, so this id is the same on every run.
	 */
	public int GetParentId() {
		return "Google".hashCode();
	}
}
