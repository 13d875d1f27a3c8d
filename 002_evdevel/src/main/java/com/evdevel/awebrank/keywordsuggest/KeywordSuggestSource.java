/*
 * Holds one source's name, icon resource path, extraction regex and an optional regex that selects
 * part of the page. The fields are set only by the constructors and have no setters.
 * KeywordSuggest stores instances by name and reads the two regexes in GetResultsFromPage.
 */
package com.evdevel.awebrank.keywordsuggest;

/**
 * Clasa ce contine defalte pentru sursa de keywordSuggest
 */
public class KeywordSuggestSource 
{
    /** Numele regexp-ului */
     private String mName;

    /** Calea imaginii */
    private String mImagePath;

    /** Regexp-ul asociat */
    private String mRegExpMozilla;
    
    /** Regexp-ul care selecteaza partea din pagina analizata */
    private String mOmitRegExp;

    public KeywordSuggestSource(String name, String imagePath, String RegExpMozilla,
                                String omitRegExp) 
    {
        mName = name;
        mImagePath = imagePath;
        mRegExpMozilla = RegExpMozilla;
        mOmitRegExp = omitRegExp;
    }

    /**
     * Passing null as the omit regex makes GetResultsFromPage scan the whole page.
     */
    public KeywordSuggestSource(String resTitle, String imagePath, String RegExpMozilla) 
    {
        this(resTitle, imagePath, RegExpMozilla, null);
    }

    public String GetSourceName() 
    {
        return mName;
    }

    public String GetImagePath() 
    {
        return mImagePath;
    }

    public String GetRegExpMozilla() 
    {
        return mRegExpMozilla;
    }
    
    /**
     * When this is non-null, group 1 of its first match becomes the text that is scanned. If it
     * does not match, the whole page is used.
     */
    public String GetOmitRegEx() 
    {
        return mOmitRegExp;
    }

}
