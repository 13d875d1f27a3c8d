/*
 * Connects the German Izito host to the link manager's search-engine framework, using the same
 * query building as Izito but German-language page patterns. GetQuery and GetQueryURL build search
 * URLs from the caller's query, option map and country filter. After a page is fetched,
 * GetURLsFromPage, ExtractResultsFromPage, GetNext and IsLastPage read it. The option and country
 * metadata methods describe what GetQuery accepts. Image tables are static and rebuilt by each
 * constructor, while options and countries are cached per instance.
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

public class IzitoGermany 
	extends SearchEngine 
	implements ISearchEngine, ISearchKeyword, ISearchInLangCountry, ISearchTargets, ISearchEngineGroup
{
	/**
	 * The path contains a space; it serves as the primary icon and as the only mImagePaths value,
	 * keyed "Izito Germany".
	 */
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/izito germany.gif";
	/**
	 * Host for GetQueryURL, GetQuery and the prefix given to GetNextWithPrefix;
	 * GetSearchTargetQuery spells the same host out literally.
	 */
	private String mSEURL = "http://www.izito.de";

	private static final Pattern kRegExPattern = Pattern.compile("<div\\s+class=\"title_up\">\\s*<a\\s+href=\"(?:[^\"]*?&u=)*(.*?)\"\\s+target=\"_blank\"\\s+class=\"title\"", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * The German page labels its next link "Vorw&auml;rts"; the entity is matched literally, so a
	 * change in the page's encoding of the umlaut breaks paging.
	 */
	private static final Pattern kNextRegExPattern = Pattern.compile("<html.*href=\"(.*?)\"><u>Vorw&auml;rts", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private static ImageIcon mImage;
	private static ArrayList mSubSearchEngineList;
	/**
	 * Static but replaced in every constructor; "Izito Germany" is the key GetImage and
	 * GetImageName look up.
	 */
	private static Hashtable mImagePaths;
	private static Hashtable mImageObjects;

	private HashMap mSEParameters;
	private ArrayList mCountries;

	public IzitoGermany()
	{
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		mImagePaths.put("Izito Germany", kImagePath);
	}

	public String GetDisplayName(String language)
	{
		return "Izito Germany";
	}

	public URL GetQueryURL(String query, int page, String checkSum)
		throws MalformedURLException, UnsupportedEncodingException
	{
		String ques = URLEncoder.encode(query, "UTF-8");

		String url = mSEURL;

		// Page 0 gets a "linkdomain:" search for the encoded query; any other page value returns
		// just the host URL.
		if (page == 0)
			url += "/?q=linkdomain%3A" + ques + "&x=0&y=0&where=web_izito";

		return new URL(url);
	}

	/**
	 * Parses the German result count, "Seite N von ungef&auml;hr X Ergebnisse". A missing match
	 * yields 0, and a match that is not numeric after GetSearchResults throws.
	 */
	public int ExtractResultsFromPage(String buff, String lang)
		throws Exception
	{
		// Group 1 is the text between the second pair of b tags, e.g. "4.560" in "Seite <b>3</b>
		// von ungef&auml;hr <b>4.560</b> Ergebnisse"; case-insensitive matching lets "Ergebnisse"
		// match "ergebnisse".
		String pat1 = "Seite\\s+<b>\\d+</b>\\s+von\\s+ungef&auml;hr\\s+<b>(.*?)</b>\\s+ergebnisse";

		Pattern pat1reg = Pattern.compile(pat1, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		Matcher mat1 = pat1reg.matcher(buff);

		String strCount = new String("");
		boolean found = false;
		if (mat1.find())
		{
			found = true;
			strCount = mat1.group(1);
		}

		// Applied to the empty string too when the pattern did not match.
		strCount = GetSearchResults(strCount);

		if (found)
			return Integer.parseInt(strCount, 10);
		else
			return 0;
	}

	public ArrayList GetSubSearchEngineList()
	{
		// Filled once with the keys of mImagePaths, i.e. "Izito Germany", and never rebuilt
		// afterwards.
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration keys = mImagePaths.keys();
			while (keys.hasMoreElements())
				mSubSearchEngineList.add(keys.nextElement());
		}
		return mSubSearchEngineList;
	}

	public String GetNext(String page, String lang)
		throws Exception
	{
		// LastPage applies the German next-link pattern to the page, and GetNextWithPrefix
		// combines the result with the host.
		return GetNextWithPrefix(mSEURL, LastPage(page, kNextRegExPattern));
	}

	public void GetURLsFromPage(String buff, ArrayList outs, HashSet outset, String lang)
		throws Exception
	{
		GetURLs(outs, outset, buff, kRegExPattern, "UTF-8");
	}

	public boolean IsLastPage(int size, String page, String lang, boolean nextPageFound)
		throws Exception
	{
		// Example: size 0 with an empty page returns true without throwing, while size 0 with page
		// content throws "Empty result array.".
		boolean lp = page.length() == 0;
		if (lp == false && size == 0)
			throw new Exception("Empty result array.");
		return lp || nextPageFound == false;
	}

	//interface ISearchEngine
	public String GetName()
	{
		return "Izito Germany";
	}

	public ImageIcon GetImage(String name)
	{
		// With no name, the primary icon is loaded once into static mImage; with a name, the icon
		// is read from its mImagePaths path on first request and then served from mImageObjects.
		if (name == null)
		{
			if (mImage == null) // we have only one SE
			{
				//load primary SE
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		}
		else
		{
			String path = (String)mImagePaths.get(name);
			ImageIcon image = (ImageIcon)mImageObjects.get(name);
			if (image == null)
			{
				image = GetImageIcon(path);
				mImageObjects.put(name, image);
			}

			return image;
		}
	}

	public String GetEncoding()
	{
		return "UTF-8";
	}

	public String GetImageName(String SEName)
	{
		return (String)mImagePaths.get(SEName);
	}

	public boolean IsUpdateAvailable()
	{
		return true;
	}

	//interface ISearchKeyword
	public URL GetQueryURL(String question, int page, String checkSum, Object obj)
	{
		return null;
	}

	//interface ISearchKeyword
	public URL GetQuery(String question, String checkSum, HashMap par, int page)
		throws MalformedURLException
	{
		String url = null;

		SELangCountryParam lcpar = (SELangCountryParam)par.get(LANG_SEARCH);
		String que;

		try
		{
			que = URLEncoder.encode(question, GetEncoding());
		}
		catch(UnsupportedEncodingException ex)
		{
			// If UTF-8 is rejected, the question is sent unencoded.
			que = question;
		}

		url = mSEURL;

		// Other pages get only the host. With the country filter on and GetSearchCountry giving
		// "de", the page-0 URL ends in "&where=de", after the match-mode and domain terms.
		if (page == 0)
		{
			url += "/?refer=izito_com&pp=10&sstyle=c&ss=n&bkw=y&to=default";
			url += GetExtraQuery(que, par);
			
			if (lcpar != null && lcpar.GetSearchInCountry())
				url += "&where=" + lcpar.GetSearchCountry();
			else
				url += "&where=any";
		}

		return new URL(url);
	}


	private String GetExtraQuery(String que, HashMap par)
	{
		// A missing ZERO option means a plain "&q=" search; when it is present, ONE must be
		// present as well, because par2 is used without a check.
		SEParameter par1 = (SEParameter)par.get(ZERO);
		if (par1 == null)
			return "&q=" + que;

		StringBuffer url = new StringBuffer();
		// Indexes 0 to 3 choose q_and, q_phr, q_or or q_not; any other index leaves out the query
		// term.
		switch (par1.GetSelectedIndex())
		{
			case 0:
				// Index 1 maps to q_phr and 2 to q_or, as GetValueDescription labels 1 as exact
				// phrase and 2 as any word.
				url.append("&q_and=" + que);
				break;

			case 1:
				url.append("&q_phr=" + que);
				break;

			case 2:
				url.append("&q_or=" + que);
				break;

			case 3:
				url.append("&q_not=" + que);
				break;
		}

		SEParameter par2 = (SEParameter)par.get(ONE);
		// Index 0 appends the trimmed filter text as "&domain=", index 1 appends an empty
		// "&domain=", and any other index appends nothing.
		switch (par2.GetSelectedIndex())
		{
			case 0 :
				url.append("&domain=" + par2.GetParamText().trim());
				break;

			case 1 :
				url.append("&domain=");
				break;
		}

		return url.toString();
	}

	public HashMap GetQueryParameters(String lang)
	{
		// Created lazily once per instance; the language argument does not change the result.
		if (mSEParameters == null)
			BuildSEParameters();
		return mSEParameters;
	}

	public String GetParameterDescription(String lang, int id)
	{
		switch(id)
		{
			case 0 :
				return Message.Arg(GetResourceBundle(), "search.using");

			case 1 :
				return Message.Arg(GetResourceBundle(), "google.domain.filter");

			default :
				return null;
		}
	}

	public String GetValueDescription(String lang, int paramID, int valueID)
	{
		switch (paramID)
		{
			case 0 :
				switch (valueID)
				{
					case 0 :
						return Message.Arg(GetResourceBundle(), "all.words");

					case 1 :
						return Message.Arg(GetResourceBundle(), "exact.phrase");

					case 2 :
						return Message.Arg(GetResourceBundle(), "any.word");

					case 3: 
						return Message.Arg(GetResourceBundle(), "none.of.words");

					default:
						return null;
				}

			case 1 :
				switch (valueID)
				{
					case 0 :
						return Message.Arg(GetResourceBundle(), "only");

					case 1 :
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
		// Two parameters, ids 0 and 1, are described and built in this class.
		return 2;
	}

	public int[] GetParameterType(int id)
	{
		switch (id)
		{
			case 0 :
				return new int[] { 0, 1 };

			case 1:
				return new int[] { 1, 0, 2 };

			default:
				return null;
		}
	}

	public void BuildSEParameters()
	{
		// ZERO holds four value ids, matching the four match-mode labels; ONE holds two, matching
		// "only" and "dont".
		mSEParameters = new HashMap();

		ArrayList zero = new ArrayList();
		zero.add(ZERO);
		zero.add(ONE);
		zero.add(TWO);
		zero.add(THREE);
		mSEParameters.put(ZERO, zero);

		ArrayList one = new ArrayList();
		one.add(ZERO);
		one.add(ONE);
		mSEParameters.put(ONE, one);
	}

	public ArrayList GetCountries()
	{
		// The first call builds the list, and later calls return that same mutable object.
		if (mCountries != null)
			return mCountries;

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
		// Returns null rather than an empty list.
		return null;
	}

	public String GetDisplayCountryString(String id)
	{
		return GetDisplayCountryStringSE(id);
	}

	public String GetDisplayLanguageString(String id)
	{
		return GetDisplayLanguageStringSE(id);
	}

	public URL GetSearchTargetQuery(String address)
		throws MalformedURLException
	{
		return new URL("http://www.izito.de/?q=site%3A" + address + "&qs.x=0&qs.y=0&where=web_izito");
	}

	public int GetParentId()
	{
		// Hashes "Izito" rather than "Izito Germany", so the id equals the one Izito returns.
		return "Izito".hashCode();
	}
}
