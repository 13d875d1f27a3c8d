package com.evdevel.linkmanager.searchengine;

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
 * Class that implements the Voila search engine. It is a subclass of
 * <code>SearchEngine</code> and implements the interface <code>ISearchEngine</code>, 
 * <code>ISearchKeyword</code>, <code>ISearchInLangCountry</code>.
 * 
 */
public class Voila extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchInLangCountry
{
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/voila.gif";
    /**
     * The leading non-capturing group skips redirect wrappers, so group 1 is the target URL,
     * ending at a quote or at one of the listed tracking parameters.
     */
    private static final Pattern kRegExPattern = Pattern.compile("<div(?:\\s+lang=\"\\S*\")?>" + 
                                                                 "<a\\s+class=\"lr_title\"\\s+(?:title=\".*?\"\\s+)*"+
                                                                 "href=\"(?:[^\"]*?(?:%3Furl%3D|&red=|&url=|&yargs=|r\\?url=|&amp;rurl=))*"+
                                                                 "(.*?)(\"|&rurl=|%26part%3D|%26rurl%3D|&amp;ap=|&amp;id=)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    
    /**
     * Group 1 is the text before "&nbsp;réponses" in the main heading.
     */
    private static Pattern kNoResultsPattern = Pattern.compile("<h2\\s+id=\"bloc_main_title\"\\s+class=\"heading\\d+\">(.*?)&nbsp;r&eacute;ponses", 
    		                                                  Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
	private static ImageIcon mImage;
	private static ArrayList mSubSearchEngineList;
	private static Hashtable mImagePaths;
	private static Hashtable mImageObjects;
	private ArrayList mSELang;	
	private static final String kName = "Voila";
    /**
	 * Creates a <code>Voila</code> instance.
	 */
    public Voila() {
	    mImagePaths= new Hashtable();
		mImageObjects = new Hashtable();
		// create subsearch engines:
		mImagePaths.put(kName, kImagePath); // the subsearch
		// engine is icon name = search engine name , images has the same name as the main search engine
    }
    
    /**
     * Returns the URL of the next page with results.
     * 
     * @see ISearchEngine
     */
	public String GetNext(String html, String lvl)
		throws Exception
	{
		// Always returns null, so no next-page URL is produced.
		return null;
	}
	
    /**
	* In case html contains regular results, appends links from the result
	* page to the urls list.
	* 
	* @see ISearchEngine
    */
	public void GetURLsFromPage(String html,ArrayList urls, HashSet updates, String lvl)
		throws Exception
	{
	    GetURLs(urls, updates, html, kRegExPattern, "ISO-8859-1");
	}	

    /**
	 * Checks if this is last page with results and returns true in this case; otherwise, returns false
	 * 
     * @see ISearchEngine
	 */
	public boolean IsLastPage(int resultsPerDoc, String html, String lvl, boolean nLinksFromPage)
		throws Exception
	{
		// The only stop condition is a page that yielded no links.
		if (nLinksFromPage)
		{
			return false;
		}
		else
	 		return true;
	}

	/**
	 * Returns the search string formated for search engine: if any space characters exist in the original search
	 * stringit will be replaced. 
	 * 
     * @see ISearchKeyword
	 */
	public URL GetQueryURL(String keyword, int resultsPerDoc, String lvl)
		throws MalformedURLException, UnsupportedEncodingException
	{
		String search = URLEncoder.encode(keyword,"ISO-8859-1");

		// For resultsPerDoc 0 this builds ap=1, keap=0 and page=1; for 2 it builds ap=3, keap=20
		// and page=3.
		String toSearch = "http://search.ke.voila.fr/S/voila?rtype=kw&rdata=link%3A"+search+
						 "&profil=voila&ap="+(resultsPerDoc+1)+"&keap="+(resultsPerDoc * 10)+"&bhv=web_fr&page="+(resultsPerDoc+1);	
	
		return new URL(toSearch);
	}
	
    /**
    * Returns the name of the search engine.
	* 
    * @see ISearchEngine
    */
	public String GetName()
	{
		return kName;
	}

	/**
	* Returns the image corresponding with this search engine. 
	* If subSearchEngine is null, the main engine's image is returned.
	* 
	* @see ISearchEngine
	*/
	public ImageIcon GetImage(String subSearchEngine)
	{	
		if (subSearchEngine == null)
		{
		    // create the image icon of the main search engine
		    if (mImage == null) 
			    mImage = GetImageIcon(kImagePath);
		    
		    return mImage;
		}
		
		// create the image icon for the subsearch engine
		String path = (String)mImagePaths.get(subSearchEngine); // get the path from Hashtable
		
		ImageIcon image = (ImageIcon)mImageObjects.get(subSearchEngine);
		
		if (image == null)
		{
		    image = GetImageIcon(path);	    
		    mImageObjects.put(subSearchEngine, image);
		}
		    
		return image;
	}
	
	
    /**
	 * Returns the default encoding used by this search engine.
	 * 
	 * @see ISearchEngine
	 */
	public String GetEncoding()
	{
		return "ISO-8859-1";
	}

    /**
     * Extract from html the number of results returned by this search.
	 * 
     * @see ISearchEngine
     */
	public int ExtractResultsFromPage(String html, String lvl) throws Exception
	{
		Matcher m = kNoResultsPattern.matcher(html);
		String searchResults = new String("");
		boolean found = false;
		if(m.find())
		{
			found = true;
			searchResults = m.group(1);
		}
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
		if (mSubSearchEngineList == null)
		{
		    mSubSearchEngineList = new ArrayList();
			
		    for (Enumeration e = mImagePaths.keys(); e.hasMoreElements();) 
				mSubSearchEngineList.add(e.nextElement());
		}
		
		return mSubSearchEngineList;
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

		String search;
		try
		{
			search = URLEncoder.encode(keyword, "ISO-8859-1");
		}
		catch (UnsupportedEncodingException e)
		{
			// should never come here
			search = keyword;
		}
		// encode spaces as %20 instead of +
		String replE = search.replaceAll("[+]", "%20");
		// For example, nr 2 gives ap=3 and keap=20 (10 per page).
		toSearch = "http://search.ke.voila.fr/S/voila?rtype=kw&rdata="+replE+
					"&profil=voila&ap="+(nr+1)+"&keap="+(5 * 2 * nr);
 
		
		SELangCountryParam cParam = (SELangCountryParam)SEParameters.get(LANG_SEARCH);
		// The page number is added only in worldwide mode; the French-language branch sends no
		// page parameter.
		if (cParam != null)
		{
			if (cParam.GetSearchInLanguage())
			{
				toSearch += "&bhv=web_fr";
			}
			else
			{
				toSearch += "&bhv=web_mondial&page="+(nr+1);
			}
		}
		else
		{
			toSearch += "&bhv=web_mondial&page="+(nr+1);
		}

		return new URL(toSearch);
	}

	public HashMap GetQueryParameters(String lvl)
	{
		return new HashMap();
	}

	public String GetParameterDescription(String lvl, int valueID)
	{
		return "";
	}

	public String GetValueDescription(String lvl, int pID, int vID)
	{
		return "";
	}

	public int GetMaxParameterIndex()
	{
		return 0;
	}
	
	public int[] GetParameterType(int parID)
	{		
		return null;
	}

	// the search engine has no parameters 
	public void BuildSEParameters()
	{
	}

	// search engine has no country specific
	public ArrayList GetCountries()
	{
		return null;
	}

	public ArrayList GetLanguages()
	{
		if (mSELang != null)
			return mSELang;

		mSELang = new ArrayList();
		mSELang.add("fr");

		return mSELang;
	}

	public String GetDisplayCountryString(String country)
	{
		return GetDisplayCountryStringSE(country);
	}

	public String GetDisplayLanguageString(String language)
	{
		return GetDisplayLanguageStringSE(language);
	}
}
