/*
 * Registers a single keyword-suggestion source whose regex captures the first table cell's text in
 * group 1 and the second cell's link text in group 2. Because mHasPriority is true and
 * mPriorityFirst is false, the base class reads group 1 as the keyword and group 2 as the second
 * value. GetDisplay and GetURL ignore their argument.
 */
package com.evdevel.awebrank.keywordsuggest;

public class AMPKeywords extends KeywordSuggest 
{
    private static final String kAMPKeywords = "AMPKeywords";    
    private static final String kUrl = "http://www.ampkeywords.com/us/servlet/amp/template/KST.vm";
    private static final String kImagePath = "com/evdevel/awebrank/keywordsuggest/ampkeywords.gif";    
    private static final String kRegEx ="<tr\\s+class=\"*blueborder\"*>\\s*<td>\\s*(.*?)\\s*</td>\\s*<td><a[^>]*?>(.*?)</a></td>";

    public AMPKeywords()
    {
        mHasPriority = true;
        mPriorityFirst = false;         
        AddKeywordSuggestSource(kAMPKeywords, kImagePath, kRegEx);
    }

    public String GetDisplay(String source) 
    {
        return "AMPKeywords";
    }

    public  String GetURL(String source) 
    {
        return kUrl;
    }
}
