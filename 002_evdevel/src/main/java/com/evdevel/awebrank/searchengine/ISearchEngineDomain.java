/*
 * Supplies a search engine's domain and whether redirects should be followed.
 */
package com.evdevel.awebrank.searchengine;

public abstract interface ISearchEngineDomain
{

	public abstract  String GetSearchEngineDomain();
	public abstract boolean GetFolowRedirects ();}
