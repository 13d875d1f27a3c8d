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

public class Yell extends SearchEngine implements ISearchEngine,ISearchEngine2,ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser
{

    private static final int kDefaultResultsPerPage=10;
    /**
     * Unlike kSEName, this has a leading space, and GetName returns it as is.
     */
    private static final String kName = " Yell";
    private static final String kImagePath="com/evdevel/awebrank/searchengine/uk.gif";
    /**
     * The lazy group stops at the first closing single quote. Any run of whitespace, including
     * newlines, is allowed between the tags.
     */
    private static final String kRegEx = "<div\\s+class=\"titleBar\">\\s+<h2>\\s+<a\\s+rel=\"nofollow\"\\s+href='(.*?)'\\s+title=";
    private static Pattern mRegEx;
    /**
     * The greedy DOTALL ".*" after "<html" backtracks, so the captured href is the last
     * single-quoted link directly followed by "Next page".
     */
    private static final String kNextRegEx = "<html.*href='(.*?)'>Next\\s+page";
    private static Pattern mNextRegEx;
    /**
     * Captures the text before " results" inside the ResultMessage.jsp comment markers.
     * GetSearchResults then turns it into the count string.
     */
    private static final String kNoResultsRegEx = "<!\\-\\-\\s+ResultMessage.jsp\\s+\\-\\->\\s+<strong>(.*?)\\s+results</strong>\\s+<!\\-\\-\\s+/ResultMessage.jsp\\s+\\-\\->";
    private static Pattern mNoResultsRegEx;
    private static final String kSEName = "Yell";
    private static final String kSEURL = "http://www.yell.com";


    public Yell()
    {
        AddSubSearchEngine(kSEName,kImagePath,"en","uk",false,false,"ppp");
    }
      /*----------------------------------------------------------------------*\
     *  	Description:  Gets the display names
     *   Input:
     *   Output:
    \*----------------------------------------------------------------------*/
    public String GetDisplayName(String aSearchEngine)
    {
        return kSEName;
    }
      /*----------------------------------------------------------------------*\
     *  	Description:  Gets category (general
     *   Input:
     *   Output:
    \*----------------------------------------------------------------------*/
    public String GetCategory(String aSearchEngine)
    {


        // aSearchEngine must be a key present in mProperties, because the lookup result is used
        // without a null check.
        SearchEngineProperties prop = mProperties.get(aSearchEngine);

        return prop.getCategory();

    }
      /*----------------------------------------------------------------------*\
     *  	Description: get language for this search engine
     *   Input:
     *   Output:
    \*----------------------------------------------------------------------*/
    public String[] GetLanguage(String aSearchEngine)
    {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.getLanguage();
    }
      /*----------------------------------------------------------------------*\
     *  	Description:  get country for this search engine
     *   Input:
     *   Output:
    \*----------------------------------------------------------------------*/
    public String[] GetCountry(String aSearchEngine)
    {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.getCountry();
    }
      /*----------------------------------------------------------------------*\
     *  	Description: see if the search engine is searching within the country
     *   Input:
     *   Output:
    \*----------------------------------------------------------------------*/
    public boolean GetSearchInCountry(String aSearchEngine)
    {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.isSearchInCountry();
    }
      /*----------------------------------------------------------------------*\
     *  	Description:  see if the search engine is searching in the language
     *   Input:
     *   Output:
    \*----------------------------------------------------------------------*/
    public boolean GetSearchInLanguage(String aSearchEngine)
    {
        SearchEngineProperties prop = mProperties.get(aSearchEngine);
        return prop.isSearchInLanguage();
    }
      /*----------------------------------------------------------------------*\
     *  	Description: get list of strings representing sub seach engines
     *   Input:
     *   Output:
    \*----------------------------------------------------------------------*/
    public ArrayList GetSubSearchEngineList()
    {
        // Built once, on the first call, from the keys of mImagePaths, in that map's enumeration
        // order. Engines added later do not show up in the cached list.
        if( mSubSearchEngineList==null){
          mSubSearchEngineList = new ArrayList();
          Enumeration en = mImagePaths.keys();
          while( en.hasMoreElements() )
            mSubSearchEngineList.add( en.nextElement());
        }
		return mSubSearchEngineList;
    }

    public URL GetQueryURLForPageN(Query aQuery,int aPageNumber, String aCountry )  throws MalformedURLException,UnsupportedEncodingException{
        // The base is always built with page 0, so it is the fresh keyword query and never the
        // stored mNextPageURL.
        URL aURL = this.GetQueryURL(aQuery,0,aCountry);
        if(aURL==null) return null;
        if(aPageNumber<=1) return aURL;
        String str = aURL.toString();
        // Each page holds kDefaultResultsPerPage results, so the start offset is the count of
        // results before the page. For example, page 3 gives startAt=(3-1)*10=20. Pages 0 and 1
        // both get the plain first-page URL.
        str+="&startAt="+((aPageNumber-1)*kDefaultResultsPerPage);
        return new URL(str);
    }
    public int GetPageAproximationForPosition(int aPosition){
        return GetPageAproximationForPosition(aPosition,kDefaultResultsPerPage);
    }

      /*----------------------------------------------------------------------*\
     *  	Description: get url when asking a query
     *   Input: Query, page
     *   Output: corresponding url
    \*----------------------------------------------------------------------*/
    public URL GetQueryURL(Query aQuery, int aPageNumber, String aCountry )  throws MalformedURLException,UnsupportedEncodingException
    {

        // The keywords are form-encoded as UTF-8, so "a b" becomes "a+b" in the query string.
        String query = URLEncoder.encode(aQuery.GetName(),"UTF-8");
        String str = kSEURL;

        if(aPageNumber==0){
            //Build URL
            str += "/ucs/UcsSearchAction.do?ssm=0&scrambleSeed=42669318&keywords="+query+"&companyName=&location=&x=22&y=6&M=0";
        } else {
            // Any non-zero page returns the next-page link saved by the last ExtractURLsFromPage
            // call. The query argument is ignored here, so that call must have run on the previous
            // page first.
            str = mNextPageURL;
        }


        return new URL(str);
    }
      /*----------------------------------------------------------------------*\
     *  	Description: parse search results page to get the number of results
     *   Input: page to parse, representing a search results page
     *   Output: the number of results
    \*----------------------------------------------------------------------*/
    public String ExtractResultsFromPage(String aPage, String aSEName) throws Exception
    {
        String aResults = null;

        Pattern aRegEx = GetNoResultsRegExPattern();
        Matcher m = aRegEx.matcher(aPage);

        if( m.find()) {
            aResults =  m.group(1);
            // When the marker block is absent, the page is reported as having "0" results, not as
            // a parse failure.
            aResults =  GetSearchResults(aResults);
        }else
            aResults = "0";

        return ( aResults);
    }

      /*----------------------------------------------------------------------*\
     *  	Description: extract urls from search results contained in page
     *   Input: page with search results, results array
     *   Output: the results array add with extracted urls, NextPage
    \*----------------------------------------------------------------------*/
    public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSEName ) throws Exception
    {

        GetURLsFromPage(aPage, aResult, aSEName);

        // The order matters. URLs are collected first, then the next link is stored for
        // GetQueryURL. Only then is the last-page test made, on the size of aResult including
        // anything already in it.
        mNextPageURL = GetNext(aPage, aSEName);

        return IsLastPage(aResult.size(),mNextPageURL,aSEName,true);

    }

    /*----------------------------------------------------------------------*\
     *  	Description: get next page url,contained in the current page
     *   Input: represents the current page
     *   Output:
    \*----------------------------------------------------------------------*/
    public String GetNext(String aPage, String aSearchEngineName ) throws Exception
    {
        String last = LastPage(aPage,GetNextRegExPattern());
        return GetNextWithPrefix(kSEURL, last);

    }

     /*----------------------------------------------------------------------*\
     *  	Description: extract the urls from the visited page
     *   Input: page and the current aResult
     *   Output: filled aResult
    \*----------------------------------------------------------------------*/
    public void GetURLsFromPage(String aPage, ArrayList aResult, String aSEName ) throws Exception
    {
       GetURLs(aResult, aPage, GetRegExPattern(),"UTF-8");
    }

    public boolean IsLastPage(int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults) throws Exception{

    	// aSEName and aNewResults are not used. Only the result count and the next link decide.
    	return IsLastPage(aResultSize,aNextPageURL);

    }

    public String GetName(){
        return kName;
    }

     /*----------------------------------------------------------------------*\
     *  	Description: get search engine image
     *   Input:
     *   Output: image icon
    \*----------------------------------------------------------------------*/

    public ImageIcon GetImage(String aCountry) {
        // A null country shares one cached icon. Every other country gets its own cached icon, but
        // all of them load from the same kImagePath.
        if( aCountry==null) {
            if( this.mImage== null){
                this.mImage=GetImageIcon(kImagePath);
            }
            return mImage;
        }
        ImageIcon img = mImageObjects.get(aCountry);
        if( img==null){
            img=GetImageIcon(kImagePath);
            mImageObjects.put(aCountry, img);
        }
        return img;
	}
     /*----------------------------------------------------------------------*\
     *  	Description: return String representing encoding type
     *   Input:
     *   Output: encoding type
    \*----------------------------------------------------------------------*/
    public String GetEncoding()
	{
		return "UTF-8";
	}

	public String GetImageName(String aSearchEngine )
    {
        return mImagePaths.get(aSearchEngine);
	}

	public String GetSubmissionURL(String  aSubSearchEngineName)
	{

		return "http://www.google.com/addurl/?continue=/addurl";

	}


    public String GetGroupParent(String aSubSearchEngineName)
    {
        if(aSubSearchEngineName.equals("Google"))
            return null;
        else
            return "";
    }
     /*----------------------------------------------------------------------*\
     *  	Description: Get Description URL
     *   Input:
     *   Output: url
    \*----------------------------------------------------------------------*/
    public String GetDescriptionURL(String aSearchEngineName)
	{
		return "google.html";
	}
     /*----------------------------------------------------------------------*\
     *  	Description: Get Image URL
     *   Input:
     *   Output:
    \*----------------------------------------------------------------------*/
    public String GetImageURL(String aSearchEngineName)
	{
		return "google.gif";
	}

     /*----------------------------------------------------------------------*\
     *  	Description: creates if necessary and returns the pattern to search for results
     *   Input:
     *   Output: regex pattern
    \*----------------------------------------------------------------------*/
    private Pattern GetRegExPattern(){
        // mRegEx is static, so it is compiled once and shared by every instance.
        if(mRegEx==null)
            mRegEx= Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mRegEx;
    }

     /*----------------------------------------------------------------------*\
     *  	Description: creates if necessary and returns the pattern to search for next page url
     *   Input:
     *   Output: regex pattern
    \*----------------------------------------------------------------------*/
    private Pattern GetNextRegExPattern(){
        if(mNextRegEx==null)
             mNextRegEx= Pattern.compile(kNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mNextRegEx;
    }

     /*----------------------------------------------------------------------*\
     *  	Description: creates if necessary and returns the pattern to search for number of results
     *   Input:
     *   Output: regex pattern
    \*----------------------------------------------------------------------*/
    private Pattern GetNoResultsRegExPattern(){
        if(mNoResultsRegEx==null)
             mNoResultsRegEx= Pattern.compile(kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mNoResultsRegEx;
    }
}
