/*
 * Holds the countries, languages, category and search flags of one sub-search engine, which the
 * engine classes look up by name and read through getters. The three package-private constructors
 * all chain to the five-argument one, so every instance has the base fields set, while the
 * language-country flag and image path are set only by their own constructors.
 */
package com.evdevel.awebrank.searchengine;

/**
 * Encapsulates search engine properties.
 */
public class SearchEngineProperties
{
	private String[] mCountry;	
	private String[] mLanguage;
	private String  mCategory;
	private boolean mSearchInCountry;
	private boolean mSearchInLanguage;
	/**
	 * Stays false unless the constructor taking the extra boolean is used.
	 */
	private boolean mSearchInLanguageCountry;
	/**
	 * Image resource path of the sub-engine; set only by the constructor that takes it.
	 */
	private String mImagePath;
	
	SearchEngineProperties(String[] aCountry, String[] aLanguage, String aCategory, boolean aSearchInCountry, boolean aSearchInLanguage)
	{
		mCountry         = aCountry;
		mCategory        = aCategory;
		mLanguage        = aLanguage;
		mSearchInCountry = aSearchInCountry;
		mSearchInLanguage= aSearchInLanguage;
	}
	
    SearchEngineProperties(String[] aCountry, String[] aLanguage, String aCategory, boolean aSearchInCountry, boolean aSearchInLanguage, boolean aSearchInLanguageCountry)
    {
        // Chaining first fills the five shared fields, so this constructor only adds the extra
        // flag.
        this(aCountry, aLanguage, aCategory, aSearchInCountry, aSearchInLanguage);
        mSearchInLanguageCountry = aSearchInLanguageCountry;
    }

    SearchEngineProperties(String[] aCountry, String[] aLanguage, String aCategory, boolean aSearchInCountry, boolean aSearchInLanguage, String aImagePath)
    {
        this(aCountry, aLanguage, aCategory, aSearchInCountry, aSearchInLanguage);
        mImagePath = aImagePath;
    }
	
	/**
	 * @return String[]
	 */
	public String[] getCountry()
	{
		// Returns the stored array reference itself, so changes to its elements are seen by every
		// holder of it.
		return mCountry;
	}

	/**
	 * @return String[]
	 */
	public String[] getLanguage()
	{
		return mLanguage;
	}

	/**
	 * @return boolean
	 */
	public boolean isSearchInLanguage()
	{
		return mSearchInLanguage;
	}
	
	/**
	 * @return boolean
	 */
	public boolean isSearchInCountry()
	{
		return mSearchInCountry;
	}
	
	/**
	 * @return boolean
	 */
	public boolean isSearchInLanguageCountry()
	{
		return mSearchInLanguageCountry;
	}
	
	public String getCategory()
	{
		return mCategory;
	}

	/**
	 * @return the image resource path of the sub-engine
	 */
	public String getImagePath()
	{
		// Null when the instance was built by a constructor without the image path argument.
		return mImagePath;
	}
}
