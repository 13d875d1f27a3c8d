/*
 * Queries a German-language engine with ISO-8859-1 encoded terms and parses its result pages.
 * GetURLsFromPage first cuts the page down to the section after a marker word when that word is
 * present, then collects result text with an emphasis-tag pattern and post-processes the list.
 * ExtractURLsFromPage runs that parse, stores the next-page link from GetNext in mNextPageURL, and
 * decides whether this was the last page. GetQueryURL uses mNextPageURL as the complete URL for
 * any nonzero page, so the previous page must be parsed first. The three patterns are compiled
 * lazily into static fields.
 */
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
 * @see SearchEngine
 */
public class Bellnet extends SearchEngine implements ISearchEngine, ISearchEngine2,
                                   ISearchEnginePageN, ISearchEngineParser {

    private final static int kDefaultResultsPerPage = 10;
	private final static String kName = " Bellnet";
	private final static String kImagePath = "com/evdevel/awebrank/searchengine/bellnet.gif";
	/**
	 * Captures the text between <em> and </em> when whitespace and a <p> tag follow, so results
	 * come from emphasized text rather than from href attributes.
	 */
	private final static String kRegEx = "<em>(.*?)</em>\\s+<p>";
	private static Pattern mRegEx;
	/**
	 * The greedy ".*" selects the last link on the page whose text is "Weiter&gt;&gt;".
	 */
	private final static String kNextRegEx = "<html.*href=\"(.*?)\">Weiter&gt;&gt;";
	private static Pattern mNextRegEx;
	/**
	 * The greedy prefix reaches the last "Spidersuchergebnisse" on the page; group 1 runs from
	 * there to the first "</html>" after it.
	 */
	private final static String kOmitSponsoredRegEx = "<html.*Spidersuchergebnisse(.*?)</html>";
    private static Pattern mOmitSponsoredRegEx;
	private final static String kSEURL = "http://www.suchmaschine.com";

	public Bellnet() {
		AddSubSearchEngine("Bellnet", kImagePath, "de", "de", false, false, "gen");
	}

	public String GetDisplayName(String aSearchEngine) {
		return "Bellnet";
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
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			for (Enumeration en = mImagePaths.keys(); en.hasMoreElements();) {
				mSubSearchEngineList.add(en.nextElement());
			}
		}
		return mSubSearchEngineList;
	}

	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
    	URL url = GetQueryURL(aQuery, 0, aCountry);
    	if (url == null) return null;
    	if (aPageNumber <= 1) return url;
    	String str = url.toString();
    	// "el" is the 1-based index of the page's first result: page 3 gives (3-1)*10+1 = 21. The
    	// literal 10 equals kDefaultResultsPerPage.
    	str += "&el=" + ((aPageNumber - 1) * 10 + 1);
    	return new java.net.URL(str);
	}

    public int GetPageAproximationForPosition(int aPosition) {
        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
    }

    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws MalformedURLException, UnsupportedEncodingException {
        // Encoded in ISO-8859-1, the same charset that GetEncoding reports and that the result
        // parsing uses.
        String query = URLEncoder.encode(aQuery.GetName(), "ISO-8859-1");
		String url = kSEURL;
    	if (aPageNumber == 0 ) {
            url += "/cgi-bin/bellnet.cgi?suchstr=" + query + "&suchen=suchen%21";
    	} else {
    		// The stored link replaces the whole URL, so it must already be absolute; GetNext
    		// builds it with kSEURL passed as the prefix.
    		url = mNextPageURL;
    	}
    	return new URL(url);
	}

    public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
		GetURLsFromPage(aPage, aResult, aSEName);
		mNextPageURL = GetNext(aPage, aSEName);

		// Passing true for aNewResults leaves the decision to the inherited check on result count
		// and next link.
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
    }

	public String GetNext(String aPage, String aSearchEngineName)
			throws Exception 
	{
		return GetNextWithPrefix(kSEURL, LastPage(aPage, GetNextRegExPattern()));
	}

	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
		Matcher resultMatcher;
		String text;
		
		// skip the sponsored results when the organic section is found
		resultMatcher = GetOmitSponsoredRegExPattern().matcher(aPage);
		// Without the marker the whole page is scanned, so entries before the marker are collected
		// as well.
		if (resultMatcher.find()) {
			text = resultMatcher.group(1);
            GetURLs(aResult, text, GetRegExPattern(), "ISO-8859-1");
		} else {
			GetURLs(aResult, aPage, GetRegExPattern(), "ISO-8859-1");
		}
		// Applies to the whole list, including entries that aResult held before this call.
		ReplaceBInUrls(aResult);
	}

	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception {
		// Last page when the inherited check says so or when the caller reports no new results.
		return IsLastPage(aResultSize, aNextPageURL) || !aNewResults;
	}
	
	public String GetName() {
		return kName;
	}
    
	/**
	 * A null country is cached in mImage and any other country per key in mImageObjects; both load
	 * kImagePath.
	 */
	public ImageIcon GetImage(String aCountry) {
		if (aCountry == null) {
			if (mImage == null) {
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		} else {
            ImageIcon image = mImageObjects.get(aCountry);
			if (image == null) {
				image = GetImageIcon(kImagePath);
                mImageObjects.put(aCountry,image);
			}
		    return image;
		}		
	}

	public String GetEncoding() {
		return "ISO-8859-1";
	}

	public String GetImageName(String aSearchEngine) {
		return mImagePaths.get(aSearchEngine);
	}

	public String GetSubmissionURL(String aSubSearchEngineName) {
		return "http://www.google.com/addurl/?continue=/addurl";
	}

	/**
	 * Returns null for one fixed name and "" for every other; calling equals on the argument means
	 * a null name throws.
	 */
	public String GetGroupParent(String aSubSearchEngineName) {
		if (aSubSearchEngineName.equals("Google")) {
			return null;
		}
		return "";
	}

	public String GetDescriptionURL(String aSearchEngineName) {
		return "google.html";
	}

	public String GetImageURL(String aSearchEngineName) {
		return "google.gif";
	}

	private Pattern GetRegExPattern() {
		if (mRegEx == null) {
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegEx;
	}
	
	private Pattern GetNextRegExPattern() {
		if (mNextRegEx == null) {
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNextRegEx;
	}
	
	/**
	 * Compiled on first call and shared through a static field, like the other two patterns.
	 */
	private Pattern GetOmitSponsoredRegExPattern() {
		if (mOmitSponsoredRegEx == null) {
			mOmitSponsoredRegEx = Pattern.compile(kOmitSponsoredRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mOmitSponsoredRegEx;
	}

}
