/*
 * Adapts a link-manager search engine to the Catalan Google site: it builds query URLs, reads the
 * result count, extracts result links from returned HTML and finds the next-page link. Link
 * extraction runs in a fixed order. GetURLsFromPage first strips non-organic blocks (news, video,
 * image, book, blog, shopping, map, real-time, similar-page and cross-language groups) with one
 * regex each, then narrows to the results list and hands it to the inherited GetURLs with
 * kRegExPattern. Query building reads a map of selected parameters whose keys and value lists come
 * from BuildSEParameters, and adds a language or country filter from a SELangCountryParam. Icon
 * paths and loaded icons live in static tables that each constructor call replaces.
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
 * Implements the search, keyword, language/country, search-target and group interfaces in one
 * class; several methods return constants, and the lists and maps are built on first call and then
 * kept in fields.
 */
public class GoogleCatalunia extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchInLangCountry,
			ISearchTargets, ISearchEngineGroup
		{
		/**
		 * Serves three uses: URL-encoding keywords, the ie and oe request fields, and the charset
		 * argument passed to GetURLs; GetEncoding also returns it.
		 */
		private static final String kEncoding = "utf-8"; //$NON-NLS-1$
		/**
		 * Classpath-style resource path; it is the only entry the constructor puts into
		 * mImagePaths, so the single sub-engine name maps to it.
		 */
		private static final String kImagePath = "com/evdevel/linkmanager/searchengine/google catalunia.gif"; //$NON-NLS-1$
		/**
		 * Every generated URL starts from this base address, and GetNext passes it as the prefix
		 * to GetNextWithPrefix.
		 */
		private String mSEURL = "http://www.google.cat"; //$NON-NLS-1$
		
		/**
		 * Group 1 captures what lies between an opening ol (optionally id=rso) and the closing ol
		 * followed by a closing div, inside a div whose id is res or ires; the lazy .*? stops at
		 * the first such closing pair, so links placed after the results list are left out.
		 */
		private static Pattern mRegExGoogleOmitRelatedResults = Pattern
			.compile(
				"<div\\s+id=i*res(?:\\s+class=med)*[^>]*?>(?:<\\!\\-\\-a\\-\\->|<div\\s+style=|<[^d]|<div\\s+class=e><[^d]|<div\\s+class=e><div\\s+class=std>)*.*?<ol(?:\\s+id=rso)*>(.*?)</ol></div>", //$NON-NLS-1$
				Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		
		// exclude "News" results
		private static final Pattern kRegExExcludeNews3Pattern = Pattern.compile(
			"<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" + //$NON-NLS-1$
				"(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"[^\"]*?&amp;oi=news_group.*?<table class=ts>.*?</table>)", //$NON-NLS-1$
			Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

		// exclude "Videos" results
		private static final Pattern kRegExExcludeVideos3Pattern = Pattern.compile(
			"<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+videobox)?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" + //$NON-NLS-1$
				"(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"[^\"]*?amp;oi=video_result_group.*?<!\\-\\-n\\-\\->)", //$NON-NLS-1$
			Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		
		// exclude "Images" results
		private static final Pattern kRegExExcludeImages3Pattern = Pattern.compile(
			"<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" + //$NON-NLS-1$
				"(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"[^\"]*?&amp;oi=image_result_group.*?<div id=iur.*?<.div>)", //$NON-NLS-1$
			Pattern.DOTALL | Pattern.CASE_INSENSITIVE);		

		// exclude "Images" results
		private static final Pattern kRegExExcludeImages4Pattern = Pattern.compile(
			"<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" + //$NON-NLS-1$
				"(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"[^\"]*?&amp;oi=image_result_group.*?<table class=ts[^>]*?>.*?</table>)", //$NON-NLS-1$
			Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		
		// Images box on the right
		private static final Pattern kRegExExcludeImages5Pattern = Pattern.compile(
				"<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g\"*\\s+id=imagebox>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" + //$NON-NLS-1$
					"(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"[^\"]*?&amp;oi=image_result_group.*?<div id=iur.*?<.div>)", //$NON-NLS-1$
				Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		
		// exclude "Books" results
		private static final Pattern kRegExExcludeBooks2Pattern = Pattern.compile(
			"<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" + //$NON-NLS-1$
				"(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"/search[^\"]*?&amp;tbs=bks.*?<table class=ts>.*?</table>)", //$NON-NLS-1$
			Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

		// exclude "Books" results
		private static final Pattern kRegExExcludeBooks3Pattern = Pattern.compile(
			"<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" + //$NON-NLS-1$
				"(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"/search[^\"]*?&amp;tbs=bks.*?<div\\s+style=\"padding\\:\\d+px\\s+0\">.*?</div></ol>)", //$NON-NLS-1$
			Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

		// exclude "Blogs" results
		private static final Pattern kRegExExcludeBlogsPattern = Pattern.compile(
			"<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" + //$NON-NLS-1$
				"(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"/search[^\"]*?&amp;tbs=blg.*?<table class=ts>.*?</table>)", //$NON-NLS-1$
			Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		
		/**
		 * This pattern and the product box pattern below match only a container carrying the given
		 * id (blogbox, productbox), and remove it through the first <!--n--> marker after the
		 * matching link.
		 */
		private static final Pattern kRegExExcludeBlogs2Pattern = Pattern.compile(
				"<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g\"*\\s+id=blogbox>(?:<!--m-->)?" + //$NON-NLS-1$
				"\\s*(?:<span.*?</span>|<link[^>]*?>)?)(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"[^\"]*?&amp;oi=blogsearch_group.*?<!\\-\\-n\\-\\->)", //$NON-NLS-1$
				Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		
		// exclude "Products" results
		private static final Pattern kRegExExcludeShopping1Pattern = Pattern.compile(
			"<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" + //$NON-NLS-1$
				"(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"http://www\\.google\\.[^/]*?/products.*?<!\\-\\-n\\-\\->)", //$NON-NLS-1$
			Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

		// Shopping box on the right
		private static final Pattern kRegExExcludeShopping2Pattern = Pattern.compile(
				"<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?" + //$NON-NLS-1$
				"\\s*(?:<span.*?</span>|<link[^>]*?>)?)(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"http[:]//www\\.google\\.[^/]*?/products.*?<div" + 
				"\\s+style=\"padding\\-right\\:\\d+px;.*?<div style=\"clear\\:left\"></div></div>)", //$NON-NLS-1$
				Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
			
		/**
		 * The link must point to a products path on a google host; [^/]*? lets any domain ending
		 * stand before the slash.
		 */
		private static final Pattern kRegExExcludeShopping3Pattern = Pattern.compile(
			"<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g\"*" +  //$NON-NLS-1$
				"\\s+id=productbox>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)(?:\\s*<h(?:3|2)\\s+class=r>)*<a" + //$NON-NLS-1$
				"\\s+href=\"http://www\\.google\\.[^/]*?/products.*?<!\\-\\-n\\-\\->)", //$NON-NLS-1$
			Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

		// exclude "Maps" results
		private static final Pattern kRegExExcludeMapsPattern = Pattern.compile(
			"<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" + //$NON-NLS-1$
				"(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"http[:]//maps.google[^\"]*?oi=geocode.*?<!\\-\\-n\\-\\->)", //$NON-NLS-1$
			Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

		// "More Icon Maps" section
		private static final Pattern kRegExExcludeMaps2Pattern = Pattern.compile(
				"<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" + //$NON-NLS-1$
					"(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"http[:]//ditu.google[^/]*?/maps.*?<table class=ts[^>]*?>.*?</table>)", //$NON-NLS-1$
				Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		
		// Map without markers
		private static final Pattern kRegExExcludeMaps3Pattern = Pattern.compile(
				"<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" + //$NON-NLS-1$
					"(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"http[:]//maps.google[^\"]*?oi=local_group.*?<!\\-\\-n\\-\\->)", //$NON-NLS-1$
				Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		
		// exclude "Real-time" results
		private static final Pattern kRegExExcludeRealtimePattern = Pattern.compile(
			"<body.*((?:(?:<(?:div|li) class=\"*g\"*[^>]*?>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" + //$NON-NLS-1$
				"(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"/search[^\"]*?&amp;tbs=rltm.*?<ol\\s+id=rtr.*?</ol>)", //$NON-NLS-1$
			Pattern.DOTALL | Pattern.CASE_INSENSITIVE);		
		
		// exclude "Pages similar" results
		private static final Pattern kRegExExcludePagesSimilarPattern = Pattern.compile(
			"<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g[^>]*?>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" + //$NON-NLS-1$
				"(?:\\s*<h(?:3|2)\\s+class=r>)*<a[^>]*?>Pages\\s+similar\\s+to)", //$NON-NLS-1$
			Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

		// exclude "Cross-language results" results
		private static final Pattern kRegExExcludeClirPattern = Pattern.compile(
			"<body.*((?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" + //$NON-NLS-1$
				"<table class=ts>.*?<br><a\\s+href=\"[^\"]*?tbs=clir.*?<!\\-\\-n\\-\\->)", //$NON-NLS-1$
			Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		
		/**
		 * Result-link pattern passed to GetURLs. Its only capturing group is the link target: the
		 * alternatives in front skip redirect prefixes such as /url?...q= or ...interstitial?url=,
		 * and the lazy group stops before trailing usg, ei or sa=U tracking fields or the closing
		 * quote. An anchor is taken only when it follows a class g div or li container with an
		 * optional h2/h3 class r heading, or when it follows a <p>.
		 */
		private static final Pattern kRegExPattern = Pattern
			.compile(
				"(?:(?:(?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:(?:3em|16px)\")?\"*(?:\\s+id=[^>]*?)*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)" + //$NON-NLS-1$
				".*?(?:\\s*<h(?:3|2)\\s+class=\"*r[^\"]*?\"*>)*|<p>)<a\\s+href=\"(?:[/]url[?]\\S+&(?:amp;)*q=|\\S+interstitial[?]url=|/url[?]q=)*)([^>]*?)(?:(?:&usg=[^\"]*?|&amp;usg=[^\"]*?|&amp;ei=[^\"]*?|&ei=[^\"]*?)" + //$NON-NLS-1$
				"*\"\\s+(?:[^>]*?onmousedown=[^>]*?>|class=[^>]*?>|target=_blank\\s+class=l>)|(?:&amp;ei=[^\"]*?)*usg=\\S+\">|&(?:amp;)*sa=U\\S+\"[^>]*?>|\">)", //$NON-NLS-1$
				Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		/**
		 * Because <body.* is greedy, the match is the last anchor in the page whose content is
		 * either the csb ch span sequence closing a table and div, or an image nav_next.gif; group
		 * 1 is that anchor's href with surrounding quotes left out.
		 */
		private static final Pattern kNextRegExPattern = Pattern
			.compile(
				"<body.*<a\\s+[^>]*?href=\"*([^>]*?)\"*(?:\\s+[^>]*?)*>(?:<span\\s+class=\"csb\\s+ch\"\\s+style=\"[^\"]*?\">\\s*</span>\\s*(?:<span[^>]*?>\\s*)*(?:<b>\\s*|<strong>\\s*)*(?:[^<>]*?)(?:</b>\\s*|</strong>\\s*)*(?:</span>\\s*)*</a>\\s*</table>\\s*</div>|<img\\s+src=\"nav_next.gif\")", //$NON-NLS-1$
				Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

		/**
		 * Icon for the engine itself, loaded on the first GetImage(null) call and shared by all
		 * instances.
		 */
		private static ImageIcon mImage;
		/**
		 * Built once from the keys of mImagePaths and never rebuilt, so names added to mImagePaths
		 * later are not picked up.
		 */
		private static ArrayList mSubSearchEngineList;
		/**
		 * Maps a sub-engine name to its image path; static, but reassigned by every constructor
		 * call.
		 */
		private static Hashtable mImagePaths;
		/**
		 * Cache of loaded icons by sub-engine name; it is emptied whenever a new instance is
		 * constructed, because the constructor replaces it.
		 */
		private static Hashtable mImageObjects;
		private static final String kGoogleCatalunia = "Google Catalunia"; //$NON-NLS-1$

		/**
		 * Maps a parameter key to the list of its allowed value keys; built by GetQueryParameters
		 * on first use.
		 */
		private HashMap mSEParameters;

		/**
		 * Country codes kept after the first GetCountries call, in the order of the add calls.
		 */
		private ArrayList mCountries;

		/**
		 * Language codes kept after the first GetLanguages call, in the order of the add calls.
		 */
		private ArrayList mLanguages;

		/**
		 * Replacing the static tables here makes every new instance discard icons cached by
		 * earlier ones, while mImage and mSubSearchEngineList survive.
		 */
		public GoogleCatalunia()
			{
			mImagePaths = new Hashtable();
			mImageObjects = new Hashtable();

			mImagePaths.put(kGoogleCatalunia, kImagePath);
			}

		/**
		 * Ignores the default name and returns the fixed label, the same text as GetName and as
		 * the key in mImagePaths.
		 */
		public String GetDisplayName(String szDefaultName)
			{
			return "Google Catalunia"; //$NON-NLS-1$
			}

		/**
		 * Only page 0 gets a query: the keywords are URL-encoded and placed after link:, with
		 * Catalan interface and UTF-8 in and out; for any other page number the bare base address
		 * is returned, and the sub-engine name is not used. Example: keywords a b encode to a+b,
		 * giving /search?q=link:a+b&hl=ca&ie=utf-8&oe=utf-8.
		 */
		public URL GetQueryURL(String szKeywords, int uPageNo, String szSubSearchEngineName)
				throws MalformedURLException, UnsupportedEncodingException
			{
			String szKeywordsEnc = URLEncoder.encode(szKeywords, kEncoding);

			URLEncoder.encode(GetDomain(szKeywordsEnc, true), kEncoding);

			String szSEURL = mSEURL;
			if (uPageNo == 0)
				{
				szSEURL += "/search?q=link:" + //$NON-NLS-1$
						szKeywordsEnc + "&hl=ca&ie=" + kEncoding + "&oe=" + kEncoding;//$NON-NLS-1$ //$NON-NLS-2$
				}
			return new URL(szSEURL);
			}

		public int ExtractResultsFromPage(String szHTML, String szPageURL) throws Exception
			{
			// Two alternatives. The first matches the older layout with bold numbers and captures
			// the third bold text. The second matches a resultStats div and captures from after
			// the leading non-digits and whitespace up to the next whitespace followed by
			// non-digits. Example: a div with id=resultStats containing About 1,230 results
			// backtracks \D* to About, \s+ takes the space, and group 1 becomes 1,230.
			String szRegEx = "(?:<b>\\d+</b>[^<]*?<b>\\d+</b>.*?<b>|<div[^>]*?id=resultStats[^>]*?>\\D*\\s+)(.*?)(?:</b>|\\s+\\D+)"; //$NON-NLS-1$
			Pattern pattern = Pattern.compile(szRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
			Matcher matcher = pattern.matcher(szHTML);

			String szResult = new String(""); //$NON-NLS-1$
			boolean bFound = false;
			// The body breaks on its first pass, so this acts as a single find and only the first
			// match counts.
			while (matcher.find())
				{
				bFound = true;
				szResult = matcher.group(1);
				break;
				}

			// GetSearchResults runs even when nothing matched, then on an empty string.
			// A count above int range is capped at Integer.MAX_VALUE; cleaned text that is not a
			// plain base-10 number gives 0.
			szResult = GetSearchResults(szResult);
			if (bFound) { return ParseResultCount(szResult); }
			return 0;
			}

		/**
		 * Static and built on first use: the first call copies every key of mImagePaths in
		 * Hashtable enumeration order, which here is the one engine name.
		 */
		public ArrayList GetSubSearchEngineList()
			{
			if (mSubSearchEngineList == null)
				{
				mSubSearchEngineList = new ArrayList();

				for (Enumeration e = mImagePaths.keys(); e.hasMoreElements();)
					{
					mSubSearchEngineList.add(e.nextElement());
					}
				}
			return mSubSearchEngineList;
			}

		public String GetNext(String szHTML, String szPageURL) throws Exception
			{
			// LastPage is given the page and kNextRegExPattern, and its result is joined to mSEURL
			// by the inherited GetNextWithPrefix.
			return GetNextWithPrefix(mSEURL, LastPage(szHTML, kNextRegExPattern));
			}

		/**
		 * Applies the exclude patterns one after another, each to the output of the previous one,
		 * so every step sees the page with earlier blocks already cut. Each pattern removes at
		 * most one block per call, so a second group of the same kind stays in the page.
		 */
		private String ExcludeNonOrganicsResults(String szHTML)
			{
			szHTML = ExcludeNonOrganicsResults1(szHTML, kRegExExcludeNews3Pattern); // exclude "News" links
			szHTML = ExcludeNonOrganicsResults1(szHTML, kRegExExcludeVideos3Pattern); // exclude "Videos" links
			szHTML = ExcludeNonOrganicsResults1(szHTML, kRegExExcludeImages3Pattern); // exclude "Images" links
			szHTML = ExcludeNonOrganicsResults1(szHTML, kRegExExcludeImages4Pattern); // exclude "Images" links
			szHTML = ExcludeNonOrganicsResults1(szHTML, kRegExExcludeImages5Pattern); // exclude "Images" links
			szHTML = ExcludeNonOrganicsResults1(szHTML, kRegExExcludeBooks2Pattern); // exclude "Books" links
			szHTML = ExcludeNonOrganicsResults1(szHTML, kRegExExcludeBooks3Pattern); // exclude "Books" links
			szHTML = ExcludeNonOrganicsResults1(szHTML, kRegExExcludeBlogsPattern); // exclude "Blog" links
			szHTML = ExcludeNonOrganicsResults1(szHTML, kRegExExcludeBlogs2Pattern); // exclude "Blog" links
			szHTML = ExcludeNonOrganicsResults1(szHTML, kRegExExcludeShopping1Pattern); // exclude "Products" links
			szHTML = ExcludeNonOrganicsResults1(szHTML, kRegExExcludeShopping2Pattern); // exclude "Products" links
			szHTML = ExcludeNonOrganicsResults1(szHTML, kRegExExcludeShopping3Pattern); // exclude "Products" links
			szHTML = ExcludeNonOrganicsResults1(szHTML, kRegExExcludeMapsPattern); // exclude "Maps" links
			szHTML = ExcludeNonOrganicsResults1(szHTML, kRegExExcludeMaps2Pattern); // exclude "Maps" links
			szHTML = ExcludeNonOrganicsResults1(szHTML, kRegExExcludeMaps3Pattern); // exclude "Maps" links
			szHTML = ExcludeNonOrganicsResults1(szHTML, kRegExExcludeRealtimePattern); // exclude "Real-time" links
			szHTML = ExcludeNonOrganicsResults1(szHTML, kRegExExcludePagesSimilarPattern); // exclude "Pages similar" links
			szHTML = ExcludeNonOrganicsResults1(szHTML, kRegExExcludeClirPattern); // exclude "Cross-language results" links

			return szHTML;
			}

		/**
		 * Every exclude pattern begins with <body.*, which is greedy, so when a block occurs more
		 * than once group 1 is the last occurrence. That text is then located with indexOf, which
		 * finds its first occurrence, and cut out. The page comes back unchanged when nothing
		 * matches or group 1 is empty.
		 */
		private String ExcludeNonOrganicsResults1(String szHTML, Pattern aPattern)
			{
			Matcher matcher = null;

			matcher = aPattern.matcher(szHTML);
			if (matcher.find())
				{
				String szMatchContent = matcher.group(1);
				if (szMatchContent != null && szMatchContent.length() > 0)
					{
					// The captured text is a substring of szHTML, so indexOf finds it and nPos is
					// never -1.
					int nPos = szHTML.indexOf(szMatchContent);
					String szNewHTML = szHTML.substring(0, nPos);
					szNewHTML += szHTML.substring(nPos + szMatchContent.length());
					return szNewHTML;
					}
				}
			return szHTML;
			}

		public void GetURLsFromPage(String szHTML, ArrayList urlFoundArray, HashSet urlFoundHash, String szPageURL)
				throws Exception
			{
			// Exclusions run before the list narrowing, so blocks that sit inside the results list
			// are gone before links are collected.
			String szFilteredHTML = ExcludeNonOrganicsResults(szHTML);

			// try to filter out the related results placed at the bottom of the page
			Matcher matcher = mRegExGoogleOmitRelatedResults.matcher(szFilteredHTML);
			if (matcher.find())
				{
				String wantedHTML = matcher.group(1);
				
				GetURLs(urlFoundArray, urlFoundHash, wantedHTML, kRegExPattern, kEncoding);
				}
			else
				{
				// When the results list cannot be found, the whole filtered page is scanned
				// instead.
				GetURLs(urlFoundArray, urlFoundHash, szFilteredHTML, kRegExPattern, kEncoding);
				}
			}

		/**
		 * An empty page counts as the last page. A non-empty page with zero results throws instead
		 * of ending; otherwise the page is last when the caller found no previous/next anchor.
		 * Example: count 10, non-empty HTML and an anchor found give false.
		 */
		public boolean IsLastPage(int nResultCount, String szHTML, String szPageURL, boolean bPrevNextFoundAnchor)
				throws Exception
			{
			boolean bNoResultsMessageFound = szHTML.length() == 0;
			if (!bNoResultsMessageFound && nResultCount == 0)
				throw new Exception("Empty result array.");
			return bNoResultsMessageFound || !bPrevNextFoundAnchor;
			}

		public String GetName()
			{
			return "Google Catalunia"; //$NON-NLS-1$
			}

		/**
		 * With a null name the engine icon is loaded once into static mImage. With a name, the
		 * path is looked up in mImagePaths and the loaded icon is cached in mImageObjects, so
		 * later calls reuse it.
		 */
		public ImageIcon GetImage(String szName)
			{
			if (szName == null)
				{
				if (mImage == null)
					mImage = GetImageIcon(kImagePath);
				return mImage;
				}

			String szImageName = (String) mImagePaths.get(szName);
			ImageIcon imageIcon = (ImageIcon) mImageObjects.get(szName);
			if (imageIcon == null)
				{
				imageIcon = GetImageIcon(szImageName);
				mImageObjects.put(szName, imageIcon);
				}
			return imageIcon;
			}

		public String GetEncoding()
			{
			return kEncoding;
			}

		/**
		 * Returns null for any name not put in mImagePaths, which the constructor fills with the
		 * one engine name.
		 */
		public String GetImageName(String szSubSearchEngine)
			{
			return (String) mImagePaths.get(szSubSearchEngine);
			}

		public boolean IsUpdateAvailable()
			{
			return true;
			}

		public URL GetQueryURL(String szKeywords, int uPageNo, String szSubSearchEngine, Object SearchedCountry)
			{
			return null;
			}

	
		/**
		 * Builds the full query only for offset 0; any other offset gets the bare base address. If
		 * the charset is unsupported, the raw keywords are used unencoded. Keyword and advanced
		 * fields come from GetExtraQuery; after that a language filter wins over a country filter
		 * when both flags are set. Example: language de adds &lr=lang_de, while country es adds
		 * &meta=cr%3DcountryES.
		 */
		public URL GetQuery(String szKeywords, String szSubSearchEngine, HashMap SearchParameters, int uOffset)
				throws MalformedURLException
			{
			URL url = null;		
			String szKeywordsEnc;

			// LANG_SEARCH may be absent; langCountryParam is then null and the URL gets no
			// language or country filter.
			SELangCountryParam langCountryParam = (SELangCountryParam) SearchParameters.get(LANG_SEARCH);
			try
				{
				szKeywordsEnc = URLEncoder.encode(szKeywords, GetEncoding());
				}
			catch (UnsupportedEncodingException e1)
				{
				szKeywordsEnc = szKeywords;
				}

			String szSEURL = mSEURL;
			if (uOffset == 0)
				{
				// The query string starts with ?& because the first field is written with a
				// leading ampersand.
				szSEURL += "/search?" 
						+ "&ie=" + GetEncoding() + "&oe=" + GetEncoding() + "&hl=ca" + "&as_ft=i&as_qdr=all" 
						+ GetExtraQuery(szKeywordsEnc, SearchParameters);
				if (langCountryParam != null)
					{
					if (langCountryParam.GetSearchInLanguage())
						szSEURL += "&lr=lang_" + langCountryParam.GetSearchLanguage();
					else if (langCountryParam.GetSearchInCountry())
						szSEURL += "&" + "meta=cr%3Dcountry" + langCountryParam.GetSearchCountry().toUpperCase();
					}
				}

			url = new URL(szSEURL);
			return url;
			}

		/**
		 * Turns the selected parameter entries into advanced-search fields. Without an entry under
		 * ZERO, only &q= with the keywords is returned. Otherwise the ZERO index picks which of
		 * as_q, as_epq, as_oq or as_eq carries the keywords while the others are sent empty; ONE
		 * picks as_occt, and TWO adds a site filter. Entries ONE and TWO must be present whenever
		 * ZERO is, or a NullPointerException follows.
		 */
		private String GetExtraQuery(String szKeywords, HashMap SearchParameters)
			{
			StringBuffer strBuff = null;

			SEParameter param = (SEParameter) SearchParameters.get(ZERO);
			if (param == null) { return "&q=" + szKeywords; }
			strBuff = new StringBuffer();

			// The order follows GetValueDescription: 0 all words, 1 exact phrase, 2 any word, 3
			// none of the words. An index outside 0 to 3 appends nothing, and the keywords are
			// then left out of the query.
			switch (param.GetSelectedIndex())
				{
				case 0:
					strBuff.append("&as_eq=&as_oq=&as_epq=&as_q=" + szKeywords); //$NON-NLS-1$
					break;
				case 1:
					strBuff.append("&as_eq=&as_q=&as_oq=&as_epq=" + szKeywords); //$NON-NLS-1$
					break;
				case 2:
					strBuff.append("&as_eq=&as_q=&as_epq=&as_oq=" + szKeywords); //$NON-NLS-1$
					break;
				case 3:
					strBuff.append("&as_q=&as_oq=&as_epq=&as_eq=" + szKeywords); //$NON-NLS-1$
					break;
				default:
					break;
				}

			int nParameter = ((SEParameter) SearchParameters.get(ONE)).GetSelectedIndex();
			// Example: index 3 appends &as_occt=url; an index outside 0 to 4 appends nothing.
			switch (nParameter)
				{
				case 0:
					strBuff.append("&as_occt=any"); //$NON-NLS-1$
					break;
				case 1:
					strBuff.append("&as_occt=title"); //$NON-NLS-1$
					break;
				case 2:
					strBuff.append("&as_occt=body"); //$NON-NLS-1$
					break;
				case 3:
					strBuff.append("&as_occt=url"); //$NON-NLS-1$
					break;
				case 4:
					strBuff.append("&as_occt=links"); //$NON-NLS-1$
					break;
				default:
					break;
				}

			param = (SEParameter) SearchParameters.get(TWO);
			// Index 0 ("only") and index 1 ("dont") both append the as_sitesearch field, with
			// the entered text trimmed; index 1 also sets as_dt=e to exclude that domain.
			switch (param.GetSelectedIndex())
				{
				case 0:
					strBuff.append("&as_sitesearch=" + param.GetParamText().trim());
					break;
				case 1:
					strBuff.append("&as_dt=e&as_sitesearch=" + param.GetParamText().trim());
					break;
				default:
					break;
				}
			return strBuff.toString();
			}

		/**
		 * Built once per instance. The sub-engine name is ignored, so every name gets the same
		 * map.
		 */
		public HashMap GetQueryParameters(String szSubSearchEngine)
			{
			if (mSEParameters == null)
				BuildSEParameters();

			return mSEParameters;
			}

		/**
		 * Indices 0 to 2 map to resource keys for keyword mode, text location and domain filter,
		 * the three keys GetExtraQuery reads; any other index gives null.
		 */
		public String GetParameterDescription(String szSubSearchEngine, int uParameterIndex)
			{
			switch (uParameterIndex)
				{
				case 0:
					return Message.Arg(GetResourceBundle(), "search.using");
				case 1:
					return Message.Arg(GetResourceBundle(), "search.text.in");
				case 2:
					return Message.Arg(GetResourceBundle(), "google.domain.filter");
				default:
					break;
				}
			return null;
			}

		/**
		 * Value labels follow the same indices GetExtraQuery switches on, so parameter 0 value 1
		 * (exact phrase) is the one that puts the keywords in as_epq. Unknown combinations fall
		 * through to null.
		 */
		public String GetValueDescription(String szSubSearchEngine, int uParameterIndex, int uValueIndex)
			{
			switch (uParameterIndex)
				{
				case 0:
					switch (uValueIndex)
						{
						case 0:
							return Message.Arg(GetResourceBundle(), "all.words");
						case 1:
							return Message.Arg(GetResourceBundle(), "exact.phrase");
						case 2:
							return Message.Arg(GetResourceBundle(), "any.word");
						case 3:
							return Message.Arg(GetResourceBundle(), "none.of.words");
						default:
							break;
						}
					break;
				case 1:
					switch (uValueIndex)
						{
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
							break;
						}
					break;
				case 2:
					switch (uValueIndex)
						{
						case 0:
							return Message.Arg(GetResourceBundle(), "only");
						case 1:
							return Message.Arg(GetResourceBundle(), "dont");
						default:
							break;
						}
					break;
				default:
					break;
				}
			return null;
			}

		public int GetMaxParameterIndex()
			{
			return 3;
			}

		public int[] GetParameterType(int uParameterIndex)
			{
			switch (uParameterIndex)
				{
				case 0:
					return new int[] { 0, 1 };
				case 1:
					return new int[] { 0, 1 };
				case 2:
					return new int[] { 1, 0, 2 };
				default:
					break;
				}
			return null;
			}

		/**
		 * Each key maps to the list of value keys it offers: four for the keyword mode, five for
		 * the text location and two for the domain filter, the same counts GetValueDescription
		 * labels. Calling it again replaces the whole map.
		 */
		public void BuildSEParameters()
			{
			mSEParameters = new HashMap();

			ArrayList aryValues = new ArrayList();
			aryValues.add(ZERO);
			aryValues.add(ONE);
			aryValues.add(TWO);
			aryValues.add(THREE);
			
			mSEParameters.put(ZERO, aryValues);

			aryValues = new ArrayList();
			aryValues.add(ZERO);
			aryValues.add(ONE);
			aryValues.add(TWO);
			aryValues.add(THREE);
			aryValues.add(FOUR);
			mSEParameters.put(ONE, aryValues);

			aryValues = new ArrayList();
			aryValues.add(ZERO);
			aryValues.add(ONE);
			mSEParameters.put(TWO, aryValues);
			}

		/**
		 * Fills 79 two-letter codes on the first call and returns the same list object afterwards,
		 * so a caller that changes the list changes what later calls see.
		 */
		public ArrayList GetCountries()
			{
			if (mCountries != null) { return mCountries; }

			mCountries = new ArrayList();

			mCountries.add("ae");				mCountries.add("at");				mCountries.add("be");
			mCountries.add("ca");				mCountries.add("ch");				mCountries.add("cl");
			mCountries.add("es");				mCountries.add("hu");				mCountries.add("il");
			mCountries.add("in");				mCountries.add("je");				mCountries.add("jp");
			mCountries.add("kr");				mCountries.add("ls");				mCountries.add("nz");
			mCountries.add("uk");				mCountries.add("th");				mCountries.add("ar");
			mCountries.add("au");				mCountries.add("br");				mCountries.add("co");
			mCountries.add("do");				mCountries.add("fj");				mCountries.add("gr");
			mCountries.add("hk");				mCountries.add("mx");				mCountries.add("mt");
			mCountries.add("nf");				mCountries.add("ni");				mCountries.add("np");
			mCountries.add("pa");				mCountries.add("pe");				mCountries.add("pk");
			mCountries.add("pr");				mCountries.add("py");				mCountries.add("sg");
			mCountries.add("uy");				mCountries.add("tr");				mCountries.add("tw");
			mCountries.add("ve");				mCountries.add("vn");				mCountries.add("as");
			mCountries.add("bi");				mCountries.add("cd");				mCountries.add("de");
			mCountries.add("dj");				mCountries.add("dk");				mCountries.add("fi");
			mCountries.add("fm");	 			mCountries.add("fr");				mCountries.add("gg");
			mCountries.add("gl");				mCountries.add("gm");				mCountries.add("hn");
			mCountries.add("ie");				mCountries.add("it");				mCountries.add("li");
			mCountries.add("lu");				mCountries.add("lt");				mCountries.add("lv");
			mCountries.add("ms");				mCountries.add("mu");				mCountries.add("mw");
			mCountries.add("nl");				mCountries.add("pl"); 				mCountries.add("pn");
			mCountries.add("pt");				mCountries.add("rw");				mCountries.add("sh");
			mCountries.add("sm");				mCountries.add("td");				mCountries.add("vg");
			mCountries.add("ro");				mCountries.add("ph");				mCountries.add("ec");
			mCountries.add("cn");				mCountries.add("no");				mCountries.add("za");
			mCountries.add("bo");  
			
			return mCountries;
			}

		/**
		 * Fills 24 codes and keeps them the same way as the countries; GetQuery appends the
		 * searched language after lang_.
		 */
		public ArrayList GetLanguages()
			{
			if (mLanguages != null) { return mLanguages; }
			mLanguages = new ArrayList();

			mLanguages.add("en");				mLanguages.add("fr");				mLanguages.add("nl");
			mLanguages.add("es");				mLanguages.add("de");				mLanguages.add("hu");
			mLanguages.add("iw");				mLanguages.add("pt");				mLanguages.add("el"); 
			mLanguages.add("ko");				mLanguages.add("ja");				mLanguages.add("sv");
			mLanguages.add("it");				mLanguages.add("ru");				mLanguages.add("pl");
			mLanguages.add("lv");				mLanguages.add("lt");				mLanguages.add("da");
			mLanguages.add("zh-TW");			mLanguages.add("zh");				mLanguages.add("tr");
			mLanguages.add("no");				mLanguages.add("vn");				mLanguages.add("ro");
			 
			return mLanguages;
			}

		public String GetDisplayCountryString(String szKey)
			{
			return GetDisplayCountryStringSE(szKey);
			}

		public String GetDisplayLanguageString(String szKey)
			{
			return GetDisplayLanguageStringSE(szKey);
			}

		/**
		 * The target name goes after site%3A (an encoded colon) without further encoding, so it
		 * must already be URL-safe; filter=0 and hl=ca are sent unchanged.
		 */
		public URL GetSearchTargetQuery(String szSearchTargetName) throws MalformedURLException
			{
			String mSearchTargetSEURL = mSEURL + "/search?q=site%3A" + szSearchTargetName + "&filter=0&hl=ca"; 
			return new URL(mSearchTargetSEURL);
			}

		public static String GetDomain(String szUrl, boolean bLowerCase)
			{
			if (szUrl == null)
				{ return null; }
			int nIdx = szUrl.indexOf("://"); //$NON-NLS-1$
			if (nIdx != -1)
				{
				szUrl = szUrl.substring(nIdx + 3);
				}
			nIdx = szUrl.indexOf("/"); //$NON-NLS-1$
			if (nIdx != -1)
				szUrl = szUrl.substring(0, nIdx);
			return bLowerCase ? szUrl.toLowerCase() : szUrl;
			}
		
		/**
		 * String.hashCode is fixed by the Java language specification, so this value is the same
		 * in every run and equal for any engine that hashes the same text.
		 */
		public int GetParentId()
			{
			return "Google".hashCode();
			}
		}
