package com.evdevel.linkmanager.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.ImageIcon;

/**
 * Interface that SearchEngines must implement.
 */ 
public interface ISearchEngine
{   
    /**
     * Constructs a query URL for the search engine.
     * 
     * @param keyword
     *                keyword to look for
     * @param numberOfResults
     * @param encoding
     * @throws MalformedURLException
     * @throws UnsupportedEncodingException
     */
    public URL GetQueryURL(String keyword, int numberOfResults, String encoding)
            throws MalformedURLException, UnsupportedEncodingException;
    
    /**
     * Constructs a query URL for the search engine.
     * 
     * @param keyword 
     * 			  the string asociated with the search
     * @param numberOfResults 
     * @param encoding 
     * @param extra
     * @return URL of the Search engine + query string
     * @throws MalformedURLException
     * @throws UnsupportedEncodingException
     */
    public URL GetQueryURL(String keyword, int numberOfResults, String encoding, Object extra)
    throws MalformedURLException, UnsupportedEncodingException;
    
    /**
     * This method is used to get the "Next" link from the page, the returned String object helps
     * extracting de next page
     * @param page
     * @param pageCounter
     */
    public String GetNext(String page, String pageCounter) throws Exception;
    
    /**
     * Extracs match URLs number from given HTML.
     *
     * @param data
     *      HTML data.
     */
    public int ExtractResultsFromPage(String data, String baseURL) throws Exception;
    
    /**
     * Returns the name of the search engine.
     */
    public String GetName();
    
    /**
     * Returns the image representative for the search engine.
     */
    public ImageIcon GetImage(String language);
    
    /**
     * Collects the result URLs from the given page.
     */
    public void GetURLsFromPage(String data, ArrayList<URL> domainResult,
            HashSet<String> foundURLs, String baseURL) throws Exception;
    
    /**
     * Searches given HTML code and return true if there is no link to next page
     * 
     * @param numberOfEntriesOnPage
     * @param search
     * @param data
     * @param isFirstPage 
     * 		Sometimes the first page (when we search the first time) is different than the following pages
     * 		for some of the engines, so when we serch the first time we set the isFirst param to true
     * 		so we can parse the first page differently 
     */
    public boolean IsLastPage(int numberOfEntriesOnPage, String search,
            String data, boolean isFirstPage) throws Exception;
    
    //get display name for the given language
    public String GetDisplayName(String language);
    
    //returns the used encoding type
    public String GetEncoding();
    
    /**
     * Raw list; its element type is not fixed by this interface.
     */
    public ArrayList GetSubSearchEngineList();
    /**
     * check if update is available
     */
    
    public boolean IsUpdateAvailable();
}
