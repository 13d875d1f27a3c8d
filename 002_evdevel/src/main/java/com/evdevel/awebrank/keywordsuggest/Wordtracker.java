/*
 * Registers the Wordtracker keyword-suggestion source and returns its fixed label and URL for any
 * name.
 */
package com.evdevel.awebrank.keywordsuggest;

public class Wordtracker extends KeywordSuggest
{
    private static final String kWordtracker = "Wordtracker";
    private static final String kImagePath = 
            "com/evdevel/awebrank/keywordsuggest/wordtracker.gif";
    private static final String kUrl
        = "http://freekeywords.wordtracker.com/";
    /**
     * Accepts two cell layouts: the keyword text ends either in a parenthesised note closing the
     * cell, or in a closing label and a search span before a numeric cell. Group 1 is the keyword
     * with surrounding whitespace trimmed, and group 2 is the next cell's content.
     */
    private static final String kRegEx =
        "<td\\s+class=(?:'|\")(?:primary selectable|k)(?:'|\")>(?:\\s*<label for=[^>]*?>)*" +
        "\\s*(.*?)\\s*(?:\\([^\\)]*?\\)</td><td class=[^>]*?>|</label>\\s*<span class=(?:'|\")search(?:'|\")>\\([^\\)]*?\\)</span>\\s+</td>\\s+<td class=(?:'|\")numeric(?:'|\")>)(.*?)</td>";
    public Wordtracker()
    {
        mHasPriority = true;
        mPriorityFirst = false;
        AddKeywordSuggestSource( kWordtracker, kImagePath, kRegEx );
    }

    @Override
    public String GetURL( String aName )
    {
        return kUrl;
    }

    @Override
    public String GetDisplay( String aName )
    {
        return "Wordtracker";
    }
}
