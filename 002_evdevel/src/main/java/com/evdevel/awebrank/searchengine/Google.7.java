package com.evdevel.awebrank.searchengine;
import java.util.Hashtable;
import java.util.regex.Pattern;

/**
 * This class contains regular expressions composers and clients for GOOGLE.
 */
public class Google extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEngine3, ISearchEnginePageN,
        ISearchEngineParser, ISubmitter, ISearchEngine4, ISearchEngineWithLocalSettings, ISearchEngineBan {

	/** The google regex Page for standard queries */
    private static Pattern mRegEx;

    private Pattern GetRegExPattern() {
        // The pattern is compiled lazily and stored in a static field, so every instance shares
        // one compiled Pattern. Without locking, two threads may both compile it; each compiles
        // the same expression, and the last assignment wins. Group 1 is the result URL: it is the
        // href value, and it cannot cross a '>'.
        if (mRegEx == null)
            mRegEx = Pattern
                    .compile(
                            "(?:(?:<(?:div|li) class=g>(?:<!--m-->)?\\s*).*?(?:<td\\s+valign=top>)*|<(?:div|li) class=g[^>]*?>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)\\s*<h(?:3|2)\\s+class=r><a\\s+href=\"([^>]*?)\"\\s+(?:[^>]*?onmousedown=[^>]*?>|class=\\S+>)",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mRegEx;
    }

    /** Google Mobile: RegEx for checking if there are more pages. */
    private static Pattern mGoogleMobileNextRegEx;

    /** Google Mobile: RegEx pattern as text used for checking if there are more pages. */
    private Pattern GetGoogleMobileNextRegExPattern() {
        // The leading "<html.*" is greedy and DOTALL, so matching backtracks from the end of the
        // page. The captured link is the last "Next" anchor in the document rather than the first
        // one. The same holds for every other "<html.*" next-page pattern below.
        if (mGoogleMobileNextRegEx == null)
            mGoogleMobileNextRegEx = Pattern.compile(
                    "<html.*<a\\s+href=\"(.*?)\"\\s*>Next",
                    Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mGoogleMobileNextRegEx;
    }

    /** Google Mobile: RegEx for the Google mobile to resolve the results. */
    private static Pattern mGoogleMobileRegEx;

    /** Google Mobile: RegEx pattern as text used for resolving the results. */
    private Pattern GetGoogleMobileRegExPattern() {
        if (mGoogleMobileRegEx == null)
            mGoogleMobileRegEx = Pattern
                    .compile(
                            "<div\\s+class=\"padbottom\">\\s+<a\\s+href=\"(.*?)(?:\"|&amp;)",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mGoogleMobileRegEx;
    }

    /** Google Mobile FR: RegEx for checking if there are more pages. */
    private static Pattern mGoogleMobileFRNextRegEx;

    /** Google Mobile FR: RegEx pattern as text used for checking if there are more pages. */
    private Pattern GetGoogleMobileFRNextRegExPattern() {
        if (mGoogleMobileFRNextRegEx == null)
            mGoogleMobileFRNextRegEx = Pattern.compile(
                    "<html.*<a\\s+href=\"(.*?)\"\\s*>\\d+\\s+\\S+\\s+suivants",
                    Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mGoogleMobileFRNextRegEx;
    }

    /** Google Mobile ES: RegEx for checking if there are more pages. */
    private static Pattern mGoogleMobileESNextRegEx;

    /** Google Mobile ES: RegEx pattern as text used for checking if there are more pages. */
    private Pattern GetGoogleMobileESNextRegExPattern() {
        if (mGoogleMobileESNextRegEx == null)
            mGoogleMobileESNextRegEx = Pattern
                    .compile(
                            "<html.*<a\\s+href=\"(.*?)\"\\s*>\\d+\\s+resultados\\s+siguientes",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mGoogleMobileESNextRegEx;
    }

    /** Google Mobile DE: RegEx for checking if there are more pages. */
    private static Pattern mGoogleMobileDENextRegEx;

    /** Google Mobile DE: RegEx pattern as text used for checking if there are more pages. */
    private Pattern GetGoogleMobileDENextRegExPattern() {
        if (mGoogleMobileDENextRegEx == null)
            mGoogleMobileDENextRegEx = Pattern.compile(
                    "<html.*<a\\s+href=\"(.*?)\"\\s*>Weitere",
                    Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mGoogleMobileDENextRegEx;
    }

    /** Google Mobile IT: RegEx for checking if there are more pages. */
    private static Pattern mGoogleMobileITNextRegEx;

    /**
     * Google Mobile IT: RegEx pattern as text used for checking if there are more pages.
     */
    private Pattern GetGoogleMobileITNextRegExPattern() {
        if (mGoogleMobileITNextRegEx == null)
            mGoogleMobileITNextRegEx = Pattern
                    .compile(
                            "<html.*<a\\s+href=\"(.*?)\"\\s*>\\d+\\s+r.sultati\\s+successivi",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mGoogleMobileITNextRegEx;
    }

    /** Google Mobile JP: RegEx for resolving the results. */
    private static Pattern mGoogleMobileJPRegEx;

    /** Google Mobile JP: RegEx pattern as text used for resolving the results. */
    private Pattern GetGoogleMobileJPRegExPattern() {
        // The repeated "\S+&amp;(u=|q=)" prefix is skipped, so group 1 holds the target URL after
        // any redirect parameters. The capture stops at the closing quote or at the next "&amp;".
        // Two page layouts are accepted: a padbottom div, or a numbered accesskey anchor.
        if (mGoogleMobileJPRegEx == null)
            mGoogleMobileJPRegEx = Pattern
                    .compile(
                            "(?:<div\\s+class=\"padbottom\">\\s*<a\\s+href=\"|<b>\\d+\\s+</b><a\\s+accesskey=\"\\d+\"\\s+href=\")(?:\\S+&amp;(?:u=|q=))*(.*?)(?:\"|&amp;)",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mGoogleMobileJPRegEx;
    }

    /** Google Mobile JP: RegEx for checking if there are more pages. */
    private static Pattern mGoogleMobileJPNextRegEx;

    /** Google Mobile JP: RegEx pattern as text used for checking if there are more pages. */
    private Pattern GetGoogleMobileJPNextRegExPattern() {
        if (mGoogleMobileJPNextRegEx == null)
            mGoogleMobileJPNextRegEx = Pattern
                    .compile(
                            "<html.*href=\"([^>]*?)\">(?:[^<]*?)</a>\\s*&#187;",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mGoogleMobileJPNextRegEx;
    }

    /** Google Mobile JP: RegEx capturing the page content before the "PC" marker. */
    private static Pattern mGoogleMobileJPOmitRegEx;

    /** Google Mobile JP: RegEx pattern as text used for capturing the page content before the "PC" marker. */
    private Pattern GetGoogleMobileJPOmitRegExPattern() {
        // The lazy group captures everything from the opening html tag up to the first "<!--
        // -->PC" marker only. A page without the marker does not match at all.
        if (mGoogleMobileJPOmitRegEx == null)
            mGoogleMobileJPOmitRegEx = Pattern.compile(
                    "<html(.*?)<!-- -->PC",
                    Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mGoogleMobileJPOmitRegEx;
    }

	/** Google DE: The German Google uses a different regular expression for blogs */
    private static Pattern mBlogRegExDE;

    private Pattern GetRegBlogExPatternDE() {
        if (mBlogRegExDE == null)
            mBlogRegExDE = Pattern
                    .compile(
                            "(?:<p\\s+class=\"*g\"*></p>|</div>)<a\\s+href=\"(.*?)\"\\s+id=\"[^>]*?\">",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mBlogRegExDE;
    }

    /** The regex of blog searching */
    private static Pattern mBlogRegEx;

    private Pattern GetRegBlogExPattern() {
        if (mBlogRegEx == null)
            mBlogRegEx = Pattern
                    .compile(
                            "<a\\s+href=\"([^<]*?)\"\\s+id=\"p-\\d+\"",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mBlogRegEx;
    }

    /** The regex of news searching */
    private static Pattern mNewsRegEx;

    private Pattern GetRegNewsExPattern() {
        if (mNewsRegEx == null)
            mNewsRegEx = Pattern
                    .compile(
                            "<td\\s+valign=top\\s+class=j><div\\s+class=lh><a\\s+href=\"(.*?)\"\\s+id=\\S[-]",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mNewsRegEx;
    }

    /** The google regex for ads with <a id look for result */
    private static Pattern mRegExAdWords;

    private Pattern GetRegExAdWordsPattern1() {
        if (mRegExAdWords == null)
            mRegExAdWords = Pattern
                    .compile(
                            "(?:<a\\s+id=pa\\d+.*?|<br><font\\s+size\\s*=\\s*-1>)<(?:(?:font|span)\\s+class=a|cite)[^>]*?>(.*?)</(?:font|span|cite)>",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mRegExAdWords;
    }

    /** The google regex for ads with <a id look for result */
    private static Pattern mRegExAdWords2;

    private Pattern GetRegExAdWordsPattern2() {
        if (mRegExAdWords2 == null)
            mRegExAdWords2 = Pattern
                    .compile(
                            "<a\\s+id=an\\d+.*?<br><(?:(?:font|span)\\s+class=a|cite)[^>]*?>(.*?)</(?:font|span|cite)>",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mRegExAdWords2;
    }

    /** The google web search regex to look for ads (www.google.us/intl/es :es) */
    private static Pattern mRegExAdWordsUsaSpanish;

    private Pattern GetRegExAdWordsUsaSpanishPattern() {
        if (mRegExAdWordsUsaSpanish == null)
            mRegExAdWordsUsaSpanish = Pattern
                    .compile(
                            "</a><br><div\\s+class=std><span\\s+class=a>(.*?)</span>",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

        return mRegExAdWordsUsaSpanish;
    }

    /** The google web search UK regex 1 for ads */
    private static Pattern mRegExAdWordsUK;

    private Pattern GetRegExAdWordsPatternUK() {
        if (mRegExAdWordsUK == null)
            mRegExAdWordsUK = Pattern
                    .compile(
                            "<a\\s+id=pa\\d+.*?(?:</a><br><div\\s+class=std>)*<(?:span\\s+class=a|cite[^>]*?)>(.*?)</(?:span|cite)>",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

        return mRegExAdWordsUK;
    }

    /** The google web search UK regex 2 for ads */
    private static Pattern mRegExAdWordsUK2;

    private Pattern GetRegExAdWordsPatternUK2() {
        if (mRegExAdWordsUK2 == null)
            mRegExAdWordsUK2 = Pattern
                    .compile(
                            "<a\\s+id=an\\d+.*?<br><(?:span\\s+class=a|cite[^>]*?)>(.*?)</(?:span|cite)>",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

        return mRegExAdWordsUK2;
    }

    /** The google base regular expression to look for. */
    private static Pattern mRegExGoogleBase;

    private Pattern GetRegExGoogleBasePattern() {
        if (mRegExGoogleBase == null)
            mRegExGoogleBase = Pattern
                    .compile(
                            "list_result[-]list[-]\\d+.*?a\\s+href.*?46q.75(.*?).46usg.*?\\s+id.75.42cs.list_result\\-title\\-\\d+",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

        return mRegExGoogleBase;
    }

    /** Checks for the display of "next" */
    private static Pattern mNextRegEx;

    private Pattern GetNextRegExPattern() {
        if (mNextRegEx == null)
            mNextRegEx = Pattern
                    .compile(
                            "class=b.*<a\\s+(?:[^>]*?)href=\"*([^>]*?)\"*(?:\\s+[^>]*?)*>(?:.*?nav_next.gif|<span\\s+id=nn>|<div\\s+id=nn>)",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

        return mNextRegEx;
    }

    /** Checks for the display of "next" on the accessible page */
    private static Pattern mNextRegExAccessible;

    private Pattern GetNextRegExAccessiblePattern() {
        if (mNextRegExAccessible == null)
            mNextRegExAccessible = Pattern.compile(
                    "<html.*href=\"*(.*?)\"*><span>Next",
                    Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mNextRegExAccessible;
    }

    public String GetImageName(String bestSE) {
        // mImagePaths is a raw table, so a cast is needed here. This returns null when bestSE has
        // no entry.
        return (String)mImagePaths.get(bestSE);
    }

    /** This static field holds all possible no_result regex */
    private static Hashtable mRegExResults;

    /**
     * The order of the tests matters. "Google.News.De" must be tested before the broader
     * "Google.News" prefix, or German news would get the English pattern. Likewise, each
     * startsWith test claims every engine name beginning with that text, while equals tests claim
     * only the exact name. A null sEngine throws NullPointerException on the first test.
     */
    public Pattern GetHashRegExResults(String sEngine) {
        if (sEngine.startsWith("Google.News.De"))
            return GetNoResultsRegExNewsDePattern();
        
		else if (sEngine.startsWith("Google.News"))
            return GetNoResultsRegExNewsPattern();
        
		else if (sEngine.equals("Google.blog"))
            return GetNoResultsRegExBlogPattern();
        
		else if (sEngine.equals("Google.blog.de"))
            return GetNoResultsRegExBlogPatternDE();
        
		else if (sEngine.equals("Google.ma.ma") || sEngine.equals("Google.ma.fr"))
            return GetGoogleMANoResult();
        
		else if (sEngine.equals("Google.base"))
            return GetNoResultsRegExBasePattern();
        
		else if (sEngine.startsWith("Google.local"))
            return GetNoResultsRegExLocalPattern();
        
		else if (sEngine.startsWith("Google.Arabic") || sEngine.startsWith("Google.iran")
                || sEngine.startsWith("Google.jo") || sEngine.startsWith("Google.qa"))
            return GetNoResultsRegExPatternAR();
        
		else if (sEngine.equals("Google.video"))
            return GetNoResultsRegExVideoPattern();
        
		else if (sEngine.equals("Google.image"))
            return GetNoResultsRegExImagePattern();
        
		else if (sEngine.equals("Google.Scholar"))
            return GetNoResultsRegExScholarPattern();
        
		else if (sEngine.equals("Google.singhalese"))
            return GetNoResultsRegExPatternSinghalese();
        
		else if (sEngine.equals("Google.tamil"))
            return GetNoResultsRegExPatternTA();
        
		else if (sEngine.equals("Google.ke.kiswahili"))
            return GetNoResultsRegExPatternUA();
        
		else if (sEngine.equals("Google.et.en"))
            return GetNoResultsRegExPattern();
        
		else if (sEngine.equals("Google.images.de") || sEngine.equals("Google.images.es"))
            return GetNoResultsRegExImagesDEPattern();
        
		else if (sEngine.equals("Google.images.jp"))
            return GetNoResultsRegExPatternImagesJP();
        
		else if (sEngine.startsWith("Google.com.sa"))
            return GetNoResultsRegExSAPattern();
        
		else {
            String country;
            // A name with no dot, such as plain "Google", is treated as the US engine. Otherwise
            // only the first entry of the array from GetCountry is used as the table key.
            if (sEngine.indexOf(".") != -1) {
                String[] countries = GetCountry(sEngine);
                country = countries[0];
            } else {
                country = "us";
            }

            // The country key only falls back to "us" when it is absent from the table, so an
            // unknown country code still gets a pattern. If "us" is also missing, this returns
            // null and callers must handle that. mRegExResults is never filled in this class, so
            // it must be populated before this method runs, or this line throws
            // NullPointerException.
            Pattern tempRegEx = (Pattern)mRegExResults.get(country);

            if (tempRegEx == null)
                tempRegEx = (Pattern)mRegExResults.get("us");

            return tempRegEx;
        }
    }

    /** Default regex for no result */
    private static Pattern mNoResultsRegEx;

    private Pattern GetNoResultsRegExPattern() {
        // Default count pattern: two bold range numbers, then the total in the next bold tag. For
        // example, "<b>1</b> - <b>10</b> of about <b>2,340</b>" gives "2,340".
        if (mNoResultsRegEx == null)
            mNoResultsRegEx = Pattern.compile(
                    "<b>\\d+</b>\\s*-\\s*<b>\\d+</b>(?:.*?)<b>(.*?)</b>",
                    Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mNoResultsRegEx;
    }

    /**
     * No result regex for Israel
     *
     * @return - Regex for NoResult
     */
    private static Pattern mNoResultsRegExIL;

    private Pattern GetNoResultsRegExPatternIL() {
        if (mNoResultsRegExIL == null)
            mNoResultsRegExIL = Pattern.compile(
                    "<div\\s+id=prs><b>.*?</b></div><p>.*?<b>\\d+</b>\\s+-\\s+<b>\\d+</b>.*?<b>(.*?)</b>",
                    Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mNoResultsRegExIL;
    }

    /** Regex for no result */
    private static Pattern mNoResultsRegExUA;

    private Pattern GetNoResultsRegExPatternUA() {
        if (mNoResultsRegExUA == null)
            mNoResultsRegExUA = Pattern
                    .compile(
                            "(?:<div\\s+id=prs><b>(?:.*?)</b></div><p>|<font\\s+size=\\-1>)(?:.*?)<b>\\d+</b>[^<]*?<b>\\d+</b>(?:.*?)<b>(.*?)</b>",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

        return mNoResultsRegExUA;
    }

    /** no result regular expression - Korea */
    private static Pattern mNoResultsRegExKR;

    private Pattern GetNoResultsRegExKRPattern() {
        if (mNoResultsRegExKR == null)
            mNoResultsRegExKR = Pattern
                    .compile(
                            "(?:<font\\s+size=\\-1>|<div\\s+id=prs><b>[^<]*?</b></div><p>[^<]*?)<b>[^<]*?</b>[^<]*?<b>(.*?)</b>",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mNoResultsRegExKR;
    }

    private static Pattern mNoResultsRegExHK;

    /** No result regex for GOOGLES with hong kong */
    private Pattern GetNoResultsRegExHKPattern() {
        if (mNoResultsRegExHK == null)
            mNoResultsRegExHK = Pattern
                    .compile(
                            "Results\\s+<b>\\d+</b>\\s+\\-\\s+<b>\\d+</b>\\s+of\\s+about\\s+<b>(.*?)</b>",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mNoResultsRegExHK;
    }

    /** no result regular expression - TAIWAN */
    private static Pattern mNoResultsRegExTW;

    private Pattern GetNoResultsRegExTWPattern() {
        if (mNoResultsRegExTW == null)
            mNoResultsRegExTW = Pattern.compile(
                    "nowrap><font\\s+size=-1>(?:.*?)<b>((?:\\d|[,]|[.])*?)</b>",
                    Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mNoResultsRegExTW;
    }

    /** no result regular expression for Blog */
    private static Pattern mNoResultsRegExBlog;

    private Pattern GetNoResultsRegExBlogPattern() {
        if (mNoResultsRegExBlog == null)
            mNoResultsRegExBlog = Pattern.compile("of\\s+about\\s+(.*?)\\s+",
                    Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mNoResultsRegExBlog;
    }

    /** Google Blog for GOOGLEDE */
    private static Pattern mNoResultsRegExBlogDE;

    private Pattern GetNoResultsRegExBlogPatternDE() {
        if (mNoResultsRegExBlogDE == null)
            mNoResultsRegExBlogDE = Pattern
                    .compile(
                            "<b>\\d+</b>\\s+-\\s+<b>\\d+</b>\\s+von\\s+[^\"]*?\\s+<b>(.*?)</b>",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mNoResultsRegExBlogDE;
    }

    /** no result regular expression for News */
    private static Pattern mNoResultsRegExNews;

    private Pattern GetNoResultsRegExNewsPattern() {
        if (mNoResultsRegExNews == null)
            mNoResultsRegExNews = Pattern
                    .compile(
                            "<b>\\d+</b>\\s+-\\s+<b>\\d+</b>\\s+of\\s+about\\s+<b>(.*?)</b>",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mNoResultsRegExNews;
    }

    /** no result regular expression for News DE */
    private static Pattern mNoResultsRegExNewsDe;

    private Pattern GetNoResultsRegExNewsDePattern() {
        if (mNoResultsRegExNewsDe == null)
            mNoResultsRegExNewsDe = Pattern
                    .compile(
                            "<font\\s+size=[-]1>Ergebnisse\\s+<b>\\d+</b>\\s+-\\s+<b>\\d+</b>\\s+von\\s+[^<]*?<b>(.*?)</b>",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

        return mNoResultsRegExNewsDe;
    }

    /** Understading the no results on www.google.hu */
    private static Pattern mNoResultsRegExHU;

    private Pattern GetNoResultsRegExHUPattern() {
        if (mNoResultsRegExHU == null)
            mNoResultsRegExHU = Pattern
                    .compile(
                            "<b>\\d+</b>\\-<b>\\d+</b>[^<]*?<b>(.*?)</b>",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mNoResultsRegExHU;
    }

    /** no result regular expression - Bangladesh */
    private static Pattern mNoResultsRegExBD;

    private Pattern GetNoResultsRegExBDPattern() {
        // Here the greedy ".*" places the captured total before the two range numbers, and it
        // picks the last bold value that is still followed by two bold numbers. This suits pages
        // where the count is printed ahead of the range.
        if (mNoResultsRegExBD == null)
            mNoResultsRegExBD = Pattern
                    .compile(
                            "(?:<div\\s+id=prs>|<font\\s+size=\\-1>).*<b>(.*?)</b>[^<]*<b>\\d+</b>[^<]*?<b>\\d+</b>",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mNoResultsRegExBD;
    }

    /** No results regex pattern local search */
    private static Pattern mNoResultsRegExLocal;

    private Pattern GetNoResultsRegExLocalPattern() {
        if (mNoResultsRegExLocal == null)
            mNoResultsRegExLocal = Pattern
                    .compile(
                            "<font\\s+size=\\-1>[^<]*?<b>\\d+</b>\\s*\\-\\s*<b>\\d+</b>[^<]*?<b>(.*?)</b>",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mNoResultsRegExLocal;
    }

    /** no result regular expression for GOOGLEMA.MA and GOOGLEMA.FR */
    private static Pattern mNoResultsRegExMA;

    private Pattern GetGoogleMANoResult() {
        if (mNoResultsRegExMA == null)
            mNoResultsRegExMA = Pattern
                    .compile(
                            "(?:<div\\s+id=prs>|<font\\s+size=\\-1>).*?<b>\\d+</b>[^<]*?<b>\\d+</b>[^<]*?<b>(.*?)</b>",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mNoResultsRegExMA;
    }

    /** No result regex pattern for Google BASE */
    private static Pattern mNoResultsRegExBase;

    private Pattern GetNoResultsRegExBasePattern() {
        if (mNoResultsRegExBase == null)
            mNoResultsRegExBase = Pattern
                    .compile(
                            "ResultsMetaData\"\\:\\{\"FormattedResultsEstimate\"\\:\"(.*?)\",\"ResultsEstimate",
                            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mNoResultsRegExBase;
    }

    /** Regular expression for NORESULTS IR */
    private static Pattern mNoResultsRegExIR;

    private Pattern GetNoResultsRegExPatternIR() {
        if (mNoResultsRegExIR == null)
            mNoResultsRegExIR = Pattern.compile(
                    "<b>\\d+</b>\\s+-\\s+<b>\\d+</b>\\s+..\\s+....\\s+<b>(.*?)</b>",
                    Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mNoResultsRegExIR;
    }

    /** for detecting 0 results found or such */
    private static Pattern mNoResultsRegExAR;

    private Pattern GetNoResultsRegExPatternAR() {
        if (mNoResultsRegExAR == null)
            mNoResultsRegExAR = Pattern.compile(
                    "<b>\\d+</b>[^<]*?<b>\\d+</b>[^<]*?<b>(.*?)</b>",
                    Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mNoResultsRegExAR;
    }

}
