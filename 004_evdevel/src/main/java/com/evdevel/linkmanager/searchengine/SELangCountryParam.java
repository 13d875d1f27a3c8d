/*
 * Holds one search's region choice for GetQuery: two flags say whether to limit by country or by
 * language, and two codes say which one. Both flags start false and both codes start null.
 */
package com.evdevel.linkmanager.searchengine;

public class SELangCountryParam {

	private boolean mSearchInCountry = false;
	private boolean mSearchInLanguage = false;

	private String mSearchCountry;
	private String mSearchLang;

	public SELangCountryParam() {
	}

	public void SetSearchInCoutry(boolean p_SearchInCountry) {
		mSearchInCountry = p_SearchInCountry;
	}

	public void SetSearchInLanguage(boolean p_SearchInLanguage) {
		mSearchInLanguage = p_SearchInLanguage;
	}

	/**
	 * Clears both flags, so GetWebSearch becomes true, but keeps any stored codes.
	 */
	public void SetWebSearch() {
		mSearchInCountry = false;
		mSearchInLanguage = false;
	}

	public boolean GetSearchInCountry() {
		return mSearchInCountry;
	}

	public boolean GetSearchInLanguage() {
		return mSearchInLanguage;
	}

	public boolean GetWebSearch() {
		return (!mSearchInCountry && !mSearchInLanguage);
	}

	public void SetSearchCountry(String p_Country) {
		mSearchCountry = p_Country;
	}

	public String GetSearchCountry() {
		return mSearchCountry;
	}

	public void SetSearchLang(String p_lang) {
		mSearchLang = p_lang;
	}

	public String GetSearchLanguage() {
		return mSearchLang;
	}
}
