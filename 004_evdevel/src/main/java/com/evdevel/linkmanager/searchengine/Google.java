/*
 * Adapts Google web search to the link manager's search-engine framework by building query URLs,
 * reading the result count, finding the next-page link and pulling result URLs out of returned
 * HTML. GetQuery reads the user's chosen parameters, whose keys and value lists BuildSEParameters
 * defines and GetParameterDescription and GetValueDescription label. It also records in mLang
 * whether Shift-JIS is wanted, so GetEncoding gives the right answer only after GetQuery or
 * GetQueryURL has run. GetURLsFromPage first cuts news, image, video, book, blog, shopping, map
 * and similar blocks with a chain of regular expressions, then narrows the page to the main
 * results list before handing it to GetURLs. Image paths and icons sit in static tables shared by
 * all instances, while the country and language lists are built lazily per instance.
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
 * Registers one sub-engine, named Google, and GetName and GetDisplayName both return that name
 * whatever argument they get.
 */
public class Google extends SearchEngine implements ISearchEngine,
		ISearchKeyword, ISearchInLangCountry, ISearchTargets, ISearchEngineGroup {
	/**
	 * Character set used to encode queries, sent as the ie and oe URL parameters, passed to
	 * GetURLs, and the default answer of GetEncoding.
	 */
	private static final String kEncoding = "utf-8";
	/**
	 * Returned by GetEncoding only while mLang is "jp", which GetQuery sets for a Japan country or
	 * Japanese language search.
	 */
	private static final String kEncodingJP = "Shift-JIS";
	/**
	 * Base for every query and next-page URL, except GetSearchTargetQuery, which writes out its
	 * own host.
	 */
	private String mSEURL = "http://www.google.com";
	/**
	 * Finds the results list: a div with id res or ires, some optional leading markup, then the
	 * first <ol> (optionally id=rso); group 1 is the list body up to </ol></div>.
	 */
	private static Pattern mRegExGoogleOmitRelatedResults = Pattern.compile(
			"<div\\s+id=i*res(?:\\s+class=med)*[^>]*?>(?:<\\!\\-\\-a\\-\\->|<div\\s+style=|<[^d]|<div\\s+class=e><[^d]|<div\\s+class=e><div\\s+class=std>)*.*?<ol(?:\\s+id=rso)*>(.*?)</ol></div>",
			Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/**
	 * Each exclusion pattern begins with a greedy "<body.*", so it settles on the last fitting
	 * block in the page; group 1 starts at a result container (a div or li of class g, with
	 * optional margin style, comment or table cell) and runs through a marker link to a
	 * block-specific end. Here the marker is an oi=news_group link and the end is the next <table
	 * class=ts>...</table>.
	 */
	private static final Pattern kRegExExcludeNews3Pattern = Pattern
			.compile(
					"<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"[^\"]*?&amp;oi=news_group.*?<table class=ts>.*?</table>)",
					Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/**
	 * Video block: the container may carry the videobox class, the link has oi=video_result_group,
	 * and removal stops at the next <!--n--> comment.
	 */
	private static final Pattern kRegExExcludeVideos3Pattern = Pattern
			.compile(
					"<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+videobox)?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"[^\"]*?amp;oi=video_result_group.*?<!\\-\\-n\\-\\->)",
					Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/**
	 * Image block with an oi=image_result_group link, ending where the div with id iur closes.
	 */
	private static final Pattern kRegExExcludeImages3Pattern = Pattern
			.compile(
					"<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"[^\"]*?&amp;oi=image_result_group.*?<div id=iur.*?<.div>)",
					Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/**
	 * Same image link, but the removal ends after a <table class=ts ...> block instead of the iur
	 * div.
	 */
	private static final Pattern kRegExExcludeImages4Pattern = Pattern
			.compile(
					"<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"[^\"]*?&amp;oi=image_result_group.*?<table class=ts[^>]*?>.*?</table>)",
					Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/**
	 * Image block whose container has id=imagebox, ending at the iur div.
	 */
	private static final Pattern kRegExExcludeImages5Pattern = Pattern
			.compile(
					"<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g\"*\\s+id=imagebox>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"[^\"]*?&amp;oi=image_result_group.*?<div id=iur.*?<.div>)",
					Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/**
	 * Book block: a relative /search link carrying tbs=bks, ending at a ts table.
	 */
	private static final Pattern kRegExExcludeBooks2Pattern = Pattern
			.compile(
					"<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"/search[^\"]*?&amp;tbs=bks.*?<table class=ts>.*?</table>)",
					Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/**
	 * Book block ending at a "padding:Npx 0" div that is followed by </div></ol>.
	 */
	private static final Pattern kRegExExcludeBooks3Pattern = Pattern
			.compile(
					"<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"/search[^\"]*?&amp;tbs=bks.*?<div\\s+style=\"padding\\:\\d+px\\s+0\">.*?</div></ol>)",
					Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/**
	 * Blog block: a /search link carrying tbs=blg, ending at a ts table.
	 */
	private static final Pattern kRegExExcludeBlogsPattern = Pattern
			.compile(
					"<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"/search[^\"]*?&amp;tbs=blg.*?<table class=ts>.*?</table>)",
					Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/**
	 * Blog block in a container with id=blogbox and an oi=blogsearch_group link, ending at
	 * <!--n-->.
	 */
	private static final Pattern kRegExExcludeBlogs2Pattern = Pattern
			.compile(
					"<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g\"*\\s+id=blogbox>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"[^\"]*?&amp;oi=blogsearch_group.*?<!\\-\\-n\\-\\->)",
					Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/**
	 * Shopping block whose link goes to a google domain's /products path, ending at <!--n-->.
	 */
	private static final Pattern kRegExExcludeShopping1Pattern = Pattern
			.compile(
					"<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"http://www\\.google\\.[^/]*?/products.*?<!\\-\\-n\\-\\->)",
					Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/**
	 * Same shopping link, ending after a padding-right div and the closing clear:left div.
	 */
	private static final Pattern kRegExExcludeShopping2Pattern = Pattern
			.compile(
					"<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"http[:]//www\\.google\\.[^/]*?/products.*?<div\\s+style=\"padding\\-right\\:\\d+px;.*?<div style=\"clear\\:left\"></div></div>)",
					Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/**
	 * Shopping block in a container with id=productbox, ending at <!--n-->.
	 */
	private static final Pattern kRegExExcludeShopping3Pattern = Pattern
			.compile(
					"<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g\"*\\s+id=productbox>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"http://www\\.google\\.[^/]*?/products.*?<!\\-\\-n\\-\\->)",
					Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/**
	 * Map block with a maps.google link carrying oi=geocode, ending at <!--n-->.
	 */
	private static final Pattern kRegExExcludeMapsPattern = Pattern
			.compile(
					"<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"http[:]//maps.google[^\"]*?oi=geocode.*?<!\\-\\-n\\-\\->)",
					Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/**
	 * Map block with a ditu.google .../maps link, ending at a ts table.
	 */
	private static final Pattern kRegExExcludeMaps2Pattern = Pattern
			.compile(
					"<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"http[:]//ditu.google[^/]*?/maps.*?<table class=ts[^>]*?>.*?</table>)",
					Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/**
	 * Local map group with a maps.google link carrying oi=local_group, ending at <!--n-->.
	 */
	private static final Pattern kRegExExcludeMaps3Pattern = Pattern
			.compile(
					"<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"http[:]//maps.google[^\"]*?oi=local_group.*?<!\\-\\-n\\-\\->)",
					Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/**
	 * Realtime block: the container may have extra attributes, the link is /search with tbs=rltm,
	 * and removal ends with the <ol id=rtr> list.
	 */
	private static final Pattern kRegExExcludeRealtimePattern = Pattern
			.compile(
					"<body.*((?:(?:<(?:div|li) class=\"*g\"*[^>]*?>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"/search[^\"]*?&amp;tbs=rltm.*?<ol\\s+id=rtr.*?</ol>)",
					Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/**
	 * Cuts from a result container up to a link whose text starts with "Pages similar to"; only
	 * the text up to that phrase is removed.
	 */
	private static final Pattern kRegExExcludePagesSimilarPattern = Pattern
			.compile(
					"<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g[^>]*?>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)(?:\\s*<h(?:3|2)\\s+class=r>)*<a[^>]*?>Pages\\s+similar\\s+to)",
					Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/**
	 * Container holding a ts table and then a link with tbs=clir, up to <!--n-->; unlike the other
	 * patterns, no h3 or h2 heading may come before the table.
	 */
	private static final Pattern kRegExExcludeClirPattern = Pattern
			.compile(
					"<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)<table class=ts>.*?<br><a\\s+href=\"[^\"]*?tbs=clir.*?<!\\-\\-n\\-\\->)",
					Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	private static final Pattern kRegExPattern = Pattern
			.compile(
					"(?:(?:(?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:(?:3em|16px)\")?\"*(?:\\s+id=[^>]*?)*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?).*?(?:\\s*<h(?:3|2)\\s+class=\"*r[^\"]*?\"*>)*|<p>)<a\\s+href=\"(?:[/]url[?]\\S+&(?:amp;)*q=|\\S+interstitial[?]url=|/url[?]q=)*)([^>]*?)(?:(?:&usg=[^\"]*?|&amp;usg=[^\"]*?|&amp;ei=[^\"]*?|&ei=[^\"]*?)*\"\\s+(?:[^>]*?onmousedown=[^>]*?>|class=[^>]*?>|target=_blank\\s+class=l>)|(?:&amp;ei=[^\"]*?)*usg=\\S+\">|&(?:amp;)*sa=U\\S+\"[^>]*?>|\">)",
					Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/**
	 * The greedy "<body.*" makes this pick the last anchor in the page that is followed either by
	 * a "csb ch" span closing with </a></table></div> or by the nav_next.gif image; group 1 is
	 * that anchor's href.
	 */
	private static final Pattern kNextRegExPattern = Pattern
			.compile(
					"<body.*<a\\s+[^>]*?href=\"*([^>]*?)\"*(?:\\s+[^>]*?)*>(?:<span\\s+class=\"csb\\s+ch\"\\s+style=\"[^\"]*?\">\\s*</span>\\s*(?:<span[^>]*?>\\s*)*(?:<b>\\s*|<strong>\\s*)*(?:[^<>]*?)(?:</b>\\s*|</strong>\\s*)*(?:</span>\\s*)*</a>\\s*</table>\\s*</div>|<img\\s+src=\"nav_next.gif\")",
					Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/**
	 * Set to "jp" by GetQuery and reset to null by both query builders; GetEncoding reads it.
	 */
	private String mLang;
	/**
	 * Classpath-relative icon path, and the only value put into mImagePaths.
	 */
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/google.gif";
	/**
	 * Filled on the first GetCountries call and returned as the same list afterwards.
	 */
	private ArrayList mCountries;
	/**
	 * Filled on the first GetLanguages call and returned as the same list afterwards.
	 */
	private ArrayList mLanguages;

	/**
	 * Icon for a null sub-engine name, loaded once and shared by all instances.
	 */
	private static ImageIcon mImage;

	/**
	 * Built once from mImagePaths keys and never refreshed, even when a later constructor replaces
	 * mImagePaths.
	 */
	private static ArrayList mSubSearchEngineList;

	/**
	 * Maps a sub-engine name to its icon path; static, yet reassigned by every constructor call.
	 */
	private static Hashtable mImagePaths;
	/**
	 * Caches the ImageIcon loaded for each sub-engine name by GetImage.
	 */
	private static Hashtable mImageObjects;
	/**
	 * Parameter definitions, built on first request by GetQueryParameters.
	 */
	private HashMap mSEParameters;

	/**
	 * Each construction replaces both static tables with fresh ones holding only the "Google"
	 * path, so icons cached through GetImage are discarded whenever another instance is made.
	 */
	public Google() {
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		mImagePaths.put("Google", kImagePath);
	}

	public String GetDisplayName(String aSubengine) {
		return "Google";
	}

	public URL GetQueryURL(String what, int index, String date1)
			throws MalformedURLException, UnsupportedEncodingException {
		// Clearing mLang makes GetEncoding report utf-8, matching the encoding used just below.
		mLang = null;
		String query = URLEncoder.encode(what, kEncoding);
		URLEncoder.encode(GetDomain(query, true), kEncoding);
		String seurl = mSEURL;
		if (index == 0) {
			seurl += "/search?q=link:" + query + "&ie=" + kEncoding + "&oe="
					+ kEncoding;
		}
		return new URL(seurl);
	}

	/**
	 * Returns 0 when the count pattern does not match. When it matches, the captured text goes
	 * through GetSearchResults; a count above int range is capped at Integer.MAX_VALUE, and text
	 * that is not a plain number gives 0.
	 */
	public int ExtractResultsFromPage(String aContent, String urlString) throws Exception
	{
		// Two page layouts: "<b>1</b> - <b>10</b> of about <b>1,230</b>" captures "1,230" from the
		// third bold tag, and "<div id=resultStats>About 1,230 results" skips the leading
		// non-digits and captures "1,230" up to the following space and word.
		Pattern aPattern=Pattern.compile("(?:<b>\\d+</b>[^<]*?<b>\\d+</b>.*?<b>|<div[^>]*?id=resultStats[^>]*?>\\D*\\s+)(.*?)(?:</b>|\\s+\\D+)",Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		Matcher aMatcher=aPattern.matcher(aContent);
		boolean result=false;
		String aResNo=new String("");
		if(aMatcher.find()){
			aResNo=aMatcher.group(1);
			result=true;
		}
		// GetSearchResults also runs on the empty string when nothing matched, but its output is
		// used only when result is true.
		String orientativeResults=GetSearchResults(aResNo);
		return result?ParseResultCount(orientativeResults):0;
	}
	
	/**
	 * Lazily copies the keys of the static mImagePaths into a static list, so after the
	 * constructor it holds the single name "Google".
	 */
	public ArrayList GetSubSearchEngineList() {
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			for (Enumeration enu = mImagePaths.keys(); enu.hasMoreElements();) {
				mSubSearchEngineList.add(enu.nextElement());
			}
		}
		return mSubSearchEngineList;
	}

	/**
	 * Passes the href from kNextRegExPattern, as chosen by LastPage, to GetNextWithPrefix together
	 * with the base URL.
	 */
	public String GetNext(String response, String urlString) throws Exception {
		return GetNextWithPrefix(mSEURL, LastPage(response, kNextRegExPattern));
	}

	/**
	 * Applies the eighteen exclusion patterns one after another, each to the text already trimmed
	 * by the ones before it, so each pattern removes at most one block per call.
	 */
	private String ExcludeNonOrganicsResults(String inputString)
	{
		String replacedString = ExcludeNonOrganicsResults1(inputString,
				kRegExExcludeNews3Pattern);
		replacedString = ExcludeNonOrganicsResults1(replacedString,
				kRegExExcludeVideos3Pattern);
		replacedString = ExcludeNonOrganicsResults1(replacedString,
				kRegExExcludeImages3Pattern);
		replacedString = ExcludeNonOrganicsResults1(replacedString,
				kRegExExcludeImages4Pattern);
		replacedString = ExcludeNonOrganicsResults1(replacedString,
				kRegExExcludeImages5Pattern);
		replacedString = ExcludeNonOrganicsResults1(replacedString,
				kRegExExcludeBooks2Pattern);
		replacedString = ExcludeNonOrganicsResults1(replacedString,
				kRegExExcludeBooks3Pattern);
		replacedString = ExcludeNonOrganicsResults1(replacedString,
				kRegExExcludeBlogsPattern);
		replacedString = ExcludeNonOrganicsResults1(replacedString,
				kRegExExcludeBlogs2Pattern);
		replacedString = ExcludeNonOrganicsResults1(replacedString,
				kRegExExcludeShopping1Pattern);
		replacedString = ExcludeNonOrganicsResults1(replacedString,
				kRegExExcludeShopping2Pattern);
		replacedString = ExcludeNonOrganicsResults1(replacedString,
				kRegExExcludeShopping3Pattern);
		replacedString = ExcludeNonOrganicsResults1(replacedString,
				kRegExExcludeMapsPattern);
		replacedString = ExcludeNonOrganicsResults1(replacedString,
				kRegExExcludeMaps2Pattern);
		replacedString = ExcludeNonOrganicsResults1(replacedString,
				kRegExExcludeMaps3Pattern);
		replacedString = ExcludeNonOrganicsResults1(replacedString,
				kRegExExcludeRealtimePattern);
		replacedString = ExcludeNonOrganicsResults1(replacedString,
				kRegExExcludePagesSimilarPattern);
		replacedString = ExcludeNonOrganicsResults1(replacedString,
				kRegExExcludeClirPattern);
		return replacedString;
	}

	/**
	 * Returns the input unchanged when the pattern finds nothing or group 1 is empty.
	 */
	private String ExcludeNonOrganicsResults1(String inputString,
			Pattern patternToSearch)
	{
		Matcher patternMatcher = null;
		patternMatcher = patternToSearch.matcher(inputString);
		if (patternMatcher.find())
		{
			String matchingString = patternMatcher.group(1);
			if (matchingString != null && matchingString.length() > 0)
			{
				// The captured block is cut by looking up the first occurrence of its text, not by
				// the matcher's own start and end positions.
				int matchingStringIndex = inputString.indexOf(matchingString);
				inputString = inputString.substring(0, matchingStringIndex)
						+ inputString.substring(matchingStringIndex
								+ matchingString.length());
			}
		}
		return inputString;
	}

	/**
	 * Non-organic blocks are removed before the results list is located, so the list pattern and
	 * kRegExPattern work on the trimmed page; when no results list is found, the whole trimmed
	 * page is scanned.
	 */
	public void GetURLsFromPage(String response, ArrayList urls,
			HashSet resultOriginalURLs, String currentURL) throws Exception
	{
		response = ExcludeNonOrganicsResults(response);
		Matcher aMatcher = mRegExGoogleOmitRelatedResults.matcher(response);
		if (aMatcher.find())
		{
			String replaceContent = aMatcher.group(1);
			GetURLs(urls, resultOriginalURLs, replaceContent, kRegExPattern,
					kEncoding);
		}
		else
		{
			GetURLs(urls, resultOriginalURLs, response, kRegExPattern,
					kEncoding);
		}
	}

	/**
	 * Returns true when the response is empty or hasMorePages is false; on page 0, a non-empty
	 * response raises an exception instead of returning.
	 */
	public boolean IsLastPage(int pageNo,
	                          String response, String lastURL, boolean hasMorePages)
			throws Exception {
	    int size = response.length();
	    boolean empty = size == 0;
	    if (!empty && pageNo == 0) {
	      throw new Exception("Empty result array.");
	    }
	    return empty || !hasMorePages;
	  }

	public String GetName() {
		return "Google";
	}

	/**
	 * A null name returns the shared default icon; any other name is looked up in mImagePaths and
	 * its loaded icon is cached in mImageObjects, so each name is loaded at most once per
	 * constructor lifetime.
	 */
	public ImageIcon GetImage(String aSubEngine) {

		if (aSubEngine == null) {
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}
		String imagePath = (String) mImagePaths.get(aSubEngine);
		ImageIcon image = (ImageIcon) mImageObjects.get(aSubEngine);
		if (null == image) {
			image = GetImageIcon(imagePath);
			mImageObjects.put(aSubEngine, image);
		}
		return image;
	}

	/**
	 * Depends on the most recent GetQuery or GetQueryURL call on this instance, because only those
	 * set mLang.
	 */
	public String GetEncoding() {
		if (mLang == null) {
			return kEncoding;
		}
		if (mLang.equals("jp")) {
			return kEncodingJP;
		} else {
			return kEncoding;
		}
	}

	/**
	 * Returns null for any name other than "Google".
	 */
	public String GetImageName(String subEngine) {
		return (String) mImagePaths.get(subEngine);
	}

	public boolean IsUpdateAvailable() {
		return true;
	}

	/**
	 * This overload builds nothing; parameterized queries go through GetQuery.
	 */
	public URL GetQueryURL(String what, int index, String date1,
			Object additionals) {
		return null;
	}

	/**
	 * The parameters map must be non-null, since it is read before any check.
	 */
	public URL GetQuery(String what, String date1, HashMap parameters, int index)
			throws MalformedURLException {
		mLang = null;

		String query = "";
		SELangCountryParam langCountry = (SELangCountryParam) parameters
				.get(LANG_SEARCH);
		// Shift-JIS is selected when the user searches in country "jp" or in language "ja"; both
		// the flag and the code must hold.
		if ((langCountry != null)
				&& ((langCountry.GetSearchInCountry() && langCountry
						.GetSearchCountry().equals("jp")) || (langCountry
						.GetSearchInLanguage() && langCountry
						.GetSearchLanguage().equals("ja")))) {
			mLang = "jp";
		}

		try {

			// A date range is added only when both the start and end texts are non-blank. With
			// "cats", "2455000" and "2455100" the text becomes "cats daterange:2455000-2455100",
			// encoded as "cats+daterange%3A2455000-2455100".
			SEParameter sdate = (SEParameter) parameters.get(TWO);
			SEParameter edate = (SEParameter) parameters.get(THREE);
			if (sdate != null && edate != null
					&& sdate.GetParamText().trim().length() != 0
					&& edate.GetParamText().trim().length() != 0) {
				what += " daterange:" + sdate.GetParamText().trim() + "-"
						+ edate.GetParamText().trim();
			}
			// If the chosen encoding is not supported, the unencoded text is used as the query.
			query = URLEncoder.encode(what, GetEncoding());
		} catch (UnsupportedEncodingException exc) {
			query = what;
		}
		String seurl = mSEURL;
		// Only index 0 gets a query string; any other index returns the bare base URL.
		if (index == 0) {
			// using parameters
			seurl += "/search?&ie=" + GetEncoding() + "&oe=" + GetEncoding()
					+ "&as_ft=i&as_qdr=all" + GetExtraQuery(query, parameters);
			if (langCountry != null) {
				// When both flags are set, language wins and the country is ignored; a country
				// such as "de" becomes "&meta=cr%3DcountryDE".
				if (langCountry.GetSearchInLanguage()) {
					seurl += "&hl=" + langCountry.GetSearchLanguage();
				} else if (langCountry.GetSearchInCountry()) {
					seurl += "&meta=cr%3Dcountry"
							+ langCountry.GetSearchCountry().toUpperCase();
				}
			}
		}
		return new URL(seurl);
	}

	/**
	 * Without a ZERO parameter the query goes out as plain &q= and the ONE and FOUR parameters are
	 * not read; when ZERO is present, ONE and FOUR must also be present, or reading their selected
	 * index fails.
	 */
	private String GetExtraQuery(String query, HashMap aParamDefs) {
		SEParameter param = (SEParameter) aParamDefs.get(ZERO);
		if (param == null) {
			return "&q=" + query;
		}
		StringBuffer buff = new StringBuffer();
		// Selected index 0 to 3 puts the query into as_q (all words), as_epq (exact phrase), as_oq
		// (any word) or as_eq (none of the words), in the order the labels of GetValueDescription
		// give; any other index adds no query field.
		switch (param.GetSelectedIndex()) {
		case 0:
			buff
					.append("&as_eq=&as_oq=&as_epq=&as_q=" + query);
			break;
		case 1:
			buff
					.append("&as_eq=as_q=&as_oq=&as_epq=" + query);
			break;
		case 2:
			buff
					.append("&as_eq=as_q=&as_epq=&as_oq=" + query);
			break;
		case 3:
			buff.append("as_q=&as_oq=&as_epq=&as_eq="
					+ query);
			break;
		}

		// Chooses where the words must occur, with values 0 to 4 matching the five labels for
		// parameter 1.
		param = (SEParameter) aParamDefs.get(ONE);
		switch (param.GetSelectedIndex()) {
		case 0:
			buff.append("&as_occt=any");
			break;
		case 1:
			buff.append("&as_occt=title");
			break;
		case 2:
			buff.append("&as_occt=body");
			break;
		case 3:
			buff.append("&as_occt=url");
			break;
		case 4:
			buff.append("&as_occt=links");
			break;
		}

		// Index 0 restricts results to the given domain (as_dt=i) and index 1 excludes it
		// (as_dt=e), using the trimmed parameter text; other indices add no domain filter.
		param = (SEParameter) aParamDefs.get(FOUR);
		switch (param.GetSelectedIndex()) {
		case 0:
			buff.append("&as_dt=i&as_sitesearch=" + param.GetParamText().trim());
			break;
		case 1:
			buff.append("&as_dt=e&as_sitesearch=" + param.GetParamText().trim());
			break;
		}
		return buff.toString();
	}

	/**
	 * subEngine is ignored; the same map is built once and then reused.
	 */
	public HashMap GetQueryParameters(String subEngine) {
		if (mSEParameters == null) {
			BuildSEParameters();
		}
		return mSEParameters;
	}

	/**
	 * Indices 0 to 4 map to resource keys for the word-matching mode, text location, start date,
	 * end date and domain filter; any other index returns null.
	 */
	public String GetParameterDescription(String subEngine,
	                                      int paramIndex) {
	    switch (paramIndex) {
	      case 0:
	        return Message.Arg(GetResourceBundle(), "search.using");
	      case 1:
	        return Message.Arg(GetResourceBundle(), "search.text.in");
	      case 2:
	        return Message.Arg(GetResourceBundle(), "dr.start");
	      case 3:
	        return Message.Arg(GetResourceBundle(), "dr.stop");
	      case 4:
	        return Message.Arg(GetResourceBundle(), "google.domain.filter");
	      default:
	        return null;
	    }
	  }

	/**
	 * Only parameters 0, 1 and 4 have selectable values; the date parameters 2 and 3 and any
	 * unknown value index return null.
	 */
	public String GetValueDescription(String subEngine, int paramIndex,
	                                  int valueIndex) {
	    switch (paramIndex) {
	      case 4: {
	        switch (valueIndex) {
	          case 0:
	            return Message.Arg(GetResourceBundle(), "only");
	          case 1:
	            return Message.Arg(GetResourceBundle(), "dont");
	          default:
	            return null;
	        }
	      }
	      case 1: {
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
	          default:
	            return null;
	        }
	      }
	      case 0: {
	        switch (valueIndex) {
	          case 0:
	            return Message.Arg(GetResourceBundle(), "all.words");
	          case 1:
	            return Message.Arg(GetResourceBundle(), "exact.phrase");
	          case 2:
	            return Message.Arg(GetResourceBundle(), "any.word");
	          case 3:
	            return Message.Arg(GetResourceBundle(), "none.of.words");
	          default:
	            return null;
	        }
	      }

	    }
	    return null;
	 }

	public int GetMaxParameterIndex() {
		return 5;
	}

	/**
	 * Parameters 0 and 1 share one type array, the two date parameters share another, and the
	 * domain filter has its own; any other index returns null.
	 */
	public int[] GetParameterType(int paramIndex) {
	    switch (paramIndex) {
	      case 0:
	        int[] r0 = {0, 1};
	        return r0;
	      case 1:
	        int[] r1 = {0, 1};
	        return r1;
	      case 2:
	        int[] r2 = {0, 2, 3};
	        return r2;
	      case 3:
	        int[] r3 = {0, 2, 3};
	        return r3;
	      case 4:
	        int[] r4 = {1, 0, 2};
	        return r4;
	    }
	    return null;
	 }

	/**
	 * Maps each parameter key to its list of value keys: four word-matching modes, five text
	 * locations, empty lists for the two free-text dates, and two domain filter choices, matching
	 * the switch cases in GetExtraQuery.
	 */
	public void BuildSEParameters() {
		mSEParameters = new HashMap();
		ArrayList allWhat = new ArrayList();
		allWhat.add(ZERO);
		allWhat.add(ONE);
		allWhat.add(TWO);
		allWhat.add(THREE);
		mSEParameters.put(ZERO, allWhat);

		ArrayList occurence = new ArrayList();
		occurence.add(ZERO);
		occurence.add(ONE);
		occurence.add(TWO);
		occurence.add(THREE);
		occurence.add(FOUR);
		mSEParameters.put(ONE, occurence);

		ArrayList sdate = new ArrayList();
		mSEParameters.put(TWO, sdate);

		ArrayList edate = new ArrayList();
		mSEParameters.put(THREE, edate);

		ArrayList filter = new ArrayList();
		filter.add(ZERO);
		filter.add(ONE);
		mSEParameters.put(FOUR, filter);
	}

	/**
	 * Returns the cached list itself, so changes a caller makes to it persist for later calls on
	 * this instance.
	 */
	public ArrayList GetCountries() {
		if (mCountries != null) {
			return mCountries;
		}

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
	 * Cached like GetCountries; "ja" here is the code GetQuery checks to switch to Shift-JIS.
	 */
	public ArrayList GetLanguages() {
		if (mLanguages != null) {
			return mLanguages;
		}

		mLanguages = new ArrayList();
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

	public String GetDisplayLanguageString(String language) {
		return GetDisplayLanguageStringSE(language);
	}

	/**
	 * The target is inserted without URL encoding, so the caller must pass text that is already
	 * valid in a URL; filter=0 is added to the query.
	 */
	public URL GetSearchTargetQuery(String target) throws MalformedURLException {
		return new URL("http://www.google.com/search?&q=site%3A" + target
				+ "&filter=0");
	}

	public static String GetDomain(String aURL, boolean makeLowerCase) {
		if (aURL == null)
			return null;
		String base = aURL;
		int i = base.indexOf("://");
		if (i != -1)
			base = base.substring(i + 3);
		i = base.indexOf("/");
		if (i != -1)
			base = base.substring(0, i);
		if (makeLowerCase) {
			return base.toLowerCase();
		}
		return base;
	}

	/**
	 * Derived from the fixed string, so every instance reports the same group id, and
	 * String.hashCode keeps it the same across runs.
	 */
	public int GetParentId() {
		return "Google".hashCode();
	}
}
