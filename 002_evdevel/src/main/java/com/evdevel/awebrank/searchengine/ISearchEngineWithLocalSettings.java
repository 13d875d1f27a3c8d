/*
 * Declares one method that records a search engine's language, country, description and category.
 */
package com.evdevel.awebrank.searchengine;

public interface ISearchEngineWithLocalSettings 
{
  public void AddSearchEngineLocale(String aSearchEngine, String aLanguage,
				    String aCountry, String aDescription,
				    String aCategory);
}
