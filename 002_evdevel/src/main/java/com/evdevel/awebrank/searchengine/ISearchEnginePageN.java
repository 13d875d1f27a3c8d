/*
 * Declares building a query URL from a query, a page number and an engine string, and mapping a
 * position to an approximate page.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

public interface ISearchEnginePageN
{
	/**
	 * Building the URL can fail on a malformed URL or an unsupported character encoding.
	 */
	URL	GetQueryURLForPageN(Query pQuery, int pPage, String pSearchEngine)
		throws MalformedURLException, UnsupportedEncodingException;
	int GetPageAproximationForPosition(int pPosition);
}
