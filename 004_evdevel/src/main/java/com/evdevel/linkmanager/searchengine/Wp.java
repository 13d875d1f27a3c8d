/*
 * Adapts a search site to the shared search-engine interfaces. It builds ISO-8859-1 encoded query
 * URLs for backlink, keyword and site searches, ten results per page selected by an offset. It
 * also extracts result links and the total hit count from returned HTML. It describes three
 * options (match mode, where the text must appear, site filter), and GetExtraQuery turns their
 * selected indices into query parameters. Site searches keep state: GetSearchTargetQuery records
 * the domain and page 1, each GetNext advances the page, and the other query builders clear the
 * flag so GetNext returns null after them.
 */
package com.evdevel.linkmanager.searchengine;

import com.evdevel.util.Message;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Wp extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchTargets {
    private static final String kImagePath = "com/evdevel/linkmanager/searchengine/wp.gif";
    /**
     * Base address for the link and keyword queries; the site query builds its address in full
     * instead.
     */
    private String mSEURL = "http://szukaj.wp.pl/";
    /**
     * Matches either a result div with a class attribute or an "oSearchRes-N" div with its first
     * anchor, then any number of <big> tags, and captures the href of the next anchor up to its
     * closing quote.
     */
    private static final Pattern kRegExPattern =
           Pattern.compile("(?:<div\\s+class=\"\\S+\"[^>]+?>|<div\\s+id=\"oSearchRes\\-\\d+\"[^>]*?><a\\s+href=.*?)(?:<big>)*<a\\s+href=\"([^>\"]*?)(?:\"\\s*>)",
                      Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * Captures the total from a summary shaped like "<strong>1-10</strong>&nbsp;z
     * <strong>TOTAL</strong>"; DOTALL lets the text between the tags span lines.
     */
    private static final Pattern kNoResultsRegExPattern = Pattern.compile("<strong>\\d+\\-\\d+</strong>&nbsp;z\\s*<strong>(.*?)</strong>",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    private static ImageIcon mImage;
    private static ArrayList mSubSearchEngineList;
    private static Hashtable mImagePaths;
    private static Hashtable mImageObjects;
    /**
     * Built on first request by BuildSEParameters and kept per instance; maps each option key to
     * the list of value keys offered for it.
     */
    private HashMap mSEParameters;
    boolean mSearchTargetQuery = false;
    int mPageNumber = -1;
    String mCurrentDomain = null;

    public Wp(){
        // These tables are static, so every new instance replaces the ones all instances share.
        mImagePaths = new Hashtable();
        mImageObjects = new Hashtable();

        mImagePaths.put("Wp", kImagePath);
    }
    public String GetDisplayName(String seName) {
        return "Wp";
    }

    public URL GetQueryURL(String searchString, int page, String internalInfo) throws MalformedURLException, UnsupportedEncodingException {
        mSearchTargetQuery = false;
        String epsearchString = URLEncoder.encode(searchString, "ISO-8859-1");
        // The offset is the zero-based page times 10, so page 2 starts at result 20; "link%3A" is
        // the encoded "link:" prefix.
        String query = mSEURL + "szukaj.html?szukaj=link%3A" + epsearchString + "&Submit=Szukaj&z=p&gl_thumb=T&offset=" + (page * 10);
        return new URL(query);
    }

    public int ExtractResultsFromPage(String pageContents, String internalInfo) throws Exception {
        int number = 0;
        Matcher m = kNoResultsRegExPattern.matcher(pageContents);
        String result = new String("");
        boolean find = false;
        if(m.find()) {
            result = m.group(1);
            find = true;
        }
        // The text always goes through GetSearchResults, an empty string when nothing matched, but
        // it is parsed only when the summary was found; otherwise 0 is returned. A result that is
        // not a plain decimal number makes parseInt throw NumberFormatException.
        result = GetSearchResults(result);
        if(find)
            number = Integer.parseInt(result, 10);
        return number;
    }

    public ArrayList GetSubSearchEngineList() {
        if(mSubSearchEngineList == null) {
            mSubSearchEngineList = new ArrayList();
            Enumeration keys = mImagePaths.keys();
            while(keys.hasMoreElements()) {
                mSubSearchEngineList.add(keys.nextElement());
            }
        }
        return mSubSearchEngineList;
    }

    public String GetNext(String regExpression, String pageContents) throws Exception {
        if(mSearchTargetQuery) {
            mPageNumber++;
            return GetSearchTargetQuery(mCurrentDomain, true).toString();
        }
        return null;
    }

    public void GetURLsFromPage(String pageContents, ArrayList urlList, HashSet domainHashSet, String internalInfo) throws Exception {
        GetURLs(urlList, domainHashSet, pageContents, kRegExPattern, "ISO-8859-1");
    }

    /**
     * Only the caller's moreResults flag ends paging.
     */
    public boolean IsLastPage(int resultsPerPage, String rankingSearchString, String pageContents, boolean moreResults) throws Exception {
        return !moreResults;
    }

    public String GetName() {
        return "Wp";
    }

    public ImageIcon GetImage(String seName) {
        if(seName == null) {
            if(mImage == null)
                mImage = GetImageIcon(kImagePath);
            return mImage;
        }
        // The path is looked up by name, and only "Wp" is registered; each icon is loaded once per
        // name and cached afterwards.
        String imagePath = (String)mImagePaths.get(seName);
        ImageIcon iicon = (ImageIcon)mImageObjects.get(seName);
        if(iicon == null) {
            iicon = GetImageIcon(imagePath);
            mImageObjects.put(seName, iicon);
        }
        return iicon;
    }

    public String GetEncoding() {
        return "ISO-8859-1";
    }

    public String GetImageName(String seName){
        return (String)mImagePaths.get(seName);
    }

    public boolean IsUpdateAvailable() {
        return true;
    }

    public URL GetQueryURL(String searchString, int page, String internalInfo, Object seParams) {
        return null;
    }

    public URL GetQuery(String searchString, String domain, HashMap parameters, int page) throws MalformedURLException {
        mSearchTargetQuery = false;
        String epsearchString = null;
        try {
            // Uses the engine's own encoding so keyword and link queries encode alike; ISO-8859-1
            // is required on every Java platform, so the catch keeps the raw text only in theory.
            epsearchString = URLEncoder.encode(searchString, GetEncoding());
        } catch (UnsupportedEncodingException e) {
            epsearchString = searchString;
        }
        
        // The fixed part asks for 10 results per page at the given offset; the search words and
        // any chosen options are added by GetExtraQuery.
        String query = mSEURL + "szukaj.html?zw=T&ns_tp=-1&gl_ile=10&z=p&offset=" + (page * 10) + GetExtraQuery(epsearchString, parameters);
        return new URL(query);
    }

    /**
     * Without a ZERO entry the text is sent as a plain "szukaj" query and no options are added.
     * Otherwise ZERO's selected index picks the match mode (all words, phrase, any word, none),
     * ONE picks the gl_wh field (anywhere, title, URL, body, link), and TWO either filters by the
     * trimmed text as site or sends an empty site. Example: indices 1, 2, 0 with text
     * "example.org" give "&szukaj_phr=...&gl_wh=U&site=example.org". ONE and TWO are read without
     * a null check, so a map holding ZERO must hold them too. An index outside a switch adds
     * nothing.
     */
    private String GetExtraQuery(String epsearchString,  HashMap parameters) {
        SEParameter param = (SEParameter)parameters.get(ZERO);
        if(param == null)
            return "&szukaj=" + epsearchString;
        StringBuffer query = new StringBuffer();
        switch(param.GetSelectedIndex()) {
            case 0:
                query.append("&szukaj_and=" + epsearchString);
                break;
            case 1:
                query.append("&szukaj_phr=" + epsearchString);
                break;
            case 2:
                query.append("&szukaj_or=" + epsearchString);
                break;
            case 3:
                query.append("&szukaj_not=" + epsearchString);
                break;
        }
        param = (SEParameter)parameters.get(ONE);
        switch(param.GetSelectedIndex()) {
            case 0:
                query.append("&gl_wh=X");
                break;
            case 1:
                query.append("&gl_wh=T");
                break;
            case 2:
                query.append("&gl_wh=U");
                break;
            case 3:
                query.append("&gl_wh=D");
                break;
            case 4:
                query.append("&gl_wh=L");
                break;
        }
        param = (SEParameter)parameters.get(TWO);
        switch(param.GetSelectedIndex()) {
            case 0:
                query.append("&site=" + param.GetParamText().trim());
                break;
            case 1:
                query.append("&site=");
                break;
        }
        return query.toString();
    }
    
    /**
     * Built on the first call and then reused for every name.
     */
    public HashMap GetQueryParameters(String seName) {
        if(mSEParameters == null)
            BuildSEParameters();
        return mSEParameters;
    }

    /**
     * Option 0 is the match mode, 1 the place the text must appear, 2 the domain filter, in the
     * order GetExtraQuery reads them; any other index gives null.
     */
    public String GetParameterDescription(String seName, int paramIndex) {
        String description = null;
        switch(paramIndex) {
            case 0:
                description = Message.Arg(GetResourceBundle(), "search.using");
                break;
            case 1:
                description = Message.Arg(GetResourceBundle(), "search.text.in");
                break;
            case 2:
                description = Message.Arg(GetResourceBundle(), "google.domain.filter");
                break;
        }
        return description;
    }

    /**
     * Value labels follow the same index order as the switch cases in GetExtraQuery; for example
     * option 1, index 2 is "text.in.url", sent as gl_wh=U. Pairs outside these cases give null.
     */
    public String GetValueDescription(String seName, int paramIndex, int index) {
        String description = null;
        switch(paramIndex) {
            case 0:
                switch(index) {
                    case 0:
                        description = Message.Arg(GetResourceBundle(), "all.words");
                        break;
                    case 1:
                        description = Message.Arg(GetResourceBundle(), "exact.phrase");
                        break;
                    case 2:
                        description = Message.Arg(GetResourceBundle(), "any.word");
                        break;
                    case 3:
                        description = Message.Arg(GetResourceBundle(), "none.of.words");
                        break;
                }
                break;
            case 1:
                switch(index) {
                    case 0:
                        description = Message.Arg(GetResourceBundle(), "text.anywhere");
                        break;
                    case 1:
                        description = Message.Arg(GetResourceBundle(), "text.in.title");
                        break;
                    case 2:
                        description = Message.Arg(GetResourceBundle(), "text.in.url");
                        break;
                    case 3:
                        description = Message.Arg(GetResourceBundle(), "text.in.body");
                        break;
                    case 4:
                        description = Message.Arg(GetResourceBundle(), "text.in.link");
                        break;
                }
                break;
            case 2:
                switch(index) {
                    case 0:
                        description = Message.Arg(GetResourceBundle(), "only");
                        break;
                    case 1:
                        description = Message.Arg(GetResourceBundle(), "dont");
                        break;
                }
                break;
        }
        return description;
    }

    public int GetMaxParameterIndex() {
        // Three options are described, with indices 0 to 2.
        return 3;
    }

    public int[] GetParameterType(int paramIndex) {
        // Options 0 and 1 return equal two-element arrays and option 2 a three-element one; any
        // other index gives null.
        switch(paramIndex) {
            case 0:
                return new int[]{0, 1};
            case 1:
                return new int[]{0, 1};
            case 2:
                return new int[]{1, 0, 2};

        }
        return null;
    }

    public void BuildSEParameters() {
        // Each key holds the value keys for one option: four match modes, five text locations, two
        // site choices, plus a two-value list stored under FOUR.
        mSEParameters = new HashMap();
        ArrayList parameterList = new ArrayList();
        parameterList.add(ZERO);
        parameterList.add(ONE);
        parameterList.add(TWO);
        parameterList.add(THREE);
        mSEParameters.put(ZERO, parameterList);

        parameterList = new ArrayList();
        parameterList.add(ZERO);
        parameterList.add(ONE);
        parameterList.add(TWO);
        parameterList.add(THREE);
        parameterList.add(FOUR);
        mSEParameters.put(ONE, parameterList);

        parameterList = new ArrayList();
        parameterList.add(ZERO);
        parameterList.add(ONE);
        mSEParameters.put(TWO, parameterList);

        parameterList = new ArrayList();
        parameterList.add(ZERO);
        parameterList.add(ONE);
        mSEParameters.put(FOUR, parameterList);
    }

    public URL GetSearchTargetQuery(String domain) throws MalformedURLException {
        return GetSearchTargetQuery(domain, false);
    }

    public URL GetSearchTargetQuery(String domain, boolean next) throws MalformedURLException {
         // A new call from outside restarts the state on the given domain.
         if(!next)
            mSearchTargetQuery = false;

        // The first call of a run starts at page 1 and stores the domain; GetNext calls back with
        // next set to true, so the stored values carry over.
        if(!mSearchTargetQuery) {
            mSearchTargetQuery = true;
            mPageNumber = 1;
            mCurrentDomain = domain;
        }

        // The page is one-based here, so the offset is (page - 1) * 10: page 1 gives 0 and page 3
        // gives 20; the domain is inserted without encoding.
        String query = "http://szukaj.wp.pl/szukaj.html?szukaj=site%3A" + mCurrentDomain + "&Submit=Szukaj&z=p&gl_thumb=T&offset=" + ((mPageNumber - 1) * 10);
        return new URL(query);
    }
}
