/*
 * Builds query URLs for the lo.st search CGI and pulls result links out of the returned HTML, for
 * two sub-engines: a text one and an image one. The constructor registers both sub-engines. The
 * "1"-suffixed entry points resolve a name/option pair, then hand off to the four-argument URL
 * builders or the page parsers. Any name containing "Lo.images" selects the image behaviour: page
 * size 21 instead of 8, the x_service value and the regex used. GetNext always yields null, and
 * IsLastPage returns true whenever its last flag is false, so ExtractURLsFromPage reports every
 * page as the last one.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Lo extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEnginePageN, ISearchEngineParser,
		ISearchEngine4, ISearchEngineTitleDescription
{
	private static final int kDefaultResultsPerPage = 8;
	private static final String kName = "Lo Engines";

	/**
	 * Captures, for each image result, the value of the x_site parameter inside the anchor href,
	 * stopping at the next ampersand.
	 */
	private static final String kRegExImages = "<div\\s+id=\"tDataImage\"><a\\s+id=\"img_\\d+\"\\s+href=\"[^\"]*?&x_site=(.*?)&[^>]*?>";
	/**
	 * Compiled on first use by the getters at the end of the class and then shared by all
	 * instances.
	 */
	private static Pattern mRegEx, mRegExImages;

	private static final String kSEName = "Lo";
	private static final String kImagesSEName = "Lo.images";

	protected static final String kImagePath = "com/evdevel/awebrank/searchengine/lo.gif";

	public Lo()
	{
		AddSubSearchEngine(kSEName, kImagePath, "fr", "fr", false, true, "gen");
		AddSubSearchEngine(kImagesSEName, kImagePath, "fr", "fr", false, false, "image");
	}

	public void Init()
	{
		InitCountryLanguage(mProperties);
	}

	public URL GetQueryURL1(Query inQuery, int inPage, String inSEName) throws MalformedURLException,
			UnsupportedEncodingException
	{
		SENameOption lSEName = GetSearchEngineNameAndSearchOption(inSEName);
		// When the name does not resolve to a name/option pair, the raw name is used with option
		// 0, so no language filter is appended.
		return GetQueryURL(inQuery, inPage, (lSEName == null) ? inSEName : lSEName.mSEName, (lSEName == null) ? 0 : lSEName.mOption);
	}

	public URL GetQueryURLForPageN1(Query inQuery, int inResultsPerPage, String inSEName) throws MalformedURLException,
			UnsupportedEncodingException
	{
		SENameOption lSEName = GetSearchEngineNameAndSearchOption(inSEName);
		return GetQueryURLForPageN(inQuery, inResultsPerPage, (lSEName == null) ? inSEName : lSEName.mSEName,
				(lSEName == null) ? 0 : lSEName.mOption);
	}

	public String GetNext1(String inBuffer, String inSEName) throws Exception
	{
		// GetNext in this class always returns null, so this does too.
		return GetNext(inBuffer, GetSearchEngineName(inSEName));
	}

	public String ExtractResultsFromPage1(String inString, String inSEName) throws Exception
	{
		return null;
	}

	public void GetURLsFromPage1(String inString, ArrayList inList, String inSEName) throws Exception
	{
		GetURLsFromPage(inString, inList, GetSearchEngineName(inSEName));
	}

	public String GetDisplayName(String inSEName)
	{
		String[] lLanguage = GetLanguage(inSEName);
		String[] lCountry = GetCountry(inSEName);
		// Only the first language and the first country entry are passed on to the display name.
		return AddLanguageCountryToDisplayName(GetDisplayName1(inSEName), inSEName, lLanguage[0], lCountry[0]);
	}

	public String GetDisplayName1(String inSEName)
	{
		// This is a substring test, so any name containing "Lo.images" is shown as the image
		// engine.
		if (inSEName.indexOf(kImagesSEName) != -1)
		{
			return kSEName + ".st Images";
		}
		else
		{
			return kSEName + ".st";
		}
	}

	public String GetCategory(String inSEName)
	{
		// The name must be a registered key; otherwise the lookup gives null and the getter call
		// fails. The same holds for the lookups below.
		SearchEngineProperties lProperties = mProperties.get(inSEName);
		return lProperties.getCategory();
	}

	public String[] GetLanguage(String inSEName)
	{
		SearchEngineProperties lProperties = mProperties.get(inSEName);
		return lProperties.getLanguage();
	}

	public String[] GetCountry(String inSEName)
	{
		SearchEngineProperties lProperties = mProperties.get(inSEName);
		return lProperties.getCountry();
	}

	public boolean GetSearchInCountry(String inSEName)
	{
		SearchEngineProperties lProperties = mProperties.get(inSEName);
		return lProperties.isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String inSEName)
	{
		SearchEngineProperties lProperties = mProperties.get(inSEName);
		return lProperties.isSearchInLanguage();
	}

	public ArrayList GetSubSearchEngineList()
	{
		// Built once from the property keys and then reused, so sub-engines registered later do
		// not appear.
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			for (Enumeration iList = mProperties.keys(); iList.hasMoreElements();)
			{
				mSubSearchEngineList.add(iList.nextElement());
			}
		}

		return mSubSearchEngineList;
	}

	public URL GetQueryURLForPageN(Query inQuery, int inResultsPerPage, String inSEName) throws MalformedURLException,
			UnsupportedEncodingException
	{
		return GetQueryURLForPageN(inQuery, inResultsPerPage, inSEName, GetSECountryLanguageOption(this, inSEName));
	}

	public URL GetQueryURLForPageN(Query inQuery, int inResultsPerPage, String inSEName, int inOption)
			throws MalformedURLException, UnsupportedEncodingException
	{
		URL lURL = GetQueryURL(inQuery, 0, inSEName, inOption);
		if (lURL == null)
		{
			return null;
		}

		// The second argument acts as a page number here; values of 1 or less return the
		// first-page URL unchanged.
		if (inResultsPerPage <= 1)
		{
			return lURL;
		}

		String lURLStr, lURLToReturn;
		// Worked example: a value of 3 gives x_start 8*2=16 for text and 21*2=42 for images.
		final int kResultsPerPage = (inSEName.indexOf(kImagesSEName) != -1) ? 21 : 8;
		lURLStr = lURL.toString();
		// Rewrites the x_start=0 that GetQueryURL produced for page 0.
		lURLStr = lURLStr.replaceAll("&x_start=\\d+", "&x_start=" + (kResultsPerPage * (inResultsPerPage - 1)));
		if (inSEName.indexOf(kImagesSEName) != -1)
		{
			// Image queries also replace the x_nr=0 from the base URL with the same number, for
			// example x_nr=3.
			lURLToReturn = lURLStr.replaceAll("&x_nr=\\d+", "&x_nr=" + inResultsPerPage);
		}
		else
		{
			lURLToReturn = lURLStr;
		}
		lURL = new URL(lURLToReturn);

		return lURL;
	}

	public int GetPageAproximationForPosition(int inPosition)
	{
		// Uses the text page size of 8 even for the image sub-engine.
		return GetPageAproximationForPosition(inPosition, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query inQuery, int inPage, String inSEName) throws MalformedURLException,
			UnsupportedEncodingException
	{
		return GetQueryURL(inQuery, inPage, inSEName, GetSECountryLanguageOption(this, inSEName));
	}

	public URL GetQueryURL(Query inQuery, int inPage, String inSEName, int inOption) throws MalformedURLException,
	UnsupportedEncodingException
	{
		// URLEncoder form-encodes the query, so spaces become plus signs.
		String lQueryString = URLEncoder.encode(inQuery.GetName(), "UTF-8");

		String lURLStr = "http://lo.st" + "/cgi-bin/eolost.cgi?x_hl=fr&x_nr=0&x_query=" + lQueryString
			+ "&x_sort=relevance&x_site=www.&horaire_depart=0&horaire_retour=0&num_adults=1&num_children=0&num_babies=0&ticketclass=economy&type_vol=0";
		lURLStr += (inSEName.indexOf(kImagesSEName) != -1) ? "&x_service=image" : "&x_service=text";
		// inOption = 1 -> language = france
		if (inOption == 1)
		{
			lURLStr += "&x_lr=lang_fr";
		}
		String lURLToReturn;
		// A page of 0 starts at offset 0; otherwise the offset is page times page size, for
		// example text page 2 gives x_start=16.
		if (inPage == 0)
		{
			lURLToReturn = lURLStr + "&x_start=0";
		}
		else
		{
			final int kResultsPerPage = (inSEName.indexOf(kImagesSEName) != -1) ? 21 : 8;
			lURLToReturn = lURLStr + "&x_start=" + (kResultsPerPage * inPage);
		}
		return new URL(lURLToReturn);
	}

	public boolean ExtractURLsFromPage(String inPage, ArrayList inURLs, String inSearchEngineName) throws Exception
	{
		GetURLsFromPage(inPage, inURLs, inSearchEngineName);
		// The next-page URL is stored for later callers, but GetNext returns null here. The result
		// then comes from IsLastPage, which ignores the URL count.
		mNextPageURL = GetNext(inPage, inSearchEngineName);
		return IsLastPage(inURLs.size(), mNextPageURL, inSearchEngineName, false);
	}

	public String GetNext(String inString, String inSearchEngineName) throws Exception
	{
		return null;
	}

	public String GetName()
	{
		return kName;
	}

	public void GetURLsTitleDescriptionFromPage(String inString, ArrayList inList, String inSEName, boolean inExtractDescription)
			throws Exception
	{
		GetURLsFromPage(inString, inList, GetSearchEngineName(inSEName), inExtractDescription);
	}

	public void GetURLsFromPage(String inString, ArrayList inList, String inSearchEngineName) throws Exception
	{
		GetURLsFromPage(inString, inList, inSearchEngineName, false);
	}

	public void GetURLsFromPage(String inString, ArrayList inList, String inSearchEngineName, boolean inExtractDescription)
			throws Exception
	{
		if (inSearchEngineName.indexOf(kImagesSEName) != -1)
		{
			// Image results go through the three-argument GetURLs without the description flag, so
			// descriptions are not extracted for images.
			GetURLs(inList, inString, GetRegExImagesPattern(), GetEncoding());
		}
		else
		{
			GetURLs(inList, inString, GetRegExPattern(), GetEncoding(), inExtractDescription);
		}
	}

	public boolean IsLastPage(int inResultNumber, String inNextPageURL, String inSearchEngineName,
			boolean inLastStoredPageIsNextPage) throws Exception
	{
		// Result count, next URL and engine name are unused; the answer is true exactly when the
		// last stored page is not the next page.
		return !inLastStoredPageIsNextPage;
	}

	public ImageIcon GetImage(String inSEName)
	{
		// A null name shares the single icon cached in mImage. Other names each get their own
		// cache entry, all loaded from the same image path.
		if (inSEName == null)
		{
			if (mImage == null)
			{
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		}

		ImageIcon lImage = mImageObjects.get(inSEName);
		if (lImage == null)
		{
			lImage = GetImageIcon(kImagePath);
			mImageObjects.put(inSEName, lImage);
		}
		return lImage;
	}

	public String GetEncoding()
	{
		return "UTF-8";
	}

	public String GetImageName(String inSEName)
	{
		SearchEngineProperties lProperties = mProperties.get(inSEName);
		return lProperties.getImagePath();
	}

	private Pattern GetRegExPattern()
	{
		if (mRegEx == null)
		{
			// Group 1 is the result href, group 2 the title, and the optional group 3 the
			// res_commentaires description. Each match ends at the RESULTAT comment marker. DOTALL
			// lets the lazy .*? span lines while still stopping at the first marker, so
			// neighbouring results stay separate.
			mRegEx = Pattern.compile("<div\\s+style=\"[^\"]*?\"\\s*><a\\s+class=\"res_title\"\\s+href=\"([^\"]*?)\"[^>]*?>\\s*(.*?)\\s*</a>.*?(?:<div\\s+class=\"res_commentaires\">\\s*(.*?)\\s*</div>.*?)?<!\\-\\-\\s+/RESULTAT/\\s+\\-\\->",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}

		return mRegEx;
	}

	private Pattern GetRegExImagesPattern()
	{
		if (mRegExImages == null)
		{
			mRegExImages = Pattern.compile(kRegExImages, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}

		return mRegExImages;
	}
}
