package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * Search engine backed by a single registered sub engine. Query URLs are built from the fixed host
 * in kSEURL, result links are parsed with regular expressions in ISO-8859-1, and paging is by URL
 * arithmetic rather than by following a parsed "next" link.
 */
public class Spray extends SearchEngine implements ISearchEngine,ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISubmitter, ISearchEngine4
{
	/**
	 * Also the step used by GetQueryURL for later pages: page 3 gives an offset of 30.
	 */
	private final static int kDefaultResultsPerPage = 10;

	/**
	 * The name of the Search Engine.
	 */
	private final static String kName = "Spray Engines";

	/**
	 * The path to the image that is used to represent this Search Engine in
	 * the user interface.
	 */
	private final static String kImagePath = "com/evdevel/awebrank/searchengine/spray.gif";

	/*
	 * The regular expression used to parse the results.
	 */
	private final static String kRegEx = "(?:<ul[^>]*?>|</li>)\\s+<li>\\s+<h4><a\\s+href=\"(.*?)(?:&[^\"]*?)*\"\\s+>";
	/**
	 * Compiled lazily on first use and shared by every instance; the same holds for the other
	 * static Pattern fields.
	 */
	private static Pattern mRegEx;

	/**
	 * Captures only the web-hits block, so links outside it are not parsed when the block is
	 * found.
	 */
	private final static String kOmitSponsoredRegEx = "<div\\s+id=\"web[-]hits\">(.*?)</ul>\\s+</div>";
	private static Pattern mOmitSponsoredRegEx;

	/**
	 * Group 1 is the hit-count text before the word for "hits"; GetSearchResults turns it into the
	 * returned count.
	 */
	private final static String kNoResultsRegEx = "Webben\\s+<a\\s+id=\"web\\-hits\\-header\"[^>]*?>(.*?)\\s+tr&auml;ffar</a>";
	private static Pattern mNoResultsRegEx;

	private final static String kSEURL = "http://www.eniro.se";

	/**
	 * Constructor. Registers the sub search engine.
	 */
	public Spray ()
	{
		// The language, country and category given here are what GetLanguage, GetCountry and
		// GetCategory read back after Init.
		AddSubSearchEngine("Spray","com/evdevel/awebrank/searchengine/spray.gif","sv","se",true,false,"gen");
	}

	public void Init()
	{
		InitCountryLanguage(mImagePaths,mProperties);
	}

	public URL GetQueryURL1(Query aQuery, int aPageNumber, String aCountry)
		throws MalformedURLException, UnsupportedEncodingException
	{
		// With no sub engine found for the country, the country string itself serves as the engine
		// name and option 0 is used.
		SENameOption n = GetSearchEngineNameAndSearchOption(aCountry);

		return GetQueryURL(aQuery, aPageNumber,
						   n == null? aCountry : n.mSEName, n == null? 0 : n.mOption);
	}



	public URL GetQueryURLForPageN1 (Query aQuery, int aPageNumber, String aCountry)
        throws MalformedURLException, UnsupportedEncodingException
    {
        SENameOption n = GetSearchEngineNameAndSearchOption(aCountry);
		return GetQueryURLForPageN(aQuery, aPageNumber,
							   n == null? aCountry : n.mSEName, n == null? 0 : n.mOption);
	}

	public String GetNext1(String aPage, String aCountry)
		throws Exception
	{
		return GetNext(aPage,GetSearchEngineName(aCountry));
	}

	public String ExtractResultsFromPage1(String aPage, String aSEName)
		throws Exception
	{
		return ExtractResultsFromPage(aPage,GetSearchEngineName(aSEName));
	}

	public void GetURLsFromPage1(String aPage, ArrayList aResult, String aSEName)
		throws Exception
	{
		GetURLsFromPage(aPage,aResult,GetSearchEngineName(aSEName));
	}




	public String GetDisplayName(String aSearchEngine)
	{
		String name = GetDisplayName1(aSearchEngine);

		// Only the first language and country are shown, so the registered arrays must not be
		// empty.
		return AddLanguageCountryToDisplayName(name,aSearchEngine,GetLanguage(aSearchEngine)[0],GetCountry(aSearchEngine)[0]);
	}

	public String GetDisplayName1(String aSearchEngine)
	{
		return "Spray";
	}

	public String GetCategory(String aSearchEngine)
	{
		// The name must be registered, otherwise sep is null and the call throws.
		SearchEngineProperties sep = mProperties.get(aSearchEngine);

		return sep.getCategory();
	}

	public String[] GetLanguage(String aSearchEngine)
	{
		SearchEngineProperties sep = mProperties.get(aSearchEngine);

		return sep.getLanguage();
	}

	public String[] GetCountry(String aSearchEngine)
	{
		SearchEngineProperties sep = mProperties.get(aSearchEngine);

		return sep.getCountry();
	}

	public boolean GetSearchInCountry(String aSearchEngine)
	{
		SearchEngineProperties sep = mProperties.get(aSearchEngine);

		return sep.isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String aSearchEngine)
	{
		SearchEngineProperties sep = mProperties.get(aSearchEngine);

		return sep.isSearchInLanguage();
	}

	public ArrayList GetSubSearchEngineList()
	{
		// Built once from the image-path keys; sub engines added after the first call are not
		// listed.
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();

			Enumeration en = mImagePaths.keys();
			while(en.hasMoreElements())
				mSubSearchEngineList.add(en.nextElement());
		}

		return mSubSearchEngineList;
	}


	/**
	 * Allows other classes to get the URL for different pages returned
	 * by the same query.
	 *
	 * @param aQuery The Query object that is the subject of the Search.
	 *
	 * @param aPageNumber Indicates which page of results to retrieve.
	 *
	 * @return The requested URL.
	 */


	public URL GetQueryURLForPageN (Query aQuery, int aPageNumber,
									String aCountry)
		throws MalformedURLException, UnsupportedEncodingException
	{
  		int option = SearchEngine.GetSECountryLanguageOption(this, aCountry);

		return GetQueryURLForPageN(aQuery, aPageNumber, aCountry, option);
	}

	public URL GetQueryURLForPageN (Query aQuery, int aPageNumber, String aCountry, int aOption)
        throws MalformedURLException, UnsupportedEncodingException
	{
		// Always starts from the first-page form and appends a zero-based "pag" index, so page 2
		// gives "&pag=1".
		URL url = GetQueryURL(aQuery,0, aCountry, aOption);
		if (url == null)
			return null;

		// Pages 0 and 1 share the unmodified first-page URL.
		if (aPageNumber <= 1)
			return url;

		String s = url.toString();

		s += "&pag=" + (aPageNumber-1);

		return new URL(s);
	}


	/**
	 * Allows the Results Thread to approximate what page a result will be on.
	 *
	 * @param aPosition is the position of the result in the result list.
	 *
	 * @return The page that this result is likely to be found on.
	 */
	public int GetPageAproximationForPosition (int aPosition)
    {
        return GetPageAproximationForPosition (aPosition, kDefaultResultsPerPage);
    }

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
		throws MalformedURLException, UnsupportedEncodingException
	{
  		int option = SearchEngine.GetSECountryLanguageOption(this, aCountry);
        return GetQueryURL(aQuery, aPageNumber, aCountry, option);
    }

    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry, int aOption)
		throws MalformedURLException, UnsupportedEncodingException
	{
        // The query is encoded in ISO-8859-1 to match the encoding of the result pages.
        String query = URLEncoder.encode (aQuery.GetName (), "ISO-8859-1");
		String url = kSEURL;

		// Page 0 uses the query-string form; any other page uses the path form with a result
		// offset. Option 2 selects the local web search, any other option the general one.
		if (aPageNumber == 0)
		{
		  	if (aOption == 2)
			  	url += "/query?hpp=&ax=&search_word=" + query + "&lang=&what=web_local";
			else
			  	url += "/query?hpp=&ax=&search_word=" + query + "&lang=&what=web";
        }
		else
		{
		  	if (aOption ==2)
			  	url += "/query/what/web_local/search_word/" + query;
			else
			  	url += "/query/what/web/search_word/" + query;

		  	url += "/stq/" + ( aPageNumber * kDefaultResultsPerPage);
		}
		return new URL(url);
	}



	public String ExtractResultsFromPage(String aPage, String aSEName)
		throws Exception
	{
		// With no hit count on the page, the count is reported as the string "0" rather than null.
		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);
		if (matcher.find())
        {
           String result = null;
		    result = matcher.group(1);
		    result = GetSearchResults(result);
		    return result;
        }
		else
			return "0";
	}

	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName)
		throws Exception
	{
		GetURLsFromPage(aPage,aResult,aSEName);
		mNextPageURL = GetNext(aPage,aSEName);

		// aNewResults is passed as false, so this always reports true and ends after one page.
		return IsLastPage(aResult.size(),mNextPageURL,aSEName,false);
	}

	public String GetNext(String aPage, String aSearchEngineName)
		throws Exception
	{
		// Always null, so there is no parsed next-page link and mNextPageURL is cleared on every
		// parse.
		return null;
	}

	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSearchEngineName)
		throws Exception
	{
		// Falls back to the whole page when the web-hits block is missing.
		Matcher matcher = GetOmitSponsoredRegExPattern().matcher(aPage);
        if ( matcher.find() )
			GetURLs(aResult, matcher.group(1), GetRegExPattern(), "ISO-8859-1");
		else
			GetURLs(aResult, aPage,GetRegExPattern(),"ISO-8859-1");
    }

	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults)
		throws Exception
	{
		// Ignores the result count and next URL; the answer depends only on aNewResults.
		return !aNewResults;
	}

	/**
	 * Returns the SearchEngine name.
	 *
	 * @return The name.
	 */
	public String GetName()
	{
		return kName;
	}

	/**
	 * Returns an image that represents the SearchEngine.
	 *
	 * @return The icon.
	 */
	public ImageIcon GetImage(String aCountry)
	{
		if (aCountry == null)
		{
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);

			return mImage;
		}
		else
		{
			// Each country gets its own cached icon object, all loaded from the same image.
			ImageIcon image = mImageObjects.get(aCountry);
			if (image == null)
			{
				image = GetImageIcon(kImagePath);
				mImageObjects.put(aCountry,image);
			}

			return image;
		}
	}

	public String GetEncoding()
	{
		return "ISO-8859-1";
	}

	/* From ISearchEngine4 */
	  public String GetImageName(String aSearchEngine)
	  {
		  return mImagePaths.get(aSearchEngine);
	  }


	/**
	 * Returns the URL used to submit the page to the Search Engine.
	 *
	 * @return The URL.
	 */
	public String GetSubmissionURL(String aSubSearchEngineName)
	{
		return "http://insite.lycos.com/";
	}

	/**
	 * Returns the parent of the SE (for grouping).
	 *
	 * @return The parent.
	 */
	public String GetGroupParent(String aSubSearchEngineName)
	{
		return "Lycos";
	}

	/**
	 * Returns the URL of the HTML page used to show details of this SE.
	 *
	 * @return The URL.
	 */
	public String GetDescriptionURL(String aSearchEngineName)
	{
		return "spray.html";
	}

	/**
	 * Returns the URL of the image to be shown in the Subscription Wizard.
	 *
	 * @return The URL.
	 */
	public String GetImageURL(String aSearchEngineName)
	{
		return "spray.gif";
	}



		/*
	 * Private methods used locally by this SearchEngine.
	 */




	 private Pattern GetRegExPattern()
	 {
	 	if(mRegEx == null)
	 	{
	 		mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	 	}
	 	return mRegEx;
	 }

	 private Pattern GetOmitSponsoredRegExPattern()
	 {
	 	if(mOmitSponsoredRegEx == null)
	 	{
			mOmitSponsoredRegEx = Pattern.compile(kOmitSponsoredRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	 	}
		return mOmitSponsoredRegEx;
	 }

	 private Pattern GetNoResultsRegExPattern()
	 {
		if(mNoResultsRegEx == null)
		{
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNoResultsRegEx;
	 }

}
