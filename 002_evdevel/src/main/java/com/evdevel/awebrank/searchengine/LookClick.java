/*
 * Adapts a single-engine search site to the shared engine interfaces. The constructor registers
 * the one sub-engine, and GetQueryURL builds the keyword URL for page 0. Parsing uses three lazily
 * compiled, case-insensitive patterns to extract URL/title/description entries, the next-page link
 * and the total-hit text. ExtractURLsFromPage stores the next link in mNextPageURL, and
 * GetQueryURL returns it for any page other than 0. GetQueryURLForPageN instead computes a result
 * offset from the page size, so it does not depend on earlier parsing.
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

public class LookClick extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEnginePageN, ISearchEngineParser,ISearchEngineTitleDescription, ISearchEngineResults, ISearchEngine3
{
	/**
	 * Results per page; it also sets the step of the "s" offset in GetQueryURLForPageN and the
	 * position-to-page approximation.
	 */
	private static final int 	kDefaultResultsPerPage						= 20;
	private static final String kName										= " LookClick";

	
	private static final String kImagePath									= "com/evdevel/awebrank/searchengine/lookclick.gif";
	/**
	 * Group 1 is the part of the href after "?", group 2 is the link text, and group 3 is the text
	 * up to the next <br>, which is the description.
	 */
	private static final String kRegExUrlTitleDescription					= "<li\\s+value=\"\\d+\">\\s+<a\\s+href=\"[^\"]*?[?]([^\"]*?)\">(.*?)</a><br>\\s*(.*?)<br>";	
	private static Pattern 		mRegEx 										= null;
	/**
	 * The greedy ".*" after "html", together with DOTALL, makes group 1 the href of the last "Next
	 * Results" link in the page.
	 */
	private static final String kNextRegEx									= "html.*href=\"(.*?)\"><small>Next\\s+Results";
	private static Pattern 		mNextRegEx									= null;
	/**
	 * Captures the total between a range such as "1 - 20 of" and "web sites".
	 */
	private static final String kNoResultsRegEx								= "\\d+\\s*\\-\\s*\\d+\\s+of\\s+(.*?)\\s+web\\s+sites";
	private static Pattern 		mNoResultsRegEx								= null;
	
	private static final String kSEName										= "LookClick";
	private static final String kSEURL   									= "http://lookclick.com/search/"; 
	
	public LookClick()
	{
		// Registers the only sub-engine, with English/US settings, both search flags off and
		// category "gen".
		AddSubSearchEngine(kSEName, kImagePath, "en", "us", false, false, "gen");
	}
	
	@Override
	public String GetDisplayName(String SE) {
		return kSEName;
	}
	@Override
	public String GetCategory(String SE) {
		return mProperties.get(SE).getCategory();
	}
	@Override
	public String[] GetLanguage(String SE) {
		return mProperties.get(SE).getLanguage();
	}
	@Override
	public String[] GetCountry(String SE) {
		return mProperties.get(SE).getCountry();
	}
	@Override
	public boolean GetSearchInCountry(String SE) {
		return mProperties.get(SE).isSearchInCountry();
	}
	@Override
	public boolean GetSearchInLanguage(String SE) {
		return mProperties.get(SE).isSearchInLanguage();
	}
	@Override
	public ArrayList GetSubSearchEngineList() {
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration enm = mProperties.keys();
			while (enm.hasMoreElements())
			{
				mSubSearchEngineList.add(enm.nextElement());
			}
		}
		return mSubSearchEngineList;
	}
	
	@Override
	public URL GetQueryURL(Query query, int pageNumber, String SE) throws MalformedURLException, UnsupportedEncodingException
	{		
		String name 	 = query.GetName();
		// Form encoding in UTF-8, so "red shoes" becomes "red+shoes".
		String keyword = URLEncoder.encode(name,"UTF-8");
		String urlText;
		
		// Any pageNumber other than 0 uses mNextPageURL, which is set only by ExtractURLsFromPage.
		if (pageNumber == 0)
			urlText = kSEURL+"smartsearch.cgi?keywords="+keyword;
		else 
			urlText = mNextPageURL;
		
		return new URL(urlText);
	} // end - GetQueryURL
	


	@Override
	public boolean ExtractURLsFromPage(String aPage, ArrayList urlsList, String SE) throws Exception
	{
		GetURLsFromPage(aPage, urlsList, SE);
		mNextPageURL = GetNext(aPage, SE);		
		// True is passed, so the result comes only from the inherited two-argument check on list
		// size and next link.
		return IsLastPage(urlsList.size(), mNextPageURL, SE, true);
	}// end - ExtractURLsFromPage
	
	@Override
	public String ExtractResultsFromPage(String aPage, String SE) throws Exception
	{
		Matcher lKey = GetNoResultsRegExPattern().matcher(aPage);
		String lResString=null;

		if (lKey.find())
		{
			// Missing count text yields "0"; otherwise the captured text is handed to the
			// inherited GetSearchResults.
			lResString = GetSearchResults(lKey.group(1));
		} else
			lResString = "0";

		return lResString;
	}

	public String GetNext(String htmlPage, String SE) 	throws Exception
	{
		// The captured link is passed to the inherited GetNextWithPrefix together with the search
		// base.
		return GetNextWithPrefix(kSEURL, LastPage(htmlPage, GetNextRegExPattern()));
	} // end - GetNext
		
	
	public void GetURLsTitleDescriptionFromPage(String page, ArrayList results, String SE, boolean getDescription) throws Exception
	{
		// Resolves the combined SE string to the engine name before parsing.
		GetURLsFromPage(page, results, GetSearchEngineName(SE), getDescription);
	} // end - GetURLsTitleDescriptionFromPage
	
	public void GetURLsFromPage(String htmlPage, ArrayList results, String SE) throws Exception
	{
		// Plain URL extraction skips descriptions.
		GetURLsFromPage(htmlPage, results, SE, false);
	} // end - GetURLsFromPage
	
	
	public void GetURLsFromPage(String htmlPage, ArrayList results, String SE, boolean getDescription) throws Exception
	{
		// getDescription decides whether the third pattern group is kept alongside each URL and
		// title.
		GetURLs(results, htmlPage, GetRegExPattern(), GetEncoding(), getDescription);
	} // end - GetURLsFromPage
	
	
	public boolean IsLastPage(int urlListSize, String nextPage, String SE, boolean seCanReturnInvalidatePageSizeForLastPage) throws Exception
	{
		return IsLastPage(urlListSize, nextPage) || (!seCanReturnInvalidatePageSizeForLastPage);
	} // end - IsLastPage
	
	public String GetName()
	{
		return kName;
	} // end - GetName
	
	/**
	 * Every SE gets the same image path; icons are cached per SE, with a null SE using the shared
	 * mImage.
	 */
	public ImageIcon GetImage(String SE)
	{
	    if (SE == null)
	    {
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
	    }
		
		ImageIcon image = mImageObjects.get(SE);
		if (image == null)
		{
			image = GetImageIcon(kImagePath);
			mImageObjects.put(SE, image);
		}
		
		return image; 
	}
	
	public String GetEncoding()
	{
		return "UTF-8";
	} // end - GetEncoding
	
	public String GetImageName(String SE)
	{
		return mProperties.get(SE).getImagePath();
	} // end - GetImageName
	
	private Pattern GetRegExPattern()
	{
		if (mRegEx == null)
			mRegEx = Pattern.compile(kRegExUrlTitleDescription, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		return mRegEx;
	} // end - GetRegExPattern	
		

	private Pattern GetNextRegExPattern()
	{
		if (mNextRegEx == null)
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		return mNextRegEx;
	} // end - GetNextRegExPattern	

	private Pattern GetNoResultsRegExPattern()
	{
		if (mNoResultsRegEx == null)
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		return mNoResultsRegEx;
	} // end - GetNoResultsRegExPattern


	@Override
	public int[] GetPageOptions(String SEName) {
		return new int[] {kDefaultResultsPerPage};
	}
	@Override
	public URL GetQueryURLForPageN(Query query, int pageNumber, String SEName) throws MalformedURLException, UnsupportedEncodingException {
        // Always starts from the page-0 URL, so no earlier page has to be parsed.
        URL url=GetQueryURL(query, 0, SEName);
        if (url == null)
            return null;
		if(pageNumber<=1) return url;
		String urlStr = url.toString();
		// The offset counts skipped results: page 3 gives 20 * (3 - 1), so "&s=40". Page 1 or
		// lower returns the bare first-page URL.
		urlStr += "&s=" + (kDefaultResultsPerPage * (pageNumber - 1));
		return new URL(urlStr);

	}
	@Override
	public int GetPageAproximationForPosition(int position) 
	{
		return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
	}
	
}
