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
 * This class is able to make queries for the 'Kvasir' search engine.
 * Search engine URL: http://www.kvasir.no
 */
public class Kvasir extends SearchEngine implements ISearchEngine, ISearchEngine2,
                                                    ISearchEngineResults, ISearchEnginePageN,
                                                    ISearchEngineParser, ISubmitter,ISearchEngine4
{
	/**
	 * Used both to compute the stq start offset and to approximate a result position as a page
	 * number.
	 */
	private static final int kDefaultResultsPerPage = 10;

	private static final String kName = "Kvasir Engines";
    
    //regex for url extraction
    private static final String kRegEx = "<li>\\s*<h3>\\s*<a\\s+href=\"(?:http://\\S+[.](?:kvasir|espotting|sol|tradedoubler)[.]\\S+?(?:/n/|[?]url=http%3a%2f%2f|http://))*(.*?)\">[^\"]+?</a>";
	/**
	 * The patterns are static, so every Kvasir instance shares them once they are compiled.
	 */
	private static Pattern mRegEx;

    //regex for 'next' url extraction
    private static final String kNextRegEx = "<li\\s+class=\"neste\"><a\\s+href=\"(.*?)\"";
	private static Pattern mNextRegEx;

    //regex for number of results extraction
    private static final String kNoResultsRegEx = "<strong>Netts.k:\\s+(.*?)\\s+</strong>\\s+nettsider";
	private static Pattern mNoResultsRegEx;
	
	//regex for page with results without sponsored results
    private static final String kExcludeSponsoredResultsRegEx = "<html.*div\\s+id=\"soketreff\">\\s+<h2>Netts.ktreff(.*?)Sponsede\\s+lenker";
	private static Pattern mExcludeSponsoredResultsRegEx;

    public Kvasir()
    {
        // Registers the only sub-engine, with language and country "no" and category "gen"; the
        // per-country lookups only find keys registered this way.
        AddSubSearchEngine("Kvasir", "com/evdevel/awebrank/searchengine/no.gif", 
                        "no", "no", true,false,"gen");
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
		// option 0 (world region) is applied.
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
        // Only the first registered language and the first registered country appear in the
        // display name.
        return AddLanguageCountryToDisplayName(name,aCountry,GetLanguage(aCountry)[0],GetCountry(aCountry)[0]);
    }
    
    public String GetDisplayName1(String aCountry)
    {
        return "Kvasir";
    }

    public String GetCategory(String aCountry)
    {
        // aCountry must be a registered key; otherwise props is null and the next call throws.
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
	    // Built once from the registered image paths and then reused; sub-engines registered later
	    // are not included.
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
		// Always starts from the page-0 query, so the stored next-page URL is never used here.
		URL url = GetQueryURL(aQuery,0,aCountry,option);

		if(url == null)
		    return null;
		
		// Pages 0 and 1 both return the plain first-page query.
		if(aPageNumber <= 1)
			return url;
		
		String s = url.toString();
		
		// stq is the zero-based index of the first result: page 1 would be 0, and page 3 gives
		// (3-1)*10 = 20.
		s = s + "&stq=" + ((aPageNumber-1)*kDefaultResultsPerPage);
		
		return new URL(s);
    }

    public int GetPageAproximationForPosition(int aPosition)
    {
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
	    // The query is encoded as ISO-8859-1 to match GetEncoding and the charset used when
	    // parsing result URLs.
	    String query = URLEncoder.encode(aQuery.GetName(),"ISO-8859-1");
		String s = "http://www.kvasir.no";
        
        // Only page 0 is built from the query; other pages reuse the URL stored by the last
        // ExtractURLsFromPage call.
        if(aPageNumber == 0){
    		s += ("/nettsok/searchResult.html?searchExpr=" + query);
    		
    		//add language/country parameter
			switch(aOption){
			case 0:
				s += "&searchRegion=world";
				break;
			case 2:
				s += "&searchRegion=country";
				break;
			default:
				break;
			}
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
			
		// When the count line is missing, "0" is returned rather than null.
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
    	// URLs are gathered before the next link is read, because IsLastPage needs both the URL
    	// count and the next link.
    	GetURLsFromPage(aPage,aUrls,aCountry);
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
        // A null country shares one lazily loaded icon; each named country caches its own copy of
        // the same image.
        if(aCountry == null)
	    {
	        if(mImage == null)
	            mImage = GetImageIcon("com/evdevel/awebrank/searchengine/no.gif");
	        return mImage;
	    }

	    ImageIcon icon = mImageObjects.get(aCountry);
	    if(icon == null){
	        icon = GetImageIcon("com/evdevel/awebrank/searchengine/no.gif");
	        mImageObjects.put(aCountry,icon);
	    }
	    return icon;
    }
	
    public String GetEncoding()
    {
    	return "ISO-8859-1";
    }
    
    public String GetImageName(String aCountry)
    {
        return mImagePaths.get(aCountry);
    }
    
	public String GetNext(String aPage, String aCountry) throws Exception
	{
		// The captured href is returned as it stands, with no prefix added, unlike engines that
		// prepend a base URL.
		return LastPage(aPage,GetNextRegExPattern());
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
		Pattern pattern = GetExcludeSponsoredResultPattern();
		Pattern regex = GetRegExPattern();
		
		// When the organic section is found, only that section is scanned, so sponsored links are
		// not counted as results. If the section is missing, the whole page is scanned instead.
		Matcher m = pattern.matcher(aPage);
		if(m.find())
			GetURLs(aUrls,m.group(1),regex,"ISO-8859-1");
		else
		    GetURLs(aUrls,aPage,regex,"ISO-8859-1");
	}
	
	public boolean IsLastPage(int aUrlsSize, String aNext, String aCountry, boolean aOr) throws Exception 
	{
		// The country and aOr arguments are ignored; only the URL count and the next link are
		// used.
		return IsLastPage(aUrlsSize,aNext);
	}

    //returns the url where this search engine can be submited if its not default
    public String GetSubmissionURL(String aCountry)
    {
        return "http://www.google.com/addurl/?continue=/addurl";
    }
    
    //will return the default one in a group
    public String GetGroupParent(String aCountry)
    {
        // aCountry must not be null. "Google" has no parent, and every other name is grouped under
        // "Google".
        if(aCountry.equals("Google"))
            return null;
        return "Google";
    }

    //returns the relative path of description html of this search engine provider
    public String GetDescriptionURL(String aCountry)
    {
        return "kvasir.html";
    }

    //returns the relative path of image of this search engine provider
    public String GetImageURL(String aCountry)
    {
        return "kvasir.gif";
    }
	
    private Pattern GetRegExPattern()
    {
		// Compiled on first use, case-insensitive and DOTALL so that matches can span lines.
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
    
    private Pattern GetExcludeSponsoredResultPattern()
    {
		// Compiled lazily like the other patterns; DOTALL lets the captured section cover many
		// lines.
		if(mExcludeSponsoredResultsRegEx == null){
		    mExcludeSponsoredResultsRegEx = Pattern.compile(kExcludeSponsoredResultsRegEx,Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mExcludeSponsoredResultsRegEx;
    }
}
