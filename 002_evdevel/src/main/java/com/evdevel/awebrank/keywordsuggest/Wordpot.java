/*
 * Registers the Wordpot keyword-suggestion source with its logo and home-page URL, returning the
 * same label and URL for any name.
 */
package com.evdevel.awebrank.keywordsuggest;

public class Wordpot extends KeywordSuggest
{
    private static final String kWordpot = "Wordpot"; 
    private static final String kUrl
            = "http://www.wordpot.com/";  
    private static final String kImagePath = 
            "com/evdevel/awebrank/keywordsuggest/wordpot.gif";

    /**
     * Group 1 is the text of a row's first link with class table_links; group 2 is the content of
     * the next span whose attributes contain Total_Search.
     */
    private static final String kRegEx = 
         "<tr[^>]*?>\\s*<td[^>]*?>\\s*<a[^>]*?class=\"*table_links\"*[^>]*?>(.*?)</a>.*?<span[^>]*?Total_Search[^>]*?>(.*?)</span>";
        
    public Wordpot()
    {
        mHasPriority = true;
        mPriorityFirst = false;
        AddKeywordSuggestSource( kWordpot, kImagePath, kRegEx );
    }

    @Override
    public String GetDisplay( String aName )
    {
        return "Wordpot";
    }

    @Override
    public String GetURL( String aName )
    {
        return kUrl;
    }
}
