package com.evdevel.linkmanager;

import com.evdevel.linkmanager.searchengine.SearchEngine;

import java.util.ResourceBundle;

/**
 * The program's one manager of the link search engines (Application.GetSearchEngineManager()).
 * The engines themselves are the plug-ins in com.evdevel.linkmanager.searchengine; each project
 * names the ones it asks (Project.SEARCH_ENGINES).
 */
public class SearchEngineManager
{
    /**
     * The engines' message bundle (engine, country and language names).
     */
    public ResourceBundle getBundle()
    {
        // Asks on each call; the manager holds no bundle or other state of its own.
        return SearchEngine.GetResourceBundle();
    }
}
