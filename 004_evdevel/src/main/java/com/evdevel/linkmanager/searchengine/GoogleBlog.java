/*
 * Queries Google blog search for pages linking to, or mentioning, a keyword and scrapes its result
 * pages. GetQueryURL and GetQuery build UTF-8 encoded request URLs, ExtractResultsFromPage reads
 * the reported total, and GetURLsFromPage hands the page and result-link pattern to the inherited
 * GetURLs. GetNext looks for the next-page link through LastPage. The icon path and icon cache
 * tables are static but every constructor call replaces them, while the sub-engine list is filled
 * once from whichever path table exists at its first call. GetParentId returns the same value as
 * GoogleLocalBusinessResults does.
 */
package com.evdevel.linkmanager.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class GoogleBlog extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchEngineGroup
{
    private static final String kEncoding = "utf-8"; //$NON-NLS-1$
    private static final String kImagePath = "com/evdevel/linkmanager/searchengine/google blog.gif"; //$NON-NLS-1$
    private static final String kGoogleBlog = "Google Blog"; //$NON-NLS-1$
    private String mSEURL = "http://blogsearch.google.com"; //$NON-NLS-1$
    /**
     * Captures the href of every anchor whose id is p- followed by digits; [^<] keeps a capture
     * from running past the next tag.
     */
    private static final Pattern kRegExPattern = Pattern.compile(
            new StringBuffer("<a\\s+href=\"([^<]*?)\"\\s+id=\"p\\-\\d+\"") //$NON-NLS-1$
            .toString(),
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    /**
     * The greedy class=b.* backtracks from the end, so the match picks the last anchor in the page
     * whose next tag references nav_next.gif. Quotes around that href are optional.
     */
    private static final Pattern kNextRegExPattern = Pattern.compile(
            new StringBuffer("class=b.*<a[^>]*?href=\"*([^>]*?)\"*(?:\\s+[^>]*?)*><[^>]*?nav_next.gif") //$NON-NLS-1$
            .toString(),
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    /**
     * Image icon used when no sub search engine title is given.
     */
    private static ImageIcon mImage = null;

    /**
     * List of sub search engint inside Google Blog
     */
    private static ArrayList mSubSearchEngineList = null;

    private static Hashtable mImagePaths; // Search Key ==> Image Relative Path
    private static Hashtable mImageObjects; // Search Key ==> Image Objects
    /**
     * Each new instance replaces both static tables and discards icons cached by earlier
     * instances. The single entry maps the title Google Blog to google.gif, not to kImagePath,
     * which is used for the null-title icon.
     */
    public GoogleBlog()
    {
        mImagePaths = new Hashtable();
        mImageObjects = new Hashtable();

        mImagePaths.put(kGoogleBlog, "com/evdevel/linkmanager/searchengine/google.gif"); //$NON-NLS-1$
    }

    /**
     * @see com.evdevel.linkmanager.searchengine.ISearchKeyword#GetDisplayName(java.lang.String)
     */
    public String GetDisplayName(String aSearchFor)
    {
        return "Google Blog"; //$NON-NLS-1$
    }
    
    public URL GetQueryURL(String aWhat, int aStartPosition,String aWhereToSearch) throws MalformedURLException, UnsupportedEncodingException
    {
        // The whole target is encoded once for the query.
        String q = URLEncoder.encode(aWhat, kEncoding);
        String url = mSEURL;
        // Only position 0 gets a query; any other start position yields the bare site root.
        if(aStartPosition == 0){
            url += "/blogsearch?hl=en&ie=utf-8&oe=utf-8&q=link:" + q ; //$NON-NLS-1$
        }
        return new URL(url);
    }

    /**
     * @see com.evdevel.linkmanager.searchengine.SearchEngine#ExtractResultsFromPage(java.lang.String, java.lang.String)
     */
    public int ExtractResultsFromPage(String aFirstPageData, String aSearchFor) throws Exception
    {
        // Recompiled on every call. Group 1 captures the total after "of" in text like Results
        // <b>1</b> - <b>10</b> of <b>N</b>, and the captured text goes through GetSearchResults
        // before the base-10 parse.
        Pattern extractPattern = Pattern.compile(
                new StringBuffer("Results\\s+<b>\\d+</b>\\s+\\-\\s+<b>\\d+</b>\\s+of\\s+<b>(.*?)</b>") //$NON-NLS-1$
                    .toString(),
                Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

        Matcher matcher = extractPattern.matcher(aFirstPageData);

        String contents = new String(""); ////$NON-NLS-1$
        boolean foundamount = false;

        if(matcher.find())
        {
            contents = matcher.group(1);
            foundamount = true;
        }
        // Runs on an empty string when nothing matched, but that value is ignored and 0 is
        // returned.
        String sResults = SearchEngine.GetSearchResults(contents);

        if(foundamount)
            return Integer.parseInt(sResults, 10);

        return 0;
    }

    /**
     * @see com.evdevel.linkmanager.searchengine.ISearchEngineGroup#GetSubSearchEngineList()
     */
    public ArrayList GetSubSearchEngineList()
    {
        if(mSubSearchEngineList == null)
        {
            mSubSearchEngineList = new ArrayList();

            // Hashtable key order is unspecified; with one entry the list is just Google Blog. The
            // list is filled only on the first call, so later changes to mImagePaths do not reach
            // it.
            Enumeration se = mImagePaths.keys();
            while(se.hasMoreElements())
            {
                mSubSearchEngineList.add(se.nextElement());
            }
        }

        return mSubSearchEngineList;
    }

    /**
     * @see com.evdevel.linkmanager.searchengine.ISearchEngineGroup#GetNext(java.lang.String, java.lang.String)
     */
    public String GetNext(String aFirstPageData, String anSETitle) throws Exception
    {
        return LastPage(aFirstPageData, kNextRegExPattern);
    }

    /**
     * @see com.evdevel.linkmanager.searchengine.ISearchEngineGroup#GetURLsFromPage(java.lang.String,
     *      java.util.ArrayList, java.util.HashSet, java.lang.String)
     */
    public void GetURLsFromPage(String aSearchIn,ArrayList aResult, HashSet aStopAt, String aSearchFor) throws Exception
    {
        SearchEngine.GetURLs(aResult, aStopAt, aSearchIn, kRegExPattern, kEncoding );
    }

    /**
     * @see com.evdevel.linkmanager.searchengine.ISearchKeyword#IsLastPage(int,
     *      java.lang.String, java.lang.String, boolean)
     */
    public boolean IsLastPage(int aResultCount, String aSearchIn, String aWhat, boolean aFoundMore) throws Exception
    {
        boolean isLast = false;

        // An empty page counts as the last page. A non-empty page that yielded no results is
        // raised as an exception rather than treated as the end.
        isLast = (aSearchIn.length() == 0);

        if (!isLast && aResultCount == 0)
            throw new Exception("Empty result array."); //$NON-NLS-1$

        // Otherwise paging ends when the caller reports nothing more found.
        return (isLast || !aFoundMore);
    }

    /**
     * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetName()
     */
    public String GetName()
    {
        return kGoogleBlog;
    }

    public ImageIcon GetImage(String aSearchEngineTitle)
    {
        // A null title gives one shared icon loaded from kImagePath. Any other title is looked up
        // in mImagePaths, and its icon is cached in mImageObjects under that title.
        if(aSearchEngineTitle == null){
            if(mImage == null)
                mImage = SearchEngine.GetImageIcon(kImagePath);
            return mImage;
        }
        
        String imagePath = (String)mImagePaths.get(aSearchEngineTitle);
        
        ImageIcon imageIcon = (ImageIcon)mImageObjects.get(aSearchEngineTitle); 
        if(imageIcon == null)
        {
            imageIcon = SearchEngine.GetImageIcon(imagePath);
            mImageObjects.put(aSearchEngineTitle,imageIcon);
        }
        
        return imageIcon;
    }

    public String GetEncoding()
    {
        return kEncoding;
    }

    public String GetImageName(String aImageName)
    {
        return (String)mImagePaths.get(aImageName);
    }

    public boolean IsUpdateAvailable()
    {
        return true;
    }
    
    public URL GetQueryURL(String aWhat, int aStartPosition, String aWhereToSearch, Object aWhere)
    {
        return null;
    }
    
    /**
     *  @see ISearchKeyword#GetQuery
     */
    public URL GetQuery(	String					aWhat, 
                            String 					aWhereString, 
                            HashMap		aParameters,
                            int 					aStartPosition )
                throws MalformedURLException
    {
        
        String query = null; 
        try 
        {
            // On UnsupportedEncodingException query stays null and the raw keyword is used.
            // aWhereString and aParameters are not used.
            query = java.net.URLEncoder.encode(aWhat, this.GetEncoding() );
        } catch(UnsupportedEncodingException e)
        {
        }
        
        String s = query != null ? query : aWhat;
        
        String url = this.mSEURL;
        // Plain keyword search with no link: prefix. As in GetQueryURL, nonzero start positions
        // give only the site root.
        if(aStartPosition == 0){
            //http://blogsearch.google.com/blogsearch?ie=utf-8&oe=utf-8&hl=en&q=google
              url += "/blogsearch?ie=utf-8&oe=utf-8&hl=en&q=" + s ; //$NON-NLS-1$
        }
        
        return new URL(url);
    }
        
    public HashMap GetQueryParameters( String anSEKey )
    {
        // Returns a new empty map on each call, so nothing is kept between calls.
        HashMap se = new HashMap(); 
        return se;        
    }
    
    public String GetParameterDescription(	String anSEKey, int aParamIdx)
    {
        return ""; //$NON-NLS-1$
    }
    
    public String GetValueDescription(	String anSEKey, int aParamIdx, int aSelectIdx)
    {
        return ""; //$NON-NLS-1$
    }

    public int GetMaxParameterIndex()
    {
        return 0;
    }

    public static String GetDomain(String URL, boolean simplify)
    {
        if(URL == null) return null;
        int ret;
        String retval = URL;
        ret = retval.indexOf("://");
        if(ret != -1)
        {
            retval = retval.substring(ret + 3);
        }
        ret = retval.indexOf("/");
        if(ret != -1)
        {
            retval = retval.substring(0, ret);
        }
        if(simplify)
        {
            retval = retval.toLowerCase();
        }
        return retval;
    }

    public int[] GetParameterType( int aParameterId )
    {
        return null;
    }
    
    public void BuildSEParameters()
    {
        
    }
    
    public String GetDisplayCountryString(String aURL)
    {
        return SearchEngine.GetDisplayCountryStringSE(aURL);
    }
    
    public String GetDisplayLanguageString(String aURL)
    {
        return SearchEngine.GetDisplayLanguageStringSE(aURL);
    }
    public int GetParentId(){
        // Same hash of "Google" that GoogleLocalBusinessResults returns, so both engines report
        // one parent id.
        return ("Google").hashCode();
    }
}
