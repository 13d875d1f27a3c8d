/*
 * Adds a search site to the link manager's SearchEngine framework, supporting link searches,
 * keyword searches with advanced options, language and country filters, and site-target queries.
 * GetQueryURL, GetQuery and GetSearchTargetQuery build request addresses, while GetURLsFromPage,
 * ExtractResultsFromPage, GetNext and IsLastPage read the returned HTML with regular expressions.
 * The parameter methods describe three option groups whose selected indexes GetExtraQuery turns
 * into query fields, so their index ranges must stay in step. Icon tables are static and reset by
 * every constructor call; parameter, language and country lists are built lazily per instance.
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

public class Ya
    extends SearchEngine
    implements ISearchEngine, ISearchKeyword, ISearchInLangCountry, ISearchTargets
{
    private final static String kImagePath =
        "com/evdevel/linkmanager/searchengine/ya.gif";

    /**
     * Base search address; GetNext also passes it to GetNextWithPrefix along with the next-page
     * link.
     */
    private String mSEURL = "http://busca.ya.com/search";

    /**
     * Group 1 is the href of the first anchor with an "lgros" class and a _blank target after each
     * result or promo start comment; the lazy .*? keeps each match inside one result block.
     */
    private final static Pattern kRegExPattern =
        Pattern.compile(
            "<!\\-\\-\\s+LatinVar\\:(?:result|promo)\\:Start\\s+\\-\\->.*?" +
            "<a\\s+class=[^\"]*?\"lgros[^\"]*?\"\\s+href=[^\"]*?" +
            "\"(.*?)\"\\s+target=[^\"]*?\"_blank[^\"]*?\">",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    /**
     * Group 1 is the href, which contains no '<', of the link whose class and text read
     * "siguiente"; the lazy .*? after <html makes the match stop at the first such link in the
     * page.
     */
    private final static Pattern kNextRegExPattern =
        Pattern.compile(
            "<html.*?href=\"([^<]*?)\"\\s+" +
            "class=\"siguiente\">siguiente",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    private static ImageIcon mImage;

    private static ArrayList mSubSearchEngineList;

    /**
     * Maps each sub-engine name to its image resource path; the constructor puts a single entry,
     * "Ya".
     */
    private static Hashtable mImagePaths;
    /**
     * Caches the ImageIcon that GetImage loads for each sub-engine name.
     */
    private static Hashtable mImageObjects;

    private HashMap mSEParameters;

    private ArrayList mLanguages;
    private ArrayList mCountries;

    /**
     * Recreates both static tables on every construction, so icons cached by earlier instances are
     * dropped and reloaded on demand; mSubSearchEngineList is not rebuilt.
     */
    public Ya()
    {
        mImagePaths = new Hashtable();
        mImageObjects = new Hashtable();

        mImagePaths.put("Ya", kImagePath);
    }

    public String GetDisplayName(final String targetLanguage)
    {
        return "Ya";
    }

    /**
     * Builds the first-page link search. With url "a.com/x" the query starts
     * "?q=link%3Aa.com%2Fx&start=" and is followed by fixed options; the colon after link is
     * written pre-encoded. Other page numbers return the bare base address.
     */
    public URL GetQueryURL(final String url, final int pageNumber,
                           final String targetLanguage)
    throws MalformedURLException, UnsupportedEncodingException
    {
        final String realUrl = URLEncoder.encode(url, "UTF-8");
        String strUrl = mSEURL;

        if (pageNumber == 0)
        {
            strUrl += "?q=link%3A" + realUrl + "&start=&first=&origen=" +
                      "box&image2.x=0&image2.y=0&rbpref=all&destino=web" +
                      "&filtrofamiliar=&gl=ES";
        }

        return new URL(strUrl);
    }

    /**
     * Returns 0 when the count text is absent. Otherwise the text, after the inherited
     * GetSearchResults, must parse as a base-10 int, or NumberFormatException propagates. The
     * pattern is compiled anew on every call.
     */
    public int ExtractResultsFromPage(final String pageText,
                                      final String language)
    throws Exception
    {
        String kNoResultsRegEx =
            "Sitios\\s+Web\\s+Encontrados\\:</strong>\\s+<span\\s+class=\"gris2\"><strong>(.*?)\\s+sitios";

        final Pattern extractPattern =
            Pattern.compile(kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

        Matcher m =
            extractPattern.matcher(pageText);

        String results = new String("");

        boolean anythingFound = false;

        if (m.find())
        {
            results = m.group(1);
            anythingFound = true;
        }

        results = GetSearchResults(results);

        if (anythingFound)
        {
            return Integer.parseInt(results, 10);
        }

        return 0;
    }

    /**
     * Filled once from the keys of mImagePaths, so it holds "Ya"; later changes to mImagePaths are
     * not reflected.
     */
    public ArrayList GetSubSearchEngineList()
    {
        if (mSubSearchEngineList == null)
        {
            mSubSearchEngineList = new ArrayList();

            for (Enumeration it = mImagePaths.keys(); it.hasMoreElements();)
            {
                mSubSearchEngineList.add(it.nextElement());
            }
        }
        return mSubSearchEngineList;
    }

    /**
     * lp is null when no next link is found; GetNextWithPrefix receives it unchanged together with
     * the base address.
     */
    public String GetNext(final String pageText, final String targetLanguage)
    throws Exception
    {
        String lp =
            LastPage(pageText, kNextRegExPattern);

        return GetNextWithPrefix(mSEURL, lp);
    }

    public void GetURLsFromPage(final String pageText,
                                final ArrayList listToAddIn,
                                final HashSet uniqueTestSet,
                                final String targetLanguage) throws Exception
    {
        GetURLs(listToAddIn, uniqueTestSet, pageText, kRegExPattern, "UTF-8");
    }

    /**
     * An empty page is always last. A non-empty page with no URLs throws an Exception. Otherwise
     * the page is last only when isLP is false, so urlCount 10 with isLP true returns false.
     */
    public boolean IsLastPage(final int urlCount, final String pageText,
                              final String language, final boolean isLP)
    throws Exception
    {
        boolean isLast =
            ((pageText.length() == 0) ? true : false);

        if (!isLast)
        {
            if (urlCount == 0)
            {
                throw new Exception("Empty result array.");
            }
            return !isLP;
        }

        return isLast;
    }

    public String GetName()
    {
        return "Ya";
    }

    /**
     * A null subEngine returns the lazily loaded default icon. Any other name is looked up in
     * mImagePaths, and its loaded icon is cached per name in mImageObjects until the next
     * constructor call.
     */
    public ImageIcon GetImage(final String subEngine)
    {
        if (subEngine == null)
        {
            if (mImage == null)
            {
                mImage = GetImageIcon(kImagePath);
            }

            return mImage;
        }

        final String imname = (String) mImagePaths.get(subEngine);
        ImageIcon img = (ImageIcon) mImageObjects.get(subEngine);
        if (img == null)
        {
            img = GetImageIcon(imname);
            mImageObjects.put(subEngine, img);
        }

        return img;
    }

    public String GetEncoding()
    {
        return "UTF-8";
    }

    public String GetImageName(final String subEngine)
    {
        return (String) mImagePaths.get(subEngine);
    }

    public boolean IsUpdateAvailable()
    {
        return true;
    }

    public URL GetQueryURL(final String keyword, final int pageNumber,
                           final String language, final Object param)
    {
        return null;
    }

    /**
     * Builds the first-page keyword query; paramMap must not be null, and its LANG_SEARCH entry,
     * if present, adds language and country filters. Example: keyword "a b", no ZERO entry,
     * language "fr" with language and country search on gives
     * "?origen=box&q=a+b&lr=lang_fr&rbpref=pt".
     */
    public URL GetQuery(final String keyword, final String subEngine,
                        final HashMap paramMap, final int pageNumber)
    throws MalformedURLException
    {
        URL url = null;

        SELangCountryParam se = (SELangCountryParam)
                                paramMap.get(LANG_SEARCH);

        String realUrl;

        try
        {
            realUrl = URLEncoder.encode(keyword, this.GetEncoding());
        }
        catch (UnsupportedEncodingException ex)
        {
            // Reached only if the charset name from GetEncoding is rejected; the keyword is then
            // sent unencoded.
            realUrl = keyword;
        }

        String strUrl =
            mSEURL;

        if (pageNumber == 0)
        {
            strUrl += "?origen=box" + GetExtraQuery(realUrl, paramMap);

            if (se != null && se.GetSearchInLanguage() == true)
            {
                    strUrl += "&lr=lang_" + se.GetSearchLanguage();
            }

            // rbpref=all is used when there is no LANG_SEARCH entry or when country search is off.
            if (se != null && se.GetSearchInCountry() == true)
            {
                strUrl += "&rbpref=pt";
            }
            else
            {
                strUrl += "&rbpref=all";
            }
        }

        url = new URL(strUrl);

        return url;
    }

    /**
     * With no ZERO entry only a plain q field is produced. Otherwise advanced=1 is followed by one
     * field per option group, and ONE and TWO must then be present, since GetSelectedIndex is
     * called on them without a null check. An index outside a group's cases adds nothing for that
     * group. Example: ZERO index 1, ONE index 3, TWO index 0 with text " x.com " gives
     * "&advanced=1&as_epq=KW&as_occt=url&as_dt=i&as_sitesearch=x.com".
     */
    private String GetExtraQuery(final String keyword, final HashMap paramMap)
    {
        SEParameter ps = (SEParameter) paramMap.get(ZERO);

        if (ps == null)
        {
            return "&q=" + keyword;
        }

        StringBuffer buf = new StringBuffer();

        buf.append("&advanced=1");

        // Indexes 0 to 3 match the four choice keys BuildSEParameters lists under ZERO and the
        // labels in GetValueDescription.
        switch (ps.GetSelectedIndex())
        {
        case 0:
            buf.append("&as_q=" + keyword);
            break;
        case 1:
            buf.append("&as_epq=" + keyword);
            break;
        case 2:
            buf.append("&as_oq=" + keyword);
            break;
        case 3:
            buf.append("&as_eq=" + keyword);
            break;
        }

        ps = (SEParameter) paramMap.get(ONE);

        // Indexes 0 to 4 match the five choices listed under ONE.
        switch (ps.GetSelectedIndex())
        {
        case 0:
            buf.append("&as_occt=any");
            break;
        case 1:
            buf.append("&as_occt=title");
            break;
        case 2:
            buf.append("&as_occt=body");
            break;
        case 3:
            buf.append("&as_occt=url");
            break;
        case 4:
            buf.append("&as_occt=links");
            break;
        }

        ps = (SEParameter) paramMap.get(TWO);
        // Index 0 pairs with the "only" label and index 1 with "dont"; the site text is trimmed
        // before it is appended.
        switch (ps.GetSelectedIndex())
        {
        case 0:
            buf.append("&as_dt=i&as_sitesearch=" + ps.GetParamText().trim());
            break;
        case 1:
            buf.append("&as_dt=e&as_sitesearch=" + ps.GetParamText().trim());
            break;
        }

        return buf.toString();
    }

    // SE Parameter stuff
    public HashMap GetQueryParameters(final String language)
    {
        // Built once per instance, on the first request.
        if (mSEParameters == null)
        {
            BuildSEParameters();
        }
        return mSEParameters;
    }

    /**
     * Returns the localized label for option groups 0 to 2 from the resource bundle via
     * Message.Arg, or null for any other number.
     */
    public String GetParameterDescription(final String language,
                                          final int parameterNumber)
    {
        switch (parameterNumber)
        {
        case 0 :
            { // See results that contain
                return Message.Arg(GetResourceBundle(), "search.using");
            }
        case 1 :
            { // Occurrences
                return Message.Arg(GetResourceBundle(), "search.text.in");
            }
        case 2 :
            { // Domain filtering
                return Message.Arg(GetResourceBundle(), "google.domain.filter");
            }
        default :
            {
                return null;
            }
        }
    }

    /**
     * Returns the localized label of one choice within a group: 0 to 3 for group 0, 0 to 4 for
     * group 1 and 0 to 1 for group 2. Outside those ranges it returns null. The ranges match the
     * cases GetExtraQuery handles.
     */
    public String GetValueDescription(final String language,
                                      final int parameterNumber,
                                      final int radionButtonNumber)
    {
        switch (parameterNumber)
        {
        case 0 :
            { // See results that contain:
                switch (radionButtonNumber)
                {
                case 0 :
                    { // All the words
                        return Message.Arg(GetResourceBundle(), "all.words");
                    }
                case 1 :
                    { // Exact phrase
                        return Message.Arg(GetResourceBundle(), "exact.phrase");
                    }
                case 2 :
                    { // Any of the words
                        return Message.Arg(GetResourceBundle(), "any.word");
                    }
                case 3 :
                    { // None of the words
                        return Message.Arg(GetResourceBundle(), "none.of.words");
                    }
                default :
                    {
                        return null;
                    }
                }
            }
        case 1 :
            { // Occurrences
                switch (radionButtonNumber)
                {
                case 0 :
                    { // Anywhere in the text
                        return Message.Arg(GetResourceBundle(), "text.anywhere");
                    }
                case 1 :
                    { // In the title of the page
                        return Message.Arg(GetResourceBundle(), "text.in.title");
                    }
                case 2 :
                    { // In the text of the page
                        return Message.Arg(GetResourceBundle(), "text.in.body");
                    }
                case 3 :
                    { // In the URL of the page
                        return Message.Arg(GetResourceBundle(), "text.in.url");
                    }
                case 4 :
                    { // In links to the page
                        return Message.Arg(GetResourceBundle(), "text.in.link");
                    }
                default :
                    {
                        return null;
                    }
                }
            }
        case 2 :
            { // Domain filtering
                switch (radionButtonNumber)
                {
                case 0 :
                    { // Only... Results from the site of
                        return Message.Arg(GetResourceBundle(), "only");
                    }
                case 1 :
                    { // Don't return results from the site or domain
                        return Message.Arg(GetResourceBundle(), "dont");
                    }
                default :
                    {
                        return null;
                    }
                }
            }
        default :
            {
                return null;
            }
        }
    }

    public int GetMaxParameterIndex()
    {
        return 3;
    }

    /**
     * Returns a new fixed int array for groups 0 to 2 on each call, and null for any other number.
     */
    public int[] GetParameterType(int parameterNumber)
    {
        switch (parameterNumber)
        {
        case 0 :
            { // See results that contain
                return new int[]
                    {
                        0,
                        1
                    };
            }
        case 1 :
            { // Occurrences
                return new int[]
                    {
                        0,
                        1
                    };
            }
        case 2 :
            { // Domain filtering
                return new int[]
                    {
                        1,
                        0,
                        2
                    };
            }
        }
        return null;
    }

    /**
     * Maps each option group key to the list of its choice keys: four under ZERO, five under ONE
     * and two under TWO, matching GetValueDescription and GetExtraQuery.
     */
    public void BuildSEParameters()
    {
        mSEParameters = new HashMap();

        ArrayList parameter = new ArrayList();
        parameter.add(ZERO);
        parameter.add(ONE);
        parameter.add(TWO);
        parameter.add(THREE);
        mSEParameters.put(ZERO, parameter);

        parameter = new ArrayList();
        parameter.add(ZERO);
        parameter.add(ONE);
        parameter.add(TWO);
        parameter.add(THREE);
        parameter.add(FOUR);
        mSEParameters.put(ONE, parameter);

        parameter = new ArrayList();
        parameter.add(ZERO);
        parameter.add(ONE);
        mSEParameters.put(TWO,parameter);
    }

    // Search in Language/Country stuff
    public ArrayList GetCountries()
    {
        // Built once per instance and holds the single country code "es".
        if (mCountries != null)
        {
            return mCountries;
        }

        mCountries = new ArrayList();
        mCountries.add("es");

        return mCountries;
    }

    public ArrayList GetLanguages()
    {
        // Built once per instance with 34 language codes; later calls return the same list object.
        if (mLanguages != null)
        {
            return mLanguages;
        }

        mLanguages = new ArrayList();

        mLanguages.add("da");
        mLanguages.add("sv");
        mLanguages.add("en");
        mLanguages.add("ar");
        mLanguages.add("bg");
        mLanguages.add("fi");
        mLanguages.add("fr");
        mLanguages.add("el");
        mLanguages.add("iw");
        mLanguages.add("nl");
        mLanguages.add("sr");
        mLanguages.add("hr");
        mLanguages.add("is");
        mLanguages.add("id");
        mLanguages.add("et");
        mLanguages.add("it");
        mLanguages.add("ja");
        mLanguages.add("zh-CN");
        mLanguages.add("zh-TW");
        mLanguages.add("ko");
        mLanguages.add("lv");
        mLanguages.add("lt");
        mLanguages.add("no");
        mLanguages.add("pt");
        mLanguages.add("pl");
        mLanguages.add("ro");
        mLanguages.add("ru");
        mLanguages.add("sk");
        mLanguages.add("sl");
        mLanguages.add("es");
        mLanguages.add("cs");
        mLanguages.add("tr");
        mLanguages.add("de");
        mLanguages.add("hu");

        return mLanguages;
    }

    public String GetDisplayCountryString(String countryName)
    {
        return this.GetDisplayCountryStringSE(countryName);
    }

    public String GetDisplayLanguageString(String languageName)
    {
        return this.GetDisplayLanguageStringSE(languageName);
    }

    /**
     * Builds a site: query on a fixed base address rather than mSEURL. The url is appended without
     * encoding, so it must already be valid inside a query string.
     */
    public URL GetSearchTargetQuery(final String url)
    throws MalformedURLException
    {
        final String strURL = "http://busca.ya.com/search?q=site%3A" + url +
                              "&origen=box&rbpref=all&destino=web&filtrofamiliar=&gl=ES";
        return new URL(strURL);
    }
}
