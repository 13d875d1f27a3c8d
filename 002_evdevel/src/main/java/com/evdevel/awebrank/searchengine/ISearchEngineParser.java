/*
 * Declares three parsing steps over page content: finding a next-page string, collecting URLs, and
 * deciding whether a page is the last.
 */
package com.evdevel.awebrank.searchengine;

import java.util.ArrayList;

public interface ISearchEngineParser
{
	public String GetNext(String pPageContent, String pSearchEngine)
		throws Exception;
	/**
	 * Nothing is returned, so results can only come back through the caller's list.
	 */
	public void GetURLsFromPage(
		String pContent,
		ArrayList pURLList,
		String pSearchEngine)
		throws Exception;
	public boolean IsLastPage(
		int pNumberOfLinks,
		String pNextURL,
		String pEngineType,
		boolean pTestsNoNext)
		throws Exception;
}
