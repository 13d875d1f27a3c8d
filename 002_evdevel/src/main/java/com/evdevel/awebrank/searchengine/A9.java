/*
 * Builds A9 search URLs, scrapes result links, hit counts and next-page links out of returned
 * HTML, and serves the display, image and property data for the single sub-engine "A9". The
 * constructor fills the static image-path, image-cache and property tables. Pages are read in a
 * fixed order. GetQueryURL with index 0 gives the first request. ExtractURLsFromPage then collects
 * links into the caller's list and stores the next-page link in mNextPageURL. Any later
 * GetQueryURL call with a non-zero index returns that stored link, so it depends on the previous
 * page having been parsed.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class A9 extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN,
        ISearchEngineParser, ISubmitter 
{
    private static final String kName = " A9";
    private static final String kEncoding = "UTF-8";
   
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/a9.gif";
    
    /**
     * Group 1 is the value of the url= parameter in an a9-redirect link. It ends at the closing
     * quote, or just before a following &title parameter that precedes a class attribute.
     */
    private static final String kRegEx =  "align=\"left\">\\s+<a.*?href=\"\\S+a9[-]redirect[.]\\S+?(?:url=)(.*?)(?:\"|&title\\S+\"\\s+class=\")";
    private static Pattern mRegExPattern;    
    /**
     * The greedy ".*" after class="edit" lets the match run on, so group 1 is the href of a "Next"
     * link found after that marker.
     */
    private static final String kNextRegEx = "class=\"edit\">.*href=\"(.*?)\">Next</a>";
    private static Pattern mNextRegExPattern;   
    /**
     * Group 1 is the text between "of about" and the next closing div, which
     * ExtractResultsFromPage hands to GetSearchResults.
     */
    private static final String kNoResultsRegEx = "of\\s+about(.*?)</div>";
    private static Pattern mNoResultsRegExPattern;
   
    private static ImageIcon mImage; 
    private static ArrayList mSubSearchEngineList;    
    // substitution to use an image for each project
    private static Hashtable mImagePaths;
    /**
     * Caches one icon per sub-engine name for GetImage. Every entry is loaded from the same
     * kImagePath.
     */
    private static Hashtable mImageObjects; 
    private static Hashtable mProperties;
    
    /**
     * Per-instance map from country code to hit-count pattern. InitHashRegEx fills it with a
     * single "us" entry.
     */
    private Hashtable mRegExResults;
    
    private static final int kDefaultResultsPerPage = 10;  

	/**
	 * Next-page link taken from the last parsed page. GetQueryURL returns it for any non-zero page
	 * index.
	 */
	private String mNextPageURL;     
	
	/**
	 * Each new instance reassigns the static image and property tables. The only key in both is
	 * "A9", so GetCategory and the other property getters expect that name.
	 */
	public A9() {
        super();
        mImagePaths = new Hashtable();
        mImageObjects = new Hashtable();
        mImagePaths.put("A9", kImagePath);
        InitHashRegEx();                
        mProperties = new Hashtable();
        
        String[] lang = { "en" };
        String[] country = { "us" };
        SearchEngineProperties prop = new SearchEngineProperties(country, lang, "gen", false, false);
        mProperties.put("A9", prop);
        
    }

    private void InitHashRegEx() {
        mRegExResults = new Hashtable();
        mRegExResults.put("us", GetNoResultsRegExPattern());       
    }
    
    /**
     * A country without a dot maps to "us". A dotted one is first resolved through GetCountry. An
     * unknown code falls back to the "us" entry, and since that is the only entry, any lookup that
     * completes yields the no-results pattern.
     */
    public   Pattern GetHashRegExResults(String country) {
        Pattern str = null;
        if(country.indexOf(".") != -1)
        {
            String[] s = GetCountry(country);
            country = s[0];
        }else{
            country = "us";
        }
        str = (Pattern) mRegExResults.get(country);
        if(null == str)
            str = (Pattern) mRegExResults.get("us");
        
        return str;
    }
    
    public String GetDisplayName(String country) {
        return "A9";
    }
    
    public String GetCategory(String country) {
        SearchEngineProperties prop = (SearchEngineProperties) mProperties.get(country);
        return prop.getCategory();
    }
    
    public String[] GetLanguage(String country) {
        SearchEngineProperties prop = (SearchEngineProperties) mProperties.get(country);
        return prop.getLanguage();
    }
    
    public String[] GetCountry(String country) {
        SearchEngineProperties prop = (SearchEngineProperties) mProperties.get(country);
        return prop.getCountry();
    }
    
    public boolean GetSearchInCountry(String country) {
        SearchEngineProperties prop = (SearchEngineProperties) mProperties.get(country);
        return prop.isSearchInCountry();
    }
    
    public boolean GetSearchInLanguage(String country) {
        SearchEngineProperties prop = (SearchEngineProperties) mProperties.get(country);
        return prop.isSearchInLanguage();
    }
    
    
    public ArrayList GetSubSearchEngineList() {
        if (null == mSubSearchEngineList) {
            mSubSearchEngineList = new ArrayList();
            Enumeration enu = mImagePaths.keys();
            while (enu.hasMoreElements()) {
                mSubSearchEngineList.add(enu.nextElement());
            }
        }
        return mSubSearchEngineList;
    }
   
    public URL GetQueryURLForPageN(Query q, int pageNoIndex, String country)
      throws MalformedURLException, UnsupportedEncodingException 
    {
        URL url = GetQueryURL(q, 0, country);
        if (null == url)
            return null;
        String u = url.toString();
        StringBuffer sb = new StringBuffer();
        sb.append(u);
        sb.append("?pw=");
        sb.append (pageNoIndex);
        String surl = sb.toString();
        return new URL(surl);        
    }
        
    public int GetPageAproximationForPosition(int i)
    {
        return GetPageAproximationForPosition(i, kDefaultResultsPerPage);
    }    
  
    /**
     * The encoded query goes into the URL path, not a query string.
     */
    public URL GetQueryURL(Query q, int pageNoIndex, String country) 
        throws MalformedURLException, UnsupportedEncodingException 
    {
        String encodedStr = URLEncoder.encode(q.GetName(), kEncoding);
        // URLEncoder writes spaces as '+', which would be a literal plus in a path, so they become
        // %20. A literal plus in the query was already encoded as %2B and is left unchanged here.
        encodedStr = encodedStr.replaceAll("[+]", "%20");
        
        String actualURL = "http://a9.com";
 
        if (pageNoIndex == 0)
        {
            StringBuffer url = new StringBuffer();
            url.append(actualURL);
            url.append("/");
            url.append(encodedStr);
            actualURL = url.toString();
        }
        else{
            // Here pageNoIndex and the query are ignored, and the stored next-page link is
            // returned.
            actualURL = mNextPageURL; 
        }
        return new URL(actualURL);
        
    }    
    
    public String ExtractResultsFromPage(String pageText, String country)
            throws Exception 
    {
        Pattern regExPat = GetHashRegExResults(country);        
        Matcher matcherPattern = regExPat.matcher(pageText);        
        String res = new String();
        String result = null;
        boolean found = false;
        if (matcherPattern.find()) {
            res = matcherPattern.group(1);
            found = true;
        }
        // GetSearchResults is called even on a miss, with an empty string, but its result is only
        // returned when the pattern matched; otherwise the count is "0".
        result = GetSearchResults(res);        
        
        return found ? result : "0";
    }
    
    /**
     * Fills the list, then updates mNextPageURL before asking IsLastPage. The next GetQueryURL
     * call for a later page therefore uses the link from this page.
     */
    public boolean ExtractURLsFromPage(String pageText, ArrayList al, String country)
        throws Exception 
    {
        GetURLsFromPage(pageText, al, country);               
        mNextPageURL = GetNext(pageText, country);                
        return this.IsLastPage(al.size(), mNextPageURL, country, false);
    }       
    
    /**
     * The first match narrows the page to everything before the last "Image Results</span>"
     * marker, and the Next pattern is applied to that prefix only. If the marker is absent, the
     * whole page is searched.
     */
    public String GetNext(String pageText, String country) throws Exception {
        Pattern NextPattern = GetNextResultPattern();
        Matcher NextResult  = NextPattern.matcher(pageText);        
        if(NextResult.find()){            
            return LastPage(NextResult.group(1), GetNextRegExPattern());        
        } 
        return LastPage(pageText, GetNextRegExPattern());
    }
    
    public void GetURLsFromPage(String pageText, ArrayList al, String country) throws Exception {
        Pattern regExPat = GetRegExPattern();
        GetURLs(al, pageText, regExPat, kEncoding);
    }
    
    /**
     * Only the result count and next link decide. Country and isPageN are not used.
     */
    public boolean IsLastPage(int nrOfResultsRead, String nextPageURL, String country, boolean isPageN)
        throws Exception 
    {
        return IsLastPage(nrOfResultsRead, nextPageURL);
    }              

    public String GetName() {
        return kName;
    }

    /**
     * A null name shares one lazily loaded icon. A named sub-engine gets its own cached icon.
     */
    public ImageIcon GetImage(String subSEName) {
        if (null == subSEName) {
            if (null == mImage) {
                mImage = GetImageIcon(kImagePath);
            }
            return mImage;
        } else {
            ImageIcon img = (ImageIcon) mImageObjects.get(subSEName);
            if (null == img) {
                img = GetImageIcon(kImagePath);
                mImageObjects.put(subSEName, img);
            }
            return img;
        }
    }

    public String GetEncoding()
    {
        return kEncoding;
    }    
    
    public String GetImageName(String subSEName) {
        return (String) mImagePaths.get(subSEName);
    }
    
    /**
     * Unlike GetQueryURL, the query text is appended exactly as given, without URL encoding.
     */
    public String GetQueryForPageN(String queryStr, int pageNoIndex) {
        StringBuffer sb = new StringBuffer();
        sb.append("http://a9.com");
        sb.append("/");
        sb.append(queryStr);
        sb.append("?pw=");
        sb.append(pageNoIndex);
        return sb.toString();
    }
    
    public String GetSubmissionURL(String country) {
        return "http://www.google.com/addurl/?continue=/addurl";
    }
    
    /**
     * Groups this engine under "Google" unless the name asked about is "Google" itself, which has
     * no parent.
     */
    public String GetGroupParent(String country) {
        if (country.equals("Google"))
            return null;
        return "Google";
    }
    
    public String GetDescriptionURL(String country) {
        return "a9.html";
    }
    
    public String GetImageURL(String subSEName)
    {
        return "a9.gif";
    }
    
    /**
     * Compiled once and kept in a static field shared by all instances. DOTALL lets the greedy
     * group span line breaks.
     */
    private Pattern GetNextResultPattern()
    {   
        if(mNextResult == null){
            String str = "(.*)Image\\s+Results</span>";            
            mNextResult = Pattern.compile(str, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mNextResult;
    }
    
    private static Pattern mNextResult;
    
    private Pattern GetNextRegExPattern() {
       if (null == mNextRegExPattern) {
           mNextRegExPattern = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE
                   | Pattern.DOTALL);
       }
       return mNextRegExPattern;
   }
   
   private Pattern GetNoResultsRegExPattern() {
       if (null == mNoResultsRegExPattern) {
           mNoResultsRegExPattern = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE
                   | Pattern.DOTALL);
       }
       return mNoResultsRegExPattern;
   }  
   
    private Pattern GetRegExPattern()
    {   
        if(mRegExPattern == null){
            mRegExPattern = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mRegExPattern;
    }
}
