/*
 * Registers the 7Search keyword-suggestion source and supplies its display label and tool URL,
 * whatever name is passed.
 */
package com.evdevel.awebrank.keywordsuggest;

public class SevenSearch extends KeywordSuggest
{
    private static final String kSevenSearch = "7Search"; 
    
    private static final String kImagePath = "com/evdevel/awebrank/keywordsuggest/sevensearch.gif";
    
    private static final String kUrl = 
            "http://conversion.7search.com/scripts/advertisertools/keywordsuggestion.aspx";
    /**
     * Group 1 is the link text inside the first cell's FONT tag, and group 2 is the second cell's
     * FONT text; both use [^>]*?, so neither can contain a '>' character.
     */
    private static final String kRegExMozilla = 
            "<TR[^>]*?>\\s*<TD[^>]*?>\\s*<FONT[^>]*?>\\s*<A href=(?:\"|')*[^>]*?(?:\"|')*>([^>]*?)</A>\\s*</FONT>\\s*" +
            "</TD>\\s*<TD[^>]*?><FONT[^>]*?>([^>]*?)</FONT></TD>" ;
                   
    public SevenSearch()
    {
        mHasPriority = true;
        mPriorityFirst = false;
        AddKeywordSuggestSource( kSevenSearch, kImagePath, kRegExMozilla);
    }

    @Override
    public String GetDisplay( String aName )
    {
        return "7Search";
    }

    @Override
    public String GetURL( String aName )
    {
        return kUrl;
    }

}
