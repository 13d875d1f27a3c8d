/*
 * Declares one method that returns an int array of options for an engine string.
 */
package com.evdevel.awebrank.searchengine;

public interface ISearchEngine3
{
	int[] GetPageOptions(String pSearchEngine);
}
