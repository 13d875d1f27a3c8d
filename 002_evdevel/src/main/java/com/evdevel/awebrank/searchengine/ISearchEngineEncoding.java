package com.evdevel.awebrank.searchengine;

/**
 *The search engine may support a specific encoding
 */
public interface ISearchEngineEncoding
{
   /**
    * Implement this method including your specific encoding
    */
   public abstract String GetEncoding(String aSearchEngine);
}
