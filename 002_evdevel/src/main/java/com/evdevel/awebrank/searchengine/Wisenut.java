/*
 * Wisenut connects a search site, registered with the codes en and us, to the SearchEngine
 * framework. It builds query URLs, reads the reported result count, and uses three lazily compiled
 * static patterns to pull result links and next-page links out of fetched HTML. GetQueryURL builds
 * page zero from the encoded query and returns mNextPageURL for any later page.
 * ExtractURLsFromPage refreshes that field after each parse, so pages must be parsed in order. It
 * also answers submitter queries, always naming Dogpile as the group parent and giving no
 * submission URL.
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

/* Wisenut search engine
*/
public class Wisenut extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISubmitter
{
	private static final int kDefaultResultsPerPage = 10;
	
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/wisenut.gif";
	
	private static final String kRegEx = "</b>[.]\\s+<A\\s+href=\"(.*?)\">";
	private static Pattern mRegEx;
	private static final String kNextRegEx = "<tr><td\\s+class=m1\\s+align=center>.*[<A.*/A>&nbsp;&nbsp;]+<A\\s+href=\"(.*?)\">\\[Next";
	private static Pattern mNextRegEx;
	private static final String kNoResultsRegEx = "Results:</b>(.*?)document";
	private static Pattern mNoResultsRegEx;
	private static final String kSEURL = "http://www.wisenut.com";
	
	/** Creates a new instance of Wisenut */
	public Wisenut() 
	{
		AddSubSearchEngine("Wisenut", kImagePath, "en", "us", false, false, "gen");
		
	}
/**
 * Return the search engine name
 */
    public String GetDisplayName(String aSearchEngine){
        return "Wisenut";
    }
        
	
	public String GetCategory(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCategory();
		
	}
	
	public String[] GetLanguage(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getLanguage();
	}
	
	public String[] GetCountry(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.getCountry();
	}
	
	
	public boolean GetSearchInCountry(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInCountry();
	}
	
	public boolean GetSearchInLanguage(String aSearchEngine)
	{
		SearchEngineProperties prop = mProperties.get(aSearchEngine);
		return prop.isSearchInLanguage();
	}
	
	public ArrayList GetSubSearchEngineList()
	{
		// The list is filled from the keys of mImagePaths once; later calls return that same list.
		if(mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration en = mImagePaths.keys();
			
			while (en.hasMoreElements())
			{
				mSubSearchEngineList.add(en.nextElement());
			}
		}
		return mSubSearchEngineList;
	}
	
	public URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aCountry) throws	MalformedURLException, UnsupportedEncodingException
	{
		URL urlFirst = GetQueryURL(aQuery, 0, aCountry);
		// There is no page-one special case: page 1 appends &p=0 and page 3 appends &p=2, so p is
		// zero-based.
		if (urlFirst == null) return null;
		String urlString = urlFirst.toString();
		urlString = urlString+"&p="+ (aPageNumber - 1);
		return new URL(urlString);
	}
	
	public int GetPageAproximationForPosition(int aPosition)
	{
		return super.GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}
	
	public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry) throws
	MalformedURLException, UnsupportedEncodingException
	{
		// http://www.wisenut.com/search/query.dll?q=%22Designing%20an%20Extensible%20Framework%22
		String search = URLEncoder.encode(aQuery.GetName(), "UTF-8");
		String url = kSEURL;
		if (aPageNumber == 0)
		{
			url += "/search/query.dll?q="+ search;
		}
		else // !=0
		{
			// Any non-zero page number returns the link stored by the last ExtractURLsFromPage
			// call rather than one built from the number.
			url = mNextPageURL;
		}
		return new URL(url);
	}
	
    public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception
 	{
		Pattern pattern = GetNoResultsRegExPattern(); 
		Matcher matcher= pattern.matcher(aPage);
		// The captured text lies between Results:</b> and the next "document", for example " 1,234
		// " from "Results:</b> 1,234 documents". The output of GetSearchResults on that text is
		// what is returned.
		if (matcher.find())
		{
			String noResults = null;
			// only the first match is used
			noResults = matcher.group(1);
			// get the number of results
			noResults = GetSearchResults(noResults);
			return noResults;
		}
 		// no match means no results
 		return "0";
 	}
	
	public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName)
	throws Exception
	{
		GetURLsFromPage(aPage, aResult, aSEName);
		mNextPageURL = GetNext(aPage, aSEName);
		// The false flag has no effect, because this class's four-argument IsLastPage ignores
		// aNewResults and defers to the two-argument check.
		return IsLastPage(aResult.size(), mNextPageURL, aSEName, false);
	}
	
	public String GetNext(String aPage, String aSearchEngineName) throws Exception
	{
		return GetNextWithPrefix(kSEURL,LastPage(aPage,GetNextRegExPattern()));
	}
	
	public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName)
	throws Exception
	{
		GetURLs(aResult, aPage, GetRegExPattern(), "UTF-8");
	}
	
	public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception
	{
		return IsLastPage(aResultSize,aNextPageURL);
	}
	
	public String GetName()
	{
		return " Wisenut";
	}
	
	public ImageIcon GetImage(String aCountry) 
	{
		// A null country shares one cached mImage; each other country code gets its own cached
		// icon, all loaded from kImagePath.
		if(aCountry == null)
		{
			if (mImage == null)
			{
				mImage = GetImageIcon(kImagePath);
			}
			
			return mImage;
		}
		
		ImageIcon image = mImageObjects.get(aCountry);
		
		if (image == null)
		{
			image = GetImageIcon(kImagePath);
			mImageObjects.put(aCountry, image);
		}
		
		return image;
	}
	
	public String GetEncoding()
	{
		return "UTF-8";
	}
	
	public String GetImageName(String aSearchEngine)
	{
		return mImagePaths.get(aSearchEngine);
	}
	
	/**
	 * Gives no submission URL: the result is null for every name.
	 */
	public String GetSubmissionURL(String aSubSearchEngineName) { return null; }
	
	public String GetGroupParent(String aSubSearchEngineName)
	{
		// Every sub-engine name maps to the same group parent, Dogpile.
		return "Dogpile";
	}
	
	public String GetDescriptionURL(String aSearchEngineName)
	{
		return "wisenut.html";
	}
	
	public String GetImageURL(String aSearchEngineName)
	{
		return "wisenut.gif";
	}
	
	
	private Pattern GetRegExPattern()
	{
		if (mRegEx == null)
		{
			// Captures the href of a link that follows a closing </b>, a literal dot and
			// whitespace, so "</b>.  <A href="x">" yields x.
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL); 
		}
		
		return mRegEx;
	}
	
	private Pattern GetNextRegExPattern()
	{
		if (mNextRegEx == null)
		{
			// Captures the href of the link whose text starts with [Next, inside the row whose
			// cell has class m1 and centre alignment.
			mNextRegEx = Pattern.compile(kNextRegEx,  Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNextRegEx;
	}
	
	private Pattern GetNoResultsRegExPattern()
	{
		if(mNoResultsRegEx == null)
		{
			// The lazy group stops at the first "document" after Results:</b>, matched in any
			// letter case.
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx ,Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mNoResultsRegEx;
	}
	
}
