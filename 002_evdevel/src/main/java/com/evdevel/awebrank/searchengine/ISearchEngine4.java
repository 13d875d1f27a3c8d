/*
 * Declares the operations a search-engine adapter provides: building query URLs for a result page,
 * extracting result URLs or text from fetched page content, and finding the next page. Each method
 * also takes an engine name.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public abstract interface ISearchEngine4
{

    public abstract URL GetQueryURL1(Query query, int page,String engineName) throws MalformedURLException, UnsupportedEncodingException;   

    public abstract  String GetNext1(String page, String engineName) throws Exception;

    public abstract void Init();

    public abstract URL GetQueryURLForPageN1(Query query, int page, String engineName) throws MalformedURLException, UnsupportedEncodingException;

    /**
     * Found URLs come back through the caller's raw-typed list argument, not through a return
     * value.
     */
    public abstract void GetURLsFromPage1(String page,ArrayList urls, String engineName) throws Exception;

    public abstract  String ExtractResultsFromPage1(String page, String engineName) throws Exception ;

}
