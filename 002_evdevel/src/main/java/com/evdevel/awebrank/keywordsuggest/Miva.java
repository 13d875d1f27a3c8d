/*
 * Registers six Miva keyword-suggestion sources, one per country, each with its own flag image. It
 * maps a source name back to a display label and a URL. Five sources share one row pattern, and
 * the US source gets its own because its table puts the captured values in different cells.
 * GetDisplay and GetURL compare the name against the same constants, so a source added in the
 * constructor also needs a branch in both; without one it falls into the UK default.
 */
package com.evdevel.awebrank.keywordsuggest;

public class Miva  extends KeywordSuggest
{
    private static final String kMivaUS = "Miva.us";
    private static final String kMivaUK = "Miva.uk";
    private static final String kMivaDE = "Miva.de";
    private static final String kMivaIT = "Miva.it";
    private static final String kMivaES = "Miva.es";
    private static final String kMivaFR = "Miva.fr";

    private static final String kUSUrl = "https://adcenter.us.miva.com/SignupAddKeywords.aspx";

    private static final String kUKUrl = "https://account.uk.miva.com/advertiser/Account/Popups/KeywordGenBox.asp";

    private static final String kDEUrl = "https://account.de.miva.com/advertiser/Account/Popups/KeywordGenBox.asp";

    private static final String kITUrl = "https://account.it.miva.com/advertiser/Account/Popups/KeywordGenBox.asp";
    
    private static final String kESUrl = "https://account.es.miva.com/advertiser/Account/Popups/KeywordGenBox.asp";
    
    private static final String kFRUrl = "https://account.fr.miva.com/advertiser/Account/Popups/KeywordGenBox.asp";
        
    /**
     * Matches a TR holding two cells with class tb1_item. Group 1 is the first cell's text with
     * any wrapping anchor tag dropped, and group 2 is the second cell's content.
     */
    private static final String kRegEx = 
        "<TR>\\s*" +
        "<TD[^>]*?class=(?:\"|')*tb1_item[^>]*?>(?:<A\\s+href=(?:\"|')*[^\"]*?(?:\"|')*>)*(.*?)(?:</A>)*</TD>\\s*" +
        "<TD[^>]*?class=(?:\"|')*tb1_item[^>]*?>(.*?)</TD>\\s*" +
        "</TR>";
        
    /**
     * In the US layout the first cell's link text is matched but not captured, so group 1 is the
     * second cell and group 2 is the third.
     */
    private static final String kRegExUS = 
        "<tr[^>]*?>\\s*<td><a\\s+href=(?:\"|')*[^\"]*?(?:\"|')*[^>]*?>[^<]*?</a></td><td[^>]*?>(.*?)</td>" +
        "<td>(.*?)</td>";   
        
    public Miva()
    {
        mHasPriority = true;
        mPriorityFirst = false;
        AddKeywordSuggestSource( kMivaUK,
                                 "com/evdevel/awebrank/searchengine/uk.gif",
                                 kRegEx);
        AddKeywordSuggestSource( kMivaDE,
                                 "com/evdevel/awebrank/searchengine/de.gif",
                                 kRegEx);
        AddKeywordSuggestSource( kMivaIT,
                                 "com/evdevel/awebrank/searchengine/it.gif",
                                kRegEx);
        AddKeywordSuggestSource( kMivaES,
                                 "com/evdevel/awebrank/searchengine/es.gif",
                                kRegEx);   
        AddKeywordSuggestSource( kMivaFR,
                                 "com/evdevel/awebrank/searchengine/fr.gif",
                                 kRegEx);                            
        AddKeywordSuggestSource( kMivaUS,
                                 "com/evdevel/awebrank/searchengine/us.gif",
                                 kRegExUS );        
       
    }

    @Override
    public String GetDisplay( String aName )
    {
        // Any name other than the five tested, including Miva.uk or an unknown name, gets the UK
        // label; a null name throws NullPointerException from equals.
        if ( aName.equals( kMivaDE ) )
            return "Miva Germany";
        else if ( aName.equals( kMivaIT ) )
            return "Miva Italy";
        else if ( aName.equals( kMivaES ) )
            return "Miva Spain";
        else if ( aName.equals( kMivaFR ) )
            return "Miva France";
        else if ( aName.equals( kMivaUS ) )
            return "Miva USA";
        else
            return "Miva UK";
    }

    @Override
    public String GetURL( String aName )
    {
        // This has the same fallback as GetDisplay, so an unmatched name gets the UK URL.
        if ( aName.equals( kMivaDE ) )
            return kDEUrl;
        else if ( aName.equals( kMivaIT ) ) 
            return kITUrl;
        else if ( aName.equals( kMivaES ) ) 
            return kESUrl;        
        else if ( aName.equals( kMivaFR ) ) 
            return kFRUrl;                
        else if ( aName.equals( kMivaUS ) ) 
            return kUSUrl;
        else
            return kUKUrl;
    }
    
}
