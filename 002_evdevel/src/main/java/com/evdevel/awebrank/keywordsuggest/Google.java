/*
 * Registers fourteen keyword-suggestion sources with the base class: thirteen default and country
 * sources that share kRegEx, and one search-based source that uses kRegExSB. Each name constant is
 * both the key in the base-class source map and the string that GetDisplay and GetURL compare
 * against. Those two methods return a label and an address for a name, and fall back to the
 * default entry for any name they do not recognise. Each regex captures the keyword in group 1 and
 * a second value in group 2, matching the priority flags set in the constructor.
 */
package com.evdevel.awebrank.keywordsuggest;

public class Google extends KeywordSuggest 
{
    /**
     * Nume surse de date si imaginea pentru sursa de date
     */
    private static final String kGoogle       = "Google";
    /**
     * These names must stay distinct, because the base class stores sources in a HashMap keyed by
     * name and a duplicate would overwrite an earlier entry.
     */
    private static final String kGoogleComAU  = "Google.com.au";
    private static final String kGoogleComBR  = "Google.com.br";
    private static final String kGoogleDK     = "Google.dk";
    private static final String kGoogleFR     = "Google.fr";
    private static final String kGoogleIT     = "Google.it";
    private static final String kGoogleNL     = "Google.nl";
    private static final String kGoogleAT     = "Google.at";
    private static final String kGooglePT     = "Google.pt";
    private static final String kGoogleES     = "Google.es";
    private static final String kGoogleCH     = "Google.ch";
    private static final String kGoogleUK     = "Google.co.uk";
    private static final String kGoogleDE     = "Google.de";
    private static final String kGoogleSB     = "Google.Search-Based";    
    /**
     * This icon is used only by the default source; the country sources use the flag icons defined
     * in the base class.
     */
    private static final String kImagePathGoogle = "com/evdevel/awebrank/searchengine/google.gif";
    /**
     * Url-urile si expresiile regulate 
     */
    private static final String kUrl                    = "https://adwords.google.com/select/KeywordToolExternal";
    /**
     * Each country address pairs with one name constant in GetURL, and kUrl serves the default
     * source and any unknown name.
     */
    private static final String kComAUUrl               = "https://adwords.google.com.au/select/KeywordToolExternal";
    private static final String kComBRUrl               = "https://adwords.google.com.br/select/KeywordToolExternal";
    private static final String kDKUrl                  = "https://adwords.google.dk/select/KeywordToolExternal";
    private static final String kFRUrl                  = "https://adwords.google.fr/select/KeywordToolExternal";
    private static final String kITUrl                  = "https://adwords.google.it/select/KeywordToolExternal";
    private static final String kNLUrl                  = "https://adwords.google.nl/select/KeywordToolExternal";
    private static final String kATUrl                  = "https://adwords.google.at/select/KeywordToolExternal";
    private static final String kPTUrl                  = "https://adwords.google.pt/select/KeywordToolExternal";
    private static final String kESUrl                  = "https://adwords.google.es/select/KeywordToolExternal";
    private static final String kCHUrl                  = "https://adwords.google.ch/select/KeywordToolExternal";
    private static final String kUKUrl                  = "https://adwords.google.co.uk/select/KeywordToolExternal";
    private static final String kDEUrl                  = "https://adwords.google.de/select/KeywordToolExternal";
    /**
     * This page has a different row layout, so it is parsed with kRegExSB rather than kRegEx.
     */
    private static final String kSBUrl                  = "http://www.google.com/sktool/";
    /**
     * The regex accepts two row layouts. In the first, the keyword follows a c0 cell, one data
     * cell is skipped, and the text of the next data cell is captured. In the second, the keyword
     * is the link text in a dataTable row, with span tags skipped, and the numeric cell is
     * captured. Only the two groups capture; the other groups are non-capturing. The base class
     * compiles it case-insensitively, so TR and tr both match.
     */
    private static final String kRegEx                  =   "(?:<TR[^>]*?>\\s*<TD\\s*class=(?:\"|')*c0(?:\"|')*>\\s*|<tr[^>]*?\\s+class=\"dataTable\"[^>]*?>.*?<a\\s+href=[^>]*?>(?:<span[^>]*?>)*)"
                                                            + "(.*?)(?:</TD>.*?<TD\\s+class=(?:\"|')*data(?:\"|')*>[^\"]*?</TD>.*?<TD\\s+class=(?:\"|')*data(?:\"|')*>|(?:</span>)*</a>.*?<td\\s+class=\"aw-td body-td aw-table-body-numericCell\"\\s+align=\"right\">)"
                                                            + "([^>]*?)(?:</TD>|</td>)";
    /** Search-Based Google KST */
    private static final String kRegExSB = "<tr[^>]*(?:class=\"ltas-list-item\"[^>]*)*keyword=\"([^\"]*)\"[^>]*(?:class=\"ltas-list-item\"[^>]*)*>.*?<td\\s+[^>]*jscontent=\"traffic_f\">([^<]*)</td>";
    /**
     * Imaginea pentru Search-Based KST
     */
    protected static final String kImagePathSB = "com/evdevel/awebrank/keywordsuggest/sb.gif";


    /**
     * Setting mPriorityFirst to false makes GetResultsFromPage take group 1 as the keyword and
     * group 2 as the second value, which is the order both regexes use.
     */
    public Google()
    {
        mHasPriority = true;
        mPriorityFirst = false;
        AddKeywordSuggestSource(kGoogle, kImagePathGoogle, kRegEx);
        AddKeywordSuggestSource(kGoogleComAU, kImagePathAU, kRegEx);
        AddKeywordSuggestSource(kGoogleComBR, kImagePathBR, kRegEx);
        AddKeywordSuggestSource(kGoogleDK, kImagePathDK, kRegEx);
        AddKeywordSuggestSource(kGoogleFR, kImagePathFR, kRegEx);
        AddKeywordSuggestSource(kGoogleIT, kImagePathIT, kRegEx);
        AddKeywordSuggestSource(kGoogleNL, kImagePathNL, kRegEx);
        AddKeywordSuggestSource(kGoogleAT, kImagePathAT, kRegEx);
        AddKeywordSuggestSource(kGooglePT, kImagePathPT, kRegEx);
        AddKeywordSuggestSource(kGoogleES, kImagePathES, kRegEx);
        AddKeywordSuggestSource(kGoogleCH, kImagePathCH, kRegEx);
        AddKeywordSuggestSource(kGoogleUK, kImagePathUK, kRegEx);
        AddKeywordSuggestSource(kGoogleDE, kImagePathDE, kRegEx);
        // kRegExSB takes the keyword from the row's keyword attribute and the second value from
        // the traffic_f cell.
        AddKeywordSuggestSource(kGoogleSB, kImagePathSB, kRegExSB);
    }

    /**
     * The source is compared with equals, so a null source throws NullPointerException. Any name
     * not listed, including kGoogle, gets "Google"; for example "Google.fr" returns "Google
     * France".
     */
    public String GetDisplay(String source) 
    {
        if (source.equals(kGoogleComAU)) return "Google Australia";
        if (source.equals(kGoogleComBR)) return "Google Brazil";
        if (source.equals(kGoogleDK)) return "Google Denmark";
        if (source.equals(kGoogleFR)) return "Google France";
        if (source.equals(kGoogleIT)) return "Google Italy";
        if (source.equals(kGoogleNL)) return "Google Netherlands";
        if (source.equals(kGoogleAT)) return "Google Osterreich";
        if (source.equals(kGooglePT)) return "Google Portugal";
        if (source.equals(kGoogleES)) return "Google Spain";
        if (source.equals(kGoogleCH)) return "Google Switzerland";
        if (source.equals(kGoogleUK)) return "Google UK";
        if (source.equals(kGoogleDE)) return "Google Germany";
        if (source.equals(kGoogleSB)) return "Google Search-Based";
        return "Google";
    }

    /**
     * This mirrors GetDisplay. "Google.co.uk" returns kUKUrl, and any other unmatched name returns
     * kUrl. The order of the checks does not matter because the names are distinct.
     */
    public  String GetURL(String source) 
    {
        if (source.equals(kGoogleComAU)) return kComAUUrl;
        if (source.equals(kGoogleComBR)) return kComBRUrl;
        if (source.equals(kGoogleDK)) return kDKUrl;
        if (source.equals(kGoogleFR)) return kFRUrl;
        if (source.equals(kGoogleIT)) return kITUrl;
        if (source.equals(kGoogleNL)) return kNLUrl;
        if (source.equals(kGoogleAT)) return kATUrl;
        if (source.equals(kGooglePT)) return kPTUrl;
        if (source.equals(kGoogleES)) return kESUrl;
        if (source.equals(kGoogleCH)) return kCHUrl;
        if (source.equals(kGoogleUK)) return kUKUrl;
        if (source.equals(kGoogleDE)) return kDEUrl;
        if (source.equals(kGoogleSB)) return kSBUrl;
        return kUrl;
    }
}
