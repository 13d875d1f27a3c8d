/*
 * Holds a search scope: flags for restricting a search to a country or a language, plus the chosen
 * country and language codes. Flags and codes are set independently, so clearing a flag keeps the
 * stored code. Metacrawler.GetQuery reads the language flag and code to add a lang parameter.
 */
package com.evdevel.linkmanager.searchengine;

public class SELangCountryParam
{
	private boolean mSearchInCountry = false;
	private boolean mSearchInLanguage = false;
	private String mSearchCountry;
	private String mSearchLang;
	
	public SELangCountryParam ()
	{
	}
	public void SetSearchInCoutry(boolean aSearchInCountry)
	{
		this.mSearchInCountry = aSearchInCountry;
	}
	public void SetSearchInLanguage(boolean aSearchInLanguage)
	{
		this.mSearchInLanguage = aSearchInLanguage;
	}
	public void SetWebSearch()
	{
		mSearchInCountry = false;
		mSearchInLanguage = false;
	}
	public boolean GetSearchInCountry()
	{
		return mSearchInCountry;
	}
	public boolean GetSearchInLanguage()
	{
		return mSearchInLanguage;
	}
	public boolean GetWebSearch()
	{
		// True only when both flags are off, which SetWebSearch arranges.
		return !mSearchInCountry && !mSearchInLanguage;
	}
	public void SetSearchCountry(String aSearchCountry)
	{
		mSearchCountry = aSearchCountry;
	}
	public String GetSearchCountry()
	{
		return mSearchCountry;
	}
	public void SetSearchLang(String aLang)
	{
		mSearchLang = aLang;
	}
	public String GetSearchLanguage()
	{
		return mSearchLang;
	}

}
