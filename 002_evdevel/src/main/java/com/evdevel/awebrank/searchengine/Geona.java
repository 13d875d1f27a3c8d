/*
 * Queries a web search site encoded in ISO-8859-1 and parses its result pages with regular
 * expressions to get result URLs, the total hit count and the next-page link. GetQueryURL builds
 * the first page from the query text. For later pages it returns mNextPageURL, which
 * ExtractURLsFromPage fills by calling GetNext. GetNext rewrites the scraped link before storing
 * it: it either re-encodes a non-ASCII keyword in its q= parameter or turns whitespace into %20.
 * All patterns are compiled lazily into static fields shared across instances.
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
 * Class geona Search Engine
 */
public class Geona extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser {

	public Geona() {
        AddSubSearchEngine("Geona", kImagePath, "en", "uk", false, false, "gen");
    }

	public String GetDisplayName(String aSearchEngine) {
		return "Geona";
	}

	private static final int kDefaultResultsPerPage = 10;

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
            Enumeration en = mImagePaths.keys();
			while (en.hasMoreElements()) {
				mSubSearchEngineList.add(en.nextElement());
			}
        }
        
        return mSubSearchEngineList;
	}

	public int GetPageAproximationForPosition(int aPosition) {
        return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}

	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry)
			throws MalformedURLException, UnsupportedEncodingException {
		// The first-page URL is always built from the query text with page 0, so it does not
		// depend on mNextPageURL.
		URL url = GetQueryURL(aQuery, 0, aCountry);

		if (url == null) {
			return null;
		}
		
		// Pages of 1 or less get the bare first-page URL. Higher pages add a one-based number, so
		// page 3 adds "&page=3".
		if ( aPageNumber <= 1 ) {
			return url;
		}
		
		String str = url.toString();
		str += "&page=" + aPageNumber;
		url = new URL(str);
		return url;
	}

	private static final String kImagePath = "com/evdevel/awebrank/searchengine/geona.gif";

	private static final String kName = " Geona";

	private static final String kSEURL = "http://geona.com";

	/**
	 * Group 1 takes the total from text such as "Results 1-10 of 5,678 documents", giving "5,678".
	 * A page without this phrase reports "0".
	 */
	public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception {
        Pattern pattern = GetNoResultsRegExPattern();
        Matcher matcher = pattern.matcher(aPage);
        String noResults = null;
		if (matcher.find()) {
        	noResults = matcher.group(1);
            noResults = GetSearchResults(noResults);
            return noResults;
		}
		return "0";
	}

	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
        GetURLsFromPage(aPage, aResult, aSEName);
        // The next link stored here is what GetQueryURL returns for nonzero page numbers, so it
        // must be set before those pages are requested.
        mNextPageURL = GetNext(aPage, aSEName);
        return IsLastPage(aResult.size(), mNextPageURL, aSEName, true);
	}

	public String GetNext(String aPage, String aSearchEngineName) throws Exception {
		// The next pattern's greedy "html.*" makes this the href of the last "Next" link on the
		// page. The q= value is then taken from it up to the first "&", so a q= parameter at the
		// very end of the link is not captured.
		String next = LastPage(aPage, GetNextRegExPattern());
		Matcher matcher = GetRegExPatternKWEncoded().matcher(next);
		String KWEncoded = null;
		if (matcher.find()) {
			String keyword =  matcher.group(1);
			// Re-encode keywords with non-ASCII characters
			if(!(ContainsASCIICharacters(keyword))){
				// Only a keyword that ContainsASCIICharacters rejects is re-encoded. The other
				// links keep the keyword as it appears in the page.
				KWEncoded = URLEncoder.encode(keyword,"ISO-8859-1");	
			}			
		}
		if(KWEncoded == null){
			// Any run of whitespace becomes a single "%20", so "a  b" turns into "a%20b".
			next = next.replaceAll("\\s+", "%20");
			return GetNextWithPrefix(kSEURL, next);			
		}
		// Every "q=...&" value is replaced with the encoded keyword; the whitespace replacement
		// above does not run on this path. URLEncoder output never contains "$" or "\", so it
		// works as a literal replaceAll replacement.
		next = next.replaceAll("q=([^\"]*?)&","q=" + KWEncoded + "&");
		return GetNextWithPrefix(kSEURL, next);
	}
	
	private static final String kRegExKWEncoded = "q=(.*?)&";
	private static Pattern mRegExKWEncoded;

	private Pattern GetRegExPatternKWEncoded() {
        if (mRegExKWEncoded == null) {
	        mRegExKWEncoded = Pattern.compile(kRegExKWEncoded, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        }
        return mRegExKWEncoded;
	}

	
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName) throws Exception {
		// ISO-8859-1 matches the charset used to encode the query in GetQueryURL and the value
		// GetEncoding reports.
		GetURLs(aResult, aPage, GetRegExPattern(), "ISO-8859-1");
	}

	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception {
		// The page counts as last if the base size and next-link check says so, or if the caller
		// reports no new results.
		return (IsLastPage(aResultSize, aNextPageURL) || !aNewResults);
	}

	public String GetName() {
		return kName;
	}

	public ImageIcon GetImage(String aCountry) {
		// Without a country, one shared icon is cached in mImage. With a country, each code gets
		// its own cached entry in mImageObjects, all loaded from the same file.
		if (aCountry == null) {
			if (mImage == null) {
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		}
		
		ImageIcon image = mImageObjects.get(aCountry);
		if (image == null) {
			image = GetImageIcon(kImagePath);
			mImageObjects.put(aCountry, image);
		}
		return image;
	}

	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry)
		throws MalformedURLException, UnsupportedEncodingException {
				
		// Encoding with ISO-8859-1 turns spaces into "+" and non-ASCII letters into single-byte
		// escapes, so "é" becomes "%E9".
		String query = URLEncoder.encode(aQuery.GetName(), "ISO-8859-1");
		String url = kSEURL;
    
		if ( aPageNumber == 0 ) {
			url += "/search?b=&q=" + query;
		} else {
			// Any nonzero page number reuses the rewritten next link saved by the last
			// ExtractURLsFromPage call.
			url = mNextPageURL;              		
		}
		
		return new URL(url);
	}

	public String GetEncoding() {
		return "ISO-8859-1";
	}

	public String GetImageName(String aSearchEngine) {
		return mImagePaths.get(aSearchEngine);
	}

	/**
	 * The href is unquoted, so group 1 runs from after "HREF=" to the whitespace before
	 * "CLASS=A0". The anchor must follow a <BR> (optionally followed by whitespace) or a <TD>.
	 */
	private static final String kRegEx =
		"(?:<BR>\\s*|<TD>)<A\\s+HREF=(.*?)\\s+CLASS=A0";

	private Pattern GetRegExPattern() {
        if (mRegEx == null) {
	        mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        }
        return mRegEx;
	}

	private static Pattern mRegEx;

	private static final String kNextRegEx = "html.*HREF=\"(.*?)\">Next";

	private Pattern GetNextRegExPattern() {
        if (mNextRegEx == null) {
	        mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        }
        return mNextRegEx;
	}

	private static Pattern mNextRegEx;

	private static final String kNoResultsRegEx =
		"Results\\s+\\d+-\\d+\\s+of\\s+(.*?)\\s+documents";

	/**
	 * Compiled only on first use and kept in a static field, so every instance reuses the same
	 * Pattern.
	 */
	private Pattern GetNoResultsRegExPattern() {
        if (mNoResultsRegEx == null) {
	        mNoResultsRegEx =
	        	Pattern.compile(kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        }
        return mNoResultsRegEx;
	}

	private static Pattern mNoResultsRegEx;
}
