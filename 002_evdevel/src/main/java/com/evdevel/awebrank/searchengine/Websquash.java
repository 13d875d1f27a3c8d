/*
 * Adapts the Websquash search site to the shared SearchEngine framework by building query URLs and
 * scraping HTML with regular expressions. The scraped data is the result count, the result links
 * with titles and descriptions, and the "Next" link. ExtractURLsFromPage stores the scraped next
 * link in mNextPageURL, which GetQueryURL reads whenever startResultPage is nonzero, so a page
 * must be parsed before the following page's URL is requested that way. GetQueryURLForPageN
 * instead computes an offset and always asks GetQueryURL for page 0. The compiled patterns are
 * static fields shared by every instance and compiled lazily on first use.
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

public class Websquash extends SearchEngine implements ISearchEngine, ISearchEngine2,
        ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISearchEngineTitleDescription {
    /**
     * Offset step for paged URLs, also used to turn a rank position into an approximate page
     * number.
     */
    private static final int kDefaultResultsPerPage = 15;

    /**
     * Returned by GetName with its leading space, while GetDisplayName returns kSEName instead.
     */
    private final static String kName = " Websquash";

    private final static String kImagePath = "com/evdevel/awebrank/searchengine/websquash.gif";

    /**
     * With DOTALL the greedy "<body.*" backtracks to the last "Sponsored Listing" label, so group
     * 1 holds the page text after that label.
     */
    public final static String kOmitSponsoredRegEx = "<body.*Sponsored\\s+Listing(.*?)</html>";
    private static Pattern mOmitSponsoredRegEx;

    /**
     * Group 1 is the href, group 2 the anchor text and group 3 the optional text between the next
     * two br tags; the (?!<li value=) guard keeps that optional description from running into the
     * following numbered item.
     */
    private final static String kRegEx = "<p><li\\s+value=\"\\d+\">\\s*<a\\s+href=\"([^\"]*?)\">\\s*(.*?)\\s*</a>(?:(?:(?!<li\\s+value=).)*?<br>\\s*(.*?)\\s*<br>)?";
    private static Pattern mRegEx;

    /**
     * The greedy prefix makes group 1 the last href whose link is followed by a bold "Next" font
     * tag.
     */
    private final static String kNextRegEx = "<body.*href=\"(.*?)\"><font[^>]*?><b>Next";
    private static Pattern mNextRegEx;

    /**
     * Group 1 is the total after "of": "Showing 1-15 of 2,340 results" yields "2,340".
     */
    private final static String kNoResultsRegEx = "Showing\\s+\\d+\\-\\d+\\s+of\\s+(.*?)\\s+results";
    private static Pattern mNoResultsRegEx;

    private final static String kSEName = "Websquash";

    private final static String kSEURL = "http://www.websquash.org/ssearch/";
    
    public Websquash() {
        super();
        // Registers one sub-engine keyed by kSEName, the key that later mProperties lookups
        // expect.
        AddSubSearchEngine(kSEName, kImagePath, "en", "us", false, false, "gen"); //$NON-NLS-1$
    }

    public String GetDisplayName(String searchEngine) {
        return kSEName;
    }

    public String GetCategory(String searchEngine) {
        return mProperties.get(searchEngine).getCategory();
    }

    public String[] GetLanguage(String searchEngine) {
        return mProperties.get(searchEngine).getLanguage();
    }

    public String[] GetCountry(String searchEngine) {
        return mProperties.get(searchEngine).getCountry();
    }

    public boolean GetSearchInCountry(String searchEngine) {
        return mProperties.get(searchEngine).isSearchInCountry();
    }

    public boolean GetSearchInLanguage(String searchEngine) {
        return mProperties.get(searchEngine).isSearchInLanguage();
    }

    public ArrayList GetSubSearchEngineList() {
        // Built once from the keys of mProperties and then reused, so sub-engines added afterwards
        // are not listed.
        if (mSubSearchEngineList == null) {
            mSubSearchEngineList = new ArrayList();
            Enumeration en = mProperties.keys();
            while (en.hasMoreElements())
                mSubSearchEngineList.add(en.nextElement());
        }
        return mSubSearchEngineList;
    }

    public URL GetQueryURLForPageN(Query query, int pageN, String searchEngine)
            throws MalformedURLException, UnsupportedEncodingException {

        // Page 0 forces the keyword URL rather than the saved next-page link.
        URL ret = GetQueryURL(query, 0, searchEngine);
        if (ret == null)
            return null;

        if (pageN <= 1)
            return ret;

        // Example: pageN 3 appends &s=30, skipping two pages of 15.
        String urlPagen = ret.toString() + "&s=" + ((pageN - 1) * kDefaultResultsPerPage);

        return new URL(urlPagen);
    }

    public int GetPageAproximationForPosition(int position) {
        return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
    }

    public URL GetQueryURL(Query query, int startResultPage, String searchEngine)
            throws MalformedURLException, UnsupportedEncodingException {
        
        // The query name is encoded as UTF-8 form data, so a space becomes "+".
        String encodedKeyword = URLEncoder.encode(query.GetName(), "UTF-8"); //$NON-NLS-1$
        String strURL = kSEURL;
        // Any nonzero value reuses the link saved by the latest ExtractURLsFromPage call instead
        // of computing an offset.
        if (startResultPage == 0)
            strURL += "smartsearch.cgi?keywords=" + encodedKeyword + "&DoSearch=Websquash+Search"; //$NON-NLS-1$
        else
            strURL = mNextPageURL;

        return new URL(strURL);
    }

    public String ExtractResultsFromPage(String pageContent, String searchEngine) throws Exception {
    	Pattern p = null;
        Matcher matcher = GetNoResultsRegExPattern().matcher(pageContent);
        // The captured total goes through GetSearchResults; a page without the count text yields
        // "0".
        if (matcher.find())
            return GetSearchResults(matcher.group(1));
        else
            return "0"; //$NON-NLS-1$
    }

    public boolean ExtractURLsFromPage(String pageContent, ArrayList URLs, String searchEngine)
            throws Exception {
        GetURLsFromPage(pageContent, URLs, searchEngine);
        // Saved for the next GetQueryURL call made with a nonzero start page.
        mNextPageURL = GetNext(pageContent, searchEngine);
        // Passing true means paging continues unless the base-class check reports the last page.
        return IsLastPage(URLs.size(), mNextPageURL, searchEngine, true);
    }

    public String GetNext(String pageContent, String searchEngine) throws Exception {
        // The scraped link is joined with the site's search path by GetNextWithPrefix.
        String ret = LastPage(pageContent, GetNextRegExPattern());

        return GetNextWithPrefix("http://www.websquash.org/ssearch/", ret);
    }

	public void GetURLsTitleDescriptionFromPage(String pageContent,
			ArrayList urls, String searchEngine,
			boolean eliminateRedundantDescriptions) throws Exception {
		// The sub-engine key is first mapped to its name through GetSearchEngineName.
		GetURLsFromPage(pageContent, urls, GetSearchEngineName(searchEngine), eliminateRedundantDescriptions);
	}

	public void GetURLsFromPage(String pageContent, ArrayList URLs, String searchEngine) throws Exception {
		GetURLsFromPage(pageContent, URLs, searchEngine, false);
	}

	public void GetURLsFromPage(String pageContent,
			ArrayList URLs, String searchEngine,
			boolean eliminateRedundantDescriptions) throws Exception {
		// skip the sponsored listings when the page has them
		Matcher matcher = GetOmitSponsoredRegExPattern().matcher(pageContent);
		// When the label is found, only group 1, the text after the last sponsored label, is
		// scanned; otherwise the whole page is.
		if (matcher.find())
			GetURLs(URLs, matcher.group(1), GetRegExPattern(), "UTF-8", eliminateRedundantDescriptions);
		else
			GetURLs(URLs, pageContent, GetRegExPattern(), "UTF-8", eliminateRedundantDescriptions);
	}

    public boolean IsLastPage(int urls,	String nextPageURL, 
    		String searchEngine, boolean eliminateRedundantDescriptions) throws Exception {
    	
    	// The base-class test on URL count and next link is applied first.
    	if (IsLastPage(urls, nextPageURL))
    		return true;
    	// without redundant-description elimination only the first page is read
    	if (!eliminateRedundantDescriptions)
    		return true;
    	
    	return false;
    }

    public String GetName() {
        return kName;
    }

    public ImageIcon GetImage(String subSearchEngine) {
        // A null key gets one shared cached icon; other keys are cached separately in
        // mImageObjects, all loaded from the same image path.
        if (subSearchEngine == null) {
            if (mImage == null)
                mImage = GetImageIcon(kImagePath);
            return mImage;
        } else {
            ImageIcon image = mImageObjects.get(subSearchEngine);
            if (image == null) {
                image = GetImageIcon(kImagePath);
                mImageObjects.put(subSearchEngine, image);
            }
            return image;
		}
    }

    public String GetEncoding() {
        return "UTF-8"; //$NON-NLS-1$
    }

    public String GetImageName(String searchEngineName) {
        return mProperties.get(searchEngineName).getImagePath();
    }

    /**
     * Compiled once, case-insensitive and with DOTALL so "." also matches line breaks in the HTML;
     * the other pattern getters follow the same scheme.
     */
    private Pattern GetOmitSponsoredRegExPattern() {
    	if (mOmitSponsoredRegEx == null)
    		mOmitSponsoredRegEx = Pattern.compile(kOmitSponsoredRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    	return mOmitSponsoredRegEx;
    }

    private Pattern GetRegExPattern() {
        if (mRegEx == null)
            mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mRegEx;
    }

    private Pattern GetNextRegExPattern() {
        if (mNextRegEx == null)
            mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mNextRegEx;
    }

    private Pattern GetNoResultsRegExPattern() {
        if (mNoResultsRegEx == null)
            mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE
                    | Pattern.DOTALL);
        return mNoResultsRegEx;
    }
}
