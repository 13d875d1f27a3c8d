/*
 * Connects one search service's Spanish site to the SearchEngine framework in two modes:
 * inbound-link lookups on its site explorer (GetQueryURL, GetSearchTargetQuery) and link-partner
 * searches on its web search (GetQuery). Each of these query builders sets mFindLinkPartners and
 * replaces the static next-page pattern, so it must run before GetNext and GetURLsFromPage parse
 * the pages it leads to. ExtractResultsFromPage and IsLastPage read counts and paging from the
 * fetched HTML. The remaining methods describe parameters, languages, countries and icons for
 * display, building lists and icons lazily.
 */
package com.evdevel.linkmanager.searchengine;

import com.evdevel.util.Message;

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
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class YahooSpain extends SearchEngine implements
		ISearchEngine, ISearchKeyword, ISearchInLangCountry, ISearchTargets,
		ISearchEngineGroup 
{
	/**
	 * True only after GetQuery or SetFindLinkPartners(true); GetQueryURL and GetSearchTargetQuery
	 * reset it, and GetURLsFromPage reads it to choose between the grouped result regexes and the
	 * single results-table regex.
	 */
	private boolean mFindLinkPartners = false;

	private HashMap mSEParameters;
	private ArrayList mCountries;
	private ArrayList mLanguages;

	/**
	 * Compiled on first use by their getters and then shared by all instances.
	 */
	private static Pattern mRegExYahooGroup;
	private static Pattern mRegExYahooWithOurlParameter;
	private static Pattern mRegExYahooWithoutOurlParameter;
	
	/**
	 * Static and reassigned by the query builders and the InitPatterns methods, so all instances
	 * share whichever next-page pattern was set last. This initial site-explorer form captures the
	 * href of the pagination button labelled "Siguiente"; DOTALL lets the leading html.* span line
	 * breaks.
	 */
	private static Pattern mNextRegExPattern = Pattern.compile(
	"<html.*<li\\s+class=\"last\\s+next\"><a\\s+class=\"btn\"\\s+href=\"([^\"]*?)\">Siguiente",
	Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/**
	 * The optional leading group skips any redirect prefix ending in "**", so group 1 holds the
	 * link target after it.
	 */
	private static Pattern mRegExPattern = Pattern.compile(
	"<td\\s+class=\"info\">\\s+<a\\s+href=\"(?:http://\\S+[*][*])*(.*?)\"[^>]*?>", 
	Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/**
	 * Group 1 is the text in parentheses after either of two button labels, which
	 * ExtractResultsFromPage turns into the result count.
	 */
	private static Pattern mNoResultsPattern = Pattern.compile(
	"<span class=\"btn\">(?:P.ginas|Enlaces\\s+entrantes)\\s*\\((.*?)\\)<i class=\"tl\">",
	Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	
	private static final String kEncoding = "UTF-8";
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/yahoo spain.gif";
	
	private static ImageIcon mImage;
	private static Hashtable mImagePaths;
	private static Hashtable mImageObjects;
	private static ArrayList mSubSearchEngineList;
	
	private static final String kYahooSpain = "Yahoo Spain";
	
	public YahooSpain()
	{
		super();
		// Each construction replaces the static image tables, dropping icons cached by earlier
		// instances; the one path entry makes this engine its own sub-engine.
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
	
		mImagePaths.put(kYahooSpain,kImagePath);
	}

	public String GetNext(String resource, String urlQuery) throws Exception
	{
		String next = null;
		// Uses whichever next-page pattern the last query builder installed.
		next = LastPage(resource, mNextRegExPattern);
		// the next link may come URL-encoded
		if (next.startsWith("http%3A") || next.startsWith("http%3a"))
		{
			if ((next.indexOf("%3f") != -1) || (next.indexOf("%3F") != -1))
			{
				next = URLDecoder.decode(next,"UTF-8");
			}
			else
			{
				next = next.replaceFirst("%3A", ":").replaceFirst("%3a", ":");
			}
			// URLDecoder turns '+' into spaces, so whitespace is turned back into '+' to keep the
			// link usable as a URL.
			next = next.replaceAll("\\s+","+");
		}
		return next;
	}

	public void GetURLsFromPage(String matchedString, ArrayList links,
			HashSet linkDomains, String urlQuery) throws Exception 
	{
		// Link-partner pages are matched with the grouped patterns, with and without an ourl
		// parameter; site-explorer pages use the table pattern and then ReplaceBInUrls.
		if (mFindLinkPartners)
		{
			GetURLsYahoo(links,linkDomains,matchedString,
					GetRegExYahooGroupPattern(),GetRegExYahooWithOurlParameterPattern(),
					GetRegExYahooWithoutOurlParameterPattern(),kEncoding);
		}
		else
		{
			GetURLs(links, linkDomains, matchedString, mRegExPattern, kEncoding);
			ReplaceBInUrls(links);
		}

	}

	public boolean IsLastPage(int countResults, String lastPage,
			String urlQuery, boolean foundNext) throws Exception 
	{
		// A page is last when no last-page marker was found or no next link was found. A page that
		// still has a marker but yields zero results throws instead of ending quietly.
		boolean isLast = (lastPage.length() == 0);
		if (!isLast && (countResults == 0))
		{
			throw new Exception("Empty result array.");
		}
		return isLast || (!foundNext);
	}

	/**
	 * Restores the site-explorer next-page pattern, the same one GetQueryURL and
	 * GetSearchTargetQuery install.
	 */
	public void InitPatternsDomains()
	{
		mNextRegExPattern = Pattern.compile(
				"<html.*<li\\s+class=\"last\\s+next\"><a\\s+class=\"btn\"\\s+href=\"([^\"]*?)\">Siguiente",
				Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	}

	/**
	 * Installs the web-search next-page pattern, the same one GetQuery installs: it matches the
	 * anchor with id pg-next, and its optional groups skip a redirect prefix so group 1 holds the
	 * path after it.
	 */
	public void InitPatternsTerms()
	{
		mNextRegExPattern = Pattern.compile(
				"<a[^>]*?\\s+id=\"pg-next\"(?:\\s+class=\"pg\")*\\s+href\\s*=\\s*(?:\"|')*(?:http://" +
				"\\S+[.](?:yahoo)[.]" +
				"\\S+?(?:[*]-|/[?]|/[*][*]))*" +
				"(?:\\S+/[*])*(.*?)(?:\"|')\\s*>",
				Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	}

	private Pattern GetRegExYahooGroupPattern()
	{
		if (mRegExYahooGroup == null)
		{
			// Group 1 captures the inner HTML of the classed div in each list item, one match per
			// item.
			mRegExYahooGroup = Pattern.compile("<li(?:\\s+id=\"r\\d+\")*><div\\s+[^>]*?class=\"[^\"]*?\">(.*?)</div></li>", 
							Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}
		return mRegExYahooGroup;
	}

	private Pattern GetRegExYahooWithOurlParameterPattern()
	{
		if (mRegExYahooWithOurlParameter == null)
		{
			// Matches the result layouts whose href carries an ourl parameter: group 1 is the ourl
			// value, group 2 the link title and group 3 the optional abstract.
			mRegExYahooWithOurlParameter = Pattern.compile(
		"(?:(?:<li>)*(?:<div>)*<a\\s+class=yschttl\\s+id=\"|" +
		"(?:<div\\s+class=\"sm\\-hd\">|<span\\s+class=\"ext\">\\[[^\\]]*?\\]</span>\\s*)<h3><a\\s+class=\"yschttl(?:\\s+spt)*\"\\s+href=\"|" +
		"(?:<li>)*\\s*(?:<div>)\\s*(?:<h3>)*\\s*<a\\s+class=[^<]*?\\s+href=\"" +
		"|<li><h3><a\\s+class=\"yschrestit\"\\s+href=\")[^>]*?ourl=\"(.*?)\">(.*?)</a></h3>" +
		".*?(?:</div>(?:<div[^>]*?><div[^>]*?>)*<div class=\"(?:abstr|sm\\-\\s*abs)\">(.*?)</div>.*?)?",
					Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}
		return mRegExYahooWithOurlParameter;
	}

	private Pattern GetRegExYahooWithoutOurlParameterPattern()
	{
		if (mRegExYahooWithoutOurlParameter == null)
		{
			// Covers the same layouts without ourl. The long optional group strips redirect or
			// tracking prefixes up to known separators. Group 1 is the rest of the href before any
			// trailing & parameters, group 2 the title and group 3 the optional abstract.
			mRegExYahooWithoutOurlParameter = Pattern.compile(
			"(?:(?:<li>)*(?:<div>)*<a\\s+class=yschttl\\s+id=\"|" +
			"(?:<div\\s+class=\"sm\\-hd\">|<span\\s+class=\"ext\">\\[[^\\]]*?\\]</span>\\s*)<h3><a\\s+class=\"yschttl(?:\\s+spt)*\"\\s+href=\"|" +
			"(?:<li>)*\\s*(?:<div>)\\s*(?:<h3>)*\\s*<a\\s+class=[^<]*?\\s+href=\"" +
			"|<li><h3><a\\s+class=\"yschrestit\"\\s+href=\")(?:\\S*http(?:[:]//|%3a)\\S+[.]*(?:doubleclick|yahoo|inktomi|imageinclude|pttf|wrs|decdna|clickmanage|atdmt|mediaplex|searchtrack|tkqlhce)[.]\\S+?(?:%253Fhref%253D|/[*]-|/[?]|[?]u=|/[*][*]|%3Fu%3D|%3fu=|url%253d|%2526t%253D|b.%25253f|\\d+[/]\\d+[/]|%2526u%253[D]*|%253Bx%253F|%253Fhref%253D|%252526mpro%25253d|%253B.%253F|%253Furl%253D))*(?:\\S+/[*])*(.*?)(?:&[^\"]*?|%2526[^\"]*?|%26y[^\"]*?)*\"[^>]*?>(.*?)</a></h3>.*?(?:</div>(?:<div[^>]*?><div[^>]*?>)*<div class=\"(?:abstr|sm\\-\\s*abs)\">(.*?)</div>.*?)?",					
			Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}
		return mRegExYahooWithoutOurlParameter;
	}	
	
	public URL GetQueryURL(String terms, int startResult, String urlLanguage)
			throws MalformedURLException, UnsupportedEncodingException 
	{
		// Switches to site-explorer mode so that GetNext and GetURLsFromPage parse the page this
		// URL returns.
		mFindLinkPartners = false;
		mNextRegExPattern = Pattern.compile(
		"<html.*<li\\s+class=\"last\\s+next\"><a\\s+class=\"btn\"\\s+href=\"([^\"]*?)\">Siguiente",
		Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		String spain_terms = URLEncoder.encode(terms, kEncoding);
		StringBuffer query = new StringBuffer("");

		query.append("http://siteexplorer.search.yahoo.com/es/siteexplorer/search?bwm=i&bwmf=s&bwmo=&fr=yfp-t-702&fr2=seo-rd-se&p=");

		// Only startResult 0 appends terms; for any other value the URL ends at the empty p
		// parameter. Terms not starting with "http" get an encoded scheme prefix, e.g.
		// "example.com" yields "p=http%3A%2F%2Fexample.com".
		if (startResult == 0)
		{
			if (!spain_terms.startsWith("http"))
			{
				query.append(new StringBuffer().append("http%3A%2F%2F").append(spain_terms).toString());
			}
			else
			{
				query.append(spain_terms);
			}
		}

		String urlString = query.toString();
		
		urlString = urlString.replaceFirst("%3A//","://");

		return new URL(urlString);
	}	

	public String GetName()
	{
		return kYahooSpain;
	}

	public ImageIcon GetImage(String subSearchEngine)
	{
		// Null asks for the engine's own icon, cached in mImage; a name is looked up in
		// mImagePaths and its icon cached in mImageObjects.
		if (subSearchEngine == null)
		{
			if (mImage == null)
			{
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		}
		
		String imagePath = (String)mImagePaths.get(subSearchEngine);
		ImageIcon image = (ImageIcon)mImageObjects.get(subSearchEngine);
		if (image == null)
		{
			image = GetImageIcon(imagePath);
			mImageObjects.put(subSearchEngine,image);
		}
		return image;
	}

	public String GetEncoding()
	{
		return kEncoding;
	}

	public int ExtractResultsFromPage(String aMatchedString, String urlQuery)
			throws Exception
	{
		Matcher matcher = mNoResultsPattern.matcher(aMatchedString);
		String searchResult = new String("");
		boolean found = false;
		if (matcher.find())
		{
			found = true;
			searchResult = matcher.group(1);
		}
		
		// GetSearchResults runs even when nothing matched, but its result is used only when the
		// label was found; otherwise the count is 0. A non-numeric result makes parseInt throw
		// NumberFormatException.
		searchResult = GetSearchResults(searchResult);
		if (found)
		{
			return Integer.parseInt(searchResult, 10);
		}
		else
		{
			//no results
			return 0;
		}
	}

	public ArrayList GetSubSearchEngineList()
	{
		// Built once from the keys of mImagePaths and then reused, so it reflects that table as it
		// stood on the first call.
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			for (Enumeration keys = mImagePaths.keys(); keys.hasMoreElements();)
			{
				mSubSearchEngineList.add(keys.nextElement());
			}
		}
		return mSubSearchEngineList;
	}

	public String GetDisplayName(String subSearchEngine)
	{
		return subSearchEngine;
	}

	public boolean IsUpdateAvailable()
	{
		return true;
	}

	public URL GetQueryURL(String paramString1, int paramInt, String paramString2, Object paramObject)
	{
		return null;
	}
	public void SetFindLinkPartners(boolean findLP)
	{
		mFindLinkPartners = findLP;
	}
	


	public URL GetQuery(String tags, String extraParams, HashMap queryParamaters, int startResult) throws MalformedURLException
	{

		// Switches to link-partner mode, so GetURLsFromPage uses the grouped patterns and GetNext
		// uses the pg-next pattern.
		mFindLinkPartners = true;
		mNextRegExPattern = Pattern.compile(
		"<a[^>]*?\\s+id=\"pg-next\"(?:\\s+class=\"pg\")*\\s+href\\s*=\\s*(?:\"|')*(?:http://" +
		"\\S+[.](?:yahoo)[.]" +
		"\\S+?(?:[*]-|/[?]|/[*][*]))*" +
		"(?:\\S+/[*])*(.*?)(?:\"|')\\s*>",
		Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		String terms = null;
		try
		{
			terms = URLEncoder.encode(tags, kEncoding);
		}
		catch (UnsupportedEncodingException uee)
		{
		}

		StringBuffer query = new StringBuffer("");
		query.append("http://es.search.yahoo.com/search?ei=UTF-8&fr=yfp-t-702");
		
		// Filters and terms go only on the first page; for other startResult values the URL is the
		// bare base.
		if (startResult == 0)
		{
			SEParameter tagsWithParam = (SEParameter)queryParamaters.get(THREE);
			SEParameter linkTo = (SEParameter)queryParamaters.get(FOUR);
			SEParameter numberOfResults = (SEParameter)queryParamaters.get(TWO);
			SEParameter with = (SEParameter)queryParamaters.get(ZERO);

			SEParameter and = null;

			if (with != null)
			{
				and = with;
			}

			SEParameter exactPhraseParam = (SEParameter)queryParamaters.get(ONE);

			// Each space-separated domain in the THREE parameter becomes an encoded "
			// -linkdomain:" exclusion and, below, each in FOUR an encoded " linkdomain:"
			// inclusion. E.g. tags "shoes" with FOUR "a.com b.com" gives
			// "shoes+linkdomain%3Aa.com+linkdomain%3Ab.com".
			if ((tagsWithParam!= null) && (tagsWithParam.GetParamText().trim().length()>0))
			{
				StringBuffer tempBuffer = new StringBuffer();
				ArrayList domains = GetDomains(tagsWithParam.GetParamText().trim());
				for (int i = 0;i < domains.size(); i++)
				{
					String domain = (String)domains.get(i);
					String term = new StringBuffer().append(" -linkdomain:").append(domain).toString();
			
					try
					{
						term = URLEncoder.encode(term, kEncoding);
						tempBuffer.append(term);
					}
					catch (UnsupportedEncodingException e)
					{
					}
				}
				terms = new StringBuffer().append(terms).append(tempBuffer.toString()).toString();
			}
			
			if ((linkTo!= null) && (linkTo.GetParamText().trim().length()>0))
			{
				StringBuffer tempBuffer = new StringBuffer();
				ArrayList domains = GetDomains(linkTo.GetParamText().trim());
				for (int i = 0;i < domains.size(); i++)
				{
					String domain = (String)domains.get(i);
					String term = new StringBuffer().append(" linkdomain:").append(domain).toString();
			
					try
					{
						term = URLEncoder.encode(term, kEncoding);
						tempBuffer.append(term);
					}
					catch (UnsupportedEncodingException e)
					{
					}
				}
				terms = new StringBuffer().append(terms).append(tempBuffer.toString()).toString();
			}

			// When both ZERO and ONE are present, the terms go into a region field with a
			// match-mode suffix instead of the plain p field.
			if ((and != null) && (exactPhraseParam != null))
			{
				String vaText = GetSearchInKeyText(((SEParameter)queryParamaters.get(ZERO)).GetSelectedIndex(),((SEParameter)queryParamaters.get(ONE)).GetSelectedIndex(),terms);
				query.append(vaText);
			}
			else
			{
				query.append("&p=").append(terms);
			}
			
			if ((numberOfResults != null) && (numberOfResults.GetParamText().trim().length()>0))
			{
				try
				{
					StringBuffer vsText = new StringBuffer().append("&vs=").append(URLEncoder.encode(numberOfResults.GetParamText().trim(), kEncoding));
					query.append(vsText.toString());
				}
				catch (UnsupportedEncodingException e)
				{
				}
			}
			
			// The restriction applies only when LANG_SEARCH is present and not set to web search:
			// a country "es" becomes "&vc=ES", and a language "es" becomes "&vl=lang_es".
			SELangCountryParam langParam = (SELangCountryParam)queryParamaters.get(LANG_SEARCH);

			if ((langParam != null) && (!langParam.GetWebSearch()))
			{
				if (langParam.GetSearchInCountry())
				{
					StringBuffer vcText = new StringBuffer().append("&vc=").append(langParam.GetSearchCountry().toUpperCase());
					query.append(vcText.toString());
				}
				else
				{
					StringBuffer vlText = new StringBuffer().append("&vl=lang_").append(langParam.GetSearchLanguage());
					query.append(vlText.toString());
				}
			}
		}

		String urlString = query.toString();
		
		urlString = urlString.replaceFirst("%3A//","://");

		return new URL(urlString);
	}
	
	/**
	 * Maps mode 0-2 to the _vt value and region 0-3 to the field name; e.g. region 1, mode 1 and
	 * terms "x" give "&vo=x&vo_vt=title". An index outside those ranges leaves the name as "null"
	 * in the output.
	 */
	private String GetSearchInKeyText(int regionIndex,int modeIndex,String terms)
	{
		String vt = null;
		switch(modeIndex)
		{
			case 0:
			{
				vt = "any";
				break;
			}
			case 1:
			{
				vt = "title";
				break;
			}
			case 2:
			{
				vt = "url";
				break;
			}
		}
		
		String v = null;
		switch(regionIndex)
		{
			case 0:
			{
				v = "va";
				break;
			}
			case 1:
			{
				v = "vo";
				break;
			}
			case 2:
			{
				v = "vp";
				break;
			}
			case 3:
			{
				v = "ve";
				break;
			}
		}
		return new StringBuffer().append("&").append(v).append("=").append(terms).append("&").append(v).append("_vt=").append(vt).toString();
	}

	public HashMap GetQueryParameters(String searchEngineName)
	{
		// Built on the first call and shared whatever name is passed.
		if (mSEParameters == null)
		{
			BuildSEParameters();
		}
		return mSEParameters;
	}

	public String GetParameterDescription(String searchEngineName,
			int parameterIndex)
	{
		// Indexes 0 to 4 map to localized labels; any other index gives null.
		switch (parameterIndex)
		{
			case 0:
			{
				return Message.Arg(GetResourceBundle(), "search.using");
			}
			case 1:
			{
				return Message.Arg(GetResourceBundle(), "search.text.in");
			}
			case 2:
			{
				return Message.Arg(GetResourceBundle(), "from.domain");
			}
			case 3:
			{
				return Message.Arg(GetResourceBundle(), "not.linking.to");
			}
			case 4:
			{
				return Message.Arg(GetResourceBundle(), "to.domain");
			}
		}
		return null;
	}

	public String GetValueDescription(String searchEngineName, int parameterIndex, int parameterValue)
	{
		// Only parameters 0 and 1 have value labels; any other index or value gives null.
		switch (parameterIndex)
		{
			case 0: //search using
			{
				switch (parameterValue)
				{
					case 0: //all words
					{
						return Message.Arg(GetResourceBundle(), "all.words");
					}
					case 1: //any word
					{
						return Message.Arg(GetResourceBundle(), "any.word");
					}
					case 2: //exact phrase
					{
						return Message.Arg(GetResourceBundle(), "exact.phrase");
					}
					case 3: //none of words
					{
						return Message.Arg(GetResourceBundle(), "none.of.words");
					}
				}
				break;
			}
			case 1: //search text in
			{
				switch (parameterValue)
				{
					case 0: //anywhere
					{
						return Message.Arg(GetResourceBundle(), "text.anywhere");
					}
					case 1: //in title
					{
						return Message.Arg(GetResourceBundle(), "text.in.title");
					}
					case 2: //in url
					{
						return Message.Arg(GetResourceBundle(), "text.in.url");
					}
				}
				break;
			}
		}
		return null;
	}

	public int GetMaxParameterIndex()
	{
		// One more than the highest index handled by GetParameterType and GetParameterDescription.
		return 5;
	}

	public int[] GetParameterType(int parameterIndex)
	{
		// The first two parameters share one type pair and the three domain parameters another;
		// other indexes give null.
		switch (parameterIndex)
		{
			case 0: //search using
			{
				return new int[] {0, 1};
			}
			case 1: //search text in
			{
				return new int[] {0, 1};
			}
			case 2: //from domain
			{
				return new int[] {0, 2};
			}
			case 3: //not linking to
			{
				return new int[] {0, 2};
			}
			case 4: //to domain
			{
				return new int[] {0, 2};
			}
		}
		return null;
	}

	public void BuildSEParameters()
	{
		// Key ZERO lists four keys, ONE three and TWO none.
		mSEParameters = new HashMap();
		ArrayList params = new ArrayList();
		params.add(ZERO);
		params.add(ONE);
		params.add(TWO);
		params.add(THREE);
		mSEParameters.put(ZERO,params);
		ArrayList params1 = new ArrayList();
		params1.add(ZERO);
		params1.add(ONE);
		params1.add(TWO);
		mSEParameters.put(ONE,params1);
		ArrayList params2 = new ArrayList();
		mSEParameters.put(TWO,params2);
	}
	
	private ArrayList GetDomains(String line)
	{
		ArrayList result = new ArrayList();
		// Splits on spaces only and skips empty tokens, so "a.com  b.com" gives two domains, while
		// tabs or commas stay inside a token.
		StringTokenizer st = new StringTokenizer(line," ");
		while (st.hasMoreTokens())
		{
			String token = st.nextToken().trim();
			if (token.length()>0)
			{
				result.add(token);
			}
		}
		return result;
	}

	public ArrayList GetCountries()
	{
		// Built once per instance and returned as the same list afterwards. The codes are lower
		// case; GetQuery upper-cases the selected country.
		if (mCountries != null)
		{
			return mCountries;
		}
		mCountries = new ArrayList();
		mCountries.add("ar");
		mCountries.add("au");
		mCountries.add("at");
		mCountries.add("be");
		mCountries.add("br");
		mCountries.add("ca");
		mCountries.add("dk");
		mCountries.add("cn");
		mCountries.add("fi");
		mCountries.add("fr");
		mCountries.add("de");
		mCountries.add("in");
		mCountries.add("it");
		mCountries.add("jp");
		mCountries.add("kr");
		mCountries.add("mx");
		mCountries.add("nl");
		mCountries.add("no");
		mCountries.add("pl");
		mCountries.add("ru");
		mCountries.add("es");
		mCountries.add("se");
		mCountries.add("ch");
		mCountries.add("tw");
		mCountries.add("uk");
		mCountries.add("us");
		return mCountries;
	}

	public ArrayList GetLanguages()
	{
		// Built once per instance like GetCountries and returned as the same list afterwards.
		if (mLanguages != null)
		{
			return mLanguages;
		}
		mLanguages = new ArrayList();
		mLanguages.add("zh-CN");
		mLanguages.add("zh-TW");
		mLanguages.add("da");
		mLanguages.add("nl");
		mLanguages.add("en");
		mLanguages.add("fi");
		mLanguages.add("fr");
		mLanguages.add("de");
		mLanguages.add("el");
		mLanguages.add("iw");
		mLanguages.add("hu");
		mLanguages.add("it");
		mLanguages.add("ja");
		mLanguages.add("ko");
		mLanguages.add("lv");
		mLanguages.add("lt");
		mLanguages.add("no");
		mLanguages.add("pl");
		mLanguages.add("pt");
		mLanguages.add("ro");
		mLanguages.add("ru");
		mLanguages.add("es");
		mLanguages.add("sv");
		mLanguages.add("tr");
		mLanguages.add("sl");
		return mLanguages;
	}

	public String GetDisplayCountryString(String country)
	{
		return GetDisplayCountryStringSE(country);
	}

	public String GetDisplayLanguageString(String language)
	{
		return GetDisplayLanguageStringSE(language);
	}
	
	public URL GetSearchTargetQuery(String aTarget)
			throws MalformedURLException
	{
		// Resets to site-explorer mode like GetQueryURL, but appends aTarget as given, with no
		// encoding or scheme prefix, so it must already be valid in a URL.
		mFindLinkPartners = false;
		mNextRegExPattern = Pattern.compile(
				"<html.*<li\\s+class=\"last\\s+next\"><a\\s+class=\"btn\"\\s+href=\"([^\"]*?)\">Siguiente",
				Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return new URL(
				new StringBuffer()
				.append("http://siteexplorer.search.yahoo.com/es/siteexplorer/search?p=")
				.append(aTarget).append("&bwm=p&bwms=p&fr=sfp&fr2=seo-rd-se")
				.toString());
	}

	public int GetParentId()
	{
		// String.hashCode is fixed by the language, so this id is the same on every run.
		return "Yahoo".hashCode();
	}
	
}
