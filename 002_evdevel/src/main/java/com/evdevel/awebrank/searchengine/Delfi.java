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
 * Search engine for Delfi. Page 0 is built from the query; later GetQueryURL calls reuse the next
 * page link from the last parsed page.
 */
public class Delfi extends SearchEngine implements ISearchEngine, ISearchEngine2,
		ISearchEnginePageN, ISearchEngineParser, ISearchEngineResults {

	private static final int kDefaultResultsPerPage = 10;

	private static final String kRegExKWEncoded = "\\S+q=(.*?)&\\S+";
	private static Pattern mRegExKWEncoded = null;
	
	private static final String kName = " Delfi";
	private static final String kSEName = "Delfi";

	//Regular expression which matches when looking for every position for every searched key word 
	private static final String kRegEx = "<div\\s+class=\"webtitle\">\\s+<a\\s+class=\"wt\"\\s+href=\"(.*?)\">";
	private static Pattern mRegEx = null;
	
	//Regular expression which matches for the next pages url 
	private static final String kNextRegEx = "<html.*href=\"(.*?)\">\\s+J.*?rgmine\\s+&raquo;";
	private static Pattern mNextRegEx = null;	
	
	//Regular expression which gives the number of matches found for the search
	private static final String kNoResultsRegEx = "<b>Www\\s+lehek.*lgi:</b>\\s*(.*?)\\s*(?:&nbsp;&nbsp;&nbsp;|</div><span\\s+class=\"web_res_title\">)";
	private static Pattern mNoResultsRegEx = null;		
	
	public Delfi() {
		super();
		AddSubSearchEngine(kSEName, "com/evdevel/awebrank/searchengine/ee.gif", "et", "ee", false, false, "gen");
	}

	public String GetDisplayName(String aSearchEngine) {
		return kSEName;
	}

	public String GetCategory(String aSearchEngine) {
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCategory();
	}

	public String[] GetLanguage(String aSearchEngine) {
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getLanguage();
	}

	public String[] GetCountry(String aSearchEngine) {
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCountry();
	}

	public boolean GetSearchInCountry(String aSearchEngine) {
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String aSearchEngine) {
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInLanguage();
	}

	public ArrayList GetSubSearchEngineList() {
		if(mSubSearchEngineList == null) {
			//the sub search engine names are cached in an ArrayList
			mSubSearchEngineList = new ArrayList();
			Enumeration en = mImagePaths.keys();
			while(en.hasMoreElements()) {
				mSubSearchEngineList.add(en.nextElement());
			}
		}
		
		return mSubSearchEngineList;
	}

	/**
	 * The offset counts from page 1: page 0 and page 1 both give "&ofs=0", page 3 gives "&ofs=20".
	 */
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
		//page 0 and page 1 are the same for this search engine
		if(aPageNumber == 0) {
			aPageNumber = 1;
		}
		// Always built with page 0, so the stored next page URL is never used here.
		URL url = GetQueryURL(aQuery, 0, aCountry);
		if(url == null) {
			//no url is found
			return null;
		}
		
		String str = url.toString();
		
		str = str + "&ofs=" + ((aPageNumber - 1) * 10);
		
		return new URL(str);
	}

	public int GetPageAproximationForPosition(int aPosition) {
		//default method is called for the number of search results per page is 10
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	/**
	 * Any page number other than 0 returns mNextPageURL, which is null until ExtractURLsFromPage
	 * has run, and new URL(null) throws MalformedURLException.
	 */
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
		//query is encoded to UTF-8
		String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");

		String url = kSEURL;
		if(aPageNumber == 0) {
			// kSEURL has no trailing slash, so the path begins with '/'.
			url += "/i.php" +
					"?q=" + query +
					"&src=web";
		}
		else {
			//using the stored next page url
			url = mNextPageURL;
		}
		
		return new URL(url);
	}

	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception {
		//getting results from no results regex
		Pattern pattern = GetNoResultsRegExPattern();
		Matcher matcher = pattern.matcher(aPage);
		//in this string we'll keep the matched result
		String noResults = null;
		boolean found = false;
		if(matcher.find()) {
			noResults = matcher.group(1);
			found = true;
			//getting the number of retrieved results
			noResults = GetSearchResults(noResults);
		}

		if(found) {
			return noResults;
		}
		else {
			//no results found
			return "0";
		}
	}

	/**
	 * The last-page check is given false here, but this class's IsLastPage ignores that flag.
	 */
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult,
			String aSEName) throws Exception {
		//extracting the results
		GetURLsFromPage(aPage, aResult, aSEName);
		
		//now we will get next page url for the search 
		mNextPageURL = GetNext(aPage, aSEName);
		//checking if the search is the last page
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
	}
	
	private Pattern GetRegExPatternKWEncoded() {
		if(mRegExKWEncoded == null) {
			mRegExKWEncoded = Pattern.compile(kRegExKWEncoded, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}
		return mRegExKWEncoded;
	}
	
	/**
	 * Takes the next link from LastPage, re-encodes the q value in ISO-8859-1 when
	 * ContainsASCIICharacters reports false, and prefixes the site URL. The query itself was sent
	 * in UTF-8, so the two encodings differ.
	 */
	public String GetNext(String aPage, String aSearchEngineName)
			throws Exception {
		String next = LastPage(aPage, GetNextRegExPattern());
		//finding the search word of the next page url
		
		Matcher matcher = GetRegExPatternKWEncoded().matcher(next);
		String KWEncoded = null;
		//getting the key word
		if(matcher.find()) {
			String keyword = matcher.group(1);
			//getting if is needed to encode the key word
			if(!ContainsASCIICharacters(keyword)) {
				//keyword should be encoded
				KWEncoded = URLEncoder.encode(keyword, "ISO-8859-1");
			}
		}
		if(KWEncoded == null) {
			//the key word does not need encoding
			//the result of regular expression is returned
			next = next.replaceAll("\\s+", "%20");
			return GetNextWithPrefix(kSEURL, next);
		}
		//it's a special format for this variable q
		next = next.replaceAll("q=(.*?)&", "q=" + KWEncoded + "&");
		next = GetNextWithPrefix(kSEURL, next);
		//the result of regular expression is returned
		return next;		
	}

	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName)
			throws Exception {
		//the URL's are found using the regular expression for the search engine
		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
	}

	public boolean IsLastPage(int aResultSize, String aNextPageURL,
			String aSEName, boolean aNewResults) throws Exception {
		
		// Only the inherited result size and next-URL test decides; aNewResults and aSEName are
		// not used.
		return IsLastPage(aResultSize, aNextPageURL);
	}

	public String GetName() {
		return kName;
	}

	/**
	 * A null country uses one shared icon; each other country gets its own icon cached in
	 * mImageObjects, all loaded from the same flag image.
	 */
	public ImageIcon GetImage(String aCountry) {
		if(aCountry == null) {
			if(mImage == null) {
				mImage = GetImageIcon("com/evdevel/awebrank/searchengine/ee.gif");
			}
			return mImage;
		}
		else {
			ImageIcon image = mImageObjects.get(aCountry);
			if(image == null) {
				image = GetImageIcon("com/evdevel/awebrank/searchengine/ee.gif");
				mImageObjects.put(aCountry, image);
			}
			return image;
		}
	}

	public String GetEncoding() {
		return "UTF-8";	
	}

	public String GetImageName(String aSearchEngine) {
		return mImagePaths.get(aSearchEngine);
	}
	
	private Pattern GetRegExPattern() {
		if(mRegEx == null) {
			mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}
		return mRegEx;
	}
	
	private Pattern GetNextRegExPattern()  {
		if(mNextRegEx == null) {
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}
		return mNextRegEx;
	}
	
	private Pattern GetNoResultsRegExPattern()  {
		if(mNoResultsRegEx == null) {
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}
		return mNoResultsRegEx;
	}
	
	private static final String kSEURL = "http://otsing.delfi.ee";

}
