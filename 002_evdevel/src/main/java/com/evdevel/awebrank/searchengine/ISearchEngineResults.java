/*
 * Declares extracting a results string from page content for an engine string.
 */
package com.evdevel.awebrank.searchengine;

public interface ISearchEngineResults
{
	String ExtractResultsFromPage(String pPageContent, String pSearchEngine)
		throws Exception;
}
