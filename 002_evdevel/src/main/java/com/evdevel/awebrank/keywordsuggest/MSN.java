/*
 * Registers one keyword-suggestion source, shown as Bing. Its regular expression reads each row
 * through two groups: the span text of a cell whose id ends in _Keyword, then the span text of the
 * next cell whose id ends in _Searchs.
 */
package com.evdevel.awebrank.keywordsuggest;

public class MSN extends KeywordSuggest
{
    private static final String kMsn = "MSN";
    static private final String kImagePath = "com/evdevel/awebrank/searchengine/bing.gif";
    private static final String kUrl = "https://adcenter.microsoft.com/customer/SignupPreview.aspx";
    private static final String kRegEx = 
        "<td\\s+class=\"gridColumnGroupStart\"\\s+" +
        "id=\"[^\"]*?_Keyword\"[^>]*?><span[^>]*?>(.*?)</span></td><td\\s+class=\"gridColumnGroupStart\"\\s+" +
        "id=\"[^\"]*?_Searchs\"[^>]*?><span[^>]*?>(.*?)</span></td>";
        
    public MSN()
    {
        mHasPriority = true;
        mPriorityFirst = false;
        AddKeywordSuggestSource( kMsn, kImagePath, kRegEx );
    }

    @Override
    public String GetDisplay( String aName )
    {
        // The same label is returned whatever name is passed, since only one source is registered.
        return "Bing";
    }

    @Override
    public String GetURL( String aName )
    {
        return kUrl;
    }
}
