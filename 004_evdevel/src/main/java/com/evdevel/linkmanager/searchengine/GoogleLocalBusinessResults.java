/*
 * Builds Google web search URLs and scrapes result-link anchors from one page of results, under a
 * single sub-engine titled Google Local Business Results. GetQueryURL asks for link: results and
 * GetQuery for a plain keyword, both UTF-8 encoded. GetURLsFromPage passes the whole page and the
 * result-link pattern to the inherited GetURLs. Only one page is handled: IsLastPage always
 * answers true, GetNext gives null and ExtractResultsFromPage reports 0. The icon tables are
 * static and reset by every constructor call, and the sub-engine list is filled once on first use.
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
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 *
 * Implementation of Google Local Business Results search engine
 */
public class GoogleLocalBusinessResults extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchEngineGroup
{
    private static final String kGoogleLocalBusinessResultsName = "Google Local Business Results"; //$NON-NLS-1$
    
    private static final String kEncoding = "utf-8"; //$NON-NLS-1$
    private static final String kImagePath = "com/evdevel/linkmanager/searchengine/google local business results.gif"; //$NON-NLS-1$

    private String mSEURL = "http://www.google.com"; //$NON-NLS-1$

    /**
     * Captures the href of each anchor of class l with an onmousedown clk handler. The anchor must
     * sit right inside an h3 or h4 of class r, which in turn sits directly inside a td tag. The td
     * either has no attributes or has attributes that include valign=top, and the heading may
     * carry a style.
     */
    private static final Pattern kRegExPattern = Pattern.compile(
            new StringBuffer("<td(?:\\s+[^>]*?valign=top[^>]*?)*><h(?:4|3)\\s+class=r(?:\\s+style=[^>]*?)*>") //$NON-NLS-1$
            .append("<a\\s+href=\"(.*?)\"\\s+class=l\\s+onmousedown=\"return\\s+clk[^\"]*?\"\\s+title=").toString(), //$NON-NLS-1$
    Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * Image icon used when no sub search engine title is given.
     */
    private static ImageIcon mImage = null;

    /**
     * List of sub search engint inside Google Local Business Results
     */
    private static ArrayList mSubSearchEngineList = null;
    
    private static Hashtable mImagePaths; // Search Key ==> Image Relative Path
    private static Hashtable mImageObjects; // Search Key ==> Image Objects

    /**
     * Each construction replaces both static tables and drops cached icons. The one path entry
     * points at kImagePath, so the title resolves to the same image as the null-title default,
     * though it is loaded and cached separately.
     */
    public GoogleLocalBusinessResults()
    {
        GoogleLocalBusinessResults.mImagePaths = new Hashtable();
        GoogleLocalBusinessResults.mImageObjects = new Hashtable();
        
        GoogleLocalBusinessResults.mImagePaths.put(kGoogleLocalBusinessResultsName, kImagePath);
    }
    /**
     * @see ISearchKeyword#GetDisplayName(String)
     */
    public String GetDisplayName(String aWhat)
    {
        return kGoogleLocalBusinessResultsName;
    }
    
    /**
     * @see ISearchKeyword#GetQueryURL(String,int,String)
     */
    
    public URL GetQueryURL(String aWhat, int aStartPosition, String aWhere) 
    throws MalformedURLException, UnsupportedEncodingException
    {
        String q = URLEncoder.encode(aWhat, GoogleLocalBusinessResults.kEncoding);
        
        // For example, aWhat "a b" is encoded as a+b, giving /search?q=link:a+b&ie=utf-8&oe=utf-8.
        // aStartPosition and aWhere are not used, so every position gets the same URL.
        String url = mSEURL + "/search?q=" + "link:" + q +
                "&ie=" + kEncoding + "&oe=" + kEncoding; //$NON-NLS-1$ //$NON-NLS-2$

        return new URL(url);
    }

    /**
     * @see SearchEngine#ExtractResultsFromPage(String,String)
     */
    public int ExtractResultsFromPage(String aFirstPageData, String aSearchFor) throws Exception
    {
        // No hit count is read; 0 is always reported.
        return 0;
    }
    /**
     * @see ISearchEngineGroup#GetSubSearchEngineList()
     */
    public ArrayList GetSubSearchEngineList()
    {
        if(mSubSearchEngineList == null)
        {
            mSubSearchEngineList = new ArrayList();
            
            // Filled once on the first call from the mImagePaths keys, so it holds the single
            // title. Later changes to the table do not reach the list.
            Enumeration se = mImagePaths.keys();
            while(se.hasMoreElements())
            {
                mSubSearchEngineList.add(se.nextElement());
            }
        }
        
        return mSubSearchEngineList;
    }

    /**
     * @see ISearchEngineGroup#GetNext(String,String)
     */
    public String GetNext(String aFirstPageData, String anSETitle) throws Exception
    {
        return null;
    }

    /**
     * @see ISearchEngineGroup#GetURLsFromPage(String, ArrayList, HashSet, String)
     */
    public void GetURLsFromPage(String aSearchIn,ArrayList aResult, HashSet aStopAt, String aSearchFor) throws Exception
    {
        // Scans the whole page; no results block is cut out first.
        GetURLs(aResult, aStopAt, aSearchIn, kRegExPattern, kEncoding );
    }

    /**
     * @see	ISearchEngine#IsLastPage(int,String,String,boolean)
     */
    public boolean IsLastPage(int aResultCount, String aSearchIn, String aWhat, boolean aFoundMore) throws Exception
    {
        // Always true, so a search never moves past the first page, however many results were
        // found.
        return true;
    }

    /**
     * @see ISearchEngine#GetName()
     */
    public String GetName()
    {
        return kGoogleLocalBusinessResultsName;
    }
    
    public ImageIcon GetImage(String aSearchEngineTitle)
    {
        // A null title gives one shared icon from kImagePath. Any other title has its path looked
        // up in mImagePaths, and the icon is loaded once and cached in mImageObjects under that
        // title.
        if(aSearchEngineTitle == null){
            if(mImage == null)
                mImage = GetImageIcon(kImagePath);
            return mImage;
        }
        
        String imagePath = (String)mImagePaths.get(aSearchEngineTitle);
        
        ImageIcon imageIcon = (ImageIcon)mImageObjects.get(aSearchEngineTitle); 
        if(imageIcon == null)
        {
            imageIcon = GetImageIcon(imagePath);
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
     *  @see ISearchKeyword#GetQuery(String,String,HashMap,int)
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
            query = java.net.URLEncoder.encode(aWhat, this.GetEncoding() );
        } catch(UnsupportedEncodingException e)
        {
        }
        
        String s = query != null ? query : aWhat;
        
        // Plain keyword search with no link: prefix. aWhereString, aParameters and aStartPosition
        // are ignored, so every paging position gives the same URL.
        String url = mSEURL + "/search?" + "ie=" + this.GetEncoding() + "&oe=" + this.GetEncoding() + "&q=" + s; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        return new URL(url);
    }
        
    public HashMap GetQueryParameters( String anSEKey )
    {
        // Returns a new empty map on each call. No parameters are offered, matching
        // GetMaxParameterIndex returning 0.
        return new HashMap();        
    }
    
    /**
     *  @see ISearchKeyword#GetParameterDescription(String,int)
     */
    public String GetParameterDescription(	String anSEKey, int aParamIdx)
    {
        return ""; //$NON-NLS-1$
    }
    
    public String GetValueDescription(	String anSEKey, int aParamIdx, int aSelectIdx)
    {
        return ""; //$NON-NLS-1$
    }
    
    /**
     *  @see ISearchKeyword#GetMaxParameterIndex()
     */
    public int GetMaxParameterIndex()
    {
        return 0;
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
        // Returns the same value as GoogleBlog.GetParentId, so both engines share one parent id.
        return ("Google").hashCode();
    }
}
