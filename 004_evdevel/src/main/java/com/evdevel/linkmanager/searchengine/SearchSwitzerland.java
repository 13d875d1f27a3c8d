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

/**
* 
* Class that implements Search Switzerland search engine 
* 
*/
public class SearchSwitzerland extends SearchEngine 
                               implements ISearchEngine, ISearchKeyword,ISearchInLangCountry {    
    /**
     * Path to Switzerland Search image icon
     */
    private static final String kImagePath = "com/evdevel/linkmanager/searchengine/search.ch.gif";

    /**
     * Regular expression used to find URLs in search result page
     */
    private static final Pattern mRegExPattern = Pattern.compile(
            "<td\\s+valign=\"top\"\\s+style=\"(?:padding-left[:]\\d+ex;)*\">" +
            "<a\\s+href=\"(.*?)\"\\s+class=\"www_result_title\"", 
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    /**
     * Regular expression used to find next result page in search result page
     */
    private static final Pattern kNextRegExPattern = Pattern.compile(
            "<html.*<a\\s+href=\"(.*?)\">(?:N.*chste|Suivante|Next|Seguente)",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    /**
     * Regular expression used to find the number of results in search result page
     */
    private static final Pattern kNoResultsRegExPattern = Pattern.compile(
                                        "von&nbsp;ca[.]\\s+<b>(.*?)</b>\\s+gefundenen",
                                         Pattern.DOTALL | Pattern.CASE_INSENSITIVE);


    /*+----------------------------------------------------------------
    |   STORAGE    
    +----------------------------------------------------------------*/
    /**
     * Image instance of Switzerland Search image icon
     */    
    private static ImageIcon mImage;    
    
    /**
     * The list of subsearch engines that can be attached to this search 
     * engine
     */
    private static ArrayList mSubSearchEngineList;

    /**
     * Image paths for subsearch engines
     */
    private static Hashtable mImagePaths;
    
    /**
     * ImageIcon objects for subsearch engines
     */
    private static Hashtable mImageObjects;
    /**
     * Search Engine's available languages Codes
     */
    private ArrayList mSELang;

    /*+----------------------------------------------------------------
    |   ISearchEngine: methods
    +----------------------------------------------------------------*/
    
    
    /**
     * Initialize images for sub-search engines
     */
    public SearchSwitzerland() {
        // These maps are static, but each constructor replaces them, so icons cached by earlier
        // instances are dropped.
        mImagePaths = new Hashtable();
        mImageObjects = new Hashtable();
        
        // "Search.ch" is the only key, so GetSubSearchEngineList yields just that name.
        mImagePaths.put("Search.ch", kImagePath);        
    }

    /**
     * Returns the URL for next page given current page
     * 
     * @param aURL page content
     * @param arelativeURL page relative URL
     * @return next result page URL
     * 
     * @see ISearchEngine#GetNext(java.lang.String, 
     *                  java.lang.String)
     */
    public String GetNext(String aURL, String arelativeURL)  throws Exception {
        // The next-link pattern accepts German, French, English and Italian labels. "N.*chste"
        // matches the umlaut however it is written, whether as a raw character or an HTML entity.
        // The greedy "<html.*" takes the last such link on the page.
        return GetNextWithPrefix("http://www.search.ch",
                LastPage(aURL, kNextRegExPattern));
    }

    /**
     * Extract and add the links that were extracted from the search 
     * result page to a specified list.
     * 
     * @param sCode page content
     * @param arArgURLs array list instance of string objects which represent the collecting table of the URLs
     * @param arOutURLs table used for checking the duplicates
     * @param pageURL URL relative path
     */
    public void GetURLsFromPage(String sCode, ArrayList arArgURLs,
        HashSet arOutURLs, String pageURL) throws Exception {       
        // A result is an anchor of class "www_result_title" in a top-aligned cell whose style
        // holds zero or more "padding-left:Nex;" entries, such as style="" or
        // style="padding-left:2ex;". Links are handled as ISO-8859-1.
        GetURLs(arArgURLs, arOutURLs, sCode, mRegExPattern, "ISO-8859-1");
    }

    /**
     * Determines if it's the last result page in search result
     * 
     * @param page page index
     * @param aURL page content
     * @param relativeURL page address
     * @param hasNext flag that indicates if it's the last page of search results
     *        Returns the true in case last page or false otherwise
     * 
     * @see ISearchEngine#IsLastPage(int,
     *      java.lang.String, java.lang.String, boolean)
     */
    public boolean IsLastPage(int page, String aURL, String relativeURL,
        boolean hasNext) throws Exception {
        // The flag is read as "a next page exists", so false ends paging regardless of the
        // inherited check.
        return (IsLastPage(page, aURL) || (hasNext == false));
    }

    /**
     * Given the value represented by index, language and a keyword generate and return the
     * associated URL for Search Switzerland search engine
     * 
     * @param wantedInformation search wanted information
     * @param index results page index
     * @param language the language where the search is being performed
     * @return query URL
     */
    public java.net.URL GetQueryURL(String wantedInformation, int index,
        String language) throws java.net.MalformedURLException, UnsupportedEncodingException {
        // ISO-8859-1 cannot hold characters outside Latin-1; those are sent as "%3F", an encoded
        // question mark.
        String encWantedInformation = URLEncoder.encode(wantedInformation, "ISO-8859-1");
        String strQuery = "http://www.search.ch";

        // Only page 0 gets a query; other indexes yield the bare host URL.
        if (index == 0) {
            strQuery += ("/?q=link%3A" + encWantedInformation + "&loc=ch&search=Search");
        }

        return new java.net.URL(strQuery);
    }

    /**
     * Returns the name of this search engine
     * 
     * @return Search.ch
     */
    public String GetName() {
        return "Search.ch";
    }

    /**
     * Gets a image representing this search Switzerland engine
     * 
     * @param specifier particular objects of the search engine or null
     * @return image of Search.ch
     */
    public ImageIcon GetImage(String specifier) {
        if (specifier == null) {
            if (mImage == null) {
                mImage = GetImageIcon(kImagePath);
            }

            return mImage;
        }
        
        ImageIcon icon = (ImageIcon)mImageObjects.get(specifier);
        if (icon == null) {
            // Every specifier gets the same logo from kImagePath, cached per specifier. Hashtable
            // rejects null, so GetImageIcon must return an icon.
            icon = GetImageIcon(kImagePath);
            mImageObjects.put(specifier, icon);
        }
                
        return icon;        

    }    
    
    /**
     * Returns the encoding used by Search server
     * 
     * @return iso-8859-1
     */
    public String GetEncoding() {
        return "ISO-8859-1";
    }

    /**
     * Extract the number of results for the current search
     * 
     * @param sCode page content
     * @param sPage URL page address
     */
    public int ExtractResultsFromPage(String sCode, String sPage) throws Exception {
        // Captures N from the German "von&nbsp;ca. <b>N</b> gefundenen". A page not worded exactly
        // this way yields 0.
        Matcher matcher = kNoResultsRegExPattern.matcher(sCode);
        String sResults = new String("");
        boolean found = false;

        if (matcher.find()) {
            found = true;
            sResults = matcher.group(1);
        }

        // GetSearchResults runs even without a match, but only a matched value is parsed. parseInt
        // throws NumberFormatException for anything but a plain decimal within int range.
        sResults = GetSearchResults(sResults);

        if (found) {
            return (Integer.parseInt(sResults, 10));
        }

        return 0;
    }

    /**
     * Returns the subsearch engine list
     * 
     * @return ArrayList object instance containing the subsearch engine list
     */
    public ArrayList GetSubSearchEngineList() {
        // Built once from the mImagePaths keys at the first call and shared by all instances
        // afterwards.
        if (mSubSearchEngineList == null) {
            mSubSearchEngineList = new ArrayList();
            Enumeration enum1 = mImagePaths.keys();

            while (enum1.hasMoreElements()) {
                mSubSearchEngineList.add(enum1.nextElement());
            }
        }

        return mSubSearchEngineList;
    }

    /**
     * Provides the user friendly display name for this search engine. This name
     * will be used inside the GUI.
     * 
     * @param specifier sub-Search Engine specifier
     * @return The search engine user friendly name
     */
    public String GetDisplayName(String specifier) {
        return "Search Switzerland";
    }

    /**
     * Checks if a update for this search engine is available
     * 
     * @return true if a update is available, false otherwise
     */
    public boolean IsUpdateAvailable() {
        return true;
    }

    /**
     * Not implemented for this search engine; always returns null
     */
    public java.net.URL GetQueryURL(String strWantedInformation, int index, String language,
        Object param) {
        return null;
    }

    /*+----------------------------------------------------------------
    |   ISearchKeyword: methods
    +----------------------------------------------------------------*/    

    /*
    * (non-Javadoc)
    *
    * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetQuery(java.lang.String,java.lang.String,java.util.HashMap, int)
    */
   public java.net.URL GetQuery(String WantedInformation,
                                String WantedInformationSpecifier,
                                HashMap seParams,
                                int ContentType) throws java.net.MalformedURLException {
       String query = null;
       try {
           query = URLEncoder.encode(WantedInformation, "ISO-8859-1");
       } catch (java.io.UnsupportedEncodingException e) {
           query = WantedInformation;
       }
       // Spaces are sent as '%20' instead of the '+' produced by encode
	   query = query.replaceAll("[+]", "%20");
       
       String strQuery = "http://www.search.ch";
    
   // seParams must not be null. Only the language flag is used here; country settings are ignored.
   SELangCountryParam selc = (SELangCountryParam)seParams.get(LANG_SEARCH);
   // Any ContentType other than 0 yields the bare host URL with no query.
   if (ContentType == 0) {
   if (selc != null && selc.GetSearchInLanguage()==true) {
   strQuery += "/index." + selc.GetSearchLanguage() + ".html?q=" + query;
   } else {
   strQuery += "/?q=" + query;
   }
   strQuery+="&loc=ch&search=Search";
   }
    
       return new java.net.URL(strQuery);
   }

   /*
    * (non-Javadoc)
    *
    * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetQueryParameters(java.lang.String)
    */
   public HashMap GetQueryParameters(String WantedInformationSpecifier) {
       return new HashMap();
   }

   public String GetParameterDescription(String WantedInformationSpecifier, int ParameterIndex) {
       return "";
   }

   public String GetValueDescription(String WantedInformationSpecifier, int ParameterIndex, int ValueIndex) {
       return "";
   }

   public int GetMaxParameterIndex() {
       return (0);
   }

   public int [] GetParameterType(int index) {
       return null;
   }
   
   public void BuildSEParameters() { }

   /* (non-Javadoc)
    * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetCountries()
    */
   public ArrayList GetCountries() {
       // No country list is offered, so callers get null rather than an empty list.
       return null;
   }

   /* (non-Javadoc)
    * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetLanguages()
    */
   public ArrayList GetLanguages() {
       // Built lazily per instance; later calls return the same list.
       if (mSELang!= null) return mSELang;
       mSELang = new ArrayList();
       mSELang.add("en");
       mSELang.add("it");
       mSELang.add("fr");
       mSELang.add("de");
       return mSELang;
   }

   /* (non-Javadoc)
    * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetDisplayCountryString(java.lang.String)
    */
   public String GetDisplayCountryString(String iso) {
   return GetDisplayCountryStringSE(iso);
   }

   /* (non-Javadoc)
    * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetDisplayLanguageString(java.lang.String)
    */
   public String GetDisplayLanguageString(String iso) {
   return GetDisplayLanguageStringSE(iso);
   }
}
