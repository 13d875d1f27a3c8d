/*
 * Builds query URLs for a German-language web search site and scrapes its HTML result pages for
 * result links, the next-page address and the total hit count. A caller gets a first-page URL from
 * GetQueryURL, GetQuery or GetSearchTargetQuery, then for each fetched page calls GetURLsFromPage,
 * GetNext and IsLastPage, and ExtractResultsFromPage for the hit total. GetQuery takes its options
 * from the HashMap layout that BuildSEParameters creates, and the position and host filter values
 * feed GetExtraQuery. Icons are cached in static tables that every instance shares.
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
 * Class that implements the Web search engine. It is a subclass of
 * <code>SearchEngine</code> and implements the interface <code>ISearchEngine</code>, 
 * <code>ISearchKeyword</code>, <code>ISearchInLangCountry</code>, <code>ISearchTargets</code>.
 */
public class Web extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchInLangCountry, ISearchTargets 
{
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/web.gif";
	private static final String kName = "Web";
	/**
	 * Host prefix for each query URL and for the relative next-page link that GetNext resolves.
	 */
	private String mSEURL = "http://suche.web.de";
    /**
     * Greedy (.*) with DOTALL keeps everything after the first borderbottom div up to the end of
     * the page.
     */
    private static final Pattern kOmitSponsoredRegExPattern = Pattern.compile("<div\\s+class=\"borderbottom\"></div>(.*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern kRegExPattern = Pattern.compile("<div\\s+class=\"resultContent\">\\s+" +
    		                                                     "<h3><span\\s+class=\"fileformat\">.*?</span>\\s+" +
    		                                                     "<a\\s+href=\"(.*?)\"\\s*(?:target=\"_blank\")*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * The greedy .* after body makes group 1 the last href that comes just before a "Weiter" span.
	 */
	private static final Pattern kNextRegExPattern =  Pattern.compile("<body.*href=\"([^\"]*?)\"><span>Weiter", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Matches the "<span>1</span> - <span>10</span> von <span>N</span>" range line; group 1 is the
	 * total N.
	 */
	private static final Pattern kNoResultsRegExPattern =  Pattern.compile("<span>\\d+</span>\\s+\\-\\s+<span>\\d+</span>\\s+von\\s+<span>(.*?)</span>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static ImageIcon mImage;
	private static ArrayList mSubSearchEngineList;
	private static Hashtable mImagePaths;
	private static Hashtable mImageObjects;
	private HashMap mSEParameters;
	private ArrayList mLanguages;
	private ArrayList mCountries;
	/**
	 * Creates a <code>Web</code> instance.
	 */
	public Web()
	{
		// These static tables are reassigned by each constructor call, so all instances share the
		// ones made by the newest instance.
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		// create subsearch engines:
		mImagePaths.put(kName, kImagePath); // the subsearch
		// engine is icon name = search engine name ,
		// images has the same name as the main search engine
	}


    /**
	 * Returns the display name for a subsearch engine.
	 *
	 * @see ISearchEngine
	 */
	public String GetDisplayName(String subSearchEngine)
	{
		return kName;
	}

	/**
	 * Returns the search string formated for search engine: if any space characters exist in the original search
	 * string it will be replaced with +.
	 *
   * @see ISearchKeyword
   */
	public URL GetQueryURL(String keyword, int resultsPerDoc, String lvl)
		throws MalformedURLException, UnsupportedEncodingException
	{
		// translate the search words from keyword to search
		// reference
		// example: "Linux Windows" => "Linux+Windows"

		String search = URLEncoder.encode(keyword, "ISO-8859-1"); // translate
		// the
		// search
		// string

		String toSearch = mSEURL;
		// Only resultsPerDoc 0 adds the search path; for "Linux Windows" it appends
		// su=link:Linux+Windows. Any other value leaves just the host.
		if (resultsPerDoc == 0)
			toSearch += "/search/web/?allparams=&smode=&su=link:" + search + "&search=Suche&webRb=";

		return new URL(toSearch);
	}

	/*
     * @see ISearchEngine#ExtractResultsFromPage(String, String)
     */
	public int ExtractResultsFromPage(String html, String lvl) throws Exception
	{
		Matcher m = kNoResultsRegExPattern.matcher(html);
		String searchResults = new String("");
		boolean found = false;
		if(m.find())
		{
			found = true;
			searchResults = m.group(1);
		}
		// GetSearchResults runs even when nothing matched, on an empty string; its value is parsed
		// only if the pattern was found, otherwise 0 is returned.
		String value = GetSearchResults(searchResults);
		if (found)
			return Integer.parseInt(value, 10);
		else
			return 0;
	}

    /**
     * Returns a list with all subsearch engines of this search engine.
     *
     * @see ISearchEngine
     */
	public ArrayList GetSubSearchEngineList()
	{
		// Built once from the keys of mImagePaths and then reused, so names added to mImagePaths
		// later will not show up here.
		if (mSubSearchEngineList == null)
		{
		    mSubSearchEngineList = new ArrayList();

		    for (Enumeration e = mImagePaths.keys(); e.hasMoreElements();)
				mSubSearchEngineList.add(e.nextElement());
		}

		return mSubSearchEngineList;
	}

	/*
     * @see ISearchEngine#GetNext(String, String)
     */
	public String GetNext(String html, String lvl)
		throws Exception
	{
		// LastPage looks for the next-page link with kNextRegExPattern, and the link it finds is
		// prefixed with mSEURL.
		return GetNextWithPrefix(mSEURL, LastPage(html, kNextRegExPattern));
	}

	/*
     * @see ISearchEngine#GetURLsFromPage(String, ArrayList, HashSet, String)
     */
	public void GetURLsFromPage(String html, ArrayList urls, HashSet updates, String lvl)
		throws Exception
	{
		// keep only the part after the sponsored block
		Matcher m = kOmitSponsoredRegExPattern.matcher(html);
		// Without the marker the whole page is scanned, so sponsored links may be returned as
		// well.
		if (m.find())
		{
			html = m.group(1);
			GetURLs(urls, updates, html, kRegExPattern, "ISO-8859-1");
		}
		else
			GetURLs(urls, updates, html, kRegExPattern, "ISO-8859-1");
	}

	/**   	 
     * @see ISearchEngine#IsLastPage(int, String, String, boolean)
     * @throws Exception When an error occurs.
     */
	public boolean IsLastPage(int resultsPerDoc, String html, String lvl, boolean nLinksFromPage)
		throws Exception
	{
		boolean emptyTable = false;
		if (html.length() == 0)
			emptyTable = true;
		if ((!emptyTable) && (resultsPerDoc == 0))
		{
			throw new Exception("Empty result array.");
		}

		// An empty page or a page that gave no links ends paging.
		if (emptyTable || !nLinksFromPage)
			return true;
		else
			return false;
	}
	

	/*
     * @see ISearchEngine#GetName()
     */
	public String GetName()
	{
		return kName;
	}

	/*
     * @see ISearchEngine#GetImage(String)
     */
	public ImageIcon GetImage(String subSearchEngine)
	{
		// A null name selects the main icon, which is loaded once into the static mImage.
		if (subSearchEngine == null)
		{
			// create the image icon of the main search engine
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}
		// create the image icon for the subsearch engine
		String path = (String)mImagePaths.get(subSearchEngine); // get the path from Hashtable
		// Icons for sub-engines are cached by name in mImageObjects, so each path is loaded only
		// once.
		ImageIcon image = (ImageIcon)mImageObjects.get(subSearchEngine);
		if (image == null)
		{
			image = GetImageIcon(path);			
			mImageObjects.put(subSearchEngine, image);
		}
		return image;
	}

    /*
     * @see ISearchEngine#GetEncoding()
     */
	public String GetEncoding()
	{
		return "ISO-8859-1";
	}
	
	public String GetImageName(String subsearchengine)
	{		 
		return (String)mImagePaths.get(subsearchengine);
	}
	
	public boolean IsUpdateAvailable()
	{	
		return true;
	}

	public URL GetQueryURL(String keyword, int resultsPerDoc, String lvl, Object options)
	{
		return null;
	}

	public URL GetQuery(String keyword, String lvl, HashMap SEParameters, int nr) 
	throws MalformedURLException
	{
		String toSearch = null;
		String search = null;

		// A missing or non-SELangCountryParam entry gives null here, and the lookup below treats
		// it as "any language".
		SELangCountryParam cParam = (SELangCountryParam)SEParameters.get(LANG_SEARCH);

		try
		{
			search = URLEncoder.encode(keyword, GetEncoding());
		}
		catch (UnsupportedEncodingException e)
		{
			// can never come here
			search = keyword;
	     }

		toSearch = mSEURL;

		// Only the first page (nr 0) gets a query; for other nr the URL is just the host.
		if (nr == 0)
		{
			toSearch += "/search/web/?dateRange=all&is_profi=1&search=Suche&formName=web_profi";

			toSearch += GetExtraQuery(search,SEParameters);

			// Language takes priority over country; with language "fr" this appends
			// &languageSelection=selectprofi&language=lang_fr.
			if (cParam != null && cParam.GetSearchInLanguage())
			{
				toSearch += "&languageSelection=selectprofi&language=lang_" + cParam.GetSearchLanguage();
			}
			else if(cParam != null && cParam.GetSearchInCountry())
			{
				// The replacement only takes effect when GetExtraQuery added "&webRb=custom",
				// which happens only when parameter ZERO is present.
				toSearch = toSearch.replaceAll("&webRb=custom","&webRb=countryDE");
			}
			else
			{
				toSearch += "&languageSelection=any";
			}	
		}	
		return new URL(toSearch);
	}
	
	/**
	 * Turns the position and host options into URL arguments. Example: ZERO index 1, keyword abc,
	 * ONE index 1 with text " foo " gives &webRb=custom&pos=title&su=abc&hostNegator=e&host=foo.
	 */
	private String GetExtraQuery(String keyword, HashMap SEParameters)
	{
		SEParameter sp0 = (SEParameter)SEParameters.get(ZERO);
		if (sp0 != null)
		{
			StringBuffer extras = new StringBuffer();

			extras.append("&webRb=custom");
			
			// An index outside 0 to 3 adds no su argument, so the keyword is left out of the
			// query.
			switch (sp0.GetSelectedIndex())
			{ 
			case 0:
				extras.append("&pos=any&su="  + keyword);
				break;
			case 1:
				extras.append("&pos=title&su="  + keyword);
				break;
			case 2: 
				extras.append("&pos=body&su="  + keyword);
				break;
			case 3:
				extras.append("&pos=url&su="  + keyword);
				break;
			}
			
			SEParameter sp1= (SEParameter)SEParameters.get(ONE);
			// Index 0 keeps results from the host ("i") and index 1 drops them ("e"), matching the
			// "only" and "dont" labels in GetValueDescription; other indexes add no host filter.
			switch (sp1.GetSelectedIndex())
			{
			case 0:
				extras.append("&hostNegator=i&host=" + sp1.GetParamText().trim());	
				break;
			case 1:
				extras.append("&hostNegator=e&host=" + sp1.GetParamText().trim());
				break;
			}
			
			return extras.toString();
		}
		
		// With no ZERO option the plain keyword is the only extra argument.
		return "&su=" + keyword;
	}
	
  	public HashMap GetQueryParameters(String lvl)
	{
  		// The parameter map is built lazily on first request and the same instance is returned
  		// after that.
  		if (mSEParameters == null)
			BuildSEParameters();

		return mSEParameters;
	}

	public String GetParameterDescription(String lvl, int valueID)
	{
		switch (valueID)
		{
			case 0:
				return Message.Arg(GetResourceBundle(), "search.text.in");
			case 1:
				return Message.Arg(GetResourceBundle(), "google.domain.filter"); // use the same label as for google
			default:
				return null;
		}
	}
	
	public String GetValueDescription(String lvl, int pID, int vID)
	{
		// pID 0 has four position labels and pID 1 has two host-filter labels, in the same order
		// as the value lists in BuildSEParameters and the switch cases in GetExtraQuery.
		switch (pID)
		{
			case 0:
				switch (vID)
				{
					case 0:
						return Message.Arg(GetResourceBundle(), "text.anywhere");
					case 1:
						return Message.Arg(GetResourceBundle(), "text.in.title");
					case 2:
						return Message.Arg(GetResourceBundle(), "text.in.body");
					case 3:
						return Message.Arg(GetResourceBundle(), "text.in.url");
					default:
						return null;
				}
			case 1:
				switch (vID)
				{
					case 0:
						return Message.Arg(GetResourceBundle(), "only");
					case 1:
						return Message.Arg(GetResourceBundle(), "dont");
					default:
						return null;
				}
			default:	
				return null;
		}
	}

	public int GetMaxParameterIndex()
	{
		return 2;
	}

	public int[] GetParameterType(int valueID)
	{
		switch (valueID)
		{
			case 0:
				int tmp0[] = new int[2];
				tmp0[0] = 0;
				tmp0[1] = 1;
				return tmp0;
			case 1:
				int tmp1[] = new int[3];
				tmp1[0] = 1;
				tmp1[1] = 0;
				tmp1[2] = 2;
				return tmp1;
			default:
				return null;
		}
	}

	/**
	 * Builds search engine specific parameters.
	 */
	public void BuildSEParameters()
	{
		// Each parameter key maps to the list of its value keys; list position is the selected
		// index that GetExtraQuery switches on.
		mSEParameters = new HashMap();
		ArrayList zeroPars;
		ArrayList onePars;
		
		zeroPars = new ArrayList();
		
		onePars = new ArrayList();

		zeroPars.add(ZERO); // all + anywhere
		zeroPars.add(ONE); // all in title 
	    zeroPars.add(TWO); // all in body
	    zeroPars.add(THREE); // all in url

		mSEParameters.put(ZERO, zeroPars);

		onePars.add(ZERO); // only
		onePars.add(ONE); // don't

		mSEParameters.put(ONE, onePars);
	}

	public ArrayList GetCountries()
	{
		// Germany is the only country offered, which fits the countryDE value used in GetQuery.
		if (mCountries != null)
			return mCountries;

		mCountries = new ArrayList();
		mCountries.add("de");

		return mCountries;
	}

	public ArrayList GetLanguages()
	{
		// Built once for each instance; these codes become the lang_ suffix in GetQuery.
		if (mLanguages != null)
			return mLanguages;

		mLanguages = new ArrayList();
		mLanguages.add("de");
		mLanguages.add("ar");
		mLanguages.add("bg");
		mLanguages.add("zh-CN");
		mLanguages.add("zh-TW");
		mLanguages.add("da");
		mLanguages.add("en");
		mLanguages.add("et");
		mLanguages.add("fi");
		mLanguages.add("fr");
		mLanguages.add("el");
		mLanguages.add("iw");
		mLanguages.add("is");
		mLanguages.add("it");
		mLanguages.add("ja");
		mLanguages.add("ko");
		mLanguages.add("hr");
		mLanguages.add("no");
		mLanguages.add("lt");
		mLanguages.add("lv");
		mLanguages.add("nl");
		mLanguages.add("ru");
		mLanguages.add("pl");
		mLanguages.add("pt");
		mLanguages.add("ro");
		mLanguages.add("sv");
		mLanguages.add("sr");
		mLanguages.add("sl");
		mLanguages.add("es");
		mLanguages.add("cs");
		mLanguages.add("tr");
		mLanguages.add("hu");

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
	
	public URL GetSearchTargetQuery(String siteName) throws MalformedURLException
	{
		String toSearch = "http://suche.web.de/search/web/?mc=hp%40suche.suche%40home&origin=HP&su=";
		// siteName is appended as given, without URL encoding; only the colon after "site" is
		// pre-encoded as %3A.
		toSearch += "site%3A"+siteName;
		return new URL(toSearch);
	}
}
