/*
 * Builds search URLs for Azet against a Google custom search endpoint and scrapes result links
 * from the returned HTML with one large regular expression. It also supplies the icon, name,
 * encoding and Slovak language option that the engine framework asks for. A caller builds a page
 * URL with GetQueryURL (a link: search) or GetQuery (a plain keyword), fetches it, and passes the
 * HTML to GetURLsFromPage. It then asks IsLastPage whether to go on. The page number travels as
 * the start offset in the URL rather than as a scraped next link, and the icons and sub-engine
 * list sit in static fields shared by all instances.
 */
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
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Azet extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchInLangCountry
{
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/azet.gif";
	/**
	 * Matches each result block (a div or li of class g, with optional comment, span, link, td or
	 * heading wrappers) up to its anchor. It skips a redirect prefix such as /url?q= when present
	 * and captures the target in group 1, while trailing usg and ei parameters are consumed
	 * outside the group and stay out of the captured URL.
	 */
	private static final Pattern kRegExPattern = 
		Pattern.compile(	"(?:(?:(?:<(?:div|li) class=\"*g\"*>(?:<!--m-->)?\\s*)(?:<td\\s+valign=top>)*|<(?:div|li) class=\"*g(?:\\s+style=\"margin\\-(?:left|right)\\:3em\")?\"*>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)(?:\\s*<h(?:3|2)\\s+class=r>)*<a\\s+href=\"(?:[/]url[?]\\S+&(?:amp;)*q=|\\S+interstitial[?]url=|/url[?]q=)*)([^>]*?)(?:(?:&usg=[^\"]*?|&amp;usg=[^\"]*?|&amp;ei=[^\"]*?|&ei=[^\"]*?)*\"\\s+(?:[^>]*?onmousedown=[^>]*?>|class=[^>]*?>|target=_blank\\s+class=l>)|(?:&amp;ei=[^\"]*?)*usg=\\S+\">|\">)", 
				Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Default icon, loaded on the first GetImage(null) call and reused afterwards.
	 */
	private static ImageIcon mImage = null;
	private static ArrayList mSubSearchEngineList = null;
	/**
	 * Maps a variant name to its resource path; the constructor registers only the key "Azet",
	 * which is also the only name GetSubSearchEngineList reports.
	 */
	private static Hashtable mImagePaths = null;
	/**
	 * Per-variant icon cache, filled lazily by GetImage.
	 */
	private static Hashtable mImageObjects = null;
	private ArrayList mSELang;
	
	/**
	 * Each construction replaces both static tables, so any icons an earlier instance cached for
	 * named variants are dropped.
	 */
	public Azet()
	{
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		mImagePaths.put("Azet", kImagePath);
	}
	

	/**
	 * Returns null because no next link is scraped; the page number goes into the start offset of
	 * the query URL instead.
	 */
	public String GetNext(String aPageContent, String aEngineName) throws Exception
	{
		return null;
	}

	public void GetURLsFromPage(String aRobotPage, ArrayList aOutputList, HashSet aHSOutputList, String aEngineName) throws Exception
    {
        GetURLs(aOutputList, aHSOutputList, aRobotPage, kRegExPattern, "ISO-8859-1");
    }

	/**
	 * Page number and content are ignored, so the last page is reached exactly when the caller
	 * found no next result.
	 */
	public boolean IsLastPage(int aPage, String aPageContent, String aEngineName,
			boolean aNextResult) throws Exception 
	{
		return !aNextResult;
	}

	/**
	 * The keyword is ISO-8859-1 encoded and placed after link%3A+, and the raw keyword is used if
	 * that charset is refused. Page p maps to start=p*20, matching num=20: page 0 gives start=0
	 * and page 2 gives start=40.
	 */
	public URL GetQueryURL(String aKeyword, int aPage, String aEngineName) throws MalformedURLException, UnsupportedEncodingException 
	{
		String lRequestStr = "http://www.google.com";
		String lKeyword = null;

		try
        {
        	lKeyword = URLEncoder.encode(aKeyword, "ISO-8859-1");
        }
        catch (UnsupportedEncodingException e)
        {
        	lKeyword = aKeyword;
        }
        
        lRequestStr = lRequestStr + "/custom?hl=sk&inlang=sk&client=YOUR_CLIENT_ID&channel=YOUR_CHANNEL_ID&cof=FORID:11&ad=w9&cx=YOUR_CX_ID&num=20&oe=windows-1250&q=link%3A+" 
											+ lKeyword + "&start=" + aPage * 20 + "&sa=N";
        return new URL(lRequestStr);
	}

	public String GetName() 
	{
		return "Azet";
	}

	public ImageIcon GetImage(String aVariant) 
	{
		if (aVariant == null)
		{
			if (mImage == null)
			{
				mImage = GetImageIcon(kImagePath);
			}
					
			return mImage;
		}
		
		// Named variants look up their path here and cache the icon per variant, apart from the
		// default icon kept in mImage.
		String lPath = (String)mImagePaths.get(aVariant);
		ImageIcon lImage = (ImageIcon)mImageObjects.get(aVariant);
		
		if (lImage == null)
		{
			lImage = GetImageIcon(lPath);
			mImageObjects.put(aVariant, lImage);
		}
		
		return lImage;
	}

	public String GetEncoding() 
	{
		return "ISO-8859-1";		
	}

	public int ExtractResultsFromPage(String aRobotPage, String aEngineName)	throws Exception 
	{
		return 0;
	}

	/**
	 * Built from the keys of mImagePaths on the first call, then the same list is returned even if
	 * a later constructor replaces that table.
	 */
	public ArrayList GetSubSearchEngineList() 
	{
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration lKeys = mImagePaths.keys();
			
			while (lKeys.hasMoreElements())
			{
				mSubSearchEngineList.add(lKeys.nextElement());
			}
		}
		
		return mSubSearchEngineList;
	}

	public String GetDisplayName(String aSearchEngineName) 
	{
		return "Azet";
	}

	public boolean IsUpdateAvailable() 
	{
		return true;
	}


	public URL GetQueryURL(String aKeyword, int aPage, String aEngineName, Object aAlternateEngine) 
	{
		return null;
	}



	/**
	 * Same endpoint and paging as GetQueryURL, but it searches the plain keyword without the link:
	 * prefix and can add a language filter taken from aSEParams.
	 */
	public URL GetQuery(String aKeyword, String aEngineName, HashMap aSEParams, int aPage) throws MalformedURLException
	{
		String lRequestStr = "http://www.google.com/custom?hl=sk&inlang=sk&client=YOUR_CLIENT_ID&channel=YOUR_CHANNEL_ID&cof=FORID:11&ad=w9&cx=YOUR_CX_ID&num=20&oe=windows-1250&q=";
		String lKeyword = null;

		try
        {
        	lKeyword = URLEncoder.encode(aKeyword, GetEncoding());
        }
        catch (UnsupportedEncodingException e)
        {
        	lKeyword = aKeyword;
        }

        // URLEncoder turns spaces into '+' and a literal '+' into %2B, so only spaces are
        // rewritten here: "web design" becomes "web+design" and then "web%20design".
        lKeyword = lKeyword.replaceAll("[+]", "%20");
        lRequestStr += lKeyword;
        
        // aSEParams must be non-null, while a missing LANG_SEARCH entry just leaves the language
        // filter off.
        SELangCountryParam lParamLang =  (SELangCountryParam)aSEParams.get(LANG_SEARCH);
		
		if ((lParamLang != null) && lParamLang.GetSearchInLanguage())
		{
			lRequestStr += "&lr=lang_sk";
		}
        
		lRequestStr += ("&start=" + aPage * 20 + "&sa=N");
        return new URL(lRequestStr);
	}


	public HashMap GetQueryParameters(String aEngineName) 
	{
		return new HashMap();
	}



	public void BuildSEParameters() 
	{
	}


	/**
	 * Returns null; this engine offers only a language choice, with no country choices.
	 */
	public ArrayList GetCountries() 
	{
		return null;
	}

	/**
	 * Lazily creates a per-instance list that holds only "sk" and returns the same list on later
	 * calls.
	 */
	public ArrayList GetLanguages() 
	{
		if (mSELang != null)
		{
			return mSELang;
		}
		else
		{
			mSELang = new ArrayList();
			mSELang.add("sk");
			return mSELang;
		}
	}



	public String GetDisplayCountryString(String aCountry) 
	{
		return GetDisplayCountryStringSE(aCountry);
	}



	public String GetDisplayLanguageString(String aLanguage) 
	{
		return GetDisplayLanguageStringSE(aLanguage);
	}


	@Override
	public int GetMaxParameterIndex() {
		return 0;
	}


	@Override
	public String GetParameterDescription(String aEngineName,
			int aParameterIndex) {
		return "";
	}


	@Override
	public String GetValueDescription(String aEngineName, int aParameterIndex,
			int aValueIndex) {
		return "";
	}


	@Override
	public int[] GetParameterType(int aParameterIndex) {
		return null;
	}
}
