/*
 * Search-engine adapter for the aeiou.pt site. It builds query URLs: backlink searches through
 * "link:" and keyword searches with an all-word or any-word option. It reads the total hit count
 * from a result page and takes result URLs from the window.status text of each result link. It
 * exposes one sub-engine named after itself, with image paths and icons cached in static tables
 * that each constructor call resets. Query options are described by one parameter whose two values
 * map to the tp URL argument.
 */
package com.evdevel.linkmanager.searchengine;

import com.evdevel.util.Message;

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

public class Aeiou  extends SearchEngine implements ISearchEngine, ISearchKeyword
{
	private String mSEURL = "http://www.aeiou.pt";
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/aeiou.gif";
    private static final String kName = "Aeiou";
	/**
	 * Group 1 is the text a result link's onmouseover handler puts into window.status, inside a
	 * "pad2 vtop" cell and optionally wrapped in an h1.
	 */
	private static final Pattern kRegExPattern = Pattern.compile(
        "<td\\s+class=\"pad2\\s+vtop\"[^>]*?>\\s+(?:<h1\\s+class=\"brd\">)?<a\\s+href=[^>]*?onmouseover=\"window\\.status='(.*?)';[^>]*?>", 
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);	
    
	/**
	 * Group 1 is the text between the opening of the "cboth ptop" div and the words "resultados na
	 * pesquisa"; it is handed to GetSearchResults for the count.
	 */
	private static Pattern kNoResultsPattern = Pattern.compile(
        "<html.*?<div\\s+class=\"cboth ptop[^\"]*?\">(.*?)\\s+resultados\\s+na\\s+pesquisa", 
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
    private static ImageIcon mImage;
    private static ArrayList mSubSearchEngineList;
    private static Hashtable mImagePaths;
    private HashMap mSEParameters;
    private static Hashtable mImageObjects;
    
    
    /**
     * Replaces the static tables on every construction, discarding icons cached by earlier
     * instances; once built, the static sub-engine list is not refreshed.
     */
    public Aeiou() {
        mImagePaths = new Hashtable();
        mImageObjects = new Hashtable();
        mImagePaths.put(kName, kImagePath);
    }
    public String GetDisplayName(String name)
    {
        return kName;
    }
    
    /**
     * page is zero-based, so page 0 sends tr=1. The link is UTF-8 encoded and placed after a
     * literal "link%3A", the encoded form of "link:".
     */
    public URL GetQueryURL(String link, int page, String searchType) throws MalformedURLException, UnsupportedEncodingException
    {
        String sLink = URLEncoder.encode(link, "UTF-8");
        String urlText = mSEURL + "/pesquisa/index.php?p=" + "link%3A" + sLink + "&button=PESQUISAR" + "&ct=1&ce=1&cp=1&cd=1&cc=1";
        urlText += "&tr=" + (page + 1);
        
        return  new URL(urlText);        
    }
        
    /**
     * Returns 0 when the count block is absent. Otherwise GetSearchResults must return a base-10
     * integer, or parseInt throws NumberFormatException to the caller. GetSearchResults still runs
     * on an empty string when nothing matched, but its result is then ignored.
     */
    public int ExtractResultsFromPage(String pageSource, String query) throws Exception
    {
        Matcher m = kNoResultsPattern.matcher(pageSource);
        
        String sourceOK = new String("");
        int noResults = 0;
        if (m.find()) {
            sourceOK = m.group(1);
            noResults = 1;
        }
        
        String result  = GetSearchResults(sourceOK);
        
        if (noResults != 0)
            return Integer.parseInt(result, 10);
        else
            return 0;
    }
        
    /**
     * Built once from the keys of mImagePaths, which holds only kName.
     */
    public ArrayList GetSubSearchEngineList()
    {
        if (mSubSearchEngineList == null)
        {
            mSubSearchEngineList = new ArrayList();
           
            Enumeration subSearchEngines = mImagePaths.keys();
            while(subSearchEngines.hasMoreElements())
            {
                mSubSearchEngineList.add(subSearchEngines.nextElement());
            }
        }
        return mSubSearchEngineList;
    }

    public String GetNext(String pageSource, String query) throws Exception
    {
        return null;
    }

    public void GetURLsFromPage(String pageSource, ArrayList links, HashSet linksHash, String searchType) throws Exception
    {
        String encoding = "UTF-8";
        GetURLs(links, linksHash, pageSource, kRegExPattern, encoding);
    }

    /**
     * Paging ends exactly when the caller's result flag is false; the page number and source are
     * not inspected.
     */
    public boolean IsLastPage(int currentPage, String pageSource, String query, boolean result) throws Exception
    {
        return !result;
    }

    public String GetName()
    {
        return kName;
    }

    /**
     * A null name returns the default icon, loaded on first use. Other names are looked up in
     * mImagePaths, and their icons are cached in mImageObjects.
     */
    public ImageIcon GetImage(String internalName)
    {   
        if (internalName == null) {
            if (mImage == null)
                mImage = GetImageIcon(kImagePath);  
            return mImage;
        }
        
        String path = (String)mImagePaths.get(internalName);
        ImageIcon image = (ImageIcon)mImageObjects.get(internalName);
        
        if (image == null)
        {
            image = GetImageIcon(path);
            mImageObjects.put(internalName, image);
        }
        
        return image;
    }

    public String GetEncoding()
    {
        return "UTF-8";
    }
    
    public String GetImageName(String subEngineName)
    {
        return (String)mImagePaths.get(subEngineName);
    }

    public boolean IsUpdateAvailable() {
        return true;
    }
    
    public URL GetQueryURL(String word, int page, String filetype, Object param) {
        return null;
    }
    
    /**
     * Unlike GetQueryURL, the word is sent without the "link:" prefix, and unencoded if the
     * encoding is unsupported. The option stored under ZERO adds tp=e for index 0 or tp=ou for
     * index 1. A missing option or any other index adds no tp argument.
     */
    public URL GetQuery(String wordToSearch, String filetype,
        HashMap seParams, int page) throws MalformedURLException 
    {
        String mETBLink;
         try {
            mETBLink = URLEncoder.encode(wordToSearch, GetEncoding());
        } catch (UnsupportedEncodingException e) {
            mETBLink = wordToSearch;
        }

        String urlText = mSEURL + "/pesquisa/index.php?p=" + mETBLink + "&button=PESQUISAR" + "&ct=1&ce=1&cp=1&cd=1&cc=1";
        urlText += "&tr=" + (page + 1);
        
        SEParameter um = (SEParameter) seParams.get(ZERO);
        if (um != null)
        {
            switch(um.GetSelectedIndex())
            {
                case 0: //all words
                    urlText += "&tp=e";
                    break;
                case 1: //any word
                    urlText += "&tp=ou";
                    break;
            }
        }
        
        return new URL(urlText);
    }
    
    /**
     * Built on the first call and shared by every sub-engine name. Its one key, ZERO, maps to the
     * value list {ZERO, ONE}, matching the two texts in GetValueDescription.
     */
    public HashMap GetQueryParameters(String subSEName) {
        if (mSEParameters == null)
            BuildSEParameters();
        return mSEParameters; 
    }    
    
    public String GetParameterDescription(String subSEName, int param) {
        return Message.Arg(GetResourceBundle(), "search.using");
    }    
    
    /**
     * Only index chooses the text; any index other than 0 or 1 returns null.
     */
    public String GetValueDescription(String subSEName, int paramIndex, int index) {
        switch(index) {
            case 0:
                return Message.Arg(GetResourceBundle(), "all.words");
            case 1:
                return Message.Arg(GetResourceBundle(), "any.word");
        }
        return null;
    }
  
    public int GetMaxParameterIndex() {
        return 1;
    }
    
    public int[] GetParameterType(int name) {
        return new int[] {0, 1};
    }
    
    /**
     * Replaces any earlier map; GetQueryParameters calls this only while mSEParameters is null.
     */
    public void BuildSEParameters()
    {
        mSEParameters = new HashMap();
        ArrayList searchUsing = new ArrayList();
        
        searchUsing.add(ZERO);
        searchUsing.add(ONE);
        mSEParameters.put(ZERO, searchUsing);
    }

}
