package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.ImageIcon;

/**
 * Interface that search engines must implement. One engine serves several sub-engines (for
 * example "Google", "Google.lang", "Google UK"); the methods that take a name take the sub-engine
 * name.
 */
public interface ISearchEngine
{
    /**
     * Returns the name of the engine, the key the registry stores it under.
     */
    public String GetName();

    /**
     * Returns the names of the sub-engines this engine serves.
     */
    public ArrayList GetSubSearchEngineList();

    /**
     * Returns the name shown for the given sub-engine.
     */
    public String GetDisplayName(String aSearchEngine);

    /**
     * Returns the image representative for the given sub-engine.
     */
    public ImageIcon GetImage(String aSearchEngine);

    /**
     * Returns the encoding of the result pages.
     */
    public String GetEncoding();

    /**
     * Returns the category of the sub-engine (general, directory, meta, blog ...).
     */
    public String GetCategory(String aSearchEngine);

    /**
     * Returns the languages the sub-engine searches in.
     */
    public String[] GetLanguage(String aSearchEngine);

    /**
     * Returns the countries the sub-engine searches in.
     */
    public String[] GetCountry(String aSearchEngine);

    /**
     * Tells whether the sub-engine can restrict its search to a country.
     */
    public boolean GetSearchInCountry(String aSearchEngine);

    /**
     * Tells whether the sub-engine can restrict its search to a language.
     */
    public boolean GetSearchInLanguage(String aSearchEngine);

    /**
     * Constructs the query URL of the given results page for the sub-engine.
     */
    public URL GetQueryURL(Query aQuery, int aPageNumber, String aSearchEngine)
            throws MalformedURLException, UnsupportedEncodingException;

    /**
     * Appends the result URLs found in the page to aResult and returns true when the page is
     * the last one.
     */
    public boolean ExtractURLsFromPage(String aPage, ArrayList aResult, String aSearchEngine)
            throws Exception;
}
