package com.evdevel.awebrank.searchengine;

import java.util.Hashtable;
import java.util.regex.Pattern;

/**
 * Search-engine adapter whose result, count, next-page and ban regexes are compiled lazily into
 * static fields, so every instance shares one compiled copy of each.
 */
public class Google
    extends SearchEngine
    implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEngine3, ISearchEnginePageN, ISearchEngineParser, ISubmitter, ISearchEngine4, ISearchEngineWithLocalSettings, ISearchEngineBan
{
	/**
	 * Each static pattern stays null until its getter first runs; the null check then compile is
	 * not synchronized, so two threads may both compile, and whichever assignment lands last is
	 * kept.
	 */
	private static Pattern mNoResultsRegExET;
	private static Pattern mRegExGoogleLocal;
	private static Pattern mRegExGoogleLocalAdwords;
	private static Pattern mRegExGoogleVideo;
	private static Pattern mNextRegExGoogleVideo;
	private static Pattern mNoResultsRegExVideo;
	private static Pattern mNoResultsRegExImage;
	private static Pattern mNoResultsRegExImagesDE;
	private static Pattern mNoResultsRegExScholar;
	private static Pattern mRegExGoogleAccessible;
	private static Pattern mRegExGoogleScholar;
	private static Pattern mRegExGoogleTW;
	private static Pattern mRegExGoogleIsrael;
	private static Pattern mRegExGoogleImage;
	private static Pattern mRegExGoogleIS;
	private static Pattern mNoResultsRegExBH;
	private static Pattern mNoResultsRegExSN;
	private static Pattern mNoResultsRegExTA;
	private static Pattern mNoResultsRegExSinghalese;
        private static Pattern mRegExGoogleDE;
	private static Pattern mNoResultsRegExImagesJP;
	private static Pattern mNoResultsRegExFI;
	private static Pattern mNoResultsRegExSI;
	private static Pattern mNoResultsRegExLV;
	private static Pattern mNextRegExGoogleScholar;
    private static Pattern mNoResultsRegExTR;
    private static Pattern mNoResultsRegExSA;
    private static Pattern mNoResultsRegExLT;
    private static Pattern mRegExGoogleLV;

    private static Pattern mRegExGoogleBan;

    private Hashtable mLocales;

    /**
     * Group 1 captures the total-count text in bold that follows either a "<b>n</b> - <b>m</b>"
     * range in a size -1 font or a "prs" div header. The text is kept raw, with any thousands
     * separators, so callers must parse it.
     */
    private Pattern GetNoResultsRegExETPattern() {
        if (mNoResultsRegExET == null) {
            mNoResultsRegExET = Pattern.compile("(?:<font\\s+size=\\-1>[^<]*?<b>\\d+</b>\\s+\\-\\s+<b>\\d+</b>|"+
                    "<div\\s+id=prs><b>.*?</b></div><p>)[^<]*?<b>(.*?)</b>", Pattern.DOTALL + Pattern.CASE_INSENSITIVE);
    	}
        return mNoResultsRegExET;
    }
    private Pattern GetRegExGoogleLocalPattern() {
        if (mRegExGoogleLocal == null) {
            // Group 1 is the listing title; group 2 is the target pulled out of a "/local_url?q="
            // link and stays null when the anchor uses any other href form.
            mRegExGoogleLocal = Pattern.compile("<tr class=lr><td class=ln align=\"center\">.*?dir=ltr>(.*?)</a>.*?color=#7777cc><a\\s+class=a\\s+href=\"(?:/local_url\\?q=(.*?)&amp;\\S+|\\S+)\".*?</td></tr>", Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
        }
        return mRegExGoogleLocal;
    }
    private Pattern GetRegExGoogleLocalAdwordsPattern() {
        if (mRegExGoogleLocalAdwords == null) {
            mRegExGoogleLocalAdwords = Pattern.compile("<font\\s+color=green\\s+(?:size=\\-1\\s+)*dir=ltr>(.*?)</font>", Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
        }
        return mRegExGoogleLocalAdwords;
    }
    private Pattern GetRegExGoogleVideoPattern() {
        if (mRegExGoogleVideo == null) {
            // The lazy "(.*?)" stops at the first "&q=" run before the closing quote, so group 1
            // is the video URL with trailing query parameters dropped.
            mRegExGoogleVideo = Pattern.compile("<div\\s+class=\"r.\\-title\"\\s+onclick=\"return\\s+resultClick\\('\\d+'\\)\\;\">\\s+"+
                                                "<a\\s+href=\"(.*?)(?:&q=[^\"]*?)*\"\\s+target=\"_top\">", Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
        }
        return mRegExGoogleVideo;
    }
    private Pattern GetNextRegExGoogleVideoPattern() {
        if (mNextRegExGoogleVideo == null) {
            // The leading greedy ".*" backtracks from the end, so group 1 is the href of the last
            // "nav_next" link on the page rather than the first.
            mNextRegExGoogleVideo = Pattern.compile("<html.*href=\"(.*?)\">\\s+<div\\s+class=\"nav_next\">", Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
        }
        return mNextRegExGoogleVideo;
    }
    private Pattern GetNoResultsRegExVideoPattern() {
        if (mNoResultsRegExVideo == null) {
            mNoResultsRegExVideo = Pattern.compile("<b>\\d+</b>\\s+\\-\\s+<b>\\d+</b>\\s+of\\s+about\\s+<b>(.*?)</b>\\s+for", Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
        }
        return mNoResultsRegExVideo;
    }
    private Pattern GetNoResultsRegExImagePattern() {
        if (mNoResultsRegExImage == null) {
            mNoResultsRegExImage = Pattern.compile("of\\s+about\\s+<b><span\\s+id=maxLimit>(.*?)</span>", Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
        }
        return mNoResultsRegExImage;
    }
    private Pattern GetNoResultsRegExImagesDEPattern() {
        if (mNoResultsRegExImagesDE == null) {
            mNoResultsRegExImagesDE = Pattern.compile("</span></b>[^<]*?<b><span\\s+id=maxLimit>(.*?)</span>", Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
        }
        return mNoResultsRegExImagesDE;
    }
    private Pattern GetNoResultsRegExScholarPattern() {
        if (mNoResultsRegExScholar == null) {
            mNoResultsRegExScholar = Pattern.compile("<font\\s+size=-1\\s+color=>(?:.*?)<b>\\d+</b>\\s*\\-\\s*<b>\\d+</b>\\s+of\\s+about\\s+<b>(.*?)</b>",
                                                    Pattern.DOTALL + Pattern.CASE_INSENSITIVE);
        }
        return mNoResultsRegExScholar;
    }
    private Pattern GetRegExGoogleAccessiblePattern() {
        if (mRegExGoogleAccessible == null) {
            // Group 1 is the result URL with any "/url?...q=" or "...url=" redirect prefix
            // stripped; capture ends at "&sa=", ">", whitespace, a quote or "&e=". Group 2 only
            // records whether "&e=" ended it.
            mRegExGoogleAccessible = Pattern.compile("(?:(?:<div class=g(?:>|\\s+))+.*?class\\s*=\\s*(?:\"w\"|r)\\s*[^>]*?>\\s*)" +
                                                    "<a\\s+(?:class=l\\s+)*href\\s*=\\s*\"*(?:/url\\S+(?:q=)|\\S+?url=)*(.*?)(?:[&]sa=|>|\\s|([&]e=)|\")",
                                                    Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
    	}
        return mRegExGoogleAccessible;
    }
    private Pattern GetRegExGoogleScholarPattern() {
        if (mRegExGoogleScholar == null) {
            // Same URL capture as the accessible pattern, but a result may also start at a bare
            // "<p>" or "<div>" before the anchor.
            mRegExGoogleScholar = Pattern.compile("(?:<p class=g(?:>|\\s+).*?class\\s*=\\s*(?:\"w\"|r)\\s*[^>]*?>[^\"]*?\\s*|<p>|<div>)" +
                                                                        "<a\\s+(?:class=l\\s+)*href\\s*=\\s*\"*(?:/url\\S+(?:q=)|\\S+?url=)*(.*?)(?:[&]sa=|>|\\s|([&]e=)|\")",
                                                                        Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
    	}
        return mRegExGoogleScholar;
    }
    private Pattern GetRegExGoogleTWPattern() {
	if (mRegExGoogleTW == null) {
            // Group 1 is the href of the h2 or h3 "class=r" heading link inside a "class=g" block.
            // "[^>]*?" keeps the capture within the anchor tag.
            mRegExGoogleTW = Pattern.compile("(?:(?:<(?:div|li) class=g[^>]*?>(?:<!--m-->)?\\s*).*?(?:<td\\s+valign=top>)*|"+
                                                "<(?:div|li) class=g[^>]*?>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)\\s*"+
                                                "<h(?:3|2)\\s+class=r><a\\s+href=\"([^>]*?)\"\\s+(?:[^>]*?onmousedown=[^>]*?>|class=\\S+>)",
                                                Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
    	}
        return mRegExGoogleTW;
    }
    private Pattern GetRegExGoogleIsraelPattern() {
        if (mRegExGoogleIsrael == null) {
            // Only anchors carrying this exact "clk(...,'res',n,'')" onmousedown handler match, so
            // result links whose handler takes another form are skipped.
            mRegExGoogleIsrael = Pattern.compile("(?:<(?:div|li) class=g(?:>||[^>]*?>)(?:<!--m-->)*.*?<h(?:3|2)\\s+class=r>|"+
                                                                            "<td\\s+valign=top\\s+style=\"[^>]*?\"><font\\s+size=[-]\\d+>)"+
                                                                            "<a\\s+href=\"(.*?)\"(?:\\s+dir=ltr)*\\s+class=l\\s+onmousedown="+
                                                "\"return\\s+clk\\((?:this\\.href|'[^>]*?'),'','','res','\\d+',''\\)\">",
                                                                            Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
        }
        return mRegExGoogleIsrael;
    }
    private Pattern GetRegExGoogleImagePattern() {
        if (mRegExGoogleImage == null) {
            // Group 1 is the image URL up to its first "&" inside the quoted first argument of
            // dyn.Img.
            mRegExGoogleImage = Pattern.compile("dyn\\.Img\\(\"(.*?)&[^\"]*?\",", Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
        }
        return mRegExGoogleImage;
    }
    private Pattern GetRegExGoogleISPattern() {
        if (mRegExGoogleIS == null) {
            // Differs from the TW pattern only in requiring a bare "class=g>" opening tag in the
            // first alternative.
            mRegExGoogleIS = Pattern.compile("(?:(?:<(?:div|li) class=g>(?:<!--m-->)?\\s*).*?(?:<td\\s+valign=top>)*|"+
                                                "<(?:div|li) class=g[^>]*?>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)\\s*"+
                                                "<h(?:3|2)\\s+class=r><a\\s+href=\"([^>]*?)\"\\s+(?:[^>]*?onmousedown=[^>]*?>|class=\\S+>)",
                                                Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
    	}
        return mRegExGoogleIS;
    }
    private Pattern GetNoResultsRegExPatternBH() {
        if (mNoResultsRegExBH == null) {
            mNoResultsRegExBH = Pattern.compile("<b>\\d+</b>[^<]*?<b>\\d+</b>[^<]*?<b>(.*?)</b>", Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
    	}
        return mNoResultsRegExBH;
    }
    private Pattern GetNoResultsRegExPatternSN() {
        if (mNoResultsRegExSN == null) {
            mNoResultsRegExSN = Pattern.compile("<b>\\d+</b>[^<]*?<b>\\d+</b>[^<]*?<b>(.*?)</b>", Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
    	}
        return mNoResultsRegExSN;
    }
    private Pattern GetNoResultsRegExPatternTA() {
        if (mNoResultsRegExTA == null) {
            mNoResultsRegExTA = Pattern.compile("<div\\s+id=prs><b>[^<]*?</b></div><p>&nbsp;\\s+<b>[^<]*?</b>.*?<b>(.*?)</b>", Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
    	}
        return mNoResultsRegExTA;
    }
    private Pattern GetNoResultsRegExPatternSinghalese() {
        if (mNoResultsRegExSinghalese == null) {
            // Requires the query term to appear as a quoted bold word before the bold count that
            // group 1 captures.
            mNoResultsRegExSinghalese = Pattern.compile("(?:<div\\s+id=prs><b>.*?</b></div><p>&nbsp;|<font\\s+size=\\-1>)\\s+\"<b>[^<]*?</b>\".*?<b>(.*?)</b>",
                                                                Pattern.DOTALL + Pattern.CASE_INSENSITIVE);
        }
        return mNoResultsRegExSinghalese;
    }
    private Pattern GetRegExGoogleImageDEPattern() {
        if (mRegExGoogleDE == null) {
            mRegExGoogleDE = Pattern.compile("dyn\\.Img\\(\"(.*?)&[^\"]*?\",", Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
        }
        return mRegExGoogleDE;
    }
    private Pattern GetNoResultsRegExPatternImagesJP() {
        if (mNoResultsRegExImagesJP == null) {
            mNoResultsRegExImagesJP = Pattern.compile("<span\\s+id=maxLimit>(.*?)</span>", Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
        }
        return mNoResultsRegExImagesJP;
    }
    private Pattern GetNoResultsRegExPatternFI() {
        if (mNoResultsRegExFI == null) {
            // The optional "</b>...<b>suomi" run allows a language label inside the range markup
            // before the count.
            mNoResultsRegExFI = Pattern.compile("Tulokset\\s+<b>\\d+</b>\\s+\\-\\s+<b>\\d+(?:</b>[^<]*?<b>suomi)*</b>[^<]*?<b>(.*?)</b>", Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
        }
        return mNoResultsRegExFI;
    }
    private Pattern GetNoResultsRegExSIPattern() {
        if (mNoResultsRegExSI == null) {
            // The count must be followed by whitespace and "za", which anchors the match past the
            // range.
            mNoResultsRegExSI = Pattern.compile("<b>\\d+</b>.*?<b>\\d+</b>[^<]*?<b>(.*?)</b>\\s+za", Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
        }
        return mNoResultsRegExSI;
    }
    private Pattern GetNoResultsRegExLVPattern() {
        if (mNoResultsRegExLV == null) {
            mNoResultsRegExLV = Pattern.compile("<b>\\d+</b>\\s+\\-\\s+<b>\\d+</b>[^<]*?<b>(.*?)</b>", Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
        }
        return mNoResultsRegExLV;
    }
    private Pattern GetNextRegExScholarPattern() {
        if (mNextRegExGoogleScholar == null) {
            // The greedy prefix picks the last href before a "Next" label. Group 1 runs to the
            // next ">" and may keep quotes if the href is quoted.
            mNextRegExGoogleScholar = Pattern.compile("<html.*href=(.*?)><[^>]*?><br><span\\s+class=b>Next", Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
        }
        return mNextRegExGoogleScholar;
    }
    private Pattern GetNoResultsRegExTRPattern() {
        if (mNoResultsRegExTR == null) {
            // Unlike the other count patterns, the captured bold total comes before the two range
            // numbers.
            mNoResultsRegExTR = Pattern.compile("<b>([^<]*?)</b>[^<]*?<b>\\d+</b>[^<]*?<b>\\d+</b>", Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
        }
        return mNoResultsRegExTR;
    }
    private Pattern GetNoResultsRegExSAPattern() {
        if (mNoResultsRegExSA == null) {
            mNoResultsRegExSA = Pattern.compile("<b>\\d+</b>[^<]*?<b>\\d+</b>[^<]*?<b>(.*?)</b>", Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
        }
        return mNoResultsRegExSA;
    }
    private Pattern GetNoResultsRegExLTPattern() {
        if (mNoResultsRegExLT == null) {
            // The greedy ".*" backtracks to the last "n ... m ... total" bold triple after the
            // header.
            mNoResultsRegExLT = Pattern.compile("(?:<div\\s+id=prs>|<font\\s+size=\\-1>).*<b>\\d+</b>[^<]*?<b>\\d+</b>[^<]*?<b>(.*?)</b>", Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
        }
        return mNoResultsRegExLT;
    }
    private Pattern GetRegExGoogleLVPattern() {
        if (mRegExGoogleLV == null) {
            mRegExGoogleLV = Pattern.compile("(?:(?:<(?:div|li) class=g>(?:<!--m-->)?\\s*).*?(?:<td\\s+valign=top>)*|"+
                                                "<(?:div|li) class=g[^>]*?>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)\\s*"+
                                                "<h(?:3|2)\\s+class=r><a\\s+href=\"([^\"]*?)(?:%3C[^\"]*?)*\"\\s+(?:[^>]*?onmousedown=[^>]*?>|class=\\S+>)",
                                                Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
        }
        return mRegExGoogleLV;
    }
    private Pattern GetRegExGoogleBanPattern() {
        if (mRegExGoogleBan == null) {
            // Detection relies only on a 403 Forbidden page title, matched case-insensitively
            // anywhere in the page.
            mRegExGoogleBan = Pattern.compile("(<title>\\s*403 Forbidden\\s*</title>)", Pattern.DOTALL+Pattern.CASE_INSENSITIVE);
        }
        return mRegExGoogleBan;
    }
    public String GetSubmissionURL(String name) {
        // Any name containing "AdWords", case-sensitive, gets the AdWords URL. A null name throws
        // here.
        if (name.indexOf("AdWords") >= 0 ) {
            return "https://adwords.google.com/select";
        } else {
            return "http://www.google.com/addurl/?continue=/addurl";
        }
    }

    public String GetGroupParent(String GroupName) {
    	// These three root groups have no parent; any other AdWords group falls under
    	// "Google.AdWords", and everything else falls under "Google".
    	if (GroupName.equals("Google") || GroupName.equals("Google.AdWords") || GroupName.equals("Google.unfiltered")) {
    		return null;
    	}
    	if (GroupName.indexOf("AdWords") >= 0 ) {
            return "Google.AdWords";
        }
    	return "Google";
    }

    public String GetDescriptionURL(String name) {
        if (name.indexOf("AdWords") >= 0) {
            return "googleadwords.html";
        }
            return "google.html";
    }
    public String GetImageURL(String name) {
        if (name.indexOf("AdWords") >= 0) {
            return "googlead.gif";
        }
        return "google.gif";
    }

    /**
     * Each locale is stored twice, once under the organic key and once under the AdWords key, so
     * lookups work from either family. Re-adding a name replaces both entries.
     */
    public void AddSearchEngineLocale(String Name, String Locale, String host, String Query, String Start) {
        if (mLocales == null) {
            mLocales = new Hashtable();
        }
        mLocales.put("Google.local." + Name, new LocalObject(Name, Locale, host, Query, Start));
        mLocales.put("Google.AdWords.local." + Name, new LocalObject(Name, Locale, host, Query, Start));
    }

    /**
     * The configuration-based check never reports a ban; only page content is inspected.
     */
    public boolean IsBanned(int configuration) {
    	return false;
    }

    public boolean IsBanned(String page) {
        // A missing page is treated as not banned rather than as an error.
        if (page == null) {
            return false;
        }
        if (GetRegExGoogleBanPattern().matcher(page).find()) {
            return true;
        }
        return false;
    }
}
