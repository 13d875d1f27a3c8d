package com.evdevel.awebrank.searchengine;

 /**
 * A search engine that can tell whether it has banned the searches
 */
public interface ISearchEngineBan
{
	/**
	 * Defines if search engine was banned
	 */
	public boolean IsBanned(String aSearchEngineName); 
	
	/**
	 * The overload takes a number instead of an engine name to decide whether searches were
	 * banned.
	 */
	public boolean IsBanned(int aNumber);
}
