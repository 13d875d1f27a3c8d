/*
 * Registers the Yahoo keyword-suggestion source and returns its fixed label and signup URL for any
 * name.
 */
package com.evdevel.awebrank.keywordsuggest;

public class Yahoo extends KeywordSuggest
{
    private static final String kYahoo = "Yahoo";
    static private final String kImagePath
        = "com/evdevel/awebrank/searchengine/yahoo.gif";

    private static final String kUrl 
            = "https://signup13.marketingsolutions.yahoo.com/signupui/signup/loadSignup.do";  
    /**
     * Group 1 is the first cell's content. Group 2 skips a leading range and a trailing &nbsp;
     * span, so a cell holding "1,200 - 5,000" yields 5,000.
     */
    private static final String kRegEx
        = "<tr[^>]*?><td[^>]*?>(.*?)</td><td[^>]*?>(?:\\d+(?:,\\d+)*\\s+-\\s+)*(.*?)(?:<span[^>]*?>&nbsp;</span>)*</td>";
    public Yahoo()
    {
        mHasPriority = true;
        mPriorityFirst = false;

        AddKeywordSuggestSource( kYahoo, kImagePath, kRegEx );
    }

    @Override
    public String GetDisplay( String aName )
    {
        return "Yahoo";
    }

    @Override
    public String GetURL( String aName )
    {
        return kUrl;
    }

}
