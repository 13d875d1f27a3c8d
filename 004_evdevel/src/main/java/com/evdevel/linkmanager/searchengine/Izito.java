/*
 * Connects the Izito web search site to the link manager's search-engine framework. It builds
 * query URLs and uses regular expressions to pull result links, the result count and the next-page
 * link out of the returned HTML. Keyword searches go through GetQuery, which turns the caller's
 * option map and an optional country filter into query parameters. The options it accepts are
 * listed by GetQueryParameters and labelled by GetParameterDescription and GetValueDescription.
 * Image paths and loaded icons sit in static tables shared by all instances, while the option map
 * and country list are cached per instance.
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

public class Izito
	extends SearchEngine
	implements ISearchEngine, ISearchKeyword, ISearchInLangCountry, ISearchTargets, ISearchEngineGroup
{
	/**
	 * Resource path used both for the primary icon in GetImage and as the only value in
	 * mImagePaths, under the key "Izito".
	 */
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/izito.gif";
	/**
	 * Base of the URLs built by GetQueryURL and GetQuery and the prefix handed to
	 * GetNextWithPrefix; GetSearchTargetQuery writes the host out itself.
	 */
	private String mSEURL = "http://www.izito.com";

	private static final Pattern kRegExPattern = Pattern.compile("<div\\s+class=\"title_up\">\\s*<a\\s+href=\"(?:[^\"]*?&u=)*(.*?)\"\\s+target=\"_blank\"\\s+class=\"title\"", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * The greedy ".*" after "<html" backtracks to the last "><u>Next" on the page, so group 1 is
	 * the href of that final Next link.
	 */
	private static final Pattern kNextRegExPattern = Pattern.compile("<html.*href=\"(.*?)\"><u>Next", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private static ImageIcon mImage;
	private static ArrayList mSubSearchEngineList;
	/**
	 * Static, yet replaced by every constructor call, so all instances see the tables built by the
	 * most recently created one.
	 */
	private static Hashtable mImagePaths;
	private static Hashtable mImageObjects;

	private HashMap mSEParameters;
	private ArrayList mCountries;

	public Izito()
	{
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		mImagePaths.put("Izito", kImagePath);
	}

	public String GetDisplayName(String language)
	{
		return "Izito";
	}

	public URL GetQueryURL(String query, int page, String checkSum)
		throws MalformedURLException, UnsupportedEncodingException
	{
		String ques = URLEncoder.encode(query, "UTF-8");

		String url = mSEURL;

		// Only page 0 gets a query string, a "linkdomain:" search (%3A is the encoded colon); any
		// other page value yields the bare site URL.
		if (page == 0)
			url += "/?q=linkdomain%3A" + ques + "&x=0&y=0&where=web_izito";

		return new URL(url);
	}

	public int ExtractResultsFromPage(String buff, String lang)
		throws Exception
	{
		// Group 1 is the count between the second pair of strong tags, e.g. "1,230" in "Page
		// <strong>2</strong> of about <strong>1,230</strong> results".
		String pat1 = "Page\\s+<strong>\\d+</strong>\\s+of\\s+about\\s+<strong>(.*?)</strong>\\s+results";

		Pattern pat1reg = Pattern.compile(pat1, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		Matcher mat1 = pat1reg.matcher(buff);

		String strCount = new String("");
		boolean found = false;
		if (mat1.find())
		{
			found = true;
			strCount = mat1.group(1);
		}

		// GetSearchResults runs even when nothing matched, but only a match is parsed: no match
		// gives 0, and text that is still not a plain decimal afterwards makes parseInt throw
		// NumberFormatException.
		strCount = GetSearchResults(strCount);

		if (found)
			return Integer.parseInt(strCount, 10);
		else
			return 0;
	}

	public ArrayList GetSubSearchEngineList()
	{
		// Filled once from the keys of mImagePaths, here just "Izito"; later calls return the same
		// list even after a constructor has replaced mImagePaths.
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
		// An empty page ends paging; a non-empty page that yielded no URLs throws; otherwise the
		// page is last only when no next link was found, e.g. size 10 with nextPageFound false
		// returns true.
		boolean lp = page.length() == 0;
		if (lp == false && size == 0)
			throw new Exception("Empty result array.");
		return lp || nextPageFound == false;
	}

	//interface ISearchEngine
	public String GetName()
	{
		return "Izito";
	}

	public ImageIcon GetImage(String name)
	{
		// A null name returns the primary icon, loaded once into static mImage; a named request
		// loads the icon from that name's path in mImagePaths on first use and keeps it in
		// mImageObjects.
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
			// Falls back to the raw, unencoded question instead of failing.
			que = question;
		}

		url = mSEURL;

		if (page == 0)
		{
			url += "/?refer=izito_com&pp=10&sstyle=c&ss=n&bkw=y&to=default";
			url += GetExtraQuery(que, par);
			
			// The country code is sent only when the parameter exists and country search is
			// switched on; otherwise "&where=any".
			if (lcpar != null && lcpar.GetSearchInCountry())
				url += "&where=" + lcpar.GetSearchCountry();
			else
				url += "&where=any";
		}

		return new URL(url);
	}


	private String GetExtraQuery(String que, HashMap par)
	{
		// With no ZERO option the query goes out as plain "&q="; otherwise ONE must also be in the
		// map, since par2 is dereferenced directly. Example: indexes 1 and 0 with domain text "
		// x.org " give "&q_phr=a+b&domain=x.org".
		SEParameter par1 = (SEParameter)par.get(ZERO);
		if (par1 == null)
			return "&q=" + que;

		StringBuffer url = new StringBuffer();
		// A selected index outside 0 to 3 adds no query term at all.
		switch (par1.GetSelectedIndex())
		{
			case 0:
				// The parameter order q_and, q_phr, q_or, q_not follows the description order in
				// GetValueDescription, where index 1 is exact phrase and 2 is any word.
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
		// Index 0 sends the trimmed domain text, index 1 sends "&domain=" with no value, and any
		// other index adds nothing.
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
		// Built on first call and kept for this instance, whatever language is passed.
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
		// Key ZERO lists four value ids, one per match mode handled in GetExtraQuery; key ONE
		// lists the two domain choices.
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
		// Cached per instance, so every call returns the same mutable list.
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
		return new URL("http://www.izito.com/?q=site%3A" + address + "&qs.x=0&qs.y=0&where=web_izito");
	}

	public int GetParentId()
	{
		// IzitoGermany returns this same hash of "Izito", so both engines report one parent id.
		return "Izito".hashCode();
	}
}
