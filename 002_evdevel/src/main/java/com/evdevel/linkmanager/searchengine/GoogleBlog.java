/*
 * Builds Google blog-search request URLs, parses the returned result pages, and supplies the
 * option lists, icons and country and language codes that a search front end shows for this
 * engine. GetQuery is the main path. It reads the language or country choice, date range, match
 * mode, text location and site filter from a parameter map keyed by ZERO to FOUR, and turns them
 * into query-string fields. BuildSEParameters, GetParameterDescription and GetValueDescription
 * describe those same five parameters. GetQuery also sets mLang, which GetEncoding reads
 * afterwards, so the encoding follows the most recent query. Result pages go through
 * ExtractResultsFromPage, GetURLsFromPage, GetNext and IsLastPage, while icons and lookup lists
 * are built lazily and cached, several in static fields shared by all instances.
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

public class GoogleBlog extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchInLangCountry, ISearchEngineGroup
{
	/**
	 * Default encoding: GetEncoding falls back to it whenever mLang is not "jp", and the link
	 * query and the URL extraction always use it.
	 */
	private static final String kEncoding = "utf-8";
	private static final String kEncodingJP = "Shift-JIS";
	
	/**
	 * Assigns fresh tables to the static fields, so each new instance drops icons cached by
	 * earlier ones. The only image key added is "Google Blog", which GetSubSearchEngineList and
	 * GetImageName read.
	 */
	public GoogleBlog ()
	{
		mImagePaths = new Hashtable ();
		mImageObjects = new Hashtable ();
		mImagePaths.put ("Google Blog", "com/evdevel/linkmanager/searchengine/google.gif");
	}
	
	/**
	 * Icon for the engine as a whole, loaded by GetImage when the country is null; per-key icons
	 * come from mImagePaths instead.
	 */
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/google blog.gif";
	public String GetDisplayName (String aSearchEngine)
	{
		return "Google Blog";
	}
	/**
	 * Builds a link: query with a fixed UTF-8, English parameter set, and aCountry is ignored.
	 * Only page 0 gets the search path; any other page number yields the bare base URL. For
	 * example aQuery "a b" is encoded to "a+b" and sent as q=link:a+b.
	 */
	public URL GetQueryURL (String aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException
	{
		String query = URLEncoder.encode (aQuery, kEncoding);
		String domain = GetDomain (query, true);
		domain = URLEncoder.encode (domain, kEncoding);
		String url = mSEURL;
		if (aPageNumber == 0)
		{
			url += "/blogsearch?hl=en&ie=utf-8&oe=utf-8&rls=org.mozilla%3Aen-US%3Aofficial&client=firefox-a&um=1&tab=wb&q=link:" + query + "&btnG=Search+Blogs";
		}
		return new URL (url);
	}
	
	public int ExtractResultsFromPage (String aPage, String aSEName) throws Exception
	{
		// Captures the total from text like "Results <b>1</b> - <b>10</b> of <b>1,234</b>". The
		// lazy group stops at the first closing </b>, and DOTALL lets it cross line breaks.
		Pattern pattern = Pattern.compile  ("Results\\s+<b>\\d+</b>\\s+\\-\\s+<b>\\d+</b>\\s+of\\s+<b>(.*?)</b>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		Matcher matcher = pattern.matcher (aPage);
		String noResults = new String ("");
		boolean found = false;
		if (matcher.find ()) 
		{
			noResults = matcher.group (1);
			found = true;
		}
		// The captured text goes through the inherited GetSearchResults before parsing. When
		// nothing matched, that result is discarded and 0 is returned. Text that is still not a
		// plain decimal number makes parseInt throw NumberFormatException to the caller.
		noResults = GetSearchResults (noResults);
		if (found)
			return Integer.parseInt (noResults, 10);
		return 0;
	}
	
	/**
	 * Built on first call from the keys of the shared image table and kept in a static field, so
	 * later table changes are not reflected. With the constructor's table it holds the single
	 * entry "Google Blog".
	 */
	public ArrayList GetSubSearchEngineList ()
	{
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList ();
			Enumeration en = mImagePaths.keys ();
			while (en.hasMoreElements ())
				mSubSearchEngineList.add (en.nextElement ());
		}
		return mSubSearchEngineList;
	}
	
	public String GetNext (String aPage, String aSearchEngineName) throws Exception
	{
		return LastPage (aPage, kNextRegExPattern);
	}
	
	/**
	 * Group 1 is the href of each anchor whose id is "p-" followed by digits; the lazy [^<]*?
	 * stops at the first closing quote.
	 */
	private static final Pattern kRegExPattern = Pattern.compile  ("<a\\s+href=\"([^<]*?)\"\\s+id=\"p\\-\\d+\"", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * The greedy .* after the first "class=n" backtracks, so the match is the last anchor that
	 * still has a nav_next.gif or <div id=nn> somewhere after it. Quotes around the href are
	 * optional, so group 1 holds quoted and unquoted values without their quotes.
	 */
	private static final Pattern kNextRegExPattern = Pattern.compile  ("class=n.*<a\\s+(?:[^>]*?)href=\"*([^>]*?)\"*(?:\\s+[^>]*?)*>(?:.*?nav_next.gif|<div\\s+id=nn>)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
	public void GetURLsFromPage (String aPage, ArrayList aResult, HashSet aResultSet, String aSEName) throws Exception
	{
		// Collects group 1 of kRegExPattern through the inherited GetURLs, passing aResultSet
		// along with aResult; aSEName plays no part.
		GetURLs (aResult, aResultSet, aPage, kRegExPattern, kEncoding);
	}
	
	public boolean IsLastPage (int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
	{
		// An empty next-page URL marks the last page, and aNextPageURL must not be null. A
		// non-empty next URL on a page that produced zero results is treated as an error rather
		// than followed.
		boolean lastPage = (aNextPageURL.length () == 0);
		if (!lastPage && aResultSize == 0)
			throw new Exception ("Empty result array.");
		return lastPage;
	}
	
	public String GetName ()
	{
		return "Google Blog";
	}
	
	public ImageIcon GetImage (String aCountry)
	{
		// A null country returns the engine icon, loaded once into a static field. Otherwise
		// aCountry is a key into mImagePaths, and the loaded icon is cached per key in
		// mImageObjects.
		if (aCountry == null)
		{
			if (mImage == null)
				mImage = GetImageIcon (kImagePath);
			return mImage;
		}
		String path = (String)mImagePaths.get (aCountry);
		ImageIcon image = (ImageIcon)mImageObjects.get (aCountry);
		if (image == null)
		{
			image = GetImageIcon (path);
			mImageObjects.put (aCountry, image);
		}
		return image;
	}
	
	public String GetEncoding ()
	{
		// mLang is written only by GetQuery, so before the first query this returns UTF-8.
		if (mLang == null)
			return kEncoding;
		if (mLang.equals ("jp"))
			return kEncodingJP;
		return kEncoding;
	}
	
	public String GetImageName (String aSearchEngine)
	{
		return (String)mImagePaths.get (aSearchEngine);
	}
	
	/**
	 * Base address; in both query builders only page 0 requests get a path and query appended.
	 */
	private String mSEURL = "http://blogsearch.google.com";
	private static ImageIcon mImage;
	private static ArrayList mSubSearchEngineList;
	private static Hashtable mImagePaths;
	private static Hashtable mImageObjects;
	/**
	 * Maps each parameter key to its list of selectable values, filled by BuildSEParameters.
	 */
	private HashMap mSEParameters;
	private String mLang;
	private ArrayList mCountries; 
	private ArrayList mLanguages;


	/* 
	*  ISearchKeyword Methods 
	*/
	private static final String kGoogleBlog  = "Google Blog";	
	
	/**
	 * This overload builds nothing and returns null for any input.
	 */
	public URL GetQueryURL (String aQuery, int aPageNumber, String aCountry, Object aParameters) {
		return null;
	}
	
	public URL GetQuery(String aQuery, String aSE, HashMap aParameters, int aPage) throws MalformedURLException  
	{
		String query = null;
		// When LANG_SEARCH is absent, mLang is cleared, UTF-8 is used, and neither an hl nor a
		// country field is added.
		SELangCountryParam param = (SELangCountryParam) aParameters.get(LANG_SEARCH);
		// mLang is "jp" only while the current request asks for country "jp" or language "ja",
		// so GetEncoding returns Shift-JIS only for such requests.
		if (param != null && ((param.GetSearchInCountry () && param.GetSearchCountry ().equals ("jp")) || (param.GetSearchInLanguage () && param.GetSearchLanguage ().equals ("ja"))))
			mLang = "jp";
		else
			mLang = null;
		try
		{			
			SEParameter startDateMonth = (SEParameter)aParameters.get (TWO);
			SEParameter endDateMonth = (SEParameter)aParameters.get (THREE);
			
			// Both date fields must be non-blank, otherwise a single date is ignored. For example
			// start "x" and end "y" append " daterange:x-y" to the query before encoding.
			if (startDateMonth != null && endDateMonth != null && startDateMonth.GetParamText().trim().length() != 0 && endDateMonth.GetParamText().trim().length() != 0)			
			{
				aQuery += " daterange:" + startDateMonth.GetParamText ().trim () + "-" + endDateMonth.GetParamText ().trim ();
				query = URLEncoder.encode (aQuery, GetEncoding ());			
			}
			else			
				query = URLEncoder.encode (aQuery, GetEncoding ());
		}
		catch (java.io.UnsupportedEncodingException ex)
		{
			// If the encoding name is rejected, the query, including any daterange suffix, is sent
			// unencoded.
			query = aQuery;
		}
		
		String url = mSEURL;
		// Pages other than 0 get only the base URL, without query or parameters.
		if (aPage == 0)
		{
			url += "/blogsearch?ie=" +  GetEncoding () +
				"&oe=" +  GetEncoding () + GetExtraQuery (query, aParameters);
			if (param != null)
			{
				// Language wins over country when both are set. A country code is uppercased into
				// meta=cr%3Dcountry, where %3D is an encoded '='; for example "de" gives
				// "&meta=cr%3DcountryDE".
				if (param.GetSearchInLanguage ())
					url += "&hl=" + param.GetSearchLanguage ();
				else if (param.GetSearchInCountry ())
					url += "&meta=cr%3Dcountry" + param.GetSearchCountry ().toUpperCase ();
			}
		}
    return new URL(url);
	
	}
	
	/**
	 * The map must hold SEParameter entries under ZERO, ONE and FOUR, or the dereference throws
	 * NullPointerException. An index outside a switch's cases appends nothing for that group.
	 */
	private String GetExtraQuery (String aQuery, HashMap aSEParams) {
		/* Method for getting the parameters to be added to the query */
		StringBuffer buf = new StringBuffer ();
        
        SEParameter matchParam = (SEParameter)aSEParams.get(ZERO);
        // The match mode picks which of as_q, as_epq, as_oq and as_eq carries the query, and the
        // other three are sent empty. For example index 1 with "a+b" gives
        // "&as_eq=&as_q=&as_oq=&as_epq=a+b".
        switch (matchParam.GetSelectedIndex ()) {
        case 0: // "all of the words"				
            buf.append ("&as_eq=&as_oq=&as_epq=&as_q=" + aQuery);
            break;
        case 1: // "the exact phrase"
			buf.append ("&as_eq=&as_q=&as_oq=&as_epq=" + aQuery);
            break;
        case 2: // "at least one of the words"
            buf.append ("&as_eq=&as_q=&as_epq=&as_oq=" + aQuery);
            break;
        case 3: // "none of the words"
            buf.append ("&as_q=&as_oq=&as_epq=&as_eq=" + aQuery);
        }
        
        SEParameter locationParam = (SEParameter)aSEParams.get(ONE);
        switch (locationParam.GetSelectedIndex ()) {
        case 0: //anywhere
            buf.append ("&as_occt=any");
            break;
        case 1: //title
            buf.append ("&as_occt=title");
            break;
        case 2: //body
            buf.append ("&as_occt=body");
            break;
        case 3: //url
            buf.append ("&as_occt=url");
            break;
        case 4: // "links"
            buf.append ("&as_occt=links");    
        }
        
        SEParameter siteParam = (SEParameter)aSEParams.get(FOUR);
        // Index 0 restricts results to the trimmed site text with as_dt=i, and index 1 excludes it
        // with as_dt=e. The site text is appended without URL encoding.
        switch (siteParam.GetSelectedIndex ()) {
        case 0: // included
            buf.append ("&as_dt=i&as_sitesearch=" + siteParam.GetParamText ().trim ());
            break;
        case 1: // excluded
            buf.append ("&as_dt=e&as_sitesearch=" + siteParam.GetParamText ().trim ());
        }
		
		return buf.toString ();
	}
	
	
	/**
	 * Built on first request and reused; the engine name argument plays no part.
	 */
	public HashMap GetQueryParameters (String aSearchEngineName) {
		if (mSEParameters == null)
			BuildSEParameters ();
        return mSEParameters;
    }
    
    /**
     * Resource keys for parameters 0 to 4, resolved through the inherited bundle; any other index
     * gives null.
     */
    public String GetParameterDescription (String aSearchEngineName, int aParameterIndex) {
        switch (aParameterIndex) {
			case 0: return Message.Arg (GetResourceBundle(), "search.using");
			case 1: return Message.Arg (GetResourceBundle(), "search.text.in");
			case 2: return Message.Arg (GetResourceBundle(), "dr.start");				
			case 3: return Message.Arg (GetResourceBundle(), "dr.stop");
			case 4: return Message.Arg (GetResourceBundle(), "google.domain.filter");
		default:  return null;
        }
    }
    
    /**
     * Parameters 2 and 3, the date pair GetQuery reads, have no value list and return null.
     * Because of the fall-through, (0, 4) reaches the second group and returns the text.in.link
     * description. (1, 5) passes through group 4 without a match and returns null.
     */
    public String GetValueDescription (String aSearchEngineName, int aParameterIndex, int aValueIndex) {
        // unmatched values fall through to the next group
        switch (aParameterIndex) {
            case 0:
                switch (aValueIndex) {
                case 0: return Message.Arg (GetResourceBundle(), "all.words");
                case 1: return Message.Arg (GetResourceBundle(), "exact.phrase");
                case 2: return Message.Arg (GetResourceBundle(), "any.word");
                case 3: return Message.Arg (GetResourceBundle(), "none.of.words");										
                }
            case 1:
                switch (aValueIndex) {
                case 0: return Message.Arg (GetResourceBundle(), "text.anywhere");
                case 1: return Message.Arg (GetResourceBundle(), "text.in.title");
                case 2: return Message.Arg (GetResourceBundle(), "text.in.body");
				case 3: return Message.Arg (GetResourceBundle(), "text.in.url");
				case 4: return Message.Arg (GetResourceBundle(), "text.in.link");
				}
			case 4:
                switch (aValueIndex) {
                	case 0: return Message.Arg (GetResourceBundle(), "only");
					case 1: return Message.Arg (GetResourceBundle(), "dont");
								
                }
        }
        return null;
    }
    
    /**
     * One past the last parameter index, matching the indices 0 to 4 that the description methods
     * handle.
     */
    public int GetMaxParameterIndex () {
        return 5;  
    }
    
    /**
     * Parameters 0 and 1, the two selectable lists, share one descriptor, and the date pair 2 and
     * 3 shares another. The site filter 4 has its own, and other indices give null.
     */
    public int [] GetParameterType (int aParameterIndex) {
        switch (aParameterIndex) {
            case 0: return new int [] {0, 1};
			case 1: return new int [] {0, 1};
			case 2: return new int [] {0, 2, 3};
			case 3: return new int [] {0, 2, 3};					
			case 4: return new int [] {1, 0, 2};
        }
        return null;
    }
    
    /**
     * Each list holds one entry per selectable value: four match modes, five text locations, none
     * for either date field and two site-filter modes. These lengths must stay in step with the
     * switch cases in GetExtraQuery and GetValueDescription.
     */
    public void BuildSEParameters () {
		mSEParameters = new HashMap ();
		ArrayList values = new ArrayList ();
		values.add (ZERO);
		values.add (ONE);
		values.add (TWO);
		values.add (THREE);
		mSEParameters.put(ZERO, values);
		
		values = new ArrayList ();
		values.add (ZERO);
		values.add (ONE);
		values.add (TWO);
		values.add (THREE);		
		values.add (FOUR);
		mSEParameters.put(ONE, values);
		
		values = new ArrayList ();
		mSEParameters.put (TWO, values);
		
		values = new ArrayList ();		
		mSEParameters.put (THREE, values);
		
		values = new ArrayList ();
		values.add (ZERO);
		values.add (ONE);
		mSEParameters.put(FOUR, values);
		
    }
	
	
	/*
	*  ISearchInLangCountry Methods 
	*/
	
	public ArrayList GetCountries ()
	{
		// Built once and cached; "jp" here is the code GetQuery checks to switch to Shift-JIS.
		if (mCountries != null)
			return mCountries;
		
		mCountries = new ArrayList ();		
		mCountries.add("ae");
		mCountries.add("at");
		mCountries.add("be");
		mCountries.add("ca");
		mCountries.add("ch");
		mCountries.add("cl");
		mCountries.add("es");
		mCountries.add("hu");
		mCountries.add("il");
		mCountries.add("in");
		mCountries.add("je");
		mCountries.add("jp");
		mCountries.add("kr");
		mCountries.add("ls");
		mCountries.add("nz");
		mCountries.add("uk");
		mCountries.add("th");
		mCountries.add("ar");
		mCountries.add("au");
		mCountries.add("br");
		mCountries.add("co");
		mCountries.add("do");
		mCountries.add("fj");
		mCountries.add("gr");
		mCountries.add("hk");
		mCountries.add("mx");
		mCountries.add("mt");
		mCountries.add("nf");
		mCountries.add("ni");
		mCountries.add("np");
		mCountries.add("pa");
		mCountries.add("pe");
		mCountries.add("pk");
		mCountries.add("pr");
		mCountries.add("py");
		mCountries.add("sg");
		mCountries.add("uy");
		mCountries.add("tr");
		mCountries.add("tw");
		mCountries.add("ve");
		mCountries.add("vn");
		mCountries.add("as");
		mCountries.add("bi");
		mCountries.add("cd");
		mCountries.add("de");
		mCountries.add("dj");
		mCountries.add("dk");
		mCountries.add("fi");
		mCountries.add("fm");
		mCountries.add("fr");
		mCountries.add("gg");
		mCountries.add("gl");
		mCountries.add("gm");
		mCountries.add("hn");
		mCountries.add("ie");
		mCountries.add("it");
		mCountries.add("li");
		mCountries.add("lu");
		mCountries.add("lt");
		mCountries.add("lv");
		mCountries.add("ms");
		mCountries.add("mu");
		mCountries.add("mw");
		mCountries.add("nl");
		mCountries.add("pl");
		mCountries.add("pn");
		mCountries.add("pt");
		mCountries.add("rw");
		mCountries.add("sh");
		mCountries.add("sm");
		mCountries.add("td");
		mCountries.add("vg");
		mCountries.add("ro");
		mCountries.add("ph");
		mCountries.add("ec");
		mCountries.add("cn");
		mCountries.add("no");
		mCountries.add("za");
		mCountries.add("bo");
		
		return mCountries;
	}
	
	public ArrayList GetLanguages ()
	{
		// Built once and cached; "ja" makes GetQuery select Shift-JIS, and codes are sent
		// unchanged as hl.
		if (mLanguages != null)
			return mLanguages;
		
		mLanguages = new ArrayList ();
		
		mLanguages.add ("fr");
		mLanguages.add ("nl");
		mLanguages.add ("es");
		mLanguages.add ("de");
		mLanguages.add ("hu");
		mLanguages.add ("iw");
		mLanguages.add ("pt");
		mLanguages.add ("el");
		mLanguages.add ("ko");
		mLanguages.add ("ja");
		mLanguages.add ("sv");
		mLanguages.add ("it");
		mLanguages.add ("ru");
		mLanguages.add ("pl");
		mLanguages.add ("lv");
		mLanguages.add ("lt");
		mLanguages.add ("da");
		mLanguages.add ("zh-TW");
		mLanguages.add ("zh");
		mLanguages.add ("tr");
		mLanguages.add ("no");
		mLanguages.add ("vn");
		mLanguages.add ("ro");
		
		return mLanguages;
	}
	
	public String GetDisplayCountryString (String aCountry)
	{
		return GetDisplayCountryStringSE (aCountry);
	}
	
	public String GetDisplayLanguageString (String aLanguage)
	{
		return GetDisplayLanguageStringSE (aLanguage);
	}
	
	public static String GetDomain (String aURL, boolean aConvertToLowerCase)
	{
		if (aURL == null)
			return null;
		int idx = aURL.indexOf ("://");
		if (idx != -1)
			aURL = aURL.substring (idx + 3);
		int index = aURL.indexOf ("/");
		if (index != -1)
			aURL = aURL.substring (0, index);
		if (aConvertToLowerCase)
			return aURL.toLowerCase ();
		return aURL;
	}
    
    public int GetParentId ()
	{
		// String.hashCode is fixed by the language specification, so this id is the same across
		// runs for the same "Google" text.
		return "Google".hashCode ();
	}
	
	public boolean IsUpdateAvailable ()
	{
		return true;
	}
}
