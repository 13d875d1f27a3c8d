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

public class Ya extends SearchEngine implements ISearchEngine, ISearchEngine2,
		ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser,
		ISearchEngine4, ISearchEngineTitleDescription
{
	private final static int kDefaultResultsPerPage = 10;
	private final static String kName = "Ya Engines";
	private final static String kImagePath = "com/evdevel/awebrank/searchengine/ya.gif";

	/** mRegEx: Expresia regulata pentru extragerea datelor. */
	private static Pattern mRegEx = null;

	/**
	 * The pattern needs whitespace between the picture div, the link and the img tag. Markup that
	 * packs these tags together will not match.
	 */
	private final static String kRegExImage = 
		  "<div\\s+class=\"picture\"[^>]*?>\\s+"
		+ "<a\\s+class=\"standard\"\\s+href=\"(.*?)\"\\s+target=\"_new\">\\s+"
		+ "<img";

	private static Pattern mRegExImage = null;
	private static Pattern mNoResultsRegEx = null;
	private final static String kNoResultsRegExImage = "<span\\s+class=\"gris2\"><strong>(.*?)im";
	private static Pattern mNoResultsRegExImage = null;

	/** Numele motorului de cautare */
	private final static String kSEName = "Ya";

	/** Numele motorului de cautare pentru imagini */
	private final static String kSENameImage = kSEName + ".image";

	/**
	 * Constructor
	 */
	public Ya()
	{
		// The web and image sub-engines share one icon. The image type name is kSEName + ".image",
		// which the URL building and parsing methods compare against.
		AddSubSearchEngine(kSEName, "com/evdevel/awebrank/searchengine/ya.gif", "es", "es", true, true, "gen");
		AddSubSearchEngine(kSENameImage, "com/evdevel/awebrank/searchengine/ya.gif", "es", "es", false, false, "image");
	}

	/**
	 * Init: Metoda de initializare a tipurilor de motoare de cautare Trebuie
	 * apelat dupa setarea proprietatilor, a listei, a motorului de baza, si a
	 * datelor despre engine-ul curent Nu foloseste nici un parametru
	 */
	public void Init()
	{
		InitCountryLanguage(mProperties);
	}

	/**
	 * GetQueryURL1: Metoda care intoarce URL-ul de cautare
	 * 
	 * @param query
	 *            Query-ul dupa care se cauta
	 * @param page
	 *            Numarul paginii pentru care se cere URL-ul Aceasta nu reprezinta
	 *            o cerere esentiala pentru construirea URL-ului
	 * @param seType
	 *            Tipul motorului de cautare
	 * @return URL-ul de cautare
	 */
	public URL GetQueryURL1(Query query, int page, String seType)
			throws MalformedURLException, UnsupportedEncodingException
	{
		// An seType with no name/option mapping is used as the name itself, with option 0, which
		// gives rbpref=all.
		SENameOption sneo = GetSearchEngineNameAndSearchOption(seType);
		String name = sneo == null ? seType : sneo.mSEName;
		int option = sneo == null ? 0 : sneo.mOption;
		return GetQueryURL(query, page, name, option);
	}

	/**
	 * GetQueryURLForPageN1: Metoda care intoarce URL-ul de cautare pentru pagina n
	 * 
	 * @param query
	 *            Query-ul dupa care se cauta
	 * @param n
	 *            Numarul paginii pentru care se cere URL-ul
	 * @param seType
	 *            Tipul motorului de cautare
	 * @return URL-ul de cautare
	 */
	public URL GetQueryURLForPageN1(Query query, int n, String seType)
			throws MalformedURLException, UnsupportedEncodingException
	{
		// This uses the same fallback as GetQueryURL1: with no mapping, the raw seType is used
		// with option 0.
		SENameOption sneo = GetSearchEngineNameAndSearchOption(seType);
		String name = sneo == null ? seType : sneo.mSEName;
		int option = sneo == null ? 0 : sneo.mOption;
		return GetQueryURLForPageN(query, n, name, option);
	}

	public String GetNext1(String response, String seType) throws Exception
	{
		return GetNext(response, GetSearchEngineName(seType));
	}

	public String ExtractResultsFromPage1(String response, String seType) throws Exception
	{
		return ExtractResultsFromPage(response, GetSearchEngineName(seType));
	}

	public void GetURLsFromPage1(String response, ArrayList vUrl, String seType) throws Exception
	{
		GetURLsFromPage(response, vUrl, GetSearchEngineName(seType));
	}

	/**
	 * getDisplayName: Metoda care intoarce numele cu care sa apara engine-ul
	 * 
	 * @return numele
	 */
	public String GetDisplayName(String seType)
	{
		// Only the first language and country entries are used, so the properties for seType need
		// non-empty arrays for both.
		String sDslayName = GetDisplayName1(seType);
		sDslayName = AddLanguageCountryToDisplayName(sDslayName, seType, 
				GetLanguage(seType)[0], GetCountry(seType)[0]);
		return sDslayName;
	}

	/**
	 * getDisplayName: Metoda care intoarce numele cu care sa apara engine-ul
	 * 
	 * @return numele
	 */
	public String GetDisplayName1(String seType)
	{
		String name = null;
		// kName has no leading space, so this takes the text before the first space: "Ya Engines"
		// yields "Ya". kName must contain a space, or substring(0, -1) throws
		// StringIndexOutOfBoundsException.
		if(kName.startsWith(" "))
			name = kName.substring(1);
		else
			name = kName.substring(0, kName.indexOf(" "));

		// This is a substring test, unlike the exact kSENameImage comparisons elsewhere.
		// "Ya.image" becomes "Ya Image".
		if(seType.indexOf(".image") != -1)
			name += " Image";
		return name;
	}

	public String GetCategory(String seType)
	{
		// seType must be a key in mProperties, otherwise the cast result is null and getCategory
		// throws NullPointerException.
		return mProperties.get(seType).getCategory();
	}

	public String[] GetLanguage(String seType)
	{
		return mProperties.get(seType).getLanguage();
	}

	public String[] GetCountry(String seType)
	{
		return mProperties.get(seType).getCountry();
	}

	public boolean GetSearchInCountry(String seType)
	{
		return mProperties.get(seType).isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String seType)
	{
		return mProperties.get(seType).isSearchInLanguage();
	}

	public ArrayList GetSubSearchEngineList()
	{
		// The list is built once from the property keys on first call. Sub-engines added after
		// that are not included.
		if(mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration keys = mProperties.keys();
			while(keys.hasMoreElements())
			{
				mSubSearchEngineList.add(keys.nextElement());
			}
		}
		return mSubSearchEngineList;
	}

	/**
	 * getQueryURLForPageN: Metoda care intoarce URL-ul de cautare pentru pagina n
	 * 
	 * @param query
	 *            Query-ul dupa care se cauta
	 * @param n
	 *            Numarul paginii pentru care se cere URL-ul
	 * @param seType
	 *            Tipul motorului de cautare
	 * @return URL-ul de cautare
	 */
	public URL GetQueryURLForPageN(Query query, int n, String seType)
			throws MalformedURLException, UnsupportedEncodingException
	{
		int option = SearchEngine.GetSECountryLanguageOption(this, seType);
		return GetQueryURLForPageN(query, n, seType, option);
	}

	public URL GetQueryURLForPageN(Query query, int n, String seType, int option)
			throws MalformedURLException, UnsupportedEncodingException
	{
		// An n of 1 or less returns the page-0 URL; page n is GetQueryURL's 0-based page n - 1.
		URL url = GetQueryURL(query, 0, seType, option);
		if(url == null)
			return null;
		
		if(n <= 1)
			return url;

		// GetQueryURL carries the one start offset: n = 3 gives &start=20 (&start=24 for images).
		return GetQueryURL(query, n - 1, seType, option);
	}

	public int GetPageAproximationForPosition(int position)
	{
		return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query query, int page, String seType)
			throws MalformedURLException, UnsupportedEncodingException
	{
		int option = SearchEngine.GetSECountryLanguageOption(this, seType);
		return GetQueryURL(query, page, seType, option);
	}

	/**
	 * getQueryURL: Metoda care intoarce URL-ul pentru query
	 * 
	 * @param query
	 *            Query-ul dupa care se cauta
	 * @param page
	 *            Numarul paginii intererogate
	 * @param seType
	 *            Tipul motorului de cautare (default or... )
	 * @param option
	 *            Tipul de preferinta
	 * @return URL-ul constuit pentru interogare
	 */
	public URL GetQueryURL(Query query, int page, String seType, int option)
			throws MalformedURLException, UnsupportedEncodingException
	{
		// build URL
		String queryKeywords = URLEncoder.encode(query.GetName(), "UTF-8");
		
		StringBuffer sb = new StringBuffer();
		sb.append("http://");
		
		// Only an exact match with kSENameImage selects the image search; every other type builds
		// the web search URL.
		if (seType.equals(kSENameImage))
		{
			sb.append("busca.ya.com");
			sb.append("/search?q=");
			sb.append(queryKeywords);
			sb.append("&first=&start=");
			
			sb.append("&origen=box&image2.x=0&image2.y=0&destino=imagen");
			sb.append("&start=");
			// Image results step by 12 per page, so page 2 gives &start=24.
			sb.append(page * 12);
		}
		else
		{
			sb.append("busca.ya.com");
			sb.append("/search?q=");
			sb.append(queryKeywords);
			sb.append("&origen=box&destino=web&gl=ES");

			// optiunea de tara/limba alege parametrul rbpref
			switch(option)
			{
				case 2: {
					sb.append("&rbpref=sp");
					break;
				}

				case 1: {
					sb.append("&rbpref=pref");
					break;
				}

				default: {	// 0
					sb.append("&rbpref=all");
					break;
				}
			}

			sb.append("&start=");
			// Web results are offset by page * kDefaultResultsPerPage, so page 2 gives &start=20.
			sb.append(page * kDefaultResultsPerPage);
		}

		// return
		return new URL(sb.toString());
	}

	public String ExtractResultsFromPage(String response, String seType) throws Exception
	{
		// The count stays "0" when the page has no count text or the pattern does not match.
		String results = "0";		

		Pattern pResults = null;
		if (seType.equals(kSENameImage))
			pResults = GetNoResultsRegExImagePattern();
		else
			pResults = GetNoResultsRegExPattern();

		if (pResults != null)
		{
			Matcher mResults = pResults.matcher(response);
			if (mResults.find())
			{
				// Group 1 is the raw count text before "sitios", or before "im" for images.
				// GetSearchResults turns it into the returned string.
				String noResults = mResults.group(1);

				results = GetSearchResults(noResults);
			}
		}

		return results;
	}

	/**
	 * ExtracturlsFromPage: Metoda care parseaza urls-urile din pagina primita
	 * si returneaza un vector de url-uri
	 * 
	 * @param response
	 *            Pagina din care se parseaza
	 * @param vurls
	 *            Vectorul de url-uri parsat
	 * @return rezultatul IsLastPage pentru pagina parsata
	 */
	public boolean ExtractURLsFromPage(String response, ArrayList vURLs, String seType) throws Exception
	{
		GetURLsFromPage(response, vURLs, seType);
		mNextPageURL = GetNext(response, seType);
		// The result depends only on the all flag passed here, so with false this page is always
		// reported as the last one.
		return IsLastPage(vURLs.size(), mNextPageURL, seType, false);
	}

	/**
	 * getNext: Metoda care parseaza url-ul catre pagina urmatoare din cadrul
	 * motorului de cautare
	 * 
	 * @param response
	 *            Pagina din care se parseaza
	 * @return url-ul catre pagina urmatoare
	 */
	public String GetNext(String response, String seType) throws Exception
	{
		return null;
	}

	/**
	 * getURLsFromPage: Metoda care adauga in vector url-urile parsate
	 * 
	 * @param response
	 *            Pagina din care se face parsarea
	 */
	public void GetURLsTitleDescriptionFromPage(String response, ArrayList vURLs,
			String seType, boolean title) throws Exception
	{
		GetURLsFromPage(response, vURLs, GetSearchEngineName(seType), title);
	}

	public void GetURLsFromPage(String response, ArrayList vURLs,
			String seName) throws Exception
	{
		GetURLsFromPage(response, vURLs, seName, false);
	}

	public void GetURLsFromPage(String response, ArrayList vURLs,
			String seName, boolean title) throws Exception
	{
		if(seName.equals(kSENameImage))
		{
			// The image pattern has a single group, the href of the picture link. There is no
			// title or description to extract.
			GetURLs(vURLs, response, GetRegExImagePattern(), "UTF-8");
		}
		else
		{
			// The title flag is passed through to GetURLs, and groups 2 and 3 of the web pattern
			// hold the title and optional description.
			GetURLs(vURLs, response, GetRegExPattern(), "UTF-8", title);
		}
	}

	public boolean IsLastPage(int resultsNr, String nextURL, String seName,
			boolean all) throws Exception
	{
		return !all;
	}

	/**
	 * getName: Metoda care intoarce numele cu care sa apara engine-ul
	 * 
	 * @return numele
	 */
	public String GetName()
	{
		return kName;
	}

	/**
	 * getImage: Metoda care intoarce imaginea (icon-ul) asociata cu engine-ul
	 * (pentru afisari)
	 * 
	 * @return imaginea
	 */
	public ImageIcon GetImage(String seType)
	{
		// A null seType shares the single mImage icon. Each non-null type gets its own cached
		// icon, though every icon is loaded from kImagePath.
		if (seType == null)
		{
			if(mImage == null)
				mImage = GetImageIcon(kImagePath);

			return mImage;
		}

		ImageIcon image = mImageObjects.get(seType);
		if(image == null)
		{
			image = GetImageIcon(kImagePath);
			mImageObjects.put(seType, image);
		}
		return image;
	}

	/**
	 * getEncoding: Metoda care intoarce formatul paginii
	 * 
	 * @return encodingul
	 */
	public String GetEncoding()
	{
		return "UTF-8";
	}

	/**
	 * GetImageName: Metoda care intoarce calea catre imaginea (icon-ul)
	 * asociata cu engine-ul (pentru afisari)
	 * 
	 * @return calea catre imagine
	 */
	public String GetImageName(String seType)
	{
		return mProperties.get(seType).getImagePath();
	}

	/**
	 * GetRegExPattern: Metoda care returneaza expresia regulata precompilata
	 * (cu anumite optiuni) cu care se face parsarea URL-urilor din pagina
	 * primita
	 * 
	 * @return Un obiect Pattern ce contine expresia compilata
	 */
	private Pattern GetRegExPattern()
	{
		// Each pattern is compiled on first use and held in a static field, so every instance
		// shares it.
		if(mRegEx == null)
		{
			// DOTALL lets .*? cross line breaks inside a result block. Non-greedy matching keeps
			// each match within one result, ending at its first </p>.
			mRegEx = Pattern.compile(
				  "<!\\-\\-\\s+LatinVar\\:(?:result|promo)\\:Start\\s+\\-\\->.*?"
				+ "<a\\s+class=[^\"]*?\"lgros[^\"]*?\"\\s+"
				+ "href=[^\"]*?\"(.*?)\"\\s+target=[^\"]*?\"_blank[^\"]*?\">"
				+ "(.*?)</a>" // title
				+ ".*?(?:<br\\s+/>\\s*<a[^>]*?class=[^\"]*?\"desc[^\"]*?\"[^>]*?>(.*?)</a><br\\s+/>.*?)?"  // description
				+ "</p>"
				, Pattern.DOTALL | Pattern.CASE_INSENSITIVE
				// 0, 1 = url, 2 = title, 3 = description (optional)
			);
		}
		return mRegEx;
	}

	private Pattern GetRegExImagePattern()
	{
		if(mRegExImage == null)
		{
			mRegExImage = Pattern.compile(
				kRegExImage, 
				Pattern.DOTALL | Pattern.CASE_INSENSITIVE
			);
		}
		return mRegExImage;
	}

	private Pattern GetNoResultsRegExPattern()
	{
		if(mNoResultsRegEx == null)
		{
			mNoResultsRegEx = Pattern.compile(
				"Sitios\\s+Web\\s+Encontrados\\:</strong>\\s+"
					+ "<span\\s+class=\"gris2\"><strong>(.*?)\\s+sitios",
				Pattern.DOTALL | Pattern.CASE_INSENSITIVE
			);
		}
		return mNoResultsRegEx;
	}

	private Pattern GetNoResultsRegExImagePattern()
	{
		if(mNoResultsRegExImage == null)
		{
			mNoResultsRegExImage = Pattern.compile(
				kNoResultsRegExImage, 
				Pattern.DOTALL | Pattern.CASE_INSENSITIVE
			);
		}
		return mNoResultsRegExImage;
	}
}
