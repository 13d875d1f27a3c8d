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
 * This class is able to make queries for the 'Krstarica' search engine.
 * Search engine URL: http://pretraga.krstarica.com
 */
public class Krstarica extends SearchEngine implements ISearchEngine, ISearchEngine2,
                                                       ISearchEngineResults, ISearchEnginePageN,
                                                       ISearchEngineParser, ISubmitter,ISearchEngine4
{
	/**
	 * Used both to compute the showhits offset and to approximate a result position as a page
	 * number, so both assume ten results per page.
	 */
	private static final int kDefaultResultsPerPage = 10;

	private static final String kName = "Krstarica Engines";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/serbia.gif";
    
    //regex for url extraction
    private static final String kRegEx = "<li>.*?\\s+<A\\s+class=title\\s+HREF=\"(.*?)\">";
    private Pattern mRegEx;

    //regex for 'next' url extraction
    private static final String kNextRegEx = "<html.*href=\"(.*?)\">Next";
    private Pattern mNextRegEx;

    //regex for number of results extraction
    private static final String kNoResultsRegEx = "Results\\s+<B>\\d+</B>\\s+to\\s+<B>\\d+</B>\\s+of\\s+about\\s+<B>(.*?)</B>\\s+for";
    private Pattern mNoResultsRegEx;

	private static final String kSEURL = "http://pretraga.krstarica.com";

    public Krstarica()
    {
        // Registers the only sub-engine, with language "sr", country "rs" and category "gen"; the
        // per-country lookups below only find keys registered this way.
        AddSubSearchEngine("Krstarica", kImagePath, "sr", "rs", true, false, "gen");
    }    

    public void Init()
    {
        InitCountryLanguage(mImagePaths,mProperties);
    }

    public URL GetQueryURL1(Query aQuery, int aPageNumber, String aCountry)
        throws MalformedURLException, UnsupportedEncodingException
    {
        SearchEngine.SENameOption option = GetSearchEngineNameAndSearchOption(aCountry);
		// When the country has no name/option mapping, aCountry is used as the engine name and
		// option 0 (no country restriction) is applied.
		return GetQueryURL(aQuery,aPageNumber,(option == null?aCountry:option.mSEName),option == null?0:option.mOption);
    }

    public URL GetQueryURLForPageN1(Query aQuery, int aPageNumber, String aCountry)
        throws MalformedURLException, UnsupportedEncodingException
    {
        SearchEngine.SENameOption option = GetSearchEngineNameAndSearchOption(aCountry);
		return GetQueryURLForPageN(aQuery,aPageNumber,(option == null?aCountry:option.mSEName),option == null?0:option.mOption);
    }
    
    public String GetNext1(String aPage, String aCountry) throws Exception 
    {
        return GetNext(aPage,GetSearchEngineName(aCountry));
    }
    
    public String ExtractResultsFromPage1(String aPage, String aCountry) throws Exception 
    {
        return ExtractResultsFromPage(aPage,GetSearchEngineName(aCountry));
    }

    public void GetURLsFromPage1(String aPage, ArrayList aResult, String aCountry) throws Exception 
    {
        GetURLsFromPage(aPage,aResult,GetSearchEngineName(aCountry));
    }

    /**
     * Get the default name of the search engine
     * @return search engine's name
     */
    public String GetDisplayName(String aCountry)
    {
        String name = GetDisplayName1(aCountry);
        // Only the first language and the first country of the registered lists are shown in the
        // display name.
        return AddLanguageCountryToDisplayName(name,aCountry,GetLanguage(aCountry)[0],GetCountry(aCountry)[0]);
    }
    
    public String GetDisplayName1(String aCountry)
    {
        return "Krstarica";
    }

    public String GetCategory(String aCountry)
    {
        // aCountry must be a key registered through AddSubSearchEngine; otherwise props is null
        // and the next call throws.
        SearchEngineProperties props = mProperties.get(aCountry);
        return props.getCategory();
    }
    
    public String[] GetLanguage(String aCountry)
    {
        SearchEngineProperties props = mProperties.get(aCountry);
        return props.getLanguage();
    }
    
    public String[] GetCountry(String aCountry)
    {
        SearchEngineProperties props = mProperties.get(aCountry);
        return props.getCountry();
    }
    
    public boolean GetSearchInCountry(String aCountry)
    {
        SearchEngineProperties props = mProperties.get(aCountry);
        return props.isSearchInCountry();
    }
    
    public boolean GetSearchInLanguage(String aCountry)
    {
        SearchEngineProperties props = mProperties.get(aCountry);
        return props.isSearchInLanguage();
    }
    
	public ArrayList GetSubSearchEngineList()
    {
	    // The list is built once from the registered image paths and then reused, so sub-engines
	    // added later are not included.
	    if(mSubSearchEngineList == null)
	    {
	        mSubSearchEngineList = new ArrayList();
	        Enumeration enumi = mImagePaths.keys();
	        while(enumi.hasMoreElements()){
	            mSubSearchEngineList.add(enumi.nextElement());
	        }
	    }
	    return mSubSearchEngineList;
	}
	
    /**
	 * Compose the URL that makes the query for the n page
	 * @param aQuery contains info about the query: exact phrase,words,etc
	 * @param aPageNumber query page.for page 0 use GetQueryURL()
	 * @param aCountry
	 * @return URL that makes the query
     * @throws UnsupportedEncodingException 
     */
    public URL GetQueryURLForPageN(Query aQuery,int aPageNumber,
                                   String aCountry)
        throws MalformedURLException, UnsupportedEncodingException
	{
	    int option = SearchEngine.GetSECountryLanguageOption(this,aCountry);
        return GetQueryURLForPageN(aQuery,aPageNumber,aCountry,option);
    }

    /**
	 * Compose the URL that makes the query for the n page
	 * @param aQuery contains info about the query: exact phrase,words,etc
	 * @param aPageNumber query page.for page 0 use GetQueryURL()
     * @param aCountry
	 * @param option
	 * @return URL that makes the query
     * @throws UnsupportedEncodingException 
	 */
    public URL GetQueryURLForPageN(Query aQuery,int aPageNumber, 
                                   String aCountry, int option)
        throws MalformedURLException, UnsupportedEncodingException
	{
		// Always built from page 0 so that it is a fresh query URL, not the stored next-page URL.
		URL url = GetQueryURL(aQuery,0,aCountry,option);

		if(url == null)
		    return null;
		
		// Pages 0 and 1 both map to the plain first-page query.
		if(aPageNumber <= 1)
			return url;
		
		String s = url.toString();
		
		// The offset counts the pages before this one times the page size: page 3 gives showhits=20.
		s = s + "&showhits=" + ((aPageNumber-1)*kDefaultResultsPerPage);
		
		return new URL(s);
    }

    public int GetPageAproximationForPosition(int aPosition)
    {
        // Uses the same ten-per-page size as the showhits offset.
        return super.GetPageAproximationForPosition(aPosition,kDefaultResultsPerPage);
    }
	
    /**
	 * Compose the URL that makes the query
	 * @param aQuery contains info about the query: exact phrase,words,etc
	 * @param aPageNumber 0 for the first page, otherwise the stored next page URL is used
     * @param aCountry
	 * @return URL that makes the query
     * @throws UnsupportedEncodingException 
	 */
    public URL GetQueryURL(Query aQuery,int aPageNumber,String aCountry)
        throws MalformedURLException, UnsupportedEncodingException
	{
	    int option = SearchEngine.GetSECountryLanguageOption(this,aCountry);
        return GetQueryURL(aQuery,aPageNumber,aCountry,option);
    }

    /**
	 * Compose the URL that makes the query
	 * @param aQuery contains info about the query: exact phrase,words,etc
	 * @param aPageNumber 0 for the first page, otherwise the stored next page URL is used
     * @param aCountry
     * @param aOption
	 * @return URL that makes the query
     * @throws UnsupportedEncodingException 
	 */
    public URL GetQueryURL(Query aQuery,int aPageNumber, 
                                   String aCountry, int aOption)
        throws MalformedURLException, UnsupportedEncodingException
	{
	    // The query is encoded as UTF-8, matching GetEncoding and the charset used when parsing
	    // result URLs.
	    String query = URLEncoder.encode(aQuery.GetName(),"UTF-8");
		String s = kSEURL;
        
        // Only page 0 builds a URL from the query. Any other page reuses the next-page URL stored
        // by the last ExtractURLsFromPage call, so a page must have been parsed before asking for
        // a later one.
        if(aPageNumber == 0){
    		s += ("/index.php?q=" + query + "&l=en");
    		
    		//option 2 restricts the search to the country
    		if(aOption == 2)
    		    s += "&category=rs";
    		else
    		    s += "&category=web";
        }
        else
            s = mNextPageURL;
		
		return new URL(s);
    }
	
	/**
	 * Extract the number of results for the query.
	 * @param aPage contains the result from a search query
     * @param aCountry
	 * @return the number of results for the query
	 */
    public String ExtractResultsFromPage(String aPage, String aCountry) throws Exception
	{
        String resultsNo = null;
		
        //get pattern that will extract number of results
        Pattern pattern = GetNoResultsRegExPattern();
        
		//extract number of results from aPage using pattern
		Matcher m = pattern.matcher(aPage);

		if(m.find()){            
    		resultsNo = m.group(1);

    		//extract list of numbers seperated by ","
    		resultsNo = GetSearchResults(resultsNo);
			
            return resultsNo;
        }
			
		// A page without the results line reports "0", not null.
		return "0";
	}
	
    /**
	 * Extract the list of URLs from a page for the query.
	 * @param aPage contains the result from a search query
	 * @param aUrls[out] list that contains the list of URLs
     * @param aCountry
     * @return true if this is last page of query
	 */
    public boolean ExtractURLsFromPage(String aPage, ArrayList aUrls, String aCountry) throws Exception
	{
    	// URLs are collected before the next link is read, and both must be ready before
    	// IsLastPage decides whether to stop.
    	GetURLsFromPage(aPage,aUrls,aCountry);
        // The stored value is what GetQueryURL returns for any non-zero page number.
        mNextPageURL = GetNext(aPage,aCountry);
        return IsLastPage(aUrls.size(),mNextPageURL,aCountry,false);
	}
	
	/* (non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetName()
	 */
	public String GetName()
	{
		return kName;
	}
    
    /**
     * Get the image associated with this country
     * @param aCountry the country for which the flag should be retrieved
     * @return the flag icon
     */
    public ImageIcon GetImage(String aCountry)
    {
        // A null country shares one lazily loaded icon; each named country gets its own cached
        // icon, all loaded from the same image.
        if(aCountry == null)
	    {
	        if(mImage == null)
	            mImage = GetImageIcon(kImagePath);
	        return mImage;
	    }

	    ImageIcon icon = mImageObjects.get(aCountry);
	    if(icon == null){
	        icon = GetImageIcon(kImagePath);
	        mImageObjects.put(aCountry,icon);
	    }
	    return icon;
    }
	
    public String GetEncoding()
    {
    	return "UTF-8";
    }
    
    public String GetImageName(String aCountry)
    {
        return mImagePaths.get(aCountry);
    }
    
	public String GetNext(String aPage, String aCountry) throws Exception
	{
        // The next link is found by a greedy match from the page's <html tag, so the last href
        // that precedes "Next" is taken. It is then prefixed with the engine's base URL.
        return GetNextWithPrefix(kSEURL,LastPage(aPage,GetNextRegExPattern()));
	}

    /**
	 * Extract the list of URLs from a page for the query.
	 * @param aPage contains the result from a search query
	 * @param aUrls[out] list that contains the list of URLs
     * @param aCountry
	 */
    public void GetURLsFromPage(String aPage, ArrayList aUrls, String aCountry) 
        throws Exception
	{
		// Results are parsed as UTF-8, the same encoding used for the query.
		GetURLs(aUrls,aPage,GetRegExPattern(),"UTF-8");
    	ReplaceBInUrls(aUrls);
	}
	
	public boolean IsLastPage(int aUrlsSize, String aNext, String aCountry, boolean aOr) throws Exception 
	{
		// The country and aOr arguments are ignored; only the URL count and the next link decide.
		return IsLastPage(aUrlsSize,aNext);
	}

    //returns the url where this search engine can be submited if its not default
    public String GetSubmissionURL(String aCountry)
    {
        return "http://www.google.com/links";
    }
    
    //will return the default one in a group
    public String GetGroupParent(String aSearchEngine)
    {
        return null;
    }

    //returns the relative path of description html of this search engine provider
    public String GetDescriptionURL(String aCountry)
    {
        return "google.html";
    }

    //returns the relative path of image of this search engine provider
    public String GetImageURL(String aCountry)
    {
        return "google.gif";
    }
	
    private Pattern GetRegExPattern()
    {
		// Compiled on first use and kept per instance; case-insensitive, and DOTALL so matches can
		// span lines.
		if(mRegEx == null){
		    mRegEx = Pattern.compile(kRegEx,Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegEx;
    }
    
    private Pattern GetNextRegExPattern()
    {
		if(mNextRegEx == null){
		    mNextRegEx = Pattern.compile(kNextRegEx,Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNextRegEx;
    }
    
    private Pattern GetNoResultsRegExPattern()
    {
		if(mNoResultsRegEx == null){
		    mNoResultsRegEx = Pattern.compile(kNoResultsRegEx,Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNoResultsRegEx;
    }
}
